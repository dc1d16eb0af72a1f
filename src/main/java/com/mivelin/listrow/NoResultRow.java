/*
 * Fills a list with a single "no records" message row from a fixed layout; the constructor keeps
 * nothing from its argument, and binding leaves the view as inflated.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class NoResultRow extends BaseRecyclerRow {
	
	public NoResultRow(int sampleInput)
	{
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty_record_msg_row, parent, false);
		return new ViewHolder(view);
	}

	/**
	 * There is nothing to set, since the message comes entirely from the layout.
	 */
	@Override
	public void bindViewHolderData(final RecyclerView.ViewHolder holder, int position, final BaseRecyclerEvent event) {
		ViewHolder vh = (ViewHolder) holder;
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		View mainView;

		public ViewHolder(View view) {
			super(view);
			mainView = view;
		}
	}
}
