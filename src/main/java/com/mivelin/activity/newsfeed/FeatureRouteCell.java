/*
 * Binds a featured-route NewsFeed entry to a RecyclerView row: the cover picture, route title,
 * location, duration, distance, marker count, difficulty image, the creator's circular avatar and
 * a "created by" line with the creator's name coloured. The steps match the featured-record row,
 * except that the creator line uses only the name and no timestamp. Empty source fields clear
 * their text views, so a recycled holder is fully overwritten on every bind. A tap on the row
 * passes the NewsFeed to the Callback set through setCallback.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.NewsFeed;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class FeatureRouteCell extends BaseRecyclerRow {

    NewsFeed newsFeed;

    public FeatureRouteCell(NewsFeed newsFeed) {
        this.newsFeed = newsFeed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsfeed_feature_route, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder viewHolder, int index, BaseRecyclerEvent actionDelegate) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // Mapping an empty picture to null avoids Picasso's empty-path rejection. A null load
        // cancels any earlier request for this view and clears it.
        Picasso.with(holder.rootView.getContext()).load(TextUtils.isEmpty(newsFeed.picture) ? null : newsFeed.picture).into(holder.imageView);

        if (!TextUtils.isEmpty(newsFeed.title)) {
            holder.routeTitleView.setText(newsFeed.title);
        } else {
            holder.routeTitleView.setText("");
        }
        // Location, duration and distance each test the raw field for emptiness but display the
        // value from its getter.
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
        // The marker count is displayed as stored, with no getter in between.
        if (!TextUtils.isEmpty(newsFeed.markers)) {
            holder.routeMarkerNumView.setText(newsFeed.markers);
        } else {
            holder.routeMarkerNumView.setText("");
        }
        // The avatar is loaded without an emptiness check and is cropped to a circle.
        Picasso.with(holder.rootView.getContext()).load(newsFeed.getAvator()).transform(new CropCircleTransformation()).into(holder.avatarView);
        // The creator line appears whenever a name is present, and only the name goes into the
        // text.
        if (!TextUtils.isEmpty(newsFeed.name)) {
            String createMsg = String.format(App.appContext.getString(R.string.TXT_NEWS_Create_By_Msg), newsFeed.name);
            Spannable spannable = new SpannableString(createMsg);
            // The span covers the first occurrence of the name in the formatted text. For example,
            // a 5-character name that starts after a 10-character prefix colours indices 10 to 15,
            // with the end exclusive. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
            // out of the colour.
            spannable.setSpan(new ForegroundColorSpan(App.me.getResources().getColor(R.color.color_white_blue)), createMsg.indexOf(newsFeed.name), createMsg.indexOf(newsFeed.name)+newsFeed.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.updateMsgView.setText(spannable);
        } else {
            holder.updateMsgView.setText("");
        }
        // The difficulty drawable is set on every bind, so a recycled holder never keeps the
        // previous route's image.
        holder.routeStarNumView.setImageResource(newsFeed.getDifficultyDrawable());

        // The listener is replaced on every bind, so a tap reports the NewsFeed bound most
        // recently.
        holder.rootView.setOnClickListener((v) -> {
            callback.onCellClicked(newsFeed);
        });
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView avatarView;
        private TextView updateMsgView;
        private LinearLayout routeDetailPanel;

        private ImageView imageView, routeStarNumView;
        private TextView routeTitleView, routeLocationView, routeMarkerNumView, routeDistanceView, routeDurationView;

        /**
         * Resolves every child view once when the layout is inflated, and bindViewHolderData
         * reuses the references on each later bind.
         */
        public ViewHolder(View view) {
            super(view);
            rootView = view;
            this.avatarView = (ImageView) view.findViewById(R.id.avatarView);
            this.updateMsgView = (TextView) view.findViewById(R.id.updateMsgView);
            this.routeDetailPanel = (LinearLayout) view.findViewById(R.id.routeDetailPanel);

            this.routeTitleView = (TextView) view.findViewById(R.id.routeTitleView);
            this.routeLocationView = (TextView) view.findViewById(R.id.routeLocationView);
            this.routeMarkerNumView = (TextView) view.findViewById(R.id.routeMarkerNumView);
            this.routeDistanceView = (TextView) view.findViewById(R.id.routeDistanceView);
            this.routeDurationView = (TextView) view.findViewById(R.id.routeDurationView);
            this.routeStarNumView = (ImageView) view.findViewById(R.id.routeStarNumView);
            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.updateMsgView = (TextView) view.findViewById(R.id.updateMsgView);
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
