/*
 * Builds the summary card for a recorded tracking activity. The constructor inflates the layout
 * and creates labels for times, distance, pace, duration, calories, districts and participants,
 * and a privacy label when privacy is set and UserManager.isUserValid(). It adds an elevation plot
 * and, when the activity has markers, a photo strip, then appends the card to viewGroup. setView
 * fills everything from the current target and must follow construction. Unlike the route card, it
 * recomputes marker urls on each call and passes them to the photo strip.
 */
package com.mivelin.widget.tracking;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivelin.R;
import com.mivelin.activity.browse.ElevationStatActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.browse.PhotoAllActivity;
import com.mivelin.app.App;
import com.mivelin.manager.ElevationPlotManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.util.AppImageLoader;
import com.mivelin.util.Common;
import com.mivelin.widget.labels.InfoLabelView;

import java.util.ArrayList;

public class TrackStatsView {
    public Context ctx;
    TrackingActivity target;
    public View self;

    TextView tv_title, tv_desc;
    TextView text_user;
    LinearLayout layout_container;  // container for info labels

    InfoLabelView startTimeInfo, endTimeInfo, distanceInfo, paceInfo,
            durationInfo, caloriesInfo, districtInfo, privateInfo, participantsInfo;
    ElevationPlotManager graph;
    MarkerPhotoView picView;
    ImageView img_user;
    View contentView;

    private TrackStatsView.Callback callback;

