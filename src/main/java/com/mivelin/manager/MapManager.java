package com.mivelin.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.model.MapConfig;

import java.io.File;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Drives the osmdroid MapView (id mapView) of one map screen: its tile source, camera, zoom and
 * tap events. Each getInstance call binds a new manager to the screen's own map.
 *
 * Tiles are cached as files under osmdroid/tiles/&lt;source name&gt;/z/x/y.png.tile on external
 * storage, the same place OfflineMapManager saves downloaded regions to, so saved regions show
 * without a network.
 */
public class MapManager {

    public interface MapManagerCallBack {
        /** Runs while the map is being set up, before it is first laid out. */
        void onStartLoadMap();
        /** Runs once the map has its size, so the camera moves asked for so far are applied. */
        void onFinishLoadMap();
        /** Runs after the map is scrolled or zoomed, and after its tile source changes. */
        void onMapUpdated();
    }

    /** Centre used when there is no better place to show: Hong Kong. */
    public static GeoPoint DEFAULT_GEOPOINT = new GeoPoint(22.37, 114.11);

    /**
     * Tile server base URLs by source number (MapConfig.MapMiveLin to MapConfig.MapMapQuest). Each
     * ends with a slash; tile URLs are base + "z/x/y" + suffix.
     */
    public static String[] TILE_HOSTS = {
            "https://tiles.hikeapp.example/mivelin/",
            "https://tiles.hikeapp.example/terrain/",
            "https://tiles.hikeapp.example/cycle/",
            "https://tiles.hikeapp.example/streets/"
    };
    private static final String[] TILE_NAMES = {"MiveLin", "MiveLinTerrain", "OpenCycleMap", "MapboxStreets"};
    /** Mapbox tiles are high-resolution and need the access token on every URL. */
    private static final String[] TILE_URL_SUFFIXES = {".png", ".png", ".png", "@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN"};
    /** Typical bytes per tile; the high-resolution Mapbox tiles carry four times the pixels. */
    private static final long[] TILE_BYTES = {20000, 20000, 20000, 80000};

    private static final int MIN_ZOOM = 0;
    private static final int MAX_ZOOM = 18;
    private static final int TILE_PIXELS = 256;
    private static final double DEFAULT_ZOOM = 15;

    private static boolean configured = false;

    MapView map;
    MapManagerCallBack callBack;
    MapEventsOverlay eventsOverlay;
    CustomXYTileSource tileSource;
    int mapSrc;

    public static MapManager getInstance(Activity activity, MapManagerCallBack callBack) {
        return new MapManager(activity, (MapView) activity.findViewById(R.id.mapView), callBack);
    }

    public static MapManager getInstance(Fragment fragment, MapManagerCallBack callBack, View rootView) {
        return new MapManager(rootView.getContext(), (MapView) rootView.findViewById(R.id.mapView), callBack);
    }

