/*
 * Draws the dashboard header for the signed-in user: avatar, total distance, calories, activity
 * count, hours, pace and a settings button. Each bind reads the current user from UserManager, so
 * the row shows whatever user is stored at that moment. With no user it shows a 00.00 distance and
 * hides the details block. Taps on the avatar and the settings button go out through the
 * BaseRecyclerEvent as the goProfile and goToSettingsPage actions.
 */
package com.mivelin.listrow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.manager.UserManager;
import com.mivelin.model.User;
import com.mivelin.util.AppImageLoader;

public class DashBoardMeRow extends BaseRecyclerRow {

    public DashBoardMeRow() {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_dashboard_me, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder holder, final int position, final BaseRecyclerEvent event) {
        ViewHolder vh = (ViewHolder) holder;
        User u = UserManager.getUser();
        // With no user, only the distance text and the details visibility are reset; the avatar
        // and any listeners set by an earlier bind of a recycled holder stay as they were.
        if (u == null) {
            vh.totalDistanceView.setText("00.00");
            vh.userDetailLayoutView.setVisibility(View.GONE);
        } else {
            // Calls UserManager.getUser() again instead of using u; the two match unless the
            // stored user changes between calls.
            if (UserManager.getUser().isAvatorAvailable()) {
                AppImageLoader.loadImgCircle(UserManager.getUser().getAvator(), vh.userImgView);

            } else {
                vh.userImgView.setImageResource(R.drawable.as_ic_browse_no_profile_pic);
            }
            vh.userImgView.setOnClickListener(v -> {
                Bundle data = new Bundle();
                data.putString("action", "goProfile");
                // this inside the lambda is the DashBoardMeRow, passed on as the row that was
                // tapped.
                event.onRowBtnClick(v, this, data);
            });

            vh.userDetailLayoutView.setVisibility(View.VISIBLE);
            vh.totalDistanceView.setText(u.getDistance());
            // Each stat is set first and then checked: an empty result, for example getDistance()
            // returning "", is shown as "0".
            if (vh.totalDistanceView.getText().length() == 0) {
                vh.totalDistanceView.setText("0");
            }
            vh.caloriesView.setText(u.totalCalories);
            if (vh.caloriesView.getText().length() == 0) {
                vh.caloriesView.setText("0");
            }
            // Unlike the other stats, the count gets no "0" fallback, so an empty totalActivities
            // is shown blank.
            vh.countView.setText(u.totalActivities);
            vh.durationView.setText(u.getTotalHour());
            if (vh.durationView.getText().length() == 0) {
                vh.durationView.setText("0");
            }
            vh.paceView.setText(u.getPace());
            if (vh.paceView.getText().length() == 0) {
                vh.paceView.setText("0");
            }

            vh.settingView.setOnClickListener(v -> {
                Bundle data = new Bundle();
                data.putString("action", "goToSettingsPage");
                event.onRowBtnClick(v, this, data);
            });
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView userImgView;
        TextView totalDistanceView;
        TextView caloriesView;
        TextView countView;
        TextView durationView;
        TextView paceView;
        View userDetailLayoutView;
        ImageView settingView;

        public ViewHolder(View itemView) {
            super(itemView);

            totalDistanceView = (TextView) itemView.findViewById(R.id.totalDistanceView);
            caloriesView = (TextView) itemView.findViewById(R.id.caloriesView);
            countView = (TextView) itemView.findViewById(R.id.countView);
            durationView = (TextView) itemView.findViewById(R.id.durationView);
            paceView = (TextView) itemView.findViewById(R.id.paceView);

            userDetailLayoutView = itemView.findViewById(R.id.layoutUserDetail);
            userImgView = (ImageView) itemView.findViewById(R.id.userImgView);
            settingView = (ImageView) itemView.findViewById(R.id.settingView);
        }
    }
}
