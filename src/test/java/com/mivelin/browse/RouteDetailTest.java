/*
 * Opens a route from the Browse tab or from the signed-in user's plans. Each action on the detail
 * screen is then followed into the screen it starts, using startNextActivity for every request.
 * waitFor is used for anything loaded from the server. The home screen is kept in a field so a
 * later step can check its Bookmarked tab after the detail screen changes a bookmark. Links, maps,
 * photos and dialogs are checked through their intents, overlays, drawables and visible text.
 */
package com.mivelin.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mivelin.R;
import com.mivelin.activity.browse.ElevationStatActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.browse.PhotoAllActivity;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.browse.RouteDetailMapActivity;
import com.mivelin.activity.browse.SplashActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.home.LinkHandlingActivity;
import com.mivelin.app.App;
import com.mivelin.model.Route;
import com.mivelin.widget.map.MapMarkerOverlay;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A route's details, map, elevation, photos, bookmark and share, and my planned routes. */
public class RouteDetailTest extends RouteTestSupport {

    /**
     * Set by openFromBrowse and left open behind the detail screen, so bookmark changes can be
     * checked on its tabs.
     */
    private HomeActivity home;

    private RouteDetailActivity openFromBrowse(String title) {
        home = browseTab();
        tap(home, title);
        RouteDetailActivity detail = startNextActivity(home, RouteDetailActivity.class);
        // "Max. elevation" is waited for as the sign that the route's details have loaded.
        waitFor(() -> screenText(detail).contains("Max. elevation"));
        return detail;
    }

    /** Share sends the route's link, and the link opens the same route by its id; an unknown id says so and closes. */
    @Test
    public void shareRouteAndOpenItsLink() {
        RouteDetailActivity detail = openFromBrowse("Reservoir Loop");
        tap(detail, "Share");
        // Share starts a send intent whose text is the link; the pattern requires a numeric rid
        // parameter.
        Intent send = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.matches("https://www\\.hikeshare\\.example/app/\\?t=activities&rid=\\d+"));

        // The link handler first starts the splash screen for a result. The test starts the
        // splash, checks that it closes itself, and then hands the handler an OK result so it goes
        // on to the route.
        LinkHandlingActivity handler = start(LinkHandlingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent splash = shadowOf(handler).getNextStartedActivity();
        assertTrue(start(SplashActivity.class, splash).isFinishing());
        shadowOf(handler).receiveResult(splash, Activity.RESULT_OK, null);
        RouteDetailActivity linked = startNextActivity(handler, RouteDetailActivity.class);
        // The id after "rid=" in the link, e.g. "42" from "...&rid=42", must reach the detail
        // screen unchanged.
        assertEquals(link.substring(link.indexOf("rid=") + 4), linked.getIntent().getStringExtra("rid"));
        waitFor(() -> screenText(linked).contains("Max. elevation"));
        assertTrue(screenText(linked).contains("An easy loop round the reservoir"));

        // The test expects no route with id 999999, and it waits because the dialog appears only
        // after the server answers.
        RouteDetailActivity unknown = start(RouteDetailActivity.class, new Intent(detail, RouteDetailActivity.class).putExtra("rid", "999999"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog noResult = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No result found.", shadowOf(noResult).getMessage().toString());
        noResult.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(unknown.isFinishing());
    }

    /** The full-screen map draws the route and its points of interest; a point's bubble opens its photo. */
    @Test
    public void exploreRouteOnFullScreenMap() {
        RouteDetailActivity detail = openFromBrowse("Waterfall Valley Trail");
        detail.findViewById(R.id.zoomImgView).performClick();
        RouteDetailMapActivity map = startNextActivity(detail, RouteDetailMapActivity.class);
        MapView mapView = map.findViewById(R.id.mapView);
        MapMarkerOverlay poi = null;
        int linePoints = 0;
        // Scans every overlay: the polyline with the most points counts as the route line, and the
        // marker titled "Waterfall" is the point whose bubble is opened.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Polyline) {
                linePoints = Math.max(linePoints, ((Polyline) overlay).getActualPoints().size());
            }
            if (overlay instanceof MapMarkerOverlay && "Waterfall".equals(((MapMarkerOverlay) overlay).getTitle())) {
                poi = (MapMarkerOverlay) overlay;
            }
        }
        // The route line must hold the five points the server sent.
        assertEquals(5, linePoints);
        poi.showInfoWindow();
        poi.getInfoWindow().getView().findViewById(R.id.imgPhoto).performClick();
        PhotoActivity photo = startNextActivity(map, PhotoActivity.class);
        assertTrue(screenText(photo), screenText(photo).contains("Middle falls"));
    }

