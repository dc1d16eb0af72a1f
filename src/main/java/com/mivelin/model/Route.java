/*
 * Route is the ORMLite-persisted model of a hiking route. Its point lists and interest points have
 * no columns of their own: prepareToSave packs them into extraJson before a save, and
 * processFromDatabase unpacks them after a load. Static factories build routes from server
 * records, GPX data and tracking activities, and the status strings mark each route's upload
 * state. Before upload, interest point photos get server paths built from the current user's id.
 */
package com.mivelin.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.server.ServerRoute;
import com.mivelin.util.Common;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * Inherits the retry counter and nextRetryTimeStamp used when an upload fails and is retried.
 */
public class Route extends ServerUploadObject implements Cloneable, Serializable {

    /**
     * ORMLite assigns this id on insert, so it stays 0 on a route that has not been saved yet.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(index = true)
    public String startTime;

    /**
     * Stays empty on locally created routes; createRouteFromServerRoute fills it from the server
     * activityId, and getThumbPhoto uses it when there is no photo.
     */
    @DatabaseField( index = true)
    public String serverKey = "";

    @DatabaseField
    public String refServerKey;

    /**
     * The constructor replaces this empty default with a random UUID, so every instance gets its
     * own key.
     */
    @DatabaseField( index = true)
    public String clientKey = "";

    @DatabaseField(index = true)
    public String title = "";

    @DatabaseField
    public String description = "";

    @DatabaseField
    public String difficulty;
    /**
     * Has no column, so it is not stored; only createRouteFromServerRoute sets it.
     */
    public String tagName;
    @DatabaseField
    public String tags;
    @DatabaseField
    public String districts;
    @DatabaseField
    public String featureType;
    @DatabaseField
    public String transports;
    /**
     * Kept as a string; isEditorChoice() treats only "YES", in any case, as true.
     */
    @DatabaseField
    public String isEditorChoice;

    /**
     * prepareToSave fills this with the summed segment distances, and getDistance shows it with a
     * "km" suffix.
     */
    @DatabaseField
    public Double distance;

    @DatabaseField
    public Double estCalories;

    /**
     * prepareToSave stores seconds here, while createRouteFromServerRoute stores the server
     * duration multiplied by 1000.
     */
    @DatabaseField
    public Long estDuration;

    @DatabaseField
    public String ownerId;

    @DatabaseField
    public Boolean isPrivate;

    @DatabaseField
    public String status = "";

    @DatabaseField
    public String privacy;

    /**
     * The user-picked intermediate points; getRoutePoints places them between startPoint and
     * endPoint.
     */
    public ArrayList<LocationPoint> viaPoints = new ArrayList<>();

    /**
     * The full computed path. It is what prepareToSave sums for distance and what getBoundingBox
     * uses.
     */
    public ArrayList<LocationPoint> routePoints = new ArrayList<>();

    /**
     * startPoint and endPoint are not written into extraJson, so processFromDatabase does not
     * restore them.
     */
    public LocationPoint startPoint;

    public LocationPoint endPoint;

    public ArrayList<InterestPoint> interestPoints = new ArrayList<>();

    /**
     * JSON map with keys viaPoints, routePoints, interestPoints and nextRetryTimeStamp, written by
     * prepareToSave.
     */
    @DatabaseField
    public String extraJson;

    @DatabaseField
    public String ownerName;

    @DatabaseField
    public String avator;

    @DatabaseField
    public String markers;

    @DatabaseField
    public String photo;

    /**
     * Holds a long number as a string; ServerRouteComparator parses it with Long.parseLong.
     */
    public String lastUpdate;

    /**
     * The raw server duration, kept untyped as it arrived.
     */
    public Object duration;

    public int server_result_pos;


    public Route(){
        clientKey = UUID.randomUUID().toString();
    }

