/*
 * Drives the Browse tab as a user would, against the route data the test server returns. Screens
 * are opened by tapping shown text, and each screen the app requests is then built with
 * startNextActivity. Every check reads the visible text, in which each shown TextView becomes its
 * own line. The expectations therefore depend on the server's titles and their order. waitFor
 * covers lists that fill in only after a request has completed.
 */
package com.mivelin.browse;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.browse.RouteGroupActivity;
import com.mivelin.activity.browse.SearchActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.service.TrackingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Browse tab's featured routes, categories, nearby and bookmarked routes, and the route search. */
public class RouteBrowseTest extends RouteTestSupport {

    @Test
    public void browseFeaturedRoutesAndCategories() {
        HomeActivity home = browseTab();
        String shown = screenText(home);
        // The four category names must appear one after another in this order, and the route that
        // belongs only to a category must not be in the featured list.
        assertTrue(shown, shown.contains("Waterfalls\nReservoirs\nRidges and peaks\nFamily walks"));
        assertTrue(shown, shown.contains("Waterfall Valley Trail"));
        assertFalse(shown, shown.contains("Island Ridge Walk"));

        tap(home, "Reservoir Loop");
        // Tapping only records a start request; startNextActivity builds the detail screen from
        // it.
        RouteDetailActivity detail = startNextActivity(home, RouteDetailActivity.class);
        waitFor(() -> screenText(detail).contains("Est. Duration"));
        assertTrue(screenText(detail).contains("An easy loop round the reservoir"));
    }

    @Test
    public void browseOneCategory() {
        HomeActivity home = browseTab();
        tap(home, "Ridges and peaks");
        RouteGroupActivity group = startNextActivity(home, RouteGroupActivity.class);
        waitFor(() -> screenText(group).contains("Island Ridge Walk"));
        String shown = screenText(group);
        // The group screen's first shown text is its title, so the category name must lead the
        // text.
        assertTrue(shown, shown.startsWith("Ridges and peaks\n"));
        assertFalse(shown, shown.contains("Reservoir Loop"));

        tap(group, "Island Ridge Walk");
        RouteDetailActivity detail = startNextActivity(group, RouteDetailActivity.class);
        // The category reaches the detail screen as the extra "ridge", not as its shown name.
        assertEquals("ridge", detail.getIntent().getStringExtra("category"));
        waitFor(() -> screenText(detail).contains("Steep steps to a ridge"));
    }

    /** Near the device's last fix every route is listed, featured or not; far from every route the list says so. */
    @Test
    public void findRoutesNearMe() {
        // Both titles must appear under Nearby for this fix, including the route absent from
        // Featured.
        deviceAt(22.2570, 114.1910);
        HomeActivity home = browseTab();
        tap(home, "Nearby");
        waitFor(() -> screenText(home).contains("Island Ridge Walk"));
        assertTrue(screenText(home).contains("Reservoir Loop"));

        deviceAt(51.5, -0.12);
        // The tab is left and selected again so that Nearby loads anew with the moved fix.
        tap(home, "Featured");
        tap(home, "Nearby");
        waitFor(() -> screenText(home).contains("No results"));
        assertFalse(screenText(home).contains("Reservoir Loop"));
    }

    /**
     * Grants fine location, enables the GPS provider, and feeds one fix stamped with the current
     * time to the shadow location manager. It then runs the tracking service's update-location
     * command once, so the app reads the position through its usual path.
     */
    private static void deviceAt(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        Intent update = new Intent(app, TrackingService.class).setAction(TrackingService.TRACKING_SERVICE_ACTION_UPDATE_LOCATION);
        Robolectric.buildService(TrackingService.class, update).create().startCommand(0, 1);
    }

    /** Logged out, the Bookmarked tab asks to log in and Featured stays selected; logged in, it lists the bookmarks. */
    @Test
    public void bookmarkedRoutesNeedLogin() throws Exception {
        HomeActivity home = browseTab();
        tap(home, "Bookmarked");
        assertTrue(findViewShowing(decorView(home), "Featured").isSelected());
        assertFalse(findViewShowing(decorView(home), "Bookmarked").isSelected());
        acceptLoginPopup(home);

        signIn(newAccount("Bea"));
        // After signing in, the browse tab is reached again, and Bookmarked now loads the new
        // account's empty list.
        HomeActivity again = browseTab();
        tap(again, "Bookmarked");
        waitFor(() -> screenText(again).contains("You have not bookmarked any routes yet."));
    }

    /** A keyword lists matching public routes and is kept as a recent search; an empty box shows the recent searches. */
    @Test
    public void searchRoutesByKeyword() {
        HomeActivity home = browseTab();
        // The search button is the top bar's right view, found by its tag rather than by text.
        home.findViewById(R.id.layoutNavContent).findViewWithTag("TopNavManager.right").performClick();
        SearchActivity search = startNextActivity(home, SearchActivity.class);
        EditText box = search.findViewById(R.id.edit_search);
        box.setText("ridge");
        // Calling onEditorAction with the search action runs the box's handler as the keyboard's
        // search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> screenText(search).contains("Island Ridge Walk"));
        assertFalse(screenText(search).contains("Reservoir Loop"));

        box.setText("glacier");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A keyword with no match shows the empty message, yet it is still kept as a recent
        // search.
        waitFor(() -> screenText(search).contains("No routes match your search."));

        box.setText("");
        // idle lets the screen react to the cleared box before its text is read.
        idle();
        String shown = screenText(search);
        // Recent searches are listed newest first: "glacier" came after "ridge"; tapping one runs
        // it again.
        assertTrue(shown, shown.contains("glacier\nridge"));
        tap(search, "ridge");
        waitFor(() -> screenText(search).contains("Island Ridge Walk"));
    }
}
