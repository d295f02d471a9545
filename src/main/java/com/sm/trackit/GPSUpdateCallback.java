/*
 * Receives each new latitude and longitude from GPSlistener.
 */
package com.sm.trackit;

interface GPSUpdateCallback {
	void callbackCall(double lat, double lon);
}
