/*
 * Calendar view of one patient's medicine record. onCreate reads patient_id from the launching
 * intent and, when a network is available, POSTs it with my_fun "2" to
 * show_all_patient_medicine_details.php. A reply of "1" means no data and closes the screen.
 * Otherwise the JSON array is parsed into entries, and each entry's date is marked on the calendar
 * according to its status. Tapping a date toasts the status of every entry with an identical date
 * string, and pressing back unmarks every entry's date.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velrobex.android.truehb.model.Patient;

import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.listeners.OnDateClickListener;
import sun.bob.mcalendarview.vo.DateData;

public class Admin_clander extends AppCompatActivity {

    MCalendarView calendar = null;
    /**
     * Refilled on each successful parse and read by the date-click and back handlers; it is empty
     * until the first reply.
     */
    ArrayList<Patient> entries;
    ProgressDialog progressDialog;
    String patientId;
    String selectedDate;
    public static final String medicineDetailsUrl=MainActivity.serverUrl+"show_all_patient_medicine_details.php";

    void fetchMedicineData(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, medicineDetailsUrl,new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                // The literal "1" is the no-data reply. It is checked before parsing because it is
                // not a JSON array.
                if(response.equals("1")){
                    Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    finish();
                }
                else {

                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // Cleared first so that a repeated fetch does not duplicate entries.
                        entries.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            entries.add(new Patient(jsonObject.getString("patient_id"), jsonObject.getString("name"), jsonObject.getString("date"),jsonObject.getString("medicine_status")));
                        }
                        // Dates are "day/month/year"; taken days are marked green, others red
                        for (Patient entry : entries) {
                            // Exact, case-sensitive match, so a status such as "yes" takes the red
                            // branch. The style is set immediately before each markDate call.
                            if (entry.getMedicineStatus().equals("YES")) {
                                calendar.setMarkedStyle(1, Color.GREEN);
                                String[] arrOfStr = entry.getDate().split("/");
                                // The split parts are reordered to match markDate's year, month,
                                // day argument order.
                                calendar.markDate(Integer.parseInt(arrOfStr[2]), Integer.parseInt(arrOfStr[1]), Integer.parseInt(arrOfStr[0]));
                            } else {
                                calendar.setMarkedStyle(1, Color.RED);
                                String[] arrOfStr = entry.getDate().split("/");
                                calendar.markDate(Integer.parseInt(arrOfStr[2]), Integer.parseInt(arrOfStr[1]), Integer.parseInt(arrOfStr[0]));
                            }
                        }
                        progressDialog.dismiss();
                    } catch (Exception e) {
                            // Catches bad JSON, missing keys, and dates without three numeric
                            // parts. Dates already marked before the failure stay marked.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("my_fun", "2");
                // String concatenation turns a missing extra into the text "null" rather than a
                // null value.
                params.put("patient_id",""+patientId);
                return params;

            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Matching is exact string equality against the text built in onDateClick, so stored dates
     * must be in exactly that form. Several matching entries give several toasts; no match gives
     * nothing.
     */
    void showEntryForDate(String date) {
        for (Patient entry : entries) {
            if (entry.getDate().equals(date)) {
                Toast.makeText(getApplicationContext(), entry.getMedicineStatus(), Toast.LENGTH_LONG).show();
            }
        }
    }

    boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. The loop then unmarks every entry's date using the
        // same split used when marking.
        super.onBackPressed();
        if(entries.size()>0) {
            for (Patient entry : entries) {
                String[] arrOfStr = entry.getDate().split("/");
                calendar.unMarkDate(Integer.parseInt(arrOfStr[2]), Integer.parseInt(arrOfStr[1]), Integer.parseInt(arrOfStr[0]));
            }
        }
        calendar = null;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_clander);
        calendar = (MCalendarView) findViewById(R.id.calendar1);
        calendar.setOnDateClickListener(new OnDateClickListener() {
            @Override
            public void onDateClick(View cellView, DateData date) {
                selectedDate=date.getDay() + "/" + date.getMonth() + "/" + date.getYear();
                showEntryForDate(selectedDate);
            }
        });
        Intent in=getIntent();
        // Null if the launching intent carries no patient_id extra.
        patientId=in.getStringExtra("patient_id");
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);
        entries=new ArrayList<>();
        if(isNetworkAvailable()) {
            progressDialog.show();
            fetchMedicineData();
        }
        else{
            Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
