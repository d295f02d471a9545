/*
 * Callback interface that delivers one integer total size to its implementer.
 */
package com.sm.trackit;

interface PromotionsSelected {
	public void callbackCall(int totalSize);
}
