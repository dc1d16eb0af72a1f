/*
 * Shows RouteGroupFragment full screen in the shared base layout, with the bottom nav bar hidden.
 */
package com.mivelin.activity.browse;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.fragment.RouteGroupFragment;

public class RouteGroupActivity extends MiveLinActivity {
    LinearLayout layout_nav_bot;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        layout_nav_bot = (LinearLayout) findViewById(R.id.layout_nav_bot);
        layout_nav_bot.setVisibility(View.GONE);

        RouteGroupFragment fragment = new RouteGroupFragment();
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container_home,  fragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved.
        transaction.commitAllowingStateLoss();
    }
}
