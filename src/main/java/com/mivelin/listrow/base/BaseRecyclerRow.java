/*
 * Base for a list row whose view type name defaults to its simple class name, so each row subclass
 * forms its own type in the adapter.
 */
package com.mivelin.listrow.base;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerRow {
    public String getViewTypeName() {
        return this.getClass().getSimpleName();
    }

    public abstract RecyclerView.ViewHolder  onCreateViewHolder(ViewGroup parent);
    public abstract void bindViewHolderData(RecyclerView.ViewHolder holder, final int position, final BaseRecyclerEvent event);
}
