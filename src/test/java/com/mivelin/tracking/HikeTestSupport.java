package com.mivelin.tracking;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.AppTestSupport;
import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.planning.MarkerInfoActivity;
import com.mivelin.activity.tracking.TrackingFinishActivity;
import com.mivelin.activity.tracking.TrackingLandingActivity;
import com.mivelin.activity.tracking.TrackingMainActivity;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.GPXManager;
import com.mivelin.model.TrackPoint;
import com.mivelin.service.TrackingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A hiker whose device has GPS: Robolectric's location manager stands in for the receiver, the
 * camera writes its photo where it is told, and the services the app starts run as the system
 * would run them.
 */
public abstract class HikeTestSupport extends AppTestSupport {

    protected Application app;
    protected String email;
    protected LocationManager gps;
    /** The tracking screen that startHike opened. */
    protected ActivityController<TrackingMainActivity> tracking;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * The tracking service's state outlives a test's App: a hike the last test left recording
     * would keep the location updates that a test asks for from starting.
     */
    @Before
    @After
    public void forgetLastTestsHike() {
        TrackingService.isTracking = false;
    }

    /** Registers a hiker whose device allows location and has GPS on. */
    protected void newHiker(String nickName) throws IOException {
        email = newAccount(nickName);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Launches the app and signs the hiker in; returns the dashboard shown after the login screen. */
    protected HomeActivity signedInHome() {
        launch();
        signIn(email);
        return start(HomeActivity.class, new Intent(app, HomeActivity.class));
    }

    protected HomeActivity signedInHome(String nickName) throws IOException {
        newHiker(nickName);
        return signedInHome();
    }

    /** Delivers each service start the app asks for; a service that stopped itself is created anew. */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** A GPS fix of the given accuracy in metres, two seconds after the last one. */
    protected void fix(double lat, double lon, float accuracy) throws Exception {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(120);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(location);
        runServices();
    }

    protected void fix(double lat, double lon) throws Exception {
        fix(lat, lon, 5);
    }

    /** Dashboard "Track", the landing screen until the first good fix, then the tracking screen. */
    protected TrackingMainActivity startHike(HomeActivity home) throws Exception {
        home.findViewById(R.id.trackBtnView).performClick();
        TrackingLandingActivity landing = startNextActivityOfType(home, TrackingLandingActivity.class);
        runServices();
        fix(22.3000, 114.1700);
        tracking = Robolectric.buildActivity(TrackingMainActivity.class, shadowOf(landing).getNextStartedActivity()).setup();
        idle();
        return tracking.get();
    }

    /**
     * "Add Marker" on the tracking screen: the camera writes its photo to the file it is given,
     * then the marker gets the first category and icon and the description.
     */
    protected void addPhotoMarker(String description) throws Exception {
        TrackingMainActivity track = tracking.get();
        track.findViewById(R.id.markerBtnView).performClick();
        tracking.pause();
        Intent camera = shadowOf(track).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(track).receiveResult(camera, Activity.RESULT_OK, null);
        Intent info = shadowOf(track).getNextStartedActivityForResult().intent;
        MarkerInfoActivity marker = start(MarkerInfoActivity.class, info);
        pickFirst(tap(marker, "Category"));
        pickFirst(tap(marker, "Icon"));
        ((EditText) marker.findViewById(R.id.info_input_box)).setText(description);
        marker.findViewById(R.id.layoutMarkerAdd).performClick();
        shadowOf(track).receiveResult(info, shadowOf(marker).getResultCode(), shadowOf(marker).getResultIntent());
        tracking.resume();
        runServices();
    }

    /** Pause, then finish, on the tracking screen: it opens the summary. */
    protected TrackingFinishActivity finishHike(TrackingMainActivity track) throws Exception {
        track.findViewById(R.id.actionBtnView).performClick();
        runServices();
        track.findViewById(R.id.finishBtnView).performClick();
        runServices();
        return startNextActivityOfType(track, TrackingFinishActivity.class);
    }

    /** Picks the first entry of the list dialog on show. */
    private static void pickFirst(Activity screen) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        idle();
    }

    /** The overlays of the given type on the screen's map. */
    protected static <T> List<T> overlays(Activity screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object overlay : ((MapView) screen.findViewById(R.id.mapView)).getOverlays()) {
            if (type.isInstance(overlay)) {
                found.add(type.cast(overlay));
            }
        }
        return found;
    }

    /** Waits until a row of the list shows the text, and returns that row scrolled into view. */
    protected static View row(RecyclerView list, String text) {
        View[] row = new View[1];
        waitFor(() -> (row[0] = rowWith(list, text)) != null);
        return row[0];
    }

    /** The list row showing the text, scrolled into view; null when no row shows it. */
    protected static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (int c = 0; c < list.getChildCount(); c++) {
                if (visibleText(list.getChildAt(c)).contains(text)) {
                    return list.getChildAt(c);
                }
            }
        }
        return null;
    }

    /** Calls the backend replacement itself, as another device would, and returns its answer. */
    protected static String post(String params) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(ServerLink.SERVER_PREFIX).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the account in on the server and returns {userId, sessionId}. */
    protected static String[] session(String account) throws Exception {
        JSONObject user = new JSONObject(post("t=loginValidate&password=" + PASSWORD + "&email=" + URLEncoder.encode(account, "UTF-8")));
        return new String[]{user.getString("userId"), user.getString("sessionId")};
    }

    /**
     * Stores a 1.11 km hike of the account on the server as the app uploads one, climbing from 120 m
     * to 340 m, with a marker whose photo has the given file name (null: no marker); returns its id.
     */
    protected static String seedHike(String account, String title, String photo) throws Exception {
        String[] user = session(account);
        ArrayList<TrackPoint> points = new ArrayList<>();
        ArrayList<TrackPoint> markers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TrackPoint point = new TrackPoint();
            point.latitude = 22.30 + i * 0.005;
            point.longitude = 114.17;
            point.timestamp = 1_700_000_000_000L + i * 600_000L;
            point.elevation = 120 + i * 110;
            points.add(point);
        }
        if (photo != null) {
            TrackPoint marker = (TrackPoint) points.get(1).clone();
            marker.isMarker = true;
            marker.markerIconType = "SC_LANDSCAPE";
            marker.markerDesc = "Tea & \"buns\" <stall>";
            marker.markerImageServerUrl = String.format("/uploads/users/%04d/%s/upload/GPX/Photos/%s",
                    Integer.parseInt(user[0]) / 1000, user[0], photo);
            markers.add(marker);
        }
        String gpx = GPXManager.exportTraceWithTrackPoint(points, markers);
        String answer = post("t=trackCreate&recType=Activity&aid=0&privacy=PUBLIC&start=1700000000000&duration=1200000"
                + "&mDistance=1110&calories=89&sid=" + user[1] + "&title=" + URLEncoder.encode(title, "UTF-8")
                + "&gpx=" + URLEncoder.encode(gpx, "UTF-8"));
        return new JSONObject(answer).getJSONObject("response").getString("aid");
    }
}