    public TrackStatsView(Context ctx, LinearLayout viewGroup, TrackingActivity target) {
        this.ctx = ctx;
        this.target = target;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent and attached to viewGroup only after all labels, the plot and
        // the photo strip are built.
        View view = inflater.inflate(R.layout.part_track_stats, null);
        contentView = view;

        tv_title = contentView.findViewById(R.id.tv_title);
        tv_desc = contentView.findViewById(R.id.tv_desc);
        img_user = contentView.findViewById(R.id.img_user);
        // Reads the target field at tap time. callback is null until setCallback runs, so it must
        // be set before the avatar can be tapped.
        img_user.setOnClickListener((v) -> {
            callback.onAvatarClick(this.target.ownerId);
        });
        text_user = contentView.findViewById(R.id.text_user);
        layout_container = contentView.findViewById(R.id.layout_container);

        // The start and end time labels have no hide logic in setView and always stay visible.
        startTimeInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_TRACK_Start_Time));
        startTimeInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        endTimeInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_TRACK_End_Time));
        endTimeInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        distanceInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_ROUTE_Distance));
        distanceInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        paceInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_TRACK_Avg_Pace));
        paceInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        durationInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_TRACK_Duration));
        durationInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        caloriesInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_TRACK_Calories));
        caloriesInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        districtInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_ROUTE_Districts));
        districtInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));

        // Unlike the route card, privacy is shown to any valid user, not only the owner. setView
        // repeats this same condition and also checks that privateInfo was created.
        if(target.privacy != null) {
            if (UserManager.isUserValid()) {
                privateInfo = new InfoLabelView(layout_container, ctx.getString(R.string.TXT_PLAN_Privacy));
                privateInfo.setBackgroundColor(App.me.getResources().getColor(R.color.COLOR_Blue_Ultra_Light));
            }
        }

        // Participants are always shown. setView fills the label from getParticipantsLabel with no
        // condition.
        participantsInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_TRACK_Number_Participants));
        participantsInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));

        // Sends the current target field, serialised by Gson, under the "trackingActivity" extra.
        graph = new ElevationPlotManager(layout_container, (v) -> {
            Intent i = new Intent(ctx, ElevationStatActivity.class);
            i.putExtra("trackingActivity",new Gson().toJson(this.target));
            ctx.startActivity(i);
        });

        // Built from the constructor argument. If that activity has no markers, picView stays
        // null, and markers appearing after updateTarget get no strip, since setView only
        // refreshes an existing one.
        ArrayList<String> urls = getMarkerUrls(target);
        if(urls.size() > 0) {
            // Fixed for the strip's lifetime and used to pick the uploading or failed placeholder.
            boolean createByMe = UserManager.getUser() != null && target.ownerId.equalsIgnoreCase(UserManager.getUser().userId);
            picView = new MarkerPhotoView(ctx, layout_container, urls, createByMe,
                    new MarkerPhotoView.MarkerPicViewCallback() {
                @Override
                public void onImageClicked(int pos) {
                    // Unlike the route card, no marker or activity JSON is attached. Only the
                    // isActivity flag and the tapped slot index are passed.
                    Intent intent = new Intent(ctx, PhotoActivity.class);
                    intent.putExtra("isActivity", true);
                    intent.putExtra("pos", pos);
                    ctx.startActivity(intent);
                }
                @Override
                public void onAllClicked() {
                    Intent intent = new Intent(ctx, PhotoAllActivity.class);
                    intent.putExtra("isActivity", true);
                    ctx.startActivity(intent);
                }
            });
            picView.setTitle(App.appContext.getString(R.string.TXT_MARKER_Markers));
        }
        viewGroup.addView(contentView);
        self = contentView;
    }

    /**
     * Each optional row is hidden when its value is null, empty or zero as tested below, and shown
     * otherwise, so repeated calls after updateTarget toggle rows both ways.
     */
    public void setView() {
        tv_title.setText(target.title);
        tv_desc.setText(target.description);

        // Set without any check, so these two rows are never hidden.
        startTimeInfo.setValue(target.getStartTimeInHour());
        endTimeInfo.setValue(target.getEndTimeInHour());

        // distance
        if(target.getDistance() == null || target.getDistance().length() == 0) {
            distanceInfo.getView().setVisibility(View.GONE);
        } else {
            distanceInfo.getView().setVisibility(View.VISIBLE);
            distanceInfo.setValue(target.getDistance());
        }

        // duration
        if(target.duration == null || target.duration == 0) {
            durationInfo.getView().setVisibility(View.GONE);
        } else {
            durationInfo.getView().setVisibility(View.VISIBLE);
            durationInfo.setValue("" + App.me.formatDurationInLongFormat(target.duration));
        }

        // pace
        if(target.getDistance() == null || target.getDistance().length() == 0
                || target.duration == null || target.duration == 0) {
            paceInfo.getView().setVisibility(View.GONE);
        } else {
            paceInfo.getView().setVisibility(View.VISIBLE);
            paceInfo.setValue(App.me.formatPace(target.trackingPace()));
        }

        // calories
        if(target.calories == null) {
            caloriesInfo.getView().setVisibility(View.GONE);
        } else {
            caloriesInfo.getView().setVisibility(View.VISIBLE);
            caloriesInfo.setValue("" + target.getCalories());
        }

        // district
        if(target.district == null || target.district.length() == 0) {
            districtInfo.getView().setVisibility(View.GONE);
        } else {
            districtInfo.getView().setVisibility(View.VISIBLE);
            districtInfo.setValue(target.getDistricts());
        }

        if(picView != null) {
            // Recomputed from the current target. Only the first six urls can appear, because the
            // slot count was fixed when the strip was built.
            picView.updateImages(getMarkerUrls(target));
            picView.setView();
        }

        // When the activity has no avatar, the current user's own avatar is used if the activity
        // is theirs and the user is valid and has one. Otherwise the default no-profile picture is
        // shown.
        if(Common.convertAllTypeToString(target.getAvator()).length() > 0) {
            AppImageLoader.loadImgCircle(target.getAvator(), img_user);
        } else {
            if(target.isMyActivity() && UserManager.isUserValid() && UserManager.getUser().isAvatorAvailable()) {
                AppImageLoader.loadImgCircle(UserManager.getUser().getAvator(), img_user);
            } else {
                img_user.setImageResource(R.drawable.as_ic_browse_no_profile_pic);
            }
        }

        // Same case-insensitive mapping as the route card: "private" and "friends" get their own
        // icons, and anything else gets public. Here no ownership test is applied.
        if(target.privacy != null) {
            if (UserManager.isUserValid() && privateInfo != null) {
                if(target.privacy.equalsIgnoreCase("private")) {
                    privateInfo.setValueWithIcon(App.appContext.getString(target.getPrivacyLabel()), R.drawable.as_privacy_private);
                } else if(target.privacy.equalsIgnoreCase("friends")) {
                    privateInfo.setValueWithIcon(App.appContext.getString(target.getPrivacyLabel()), R.drawable.as_privacy_fds);
                } else {
                    privateInfo.setValueWithIcon(App.appContext.getString(target.getPrivacyLabel()), R.drawable.as_privacy_public);
                }
            }
        }

        // participants
        participantsInfo.setValue(App.appContext.getString(target.getParticipantsLabel()));

        text_user.setText(target.ownerName);

        // elevation plot
        if(graph != null) graph.setTrackingActivity(target);
    }

    /**
     * One entry per marker, in order, so strip positions match marker indices. Markers that are
     * not uploaded or have no server image give an empty string, shown as a placeholder. Example:
     * markers [uploaded with image, not uploaded] give [thumb, ""].
     */
    private ArrayList<String> getMarkerUrls(TrackingActivity target) {
        // compute markers
        ArrayList<String> urls = new ArrayList<String>();
        for(TrackPoint trackPoint : target.getMarkers()) {
            if(trackPoint.uploaded) {
                if(trackPoint.markerImageServerUrl != null &&
                        trackPoint.markerImageServerUrl.length() > 0) {
                    urls.add(trackPoint.getThumbImage());
                } else {
                    urls.add("");
                }
            } else {
                urls.add("");
            }
        }
        return urls;
    }

    /**
     * Replaces the field read by setView, the avatar tap and the plot tap. Nothing is redrawn
     * until setView is called again.
     */
    public void updateTarget(TrackingActivity target) {
        this.target = target;
    }

    public View getView() {
        return self;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
         void onAvatarClick(String userId);
    }
}
