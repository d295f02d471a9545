/*
 * Keeps a table of pending changes, one row per changed item, keyed by its own random UUID and
 * holding the item's UUID, a type code and a date. AddNew inserts a row only when FindItem finds
 * exactly no match for that type and item, and RemoveItem deletes rows by item and type. Both then
 * call GetCounts, which rewrites the static per-type counters shared by the whole class. Rows are
 * read back by column position, so GetStringArray and getStrings must list the columns in the
 * order CreateNewChangeLog expects.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.UUID;

public class ChangeLog {

	public static String TABLE_CHANGELOG = "change_log";
	public static final String KEY_CHANGELOG_TYPE = "type", KEY_CHANGELOG_UPDATE_DATE = "update_date",
			KEY_CHANGELOG_UUID = "UUID",
		KEY_CHANGELOG_item_UUID = "item_UUID";


	/**
	 * Id of the change row itself; _itemUUID points at the changed item, and _type says which kind
	 * of item that is.
	 */
	public String _UUID;
	public int _type;
	public String _itemUUID;
	public String _update_Date;


	public ChangeLog(String UUID, int type,
			String itemUUID, String update_date) {
		_UUID = UUID;
		_type = type;
		_itemUUID = itemUUID;
		_update_Date = update_date;
	}


	
	/**
	 * Codes stored in the type column; queries pass them as strings through String.valueOf, so
	 * TYPE_GEOFENCE matches the text "5".
	 */
	public static final int TYPE_CUSTOMER = 0;
	public static final int TYPE_CONTRACT = 1;
	public static final int TYPE_MAPPOINT = 2;
	public static final int TYPE_PROMOCONTRACTS = 3;
	public static final int TYPE_SENDINFO = 4;
	public static final int TYPE_GEOFENCE = 5;
	
	


	


	/****************** TABLE CREATION STUFF ***************/
	public static final String[] GetStringArray() {

		// The order here fixes the cursor positions 0 to 3 that CreateNewChangeLog reads.
		return new String[] { KEY_CHANGELOG_UUID, KEY_CHANGELOG_TYPE,
			 KEY_CHANGELOG_item_UUID,
			KEY_CHANGELOG_UPDATE_DATE };
	}

	/**
	 * Reads the current cursor row by index, so the cursor must already be positioned on a row
	 * from a query using GetStringArray or getStrings.
	 */
	public static ChangeLog CreateNewChangeLog(Cursor cur) {
		String sUUID = cur.getString(0);
		
		int type = cur.getInt(1);

		String item_uuid = cur.getString(2);



		String update_date = cur.getString(3);


		return new ChangeLog(sUUID, type, 
				item_uuid, update_date);
	}

	public static final ContentValues CreateCV(ChangeLog cs) {
		ContentValues values = new ContentValues();

		values.put(KEY_CHANGELOG_UUID, cs._UUID);
		values.put(KEY_CHANGELOG_TYPE, cs._type);
		values.put(KEY_CHANGELOG_item_UUID, cs._itemUUID);
		values.put(KEY_CHANGELOG_UPDATE_DATE, cs._update_Date);

		return values;
	}
	
	public static void ClearAllChanges(DatabaseHandler dh) {
		
		SQLiteDatabase db = dh.getDatabase();
		// A null where clause removes every row; the static counters are not refreshed here and
		// keep their old values until GetCounts runs again.
		db.delete(TABLE_CHANGELOG, null, null);
	
	}
/**
 * Row counts per type, written only by GetCounts and read elsewhere without a query of their own.
 */
static int CustomerCount, ContractCount, MapCount, PromoCount, GeoFenceCount;
	
/**
 * Runs one query per counted type and keeps only each cursor's row count; TYPE_SENDINFO gets no
 * counter.
 */
