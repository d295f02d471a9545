package com.sm.trackit;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * One downloaded row: its values and its key, waiting to be written.
 */
public class ContentSystem {
	public ContentValues cv;
	public String UUID;
	public SetupCV sv;

	/**
	 * Turns one JSON row into the values of its ContentSystem.
	 */
	public interface SetupCV {
		void callbackCall(JSONObject row);
	}
}
