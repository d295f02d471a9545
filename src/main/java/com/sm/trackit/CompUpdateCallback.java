/*
 * Callback interface whose single method receives two double values, lati and longi.
 */
package com.sm.trackit;

interface CompUpdateCallback {
	void callbackCall(double lati, double longi);

}
