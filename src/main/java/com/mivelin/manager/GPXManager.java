/*
 * Converts routes and tracks to GPX text and saves such text to a file. The export methods only
 * pass their lists to TrackingGPXFormatter: routes with interest points, tracks with waypoints.
 * The short track overload passes false for the no8Hours flag. exportTraceToString writes any
 * string into the Download folder under external storage.
 */
package com.mivelin.manager;

import android.os.Environment;

import com.mivelin.model.InterestPoint;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.TrackPoint;
import com.mivelin.redsobase.util.Common;
import com.mivelin.util.gpx.openstreet.TrackingGPXFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class GPXManager {

    public static String exportTraceWithRoutePoint(ArrayList<LocationPoint> locationPoints, ArrayList<InterestPoint> interestPoints) {
        return TrackingGPXFormatter.createRoute(locationPoints, interestPoints);
    }

    public static String exportTraceWithTrackPoint(ArrayList<TrackPoint> trackPoints, ArrayList<TrackPoint> wayPoints) {
        // Tracks exported through this overload have all times shifted back by eight hours.
        return exportTraceWithTrackPoint(trackPoints, wayPoints, false);
    }

    /**
     * The no8Hours flag goes to TrackingGPXFormatter.createTrack unchanged.
     */
    public static String exportTraceWithTrackPoint(ArrayList<TrackPoint> trackPoints, ArrayList<TrackPoint> wayPoints,  boolean no8Hours) {
        return TrackingGPXFormatter.createTrack(trackPoints, wayPoints, no8Hours);
    }

    /**
     * Creates the Download folder if needed and replaces any file of the same name; failures are
     * printed or logged, never thrown.
     */
    public static void exportTraceToString(String gpxOut, String filename) {
        FileWriter fw = null;
        File sdCard = null;
        try {
            sdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download");
            sdCard.mkdirs();
            File myFile = new File(sdCard, filename);
            fw = new FileWriter(new File(sdCard, filename));
            fw.write(gpxOut);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            Common.e("File write failed: " + ex.toString());
        } finally {
            // Also closes the writer when write fails midway; closing an already closed FileWriter
            // has no effect.
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
