/*
 * TappableMarker calls it with the marker's own position, not the tap point.
 */
package com.sm.trackit;

import org.mapsforge.core.model.LatLong;

/**
 * Callback for a tap on the map or on a marker, given the tapped position.
 */
interface ShortPressGeo {
	void SPG_callbackCall(LatLong geo);
}
