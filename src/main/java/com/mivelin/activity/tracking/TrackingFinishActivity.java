/*
 * Shows the summary screen for the tracking record held in App.me.currentTrackingActivity. It
 * draws the route on a map that cannot be zoomed and lets the user set a title, description,
 * privacy and participants, then save or delete the record. onCreate wires the views and
 * listeners, and onResume refreshes the stats text and redraws the route each time the screen
 * shows. Saving copies the inputs onto the shared record, marks it ready to upload, clears the
 * shared field and returns RESULT_OK before opening HomeActivity. Deleting clears the same field,
 * while going back only asks TrackingService to pause.
 */
package com.mivelin.activity.tracking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.app.App;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UploadManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.service.TrackingService;
import com.mivelin.util.Common;
import com.mivelin.widget.ParticipantsDialog;
import com.mivelin.widget.PrivacyDialog;
import com.mivelin.widget.labels.InfoInputVerticalView;
import com.mivelin.widget.map.MapMarkerTrackingViewHolder;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class TrackingFinishActivity extends MiveLinActivity {

    /**
     * Request code that onActivityResult compares against to recognise the result carrying marker
     * JSON with Facebook upload flags.
     */
    int CODE_FACEBOOK_UPLOAD = 111;

    MapManager mapManager;
    MapMarkerTrackingViewHolder trackingMapRouteHolder;

    public View saveBtnView, deleteBtnView;

    public InfoInputVerticalView titleInputView;
    public InfoInputVerticalView descInputView;

    public TextView trackDurationView,
            trackDistanceView,
            trackPaceView,
            trackCaloriesView,
            trackStartTimeView,
            trackEndTimeView
            ;

    private TextView privacyTextView;
    private LinearLayout privacyContainerForNormal;
    private LinearLayout privacyContainerForEvent;
    private TextView privacyViewForEvent;
    /**
     * Set when the activity object is constructed, before onCreate, by turning the stored privacy
     * preference into a code; showPrivacyDialog replaces it and saveRecord uses it for records
     * without an eid.
     */
    private String privacyCode = TrackingActivity.getPrivacyCodeFor(App.me.getPref(App.PREF_PRIVACY));
    private TextView participantsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking_finish);


        TopNavManager topNavManager = new TopNavManager(me(), findViewById(R.id.layoutNavTop));
        topNavManager.addCenterItem((RelativeLayout) findViewById(R.id.layoutNavContent), 0, getString(R.string.TXT_TRACK_Record_Summary)
                , (view) -> {

        });

        // Sends the same pause action as onBackPressed, then finishes without saving, so the
        // record stays in App.me.currentTrackingActivity.
        topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", (view) -> {
            // Pause tracking when the user goes back
            TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_PAUSE");
            finish();
        });


        // All three map callbacks are empty, so the map needs no reaction to loading; zoom is
        // turned off because the detail screen opened by a tap is where the route is explored.
        mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
            @Override
            public void onMapUpdated() {

            }

            @Override
            public void onStartLoadMap() {

            }

            @Override
            public void onFinishLoadMap() {

            }
        });
        mapManager.setZoomable(false);


        ((TextView)findViewById(R.id.mapContributeTextView)).setText(Common.getMapContributeText(mapManager.getMapSrc()));

        View zoomView = findViewById(R.id.zoomImgView);
        View.OnClickListener mapOnclickListener = v -> {
            // The detail map screen gets a clone through currentBrowsingTrackingActivity, and
            // isTrackFinished=true tells it the route is complete.
            App.me.currentBrowsingTrackingActivity = (TrackingActivity) App.me.currentTrackingActivity.clone();
            Intent intent = new Intent(me(), TrackingDetailMapActivity.class);
            intent.putExtra("isTrackFinished", true);
            startActivity(intent);
        };
        zoomView.setOnClickListener(mapOnclickListener);
        // The zoom icon and the cover layout over the map share one listener, so a tap anywhere on
        // the preview opens the detail map.
        findViewById(R.id.layout_cover).setOnClickListener(mapOnclickListener);

        // Must be built before loadFinishedTrackingPoints, because that calls updateMap, which
        // draws through this holder.
        trackingMapRouteHolder = new MapMarkerTrackingViewHolder(App.me.currentTrackingActivity, null);
        trackingMapRouteHolder.setIsActivity(true);

        loadFinishedTrackingPoints(App.me.currentTrackingActivity.trackPoints);

        // A bounding box that cannot be computed, or a failed move, is ignored so the summary
        // still opens.
        try {
            mapManager.moveTo(App.me.currentTrackingActivity.getBoundingBox());
        } catch (Exception e) {

        }

        LinearLayout layoutTrackContent = findViewById(R.id.layoutTrackContent);
        trackDurationView = findViewById(R.id.trackDurationView);
        trackDistanceView = findViewById(R.id.trackDistanceView);
        trackPaceView = findViewById(R.id.trackPaceView);
        trackCaloriesView = findViewById(R.id.trackCaloriesView);
        trackStartTimeView = findViewById(R.id.trackStartTimeView);
        trackEndTimeView = findViewById(R.id.trackEndTimeView);

        titleInputView = new InfoInputVerticalView(layoutTrackContent, getString(R.string.TXT_TRACK_Title), getString(R.string.TXT_TRACK_Title));
        titleInputView.setMargin(App.dpToPx(8));
        titleInputView.setPadMargin(0);
        titleInputView.getInputView().setSingleLine();
        try {
            // Prefill the title with the current day of the week
            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, and the DateFormatSymbols weekday arrays
            // leave index 0 empty, so day indexes them directly; e.g. a Wednesday gives 4, which
            // picks "Wednesday" in English.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            String dayOfTheWeek = "";
            // English uses full weekday names and both Chinese modes use short names; any other
            // language mode formats the prefill with an empty weekday.
            if (App.me.getLanguageMode() == App.LANG_ENG) {
                dayOfTheWeek = DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays()[day];
            } else if (App.me.getLanguageMode() == App.LANG_HANT) {
                dayOfTheWeek = DateFormatSymbols.getInstance(Locale.TRADITIONAL_CHINESE).getShortWeekdays()[day];
            } else if (App.me.getLanguageMode() == App.LANG_HANS) {
                dayOfTheWeek = DateFormatSymbols.getInstance(Locale.SIMPLIFIED_CHINESE).getShortWeekdays()[day];
            }
            // If formatting fails, the error is printed and the title is left blank, so saveRecord
            // will refuse to save until the user types one.
            titleInputView.getInputView().setText(String.format(getString(R.string.TXT_TRACKING_Title_Prefill), dayOfTheWeek));
        } catch (Exception e) {
            e.printStackTrace();
        }


        descInputView = new InfoInputVerticalView(layoutTrackContent, getString(R.string.TXT_TRACK_Description), getString(R.string.TXT_TRACK_Description_Hint));
        descInputView.setMargin(App.dpToPx(8));
        descInputView.setPadMargin(0);
        descInputView.setMinHeight(App.dpToPx(80));






        privacyContainerForNormal = findViewById(R.id.privacyContainerForNormal);
        privacyTextView = findViewById(R.id.privacyTextView);
        privacyTextView.setOnClickListener((v -> showPrivacyDialog()));


        privacyContainerForEvent = findViewById(R.id.privacyContainerForEvent);
        privacyViewForEvent = findViewById(R.id.privacyViewForEvent);
        

        // Records created from an event get a read-only privacy label with no click listener;
        // other records get the tappable label that opens PrivacyDialog.
        if(App.me.currentTrackingActivity.isCraeteFromEvent()) {
            privacyContainerForEvent.setVisibility(View.VISIBLE);
            privacyViewForEvent.setText(App.me.currentTrackingActivity.getPrivacyLabel());
        } else {
            privacyContainerForNormal.setVisibility(View.VISIBLE);
            privacyTextView.setText(App.me.currentTrackingActivity.getPrivacyLabel());
        }


        participantsTextView = findViewById(R.id.participantsTextView);
        participantsTextView.setOnClickListener((v -> showParticipantsDialog()));
        // The label text is the working value for participants: the dialog edits only this text,
        // and saveRecord turns it back into a code.
        participantsTextView.setText(App.me.currentTrackingActivity.getParticipantsLabel());


        deleteBtnView = findViewById(R.id.deleteBtnView);
        saveBtnView = findViewById(R.id.saveBtnView);




        // Asks for confirmation in a reused route-delete dialog with its title hidden;
        // deleteRecord runs only after Delete is tapped and the dialog is dismissed.
        deleteBtnView.setOnClickListener(v -> {


            final Dialog dialog = new Dialog(me());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_plan_route_delete);

            final View btnCancel = dialog.findViewById(R.id.btnCancel);
            final View btnOk = dialog.findViewById(R.id.btnDelete);
            TextView titleTextView =  dialog.findViewById(R.id.textTitle);
            TextView subTextView = dialog.findViewById(R.id.textSubTitle);

            titleTextView.setVisibility(View.GONE);
            subTextView.setText(getString(R.string.TXT_PLAN_Delete_this_Record));


            btnOk.setOnClickListener(v1 -> {

                dialog.dismiss();
                deleteRecord();
            });
            btnCancel.setOnClickListener(v12 -> dialog.dismiss());
            dialog.show();
        });


        saveBtnView.setOnClickListener(v -> {
            saveRecord();
        });

    }



    /**
     * The dialog opens on the current code; its callback parameter shadows the field, which is why
     * the field is set through this.
     */
    private void showPrivacyDialog() {
        PrivacyDialog pd = PrivacyDialog.create(this, privacyCode);
        pd.setCallback((privacyCode, label) -> {
            this.privacyCode = privacyCode;
            privacyTextView.setText(label);
        });
        pd.show();
    }

    private void showParticipantsDialog() {
        // Seeds the dialog with the displayed label; the callback ignores the code and updates
        // only the label, which saveRecord later converts with getParticipantsFor.
        ParticipantsDialog pd = ParticipantsDialog.create(this, participantsTextView.getText().toString());
        pd.setCallback((code, label) -> participantsTextView.setText(label));
        pd.show();
    }




    @Override
    public void onBackPressed() {
        // Wrapped so that a failure to reach the service cannot stop the screen from closing.
        try {
            // Pause tracking when the user presses back
            TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_PAUSE");
        } catch (Exception e) {

        }
        super.onBackPressed();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK reply to CODE_FACEBOOK_UPLOAD is handled. Each returned marker is
        // compared with every stored point flagged isMarker, and equal timestamps copy
        // needFacebookUpload; e.g. a returned marker at 1000 with the flag true sets the flag on
        // the stored marker at 1000. A missing extra makes Gson return null, and the outer catch
        // absorbs the resulting exception.
        if(requestCode == CODE_FACEBOOK_UPLOAD && resultCode == Activity.RESULT_OK) {
            // Copy the Facebook upload flag onto the matching markers
                String json = data.getStringExtra("markers");
                try {
                    ArrayList<TrackPoint> markersTP = new Gson().fromJson(json, new TypeToken<ArrayList<TrackPoint>>() {
                    }.getType());
                    for(int i = 0; i < markersTP.size(); i ++) {
                        for(TrackPoint tp : App.me.currentTrackingActivity.getMarkers()) {
                            if(tp.isMarker != null && tp.isMarker) {
                                try {
                                    // A null timestamp on either side throws on longValue(); the
                                    // inner catch skips that pair and keeps matching.
                                    if(tp.timestamp.longValue() == markersTP.get(i).timestamp.longValue()) {
                                        tp.needFacebookUpload = markersTP.get(i).needFacebookUpload;
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void handleBroadcast(String action, String message) {
        super.handleBroadcast(action, message);

        if(action.equals(App.BROADCAST_ACTION_TRACKING)) {



        }
    }






    @Override
    protected void onResume() {
        super.onResume();

        // The tile source is reapplied from the current map config on every resume, and the
        // attribution text is refreshed to match it.
        if(mapManager != null) {

            mapManager.setTileSrc(App.getMapConfig().mapSrc);

            ((TextView)findViewById(R.id.mapContributeTextView)).setText(Common.getMapContributeText(mapManager.getMapSrc()));
        }

        // Stats and route are redrawn on each resume, for example after returning from the detail
        // map.
        updateTrackingInfo();
        updateMap();
    }













    /**
     * Reads preformatted strings from the shared record. Any failure, such as a null record, is
     * printed and leaves the earlier text in place.
     */
    public void updateTrackingInfo() {
        try {


            trackDurationView.setText(App.me.currentTrackingActivity.trackingDuration());


            trackDistanceView.setText(App.me.currentTrackingActivity.trackingDistance());


                trackPaceView.setText(App.me.currentTrackingActivity.trackingPace());

            trackCaloriesView.setText(App.me.currentTrackingActivity.getCaloriesInt());

            trackStartTimeView.setText(App.me.formatTimestampHour(App.me.currentTrackingActivity.startTime));
            // The end timestamp is turned into a String by concatenation before formatting, while
            // startTime is passed as it is.
            trackEndTimeView.setText(App.me.formatTimestampHour("" + App.me.currentTrackingActivity.getEndTimeTimeStamp()));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }





























    /**
     * App.me.deleteRecord gets a null callback, and the caller receives the same RESULT_OK as
     * after a save.
     */
    private void deleteRecord() {
        final TrackingActivity del = App.me.currentTrackingActivity;
        App.me.deleteRecord(del, null);
        App.me.currentTrackingActivity = null;
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void saveRecord() {
        // An empty title stops the save before anything is changed, including the user's activity
        // count.
        if(TextUtils.isEmpty(titleInputView.getInput())) {
            showToast(getString(R.string.TXT_MSG_Input_Field) + " " + getString(R.string.TXT_TRACK_Title));
            return;
        }



        // Increment the stored user's total activity count locally
        if (UserManager.isUserValid()) {
            try {
                // totalActivities is stored as text, so it is parsed, incremented and turned back
                // into text, e.g. "12" becomes "13". A non-numeric value throws, is printed, and
                // leaves the count and the save path untouched.
                UserManager.getUser().totalActivities = (Integer.parseInt(UserManager.getUser().totalActivities) + 1) + "";
                UserManager.setUser(UserManager.getUser(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // tmp is the shared record itself, not a copy, so the assignments below change
        // App.me.currentTrackingActivity directly.
        TrackingActivity tmp = App.me.currentTrackingActivity;

        tmp.title = titleInputView.getInput();
        tmp.description = descInputView.getInput();

        // Event records (eid set) take privacy by mapping the event label back through
        // getPrivacyFor; all other records use the code chosen in PrivacyDialog.
        if(App.me.currentTrackingActivity.eid != null) {
            tmp.privacy = TrackingActivity.getPrivacyFor(this, privacyViewForEvent.getText().toString());
        } else {
            tmp.privacy = privacyCode;
        }

        tmp.participants = TrackingActivity.getParticipantsFor(this, participantsTextView.getText().toString());

        // Marks the record for upload; UploadManager.fire is called below, after it has been
        // saved.
        tmp.status = TrackingActivity.STATUS_READY_TO_UPLOAD;

        if(!TextUtils.isEmpty(App.me.currentTrackingActivity.eid))
            tmp.eid = App.me.currentTrackingActivity.eid;

        // Saved before the shared field is cleared, because tmp still points at the same record.
        App.me.saveRecordSkipUpdateMetaData(tmp);

        App.me.currentTrackingActivity = null;
        setResult(Activity.RESULT_OK);
        finish();

        // CLEAR_TOP returns to an existing HomeActivity, and shouldReviewSheetPrompt asks it to
        // show the review prompt.
        Intent intent = new Intent(me(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("shouldReviewSheetPrompt", true);

        // Sticky events stay posted until consumed, so the dashboard can pick up the list change
        // and the finished tracking even if it registers after this screen closes.
        EventBus.getDefault().postSticky(new DashboardFragment.EventListUpdatedEvent());
        EventBus.getDefault().postSticky(new DashboardFragment.TrackingFinishedEvent());
        startActivity(intent);
        UploadManager.fire();



        // Shown through the application context because this activity has already called finish.
        Toast.makeText(App.me, getString(R.string.TXT_TRACK_Record_Saved), Toast.LENGTH_SHORT).show();



        // LinkedHashMap keeps the attributes in insertion order for the analytics event;
        // participants is the converted code, not the label.
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        attributes.put("Activity Title", tmp.title);
        attributes.put("Privacy Setting", tmp.privacy);
        attributes.put("Number Of Participants", tmp.participants);
        TrackingManager.logEvent("Tracking", "SaveActivity", attributes);

    }












    /**
     * Delegates to updateMap, which reads the points from the shared record.
     */
    public void loadFinishedTrackingPoints(final ArrayList<TrackPoint> trackPointsGPXArray) {

        updateMap();
    }










    /**
     * Guarded because saveRecord and deleteRecord set the shared record to null. The route,
     * markers and start and end points are drawn only when there is at least one track point, so
     * an empty record leaves the map bare.
     */
    public void updateMap() {
        if(App.me.currentTrackingActivity != null) {

            ArrayList<TrackPoint> trackPoints = new ArrayList<>();
            trackPoints.addAll(App.me.currentTrackingActivity.trackPoints);


            if (App.me.currentTrackingActivity.trackPoints.size() > 0) {

                trackingMapRouteHolder.drawFinishedRouteByTrackPoints(mapManager.getMap(), App.me.currentTrackingActivity.trackPoints);
                trackingMapRouteHolder.drawTrackingMarkerPoints(mapManager.getMap(), App.me.currentTrackingActivity.getMarkers());

                trackingMapRouteHolder.drawStartEndPointsByTrackPoints(mapManager.getMap(), App.me.currentTrackingActivity.trackPoints);
            }

        }
    }
















}
