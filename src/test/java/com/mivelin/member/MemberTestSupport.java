package com.mivelin.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivelin.AppTestSupport;
import com.mivelin.activity.home.SelectionActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Helpers of the account tests: typing by the words a person sees, pickers, alerts, and a screen
 * coming back to the front.
 */
abstract class MemberTestSupport extends AppTestSupport {

    /** Types into the field of the row labelled so (or the field with this hint). */
    static void type(View root, String label, String text) {
        View view = findView(root, tv -> tv.getText().toString().equals(label)
                || tv instanceof EditText && label.equals(String.valueOf(tv.getHint())));
        assertNotNull("nothing shows " + label, view);
        while (!(view instanceof EditText) && firstField(view) == null) {
            view = (View) view.getParent();
        }
        firstField(view).setText(text);
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen comes to the front again after the one opened on top of it has closed. */
    static void returnTo(Activity activity) {
        lifecycle(activity, "performPause");
        lifecycle(activity, "performResume", from(boolean.class, false), from(String.class, "returnTo"));
    }

    /**
     * Opens the picker the screen asked for with startActivityForResult, taps the options and
     * hands the picker's result back to the screen.
     */
    void choose(Activity from, String... options) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        SelectionActivity picker = start(SelectionActivity.class, asked.intent);
        for (String option : options) {
            tap(picker, option);
        }
        shadowOf(from).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Waits for the newest alert to be one with this message, and returns it. */
    static AlertDialog waitForAlert(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

}
