/*
 * Sets a dash pattern on a polyline's outline paint, choosing the gap length from the app's
 * current line-gap mode.
 */
package com.mivelin.widget.map;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.mivelin.app.App;
import com.mivelin.model.MapConfig;

import org.osmdroid.views.overlay.Polyline;

public class ExtendedPolyline {

    /**
     * Every pattern uses dashes 30 units long; the gap is 5, 10 or 20 for the thin, normal and
     * thick modes. Any other mode leaves the paint's existing path effect unchanged.
     */
    static void setPathDot(Polyline polyline) {

        if (App.getMapConfig().getCurMapLineGapMode() == MapConfig.LineWidthThin) {
            Paint paint = polyline.getOutlinePaint();
            DashPathEffect dashPath = new DashPathEffect(new float[]{30, 5},
                    0);
            paint.setPathEffect(dashPath);

        }

        if (App.getMapConfig().getCurMapLineGapMode() == MapConfig.LineWidthNormal) {
            Paint paint = polyline.getOutlinePaint();
            DashPathEffect dashPath = new DashPathEffect(new float[]{30, 10},
                    0);
            paint.setPathEffect(dashPath);

        }

        if (App.getMapConfig().getCurMapLineGapMode() == MapConfig.LineWidthThick) {
            Paint paint = polyline.getOutlinePaint();
            DashPathEffect dashPath = new DashPathEffect(new float[]{30, 20},
                    0);
            paint.setPathEffect(dashPath);

        }


    }
}
