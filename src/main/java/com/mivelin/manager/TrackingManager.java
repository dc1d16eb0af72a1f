package com.mivelin.manager;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Analytics facade over the Flurry agent that App builds. Events are named "category_action", e.g.
 * "Map_ViewMap", and carry their label or attributes as event parameters.
 */
public class TrackingManager {

    /**
     * Call once, after the agent is built: reports the app's version name with every event.
     */
    public static void init(Context context) {
        try {
            FlurryAgent.setVersionName(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty label is sent as an event without parameters.
     */
    public static void logEvent(String category, String action, String label) {
        HashMap<String, String> params = new HashMap<>();
        if (label != null && label.length() > 0) {
            params.put("label", label);
        }
        FlurryAgent.logEvent(category + "_" + action, params);
    }

    public static void logEvent(String category, String action, LinkedHashMap<String, String> attributes) {
        FlurryAgent.logEvent(category + "_" + action, attributes);
    }

    /**
     * Logged as the event "Screen" with the screen's name as parameter.
     */
    public static void logScreen(String screenName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screen", screenName);
        FlurryAgent.logEvent("Screen", params);
    }
}
