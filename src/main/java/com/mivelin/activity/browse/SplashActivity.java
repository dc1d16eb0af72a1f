/*
 * Plays the splash animation, then opens HomeActivity. The hills rise for one second, the clouds
 * drift for three, and the logo stays hidden for one second before fading in over two. When the
 * logo animation ends, the screen starts HomeActivity unless the "noAction" extra is true, and
 * then closes. onDestroy removes the logo listener before cancelling, so leaving early does not
 * open the home screen.
 */
package com.mivelin.activity.browse;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.app.App;

public class SplashActivity extends MiveLinActivity {

    View logoView,
            hillCenterView, hillLeftView, hillRightView,
            cloud1View, cloud2View, cloud3View, cloud4View;

    AnimatorSet logoAnimatorSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent that arrives when this activity is not the task root means the
        // app is already running, so it closes instead of showing the splash again.
        if(!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        logoView = findViewById(R.id.logoView);

        hillCenterView = findViewById(R.id.hillCenterView);
        hillLeftView = findViewById(R.id.hillLeftView);
        hillRightView = findViewById(R.id.hillRightView);

        cloud1View = findViewById(R.id.cloud1View);
        cloud2View = findViewById(R.id.cloud2View);
        cloud3View = findViewById(R.id.cloud3View);
        cloud4View = findViewById(R.id.cloud4View);

        animateHill();
        animateCloud();
        animateLogo();
    }

    @Override
    protected void onDestroy() {
        // cancel() reports the animation as ended, so the listeners are removed first to keep
        // onAnimationEnd from starting HomeActivity after destroy.
        if (logoAnimatorSet != null) {
            logoAnimatorSet.removeAllListeners();
            logoAnimatorSet.cancel();
        }
        super.onDestroy();
    }

    void animateHill()
    {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet
            .playTogether
                (
                ObjectAnimator.ofFloat(hillCenterView, "translationY", App.dpToPx(600), 0)
                , ObjectAnimator.ofFloat(hillLeftView, "translationY", App.dpToPx(300), 0)
                , ObjectAnimator.ofFloat(hillRightView, "translationY", App.dpToPx(300), 0)
                );
        animatorSet.setDuration(1000);
        animatorSet.start();
    }

    void animateCloud(){
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet
                .playTogether
                        (
                                ObjectAnimator.ofFloat(cloud1View, "translationX", App.dpToPx(-150), App.dpToPx(-20))
                                , ObjectAnimator.ofFloat(cloud2View, "translationX", 0, App.dpToPx(60))
                                , ObjectAnimator.ofFloat(cloud3View, "translationX", 0, App.dpToPx(50))
                                , ObjectAnimator.ofFloat(cloud4View, "translationX", 0, App.dpToPx(100))
                        );
        animatorSet.setDuration(3000);
        animatorSet.start();
    }

    void animateLogo(){
        AnimatorSet animatorSet = new AnimatorSet();
        logoAnimatorSet = animatorSet;
        // The first animator keeps alpha at 0 and only adds a one-second delay, so the fade-in
        // finishes after three seconds, at the same time as the clouds.
        animatorSet.playSequentially(
                 ObjectAnimator.ofFloat(logoView, "alpha", 0, 0).setDuration(1000),
                 ObjectAnimator.ofFloat(logoView, "alpha", 0, 1).setDuration(2000)
        );
        animatorSet.start();
        // The listener is added just after start() and still gets the end event, because the set
        // runs for seconds.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A true "noAction" extra shows only the animation and then closes, without
                // opening HomeActivity.
                if(!getIntent().getBooleanExtra("noAction", false)) {
                    Intent intent = new Intent(me(), HomeActivity.class);
                    startActivity(intent);
                }
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}
