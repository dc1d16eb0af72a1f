/*
 * A footer row that only inflates list_incident_update_bottom. Binding sets nothing, so the
 * footer's content and any behaviour come entirely from that layout.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class IncidentUpdateBottomRow  extends BaseRecyclerRow{


    public IncidentUpdateBottomRow(){

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View rowView;
        rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_incident_update_bottom, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder baseViewHolder, final int position, BaseRecyclerEvent event) {
        // The cast throws ClassCastException if this is given a holder created by a different row
        // type.
        final ViewHolder viewHolder = (ViewHolder) baseViewHolder;
    }

    /**
     * Keeps the inflated root, which getMainView exposes.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View mainView;

        public ViewHolder(View mainView){
            super(mainView);
            this.mainView = mainView;
        }

        public View getMainView(){
            return mainView;
        }
    }
}
