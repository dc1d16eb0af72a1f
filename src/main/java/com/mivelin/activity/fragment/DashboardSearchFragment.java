/*
 * Searches the signed-in user's own tracking activities, routes or events on the server and shows
 * the results as rows in the list it inherits from MiveLinRecyclerListFragment; each instance
 * handles one SearchType, taken from its arguments. Typing in the top search bar keeps searchQuery
 * current, and an empty query swaps the list back to recent searches kept in preferences under a
 * key for each type. Submitting calls reload, which resets paging and calls search, and search
 * hands off to one of three request methods. Each request appends a page of results to its list
 * and to the rows, and a scroll listener asks for the next page. The fields start, canLoadMore and
 * loadingFromServer coordinate paging across these callbacks.
 */
package com.mivelin.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.tracking.TrackingDetailActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.EventRow;
import com.mivelin.listrow.PadRow;
import com.mivelin.listrow.RecentRow;
import com.mivelin.listrow.RouteRow;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.Event;
import com.mivelin.model.Route;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.User;
import com.mivelin.model.server.ServerRecord;
import com.mivelin.model.server.ServerRoute;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DashboardSearchFragment extends MiveLinRecyclerListFragment {

    /**
     * Key under which newInstance stores the SearchType and onCreate reads it back.
     */
    public static final String EXTRA_SEARCH_TYPE = "EXTRA_SEARCH_TYPE";
    TextView textNoResult;
    ImageView imgNoResult;
    /**
     * These three lists collect every page loaded for the current query; reload clears them, and
     * their size decides whether the no-result message shows.
     */
    ArrayList<TrackingActivity> userTrackingActivities = new ArrayList<>();
    ArrayList<Route> userRoutes = new ArrayList<>();
    ArrayList<Event> userEvents = new ArrayList<>();
    /**
     * Most-recent-first search history, stored as JSON; null until bindRecentSearches loads it or
     * a save creates it.
     */
    ArrayList<String> recentSearches;
    TopNavManager topNavManager;
    /**
     * Used as is when the fragment has no SearchType argument.
     */
    SearchType searchType = SearchType.ACTIVITY;
    String searchQuery = "";
    /**
     * start is the offset of the page being requested: 0 for the first page, 20 for the second, 40
     * for the third with the default pageSize.
     */
    int pageSize = 20, start = 0;
    /**
     * canLoadMore turns false once a page comes back short; loadingFromServer stops the scroll
     * listener from starting a second request while one is running.
     */
    boolean canLoadMore = true, loadingFromServer = false;

    /**
     * Stored in the fragment arguments as a Serializable, which enum constants support by name.
     */
    public enum SearchType {
        ACTIVITY("activity"), ROUTE("route"), EVENT("event");

        public String label;

        SearchType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Putting the type in the arguments, not a field, lets the framework restore it when it
     * recreates the fragment.
     */
    public static DashboardSearchFragment newInstance(SearchType type) {
        DashboardSearchFragment fragment = new DashboardSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_SEARCH_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(EXTRA_SEARCH_TYPE)) {
            searchType = (SearchType) bundle.getSerializable(EXTRA_SEARCH_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreateView so they are in place when the base class builds the
        // view and list.
        layoutRes = R.layout.fragment_dashboard_search;
        apiPath = "";
        super.onCreateView(inflater, container, savedInstanceState);

        // Handles row actions from the adapter. A RecentRow "goSearch" puts its keyword in the
        // search bar and reruns the search. A RouteRow "goTrackDetail" carries a serialized
        // TrackingActivity. A RouteRow "goRouteDetail" carries a Route as JSON. Both detail
        // actions record the item's title as a recent search, then forward the whole bundle as
        // intent extras.
        listAdapter.event = (view, row, bundle) -> {
            String action;
            action = bundle.getString("action");
            if (action == null) return;

            if (row instanceof RecentRow && action.equals("goSearch")) {
                String keyword = bundle.getString("target");
                // reload then searches with whatever searchQuery holds once the search bar has
                // been given the keyword.
                topNavManager.search(keyword);
                reload();
            }

            if (row instanceof RouteRow) {
                if (action.equals("goTrackDetail") && bundle.containsKey("target")) {
                    saveSearchRecord(((TrackingActivity) bundle.getSerializable("target")).title);
                    Intent intent = new Intent(getActivity(), TrackingDetailActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }

                if (action.equals("goRouteDetail") && bundle.containsKey("target")) {
                    String json = bundle.getString("target");
                    // The route arrives as a JSON string, so it is parsed here only to read its
                    // title; the detail activity still gets the raw bundle.
                    Type type = new TypeToken<Route>() {}.getType();
                    Route route = new Gson().fromJson(json, type);
                    saveSearchRecord(route.title);
                    Intent intent = new Intent(getActivity(), RouteDetailActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            }
        };
        // Called after the adapter event is set and after super.onCreateView, since init uses
        // rootView, recyclerView and listAdapter.
        init(rootView);
        return rootView;
    }

    @Override
    public void onInitRowType(ArrayList<String> list) {
        // Registers the row classes the base list can show; all four are built by the bind methods
        // below.
        list.add("RouteRow");
        list.add("EventRow");
        list.add("RecentRow");
        list.add("PadRow");
    }

    /**
     * Resets paging before search so the bind methods see start == 0 and replace the rows rather
     * than append to them.
     */
    @Override
    public void reload() {
        userTrackingActivities.clear();
        userRoutes.clear();
        userEvents.clear();
        super.reload();
        start = 0;
        canLoadMore = true;
        search();
    }

    public void init(View view) {

        imgNoResult = rootView.findViewById(R.id.imgNoResult);
        textNoResult = rootView.findViewById(R.id.textNoResult);

        // The search bar callbacks drive the fragment: text changes update searchQuery, a submit
        // hides the keyboard, reloads and stores the query in history, and cancel leaves the
        // screen.
        topNavManager = new TopNavManager(getActivity(), (LinearLayout) view.findViewById(R.id.layout_search),
                new TopNavManager.OnSearchManagerCallBack() {
                    @Override
                    public void afterTextChanged(String keyword) {
                        searchQuery = keyword;
                        // Clearing the text shows the stored history again instead of the last
                        // results.
                        if (searchQuery.length() == 0) {
                            bindRecentSearches();
                        }
                    }

                    @Override
                    public void onSearch() {
                        hideKB();
                        reload();
                        saveSearchRecord();
                    }

                    @Override
                    public void onCancelClicked() {
                        getActivity().onBackPressed();
                    }
                });
        EditText editText = view.findViewById(R.id.edit_search);
        editText.setHint(getHintText());

        initRecyclerView();
        // The screen opens on recent searches; no request runs until a query is submitted.
        bindRecentSearches();
    }

    private void initRecyclerView() {
        // Paging starts from the first page whenever the list is set up.
        start = 0;
        canLoadMore = true;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Loads the next page once the list is scrolled down to its last item
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls count. Example: 20 items loaded, first visible position
                // 14, 6 children visible: 14 + 6 >= 20, so start moves to 20 and the next page is
                // requested.
                if (dy > 0) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // Skipped while a request is running, after a short page, or with no query, so
                    // one page is asked for at a time.
                    if (!loadingFromServer && canLoadMore && !searchQuery.equals("") && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        start += pageSize;
                        search();
                    }
                }
            }
        });
    }

    /**
     * Each branch sends the request for its type using the current start and searchQuery.
     */
    private void search() {
        switch (searchType) {
            case ACTIVITY: {
                searchMyActivities();
            }
            break;

            case ROUTE: {
                searchMyRoutes();
            }
            break;
            case EVENT: {
                searchMyEvents();
            }
            break;
            default: {
            }
            break;
        }
    }

    private void searchMyActivities() {
        // Without a valid user nothing is sent and the list keeps its current rows.
        if (!UserManager.isUserValid()) return;
        User user = UserManager.getUser();
        // Set before the task starts so a scroll in the meantime cannot fire a second page
        // request.
        loadingFromServer = true;
        HashMap<String, String> params = new HashMap<>();
        // The query parameters are added only when there is a keyword.
        if (!searchQuery.equals("")) {

            params.put("t", "searchActivities");
            params.put("uid", user.userId);
            params.put("sid", user.sessionId);
            params.put("type", "Activity");
            params.put("keyword", searchQuery);
            params.put("start", "" + start);
            params.put("pageSize", "" + pageSize);
        }

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                loadingFromServer = true;
                imgNoResult.setVisibility(View.GONE);
                textNoResult.setVisibility(View.GONE);
                showLoading();
            }

            @Override
            public void onSuccess(String json) {
                loadingFromServer = false;
                hideLoading();

                // The reply is a JSON array of ServerRecord, and each one is turned into a
                // TrackingActivity before binding.
                Type typeServerRecord = new TypeToken<ArrayList<ServerRecord>>() {}.getType();
                ArrayList<ServerRecord> recordsFromServer = new Gson().fromJson(json, typeServerRecord);
                ArrayList<TrackingActivity> records = new ArrayList<>();
                for (ServerRecord serverRecord : recordsFromServer) {
                    records.add(TrackingActivity.createRecordFromServerRecord(serverRecord));
                }
                userTrackingActivities.addAll(records);

                // A full page means more may follow. With pageSize 20, 20 results keep paging
                // open, while 7 end it and bind adds the bottom pad row.
                if (records.size() >= pageSize) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                }
                bindTrackingActivities(records);

                // The accumulated list is checked, not this page, so an empty later page does not
                // hide results already shown; the message has the query filled in.
                if (userTrackingActivities.size() == 0) {
                    textNoResult.setVisibility(View.VISIBLE);
                    imgNoResult.setVisibility(View.VISIBLE);
                    textNoResult.setText(String.format(getString(R.string.TXT_SEARCH_No_Search_Results), searchQuery));
                } else {
                    imgNoResult.setVisibility(View.GONE);
                    textNoResult.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String status, String text, String hint) {
                loadingFromServer = false;
                // Undoes the offset the scroll listener added, so the next scroll asks for the
                // same page again. A failed first page leaves start at 0.
                if (start > 0) start -= pageSize;
                hideLoading();
            }
        }, 1);
    }

    /**
     * Same flow as the activity search, but with type "Route"; the reply holds ServerRoute objects
     * that are turned into Route.
     */
    private void searchMyRoutes() {
        if (!UserManager.isUserValid()) return;
        User user = UserManager.getUser();
        loadingFromServer = true;
        HashMap<String, String> params = new HashMap<>();
        if (!searchQuery.equals("")) {

            params.put("t", "searchActivities");
            params.put("uid", user.userId);
            params.put("sid", user.sessionId);
            params.put("type", "Route");
            params.put("keyword", searchQuery);
            params.put("start", "" + start);
            params.put("pageSize", "" + pageSize);
        }

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                loadingFromServer = true;
                imgNoResult.setVisibility(View.GONE);
                textNoResult.setVisibility(View.GONE);
                showLoading();
            }

            @Override
            public void onSuccess(String json) {
                loadingFromServer = false;
                hideLoading();
                Type typeServerRoute = new TypeToken<ArrayList<ServerRoute>>() {}.getType();
                ArrayList<ServerRoute> routesFromServer = new Gson().fromJson(json, typeServerRoute);
                ArrayList<Route> routes = new ArrayList<>();
                for (ServerRoute serverRoute : routesFromServer) {
                    routes.add(Route.createRouteFromServerRoute(serverRoute));
                }
                userRoutes.addAll(routes);
                if (routes.size() >= pageSize) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                }
                bindRoutes(routes);
                if (userRoutes.size() == 0) {
                    textNoResult.setVisibility(View.VISIBLE);
                    imgNoResult.setVisibility(View.VISIBLE);
                    textNoResult.setText(String.format(getString(R.string.TXT_SEARCH_No_Search_Results), searchQuery));
                } else {
                    imgNoResult.setVisibility(View.GONE);
                    textNoResult.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String status, String text, String hint) {
                loadingFromServer = false;
                if (start > 0) start -= pageSize;
                hideLoading();
            }
        }, 1);
    }

    /**
     * Events use the "getEvents" request sorted by "lastUpdate", and Event.getEvents parses the
     * reply; paging and the no-result handling match the other searches.
     */
    private void searchMyEvents() {
        if (!UserManager.isUserValid()) return;
        User user = UserManager.getUser();
        loadingFromServer = true;
        HashMap<String, String> params = new HashMap<>();
        if (!searchQuery.equals("")) {

            params.put("t", "getEvents");
            params.put("uid", user.userId);
            params.put("sid", user.sessionId);
            params.put("keyword", searchQuery);
            params.put("start", "" + start);
            params.put("pageSize", "" + pageSize);
            params.put("sort", "lastUpdate");
        }

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                loadingFromServer = true;
                imgNoResult.setVisibility(View.GONE);
                textNoResult.setVisibility(View.GONE);
                showLoading();
            }

            @Override
            public void onSuccess(String json) {
                loadingFromServer = false;
                hideLoading();
                List<Event> events = Event.getEvents(json);
                userEvents.addAll(events);
                if (events.size() >= pageSize) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                }
                bindEvents(events);
                if (userEvents.size() == 0) {
                    textNoResult.setVisibility(View.VISIBLE);
                    imgNoResult.setVisibility(View.VISIBLE);
                    textNoResult.setText(String.format(getString(R.string.TXT_SEARCH_No_Search_Results), searchQuery));
                } else {
                    imgNoResult.setVisibility(View.GONE);
                    textNoResult.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String status, String text, String hint) {
                loadingFromServer = false;
                if (start > 0) start -= pageSize;
                hideLoading();
            }
        }, 1);
    }

    /**
     * EVENT falls through into default, which does nothing, so the events hint is kept.
     */
    private String getHintText() {
        String hintText = getString(R.string.TXT_SEARCH_Search_Your_Records);
        switch (searchType) {
            case ACTIVITY: {
                hintText = getString(R.string.TXT_SEARCH_Search_Your_Records);
            }
            break;

            case ROUTE: {
                hintText = getString(R.string.TXT_SEARCH_Search_Your_Plans);
            }
            break;

            case EVENT: {
                hintText = getString(R.string.TXT_SEARCH_Search_Your_Events);
            }
            default: {
            }
            break;
        }
        return hintText;
    }

    /**
     * Each search type keeps its own history under its own preference key; ACTIVITY, and any other
     * value, uses the default.
     */
    private String getRecentSearchesPrefName() {
        String prefName = "recentSearchesActivity";

        switch (searchType) {
            case ROUTE:
                prefName = "recentSearchesRoute";

                break;
            case EVENT:
                prefName = "recentSearchesEvent";

                break;
            default:
                break;
        }
        return prefName;
    }

    /**
     * Moves the current query to the front and saves the whole list. Example: ["run", "hill"] with
     * query "hill" becomes ["hill", "run"].
     */
    private void saveSearchRecord() {
        if (recentSearches == null) recentSearches = new ArrayList<>();
        if (recentSearches.contains(searchQuery)) recentSearches.remove(searchQuery);
        if (!recentSearches.contains(searchQuery)) {
            recentSearches.add(0, searchQuery);
            App.me.savePref(getRecentSearchesPrefName(), new Gson().toJson(recentSearches));
        }
    }

    /**
     * Same move-to-front for an item title picked from the results, so opened items show up in
     * history.
     */
    private void saveSearchRecord(String search) {
        if (recentSearches == null) recentSearches = new ArrayList<>();
        if (recentSearches.contains(search)) recentSearches.remove(search);
        if (!recentSearches.contains(search)) {
            recentSearches.add(0, search);
            App.me.savePref(getRecentSearchesPrefName(), new Gson().toJson(recentSearches));
        }
    }

    /**
     * Replaces every row with the stored history and hides the no-result message. It reloads
     * recentSearches from preferences, and no stored value leaves the list empty.
     */
    private void bindRecentSearches() {
        rows.clear();
        imgNoResult.setVisibility(View.GONE);
        textNoResult.setVisibility(View.GONE);
        String json = App.me.getPref(getRecentSearchesPrefName());
        Type typeObject = new TypeToken<ArrayList<String>>() {}.getType();
        // Gson gives null for a missing preference, which the check below skips.
        recentSearches = new Gson().fromJson(json, typeObject);
        if (recentSearches != null) {
            for (int i = 0; i < recentSearches.size(); i++) {
                RecentRow recentRow = new RecentRow(recentSearches.get(i),
                        ContextCompat.getDrawable(requireContext(), R.drawable.as_ic_dashboard_top_time));
                rows.add(recentRow);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The first page (start == 0) replaces the rows and later pages append. After the last page an
     * 8 dp PadRow closes the list.
     */
    private void bindTrackingActivities(List<TrackingActivity> data) {
        if (start == 0) {
            rows.clear();
        }
        for (TrackingActivity record : data) {
            RouteRow routeRow = new RouteRow(record);
            rows.add(routeRow);
        }
        if (!canLoadMore) {
            rows.add(new PadRow(App.dpToPx(8)));
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Same first-page-replace, later-page-append rule as for tracking activities, with one
     * RouteRow per route.
     */
    private void bindRoutes(List<Route> data) {
        if (start == 0) {
            rows.clear();
        }
        for (Route route : data) {
            RouteRow routeRow = new RouteRow(route);
            rows.add(routeRow);
        }
        if (!canLoadMore) {
            rows.add(new PadRow(App.dpToPx(8)));
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Same paging rule for events; each EventRow gets its own click handler.
     */
    private void bindEvents(List<Event> data) {
        if (start == 0) {
            rows.clear();
        }
        for (Event event : data) {
            // Tapping an event opens its detail screen with its id and list position.
            EventRow eventRow = new EventRow(event, (ev, position) -> {
                Bundle bundle = new Bundle();
                bundle.putSerializable("EXTRA_EVENT_ID", ev.eventId);
                bundle.putInt("EXTRA_EVENT_POS", position);
                EventDetailActivity.start(getActivity(), bundle);
            });
            rows.add(eventRow);
        }
        if (!canLoadMore) {
            rows.add(new PadRow(App.dpToPx(8)));
        }
        listAdapter.notifyDataSetChanged();
    }
}
