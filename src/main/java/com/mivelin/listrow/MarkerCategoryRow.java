/*
 * Shows a marker category's type name as a title row and, when an event sink is given, reports
 * taps on the title with the MarkerInfo attached as "target".
 */
package com.mivelin.listrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.MarkerInfo;

public class MarkerCategoryRow extends BaseRecyclerRow {
	/**
	 * Read on every bind and must be non-null, as its typeString is set on the title.
	 */
	MarkerInfo markerInfo;
	
	public MarkerCategoryRow(MarkerInfo mi)
	{
		markerInfo = mi;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_marker_category, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void bindViewHolderData(final RecyclerView.ViewHolder holder, int position, final BaseRecyclerEvent event) {
		ViewHolder vh = (ViewHolder) holder;
		
		vh.textTitle.setText(markerInfo.typeString);
        
        // A null event leaves the title without a listener set by this call.
        if (event != null) {
            vh.textTitle.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putSerializable("target", markerInfo);
                // The row itself is passed along so the receiver can tell which row was tapped.
                event.onRowBtnClick(view, this, bundle);
            });
        }
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		View mainView;
		TextView textTitle;

		public ViewHolder(View view) {
			super(view);
			mainView = view;
			textTitle = (TextView)mainView.findViewById(R.id.textTitle);
		}

		public View getMainView(){
			return mainView;
		}
	}
}
