/*
 * Drives each event job end to end through the real screens: accounts, events, invitations and
 * tracks are set up by posting to the backend replacement, then the test signs in, opens the
 * Events tab and taps through. A screen started by a tap is built from its started intent, and a
 * picked route reaches the form only when the test hands the picker's result to it with
 * receiveResult. Services the app starts are run by runServices and kept in the services map until
 * stopServices destroys them after each test.
 */
package com.mivelin.event;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.GridView;

import com.mivelin.R;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.event.AllParticipantsActivity;
import com.mivelin.activity.event.CreateEventActivity;
import com.mivelin.activity.event.EditEventActivity;
import com.mivelin.activity.event.PickRouteActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.friends.InviteFriendsActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.tracking.TrackingLandingActivity;
import com.mivelin.activity.tracking.TrackingMainActivity;
import com.mivelin.app.App;
import com.mivelin.manager.UserManager;
import com.mivelin.widget.InfoSwitchView;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event jobs, each from the app's start: the Events tab, the event screen and the screens it
 * opens, against the backend replacement.
 */
public class EventJobsTest extends EventTestBase {

    @Test
    public void seeMyEvents() throws Exception {
        // Each array holds email, session id and user id, so index 1 is used for sid and index 2
        // for uid.
        String[] host = account("Hana"), guest = account("Gus");
        // With answer -1 the guest is invited but never answers; the list labels that event New.
        invite(host, hostEvent(host, "Dawn walk", 5), guest, -1);
        invite(host, hostEvent(host, "Ridge run", 5), guest, 1);
        // The guest answers this one with code 2, and the list is expected to leave it out.
        invite(host, hostEvent(host, "Skipped hike", 5), guest, 2);

        HomeActivity home = eventsTab(guest);
        // Ridge run is the joined event, so the list is read only once the loaded rows include it.
        waitFor(() -> screenText(home).contains("Ridge run"));

        String list = screenText(home);
        // The status label sits in its own view just before the title, so the collected screen
        // text joins them with a newline.
        assertTrue(list, list.contains("New\nDawn walk"));
        assertTrue(list, list.contains("Going\nRidge run"));
        assertFalse(list, list.contains("Skipped hike"));
    }

    @Test
    public void createAHikingEvent() throws Exception {
        String[] host = account("Hana");
        // Bookmarking the seed route puts it on the picker's Bookmarked tab.
        postToServer("t", "bookmarkRoute", "sid", host[1], "trailId", route("Reservoir Loop"));
        HomeActivity home = eventsTab(host);
        waitFor(() -> screenText(home).contains("Create Event"));
        tapTextContaining(home, "Create Event");
        CreateEventActivity create = startNextActivityOfType(home, CreateEventActivity.class);

        tapTextContaining(create, "Pick a Route");
        // The intent is peeked, not consumed, before the picker is built from it, so it can later
        // be matched in receiveResult.
        Intent asked = shadowOf(create).peekNextStartedActivity();
        PickRouteActivity pick = startNextActivityOfType(create, PickRouteActivity.class);
        tapTextContaining(pick, "Bookmarked");
        waitFor(() -> screenText(pick).contains("Reservoir Loop"));
        tapTextContaining(pick, "Reservoir Loop");
        tapTextContaining(pick, "Select");
        // Select finishes the picker with its result; the test then delivers that result to the
        // form by hand.
        assertTrue(pick.isFinishing());
        shadowOf(create).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        waitFor(() -> screenText(create).contains("Reservoir Loop"));

        type(create, R.id.titleView, "Sunrise hike");
        // Sets 14 March of next year at 7:30 AM, Bus stop, Dam, a limit of 8 hikers and the note
        // Torch needed.
        fillForm(create, "8");
        ((InfoSwitchView) create.findViewById(R.id.privateSwitchView)).getSwitchView().performClick();
        // The privacy switch was tapped once before this, which the event screen then shows as
        // Friends Only.
        create.findViewById(R.id.createEventView).performClick();

        waitFor(create::isFinishing);
        EventDetailActivity detail = startNextActivityOfType(create, EventDetailActivity.class);
        // The host is the only hiker of a new event, so the screen is ready when it shows 1 going.
        waitFor(() -> screenText(detail).contains("1 going"));
        String shown = screenText(detail);
        // Only the day and month of the date are checked, because the year depends on when the
        // test runs.
        for (String part : new String[]{"Sunrise hike", "14/03/", "7:30 AM", "Bus stop", "Reservoir Loop", "Friends Only", "Torch needed"}) {
            assertTrue(shown, shown.contains(part));
        }
    }

