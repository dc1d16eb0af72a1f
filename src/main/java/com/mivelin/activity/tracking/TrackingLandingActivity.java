/*
 * Screen shown while a recording is being prepared: it asks TrackingService to start, waits for a
 * usable GPS fix, and then hands off to TrackingMainActivity. Broadcasts from the service drive
 * the flow. A tracked point with a signal level above 3 calls createTrack. The TRACK_CREATED
 * message attaches the planned route, posts a notification, starts tracking and switches screens.
 * A 60-second timeout on a main-looper Handler moves to a retry or weak-signal screen, and a
 * self-rescheduling task rotates five tips every 10 seconds. The flags isPaused, isGPSWeak and
 * isTurnOnGPS are shared between lifecycle callbacks, broadcast handling and button listeners.
 */
package com.mivelin.activity.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.app.App;
import com.mivelin.model.Route;
import com.mivelin.model.TrackingActivity;
import com.mivelin.push.AppFirebaseMessagingService;
import com.mivelin.service.TrackingService;
import com.mivelin.util.Common;

import java.util.HashMap;

public class TrackingLandingActivity extends MiveLinActivity {

    ImageView btnCloseView;
    ImageView statusIconView;
    ImageView miveLinIconView;
    TextView statusTextView;
    View loadingView;
    View actionBtnView;
    TextView actionTextView;
    TextView actionHintView;
    ImageView hintIconView;
    TextView hintTextView;

    /**
     * Copy of the browsed route, filled only when the screen was opened from a plan; it stays null
     * if cloning fails.
     */
    Route route;

    boolean isFromPlan = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class already holds false while its own
        // onCreate runs.
        cancelBoardcastUponPause = false;
        isFromPlan = getIntent().getBooleanExtra("isFromPlan", false);
        // clone current route object
        if (isFromPlan) {
            try {
                // Any exception is swallowed, including one from a null currentBrowsingRoute,
                // which leaves route null so TRACK_CREATED skips attaching a plan.
                route = (Route) App.me.currentBrowsingRoute.clone();
            } catch (Exception e) {
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_landing);

        btnCloseView = (ImageView) this.findViewById(R.id.btnCloseView);
        btnCloseView.setOnClickListener(view -> {
            // When this screen is the only one in its task, HomeActivity is opened first so
            // closing does not leave the app with nothing on screen.
            if (isTaskRoot()) {
                Common.e("landing isTaskRoot");
                startActivity(new Intent(me(), HomeActivity.class));
            }
            finish();
        });

        statusIconView = (ImageView) this.findViewById(R.id.statusIconView);
        miveLinIconView = (ImageView) this.findViewById(R.id.miveLinIconView);
        statusTextView = (TextView) this.findViewById(R.id.statusTextView);
        loadingView = this.findViewById(R.id.loadingView);
        actionBtnView = this.findViewById(R.id.actionBtnView);
        actionTextView = (TextView) this.findViewById(R.id.actionTextView);
        actionHintView = (TextView) this.findViewById(R.id.actionHintView);
        hintIconView = (ImageView) this.findViewById(R.id.hintIconView);
        hintTextView = (TextView) this.findViewById(R.id.hintTextView);

        // An existing tracking activity means a recording is already in progress, so the service
        // is resumed instead of started and the loading state is not shown.
        if (App.me.currentTrackingActivity != null) {
            TrackingService.startService(me(), "TRACKING_SERVICE_RESUME_FROM_TRACKBALL");
        } else { // will switch main tracking screen if recording started
            TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_START");
            modeLoading();
        }


    }

    /**
     * Set in onPause and cleared in onResume; broadcast handling and the hint task check it before
     * acting.
     */
    boolean isPaused = false;

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        // Resuming into a tracking or finished recording redirects immediately. Any other status
        // falls through to the timer and hint setup below.
        if (App.me.currentTrackingActivity != null) {
            if (App.me.currentTrackingActivity.status.equals(TrackingActivity.STATUS_TRACKING)) {
                startActivity(new Intent(me(), TrackingMainActivity.class));
                finish();
                return;
            } else if (App.me.currentTrackingActivity.status.equals(TrackingActivity.STATUS_FINISHED)) {
                startActivity(new Intent(me(), TrackingFinishActivity.class));
                finish();
                return;
            }
        } else if (isTurnOnGPS) {
            isTurnOnGPS = false;
            TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_START");
            modeLoading();
        }

