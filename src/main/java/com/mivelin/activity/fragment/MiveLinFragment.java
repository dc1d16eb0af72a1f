/*
 * Base fragment with two helpers that turn a SwipeRefreshLayout spinner on or off for subclasses.
 */
package com.mivelin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivelin.redsobase.activity.BaseFragment;

public class MiveLinFragment extends BaseFragment {
    public View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return null;
    }


    /**
     * The change is posted to the view's message queue rather than applied directly, so it runs on
     * the UI thread once the view can process it, even if called right after inflation.
     */
    public void showRefreshing(final SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(true));
    }

    public void hideRefreshing(final SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(false));
    }
}
