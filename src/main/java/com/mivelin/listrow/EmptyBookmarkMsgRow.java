/*
 * A fixed placeholder row built from view_empty_bookmark_msg_row. It holds no data, so binding
 * leaves the view exactly as the layout defines it.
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

public class EmptyBookmarkMsgRow extends BaseRecyclerRow {

    public EmptyBookmarkMsgRow() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_bookmark_msg_row, parent, false);
        return new ViewHolder(rowView);
    }

    /**
     * Nothing to bind: the message text and styling come entirely from the layout.
     */
    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder baseViewHolder, final int position, BaseRecyclerEvent event) {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView rootView;

        public ViewHolder(View rowView) {
            super(rowView);
            // The cast needs the layout's root to be a TextView, otherwise creating the holder
            // throws ClassCastException.
            rootView = (TextView) rowView;
        }
    }
}
