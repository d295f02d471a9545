/*
 * Models a service contract and moves it between three forms: a server JSON object, a row of the
 * SQLite table "contract", and the public fields of an instance. Rows come back through
 * getContract, whose cursor CreateNewContract reads by column index into the full constructor,
 * which fills the editable fields through UpdateContract; CreateCV and GetJSONObject go the other
 * way, for storage and for upload. addContract and updateContract stamp last_update and queue the
 * UUID in the change log. FindChangedContract later uploads each queued contract from a background
 * executor and clears its entry when the callback answers, while SendEmails walks the same log to
 * offer customer emails through dialogs. Reads fall back to a column set without conttype when the
 * full query or row read throws, and the static donecount is shared by every upload run.
 */
package com.sm.trackit;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one contract as public, mutable fields. Every persisted value has a KEY_ constant below,
 * and CreateCV and GetJSONObject both use that constant, so renaming one changes the SQLite column
 * and the JSON key sent to the server at the same time.
 */
public class Contract extends dataRetriever {

	    /**
	     * Column and JSON key for _cancel_date. Several stored names differ from their field
	     * names, so trace a value by its constant rather than by the field name.
	     */
	    public static final String KEY_CANCELDATE = "cancel_old_date";
	    public static final String KEY_CARTSIZE = "cart_size";
	    public static final String KEY_COLLECTDAY = "collection_day";
	    public static final String KEY_CONTRACTSIGIMAGE = "sigimage";
	    /**
	     * cs_date holds _contract_sign_date, the signing date. The signature image is stored
	     * separately under sigimage.
	     */
	    public static final String KEY_CONTRACTSIGN = "cs_date";
	    public static final String KEY_CONTRACTUUID = "UUID";
	    public static final String KEY_FDOS = "fdos";
	    public static final String KEY_FINPRICE = "final_price";
	    public static final String KEY_MONTHLYTERM = "final_monthly_term";
	    public static final String KEY_SALEREPID = "sales_rep_id";

	    /**
	     * ID is only ever read, as cursor column 0. CreateCV never writes it, so the table
	     * supplies the row id on insert and an update leaves it alone.
	     */
	    public static final String KEY_CONTRACT_ID = "ID";
	    public static final String KEY_CONTRACT_NOTES = "notes";
	    public static final String KEY_CONTRACT_CONTTYPE = "conttype";
	    public static final String KEY_CONTRACT_PROMOTEXT = "promo_text";
	    public static final String KEY_CONTRACT_PREVPRICE = "prevPrice";
	    public static final String KEY_CONTRACT_ESTSAVINGS = "estSavings";
	    public static final String KEY_CONTRACT_PREVTYPE = "prevPrice_type";
	    public static final String KEY_CONTRACT_BILLFREQ = "billFreq";
	    public static final String KEY_CONTRACT_PENDATE = "pendate";
	    public static final String KEY_CONTRACT_UNTIL_DATE = "until_date";
	    /**
	     * cancel_cur is the column and JSON key for _cancelOld.
	     */
	    public static final String KEY_CONTRACT_CANOLD =
	            "cancel_cur";
	    /**
	     * seasonalwaste is the column and JSON key for _yardWaste.
	     */
	    public static final String KEY_CONTRACT_YARDWASTE =
	            "seasonalwaste";
	    public static final String KEY_CONTRACT_EBILL = "ebill";
	    public static final String KEY_CONTRACT_EMAILGARB = "emailed_garb";
	    public static final String KEY_CONTRACT_EMAILCUST = "emailed_cust";
	    public static final String KEY_CONTRACT_RECYSIZE = "rec_size";
	    public static final String KEY_CONTRACT_PRICETIER = "price_tier";
	    public static final String KEY_CONTRACT_YARDPRICETIER = "yardwaste_tier";
	    public static final String KEY_CONTRACT_RECTIER = "rec_tier";
	    public static final String KEY_CONTRACT_CUSTUUID = "customer_UUID";
	    public static final String KEY_CONTRACT_CANCELCOMPANY = "cancelcompany";
	    public static final String KEY_CONTRACT_LAST_UPDATE = "last_update";
	    public static final String KEY_CONTRACT_CANCELSIG = "cancelsig";
	    /**
	     * The three selected_* columns hold tier identifiers as strings, stored beside the integer
	     * tiers in price_tier, yardwaste_tier and rec_tier.
	     */
	    public static final String KEY_CONTRACT_GARTIERUUID = "selected_garbage_tier";
	    public static final String KEY_CONTRACT_RECTIERUUID = "selected_rec_tier";
	    public static final String KEY_CONTRACT_YARDTIERUUID = "selected_yard_tier";

	    protected static int dataType = 2;

	    /**
	     * Table name used by every insert, update and query in this class.
	     */
	    protected static final String TABLE_CONTRACTS = "contract";

	    static DatabaseHandler _dh;

	    static JSONReceiveCallback jrc;

	    /**
	     * Row id from cursor column 0. It is -1 for a contract made by FindorCreateContract that
	     * has not been read back from the table, and it stays 0 after the JSON constructor, which
	     * does not read ID.
	     */
	    public int _id;
	    /**
	     * Identifies the contract across device and server: updateContract matches rows on it,
	     * change-log entries refer to it, and uploads pass it along with the callback.
	     */
	    public String UUID;
	    public String _customer_UUID;
	    public String _sales_rep_id;
	    /**
	     * Overwritten with dh.GetDateNow() by every addContract and updateContract call, so a
	     * value set by a caller before saving does not survive the save.
	     */
	    public String last_update;
	    /**
	     * Integer tiers. The JSON constructor sets them to -1 when a key is absent or null. The
	     * matching _selected_*_tier strings are held separately and set independently.
	     */
	    public int _priceTier;
	    public int _yardprice_tier;
	    public int _recprice_tier;
	    public String _selected_garbage_tier;
	    public String _selected_rec_tier;

	    public String _promo_text;
	    /**
	     * SendContractEmailAlerts offers the customer email only when this is exactly 0. The JSON
	     * constructor leaves -1 when the key is null or missing, and -1 also suppresses the
	     * prompt.
	     */
	    public int _emailsentCustomer;
	    public int _emailsentGarbageComp;

	    /**
	     * Values 1 and 2 are kept out of customer email prompts by SendEmails and SendEmailAlert,
	     * and they set MainActivity.EContFound in FindChangedContract. Rows read with the older
	     * column set get 0.
	     */
	    public int _conttype;
	    public int ebill;
	    public String _cancelcompany;
	    public int _recy_size;

	    public String _selected_yard_tier;

	    public String _fdos;
	    public int _collection_day;
	    public int _cart_size;
	    public String _cancel_date;
	    public float _final_price;
	    public int _final_monthly_term;
	    /**
	     * Signatures are held as decoded images. CreateCV turns them into blobs and GetJSONObject
	     * turns them into strings, so either one may be null for a contract that has no signature.
	     */
	    public Bitmap _sig;
	    public Bitmap _cancelsig;
	    /**
	     * Dates are kept as plain strings in whatever form the server or GetDateNow supplies.
	     * Nothing in this class parses or compares them.
	     */
	    public String _contract_sign_date;
	    public String _contract_until_date;
	    public String _pen_date;
	    /**
	     * notes is stored unchanged but uploaded with apostrophes replaced by spaces. A null notes
	     * makes GetJSONObject return null.
	     */
	    public String notes;
	    public int _numofExtraCarts;
	    public int _cancelOld;

