/*
 * An ImageView that stays square: onMeasure passes the width measure spec as the height spec as
 * well, so the height is resolved under the same constraints as the width.
 */
package com.mivelin.activity.event;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // use width for both width & height
        super.onMeasure(wSpec, wSpec);
    }
}
