/*
 * Turns lists of recorded points into GPX 1.1 documents, returned as one string. One Formatter
 * writes into the same StringBuilder as the direct appends, so fixed tags and filled templates
 * come out in call order. Both builders check the point list and write the XML declaration, the
 * gpx root and a generation time. They then write one waypoint per interest point or marker and
 * one track holding one segment. createRoute writes positions only, while createTrack adds
 * elevation and optional times and skips points flagged as markers.
 */
package com.mivelin.util.gpx.openstreet;

import com.mivelin.model.InterestPoint;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.TrackPoint;

import static org.apache.commons.lang3.StringEscapeUtils.escapeXml10;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Locale;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builds GPX documents from recorded points.
 */
public class TrackingGPXFormatter implements OpenStreetMapContributorConstants {

	/**
	 * No newline follows the declaration or any tag, so the whole document comes out as a single
	 * line.
	 */
	private static final String XML_VERSION = "<?xml version=\"1.0\"?>";
	private static final String GPX_VERSION = "1.1";
	/**
	 * The creator attribute is left as %s and filled with OSM_CREATOR_INFO when the header is
	 * written.
	 */
	private static final String GPX_TAG = "<gpx "
			+ "version=\"" + GPX_VERSION + "\" "
			+ "creator=\"%s\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xmlns=\"http://www.topografix.com/GPX/1/1\" "
			+ "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\""
			+ ">";
	private static final String GPX_TAG_CLOSE = "</gpx>";
	private static final String GPX_TAG_TRACK = "<trk>";
	private static final String GPX_TAG_TRACK_SEGMENT = "<trkseg>";
	private static final String GPX_TAG_TRACK_SEGMENT_CLOSE = "</trkseg>";
	private static final String GPX_TAG_TRACK_CLOSE = "</trk>";
	private static final String GPX_TAG_TIME               = "<time>%s</time>";



	/**
	 * With the US locale used by both builders, %f prints six decimals with a dot, so latitude
	 * 48.1371549 becomes 48.137155 whatever the device locale is.
	 */
	public  static final String GPX_TAG_TRACK_SEGMENT_POINT         = "<trkpt lat=\"%f\" lon=\"%f\">";
	public  static final String GPX_TAG_TRACK_SEGMENT_POINT_TIME    = "<time>%s</time>";
	public  static final String GPX_TAG_TRACK_SEGMENT_POINT_SAT     = "<sat>%d</sat>";
	public  static final String GPX_TAG_TRACK_SEGMENT_POINT_ELE     = "<ele>%s</ele>";
	public  static final String GPX_TAG_TRACK_SEGMENT_POINT_CLOSE   = "</trkpt>";


	public  static final String GPX_TAG_WPT_SEGMENT_POINT      		= "<wpt lat=\"%f\" lon=\"%f\">";
	private static final String GPX_TAG_WPT_CLOSE = "</wpt>";

	private static final String GPX_TAG_NAME 		       = "<name>%s</name>";
	private static final String GPX_TAG_TRACK_NAME         = "<name>%s</name>";
	private static final String GPX_TAG_DESC               = "<desc>%s</desc>";

	private static final String GPX_TAG_SYM               = "<sym>%s</sym>";
	private static final String GPX_TAG_ICON 			   = "<catIcon>%s</catIcon>";
	private static final String GPX_TAG_PHOTO               = "<photo>%s</photo>";
	private static final String GPX_TAG_THUMB               = "<thumb>%s</thumb>";

	/**
	 * Renders the track name timestamp as eight date digits, an underscore and six time digits;
	 * the one instance is static and shared by both builders.
	 */
	private static final SimpleDateFormat formatterCompleteDateTime = new SimpleDateFormat("yyyyMMdd'_'HHmmss");


	 public static String createRoute(final List<LocationPoint> locationPoints,final List<InterestPoint> interestPoints)
	 throws IllegalArgumentException{

		 // A null or empty point list is rejected before anything is written; the interest point
		 // or marker list may be null and is then skipped.
		 if (locationPoints == null) {
			 throw new IllegalArgumentException("Records may not be null.");
			}

			if (locationPoints.size() == 0) {
				throw new IllegalArgumentException("Records size == 0");
			}

			final StringBuilder builder = new StringBuilder();
			final Formatter formatter = new Formatter(builder, Locale.US);



			// header
			builder.append(XML_VERSION);
			formatter.format(GPX_TAG, OSM_CREATOR_INFO);

			formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(System.currentTimeMillis()));

			// pois
			if(interestPoints!=null){
				for (final Iterator<InterestPoint> iterator = interestPoints.iterator(); iterator.hasNext();) {
					 final InterestPoint point = iterator.next();
					 formatter.format(TrackingGPXFormatter.GPX_TAG_WPT_SEGMENT_POINT,point.latitude, point.longitude);

					// The description text fills both name and desc; each free-text value is
					// XML-escaped so characters such as & or < cannot break the markup.
					formatter.format(GPX_TAG_NAME,escapeXml10(point.interestrDesc));
					formatter.format(GPX_TAG_DESC,escapeXml10(point.interestrDesc));
					formatter.format(GPX_TAG_SYM,escapeXml10(point.interestIconType));
					// The icon path is prefixed with a fixed relative directory before escaping.
					formatter.format(GPX_TAG_ICON,escapeXml10("../images/markers/"+point.interestIconPath));
					formatter.format(GPX_TAG_PHOTO,escapeXml10(point.interestImageServerUrl));
					formatter.format(GPX_TAG_THUMB,escapeXml10(point.interestImageServerThumbUrl));

					builder.append(GPX_TAG_WPT_CLOSE);
				 }
			 }


