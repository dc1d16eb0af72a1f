/*
 * Draws route data on an osmdroid MapView: start, end and numbered via markers with editable
 * bubbles, and a single route polyline built from geo points, track points, location points or a
 * routed Road. Markers are recorded in trackMarker and the line in polyline, so
 * removeAllTrackMarkers and removeTrack can take them off; each new line replaces the previous
 * one. Bubbles read the editable and enable flags when they open and report delete and move
 * actions through the callback. When a drag ends, the marker's new position is written back into
 * its point. Line width comes from map config in setDefaultPolyLineStyle and colour from
 * setPolyLineStyle, which subclasses override.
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
import com.mivelin.model.MapConfig;
import com.mivelin.model.Route;
import com.mivelin.model.TrackPoint;
import com.mivelin.util.Common;

import java.util.ArrayList;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MapMarkerViewHolder {

    // Markers
    ArrayList<MapMarkerOverlay> trackMarker = new ArrayList<>();
    // Track Line


    Polyline polyline;
    /**
     * Read by the bubble each time it opens: editable shows the edit controls, and enable decides
     * whether the bubble shows at all.
     */
    boolean editable = false;
    boolean enable = false;
    boolean isImageThumb = false;

    public void setEditable(boolean edit) {
        this.editable = edit;
    }
    public void setEnable(boolean b) {
        this.enable = b;
    }
    public void setThumb(boolean b) {
        this.isImageThumb = b;
    }

    /**
     * Receives marker changes; the no-argument constructor leaves it null.
     */
    OnMarkerEventCallback callback;
    public interface OnMarkerEventCallback {
        public void onMarkerUpdated(LocationPoint point);
        public void onMarkerDelete(MapMarkerOverlay marker, LocationPoint point);
        public void onMarkerEditLocation(MapMarkerOverlay marker, LocationPoint point);
        public void onMarkerEditDetail(LocationPoint point);
    }

    public MapMarkerViewHolder() {
    }

    public MapMarkerViewHolder(OnMarkerEventCallback callback) {
        this.callback = callback;

    }

    /**
     * Puts every recorded marker into the covered, non-editing state, then lifts that state from
     * the marker being moved; passing null leaves all of them covered.
     */
    public void coverOtherMarkers(MapView mMapView, MapMarkerOverlay theEditMarker){

        for (MapMarkerOverlay m:trackMarker){
            m.setCovered(true);
            m.setEditingPositing(false);
        }

        if (theEditMarker!=null) {
            theEditMarker.setEditingPositing(true);
            theEditMarker.setCovered(false);
        }
        mMapView.invalidate();
    }

    /**
     * Hooks drag end so the marker's new latitude and longitude are written into the caller's
     * point object itself and then reported; this does not make the marker draggable, which
     * happens only from the edit-location button.
     */
    MapMarkerOverlay addMarkerInfo(MapView mMapView, MapMarkerOverlay marker
            , LocationPoint point) {
        marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
                Common.e("onMarkerDrag");
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                point.latitude = marker.getPosition().getLatitude();
                point.longitude = marker.getPosition().getLongitude();

                if (callback!=null)
                    callback.onMarkerUpdated(point);

            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                Common.e("onMarkerDragStart");

            }

        });


        return marker;
    }

    /**
     * Bubble for start, end and via markers offering a delete icon and, when editable, a delete
     * button and a move button.
     */
    public class CustomInfoEditableWindow extends CustMarkerInfoWindow {

        LocationPoint trackPoint;

        public CustomInfoEditableWindow(MapView mapView
                , MapMarkerOverlay bm
                , LocationPoint trackPoint) {
            super(R.layout.part_marker_bubble_del_edit, mapView);
            this.nodeMarker = bm;
            this.trackPoint = trackPoint;
            this.mapView = mapView;

        }

        @Override
        public void onOpen(Object item) {
            Common.e("onOpen" + enable);
            // With enable off, the bubble is hidden and the base open is skipped, so a tap shows
            // nothing.
            if (!enable) {
                getView().setVisibility(View.GONE);
                return;
            }
            getView().setVisibility(View.VISIBLE);

            closeAllInfoWindowsOn(mapView);

            ImageView img_delMarker = getView().findViewById(R.id.img_del);
            img_delMarker.setOnClickListener( view->{
                // The opened item is taken to be the marker this bubble belongs to and is passed
                // to the delete callback.
                MapMarkerOverlay marker = (MapMarkerOverlay)item;

                if (callback!=null)
                    callback.onMarkerDelete(marker,trackPoint);

                close();
            });

            // A null or empty name falls back to the marker's type text as the title.
            if (trackPoint.name == null || trackPoint.name.length() <= 0)
                nodeMarker.setTitle(nodeMarker.getTypeText());
            else
                nodeMarker.setTitle(trackPoint.name);
            View layoutEditContent = getView().findViewById(R.id.layoutEditContent);

            if (!editable){
                layoutEditContent.setVisibility(View.GONE);
            }
            else{
                setUpEditBtns();
            }

            super.onOpen(item);
            onMapOpenShift(mapView, trackPoint.toGetPoint());
        }


        /**
         * Wires the two edit buttons: the detail button is relabelled as delete and deletes the
         * marker, while the location button makes the marker draggable, covers all other markers
         * and reports that a move has started.
         */
        void setUpEditBtns(){
            TextView editDetail = getView().findViewById(R.id.textEditDetail);
            TextView editLocation = getView().findViewById(R.id.textEditLocation);//編輯tag位置
            if (editDetail != null) {
                if (!editable)
                    editDetail.setVisibility(View.GONE);
                editDetail.setText(App.appContext.getString(R.string.TXT_MARKER_Delete));
                editDetail.setOnClickListener(view->{

                    callback.onMarkerDelete(nodeMarker,trackPoint);

                    close();
                });
            }
            if (editLocation != null) {
                if (!editable)
                    editLocation.setVisibility(View.GONE);
                editLocation.setOnClickListener( view->{

                    // Dragging is switched on only here; the drag listener from addMarkerInfo then
                    // saves the new position when the user lets go.
                    nodeMarker.setDraggable(true);
                    coverOtherMarkers(mapView,nodeMarker);
                    if (callback!=null)
                        callback.onMarkerEditLocation(nodeMarker,trackPoint);

                    close();
                });
            }
        }
    }


    /**
     * 開始點
     */
    public MapMarkerOverlay drawStartPoint(MapView mMapView
            , LocationPoint routeStartPoint) {

        // Builds a start marker with drag handling and an editable bubble and adds it to the map;
        // recording it in trackMarker is left to the drawStartEnd methods.
        MapMarkerOverlay startMarker = new MapMarkerOverlay(mMapView);
        startMarker.setPosition(routeStartPoint.toGetPoint());
        startMarker.setType("MARKER_START");

        Drawable icon = ContextCompat.getDrawable(App.me, R.drawable.as_ic_map_starting_point);
        startMarker.setIcon(icon);

        addMarkerInfo(mMapView, startMarker, routeStartPoint);

        startMarker.setInfoWindow(new CustomInfoEditableWindow(mMapView, startMarker, routeStartPoint));

        mMapView.getOverlays().add(startMarker);
        return startMarker;
    }

    /**
     * 結束點
     */
    public MapMarkerOverlay drawEndPoint(MapView mMapView
            , LocationPoint routeEndPoint) {

        // Same build as the start marker with the finishing icon; the caller records it.
        MapMarkerOverlay endMarker = new MapMarkerOverlay(mMapView);
        endMarker.setPosition(routeEndPoint.toGetPoint());
        endMarker.setType("MARKER_END");

        Drawable startIcon = ContextCompat.getDrawable(App.me, R.drawable.as_ic_plan_search_finishing_point);

        endMarker.setIcon(startIcon);

        addMarkerInfo(mMapView, endMarker, routeEndPoint);

        endMarker.setInfoWindow(new CustomInfoEditableWindow(mMapView, endMarker, routeEndPoint));

        mMapView.getOverlays().add(endMarker);

        return endMarker;
    }

    /**
     * 途經點
     */
    public MapMarkerOverlay drawViaPoint(MapView mMapView
            , LocationPoint viaPoint
            , int index) {

        MapMarkerOverlay viaMarker = new MapMarkerOverlay(mMapView);
        viaMarker.setPosition(viaPoint.toGetPoint());
        viaMarker.setType("MARKER_VIA");

        Drawable viaIcon = ContextCompat.getDrawable(App.me, R.drawable.as_ic_map_via_point);
        // The via number is drawn as the marker's text, so index 2 shows "2".
        viaMarker.setText(""+index);
        viaMarker.setIcon(viaIcon);

        addMarkerInfo(mMapView, viaMarker, viaPoint);

        viaMarker.setInfoWindow(new CustomInfoEditableWindow(mMapView, viaMarker, viaPoint));
        mMapView.getOverlays().add(viaMarker);

        return viaMarker;
    }
    /**
     * Only non-null ends are drawn and recorded.
     */
    public void drawStartEndPointsByRoute(MapView mMapView, Route route) {

        if (route.startPoint != null)
            trackMarker.add(drawStartPoint(mMapView, route.startPoint));
        if (route.endPoint != null)
            trackMarker.add(drawEndPoint(mMapView, route.endPoint));

        mMapView.invalidate();
    }
    public void drawStartEndPointsByLocationPoints(MapView mMapView, ArrayList<LocationPoint> locationPoints) {

        // One point gives only a start marker; two or more give a start at the first point and an
        // end at the last; an empty list draws nothing.
        if (locationPoints.size() > 0)
            trackMarker.add(drawStartPoint(mMapView, locationPoints.get(0)));

        if (locationPoints.size() > 1)
            trackMarker.add(drawEndPoint(mMapView, locationPoints.get(locationPoints.size()-1)));

        mMapView.invalidate();
    }
    public void drawStartEndPointsByTrackPoints(MapView mMapView, ArrayList<TrackPoint> points) {

        //find_start
        for (TrackPoint startPoint:points){
            // A null isMarker counts as a route point, so the start is the first point not flagged
            // as a marker.
            if (startPoint.isMarker == null || !startPoint.isMarker) {
                trackMarker.add(drawStartPoint(mMapView, startPoint));
                break;
            }
        }
        //find_end
        for (int endPointIndex = points.size()-1; endPointIndex > 0 ; endPointIndex--){
            // The search stops before index 0, so the end is the last unflagged point at index 1
            // or later. Example: [marker, A, B, marker] gives start A and end B; [marker, A] gives
            // A as both.
            if (points.get(endPointIndex).isMarker == null
                    || !points.get(endPointIndex).isMarker) {
                trackMarker.add(drawEndPoint(mMapView, points.get(endPointIndex)));
                break;
            }
        }

        mMapView.invalidate();
    }

    /**
     * Clears every recorded marker, start and end included, before drawing vias numbered from 1;
     * call this before the start/end methods or their markers are removed.
     */
    public void drawRouteWithInfoByRoute(MapView mMapView, Route route) {
        removeAllTrackMarkers(mMapView);
        int viaIndex = 0;
        for(LocationPoint viaPoint:route.viaPoints) {
            trackMarker.add(drawViaPoint(mMapView, viaPoint, ++viaIndex));
        }

        mMapView.invalidate();
    }

    /**
     * Treats the first and last points as ends and draws the rest as vias numbered by list
     * position. Example: four points give vias labelled 1 and 2 for the second and third. Like the
     * Route form, it clears all recorded markers first.
     */
    public void drawRouteWithInfoByLocationPoints(MapView mMapView, ArrayList<LocationPoint> locationPoints) {

        removeAllTrackMarkers(mMapView);
        int viaIndex = 0;
        for(LocationPoint viaPoint: locationPoints) {
            if ( viaIndex != 0 && viaIndex != locationPoints.size()-1)
                trackMarker.add(drawViaPoint(mMapView, viaPoint, viaIndex));
            viaIndex++;
        }

        mMapView.invalidate();
    }

    /**
     * Leaves out points flagged as markers so only path points form the line; same as
     * drawRouteByTrackPoints but without its exception guard.
     */
    public void drawFinishedRouteByTrackPoints(MapView mMapView, ArrayList<TrackPoint> points) {

        ArrayList<GeoPoint> geoPoints = new ArrayList<>();
        for (TrackPoint p:points){
            if (p.isMarker != null && p.isMarker)
                continue;
            else
                geoPoints.add(p.toGetPoint());
        }

        drawRouteByGeoPoints(mMapView, geoPoints);
    }

    public void drawRouteByTrackPoints(MapView mMapView, ArrayList<TrackPoint> points) {

        // Any failure while building or drawing is printed and dropped, so the map keeps whatever
        // state it had reached.
        try {
            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
            for (TrackPoint p:points){
                if (p.isMarker != null && p.isMarker)
                    continue;
                else
                    geoPoints.add(p.toGetPoint());
            }

            drawRouteByGeoPoints(mMapView, geoPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void drawRouteByLocationPoints(MapView mMapView, ArrayList<LocationPoint> points) {

            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
            for (LocationPoint p:points){
                    geoPoints.add(p.toGetPoint());
            }

        drawRouteByGeoPoints(mMapView, geoPoints);
    }
    /**
     * Removes the old line, styles a new one with width and then colour, and inserts it at overlay
     * index 0 so it is drawn beneath every marker.
     */
    public void drawRouteByGeoPoints(MapView mMapView, ArrayList<GeoPoint> points) {

        removeTrack(mMapView);
        polyline = new Polyline(mMapView);
        // The listener returns false, so a tap on the line is not consumed and reaches other
        // overlays.
        polyline.setOnClickListener((polyline1, mapView, eventPos) -> false);
        polyline = setDefaultPolyLineStyle(polyline);
        // Goes through the overridable colour step, so a subclass's style applies here.
        polyline = setPolyLineStyle(polyline);

        polyline.setPoints(points);
        mMapView.getOverlays().add(0, polyline);
        mMapView.invalidate();
    }
    /**
     * Sets the stroke width to 1, 3 or 5 dp for the thin, normal and thick modes; any other mode
     * keeps the paint's existing width.
     */
    public Polyline setDefaultPolyLineStyle(Polyline polyline) {
        if (App.getMapConfig().getCurMapLineWidthMode()
                == MapConfig.LineWidthThin){
            polyline.getOutlinePaint().setStrokeWidth(App.dpToPx(1));
        }
        if (App.getMapConfig().getCurMapLineWidthMode()
                == MapConfig.LineWidthNormal){
            polyline.getOutlinePaint().setStrokeWidth(App.dpToPx(3));
        }
        if (App.getMapConfig().getCurMapLineWidthMode()
                == MapConfig.LineWidthThick){
            polyline.getOutlinePaint().setStrokeWidth(App.dpToPx(5));
        }
        return polyline;
    }

    /**
     * Default colouring: black or transparent black according to config, dotted when useBrokenLine
     * is set.
     */
    public Polyline setPolyLineStyle(Polyline polyline) {

        if (App.getMapConfig().useBrokenLine)
            ExtendedPolyline.setPathDot(polyline);

        if (!App.getMapConfig().useTransparentLine)
            polyline.getOutlinePaint().setColor(ContextCompat.getColor(App.me, R.color.COLOR_Black));
        else
            polyline.getOutlinePaint()
                    .setColor(ContextCompat.getColor(App.me, R.color.COLOR_Black_Tran));




        return polyline;
    }

    /**
     * Return high LatLng
     */
    public ArrayList<LocationPoint> drawRoute(MapView mMapView, Road road) {
        //清除 track line
        removeTrack(mMapView);

        // The library builds an overlay from the road only so its points can be read; that overlay
        // is not added, and a fresh polyline carries the points.
        Polyline roadPolyline = RoadManager.buildRoadOverlay(road);

        polyline = new Polyline(mMapView);
        polyline.setOnClickListener((polyline1, mapView, eventPos) -> false);
        this.polyline.setPoints(roadPolyline.getActualPoints());

        this.polyline = setDefaultPolyLineStyle(polyline);
        this.polyline = setPolyLineStyle(polyline);

        // Unlike drawRouteByGeoPoints, this line is appended, so it is drawn above overlays
        // already on the map.
        mMapView.getOverlays().add(this.polyline);

        mMapView.invalidate();

        ArrayList<LocationPoint> mRouteHigh = new ArrayList<>();

        // Converts each point of the road's mRouteHigh list into a LocationPoint for the caller.
        for (GeoPoint geoPoint : road.mRouteHigh) {
            mRouteHigh.add(new LocationPoint(geoPoint));
        }
        return mRouteHigh;
    }

    //移除路線線 ( Assume only one route )
    public void removeTrack(MapView mMapView){
        // Only one line is tracked, so a second draw replaces the first; nothing happens when no
        // line is drawn.
        if(polyline == null)
            return;

        mMapView.getOverlays().remove(polyline);
        polyline = null;
        mMapView.invalidate();
    }

    // Remove start/end,via marker
    public void removeMarker(MapView mMapView, Marker m) {
        // Overlays of the app's own marker type are released before removal; plain markers are
        // only removed.
        if (m instanceof MapMarkerOverlay) {
            ((MapMarkerOverlay) m).release();
        }

        mMapView.getOverlays().remove(m);
    }
    /**
     * Takes every recorded start, end and via marker off the map and empties the list; it redraws
     * only when something was removed.
     */
    public void removeAllTrackMarkers(MapView mMapView) {
        if (trackMarker!=null && trackMarker.size()>0){
            for (Marker m: trackMarker) {
                removeMarker(mMapView, m);
            }
            trackMarker.clear();
            mMapView.invalidate();
        }
    }
}
