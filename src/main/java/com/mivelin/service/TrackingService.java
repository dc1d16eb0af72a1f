/*
 * Runs an Android started service that records location fixes into the app's current tracking
 * session and, during events, reports the user's position to a server on a timer. Callers go
 * through the static startService helpers, which tag each action intent with whether it needs the
 * foreground; onStartCommand runs the matching handler and then posts the foreground notification
 * if the intent was tagged. Fixes arrive in onLocationChanged, which grades their accuracy into
 * gpsSignalLevel and, while isTracking is set, appends a point to App.me.currentTrackingActivity
 * and saves it. Static fields such as locationManager, gnssStatus, lastPoint and mLastLocation let
 * static helpers like getLastLocation and getSignalStrength read the service's state from outside.
 * In debug mode a second timer replays points from a bundled route instead of using real fixes.
 */
package com.mivelin.service;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.tracking.TrackingMainActivity;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.UserLocation;
import com.mivelin.network.WebServiceManager;
import com.mivelin.push.AppFirebaseMessagingService;
import com.mivelin.util.Common;
import com.mivelin.util.DebugUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements LocationListener for fixes and GpsStatus.Listener for status events; satellite signal
 * data comes from the GnssStatus.Callback that createGnssCallback registers, not from
 * onGpsStatusChanged.
 */
public class TrackingService extends Service implements LocationListener, GpsStatus.Listener {

    /**
     * Intent actions dispatched by onStartCommand; CREATE, START and RESUME are the only ones
     * startService tags as needing the foreground.
     */
    public static final String TRACKING_SERVICE_ACTION_CREATE = "TRACKING_SERVICE_ACTION_CREATE";

    public static final String TRACKING_SERVICE_ACTION_START = "TRACKING_SERVICE_ACTION_START";

    public static final String TRACKING_SERVICE_ACTION_RESUME = "TRACKING_SERVICE_ACTION_RESUME";

    public static final String TRACKING_SERVICE_ACTION_PAUSE = "TRACKING_SERVICE_ACTION_PAUSE";

    public static final String TRACKING_SERVICE_ACTION_STOP = "TRACKING_SERVICE_ACTION_STOP";

    public static final String TRACKING_SERVICE_ACTION_STOP_IF_NOT_STARTED = "TRACKING_SERVICE_ACTION_STOP_IF_NOT_STARTED";

    public static final String TRACKING_SERVICE_ACTION_FINISH = "TRACKING_SERVICE_ACTION_FINISH";

    public static final String TRACKING_SERVICE_ACTION_UPDATE_LOCATION = "TRACKING_SERVICE_ACTION_UPDATE_LOCATION";

    public static final String TRACKING_SERVICE_ACTION_STOP_UPDATE_LOCATION = "TRACKING_SERVICE_ACTION_STOP_UPDATE_LOCATION";

    /**
     * Only restarts the upload timer; it neither creates a session nor requests location updates.
     */
    public static final String TRACKING_SERVICE_RESUME_FROM_TRACKBALL = "TRACKING_SERVICE_RESUME_FROM_TRACKBALL";

    /**
     * Latest satellite snapshot from the GNSS callback; null before the first status and after
     * onStopped, in which case getSignalStrength returns an empty list.
     */
    private static GnssStatus gnssStatus = null;

    /**
     * Set from the GPS provider's enabled state when updates are requested, and cleared on
     * GPS_EVENT_STOPPED.
     */
    public static boolean isGpsConnected;
    /**
     * When true, real fixes still set gpsSignalLevel but are then dropped, and points come from
     * the replayed route instead.
     */
    public static boolean isDebug = false;

    public Timer debugTimer;
    public Timer locationUploadTimer;
    public ArrayList<TrackPoint> debugTrackPoints;
    /**
     * Timer periods in milliseconds: one replayed point per second, and one location upload every
     * 30 seconds.
     */
    public long debugInterval = 1000;
    public long locationUploadInterval = 30000;


    public static final int GPS_SINGAL_STRENGTH_CAN_PROCESS = 3;
    /**
     * Accuracy grade on a 1 to 5 scale set by onLocationChanged, where 5 means the best accuracy;
     * forced to 5 in debug mode.
     */
    public static int gpsSignalLevel = 1;

