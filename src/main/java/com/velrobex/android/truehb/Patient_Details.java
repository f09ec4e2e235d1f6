/*
 * Shows the test records saved under the current user as a searchable list, and opens a detail
 * page for a patient when a row is tapped. onCreate reads the username from the "userdata"
 * preferences, loads that user's records into patients and binds them through TestAdapter. The
 * action-bar search view sends each text change into the adapter's filter. A tapped row is matched
 * back to patients by its displayed test id, and that record's mobile and date of birth are passed
 * on.
 */
package com.velrobex.android.truehb;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrobex.android.truehb.adapter.TestAdapter;
import com.velrobex.android.truehb.model.PatientRecord;

import java.util.ArrayList;

public class Patient_Details extends AppCompatActivity implements SearchView.OnQueryTextListener{
    PatientDbHelper dbHelper;
    SharedPreferences userPrefs;
    ListView patientList;
    TestAdapter adapter;
    /**
     * Full, unfiltered query result; click handling searches this list, not the adapter's filtered
     * view.
     */
    ArrayList <PatientRecord> patients;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    String username;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient__details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        patientList = findViewById(R.id.list1);
        dbHelper = new PatientDbHelper(this);
        userPrefs=getSharedPreferences("userdata", MODE_PRIVATE);
        username=userPrefs.getString("username","NA");
        try{
            patients=dbHelper.getPatientsByUser(username);
            // The adapter is attached only when at least one record exists; with none, the list
            // stays empty and adapter stays null, which onQueryTextChange guards against.
            if(patients.size()!=0) {
                adapter=new TestAdapter(Patient_Details.this, R.layout.medicine_tracking_adapter,patients);
                patientList.setAdapter(adapter);
            }
            else{
                Toast.makeText(getApplicationContext(),"No Data Found",Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),"try again",Toast.LENGTH_LONG).show();
        }
        patientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent pass_intent=new Intent(Patient_Details.this,Patient_Full_Details_Single.class);
                TextView testIdTV=view.findViewById(R.id.texttestid);
                String  testIdSt=testIdTV.getText().toString();
                // Matching the shown test id against patients keeps the lookup independent of the
                // row's position; for example, a row showing 15 matches the record whose id,
                // turned into text, is "15". If nothing matches, the intent starts without extras.
                for(int i=0;i<patients.size();i++){
                    if(testIdSt.equals(""+patients.get(i).getTestId())){
                        pass_intent.putExtra("mobile",patients.get(i).getMobile());
                        pass_intent.putExtra("dob",patients.get(i).getDob());
                        break;
                    }
                }
                startActivity(pass_intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.patient_details, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry out its default submit action; filtering has
        // already happened on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // the adapter is only set when the user has saved records
        if (adapter != null)
            adapter.getFilter().filter(newText);
        return true;
    }
}
