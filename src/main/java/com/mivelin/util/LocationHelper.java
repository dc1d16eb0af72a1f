/*
 * Reads a cached position from the system LocationManager of the given context without requesting
 * new updates. GPS is tried first, then the network provider, and the result is null when neither
 * has a last known location.
 */
package com.mivelin.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {

	Context context;
	LocationManager locationManager;

	public LocationHelper(Context context) {

		this.context = context;
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation() {
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// Fall back to the network provider when GPS has no last known location
		if (location == null) {

			location =
					locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