    /**
     * The route's chart opens full screen. The map opened to view a picked route shows that
     * route's distance and elevation in a dialog, not the route browsed before.
     */
    @Test
    public void viewElevationProfile() {
        RouteDetailActivity detail = openFromBrowse("Waterfall Valley Trail");
        detail.findViewById(R.id.plotCoverView).performClick();
        ElevationStatActivity stat = startNextActivity(detail, ElevationStatActivity.class);
        waitFor(() -> screenText(stat).contains("Max. elevation"));

        // Picks the other featured route, so the map is given a route different from the one just
        // browsed and is told to show its distance.
        Route picked = App.me.featuredRoutes.stream().filter(r -> r.title.equals("Reservoir Loop")).findFirst().get();
        Intent pick = new Intent(detail, RouteDetailMapActivity.class)
                .putExtra(RouteDetailMapActivity.EXTRA_SELECTED_ROUTE, picked).putExtra(RouteDetailMapActivity.EXTRA_SHOW_DISTANCE, true);
        RouteDetailMapActivity map = start(RouteDetailMapActivity.class, pick);
        map.findViewById(R.id.distanceView).performClick();
        waitFor(() -> dialogText().contains("Max. elevation"));
        // The dialog must begin with the picked route's distance, 2.8, rather than the browsed
        // route's.
        assertTrue(dialogText(), dialogText().startsWith("Distance 2.8"));
    }

    /** Logged out the bookmark icon asks to log in; logged in it adds the route to the Bookmarked tab and removes it again. */
    @Test
    public void bookmarkAndUnbookmarkRoute() throws Exception {
        RouteDetailActivity detail = openFromBrowse("Reservoir Loop");
        // Logged out, the icon only brings up the login prompt, which is accepted before signing
        // in.
        bookmarkIcon(detail).performClick();
        acceptLoginPopup(detail);

        signIn(newAccount("Dee"));
        // The hint text changing is the sign that the server accepted the bookmark change.
        TextView hint = detail.findViewById(R.id.bookmarkActionHintsView);
        bookmarkIcon(detail).performClick();
        waitFor(() -> "Added to bookmarks".contentEquals(hint.getText()));
        // The icon is a group whose first child ImageView holds the drawable; getCreatedFromResId
        // tells which resource it was made from.
        assertEquals(R.drawable.as_btn_browse_top_bookmarked, shadowOf(((ImageView) ((ViewGroup) bookmarkIcon(detail)).getChildAt(0)).getDrawable()).getCreatedFromResId());
        // home is still the browse screen opened by openFromBrowse, so its Bookmarked tab shows
        // the server's updated list.
        tap(home, "Bookmarked");
        waitFor(() -> screenText(home).contains("Reservoir Loop"));
        assertFalse(screenText(home).contains("Waterfall Valley Trail"));

        bookmarkIcon(detail).performClick();
        waitFor(() -> "Removed from bookmarks".contentEquals(hint.getText()));
        // Switching away and back makes the tab load again after the removal.
        tap(home, "Featured");
        tap(home, "Bookmarked");
        waitFor(() -> screenText(home).contains("You have not bookmarked any routes yet."));
    }

    /**
     * The same tagged top-bar view that opens search on the browse screen is the bookmark icon
     * here.
     */
    private static View bookmarkIcon(Activity detail) {
        return detail.findViewById(R.id.layoutNavContent).findViewWithTag("TopNavManager.right");
    }

    /** My plans lists the route the app uploaded for me; it opens as my own route. */
    @Test
    public void seeMyPlannedRoutes() throws Exception {
        signIn(newAccount("Cai"));
        planRoute("Lion Rock Loop", 0);
        RouteDetailActivity detail = openMyPlan("Lion Rock Loop");
        // Modify and Delete show that the route opened as the user's own.
        waitFor(() -> screenText(detail).contains("Modify"));
        assertTrue(screenText(detail).contains("Delete"));
    }

    /** All photos of a route with more than six points of interest open in a grid, and each in the photo pager. */
    @Test
    public void browseRoutePhotos() throws Exception {
        signIn(newAccount("Eve"));
        planRoute("Seven Views", 7);
        RouteDetailActivity detail = openMyPlan("Seven Views");
        // With more than six points of interest, the section shows "More" right after its heading.
        waitFor(() -> screenText(detail).contains("Points of Interest\nMore"));
        detail.findViewById(R.id.textAll).performClick();
        PhotoAllActivity all = startNextActivity(detail, PhotoAllActivity.class);
        ViewGroup grid = all.findViewById(R.id.recyclerView);
        // All seven photos must be laid out as children of the grid.
        assertEquals(7, grid.getChildCount());
        // The third cell (index 2) opens the pager at that same index.
        grid.getChildAt(2).findViewById(R.id.img).performClick();
        PhotoActivity photo = startNextActivity(all, PhotoActivity.class);
        // The shown lines are the photo's title, its place, the author and route, and the date.
        assertTrue(screenText(photo), screenText(photo).contains("View 2\nHills\nBy Eve in Seven Views\n01/05/2024"));
        ViewPager pager = photo.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // Images arrive after loading, so the test waits until the pager's first page and the
        // grid's first cell both show images from the server.
        waitFor(() -> fromServer(pager.getChildAt(0).findViewById(R.id.img)) && fromServer(grid.getChildAt(0).findViewById(R.id.img)));
    }

    /** The photo the server sent, rather than a placeholder drawable. */
    private static boolean fromServer(ImageView img) {
        // Robolectric reports -1 as the resource id of a drawable that was not created from a
        // resource, such as a decoded downloaded image, while a placeholder keeps its resource id.
        return img.getDrawable() != null && shadowOf(img.getDrawable()).getCreatedFromResId() == -1;
    }
}