	    protected int _yardWaste;
	    public int _extraYardWaste;
	    public int _extraRecycling;

	    /**
	     * The JSON constructor narrows the double it reads to a float, so a server value of
	     * 12.345678901 is kept as about 12.345679.
	     */
	    public float prevPrice;
	    public float estSavings;
	    public int prevPrice_type;
	    public int billFreq;
	    List<promocontracts> promocon = new ArrayList<>();

	    public Contract() {}

	    /**
	     * Builds a contract from a server JSON object. isNull is true both for a missing key and
	     * for JSON null, so every field gets a default in that case: an empty string for text, -1
	     * for numbers and null for the two signatures. _id is not read and stays 0.
	     */
	    public Contract(JSONObject jo) {
	        // One try block covers every field. If a value has the wrong type, for example
	        // collection_day holding "abc", getInt throws and the error is logged. That field and
	        // all later ones then keep Java defaults (0 or null) rather than the -1 and ""
	        // defaults.
	        try {
	            if (!jo.isNull("customer_UUID")) {
	                _customer_UUID = jo.getString("customer_UUID");
	            } else {
	                _customer_UUID = "";
	            }

	            if (!jo.isNull("sales_rep_id")) {
	                _sales_rep_id = jo.getString("sales_rep_id");
	            } else {
	                _sales_rep_id = "";
	            }

	            if (!jo.isNull("fdos")) {
	                _fdos = jo.getString("fdos");
	            } else {
	                _fdos = "";
	            }

	            if (!jo.isNull("collection_day")) {
	                _collection_day = jo.getInt("collection_day");
	            } else {
	                _collection_day = -1;
	            }

	            if (!jo.isNull("cart_size")) {
	                _cart_size = jo.getInt("cart_size");
	            } else {
	                _cart_size = -1;
	            }

	            if (!jo.isNull("cancel_old_date")) {
	                _cancel_date = jo.getString("cancel_old_date");
	            } else {
	                _cancel_date = "";
	            }

	            if (!jo.isNull("final_price")) {
	                // Read with getDouble and then cast, so any precision beyond about seven
	                // significant digits is dropped.
	                _final_price = (float) jo.getDouble("final_price");
	            } else {
	                _final_price = -1;
	            }

	            if (!jo.isNull("final_monthly_term")) {
	                _final_monthly_term = jo.getInt("final_monthly_term");
	            } else {
	                _final_monthly_term = -1;
	            }

	            if (!jo.isNull("cs_date")) {
	                _contract_sign_date = jo.getString("cs_date");
	            } else {
	                _contract_sign_date = "";
	            }

	            if (!jo.isNull("until_date")) {
	                _contract_until_date = jo.getString("until_date");
	            } else {
	                _contract_until_date = "";
	            }

	            if (!jo.isNull("pendate")) {
	                _pen_date = jo.getString("pendate");
	            } else {
	                _pen_date = "";
	            }

	            if (!jo.isNull("cancel_cur")) {
	                _cancelOld = jo.getInt("cancel_cur");
	            } else {
	                _cancelOld = -1;
	            }

	            if (!jo.isNull("seasonalwaste")) {
	                _yardWaste = jo.getInt("seasonalwaste");
	            } else {
	                _yardWaste = -1;
	            }

	            if (!jo.isNull("UUID")) {
	                UUID = jo.getString("UUID");
	            } else {
	                UUID = "";
	            }

	            if (!jo.isNull("sigimage")) {
	                // Signatures arrive as strings and are decoded with mysql_Handler here, while
	                // GetJSONObject encodes them with getStringFromBitmaNET. Both sides must agree
	                // on the format.
	                _sig = mysql_Handler.getBitmapFromString(jo.getString("sigimage"));
	            } else {
	                _sig = null;
	            }

	            if (!jo.isNull("cancelsig")) {
	                _cancelsig = mysql_Handler.getBitmapFromString(jo.getString("cancelsig"));
	            } else {
	                _cancelsig = null;
	            }

	            if (!jo.isNull("last_update")) {
	                last_update = jo.getString("last_update");
	            } else {
	                last_update = "";
	            }

	            if (!jo.isNull("notes")) {
	                notes = jo.getString("notes");
	            } else {
	                notes = "";
	            }

	            if (!jo.isNull("ebill")) {
	                ebill = jo.getInt("ebill");
	            } else {
	                ebill = -1;
	            }

	            if (!jo.isNull("cancelcompany")) {
	                _cancelcompany = jo.getString("cancelcompany");
	            } else {
	                _cancelcompany = "";
	            }

	            if (!jo.isNull("price_tier")) {
	                _priceTier = jo.getInt("price_tier");
	            } else {
	                _priceTier = -1;
	            }

	            if (!jo.isNull("rec_size")) {
	                _recy_size = jo.getInt("rec_size");
	            } else {
	                _recy_size = -1;
	            }

	            if (!jo.isNull("prevPrice")) {
	                prevPrice = (float) jo.getDouble("prevPrice");
	            } else {
	                prevPrice = -1;
	            }

	            if (!jo.isNull("estSavings")) {
	                estSavings = (float) jo.getDouble("estSavings");
	            } else {
	                estSavings = -1;
	            }

	            if (!jo.isNull("prevPrice_type")) {
	                prevPrice_type = jo.getInt("prevPrice_type");
	            } else {
	                prevPrice_type = -1;
	            }

	            if (!jo.isNull("billFreq")) {
	                billFreq = jo.getInt("billFreq");
	            } else {
	                billFreq = -1;
	            }

	            if (!jo.isNull("yardwaste_tier")) {
	                _yardprice_tier = jo.getInt("yardwaste_tier");
	            } else {
	                _yardprice_tier = -1;
	            }
	            if (!jo.isNull("rec_tier")) {
	                _recprice_tier = jo.getInt("rec_tier");
	            } else {
	                _recprice_tier = -1;
	            }
	            if (!jo.isNull("selected_garbage_tier")) {
	                _selected_garbage_tier = jo.getString("selected_garbage_tier");
	            } else {
	                _selected_garbage_tier = "";
	            }
	            if (!jo.isNull("selected_rec_tier")) {
	                _selected_rec_tier = jo.getString("selected_rec_tier");
	            } else {
	                _selected_rec_tier = "";
	            }
	            if (!jo.isNull("selected_yard_tier")) {
	                _selected_yard_tier = jo.getString("selected_yard_tier");
	            } else {
	                _selected_yard_tier = "";
	            }
	            if (!jo.isNull("promo_text")) {
	                _promo_text = jo.getString("promo_text");
	            } else {
	                _promo_text = "";
	            }
	            if (!jo.isNull("emailed_cust")) {
	                _emailsentCustomer = jo.getInt("emailed_cust");
	            } else {
	                _emailsentCustomer = -1;
	            }
	            if (!jo.isNull("emailed_garb")) {
	                _emailsentGarbageComp = jo.getInt("emailed_garb");
	            } else {
	                _emailsentGarbageComp = -1;
	            }

	            // conttype is read last, so a type error on any earlier key leaves it at 0 instead
	            // of -1.
	            if (!jo.isNull("conttype")) {
	                _conttype = jo.getInt("conttype");
	            } else {
	                _conttype = -1;
	            }
	        } catch (JSONException e) {
	            Log.e("TRACKIT", "ERROR CREATING CONTRACT" + e.getMessage());
	        }
	    }

