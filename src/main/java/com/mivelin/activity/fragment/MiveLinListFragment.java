/*
 * Abstract base for screens that fetch pages of rows from a server endpoint and show them in a
 * ListView with optional pull-to-refresh. onCreateView asks the subclass for row types, builds a
 * ListRowAdapter over the shared rows list, and routes scrolling to _onScroll. reload clears rows
 * and paging state and calls loadFromServer. checkNextPage requests the next page only for a new,
 * non-empty cursor. Both set isLoading: checkNextPage will not start while it is set, and reload
 * cancels the running request first. Responses arrive through onSTMStart, onSTMSuccess and
 * onSTMError, which update the spinner, cursor and counts, pass the data to the subclass's
 * onLoadSuccess and clear isLoading.
 */
package com.mivelin.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivelin.R;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.redsobase.util.Common;
import com.mivelin.redsobase.widget.list.ListEvent;
import com.mivelin.redsobase.widget.list.ListRow;
import com.mivelin.redsobase.widget.list.ListRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class MiveLinListFragment extends MiveLinFragment
{
    public String TAG = "MiveLinListFragment";

    public boolean needLoadMore = true;
    public boolean needLoadingbar = true;

    /**
     * Endpoint appended to ServerLink.SERVER_PREFIX; while it is null or empty, loadFromServer
     * goes straight to onSTMError without making a request.
     */
    String apiPath;
    String emptyLabel;
    /**
     * Paging token read from the "cursor" key of each successful response and kept until reload
     * sets it to null; a response without that key leaves it unchanged.
     */
    public String cursor;

    public SwipeRefreshLayout swipeLayout;
    ViewGroup listContainer;
    ProgressBar listProgressView;
    ListView listView;
    ListRowAdapter listAdapter;

    public int hits = 5;
    View headerView;

    /**
     * Picks setPTR or setNoPTR in initPTR, and those two methods overwrite it, so it also records
     * the current pull-to-refresh state.
     */
    boolean needPullToRefresh = true;
    int layoutRes = R.layout.page_list_base;

    /**
     * isLoading is true from reload or checkNextPage until onSTMSuccess or onSTMError. isLoadAll
     * becomes true when a response has neither numReturned nor numResults. Either flag blocks
     * checkNextPage.
     */
    boolean isLoading = false;
    boolean isLoadAll = false;

    public double numResults;
    public double numReturned;
    /**
     * Cursor last used by checkNextPage; if the server sends the same cursor again, the equality
     * test in checkNextPage ends paging.
     */
    public String previewCursor;

    boolean isLoadMore = false;
    /**
     * When false, the adapter gets setIsReuse(false) in both onCreateView and reCreateAdpater, so
     * set it before either runs.
     */
    boolean isListReuse = true;

    public void setIsListReuse(boolean flag)
    {
        this.isListReuse = flag;
    };

    ArrayList<ListRow> rows = new ArrayList<ListRow>();
    ListEvent event = new ListEvent()
    {
        public void onListRowClick(View v, int position, ListRow row)
        {
            _onListRowClick(v, position, row);
        }

        public void onRowBtnClick(View v, ListRow row, Bundle data)
        {
            _onRowBtnClick(v, row, data);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(layoutRes, container, false);

        listContainer = (ViewGroup) rootView.findViewById(R.id.listContainerView);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        listProgressView = (ProgressBar) rootView.findViewById(R.id.list_progress_view);

        listView.setVerticalScrollBarEnabled(false);
        listView.setDividerHeight(0);

        ArrayList<String> rowType = new ArrayList<String>();

        this.onInitRowType(rowType);

        listAdapter = new ListRowAdapter(listView, rows, event, rowType);

        if (!this.isListReuse)
        {
            listAdapter.setIsReuse(false);
        }

        // Added before setAdapter so the ListView wraps the adapter with the header already in
        // place; headerView has to be assigned before onCreateView for it to appear.
        if (headerView != null)
        {
            listView.addHeaderView(headerView);
        }
        listView.setAdapter(listAdapter);

        initPTR();

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                _onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Layouts without swipeLayoutView skip pull-to-refresh; every later use of swipeLayout outside
     * setPTR and setNoPTR is null-checked.
     */
    void initPTR()
    {

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayoutView);
        if(swipeLayout == null)
        {
            return;
        }
        if (this.needPullToRefresh)
        {
            this.setPTR();
        }
        else
        {
            this.setNoPTR();
        }

    }

    /**
     * Needs a non-null swipeLayout. A pull does not reload at once: reload and re-enabling happen
     * in a Runnable posted on the main looper with a 3000 ms delay.
     */
    public void setPTR()
    {
        needPullToRefresh = true;
        swipeLayout.setEnabled(true);

        // pull-to-refresh stays off until the delayed reload has run
        swipeLayout.setOnRefreshListener(() -> {
            setNoPTR();
            Log.e("", "onRefresh");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                reload();
                setPTR();
            }, 3000);
        });
    }

    public void setNoPTR()
    {
        needPullToRefresh = false;
        swipeLayout.setEnabled(false);
        swipeLayout.setOnRefreshListener(() -> {
        });
    }

    public void initPTR(SwipeRefreshLayout swipeLayout)
    {
        this.swipeLayout = swipeLayout;
        if(this.swipeLayout == null)
        {
            return;
        }

        if (this.needPullToRefresh)
        {
            this.setPTR();
        }
        else
        {
            this.setNoPTR();
        }
    }

    /**
     * Builds a fresh adapter over the same rows; rowType stays empty because onInitRowType is not
     * called here.
     */
    public void reCreateAdpater()
    {
        ArrayList<String> rowType = new ArrayList<String>();

        listAdapter = new ListRowAdapter(listView, rows, event, rowType);

        if(!isListReuse)
        {
            listAdapter.setIsReuse(false);
        }
        if (headerView != null)
        {
            listView.removeHeaderView(headerView);
            listView.addHeaderView(headerView);
        }

        listView.setAdapter(listAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Common.i(this.getClass().getSimpleName() + " notificationHandler ADD");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onNewIntent(Intent intent)
    {
    }

    @Override
    public void onPause()
    {
        Common.i(this.getClass().getSimpleName() + " notificationHandler REMOVE");
        if(this.swipeLayout != null)
        {
            swipeLayout.setRefreshing(false);
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.e(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public abstract void onInitRowType(ArrayList<String> rowType);

    public void onReload()
    {
    }

    /**
     * Starts over from the first page. Example: with a page request in flight, stm.killAll() runs
     * and isLoading drops to false. Then rows, cursor, previewCursor and isLoadAll are reset and a
     * new request starts with isLoading true.
     */
    public void reload()
    {

        isLoadMore = false;
        // After this block isLoading is always false, so the reset below runs on every call.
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
            previewCursor = null;
            isLoadAll = false;

            this.onReload();

            if(this.needLoadingbar)
            {
                if (this.swipeLayout != null)
                {
                    this.swipeLayout.setRefreshing(true);
                }
            }

            Log.i(TAG, "reload");
            loadFromServer();
        }
    }

    /**
     * Returns false unless the cursor is non-null, non-empty and differs from previewCursor,
     * numReturned is not 0, nothing is loading, isLoadAll is false and rows is non-empty. Example:
     * cursor "p2", previewCursor null, numReturned 10, 10 rows: previewCursor becomes "p2", a
     * request starts and true is returned. If the reply repeats "p2", the next call returns false.
     */
    @SuppressWarnings("rawtypes")
    public boolean checkNextPage()
    {
        if (cursor == null)
        {
            return false;
        }
        if (cursor.equalsIgnoreCase(""))
        {
            return false;
        }
        if (cursor.equalsIgnoreCase(previewCursor))
        {
            return false;
        }
        if (numReturned == 0)
        {
            return false;
        }
        Log.e(TAG, "isLoading" + isLoading + " isLoadAll" + isLoadAll + " rows.size()" + rows.size());
        if (!isLoading && !isLoadAll && rows.size() != 0)
        {
            isLoadMore = true;
            previewCursor = cursor;
            isLoading = true;
            if (this.swipeLayout != null)
            {
                this.swipeLayout.setRefreshing(true);
            }
            loadFromServer();
            return true;
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    public void onSTMStart()
    {
        listView.setEmptyView(null);
        listProgressView.setVisibility(View.GONE);
    }

    /**
     * Called with the response after cursor and counts are stored but before isLoading is cleared,
     * so a checkNextPage call made from inside it returns false.
     */
    public abstract void onLoadSuccess(Map json, Map meta);
    public void onLoadError(String status, String title, String message)
    {
    }

    /**
     * Counts are cast to Double, so a response holding them as another type throws
     * ClassCastException. numResults is read only when numReturned is absent; with neither
     * present, isLoadAll is set and paging stops.
     */
    @SuppressWarnings("rawtypes")
    public void onSTMSuccess(Map json, Map meta)
    {
        listProgressView.setVisibility(View.GONE);
        if (this.swipeLayout != null)
        {
            this.swipeLayout.setRefreshing(false);
        }

        if (json.containsKey("cursor"))
        {
            cursor = (String) json.get("cursor");
            Log.e(TAG, "saved cursor" + cursor);
            isLoadAll = false;
        }
        if (json.containsKey("numReturned"))
        {
            this.numReturned = (Double) json.get("numReturned");
            Log.e(TAG, "numReturned" + this.numReturned );
        }
        else if (json.containsKey("numResults"))
        {
            this.numResults = (Double) json.get("numResults");

            Log.e(TAG, "numResults" + this.numResults );
        }
        else
        {
            isLoadAll = true;
        }

        if (rows.size() != 0)
        {
        }
        else
        {
        }

        this.onLoadSuccess(json, meta);
        isLoading = false;
    }

    /**
     * Clears the spinner and isLoading so reload or checkNextPage can run again; json and meta are
     * null when it is called for a missing apiPath.
     */
    @SuppressWarnings("rawtypes")
    public void onSTMError(Map json, Map meta)
    {
        listProgressView.setVisibility(View.GONE);
        if (this.swipeLayout != null)
        {
            this.swipeLayout.setRefreshing(false);
        }

        isLoading = false;
    }

    public void onPrepareParams(HashMap<String, String> params)
    {
    }

    /**
     * Shows the spinner, builds the common parameters, lets onPrepareParams add to them and starts
     * the task; any exception from preparing or starting it is caught and not rethrown.
     */
    @SuppressWarnings("rawtypes")
    public void loadFromServer()
    {
        try
        {
            if (this.swipeLayout != null)
            {
                this.swipeLayout.setRefreshing(true);
            }

            if (apiPath == null || apiPath.equalsIgnoreCase(""))
            {
                onSTMError(null, null);
                return;
            }

            HashMap<String, String> params = new HashMap<String, String>();

            params = ServerLink.prepareParams(params);
            this.onPrepareParams(params);

            stm.startTask(ServerLink.SERVER_PREFIX + apiPath, params, new AppServerTaskListener()
            {
                @SuppressWarnings("rawtypes")
                public void onStart()
                {
                    onSTMStart();
                }

                @SuppressWarnings("rawtypes")
                public void onSuccess(String result)
                {
                    onSTMSuccess(json, meta);
                }

                @SuppressWarnings("rawtypes")
                public void onError(String code, String error, String message)
                {
                    try{
                        // A failure in showMsg is ignored so onSTMError still runs and clears
                        // isLoading.
                        showMsg(message);
                    }catch (Exception e)
                    {

                    }


                    onSTMError(json, meta);

                }
            });
        }
        catch (Exception e)
        {
        }
    }

    protected final Handler notificationHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                handleNotification(msg);
            }
            catch (Exception e)
            {
                Common.e(e);
            }
        }
    };

    protected void handleNotification(Message msg)
    {
        listAdapter.notifyDataSetChanged();
    }

    public void _onListRowClick(View v, int position, ListRow row)
    {
    }

    public void _onRowBtnClick(View v, ListRow row, Bundle data)
    {
    }

    /**
     * Called on every scroll event; a subclass can forward the counts to checkNextPage(int, int,
     * int) to load pages as the end of the list is reached.
     */
    public void _onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }


    /**
     * Pages when the last item is visible. Example: first 15, visible 5, total 20 gives 20 == 20
     * and calls checkNextPage(). Header views are included in these counts.
     */
    public void checkNextPage(int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (firstVisibleItem + visibleItemCount == totalItemCount)
        {
            checkNextPage();
        }
    }
}
