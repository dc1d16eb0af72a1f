/*
 * Lists and downloads the map tiles that cover a geographic box over a range of zoom levels, and
 * saves each one as a PNG under external storage. A caller first picks a tile source with
 * setCurrentMap. calcOfflineRegion, or calcOfflineRegionAsync called directly, then turns the box
 * into one OfflineMap per tile, pairing a server URL with a local path. startSave fetches those
 * tiles one at a time. Work started here runs on new plain threads, and the static callback is
 * invoked from those threads with the tile list and download progress.
 */
package com.mivelin.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;

public class OfflineMapManager {

    /**
     * Static, so each constructor call replaces the receiver that every instance reports to.
     */
    static Callback callback;
    static OfflineMapManager offlineMapManager;

    String mapSrcName;
    String mapSrcHost;
    /**
     * Defaults kept by the two-argument setCurrentMap: tiles are requested with a .png extension
     * and nothing is appended after it.
     */
    String mapTileExt = ".png";
    String mapTokenField = "";

    public final static int MIN_ZOOM_LEVEL = 12;

    /**
     * Returns the stored instance when there is one; otherwise it builds a new one, and that also
     * replaces the static callback.
     */
    public static OfflineMapManager getInstance(Callback cb){
        if(offlineMapManager==null){
            return new OfflineMapManager(cb);
        }
        return offlineMapManager;
    }

    public OfflineMapManager(Callback cb){
        callback = cb;
    }

    public void setCurrentMap(String name, String host){
        setCurrentMap(name,host,".png","");
    }

    public void setCurrentMap(String name, String host, String ext, String token){
        mapSrcName = name;
        mapSrcHost = host;
        mapTileExt = ext;
        mapTokenField = token;
    }

    /**
     * Counts the tiles that calcOfflineRegionAsync would list, level by level, as the number of
     * columns times the number of rows at each zoom, without building any objects.
     */
    public int calcOfflineRegionNumOfTile(BoundingBox box, int minZoomLevel, int maxZoomLevel){
        int minZoom = minZoomLevel;
        int maxZoom = maxZoomLevel;
        int totalCount =0;
        //指定下载范围
        float minLat =(float) box.getLatSouth();
        float maxLat =(float) box.getLatNorth();
        float minLng =(float) box.getLonWest();
        float maxLng =(float) box.getLonEast();
        for (int i = minZoom; i <= maxZoom; i++) {
            double _lng = 180.0;
            //将 lat,lng 转经纬度坐标系为墨卡托投影坐标系
            int _xtile_max = (int) Math.pow(2, i);
            // Column index: longitude is shifted into 0..360 and scaled to the 2^z columns of this
            // zoom level.
            long mine = (long) Math.floor((minLng + _lng) / 360 * (_xtile_max));
            long maxe = (long) Math.floor((maxLng + _lng) / 360 * (_xtile_max));
            // Row index from the Web Mercator tile formula. Rows grow southward, so the south edge
            // gives the larger row (mins) and the north edge gives the smaller row (maxs).
            long mins = (long) Math.floor((1 - (Math.log(Math.tan(minLat * Math.PI / 180) + 1 / Math.cos(minLat * Math.PI / 180)) / Math.PI)) / 2 * (_xtile_max));
            long maxs = (long) Math.floor((1 - (Math.log(Math.tan(maxLat * Math.PI / 180) + 1 / Math.cos(maxLat * Math.PI / 180)) / Math.PI)) / 2 * (_xtile_max));
            for (long e = mine; e <=  maxe; e++) {
                for (long s = maxs; s <= mins; s++) {
                }
            }
            // Example at zoom 2 for lng 0..90 and lat 0..60: columns floor(180/360*4)=2 to
            // floor(270/360*4)=3, rows 1 to 2, which adds 2*2=4 tiles.
            totalCount += (maxe - mine + 1) * (mins - maxs + 1);
        }
        return totalCount;
    }

    /**
     * Builds the tile list off the caller's thread and hands it to callback.calcOfflineRegion on
     * that worker thread.
     */
    public void calcOfflineRegion(final BoundingBox boundingBox, final int minimumZ,final int maximumZ) {

        new Thread() {
            @Override
            public void run() {
                ArrayList<OfflineMap> offlineMap = calcOfflineRegionAsync(boundingBox,minimumZ,maximumZ);
                callback.calcOfflineRegion(offlineMap);
            }
        }.start();

    }

