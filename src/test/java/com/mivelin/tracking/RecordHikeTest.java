/*
 * Robolectric tests that drive the tracking screens as a hiker would: the home screen, the landing
 * screen that waits for a location fix, the recording screen, and the finish screen that saves or
 * deletes the hike. They build on the support class's helpers for sign-in, location fixes and
 * running services. They read shared app state, chiefly App.me.currentTrackingActivity, which is
 * null before the first recorded fix and again after a save or delete. Clicks that change
 * recording are followed by runServices before the screen is checked.
 */
package com.mivelin.tracking;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.tracking.TrackingFinishActivity;
import com.mivelin.activity.tracking.TrackingLandingActivity;
import com.mivelin.activity.tracking.TrackingMainActivity;
import com.mivelin.app.App;
import com.mivelin.model.TrackPoint;

import org.junit.Test;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record a hike with GPS, mark a photo on it, save or delete it, rate the app. */
public class RecordHikeTest extends HikeTestSupport {

    /**
     * Reads a view's current text by id. The cast throws ClassCastException if the id belongs to a
     * view that is not a TextView, and toString() turns the CharSequence into a plain String for
     * assertEquals.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void recordAHikeWithGps() throws Exception {
        TrackingMainActivity track = startHike(signedInHome("Hiker"));
        // The expected 1.11 km is 0.01° of latitude at about 111 km per degree, so the distance
        // counts from a start at 22.3000 through both fixes. The step from 22.3050 to 22.3100
        // alone would be only about 0.56 km.
        fix(22.3050, 114.1700);
        fix(22.3100, 114.1700);
        assertEquals("1.11 km", text(track, R.id.trackDistanceView));
        assertEquals("120", text(track, R.id.trackElevationView));
        // Either "0" or a clock under one minute is accepted, since the seconds depend on real
        // time passing between the start and this check.
        assertTrue(text(track, R.id.trackDurationView).matches("0|00:00:\\d\\d"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recording notification is looked up by id 100. If it was posted under another id,
        // getNotification gives null and the next line throws NullPointerException.
        Notification recording = shadowOf(notifications).getNotification(100);
        assertEquals("MiveLin", recording.getChannelId());
        assertEquals("Recording your hike", recording.extras.getString(Notification.EXTRA_TITLE));

        // Paused, a fix is not recorded; resumed, it is.
        track.findViewById(R.id.actionBtnView).performClick();
        runServices();
        assertEquals("Resume", text(track, R.id.actionBtnView));
        assertTrue(track.findViewById(R.id.finishBtnView).isShown());
        // This fix arrives while the hike is paused, so the distance must stay at 1.11 km.
        fix(22.3150, 114.1700);
        assertEquals("1.11 km", text(track, R.id.trackDistanceView));
        track.findViewById(R.id.actionBtnView).performClick();
        runServices();
        // The same 22.3150 is sent again after resuming. Had the paused fix been kept as the last
        // point, this one would add nothing; 1.66 km shows that the 0.005° step (about 0.56 km) is
        // counted from 22.3100.
        fix(22.3150, 114.1700);
        assertEquals("1.66 km", text(track, R.id.trackDistanceView));
    }

    /** Track asks for location first, then for a login; neither opens the landing screen. */
    @Test
    public void trackNeedsLocationPermissionAndLogin() {
        HomeActivity home = launch();
        home.findViewById(R.id.trackBtnView).performClick();
        // Only index 0 of the request is checked, so any other permissions asked for in the same
        // request go unchecked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is made on the application, so the second tap passes the permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.findViewById(R.id.trackBtnView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesView).performClick();
        StringBuilder started = new StringBuilder();
        // Robolectric's getNextStartedActivity removes and returns the most recent start first, so
        // this loop drains every start, newest first. Implicit intents have no component and are
        // named by their action.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            started.append(i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName()).append(' ');
        }
        // Read newest first: the login screen opened from the dialog, the permission request from
        // the first tap, then the intro screen. TrackingLandingActivity must not appear anywhere.
        assertEquals(".activity.member.LoginActivity " + PackageManager.ACTION_REQUEST_PERMISSIONS + " .activity.member.IntroActivity ", started.toString());
    }

    /** GPS off asks for location settings; a weak fix records only when the hiker proceeds after 60 s. */
    @Test
    public void landingWaitsForAGoodFix() throws Exception {
        HomeActivity home = signedInHome("Hiker");
        // The provider is turned off before the tap, so the landing screen finds GPS off at its
        // first check.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home.findViewById(R.id.trackBtnView).performClick();
        // The landing screen is built by hand from the intent the home screen queued. setup() runs
        // create, start and resume, and keeping the controller lets the test pause and resume it
        // later.
        ActivityController<TrackingLandingActivity> controller =
                Robolectric.buildActivity(TrackingLandingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        TrackingLandingActivity landing = controller.get();
        runServices();
        assertTrue(visibleText(landing.getWindow().getDecorView()).contains("GPS is off"));
        tap(landing, "Allow Access to My Location");
        // The button only opens the system location settings page; the test turns the provider on
        // itself afterwards.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(landing).getNextStartedActivity().getAction());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming plays the return from the settings page, so the landing screen
        // checks the provider again.
        controller.pause().resume();
        runServices();
        // The third argument, 30, makes this the weak fix of the javadoc. Right after it, no hike
        // exists yet.
        fix(22.3000, 114.1700, 30);
        assertNull(App.me.currentTrackingActivity);
        // Advancing the main looper's clock by 60 seconds runs the delayed tasks due by then,
        // which is when the weak-signal prompt must be showing.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(visibleText(landing.getWindow().getDecorView()).contains("GPS signal is weak"));
        tap(landing, "Proceed to Record");
        runServices();
        assertEquals(TrackingMainActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        // The hike's first recorded point is the weak fix itself, at 22.3000.
        assertEquals(22.3, App.me.currentTrackingActivity.trackingLastPoint().latitude, 1e-9);
    }

    /**
     * After the landing screen was left and came back, a good fix starts the hike once; pausing
     * the hike lets the CPU sleep again.
     */
    @Test
    public void aGoodFixAfterComingBackStartsTheHikeOnce() throws Exception {
        HomeActivity home = signedInHome("Hiker");
        home.findViewById(R.id.trackBtnView).performClick();
        ActivityController<TrackingLandingActivity> controller =
                Robolectric.buildActivity(TrackingLandingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        TrackingLandingActivity landing = controller.get();
        runServices();
        // The latest wake lock is captured once the landing screen's services have run. If none
        // exists yet, the isHeld check at the end throws NullPointerException.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // A pause and resume before any fix is the leave-and-come-back case of the javadoc.
        controller.pause().resume();
        fix(22.3000, 114.1700);
        TrackingMainActivity track = startNextActivityOfType(landing, TrackingMainActivity.class);
        // After the one TrackingMainActivity start consumed above, every start still queued on the
        // landing screen must be for some other activity.
        for (Intent again; (again = shadowOf(landing).getNextStartedActivity()) != null; ) {
            assertNotEquals(TrackingMainActivity.class.getName(), again.getComponent().getClassName());
        }
        track.findViewById(R.id.actionBtnView).performClick();
        runServices();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void addAPhotoMarker() throws Exception {
        TrackingMainActivity track = startHike(signedInHome("Hiker"));
        addPhotoMarker("Old stone bridge");

        // get(0) throws IndexOutOfBoundsException if the added marker was never stored on the
        // hike.
        TrackPoint marker = App.me.currentTrackingActivity.getMarkers().get(0);
        assertEquals("Old stone bridge", marker.markerDesc);
        // The local photo must be a file URI to a .jpg inside a mivelin_photo folder.
        assertTrue(marker.markerImageLocalUri.matches("file:.*/mivelin_photo/.*\\.jpg"));
        // The map marker is found by its "Landscape" title among the Marker overlays. get() throws
        // NoSuchElementException when no marker has that title.
        Marker shown = overlays(track, Marker.class).stream().filter(m -> "Landscape".equals(m.getTitle())).findFirst().get();
        assertEquals(22.3, shown.getPosition().getLatitude(), 1e-9);
    }

    /** Saves the hike; the dashboard it returns to asks for a review. */
    @Test
    public void saveTheHikeThenRateTheApp() throws Exception {
        TrackingMainActivity track = startHike(signedInHome("Hiker"));
        fix(22.3050, 114.1700);
        fix(22.3100, 114.1700);
        TrackingFinishActivity summary = finishHike(track);
        // The summary shows the distance without its unit: 1.11 for the same two fixes as in the
        // recording test.
        assertEquals("1.11", text(summary, R.id.trackDistanceView));
        EditText title = summary.titleInputView.getInputView();
        // The default title is a weekday name plus " Hike", such as "Wednesday Hike". The pattern
        // needs a capital, then lower-case letters ending in "day".
        assertTrue(title.getText().toString().matches("[A-Z][a-z]+day Hike"));

        // A title is required.
        title.setText("");
        summary.saveBtnView.performClick();
        assertEquals("Please enter Title", ShadowToast.getTextOfLatestToast());
        // After a refused save the summary stays open.
        assertFalse(summary.isFinishing());

        title.setText("Morning loop");
        summary.saveBtnView.performClick();
        assertEquals("Record saved.", ShadowToast.getTextOfLatestToast());
        assertNull(App.me.currentTrackingActivity);
        Intent back = shadowOf(summary).getNextStartedActivity();
        // The extra defaults to false when absent, so only an explicit true passes.
        assertTrue(back.getBooleanExtra("shouldReviewSheetPrompt", false));
        HomeActivity home = start(HomeActivity.class, back);
        runServices();
        // Listed once uploaded: the server names the district.
        View row = row(home.findViewById(R.id.recyclerView), "Kowloon");
        assertTrue(visibleText(row).contains("Morning loop"));
        assertTrue(visibleText(row).contains("1.11km"));
        assertEquals(1, reviewRequests());
    }

    /** The review is asked for after the 1st and the 4th saved hike, not in between. */
    @Test
    public void reviewAfterFirstAndFourthHike() {
        Intent saved = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("shouldReviewSheetPrompt", true);
        // The counts are cumulative within the test. The 1st start logs a request, the 2nd and 3rd
        // add none, and the 4th makes the total 2.
        int[] expected = {1, 1, 1, 2};
        for (int hike = 0; hike < 4; hike++) {
            start(HomeActivity.class, saved);
            assertEquals(expected[hike], reviewRequests());
        }
    }

    /** Review requests the Play review library logged; without the Play store each one fails. */
    private static int reviewRequests() {
        int n = 0;
        // Every PlayCore log line containing "requestInAppReview" counts once; other PlayCore
        // lines are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) {
            n += item.msg.contains("requestInAppReview") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void deleteTheFinishedHike() throws Exception {
        TrackingMainActivity track = startHike(signedInHome("Hiker"));
        TrackingFinishActivity summary = finishHike(track);
        summary.deleteBtnView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();

        assertNull(App.me.currentTrackingActivity);
        assertTrue(summary.isFinishing());
        // Robolectric does not deliver activity results by itself. The summary's result code is
        // handed to the tracking screen for the intent it started for a result, and the tracking
        // screen must then finish.
        shadowOf(track).receiveResult(shadowOf(track).getNextStartedActivityForResult().intent, shadowOf(summary).getResultCode(), null);
        assertTrue(track.isFinishing());
        // Nothing is left on the device for the next start to restore.
        waitFor(() -> App.me.databaseManager.getActivityRuntimeDao().countOf() == 0);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        assertTrue(home.findViewById(R.id.trackBtnView).isShown());
    }
}
