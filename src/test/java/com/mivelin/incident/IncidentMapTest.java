/*
 * Covers the incident tab's map under Robolectric. Reports are filed on the server, gps sets or
 * withholds a fix, and incidentTab opens the tab on a launched HomeActivity. The first-use
 * tutorial dialog must be dismissed before the map is used. Pins are then found by title with pin
 * and tapped with tapPin, and the place search moves the map and keeps the choice as a recent
 * search.
 */
package com.mivelin.incident;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.activity.fragment.IncidentFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.incident.IncidentMarkerInfoBrowseActivity;
import com.mivelin.widget.IncidentTutorialDialog;
import com.mivelin.widget.map.MapMarkerOverlay;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The incident map, its first-use tutorial, refresh and place search. */
public class IncidentMapTest extends IncidentTestBase {

    @Test
    public void seeIncidentsAroundMe() throws Exception {
        report(newAccount("Ben"), 22.3701, 114.1101, "IN_DANGER", "Landslide on the path");
        HomeActivity home = launch();
        gps(true, 22.37, 114.11);

        IncidentFragment tab = incidentTab(home);
        // The tutorial is a child fragment found by its tag and is closed with its OK view before
        // the map is used.
        IncidentTutorialDialog tutorial = (IncidentTutorialDialog) tab.getChildFragmentManager().findFragmentByTag("IncidentTutorialDialog");
        tutorial.getView().findViewById(R.id.okView).performClick();
        idle();
        MapView map = tab.getView().findViewById(R.id.mapView);
        // Pins load around the fix after the tutorial closes, so the test polls until the report's
        // pin appears.
        waitFor(() -> pin(map, "Landslide on the path") != null);
        MapMarkerOverlay pin = pin(map, "Landslide on the path");
        tapPin(map, pin);
        assertTrue(pin.isInfoWindowShown());
        assertTrue(visibleText(pin.getInfoWindow().getView()).contains("Landslide on the path"));
        // The info window's photo opens the browse screen for that report.
        pin.getInfoWindow().getView().findViewById(R.id.imgPhoto).performClick();
        IncidentMarkerInfoBrowseActivity browse = start(IncidentMarkerInfoBrowseActivity.class, next(home));
        assertTrue(visibleText(browse.getWindow().getDecorView()).contains("Landslide on the path"));

        // The tutorial shows on first use only.
        tap(home.findViewById(R.id.layout_nav_bot), "Dashboard");
        // Reopening the tab after visiting the Dashboard must find no tutorial under that tag.
        assertNull(incidentTab(home).getChildFragmentManager().findFragmentByTag("IncidentTutorialDialog"));
    }

    @Test
    public void refreshLoadsAroundMapCentreAndPlaceSearchMovesMap() throws Exception {
        report(newAccount("Dan"), 22.3702, 114.1102, "IN_WASTE", "Rubbish by the stream");
        HomeActivity home = launch();
        // GPS is on but has no fix, so the map has no position to load reports around.
        gps(true, null, null);
        IncidentFragment tab = incidentTab(home);
        MapView map = tab.getView().findViewById(R.id.mapView);
        // No fix, so nothing is loaded until refresh asks around the map's centre.
        assertNull(pin(map, "Rubbish by the stream"));
        // Refresh loads reports around the map's current centre, which covers the reported point.
        tab.getView().findViewById(R.id.refreshView).performClick();
        waitFor(() -> pin(map, "Rubbish by the stream") != null);

        EditText search = tab.getView().findViewById(R.id.textEditLocationMarker);
        // Typing a place name fills the results list, which is read only after it has items and
        // the list has been laid out.
        search.setText("Sai Kung");
        RecyclerView results = tab.getView().findViewById(R.id.recyclerView);
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        idle();
        tap(results, "Sai Kung");
        GeoPoint centre = (GeoPoint) map.getMapCenter();
        // Picking the result centres the map on the place to within 0.01 degrees.
        assertEquals(22.385, centre.getLatitude(), 0.01);
        assertEquals(114.32, centre.getLongitude(), 0.01);

        // Focusing the field again lists the pick as a recent search.
        search.clearFocus();
        // Regaining focus lists recent searches, which must include the place just picked.
        search.requestFocus();
        idle();
        assertTrue(visibleText(results).contains("Sai Kung"));
    }
}
