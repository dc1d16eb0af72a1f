/*
 * Binds a featured-record NewsFeed entry to a RecyclerView row. The row shows the cover picture,
 * route title, location, duration, distance, marker count and difficulty image, plus a line naming
 * the creator and the creation time with the name coloured. Each text field falls back to an empty
 * string when its source is empty, so every bind overwrites a recycled holder completely. A tap on
 * the row passes the NewsFeed to the Callback set through setCallback.
 */
package com.mivelin.activity.newsfeed;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.mivelin.model.NewsFeed;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class FeatureRecordCell extends BaseRecyclerRow {

    NewsFeed newsFeed;

    public FeatureRecordCell(NewsFeed newsFeed) {
        this.newsFeed = newsFeed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsfeed_feature_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder viewHolder, int index, BaseRecyclerEvent actionDelegate) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // An empty picture is turned into null because Picasso rejects an empty path. Loading null
        // makes Picasso cancel any earlier request for the view and clear it instead of throwing.
        Picasso.with(holder.rootView.getContext()).load(TextUtils.isEmpty(newsFeed.picture) ? null : newsFeed.picture).into(holder.imageView);

        if (!TextUtils.isEmpty(newsFeed.title)) {
            holder.routeTitleView.setText(newsFeed.title);
        } else {
            holder.routeTitleView.setText("");
        }
        if (!TextUtils.isEmpty(newsFeed.districts)) {
            holder.routeLocationView.setText(newsFeed.getDistricts());
        } else {
            holder.routeLocationView.setText("");
        }
        if (!TextUtils.isEmpty(newsFeed.duration)) {
            holder.routeDurationView.setText(newsFeed.getDuration());
        } else {
            holder.routeDurationView.setText("");
        }
        if (!TextUtils.isEmpty(newsFeed.distance)) {
            holder.routeDistanceView.setText(newsFeed.getDistance());
        } else {
            holder.routeDistanceView.setText("");
        }
        if (!TextUtils.isEmpty(newsFeed.markers)) {
            // The marker count is shown as stored, without going through a getter as distance and
            // duration do.
            holder.routeMarkerNumView.setText(newsFeed.markers);
        } else {
            holder.routeMarkerNumView.setText("");
        }
        // The creator avatar is loaded straight from getAvator() and cropped to a circle.
        Picasso.with(holder.rootView.getContext()).load(newsFeed.getAvator()).transform(new CropCircleTransformation()).into(holder.avatarView);
        // The message needs both the name and the creation time. If either is empty, the line is
        // blanked instead of showing a partial sentence.
        if (!TextUtils.isEmpty(newsFeed.name) && !TextUtils.isEmpty(newsFeed.recordCreateTime)) {
            String createMsg = String.format(App.appContext.getString(R.string.TXT_NEWS_Record_Msg), newsFeed.name, App.me.formatTimestampShort(newsFeed.recordCreateTime));
            Spannable spannable = new SpannableString(createMsg);
            // The colour span starts at the first place the name occurs in the formatted text and
            // runs for name.length() characters. For example, a 4-character name found at index 0
            // colours characters 0 to 3, because the end index 4 is exclusive.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from taking the colour.
            spannable.setSpan(new ForegroundColorSpan(App.me.getResources().getColor(R.color.color_white_blue)), createMsg.indexOf(newsFeed.name), createMsg.indexOf(newsFeed.name)+newsFeed.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.recordMsgView.setText(spannable);
        } else {
            holder.recordMsgView.setText("");
        }
        // The difficulty drawable is set unconditionally, so a recycled holder always shows the
        // image that the current NewsFeed returns.
        holder.routeStarNumView.setImageResource(newsFeed.getDifficultyDrawable());

        // Each bind replaces the click listener, so a tap reports the NewsFeed this holder
        // currently shows.
        holder.rootView.setOnClickListener((v) -> {
            callback.onCellClicked(newsFeed);
        });
    }

    /**
     * Holds the row's child views so that bindViewHolderData can reach them without repeated
     * findViewById calls.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView imageView, routeStarNumView, avatarView;
        private TextView routeTitleView, routeLocationView, routeMarkerNumView, routeDistanceView, routeDurationView, recordMsgView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.routeTitleView = (TextView) view.findViewById(R.id.routeTitleView);
            this.routeLocationView = (TextView) view.findViewById(R.id.routeLocationView);
            this.routeMarkerNumView = (TextView) view.findViewById(R.id.routeMarkerNumView);
            this.routeDistanceView = (TextView) view.findViewById(R.id.routeDistanceView);
            this.routeDurationView = (TextView) view.findViewById(R.id.routeDurationView);
            this.routeStarNumView = (ImageView) view.findViewById(R.id.routeStarNumView);
            this.avatarView = (ImageView) view.findViewById(R.id.avatarView);
            this.recordMsgView = (TextView) view.findViewById(R.id.recordMsgView);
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
