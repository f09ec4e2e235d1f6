/*
 * Lists the logged-in user's patients fetched from the server and lets the user filter them and
 * open one in the tracking calendar. onCreate finishes at once when there is no network; otherwise
 * loadPatients posts the request. On a JSON array reply it builds the list adapter from the parsed
 * patients. A tap looks up the tapped row's patient id in the patients list and passes that
 * patient's id and name on. The action-bar search view forwards typed text to the adapter's filter
 * once the adapter exists.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class Manual_Patient_Tracking extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Built once when the class loads, from whatever MainActivity.serverUrl holds at that moment.
     */
    public static final String patientsUrl = MainActivity.serverUrl + "show_all_patient_medicine_details.php";

    ListView patientListView;
    ArrayList<Patient> patients;
    /**
     * Null until a reply has been parsed; onQueryTextChange relies on that.
     */
    PatientAdapter adapter;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    SharedPreferences userPrefs;
    ProgressDialog progressDialog;

    /**
     * Sends my_fun=4 and the stored username; the progress dialog is shown first, and every branch
     * of both callbacks dismisses it.
     */
    void loadPatients() {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, patientsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // A bare 1 is the server's no-data answer, and the screen closes since
                        // there is nothing to show.
                        if (response.equals("1")) {
                            Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                            finish();
                        } else {
                            try {
                                // A non-array body, or an element lacking one of the four keys,
                                // throws here and the catch shows No Data Found while the screen
                                // stays open. Patients parsed before the failure stay in the list,
                                // but no adapter is set.
                                JSONArray array = new JSONArray(response);

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);

                                    patients.add(new Patient(
                                            object.getString("patient_id"),
                                            object.getString("name"),
                                            object.getString("hb"),
                                            object.getString("mobile")
                                    ));
                                }
                                progressDialog.dismiss();
                                // The adapter is created only after every element has parsed, over
                                // the same patients list the click handler searches.
                                adapter = new PatientAdapter(Manual_Patient_Tracking.this, R.layout.manual_tracking_adapter, patients);
                                patientListView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                patientListView.setTextFilterEnabled(true);
                            } catch (Exception e) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("my_fun", "4");
                // Falls back to NA when no username is stored in userdata.
                params.put("user", userPrefs.getString("username", "NA"));
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual__patient__tracking);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userPrefs = getSharedPreferences("userdata", Context.MODE_PRIVATE);
        patientListView = (ListView) findViewById(R.id.patient_list);
        patients = new ArrayList<>();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);
        if (isNetworkAvailable()) {
            loadPatients();
            patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The match uses the id text shown in the tapped row, not its position, so it
                    // finds the right patient even when the list is filtered.
                    TextView t = (TextView) view.findViewById(R.id.textpatientid);
                    Intent i = new Intent(getApplicationContext(), Manual_Tracking_Calander.class);
                    String val = t.getText().toString();
                    for (int j = 0; j < patients.size(); j++) {
                        // getPatientId is turned into a string for the comparison and the first
                        // match wins; with no match the calendar opens with no extras.
                        if (val.equals("" + patients.get(j).getPatientId())) {

                            i.putExtra("patient_id", patients.get(j).getPatientId());
                            i.putExtra("name", patients.get(j).getName());

                            break;
                        }
                    }
                    startActivity(i);
                }
            });
        } else {
            // Without a network nothing is requested and the screen closes immediately.
            Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_details, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.app_bar_search);
        // The search view takes its searchable configuration from this activity's component, shows
        // a submit button and sends text changes to this activity.
        searchView = (SearchView) searchMenuItem.getActionView();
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
        // An empty query resets the adapter's filter with an empty string and also clears the
        // list's own text filter.
        if (TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter("");
            patientListView.clearTextFilter();
        } else {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry out its default submit handling; filtering
        // happens only on text changes.
        return false;
    }
}
