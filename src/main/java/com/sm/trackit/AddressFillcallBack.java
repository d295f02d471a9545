/*
 * Callback interface whose single method receives an address string and an integer type.
 */
package com.sm.trackit;

interface AddressFillcallBack {
	void callbackCall(String address, int type);
}
