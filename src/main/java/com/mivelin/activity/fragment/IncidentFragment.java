/*
 * Shows a map of nearby incident reports with a place search panel, and lets a signed-in user with
 * a GPS fix report a new incident. On each resume, or when the refresh button is pressed, nearby
 * incidents are fetched from the server and sorted, then stored in incidentPoints and drawn on the
 * map. Search text sends a geocoding request for each change, and the results fill the fragment's
 * recycler list under the recent searches. Picking a row centres the map on it and saves it in a
 * short recent-search list kept in preferences. Results from the add-incident screen or the image
 * importer come back through onActivityResult.
 */
package com.mivelin.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoAddActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoBrowseActivity;
import com.mivelin.activity.tracking.UsefulInfoActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.SearchLocationRow;
import com.mivelin.manager.DialogManager;
import com.mivelin.manager.ImportImageManager;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.IncidentPointServer;
import com.mivelin.model.MapStatus;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.model.server.OpenStreetLocation;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.service.TrackingService;
import com.mivelin.widget.IncidentTutorialDialog;
import com.mivelin.widget.map.IncidentPanelViewHolder;
import com.mivelin.widget.map.MapMarkerIncidentPointViewHolder;
import com.mivelin.widget.map.MapMarkerLocateViewHolder;
import com.mivelin.widget.map.MapPanelViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

public class IncidentFragment extends MiveLinRecyclerListFragment implements MapEventsReceiver {

    IncidentPanelViewHolder incidentPanelHolder;
    IncidentTutorialDialog incidentTutorialDialog;
    MapMarkerLocateViewHolder locateViewHolder;
    MapMarkerIncidentPointViewHolder incidentHolder;

    MapManager mapManager;
    MapPanelViewHolder mapPanelViewHolder;

    ImportImageManager importImageManager;

    ArrayList<IncidentPoint> incidentPoints = new ArrayList<>();
    ArrayList<OpenStreetLocation> recentSearches = new ArrayList<>();

    View textCreateIncident;

    View imgNoResult;
    View textNoResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is assigned before the base call, which is what supplies the rootView,
        // swipeLayoutView and listAdapter used below.
        layoutRes = R.layout.fragment_incident;
        super.onCreateView(inflater, container, savedInstanceState);
        init(rootView);
        // Pull-to-refresh is turned off because markers are reloaded by the refreshView button
        // instead.
        if (swipeLayoutView != null) {
            swipeLayoutView.setEnabled(false);
        }

        // Handles a tap on a search row: the bundle's "target" entry carries the
        // OpenStreetLocation. A marker is added only when that entry has a geo point, but the
        // panel closes and the record is saved in every case. Any exception, including one from a
        // null location, is printed and swallowed here.
        listAdapter.event = (view1, row, bundle) -> {
            try {
                OpenStreetLocation loc = (OpenStreetLocation) bundle.get("target");
                if (loc != null && loc.getGeoPoint() != null) addPoint(loc);
                hideSearch();
                hideKB();
                addSearchRecord(loc);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        };
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Incidents are fetched again on every resume, so a report added elsewhere shows up when
        // the user comes back.
        getMarkersAtUserLocation();
        TrackingManager.logScreen("Map");
        TrackingManager.logEvent("Map", "ViewMap", "");
    }

