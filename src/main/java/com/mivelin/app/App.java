/*
 * The Application singleton that holds app-wide state and shared helpers. onCreate publishes the
 * instance as `me` and a locale-wrapped `appContext`, then restores the map config, Facebook
 * token, language, user and any open tracking record, and starts image loading, analytics and the
 * tracking and survey managers. Preferences are strings in the SharedPreferences file named
 * APP_NAME, while the chosen language lives in a separate "Preference" file. Most database writes
 * run on a new thread that locks databaseManager, then call UploadManager.fire() or
 * UploadPhotoManager.fire(). Loaders answer through Handler messages with what 0, and server syncs
 * announce themselves through local broadcasts. Helpers reach state through the static `me`, so
 * they depend on onCreate having run.
 */
package com.mivelin.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.database.DatabaseManager;
import com.mivelin.eventbus.MyRouteSyncedEvent;
import com.mivelin.manager.SurveyManager;
import com.mivelin.manager.TncManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UploadManager;
import com.mivelin.manager.UploadPhotoManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.DBPhoto;
import com.mivelin.model.Event;
import com.mivelin.model.FacebookPhotos;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.MapConfig;
import com.mivelin.model.MarkerInfo;
import com.mivelin.model.Route;
import com.mivelin.model.RouteTag;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.User;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.model.server.ServerRecord;
import com.mivelin.model.server.ServerRoute;
import com.mivelin.redsobase.app.BaseApp;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.service.PhotoUploadService;
import com.mivelin.service.TrackingService;
import com.mivelin.service.UploadService;
import com.mivelin.util.AppImageLoader;
import com.mivelin.util.CollectionUtils;
import com.mivelin.util.Common;
import com.mivelin.util.NetworkConnectivityListener;
import com.mivelin.util.PrefUtils;
import com.mivelin.util.UtilActivity;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.greenrobot.eventbus.EventBus;

public class App extends BaseApp {
    /**
     * The ACTION and MSG strings are passed to sendBroadcast as its type and message extras. For
     * example, both server syncs send BROADCAST_ACTION_SERVER with their synced message on success
     * and on error.
     */
    public static String BROADCAST_ACTION_SERVER = "BROADCAST_ACTION_SERVER";
    public static String BROADCAST_MSG_ACTIVITIES_SYNCED = "BROADCAST_MSG_ACTIVITIES_SYNCED";
    public static boolean isDebug = false;
    public static String BROADCAST_MSG_MY_ROUTES_SYNCED = "BROADCAST_MSG_MY_ROUTES_SYNCED";
    public static String BROADCAST_MSG_PROFILE_UPDATED = "BROADCAST_MSG_PROFILE_UPDATED";


    public static String BROADCAST_ACTION_TRACKING = "BROADCAST_ACTION_TRACKING";
    public static String BROADCAST_MSG_POINT_TRACKED = "BROADCAST_MSG_POINT_TRACKED";
    public static String BROADCAST_MSG_TRACK_CREATED = "BROADCAST_MSG_TRACK_CREATED";
    public static String BROADCAST_MSG_TRACK_STATUS_CHANGED = "BROADCAST_MSG_TRACK_STATUS_CHANGED";

    public static String BROADCAST_ACTION_GPS = "BROADCAST_ACTION_GPS";
    public static String BROADCAST_MSG_GPS_READY = "BROADCAST_MSG_GPS_READY";

    public static String BROADCAST_MSG_ROUTES_UPLOADED = "BROADCAST_MSG_ROUTES_UPLOADED";
    public static String BROADCAST_PHOTO_UPLOADED = "BROADCAST_PHOTO_UPLOADED";

    public static String BROADCAST_MSG_ACTIVITIES_UPLOADED = "BROADCAST_MSG_ACTIVITIES_UPLOADED";


    /**
     * Called on the worker thread of saveTrackingActivity or saveTrackingActivityWithoutMeta after
     * the row is written, while the databaseManager lock is still held. Any UI work inside it
     * therefore has to be posted to the main thread.
     */
    public interface OnTrackingActivityUpdatedListener {
        void onTrackingActivityUpdated();
    }

    /**
     * Holds the last state reported to onNetworkStatusChanged. The static isNetworkAvailable()
     * method of the same name ignores this field and queries ConnectivityManager on each call.
     */
    public static boolean isNetworkAvailable = true;


    /**
     * Created in onCreate. Its monitor is the lock for the database work in this class, and it
     * also caches userActivities and userRoutes for the list loaders.
     */
    public DatabaseManager databaseManager;

    /**
     * isTracking() is true whenever this is set. At startup getTrackingRecordFromDatabase may set
     * it from a TRACKING or a FINISHED record, and logout sets it to null.
     */
    public TrackingActivity currentTrackingActivity;
    public TrackingActivity currentBrowsingTrackingActivity;
    /**
     * isPlanningRoute() counts this route only when it has points. deleteRoute and
     * deleteCurrentRoute set it to null after deleting its row.
     */
    public Route currentPlanningRoute;
    public Route currentBrowsingRoute;

    public AccessToken accessTokenWithPublish;

    public boolean isActivityNeedUpdate = false;
    public boolean isMyRouteNeedUpdate = false;
    public boolean isRoutePlanned = false;
    public boolean isPlanningRoute = false;

    public boolean isFirstTimeOpen = false;

    public ArrayList<Route> featuredRoutes = new ArrayList<>();
    public ArrayList<Route> bookmarkedRoutes = new ArrayList<>();
    public HashMap<String, ArrayList<Route>> categoryRoutes = new HashMap<>();
    public ArrayList<TrackPoint> eventMarkers = new ArrayList<>();
    /**
     * Built when the object is constructed, before onCreate runs, from the external storage root
     * plus a folder name.
     */
    public String app_file_dir =
            Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"miveLin";


    /**
     * Preference keys. logout resets BOOKMARKED_ROUTES to an empty string.
     */
    public static final String BOOKMARKED_ROUTES = "BOOKMARKED_ROUTES";
    public static final String ROUTE_TAGS = "ROUTE_TAGS";
    public static final String FEATURE_ROUTES = "FEATURE_ROUTES";
    public static final String COMPLETED_SURVEY = "COMPLETED_SURVEY";

    public ArrayList<RouteTag> routeTags = new ArrayList<>();
    public HashMap<String, String> objCache;

    /**
     * A context whose configuration carries the current app locale. wrap rebuilds it in onCreate
     * and in every updateAppLanguage, so strings read through it, such as the pending-upload text
     * in checkAndStartService, follow a language change.
     */
    public static Context appContext;

    /**
     * Set at the start of onCreate. Almost every helper here reads state and preferences through
     * it, so none of them work before the Application is created.
     */
    public static App me;
    public static List<String> FACEBOOK_PERMISSION = Arrays.asList("public_profile", "email");

    public static TrackPoint trackPoint;
    public static InterestPoint interestPoint;

    /**
     * Kept most recent first. addRecentMarker moves an equal marker to the front and writes the
     * whole list to a per-user preference.
     */
    public LinkedList<MarkerInfo> recentMarkers = new LinkedList<>();
    public List<User> friends = new ArrayList<>();

