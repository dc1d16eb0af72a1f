/* Stand-in for osmbonuspack's Road (not served by any registry): the outcome of one routing request. */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * A routed path: its status and the points it runs through, in order.
 */
public class Road {

    /** The route was found; mRouteHigh holds its points. */
    public static final int STATUS_OK = 0;
    /** No route was found. */
    public static final int STATUS_INVALID = 1;

    /** STATUS_OK or STATUS_INVALID; a new road is invalid until a route is put in it. */
    public int mStatus = STATUS_INVALID;

    /** The points of the path, from start to end. */
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
}
