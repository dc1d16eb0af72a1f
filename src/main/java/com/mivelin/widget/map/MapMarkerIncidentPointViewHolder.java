/*
 * Draws incident markers and a single search-result marker on a map, keeping each set in its own
 * list so it can be cleared as a whole. Redrawing either set removes its old markers, adds the new
 * ones and invalidates the map. Incident markers get a bubble with a title and a photo. Opening
 * that bubble closes other bubbles, loads the first image and pans the map, and closing it
 * releases the bitmap. Photo taps go to the optional OnMarkerEventCallback.
 */
package com.mivelin.widget.map;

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
import com.mivelin.model.MarkerInfo;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.model.server.OpenStreetLocation;
import com.mivelin.util.AppImageLoader;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapMarkerIncidentPointViewHolder extends MapMarkerViewHolder {

    public interface OnMarkerEventCallback {
        void onMarkerClicked(IncidentPoint incidentPoint);
    }

    /**
     * Read at tap time, so it may be null, in which case taps are ignored.
     */
    OnMarkerEventCallback callback;

    /**
     * The callback stays null here, so tapping the photo in a bubble does nothing.
     */
    public MapMarkerIncidentPointViewHolder() {
    }

    public MapMarkerIncidentPointViewHolder(OnMarkerEventCallback callback) {
        this.callback = callback;
    }

    /**
     * Markers currently on the map for incidents and for the search result; each list is emptied
     * by its own remove method.
     */
    ArrayList<MapMarkerOverlay> incidentMarker = new ArrayList<>();
    ArrayList<MapMarkerOverlay> incidentSearchMarker = new ArrayList<>();

    public void drawIncidentSearchPoints(MapView mapView, OpenStreetLocation result) {

        removeAllIncidentSearchMarkers(mapView);

        // Only one search marker is kept, because the list was cleared just before this add.
        incidentSearchMarker.add(drawSearchIncidentPoint(mapView, result));

        mapView.invalidate();
    }

    public void drawIncidentPoints(MapView mapView, ArrayList<IncidentPoint> incidentPoints) {

        removeAllIncidentMarkers(mapView);

        for (IncidentPoint cur : incidentPoints) {
            incidentMarker.add(drawIncidentPoint(mapView, cur));
        }

        mapView.invalidate();
    }

    /**
     * The search marker has no bubble, and its icon is centred on the point both horizontally and
     * vertically.
     */
    public MapMarkerOverlay drawSearchIncidentPoint(MapView mapView, OpenStreetLocation result) {

        MapMarkerOverlay newMarker = new MapMarkerOverlay(mapView);
        newMarker.setPosition(result.getGeoPoint());
        newMarker.setType("MARKER_MARKER");

        Drawable drawable = ContextCompat.getDrawable(App.me, R.drawable.as_ic_incident_point2);
        newMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        newMarker.setIcon(drawable);
        newMarker.setInfoWindow(null);

        mapView.getOverlays().add(newMarker);


        return newMarker;
    }


    public MapMarkerOverlay drawIncidentPoint(MapView mapView, IncidentPoint team) {
        MapMarkerOverlay newMarker = new MapMarkerOverlay(mapView);
        newMarker.setType("MARKER_INCIDENT");
        newMarker.setPosition(team.toGetPoint());

        // A null MarkerInfo means the incident has no mapping, so the generic incident icon is
        // used.
        MarkerInfo point = MarkerConstant.getMarkerInfo(team);

        if (point != null) {
            Drawable drawable = ContextCompat.getDrawable(App.me, point.mapIcon);
            newMarker.setIcon(drawable);
        } else {
            Drawable drawable = ContextCompat.getDrawable(App.me, R.drawable.as_ic_map_incident);
            newMarker.setIcon(drawable);
        }

        // The title falls back from incidentTitle to incidentrDesc to the type name. For example,
        // an empty title with the description "Road closed" shows "Road closed"; with neither of
        // them and no MarkerInfo, the title stays unset.
        if (team.incidentTitle != null && team.incidentTitle.length() > 0) {
            newMarker.setTitle(team.incidentTitle);
        } else if (team.incidentrDesc != null && team.incidentrDesc.length() > 0) {
            newMarker.setTitle(team.incidentrDesc);
        } else if (point != null) {
            newMarker.setTitle(point.typeString);
        }

        newMarker.setInfoWindow(new CustomInfoWindowWithImg(mapView, newMarker, team));

        // Shows the marker's indicator when isMe() is true.
        newMarker.setIndicator(team.isMe());
        mapView.getOverlays().add(newMarker);
        return newMarker;
    }

    public void removeAllIncidentSearchMarkers(MapView mapView) {
        if (incidentSearchMarker != null && incidentSearchMarker.size() > 0) {
            // Each marker leaves the map through the inherited removeMarker and has any open
            // bubble closed, which also releases its photo through onClose.
            for (Marker marker : incidentSearchMarker)   {
                removeMarker(mapView, marker);
                marker.closeInfoWindow();
            }
            incidentSearchMarker.clear();

            mapView.invalidate();
        }
    }

    public void removeAllIncidentMarkers(MapView mapView) {

        if (incidentMarker != null && incidentMarker.size() > 0) {
            for (Marker marker : incidentMarker) {

                removeMarker(mapView, marker);
                marker.closeInfoWindow();
            }
            incidentMarker.clear();
            mapView.invalidate();
        }
    }

    /**
     * Bubble for an incident marker showing its title and first photo; the edit section is hidden
     * every time it opens.
     */
    public class CustomInfoWindowWithImg extends CustMarkerInfoWindow {

        IncidentPoint incidentPoint;

        public CustomInfoWindowWithImg(MapView mapView, MapMarkerOverlay incidentMarker, IncidentPoint incidentPoint1) {
            super(R.layout.part_marker_bubble_with_img, mapView);
            nodeMarker = incidentMarker;
            incidentPoint = incidentPoint1;
            this.mapView = mapView;
        }

        @Override
        public void onClose() {

            try {

                // Recycles the photo bitmap so its memory is freed at once. A drawable that is
                // null or not a BitmapDrawable throws inside the inner try and is ignored, and the
                // view is still cleared.
                if (nodeMarker == null) return;
                ImageView imgPhoto = nodeMarker.getInfoWindow().getView().findViewById(R.id.imgPhoto);
                try {
                    BitmapDrawable bt = (BitmapDrawable) imgPhoto.getDrawable();
                    bt.getBitmap().recycle();
                } catch (Exception e) {
                }

                imgPhoto.setImageDrawable(null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even if releasing the photo failed.
            super.onClose();
        }

        @Override
        public void onOpen(Object item) {
            closeAllInfoWindowsOn(mapView);

            getView().setVisibility(View.VISIBLE);

            ImageView imgPhoto = getView().findViewById(R.id.imgPhoto);

            View layoutEdit = getView().findViewById(R.id.layoutEditContent);
            layoutEdit.setVisibility(View.GONE);

            // This call resolves to the inner two-argument method that loads the photo, not to the
            // outer method that builds a marker.
            drawIncidentPoint(incidentPoint, imgPhoto);

            TextView title = getView().findViewById(R.id.bubble_title);
            super.onOpen(item);
            // Checked after super.onOpen, which sets the title text; an empty title is hidden so
            // no blank row shows.
            if (title.getText().length() == 0) {
                title.setVisibility(View.GONE);
            }
            onMapOpenShift(mapView, incidentPoint.toGetPoint());


        }


        public void drawIncidentPoint(IncidentPoint incidentPoint, ImageView view) {

            view.setTag(null);

            // Server images take priority over local ones: a point with both loads
            // getFirstImage(). A point with neither starts no load, and the view keeps its current
            // drawable.
            if (incidentPoint.incidentImageServerUrlList != null
                    && incidentPoint.incidentImageServerUrlList.size() > 0) {
                AppImageLoader.loadImg(incidentPoint.getFirstImage(), view);
            } else if (incidentPoint.incidentImageLocalUriList != null
                    && incidentPoint.incidentImageLocalUriList.size() > 0) {
                LoadImageManager.loadImage(Uri.parse(incidentPoint.incidentImageLocalUriList.get(0)), view, false);
            }

            // The listener captures this bubble's incident, so each tap reports that incident.
            view.setOnClickListener(v -> {
                if (callback != null) callback.onMarkerClicked(incidentPoint);
            });

        }
    }
}
