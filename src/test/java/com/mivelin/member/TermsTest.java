package com.mivelin.member;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.RegisterActivity;
import com.mivelin.app.ServerLink;
import com.mivelin.manager.TncManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class TermsTest extends MemberTestSupport {

    /**
     * The updated-terms popup is switched off by TncManager's flag: a signed-in user who has not
     * seen it gets none on the dashboard, and the terms link leads to the current terms page.
     */
    @Test
    public void updatedTermsPopupStaysOffWhileDisabled() throws Exception {
        String email = newAccount("Tia");
        HomeActivity home = launch();
        signIn(email);
        // As in a new process whose user has not seen the popup yet.
        ReflectionHelpers.setStaticField(TncManager.class, "isTncPopupShown", false);
        Dialog before = ShadowDialog.getLatestDialog();
        returnTo(home);
        assertSame("no popup", before, ShadowDialog.getLatestDialog());

        RegisterActivity register = start(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
        TextView hint = register.findViewById(R.id.txt_terms_hint);
        Spanned text = (Spanned) hint.getText();
        ClickableSpan terms = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Terms of Service", text.subSequence(text.getSpanStart(terms), text.getSpanEnd(terms)).toString());
        terms.onClick(hint);
        assertEquals(ServerLink.SERVER_ + "/?t=tnc", shadowOf(register).getNextStartedActivity().getDataString());
    }
}
