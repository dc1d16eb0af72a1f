/*
 * A tappable search row that shows a hint text. A tap does not open search itself; it hands the
 * row event a Bundle whose action is "goDashboardSearch".
 */
package com.mivelin.listrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class DashboardSearchRow extends BaseRecyclerRow {
    private String hint;

    /**
     * Only the stored text changes; the new hint shows on the next bind.
     */
    public void setHint(String hint){
        this.hint = hint;
    }

    public DashboardSearchRow(String hint)
    {
        this.hint = hint;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_dashboard_search, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder baseViewHolder, int position,final BaseRecyclerEvent event) {
        final ViewHolder viewHolder = (ViewHolder) baseViewHolder;
        // The listener captures the event passed to this bind, and a rebind replaces it with the
        // newer one.
        viewHolder.container.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("action", "goDashboardSearch");
            event.onRowBtnClick(v, DashboardSearchRow.this, args);
        });

        viewHolder.textSearch.setText(hint);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView textSearch;

        public ViewHolder(View rowView) {
            super(rowView);
            // The container is the whole inflated row, so a tap anywhere on it starts the search
            // action.
            container = rowView;
            textSearch = rowView.findViewById(R.id.text_search);
        }
    }
}
