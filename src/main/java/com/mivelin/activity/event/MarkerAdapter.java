/*
 * Shows event markers as square thumbnails, working on its own copy of the given list so later
 * changes to the caller's list have no effect. getView reuses or creates a SquareImageView, loads
 * the marker's thumbnail with Picasso or a placeholder image, and reports taps by position through
 * Callback.
 */
package com.mivelin.activity.event;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.manager.UserManager;
import com.mivelin.model.EventMarker;

import java.util.ArrayList;
import java.util.List;

public class MarkerAdapter extends BaseAdapter
{
	private List<EventMarker> markers = new ArrayList<>();
	private Context context;
	private MarkerAdapter.Callback callback;

	public MarkerAdapter(Context context, List<EventMarker> markers, MarkerAdapter.Callback callback){
		this.context = context;
		// addAll copies the entries; a null list throws here.
		this.markers.addAll(markers);
		this.callback = callback;
	}

	public interface Callback
	{
		void onMarkerClicked(int position);
	}

	@Override public int getCount() {
		return markers.size();
	}

	@Override public Object getItem(int position) {
		return markers.get(position);
	}

	@Override public long getItemId(int position) {
		// Ids come from hashCode, so two markers can share an id.
		return markers.get(position).hashCode();
	}

	@Override public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null) {
			row = new SquareImageView(context);
		}
		SquareImageView imageView = (SquareImageView) row;
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		EventMarker marker = markers.get(position);
		// Ownership picks the fallback image: your own marker with no thumbnail shows the
		// uploading image, anyone else's the failed image, and Picasso uses the same choice on a
		// load error. UserManager.getUser must be non-null here.
		boolean isMine = marker.ownerId.equalsIgnoreCase(UserManager.getUser().userId);
		String url = marker.getThumbnailPhoto();
		System.out.println("markerdapter:url:"+url);
		if(TextUtils.isEmpty(url)) {
			if (isMine)
				imageView.setImageResource(R.drawable.as_uploading_thumbnail);
			else
				imageView.setImageResource(R.drawable.as_failed_thumbnail);
		}
		else{
			Picasso.with(context)
					.load(url)
					.placeholder(R.drawable.as_dl_thumbnail)
					.error(isMine ? R.drawable.as_uploading_thumbnail : R.drawable.as_failed_thumbnail)
					.into(imageView);
		}

		// The listener is reattached on every bind so a recycled row reports its current position,
		// not the one it was created for.
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				callback.onMarkerClicked(position);
			}
		});

		return row;
	}
}
