/*
 * Stores rows that link a contract UUID to a promo UUID under their own row UUID, and converts
 * each row between SQLite cursors, ContentValues and JSON. Local writes through addPromo or
 * deletepromocon can add the row UUID to ChangeLog. FindChangedPromos later reads those entries,
 * loads the matching rows and posts each one through SendPromoCon, and its upload callback removes
 * the entry on success. UpdateLocalDatabase pulls rows from the server and passes each received
 * object to the asynchronous addPromo, which upserts without logging a change. The static _dh is
 * read when the download callback fires, so callbacks use the handler from the most recent
 * UpdateLocalDatabase call.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class promocontracts extends dataRetriever{
	static public final String KEY_PROMOCON_UUID = "UUID";
	static public final String KEY_PROMOCON_CONTRACT_UUID = "contract_UUID";
	static public final String KEY_PROMOCON_PROMO_UUID = "promo_UUID";
	public static String TABLE_PROMOCONTRACT = "promocontracts";
	
	protected static int dataType = 12;
	
	String UUID;
	String contract_UUID;
	String promo_UUID;
	
	/**
	 * The column order here fixes the cursor indexes 0, 1 and 2 that CreateNewCS reads. Both
	 * queries below pass this array as their projection, so reordering it swaps fields.
	 */
	static public final String[] GetStringArray()
	{
		return new String[] {KEY_PROMOCON_UUID,KEY_PROMOCON_CONTRACT_UUID,KEY_PROMOCON_PROMO_UUID};
	}
	
	/**
	 * Reads the row the cursor is on now and does not move it, so the caller must position the
	 * cursor first.
	 */
	static public promocontracts CreateNewCS(Cursor cur)
	{
		return new promocontracts(cur.getString(0),
					 cur.getString(1),
					 cur.getString(2));
	}
	
	public promocontracts(String UUID,String contract_UUID,String promo_UUID)
	{
		this.UUID=UUID;
		this.contract_UUID=contract_UUID;
		this.promo_UUID=promo_UUID;
	}
	
	public final static ContentValues CreateCV(promocontracts cs)
	{
		ContentValues cv = new ContentValues();
		cv.put(KEY_PROMOCON_UUID, cs.UUID);
		cv.put(KEY_PROMOCON_CONTRACT_UUID, cs.contract_UUID);
		cv.put(KEY_PROMOCON_PROMO_UUID, cs.promo_UUID);
		return cv;
	}
	
	/**
	 * On a JSONException it logs the message and calls System.exit(1), which ends the process. The
	 * return null after it only satisfies the method's return type.
	 */
	final public static JSONObject GetJSONObject(promocontracts cs)
	{
		try{
			JSONObject ret = new JSONObject();
			ret.put(KEY_PROMOCON_UUID, cs.UUID);
			ret.put(KEY_PROMOCON_CONTRACT_UUID, cs.contract_UUID);
			ret.put(KEY_PROMOCON_PROMO_UUID, cs.promo_UUID);
			return ret;
		}
		catch (JSONException e) {
			Log.d("ERROR",e.getMessage());			    
		    System.exit(1);
		    return null;
		}
	}
	
	
	/**
	 * A missing key throws at that getString, which leaves that field and all later fields null.
	 * The error is logged and not rethrown, so callers get a partly filled object. For example, an
	 * object without contract_UUID gives a set UUID with null contract_UUID and promo_UUID.
	 */
	public promocontracts(JSONObject JSON){
		try {
			this.UUID=JSON.getString(KEY_PROMOCON_UUID);
			this.contract_UUID=JSON.getString(KEY_PROMOCON_CONTRACT_UUID);
			this.promo_UUID=JSON.getString(KEY_PROMOCON_PROMO_UUID);
		}
		catch (JSONException e) {
		    Log.e("TRACKIT", "ERROR CREATING PROMO" + e.getMessage()+e.getStackTrace());
		}
	}
	
	/**
	 * Returns null rather than an empty array when no row has this contract UUID, so callers must
	 * check for null. The cursor is closed on both paths.
	 */
	public static promocontracts[] FindPromos(DatabaseHandler dbc,String contract_UUID){
		SQLiteDatabase db = dbc.getDatabase("FindPromos");
		Cursor cur = db.query(TABLE_PROMOCONTRACT,GetStringArray(), KEY_PROMOCON_CONTRACT_UUID+"=?",new String[] {contract_UUID}, null, null, null,null);
	    if (cur != null)
	        cur.moveToFirst();
	    if ( cur.getCount()==0)
	    {
	    	cur.close();
	    	return null;
	    }
	    // The array is sized from getCount. The loop copies the current row and then advances, so
	    // rows keep the query's order.
	    promocontracts[] ret= new promocontracts[cur.getCount()]; 
	    for (int i=0;i<cur.getCount();i++)
	    {
	    	ret[i]=CreateNewCS(cur);
	    	cur.moveToNext();
	    }
	    cur.close();
	    return ret;
	}
	
    /**
     * The change is logged even when no row matched. On the next FindChangedPromos this UUID has
     * no local row, so that run drops its ChangeLog entry instead of uploading anything.
     */
    public static void deletepromocon(DatabaseHandler dbc,String UUID) {
        SQLiteDatabase db = dbc.getDatabase("deletepromocon");
        db.delete(TABLE_PROMOCONTRACT, KEY_PROMOCON_UUID + " = ?",
                new String[] { UUID });
        ChangeLog.AddNew(dbc,ChangeLog.TYPE_PROMOCONTRACTS,UUID);
    }
    
    /**
     * Upserts by row UUID: a missing UUID is inserted, and an existing one has all three columns
     * overwritten. Pass newchange true only for local edits that must be uploaded; server rows
     * pass false so they are not queued to be sent back.
     */
    public static void addPromo(DatabaseHandler db, promocontracts entry, boolean newchange) {
   	 
        if (!db.exists(TABLE_PROMOCONTRACT, promocontracts.GetStringArray(), KEY_PROMOCON_UUID, entry.UUID))
        	db.AddData(TABLE_PROMOCONTRACT, CreateCV(entry));
        else
            db.UpdateItem(CreateCV(entry),TABLE_PROMOCONTRACT, KEY_PROMOCON_UUID, entry.UUID);
        
        if (newchange)
            ChangeLog.AddNew(db,ChangeLog.TYPE_PROMOCONTRACTS,entry.UUID);
    }
    
    
    
    /**
     * Counts the request on the caller's thread, then parses, upserts and reports on the executor
     * thread. Each call ends with exactly one loadingComplete call with code 0, including when the
     * JSON lacked keys and the row was stored with null fields.
     */
    public static void addPromo(final DatabaseHandler dh, final JSONObject JSON, final boolean newchange, final LoadingComplete loadingComplete) {
    	MainActivity.IncreateRequested("addpromo");
        Runnable runCallble = new  Runnable() {

        	
			@Override
			public void run() {
				MainActivity.IncreateCreated("addpromo");
			    MainActivity.threadCountObjec++;
                UnhandledExceptionHandler.setUnhandledException(Thread.currentThread());

               	promocontracts promo = new promocontracts(JSON);
                if (dh.exists(TABLE_PROMOCONTRACT, promocontracts.GetStringArray(), KEY_PROMOCON_UUID, promo.UUID))
                    dh.UpdateItem(promocontracts.CreateCV(promo),TABLE_PROMOCONTRACT, KEY_PROMOCON_UUID, promo.UUID);
                else
                	dh.AddData(promocontracts.TABLE_PROMOCONTRACT, promocontracts.CreateCV(promo));
            	loadingComplete.callbackCall(0, 0, "", 0);
			}
        };
		MainActivity.executor.execute(runCallble);
    }
    
    
    static DatabaseHandler _dh;
    static JSONReceiveCallback jrc;
    /**
     * Registers a callback that calls the asynchronous addPromo for each JSON object the download
     * delivers, with newchange false. It then asks mysqldb to fetch from getitempromocontracts.php
     * under MainActivity.webAddress, with the pairs below sent as request parameters.
     */
    static public void UpdateLocalDatabase(DatabaseHandler dh,mysql_Handler mysqldb,final  LoadingComplete loadingComplete)
    {
        _dh=dh;
        jrc=new JSONReceiveCallback() {
            @Override
            public void callbackCall(JSONObject JSON) {
                addPromo(_dh,JSON,false,loadingComplete);
            }
            
        };
        ArrayList<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("Intent","1"));
        mysqldb.getJSONTHREAD(MainActivity.webAddress+"getitempromocontracts.php",nameValuePairs,jrc);
    }
    
  /**
   * Shows a toast and posts one row as JSON. pc.UUID is passed along with uploadfin so the reply
   * can name which ChangeLog entry to clear.
   */
  public static void SendPromoCon(final MainActivity ma,final mysql_Handler mysql,final promocontracts pc,final UploadFinish uploadfin,final DatabaseHandler dbc){
		Log.d("GDT", "Updating SendPromoCon " + ": " + pc.UUID);
		ma.ShowToastMsg("Updating Contract with Promo Code" + " : " + pc.UUID );
 	  	String url = MainActivity.webAddress+ "additempromocontracts.php";
 	  	mysql.sendJSONTHREAD(url, promocontracts.GetJSONObject(pc),uploadfin,dbc,pc.UUID); 
  }

		/**
		 * Same lookup as FindPromos, but the column is chosen by the caller. item is concatenated
		 * into the SQL and only the value is bound, so item must be one of the KEY_ constants.
		 */
		public static promocontracts[] getPromoContracts(DatabaseHandler dbc,String item,String UUID){
			SQLiteDatabase db = dbc.getDatabase("getPromoContracts");
			Cursor cur = db.query(TABLE_PROMOCONTRACT,GetStringArray(), item+"=?",new String[] {UUID}, null, null, null,null);
		    if (cur != null)
		        cur.moveToFirst();
		    if ( cur.getCount()==0)
		    {
		    	cur.close();
		    	return null;
		    }
		    promocontracts[] ret= new promocontracts[cur.getCount()]; 
		    for (int i=0;i<cur.getCount();i++)
		    {
		    	ret[i]=CreateNewCS(cur);
		    	cur.moveToNext();
		    }
		    cur.close();
		    return ret;
		}


 /**
  * Uploads every promo contract that has a type 3 ChangeLog entry. Code 99 means no entry is left
  * to send.
  * A UUID with no local row has its entry dropped. A UUID that matches more than one row is
  * neither sent nor dropped.
  */
 public static void FindChangedPromos(final MainActivity ma,final DatabaseHandler dbc,final mysql_Handler sendup,final  LoadingComplete loadingComplete)
	{
     	MainActivity.IncreateRequested("promocon");
        Runnable runCallble = new  Runnable() {

        	
			@Override
				public void run() {
					MainActivity.IncreateCreated("PromoCon");
			       final List<promocontracts> PromoCon=new ArrayList<promocontracts>();
			       UploadFinish uploadfin = new UploadFinish() {
			       	
			           @Override
			           public void callbackCall(DatabaseHandler dbc,String UUID, String Message) {
			               // An empty UUID marks a failed upload: it reports -1 and keeps the
			               // ChangeLog entry, so the next run finds and sends it again.
			               if (UUID.contentEquals(""))
			               {
			            	   loadingComplete.callbackCall(-1,0, Message,0);
			                   return;
			               }
			              // On success the entry is removed before code 0 is reported, so a
			              // listener that triggers another scan does not resend this row.
			              ChangeLog.RemoveItem(dbc,UUID,ChangeLog.TYPE_PROMOCONTRACTS);
			              loadingComplete.callbackCall(0, 0, Message,0);
			           }
			       }; 
			       ChangeLog[] Changed=ChangeLog.FindSpecifics(dbc,ChangeLog.TYPE_PROMOCONTRACTS);
			       if (Changed==null)
			       {
			    	   loadingComplete.callbackCall(99, 0,"",0);
			    	   return;
			       }
			       // Each pending UUID is looked up by the row-UUID column. A null result means
			       // the row was deleted locally, and its entry is removed below.
			       for (int i=0;i<Changed.length;i++)
			       {
			           promocontracts[] PromoCons=promocontracts.getPromoContracts(dbc,KEY_PROMOCON_UUID,Changed[i]._itemUUID);
			           if (PromoCons!=null)
			           {
			               if (PromoCons.length==1)
			                   PromoCon.add(PromoCons[0]);
			           }
			           else
			               ChangeLog.RemoveItem(dbc,Changed[i]._itemUUID,ChangeLog.TYPE_PROMOCONTRACTS);
			       }
			       // When every entry was dropped or skipped, 99 is reported here and the send
			       // loop runs zero times. Otherwise no 99 is reported, and each upload reports
			       // its own result through uploadfin.
			       if (PromoCon.isEmpty())
			    	   loadingComplete.callbackCall(99, 0,"",0);
			       for (int i=0;i<PromoCon.size();i++)
			          promocontracts.SendPromoCon(ma,sendup,PromoCon.get(i),uploadfin,dbc);
					}
        };
        MainActivity.executor.execute(runCallble);
        
 }


	    

}
