/*
 * Receives VIEW links, turns them into a Bundle with SchemaManager and opens the matching screen
 * above HomeActivity in a freshly built back stack, then finishes itself. When it is the task
 * root, nothing is below it in the task. In that case it first runs SplashActivity for a result
 * and parses the link only after the splash returns.
 */
package com.mivelin.activity.home;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.browse.SplashActivity;
import com.mivelin.activity.tracking.TrackingDetailActivity;
import com.mivelin.manager.SchemaManager;
import com.mivelin.push.FcmTokenRegistrationService;
import com.mivelin.util.Common;

public class LinkHandlingActivity extends MiveLinActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_link_handling);

        if (isTaskRoot()) {
            Intent intent = new Intent(me(), SplashActivity.class);
            intent.putExtra("noAction", true);
            startActivityForResult(intent, CODE_SPLASH);
        } else {
            parseUri();
        }

        // Started on every create, whichever branch ran above.
        startService(new Intent(this, FcmTokenRegistrationService.class));
    }

    /**
     * Instance initializers run during construction, before onCreate, so the value is already set
     * when startActivityForResult uses it.
     */
    int CODE_SPLASH = 103;

    void parseUri() {
        Intent intent = getIntent();

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Common.d("LinkHandlingActivity: " + intent.getData().toString());
            Intent push = new Intent();
            Bundle bundle = new Bundle();
            bundle = SchemaManager.parseURLSchemeData(intent);

            // Links without a t key just open the splash screen.
            if (!bundle.containsKey("t")) {
                startActivity(new Intent(me(), SplashActivity.class));
            } else {
                startNewActivity(bundle);
            }
        }

        // Finishes in every case, non-VIEW intents included.
        finish();
    }

    /**
     * HomeActivity is always at the bottom of the built stack, so back from a detail screen lands
     * on home; CLEAR_TOP removes activities above an existing HomeActivity. When aid and rid are
     * both present, both detail screens are stacked, with route detail on top.
     */
    void startNewActivity(Bundle bundle) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent parent = new Intent();
        parent.setClass(this, HomeActivity.class);
        parent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        stackBuilder.addNextIntent(parent);

        Intent intent = new Intent();
        if (bundle.containsKey("aid")) {
            intent.setClass(this, TrackingDetailActivity.class);
            intent.putExtras(bundle);
            stackBuilder.addNextIntent(intent);
        }

        if (bundle.containsKey("rid")) {
            intent = new Intent();
            intent.setClass(this, RouteDetailActivity.class);
            intent.putExtras(bundle);
            stackBuilder.addNextIntent(intent);
        }
        stackBuilder.startActivities();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Parses the link whatever result the splash returns.
        if (requestCode == CODE_SPLASH) {
            parseUri();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