    /**
     * Most recent recorded point, replaced by a fresh object on each fix and reset to a blank
     * TrackPoint on stop; a latitude of 0 is treated as "no point yet".
     */
    static TrackPoint lastPoint = new TrackPoint();
    /**
     * Static so static helpers can reach it; it stays null until startLocationUpdate or startTrack
     * runs, and getLastLocation uses that null as its cue to start the service.
     */
    private static LocationManager locationManager;
    /**
     * Last accepted fix from onLocationChanged, or the last known location found by
     * getLastLocation.
     */
    static Location mLastLocation;
    private GnssStatus.Callback gnssStatusCallback;

    private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 mts

    /**
     * Minimum time between updates passed to requestLocationUpdates while recording; the
     * non-tracking value is used by startLocationUpdate.
     */
    private long MIN_TIME_BW_UPDATES_TRACKING = 5; // 5 milliseconds
    private long MIN_TIME_BW_UPDATES_NON_TRACKING = 50;
    /**
     * True while a session records; it gates point appending, uploads, and whether
     * startLocationUpdate and stopLocationUpdate touch the location manager at all.
     */
    public static boolean isTracking = false;

    /**
     * Chooses the upload type: START until any server response arrives, PROGRESS afterwards;
     * createTracking resets it to false for each session.
     */
    public static boolean isEventLocationUploadedToServer = false;
    /**
     * Partial wake lock acquired in startForegroundNotification and released in stopTrack, so the
     * CPU keeps running while the screen is off during recording.
     */
    private PowerManager.WakeLock wakeLock;

    public TrackingService() {
    }

    /**
     * Same as the three-argument form with no extras.
     */
    public static void startService(Context context, String action) {
        startService(context, action, null);
    }

    /**
     * Builds an explicit intent for this service, copies each extra as a string extra, records the
     * foreground flag under "needForeground", and hands the intent and flag to
     * App.me.startService. Keys and values must be non-null because toString is called on each.
     */
    public static void startService(Context context, String action, HashMap<String, String> extras) {
        boolean hasForeground = false;
        // For example PAUSE or UPDATE_LOCATION leave hasForeground false, while CREATE sets it
        // true.
        switch (action) {
            case TRACKING_SERVICE_ACTION_START:
            case TRACKING_SERVICE_ACTION_RESUME:
            case TRACKING_SERVICE_ACTION_CREATE:
                hasForeground = true;
                break;
        }

        Intent intent = new Intent(context, TrackingService.class);
        intent.setAction(action);

        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        Log.e("Testtest Foreground", "Foreground start " + hasForeground);
        intent.putExtra("needForeground", hasForeground);
        App.me.startService(context, intent, hasForeground);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.e("onStartCommand", "TrackingService onStartCommand " + intent.getAction());
        } else {
            Log.e("onStartCommand", "TrackingService onStartCommand null");
        }

        // A null intent or action dispatches nothing and skips the foreground notification.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        // Read before the switch but acted on after it, so the notification and wake lock come
        // after the action's own work.
        boolean needForeground = intent.getBooleanExtra("needForeground", false);