public static void GetCounts(DatabaseHandler dh) {
	SQLiteDatabase db = dh.getDatabase("FindSpecifics");

	String table = TABLE_CHANGELOG;
	String[] comp = GetStringArray();
	String selection = KEY_CHANGELOG_TYPE + "=?";
	String[] selectionArgs = new String[] { String.valueOf(TYPE_CUSTOMER) };
	Cursor cur = db.query(table, comp, selection, selectionArgs, null, null,
			null, null);
	CustomerCount = cur.getCount();
	cur.close();
	cur = db.query(table, comp, selection, new String[] { String.valueOf(TYPE_CONTRACT)  }, null, null,
			null, null);
	ContractCount = cur.getCount();
	cur.close();
	cur = db.query(table, comp, selection, new String[] { String.valueOf(TYPE_MAPPOINT)  }, null, null,
			null, null);
	MapCount = cur.getCount();
	cur.close();
	cur = db.query(table, comp, selection, new String[] { String.valueOf(TYPE_PROMOCONTRACTS)  }, null, null,
			null, null);
	PromoCount = cur.getCount();
	cur.close();
	cur = db.query(table, comp, selection, new String[] { String.valueOf(TYPE_GEOFENCE)  }, null, null,
			null, null);
	GeoFenceCount = cur.getCount();
	cur.close();
	
}


	/******************* END TABLE CREATION STUFF *************/

	public static ChangeLog[] FindSpecifics(DatabaseHandler dh, int type) {
		// Returns every change row of one type, or null rather than an empty array when there are
		// none.
		SQLiteDatabase db = dh.getDatabase("FindSpecifics");

		String table = TABLE_CHANGELOG;
		String[] columns = GetStringArray();
		String selection = KEY_CHANGELOG_TYPE + "=?";
		String[] selectionArgs = new String[] { String.valueOf(type) };

		Cursor cur = db.query(table, columns, selection, selectionArgs, null,
				null, null, null);
		if (cur != null) {
			cur.moveToFirst();
		}
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}

		ChangeLog[] arr = new ChangeLog[cur.getCount()];
		// Each pass builds one entry from the current row, then advances the cursor.
		for (int i = 0; i < cur.getCount(); i++) {
			arr[i] = CreateNewChangeLog(cur);
			cur.moveToNext();
		}

		cur.close();
		return arr;
	}

	public static ChangeLog FindItem(DatabaseHandler dh, int type, String itemuuid) {
		SQLiteDatabase sd = dh.getDatabase("cl FindItem");
		// getStrings keeps the column order CreateNewChangeLog reads by index.
		String query = "SELECT " + getStrings() + " FROM " + TABLE_CHANGELOG
				+ " WHERE " + KEY_CHANGELOG_TYPE + " = ?"
				+ " And " + KEY_CHANGELOG_item_UUID + " = ?";

		Cursor cur = sd.rawQuery(query, new String[] { String.valueOf(type), String.valueOf(itemuuid) });
		if (cur != null) {
			cur.moveToFirst();
			Log.d("TRACKIT",cur.getCount() + "FOUND");
			// Zero matches and duplicates both give null; the logged message carries the count,
			// type and item so the two cases can be told apart.
			if (cur.getCount() != 1) {
				ErrorLogger.AddError("cursor.getCount() != 1"
						+ cur.getCount() + " " + String.valueOf(type) + " " + itemuuid, 10);
				cur.close();
				return null;
			}
			ChangeLog ws = CreateNewChangeLog(cur);
			cur.close();
			return ws;
		} else {
			ErrorLogger.AddError("cursor == NULL" + String.valueOf(type) + " " + itemuuid, 10);
			return null;
		}
	}

	public static final String getStrings() {
		return KEY_CHANGELOG_UUID + "," + KEY_CHANGELOG_TYPE
				+ "," + KEY_CHANGELOG_item_UUID
				+ "," + KEY_CHANGELOG_UPDATE_DATE;
	}

	public static int RemoveItem(DatabaseHandler dh, String UUID, int type) {
		Log.e("DATABASE", "removing item " + UUID);
		SQLiteDatabase sd = dh.getDatabase("cl RemoveItem");

		// Removes every row for this item and type and returns how many went, so 0 means nothing
		// matched.
		int rem = sd.delete(TABLE_CHANGELOG, KEY_CHANGELOG_item_UUID + "=?"
				+ " AND " + KEY_CHANGELOG_TYPE + "=?",
				new String[] { UUID, String.valueOf(type) });
		Log.d("ITEM REMOVED = ", String.valueOf(rem));
		ChangeLog.GetCounts(dh);
		return rem;
	}

	public static void AddNew(DatabaseHandler dh, int type, String item) {

		// A row is only added when FindItem returns null, so an item already queued under this
		// type is not queued twice.
		ChangeLog ms = FindItem(dh, type, item);
		if (ms == null) {
			// Each new row gets a fresh random UUID and the date from dh.GetDateNow.
			ChangeLog newms = new ChangeLog(UUID.randomUUID().toString(), type,
					item, dh.GetDateNow());
			dh.AddData(TABLE_CHANGELOG, CreateCV(newms));
		} else {
			ErrorLogger.AddError(
					"ChangeLog - Item already in changelog - not adding - "
							+ String.valueOf(type) + " " + item,
					10);
		}
		// Counters are refreshed whether or not a row was added.
		ChangeLog.GetCounts(dh);
	}
	
	public static int getCount(DatabaseHandler dh, int type) {
		SQLiteDatabase sd = dh.getDatabase("cl FindItem");
		// The int type is written into the SQL text inside quotes, so no bind arguments are passed
		// to rawQuery.
		String query = "SELECT " + getStrings() + " FROM " + TABLE_CHANGELOG
				+ " WHERE " + KEY_CHANGELOG_TYPE + " = '" + type
				+ "'";

		Cursor cur = sd.rawQuery(query, null);
		if (cur != null) {
			cur.moveToFirst();
			int count = cur.getCount();
			cur.close();
			return count;
		}
		// Returned only when rawQuery gives no cursor at all.
		return 0;
	}

}
