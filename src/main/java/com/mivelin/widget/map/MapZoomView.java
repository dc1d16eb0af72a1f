/*
 * Wires the map's zoom-in and zoom-out buttons to MapManager and hides them automatically.
 * showZoom makes them visible with a short fade-in and sets a deadline two seconds ahead. A check
 * posted three seconds later fades them out and removes them from layout, but only if no newer
 * showZoom has moved the deadline. The isZoom flag and hideTime are shared by showZoom, the posted
 * check and the fade-out listener, so calling showZoom while a hide is pending keeps the buttons
 * shown.
 */
package com.mivelin.widget.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;

import com.mivelin.R;
import com.mivelin.manager.MapManager;

import java.util.Calendar;

public class MapZoomView {

    View btnZoomIn;
    View btnZoomOut;
    boolean isZoom = false;
    Calendar hideTime;

    /**
     * Both constructors end with showZoom, so the buttons appear at once and hide about three
     * seconds later; both ids must be present, because the lookups are used unchecked.
     */
    public MapZoomView(Activity act, final MapManager mapManager) {

        btnZoomIn = act.findViewById(R.id.btnZoomIn);
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapManager.zoomIn();
            }
        });
        btnZoomOut = act.findViewById(R.id.btnZoomOut);
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapManager.zoomOut();
            }
        });
        showZoom();
    }

    public MapZoomView(View v, final MapManager mapManager) {
        btnZoomIn = v.findViewById(R.id.btnZoomIn);
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapManager.zoomIn();
            }
        });
        btnZoomOut = v.findViewById(R.id.btnZoomOut);
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapManager.zoomOut();
            }
        });
        showZoom();
    }

    /**
     * A later showZoom makes the buttons visible again, because the fade-in start listener sets
     * VISIBLE.
     */
    public void disableZoom() {
        if(btnZoomIn != null) {
            btnZoomIn.setVisibility(View.GONE);
        }
        if(btnZoomOut != null) {
            btnZoomOut.setVisibility(View.GONE);
        }
    }

    public void showZoom() {
        isZoom = true;
        hideTime = Calendar.getInstance();
        hideTime.add(Calendar.SECOND, 2);

        final AnimatorSet zoom = getZoom();
        AnimatorSet seqSet = new AnimatorSet();
        seqSet.playSequentially(zoom);
        // Example: showZoom at 0 s sets the deadline to 2 s, and a second call at 2.5 s moves it
        // to 4.5 s. The first check fires at 3 s, finds the deadline not yet passed and does
        // nothing; the second fires at 5.5 s and fades the buttons out.
        btnZoomIn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isZoom) {
                    return;
                }
                if(Calendar.getInstance().after(hideTime)) {
                    isZoom = false;
                    AnimatorSet fade = new AnimatorSet();
                    fade.playSequentially(getFade());
                    fade.start();
                }
            }
        }, 3000);
        seqSet.start();
    }


    public AnimatorSet getZoom() {
        AnimatorSet anim = new AnimatorSet();
        // Buttons that are already visible animate alpha from 1 to 1, so they do not flicker;
        // hidden ones fade in from 0 over 100 ms.
        if(btnZoomIn.getVisibility() == View.VISIBLE) {
            anim.playTogether(
                    ObjectAnimator.ofFloat(btnZoomIn, "alpha", 1.0f, 1.0f),
                    ObjectAnimator.ofFloat(btnZoomOut, "alpha", 1.0f, 1.0f)
            );
        } else {
            anim.playTogether(
                    ObjectAnimator.ofFloat(btnZoomIn, "alpha", 0.0f, 1.0f),
                    ObjectAnimator.ofFloat(btnZoomOut, "alpha", 0.0f, 1.0f)
            );
        }
        anim.setDuration(100);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    btnZoomIn.setVisibility(View.VISIBLE);
                    btnZoomOut.setVisibility(View.VISIBLE);
                } catch (Exception e) { }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return anim;
    }

    public AnimatorSet getFade() {
        AnimatorSet anim = new AnimatorSet();
        anim.playTogether(
                ObjectAnimator.ofFloat(btnZoomIn, "alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(btnZoomOut, "alpha", 1.0f, 0.0f)
        );
        anim.setDuration(100);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // isZoom is true here only if showZoom ran during the fade, so the buttons
                    // stay visible and wait for that call's own later hide.
                    if(isZoom) {
                        return;
                    }
                    btnZoomIn.setVisibility(View.GONE);
                    btnZoomOut.setVisibility(View.GONE);
                } catch (Exception e) { }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return anim;
    }
}
