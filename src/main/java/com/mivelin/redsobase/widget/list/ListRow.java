package com.mivelin.redsobase.widget.list;

import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a ListRowAdapter: it creates the view for its type and fills it.
 */
public abstract class ListRow {
    /**
     * The simple class name is the view-type key, so same-named classes from different packages
     * collide.
     */
    public String getViewTypeName() {
        return this.getClass().getSimpleName();
    }

    public abstract View onCreateView(ViewGroup parent);

    /**
     * view was created by a row of the same type, possibly for another position.
     */
    public abstract void bindViewData(View view, int position, ListEvent event);
}