        // Removing before posting keeps repeated resumes from stacking timeouts, so the 60-second
        // countdown restarts on every resume.
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        handler.postDelayed(timeoutTask, DELAY);

        // Math.random() is in [0,1), so the first tip is one of indexes 0 to 3. The fifth tip is
        // reached only through rotation.
        int startIndex = (int) (Math.random() * 4);
        changeHints(startIndex);


    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, including after handing off to TrackingMainActivity; which work
        // is stopped is decided by the service from this action.
        TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_STOP_IF_NOT_STARTED");
        if (handler != null)
            handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void handleBroadcast(String type,String msg){
        super.handleBroadcast(type,msg);

        Log.e("onStartCommand", "boardcast onStartCommand type" + type);
        if (type.equals(App.BROADCAST_ACTION_TRACKING)) {
            if (msg.equals(App.BROADCAST_MSG_POINT_TRACKED)) {
                // For example, level 3 only marks the signal weak and keeps waiting, while level 4
                // clears the flag and creates a track if none exists. The flag is read later by
                // modeGpsRetry when the timeout fires.
                if (TrackingService.gpsSignalLevel <= 3) {
                    Common.e("[TrackingLandingActivity] GPS weak " + TrackingService.gpsSignalLevel);
                    isGPSWeak = true;
                } else {
                    isGPSWeak = false;
                    if (App.me.currentTrackingActivity == null)
                        createTrack();
                }
            }
            // This branch reads App.me.currentTrackingActivity without a null check. When the
            // screen is paused, the timeout is still cancelled but the hand-off to the main
            // tracking screen is skipped.
            if (msg.equals(App.BROADCAST_MSG_TRACK_CREATED)) {
                if (isFromPlan && route != null)
                    App.me.currentTrackingActivity.plannedRoute = route;
                sendNotification(getString(R.string.TXT_BROWSE_Start_Tracking));

                if (handler != null)
                    handler.removeCallbacks(timeoutTask);
                if (!isPaused) {
                    App.me.currentTrackingActivity.startTracking();
                    startActivity(new Intent(me(), TrackingMainActivity.class));
                    finish();
                }

            }
            if (msg.equals(App.BROADCAST_MSG_TRACK_STATUS_CHANGED)) {
                // A status change while the service reports GPS disconnected replaces whatever
                // screen is shown with the GPS-off screen.
                if (!TrackingService.isGpsConnected)
                    modeGpsOff();
            }
        }
    }

    /**
     * Hides the action button and status icon and shows the spinner with a loading message.
     */
    private void modeLoading() {

        statusIconView.setVisibility(View.GONE);
        miveLinIconView.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);

