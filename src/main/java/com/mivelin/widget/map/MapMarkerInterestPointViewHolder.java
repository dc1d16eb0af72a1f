/*
 * Places point-of-interest markers on an osmdroid map and connects each marker's info bubble to a
 * callback supplied by the caller. drawPOIPoints first removes the markers held in poiMarker. It
 * then builds one marker per InterestPoint through drawInterestPoint, adding each marker to the
 * map overlays and to that list. Opening a bubble recentres the map and loads the point's image,
 * and it shows edit buttons when editing is allowed. Editing the location makes the marker
 * draggable and dims the other markers; when the drag ends, the new coordinates are written back
 * into the InterestPoint and reported through onMarkerUpdated.
 */
package com.mivelin.widget.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.MarkerConstant;
import com.mivelin.manager.LoadImageManager;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.MarkerInfo;
import com.mivelin.redsobase.util.Common;
import com.mivelin.util.AppImageLoader;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapMarkerInterestPointViewHolder extends MapMarkerViewHolder {


    /**
     * Each call site checks the callback for null first, so these methods run only when a callback
     * was passed to the constructor.
     */
    public interface OnMarkerEventCallback {


        void onMarkerUpdated(LocationPoint point);

        void onMarkerEditDetail(LocationPoint point);

        /**
         * Called after the marker has been made draggable and the other markers dimmed, but before
         * the bubble closes.
         */
        void onMarkerEditLocation(MapMarkerOverlay nodeMarker, LocationPoint point);

        void onMarkerImgClicked(InterestPoint point);


    }

    OnMarkerEventCallback callback;
    /**
     * Holds the markers drawn by drawPOIPoints. coverOtherMarkers and removeAllPOIMarkers act only
     * on this list, so markers made by calling drawInterestPoint directly are not tracked here.
     */
    ArrayList<MapMarkerOverlay> poiMarker = new ArrayList<>();

    public MapMarkerInterestPointViewHolder() {
    }

    /**
     * Only this constructor sets enable to true. With the no-argument constructor, enable keeps
     * the value the base class gives it, and onOpen hides the bubble when it is false.
     */
    public MapMarkerInterestPointViewHolder(OnMarkerEventCallback callback) {
        this.enable = true;
        this.callback = callback;
    }

    /**
     * Dims every tracked marker and clears its editing flag. Then it undims the marker being
     * edited and flags it, so MapMarkerOverlay.draw uses the editing padding for it. Passing null
     * leaves all tracked markers dimmed.
     */
    @Override
    public void coverOtherMarkers(MapView mapView, MapMarkerOverlay editingMarker) {
        for (MapMarkerOverlay overlay : poiMarker) {
            overlay.setCovered(true);
            overlay.setEditingPositing(false);
        }
        if (editingMarker != null) {
            editingMarker.setEditingPositing(true);
            editingMarker.setCovered(false);
        }
        mapView.invalidate();
    }

    /**
     * Builds one POI marker, adds it to the map overlays and returns it without recording it in
     * poiMarker. The icon comes from MarkerConstant's info for the point. When that lookup returns
     * null, the generic point-of-interest drawable is used instead.
     */
    public MapMarkerOverlay drawInterestPoint(MapView mapView, InterestPoint point) {
        MapMarkerOverlay interestMarker = new MapMarkerOverlay(mapView);
        interestMarker.setPosition(point.toGetPoint());
        interestMarker.setType(MapMarkerOverlay.MARKER_POI);
        MarkerInfo markerInfo = MarkerConstant.getMarkerInfo(point);
        Drawable image = markerInfo != null ? ContextCompat.getDrawable(App.me, markerInfo.mapIcon) : ContextCompat.getDrawable(App.me, R.drawable.as_ic_map_point_of_interest);
        interestMarker.setIcon(image);

        interestMarker.setTitle(MarkerConstant.getMarkerInfo(point).typeString);

        CustomInfoWindowWithImg customInfoWindowWithImg = new CustomInfoWindowWithImg(mapView, interestMarker, point);
        interestMarker.setInfoWindow(customInfoWindowWithImg);
        // Dragging starts switched off, and only the edit-location button turns it on. The
        // listener is attached now so that a later drag writes back to this same point object.
        interestMarker.setDraggable(false);
        interestMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Changes the InterestPoint in place, so any list holding it sees the new
                // coordinates before onMarkerUpdated runs.
                point.latitude = marker.getPosition().getLatitude();
                point.longitude = marker.getPosition().getLongitude();
                if (callback != null) {
                    callback.onMarkerUpdated(point);
                }
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
            }
        });

        mapView.getOverlays().add(interestMarker);
        return interestMarker;
    }


    /**
     * Replaces the whole set: the old tracked markers are removed first, so calling this twice
     * with the same list still leaves one marker per point. An empty list simply clears the POI
     * markers from the map.
     */
    public void drawPOIPoints(MapView mapView, final ArrayList<InterestPoint> points) {

        removeAllPOIMarkers(mapView);

        for (final InterestPoint point : points) {
            MapMarkerOverlay interestMarker = drawInterestPoint(mapView, point);
            poiMarker.add(interestMarker);
        }
        mapView.invalidate();
    }


    public void removeAllPOIMarkers(MapView mapView) {
        Common.e("poiMarker" + poiMarker.size());
        if (poiMarker != null && poiMarker.size() > 0) {
            // Each marker is taken off the map and its bubble is closed; closing an open bubble
            // goes through onClose, which recycles its image. The list is cleared only after the
            // loop, not while it is being iterated.
            for (Marker p : poiMarker) {
                removeMarker(mapView, p);
                p.closeInfoWindow();
            }
            poiMarker.clear();
            mapView.invalidate();
        }
    }


    /**
     * Bubble for one POI marker, inflated from the layout that includes an image. nodeMarker and
     * mapView are fields of the base window, and MapMarkerOverlay.release sets both to null.
     */
    public class CustomInfoWindowWithImg extends CustMarkerInfoWindow {

        InterestPoint trackPoint;

        public CustomInfoWindowWithImg(MapView mapView, MapMarkerOverlay marker, InterestPoint pointOfInterest) {
            super(R.layout.part_marker_bubble_with_img, mapView);
            nodeMarker = marker;
            trackPoint = pointOfInterest;
            this.mapView = mapView;
        }

        /**
         * Returns early when release has already cleared nodeMarker. Otherwise it recycles the
         * bitmap in the photo view. The inner catch swallows the case where the drawable is null
         * or not a BitmapDrawable. The view is then emptied so it never draws a recycled bitmap.
         */
        @Override
        public void onClose() {
            if (nodeMarker == null)
                return;
            try {
                final View mView = nodeMarker.getInfoWindow().getView();
                final ImageView img = (ImageView) mView.findViewById(R.id.imgPhoto);
                try {
                    Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
                    bitmap.recycle();
                } catch (Exception e) {
                }
                img.setImageDrawable(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onClose();
        }

        /**
         * When the holder is disabled, the view is hidden and super.onOpen is skipped. Otherwise
         * the map is moved and other bubbles closed before the controls are wired, and
         * onMapOpenShift runs only after the base window has opened.
         */
        @Override
        public void onOpen(Object arg0) {
            if (!MapMarkerInterestPointViewHolder.this.enable) {
                getView().setVisibility(View.GONE);
                return;
            }
            getView().setVisibility(View.VISIBLE);
            moveToWithMargin(mapView, trackPoint.toGetPoint());
            closeAllInfoWindowsOn(mapView);
            nodeMarker.setTitle(MarkerConstant.getMarkerInfo(trackPoint).typeString);
            View ok = getView().findViewById(R.id.img_del);
            ok.setOnClickListener(v -> {
                close();
            });
            TextView textBubbleTitle = (TextView) getView().findViewById(R.id.bubble_title);
            final ImageView imgPhoto = (ImageView) getView().findViewById(R.id.imgPhoto);
            // With isImageThumb set, the photo is capped at 100 dp high.
            if (MapMarkerInterestPointViewHolder.this.isImageThumb) {
                imgPhoto.setMaxHeight(App.dpToPx(100));
            }
            imgPhoto.setOnClickListener(v -> {

                if (MapMarkerInterestPointViewHolder.this.callback != null) {
                    MapMarkerInterestPointViewHolder.this.callback.onMarkerImgClicked(trackPoint);
                }
            });

            // Calls the inner two-argument drawInterestPoint, which loads the image, not the outer
            // method that creates markers.
            drawInterestPoint(trackPoint, imgPhoto);

            View layoutEditContent = getView().findViewById(R.id.layoutEditContent);
            // Read-only holders hide the whole edit area, so setUpEditBtns is reached only when
            // editable is true.
            if (!MapMarkerInterestPointViewHolder.this.editable) {
                layoutEditContent.setVisibility(View.GONE);
            } else {
                setUpEditBtns();
            }
            super.onOpen(arg0);
            onMapOpenShift(mapView, trackPoint.toGetPoint());
        }

        void setUpEditBtns() {
            TextView textEditDetail = (TextView) getView().findViewById(R.id.textEditDetail);
            TextView textEditLocation = (TextView) getView().findViewById(R.id.textEditLocation);
            if (textEditDetail != null) {
                if (!MapMarkerInterestPointViewHolder.this.editable) {
                    textEditDetail.setVisibility(View.GONE);
                }
                textEditDetail.setText(App.appContext.getString(R.string.TXT_PLAN_Marker_Edit_Detail));
                textEditDetail.setOnClickListener(v -> {
                    if (MapMarkerInterestPointViewHolder.this.callback != null) {
                        MapMarkerInterestPointViewHolder.this.callback.onMarkerEditDetail(trackPoint);
                    }
                    close();
                });
            }
            if (textEditLocation != null) {
                if (!MapMarkerInterestPointViewHolder.this.editable) {
                    textEditLocation.setVisibility(View.GONE);
                }
                // The marker becomes draggable and the other markers are dimmed before the
                // callback runs, and the bubble closes last.
                textEditLocation.setOnClickListener(v -> {
                    //make marker draggable
                    nodeMarker.setDraggable(true);
                    MapMarkerInterestPointViewHolder.this.coverOtherMarkers(mapView, nodeMarker);

                    if (MapMarkerInterestPointViewHolder.this.callback != null) {
                        MapMarkerInterestPointViewHolder.this.callback.onMarkerEditLocation(nodeMarker, trackPoint);
                    }
                    close();
                });
            }
        }

        /**
         * Prefers the local URI when it is non-empty. It falls back to the server thumbnail only
         * when the server URL is non-null; with neither, no load starts and the view keeps its
         * current drawable.
         */
        public void drawInterestPoint(InterestPoint point, ImageView target) {
            target.setTag(null);
            if (point.interestImageLocalUri != null && point.interestImageLocalUri.length() > 0) {//first try local
                Uri uri = Uri.parse(point.interestImageLocalUri);
                LoadImageManager.loadImage(uri, target, false);
            } else if (point.interestImageServerUrl != null) {
                AppImageLoader.loadImg(point.getThumbImage(), target);
            }
        }

        /**
         * Shifts the point's latitude by an amount that depends on the map's zoom level, then
         * animates the map to that point. p is changed in place, and a null mapView makes the call
         * do nothing.
         */
        public void moveToWithMargin(MapView mapView, GeoPoint p) {
            if (mapView != null) {
                long latSpanMercatorInMicrodegrees = (long) (15000.0
                        / Math.pow(2.0, mMapView.getZoomLevelDouble() - 17.0) / 1E06);
                try {
                    p.setLatitude(p.getLatitude() + latSpanMercatorInMicrodegrees);
                } catch (Exception ig) {
                }
                mapView.getController().animateTo(p);
            }
        }


    }


}
