/*
 * Builds a route summary card. The constructor inflates a layout, creates an info label per stat,
 * an elevation plot and, when the route has interest points, a photo strip, then appends the card
 * to the given container. setView must be called afterwards to fill the texts, hide empty stats
 * and load the avatar. It reads the current target, which updateTarget can replace, but the set of
 * labels and the photo urls are fixed at construction. Plot and photo taps serialise data with
 * Gson and start a detail activity. Avatar taps go to the callback given through setCallback.
 */
package com.mivelin.widget.route;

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
import com.mivelin.model.InterestPoint;
import com.mivelin.model.Route;
import com.mivelin.util.AppImageLoader;
import com.mivelin.widget.labels.InfoLabelView;
import com.mivelin.widget.tracking.MarkerPhotoView;

import java.util.ArrayList;

public class RouteStatsView {
    public Context ctx;
    public View self;
    TextView tv_category, tv_title, tv_desc;
    TextView text_user;
    LinearLayout layout_container;

    Route target;
    String category;

    InfoLabelView distanceInfo, durationInfo, caloriesInfo, districtInfo;
    InfoLabelView transportInfo, privateInfo;
    ElevationPlotManager graph;
    MarkerPhotoView picView;
    ImageView img_user;
    View contentView;

    private RouteStatsView.Callback callback;

    /**
     * Delegates with an empty category, which setView treats as no category, leaving tv_category
     * as the layout defines it.
     */
    public RouteStatsView(Context ctx, LinearLayout viewGroup, Route target) {
        this(ctx, viewGroup, target,"");
    }

