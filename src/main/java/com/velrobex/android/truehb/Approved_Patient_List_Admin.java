/*
 * Fetches the patient list from the server with one POST, fills a list view through PatientAdapter
 * and lets the action-bar search filter it; tapping a row opens Admin_clander with that row's
 * patient id. onCreate checks connectivity first and either starts loadPatients or closes the
 * screen. The Volley callbacks run later, so adapter stays null until a reply parses, and
 * onQueryTextChange relies on that to ignore typing before then.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.velrobex.android.truehb.adapter.PatientAdapter;
import com.velrobex.android.truehb.model.Patient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every tracked patient on the server, searchable; a row opens that patient's medicine calendar.
 */
public class Approved_Patient_List_Admin extends AppCompatActivity implements SearchView.OnQueryTextListener {

    ListView patientListView;
    /**
     * Rows parsed from the reply, in server order; loadPatients appends to it and hands this same
     * list to the adapter.
     */
    ArrayList<Patient> patients;
    /**
     * Null until a reply parses without error; the search callback checks this before filtering.
     */
    PatientAdapter adapter;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Shown while the request is out and dismissed in both callbacks; onCreate makes it
     * non-cancelable so it stays up until one of them runs.
     */
    ProgressDialog progressDialog;

    /**
     * Posts my_fun=4 to Manual_Patient_Tracking.patientsUrl; Volley delivers the reply or the
     * error to the listeners below on the main thread.
     */
    void loadPatients() {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, Manual_Patient_Tracking.patientsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // A body of exactly "1" is treated as no data: a toast, then the screen
                        // closes instead of showing an empty list.
                        if (response.equals("1")) {
                            Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // Any parse failure, such as a body that is not a JSON array or a row
                            // missing one of the four keys, lands in the catch; rows added before
                            // it stay in patients but no adapter is set, so the list stays blank
                            // and search does nothing.
                            try {
                                JSONArray array = new JSONArray(response);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Each object must carry patient_id, name, hb and mobile; hb
                                    // and mobile become the Patient's third and fourth values.
                                    patients.add(new Patient(object.getString("patient_id"), object.getString("name"),
                                            object.getString("hb"), object.getString("mobile")));
                                }
                                // The adapter is built only after every row has been added, so the
                                // list appears complete in one step.
                                adapter = new PatientAdapter(Approved_Patient_List_Admin.this, R.layout.manual_tracking_adapter, patients);
                                patientListView.setAdapter(adapter);
                                patientListView.setTextFilterEnabled(true);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and server error statuses both end here; the screen
                        // stays open with an empty list.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The single form field my_fun=4 is the whole body of the POST.
                Map<String, String> params = new HashMap<>();
                params.put("my_fun", "4");
                return params;
            }
        };

        // Queued on the shared queue from VolleySingleton; the call returns at once and the
        // listeners above run when the reply arrives.
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * True when an active network exists and is connected or still connecting;
     * getActiveNetworkInfo returns null with no network, which counts as offline.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approved__patient__list__admin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        patientListView = (ListView) findViewById(R.id.patient_list);
        patients = new ArrayList<>();
        // Created before loadPatients runs, since the request shows it immediately.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);
        // Offline, the screen shows a toast and finishes without sending anything or wiring row
        // clicks.
        if (isNetworkAvailable()) {
            loadPatients();
            patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The id is read from the tapped row's own textpatientid view, so it matches
                    // what the row shows even after a search has narrowed the list.
                    TextView t = (TextView) view.findViewById(R.id.textpatientid);
                    Intent i = new Intent(getApplicationContext(), Admin_clander.class);
                    i.putExtra("patient_id", t.getText().toString());
                    startActivity(i);
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action view is cast to android.widget.SearchView, so the app_bar_search item in the
        // patient_details menu must declare that class.
        getMenuInflater().inflate(R.menu.patient_details, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Attaches this activity's searchable configuration, which SearchView uses when it handles
        // a submit itself.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // nothing to filter until the list has loaded
        if (adapter == null) {
            return true;
        }
        // Empty text, as after clearing the box, restores the full list by filtering with "" and
        // also drops any ListView text filter that setTextFilterEnabled allowed.
        if (TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter("");
            patientListView.clearTextFilter();
        } else {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView's default handling; filtering already
        // happens on every change of text.
        return false;
    }
}
