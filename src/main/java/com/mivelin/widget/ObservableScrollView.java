package com.mivelin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its listener, and reports the end of a scroll
 * once no change has come for END_SCROLL_DELAY ms.
 */
public class ObservableScrollView extends ScrollView {

    private static final int END_SCROLL_DELAY = 100;

    private OnScrollListener onScrollListener;

    private final Runnable endScrollCheck = () -> {
        if (onScrollListener != null) {
            onScrollListener.onEndScroll(this);
        }
    };

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener.
     */
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollListener == null) {
            return;
        }
        onScrollListener.onScrollChanged(this, x, y, oldX, oldY);
        // Each change, fling steps included, restarts the countdown to the end report.
        removeCallbacks(endScrollCheck);
        postDelayed(endScrollCheck, END_SCROLL_DELAY);
    }

    public interface OnScrollListener {
        void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY);

        void onEndScroll(ObservableScrollView view);
    }
}
