/*
 * Shows one photo tile in a grid, sized to a square by the screen width, the span count and a
 * margin. Chained setters configure selection, the cover-photo mode, the default green tile and
 * the original URL before the row is bound. bindViewHolderData loads the image through Picasso or
 * picks a placeholder. It wires a tap that sends "photoSelected" with position and URLs, and
 * toggles the selection mark when the tile is selectable. setSelect keeps isSelected and the mark
 * in step.
 */
package com.mivelin.listrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class PhotoRow extends BaseRecyclerRow {
	String url;
	String orgUrl;
	boolean createByMe;
	int spanCount = 3;
	/**
	 * Horizontal space taken out of the screen width before dividing it among the columns.
	 */
	int margin = App.dpToPx(24);
	/**
	 * When true, taps toggle selection and the selection mark is shown.
	 */
	boolean selectedAble = false;
	boolean isSelected = false;
	/**
	 * In cover-photo mode the selection mark is shown only while the photo is selected, overriding
	 * the selectable setting.
	 */
	boolean isCoverPhoto;
	/**
	 * Used only for an empty URL, to show a green tile with text in place of a placeholder image.
	 */
	boolean showDefault;
	boolean isShare;
	
	public PhotoRow(String target, boolean fromMe)
	{
		url = target;
		createByMe = fromMe;
	}

	/**
	 * Optional; when set it is sent as "orgUrl" alongside "url" on tap.
	 */
	public PhotoRow setOrgUrl(String o)
	{
		orgUrl = o;
		return this;
	}
	
	public PhotoRow setIsSelectable(boolean isSelectable)
	{
		selectedAble = isSelectable;
		return this;
	}
	
	public PhotoRow setIsSelected(boolean is)
	{
		isSelected = is;
		return this;
	}
	
	public PhotoRow setSpanCount(int count)
	{
		spanCount = count;
		return this;
	}

    public PhotoRow setMargin(int m)
    {
        margin = m;
        return this;
    }

    public PhotoRow setShowDefault(boolean s)
    {
        showDefault = s;
        return this;
    }

    public PhotoRow setIsCoverPhoto(boolean b)
    {
        isCoverPhoto = b;
        return this;
    }
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tracking_photo, parent, false);
		{
			int width = App.screenWidth();
			// Each tile is square, e.g. a 1080 px screen, a 72 px margin and 3 columns give (1080
			// - 72) / 3 = 336 px.
			int w = (width - margin) / spanCount;
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = w;
		}
		return new ViewHolder(view);
	}

	@Override
	public void bindViewHolderData(final RecyclerView.ViewHolder holder, final int position, final BaseRecyclerEvent event) {
		ViewHolder vh = (ViewHolder) holder;
        vh.defaultText.setVisibility(View.GONE);
        // Cancels any load still pending for this recycled ImageView so an earlier photo cannot
        // land on this tile.
        Picasso.with(vh.img.getContext()).cancelRequest(vh.img);
        // A null URL leaves the tile blank with no tap handling and returns before the selection
        // mark is touched.
        if (url == null)
        {
            vh.img.setImageDrawable(null);
            vh.img.setOnClickListener(null);
            return;
        }
        int resId = R.drawable.as_uploading_thumbnail;
        if (url != null && url.length() > 0)
        {
            Picasso.with(vh.img.getContext())
                    .load(url)
                    .placeholder(R.drawable.as_dl_thumbnail)
                    .error(!createByMe ? R.drawable.as_failed_thumbnail : resId)
                    .into(vh.img);
        } else {
            vh.img.setTag(null);
            if (showDefault) {
                vh.img.setImageDrawable(null);
                vh.img.setBackgroundColor(vh.img.getResources().getColor(R.color.COLOR_Green));
                vh.defaultText.setVisibility(View.VISIBLE);
            } else if (createByMe) {
				vh.img.setImageResource(R.drawable.as_uploading_thumbnail);
            } else {
                vh.img.setImageResource(R.drawable.as_failed_thumbnail);
            }
        }
        vh.img.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putInt("pos", position);
            bundle.putString("url", url);
            if (orgUrl != null) {
                bundle.putString("orgUrl", orgUrl);
            }
            bundle.putString("action", "photoSelected");
            // The event is sent before the selection toggle, so the handler still sees the old
            // selection state on the view.
            event.onRowBtnClick(view, this, bundle);

            if (selectedAble) {
                // Flips the mark's current state and stores the result in isSelected, so the next
                // bind redraws the same choice.
                setSelect(vh, !vh.selectedImgView.isSelected());
            }
        });
        if (selectedAble)
        {
            vh.selectedImgView.setVisibility(View.VISIBLE);
            vh.selectedImgView.setSelected(isSelected);
        }
        else
        {
            vh.selectedImgView.setVisibility(View.GONE);
        }

        if(isCoverPhoto){
            if(isSelected){
                vh.selectedImgView.setVisibility(View.VISIBLE);
            }else{
                vh.selectedImgView.setVisibility(View.GONE);
            }
            vh.selectedImgView.setSelected(isSelected);
        }
		
	}
	
	/**
	 * Updates both the row's stored flag and the given holder's mark, so the choice survives
	 * recycling.
	 */
	public void setSelect(ViewHolder vh, boolean select)
	{
		isSelected = select;
		vh.selectedImgView.setSelected(isSelected);
	}
	
	class ViewHolder extends RecyclerView.ViewHolder
	{
		ImageView img;
		ImageView selectedImgView;
        TextView defaultText;

		public ViewHolder(View view) {
			super(view);
			img = (ImageView)view.findViewById(R.id.img);
			selectedImgView = (ImageView)view.findViewById(R.id.selectedImgView);
            defaultText = (TextView)view.findViewById(R.id.defaultText);
		}
	}
}
