/*
 * Opens a search screen whose fragment depends on the EXTRA_SEARCH_TYPE extra. BROWSE, and a
 * missing extra, give BrowseSearchFragment; the three "my" types give DashboardSearchFragment for
 * activities, routes or events.
 */
package com.mivelin.activity.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.fragment.BrowseSearchFragment;
import com.mivelin.activity.fragment.DashboardSearchFragment;
import com.mivelin.activity.fragment.MiveLinRecyclerListFragment;

public class SearchActivity extends MiveLinActivity {
    public static final String EXTRA_SEARCH_TYPE = "EXTRA_SEARCH_TYPE" ;
    SearchType searchType = SearchType.BROWSE;
    /**
     * Sent as the Serializable EXTRA_SEARCH_TYPE extra; label holds a lowercase name for each
     * value.
     */
    public enum SearchType{
        BROWSE("browse"),
        MY_ACTIVITY("my_activity"),
        MY_ROUTE("my_route"),
        MY_EVENT("my_event");

        SearchType(String label){
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public String label;
    }
    LinearLayout layout_nav_bot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        Intent intent = getIntent();
        // Without the extra the search type stays BROWSE.
        if(intent != null && intent.hasExtra(EXTRA_SEARCH_TYPE)){
            searchType = (SearchType) intent.getSerializableExtra(EXTRA_SEARCH_TYPE);
        }

        layout_nav_bot = (LinearLayout) findViewById(R.id.layout_nav_bot);
        layout_nav_bot.setVisibility(View.GONE);

        MiveLinRecyclerListFragment fragment;
        // Each "my" value maps to the DashboardSearchFragment type of the same name; BROWSE falls
        // to default.
        switch (searchType){
            case MY_ACTIVITY:
                fragment = DashboardSearchFragment.newInstance(DashboardSearchFragment.SearchType.ACTIVITY);
                break;
            case MY_ROUTE:
                fragment = DashboardSearchFragment.newInstance(DashboardSearchFragment.SearchType.ROUTE);
                break;
            case MY_EVENT:
                fragment = DashboardSearchFragment.newInstance(DashboardSearchFragment.SearchType.EVENT);
                break;
            default:
                fragment = new BrowseSearchFragment();
                break;
        }

        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container_home,  fragment);
        transaction.commitAllowingStateLoss();
    }
}
