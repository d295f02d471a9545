/*
 * Holds rows of the geotypes table, each an ID with a name, colour and last update time.
 * getAllFilters reads every row into objects. addGeoFilterData takes one received JSON object and,
 * on a new thread, updates the row with that ID or inserts it, then reports to the LoadingComplete
 * callback.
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

public class GeoFilterData extends dataRetriever
{
    public static final String KEY_ID = "ID";
    public static final String KEY_NAME = "name";
    public static final String KEY_COLOR = "color";
    public static final String KEY_LAST_UPDATE = "last_update";

    protected static final String TABLE_GEOTYPES = "geotypes";

    protected static int dataType = 8;
    static DatabaseHandler _dh;
    static JSONReceiveCallback jrc;

    public int ID;
    public String name;
    public String color;
    public String last_update;

    public static final String[] GetStringArray()
    {
        String[] item = {KEY_ID, KEY_NAME, KEY_COLOR, KEY_LAST_UPDATE
        };
        return item;
    }

    public GeoFilterData(){}

    public GeoFilterData(int uid, String uname, String ucolor, String ulast_update) {
        this.ID = uid;
        this.name = uname;
        this.color = ucolor;
        this.last_update = ulast_update;
    }

    /**
     * Unlike the geofence values, these include the ID, which is the key used to match rows.
     */
    public static final ContentValues CreateCV(GeoFilterData grp)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_ID, grp.ID);
        cv.put(KEY_NAME, grp.name);
        cv.put(KEY_COLOR, grp.color);
        cv.put(KEY_LAST_UPDATE, grp.last_update);
        return cv;
    }

    /**
     * SELECT * is read by position, so this depends on the table columns being ID, name, color and
     * last_update in that order. The ID comes back as a string and is parsed. An empty table gives
     * an empty list.
     */
    public static List<GeoFilterData> getAllFilters(DatabaseHandler dh) {
        List<GeoFilterData> contactList = new ArrayList<GeoFilterData>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_GEOTYPES;

        SQLiteDatabase db = dh.getDatabase("getAllFilters");
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                GeoFilterData contact = new GeoFilterData();

                int i = 0;
                contact.ID = Integer.parseInt(cursor.getString(i++));
                contact.name = (cursor.getString(i++));
                contact.color =  (cursor.getString(i++));
                contact.last_update =  (cursor.getString(i++));

                // Adding contact to list
                contactList.add(contact);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // return contact list
        return contactList;
    }

    /**
     * A missing key stops the reading, so later fields keep their defaults (ID 0, strings null)
     * and the error is only logged.
     */
    public GeoFilterData(JSONObject Jobject) {
        try {
            ID= Jobject.getInt(KEY_ID);
            name = Jobject.getString(KEY_NAME);
            color = Jobject.getString(KEY_COLOR);
            last_update = Jobject.getString(KEY_LAST_UPDATE);

        } catch (JSONException e) {
            Log.e("TRACKIT", "ERROR CREATING" + e.getMessage() + e.getStackTrace());
        }
    }

    /**
     * Runs on its own thread, so lc is called from that thread rather than the caller's. It always
     * reports 0 as the error count, whatever the write returned.
     */
    public static void addGeoFilterData(DatabaseHandler dh, final JSONObject jo, final boolean updatepolys, final LoadingComplete lc) {
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                MainActivity.threadCountObjec++;

                UnhandledExceptionHandler.setUnhandledException(Thread.currentThread());

                GeoFilterData groupData = new GeoFilterData(jo);

                if (dh.exists(TABLE_GEOTYPES, GeoFilterData.GetStringArray(), KEY_ID, String.valueOf(groupData.ID)))
                {
                    dh.UpdateItem(CreateCV(groupData), TABLE_GEOTYPES, KEY_ID, String.valueOf(groupData.ID));
                } else {
                    dh.AddData(TABLE_GEOTYPES, CreateCV(groupData));
                }

                lc.callbackCall(0, 0, "", 0);
            }
        });
        t.start();
    }
}
