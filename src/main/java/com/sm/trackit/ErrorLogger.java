package com.sm.trackit;

import android.util.Log;

/**
 * Writes errors to the log under the tag "TRACKIT" with their code.
 */
public class ErrorLogger {
	public static void AddError(String message, int code) {
		Log.e("TRACKIT", code + ": " + message);
	}
}
