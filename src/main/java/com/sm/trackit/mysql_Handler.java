/*
 * Talks to PHP scripts under MainActivity.webAddress over HTTP POST and converts bitmaps to and
 * from Base64 PNG text. RetrieveFromPHP sends form fields and returns the reply as text;
 * isLatestVersion, getCount, getreturnArray and getJson each shape that text into a version check,
 * a number, an array of lines or one JSONObject per line. sendJson posts a JSONObject and reports
 * the server's verdict through an UploadFinish callback; the email senders build that object with
 * GetJSONEmailObject and call sendJson on MainActivity.executor. The queued methods call
 * MainActivity.IncreateRequested before handing work to the executor and IncreateCreated once it
 * starts. Failures come back as null, -1, false or an empty UUID in a callback, and most are
 * recorded with ErrorLogger.AddError.
 */
package com.sm.trackit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AsyncTask base does no network work here: doInBackground only returns an empty string, and
 * background work runs on MainActivity.executor or on the caller's thread.
 */
public class mysql_Handler extends AsyncTask<String, Void, String> {
    int totalLineCount = 0;
    /**
     * Static, so the activity last passed to isLatestVersion is shared by every instance of this
     * class.
     */
    static MainActivity MA;

    /**
     * Posts the sales rep UUID and compares the reply with R.string.version on an executor thread.
     * A null reply, or a reply with no dot such as an error message, shows the no-connection
     * warning. A matching version, or a local version containing "b", does nothing. Otherwise
     * NotRightVersion gets the local version and the untrimmed reply; for local "1.4" and reply
     * "1.5\n" it gets ("1.4", "1.5\n").
     */
    public void isLatestVersion(final MainActivity ma,  final String salesRepUUID) {
        MA = ma;

        MainActivity.IncreateRequested("islatest");
        MainActivity.executor.execute(new Runnable() {
            public void run() {
                MainActivity.IncreateCreated("islatest");

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("salerep", salesRepUUID));

                String link = MainActivity.webAddress + "getVersionNumber.php";

                // With oneline false every line of the reply ends with "\n", which is why the
                // comparison below trims it.
                String vero = RetrieveFromPHP(link, nameValuePairs, false);

                if (vero != null) {

                    String versionNumber = ma.getString(R.string.version);

                    if (!vero.contains(".")) {
                        ErrorLogger.AddError(vero, 10);
                        ma.ShowNoConnectionWarning();
                        return;
                    }

                    // The reply's line break is trimmed, so "1.4.2\n" matches "1.4.2" but "1.4.2"
                    // does not match "1.4".
                    if (vero.trim().contentEquals(versionNumber))
                        return;
                    else {
                        // beta builds are not checked
                        if (versionNumber.contains("b"))
                            return;
                        else {
                            ma.NotRightVersion(versionNumber, vero);
                        }
                    }
                } else {
                    ma.ShowNoConnectionWarning();
                }
                return;
            }
        });


    }


    public  Customer[] GetNewCustomers(String salesrepUUID){
        return new Customer[0];
    }

    /**
     * Returns a mutable ARGB_8888 copy and leaves the given bitmap as it is.
     */
    private static Bitmap ARGBBitmap( Bitmap img) {
        return img.copy(Bitmap.Config.ARGB_8888, true);

    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT breaks the output
     * into lines, unlike getStringFromBitmaNET, which uses NO_WRAP and yields a single line. An
     * empty compression result gives "".
     */
    public static String BADgetStringFromBitmaNET(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

        if (bos.size() == 0)
            return "";
        byte[] byteArray = bos.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Returns null for a null bitmap or when compression or encoding throws; the error is then
     * recorded with code 199. The Log.e calls before compressing write the bitmap's size, width,
     * mutability and recycled state for diagnosis.
     */
    public static String getStringFromBitmaNET(Bitmap bitmap) {
        String encodedImage = null;
        if (bitmap == null) {
            Log.e("Error", "Bitmap NULL");
            return null;
        }


        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Log.e("Error", "compress" + bitmap.getByteCount());
            Log.e("Error", "width" + bitmap.getWidth());
            Log.e("Error", "isMutable" + bitmap.isMutable());
            Log.e("Error", "isRecycled" + bitmap.isRecycled());

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                Log.e("Error", "compress done");

            byte[] byteArray = bos.toByteArray();
            Log.e("Error", "bytear");
            // NO_WRAP keeps the encoded image on one line, so it can sit inside a JSON value or a
            // one-object-per-line reply without extra line breaks.
            encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);

            Log.e("Error", "JSONDATA encodedImage Returned");
        } catch (Exception error) {
            ErrorLogger.AddError(error.getMessage(), 199);
            Log.e("Error", "JSONDATA Error" + error.getMessage());
        }
        return encodedImage;
    }

    /**
     * Base64.DEFAULT decoding skips line breaks, so text from either encoder above decodes.
     * Returns null when the Base64 is malformed (the exception is caught) or when BitmapFactory
     * cannot decode the bytes.
     */
    public static Bitmap getBitmapFromString(String stringPicture) {
        try {
                byte[] decodedString = Base64.decode(stringPicture, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            ErrorLogger.AddError(e.getMessage(), 10);
            Log.e("ERROR", e.getMessage() + e.getStackTrace());
        }
        return null;
    }


    /**
     * Queues getJson on MainActivity.executor and returns at once, so the callback runs on the
     * executor thread and not on the caller's.
     */
    public void getJSONTHREAD(final String URL, final ArrayList<NameValuePair> nameValuePairs,
                              final JSONReceiveCallback callback) {
        Log.d("GETJSONTHREAD", URL);

        MainActivity.IncreateRequested("getjsonthread");
        MainActivity.executor.execute(new Runnable() {
            public void run() {
                MainActivity.IncreateCreated("getjsonthread");
                Log.d("GETJSONTHREAD RUN", "RUNNING GETJSON THREAD");
                // Installs the handler on the pooled thread that runs this request, before any
                // network work starts.
                UnhandledExceptionHandler.setUnhandledException(Thread.currentThread());
                getJson(URL, nameValuePairs, callback);
            }
        });

    }

    /**
     * Runs on the caller's thread, not on the executor. It makes up to 5 attempts and sleeps 2 s
     * after each failure, including the last one, so total failure costs up to 10 s of sleep plus
     * request time. Failed attempts do not call finishCallback; it gets one failure once every
     * attempt has failed.
     */
    public void sendJSONTHREAD(final String url, final JSONObject jobj,
                               final UploadFinish finishCallback, final DatabaseHandler dbHanldler,
                               final String UUID) {

        MainActivity.IncreateRequested("msqlsendJSON" + url + " " + UUID);

        try {
            Log.e("Error", "JSON SENDING...");

            // No executor is involved here, so the created count is raised right after the
            // requested one on the same thread.
            MainActivity.IncreateCreated("msqlsendJSON" + url + " " + UUID);
            UnhandledExceptionHandler.setUnhandledException(Thread.currentThread());

            int i =0;
            while(i < 5) {
                // sendJson returns true once any reply line was read, so a server-side "error"
                // reply ends the loop as well; only transport or read failures are retried.
                if (sendJson(url, jobj, finishCallback, dbHanldler, UUID)) {
                    Log.e("Error", "sending Worked");
                    return;
                }

                ErrorLogger.AddError("sendJSON failed retrying.. " + i + " " + UUID + " " + url, 10);
                Log.e("Error", "sendJSON failed retrying.. " + i + " " + UUID + " " + url);

                i++;
                // An interrupt only cuts the current sleep short; it is logged and the loop goes
                // on to the next attempt.
                try {

                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ErrorLogger.AddError(e.getMessage(), 10);
                    Log.e("Error", e.getMessage());
                }
            }
            // Reached only after the fifth failed attempt; the empty UUID is what callers check to
            // treat the upload as failed.
            finishCallback.callbackCall(dbHanldler, "", "No reply from server");
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }


    }

    /**
     * Calls RetrieveFromPHP with oneline true, so all reply lines are joined with no separator:
     * "42\n" becomes "42" and returns 42. A null reply, or text that Integer.parseInt rejects,
     * such as "42 " or an error message, returns -1.
     */
    public static int getCount(final String url,
                               final ArrayList<NameValuePair> nameValuePairs) {
        Log.d("getCount", "getCount RUNNING");

        String result = RetrieveFromPHP(url,nameValuePairs, true);

        try {
            if (result == null) {
                ErrorLogger.AddError("result NUll - getCount", 10);
                return -1;
            }
            else
                try {
                int i = Integer.parseInt(result);
                    ErrorLogger.AddError( url + " : " + i , 10);

                return i;
            } catch (NumberFormatException e) {
                ErrorLogger.AddError(e.getMessage(), 10);

                e.printStackTrace();
            }

        } catch (ParseException e1) {
            e1.printStackTrace();
            ErrorLogger.AddError(e1.getMessage(), 10);

        } catch (Exception e1) {
            e1.printStackTrace();
            ErrorLogger.AddError(e1.getMessage(), 10);

        }
        return -1;
    }


    /**
     * Makes up to 5 attempts, sleeping 1 s after each null reply, and stops at the first non-null
     * reply. That reply must contain "{" or it is shown as a toast and null is returned; reply
     * text with bad data is not retried. Otherwise it returns the reply split into lines.
     */
    public static String[] getreturnArray(final String url,
                                          final ArrayList<NameValuePair> nameValuePairs) {
        String result = null;

        // http post, up to 5 attempts
        int i = 0;
        while (i < 5) {

            Log.d("RFP", "start");
            Log.e("TRACKIT", url);

            result = RetrieveFromPHP(url, nameValuePairs, false);
            Log.d("RFP", "done");

            if(result == null){
                ErrorLogger.AddError("result=null getreturnarray" +i, 10);
                i++;
                try {
                    Thread.sleep(1000);// 1 seconds
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ErrorLogger.AddError(e.getMessage(), 10);

                }
            } else {
                Log.d("TRACKIT", result.toString());
                break;
            }
        }

        try {
            if (result == null) {
                ErrorLogger.AddError("getreturnArray RESULT = NULL", 10);

                return null;
            }

            if(!result.contains("{")){
                // The server's error text is shown to the user through MainActivity.m_this before
                // null is returned.
                MainActivity.m_this.ShowToastMsg(result);
                ErrorLogger.AddError("getreturnArray RESULT HAS BAD DATA" + result.toString(), 10);
                return null;
            }

            // split drops trailing empty strings, so "{a}\n{b}\n" gives two elements and not
            // three.
            return result.split("\n");
        } catch (ParseException e1) {
            e1.printStackTrace();
            ErrorLogger.AddError(e1.getMessage(), 10);
        } catch (Exception e1) {
            e1.printStackTrace();
            ErrorLogger.AddError(e1.getMessage(), 10);
        }

        return null;
    }

    /**
     * Runs on the calling thread and hands each line of the reply to the callback as a JSONObject,
     * pausing 100 ms between lines. A null reply gives one callback(null).
     */
    public static void getJson(final String url,
                               final ArrayList<NameValuePair> nameValuePairs,
                               final JSONReceiveCallback callback) {
        Log.d("GETJSON", "GETJSON RUNNING");
        // Prepares a Looper, once per pooled thread, so code run from the callbacks on this
        // executor thread can post or show UI messages. Looper.loop() at the end serves what is
        // already queued and then returns, because the looper is told to quit first.
        if (Looper.myLooper() == null)
            Looper.prepare();



        String result = RetrieveFromPHP(url, nameValuePairs, false);

        try {
            JSONObject jObj;

            if (result == null) {
                if (callback != null) {
                    callback.callbackCall(null);
                }
                return;
            }

            // one JSON object per line
            String[] array = result.split("\n");
            for (int i = 0; i < array.length; i++) {

                jObj = new JSONObject(array[i]);
                callback.callbackCall(jObj);


                Thread.sleep(100);


            }
        } catch (JSONException jsonException) {
            ErrorLogger.AddError(jsonException.getMessage(), 10);
            if (callback != null)
                callback.callbackCall(null);


            Log.d("ERROR", jsonException.getMessage());
            Log.d("JSON DATA", result.toString());
            // The null-reply and JSON-error paths return here and never reach quitSafely and loop.
            return;
        } catch (ParseException e1) {
            e1.printStackTrace();
            ErrorLogger.AddError(e1.getMessage(), 10);

        } catch (Exception e1) {
            e1.printStackTrace();
            ErrorLogger.AddError(e1.getMessage(), 10);

        }
        // Only the normal path and the ParseException and generic-exception paths reach this line.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

    /**
     * Returns true whenever a reply with a first line was read, even if the server reported
     * failure, so the caller's retry loop only repeats on transport errors, an empty body or a
     * read error. Whether the server accepted the data is reported through finishCallback instead.
     * When it returns false, finishCallback has not been called and the caller reports the failure.
     */
    public static boolean sendJson(final String url,
                                   final JSONObject jobj, UploadFinish finishCallback,
                                   DatabaseHandler dbHanldler, String UUID) {


        HttpClient httpClient = new DefaultHttpClient();
        // defaultHttpClient
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
        try {

            HttpPost request = new HttpPost(url);

            StringEntity se;
            // A null jobj sends an empty body; sendEMAILTHREADINFO can pass null when the customer
            // or its map point is not found.
            if (jobj != null)
                se = new StringEntity(jobj.toString());
            else
                se = new StringEntity("");

            // The JSON content type is set both on the entity and as a request header, and Accept
            // asks for JSON back.
            se.setContentType(new BasicHeader("Content-Type", "application/json"));

            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            request.setEntity(se);
            HttpResponse response = httpClient.execute(request);

            String result = "";

            if (response != null) {
                Log.d("Error", "RESPONSE");

                InputStream is = response.getEntity().getContent();

                if (is == null) {
                    Log.e("Error", " NULL mysqlHAN IS is null");
                    ErrorLogger.AddError("IS is null send JSON", 10);

                }



                // Decodes the reply as ISO-8859-1 through an 8-character buffer, the same way
                // RetrieveFromPHP does.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);

                Log.d("Error", url + "LINE 1");

                StringBuilder sb = new StringBuilder();

                // First line holds the status, the rest is read until the end
                String line = reader.readLine();

                if (line == null) {
                    Log.e("log_tag", "FIRST LINE NULL ");
                    ErrorLogger.AddError("FIRST LINE NULL ", 10);

                    // An empty body counts as no reply, so finishCallback is not called and the
                    // caller reports the failure.
                    return false;
                }
                Log.e("Error", "HTTP POST" + line);
                try {
                    String nextLine;
                    while ((nextLine = reader.readLine()) != null) {
                        // Each following line keeps its own "\n", but the first line is joined to
                        // them with none. A reply "error\nbad data\n" reaches the callback as
                        // "errorbad data\n".
                        sb.append(nextLine + "\n");
                    }

                } catch (Exception e) {

                    return false;
                }
                // Only a first line equal to "success" after trimming passes the real UUID. Every
                // other status passes "", which the UploadFinish implementations in this class
                // take as failure.
                if (line.trim().contentEquals("success")) {
                    finishCallback.callbackCall(dbHanldler, UUID, line + sb.toString());
                } else {
                    MainActivity.m_this.ShowToastMsg(line);
                    ErrorLogger.AddError( line +  sb.toString(), 10);
                    finishCallback.callbackCall(dbHanldler, "", line + sb.toString());
                }

                reader.close();
                is.close();

                Log.d("MHAND", url + "LINE 7");

                result = sb.toString();

                return true;

            } else {
                ErrorLogger.AddError("responseNull Send JSON", 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.AddError(e.getMessage(), 10);
        }
        return false;
    }

    /**
     * Sends the fields as a form-encoded POST and returns the whole reply as text, or null when
     * the request or the reading fails. With oneline true the lines are joined with no separator
     * ("a\nb" becomes "ab"); with false each line gets "\n" ("a\nb" becomes "a\nb\n"). No timeout
     * is set on this client.
     */
    public static String RetrieveFromPHP(String url, ArrayList<NameValuePair> nameValuePairs, boolean oneline) {
        InputStream is;

        HttpClient httpClient = null;
        HttpPost request;
        try {
            //http post
            httpClient = new DefaultHttpClient();
            request = new HttpPost(url);

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(request);
            is = response.getEntity().getContent();



            if (is == null) {
                Log.e("NULL mysqlHAN", "IS is null");
                ErrorLogger.AddError("IS is null - retrive from PHP", 10);
            }
        } catch (ClientProtocolException e) {
            ErrorLogger.AddError(e.getMessage(), 10);
            Log.e("log_tag", "03 Error in http connection" + e.toString());

            ErrorLogger.AddError(e.toString(), 10);
            return null;
        } catch (IOException e) {

            Log.e("log_tag", "03 Error in http connection" + e.toString());

            ErrorLogger.AddError(e.toString(), 10);
            return null;
        } catch (Exception e) {

            Log.e("log_tag", "03 Error in http connection" + e.toString());
            ErrorLogger.AddError(e.toString(), 10);
            return null;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            Log.d("MHAND", url + "LINE 1");
            StringBuilder sb = new StringBuilder();
            String line = null;

            // The first line is appended even when it is null, so an empty body comes back as
            // "null" or "null\n" and not as null.
            line =reader.readLine(); // FIRST LINE
            if(oneline)
                sb.append(line);
            else
                sb.append(line + "\n");

            Log.d("MHAND", line);
            try {
                while ((line = reader.readLine()) != null) {

                    if(oneline)
                        sb.append(line);
                    else
                        sb.append(line + "\n");
                }

            } catch (Exception e) {
                Log.e("log_tag", "02 Error converting result " + e.toString());

                ErrorLogger.AddError(e.toString(), 10);
                return null;
            }

            reader.close();
            is.close();

            return sb.toString();

        } catch (Exception e) {
            Log.e("log_tag", "04 Error converting result " + e.toString());

            ErrorLogger.AddError(e.toString(), 10);
            return null;
        }
    }

    @Override
    public String doInBackground(String... arg0) {


        return "";
    }


    /**
     * Builds one flat object from the map point, its customer and, when includeContract is set,
     * the customer's contract, in that order. A later object overwrites any key an earlier one
     * already set. It returns null when the customer is missing, when the contract is needed but
     * missing, or on a JSONException.
     */
    public static final JSONObject GetJSONEmailObject(MapGeoPoint geo, boolean includeContract) {
        JSONObject jobj = new JSONObject();

        try {
            if (geo.customer == null) {
                ErrorLogger.AddError("Can't Send Email - Error Finding Customer Data\n", 10);

                return null;
            }
            if (geo.customer.contract == null && includeContract){
                ErrorLogger.AddError("Can't Send Email - Error Finding Contract Data\n", 10);
                return null;
            }

            JSONObject[] jobOArray = null;


            if(includeContract)
                jobOArray = new JSONObject[] {MapGeoPoint.GetJSONObject(geo),Customer.GetJSONObject(geo.customer, geo.salesrepUUID) , Contract.GetJSONObject(geo.customer.contract)};
            else
                jobOArray = new JSONObject[] {MapGeoPoint.GetJSONObject(geo),Customer.GetJSONObject(geo.customer, geo.salesrepUUID)};


            // merge all objects into one flat object
            for (JSONObject jObj : jobOArray) {
                Iterator<String> objitr = jObj.keys();
                while (objitr.hasNext()) {
                    String key =  objitr.next();
                    jobj.put(key, jObj.get(key));

                }
            }

            Log.d("TRACKIT LENGTH = ", String.valueOf(jobj.length()));
            // Added after the merge, so "conUUID" always holds the contract's UUID even if a
            // merged object also had that key.
            if(includeContract)
                jobj.put("conUUID", geo.customer.contract.UUID);


        } catch (JSONException e) {
            Log.d("ERROR", e.getMessage());
            ErrorLogger.AddError(e.getMessage(), 10);

            return null;
        }
        return jobj;
    }

    /**
     * Sends the info email for a customer. The callback reports to sc with location + 1, using -1
     * for failure (an empty UUID) and 0 for success; for location 0 the call is sc(1, 0) on
     * success. The UUID argument is the customer UUID, which sendEMAILTHREADINFO uses to look up
     * the data.
     */
    public static void SendPHPInfoemail(final MainActivity ma, final DatabaseHandler dbHan, final int location, final SubmitComplete sc, String UUID) {
        UploadFinish FC = new UploadFinish() {

            @Override
            public void callbackCall(DatabaseHandler dbHan, String UUID, String message) {
                if (UUID.compareTo("") == 0) {
                    sc.callbackCall(location + 1, -1);
                    ma.ShowToastMsg("ERROR sending email");
                    ma.ShowToastMsg(message);

                } else {
                    ma.ShowToastMsg("Email Sent Successfully");
                    sc.callbackCall(location + 1, 0);
                }
            }
        };

        String link = MainActivity.webAddress + "sendinfo_email.php";
        sendEMAILTHREADINFO(link, FC, dbHan,UUID);

    }

    /**
     * Sends a contract email. On success it loads the contract by con_UUID, not through geo, and
     * marks it sent: location 0 sets the customer flag and location 1 the garbage-company flag. sc
     * then gets location + 1 with 0 only if the contract exists and updateContract returns a value
     * of 0 or more; otherwise it gets -1.
     */
    public static void SendPHPemail(final MainActivity ma, final MapGeoPoint geo, final DatabaseHandler dbHan, final int location, final SubmitComplete sc,final String con_UUID) {
        UploadFinish FC = new UploadFinish() {

            @Override
            public void callbackCall(DatabaseHandler dbHan, String UUID, String message) {
                if (UUID.compareTo("") == 0) {
                    sc.callbackCall(location + 1, -1);
                    ma.ShowToastMsg("ERROR sending email");
                    ma.ShowToastMsg(message);

                } else {
                    ma.ShowToastMsg("Email Sent Successfully");

                    Contract con = Contract.getContract(dbHan,"UUID", con_UUID);

                    if (con == null) {
                        sc.callbackCall(location + 1, -1);
                        return;
                    }

                    // For any location other than 0 or 1 no flag is set, but the contract is still
                    // written back and sc is still called.
                    if (location == 0)
                        con._emailsentCustomer =1;
                    else if (location == 1)
                        con._emailsentGarbageComp =1;



                    if(Contract.updateContract(dbHan, con, false) >= 0){
                        sc.callbackCall(location + 1, 0);
                    } else
                        sc.callbackCall(location + 1, -1);

            }
        }
    };

        // location 0 is the customer email and location 1 the garbage-company email. For location
        // 0 with contract type 1 or 2, nothing is sent and sc is never called. Without customer or
        // contract data, sendEMAILTHREAD reports the failure.
        if(location == 0){
        // The && binds tighter than ||, so the email is sent when customer or contract is null, or
        // when the contract type is neither 1 nor 2. Type 3 is sent and type 1 is not.
        if(geo.customer == null || geo.customer.contract == null
                || geo.customer.contract._conttype != 1 && geo.customer.contract._conttype != 2) {
            String link = MainActivity.webAddress + "sendcontract_customer.php";
            // geo.mapUUID is the UUID passed to sendJson and handed back to the callback on
            // success, so it must not be empty or success would read as failure.
            sendEMAILTHREAD(link, GetJSONEmailObject(geo, true), FC, dbHan, geo.mapUUID);

        }
        }
        else if(location == 1){
            String link = MainActivity.webAddress + "sendcontract_garbageCompany.php";
            sendEMAILTHREAD(link, GetJSONEmailObject(geo, true), FC, dbHan, geo.mapUUID);
    }
    }

    /**
     * Makes a single attempt on the executor, with no retries. A null jobj from GetJSONEmailObject
     * fails at once without a request. A false return from sendJson becomes "No reply from
     * server", while server error replies are reported by sendJson itself.
     */
    public static void sendEMAILTHREAD(final String URL, final JSONObject jobj, final UploadFinish finishcallback,  DatabaseHandler dbHanldler, String UUID){
        MainActivity.IncreateRequested("ssendemail");
        MainActivity.executor.execute(new Runnable() {
            public void run() {

                MainActivity.IncreateCreated("sendemail");
                MainActivity.threadCountObjec++;
                UnhandledExceptionHandler.setUnhandledException(Thread.currentThread());

                if(jobj == null) {
                    ErrorLogger.AddError( "jobj = NULL email thread", 10);
                    finishcallback.callbackCall(dbHanldler, "", "Can't Send Email - customer or contract data missing");
                } else if (!sendJson(URL,jobj,finishcallback,dbHanldler,UUID))
                    finishcallback.callbackCall(dbHanldler, "", "No reply from server");
            }
        });
    }


    /**
     * Looks up the customer, then its map point through _geoUUID, and builds the email object
     * without contract data, all on the executor thread. If a lookup fails, jobj stays null and
     * sendJson posts an empty body. A false return from sendJson becomes "No reply from server";
     * server error replies are reported by sendJson itself.
     */
    public static void sendEMAILTHREADINFO(final String URL, final UploadFinish finishcallback,  DatabaseHandler dbHanldler, String CustomerUUID){
        MainActivity.IncreateRequested("ssendemail");
        MainActivity.executor.execute(new Runnable() {
            public void run() {

                Customer cus = Customer.getCustomer(dbHanldler, CustomerUUID);
                MapGeoPoint geo = cus == null ? null : MapGeoPoint.getGeo(dbHanldler, cus._geoUUID);
                JSONObject jobj = geo == null ? null : GetJSONEmailObject(geo, false);

                MainActivity.IncreateCreated("sendemail");
                MainActivity.threadCountObjec++;
                UnhandledExceptionHandler.setUnhandledException(Thread.currentThread());

                if (!sendJson(URL,jobj,finishcallback,dbHanldler,CustomerUUID))
                    finishcallback.callbackCall(dbHanldler, "", "No reply from server");
            }
        });
    }
}
