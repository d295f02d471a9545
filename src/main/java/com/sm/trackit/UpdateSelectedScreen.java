/*
 * A single-method callback that hands over the current selection for display.
 */
package com.sm.trackit;

/**
 * Shows the selected house on the screen; null means nothing is selected.
 */
interface UpdateSelectedScreen {
	void callbackCall(MapGeoPoint selected);
}
