/*
 * Places temporary markers with confirmation bubbles on a map and reports the user's choice
 * through OnMarkerEventCallback. drawNewPoint shows a new-point marker whose bubble offers start,
 * end, interest and via buttons. drawUpdatePoint shows a copy of an existing marker at a new spot,
 * and its bubble asks yes or no. Each bubble removes its own marker when closed, and the inner
 * bubble classes read this holder's callback and isRouted.
 */
package com.mivelin.widget.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.model.LocationPoint;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class MapAddPointViewHolder {

    public interface OnMarkerEventCallback {
        void onStartPointAdded(LocationPoint locationPoint);

        void onEndPointAdded(LocationPoint locationPoint);

        void onInterestPointAdded(LocationPoint locationPoint);

        void onViaPointAdded(LocationPoint locationPoint);

        void onMarkerUpdateConfirmed(LocationPoint locationPoint);

        void onMarkerUpdateCancelled();
    }

    OnMarkerEventCallback callback;

    /**
     * Read each time an add-point bubble opens, to show or hide the extra point buttons; changing
     * it later does not affect a bubble that is already open.
     */
    boolean isRouted = false;

    public MapAddPointViewHolder(OnMarkerEventCallback callback) {
        this.callback = callback;
    }


    public void setIsRouted(boolean isRouted) {
        this.isRouted = isRouted;
    }


    public MapMarkerOverlay getUpdatePoint() {
        return updatePoint;
    }

    /**
     * Holds the single pending update marker; drawing a new one first removes the previous one
     * from the map.
     */
    MapMarkerOverlay updatePoint;


    /**
     * This holder does not track the marker. Its bubble opens at once and pans the map to the
     * point, and the marker is removed when that bubble closes.
     */
    public MapMarkerOverlay drawNewPoint(MapView mapView,  LocationPoint locationPoint) {


        MapMarkerOverlay newMarker = new MapMarkerOverlay(mapView);
        newMarker.setPosition(locationPoint.toGetPoint());
        Drawable drawable = ContextCompat.getDrawable(App.me, R.drawable.as_ic_plan_new_point);
        newMarker.setIcon(drawable);
        // The bubble keeps this same marker so it can remove it on close.
        newMarker.setInfoWindow(new MapAddPointViewHolder.CustomInfoAddPointWindow(mapView, newMarker, locationPoint));
        newMarker.showInfoWindow();
        mapView.getOverlays().add(newMarker);

        return newMarker;
    }

    public MapMarkerOverlay drawUpdatePoint(MapView mapView, MapMarkerOverlay targetMarker, LocationPoint locationPoint) {
        // Invalidating redraws the map so the old preview disappears before its replacement is
        // added.
        if (updatePoint != null) {
            mapView.getOverlays().remove(updatePoint);
            mapView.invalidate();
            updatePoint = null;
        }

        MapMarkerOverlay newMarker = new MapMarkerOverlay(mapView);
        newMarker.setPosition(locationPoint.toGetPoint());


        // Copying the icon and type makes the preview look like the marker being moved, and the
        // type also picks the bubble title.
        newMarker.setIcon(targetMarker.getIcon());
        newMarker.setType(targetMarker.type);
        newMarker.setInfoWindow(new MapAddPointViewHolder.CustomInfoUpdatePointWindow(mapView, newMarker, locationPoint));
        newMarker.showInfoWindow();
        mapView.getOverlays().add(newMarker);

        updatePoint = newMarker;

        return newMarker;

    }

    /**
     * Only detaches the overlay; it does not invalidate the map.
     */
    public void removeMarker(MapView mapView, Marker marker) {
        mapView.getOverlays().remove(marker);
    }

    /**
     * Works with no pending point, and the field ends up null either way.
     */
    public void removeUpdatePoint(MapView mapView) {
        if (updatePoint!=null){
            mapView.getOverlays().remove(updatePoint);
        }
        updatePoint = null;
    }


    /**
     * Yes/no bubble for a moved marker; both answers remove the preview marker.
     */
    public class CustomInfoUpdatePointWindow extends MarkerInfoWindow {

        MapView mapView;
        MapMarkerOverlay nodeMarker;

        View btnNoView;
        View btnYesView;


        LocationPoint trackPoint;

        public CustomInfoUpdatePointWindow(MapView mapView, MapMarkerOverlay nodeMarker, LocationPoint trackPoint) {
            super(R.layout.part_marker_bubble_update_point, mapView);
            this.nodeMarker = nodeMarker;
            this.trackPoint = trackPoint;
            this.mapView = mapView;
        }

        @Override
        public void onOpen(Object item) {
            // Closes the bubbles already open on this map so the confirmation does not stack on
            // top of them.
            closeAllInfoWindowsOn(mapView);


            TextView btnTitle = (TextView) getView().findViewById(R.id.textTitle);

            // The type match ignores case, so "marker_start" selects the start title; any type not
            // listed here, such as "MARKER_INCIDENT", gets the generic new-position title.
            if (nodeMarker.type.equalsIgnoreCase("MARKER_END")) {
                btnTitle.setText(R.string.TXT_PLAN_Set_as_New_End_Point);

            } else if (nodeMarker.type.equalsIgnoreCase("MARKER_START")) {
                btnTitle.setText(R.string.TXT_PLAN_Set_as_New_Start_Point);

            } else if (nodeMarker.type.equalsIgnoreCase("MARKER_VIA")) {
                btnTitle.setText(R.string.TXT_PLAN_Set_as_New_Via_Point);

            } else if (nodeMarker.type.equalsIgnoreCase("MARKER_POI")) {
                btnTitle.setText(R.string.TXT_PLAN_Set_as_New_Interest_Point);

            } else {

                btnTitle.setText(R.string.TXT_PLAN_Set_as_New_Position);

            }

            btnNoView = getView().findViewById(R.id.btnNoView);
            btnNoView.setOnClickListener(view1 -> {
                close(false);

            });

            btnYesView = getView().findViewById(R.id.btnYesView);
            btnYesView.setOnClickListener(view1 -> {
                close(true);
            });

        }

        /**
         * An overload, not an override of close(). The owner is told the answer before the preview
         * marker leaves the map, and then the bubble itself closes.
         */
        public void close(boolean isConfirmed) {
            if (isConfirmed) {
                callback.onMarkerUpdateConfirmed(trackPoint);
            }else{
                callback.onMarkerUpdateCancelled();
            }
            removeMarker(mapView, nodeMarker);

            super.close();
        }
    }

    /**
     * Bubble for a freshly tapped point. It fills the nodeMarker and mapView fields inherited from
     * CustMarkerInfoWindow, which onMapOpenShift and close read.
     */
    public class CustomInfoAddPointWindow extends CustMarkerInfoWindow {

        LocationPoint trackPoint;

        public CustomInfoAddPointWindow(MapView mapView, MapMarkerOverlay nodeMarker, LocationPoint trackPoint) {
            super(R.layout.part_marker_bubble_new_point, mapView);
            this.nodeMarker = nodeMarker;
            this.trackPoint = trackPoint;
            this.mapView = mapView;
        }


        @Override
        public void onOpen(Object item) {
            closeAllInfoWindowsOn(mapView);

            ImageView btnTeamDel = (ImageView) getView().findViewById(R.id.img_del);
            // The delete icon closes the bubble without any callback, so the point is simply
            // discarded.
            btnTeamDel.setOnClickListener(view1 -> close());

            setUpBtns();

            // super.onOpen fills the bubble's title and description from the marker before the map
            // pans.
            super.onOpen(item);

            onMapOpenShift(mapView, trackPoint.toGetPoint());
        }

        void setUpBtns() {

            View extraPointViews = getView().findViewById(R.id.extraPointViews);
            // With no route yet, the extra point buttons are hidden.
            if (!isRouted) {
                extraPointViews.setVisibility(View.GONE);

            } else {
                extraPointViews.setVisibility(View.VISIBLE);
            }

            View addStartPoint = getView().findViewById(R.id.btnAddStartPoint);
            View addEndPoint = getView().findViewById(R.id.btnAddEndPoint);
            View addInterestPoint = getView().findViewById(R.id.btnAddInterestPoint);
            View addViaPoint = getView().findViewById(R.id.btnAddViaPoint);


            // Each button reports the point first and then closes, which also removes the
            // temporary marker.
            addStartPoint.setOnClickListener(v -> {
                callback.onStartPointAdded(trackPoint);
                close();
            });


            addEndPoint.setOnClickListener(v -> {
                callback.onEndPointAdded(trackPoint);
               close();
            });


            addInterestPoint.setOnClickListener(v -> {
                callback.onInterestPointAdded(trackPoint);
                close();
            });
            addViaPoint.setOnClickListener(v -> {
                callback.onViaPointAdded(trackPoint);
                close();
            });
        }

        /**
         * Removes the marker on every close path, including closeAllInfoWindowsOn, so opening
         * another bubble also discards this point.
         */
        @Override
        public void close() {
            removeMarker(mapView, nodeMarker);
            super.close();
        }
    }
}
