package com.mivelin.util.gpx;

import com.mivelin.model.InterestPoint;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.Route;
import com.mivelin.model.RoutePoint;
import com.mivelin.model.TrackPoint;

import java.util.ArrayList;

/**
 * Reads the GPX that TrackingGPXFormatter.createRoute writes into a Route: each trkpt becomes a
 * route point, each wpt an interest point (name, desc, sym, catIcon, photo, thumb). The first and
 * last route points become the route's start and end.
 */
public class GpxRouteParser {

    public Route parseXMLString(String gpx) {
        ArrayList<LocationPoint> routePoints = new ArrayList<>();
        ArrayList<InterestPoint> interestPoints = new ArrayList<>();
        // The activity parser reads the same elements; its markers are the waypoints.
        for (TrackPoint point : new GpxActivityParser().parseXMLString(gpx).trackPoints) {
            if (point.isMarker != null && point.isMarker) {
                InterestPoint interestPoint = InterestPoint.createInterestPointFromTrackPointMarker(point);
                interestPoint.interestrDesc = point.markerDesc;
                interestPoint.interestIconPath = point.markerIconPath;
                interestPoint.interestImageServerThumbUrl = point.markerImageServerThumbUrl;
                // The GPX comes from the server, so its points are uploaded: their photos are
                // loaded from the server URL.
                interestPoint.uploaded = true;
                interestPoints.add(interestPoint);
            } else {
                RoutePoint routePoint = new RoutePoint();
                routePoint.latitude = point.latitude;
                routePoint.longitude = point.longitude;
                routePoints.add(routePoint);
            }
        }
        return Route.updateRouteFromGPX(new Route(), routePoints, interestPoints, "");
    }
}
