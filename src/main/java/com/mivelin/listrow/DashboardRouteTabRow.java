/*
 * A row of four mutually exclusive tabs in a RecyclerView. The chosen tab is kept as an index from
 * 0 to 3. Each bind rebuilds the selected states from that index. A tap reports the tab through
 * Callbacks, marks only that tab selected and stores the new index, so a later rebind shows the
 * same tab. select() lets the owner set the index ahead of a bind.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class DashboardRouteTabRow extends BaseRecyclerRow {
    private Callbacks callbacks;
    /**
     * 0 is recent records, 1 my plan, 2 events and 3 incident. The default of 0 selects the first
     * tab, and any value outside 0 to 3 leaves every tab unselected at bind.
     */
    private int selectedIndex;

    public interface Callbacks {
        void onRecentRecordsTabClicked();
        void onMyPlanTabClicked();
        void onEventsTabClicked();
        void onMyIncidentClicked();
    }

    public DashboardRouteTabRow(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_dashboard_route_tab, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder baseViewHolder, int position, BaseRecyclerEvent listener) {
        ViewHolder viewHolder = (ViewHolder) baseViewHolder;

        // Each tab is set to true or false explicitly because holders are recycled, and a selected
        // state left by an earlier bind would otherwise stay.
        if (selectedIndex == 0) {
            viewHolder.recentRecordsView.setSelected(true);
        } else {
            viewHolder.recentRecordsView.setSelected(false);
        }

        if (selectedIndex == 1) {
            viewHolder.myPlanView.setSelected(true);
        } else {
            viewHolder.myPlanView.setSelected(false);
        }

        if (selectedIndex == 2) {
            viewHolder.eventsView.setSelected(true);
        } else {
            viewHolder.eventsView.setSelected(false);
        }

        if (selectedIndex == 3) {
            viewHolder.myIncidentView.setSelected(true);
        } else {
            viewHolder.myIncidentView.setSelected(false);
        }

        // Listeners are reattached on every bind so they act on this holder. The callback runs
        // before the views change, and tapping an already selected tab still fires it.
        viewHolder.recentRecordsView.setOnClickListener(v -> {
            callbacks.onRecentRecordsTabClicked();
            viewHolder.recentRecordsView.setSelected(true);
            viewHolder.myPlanView.setSelected(false);
            viewHolder.myIncidentView.setSelected(false);
            viewHolder.eventsView.setSelected(false);
            // The index is stored so that a rebind, for example after scrolling away and back,
            // restores this tab.
            selectedIndex = 0;
        });

        viewHolder.myPlanView.setOnClickListener(v -> {
            callbacks.onMyPlanTabClicked();
            viewHolder.myPlanView.setSelected(true);
            viewHolder.recentRecordsView.setSelected(false);
            viewHolder.myIncidentView.setSelected(false);
            viewHolder.eventsView.setSelected(false);
            selectedIndex = 1;
        });

        viewHolder.eventsView.setOnClickListener(v -> {
            callbacks.onEventsTabClicked();
            viewHolder.eventsView.setSelected(true);
            viewHolder.recentRecordsView.setSelected(false);
            viewHolder.myPlanView.setSelected(false);
            viewHolder.myIncidentView.setSelected(false);
            selectedIndex = 2;
        });

        viewHolder.myIncidentView.setOnClickListener(v -> {
            callbacks.onMyIncidentClicked();
            viewHolder.eventsView.setSelected(false);
            viewHolder.recentRecordsView.setSelected(false);
            viewHolder.myPlanView.setSelected(false);
            viewHolder.myIncidentView.setSelected(true);
            selectedIndex = 3;
        });
    }

    /**
     * Only the field changes here; the views show the new tab the next time the row is bound.
     */
    public void select(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Caches the four tab TextViews from part_dashboard_route_tab; bind needs all four ids to be
     * present in that layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView recentRecordsView;
        TextView myPlanView;
        TextView eventsView;
        TextView myIncidentView;

        public ViewHolder(View rowView) {
            super(rowView);
            recentRecordsView = rowView.findViewById(R.id.recent_records);
            myPlanView = rowView.findViewById(R.id.my_plan);
            eventsView = rowView.findViewById(R.id.events);
            myIncidentView = rowView.findViewById(R.id.myincident);
        }
    }
}
