/*
 * Robolectric tests drive the registration screens through helpers inherited from
 * MemberTestSupport and check both the screens and the static user state in UserManager. One test
 * goes from the intro screen through the register and finish screens to Home, then signs in with
 * the new account. The other checks two refusals: one raised on the phone before anything is sent,
 * and one returned by the service. The private fill helper writes all four form fields, and both
 * tests use it.
 */
package com.mivelin.member;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.IntroActivity;
import com.mivelin.activity.member.RegisterActivity;
import com.mivelin.activity.member.RegisterFinishActivity;
import com.mivelin.manager.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends MemberTestSupport {

    @Test
    public void registerAnEmailAccount() {
        IntroActivity intro = startNextActivity(launch(), IntroActivity.class);
        tap(intro, "Register");
        RegisterActivity register = startNextActivity(intro, RegisterActivity.class);
        // System.nanoTime makes the address new on each run, so the service cannot refuse it as
        // already registered.
        String email = "rita." + System.nanoTime() + "@example.com";
        fill(register, "Rita", email, email);
        tap(register, "Confirm");
        // Registration is only complete once the register screen finishes. The finish screen is
        // read as that screen's next started activity only after this wait.
        waitFor(register::isFinishing);

        RegisterFinishActivity done = startNextActivity(register, RegisterFinishActivity.class);
        // A successful registration leaves UserManager without a valid user. The account is only
        // used after the explicit signIn below.
        assertFalse("registering does not sign in", UserManager.isUserValid());
        tap(done, "OK");
        assertEquals(HomeActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());

        signIn(email);
        assertEquals("Rita", UserManager.getUser().name);
    }

    /** Emails that differ are refused on the phone; a taken email is refused by the service. */
    @Test
    public void registerRefusesMismatchedOrTakenEmail() throws Exception {
        String taken = newAccount("Tom");
        RegisterActivity register = start(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));

        fill(register, "Tim", "tim@example.com", "tom@example.com");
        tap(register, "Confirm");
        // The mismatch toast is checked right after the tap with no wait, because the refusal
        // happens on the phone.
        assertEquals("The email addresses do not match.", ShadowToast.getTextOfLatestToast());

        fill(register, "Tim", taken, taken);
        tap(register, "Confirm");
        // The duplicate refusal comes back from the service, so the toast is polled for instead of
        // read at once.
        waitFor(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /**
     * Name and password are found by their visible labels through type. The two email fields are
     * set directly by view id.
     */
    private static void fill(RegisterActivity register, String name, String email, String confirm) {
        View form = decorView(register);
        type(form, "Display Name", name);
        ((EditText) register.findViewById(R.id.emailInputView)).setText(email);
        ((EditText) register.findViewById(R.id.emailConfirmInputView)).setText(confirm);
        type(form, "Password", PASSWORD);
    }
}
