package com.mivelin.manager;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.mivelin.app.App;
import com.mivelin.util.PrefUtils;

/**
 * Some manufacturers' Android builds stop apps from starting in the background unless the user
 * allows "auto-start" for them, which keeps the tracking and upload services from being
 * restarted. On such a device the user is sent once to that setting; other devices have nothing to
 * check.
 */
public class CheckAutoStartHelper {
    static final String PREF_AUTO_START_CHECKED = "PREF_AUTO_START_CHECKED";

    /**
     * Manufacturer (lower case) and the settings screen where auto-start is allowed.
     */
    static final String[][] AUTO_START_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
    };

    public static void checkAutoStart() {
        if (PrefUtils.getPref(PREF_AUTO_START_CHECKED).length() > 0) {
            return;
        }
        String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase();
        for (String[] screen : AUTO_START_SCREENS) {
            if (manufacturer.equals(screen[0])) {
                PrefUtils.savePref(PREF_AUTO_START_CHECKED, "true");
                try {
                    Intent intent = new Intent().setComponent(new ComponentName(screen[1], screen[2]));
                    App.me.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    // This build has no such screen.
                    e.printStackTrace();
                }
                return;
            }
        }
    }
}