        String action = intent.getAction();
        switch (action) {
            // Creates or reuses the session and starts uploads; it does not call startTrack, so
            // fast tracking updates are not requested here.
            case TRACKING_SERVICE_ACTION_CREATE:
                isTracking = true;

                String eid = intent.getStringExtra("eid");
                String privacy = intent.getStringExtra("privacy");
                createTracking(eid, privacy);
                startLocationUploadTimer();
                break;
            case TRACKING_SERVICE_ACTION_START:
                isTracking = true;
                startTrack();
                break;
            // Requires an existing session, since currentTrackingActivity is dereferenced without
            // a null check; stopTrack also cancels the upload timer, releases the wake lock and
            // stops the service.
            case TRACKING_SERVICE_ACTION_PAUSE:
                isTracking = false;
                App.me.currentTrackingActivity.actionPause();
                stopForeground(true);
                stopTrack();
                break;
            // Also requires an existing session; the upload timer is restarted because the pause
            // path cancelled it.
            case TRACKING_SERVICE_ACTION_RESUME:
                isTracking = true;
                App.me.currentTrackingActivity.actionResume();
                startTrack();
                startLocationUploadTimer();
                break;
            case TRACKING_SERVICE_ACTION_STOP:
            case TRACKING_SERVICE_ACTION_FINISH:
                isTracking = false;
                if (App.me.currentTrackingActivity != null) {
                    App.me.currentTrackingActivity.actionStop();
                }
                // Resetting lastPoint keeps the previous session's final point from being appended
                // when the next session is created.
                lastPoint = new TrackPoint();
                stopForeground(true);
                stopTrack();
                break;
            case TRACKING_SERVICE_RESUME_FROM_TRACKBALL:
                startLocationUploadTimer();
                break;
            // Tears down only when no session exists, so a running or paused session is left
            // alone.
            case TRACKING_SERVICE_ACTION_STOP_IF_NOT_STARTED:
                if (App.me.currentTrackingActivity == null) {
                    isTracking = false;
                    stopTrack();
                    stopForeground(true);
                }
                break;
            case TRACKING_SERVICE_ACTION_UPDATE_LOCATION:
                startLocationUpdate();
                break;
            case TRACKING_SERVICE_ACTION_STOP_UPDATE_LOCATION:
                stopLocationUpdate();
                break;
        }

        // For START and RESUME, startTrack already posted notification 100, so this replaces the
        // same notification and also takes the wake lock.
        if (needForeground) {
            startForegroundNotification();
        }