    /**
     * Despite its name, this runs on the caller's thread. It reads the source fields, so
     * setCurrentMap should come first. Tiles are ordered by zoom, then column, then north-to-south
     * row.
     */
    public ArrayList<OfflineMap> calcOfflineRegionAsync(BoundingBox boundingBox, int minimumZ, int maximumZ) {

        ArrayList<OfflineMap> offlineMaps = new ArrayList<>();

        Log.e("","calcOfflineRegion");
        int minZoom = minimumZ;
        int maxZoom = maximumZ;
        //指定下载范围
        float minLat =(float) boundingBox.getLatSouth();
        float maxLat =(float) boundingBox.getLatNorth();
        float minLng =(float) boundingBox.getLonWest();
        float maxLng =(float) boundingBox.getLonEast();
        for (int i = minZoom; i <= maxZoom; i++) {
            double _lng = 180.0;
            //将 lat,lng 转经纬度坐标系为墨卡托投影坐标系
            int _xtile_max = (int) Math.pow(2, i);
            long mine = (long) Math.floor((minLng + _lng) / 360 * (_xtile_max));
            long maxe = (long) Math.floor((maxLng + _lng) / 360 * (_xtile_max));
            long mins = (long) Math.floor((1 - (Math.log(Math.tan(minLat * Math.PI / 180) + 1 / Math.cos(minLat * Math.PI / 180)) / Math.PI)) / 2 * (_xtile_max));
            long maxs = (long) Math.floor((1 - (Math.log(Math.tan(maxLat * Math.PI / 180) + 1 / Math.cos(maxLat * Math.PI / 180)) / Math.PI)) / 2 * (_xtile_max));
            for (long e = mine; e <= maxe; e++) {
                for (long s = maxs; s <= mins; s++) {

                    OfflineMap offlineMap = new OfflineMap();

                    // mapSrcHost is joined into the format pattern, so any % in it is read as a
                    // format specifier. The URL is host + z/x/y + extension + token.
                    offlineMap.tileServerUri = String.format(mapSrcHost + "%d/%d/%d"+mapTileExt, i, e, s)+mapTokenField;
                    // The local file always ends in .png.tile, whatever mapTileExt is, because
                    // download re-encodes every tile as PNG.
                    offlineMap.tileLocalUri = getFileNameByTile("osmdroid/tiles/"+mapSrcName, e,s,i,".png.tile");

                    offlineMaps.add(offlineMap);

                    Log.e("OfflineMap","path %@"+offlineMap.tileServerUri);
                }
            }
        }
        return offlineMaps;
    }

    /**
     * Downloads the tiles in list order on one worker thread. Start, progress and finish are all
     * reported from that thread.
     */
    public void startSave(final Context context,final ArrayList<OfflineMap> offlineMapsTiles){
        new Thread() {
            @Override
            public void run() {
                callback.onStartDownload();
                int count = 0;
                for (OfflineMap offlineMap:offlineMapsTiles){
                    download(context, offlineMap.tileServerUri, offlineMap.tileLocalUri);
                    // Progress counts attempts rather than successes, because download prints and
                    // swallows its own errors.
                    callback.onProgressDownload(++count,offlineMapsTiles.size());
                }
                callback.onFinishDownload();
            }
        }.start();
    }

    /**
     * Example: dir "osmdroid/tiles/topo", x=3, y=1, z=2 gives <external
     * storage>/osmdroid/tiles/topo/2/3/1.png.tile.
     */
    public String getFileNameByTile(String dir,long x,long y, long z , String ext){
        return Environment.getExternalStorageDirectory()+ "/" + dir +"/"+z+"/"+x+"/"+y+ext;
    }

    public boolean isFileExist(String dir ,long x,long y, long z , String ext){
        String filepath = getFileNameByTile(dir ,x, y, z, ext);
        File localFile = new File(filepath);
        if (localFile.exists()) {
            return true;
        }
        return false;
    }


    public void performDownload(final Context context,final String uri,final String fileName) {

        Log.e("","performDownload "+uri);

        new Thread() {
            @Override
            public void run() {

                download(context, uri, fileName);

            }
        }.start();

    }


    /**
     * Skips any path that already exists, so repeated runs fetch only the missing tiles. Any
     * exception is printed and nothing is rethrown.
     */
    public void download(Context context,String uri,String fileName){

        try {

            File localFile = new File(fileName);

            if (localFile.exists()) {
                Log.e("","already cached File "+fileName);
                return;
            }

            Log.e("","save File "+fileName);

            // Blocking fetch through Picasso, which is why every caller here runs it on a new
            // thread.
            Bitmap bitmap = Picasso.with(context).load(uri).get();
            localFile.getParentFile().mkdirs();
            localFile.createNewFile();

            FileOutputStream ostream = new FileOutputStream(localFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.close();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }


    /**
     * Inner, non-static class, so each instance is tied to an OfflineMapManager instance.
     */
    public class OfflineMap{
        public String tileServerUri;
        public String tileLocalUri;
    }

    // callback
    public interface Callback {
        /**
         * Called with the full tile list from calcOfflineRegion's worker thread.
         */
        public void calcOfflineRegion(ArrayList<OfflineMap> offlineMaps);
        /**
         * index runs from 1 to totalSize after each tile is attempted.
         */
        public void onProgressDownload(int index,int totalSize);
        public void onStartDownload();
        public void onFinishDownload();
    }

}
