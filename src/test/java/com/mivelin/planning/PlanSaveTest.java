/*
 * Tests the end of planning on PlanFinishActivity, which HomeActivity starts for a result when
 * Done is tapped. The first test signs in, adds a point of interest with an album photo and saves
 * the route as private. It then waits for the Dashboard's My Plans list and the local database to
 * show the copy synced from the server, and for the photo URL to answer 200. The second test
 * checks that a title is required and that deleting discards the route and leaves no stored row.
 * As in the other planning tests, results from screens started for a result are handed back to
 * HomeActivity by hand.
 */
package com.mivelin.planning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import com.mivelin.R;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.planning.MarkerInfoActivity;
import com.mivelin.activity.planning.PlanFinishActivity;
import com.mivelin.app.App;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.Route;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save or discard a planned route. */
public class PlanSaveTest extends PlanningTestSupport {

    @Test
    public void savedRouteIsUploadedAndListedInMyPlans() throws Exception {
        // The account is created and signed in before Home is launched, so the saved route belongs
        // to a signed-in user and can be uploaded.
        signIn(newAccount("Planner"));
        HomeActivity home = launch();
        PlanRouteFragment plan = openPlanTab(home);
        planStartEnd(plan);
        // A point of interest with a photo from the album, as the system's picker hands it over.
        longPress(plan, 22.368, 114.150, R.id.btnAddInterestPoint);
        ShadowActivity.IntentForResult poi = shadowOf(home).getNextStartedActivityForResult();
        MarkerInfoActivity marker = start(MarkerInfoActivity.class, poi.intent);
        marker.findViewById(R.id.imgMarker).performClick();
        // The photo chooser's second item, index 1, is the one that leads to the album picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(marker).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/9");
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // An 8-by-8 JPEG is registered as the content stream behind the picked Uri. Reading that
        // Uri through the content resolver returns these bytes, as a real picker would provide
        // them.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        shadowOf(marker.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo.toByteArray()));
        shadowOf(marker).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        tap(marker.findViewById(R.id.layoutMarkerContent), "Category");
        tap(((DialogFragment) marker.getSupportFragmentManager().findFragmentByTag("PlanCategoryDialog")).getView(), "Scenery");
        marker.findViewById(R.id.layoutMarkerAdd).performClick();
        shadowOf(home).receiveResult(poi.intent, Activity.RESULT_OK, new Intent());
        idle();

        // The point is kept now so that its image URL can be checked after the route has been
        // uploaded.
        InterestPoint point = App.me.currentPlanningRoute.interestPoints.get(0);
        plan.getView().findViewById(R.id.btnDone).performClick();
        ShadowActivity.IntentForResult done = shadowOf(home).getNextStartedActivityForResult();
        PlanFinishActivity finish = start(PlanFinishActivity.class, done.intent);
        // The finish screen shows the same 0.94 km distance as the routed line.
        assertTrue(visibleText(finish.getWindow().getDecorView()).contains("Distance\n0.94\n"));

        finish.titleInputView.getInputView().setText("Dam walk");
        tap(finish, "Public");
        // Tapping Public opens a privacy dialog. Private is selected there and confirmed with
        // okView.
        Dialog privacy = ShadowDialog.getLatestDialog();
        tap(privacy.getWindow().getDecorView(), "Private");
        privacy.findViewById(R.id.okView).performClick();
        finish.saveBtnView.performClick();
        assertEquals("Route saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(finish.isFinishing());

        // The result is delivered with null data, and Home then switches to the Dashboard's My
        // Plans.
        shadowOf(home).receiveResult(done.intent, Activity.RESULT_OK, null);
        idle();
        // Home is back on the Dashboard's My Plans; once uploaded, the list is synced from the
        // server (whose copy adds the districts).
        DashboardFragment dashboard = (DashboardFragment) home.curFragment;
        // The list entry includes the districts, which only the server's copy has, so its
        // appearance shows the sync is done.
        waitFor(() -> listText(dashboard).contains("Dam walk\nKowloon,New Territories East\n0.94km"));
        Route synced = App.me.databaseManager.getRouteRuntimeDao().queryForEq("title", "Dam walk").get(0);
        // After syncing, the local row is marked as a server record, keeps the PRIVATE choice, and
        // its markers column reads "1".
        assertEquals(Route.STATUS_SERVER_RECORD, synced.status);
        assertEquals("PRIVATE", synced.privacy);
        assertEquals("1", synced.markers);
        // The photo of the point of interest is on the server, where the app shows it from.
        URL photoUrl = new URL(point.getScreenImage());
        // The photo URL is polled until it answers 200, because the photo upload may finish after
        // the route sync.
        waitFor(() -> status(photoUrl) == 200);
    }

    /**
     * A connection failure ends the test with the IOException as its cause, instead of being
     * counted as a non-200 status.
     */
    private static int status(URL url) {
        try {
            return ((HttpURLConnection) url.openConnection()).getResponseCode();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void titleIsRequiredAndDeleteDiscardsTheRoute() {
        HomeActivity home = launch();
        PlanRouteFragment plan = openPlanTab(home);
        planStartEnd(plan);
        plan.getView().findViewById(R.id.btnDone).performClick();
        ShadowActivity.IntentForResult done = shadowOf(home).getNextStartedActivityForResult();
        PlanFinishActivity finish = start(PlanFinishActivity.class, done.intent);

        finish.saveBtnView.performClick();
        // Saving without a title is refused with a toast, and the finish screen stays open.
        assertEquals("Please enter Title", ShadowToast.getTextOfLatestToast());
        assertFalse(finish.isFinishing());

        finish.deleteBtnView.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(visibleText(confirm.getWindow().getDecorView()).contains("Delete this route?"));
        // Confirming the delete closes the finish screen. Once the result reaches Home, the
        // planning route is cleared and the route table has no rows.
        confirm.findViewById(R.id.btnDelete).performClick();
        assertTrue(finish.isFinishing());
        shadowOf(home).receiveResult(done.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(home.curFragment instanceof DashboardFragment);
        assertNull(App.me.currentPlanningRoute);
        assertEquals(0, App.me.databaseManager.getRouteRuntimeDao().countOf());
    }
}
