/*
 * Tests that signing in and then sending HomeActivity to the background and back keeps or ends the
 * session held in UserManager. In the first test the return gets a new session id for the same
 * user. In the second, the stored password is changed on the service first, so the return fails.
 * The app then shows an expired-session dialog that can be retried or used to log out.
 */
package com.mivelin.member;

import android.app.AlertDialog;
import android.view.View;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.manager.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends MemberTestSupport {

    @Test
    public void keepTheSessionValidOnReturnFromBackground() throws Exception {
        String email = newAccount("Sam");
        HomeActivity home = launch();
        signIn(email);
        // The id is captured now so the wait below can detect that returning produced a different
        // one.
        String session = UserManager.getUser().sessionId;

        leaveAndReturn(home);
        // The check polls until the id changes, because the renewal finishes after leaveAndReturn
        // returns.
        waitFor(() -> !session.equals(UserManager.getUser().sessionId));
        assertTrue(UserManager.isUserValid());
        assertEquals(email, UserManager.getUser().email);
    }

    /** When the stored login no longer works, the app asks to retry or log out. */
    @Test
    public void failedSessionOffersRetryAndLogout() throws Exception {
        String email = newAccount("Sid");
        HomeActivity home = launch();
        signIn(email);
        // The password is changed on another device.
        postToServer("t", "passwordChange", "sid", UserManager.getUser().sessionId, "firstPass", "other1", "secondPass", "other1");

        leaveAndReturn(home);
        AlertDialog relogin = waitForAlert("Your session has expired. Please log in again.");
        // The negative button tries again. Because the login still fails, the same message must
        // come back.
        relogin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waiting for a different latest dialog keeps the next lookup from matching the first
        // dialog again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != relogin);
        AlertDialog again = waitForAlert("Your session has expired. Please log in again.");
        assertEquals("Log Out", again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(UserManager.isUserValid());
        // Logging out finishes this Home and starts a fresh one that shows the signed-out layout.
        assertTrue(home.isFinishing());
        HomeActivity signedOut = startNextActivity(home, HomeActivity.class);
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.preLoginLayoutView).getVisibility());
    }
}
