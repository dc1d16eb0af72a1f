/*
 * Runs the route-planning screen: the user places start, end, via and interest points on an
 * osmdroid map, a road is computed between them, and the result is saved or handed back to a
 * running tracking session. All edits go into the shared App.me.currentPlanningRoute. Long presses
 * and search picks draw a candidate point through addPointViewHolder, whose callbacks write it
 * into the route or open the marker screen, and updateMapPointUpdated then asks MapRouteManager
 * for a new road. A mode string, pushed to planRoutePanelViewHolder by setMode, tracks the screen
 * state and gates map input. Server tasks fill in place names, search results and the elevation
 * profile shown in the distance dialog.
 */
package com.mivelin.activity.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.planning.MarkerInfoActivity;
import com.mivelin.activity.planning.PlanFinishActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.SearchLocationRow;
import com.mivelin.manager.DialogManager;
import com.mivelin.manager.ImportImageManager;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.MapRouteManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.Elevation;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.MapStatus;
import com.mivelin.model.Route;
import com.mivelin.model.RouteSummary;
import com.mivelin.model.server.OpenStreetLocation;
import com.mivelin.redsobase.util.network.ServerTaskListener;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.service.TrackingService;
import com.mivelin.util.Common;
import com.mivelin.widget.DistanceElevationDialog;
import com.mivelin.widget.map.MapAddPointViewHolder;
import com.mivelin.widget.map.MapMarkerEditRouteViewHolder;
import com.mivelin.widget.map.MapMarkerInterestPointViewHolder;
import com.mivelin.widget.map.MapMarkerLocateViewHolder;
import com.mivelin.widget.map.MapMarkerOverlay;
import com.mivelin.widget.map.MapMarkerViewHolder;
import com.mivelin.widget.map.MapPanelViewHolder;
import com.mivelin.widget.map.PlanRoutePanelViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * Receives map taps and long presses as a MapEventsReceiver once init registers it with
 * mapManager.setMapEvent(this).
 */
public class PlanRouteFragment extends MiveLinRecyclerListFragment implements MapEventsReceiver {
    /**
     * Modes are compared case-insensitively, and several calls pass the literal text (for example
     * "ROUTED" or "SEARCH") instead of the constant, so these values must keep their current text.
     */
    public static final String MODE_LOCATE = "LOCATE";
    public static final String MODE_NOT_ROUTED = "NOT_ROUTED";
    public static final String MODE_ROUTED = "ROUTED";
    public static final String MODE_ROUTED_CAN_DONE = "ROUTED_CAN_DONE";
    public static final String MODE_SEARCH = "SEARCH";
    public static final String MODE_SEARCH_RESULT = "SEARCH_RESULT";
    public static final String MODE_START = "START";
    public static final String MODE_UPDATE_END = "MODE_UPDATE_END";
    public static final String MODE_UPDATE_START = "MODE_UPDATE_START";

    MapAddPointViewHolder addPointViewHolder;

    MapMarkerEditRouteViewHolder editingRouteHolder;
    MapMarkerInterestPointViewHolder interestPointViewHolder;
    /**
     * Set to true when a road comes back with status 0.
     */
    private boolean hasRoute;

    ImportImageManager importImageManager;
    MapManager mapManager;
    MapPanelViewHolder mapPanelViewHolder;
    /**
     * Deep copy of the route that existed when the screen opened. onResume writes it back into
     * App.me.currentPlanningRoute, and onDoneClicked reads its estDuration when no routeSummary
     * has arrived.
     */
    private Route originalRoute;
    PlanRoutePanelViewHolder planRoutePanelViewHolder;

    /**
     * Summary from the latest routing callback, passed on to PlanFinishActivity when the user taps
     * Done.
     */
    private RouteSummary routeSummary;
    /**
     * Non-null while an existing marker is being moved, which makes search picks call updatePoint
     * instead of addPoint. Cleared when the move is confirmed or cancelled.
     */
    MapMarkerOverlay selectedMarker;
    /**
     * The point being added or moved. When a marker is moved, this is the route's own
     * LocationPoint, so changing its latitude and longitude moves the point inside the route.
     */
    LocationPoint selectedPosition;

    private MapMarkerLocateViewHolder locateViewHolder;
    /**
     * Read from the intent before super.onCreateView. When true, Done copies the route into the
     * current tracking activity instead of opening the finish screen.
     */
    boolean isFromTracking = false;
    /**
     * Starts empty, so the first setMode call always differs from it and reaches the panel.
     */
    String mode = "";
    /**
     * Recent search picks, newest first, stored as JSON under the preference key
     * "recentRouteSearches".
     */
    ArrayList<OpenStreetLocation> recentSearches = new ArrayList<>();
    View textNoResult,imgNoResult;
    ImageView distanceRulerView;
    private DistanceElevationDialog distanceElevationDialog;
    /**
     * Makes the distance dialog open by itself after a successful routing, but only until
     * elevation has loaded once.
     */
    private boolean firstTimeShowDistanceDialog = true;
    private Elevation elevation;
    /**
     * Set to true after each new road so the next ruler tap fetches a fresh profile. Cleared on
     * success so later taps reuse the cached elevation.
     */
    private boolean needLoadDistanceElevation = true;

    /**
     * Registers the row types the list adapter can build. This class creates only
     * SearchLocationRow rows, for recent picks and search results.
     */
    public void onInitRowType(ArrayList<String> lst) {
        lst.add("SearchLocationRow");
        lst.add("TextRow");
    }

