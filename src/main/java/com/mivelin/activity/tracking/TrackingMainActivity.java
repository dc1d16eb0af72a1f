/*
 * Shows the live tracking screen for the session held in App.me.currentTrackingActivity. It draws
 * the recorded track, the planned route, its interest points, track markers and other users'
 * positions on an osmdroid map, and it drives the pause, resume and finish buttons. While the
 * screen is resumed, a one-thread scheduler posts refresh() to the UI thread every second, and
 * tracking broadcasts trigger both a redraw and a refresh; all of these read the shared session
 * object, which updateMap() locks while drawing. Adding a marker or incident appends a clone of
 * the last track point to the track and opens an editor; onActivityResult then fills that point on
 * success or removes it on cancel. Other users' avatars are loaded with Picasso, cached per user
 * id and drawn when the sticky UpdateTrackingUserMarkerEvent arrives.
 */
package com.mivelin.activity.tracking;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinCompassActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoAddActivity;
import com.mivelin.activity.planning.MarkerInfoActivity;
import com.mivelin.activity.planning.PlanRouteActivity;
import com.mivelin.app.App;
import com.mivelin.manager.ImportImageManager;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TabManager;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.MapStatus;
import com.mivelin.model.Route;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.UserLocation;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.service.TrackingService;
import com.mivelin.util.Common;
import com.mivelin.widget.CropBorderCircleTransformation;
import com.mivelin.widget.TrackPanelViewHolder;
import com.mivelin.widget.map.MapMarkerInterestPointViewHolder;
import com.mivelin.widget.map.MapMarkerOverlay;
import com.mivelin.widget.map.MapMarkerPlannedRouteViewHolder;
import com.mivelin.widget.map.MapMarkerTrackingViewHolder;
import com.mivelin.widget.map.MapPanelViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * Implementing MapEventsReceiver lets map taps and long presses reach singleTapConfirmedHelper and
 * longPressHelper once mapManager.setMapEvent(this) is called in onCreate.
 */
public class TrackingMainActivity extends MiveLinCompassActivity implements MapEventsReceiver {

    /**
     * A new scheduler is created in each onResume and stopped with shutdownNow in onPause, so the
     * per-second refresh runs only between those two calls.
     */
    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * These overlay holders draw separate layers: the live track with its current point, markers
     * and user markers; the planned route's lines and start/end points; and the planned route's
     * interest points.
     */
    MapMarkerTrackingViewHolder trackingMapRouteHolder;
    MapMarkerPlannedRouteViewHolder plannedRouteHolder;
    MapMarkerInterestPointViewHolder interestPointViewHolder;

    /**
     * Holds the clone of the last track point that was appended when a marker or incident was
     * started. onActivityResult copies the edited data into it on RESULT_OK or removes it from
     * trackPoints on RESULT_CANCELED.
     */
    TrackPoint selectedTrackPoint;

    TrackPanelViewHolder trackPanelViewHolder;
    ImportImageManager importImageManager;
    MapPanelViewHolder mapPanelViewHolder;
    MapManager mapManager;
    TabManager tabManager;

    /**
     * These request codes are matched in onActivityResult alongside App.ADD_MARKER_ACT and
     * App.ADD_INCIDENT_ACT.
     */
    int MODE_EDIT_PLAN = 111;
    int MODE_FINISH = 112;
    int MODE_EDIT_POINT = 113;

    /**
     * refresh() runs every second and keeps seeing the finished state, so this flag makes it open
     * TrackingFinishActivity only once; onResume clears the flag.
     */
    boolean isProcessedToTrackingFinish = false;


    /**
     * Indicators are added in the same order as the tabs (0 status, 1 route, 2 trail), so a tab
     * position also indexes its indicator.
     */
    ArrayList<ImageView> selectedTabIndicator = new ArrayList<>();

    /**
     * updateMap() redraws the marker layer and the interest-point layer only while these flags are
     * set, then clears them; route lines are redrawn on every call. Both flags start true, so the
     * first updateMap() draws everything.
     */
    boolean markerUpdated = true;
    boolean planUpdated = true;

    /**
     * Taken from the "isEvent" intent extra; it is false when the extra is absent.
     */
    boolean isEvent = false;

