/* Stand-in for nRecyclerView's RecyclerCell (not served by any registry): one row of an NRecyclerView. */
package com.jaychang.nrv;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One row of an {@link NRecyclerView}. Each subclass makes its own holder and fills it; all cells
 * of one class share a view type, so a holder made by one cell may be bound by another of its
 * class.
 */
public abstract class RecyclerCell {

    /**
     * Makes the holder for this cell's class. viewType is the type the list gave this class.
     */
    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Fills a holder made by a cell of the same class; position is this cell's row.
     */
    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);
}
