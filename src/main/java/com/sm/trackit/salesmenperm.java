/*
 * Holds one row of salesmen_permissions, which ties a salesman UUID to a garcom UUID and a cities
 * UUID with an integer active flag and a last_update string. The row is built from a cursor or a
 * JSON object and written back as ContentValues. getStrings and GetStringArray list the same six
 * columns in the same order, and the cursor constructor relies on that order for indexes 0 to 5.
 * getAllSalesCities is the one query here and returns every row for a given salesman.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class salesmenperm extends dataRetriever {
	
	 static public final String KEY_UUID = "UUID";
	 static public final String KEY_salesmen_UUID = "salesmen_UUID";
	 static public final String KEY_garcom_UUID = "garcom_UUID";
	 static public final String KEY_cities_UUID = "cities_UUID";
	 static public final String KEY_active = "active";
	 static public final String KEY_LAST_UPDATE = "last_update";
	

	 public String UUID;
	 public String salesmen_UUID;
	 public String garcom_UUID;
	 public String cities_UUID;
	 /**
	  * Read with getInt from both cursor and JSON and stored as an integer in ContentValues.
	  */
	 public int active;
	 public String last_update;
	
	static protected final String TABLE_SALESMENPERM = "salesmen_permissions";
	protected static int dataType = 13;
	static DatabaseHandler _dh;
	static JSONReceiveCallback jrc;
	
	static public final String[] GetStringArray()
	{
		return new String[] {KEY_UUID,KEY_salesmen_UUID,KEY_garcom_UUID,KEY_cities_UUID,KEY_active,KEY_LAST_UPDATE};
	}
	
	public final static ContentValues CreateCV(salesmenperm cs)
	{
		ContentValues cv = new ContentValues();
		cv.put(KEY_UUID, cs.UUID);
		cv.put(KEY_salesmen_UUID, cs.salesmen_UUID);
		cv.put(KEY_garcom_UUID, cs.garcom_UUID);
		cv.put(KEY_cities_UUID, cs.cities_UUID);
		cv.put(KEY_active, cs.active);
		cv.put(KEY_LAST_UPDATE, cs.last_update);
		return cv;
	}
	
	

	  /**
	   * Leaves every String field null and active at 0.
	   */
	  public salesmenperm() {
		  
	  }

	  public salesmenperm(String UUID,String salesmen_UUID,String garcom_UUID,String cities_UUID,int active,String last_update) {
	    this.UUID = UUID;
	    this.salesmen_UUID = salesmen_UUID;
	    this.garcom_UUID = garcom_UUID;
	    this.cities_UUID = cities_UUID;
	    this.active = active;
	    this.last_update = last_update;
	  }
	  
	  /**
	   * Never returns null: with no match it shows a toast and returns an empty list.
	   * String.valueOf on a null UUID yields the text "null", so a null argument matches only rows
	   * whose salesmen_UUID is literally that text.
	   */
	  public static List<salesmenperm> getAllSalesCities(MainActivity ma,DatabaseHandler dbc,String UUID) { 
		    List<salesmenperm> entryList = new ArrayList<salesmenperm>();
		    
		    // The column list comes from getStrings, so the selected order matches the indexes the
		    // cursor constructor reads.
		    String query = "SELECT " + getStrings() + " FROM " + TABLE_SALESMENPERM+" WHERE "+KEY_salesmen_UUID + " = ?";
		    SQLiteDatabase db = dbc.getDatabase();

		    Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(UUID) });
		  
		    if (cursor.getCount() == 0 )
		        ma.ShowToastMsg("Error Finding Valid Garbage Company");
		    // moveToFirst returns false on an empty cursor, so the loop body never runs for zero
		    // rows.
		    if (cursor.moveToFirst()) {
		      do {
		    	  salesmenperm entry = new salesmenperm(cursor);
		    	  entryList.add(entry);
		    		  
		      } while (cursor.moveToNext());
		    }
		    cursor.close();
		    return entryList;
		  } 
	  /**
	   * Any exception is caught, so the fields after the failing read keep their defaults. For
	   * example, if getInt at index 4 throws, active stays 0 and last_update stays null.
	   */
	  public salesmenperm(Cursor cur){
		  try {
				UUID=cur.getString(0);
				salesmen_UUID=cur.getString(1);
				garcom_UUID=cur.getString(2);
				cities_UUID=cur.getString(3);
				active=cur.getInt(4);
				last_update=cur.getString(5);
			}
			catch (Exception e) {
			    Log.e("TRACKIT", "ERROR CREATING" + e.getMessage()+e.getStackTrace());
			}
	  }

	  /**
	   * Uses the same key names as the columns. A missing key stops filling at that field, and the
	   * error is logged rather than thrown. getInt also accepts a numeric string such as "1".
	   */
	  public salesmenperm(JSONObject JSON){
			try {
				UUID=JSON.getString(KEY_UUID);
				salesmen_UUID=JSON.getString(KEY_salesmen_UUID);
				garcom_UUID=JSON.getString(KEY_garcom_UUID);
				cities_UUID=JSON.getString(KEY_cities_UUID);
				active=JSON.getInt(KEY_active);
				last_update=JSON.getString(KEY_LAST_UPDATE);
			}
			catch (JSONException e) {
			    Log.e("TRACKIT", "ERROR CREATING" + e.getMessage()+e.getStackTrace());
			}
		}

	  final static public String getStrings() {
		  return KEY_UUID + "," + KEY_salesmen_UUID + "," + KEY_garcom_UUID + "," + KEY_cities_UUID
				      + "," + KEY_active
				      + "," + KEY_LAST_UPDATE;
	  }
}
