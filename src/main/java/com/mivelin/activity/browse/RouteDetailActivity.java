/*
 * Shows one route's detail screen, with a map preview, two action bars, a stats section and a
 * survey prompt, and lets the user bookmark, track, edit, share or delete the route. The route
 * comes either as JSON in the intent or from a server search by id. After that, setupViews wires
 * the screen and loadRoute fetches the GPX track, whose points feed bindData. The route is also
 * placed in App.me.currentBrowsingRoute, a slot shared with the map, tracking and resume paths,
 * and onResume rebinds from that slot. Every server call here goes through the stm task manager
 * and shows a loading indicator when it starts.
 */
package com.mivelin.activity.browse;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.member.UserProfileActivity;
import com.mivelin.activity.planning.PlanRouteActivity;
import com.mivelin.activity.survey.SurveyActivity;
import com.mivelin.activity.tracking.TrackingFinishActivity;
import com.mivelin.activity.tracking.TrackingLandingActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.DialogManager;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.SurveyManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.Route;
import com.mivelin.model.SurveyType;
import com.mivelin.model.User;
import com.mivelin.model.server.ServerResponse;
import com.mivelin.model.server.ServerRoute;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.service.TrackingService;
import com.mivelin.util.ActivityUtils;
import com.mivelin.util.Common;
import com.mivelin.util.gpx.GpxRouteParser;
import com.mivelin.widget.ObservableScrollView;
import com.mivelin.widget.SurveyPromptView;
import com.mivelin.widget.map.MapMarkerInterestPointViewHolder;
import com.mivelin.widget.map.MapMarkerPlannedRouteViewHolder;
import com.mivelin.widget.route.RouteActionView;
import com.mivelin.widget.route.RouteStatsView;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * Implements osmdroid's MapEventsReceiver so that taps on the preview map reach
 * singleTapConfirmedHelper.
 */
public class RouteDetailActivity extends MiveLinActivity implements MapEventsReceiver {

    /**
     * Request code for the full-screen map; onActivityResult reads isMapChanged back under this
     * code.
     */
    public static int CODE_MAP = 102;
    /**
     * Request code for PlanRouteActivity; an OK result under it flags the user's route list for
     * refresh and closes this screen.
     */
    int CODE_EDIT = 101;

    /**
     * Server id from the "rid" extra. It is used to search only when no route JSON was passed, and
     * it is preferred over the route's serverKey when logging ViewRoute.
     */
    String targetId;
    /**
     * Optional extra; when present it is passed to RouteStatsView, otherwise the three-argument
     * constructor is used.
     */
    String category;

    /**
     * Its first child survives every bindData, and everything after index 0 is rebuilt each time.
     */
    LinearLayout layoutContainer;

    MapManager mapManager;
    MapMarkerPlannedRouteViewHolder plannedRouteHolder;
    MapMarkerInterestPointViewHolder interestPointViewHolder;
    Route route;
    /**
     * Sent to RouteDetailMapActivity on each open and replaced by the value it returns, so the
     * flag carries across repeated visits to the map.
     */
    boolean isMapChanged = false;
    /**
     * Set once the finish screen has been launched, so later tracking broadcasts don't open it
     * again for this instance.
     */
    boolean isProcessedToTrackingFinish;

    /**
     * Pinned copy of the action bar, shown by the scroll listener when the inline copy scrolls
     * away.
     */
    View hiddenActionViewLayout;
    RouteStatsView routeStatsView;
    View difficultyHintsText;
    /**
     * Hint text that bookmarkAction fades in and out after a bookmark change.
     */
    TextView bookmarkActionHintsView;

    SurveyPromptView routeInfoSurveyPromptView;

