/*
 * Models one recorded activity, either tracked live on the device or built from a server record,
 * and is persisted as a table row with extra state packed into JSON. A live recording starts with
 * setupNewTracking. The pause, resume and stop actions then append to the timestamps list, and
 * updateMeta turns those timestamps and the track points into duration, distance and calories.
 * Before saving, prepareToSave serialises timestamps, planned route, points and retry state into
 * extraJson. After loading, processFromDatabase must be called to rebuild those lists. Markers
 * share the trackPoints list with ordinary GPS points and are told apart by their isMarker flag.
 */
package com.mivelin.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.server.ServerRecord;
import com.mivelin.util.Common;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

@DatabaseTable(tableName = "Record")
public class TrackingActivity  extends ServerUploadObject implements Cloneable,Serializable {

    /**
     * Row id generated by the database; getGeneratedId exposes it.
     */
    @DatabaseField(generatedId=true)
    int id;

    /**
     * Status values kept in the status column; isFinished compares against STATUS_FINISHED
     * exactly, while the action methods compare ignoring case.
     */
    public static String STATUS_TRACKING = "STATUS_TRACKING";
    public static String STATUS_FINISHED = "STATUS_FINISHED";
    public static String STATUS_READY_TO_UPLOAD = "STATUS_READY_TO_UPLOAD";

    public static String STATUS_SERVER_RECORD = "STATUS_SERVER_RECORD";

    public static String STATUS_SERVER_WAIT_PHOTO = "STATUS_SERVER_WAIT_PHOTO";

    /**
     * Has no DatabaseField annotation, so it is not stored in the table;
     * createRecordFromServerRecord fills it.
     */
    public String lastUpdate;

    @DatabaseField
    public String avator;


    @DatabaseField(index =true)
    public String serverKey="";

    @DatabaseField(index =true)
    public String clientKey="";


    @DatabaseField(index =true)
    public String title="";

    @DatabaseField
    public String description="";


    @DatabaseField
    public Long duration;

    @DatabaseField
    public Double distance;

    @DatabaseField(index =true)
    public String startTime;

    @DatabaseField
    public Boolean isFacebookShare;

    @DatabaseField
    public String privacy;

    @DatabaseField
    public String participants;


    @DatabaseField
    public String status = "";


    @DatabaseField
    public  String ownerId;


    @DatabaseField
    public  String ownerName;


    @DatabaseField
    public  String photo;


    @DatabaseField
    public Long calories;


    @DatabaseField
    public String extraJson;

    @DatabaseField
    public String markers;

    @DatabaseField
    public String isEditorChoice;


    @DatabaseField
    public String tags;

    @DatabaseField
    public String difficulty;


    @DatabaseField
    public String district;

    @DatabaseField
    public String eid;

    @DatabaseField
    public Boolean isPrivate;


    /**
     * The start instant followed by alternating pause and resume instants, as millisecond strings.
     * An even count means paused. It reaches the database only through extraJson.
     */
    public ArrayList<String> timestamps = new ArrayList<String>(); //not save to database

    /**
     * Gives a fresh recording a random client key and the tracking status, and records its first
     * timestamp, which leaves the count odd (running).
     */
    public void setupNewTracking(){

        clientKey = UUID.randomUUID().toString();
        status = STATUS_TRACKING;


        startTime =  App.me.getCurrentTimestamp();
        timestamps.add(startTime);

        Common.d("[Route] Track Start: " + startTime);
    }

    /**
     * Holds GPS points and markers together; getTrackPoints and getMarkers split them by isMarker.
     * Like plannedRoute, it is stored only inside extraJson.
     */
    public ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
    public Route plannedRoute = new Route();

    public TrackingActivity(){


    }

    public void startTracking(){
        if (trackPoints!= null){
			int i = trackPoints.size();

        }


    }

    public boolean isPaused(){
        // An empty list counts as paused (0 is even). After setupNewTracking there is one entry
        // (running), and each pause or resume then flips the parity.
        return timestamps.size()%2 ==0;
    }

    public boolean isFinished(){
        return status.equals(STATUS_FINISHED);
    }

    public void actionPause(){
        // A finished activity returns to tracking before the new timestamp is appended.
        if (status.equalsIgnoreCase(TrackingActivity.STATUS_FINISHED))
            status= TrackingActivity.STATUS_TRACKING;
        timestamps.add(App.me.getCurrentTimestamp());

        // Saves App.me.currentTrackingActivity rather than this, so the change is stored only when
        // this object is that current activity.
        App.me.saveRecord(App.me.currentTrackingActivity);

    }