    public RouteStatsView(Context ctx, LinearLayout viewGroup, Route target, String category) {
        this.ctx = ctx;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent and only attached to viewGroup at the very end, after all
        // labels, the plot and the photo strip are built inside it.
        View view = inflater.inflate(R.layout.part_route_stats, null);
        contentView = view;

        this.target = target;
        this.category = category;

        tv_category = view.findViewById(R.id.tv_category);
        tv_title = contentView.findViewById(R.id.tv_title);
        tv_desc = contentView.findViewById(R.id.tv_desc);
        img_user = contentView.findViewById(R.id.img_user);
        // Reads the target field at tap time, so a route passed to updateTarget supplies the owner
        // id. callback stays null until setCallback runs, so it must be set before the avatar can
        // be tapped.
        img_user.setOnClickListener((v) -> {
            callback.onAvatarClick(RouteStatsView.this.target.ownerId);
        });
        text_user = contentView.findViewById(R.id.text_user);
        layout_container = contentView.findViewById(R.id.layout_container);

        // All five stat labels are created for every route. setView later decides for each one
        // whether it is visible, based on the current target.
        distanceInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_ROUTE_Distance));
        distanceInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        durationInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_ROUTE_Est_Duration));
        durationInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        caloriesInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_ROUTE_Est_Calories));
        caloriesInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        districtInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_ROUTE_Districts));
        districtInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));
        transportInfo = new InfoLabelView(layout_container,
                ctx.getString(R.string.TXT_ROUTE_Transport));
        transportInfo.setBackgroundColor(App.me.getResources()
                .getColor(R.color.COLOR_Blue_Ultra_Light));

        // privateInfo exists only when privacy is set and the signed-in user owns the route.
        // setView repeats this test and also checks that privateInfo was created.
        if(target.privacy != null) {
            if (UserManager.isUserValid() && target.ownerId.equalsIgnoreCase(UserManager.getUser().userId)) {
                privateInfo = new InfoLabelView(layout_container, ctx.getString(R.string.TXT_PLAN_Privacy));
                privateInfo.setBackgroundColor(App.me.getResources().getColor(R.color.COLOR_Blue_Ultra_Light));
            }
        }

        // The tap sends whichever route is in the target field at that moment, serialised by Gson
        // under the "route" extra.
        graph = new ElevationPlotManager(layout_container,(v) -> {
            Intent i = new Intent(ctx,ElevationStatActivity.class);
            i.putExtra("route",new Gson().toJson(RouteStatsView.this.target));
            ctx.startActivity(i);
        });

        // One entry per interest point, in the same order, so strip position i matches
        // interestPoints index i. Points that are not uploaded or lack a server image get an empty
        // string, which MarkerPhotoView shows as a placeholder. Example: three points where only
        // the second is uploaded with an image give ["", thumb, ""].
        ArrayList<String> urls = new ArrayList<String>();
        for(InterestPoint interestPoint : target.interestPoints) {
            if(interestPoint.uploaded) {
                if(interestPoint.interestImageServerUrl != null && interestPoint.interestImageServerUrl.length() > 0) {
                    urls.add(interestPoint.getThumbImage());
                } else {
                    urls.add("");
                }
            } else {
                urls.add("");
            }
        }
        // A route with no interest points gets no strip, leaving picView null, which setView
        // checks.
        if(urls.size() > 0) {
            // Uses getUser() != null rather than isUserValid(). The result picks the uploading or
            // failed placeholder for empty urls and stays fixed for the strip's lifetime.
            boolean createByMe =
                    UserManager.getUser() != null && target.ownerId.equalsIgnoreCase(UserManager.getUser().userId);
            picView = new MarkerPhotoView(ctx, layout_container, urls, createByMe,
                    new MarkerPhotoView.MarkerPicViewCallback() {
                @Override
                public void onImageClicked(int pos) {
                    // target here is the constructor parameter, not the field. The photo screen
                    // therefore receives the route and interest points as they were at
                    // construction, plus the tapped slot index.
                    Intent intent = new Intent(ctx, PhotoActivity.class);
                    intent.putExtra("isActivity", false);
                    intent.putExtra("interestPoints", new Gson().toJson(target.interestPoints));
                    intent.putExtra("target", new Gson().toJson(target));
                    intent.putExtra("pos", pos);
                    ctx.startActivity(intent);
                }
                @Override
                public void onAllClicked() {
                    Intent intent = new Intent(ctx, PhotoAllActivity.class);
                    intent.putExtra("isActivity", false);
                    intent.putExtra("interestPoints", new Gson().toJson(target.interestPoints));
                    // Ownership is recomputed on each tap with the same test used for createByMe.
                    intent.putExtra("createByMe", UserManager.getUser() != null
                            && target.ownerId.equalsIgnoreCase(UserManager.getUser().userId));
                    ctx.startActivity(intent);
                }
            });
            picView.setTitle(App.appContext.getString(R.string.TXT_ROUTE_Point_Of_Interest));
        }
        viewGroup.addView(contentView);
        self = contentView;
    }

    /**
     * Rows are hidden when their value is null or empty, and shown otherwise, so calling this
     * again after updateTarget re-evaluates visibility both ways. tv_category is only ever made
     * visible here, never hidden.
     */
    public void setView() {
        if(category != null && category.length() > 0) {
            tv_category.setVisibility(View.VISIBLE);
            tv_category.setText(category);
        }

        tv_title.setText(target.title);
        tv_desc.setText(target.description);

        // refresh distance info
        if(target.getDistance() == null || target.getDistance().length() == 0) {
            distanceInfo.getView().setVisibility(View.GONE);
        } else {
            distanceInfo.getView().setVisibility(View.VISIBLE);
            distanceInfo.setValue(target.getDistance());
        }

        // duration
        if(target.estDuration == null || target.estDuration == 0) {
            durationInfo.getView().setVisibility(View.GONE);
        } else {
            durationInfo.getView().setVisibility(View.VISIBLE);
            durationInfo.setValue("" + App.me.formatDurationInLongFormat(target.estDuration));
        }

        // calories
        if(target.estCalories == null) {
            caloriesInfo.getView().setVisibility(View.GONE);
        } else {
            caloriesInfo.getView().setVisibility(View.VISIBLE);
            caloriesInfo.setValue("" + target.getEstCalories());
        }

        // district
        if(target.getDistricts() == null || target.getDistricts().length() == 0) {
            districtInfo.getView().setVisibility(View.GONE);
        } else {
            districtInfo.getView().setVisibility(View.VISIBLE);
            districtInfo.setValue(target.getDistricts());
        }

        // transport
        if(target.transports == null || target.transports.length() == 0) {
            transportInfo.getView().setVisibility(View.GONE);
        } else {
            transportInfo.getView().setVisibility(View.VISIBLE);
            transportInfo.setValue(target.transports);
        }

        if(picView != null) {
            picView.setView();
        }

        // A non-empty avatar url is loaded as a circle. Otherwise the default no-profile picture
        // replaces any image set by an earlier call.
        if(target.getAvator() != null && target.getAvator().length() > 0) {
            AppImageLoader.loadImgCircle(target.getAvator(), img_user);
        } else {
            img_user.setImageResource(R.drawable.as_ic_browse_no_profile_pic);
        }

        // privacy is matched ignoring case: "private" and "friends" each get their own icon, and
        // any other value gets the public icon. The privateInfo null check covers routes whose
        // owner or privacy differed when the card was built.
        if(target.privacy != null) {
            if (UserManager.isUserValid() && privateInfo != null && target.ownerId.equalsIgnoreCase(UserManager.getUser().userId)) {
                if(target.privacy.equalsIgnoreCase("private")) {
                    privateInfo.setValueWithIcon(App.appContext.getString(target.getPrivacyLabel()), R.drawable.as_privacy_private);
                } else if(target.privacy.equalsIgnoreCase("friends")) {
                    privateInfo.setValueWithIcon(App.appContext.getString(target.getPrivacyLabel()), R.drawable.as_privacy_fds);
                } else {
                    privateInfo.setValueWithIcon(App.appContext.getString(target.getPrivacyLabel()), R.drawable.as_privacy_public);
                }
            }
        }

        text_user.setText(target.ownerName);

        // elevation plot
        if(graph != null) graph.setRoute(target);
    }

    public View getView() {
        return self;
    }

    /**
     * Only replaces the field. Nothing is redrawn until setView runs, and the photo strip keeps
     * the urls built from the route given to the constructor.
     */
    public void updateTarget(Route target) {
        this.target = target;
    }

    public interface Callback {
        void onAvatarClick(String userId);
    }

    public void setCallback(RouteStatsView.Callback callback) {
        this.callback = callback;
    }
}
