/*
 * Renders one list entry for either a Route or a TrackingActivity, chosen by the runtime type of
 * the target given to the constructor; any other type leaves the holder unbound. bindRoute and
 * bindRecord fill the same holder views differently: the date is shown only for records, the
 * editor-choice badge only for routes, and the difficulty icon is aligned to the start or the end.
 * Both attach click handlers that hand action bundles to the BaseRecyclerEvent. Thumbnails load
 * through Picasso, and setForPickRoute and useUploadingIcon take effect only if called before
 * binding.
 */
package com.mivelin.listrow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.Route;
import com.mivelin.model.TrackingActivity;
import com.mivelin.util.Common;
import com.mivelin.widget.CommonDialog;

public class RouteRow extends BaseRecyclerRow {
    public enum Tab { MY_ROUTES, BOOKMARKED }
    
    private Object target;
    private Context context;
    // This is used to judge whether need to show a failed image if loading image is failed 
    private boolean useUploadingIcon = true;
    /**
     * When true, tapping an uploaded route returns it as a selection with its adapter position
     * instead of opening its details.
     */
    private boolean forPickRoute;

    public RouteRow(Object target) {
        super();
        this.target = target;
    }
    
    /**
     * With false, the route thumbnail loads with no error fallback, so a failed load leaves the
     * image empty.
     */
    public void useUploadingIcon (boolean use) {
        this.useUploadingIcon = use;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        this.context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_route, parent, false);
        return new RouteRow.ViewHolder(v);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {
        ViewHolder vHolder = (ViewHolder) holder;

        if (this.target instanceof Route) {
            bindRoute(vHolder, (Route) target, event, position);
        } else if (this.target instanceof TrackingActivity) {
            bindRecord(vHolder, (TrackingActivity) target, event);
        }
    }

    void bindRoute(ViewHolder holder, Route _target, BaseRecyclerEvent event, int position) {
        // A null or empty districts value falls back to the "not available" string.
        if (_target.districts != null && _target.districts.length() > 0) {
            holder.textLocation.setText(_target.getDistricts());
        } else {
            holder.textLocation.setText(App.appContext.getString(R.string.TXT_APP_NA));
        }

        holder.textMarkerNum.setText(_target.markers);

        holder.textMarkerNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.as_ic_browse_poi, 0, 0, 0);

        holder.textTitle.setText(_target.title);
        holder.textDate.setText(_target.getStartTime());

        // Joins the distance and the app-formatted estimated duration with three spaces.
        holder.textDesc.setText(_target.getDistance() + "   " + App.me.formatRouteListDuration(_target.estDuration.longValue()));

        // Only routes whose status matches STATUS_SERVER_RECORD, ignoring case, react to a tap;
        // all other routes show a still-uploading toast.
        holder.layoutContent.setOnClickListener(v -> {
            if (_target.status.equalsIgnoreCase(Route.STATUS_SERVER_RECORD)) {
                Bundle bundle = new Bundle();
                if (forPickRoute) {
                    bundle.putString("action", "selectRoute");
                    // The position is read at tap time rather than taken from the bound position,
                    // so it reflects moves made since binding. It can be RecyclerView.NO_POSITION
                    // (-1) if the row has been removed.
                    bundle.putInt("pos", holder.getAdapterPosition());
                    bundle.putSerializable("route", _target);
                    event.onRowBtnClick(v, this, bundle);
                } else {
                    bundle.putString("action", "goRouteDetail");
                    // The detail path passes the route as a Gson JSON string, whereas the pick
                    // path passes it as a Serializable.
                    bundle.putString("target", new Gson().toJson(_target));
                    event.onRowBtnClick(v, this, bundle);
                }
            } else {
                Toast.makeText(App.me, App.appContext.getString(R.string.TXT_MSG_This_Record_Is_Still_Uploading), Toast.LENGTH_SHORT).show();
            }
        });

        // Route rows always hide the date, and bindRecord shows it again for records that share
        // this holder type.
        holder.textDate.setVisibility(View.GONE);

        if (_target.isEditorChoice()) {
            holder.editorChoiceView.setVisibility(View.VISIBLE);
        } else {
            holder.editorChoiceView.setVisibility(View.GONE);
        }

        // Restores the scale type captured from the layout, because the error fallback switches it
        // to CENTER and holders are reused.
        holder.img.setScaleType(holder.imgScaleType);
        if (_target.serverKey != null) {
            if (useUploadingIcon) {
                // Clearing first keeps the previous row's picture from showing while the new
                // thumbnail loads.
                holder.img.setImageDrawable(null);
                Picasso.with(holder.img.getContext())
                        .load(_target.getThumbPhoto())
                        .into(holder.img, new Callback() {
                            @Override
                            public void onSuccess() {}
        
                            @Override
                            public void onError() {
                                // If the thumbnail fails to load, the user's own route gets the
                                // uploading image and any other route gets the failed-thumbnail
                                // image.
                                if (_target.isMyRoute()) {
                                    holder.img.setScaleType(ImageView.ScaleType.CENTER);
                                    holder.img.setImageResource(R.drawable.as_uploading_slide);
                                } else {
                                    holder.img.setScaleType(ImageView.ScaleType.CENTER);
                                    holder.img.setImageResource(R.drawable.as_failed_thumbnail);
                                }
                            }
                        });
            } else {
                holder.img.setImageDrawable(null);
                Picasso.with(holder.img.getContext())
                        .load(_target.getThumbPhoto())
                        .into(holder.img);
            }
        } else {
            // Cancelling any pending request keeps a late image from an earlier binding from
            // replacing the placeholder.
            Picasso.with(holder.img.getContext()).cancelRequest(holder.img);
            holder.img.setImageResource(R.drawable.as_ic_browse_no_map);
        }

