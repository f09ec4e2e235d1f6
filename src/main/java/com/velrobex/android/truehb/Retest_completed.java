/*
 * Downloads the logged-in user's patients from the server and lists them with a search filter.
 * When a network is reported, it posts a form request through the shared Volley queue and shows a
 * non-cancelable progress dialog; with no network it shows a message and closes. A body of "1"
 * means no patients and closes the screen. Any other body is parsed as a JSON array of Patient
 * rows shown through a PatientAdapter. Each response path, success or error, dismisses the
 * progress dialog.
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

import com.velrobex.android.truehb.adapter.PatientAdapter;
import com.velrobex.android.truehb.model.Patient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Retest_completed extends AppCompatActivity implements SearchView.OnQueryTextListener{
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        // nothing to filter when no list has loaded
        if (adapter == null) {
            return true;
        }
        // An empty query resets the adapter filter so every row shows again, and it clears the
        // ListView's own text filter, which fetchPatients enables.
        if (TextUtils.isEmpty(query)) {
            adapter.getFilter().filter("");
            listView.clearTextFilter();
        } else {
            adapter.getFilter().filter(query);
        }
        return true;
    }


    //url used to get all patients of the logged-in user
    public static final String PATIENT_DETAILS_URL = MainActivity.serverUrl+"patientTrackingApp_PatientDetails.php";

    /**
     * Created once in onCreate and only appended to by the single fetch made there.
     */
    ArrayList<Patient> patients;
    PatientAdapter adapter;
    ListView listView;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    ProgressDialog progressDialog;
    SharedPreferences prefs;



    /**
     * Shows the dialog and queues the request, then returns. Volley sends the request in the
     * background and runs the callbacks on the main thread, where the views are touched.
     */
    void fetchPatients(){

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                PATIENT_DETAILS_URL , //used to get patients url

                new Response.Listener<String>() {             //listener used in operations/success responce cases

                    @Override
                    public void onResponse(String response) {        //gets json obj, used if operation is completed successfully

                        // The empty result is checked before parsing, because "1" is not a JSON
                        // array and would otherwise land in the parse-failure branch with a
                        // different outcome.
                        if (response.equals("1")){  //if no set of patients exists

                            Toast.makeText(getApplicationContext(),"No Data Found", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                            finish();
                        }

                        else {      //if set of patients exists
                            try {
                                JSONArray array = new JSONArray(response);
                                for(int i = 0 ; i < array.length() ; i++)
                                {
                                    JSONObject obj = array.getJSONObject(i);
                                    // Each element must have patient_id, name, hb and mobile. A
                                    // missing key throws and stops the loop, and the list is left
                                    // unshown with a message.
                                    patients.add(new Patient(obj.getString("patient_id"), obj.getString("name"), obj.getString("hb"), obj.getString("mobile")));
                                    //add    patient_id/ , name  , Hb , mobile
                                }
                                progressDialog.dismiss();
                                // The adapter exists only after every element parsed. After a
                                // parse failure it stays null, which the null check in
                                // onQueryTextChange allows for.
                                adapter =new PatientAdapter(Retest_completed.this, R.layout.manual_tracking_adapter, patients);
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                                //this code enables search bar in list
                                listView.setTextFilterEnabled(true);

                            }
                            catch (Exception e){
                                // Also reached when the body is not a JSON array at all, for
                                // example server error text; the screen stays open with nothing
                                // listed.
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(),"No Data Found", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                },new Response.ErrorListener() {                       // listener used in error cases

                    @Override
                    public void onErrorResponse(VolleyError error) {       //used if the operation fails

                        // A network or HTTP failure leaves the screen open with an empty list.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(),"try again", Toast.LENGTH_LONG).show();
                    }
                }){

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // Sent as POST form fields. The user value comes from the "userdata" preferences
                // and falls back to "NA" when no username is saved.
                params.put("my_fun","4");
                params.put("user", prefs.getString("username","NA"));
                return params;
            }

        };

        VolleySingleton.getInstance(Retest_completed.this). addToRequestQueue(stringRequest);
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still being set up counts as available, so the request can still
        // fail and reach the error listener.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }//checks whether the internet connection is available

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retest_completed);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView)findViewById(R.id.listRetestCompleted);
        patients = new ArrayList<>();

        // Must be set before fetchPatients, because getParams reads it when the request is sent.
        prefs = this.getSharedPreferences("userdata", Context.MODE_PRIVATE);

        // Built before the fetch, since fetchPatients shows it straight away and every callback
        // dismisses it.
        progressDialog= new ProgressDialog(Retest_completed.this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);

        if(isNetworkAvailable())fetchPatients();

        else{
            Toast.makeText(getApplicationContext(),"Internet not available, check connection", Toast.LENGTH_LONG).show();
            finish();
        }


    }

    /**
     * Same search setup as the other list screens: app_bar_search must be a SearchView, and query
     * changes come to this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_details, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener( this);

        return true;
    }
}
