/*
 * Abstract base for screens that page rows from a server endpoint into a vertical RecyclerView
 * list. onCreateView registers a "PadRow" type before the subclass's own and builds a
 * BaseRecyclerAdapter over the shared rows list. It sets up pull-to-refresh only when
 * needPullToRefresh is true. reload and checkNextPage both go through loadFromServer, which adds
 * subclass parameters, starts the request and forwards its start, success and error to
 * onLoadStart, onLoadSuccess and onLoadError, hiding the spinner on the last two. isLoading is set
 * for each request and not cleared in those callbacks, so checkNextPage pages again only once a
 * subclass resets it. Spinner changes are posted to the swipe view, and while resumed, local
 * "MiveLinBroadcast" intents go to handleBroadcast.
 */
package com.mivelin.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivelin.R;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.base.BaseRecyclerAdapter;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.util.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class MiveLinRecyclerListFragment extends MiveLinFragment
{
    public boolean needLoadMore = true;
    public boolean needPullToRefresh = true;

    /**
     * Public, so code outside the package can set the endpoint; while it is null, loadFromServer
     * does nothing.
     */
    public String apiPath;
    String emptyLabel;
    public String cursor;

    public SwipeRefreshLayout swipeLayoutView;
    ViewGroup listContainerView;
    public RecyclerView recyclerView;

    public BaseRecyclerAdapter listAdapter;

    public int hits = 20;

    /**
     * The layout must provide recyclerView; swipeLayoutView is needed only when needPullToRefresh
     * is true.
     */
    public int layoutRes = R.layout.page_list_base;

    boolean isLoading = false;
    boolean isLoadAll = false;

    public ArrayList<BaseRecyclerRow> rows = new ArrayList<BaseRecyclerRow>();

    BaseRecyclerEvent event = new BaseRecyclerEvent()
    {
        public void onRowBtnClick(View v, BaseRecyclerRow row, Bundle data)
        {
            _onRowBtnClick(v, row, data);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(layoutRes, container, false);

        listContainerView = (ViewGroup) rootView.findViewById(R.id.listContainerView);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        ArrayList<String> rowType = new ArrayList<String>();
        // Registered ahead of the subclass types, so it comes first in the list the adapter
        // receives.
        rowType.add("PadRow");
        this.onInitRowType(rowType);

        listAdapter = new BaseRecyclerAdapter(rows, rowType);
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(listAdapter);
        // When false, swipeLayoutView stays null and showLoading and hideLoading do nothing
        // because of their null checks.
        if(this.needPullToRefresh)
        {
            this.setupPullToRefresh();
        }
        this.hideLoading();
        super.onCreateView(inflater, container, savedInstanceState);


        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so "MiveLinBroadcast"
        // intents are handled only between the two.
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(mMessageReceiver, new IntentFilter("MiveLinBroadcast"));
    }

    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(mMessageReceiver);
        this.hideLoading();
        super.onPause();
    }

    /**
     * Subclasses append their row type names after "PadRow" before the adapter is built.
     */
    public void onInitRowType(ArrayList<String> rowType)
    {
    }

    public void setupPullToRefresh()
    {
        swipeLayoutView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayoutView);
        swipeLayoutView.setColorSchemeResources(R.color.COLOR_Blue);
        TranslateAnimation animation = new TranslateAnimation(0, 100, 9, 100);
        swipeLayoutView.setAnimation(animation);
        swipeLayoutView.setEnabled(true);
        swipeLayoutView.setOnRefreshListener(() -> {reload();});
    }

    @Override
    public void showLoading()
    {
        if (this.swipeLayoutView != null)
        {
            // View.post runs the change on the UI thread after work already queued, so callers off
            // that thread may use it; exceptions inside are swallowed.
            this.swipeLayoutView.post(() -> {
                try
                {
                    this.swipeLayoutView.setRefreshing(true);
                }
                catch (Exception e)
                {
                }
            });
        }
    }

    @Override
    public void hideLoading()
    {
        if (this.swipeLayoutView != null)
        {
            this.swipeLayoutView.post(() -> {
                try
                {
                    this.swipeLayoutView.setRefreshing(false);
                }
                catch (Exception e)
                {
                }
            });

        }
    }

    public void onReload()
    {
    }

    /**
     * After the first block isLoading is always false, so every call clears rows, cursor and
     * isLoadAll, runs onReload and requests again.
     */
    public void reload()
    {
        if (isLoading)
        {
            stm.killAll();
            isLoading = false;
        }

        if (!isLoading)
        {
            rows.clear();
            listAdapter.notifyDataSetChanged();
            isLoading = true;
            cursor = null;
            isLoadAll = false;

            this.onReload();
            this.showLoading();
            loadFromServer();

        }
    }

    /**
     * Pages only when idle, not fully loaded, and rows is non-empty. Nothing about the page is
     * passed on, so any paging value reaches the server only through onPrepareParams.
     */
    public boolean checkNextPage()
    {
        if (!isLoading && !isLoadAll && rows.size() != 0)
        {
            isLoading = true;
            this.showLoading();
            loadFromServer();
            return true;
        }
        return false;
    }

    public void loadFromServer()
    {
        // A null apiPath returns before any flag or spinner change.
        if (apiPath == null)
        {
            return;
        }

        // Set here too, so direct calls also mark a request as running.
        isLoading = true;
        this.showLoading();

        try
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params = ServerLink.prepareParams(params);

            this.onPrepareParams(params);

            stm.startTask(ServerLink.SERVER_PREFIX + apiPath, params, new AppServerTaskListener()
            {
                @SuppressWarnings("rawtypes")
                public void onStart()
                {
                    onLoadStart();
                }

                @SuppressWarnings("rawtypes")
                public void onSuccess(String result)
                {
                    Common.d("result" + result);
                    // The spinner is hidden before the subclass sees the result or the error.
                    hideLoading();

                    onLoadSuccess(json, meta);
                }

                @SuppressWarnings("rawtypes")
                public void onError(String code, String error, String message)
                {
                    Common.d("result" + code);
                    hideLoading();

                    onLoadError(code, error, message);
                }
            });
        }
        catch (Exception e)
        {
            Common.e(e);
        }
    }

    /**
     * Runs after ServerLink.prepareParams, so entries put here are added to, or replace, the
     * common ones.
     */
    public void onPrepareParams(HashMap<String, String> params)
    {
    }

    public void onLoadStart()
    {
    }

    public void onLoadSuccess(@SuppressWarnings("rawtypes") Map json, @SuppressWarnings("rawtypes") Map meta)
    {
    }

    public void onLoadError(String code, String error, String message)
    {
    }

    /**
     * Reads the "type" and "message" string extras; each is null when the sender left it out.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get extra data included in the Intent
            String type = intent.getStringExtra("type");
            String message = intent.getStringExtra("message");
            Common.d(type + ":" + message);

            handleBroadcast(type, message);
        }
    };

    /**
     * Hook for received broadcasts; either argument may be null.
     */
    protected void handleBroadcast(String type, String message)
    {
    }

    public void _onRowBtnClick(View v, BaseRecyclerRow row, Bundle data)
    {
    }

}
