/*
 * Covers the password change screen reached through Settings and Edit Profile, and what the
 * service keeps afterwards. The main test changes the password through the screens, then signs out
 * and signs in on a fresh login screen with the new password to prove it was stored. The other two
 * tests open the change screen directly and fill it with enter, which types all three fields and
 * taps the top bar's confirm action. They check that a wrong current password or a mismatched
 * confirmation leaves the screen open with an alert.
 */
package com.mivelin.member;

import android.content.Intent;
import android.widget.EditText;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.ChangePwActivity;
import com.mivelin.activity.member.EditProfileActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.activity.setting.SettingActivity;
import com.mivelin.manager.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChangePasswordTest extends MemberTestSupport {

    @Test
    public void changePassword() throws Exception {
        String email = newAccount("Cal");
        HomeActivity home = launch();
        signIn(email);
        // Home was left behind the login screen; it is brought back to the front before its
        // post-login layout and settings button are used.
        returnTo(home);
        home.findViewById(R.id.postLoginLayoutView).findViewById(R.id.settingView).performClick();
        SettingActivity settings = startNextActivity(home, SettingActivity.class);
        tap(settings, "Edit Profile");
        EditProfileActivity edit = startNextActivity(settings, EditProfileActivity.class);
        tap(edit, "Change Password");
        ChangePwActivity change = startNextActivity(edit, ChangePwActivity.class);

        enter(change, PASSWORD, "newpass2", "newpass2");
        // Waiting until the screen finishes gives the service's answer time to arrive before the
        // latest toast is read.
        waitFor(change::isFinishing);
        assertTrue("Completed".equals(ShadowToast.getTextOfLatestToast()));

        // Signing out locally first means the later isUserValid check can pass only through a
        // fresh login with newpass2.
        UserManager.logout();
        LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.emailInputView)).setText(email);
        ((EditText) login.findViewById(R.id.passwordInputView)).setText("newpass2");
        login.findViewById(R.id.loginBtnView).performClick();
        waitFor(login::isFinishing);
        assertTrue(UserManager.isUserValid());
    }

    /** A wrong current password is refused, and after a change the new one is the current one. */
    @Test
    public void changeAsksForTheCurrentPassword() throws Exception {
        signIn(newAccount("Cur"));
        ChangePwActivity change = start(ChangePwActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangePwActivity.class));
        enter(change, "guess1", "newpass2", "newpass2");
        waitForAlert("The current password is incorrect.");
        assertFalse(change.isFinishing());

        enter(change, PASSWORD, "newpass2", "newpass2");
        waitFor(change::isFinishing);
        ChangePwActivity again = start(ChangePwActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangePwActivity.class));
        // A third change that starts from newpass2 shows the second change stayed the current
        // password for later requests, not only for one answer.
        enter(again, "newpass2", "newpass3", "newpass3");
        waitFor(again::isFinishing);
    }

    /** A confirmation that differs from the new password is refused before anything is sent. */
    @Test
    public void changeRefusesMismatchedConfirmation() throws Exception {
        signIn(newAccount("Cy"));
        ChangePwActivity change = start(ChangePwActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangePwActivity.class));
        enter(change, PASSWORD, "newpass2", "newpass3");
        waitForAlert("The passwords do not match.");
        assertFalse(change.isFinishing());
    }

    /** Types the current password, the new one and its confirmation, and taps the top bar's OK. */
    private static void enter(ChangePwActivity change, String current, String password, String confirmation) {
        ((EditText) change.findViewById(R.id.curPwInfo)).setText(current);
        ((EditText) change.findViewById(R.id.newPwInfo)).setText(password);
        ((EditText) change.findViewById(R.id.confirmPwInfo)).setText(confirmation);
        // The confirm action is found by its tag inside the top bar rather than by an id, and idle
        // then runs the work its click queued.
        change.findViewById(R.id.layoutNavContent).findViewWithTag("TopNavManager.right").performClick();
        idle();
    }
}
