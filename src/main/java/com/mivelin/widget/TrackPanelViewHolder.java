/*
 * Binds the tracking screen's panel views from an Activity, wires its edit-route, marker and
 * incident buttons to a listener, and fills the stats from App.me.currentTrackingActivity. The
 * constructor looks up every view, sets up the elevation plot and click handlers, then shows the
 * status panel. updateTrackingInfo refreshes the texts, and the plot only on request, while
 * setCurPanel switches which of three panels is visible. The activity's layout must already be
 * set, since every lookup goes through activity.findViewById.
 */
package com.mivelin.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.manager.ElevationPlotManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.service.TrackingService;

public class TrackPanelViewHolder {

    /**
     * Implemented by the owning screen; the holder calls each method from the matching button's
     * click handler.
     */
    public interface TrackPanelEventListener {
        public void onEditRoute();
        public void onAddMarker();
        public void onAddIncident();
    }

    // Instance vars
    public ImageView                trackSignalView;
    public TextView                 trackDurationView;
    public TextView                 trackDistanceView;
    public TextView                 trackElevationView;
    public TextView                 trackPaceView;
    public TextView                 actionBtnView;
    public View                     finishBtnView;
    public ImageView                sosBtnView;
    public ImageView                mapBtnView;

    public View                     editRouteBtnView;
    public LinearLayout             infoPanelView;
    public LinearLayout             selectionPanelView;

    public LinearLayout             statusPanelView;
    public LinearLayout             routeInfoPanelView;
    public LinearLayout             trailStatPanelView;

    public View                     incidentBtnView;
    public View                     markerBtnView;

    //route info panel view
    public TextView                 estDurationView;
    public TextView                 routeDistanceView;
    public LinearLayout             elevationPlotContainer;
    /**
     * Built around elevationPlotContainer in the constructor, and given the current tracking
     * activity by updateTrackingInfo.
     */
    public ElevationPlotManager     elevationPlotManager;

    //trail status info panel view
    public TextView                 caloriesView;

    TrackPanelEventListener eventListener;

    /**
     * Holds the last value passed to setCurPanel, stored as given even when it is outside 0 to 2.
     */
    int curPanel = 0;

    /* Constructor */
    public TrackPanelViewHolder(Activity activity, TrackPanelEventListener eventListener) {
        this.eventListener = eventListener;

        trackSignalView = (ImageView) activity.findViewById(R.id.trackSignalView);
        trackDurationView = (TextView) activity.findViewById(R.id.trackDurationView);
        trackDistanceView = (TextView) activity.findViewById(R.id.trackDistanceView);
        trackElevationView = (TextView) activity.findViewById(R.id.trackElevationView);
        trackPaceView = (TextView) activity.findViewById(R.id.trackPaceView);
        actionBtnView = (TextView) activity.findViewById(R.id.actionBtnView);
        finishBtnView = activity.findViewById( R.id.finishBtnView );
        sosBtnView = (ImageView)activity.findViewById(R.id.sosBtnView);
        mapBtnView = (ImageView)activity.findViewById(R.id.mapBtnView);

        editRouteBtnView = activity.findViewById(R.id.editRouteBtnView);
        infoPanelView = (LinearLayout)activity.findViewById(R.id.infoPanelView);
        selectionPanelView = (LinearLayout)activity.findViewById(R.id.selectionPanelView);

        statusPanelView = (LinearLayout)activity.findViewById(R.id.statusPanelView);
        routeInfoPanelView = (LinearLayout)activity.findViewById(R.id.routeInfoPanelView);
        trailStatPanelView = (LinearLayout)activity.findViewById(R.id.trailStatPanelView);

        incidentBtnView = activity.findViewById(R.id.incidentBtnView);
        markerBtnView = activity.findViewById(R.id.markerBtnView);

        estDurationView = (TextView) activity.findViewById(R.id.estDurationView);
        routeDistanceView = (TextView) activity.findViewById(R.id.routeDistanceView);
        elevationPlotContainer = (LinearLayout) activity.findViewById(R.id.elevationPlotContainer);
        // The plot is attached to the container looked up on the line above, so that lookup must
        // come first.
        elevationPlotManager = new ElevationPlotManager(elevationPlotContainer, null);
        elevationPlotManager.setHeight(App.dpToPx(100));

        caloriesView = (TextView) activity.findViewById(R.id.caloriesView);
        // The lambdas call eventListener without a null check, so it must be non-null by the time
        // a button is tapped.
        editRouteBtnView.setOnClickListener(view -> eventListener.onEditRoute());
        // Overrides the height set in the layout so the marker button sizes to its content.
        markerBtnView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        markerBtnView.setOnClickListener( view -> {
            eventListener.onAddMarker();
            // The event is logged after the listener has run.
            TrackingManager.logEvent( "Tracking",  "TakePhoto",  "" );
        } );
        incidentBtnView.setOnClickListener( view -> {
            eventListener.onAddIncident();
            TrackingManager.logEvent( "Tracking",  "TrackingReportIncident",  "" );
        } );
        elevationPlotManager.setTitleEnabled(false);
        elevationPlotManager.setWhiteBg(true);
        // Starts with only the status panel visible.
        setCurPanel(0);
    }

