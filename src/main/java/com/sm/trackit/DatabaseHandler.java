package com.sm.trackit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Opens the local database, with one table per model class, and the GIS database that holds
 * gisPoints alone. Columns are created in the order of each class's GetStringArray(), because
 * several readers use SELECT * and read by position.
 */
public class DatabaseHandler {

	public SQLiteDatabase db;
	public SQLiteDatabase gisdb;

	static final List<String> REAL_COLUMNS = Arrays.asList("lat", "lon", "final_price", "prevPrice", "estSavings",
			"price", "months_free", "allowed_freeMonths");
	static final List<String> INTEGER_COLUMNS = Arrays.asList("street_num", "geotype", "type", "collection_day",
			"cart_size", "final_monthly_term", "seasonalwaste", "cancel_cur", "ebill", "price_tier", "rec_size",
			"prevPrice_type", "billFreq", "yardwaste_tier", "rec_tier", "emailed_cust", "emailed_garb", "conttype",
			"tier_number", "item_index", "billcycles", "active", "enabled", "order_num", "permissions");
	static final List<String> BLOB_COLUMNS = Arrays.asList("sigimage", "cancelsig", "logo");

	public DatabaseHandler(Context context) {
		db = context.openOrCreateDatabase("trackit.db", Context.MODE_PRIVATE, null);
		gisdb = context.openOrCreateDatabase("trackitgis.db", Context.MODE_PRIVATE, null);
		CreateTable(db, MapGeoPoint.TABLE_MAPGEO, MapGeoPoint.GetStringArray());
		CreateTable(db, Customer.TABLE_CUSTOMER, Customer.GetStringArray());
		CreateTable(db, Contract.TABLE_CONTRACTS, Contract.GetStringArray());
		CreateTable(db, Cities.TABLE_CITIES, Cities.GetStringArray());
		CreateTable(db, City_Specific.TABLE_CITY_SPECIFIC, City_Specific.GetStringArray());
		CreateTable(db, GarbageCompany.TABLE_GARBAGE, GarbageCompany.GetStringArray());
		CreateTable(db, GarbageTier.TABLE_GARTIER, GarbageTier.GetStringArray());
		CreateTable(db, GeoFilterData.TABLE_GEOTYPES, GeoFilterData.GetStringArray());
		CreateTable(db, Promotion.TABLE_PROMOTIONS, Promotion.GetStringArray());
		CreateTable(db, SalesMan.TABLE_SALESMEN, SalesMan.GetStringArray());
		CreateTable(db, promocontracts.TABLE_PROMOCONTRACT, promocontracts.GetStringArray());
		CreateTable(db, salesmenperm.TABLE_SALESMENPERM, salesmenperm.GetStringArray());
		CreateTable(db, GeoFencePoly.TABLE_GEOFENCE, GeoFencePoly.GetStringArray());
		CreateTable(db, ChangeLog.TABLE_CHANGELOG, ChangeLog.GetStringArray());
		CreateTable(gisdb, GISPoint.TABLE_MAPGIS, GISPoint.GetStringArray());
	}

	/**
	 * ID is the row id. The key columns UUID and gf_UUID are UNIQUE, so REPLACE INTO keeps one row
	 * per key.
	 */
	static void CreateTable(SQLiteDatabase d, String table, String[] columns) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
		for (int i = 0; i < columns.length; i++) {
			String c = columns[i];
			String type = "TEXT";
			if (c.equals("ID"))
				type = "INTEGER PRIMARY KEY";
			else if (c.equals("UUID") || c.equals(GeoFencePoly.KEY_GEOFENCE_UUID))
				type = "TEXT UNIQUE";
			else if (REAL_COLUMNS.contains(c))
				type = "REAL";
			else if (INTEGER_COLUMNS.contains(c))
				type = "INTEGER";
			else if (BLOB_COLUMNS.contains(c))
				type = "BLOB";
			sql.append(i == 0 ? "" : ", ").append(c).append(" ").append(type);
		}
		d.execSQL(sql.append(")").toString());
	}

	SQLiteDatabase DatabaseFor(String table) {
		return table.contentEquals(GISPoint.TABLE_MAPGIS) ? gisdb : db;
	}

	public SQLiteDatabase getDatabase() {
		return db;
	}

	public SQLiteDatabase getDatabase(String caller) {
		return db;
	}

	public SQLiteDatabase getGISDatabase(String caller) {
		return gisdb;
	}

	boolean Exists(SQLiteDatabase d, String table, String[] columns, String selection, String[] args) {
		Cursor cur = d.query(table, columns, selection, args, null, null, null, "1");
		boolean found = cur.getCount() > 0;
		cur.close();
		return found;
	}

	public boolean exists(String table, String[] columns, String key, String value) {
		return Exists(DatabaseFor(table), table, columns, key + "=?", new String[] { value });
	}

	public boolean existsLatLon(String table, String[] columns, String latKey, String lat, String lonKey, String lon) {
		return Exists(DatabaseFor(table), table, columns, latKey + "=? AND " + lonKey + "=?", new String[] { lat, lon });
	}

	public boolean checkGISexists(String table, String[] columns, String key, String value) {
		return Exists(gisdb, table, columns, key + "=?", new String[] { value });
	}

	/**
	 * Returns the number of rows changed, 0 when no row has that key.
	 */
	public int UpdateItem(ContentValues cv, String table, String key, String value) {
		return DatabaseFor(table).update(table, cv, key + "=?", new String[] { value });
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public int AddData(String table, ContentValues cv) {
		return (int) DatabaseFor(table).insert(table, null, cv);
	}

	public String GetDateNow() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
	}

	public void BeginTransaction(String table) {
		DatabaseFor(table).beginTransaction();
	}

	public void EndTransaction(String table) {
		SQLiteDatabase d = DatabaseFor(table);
		d.setTransactionSuccessful();
		d.endTransaction();
	}

	public static Bitmap getBitmapFromString(byte[] bytes) {
		if (bytes == null)
			return null;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static byte[] getArrayFromBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}
}
