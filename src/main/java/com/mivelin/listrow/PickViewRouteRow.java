/*
 * Provides a recycler row with two tappable areas, inflated from row_pick_view, that forward taps
 * to the Callback given at construction. onCreateViewHolder builds the holder, and
 * bindViewHolderData wires both click listeners; the event argument is not used.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class PickViewRouteRow extends BaseRecyclerRow {
    private Callback mCallback;

    public interface Callback {
        void onViewViewClicked();
        void onPickViewClicked();
    }

    public PickViewRouteRow(Callback callback) {
        super();
        this.mCallback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pick_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {
        ViewHolder vHolder = (ViewHolder) holder;
        // Listeners are set again on every bind, so a recycled holder calls this row's callback
        // rather than one from an earlier row.
        vHolder.viewView.setOnClickListener(view -> {
            mCallback.onViewViewClicked();
        });
        vHolder.pickView.setOnClickListener(view -> {
            mCallback.onPickViewClicked();
        });
    }

    /**
     * Holds the two clickable containers, looked up once per inflated view so that binding only
     * attaches listeners.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout viewView;
        LinearLayout pickView;

        public ViewHolder (View v) {
            super(v);
            viewView = v.findViewById(R.id.viewView);
            pickView = v.findViewById(R.id.pickView);
        }
    }
}
