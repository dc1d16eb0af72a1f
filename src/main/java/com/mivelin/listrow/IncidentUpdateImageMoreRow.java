/*
 * A "load more" row for an IncidentUpdate's images. It loads nothing itself: a tap sends the row
 * event a Bundle holding the update under "target" with the action "loadAll".
 */
package com.mivelin.listrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.IncidentUpdate;

public class IncidentUpdateImageMoreRow  extends BaseRecyclerRow{

    /**
     * Passed whole through putSerializable, which compiles only because IncidentUpdate is
     * Serializable.
     */
    IncidentUpdate update;

    public IncidentUpdateImageMoreRow(IncidentUpdate update)
    {
        this.update = update;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View rowView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.list_incident_update_image_more, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder baseViewHolder, final int position,final BaseRecyclerEvent event) {
        final ViewHolder viewHolder = (ViewHolder) baseViewHolder;

        // The listener sits on the root view, so a tap anywhere on the row triggers it, and it
        // uses the event from the latest bind.
        viewHolder.getMainView().setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putSerializable("target", update);
            args.putString("action", "loadAll");
            event.onRowBtnClick(v, IncidentUpdateImageMoreRow.this, args);
        });
    }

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
