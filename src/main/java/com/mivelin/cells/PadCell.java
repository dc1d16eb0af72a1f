/*
 * Adds a blank spacer row of fixed height to a RecyclerView list. The row comes from the list_pad
 * layout, and each bind overwrites its layout params with the stored height. A recycled holder
 * therefore takes the height of whichever cell binds it last.
 */
package com.mivelin.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.nrv.RecyclerCell;
import com.mivelin.R;

public class PadCell extends RecyclerCell {
    /**
     * Goes straight into LayoutParams.height, so the value is in pixels, not dp.
     */
    private int height;

    public PadCell(int height) {
        this.height = height;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pad, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder h = (ViewHolder) holder;
        // The cast works because inflating with the RecyclerView as parent and attachToRoot false
        // gives the view RecyclerView.LayoutParams.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) h.mainView.getLayoutParams();
        layoutParams.height = height;
        h.mainView.setLayoutParams(layoutParams);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View mainView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainView = itemView;
        }
    }
}
