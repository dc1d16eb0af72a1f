/*
 * Both overloads build an explicit Intent from the calling activity to the target class and start
 * it at once.
 */
package com.mivelin.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shortcuts for opening screens.
 */
public class ActivityUtils {

    public static void startActivity(Activity from, Class<?> target) {
        // The calling activity is the Intent's context, so the target class is resolved in this
        // app's package.
        from.startActivity(new Intent(from, target));
    }

    /**
     * extras are copied into the intent.
     */
    public static void startActivity(Activity from, Class<?> target, Bundle extras) {
        Intent intent = new Intent(from, target);
        intent.putExtras(extras);
        from.startActivity(intent);
    }
}
