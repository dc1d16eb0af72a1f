/*
 * Runs a sticky Android service that triggers UploadManager.fire on a repeating timer and can show
 * or drop a foreground notification for uploads. Callers use the static startForegroundService,
 * which sends an explicit intent with UPDATE_FOREGROUND_MSG plus text, flag and canCancel extras.
 * onStartCommand turns such an intent into a notification unless canCancel is set, and starts the
 * timer for every other start. A set canCancel schedules stopForeground five seconds later on the
 * main thread. The timer lives in the field tm, which startTimer checks so only one timer is
 * created per instance.
 */
package com.mivelin.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.app.App;
import com.mivelin.manager.UploadManager;
import com.mivelin.push.AppFirebaseMessagingService;
import com.mivelin.util.Common;

import java.util.Timer;
import java.util.TimerTask;

public class UploadService extends Service {

    /**
     * Only intents with this action and a text extra update the notification; all other starts go
     * to startTimer.
     */
    public static String UPDATE_FOREGROUND_MSG = "UPDATE_FOREGROUND_MSG";
    static boolean isCancel = false;

    /**
     * Holds the polling timer; startTimer creates one only while this is null.
     */
    Timer tm;

    @Override
    public void onCreate() {
        super.onCreate();
        Common.remoteLog("UploadService_onCreate");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Common.remoteLog("UploadService_onBind");
        return null;
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.e("onStartCommand", "UploadService onStartCommand " + intent.getAction());
        } else {
            Log.e("onStartCommand", "UploadService onStartCommand null");
        }
        boolean canCancel = false;
        if (intent != null) {
            // Taken from the intent before routing, so the delayed removal below applies whatever
            // the action is.
            canCancel = intent.getBooleanExtra("canCancel", false);
        }

        // For example, startForegroundService("", 3, false) posts a notification with id 3 and the
        // pending title; the same call with canCancel true posts nothing and only removes the
        // current one after 5 s.
        if (intent != null && intent.getAction() != null && intent.getAction() != null && intent.getAction().equals(UPDATE_FOREGROUND_MSG)) {
            if (intent.hasExtra("text")) {
                Log.e("onStartCommand", "UploadService startForeground");
                String msg = intent.getStringExtra("text");
                // The notification id falls back to 100 when the extra is absent.
                int flag = intent.getIntExtra("flag", 100);
                if (!canCancel) {
                    startForeground(msg, flag);
                }
            }
        } else {
            // A null intent from a sticky restart also lands here, so polling resumes after the
            // system recreates the service.
            startTimer();
        }

        if (canCancel) {
            // Delayed on the main looper for 5000 ms; the true argument removes the notification
            // as well as the foreground state.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                stopForeground(true);
            }, 5000);
        }
        Common.remoteLog("UploadService_onStartCommand");

        return START_STICKY;
    }


    private void startTimer() {
        if (tm == null) {
            tm = new Timer();
            tm.schedule(new TimerTask() {
                @Override
                public void run() {
                    Common.remoteLog("UploadService_loop");
                    // Runs on the Timer's background thread, first 10 s after scheduling and then
                    // every 60 s.
                    UploadManager.fire();
                }
            }, 10000, 60000   );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(UploadService.class.getName(), "onDestroy");
        if (tm != null) {
            // Stops the background thread so no further fire calls run after the service is
            // destroyed.
            tm.cancel();
        }
    }

    //테스크바에 노출.
    public static void startForegroundService(String msg, int flag, boolean canCancel) {
        // The explicit component means only this service receives the intent, even though
        // PhotoUploadService uses the same action string.
        Intent serviceIntent = new Intent(App.me, UploadService.class);
        serviceIntent.setAction(UPDATE_FOREGROUND_MSG);
        serviceIntent.putExtra("text", msg);
        serviceIntent.putExtra("flag", flag);
        serviceIntent.putExtra("canCancel", canCancel);

        App.me.startService(App.me, serviceIntent);
    }


    /**
     * Builds a notification that opens HomeActivity in a cleared task and posts it with flag as
     * the foreground id; a second call with the same flag replaces the text in place.
     */
    public void startForeground(String msg, int flag) {

        Log.e("UploadService", "UploadService startForeground");

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

        String title;
        // A null or empty msg gives the pending title; otherwise the upload title is used and msg
        // is shown beneath it.
        if (TextUtils.isEmpty(msg)) {
            title = App.appContext.getString(R.string.TXT_UPLOAD_Upload_Service_Pending);
        } else {
            title = App.appContext.getString(R.string.TXT_UPLOAD_Upload_Service);
        }

        Notification notification = new NotificationCompat.Builder(this, AppFirebaseMessagingService.getChannelId("MiveLin Photo"))
                .setContentTitle(title)
                .setTicker(getString(R.string.TXT_APP_App_Name))
                .setContentText(msg)
                .setLargeIcon(getNotificationLarge())
                .setSmallIcon(getNotificationIcon())
                .setGroup("MiveLin")
                .setGroupSummary(true)
                .setContentIntent(pendingIntent)
                .build();

        Common.e("[UploadService] flag" + flag);
        startForeground(flag, notification);
    }

    Bitmap getNotificationLarge() {
        // Works only while the launcher resource is a BitmapDrawable; another drawable type makes
        // the cast throw.
        return ((BitmapDrawable) App.me.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
    }

    int getNotificationIcon() {
        return R.drawable.ic_launcher_white;
    }
}