    /**
     * Decodes the route from the "target" extra, and Gson yields null when that extra is absent.
     * In that case the route is fetched by the "rid" id instead, and setupViews runs only once
     * that search finds a match.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);

        targetId = getIntent().getStringExtra("rid");
        String routeStr = getIntent().getStringExtra("target");

        route = new Gson().fromJson(routeStr, new TypeToken<Route>() {
        }.getType());

        category = getIntent().getStringExtra("category");
        // A clone of the route goes into the shared slot that onResume later reads back.
        if (route != null)
            App.me.currentBrowsingRoute = (Route) route.clone();

        layoutContainer = (LinearLayout) findViewById(R.id.layout_container);
        if (route != null) {
            setupViews();
        } else {
            loadRoute(targetId);
        }
    }

    /**
     * Needs route to be non-null, because every setup step reads from it. With a server key, the
     * GPX track is fetched and the map and stats are drawn when it arrives. A local-only route
     * with points is drawn at once, but bindData never runs then, so no stats view is built and
     * onResume will not rebind.
     */
    void setupViews() {

        setupTopNav();
        setupMap();
        setupActionsView();
        setupSurvey();

        if (!TextUtils.isEmpty(route.serverKey)) {
            loadRoute();
        } else if (route.routePoints != null) {
            updateMap();
        }
    }

