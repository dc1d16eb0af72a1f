/*
 * Tests reporting an incident from the map tab and the checks that guard the report form. The
 * first test signs in, sets a fix, opens IncidentMarkerInfoAddActivity, adds a photo, picks a
 * type, enters text and submits. It then hands the form's result back to home so the tab draws the
 * new pin. It confirms that the pin's browse screen shows today's date and that the report and its
 * photo reach the server. The second test walks the guards in order: login, GPS on, a fix, a
 * photo, then a type.
 */
package com.mivelin.incident;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.activity.fragment.IncidentFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoAddActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoBrowseActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.widget.map.MapMarkerOverlay;

import org.junit.Test;
import org.osmdroid.views.MapView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report an incident from the map, and the checks it rests on. */
public class IncidentReportTest extends IncidentTestBase {

    @Test
    public void reportAnIncident() throws Exception {
        String email = newAccount("Cara");
        HomeActivity home = launch();
        signIn(email);
        gps(true, 22.41, 114.15);
        IncidentFragment tab = incidentTab(home);
        tab.getView().findViewById(R.id.textCreateIncident).performClick();
        Intent request = next(home);
        // The request Intent is kept so the add screen's result can be returned to home for it.
        IncidentMarkerInfoAddActivity add = start(IncidentMarkerInfoAddActivity.class, request);

        ((RecyclerView) add.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        takePhoto(add);
        tap(add.findViewById(R.id.layoutMarkerContent), "Type");
        // Type index 7 is picked; the server later stores it as IN_DANGER.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        idle();
        field(add.getWindow().getDecorView(), "Title").setText("Fallen tree");
        field(add.getWindow().getDecorView(), "Add a description").setText("Blocks the path");
        add.findViewById(R.id.layoutMarkerAdd).performClick();

        assertTrue(add.isFinishing());
        // Robolectric does not deliver activity results by itself, so the add screen's result code
        // and Intent are passed to home by hand; the pin appears only after this.
        shadowOf(home).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        MapView map = tab.getView().findViewById(R.id.mapView);
        MapMarkerOverlay reported = pin(map, "Fallen tree");
        assertNotNull(reported);
        // The report on the device shows today's date.
        tapPin(map, reported);
        reported.getInfoWindow().getView().findViewById(R.id.imgPhoto).performClick();
        IncidentMarkerInfoBrowseActivity browse = start(IncidentMarkerInfoBrowseActivity.class, next(home));
        // The browse screen must show today's date in the dd/MM/yyyy form.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertTrue(visibleText(browse.getWindow().getDecorView()).contains(today));
        // The report and then its photo reach the server.
        waitFor(() -> call("t", "getMyIncidents", "sid", session(email)).toString().contains("Blocks the path"));
        // This account has only one report, so the first value in "data" is that report.
        Map<?, ?> mine = (Map<?, ?>) ((Map<?, ?>) call("t", "getMyIncidents", "sid", session(email)).get("data")).values().iterator().next();
        assertEquals("IN_DANGER", mine.get("typeName"));
        // Latitude comes back as the string "22.41", matching the fix set above.
        assertEquals("22.41", mine.get("latitude"));
        // Polls until the report's photo file is served.
        waitFor(() -> served((String) mine.get("photo")));
    }

    @Test
    public void reportNeedsLoginGpsFixPhotoAndType() throws Exception {
        String email = newAccount("Gus");
        HomeActivity home = launch();
        IncidentFragment tab = incidentTab(home);
        View report = tab.getView().findViewById(R.id.textCreateIncident);

        // While signed out, the report button asks for login, and its yes button starts
        // LoginActivity.
        report.performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.btnYesView).performClick();
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        signIn(email);

        // With GPS off, the alert's title is the GPS-off message.
        gps(false, null, null);
        report.performClick();
        assertEquals(home.getString(R.string.TXT_TRACK_Msg_Gps_Off), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With GPS on but no fix, the alert gives the no-location message and no screen is
        // started.
        gps(true, null, null);
        report.performClick();
        assertEquals(home.getString(R.string.TXT_MSG_No_Location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(next(home));

        gps(true, 22.41, 114.15);
        report.performClick();
        IncidentMarkerInfoAddActivity add = start(IncidentMarkerInfoAddActivity.class, next(home));
        // Submitting with no photo gives the add-photo toast first.
        add.findViewById(R.id.layoutMarkerAdd).performClick();
        assertEquals(add.getString(R.string.TXT_INCIDENT_Please_Add_Photo), ShadowToast.getTextOfLatestToast());
        ((RecyclerView) add.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        takePhoto(add);
        add.findViewById(R.id.layoutMarkerAdd).performClick();
        // With a photo but no type, the select-type toast shows and the form stays open.
        assertEquals(add.getString(R.string.TXT_INCIDENT_Please_Select_Marker_Type), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }
}
