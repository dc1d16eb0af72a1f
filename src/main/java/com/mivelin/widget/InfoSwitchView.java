package com.mivelin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * Labelled switch declared in a layout. It holds the row that labels.InfoSwitchView builds; the
 * label comes from android:text.
 */
public class InfoSwitchView extends LinearLayout {

    private final com.mivelin.widget.labels.InfoSwitchView row;

    public InfoSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical, so the row gets the parent's full width when it is added.
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        row = new com.mivelin.widget.labels.InfoSwitchView(this, a.getString(0));
        a.recycle();
    }

    public Switch getSwitchView() {
        return row.getSwitchView();
    }
}
