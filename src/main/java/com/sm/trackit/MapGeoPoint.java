/*
 * Represents a map point kept in two SQLite tables: geoPoint in the main database and gisPoints in
 * the GIS database. It converts points between cursor rows, ContentValues, JSON and compiled
 * REPLACE statements. Column order ties these together: getStrings and GetStringArray give the
 * 16-column geoPoint layout, getGISStrings gives the 14-column gisPoints layout, and CreateNewGeo
 * and the bind methods read and write by position in those orders. Local edits go through
 * addGeoPoint, which writes the row and adds a changelog entry; FindChangedMapPoints later reads
 * those entries on the shared executor, uploads each point as JSON, and removes entries as uploads
 * report back.
 */
package com.sm.trackit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

public class MapGeoPoint extends dataRetriever{
    public static final String TABLE_MAPGEO = "geoPoint";
    public static final String KEY_GEO_ID = "ID";
    public static final String KEY_GEO_LAT = "lat";
    public static final String KEY_GEO_LON = "lon";
    public static final String KEY_GEO_NAME = "name";
    public static final String KEY_GEO_street_num = "street_num";
    public static final String KEY_GEO_street_name = "street_name";
    public static final String KEY_GEO_city = "city";
    public static final String KEY_GEO_zip = "zip";
    public static final String KEY_GEO_COUNTY = "county";
    public static final String KEY_GEO_GEOTYPE = "geotype";
    public static final String KEY_GEO_UUID = "UUID";
    public static final String KEY_GEO_customerUUID = "customerUUID";
    public static final String KEY_GEO_LAST_UPDATE = "last_update";
    public static final String  KEY_GEO_CITYUUID= "city_UUID";
    public static final String KEY_GEO_GARCOMUUID = "garcom_UUID";
    public static final String KEY_GEO_SALESREPUUID = "salesrepUUID";

    /**
     * Static, so it holds the ContentSystem made by the most recently constructed MapGeoPoint;
     * every constructor call replaces it.
     */
    public static ContentSystem cs;
    public static int dataType;
    public String zip="";
    public String city="";
    public String last_update="";
    public String county="";
    String name="";
    public String customerUUID="";
    static DatabaseHandler _dh;
    public int street_num;
    public String street_name="";
    /**
     * Geotype value. It is -1 when built from JSON that has no geotype, and it is forced to 0 for
     * rows read from gisPoints.
     */
    int type;
    int ID;
    double Lat;
    double Lon;
    /**
     * Built on first use by getGeoPoint and cleared by UpdateMapGeoPoint, so a coordinate change
     * made through that method shows up on the next call.
     */
    LatLong geoPoint;
    Marker markeritem;
    Customer customer;
    protected String mapUUID="";
    /**
     * Set to 0 for points read from a row or from JSON, and to 2 for the new, unsaved points made
     * by CreateEmptyGeoPoint, FindorCreateGeoPoint and FindorCreateGisPoint.
     */
    int  storedListType;
    String garcomUUID="";
    String cityUUID="";
    public String salesrepUUID="";

    /**
     * Used for rows and new points. It sets the fields UpdateMapGeoPoint does not touch (ID, UUID,
     * last_update, list type, county) and hands the rest to that method, so the two must stay in
     * step.
     */
    private MapGeoPoint(int id,double lat,double lon, String name, String _customerUUID, int _streetnum,String _streetA,String _city,String _zip,String _county,
                        String _UUID,int _type,int listtype,String last_up,String garcomUUID,String cityUUID,String saleUUID){
        SetContentSystem();
        this.ID=id;
        this.mapUUID=_UUID;
        this.last_update=last_up;
        this.storedListType=listtype;
        this.county=_county;
        UpdateMapGeoPoint( lat,  lon,  name,  _customerUUID,  _streetnum,  _streetA,  _city,  _zip,  _type,garcomUUID,cityUUID,saleUUID);

    }
    /**
     * Reads the JSON shape that GetJSONObject writes. Each absent or null key falls back to an
     * empty string, to 0, or to -1 for geotype. ID is not read, so it stays 0.
     */
    public MapGeoPoint(JSONObject json){
        try {
            SetContentSystem();
            if(!json.isNull("name"))
                name = json.getString("name");
            else name="";
            if(!json.isNull("customerUUID"))
                customerUUID = json.getString("customerUUID");
            else customerUUID="";
            if(!json.isNull("street_num"))
                street_num = json.getInt("street_num");
            else street_num=0;
            if(!json.isNull("street_name"))
                street_name= json.getString("street_name");
            else street_name="";

            if(!json.isNull("city"))
                city = json.getString("city");
            else city="";
            if(!json.isNull("zip"))
                zip = json.getString("zip");
            else zip ="";

            if(!json.isNull("geotype"))
                type = json.getInt("geotype");
            else type=-1;
            if(!json.isNull("lat"))
                Lat = json.getDouble("lat");
            else Lat=0;
            if(!json.isNull("lon"))
                Lon = json.getDouble("lon");
            else Lon=0;
            if(!json.isNull("UUID"))
                mapUUID = json.getString("UUID");
            else mapUUID="";
            if(!json.isNull("last_update"))
                last_update = json.getString("last_update");
            else last_update="";
            storedListType=0;
            if(!json.isNull("county"))
                county = json.getString("county");
            else county="";
            if(!json.isNull("garcom_UUID"))
                garcomUUID = json.getString("garcom_UUID");
            else garcomUUID="";
            if(!json.isNull("city_UUID"))
                cityUUID = json.getString("city_UUID");
            else cityUUID="";
            if(!json.isNull("salesrepUUID"))
                salesrepUUID = json.getString("salesrepUUID");
            else salesrepUUID="";
        } catch (JSONException e) {
            // A JSONException stops parsing at the failing key. Later fields keep their declared
            // initial values and the half-filled instance is still produced.
            Log.e("TRACKIT", "ERROR CREATING MapGeoPoint" + e.getMessage()+ e.getStackTrace());
        }
    }
    /**
     * Replaces the editable fields in place. geoPoint is cleared so getGeoPoint rebuilds the
     * LatLong from the new coordinates, and an attached customer's _name is kept equal to the
     * point's name.
     */
    public void UpdateMapGeoPoint(double lat,double lon, String name, String _customerUUID, int _streetnum,String _streetA,String _city,String _zip,int _type,String _garcom,String _city_uuid,String _salesrepUUID){
        this.Lat=lat;
        this.Lon=lon;
        this.geoPoint=null;
        this.name=name;
        this.customerUUID=_customerUUID;
        this.street_num=_streetnum;
        this.street_name=_streetA;
        this.city=_city;
        this.zip=_zip;
        this.type=_type;
        this.garcomUUID=_garcom;
        this.cityUUID=_city_uuid;
        this.salesrepUUID=_salesrepUUID;
        if(customer!=null)
            customer._name=this.name;
    }
    private void SetContentSystem() {
        // own captures this ContentSystem because building a MapGeoPoint inside the callback runs
        // SetContentSystem again and replaces the static cs. Writing through own keeps the result
        // on the ContentSystem whose callback ran.
        final ContentSystem own = cs = new ContentSystem();
        cs.sv=  new ContentSystem.SetupCV() {
            @Override
            public void callbackCall(JSONObject r) {
                // Turns a JSON record into ContentValues and a UUID, and leaves both on own for
                // the caller of the callback to read.
                MapGeoPoint mgp =new MapGeoPoint(r);
                ContentValues cv= CreateCV(mgp);
                if(cv==null){
                    ErrorLogger.AddError("ERROR",10);
                }
                own.cv=cv;
                own.UUID=mgp.mapUUID;

            }
        };
    }