    /**
     * layoutRes and isFromTracking are assigned before super.onCreateView, because rootView, used
     * right after, comes from that call.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutRes = R.layout.fragment_plan_route;
        this.isFromTracking = getActivity().getIntent().getBooleanExtra("isFromTracking", false);
        super.onCreateView(inflater, container, savedInstanceState);
        // With no route in progress an empty one is started. Otherwise a JSON round trip through
        // Gson makes an independent copy of the existing route.
        if (App.me.currentPlanningRoute == null) {
            App.me.currentPlanningRoute = new Route();
        } else {
            // keep a deep copy so the route can be restored when planning is abandoned
            String json = new Gson().toJson(App.me.currentPlanningRoute);
            this.originalRoute = (Route) new Gson().fromJson(json, new TypeToken<Route>() {

            }.getType());
        }
        init(this.rootView);
        // init always finishes with setMode(NOT_ROUTED), so a route that existed on entry is
        // switched back to ROUTED here. A routing callback that arrives later may change it again.
        if (this.originalRoute != null) {
            setMode("ROUTED");
        }
        // The list only holds search rows, so pull-to-refresh is turned off.
        if (this.swipeLayoutView != null) {
            this.swipeLayoutView.setEnabled(false);
        }
        // Handles a tap on a search row, whose data map carries the chosen OpenStreetLocation
        // under "target". While a marker is being moved, the place becomes that marker's new
        // candidate spot; otherwise it becomes a new candidate point. The list is then hidden, the
        // mode returns to SEARCH and the place is stored as a recent search.
        this.listAdapter.event = (v, row, data) -> {
            try {
                OpenStreetLocation openStreetLocation = (OpenStreetLocation) data.get("target");
                if (openStreetLocation != null && openStreetLocation.getGeoPoint() != null) {
                    if (PlanRouteFragment.this.selectedMarker != null) {
                        PlanRouteFragment.this.updatePoint(openStreetLocation.getGeoPoint());
                    } else {
                        PlanRouteFragment.this.addPoint(openStreetLocation.getGeoPoint());
                    }
                }
                PlanRouteFragment.this.hideSearch();
                PlanRouteFragment.this.setMode("SEARCH");
                PlanRouteFragment.this.hideKB();
                PlanRouteFragment.this.addSearchRecord(openStreetLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        return this.rootView;
    }

    /**
     * When the finish screen has marked the route as planned, this screen closes. If a snapshot
     * exists, each resume then makes the shared route refer to that snapshot object.
     */
    public void onResume() {
        if (App.me.isRoutePlanned) {
            App.me.isRoutePlanned = false;
            App.me.isPlanningRoute = false;
            getActivity().finish();
        }
        if (this.originalRoute != null) {
            App.me.currentPlanningRoute = this.originalRoute;
        }
        super.onResume();
        TrackingManager.logScreen("Plan");
        TrackingManager.logEvent("Plan", "ViewPlanningFeature", "");
    }

