/*
 * Shows one route read-only on an osmdroid map, optionally with a distance and elevation dialog.
 * onCreate takes the route from the EXTRA_SELECTED_ROUTE extra or else
 * App.me.currentBrowsingRoute, then sets up MapManager, the map panel and the route and
 * interest-point holders. If the route has no local points but has a serverKey, it fetches the
 * route as GPX. onResume calls bindData, then loadPlannedRoute, then updateMap, so the route is
 * drawn again each time the screen returns. The finish override returns isMapChanged to the caller
 * as RESULT_OK. With EXTRA_SHOW_DISTANCE set, a button loads elevation once, caches it, and shows
 * it with the total distance.
 */
package com.mivelin.activity.browse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinCompassActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.Elevation;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.Route;
import com.mivelin.redsobase.util.network.ServerTaskListener;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.service.TrackingService;
import com.mivelin.util.Common;
import com.mivelin.util.gpx.GpxRouteParser;
import com.mivelin.widget.DistanceElevationDialog;
import com.mivelin.widget.map.MapMarkerInterestPointViewHolder;
import com.mivelin.widget.map.MapMarkerLocateViewHolder;
import com.mivelin.widget.map.MapMarkerOverlay;
import com.mivelin.widget.map.MapMarkerPlannedRouteViewHolder;
import com.mivelin.widget.map.MapPanelViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

