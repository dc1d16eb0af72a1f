/*
 * Lists the user's bookmarked routes so that one can be picked and returned to the host activity.
 * Rows are shown first from the in-memory list on App.me, or from the JSON copy in preferences
 * when that list is empty. A server request then replaces the rows and refreshes both copies.
 * Tapping a route inserts a PickViewRouteRow beside it with view and pick actions, and
 * lastPickViewRowIndex tracks that one row's index in rows, so it must be reset whenever rows is
 * rebuilt. Picking a public route ends the host activity with that route as its result, while
 * viewing opens a map screen.
 */
package com.mivelin.activity.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailMapActivity;
import com.mivelin.activity.fragment.MiveLinFragment;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.EmptyBookmarkMsgRow;
import com.mivelin.listrow.PadRow;
import com.mivelin.listrow.PickViewRouteRow;
import com.mivelin.listrow.RouteRow;
import com.mivelin.listrow.base.BaseRecyclerAdapter;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.Route;
import com.mivelin.model.server.ServerRoute;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.PrefUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PickRouteBookmarkedFragment extends MiveLinFragment {
    public static PickRouteBookmarkedFragment newInstance() {
        return new PickRouteBookmarkedFragment();
    }

    /**
     * Backing list shared with listAdapter; every change to it must be followed by
     * notifyDataSetChanged so that the RecyclerView matches.
     */
    private ArrayList<BaseRecyclerRow> rows = new ArrayList<>();
    /**
     * Routes behind the RouteRows, in display order; it is replaced as a whole when read from
     * either cache.
     */
    private ArrayList<Route> bookmarkedRoutes = new ArrayList<>();
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter listAdapter;
    private SwipeRefreshLayout swipeRefreshView;
    /**
     * Index in rows of the single PickViewRouteRow now shown, or -1 when none is shown.
     */
    private int lastPickViewRowIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pickroute_bookmarked, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
        loadBookmarkedRoutes();
    }

    private void init(View view) {
        // init swipe refresh view
        swipeRefreshView = view.findViewById(R.id.swipeRefreshView);
        swipeRefreshView.setColorSchemeResources(R.color.COLOR_Blue);
        swipeRefreshView.setAnimation(new TranslateAnimation(0, 100, 9, 100));
        swipeRefreshView.setEnabled(true);
        // Pull-to-refresh reloads the cached copy and then the server copy; the cache load clears
        // rows again anyway.
        swipeRefreshView.setOnRefreshListener(() -> {
            rows.clear();
            loadBookmarkedRoutes();
        });

        // init list
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Row type names handed to the adapter, one for each row class this fragment puts into
        // rows.
        ArrayList<String> myTypes = new ArrayList<>();
        myTypes.add("RouteRow");
        myTypes.add("PickViewRouteRow");
        myTypes.add("EmptyBookmarkMsgRow");
        myTypes.add("PadRow");
        listAdapter = new BaseRecyclerAdapter(rows, myTypes);
        // Handles taps on route rows, taking pos as the tapped row's index in rows. Inserting the
        // pick row at pos pushes the tapped route to pos + 1, so a second tap on the same route
        // arrives as lastPickViewRowIndex + 1 and closes the pick row.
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
        PickViewRouteRow pickViewRouteRow = new PickViewRouteRow(new PickViewRouteRow.Callback() {
            @Override
            public void onViewViewClicked() {
                viewRouteMap(route);
            }

            @Override
            public void onPickViewClicked() {
                // Private routes cannot be picked; the cast needs the host to be a
                // PickRouteActivity.
                if (route.isPrivate()) {
                    ((PickRouteActivity)PickRouteBookmarkedFragment.this.getActivity()).showCannotChoosePrivateRouteDialog();
                } else {
                    pickThisRoute(route);
                }
            }
        });

        // The row already at this index, which is the tapped route, moves one place down.
        rows.add(peopleRowIndex, pickViewRouteRow);
    }

    /**
     * The cached copy appears at once; the server result replaces it when it arrives.
     */
    private void loadBookmarkedRoutes() {
        loadBookmarkedRoutesFromDb();
        loadBookmarkedRoutesFromServer();
    }

    private void loadBookmarkedRoutesFromServer() {
        getBookmarkedRoutesFromServerTask task = new getBookmarkedRoutesFromServerTask();
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<>());
        params.put("t", "getBookmarkedRoutes");
        params.put("action", "r");
        params.put("mode", "o");
        params.put("type", "Route");
        new ServerTaskManager().startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), task, 1);
    }

    /**
     * Server callback that rebuilds the list from the response and refreshes the in-memory and
     * preference copies; on error the rows from the cache stay as they are.
     */
    private class getBookmarkedRoutesFromServerTask extends AppServerTaskListener {
        @Override
        public void onStart() {
            showRefreshing(swipeRefreshView);
        }

        @Override
        public void onSuccess(String result) {
            rows.clear();
            bookmarkedRoutes.clear();
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, ServerRoute>>() {
            }.getType();
            HashMap<String, ServerRoute> serverRoutes = gson.fromJson(result, type);
            for (Map.Entry<String, ServerRoute> entry : serverRoutes.entrySet()) {
                Route route = Route.createRouteFromServerRoute(entry.getValue());
                // HashMap iteration order is unspecified, so each route records where its quoted
                // key first appears in the raw response. For example, "a" comes before "b" in
                // {"a":{..},"b":{..}}, and the sort below restores that response order.
                route.server_result_pos = result.indexOf("\"" + route.serverKey + "\"");
                bookmarkedRoutes.add(route);
            }
            Collections.sort(bookmarkedRoutes, (a, b) -> Long.compare(a.server_result_pos, b.server_result_pos));

            // store in App global
            App.me.bookmarkedRoutes.clear();
            App.me.bookmarkedRoutes = new ArrayList<>();
            App.me.bookmarkedRoutes.addAll(bookmarkedRoutes);

            // store in prefs
            PrefUtils.remove("BOOKMARKED_ROUTES");
            PrefUtils.savePref("BOOKMARKED_ROUTES", new Gson().toJson(bookmarkedRoutes));
            // An empty response shows the empty-bookmark message instead of route rows and the pad
            // row.
            if (bookmarkedRoutes.size() <= 0) {
                rows.add(new EmptyBookmarkMsgRow());
                listAdapter.notifyDataSetChanged();
            } else {
                bindRoutes(bookmarkedRoutes);
            }
            hideRefreshing(swipeRefreshView);
            // rows were rebuilt, so no pick row is shown any more
            lastPickViewRowIndex = -1;
        }

        @Override
        public void onError(String errorId, String errorTitle, String errorContent) {
            // Only the spinner is hidden; the rows from the cache load stay on screen.
            hideRefreshing(swipeRefreshView);
        }
    }

    private void loadBookmarkedRoutesFromDb() {
        // get from App global
        if (null != App.me.bookmarkedRoutes && App.me.bookmarkedRoutes.size() > 0) {
            // A shallow copy keeps this list apart from the global one, so clearing
            // bookmarkedRoutes in onSuccess does not empty App.me.bookmarkedRoutes.
            bookmarkedRoutes = (ArrayList<Route>) App.me.bookmarkedRoutes.clone();
        } else {
            // Fallback when the global list is null or empty; if the preference is empty too,
            // bookmarkedRoutes keeps whatever it already held.
            String cachedRoutes = PrefUtils.getPref("BOOKMARKED_ROUTES");
            if (!TextUtils.isEmpty(cachedRoutes)) {
                bookmarkedRoutes = new Gson().fromJson(cachedRoutes, new TypeToken<ArrayList<Route>>() {
                }.getType());
            }
        }
        rows.clear();
        // Unlike the server path, an empty list here yields only the pad row, with no empty
        // message.
        bindRoutes(bookmarkedRoutes);
        lastPickViewRowIndex = -1;
    }

    /**
     * Appends without clearing, so callers clear rows first. Each route gets a RouteRow in pick
     * mode, and a single 8 dp PadRow closes the list.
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
     * Opens the map screen without finishing the host, so the user comes back to this list.
     */
    private void viewRouteMap(Route route) {
        Intent it = new Intent(getActivity(), RouteDetailMapActivity.class);
        it.putExtra("EXTRA_SELECTED_ROUTE", route);
        startActivity(it);
    }
}
