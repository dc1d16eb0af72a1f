/*
 * A two-tab header that keeps one of its two tab labels selected and reports each click as an
 * index to the registered Callback: 0 for the news feed tab and 1 for the friends tab. The news
 * feed tab starts selected. setCallback must be called before either tab is tapped because the
 * click handlers call it directly.
 */
package com.mivelin.activity.friends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;

public class FriendsTabView extends LinearLayout {
    private TextView newsFeedTabView;
    private TextView friendsTabView;

    private Callback callback;

    public FriendsTabView(Context context) {
        this(context, null);
    }

    public FriendsTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FriendsTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates its own tab layout into itself; the labels are looked up in onFinishInflate,
        // which runs when this view is inflated from XML.
        LayoutInflater.from(context).inflate(R.layout.view_tab, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        newsFeedTabView = (TextView) findViewById(R.id.newsFeedTabView);
        friendsTabView = (TextView) findViewById(R.id.friendsTabView);

        newsFeedTabView.setSelected(true);

        newsFeedTabView.setOnClickListener(view -> {
            newsFeedTabView.setSelected(true);
            friendsTabView.setSelected(false);
            callback.onTabSelected(0);
        });

        friendsTabView.setOnClickListener(view -> {
            friendsTabView.setSelected(true);
            newsFeedTabView.setSelected(false);
            callback.onTabSelected(1);
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onTabSelected(int index); // 0-NewsFeed 1-Friends

    }
}
