/*
 * Controls the terms-and-conditions notice: whether it is enabled, whether its popup was already
 * shown, and which link or localized HTML file to use. applyCachedConfig sets tncEnabled, loadPref
 * restores the shown flag, and handleTnc shows a popup that opens the notice in BrowserActivity.
 * markPopupShown records the flag in memory and in preferences.
 */
package com.mivelin.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivelin.R;
import com.mivelin.activity.home.BrowserActivity;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;

import java.util.Locale;

public class TncManager {
    public static final String KEY_FLURRY_TNC_ENABLE = "tnc_enable";
    public static boolean tncEnabled;
    public static final int DEFAULT_TNC_ENABLE = 0;
    public static String tncLink = "https://www.hikingguide.example/tnc";

    private final static String PREF_TNC_POPUP_SHOWN = "PREF_TNC_POPUP_SHOWN";
    private static boolean isTncPopupShown;

    public static void applyCachedConfig() {
        // With DEFAULT_TNC_ENABLE at 0, this leaves tncEnabled false.
        tncEnabled = DEFAULT_TNC_ENABLE == 1;
    }

    /**
     * Shows nothing unless the feature is enabled and the popup has not been recorded as shown. It
     * does not record the popup itself; that is left to markPopupShown.
     */
    public static void handleTnc(Activity activity) {
        if (!tncEnabled) return;
        if (isTncPopupShown) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the OK button is the only way out, and it always opens the notice
        // page.
        builder.setCancelable(false);
        builder.setMessage(activity.getString(R.string.TXT_Update_Terms_And_Conditions));
        builder.setPositiveButton(activity.getString(R.string.TXT_APP_OK), (dialog, which) -> {
            dialog.dismiss();

            Intent intent = new Intent(activity, BrowserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("file", getNoticeFile());
            bundle.putString("name", activity.getString(R.string.TXT_Notice_To_User));
            bundle.putString("action", activity.getString(R.string.TXT_I_Accept));
            intent.putExtras(bundle);
            activity.startActivity(intent);
        });
        builder.show();
    }

    public static void markPopupShown() {
        isTncPopupShown = true;
        App.me.savePref(PREF_TNC_POPUP_SHOWN, "1");
    }

    /**
     * Only the exact value "1" restores the flag. It is never cleared here, so once set it stays
     * set.
     */
    public static void loadPref() {
        String pref = App.me.getPref(PREF_TNC_POPUP_SHOWN);
        if ((!TextUtils.isEmpty(pref)) && "1".equals(pref)) {
            isTncPopupShown = true;
        }
    }

    public static String getTncLink() {
        if (tncEnabled) {
            return tncLink;
        } else {
            return ServerLink.SERVER_ + "/?t=tnc";
        }
    }

    /**
     * Example: disabled with English gives "tandc.html"; enabled with simplified Chinese gives
     * "tandc_2022_sc.html". Any other locale uses the _zh file.
     */
    public static String getTncFile() {
        String suffix = tncEnabled ? "_2022" : "";
        if (App.me.getCurLang().equals(Locale.ENGLISH))
            return "tandc" + suffix + ".html";
        else if (App.me.getCurLang().equals(Locale.SIMPLIFIED_CHINESE))
            return "tandc" + suffix + "_sc.html";
        else
            return "tandc" + suffix + "_zh.html";
    }

    /**
     * Same locale rule as getTncFile, but the notice file always uses the 2022 name, whether the
     * feature is enabled or not.
     */
    public static String getNoticeFile() {
        if (App.me.getCurLang().equals(Locale.ENGLISH))
            return "notice_2022.html";
        else if (App.me.getCurLang().equals(Locale.SIMPLIFIED_CHINESE))
            return "notice_2022_sc.html";
        else
            return "notice_2022_zh.html";
    }

}
