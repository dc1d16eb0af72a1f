/*
 * Holds one map incident that is stored locally through ORMLite column fields and is also built
 * from server records. createFromIncidentPoint copies a server record into a new instance and
 * turns its photo names into server thumbnail paths. Before a save, prepareToSave appends server
 * paths for local images and packs the three image lists, coordinates and retry timestamp into
 * extraJson. After a load, processFromDatabase unpacks them again. The image getters prefix
 * ServerLink.SERVER_ to the stored relative paths and drop a leading dot.
 */
package com.mivelin.model.server;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.UserManager;
import com.mivelin.model.IncidentPointServer;
import com.mivelin.model.LocationPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class IncidentPoint extends LocationPoint {
    /**
     * Values for the status column; setUploadReady assigns the first one.
     */
    public static String STATUS_READY_TO_UPLOAD = "STATUS_READY_TO_UPLOAD";
    public static String STATUS_SERVER_WAIT_PHOTO = "STATUS_SERVER_WAIT_PHOTO";
    public static String STATUS_SERVER_RECORD = "STATUS_SERVER_RECORD";

    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    public Long incidentTime;
    @DatabaseField
    public String incidentIconType;
    @DatabaseField
    public String incidentIconPath;
    @DatabaseField
    public String incidentTitle;
    @DatabaseField
    public String incidentrDesc;
    @DatabaseField
    public String ownerId;
    @DatabaseField
    public String extraJson;
    /**
     * These three lists have no column of their own and survive storage only inside extraJson.
     */
    public ArrayList<String> incidentImageLocalUriList;
    public ArrayList<String> incidentImageServerUrlList;
    public ArrayList<String> incidentUpdateLocalList;

    @DatabaseField
    public String incidentTypeId;
    @DatabaseField
    public String update;

    /**
     * Filled from server records only; none of the four fields below is stored in the database.
     */
    public String trackStatus;
    public int trackingCount;

    public String delegateAvator;
    public String delegateName;

    @DatabaseField
    public String incidentCategoryType;

    @DatabaseField
    public String status = "";

    @DatabaseField
    public String serverKey = "";
    @DatabaseField
    public Integer retry = 0;

    /**
     * Has no column and is stored through extraJson, so it is kept only when prepareToSave runs
     * before a save.
     */
    public long nextRetryTimeStamp = 0;


    /**
     * Stores milliseconds, as the server's times are read.
     */
    public IncidentPoint() {
        //set the incident time
        incidentTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Skips the no-argument constructor, so incidentTime stays null and getIncidentTime falls back
     * to its not-available text.
     */
    public IncidentPoint(String iconType, String iconPath) {
        incidentIconType = iconType;
        incidentIconPath = iconPath;
    }

    public static IncidentPoint createFromIncidentPoint(IncidentPointServer serverPoint) {
        IncidentPoint update = new IncidentPoint();
        update.incidentImageServerUrlList = new ArrayList<String>();

        update.incidentrDesc = serverPoint.description;

        // A positive count drops by one, so "3" becomes 2 while "0" stays 0; a non-numeric value
        // throws NumberFormatException, which is not caught here.
        if (serverPoint.trackingCount != null) {
            update.trackingCount = Integer.parseInt(serverPoint.trackingCount);
            if (update.trackingCount > 0) {
                update.trackingCount--;
            }
        }

        // Both coordinates must parse as numbers; a null or non-numeric value throws out of this
        // method.
        update.latitude = Double.parseDouble(serverPoint.latitude);
        update.longitude = Double.parseDouble(serverPoint.longitude);
        update.ownerId = serverPoint.ownerId;
        update.delegateAvator = serverPoint.delegateAvator;
        update.delegateName = serverPoint.delegateName;
        update.trackStatus = serverPoint.trackStatus;
        try {
            // Appending "000" turns server seconds into milliseconds, so "12" becomes 12000. If
            // parsing fails, the constructor's current time is kept.
            update.incidentTime = Long.parseLong(serverPoint.incidentTime + "000");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (serverPoint.photoList != null) {
            ArrayList<String> linkPhoto = serverPoint.getPhotoList();
            update.incidentImageServerUrlList.addAll(linkPhoto);
        }
        // The single photo field is used only when photoList added nothing.
        if (serverPoint.photo != null && update.incidentImageServerUrlList.size() == 0) {
            update.incidentImageServerUrlList.add(serverPoint.photo);
        }
        for (int ii = 0; ii < update.incidentImageServerUrlList.size(); ii++) {
            // Paths that already contain "uploads" point to the thumbnail folder by swapping
            // "/Photos/" for "/.thumbs/". Any other entry is taken as a bare file name, so "a.jpg"
            // becomes "/uploads/users/" + per-1000 id + "/" + ownerId +
            // "/upload/GPX/.thumbs/a.jpg".
            if (update.incidentImageServerUrlList.get(ii).contains("uploads")) {
                update.incidentImageServerUrlList.set(ii, update.incidentImageServerUrlList.get(ii).replace("/Photos/", "/.thumbs/"));

            } else {
                update.incidentImageServerUrlList.set(ii, "/uploads/users/" + serverPoint.getUserIdPer1000() + "/" + serverPoint.ownerId + "/upload/GPX/.thumbs/" + update.incidentImageServerUrlList.get(ii));
            }
        }
        update.serverKey = serverPoint.id;
        update.incidentIconType = serverPoint.typeName;
        update.incidentTypeId = serverPoint.incidentTypeId;
        return update;
    }

    /**
     * extraJson must hold a JSON object, or jsonObj is null and the first get throws. A missing
     * list key leaves that list null. nextRetryTimeStamp is restored when its key is present.
     */
    public void processFromDatabase() {
        //parse extraJson
        Gson gson = new Gson();
        HashMap<String, Object> jsonObj = gson.fromJson(extraJson, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        incidentImageLocalUriList = gson.fromJson(gson.toJson(jsonObj.get("incidentImageLocalUriList")), new TypeToken<ArrayList<String>>() {
        }.getType());
        incidentImageServerUrlList = gson.fromJson(gson.toJson(jsonObj.get("incidentImageServerUrlList")), new TypeToken<ArrayList<String>>() {
        }.getType());
        incidentUpdateLocalList = gson.fromJson(gson.toJson(jsonObj.get("incidentUpdateLocalList")), new TypeToken<ArrayList<String>>() {
        }.getType());
        if (jsonObj.containsKey("longitude")) {
            longitude = gson.fromJson(gson.toJson(jsonObj.get("longitude")), new TypeToken<Double>() {
            }.getType());

        }
        if (jsonObj.containsKey("latitude")) {
            latitude = gson.fromJson(gson.toJson(jsonObj.get("latitude")), new TypeToken<Double>() {
            }.getType());
        }
        // Gson reads numbers in an Object map as Double, so the value is tested as a Number and
        // truncated to a long.
        if (jsonObj.get("nextRetryTimeStamp") instanceof Number) {
            nextRetryTimeStamp = ((Number) jsonObj.get("nextRetryTimeStamp")).longValue();
        }

    }

    /**
     * Must run before each save, because extraJson is the only stored copy of the lists,
     * coordinates and retry timestamp.
     */
    public void prepareToSave() {
        updateMetaForServerLinks();
        Gson gson = new Gson();
        HashMap<String, Object> jsonObj = new HashMap<String, Object>();
        jsonObj.put("incidentImageLocalUriList", incidentImageLocalUriList);
        jsonObj.put("incidentImageServerUrlList", incidentImageServerUrlList);
        jsonObj.put("incidentUpdateLocalList", incidentUpdateLocalList);
        jsonObj.put("latitude", latitude);
        jsonObj.put("longitude", longitude);
        jsonObj.put("nextRetryTimeStamp", nextRetryTimeStamp);



        extraJson = gson.toJson(jsonObj);
    }

    /**
     * Appends a full Photos path for each non-empty local URI, using its last path segment under
     * the signed-in user's folder. Both lists must be non-null. Existing entries are not checked,
     * so each call adds the paths again.
     */
    public void updateMetaForServerLinks() {
        for (String ur : incidentImageLocalUriList) {
            if (ur != null && ur.length() > 0) {
                Uri uri = Uri.parse(ur);
                if (uri != null)
                    incidentImageServerUrlList.add("/uploads/users/" + UserManager.getUser().getUserIdPer1000() + "/" + UserManager.getUser().userId + "/upload/GPX/Photos/" + uri.getLastPathSegment());
            }
        }
    }

    public void setUploadReady() {
        status = STATUS_READY_TO_UPLOAD;
    }

    /**
     * False when no user is valid. The owner id is compared without regard to case, and a null
     * ownerId gives false.
     */
    public boolean isMe() {
        if (!UserManager.isUserValid())
            return false;
        if (UserManager.getUser().userId.equalsIgnoreCase(ownerId))
            return true;
        return false;
    }

    public String getIncidentTime() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            // Unboxing a null incidentTime throws here; the catch turns that into the
            // not-available string.
            Date dt = new Date(incidentTime);
            return dateFormat.format(dt);
        } catch (Exception ex) {

        }
        return App.appContext.getString(R.string.TXT_APP_NA);
    }

    /**
     * Returns an empty string for a null or empty list. A leading dot is dropped, so "./a.jpg"
     * becomes SERVER_ + "/a.jpg".
     */
    public String getFirstImage() {

        if (incidentImageServerUrlList == null || incidentImageServerUrlList.size() <= 0)
            return "";

        String pp = incidentImageServerUrlList.get(0);
        if (pp.length() > 0 && pp.substring(0, 1).equalsIgnoreCase(".")) {
            return ServerLink.SERVER_ + pp.substring(1);
        }
        return ServerLink.SERVER_ + pp;
    }

    /**
     * Returns an empty string when pos is at or past the end of the list; pos must not be
     * negative.
     */
    public String getImageByPos(int pos) {

        if (incidentImageServerUrlList == null || incidentImageServerUrlList.size() <= pos)
            return "";

        String pp = incidentImageServerUrlList.get(pos);
        if (pp.length() > 0 && pp.substring(0, 1).equalsIgnoreCase(".")) {
            return ServerLink.SERVER_ + pp.substring(1);
        }
        return ServerLink.SERVER_ + pp;
    }

    /**
     * Counts as uploaded only when no local URI remains; a null list counts as empty.
     */
    public boolean hasAllPhotoUploaded() {
        if (incidentImageLocalUriList == null)
            return true;
        if (incidentImageLocalUriList.size() > 0)
            return false;
        return true;
    }

    /**
     * Builds a new list and leaves the field unchanged; each entry is prefixed as in
     * getImageByPos. The field must be non-null.
     */
    public ArrayList<String> getIncidentImageServerUrlList() {
        ArrayList<String> results = new ArrayList<String>();
        for (String pp : incidentImageServerUrlList) {
            if (pp.length() > 0 && pp.substring(0, 1).equalsIgnoreCase(".")) {
                results.add(ServerLink.SERVER_ + pp.substring(1));
            } else
                results.add(ServerLink.SERVER_ + pp);
        }
        return results;
    }

    /**
     * A path with a leading dot only loses that dot; any other path has "/Photos/" swapped for
     * "/.screen/". A null avatar gives the bare server prefix.
     */
    public String getAvator() {

        if (delegateAvator != null) {
            if (delegateAvator.length() > 0 && delegateAvator.substring(0, 1).equalsIgnoreCase(".")) {
                return ServerLink.SERVER_ + delegateAvator.substring(1);
            }
            return ServerLink.SERVER_ + delegateAvator.replace("/Photos/", "/.screen/");
        }
        return ServerLink.SERVER_;
    }
}