	    /**
	     * The parameters follow the column order of GetStringArray, and CreateNewContract depends
	     * on that when it passes cursor columns 0 to 35 in sequence. Identity and tier fields are
	     * set directly here, and everything else goes through UpdateContract.
	     */
	    public Contract(
	            int id,
	            String u,
	            String salesRepID,
	            String fdos,
	            int col,
	            int carSize,
	            String cancelDate,
	            float finalp,
	            int finalMonth,
	            byte[] sig,
	            String contractSignDate,
	            String custUUID,
	            int ywaste,
	            int canWaste,
	            String pendate,
	            String up,
	            String notes,
	            String un,
	            int ebill,
	            String cancelcompany,
	            byte[] cancelbyte,
	            int priceTier,
	            int recySize,
	            float prevPrice,
	            float estSavings,
	            int prevPrice_Type,
	            int billFreq,
	            int yardprice_tier,
	            int recprice_tier,
	            String selected_garbage_tier,
	            String selected_rec_tier,
	            String selected_yard_tier,
	            String promoText,
	            int emailedcustomer,
	            int emailedgarbagecomp,
	            int conttype) {
	        _id = id;
	        UUID = u;
	        _customer_UUID = custUUID;
	        _sales_rep_id = salesRepID;
	        last_update = up;
	        _priceTier = priceTier;

	        _yardprice_tier = yardprice_tier;
	        _recprice_tier = recprice_tier;
	        _selected_garbage_tier = selected_garbage_tier;
	        _selected_rec_tier = selected_rec_tier;
	        _selected_yard_tier = selected_yard_tier;

	        // The blobs are decoded before UpdateContract because that method takes Bitmaps.
	        // FindorCreateContract passes null for both blobs, and CreateNewContract passes the
	        // one-byte array {0} when a blob cannot be read.
	        _sig = DatabaseHandler.getBitmapFromString(sig);
	        _cancelsig = DatabaseHandler.getBitmapFromString(cancelbyte);

	        // UpdateContract sets _contract_until_date from pendate, which is why un is assigned
	        // only after this call returns.
	        UpdateContract(
	                fdos,
	                col,
	                carSize,
	                cancelDate,
	                finalp,
	                finalMonth,
	                _sig,
	                contractSignDate,
	                custUUID,
	                ywaste,
	                canWaste,
	                pendate,
	                notes,
	                ebill,
	                cancelcompany,
	                _cancelsig,
	                recySize,
	                prevPrice,
	                estSavings,
	                prevPrice_Type,
	                billFreq,
	                promoText,
	                emailedcustomer,
	                emailedgarbagecomp,
	                conttype);
	        // This line must stay after UpdateContract. For example, with pendate "A" and un "B"
	        // the contract ends with until date "B"; moved earlier, every loaded contract would
	        // show its pen date as its until date.
	        _contract_until_date = un;
	    }

	    /**
	     * Column list for full queries. CreateNewContract reads by position (9 is sigimage, 20 is
	     * cancelsig, 35 is conttype), so a new column has to be appended at the end and added at
	     * the same place in the constructor's parameter list.
	     */
	    public static final String[] GetStringArray() {
	        return new String[] {
	            KEY_CONTRACT_ID,
	            KEY_CONTRACTUUID,
	            KEY_SALEREPID,
	            KEY_FDOS,
	            KEY_COLLECTDAY,
	            KEY_CARTSIZE,
	            KEY_CANCELDATE,
	            KEY_FINPRICE,
	            KEY_MONTHLYTERM,
	            KEY_CONTRACTSIGIMAGE,
	            KEY_CONTRACTSIGN,
	            KEY_CONTRACT_CUSTUUID,
	            KEY_CONTRACT_YARDWASTE,
	            KEY_CONTRACT_CANOLD,
	            KEY_CONTRACT_PENDATE,
	            KEY_CONTRACT_LAST_UPDATE,
	            KEY_CONTRACT_NOTES,
	            KEY_CONTRACT_UNTIL_DATE,
	            KEY_CONTRACT_EBILL,
	            KEY_CONTRACT_CANCELCOMPANY,
	            KEY_CONTRACT_CANCELSIG,
	            KEY_CONTRACT_PRICETIER,
	            KEY_CONTRACT_RECYSIZE,
	            KEY_CONTRACT_PREVPRICE,
	            KEY_CONTRACT_ESTSAVINGS,
	            KEY_CONTRACT_PREVTYPE,
	            KEY_CONTRACT_BILLFREQ,
	            KEY_CONTRACT_YARDPRICETIER,
	            KEY_CONTRACT_RECTIER,
	            KEY_CONTRACT_GARTIERUUID,
	            KEY_CONTRACT_RECTIERUUID,
	            KEY_CONTRACT_YARDTIERUUID,
	            KEY_CONTRACT_PROMOTEXT,
	            KEY_CONTRACT_EMAILCUST,
	            KEY_CONTRACT_EMAILGARB,
	            KEY_CONTRACT_CONTTYPE
	        };
	    }

	    // Column set of databases created before the conttype column existed
	    public static final String[] GetLegacyStringArray() {
	        // Same order as GetStringArray with only the final conttype entry dropped, so indices
	        // 0 to 34 mean the same thing in both. Any column added to one list must be mirrored
	        // in the other.
	        return new String[] {
	            KEY_CONTRACT_ID,
	            KEY_CONTRACTUUID,
	            KEY_SALEREPID,
	            KEY_FDOS,
	            KEY_COLLECTDAY,
	            KEY_CARTSIZE,
	            KEY_CANCELDATE,
	            KEY_FINPRICE,
	            KEY_MONTHLYTERM,
	            KEY_CONTRACTSIGIMAGE,
	            KEY_CONTRACTSIGN,
	            KEY_CONTRACT_CUSTUUID,
	            KEY_CONTRACT_YARDWASTE,
	            KEY_CONTRACT_CANOLD,
	            KEY_CONTRACT_PENDATE,
	            KEY_CONTRACT_LAST_UPDATE,
	            KEY_CONTRACT_NOTES,
	            KEY_CONTRACT_UNTIL_DATE,
	            KEY_CONTRACT_EBILL,
	            KEY_CONTRACT_CANCELCOMPANY,
	            KEY_CONTRACT_CANCELSIG,
	            KEY_CONTRACT_PRICETIER,
	            KEY_CONTRACT_RECYSIZE,
	            KEY_CONTRACT_PREVPRICE,
	            KEY_CONTRACT_ESTSAVINGS,
	            KEY_CONTRACT_PREVTYPE,
	            KEY_CONTRACT_BILLFREQ,
	            KEY_CONTRACT_YARDPRICETIER,
	            KEY_CONTRACT_RECTIER,
	            KEY_CONTRACT_GARTIERUUID,
	            KEY_CONTRACT_RECTIERUUID,
	            KEY_CONTRACT_YARDTIERUUID,
	            KEY_CONTRACT_PROMOTEXT,
	            KEY_CONTRACT_EMAILCUST,
	            KEY_CONTRACT_EMAILGARB
	        };
	    }

