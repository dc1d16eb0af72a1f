/*
 * A titled info row: the constructor inflates view_useful_info and keeps references to its title,
 * info, icon and separator children. Each setter stores its value and posts updateLayout to the
 * view's message queue, so the children change on a later pass of the UI thread rather than during
 * the call. Several setters called together each post their own refresh, and every refresh reads
 * the latest values of all four fields.
 */
package com.mivelin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelin.R;

public class UsefulInfoView extends FrameLayout {

    private TextView titleTextView;
    private TextView infoTextView;
    private ImageView iconImageView;
    private View separator;

    private String title;
    private String info;
    private boolean showIcon;
    private boolean showSeparator;

    public UsefulInfoView(Context context) {
        this(context, null);
    }

    public UsefulInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UsefulInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_useful_info, this);
        titleTextView = findViewById(R.id.titleTextView);
        infoTextView = findViewById(R.id.infoTextView);
        iconImageView = findViewById(R.id.iconImageView);
        separator = findViewById(R.id.separator);
    }

    public void setTitle(String title) {
        this.title = title;
        // View.post runs the refresh after the current work; if the view is not attached yet, the
        // refresh waits until it is.
        this.post(this::updateLayout);
    }

    public void setInfo(String info) {
        this.info = info;
        this.post(this::updateLayout);
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
        this.post(this::updateLayout);
    }

    public void setShowSeparator(boolean showSeparator) {
        this.showSeparator = showSeparator;
        this.post(this::updateLayout);
    }

    /**
     * Copies all four stored values to the children in one pass. A null title shows as empty text,
     * but a null info also hides the info line: setInfo(null) leaves infoTextView GONE, while
     * setInfo("") shows it empty. Any child that findViewById did not find is skipped.
     */
    private void updateLayout() {
        if (titleTextView != null) {
            titleTextView.setText(title != null ? title : "");
        }
        if (infoTextView != null) {
            infoTextView.setText(info != null ? info : "");
            infoTextView.setVisibility(info != null ? VISIBLE : GONE);
        }
        if (iconImageView != null) {
            iconImageView.setVisibility(showIcon ? VISIBLE : GONE);
        }
        if (separator != null) {
            separator.setVisibility(showSeparator ? VISIBLE : GONE);
        }
    }
}