    // 0: paused layout hidden, 1: paused layout shown, 9: animating
    int mode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step dereferences the shared tracking session, so the screen closes at once
        // when there is none.
        if (App.me.currentTrackingActivity == null) {
            finish();
            return;
        }

        isEvent = getIntent().getBooleanExtra("isEvent", false);

        setContentView(R.layout.activity_tracking);
        // When no other activity sits below this one in the task, the close button opens
        // HomeActivity; otherwise it finishes, returning to the screen underneath.
        findViewById(R.id.trackingCloseBtnView).setOnClickListener(v -> {
            if (isTaskRoot()) {
                Intent intent = new Intent(me(), HomeActivity.class);
                startActivity(intent);
            } else
                finish();
        });

        initImportImageManager();

        trackPanelViewHolder = new TrackPanelViewHolder(me(), new TrackPanelViewHolder.TrackPanelEventListener() {
            @Override
            public void onEditRoute() {
                Intent intent = new Intent(me(), PlanRouteActivity.class);
                if (App.me.currentTrackingActivity.plannedRoute != null) {
                    // The planner receives the planned route's clone() through
                    // App.me.currentPlanningRoute. A RESULT_OK for MODE_EDIT_PLAN then sets
                    // planUpdated, so the interest points are redrawn.
                    App.me.currentPlanningRoute = (Route) App.me.currentTrackingActivity.plannedRoute.clone();
                }
                intent.putExtra("isFromTracking", true);
                startActivityForResult(intent, MODE_EDIT_PLAN);
            }

            @Override
            public void onAddMarker() {
                // This static flag tells the image-import callback whether the captured photo
                // belongs to a new marker or a new incident.
                isCreateMarker = true;

                importImageManager.importFromCam();
            }

            @Override
            public void onAddIncident() {
                isCreateMarker = false;

                Intent intent = new Intent(me(), IncidentMarkerInfoAddActivity.class);

                // The new point takes the latest tracked position and is appended to the track
                // right away. If the incident editor is cancelled, onActivityResult removes it
                // again.
                selectedTrackPoint = (TrackPoint) App.me.currentTrackingActivity.trackingLastPoint().clone();
                App.me.currentTrackingActivity.trackPoints.add(selectedTrackPoint);

                intent.putExtra("x", selectedTrackPoint.latitude);
                intent.putExtra("y", selectedTrackPoint.longitude);

                startActivityForResult(intent, App.ADD_INCIDENT_ACT);
            }
        });

        // onMapUpdated refreshes the zoom controls and the panel state whenever the map changes.
        // The null check covers callbacks that arrive before mapPanelViewHolder is assigned a few
        // lines below.
        mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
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
        mapManager.setMapEvent(this);

        mapPanelViewHolder = new MapPanelViewHolder(me(), mapManager, new MapPanelViewHolder.Callback() {
            @Override
            public void onLocateBtnClicked() {
                // The locate button re-applies the current compass heading and then redraws the
                // map layers.
                adjustArrow();
                updateMap();
            }

            @Override
            public void onUsefulInfoClicked() {
                Intent intent = new Intent(me(), UsefulInfoActivity.class);
                startActivity(intent);
            }

            @Override
            public void onMapChangeClicked() {

            }
        });
        // On a tab change, every indicator is hidden and the one at pos is shown, then the panel
        // switches. If pos has no indicator, the exception is swallowed and the panel still
        // switches.
        tabManager = new TabManager(pos -> {
            try {
                for (View imageView : selectedTabIndicator) {
                    imageView.setVisibility(View.GONE);
                }
                selectedTabIndicator.get(pos).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }

            trackPanelViewHolder.setCurPanel(pos);

        });
        tabManager.addTab(findViewById(R.id.trackingTabStatusView));
        selectedTabIndicator.add((ImageView) findViewById(R.id.trackingTabStatusIndicatorView));
        // When there are no route points, the route tab is hidden but still added, so tab
        // positions stay 0 status, 1 route, 2 trail.
        if (App.me.currentTrackingActivity.plannedRoute == null || App.me.currentTrackingActivity.plannedRoute.routePoints == null || App.me.currentTrackingActivity.plannedRoute.routePoints.size() == 0) {
            findViewById(R.id.trackingTabRouteView).setVisibility(View.GONE);
        }

