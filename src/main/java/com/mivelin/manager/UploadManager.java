/*
 * Uploads locally saved tracking activities, planned routes and incident reports to the server
 * from one background thread. fire() posts the single shared UploadManager onto a lazily created
 * HandlerThread, and run() then queries the local database and hands each due item to an execute
 * method. Each execute method first queues that item's photos as DBPhoto rows, wakes
 * UploadPhotoManager, and then posts the item itself as form parameters. A successful post stores
 * the server key and removes the local copy. A failed post raises the item's retry count and sets
 * an exponential-backoff nextRetryTimeStamp that run() checks, and the item is deleted once the
 * count reaches MAX_RETRY.
 */
package com.mivelin.manager;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mivelin.R;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.model.DBPhoto;
import com.mivelin.model.FacebookPhotos;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.Route;
import com.mivelin.model.ServerUploadObject;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.UploadResponse;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.model.server.ServerResponse;
import com.mivelin.redsobase.util.network.InlineHttpRequestManager;
import com.mivelin.service.UploadService;
import com.mivelin.util.Common;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class UploadManager implements Runnable {

    /**
     * Handler bound to handlerThread's looper; both are created together on the first fire() and
     * reused afterwards, so every run() executes one at a time on that thread.
     */
    static Handler handler;
    static HandlerThread handlerThread;
    /**
     * The only instance posted by fire(); run() reads and writes static state, so a second
     * instance would share the same flags.
     */
    static UploadManager uploadManager = new UploadManager();
    public static int notificationNum = 0;
    static final int MAX_NOTI = 10;
    /**
     * Set for the duration of a run() pass so a pass that is already in progress makes any further
     * run() return at once.
     */
    static boolean isRunning = false;

    /**
     * Number of failed server posts after which an activity, route or incident is deleted from the
     * local database instead of being saved for another try.
     */
    final Integer MAX_RETRY = 6;

    static Timer timer;

    public UploadManager() {

    }

    /**
     * Entry point for starting an upload pass: wakes the photo uploader first, then posts this
     * runnable to the background thread, creating the thread on the very first call.
     */
    public static void fire() {
        Common.d("[UploadManager] fire");

        UploadPhotoManager.fire();

        // The null check on handlerThread alone decides whether setup is needed, so handler must
        // be assigned right after the thread starts and before anything posts to it.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("UploadManager");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            handler.post(uploadManager);

            Common.d("[UploadManager] fire first");

        } else {
            handler.post(uploadManager);
            Common.d("[UploadManager] fire");

        }
    }

    /**
     * Runs one upload pass in a fixed order: tracking activities first, then routes, then incident
     * points. Each group is sorted by ascending retry count so items that have failed less go
     * first. An item is only executed once the current time has passed its nextRetryTimeStamp.
     */
    @Override
    public void run() {
        // Guards against overlapping passes; it is set to true only after the network check, so a
        // pass skipped for lack of network does not block a later one.
        if (isRunning) {
            return;
        }

        if (!App.isNetworkAvailable()) {
            Common.d("[UploadManager] no network return");
            return;
        }

        Common.d("[UploadManager] run");
        Common.remoteLog("UploadManager_run");
        isRunning = true;

        try {
            QueryBuilder<TrackingActivity, Integer> queryBuilder = App.me.databaseManager.getActivityRuntimeDao().queryBuilder();

            // Selects activities that still have an empty serverKey or are waiting for their
            // photos; the same filter is repeated in hasPendingTask().
            Where where = queryBuilder.where();
            where.or(
                    where.eq("serverKey", ""),
                    where.eq("status", TrackingActivity.STATUS_SERVER_WAIT_PHOTO));
            // The query orders newest start first, and the stable Collections.sort by retry keeps
            // that order among items with equal retry counts, e.g. retries [0,1,0] give the two
            // retry-0 activities newest first, then the retry-1 one.
            queryBuilder.orderBy("startTime", false);
            List<TrackingActivity> results = queryBuilder.query();
            Collections.sort(results, new RetryComparator());
            for (TrackingActivity activity : results) {

                // Rebuilds the in-memory fields from the stored row before use; execute and upload
                // methods read trackPoints, markers and retry values that this step fills in.
                activity.processFromDatabase();
                long nowTimeStamp = Calendar.getInstance().getTimeInMillis();
                // Strictly greater, so an item whose nextRetryTimeStamp equals the current
                // millisecond waits for the next pass; a timestamp of 0 is always due.
                if (nowTimeStamp > activity.nextRetryTimeStamp) {
                    executeTrackingActivity(activity);
                } else {
                    Common.d("[UploadManager] nextRetryTimeStamp not yet" + nowTimeStamp + " vs " + activity.nextRetryTimeStamp);
                }
            }

            // Only routes with an empty serverKey are fetched; routes already on the server are
            // not looked at again.
            ArrayList<Route> offlineRoutes = (ArrayList<Route>) App.me.databaseManager.getRouteRuntimeDao().queryForEq("serverKey", "");
            Collections.sort(offlineRoutes, new RetryComparator());

            for (Route dRoute : offlineRoutes) {
                dRoute.processFromDatabase();
                long nowTimeStamp = Calendar.getInstance().getTimeInMillis();
                if (nowTimeStamp > dRoute.nextRetryTimeStamp) {
                    executeRoute(dRoute);
                } else {
                    Common.d("[UploadManager] nextRetryTimeStamp not yet" + nowTimeStamp + " vs " + dRoute.nextRetryTimeStamp);
                }
            }

            // execute incidentPoints
            ArrayList<IncidentPoint> incidentPoints = (ArrayList<IncidentPoint>) App.me.databaseManager.getIncidentPointRunTimeDao().queryForAll();
            // All stored incident points are fetched regardless of status; executeIncident decides
            // per point whether to post it and which photos still need queueing.
            Collections.sort(incidentPoints, new RetryComparator());
            Common.d("[UploadManager] incidentPoints size " + incidentPoints.size());
            for (IncidentPoint incidentPoint : incidentPoints) {
                incidentPoint.processFromDatabase();
                long nowTimeStamp = Calendar.getInstance().getTimeInMillis();
                if (nowTimeStamp > incidentPoint.nextRetryTimeStamp) {
                    executeIncident(incidentPoint);
                } else {
                    Common.d("[UploadManager] nextRetryTimeStamp not yet" + nowTimeStamp + " vs " + incidentPoint.nextRetryTimeStamp);
                }
            }


        } catch (Exception e) {
            // Any exception, including a database failure or a runtime error inside an execute
            // method, ends the rest of the pass; items not reached yet are handled on the next
            // fire().
            e.printStackTrace();
            Common.d("[UploadManager] fail");

        }

        // Reset after the try/catch so a pass that ended in a caught exception does not block all
        // later passes.
        isRunning = false;
        Common.d("[UploadManager] end");

    }

    /**
     * Reports whether any unsynced or photo-waiting activity is in the ready-to-upload state. Only
     * activities are checked, not routes or incidents, and any query error yields false.
     */
    public static boolean hasPendingTask() {
        boolean result = false;
        try {
            QueryBuilder<TrackingActivity, Integer> queryBuilder = App.me.databaseManager.getActivityRuntimeDao().queryBuilder();

            Where where = queryBuilder.where();
            where.or(
                    where.eq("serverKey", ""),
                    where.eq("status", TrackingActivity.STATUS_SERVER_WAIT_PHOTO));
            queryBuilder.orderBy("startTime", false);
            List<TrackingActivity> results = queryBuilder.query();
            if (results.size() > 0) {
                for (TrackingActivity activity : results) {
                    // The query also returns activities in the photo-waiting state, so the status
                    // is checked again here and only a ready-to-upload one counts.
                    if (activity.status.equalsIgnoreCase(TrackingActivity.STATUS_READY_TO_UPLOAD)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Queues every interest-point photo that still has a local URI, then posts the route itself if
     * it is ready. serverKey must be non-null here, since equalsIgnoreCase is called on it.
     */
    void executeRoute(Route route) {
        Common.d("[UploadManager] executeRoute");

        // A non-empty serverKey means the route is already on the server, so nothing is queued or
        // posted again.
        if (!route.serverKey.equalsIgnoreCase("")) {
            return;
        }

        // Reorders the route's own interestPoints list in place by ascending retry, so points that
        // failed less are queued first and the stored order of the list changes.
        Collections.sort(route.interestPoints, new RetryComparator());

        for (InterestPoint individualPoint : route.interestPoints) {
            ///////// for all photos not yet to server
            if (!(individualPoint.interestImageLocalUri == null)) {
                // Progress text is the point's 1-based position in the sorted list over the list
                // size, e.g. the third of five points gives "3/5".
                int i = route.interestPoints.indexOf(individualPoint) + 1;
                String progressPos = i + "/" + route.interestPoints.size();
                Uri uri = Uri.parse(individualPoint.interestImageLocalUri);
                uploadPhoto(route, individualPoint, uri, progressPos);
            }
        }

        // Wakes the photo uploader after the DBPhoto rows have been saved, so the newly queued
        // photos are picked up.
        UploadPhotoManager.fire();

        // Photos are queued even when the route is not in the ready state; only the route post
        // itself waits for that status.
        if (route.status.equalsIgnoreCase(TrackingActivity.STATUS_READY_TO_UPLOAD)) {
            String gpxTrace = GPXManager.exportTraceWithRoutePoint(route.routePoints, route.interestPoints);
            //upload data
            uploadRoute(route, gpxTrace, 0);
        }

    }

    /**
     * Queues marker photos that still have a local URI, then posts the activity if it is ready.
     * After a successful post it records the marker photos that were flagged for Facebook.
     */
    void executeTrackingActivity(TrackingActivity activity) {

        Common.d("[UploadManager] executeTrackingActivity");
        // Same precondition as executeRoute: a non-null serverKey, with an empty string meaning
        // the activity was never posted.
        if (!activity.serverKey.equalsIgnoreCase("")) {
            return;
        }
        /////////// for marker which not uploaded/////////
        {
            // The total is read before sorting and is used as the denominator of every progress
            // label, e.g. "2/4" for the second of four markers.
            int originTotal = activity.getMarkers().size();
            ArrayList<TrackPoint> toBeUploadedList = activity.getMarkers();
            Collections.sort(toBeUploadedList, new RetryComparator());
            for (TrackPoint individualPoint : toBeUploadedList) {
                // Markers with no local image, or whose image was already queued, have a null or
                // empty URI and are skipped.
                if (individualPoint.markerImageLocalUri == null || individualPoint.markerImageLocalUri.length() <= 0) {
                    continue;
                }
                //if there is marker
                int i = toBeUploadedList.indexOf(individualPoint) + 1;
                String progressPos = i + "/" + originTotal;
                Uri uri = Uri.parse(individualPoint.markerImageLocalUri);
                uploadPhoto(activity, individualPoint, uri, progressPos);
            }
        }

        // Kicks the photo uploader for the rows queued above before the activity post, which can
        // block on the network.
        UploadPhotoManager.fire();
        /////////// not uploaded activities//////////
        boolean activityExist = activity.status.equalsIgnoreCase(TrackingActivity.STATUS_READY_TO_UPLOAD);
        // Stays false unless uploadActivity reports success, so no Facebook photo records are made
        // for an activity that failed or was not ready.
        boolean uploaded = false;
        if (activityExist) {

            //generate marker gpx data
            String gpxTrace = GPXManager.exportTraceWithTrackPoint(activity.trackPoints, activity.getMarkers());
            //upload data
            uploaded = uploadActivity(activity, gpxTrace, 0);

        }

        //add to facebook photos
        for (TrackPoint trackPoint : activity.trackPoints) {
            // Only markers flagged for Facebook produce a record. It uses the serverKey that
            // uploadActivity has just set from the server's aid, and getScreenImage() supplies the
            // server image reference.
            if (uploaded && trackPoint.isMarker != null && trackPoint.isMarker && trackPoint.needFacebookUpload != null && trackPoint.needFacebookUpload) {
                Common.d("[UploadManager] add FacebookPhotos");
                FacebookPhotos facebookPhoto = new FacebookPhotos();
                facebookPhoto.activityServerKey = activity.serverKey;
                facebookPhoto.caption = trackPoint.markerDesc;
                facebookPhoto.serverUri = trackPoint.getScreenImage();
                facebookPhoto.albumName = activity.title;
                App.me.saveFacebookPhotoInline(facebookPhoto);
            }
        }

    }

    /**
     * Posts the incident report first if it is ready, then queues each remaining local photo.
     * Incident photos queued in this call are not yet in incidentImageServerUrlList when the
     * report is built.
     */
    void executeIncident(IncidentPoint incidentPoint) {
        Common.d("[UploadManager] executeIncident");
        // A null serverKey skips the report post entirely; an empty key still reaches
        // uploadIncident, which then sends it as a new report rather than an update.
        if (incidentPoint.serverKey != null) {
            if (incidentPoint.status.equalsIgnoreCase(IncidentPoint.STATUS_READY_TO_UPLOAD)) {
                uploadIncident(incidentPoint);
            }
        }

        // photo uploads
        {
            // A copy is iterated because uploadPhotoToServer removes each queued URI from
            // incidentImageLocalUriList, and changing that list while looping over it directly
            // would throw ConcurrentModificationException.
            ArrayList<String> toBeUploadedList = new ArrayList<String>();
            toBeUploadedList.addAll(incidentPoint.incidentImageLocalUriList);
            for (String individualPoint : toBeUploadedList) {
                if (individualPoint == null || individualPoint.length() <= 0) {
                    continue;
                }
                //if there is a photo
                int i = incidentPoint.incidentImageLocalUriList.indexOf(individualPoint) + 1;
                String progressPos = i + "/" + incidentPoint.incidentImageLocalUriList.size();
                Uri uri = Uri.parse(individualPoint);
                uploadPhoto(incidentPoint, incidentPoint, uri, progressPos);
            }
        }

        UploadPhotoManager.fire();

    }

    /**
     * Wraps uploadPhotoToServer. When it reports false, this records a failure by raising the
     * retry count of the image owner and saving the containing record, so the RetryComparator
     * moves that photo later in the next pass.
     */
    void uploadPhoto(Object targetObj,Object targetImageObj, Uri uri, String progress) {
        boolean result = uploadPhotoToServer(targetObj,targetImageObj, uri, progress);
        if (result == false) {
            sendNotification("Upload Photo Failed, Retry Later", false);

            // targetImageObj is the point that owns the image and holds the retry counter;
            // targetObj is the record that is persisted. For incidents both arguments are the same
            // object.
            if (targetImageObj instanceof TrackPoint) {
                TrackPoint trackPoint = (TrackPoint) targetImageObj;
                trackPoint.retry ++;
            }
            if (targetImageObj instanceof InterestPoint) {
                InterestPoint interestPoint = (InterestPoint) targetImageObj;
                interestPoint.retry ++;
            }
            if(targetImageObj instanceof IncidentPoint){
                IncidentPoint incidentPoint = (IncidentPoint) targetImageObj;
                incidentPoint.retry ++;

            }
            // Saving goes through the save method that matches the container type, and
            // IncidentPoint is prepared with prepareToSave() before its save, as in the success
            // path.
            if(targetObj instanceof TrackingActivity){
                TrackingActivity activity = (TrackingActivity) targetObj;
                App.me.saveRecordInline(activity);
            }
            if(targetObj instanceof Route){
                Route route = (Route) targetObj;
                App.me.saveMyRouteInline(route);
            }
            if(targetObj instanceof IncidentPoint){
                IncidentPoint incidentPoint1 = (IncidentPoint) targetObj;
                incidentPoint1.prepareToSave();
                App.me.saveIncidentPointInline(incidentPoint1);
            }
        }

    }

    /**
     * Does no network transfer itself: it saves a DBPhoto row that records the photo type and
     * local URI. It also fills in the server paths the photo will have and clears or removes the
     * local URI so the same photo is not queued twice. It then persists the containing record.
     */
    boolean uploadPhotoToServer(Object targetObj,Object targetImageObj, Uri uri, String progress) {
        Common.d("[UploadManager] uploadPhotoToServer ");
        // The type string follows the runtime class of targetImageObj; an object of none of the
        // three classes leaves type unset.
        DBPhoto dbPhoto = new DBPhoto();
        boolean trackType = targetImageObj instanceof TrackPoint;
        if(trackType){
            dbPhoto.type = "Track";
        }
        boolean planType = targetImageObj instanceof InterestPoint;
        if(planType){
            dbPhoto.type = "Plan";
        }
        boolean incidentType = targetImageObj instanceof IncidentPoint;
        if(incidentType){
            dbPhoto.type = "Incident";
        }
        dbPhoto.localImageUri = uri.toString();
        // The row is saved before the point is changed, so the local URI is already stored when
        // the point's own reference to it is cleared below.
        App.me.saveDBPhotoInline(dbPhoto);

        if (trackType) {
            TrackPoint trackPoint = (TrackPoint) targetImageObj;
            // Server paths are built from the user id bucket, the user id and the file name, e.g.
            // a URI ending in IMG_7.jpg gives ".../upload/GPX/Photos/IMG_7.jpg" and a matching
            // ".thumbs" path for the thumbnail.
            trackPoint.markerImageServerUrl = "/uploads/users/"+UserManager.getUser().getUserIdPer1000()+"/"+UserManager.getUser().userId+"/upload/GPX/Photos/" + uri.getLastPathSegment();
            trackPoint.markerImageServerThumbUrl = "/uploads/users/"+UserManager.getUser().getUserIdPer1000()+"/"+UserManager.getUser().userId+"/upload/GPX/.thumbs/" + uri.getLastPathSegment();
            if(App.me.currentTrackingActivity!=null) {
                App.me.currentTrackingActivity.setMarkerUpdated(trackPoint);
            }

            // Clearing the local URI is what makes executeTrackingActivity skip this marker on
            // later passes.
            trackPoint.markerImageLocalUri = null;
        }

        if (planType) {
            InterestPoint interestPoint = (InterestPoint) targetImageObj;
            interestPoint.interestImageServerUrl = "/uploads/users/"+UserManager.getUser().getUserIdPer1000()+"/"+UserManager.getUser().userId+"/upload/GPX/Photos/" + uri.getLastPathSegment();
            interestPoint.interestImageServerThumbUrl = "/uploads/users/"+UserManager.getUser().getUserIdPer1000()+"/"+UserManager.getUser().userId+"/upload/GPX/.thumbs/" + uri.getLastPathSegment();
            if(App.me.currentPlanningRoute!=null) {

                App.me.currentPlanningRoute.setPOIUpdated(interestPoint);
            }
            interestPoint.interestImageLocalUri = null;
        }

        if (incidentType) {
            IncidentPoint incidentPoint = (IncidentPoint) targetImageObj;
            // Incidents keep only the bare file name in their server list; uploadIncident later
            // joins these names into its photo and photoList parameters.
            incidentPoint.incidentImageServerUrlList.add(uri.getLastPathSegment());
            int i = incidentPoint.incidentImageLocalUriList.indexOf(uri.toString());
            incidentPoint.incidentImageLocalUriList.remove(i);
        }

        // Persisting the container keeps the cleared URIs and new server paths, so a restart does
        // not queue the same photos again.
        if(targetObj instanceof TrackingActivity){
            TrackingActivity activity = (TrackingActivity) targetObj;
            App.me.saveRecordInline(activity);
        }
        if(targetObj instanceof Route){
            Route route = (Route) targetObj;
            App.me.saveMyRouteInline(route);
        }
        if(targetObj instanceof IncidentPoint){
            IncidentPoint incidentPoint1 = (IncidentPoint) targetObj;
            incidentPoint1.prepareToSave();
            App.me.saveIncidentPointInline(incidentPoint1);
        }


        return true;
    }

    /** The upload answer, or null when the body is not one, such as the "connectionError" sentinel. */
    private static UploadResponse parseUploadResponse(String responseString) {
        try {
            return new Gson().fromJson(responseString, UploadResponse.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Posts one tracking activity as a trackCreate form with a URL-encoded GPX trace. It returns
     * true only when the server answers 200 with a SUCCESS status and a non-null response body.
     * droppedPics only adds a suffix to the success notification, and the caller in this class
     * passes 0.
     */
    boolean uploadActivity(TrackingActivity activity, String gpxTrace, int droppedPics) {
        sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Uploading_Activity), false);
        Common.d("[UploadManager] uploadActivity " + activity.title);
        // Held as an Object and cast back to Boolean on return; every path assigns a Boolean, so
        // the cast holds.
        Object isSuccess = false;
        HashMap<String, String> params = new HashMap<String, String>();
        params = ServerLink.prepareParams(params);
        params.put("t", "trackCreate");
        params.put("action", "w");
        params.put("mode", "o");
        params.put("lang", "1");
        params.put("type", "HIKING");
        // start is sent as the stored startTime string, while end is the last entry of timestamps.
        params.put("start", activity.startTime);
        if(!TextUtils.isEmpty(activity.eid)) {
            params.put("eid",activity.eid);
        }
        try {
            // When timestamps is empty or null the lookup throws, the exception is swallowed, and
            // the request goes out without an end parameter.
            params.put("end", activity.timestamps.get(activity.timestamps.size() - 1)+"");
        } catch (Exception e) {

        }
        // Without a planned route that has a non-empty serverKey the activity is sent with trail
        // "0" and no parentTrail; otherwise both carry the planned route's key.
        if ((activity.plannedRoute == null || activity.plannedRoute.serverKey == null) || activity.plannedRoute.serverKey.length() == 0) {
            params.put("trail", "0");// change if needed
        } else {
            params.put("trail", activity.plannedRoute.serverKey);// change if needed
        }
        params.put("title", activity.title);
        params.put("description", activity.description);
        // distance is multiplied by 1000 and sent as a double string, e.g. 2.5 becomes "2500.0".
        params.put("mDistance", (activity.distance * 1000.0) +"");
        params.put("duration", activity.duration+"");
        params.put("calories", activity.calories+"");
        params.put("privacy", activity.privacy);
        params.put("participants", activity.participants);

        if (activity.plannedRoute != null && activity.plannedRoute.serverKey != null && activity.plannedRoute.serverKey.length() > 0) {
            params.put("parentTrail", activity.plannedRoute.serverKey);
        }

        params.put("categoryId", "1");// change if needed
        params.put("aid", "0");
        params.put("recType", "Activity");

        // GPX trace

        params.put("gpx", URLEncoder.encode(gpxTrace));

        InlineHttpRequestManager mConnectionManager = new InlineHttpRequestManager();
        mConnectionManager.shouldSetParamsInBodyUsingWww = true;

        Bundle bundle = mConnectionManager.performRequest(ServerLink.SERVER_PREFIX + "?t=trackCreate", params, "POST");
        String responseString = bundle.getString("RESPONSE");
        String code = bundle.getString("CODE");


        //handle
        UploadResponse response = parseUploadResponse(responseString);

        // A non-200 code, an unparsable body (parseUploadResponse returns null), a non-SUCCESS
        // status or a missing response body all go to the failure branch.
        if ("200".equalsIgnoreCase(code) && response != null && "SUCCESS".equals(response.status) && response.response != null) {

            // The server's aid becomes the activity's serverKey, which run() then uses to leave
            // this activity out of later queries, and which executeTrackingActivity copies into
            // the Facebook photo records.
            activity.serverKey = response.response.aid;
            DashboardFragment.forceRefresh = true;
            Common.d("[UploadManager] response.serverResult()" + response.response);
            activity.status = TrackingActivity.STATUS_SERVER_RECORD;

            // Once the server holds the activity the local record is deleted and the server list
            // is re-synced, so the dashboard shows the server copy.
            App.me.deleteRecordInline(activity);
            App.me.syncServerActivities();
            App.me.sendBroadcast(App.BROADCAST_ACTION_SERVER, App.BROADCAST_MSG_ACTIVITIES_UPLOADED);

            if(droppedPics > 0) {
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Activity_Uploaded) +
                        "Dropped " + droppedPics + " Images", true);
            } else {
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Activity_Uploaded), true);
            }
            isSuccess = true;
        } else {
            sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Upload_Activity_Fail), false);
            TrackingManager.logEvent("Error", "UploadActivityError", responseString);

            activity.retry ++;
            long currentMSec = Calendar.getInstance().getTimeInMillis();
            // The delay doubles from 20 seconds: retry 1 gives 20 s, 2 gives 40 s, 3 gives 80 s, 4
            // gives 160 s and 5 gives 320 s; at retry 6 the record is deleted instead.
            long delayMsec = (long) (Math.pow(2, (activity.retry-1)) * 20 * 1000);
            activity.nextRetryTimeStamp = currentMSec + delayMsec;

            // if failure, delete record, notify and stop
            if(activity.retry>=MAX_RETRY){
                Common.d("[UploadManager] deleted Photo");
                App.me.deleteRecordInline(activity);
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Upload_Activity_Fail_Max_Meet), true);
                isSuccess = false;
            }else{
                Common.d("[UploadManager] nextRetryTimeStamp "+activity.nextRetryTimeStamp + " retry "+activity.retry);
                activity.prepareToSave();
                App.me.saveRecordInline(activity);
                isSuccess = false;
            }
        }

        return (Boolean) isSuccess;
    }

    /**
     * Posts a planned route as a trackCreate form with recType "Route". It shares the success
     * handling of uploadActivity but uses a different backoff on failure and has no return value.
     */
    void uploadRoute(Route route, String gpxTrace, int droppedPics) {
        sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Uploading_Route), false);

        HashMap<String, String> params = new HashMap<String, String>();
        params = ServerLink.prepareParams(params);
        params.put("t", "trackCreate");
        params.put("action", "w");
        params.put("mode", "o");
        params.put("lang", "1");
        params.put("type", "HIKING");

        // start is the current time in seconds, and end adds estDuration to it, so estDuration is
        // treated as seconds, e.g. 3600 makes end one hour after start.
        params.put("start", "" + Calendar.getInstance().getTimeInMillis() / 1000);
        params.put("end", "" + ((Calendar.getInstance().getTimeInMillis() / 1000) + route.estDuration));

        params.put("trail", "0");// change if needed
        params.put("trail", "0");// change if needed
        params.put("title", route.title);
        params.put("description", route.description);

        params.put("duration", "" + route.estDuration);
        params.put("calories", "" + route.estCalories);

        params.put("privacy", route.privacy);
        params.put("parentTrail", "0");// change if needed

        params.put("categoryId", "1");// change if needed
        // refServerKey, when present, is sent as aid; otherwise aid is "0".
        if (route.refServerKey == null) {
            params.put("aid", "0");
        } else {
            params.put("aid", route.refServerKey);
        }
        params.put("recType", "Route");

        // GPX trace

        params.put("gpx", URLEncoder.encode(gpxTrace));

        InlineHttpRequestManager mConnectionManager = new InlineHttpRequestManager();
        mConnectionManager.shouldSetParamsInBodyUsingWww = true;

        // Unlike uploadActivity, this posts to SERVER_PREFIX with no query string, so t is sent
        // only in the form body.
        Bundle bundle = mConnectionManager.performRequest(ServerLink.SERVER_PREFIX, params, "POST");
        String responseString = bundle.getString("RESPONSE");
        String code = bundle.getString("CODE");


        //handle
        UploadResponse response = parseUploadResponse(responseString);

        // Same four-part success test as uploadActivity.
        if ("200".equalsIgnoreCase(code) && response != null && "SUCCESS".equals(response.status) && response.response != null) {
            route.serverKey = response.response.aid;
            route.status = Route.STATUS_SERVER_RECORD;
            App.me.deleteRouteInline(route);
            App.me.syncServerMyRoute();
            Common.d("[UploadManager] response.serverResult()" + response.response);
            App.me.sendBroadcast(App.BROADCAST_ACTION_SERVER, App.BROADCAST_MSG_ROUTES_UPLOADED);
            if(droppedPics > 0) {
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Route_Uploaded) +
                        "Dropped " + droppedPics + " Images", true);
            } else {
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Route_Uploaded), true);
            }
        } else {
            route.retry ++;

            // The first failure sets the retry time to now, so the next pass retries at once;
            // later failures wait 2^(retry-1) minutes: 2, 4, 8 and 16 minutes for retries 2 to 5.
            if(route.retry == 1){
                route.nextRetryTimeStamp = Calendar.getInstance().getTimeInMillis();
            }else{
                long currentMSec = Calendar.getInstance().getTimeInMillis();
                long delayMsec = (long) (Math.pow(2, (route.retry-1)) * 60 * 1000);
                route.nextRetryTimeStamp = currentMSec + delayMsec;
            }

            // Retry 6 deletes the route locally and stops, and the route is not sent again.
            if(route.retry>=MAX_RETRY){
                Common.d("[UploadManager] deleted Route");
                App.me.deleteRouteInline(route);
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Upload_Activity_Fail_Max_Meet), true);
                return;
            }else {
                Common.d("[UploadManager] nextRetryTimeStamp "+route.nextRetryTimeStamp + " retry "+route.retry);
                route.prepareToSave();
                App.me.saveMyRoute(route);
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Upload_Route_Fail), false);
            }

        }
    }

    /**
     * Posts an incident either as a new report or, when serverKey is set, as an update. On success
     * the local copy is deleted only when all its photos are uploaded; otherwise it is kept in the
     * photo-waiting state.
     */
    void uploadIncident(IncidentPoint incidentPoint) {
        sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Uploading_Incident), false);
        Common.d("[UploadManager] uploadIncident");
        HashMap<String, String> params = new HashMap<String, String>();
        params = ServerLink.prepareParams(params);
        // A null or empty serverKey selects incidentReport; any other key selects updateIncident.
        if(incidentPoint.serverKey == null || incidentPoint.serverKey.length() <= 0) {
            params.put("t", "incidentReport");
        }else{
            params.put("t", "updateIncident");
        }
        params.put("action", "w");
        params.put("mode", "o");
        params.put("lat", incidentPoint.latitude + "");
        params.put("lon", incidentPoint.longitude + "");
        params.put("type", incidentPoint.incidentIconType);
        params.put("name", incidentPoint.incidentTitle);
        params.put("desc", incidentPoint.incidentrDesc);
        params.put("alt", "0");
        params.put("bear", "0");
        // A non-empty update text turns the request into a status update that carries the remark
        // and uses the serverKey as the ticket.
        if(incidentPoint.update!=null&&incidentPoint.update.length() > 0){
            params.put("remark",incidentPoint.update);
            params.put("status","UPDATE");
            params.put("ticket",incidentPoint.serverKey);
        }
        if(incidentPoint.serverKey == null || incidentPoint.serverKey.length() <= 0){
            params.put("i","0");
        }


        // photo gets the first uploaded file name and photoList all of them joined by commas, e.g.
        // [a.jpg, b.jpg, c.jpg] gives "a.jpg" and "a.jpg,b.jpg,c.jpg"; an empty list sends both as
        // "".
        String pics = "";
        String picList = "";
        for (int iCount = 0; iCount < incidentPoint.incidentImageServerUrlList.size(); iCount++) {
            if (iCount == 0) {
                pics = incidentPoint.incidentImageServerUrlList.get(iCount);
            }
            if(iCount != incidentPoint.incidentImageServerUrlList.size()-1) {
                picList = picList+incidentPoint.incidentImageServerUrlList.get(iCount)+",";
            }else{
                picList = picList+incidentPoint.incidentImageServerUrlList.get(iCount);
            }
        }

        params.put("photo", pics);
        params.put("photoList", picList);
        // incidentTime is held in milliseconds and sent in whole seconds, e.g. 1500 ms becomes
        // "1"; a null time leaves the parameter out.
        if(incidentPoint.incidentTime!=null){
            params.put("time",(incidentPoint.incidentTime / 1000)+"");
        }

        // send to server
        InlineHttpRequestManager mConnectionManager = new InlineHttpRequestManager();
        mConnectionManager.shouldSetParamsInBodyUsingWww = true;

        Bundle bundle = mConnectionManager.performRequest(ServerLink.SERVER_PREFIX, params, "POST");
        String responseString = bundle.getString("RESPONSE");
        String code = bundle.getString("CODE");

        //handle
        ServerResponse response = null;
        // A parse failure leaves response null, which the check below treats as a failed upload.
        try {
            Gson gson = new Gson();
            Type responseType = new TypeToken<ServerResponse>() {
            }.getType();

            response = gson.fromJson(responseString, responseType);
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        // The comparison is called on code and on response.status directly, so both must be
        // non-null here.
        if (code.equalsIgnoreCase("200") && response!=null && response.status.equalsIgnoreCase(ServerResponse.SUCCESS)) {
            Common.d("[UploadManager] uploadIncident response.serverResult()" + response.getResponse());
            //delete from db if all the photo upload complete

            if(incidentPoint.hasAllPhotoUploaded()) {
                // The point is deleted only when hasAllPhotoUploaded() reports true; otherwise the
                // photo-waiting status keeps it stored so executeIncident can still queue its
                // photos on later passes.
                App.me.deleteIncidentPointInline(incidentPoint);
            }else{
                //update status
                incidentPoint.status = IncidentPoint.STATUS_SERVER_WAIT_PHOTO;
                App.me.saveIncidentPointInline(incidentPoint);
            }
            sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Incident_Uploaded), true);
        }else{
            // Same schedule as routes: the first failure retries on the next pass, then 2, 4, 8
            // and 16 minutes, and the sixth failure deletes the point.
            incidentPoint.retry ++;

            if(incidentPoint.retry == 1){
                incidentPoint.nextRetryTimeStamp = Calendar.getInstance().getTimeInMillis();
            }else{
                long currentMSec = Calendar.getInstance().getTimeInMillis();
                long delayMsec = (long) (Math.pow(2, (incidentPoint.retry-1)) * 60 * 1000);
                incidentPoint.nextRetryTimeStamp = currentMSec + delayMsec;
            }

            if(incidentPoint.retry>=MAX_RETRY){
                Common.d("[UploadManager] deleted incidentPoint");
                App.me.deleteIncidentPointInline(incidentPoint);
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Upload_Activity_Fail_Max_Meet), true);
                return;
            }else {
                incidentPoint.prepareToSave();
                App.me.saveIncidentPointInline(incidentPoint);
                sendNotification(App.appContext.getString(R.string.TXT_UPLOAD_Upload_Incident_Fail), false);
            }
        }
    }

    /**
     * Every upload status message goes through UploadService with the fixed id 101, so each new
     * message uses the same notification id.
     */
    void sendNotification(String content, boolean isSuccess) {

        UploadService.startForegroundService(content,101,isSuccess);

    }

    int getNotificationIcon() {
        return R.drawable.ic_launcher_white;
    }

    /**
     * Orders items by ascending retry count. Both arguments are cast to the class of the left one,
     * so each sorted list must hold a single kind of object. The retry values are compared as
     * boxed Integers: < unboxes them and equals tests equality.
     */
    public  class RetryComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            // The type checks run in a fixed order, so an object that matches more than one of
            // these types is compared by the first branch it matches.
            if(lhs instanceof InterestPoint){
                InterestPoint lhsK = (InterestPoint) lhs;
                InterestPoint rhsK = (InterestPoint) rhs;

                int result = 0;
                // Returns -1 when the left retry is lower, 1 when it is higher and 0 when equal,
                // e.g. retries 2 and 5 give -1.
                if (lhsK.retry < rhsK.retry) {
                    result = -1;
                } else if (!lhsK.retry.equals(rhsK.retry)) {
                    result = 1;
                }
                return result;
            }else if(lhs instanceof TrackPoint){
                TrackPoint lhsK = (TrackPoint) lhs;
                TrackPoint rhsK = (TrackPoint) rhs;

                int result = 0;
                if (lhsK.retry < rhsK.retry) {
                    result = -1;
                } else if (!lhsK.retry.equals(rhsK.retry)) {
                    result = 1;
                }
                return result;
            }else if(lhs instanceof ServerUploadObject){
                ServerUploadObject lhsK = (ServerUploadObject) lhs;
                ServerUploadObject rhsK = (ServerUploadObject) rhs;

                int result = 0;
                if (lhsK.retry < rhsK.retry) {
                    result = -1;
                } else if (!lhsK.retry.equals(rhsK.retry)) {
                    result = 1;
                }
                return result;
            }else if(lhs instanceof IncidentPoint){
                IncidentPoint lhsK = (IncidentPoint) lhs;
                IncidentPoint rhsK = (IncidentPoint) rhs;

                int result = 0;
                if (lhsK.retry < rhsK.retry) {
                    result = -1;
                } else if (!lhsK.retry.equals(rhsK.retry)) {
                    result = 1;
                }
                return result;
            }
            // Objects of none of the four types always compare as 1, so any such list keeps no
            // defined order.
            return 1;
        }
    }
}
