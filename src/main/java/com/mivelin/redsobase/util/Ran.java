package com.mivelin.redsobase.util;

import android.view.View;

/**
 * Ids for views built in code.
 */
public class Ran {

    /**
     * A positive id that no other call returns and that never clashes with the ids aapt assigns.
     */
    public static int ranInt() {
        return View.generateViewId();
    }
}
