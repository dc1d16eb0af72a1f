package com.mivelin.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.manager.ElevationPlotManager;
import com.mivelin.model.Elevation;

/**
 * Shows the total distance of a route above its elevation chart, which ElevationPlotManager draws.
 * The setters only store their values; update() puts them on screen.
 */
public class DistanceElevationDialog extends Dialog {

    private final TextView distanceView;
    private final ElevationPlotManager elevationPlotManager;

    private double distance;
    private Elevation elevation;

    public DistanceElevationDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_distance_elevation);
        // Full width, so the chart is not squeezed to the default dialog width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        distanceView = findViewById(R.id.distanceView);
        // A tap on the chart closes the dialog.
        elevationPlotManager = new ElevationPlotManager((LinearLayout) findViewById(R.id.chartContainer), v -> dismiss());
    }

    /**
     * In kilometres.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setElevation(Elevation elevation) {
        this.elevation = elevation;
    }

    public void update() {
        distanceView.setText(getContext().getString(R.string.TXT_ROUTE_Distance) + " " + App.me.formatDouble(distance) + "km");
        // A response that gave no elevation leaves the chart as it was.
        if (elevation != null) {
            elevationPlotManager.setDistanceElevation(elevation);
        }
    }
}