public class RouteDetailMapActivity extends MiveLinCompassActivity implements MapEventsReceiver {
    /**
     * Boolean extra; when true, showDistanceViewIfFromPickRouteActivity shows and wires up the
     * distance button.
     */
    public final static String EXTRA_SHOW_DISTANCE = "EXTRA_SHOW_DISTANCE" ;
    /**
     * Serializable Route extra; when present, its title also becomes the nav bar title.
     */
    public final static String EXTRA_SELECTED_ROUTE = "EXTRA_SELECTED_ROUTE";
    private DistanceElevationDialog distanceElevationDialog;
    /**
     * Result of the first successful elevation request, reused on every later show of the dialog.
     */
    private Elevation elevation;
    LinearLayout layout_container ;
    MapManager mapManager;
    MapPanelViewHolder mapPanelViewHolder;
    MapMarkerPlannedRouteViewHolder plannedRouteHolder;
    MapMarkerInterestPointViewHolder interestPointViewHolder;
    /**
     * Starts from the caller's "isMapChanged" extra and becomes true on a map change click; finish
     * sends it back.
     */
    boolean isMapChanged = false ;
    private boolean firstTimeShowDistanceDialog = true ;
    /**
     * Stays true until an elevation request succeeds, so a failed request is retried on the next
     * tap.
     */
    private boolean needLoadDistanceElevation = true ;
    Route route;
    View zoomImgView ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_map_detail);

        // Reading the incoming value keeps a change made on an earlier visit from being lost when
        // this screen reports back.
        isMapChanged = getIntent().getBooleanExtra("isMapChanged",false);
        // This extra takes precedence over App.me.currentBrowsingRoute, which still holds the last
        // route browsed. With neither present the activity closes at once.
        Route selectedRoute = (Route) getIntent().getSerializableExtra(EXTRA_SELECTED_ROUTE);
        if(selectedRoute != null){
            route = selectedRoute ;
        }
        else if(App.me.currentBrowsingRoute != null){
            route = App.me.currentBrowsingRoute ;
        }
        else{
            finish();
            return;
        }
        zoomImgView = findViewById(R.id.zoomImgView);
        zoomImgView.setSelected(true);
        // The zoom button closes this full map view, and the finish override still reports
        // isMapChanged.
        zoomImgView.setOnClickListener(v->{
            finish();
        });

        // mapPanelViewHolder is assigned only after this call, so the null check covers updates
        // that arrive before it exists.
        mapManager  = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
            @Override
            public void onStartLoadMap() {
            }
            @Override
            public void onFinishLoadMap() {
            }
            @Override
            public void onMapUpdated() {
                if (mapPanelViewHolder != null) {
                    mapPanelViewHolder.showZoom();
                    mapPanelViewHolder.onMapUpdate(mapManager);
                    mapPanelViewHolder.onZoomLevelUpdate(mapManager);
                }
            }
        });
        if(mapManager != null) {
            mapManager.setMapEvent(this);
            // Picks the tile source from the route's districts and then frames the route's
            // bounding box.
            mapManager.checkTileSrcInHK(route.getDistricts());
            mapManager.moveTo(route.getBoundingBox());
        }
        MapMarkerLocateViewHolder locateViewHolder;
        locateViewHolder = new MapMarkerLocateViewHolder();
        mapPanelViewHolder = new MapPanelViewHolder(me(), mapManager, new MapPanelViewHolder.Callback() {
            @Override
            public void onLocateBtnClicked() {
                // Draws the last location known to TrackingService; with no fix yet, the tap does
                // nothing.
                if (TrackingService.getLastLocation() != null) {

                    locateViewHolder.drawCurrentPoint(mapManager.getMap(), new GeoPoint(
                            TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
                }
            }
            @Override
            public void onMapChangeClicked() {
                isMapChanged = true;
            }
            @Override
            public void onUsefulInfoClicked() {
            }
        });
        mapPanelViewHolder.disableSOSAndLocaleMe();
        plannedRouteHolder = new MapMarkerPlannedRouteViewHolder();
        // Both holders are read-only here, which is why the edit callbacks below are left empty.
        plannedRouteHolder.setEditable(false);
        interestPointViewHolder = new MapMarkerInterestPointViewHolder(new MapMarkerInterestPointViewHolder.OnMarkerEventCallback() {
            @Override
            public void onMarkerEditLocation(MapMarkerOverlay overlay, LocationPoint interestPoint) {
            }
            @Override
            public void onMarkerUpdated(LocationPoint interestPoint) {
            }
            @Override
            public void onMarkerImgClicked(InterestPoint interestPoint) {
                Intent intent = new Intent(me(), PhotoActivity.class);
                intent.putExtra("isActivity",false);
                // Passes the tapped point's index in route.interestPoints; indexOf gives -1 if
                // that exact object is not in the list.
                int imgPos = route.interestPoints.indexOf(interestPoint);
                intent.putExtra("pos",imgPos);
                startActivity(intent);
            }
            @Override
            public void onMarkerEditDetail(LocationPoint interestPoint) {
            }
        });
        interestPointViewHolder.setEditable(false);


        // load planned route or groupRoute route
        if(route.routePoints != null && route.routePoints.size() > 0) {
            loadPlannedRoute();
        }else if(route.serverKey != null && !route.serverKey.equalsIgnoreCase("")) {
            loadRoute();
        }
        layout_container = (LinearLayout) findViewById(R.id.layout_container);

        TopNavManager tnm = new TopNavManager(me(), (LinearLayout) findViewById(R.id.layoutNavTop));
        // Only a route passed by extra supplies its own title; one taken from
        // App.me.currentBrowsingRoute gets the generic title.
        String title = selectedRoute == null ? getString(R.string.TXT_ROUTE_Route_Detail) : selectedRoute.title;
        tnm.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, title, view -> {

        });

        tnm.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent),R.drawable.as_btn_top_back_white, "", view -> {
            onBackPressed();
        });

        tnm.addRightItem((RelativeLayout) findViewById(R.id.layoutNavContent),0, "", view -> {

        });

        showDistanceViewIfFromPickRouteActivity();
    }

    /**
     * Every close path goes through here, including the early finish in onCreate and the zoom
     * button, so the caller always gets RESULT_OK with isMapChanged.
     */
    @Override
    public void finish(){
        Intent intent = new Intent();
        intent.putExtra("isMapChanged",isMapChanged);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the route whenever the screen comes to the front; updateMap returns early when
        // route is null.
        bindData();
    }

    //#########Arrow##########
    @Override
    public void adjustArrow(){
        if(mapPanelViewHolder!=null) {
            Animation an = new RotateAnimation(-currectAzimuth, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            currectAzimuth = azimuth;
            an.setDuration(100);
            an.setRepeatCount(0);
            an.setFillAfter(true);
            mapPanelViewHolder.adjustArrow(an);
        }
    }

    // load route
    public void loadRoute() {
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
        params.put("t", "gpx");
        params.put("type", "Route");
        params.put("i", route.serverKey);

        if (stm == null) {
            stm = new ServerTaskManager();
        }
        stm.startTask(ServerLink.SERVER_PREFIX,
                params,
                new HashMap<String, String>(),
                new AppServerTaskListener() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onSuccess(String result) {
                        Common.e(result);
                        GpxRouteParser gpxRouteParser = new GpxRouteParser();
                        // Later redraws and distance calculations use this parsed object, not the
                        // one passed in.
                        route = gpxRouteParser.parseXMLString(result);

                        hideLoading();
                        bindData();
                    }

                    @Override
                    public void onError(String code, String desc, String red) {
                        hideLoading();
                    }
                }, 1);
    }

    void bindData(){
        loadPlannedRoute();
    }

    /**
     * Drawing errors are caught and printed, so a malformed route leaves the map partly drawn
     * instead of closing the screen.
     */
    public void loadPlannedRoute() {
        try {
            updateMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the route line, then the line with info, then the points of interest when there are
     * any, and the start and end markers last.
     */
    public void updateMap(){
        if(route==null){
            return;
        }

        plannedRouteHolder.drawRouteByLocationPoints(mapManager.getMap(), route.routePoints);
        plannedRouteHolder.drawRouteWithInfoByLocationPoints(mapManager.getMap(), route.getRoutePoints());
        if(route.interestPoints!=null){
            interestPointViewHolder.drawPOIPoints(mapManager.getMap(), route.interestPoints);
        }
        plannedRouteHolder.drawStartEndPointsByLocationPoints(mapManager.getMap(), route.getRoutePoints());
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        if(mapPanelViewHolder!=null){
            mapPanelViewHolder.showZoom();
        }
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        return false;
    }

    private void showDistanceViewIfFromPickRouteActivity() {
        Boolean isFromPickRoute = getIntent().getBooleanExtra(EXTRA_SHOW_DISTANCE,false);
        if(isFromPickRoute){
            distanceElevationDialog = new DistanceElevationDialog(this);
            ImageView distanceView = findViewById(R.id.distanceView);
            distanceView.setVisibility(View.VISIBLE);
            // Toggles the dialog: a tap while it is showing closes it; otherwise it loads or shows
            // it, but only if the route has points.
            distanceView.setOnClickListener(v -> {
                if(distanceElevationDialog.isShowing()) {
                    hideDistanceDialog();
                } else {
                    if(route.routePoints != null && route.routePoints.size()>0){
                        getDistanceElevation();
                    }
                }
            });
        }
    }

    private void getDistanceElevation() {
        if(needLoadDistanceElevation) {
            HashMap<String, String> params = new HashMap<>();
            ArrayList<LocationPoint> picks = new ArrayList<>();
            // params can't have too many points; sample them down to about 100
            if (route.routePoints.size() > 100) {
                float t = (float) route.routePoints.size() / 100.0f;
                int split = (int) Math.ceil(t);
                for (int i = 0; i < route.routePoints.size(); i += split) {
                    picks.add(route.routePoints.get(i));
                }
            } else {
                picks.addAll(route.routePoints);
            }
            // Each point becomes text through LocationPoint's own toString, joined with commas.
            params.put("latLngCollection", TextUtils.join(",", picks));
            HashMap<String, String> headers = new HashMap<>();
            stm.startTask(ServerLink.SERVER_ELEVATION,
                    params,
                    headers,
                    new ServerTaskListener() {
                        @Override
                        public void onStart() {
                            showLoading();
                        }

                        @Override
                        public void onSuccess(String result) {
                            Gson gson = new Gson();
                            elevation = gson.fromJson(result, new TypeToken<Elevation>() {
                            }.getType());
                            firstTimeShowDistanceDialog = false;
                            needLoadDistanceElevation = false;

                            // Distance uses every route point, not just the sampled ones sent for
                            // elevation.
                            double mylength = calculateTotalDistance(route.routePoints);
                            distanceElevationDialog.setDistance(mylength);
                            distanceElevationDialog.setElevation(elevation);
                            distanceElevationDialog.update();
                            distanceElevationDialog.show();
                            hideLoading();
                        }

                        @Override
                        public void onError(String code, String desc, String red) {
                            hideLoading();
                        }
                    }, 1);
        }else{
            // The cached elevation is shown with no request; distance is recomputed from the
            // current route.
            double mylength = calculateTotalDistance(route.routePoints);
            distanceElevationDialog.setDistance(mylength);
            distanceElevationDialog.setElevation(elevation);
            distanceElevationDialog.update();
            distanceElevationDialog.show();
        }
    }

    private void hideDistanceDialog(){
        distanceElevationDialog.dismiss();
    }

    /**
     * Adds the distances between each pair of consecutive points using App.me.calDistance. For
     * example, A, B, C give d(A,B) + d(B,C), and a single point gives 0. The list must not be
     * empty, because get(0) would throw; the callers check the size first.
     */
    private double calculateTotalDistance(ArrayList<LocationPoint> routePoints) {
        LocationPoint first = routePoints.get(0);
        double mylength = 0 ;
        for(int i=1;i<routePoints.size();i++){
            LocationPoint second = routePoints.get(i);
            mylength += App.me.calDistance(first.latitude,first.longitude,second.latitude,second.longitude);
            first = second ;
        }
        return mylength ;
    }
}
