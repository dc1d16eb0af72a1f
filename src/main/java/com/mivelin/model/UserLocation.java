/*
 * A friend's last known position, parsed from a JSON array. Getters build an avatar URL, format
 * the last-seen time and turn the string coordinates into an osmdroid GeoPoint.
 */
package com.mivelin.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.app.ServerLink;

import java.text.SimpleDateFormat;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class UserLocation {

    public String userId;
    public String lastLat;
    public String lastLon;
    public String friendAt;
    public String unfriendAt;
    public String lastSeen;
    public String name;

    private String avator;

    /**
     * Returns Gson's result directly, so empty input gives null rather than an empty list.
     */
    public static List<UserLocation> getUserLocations(String contentString) {
        return new Gson().fromJson(contentString, new TypeToken<List<UserLocation>>() {
        }.getType());
    }
    /**
     * Only a "./" prefix switches to SERVER_PREFIX, and every "./" in the path is removed.
     */
    public String getAvator(){
        if(avator == null)
            return ServerLink.SERVER_;
        if(avator.startsWith("./"))
            return ServerLink.SERVER_PREFIX + avator.replace("./", "");
        else
            return ServerLink.SERVER_ + avator;
    }
    /**
     * lastSeen is epoch seconds, formatted in the default zone and locale and lowercased, for
     * example "3:05 pm". Non-numeric text throws.
     */
    public String getLastSeen(){
        if(TextUtils.isEmpty(lastSeen))
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        return sdf.format(Long.parseLong(lastSeen) * 1000).toLowerCase();
    }
    /**
     * Returns null if either coordinate is missing. Non-numeric text throws NumberFormatException.
     */
    public GeoPoint getGeoPoint(){
        if(lastLat == null || lastLon == null)
            return null;
        return new GeoPoint(Double.parseDouble(lastLat),Double.parseDouble(lastLon));
    }

}
