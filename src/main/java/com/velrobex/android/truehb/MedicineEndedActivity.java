/*
 * Loads a list of patients from the server for the username stored in the userdata preferences. It
 * shows them in a ListView with a search box in the action bar. onCreate prepares the list,
 * preferences and progress dialog, then calls loadPatients once if a network is up, and otherwise
 * finishes. loadPatients builds the PatientAdapter only after a successful parse, and
 * onQueryTextChange filters through that adapter, so searching does nothing until the load
 * completes.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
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

import com.velrobex.android.truehb.adapter.PatientAdapter;
import com.velrobex.android.truehb.model.Patient;

public class MedicineEndedActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    ListView listView;
    /**
     * Filled only by loadPatients and never cleared, which holds because loadPatients runs once,
     * from onCreate.
     */
    ArrayList<Patient> patients;
    /**
     * Null until the first successful response; onQueryTextChange relies on that to skip
     * filtering.
     */
    PatientAdapter adapter;
    private SearchView searchView;
    SharedPreferences userPrefs;
    private MenuItem searchMenuItem;
    ProgressDialog progressDialog;
    public static final String patientDetailsUrl = MainActivity.serverUrl + "patientTrackingApp_PatientDetails.php";


    /**
     * Posts the stored username and expects either the body 1, handled as no data, or a JSON array
     * of patient objects. On no data the activity closes. On a parse failure it stays open with
     * the rows added before the failure and no adapter, so the list shows nothing.
     */
    void loadPatients() {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, patientDetailsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("1")) {
                    Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    finish();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // converting json array to model object
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject patient = jsonArray.getJSONObject(i);
                            // model obj param - patient id , name , hb , mobile
                            patients.add(new Patient(patient.getString("patient_id"), patient.getString("name"), patient.getString("hb"), patient.getString("mobile")));
                        }
                        progressDialog.dismiss();

                        // adapter object
                        adapter = new PatientAdapter(MedicineEndedActivity.this, R.layout.manual_tracking_adapter, patients);
                        // The adapter holds the whole list and does the filtering through its
                        // Filter; enabling the text filter lets onQueryTextChange clear it on the
                        // ListView later.
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        listView.setTextFilterEnabled(true);

                    } catch (Exception e) {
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
                Map<String, String> params = new HashMap<>();
                params.put("my_fun", "5");
                // Falls back to the text NA when no username is stored, so the request is still
                // sent.
                params.put("user", userPrefs.getString("username", "NA"));
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(request);

    }

    boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    } // end of network check function

    /**
     * The preferences and list are set up before loadPatients because its getParams reads
     * userPrefs and its response appends to patients.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_ended);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.listMedicineEnded);

        patients = new ArrayList<>();
        userPrefs = getSharedPreferences("userdata",MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);

        if (isNetworkAvailable()) {
            loadPatients();
        } else {
            Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * Connects the search action view to this activity's searchable configuration and routes every
     * text change to onQueryTextChange.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_details, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * Empty text resets the adapter filter and clears the list's text filter; any other text goes
     * straight to the adapter filter. Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // nothing to filter until the list has been loaded
        if (adapter == null) {
            return true;
        }
        if (TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter("");
            listView.clearTextFilter();
        } else {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    /**
     * Returning false leaves a submit to SearchView's default handling, which uses the searchable
     * configuration set in onCreateOptionsMenu.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }




}