        actionBtnView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        statusTextView.setText("");
        actionHintView.setText(R.string.TXT_MSG_Loading_Information);

    }

    private void modeGpsOff() {
        statusIconView.setVisibility(View.VISIBLE);
        miveLinIconView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);

        actionBtnView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        statusIconView.setImageResource(R.drawable.as_ic_dashboard_loading_gps0);

        actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_ic_button_location, 0, 0, 0);

        statusTextView.setText(R.string.TXT_TRACK_Msg_Gps_Off);
        actionTextView.setText(R.string.TXT_TRACK_Acces_My_Location);
        actionHintView.setText("");

        // The flag lets onResume restart the service once the user returns from the system
        // location settings.
        actionBtnView.setOnClickListener(view -> {
            isTurnOnGPS = true;
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
    }

    private void modeGpsWeak() {
        sendNotification(getString(R.string.TXT_TRACK_Msg_Gps_Weak));
        statusIconView.setVisibility(View.VISIBLE);
        miveLinIconView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);

        actionBtnView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        statusIconView.setImageResource(R.drawable.as_ic_dashboard_loading_gps1);
        statusTextView.setText(R.string.TXT_TRACK_Msg_Gps_Weak);
        actionTextView.setText(R.string.TXT_TRACK_Process_To_Record);
        actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_ic_button_location, 0, 0, 0);
        actionHintView.setText(R.string.TXT_TRACK_GPS_Go_To_Outdoors);

        // Lets the user create the track anyway despite the weak signal.
        actionBtnView.setOnClickListener(view -> {
            createTrack();
        });
    }

    /**
     * Target of timeoutTask. If the last tracked point was weak, the weak-signal screen is shown
     * instead of the no-signal screen.
     */
    private void modeGpsRetry() {
        if (isGPSWeak) {
            modeGpsWeak();
            return;
        }
        sendNotification(getString(R.string.TXT_TRACK_Msg_Gps_No_Signal));
        statusIconView.setVisibility(View.VISIBLE);
        miveLinIconView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);

        actionBtnView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        statusIconView.setImageResource(R.drawable.as_ic_dashboard_loading_gps5);
        statusTextView.setText(R.string.TXT_TRACK_Msg_Gps_No_Signal);
        actionTextView.setText(R.string.TXT_APP_Retry);
        actionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_ic_button_retry, 0, 0, 0);
        actionHintView.setText("");

        // Retry only returns to the loading state and arms a fresh 60-second timeout; it does not
        // send anything to the service.
        actionBtnView.setOnClickListener(view -> {
            modeLoading();
            handler.postDelayed(timeoutTask, DELAY);
        });
    }

    // hints
    Runnable hintTask;

    /**
     * Each call cancels the pending hint task and schedules the next index 10 seconds later, so
     * only one chain runs. Starting at 3 shows tips 4, 5, 1, 2 and so on. While paused the chain
     * stops, and onResume starts a new one.
     */
    public void changeHints(final int index) {
        if (hintTask != null)
            handler.removeCallbacks(hintTask);
        hintTask = () -> {
            if (isPaused)
                return;
            changeHints(index + 1);
        };
        handler.postDelayed(hintTask, 10000);

        switch (index % 5) {
            case 0:
                hintTextView.setText(R.string.TXT_REMINDER_Msg1);
                hintIconView.setImageResource(R.drawable.ic_dashboard_loading_tips_1);
                break;
            case 1:
                hintTextView.setText(R.string.TXT_REMINDER_Msg2);
                hintIconView.setImageResource(R.drawable.ic_dashboard_loading_tips_2);
                break;
            case 2:
                hintTextView.setText(R.string.TXT_REMINDER_Msg3);
                hintIconView.setImageResource(R.drawable.ic_dashboard_loading_tips_3);
                break;
            case 3:
                hintTextView.setText(R.string.TXT_REMINDER_Msg4);
                hintIconView.setImageResource(R.drawable.ic_dashboard_loading_tips_4);
                break;
            case 4:
                hintTextView.setText(R.string.TXT_REMINDER_Msg5);
                hintIconView.setImageResource(R.drawable.ic_dashboard_loading_tips_5);
                break;
        }
    }

    /**
     * The eid and privacy extras from the launching intent are forwarded to the service only when
     * they are non-empty.
     */
    void createTrack() {
        HashMap<String, String> params = new HashMap<>();
        String eid = getIntent().getStringExtra("eid");
        if (!TextUtils.isEmpty(eid))
            params.put("eid", eid);
        String privacy = getIntent().getStringExtra("privacy");
        if (!TextUtils.isEmpty(privacy))
            params.put("privacy", privacy);
        TrackingService.startService(me(), "TRACKING_SERVICE_ACTION_CREATE", params);

    }

    /**
     * Milliseconds to wait for a fix before modeGpsRetry runs.
     */
    private final int DELAY = 60000;

    boolean isGPSWeak = false;
    boolean isTurnOnGPS = false;
    /**
     * Field initializers run at construction, so timeoutTask and handler already exist when
     * onCreate and onResume use them.
     */
    Runnable timeoutTask = () -> modeGpsRetry();
    Handler handler = new Handler(Looper.getMainLooper());

    public void sendNotification(String messageBody) {
        // Tapping the notification reopens this activity, and SINGLE_TOP reuses the instance when
        // it is already on top.
        Intent intent = new Intent(this, TrackingLandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 and this
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        Notification notification = new NotificationCompat.Builder(this, AppFirebaseMessagingService.getChannelId("MiveLin"))
                .setContentTitle(App.appContext.getString(R.string.TXT_APP_App_Name))
                .setTicker(getString(R.string.TXT_APP_App_Name))
                .setContentText(messageBody)
                .setLargeIcon(getNotificationLarge())
                .setSmallIcon(getNotificationIcon())
                .setGroup("MiveLin")
                .setGroupSummary(true)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager mNotificationManager = (NotificationManager) App.me.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 123 means each call replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(123, notification);
    }

    Bitmap getNotificationLarge() {
        // The cast requires the ic_launcher drawable to load as a BitmapDrawable.
        return ((android.graphics.drawable.BitmapDrawable) App.me.getResources().getDrawable(
                R.drawable.ic_launcher)).getBitmap();
    }

    int getNotificationIcon() {
        return R.drawable.ic_launcher_white;
    }

}