    /**
     * Precondition: extraJson holds the map written by prepareToSave. Each list is rebuilt from
     * its entry, so calling this again discards any unsaved edits to those lists.
     */
    public void processFromDatabase()
    {
        Gson gson = new Gson();

        Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
        HashMap<String, Object> obj = gson.fromJson(extraJson, type);

        // The generic map holds untyped Gson values, so each entry is turned back into JSON and
        // parsed again with its concrete element type.
        String routePointsJson = gson.toJson(obj.get("routePoints"));
        this.routePoints = gson.fromJson(routePointsJson, new TypeToken<ArrayList<LocationPoint>>() {}.getType());

        String viaPointsJson = gson.toJson(obj.get("viaPoints"));
        this.viaPoints = gson.fromJson(viaPointsJson, new TypeToken<ArrayList<LocationPoint>>() {}.getType());

        String interestPointsJson = gson.toJson(obj.get("interestPoints"));
        this.interestPoints = gson.fromJson(interestPointsJson, new TypeToken<ArrayList<InterestPoint>>() {}.getType());

        // When the key is absent, nextRetryTimeStamp keeps its current value.
        if( obj.containsKey("nextRetryTimeStamp")) {
            String nextRetryJson = gson.toJson(obj.get("nextRetryTimeStamp"));
            this.nextRetryTimeStamp = (Long) gson.fromJson(nextRetryJson, new TypeToken<Long>() {
            }.getType());
        }
    }

    /**
     * Call this before each save. It recomputes distance, calories, duration and startTime, then
     * packs the lists into extraJson.
     */
    public void prepareToSave() {
        double totalDistance = 0;
        // Adds the distance of each consecutive pair. For points A, B and C the total is d(A,B) +
        // d(B,C); zero or one point gives 0.
        for( int tmp = 0; tmp < routePoints.size(); tmp++) {
            LocationPoint lp = routePoints.get(tmp);
            if( (tmp+1) < routePoints.size() ){
                LocationPoint nextLocationPoint = routePoints.get( (tmp+1));
                totalDistance += App.me.calDistance( lp.latitude, lp.longitude, nextLocationPoint.latitude, nextLocationPoint.longitude) ;
            }
        }

        this.distance = totalDistance;
        // Example: a distance of 2.5 gives 2.5 × 80 = 200 estimated calories.
        this.estCalories = totalDistance * 80;

        // distance was assigned just above, so this branch always runs here.
        if( this.distance != null )
        {
            // estimated time in seconds at a walking speed of 5 km per hour
            this.estDuration = Math.round(this.distance / 5 * 60 * 60);
        }

        // Epoch milliseconds stored as a string; getStartTime parses it back.
        startTime = "" +  Calendar.getInstance().getTimeInMillis();
        // Runs before serialization so the new photo server paths are included in extraJson.
        updatePOIServerLinks();
        HashMap<String, Object> extraProperties = new HashMap<>();
        extraProperties.put("viaPoints", this.viaPoints);
        extraProperties.put("routePoints", this.routePoints);
        extraProperties.put("interestPoints", this.interestPoints);
        // nextRetryTimeStamp has no column in ServerUploadObject, so it is carried in the JSON
        // instead.
        extraProperties.put("nextRetryTimeStamp", this.nextRetryTimeStamp);

        this.extraJson = new Gson().toJson(extraProperties);
    }

    public void setStatusForUpload(){
        status = STATUS_READY_TO_UPLOAD;
    }

    /**
     * Requires a logged-in user, because the paths include the user's id bucket and id. Only
     * points with a non-empty local image URI get paths.
     */
    public void updatePOIServerLinks(){
        for( InterestPoint ip: this.interestPoints) {
            if( ip.interestImageLocalUri != null && ip.interestImageLocalUri.length() > 0 ) {
                Uri uri = Uri.parse(ip.interestImageLocalUri);
                if( uri != null ) {
                    // Example: a local URI ending in img_1.jpg gives …/upload/GPX/Photos/img_1.jpg
                    // and a thumbnail path under …/upload/GPX/.thumbs/img_1.jpg.
                    ip.interestImageServerUrl = "/uploads/users/" + UserManager.getUser().getUserIdPer1000() + "/" + UserManager.getUser().userId + "/upload/GPX/Photos/" + uri.getLastPathSegment();
                    ip.interestImageServerThumbUrl = "/uploads/users/" + UserManager.getUser().getUserIdPer1000() + "/" + UserManager.getUser().userId + "/upload/GPX/.thumbs/" + uri.getLastPathSegment();
                }
            }

        }
    }

