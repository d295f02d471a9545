/*
 * Holds a company record (name, phone, bill cycles, logo bitmap, update stamp and two text fields)
 * and moves it between cursor rows, ContentValues and JSON. The logo goes to the database as a
 * blob through DatabaseHandler and to JSON as a string through mysql_Handler. GetAllCompanies
 * loads every row of the table. GetTiers then narrows the company's City_Specific entries to the
 * cities that a given salesmenperm list allows, and loads tiers and promotions for each city into
 * supportedCities.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GarbageCompany extends dataRetriever {
	public static String TABLE_GARBAGE = "garbagecompany";
	
	public final static String KEY_GC_name="name";
	public final static String KEY_GC_UUID="UUID";
	public final static String KEY_GC_phone="phone";
	public final static String KEY_GC_billcycles="billcycles";
	public final static String KEY_GC_logo="logo";
	public final static String KEY_GC_last_update = "last_update";
	public final static String KEY_GC_CANSERTEXT= "can_ser_text";
	public final static String KEY_GC_cancelnotice = "cancelnotice";
	
	public String _name,_UUID,_phone,last_update,can_ser_text,cancelnotice;
	public Bitmap _logo;
	public int _billcycles;
	
	static DatabaseHandler _dh;
	protected static int dataType = 6;
	
	static JSONReceiveCallback jrc;

	/* Constructor with parameters */
    public GarbageCompany(String UUID,String name, String phone, int billcycles,Bitmap logo, String update,String cantext, String cannotice) 
    {
        this._name = name;
        this._UUID = UUID;
        this._phone = phone;
        this._billcycles = billcycles;
        this._logo = logo;
        this.last_update = update;
        this.can_ser_text = cantext;
        this.cancelnotice = cannotice;
    }
    
    // builds a company from the current cursor row
    public static GarbageCompany CreateNewCompany(Cursor cursor) 
	{		
    	String UUID = cursor.getString(0);
		String name = cursor.getString(1);
		Bitmap logo = DatabaseHandler.getBitmapFromString(cursor.getBlob(2));
		String phone = cursor.getString(3);
		int billcycles = cursor.getInt(4);
		String update = cursor.getString(5);
		String cantext = cursor.getString(6);
		String cannotice = cursor.getString(7);
		return new GarbageCompany(UUID,name, phone,billcycles,logo,update,cantext,cannotice);
	}
    
    // constructor from json
    public GarbageCompany(JSONObject jobj) 
	{	
		if (jobj==null)
			return;
		try {
			_name = jobj.getString(KEY_GC_name);
			_UUID = jobj.getString(KEY_GC_UUID);
			_phone = jobj.getString(KEY_GC_phone);
			_billcycles = jobj.getInt(KEY_GC_billcycles);
			last_update = jobj.getString(KEY_GC_last_update);
			_logo = mysql_Handler.getBitmapFromString(jobj.getString(KEY_GC_logo));
			can_ser_text = jobj.getString(KEY_GC_CANSERTEXT);
			cancelnotice = jobj.getString(KEY_GC_cancelnotice);
		} catch (JSONException e) {
			Log.e("TRACKIT",
					"ERROR CREATING GARBAGE COMAPNY" + e.getMessage()
							+ e.getStackTrace());
		}
	}
    	
	public final static String[] GetStringArray(){
		String[] ret = { KEY_GC_UUID,KEY_GC_name, KEY_GC_logo, KEY_GC_phone,KEY_GC_billcycles,KEY_GC_last_update,KEY_GC_CANSERTEXT,KEY_GC_cancelnotice };
		return ret;
	}
	
	public final static ContentValues CreateCV(GarbageCompany company){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_GC_UUID, company._UUID);
		initialValues.put(KEY_GC_name, company._name);
		initialValues.put(KEY_GC_phone, company._phone);
		initialValues.put(KEY_GC_billcycles, company._billcycles);
		initialValues.put(KEY_GC_last_update, company.last_update);
		// Stored as the byte array from getArrayFromBitmap, which CreateNewCompany reads back with
		// getBitmapFromString.
		initialValues.put(KEY_GC_logo, DatabaseHandler.getArrayFromBitmap(company._logo));
		initialValues.put(KEY_GC_CANSERTEXT, company.can_ser_text);
		initialValues.put(KEY_GC_cancelnotice, company.cancelnotice);
		
		return initialValues;
	}
	
	public final static JSONObject GetJSONObject(GarbageCompany company){
		
		JSONObject initialValues = new JSONObject();
		try {
			initialValues.put(KEY_GC_UUID, company._UUID);
			initialValues.put(KEY_GC_name, company._name);
			initialValues.put(KEY_GC_phone, company._phone);
			initialValues.put(KEY_GC_billcycles, company._billcycles);
			initialValues.put(KEY_GC_last_update, company.last_update);
			// The JSON constructor decodes this key with mysql_Handler.getBitmapFromString; as
			// elsewhere, a JSONException exits the process.
			initialValues.put(KEY_GC_logo, mysql_Handler.getStringFromBitmaNET(company._logo));
			initialValues.put(KEY_GC_CANSERTEXT, company.can_ser_text);
			initialValues.put(KEY_GC_cancelnotice, company.cancelnotice);
			
		} catch (JSONException e) {
			Log.d("ERROR", e.getMessage());
			System.exit(1);
			return null;
		}
		return initialValues;
	}
	
	/**
	 * SELECT * depends on the table's own column order matching the positions CreateNewCompany
	 * reads. An empty table gives an empty list, not null.
	 */
	public static List<GarbageCompany> GetAllCompanies(DatabaseHandler plog){
		List<GarbageCompany> gbclist = new ArrayList<GarbageCompany>();
		String selectQuery = "SELECT * FROM " + TABLE_GARBAGE;
		SQLiteDatabase db = plog.getDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				gbclist.add(GarbageCompany.CreateNewCompany(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return gbclist;
	}
	
	/**
	 * Filled by GetTiers with one entry per matching permission and specific pair, so the same
	 * city can appear more than once.
	 */
	List<Cities> supportedCities = new ArrayList<Cities>();
	City_Specific [] cs;
	/**
	 * Starts at -1, outside any list index.
	 */
	int selectedcity_index = -1;
	
	/**
	 * Returns early and leaves supportedCities untouched when FindSpecifics gives null. Otherwise
	 * the list is rebuilt: a city is added for each permission and City_Specific pair whose
	 * trimmed city UUIDs are equal and whose permission garcom_UUID equals this company's UUID, so
	 * " abc" matches "abc ". Example: two permissions for the same city and one specific add that
	 * city twice, and its tiers and promotions are then loaded twice. Tiers are loaded for every
	 * city before any promotions.
	 */
	public void GetTiers(DatabaseHandler plog, List<salesmenperm> salesperms){
		cs = City_Specific.FindSpecifics(plog, _UUID);
		if (cs == null)
    		return;
		supportedCities.clear();
		
		// Cities
		for(int i = 0, dlength = salesperms.size(); i < dlength; i++) {
			for (int j=0;j<cs.length;j++)
			if(cs[j]._cityUUID.trim().compareTo(salesperms.get(i).cities_UUID.trim())==0 && this._UUID.trim().compareTo(salesperms.get(i).garcom_UUID.trim())==0 )
					supportedCities.add(Cities.FindCity(plog, cs[j]._cityUUID ));
		}
		
		// Tiers
		if (cs.length == 0) return;
		if (supportedCities == null)
    		return;
		
		for (int j=0;j<supportedCities.size();j++)
			supportedCities.get(j).GetTiers(plog,_UUID);
		for (int j=0;j<supportedCities.size();j++)
			supportedCities.get(j).GetPromotions(plog,_UUID);
	}
	
	/**
	 * The three selected tier values start at 0 and this class never changes them.
	 */
	public int selected_gartier = 0;
	public int selected_yardtier = 0;
	public int selected_recytier = 0;
}
