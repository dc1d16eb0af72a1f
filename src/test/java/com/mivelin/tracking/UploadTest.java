/*
 * Robolectric tests of the upload path. A saved hike and its photo marker reach the server only as
 * far as the simulated network allows, which is checked through the server's answers and the app's
 * notifications. A second test checks the number format of GPX export under another locale.
 * network() changes the shadow connectivity and broadcasts the change; notices() and myHikes()
 * read back what the app showed and what the server holds.
 */
package com.mivelin.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.tracking.TrackingFinishActivity;
import com.mivelin.app.App;
import com.mivelin.manager.GPXManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.TrackPoint;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hikes and their photos upload in the background, with notifications, when the network allows. */
public class UploadTest extends HikeTestSupport {

    /** Turns one kind of network on or off, and tells the app as the system does. */
    private void network(int type, boolean on) {
        // The NetworkInfo for the type is set before the broadcast is built, because
        // EXTRA_NO_CONNECTIVITY is computed by App.isNetworkAvailable after that change.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !App.isNetworkAvailable()));
    }

    private String notices() {
        StringBuilder sb = new StringBuilder();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each posted notification becomes one line, "channel: title / text", so tests can search
        // for a substring. A missing title or text is appended as "null".
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            sb.append(n.getChannelId()).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    private String myHikes() throws Exception {
        // Asks the server for the signed-in user's activities. The answer is a JSON array, "[]"
        // when there are none.
        return post("t=searchActivities&type=Activity&uid=" + UserManager.getUser().userId);
    }

    @Test
    public void uploadAHikeAndItsPhotoInTheBackground() throws Exception {
        HomeActivity home = signedInHome("Hiker");
        // Photos go on Wi-Fi only, and there is only mobile data.
        App.me.setUseWifiOnly(true);
        network(ConnectivityManager.TYPE_WIFI, false);
        startHike(home);
        addPhotoMarker("Old stone bridge");
        TrackingFinishActivity summary = finishHike(tracking.get());
        // Mobile data also goes off before saving, so the save happens with no network at all.
        network(ConnectivityManager.TYPE_MOBILE, false);
        summary.saveBtnView.performClick();
        runServices();
        start(HomeActivity.class, shadowOf(summary).getNextStartedActivity());
        runServices();
        assertEquals("[]", myHikes());
        assertTrue(notices().contains("MiveLin Photo: Uploading / Waiting to upload"));

        // Mobile data alone must let the hike upload. Each poll re-runs services, and checked
        // exceptions are wrapped because the lambda cannot throw them.
        network(ConnectivityManager.TYPE_MOBILE, true);
        waitFor(() -> {
            try {
                runServices();
                return new JSONArray(myHikes()).length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String aid = new JSONArray(myHikes()).getJSONObject(0).getString("activityId");
        // The hike is on the server, but its photo is not, because Wi-Fi is still off.
        assertTrue(post("t=getMarkers&i=" + aid).contains("\"uploaded\":\"no\""));
        assertTrue(notices().contains("MiveLin Photo: Uploading / Uploading activity…"));

        network(ConnectivityManager.TYPE_WIFI, true);
        // With Wi-Fi on, the photo marker must turn to uploaded. The poll looks for "yes" anywhere
        // in the getMarkers answer.
        waitFor(() -> {
            try {
                runServices();
                return post("t=getMarkers&i=" + aid).contains("\"yes\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The GPX sent keeps decimal points where the phone's language writes decimal commas. */
    @Test
    public void gpxKeepsDecimalPointsInEveryLanguage() {
        Locale phone = Locale.getDefault();
        // German formats write a decimal comma, as in "22,300000", yet the GPX must still hold
        // points.
        Locale.setDefault(Locale.GERMANY);
        try {
            TrackPoint point = new TrackPoint();
            point.latitude = 22.3;
            point.longitude = 114.17;
            String gpx = GPXManager.exportTraceWithTrackPoint(new ArrayList<>(List.of(point)), new ArrayList<>());
            assertTrue(gpx, gpx.contains("<trkpt lat=\"22.300000\" lon=\"114.170000\">"));
        } finally {
            // Restoring the default keeps later tests in the same JVM from running under German
            // formats.
            Locale.setDefault(phone);
        }
    }
}