    public static int ADD_MARKER_ACT = 102;
    public static int EDIT_MARKER_ACT = 103;
    public static int SAVE_ROUTE = 104;
    public static int ADD_INCIDENT_ACT = 105;
    public static int DO_SURVEY = 106;


    /**
     * The order of steps matters: `me` and appContext come first, databaseManager comes before the
     * tracking-record restore, and the Picasso singleton is set before anything loads images.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because wrap, loadMapConfig, loadFacebookToken and the preference
        // helpers all read through `me`.
        me = this;
        appContext = wrap(this);


        UtilActivity.setIsPauseCountAsBackground(true);
        loadMapConfig();
        loadFacebookToken();
        NetworkConnectivityListener cl = new NetworkConnectivityListener();
        cl.startListening(this);
        // Has to exist before getTrackingRecordFromDatabase below starts a thread that locks and
        // queries it.
        databaseManager = new DatabaseManager(this);
        updateAppLanguage();
        // Runs after updateAppLanguage, so a saved locale other than the three supported ones is
        // replaced by English and appContext is rebuilt.
        validLang();
        UserManager.loadUser();
        // Runs on a background thread, so currentTrackingActivity may still be null when onCreate
        // returns.
        getTrackingRecordFromDatabase();


        Common.remoteLog("App_onCreate");

        // Writes true on every start, so a false saved through the setter lasts only until the
        // next process start.
        setShowLocationDuringEvent(true);

        Picasso.Builder builder =
                new Picasso.Builder(this);
        // Gives Picasso a disk cache in the app cache directory, capped at 500 * 1000 * 1000 =
        // 500,000,000 bytes.
        builder.downloader(
                new OkHttp3Downloader(
                        getCacheDir(),
                        500 * 1000 * 1000));

        // Picasso throws if a singleton already exists, so this has to run before any other
        // Picasso use in the process.
        Picasso.setSingletonInstance(builder.build());
        TncManager.loadPref();

        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder().withLogEnabled(false);
        flurryBuilder.build(this, "YOUR_FLURRY_API_KEY");

        // TrackingManager gets the application context, not the locale-wrapped appContext.
        TrackingManager.init(getApplicationContext());
        SurveyManager.init();
    }

    public static String PREF_PRIVACY = "PREF_PRIVACY";


    /**
     * Replaces recentMarkers with the list saved by addRecentMarker under
     * "<userId>_recentMarkers"; for example, user id 42 reads "42_recentMarkers". An empty or
     * missing value leaves the list as it is. UserManager.getUser() must be non-null, because its
     * userId forms the key.
     */
    public void getRecentMarkersFromSharePreference(){
        String str = PrefUtils.getPref(UserManager.getUser().userId + "_" + "recentMarkers");
        if(!TextUtils.isEmpty(str)){
            ArrayList<MarkerInfo> markerInfos = new Gson().fromJson(str, new TypeToken<ArrayList<MarkerInfo>>() {
            }.getType());
            recentMarkers.clear();
            recentMarkers.addAll(markerInfos);
        }
    }

    /**
     * After the base class applies the language, appContext is rebuilt so strings fetched through
     * it use the new locale.
     */
    public void updateAppLanguage() {
        super.updateAppLanguage();
        appContext = wrap(this);
    }

