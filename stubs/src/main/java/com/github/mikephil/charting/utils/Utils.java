/* Stand-in for MPAndroidChart's Utils (not served by any registry): unit conversion. */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/**
 * Chart helpers.
 */
public class Utils {

    /**
     * Density-independent pixels to pixels on this device's screen.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
