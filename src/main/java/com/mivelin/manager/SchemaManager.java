/*
 * Turns an incoming deep-link Intent into a Bundle of the query parameters it knows, and picks the
 * screen to open from that Bundle. parseURLSchemeData splits the query with splitQuery and copies
 * only t, rid and aid through checkURLSchemeParam. parseURLSchemaClass then routes on t alone.
 */
package com.mivelin.manager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.tracking.TrackingDetailActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class SchemaManager {

    /**
     * Any failure is swallowed: no data URI, no '?', or a pair without '='. Since copying into the
     * Bundle happens last, a failure returns it empty.
     */
    public static Bundle parseURLSchemeData(Intent intent) {

        Bundle bundle = new Bundle();

        try {

            String schema = intent.getData().toString();
            Map<String, String> queryParams;

            // Only the text after the first '?' and before any second '?' is parsed.
            queryParams = splitQuery(schema.split("\\?")[1]);

            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                Log.e("", "param " + entry.getKey() + "/" + entry.getValue());
            }

            checkURLSchemeParam(queryParams, bundle);

        } catch (Exception e) {

        }

        return bundle;

    }

    /**
     * Matches t without regard to case: "activities" opens TrackingDetailActivity and "route"
     * opens RouteDetailActivity. A missing or other value falls back to HomeActivity.
     */
    public static Class<?> parseURLSchemaClass(Bundle bundle) {

        if (bundle.containsKey("t")) {

            String pagetype = bundle.getString("t");

            if (pagetype.equalsIgnoreCase("activities")) {
                return TrackingDetailActivity.class;
            }

            if (pagetype.equalsIgnoreCase("route")) {
                return RouteDetailActivity.class;
            }

        }

        return HomeActivity.class;

    }

    /**
     * Example: "t=route&rid=12" gives {t=route, rid=12} in input order. A repeated key keeps its
     * first position but takes the last value. A pair with no '=' makes substring(0, -1) throw.
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    public static void checkURLSchemeParam(Map<String, String> queryParams, Bundle bundle) {

        if (queryParams.containsKey("t")) {
            bundle.putString("t", queryParams.get("t"));
        }

        if (queryParams.containsKey("rid")) {
            bundle.putString("rid", queryParams.get("rid"));
        }

        if (queryParams.containsKey("aid")) {
            bundle.putString("aid", queryParams.get("aid"));
        }

    }

}
