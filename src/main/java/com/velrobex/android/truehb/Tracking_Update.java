/*
 * Shows the patients that the database helper reports as pending in a searchable list and hands
 * the chosen one on to Otp_Verification. onCreate loads the records. With none it shows a toast
 * and closes the screen; otherwise it binds them through TestHbAdapter. A row tap looks the record
 * up again by the test id shown in that row, passes it as the "testid" extra and finishes this
 * screen. Each change in the action-bar search text is fed to the adapter's filter.
 */
package com.velrobex.android.truehb;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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

import com.velrobex.android.truehb.adapter.TestHbAdapter;
import com.velrobex.android.truehb.model.PatientRecord;

import java.util.ArrayList;

public class Tracking_Update extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Shared by the adapter and the click handler, which scans it to resolve a tapped row.
     */
    ArrayList<PatientRecord> patients;
    ListView patientList;
    TestHbAdapter adapter;
    private SearchView searchView;
    private MenuItem searchMenuItem;
PatientDbHelper dbHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking__update);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
patientList=(ListView)findViewById(R.id.list1);
        dbHelper=new PatientDbHelper(Tracking_Update.this);
        try {
            patients=dbHelper.getPendingPatients();
        }
        catch (Exception e){

        }
        // With no pending records there is nothing to show, so the toast is raised and finish()
        // closes the screen; the adapter is never created on this path.
        if (patients.size() == 0) {
            Toast.makeText(getApplicationContext(), "Data Not Found", Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            adapter = new TestHbAdapter(Tracking_Update.this, R.layout.tracking_update_adapter, patients);
            patientList.setAdapter(adapter);
            patientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    Intent intent=new Intent(Tracking_Update.this, Otp_Verification.class);
                    // The id is read from the tapped row's own text view and compared as a string
                    // with each record's test id, so the lookup does not depend on the row's
                    // position. If nothing matches, the intent still starts, only without the
                    // "testid" extra.
                    TextView test_id=(TextView)v.findViewById(R.id.texttestid);
                    String tid=test_id.getText().toString();
                    for(int i = 0; i< patients.size(); i++){
                        String testId=""+ patients.get(i).getTestId();
                        if(tid.equals(testId)){

                            intent.putExtra("testid",patients.get(i).getTestId());
                            break;
                        }
                    }
                    // finish() takes this list off the back stack, so leaving Otp_Verification
                    // does not return here.
                    Tracking_Update.this.startActivity(intent);
                    Tracking_Update.this.finish();

                }
            });
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.patient_details,menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);


        return true;
    }


    @Override
    public boolean onQueryTextSubmit(String s) {

        // Returning false leaves submit handling to the SearchView's default action; filtering
        // already happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        return true;
    }
}
