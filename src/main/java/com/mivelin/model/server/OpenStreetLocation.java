/*
 * Holds one place search result, with its coordinates kept as strings, and turns them into a
 * GeoPoint or into a distance from a device location.
 */
package com.mivelin.model.server;

import android.location.Location;

import com.mivelin.app.App;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class OpenStreetLocation implements Serializable {

    public static final int MAX_DIFF_IN_KM = 500;
    public String display_name;
    public String lat;
    public String lon;
    public String searchLocation;


    /**
     * display_name must be non-null.
     */
    public String getDisplay() {
        return display_name.trim();
    }

    /**
     * Returns null when either coordinate is missing or unparseable.
     */
    public GeoPoint getGeoPoint() {
        try {
            return new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lon));
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * A null location gives 0; unlike getGeoPoint, parse errors are thrown to the caller.
     */
    public double getDistanceInKM(Location loc) {
        if (loc == null)
            return 0;
        double llat = Double.parseDouble(lat);
        double llon = Double.parseDouble(lon);
        return App.me.calDistance(llat, llon, loc.getLatitude(), loc.getLongitude());
    }
}
