/*
 * Signs in with email and password and checks the signed-in user's name. A second test checks two
 * refusals on the login screen: an empty password raises an alert before anything is sent, and a
 * wrong password gets a toast from the service while the screen stays open and no user is signed
 * in.
 */
package com.mivelin.member;

import android.content.Intent;
import android.widget.EditText;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.manager.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends MemberTestSupport {

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        String email = newAccount("Ada");
        HomeActivity home = launch();

        signIn(email);

        assertTrue(UserManager.isUserValid());
        assertEquals("Ada", UserManager.getUser().name);
    }

    /** An empty password is asked for before sending; a wrong one is refused by the service. */
    @Test
    public void loginRefusesEmptyOrWrongPassword() throws Exception {
        String email = newAccount("Bea");
        LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.emailInputView)).setText(email);
        login.findViewById(R.id.loginBtnView).performClick();
        waitForAlert("Please enter Password");

        ((EditText) login.findViewById(R.id.passwordInputView)).setText("wrong1");
        login.findViewById(R.id.loginBtnView).performClick();
        // The wrong-password toast is polled because it comes only after the service answers; the
        // screen must still be open and no user valid.
        waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(UserManager.isUserValid());
    }
}
