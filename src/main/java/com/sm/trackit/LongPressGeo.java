/*
 * Callback interface that hands one map coordinate to its implementer.
 */
package com.sm.trackit;

import org.mapsforge.core.model.LatLong;

interface LongPressGeo {
	public void callbackCall(LatLong geo);
}
