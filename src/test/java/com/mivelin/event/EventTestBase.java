package com.mivelin.event;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivelin.AppTestSupport;
import com.mivelin.R;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.widget.InfoEditView;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertNotNull;

/**
 * Helpers of the event tests: set-up requests sent to the backend replacement as another user
 * would, and forms. The device has a tall screen, so the dashboard
 * lays out its event rows below the profile header without scrolling.
 */
@Config(qualifiers = "w400dp-h2000dp")
abstract class EventTestBase extends AppTestSupport {

    /** Logs the account in with the server alone: its session id and user id. */
    static String[] session(String email) throws IOException {
        Map<?, ?> m = new Gson().fromJson(postToServer("t", "loginValidate", "email", email, "password", PASSWORD), Map.class);
        return new String[]{(String) m.get("sessionId"), (String) m.get("userId")};
    }

    /** The view that shows the text, or its nearest clickable parent. */
    static View row(Activity activity, String text) {
        View view = findViewContaining(decorView(activity), text);
        assertNotNull("no view shows " + text, view);
        return clickableAround(view);
    }

    /** A new account logged in with the server: email, session id and user id. */
    static String[] account(String nick) throws IOException {
        String email = newAccount(nick);
        String[] s = session(email);
        return new String[]{email, s[0], s[1]};
    }

    /** The id of a seed route; every event here is held on "Reservoir Loop". */
    static String route(String title) throws IOException {
        Map<?, ?> routes = new Gson().fromJson(postToServer("t", "getFeaturedRoutes"), Map.class);
        for (Map.Entry<?, ?> r : routes.entrySet()) {
            if (title.equals(((Map<?, ?>) r.getValue()).get("title"))) {
                return (String) r.getKey();
            }
        }
        throw new AssertionError("no seed route");
    }

    /** An event on the seed route, a day ahead, created by the host through the server. */
    static String hostEvent(String[] host, String title, int maxHikers) throws IOException {
        Map<?, ?> m = new Gson().fromJson(postToServer("t", "createEvent", "sid", host[1], "rid", route("Reservoir Loop"), "title", title,
                "eventTime", "" + (System.currentTimeMillis() / 1000 + 86400), "meetAt", "North gate",
                "dismissAt", "Dam", "maxHikers", "" + maxHikers, "note", "Bring water", "privacy", "PUBLIC",
                "status", "PLANNED"), Map.class);
        return (String) m.get("id");
    }

    /** The host invites the user, who then answers with the code given (1 join, -1 no answer). */
    static void invite(String[] host, String eventId, String[] user, int answer) throws IOException {
        postToServer("t", "inviteUserToEvent", "sid", host[1], "eid", eventId, "uids", user[2]);
        if (answer >= 0) {
            postToServer("t", "responseToEvent", "sid", user[1], "uid", user[2], "eid", eventId, "response", "" + answer);
        }
    }

    /** Signs the account in, launches the app and opens the dashboard's Events tab. */
    HomeActivity eventsTab(String[] user) {
        signIn(user[0]);
        HomeActivity home = launch();
        tapTextContaining(home, "Events");
        return home;
    }

    /** Taps the event's row on the Events tab and waits until its screen has loaded its hikers. */
    EventDetailActivity open(HomeActivity home, String title) {
        waitFor(() -> screenText(home).contains(title));
        tapTextContaining(home, title);
        EventDetailActivity detail = startNextActivityOfType(home, EventDetailActivity.class);
        waitFor(() -> !((TextView) detail.findViewById(R.id.participantsView)).getText().toString().matches("|0 .*"));
        return detail;
    }

    /** Fills the event form: a date next year and a time through the pickers, then the fields. */
    static void fillForm(Activity form, String maxHikers) {
        form.findViewById(R.id.dateTimeViewContainer).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(form, R.id.meetAtView, "Bus stop");
        type(form, R.id.dismissAtView, "Dam");
        type(form, R.id.maxHikersView, maxHikers);
        type(form, R.id.notesView, "Torch needed");
    }

    static void type(Activity activity, int field, String value) {
        ((InfoEditView) activity.findViewById(field)).getEditView().setText(value);
    }
}