    /**
     * Builds the top bar from the route. The center item shows the difficulty drawable and toggles
     * the difficulty hint, the left item goes back, and the right item shows the bookmarked or
     * unbookmarked icon from UserManager's stored state. It runs again after a successful bookmark
     * change so that the right icon matches the new state.
     */
    private void setupTopNav() {

        difficultyHintsText = findViewById(R.id.difficultyHintsText);
        // Tapping the hint itself also hides it, in addition to the toggle on the center icon.
        difficultyHintsText.setOnClickListener((v) -> difficultyHintsText.setVisibility(View.GONE));

        bookmarkActionHintsView = (TextView) findViewById(R.id.bookmarkActionHintsView);

        TopNavManager topNavManager = new TopNavManager(me(), (LinearLayout) findViewById(R.id.layoutNavTop));
        topNavManager.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), route.getDifficultyDrawable(1), "", (v) -> {
            if (difficultyHintsText.getVisibility() == View.GONE)
                difficultyHintsText.setVisibility(View.VISIBLE);
            else difficultyHintsText.setVisibility(View.GONE);
        });

        topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", (v) -> onBackPressed());

        topNavManager.addRightItem((RelativeLayout) findViewById(R.id.layoutNavContent),
                UserManager.isBookmark(route.serverKey) ? R.drawable.as_btn_browse_top_bookmarked : R.drawable.as_btn_browse_top_bookmark, "",
                (v) -> {
                    // The bookmark request is sent only when the user is valid; otherwise nothing
                    // is sent.
                    if (UserManager.isUserValidWithLoginPopup(me(), null))
                        bookmark();
                });
    }

    /**
     * Gets the MapManager with empty load callbacks and makes this activity its event receiver, so
     * that a tap on the preview opens the full map.
     */
    private void setupMap() {

        mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
            @Override
            public void onStartLoadMap() {}

            @Override
            public void onFinishLoadMap() {}

            @Override
            public void onMapUpdated() {}
        });

        mapManager.setMapEvent(this);

        mapManager.checkTileSrcInHK(route.getDistricts());

        // The zoom button and the cover layout share this listener, and both open the full map for
        // a result under CODE_MAP.
        View.OnClickListener clickListener = v -> {
            Intent intent = new Intent(me(), RouteDetailMapActivity.class);
            intent.putExtra("isMapChanged", isMapChanged);
            startActivityForResult(intent, CODE_MAP);
        };
        ImageView zoomImgView = (ImageView) findViewById(R.id.zoomImgView);
        zoomImgView.setOnClickListener(clickListener);
        findViewById(R.id.layout_cover).setOnClickListener(clickListener);

        // Both marker holders are set non-editable, for display only; updateMap draws through
        // them.
        plannedRouteHolder = new MapMarkerPlannedRouteViewHolder();
        plannedRouteHolder.setEditable(false);
        interestPointViewHolder = new MapMarkerInterestPointViewHolder(null);
        interestPointViewHolder.setEditable(false);
        interestPointViewHolder.setThumb(true);

        TextView mapContributeTextView = (TextView) findViewById(R.id.mapContributeTextView);
        mapContributeTextView.setText(Common.getMapContributeText(mapManager.getMapSrc()));
    }

    /**
     * The pinned action bar gets its own RouteActionView, bound once here. bindActionsView adds
     * the inline one, and both report to routeActionViewCallBack.
     */
    private void setupActionsView() {
        hiddenActionViewLayout = findViewById(R.id.hidden_action_view_layout);
        new RouteActionView(hiddenActionViewLayout, route, routeActionViewCallBack);
        bindActionsView();
    }

    /**
     * Hooks the prompt to open the route-info survey for a result under App.DO_SURVEY and to log
     * the click. The prompt is shown, with a display event logged, only when SurveyManager reports
     * that this survey should be prompted.
     */
    private void setupSurvey() {
        routeInfoSurveyPromptView = (SurveyPromptView) findViewById(R.id.routeInfoSurveyPromptView);
        routeInfoSurveyPromptView.setCallback(() -> {
            SurveyActivity.startForResult(this, SurveyType.ROUTE_INFO, App.DO_SURVEY);
            TrackingManager.logEvent("Survey", "ClickSurvey", "d");
        });

        if (SurveyManager.shouldPromptSurvey(SurveyType.ROUTE_INFO)) {
            routeInfoSurveyPromptView.setVisibility(View.VISIBLE);
            TrackingManager.logEvent("Survey", "DisplaySurvey", "d");
        }
    }

    /**
     * Appends a 1 dp pad view and an inline action bar to layoutContainer, then installs the
     * scroll listener that watches the pad. bindData clears the container and calls this again, so
     * the listener is replaced each time and always watches the newest pad.
     */
    private void bindActionsView() {
        View scrollActionPadView = LayoutInflater.from(me()).inflate(R.layout.list_pad, null);
        LinearLayout.LayoutParams scrollActionPadViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, App.dpToPx(1));
        View actionLayout = LayoutInflater.from(me()).inflate(R.layout.part_route_action_view, null);

        new RouteActionView(actionLayout, route, routeActionViewCallBack);

        layoutContainer.addView(scrollActionPadView, scrollActionPadViewParams);
        layoutContainer.addView(actionLayout);

        ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        scrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                // Show the pinned action bar only while the inline one is scrolled out of view
                Rect scrollBounds = new Rect();
                scrollView.getHitRect(scrollBounds);
                // getLocalVisibleRect returns true while any part of the pad is on screen, so the
                // pinned bar hides as soon as the pad scrolls back into view.
                if (scrollActionPadView.getLocalVisibleRect(scrollBounds)) {
                    hiddenActionViewLayout.setVisibility(View.GONE);
                } else {
                    hiddenActionViewLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onEndScroll(ObservableScrollView scrollView) {
            }
        });
    }

    /**
     * Re-reads the map source on each resume so that the contribute text follows any change made
     * while this screen was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mapManager != null) {
            TextView mapContributeTextView = (TextView) findViewById(R.id.mapContributeTextView);
            mapContributeTextView.setText(Common.getMapContributeText(mapManager.getMapSrc()));
        }

        // Only bindData sets routeStatsView, so this rebind from the shared route runs only after
        // the first full bind; before that, a resume leaves the screen as it is.
        if (App.me.currentBrowsingRoute != null && routeStatsView != null) {
            route = App.me.currentBrowsingRoute;
            bindData();
        }

        TrackingManager.logScreen("Browse");
        // Logs the id from the intent when there is one, otherwise the route's server key.
        TrackingManager.logEvent("Route", "ViewRoute", !TextUtils.isEmpty(targetId) ? targetId : route.serverKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An edit saved in the planner closes this screen and flags the user's route list for
        // refresh.
        if (requestCode == CODE_EDIT && resultCode == RESULT_OK) {
            App.me.isMyRouteNeedUpdate = true;
            finish();
        }

        if (requestCode == CODE_MAP) {
            // Reads back the flag that the full map returns, so it can be passed in again on the
            // next open.
            isMapChanged = data.getBooleanExtra("isMapChanged", false);
        }

        // A completed route-info survey hides its prompt; other survey types leave the prompt as
        // it is.
        if (requestCode == App.DO_SURVEY && resultCode == RESULT_OK) {
            SurveyType surveyType = (SurveyType) data.getSerializableExtra("EXTRA_SURVEY_TYPE");
            if (surveyType == SurveyType.ROUTE_INFO)
                routeInfoSurveyPromptView.setVisibility(View.GONE);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On a tracking broadcast, opens TrackingFinishActivity if the map is set up and the current
     * tracking activity reports paused. The flag limits this to once per instance of this screen.
     */
    @Override
    protected void handleBroadcast(String broadcastActionName, String rawData) {
        super.handleBroadcast(broadcastActionName, rawData);
        if (broadcastActionName.equals(App.BROADCAST_ACTION_TRACKING)) {
            if (mapManager != null && App.me.currentTrackingActivity != null && App.me.currentTrackingActivity.isPaused()) {
                if (isProcessedToTrackingFinish)
                    return;
                isProcessedToTrackingFinish = true;
                Intent intent = new Intent(me(), TrackingFinishActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Fetches the GPX for route.serverKey, parses it, and merges its route points and interest
     * points into the current route through updateRouteFromGPX. A clone of the merged route goes
     * into the shared slot, and bindData rebuilds the map, action bar and stats. On error only the
     * loading indicator is hidden, so the screen keeps what it had.
     */
    public void loadRoute() {

        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());

        params.put("t", "gpx");
        params.put("type", "Route");
        params.put("i", route.serverKey);

        if (stm == null)
            stm = new ServerTaskManager();
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String responseData) {
                GpxRouteParser gpxRouteParser = new GpxRouteParser();
                Route gpxRoute = gpxRouteParser.parseXMLString(responseData);
                route = Route.updateRouteFromGPX(route, gpxRoute.routePoints, gpxRoute.interestPoints, "");
                App.me.currentBrowsingRoute = (Route) route.clone();
                hideLoading();
                bindData();
            }

            @Override
            public void onError(String errorCode, String errorMsg, String errorDesc) {
                hideLoading();
            }
        }, 1);
    }

    /**
     * Searches by activity id and runs only when the intent carried no route JSON. The uid entry
     * is removed from the prepared parameters for this request only.
     */
    private void loadRoute(final String targetId) {
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
        params.remove("uid");

        params.put("t", "searchActivities");
        params.put("type", "Route");
        params.put("aid", targetId);

        if (stm == null)
            stm = new ServerTaskManager();
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String responseData) {
                Common.e(responseData);
                Gson gson = new Gson();
                ArrayList<ServerRoute> routes = gson.fromJson(responseData, new TypeToken<ArrayList<ServerRoute>>() {
                }.getType());
                // With several results, the last one wins. An empty list leaves route null, which
                // leads to the no-result dialog.
                for (ServerRoute route : routes) {
                    RouteDetailActivity.this.route = Route.createRouteFromServerRoute(route);
                }

                // On a match, setupViews wires the screen and loadRoute fetches the GPX track.
                if (RouteDetailActivity.this.route != null) {
                    App.me.currentBrowsingRoute = (Route) route.clone();
                    setupViews();
                    loadRoute();
                } else {
                    // The dialog's handler finishes the activity, so an empty search closes the
                    // screen after the message.
                    DialogManager.showMsgDialog(me(), getString(R.string.TXT_APP_No_Result), new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            finish();
                        }
                    });
                    hideLoading();
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg, String errorDesc) {
                // A failed request ends the same way as an empty result: the message, then finish.
                DialogManager.showMsgDialog(me(), getString(R.string.TXT_APP_No_Result), new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        finish();
                    }
                });
                hideLoading();
            }
        }, 1);
    }

    /**
     * Removes every child after the container's first, so repeated binds don't stack views. It
     * then redraws the map, re-adds the pad and inline action bar, and builds a new stats view for
     * the current route. On a second bind, the pad, action bar and any views added after them from
     * the first bind are dropped before being rebuilt.
     */
    private void bindData() {

        while (layoutContainer.getChildCount() > 1) {
            layoutContainer.removeViewAt(1);
        }
        updateMap();
        bindActionsView();

        if (category == null)
            routeStatsView = new RouteStatsView(me(), layoutContainer, route);
        else
            routeStatsView = new RouteStatsView(me(), layoutContainer, route, category);

        // Taps on a user id in the stats view open that user's profile.
        routeStatsView.setCallback(this::goToProfilePage);

        routeStatsView.setView();
    }

    /**
     * Opens the profile screen with the given id passed as EXTRA_UID.
     */
    private void goToProfilePage(String targetId) {
        Bundle params = new Bundle();
        params.putString("EXTRA_UID", targetId);

        ActivityUtils.startActivity(this, UserProfileActivity.class, params);
    }

    /**
     * Does nothing while route is null. Otherwise it draws the route line, the line with info, the
     * interest points when present, and the start and end markers, then moves the map to the
     * route's bounding box.
     */
    private void updateMap() {

        if (route != null) {

            plannedRouteHolder.drawRouteByLocationPoints(mapManager.getMap(), route.routePoints);
            plannedRouteHolder.drawRouteWithInfoByLocationPoints(mapManager.getMap(), route.getRoutePoints());
            if (route.interestPoints != null) {
                interestPointViewHolder.drawPOIPoints(mapManager.getMap(), route.interestPoints);
            }
            plannedRouteHolder.drawStartEndPointsByLocationPoints(mapManager.getMap(), route.getRoutePoints());
            mapManager.moveTo(route.getBoundingBox());
        }
    }

    /**
     * Asks the server to delete the route by its key. On a SUCCESS status, compared
     * case-insensitively, it returns RESULT_OK, flags the route list for refresh, removes the
     * route through App.me.deleteRoute and closes. Any other status shows the server's message as
     * a toast if one came back.
     */
    private void deleteRoute() {
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());

        params.put("t", "deleteRoute");
        params.put("action", "w");
        params.put("mode", "o");
        params.put("trailId", route.serverKey);

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String responseData) {
                hideLoading();
                Gson gson = new Gson();
                ServerResponse resp = gson.fromJson(responseData, new TypeToken<User>() {
                }.getType());
                if (resp.status.equalsIgnoreCase("SUCCESS")) {
                    setResult(RESULT_OK);
                    App.me.isMyRouteNeedUpdate = true;
                    App.me.deleteRoute(route);
                    finish();
                } else if (resp.response != null) {
                    Toast.makeText(App.me, resp.getResponse(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg, String errorDesc) {
                hideLoading();
            }
        });
    }

    /**
     * Sends either bookmarkRoute or unbookmarkRoute depending on the stored state for the route's
     * key, so each tap toggles it.
     */
    private void bookmark() {

        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());

        params.put("t", UserManager.isBookmark(route.serverKey) ? "unbookmarkRoute" : "bookmarkRoute");
        params.put("action", "w");
        params.put("mode", "o");
        params.put("trailId", route.serverKey);

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(String responseData) {
                hideLoading();
                Gson gson = new Gson();
                ServerResponse resp = gson.fromJson(responseData, new TypeToken<User>() {
                }.getType());
                if (resp.status.equalsIgnoreCase("SUCCESS")) {

                    // This call and the next line both read the state from before the toggle. If
                    // the route was not bookmarked, the hint says it was added and the stored flag
                    // becomes true. Swapping the two lines would show the opposite message.
                    bookmarkAction(!UserManager.isBookmark(route.serverKey));

                    UserManager.setBookmark(route.serverKey, !UserManager.isBookmark(route.serverKey));
                    // Rebuilds the top bar so that the right icon reflects the new stored state.
                    setupTopNav();

                    TrackingManager.logEvent("Route", "BookmarkRoute", route.serverKey);

                } else if (resp.response != null) {
                    Toast.makeText(App.me, resp.getResponse(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg, String errorDesc) {
                hideLoading();
            }
        }, 1);
    }

    /**
     * Plays three steps in sequence: a 300 ms fade-in, a 1000 ms hold at full opacity and a 300 ms
     * fade-out, 1600 ms in all. After that, the hide set's listener sets the hint GONE.
     * clearAnimation and VISIBLE come first so that a hint left GONE by a previous run shows
     * again.
     */
    private void bookmarkAction(boolean isAdded) {
        if (isAdded)
            bookmarkActionHintsView.setText(getString(R.string.TXT_ROUTE_Bookmark_Added));
        else
            bookmarkActionHintsView.setText(getString(R.string.TXT_ROUTE_Bookmark_Removed));
        bookmarkActionHintsView.clearAnimation();
        bookmarkActionHintsView.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();
        AnimatorSet show = getShowBookmarkAction();
        AnimatorSet hid = getHideBookmarkAction();
        Animator aa = ObjectAnimator.ofFloat(bookmarkActionHintsView, View.ALPHA, 1f, 1f, 1f);
        aa.setDuration(1000);
        set.playSequentially(show.setDuration(300), aa, hid.setDuration(300));
        set.start();
    }

    /**
     * Fade-in set for the hint, starting from fully transparent.
     */
    AnimatorSet getShowBookmarkAction() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(bookmarkActionHintsView, View.ALPHA, 0f, 1f, 1f)
        );
        set.start();
        set.setDuration(300);
        return set;
    }

    /**
     * Fade-out set; its end listener hides the hint so that it stops taking space once faded.
     */
    AnimatorSet getHideBookmarkAction() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(bookmarkActionHintsView, View.ALPHA, 1f, 0f, 1f)
        );
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bookmarkActionHintsView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.setDuration(300);
        return set;
    }

    /**
     * A confirmed single tap anywhere on the preview opens the full map, like the zoom button.
     * This path puts the route itself into the shared slot rather than a clone before the map
     * screen opens. It returns false.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        Intent intent = new Intent(me(), RouteDetailMapActivity.class);
        App.me.currentBrowsingRoute = route;
        intent.putExtra("isMapChanged", isMapChanged);
        startActivityForResult(intent, CODE_MAP);
        return false;
    }

    /**
     * Long presses are ignored and return false.
     */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    /**
     * Shared by the pinned and inline action bars.
     */
    RouteActionView.RouteActionViewCallback routeActionViewCallBack = new RouteActionView.RouteActionViewCallback() {
        // Requires a valid user. If tracking is already running, a dialog offers to finish it, and
        // its finish button sends a pause action to TrackingService instead of starting a new
        // track. Otherwise a clone of the route goes into the shared slot, and the tracking
        // landing screen opens marked as coming from a plan, with the route's privacy setting.
        @Override
        public void onStartTrack() {
            if (!UserManager.isUserValidWithLoginPopup(me(), null))
                return;
            if (App.me.isTracking()) {
                Dialog dialog = new Dialog(me());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_track_finish);

                View btnCancel = dialog.findViewById(R.id.btnCancel);
                View btnFinish = dialog.findViewById(R.id.btnFinish);
                TextView tvTitle = (TextView) dialog.findViewById(R.id.textTitle);
                TextView tvSubTitle = (TextView) dialog.findViewById(R.id.textSubTitle);

                tvTitle.setVisibility(View.GONE);
                tvSubTitle.setText(getString(R.string.TXT_TRACK_You_are_Recording_an_Activity));

                btnFinish.setOnClickListener((v) -> {
                    dialog.dismiss();
                    TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_PAUSE");
                });
                btnCancel.setOnClickListener(v -> dialog.dismiss());
                dialog.show();
            } else {
                Intent intent = new Intent(me(), TrackingLandingActivity.class);
                App.me.currentBrowsingRoute = (Route) route.clone();
                intent.putExtra("isFromPlan", true);
                intent.putExtra("privacy", route.privacy);
                startActivity(intent);
            }
        }

        // Requires a valid user. Copies the route into the planning slot and keeps the old key in
        // refServerKey when it is the user's own route. The copy's serverKey is then cleared in
        // every case. The planner opens for a result under CODE_EDIT.
        @Override
        public void onEditTrack() {
            if (!UserManager.isUserValidWithLoginPopup(me(), null))
                return;
            App.me.currentPlanningRoute = (Route) route.clone();
            if (App.me.currentPlanningRoute.isMyRoute())
                App.me.currentPlanningRoute.refServerKey = App.me.currentPlanningRoute.serverKey;

            App.me.currentPlanningRoute.serverKey = "";

            Intent intent = new Intent(me(), PlanRouteActivity.class);
            startActivityForResult(intent, CODE_EDIT);
        }

        // Sends a plain-text link built from the route's server key as an ACTION_SEND intent.
        @Override
        public void onShareTrack() {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.hikeshare.example/app/?t=activities&rid=" + route.serverKey);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        // Asks for confirmation in a dialog. Only the delete button calls deleteRoute, and both
        // buttons dismiss the dialog.
        @Override
        public void onDeleteTrack() {
            Dialog dialog = new Dialog(me());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_plan_route_delete);

            View btnCancel = dialog.findViewById(R.id.btnCancel);
            View btnDelete = dialog.findViewById(R.id.btnDelete);
            TextView tvTitle = (TextView) dialog.findViewById(R.id.textTitle);
            TextView tvSubTitle = (TextView) dialog.findViewById(R.id.textSubTitle);

            tvTitle.setVisibility(View.GONE);
            tvSubTitle.setText(getString(R.string.TXT_PLAN_Delete_this_Route));

            btnDelete.setOnClickListener((v) -> {
                deleteRoute();
                dialog.dismiss();
            });
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        }
    };

}
