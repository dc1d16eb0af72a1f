/*
 * Shows a single location marker on an osmdroid map, either for a searched place or for the
 * current position, and can rotate the current-position marker. Both draw methods call
 * removeAllMarkers first, which removes the search markers and locateMarker alike. As a result,
 * only the most recently drawn marker stays on the map.
 */
package com.mivelin.widget.map;

import android.graphics.drawable.Drawable;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.model.server.OpenStreetLocation;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapMarkerLocateViewHolder extends MapMarkerViewHolder {



    public interface OnMarkerEventCallback {
        void onMarkerClicked(IncidentPoint incidentPoint);
    }

    OnMarkerEventCallback callback;
    ArrayList<MapMarkerOverlay> incidentSearchMarker = new ArrayList<>();
    MapMarkerOverlay locateMarker;

    public MapMarkerLocateViewHolder() {
    }

    public MapMarkerLocateViewHolder(OnMarkerEventCallback callback) {
        this.callback = callback;
    }


    public void drawIncidentSearchPoints(MapView mapView, OpenStreetLocation point) {
        removeAllMarkers(mapView);
        MapMarkerOverlay interestMarker = drawSearchIncidentPoint(mapView, point);
        incidentSearchMarker.add(interestMarker);
        mapView.invalidate();
    }

    /**
     * A null point returns before anything is removed, so the marker already shown stays on the
     * map.
     */
    public void drawCurrentPoint(MapView mapView, GeoPoint point) {

        if (point == null)
            return;
        removeAllMarkers(mapView);
        locateMarker = drawCurrentPointMarker(mapView, point);
        mapView.invalidate();
    }


    /**
     * The 0.5, 0.5 anchor centres the icon on the point. It has no info window, so tapping it
     * shows no bubble.
     */
    public MapMarkerOverlay drawCurrentPointMarker(MapView mapView, GeoPoint point) {

        MapMarkerOverlay marker = new MapMarkerOverlay(mapView);
        marker.setType(MapMarkerOverlay.MARKER_MARKER);
        marker.setPosition(point);
        Drawable image = App.me.getResources().getDrawable(R.drawable.as_ic_incident_point2);
        marker.setAnchor(0.5f, 0.5f);
        marker.setIcon(image);
        marker.setInfoWindow(null);
        mapView.getOverlays().add(marker);
        return marker;
    }


    /**
     * Has the same appearance as the current-position marker; only the position differs, taken
     * from the location's geo point.
     */
    public MapMarkerOverlay drawSearchIncidentPoint(MapView mapView, OpenStreetLocation edeviceLocation) {

        MapMarkerOverlay marker = new MapMarkerOverlay(mapView);
        marker.setType(MapMarkerOverlay.MARKER_MARKER);
        marker.setPosition(edeviceLocation.getGeoPoint());
        Drawable image = App.me.getResources().getDrawable(R.drawable.as_ic_incident_point2);
        marker.setAnchor(0.5f, 0.5f);
        marker.setIcon(image);
        marker.setInfoWindow(null);
        mapView.getOverlays().add(marker);
        return marker;
    }

    /**
     * Removes the search markers and empties their list. locateMarker is taken off the map, but
     * the field still refers to it afterwards.
     */
    public void removeAllMarkers(MapView mapView) {
        if (incidentSearchMarker != null && incidentSearchMarker.size() > 0) {
            for (Marker p : incidentSearchMarker) {
                removeMarker(mapView, p);
                p.closeInfoWindow();
            }
            incidentSearchMarker.clear();
        }
        if (locateMarker != null) {
            removeMarker(mapView, locateMarker);
        }
        mapView.invalidate();
    }

    /**
     * Only the current-position marker turns; search markers are left as they are. Nothing happens
     * before drawCurrentPoint has set locateMarker.
     */
    public void rotate(float degrees) {
        if (locateMarker != null) {
            locateMarker.setRotation(degrees);
        }

    }

}
