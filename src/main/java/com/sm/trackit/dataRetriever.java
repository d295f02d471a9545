/*
 * Downloads rows of one remote table in pages and writes them into the local SQLite database.
 * UpdateLocalDatabase_steps runs on MainActivity.executor: it asks the server for the row count,
 * then for each page calls GetItems, which parses JSON rows into ContentSystem entries
 * (ContentValues plus a key value) in the static csList, and PushToList, which writes that list in
 * one transaction and empties it. Progress goes to the LoadingComplete callback: -1 on error, 99
 * after a page with more to come, 0 when finished or when there is no data. All calls share the
 * static list, database and table/key fields.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class dataRetriever {
	
	 /**
	  * Set by UpdateLocalDatabase_steps; PushToList opens and closes its transaction on this
	  * handler rather than on its dh argument.
	  */
	 static DatabaseHandler _dh;
	 
	 /**
	  * Parsed rows of the current page: filled by GetItems through addToList, emptied by
	  * PushToList and at the start of each run.
	  */
	 static ArrayList<ContentSystem> csList = new ArrayList<ContentSystem>();
	 static JSONReceiveCallback jrc;
	 
	 /**
	  * Table and key column names, recorded by GetItems for each parsed row and passed to
	  * PushToList by the paging loop.
	  */
	 static String __Table;
	 static String __Key;
	 public dataRetriever() {
	 }

	 /**
	  * dataType picks the model class used to parse and store each row; maxCounter is the page
	  * size.
	  */
	 public static void UpdateLocalDatabase_steps(final DatabaseHandler dh, final mysql_Handler msh, final LoadingComplete lc, 
	    		 final String lastdate, final MainActivity m, final String URL, final String TABLE, final String UUID, final int dataType, final int maxCounter) {
		 
		 _dh = dh;
			
			MainActivity.IncreateRequested("update steps dataret");
			
			MainActivity.executor.execute(new Runnable() {
				@Override
				public void run() {	
					
					
					// Cleared first so rows left from an earlier run are not written into this
					// table.
					csList.clear();
					MainActivity.IncreateCreated("update steps" + TABLE);
					
					int count = 0;
					int startpos = 0;
					int curmax = 0;
							
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			    	
				  
				    // Intent "1" with lastdate is the count request; its result decides how many
				    // pages follow.
				    params.add(new BasicNameValuePair("Intent",  "1"));
				    params.add(new BasicNameValuePair("limit",  "1"));
				    params.add(new BasicNameValuePair("lastdate",  lastdate));
				    
				    count = mysql_Handler.getCount(URL, params);
					
				    MainActivity.counters.add("dataret start Count = " + String.valueOf(count));
				    
				    // A negative count reports -1 and a zero count reports 0 with "NO DATA"; both
				    // end the task before any database write.
				    if(count < 0) {
						Log.d("ERROR", "ERROR OR NO DATA"); ErrorLogger.AddError("ERROR OR NO DATA", 10);
						lc.callbackCall(-1, 0,"ERROR", 0);
						return;
					} else if(count == 0){
						ErrorLogger.AddError("NOTHING OR NO DATA", 10);
						Log.d("NOTHING", "NO DATA");
						lc.callbackCall(0, 0,"NO DATA", 0);
						return;
					}
				   
					// First page size is the smaller of count and maxCounter, e.g. count 250 and
					// maxCounter 100 give curmax 100.
					if(count > maxCounter) {
						curmax = maxCounter;
					} else {
						curmax = count;
					}
					startpos = 0;
					// fetch and store the rows page by page
					while(true) {
						
						Log.d("TABLE", "GetItems(curstart, curmax" + String.valueOf(startpos) + " " 
					    			+ String.valueOf(curmax));   
							ErrorLogger.AddError("TABLE Getting Items: " + String.valueOf(startpos) + " : " + String.valueOf(curmax), 10);
					   
					    			    		    
					    // A failed page ends the run with -1; pages already written stay in the
					    // database.
					    if(dataRetriever.GetItems(	startpos,
					    						    curmax,
					    					    	msh,
					    					    	URL,
					    					    	lastdate,
					    					    	m,
					    					    	TABLE,
					    					    	UUID,
					    					    	dataType	    
					    					    	) < 0) {
							lc.callbackCall(-1, 0,"ERROR", 0);
							return;
					    }
					    
					    // Each page is written before the next one is requested, so csList holds
					    // at most one page.
					    dataRetriever.PushToList(m, _dh, __Table, __Key, dataType);
					    
					    // Trace with count 250, maxCounter 100: startpos goes 0 to 100 (callback
					    // 99,100), then 200 (99,200); at 200, 300 is not below 250, endpos is
					    // 100+200=300 ≥ 250, so the final callback is (0,250,"",250).
					    if((startpos + maxCounter) < count ) {
					    	startpos += maxCounter;
					    	lc.callbackCall(99, startpos,"",count);
					    	continue;
					    }
					    
					    int endpos = curmax + startpos;
					    if(endpos >= count) {
					    	dataRetriever.PushToList(m, _dh, __Table, __Key, dataType);
					    	lc.callbackCall(0, count,"",count);	
					    	MainActivity.counters.add("GeoPoint Final Count = " + String.valueOf(endpos));
					    	MainActivity.counters.add("GeoPoint: updated: " + String.valueOf(MainActivity.updatedGeoCounter));
					    	MainActivity.counters.add("GeoPoint: new: " + String.valueOf(MainActivity.newGeoCounter));
					    	ErrorLogger.AddError("GeoPoint: new: " + String.valueOf(MainActivity.newGeoCounter), 10);
					    	ErrorLogger.AddError("GeoPoint: updated: " + String.valueOf(MainActivity.updatedGeoCounter), 10);
					    	ErrorLogger.AddError("GeoPoint Final Count = " + String.valueOf(endpos), 10);
					    	return;
					    }
					    startpos += maxCounter;
					    curmax = maxCounter - count;
					} 
				}		
			 });	
						
		}



	 

	/**
	 * Fetches one page of rows and appends each parsed row to csList. Returns -1 when the server
	 * gives no response array or a row is not valid JSON, otherwise 0; rows parsed before a JSON
	 * error stay in csList.
	 */
	public static int GetItems(final int startLoc, final int limitNum, final mysql_Handler msh, final String URL, final String time,
			final MainActivity m, final String table, final String UUID, final int dataType) {
    	
		
			    		ArrayList<Contract> conList = new ArrayList<Contract>();
						
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						// Intent "0" requests rows; startloc and limitnum give the offset and page
						// size.
						params.add(new BasicNameValuePair("Intent",  "0"));
					    params.add(new BasicNameValuePair("limit",  "1"));
					    params.add(new BasicNameValuePair("startloc", String.valueOf(startLoc)));
					    
					    params.add(new BasicNameValuePair("limitnum", String.valueOf(limitNum)));
					    params.add(new BasicNameValuePair("lastdate", time));
					    params.add(new BasicNameValuePair("salesrepUUID", m.STOREDUUID));
				    	params.add(new BasicNameValuePair("AppVersion", m.getString(R.string.version)));
					    
					    
					    
						// Each returned string is parsed as one JSON object row.
						String[] returns = mysql_Handler.getreturnArray(URL, params);
				   
					    if (returns == null) {
					    	m.ShowToastMsg("ERROR" + URL, true);
					    	return -1;
					    } 
					
						JSONObject[] json = new JSONObject[returns.length];
						
						try {
								
								for(int i = 0; i < returns.length; i++ ) {
									
								
							    	// Null or empty rows are logged and skipped without stopping
							    	// the page.
							    	if(returns[i] == null || returns[i].contentEquals("") ) {
							    		ErrorLogger.AddError("TABLE: ERROR arr = NULL: " ,10);
								    	continue;
								    } 
										json[i] = new JSONObject(returns[i]);
										ContentSystem c;
										
										
										c = new ContentSystem();
										
										// Maps dataType to a model class that builds the
										// ContentValues and supplies the key value. Case 11 sets
										// only the key, so its cv stays null; an unlisted type
										// sets neither.
										switch(dataType) {
											case 0: {
												MapGeoPoint g = new MapGeoPoint(json[i]);
												c.cv = MapGeoPoint.CreateCV(g);
												if(c.cv == null) {
													ErrorLogger.AddError("ERROR" , 10);
												}
												
												c.UUID = g.mapUUID;
												break;
												}
											case 1: {
												Customer cus = new Customer(json[i]);
												 c.cv = Customer.CreateCV(cus);
												 if(c.cv == null) {
														ErrorLogger.AddError("ERROR" , 10);
												 }
												 c.UUID = cus._UUID;
												 break;
											}
											case 2: {
												Contract con = new Contract(json[i]);
												// The sales rep id is set to "9999" before the
												// ContentValues are built from the contract.
												con._sales_rep_id = "9999";
												c.cv = Contract.CreateCV(con);
												if(c.cv == null) {
													ErrorLogger.AddError("ERROR" , 10);
												}
												
												c.UUID = con.UUID;
												break;
											}
											case 3: {
												Cities ci = new Cities(json[i]);
												c.cv = Cities.CreateCV(ci);
												c.UUID = ci._UUID;
												break;
											}
											case 4: {
												City_Specific cs = new City_Specific(json[i]);
												c.cv = City_Specific.CreateCV(cs);
												c.UUID = cs._UUID;
												break;
											}
											case 5: {
												GISPoint g = new GISPoint(json[i]);
												c.cv = GISPoint.CreateCV(g);
												c.UUID = g.mapUUID;
												break;
											}
											case 6: {
												GarbageCompany gp = new GarbageCompany(json[i]);
												c.cv = GarbageCompany.CreateCV(gp);
												c.UUID = gp._UUID;
												break;
											}
											case 7: {
												GarbageTier gt = new GarbageTier(json[i]);
												c.cv = GarbageTier.CreateCV(gt);
												c.UUID = gt._UUID;
												break;
											}
											case 8: {
												GeoFilterData gfd = new GeoFilterData(json[i]);
												c.cv = GeoFilterData.CreateCV(gfd);
												// This type uses its numeric ID, as text, as the key
												// value.
												c.UUID = String.valueOf(gfd.ID);
												break;
											}
											case 9: {
												Promotion p = new Promotion(json[i]);
												c.cv = Promotion.CreateCV(p);
												c.UUID = p.UUID;
												break;
											}
											case 10:{
												SalesMan sm = new SalesMan(json[i]);
												c.cv = SalesMan.CreateCV(sm);
												c.UUID = sm.UUID;
												break;
											}
											case 11: {
												SalesStats ss = new SalesStats(json[i]);
												c.UUID = ss.UUID;
												break;
											}
											case 12: {
												promocontracts sm = new promocontracts(json[i]);
												c.cv = promocontracts.CreateCV(sm);
												c.UUID = sm.UUID;
												break;
											}
											case 13: {
												salesmenperm sm = new salesmenperm(json[i]);
												c.cv = salesmenperm.CreateCV(sm);
												c.UUID = sm.UUID;
												break;
											}
											case 33: {
													GeoFencePoly g = new GeoFencePoly(json[i]);
													c.cv = GeoFencePoly.CreateCV(g);
													c.UUID = g._UUID;
												break;
									}
										default: {
												Log.d("error", "No CV created");
												break;
											}
										}
										if(c.cv == null) {
											ErrorLogger.AddError("ERROR" , 10);
										}
									 // Added even when cv is null; the null check above only logs.
									 addToList(c);
										 
									 // Updated per parsed row, so if no row parses they keep
									 // values from an earlier call.
									 __Table = table;
									 __Key = UUID;
								} 
						   
						} catch (JSONException e1) {
							ErrorLogger.AddError("dataRetriever: ERROR " + e1.getMessage().toString(), 10);
							e1.printStackTrace();
							return -1;
							
						}
					return 0;	    
					
	}
	
	public static void addToList(ContentSystem c) {
		csList.add(c);
	}
	
	/**
	 * Writes every entry in csList inside one transaction, then empties the list. Types 0, 1, 5
	 * and 33 go through a prepared statement from the model class for each row; every other type
	 * goes through addItem's update-then-insert.
	 */
	public static void PushToList(MainActivity m, DatabaseHandler dh, String table, String UUID, int datatype) {
		
		SQLiteStatement stmt = null;

		// Timestamp is used only in the finish log message.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
		if(table.contains("gisPoints")) {
			Log.d("DATA", "DATA");
		}
		_dh.BeginTransaction(table);
		

				switch(datatype) {
					
					case 0: {
						stmt = MapGeoPoint.getStatement(dh);
						for(int i = 0; i < csList.size(); i++) {
							MapGeoPoint.ExecuteStatement(stmt, csList.get(i).cv);
						}
						break;
						} 
					case 1: {
						stmt = Customer.getStatement(dh);
						for(int i = 0; i < csList.size(); i++) {
							Customer.ExecuteStatement(stmt, csList.get(i).cv);
						}
						break;
					}
					// Type 5 rows are written with MapGeoPoint's GIS statement, though GetItems
					// built them with GISPoint.CreateCV.
					case 5: {
						stmt = MapGeoPoint.getGISStatement(dh);
						for(int i = 0; i < csList.size(); i++) {
							MapGeoPoint.ExecuteGISStatement(stmt, csList.get(i).cv);
						}
						break;
					}	
					case 33: {
						stmt = GeoFencePoly.getStatement(dh);
						for(int i = 0; i < csList.size(); i++) {
							GeoFencePoly.ExecuteStatement(stmt, csList.get(i).cv);
						}
						break;
						}
					default: {
						
						
						for(int i = 0; i < csList.size(); i++) {
							
							addItem(m, csList.get(i), dh, table, UUID);
						}
						break;
					}
				}
					
				_dh.EndTransaction(table);
			// Emptied after the write so the next page starts with no rows from this one.
			csList.clear();
			
			Log.e("PUSHLIST", "FINISH " + table + " " + sdf.format(Calendar.getInstance().getTime()));
	}
	
	/**
	 * Updates the row whose key column matches c.UUID; an update count of 0 means no such row, so
	 * it is inserted instead. A negative update result, or an insert result of 0 or below, is
	 * logged and shown as a toast. updatedGeoCounter counts every call, whether it updates or
	 * inserts.
	 */
	public static void addItem(MainActivity m, ContentSystem c, DatabaseHandler dh, String table, String UUID) {
		int rc = 0;
		MainActivity.updatedGeoCounter++;
		 rc = dh.UpdateItem(c.cv, table, UUID, c.UUID);
			 
			 if(rc == 0) {
				 rc = dh.AddData(table, c.cv);
				 if(rc <=0) {
						ErrorLogger.AddError("ERRRRRRRRRRROOOORRRR DID NOT WORK!!! dataret addItem : " + String.valueOf(rc) + ":" + String.valueOf(0), 99);
						m.ShowToastMsg("REPORT! ERRRRRRRRRRROOOORRRR DID NOT WORK!!! dataret addItem", true);
					 }
			 }else if(rc < 0) {
				 ErrorLogger.AddError("ERRRRRRRRRRROOOORRRR DID NOT WORK!!! dataret addItem(update) : " + String.valueOf(rc) + ":" + String.valueOf(1), 99);
				 m.ShowToastMsg("REPORT! ERRRRRRRRRRROOOORRRR DID NOT WORK!!! dataret addItem(update)", true);
			 }
		
	}
	
}