    @Test
    public void editAndCancelAnEvent() throws Exception {
        String[] host = account("Hana");
        hostEvent(host, "Dawn walk", 5);
        postToServer("t", "bookmarkRoute", "sid", host[1], "trailId", route("Waterfall Valley Trail"));
        HomeActivity home = eventsTab(host);
        EventDetailActivity detail = open(home, "Dawn walk");
        // The edit form needs the event's route, which is drawn once it has loaded.
        waitFor(() -> !((MapView) detail.findViewById(R.id.mapView)).getOverlays().isEmpty());

        tapTextContaining(detail, "Edit");
        EditEventActivity edit = startNextActivityOfType(detail, EditEventActivity.class);
        // The edit form starts filled from the event, whose meeting point hostEvent set to North
        // gate.
        assertTrue(screenText(edit), screenText(edit).contains("North gate"));
        type(edit, R.id.titleView, "Dusk walk");
        tapTextContaining(edit, "Pick a Route");
        Intent asked = shadowOf(edit).peekNextStartedActivity();
        PickRouteActivity pick = startNextActivityOfType(edit, PickRouteActivity.class);
        tapTextContaining(pick, "Bookmarked");
        waitFor(() -> screenText(pick).contains("Waterfall Valley Trail"));
        tapTextContaining(pick, "Waterfall Valley Trail");
        tapTextContaining(pick, "Select");
        shadowOf(edit).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        waitFor(() -> screenText(edit).contains("Waterfall Valley Trail"));
        tapTextContaining(edit, "Save Changes");
        // Saving updates the event screen below and the Events tab both, so each of the three
        // waits needs its own refresh.
        waitFor(() -> screenText(detail).contains("Dusk walk"));
        waitFor(() -> screenText(detail).contains("Waterfall Valley Trail"));
        waitFor(() -> screenText(home).contains("Dusk walk"));

        tapTextContaining(detail, "Edit");
        // Cancel on the edit screen cancels the event: the event screen closes and the event
        // leaves the list.
        tapTextContaining(startNextActivityOfType(detail, EditEventActivity.class), "Cancel");
        waitFor(detail::isFinishing);
        waitFor(() -> !screenText(home).contains("Dusk walk"));
    }

    @Test
    public void openAnEventWithItsMarkers() throws Exception {
        String[] host = account("Hana"), guest = account("Gus");
        // The guest joins, so the event counts two going with the host.
        String eid = hostEvent(host, "Dawn walk", 5);
        invite(host, eid, guest, 1);
        // The guest's hike of the event holds one marker.
        postToServer("t", "trackCreate", "sid", guest[1], "recType", "Activity", "eid", eid, "title", "My walk",
                "start", "1700000000", "duration", "3600000", "gpx", "<gpx><wpt lat=\"22.36\" lon=\"114.15\">"
                        + "<name>View</name><desc>Misty dam</desc><sym>SC_RESERVOIR</sym></wpt>"
                        + "<trk><trkseg><trkpt lat=\"22.36\" lon=\"114.14\"/></trkseg></trk></gpx>");

        EventDetailActivity detail = open(eventsTab(host), "Dawn walk");
        GridView markers = detail.findViewById(R.id.markerGridView);
        // The one waypoint of the guest's track becomes the only marker cell.
        waitFor(() -> markers.getChildCount() == 1);

        String shown = screenText(detail);
        for (String part : new String[]{"Dawn walk", "Hana", "North gate", "Dam", "Reservoir Loop", "Bring water", "2 going"}) {
            assertTrue(shown, shown.contains(part));
        }
        // Tapping the marker opens the photo screen with the waypoint's description and who left
        // it in which event.
        markers.getChildAt(0).performClick();
        PhotoActivity photo = startNextActivityOfType(detail, PhotoActivity.class);
        assertTrue(screenText(photo), screenText(photo).contains("Misty dam") && screenText(photo).contains("By Gus in Dawn walk"));
    }

    @Test
    public void inviteAFriend() throws Exception {
        String[] host = account("Hana"), friend = account("Fay");
        String eid = hostEvent(host, "Dawn walk", 5);
        // The friendship is made entirely on the server, so the app's cached friend list does not
        // have it yet.
        postToServer("t", "friendRequest", "sid", host[1], "friendId", friend[2]);
        postToServer("t", "friendAccept", "sid", friend[1], "friendId", host[2]);

        HomeActivity home = eventsTab(host);
        // The session check on the return from background hands the cached friend list back.
        String session = UserManager.getUser().sessionId;
        // The wait below ends once the session check has replaced the session id, which is when
        // the friend list has been refreshed.
        leaveAndReturn(home);
        waitFor(() -> !session.equals(UserManager.getUser().sessionId));
        assertEquals(1, App.me.friends.size());
        EventDetailActivity detail = open(home, "Dawn walk");
        tapTextContaining(detail, "Invite Friends");
        InviteFriendsActivity invite = startNextActivityOfType(detail, InviteFriendsActivity.class);
        waitFor(() -> screenText(invite).contains("Fay"));
        tapTextContaining(invite, "Fay");
        // Fay was ticked on the list first; this sends the invitation and closes the screen.
        invite.findViewById(R.id.inviteFrdView).performClick();
        waitFor(invite::isFinishing);

        // The server lists Fay as invited, with no answer yet.
        assertTrue(postToServer("t", "getEventUsers", "sid", host[1], "eid", eid).contains("\"name\":\"Fay\",\"avator\":\"\",\"status\":\"invited\""));
        // Fay only has an invitation, so the count stays at 1 going, yet the participants screen
        // still lists her.
        tapTextContaining(detail, "1 going");
        AllParticipantsActivity all = startNextActivityOfType(detail, AllParticipantsActivity.class);
        assertTrue(screenText(all), screenText(all).contains("Fay"));
    }

