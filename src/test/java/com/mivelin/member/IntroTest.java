/*
 * Walks the first-run intro that home opens: a four-page pager whose last page shows the
 * trail-guarding text and turns its indicator dot blue, the Log In, Register and Facebook buttons,
 * and a terms hint whose two clickable spans open the service's terms and privacy pages. It ends
 * by tapping Log In and launching home again to check that the intro opens only on the first run.
 */
package com.mivelin.member;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.IntroActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.app.ServerLink;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroTest extends MemberTestSupport {

    @Test
    public void goThroughFirstRunIntro() {
        HomeActivity home = launch();
        IntroActivity intro = startNextActivity(home, IntroActivity.class);

        ViewPager pager = intro.findViewById(R.id.pagerView);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        idle();
        assertTrue(visibleText(pager).contains(intro.getString(R.string.TXT_Guard_Our_Trails_And_Report_Eco)));
        ViewGroup dots = intro.findViewById(R.id.pagerIndicatorView);
        // Each indicator dot is a group whose first child carries the colour, so the current page
        // 3 is read from the fourth dot's background.
        ViewGroup lastDot = (ViewGroup) dots.getChildAt(3);
        assertEquals(intro.getColor(R.color.COLOR_Blue), ((ColorDrawable) lastDot.getChildAt(0).getBackground()).getColor());
        String text = screenText(intro);
        assertTrue(text, text.contains("Log In\nRegister\nContinue with Facebook\n"));

        // The terms and privacy links cover exactly their words and open the service's pages.
        TextView hint = intro.findViewById(R.id.txt_terms_hint);
        Spanned terms = (Spanned) hint.getText();
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
        String[][] expected = {{"Terms of Service", "/terms"}, {"Privacy Policy", "/privacy"}};
        // The spans are expected in text order, terms first; each click must start a VIEW intent
        // for SERVER_ plus its path, such as SERVER_ + "/terms".
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], terms.subSequence(terms.getSpanStart(links[i]), terms.getSpanEnd(links[i])).toString());
            links[i].onClick(hint);
            Intent browse = shadowOf(intro).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(ServerLink.SERVER_ + expected[i][1], browse.getDataString());
        }

        tap(intro, "Log In");
        assertTrue(intro.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        HomeActivity again = launch();
        // The second launch must start no activity at all, which shows the intro is not opened
        // again.
        assertNull("the intro shows once", shadowOf(again).getNextStartedActivity());
    }
}