			// track
			builder.append(GPX_TAG_TRACK);

			// The track name joins OSM_USERNAME, a double hyphen and two renderings of the current
			// time separated by a hyphen.
			formatter.format(GPX_TAG_TRACK_NAME, OSM_USERNAME+"--"+formatterCompleteDateTime.format(new Date().getTime())+"-"+formatterCompleteDateTime.format(new Date().getTime()));

			// segment
			builder.append(GPX_TAG_TRACK_SEGMENT);
			for (final Iterator<LocationPoint> iterator = locationPoints.iterator(); iterator.hasNext();) {
			 final LocationPoint point = iterator.next();
			 // Route points carry only latitude and longitude, with no elevation or time child.
			 formatter.format(TrackingGPXFormatter.GPX_TAG_TRACK_SEGMENT_POINT,point.latitude, point.longitude);

			builder.append(GPX_TAG_TRACK_SEGMENT_POINT_CLOSE);
		}
		 builder.append(GPX_TAG_TRACK_SEGMENT_CLOSE);

			// done
			builder.append(GPX_TAG_TRACK_CLOSE);
			builder.append(GPX_TAG_CLOSE);
		return builder.toString();
	 }





/**
 * When no8Hours is false, all written times are shifted back by eight hours.
 */
public static String createTrack(final List<TrackPoint> locationPoints,final List<TrackPoint> markers,final boolean no8Hours)
	throws IllegalArgumentException {



		if (locationPoints == null) {
			throw new IllegalArgumentException("Records may not be null.");
		}

		if (locationPoints.size() == 0) {
			throw new IllegalArgumentException("Records size == 0");
		}
		// Example: with no8Hours false the offset is 28,800,000 ms, so a point stamped
		// 1,000,000,000 ms is written as 971,200,000 ms; with true the offset is 0 and times pass
		// through unchanged.
		long offset = no8Hours?0:TimeUnit.HOURS.toMillis(8);

		final StringBuilder builder = new StringBuilder();
		final Formatter formatter = new Formatter(builder, Locale.US);



		// header
		builder.append(XML_VERSION);
		formatter.format(GPX_TAG, OSM_CREATOR_INFO);

		formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(System.currentTimeMillis()-offset));

		// pois

		if(markers!=null){
			for (final Iterator<TrackPoint> iterator = markers.iterator(); iterator.hasNext();) {
				 final TrackPoint point = iterator.next();
				 formatter.format(TrackingGPXFormatter.GPX_TAG_WPT_SEGMENT_POINT,point.latitude, point.longitude);



				// A marker time is written only when the stamp is present and non-zero; a null or
				// 0 stamp leaves the waypoint without a time tag.
				if(point.timestamp!=null){
					if(point.timestamp!=0){
						formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(point.timestamp-offset));
					}
				}

				formatter.format(GPX_TAG_NAME,escapeXml10(point.markerDesc));
				formatter.format(GPX_TAG_DESC,escapeXml10(point.markerDesc));
				formatter.format(GPX_TAG_SYM,escapeXml10(point.markerIconType));
				formatter.format(GPX_TAG_ICON,escapeXml10("../images/markers/"+point.markerIconPath));
				formatter.format(GPX_TAG_PHOTO,escapeXml10(point.markerImageServerUrl));
				formatter.format(GPX_TAG_THUMB,escapeXml10(point.markerImageServerThumbUrl));

				builder.append(GPX_TAG_WPT_CLOSE);
			 }
		 }



		// track
		builder.append(GPX_TAG_TRACK);

		formatter.format(GPX_TAG_TRACK_NAME, OSM_USERNAME+"--"+formatterCompleteDateTime.format(new Date().getTime())+"-"+formatterCompleteDateTime.format(new Date().getTime()));

		// segment
		builder.append(GPX_TAG_TRACK_SEGMENT);
		for (final TrackPoint point : locationPoints) {

			// Points whose flag is true are left out of the segment, since markers are written as
			// waypoints from the separate list; a null flag counts as not a marker.
			if(point.isMarker!=null&&point.isMarker){
				continue;
			}


		 formatter.format(TrackingGPXFormatter.GPX_TAG_TRACK_SEGMENT_POINT,point.latitude, point.longitude);

		// Elevation goes through String.valueOf into a %s slot, so it keeps Java's own text form
		// rather than a fixed number of decimals.
		formatter.format(GPX_TAG_TRACK_SEGMENT_POINT_ELE,String.valueOf(point.elevation));
		// Same rule as for markers: a null or zero stamp means the track point gets no time tag.
		if(point.timestamp!=null){
			if(point.timestamp!=0){
				formatter.format(GPX_TAG_TIME, Util.convertTimestampToUTCString(point.timestamp-offset));
			}
		}

		builder.append(GPX_TAG_TRACK_SEGMENT_POINT_CLOSE);
	}
	 // Closing tags are appended in the reverse order of opening so the segment, track and root
	 // nest correctly.
	 builder.append(GPX_TAG_TRACK_SEGMENT_CLOSE);

		// done
		builder.append(GPX_TAG_TRACK_CLOSE);
		builder.append(GPX_TAG_CLOSE);
	return builder.toString();
}
}