    /**
     * A resultCode of -1 is Activity.RESULT_OK. A saved route clears the shared planning state and
     * passes OK back to the calling activity. Control does not return afterwards, so the later
     * checks still run and, for SAVE_ROUTE, the result also reaches the import image manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == App.SAVE_ROUTE && resultCode == -1) {
            App.me.deleteCurrentRoute();
            App.me.isRoutePlanned = false;
            App.me.isPlanningRoute = false;
            getActivity().setResult(-1);
            getActivity().finish();
        }
        // A new interest point arrives through the static App.interestPoint rather than the
        // intent. It is appended to the route, and a name is fetched for it.
        if (requestCode == App.ADD_MARKER_ACT && resultCode == -1) {
            InterestPoint interestPoint = App.interestPoint;
            if (interestPoint == null) {
                return;
            }
            this.addPOIPoint(interestPoint);
            getLocationName(interestPoint, null);
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode != App.EDIT_MARKER_ACT || resultCode != -1) {
            ImportImageManager importImageManager = this.importImageManager;
            if (importImageManager != null) {
                importImageManager.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            InterestPoint interestPoint = App.interestPoint;
            if (interestPoint == null) {
                return;
            }
            // The edit screen signals a deletion through the "isDelete" extra. Otherwise the
            // edited point replaces the stored one with the same clientId.
            if (data.getBooleanExtra("isDelete", false)) {
                this.deletePOIPoint(interestPoint);
                return;
            }
            this.updatePOIPoint(interestPoint);
            updateMap();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A single tap only reveals the zoom controls. Returning false leaves the event unconsumed for
     * other osmdroid overlays.
     */
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        MapPanelViewHolder mapPanelViewHolder = this.mapPanelViewHolder;
        if (mapPanelViewHolder == null) {
            return false;
        }
        mapPanelViewHolder.showZoom();
        return false;
    }

    /**
     * Long presses are ignored in SEARCH mode. In LOCATE mode the press moves the candidate spot
     * of the marker being moved. In every other mode it drops a new candidate point.
     */
    public boolean longPressHelper(GeoPoint p) {
        if (getMode().equalsIgnoreCase(MODE_SEARCH)) {
            return false;
        }
        this.mapPanelViewHolder.setStatus(MapStatus.NORMAL);
        if (this.mode.equalsIgnoreCase(MODE_LOCATE)) {
            updatePoint(p);
            return false;
        }
        addPoint(p);
        return false;
    }

    /**
     * Applies a compass heading in degrees. In NORMAL or LOCATION status the map stays north-up
     * and only the location marker turns. In COMPASS status the map itself turns by the negative
     * heading, so a heading of 90 sets orientation -90 and the direction of travel points up.
     */
    public void adjustArrow(Animation anim, float degree) {
        MapPanelViewHolder mapPanelViewHolder = this.mapPanelViewHolder;
        if (mapPanelViewHolder != null) {
            if (mapPanelViewHolder.getStatus() == MapStatus.NORMAL || this.mapPanelViewHolder.getStatus() == MapStatus.LOCATION) {
                this.mapManager.getMap().setMapOrientation(0.0f);
                this.locateViewHolder.rotate(degree);
                this.mapManager.getMap().invalidate();
            } else if (this.mapPanelViewHolder.getStatus() == MapStatus.COMPASS) {
                this.mapManager.getMap().setMapOrientation(-degree);
            }
            this.mapPanelViewHolder.adjustArrow(anim);
        }
    }

    /**
     * Sets up in a fixed order: views and the ruler listener, image import, the map with its
     * camera, the location marker and map events, the panel, marker holders, the panel contents,
     * then drawing and mode. The distance dialog is created last, but the ruler listener uses it
     * only when tapped.
     */
    public void init(View root) {
        this.textNoResult = root.findViewById(R.id.textNoResult);
        this.imgNoResult = root.findViewById(R.id.imgNoResult);

        distanceRulerView = root.findViewById(R.id.distanceView);
        distanceRulerView.setOnClickListener(view -> {
            // The ruler toggles the dialog: a tap while it is open closes it.
            if (distanceElevationDialog.isShowing()) {
                hideDistanceDialog();
                return;
            }

            // The size check stops calculateTotalDistance from reading index 0 of an empty point
            // list.
            if (App.me.currentPlanningRoute.routePoints.size() > 0) {
                getDistanceElevation();
            }
        });
        initImportImageManager();
        // MapManager callbacks show the activity's loading indicator while the map loads and
        // refresh the panel's zoom display after each map update.
        this.mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {

            @Override
            public void onStartLoadMap() {
                ((MiveLinActivity) PlanRouteFragment.this.getActivity()).showLoading();
            }

            @Override
            public void onFinishLoadMap() {
                ((MiveLinActivity) PlanRouteFragment.this.getActivity()).hideLoading();
            }

            @Override
            public void onMapUpdated() {
                if (PlanRouteFragment.this.mapPanelViewHolder != null) {
                    PlanRouteFragment.this.mapPanelViewHolder.showZoom();
                    PlanRouteFragment.this.mapPanelViewHolder.onMapUpdate(PlanRouteFragment.this.mapManager);
                    PlanRouteFragment.this.mapPanelViewHolder.onZoomLevelUpdate(PlanRouteFragment.this.mapManager);
                }
            }
        }, this.rootView);
        // Without computed road points, the camera goes to the last GPS fix, or to the default
        // point when there is none. Otherwise it fits the route's bounding box.
        if (App.me.currentPlanningRoute == null || App.me.currentPlanningRoute.routePoints == null || App.me.currentPlanningRoute.routePoints.size() <= 0) {
            if (!(TrackingService.getLastLocation() == null)) {
                this.mapManager.moveTo(new GeoPoint(TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
            } else {
                this.mapManager.moveTo(MapManager.DEFAULT_GEOPOINT);
            }
        } else {
            this.mapManager.moveTo(App.me.currentPlanningRoute.getBoundingBox());
        }
        this.locateViewHolder = new MapMarkerLocateViewHolder();
        this.mapManager.setMapEvent(this);
        this.mapPanelViewHolder = new MapPanelViewHolder(getActivity(), this.rootView, this.mapManager, new MapPanelViewHolder.Callback() {

            @Override
            public void onUsefulInfoClicked() {
            }

            @Override
            public void onLocateBtnClicked() {
                PlanRouteFragment.this.updateCurrentLocationMarker();
            }

            @Override
            public void onMapChangeClicked() {
            }
        });
        // The SOS control is turned off on this map panel.
        this.mapPanelViewHolder.disableSOS();
        initRouteHolder();
        initPanel();
        updateMap();
        setMode(MODE_NOT_ROUTED);
        updateDistanceRulerVisibility();
        updateCurrentLocationMarker();
        distanceElevationDialog = new DistanceElevationDialog(getActivity());
    }

    /**
     * The ruler is hidden only in NOT_ROUTED mode, so it follows whatever mode is current when
     * this runs.
     */
    private void updateDistanceRulerVisibility() {
        if (!getMode().equalsIgnoreCase(PlanRouteFragment.MODE_NOT_ROUTED)) {
            distanceRulerView.setVisibility(View.VISIBLE);
        } else {
            distanceRulerView.setVisibility(View.GONE);
        }
    }

    private void updateCurrentLocationMarker() {
        if (TrackingService.getLastLocation() != null) {
            locateViewHolder.drawCurrentPoint(mapManager.getMap(), new GeoPoint(TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
        }
    }

    /**
     * Sends route points to the elevation endpoint and shows total distance plus the elevation
     * profile in the dialog. A route of 250 points gives step ceil(2.5) = 3, so indices 0, 3, …,
     * 249 are sent, 84 points in all. The last point is included only when (size − 1) is a
     * multiple of the step. Each point is joined as text using its toString.
     */
    private void getDistanceElevation() {

        if (needLoadDistanceElevation) {
            HashMap<String, String> keyValues = new HashMap<String, String>();

            ArrayList<LocationPoint> points = new ArrayList<LocationPoint>();

            // sample the route down to about 100 points for the elevation request
            if (App.me.currentPlanningRoute.routePoints.size() > 100) {
                int step = (int) Math.ceil(App.me.currentPlanningRoute.routePoints.size() / 100f);
                for (int i = 0; i < App.me.currentPlanningRoute.routePoints.size(); i = i + step) {
                    points.add(App.me.currentPlanningRoute.routePoints.get(i));
                }
            } else {
                points.addAll(App.me.currentPlanningRoute.routePoints);
            }

            keyValues.put("latLngCollection", TextUtils.join(",", points));

            HashMap<String, String> headers = new HashMap<String, String>();

            stm.startTask(ServerLink.SERVER_ELEVATION, keyValues, headers, new ServerTaskListener() {

                @Override
                public void onStart() {
                    ((MiveLinActivity) getActivity()).showLoading();
                }


                // Both the activity's and the fragment's loading indicators are hidden, and a
                // server message is shown only when one is present.
                @Override
                public void onError(String tag, String code, String message) {

                    ((MiveLinActivity) getActivity()).hideLoading();

                    hideLoading();
                    if (!TextUtils.isEmpty(message)) {
                        showMsg(message);
                    }
                }


                // The parsed elevation is cached, and both flags are cleared so later ruler taps
                // skip the request. The distance is computed from the full point list, not the
                // sample.
                @Override
                public void onSuccess(String content) {
                    elevation = new Gson().fromJson(content, new TypeToken<Elevation>() {
                    }.getType());
                    firstTimeShowDistanceDialog = false;
                    needLoadDistanceElevation = false;
                    distanceRulerView.setSelected(false);
                    double distance = calculateTotalDistance(App.me.currentPlanningRoute.routePoints);
                    distanceElevationDialog.setDistance(distance);
                    distanceElevationDialog.setElevation(elevation);
                    distanceElevationDialog.update();
                    distanceElevationDialog.show();
                    ((MiveLinActivity) getActivity()).hideLoading();
                }
            }, 1);
        } else {
            // The elevation cached from the last successful request for this road is reused.
            distanceRulerView.setSelected(false);
            double distance = calculateTotalDistance(App.me.currentPlanningRoute.routePoints);
            distanceElevationDialog.setDistance(distance);
            distanceElevationDialog.setElevation(elevation);
            distanceElevationDialog.update();
            distanceElevationDialog.show();
        }
    }

    private void hideDistanceDialog() {
        distanceElevationDialog.dismiss();
    }

    /**
     * Adds App.me.calDistance between each pair of neighbouring points, in whatever unit that
     * returns. For points A, B and C the result is d(A,B) + d(B,C). A single point gives 0, and an
     * empty list fails on get(0).
     */
    private double calculateTotalDistance(ArrayList<LocationPoint> routePoints) {
        double distance = 0;
        LocationPoint prevPoint = routePoints.get(0);
        for (int i = 1; i < routePoints.size(); i++) {
            LocationPoint currentPoint = routePoints.get(i);
            distance += App.me.calDistance(prevPoint.latitude, prevPoint.longitude, currentPoint.latitude, currentPoint.longitude);
            prevPoint = currentPoint;
        }
        return distance;
    }

    /**
     * Builds the three marker holders. editingRouteHolder draws start, end and via markers and the
     * track. interestPointViewHolder draws interest points. addPointViewHolder draws the candidate
     * point and offers what to do with it.
     */
    public void initRouteHolder() {
        this.editingRouteHolder = new MapMarkerEditRouteViewHolder(new MapMarkerViewHolder.OnMarkerEventCallback() {

            @Override
            public void onMarkerDelete(MapMarkerOverlay marker, LocationPoint p) {
                final Dialog dialog = new Dialog(PlanRouteFragment.this.getActivity());
                // Feature 1 is Window.FEATURE_NO_TITLE. Visibility 0 and 8 are View.VISIBLE and
                // View.GONE, so the title shows only when deleting a start or end point.
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.dialog_plan_route_delete);
                View btnCancel = dialog.findViewById(R.id.btnCancel);
                View btnDelete = dialog.findViewById(R.id.btnDelete);
                View textTitle = dialog.findViewById(R.id.textTitle);
                View textSubTitle = dialog.findViewById(R.id.textSubTitle);
                if (marker.type.equals("MARKER_START") || marker.type.equals("MARKER_END")) {
                    textTitle.setVisibility(0);
                } else {
                    textTitle.setVisibility(8);
                }
                if (marker.type.equals("MARKER_START")) {
                    ((TextView) textSubTitle).setText(PlanRouteFragment.this.getString(R.string.TXT_PLAN_Delete_Start_Point));
                }
                if (marker.type.equals("MARKER_END")) {
                    ((TextView) textSubTitle).setText(PlanRouteFragment.this.getString(R.string.TXT_PLAN_Delete_End_Point));
                }
                if (marker.type.equals("MARKER_VIA")) {
                    ((TextView) textSubTitle).setText(PlanRouteFragment.this.getString(R.string.TXT_PLAN_Delete_Via_Point));
                }
                // After a deletion, updateMapPointUpdated either re-routes the remaining points or
                // clears the road when they no longer form a routable route, and the markers are
                // then redrawn.
                btnDelete.setOnClickListener(view -> {
                    dialog.dismiss();
                    PlanRouteFragment.this.editingRouteHolder.removeMarker(PlanRouteFragment.this.mapManager.getMap(), marker);
                    App.me.currentPlanningRoute.removePoint(p);
                    PlanRouteFragment.this.updateMapPointUpdated();
                    PlanRouteFragment.this.updateMap();
                });
                btnCancel.setOnClickListener(view -> dialog.dismiss());
                dialog.show();
            }

            // Moving a route marker enters LOCATE mode, hides the other markers and turns off both
            // holders so only the move can proceed.
            @Override
            public void onMarkerEditLocation(MapMarkerOverlay marker, LocationPoint p) {
                PlanRouteFragment.this.selectedPosition = p;
                PlanRouteFragment.this.selectedMarker = marker;
                PlanRouteFragment.this.setMode(PlanRouteFragment.MODE_LOCATE);
                PlanRouteFragment.this.interestPointViewHolder.coverOtherMarkers(PlanRouteFragment.this.mapManager.getMap(), null);
                PlanRouteFragment.this.interestPointViewHolder.setEnable(false);
                PlanRouteFragment.this.editingRouteHolder.setEnable(false);
            }

            @Override
            public void onMarkerUpdated(LocationPoint p) {
            }

            @Override
            public void onMarkerEditDetail(LocationPoint p) {
            }
        });
        this.interestPointViewHolder = new MapMarkerInterestPointViewHolder(new MapMarkerInterestPointViewHolder.OnMarkerEventCallback() {

            @Override
            public void onMarkerEditLocation(MapMarkerOverlay marker, LocationPoint p) {
                PlanRouteFragment.this.selectedPosition = p;
                PlanRouteFragment.this.selectedMarker = marker;
                PlanRouteFragment.this.setMode(PlanRouteFragment.MODE_LOCATE);
                PlanRouteFragment.this.editingRouteHolder.coverOtherMarkers(PlanRouteFragment.this.mapManager.getMap(), null);
                PlanRouteFragment.this.editingRouteHolder.setEnable(false);
                PlanRouteFragment.this.interestPointViewHolder.setEnable(false);
            }

            @Override
            public void onMarkerUpdated(LocationPoint p) {
            }

            // Opens the marker screen with the point's index and JSON. The edited or deleted point
            // comes back through the EDIT_MARKER_ACT branch of onActivityResult.
            @Override
            public void onMarkerEditDetail(LocationPoint p) {
                Intent intent = new Intent(PlanRouteFragment.this.getActivity(), MarkerInfoActivity.class);
                InterestPoint poi = (InterestPoint) p;
                int pos = App.me.currentPlanningRoute.interestPoints.indexOf(poi);
                intent.putExtra("isPlanningRoute", true);
                intent.putExtra("pos", pos);
                intent.putExtra("point", new Gson().toJson(poi));
                PlanRouteFragment.this.startActivityForResult(intent, App.EDIT_MARKER_ACT);
            }

            // Opens the photo viewer on the route's interest points, starting at the tapped one.
            // No result is expected.
            @Override
            public void onMarkerImgClicked(InterestPoint point) {
                int pos = App.me.currentPlanningRoute.interestPoints.indexOf(point);
                Intent intent = new Intent(PlanRouteFragment.this.getActivity(), PhotoActivity.class);
                intent.putExtra("isActivity", false);
                intent.putExtra("interestPoints", new Gson().toJson(App.me.currentPlanningRoute.interestPoints));
                intent.putExtra("isPlanningRoute", true);
                intent.putExtra("target", new Gson().toJson(App.me.currentPlanningRoute));
                intent.putExtra("pos", pos);
                PlanRouteFragment.this.startActivity(intent);
            }
        });
        // Each choice stores selectedPosition, set by addPoint, rather than the callback's
        // argument. A name is then fetched for it, and the map and road are refreshed.
        this.addPointViewHolder = new MapAddPointViewHolder(new MapAddPointViewHolder.OnMarkerEventCallback() {

            @Override
            public void onStartPointAdded(LocationPoint p) {
                App.me.currentPlanningRoute.startPoint = PlanRouteFragment.this.selectedPosition;
                PlanRouteFragment.this.getLocationName(App.me.currentPlanningRoute.startPoint, null);
                PlanRouteFragment.this.updateMap();
                PlanRouteFragment.this.updateMapPointUpdated();
            }

            @Override
            public void onEndPointAdded(LocationPoint p) {
                App.me.currentPlanningRoute.endPoint = PlanRouteFragment.this.selectedPosition;
                PlanRouteFragment.this.getLocationName(App.me.currentPlanningRoute.endPoint, null);
                PlanRouteFragment.this.updateMap();
                PlanRouteFragment.this.updateMapPointUpdated();
            }

            @Override
            public void onViaPointAdded(LocationPoint p) {
                // Refuses a new via point once 40 already exist, so a route holds at most 40.
                // Toast duration 0 is LENGTH_SHORT.
                if (App.me.currentPlanningRoute.viaPoints.size() >= 40) {
                    Toast.makeText(PlanRouteFragment.this.getActivity(), PlanRouteFragment.this.getString(R.string.TXT_ROUTE_Route_Point_Max), 0).show();
                    return;
                }
                App.me.currentPlanningRoute.viaPoints.add(PlanRouteFragment.this.selectedPosition);
                PlanRouteFragment.this.getLocationName(PlanRouteFragment.this.selectedPosition, null);
                PlanRouteFragment.this.updateMap();
                PlanRouteFragment.this.updateMapPointUpdated();
            }

            @Override
            public void onInterestPointAdded(LocationPoint p) {
                Intent intent = new Intent(PlanRouteFragment.this.getActivity(), MarkerInfoActivity.class);
                intent.putExtra("isPlanningRoute", true);
                intent.putExtra("x", PlanRouteFragment.this.selectedPosition.latitude);
                intent.putExtra("y", PlanRouteFragment.this.selectedPosition.longitude);
                PlanRouteFragment.this.startActivityForResult(intent, App.ADD_MARKER_ACT);
            }

            // Because selectedPosition is the route's own point, copying the confirmed coordinates
            // into it moves the marker in the route. The road is then recomputed and the name
            // fetched again.
            @Override
            public void onMarkerUpdateConfirmed(LocationPoint p) {
                PlanRouteFragment.this.selectedMarker = null;
                PlanRouteFragment.this.selectedPosition.latitude = p.latitude;
                PlanRouteFragment.this.selectedPosition.longitude = p.longitude;
                PlanRouteFragment.this.updateMapPointUpdated();
                PlanRouteFragment.this.getLocationName(PlanRouteFragment.this.selectedPosition, null);
            }

            // A cancelled move changes no coordinates. Re-routing redraws the marker at its old
            // place and removes the candidate.
            @Override
            public void onMarkerUpdateCancelled() {
                PlanRouteFragment.this.selectedMarker = null;
                PlanRouteFragment.this.updateMapPointUpdated();
            }
        });
    }

    /**
     * Loads recent searches first, because search callbacks bind them. The panel is created before
     * any setMode call, since setMode updates it.
     */
    public void initPanel() {
        loadRecentRecord();
        this.planRoutePanelViewHolder = new PlanRoutePanelViewHolder();
        this.planRoutePanelViewHolder.init(this.rootView, new PlanRoutePanelViewHolder.PlanRoutePanelCallBack() {

            @Override
            public void onCancelClicked() {
                // The confirm dialog reports back through a main-looper Handler, and any message
                // closes the screen.
                DialogManager.cancelPlanDialog(PlanRouteFragment.this.getActivity(), new Handler(Looper.getMainLooper()) {

                    public void handleMessage(Message msg) {
                        PlanRouteFragment.this.getActivity().finish();
                    }
                });
            }

            @Override
            public void onMarkerLocationCancel() {
                PlanRouteFragment.this.hideSearch();
                PlanRouteFragment.this.updateMapPointUpdated();
                PlanRouteFragment.this.updateMap();
                PlanRouteFragment.this.hideKB();
            }

            // When a candidate spot exists for the marker being moved, its coordinates are copied
            // into selectedPosition before re-routing.
            @Override
            public void onMarkerLocationSelected() {
                if (PlanRouteFragment.this.addPointViewHolder != null && PlanRouteFragment.this.addPointViewHolder.getUpdatePoint() != null) {
                    PlanRouteFragment.this.selectedPosition.latitude = PlanRouteFragment.this.addPointViewHolder.getUpdatePoint().getPosition().getLatitude();
                    PlanRouteFragment.this.selectedPosition.longitude = PlanRouteFragment.this.addPointViewHolder.getUpdatePoint().getPosition().getLongitude();
                    PlanRouteFragment.this.selectedMarker = null;
                    PlanRouteFragment.this.updateMapPointUpdated();
                    return;
                }
                PlanRouteFragment.this.updateMapPointUpdated();
            }

            // Done works only on a routable route. prepareToSave runs before the route is copied
            // into the tracking session or sent to the finish screen, whose save result returns
            // through SAVE_ROUTE.
            @Override
            public void onDoneClicked() {
                if (!PlanRouteFragment.this.doneEdit()) {
                    return;
                }
                App.me.currentPlanningRoute.prepareToSave();
                if (PlanRouteFragment.this.isFromTracking) {
                    Intent result = new Intent();
                    App.me.currentTrackingActivity.plannedRoute = (Route) App.me.currentPlanningRoute.clone();
                    // prepareToSave gives seconds; the hike's panel reads milliseconds, as from the server.
                    App.me.currentTrackingActivity.plannedRoute.estDuration *= 1000;
                    PlanRouteFragment.this.getActivity().setResult(-1, result);
                    App.me.currentPlanningRoute = null;
                    App.me.isPlanningRoute = false;
                    PlanRouteFragment.this.getActivity().finish();
                    return;
                }
                Intent intent2 = new Intent(PlanRouteFragment.this.getActivity(), PlanFinishActivity.class);
                // With no routing callback during this visit, a summary is built from the entry
                // snapshot, whose estDuration is printed as text and parsed as an int total time.
                if (PlanRouteFragment.this.routeSummary == null) {
                    PlanRouteFragment.this.routeSummary = new RouteSummary();
                    PlanRouteFragment.this.routeSummary.totalTime = Integer.parseInt(PlanRouteFragment.this.originalRoute.estDuration.toString());
                }
                intent2.putExtra("EXTRA_ROUTE_SUMMARY", PlanRouteFragment.this.routeSummary);
                PlanRouteFragment planRouteFragment = PlanRouteFragment.this;
                planRouteFragment.startActivityForResult(intent2, App.SAVE_ROUTE);
            }

            @Override
            public void onHelpClicked() {
            }

            @Override
            public void onSearchPressed() {
                PlanRouteFragment.this.setMode(PlanRouteFragment.MODE_SEARCH);
                PlanRouteFragment.this.bindRecentSearch();
            }

            @Override
            public void onSearchDone(OpenStreetLocation osl) {
                if (osl.getGeoPoint() != null) {
                    PlanRouteFragment.this.mapManager.moveTo(osl.getGeoPoint());
                }
            }

            // Typing switches to SEARCH_RESULT and starts a query on every change. Clearing the
            // text returns to SEARCH with the recent list.
            @Override
            public void onSearchTextChanged(String text) {
                if (text.length() > 0) {
                    PlanRouteFragment.this.setMode("SEARCH_RESULT");
                    PlanRouteFragment.this.getLocationByName(text);
                } else {
                    PlanRouteFragment.this.hideSearch();
                    PlanRouteFragment.this.setMode("SEARCH");
                    PlanRouteFragment.this.bindRecentSearch();
                }
            }
        });
        // On entry, a routable route either requests a road, when it has no stored road points, or
        // redraws the stored points. The mode comes from whether it has been routed. Otherwise a
        // tutorial overlay shows until tapped or for 3000 ms, and the mode is START.
        if (App.me.currentPlanningRoute.canRoute()) {
            if (App.me.currentPlanningRoute.routePoints == null || App.me.currentPlanningRoute.routePoints.size() <= 0) {
                startRoute();
            } else {
                this.editingRouteHolder.drawRouteByLocationPoints(this.mapManager.getMap(), App.me.currentPlanningRoute.routePoints);
            }
            if (App.me.currentPlanningRoute.hasRouted()) {
                setMode("ROUTED");
            } else {
                setMode("NOT_ROUTED");
            }
            if (App.me.currentPlanningRoute.startPoint == null || App.me.currentPlanningRoute.endPoint == null) {
                this.mapManager.moveTo(MapManager.DEFAULT_GEOPOINT);
            } else {
                this.mapManager.moveTo(App.me.currentPlanningRoute.getBoundingBox());
            }
        } else {
            View mapTutView = this.rootView.findViewById(R.id.layoutMapTutView);
            mapTutView.setVisibility(0);
            mapTutView.postDelayed(new AutoHideLayoutMapTutTsk(mapTutView), 3000);
            mapTutView.setOnClickListener(view -> {
                mapTutView.setVisibility(View.GONE);
            });
            setMode("START");
        }
    }

    /**
     * Static, with only a weak reference to the view, so the delayed hide holds neither the
     * fragment nor the view.
     */
    private static class AutoHideLayoutMapTutTsk implements Runnable {
        private final WeakReference<View> view;

        public AutoHideLayoutMapTutTsk(View view) {
            this.view = new WeakReference<>(view);
        }

        public void run() {
            View v = this.view.get();
            if (v != null) {
                v.setVisibility(8);
            }
        }
    }

    /**
     * A picked image opens the marker screen at selectedPosition with the image URI. The new point
     * then returns through the ADD_MARKER_ACT result.
     */
    public void initImportImageManager() {
        this.importImageManager = new ImportImageManager(getActivity(), new ImportImageManager.ImportImageCallback() {

            @Override
            public void onImageLoaded(Uri uri) {
                Intent intent = new Intent(PlanRouteFragment.this.getActivity(), MarkerInfoActivity.class);
                intent.putExtra("isPlanningRoute", true);
                intent.putExtra("x", PlanRouteFragment.this.selectedPosition.latitude);
                intent.putExtra("y", PlanRouteFragment.this.selectedPosition.longitude);
                intent.putExtra("uri", uri.toString());
                PlanRouteFragment.this.startActivityForResult(intent, App.ADD_MARKER_ACT);
            }

            @Override
            public void onImageDelete() {
            }

            @Override
            public void onImageError() {
            }
        });
        this.importImageManager.setFragment(this);
    }

    public String getMode() {
        return this.mode;
    }

    /**
     * The panel is updated only when the mode changes (ignoring case), so repeated calls with the
     * same mode do nothing.
     */
    public void setMode(String newMode) {
        if (!this.mode.equalsIgnoreCase(newMode)) {
            this.mode = newMode;
            this.planRoutePanelViewHolder.update(newMode);
        }
    }

    /**
     * Uses the point's cached name when it has one. Otherwise the panel is updated when the
     * reverse lookup reports back on the main looper.
     */
    public void setCurrentPositionText() {
        if (this.selectedPosition.name != null && this.selectedPosition.name.length() > 0) {
            this.planRoutePanelViewHolder.setCurrent(this.selectedPosition.name);
        } else {
            getLocationName(this.selectedPosition, new Handler(Looper.getMainLooper()) {

                public void handleMessage(Message msg) {
                    try {
                        PlanRouteFragment.this.planRoutePanelViewHolder.setCurrent((String) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void addPOIPoint(InterestPoint poi) {
        App.me.currentPlanningRoute.interestPoints.add(poi);
        updateMap();
    }

    /**
     * Matches are collected first and removed afterwards, so the list is not changed while it is
     * iterated. Every entry whose clientId matches, ignoring case, is removed, duplicates
     * included.
     */
    public void deletePOIPoint(InterestPoint poi) {
        ArrayList<InterestPoint> removeArr = new ArrayList<>();
        Iterator<InterestPoint> it = App.me.currentPlanningRoute.interestPoints.iterator();
        while (it.hasNext()) {
            InterestPoint i = it.next();
            if (poi.clientId.equalsIgnoreCase(i.clientId)) {
                removeArr.add(i);
            }
        }
        App.me.currentPlanningRoute.interestPoints.removeAll(removeArr);
        updateMap();
    }

    /**
     * Replacing means deleting by clientId and appending, so an edited point moves to the end of
     * the list.
     */
    public void updatePOIPoint(InterestPoint poi) {
        deletePOIPoint(poi);
        App.me.currentPlanningRoute.interestPoints.add(poi);
        updateMap();
    }

    /**
     * Central step after any point change: it marks planning as active, re-routes or clears the
     * road, and removes the candidate marker.
     */
    public void updateMapPointUpdated() {
        if (App.me.currentPlanningRoute.hasPoint()) {
            App.me.isPlanningRoute = true;
        }
        if (App.me.currentPlanningRoute.canRoute()) {
            startRoute();
        } else {
            setMode(MODE_NOT_ROUTED);
            clearRoute();
        }
        this.addPointViewHolder.removeUpdatePoint(this.mapManager.getMap());
    }

    /**
     * Draws the candidate spot for the marker being moved and takes that marker's overlay off the
     * map until the move is confirmed or cancelled.
     */
    public void updatePoint(GeoPoint p) {
        this.addPointViewHolder.drawUpdatePoint(this.mapManager.getMap(), this.selectedMarker, new LocationPoint(p));
        this.mapManager.getMap().getOverlays().remove(this.selectedMarker);
        this.mapManager.moveToWithMargin(p);
        this.mapManager.getMap().invalidate();
    }

    public void addPoint(GeoPoint p) {
        // selectedPosition and the drawn point are separate LocationPoint objects built from the
        // same GeoPoint.
        this.selectedPosition = new LocationPoint(p);
        this.addPointViewHolder.setIsRouted(App.me.currentPlanningRoute.canRoute());
        this.addPointViewHolder.drawNewPoint(this.mapManager.getMap(), new LocationPoint(p));
        this.mapManager.moveToWithMargin(p);
        this.mapManager.getMap().invalidate();
    }

    /**
     * Redraws the road, interest points and start and end markers from the shared route. Marker
     * interaction is turned off while in SEARCH mode.
     */
    public void updateMap() {
        if (App.me.currentPlanningRoute.hasPoint()) {
            App.me.isPlanningRoute = true;
        }
        this.editingRouteHolder.setEditable(true);
        this.interestPointViewHolder.setEditable(true);
        this.editingRouteHolder.setEnable(!getMode().equalsIgnoreCase(MODE_SEARCH));
        this.interestPointViewHolder.setEnable(!getMode().equalsIgnoreCase(MODE_SEARCH));
        if (App.me.currentPlanningRoute != null) {
            this.editingRouteHolder.setEditable(true);
            this.editingRouteHolder.drawRouteWithInfoByRoute(this.mapManager.getMap(), App.me.currentPlanningRoute);
            if (App.me.currentPlanningRoute.interestPoints != null) {
                this.interestPointViewHolder.drawPOIPoints(this.mapManager.getMap(), App.me.currentPlanningRoute.interestPoints);
            }
            this.editingRouteHolder.drawStartEndPointsByRoute(this.mapManager.getMap(), App.me.currentPlanningRoute);
        }
        this.mapManager.getMap().invalidate();
    }

    /**
     * Empties the route's computed road points and removes the track and its markers. The ruler
     * then follows the current mode.
     */
    public void clearRoute() {
        if (App.me.currentPlanningRoute.routePoints != null) {
            App.me.currentPlanningRoute.routePoints.clear();
        }
        this.editingRouteHolder.removeAllRouteMarkers(this.mapManager.getMap());
        this.editingRouteHolder.removeTrack(this.mapManager.getMap());
        updateDistanceRulerVisibility();

    }

    /**
     * Turns the route's waypoints into GeoPoints and clears the old road before calling
     * MapRouteManager. The ruler visibility set at the end reflects the mode before the
     * asynchronous result arrives.
     */
    public void startRoute() {
        ArrayList<GeoPoint> routePoints = new ArrayList<>();
        Iterator<LocationPoint> it = App.me.currentPlanningRoute.getRoutePoints().iterator();
        while (it.hasNext()) {
            routePoints.add(it.next().toGetPoint());
        }
        clearRoute();

        if (App.me.currentPlanningRoute.canRoute()) {
            new MapRouteManager().getRoute(routePoints, new MapRouteManager.MapRouteCallback() {

                @Override
                public void onRouteStart() {
                    ((MiveLinActivity) PlanRouteFragment.this.getActivity()).showLoading();
                }

                @Override
                public void onRouteFinished(Road road, RouteSummary routeSummary) {
                    PlanRouteFragment.this.routeSummary = routeSummary;
                    // A null road leaves the route unrouted and returns early, skipping the mode
                    // choice below.
                    if (road == null) {
                        PlanRouteFragment.this.setMode(PlanRouteFragment.MODE_NOT_ROUTED);
                        PlanRouteFragment.this.updateMap();
                        Toast.makeText(PlanRouteFragment.this.getActivity(), PlanRouteFragment.this.getString(R.string.TXT_ROUTE_Route_Fail), 0).show();
                        ((MiveLinActivity) PlanRouteFragment.this.getActivity()).hideLoading();
                        PlanRouteFragment.this.updateDistanceRulerVisibility();
                        return;
                    } else if (road.mStatus == 0) {
                        PlanRouteFragment.this.hasRoute = true;
                        ((MiveLinActivity) PlanRouteFragment.this.getActivity()).hideLoading();
                        PlanRouteFragment.this.editingRouteHolder.drawRouteRoadInfo(PlanRouteFragment.this.mapManager.getMap(), road);
                        App.me.currentPlanningRoute.routePoints = PlanRouteFragment.this.editingRouteHolder.drawRoute(PlanRouteFragment.this.mapManager.getMap(), road);
                        PlanRouteFragment.this.updateMap();
                        PlanRouteFragment.this.needLoadDistanceElevation = true;
                        PlanRouteFragment.this.distanceRulerView.setSelected(true);
                        if (firstTimeShowDistanceDialog) {
                            PlanRouteFragment.this.getDistanceElevation();

                        }
                    } else {
                        PlanRouteFragment.this.updateMap();
                        Toast.makeText(PlanRouteFragment.this.getActivity(), PlanRouteFragment.this.getString(R.string.TXT_ROUTE_Route_Fail), 0).show();
                        ((MiveLinActivity) PlanRouteFragment.this.getActivity()).hideLoading();
                    }
                    // A routed route with via points or interest points can be finished
                    // (ROUTED_CAN_DONE). A plain start-to-end route stays ROUTED.
                    if (App.me.currentPlanningRoute.hasRouted()) {
                        if (App.me.currentPlanningRoute.hasViaOrPOI() || App.me.currentPlanningRoute.interestPoints.size() > 0) {
                            PlanRouteFragment.this.setMode(PlanRouteFragment.MODE_ROUTED_CAN_DONE);
                        } else {
                            PlanRouteFragment.this.setMode("ROUTED");
                        }
                    } else {
                        PlanRouteFragment.this.setMode(PlanRouteFragment.MODE_NOT_ROUTED);
                    }
                    updateDistanceRulerVisibility();
                }
            });
        } else {
            setMode(PlanRouteFragment.MODE_NOT_ROUTED);
        }
        updateDistanceRulerVisibility();
    }

    /**
     * Shows a toast and returns false when the route cannot be routed. The toast uses the
     * application context.
     */
    public boolean doneEdit() {
        if (!App.me.currentPlanningRoute.canRoute()) {
            Toast.makeText(App.me, getString(R.string.TXT_PLAN_Route_Not_Complete), 0).show();
            return false;
        }
        return true;
    }

    /**
     * Removes earlier picks with the same display text (ignoring case), trims the list to five and
     * inserts the new pick first. A list of six becomes five, then six again with the new pick,
     * and is saved as JSON.
     */
    public void addSearchRecord(OpenStreetLocation osl) {
        if (this.recentSearches == null) {
            this.recentSearches = new ArrayList<>();
        }
        ArrayList<OpenStreetLocation> removeArr = new ArrayList<>();
        for (OpenStreetLocation i : this.recentSearches) {
            if (i.getDisplay().equalsIgnoreCase(osl.getDisplay())) {
                removeArr.add(i);
            }
        }
        this.recentSearches.removeAll(removeArr);
        if (this.recentSearches.size() > 5) {
            this.recentSearches.subList(5, this.recentSearches.size()).clear();
        }
        this.recentSearches.add(0, osl);
        App.me.savePref("recentRouteSearches", new Gson().toJson(this.recentSearches));
    }

    /**
     * An empty preference keeps the current list. A parse failure is ignored and leaves the list
     * as it was.
     */
    public void loadRecentRecord() {
        try {
            if (App.me.getPref("recentRouteSearches").length() > 0) {
                this.recentSearches = new Gson().fromJson(App.me.getPref("recentRouteSearches"), new TypeToken<ArrayList<OpenStreetLocation>>() {
                }.getType());
            }
            if (this.recentSearches == null) {
                this.recentSearches = new ArrayList<>();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 8 and 0 are View.GONE and View.VISIBLE for the search list container.
     */
    public void hideSearch() {
        this.listContainerView.setVisibility(8);
    }

    public void showSearch() {
        this.listContainerView.setVisibility(0);
    }

    /**
     * Asks the reverse lookup endpoint for a place name at the point's coordinates. On success,
     * display_name is written into point.name, changing the route's point, and passed to the
     * optional handler. Errors are ignored, so the name stays unset.
     */
    public void getLocationName(final LocationPoint point, final Handler handler) {
        HashMap<String, String> keyValues = new HashMap<>();
        keyValues.put("format", "json");
        keyValues.put("accept-language", ServerLink.getServerAcceptLanguage());
        keyValues.put("lat", "" + point.toGetPoint().getLatitude());
        keyValues.put("lon", "" + point.toGetPoint().getLongitude());
        this.stm.startTask(ServerLink.SEARCH_NAME_BY_LOCATION, keyValues, new HashMap(), new AppServerTaskListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(String tag, String code, String message) {
            }

            @Override
            public void onSuccess(String content) {
                HashMap response = (HashMap) new Gson().fromJson(content, new TypeToken<HashMap>() {
                }.getType());
                try {
                    String result = (String) response.get("display_name");
                    StringBuilder sb = new StringBuilder();
                    sb.append("point.name");
                    sb.append(result);
                    Common.e(sb.toString());
                    point.name = result;
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows recent picks flagged as recent (third argument true) and hides the list when there are
     * none.
     */
    public void bindRecentSearch() {
        imgNoResult.setVisibility(View.GONE);
        textNoResult.setVisibility(View.GONE);
        if (this.recentSearches.size() > 0) {
            showSearch();
            this.rows.clear();
            Location myLocation = TrackingService.getLastLocation();
            Iterator<OpenStreetLocation> it = this.recentSearches.iterator();
            while (it.hasNext()) {
                this.rows.add(new SearchLocationRow(it.next(), myLocation, true));
            }
            this.listAdapter.notifyDataSetChanged();
            return;
        }
        hideSearch();
    }

    /**
     * Sorts by distance from the last GPS fix, read when the comparator is created. Without a fix
     * every pair compares as 0, so Collections.sort, being stable, keeps the server's order.
     */
    public class DistanceComparer implements Comparator<OpenStreetLocation> {
        Location myLocation = TrackingService.getLastLocation();

        public DistanceComparer() {
        }

        public int compare(OpenStreetLocation lhs, OpenStreetLocation rhs) {
            double distance1;
            double distance2;
            try {
                if (this.myLocation == null) {
                    return 0;
                }
                distance1 = lhs.getDistanceInKM(this.myLocation);
                distance2 = rhs.getDistanceInKM(this.myLocation);
                if (distance1 <= distance2) {
                    return -1;
                }
                return 1;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Forward search by place name. Each result is tagged with its query text so the row can show
     * what was searched.
     */
    public void getLocationByName(final String query) {
        HashMap<String, String> keyValues = new HashMap<>();
        keyValues.put("format", "json");
        keyValues.put("q", query);
        keyValues.put("accept-language", ServerLink.getServerAcceptLanguage());
        keyValues.put("key", "YOUR_MAPQUEST_API_KEY");
        new ServerTaskManager().startTask(ServerLink.SEARCH_LOCATION_BY_NAME, keyValues, new HashMap(), new AppServerTaskListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(String tag, String code, String message) {
            }

            @Override
            public void onSuccess(String content) {
                ArrayList<OpenStreetLocation> listResult = (ArrayList) new Gson().fromJson(content, new TypeToken<ArrayList<OpenStreetLocation>>() {
                }.getType());
                Iterator<OpenStreetLocation> it = listResult.iterator();
                while (it.hasNext()) {
                    it.next().searchLocation = query;
                }
                try {
                    // results may arrive after the user has left the search
                    if (!PlanRouteFragment.this.mode.equalsIgnoreCase("SEARCH_RESULT")) {
                        return;
                    }
                    PlanRouteFragment.this.showSearch();
                    ArrayList<OpenStreetLocation> listShow = new ArrayList<>();
                    Location myLocation = TrackingService.getLastLocation();
                    Iterator<OpenStreetLocation> it2 = listResult.iterator();
                    while (it2.hasNext()) {
                        OpenStreetLocation location = it2.next();
                        // Results with a blank display text are dropped.
                        if (location.getDisplay() != null && location.getDisplay().trim().length() > 0) {
                            listShow.add(location);
                        }
                    }
                    // ignore responses for an outdated query
                    if (!query.equalsIgnoreCase(PlanRouteFragment.this.planRoutePanelViewHolder.getQueryText())) {
                        return;
                    }
                    // Rows list recent picks first, then results sorted by distance. An empty
                    // result set instead shows the no-result image and text.
                    PlanRouteFragment.this.rows.clear();
                    Collections.sort(listShow, new DistanceComparer());
                    if (listShow.size() == 0) {
                        PlanRouteFragment.this.imgNoResult.setVisibility(View.VISIBLE);
                        PlanRouteFragment.this.textNoResult.setVisibility(View.VISIBLE);
                        PlanRouteFragment.this.listAdapter.notifyDataSetChanged();
                        return;
                    }
                    PlanRouteFragment.this.imgNoResult.setVisibility(View.GONE);
                    PlanRouteFragment.this.textNoResult.setVisibility(View.GONE);
                    Iterator<OpenStreetLocation> it3 = PlanRouteFragment.this.recentSearches.iterator();
                    while (it3.hasNext()) {
                        PlanRouteFragment.this.rows.add(new SearchLocationRow(it3.next(), myLocation, true));
                    }
                    Iterator<OpenStreetLocation> it4 = listShow.iterator();
                    while (it4.hasNext()) {
                        PlanRouteFragment.this.rows.add(new SearchLocationRow(it4.next(), myLocation, false));
                    }
                    PlanRouteFragment.this.listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
