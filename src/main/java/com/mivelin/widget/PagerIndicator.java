/*
 * Shows a row of page dots, one per page, where the dot at curFocus is inflated from the
 * onFocusView layout and every other dot from the notOnFocusView layout. Callers set the size and
 * both layout resources, call init for a centred horizontal row, and then call setFocus on each
 * page change. setFocus stores the index and update rebuilds every child.
 */
package com.mivelin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivelin.app.App;

public class PagerIndicator extends LinearLayout {

    /**
     * Number of dots; update adds no children while this is 0.
     */
    int size = 0;
    int curFocus = 0;

    int onFocusView;
    int notOnFocusView;

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setOnFocusView(int onFocusView) {
        LayoutInflater li = (LayoutInflater) App.me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(onFocusView, null);
        this.onFocusView = onFocusView;
    }

    public void setNotOnFocusView(int notOnFocusView) {
        this.notOnFocusView = notOnFocusView;
    }

    private View getNotOnFocusView() {
        LayoutInflater li = (LayoutInflater) App.me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(notOnFocusView, null);
    }

    private View getOnFocusView() {
        LayoutInflater li = (LayoutInflater) App.me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(onFocusView, null);
    }

    public void init() {
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        setOrientation(HORIZONTAL);
    }

    public void setFocus(int cur) {
        curFocus = cur;
        update();
    }

    public void update() {
        // Children are dropped and freshly inflated on each update, so the focused dot moves
        // without any tracking of old views. A curFocus outside 0..size-1 leaves every dot
        // unfocused.
        removeAllViews();

        for(int i = 0; i < size; i++) {
            if(i == curFocus) {
                addView(getOnFocusView());
            } else {
                addView(getNotOnFocusView());
            }
        }

        invalidate();
    }
}