        tabManager.addTab(findViewById(R.id.trackingTabRouteView));
        selectedTabIndicator.add((ImageView) findViewById(R.id.trackingTabRouteIndicatorView));
        tabManager.addTab(findViewById(R.id.trackingTabTrailView));
        selectedTabIndicator.add((ImageView) findViewById(R.id.trackingTabTrailIndicatorView));

        // The status tab starts selected, so only its indicator is shown.
        selectedTabIndicator.get(0).setVisibility(View.VISIBLE);

        mapManager.getMap().setBuiltInZoomControls(false);

        // Centres the map on the latest tracked point before any layer is drawn.
        mapManager.moveTo(App.me.currentTrackingActivity.trackingLastPoint().toGetPoint());

        plannedRouteHolder = new MapMarkerPlannedRouteViewHolder();
        interestPointViewHolder = new MapMarkerInterestPointViewHolder(new MapMarkerInterestPointViewHolder.OnMarkerEventCallback() {
            @Override
            public void onMarkerUpdated(LocationPoint locationPoint) {

            }

            @Override
            public void onMarkerEditLocation(MapMarkerOverlay marker, LocationPoint locationPoint) {

            }

            @Override
            public void onMarkerEditDetail(LocationPoint locationPoint) {

            }

            @Override
            public void onMarkerImgClicked(InterestPoint locationPoint) {
                // Opens the photo viewer over all interest points, passed as JSON, starting at the
                // tapped one; indexOf gives -1 if the point is not in the list. The result comes
                // back as MODE_EDIT_POINT, which forces the markers to redraw.
                if (App.me.currentTrackingActivity.plannedRoute.interestPoints != null) {
                    int pos = App.me.currentTrackingActivity.plannedRoute.interestPoints.indexOf(locationPoint);
                    Intent intent = new Intent(me(), PhotoActivity.class);
                    intent.putExtra("isActivity", false);
                    intent.putExtra("interestPoints", new Gson().toJson(App.me.currentTrackingActivity.plannedRoute.interestPoints));
                    intent.putExtra("pos", pos);
                    intent.putExtra("isCurrentTracking", true);
                    startActivityForResult(intent, MODE_EDIT_POINT);
                }
            }
        });

