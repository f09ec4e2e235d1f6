/*
 * Reads per-date test counts from the local database and lists them through a DateCountAdapter.
 * The action bar's search box filters that adapter as the user types. If reading or setting up the
 * list throws, the screen stays open with an empty list and no message.
 */
package com.velrobex.android.truehb;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrobex.android.truehb.adapter.DateCountAdapter;
import com.velrobex.android.truehb.model.PatientRecord;

import java.util.ArrayList;

public class Total_Test_Count extends AppCompatActivity implements SearchView.OnQueryTextListener{
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Filters the adapter built in onCreate; the field stays null when that setup threw.
        adapter.getFilter().filter(newText);
        return true;

    }

    ListView listView;
    PatientDbHelper dbHelper;
    ArrayList <PatientRecord>  testCounts;
    DateCountAdapter adapter;
    private SearchView searchView;
    private MenuItem searchMenuItem;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total__test__count);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView=(ListView)findViewById(R.id.patient_list);
        dbHelper = new PatientDbHelper(this);


        // Any exception from the database read or adapter creation is dropped here, leaving the
        // list empty.
        try {
            testCounts = dbHelper.getPatientCountsByDate();

            // The adapter gets the application context, not the activity.
            adapter = new DateCountAdapter(getApplicationContext(), R.layout.total_test_count_adapter, testCounts);
            listView.setAdapter(adapter);

        } catch (Exception e) {

        }
    }

    /**
     * The patient_details menu must hold app_bar_search with a SearchView action view; query
     * changes come to this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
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
