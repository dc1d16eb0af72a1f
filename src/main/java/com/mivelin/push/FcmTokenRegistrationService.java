package com.mivelin.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Fetches the current FCM token, saves it for AppFirebaseMessagingService.getRegistrationId and
 * stops. Without a configured FirebaseApp there is no token to fetch, and it stops at once.
 */
public class FcmTokenRegistrationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (FirebaseApp.getApps(this).isEmpty()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                AppFirebaseMessagingService.saveRegistrationId(task.getResult());
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
