/*
 * Wraps NotificationChannel construction in a static helper marked for API 26, passing id, name
 * and importance through unchanged.
 */
package com.mivelin.app;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public final class NotificationChannelHelper {

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
