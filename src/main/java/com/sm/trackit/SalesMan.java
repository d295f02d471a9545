/*
 * Maps a sales rep between three forms: a server JSON object, a row of the salesmen table and the
 * ContentValues written back to it. Reads go through Find, which queries the columns in
 * GetStringArray order, sorted by name. Each row becomes a rep through CreateNewSalesMan, which
 * reads by column index, so the key list and those indexes must change together. CreateCV writes
 * each column under its key name, so it does not depend on that order.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sales rep with the permission level that boundary editing checks, and the email and phone
 * printed on the rep's card.
 */
public class SalesMan extends dataRetriever {

	public static final String TABLE_SALESMEN = "salesmen";
	public static final String KEY_SALESMAN_UUID = "UUID", KEY_SALESMAN_NAME = "name",
			KEY_SALESMAN_EMAIL = "email", KEY_SALESMAN_PHONE = "phone",
			KEY_SALESMAN_PERMISSIONS = "permissions", KEY_SALESMAN_LAST_UPDATE = "last_update";

	protected static int dataType = 10;

	public String UUID, name, email, phone, last_update;
	public int permissions;

	public SalesMan(String UUID, String name, String email, String phone, int permissions, String last_update) {
		this.UUID = UUID;
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.permissions = permissions;
		this.last_update = last_update;
	}

	/**
	 * A missing key is logged and leaves that field and the ones after it unset.
	 */
	public SalesMan(JSONObject s) {
		// The keys are read in this order, so the first absent or wrongly typed key stops the
		// rest. permissions then stays 0 and any later strings stay null.
		try {
			UUID = s.getString(KEY_SALESMAN_UUID);
			name = s.getString(KEY_SALESMAN_NAME);
			email = s.getString(KEY_SALESMAN_EMAIL);
			phone = s.getString(KEY_SALESMAN_PHONE);
			permissions = s.getInt(KEY_SALESMAN_PERMISSIONS);
			last_update = s.getString(KEY_SALESMAN_LAST_UPDATE);
		} catch (JSONException e) {
			Log.e("TRACKIT", "ERROR CREATING SalesMan" + e.getMessage());
		}
	}

	/**
	 * This order must match the indexes CreateNewSalesMan reads.
	 */
	public static final String[] GetStringArray() {
		return new String[] { KEY_SALESMAN_UUID, KEY_SALESMAN_NAME, KEY_SALESMAN_EMAIL, KEY_SALESMAN_PHONE,
				KEY_SALESMAN_PERMISSIONS, KEY_SALESMAN_LAST_UPDATE };
	}

	public static SalesMan CreateNewSalesMan(Cursor cur) {
		return new SalesMan(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3),
				cur.getInt(4), cur.getString(5));
	}

	public static final ContentValues CreateCV(SalesMan s) {
		ContentValues values = new ContentValues();
		values.put(KEY_SALESMAN_UUID, s.UUID);
		values.put(KEY_SALESMAN_NAME, s.name);
		values.put(KEY_SALESMAN_EMAIL, s.email);
		values.put(KEY_SALESMAN_PHONE, s.phone);
		values.put(KEY_SALESMAN_PERMISSIONS, s.permissions);
		values.put(KEY_SALESMAN_LAST_UPDATE, s.last_update);
		return values;
	}

	/**
	 * Returns null when there are no reps.
	 */
	public static SalesMan[] GetAllSalesMen(DatabaseHandler dh) {
		return Find(dh, null, null);
	}

	/**
	 * column is pasted into the SQL as a column name and value is bound. Returns the first match,
	 * or null.
	 */
	public static SalesMan FindSalesMen(DatabaseHandler dh, String column, String value) {
		// When several rows match, the rep with the alphabetically first name is returned, because
		// Find sorts by name.
		SalesMan[] found = Find(dh, column + "=?", new String[] { String.valueOf(value) });
		return found == null ? null : found[0];
	}

	static SalesMan[] Find(DatabaseHandler dh, String selection, String[] args) {
		// A null selection and null args return every row, which is how GetAllSalesMen gets all
		// reps.
		Cursor cur = dh.getDatabase("FindSalesMen").query(TABLE_SALESMEN, GetStringArray(), selection, args,
				null, null, KEY_SALESMAN_NAME);
		SalesMan[] found = null;
		// An empty result gives null rather than an empty array, so callers must test for null
		// before indexing.
		if (cur.getCount() > 0) {
			found = new SalesMan[cur.getCount()];
			// moveToNext starts from before the first row, so i runs from 0 to getCount minus one
			// and fills the array exactly.
			for (int i = 0; cur.moveToNext(); i++)
				found[i] = CreateNewSalesMan(cur);
		}
		// The cursor is closed here because every rep has already been copied out of it.
		cur.close();
		return found;
	}
}
