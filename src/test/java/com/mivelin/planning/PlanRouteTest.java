/*
 * Tests route planning in the plan tab of HomeActivity through PlanningTestSupport helpers such as
 * planStartEnd, longPress, line and markers. The state is checked in three places: the routed line
 * on the map, the markers, and App.me.currentPlanningRoute. The tests cover a via point and a
 * point of interest, moving and deleting markers, place search with its recent list, and a failed
 * routing call. Screens started for a result are not run automatically. The test starts them with
 * start() and hands their result back to HomeActivity itself.
 */
package com.mivelin.planning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.mivelin.R;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.planning.MarkerInfoActivity;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.widget.map.MapMarkerOverlay;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plan a new route on the map, and the rules its editing rests on. */
public class PlanRouteTest extends PlanningTestSupport {

    @Test
    public void planRouteWithViaPointAndPointOfInterest() {
        HomeActivity home = launch();
        PlanRouteFragment plan = openPlanTab(home);
        // A new plan starts with the tutorial over the map.
        assertTrue(plan.getView().findViewById(R.id.layoutMapTutView).isShown());
        // A plan that has no points yet shows the tutorial layer over the map.
        assertTrue(visibleText(plan.getView()).contains("Long press the map to set the start point or the end point."));

        planStartEnd(plan);
        // The first routed line opened the distance and elevation dialog.
        assertEquals(2, line(plan).getActualPoints().size());
        assertTrue(visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Distance 0.94km"));

        longPress(plan, 22.366, 114.155, R.id.btnAddViaPoint);
        // The via point is routed after the tap, so the line is polled until it has three points.
        // The new point sits between start and end, at index 1.
        waitFor(() -> line(plan) != null && line(plan).getActualPoints().size() == 3);
        assertEquals(new GeoPoint(22.366, 114.155), line(plan).getActualPoints().get(1));
        assertTrue(visibleText(plan.getView()).contains("Tap any point to modify it."));
        // The ruler shows the new distance and elevation.
        plan.getView().findViewById(R.id.distanceView).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Distance 1.45km"));
        ShadowDialog.getLatestDialog().dismiss();

        longPress(plan, 22.368, 114.150, R.id.btnAddInterestPoint);
        // The point-of-interest screen was requested for a result, so the test starts it itself
        // from the captured intent.
        ShadowActivity.IntentForResult poi = shadowOf(home).getNextStartedActivityForResult();
        MarkerInfoActivity marker = start(MarkerInfoActivity.class, poi.intent);
        // A point of interest needs a category.
        marker.findViewById(R.id.layoutMarkerAdd).performClick();
        // Adding a point with no category is refused with a toast, and the screen stays open.
        assertEquals("Please select a category.", ShadowToast.getTextOfLatestToast());
        assertFalse(marker.isFinishing());
        tap(marker.findViewById(R.id.layoutMarkerContent), "Category");
        // The category sheet is a DialogFragment found by its tag, not a platform Dialog.
        DialogFragment sheet = (DialogFragment) marker.getSupportFragmentManager().findFragmentByTag("PlanCategoryDialog");
        tap(sheet.getView(), "Scenery");
        marker.findViewById(R.id.layoutMarkerAdd).performClick();
        assertTrue(marker.isFinishing());
        // The result is handed back to HomeActivity by hand. Without this, the new marker is never
        // added to the plan.
        shadowOf(home).receiveResult(poi.intent, Activity.RESULT_OK, new Intent());
        idle();

        MapMarkerOverlay poiMarker = markers(plan, MapMarkerOverlay.MARKER_POI).get(0);
        assertEquals(new GeoPoint(22.368, 114.150), poiMarker.getPosition());
        // Choosing Scenery is stored on the route as the icon type RT_SC_SCENIC.
        assertEquals("RT_SC_SCENIC", App.me.currentPlanningRoute.interestPoints.get(0).interestIconType);
    }

    @Test
    public void movePointThenDeletePoint() {
        HomeActivity home = launch();
        PlanRouteFragment plan = openPlanTab(home);
        planStartEnd(plan);

        markers(plan, MapMarkerOverlay.MARKER_START).get(0).showInfoWindow();
        // Editing the start point asks for a long press. longPressHelper is called directly to
        // simulate that press at the new place.
        map(plan).findViewById(R.id.textEditLocation).performClick();
        assertTrue(visibleText(plan.getView()).contains("Long press"));
        plan.longPressHelper(new GeoPoint(22.360, 114.140));
        assertTrue(visibleText(map(plan)).contains("Set as New Start Point"));
        map(plan).findViewById(R.id.btnYesView).performClick();
        // Rerouting from the moved start finishes later, so the line's first point is polled for.
        waitFor(() -> line(plan) != null && line(plan).getActualPoints().get(0).equals(new GeoPoint(22.360, 114.140)));

        markers(plan, MapMarkerOverlay.MARKER_END).get(0).showInfoWindow();
        map(plan).findViewById(R.id.img_del).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(visibleText(confirm.getWindow().getDecorView()).contains("Delete this end point?"));
        // Deleting the end point also removes the line, clears endPoint and puts the fragment back
        // into MODE_NOT_ROUTED.
        confirm.findViewById(R.id.btnDelete).performClick();
        idle();
        assertNull(line(plan));
        assertNull(App.me.currentPlanningRoute.endPoint);
        assertEquals(PlanRouteFragment.MODE_NOT_ROUTED, plan.getMode());
    }

    @Test
    public void searchPlaceAndRecentSearches() {
        HomeActivity home = launch();
        PlanRouteFragment plan = openPlanTab(home);
        plan.getView().findViewById(R.id.btnSearch).performClick();
        ((EditText) plan.getView().findViewById(R.id.textEditLocationMarker)).setText("viewpoint");
        View list = plan.getView().findViewById(R.id.recyclerView);
        // The results list fills after typing, so the test waits for the expected entry before
        // tapping it.
        waitFor(() -> visibleText(list).contains("Dam viewpoint, New Territories East"));
        tap(list, "Dam viewpoint, New Territories East");
        map(plan).findViewById(R.id.btnAddStartPoint).performClick();
        // The search result is set as the start point through the map's own button, at 22.369,
        // 114.147.
        assertEquals(new GeoPoint(22.369, 114.147), App.me.currentPlanningRoute.startPoint.toGetPoint());
        plan.getView().findViewById(R.id.btnEditLocationCancel).performClick();
        idle();

        // The next search starts from the recent searches.
        plan.getView().findViewById(R.id.btnSearch).performClick();
        idle();
        // Opening search again shows only the recent searches, here exactly the one place chosen
        // above.
        assertEquals("Dam viewpoint, New Territories East\n", visibleText(list));
    }

    @Test
    public void failedRoutingAndDiscardingUnsavedRoute() {
        HomeActivity home = launch();
        PlanRouteFragment plan = openPlanTab(home);
        // The routing service is away: its address answers 404.
        ServerLink.GET_MIVELIN_ROUTE = ServerLink.SERVER_ + "/routing-down";
        longPress(plan, 22.362, 114.148, R.id.btnAddStartPoint);
        longPress(plan, 22.370, 114.151, R.id.btnAddEndPoint);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not find a route between these points.", ShadowToast.getTextOfLatestToast());
        // A failed route leaves no line and keeps the fragment in MODE_NOT_ROUTED, while the start
        // and end markers stay.
        assertNull(line(plan));
        assertEquals(PlanRouteFragment.MODE_NOT_ROUTED, plan.getMode());

        // Leaving for the Dashboard tab asks first.
        tab(home, HomeActivity.MenuPos.DASHBOARD);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(visibleText(confirm.getWindow().getDecorView()).contains("Discard this unsaved route?"));
        // Confirming the discard switches Home to the Dashboard and ends the planning route.
        confirm.findViewById(R.id.btnDelete).performClick();
        idle();
        assertTrue(home.curFragment instanceof DashboardFragment);
        assertFalse(App.me.isPlanningRoute());
    }
}
