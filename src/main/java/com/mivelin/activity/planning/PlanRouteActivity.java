/*
 * Hosts the route-planning fragment, asks for confirmation before leaving while a route is being
 * planned, and turns compass readings into a rotation animation for the fragment's arrow.
 */
package com.mivelin.activity.planning;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinCompassActivity;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.app.App;
import com.mivelin.manager.DialogManager;

public class PlanRouteActivity extends MiveLinCompassActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_plan_route);

		PlanRouteFragment curPlanRouteFragment = new PlanRouteFragment();
		curFragment = curPlanRouteFragment;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container_home, curPlanRouteFragment);
		// commitAllowingStateLoss lets the transaction run even if state has already been saved.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void finish() {
		if (App.me.isPlanningRoute()) {
			// The handler calls finish again once the dialog sends a message. That call rechecks
			// isPlanningRoute and reaches super.finish only when it is false.
			DialogManager.cancelPlanDialog(me(), new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					finish();
				}
			});
		} else {
			super.finish();
		}
	}

	@Override
	public void adjustArrow() {
		try {
			// Rotates from the last azimuth to the new one about the view's centre, both negated.
			// For example, 10 then 40 animates from -10 to -40 degrees. The field is updated even
			// when the fragment check below returns early.
			Animation an = new RotateAnimation(-currectAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			currectAzimuth = azimuth;

			an.setDuration(100);
			an.setRepeatCount(0);
			an.setFillAfter(true);
			if (!(curFragment instanceof PlanRouteFragment))
				return;

			((PlanRouteFragment) curFragment).adjustArrow(an, azimuth);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
