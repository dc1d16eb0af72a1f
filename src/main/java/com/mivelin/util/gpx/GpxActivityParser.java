package com.mivelin.util.gpx;

import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.util.Common;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the GPX that TrackingGPXFormatter writes into a TrackingActivity. Each trkpt becomes a
 * track point (position, ele, time), each wpt a marker (position, time, name, desc, sym, catIcon,
 * photo, thumb). As TrackingActivity.updateActivityFromGPX arranges them, the markers come first
 * in trackPoints, flagged isMarker. A document that breaks off keeps the points read before the
 * break.
 */
public class GpxActivityParser {

    /** Prefix the writer puts before a marker's icon file name. */
    private static final String ICON_PREFIX = "../images/markers/";

    public TrackingActivity parseXMLString(String gpx) {
        return parse(new StringReader(gpx), null);
    }

    public TrackingActivity parseXMLString(InputStream gpx) {
        return parse(null, gpx);
    }

    /**
     * Reads from the reader, or from the stream when the reader is null.
     */
    private TrackingActivity parse(Reader reader, InputStream stream) {
        ArrayList<TrackPoint> trackPoints = new ArrayList<>();
        ArrayList<TrackPoint> markers = new ArrayList<>();
        TrackPoint point = null;
        StringBuilder text = new StringBuilder();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            if (reader != null) {
                parser.setInput(reader);
            } else {
                parser.setInput(stream, null);
            }
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text.setLength(0);
                    if (parser.getName().equals("wpt") || parser.getName().equals("trkpt")) {
                        point = new TrackPoint();
                        point.latitude = parseCoordinate(parser.getAttributeValue(null, "lat"));
                        point.longitude = parseCoordinate(parser.getAttributeValue(null, "lon"));
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && point != null) {
                    // The document's own time and the track's name sit outside any point and are
                    // not read.
                    String value = valueOf(text.toString().trim());
                    switch (parser.getName()) {
                        case "ele": if (value != null) point.elevation = Double.parseDouble(value); break;
                        case "time": point.timestamp = parseTime(value); break;
                        case "name": point.name = value; break;
                        case "desc": point.markerDesc = value; break;
                        case "sym": point.markerIconType = value; break;
                        case "catIcon":
                            point.markerIconPath = value != null && value.startsWith(ICON_PREFIX)
                                    ? valueOf(value.substring(ICON_PREFIX.length())) : value;
                            break;
                        case "photo": point.markerImageServerUrl = value; break;
                        case "thumb": point.markerImageServerThumbUrl = value; break;
                        case "wpt":
                            // The GPX comes from the server, so its markers are uploaded: their
                            // photos are loaded from the server URL.
                            point.uploaded = true;
                            markers.add(point);
                            point = null;
                            break;
                        case "trkpt": trackPoints.add(point); point = null; break;
                        default: break;
                    }
                }
            }
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            Common.e(e);
        }
        return TrackingActivity.updateActivityFromGPX(new TrackingActivity(), trackPoints, markers, null);
    }

    /**
     * The writer prints missing values as the word "null".
     */
    private static String valueOf(String text) {
        return text.isEmpty() || text.equals("null") ? null : text;
    }

    /**
     * The writer prints coordinates with the device locale, which may use a decimal comma.
     */
    private static double parseCoordinate(String text) {
        return Double.parseDouble(text.replace(',', '.'));
    }

    /**
     * Times are ISO-8601 UTC as Util.convertTimestampToUTCString writes them, e.g.
     * "2024-01-01T00:00:00Z". One that does not parse is left out.
     */
    private static Long parseTime(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
