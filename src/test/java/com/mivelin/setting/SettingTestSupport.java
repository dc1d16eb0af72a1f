package com.mivelin.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.mivelin.AppTestSupport;
import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.home.SelectionActivity;
import com.mivelin.activity.setting.SettingActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Reaches Settings as a person does and works its switches and pickers by their visible labels.
 */
abstract class SettingTestSupport extends AppTestSupport {

    /** From the app's start: the gear on the dashboard opens Settings. */
    SettingActivity openSettings() {
        HomeActivity home = launch();
        home.findViewById(R.id.settingView).performClick();
        return start(SettingActivity.class, next(home));
    }

    /** The screen started last (Robolectric hands them back newest first). */
    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** The switch beside a label. */
    static CompoundButton switchOf(Activity a, String text) {
        ViewGroup row = (ViewGroup) findViewShowing(decorView(a), text).getParent();
        for (int i = 0; ; i++) {
            if (row.getChildAt(i) instanceof CompoundButton) {
                return (CompoundButton) row.getChildAt(i);
            }
        }
    }

    /** Taps a row, picks the option on the selection screen it opens and hands the choice back. */
    void choose(Activity a, String row, String option) {
        tap(a, row);
        Intent request = next(a);
        SelectionActivity selection = start(SelectionActivity.class, request);
        tap(selection, option);
        shadowOf(a).receiveResult(request, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        idle();
    }
}
