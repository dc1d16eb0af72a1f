/*
 * Builds a swipe-to-refresh RecyclerView list for subclasses that load rows from a single server
 * endpoint. The layout overload of onCreate gives recyclerView a BaseRecyclerAdapter over the rows
 * list, with row types PadRow first and then those from onInitRowType. reload clears rows, resets
 * the cursor and calls loadFromServer. That method requests ServerLink.SERVER_PREFIX plus apiPath
 * with parameters from ServerLink.prepareParams and onPrepareParams, and passes the results to
 * onLoadSuccess or onLoadError. apiPath must be set, or no request is made.
 */
package com.mivelin.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivelin.R;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.base.BaseRecyclerAdapter;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.redsobase.widget.list.ListEvent;
import com.mivelin.redsobase.widget.list.ListRow;
import com.mivelin.util.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class MiveLinRecyclerActivity extends MiveLinActivity {
    //region Member Variables
    String apiPath;
    ViewGroup listContainerView;

    public RecyclerView recyclerView;
    public BaseRecyclerAdapter listAdapter;
    public SwipeRefreshLayout swipeLayoutView;

    /**
     * Reset to null on every reload.
     */
    public String cursor;
    public boolean needLoadMore = true;
    public boolean needPullToRefresh = true;
    public int hits = 20;
    public int layoutRes = R.layout.page_list_base;

    /**
     * Set true when a load starts; reload uses it to call stm.killAll before starting over.
     */
    boolean isLoading = false;
    boolean isLoadAll = false;
    /**
     * Handed to the adapter in onCreate; reload clears it and notifies the adapter so the screen
     * empties.
     */
    public ArrayList<BaseRecyclerRow> rows = new ArrayList<>();
    /**
     * Read only in the layout overload of onCreate, so a subclass must set it, like
     * needPullToRefresh, before that runs.
     */
    public boolean isVertical = true;

    ListEvent event = new ListEvent() {

        @Override
        public void onListRowClick(View v, int pos, ListRow obj) {
        }

        @Override
        public void onRowBtnClick(View v, ListRow row, Bundle bundle) {
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventType = intent.getStringExtra("type");
            String message = intent.getStringExtra("message");
            Common.d(eventType + ":" + message);
            handleBroadcast(eventType, message);
        }
    };

    //endregion

    //region Override
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState, layoutResId);
        listContainerView = findViewById(R.id.listContainerView);
        recyclerView = findViewById(R.id.recyclerView);

        // PadRow always comes first in the type list, and any types added in onInitRowType follow
        // it.
        ArrayList<String> rowTypes = new ArrayList<>();
        rowTypes.add("PadRow");
        onInitRowType(rowTypes);
        listAdapter = new BaseRecyclerAdapter(rows, rowTypes);
        if(isVertical) {
            recyclerView.setLayoutManager(new LinearLayoutManager(me(), LinearLayoutManager.VERTICAL, false));
        }
        else {
            recyclerView.setLayoutManager(new LinearLayoutManager(me(), LinearLayoutManager.HORIZONTAL, false));
        }
        recyclerView.setAdapter(listAdapter);

        // With needPullToRefresh false the swipe setup is skipped and swipeLayoutView stays null.
        if(needPullToRefresh) {
            setupPullToRefresh();
        }

        hideLoading();
        initViews();
    }

    public void setupPullToRefresh(){
        // When pull-to-refresh is on, the layout must contain swipeLayoutView.
        swipeLayoutView = findViewById(R.id.swipeLayoutView);
        swipeLayoutView.setColorSchemeResources(R.color.COLOR_Blue);
        swipeLayoutView.setAnimation(new TranslateAnimation(0, 100, 9, 100));
        swipeLayoutView.setEnabled(true);
        // A swipe runs reload, which starts again from an empty list.
        swipeLayoutView.setOnRefreshListener(()->{
            reload();
        });
    }

    @Override
    public void reload(){
        // An earlier load still flagged as running goes through stm.killAll and the flag is
        // dropped, so the block below always runs.
        if(isLoading){
            stm.killAll();
            isLoading = false;
        }

        if(isLoading == false){
            rows.clear();
            listAdapter.notifyDataSetChanged();

            isLoading = true;
            cursor = null;
            isLoadAll = false;
            onReload();

            // loadFromServer calls showLoading again; since showLoading first dismisses any
            // earlier dialog, only one stays on screen.
            showLoading();
            loadFromServer();
        }
    }

    public void loadFromServer() {
        if(apiPath==null){ return; }

        isLoading = true;
        showLoading();

        try {
            // Shared parameters come from ServerLink first; onPrepareParams then lets the subclass
            // add or replace entries before the request starts.
            HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
            onPrepareParams(params);

            stm.startTask(ServerLink.SERVER_PREFIX + apiPath, params, new AppServerTaskListener() {

                @Override
                public void onStart() {
                    onLoadStart();
                }

                @SuppressWarnings("rawtypes")
                @Override
                public void onSuccess(String result) {
                    Common.d("result" + result);
                    hideLoading();

                    onLoadSuccess(json, meta);
                }

                @Override
                public void onError(String result, String status, String msg) {
                    Common.d("result" + result);
                    hideLoading();
                    onLoadError(result, status, msg);
                }
            });
        } catch (Exception e) {
            // Any exception while preparing or starting the request is logged and not rethrown.
            Common.e(e);
        }
    }
    //endregion

    //region Base Function
    public void onLoadStart() {}
    /**
     * Every subclass must implement this to handle a successful load.
     */
    public abstract void onLoadSuccess(Map json, Map meta);
    public void onLoadError(String result, String status, String msg) {}
    public void onReload() {}
    public void onPrepareParams(HashMap<String, String> params) {}
    /**
     * Called in onCreate before the adapter is built, so this is the only place to add row types.
     */
    public abstract void onInitRowType(ArrayList<String> rowTypes);
    //endregion
}
