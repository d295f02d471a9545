/*
 * Callback that turns one JSON object into ContentValues.
 */
package com.sm.trackit;

import android.content.ContentValues;

import org.json.JSONObject;

public interface jSONAddCall {
	String UUID = null;
	
	ContentValues callbackCall(JSONObject json);
}
