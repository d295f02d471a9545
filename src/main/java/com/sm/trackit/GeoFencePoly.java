/*
 * Stores geofence polygons in the local geoFence SQLite table, each row holding a UUID, the garcom
 * and city UUIDs it belongs to, a JSON properties string and a JSON vertex string. CreateNewPoly
 * turns rows into objects, and GetPolyParsed turns each vertex string into polyLatLongs for the
 * containment and size checks. Edits go through SetProperties or SetLatLongs, which rewrite the
 * JSON strings. SavetoDatabase then writes the row and adds a change log entry.
 * FindChangedGeoFence later reads those entries and uploads each geofence with SendGeoFence,
 * clearing an entry once its upload reports back with a UUID.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Polygon;

public class GeoFencePoly extends dataRetriever{

    public static String TABLE_GEOFENCE = "geoFence";

    protected static int dataType = 33;
    static JSONReceiveCallback jrc;

    public String city_UUID;
    public String _UUID;
    public String garcom_UUID;
    public String geofence_prop;
    public String geofence_dataarray;
    public String last_update;

    /**
     * Parsed vertices, filled by GetPolyParsed or SetLatLongs. It is not a table column, and it
     * stays null until one of those runs on a valid vertex string.
     */
    LatLong[] polyLatLongs;

    public static final String KEY_GEOFENCE_ID = "ID";
    public static final String KEY_GEOFENCE_UUID = "gf_UUID";
    public static final String KEY_GEOFENCE_GARCOMUUID = "gf_garcom_UUID";
    public static final String KEY_GEOFENCE_CITYUUID = "gf_city_UUID";
    public static final String KEY_GEOFENCE_PROP = "gf_properties";
    public static final String KEY_GEOFENCE_DATA = "gf_polydata";
    public static final String KEY_GEOFENCE_LAST_UPDATE = "last_update";

    /**
     * Column order here matches getStrings and the cursor positions read by CreateNewPoly: ID
     * first, then UUID, garcom, city, properties, vertices and last update.
     */
    public static final String[] GetStringArray()
    {
        String[] item = {KEY_GEOFENCE_ID, KEY_GEOFENCE_UUID, KEY_GEOFENCE_GARCOMUUID, KEY_GEOFENCE_CITYUUID,
                KEY_GEOFENCE_PROP, KEY_GEOFENCE_DATA, KEY_GEOFENCE_LAST_UPDATE
        };
        return item;
    }

    /**
     * Stamps last_update, then tries an update keyed by UUID; if that does not change exactly one
     * row, it inserts instead. Returns 0 on success and -1 when the update throws or the insert
     * fails. A successful save also logs the UUID as a geofence change so that FindChangedGeoFence
     * will upload it. It writes gfp, not this.
     */
    public int SavetoDatabase(DatabaseHandler dh, GeoFencePoly gfp)
    {
        gfp.last_update = dh.GetDateNow();
        ContentValues cv = CreateCV(gfp);

        int res = -1;
        try
        {
            res = dh.getDatabase("updateCustomer").update(TABLE_GEOFENCE, cv, KEY_GEOFENCE_UUID + " = ?", new String[] { String.valueOf(gfp._UUID) });
        }
        catch (Exception e)
        {
            ErrorLogger.AddError("Error Adding GeoFence !" + e.getMessage() + e.getStackTrace(), 99);
            MainActivity.m_this.ShowToastMsg("UPDATE FAILED - Error Adding GeoFence!");
            return -1;
        }

        // Example: an existing UUID updates 1 row and skips the insert. A new UUID updates 0 rows,
        // so AddData runs and must return a positive value.
        if (res == 1 || dh.AddData(TABLE_GEOFENCE, cv) > 0) {

        } else {
            ErrorLogger.AddError("Error Adding GeoFence", 10);
            MainActivity.m_this.ShowToastMsg("UPDATE FAILED - Error Adding GeoFence!");
            return -1;
        }

        ChangeLog.AddNew(dh, ChangeLog.TYPE_GEOFENCE, gfp._UUID);

        return 0;
    }

    /**
     * Does not delete the row. It sets the city and garcom UUIDs to "-1" so that GetPolys lookups
     * for real ids no longer match it, then saves, which also queues the change for upload. Always
     * returns 1.
     */
    public static int RemoveGeoFenceItem(DatabaseHandler dh, String _UUID)
    {
        GeoFencePoly gfp = GetPoly(dh, _UUID);
        gfp.city_UUID = "-1";
        gfp.garcom_UUID = "-1";
        gfp.SavetoDatabase(dh, gfp);

        return 1;
    }

    /**
     * Reads the current cursor row by position in getStrings order; column 0 (ID) is read but not
     * kept. The vertex string is parsed before returning, so polyLatLongs is ready when the string
     * is valid.
     */
    public static GeoFencePoly CreateNewPoly(Cursor cursor)
    {
        int i = 0;
        i++;
        int ID =  cursor.getInt(0);
        String _UUID = cursor.getString(i++);
        String garcom_UUID =  cursor.getString(i++);
        String city_UUID =  cursor.getString(i++);
        String geo_prop =  cursor.getString(i++);
        String geo_data =  cursor.getString(i++);
        String lastupdate =  cursor.getString(i++);

        GeoFencePoly newItem = new GeoFencePoly(_UUID, garcom_UUID, city_UUID, geo_prop, geo_data, lastupdate);
        GetPolyParsed(newItem);
        return newItem;
    }

    public GeoFencePoly(String _UUID, String garcom_UUID, String city_UUID, String geofence_prop, String geofence_dataarray,
                        String last_update) {
        this._UUID = _UUID;
        this.garcom_UUID = garcom_UUID;
        this.city_UUID = city_UUID;
        this.geofence_prop = geofence_prop;
        this.geofence_dataarray = geofence_dataarray;
        this.last_update = last_update;
    }

    /**
     * Prepared REPLACE over all seven columns in getStrings order, to be filled by
     * ExecuteStatement.
     */
    public static final SQLiteStatement getStatement(DatabaseHandler dh)
    {
        return dh.db.compileStatement("REPLACE INTO " +  TABLE_GEOFENCE + "(" + getStrings() +") VALUES(?,?,?,?,?,?,?)");
    }

    public static final ContentValues CreateCV(GeoFencePoly mp)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_GEOFENCE_UUID, mp._UUID);
        cv.put(KEY_GEOFENCE_LAST_UPDATE, mp.last_update);
        cv.put(KEY_GEOFENCE_GARCOMUUID, mp.garcom_UUID);
        cv.put(KEY_GEOFENCE_CITYUUID, mp.city_UUID);
        cv.put(KEY_GEOFENCE_PROP, mp.geofence_prop);
        cv.put(KEY_GEOFENCE_DATA, mp.geofence_dataarray);
        return cv;
    }

    public static void ExecuteStatement(SQLiteStatement stmt, ContentValues values)
    {
        // Because i starts at 1 and is pre-incremented, the values bind to parameters 2 through 7,
        // the UUID through last_update columns. Parameter 1, the ID column, is left unbound.
        int i = 1;
        stmt.bindString(++i, values.getAsString(KEY_GEOFENCE_UUID));
        stmt.bindString(++i, values.getAsString(KEY_GEOFENCE_GARCOMUUID));
        stmt.bindString(++i, values.getAsString(KEY_GEOFENCE_CITYUUID));
        stmt.bindString(++i, values.getAsString(KEY_GEOFENCE_PROP));
        stmt.bindString(++i, values.getAsString(KEY_GEOFENCE_DATA));
        stmt.bindString(++i, values.getAsString(KEY_GEOFENCE_LAST_UPDATE));
        stmt.execute();
    }

    /**
     * The JSON keys reuse the column names, and the ID is not sent.
     */
    public static final JSONObject GetJSONObject(GeoFencePoly item, String franchiseeno)
    {
        JSONObject jsonObj= null;
        try {
            jsonObj = new JSONObject();

            jsonObj.put(KEY_GEOFENCE_UUID, item._UUID);
            jsonObj.put(KEY_GEOFENCE_GARCOMUUID, item.garcom_UUID);
            jsonObj.put(KEY_GEOFENCE_CITYUUID, item.city_UUID);
            jsonObj.put(KEY_GEOFENCE_PROP, item.geofence_prop);
            jsonObj.put(KEY_GEOFENCE_DATA, item.geofence_dataarray);
            jsonObj.put(KEY_GEOFENCE_LAST_UPDATE, item.last_update);
        } catch (JSONException e) {
            Log.d("ERROR", e.getMessage());
            System.exit(1);
            return null;
        }
        return jsonObj;
    }

    /**
     * Fields are read in the order below. A missing key stops the reading, so every field after it
     * stays null and the error is only logged.
     */
    public GeoFencePoly(JSONObject Jobject) {
        try {
            _UUID = Jobject.getString(KEY_GEOFENCE_UUID);
            city_UUID = Jobject.getString(KEY_GEOFENCE_CITYUUID);
            garcom_UUID = Jobject.getString(KEY_GEOFENCE_GARCOMUUID);
            geofence_prop = Jobject.getString(KEY_GEOFENCE_PROP);
            geofence_dataarray = Jobject.getString(KEY_GEOFENCE_DATA);
            last_update = Jobject.getString(KEY_GEOFENCE_LAST_UPDATE);
        } catch (JSONException e) {
            Log.e("TRACKIT", "ERROR CREATING GeoFencePoly" + e.getMessage() + e.getStackTrace());
        }
    }

    /**
     * querytype is inserted into the SQL as the column name, and querymatch is bound as its value.
     * Returns null for an empty match or no rows, otherwise one parsed object per matching row.
     */
    public static GeoFencePoly[] getGeoFence(DatabaseHandler dh, String querytype, String querymatch) {

        if (querymatch.contentEquals("")) {
            ErrorLogger.AddError("Querymatch was NULL", 99);
            return null;
        }

        GeoFencePoly[] mpArry;
        Cursor cursor;

        cursor = dh.getDatabase("geoFencePoly").query(TABLE_GEOFENCE,
                    GetStringArray(), querytype + "=?",
                    new String[]{querymatch}, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        int counter = 0;
        mpArry = new GeoFencePoly[cursor.getCount()];
        for (int i = 0; i < cursor.getCount(); i++) {
            mpArry[counter++] = CreateNewPoly(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return mpArry;
    }

    /**
     * Returns null when no row has the UUID; if several rows match, the last one read wins.
     */
    public static GeoFencePoly GetPoly(DatabaseHandler dh, String uuid)
    {
        SQLiteDatabase db = dh.getDatabase("GetGeoFencePoly");
        Cursor cursor;
        String selectQuery = "SELECT " + getStrings() + " FROM "
                + TABLE_GEOFENCE +" WHERE " + KEY_GEOFENCE_UUID + " = ?";

        GeoFencePoly fencePoly = null;
        cursor = db.rawQuery(selectQuery , new String[]{String.valueOf(uuid)});

        if (cursor != null) {
            cursor.moveToFirst();
            Log.d("TRACKIT", cursor.getCount() + "FOUND");

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            for (int i = 0; i < cursor.getCount(); i++) {
                fencePoly = CreateNewPoly(cursor);
                GetPolyParsed(fencePoly);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return fencePoly;
    }

    /**
     * Matches rows on both the garcom and the city UUID. Returns null rather than an empty array
     * when none match.
     */
    public static GeoFencePoly[] GetPolys(DatabaseHandler dh, String citiyid, String garcomid)
    {
        SQLiteDatabase db = dh.getDatabase("GetGeoFencePoly");
        Cursor cursor;
        String selectQuery = "SELECT " + getStrings() + " FROM "
                + TABLE_GEOFENCE +" WHERE " +
                KEY_GEOFENCE_GARCOMUUID + " = ? And " +
                KEY_GEOFENCE_CITYUUID + " = ?";

        cursor = db.rawQuery(selectQuery , new String[]{String.valueOf(garcomid), String.valueOf(citiyid)});

        GeoFencePoly[] fencePoly = null;

        if (cursor != null) {
            cursor.moveToFirst();
            Log.d("TRACKIT", cursor.getCount() + "FOUND");

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            fencePoly = new GeoFencePoly[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                fencePoly[i] = CreateNewPoly(cursor);
                GetPolyParsed(fencePoly[i]);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return fencePoly;
    }

    /**
     * Rebuilds the whole properties JSON from the arguments, so any value not passed in is lost;
     * the setters further down read the current values first. Example: reps ["a","b"] give
     * selectedPolySalesRepCount 2, selectedPolySalesRep0 "a" and selectedPolySalesRep1 "b".
     */
    public static void SetProperties(GeoFencePoly gfp, String pickupday, List<String> SaleRepAdded, boolean badzone) throws JSONException {
        JSONObject prop = new JSONObject();
        prop.put("selectedPolyDayWeek", pickupday);
        prop.put("selectedPolySalesRepCount", SaleRepAdded.size());

        for (int i = 0; i < 64; i++)
        {
            prop.remove("selectedPolySalesRep" + i);
        }

        for (int i = 0; i < SaleRepAdded.size(); i++)
        {
            String repv = "selectedPolySalesRep" + i;
            prop.put(repv, SaleRepAdded.get(i));
        }
        prop.put("badzone", badzone);
        gfp.geofence_prop = prop.toString();
    }

    /**
     * Copies the vertices into polyLatLongs and replaces geofence_dataarray with their JSON,
     * keeping the two in step.
     */
    public static void SetLatLongs(GeoFencePoly gfp, List<LatLong> latLongs)
    {
        gfp.polyLatLongs = new LatLong[latLongs.size()];
        for (int i =0; i < latLongs.size(); i++)
        {
            gfp.polyLatLongs[i] = latLongs.get(i);
        }

        JSONArray jarraypoly = CreateJSONPoly(gfp.polyLatLongs);
        gfp.geofence_dataarray = jarraypoly.toString();
    }

    /**
     * Element 0 is the vertex count, followed by one object per vertex with its index, latitude
     * and longitude. Example: two points give [2, {id 0,...}, {id 1,...}], which GetPolyParsed
     * reads back. Returns null if a put fails.
     */
    public static JSONArray CreateJSONPoly(LatLong[] latLongs)
    {
        String idkey = "id";
        String latkey = "polylat";
        String longkey = "polylon";
        JSONArray jarraypoly = new JSONArray();
        try {
            jarraypoly.put(latLongs.length);

            for (int i = 0; i < latLongs.length; i++)
            {
                JSONObject jobjParent = new JSONObject();
                jobjParent.put(idkey, i);
                jobjParent.put(latkey, latLongs[i].latitude);
                jobjParent.put(longkey, latLongs[i].longitude);
                jarraypoly.put(jobjParent);
            }

            return jarraypoly;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adds the settings object that SetProperties writes to the list.
     */
    public static void GetPolyJSON(GeoFencePoly gfp, ArrayList<JSONObject> jobjForList) {
        try {
            jobjForList.add(new JSONObject(gfp.geofence_prop));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the string parses as either a JSON object or a JSON array.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // e.g. in case JSONArray is valid as well...
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bounding-box size as latitude span plus longitude span, in degrees. Example: lat 10..12 and
     * lon 20..25 give 2 + 5 = 7. An empty vertex array leaves the sentinels in place and gives
     * 39999996. A missing geofence or vertex array gives 0.
     */
    public static double GetPolySize(GeoFencePoly gfp) {
        if (gfp == null || gfp.polyLatLongs == null)
            return 0;
        LatLong[] latLongs = gfp.polyLatLongs;

        double maxx = -9999999;
        double minx = 9999999;
        double maxy = -9999999;
        double miny = 9999999;

        for (int i = 0; i < latLongs.length; i++) {
            if (latLongs[i].latitude < minx) {
                minx = latLongs[i].latitude;
            }

            if (latLongs[i].longitude < miny) {
                miny = latLongs[i].longitude;
            }


            if (latLongs[i].latitude > maxx) {
                maxx = latLongs[i].latitude;
            }

            if (latLongs[i].longitude > maxy) {
                maxy = latLongs[i].longitude;
            }
        }

        return Math.abs(maxx - minx) + Math.abs(maxy - miny);
    }

    /**
     * Even-odd crossing test with latitude as the vertical axis. Edges run from vertex j to vertex
     * i, starting with the closing edge from the last vertex to the first. For each edge that
     * straddles the point's latitude, it finds the edge's longitude at that latitude and flips the
     * result when the point lies west of it. Example: a square with corners at lat/lon 0 and 2 and
     * the point (1,1): only the lon 0 and lon 2 edges straddle, so 1 < 0 fails, 1 < 2 flips once,
     * and the point is inside.
     */
    public static boolean Polycontains(GeoFencePoly gfp, LatLong LatLongcntain) {
        if (gfp == null)
            return false;
        LatLong[] gfplatLongs = gfp.polyLatLongs;

        if (gfplatLongs == null)
            return false;

        int npol = gfplatLongs.length;
        int i, j;
        boolean c = false;
        for (i = 0, j = npol - 1; i < npol; j = i++) {
            // The straddle check means the two edge latitudes differ, so the division below is
            // never by zero.
            if ((gfplatLongs[i].latitude > LatLongcntain.latitude) != (gfplatLongs[j].latitude > LatLongcntain.latitude) &&
                    (LatLongcntain.longitude < (gfplatLongs[j].longitude - gfplatLongs[i].longitude) * (LatLongcntain.latitude - gfplatLongs[i].latitude)
                            / (gfplatLongs[j].latitude - gfplatLongs[i].latitude) + gfplatLongs[i].longitude))
                c = !c;
        }
        return c;
    }

    /**
     * Same crossing test as above, run on the vertex list of a map Polygon. An empty list gives
     * false.
     */
    public static boolean Polycontains(Polygon poly, LatLong LatLongcntain) {
        if (poly == null)
            return false;

        List<LatLong> gfplatLongs = poly.getLatLongs();

        if (gfplatLongs == null)
            return false;

        int npol = gfplatLongs.size();
        int i, j;
        boolean c = false;
        for (i = 0, j = npol - 1; i < npol; j = i++) {
            if ((gfplatLongs.get(i).latitude > LatLongcntain.latitude) != 
                    (gfplatLongs.get(j).latitude > LatLongcntain.latitude) &&
                    (LatLongcntain.longitude < (gfplatLongs.get(j).longitude - gfplatLongs.get(i).longitude) * (LatLongcntain.latitude - gfplatLongs.get(i).latitude)
                            / (gfplatLongs.get(j).latitude - gfplatLongs.get(i).latitude) + gfplatLongs.get(i).longitude))
                c = !c;
        }
        return c;
    }

    /**
     * Reads the format CreateJSONPoly writes: the count at index 0 and vertex i at index i + 1,
     * with latitude and longitude parsed from their string form. If the string is not valid JSON,
     * polyLatLongs is left as it was. A JSON error part way leaves the new array with its later
     * entries null.
     */
    public static void GetPolyParsed(GeoFencePoly gfp) {
        try {
            if (isJSONValid(gfp.geofence_dataarray) == false)
                return;
            JSONArray jsonArray = new JSONArray(gfp.geofence_dataarray);

            int polycount = jsonArray.getInt(0);
            gfp.polyLatLongs = new LatLong[polycount];

            for (int i = 0; i < polycount; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i + 1);

                String id = jsonObject.getString("id");
                String latstr = jsonObject.getString("polylat");
                String lonstr = jsonObject.getString("polylon");

                gfp.polyLatLongs[i] = new LatLong(Double.parseDouble(latstr), Double.parseDouble(lonstr));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the properties are invalid or have no count, and the reps read
     * so far when a rep key is missing. A count of 0 gives an empty list.
     */
    public static List<String> GetSalesRep(GeoFencePoly gfp) {
        List<String> repadded = new ArrayList<>();

        try {
            if (isJSONValid(gfp.geofence_prop) == false)
                return repadded;
            JSONObject prop = new JSONObject(gfp.geofence_prop);

            int count = prop.getInt("selectedPolySalesRepCount");

            for (int i = 0; i < count; i++) {
                String str = prop.getString("selectedPolySalesRep" + i);
                repadded.add(str);
            }

        } catch (JSONException e) {
            return repadded;
        }

        return repadded;
    }

    /**
     * Returns "" when the properties are not valid JSON or lack the day key.
     */
    public static String GetWeekDay(GeoFencePoly gfp) {
        try {
            if (isJSONValid(gfp.geofence_prop) == false)
                return "";
            JSONObject prop = new JSONObject(gfp.geofence_prop);
            return prop.getString("selectedPolyDayWeek");
        } catch (JSONException e) {

        }

        return "";
    }

    /**
     * Returns false when the properties are not valid JSON or lack the badzone key.
     */
    public static boolean GetBadZone(GeoFencePoly gfp) {
        try {
            if (isJSONValid(gfp.geofence_prop) == false)
                return false;
            JSONObject prop = new JSONObject(gfp.geofence_prop);
            return prop.getBoolean("badzone");
        } catch (JSONException e) {

        }

        return false;
    }

    /**
     * Shared by FindChangedGeoFence and its upload callback to count answered log entries. It is
     * static and is reset to 0 at the start of each run.
     */
    static int donecount;

    /**
     * Uploads every geofence logged as change type 5. lc gets -1 for each failure, 0 for each
     * success, and 99 once every log entry has answered. With no log entries, it gets 99 at once.
     */
    public static void FindChangedGeoFence(final MainActivity act, DatabaseHandler dh, final mysql_Handler mh, final LoadingComplete lc, final String franchiseno)
    {
        List<GeoFencePoly> geofences = new ArrayList<>();
        final ChangeLog[] changeLog = ChangeLog.FindSpecifics(dh, ChangeLog.TYPE_GEOFENCE);

        if (changeLog == null)
        {
            lc.callbackCall(99, 0,"", 0);
            return;
        }

        // Failures found in the loop below call uf directly, so they count toward mpcount along
        // with the later upload replies. Example: with three entries and one missing, 99 fires
        // once the two uploads have answered.
        final int mpcount = changeLog.length;
        donecount = 0;
        UploadFinish uf = new UploadFinish(){
            @Override
            public void callbackCall(DatabaseHandler dh, String UUID, String message) {
                // An empty UUID means failure. A non-empty one is taken as the uploaded geofence,
                // and its change log entry is removed.
                if (UUID.contentEquals("")) {
                    lc.callbackCall(-1, 0, message, 0);
                } else {
                    ChangeLog.RemoveItem(dh, UUID, ChangeLog.TYPE_GEOFENCE);
                    lc.callbackCall(0, 0,message, 0);
                }
                donecount++;

                if (donecount==mpcount)
                    lc.callbackCall(99, 0,message, 0);

            }
        };

        for (int i = 0; i < changeLog.length; i++) {
            GeoFencePoly[] saleItem = GeoFencePoly.getGeoFence(dh, GeoFencePoly.KEY_GEOFENCE_UUID, changeLog[i]._itemUUID);

            if (saleItem != null) {
                // UUIDs matching more than one row are not sent and are reported as a failure.
                if (saleItem.length == 1)
                    geofences.add(saleItem[0]);
                else
                    uf.callbackCall(dh, "", "0");
            } else {
                // Entries whose geofence no longer exists are dropped from the change log so they
                // are not retried.
                act.ShowToastMsg("Error Finding GeoFencePoly Removing from Changelog");
                ChangeLog.RemoveItem(dh, changeLog[i]._itemUUID,  ChangeLog.TYPE_GEOFENCE);
                uf.callbackCall(dh, "", "0");
            }
        }

        for (int i = 0; i < geofences.size(); i++) {
            GeoFencePoly gp = geofences.get(i);
            SendGeoFence(act, mh, gp, uf, dh, franchiseno);
        }
    }

    public static void DeletePoly(MainActivity act, String _UUID)
    {
        DatabaseHandler dh = MainActivity.dh;
        GeoFencePoly.RemoveGeoFenceItem(dh, _UUID);
    }

    /**
     * Re-saves the stored row unchanged, which restamps last_update and queues it for upload.
     */
    public static void SaveChanges(MainActivity act, String _UUID)
    {
        DatabaseHandler dh = MainActivity.dh;
        GeoFencePoly pol = GeoFencePoly.GetPoly(dh, _UUID);
        pol.SavetoDatabase(dh, pol);
    }

    /**
     * Each of these three setters reads the stored geofence, keeps its other two properties,
     * rewrites only one and then saves it.
     */
    public static void SetSalesRep(MainActivity act, String _UUID, List<String> SaleRepAdded)
    {
        DatabaseHandler dh = MainActivity.dh;
        GeoFencePoly pol = GeoFencePoly.GetPoly(dh, _UUID);
        try {
            GeoFencePoly.SetProperties(pol, GeoFencePoly.GetWeekDay(pol), SaleRepAdded, GeoFencePoly.GetBadZone(pol));
            pol.SavetoDatabase(dh, pol);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void SetPickupDay(MainActivity act, String _UUID, String pickupdaystr)
    {
        DatabaseHandler dh = MainActivity.dh;
        GeoFencePoly pol = GeoFencePoly.GetPoly(dh, _UUID);
        try {
            GeoFencePoly.SetProperties(pol, pickupdaystr, GeoFencePoly.GetSalesRep(pol), GeoFencePoly.GetBadZone(pol));
            pol.SavetoDatabase(dh, pol);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void SetBadZone(MainActivity act, String _UUID, boolean badzone)
    {
        DatabaseHandler dh = MainActivity.dh;
        GeoFencePoly pol = GeoFencePoly.GetPoly(dh, _UUID);
        try {
            GeoFencePoly.SetProperties(pol, GeoFencePoly.GetWeekDay(pol), GeoFencePoly.GetSalesRep(pol), badzone);
            pol.SavetoDatabase(dh, pol);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the geofence JSON to additemgeoFence.php under MainActivity.webAddress. uf receives
     * the outcome along with this UUID.
     */
    public static void SendGeoFence(MainActivity act, mysql_Handler mh, GeoFencePoly gt, UploadFinish uf, DatabaseHandler dh, String franchieno)
    {
        Log.d("GDT", "Updating geoFencePoly To mySQL"  + gt._UUID);
        act.ShowToastMsg("Updating geoFencePoly To mySQL"  + gt._UUID);
        mh.sendJSONTHREAD(MainActivity.webAddress + "additemgeoFence.php", GetJSONObject(gt, franchieno), uf, dh, gt._UUID);
    }

    public static final String getStrings()
    {
        return KEY_GEOFENCE_ID + "," +
                KEY_GEOFENCE_UUID + "," +
                KEY_GEOFENCE_GARCOMUUID + "," +
                KEY_GEOFENCE_CITYUUID + "," +
                KEY_GEOFENCE_PROP + "," +
                KEY_GEOFENCE_DATA + "," +
                KEY_GEOFENCE_LAST_UPDATE;
    }

}