    /**
     * Matches by local URI, ignoring case, and clears that URI on every matching point, including
     * duplicates.
     */
    public void setPOIUpdated(InterestPoint interestPoint){
        for( InterestPoint ip: this.interestPoints) {
            if( ip.interestImageLocalUri != null && ip.interestImageLocalUri.equalsIgnoreCase(interestPoint.interestImageLocalUri )) {
                ip.interestImageLocalUri = null;
            }
        }
    }

    /**
     * Copies only the status and the interest points from newRoute; all other fields keep their
     * current values.
     */
    public void updateRoute(Route newRoute) {
        status = newRoute.status;

        interestPoints.clear();
        interestPoints.addAll( newRoute.interestPoints);


    }

    public void debug(){
        Common.e("route: " + title);
    }

    /**
     * Returns true when there are no interest points. Otherwise every point needs a non-empty
     * server URL.
     */
    public boolean hasAllPhotoUploaded(){
        for( InterestPoint ip: this.interestPoints){
            if( ip.interestImageServerUrl == null || ip.interestImageServerUrl.equalsIgnoreCase("") )
                return false;
        }
        return true;
    }

    /**
     * Returns a new list of the user-picked points in the order start, via, end; the computed
     * routePoints list is not included.
     */
    public ArrayList<LocationPoint> getRoutePoints(){
        ArrayList<LocationPoint> lps = new ArrayList<>();
        if( startPoint != null )
            lps.add( startPoint);
        lps.addAll(viaPoints);
        if( endPoint != null )
            lps.add( endPoint);
        return lps;
    }

    /**
     * Start and end are compared by identity, while the viaPoints removal uses equals.
     */
    public void removePoint( LocationPoint locationPoint){
        if( startPoint == locationPoint )
            startPoint = null;
        if( endPoint == locationPoint )
            endPoint = null;

        // Called even after clearing start or end, so a point held in both places is removed from
        // both.
        viaPoints.remove( locationPoint);
    }

    public void removeAllUserAddedRoutePoints(){
        startPoint = null;
        endPoint = null;
        viaPoints.clear();
    }

    /**
     * Routing needs both a start and an end; via points are optional.
     */
    public boolean canRoute(){
        if( startPoint == null )
            return false;
        return endPoint != null;
    }

    /**
     * Checks each point source in turn, and stops at the first one that holds a point.
     */
    public boolean hasPoint(){
        if( startPoint != null )
            return true;
        if( endPoint != null )
            return true;
        if( routePoints != null  && routePoints.size() > 0 )
            return true;
        if( viaPoints != null  && viaPoints.size() > 0 )
            return true;
        if( interestPoints != null  && interestPoints.size() > 0 )
            return true;
        return false;
    }

    public boolean hasViaOrPOI(){
        if( interestPoints != null  && interestPoints.size() > 0 )
            return true;
        return viaPoints != null  && viaPoints.size() > 0;
    }

    /**
     * True only when a computed path exists and both endpoints are still set.
     */
    public boolean hasRouted(){
        if( routePoints == null )
            return false;

        if( routePoints.size() == 0 )
            return false;

        if( startPoint == null )
            return false;
        return endPoint != null;
    }