	    /**
	     * Builds the upload payload with the same key names as the table columns, without ID. It
	     * returns null when anything throws, for example a null notes field, which makes replace
	     * throw a NullPointerException that the second catch handles.
	     */
	    public static final JSONObject GetJSONObject(Contract cont) {
	        JSONObject jo = null;

	        try {
	            jo = new JSONObject();
	            jo.put(KEY_CONTRACTUUID, cont.UUID);
	            jo.put(KEY_SALEREPID, cont._sales_rep_id);
	            jo.put(KEY_FDOS, cont._fdos);
	            jo.put(KEY_COLLECTDAY, cont._collection_day);
	            jo.put(KEY_CARTSIZE, cont._cart_size);
	            jo.put(KEY_CANCELDATE, cont._cancel_date);
	            // put widens the float to a double, so 19.99f is sent as 19.989999771118164.
	            jo.put(KEY_FINPRICE, cont._final_price);
	            jo.put(KEY_MONTHLYTERM, cont._final_monthly_term);
	            jo.put(
	                    KEY_CONTRACTSIGIMAGE,
	                    mysql_Handler.getStringFromBitmaNET(
	                            cont._sig));
	            jo.put(KEY_CONTRACTSIGN, cont._contract_sign_date);
	            jo.put(KEY_CONTRACT_CUSTUUID, cont._customer_UUID);
	            jo.put(KEY_CONTRACT_YARDWASTE, cont._yardWaste);
	            jo.put(KEY_CONTRACT_CANOLD, cont._cancelOld);
	            jo.put(KEY_CONTRACT_PENDATE, cont._pen_date);
	            jo.put(KEY_CONTRACT_LAST_UPDATE, cont.last_update);

	            // Apostrophes become spaces only in the upload; "don't" is sent as "don t".
	            // CreateCV stores notes as they are.
	            jo.put(KEY_CONTRACT_NOTES, cont.notes.replace('\'', ' '));
	            jo.put(KEY_CONTRACT_UNTIL_DATE, cont._contract_until_date);
	            jo.put(KEY_CONTRACT_EBILL, cont.ebill);
	            jo.put(KEY_CONTRACT_CANCELCOMPANY, cont._cancelcompany);

	            // A failure while encoding the cancel signature is logged twice with code -99 and
	            // leaves the cancelsig key absent. The rest of the object is still built and
	            // returned.
	            try {
	                jo.put(
	                        KEY_CONTRACT_CANCELSIG,
	                        mysql_Handler.getStringFromBitmaNET(
	                                cont._cancelsig));
	            } catch (Exception e) {
	                ErrorLogger.AddError(e.getMessage(), -99);
	                ErrorLogger.AddError(e.getLocalizedMessage(), -99);
	            }
	            jo.put(KEY_CONTRACT_PRICETIER, cont._priceTier);
	            jo.put(KEY_CONTRACT_RECYSIZE, cont._recy_size);
	            jo.put(KEY_CONTRACT_PREVPRICE, cont.prevPrice);
	            jo.put(KEY_CONTRACT_ESTSAVINGS, cont.estSavings);
	            jo.put(KEY_CONTRACT_PREVTYPE, cont.prevPrice_type);
	            jo.put(KEY_CONTRACT_BILLFREQ, cont.billFreq);

	            jo.put(KEY_CONTRACT_YARDPRICETIER, cont._yardprice_tier);
	            jo.put(KEY_CONTRACT_RECTIER, cont._recprice_tier);
	            jo.put(KEY_CONTRACT_GARTIERUUID, cont._selected_garbage_tier);
	            jo.put(KEY_CONTRACT_RECTIERUUID, cont._selected_rec_tier);
	            jo.put(KEY_CONTRACT_YARDTIERUUID, cont._selected_yard_tier);
	            jo.put(KEY_CONTRACT_PROMOTEXT, cont._promo_text);
	            jo.put(KEY_CONTRACT_EMAILCUST, cont._emailsentCustomer);
	            jo.put(KEY_CONTRACT_EMAILGARB, cont._emailsentGarbageComp);

	            // conttype is always sent, including for a contract loaded from a row without that
	            // column, where it is 0.
	            jo.put(KEY_CONTRACT_CONTTYPE, cont._conttype);
	            return jo;
	        } catch (JSONException e) {
	            Log.d("Error", e.getMessage());
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	        }
	        // Reached only after one of the catches has run. It marks in the log that null is
	        // being returned.
	        Log.e("Error", "JSONDATA");
	        return null;
	    }

	    /**
	     * Maps every field except _id to its column, so the same result serves both insert and
	     * update without touching the row id. Signatures are turned into blobs with
	     * DatabaseHandler.getArrayFromBitmap.
	     */
	    static public final ContentValues CreateCV(Contract cont) {
	        ContentValues cv = new ContentValues();
	        cv.put(KEY_CONTRACTUUID, cont.UUID);
	        cv.put(KEY_SALEREPID, cont._sales_rep_id);
	        cv.put(KEY_FDOS, cont._fdos);
	        cv.put(KEY_COLLECTDAY, cont._collection_day);
	        cv.put(KEY_CARTSIZE, cont._cart_size);
	        cv.put(KEY_CANCELDATE, cont._cancel_date);
	        cv.put(KEY_FINPRICE, cont._final_price);
	        cv.put(KEY_MONTHLYTERM, cont._final_monthly_term);
	        cv.put(KEY_CONTRACTSIGIMAGE, DatabaseHandler.getArrayFromBitmap(cont._sig));
	        cv.put(KEY_CONTRACTSIGN, cont._contract_sign_date);
	        cv.put(KEY_CONTRACT_CUSTUUID, cont._customer_UUID);
	        cv.put(KEY_CONTRACT_YARDWASTE, cont._yardWaste);
	        cv.put(KEY_CONTRACT_CANOLD, cont._cancelOld);
	        cv.put(KEY_CONTRACT_PENDATE, cont._pen_date);
	        cv.put(KEY_CONTRACT_LAST_UPDATE, cont.last_update);
	        cv.put(KEY_CONTRACT_NOTES, cont.notes);
	        cv.put(KEY_CONTRACT_UNTIL_DATE, cont._contract_until_date);
	        cv.put(KEY_CONTRACT_EBILL, cont.ebill);
	        cv.put(KEY_CONTRACT_CANCELCOMPANY, cont._cancelcompany);
	        cv.put(KEY_CONTRACT_CANCELSIG, DatabaseHandler.getArrayFromBitmap(cont._cancelsig));
	        cv.put(KEY_CONTRACT_PRICETIER, cont._priceTier);
	        cv.put(KEY_CONTRACT_RECYSIZE, cont._recy_size);
	        cv.put(KEY_CONTRACT_PREVPRICE, cont.prevPrice);
	        cv.put(KEY_CONTRACT_ESTSAVINGS, cont.estSavings);
	        cv.put(KEY_CONTRACT_PREVTYPE, cont.prevPrice_type);
	        cv.put(KEY_CONTRACT_BILLFREQ, cont.billFreq);

	        cv.put(KEY_CONTRACT_YARDPRICETIER, cont._yardprice_tier);
	        cv.put(KEY_CONTRACT_RECTIER, cont._recprice_tier);
	        cv.put(KEY_CONTRACT_GARTIERUUID, cont._selected_garbage_tier);
	        cv.put(KEY_CONTRACT_RECTIERUUID, cont._selected_rec_tier);
	        cv.put(KEY_CONTRACT_YARDTIERUUID, cont._selected_yard_tier);
	        cv.put(KEY_CONTRACT_PROMOTEXT, cont._promo_text);
	        cv.put(KEY_CONTRACT_EMAILCUST, cont._emailsentCustomer);
	        cv.put(KEY_CONTRACT_EMAILGARB, cont._emailsentGarbageComp);

	        // Writing conttype assumes the table has that column. Only the read paths fall back to
	        // the column set without it.
	        cv.put(KEY_CONTRACT_CONTTYPE, cont._conttype);

	        return cv;
	    }

