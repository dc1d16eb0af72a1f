package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.nrv.RecyclerCell;
import com.mivelin.R;

/**
 * Cell shown instead of the friend list when no friend is left to invite. Its message comes
 * entirely from its layout, so binding sets nothing.
 */
public class EmptyFriendsMsgRow extends RecyclerCell {

    public EmptyFriendsMsgRow() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_empty_friends_msg, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
