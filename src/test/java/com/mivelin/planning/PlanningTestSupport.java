package com.mivelin.planning;

import android.widget.LinearLayout;

import com.mivelin.AppTestSupport;
import com.mivelin.R;
import com.mivelin.activity.fragment.MiveLinRecyclerListFragment;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.GPXManager;
import com.mivelin.model.LocationPoint;
import com.mivelin.widget.DistanceElevationDialog;
import com.mivelin.widget.map.MapMarkerOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowDialog;

/** Steps that the route planning tests share: the Plan tab, long presses on its map. */
abstract class PlanningTestSupport extends AppTestSupport {

    /** Taps a tab of the home screen's bottom bar. */
    static void tab(HomeActivity home, HomeActivity.MenuPos pos) {
        ((LinearLayout) home.findViewById(R.id.layout_nav_bot)).getChildAt(pos.ordinal()).performClick();
        idle();
    }

    static PlanRouteFragment openPlanTab(HomeActivity home) {
        tab(home, HomeActivity.MenuPos.PLAN);
        return (PlanRouteFragment) home.curFragment;
    }

    static MapView map(PlanRouteFragment plan) {
        return plan.getView().findViewById(R.id.mapView);
    }

    /** Long-presses the map, as its event overlay reports it, and taps a button of the bubble that opens. */
    static void longPress(PlanRouteFragment plan, double lat, double lon, int bubbleButton) {
        plan.longPressHelper(new GeoPoint(lat, lon));
        idle();
        map(plan).findViewById(bubbleButton).performClick();
        idle();
    }

    /**
     * Plans start → end, waits for the routed line and for the distance and elevation dialog that
     * the first routing opens, and closes that dialog.
     */
    static void planStartEnd(PlanRouteFragment plan) {
        longPress(plan, 22.362, 114.148, R.id.btnAddStartPoint);
        longPress(plan, 22.370, 114.151, R.id.btnAddEndPoint);
        waitFor(() -> line(plan) != null && ShadowDialog.getLatestDialog() instanceof DistanceElevationDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The routed line on the map, or null. */
    static Polyline line(PlanRouteFragment plan) {
        for (Object o : map(plan).getOverlays()) {
            if (o instanceof Polyline) {
                return (Polyline) o;
            }
        }
        return null;
    }

    /** The markers of one type (MapMarkerOverlay.MARKER_...) on the plan's map. */
    static List<MapMarkerOverlay> markers(PlanRouteFragment plan, String type) {
        List<MapMarkerOverlay> found = new ArrayList<>();
        for (Object o : map(plan).getOverlays()) {
            if (o instanceof MapMarkerOverlay && type.equals(((MapMarkerOverlay) o).type)) {
                found.add((MapMarkerOverlay) o);
            }
        }
        return found;
    }

    /** The text of a screen's list, scrolled to its last row. */
    static String listText(MiveLinRecyclerListFragment list) {
        list.recyclerView.scrollToPosition(list.rows.size() - 1);
        idle();
        return visibleText(list.recyclerView);
    }

    /**
     * Stores a route of the signed-in user on the server, as an upload from another phone would, and
     * returns its key.
     */
    static String createMyRoute(String title) {
        ArrayList<LocationPoint> points = new ArrayList<>();
        points.add(new LocationPoint(new GeoPoint(22.362, 114.148)));
        points.add(new LocationPoint(new GeoPoint(22.370, 114.151)));
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<>());
        params.put("t", "trackCreate");
        params.put("recType", "Route");
        params.put("title", title);
        params.put("duration", "678");
        params.put("gpx", GPXManager.exportTraceWithRoutePoint(points, new ArrayList<>()));
        List<String> namesAndValues = new ArrayList<>();
        for (String key : params.keySet()) {
            namesAndValues.add(key);
            namesAndValues.add(params.get(key));
        }
        String answer = postToServer(namesAndValues.toArray(new String[0]));
        return answer.replaceAll(".*\"aid\":(\\d+).*", "$1");
    }
}
