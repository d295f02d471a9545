/*
 * Reads the UUID key of a server JSON object; when it is absent, the error is logged and UUID
 * stays null.
 */
package com.sm.trackit;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rep's sales figures row from the server; only its key is read.
 */
public class SalesStats extends dataRetriever {
	public String UUID;

	public SalesStats(JSONObject s) {
		try {
			UUID = s.getString("UUID");
		} catch (JSONException e) {
			Log.e("TRACKIT", "ERROR CREATING SalesStats" + e.getMessage());
		}
	}
}
