/*
 * Keeps a sticky Android service alive that either polls photo uploads on a timer or shows a
 * foreground notification about them. The static startForegroundService helper sends an intent
 * with UPDATE_FOREGROUND_MSG and the extras text, flag and canCancel. onStartCommand routes that
 * intent to startForeground, or else starts one repeating Timer that calls
 * UploadPhotoManager.fire. When canCancel is set, the foreground state is dropped five seconds
 * later on the main thread. The timer field tm is the only state shared across starts and is
 * cancelled in onDestroy.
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
import com.mivelin.manager.UploadPhotoManager;
import com.mivelin.push.AppFirebaseMessagingService;
import com.mivelin.util.Common;

import java.util.Timer;
import java.util.TimerTask;

public class PhotoUploadService extends Service {

    /**
     * Marks a start as a notification update; a start with any other action, or none, runs
     * startTimer instead.
     */
    public static String UPDATE_FOREGROUND_MSG = "UPDATE_FOREGROUND_MSG";
    static boolean isCancel = false;

    /**
     * A non-null value means polling is already scheduled, so startTimer never adds a second
     * timer; onDestroy cancels it and clears it so a later start can create a new one.
     */
    Timer tm;

    @Override
    public void onCreate() {
        super.onCreate();
        Common.remoteLog("UploadService_onCreate");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tm != null) {
            tm.cancel();
            tm = null;
        }
        Common.remoteLog("UploadService_onDestroy");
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
            Log.e("onStartCommand", "PhotoUploadService onStartCommand " + intent.getAction());

        } else {
            Log.e("onStartCommand", "PhotoUploadService onStartCommand null");
        }
        // Read before the branch so the delayed stopForeground below also runs for starts that
        // lack the update action.
        boolean canCancel = intent != null ? intent.getBooleanExtra("canCancel", false) : false;
        // For example, startForegroundService("2/5", 7, false) arrives here with the action and
        // text and posts a notification with id 7; with canCancel true nothing is posted and only
        // the delayed removal runs.
        if (intent != null && intent.getAction() != null && intent.getAction() != null && intent.getAction().equals(UPDATE_FOREGROUND_MSG)) {
            if (intent != null && intent.hasExtra("text")) {
                String msg = intent.getStringExtra("text");
                int flag = intent.getIntExtra("flag", 100);
                canCancel = intent.getBooleanExtra("canCancel", false);
                if (!canCancel) {
                    startForeground(msg, flag);
                }
            }
        } else {
            // Also reached when the system restarts the sticky service with a null intent, which
            // resumes polling.
            startTimer();
        }

        if (canCancel) {
            // Runs on the main looper after 5000 ms; passing true also removes the notification
            // itself.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                stopForeground(true);
            }, 5000);
        }
        Common.remoteLog("UploadService_onStartCommand");

        // Asks the system to recreate the service after it is killed, which is where the null
        // intent handled above comes from.
        return START_STICKY;
    }

    private void startTimer() {
        if (tm == null) {
            tm = new Timer();
            tm.schedule(new TimerTask() {
                @Override
                public void run() {
                    Common.remoteLog("PhotoUploadService_loop");
                    UploadPhotoManager.fire();
                }
            }, 10000, 10000);
        }
    }

    //테스크바에 노출.
    public static void startForegroundService(String msg, int flag, boolean canCancel) {
        // Needs no service instance; it builds an explicit intent for this class, so only this
        // service's onStartCommand receives it.
        Intent serviceIntent = new Intent(App.me, PhotoUploadService.class);
        serviceIntent.setAction(UPDATE_FOREGROUND_MSG);
        serviceIntent.putExtra("text", msg);
        serviceIntent.putExtra("flag", flag);
        serviceIntent.putExtra("canCancel", canCancel);

        App.me.startService(App.me, serviceIntent);
    }


    /**
     * Posts the notification with flag as its id, so repeated calls with the same flag update one
     * notification in place.
     */
    public void startForeground(String msg, int flag) {
        Log.e("PhotoUploadService", "PhotoUploadService startForeground");
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

        String title;
        // A null or empty msg selects the pending title; any text selects the upload title and
        // also becomes the body.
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

    /**
     * The launcher drawable must be a BitmapDrawable, or this cast throws ClassCastException.
     */
    Bitmap getNotificationLarge() {
        return ((BitmapDrawable) App.me.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
    }

    int getNotificationIcon() {
        return R.drawable.ic_launcher_white;
    }
}