	    /**
	     * Inserts the contract and returns the count from AddData. When addCA is true and at least
	     * one row was added, the UUID is queued in the change log so FindChangedContract will
	     * upload it. A count of 0 or less is logged with code 10, and no change-log entry is made.
	     */
	    public static int addContract(
	            final DatabaseHandler dh, final Contract cont, boolean addCA) {
	        // Stamped before CreateCV runs, so the stored row and any later upload carry the same
	        // time.
	        cont.last_update = dh.GetDateNow();

	        final int countadd = dh.AddData(TABLE_CONTRACTS, CreateCV(cont));

	        if (countadd > 0) {
	            // change log type 1 marks contracts
	            if (addCA) ChangeLog.AddNew(dh, ChangeLog.TYPE_CONTRACT, cont.UUID);
	        } else {
	            ErrorLogger.AddError("Error Adding Contract", 10);
	        }
	        return countadd;
	    }

	    /**
	     * Writes the stored row of this contract and, when addCA is true, queues it in the change
	     * log for upload. Returns the rows updated, or -1 when no row has its UUID.
	     */
	    public static int updateContract(
	            final DatabaseHandler dh, final Contract cont, boolean addCA) {
	        // Stamped before CreateCV, as in addContract, so the written row records this save.
	        cont.last_update = dh.GetDateNow();

	        // Rows are matched on the UUID column and the _id field plays no part. A contract that
	        // was never added updates 0 rows, so the method returns -1.
	        final int countupdate =
	                dh.UpdateItem(CreateCV(cont), TABLE_CONTRACTS, KEY_CONTRACTUUID, cont.UUID);

	        if (countupdate > 0) {
	            // The change log is written only on success, so a failed update leaves nothing for
	            // FindChangedContract to send.
	            if (addCA) ChangeLog.AddNew(dh, ChangeLog.TYPE_CONTRACT, cont.UUID);
	            return countupdate;
	        }
	        ErrorLogger.AddError("Error Updating Contract", 10);
	        return -1;
	    }

	    /**
	     * Looks up one contract where the column named by field equals filter. Only filter is
	     * bound as a query argument; field is placed into the WHERE text as is, so it must be a
	     * real column name such as "UUID".
	     */
	    public static Contract getContract(DatabaseHandler dh, String field, String filter) {
	        SQLiteDatabase db = dh.getDatabase("getContract");
	        Contract cont = null;
	        Cursor cursor = null;
	        String seg = "";

	        seg = field + "=?";
	        try {
	            // If the query with the full column set throws, for example because conttype is
	            // missing, it is repeated with the older column set. An exception from the second
	            // query is not caught here.
	            cursor =
	                    db.query(
	                            TABLE_CONTRACTS,
	                            GetStringArray(),
	                            seg,
	                            new String[] {filter},
	                            null,
	                            null,
	                            null,
	                            null);
	        } catch (Exception e) {
	            Log.e("ERROR", e.getMessage() + e.getStackTrace());
	            ErrorLogger.AddError((e.getStackTrace().toString() + e.getMessage()), 99);
	            cursor =
	                    db.query(
	                            TABLE_CONTRACTS,
	                            GetLegacyStringArray(),
	                            seg,
	                            new String[] {filter},
	                            null,
	                            null,
	                            null,
	                            null);
	        }

	        // moveToFirst places the cursor on the row CreateNewContract reads. With zero rows it
	        // only returns false, and the count check below then returns null.
	        if (cursor != null) cursor.moveToFirst();

	        // With two or more matches, only the first row is used and the duplicate is just
	        // logged with code 10.
	        if (cursor.getCount() < 1) {
	            cursor.close();
	            return null;
	        } else if (cursor.getCount() > 1)
	            ErrorLogger.AddError("Multiple Contracts Found! Only Adding One!", 10);
	        cont = Contract.CreateNewContract(cursor);
	        cursor.close();
	        return cont;
	    }

	    /**
	     * Same lookup keyed on customer_UUID, with the same fallback to the older column set. Here
	     * duplicate rows are not logged, and the first row the query returns is used.
	     */
	    public static Contract getContract(DatabaseHandler dh, String customerUUID) {
	        SQLiteDatabase db = dh.getDatabase("getContract");
	        Contract cont = null;
	        Cursor cursor = null;
	        String seg = "";

	        seg = "customer_UUID=?";
	        try {
	            cursor =
	                    db.query(
	                            TABLE_CONTRACTS,
	                            GetStringArray(),
	                            seg,
	                            new String[] {customerUUID},
	                            null,
	                            null,
	                            null,
	                            null);
	        } catch (Exception e) {
	            Log.e("ERROR", e.getMessage() + e.getStackTrace());
	            ErrorLogger.AddError((e.getStackTrace().toString() + e.getMessage()), 99);
	            cursor =
	                    db.query(
	                            TABLE_CONTRACTS,
	                            GetLegacyStringArray(),
	                            seg,
	                            new String[] {customerUUID},
	                            null,
	                            null,
	                            null,
	                            null);
	        }
	        if (cursor != null) cursor.moveToFirst();

	        if (cursor.getCount() == 0) {
	            cursor.close();
	            return null;
	        } else {
	            cont = Contract.CreateNewContract(cursor);
	            cursor.close();
	            return cont;
	        }
	    }

