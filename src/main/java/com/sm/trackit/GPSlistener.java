/*
 * Receives Android location updates, keeps the latest latitude and longitude in public fields, and
 * passes each fix on to an optional GPSUpdateCallback.
 */
package com.sm.trackit;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class GPSlistener implements LocationListener {

	private final String TAG = "trackgps";

	GPSUpdateCallback guc;
	public double lat, lon;

	public GPSlistener(GPSUpdateCallback onGPSupdate) {
		guc = onGPSupdate;
	}

	public void onLocationChanged(Location location) {
		Log.d(TAG, String.valueOf(location.getLatitude())
				+ String.valueOf(location.getLongitude()));
		lat = location.getLatitude();
		lon = location.getLongitude();
		// With no callback, the fix is still stored in lat and lon.
		if (guc != null) {
			guc.callbackCall(lat, lon);
		}

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, String.valueOf(status));
	}

	/**
	 * Provider enable and disable events are ignored.
	 */
	public void onProviderEnabled(String provider) {

	}

	public void onProviderDisabled(String provider) {
	}

}
