package com.mivelin.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.mivelin.app.App;
import com.mivelin.app.NotificationChannelHelper;
import com.mivelin.util.PrefUtils;

/**
 * Receives new FCM registration tokens and owns the app's notification channels.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {
    static final String PREF_FCM_TOKEN = "PREF_FCM_TOKEN";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        saveRegistrationId(token);
    }

    /**
     * The saved FCM token, or "" while none has been received.
     */
    public static String getRegistrationId() {
        return PrefUtils.getPref(PREF_FCM_TOKEN);
    }

    static void saveRegistrationId(String token) {
        PrefUtils.savePref(PREF_FCM_TOKEN, token);
    }

    /**
     * The channel id for notifications of the given kind; the name is also the id. From API 26 the
     * channel is created first (creating an existing channel changes nothing), with low importance
     * so the frequent progress updates make no sound.
     */
    public static String getChannelId(String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) App.me.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(NotificationChannelHelper.create(channelName, channelName, NotificationManager.IMPORTANCE_LOW));
        }
        return channelName;
    }
}
