/* Stand-in for osmbonuspack's RoadManager (not served by any registry): turns a road into a map overlay. */
package org.osmdroid.bonuspack.routing;

import org.osmdroid.views.overlay.Polyline;

/**
 * Builds map overlays for roads.
 */
public class RoadManager {

    /**
     * A polyline through the road's points (mRouteHigh), in order.
     */
    public static Polyline buildRoadOverlay(Road road) {
        Polyline polyline = new Polyline();
        polyline.setPoints(road.mRouteHigh);
        return polyline;
    }
}
