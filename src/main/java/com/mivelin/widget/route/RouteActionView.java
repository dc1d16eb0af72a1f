/*
 * Wires four route action buttons, found in an already inflated view, to a caller-supplied
 * callback, and adapts the edit and delete controls to route ownership. The constructor does all
 * the work. It looks up the buttons and attaches click listeners. Then, when a route is given, it
 * hides the delete area and relabels edit for routes the user does not own. With a null route the
 * buttons still fire the callback, but the labels and the delete area keep whatever the layout
 * gives them.
 */
package com.mivelin.widget.route;

import android.view.View;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.Route;

public class RouteActionView {
    public TextView btnStartTrack;
    public TextView btnEditPlan;
    public TextView btnSharePlan;
    public TextView btnDeletePlan;
    public View deleteView;
    /**
     * Kept from the constructor, but the click listeners use the captured route parameter.
     * Reassigning this field does not change what they log.
     */
    Route target;

    public RouteActionView(View view, Route route, RouteActionViewCallback callback) {
        target = route;
        btnStartTrack = view.findViewById(R.id.btnStartTrack);
        btnEditPlan = view.findViewById(R.id.btnEditPlan);
        btnSharePlan = view.findViewById(R.id.btnSharePlan);
        btnDeletePlan = view.findViewById(R.id.btnDeletePlan);
        deleteView = view.findViewById(R.id.deleteView);

        // When a route is given, start, edit and share each log an event keyed by route.serverKey
        // after handing off to the callback. Delete logs nothing.
        btnStartTrack.setOnClickListener((v) -> {
            callback.onStartTrack();
            if (route != null) TrackingManager.logEvent("Route", "StartActivityByFollowingARoute", route.serverKey);
        });

        btnEditPlan.setOnClickListener((v) -> {
            callback.onEditTrack();
            if (route != null) TrackingManager.logEvent("Route", "DuplicateAndEditRoute", route.serverKey);
        });

        btnDeletePlan.setOnClickListener((v) -> {
            callback.onDeleteTrack();
        });

        btnSharePlan.setOnClickListener((v) -> {
            callback.onShareTrack();
            if (route != null) TrackingManager.logEvent("Route", "ShareRoute", route.serverKey);
        });

        if (route != null) {
            if (!route.isMyRoute()) {
                deleteView.setVisibility(View.GONE);
                btnEditPlan.setText(App.appContext.getString(R.string.TXT_BROWSE_Duplicate_and_Edit));
            } else {
                btnEditPlan.setText(App.appContext.getString(R.string.TXT_BROWSE_Modify));
            }
        }
    }

    /**
     * The host supplies these actions. Each one runs before any event is logged, so it is invoked
     * even when no route was given.
     */
    public interface RouteActionViewCallback {
        void onStartTrack();
        void onEditTrack();
        void onShareTrack();
        void onDeleteTrack();
    }

    public void setView() {

    }
}
