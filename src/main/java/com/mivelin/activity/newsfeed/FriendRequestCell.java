/*
 * Binds a friend-request NewsFeed entry to a RecyclerView row that shows the other user's avatar
 * and one of two messages, a sent-request text or an accepted-request text, each formatted with
 * the user's name. isSentRequestType() chooses between them, and the name inside the chosen text
 * gets its own colour and weight. A tap on the row passes the NewsFeed to the Callback set through
 * setCallback.
 */
package com.mivelin.activity.newsfeed;

import android.content.Context;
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
import com.mivelin.util.NRichText;

public class FriendRequestCell extends BaseRecyclerRow {

    private NewsFeed newsFeed;

    public FriendRequestCell(NewsFeed newsFeed) {
        this.newsFeed = newsFeed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsfeed_friend_request, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder viewHolder, int index, BaseRecyclerEvent actionDelegate) {
        ViewHolder holder = (ViewHolder) viewHolder;
        final Context context = holder.rootView.getContext();

        // Rebinding replaces the listener, so a tap reports the NewsFeed this holder currently
        // shows. Setting it before the views are filled has no effect on the display, because it
        // only runs on a later tap.
        holder.rootView.setOnClickListener((v) -> {
            callback.onCellClicked(newsFeed);
        });

		// Unlike the other news-feed rows, this avatar is loaded without a circle crop.
		Picasso.with(context).load(newsFeed.getAvator()).into(holder.avatarView);
        // Both messages are formatted on every bind, and isSentRequestType() then picks which one
        // is displayed.
        String sentMsg = String.format(context.getString(R.string.TXT_NEWS_Sent_Friend_Request_Msg), newsFeed.name);
        String acceptMsg = String.format(context.getString(R.string.TXT_NEWS_Accept_Friend_Request_Msg), newsFeed.name);
        // The rich text is built over the chosen message. matchFirst targets the first occurrence
        // of the name, which then gets COLOR_Blue and bold.
        NRichText text = NRichText.create(context, newsFeed.isSentRequestType() ? sentMsg : acceptMsg)
                .matchFirst(newsFeed.name).textColor(R.color.COLOR_Blue).bold();
        holder.msgView.setText(text);
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView avatarView;
        private TextView msgView;
        public ViewHolder(View view) {
            super(view);
            rootView = view;
            this.avatarView = (ImageView) view.findViewById(R.id.avatarView);
            this.msgView = (TextView) view.findViewById(R.id.msgView);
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