	    /**
	     * Builds a contract from the cursor's current row, reading columns by their position in
	     * GetStringArray. A blob that cannot be read becomes the one-byte array {0} before it is
	     * decoded.
	     */
	    public static Contract CreateNewContract(Cursor cursor) {
	        Contract cont;
	        byte[] sig;
	        byte[] cancelsig;
	        try {
	            // Index 9 is sigimage in both column sets.
	            sig = cursor.getBlob(9);
	        } catch (Exception e) {
	            sig = new byte[] {0};
	        }
	        try {
	            // Index 20 is cancelsig in both column sets.
	            cancelsig = cursor.getBlob(20);
	        } catch (Exception e) {
	            cancelsig = new byte[] {0};
	        }
	        // The first attempt assumes 36 columns. Reading index 35 from a 35-column cursor
	        // throws, and the catch then rebuilds the contract with conttype 0. Any other failure
	        // in the shared columns also lands in the catch, where the same read runs again; if it
	        // throws again, that exception leaves this method.
	        try {
	            // Columns 0, 4, 5, 8, 12 and 13 are read as strings and parsed, so a null or
	            // non-numeric value in any of them throws from Integer.parseInt.
	            cont =
	                    new Contract(
	                            Integer.parseInt(cursor.getString(0)),
	                            cursor.getString(1),
	                            cursor.getString(2),
	                            cursor.getString(3),
	                            Integer.parseInt(cursor.getString(4)),
	                            Integer.parseInt(cursor.getString(5)),
	                            cursor.getString(6),
	                            cursor.getFloat(7),
	                            Integer.parseInt(cursor.getString(8)),
	                            sig,
	                            cursor.getString(10),
	                            cursor.getString(11),
	                            Integer.parseInt(cursor.getString(12)),
	                            Integer.parseInt(cursor.getString(13)),
	                            cursor.getString(14),
	                            cursor.getString(15),
	                            cursor.getString(16),
	                            cursor.getString(17),
	                            cursor.getInt(18),
	                            cursor.getString(19),
	                            cancelsig,
	                            cursor.getInt(21),
	                            cursor.getInt(22),
	                            cursor.getFloat(23),
	                            cursor.getFloat(24),
	                            cursor.getInt(25),
	                            cursor.getInt(26),
	                            cursor.getInt(27),
	                            cursor.getInt(28),
	                            cursor.getString(29),
	                            cursor.getString(30),
	                            cursor.getString(31),
	                            cursor.getString(32),
	                            cursor.getInt(33),
	                            cursor.getInt(34),
	                            cursor.getInt(35));
	        } catch (Exception e) {
	            // legacy cursor without the conttype column
	            ErrorLogger.AddError(e.getMessage() + e.getMessage(), 99);
	            // conttype defaults to 0 here, which keeps the contract eligible for the customer
	            // email prompt in SendEmails and SendEmailAlert.
	            cont =
	                    new Contract(
	                            Integer.parseInt(cursor.getString(0)),
	                            cursor.getString(1),
	                            cursor.getString(2),
	                            cursor.getString(3),
	                            Integer.parseInt(cursor.getString(4)),
	                            Integer.parseInt(cursor.getString(5)),
	                            cursor.getString(6),
	                            cursor.getFloat(7),
	                            Integer.parseInt(cursor.getString(8)),
	                            sig,
	                            cursor.getString(10),
	                            cursor.getString(11),
	                            Integer.parseInt(cursor.getString(12)),
	                            Integer.parseInt(cursor.getString(13)),
	                            cursor.getString(14),
	                            cursor.getString(15),
	                            cursor.getString(16),
	                            cursor.getString(17),
	                            cursor.getInt(18),
	                            cursor.getString(19),
	                            cancelsig,
	                            cursor.getInt(21),
	                            cursor.getInt(22),
	                            cursor.getFloat(23),
	                            cursor.getFloat(24),
	                            cursor.getInt(25),
	                            cursor.getInt(26),
	                            cursor.getInt(27),
	                            cursor.getInt(28),
	                            cursor.getString(29),
	                            cursor.getString(30),
	                            cursor.getString(31),
	                            cursor.getString(32),
	                            cursor.getInt(33),
	                            cursor.getInt(34),
	                            0);
	        }
	        return cont;
	    }

	    /**
	     * Returns the stored contract for customerUUID, or, when none exists and create is true, a
	     * new contract held only in memory that the caller must pass to addContract to save it. An
	     * empty customerUUID skips the lookup, so it gives a new contract when create is true and
	     * null when create is false.
	     */
	    public static Contract FindorCreateContract(
	            final DatabaseHandler dh,
	            String customerUUID,
	            final String SalesRepId,
	            boolean create) {
	        Contract cont = null;
	        if (!customerUUID.isEmpty()) cont = getContract(dh, customerUUID);

	        if (cont == null) {
	            if (create == false) return null;

	            // id -1 marks a contract that has not been read from the table. The UUID is
	            // random, counts, prices and flags are 0, texts are empty, both signatures are
	            // null and conttype is 0.
	            cont =
	                    new Contract(
	                            -1,
	                            java.util.UUID.randomUUID().toString(),
	                            SalesRepId,
	                            "",
	                            0,
	                            0,
	                            "",
	                            0,
	                            0,
	                            null,
	                            "",
	                            customerUUID,
	                            0,
	                            0,
	                            "",
	                            "",
	                            "",
	                            "",
	                            0,
	                            "",
	                            null,
	                            0,
	                            0,
	                            0,
	                            0,
	                            0,
	                            0,
	                            0,
	                            0,
	                            "",
	                            "",
	                            "",
	                            "", /* promo text*/
	                            0, /* emailsentcust*/
	                            0, /* emailsentgarb*/
	                            0);
	            cont._sales_rep_id = SalesRepId;
	        }
	        return cont;
	    }

	    /**
	     * Overwrites the editable fields in one call. _id, UUID, _customer_UUID, _sales_rep_id,
	     * last_update and every tier field are left as they are.
	     */
	    public void UpdateContract(
	            String fdos,
	            int col,
	            int carSize,
	            String cancelDate,
	            float finalp,
	            int finalMonth,
	            Bitmap sig,
	            String contractSignDate,
	            String customerUUID,
	            int ywaste,
	            int canWaste,
	            String pendate,
	            String notes,
	            int ebill,
	            String cancelcompany,
	            Bitmap cancelsig,
	            int rec_size,
	            float prevPrice,
	            float estSavings,
	            int prevPrice_Type,
	            int billFreq,
	            String promo_text,
	            int emailsentcust,
	            int emailsentcompany,
	            int conttype) {
	        this.prevPrice = prevPrice;
	        this.estSavings = estSavings;
	        this.prevPrice_type = prevPrice_Type;
	        this.billFreq = billFreq;

	        _fdos = fdos;
	        _collection_day = col;
	        _cart_size = carSize;
	        _final_price = finalp;
	        _final_monthly_term = finalMonth;
	        _sig = sig;
	        _yardWaste = ywaste;
	        _cancelOld = canWaste;
	        this.notes = notes;
	        _cancel_date = cancelDate;
	        _contract_sign_date = contractSignDate;
	        _pen_date = pendate;
	        // The until date is taken from pendate. Only the full constructor puts back the stored
	        // until date afterwards.
	        _contract_until_date = pendate;
	        this.ebill = ebill;
	        _cancelcompany = cancelcompany;
	        _cancelsig = cancelsig;
	        _recy_size = rec_size;
	        _promo_text = promo_text;
	        _emailsentCustomer = emailsentcust;
	        _emailsentGarbageComp = emailsentcompany;

	        _conttype = conttype;
	    }

