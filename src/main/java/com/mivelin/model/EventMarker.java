/*
 * Carries a marker that an event's server response supplies and converts it into marker
 * TrackPoints. Along the way it parses the string coordinates and time, and it builds the marker's
 * photo URL.
 */
package com.mivelin.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.app.ServerLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventMarker implements Serializable {

    public String lastUpdate;
    public String markerId;
    public String activityId;
    public String ownerId;
    public String name;
    public String avator;
    public String latitude;
    public String longitude;
    public String markerTime;
    public String markerType;
    public String markerTypeName;
    public String markerTypeIcon;
    public String description;
    public String title;
    public String trailId;
    public String userName;
    private String photo;

    public TrackPoint toTrackPoint(){

        TrackPoint trackPoint = new TrackPoint();
        // The marker type, type name and icon map to the TrackPoint's category, icon type and icon
        // path.
        trackPoint.markerCategoryType = markerType;
        trackPoint.markerIconType = markerTypeName;
        trackPoint.markerIconPath = markerTypeIcon;
        trackPoint.markerDesc = description;
        // latitude, longitude and markerTime must be numeric strings, or parsing throws.
        trackPoint.latitude = Double.parseDouble(latitude);
        trackPoint.longitude = Double.parseDouble(longitude);
        trackPoint.markerImageServerUrl = photo;
        trackPoint.uploaded = true;
        trackPoint.isMarker = true;
        trackPoint.ownerId = ownerId;
        // markerTime is scaled by 1000, so 1700000000 becomes 1700000000000.
        trackPoint.timestamp = Long.parseLong(markerTime) * 1000L;

        return trackPoint;
    }


    public static List<TrackPoint> toTrackPoints(List<EventMarker> eventMarkers){

        List<TrackPoint> trackPoints = new ArrayList<>();

        // The input list must be non-null. Points come out in the same order as the markers.
        for(EventMarker eventMarker : eventMarkers){
            trackPoints.add(eventMarker.toTrackPoint());
        }

        return trackPoints;
    }

    public static List<EventMarker> toEventMarkers(String jsonString){
        // A JSON null input yields null, not an empty list.
        return new Gson().fromJson(jsonString, new TypeToken<List<EventMarker>>() {
        }.getType());
    }

    public String getThumbnailPhoto() {
        // A null photo gives an empty string. Otherwise every "./" is removed and SERVER_PREFIX is
        // prepended, so "./Photos/a.jpg" becomes SERVER_PREFIX + "Photos/a.jpg".
        if(photo == null)
            return "";
        return ServerLink.SERVER_PREFIX + photo.replace("./", "");
    }
}
