/*
 * Info-window base class whose bubbles pan the map when opened. The target point ends up slightly
 * below centre, which leaves room for the bubble above it. Subclasses fill the public mapView and
 * nodeMarker fields and call onMapOpenShift from their onOpen.
 */
package com.mivelin.widget.map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class CustMarkerInfoWindow extends MarkerInfoWindow {


    public CustMarkerInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }


    /**
     * Base shift in millionths of a degree at zoom 15; each zoom level above that halves it.
     */
    long offset = 3000;

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public MapView mapView;
    public MapMarkerOverlay nodeMarker;

    // Animates the map to the point, shifted north by a zoom-dependent offset
    public void onMapOpenShift(final MapView mapView, final GeoPoint geop) {

        // Posting with zero delay runs the pan after the current open call returns, so the
        // orientation reset below happens first.
        mapView.postDelayed(() -> {
            if (mapView != null) {
                // At zoom 15 the default 3000 gives 3000/1/1E6 = 0.003 degrees; at zoom 17 it
                // gives 3000/4/1E6 = 0.00075.
                double offsetTmp = (offset / Math.pow(2, (mMapView.getZoomLevel() - 15))) / 1E6;
                try {
                    geop.setLatitude(geop.getLatitude() + offsetTmp);
                } catch (Exception e) {
                }
                mapView.getController().animateTo(geop);
            }
        }, 0);
        mapView.setMapOrientation(0);

    }


}
