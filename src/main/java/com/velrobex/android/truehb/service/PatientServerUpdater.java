/*
 * Acts as a broadcast receiver. When there is a Wi-Fi or mobile data connection, it reads each
 * patient row that the database helper returns as unsynced, decrypts the protected columns, and
 * posts the row as a form request to the upload URL. Each row becomes a PatientRecord, which
 * uploadPatient turns into form fields and adds to the shared Volley queue. Responses arrive later
 * on Volley's callbacks. When a response's error flag is false, the row for that test id is marked
 * "1". The context and database helper are replaced on every broadcast, and the callbacks use the
 * helper that is current when they run.
 */
package com.velrobex.android.truehb.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.velrobex.android.truehb.CryptoHelper;
import com.velrobex.android.truehb.PatientDbHelper;
import com.velrobex.android.truehb.Result_Display;
import com.velrobex.android.truehb.VolleySingleton;
import com.velrobex.android.truehb.model.PatientRecord;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientServerUpdater extends BroadcastReceiver {
    private Context context;
    private PatientDbHelper dbHelper;

    /**
     * A new instance is created on each broadcast. It is used only to decrypt the NAME, AADHAR,
     * DOB, MOBILE, HB and rch_portal columns while building records.
     */
    CryptoHelper crypto;


    /**
     * Queues one POST request and returns at once. The server's answer is handled later by the two
     * listeners, so the caller never learns whether the upload worked.
     */
    private void uploadPatient(final PatientRecord record){
        StringRequest stringRequest = new StringRequest(Request.Method.POST,Result_Display.uploadUrl, new Response.Listener<String>() {
            // Marks the record as synced when the server reports no error
            @Override
            public void onResponse(String response) {
                // If the body is not JSON, or has no boolean "error" key, getBoolean or the
                // constructor throws JSONException. That exception is dropped, so the row's server
                // status stays unchanged.
                try {
                    JSONObject objResponse = new JSONObject(response);
                    if(!objResponse.getBoolean("error")) {
                        // This is the only place a row's status changes. An error value of false
                        // writes "1" for the record's test id.
                        dbHelper.updateServerStatus(record.getTestId(), "1");

                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged, and the row's status is left as it
                // was.
                Log.d("isue :",error.toString());
            }
        }){
            // Form fields sent with the request
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the getters are read at
                // send time, not when the request is created.
                Map<String, String> params = new HashMap<>();

                params.put("ptest_id", record.getTestId());
                params.put("pname", record.getName());
                params.put("pmobile", record.getMobile());

                params.put("page", record.getAge());
                params.put("pgender", record.getGender());
                params.put("pplace", record.getPlace());
                params.put("paadhar_no", record.getAadhar());

                params.put("phb", record.getHb());
                params.put("pdate", record.getDate());
                params.put("ptime", record.getTime());

                params.put("pheight", record.getHeight());
                params.put("pweight", record.getWeight());
                params.put("ppallor", record.getPallor());
                params.put("ppregnant", record.getPregnant());
                params.put("pdob", record.getDob());
                params.put("psystolic_blood_pressure", record.getSystolic());
                params.put("pdiastolic_blood_pressure", record.getDiastolic());
                params.put("puser", record.getUser());
                params.put("ptracking_status", record.getTrackingStatus());
                // Always sent as "1", whatever status the local row holds.
                params.put("ppserver_status", "1");

                params.put("prch_portal", record.getRchPortal());
                params.put("health_worker_category", record.getHealthWorkerCategory());
                params.put("pdistrict", record.getDistrict());
                params.put("phealth_block", record.getHealthBlock());
                params.put("pparent_institution", record.getParentInstitution());
                params.put("psubcentre", record.getSubcentre());

                return params;
            }
        };
        // Uses the context stored by the current onReceive call, which set it before calling this
        // method.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored in a field because uploadPatient, called later in this method, needs it to reach
        // the request queue.
        this.context = context;
        crypto=new CryptoHelper(this.context);
        dbHelper = new PatientDbHelper(this.context);



        //get network status
        ConnectivityManager connManager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network. In that case nothing is read from the database
        // and nothing is sent.
        NetworkInfo net=connManager.getActiveNetworkInfo();


        //if active net connection exist
        if(net!=null && (net.getType()==ConnectivityManager.TYPE_WIFI || net.getType()==ConnectivityManager.TYPE_MOBILE)){
            // Only the Wi-Fi and mobile connection types get here. Any other active type skips the
            // upload entirely.
            Cursor cursor = dbHelper.getUnsyncedPatientCursor();
            // An empty cursor skips the loop, but the cursor is still closed below.
            if(cursor.moveToFirst()){
                do {
                    try {
                        // The arguments are matched to the PatientRecord constructor by position,
                        // starting with the literal 0. If reading a column or decrypting throws,
                        // only that row is dropped, and the loop continues with the next row.
                        uploadPatient(new PatientRecord(
                                0,
                                cursor.getString(cursor.getColumnIndex("Test_Id")),
                                crypto.decrypt(cursor.getString(cursor.getColumnIndex("NAME"))),
                                cursor.getString(cursor.getColumnIndex("AGE")),
                                cursor.getString(cursor.getColumnIndex("PLACE")),
                                crypto.decrypt(cursor.getString(cursor.getColumnIndex("AADHAR"))),
                                cursor.getString(cursor.getColumnIndex("GENDER")),
                                cursor.getString(cursor.getColumnIndex("HEIGHT")),
                                cursor.getString(cursor.getColumnIndex("WEIGHT")),
                                cursor.getString(cursor.getColumnIndex("PALLOR")),
                                cursor.getString(cursor.getColumnIndex("PREGNANT")),
                                crypto.decrypt(cursor.getString(cursor.getColumnIndex("DOB"))),
                                cursor.getString(cursor.getColumnIndex("Systolic_Blood_Pressure")),
                                cursor.getString(cursor.getColumnIndex("Diastolic_Blood_Pressure")),
                                crypto.decrypt(cursor.getString(cursor.getColumnIndex("MOBILE"))),
                                cursor.getString(cursor.getColumnIndex("USER")),
                                cursor.getString(cursor.getColumnIndex("TRACKING_STATUS")),
                                cursor.getString(cursor.getColumnIndex("DATE")),
                                cursor.getString(cursor.getColumnIndex("TIME")),
                                crypto.decrypt(cursor.getString(cursor.getColumnIndex("HB"))),
                                crypto.decrypt(cursor.getString(cursor.getColumnIndex("rch_portal"))),
                                cursor.getString(cursor.getColumnIndex("health_worker_category")),
                                cursor.getString(cursor.getColumnIndex("district")),
                                cursor.getString(cursor.getColumnIndex("health_block")),
                                cursor.getString(cursor.getColumnIndex("parent_institution")),
                                cursor.getString(cursor.getColumnIndex("subcentre"))
                        ));
                    }catch (Exception e){
                    }

                }while (cursor.moveToNext());
            }
            // Closing right after the loop works because each row's values were already copied
            // into a PatientRecord. The queued requests never read the cursor.
            cursor.close();
        }
    }
}
