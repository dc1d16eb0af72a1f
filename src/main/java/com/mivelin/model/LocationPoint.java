package com.mivelin.model;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;

/**
 * A position in degrees, with elevation in metres (0 means no data) and an optional name. Base of
 * the route, track, interest and incident points.
 */
public class LocationPoint implements Cloneable, Serializable {
    public double latitude;
    public double longitude;
    public double elevation;
    public String name;

    public LocationPoint() {
    }

    /**
     * Takes latitude and longitude; the GeoPoint's altitude is not copied.
     */
    public LocationPoint(GeoPoint point) {
        this.latitude = point.getLatitude();
        this.longitude = point.getLongitude();
    }

    public GeoPoint toGetPoint() {
        return new GeoPoint(latitude, longitude);
    }

    /**
     * A shallow copy of the same class. Public, so points can be copied from any package.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * "latitude,longitude", e.g. "22.3,114.1": joined with commas, a list of points gives the
     * latLngCollection of the elevation request.
     */
    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
