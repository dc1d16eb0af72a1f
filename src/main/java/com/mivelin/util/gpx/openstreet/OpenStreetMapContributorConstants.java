package com.mivelin.util.gpx.openstreet;

/**
 * Constants to contribute to openStreetMap.org
 */
public interface OpenStreetMapContributorConstants {

	static final String OSM_USERNAME       = "PUT_YOUR_USERNAME_HERE";
	static final String OSM_PASSWORD       = "PUT_YOUR_PASSWORD_HERE";
	static final String OSM_CREATOR_INFO   = "AndNav - http://www.andnav.org - Android Navigation System";
	/**
	 * Marks an int that holds no value. It is the smallest int, so it cannot be negated without
	 * overflow; test it with ==.
	 */
	static final int    NOT_SET = Integer.MIN_VALUE;

	/** Only allow the uploading of complete tracks. */
	public final static int MINGEOPOINTS_FOR_OSM_CONTRIBUTION = 100;
	public final static int MINDIAGONALMETERS_FOR_OSM_CONTRIBUTION = 300;

}
