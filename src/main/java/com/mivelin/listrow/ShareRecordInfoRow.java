/*
 * Adds a fixed record info cell to a list: onCreateViewHolder inflates cell_share_record_info, and
 * bindViewHolderData only casts the holder, so the cell shows whatever the layout itself contains.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class ShareRecordInfoRow extends BaseRecyclerRow {





    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View mainView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_share_record_info, parent, false);
        return new ViewHolder(mainView);
    }

    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {
        ViewHolder viewHolder = ((ViewHolder) holder);

    }



    /**
     * Keeps no view references; it only wraps the inflated cell.
     */
    class ViewHolder extends RecyclerView.ViewHolder {



        public ViewHolder(View itemView) {
            super(itemView);

        }
    }




}
