/*
 * Binds one news-feed article to a RecyclerView row. onCreateViewHolder inflates the article
 * layout and caches its child views in ViewHolder, and bindViewHolderData fills in the picture,
 * title and message from the NewsFeed given to the constructor. A tap anywhere on the row hands
 * that NewsFeed to the Callback registered through setCallback, so setCallback has to be called
 * before the row can be clicked.
 */
package com.mivelin.activity.newsfeed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.model.NewsFeed;

public class ArticleCell extends BaseRecyclerRow {

    private NewsFeed newsFeed;

    public ArticleCell(NewsFeed newsFeed) {
        this.newsFeed = newsFeed;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsfeed_article, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder viewHolder, int index, BaseRecyclerEvent actionDelegate) {
        // The cast relies on the holder having been created by this row's own onCreateViewHolder.
        ViewHolder holder = (ViewHolder) viewHolder;
        final Context context = holder.rootView.getContext();

        // An empty or null picture hides the image and drops its drawable, so a recycled holder
        // does not keep showing the previous article's picture. A non-empty one sets the view
        // visible again, because an earlier bind may have hidden it.
        if (TextUtils.isEmpty(newsFeed.picture)) {
            holder.imageView.setVisibility(View.GONE);
            holder.imageView.setImageDrawable(null);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(newsFeed.picture).into(holder.imageView);
        }
        holder.titleView.setText(newsFeed.title);
        holder.descpView.setText(newsFeed.message);

        // The listener is replaced on every bind, so a recycled holder reports the NewsFeed it
        // currently shows.
        holder.rootView.setOnClickListener((v) -> {
            callback.onCellClicked(newsFeed);
        });
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView imageView;
        private TextView titleView, descpView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.titleView = (TextView) view.findViewById(R.id.titleView);
            this.descpView = (TextView) view.findViewById(R.id.descpView);
        }
    }

    private Callback callback;

    public interface Callback {
        void onCellClicked(NewsFeed newsFeed);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
