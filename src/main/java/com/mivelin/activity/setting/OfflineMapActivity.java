/*
 * Lets the user frame a map region and save its tiles for offline use. Each map update recomputes
 * a hint: at or above the offline manager's minimum zoom it shows an estimated download size for
 * the visible box, from the current zoom up to the map's maximum zoom, and below it an oversize
 * message. Saving sets the offline manager's tile source, then asks it to compute the region; its
 * calcOfflineRegion callback starts the save on the UI thread, and the download callbacks drive a
 * progress dialog. Compass headings rotate the map only while the map panel is in compass mode.
 */
package com.mivelin.activity.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinCompassActivity;
import com.mivelin.app.App;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.OfflineMapManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.MapConfig;
import com.mivelin.model.MapStatus;
import com.mivelin.service.TrackingService;
import com.mivelin.widget.map.MapPanelViewHolder;

import java.util.ArrayList;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

public class OfflineMapActivity extends MiveLinCompassActivity implements MapEventsReceiver {

    RelativeLayout mapLayout;
    MapManager mapManager;
    MapPanelViewHolder mapPanelViewHolder;
    /**
     * Non-null only while a download runs; the progress callback skips updates whenever it is
     * null.
     */
    ProgressDialog progressDialog;
    TextView text_hint_download;
    TextView save_btn;

