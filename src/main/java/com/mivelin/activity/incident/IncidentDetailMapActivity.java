/*
 * Shows one incident location, passed in as IncidentPoint JSON under the "point" extra, on an
 * osmdroid map with a compass arrow and the user's current position. onCreate parses the point,
 * obtains the MapManager with a callback that refreshes the map panel, builds the panel, centres
 * the map, creates the marker holders and navigation bar, and finally draws the incident marker.
 * adjustArrow overrides the compass base class to rotate the panel arrow, and the locate button
 * calls updateMap to redraw the current position. Taps on the map only reveal the zoom control.
 */
package com.mivelin.activity.incident;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinCompassActivity;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.service.TrackingService;
import com.mivelin.widget.map.MapMarkerIncidentPointViewHolder;
import com.mivelin.widget.map.MapMarkerLocateViewHolder;
import com.mivelin.widget.map.MapPanelViewHolder;

import java.util.ArrayList;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

public class IncidentDetailMapActivity extends MiveLinCompassActivity implements MapEventsReceiver {

    private MapManager mapManager;
    private MapPanelViewHolder mapPanelViewHolder;

    private MapMarkerLocateViewHolder locateViewHolder;
    private MapMarkerIncidentPointViewHolder incidentHolder;
    private IncidentPoint incidentPoint;

    private View zoomImgView;

    private LinearLayout layout_container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_map_detail);

        String result = getIntent().getStringExtra("point");
        // If the extra is missing or parsing throws, incidentPoint stays null, so the map is
        // centred on DEFAULT_GEOPOINT and no incident marker is drawn.
        if (result != null) {
            try {
                Gson gson = new Gson();
                incidentPoint = gson.fromJson(result, new TypeToken<IncidentPoint>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        zoomImgView = findViewById(R.id.zoomImgView);
        // The zoom icon starts selected, and tapping it closes this detail map.
        zoomImgView.setSelected(true);
        zoomImgView.setOnClickListener(view -> finish());

        // Initialize your map here.
        mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
            @Override
            public void onStartLoadMap() {
            }

            @Override
            public void onFinishLoadMap() {
            }

            @Override
            public void onMapUpdated() {
                // The panel is created only after getInstance returns, so this null check covers
                // update callbacks that arrive before it is assigned.
                if (mapPanelViewHolder != null) {
                    mapPanelViewHolder.showZoom();
                    mapPanelViewHolder.onMapUpdate(mapManager);
                    mapPanelViewHolder.onZoomLevelUpdate(mapManager);
                }
            }
        });
        mapManager.setMapEvent(this);

        // init map panel
        mapPanelViewHolder = new MapPanelViewHolder(me(),
                mapManager,
                new MapPanelViewHolder.Callback() {
                    @Override
                    public void onMapChangeClicked() {

                    }

                    @Override
                    public void onLocateBtnClicked() {
                        // Passing false means only the current location is redrawn here and the
                        // incident marker is left as it is.
                        updateMap(false);
                    }

                    @Override
                    public void onUsefulInfoClicked() {

                    }
                });

        if (incidentPoint!=null) {
            mapManager.moveTo(new GeoPoint(incidentPoint.latitude, incidentPoint.longitude));
        }else {
            mapManager.moveTo(MapManager.DEFAULT_GEOPOINT);
        }

        locateViewHolder = new MapMarkerLocateViewHolder();
        incidentHolder = new MapMarkerIncidentPointViewHolder(point -> {

        });

        mapPanelViewHolder.disableSOSAndLocaleMe();

        layout_container = findViewById(R.id.layout_container);

        TopNavManager topNavManager = new TopNavManager(me(), findViewById(R.id.layoutNavTop));
        String nickName = getString(R.string.TXT_Incident_Location);
        topNavManager.addCenterItem(findViewById(R.id.layoutNavContent), 0, nickName, v -> {

        });
        topNavManager.addLeftItem(findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white,"", view -> IncidentDetailMapActivity.this.onBackPressed());

        topNavManager.addRightItem(findViewById(R.id.layoutNavContent), 0,"", view -> {

        });
        drawIncidentPoint();
    }

    @Override
    public void adjustArrow() {

        if (mapPanelViewHolder != null) {
            // The arrow is rotated from the previously shown heading to the new one, both negated,
            // about the view's centre; for example, with currectAzimuth 10 and azimuth 30 it turns
            // from -10 to -30 degrees.
            Animation an = new RotateAnimation(-currectAzimuth, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // Storing the new heading makes the next animation start where this one ends, so the
            // arrow does not jump back.
            currectAzimuth = azimuth;
            an.setDuration(100);
            an.setRepeatCount(0);
            // Fill-after keeps the arrow at its final angle once the 100 ms animation ends.
            an.setFillAfter(true);

            mapPanelViewHolder.adjustArrow(an);
        }
    }

    public void updateMap(boolean testing) {

        if (TrackingService.getLastLocation() != null) {
            locateViewHolder.drawCurrentPoint(mapManager.getMap(), new GeoPoint(TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
        }

        // The incident marker is redrawn here only when testing is true, which no call in this
        // activity passes.
        if(incidentPoint!=null && testing) {
            ArrayList<IncidentPoint>list = new ArrayList<>();
            list.add(incidentPoint);
            incidentHolder.drawIncidentPoints(mapManager.getMap(),list);
        }

        // Invalidating the map view makes the newly drawn overlays appear.
        mapManager.getMap().invalidate();
    }

    private void drawIncidentPoint() {
        if (incidentPoint!=null){
            ArrayList<IncidentPoint> list;
            list = new ArrayList<>();
            list.add(incidentPoint);
            // The marker holder takes a list, so the single incident is wrapped in a one-element
            // list.
            incidentHolder.drawIncidentPoints(mapManager.getMap(), list);
        }
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {

        if (mapPanelViewHolder != null)
            mapPanelViewHolder.showZoom();



        // Returning false leaves the tap unconsumed, so other map event handlers can still receive
        // it.
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }


}
