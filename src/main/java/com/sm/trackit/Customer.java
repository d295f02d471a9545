package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer living at a house: name, email and phone, the house's UUID and the rep who signed
 * them up. Its contract is loaded on demand by getContract.
 */
public class Customer extends dataRetriever {

	public static final String TABLE_CUSTOMER = "customer";
	public static final String KEY_CUSTOMER_UUID = "UUID", KEY_CUSTOMER_NAME = "name",
			KEY_CUSTOMER_EMAIL = "email", KEY_CUSTOMER_PHONE = "phone", KEY_CUSTOMER_GEOUUID = "geoUUID",
			KEY_CUSTOMER_SALESREPUUID = "salesrepUUID", KEY_CUSTOMER_LAST_UPDATE = "last_update";

	protected static int dataType = 1;

	public String _UUID, _name, _email, _phone, _geoUUID, _salesrepUUID, last_update;
	Contract contract;

	public Customer(String UUID, String name, String email, String phone, String geoUUID,
			String salesrepUUID, String last_update) {
		_UUID = UUID;
		_name = name;
		_email = email;
		_phone = phone;
		_geoUUID = geoUUID;
		_salesrepUUID = salesrepUUID;
		this.last_update = last_update;
	}

	/**
	 * A missing key is logged and leaves that field and the ones after it null.
	 */
	public Customer(JSONObject c) {
		try {
			_UUID = c.getString(KEY_CUSTOMER_UUID);
			_name = c.getString(KEY_CUSTOMER_NAME);
			_email = c.getString(KEY_CUSTOMER_EMAIL);
			_phone = c.getString(KEY_CUSTOMER_PHONE);
			_geoUUID = c.getString(KEY_CUSTOMER_GEOUUID);
			_salesrepUUID = c.getString(KEY_CUSTOMER_SALESREPUUID);
			last_update = c.getString(KEY_CUSTOMER_LAST_UPDATE);
		} catch (JSONException e) {
			Log.e("TRACKIT", "ERROR CREATING Customer" + e.getMessage());
		}
	}

	/**
	 * This order must match the indexes CreateNewCustomer reads and the placeholders of
	 * getStatement.
	 */
	public static final String[] GetStringArray() {
		return new String[] { KEY_CUSTOMER_UUID, KEY_CUSTOMER_NAME, KEY_CUSTOMER_EMAIL, KEY_CUSTOMER_PHONE,
				KEY_CUSTOMER_GEOUUID, KEY_CUSTOMER_SALESREPUUID, KEY_CUSTOMER_LAST_UPDATE };
	}

