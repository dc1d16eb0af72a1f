/*
 * Tracks while following the featured route, then plans it again during the hike.
 * followReservoirLoop goes from Browse to the route detail, then to Start, the landing screen and
 * tracking. It feeds one location fix before tracking starts and keeps the controller in the
 * tracking field, so a test can pause and resume the screen. The second test pauses tracking while
 * the planner runs. It then hands the planner's result back and resumes tracking to read the new
 * distance and estimate.
 */
package com.mivelin.tracking;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.planning.PlanRouteActivity;
import com.mivelin.activity.tracking.TrackingLandingActivity;
import com.mivelin.activity.tracking.TrackingMainActivity;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Follow a route while hiking, and change it mid-hike. */
public class FollowRouteTest extends HikeTestSupport {

    /** Browse tab, the featured "Reservoir Loop", its Start button, the first fix. */
    private TrackingMainActivity followReservoirLoop() throws Exception {
        HomeActivity home = signedInHome("Hiker");
        ((LinearLayout) home.findViewById(R.id.layout_nav_bot)).getChildAt(HomeActivity.MenuPos.BROWSE.ordinal()).performClick();
        idle();
        RecyclerView routes = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home).getView().findViewById(R.id.recyclerView);
        row(routes, "Reservoir Loop").findViewById(R.id.layoutContent).performClick();
        RouteDetailActivity route = startNextActivityOfType(home, RouteDetailActivity.class);
        // The Points of Interest heading appears once the route detail has loaded, and only then
        // is Start tapped.
        waitFor(() -> visibleText(route.getWindow().getDecorView()).contains("Points of Interest"));
        route.findViewById(R.id.btnStartTrack).performClick();
        TrackingLandingActivity landing = startNextActivityOfType(route, TrackingLandingActivity.class);
        runServices();
        fix(22.3000, 114.1700);
        // The screen is built with a controller rather than start, so the tracking field keeps it
        // for the pause and resume in changeTheRouteMidHike.
        tracking = Robolectric.buildActivity(TrackingMainActivity.class, shadowOf(landing).getNextStartedActivity()).setup();
        return tracking.get();
    }

    private static String routeDistance(TrackingMainActivity track) {
        return ((TextView) track.findViewById(R.id.routeDistanceView)).getText().toString();
    }

    @Test
    public void followARoute() throws Exception {
        TrackingMainActivity track = followReservoirLoop();
        track.findViewById(R.id.trackingTabRouteView).performClick();
        String shown = visibleText(track.findViewById(R.id.routeInfoPanelView));
        // The route tab shows the loop's stored estimate and distance.
        assertTrue(shown, shown.contains("Est. Duration\n00:55:58\nDistance\n2.80km"));
        // The route's line is on the map along with the track.
        int longest = overlays(track, Polyline.class).stream().mapToInt(line -> line.getActualPoints().size()).max().getAsInt();
        assertEquals(7, longest);
    }

    @Test
    public void changeTheRouteMidHike() throws Exception {
        TrackingMainActivity track = followReservoirLoop();
        track.findViewById(R.id.trackingTabRouteView).performClick();
        track.findViewById(R.id.editRouteBtnView).performClick();
        Intent edit = shadowOf(track).getNextStartedActivityForResult().intent;
        // The extra tells the planner that it was opened from tracking.
        assertTrue(edit.getBooleanExtra("isFromTracking", false));
        // Tracking is paused as it would be when another screen comes to the front.
        tracking.pause();
        PlanRouteActivity plan = start(PlanRouteActivity.class, edit);
        PlanRouteFragment planner = (PlanRouteFragment) plan.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
        planner.longPressHelper(new GeoPoint(22.40, 114.20));
        idle();
        planner.getView().findViewById(R.id.btnAddViaPoint).performClick();
        waitFor(() -> visibleText(planner.getView()).contains("Tap any point to modify it."));
        planner.getView().findViewById(R.id.btnDone).performClick();
        // Opened from tracking, Done finishes the planner with a result instead of opening the
        // finish screen.
        assertTrue(plan.isFinishing());

        // The planner's result is handed back to tracking by hand before it resumes.
        shadowOf(track).receiveResult(edit, shadowOf(plan).getResultCode(), shadowOf(plan).getResultIntent());
        tracking.resume();
        assertEquals("13.62km", routeDistance(track));
        // The new route's estimate at 5 km/h, in hours and minutes.
        String shown = visibleText(track.findViewById(R.id.routeInfoPanelView));
        // 13.62 km at 5 km/h takes about 2.72 hours, which shows as 02:43 plus seconds.
        assertTrue(shown, shown.contains("Est. Duration\n02:43:27\nDistance\n13.62km"));
    }
}
