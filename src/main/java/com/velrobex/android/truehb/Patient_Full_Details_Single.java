/*
 * Displays every stored test for one patient, identified by the mobile number and date of birth
 * passed in the starting intent. loadTests queries those records into tests and builds a parallel
 * list of "Test Date : ..." labels for the spinner, so spinner position i always refers to
 * tests.get(i). Choosing an entry copies each field of that record into its TextView, with the
 * server status flag turned into a readable sentence.
 */
package com.velrobex.android.truehb;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrobex.android.truehb.model.PatientRecord;

import java.util.ArrayList;

public class Patient_Full_Details_Single extends AppCompatActivity {
    PatientDbHelper dbHelper;
    TextView testIdView,nameView, mobileView, ageView, genderView, placeView,
            aadharView, hbView, dateView, timeView, heightView,
            weightView, pallorView, pregnantView, dobView,
            systolicView, diastolicView, userView, trackingStatusView,
            rchPortalView, healthWorkerCategoryView, districtView,
            healthBlockView, parentInstitutionView, subcentreView, serverStatusView;

    Spinner testSpinner;
    /**
     * Spinner labels, built in the same loop order as tests so that the indices of the two lists
     * line up.
     */
    ArrayList <String> testDates;
    /**
     * Records for the patient, set by loadTests; it stays null if the query throws, and then no
     * selection can occur because the spinner has no adapter.
     */
    ArrayList <PatientRecord> tests;
    /**
     * Key of the patient, taken from the intent extras and handed unchanged to the database query.
     */
    String patientMobile, patientDob;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient__full__details__single);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        testDates=new ArrayList<>();
        // Both extras are null when the caller found no matching record, and the lookup then fails.
        patientMobile=getIntent().getStringExtra("mobile");
        patientDob=getIntent().getStringExtra("dob");
        dbHelper=new PatientDbHelper(this);
        testSpinner=findViewById(R.id.spinTest);
        testIdView=findViewById(R.id.test_id);
        nameView = findViewById(R.id.name);
        mobileView = findViewById(R.id.mobile);
        ageView = findViewById(R.id.age);
        genderView = findViewById(R.id.gender);
        placeView = findViewById(R.id.place);
        aadharView = findViewById(R.id.aadhar);
        hbView = findViewById(R.id.hb);
        dateView = findViewById(R.id.date);
        timeView = findViewById(R.id.time);
        heightView = findViewById(R.id.height);
        weightView = findViewById(R.id.weight);
        pallorView = findViewById(R.id.pallor);
        pregnantView = findViewById(R.id.pregnant);
        dobView = findViewById(R.id.dob);
        systolicView = findViewById(R.id.systolic_blood_pressure);
        diastolicView = findViewById(R.id.diastolic_blood_pressure);
        userView = findViewById(R.id.user);
        trackingStatusView = findViewById(R.id.tracking_status);
        rchPortalView = findViewById(R.id.rch_portal);
        healthWorkerCategoryView = findViewById(R.id.healthWorkerCategory);
        districtView = findViewById(R.id.district);
        healthBlockView = findViewById(R.id.health_block);
        parentInstitutionView = findViewById(R.id.parent_institution);
        subcentreView = findViewById(R.id.subcentre);
        serverStatusView = findViewById(R.id.server_status);
        // Runs after every view is looked up but before the listener is set; the text fields are
        // filled only from the selection callback below.
        loadTests();
        testSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each call reads tests.get(position), where position is the spinner index, so the
                // third label maps to tests.get(2). Concatenating with an empty string gives
                // setText text rather than the raw id value.
                testIdView.setText(""+tests.get(position).getTestId());
                nameView.setText(tests.get(position).getName());
                mobileView.setText(tests.get(position).getMobile());
                ageView.setText(tests.get(position).getAge());
                genderView.setText(tests.get(position).getGender());
                placeView.setText(tests.get(position).getPlace());
                aadharView.setText(tests.get(position).getAadhar());
                hbView.setText(tests.get(position).getHb());
                dateView.setText(tests.get(position).getDate());
                timeView.setText(tests.get(position).getTime());
                heightView.setText(tests.get(position).getHeight());
                weightView.setText(tests.get(position).getWeight());
                pallorView.setText(tests.get(position).getPallor());
                pregnantView.setText(tests.get(position).getPregnant());
                dobView.setText(tests.get(position).getDob());
                systolicView.setText(tests.get(position).getSystolic());
                diastolicView.setText(tests.get(position).getDiastolic());
                userView.setText(tests.get(position).getUser());
                trackingStatusView.setText(tests.get(position).getTrackingStatus());
                // Only the exact string "1" counts as uploaded; any other value, such as "0",
                // shows the not-updated message.
                if(tests.get(position).getServerStatus().equals("1"))
                    serverStatusView.setText("Updated to Server");
                else
                    serverStatusView.setText("Not Updated to Server");
                rchPortalView.setText(tests.get(position).getRchPortal());
                healthWorkerCategoryView.setText(tests.get(position).getHealthWorkerCategory());
                districtView.setText(tests.get(position).getDistrict());
                healthBlockView.setText(tests.get(position).getHealthBlock());
                parentInstitutionView.setText(tests.get(position).getParentInstitution());
                subcentreView.setText(tests.get(position).getSubcentre());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * testDates is never cleared, so this runs once per onCreate. If the query throws, the spinner
     * gets no adapter, all views stay empty and a toast asks to try again.
     */
    void loadTests(){

        try{

            // Replaces tests with the query result; the loop below then derives one label per
            // record in the same order.
            tests=dbHelper.getPatientsByMobileAndDob(patientMobile,patientDob);

            for(PatientRecord p:tests){
                // Label text only; the spinner never holds the record itself, so lookups go
                // through the shared index.
                testDates.add("Test Date : "+p.getDate());
            }
            // With no separate dropdown resource set, this one layout serves both the closed
            // spinner and its open list.
            ArrayAdapter<String> adapter=new ArrayAdapter<String>(Patient_Full_Details_Single.this,R.layout.support_simple_spinner_dropdown_item,testDates);
            testSpinner.setAdapter(adapter);
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(),"try again",Toast.LENGTH_LONG).show();
        }
    }
}