	    /**
	     * Collects contracts queued in the change log and asks through UI-thread dialogs whether
	     * to send customer emails. mysqllc receives 99 when there is nothing to offer. After the
	     * user confirms, each contract goes to SendContractEmailAlerts with its customer's name
	     * and email. The change log itself is not modified here.
	     */
	    public static void SendEmails(
	            final MainActivity ma,
	            final DatabaseHandler dh,
	            final mysql_Handler mh,
	            final LoadingComplete mysqllc) {
	        final List<Contract> cl = new ArrayList<Contract>();
	        // Maps a blank UUID to result code -1 and any other UUID to 0, passing the server text
	        // through unchanged.
	        UploadFinish ulr =
	                new UploadFinish() {

	                    @Override
	                    public void callbackCall(
	                            DatabaseHandler dh, String UUID, String strResult) {

	                        if (UUID.contentEquals("")) {
	                            mysqllc.callbackCall(-1, 0, strResult, 0);
	                            return;
	                        }
	                        mysqllc.callbackCall(0, 0, strResult, 0);
	                    }
	                };

	        // A null result from FindSpecifics shows a notice and reports 99. An empty array falls
	        // through to the cl.size() check below, which does the same.
	        ChangeLog cgl[] = ChangeLog.FindSpecifics(dh, ChangeLog.TYPE_CONTRACT);
	        if (cgl == null) {
	            ma.runOnUiThread(
	                    new Runnable() {
	                        @Override
	                        public void run() {
	                            // The OK handler is empty; the dialog only informs the user.
	                            AlertDialog.Builder builder = new AlertDialog.Builder(ma);
	                            builder.setTitle("NO Contracts Found to Send Emails!");

	                            builder.setCancelable(false)
	                                    .setPositiveButton(
	                                            "OK",
	                                            new DialogInterface.OnClickListener() {
	                                                public void onClick(
	                                                        DialogInterface dialog, int id) {}
	                                            });
	                            builder.show();
	                        }
	                    });
	            mysqllc.callbackCall(99, 0, "", 0);
	            return;
	        }
	        // Contracts missing from the table and those with conttype 1 or 2 are dropped. Only
	        // the remaining ones are offered for email.
	        for (int i = 0; i < cgl.length; i++) {
	            final Contract cont = getContract(dh, "UUID", cgl[i]._itemUUID);
	            if (cont == null) {

	            } else if (cont._conttype == 1 || cont._conttype == 2) {

	            } else cl.add(cont);
	        }
	        if (cl.size() == 0) {
	            ma.runOnUiThread(
	                    new Runnable() {
	                        @Override
	                        public void run() {
	                            AlertDialog.Builder builder = new AlertDialog.Builder(ma);
	                            builder.setTitle("NO Contracts Found to Send Emails!");

	                            builder.setCancelable(false)
	                                    .setPositiveButton(
	                                            "OK",
	                                            new DialogInterface.OnClickListener() {
	                                                public void onClick(
	                                                        DialogInterface dialog, int id) {}
	                                            });
	                            builder.show();
	                        }
	                    });
	            mysqllc.callbackCall(99, 0, "", 0);
	            return;
	        }

	        // The confirmation is built on the UI thread. Nothing is sent and nothing is reported
	        // to mysqllc until Send! is pressed.
	        ma.runOnUiThread(
	                new Runnable() {
	                    @Override
	                    public void run() {

	                        AlertDialog.Builder builder = new AlertDialog.Builder(ma);
	                        // For example, two queued entries where one has conttype 2 give the
	                        // title "Found: 1 Contracts To Send".
	                        builder.setTitle("Found: " + cl.size() + " Contracts To Send");

	                        builder.setCancelable(false)
	                                .setPositiveButton(
	                                        "Send!",
	                                        new DialogInterface.OnClickListener() {
	                                            public void onClick(
	                                                    DialogInterface dialog, int id) {
	                                                // Runs in the click handler on the UI thread. A
	                                                // contract whose customer cannot be found is still
	                                                // processed, with a blank name and email in its
	                                                // prompt.
	                                                for (int i = 0; i < cl.size(); i++) {
	                                                    Customer cust =
	                                                            Customer.getCustomer(
	                                                                    dh,
	                                                                    cl.get(i)
	                                                                            ._customer_UUID);
	                                                    String cu = "";
	                                                    String ca = "";
	                                                    if (cust != null) {
	                                                        cu = cust._name;

	                                                        ca = cust._email;
	                                                    }
	                                                    SendContractEmailAlerts(
	                                                            ma,
	                                                            mh,
	                                                            cl.get(i),
	                                                            ulr,
	                                                            dh,
	                                                            cu,
	                                                            ca);
	                                                }
	                                            }
	                                        });
	                        builder.show();
	                    }
	                });
	    }

	    /**
	     * Static, so one counter serves every call. FindChangedContract sets it to 0 before
	     * counting each run.
	     */
	    static int donecount;

	    /**
	     * Runs on the shared executor and posts to sendecontFirst.php with no JSON body and a
	     * blank UUID. Whatever the reply, mysqllc receives 99 with the server text. No local data
	     * is read or changed.
	     */
	    public static void ForceEContracts(
	            final MainActivity ma,
	            final DatabaseHandler dh,
	            final mysql_Handler mh,
	            final LoadingComplete mysqllc) {

	        MainActivity.IncreateRequested("Contract findCh");
	        MainActivity.executor.execute(
	                new Runnable() {
	                    @Override
	                    public void run() {

	                        MainActivity.IncreateCreated("Contract run findCh");
	                        UploadFinish ulr =
	                                new UploadFinish() {

	                                    @Override
	                                    public void callbackCall(
	                                            DatabaseHandler dh,
	                                            String UUID,
	                                            String strResult) {

	                                        mysqllc.callbackCall(99, 0, strResult, 0);
	                                    }
	                                };

	                        mh.sendJSONTHREAD(
	                                MainActivity.webAddress + "sendecontFirst.php", null, ulr, dh, "");
	                    }
	                });
	    }

