/*
 * Holds settings for one garcom UUID and city UUID pair: top and bottom fuel tax text and a number
 * of allowed free months. Each record moves between the cityspecific table, ContentValues and
 * JSON, and FindSpecifics returns every record for one garcom UUID.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class City_Specific extends dataRetriever {

	public static String TABLE_CITY_SPECIFIC = "cityspecific";
	public static final String KEY_CITYSPECIFIC_garcom_UUID = "garcom_UUID",
			KEY_CITYSPECIFIC_city_UUID = "city_UUID", KEY_CITYSPECIFIC_UUID = "UUID",
			KEY_CITYSPECIFIC_fueltaxes_text = "fueltaxes_text", 
			KEY_CITYSPECIFIC_fueltaxes_textBOT = "fuel_text_bot",
			
			KEY_CITYSPECIFIC_allowed_freeMonths = "allowed_freeMonths",
			 KEY_CITYSPECIFIC_LAST_UPDATE = "last_update";

	public String _UUID,_garcmpUUID, _cityUUID, _fuelTaxText, _last_update, _fuelTaxText_bot;
			

	/**
	 * Stored as a float; the JSON constructor casts it down from a double.
	 */
	public float _allowedFreeMonths;
	
	
	


	/****************** TABLE CREATION STUFF ***************/
	public static final String[] GetStringArray() {

		// The order here fixes the cursor positions 0 to 6 that CreateNewCS reads, with the bottom
		// fuel text last.
		return new String[] { KEY_CITYSPECIFIC_UUID,
			 KEY_CITYSPECIFIC_garcom_UUID,
				KEY_CITYSPECIFIC_city_UUID,
				KEY_CITYSPECIFIC_fueltaxes_text,
				KEY_CITYSPECIFIC_allowed_freeMonths,
				KEY_CITYSPECIFIC_LAST_UPDATE,
				KEY_CITYSPECIFIC_fueltaxes_textBOT};

	}

	/**
	 * Reads by position; index 4 is read as a float and all others as strings.
	 */
	public static City_Specific CreateNewCS(Cursor cur) {
		String sUUID = cur.getString(0);
		
		String garcomUUID = cur.getString(1);

		String cityuuid = cur.getString(2);



		String fueltaxes = cur.getString(3);
		float allowedFree = cur.getFloat(4);

		String last_update = cur.getString(5);
		
		String fuelTaxes_bot = cur.getString(6);

		return new City_Specific(sUUID, garcomUUID,
				cityuuid, fueltaxes, allowedFree, last_update, fuelTaxes_bot);
	}

	public static final ContentValues CreateCV(City_Specific cs) {
		ContentValues values = new ContentValues();

		values.put(KEY_CITYSPECIFIC_UUID, cs._UUID);
		values.put(KEY_CITYSPECIFIC_garcom_UUID, cs._garcmpUUID);
		values.put(KEY_CITYSPECIFIC_city_UUID, cs._cityUUID);
		values.put(KEY_CITYSPECIFIC_fueltaxes_text, cs._fuelTaxText);
		values.put(KEY_CITYSPECIFIC_allowed_freeMonths, cs._allowedFreeMonths);
		values.put(KEY_CITYSPECIFIC_LAST_UPDATE, cs._last_update);
		values.put(KEY_CITYSPECIFIC_fueltaxes_textBOT, cs._fuelTaxText_bot);

		return values;
	}

	/**
	 * The bottom fuel text comes last here, after last_update, matching the column order.
	 */
	public City_Specific(String uuid, String garcmpUUID, String cityuuid, String fueltaxes,
			float allowedFreeMonths,
			String last_update, String fueltext_bot) {

		this._UUID = uuid;
		this._garcmpUUID  = garcmpUUID;
		this._cityUUID = cityuuid;
		this._fuelTaxText = fueltaxes;
		this._allowedFreeMonths = allowedFreeMonths;
		this._last_update = last_update;
		this._fuelTaxText_bot = fueltext_bot;
	}

	/******************* END TABLE CREATION STUFF *************/

	public static final JSONObject GetJSONObject(City_Specific cs) {

		// On a JSONException the error is logged and System.exit(1) ends the process, so the
		// trailing null is not returned in practice.
		try {
			JSONObject jo = new JSONObject();

			jo.put(KEY_CITYSPECIFIC_UUID, cs._UUID);
			jo.put(KEY_CITYSPECIFIC_garcom_UUID, cs._garcmpUUID);
			jo.put(KEY_CITYSPECIFIC_city_UUID, cs._cityUUID);
			jo.put(KEY_CITYSPECIFIC_fueltaxes_text, cs._fuelTaxText);
			jo.put(KEY_CITYSPECIFIC_allowed_freeMonths, cs._allowedFreeMonths);
			jo.put(KEY_CITYSPECIFIC_LAST_UPDATE, cs._last_update);
			jo.put(KEY_CITYSPECIFIC_fueltaxes_textBOT, cs._fuelTaxText_bot);

			return jo;

		} catch (JSONException e1) {
			Log.d("ERROR", e1.getMessage());
			System.exit(1);
		}

		return null;

	}

	/**
	 * Keys are read in the order below; a missing key stops the reads there, so earlier fields are
	 * set and later ones keep their defaults (null strings, 0 for free months).
	 */
	public City_Specific(JSONObject c) {
		try {
			_UUID = c.getString(KEY_CITYSPECIFIC_UUID);

			_garcmpUUID = c.getString(KEY_CITYSPECIFIC_garcom_UUID);
			
			_cityUUID = c.getString(KEY_CITYSPECIFIC_city_UUID);
			
			_fuelTaxText = c.getString(KEY_CITYSPECIFIC_fueltaxes_text);

			// org.json's getDouble also accepts a numeric string, so "1.5" gives 1.5.
			_allowedFreeMonths = (float) c.getDouble(KEY_CITYSPECIFIC_allowed_freeMonths);

			_last_update = c.getString(KEY_CITYSPECIFIC_LAST_UPDATE);
			
			_fuelTaxText_bot = c.getString(KEY_CITYSPECIFIC_fueltaxes_textBOT);

		} catch (JSONException e) {
			Log.e("TRACKIT", "ERROR CREATING CITY SPECIFIC" + e.getMessage() + e.getStackTrace());

		}

	}

	static JSONReceiveCallback jrc;
	static DatabaseHandler _dh;

	protected static int dataType = 4;



	/**
	 * Returns every row for one garcom UUID, or null rather than an empty array when there are
	 * none.
	 */
	public static City_Specific[] FindSpecifics(DatabaseHandler dh,
			String garcomUUID) {
		SQLiteDatabase db = dh.getDatabase("City_SpecificFindSpecifics");

		String table = TABLE_CITY_SPECIFIC;
		String[] columns = GetStringArray();
		String selection = KEY_CITYSPECIFIC_garcom_UUID + "=?";
		String[] selectionArgs = new String[] { garcomUUID };

		Cursor cur = db.query(table, columns, selection, selectionArgs, null,
				null, null, null);
		if (cur != null) {
			cur.moveToFirst();
		}
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}

		City_Specific[] arr = new City_Specific[cur.getCount()];
		// Each pass builds one record from the current row, then advances the cursor.
		for (int i = 0; i < cur.getCount(); i++) {
			arr[i] = CreateNewCS(cur);
			cur.moveToNext();
		}

		cur.close();
		return arr;
	}
}
