/*
 * Shows an incident update's remark as a single text line, coloured red when the update is from an
 * admin and dark gray otherwise. The remark view is hidden when there is no update or the remark
 * is null or empty.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.IncidentUpdate;

public class IncidentUpdateTextTopRow extends BaseRecyclerRow {
	/**
	 * May be null; both binding checks allow for it and fall back to gray text and a hidden
	 * remark.
	 */
	IncidentUpdate incidentUpdate;

	public IncidentUpdateTextTopRow(IncidentUpdate iu)
	{
        this.incidentUpdate = iu;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_incident_update_text_top, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void bindViewHolderData(final RecyclerView.ViewHolder holder, int position, final BaseRecyclerEvent event) {
		ViewHolder vh = (ViewHolder) holder;

        // Only an isAdmin value of exactly 1 selects red.
        if (incidentUpdate != null && incidentUpdate.isAdmin == 1) {
            // Colors come from App.me's resources rather than from the holder's context.
            vh.remarkTextView.setTextColor(App.me.getResources().getColor(R.color.COLOR_Red));
        } else {
            vh.remarkTextView.setTextColor(App.me.getResources().getColor(R.color.COLOR_Gray_Dark_Text));
        }

        if (incidentUpdate != null && incidentUpdate.remark != null && incidentUpdate.remark.length() > 0) {
            vh.remarkTextView.setVisibility(View.VISIBLE);
            vh.remarkTextView.setText(incidentUpdate.remark);
        } else {
            // GONE rather than INVISIBLE, so an empty remark takes up no space in the list.
            vh.remarkTextView.setVisibility(View.GONE);
        }
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		View mainView;
        TextView remarkTextView;

		public ViewHolder(View view) {
			super(view);
			mainView = view;
            remarkTextView = (TextView) mainView.findViewById(R.id.remarkTextView);
		}

		public View getMainView(){
			return mainView;
		}
	}
}