    /**
     * Loads markers around the last GPS fix and does nothing when no fix is known yet.
     */
    private void getMarkersAtUserLocation() {
        Location location = TrackingService.getLastLocation();
        if (TrackingService.getLastLocation() != null) {
            getMarkers(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A saved route clears the planned-route flag and closes the host activity.
        if (requestCode == App.SAVE_ROUTE && resultCode == Activity.RESULT_OK) {
            App.me.isRoutePlanned = false;
            getActivity().finish();
        }

        // The new incident comes from a static getter on the add activity, not from the Intent. It
        // is appended to the in-memory list and redrawn without a server round trip. The early
        // return keeps these request codes away from the image importer.
        if (requestCode == App.ADD_MARKER_ACT && resultCode == Activity.RESULT_OK) {

            IncidentPoint point = IncidentMarkerInfoAddActivity.getIncidentPoint();

            if (point == null) return;
            addIncidentPoint(point);

            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // An edit result returns early after the super call, so it redraws nothing and is not
        // passed to the importer.
        if (requestCode == App.EDIT_MARKER_ACT && resultCode == Activity.RESULT_OK) {

            IncidentPoint point = IncidentMarkerInfoAddActivity.getIncidentPoint();

            if (point == null) return;

            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Any other request code is handed to the image importer, which handles its own picker
        // results.
        if (importImageManager != null)
            importImageManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onInitRowType(ArrayList<String> rowTemplateIds) {
        // Registers the row templates the list adapter can build: search-location rows and text
        // rows.
        rowTemplateIds.add("SearchLocationRow");
        rowTemplateIds.add("TextRow");
    }

    /**
     * In NORMAL or LOCATION mode the map stays north-up and only the position marker turns by the
     * heading. In COMPASS mode the whole map turns the other way, so a heading of 90 gives a map
     * orientation of -90 and the heading points up.
     */
    public void adjustArrow(Animation animation, float degrees) {
        if (mapPanelViewHolder != null) {
            if (mapPanelViewHolder.getStatus() == MapStatus.NORMAL || mapPanelViewHolder.getStatus() == MapStatus.LOCATION) {
                mapManager.getMap().setMapOrientation(0);
                locateViewHolder.rotate(degrees);
                mapManager.getMap().invalidate();
            } else if (mapPanelViewHolder.getStatus() == MapStatus.COMPASS) {
                mapManager.getMap().setMapOrientation(-degrees);
            }
            mapPanelViewHolder.adjustArrow(animation);
        }
    }

    public void init(View view) {

        textNoResult = view.findViewById(R.id.textNoResult);
        imgNoResult = view.findViewById(R.id.imgNoResult);
        textCreateIncident = view.findViewById(R.id.textCreateIncident);

        // A report needs, in this order, a valid user (otherwise a login popup), GPS turned on,
        // and a known last fix. Each failed check shows its dialog and stops. Latitude is sent as
        // "x" and longitude as "y".
        textCreateIncident.setOnClickListener(view1 -> {
            TrackingManager.logEvent("Map", "MapReportIncident", "");
            if (!UserManager.isUserValidWithLoginPopup(getActivity(), null)) {
                return;
            }
            if (!TrackingService.isGpsEnabled()) {
                DialogManager.gpsDialog(getActivity(), null);
                return;
            } else if (TrackingService.getLastLocation() == null) {
                DialogManager.showNoLocationErrorDialog(getActivity(), null);
                return;
            }
            Intent intent = new Intent(rootView.getContext(), IncidentMarkerInfoAddActivity.class);
            if (TrackingService.getLastLocation() != null) {
                intent.putExtra("x", TrackingService.getLastLocation().getLatitude());
                intent.putExtra("y", TrackingService.getLastLocation().getLongitude());
            }
            startActivityForResult(intent, App.ADD_MARKER_ACT);
        });

        // The callback refreshes the zoom controls and panel whenever the map changes, and
        // setMapEvent routes map taps to the MapEventsReceiver methods below.
        mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {

            @Override
            public void onMapUpdated() {
                if (mapPanelViewHolder != null) {
                    mapPanelViewHolder.showZoom();
                    mapPanelViewHolder.onMapUpdate(mapManager);
                    mapPanelViewHolder.onZoomLevelUpdate(mapManager);
                }
            }

            @Override
            public void onStartLoadMap() {

            }

            @Override
            public void onFinishLoadMap() {

            }
        }, rootView);

        mapManager.setMapEvent(this);

        mapPanelViewHolder = new MapPanelViewHolder(rootView.getContext(), rootView, mapManager, new MapPanelViewHolder.Callback() {
            @Override
            public void onLocateBtnClicked() {
                // The locate button redraws only the position marker, because false skips
                // redrawing incidents.
                updateMap(false);
            }

            @Override
            public void onUsefulInfoClicked() {
                Intent intent = new Intent(rootView.getContext(), UsefulInfoActivity.class);
                startActivity(intent);
            }

            @Override
            public void onMapChangeClicked() {
            }
        });

        // The first centre is the last fix if there is one, otherwise MapManager.DEFAULT_GEOPOINT.
        // It is replaced later when drawPoints recentres.
        if (TrackingService.getLastLocation() != null)
            mapManager.moveTo(new GeoPoint(TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
        else
            mapManager.moveTo(MapManager.DEFAULT_GEOPOINT);

        // Tapping an incident marker opens the browse screen with the point serialised to JSON
        // under "point".
        incidentHolder = new MapMarkerIncidentPointViewHolder(point -> {
            Intent intent = new Intent(rootView.getContext(), IncidentMarkerInfoBrowseActivity.class);
            intent.putExtra("point", new Gson().toJson(point));
            startActivity(intent);
        });

        initImportImageManager();

        locateViewHolder = new MapMarkerLocateViewHolder();

        incidentPanelHolder = new IncidentPanelViewHolder();

        incidentPanelHolder.init(rootView, new IncidentPanelViewHolder.IncidentPanelCallBack() {

            @Override
            public void onSearchPressed() {
                bindRecentSearch();
            }

            @Override
            public void onMarkerLocationCancel() {
                hideSearch();
                hideKB();
            }

            // Non-empty text starts a geocoding request. Clearing the text goes back to the
            // recent-search list, or hides the list if that list is empty.
            @Override
            public void onSearchTextChanged(String query) {
                if (query.length() > 0) {
                    getLocationByName(query);
                } else {
                    hideSearch();
                    bindRecentSearch();
                }
            }
        });

        // The tutorial appears whenever the "isTutShown" preference is not exactly "1". This class
        // never sets that preference itself.
        if (!"1".equals(App.me.getPref("isTutShown"))) {
            incidentTutorialDialog = new IncidentTutorialDialog();
            incidentTutorialDialog.show(getChildFragmentManager(), "IncidentTutorialDialog");
        }

        view.findViewById(R.id.refreshView).setOnClickListener(v -> refreshMarkers());
        // Recent searches are loaded last so they are ready before any panel callback reads them.
        loadRecentRecord();
    }

    void initImportImageManager() {
        // Once an image has been chosen, the add-incident screen opens with the current fix (when
        // known) and the image URI, under the same request code as a plain report.
        importImageManager = new ImportImageManager(getActivity(), new ImportImageManager.ImportImageCallback() {
            @Override
            public void onImageLoaded(Uri image) {
                Intent intent = new Intent(rootView.getContext(), IncidentMarkerInfoAddActivity.class);
                if (TrackingService.getLastLocation() != null) {
                    intent.putExtra("x", TrackingService.getLastLocation().getLatitude());
                    intent.putExtra("y", TrackingService.getLastLocation().getLongitude());
                }
                intent.putExtra("uri", image.toString());
                startActivityForResult(intent, App.ADD_MARKER_ACT);
            }

            @Override
            public void onImageDelete() {

            }

            @Override
            public void onImageError() {

            }
        });
        importImageManager.setFragment(this);
    }

    /**
     * Reloads markers around the centre of the visible map rather than around the user, so the
     * user can pan elsewhere and refresh.
     */
    void refreshMarkers() {
        GeoPoint center = mapManager.getMap().getBoundingBox().getCenter();
        getMarkers(center.getLatitude(), center.getLongitude());
    }

    /**
     * Skips the request when the fragment is detached or the shared task manager stm is missing.
     * Otherwise it builds the request parameters from the ServerLink defaults plus the action name
     * and coordinates, and runs it through stm.
     */
    void getMarkers(double lat, double lon) {
        if (!isAdded()) return;
        if (stm == null) return;

        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
        params.put("t", "getNearbyIncidents");
        params.put("a", "r");
        params.put("m", "o");
        params.put("lat", "" + lat);
        params.put("lon", "" + lon);
        params.put("appVersion", "3");
        params.put("count", "40");

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {

            @Override
            public void onStart() {
                ((MiveLinActivity) getActivity()).showLoading();
            }

            @Override
            public void onSuccess(String result) {
                // The reply is parsed generically and its "incidents" member is re-serialised.
                // That member is then parsed again as a map from string keys to
                // IncidentPointServer, because it comes as an object, not an array.
                Map<String, Object> map = new Gson().fromJson(result, Map.class);
                result = new Gson().toJson(map.get("incidents"));

                HashMap<String, IncidentPointServer> incidentMap = new Gson().fromJson(result, new TypeToken<HashMap<String, IncidentPointServer>>() {
                }.getType());

                ArrayList<IncidentPoint> points = new ArrayList<>();
                for (Map.Entry entry : incidentMap.entrySet()) {
                    IncidentPointServer pointServer = (IncidentPointServer) entry.getValue();
                    // The ticket value is copied into id before conversion, so converted points
                    // carry the ticket as their id.
                    pointServer.id = pointServer.ticket;
                    points.add(IncidentPoint.createFromIncidentPoint(pointServer));
                }

                Collections.sort(points, new IncidentPointComparator());
                drawPoints(points);
                // The activity can be gone by the time the reply arrives, so hiding the loader is
                // guarded.
                if (getActivity() != null) ((MiveLinActivity) getActivity()).hideLoading();
            }

            @Override
            public void onError(String url, String error, String errorMessage) {
                if (getActivity() != null) ((MiveLinActivity) getActivity()).hideLoading();
            }
        }, 1);

    }

    /**
     * Adds a single point locally and redraws both the position marker and all incidents.
     */
    public void addIncidentPoint(IncidentPoint point) {
        incidentPoints.add(point);
        updateMap(true);
    }

    /**
     * Replaces the whole list with the server result; moveToUserLocation then recentres and draws
     * them.
     */
    public void drawPoints(ArrayList<IncidentPoint> points) {
        this.incidentPoints.clear();
        this.incidentPoints.addAll(points);
        moveToUserLocation();
    }

    /**
     * Draws the position marker only when a live fix exists. Incidents are redrawn only when
     * asked, and the map is invalidated in both cases so changes appear.
     */
    public void updateMap(boolean drawIncidents) {

        if (TrackingService.getLastLocation() != null) {
            locateViewHolder.drawCurrentPoint(mapManager.getMap(), new GeoPoint(TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
        }

        if (incidentPoints != null && drawIncidents) {
            incidentHolder.drawIncidentPoints(mapManager.getMap(), incidentPoints);
        }
        mapManager.getMap().invalidate();
    }

    /**
     * Orders points with a null serverKey first, then by serverKey read as an integer. For
     * example, keys "12", null, "3" sort to null, "3", "12". A key that is not numeric makes
     * Integer.parseInt throw, and the sort passes that exception on.
     */
    public class IncidentPointComparator implements Comparator<IncidentPoint> {

        @Override
        public int compare(IncidentPoint lhs, IncidentPoint rhs) {
            if (lhs.serverKey == null || rhs.serverKey == null) {
                return lhs.serverKey == null ? (rhs.serverKey == null ? 0 : -1) : 1;
            }
            return Integer.compare(Integer.parseInt(lhs.serverKey), Integer.parseInt(rhs.serverKey));
        }
    }

    /**
     * Falls back to the stored location when there is no live fix. With neither, the map stays
     * where it is, but incidents are still drawn.
     */
    public void moveToUserLocation() {
        Location loc = null;
        if (TrackingService.getLastLocation() != null)
            loc = TrackingService.getLastLocation();
        else
            loc = TrackingService.getLastStoredLocation();

        if (loc != null) {
            locateViewHolder.drawCurrentPoint(mapManager.getMap(), new GeoPoint(loc.getLatitude(), loc.getLongitude()));
            mapManager.moveTo(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
        }

        if (incidentPoints != null) {
            incidentHolder.drawIncidentPoints(mapManager.getMap(), incidentPoints);

        }
    }

    /**
     * Removes any entry whose display text matches loc's, ignoring case. Trims the list to 5
     * entries, then puts loc first, so at most 6 are kept. Seven old entries with no match become
     * 5 and then 6 with loc at the front. The list is saved to preferences as JSON each time.
     */
    public void addSearchRecord(OpenStreetLocation loc) {
        if (recentSearches == null) recentSearches = new ArrayList<>();

        ArrayList<OpenStreetLocation> toRemove = new ArrayList<>();

        for (OpenStreetLocation ldb : recentSearches) {
            if (ldb.getDisplay().equalsIgnoreCase(loc.getDisplay())) {
                toRemove.add(ldb);
            }
        }

        recentSearches.removeAll(toRemove);

        if (recentSearches.size() > 5) {
            recentSearches.subList(5, recentSearches.size()).clear();
        }

        recentSearches.add(0, loc);

        App.me.savePref("recentRouteSearches", new Gson().toJson(recentSearches));
    }

    void loadRecentRecord() {
        try {
            // A missing or empty preference leaves the current list as it is. A parse failure is
            // swallowed, leaving whatever recentSearches held before.
            if (App.me.getPref("recentRouteSearches").length() > 0) {
                recentSearches = new Gson().fromJson(App.me.getPref("recentRouteSearches"), new TypeToken<ArrayList<OpenStreetLocation>>() {
                }.getType());
            }

            if (recentSearches == null) {
                recentSearches = new ArrayList<>();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the chosen search result and centres the map on it.
     */
    void addPoint(OpenStreetLocation loc) {
        locateViewHolder.drawIncidentSearchPoints(mapManager.getMap(), loc);
        mapManager.moveTo(loc.getGeoPoint());
        mapManager.getMap().invalidate();
    }

    //on click location edittext
    void bindRecentSearch() {
        // The no-result views are hidden first so a message from an earlier search does not stay
        // visible.
        imgNoResult.setVisibility(View.GONE);
        textNoResult.setVisibility(View.GONE);

        if (recentSearches.size() > 0) {
            showSearch();
            rows.clear();
            Location location = TrackingService.getLastLocation();
            for (OpenStreetLocation loc : recentSearches) {
                // Recent entries are built with true as the third argument, while fresh geocoding
                // results use false.
                rows.add(new SearchLocationRow(loc, location, true));
            }

            listAdapter.notifyDataSetChanged();
        } else {
            hideSearch();
        }
    }

    /**
     * Hiding or showing the list also toggles the panel's cancel button, so the two stay in step.
     */
    void hideSearch() {
        listContainerView.setVisibility(View.GONE);
        incidentPanelHolder.hideCancel();
    }

    void showSearch() {
        listContainerView.setVisibility(View.VISIBLE);
        incidentPanelHolder.showCancel();
    }

    //edittext text change
    void getLocationByName(final String query) {
        // The geocoding request is built from the query, the server's accept-language value and a
        // key. It runs on a new ServerTaskManager rather than the shared stm, so searches are not
        // tied to the marker task. Errors are ignored.
        TrackingManager.logEvent("Map", "SeachDestOnMap", query);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("format", "json");
        params.put("q", query);
        params.put("accept-language", ServerLink.getServerAcceptLanguage());
        params.put("key", "YOUR_API_KEY");

        new ServerTaskManager().startTask(ServerLink.SEARCH_LOCATION_BY_NAME, params, new HashMap<String, String>(), new AppServerTaskListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String data) {
                ArrayList<OpenStreetLocation> locations;
                locations = new Gson().fromJson(data, new TypeToken<ArrayList<OpenStreetLocation>>() {
                }.getType());
                for (OpenStreetLocation loc : locations) {
                    // Each result keeps the query that produced it.
                    loc.searchLocation = query;
                }

                try {
                    showSearch();

                    ArrayList<OpenStreetLocation> locationsFiltered = new ArrayList<>();
                    Location location = TrackingService.getLastLocation();

                    // Results with no display text, or only blank text, are dropped.
                    for (OpenStreetLocation loc : locations) {
                        if (loc.getDisplay() == null || loc.getDisplay().trim().length() <= 0)
                            continue;

                        if (location == null) {
                            locationsFiltered.add(loc);
                        } else {
                            locationsFiltered.add(loc);
                        }
                    }

                    // Requests can finish out of order while the user types. A reply whose query
                    // no longer matches the panel text, ignoring case, is discarded before rows
                    // are touched, though showSearch has already run.
                    if (!query.equalsIgnoreCase(incidentPanelHolder.getQueryText())) {
                        return;
                    }

                    rows.clear();

                    Collections.sort(locationsFiltered, new DistanceComparer());

                    // No usable results shows the no-result views over an emptied list. Otherwise
                    // recent searches come first, then results sorted by distance.
                    if (locationsFiltered.size() == 0) {// no result matched

                        imgNoResult.setVisibility(View.VISIBLE);
                        textNoResult.setVisibility(View.VISIBLE);

                        listAdapter.notifyDataSetChanged();
                    } else {
                        imgNoResult.setVisibility(View.GONE);
                        textNoResult.setVisibility(View.GONE);

                        for (OpenStreetLocation loc : recentSearches) {
                            rows.add(new SearchLocationRow(loc, location, true));
                        }
                        for (OpenStreetLocation loc : locationsFiltered) {
                            rows.add(new SearchLocationRow(loc, location, false));
                        }
                        listAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String url, String error, String errorMessage) {
            }
        });
    }

    /**
     * The reference location is read once, when the comparator is created. If working out either
     * distance throws an exception, the pair counts as equal.
     */
    public class DistanceComparer implements Comparator<OpenStreetLocation> {
        Location myLocation = TrackingService.getLastLocation();

        @Override
        public int compare(OpenStreetLocation lhs, OpenStreetLocation rhs) {
            try {
                double ld = lhs.getDistanceInKM(myLocation);
                double rd = rhs.getDistanceInKM(myLocation);
                return ld > rd ? 1 : -1;
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        // A single tap brings the zoom controls back. Returning false leaves the tap unconsumed
        // for other overlays.
        if (mapPanelViewHolder != null) mapPanelViewHolder.showZoom();
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        // Long presses are not handled and are passed on.
        return false;
    }
}
