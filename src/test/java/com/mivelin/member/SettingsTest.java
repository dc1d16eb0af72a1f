/*
 * Tests the settings screen, reached from either Home layout. In the first test a signed-in user
 * logs out. The test checks that the phone drops the user and that the service no longer accepts
 * the old session id. In the second test the signed-out user opens each legal and about row, and
 * each row must open a BrowserActivity. That screen shows the page title and loads HTML whose h1
 * heading matches the row name.
 */
package com.mivelin.member;

import android.view.View;
import android.webkit.WebView;

import com.mivelin.R;
import com.mivelin.activity.home.BrowserActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.setting.SettingActivity;
import com.mivelin.manager.UserManager;
import com.mivelin.push.AppFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends MemberTestSupport {

    @Test
    public void logOut() throws Exception {
        // The push service hands this device its token, so the app tells the service of logins.
        Robolectric.buildService(AppFirebaseMessagingService.class).get().onNewToken("device-1");
        String email = newAccount("Lou");
        HomeActivity home = launch();
        signIn(email);
        // The session id is kept so the service can be asked about it after logout.
        String session = UserManager.getUser().sessionId;
        // After signIn, Home must be brought to the front again before its post-login settings
        // icon is clicked.
        returnTo(home);
        home.findViewById(R.id.postLoginLayoutView).findViewById(R.id.settingView).performClick();
        SettingActivity settings = startNextActivity(home, SettingActivity.class);

        tap(settings, "Log Out");
        // Tapping Log Out only opens a dialog. Its btnDelete button is the one that confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        waitFor(settings::isFinishing);
        assertFalse(UserManager.isUserValid());
        HomeActivity signedOut = startNextActivity(settings, HomeActivity.class);
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.preLoginLayoutView).getVisibility());
        // A profile request made with the old session id answers FAIL, which shows the logout also
        // reached the service.
        assertTrue("the service ended the session", postToServer("t", "getUserProfile", "sid", session).contains("FAIL"));
    }

    @Test
    public void readLegalAndAboutPages() {
        HomeActivity home = launch();
        // No one is signed in here, so the settings icon is taken from the pre-login layout.
        home.findViewById(R.id.preLoginLayoutView).findViewById(R.id.settingView).performClick();
        SettingActivity settings = startNextActivity(home, SettingActivity.class);
        for (String page : new String[]{"Terms and Conditions", "Privacy Policy", "About MiveLin", "Map Credits"}) {
            tap(settings, page);
            BrowserActivity browser = startNextActivity(settings, BrowserActivity.class);
            // Idling the main looper for 200 ms lets the browser screen load its page before it is
            // read.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertTrue(screenText(browser).startsWith(page + "\n"));
            WebView web = browser.findViewById(R.id.browserView);
            // The page is checked through the HTML passed to loadDataWithBaseURL, not through a
            // loaded address.
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertTrue(page + ": " + html, html.contains("<h1>" + page + "</h1>"));
        }
    }
}