	    /**
	     * Uploads every contract queued in the change log from the executor. It removes each entry
	     * once its upload answers with a UUID and reports 99 when all entries are settled.
	     */
	    public static void FindChangedContract(
	            final MainActivity ma,
	            final DatabaseHandler dh,
	            final mysql_Handler mh,
	            final LoadingComplete mysqllc) {

	        MainActivity.IncreateRequested("Contract findCh");
	        MainActivity.executor.execute(
	                new Runnable() {
	                    @Override
	                    public void run() {

	                        MainActivity.IncreateCreated("Contract run findCh");
	                        // Holds only the contracts found in the table, in change-log order.
	                        final List<Contract> cl = new ArrayList<Contract>();
	                        ChangeLog cgl[] =
	                                ChangeLog.FindSpecifics(dh, ChangeLog.TYPE_CONTRACT);

	                        int mpcount;
	                        // A null result from FindSpecifics ends the run at once with 99.
	                        if (cgl != null) mpcount = cgl.length;
	                        else {
	                            mysqllc.callbackCall(99, 0, "", 0);
	                            Log.e("Error", "Contract cl is NULL");
	                            return;
	                        }

	                        // Reset before any callback can run, because uploads start only after
	                        // the loops below.
	                        donecount = 0;
	                        UploadFinish ulr =
	                                new UploadFinish() {

	                                    @Override
	                                    public void callbackCall(
	                                            DatabaseHandler dh,
	                                            String UUID,
	                                            String strResult) {
	                                        // A blank UUID skips the change-log removal, but the
	                                        // upload is still counted toward mpcount.
	                                        if (UUID.contentEquals("")) {
	                                            Log.e("Error", "Contract UUID = blank");
	                                        } else {
	                                            // The entry is removed using the UUID given to the
	                                            // callback, and each success reports 0 before the
	                                            // completion check.
	                                            ChangeLog.RemoveItem(
	                                                    dh, UUID, ChangeLog.TYPE_CONTRACT);
	                                            mysqllc.callbackCall(0, 0, strResult, 0);
	                                        }
	                                        donecount++;
	                                        // mpcount is the number of change-log entries. Entries
	                                        // with no contract are counted before any upload starts,
	                                        // so code 99 is reported once every upload has answered.
	                                        if (donecount == mpcount) {
	                                            mysqllc.callbackCall(99, 0, strResult, 0);
	                                            Log.e("Error", "DONT COUNT = MP COUNT");
	                                        }
	                                    }
	                                };

	                        // A missing contract is logged with code 10 and counted as done at
	                        // once. Its change-log entry stays in place and is tried again on a
	                        // later run.
	                        for (int i = 0; i < cgl.length; i++) {
	                            Contract cont =
	                                    getContract(dh, "UUID", cgl[i]._itemUUID);
	                            if (cont == null) {
	                                ErrorLogger.AddError(
	                                        "UploadContract Fail! Not in Database!"
	                                                + cgl[i]._itemUUID,
	                                        10);
	                                Log.e("Error", "Contract Fail Not Database");
	                                donecount++;
	                            } else {
	                                // conttype 1 or 2 only raises MainActivity.EContFound. Unlike
	                                // in SendEmails, these contracts are still uploaded.
	                                if (cont._conttype == 1 || cont._conttype == 2) {
	                                    ma.EContFound = true;
	                                }

	                                cl.add(cont);
	                                Log.e("Error", "Contract added");
	                            }
	                        }
	                        // Handles the case where no upload starts. For an empty log, or for
	                        // example 2 entries that are both missing, donecount already equals
	                        // mpcount here and 99 is sent without waiting.
	                        if (donecount == mpcount) mysqllc.callbackCall(99, 0, "", 0);
	                        for (int i = 0;
	                                i < cl.size();
	                                i++) {
	                            Log.e("Error", "SendContract Start");
	                            SendContract(ma, mh, cl.get(i), ulr, dh, "", "");
	                            Log.e("Error", "SendContract Finish");
	                        }
	                    }
	                });
	    }

	    /**
	     * Shows a Yes/Cancel dialog for one email, so it must run on the UI thread;
	     * SendContractEmailAlerts arranges that. type 0 is the customer and is skipped for
	     * conttype 1 or 2, type 1 is the garbage company, and any other type shows the dialog with
	     * no title.
	     */
	    static void SendEmailAlert(
	            final MainActivity ma,
	            final int type,
	            final Contract cont,
	            final mysql_Handler sh,
	            final DatabaseHandler dh,
	            String cu,
	            String ca) {
	        // Completion callback for SendPHPemail; it ignores both counts.
	        final com.sm.trackit.SubmitComplete sc =
	                new com.sm.trackit.SubmitComplete() {

	                    @Override
	                    public void callbackCall(int iprojects, int ipictures) {}
	                };

	        AlertDialog.Builder builder = new AlertDialog.Builder(ma);
	        // The inner if/else takes the first else, so the later else-if belongs to type == 0.
	        // With type 0 and conttype 1 or 2, the method returns before any dialog exists.
	        if (type == 0) // CUSTOMER
	            if (cont._conttype == 1 || cont._conttype == 2) return;
	            else builder.setTitle("Send contract: " + cu + " " + ca + " " + cont.UUID + " to customer?");
	        else if (type == 1) // GARBAGE COMPANY
	            builder.setTitle("Send contract: " + cu + " " + ca + " " + cont.UUID + " to garbage company?");

	        builder.setCancelable(false)
	                .setPositiveButton(
	                        "Yes",
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {

	                                // The email needs exactly one map point for the customer. If
	                                // none is found or more than one is found, a toast is shown
	                                // and nothing is sent.
	                                final MapGeoPoint cgp[] =
	                                        MapGeoPoint.getGeos(dh, "customerUUID", cont._customer_UUID);
	                                if (cgp == null) {
	                                    ma.ShowToastMsg("Error Getting Geo For Email");
	                                    return;
	                                } else {
	                                    if (cgp.length != 1) {
	                                        ma.ShowToastMsg("Error Finding Correct Geo For Email");
	                                        return;
	                                    } else {

	                                        if (cgp.length == 1) {
	                                            cgp[0].getContractandCustomer(dh);
	                                        }

	                                        // type and the contract UUID are passed through, so
	                                        // one call serves both customer and company emails.
	                                        mysql_Handler.SendPHPemail(
	                                                ma, cgp[0], dh, type, sc, cont.UUID);
	                                    }
	                                }
	                            }
	                        })
	                .setNegativeButton(
	                        "Cancel",
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                            }
	                        });
	        // setCancelable(false) means only the two buttons can close the dialog.
	        AlertDialog alert = builder.create();

	        alert.show();
	    }

	    /**
	     * Queues the customer prompt on the UI thread only when _emailsentCustomer is 0; values
	     * such as 1 or -1 do nothing. No prompt for the garbage company is queued from here.
	     */
	    public static void SendContractEmailAlerts(
	            final MainActivity ma,
	            final mysql_Handler sh,
	            final Contract cont,
	            UploadFinish ulr,
	            final DatabaseHandler dh,
	            String cu,
	            String ca) {

	        if (cont._emailsentCustomer == 0) {

	            ma.runOnUiThread(
	                    new Runnable() {
	                        @Override
	                        public void run() {

	                            SendEmailAlert(ma, 0, cont, sh, dh, cu, ca);
	                        }
	                    });
	        }
	    }

	    /**
	     * Shows a toast, then hands the contract's JSON and UUID to sh.sendJSONTHREAD for
	     * additemcontract.php, with ulr as the completion callback. If GetJSONObject fails, the
	     * body passed is null.
	     */
	    public static void SendContract(
	            MainActivity ma,
	            mysql_Handler sh,
	            Contract cont,
	            UploadFinish ulr,
	            DatabaseHandler dh,
	            String cu,
	            String ca) {

	        Log.d("GDT", "Updating Contract To mySQL " + cont.UUID);
	        ma.ShowToastMsg("Updating Contract To mySQL " + cont.UUID);

	        sh.sendJSONTHREAD(
	                MainActivity.webAddress + "additemcontract.php",
	                GetJSONObject(cont),
	                ulr,
	                dh,
	                cont.UUID);
	    }
}