    /**
     * Also sets the JVM default locale, so default-locale formatters such as the DecimalFormat and
     * SimpleDateFormat used below follow the app language. It returns a new context built from a
     * copy of the resources configuration and leaves the given context unchanged.
     */
    public Context wrap(Context context) {
        Locale locale = getCurLang();
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static String PREF_ISWIFIONLY = "PREF_WIFIONLY";

    @Override
    public void onTerminate() {
        super.onTerminate();
        Common.remoteLog("App_onTerminate");
    }

    /**
     * Only the stored text "true", in any letter case, gives true. A missing key (getPref returns
     * ""), "false" or any other value reads as false.
     */
    public boolean isWifiOnly(){
        if(me.getPref(PREF_ISWIFIONLY).length() == 0){
            return false;
        } else if(me.getPref(PREF_ISWIFIONLY).equalsIgnoreCase("true")){
            return true;
        } else if(me.getPref(PREF_ISWIFIONLY).equalsIgnoreCase("false")){
            return false;
        }

        return false;
    }

    /**
     * Read back by isWifiOnly. isNetworkAvailableForUploadPhoto uses it to refuse mobile data for
     * photo uploads.
     */
    public void setUseWifiOnly(boolean isUse){
        if(isUse){
            me.savePref(PREF_ISWIFIONLY, "true");
        } else {
            me.savePref(PREF_ISWIFIONLY, "false");
        }
    }

    public static String PREF_SHOW_LOC_DURING_EVENT = "PREF_SHOW_LOC_DURING_EVENT";


    /**
     * Parses the value the same way as isWifiOnly, so only "true" gives true.
     */
    public boolean isShowLocationDuringEvent(){
        if(me.getPref(PREF_SHOW_LOC_DURING_EVENT).length() == 0){
            return false;
        } else if(me.getPref(PREF_SHOW_LOC_DURING_EVENT).equalsIgnoreCase("true")){
            return true;
        } else if(me.getPref(PREF_SHOW_LOC_DURING_EVENT).equalsIgnoreCase("false")){
            return false;
        }

        return false;
    }

    public void setShowLocationDuringEvent(boolean isUse){
        if(isUse){
            me.savePref(PREF_SHOW_LOC_DURING_EVENT, "true");
        } else {
            me.savePref(PREF_SHOW_LOC_DURING_EVENT, "false");
        }
    }

    /**
     * Besides answering, it seeds PREF_PRIVACY with "public" when that key is unset. It returns
     * true while the "isFirstLoad" key is empty; after setFirstLoaded stores "true" there, it
     * returns false.
     */
    public boolean isFirstLoad() {
        if(me.getPref(PREF_PRIVACY).length()==0){
            me.savePref(PREF_PRIVACY, "public");
        }

        if (me.getPref("isFirstLoad").length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setFirstLoaded() {
        me.savePref("isFirstLoad", "true");
    }


    /**
     * Every key shares the SharedPreferences file named APP_NAME. commit() writes synchronously,
     * so the caller blocks until the disk write finishes.
     */
    public void savePref(String key, String value) {
        SharedPreferences prefs = me.getSharedPreferences(
                APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" rather than null for a missing key. The length() == 0 checks in this class rely
     * on that.
     */
    public String getPref(String key) {
        SharedPreferences prefs = me.getSharedPreferences(
                APP_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }


    /**
     * Compares the fully qualified class name with each running service's component class name and
     * returns true on the first match.
     */
    public boolean checkIsServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches each upload service to its queue. A stopped service with pending work is started in
     * the foreground with the localized pending text. A running service with no pending work has
     * its static startForegroundService called with an empty text. Data uploads (UploadService)
     * and photo uploads (PhotoUploadService) are checked separately. A running service that still
     * has work, and a stopped one with none, are left alone.
     */
    public void checkAndStartService() {
        Log.e("checkAndStartService", "checkAndStartService");
        if (!checkIsServiceRunning(UploadService.class) && UploadManager.hasPendingTask()) {
            Intent intentUploadService = new Intent(me, UploadService.class);
            intentUploadService.setAction(UploadService.UPDATE_FOREGROUND_MSG);
            intentUploadService.putExtra("text", appContext.getString(R.string.TXT_UPLOAD_Upload_Service_Pending));
            Log.e("checkAndStartService", "checkAndStartService intentUploadService");
            me.startService(me, intentUploadService, true);
        } else if (checkIsServiceRunning(UploadService.class) && !UploadManager.hasPendingTask()) {
            UploadService.startForegroundService("", 101, true);
        }

        if (!checkIsServiceRunning(PhotoUploadService.class) && UploadPhotoManager.hasPendingTask()) {
            Intent intentUploadPhotoService = new Intent(me, PhotoUploadService.class);
            intentUploadPhotoService.setAction(PhotoUploadService.UPDATE_FOREGROUND_MSG);
            intentUploadPhotoService.putExtra("text", appContext.getString(R.string.TXT_UPLOAD_Upload_Service_Pending));
            Log.e("checkAndStartService", "checkAndStartService intentUploadPhotoService");
            me.startService(me, intentUploadPhotoService, true);
        } else if (checkIsServiceRunning(PhotoUploadService.class) && !UploadPhotoManager.hasPendingTask()) {
            PhotoUploadService.startForegroundService("", 102, true);
        }
    }

    /**
     * Reads "lang" and "country" from the "Preference" file, not APP_NAME. If both are set, for
     * example "zh" and "TW", the result is zh_TW. "lang" alone gives a language-only locale. If
     * "lang" is empty, the result is the JVM default, which an earlier wrap may itself have set.
     */
    public Locale getCurLang() {
        SharedPreferences prefs = me.getSharedPreferences(
                "Preference", Context.MODE_PRIVATE);
        String lang = prefs.getString("lang", "");
        String country = prefs.getString("country", "");

        Locale locale = Locale.getDefault();

        if (!lang.equalsIgnoreCase("") && !country.equalsIgnoreCase("")) {
            locale = new Locale(lang, country);
        } else if (!lang.equalsIgnoreCase("") && country.equalsIgnoreCase("")) {
            locale = new Locale(lang);
        }
        Common.d("Current Lang:  " + locale);
        return locale;
    }

    /**
     * These are the values getLanguageMode returns, one for each of the three locales validLang
     * accepts.
     */
    public static int LANG_ENG = 0, LANG_HANT = 1, LANG_HANS = 2;

    /**
     * Reads the "deviceLang" value held by PrefUtils. Empty or "en" gives English and "zh_tw"
     * gives Traditional Chinese; any other value gives Simplified Chinese.
     */
    public Locale getDeviceCurLocale() {
        String lang = PrefUtils.getPref("deviceLang");

        if (TextUtils.isEmpty(lang) || lang.equals("en")) {
            return Locale.ENGLISH;
        } else if (lang.equals("zh_tw")) {
            return Locale.TRADITIONAL_CHINESE;
        } else {
            return Locale.SIMPLIFIED_CHINESE;
        }
    }

    /**
     * Locale.equals needs an exact match. ENGLISH is "en" with no country, and the two Chinese
     * constants are zh_TW and zh_CN, so a saved en_US or zh_HK falls through to the English label.
     */
    public String getLanguageLabel() {
        if (getCurLang().equals(Locale.ENGLISH)) {
            return getString(R.string.TXT_APP_Eng);
        } else if (getCurLang().equals(Locale.TRADITIONAL_CHINESE)) {
            return getString(R.string.TXT_APP_Hant);
        } else if (getCurLang().equals(Locale.SIMPLIFIED_CHINESE)) {
            return getString(R.string.TXT_APP_Hans);
        }

        return getString(R.string.TXT_APP_Eng);
    }


    /**
     * Uses the same exact matching as getLanguageLabel, so any other locale, such as zh_HK, is
     * reported as LANG_ENG.
     */
    public int getLanguageMode() {
        if (getCurLang().equals(Locale.ENGLISH)) {
            return LANG_ENG;
        } else if (getCurLang().equals(Locale.TRADITIONAL_CHINESE)) {
            return LANG_HANT;
        } else if (getCurLang().equals(Locale.SIMPLIFIED_CHINESE)) {
            return LANG_HANS;
        }

        return LANG_ENG;
    }

    /**
     * Keeps the token in memory and stores it as Gson JSON under "accessTokenWithPublish", which
     * loadFacebookToken reads in onCreate.
     */
    public void setFacebookToken(AccessToken accessToken) {
        accessTokenWithPublish = accessToken;
        me.savePref("accessTokenWithPublish", new Gson().toJson(accessTokenWithPublish));
    }

    /**
     * A parse error is printed and ignored, and a JSON "null" is skipped. Either way
     * accessTokenWithPublish keeps its previous value.
     */
    public void loadFacebookToken() {
        if (me.getPref("accessTokenWithPublish").length() > 0) {
            try {
                AccessToken accessToken = new Gson().fromJson(me.getPref("accessTokenWithPublish"), new TypeToken<AccessToken>() {
                }.getType());
                if (accessToken != null) {
                    accessTokenWithPublish = accessToken;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every message uses the single action "MiveLinBroadcast", and receivers tell them apart by
     * the "type" and "message" extras. Delivery stays inside this process.
     */
    public void sendBroadcast(final String type, final String message) {
        Intent intent = new Intent("MiveLinBroadcast");
        intent.putExtra("type", type);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean isTracking() {
        return currentTrackingActivity != null;
    }

    /**
     * Either source is enough: a current planning route that has points, or the boolean field of
     * the same name set to true.
     */
    public boolean isPlanningRoute() {
        if (currentPlanningRoute != null && currentPlanningRoute.hasPoint())
            return true;
        if (isPlanningRoute)
            return true;
        return false;
    }

    /**
     * Deletes the planning route's database row as well as dropping the reference. Does nothing
     * when no route is being planned.
     */
    public void clearPlanningRoute() {
        deleteCurrentRoute();
    }

    /**
     * Always prints two decimals and at least one integer digit, with no grouping. For example,
     * 3.14159 gives "3.14" and 0.5 gives "0.50". Rounding is HALF_EVEN, so 0.125 gives "0.12".
     */
    public String formatDouble(double num) {
        return new DecimalFormat("####0.00").format(num);
    }

    /**
     * Returns epoch milliseconds as text. formatTimestamp and formatTimestampHour expect this
     * unit, while formatTimestampShort expects seconds.
     */
    public String getCurrentTimestamp() {
        return new Date().getTime() + "";
    }

    /**
     * Parses the text as milliseconds and formats it with the default locale's date-time style.
     * Text that is not a number throws NumberFormatException to the caller.
     */
    public String formatTimestamp(String timeStamp) {
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        return df.format(new Date(Long.parseLong(timeStamp)));
    }

    /**
     * Treats the input as seconds and multiplies it by 1000 before formatting; for example, "60"
     * becomes 60000 ms. Any parse failure returns "NA".
     */
    public String formatTimestampShort(String timeStamp) {
        try {
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            return df.format(new Date(Long.parseLong(timeStamp) * 1000));

        } catch (Exception e) {
        }

        return "NA";
    }

    /**
     * The input is milliseconds, printed on a 24-hour clock in the default time zone, or "NA" when
     * it is not a number.
     */
    public String formatTimestampHour(String timeStamp) {
        try {
            DateFormat df = new SimpleDateFormat("HH:mm");
            return df.format(new Date(Long.parseLong(timeStamp)));

        } catch (Exception e) {

        }

        return "NA";
    }

    /**
     * Uses the hours-and-minutes pattern only above one hour. With no hour field in the minutes
     * pattern, all the time lands in minutes, so exactly 3600000 ms shows 60 minutes. The patterns
     * differ from formatTrackingListDuration only by a leading '~'.
     */
    public String formatRouteListDuration(long longs) {
        String timeString = "";
        if (longs > HOUR_IN_MILLI) {
            timeString = DurationFormatUtils.formatDuration(longs, "~H'h'm'm'", true);
        } else {
            timeString = DurationFormatUtils.formatDuration(longs, "~m'm'", true);
        }

        return timeString;
    }

    /**
     * 5400000 ms is above one hour and gives "1h30m". 3600000 ms is not above one hour, so it
     * gives "60m". 90000 ms gives "1m", because seconds have no field and are dropped.
     */
    public String formatTrackingListDuration(long longs) {
        String timeString = "";
        if (longs > HOUR_IN_MILLI) {
            timeString = DurationFormatUtils.formatDuration(longs, "H'h'm'm'", true);
        } else {
            timeString = DurationFormatUtils.formatDuration(longs, "m'm'", true);
        }

        return timeString;
    }

    /**
     * Prints zero-padded hours:minutes:seconds with no day field, so hours go past 24. For
     * example, 90061000 ms gives "25:01:01".
     */
    public String formatDuration(long longs) {
        return DurationFormatUtils.formatDuration(longs, "HH:mm:ss", true);
    }


    private static final long HOUR_IN_MILLI = 3600000;
    private static final long MIN_IN_MILLI = 60000;

    /**
     * The plural minute label is used only when the minute part is more than 1, so 0 or 1 minute
     * gets the singular. Under one hour only minutes are shown. Above two hours the plural hour
     * label is used, and from one hour up to exactly two hours the singular one. For example,
     * 5400000 ms has a minute part of 30 and prints 1 with the singular hour label and 30 with the
     * plural minute label.
     */
    public String formatDurationInLongFormat(long millis) {
        if (millis < HOUR_IN_MILLI) {
            if (millis / MIN_IN_MILLI % 60 > 1) {
                return DurationFormatUtils.formatDuration(millis, "m '" + App.me.getString(R.string.TXT_APP_Mins) + "'", true);
            }
            return DurationFormatUtils.formatDuration(millis, "m '" + App.me.getString(R.string.TXT_APP_Min) + "'", true);
        } else if (millis > HOUR_IN_MILLI * 2) {
            if (millis / MIN_IN_MILLI % 60 > 1) {
                return DurationFormatUtils.formatDuration(millis, "H '" + App.me.getString(R.string.TXT_APP_Hours) + "' m '" + App.me.getString(R.string.TXT_APP_Mins) + "'", true);
            }

            return DurationFormatUtils.formatDuration(millis, "H '" + App.me.getString(R.string.TXT_APP_Hours) + "' m '" + App.me.getString(R.string.TXT_APP_Min) + "'", true);
        }

        if (millis / MIN_IN_MILLI % 60 > 1) {
            return DurationFormatUtils.formatDuration(millis, "H '" + App.me.getString(R.string.TXT_APP_Hour) + "' m '" + App.me.getString(R.string.TXT_APP_Mins) + "'", true);
        }
        return DurationFormatUtils.formatDuration(millis, "H '" + App.me.getString(R.string.TXT_APP_Hour) + "' m '" + App.me.getString(R.string.TXT_APP_Min) + "'", true);

    }

    /**
     * Adds the unit with no space and no rounding. The double overload below first rounds to two
     * decimals, so 12.3 gives "12.30km/h".
     */
    public String formatPace(String pace) {
        return pace + "km/h";
    }

    public String formatPace(double pace) {
        return formatDouble(pace) + "km/h";
    }

    /**
     * Two decimals with at least one integer digit, so 1.5 gives "1.50". The value is not
     * converted; calDistance returns kilometres.
     */
    public String formatDistance(double dis) {
        DecimalFormat df = new DecimalFormat("0.00");


        return df.format(dis) + "";
    }

    /**
     * The integer instance rounds HALF_EVEN and adds grouping separators, so 1234.6 gives "1,235"
     * in English.
     */
    public String formatElevation(double ele) {
        return NumberFormat.getIntegerInstance().format(ele) + "";
    }


    /**
     * distanceBetween writes the distance in metres into dist[0]. Dividing by 1000 gives
     * kilometres, so 1500 m returns 1.5.
     */
    public double calDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] dist = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, dist);
        return dist[0] / 1000.0F;
    }

    /**
     * Updates the cached flag. UploadManager.fire() is called only on a connect; a disconnect just
     * records the state.
     */
    public static void onNetworkStatusChanged(boolean isConnected) {
        Common.e("onNetworkStatusChanged" + isConnected);
        App.isNetworkAvailable = isConnected;

        if (isConnected) {
            UploadManager.fire();
        }
    }

    /**
     * Mobile data is checked first and returns true as soon as it is connected; otherwise Wi-Fi
     * decides. Any exception gives false, and no other transport type is checked.
     */
    public static boolean isNetworkAvailable() {
        boolean isAvail = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    isAvail = true;
                    return isAvail;
                }
            }
            info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    isAvail = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvail;
    }

    /**
     * Wi-Fi is checked first. Mobile data counts only when isWifiOnly() is false, so with Wi-Fi
     * off, mobile connected and wifi-only on, the result is false.
     */
    public static boolean isNetworkAvailableForUploadPhoto() {
        boolean isAvail = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    isAvail = true;
                    return isAvail;
                }
            }
            info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    if (!me.isWifiOnly()) {
                        isAvail = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvail;
    }

    // Falls back to English when the saved locale is not one of the supported languages
    public static void validLang() {
        // The empty branches accept the three supported locales. They match exactly through
        // equals, so en_US or zh_HK reaches the last branch.
        if (me.getCurLang().equals(Locale.ENGLISH)) {
        } else if (me.getCurLang().equals(Locale.TRADITIONAL_CHINESE)) {
        } else if (me.getCurLang().equals(Locale.SIMPLIFIED_CHINESE)) {
        } else {
            // These PrefUtils values make getDeviceCurLocale also resolve to English.
            PrefUtils.savePref("lang", "1");
            PrefUtils.savePref("deviceLang", "en");

            me.saveCurLang(Locale.ENGLISH);
            // Has to follow saveCurLang, because updateAppLanguage ends in wrap, which reads the
            // saved language through getCurLang.
            me.updateAppLanguage();
        }
    }

    /**
     * Kept in memory and mirrored to the "mapConfig" preference as JSON. Once loadMapConfig
     * returns normally, it is non-null.
     */
    static MapConfig mapConfig;

    public static MapConfig getMapConfig() {
        return mapConfig;
    }

    /**
     * A null argument is stored as the JSON text "null". loadMapConfig treats that as absent and
     * uses a new MapConfig.
     */
    public static void setMapConfig(MapConfig mapConfig) {
        App.mapConfig = mapConfig;
        me.savePref("mapConfig", new Gson().toJson(mapConfig));
    }

    /**
     * Uses a default MapConfig when the preference is empty or parses to null.
     */
    public static void loadMapConfig() {
        String temp = me.getPref("mapConfig");
        if (temp != null && temp.length() > 0) {
            MapConfig mapConfig = new Gson().fromJson(temp, new TypeToken<MapConfig>() {
            }.getType());
            if (mapConfig != null) {
                App.mapConfig = mapConfig;
                return;
            }
        }

        mapConfig = new MapConfig();
    }

    /**
     * Loads only strings that URLUtil accepts as a valid URL. Anything else, including null or a
     * plain path with no scheme, leaves the ImageView unchanged.
     */
    public static void loadImageFromLocalOrUrl(ImageView img, String picture) {
        if (URLUtil.isValidUrl(picture)) {
            AppImageLoader.loadImg(picture, img);
        }
    }

    /**
     * Can send up to two what 0 messages: the cached list first if it is non-empty, then the fresh
     * query result. The query returns activities whose status is neither TRACKING nor FINISHED,
     * newest startTime first, and refreshes userActivities. On SQLException only the cached
     * message, if any, is sent.
     */
    public void getAllActivitiesFromDatabase(final Handler handler) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    // A copy of the cached list is passed, so the clear and refill below do not
                    // change what the handler receives.
                    if (me.databaseManager.userActivities != null && me.databaseManager.userActivities.size() > 0)
                        handler.sendMessage(handler.obtainMessage(0, new ArrayList<>(me.databaseManager.userActivities)));
                    Common.i("[DashBoardFragment] getAllActivitiesFromDatabase ");
                    RuntimeExceptionDao<TrackingActivity, Integer> dao = me.databaseManager.getActivityRuntimeDao();
                    try {
                        QueryBuilder<TrackingActivity, Integer> queryBuilder = dao.queryBuilder();
                        // Rows with a NULL status are also left out, because SQL comparisons with
                        // NULL are never true.
                        Where<TrackingActivity, Integer> where = queryBuilder.where();
                        where.and(where.ne("status", TrackingActivity.STATUS_TRACKING),
                                where.ne("status", TrackingActivity.STATUS_FINISHED));
                        queryBuilder.orderBy("startTime", false);
                        List<TrackingActivity> activities = queryBuilder.query();

                        if (me.databaseManager.userActivities == null)
                            me.databaseManager.userActivities = new ArrayList<>();
                        me.databaseManager.userActivities.clear();
                        me.databaseManager.userActivities.addAll(activities);

                        // The handler gets the query's own list, while userActivities holds a
                        // separate copy, so later cache refreshes do not change what was sent.
                        handler.sendMessage(handler.obtainMessage(0, activities));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }
            }

        };

        t.start();
    }


    /**
     * A TRACKING record wins and also restarts TrackingService with the start action. Failing
     * that, a FINISHED record becomes current without starting the service. Only the first row of
     * each query is used, and the elapsed milliseconds are logged.
     */
    public void getTrackingRecordFromDatabase() {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    Long start = new Date().getTime();
                    RuntimeExceptionDao<TrackingActivity, Integer> dao = me.databaseManager.getActivityRuntimeDao();
                    List<TrackingActivity> trackingActivityList = dao.queryForEq("status", TrackingActivity.STATUS_TRACKING);
                    List<TrackingActivity> trackingFinishList = dao.queryForEq("status", TrackingActivity.STATUS_FINISHED);
                    if (trackingActivityList.size() > 0) {
                        TrackingActivity trackingActivity = trackingActivityList.get(0);
                        trackingActivity.processFromDatabase();
                        me.currentTrackingActivity = trackingActivity;
                        me.currentTrackingActivity.debug();
                        TrackingService.startService(me, "TRACKING_SERVICE_ACTION_START");
                    } else if (trackingFinishList.size() > 0) {
                        TrackingActivity trackingActivity = trackingFinishList.get(0);
                        trackingActivity.processFromDatabase();
                        me.currentTrackingActivity = trackingActivity;
                        me.currentTrackingActivity.debug();
                    }
                    Long end = new Date().getTime();
                    Common.d("getTrackingRecordFromDatabase: " + (end - start));
                }
            }
        };

