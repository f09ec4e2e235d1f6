/*
 * Builds and edits the retest list kept in the local database. On start it reads every stored test
 * record and keeps those whose date has passed the cutoff. It stores each of these as a retest
 * entry with the default call status, test status and remark, then lists the pending retests read
 * back from the database. Tapping a row opens a dialog for that record's statuses and remark, and
 * Submit writes the change and reloads the list. The search box filters whatever adapter
 * reloadList last built.
 */
package com.velrobex.android.truehb;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velrobex.android.truehb.adapter.TestResultAdapter;
import com.velrobex.android.truehb.model.TestRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Retest_Schedule extends AppCompatActivity implements SearchView.OnQueryTextListener{
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, so only typing
        // filters the list.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // This reads the adapter field, which reloadList replaces, so the filter acts on the
        // latest list; text typed before a reload is not reapplied to the new adapter.
        adapter.getFilter().filter(query);
        return true;
    }


    ArrayList<TestRecord> allRetests;
    ListView listView;
    ArrayList<TestRecord> dueRetests;
    ArrayList<TestRecord> displayedRetests;
    PatientDbHelper dbHelper;
    TestResultAdapter adapter;

    /**
     * Shared by both writes: updateDueRecords inserts with these values, and the Submit handler
     * overwrites them before each update. Because onCreate runs before any row can be tapped,
     * inserts made there use the starting values "NA", "NO", "NO".
     */
    String remark="NA",callDone="NO",testDone="NO";



    View dialogView;
    CheckBox testDoneCheckBox , callDoneCheckBox;
    EditText remarkEditText;
    private SearchView searchView;
    private MenuItem menuSearchItem;

    /**
     * Rebuilds the dialog and its views on every call, so the Submit listener reads the boxes of
     * the dialog just shown. A saved status other than exactly "YES" leaves its box as the layout
     * sets it.
     */
    void showEditDialog(final String testId, final String savedRemark, final String testDoneStatus , final String callDoneStatus)
    {
        dialogView = getLayoutInflater().inflate(R.layout.custom_alert_dialog_retest_patient, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Retest_Schedule.this);

        remarkEditText = (EditText) dialogView.findViewById(R.id.editRemark);
        testDoneCheckBox = (CheckBox)dialogView.findViewById(R.id.rBtnTestDone);
        callDoneCheckBox = (CheckBox)dialogView.findViewById(R.id.rBtnCallDone);

        remarkEditText.setText(savedRemark);
        if(testDoneStatus.equals("YES")) testDoneCheckBox.setChecked(true);
        if(callDoneStatus.equals("YES")) callDoneCheckBox.setChecked(true);



        // Back presses and outside taps cannot close the dialog, so it ends only through Submit or
        // Cancel.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if(testDoneCheckBox.isChecked())testDone="YES";
                else testDone="NO";

                if(callDoneCheckBox.isChecked())callDone="YES";
                else callDone="NO";

                // An empty remark is stored as "NA", the same value new entries get, so the dialog
                // reopens showing "NA" rather than a blank field.
                remark = remarkEditText.getText().toString().isEmpty()?"NA":remarkEditText.getText().toString();

                // When the update reports false, the list is not reloaded and the rows keep their
                // earlier values.
                final boolean result = dbHelper.updateRetestStatus(testId,callDone,testDone,remark);
                if(result)
                    reloadList();
                else
                    Toast.makeText(getApplicationContext() , "data not updated", Toast.LENGTH_LONG).show();
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Splits a "year-month-day" string on "-" and keeps the current time of day. The month number
     * counts from 1 and Calendar.MONTH from 0, so 1 is taken off. Fewer than three parts or a
     * non-numeric part throws.
     */
    long parseDateToMillis(String date)
    {
        //returns total milliseconds from epoch time to given date

        String dateArray[] = date.split("-");
        // The instance carries the current time of day and the default time zone. The calendar is
        // lenient by default, so an out-of-range day rolls over instead of throwing: day part 31
        // with month part 6 gives the first day of the seventh month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateArray[2]));
        calendar.set(Calendar.MONTH,Integer.parseInt(dateArray[1]) - 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(dateArray[0]));
        return calendar.getTimeInMillis() ;
    }

    /**
     * Inserts every record gathered in dueRetests as a retest entry and then reloads the list. The
     * value returned is the last insert's result, and false when nothing was due.
     */
    boolean updateDueRecords()
    {
        boolean res=false;
        for(int i=0; i<dueRetests.size();i++)
        {
            //insert each due record as a retest entry
            res= dbHelper.insertRetestPatient(dueRetests.get(i).getTestId(), dueRetests.get(i).getName(), dueRetests.get(i).getMobile(), dueRetests.get(i).getHb(), dueRetests.get(i).getDate(), callDone ,  testDone, remark);
        }
        // The reload runs whatever the inserts returned, so the screen always shows what the
        // database now holds as pending.
        reloadList();
        return res;
    }

    /**
     * Swaps in a fresh pending list from the database behind a new adapter. Clearing the old list
     * first empties the list the previous adapter was showing.
     */
    void reloadList()
    {
        if(displayedRetests!=null)
            displayedRetests.clear();
        displayedRetests= dbHelper.getPendingRetests();
        // A null list from the helper ends the screen with a message.
        if(displayedRetests==null)
        {
            Toast.makeText(getApplicationContext(),"No data found", Toast.LENGTH_LONG).show();
            finish();
        }
        adapter= new TestResultAdapter(Retest_Schedule.this, R.layout.retest_schedule_adapter, displayedRetests);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * The helper, both lists and the ListView must exist before the scan, because updateDueRecords
     * and reloadList use all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retest__schedule);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = new PatientDbHelper(this);

        listView= (ListView)findViewById(R.id.listRetestSchedule);
        dueRetests = new ArrayList<>();
        displayedRetests = new ArrayList<>();


        // today's date moved back 54 days
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        int currentDay = c.get(Calendar.DAY_OF_MONTH);
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH);
        // This instance already holds the current moment; copying the date fields from c keeps its
        // time of day, which the comparison with parseDateToMillis depends on.
        Calendar retestCutoff = Calendar.getInstance();

        retestCutoff.set(Calendar.DAY_OF_MONTH, currentDay);
        retestCutoff.set(Calendar.MONTH, currentMonth);
        retestCutoff.set(Calendar.YEAR, currentYear);
        // The cutoff is 54 days before now and a record is due when it lies before it, so a record
        // is due once its date is at least 55 days old (parseDateToMillis takes the time of day a
        // moment later, so a record exactly 55 days back is not missed by milliseconds).
        retestCutoff.add(Calendar.DAY_OF_YEAR , -54);

        //pick all records from db
        try {

            // A failure here, including a null list reaching size(), skips the scan and goes to
            // the outer catch.
            allRetests=dbHelper.getPatients();

            //comparison with all records
            for(int i = 0 ; i < allRetests.size() ; i++)
            {
                // A malformed test date throws; that record is skipped with a message and the scan
                // goes on.
                try {
                    if(parseDateToMillis(allRetests.get(i).getDate()) < retestCutoff.getTimeInMillis())
                    {
                        dueRetests.add(allRetests.get(i));
                    }
                } catch (RuntimeException e) {
                    Toast.makeText(getApplicationContext(), "data not updated", Toast.LENGTH_LONG).show();
                }
            }

            // Inserting starts only after the whole scan, so every qualifying record is stored in
            // one pass.
            updateDueRecords();

        }
        catch (Exception e){
            // reading or storing the records failed: the entries already stored are still listed
            Toast.makeText(getApplicationContext(), "data not updated", Toast.LENGTH_LONG).show();
            reloadList();
        }


        // The row is matched by the test id shown in its text view rather than by position, so a
        // tap still finds the right record in a filtered list. The first record with that id wins.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView t = (TextView)view.findViewById(R.id.texttestid);
                String selectedId = t.getText().toString();

                for(int i =0;i<displayedRetests.size();i++)
                {
                    // Concatenating with "" turns the id into text so it can be compared with the
                    // displayed string.
                    if(selectedId.equals("" + displayedRetests.get(i).getTestId()))
                    {
                        showEditDialog(displayedRetests.get(i).getTestId(), displayedRetests.get(i).getRemark(), displayedRetests.get(i).getTestDoneStatus(), displayedRetests.get(i).getCallDoneStatus());
                        break;
                    }
                }
            }
        });

    }


    /**
     * The patient_details menu must hold an item app_bar_search whose action view is a SearchView.
     * The SearchManager supplies this activity's searchable info, and the activity itself receives
     * the query changes.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_details, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        menuSearchItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) menuSearchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener( this);

        return true;
    }

}