        // Tapping a track marker opens the photo viewer over all markers of the session,
        // serialized to JSON, at the tapped marker's index. The result is handled under
        // MODE_EDIT_POINT like the interest-point case.
        trackingMapRouteHolder = new MapMarkerTrackingViewHolder(App.me.currentTrackingActivity, locationPoint -> {
            int pos = App.me.currentTrackingActivity.getMarkers().indexOf(locationPoint);
            Intent intent = new Intent(me(), PhotoActivity.class);
            intent.putExtra("isActivity", true);
            intent.putExtra("trackPoints", new Gson().toJson(App.me.currentTrackingActivity.getMarkers()));
            intent.putExtra("isCurrentTracking", true);
            intent.putExtra("pos", pos);
            startActivityForResult(intent, MODE_EDIT_POINT);
        });
        trackingMapRouteHolder.setIsTracking(true);
        // With a planned route, loadPlannedRoute draws it; without one, the route tab at position
        // 1 is hidden.
        if (App.me.currentTrackingActivity.plannedRoute != null)
            loadPlannedRoute(App.me.currentTrackingActivity.plannedRoute);
        else {
            tabManager.getTab(1).setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tracking notification is cleared every time this screen comes to the foreground.
        clearNotification();

        isProcessedToTrackingFinish = false;

        // The first tick runs immediately and later ticks come at one-second intervals, each
        // posted to the UI thread. The direct refresh() call below updates the panel before the
        // first posted tick runs.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.scheduleAtFixedRate(() -> runOnUiThread(() -> {
                    refresh();
                }
        ), 0, 1, TimeUnit.SECONDS);
        refresh();
        // Redraws all layers and, in LOCATION or COMPASS mode, moves the map to the newest track
        // point.
        loadTrackingPoints(App.me.currentTrackingActivity.trackPoints);
        // Registering here delivers any pending sticky UpdateTrackingUserMarkerEvent straight
        // away; the matching unregister is in onPause.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scheduledThreadPoolExecutor.shutdownNow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Being static, this flag is shared by all instances of this activity rather than stored per
     * instance.
     */
    static boolean isCreateMarker = false;

    /**
     * Each request code is checked in turn and more than one branch may run, except where a branch
     * returns. The marker and incident RESULT_OK branches return early, so importImageManager only
     * handles the remaining codes, such as the camera result that leads to onImageLoaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == MODE_EDIT_POINT) {
            markerUpdated = true;
            updateMap();
        }
        // When the finish screen returns OK, the dashboard is flagged to reload. If this activity
        // is the task root, home is started first, and then this screen closes.
        if (requestCode == MODE_FINISH && resultCode == RESULT_OK) {
            DashboardFragment.forceRefresh = true;

            if (isTaskRoot()) {
                Common.e("landing isTaskRoot");
                Intent intent = new Intent(me(), HomeActivity.class);
                startActivity(intent);
            }
            finish();
        }
        if (requestCode == MODE_EDIT_PLAN && resultCode == RESULT_OK) {
            planUpdated = true;
            updateMap();
        }
        // A cancelled marker or incident editor removes the placeholder point that was appended
        // before the editor opened, so the track keeps no empty point.
        if (requestCode == App.ADD_MARKER_ACT && resultCode == RESULT_CANCELED) {
            markerUpdated = true;
            if (selectedTrackPoint != null) {
                App.me.currentTrackingActivity.trackPoints.remove(selectedTrackPoint);
            }
        }
        if (requestCode == App.ADD_INCIDENT_ACT && resultCode == RESULT_CANCELED) {
            markerUpdated = true;
            if (selectedTrackPoint != null) {
                App.me.currentTrackingActivity.trackPoints.remove(selectedTrackPoint);
            }
        }
        if (requestCode == App.ADD_MARKER_ACT && resultCode == RESULT_OK) {

            markerUpdated = true;

            // The edited marker comes back through the static App.trackPoint, not through the
            // result intent. When it is null, the method returns without calling super.
            TrackPoint editedTrackPoint = App.trackPoint;
            if (editedTrackPoint == null) {
                return;
            }

            boolean isClick = selectedTrackPoint.isMarker == null ? false : selectedTrackPoint.isMarker;
            // The edited fields are copied into the point already in trackPoints, so the marker
            // keeps its place in the track.
            selectedTrackPoint.isMarker = true;
            selectedTrackPoint.copy(editedTrackPoint);
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
            return;
        }
        if (requestCode == App.ADD_INCIDENT_ACT && resultCode == RESULT_OK) {

            markerUpdated = true;

            // The incident data is read from IncidentMarkerInfoAddActivity's static getter and
            // copied into the placeholder point in the same way as a marker.
            IncidentPoint editedTrackPoint = IncidentMarkerInfoAddActivity.getIncidentPoint();
            if (editedTrackPoint == null) {
                return;
            }

            selectedTrackPoint.isMarker = true;
            selectedTrackPoint.copy(editedTrackPoint);
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
            return;
        }

        if (importImageManager != null) {
            importImageManager.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }


    @Override
    protected void handleBroadcast(String action, String messageExtra) {
        super.handleBroadcast(action, messageExtra);
        // A tracking broadcast redraws the track when the map exists and updates the panel, in
        // addition to the per-second refresh.
        if (action.equals(App.BROADCAST_ACTION_TRACKING)) {
            if (mapManager != null) {
                loadTrackingPoints(App.me.currentTrackingActivity.trackPoints);
            }
            refresh();
        }
    }

    @Override
    protected void refresh() {
        super.refresh();

        // When no session exists, nothing runs beyond super.refresh().
        if (App.me.currentTrackingActivity != null) {
            Common.e("refresh");
            App.me.currentTrackingActivity.updateMeta();
            // Position 2 is the trail tab; the boolean tells the panel whether that tab is the one
            // showing.
            if (tabManager.selectedTab == 2) {
                trackPanelViewHolder.updateTrackingInfo(true);
            } else
                trackPanelViewHolder.updateTrackingInfo(false);
            // In the paused state, the finish button is shown and the action button becomes
            // Resume. Both buttons send commands to TrackingService instead of changing the
            // session directly.
            if (App.me.currentTrackingActivity.isPaused()) {
                trackPanelViewHolder.finishBtnView.setVisibility(View.VISIBLE);
                trackPanelViewHolder.finishBtnView.setOnClickListener(v -> {
                    TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_STOP");
                });
                trackPanelViewHolder.actionBtnView.setBackgroundResource(R.drawable.as_btn_map_resume);
                trackPanelViewHolder.actionBtnView.setText(getString(R.string.TXT_TRACK_Resume));
                trackPanelViewHolder.actionBtnView.setOnClickListener(v -> TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_RESUME"));

                // Only mode 0 starts the slide-out. Mode 9 during the 300 ms animation stops later
                // one-second ticks from starting it again, and mode 1 afterwards keeps it in
                // place.
                if (mode == 0) {
                    mode = 9;
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mode = 1;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            mode = 1;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });

                    // The finish button moves 40dp right and the action button 40dp left from
                    // their rest positions; the reverse animation below brings both back to 0.
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(trackPanelViewHolder.finishBtnView, "translationX", 0, App.dpToPx(40)),
                            ObjectAnimator.ofFloat(trackPanelViewHolder.actionBtnView, "translationX", 0, -App.dpToPx(40))
                    );
                    animatorSet.setDuration(300);
                    animatorSet.start();
                }
            } else if (App.me.currentTrackingActivity.isFinished()) {
                // The finished state opens TrackingFinishActivity once per resume; its OK result
                // arrives as MODE_FINISH and closes this screen.
                if (isProcessedToTrackingFinish) {
                    return;
                }
                isProcessedToTrackingFinish = true;

                Intent intent = new Intent(me(), TrackingFinishActivity.class);
                startActivityForResult(intent, MODE_FINISH);
            } else {
                // In the running state, the action button becomes an unlabelled pause button that
                // sends the pause command.
                trackPanelViewHolder.actionBtnView.setBackgroundResource(R.drawable.as_btn_map_pause);
                trackPanelViewHolder.actionBtnView.setText("");
                trackPanelViewHolder.actionBtnView.setOnClickListener(v -> TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_PAUSE"));

                // Only mode 1 starts the slide-back. The finish button is hidden when the
                // animation ends, after it has returned to its rest position.
                if (mode == 1) {
                    mode = 9;
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mode = 0;
                            trackPanelViewHolder.finishBtnView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            mode = 0;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });

                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(trackPanelViewHolder.finishBtnView, "translationX", App.dpToPx(40), 0),
                            ObjectAnimator.ofFloat(trackPanelViewHolder.actionBtnView, "translationX", -App.dpToPx(40), 0)
                    );
                    animatorSet.setDuration(300);
                    animatorSet.start();
                }
            }
        }
    }

    private void initImportImageManager() {
        // The callback fires after a photo is captured or imported. Its URI goes to the marker
        // editor or the incident editor, chosen by isCreateMarker.
        importImageManager = new ImportImageManager(this, new ImportImageManager.ImportImageCallback() {
            @Override
            public void onImageLoaded(Uri sourceUri) {

                if (isCreateMarker) {
                    Intent intent = new Intent(me(), MarkerInfoActivity.class);
                    intent.putExtra("isPlanningRoute", false);
                    intent.putExtra("isCurrentTracking", true);
                    // Same placeholder scheme as onAddIncident: a clone of the last point is
                    // appended now and removed in onActivityResult if the editor is cancelled.
                    selectedTrackPoint = (TrackPoint) App.me.currentTrackingActivity.trackingLastPoint().clone();
                    App.me.currentTrackingActivity.trackPoints.add(selectedTrackPoint);
                    intent.putExtra("x", selectedTrackPoint.latitude);
                    intent.putExtra("y", selectedTrackPoint.longitude);
                    intent.putExtra("uri", sourceUri.toString());
                    startActivityForResult(intent, App.ADD_MARKER_ACT);
                } else {
                    Intent intent = new Intent(me(), IncidentMarkerInfoAddActivity.class);

                    selectedTrackPoint = (TrackPoint) App.me.currentTrackingActivity.trackingLastPoint().clone();
                    App.me.currentTrackingActivity.trackPoints.add(selectedTrackPoint);

                    intent.putExtra("x", selectedTrackPoint.latitude);
                    intent.putExtra("y", selectedTrackPoint.longitude);
                    intent.putExtra("uri", sourceUri.toString());
                    startActivityForResult(intent, App.ADD_INCIDENT_ACT);
                }

            }

            @Override
            public void onImageDelete() {

            }

            @Override
            public void onImageError() {

            }
        });
        importImageManager.setActivity(this);

    }


    @Override
    public void adjustArrow() {

        // Rotates from the previous heading to the new one about the view's centre, both negated
        // to counter the device heading. Example: currectAzimuth 30 and azimuth 45 rotate the
        // arrow from -30° to -45°.
        Animation an = new RotateAnimation(-currectAzimuth, -azimuth, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        // The new heading is stored so the next call starts its animation from here; the field
        // comes from the base compass activity.
        currectAzimuth = azimuth;

        an.setDuration(100);
        an.setRepeatCount(0);
        // fillAfter keeps the arrow at its end angle after the 100 ms animation instead of
        // snapping back.
        an.setFillAfter(true);

        if (mapPanelViewHolder != null) {

            // In NORMAL and LOCATION modes the map stays north-up and only the position marker
            // turns with the heading. In COMPASS mode the map itself turns by the negated heading.
            if (mapPanelViewHolder.getStatus() == MapStatus.NORMAL ||
                    mapPanelViewHolder.getStatus() == MapStatus.LOCATION) {
                if (mapManager.getMap().getMapOrientation() != 0) {
                    mapManager.getMap().setMapOrientation(0);
                }

                trackingMapRouteHolder.rotate(azimuth);
                mapManager.getMap().invalidate();

            } else if (mapPanelViewHolder.getStatus() == MapStatus.COMPASS) {
                mapManager.getMap().setMapOrientation(-azimuth);
            }
            mapPanelViewHolder.adjustArrow(an);
        }
    }

    /**
     * Redraws through updateMap(), which reads the planned route from the shared session.
     */
    public void loadPlannedRoute(Route plan) {
        updateMap();
    }

    public void loadTrackingPoints(ArrayList<TrackPoint> pointsTracking) {

        updateMap();

        // Even with an empty list, updateMap() has already run; only the camera move needs a last
        // point.
        if (pointsTracking.size() < 1) {
            return;
        }
        // The map follows the newest point only in LOCATION or COMPASS mode, so in NORMAL mode a
        // map the user has panned stays where it is.
        if (mapPanelViewHolder != null && (mapPanelViewHolder.getStatus() == MapStatus.LOCATION ||
                mapPanelViewHolder.getStatus() == MapStatus.COMPASS)) {
            mapManager.moveTo(pointsTracking.get(pointsTracking.size() - 1).toGetPoint());
        }
    }

    public void updateMap() {
        // The lock on the shared session object makes any other code that synchronizes on it wait
        // until drawing has read the route and track lists.
        synchronized (App.me.currentTrackingActivity) {

            if (App.me.currentTrackingActivity.plannedRoute != null) {
                // Route lines and start/end points are drawn on every call; interest points are
                // drawn only when planUpdated is set.
                plannedRouteHolder.drawRouteWithInfoByLocationPoints(mapManager.getMap(), App.me.currentTrackingActivity.plannedRoute.getRoutePoints());
                plannedRouteHolder.drawRouteByLocationPoints(mapManager.getMap(), App.me.currentTrackingActivity.plannedRoute.routePoints);
                if (App.me.currentTrackingActivity.plannedRoute.interestPoints != null && planUpdated) {
                    interestPointViewHolder.drawPOIPoints(mapManager.getMap(), App.me.currentTrackingActivity.plannedRoute.interestPoints);

                    planUpdated = false;
                }
                plannedRouteHolder.drawStartEndPointsByLocationPoints(mapManager.getMap(), App.me.currentTrackingActivity.plannedRoute.getRoutePoints());
            }

            if (App.me.currentTrackingActivity.trackPoints != null) {
                trackingMapRouteHolder.drawRouteByTrackPoints(mapManager.getMap(), App.me.currentTrackingActivity.trackPoints);
                if (App.me.currentTrackingActivity.trackPoints.size() > 0) {

                    // The current-position marker always uses the last element of trackPoints.
                    trackingMapRouteHolder.drawCurrentPoint(mapManager.getMap(), App.me.currentTrackingActivity.trackPoints.get(App.me.currentTrackingActivity.trackPoints.size() - 1));

                    if (markerUpdated) {
                        trackingMapRouteHolder.drawTrackingMarkerPoints(mapManager.getMap(), App.me.currentTrackingActivity.getMarkers());
                        markerUpdated = false;
                    }
                }
            }

        }

        System.gc();

        // Byte counts are divided by 1048576 (1024 × 1024) to give MB; for example, 52428800 bytes
        // prints as 50.00MB.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / ((double) 1048576);
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

        DecimalFormat df = new DecimalFormat();
        // Minimum and maximum fraction digits are both 2, so every figure prints with exactly two
        // decimals.
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);


        Common.d("debug. =================================");
        Common.d("debug.heap native: allocated " + df.format(allocated) + "MB of "
                + df.format(available) + "MB (" + df.format(free) + "MB free)");

        Common.d("debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) +
                "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) +
                "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
    }


    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        if (mapPanelViewHolder != null) {
            mapPanelViewHolder.showZoom();
        }
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        mapPanelViewHolder.setStatus(MapStatus.NORMAL);
        return false;
    }

    public void clearNotification() {
        NotificationManager notificationManager =
                (NotificationManager)
                        App.me.getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification with id 123 through the app-wide NotificationManager.
        notificationManager.cancel(123);
    }


    /**
     * Locations without a geo point are skipped. Users whose avatar is cached are drawn now; the
     * others get a Picasso load, and their target draws them once the bitmap arrives.
     */
    private void drawTrackingUserMarkers() {
        List<UserLocation> userLocations = App.me.currentTrackingActivity.getUserLocations();
        for (UserLocation userLocation : userLocations) {

            if (userLocation.getGeoPoint() == null) {
                continue;
            }

            // On a cache miss, the target is kept in userIconTargets while its load runs. The
            // marker is drawn from UserIconTarget.onBitmapLoaded, not in this loop.
            if (userIconMap.get(userLocation.userId) == null) {
                UserIconTarget target = new UserIconTarget(userLocation);
                userIconTargets.add(target);

                // Avatars are cropped into a circle with a 1dp white border before they reach the
                // target.
                Picasso.with(this)
                        .load(userLocation.getAvator())
                        .transform(new CropBorderCircleTransformation(Color.WHITE, App.dpToPx(1)))
                        .into(target);
            } else {
                Drawable checkDrawable = userIconMap.get(userLocation.userId);
                trackingMapRouteHolder.drawTrackingUserMarker(mapManager.getMap(), userLocation, checkDrawable);
            }
        }

        // A single invalidate after the loop repaints all markers drawn from the cache.
        mapManager.getMap().invalidate();

        System.out.println("log:::update user markers:" + userLocations.size());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUpdateTrackingUserMarkers(UpdateTrackingUserMarkerEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        trackingMapRouteHolder.removeAllTrackingUserMarkers(mapManager.getMap());
        if (App.me.isShowLocationDuringEvent()) {
            drawTrackingUserMarkers();
        }
    }

    /**
     * Picasso keeps only weak references to a Target, so this list holds each pending target to
     * keep it alive until its load finishes.
     */
    private List<Target> userIconTargets = new ArrayList<>();
    /**
     * Avatar drawables are cached by userId; a user already in the map is redrawn without another
     * Picasso load.
     */
    private HashMap<String, Drawable> userIconMap = new HashMap<>();

    /**
     * This event carries no data; posting it asks the screen to rebuild the other users' markers.
     */
    public static class UpdateTrackingUserMarkerEvent {
    }

    /**
     * Each target keeps the UserLocation it was created for, so the loaded bitmap is drawn at that
     * location and cached under that user's id.
     */
    public class UserIconTarget implements Target {

        private UserLocation userLocation;

        public UserIconTarget(UserLocation userLocation) {
            this.userLocation = userLocation;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            System.out.println("log:::onBitmapLoaded");
            BitmapDrawable mDrawable = new BitmapDrawable(bitmap);
            // Setting the screen density makes the drawable scale the bitmap for the display
            // instead of using the default density.
            int mDensity = App.me.getResources().getDisplayMetrics().densityDpi;
            mDrawable.setTargetDensity(mDensity);
            userIconMap.put(userLocation.userId, mDrawable);
            trackingMapRouteHolder.drawTrackingUserMarker(mapManager.getMap(),
                    userLocation, mDrawable);
            mapManager.getMap().invalidate();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            System.out.println("log:::onBitmapFailed");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            System.out.println("log:::onPrepareLoad");
        }
    }
}
