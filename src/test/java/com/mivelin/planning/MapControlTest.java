/*
 * Tests the map controls shared by the plan tab and the standalone plan screen: source picker,
 * zoom, locate-me and compass mode. Before each test, device() adds an accelerometer and a
 * magnetometer and grants location permissions. runLocationService starts TrackingService from the
 * intent the screen sent and returns the location manager, so the test can switch GPS and feed
 * positions. turnPhoneWest sends fixed sensor readings after locate-me has been tapped twice. The
 * test then reads the azimuth the home screen derived and the rotation the map applied.
 */
package com.mivelin.planning;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.planning.PlanRouteActivity;
import com.mivelin.app.App;
import com.mivelin.model.MapConfig;
import com.mivelin.service.TrackingService;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Control any map (source picker, zoom, locate me, compass mode). */
public class MapControlTest extends PlanningTestSupport {

    /**
     * These sensor instances are registered in device() and used again in turnPhoneWest. Events
     * only reach listeners of these same sensors.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /** The phone has a compass and allows location. */
    @Before
    public void device() {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(magnetometer);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void mapSourceZoomLocateAndCompass() {
        HomeActivity home = launch();
        PlanRouteFragment plan = openPlanTab(home);
        MapView map = map(plan);

        plan.getView().findViewById(R.id.mapBtnView).performClick();
        // The picker's third item, index 2, is the source the next asserts expect to be
        // OpenCycleMap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The new source shows with its credits and is kept for the other map screens.
        assertEquals("OpenCycleMap", map.getTileProvider().getTileSource().name());
        assertTrue(((TextView) plan.getView().findViewById(R.id.mapContributeTextView)).getText().toString().contains("Thunderforest OpenCycleMap"));
        // The choice is written to the app-wide map config, which is where other map screens read
        // it.
        assertEquals(MapConfig.MapOpenCycle, App.getMapConfig().mapSrc);

        // The level is read before the tap, because the zoom-in button must raise it by exactly
        // one whole level.
        double zoom = map.getZoomLevelDouble();
        plan.getView().findViewById(R.id.btnZoomIn).performClick();
        waitFor(() -> map.getZoomLevelDouble() == zoom + 1);

        LocationManager locations = runLocationService();
        // Turning the GPS provider off makes locate-me show the "GPS is off" dialog instead of
        // moving the map.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        View locate = plan.getView().findViewById(R.id.locationBtnView);
        locate.performClick();
        assertTrue(visibleText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("GPS is off"));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.3);
        here.setLongitude(114.17);
        // The simulated fix has to be in place before the tap, so the map centres on it, within
        // 1e-4 degrees, after idle.
        shadowOf(locations).simulateLocation(here);
        locate.performClick();
        idle();
        assertEquals(22.3, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(114.17, map.getMapCenter().getLongitude(), 1e-4);

        // A second tap turns the map with the device's compass.
        locate.performClick();
        turnPhoneWest();
        // The readings in turnPhoneWest give an azimuth of 270 degrees. The map is turned by its
        // negative, -270, so the map's north matches the world's.
        assertEquals(270f, home.azimuth, 1f);
        assertEquals(-270f, map.getMapOrientation(), 1f);
    }

    @Test
    public void compassAlsoTurnsThePlanScreen() {
        // This screen is started directly and not through HomeActivity, so its own locate button
        // and MapView are tested.
        PlanRouteActivity screen = start(PlanRouteActivity.class, new Intent(app, PlanRouteActivity.class));
        LocationManager locations = runLocationService();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.3);
        here.setLongitude(114.17);
        shadowOf(locations).simulateLocation(here);
        // The first tap centres the map on the simulated fix. The second turns on compass
        // rotation, as in the test above.
        screen.findViewById(R.id.locationBtnView).performClick();
        screen.findViewById(R.id.locationBtnView).performClick();
        turnPhoneWest();
        assertEquals(-270f, ((MapView) screen.findViewById(R.id.mapView)).getMapOrientation(), 1f);
    }

    /** Starts the location service the map screen asked for, as the system would. */
    private LocationManager runLocationService() {
        // The loop empties the started-service queue and starts only the TrackingService intents,
        // with flags 0 and start id 1. Any other queued service is dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(TrackingService.class.getName())) {
                Robolectric.buildService(TrackingService.class, i).create().startCommand(0, 1);
            }
        }
        // The returned manager is the one the started service listens to, so the caller's GPS
        // switches and fixes reach the app.
        return app.getSystemService(LocationManager.class);
    }

    /** Lies flat with the magnetic north to the right of its top edge. */
    private void turnPhoneWest() {
        // The accelerometer reading (0, 0, 9.8) means gravity is along the screen's normal, so the
        // phone lies face up. The magnetic reading (20, 0, -40) has its only horizontal part along
        // +x, so north is to the right and the top edge faces west.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Twenty identical pairs are sent, and the asserts read the state after the last one.
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{20, 0, -40}).build());
        }
        idle();
    }
}
