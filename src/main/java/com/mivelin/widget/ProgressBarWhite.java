/*
 * Indeterminate progress spinner whose spinner drawable is recoloured white in every constructor.
 */
package com.mivelin.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.mivelin.R;

public class ProgressBarWhite extends ProgressBar {
    public ProgressBarWhite(Context context) {
        super(context);
        config();
    }

    public ProgressBarWhite(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        config();
    }

    public ProgressBarWhite(Context context, AttributeSet attributeSet, int integer) {
        super(context, attributeSet, integer);
        config();
    }

    protected void config() {
        int color = getResources().getColor(R.color.COLOR_White);
        // SRC_IN keeps the drawable's shape and alpha but replaces its colour; the determinate
        // progress drawable is left unchanged.
        getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
