/*
 * Checks the incident detail screens against reports made on the server. Each test files an
 * incident through report or call, launches the app, sets a GPS fix with gps and opens the report
 * from its map pin with openFromMap, or from the dashboard's incident list. From the browse screen
 * it follows Intents into the photo viewer, location map, share sheet, update history and update
 * form. Each Intent is taken from shadowOf(...).getNextStartedActivity() and started with start.
 * Server state is read back through call, with waitFor polling until an expected remark or photo
 * appears.
 */
package com.mivelin.incident;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivelin.R;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.incident.IncidentDetailMapActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoBrowseActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoBrowseUpdateActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoUpdateActivity;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** View an incident, read and post its updates, list my incidents. */
public class IncidentDetailTest extends IncidentTestBase {

    @Test
    public void viewAnIncident() throws Exception {
        // report returns the ticket, which the share text must end with.
        String ticket = report(newAccount("Hana"), 22.3703, 114.1103, "IN_CARCASS", "Dead boar near the bridge");
        HomeActivity home = launch();
        gps(true, 22.37, 114.11);
        IncidentMarkerInfoBrowseActivity browse = openFromMap(home, "Dead boar near the bridge");

        String shown = visibleText(browse.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Reported by Hana\nNew\n") && shown.contains("Type\nAnimal Carcass\n"));
        ((RecyclerView) browse.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        PhotoActivity photo = start(PhotoActivity.class, shadowOf(browse).getNextStartedActivity());
        assertEquals(1, ((ViewPager) photo.findViewById(R.id.pager)).getAdapter().getCount());

        tap(browse, "View Location");
        IncidentDetailMapActivity location = start(IncidentDetailMapActivity.class, shadowOf(browse).getNextStartedActivity());
        MapView map = location.findViewById(R.id.mapView);
        assertTrue(pin(map, "Dead boar near the bridge") != null);
        // The location map must centre on the reported point to within 1e-4 degrees.
        GeoPoint centre = (GeoPoint) map.getMapCenter();
        assertEquals(22.3703, centre.getLatitude(), 1e-4);
        assertEquals(114.1103, centre.getLongitude(), 1e-4);

        // The top bar's right item is found by its tag, and it starts an ACTION_SEND Intent whose
        // text carries the ticket.
        browse.findViewById(R.id.layoutNavContent).findViewWithTag("TopNavManager.right").performClick();
        Intent share = shadowOf(browse).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.share-host.example/?t=incidents&i=" + ticket, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void readAnIncidentsUpdateHistory() throws Exception {
        String email = newAccount("Ivy");
        String ticket = report(email, 22.3704, 114.1104, "IN_TRAPS", "Snare on the fence");
        // One update with a four-photo photoList is stored directly on the server before the app
        // opens.
        call("t", "updateIncident", "sid", session(email), "ticket", ticket, "remark", "Half of the snares removed",
                "status", "UPDATE", "photo", "a.jpg", "photoList", "a.jpg,b.jpg,c.jpg,d.jpg");
        HomeActivity home = launch();
        gps(true, 22.37, 114.11);
        IncidentMarkerInfoBrowseActivity browse = openFromMap(home, "Snare on the fence");

        // The button label counts updates only, so one stored update reads "1 Update".
        tap(browse, "1 Update");
        IncidentMarkerInfoBrowseUpdateActivity updates = start(IncidentMarkerInfoBrowseUpdateActivity.class, shadowOf(browse).getNextStartedActivity());
        RecyclerView list = updates.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        idle();
        // The expected text is a d/m/yyyy date line, the remark, the reporter and "Updated", and
        // the report's own title must not appear.
        String shown = visibleText(list);
        // The report itself is not an update: only the update is listed, under its date.
        assertTrue(shown, shown.matches("(?s)\\d+/\\d+/\\d{4}\nHalf of the snares removed\nReported by Ivy\nUpdated\n.*"));
        assertFalse(shown.contains("Snare on the fence"));
        // Tapping img1 under child 4 must open PhotoActivity with a "pos" extra of 3; the default
        // of -1 would show that the extra is missing.
        list.getChildAt(4).findViewById(R.id.img1).performClick();
        Intent photo = shadowOf(updates).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(3, photo.getIntExtra("pos", -1));
    }

    @Test
    public void postAnUpdateToAnIncident() throws Exception {
        String email = newAccount("Jon");
        String ticket = report(email, 22.3705, 114.1105, "IN_WASTE", "Bags of rubbish");
        HomeActivity home = launch();
        signIn(email);
        gps(true, 22.37, 114.11);
        IncidentMarkerInfoBrowseActivity browse = openFromMap(home, "Bags of rubbish");

        browse.findViewById(R.id.btnEdit).performClick();
        IncidentMarkerInfoUpdateActivity update = start(IncidentMarkerInfoUpdateActivity.class, shadowOf(browse).getNextStartedActivity());
        // The update text is required.
        update.findViewById(R.id.layoutMarkerAdd).performClick();
        // Submitting with no update text shows a toast and leaves the screen open.
        assertEquals(update.getString(R.string.TXT_INCIDENT_Please_Input_Update), ShadowToast.getTextOfLatestToast());
        assertFalse(update.isFinishing());

        field(update.getWindow().getDecorView(), "Describe what has changed").setText("Council collected half");
        ((RecyclerView) update.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Tapping the first photo slot and then takePhoto adds one photo before the second submit.
        takePhoto(update);
        // With the text and a photo in place, submitting finishes the screen.
        update.findViewById(R.id.layoutMarkerAdd).performClick();
        assertTrue(update.isFinishing());
        // The update may reach the server later, so getTrackings is polled until the remark
        // appears.
        waitFor(() -> call("t", "getTrackings", "ticket", ticket).toString().contains("remark=Council collected half"));
        String history = call("t", "getTrackings", "ticket", ticket).toString();
        assertTrue(history.contains("status=UPDATE"));
        // The photo name is cut from the map's text form, where photoList follows the remark.
        String photo = history.replaceAll(".*remark=Council collected half, photoList=([^,}]+).*", "$1");
        // Polls until the uploaded photo file is served.
        waitFor(() -> served(photo));
    }

    @Test
    public void seeTheIncidentsIReported() throws Exception {
        String email = newAccount("Kim");
        // A second account files another report, which must not appear in the first account's
        // list.
        report(email, 22.3706, 114.1106, "IN_SUSPICIOUS", "Someone cutting trees");
        report(newAccount("Lee"), 22.3707, 114.1107, "IN_OTHERS", "Not mine");
        signIn(email);
        HomeActivity home = launch();

        // The dashboard fragment sits in fragment_container_home, and its myincident button
        // switches its list to the signed-in user's reports.
        DashboardFragment dashboard = (DashboardFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
        dashboard.getView().findViewById(R.id.myincident).performClick();
        RecyclerView list = dashboard.getView().findViewById(R.id.recyclerView);
        waitFor(() -> visibleText(list).contains("Suspicious Activity"));
        String shown = visibleText(list);
        // The list shows the type label and status New, and nothing of the other account's report.
        assertTrue(shown, shown.contains("Suspicious Activity\n") && shown.contains("New\n") && !shown.contains("Others"));

        tap(list, "Suspicious Activity");
        // Tapping the row opens the browse screen for that report.
        IncidentMarkerInfoBrowseActivity browse = start(IncidentMarkerInfoBrowseActivity.class, next(home));
        assertTrue(visibleText(browse.getWindow().getDecorView()).contains("Someone cutting trees"));
    }
}
