/*
 * Holds one pricing tier: tier number, price, free months, cart size, type, list index and update
 * stamp, keyed by its own UUID plus a company UUID and a city UUID. It converts tiers between
 * JSON, ContentValues and cursor rows. GetPriceTiers loads every tier for a company and city pair.
 * CreateNewTier reads the column order of GetStringArray and getStrings by position, so all three
 * must change together.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GarbageTier extends dataRetriever {
	public static String TABLE_GARTIER = "garbagetier";
	
	public final static String KEY_GARTIER_UUID="UUID";
	public final static String KEY_GARTIER_TIERNUM="tier_number";
	public final static String KEY_GARTIER_PRICE="price";
	public final static String KEY_GARTIER_MONTHSFREE="months_free";
	public final static String KEY_GARTIER_CARTSIZE="cart_size";
	public final static String KEY_GARTIER_GARCOMUUID = "garcom_UUID";
	public final static String KEY_GARTIER_CITYUUID= "city_UUID";
	public final static String KEY_GARTIER_INDEX="item_index";
	public final static String KEY_GARTIER_TYPE = "type";
	public final static String KEY_GARTIER_LAST_UPDATE = "last_update";
	
	public String _UUID,garcom_UUID,city_UUID,cart_size,last_update;
	public int _tier_num,type,_index;
	/**
	 * Floats: the JSON constructor narrows the parsed doubles and GetJSONObject widens them back,
	 * so a price of 0.1 is written as 0.10000000149011612.
	 */
	public float price,months_free;
	
	static DatabaseHandler _dh;
	protected static int dataType = 7;
	
	static JSONReceiveCallback jrc;

	/* Constructor with parameters */
    public GarbageTier(String UUID,int tierNum , float price,float free,String size,String garUUID, String citiUUID,int type,int index,String last_update) 
    {
        this._UUID = UUID;
        this._tier_num = tierNum;
        this.price = price;
        this.garcom_UUID = garUUID;
        this.city_UUID = citiUUID;
        this.type = type;
        this.cart_size = size;
        this.months_free = free;
        this._index = index;
        this.last_update = last_update;
    }
    
    public final static String[] GetStringArray(){
		String[] ret = {KEY_GARTIER_UUID, KEY_GARTIER_TIERNUM, KEY_GARTIER_PRICE, KEY_GARTIER_MONTHSFREE,KEY_GARTIER_CARTSIZE,KEY_GARTIER_GARCOMUUID,KEY_GARTIER_CITYUUID,KEY_GARTIER_INDEX,KEY_GARTIER_TYPE,KEY_GARTIER_LAST_UPDATE};
		return ret;
	}
    
    /**
     * Unlike GISPoint, the record's own UUID is part of the written row.
     */
    public final static ContentValues CreateCV(GarbageTier cTier){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_GARTIER_UUID, cTier._UUID);
		initialValues.put(KEY_GARTIER_TIERNUM, cTier._tier_num);
		initialValues.put(KEY_GARTIER_PRICE, cTier.price);
		initialValues.put(KEY_GARTIER_MONTHSFREE, cTier.months_free);
		initialValues.put(KEY_GARTIER_CARTSIZE, cTier.cart_size);
		initialValues.put(KEY_GARTIER_GARCOMUUID, cTier.garcom_UUID);
		initialValues.put(KEY_GARTIER_CITYUUID, cTier.city_UUID);
		initialValues.put(KEY_GARTIER_TYPE,cTier.type);
		initialValues.put(KEY_GARTIER_INDEX, cTier._index);
		initialValues.put(KEY_GARTIER_LAST_UPDATE, cTier.last_update);
		
		return initialValues;
	}
    
    public final static JSONObject GetJSONObject(GarbageTier cTier){
		
		JSONObject initialValues = new JSONObject();
		try {
			initialValues.put(KEY_GARTIER_UUID, cTier._UUID);
			initialValues.put(KEY_GARTIER_TIERNUM, cTier._tier_num);
			initialValues.put(KEY_GARTIER_PRICE, cTier.price);
			initialValues.put(KEY_GARTIER_MONTHSFREE, cTier.months_free);
			initialValues.put(KEY_GARTIER_CARTSIZE, cTier.cart_size);
			initialValues.put(KEY_GARTIER_GARCOMUUID, cTier.garcom_UUID);
			initialValues.put(KEY_GARTIER_CITYUUID, cTier.city_UUID);
			initialValues.put(KEY_GARTIER_TYPE,cTier.type);
			initialValues.put(KEY_GARTIER_INDEX, cTier._index);
			initialValues.put(KEY_GARTIER_LAST_UPDATE, cTier.last_update);			
			
		} catch (JSONException e) {
			Log.d("ERROR", e.getMessage());
			System.exit(1);
			return null;
		}
		return initialValues;
	}
    
    /**
     * Every key is required. On the first missing or non-numeric value the error is logged, and
     * the remaining fields keep null or 0. A null jobj throws NullPointerException, which this
     * catch does not handle, unlike the JSON constructor of GarbageCompany.
     */
    public GarbageTier(JSONObject jobj) 
	{
		try {
			_UUID = jobj.getString(KEY_GARTIER_UUID);
			_tier_num = jobj.getInt(KEY_GARTIER_TIERNUM);
			price = (float) jobj.getDouble(KEY_GARTIER_PRICE);
			months_free =(float) jobj.getDouble(KEY_GARTIER_MONTHSFREE);
			cart_size = jobj.getString(KEY_GARTIER_CARTSIZE);
			garcom_UUID = jobj.getString(KEY_GARTIER_GARCOMUUID);
			city_UUID = jobj.getString(KEY_GARTIER_CITYUUID);
			type  = jobj.getInt(KEY_GARTIER_TYPE);
			_index = jobj.getInt(KEY_GARTIER_INDEX);
			last_update = jobj.getString(KEY_GARTIER_LAST_UPDATE);
		} catch (JSONException e) {
			Log.e("TRACKIT",
					"ERROR CREATING GarbageTier" + e.getMessage()
							+ e.getStackTrace());
		}
	}
    
    /**
     * Binds garcom_UUID to the first placeholder and city_UUID to the second, matching the order
     * of the WHERE clause. String.valueOf turns a null UUID into the text "null", so only rows
     * holding that literal would match. Returns null when nothing matches; otherwise returns one
     * tier per row, in query order.
     */
    public static GarbageTier[] GetPriceTiers(DatabaseHandler plog,String city_UUID,String garcom_UUID){
    	GarbageTier[] gtieres;
    	SQLiteDatabase LocDatabase = plog.getDatabase("GetPriceTiers");
    	String selectQuery = "SELECT " + getStrings() + " FROM " + TABLE_GARTIER + " WHERE " + GarbageTier.KEY_GARTIER_GARCOMUUID + " = ? And " + GarbageTier.KEY_GARTIER_CITYUUID +" = ?";
    	Cursor cursor = LocDatabase.rawQuery(selectQuery, new String[] { String.valueOf(garcom_UUID), String.valueOf(city_UUID) });
		if (cursor != null) {	    		
    		cursor.moveToFirst();
			Log.d("TRACKIT", cursor.getCount() + "FOUND");
			if (cursor.getCount() == 0) {
		    	cursor.close();
				return null;
			}else{
				gtieres = new GarbageTier[cursor.getCount()];
				// getCount is read once, and moveToNext after each row positions the cursor for
				// the next CreateNewTier call.
				for(int i=0,dlength=cursor.getCount(); i < dlength; i++)
				{
					gtieres[i] = GarbageTier.CreateNewTier(cursor);
					cursor.moveToNext();
				}
			}
			cursor.close();
	    	return gtieres;
		}
		return null;
    } 
    
	/**
	 * Reads the current row by position, index at 7 and type at 8 as in getStrings, then passes
	 * them in swapped order to match the constructor.
	 */
	public static GarbageTier CreateNewTier(Cursor cursor) 
	{		
		String UUID = cursor.getString(0);
		int tier_num = cursor.getInt(1);
		float price = cursor.getFloat(2);
		float month = cursor.getFloat(3);
		String size = cursor.getString(4);
		String garUUID = cursor.getString(5);
		String cityUUID = cursor.getString(6);
		int index = cursor.getInt(7);
		int type = cursor.getInt(8);
		String date = cursor.getString(9);
		return new GarbageTier(UUID,tier_num,price,month,size,garUUID,cityUUID,type,index,date);
	}
	
	/**
	 * The same ten columns in GetStringArray order, used as the SELECT list in GetPriceTiers.
	 */
	public final static String getStrings()
	{ 
    	return KEY_GARTIER_UUID+","+KEY_GARTIER_TIERNUM+","+KEY_GARTIER_PRICE+","+KEY_GARTIER_MONTHSFREE+","+KEY_GARTIER_CARTSIZE+","+KEY_GARTIER_GARCOMUUID+","+KEY_GARTIER_CITYUUID+","+KEY_GARTIER_INDEX+","+KEY_GARTIER_TYPE+","+KEY_GARTIER_LAST_UPDATE;  
    }  
	
}
