/*
 * Places an inflated separator layout between incident update rows; the row keeps no data, and
 * binding only casts the holder without changing the view.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class IncidentUpdateSepRow  extends BaseRecyclerRow {
        
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_incident_update_sep, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder holder, int position, final BaseRecyclerEvent event)
    {
        ViewHolder vh = (ViewHolder) holder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        View mainView;

        /**
         * Keeps the inflated root so callers can reach it through getMainView.
         */
        public ViewHolder(View view) {
            super(view);
            mainView = view;
        }

        public View getMainView(){
            return mainView;
        }
    }
}
