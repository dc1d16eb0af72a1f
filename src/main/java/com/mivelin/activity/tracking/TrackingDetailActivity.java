/*
 * Shows one recorded tracking activity, taken either from a serialized "target" extra or found on
 * the server by the "aid" extra. Its data loads as a chain of requests: a search by id if needed,
 * then the GPX track, then the marker list that reveals photos not yet uploaded. That chain ends
 * in bindData, which fills the map, action bars, stats and bottom actions. State is shared through
 * the target field, a clone kept in App.me.currentBrowsingTrackingActivity, and missPhotosUrls.
 * The views must be set up before any bind, and broadcasts later react to a finished recording and
 * to each photo upload.
 */
package com.mivelin.activity.tracking;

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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.member.UserProfileActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.DialogManager;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UploadPhotoManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.MissPhotoTrackPoint;
import com.mivelin.model.Route;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.User;
import com.mivelin.model.server.ServerRecord;
import com.mivelin.model.server.ServerResponse;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.service.TrackingService;
import com.mivelin.util.ActivityUtils;
import com.mivelin.util.CollectionUtils;
import com.mivelin.util.Common;
import com.mivelin.util.gpx.GpxActivityParser;
import com.mivelin.widget.ObservableScrollView;
import com.mivelin.widget.map.MapMarkerTrackingViewHolder;
import com.mivelin.widget.tracking.TrackStatsView;
import com.mivelin.widget.tracking.TrackingActionView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * Shows the details of a recorded tracking activity
 */
public class TrackingDetailActivity extends MiveLinActivity implements MapEventsReceiver {
    /**
     * bindData keeps only the child at index 0 and rebuilds every later child, so anything added
     * here beyond the first child is discarded on each rebind.
     */
    LinearLayout layoutContainer;
    /**
     * Stays null until bindData first runs; onResume uses this null check to skip rebinding before
     * the server data has arrived.
     */
    TrackStatsView trackStatsView;
    /**
     * Can be replaced after creation: by the server search result, or by the App.me global copy in
     * onResume.
     */
    TrackingActivity target;
    MapManager mapManager;
    /**
     * Used to search the server when no serialized target was passed, and preferred over serverKey
     * as the analytics label.
     */
    String targetId;
    // for facebook intent
    CallbackManager callbackManager;
    public static String access_token_with_write;
    //map for track
    private RelativeLayout mapLayout;
    private LinearLayout bottomActionView;

    /**
     * Request codes for results. CODE_MAP is used by both the full-screen map and the finish
     * screen, and both return the isMapChanged extra.
     */
    int CODE_FACEBOOK_UPLOAD = 111;
    int CODE_MAP = 102;
    private int CODE_EDIT = 103;
    MapMarkerTrackingViewHolder trackingMapRouteHolder;
    LinearLayout hiddenActionViewLayout;
    View difficultyHintsText;
    /**
     * Tracking broadcasts can repeat after a recording finishes; this flag makes sure the finish
     * screen is opened at most once.
     */
    boolean isProcessedToTrackingFinish = false;

    //missing photos
    private TextView reuploadBtn;
    /**
     * Holds the file names of markers whose server "uploaded" flag is "no". checkMissingPhotos
     * fills it, and it shrinks by one for each photo-upload broadcast.
     */
    private ArrayList<String> missPhotosUrls = new ArrayList<>();

