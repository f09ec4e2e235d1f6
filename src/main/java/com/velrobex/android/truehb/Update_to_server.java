/*
 * Lists the patients whose records the database helper reports as unsynced, decrypting the stored
 * name and Hb value for display. onCreate walks the cursor once and builds a Patient from each
 * row's test id, decrypted name, decrypted Hb and date. It binds the result through
 * PatientDateAdapter, or only shows a toast when there are no rows. Changes in the search view's
 * text feed the adapter's filter.
 */
package com.velrobex.android.truehb;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrobex.android.truehb.adapter.PatientDateAdapter;
import com.velrobex.android.truehb.model.Patient;

import java.util.ArrayList;

public class Update_to_server extends AppCompatActivity implements SearchView.OnQueryTextListener {

    PatientDateAdapter adapter;
    ArrayList<Patient> patients;
    ListView patientList;
    CryptoHelper cryptoHelper;

    PatientDbHelper dbHelper;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_to_server);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper=new PatientDbHelper(Update_to_server.this);
        cryptoHelper=new CryptoHelper(this);
        patientList=(ListView)findViewById(R.id.patient_list);

        patients=new ArrayList<>();
        Cursor cursor=dbHelper.getUnsyncedPatientCursor();
        // moveToFirst() is false only for an empty cursor, and that is the one case where no
        // adapter is created.
        if (cursor.moveToFirst()){
            do{
                try {
                    // A row whose decryption or construction throws is skipped silently and the
                    // loop moves on, so the list can be shorter than the cursor. If every row
                    // fails, the adapter is still set, with an empty list.
                    Patient patient=new Patient(cursor.getString(cursor.getColumnIndex("Test_Id")),cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("NAME"))),cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("HB"))),cursor.getString(cursor.getColumnIndex("DATE")));
                    patients.add(patient);
                }catch (Exception e){}
            }while (cursor.moveToNext());

            adapter=new PatientDateAdapter(getApplicationContext(),R.layout.patient_update_to_server_adapter,patients);
            patientList.setAdapter(adapter);
        }
        else{
            Toast.makeText(getApplicationContext(),"No Data Found",Toast.LENGTH_LONG).show();
        }
        // Closed on both branches once every row has been copied into a Patient, so nothing later
        // reads from it.
        cursor.close();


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
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // the adapter is only set when unsynced records exist
        if (adapter == null)
            return true;
        // An empty query filters with "" to bring every row back and also clears any text filter
        // set on the list view itself.
        if (TextUtils.isEmpty(s)) {
            adapter.getFilter().filter("");
            patientList.clearTextFilter();

        } else {
            adapter.getFilter().filter(s);
        }
        return true;
    }
}
