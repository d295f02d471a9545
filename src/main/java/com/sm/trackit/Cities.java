/*
 * Represents one city, moving its UUID, name and last update time between the cities table,
 * ContentValues and JSON. GetAllCities builds one instance per element of a JSON array fetched
 * from the server's getAllrows.php script. For a chosen city, GetPromotions and GetTiers take a
 * garUUID, load matching promotions and price tiers from the local database, sort them and store
 * them in instance lists. The promotion list is mirrored by two parallel arrays,
 * availablepromotions and selectedpromotions, that share its indexes.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cities extends dataRetriever {

	public static String TABLE_CITIES = "cities";
	public static final String KEY_CITY_name = "city_name",
			KEY_CITY_UUID = "UUID", KEY_CITY_LAST_UPDATE = "last_update";

	public String _city_name;
	public String _last_update;

	public String _UUID;

	/**
	 * Filled by GetPromotions; availablepromotions and selectedpromotions are rebuilt with the
	 * same length, so index i in all three refers to one promotion.
	 */
	List<Promotion> promotions = new ArrayList<Promotion>();
	String[] availablepromotions;
	boolean[] selectedpromotions;
	
	/**
	 * Filled by GetTiers, which splits tiers by type into these three lists, each ordered by
	 * _index.
	 */
	List<GarbageTier> garbageTiers = new ArrayList<GarbageTier>();
	List<GarbageTier> recyleTiers = new ArrayList<GarbageTier>();
	List<GarbageTier> yardWasteTiers = new ArrayList<GarbageTier>();
	
	public int selectedgarTierItem, selectedrecTierItem, selectedyardTierItem;

	/****************** TABLE CREATION STUFF ***************/
	public static final String[] GetStringArray() {

		// The order here fixes the cursor positions CreateNewCity reads.
		return new String[] { KEY_CITY_UUID, KEY_CITY_name, KEY_CITY_LAST_UPDATE };
	}

	public static Cities CreateNewCity(Cursor cur) {
		String sUUID = cur.getString(0);

		String city_name = cur.getString(1);

		String last_update = cur.getString(2);

		return new Cities(sUUID, city_name, last_update);
	}

	public static final ContentValues CreateCV(Cities c) {
		ContentValues values = new ContentValues();

		values.put(KEY_CITY_UUID, c._UUID);
		values.put(KEY_CITY_name, c._city_name);
		values.put(KEY_CITY_LAST_UPDATE, c._last_update);

		return values;
	}

	/******************* END TABLE CREATION STUFF *************/

	public static final JSONObject GetJSONObject(Cities city) {

		// On a JSONException the error is logged and System.exit(1) ends the process, so the
		// trailing null is not returned in practice.
		try {
			JSONObject jo = new JSONObject();

			jo.put(KEY_CITY_UUID, city._UUID);
			jo.put(KEY_CITY_name, city._city_name);
			jo.put(KEY_CITY_LAST_UPDATE, city._last_update);

			return jo;

		} catch (JSONException e1) {
			Log.d("ERROR", e1.getMessage());
			System.exit(1);
		}

		return null;

	}

	public Cities(String _UUID, String _name, String last_update) {

		this._city_name = _name;
		this._UUID = _UUID;
		this._last_update = last_update;
	}

	/**
	 * Keys are read in order name, UUID, last update; a missing key stops the reads there, so
	 * fields before it are set, later ones stay null, and the object is still created after
	 * logging.
	 */
	public Cities(JSONObject c) {
		try {
			_city_name = c.getString(KEY_CITY_name);

			_UUID = c.getString(KEY_CITY_UUID);

			_last_update = c.getString(KEY_CITY_LAST_UPDATE);

		} catch (JSONException e) {
			Log.e("TRACKIT", "ERROR CREATING Cities" + e.getMessage());

		}

	}

	static JSONReceiveCallback jrc;
	static DatabaseHandler _dh;

	protected static int dataType = 3;

	public Cities[] GetAllCities(mysql_Handler sqh) {

		// Posts an empty parameter list and parses the whole reply as a JSON array; a parse
		// failure is logged and the method returns null.
		String phpUrl = MainActivity.webAddress + "getAllrows.php";

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		String json = mysql_Handler.RetrieveFromPHP(phpUrl, params, false);
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(json);

			// One entry per JSON element, in server order; an element with missing keys still
			// yields a partly filled city.
			Cities[] returnitems = new Cities[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				returnitems[i] = new Cities(jsonObject);
				
			}

			return returnitems;

		} catch (JSONException e) {
			Log.d("ERROR", e.getMessage());

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;

	}
	
	/**
	 * Looks a city up by UUID and returns the first matching row, or null when none match.
	 */
	static public Cities FindCity(DatabaseHandler dh, String UUID) {
		SQLiteDatabase db = dh.getDatabase("FindCity");

		String table = TABLE_CITIES;
		String[] columns = GetStringArray();
		String selection = KEY_CITY_UUID + "=?";
		String[] selectionArgs = { UUID };

		Cursor cur = db.query(table, columns, selection, selectionArgs, null,
				null, null, null);
		if (cur != null) {
			cur.moveToFirst();
		}
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}

		Cities pi = CreateNewCity(cur);
		cur.close();
		return pi;
	}

	public void GetPromotions(DatabaseHandler dh, String garUUID) {

		// The list is cleared first, so when no promotions are found the method returns with it
		// empty, leaving availablepromotions and selectedpromotions untouched.
		this.promotions.clear();
		// Passes garUUID first and this city's UUID second.
		Promotion[] ca =  Promotion.FindPromotions(dh, garUUID, _UUID);

		if (ca == null) {

			return;
		}

		List<Promotion> temparray = new ArrayList<Promotion>();

		for (int i = 0; i < ca.length; i++) {

			temparray.add(ca[i]);
		}
		sortpromos(temparray);
		this.promotions = temparray;
		this.availablepromotions = new String[promotions.size()];
		// A new boolean array starts all false, so every promotion begins unselected.
		this.selectedpromotions = new boolean[promotions.size()];
		
		for(int i = 0; i < promotions.size(); i++)
		{
			// Display names are copied after sorting, so they follow the _order_num order.
			this.availablepromotions[i] = promotions.get(i).text_name;
		}
	}
	
	public void GetTiers(DatabaseHandler dh, String garUUID) {

		this.garbageTiers.clear();
		this.recyleTiers.clear();
		this.yardWasteTiers.clear();
		
		// Takes this city's UUID first and garUUID second, the opposite order to FindPromotions.
		GarbageTier[] ca =  GarbageTier.GetPriceTiers(dh, this._UUID, garUUID);

		// With no tiers the error is logged and the three lists stay empty from the clears above.
		if (ca == null) {
			ErrorLogger.AddError("ERROR NO GARBAGE TIERS AVAILABLE!", 10);
			Log.d("LOG_TAG", "ERROR NO GARBAGE TIERS AVAILABLE!");
			return;
		}

		List<GarbageTier> tempgar = new ArrayList<GarbageTier>();
		List<GarbageTier> temprec= new ArrayList<GarbageTier>();
		List<GarbageTier> tempyard= new ArrayList<GarbageTier>();
		
		// type 0 = garbage, 1 = recycle, 2 = yard waste
		for (int i = 0; i < ca.length; i++) {
			// Tiers whose type is not 0, 1 or 2 are dropped.
			if(ca[i].type == 0)
				tempgar.add(ca[i]);
			if(ca[i].type == 1)
				temprec.add(ca[i]);
			if(ca[i].type == 2)
				tempyard.add(ca[i]);
			switch(ca[i].type)
			{
			case 0:
				
				break;
			}
		}
		
		sorttiers(tempgar);
		this.garbageTiers = tempgar;
		
		sorttiers(temprec);
		this.recyleTiers = temprec;
		
		sorttiers(tempyard);
		this.yardWasteTiers = tempyard;
		
		
	}
	
	/**
	 * Bubble sort by _order_num ascending: each call makes one pass of adjacent swaps and calls
	 * itself again if any swap happened. Example: orders 3, 1, 2 become 1, 2, 3 in the first pass,
	 * the second pass swaps nothing and stops. Equal values are never swapped, so ties keep their
	 * order, and an empty list skips the loop because size() - 1 is -1.
	 */
	public void sortpromos(List<Promotion> array) {
		boolean swapped = false;
		for (int i = 0; i < array.size() - 1; i++) {
			int check = 0, check2 = 0;
			check = array.get(i)._order_num;
			check2 = array.get(i + 1)._order_num;

			if (check > check2) {
				Collections.swap(array, i, i + 1);
				swapped = true;
			}
		}
		if (swapped == true) {
			sortpromos(array);
		}
	}

	/**
	 * Same recursive bubble sort as sortpromos, ordering tiers ascending by _index.
	 */
	public void sorttiers(List<GarbageTier> array) {
		boolean swapped = false;
		for (int i = 0; i < array.size() - 1; i++) {
			int check = 0, check2 = 0;
			check = array.get(i)._index;
			check2 = array.get(i + 1)._index;

			if (check > check2) {
				Collections.swap(array, i, i + 1);
				swapped = true;
			}
		}
		if (swapped == true) {
			sorttiers(array);
		}
	}
}
