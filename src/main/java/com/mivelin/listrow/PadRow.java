/*
 * Inserts blank vertical space into a list, with the height in pixels given to the constructor and
 * applied to the row's view each time it is bound.
 */
package com.mivelin.listrow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class PadRow extends BaseRecyclerRow {
	/**
	 * In pixels, because it is written straight into LayoutParams.height.
	 */
	int height;
	
	public PadRow(int h)
	{
		height = h;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pad, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void bindViewHolderData(final RecyclerView.ViewHolder holder, int position, final BaseRecyclerEvent event) {
		ViewHolder vh = (ViewHolder) holder;
		
		// Set at bind rather than at creation, so a recycled holder takes this row's height
		// instead of the height of the row it last showed.
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) vh.mainView.getLayoutParams();
		params.height = height;
		vh.mainView.setLayoutParams(params);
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