    public void updateTrackingInfo(boolean updateElevationPlot){
        // Every line below reads App.me.currentTrackingActivity, so it must be set before this is
        // called. The signal icon always comes from passing 1 to getSignalStrengthIcon.
        trackSignalView.setImageResource( TrackingService.getSignalStrengthIcon( 1 ));
        caloriesView.setText( App.me.currentTrackingActivity.getCaloriesInt() );
        trackDurationView.setText( App.me.currentTrackingActivity.trackingDuration() );
        // The distance text gets a space and the R.string.TXT_APP_Km string appended.
        trackDistanceView.setText( App.me.currentTrackingActivity.trackingDistance() + " " + App.appContext.getString( R.string.TXT_APP_Km ));
        trackElevationView.setText( App.me.currentTrackingActivity.trackingElevation() );
        trackPaceView.setText( App.me.currentTrackingActivity.trackingPace() );

        // A null planned distance shows the TXT_APP_NA string instead, and plannedRoute itself
        // must be non-null. Concatenating with "" turns the result of getDistance() into a String.
        if(App.me.currentTrackingActivity.plannedRoute.distance != null)
            routeDistanceView.setText( "" + App.me.currentTrackingActivity.plannedRoute.getDistance() );
        else
            routeDistanceView.setText(App.appContext.getString( R.string.TXT_APP_NA ));

        if(App.me.currentTrackingActivity.plannedRoute.estDuration!= null)
            estDurationView.setText( "" + App.me.formatDuration( App.me.currentTrackingActivity.plannedRoute.estDuration.longValue()) );
        else
            estDurationView.setText(App.appContext.getString( R.string.TXT_APP_NA ));

        // Passing false refreshes only the texts and leaves the plot as it was, so callers can
        // update the text often and the plot rarely.
        if (updateElevationPlot) elevationPlotManager.setTrackingActivity(App.me.currentTrackingActivity);
    }

    public void setCurPanel(int curPanel){
        this.curPanel = curPanel;
        // Exactly one of the three panels ends up visible. For example, setCurPanel(1) shows the
        // route info panel and hides the status and trail stat panels.
        switch (this.curPanel){
            case 0://status
                statusPanelView.setVisibility(View.VISIBLE);
                routeInfoPanelView.setVisibility(View.GONE);
                trailStatPanelView.setVisibility(View.GONE);
                break;
            case 1://route info
                statusPanelView.setVisibility(View.GONE);
                routeInfoPanelView.setVisibility(View.VISIBLE);
                trailStatPanelView.setVisibility(View.GONE);
                break;
            case 2://trail status info
                statusPanelView.setVisibility(View.GONE);
                routeInfoPanelView.setVisibility(View.GONE);
                trailStatPanelView.setVisibility(View.VISIBLE);
                break;
            // Any other value shows the status panel, as 0 does, though curPanel keeps the value
            // passed.
            default:
                statusPanelView.setVisibility(View.VISIBLE);
                routeInfoPanelView.setVisibility(View.GONE);
                trailStatPanelView.setVisibility(View.GONE);
        }
    }

}
