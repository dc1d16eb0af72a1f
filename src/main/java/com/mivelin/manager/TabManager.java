/*
 * Keeps a set of views acting as tabs with exactly one index marked selected. A shared click
 * listener moves the selection and reports the new index to the listener.
 */
package com.mivelin.manager;

import android.view.View;

import java.util.ArrayList;

public class TabManager {

    ArrayList<View> tabs = new ArrayList<View>();
    /**
     * Starts at 0, so the first added tab shows as selected. Setting it directly changes nothing
     * on screen until update runs.
     */
    public int selectedTab = 0;
    TabLisiener tabListener;

    public interface TabLisiener {
        void	onTabChanged(int tabIndex);
    }

    public TabManager(TabLisiener _tabListener) {

        tabListener = _tabListener;
    }

    /**
     * Each added tab gets the same click listener, and the selection states are refreshed right
     * away.
     */
    public void	addTab(View tab) {

        tabs.add(tab);
        tab.setOnClickListener(onClickListener);
        update();
    }

    public View	getTab(int index) {

        return tabs.get(index);
    }

    protected void	update() {

        View tab;
        for (int i = 0; i < tabs.size(); i++) {

            tab = tabs.get(i);
            if (i == selectedTab) {

                tab.setSelected(true);

            } else {

                tab.setSelected(false);
            }
        }
    }



    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Views are matched by identity. A click on a view that is not in the list changes
            // nothing and notifies no one.
            for (int i = 0; i < tabs.size(); i++) {

                if (view == tabs.get(i)) {

                    selectedTab = i;
                    update();
                    if (tabListener != null) {

                        tabListener.onTabChanged(selectedTab);
                    }
                }
            }
        }
    };
}
