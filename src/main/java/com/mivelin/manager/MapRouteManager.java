package com.mivelin.manager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mivelin.app.ServerLink;
import com.mivelin.model.RouteSummary;
import com.mivelin.redsobase.util.network.ServerTaskListener;
import com.mivelin.redsobase.util.network.ServerTaskManager;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.HttpUrl;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

/**
 * Asks the routing service (ServerLink.GET_MIVELIN_ROUTE, an OSRM-like "viaroute") for the path
 * through the waypoints. The request is a GET with one loc=lat,lon per waypoint, in order. The
 * answer is JSON:
 * {"status":0, "route_geometry":[[lat,lon], ...],
 *  "route_summary":{"total_distance":metres, "total_time":seconds, "start_point":"..", "end_point":".."}}
 * where status 0 means a route was found.
 */
public class MapRouteManager {

    public interface MapRouteCallback {
        void onRouteStart();

        /**
         * road is null when no answer could be read; otherwise its mStatus is the service's
         * status, and routeSummary is null unless a route was found.
         */
        void onRouteFinished(Road road, RouteSummary routeSummary);
    }

    /** The routing service's answer. */
    private static class RouteResponse {
        int status = -1;
        double[][] route_geometry;
        RouteSummary route_summary;
    }

    /**
     * Both callbacks run on the main thread.
     */
    public void getRoute(ArrayList<GeoPoint> waypoints, final MapRouteCallback callback) {
        HttpUrl.Builder url = HttpUrl.get(ServerLink.GET_MIVELIN_ROUTE).newBuilder();
        for (GeoPoint point : waypoints) {
            url.addQueryParameter("loc", point.getLatitude() + "," + point.getLongitude());
        }

        new ServerTaskManager().startTask(url.build().toString(), new HashMap<String, String>(),
                new HashMap<String, String>(), new ServerTaskListener() {
                    @Override
                    public void onStart() {
                        callback.onRouteStart();
                    }

                    @Override
                    public void onSuccess(String response) {
                        RouteResponse answer;
                        try {
                            answer = new Gson().fromJson(response, RouteResponse.class);
                        } catch (JsonParseException e) {
                            answer = null;
                        }
                        if (answer == null || (answer.status == Road.STATUS_OK && answer.route_geometry == null)) {
                            callback.onRouteFinished(null, null);
                            return;
                        }

                        Road road = new Road();
                        road.mStatus = answer.status;
                        if (answer.status != Road.STATUS_OK) {
                            callback.onRouteFinished(road, null);
                            return;
                        }
                        for (double[] latLon : answer.route_geometry) {
                            road.mRouteHigh.add(new GeoPoint(latLon[0], latLon[1]));
                        }
                        callback.onRouteFinished(road, answer.route_summary);
                    }

                    @Override
                    public void onError(String response, String code, String message) {
                        callback.onRouteFinished(null, null);
                    }
                }, ServerTaskManager.TYPE_GET);
    }
}
