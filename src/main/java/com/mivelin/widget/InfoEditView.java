package com.mivelin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivelin.widget.labels.InfoInputHorizontalView;

/**
 * Labelled input declared in a layout. It holds the row that InfoInputHorizontalView builds; the
 * label comes from android:text and the hint from android:hint.
 */
public class InfoEditView extends LinearLayout {

    private final InfoInputHorizontalView row;

    public InfoEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical, so the row gets the parent's full width when it is added.
        setOrientation(VERTICAL);
        // The attribute ids must stay in ascending order: text comes before hint.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.hint});
        row = new InfoInputHorizontalView(this, a.getString(0), a.getString(1));
        a.recycle();
    }

    public EditText getEditView() {
        return row.getInputView();
    }

    public String getInput() {
        return row.getInput();
    }
}
