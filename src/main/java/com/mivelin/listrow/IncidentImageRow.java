/*
 * One photo tile in an incident's photo list. The layout is chosen once at holder creation from
 * isHideEdit: a browse layout or an add/edit layout. The uri is loaded through AppImageLoader when
 * it is http or https, and as a local Uri through LoadImageManager otherwise. A tap reports "add",
 * "edit" or "browse" plus the position through the row event. Setter changes show on the next
 * bind, but isHideEdit also fixes the layout when the holder is created.
 */
package com.mivelin.listrow;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.manager.LoadImageManager;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.util.AppImageLoader;
import com.mivelin.util.Common;

public class IncidentImageRow extends BaseRecyclerRow {
    private IncidentPoint target;
    String uri;
    /**
     * Shows the cover label when true, unless the tile is in browse mode.
     */
    boolean isCover;
    boolean isEditable = false;
    /**
     * True selects the browse layout and read-only behaviour.
     */
    boolean isHideEdit = false;

    public IncidentImageRow(IncidentPoint target, String uri, boolean isCover) {
        this.target = target;
        this.uri = uri;
        this.isCover = isCover;
    }

    public void setCover(boolean isCover){
        this.isCover = isCover;
    }

    public void setUri(String uri){
        this.uri = uri;
    }

    public void setEdit(boolean isEdit){
        this.isEditable = isEdit;
    }

    public void setHideEdit(boolean isHideEdit){
        this.isHideEdit = isHideEdit;
    }

    public String getUri(){
        return uri;
    }

    public boolean getEdit(){
        return isEditable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View rowView;
        // Read only when the holder is created, so changing isHideEdit later affects bind logic
        // but not the layout already inflated.
        if (isHideEdit)
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_incident_photo_browse, parent, false);
        else
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_incident_photo_add, parent, false);
        return new ViewHolder(rowView);
    }

    @Override
    public void bindViewHolderData(final RecyclerView.ViewHolder baseViewHolder, final int position,final BaseRecyclerEvent event) {
        // Any exception is printed and the rest of the bind is skipped, which can leave the tile
        // partly updated.
        try {
            final ViewHolder viewHolder = (ViewHolder) baseViewHolder;


            if (uri != null) {
                // Only http and https URLs go to the remote loader; any other string, such as a
                // file or content URI, is parsed as a local Uri.
                if (URLUtil.isHttpUrl(uri) || URLUtil.isHttpsUrl(uri))
                {
                    viewHolder.imgPhoto.setTag("");
                    AppImageLoader.loadImg(uri, viewHolder.imgPhoto);
                }
                else {
                    // Local load failures are caught here so the click listener and label steps
                    // below still run.
                    try {
                        Common.e("[Debug] bindViewHolderData " + position);
                        LoadImageManager.loadImageAsync(Uri.parse(uri), viewHolder.imgPhoto, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                // A null uri clears both the image and the tag, so a recycled tile does not show
                // another row's photo.
                viewHolder.imgPhoto.setTag(null);
                viewHolder.imgPhoto.setImageDrawable(null);
            }

            viewHolder.container.setOnClickListener(v -> {
                Bundle args = new Bundle();
                // The fields are read at tap time, not bind time. For example, with isEditable
                // true and isHideEdit false, a null uri gives "add" and a set uri gives "edit";
                // any other combination gives "browse".
                if (isEditable && !isHideEdit) {
                    if (uri == null)
                        args.putString("action", "add");
                    else
                        args.putString("action", "edit");
                } else {
                    args.putString("action", "browse");
                }
                // "pos" is the position captured at this bind.
                args.putInt("pos",position);
                event.onRowBtnClick(v, IncidentImageRow.this, args);
            });

            // Hidden by default; it reappears only in the position 0 editable branch below.
            viewHolder.imgAddPhoto.setVisibility(View.GONE);

            // Browse mode hides both labels and returns before the cover and edit handling.
            if (isHideEdit) {
                viewHolder.textAction.setVisibility(View.GONE);
                viewHolder.textCover.setVisibility(View.GONE);
                return;
            }

            if (isCover) {
                viewHolder.textCover.setVisibility(View.VISIBLE);
            } else
                viewHolder.textCover.setVisibility(View.GONE);
            if (isEditable) {
                viewHolder.textAction.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the label's space in the layout, whereas GONE would remove it.
                viewHolder.textAction.setVisibility(View.INVISIBLE);
            }
            // In edit mode, position 0 acts as the add slot. Its image is cleared even if a uri
            // was loaded above, the add icon is shown, and the label becomes the add-new text.
            // Other editable positions get the edit label and icon.
            if (position == 0 && isEditable) {
                viewHolder.imgPhoto.setTag(null);
                viewHolder.imgPhoto.setImageDrawable(null);
                viewHolder.imgAddPhoto.setVisibility(View.VISIBLE);
                viewHolder.textAction.setText(App.appContext.getString(R.string.TXT_INCIDENT_Add_New));
                viewHolder.textAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_btn_add_add_new, 0, 0, 0);
            } else if (isEditable) {
                viewHolder.textAction.setText(App.appContext.getString(R.string.TXT_APP_Edit));
                viewHolder.textAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_btn_add_edit, 0, 0, 0);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * An inner, non-static holder. The image view's scale type and bounds are set once here, not
     * on each bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView imgPhoto;
        public View imgAddPhoto;
        public TextView textAction;
        public View textCover;
        public ViewHolder(View rowView) {
            super(rowView);
            container = rowView;
            imgPhoto = rowView.findViewById(R.id.imgPhoto);
            imgAddPhoto = rowView.findViewById(R.id.imgAddPhoto);
            imgPhoto.setAdjustViewBounds(true);
            imgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            textAction = rowView.findViewById(R.id.textAction);
            textCover = rowView.findViewById(R.id.textCover);
        }
    }
}
