package com.mivelin.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Screen and window helpers.
 */
public class AppUtils {

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Lets the layout draw behind a see-through status bar.
     */
    public static void setStatusBarTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
