/*
 * Marker holder for route editing that draws its polylines in black, or in translucent black when
 * the map config asks for transparent lines.
 */
package com.mivelin.widget.map;

import com.mivelin.R;
import com.mivelin.app.App;

import java.util.ArrayList;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MapMarkerEditRouteViewHolder extends MapMarkerViewHolder {

    ArrayList<Marker> routeMarker = new ArrayList<>();


    /**
     * Stores the callback in the field inherited from MapMarkerViewHolder.
     */
    public MapMarkerEditRouteViewHolder(OnMarkerEventCallback callback) {
        this.callback = callback;
    }

    public void drawRouteRoadInfo(MapView mapView, Road road) {


    }

    public void removeAllRouteMarkers(MapView mapView) {

    }


    /**
     * Recolours the outline paint and returns the same polyline it was given, so the call can be
     * chained.
     */
    @Override
    public Polyline setPolyLineStyle(Polyline polyline) {

        if (!App.getMapConfig().useTransparentLine)
            polyline.getOutlinePaint().setColor(App.me.getResources().getColor(R.color.COLOR_Black));
        else
            polyline.getOutlinePaint().setColor(App.me.getResources().getColor(R.color.COLOR_Black_Tran));

        return polyline;
    }


}