    /**
     * Formats startTime as dd/MM/yyyy in the device's default time zone. A null or non-numeric
     * value returns "".
     */
    public String getStartTime() {
        try {
            Date startTimeDate = new Date();
            startTimeDate.setTime(Long.parseLong(startTime));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            return dateFormat.format(startTimeDate);
        } catch ( Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes duplicate entries and rejoins the rest with commas, keeping first-seen order, before
     * Common.bindDistrict maps the result. A null districts value returns "".
     */
    public String getDistricts(){
        try {
            ArrayList<String> ds = new ArrayList<String>();
            // Example: "A,B,A" splits into A, B, A; the duplicate A is dropped and the result is
            // "A,B".
            for (String d : this.districts.split(",")) {
                if( ds.contains(d.replace(",","")) == false )
                    ds.add(d.replace(",",""));
            }
            String districtRawString = "";
            for (String d : ds) {
                if (districtRawString.equalsIgnoreCase(""))
                    districtRawString = d;
                else {
                    if (ds.indexOf(d) == ds.size() - 1)
                        districtRawString = districtRawString + "," + d;
                    else
                        districtRawString = districtRawString + "," + d;
                }
            }

            districtRawString = Common.bindDistrict(districtRawString);
            return districtRawString;
        } catch ( Exception e) {
            return "";
        }
    }

    public String getDistance(){
        return App.me.formatDouble(this.distance) + "km";
    }

    /**
     * Truncates toward zero, so 123.9 gives "123kcal"; a null value gives "0kcal".
     */
    public String getEstCalories() {
        if( this.estCalories == null )
            return "0kcal";
        return (int)(this.estCalories * 1.0 ) + "kcal";
    }

    /**
     * A photo on the static image host is returned unchanged. Any other path loses one leading
     * '.', gets the server base in front, and has its Photos folder swapped for .screen.
     */
    public String getThumbPhoto(){
        if( this.photo != null && this.photo.length() > 0 ){
            if( this.photo.contains("static.hikingapp.example/static/"))
                return this.photo;
            else if( this.photo.length() > 0 && this.photo.substring(0,1).equalsIgnoreCase("."))
                return ServerLink.SERVER_ + this.photo.substring(1).replace("/Photos/", "/.screen/");
            else
                return ServerLink.SERVER_ + this.photo.replace("/Photos/", "/.screen/");
        } else {
            // With no photo, a generated thumbnail URL is built from a 100dp height in pixels and
            // the serverKey.
            int fixSize = App.dpToPx(100);
            return "http://static.hikingapp.example/static/?height="+fixSize+"&type=Route&aid=" + this.serverKey;
        }
    }

    /**
     * False when there is no owner or no valid user; the id match ignores case.
     */
    public boolean isMyRoute(){
        if( ownerId == null  ) return false;
        return UserManager.isUserValid() && UserManager.getUser().userId.equalsIgnoreCase(ownerId);
    }

    /**
     * A leading '.' is dropped before the server base is added; a null avatar gives "".
     */
    public String getAvator(){
        if( this.avator != null) {
            if( this.avator.length() > 0 && this.avator.substring(0,1).equalsIgnoreCase("."))
                return ServerLink.SERVER_ + avator.substring(1);
            else
                return ServerLink.SERVER_ + avator;
        }
        else
            return "";
    }

    /**
     * Reads the privacy string, not the isPrivate Boolean column. privacy must not be null.
     */
    public boolean isPrivate(){
        return this.privacy.equalsIgnoreCase("private");
    }

    /**
     * Built from routePoints only, so user-picked points that were never routed are left out.
     */
    public BoundingBox getBoundingBox(){
        ArrayList<GeoPoint> allTrackPoints = new ArrayList<>();
        for( LocationPoint tp: routePoints) {
            allTrackPoints.add(tp.toGetPoint());
        }

        return BoundingBox.fromGeoPointsSafe(allTrackPoints);

    }

    public boolean isEditorChoice(){
        if( isEditorChoice == null )
            return false;

        if(isEditorChoice.equalsIgnoreCase("YES") )
            return true;
        return false;
    }

    /**
     * Selector 0 picks the info icon set and 1 the plain set, each for levels 1 to 5. Any other
     * selector returns info level 1.
     */
    public int getDifficultyDrawable(int difficuiltiResId) {
        if (difficuiltiResId == 0) {
            if (difficulty == null) {
                return R.drawable.as_ic_browse_top_trail_difficulties_info_1;
            }
            if (difficulty.equalsIgnoreCase("1"))
                return R.drawable.as_ic_browse_top_trail_difficulties_info_1;
            if (difficulty.equalsIgnoreCase("2"))
                return R.drawable.as_ic_browse_top_trail_difficulties_info_2;
            if (difficulty.equalsIgnoreCase("3"))
                return R.drawable.as_ic_browse_top_trail_difficulties_info_3;
            if (difficulty.equalsIgnoreCase("4"))
                return R.drawable.as_ic_browse_top_trail_difficulties_info_4;
            if (difficulty.equalsIgnoreCase("5"))
                return R.drawable.as_ic_browse_top_trail_difficulties_info_5;
            // Levels above 5 show level 5, and other numbers such as 0 fall back to level 1. A
            // non-numeric difficulty throws NumberFormatException here.
            if (Integer.parseInt(difficulty) > 5)
                return R.drawable.as_ic_browse_top_trail_difficulties_info_5;
            return R.drawable.as_ic_browse_top_trail_difficulties_info_1;
        }

        if (difficuiltiResId == 1) {
            if (difficulty == null) {
                return R.drawable.as_ic_browse_top_trail_difficulties_1;
            }
            if (difficulty.equalsIgnoreCase("1"))
                return R.drawable.as_ic_browse_top_trail_difficulties_1;
            if (difficulty.equalsIgnoreCase("2"))
                return R.drawable.as_ic_browse_top_trail_difficulties_2;
            if (difficulty.equalsIgnoreCase("3"))
                return R.drawable.as_ic_browse_top_trail_difficulties_3;
            if (difficulty.equalsIgnoreCase("4"))
                return R.drawable.as_ic_browse_top_trail_difficulties_4;
            if (difficulty.equalsIgnoreCase("5"))
                return R.drawable.as_ic_browse_top_trail_difficulties_5;
            if (Integer.parseInt(difficulty) > 5)
                return R.drawable.as_ic_browse_top_trail_difficulties_5;
            return R.drawable.as_ic_browse_top_trail_difficulties_1;
        }
        return R.drawable.as_ic_browse_top_trail_difficulties_info_1;
    }


    /**
     * The owner can always view the route; others can view it unless privacy is "private", and
     * privacy must not be null.
     */
    public boolean canView(){
        if( isMyRoute() ) {
            return true;
        } else {
            return ! privacy.equalsIgnoreCase("private");
        }
    }

    public void removeMarker(int index) {
        interestPoints.remove(index);
    }

    /**
     * super.clone is shallow, so the clone shares the same point lists and interest point objects
     * as the original.
     */
    public Object clone(){
        try{
            return super.clone();
        }catch(CloneNotSupportedException e){
            System.out.println("Cloning not allowed.");
            return this;
        }
    }

    /**
     * Maps a UI label to the server privacy value; any unknown label, such as "" or "Everyone",
     * becomes PUBLIC.
     */
    public static String getPrivacyFor(String privacyLabel){
        if( privacyLabel.equalsIgnoreCase("private")) {
            return "PRIVATE";
        } else if( privacyLabel.equalsIgnoreCase("friends only")) {
            return "FRIENDS";
        } else {
            return "PUBLIC";
        }
    }

    /**
     * Sorts newest first by lastUpdate. Example: lhs 100 and rhs 200 give 200 − 100 = 100, which
     * is positive, so lhs sorts after rhs.
     */
    public static class ServerRouteComparator implements Comparator<Route> {
        @Override
        public int compare(Route lhs, Route rhs) {

            long c1 = Long.parseLong(rhs.lastUpdate);
            long c2 = Long.parseLong(lhs.lastUpdate);
            return (int) (c1 - c2);
        }
    }
    public static ServerRouteComparator newRouteComparator() {
        return new ServerRouteComparator();
    }

    /**
     * Upload state values stored in status; new routes start with an empty status.
     */
    public static String STATUS_SERVER_RECORD = "STATUS_SERVER_RECORD";
    public static String STATUS_READY_TO_UPLOAD ="STATUS_READY_TO_UPLOAD";
    public static String STATUS_SERVER_WAIT_PHOTO ="STATUS_SERVER_WAIT_PHOTO";

    /**
     * Points the path and the endpoints at the GPX points. An empty interest point list leaves the
     * existing interest points in place.
     */
    public static Route updateRouteFromGPX(Route route, ArrayList<LocationPoint> lps, ArrayList<InterestPoint> ips, String extractedName) {

        route.routePoints = lps;
        if(lps.size() > 0  ) {
            route.startPoint = lps.get(0);
            route.endPoint = lps.get(lps.size() - 1);
        }

        if( ips.size() > 0)
            route.interestPoints = ips;

        return route;
    }

    /**
     * Builds a route that is not yet persisted, with status STATUS_SERVER_RECORD, from server
     * fields. The point lists stay empty.
     */
    public static Route createRouteFromServerRoute(ServerRoute serverRoute) {
        Route route = new Route();
        route.status = Route.STATUS_SERVER_RECORD;
        route.serverKey = serverRoute.activityId;
        route.description = serverRoute.description;
        route.title = serverRoute.title;
        // Adds three zeros so seconds become the millisecond string getStartTime expects; for
        // example 1234 becomes "1234000".
        route.startTime = "" + serverRoute.startTime + "000";
        route.serverKey = serverRoute.activityId;
        route.districts = serverRoute.districts;
        // The duration must convert to a numeric string, or parseLong throws and the route is not
        // created.
        route.estDuration = Long.parseLong(Common.convertAllTypeToString(serverRoute.duration)) * 1000;
        route.distance = serverRoute.covertDistance();
        route.avator = serverRoute.avator;
        route.ownerName = serverRoute.name;
        route.difficulty = serverRoute.difficulty;
        route.tagName = serverRoute.tagName;
        route.ownerId = serverRoute.ownerId;
        route.tags = serverRoute.tags;
        route.markers = serverRoute.markers;
        route.isEditorChoice = serverRoute.isEditorChoice;
        route.photo = serverRoute.photo;
        route.privacy = serverRoute.privacy;
        route.lastUpdate = serverRoute.lastUpdate;
        route.duration = serverRoute.duration;
        // When calories cannot be parsed, estCalories stays null and getEstCalories shows "0kcal".
        try {
            route.estCalories = Double.parseDouble(serverRoute.calories);
        } catch ( Exception e){}
        return route;
    }

    /**
     * Copies the tracked path into routePoints, uses its first and last points as the endpoints,
     * and turns the activity markers into interest points.
     */
    public static Route createRouteFromTrackingActivity(TrackingActivity trackingActivity) {
        Route route = new Route();
        route.status = Route.STATUS_SERVER_RECORD;
        route.estDuration = trackingActivity.duration;
        route.distance = trackingActivity.distance;

        for(TrackPoint trackPoint: trackingActivity.trackPoints  ) {
            route.routePoints.add( new LocationPoint(trackPoint.toGetPoint()));
        }

        // With no track points, get(0) throws; the exception is swallowed and both endpoints stay
        // null.
        try{
            route.startPoint = route.routePoints.get(0);
            route.endPoint = route.routePoints.get(route.routePoints.size() -1);
        } catch ( Exception e){

        }

        // Each marker track point becomes one interest point, in marker order.
        for(TrackPoint trackPoint: trackingActivity.getMarkers()  ){
            route.interestPoints.add( InterestPoint.createInterestPointFromTrackPointMarker(trackPoint) );
        }

        return route;
    }

    /**
     * Maps a server privacy value to a string resource; any other value gives Public, and a null
     * value throws.
     */
    public static int getPrivacyLabelFor(String privacy){
        int localeLabel = R.string.TXT_SETTING_Public;
        if( privacy.equalsIgnoreCase("private")) {
            localeLabel = R.string.TXT_SETTING_Private;
        } else if( privacy.equalsIgnoreCase("friends")) {
            localeLabel = R.string.TXT_EVENT_Friends_Only;
        }
        return localeLabel;
    }

    /**
     * Does the same as getPrivacyLabelFor, using this route's privacy, which must not be null.
     */
    public int getPrivacyLabel(){
        int localeLabel = R.string.TXT_SETTING_Public;
        if( privacy.equalsIgnoreCase("private")) {
            localeLabel = R.string.TXT_SETTING_Private;
        } else if( privacy.equalsIgnoreCase("friends")) {
            localeLabel = R.string.TXT_EVENT_Friends_Only;
        }
        return localeLabel;
    }
}