	public static Customer CreateNewCustomer(Cursor cur) {
		return new Customer(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3),
				cur.getString(4), cur.getString(5), cur.getString(6));
	}

	public static final ContentValues CreateCV(Customer c) {
		ContentValues values = new ContentValues();
		values.put(KEY_CUSTOMER_UUID, c._UUID);
		values.put(KEY_CUSTOMER_NAME, c._name);
		values.put(KEY_CUSTOMER_EMAIL, c._email);
		values.put(KEY_CUSTOMER_PHONE, c._phone);
		values.put(KEY_CUSTOMER_GEOUUID, c._geoUUID);
		values.put(KEY_CUSTOMER_SALESREPUUID, c._salesrepUUID);
		values.put(KEY_CUSTOMER_LAST_UPDATE, c.last_update);
		return values;
	}

	/**
	 * The rep is the one given, not the stored one, so the server records who sent the row.
	 */
	public static final JSONObject GetJSONObject(Customer c, String salesrepUUID) {
		try {
			JSONObject jo = new JSONObject();
			jo.put(KEY_CUSTOMER_UUID, c._UUID);
			jo.put(KEY_CUSTOMER_NAME, c._name);
			jo.put(KEY_CUSTOMER_EMAIL, c._email);
			jo.put(KEY_CUSTOMER_PHONE, c._phone);
			jo.put(KEY_CUSTOMER_GEOUUID, c._geoUUID);
			jo.put(KEY_CUSTOMER_SALESREPUUID, salesrepUUID);
			jo.put(KEY_CUSTOMER_LAST_UPDATE, c.last_update);
			return jo;
		} catch (JSONException e) {
			Log.d("ERROR", e.getMessage());
		}
		return null;
	}

	public static final SQLiteStatement getStatement(DatabaseHandler dh) {
		return dh.db.compileStatement("REPLACE INTO " + TABLE_CUSTOMER + "("
				+ String.join(",", GetStringArray()) + ") VALUES(?,?,?,?,?,?,?)");
	}

	/**
	 * A null value is bound as NULL.
	 */
	public static void ExecuteStatement(SQLiteStatement stmt, ContentValues cv) {
		String[] columns = GetStringArray();
		for (int i = 0; i < columns.length; i++) {
			String value = cv.getAsString(columns[i]);
			if (value == null)
				stmt.bindNull(i + 1);
			else
				stmt.bindString(i + 1, value);
		}
		stmt.execute();
	}

	/**
	 * Returns null when no row has this UUID.
	 */
	public static Customer getCustomer(DatabaseHandler dh, String uuid) {
		Cursor cur = dh.getDatabase("getCustomer").query(TABLE_CUSTOMER, GetStringArray(),
				KEY_CUSTOMER_UUID + "=?", new String[] { String.valueOf(uuid) }, null, null, null, null);
		Customer c = null;
		if (cur.moveToFirst())
			c = CreateNewCustomer(cur);
		cur.close();
		return c;
	}

	public Contract getContract(DatabaseHandler dh) {
		contract = Contract.getContract(dh, _UUID);
		return contract;
	}

	/**
	 * Finds the customer named by the house's customerUUID and attaches it to the house. Without
	 * one, create makes a new unsaved customer for the house and links the two; otherwise null is
	 * returned.
	 */
	public static Customer FindorCreateCustomer(DatabaseHandler dh, MapGeoPoint map, String salesrepUUID,
			boolean create) {
		Customer c = null;
		if (map.customerUUID != null && !map.customerUUID.isEmpty())
			c = getCustomer(dh, map.customerUUID);
		if (c == null) {
			if (!create)
				return null;
			c = new Customer(UUID.randomUUID().toString(), map.name, "", "", map.mapUUID, salesrepUUID, "");
			map.customerUUID = c._UUID;
		}
		map.customer = c;
		return c;
	}

	/**
	 * Updates or inserts the row, then queues it as change type 0. Returns the rows written, 0 or
	 * less on failure.
	 */
	public static int addCustomer(DatabaseHandler dh, Customer c) {
		c.last_update = dh.GetDateNow();
		int count = dh.UpdateItem(CreateCV(c), TABLE_CUSTOMER, KEY_CUSTOMER_UUID, c._UUID);
		if (count == 0)
			count = dh.AddData(TABLE_CUSTOMER, CreateCV(c));
		if (count > 0)
			ChangeLog.AddNew(dh, ChangeLog.TYPE_CUSTOMER, c._UUID);
		else
			ErrorLogger.AddError("Error Adding Customer", 10);
		return count;
	}

	static int donecount = 0;

	/**
	 * Uploads every customer logged as change type 0. lc gets -1 for each failure, 0 for each
	 * success and 99 once every log entry has answered, or at once when nothing is queued.
	 */
	public static void FindChangedCustomers(final MainActivity ma, final DatabaseHandler dh, final mysql_Handler mh,
			final LoadingComplete mysqllc) {
		MainActivity.IncreateRequested("findChangedCustomers");
		MainActivity.executor.execute(new Runnable() {
			@Override
			public void run() {
				MainActivity.IncreateCreated("findChangedCustomers");
				ChangeLog[] changelog = ChangeLog.FindSpecifics(dh, ChangeLog.TYPE_CUSTOMER);
				if (changelog == null) {
					mysqllc.callbackCall(99, 0, "", 0);
					return;
				}
				final int mpcount = changelog.length;
				donecount = 0;
				UploadFinish uploadfinish = new UploadFinish() {
					@Override
					public void callbackCall(DatabaseHandler dh, String id_uuid, String result) {
						if (id_uuid.contentEquals("")) {
							mysqllc.callbackCall(-1, 0, result, 0);
						} else {
							ChangeLog.RemoveItem(dh, id_uuid, ChangeLog.TYPE_CUSTOMER);
							mysqllc.callbackCall(0, 0, result, 0);
						}
						donecount++;
						if (donecount == mpcount)
							mysqllc.callbackCall(99, 0, result, 0);
					}
				};
				List<Customer> customers = new ArrayList<Customer>();
				for (int i = 0; i < changelog.length; i++) {
					Customer c = getCustomer(dh, changelog[i]._itemUUID);
					if (c != null) {
						customers.add(c);
					} else {
						ErrorLogger.AddError("Error Customer Not Found!" + changelog[i]._itemUUID, 99);
						ChangeLog.RemoveItem(dh, changelog[i]._itemUUID, ChangeLog.TYPE_CUSTOMER);
						donecount++;
					}
				}
				if (donecount == mpcount)
					mysqllc.callbackCall(99, 0, "", 0);
				for (Customer c : customers) {
					ma.ShowToastMsg("Updating Customer To mySQL " + c._name);
					mh.sendJSONTHREAD(MainActivity.webAddress + "additemcustomer.php",
							GetJSONObject(c, c._salesrepUUID), uploadfinish, dh, c._UUID);
				}
			}
		});
	}
}