    OfflineMapManager offlineMapManager;
    ArrayList<OfflineMapManager.OfflineMap> offlineMapArrayList;
    /**
     * Kept so a new error toast can cancel the previous one instead of queueing behind it on
     * repeated taps.
     */
    Toast errorToast;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map);

        setupMap();
    }

    private void setupMap() {
        mapLayout = findViewById(R.id.layout_map_container);
        mapManager = MapManager.getInstance(this, new MapManager.MapManagerCallBack() {
            @Override
            public void onMapUpdated() {
                if (mapPanelViewHolder != null) {
                    mapPanelViewHolder.showZoom();
                    mapPanelViewHolder.onMapUpdate(mapManager);
                    mapPanelViewHolder.onZoomLevelUpdate(mapManager);
                }

                if (mapManager != null && mapManager.getMap() != null) {
                    // The estimate is the tile count over every zoom level times the current
                    // source's per-tile size, which Formatter.formatFileSize renders as bytes; for
                    // example 500 tiles at 20000 each gives 10,000,000, shown as about 10 MB.
                    if(mapManager.getZoomLevel() >= OfflineMapManager.MIN_ZOOM_LEVEL)
                        text_hint_download.setText(String.format(getString(R.string.TXT_SETTING_Offline_Map_Usage), Formatter.formatFileSize(OfflineMapActivity.this, offlineMapManager.calcOfflineRegionNumOfTile(mapManager.getMap().getBoundingBox(), mapManager.getZoomLevel(), (int) mapManager.getMap().getMaxZoomLevel()) * mapManager.getCurrentMapSrcTileSize())));
                    else
                        text_hint_download.setText(getString(R.string.TXT_SETTING_Offline_Map_Oversize));
                }
            }

            @Override
            public void onStartLoadMap() {
            }

            @Override
            public void onFinishLoadMap() {
            }

        });

        // Tap and long-press events arrive through the two helper methods at the end of this
        // class, which decline both.
        mapManager.setMapEvent(this);

        mapPanelViewHolder = new MapPanelViewHolder(this, mapManager, new MapPanelViewHolder.Callback() {
            @Override
            public void onMapChangeClicked() {
            }

            @Override
            public void onUsefulInfoClicked() {
            }

            @Override
            public void onLocateBtnClicked() {
            }
        });
        mapPanelViewHolder.disableSOSAndLocaleMe();

        // Centers on the last tracked location when one exists, otherwise on the manager's default
        // point.
        if(TrackingService.getLastLocation() != null)
            mapManager.moveTo(new GeoPoint(TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
        else
            mapManager.moveTo(MapManager.DEFAULT_GEOPOINT);

        offlineMapManager = OfflineMapManager.getInstance(new OfflineMapManager.Callback() {
            @Override
            public void calcOfflineRegion(ArrayList<OfflineMapManager.OfflineMap> offlineMaps) {
                // Stores the computed tile list and starts saving it on the UI thread, since the
                // callback is not assumed to run there.
                runOnUiThread(() -> {
                    offlineMapArrayList = offlineMaps;
                    offlineMapManager.startSave(OfflineMapActivity.this, offlineMapArrayList);
                });
            }

            @Override
            public void onStartDownload() {
                hideLoading();
                runOnUiThread(() -> {
                    // Indeterminate (true) and not cancelable (false), so the user cannot dismiss
                    // it while tiles download.
                    progressDialog = ProgressDialog.show(OfflineMapActivity.this, null,
                            getString(R.string.TXT_SETTING_Offline_Map_Downloading), true, false);
                });
            }

            @Override
            public void onProgressDownload(int countLoaded, int totalMap) {
                runOnUiThread(() -> {
                    if(progressDialog != null)
                        progressDialog.setMessage(getString(R.string.TXT_SETTING_Offline_Map_Downloading) + " " + (countLoaded) + "/" + totalMap );
                });
            }

            @Override
            public void onFinishDownload() {
                runOnUiThread(() -> {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        // Cleared so late progress callbacks do nothing and a later download can
                        // create a fresh dialog.
                        progressDialog = null;
                    }
                });
            }
        });

        text_hint_download = findViewById(R.id.text_hint_download);
        save_btn = findViewById(R.id.save_btn);

        findViewById(R.id.cancel_btn).setOnClickListener(view -> {
            finish();
        });

        save_btn.setOnClickListener(view -> {
            TrackingManager.logEvent("Setting", "SaveOffineMap", "");

            // Below the minimum zoom the region is refused with a toast and nothing is computed or
            // downloaded.
            if(mapManager.getZoomLevel() < OfflineMapManager.MIN_ZOOM_LEVEL) {
                if (errorToast != null) {
                    errorToast.cancel();
                }
                errorToast = Toast.makeText(App.me, getString(R.string.TXT_SETTING_Offline_Map_Oversize), Toast.LENGTH_SHORT);
                errorToast.show();
                return;
            }

            // The loading indicator stays up until onStartDownload hides it and replaces it with
            // the progress dialog.
            showLoading();

            // Map source 3 needs the high-resolution suffix and an access token on each tile URL
            if(mapManager.getMapSrc() != MapConfig.MapMapQuest)
                offlineMapManager.setCurrentMap(mapManager.getMapSrcName(), mapManager.getMapSrcHost());
            else
                offlineMapManager.setCurrentMap(mapManager.getMapSrcName(), mapManager.getMapSrcHost(), "", "@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN");

            // Covers the visible bounding box at every zoom from the current one up to the map's
            // maximum; the tile list comes back through the calcOfflineRegion callback, not as a
            // return value.
            offlineMapManager.calcOfflineRegion(mapManager.getMap().getBoundingBox(), mapManager.getZoomLevel(),  (int) mapManager.getMap().getMaxZoomLevel());
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackingManager.logScreen("Setting");
        TrackingManager.logEvent("Setting",
                "ViewOfflineMapFeature", "");
    }

    @Override
    public void adjustArrow() {

        // Rotates from the previous heading to the new one about the view's center, both negated;
        // for example a previous 30 and a new 45 animate from -30 to -45 degrees.
        Animation an = new RotateAnimation(-currectAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Remembered so the next animation starts exactly where this one ends.
        currectAzimuth = azimuth;
        an.setDuration(100);
        an.setRepeatCount(0);
        // Holds the arrow at its end angle after the 100 ms animation instead of snapping back.
        an.setFillAfter(true);

        adjustArrow(an, azimuth);
    }


    public void adjustArrow(Animation an, final float rotateValue) {
        if (mapPanelViewHolder != null) {
            // Normal and location modes keep the map north-up, compass mode turns it by the
            // negated heading, and any other status leaves the orientation unchanged.
            if (mapPanelViewHolder.getStatus() == MapStatus.NORMAL || mapPanelViewHolder.getStatus() == MapStatus.LOCATION) {
                mapManager.getMap().setMapOrientation(0);
                mapManager.getMap().invalidate();
            } else if (mapPanelViewHolder.getStatus() == MapStatus.COMPASS) {
                mapManager.getMap().setMapOrientation(-rotateValue);
            }

            // The arrow animates in every status as long as the panel exists.
            mapPanelViewHolder.adjustArrow(an);
        }
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        // Returning false leaves the event unconsumed, so other map handlers can still react to
        // it.
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        return false;
    }
}