        holder.imgDiff.setImageResource(_target.getDifficultyDrawable(0));
        // Difficulty is aligned to the start for routes; bindRecord aligns it to the end.
        holder.imgDiff.setScaleType(ImageView.ScaleType.FIT_START);

        // The indicator marks any route whose status is not yet the server-record status.
        if (!_target.status.equalsIgnoreCase(Route.STATUS_SERVER_RECORD)) {
            holder.imgIndicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.imgIndicatorView.setVisibility(View.GONE);
        }
    }

    void bindRecord(ViewHolder holder, TrackingActivity _target, BaseRecyclerEvent event) {
        // The emptiness check uses the district field, but the text comes from getDistricts.
        if (_target.district != null && _target.district.length() > 0) {
            holder.textLocation.setText(_target.getDistricts());
        } else {
            holder.textLocation.setText(App.appContext.getString(R.string.TXT_APP_NA));
        }

        holder.textMarkerNum.setText(_target.markers);

        holder.textDate.setText(_target.getStartTime());
        holder.textTitle.setText(_target.title);
        holder.textDesc.setText(_target.getDistance() + "   " + App.me.formatTrackingListDuration(_target.duration.longValue()));

        holder.layoutContent.setOnClickListener(v -> {
            // Tapping a record not yet on the server offers a re-upload. Confirming sends
            // "reUpload" with the generated id as a string and closes the dialog, while cancelling
            // only closes it.
            if (!_target.status.equalsIgnoreCase(Route.STATUS_SERVER_RECORD)) {
                CommonDialog dialog = new CommonDialog(holder.layoutContent.getContext());
                dialog.setContent(R.string.TXT_DASHBOARD_Reupload_Activity);
                dialog.setLeftButton(R.string.TXT_APP_Cancel, v1 -> {
                    dialog.dismiss();
                });
                dialog.setRightButton(R.string.TXT_TRACK_Photos_Reupload, v1 -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "reUpload");
                    bundle.putString("targetId", "" + _target.getGeneratedId());
                    event.onRowBtnClick(v1, this, bundle);
                    dialog.dismiss();
                });
                dialog.show();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("action", "goTrackDetail");
                // An uploaded record is passed as a Serializable under "target" to open its track
                // detail.
                bundle.putSerializable("target", _target);
                event.onRowBtnClick(v, this, bundle);
            }
        });

        holder.img.setScaleType(holder.imgScaleType);
        // TextUtils.isEmpty treats an empty serverKey as missing too, whereas bindRoute checks
        // only for null.
        if (!TextUtils.isEmpty(_target.serverKey)) {
            // Logs the title, the image view's hash and the key to trace which recycled view
            // receives which thumbnail.
            Common.d("[IMG] bindRecord: " + _target.title + ":" + holder.img.hashCode() + ":" + _target.serverKey);
            holder.img.setImageDrawable(null);
            Picasso.with(holder.img.getContext())
                    .load(_target.getThumbPhoto())
                    .into(holder.img);
        } else {
            Picasso.with(holder.img.getContext()).cancelRequest(holder.img);
            holder.img.setImageResource(R.drawable.as_ic_browse_no_map);
        }

        // Set explicitly because bindRoute hides both views on holders of the same type.
        holder.textDate.setVisibility(View.VISIBLE);
        holder.editorChoiceView.setVisibility(View.GONE);

        holder.imgDiff.setImageResource(_target.getDifficultyDrawable(0));
        holder.imgDiff.setScaleType(ImageView.ScaleType.FIT_END);

        // Compares against TrackingActivity's own server-record constant, where the click handler
        // above uses Route's.
        if (!_target.status.equalsIgnoreCase(TrackingActivity.STATUS_SERVER_RECORD)) {
            holder.imgIndicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.imgIndicatorView.setVisibility(View.GONE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        ImageView imgDiff;
        TextView textTitle;
        TextView textDate;
        TextView textLocation;
        TextView textDesc;
        ImageView imgIndicatorView;
        LinearLayout layoutContent;
        TextView textMarkerNum;
        TextView editorChoiceView;
        /**
         * The layout's original scale type, saved once so each bind can undo the CENTER set by the
         * error fallback.
         */
        ImageView.ScaleType imgScaleType;

        public ViewHolder(View v) {
            super(v);
            img = v.findViewById(R.id.img);
            imgScaleType = img.getScaleType();
            imgDiff = v.findViewById(R.id.imgDiff);
            textTitle = v.findViewById(R.id.textTitle);
            textDate = v.findViewById(R.id.textDate);
            textLocation = v.findViewById(R.id.textLocation);
            textDesc = v.findViewById(R.id.textDesc);
            imgIndicatorView = v.findViewById(R.id.imgIndicatorView);
            layoutContent = v.findViewById(R.id.layoutContent);
            textMarkerNum = v.findViewById(R.id.textMarkerNum);
            editorChoiceView = v.findViewById(R.id.editorChoiceView);
        }
    }

    /**
     * Call this before the row is bound; the value is read only inside the click handler set up in
     * bindRoute.
     */
    public void setForPickRoute(boolean forPickRoute) {
        this.forPickRoute = forPickRoute;
    }
}
