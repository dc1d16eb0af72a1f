/*
 * Checks a cold start: launching through the launcher intent ends on the home screen, with a
 * dashboard fragment in the home fragment container that is actually on display.
 */
package com.mivelin;

import androidx.fragment.app.Fragment;

import com.mivelin.R;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.home.HomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestSupport {

    @Test
    public void launcherReachesHomeWithDashboard() {
        HomeActivity home = launch();

        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
        assertTrue(shown instanceof DashboardFragment);
        assertTrue(shown.getView().isShown());
    }
}