    /**
     * Shows the saved tile source. onStartLoadMap runs here; onFinishLoadMap runs here too if the
     * map is already laid out, or else after its first layout.
     */
    MapManager(Context context, MapView map, final MapManagerCallBack callBack) {
        this.map = map;
        this.callBack = callBack;
        configure(context);
        callBack.onStartLoadMap();

        mapSrc = validSrc(App.getMapConfig().mapSrc);
        tileSource = createTileSource(mapSrc);
        map.setTileProvider(new MapTileProviderBasic(context.getApplicationContext(), tileSource, new TileWriter()));
        map.setMultiTouchControls(true);
        // The screens have their own zoom buttons (MapZoomView).
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.setMinZoomLevel((double) MIN_ZOOM);
        map.setMaxZoomLevel((double) MAX_ZOOM);
        map.getController().setZoom(DEFAULT_ZOOM);
        // Scrolling fires many events; they are passed on once the map has been still for a moment.
        map.addMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                callBack.onMapUpdated();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                callBack.onMapUpdated();
                return false;
            }
        }));

        if (map.isLayoutOccurred()) {
            callBack.onFinishLoadMap();
        } else {
            map.addOnFirstLayoutListener((v, left, top, right, bottom) -> callBack.onFinishLoadMap());
        }
    }

    /**
     * Loads osmdroid's settings once per process, with the tile cache where OfflineMapManager
     * writes.
     */
    private static void configure(Context context) {
        if (configured) {
            return;
        }
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        Configuration.getInstance().setUserAgentValue(context.getPackageName());
        File base = new File(Environment.getExternalStorageDirectory(), "osmdroid");
        Configuration.getInstance().setOsmdroidBasePath(base);
        Configuration.getInstance().setOsmdroidTileCache(new File(base, "tiles"));
        configured = true;
    }

    /**
     * Unknown source numbers give the MiveLin map.
     */
    private static int validSrc(int src) {
        return src < MapConfig.MapMiveLin || src > MapConfig.MapMapQuest ? MapConfig.MapMiveLin : src;
    }

    /**
     * Tile files are always saved with the ".png" ending, whatever the URL ends with.
     */
    private static CustomXYTileSource createTileSource(int src) {
        return new CustomXYTileSource(TILE_NAMES[src], MIN_ZOOM, MAX_ZOOM, TILE_PIXELS, ".png",
                TILE_URL_SUFFIXES[src], new String[]{TILE_HOSTS[src]});
    }

    public MapView getMap() {
        return map;
    }

    /**
     * Centres the map on the point, keeping the zoom.
     */
    public void moveTo(GeoPoint point) {
        map.getController().setCenter(point);
    }

    /**
     * Zooms to fit the box, with a margin around it. Before the map has its size, the move waits
     * for the first layout.
     */
    public void moveTo(final BoundingBox box) {
        if (map.isLayoutOccurred()) {
            map.zoomToBoundingBox(box, false, App.dpToPx(32));
        } else {
            map.addOnFirstLayoutListener((v, left, top, right, bottom) ->
                    map.zoomToBoundingBox(box, false, App.dpToPx(32)));
        }
    }

    /**
     * Moves the point to a sixth of the map's height below the centre, leaving room above it for
     * the info window a new or moved point opens.
     */
    public void moveToWithMargin(GeoPoint point) {
        Projection projection = map.getProjection();
        Point pixel = projection.toPixels(point, null);
        map.getController().animateTo(projection.fromPixels(pixel.x, pixel.y - map.getHeight() / 6));
    }

    /**
     * Sends taps on the map itself (not on a marker) to the receiver. A later call replaces the
     * earlier receiver.
     */
    public void setMapEvent(MapEventsReceiver receiver) {
        if (eventsOverlay != null) {
            map.getOverlays().remove(eventsOverlay);
        }
        eventsOverlay = new MapEventsOverlay(receiver);
        // First in the list, so the overlays drawn above it get taps before it.
        map.getOverlays().add(0, eventsOverlay);
    }

    /**
     * The tile source on show, MapConfig.MapMiveLin to MapConfig.MapMapQuest.
     */
    public int getMapSrc() {
        return mapSrc;
    }

    /**
     * Shows the source and saves it as the user's choice, so other map screens pick it up.
     */
    public void setTileSrc(int src) {
        App.getMapConfig().setMapConfig(src);
        showTileSrc(src);
    }

    private void showTileSrc(int src) {
        mapSrc = validSrc(src);
        tileSource = createTileSource(mapSrc);
        map.setTileSource(tileSource);
        callBack.onMapUpdated();
    }

    public String getMapSrcName() {
        return tileSource.name();
    }

    public String getMapSrcHost() {
        return tileSource.getBaseUrl();
    }

    public long getCurrentMapSrcTileSize() {
        return TILE_BYTES[mapSrc];
    }

    public int getZoomLevel() {
        return (int) map.getZoomLevelDouble();
    }

    /**
     * The MiveLin maps cover Hong Kong only. For a route whose districts include the area outside
     * Hong Kong, this map shows OpenCycleMap instead of them; otherwise it shows the saved choice.
     * The saved choice itself is not changed.
     */
    public void checkTileSrcInHK(String districts) {
        int src = validSrc(App.getMapConfig().mapSrc);
        boolean outsideHK = districts != null
                && districts.contains(App.appContext.getString(R.string.TXT_APP_Outside_HK));
        if (outsideHK && (src == MapConfig.MapMiveLin || src == MapConfig.MapMiveLinTerrian)) {
            src = MapConfig.MapOpenCycle;
        }
        if (src != mapSrc) {
            showTileSrc(src);
        }
    }

    /**
     * Removes every drawing and closes their info windows. The tap receiver set by setMapEvent
     * stays.
     */
    public void clearAllOverLay() {
        InfoWindow.closeAllInfoWindowsOn(map);
        // The overlay list's iterator cannot remove, so overlays are removed by index.
        List<Overlay> overlays = map.getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) != eventsOverlay) {
                overlays.remove(i);
            }
        }
        map.invalidate();
    }

    /**
     * Turns pinch zoom on or off.
     */
    public void setZoomable(boolean zoomable) {
        map.setMultiTouchControls(zoomable);
    }

    public void zoomIn() {
        map.getController().zoomIn();
    }

    public void zoomOut() {
        map.getController().zoomOut();
    }
}
