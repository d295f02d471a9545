/*
 * Moves promotion records between server JSON, a local SQLite table named promotions, and an
 * object with one public field per column. Records arrive either through one threaded JSON request
 * (UpdateLocalDatabase) or through a counted, paged download (UpdateLocalDatabase_steps, then
 * GetPromotions). Both paths store each object through the UUID-keyed upsert in addPromotion. The
 * static _dh is set by the two update methods and read by GetPromotions and the JSON callback, so
 * one update method must run first. Lookups read rows back by column position, which relies on the
 * column order of GetStringArray and getStrings.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion extends dataRetriever{
	
	/**
	 * UpdateLocalDatabase builds this callback; because it is static, each call replaces the
	 * previous one.
	 */
	static JSONReceiveCallback jrc;
	protected static int dataType=9;
	protected static final String TABLE_PROMOTIONS = "promotions";
	/**
	 * Database handle shared by the background tasks. The most recent dh passed to an update
	 * method wins.
	 */
	static DatabaseHandler _dh;
	
	// Labels table columns names
    public static final String KEY_PROMO_ORDER_NUM = "order_num";
    public static final String KEY_PROMO_UUID = "UUID";
    public static final String KEY_PROMO_NAME = "text_name";
    public static final String KEY_PROMO_MONTHS ="months_free";
    public static final String KEY_PROMO_GARUUID = "garbage_company_UUID";
    public static final String KEY_PROMO_CITYUUID = "city_UUID";
    public static final String KEY_PROMO_ENABLED = "enabled";
    public static final String KEY_PROMO_LASTUPDATE = "last_update";
    
    /**
     * These eight public fields mirror the eight columns one to one, and CreateCV and
     * CreateNewPromotion depend on that match.
     */
    public String UUID;
    public float months_free;
    public String text_name;
    public String garbage_company_UUID;
    public String city_UUID;
    public int enabled;
    public String last_update;
    public int _order_num;
    
    /**
     * The column order here, from order_num to last_update, is the order CreateNewPromotion reads
     * by index 0 to 7.
     */
    public static final String[] GetStringArray(){
    	return new String[]{KEY_PROMO_ORDER_NUM, KEY_PROMO_UUID,KEY_PROMO_NAME,
    			KEY_PROMO_MONTHS, KEY_PROMO_GARUUID,KEY_PROMO_CITYUUID, KEY_PROMO_ENABLED, KEY_PROMO_LASTUPDATE};
    }
    
    /**
     * Same columns in the same order as GetStringArray, joined with commas for the raw SELECT in
     * FindPromotions.
     */
    public static final String getStrings(){
    	return KEY_PROMO_ORDER_NUM+","+KEY_PROMO_UUID+","+KEY_PROMO_NAME+","+KEY_PROMO_MONTHS
    			+","+KEY_PROMO_GARUUID+","+KEY_PROMO_CITYUUID+","+KEY_PROMO_ENABLED+","+KEY_PROMO_LASTUPDATE;
    }
    
    /**
     * Copies all eight fields under their column names, so the result serves both AddData and
     * UpdateItem.
     */
    public static final ContentValues CreateCV(Promotion g){
    	  ContentValues cv = new ContentValues();
    	  
    	  cv.put(KEY_PROMO_UUID, g.UUID);
    	  cv.put(KEY_PROMO_NAME, g.text_name);
    	  cv.put(KEY_PROMO_MONTHS, g.months_free);
    	  cv.put(KEY_PROMO_GARUUID, g.garbage_company_UUID);
    	  cv.put(KEY_PROMO_CITYUUID, g.city_UUID);
    	  cv.put(KEY_PROMO_ENABLED, g.enabled);
    	  cv.put(KEY_PROMO_LASTUPDATE, g.last_update);
    	  cv.put(KEY_PROMO_ORDER_NUM, g._order_num);
    	  
    	  return cv;
    }
      
	/**
	 * Keys are read in the order listed. If one is missing or has the wrong type, the
	 * JSONException stops the reads there: fields already read stay set and the rest keep null or
	 * 0. The object is still built, and addPromotion stores it with those defaults.
	 */
	public Promotion(JSONObject PromotionObj){
		try{
        		text_name = PromotionObj.getString(KEY_PROMO_NAME);
        		UUID = PromotionObj.getString(KEY_PROMO_UUID);
        		// getDouble accepts a JSON number or numeric text, and the result is narrowed to
        		// float.
        		months_free = (float)PromotionObj.getDouble(KEY_PROMO_MONTHS);
        		garbage_company_UUID = PromotionObj.getString(KEY_PROMO_GARUUID);
        		city_UUID = PromotionObj.getString(KEY_PROMO_CITYUUID);
        		enabled = PromotionObj.getInt(KEY_PROMO_ENABLED);
        		last_update = PromotionObj.getString(KEY_PROMO_LASTUPDATE);
        		_order_num = PromotionObj.getInt(KEY_PROMO_ORDER_NUM);	
                       		
         }catch(JSONException jex) { 
        	 Log.e("TRACKIT", "ERROR CREATING Promotion" + jex.getMessage()+jex.getStackTrace());
         }
         
	}
	
	/**
	 * The cursor must already sit on a row whose columns follow the GetStringArray order. This
	 * method does not move the cursor.
	 */
	public static Promotion CreateNewPromotion(Cursor cursor){
  		  	 
		       int _order_num = cursor.getInt(0);
		       String UUID = cursor.getString(1);
  		       String text_name = cursor.getString(2);
  		       float months_free = cursor.getFloat(3);
  		       String garbage_company_UUID = cursor.getString(4);
  		       String city_UUID = cursor.getString(5);
  		       int enabled = cursor.getInt(6);
  		       String last_update = cursor.getString(7);
  		       
  		       
  		   return new Promotion(UUID,text_name,months_free,garbage_company_UUID,city_UUID,enabled,last_update,_order_num);
 }
	
	    public Promotion(String promotionUUID, String name, float months_free, String garUUID, String cityUUID, int enabled,
    		String lastUpdate, int order){
		
        
        	UUID = promotionUUID;
        	this.months_free = months_free;
        	text_name = name;
        	garbage_company_UUID = garUUID;
        	this.enabled = enabled;
        	last_update = lastUpdate;
        	_order_num = order;
        	this.city_UUID = cityUUID;
    	
    }
	    
	    public Promotion(){
	    	
	    }
	    
	    public static void addPromotion(DatabaseHandler dh, Promotion promo){
	    	
	    	 dh.AddData(TABLE_PROMOTIONS,CreateCV(promo));
	    }
	    
	    /**
	     * searchKey is concatenated into the WHERE clause as a column name, while searchUUID is
	     * bound as a parameter. Only the first matching row is returned, or null when none match,
	     * and the cursor is closed on both paths.
	     */
	    public static Promotion FindPromotion(DatabaseHandler dh, String searchKey, String searchUUID){

	    	SQLiteDatabase db = dh.getDatabase("FindPromotion"); 	    	
	    	
	    	Cursor cursor = db.query(TABLE_PROMOTIONS, GetStringArray(),  searchKey + "=?",
	      	          new String[] { searchUUID }, null, null, null, null);

	        if(cursor!= null)
	        	cursor.moveToFirst();
	        
	        if(cursor.getCount()== 0){
	        	cursor.close();
	        	return null;
	        }
	        	Promotion newProm = CreateNewPromotion(cursor);
	      
	        cursor.close();
	        return newProm;  	        
	    }
	    
	    /**
	     * Returns every row that matches both the company UUID and the city UUID, in cursor order,
	     * or null when none match. String.valueOf turns a null argument into the text "null",
	     * which is then bound as the value.
	     */
	    public static Promotion[] FindPromotions(DatabaseHandler dh, String garUUID, String cityUUID){

	    	SQLiteDatabase db = dh.getDatabase("FindPromotions"); 	    	
	    	String query = "SELECT "+getStrings()+ " FROM promotions WHERE garbage_company_UUID = ? And city_UUID = ?";
	    	
	    	Log.d("PROMOTEXT",query);
	    	
	    	Cursor cursor =  db.rawQuery(query, new String[] { String.valueOf(garUUID), String.valueOf(cityUUID) });

	        if(cursor!= null){
	        	cursor.moveToFirst();
	        
	        	Log.d("TRACKIT",+cursor.getCount() +"FOUND");
	        
	        	if(cursor.getCount()== 0){
	        		cursor.close();
	        		return null;
	        	}
	        
	        	Promotion[] promotions = new Promotion[cursor.getCount()];
	        	      
	        	// Each pass reads the current row, then advances. The bound is the row count, so
	        	// no read goes past the last row.
	        	for(int i = 0; i<cursor.getCount(); i++){
	        		promotions[i] = CreateNewPromotion(cursor);
	        		cursor.moveToNext();	        	
	        	}
	      
	        	cursor.close();
	        	return promotions;
	        }
	        return null;
	    }
	    
	   
	    
	    /**
	     * Upsert keyed on UUID: a row with the same UUID is updated in place, otherwise a new row
	     * is inserted.
	     */
	    public static void addPromotion(DatabaseHandler dh, JSONObject jPromo){
	    	
	    	Promotion promo = new Promotion(jPromo);
	    	
	    	if(dh.exists(TABLE_PROMOTIONS, GetStringArray(), KEY_PROMO_UUID, promo.UUID)){	    		
	    		dh.UpdateItem(CreateCV(promo), Promotion.TABLE_PROMOTIONS, KEY_PROMO_UUID, promo.UUID);
	    	}  
	    	else dh.AddData(TABLE_PROMOTIONS, CreateCV(promo));
	    }
	    
	    /**
	     * Queues the upsert above on MainActivity.executor and returns at once. The requested
	     * counter rises here on the calling thread and the created counter when the task starts,
	     * so between those two points the task is queued but not running.
	     */
	    public static void addPromotion(final DatabaseHandler dh, final JSONObject jPromo, final boolean nothing, final LoadingComplete loadingComplete){
	    	Log.d("PROMOTIONS","adding Promotions");
	    	
	    	MainActivity.IncreateRequested("addpromo");
	    	
	    	Runnable task1 = new Runnable() {
	    		public void run() {
	    			
	    			MainActivity.IncreateCreated("addpromo");
	    			
	    			Log.d("PROMOTIONS","Running Promotions");
	    			
	    			MainActivity.threadCountObjec++;
	    			UnhandledExceptionHandler.setUnhandledException(Thread.currentThread());
	    			addPromotion(dh, jPromo);
	    			
	    			// Status 0 is reported only after the upsert returns, and a null listener is
	    			// allowed on this path.
	    			if(loadingComplete!=null){
		    			loadingComplete.callbackCall(0, 0, "",0);
		    		}
	    		}
	    	};
	    	MainActivity.executor.execute(task1);
	    }
	    
	    /**
	     * Two-phase sync on the executor. It first asks the server how many promotions changed
	     * since lastdate, then downloads them in pages of ten. loadingComplete gets -1 on failure,
	     * 0 on completion or when there is no data, and 99 with the count fetched so far and the
	     * total as progress. The listener must not be null here.
	     */
	    public static void UpdateLocalDatabase_steps(DatabaseHandler dh, final mysql_Handler mysql, final LoadingComplete loadingComplete, final String lastdate){
	    	 
	    	// _dh must be set before the task runs, because GetPromotions stores through it.
	    	_dh= dh;
	    	
	    	MainActivity.IncreateRequested("update steps promo");
	    	
	    	Runnable task = new Runnable() {
	    		public void run() {
	    			
	    			MainActivity.IncreateCreated("update steps promo");
	    			
	    			ArrayList<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>();
	        		nameValuePairs.add(new BasicNameValuePair("Intent","1"));
	        		nameValuePairs.add(new BasicNameValuePair("limit","1"));
	        		nameValuePairs.add(new BasicNameValuePair("lastdate",lastdate));
		        		
	        		int countNum = mysql_Handler.getCount(MainActivity.webAddress+"get_promotions.php", nameValuePairs);	        		
	        		
	        		// A negative count is treated as a failed request and ends the task.
	        		if(countNum<0){
	        			Log.d("ERROR","ERROR ");
	        			loadingComplete.callbackCall(-1, 0, "ERROR",0);	
	        			return;
	        		}	        		
	        		if(countNum ==0){
	        			Log.d("NOTHING","NO DATA");
	        			loadingComplete.callbackCall(0, 0, "NO DATA",0);
	        			return;
	        		}
	        		
	        		Log.d("COUNT",""+String.valueOf(countNum));
	        		// incremental is the start offset of the next page and limit is its size. With
	        		// ten or fewer records, a single page of exactly countNum is requested.
	        		int incremental = 0;
	        		int limit = 0;	
	        		
	        		if(countNum> 10){
	        			incremental=0;
		        		limit = 10;
	        		}
	        		else limit = countNum;
	        		
	        		// Fetch the promotions in pages of 10, reporting progress
	        		while(GetPromotions(incremental,limit, mysql,lastdate)>=0){
	        			// Example with countNum 25: pages start at 0, 10 and 20 with limit 10.
	        			// After the first two pages, incremental becomes 10 and then 20, both
	        			// below 25, so progress 99 is reported. After the third page it becomes 30
	        			// and the completion call reports 25 of 25. A -1 from GetPromotions leaves
	        			// the loop and ends with the error call below.
	        			incremental+=10;
	        			if(incremental< countNum){       					
	        				loadingComplete.callbackCall(99, incremental, "",countNum);
	        				continue;
	        			}
	        			
	        			// This point is reached only when incremental is at least countNum, and
	        			// then this test holds for any non-negative limit, so the run ends here.
	        			if(incremental+limit >= countNum){
	        				loadingComplete.callbackCall(0, countNum, "",countNum);
	        				return; // FINALLY END
	        			}
	        			
	        			if(incremental+10>countNum){
	        				limit = 10-countNum;
	        			}	        			
	        		}
	        		loadingComplete.callbackCall(-1, 0, "ERROR",0);
	    		}
	    	};
	    	MainActivity.executor.execute(task);
	    }
	    
	    /**
	     * Requests one page (startloc, limitnum, lastdate) and upserts each returned JSON string
	     * through _dh. Returns -1 if the request yields no array or if any string fails to parse;
	     * rows stored before a parse failure stay stored. Returns 0 otherwise, including for an
	     * empty array.
	     */
	    public static int GetPromotions(int StartLoc, int LimitNum, mysql_Handler mysql, String lastdate){
        	
    		
        	
    		ArrayList<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>();
    		ArrayList<JSONObject> users = new ArrayList<JSONObject>();
    		nameValuePairs.add(new BasicNameValuePair("Intent","0"));
    		nameValuePairs.add(new BasicNameValuePair("limit","1"));
    		nameValuePairs.add(new BasicNameValuePair("startloc",String.valueOf(StartLoc)));
    		nameValuePairs.add(new BasicNameValuePair("limitnum",String.valueOf(LimitNum)));
    		nameValuePairs.add(new BasicNameValuePair("lastdate",lastdate));
    		
    		JSONObject[] jDatas = new JSONObject[10];
    		String[] promotionsjObj = mysql_Handler.getreturnArray(MainActivity.webAddress+"get_promotions.php", nameValuePairs);
    		if ( promotionsjObj== null)
	        {  	 
    			Log.e("ERROR", "ARR IS NULL IN CUSTOMER");
    			return -1;
	        }else{
	        	  for(int i = 0; i<promotionsjObj.length; i++)
	      	    	{       		
	              	       	
	      	    	   try {
	      	    		   Log.d("TRACKIT","i"+String.valueOf(i));
	      	    		   Log.d("TRACKIT",promotionsjObj[i]);
	      	    		   
	      	    		   jDatas[i]= new JSONObject(promotionsjObj[i]);	  
	      	    		   addPromotion(_dh, jDatas[i]);
	      	    		   }  
	      	               catch (JSONException e) 
	      	    	 {
	      	    		 e.printStackTrace();
	      	    		 return -1;
	      	    	 }
	      	    	}
	      	    		      	    	
	      	        return 0;
	 
	        }
    		
    		
        }
	    
	    /**
	     * Sends one threaded request with Intent 1. Each object given to the callback is queued
	     * for storage by the asynchronous addPromotion, which reports 0 once it is stored. A null
	     * object reports -1 at once.
	     */
	    public static void UpdateLocalDatabase(DatabaseHandler dh, final mysql_Handler mysql, final LoadingComplete loadingComplete){
	    	 _dh=dh;
	    	jrc = new JSONReceiveCallback (){
	    		public void callbackCall	(JSONObject jObj){
	    			
	    			if(jObj == null){
	    				Log.d("PROMOTIONS","-1 RETURNING OUT!");
	    				loadingComplete.callbackCall(-1, 0, "PROMOTIONS-1 RETURNING OUT!",0);
	            		
	            		return;
	    			}
    				Log.d("PROMOTIONS","NEW PROMOTION CALLBACK");
	    			
	    			Promotion.addPromotion(_dh,jObj,false,loadingComplete);
	    		}
	    	};
	    		    		    	
	    		Log.d("PROMOTIONS","REQUESTING PROMOTIONS CALLBACK");
	    	
    		ArrayList<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>();
    		nameValuePairs.add(new BasicNameValuePair("Intent","1"));
    		mysql.getJSONTHREAD(MainActivity.webAddress+"get_promotions.php", nameValuePairs, jrc);
    		
    	
    	}
	    
}
