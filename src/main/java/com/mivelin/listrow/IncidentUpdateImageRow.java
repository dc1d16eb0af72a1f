/*
 * Shows up to three images of an incident update side by side in one list row, with a tap on any
 * image reporting its overall position. The row keeps the update, the list of image URLs and a
 * page offset. bindViewHolderData walks the holder's three slots and hands each filled slot to
 * loadImage. loadImage picks what to display and attaches a click listener that calls the shared
 * BaseRecyclerEvent with the update, an action name and the image's position.
 */
package com.mivelin.listrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.IncidentUpdate;

import java.util.ArrayList;

public class IncidentUpdateImageRow extends BaseRecyclerRow {
	IncidentUpdate incidentUpdate;
	/**
	 * Each row covers at most three entries of this list. The constructor replaces the initial
	 * empty list with the caller's list reference.
	 */
	ArrayList<String> imagesURL = new ArrayList<>();
	/**
	 * Added to a slot index to give the image's position across all rows, e.g. offset 3 and the
	 * second slot give position 4.
	 */
	int offset;

	public IncidentUpdateImageRow(IncidentUpdate incidentUpdate, ArrayList<String> url, int pageOffset)
	{
		this.incidentUpdate = incidentUpdate;
		imagesURL = url;
		offset = pageOffset;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_marker_pic, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void bindViewHolderData(final RecyclerView.ViewHolder holder, int position, final BaseRecyclerEvent event) {
		ViewHolder vh = (ViewHolder) holder;
		// Slots past the end of the list are cleared, so a recycled holder shows no image or click
		// handler left over from an earlier row.
		for (int i = 0; i < 3; i++)
		{
			if (i < imagesURL.size())
			{
				ImageView imageview = vh.imageViews.get(i);
				String url = null;
				if (imagesURL.size() > i)
				{
					url = imagesURL.get(i);
				}
				loadImage(imageview, url, i, event);
			}
			else
			{
				vh.imageViews.get(i).setImageDrawable(null);
				vh.imageViews.get(i).setOnClickListener(null);
			}
		}
	}

	void loadImage(final ImageView imgView, String imgURL, final int index, final BaseRecyclerEvent event)
	{
		// An empty URL still gets a placeholder and a click listener, unlike null.
		if (imgURL == null)
		{
			imgView.setImageDrawable(null);
			imgView.setOnClickListener(null);
			return;
		}

		if (imgURL != null && imgURL.length() > 0)
		{
			App.loadImageFromLocalOrUrl(imgView, imgURL);
		}
		else
		{
			imgView.setImageDrawable(null);
			imgView.setImageResource(R.drawable.as_uploading_thumbnail);
		}

		imgView.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("target", incidentUpdate);
            bundle.putString("action", "bindData");
            // The position in the bundle counts across pages, not just within this row's three
            // slots.
            bundle.putInt("pos", index + offset);
            event.onRowBtnClick(view, this, bundle);
        });
	}

	public class ViewHolder extends RecyclerView.ViewHolder
	{
		View mainView;
		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
		View layoutContent;

		public ViewHolder(View view) {
			super(view);
			mainView = view;
			imageViews.add((ImageView)mainView.findViewById(R.id.img1));
			imageViews.add((ImageView)mainView.findViewById(R.id.img2));
			imageViews.add((ImageView)mainView.findViewById(R.id.img3));
			layoutContent = mainView.findViewById(R.id.layoutContent);
			// Makes the row as tall as one third of the screen width less 16dp, e.g. a 1080 px
			// screen with 48 px of margin gives 344 px.
			layoutContent.getLayoutParams().height = (App.screenWidth() - App.dpToPx(16)) / 3;
		}

		public View getMainView(){
			return mainView;
		}
	}
}
