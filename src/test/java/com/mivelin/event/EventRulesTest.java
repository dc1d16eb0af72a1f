/*
 * Checks the rules under the event jobs from the screens, with each case set up by posts to the
 * backend replacement. The create form is tried step by step, so each refusal shows its own toast;
 * the event screen is opened as a guest of a full event and on an event with a recorded hike; and
 * the list's update mark is watched from before an edit until the event is opened. The server is
 * asked afterward to confirm that a refused or declined action left nothing behind.
 */
package com.mivelin.event;

import android.content.Intent;
import android.view.View;

import com.mivelin.R;
import com.mivelin.activity.event.CreateEventActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.event.PickRouteActivity;
import com.mivelin.activity.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the event jobs rest on: what the create form refuses, who may do what on the event
 * screen, and the "updated" mark of the event list.
 */
public class EventRulesTest extends EventTestBase {

    @Test
    public void createFormRefusesNoRouteAPrivateRouteNoDateAndTooFewHikers() throws Exception {
        String[] host = account("Hana");
        // A private route of the host's own, which the picker lists without a tab being tapped
        // first.
        postToServer("t", "trackCreate", "sid", host[1], "recType", "Route", "title", "Secret path", "privacy", "PRIVATE",
                "gpx", "<gpx><trk><trkseg><trkpt lat=\"22.36\" lon=\"114.14\"/><trkpt lat=\"22.37\" lon=\"114.15\"/></trkseg></trk></gpx>");
        HomeActivity home = eventsTab(host);
        waitFor(() -> screenText(home).contains("Create Event"));
        tapTextContaining(home, "Create Event");
        CreateEventActivity create = startNextActivityOfType(home, CreateEventActivity.class);

        // With nothing filled in, the route is the first thing the form asks for.
        create.findViewById(R.id.createEventView).performClick();
        assertEquals("Please pick a route.", ShadowToast.getTextOfLatestToast());

        tapTextContaining(create, "Pick a Route");
        Intent asked = shadowOf(create).peekNextStartedActivity();
        PickRouteActivity pick = startNextActivityOfType(create, PickRouteActivity.class);
        waitFor(() -> screenText(pick).contains("Secret path"));
        tapTextContaining(pick, "Secret path");
        tapTextContaining(pick, "Select");
        // A private route is refused: the picker stays open and shows a dialog naming the reason.
        assertFalse(pick.isFinishing());
        assertTrue(visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("private route"));
        tapTextContaining(pick, "Bookmarked");
        // Before any bookmark the tab shows its empty message; tapping it again after the bookmark
        // reloads it.
        waitFor(() -> screenText(pick).contains("You have not bookmarked any routes yet."));
        postToServer("t", "bookmarkRoute", "sid", host[1], "trailId", route("Reservoir Loop"));
        tapTextContaining(pick, "Bookmarked");
        waitFor(() -> screenText(pick).contains("Reservoir Loop"));
        tapTextContaining(pick, "Reservoir Loop");
        tapTextContaining(pick, "Select");
        shadowOf(create).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        idle();

        type(create, R.id.titleView, "Sunrise hike");
        create.findViewById(R.id.createEventView).performClick();
        // A title and route alone are not enough; the date and time come next.
        assertEquals("Please enter the date and time.", ShadowToast.getTextOfLatestToast());
        // A limit of 1 hiker is refused, which is the last check before sending.
        fillForm(create, "1");
        create.findViewById(R.id.createEventView).performClick();
        assertEquals("The maximum number of hikers is not valid.", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts reached the server.
        assertFalse(postToServer("t", "getEvents", "sid", host[1], "uid", host[2]).contains("Sunrise"));
    }

    @Test
    public void aFullEventCanBeDeclinedButNotJoined() throws Exception {
        String[] host = account("Hana"), first = account("Gus"), late = account("Lee");
        // A limit of 2 is filled by the host and Gus, so Lee, only invited, finds the event full.
        String eid = hostEvent(host, "Dawn walk", 2);
        invite(host, eid, first, 1);
        invite(host, eid, late, -1);

        HomeActivity home = eventsTab(late);
        EventDetailActivity detail = open(home, "Dawn walk");
        assertFalse(detail.findViewById(R.id.joinView).isEnabled());
        // Lee is not the host, so neither the invite nor the edit action is shown.
        assertFalse(screenText(detail).contains("Invite Friends") || screenText(detail).contains("Edit"));

        tapTextContaining(detail, "Decline");
        waitFor(detail::isFinishing);
        waitFor(() -> !screenText(home).contains("Dawn walk"));
        // Declining takes Lee off the event on the server as well.
        assertFalse(postToServer("t", "getEventUsers", "sid", host[1], "eid", eid).contains("Lee"));
    }

    @Test
    public void aFinishedEventOnlyShowsWhatHappened() throws Exception {
        String[] host = account("Hana");
        String eid = hostEvent(host, "Dawn walk", 5);
        // A hike recorded for the event makes the screen count 1 attended and show no actions,
        // though the event was set a day ahead.
        postToServer("t", "trackCreate", "sid", host[1], "recType", "Activity", "eid", eid, "title", "Walked",
                "start", "1700000000", "duration", "3600000", "gpx", "<gpx><trk><trkseg><trkpt lat=\"22.36\" lon=\"114.14\"/></trkseg></trk></gpx>");

        EventDetailActivity detail = open(eventsTab(host), "Dawn walk");
        waitFor(() -> screenText(detail).contains("1 attended"));
        String shown = screenText(detail);
        for (String action : new String[]{"Edit", "Invite Friends", "Start Tracking", "Quit Event", "Join"}) {
            assertFalse(shown, shown.contains(action));
        }
    }

    @Test
    public void aChangedEventIsMarkedUntilOpened() throws Exception {
        String[] host = account("Hana"), guest = account("Gus");
        String eid = hostEvent(host, "Dawn walk", 5);
        invite(host, eid, guest, 1);
        HomeActivity home = eventsTab(guest);
        waitFor(() -> screenText(home).contains("Dawn walk"));
        assertFalse(marked(home));

        // The edit is sent more than a second after the list last loaded the event.
        Thread.sleep(1100);
        // Posting createEvent with the same eid edits the event, here moving the meeting point to
        // South gate.
        postToServer("t", "createEvent", "sid", host[1], "eid", eid, "rid", route("Reservoir Loop"), "title", "Dawn walk",
                "eventTime", "" + (System.currentTimeMillis() / 1000 + 7200), "meetAt", "South gate", "dismissAt", "Dam",
                "maxHikers", "5", "note", "Bring water", "privacy", "PUBLIC", "status", "PLANNED");
        // Switching tabs away and back reloads the list, which then marks the changed event.
        tapTextContaining(home, "Plans");
        tapTextContaining(home, "Events");
        waitFor(() -> marked(home));

        EventDetailActivity detail = open(home, "Dawn walk");
        assertTrue(screenText(detail).contains("South gate"));
        // Opening the event clears its mark on the list.
        waitFor(() -> !marked(home));
    }

    private static boolean marked(HomeActivity home) {
        View mark = home.findViewById(R.id.hasUpdateView);
        // isShown is false if the mark or any parent is hidden, and the view may be absent when
        // there is no row.
        return mark != null && mark.isShown();
    }
}
