/*
 * Hosts the main tab screen. It picks the starting fragment from the pos extra and builds the
 * bottom NavTabManager. It reroutes finish so that leaving any tab other than the dashboard
 * returns to the dashboard instead of closing. It also rotates a direction arrow from the azimuth
 * for the route-planning and incident fragments, and it can launch the Play in-app review flow.
 */
package com.mivelin.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinCompassActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.fragment.IncidentFragment;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.activity.friends.MyFriendsTabFragment;
import com.mivelin.activity.member.IntroActivity;
import com.mivelin.app.App;
import com.mivelin.manager.CheckAutoStartHelper;
import com.mivelin.manager.DialogManager;
import com.mivelin.manager.NavTabManager;

public class HomeActivity extends MiveLinCompassActivity implements DashboardFragment.Callback {
    /**
     * Used as both an Intent extra key and a fragment argument key; when it is true on the
     * incoming Intent, onCreate copies it into the DashboardFragment arguments.
     */
    public static final String KEY_shouldReviewSheetPrompt = "shouldReviewSheetPrompt";
    public enum MenuPos {
        BROWSE, PLAN, DASHBOARD, INCIDENT, FRIEND;

    }

    /**
     * For each declared constant, this gives the same number as ordinal(), from BROWSE 0 to FRIEND
     * 4, so it matches the pos values that onCreate compares against.
     */
    public static int convertMenuToPos(MenuPos menupos) {
        switch (menupos) {
            case BROWSE: return 0;
            case PLAN: return 1;
            case DASHBOARD: return 2;
            case INCIDENT: return 3;
            case FRIEND: return 4;
            default: return 2;
        }
    }
    NavTabManager botNavManager;

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on the first launch.
        CheckAutoStartHelper.checkAutoStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // IntroActivity is started on top, but this activity still finishes its own setup
        // underneath.
        if (App.me.isFirstLoad()) {
            startActivity(new Intent(me(), IntroActivity.class));
        }

        // When the extra is missing, the position defaults to the dashboard ordinal, 2.
        pos = getIntent().getIntExtra("pos", MenuPos.DASHBOARD.ordinal());

        checkAndCreateMenu(pos);
        // Only FRIEND gets its own fragment here. Every other position, BROWSE and PLAN included,
        // starts on DashboardFragment, while the nav bar is still built with the requested
        // position.
        if (pos == MenuPos.FRIEND.ordinal()) {
            curFragment = new MyFriendsTabFragment();
        } else {
            curFragment = new DashboardFragment();
            if (getIntent().getBooleanExtra(KEY_shouldReviewSheetPrompt, false)) {
                Bundle args = new Bundle();
                args.putBoolean(KEY_shouldReviewSheetPrompt, true);
                curFragment.setArguments(args);
            }
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container_home, curFragment);
        // commitAllowingStateLoss lets the transaction go through even after state has been saved;
        // the cost is that it may be lost on a later restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected void checkAndCreateMenu(int curMenuPos) {
        if (findViewById(R.id.layout_nav_bot) != null) {
            botNavManager = new NavTabManager(this, (LinearLayout) findViewById(R.id.layout_nav_bot), curMenuPos);
        }
    }

    /**
     * Leaving a tab other than the dashboard switches to the dashboard instead of closing; only
     * the dashboard really finishes the activity. While a route is being planned, the user first
     * answers DialogManager.cancelPlanDialog, and the message its handler receives triggers the
     * switch.
     */
    @Override
    public void finish() {
        if (!(curFragment instanceof DashboardFragment)) {
            if ((curFragment instanceof PlanRouteFragment)) {
                if (App.me.isPlanningRoute()) {
                    DialogManager.cancelPlanDialog(me(), new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            botNavManager.goDashBoard(me());
                        }
                    });
                } else {
                    botNavManager.goDashBoard(me());
                }
            }
            else {
                botNavManager.goDashBoard(me());
            }
            return;
        }
        super.finish();
    }

    @Override
    public void adjustArrow() {
        // Only the route-planning and incident fragments show an arrow, so other fragments return
        // before any animation is built.
        if (!((curFragment instanceof PlanRouteFragment) || (curFragment instanceof IncidentFragment))) {
            return;
        }

        // Angles are negated so the arrow turns against the heading, pivoting about its own center
        // (0.5, 0.5). Example: a previous azimuth of 30 and a new one of 45 animate from -30 to
        // -45 degrees.
        Animation an = new RotateAnimation(-currectAzimuth, -azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Saved right after use, so the next animation starts where this one ends.
        currectAzimuth = azimuth;

        an.setDuration(100);
        an.setRepeatCount(0);
        // fillAfter keeps the final rotation once the 100 ms animation ends; without it, the arrow
        // would snap back to its start angle.
        an.setFillAfter(true);

        if (curFragment instanceof PlanRouteFragment) {
            ((PlanRouteFragment)curFragment).adjustArrow(an, azimuth);
        }

        if (curFragment instanceof IncidentFragment) {
            ((IncidentFragment)curFragment).adjustArrow(an, azimuth);
        }
    }

    int pos = MenuPos.DASHBOARD.ordinal();

    @Override
    public void onGoBrowse() {
        botNavManager.goBrowse(me());
    }

    private ReviewManager reviewManager;
    private ReviewInfo reviewInfo;
    /**
     * Requests ReviewInfo first and then launches the review flow with it. Nothing happens when
     * the request fails, and the flow's outcome is not used.
     */
    public void showInAppReview() {
        reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                reviewInfo = task.getResult();

                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished; the result is ignored.
                });
            }
        });
    }
}
