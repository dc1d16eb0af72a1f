/*
 * Styles route polylines: a dotted path when the map config asks for broken lines, otherwise a
 * plain one. The line is blue while tracking and black otherwise, each in a transparent shade when
 * the config sets useTransparentLine.
 */
package com.mivelin.widget.map;

import com.mivelin.R;
import com.mivelin.app.App;

import org.osmdroid.views.overlay.Polyline;

public class MapMarkerPlannedRouteViewHolder extends MapMarkerViewHolder {

    /**
     * Read each time setPolyLineStyle runs, so lines styled before a change keep their earlier
     * colour.
     */
    boolean isTracking = false;

    public void setIsTracking(boolean val) {
        isTracking = val;
    }

    @Override
    public Polyline setPolyLineStyle(Polyline pl) {
        if (pl != null && App.getMapConfig().useBrokenLine) {
            ExtendedPolyline.setPathDot(pl);
        }
        if (isTracking) {
            if (!App.getMapConfig().useTransparentLine) {
                pl.setColor(App.me.getResources().getColor(R.color.COLOR_Blue));
            } else {
                pl.setColor(App.me.getResources().getColor(R.color.COLOR_Blue_Tran));
            }
        } else {
            if (!App.getMapConfig().useTransparentLine) {
                pl.setColor(App.me.getResources().getColor(R.color.COLOR_Black));
            } else {
                pl.setColor(App.me.getResources().getColor(R.color.COLOR_Black_Tran));
            }
        }
        return pl;
    }

}
