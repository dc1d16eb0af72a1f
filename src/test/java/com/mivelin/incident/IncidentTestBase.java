package com.mivelin.incident;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.mivelin.AppTestSupport;
import com.mivelin.R;
import com.mivelin.activity.fragment.IncidentFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoBrowseActivity;
import com.mivelin.app.ServerLink;
import com.mivelin.service.TrackingService;
import com.mivelin.widget.map.MapMarkerOverlay;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The device (GPS, camera, touch) and the backend as the incident tests need them. */
abstract class IncidentTestBase extends AppTestSupport {

    /** Allows location, turns GPS on or off, gives a fix unless lat is null, and runs the location service the app asked for. */
    static void gps(boolean on, Double lat, Double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        if (lat != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
        TrackingService.getLastLocation();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (TrackingService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(TrackingService.class, i).create().startCommand(0, 1);
            }
        }
        idle();
    }

    /** Opens the Incident tab of the bottom bar and returns its map. */
    static IncidentFragment incidentTab(HomeActivity home) {
        tap(home.findViewById(R.id.layout_nav_bot), "Incident");
        return (IncidentFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
    }

    /** The next screen the activity opened, past the intro that the first run opens. */
    static Intent next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        while (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith("IntroActivity")) {
            i = shadowOf(from).getNextStartedActivity();
        }
        return i;
    }

    /** The map's incident pin with the title. */
    static MapMarkerOverlay pin(MapView map, String title) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapMarkerOverlay && MapMarkerOverlay.MARKER_INCIDENT.equals(((MapMarkerOverlay) o).type)
                    && title.equals(((MapMarkerOverlay) o).getTitle())) {
                return (MapMarkerOverlay) o;
            }
        }
        return null;
    }

    /** Draws the map, then taps it where the pin shows, as a finger would. */
    static void tapPin(MapView map, MapMarkerOverlay pin) {
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(pin.getPosition(), null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** From the Incident tab: taps the incident's pin, then the photo in its bubble. */
    IncidentMarkerInfoBrowseActivity openFromMap(HomeActivity home, String title) {
        MapView map = incidentTab(home).getView().findViewById(R.id.mapView);
        waitFor(() -> pin(map, title) != null);
        MapMarkerOverlay pin = pin(map, title);
        tapPin(map, pin);
        pin.getInfoWindow().getView().findViewById(R.id.imgPhoto).performClick();
        return start(IncidentMarkerInfoBrowseActivity.class, next(home));
    }

    /** Takes a photo: the camera writes a picture where the app asked, and returns OK. */
    static void takePhoto(Activity activity) throws IOException {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's file provider shares its Pictures folder under the file's own name.
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        try (OutputStream o = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** The field showing the hint. */
    static EditText field(View root, String hint) {
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText v = field(((ViewGroup) root).getChildAt(i), hint);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Posts a call to the backend replacement and returns its parsed answer. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> call(String... kv) {
        return new Gson().fromJson(postToServer(kv), Map.class);
    }

    /** Whether the backend serves the photo at the path. */
    static boolean served(String path) {
        try {
            return ((HttpURLConnection) new URL(ServerLink.SERVER_ + path).openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs the account in with the backend itself and returns its session. */
    static String session(String email) {
        return (String) call("t", "loginValidate", "email", email, "password", PASSWORD).get("sessionId");
    }

    /** Reports an incident seen an hour ago with one photo, as the account's own app would, and returns its ticket. */
    @SuppressWarnings("unchecked")
    static String report(String email, double lat, double lon, String type, String desc) {
        String sid = session(email);
        call("t", "incidentReport", "sid", sid, "i", "0", "lat", "" + lat, "lon", "" + lon, "type", type,
                "name", "", "desc", desc, "photo", "rock.jpg", "photoList", "rock.jpg",
                "time", "" + (System.currentTimeMillis() / 1000 - 3600));
        Map<String, Object> mine = (Map<String, Object>) call("t", "getMyIncidents", "sid", sid).get("data");
        return mine.keySet().iterator().next();
    }
}
