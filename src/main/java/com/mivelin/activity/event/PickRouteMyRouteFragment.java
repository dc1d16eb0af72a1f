/*
 * Lists the user's own routes so that one can be picked and returned to the host activity. Routes
 * are read from the local database through App.me, with the result delivered to a main-thread
 * Handler. A server sync is started alongside, and its completion arrives as a sticky
 * MyRouteSyncedEvent that triggers another database read. The event subscription is held only
 * between onStart and onStop. Row selection works with a single PickViewRouteRow whose index in
 * rows is kept in lastPickViewRowIndex and reset each time the rows are rebuilt.
 */
package com.mivelin.activity.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailMapActivity;
import com.mivelin.activity.fragment.MiveLinFragment;
import com.mivelin.app.App;
import com.mivelin.eventbus.MyRouteSyncedEvent;
import com.mivelin.listrow.EmptyRouteMsgRow;
import com.mivelin.listrow.PadRow;
import com.mivelin.listrow.PickViewRouteRow;
import com.mivelin.listrow.RouteRow;
import com.mivelin.listrow.base.BaseRecyclerAdapter;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.Route;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PickRouteMyRouteFragment extends MiveLinFragment {
    public static PickRouteMyRouteFragment newInstance() {
        return new PickRouteMyRouteFragment();
    }

    private ArrayList<BaseRecyclerRow> rows = new ArrayList<>();
    private ArrayList<Route> myRoutes = new ArrayList<>();
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter listAdapter;
    private SwipeRefreshLayout swipeRefreshView;
    /**
     * Index in rows of the single PickViewRouteRow now shown, or -1 when none is shown.
     */
    private int lastPickViewRowIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pickroute_my_route, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
        loadMyRoutes();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; a sticky event posted while stopped is still delivered
        // when registering here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. Removing the sticky event keeps the same sync from causing another
     * reload at the next onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMyRouteSynced(MyRouteSyncedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        loadMyRoutesFromDB();
    }
    private void init(View view) {
        // init swipe refresh view
        swipeRefreshView = view.findViewById(R.id.swipeRefreshView);
        swipeRefreshView.setColorSchemeResources(R.color.COLOR_Blue);
        swipeRefreshView.setAnimation(new TranslateAnimation(0, 100, 9, 100));
        swipeRefreshView.setEnabled(true);
        // Empties the list on screen at once, then reloads the database copy and starts a new
        // sync.
        swipeRefreshView.setOnRefreshListener(() -> {
            rows.clear();
            listAdapter.notifyDataSetChanged();
            loadMyRoutes();
        });

        // init list
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        ArrayList<String> myTypes = new ArrayList<>();
        myTypes.add("RouteRow");
        myTypes.add("PickViewRouteRow");
        myTypes.add("EmptyRouteMsgRow");
        myTypes.add("EmptyRouteMsgRow");
        myTypes.add("PadRow");
        listAdapter = new BaseRecyclerAdapter(rows, myTypes);
        // The pick row is inserted at pos, pushing the tapped route to pos + 1, so a second tap on
        // that route closes it. For example, with last = 1 and a tap at pos 4, the new row is
        // inserted at 4, index 1 is removed, and the new row ends at 3.
        listAdapter.event = (rowWidget, row, data) -> {
            String action = data.getString("action");
            if (null != action && action.equalsIgnoreCase("selectRoute")) {
                Route route = (Route) data.getSerializable("route");
                int pos = data.getInt("pos");
                if (lastPickViewRowIndex != -1 && pos == lastPickViewRowIndex + 1) {
                    rows.remove(lastPickViewRowIndex);
                    lastPickViewRowIndex = -1;
                } else if (lastPickViewRowIndex == -1){
                    insertPickViewRow(pos, route);
                    lastPickViewRowIndex = pos;
                } else {
                    insertPickViewRow(pos, route);
                    if (pos < lastPickViewRowIndex) {
                        rows.remove(lastPickViewRowIndex + 1);
                        lastPickViewRowIndex = pos;
                    } else {
                        rows.remove(lastPickViewRowIndex);
                        lastPickViewRowIndex = pos - 1;
                    }
                }
                listAdapter.notifyDataSetChanged();
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(listAdapter);
    }

    private void insertPickViewRow(int peopleRowIndex, Route route) {
        // -1 means there is no position, so nothing is inserted.
        if (peopleRowIndex == -1) return;
        PickViewRouteRow pickViewRouteRow = new PickViewRouteRow(new PickViewRouteRow.Callback() {
            @Override
            public void onViewViewClicked() {
                viewRouteMap(route);
            }

            @Override
            public void onPickViewClicked() {
                if (route.isPrivate()) {
                    ((PickRouteActivity)PickRouteMyRouteFragment.this.getActivity()).showCannotChoosePrivateRouteDialog();
                } else {
                    pickThisRoute(route);
                }
            }
        });

        rows.add(peopleRowIndex, pickViewRouteRow);
    }

    /**
     * Database rows appear first; the sync result reloads them later through onMyRouteSynced.
     */
    private void loadMyRoutes() {
        loadMyRoutesFromDB();
        loadMyRoutesFromServer();
    }

    /**
     * Only starts the sync; its result reaches this list through the sticky event, not through a
     * return value.
     */
    private void loadMyRoutesFromServer() {
        // sync
        App.me.syncServerMyRoute();
    }

    private void loadMyRoutesFromDB() {
        // The spinner shown here is hidden by the Handler callback once the database read returns.
        showRefreshing(swipeRefreshView);
        // The main-looper Handler runs the callback on the UI thread, where rows and the adapter
        // may be changed; msg.obj carries the route list.
        App.me.getMyRouteFromDatabase(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                rows.clear();
                myRoutes.clear();
                List<Route> routes = (List<Route>) msg.obj;
                myRoutes.addAll(routes);
                // An empty result shows only the empty-route message, with no pad row.
                if (routes.size() <= 0) {
                    rows.add(new EmptyRouteMsgRow());
                    listAdapter.notifyDataSetChanged();
                } else {
                    bindRoutes(myRoutes);
                }
                hideRefreshing(swipeRefreshView);
                lastPickViewRowIndex = -1;
            }
        });

    }

    /**
     * Appends without clearing, so callers clear rows first: one RouteRow in pick mode per route,
     * then an 8 dp PadRow.
     */
    private void bindRoutes(ArrayList<Route> routes) {
        for (Route s : routes) {
            RouteRow row = new RouteRow(s);
            row.setForPickRoute(true);
            rows.add(row);
        }
        rows.add(new PadRow(App.dpToPx(8)));
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Hands the route back under RESULT_PICKED_ROUTE with RESULT_OK and closes the host activity.
     */
    private void pickThisRoute(Route route) {
        Intent it = new Intent();
        it.putExtra("RESULT_PICKED_ROUTE", route);
        getActivity().setResult(Activity.RESULT_OK, it);
        getActivity().finish();
    }

    /**
     * Also asks the map screen to show distance; the host stays open underneath.
     */
    private void viewRouteMap(Route route) {
        Intent it = new Intent(getActivity(), RouteDetailMapActivity.class);
        it.putExtra("EXTRA_SELECTED_ROUTE", route);
        it.putExtra("EXTRA_SHOW_DISTANCE", true);
        startActivity(it);
    }
}
