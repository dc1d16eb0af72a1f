/*
 * Checks the password reset request. The first test goes from home through the login screen to the
 * reset form; a registered address gets a success dialog whose Back button closes the form and
 * opens home. The second test opens the form directly and shows that a malformed address is caught
 * on the phone with one toast, while a well-formed unknown address gets a different toast from the
 * service.
 */
package com.mivelin.member;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.ForgetPasswordActivity;
import com.mivelin.activity.member.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForgotPasswordTest extends MemberTestSupport {

    @Test
    public void resetAForgottenPassword() throws Exception {
        String email = newAccount("Fern");
        HomeActivity home = launch();
        tap(home, "Log In");
        LoginActivity login = startNextActivity(home, LoginActivity.class);
        tap(login, "Forgot password?");
        ForgetPasswordActivity forget = startNextActivity(login, ForgetPasswordActivity.class);

        ((EditText) forget.findViewById(R.id.emailInputView)).setText(email);
        tap(forget, "Confirm");
        // Polling for the dialog lets the service's answer arrive before the dialog is read.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(visibleText(sent.getWindow().getDecorView()).contains("Completed"));
        tap(sent.getWindow().getDecorView(), "Back");
        assertTrue(forget.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(forget).getNextStartedActivity().getComponent().getClassName());
    }

    /** A malformed email is refused on the phone, an unknown one by the service. */
    @Test
    public void resetRefusesMalformedOrUnknownEmail() {
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class));
        EditText email = forget.findViewById(R.id.emailInputView);

        email.setText("nobody-at-example.com");
        tap(forget, "Confirm");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());

        email.setText("nobody." + System.nanoTime() + "@example.com");
        tap(forget, "Confirm");
        waitFor(() -> "Email is not registered".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog has no btn_back view, which shows no success alert with a Back button
        // is on screen.
        assertNull("no success alert", ShadowDialog.getLatestDialog().findViewById(R.id.btn_back));
    }
}
