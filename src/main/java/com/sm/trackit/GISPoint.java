/*
 * Represents one stored map location with address details and several owner UUIDs, and converts it
 * between a JSON record, a ContentValues row for the gisPoints table and a mapsforge LatLong. The
 * JSON constructor reads each field on its own and substitutes an empty string or zero when a key
 * is missing or null. CreateCV and GetJSONObject write the same thirteen keys back out.
 * GetStringArray and getStrings give the same read column list, with ID first. The static helpers
 * query gisPoints through a DatabaseHandler, and getGeo hands a matched row to MapGeoPoint to
 * build the result.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

public class GISPoint extends dataRetriever {
	String name = "";
	public String zip = "";
	public String city = "";
	public String county = "";
	public String last_update = "";
	public String customerUUID = "";
	public int street_num;
	public String street_name;
	/**
	 * Lat and Lon fall back to 0 when the JSON lacks them, so a point without coordinates sits at
	 * 0,0 rather than failing.
	 */
	double Lat, Lon;
	protected String mapUUID;
	/**
	 * ID is the first read column but is never set by the JSON constructor and never written by
	 * CreateCV or GetJSONObject.
	 */
	int ID;
	int storedListType;
	public final static String KEY_GEO_ID = "ID";
	public final static String KEY_GEO_LAT = "lat";
	public final static String KEY_GEO_LON = "lon";
	public final static String KEY_GEO_NAME = "name";
	public final static String KEY_GEO_street_num = "street_num";
	public final static String KEY_GEO_street_name = "street_name";
	public final static String KEY_GEO_city = "city";
	public final static String KEY_GEO_zip = "zip";
	public final static String KEY_GEO_UUID = "UUID";
	public final static String KEY_GEO_LAST_UPDATE = "last_update";
	public final static String KEY_GEO_COUNTY = "county";
	public final static String KEY_GEO_CUSTOMERUUID = "customerUUID";
	public final static String KEY_GEO_GARCOMUUID = "garcom_UUID";
	public final static String KEY_GEO_CITYUUID = "city_UUID";
	protected static final String TABLE_MAPGIS = "gisPoints";
	static JSONReceiveCallback jrc;
	static DatabaseHandler _dh;
	/**
	 * Static, so shared by every GISPoint; GarbageCompany and GarbageTier declare their own
	 * values, 6 and 7.
	 */
	protected static int dataType = 5;
	/**
	 * Set only by UpdateGISPoint; neither CreateCV nor GetJSONObject writes it.
	 */
	int type;
	String garcomUUID, cityUUID;
	/**
	 * Cached LatLong built lazily by getGeoPoint; UpdateGISPoint sets it to null so the next call
	 * uses the new coordinates.
	 */
	LatLong geoPoint;

	/**
	 * JSONObject.isNull is true both for an absent key and for an explicit JSON null, so either
	 * case takes the default. If a getter throws, for example getInt on a street_num of "12A", the
	 * exception is logged and each later field keeps its initializer value: an empty string for
	 * the public strings, and null or 0 for the rest.
	 */
	public GISPoint(JSONObject JSObj) {
		try {
			if (!JSObj.isNull(KEY_GEO_NAME))
				name = JSObj.getString(KEY_GEO_NAME);
			else
				name = "";
			if (!JSObj.isNull(KEY_GEO_street_num))
				street_num = JSObj.getInt(KEY_GEO_street_num);
			else
				street_num = 0;
			if (!JSObj.isNull(KEY_GEO_street_name))
				street_name = JSObj.getString(KEY_GEO_street_name);
			else
				street_name = "";
			if (!JSObj.isNull(KEY_GEO_city))
				city = JSObj.getString(KEY_GEO_city);
			else
				city = "";
			if (!JSObj.isNull(KEY_GEO_zip))
				zip = JSObj.getString(KEY_GEO_zip);
			else
				zip = "";
			if (!JSObj.isNull(KEY_GEO_LAT))
				Lat = JSObj.getDouble(KEY_GEO_LAT);
			else
				Lat = 0;
			if (!JSObj.isNull(KEY_GEO_LON))
				Lon = JSObj.getDouble(KEY_GEO_LON);
			else
				Lon = 0;
			if (!JSObj.isNull(KEY_GEO_UUID))
				mapUUID = JSObj.getString(KEY_GEO_UUID);
			else
				mapUUID = "";
			if (!JSObj.isNull(KEY_GEO_LAST_UPDATE))
				last_update = JSObj.getString(KEY_GEO_LAST_UPDATE);
			else
				last_update = "";
			// storedListType is reset to 0 here whatever the JSON holds.
			storedListType = 0;
			if (!JSObj.isNull(KEY_GEO_COUNTY))
				county = JSObj.getString(KEY_GEO_COUNTY);
			else
				county = "";
			if (!JSObj.isNull(KEY_GEO_CUSTOMERUUID))
				customerUUID = JSObj.getString(KEY_GEO_CUSTOMERUUID);
			else
				customerUUID = "";
			if (!JSObj.isNull(KEY_GEO_GARCOMUUID))
				garcomUUID = JSObj.getString(KEY_GEO_GARCOMUUID);
			else
				garcomUUID = "";
			if (!JSObj.isNull(KEY_GEO_CITYUUID))
				cityUUID = JSObj.getString(KEY_GEO_CITYUUID);
			else
				cityUUID = "";
		} catch (JSONException e) {
			Log.e("TRACKIT", "ERROR CREATING GISPoint"
					+ e.getMessage() + e.getStackTrace());
		}

	}

	/**
	 * Replaces the coordinates, address, type and the three owner UUIDs; mapUUID, county and
	 * last_update keep their old values.
	 */
	public void UpdateGISPoint(double lat, double lon, String Name,
			int streetNum, String Street, String cityPU, String zipCode,
			int type, String garcom_UUID, String city_guuid,
			String customer_UUID) {
		Lat = lat;
		Lon = lon;
		geoPoint = null;
		name = Name;
		street_num = streetNum;
		street_name = Street;
		city = cityPU;
		zip = zipCode;
		this.type = type;
		garcomUUID = garcom_UUID;
		cityUUID = city_guuid;
		customerUUID = customer_UUID;
	}

	public final static String[] GetStringArray() {
		String[] ret = { KEY_GEO_ID, KEY_GEO_LAT, KEY_GEO_LON, KEY_GEO_NAME,
				KEY_GEO_street_num, KEY_GEO_street_name, KEY_GEO_city,
				KEY_GEO_zip, KEY_GEO_COUNTY, KEY_GEO_UUID, KEY_GEO_LAST_UPDATE,
				KEY_GEO_GARCOMUUID, KEY_GEO_CITYUUID, KEY_GEO_CUSTOMERUUID };
		return ret;
	}

	/**
	 * Builds the row to store; ID and type are not included.
	 */
	public final static ContentValues CreateCV(GISPoint geo) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_GEO_LAT, geo.Lat);
		initialValues.put(KEY_GEO_LON, geo.Lon);
		initialValues.put(KEY_GEO_NAME, geo.name);
		initialValues.put(KEY_GEO_street_num, geo.street_num);
		initialValues.put(KEY_GEO_street_name, geo.street_name);
		initialValues.put(KEY_GEO_city, geo.city);
		initialValues.put(KEY_GEO_zip, geo.zip);
		initialValues.put(KEY_GEO_COUNTY, geo.county);
		initialValues.put(KEY_GEO_UUID, geo.mapUUID);
		initialValues.put(KEY_GEO_LAST_UPDATE, geo.last_update);

		initialValues.put(KEY_GEO_GARCOMUUID, geo.garcomUUID);
		initialValues.put(KEY_GEO_CITYUUID, geo.cityUUID);
		initialValues.put(KEY_GEO_CUSTOMERUUID, geo.customerUUID);

		return initialValues;
	}

	/**
	 * A JSONException ends the process through System.exit(1), so callers never receive the null.
	 * JSONObject.put rejects NaN or infinite doubles, so such a Lat or Lon is what leads to that
	 * exit.
	 */
	public final static JSONObject GetJSONObject(GISPoint geo) {
		JSONObject initialValues = new JSONObject();
		try {
			initialValues.put(KEY_GEO_LAT, geo.Lat);
			initialValues.put(KEY_GEO_LON, geo.Lon);
			initialValues.put(KEY_GEO_NAME, geo.name);
			initialValues.put(KEY_GEO_street_num, geo.street_num);
			initialValues.put(KEY_GEO_street_name, geo.street_name);
			initialValues.put(KEY_GEO_city, geo.city);
			initialValues.put(KEY_GEO_zip, geo.zip);
			initialValues.put(KEY_GEO_COUNTY, geo.county);
			initialValues.put(KEY_GEO_UUID, geo.mapUUID);
			initialValues.put(KEY_GEO_LAST_UPDATE, geo.last_update);
			initialValues.put(KEY_GEO_GARCOMUUID, geo.garcomUUID);
			initialValues.put(KEY_GEO_CITYUUID, geo.cityUUID);
			initialValues.put(KEY_GEO_CUSTOMERUUID, geo.customerUUID);
		} catch (JSONException e) {
			Log.d("ERROR", e.getMessage());
			System.exit(1);
			return null;
		}
		return initialValues;
	}

	/**
	 * Built from Lat/Lon on the first call and reused until UpdateGISPoint sets new ones.
	 */
	public LatLong getGeoPoint() {
		if (geoPoint == null)
			geoPoint = new LatLong(Lat, Lon);
		return geoPoint;
	}

	// True if the UUID is known, or if both the latitude and longitude are stored
	static boolean checkIfExists(DatabaseHandler plog, String mapUUID,
			String mapLat, String mapLon) {
		// All three lookups always run, even when the UUID match already decides the result;
		// mapLat and mapLon go to the column check as strings.
		boolean bRet = plog.checkGISexists(TABLE_MAPGIS, GetStringArray(),
				KEY_GEO_UUID, mapUUID);
		boolean bRetLat = plog.checkGISexists(TABLE_MAPGIS, GetStringArray(),
				KEY_GEO_LAT, mapLat);
		boolean bRetLon = plog.checkGISexists(TABLE_MAPGIS, GetStringArray(),
				KEY_GEO_LON, mapLon);
		if (bRetLat && bRetLon)
			bRet = true;

		return bRet;
	}

	/**
	 * Returns null when no row has this UUID; otherwise only the first matching row becomes a
	 * MapGeoPoint. The cursor is closed on both paths.
	 */
	public static MapGeoPoint getGeo(DatabaseHandler plog, String mapUUID) {
		SQLiteDatabase LocDatabase = plog.getGISDatabase("getGeo");
		// Columns come back in GetStringArray order, ID first, and the row is passed on in that
		// layout.
		Cursor cursor = LocDatabase.query(TABLE_MAPGIS, GetStringArray(),
				KEY_GEO_UUID + "=?", new String[] { mapUUID }, null, null,
				null, null);
		if (cursor != null)
			cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		MapGeoPoint gGeoPoint = MapGeoPoint.CreateNewGeo(plog, cursor, 1);
		cursor.close();
		return gGeoPoint;
	}

	/**
	 * Alias of getStrings.
	 */
	public static final String getGISStrings() {
		return getStrings();
	}

	/**
	 * The same fourteen column names, in the same order as GetStringArray, joined with commas for
	 * use in a raw SELECT.
	 */
	public static final String getStrings() {
		return "ID,lat,lon,name,street_num,street_name,city,zip,county,UUID,last_update,garcom_UUID,city_UUID,customerUUID";
	}
}