        t.start();
    }

    /**
     * The synchronous form of saveRecord: the same prepareToSave and createOrUpdate under the
     * lock, but on the calling thread and without UploadManager.fire().
     */
    public void saveRecordInline(TrackingActivity trackingActivity) {
        synchronized (me.databaseManager) {
            RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
            trackingActivity.prepareToSave();
            activityRuntimeDao.createOrUpdate(trackingActivity);
        }
    }

    /**
     * Calls updateMarkerServerLinks instead of prepareToSave before the write, then calls
     * UploadManager.fire(). Everything runs on a new thread holding the database lock.
     */
    public void saveRecordSkipUpdateMetaData(final TrackingActivity trackingActivity) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
                    trackingActivity.updateMarkerServerLinks();
                    activityRuntimeDao.createOrUpdate(trackingActivity);
                    UploadManager.fire();
                }

            }
        };

        t.start();
    }

    /**
     * Calls prepareToSave, then createOrUpdate, which inserts or updates by id, then
     * UploadManager.fire(). The caller gets no signal when it finishes.
     */
    public void saveRecord(final TrackingActivity trackingActivity) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
                    trackingActivity.prepareToSave();
                    activityRuntimeDao.createOrUpdate(trackingActivity);
                    UploadManager.fire();
                }

            }
        };

        t.start();

    }

    /**
     * Deletes by the entity's id on the calling thread while holding the database lock.
     */
    public void deleteRecordInline(TrackingActivity trackingActivity) {

        synchronized (me.databaseManager) {
            RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
            activityRuntimeDao.delete(trackingActivity);
        }
    }

    /**
     * After the delete, sends an empty what 0 message if a handler was given. A RuntimeException
     * from the DAO ends the thread without a message.
     */
    public void deleteRecord(final TrackingActivity trackingActivity, final Handler handler) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
                    activityRuntimeDao.delete(trackingActivity);
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        };

        t.start();
    }


    /**
     * Stops tracking. Then, under the lock, it drops (ignoring drop errors) and recreates six
     * tables, which empties local activities, routes, photos, incident points and events, and
     * clears friends, bookmarks and recent markers. If any step throws, the rest are skipped,
     * including clearing the in-memory lists.
     */
    public void logout() {
        TrackingService.startService(me, "TRACKING_SERVICE_ACTION_STOP");

        me.currentTrackingActivity = null;

        synchronized (me.databaseManager) {
            RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
            try {
                ConnectionSource connectionSource = me.databaseManager.getConnectionSource();
                TableUtils.dropTable(connectionSource, TrackingActivity.class, true);
                TableUtils.dropTable(connectionSource, Route.class, true);
                TableUtils.dropTable(connectionSource, FacebookPhotos.class, true);
                TableUtils.dropTable(connectionSource, IncidentPoint.class, true);
                TableUtils.dropTable(connectionSource, DBPhoto.class, true);
                TableUtils.dropTable(connectionSource, Event.class, true);


                TableUtils.createTable(connectionSource, TrackingActivity.class);
                TableUtils.createTable(connectionSource, Route.class);
                TableUtils.createTable(connectionSource, FacebookPhotos.class);
                TableUtils.createTable(connectionSource, IncidentPoint.class);
                TableUtils.createTable(connectionSource, DBPhoto.class);
                TableUtils.createTable(connectionSource, Event.class);

                RuntimeExceptionDao<Route, Integer> routeRuntimeDao = me.databaseManager.getRouteRuntimeDao();
                routeRuntimeDao.delete(routeRuntimeDao.queryForAll());

                me.friends.clear();
                me.bookmarkedRoutes.clear();
                // The per-user recentMarkers preference is not touched, so
                // getRecentMarkersFromSharePreference can still restore it for the same user.
                PrefUtils.savePref(BOOKMARKED_ROUTES, "");
                me.recentMarkers.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Fetches the user's activities and rebuilds the local server copies. It returns with no
     * broadcast when the user is invalid. When offline, or on a server error, it only broadcasts
     * BROADCAST_MSG_ACTIVITIES_SYNCED.
     */
    public void syncServerActivities() {
        if (!UserManager.isUserValid())
            return;
        ServerTaskManager serverTaskManager = new ServerTaskManager();
        HashMap<String, String> mapParams = new HashMap<>();
        // The map returned here is the one sent, so the keys below go into it rather than into the
        // empty map created above.
        mapParams = ServerLink.prepareParams(mapParams);
        mapParams.put("t", "searchActivities");
        mapParams.put("action", "r");
        mapParams.put("mode", "o");
        mapParams.put("type", "Activity");

        // Only this sync checks connectivity; syncServerMyRoute goes straight to the server.
        if (!App.isNetworkAvailable()) {
            me.sendBroadcast(BROADCAST_ACTION_SERVER, BROADCAST_MSG_ACTIVITIES_SYNCED);
            return;
        }
        serverTaskManager.startTask(ServerLink.SERVER_PREFIX, mapParams, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final String json) {
                // Parsing and database work move onto a new thread instead of the callback's
                // thread. A null parse result returns with no broadcast.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        ArrayList<ServerRecord> serverRecords = gson.fromJson(json, new TypeToken<ArrayList<ServerRecord>>() {
                        }.getType());
                        if (serverRecords == null)
                            return;

                        synchronized (me.databaseManager) {
                            List<TrackingActivity> trackingActivities = null;
                            RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
                            try {
                                // Deletes every local activity that has a non-empty server key
                                // unless its status is READY_TO_UPLOAD or SERVER_WAIT_PHOTO. Rows
                                // with a NULL serverKey are not matched and stay.
                                trackingActivities = activityRuntimeDao.queryBuilder().where().ne("serverKey", "").query();
                                for (TrackingActivity trackingActivity : trackingActivities) {
                                    if (trackingActivity.status != null && (trackingActivity.status.equalsIgnoreCase(TrackingActivity.STATUS_READY_TO_UPLOAD) || trackingActivity.status.equalsIgnoreCase(TrackingActivity.STATUS_SERVER_WAIT_PHOTO))) {
                                        continue;
                                    } else {
                                        activityRuntimeDao.delete(trackingActivity);
                                    }

                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The SERVER_WAIT_PHOTO rows become the merge candidates. If this
                                // query fails, the list from the step above is reused.
                                trackingActivities = activityRuntimeDao.queryBuilder().where().eq("status", TrackingActivity.STATUS_SERVER_WAIT_PHOTO).query();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            for (ServerRecord serverRecord : serverRecords) {
                                // Each server record becomes a new object. Any waiting local row
                                // with the same serverKey, compared case-insensitively, is merged
                                // into it by updateActivity. The local row is left in place.
                                TrackingActivity trackingActivity = TrackingActivity.createRecordFromServerRecord(serverRecord);
                                // Taking the lock again is allowed, because Java monitors are
                                // reentrant for the thread that already holds them.
                                synchronized (me.databaseManager) {
                                    try {
                                        for (TrackingActivity localActivity : trackingActivities) {
                                            if (localActivity.serverKey != null && localActivity.serverKey.equalsIgnoreCase(trackingActivity.serverKey)) {
                                                trackingActivity.updateActivity(localActivity);
                                            }
                                        }
                                        // A failed create is printed and skipped, and the loop
                                        // goes on with the next record.
                                        activityRuntimeDao.create(trackingActivity);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            me.sendBroadcast(BROADCAST_ACTION_SERVER, BROADCAST_MSG_ACTIVITIES_SYNCED);

                        }


                    }
                };
                t.start();
            }

            // Sends the same synced message as success, so receivers hear back on error too.
            @Override
            public void onError(String code, String shortMsg, String longMsg) {
                App.me.sendBroadcast(BROADCAST_ACTION_SERVER, BROADCAST_MSG_ACTIVITIES_SYNCED);
            }
        }, 1);
    }

    /**
     * Works like getAllActivitiesFromDatabase but for routes. It sends the cached copy first, then
     * routes with a non-empty, non-NULL status, newest startTime first, and stores them in
     * userRoutes.
     */
    public void getMyRouteFromDatabase(final Handler handler) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    if (me.databaseManager.userRoutes != null && me.databaseManager.userRoutes.size() > 0)
                        handler.sendMessage(handler.obtainMessage(0, new ArrayList<>(me.databaseManager.userRoutes)));
                    RuntimeExceptionDao<Route, Integer> dao = me.databaseManager.getRouteRuntimeDao();
                    try {
                        QueryBuilder<Route, Integer> queryBuilder = dao.queryBuilder();
                        queryBuilder.where().ne("status", "");
                        queryBuilder.orderBy("startTime", false);
                        List<Route> routes = queryBuilder.query();

                        if (me.databaseManager.userRoutes == null)
                            me.databaseManager.userRoutes = new ArrayList<>();
                        me.databaseManager.userRoutes.clear();
                        me.databaseManager.userRoutes.addAll(routes);
                        handler.sendMessage(handler.obtainMessage(0, routes));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }

            }
        };

        t.start();
    }

    /**
     * The serverKey argument is compared with the "id" column. The newest match, or null when
     * there is none, is sent as obj of a what 0 message. Nothing is sent on SQLException, and the
     * databaseManager lock is not taken.
     */
    public void getActivityByGeneratedIdFromDatabase(final String serverKey, final Handler handler) {
        Thread t = new Thread() {
            @Override
            public void run() {
                RuntimeExceptionDao<TrackingActivity, Integer> dao = me.databaseManager.getActivityRuntimeDao();
                try {
                    QueryBuilder<TrackingActivity, Integer> queryBuilder = dao.queryBuilder();
                    queryBuilder.where().eq("id", serverKey);
                    queryBuilder.orderBy("startTime", false);
                    List<TrackingActivity> list = queryBuilder.query();
                    if (list.size() > 0)
                        handler.sendMessage(handler.obtainMessage(0, list.get(0)));
                    else
                        handler.sendMessage(handler.obtainMessage(0, null));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        };

        t.start();
    }

    /**
     * Matches the "serverKey" column, newest startTime first, so with duplicates the latest is
     * sent, or null when there is none. Nothing is sent on SQLException, and no lock is taken.
     */
    public void getRouteFromDatabase(final String serverKey, final Handler handler) {
        Thread t = new Thread() {
            @Override
            public void run() {
                RuntimeExceptionDao<Route, Integer> dao = me.databaseManager.getRouteRuntimeDao();
                try {
                    QueryBuilder<Route, Integer> queryBuilder = dao.queryBuilder();
                    queryBuilder.where().eq("serverKey", serverKey);
                    queryBuilder.orderBy("startTime", false);
                    List<Route> list = queryBuilder.query();
                    if (list.size() > 0)
                        handler.sendMessage(handler.obtainMessage(0, list.get(0)));
                    else
                        handler.sendMessage(handler.obtainMessage(0, null));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        };

        t.start();
    }

    /**
     * Saves one route on a new thread, then calls UploadManager.fire(). The list overload below
     * does not call fire().
     */
    public void saveMyRoute(final Route myRoute) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    RuntimeExceptionDao<Route, Integer> activityRuntimeDao = me.databaseManager.getRouteRuntimeDao();
                    myRoute.prepareToSave();
                    activityRuntimeDao.createOrUpdate(myRoute);
                    UploadManager.fire();
                }
            }
        };

        t.start();
    }


    /**
     * Same write as saveMyRoute, but on the calling thread and without calling the upload manager.
     */
    public void saveMyRouteInline(Route myRoute) {
        synchronized (me.databaseManager) {
            RuntimeExceptionDao<Route, Integer> routeRuntimeDao = me.databaseManager.getRouteRuntimeDao();
            myRoute.prepareToSave();
            routeRuntimeDao.createOrUpdate(myRoute);
        }
    }

    /**
     * Same steps as saveRecord, then notifies the listener if one was given.
     */
    public void saveTrackingActivity(final TrackingActivity trackingActivity, final OnTrackingActivityUpdatedListener listener) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
                    trackingActivity.prepareToSave();
                    activityRuntimeDao.createOrUpdate(trackingActivity);
                    UploadManager.fire();
                    if (listener != null) {
                        listener.onTrackingActivityUpdated();
                    }
                }
            }
        };

        t.start();
    }

    /**
     * Differs from saveTrackingActivity only in calling prepareToSaveWithoutMeta before the write.
     */
    public void saveTrackingActivityWithoutMeta(final TrackingActivity trackingActivity, final OnTrackingActivityUpdatedListener listener) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    RuntimeExceptionDao<TrackingActivity, Integer> activityRuntimeDao = me.databaseManager.getActivityRuntimeDao();
                    trackingActivity.prepareToSaveWithoutMeta();
                    activityRuntimeDao.createOrUpdate(trackingActivity);
                    UploadManager.fire();
                    if (listener != null) {
                        listener.onTrackingActivityUpdated();
                    }
                }
            }
        };

        t.start();
    }


    /**
     * Clears currentPlanningRoute only when it is the same object, by reference, not merely an
     * equal route.
     */
    public void deleteRoute(Route route) {
        synchronized (me.databaseManager) {
            RuntimeExceptionDao<Route, Integer> routeRuntimeDao = me.databaseManager.getRouteRuntimeDao();
            routeRuntimeDao.delete(route);
            if (me.currentPlanningRoute == route) {
                me.currentPlanningRoute = null;
            }
        }
    }

    /**
     * Leaves currentPlanningRoute untouched even when the deleted route is that object.
     */
    public void deleteRouteInline(Route route) {
        synchronized (me.databaseManager) {
            RuntimeExceptionDao<Route, Integer> routeRuntimeDao = me.databaseManager.getRouteRuntimeDao();
            routeRuntimeDao.delete(route);
        }
    }

    /**
     * Does nothing when there is no planning route. Otherwise it deletes that row and drops the
     * reference under the lock.
     */
    public void deleteCurrentRoute() {
        if (me.currentPlanningRoute != null) {
            synchronized (me.databaseManager) {
                RuntimeExceptionDao<Route, Integer> routeRuntimeDao = me.databaseManager.getRouteRuntimeDao();
                routeRuntimeDao.delete(me.currentPlanningRoute);
                me.currentPlanningRoute = null;
            }
        }
    }

    /**
     * Saves each route in order under one lock, with no upload call and no callback. A DAO
     * RuntimeException stops the remaining routes.
     */
    public void saveMyRoute(final ArrayList<Route> myRoutes) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    RuntimeExceptionDao<Route, Integer> activityRuntimeDao = me.databaseManager.getRouteRuntimeDao();
                    for (Route route : myRoutes) {
                        route.prepareToSave();
                        activityRuntimeDao.createOrUpdate(route);
                    }
                }
            }
        };

        t.start();
    }


    /**
     * The route version of syncServerActivities, with some differences. There is no offline check.
     * Matched local rows are deleted before the merged route is created. After success it both
     * broadcasts and posts a sticky MyRouteSyncedEvent.
     */
    public void syncServerMyRoute() {
        if (!UserManager.isUserValid())
            return;
        ServerTaskManager mServerTaskAlbum = new ServerTaskManager();
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams = ServerLink.prepareParams(mapParams);
        mapParams.put("t", "searchActivities");
        mapParams.put("action", "r");
        mapParams.put("mode", "o");
        mapParams.put("type", "Route");

        mServerTaskAlbum.startTask(ServerLink.SERVER_PREFIX, mapParams, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final String result) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        ArrayList<Route> list = new ArrayList<>();
                        Gson gson = new Gson();
                        ArrayList<ServerRoute> serverRoutes = gson.fromJson(result, new TypeToken<ArrayList<ServerRoute>>() {
                        }.getType());

                        synchronized (me.databaseManager) {
                            List<Route> routes = null;
                            RuntimeExceptionDao<Route, Integer> routeRuntimeDao = me.databaseManager.getRouteRuntimeDao();
                            try {
                                // Deletes local routes with a non-empty server key unless their
                                // status is SERVER_WAIT_PHOTO or READY_TO_UPLOAD.
                                routes = routeRuntimeDao.queryBuilder().where().ne("serverKey", "").query();
                                for (Route route : routes) {
                                    if (route.status.equalsIgnoreCase(Route.STATUS_SERVER_WAIT_PHOTO) || route.status.equalsIgnoreCase(Route.STATUS_READY_TO_UPLOAD)) {
                                        continue;
                                    } else {
                                        routeRuntimeDao.delete(route);
                                    }

                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The merge candidates are routes whose status is not
                                // SERVER_WAIT_PHOTO. On SQLException an empty list is used, so
                                // nothing is merged.
                                routes = routeRuntimeDao.queryBuilder().where().ne("status", Route.STATUS_SERVER_WAIT_PHOTO).query();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                routes = new ArrayList<>();
                            }
                            for (ServerRoute serverRoute : serverRoutes) {

                                Route route = Route.createRouteFromServerRoute(serverRoute);
                                // On a case-insensitive serverKey match, updateRoute merges the
                                // local data into the new route and the old row is deleted, so the
                                // new row replaces it.
                                for (Route localRoute : routes) {
                                    if (localRoute.serverKey != null && localRoute.serverKey.equalsIgnoreCase(route.serverKey)) {
                                        route.updateRoute(localRoute);
                                        routeRuntimeDao.delete(localRoute);
                                    }
                                }
                                list.add(route);

                                routeRuntimeDao.create(route);
                            }
                        }

                        me.sendBroadcast(BROADCAST_ACTION_SERVER, BROADCAST_MSG_MY_ROUTES_SYNCED);
                        // EventBus keeps the last sticky event, so a subscriber that registers
                        // later still receives it.
                        EventBus.getDefault().postSticky(new MyRouteSyncedEvent());
                    }
                };

                t.start();

            }

            @Override
            public void onError(String code, String shortMsg, String longMsg) {
                App.me.sendBroadcast(BROADCAST_ACTION_SERVER, BROADCAST_MSG_MY_ROUTES_SYNCED);
            }
        }, 1);
    }


    /**
     * These Facebook photo helpers run on the caller's thread and take no databaseManager lock.
     */
    public void saveFacebookPhotoInline(FacebookPhotos fbPhoto) {
        RuntimeExceptionDao<FacebookPhotos, Integer> faceBookRunTimeDao = me.databaseManager.getFaceBookRunTimeDao();
        faceBookRunTimeDao.createOrUpdate(fbPhoto);
    }

    public void deleteFacebookPhotoInline(FacebookPhotos fbPhoto) {
        RuntimeExceptionDao<FacebookPhotos, Integer> faceBookRunTimeDao = me.databaseManager.getFaceBookRunTimeDao();
        faceBookRunTimeDao.delete(fbPhoto);
    }

    /**
     * Deletes only rows whose status equals FacebookPhotos.MODE_UPLOADED.
     */
    public void deleteAllFacebookPhotoInline() {
        RuntimeExceptionDao<FacebookPhotos, Integer> faceBookRunTimeDao = me.databaseManager.getFaceBookRunTimeDao();
        List<FacebookPhotos> allPhotos = faceBookRunTimeDao.queryForEq("status", FacebookPhotos.MODE_UPLOADED);

        faceBookRunTimeDao.delete(allPhotos);
    }

    /**
     * Writes the point on a new thread under the lock. No upload manager is called afterwards.
     */
    public void saveIncidentPoint(IncidentPoint point) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    me.databaseManager.getIncidentPointRunTimeDao().createOrUpdate(point);
                }
            }
        };

        t.start();
    }

    /**
     * Writes on the calling thread without the lock.
     */
    public void saveIncidentPointInline(IncidentPoint point) {
        me.databaseManager.getIncidentPointRunTimeDao().createOrUpdate(point);
    }


    public void deleteIncidentPointInline(IncidentPoint point) {
        me.databaseManager.getIncidentPointRunTimeDao().delete(point);
    }

    /**
     * Calls prepareToSave, then the write, then UploadPhotoManager.fire(), all under the lock on a
     * new thread.
     */
    public void saveDBPhoto(DBPhoto dbPhoto) {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (me.databaseManager) {
                    dbPhoto.prepareToSave();
                    me.databaseManager.getDBPhotoRunTimeDao().createOrUpdate(dbPhoto);
                    UploadPhotoManager.fire();

                }
            }
        };

        t.start();
    }

    /**
     * The synchronous form of saveDBPhoto, with no lock and no UploadPhotoManager.fire().
     */
    public void saveDBPhotoInline(DBPhoto dbPhoto) {
        dbPhoto.prepareToSave();
        me.databaseManager.getDBPhotoRunTimeDao().createOrUpdate(dbPhoto);
    }

    public void deleteDBPhotoInline(DBPhoto dbPhoto) {
        RuntimeExceptionDao<DBPhoto, Integer> dbPhotoRunTimeDao = me.databaseManager.getDBPhotoRunTimeDao();
        dbPhotoRunTimeDao.delete(dbPhoto);
    }


    /**
     * Returns up to num markers, most recent first; with 5 stored and num 3, it returns the first
     * 3. The result is a view over a new list, so changing it leaves recentMarkers alone. A
     * negative num makes subList throw.
     */
    public List<MarkerInfo> getLatestMarkers(int num) {
        List<MarkerInfo> markerInfos = new ArrayList<>();
        markerInfos.addAll(this.recentMarkers);
        if (markerInfos.size() >= num) {
            markerInfos = markerInfos.subList(0, num);
        }

        return markerInfos;
    }

    /**
     * An equal marker, by MarkerInfo.equals, is moved to the front instead of being added twice.
     * The whole list, with no size cap, is then saved as JSON under "<userId>_recentMarkers".
     */
    public void addRecentMarker(MarkerInfo markerInfo) {
        if (recentMarkers.contains(markerInfo)) {
            recentMarkers.remove(markerInfo);
        }

        recentMarkers.addFirst(markerInfo);

        PrefUtils.savePref(UserManager.getUser().userId + "_" + "recentMarkers", new Gson().toJson(recentMarkers));
    }

    /**
     * Copies the input first, so passing `friends` itself does not leave it empty after the clear.
     */
    public void setFriends(List<User> users) {
        List<User> copy = new ArrayList<>(users);
        friends.clear();
        friends.addAll(copy);
    }

    /**
     * Adds a clone of a new User holding only the userId. It does not check for an existing entry
     * with the same id.
     */
    public void addFriend(String userId) {


        User user = new User();
        user.userId = userId;
        friends.add((User) user.clone());
    }

    /**
     * Removes only the first user whose userId matches case-insensitively. Entries with a null
     * userId never match.
     */
    public void removeFriend(String userId) {
        User findUser = CollectionUtils.find(friends, record -> {
            if (record.userId == null)
                return false;
            return record.userId.equalsIgnoreCase(userId);
        });

        if (findUser != null) {
            friends.remove(findUser);
        }
    }


    /**
     * Defaults to a plain, non-foreground start.
     */
    public void startService(Context context, Intent intent) {
        startService(context, intent, false);
    }

    /**
     * On API 26 and above with the flag set, it uses startForegroundService, and the service must
     * then call startForeground within the system time limit. Below API 26 the flag has no effect.
     */
    public void startService(Context context, Intent intent, boolean useForegroundService) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && useForegroundService) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
