package com.mivelin.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivelin.AppTestSupport;
import com.mivelin.activity.home.SelectionActivity;
import com.mivelin.app.ServerLink;
import com.mivelin.util.UtilActivity;

import org.junit.After;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Helpers of the account tests: taps and typing by the words a person sees, the screen an
 * activity opened, leaving the app and coming back, and calls to the backend made elsewhere.
 */
abstract class MemberTestSupport extends AppTestSupport {

    /**
     * The next test starts as a new process would: the screens' pause and stop times that tell a
     * return from background are cleared.
     */
    @After
    public void forgetLifecycleTimes() {
        ReflectionHelpers.setStaticField(UtilActivity.class, "pauseTime", 0L);
        ReflectionHelpers.setStaticField(UtilActivity.class, "stopTime", 0L);
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the shown view with this text, or its nearest clickable parent. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Types into the field of the row labelled so (or the field with this hint). */
    static void type(View root, String label, String text) {
        View view = find(root, label);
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

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().toString().equals(text) || tv instanceof EditText && text.equals(String.valueOf(tv.getHint()))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the screen the activity asked for last, as the system would. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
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
            tap(root(picker), option);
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

    /** The user leaves the app from this screen and later comes back to it. */
    static void leaveAndReturn(Activity activity) {
        lifecycle(activity, "performPause");
        lifecycle(activity, "performStop", from(boolean.class, false), from(String.class, "leave"));
        lifecycle(activity, "performRestart", from(boolean.class, true));
        lifecycle(activity, "performResume", from(boolean.class, false), from(String.class, "return"));
    }

    /** Runs one of the activity's lifecycle steps as the system does, fragments included. */
    private static void lifecycle(Activity activity, String step, ReflectionHelpers.ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, step, args);
        idle();
    }

    /** A call to the backend from elsewhere (another device), as name, value pairs; its answer. */
    static String server(String... nameValues) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(ServerLink.SERVER_PREFIX).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
