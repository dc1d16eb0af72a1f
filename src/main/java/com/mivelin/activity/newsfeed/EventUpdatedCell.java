/*
 * Binds an event-update NewsFeed entry to a RecyclerView row: a message naming who updated the
 * event, with their circular avatar, followed by the event's date, title, location, picture and
 * duration. Each text field is filled from the NewsFeed when its source field is non-empty and set
 * to an empty string otherwise, so a recycled holder does not keep text from a previous entry. A
 * tap on the row passes the NewsFeed to the Callback set through setCallback.
 */
package com.mivelin.activity.newsfeed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.NewsFeed;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class EventUpdatedCell extends BaseRecyclerRow {

    NewsFeed newsFeed;

    public EventUpdatedCell(NewsFeed newsFeed) {
        this.newsFeed = newsFeed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsfeed_event_updated, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder viewHolder, int index, BaseRecyclerEvent actionDelegate) {
        // The cast relies on the holder having come from this row's onCreateViewHolder.
        ViewHolder holder = (ViewHolder) viewHolder;

        // message and avatar
        String updateMsg = String.format(holder.rootView.getContext().getString(R.string.TXT_NEWS_Updated_Event_Msg), newsFeed.name);
        holder.updateMsgView.setText(updateMsg);
        // The avatar is cropped to a circle by CropCircleTransformation before Picasso sets it on
        // the view.
        Picasso.with(holder.rootView.getContext()).load(newsFeed.getAvator()).transform(new CropCircleTransformation()).into(holder.avatarView);
        // event detail
        if (!TextUtils.isEmpty(newsFeed.recordStartTime)) {
            // The empty check is on the raw recordStartTime field, while the date text comes from
            // getStartTime().
            holder.dateView.setText(newsFeed.getStartTime());
        } else {
            holder.dateView.setText("");
        }
        if (!TextUtils.isEmpty(newsFeed.eventTitle)) {
            holder.titleView.setText(newsFeed.eventTitle);
        } else {
            holder.titleView.setText("");
        }
        if (!TextUtils.isEmpty(newsFeed.districts)) {
            holder.locationView.setText(newsFeed.getDistricts());
        } else {
            holder.locationView.setText("");
        }

        // With no picture, the pending load is cancelled before the drawable is cleared, so an
        // earlier request for this recycled holder cannot fill the view afterwards.
        if (TextUtils.isEmpty(newsFeed.picture)) {
            Picasso.with(holder.rootView.getContext()).cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        } else {
            Picasso.with(holder.rootView.getContext()).load(newsFeed.picture).into(holder.imageView);
        }

        // Each bind replaces the click listener, so a tap reports the NewsFeed bound most
        // recently.
        holder.rootView.setOnClickListener((v) -> {
            callback.onCellClicked(newsFeed);
        });

        // Duration follows the same rule as the other text fields: the raw field is checked,
        // getDuration() supplies the text, and an empty string clears it.
        if (!TextUtils.isEmpty(newsFeed.duration)) {
            holder.durationView.setText(newsFeed.getDuration());
        } else {
            holder.durationView.setText("");
        }
    }

    /**
     * Looks up the row's child views once per inflated layout, so a rebind reuses these references
     * instead of searching the view tree again.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView avatarView;
        private TextView updateMsgView;
        private LinearLayout updatedEventView, viewUpdateView;

        private ImageView imageView;
        private TextView titleView, durationView, dateView, locationView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            this.avatarView = (ImageView) view.findViewById(R.id.avatarView);
            this.updateMsgView = (TextView) view.findViewById(R.id.updateMsgView);
            this.updatedEventView = (LinearLayout) view.findViewById(R.id.updatedEventView);
            this.viewUpdateView = (LinearLayout) view.findViewById(R.id.viewUpdateView);

            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.titleView = (TextView) view.findViewById(R.id.titleView);
            this.durationView = (TextView) view.findViewById(R.id.durationView);
            this.dateView = (TextView) view.findViewById(R.id.dateView);
            this.locationView = (TextView) view.findViewById(R.id.locationView);
        }
    }

    Callback callback;

    public interface Callback {
        void onCellClicked(NewsFeed newsFeed);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
