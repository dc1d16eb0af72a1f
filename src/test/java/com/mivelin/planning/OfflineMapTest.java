/*
 * Tests the offline-map screen opened from settings and the settings row that clears the tile
 * cache. The download test zooms with the screen's own buttons through zoomTo. It checks that a
 * wide area is refused and that a narrow one is saved. It then compares the final progress count
 * with the zoom-18 tiles actually written under the osmdroid tile folder. The cache test writes
 * one tile file and checks that clearing removes the whole osmdroid folder.
 */
package com.mivelin.planning;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.setting.OfflineMapActivity;
import com.mivelin.activity.setting.SettingActivity;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download an offline map area, clear the map cache. */
public class OfflineMapTest extends PlanningTestSupport {

    @Test
    public void downloadOfflineMapArea() {
        OfflineMapActivity offline = follow(openSettings(), OfflineMapActivity.class, "Offline Map");
        MapView map = offline.findViewById(R.id.mapView);
        TextView hint = offline.findViewById(R.id.text_hint_download);
        // At zoom 11 the area is too large, so both the hint and the save button refuse it.
        zoomTo(offline, map, 11);
        waitFor(() -> hint.getText().toString().equals("The selected area is too large. Please zoom in."));
        offline.findViewById(R.id.save_btn).performClick();
        assertEquals("The selected area is too large. Please zoom in.", ShadowToast.getTextOfLatestToast());

        zoomTo(offline, map, 17);
        // Once the area is small enough, the hint changes to a size estimate. Saving is only tried
        // after that.
        waitFor(() -> hint.getText().toString().startsWith("This area needs about"));
        offline.findViewById(R.id.save_btn).performClick();
        // The download is done when the latest dialog is the progress dialog and it has closed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // Zoom 17 and 18 are saved where the maps read their tiles; the map itself never showed zoom 18.
        String progress = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The last message must read "Downloading map tiles n/n", with both numbers equal, which
        // means every planned tile was handled.
        Matcher count = Pattern.compile("Downloading map tiles (\\d+)/(\\d+)").matcher(progress);
        assertTrue(progress, count.matches() && count.group(1).equals(count.group(2)));
        int saved = 0;
        // Each folder under level 18 is a tile column. Counting the files in it gives the number
        // of tiles saved at that level.
        for (File column : new File(Environment.getExternalStorageDirectory(), "osmdroid/tiles/MiveLin/18").listFiles()) {
            saved += column.list().length;
        }
        // The count must stay below the total because the total also includes the zoom-17 tiles.
        assertTrue(saved > 0 && saved < Integer.parseInt(count.group(1)));
    }

    @Test
    public void clearMapCache() throws Exception {
        // The tile is planted by hand so there is a cache to clear without having browsed a map
        // first.
        File cached = new File(Environment.getExternalStorageDirectory(), "osmdroid/tiles/MiveLin/15/26990/14260.png.tile");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        SettingActivity settings = openSettings();
        tap(settings, "Clear Map Cache");
        waitFor(() -> "Map cache cleared.".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing removes the whole osmdroid folder, not only the planted tile.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "osmdroid").exists());
    }

    /** Dashboard › settings icon. */
    private SettingActivity openSettings() {
        HomeActivity home = launch();
        home.findViewById(R.id.settingView).performClick();
        return startNextActivity(home, SettingActivity.class);
    }

    /** Taps a row of the screen and starts the screen it asks for. */
    private <T extends Activity> T follow(Activity from, Class<T> type, String row) {
        tap(from, row);
        return startNextActivity(from, type);
    }

    /** Taps the zoom buttons until the map shows the zoom level. */
    private static void zoomTo(OfflineMapActivity screen, MapView map, int level) {
        // Each pass makes one click, towards the target. For example, going from 15 to 17 takes
        // two zoom-in clicks.
        while (map.getZoomLevelDouble() != level) {
            double from = map.getZoomLevelDouble();
            screen.findViewById(from < level ? R.id.btnZoomIn : R.id.btnZoomOut).performClick();
            // The wait ends only when the level has changed and is whole again, so a zoom still in
            // motion is not read as the start of the next step.
            waitFor(() -> map.getZoomLevelDouble() != from && map.getZoomLevelDouble() % 1 == 0);
        }
    }
}
