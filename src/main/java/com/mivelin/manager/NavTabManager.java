package com.mivelin.manager;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.fragment.BrowseFragment;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.fragment.IncidentFragment;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.activity.friends.MyFriendsTabFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.app.App;

/**
 * Bottom navigation bar of HomeActivity. Its five tabs follow the order of HomeActivity.MenuPos,
 * and each one shows its fragment in fragment_container_home. The selected tab is highlighted.
 */
public class NavTabManager {

    /** Tab labels, indexed by MenuPos ordinal. */
    private static final int[] TAB_LABELS = {
            R.string.TXT_MENU_Browse,
            R.string.TXT_MENU_Plan,
            R.string.TXT_MENU_Dashboard,
            R.string.TXT_INCIDENT_Incident,
            R.string.TXT_MENU_Friends
    };

    HomeActivity host;
    TabManager tabManager;

    /**
     * Builds the tabs into bottomBar with curMenuPos selected. The fragment on show is left to the
     * host.
     */
    public NavTabManager(HomeActivity host, LinearLayout bottomBar, int curMenuPos) {
        this.host = host;
        tabManager = new TabManager(this::onTabClicked);
        tabManager.selectedTab = curMenuPos;

        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{ContextCompat.getColor(host, R.color.COLOR_Blue),
                        ContextCompat.getColor(host, R.color.COLOR_Gray_Text)});
        bottomBar.removeAllViews();
        for (int label : TAB_LABELS) {
            TextView tab = new TextView(host);
            tab.setText(label);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(12);
            tab.setTextColor(textColors);
            bottomBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            tabManager.addTab(tab);
        }
    }

    public void goDashBoard(Activity activity) {
        int pos = HomeActivity.MenuPos.DASHBOARD.ordinal();
        show(activity, pos, createFragment(pos));
    }

    public void goBrowse(Activity activity) {
        int pos = HomeActivity.MenuPos.BROWSE.ordinal();
        show(activity, pos, createFragment(pos));
    }

    /**
     * Tapping the tab of the fragment on show does nothing. Leaving a route that is being planned
     * asks first, as HomeActivity.finish() does, and the plan tab stays selected unless the user
     * confirms.
     */
    private void onTabClicked(final int pos) {
        final Fragment next = createFragment(pos);
        Fragment current = host.curFragment;
        if (current != null && current.getClass() == next.getClass()) {
            return;
        }
        if (current instanceof PlanRouteFragment && App.me.isPlanningRoute()) {
            select(HomeActivity.MenuPos.PLAN.ordinal());
            DialogManager.cancelPlanDialog(host, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    show(host, pos, next);
                }
            });
            return;
        }
        show(host, pos, next);
    }

    private void show(Activity activity, int pos, Fragment fragment) {
        select(pos);
        ((MiveLinActivity) activity).changeFragment(fragment);
    }

    private void select(int pos) {
        tabManager.selectedTab = pos;
        tabManager.update();
    }

    private static Fragment createFragment(int pos) {
        switch (HomeActivity.MenuPos.values()[pos]) {
            case BROWSE: return new BrowseFragment();
            case PLAN: return new PlanRouteFragment();
            case INCIDENT: return new IncidentFragment();
            case FRIEND: return new MyFriendsTabFragment();
            default: return new DashboardFragment();
        }
    }
}
