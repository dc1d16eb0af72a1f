/*
 * Lists the routes for one tag passed in the intent, showing cached routes first and then
 * refreshing from the server. getRoutes fills routes from the in-memory App.me.categoryRoutes map
 * or, failing that, from JSON saved in preferences under the tag, binds them, and then requests
 * getRoutesByTag. On success the response replaces routes, both caches are rewritten and the list
 * is rebound. Tapping a route opens RouteDetailActivity, and reload clears rows and routes and
 * runs getRoutes again.
 */
package com.mivelin.activity.fragment;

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
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.PrefUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class RouteGroupFragment extends MiveLinRecyclerListFragment {

    String tag;

    TopNavManager topNavManager;

    ImageView imgNoResult;
    TextView textNoResult;

    ArrayList<Route> routes = new ArrayList<>();
    private String tagDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutRes = R.layout.fragment_route_group;
        apiPath = "";

        // tag keys both caches and the request, and tagDesc is the nav title and analytics label;
        // both are read before the superclass builds the view.
        this.tag = getActivity().getIntent().getStringExtra("tag");
        this.tagDesc = getActivity().getIntent().getStringExtra("tagDesc");
        super.onCreateView(inflater, container, savedInstanceState);
        // RecentRow goSearch passes the target to topNavManager.search; RouteRow goRouteDetail
        // forwards every row param plus the tag as category to RouteDetailActivity.
        listAdapter.event = (v, busObj, params) -> {
            String action = params.getString("action");

            if (busObj instanceof RecentRow && action.equals("goSearch")) {
                String target = params.getString("target");
                topNavManager.search(target);
            }

            if (busObj instanceof RouteRow && action.equals("goRouteDetail")) {
                Intent intent = new Intent(getActivity(), RouteDetailActivity.class);
                intent.putExtras(params);
                intent.putExtra("category", this.tag);
                getActivity().startActivity(intent);
            }
        };
        // init must come before getRoutes, whose onStart callback uses imgNoResult and
        // textNoResult.
        init(rootView);
        getRoutes();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingManager.logScreen("Browse");
        // tagDesc labels the event, so each category shows up separately.
        TrackingManager.logEvent("Browse", "ViewCategory", this.tagDesc);
    }

    @Override
    public void onPrepareParams(HashMap<String, String> params) {
        super.onPrepareParams(params);
    }

    @Override
    public void onInitRowType(ArrayList<String> arrListRowTypes) {
        // These match the rows bindRoutes creates: one RouteRow per route and a trailing PadRow.
        arrListRowTypes.add("RouteRow");
        arrListRowTypes.add("PadRow");
    }

    @Override
    public void reload() {
        super.reload();
        rows.clear();
        routes.clear();
        getRoutes();
    }

    public void init(View v) {

        // Views are looked up on rootView, the same view passed as v from onCreateView.
        imgNoResult = (ImageView) rootView.findViewById(R.id.imgNoResult);
        textNoResult = (TextView) rootView.findViewById(R.id.textNoResult);

        TopNavManager navManager = new TopNavManager(getActivity(), (LinearLayout) v.findViewById(R.id.layoutNavTop),
                this.tagDesc, 0, 0, new TopNavManager.OnTopNavManagerCallBack() {
            @Override
            public void onTitleClicked() {
            }

            @Override
            public void onLeftIconClicked() {
            }

            @Override
            public void onRightIconClicked() {
            }
        });

        navManager.addLeftItem((RelativeLayout) v.findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", (v1) -> {
            getActivity().finish();
        });
    }

    private void getRoutes() {
        // The memory cache is checked first and cloned, so the routes.clear() in onSuccess empties
        // only this fragment's copy; otherwise the preference JSON under the tag is parsed.
        if (App.me.categoryRoutes.get(this.tag) != null) {
            this.routes = (ArrayList<Route>) App.me.categoryRoutes.get(this.tag).clone();
        } else {
            String s = PrefUtils.getPref(this.tag);
            if (s != null && s.length() > 0) {
                Gson g = new Gson();
                Type typeOfHashMap = new TypeToken<ArrayList<Route>>() {
                }.getType();
                this.routes = g.fromJson(s, typeOfHashMap);
            }
        }

        // Cached routes are shown at once; the server request below runs either way.
        if (routes != null && routes.size() > 0) {
            bindRoutes();
        }

        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<>());
        params.put("t", "getRoutesByTag");
        params.put("tag", this.tag);
        params.put("action", "r");
        params.put("mode", "o");
        params.put("type", "Route");

        // The task manager is created on first use and reused by later reloads.
        if (stm == null) stm = new ServerTaskManager();

        stm.startTask(ServerLink.SERVER_PREFIX, params, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onStart() {
                imgNoResult.setVisibility(View.GONE);
                textNoResult.setVisibility(View.GONE);
                showLoading();
            }

            @Override
            public void onSuccess(String result) {
                // Clearing first makes the response fully replace any cached routes rather than
                // add to them.
                routes.clear();
                hideLoading();
                // parse data
                Gson g = new Gson();
                Type typeOfHashMap = new TypeToken<ArrayList<ServerRoute>>() {
                }.getType();
                ArrayList<ServerRoute> serverRoutes = g.fromJson(result, typeOfHashMap);

                for (ServerRoute serverRoute : serverRoutes) {
                    Route route = Route.createRouteFromServerRoute(serverRoute);
                    routes.add(route);
                }

                // A copy goes into the memory map so later changes to routes leave it intact, and
                // the preference entry is replaced with the new JSON for the next visit.
                App.me.categoryRoutes.put(tag, new ArrayList<>(routes));
                PrefUtils.remove(tag);
                Gson gToCache = new Gson();
                String recentSearch = gToCache.toJson(routes);
                PrefUtils.savePref(tag, recentSearch);

                // An empty response shows the no-result image and text; otherwise both stay
                // hidden.
                if (routes.size() == 0) {
                    textNoResult.setVisibility(View.VISIBLE);
                    imgNoResult.setVisibility(View.VISIBLE);
                    imgNoResult.setImageResource(R.drawable.as_ic_browse_no_search_result);
                    textNoResult.setText(getString(R.string.TXT_MSG_No_Result));
                } else {
                    imgNoResult.setVisibility(View.GONE);
                    textNoResult.setVisibility(View.GONE);
                }

                bindRoutes();
            }

            @Override
            public void onError(final String errorCode, final String errorMessage, final String errorDetail) {
                // Only the loading indicator is hidden, so any cached routes already bound stay on
                // screen.
                hideLoading();
            }

        }, 1);
    }

    private void bindRoutes() {
        // Rows are rebuilt from scratch each time, so calling this for cached and then server data
        // does not duplicate entries.
        rows.clear();
        if (routes == null) return;
        for (Route route : routes) {
            RouteRow row = new RouteRow(route);
            rows.add(row);
        }
        // One 8 dp PadRow always ends the list after the routes.
        rows.add(new PadRow(App.dpToPx(8)));
        listAdapter.notifyDataSetChanged();
    }
}
