package com.mivelin.util;

import android.content.Context;

import com.mivelin.app.App;

/**
 * Static access to the app's preference store, the same file that App.savePref and App.getPref
 * use. Only usable after App.onCreate has run.
 */
public class PrefUtils {

    /**
     * A missing key returns "".
     */
    public static String getPref(String key) {
        return App.me.getPref(key);
    }

    public static void savePref(String key, String value) {
        App.me.savePref(key, value);
    }

    /**
     * Afterwards getPref returns "" for the key.
     */
    public static void remove(String key) {
        App.me.getSharedPreferences(App.APP_NAME, Context.MODE_PRIVATE).edit().remove(key).commit();
    }
}
