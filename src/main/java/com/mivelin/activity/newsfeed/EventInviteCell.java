/*
 * Binds an event-invite NewsFeed entry to a RecyclerView row: the invite message, the inviter's
 * circular avatar, the event thumbnail, date, title and location, and a horizontal strip of
 * avatars and names for the members who are going. bindViewHolderData rebuilds that strip from
 * getGoingMembers on every bind and caps it at the number of 59dp slots that fit the screen width,
 * while the going-count text shows getNumOfGoingMembers. A tap on the row passes the NewsFeed to
 * the Callback set through setCallback.
 */
package com.mivelin.activity.newsfeed;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.mivelin.model.User;
import com.mivelin.util.AppUtils;

import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class EventInviteCell extends BaseRecyclerRow {

    private NewsFeed newsFeed;

    public EventInviteCell(NewsFeed newsFeed) {
        this.newsFeed = newsFeed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_newsfeed_invite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder viewHolder, int index, BaseRecyclerEvent actionDelegate) {
        ViewHolder holder = (ViewHolder) viewHolder;
        final Context context = holder.rootView.getContext();

        // Appending an empty string makes the argument a String, so a null name is formatted as
        // the text null.
        String inviteMsg = String.format(context.getString(R.string.TXT_NEWS_Invite_Msg), newsFeed.name+"");
        holder.inviteMsgView.setText(inviteMsg);
        // Avatar, thumbnail, date and location are set when their source is non-empty and cleared
        // otherwise. Picasso rejects an empty path.
        if (!TextUtils.isEmpty(newsFeed.getAvator())) {
            Picasso.with(context).load(newsFeed.getAvator()).transform(new CropCircleTransformation()).into(holder.avatarView);
        } else {
            // Cancelling first stops a load started by an earlier bind of this recycled holder
            // from landing in the view after it has been cleared.
            Picasso.with(context).cancelRequest(holder.avatarView);
            holder.avatarView.setImageDrawable(null);
        }
        if (!TextUtils.isEmpty(newsFeed.getEventThumbPhoto())) {
            Picasso.with(context).load(newsFeed.getEventThumbPhoto()).into(holder.imgMap);
        } else {
            Picasso.with(context).cancelRequest(holder.imgMap);
            holder.imgMap.setImageDrawable(null);
        }
        // recordStartTime decides whether a date is shown, but the displayed text comes from
        // getStartTime(). Setting null text in the else branch clears whatever a previous bind
        // left in the recycled view.
        if (!TextUtils.isEmpty(newsFeed.recordStartTime)) {
            holder.dateView.setText(newsFeed.getStartTime());
        } else {
            holder.dateView.setText(null);
        }
        holder.titleView.setText(newsFeed.eventTitle);
        if (!TextUtils.isEmpty(newsFeed.districts)) {
            holder.locationView.setText(newsFeed.getDistricts());
        } else {
            holder.locationView.setText(null);
        }

        // The strip is built from scratch on every bind, so panels left by a previous item in this
        // recycled holder have to be removed first.
        holder.goingContainerView.removeAllViews();
        final int defaultLeftPadding = App.dpToPx(23);
        int userImgWidth = App.dpToPx(36);
        // how many avatars fit across the screen
        int maximumAvatars = AppUtils.getScreenWidthPixels(App.me) / (defaultLeftPadding+userImgWidth);

        List<User> users = newsFeed.getGoingMembers();
        // The count shown in the text comes from getNumOfGoingMembers, not from the size of the
        // users list.
        int size = newsFeed.getNumOfGoingMembers();
        String goingMsg = String.format(App.appContext.getString(R.string.TXT_EVENT_GOING_Msg), size+"");
        holder.goingView.setText(goingMsg);

        // Example: if dpToPx gives 69 px for 23dp and 108 px for 36dp on a 1080 px wide screen,
        // maximumAvatars is 1080 / 177 = 6. Ten going members then show 6 avatars while the text
        // still says 10, and with 0 members the loop does not run.
        int shownMembers = Math.min(size, maximumAvatars);
        for (int i=0; i<shownMembers; i++) {
            Context ctx = holder.rootView.getContext();
            final LinearLayout userPanel = new LinearLayout(ctx);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The last panel gets an 8dp right margin instead of the 23dp gap used between panels,
            // so the strip does not end with a wide gap.
            if (i == shownMembers-1) {
                llp.setMargins(0, 0, App.dpToPx(8), 0);
            } else {
                llp.setMargins(0, 0, defaultLeftPadding, 0);
            }
            userPanel.setLayoutParams(llp);
            userPanel.setGravity(Gravity.CENTER);
            userPanel.setOrientation(LinearLayout.VERTICAL);

            final ImageView userImg = new ImageView(ctx);
            // The member's userId is stored on the avatar view as its tag.
            userImg.setTag(users.get(i).userId);
            // The avatar is 36dp square, the same userImgWidth that went into computing
            // maximumAvatars.
            userImg.setLayoutParams(new LinearLayout.LayoutParams(userImgWidth, userImgWidth));
            userPanel.addView(userImg);
            Picasso.with(ctx).load(users.get(i).getAvator()).transform(new CropCircleTransformation()).into(userImg);

            TextView userName = new TextView(ctx);
            // The label is fixed at 42dp wide, kept to one line and ellipsized at the end, so a
            // long name is cut off instead of widening its panel.
            userName.setLayoutParams(new LinearLayout.LayoutParams(App.dpToPx(42), ViewGroup.LayoutParams.WRAP_CONTENT));
            userName.setTextSize(10);
            userName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            userName.setMaxLines(1);
            userName.setEllipsize(TextUtils.TruncateAt.END);
            userName.setText(users.get(i).name);
            userPanel.addView(userName);

            holder.goingContainerView.addView(userPanel);
        }


        // Each bind replaces the listener, so a tap reports the NewsFeed this holder currently
        // shows.
        holder.rootView.setOnClickListener((v) -> {
            callback.onCellClicked(newsFeed);
        });
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView avatarView, imgMap;
        private TextView inviteMsgView, titleView, dateView, locationView, goingView;
        private LinearLayout goingContainerView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            this.avatarView = (ImageView) view.findViewById(R.id.avatarView);
            this.inviteMsgView = (TextView) view.findViewById(R.id.inviteMsgView);
            this.titleView = (TextView) view.findViewById(R.id.titleView);
            this.dateView = (TextView) view.findViewById(R.id.dateView);
            this.locationView = (TextView) view.findViewById(R.id.locationView);
            this.goingView = (TextView) view.findViewById(R.id.goingView);
            this.goingContainerView = (LinearLayout) view.findViewById(R.id.goingContainerView);
            this.imgMap = (ImageView) view.findViewById(R.id.imgMap);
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
