/*
 * A fixed placeholder row built from view_empty_record_msg_row. It carries no data and binding
 * does nothing, so all of its content is defined by the layout.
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

public class EmptyRecordMsgRow extends BaseRecyclerRow {
    public EmptyRecordMsgRow() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_record_msg_row, parent, false);
        return new ViewHolder(rowView);
    }

    /**
     * No-op bind: the row looks the same at every position.
     */
    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder baseViewHolder, int position, BaseRecyclerEvent event) {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootView;

        public ViewHolder(View rowView) {
            super(rowView);
            // The cast needs the layout's root to be a LinearLayout, otherwise ClassCastException
            // is thrown.
            rootView = (LinearLayout) rowView;
        }
    }
}