    @Test
    public void seeAndRemoveParticipants() throws Exception {
        String[] host = account("Hana"), guest = account("Gus");
        String eid = hostEvent(host, "Dawn walk", 5);
        invite(host, eid, guest, 1);

        EventDetailActivity detail = open(eventsTab(host), "Dawn walk");
        waitFor(() -> screenText(detail).contains("2 going"));
        tapTextContaining(detail, "2 going");
        // The participants screen is built with a controller, not startNextActivityOfType, so the
        // test can pause and stop it after it closes.
        ActivityController<AllParticipantsActivity> screen = Robolectric.buildActivity(AllParticipantsActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        AllParticipantsActivity all = screen.get();
        assertTrue(screenText(all), screenText(all).contains("Hana") && screenText(all).contains("Gus"));

        // The remove button is found inside Gus's row, and rightBtn of the dialog that follows
        // confirms.
        row(all, "Gus").findViewById(R.id.kickView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn).performClick();
        waitFor(() -> !screenText(all).contains("Gus"));
        assertFalse(postToServer("t", "getEventUsers", "sid", host[1], "eid", eid).contains("Gus"));

        all.findViewById(R.id.left_icon).performClick();
        assertTrue(all.isFinishing());
        // Only after the closed screen is paused and stopped does the test expect the event screen
        // to count 1 going.
        screen.pause().stop();
        waitFor(() -> screenText(detail).contains("1 going"));
    }

    @Test
    public void answerAnInvitationJoinAndQuit() throws Exception {
        String[] host = account("Hana"), guest = account("Gus");
        // The guest is left unanswered, so the screen offers both Join and Decline.
        invite(host, hostEvent(host, "Dawn walk", 5), guest, -1);

        HomeActivity home = eventsTab(guest);
        EventDetailActivity detail = open(home, "Dawn walk");
        tapTextContaining(detail, "Join");
        // After joining, Decline gives way to Quit Event and the count includes the guest.
        waitFor(() -> screenText(detail).contains("Quit Event") && screenText(detail).contains("2 going"));
        assertFalse(screenText(detail).contains("Decline"));

        tapTextContaining(detail, "Quit Event");
        // Quitting closes the event screen and removes the event from the guest's list.
        waitFor(detail::isFinishing);
        waitFor(() -> !screenText(home).contains("Dawn walk"));
    }

    @Test
    public void hikeAnEvent() throws Exception {
        String[] host = account("Hana"), guest = account("Gus");
        String eid = hostEvent(host, "Dawn walk", 5);
        invite(host, eid, guest, 1);
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are needed before tracking can start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        EventDetailActivity detail = open(eventsTab(guest), "Dawn walk");
        tapTextContaining(detail, "Start Tracking");
        TrackingLandingActivity landing = startNextActivityOfType(detail, TrackingLandingActivity.class);
        // Runs the services the landing screen asked for, then lets two seconds of posted
        // main-thread work pass.
        runServices(app);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.362);
        fix.setLongitude(114.148);
        fix.setAccuracy(5);
        // The fix carries the current wall-clock and elapsed times, so it is as fresh as a live
        // reading.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        // Two passes run services started while handling the fix and then any those in turn start.
        runServices(app);
        runServices(app);

        startNextActivityOfType(landing, TrackingMainActivity.class);
        // The tracking that started is tied to the event it was opened from.
        assertEquals(eid, App.me.currentTrackingActivity.eid);
    }

    /**
     * One controller per service class name, so a repeated start reaches the same instance, as it
     * would on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @After
    public void stopServices() {
        // Each service created during a test is destroyed after it, so none is left running into
        // the next.
        services.values().forEach(ServiceController::destroy);
    }

    /** Runs each service start the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    private void runServices(Application app) throws Exception {
        // Drains every start the app has queued, including ones queued while an earlier start is
        // handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // The class comes from the intent's component, so any service of the app is run
                // without being listed here.
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, services.size());
        }
        // Lets work posted by the started services run before the caller goes on.
        idle();
    }
}
