/*
 * Signs in with Facebook from the first-run intro, then signs out of both Facebook and the app and
 * signs in again from the home screen. It checks that one identity keeps one account id across
 * both sign-ins and that the new account's name is built from that id.
 */
package com.mivelin.member;

import android.view.View;

import com.facebook.LocalIdentity;
import com.facebook.login.LoginManager;
import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.IntroActivity;
import com.mivelin.manager.UserManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FacebookLoginTest extends MemberTestSupport {

    @Test
    public void logInWithFacebookKeepsOneAccountPerIdentity() {
        HomeActivity home = launch();
        IntroActivity intro = startNextActivity(home, IntroActivity.class);

        tap(intro, "Continue with Facebook");
        waitFor(intro::isFinishing);
        assertTrue(UserManager.isUserValid());
        String account = UserManager.getUser().userId;
        // The expected name is "Hiker " followed by the account id, so an account with id 42 would
        // be named "Hiker 42".
        assertEquals("Hiker " + account, UserManager.getUser().name);
        assertEquals(LocalIdentity.email, UserManager.getUser().email);

        // Signed out as Settings' Log Out does, the same identity signs in from the dashboard with
        // a new token and gets the same account.
        LoginManager.getInstance().logOut();
        UserManager.logout();
        HomeActivity signedOut = launch();
        tap(signedOut, "Continue with Facebook");
        waitFor(signedOut::isFinishing);
        assertEquals(account, UserManager.getUser().userId);
        HomeActivity signedIn = startNextActivity(signedOut, HomeActivity.class);
        assertEquals(View.GONE, signedIn.findViewById(R.id.preLoginLayoutView).getVisibility());
    }
}
