/*
 * Extends the base marker holder for a tracking screen. It draws one rotatable current-position
 * marker, a replaceable set of track-point markers whose bubbles load a photo, and user-position
 * markers whose bubbles show a name and last-seen time. Each draw method adds overlays to the
 * given MapView, and most also record them in a list so the matching remove method can take them
 * off again. Two flags pick the line style used by the inherited route-drawing methods, so they
 * must be set before a line is drawn. Photo taps in a bubble go to the callback given at
 * construction.
 */
package com.mivelin.widget.map;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.manager.LoadImageManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.MarkerInfo;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.UserLocation;
import com.mivelin.util.AppImageLoader;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MapMarkerTrackingViewHolder extends MapMarkerViewHolder {

    /**
     * Markers from the list form of drawTrackingMarkerPoints; the whole set is replaced on each
     * such call and cleared by removeAllTrackingMarkers.
     */
    ArrayList<MapMarkerOverlay> trackingMarkers = new ArrayList<>();
    /**
     * Every marker made by drawTrackingUserMarker, kept until removeAllTrackingUserMarkers; adding
     * does not remove earlier ones, so repeated draws stack up on the map.
     */
    ArrayList<UserIconMapMarkerOverlay> trackingUserMarkers = new ArrayList<>();

    /**
     * The single current-position marker; it is kept apart from both lists, so the remove-all
     * methods leave it on the map.
     */
    Marker currentMarker;

    /**
     * Read by setPolyLineStyle: isTracking wins over isActivity when both are true, so set these
     * before drawing a route line.
     */
    boolean isTracking = false;
    boolean isActivity = false;

    private final TrackingActivity target;

    public void setIsTracking(boolean iT) {
        this.isTracking = iT;
    }
    public void setIsActivity(boolean iActivity) {
        isActivity = iActivity;
    }

    /**
     * Own callback field and interface with the same names as the base ones, hiding them; the
     * constructor fills only this field, so code in the base class reads its own field, which
     * stays unset.
     */
    OnMarkerEventCallback callback;
    public interface OnMarkerEventCallback {
        public void onMarkerImgClicked(TrackPoint trackPoint);
    }


    /**
     * Swaps the current-position marker: the old one is released and removed first, so at most one
     * is on the map, then a new one is drawn at the given point.
     */
    public void drawCurrentPoint(MapView mMapView, LocationPoint locationPoint) {
        if(currentMarker != null){
            removeMarker(mMapView, currentMarker);
            mMapView.invalidate();
        }

        currentMarker = null;
        currentMarker = drawPoint(mMapView, locationPoint);
    }
    /**
     * Adds a centred incident-point icon with no info window, so a tap opens no bubble; the marker
     * is returned but not added to any list.
     */
    public MapMarkerOverlay drawPoint(MapView mMapView, LocationPoint locationPoint) {

        MapMarkerOverlay startMarker = new MapMarkerOverlay(mMapView);
        startMarker.setPosition(locationPoint.toGetPoint());
        startMarker.setInfoWindow(null);
        startMarker.setType("MARKER_MARKER");

        Drawable icon = ContextCompat.getDrawable(App.me, R.drawable.as_ic_incident_point2);

        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        startMarker.setIcon(icon);

        mMapView.getOverlays().add(startMarker);
        return startMarker;
    }
    /**
     * Drops the previous set before drawing, so calling this with an empty list just clears the
     * track-point markers.
     */
    public void drawTrackingMarkerPoints(MapView mMapView, ArrayList<TrackPoint> pointArrayList) {

        removeAllTrackingMarkers(mMapView);

        for (TrackPoint point:pointArrayList) {
            MapMarkerOverlay nodeMarker = drawTrackingMarkerPoints(mMapView, point);
            trackingMarkers.add(nodeMarker);
        }

        mMapView.invalidate();
    }

    /**
     * Bubble for a track point that shows its photo; the photo is loaded only when the bubble
     * opens and released when it closes.
     */
    public class CustomInfoWindowWithImg extends CustMarkerInfoWindow{
        TrackPoint trackPoint;
        public CustomInfoWindowWithImg(MapView mapView
                , MapMarkerOverlay bm
                , TrackPoint trackPoint) {
            super(R.layout.part_marker_bubble_with_img, mapView);
            this.nodeMarker = bm;
            this.trackPoint = trackPoint;
            this.mapView = mapView;

        }

        @Override
        public void onClose() {
            if(nodeMarker == null)
                return;
            // Frees the bitmap behind the photo and clears the view so the image is not held after
            // closing; any failure, such as a drawable that is not a bitmap, is swallowed so the
            // base close still runs.
            try {
                ImageView imgPhoto = nodeMarker.getInfoWindow().getView().findViewById(R.id.imgPhoto);
                try{
                    ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap().recycle();
                }catch (Exception e){}
                imgPhoto.setImageDrawable(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onClose();
        }

        @Override
        public void onOpen(Object item) {

            getView().setVisibility(View.VISIBLE);
            // Closes the other bubbles on this map first, so only this one stays open.
            closeAllInfoWindowsOn(mapView);

            final ImageView imgPhoto = getView().findViewById(R.id.imgPhoto);
            // A tap on the photo hands this bubble's track point to the tracking callback.
            imgPhoto.setOnClickListener(view -> {

                callback.onMarkerImgClicked(trackPoint);
            });
            TextView bubble_title = getView().findViewById(R.id.bubble_title);
            View layoutEditContent = getView().findViewById(R.id.layoutEditContent);
            // The edit controls in the shared bubble layout are hidden; this bubble is view-only.
            layoutEditContent.setVisibility(View.GONE);

            drawTrackPoint(trackPoint, imgPhoto);
            super.onOpen(item);
            onMapOpenShift(mapView, trackPoint.toGetPoint());
        }
        /**
         * Picks the image source in order: server URL (loading the thumbnail form), then local
         * URI, then a placeholder. Example: with no server URL and no local URI, a trip owner
         * matching the signed-in user sees the uploading image, and anyone else sees the failed
         * image.
         */
        public void drawTrackPoint(TrackPoint point, ImageView imageView) {

            imageView.setTag(null);
            if(!TextUtils.isEmpty(point.markerImageServerUrl)){
                AppImageLoader.loadImg(point.getThumbImage(),imageView);
            }
            else if(!TextUtils.isEmpty(point.markerImageLocalUri)){
                LoadImageManager.loadImage(Uri.parse(point.markerImageLocalUri), imageView, false);
            }
            else {
                if(target.ownerId.equalsIgnoreCase(UserManager.getUser().userId))
                    imageView.setImageResource(R.drawable.as_uploading_slide);
                else
                    imageView.setImageResource(R.drawable.as_failed_slide);

            }
        }
    }

    /**
     * Draws one track point; unlike the list form it does not record the marker, so the caller
     * must add it to trackingMarkers for removeAllTrackingMarkers to reach it.
     */
    public MapMarkerOverlay drawTrackingMarkerPoints(MapView mMapView, TrackPoint point) {

        MapMarkerOverlay nodeMarker = new MapMarkerOverlay(mMapView);
        nodeMarker.setType("MARKER_MARKER");
        nodeMarker.setPosition(point.toGetPoint());

        Drawable markerIcon;
        // Icon and title come from the marker info looked up for this point; with no match the
        // generic incident icon is used and the title is left unset.
        MarkerInfo markerInfo = MarkerConstant.getMarkerInfo(point);
        if (markerInfo!=null)
            markerIcon = ContextCompat.getDrawable(App.me, markerInfo.mapIcon);
        else
            markerIcon = ContextCompat.getDrawable(App.me, R.drawable.as_ic_map_incident);

        nodeMarker.setIcon(markerIcon);
        if (markerInfo != null)
            nodeMarker.setTitle(markerInfo.typeString);
        nodeMarker.setInfoWindow(new CustomInfoWindowWithImg(mMapView, nodeMarker, point));

        mMapView.getOverlays().add(nodeMarker);

        return nodeMarker;
    }
    /**
     * Closes each marker's bubble as well as removing the marker, so no open bubble is left behind
     * for a marker that is no longer on the map.
     */
    public void removeAllTrackingMarkers(MapView mMapView) {
        if (trackingMarkers!=null && trackingMarkers.size()>0){
            for (Marker m: trackingMarkers) {
                removeMarker(mMapView, m);
                m.closeInfoWindow();
            }
            trackingMarkers.clear();
            mMapView.invalidate();
        }
    }


    /**
     * Bubble for another user's position, showing the name and the last-seen text after a fixed
     * label.
     */
    public class CustomTrackingUserInfoWindow extends CustMarkerInfoWindow{
        private UserLocation userLocation;

        public CustomTrackingUserInfoWindow(MapView mapView
                , UserIconMapMarkerOverlay marker
                , UserLocation location){

            super(R.layout.part_tracking_user_marker_bubble, mapView);
            this.mapView = mapView;
            this.userLocation = location;
        }

        @Override
        public void onClose() {
            super.onClose();
        }

        @Override
        public void onOpen(Object o) {
            getView().setVisibility(View.VISIBLE);
            closeAllInfoWindowsOn(mapView);

            TextView nameView = getView().findViewById(R.id.nameView);
            TextView lastUpdateTimeView = getView().findViewById(R.id.lastUpdateTimeView);
            nameView.setText(userLocation.name);
            // Label and value are joined directly, so any spacing between them must be part of the
            // string resource.
            lastUpdateTimeView.setText(
                    nameView.getContext().getString(R.string.TXT_TRACK_Last_Updated_Time)
                            + userLocation.getLastSeen());

            super.onOpen(o);
            onMapOpenShift(mapView, userLocation.getGeoPoint());
        }
    }


    /**
     * Adds a user marker with the caller's icon and records it in trackingUserMarkers; the info
     * window gets a fixed offset of 1000 before it is attached.
     */
    public UserIconMapMarkerOverlay drawTrackingUserMarker(MapView mapView
            , UserLocation location
            , Drawable drawable) {
        UserIconMapMarkerOverlay nodeMarker = new UserIconMapMarkerOverlay(mapView);
        nodeMarker.setType("MARKER_MARKER");
        nodeMarker.setPosition(location.getGeoPoint());
        nodeMarker.setIcon(drawable);


        CustomTrackingUserInfoWindow infoWindow = new CustomTrackingUserInfoWindow(mapView, nodeMarker, location);
        infoWindow.setOffset(1000L);
        nodeMarker.setInfoWindow(infoWindow);
        mapView.getOverlays().add(nodeMarker);
        trackingUserMarkers.add(nodeMarker);

        return nodeMarker;
    }
    public void removeAllTrackingUserMarkers(MapView mapView){
        if (trackingUserMarkers.size()>0) {
            for (Marker m : trackingUserMarkers) {
                removeMarker(mapView, m);
                m.closeInfoWindow();
            }
            trackingUserMarkers.clear();
            mapView.invalidate();
        }
    }

    /**
     * Sets the base enable flag so inherited editable bubbles open instead of hiding.
     */
    public MapMarkerTrackingViewHolder(TrackingActivity target, OnMarkerEventCallback callback) {
        this.target = target;
        enable = true;
        this.callback = callback;
    }

    /**
     * Colours route lines blue, either solid or transparent according to map config. Tracking
     * lines are never dotted, while activity and default lines become dotted when useBrokenLine is
     * set. Example: isTracking false, isActivity true, useBrokenLine true and useTransparentLine
     * false give a dotted opaque blue line.
     */
    @Override
    public Polyline setPolyLineStyle(Polyline polyline) {
        if (isTracking){
            if (!App.getMapConfig().useTransparentLine)
                polyline.getOutlinePaint().setColor(ContextCompat.getColor(App.me, R.color.COLOR_Blue));
            else
                polyline.getOutlinePaint()
                        .setColor(ContextCompat.getColor(App.me, R.color.COLOR_Blue_Tran));
        }
        else if (isActivity){
            if (polyline != null){
                if (App.getMapConfig().useBrokenLine)
                    ExtendedPolyline.setPathDot(polyline);

                if (!App.getMapConfig().useTransparentLine)
                    polyline.getOutlinePaint().setColor(ContextCompat.getColor(App.me, R.color.COLOR_Blue));
                else
                    polyline.getOutlinePaint()
                            .setColor(ContextCompat.getColor(App.me, R.color.COLOR_Blue_Tran));
            }
        }
        else{
            if (App.getMapConfig().useBrokenLine)
                ExtendedPolyline.setPathDot(polyline);

            if (polyline != null){
                if (!App.getMapConfig().useTransparentLine)
                    polyline.getOutlinePaint().setColor(ContextCompat.getColor(App.me, R.color.COLOR_Blue));
                else
                    polyline.getOutlinePaint()
                            .setColor(ContextCompat.getColor(App.me, R.color.COLOR_Blue_Tran));
            }

        }
        return polyline;
    }


    /**
     * Turns only the current-position marker; it does nothing before drawCurrentPoint has run.
     */
    public void rotate(float bearing) {
        if (currentMarker!=null){
            currentMarker.setRotation(bearing);
        }
    }

}
