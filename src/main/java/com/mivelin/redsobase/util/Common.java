package com.mivelin.redsobase.util;

import android.util.Log;

/**
 * Logging helpers shared by the whole app. com.mivelin.util.Common extends this class, so both
 * names reach the same methods.
 */
public class Common {
    static final String TAG = "MiveLin";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * Logs the exception's message together with its stack trace.
     */
    public static void e(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
