/*
 * Shows a search screen that lists saved recent searches while the query is empty and, once a
 * query is submitted, requests matching routes from the server a page at a time and shows them as
 * list rows. The search bar callbacks, the row tap handler and the scroll listener all meet in
 * search() and searchActivity(), which share the query, the page offset and the loading flags held
 * in fields. Recent searches are kept as a JSON string preference, newest first, with each query
 * moved to the front when it is repeated. init() must run after the base onCreateView, because it
 * reads rootView, listAdapter and recyclerView.
 */
package com.mivelin.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.PadRow;
import com.mivelin.listrow.RecentRow;
import com.mivelin.listrow.RouteRow;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.Route;
import com.mivelin.model.server.ServerRoute;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class BrowseSearchFragment extends MiveLinRecyclerListFragment {

    /**
     * Holds every route loaded since the last search() or reload(), across all pages; only its
     * size is read, to decide whether to show the no-result message.
     */
    ArrayList<Route> routes = new ArrayList<>();

    String searchQuery = "";

    TopNavManager topNavManager;

    /**
     * start is the offset sent with the next request; pages run 0, 20, 40 and so on.
     */
    int pageSize = 20;
    int start = 0;

    /**
     * canLoadMore turns false once a page comes back short, and loadingFromServer stops the scroll
     * listener from sending a second request while one is still running.
     */
    boolean canLoadMore = true;
    boolean loadingFromServer = false;
    ImageView imgNoResult;
    TextView textNoResult;
    LinearLayout layout_container;
    LinearLayout layout_recent_search;
    TextView btn_clear;
    /**
     * Null when the preference is missing or holds null, or after clearSearchRecord(); otherwise
     * ordered newest first.
     */
    ArrayList<String> recentSearches;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutRes = R.layout.fragment_browse_search;
        apiPath = "";
        // layoutRes and apiPath are set before the base call; rootView and listAdapter are used
        // only after it returns.
        super.onCreateView(inflater, container, savedInstanceState);

        // Tapping a recent row runs that search again; tapping a route row saves the route title
        // as a recent search and opens the detail screen with the same bundle as its extras.
        listAdapter.event = (view, data, bundle) -> {

            String action = bundle.getString("action");

            if (data instanceof RecentRow) {

                if (action.equals("goSearch")) {
                    String query = bundle.getString("target");

                    // search() takes no argument and searches with whatever the searchQuery field
                    // holds.
                    topNavManager.search(query);

                    search();
                }
            }

            if(data instanceof RouteRow){
                if(action.equals("goRouteDetail")){
                    if(bundle.containsKey("target")){

                        String route = bundle.getString("target");
                        Gson gson = new Gson();

                        // The target is a Route as JSON; only its title is read here.
                        Type routeType = new TypeToken<Route>() {}.getType();
                        Route searchRoute = gson.fromJson(route, routeType);

                        addSearchRecord(searchRoute.title);

                        Intent routeDetail = new Intent(getActivity(), RouteDetailActivity.class);
                        routeDetail.putExtras(bundle);

                        getActivity().startActivity(routeDetail);

                    }
                }
            }
        };

        // Runs after the tap handler is set, so rows built by bindRecentSearch() use it.
        init(rootView);

        return rootView;
    }

    @Override
    public void onPrepareParams(HashMap<String, String> params) {
        super.onPrepareParams(params);
    }

    @Override
    public void onInitRowType(ArrayList<String> types) {
        types.add("RouteRow");
        types.add("RecentRow");
        types.add("PadRow");
    }

    @Override
    public void reload() {
        // Goes back to the first page and drops old results, then repeats the current query.
        start = 0;
        routes.clear();
        super.reload();

        searchActivity();
    }

    public void init(View rootView) {

        imgNoResult = rootView.findViewById(R.id.imgNoResult);
        textNoResult = rootView.findViewById(R.id.textNoResult);
        layout_container = rootView.findViewById(R.id.layout_container);

        layout_recent_search = rootView.findViewById(R.id.layout_recent_search);

        btn_clear = rootView.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(v -> {
            clearSearchRecord();
        });

        bindRecentSearch();

        // An empty box brings back the recent list; a submit hides the keyboard, searches, and
        // saves the query.
        topNavManager = new TopNavManager(getActivity(), (LinearLayout) rootView.findViewById(R.id.layout_search), new TopNavManager.OnSearchManagerCallBack() {

            @Override
            public void afterTextChanged(String newValue) {
                searchQuery = newValue;

                if (searchQuery.length() == 0) {
                    bindRecentSearch();
                }
            }

            @Override
            public void onSearch() {
                hideKB();
                search();

                addSearchRecord();
            }

            @Override
            public void onCancelClicked() {
                getActivity().onBackPressed();
            }
        });

        initRecyclerView();
    }

    private void initRecyclerView() {
        start = 0;

        canLoadMore = true;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Load the next page when scrolling down reaches the end of the list
                if (dy > 0) {

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    // Holds the first visible position; that position plus the visible count
                    // reaching the total means the last row is on screen, e.g. 15 + 5 >= 20 loads
                    // the page at start 20.
                    int lastVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // No paging while no query has been typed.
                    if (!loadingFromServer && canLoadMore && !searchQuery.equals("")) {
                        if ((visibleItemCount + lastVisibleItem) >= totalItemCount) {
                            // Advanced before the request; onError moves it back if the request
                            // fails.
                            start += pageSize;

                            searchActivity();
                        }
                    }
                }
            }
        });
    }

    public void search() {
        start = 0;
        routes.clear();
        // Hides the recent-search header so only results show.
        layout_recent_search.setVisibility(View.GONE);

        searchActivity();
    }

    public void clearSearchRecord() {
        // Does nothing when the list is already null.
        if (recentSearches != null) {
            rows.clear();

            recentSearches = null;

            // Gson writes a null list as the text null, which bindRecentSearch() reads back as
            // null.
            App.me.savePref("recentSearches", new Gson().toJson(recentSearches)); //Reset

            btn_clear.setVisibility(recentSearches != null ? View.VISIBLE : View.GONE);

            listAdapter.notifyDataSetChanged();
        }
    }

    public void addSearchRecord() {
        if (recentSearches == null) recentSearches = new ArrayList<>();
        layout_recent_search.setVisibility(View.GONE);
        // Removing then inserting at index 0 moves a repeated query to the front, e.g. [bike,
        // lake] plus lake gives [lake, bike] with no duplicate.
        if (recentSearches.contains(searchQuery)) {
            recentSearches.remove(searchQuery);
        }
        if (!recentSearches.contains(searchQuery)) {
            recentSearches.add(0, searchQuery);

            App.me.savePref("recentSearches", new Gson().toJson(recentSearches));

        }
        // The list was created above if needed, so the clear button is shown here.
        btn_clear.setVisibility(recentSearches != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as addSearchRecord() but stores the given text, used for route titles picked from
     * results.
     */
    public void addSearchRecord(String searchK) {
        if (recentSearches == null) recentSearches = new ArrayList<>();
        layout_recent_search.setVisibility(View.GONE);
        if (recentSearches.contains(searchK)) {
            recentSearches.remove(searchK);
        }
        if (!recentSearches.contains(searchK)) {
            recentSearches.add(0, searchK);

            App.me.savePref("recentSearches", new Gson().toJson(recentSearches));
        }
        btn_clear.setVisibility(recentSearches != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads the list from the preference each time, replacing both the in-memory list and every
     * current row with one RecentRow per saved query.
     */
    public void bindRecentSearch() {
        rows.clear();
        imgNoResult.setVisibility(View.GONE);
        textNoResult.setVisibility(View.GONE);
        layout_recent_search.setVisibility(View.VISIBLE);
        Gson gson = new Gson();
        Type ReviewType = new TypeToken<ArrayList<String>>() {
        }.getType();
        recentSearches = gson.fromJson(App.me.getPref("recentSearches"), ReviewType);
        btn_clear.setVisibility(recentSearches != null ? View.VISIBLE : View.GONE);
        if (recentSearches != null)
            for (int i = 0; i < recentSearches.size(); i++) {
                rows.add(new RecentRow(recentSearches.get(i)));
            }

    }

    /**
     * The first page (start 0) replaces all rows, including recent-search rows; later pages are
     * added to the end.
     */
    void addRoute(ArrayList<Route> routes) {

        if (start == 0) {
            rows.clear();
        }

        for (Route route : routes) {
            rows.add(new RouteRow(route));
        }

        // After the last page an 8 dp spacer row closes the list.
        if (!canLoadMore) {
            rows.add(new PadRow(App.dpToPx(8)));
        }

        listAdapter.notifyDataSetChanged();
    }

    void searchActivity() {
        loadingFromServer = true;

        HashMap<String, String> data = new HashMap<>();

        // Without a query none of the search parameters are added.
        if (!searchQuery.equals("")) {
            data.put("t", "searchActivities");
            data.put("action", "r");
            data.put("mode", "o");
            data.put("type", "Route");
            data.put("keyword", searchQuery); //keyword
            // Numbers go to the server as strings.
            data.put("start", start + ""); //pagination
            data.put("pageSize", pageSize + ""); //total row per page

            TrackingManager.logEvent("Route", "SearchRoute", searchQuery);
        }

        stm.startTask(ServerLink.SERVER_PREFIX, data, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                loadingFromServer = true;
                imgNoResult.setVisibility(View.GONE);
                textNoResult.setVisibility(View.GONE);
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                loadingFromServer = false;
                hideLoading();

                Gson gson = new Gson();
                Type ReviewType = new TypeToken<ArrayList<ServerRoute>>() {
                }.getType();

                ArrayList<ServerRoute> serverRoutes = gson.fromJson(result, ReviewType);

                ArrayList<Route> newRoutes = new ArrayList<>();

                for (ServerRoute serverRoute : serverRoutes) {
                    newRoutes.add(Route.createRouteFromServerRoute(serverRoute));
                }

                routes.addAll(newRoutes);

                // A full page means more may follow: 20 results keep paging on, 7 turn it off.
                if (newRoutes.size() >= pageSize) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                }
                addRoute(newRoutes);

                // Tests all pages loaded so far, not just this one, so a short last page does not
                // show the message.
                if (routes.size() == 0) {
                    textNoResult.setVisibility(View.VISIBLE);
                    imgNoResult.setVisibility(View.VISIBLE);

                    imgNoResult.setImageResource(R.drawable.as_ic_browse_no_search_result);

                    textNoResult.setText(getString(R.string.TXT_BROWSE_No_Result_Search));

                } else {
                    imgNoResult.setVisibility(View.GONE);
                    textNoResult.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError(String errorCode, String errorMessage, String apiResponse) {
                loadingFromServer = false;
                // Undoes the scroll listener's step so the next scroll asks for the same page
                // again; the first page is left at 0.
                if (start > 0) start -= pageSize;

                hideLoading();
            }
        }, 1);
    }

}