        return START_STICKY;
    }

    /**
     * Unregisters any earlier callback first so repeated calls from startTrack and
     * startLocationUpdate never stack callbacks. Without fine location permission the callback is
     * built but not registered, and gnssStatus keeps its last value.
     */
    public void createGnssCallback() {
        if (gnssStatusCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            gnssStatusCallback = null;
        }

        gnssStatusCallback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                super.onStarted();
            }

            @Override
            public void onStopped() {
                // Clearing the snapshot makes signal readouts fall back to zero once the GNSS
                // engine stops.
                gnssStatus = null;
                super.onStopped();
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                super.onFirstFix(ttffMillis);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                gnssStatus = status;
                super.onSatelliteStatusChanged(status);
            }
        };

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.registerGnssStatusCallback(gnssStatusCallback);
    }

    /**
     * Posts an ongoing notification with id 100 that opens HomeActivity in a fresh task, then
     * acquires the partial wake lock. The isHeld check matters because wake locks are reference
     * counted by default, so a second acquire would need a second release.
     */
    public void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = null;

        // FLAG_IMMUTABLE satisfies the requirement on newer Android releases that every
        // PendingIntent declare its mutability.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, AppFirebaseMessagingService.getChannelId("MiveLin"))
                .setContentTitle(getString(R.string.TXT_TRACK_Tracking))
                .setTicker(getString(R.string.TXT_APP_App_Name))
                .setContentText("")
                .setLargeIcon(getNotificationLarge())
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(contentIntent)
                .setGroup("MiveLin")
                .setGroupSummary(true)
                .setOngoing(true)
                .build();

        // The same id as in startTrack, so both calls update one notification rather than posting
        // two.
        startForeground(100, notification);


        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiveLin:TrackingWakeLock");
        }
        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.i("wakeLock", "wakeLock held acquire ");
            }
        }
    }

    /**
     * Goes through getLastLocation, so it can also start the service as a side effect.
     */
    public static boolean hasLocation() {
        return getLastLocation() != null;
    }

    /**
     * Returns the cached fix without querying the location manager or checking permissions.
     */
    public static Location getLastStoredLocation() {
        return mLastLocation;
    }

    /**
     * Before the manager exists it asks the service to begin location updates and returns null, so
     * callers should retry later. Otherwise it prefers the GPS provider's last known fix, falls
     * back to the network provider, and caches any non-null result.
     */
    public static Location getLastLocation() {
        if (locationManager == null) {
            startService(App.me, TrackingService.TRACKING_SERVICE_ACTION_UPDATE_LOCATION);
            return null;
        }

        if (ActivityCompat.checkSelfPermission(App.me, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(App.me, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            mLastLocation = location;
        }
        return location;
    }

    /**
     * Follows location without recording, using the slower non-tracking interval with the same 10
     * m distance; it does nothing while recording, because startTrack has already requested faster
     * updates. If the GPS provider is disabled, no updates are requested.
     */
    private void startLocationUpdate() {
        if (!isTracking) {
            locationManager = (LocationManager) getSystemService(App.me.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }


            createGnssCallback();

            isGpsConnected = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Common.d("[TrackingService] isGpsEnabled: " + isGpsConnected);
            if (isGpsConnected) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES_NON_TRACKING,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
        }

        // UPDATE_LOCATION is not a foreground action, so any foreground state is dropped here
        // unless a session is recording.
        if (!isTracking) {
            // UPDATE_LOCATION is not tagged for the foreground, so outside recording any
            // foreground state is dropped.
            stopForeground(true);
        }
    }

    /**
     * Only removes updates when not recording, so ending a plain location follow never cuts off a
     * running session.
     */
    private void stopLocationUpdate() {
        if (!isTracking && locationManager != null) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }


            locationManager.removeUpdates(this);
        }

    }

    /**
     * Needs either fine or coarse permission, but the GNSS callback registration needs fine, so
     * with coarse permission only there is no satellite data. Posts the notification itself,
     * requests updates at the tracking interval with a 10 m minimum distance, and broadcasts a
     * status change.
     */
    private void startTrack() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, AppFirebaseMessagingService.getChannelId("MiveLin"))
                .setContentTitle(getString(R.string.TXT_TRACK_Tracking))
                .setTicker(getString(R.string.TXT_APP_App_Name))
                .setContentText("")
                .setLargeIcon(getNotificationLarge())
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(contentIntent)
                .setGroup("MiveLin")
                .setGroupSummary(true)
                .setOngoing(true)
                .build();

        startForeground(100, notification);


        locationManager = (LocationManager) getSystemService(App.me.LOCATION_SERVICE);

        createGnssCallback();

        // getting GPS status
        isGpsConnected = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        Common.d("[TrackingService] isGpsEnabled: " + isGpsConnected);

        if (isGpsConnected) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES_TRACKING,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }

        App.me.sendBroadcast(App.BROADCAST_ACTION_TRACKING, App.BROADCAST_MSG_TRACK_STATUS_CHANGED);

        // The route is loaded once and delivered through the callback; until it arrives, the
        // replay timer's ticks return early.
        if (isDebug) {
            startDebugTimer();
            if (debugTrackPoints == null) {
                DebugUtil.importRoute(R.raw.gpx15926, debugTrackPoints -> this.debugTrackPoints = debugTrackPoints);
            }
        }
    }

    /**
     * Returns false before any location manager exists, even if GPS is switched on.
     */
    public static boolean isGpsEnabled() {
        if (locationManager == null) {
            return false;
        }
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns early and does nothing if neither location permission is granted. Otherwise it
     * removes updates, broadcasts the status change, leaves the foreground, requests the service
     * stop, cancels the upload timer and releases the wake lock.
     */
    private void stopTrack() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (isDebug) {
            stopDebugTimer();
        }

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        App.me.sendBroadcast(App.BROADCAST_ACTION_TRACKING, App.BROADCAST_MSG_TRACK_STATUS_CHANGED);

        stopForeground(true);
        // stopSelf only requests a stop, so the steps below still run; the later onDestroy calls
        // stopTrack again, where the cancel and isHeld-guarded release are harmless repeats.
        stopSelf();

        stopLocationUploadTimer();

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                Log.i("wakeLock", "wakeLock held release");
                wakeLock.release();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onGpsStatusChanged(int status) {

        // Only GPS_EVENT_STOPPED changes state; the other events are just logged.
        switch (status) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Common.d("[TrackingService] GPS_EVENT_FIRST_FIX");
                break;

            case GpsStatus.GPS_EVENT_STARTED:
                Common.d("[TrackingService] GPS_EVENT_STARTED");

                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                Common.d("[TrackingService] GPS_EVENT_STOPPED");
                isGpsConnected = false;

                break;
        }

    }

    /**
     * Source 0 selects the browse icon set and any other value the dashboard set. An average of 0
     * gives level 0, up to 1 gives level 1, up to 5 gives level 2, up to 10 gives level 3 and
     * above 10 gives level 4; anything else, such as a negative value, gives level 0. For example,
     * an average of 7.5 dB-Hz yields the gps3 icon.
     */
    public static int getSignalStrengthIcon(int source) {
        float avgSignalStrength = getAvgSignalStrength();

        if (source == 0) {
            if (avgSignalStrength == 0) {
                return R.drawable.as_ic_browse_top_gps0;
            } else if (avgSignalStrength > 0 && avgSignalStrength <= 1) {
                return R.drawable.as_ic_browse_top_gps1;
            } else if (avgSignalStrength > 1 && avgSignalStrength <= 5) {
                return R.drawable.as_ic_browse_top_gps2;
            } else if (avgSignalStrength > 5 && avgSignalStrength <= 10) {
                return R.drawable.as_ic_browse_top_gps3;
            } else if (avgSignalStrength > 10) {
                return R.drawable.as_ic_browse_top_gps4;
            } else {
                return R.drawable.as_ic_browse_top_gps0;
            }
        } else {
            if (avgSignalStrength == 0) {
                return R.drawable.as_ic_dashboard_top_gps0;
            } else if (avgSignalStrength > 0 && avgSignalStrength <= 1) {
                return R.drawable.as_ic_dashboard_top_gps1;
            } else if (avgSignalStrength > 1 && avgSignalStrength <= 5) {
                return R.drawable.as_ic_dashboard_top_gps2;
            } else if (avgSignalStrength > 5 && avgSignalStrength <= 10) {
                return R.drawable.as_ic_dashboard_top_gps3;
            } else if (avgSignalStrength > 10) {
                return R.drawable.as_ic_dashboard_top_gps4;
            } else {
                return R.drawable.as_ic_dashboard_top_gps0;
            }

        }

    }

    /**
     * Mean carrier-to-noise density over satellites used in the fix, or 0 when the list is empty;
     * for example readings of 20, 30 and 40 average to 30, which is above 10 and maps to the gps4
     * icon.
     */
    public static float getAvgSignalStrength() {
        ArrayList<Float> signalList;
        signalList = getSignalStrength();

        float avg = 0;
        if (signalList.size() > 0) {
            for (Float signal : signalList) {
                avg += signal;
            }

            avg = avg / signalList.size();
            Common.d("[TrackingService] Satellite connected: " + signalList.size() + " avg: " + avg);
        } else {
            Common.d("[TrackingService] Satellite connected: " + signalList.size());
        }

        return avg;
    }

    /**
     * Returns an empty list when there is no manager, no fine permission or no snapshot yet.
     */
    public static ArrayList<Float> getSignalStrength() {
        ArrayList<Float> signalList = new ArrayList<Float>();
        if (locationManager == null) {
            return signalList;
        }

        if (ActivityCompat.checkSelfPermission(App.me, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return signalList;
        }


        if (gnssStatus == null) {
            return signalList;
        }

        for (int i = 0, il = gnssStatus.getSatelliteCount();
             i < il; ++i) {
            // Only satellites used in the current fix count, so visible satellites that are not
            // used do not raise the average.
            if (gnssStatus.usedInFix(i)) {
                signalList.add(gnssStatus.getCn0DbHz(i));
            }
        }

        return signalList;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("[TrackingService] ", "[TrackingService] onLocationChanged" + location);
        // Find GPS signal strength
        float accuracy = location.getAccuracy();
        Common.d("[TrackingService] accuracy" + accuracy);
        // Grades by accuracy radius in metres; for example 30 m falls below 50 but not 25 and
        // gives level 3, while 150 m gives level 1.
        if (accuracy < 10) {
            gpsSignalLevel = 5;
        } else if (accuracy < 25) {
            gpsSignalLevel = 4;
        } else if (accuracy < 50) {
            gpsSignalLevel = 3;
        } else if (accuracy < 100) {
            gpsSignalLevel = 2;
        } else {
            gpsSignalLevel = 1;
        }

        if (isDebug) {
            gpsSignalLevel = 5;
        }

        // Fixes of 200 m or worse are dropped, after the grade has already been updated from them.
        if (accuracy >= 200) {
            return;
        }

        // In debug mode real fixes are ignored so the replayed route is the only source of points.
        if (isDebug) {
            return;
        }

        mLastLocation = location;

        if (isTracking) {
            addTrackingPoint(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Common.d("[TrackingService] onProviderDisabled" + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Common.d("[TrackingService] onProviderEnabled" + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Common.d("[TrackingService] onStatusChanged" + provider);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TrackingService.class.getName(), "onDestroy");
        stopTrack();
    }

    /**
     * Builds a new TrackPoint stamped with the wall-clock time rather than the fix's own time.
     * When a session exists and the latitude is not 0, it appends the point and saves the whole
     * record. It then broadcasts POINT_TRACKED whether or not a point was stored.
     */
    private void addTrackingPoint(Location location) {
        synchronized (lastPoint) {
            lastPoint = new TrackPoint();
            lastPoint.latitude = location.getLatitude();
            lastPoint.longitude = location.getLongitude();
            lastPoint.elevation = location.getAltitude();
            lastPoint.timestamp = System.currentTimeMillis();
        }

        if (isDebug) {
            gpsSignalLevel = 5;
        }

        if (App.me.currentTrackingActivity != null) {
            synchronized (App.me.currentTrackingActivity) {
                if (lastPoint != null && lastPoint.latitude != 0) {
                    App.me.currentTrackingActivity.trackPoints.add(lastPoint);
                    App.me.currentTrackingActivity.debug();

                    App.me.saveRecord(App.me.currentTrackingActivity);
                }
            }
        }

        Common.d("[TrackingService] addTrackingPoint" + lastPoint);

        App.me.sendBroadcast(App.BROADCAST_ACTION_TRACKING, App.BROADCAST_MSG_POINT_TRACKED);
    }

    /**
     * Updates lastPoint and broadcasts only; the debug timer appends to the session itself.
     */
    private void addDebugTrackingPoint(TrackPoint point) {
        lastPoint = new TrackPoint();
        lastPoint.latitude = point.latitude;
        lastPoint.longitude = point.longitude;
        lastPoint.elevation = point.elevation;
        lastPoint.timestamp = System.currentTimeMillis();

        if (isDebug) {
            gpsSignalLevel = 5;
        }

        App.me.sendBroadcast(App.BROADCAST_ACTION_TRACKING, App.BROADCAST_MSG_POINT_TRACKED);
    }

    int getNotificationIcon() {
        return R.drawable.ic_launcher_white;
    }

    /**
     * Requires the launcher drawable to resolve to a BitmapDrawable, because of the cast.
     */
    Bitmap getNotificationLarge() {
        return ((BitmapDrawable) App.me.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
    }

    /**
     * Runs under the lastPoint lock. It creates a session only when none exists, and an existing
     * session keeps its eid and privacy whatever the extras hold. For example, privacy "" is empty
     * but not null, so it keeps the new activity's value, and that becomes "PUBLIC" only if it was
     * null.
     */
    private void createTracking(String eid, String privacy) {

        synchronized (lastPoint) {
            if (App.me.currentTrackingActivity == null) {
                TrackingActivity trackingActivity = new TrackingActivity();
                trackingActivity.setupNewTracking();


                App.me.currentTrackingActivity = trackingActivity;
                // An empty eid or privacy leaves the activity's own value. A null privacy extra
                // replaces it with "PUBLIC".
                if (!TextUtils.isEmpty(eid)) {
                    App.me.currentTrackingActivity.eid = eid;
                }
                if (!TextUtils.isEmpty(privacy)) {
                    App.me.currentTrackingActivity.privacy = privacy;
                }

                if (App.me.currentTrackingActivity.privacy == null) {
                    App.me.currentTrackingActivity.privacy = "PUBLIC";
                }

                if (privacy == null) {
                    App.me.currentTrackingActivity.privacy = "PUBLIC";
                }
            }


            // The most recent point is appended even on reuse, unless it is still the blank
            // TrackPoint that lastPoint starts as or is reset to when a session stops.
            if (lastPoint.latitude != 0) {
                App.me.currentTrackingActivity.trackPoints.add(lastPoint);
            }
            // The record is saved even when no point was appended, so a fresh session is written
            // out before its first fix.
            App.me.currentTrackingActivity.debug();

            App.me.saveRecord(App.me.currentTrackingActivity);
            // Reset so the first upload of the session is sent with type START.
            isEventLocationUploadedToServer = false;

            Common.d("[TrackingService] createTracking" + lastPoint);

            App.me.sendBroadcast(App.BROADCAST_ACTION_TRACKING, App.BROADCAST_MSG_TRACK_CREATED);
        }
    }

    /**
     * Runs on the upload timer's thread. When recording and showing location,
     * currentTrackingActivity must exist, since it is dereferenced in the guard. Lat and lon are
     * sent as empty strings when no location is known.
     */
    private void updateLocationToService() {
        if (!isTracking || !App.me.isShowLocationDuringEvent() || !App.me.currentTrackingActivity.isAllocatedToEvent()) {
            return;
        }

        String lat = "";
        // Each getLastLocation call queries the manager again, so latitude and longitude come from
        // separate reads.
        if (getLastLocation() != null) {
            lat = String.valueOf(getLastLocation().getLatitude());
        }

        String lon = "";
        if (getLastLocation() != null) {
            lon = String.valueOf(getLastLocation().getLongitude());
        }

        String type = "START";
        if (isEventLocationUploadedToServer) {
            type = "PROGRESS";
        } else {
            type = "START";
        }

        // HttpUrl.parse returns null for an unparsable prefix, so ServerLink.SERVER_PREFIX must be
        // a valid URL. The seen value is epoch seconds; for example 1,000,000,123 ms becomes
        // "1000000".
        HttpUrl httpUrl = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                .addQueryParameter("t", "friends")
                .addQueryParameter("eventId", App.me.currentTrackingActivity.eid)
                .addQueryParameter("seen", (new Date().getTime() / 1000) + "")
                .addQueryParameter("type", type)
                .addQueryParameter("appVersion", "3.0.1")
                .addQueryParameter("m", "o")
                .addQueryParameter("a", "r")
                .addQueryParameter("lat", lat)
                .addQueryParameter("lon", lon)
                .addQueryParameter("sid", UserManager.getUser().sessionId)
                .build();


        Request getTrainingTimeInMillisRequest = new Request.Builder().get().url(httpUrl).build();

        WebServiceManager.get()
                .newCall(getTrainingTimeInMillisRequest)
                .enqueue(
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                // Any response, including an error status, switches later uploads
                                // to PROGRESS.
                                isEventLocationUploadedToServer = true;


                                String responseBody = response.body().string();
                                List<UserLocation> userLocations = UserLocation.getUserLocations(responseBody);

                                if (userLocations != null) {
                                    if (App.me.currentTrackingActivity != null) {
                                        App.me.currentTrackingActivity.saveUserLocations(userLocations);
                                    }

                                    // Replacing the sticky event means a screen that subscribes
                                    // later still receives one current marker-refresh event.
                                    EventBus.getDefault().removeStickyEvent(TrackingMainActivity.UpdateTrackingUserMarkerEvent.class);
                                    EventBus.getDefault().postSticky(new TrackingMainActivity.UpdateTrackingUserMarkerEvent());
                                }

                            }
                        }
                );
    }

    /**
     * The same request as updateLocationToService, but with coordinates supplied by the replay
     * timer instead of the location manager.
     */
    private void updateDebugLocationToService(String lat, String lon) {
        if (!isTracking || !App.me.isShowLocationDuringEvent() || !App.me.currentTrackingActivity.isAllocatedToEvent()) {
            return;
        }

        String type = "START";
        if (isEventLocationUploadedToServer) {
            type = "PROGRESS";
        } else {
            type = "START";
        }

        HttpUrl httpUrl = HttpUrl.parse(ServerLink.SERVER_PREFIX).newBuilder()
                .addQueryParameter("t", "friends")
                .addQueryParameter("eventId", App.me.currentTrackingActivity.eid)
                .addQueryParameter("seen", (new Date().getTime() / 1000) + "")
                .addQueryParameter("type", type)
                .addQueryParameter("appVersion", "3.0.1")
                .addQueryParameter("m", "o")
                .addQueryParameter("a", "r")
                .addQueryParameter("lat", lat)
                .addQueryParameter("lon", lon)
                .addQueryParameter("sid", UserManager.getUser().sessionId)
                .build();


        Request getTrainingTimeInMillisRequest = new Request.Builder().get().url(httpUrl).build();

        WebServiceManager.get()
                .newCall(getTrainingTimeInMillisRequest)
                .enqueue(
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                isEventLocationUploadedToServer = true;

                                String responseBody = response.body().string();
                                List<UserLocation> userLocations = UserLocation.getUserLocations(responseBody);

                                if (userLocations != null) {
                                    if (App.me.currentTrackingActivity != null) {
                                        App.me.currentTrackingActivity.saveUserLocations(userLocations);
                                    }

                                    EventBus.getDefault().removeStickyEvent(TrackingMainActivity.UpdateTrackingUserMarkerEvent.class);
                                    EventBus.getDefault().postSticky(new TrackingMainActivity.UpdateTrackingUserMarkerEvent());
                                }

                            }
                        }
                );
    }

    /**
     * Cancels any earlier timer so at most one upload timer runs for this service. A new Timer is
     * built each time because a cancelled Timer cannot schedule again. The first upload runs at
     * once, then every 30 s.
     */
    private void startLocationUploadTimer() {
        stopLocationUploadTimer();

        locationUploadTimer = new java.util.Timer();
        //在一个指定的时间段后安排指定的任务重复的固定延迟执行。
        locationUploadTimer.schedule(// 0秒后开启线程
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        updateLocationToService();
                    }
                },
                0,
                locationUploadInterval);
    }

    /**
     * Leaves the cancelled Timer in the field; startLocationUploadTimer replaces it rather than
     * reusing it.
     */
    private void stopLocationUploadTimer() {
        if (locationUploadTimer != null) {
            locationUploadTimer.cancel();
        }
    }

    /**
     * Feeds one route point per tick from the head of the list; a 600-point route at 1000 ms lasts
     * about ten minutes. While there is no session or the session is paused, the head is not
     * removed, so the same point is fed to lastPoint again on each tick.
     */
    private void startDebugTimer() {
        stopDebugTimer();
        debugTimer = new java.util.Timer();
        //在一个指定的时间段后安排指定的任务重复的固定延迟执行。
        debugTimer.schedule(// 0秒后开启线程
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        if (debugTrackPoints == null || debugTrackPoints.size() <= 0) {
                            return;
                        }
                        addDebugTrackingPoint(debugTrackPoints.get(0));

                        TrackPoint debugPoint = debugTrackPoints.get(0);
                        // Restamped with the current time so replayed points look live.
                        debugPoint.timestamp = System.currentTimeMillis();

                        if (App.me.currentTrackingActivity != null && !App.me.currentTrackingActivity.isPaused()) {
                            Common.d("[TrackingService] debugPoint: " + debugPoint.latitude + ":" + debugPoint.longitude + ":" + debugPoint.elevation);

                            updateDebugLocationToService(String.valueOf(debugTrackPoints.get(0).latitude), String.valueOf(debugTrackPoints.get(0).longitude));

                            App.me.currentTrackingActivity.trackPoints.add(debugPoint);
                            App.me.currentTrackingActivity.debug();
                            App.me.sendBroadcast(App.BROADCAST_ACTION_TRACKING, App.BROADCAST_MSG_POINT_TRACKED);

                            // Removed only after appending, so the next tick moves on to the
                            // following route point.
                            debugTrackPoints.remove(0);

                            App.me.saveRecord(App.me.currentTrackingActivity);
                        }
                    }
                },
                0,
                debugInterval);
    }

    private void stopDebugTimer() {
        if (debugTimer != null) {
            debugTimer.cancel();
        }
    }
}
