/*
 * Holds fixed server base addresses and two helpers for building requests. prepareParams adds the
 * fields every request shares to the caller's parameter map. getServerAcceptLanguage maps the
 * app's current locale to the language code the server expects.
 */
package com.mivelin.app;

import com.mivelin.manager.UserManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ServerLink {
    public static String SERVER_PREFIX = "https://www.hikeapp.example/";
    public static String SERVER_ = "https://www.hikeapp.example";

    public static String SERVER_ELEVATION = "https://elevation.hikeapp.example/";
    public static String GET_MIVELIN_ROUTE = "https://route.hikeapp.example/viaroute?output=xml";
    public static String SEARCH_NAME_BY_LOCATION = "https://nominatim.hikeapp.example/reverse";
    public static String SEARCH_LOCATION_BY_NAME = "https://nominatim.hikeapp.example/search";

    /**
     * Changes and returns the same map it is given. appVersion and lastSync (current time in
     * milliseconds) are always added, while sid and uid are added only when UserManager has a
     * user. Each put replaces any value already stored under that key.
     */
    public static HashMap<String, String> prepareParams(HashMap<String, String> params) {
        params.put("appVersion", "3.5.3.2024081511");
        params.put("lastSync", "" + Calendar.getInstance().getTimeInMillis());
        if (UserManager.getUser() != null) {
            params.put("sid", UserManager.getUser().sessionId);
        }
        if (UserManager.getUser() != null) {
            params.put("uid", UserManager.getUser().userId);
        }

        return params;
    }

    public static String getServerAcceptLanguage() {
        // The check uses exact Locale equality, so a locale such as en_US does not equal
        // Locale.ENGLISH and ends up as zh_HK.
        if (App.me.getCurLang().equals(Locale.ENGLISH)) {
            return "en";
        } else if (App.me.getCurLang().equals(Locale.SIMPLIFIED_CHINESE)) {
            return "zh_CN";
        } else {
            return "zh_HK";
        }
    }
}
