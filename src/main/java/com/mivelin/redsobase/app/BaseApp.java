package com.mivelin.redsobase.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Application base: screen metrics, the preference file name and the saved app language. onCreate
 * assigns the static me, so subclasses must call super.onCreate first.
 */
public abstract class BaseApp extends Application {
    /**
     * Name of the SharedPreferences file behind App.savePref and App.getPref.
     */
    public static final String APP_NAME = "MiveLin";

    public static BaseApp me;

    @Override
    public void onCreate() {
        super.onCreate();
        me = this;
    }

    /**
     * Uses the system display density, so it works before any context exists: 10 dp gives 30 px at
     * density 3. The result is rounded to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The locale that updateAppLanguage applies, read from what saveCurLang stored.
     */
    public abstract Locale getCurLang();

    /**
     * Writes the "lang" and "country" keys of the "Preference" file that getCurLang reads. A locale
     * without a country, such as Locale.ENGLISH, stores an empty country.
     */
    public void saveCurLang(Locale locale) {
        SharedPreferences.Editor editor = getSharedPreferences("Preference", Context.MODE_PRIVATE).edit();
        editor.putString("lang", locale.getLanguage());
        editor.putString("country", locale.getCountry());
        editor.commit();
    }

    /**
     * Applies the saved locale to this application's resources, so strings read through it follow
     * the chosen language.
     */
    public void updateAppLanguage() {
        Resources res = getResources();
        Configuration configuration = res.getConfiguration();
        configuration.setLocale(getCurLang());
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }
}