    /**
     * Passed to each map screen and overwritten from the extra that screen returns, so the choice
     * carries over between screens.
     */
    boolean isMapChanged = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_detail);

        // "aid" is only needed when "target" is absent; both are read so either kind of caller
        // works.
        targetId = getIntent().getStringExtra("aid");
        target = (TrackingActivity)getIntent().getSerializableExtra("target");
        if(target != null) {
            // A clone goes into the global, not the same object; onResume later adopts whatever
            // object the global holds once stats have been bound.
            App.me.currentBrowsingTrackingActivity = (TrackingActivity) target.clone();
        }
        layoutContainer = (LinearLayout)findViewById(R.id.layout_container);

        if(target == null)
        {
            // Without a target the views can't be built yet; setupViews runs inside the search
            // response once a record exists.
            loadActivity(targetId);
        }
        else
        {
            setupViews();
            if(!TextUtils.isEmpty(target.serverKey))
            {
                // A server-backed activity loads GPX, then markers, then calls bindData, so stats
                // and photo state appear only after both requests succeed.
                loadActivity();
            }
            else
            {
                // A local-only activity just draws its route. bindData is never called on this
                // path, so trackStatsView stays null and onResume does not rebind.
                if(target.trackPoints!=null) {
                    updateMap();
                }
            }
        }
    }

    /**
     * The order matters for later calls: setupMap creates mapManager and trackingMapRouteHolder,
     * which updateMap needs, and setupBottomActionsView creates bottomActionView and reuploadBtn,
     * which bindData needs.
     */
    void setupViews(){
        setupTopNav();
        setupMap();
        setupActionsView();
        setupBottomActionsView();
    }
    private void setupTopNav(){
        TopNavManager topNavManager = new TopNavManager(me(), (LinearLayout)findViewById(R.id.layoutNavTop));
        TextView textView = (TextView)findViewById(R.id.diffTextTitle);
        textView.setText(getString(R.string.TXT_TRACK_Trail_Difficulties));
        // The center item toggles the difficulty hints panel. The lambda reads
        // difficultyHintsText, which is only assigned further down, but this works because the
        // click can only come after setup.
        topNavManager.addCenterItem((RelativeLayout)findViewById(R.id.layoutNavContent),
                target.getDifficultyDrawable(1), "",
                v -> {
                    if(difficultyHintsText.getVisibility() == View.GONE){
                        difficultyHintsText.setVisibility(View.VISIBLE);
                    }else{
                        difficultyHintsText.setVisibility(View.GONE);
                    }
        });
        topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent),
                R.drawable.as_btn_top_back_white, "",
                v -> onBackPressed());
        topNavManager.addRightItem((RelativeLayout) findViewById(R.id.layoutNavContent),
                0, "", null);
        this.difficultyHintsText = findViewById(R.id.difficultyHintsText);
        // Tapping the hints panel itself also closes it, so it can be dismissed without reaching
        // the nav item.
        this.difficultyHintsText.setOnClickListener(v -> {
            this.difficultyHintsText.setVisibility(View.GONE);
        });
    }

    private void setupMap() {
        mapLayout = (RelativeLayout) findViewById(R.id.layout_map_container);
        // The map callbacks are left empty; route drawing is driven by updateMap instead of by map
        // load events.
        mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
            @Override
            public void onFinishLoadMap() {

            }

            @Override
            public void onStartLoadMap() {

            }


            @Override
            public void onMapUpdated() {

            }
        });
        // Registers this activity as the map's event receiver, so single taps reach
        // singleTapConfirmedHelper.
        mapManager.setMapEvent(this);
        mapManager.checkTileSrcInHK(this.target.getDistricts());
        ImageView zoomImgView = findViewById(R.id.zoomImgView);
        // One listener serves both the zoom icon and the cover view. A map tap opens the same
        // screen, and each path passes the current isMapChanged.
        View.OnClickListener listener = v -> {
            Intent intent = new Intent(me(), TrackingDetailMapActivity.class);
            intent.putExtra("isMapChanged", isMapChanged);
            startActivityForResult(intent, CODE_MAP);
        };
        zoomImgView.setOnClickListener(listener);
        findViewById(R.id.layout_cover).setOnClickListener(listener);
        trackingMapRouteHolder = new MapMarkerTrackingViewHolder(target, null);
        trackingMapRouteHolder.setIsActivity(true);
        TextView mapContributeTextView = findViewById(R.id.mapContributeTextView);
        // Attribution text depends on the current map source; onResume sets it again, so it
        // matches the source whenever the screen comes back.
        mapContributeTextView.setText(Common.getMapContributeText(mapManager.getMapSrc()));
    }

    private void setupActionsView(){
        hiddenActionViewLayout = findViewById(R.id.hidden_action_view_layout);
        // This is the pinned copy of the action bar. bindActionsView builds a second one inside
        // the scroll content, and both share the same callback.
        new TrackingActionView(hiddenActionViewLayout, target, this.trackingActionViewCallBack);
        bindActionsView();
    }
    TrackingActionView.TrackingActionViewCallback trackingActionViewCallBack = new TrackingActionView.TrackingActionViewCallback() {
        @Override
        public void onStartTrack() {
            // Login is checked first; when the user is not valid, nothing else happens.
            if(!UserManager.isUserValidWithLoginPopup(me(), null)){
                return;
            }
            // Only one recording can run. While tracking, the dialog offers to stop the current
            // recording instead of starting a new one.
            if(App.me.isTracking()){
                Dialog dialog = new Dialog(me());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_track_finish);
                View btnCancel = dialog.findViewById(R.id.btnCancel);
                View btnFinish = dialog.findViewById(R.id.btnFinish);
                TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
                TextView textSubTitle = (TextView) dialog.findViewById(R.id.textSubTitle);

                textTitle.setVisibility(View.GONE);
                textSubTitle.setText(getString(R.string.TXT_TRACK_You_are_Recording_an_Activity));

                btnFinish.setOnClickListener(v -> {
                    dialog.dismiss();
                    // Stopping goes through the service by action name; the resulting tracking
                    // broadcast is handled in handleBroadcast.
                    TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_STOP");
                });
                btnCancel.setOnClickListener(v -> {
                    dialog.dismiss();
                });
                dialog.show();
            }else{
                Intent intent = new Intent(me(), TrackingLandingActivity.class);
                // The route is passed through the App.me global rather than the intent; only the
                // isFromPlan flag and privacy go in extras.
                Route route = Route.createRouteFromTrackingActivity(target);
                App.me.currentBrowsingRoute = route;
                intent.putExtra("isFromPlan", true);
                intent.putExtra("privacy", target.privacy);
                startActivity(intent);
            }
        }

        @Override
        public void onShareTrack() {
            Intent intent = new Intent(me(), TrackingShareActivity.class);
            intent.putExtra("targetId", targetId);
            intent.putExtra("target", target);
            startActivity(intent);
        }

        @Override
        public void onEditTrack() {
            // The edit screen gets only privacy in extras. A RESULT_OK from it is handled in
            // onActivityResult under CODE_EDIT.
            Intent intent = new Intent(me(), TrackingEditActivity.class);
            intent.putExtra("privacy", target.privacy);
            startActivityForResult(intent, CODE_EDIT);
        }
    };

    private void bindActionsView(){
        // The pad is a 1dp strip placed just above the inline action bar. Its visibility in the
        // scroll window decides whether the pinned copy is shown.
        View scrollActionPadView = LayoutInflater.from(me()).inflate(R.layout.list_pad, null);
        LinearLayout.LayoutParams padP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, App.dpToPx(1));

        // Inflated with the container as parent for its layout params, but not attached until the
        // addView calls below.
        LinearLayout scrollActionView = (LinearLayout) LayoutInflater.from(me()).inflate(R.layout.part_tracking_action_view, layoutContainer, false);
        new TrackingActionView(scrollActionView, target, this.trackingActionViewCallBack);

        layoutContainer.addView(scrollActionPadView, padP);
        layoutContainer.addView(scrollActionView);

        ObservableScrollView scrollView = (ObservableScrollView)findViewById(R.id.scrollView);
        // Each call sets a new listener that replaces the previous one, so after a rebind the
        // listener always tracks the newly inflated pad.
        scrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView view, int x, int y, int oldx, int oldy) {
                Rect scrollBounds = new Rect();
                // getHitRect fills the scroll view's bounds, and getLocalVisibleRect then reports
                // whether any part of the pad lies within them.
                view.getHitRect(scrollBounds);
                if (scrollActionPadView.getLocalVisibleRect(scrollBounds)) {
                    // Any portion of the pad view, even a single pixel, is within the visible window
                    hiddenActionViewLayout.setVisibility(View.GONE);
                } else {
                    // The pad view is scrolled out of sight.
                    hiddenActionViewLayout.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onEndScroll(ObservableScrollView view) {
            }
        });
    }

    private void setupBottomActionsView(){
        // Inflated once and detached. bindData appends this same instance as the last child on
        // every bind.
        bottomActionView = (LinearLayout) LayoutInflater.from(me())
                .inflate(R.layout.part_tracking_detail_bottom_action, null);
        TextView deleteBtn = bottomActionView.findViewById(R.id.delete);
        deleteBtn.setOnClickListener(v -> {
            deleteConfirm();
            // The event is logged when the button is tapped, before the user confirms in the
            // dialog. The label prefers targetId and falls back to serverKey.
            TrackingManager.logEvent("Dashboard", "DeleteActivity",
                    (!TextUtils.isEmpty(targetId)? targetId: target.serverKey));
        });
        reuploadBtn = bottomActionView.findViewById(R.id.reupload);
        reuploadBtn.setOnClickListener(v -> performReupload());
        // Delete and reupload are offered only for the user's own activity; the whole bar is
        // hidden otherwise.
        if(!target.isMyActivity()){
            bottomActionView.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(mapManager != null) {
            TextView mapContributeTextView = findViewById(R.id.mapContributeTextView);
            mapContributeTextView.setText(Common.getMapContributeText(mapManager.getMapSrc()));
        }

        // Once stats exist, each resume adopts the global copy as target and rebuilds the whole
        // container. The first resume after onCreate skips this because trackStatsView is still
        // null.
        if(App.me.currentBrowsingTrackingActivity!=null && trackStatsView!=null){
            target = App.me.currentBrowsingTrackingActivity;
            bindData();
        }
        /*** analytics ****/
        TrackingManager.logScreen("Dashboard");
        // Logged on every resume, including each return from a child screen.
        TrackingManager.logEvent("Dashboard", "ViewActivity",
                (!TextUtils.isEmpty(targetId)? targetId: target.serverKey));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are passed on to the callback manager only when one has been set.
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
        if(requestCode == CODE_MAP){
            // Only the extra is read; the result code is ignored, and a null intent leaves the old
            // value.
            if(intent != null){
                isMapChanged = intent.getBooleanExtra("isMapChanged", false);
            }
        }else if(requestCode == CODE_EDIT){
            if(resultCode == RESULT_OK){
                // After a successful edit, back presses set RESULT_OK before finishing, so the
                // caller learns of the change. The top-nav back button calls onBackPressed, which
                // goes through the same dispatcher.
                this.getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

        }
    }

    @Override
    protected void handleBroadcast(String action, String msg){
        super.handleBroadcast(action, msg);
        // Tracking broadcasts count only once the map is set up and a current recording exists. A
        // finished recording opens the finish screen.
        if(action.equals(App.BROADCAST_ACTION_TRACKING) && mapManager!=null && App.me.currentTrackingActivity!=null){
            if(App.me.currentTrackingActivity.isFinished()){
                if(this.isProcessedToTrackingFinish){return;}
                this.isProcessedToTrackingFinish = true;
                Intent intent = new Intent(me(), TrackingFinishActivity.class);
                intent.putExtra("isMapChanged", isMapChanged);
                startActivityForResult(intent, CODE_MAP);
            }
        }
        if(action.equals(App.BROADCAST_PHOTO_UPLOADED)){
            // One entry is dropped from the end per broadcast, not matched by file name. When the
            // list empties, updateMarkerImages hides the reupload button.
            if(this.missPhotosUrls.size()>0) {
                this.missPhotosUrls.remove(this.missPhotosUrls.size() - 1);
            }
            updateMarkerImages();
        }
    }


    /**
     * Fetches the GPX for target.serverKey. The loading shown here is hidden at the end of
     * checkMissingPhotos, or on error, so it covers both requests.
     */
    private void loadActivity(){
        HashMap<String,String> params = ServerLink.prepareParams(new HashMap<>());

        params.put("t", "gpx");
        params.put("type", "Activity");
        params.put("i", target.serverKey);
        HashMap<String,String> paramsHeaders = new HashMap<>();
        // One task manager is created lazily and shared by every request in this screen.
        if(stm == null) { stm = new ServerTaskManager(); }
        stm.startTask(ServerLink.SERVER_PREFIX, params, paramsHeaders, new AppServerTaskListener() {
            @Override
            public void onStart() {
                TrackingDetailActivity.this.showLoading();
            }
            @Override
            public void onSuccess(String msg) {
                Common.e(msg);
                GpxActivityParser gpxParser = new GpxActivityParser();
                TrackingActivity trackingActivity = gpxParser.parseXMLString(msg);
                // The parsed GPX is merged into the existing target through updateActivityFromGPX,
                // and the target reference is kept.
                target.updateActivityFromGPX(trackingActivity);
                checkMissingPhotos();
            }
            @Override
            public void onError(String title, String msg, String buttontext) {
                TrackingDetailActivity.this.hideLoading();
            }
        }, 1);
    }

    private void loadActivity(String activityId){
        HashMap<String,String> params = ServerLink.prepareParams(new HashMap<>());
        // The uid entry added by prepareParams is removed before searching by activity id.
        params.remove("uid");
        params.put("t", "searchActivities");
        params.put("type", "Activity");
        params.put("aid", activityId);
        HashMap<String,String> paramsHeaders = new HashMap<>();
        if(stm == null) { stm = new ServerTaskManager(); }
        stm.startTask(ServerLink.SERVER_PREFIX, params, paramsHeaders, new AppServerTaskListener() {
            @Override
            public void onStart() {
                TrackingDetailActivity.this.showLoading();
            }
            @Override
            public void onSuccess(String msg) {
                Common.e(msg);
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<ServerRecord>>(){}.getType();
                ArrayList<ServerRecord> records = gson.fromJson(msg, listType);
                // The loop leaves the last record in target. An empty list leaves target null,
                // which on this path leads to the "No Result" dialog.
                for(ServerRecord serverRecord: records){
                    target = TrackingActivity.createRecordFromServerRecord(serverRecord);
                }
                if(target!=null) {
                    // From here the flow matches onCreate with a passed target: views are built,
                    // then GPX and marker loading follow.
                    App.me.currentBrowsingTrackingActivity = (TrackingActivity) target.clone();
                    setupViews();
                    loadActivity();
                }else{
                    // The dialog's handler closes this screen, so it never stays open without a
                    // target.
                    DialogManager.showMsgDialog(me(), getString(R.string.TXT_APP_No_Result), new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            TrackingDetailActivity.this.finish();
                        }
                    });
                    TrackingDetailActivity.this.hideLoading();
                }
            }
            @Override
            public void onError(String title, String msg, String buttontext) {
                // A request error takes the same path as an empty result: the dialog is shown and
                // the screen closes.
                DialogManager.showMsgDialog(me(), getString(R.string.TXT_APP_No_Result), new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        TrackingDetailActivity.this.finish();
                    }
                });
                TrackingDetailActivity.this.hideLoading();
            }
        }, 2);
    }

    /**
     * Runs after a photo upload. It refetches the GPX and refreshes the existing stats view in
     * place, without rebuilding the container.
     */
    private void updateMarkerImages(){
        HashMap<String,String> params = ServerLink.prepareParams(new HashMap<>());

        params.put("t", "gpx");
        params.put("type", "Activity");
        params.put("i", target.serverKey);
        HashMap<String,String> paramsHeaders = new HashMap<>();
        if(stm == null) { stm = new ServerTaskManager(); }
        stm.startTask(ServerLink.SERVER_PREFIX, params, paramsHeaders, new AppServerTaskListener() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(String msg) {
                GpxActivityParser gpxParser = new GpxActivityParser();
                TrackingActivity trackingActivity = gpxParser.parseXMLString(msg);
                target.updateActivityFromGPX(trackingActivity);
                trackStatsView.updateTarget(target);
                trackStatsView.setView();
                if(TrackingDetailActivity.this.missPhotosUrls.size()==0){
                    // Looked up by id rather than through reuploadBtn; the bottom bar is already
                    // in the container, so findViewById reaches it.
                    findViewById(R.id.reupload).setVisibility(View.GONE);
                }
            }
            @Override
            public void onError(String title, String msg, String buttontext) {
                TrackingDetailActivity.this.hideLoading();
            }
        }, 1);
    }

    /**
     * Fetches marker records keyed by integer and collects the photo file of each one not yet
     * uploaded, then binds. For example, {1:{uploaded:"yes"}, 2:{uploaded:"NO",
     * photoFile:"a.jpg"}} adds "a.jpg", because the comparison ignores case, and the reupload
     * button shows.
     */
    private void checkMissingPhotos(){
        HashMap<String,String> params = ServerLink.prepareParams(new HashMap<>());
        params.put("t", "getMarkers");
        params.put("i", target.serverKey);
        HashMap<String,String> paramsHeaders = new HashMap<>();
        if(stm == null) { stm = new ServerTaskManager(); }
        stm.startTask(ServerLink.SERVER_PREFIX, params, paramsHeaders, new AppServerTaskListener() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(String msg) {
                Gson gson = new Gson();
                Type listType = new TypeToken<Map<Integer,MissPhotoTrackPoint>>(){}.getType();
                Map<Integer, MissPhotoTrackPoint> records = gson.fromJson(msg, listType);
                // A null or empty response adds nothing, but bindData still runs so the screen is
                // filled.
                if(records != null && records.size() > 0) {
                    for (MissPhotoTrackPoint point : CollectionUtils
                            .filterValue(records, o -> o.uploaded.equalsIgnoreCase("no"))) {
                        TrackingDetailActivity.this.missPhotosUrls.add(point.photoFile);
                    }
                }
                bindData();
                hideLoading();
            }
            @Override
            public void onError(String title, String msg, String buttontext) {
                TrackingDetailActivity.this.hideLoading();
            }
        }, 1);
    }


    /**
     * Rebuilds the container in a fixed order: clear, map, inline actions, stats, reupload state,
     * then the bottom bar last.
     */
    private void bindData(){
        // Clearing also detaches the single bottomActionView instance; adding a view that still
        // has a parent throws, so the clear must come before the final addView.
        while (layoutContainer.getChildCount() > 1) {
            layoutContainer.removeViewAt(1);
        }
        updateMap();
        bindActionsView();
        trackStatsView = new TrackStatsView(me(), layoutContainer, target);
        trackStatsView.setCallback(this::goToProfilePage);
        trackStatsView.setView();
        if(missPhotosUrls.size()>0){
            reuploadBtn.setVisibility(View.VISIBLE);
        }else{
            reuploadBtn.setVisibility(View.GONE);
        }
        //action upload icons
        bottomActionView.post(() -> {
            ViewGroup.LayoutParams params = bottomActionView.getLayoutParams();
            params.height = App.dpToPx(85);
        });
        layoutContainer.addView(bottomActionView);
    }
    /**
     * The stats view's callback passes a uid, and the profile screen receives it as EXTRA_UID.
     */
    private void goToProfilePage(String uid){
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_UID", uid);
        ActivityUtils.startActivity(this, UserProfileActivity.class, bundle);
    }


    private void updateMap(){
        if(target != null)
        {
            ArrayList<TrackPoint> allTrackPoints = new ArrayList<>();
            for(TrackPoint trackPoint: target.trackPoints){
                allTrackPoints.add(trackPoint);
            }
            // Route, markers and start/end points are drawn only when there are points, but the
            // camera always moves to the bounding box.
            if(target.trackPoints.size()>0){
                trackingMapRouteHolder.drawFinishedRouteByTrackPoints(mapManager.getMap(), target.trackPoints);
                trackingMapRouteHolder.drawTrackingMarkerPoints(mapManager.getMap(), target.getMarkers());
                trackingMapRouteHolder.drawStartEndPointsByTrackPoints(mapManager.getMap(), target.trackPoints);

            }
            mapManager.moveTo(target.getBoundingBox());
        }
    }
    /**
     * Asks the server to delete the activity. On "SUCCESS" it sets RESULT_OK, removes the local
     * record through App.me, then in the handler flags the dashboard row for update and finishes;
     * otherwise it hides loading and toasts the server's message if there is one.
     */
    private void deleteTrack(){
        HashMap<String, String> reqParams = ServerLink.prepareParams(new HashMap<>());
        reqParams.put("t", "activityCreate");
        reqParams.put("action", "w");
        reqParams.put("mode", "delete");
        reqParams.put("aid", target.serverKey);
        HashMap<String, String> paramsHeaders = new HashMap<String, String>();
        stm.startTask(ServerLink.SERVER_PREFIX, reqParams, paramsHeaders, new AppServerTaskListener() {
            @Override
            public void onStart() {
                showLoading();
            }
            @Override
            public void onSuccess(String msg) {
                Gson gson = new Gson();
                ServerResponse response = gson.fromJson(msg, new TypeToken<User>() {}.getType());
                if(response.status.equalsIgnoreCase("SUCCESS")) {
                    setResult(RESULT_OK);
                    App.me.deleteRecord(target, new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            hideLoading();
                            DashboardFragment.updateSingleRecordRow = true;
                            finish();
                        }
                    });

                }
                else {
                    hideLoading();
                    if(response.response != null) {
                        Toast.makeText(App.me, response.getResponse(), Toast.LENGTH_SHORT).show();
                    }
                }

            }
            @Override
            public void onError(String title, String msg, String buttontext) {
                hideLoading();
            }
        }, 1);
    }

    /**
     * Only asks for confirmation; the delete request is sent when Delete is tapped.
     */
    private void deleteConfirm(){
        Dialog dialog = new Dialog(me());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plan_route_delete);
        View btnCancel = dialog.findViewById(R.id.btnCancel);
        View btnDelete = dialog.findViewById(R.id.btnDelete);
        TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
        TextView textSubTitle = (TextView) dialog.findViewById(R.id.textSubTitle);
        textTitle.setVisibility(View.GONE);
        textSubTitle.setText(getString(R.string.TXT_PLAN_Delete_this_Record));
        btnDelete.setOnClickListener(v -> {
            // delete this record
            deleteTrack();
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Keeps only the pending photos still on the device. The helper never returns null, so the
     * else branch means none were found. For example, ["a.jpg", "", "b.jpg"] with only a.jpg
     * present gives ["a.jpg"], and the confirm dialog reports 1.
     */
    private void performReupload(){
        ArrayList<String> availablePhotos = availablePhotosInDeviceToUpload(missPhotosUrls);
        if(availablePhotos !=null && availablePhotos.size()>0){
            showReUploadConfirmDialog(availablePhotos);
        }else {
            showLackSomePhotosDialog(availablePhotos);
        }
    }

    private void showReUploadConfirmDialog(final ArrayList<String> availablePhotos){
        Dialog dialog = new Dialog(me());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plan_route_reupload);
        View yes = dialog.findViewById(R.id.yes);
        View no = dialog.findViewById(R.id.no);
        TextView text = dialog.findViewById(R.id.text);
        // The message is built from the count of photos actually found on the device, which can be
        // lower than the pending total.
        text.setText(String.format(getString(R.string.TXT_MARKER_Reupload_Msg),
                availablePhotos.size()));

        yes.setOnClickListener(v -> {
            // Each completed upload comes back as BROADCAST_PHOTO_UPLOADED, which shrinks the
            // pending list and refreshes the stats.
            UploadPhotoManager.reUploadPhotos(availablePhotos);
            dialog.dismiss();
        });
        no.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Tells the user the pending photos aren't on the device; both buttons just dismiss it.
     */
    private void showLackSomePhotosDialog(final ArrayList<String> availablePhotos){
        Dialog dialog = new Dialog(me());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plan_route_lack_photo_to_reupload);
        View ok = dialog.findViewById(R.id.ok);
        View cancel = dialog.findViewById(R.id.cancel);
        ok.setOnClickListener(v -> dialog.dismiss());
        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Returns only the names of non-empty entries whose file exists under files/mivelin_photo.
     * The result is never null and is empty when nothing is found.
     */
    private ArrayList<String> availablePhotosInDeviceToUpload(ArrayList<String> missPhotos) {
        ArrayList<String> photos = new ArrayList<>();
        // The directory is created if missing, so the existence checks below always run against a
        // real folder.
        File path = new File(App.me.getFilesDir(), "mivelin_photo");
        if (!path.exists()) {
            path.mkdirs();
        }
        for (String photo : missPhotos) {
            if (photo != null && photo.length() > 0 && new File(path, photo).exists()) {
                photos.add(photo);
            }
        }
        return photos;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        Intent intent = new Intent(me(), TrackingDetailMapActivity.class);
        intent.putExtra("isMapChanged", isMapChanged);
        startActivityForResult(intent, CODE_MAP);
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }

    /**
     * Counts markers that have a photo, where a server URL is taken before a local URI. Only the
     * size of the collected list is returned.
     */
    int getAvailablePhotoSize(){
        ArrayList<String> photos = new ArrayList<>();
        for(TrackPoint tp: this.target.getMarkers()){
            if(tp.markerImageServerUrl != null && tp.markerImageServerUrl.length() > 0){
                photos.add(tp.getThumbImage());
            }else if(tp.markerImageLocalUri != null && tp.markerImageLocalUri.length() > 0){
                photos.add(tp.markerImageLocalUri);
            }
        }
        return photos.size();
    }
}