    /**
     * Same 16 columns and order as getStrings. CreateNewGeo with type 0 reads cursors built from
     * this array by index, so reordering it changes which value lands in which field.
     */
    public static final String[] GetStringArray(){
        return new String[]{KEY_GEO_ID,KEY_GEO_LAT,KEY_GEO_LON,KEY_GEO_NAME,KEY_GEO_customerUUID,KEY_GEO_street_num,KEY_GEO_street_name,KEY_GEO_city,KEY_GEO_zip,KEY_GEO_COUNTY,KEY_GEO_UUID,KEY_GEO_GEOTYPE,KEY_GEO_LAST_UPDATE,KEY_GEO_GARCOMUUID,KEY_GEO_CITYUUID,KEY_GEO_SALESREPUUID};
    }
    /**
     * Placeholders follow getStrings order: parameter 1 is ID, 2 is lat, and so on up to 16,
     * salesrepUUID. ExecuteStatement fills them.
     */
    public static final SQLiteStatement getStatement(DatabaseHandler dh){
        return dh.db.compileStatement("REPLACE INTO " + TABLE_MAPGEO + "(" + getStrings() + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    }
    /**
     * Has 14 placeholders in getGISStrings order, filled by ExecuteGISStatement. This layout has
     * no geotype or salesrepUUID column.
     */
    public static final SQLiteStatement getGISStatement(DatabaseHandler dh){
        return dh.gisdb.compileStatement("REPLACE INTO gisPoints(" + getGISStrings() + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    }
    /**
     * Binds parameters 2 to 16 from cv and runs the REPLACE; parameter 1, the ID, is not bound
     * here. Every key must be present and non-null, because the numeric getters are unboxed and
     * bindString rejects null.
     */
    public static  void ExecuteStatement(SQLiteStatement stmt, ContentValues cv){
        stmt.bindDouble(2, cv.getAsDouble(KEY_GEO_LAT));
        stmt.bindDouble(3, cv.getAsDouble(KEY_GEO_LON));
        stmt.bindString(4, cv.getAsString(KEY_GEO_NAME));
        stmt.bindString(5, cv.getAsString(KEY_GEO_customerUUID));
        stmt.bindLong(6, cv.getAsInteger(KEY_GEO_street_num));
        stmt.bindString(7, cv.getAsString(KEY_GEO_street_name));
        stmt.bindString(8, cv.getAsString(KEY_GEO_city));
        stmt.bindString(9, cv.getAsString(KEY_GEO_zip));
        stmt.bindString(10, cv.getAsString(KEY_GEO_COUNTY));
        stmt.bindString(11, cv.getAsString(KEY_GEO_UUID));
        stmt.bindLong(12, cv.getAsInteger(KEY_GEO_GEOTYPE));
        stmt.bindString(13, cv.getAsString(KEY_GEO_LAST_UPDATE));
        stmt.bindString(14, cv.getAsString(KEY_GEO_GARCOMUUID));
        stmt.bindString(15, cv.getAsString(KEY_GEO_CITYUUID));
        stmt.bindString(16, cv.getAsString(KEY_GEO_SALESREPUUID));
        stmt.execute();
    }
    /**
     * Follows the same pattern for the gisPoints layout. customerUUID goes to the last slot, 14,
     * and any geotype or salesrepUUID in cv is ignored.
     */
    public static  void ExecuteGISStatement(SQLiteStatement stmt, ContentValues cv){
        stmt.bindDouble(2, cv.getAsDouble(KEY_GEO_LAT));
        stmt.bindDouble(3, cv.getAsDouble(KEY_GEO_LON));
        stmt.bindString(4, cv.getAsString(KEY_GEO_NAME));
        stmt.bindLong(5, cv.getAsInteger(KEY_GEO_street_num));
        stmt.bindString(6, cv.getAsString(KEY_GEO_street_name));
        stmt.bindString(7, cv.getAsString(KEY_GEO_city));
        stmt.bindString(8, cv.getAsString(KEY_GEO_zip));
        stmt.bindString(9, cv.getAsString(KEY_GEO_COUNTY));
        stmt.bindString(10, cv.getAsString(KEY_GEO_UUID));
        stmt.bindString(11, cv.getAsString(KEY_GEO_LAST_UPDATE));
        stmt.bindString(12, cv.getAsString(KEY_GEO_GARCOMUUID));
        stmt.bindString(13, cv.getAsString(KEY_GEO_CITYUUID));
        stmt.bindString(14, cv.getAsString(KEY_GEO_customerUUID));
        stmt.execute();
    }
    /**
     * Holds every column except ID, keyed by column name. This lets the same values feed
     * UpdateItem and AddData in addGeoPoint as well as the bind methods.
     */
    public static final ContentValues CreateCV(MapGeoPoint mgp){
        ContentValues values = new ContentValues();
        values.put(KEY_GEO_LAT, mgp.Lat);
        values.put(KEY_GEO_LON, mgp.Lon);
        values.put(KEY_GEO_NAME, mgp.name);
        values.put(KEY_GEO_customerUUID, mgp.customerUUID);
        values.put(KEY_GEO_street_num, mgp.street_num);
        values.put(KEY_GEO_street_name, mgp.street_name);
        values.put(KEY_GEO_city, mgp.city);
        values.put(KEY_GEO_zip, mgp.zip);
        values.put(KEY_GEO_COUNTY, mgp.county);
        values.put(KEY_GEO_UUID, mgp.mapUUID);
        values.put(KEY_GEO_GEOTYPE, mgp.type);
        values.put(KEY_GEO_LAST_UPDATE, mgp.last_update);
        values.put(KEY_GEO_GARCOMUUID, mgp.garcomUUID);
        values.put(KEY_GEO_CITYUUID, mgp.cityUUID);
        values.put(KEY_GEO_SALESREPUUID,mgp.salesrepUUID);
        return values;

    }
    /**
     * Writes the same keys the JSON constructor reads, with ID excluded. A point therefore
     * survives a round trip through JSON except for its ID, list type and customer link.
     */
    public static final JSONObject GetJSONObject(MapGeoPoint mgp){
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_GEO_LAT, mgp.Lat);
            json.put(KEY_GEO_LON, mgp.Lon);
            json.put(KEY_GEO_NAME, mgp.name);
            json.put(KEY_GEO_customerUUID, mgp.customerUUID);
            json.put(KEY_GEO_street_num, mgp.street_num);
            json.put(KEY_GEO_street_name, mgp.street_name);
            json.put(KEY_GEO_city, mgp.city);
            json.put(KEY_GEO_zip, mgp.zip);
            json.put(KEY_GEO_COUNTY, mgp.county);
            json.put(KEY_GEO_UUID, mgp.mapUUID);
            json.put(KEY_GEO_GEOTYPE, mgp.type);
            json.put(KEY_GEO_LAST_UPDATE,mgp.last_update);
            json.put(KEY_GEO_GARCOMUUID, mgp.garcomUUID);
            json.put(KEY_GEO_CITYUUID, mgp.cityUUID);
            json.put(KEY_GEO_SALESREPUUID,mgp.salesrepUUID);


            return json;
        } catch (JSONException e) {
            // A JSONException here logs the message and ends the whole process through
            // System.exit.
            Log.d("ERROR", e.getMessage());
            System.exit(1);
        }
        return null;

    }
    // type 0 reads a row in the geoPoint column layout, any other value the gisPoints layout
    public static final MapGeoPoint CreateNewGeo(DatabaseHandler dh,Cursor c,int type){
        MapGeoPoint map;
        // Indices 0 to 15 follow getStrings; for example, index 11 is geotype and index 15 is
        // salesrepUUID.
        if(type==0){
            int _id = c.getInt(0);
            double _lat = c.getDouble(1);
            double _lon = c.getDouble(2);
            String _name= c.getString(3);
            String _customerUUID = c.getString(4);
            int _streetnum = c.getInt(5);
            String _streetA = c.getString(6);
            String _city = c.getString(7);
            String _zip = c.getString(8);
            String _county = c.getString(9);
            String _UUID = c.getString(10);
            int _type = c.getInt(11);
            String _last_updated = c.getString(12);
            String _garcom_uuid = c.getString(13);
            String _city_uuid = c.getString(14);
            String _salesrepUUID = c.getString(15);
            // A null, empty or "0" UUID is replaced by a random one. This method does not write it
            // back, so such a row gets a different UUID each time it is read.
            if(_UUID==null){
                _UUID = new String();
                _UUID=UUID.randomUUID().toString();
            }
            if(_UUID.isEmpty() || _UUID.contentEquals("0")){
                _UUID = UUID.randomUUID().toString();

            }
            // A null or "0" customerUUID is normalized to the empty string.
            if(_customerUUID==null){
                _customerUUID=new String();
                _customerUUID="";
            }
            if(_customerUUID.isEmpty() || _customerUUID.contentEquals("0")){
                _customerUUID="";
            }
            // Geotype 14 is still accepted; it is only logged.
            if(_type==14){
                ErrorLogger.AddError("type14",10);
            }
            map = new MapGeoPoint(_id, _lat, _lon, _name, _customerUUID, _streetnum, _streetA, _city, _zip, _county, _UUID, _type,0,_last_updated,_garcom_uuid,_city_uuid,_salesrepUUID);

            // Attaches the customer returned by FindorCreateCustomer, called with false as the
            // last argument, whereas CreateEmptyGeoPoint passes true.
            map.customer = Customer.FindorCreateCustomer(dh,map,"",false);
        }else {
            // Indices 0 to 13 follow getGISStrings: there is no geotype column, and customerUUID
            // sits at index 13.
            int _id = c.getInt(0);
            double _lat = c.getDouble(1);
            double _lon = c.getDouble(2);
            String _name = c.getString(3);
            int _streetnum = c.getInt(4);
            String _streetA = c.getString(5);
            String _city = c.getString(6);
            String _zip = c.getString(7);
            String _county = c.getString(8);
            String _UUID = c.getString(9);
            String _last_updated = c.getString(10);
            String _garcom_uuid = c.getString(11);
            String _city_uuid = c.getString(12);
            String _customerUUID = c.getString(13);
            if(_UUID==null){
                _UUID = new String();
                _UUID=UUID.randomUUID().toString();
            }
            if(_UUID.isEmpty() || _UUID.contentEquals("0")){
                _UUID = UUID.randomUUID().toString();
            }
            // Unlike the geoPoint branch, only null is normalized here; an empty or "0"
            // customerUUID is kept as read.
            if(_customerUUID==null){
                _customerUUID=new String();
                _customerUUID="";
            }

            // Geotype is fixed to 0 and salesrepUUID to "" because gisPoints has neither column.
            map = new MapGeoPoint(_id, _lat, _lon, _name, _customerUUID, _streetnum, _streetA, _city, _zip, _county, _UUID, 0,0,_last_updated,_garcom_uuid,_city_uuid,"");
            map.customer = Customer.FindorCreateCustomer(dh,map,"",false);
        }
        return map;
    }
    /**
     * Builds the LatLong on first use and returns the cached one afterward, until
     * UpdateMapGeoPoint clears it.
     */
    public  LatLong getGeoPoint(){
        if(geoPoint==null) {
            this.geoPoint = new LatLong(Lat, Lon);
        }
        return geoPoint;
    }
    /**
     * Counts finished items for FindChangedMapPoints. It is static, so every run of that method
     * shares it.
     */
    static int donecount = 0;
    /**
     * Runs on MainActivity.executor and reports through mysqllc. The first argument is 0 after
     * each successful item, -1 when an upload comes back with an empty id, and 99 once every
     * changelog entry is accounted for.
     */
    public static void FindChangedMapPoints(final MainActivity ma, final DatabaseHandler dh, final mysql_Handler mh,final LoadingComplete mysqllc){
        MainActivity.IncreateRequested("findChangedmapgeo");
        MainActivity.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainActivity.IncreateCreated("findChangedmapgeo");
                ChangeLog[] changelog = ChangeLog.FindSpecifics(dh, ChangeLog.TYPE_MAPPOINT);
                final int mpcount;
                // No changelog means nothing to upload, so completion code 99 is sent at once.
                if(changelog==null){
                    mysqllc.callbackCall(99, 0, "", 0);
                    return;
                }else{
                    mpcount = changelog.length;
                }
                donecount=0;
                List<MapGeoPoint> mps = new ArrayList<MapGeoPoint>();
                final UploadFinish uploadfinish = new UploadFinish() {

                    @Override
                    public void callbackCall(DatabaseHandler dh, String id_uuid, String result) {
                        // An empty id_uuid is treated as a failed upload, and the changelog entry
                        // is kept.
                        if( id_uuid.contentEquals("")){
                            mysqllc.callbackCall(-1, 0, result, 0);
                        }else {
                            ChangeLog.RemoveItem(dh, id_uuid, ChangeLog.TYPE_MAPPOINT);

                            mysqllc.callbackCall(0, 0, result, 0);
                        }
                        // Failures count too, so 99 fires after the last upload whatever its
                        // outcome. Example: with 3 entries and 1 point missing, donecount is 1
                        // after the lookup loop, and the second upload to finish brings it to 3.
                        donecount++;
                        if (donecount == mpcount) {
                            mysqllc.callbackCall(99, 0, result, 0);
                        }
                    }
                };
                // Every point is looked up before any upload starts, so missing ones are already
                // counted. A missing point is dropped from the changelog and counted as done.
                for (int i = 0; i < changelog.length; i++) {
                    MapGeoPoint[] geomp = MapGeoPoint.getGeos_generic(dh, KEY_GEO_UUID, changelog[i]._itemUUID);
                    if (geomp != null) {
                        // Only the first geoPoint row with that UUID is uploaded.
                        mps.add(geomp[0]);
                    } else {
                        ma.ShowToastMsg("Error Finding Geo Point Removing from Changelog");
                        ErrorLogger.AddError("Error Geo Not Found!" + changelog[i]._itemUUID, 99);
                        ChangeLog.RemoveItem(dh, changelog[i]._itemUUID, ChangeLog.TYPE_MAPPOINT);
                        donecount++;
                    }
                }
                // Covers an empty changelog or one where every point was missing; in both cases no
                // upload callback runs, so nothing else would reach mpcount.
                if (donecount == mpcount) {
                    mysqllc.callbackCall(99, 0, "", 0);
                }
                for (int i = 0; i < mps.size(); i++) {

                    // Uploads are started one after another here, and their callbacks may finish
                    // in any order.
                    SendGeoPoint(ma, mh, mps.get(i), uploadfinish, dh);


                }
            }
        });
    }

    /**
     * Posts the point's JSON to additemgeoPoint.php under MainActivity.webAddress and hands
     * mapUUID over with it. In FindChangedMapPoints, the callback removes the changelog entry for
     * whatever id_uuid it receives.
     */
    public static void SendGeoPoint(MainActivity ma,mysql_Handler mh, MapGeoPoint _mapgeo, UploadFinish uploadfinish, DatabaseHandler dh){
        Log.d("GDT","Updating GeoPoint To mySQL" +_mapgeo.name);
        ma.ShowToastMsg("Updating GeoPoint To mySQL" +_mapgeo.name);
        mh.sendJSONTHREAD(MainActivity.webAddress+"additemgeoPoint.php", GetJSONObject(_mapgeo), uploadfinish, dh, _mapgeo.mapUUID);
    }


    /**
     * Tells addGeoPoint whether to update or insert. The returned value is true exactly when a
     * geoPoint row with this UUID exists.
     */
    static boolean checkIfExists(DatabaseHandler dh,String uuid, String lat,String ln){
        boolean result=false;
        result = dh.exists(TABLE_MAPGEO, GetStringArray(), KEY_GEO_UUID, uuid);
        boolean result2=false;
        result2=dh.existsLatLon(TABLE_MAPGEO, GetStringArray(), KEY_GEO_LAT, lat, KEY_GEO_LON, ln);
        if(result&&result2){

            return true;
        }else{
            return result;
        }

    }

    /**
     * Stamps last_update with dh.GetDateNow, then writes the point to geoPoint: an update by UUID
     * when that UUID is present, an insert otherwise. It then records a TYPE_MAPPOINT changelog
     * entry so FindChangedMapPoints will upload the point; the entry is added even when the write
     * reports failure.
     */
    public static void addGeoPoint(final MainActivity m, final DatabaseHandler dh, MapGeoPoint geopoint) {

        final MapGeoPoint gp = geopoint;
        gp.last_update = dh.GetDateNow();
        if(gp!=null) {
            boolean exists = checkIfExists(dh,gp.mapUUID,String.valueOf(gp.Lat),String.valueOf(gp.Lon));

            if (exists) {

                int cc = dh.UpdateItem(gp.CreateCV(gp), TABLE_MAPGEO, KEY_GEO_UUID, gp.mapUUID);
                // A return value of 0 or below from UpdateItem or AddData is treated as failure,
                // logged, and shown to the user.
                if (cc <=0) {
                    ErrorLogger.AddError("ERRRRRRRRRRROOOORRRR DID NOT WORK!!! addGeoPoint" ,99);
                    m.ShowToastMsg("REPORT! ERRRRRRRRRRROOOORRRR DID NOT WORK!!! addGeoPoint" ,true);

                }

            } else {
                long cc = dh.AddData(TABLE_MAPGEO, gp.CreateCV(gp));
                if (cc <= 0) {
                    ErrorLogger.AddError("ERRRRRRRRRRROOOORRRR DID NOT WORK!!! addGeoPoint" ,99);
                    m.ShowToastMsg("REPORT! ERRRRRRRRRRROOOORRRR DID NOT WORK!!! addGeoPoint" , true);
                }
            }

            ChangeLog.AddNew(dh, ChangeLog.TYPE_MAPPOINT, gp.mapUUID);

        }
    }
    /**
     * Collects search labels for one garcom and city from both databases and returns them in a
     * single array.
     */
    public static SearchData[] getNames(DatabaseHandler dh,String garcomUUID,String cityUUID) {
        SQLiteDatabase db = dh.getDatabase("getGeoDistance");
        SQLiteDatabase gisdb;
        String sql;
        sql = CreateNameQuery(garcomUUID, cityUUID);
        SearchData[] md = null;
        SearchData[] gisd = null;
        int gisds =0;
        Cursor c = db.rawQuery(sql, null);
        // A null main cursor returns null and skips the GIS lookup entirely.
        if (c == null) {

            return md;
        }
        c.moveToFirst();
        Log.d("TRACKIT", (c.getCount()) + "FOUND");
        if (c.getCount() == 0) {

            c.close();
            md = new SearchData[0];
        }
        else if(c.getCount()>0) {
            int size=c.getCount();
            dh.BeginTransaction(TABLE_MAPGEO);
            md = new SearchData[c.getCount()];
            for (int i = 0; i < size; i++) {
                // Columns follow CreateNameQuery: 0 is name, 1 is UUID, 2 is street_num, 3 is
                // street_name. The label joins name, street number and street name with spaces,
                // and the UUID becomes the second argument.
                md[i] = new SearchData(c.getString(0) + " " + c.getInt(2) + " " + c.getString(3),c.getString(1));
                c.moveToNext();
            }
            c.close();
            dh.EndTransaction(TABLE_MAPGEO);
        }
        // The GIS database is queried with the same garcom and city filters.
        gisdb = dh.getGISDatabase("getGeoDistance");
        Cursor c2 = gisdb.rawQuery(CreateNameGISQuery(garcomUUID, cityUUID), null);
        if (c2 != null) {
            c2.moveToFirst();
            gisds = c2.getCount();
            Log.d("TRACKIT", gisds + " GISFOUND");

            if (c2.getCount() == 0) {
                c2.close();
                gisds=0;
            }
        }

        // gisds stays 0 for a null or empty GIS cursor, which skips this block, so such a cursor
        // is never read.
        if(gisds>0) {
            dh.BeginTransaction("gisPoints");
            gisd = new SearchData[gisds];
            for (int i = 0; i < gisds; i++) {
                gisd[i] = new SearchData(c2.getString(0) + " " + c2.getInt(2) + " " + c2.getString(3),c2.getString(1));
                c2.moveToNext();
            }
            c2.close();
            dh.EndTransaction("gisPoints");
        }
        // GIS results come first, then main ones. For example, 3 GIS names and 2 main names give
        // an array of 5, with the GIS names at 0 to 2.
        SearchData[] returnmdgis = new SearchData[gisds+md.length];
        int mainarraycount=0;
        for (int i=0;i<gisds;i++)
        {
            returnmdgis[mainarraycount]=gisd[i];
            mainarraycount++;
        }
        for (int i=0;i<md.length;i++)
        {
            returnmdgis[mainarraycount]=md[i];
            mainarraycount++;
        }

        return returnmdgis;
    }

    /**
     * type selects the database and column layout, as in CreateNewGeo. geotype -1 means no geotype
     * filter on geoPoint, and geotype is ignored for gisPoints. distance is a half-width in the
     * same units as lat and lon, giving a square box: lat 40, lon 20 and distance 0.01 keep points
     * with 39.99 < lat < 40.01 and 19.99 < lon < 20.01.
     */
    public static MapGeoPoint[] getGeoDistance(DatabaseHandler dh,double distance,double lat,double lon,String column,String operator,String values,String garcomUUID,String cityUUID,int type,int geotype) {
        SQLiteDatabase db;
        String sql;
        if(type==0){
            db = dh.getDatabase("getGeoDistance");
            if(geotype==-1){
                sql= CreateDisQuery(distance, lat,lon,column,operator,values,garcomUUID,cityUUID);
            }else{
                sql= CreateDisQuerySpecial(distance,lat,lon,column,operator,values,garcomUUID,cityUUID,geotype);
            }
        }else{
            db = dh.getGISDatabase("sgetGeoDistance");

            sql= CreateGISDisQuery(distance,lat,lon,column,operator,values,garcomUUID,cityUUID);
        }

        Cursor c = db.rawQuery(sql, null);
        // Returns null when there is no cursor or no rows, never an empty array.
        if (c == null) {

            return null;
        }
        c.moveToFirst();
        Log.d("TRACKIT", (c.getCount()) + "FOUND");
        if (c.getCount() == 0) {

            c.close();
            return null;
        }

        int size=c.getCount();
        // At most 25000 rows are turned into objects; the rest are left unread.
        if(size>25000){
            size=25000;
        }
        MapGeoPoint[] md= new MapGeoPoint[size];
        String name;
        if(type==0){
            name=TABLE_MAPGEO;
        }else {
            name="gisPoints";
        }
        dh.BeginTransaction(name);
        for (int i = 0; i < size; i++) {

            // type is passed through so CreateNewGeo reads the column layout that the query
            // selected.
            md[i] = CreateNewGeo(dh, c,type);
            c.moveToNext();

        }
        c.close();
        dh.EndTransaction(name);
        return md;
    }

    /**
     * Matches two columns against numeric values written as quoted text and builds a point from
     * the first row only. SELECT * returns columns in table order, which CreateNewGeo with type 0
     * reads by index.
     */
    private static MapGeoPoint getGeos_generic(DatabaseHandler dh,String column,String variable,double columnvalue,double variablevalue) {
        SQLiteDatabase db = dh.getDatabase("getGeos_generic");
        String SELECT_QUERY = "SELECT * FROM " + TABLE_MAPGEO + " WHERE "+column+" = '" + columnvalue + "' AND "+variable+" = '" + variablevalue + "'";
        Log.d("MAPQU", SELECT_QUERY);
        Cursor c = db.rawQuery(SELECT_QUERY, null);
        if (c != null) {
            c.moveToFirst();
        }

        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        MapGeoPoint md = CreateNewGeo(dh,c,0);
        c.close();
        return md;
    }
    /**
     * Returns up to 1000 points whose column equals variable, passed as a bound argument, or null
     * when there are none.
     */
    public static MapGeoPoint[] getGeos(DatabaseHandler dh,String column,String variable) {
        SQLiteDatabase db = dh.getDatabase("getGeos");
        String where = column+"=?";
        Cursor c = db.query(TABLE_MAPGEO, GetStringArray(), where, new String[]{variable}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        MapGeoPoint[] md;
        // A result of 1500 rows yields an array of 1000 holding the first 1000 rows.
        if(c.getCount()<1000) {
            md = new MapGeoPoint[c.getCount()];
        }else {
            md= new MapGeoPoint[1000];
        }
        for(int i =0 ;i<c.getCount() && i<1000;i++){
            md[i] = CreateNewGeo(dh, c,0);
            c.moveToNext();
        }
        c.close();
        return md;
    }
    /**
     * Looks the point up by UUID and returns only the first row's point, or null.
     */
    public static MapGeoPoint getGeo(DatabaseHandler dh,String uuid) {
        SQLiteDatabase db = dh.getDatabase("getGeo");
        Cursor c = db.query(TABLE_MAPGEO, GetStringArray(), KEY_GEO_UUID+"=?", new String[]{uuid}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        MapGeoPoint md = CreateNewGeo(dh,c,0);
        c.close();
        return md;
    }
    /**
     * Works like getGeos but with no size cap, so every matching row becomes a point with its own
     * customer lookup.
     */
    public static MapGeoPoint[] getGeos_generic(DatabaseHandler dh,String column, String variable) {
        SQLiteDatabase db = dh.getDatabase("getGeos_generic");
        String where = column+"=?";
        Cursor c = db.query(TABLE_MAPGEO, GetStringArray(), where, new String[]{variable}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        MapGeoPoint[] md= new MapGeoPoint[c.getCount()];
        for(int i =0 ;i<c.getCount();i++){
            md[i] = CreateNewGeo(dh, c,0);
            c.moveToNext();
        }
        c.close();
        return md;
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles any inner quote. String.valueOf
     * turns a null argument into the text null, so a null UUID matches the literal 'null' rather
     * than SQL NULL.
     */
    private static String quoteLiteral(String value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Selects the same four columns as CreateNameQuery, but from gisPoints; both queries require
     * exact garcom and city matches.
     */
    public static String CreateNameGISQuery(String garcomUUID,String cityUUID){
        String query="SELECT "+KEY_GEO_NAME+","+KEY_GEO_UUID+","+KEY_GEO_street_num+","+KEY_GEO_street_name+" FROM gisPoints"+
                " WHERE "+KEY_GEO_GARCOMUUID+" = "+quoteLiteral(garcomUUID)+" And "+KEY_GEO_CITYUUID+" = "+quoteLiteral(cityUUID);
        Log.d("BIG QUER",query);
        return query;
    }
    public static String CreateNameQuery(String garcomUUID,String cityUUID){
        String query="SELECT "+KEY_GEO_NAME+","+KEY_GEO_UUID+","+KEY_GEO_street_num+","+KEY_GEO_street_name+" FROM "+TABLE_MAPGEO+
                " WHERE "+KEY_GEO_GARCOMUUID+" = "+quoteLiteral(garcomUUID)+" And "+KEY_GEO_CITYUUID+" = "+quoteLiteral(cityUUID);
        Log.d("BIG QUER",query);
        return query;
    }
    /**
     * Uses the same box and filters as CreateDisQuery plus an exact geotype match.
     */
    public static String CreateDisQuerySpecial(double distance,double lat,double lon,String column,String operator,String values,String garcomUUID,String cityUUID,int geoType){
        String query="SELECT "+getStrings()+" FROM "+TABLE_MAPGEO+" WHERE "+KEY_GEO_LAT+" > "+(lat-distance)+" And "+KEY_GEO_LAT+" < "+(lat+distance)+" And "+KEY_GEO_LON+" > "
                +(lon-distance)+" And "+KEY_GEO_LON+" < "+(lon+distance)+" And ("+KEY_GEO_GARCOMUUID+" = "+quoteLiteral(garcomUUID)+" OR "+KEY_GEO_GARCOMUUID+" = 0 OR "+KEY_GEO_GARCOMUUID+" is null) And "+KEY_GEO_CITYUUID+" = "+quoteLiteral(cityUUID)+" And "+KEY_GEO_GEOTYPE+" = '"+geoType+"'";
        if(!column.contentEquals("")){
            query+=" And "+column+operator+values;
        }
        Log.d("BIG QUER",query);
        return query;
    }
    /**
     * A row passes when it lies strictly inside the box, its garcom_UUID equals the given one or
     * is 0 or null, and its city_UUID equals cityUUID exactly. When column is non-empty, column,
     * operator and values are appended as given, so values must already be written as SQL text.
     */
    public static String CreateDisQuery(double distance,double lat,double lon,String column,String operator,String values,String garcomUUID,String cityUUID){
        String query="SELECT "+getStrings()+" FROM "+TABLE_MAPGEO+" WHERE "+KEY_GEO_LAT+" > "+(lat-distance)+" And "+KEY_GEO_LAT+" < "+(lat+distance)+" And "+KEY_GEO_LON+" > "
                +(lon-distance)+" And "+KEY_GEO_LON+" < "+(lon+distance)+" And ("+KEY_GEO_GARCOMUUID+" = "+quoteLiteral(garcomUUID)+" OR "+KEY_GEO_GARCOMUUID+" = 0 OR "+KEY_GEO_GARCOMUUID+" is null) And "+KEY_GEO_CITYUUID+" = "+quoteLiteral(cityUUID);
        if(!column.contentEquals("")){
            query+=" And "+column+operator+values;
        }
        Log.d("BIG QUER",query);
        return query;
    }
    /**
     * Unlike CreateDisQuery, city_UUID may also be 0 or null, and the selected columns follow
     * getGISStrings.
     */
    public static String CreateGISDisQuery(double distance,double lat,double lon,String column,String operator,String values,String garcomUUID,String cityUUID){
        String query="SELECT "+getGISStrings()+" FROM gisPoints WHERE "+KEY_GEO_LAT+" > "+(lat-distance)+" And "+KEY_GEO_LAT+" < "+(lat+distance)+" And "+KEY_GEO_LON+" > "
                +(lon-distance)+" And "+KEY_GEO_LON+" < "+(lon+distance)+" And ("+KEY_GEO_GARCOMUUID+" = "+quoteLiteral(garcomUUID)+" OR "+KEY_GEO_GARCOMUUID+" = 0 OR "+KEY_GEO_GARCOMUUID+" is null) And ("+KEY_GEO_CITYUUID+" = "+quoteLiteral(cityUUID)+" OR "+KEY_GEO_CITYUUID+" = 0 OR "+KEY_GEO_CITYUUID+" is null)";
        if(!column.contentEquals("")){
            query+=" And "+column+operator+values;
        }
        Log.d("BIG QUER",query);
        return query;

    }

    /**
     * Logs and leaves customer null when no customer has this UUID; otherwise it loads that
     * customer's contract.
     */
    public void getContractandCustomer(DatabaseHandler dh) {
        this.customer = Customer.getCustomer(dh,this.customerUUID);
        if(this.customer == null){
            ErrorLogger.AddError("getContractandCustomer Error CUSTOMER NOT FOUND WITH THAT UUID"+this.customerUUID,10);
            return;
        }
        this.customer.getContract(dh);
    }
    /**
     * Builds an unsaved point with ID -1, coordinates 0,0, a random UUID and list type 2. It then
     * calls FindorCreateCustomer for the point with true as the last argument.
     */
    public static MapGeoPoint CreateEmptyGeoPoint(DatabaseHandler dh,String garcomUUID,String cityUUID,String salesrepUUID){
        MapGeoPoint map = new MapGeoPoint(-1, 0, 0, "", "", 0, "", "", "", "", UUID.randomUUID().toString(), 0,2,"",garcomUUID,cityUUID,salesrepUUID);
        Customer.FindorCreateCustomer(dh, map,salesrepUUID,true);
        return map;
    }
    /**
     * Looks the UUID up in geoPoint unless it is empty. When nothing is found, it returns null if
     * create is false, or otherwise a new unsaved point at lat, lon with a random UUID. Neither
     * path writes to the database; addGeoPoint does that.
     */
    public static MapGeoPoint FindorCreateGeoPoint(DatabaseHandler dh,String uuid,String name,boolean create,String garcomUUID,String cityUUID,double lat,double lon,String salesrepUUID){
        MapGeoPoint map = null;
        if(!uuid.isEmpty()) {
            map = getGeo(dh, uuid);
        }
        if(map==null){
            if(!create){
                return null;
            }
            map = new MapGeoPoint(-1, lat, lon, "", "", 0, "", "", "", "", UUID.randomUUID().toString(), 0,2,"",garcomUUID,cityUUID,salesrepUUID);
        }
        return map;
    }
    /**
     * Works like FindorCreateGeoPoint but looks in gisPoints through GISPoint.getGeo.
     */
    public static MapGeoPoint FindorCreateGisPoint(DatabaseHandler dh,String uuid,String name,boolean create,String garcomUUID,String cityUUID,double lat,double lon,String salesrepUUID){
        MapGeoPoint map = null;
        if(!uuid.isEmpty()) {
            map = GISPoint.getGeo(dh, uuid);
        }
        if(map==null){
            if(!create){
                return null;
            }
            map = new MapGeoPoint(-1, lat, lon, "", "", 0, "", "", "", "", UUID.randomUUID().toString(), 0,2,"",garcomUUID,cityUUID,salesrepUUID);
        }
        return map;
    }
    /**
     * Gives the 14-column gisPoints order used by the GIS statement, the GIS distance query and
     * CreateNewGeo's non-zero branch; customerUUID comes last here.
     */
    public static final String getGISStrings(){
        return KEY_GEO_ID+","+KEY_GEO_LAT+","+KEY_GEO_LON+","+KEY_GEO_NAME
                +","+ KEY_GEO_street_num+","+KEY_GEO_street_name
                +","+KEY_GEO_city+","+KEY_GEO_zip
                +","+KEY_GEO_COUNTY+","+KEY_GEO_UUID+","+KEY_GEO_LAST_UPDATE
                +","+KEY_GEO_GARCOMUUID+","+KEY_GEO_CITYUUID+","+KEY_GEO_customerUUID;
    }
    /**
     * Gives the 16-column geoPoint order, identical to GetStringArray. The REPLACE statement, the
     * distance queries and CreateNewGeo with type 0 all depend on it.
     */
    public static final String getStrings(){
        return KEY_GEO_ID+","+KEY_GEO_LAT+","+KEY_GEO_LON+","+KEY_GEO_NAME+","+KEY_GEO_customerUUID
                +","+ KEY_GEO_street_num+","+KEY_GEO_street_name
                +","+KEY_GEO_city+","+KEY_GEO_zip
                +","+KEY_GEO_COUNTY+","+KEY_GEO_UUID+","+KEY_GEO_GEOTYPE+","+KEY_GEO_LAST_UPDATE
                +","+KEY_GEO_GARCOMUUID+","+KEY_GEO_CITYUUID+","+KEY_GEO_SALESREPUUID;
    }
}
