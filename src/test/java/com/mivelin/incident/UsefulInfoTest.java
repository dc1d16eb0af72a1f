/*
 * Drives the SOS screen reached from the Incident tab's map and checks what a person gets from it:
 * a dial screen for an emergency number and a first-aid tip dialog that closes. The second test
 * builds the same screen through an ActivityController so it can recreate the activity while the
 * tip dialog is open, then checks that the dialog found afterwards still closes.
 */
package com.mivelin.incident;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.tracking.UsefulInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Emergency numbers and first-aid tips from the map's SOS button. */
public class UsefulInfoTest extends IncidentTestBase {

    @Test
    public void getEmergencyNumbersAndFirstAidTips() {
        HomeActivity home = launch();
        incidentTab(home).getView().findViewById(R.id.sosBtnView).performClick();
        UsefulInfoActivity info = start(UsefulInfoActivity.class, next(home));

        // Tapping the row that shows 999 must start a dialer, not place a call, and the number
        // must reach it as a tel: URI.
        tap(info.findViewById(R.id.sosInfoContainer), "999");
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:999", dial.getDataString());

        tap(info.findViewById(R.id.firstAidTipsContainer), "Snake Bites");
        // The dialog is found by its fragment tag, so the test breaks with a cast or null error if
        // the screen adds it under another tag.
        DialogFragment tips = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("FirstAidTipsDialog");
        String shown = visibleText(tips.getView());
        assertTrue(shown, shown.startsWith("Snake Bites\nKeep the person still and calm"));
        tips.getView().findViewById(R.id.closeBtn).performClick();
        idle();
        assertFalse(tips.isAdded());
    }

    /** Tips opened before the screen turns still close after it. */
    @Test
    public void firstAidTipsCloseAfterTheScreenTurns() {
        HomeActivity home = launch();
        incidentTab(home).getView().findViewById(R.id.sosBtnView).performClick();
        ActivityController<UsefulInfoActivity> controller = Robolectric.buildActivity(UsefulInfoActivity.class, next(home)).setup();
        tap(controller.get().findViewById(R.id.firstAidTipsContainer), "Snake Bites");
        idle();
        // recreate() destroys and rebuilds the activity, so the dialog is looked up again in the
        // new activity's fragment manager instead of reusing the old reference.
        controller.recreate();
        DialogFragment tips = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("FirstAidTipsDialog");
        tips.getView().findViewById(R.id.closeBtn).performClick();
        idle();
        assertFalse(tips.isAdded());
    }
}
