/*
 * Shows a browse screen with three tabs (Featured, Nearby, Bookmarked) above a recycler list of
 * category and route rows. Loading runs as a chain: getRouteTag shows any cached tags and requests
 * fresh ones, and its success and error callbacks both call getRoutes. getRoutes shows cached
 * routes for the current tab, requests that tab's routes, and rebuilds the rows with
 * bindRouteTagsAndRoutes. The shared state is the mode string, the routes and routeTags lists, the
 * caches on App.me and the JSON copies kept under PrefUtils keys. Tab highlighting goes through
 * addItem and setSelected, which remember the previous tab so that a refused tap can be undone.
 */
package com.mivelin.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.browse.RouteGroupActivity;
import com.mivelin.activity.browse.SearchActivity;
import com.mivelin.activity.survey.SurveyActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.CategoryRow;
import com.mivelin.listrow.PadRow;
import com.mivelin.listrow.RouteRow;
import com.mivelin.listrow.TextRow;
import com.mivelin.manager.DialogManager;
import com.mivelin.manager.SurveyManager;
import com.mivelin.manager.TopNavManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.Route;
import com.mivelin.model.RouteTag;
import com.mivelin.model.SurveyType;
import com.mivelin.model.server.ServerRoute;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.service.TrackingService;
import com.mivelin.util.PrefUtils;
import com.mivelin.widget.SurveyPromptView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BrowseFragment extends MiveLinRecyclerListFragment {

    SurveyPromptView generalSurveyPromptView;

    /**
     * Request code used when opening route details; onActivityResult does not check it and only
     * passes the result on to super.
     */
    int CODE_ROUTE = 101;

    ArrayList<Route> routes = new ArrayList<>();

    ArrayList<RouteTag> routeTags = new ArrayList<>();

    LinearLayout layoutNav;
    NavItem selectedItem;
    NavItem previousItem;

    /**
     * Mode values; every comparison against them uses equalsIgnoreCase.
     */
    String CATEGORY = "CATEGORY";
    String FEATURED = "FEATURED";
    String NEARBY = "NEARBY";
    String BOOKMARKED = "BOOKMARKED";

    /**
     * Starts as FEATURED to match the tab that init marks selected, so the first load fetches
     * featured data.
     */
    String mode = FEATURED;

    ImageView    imgNoResult;
    TextView     textNoResult;
    /**
     * Only read here, where it is handed to each CategoryRow built in bindRouteTagsAndRoutes.
     */
    String tag = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so the base class sees this layout; init then looks up
        // views from the resulting rootView.
        layoutRes = R.layout.fragment_browse;
        super.onCreateView(inflater, container, savedInstanceState);

        init(rootView);

        // Any row may send goRouteDetail, and the whole event bundle is forwarded to the detail
        // screen. getRouteByCategory is acted on only when it comes from a CategoryRow, and only
        // tag and tagDesc are copied over.
        listAdapter.event = (v, row, data) -> {
            String action = data.getString("action");
            if (action.equals("goRouteDetail")) {
                Intent i = new Intent(getActivity(), RouteDetailActivity.class);
                i.putExtras(data);
                startActivityForResult(i, CODE_ROUTE);
            }

            if (row instanceof CategoryRow) {
                if (action.equals("getRouteByCategory")) {
                    Intent i = new Intent(getActivity(), RouteGroupActivity.class);
                    i.putExtra("tag", data.getString("tag"));
                    i.putExtra("tagDesc", data.getString("tagDesc"));
                    startActivity(i);
                }
            }
        };
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts the load chain; routes are requested from getRouteTag's callbacks and not
        // directly here.
        getRouteTag();
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingManager.logScreen("Browse");
        TrackingManager.logEvent("Browse", "ViewBrowse", "");
    }

    @Override
    public void onInitRowType(ArrayList<String> result) {
        // Names of the row types the list adapter can build; one is given as a literal string
        // instead of a class name.
        result.add(RouteRow.class.getSimpleName());
        result.add("DashBoardMeRow");
        result.add(TextRow.class.getSimpleName());
        result.add(CategoryRow.class.getSimpleName());
        result.add(PadRow.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful GENERAL survey hides the prompt; every other request code or result
        // falls through to super untouched.
        if (requestCode == App.DO_SURVEY) {
            if (resultCode == Activity.RESULT_OK) {
                SurveyType surveyType = (SurveyType) data.getSerializableExtra("EXTRA_SURVEY_TYPE");
                if (surveyType == SurveyType.GENERAL) {
                    generalSurveyPromptView.setVisibility(View.GONE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onCreateView passes rootView as root, so looking up views from either one finds the same
     * views.
     */
    public void init(View root) {

        imgNoResult = (ImageView) rootView.findViewById(R.id.imgNoResult);
        textNoResult = (TextView) rootView.findViewById(R.id.textNoResult);

        generalSurveyPromptView = (SurveyPromptView) rootView.findViewById(R.id.generalSurveyPromptView);
        generalSurveyPromptView.setCallback(() -> {
            SurveyActivity.startForResult(BrowseFragment.this, SurveyType.GENERAL, App.DO_SURVEY);
            TrackingManager.logEvent("Survey", "ClickSurvey", "b");
        });

        // The prompt keeps its layout visibility unless SurveyManager asks for a survey, and a
        // display event is logged only in that case.
        if (SurveyManager.shouldPromptSurvey(SurveyType.GENERAL)) {
            generalSurveyPromptView.setVisibility(View.VISIBLE);
            TrackingManager.logEvent("Survey", "DisplaySurvey", "b");
        }

        TopNavManager topNavManager = new TopNavManager(getActivity(), (LinearLayout) root.findViewById(R.id.layoutNavTop));
        // The centre title has an empty click handler, so tapping it does nothing.
        topNavManager.addCenterItem((RelativeLayout) root.findViewById(R.id.layoutNavContent), 0, getString(R.string.TXT_MENU_Browse), v -> {

        });

        topNavManager.addRightItem((RelativeLayout) root.findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_search, "", v -> {
            Intent i = new Intent(getActivity(), SearchActivity.class);
            i.putExtra("EXTRA_SEARCH_TYPE", SearchActivity.SearchType.BROWSE);
            getActivity().startActivity(i);
        });


        layoutNav = (LinearLayout) root.findViewById(R.id.layoutNav);

        {
            // Featured is highlighted directly rather than through setSelected, so previousItem
            // stays null until the first tab tap.
            selectedItem = addItem(layoutNav, App.appContext.getString(R.string.TXT_BROWSE_Featured), v -> {
                mode = FEATURED;
                getRoutes();
            });
            selectedItem.setSelected(true);
            items.add(selectedItem);
        }

        {
            // getRoutes runs before the location checks, so a Nearby request is sent even without
            // GPS and then goes out without lat and lon. The GPS dialog takes priority; the
            // no-location dialog shows only when GPS is on but no fix exists.
            items.add(addItem(layoutNav, App.appContext.getString(R.string.TXT_BROWSE_Nearby), v -> {
                mode = NEARBY;
                getRoutes();

                if (!TrackingService.isGpsEnabled()) {
                    DialogManager.gpsDialog(getActivity(), null);
                } else {
                    if (TrackingService.getLastLocation() == null) {
                        DialogManager.showNoLocationErrorDialog(getActivity(), null);
                    }
                }

            }));
        }

        {
            // addItem has already called setSelected(item) before this handler runs. When the
            // login check fails, setSelected(previousItem) moves the highlight back, and mode and
            // the list stay as they were.
            items.add(addItem(layoutNav, App.appContext.getString(R.string.TXT_BROWSE_Bookmarked), v -> {

                if (!UserManager.isUserValidWithLoginPopup(getActivity(), null)) {
                    setSelected(previousItem);
                    return;
                }
                mode = BOOKMARKED;
                getRoutes();
            }));
        }
    }

    @Override
    public void reload() {
        // Clearing App.me.routeTags makes getRouteTag fall back to the ROUTE_TAGS preference. mode
        // is not reset, so the reload refetches the tab that is currently selected.
        super.reload();
        App.me.routeTags.clear();
        routeTags.clear();
        routes.clear();
        rows.clear();
        recyclerView.removeAllViews();
        listAdapter.notifyDataSetChanged();

        getRouteTag();
    }

    private void getRouteTag() {
        // Cached tags are drawn only in featured mode. The memory cache is cloned (a shallow copy)
        // so that later clears of App.me.routeTags do not empty this list; the JSON preference is
        // used only when memory is empty.
        if (mode.equalsIgnoreCase(FEATURED)) {
            if ((App.me.routeTags != null) && (App.me.routeTags.size() > 0)) {
                routeTags = (ArrayList<RouteTag>) App.me.routeTags.clone();
            } else {
                String json = PrefUtils.getPref("ROUTE_TAGS");
                if ((json != null) && (json.length() > 0)) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<RouteTag>>() {
                    }.getType();
                    routeTags = gson.fromJson(json, listType);
                }
            }

            if ((routeTags != null) && (routeTags.size() > 0)) {
                bindRouteTagsAndRoutes();
            }
        }

        // The server request is made in every mode, using a fresh task manager each time, unlike
        // getRoutes, which reuses stm.
        ServerTaskManager tm = new ServerTaskManager();
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
        params.put("t", "getRouteTags");
        params.put("action", "r");
        params.put("mode", "o");
        {
            Locale curLang = App.me.getCurLang();
            // Language code: 2 only when the locale equals Traditional or Simplified Chinese,
            // otherwise 1. Locale.equals compares the full locale, so French gives 1, and Chinese
            // as spoken in Hong Kong (zh_HK) also gives 1 because it differs from zh_TW.
            int l = 1;
            {
                if (!(curLang.equals(Locale.ENGLISH))) {
                    if ((curLang.equals(Locale.TRADITIONAL_CHINESE)) || (curLang.equals(Locale.SIMPLIFIED_CHINESE))) {
                        l = 2;
                    }
                }
            }
            params.put("l", "" + l);
        }

        // uid is removed after prepareParams adds the common parameters, so this request is sent
        // without it.
        params.remove("uid");
        tm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onSuccess(String value) {
                // The reply is a JSON object keyed by tag key. Each tag takes its categoryName
                // from tagDesc, and server_result_pos records where the quoted description first
                // appears in the raw text (-1 if it does not appear). Both lists are sorted with
                // the same comparator, and the JSON saved under ROUTE_TAGS is what the fallback
                // above reads back.
                App.me.routeTags.clear();
                routeTags.clear();
                HashMap<String, RouteTag> serverResult = new Gson().fromJson(value, new TypeToken<HashMap<String, RouteTag>>() {
                }.getType());
                for (Map.Entry<String, RouteTag> item : serverResult.entrySet()) {
                    RouteTag routeTag = item.getValue();
                    routeTag.categoryName = routeTag.tagDesc;
                    routeTag.key = item.getKey();

                    String key = "\"" + routeTag.categoryName + "\"";
                    routeTag.server_result_pos = value.indexOf(key);

                    App.me.routeTags.add(routeTag);
                    routeTags.add(routeTag);
                }
                Collections.sort(App.me.routeTags, RouteTag.newRouteTagComparator());
                Collections.sort(routeTags, RouteTag.newRouteTagComparator());

                String json = new Gson().toJson(App.me.routeTags);
                PrefUtils.savePref("ROUTE_TAGS", json);

                getRoutes();
            }

            @Override
            public void onError(String errorCode, String errorMessage, String errorDetail) {
                // Routes still load after a failed tag request, and they bind using whatever tags
                // were already cached.
                hideLoading();
                getRoutes();
            }

            @Override
            public void onStart() {

            }
        }, 2);

    }

    private void getRoutes() {

        // Rows are emptied first, so Nearby, which has no cache, shows an empty list until its
        // reply arrives.
        routes.clear();
        rows.clear();
        listAdapter.notifyDataSetChanged();

        // Featured and Bookmarked each try the memory cache first and then their JSON preference;
        // whatever is found is shown at once, before the network reply.
        if (mode.equalsIgnoreCase(FEATURED)) {
            if ((App.me.featuredRoutes != null) && (App.me.featuredRoutes.size() > 0)) {
                routes = (ArrayList<Route>) App.me.featuredRoutes.clone();
            } else {
                String json = PrefUtils.getPref("FEATURE_ROUTES");
                if ((json != null) && (json.length() > 0)) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<Route>>() {
                    }.getType();
                    routes = gson.fromJson(json, listType);
                }
            }
        } else if (mode.equalsIgnoreCase(BOOKMARKED)) {
            if ((App.me.bookmarkedRoutes != null) && (App.me.bookmarkedRoutes.size() > 0)) {
                routes = (ArrayList<Route>) App.me.bookmarkedRoutes.clone();
            } else {
                String json = PrefUtils.getPref("BOOKMARKED_ROUTES");
                if ((json != null) && (json.length() > 0)) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<ArrayList<Route>>() {
                    }.getType();
                    routes = gson.fromJson(json, listType);
                }
            }
        }

        if ((routes != null) && (routes.size() > 0)) {
            bindRouteTagsAndRoutes();
        }

        // final so the callback can compare the request name it fixed now against the mode current
        // when the reply arrives. Nearby always asks for proximity 500 and adds coordinates only
        // when a last location exists.
        final HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
        if (mode.equalsIgnoreCase(FEATURED)) {
            params.put("t", "getFeaturedRoutes");
        }
        if (mode.equalsIgnoreCase(NEARBY)) {
            params.put("t", "getNearbyRoutes");
            params.put("proximity", "500");
            if (TrackingService.getLastLocation() != null) {
                params.put("lat", "" + TrackingService.getLastLocation().getLatitude());
                params.put("lon", "" + TrackingService.getLastLocation().getLongitude());
            }
        }

        if (mode.equalsIgnoreCase(BOOKMARKED)) {
            params.put("t", "getBookmarkedRoutes");
        }
        params.put("action", "r");
        params.put("mode", "o");
        params.put("type", "Route");

        // Created on first use and then reused for every route request.
        if (stm == null) {
            stm = new ServerTaskManager();
        }
        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                // Empty-state views are hidden while loading so that the previous tab's "no
                // result" message does not linger.
                imgNoResult.setVisibility(View.GONE);
                textNoResult.setVisibility(View.GONE);
                showLoading();
            }

            @Override
            public void onSuccess(String value) {
                // Loading is hidden before the stale checks, so a discarded reply still stops the
                // spinner.
                hideLoading();

                // ignore responses that belong to a tab that is no longer selected
                if (mode.equalsIgnoreCase(BOOKMARKED) && !params.get("t").equalsIgnoreCase("getBookmarkedRoutes")) {
                    return;
                }

                if (mode.equalsIgnoreCase(NEARBY) && !params.get("t").equalsIgnoreCase("getNearbyRoutes")) {
                    return;
                }

                // Example: getFeaturedRoutes is sent, and the user taps Bookmarked before the
                // reply arrives. mode is then BOOKMARKED while t is getFeaturedRoutes, so the
                // first check returns and the featured data is dropped.
                if (mode.equalsIgnoreCase(FEATURED) && !params.get("t").equalsIgnoreCase("getFeaturedRoutes")) {
                    return;
                }

                routes.clear();
                // searchActivities and getRoutesByTag replies are parsed as a JSON array. Every
                // other reply is parsed as an object keyed by route, and each route's
                // server_result_pos is the index of its quoted serverKey in the raw text (-1 if
                // absent).
                if (params.get("t").equalsIgnoreCase("searchActivities") || params.get("t").equalsIgnoreCase("getRoutesByTag")) {
                    ArrayList<ServerRoute> serverResult = new Gson().fromJson(value, new TypeToken<ArrayList<ServerRoute>>() {
                    }.getType());
                    for (ServerRoute serverRoute : serverResult) {
                        Route route = Route.createRouteFromServerRoute(serverRoute);
                        routes.add(route);
                    }
                } else {
                    HashMap<String, ServerRoute> serverResult = new Gson().fromJson(value, new TypeToken<HashMap<String, ServerRoute>>() {
                    }.getType());
                    for (Map.Entry<String, ServerRoute> item : serverResult.entrySet()) {
                        Route route = Route.createRouteFromServerRoute(item.getValue());

                        String key = "\"" + route.serverKey + "\"";
                        route.server_result_pos = value.indexOf(key);

                        routes.add(route);
                    }
                }

                // Fresh Featured or Bookmarked results replace both the App.me list and the
                // preference JSON that getRoutes reads on the next visit; Nearby results are
                // cached nowhere.
                if (mode.equalsIgnoreCase(FEATURED) && params.get("t").equalsIgnoreCase("getFeaturedRoutes")) {
                    App.me.featuredRoutes.clear();
                    App.me.featuredRoutes = new ArrayList<>();
                    App.me.featuredRoutes.addAll(routes);
                    PrefUtils.remove("FEATURE_ROUTES");
                    String json = new Gson().toJson(routes);
                    PrefUtils.savePref("FEATURE_ROUTES", json);
                } else if (mode.equalsIgnoreCase(BOOKMARKED) && params.get("t").equalsIgnoreCase("getBookmarkedRoutes")) {
                    App.me.bookmarkedRoutes.clear();
                    App.me.bookmarkedRoutes = new ArrayList<>();
                    App.me.bookmarkedRoutes.addAll(routes);
                    PrefUtils.remove("BOOKMARKED_ROUTES");
                    String json = new Gson().toJson(routes);
                    PrefUtils.savePref("BOOKMARKED_ROUTES", json);
                }

                // An empty bookmark reply gets the bookmark-specific image and text, and every
                // other empty reply gets the generic no-result pair.
                if (routes.size() == 0) {
                    textNoResult.setVisibility(View.VISIBLE);
                    if (params.get("t").equalsIgnoreCase("getBookmarkedRoutes")) {
                        imgNoResult.setVisibility(View.VISIBLE);
                        imgNoResult.setImageResource(R.drawable.as_ic_browse_no_bookmark);
                        textNoResult.setText(getString(R.string.TXT_BROWSE_No_Result_Bookmark));
                    } else {
                        imgNoResult.setVisibility(View.VISIBLE);
                        imgNoResult.setImageResource(R.drawable.as_ic_browse_no_search_result);
                        textNoResult.setText(getString(R.string.TXT_MSG_No_Result));
                    }
                } else {
                    imgNoResult.setVisibility(View.GONE);
                    textNoResult.setVisibility(View.GONE);
                }

                bindRouteTagsAndRoutes();

                hideLoading();
            }

            @Override
            public void onError(String errorCode, String errorMessage, String errorDetail) {
                hideLoading();
            }
        }, 1);

    }

    /**
     * Callbacks can arrive after the fragment is detached, and getString needs an attached
     * fragment, so the method returns early in that case. Each call rebuilds rows from scratch and
     * sorts the shared routes list in place.
     */
    private void bindRouteTagsAndRoutes() {

        if (!isAdded()) {
            return;
        }

        rows.clear();
        Collections.sort(routes, Route.newRouteComparator());

        // Example: in featured mode with 3 tags and 2 routes, the rows are a header, one
        // CategoryRow holding all tags, a header, two RouteRows and a pad, 6 in all. In other
        // modes, 2 routes give 3 rows.
        if (mode.equalsIgnoreCase(FEATURED)) {
            if ((routeTags != null) && (routeTags.size() > 0)) {
                TextRow tr = new TextRow(App.me.getResources().getString(R.string.TXT_BROWSE_Featured_Category));
                tr.setCap(true);
                rows.add(tr);
                rows.add(new CategoryRow(routeTags, tag));
            }
        }

        if (routes == null) {
            return;
        }

        if (mode.equalsIgnoreCase(FEATURED)) {
            TextRow textRow = new TextRow(getString(R.string.TXT_BROWSE_Feature_Routes));
            int margin = App.dpToPx(8);
            textRow.setMargin(0, margin, 0, 0);
            textRow.setCap(true);
            rows.add(textRow);
        }

        for (Route route : routes) {
            rows.add(new RouteRow(route));
        }

        rows.add(new PadRow(App.dpToPx(8)));
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Tabs in the order init creates them: Featured, Nearby, Bookmarked.
     */
    ArrayList<NavItem> items = new ArrayList<>();

    /**
     * Wraps one inflated tab view. The onClick argument is not kept here; addItem attaches the
     * click handling, and layout params come from addItem because the view is inflated without a
     * parent.
     */
    public class NavItem {
        public View mainView;
        public TextView text_nav;
        public View layout_content;

        public NavItem(View parent, String text, View.OnClickListener onClick) {
            LayoutInflater inflate = LayoutInflater.from(parent.getContext());
            mainView = inflate.inflate(R.layout.part_nav_browse_item, null);

            layout_content = mainView.findViewById(R.id.navTabRootView);
            text_nav = (TextView) mainView.findViewById(R.id.navTabLabelView);
            text_nav.setText(text);
        }

        public View getRootView() {
            return mainView;
        }

        public String getSelectedText() {
            return text_nav.getText().toString();
        }

        /**
         * Sets the selected state on both the container and the label so that state-based
         * drawables and colors can style the tab.
         */
        public void setSelected(boolean selected) {
            if (selected) {
                layout_content.setSelected(true);
                text_nav.setSelected(true);
            } else {
                layout_content.setSelected(false);
                text_nav.setSelected(false);
            }
        }

    }

    /**
     * Records the old selection before switching, which is what lets the Bookmarked handler
     * revert. item must be non-null.
     */
    void setSelected(NavItem item) {
        previousItem = this.selectedItem;

        if (previousItem != null) {
            previousItem.setSelected(false);
        }

        item.setSelected(true);
        this.selectedItem = item;
    }

    public NavItem addItem(LinearLayout parent, String text, View.OnClickListener onClick) {
        final NavItem item = new NavItem(parent, text, onClick);
        View v = item.getRootView();
        // Zero width with weight 1 makes the tabs share the row width equally.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParam.weight = 1;
        parent.addView(v, layoutParam);

        // The highlight moves before the tab's own handler runs, so the handler sees the new
        // selectedItem and the old previousItem.
        v.setOnClickListener(v1 -> {
            setSelected(item);
            onClick.onClick(v1);
        });

        return item;
    }


    /**
     * Orders routes newest first by lastUpdate parsed as a long. For example, lhs "100" and rhs
     * "250" give 150, which is positive, so rhs sorts ahead. A non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    public class ServerRouteComparator implements Comparator<Route> {
        @Override
        public int compare(Route lhs, Route rhs) {
            long l = Long.parseLong(rhs.lastUpdate) - Long.parseLong(lhs.lastUpdate);
            return (int) l;
        }
    }
}
