/*
 * A single-method callback through which a submit step reports its outcome.
 */
package com.sm.trackit;

/**
 * Receives the next location index and the result code, 0 for success and -1 for failure.
 */
interface SubmitComplete {
	void callbackCall(int location, int result);
}