    public void actionResume(){
        if (status.equalsIgnoreCase(TrackingActivity.STATUS_FINISHED))
            status= TrackingActivity.STATUS_TRACKING;
        timestamps.add(App.me.getCurrentTimestamp());

        App.me.saveRecord(App.me.currentTrackingActivity);
    }

    public void actionStop(){
        // Repeats the last timestamp so the final interval closes at that instant, then marks the
        // activity finished.
        timestamps.add(timestamps.get(timestamps.size()-1));
        status=TrackingActivity.STATUS_FINISHED;


        App.me.saveRecord(App.me.currentTrackingActivity);
    }


    /**
     * Derives duration, distance and calories from the timestamps and points. Every failure is
     * caught and printed, which leaves the fields computed so far.
     */
    public void updateMeta(){
        try {


            try {
                updateMarkerServerLinks();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Common.e("updateMeta");

            // Works on a copy so that closing an open interval never changes the stored
            // timestamps.
            ArrayList<String> t = new ArrayList<String>(timestamps);

            // An odd count means the last interval is still open. It is closed at the last stored
            // timestamp if the activity is finished, otherwise at the current time.
            if (t.size() %2 ==1){

                if (isFinished()){
                    t.add(timestamps.get(timestamps.size() - 1));
                }else {
                    t.add(App.me.getCurrentTimestamp());
                }
            }

            long d = 0;

                // Sums each (start, end) pair. Example: [1000, 5000, 7000] while running at 9000
                // becomes [1000, 5000, 7000, 9000], giving 4000 + 2000 = 6000 ms.
                for (int i = 0; i <= t.size() - 2; i = i + 2) {
                    d = d + Long.parseLong(t.get(i+1)) - Long.parseLong(t.get(i));
                }


            duration = d;
            Common.e("updateMeta duration"+duration);

            //calculate distance

            Double dist = 0.0;
            // Adds calDistance between each pair of consecutive entries. Markers are still in
            // trackPoints here, so they take part in the sum.
            for (int index = 0; index < trackPoints.size(); ) {
                TrackPoint first = trackPoints.get(index);
                index ++;
                if (index<trackPoints.size()) {
                    TrackPoint second = trackPoints.get(index);
                    dist = dist + App.me.calDistance(first.latitude, first.longitude, second.latitude, second.longitude);
                }
            }


                distance = dist;


            // Calories are the distance times 80, rounded. Example: a distance of 2.6 gives 208.
            if (distance!=null)
                calories = Math.round(distance*80);
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * For each marker that still has a local image URI, builds the server photo path and the
     * thumbnail path. Both use the current user's id bucket, the user id and the file name from
     * the URI's last path segment.
     */
    public void updateMarkerServerLinks(){
        for (TrackPoint t: this.getMarkers()){
            if ((t.markerImageLocalUri!= null) && (t.markerImageLocalUri.length()>0)){
                Uri fileUri = Uri.parse(t.markerImageLocalUri);

                if (fileUri!= null){
                    t.markerImageServerUrl = "/uploads/users/" + UserManager.getUser().getUserIdPer1000()+"/" + UserManager.getUser().userId +"/upload/GPX/Photos/"+fileUri.getLastPathSegment();
                    t.markerImageServerThumbUrl = "/uploads/users/" + UserManager.getUser().getUserIdPer1000()+"/" + UserManager.getUser().userId +"/upload/GPX/.thumbs/"+fileUri.getLastPathSegment();
                }
            }
        }
    }




    /**
     * Clears the local URI of every marker whose local URI matches tp's, ignoring case.
     * hasAllMarkerPhotoUploaded then treats those markers as uploaded.
     */
    public void setMarkerUpdated(TrackPoint tp){
        for (TrackPoint t: trackPoints){
             if ((t.isMarker !=null)&&(t.isMarker)){
                    if ((t.markerImageLocalUri!= null) && (t.markerImageLocalUri.equalsIgnoreCase(tp.markerImageLocalUri))) {
                        Common.e("setMarkerUpdated uri " + t.markerImageServerUrl);

                        t.markerImageLocalUri=null;
                    }
            }
        }
    }


    public void prepareToSave(){
        prepareToSave(true);
    }

    public void prepareToSaveWithoutMeta(){
        prepareToSave(false);
    }

    /**
     * Packs the fields that have no column of their own into extraJson as one JSON map.
     * processFromDatabase reads them back by the same keys.
     */
    private void prepareToSave(boolean updateMeta){
        try {
            Common.e("prepareToSave");
            if (updateMeta)
                updateMeta();

            HashMap<String,Object> temp = new HashMap<String, Object>();
            temp.put("timestamps", timestamps);
            temp.put("plannedRoute",plannedRoute);
            temp.put("trackPoints",trackPoints); // it has all, including markers

            temp.put("nextRetryTimeStamp",nextRetryTimeStamp);
            temp.put("retry",retry);

            Gson gson = new Gson();
            extraJson = gson.toJson(temp);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processFromDatabase(){

        Gson gson = new Gson();
        // Gson reads nested values as generic maps, lists and doubles. Each value is therefore
        // turned back into JSON and parsed again as its real type.
        HashMap<String,Object> temp = gson.fromJson( extraJson, new TypeToken<HashMap<String,Object>>(){}.getType()) ;
        // A null or empty extraJson leaves every list and retry field as it is.
        if (temp == null)
            return;

        timestamps = (ArrayList<String>) temp.get("timestamps");

        Object obj = temp.get("plannedRoute");
        plannedRoute = gson.fromJson(gson.toJson(obj),new TypeToken<Route>(){}.getType()  );

        obj = temp.get("trackPoints");

        trackPoints = gson.fromJson(gson.toJson(obj),new TypeToken<ArrayList<TrackPoint>>(){}.getType()  );

        // The retry keys are optional, since prepareToSaveTitle writes JSON without them. When
        // they are missing, the current values are kept.
        if (temp.containsKey("nextRetryTimeStamp")) {
            obj = temp.get("nextRetryTimeStamp");
            // Numbers come back as doubles from the generic map, so a re-parse as Long restores
            // the integer type.
            nextRetryTimeStamp= gson.fromJson(gson.toJson(obj), new TypeToken<Long>() {
            }.getType());
        }
        if (temp.containsKey("retry")) {
            obj = temp.get("retry");
            retry = gson.fromJson(gson.toJson(obj), new TypeToken<Integer>() {
            }.getType());
        }
    }


    public String trackingDuration(){
        if (duration==0)
            return "0";
        return App.me.formatDuration(duration);
    }

    /**
     * Same as prepareToSave, but without the retry fields. If this JSON is later loaded, the retry
     * state in memory is left unchanged.
     */
    public void prepareToSaveTitle(){

        try {

            updateMeta();

             HashMap<String, Object> temp = new HashMap<String, Object>();
             temp.put("timestamps", timestamps);
             temp.put("plannedRoute", plannedRoute);
             temp.put("trackPoints", trackPoints); // it has all, including markers

             Gson gson = new Gson();
             extraJson = gson.toJson(temp);

         } catch (Exception e) {
             e.printStackTrace();
         }
     }

    public String trackingDistance(){
        if ((distance ==0))
            return "0";
        return App.me.formatDistance(distance);
    }

    /**
     * Reads the elevation of the last point in trackPoints, which may be a marker. An elevation of
     * exactly 0 is shown as not available.
     */
    public String trackingElevation(){
        TrackPoint last = trackingLastPoint();
        if (last.elevation==0)
            return App.appContext.getString(R.string.TXT_APP_NA);
        return App.me.formatElevation(last.elevation);
    }

    public String trackingPace(){

        // Pace here is a speed in km/h: distance × 1000 gives metres, and duration / 1000 gives
        // whole seconds because the division is on longs.
        if ((distance<=0)||(duration<=0))
            return "0";

        double v = distance*1000/(double)(duration/1000);

        // Converts metres per second to km/h. Example: 5 km in 1 800 000 ms gives 5000 / 1800 ≈
        // 2.78 m/s, which is 10 km/h.
        v = v*3600/1000;

        return App.me.formatDouble(v);
    }

    public String getEndTimeTimeStamp(){
        return ""+timestamps.get(timestamps.size()-1);
    }

    public String getEndTimeInHour(){
        try {
            Date d = new Date();
            // Adds the active duration, which excludes pauses, to the start instant. The result is
            // formatted in the device's default time zone.
            d.setTime(Long.parseLong(startTime) + duration);

            SimpleDateFormat s = new SimpleDateFormat("HH:mm");
            return s.format(d);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public String getStartTimeInHour(){
        try {
            Date d = new Date();
            d.setTime(Long.parseLong(startTime));

            SimpleDateFormat s = new SimpleDateFormat("HH:mm");
            return s.format(d);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    public String getStartTime(){
        try {
            Date d = new Date();
            d.setTime(Long.parseLong(startTime));

            SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy");
            return s.format(d);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public String getCaloriesInt(){
        if (distance == null)
            return "0";

        // Truncates instead of rounding as updateMeta does, so a distance of 2.6 shows 208 here,
        // and 2.61 shows 208 here while updateMeta stores 209.
        return    ""+((int) (distance * 80));
    }

    public String getCalories(){
        if (distance == null)
            return "0kcal";

        return    ((int) (distance * 80))+"kcal";
    }

    public String getDistance(){
        return App.me.formatDouble(distance)+"km";
    }

    /**
     * Type 0 chooses the info icon set and type 1 the plain set. A null or unknown difficulty
     * falls back to level 1, and any other type gets the level-1 info icon.
     */
    public int getDifficultyDrawable(int type){

        if (type==0){

            if (difficulty==null)
                return R.drawable.as_ic_browse_top_trail_difficulties_info_1;

           if (difficulty.equalsIgnoreCase("1"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_info_1;
            if (difficulty.equalsIgnoreCase("2"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_info_2;
            if (difficulty.equalsIgnoreCase("3"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_info_3;
            if (difficulty.equalsIgnoreCase("4"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_info_4;
            if (difficulty.equalsIgnoreCase("5"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_info_5;
            return  R.drawable.as_ic_browse_top_trail_difficulties_info_1;
        }else if (type==1){

            if (difficulty==null)
                return R.drawable.as_ic_browse_top_trail_difficulties_1;


            if (difficulty.equalsIgnoreCase("1"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_1;
            if (difficulty.equalsIgnoreCase("2"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_2;
            if (difficulty.equalsIgnoreCase("3"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_3;
            if (difficulty.equalsIgnoreCase("4"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_4;
            if (difficulty.equalsIgnoreCase("5"))
                return  R.drawable.as_ic_browse_top_trail_difficulties_5;
            return  R.drawable.as_ic_browse_top_trail_difficulties_1;
        }
        return R.drawable.as_ic_browse_top_trail_difficulties_info_1;
    }



    /**
     * Throws if trackPoints is empty.
     */
    public TrackPoint trackingLastPoint(){
        return trackPoints.get(trackPoints.size()-1);
    }

	public String getThumbPhoto(){
        if ((photo != null) &&(photo.length()>0)){
            // A photo already hosted by the static map service is returned as is.
            if (photo.contains("static.maps-host.example/static/"))
                  return photo;
            // A leading dot is dropped before the server base is added, and /Photos/ becomes
            // /.screen/. Example: ./a/Photos/x.jpg becomes SERVER_ + /a/.screen/x.jpg.
            if ((photo.length() >0) && (photo.substring(0,1).equalsIgnoreCase("."))){
                return ServerLink.SERVER_+photo.substring(1).replace("/Photos/","/.screen/");
            }
            return ServerLink.SERVER_+photo.replace("/Photos/","/.screen/");
        }

        // With no photo, falls back to a map image generated from serverKey.
        return getStaticPhoto();
	}

    public String getStaticPhoto(){
        return this.getStaticPhoto(100);
    }

    public String getStaticPhoto(int height) {
        // The height is given in dp and converted to pixels; the image is chosen by the activity's
        // serverKey.
        return "http://static.maps-host.example/static/?height=" + App.dpToPx(height) + "&type=Activity&aid=" + serverKey;
    }

    public String getStaticPhotoSquare(int size){
        return "http://static.maps-host.example/static/?height="+ App.dpToPx(size)+"&width="+ App.dpToPx(size) +"&type=Activity&aid="+serverKey;
    }

	
	public  ArrayList<TrackPoint> getTrackPoints(){
        ArrayList<TrackPoint> result = new ArrayList<TrackPoint>();
        for (TrackPoint t: trackPoints) {

            // Skips exactly the points whose isMarker is true; points with a null flag are kept as
            // GPS points.
            if ((t.isMarker !=null)&&((t.isMarker==null)||(t.isMarker==true))) //skip markers
                continue;
            result.add(t);
        }
        return  result;
    }

    public double getPaceAt(int index){
        ArrayList<TrackPoint> trackingPoint = this.getTrackPoints();
        // Index 0 has no previous point, so its pace is 0, as is any index past the end.
        if ((index>=trackingPoint.size()) || (index==0))
            return 0;

        TrackPoint before = trackingPoint.get(index-1);
        TrackPoint now = trackingPoint.get(index);

        // Distance divided by the elapsed time in hours (milliseconds / 3 600 000). Example: 1 km
        // over 600 000 ms gives 1 / (1/6) = 6.
        return  App.me.calDistance(now.latitude,now.longitude,before.latitude,before.longitude)/((now.timestamp - before.timestamp)/60.0/60.0/1000.0);
    }

    public double getPaceAtRange(int start,int end) {
        ArrayList<TrackPoint> trackingPoint = this.getTrackPoints();
        // Only end is range-checked; start is used as given.
        if ((end >= trackingPoint.size()) || (end <= 0))
            return 0;

        TrackPoint before = trackingPoint.get(start);
        TrackPoint now = trackingPoint.get(end);

        return  App.me.calDistance(now.latitude,now.longitude,before.latitude,before.longitude)/((now.timestamp - before.timestamp)/60.0/60.0/1000.0);
    }

    public ArrayList<TrackPoint> getMarkers(){
        ArrayList<TrackPoint> result = new ArrayList<TrackPoint>();
        for (TrackPoint t: trackPoints) {

            if ((t.isMarker !=null)&&(t.isMarker==true)) //only markers
                result.add(t);
        }
        return  result;
    }

    /**
     * i counts markers only, not positions in trackPoints. k rises on every marker, so at most one
     * point is removed.
     */
    public void removeMarker(int i){

        int k=0;
        for (int ii = 0; ii< trackPoints.size();ii++){
            TrackPoint t = trackPoints.get(ii);
            if ((t.isMarker !=null)&&(t.isMarker==true)) //count markers only
            {

                if (i==k){
                    trackPoints.remove(ii);
                }
                k++;
            }
        }
    }

    public  void updateMarker(TrackPoint m){
        for (int ii = 0; ii< trackPoints.size();ii++){
            TrackPoint t = trackPoints.get(ii);

            // A thumbnail URL is mapped back to the full-photo path. Example:
            // /upload/GPX/.thumbs/x becomes /upload/GPX/Photos/x, matching the URL that
            // updateMarkerServerLinks sets. The first match is then replaced by m.
            String pattern = m.markerImageServerUrl;
            if ((m.markerImageServerUrl!=null)&& (m.markerImageServerUrl.contains(".thumbs")))
                pattern =  pattern.replace(".thumbs", "Photos");

            if ((t.markerImageServerUrl!= null) && (pattern !=null) && (t.markerImageServerUrl.equalsIgnoreCase(pattern))) {
                trackPoints.set(ii,m);
                break;
            }
        }

    }

    /**
     * True only when every marker has a server URL and no pending local URI. With no markers it is
     * true.
     */
    public boolean hasAllMarkerPhotoUploaded(){
        for (TrackPoint tp: this.getMarkers()) {
            if ((tp.markerImageServerUrl == null) || (tp.markerImageServerUrl.equalsIgnoreCase(""))) {
                return false;
            }
            if ((tp.markerImageLocalUri != null) && (tp.markerImageLocalUri.length() > 0)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The box covers markers as well as GPS points.
     */
    public BoundingBox getBoundingBox(){
        ArrayList<GeoPoint> gp = new ArrayList<GeoPoint>();
        for (TrackPoint t: trackPoints) {
            gp.add(t.toGetPoint());
        }
        return BoundingBox.fromGeoPointsSafe(gp );
    }

    public void debug(){
        Common.d("[Route] : "+id +":"+ this.serverKey + ":"+this.clientKey+":"+this.title+":"+this.description+":"+this.duration+":"+this.distance+":"+this.status+":"+ App.me.formatTimestamp(this.startTime));
        Common.d("[Route] trackingRoute Points count: "+trackPoints.size());
    }


    /**
     * Server times are in seconds. Appending "000" and multiplying by 1000 converts them to the
     * milliseconds used locally, so a start time of "1234" becomes "1234000". calories must hold a
     * number, or Long.parseLong throws.
     */
    public static  TrackingActivity createRecordFromServerRecord(ServerRecord sr){
        TrackingActivity t;

        t = new TrackingActivity();

        t.status = STATUS_SERVER_RECORD;
        t.avator = sr.avator;

        t.description = sr.description;
        t.title =  sr.title;

        t.startTime = sr.startTime + "000";

        t.serverKey = sr.activityId;

        t.district = sr.districts;

        t.duration = sr.duration*1000L;
        t.distance = sr.covertDistance();
        t.calories = Long.parseLong(sr.calories);
        t.privacy = sr.privacy;
        t.participants = sr.participants;
        t.difficulty = sr.difficulty;
        t.ownerId = sr.ownerId;

        t.ownerName = sr.name;

        t.markers = sr.markers;
        t.isEditorChoice = sr.isEditorChoice;

        t.tags = sr.tags;
        t.photo = sr.photo;
        t.lastUpdate = sr.lastUpdate;
        t.eid = sr.eventId;
        return t;
    }

    /**
     * Splits on commas, keeps the first copy of each name in order, and joins them again. Example:
     * "A,B,A" becomes "A,B" before bindDistrict. Any exception, including a null district, gives
     * "".
     */
    public String getDistricts(){
        try {
            ArrayList<String> districtStrings = new ArrayList<String>();
            for (String d : district.split(",")) {
                if (!districtStrings.contains(d.replace(",", ""))){
                    districtStrings.add(d.replace(",", ""));
                }

            }

            String districtString = "";
            for (String s: districtStrings){
                if (districtString.equalsIgnoreCase("")){
                    districtString = s;
                }else{
                    if (districtStrings.indexOf(s)== districtStrings.size()-1){
                        districtString = districtString + ","+s;
                    }else {
                        districtString = districtString + "," + s;
                    }
                }
            }
            districtString= Common.bindDistrict(districtString);
            return districtString;
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Shares the updated object's list instead of copying it.
     */
    public void updateActivity(TrackingActivity updated){
        status = updated.status;
        trackPoints = updated.trackPoints;
    }

    /**
     * The markers are flagged and put at the front of t. a.trackPoints is t itself, so the
     * caller's list is changed too.
     */
    public static  TrackingActivity updateActivityFromGPX(TrackingActivity a,ArrayList<TrackPoint> t,ArrayList<TrackPoint> markers,String photoLink){
        a.status = STATUS_SERVER_RECORD;
        a.trackPoints = t;


        for(TrackPoint tp: markers){
            tp.isMarker =true;
        }
        a.trackPoints.addAll(0,markers);

        return a;
    }



    /**
     * Copies the points into the existing list, so other references to this.trackPoints see the
     * new content.
     */
    public void updateActivityFromGPX(TrackingActivity track){
        if (track==null)
            return;

        trackPoints.clear();
        trackPoints.addAll(track.trackPoints);
    }

    public boolean isMyActivity(){
        if (ownerId == null)
            return false;

        // ownerId is turned into a string and compared to the signed-in user's id, ignoring case.
        if ((UserManager.isUserValid())&&(Common.convertAllTypeToString(ownerId).equalsIgnoreCase(UserManager.getUser().userId)))
            return true;
        return false;
    }


    @Override
    public Object clone(){
        try{
            return super.clone();
        }catch(CloneNotSupportedException e){
            System.out.println ("Cloning not allowed.");
            return this;
        }

    }


    public String getAvator(){
        if (avator!=null){
            // As in getThumbPhoto, a leading dot is removed before the server base is added. A
            // null avator gives "".
            if ((avator.length() > 0)&& (avator.substring(0,1).equalsIgnoreCase("."))) {
                return ServerLink.SERVER_ + avator.substring(1);
            }

            return ServerLink.SERVER_ + avator;
        }
        return "";
    }


    public boolean isAllocatedToEvent(){
        if (eid == null)
            return false;
        if (eid.length()==0)
            return false;
        return true;
    }

    public String getAllocatedEventId(){
        return eid;
    }


    /**
     * The owner can always view. Others can view unless isPrivate is true, and a null isPrivate
     * counts as public.
     */
    public boolean canView(){
        if (isMyActivity()){
            return true;
        }else{
            if (isPrivate==null){
                return true;
            }else{
                if (isPrivate==true)
                    return false;
                else
                    return true;
            }
        }
    }


   /**
    * Every record is converted but only the last one is returned. With an empty list the result is
    * null.
    */
   public static  TrackingActivity  getTrackingActivity(String json){
       List<ServerRecord> srs = new Gson().fromJson(json, new TypeToken<List<ServerRecord>>(){}.getType());
       TrackingActivity result = null;
       for (ServerRecord sr: srs){
           result = createRecordFromServerRecord(sr);
       }


       return  result;
   }

    /**
     * Kept only in memory; it is neither a column nor part of extraJson.
     */
    private List<UserLocation> userLocations = new ArrayList<UserLocation>();
public void saveUserLocations(List<UserLocation> tls){
    userLocations.clear();
    userLocations.addAll(tls);
}
public List<UserLocation> getUserLocations(){
    return userLocations;
}

    /**
     * Accepts either the localised label or the raw lower-case word and returns the server code,
     * with PUBLIC as the default.
     */
    public static String getPrivacyFor(Context con, String a){
        String pri = con.getResources().getString(R.string.TXT_SETTING_Private);
        String fri = con.getResources().getString(R.string.TXT_EVENT_Friends_Only);

        if (a.equalsIgnoreCase(pri) || a.equals("private")){
            return "PRIVATE";
        }else if (a.equalsIgnoreCase(fri) || a.equals("friends")){
            return "FRIENDS";
        }
        return "PUBLIC";
    }

    /**
     * Maps a localised participant label to its count string; any other label, including "alone",
     * gives "1".
     */
    public static String getParticipantsFor(Context con,String a){
        String two = con.getResources().getString(R.string.TXT_TRACK_Two_People);
        String four = con.getResources().getString(R.string.TXT_TRACK_Four_People_Or_Less);
        String ten = con.getResources().getString(R.string.TXT_TRACK_Ten_People_Or_Less);
        String twenty = con.getResources().getString(R.string.TXT_TRACK_Twenty_People_Or_Less);

        if(a.equalsIgnoreCase(two)){
            return "2";

        }else if (a.equalsIgnoreCase(four)){
            return "4";

        }else if(a.equalsIgnoreCase(ten)){
            return "10";

        }else if (a.equalsIgnoreCase(twenty)){
            return "20";

        }
        return "1";
    }

    public static String getPrivacyCodeFor(String privacy){
        if (privacy.equalsIgnoreCase("private"))
            return "PRIVATE";
        else if (privacy.equalsIgnoreCase("friends")) {
            return "FRIENDS";
        }else
            return "PUBLIC";
    }

    public int getPrivacyLabel(){

        // A missing privacy is filled from the saved preference, or "public" if there is none, and
        // is stored in the field. An exact lower-case match returns at once, and any other value
        // goes to the case-insensitive checks below.
        if (privacy==null){
            privacy = App.me.getPref(App.PREF_PRIVACY);
            if (privacy==null){
                privacy = "public"; //default is public
            }

            switch(privacy){
                case "private":
                    return R.string.TXT_SETTING_Private;
                case "friends":
                    return R.string.TXT_EVENT_Friends_Only;
                case "public":
                    return R.string.TXT_SETTING_Public;
            }

        }

        if (privacy.equalsIgnoreCase("private")) {
            return R.string.TXT_SETTING_Private;
        }else if (privacy.equalsIgnoreCase("friends")) {
            return R.string.TXT_EVENT_Friends_Only;
        }else {
            return R.string.TXT_SETTING_Public;
        }
    }


    public int getParticipantsLabel(){

        // A missing count is stored as "1", which shows as the alone label.
        if (participants==null){
            participants= "1";
        }

        if (participants.equalsIgnoreCase("2")) {
            return R.string.TXT_TRACK_Two_People;
        }
        else if (participants.equalsIgnoreCase("4")) {
            return R.string.TXT_TRACK_Four_People_Or_Less;
        }
        else if (participants.equalsIgnoreCase("10")) {
            return R.string.TXT_TRACK_Ten_People_Or_Less;
        }
        else if (participants.equalsIgnoreCase("20")) {
            return R.string.TXT_TRACK_Twenty_People_Or_Less;
        }
        else {
            return R.string.TXT_TRACK_Alone;
        }
    }





    /**
     * Unlike isAllocatedToEvent, an event id of "0" also counts as no event here.
     */
    public boolean isCraeteFromEvent(){
        if (TextUtils.isEmpty(eid))
            return false;

        if (eid.equals("0"))
            return false;

        return true;
    }

    public int getGeneratedId(){
        return id;
    }

}
