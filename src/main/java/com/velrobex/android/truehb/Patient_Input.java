/*
 * Collects one patient's details on a single screen, validates them, and passes them to Screen3
 * through the "userdata" SharedPreferences. Picking a date of birth fills the age field and looks
 * up an earlier record by date of birth and mobile in PatientDbHelper, decrypting stored columns
 * with CryptoHelper. The district, health block, institution and subcentre spinners form a
 * cascade: each selection reloads the next spinner's list from the database. While the activity is
 * resumed, a location listener writes a geocoded place into the place field. The options menu
 * offers navigation, a guarded logout, and a sync that posts each unsynced row with Volley and
 * marks the row synced when the server accepts it.
 */
package com.velrobex.android.truehb;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import com.velrobex.android.truehb.model.PatientRecord;

public class Patient_Input extends AppCompatActivity {

    /**
     * Bound in onCreate and read in submit; loadPatientByDob, the date listener and the location
     * listener also write into some of them.
     */
    EditText nameEdit,ageEdit,placeEdit,aadharEdit,dobEdit,heightEdit,weightEdit,systolicEdit,diastolicEdit,mobileEdit,rchPortalEdit;
    /**
     * The four location strings start as "" rather than null, so submit can call equals and
     * isEmpty on them even if no cascade listener has run yet.
     */
    String name,age,place,aadhar,dob,height,weight,pallor,pregnant,systolic,diastolic,mobile,gender,rchPortal,district = "",healthBlock = "",institution = "",subcentre = "",healthWorkerCategory;
    Spinner genderSpinner,districtSpinner,healthBlockSpinner,healthWorkerSpinner,institutionSpinner,subcentreSpinner;
    /**
     * The "userdata" preferences hold the p-prefixed hand-off values written by submit and the
     * "count" value reset in onResume; logout clears the whole file.
     */
    SharedPreferences preferences;
    /**
     * Decrypts the columns stored encrypted: name, aadhar, date of birth, mobile, hb and
     * rch_portal.
     */
    CryptoHelper cryptoHelper;
    CheckBox pallorCheckBox,pregnantCheckBox;
    /**
     * Seed values for the date picker, with month zero-based as in Calendar; onDateSet overwrites
     * them, and its age check compares today's month and day against them.
     */
    private int year, month,day;
    PatientDbHelper databaseHelper;
    /**
     * districts is assigned in onCreate, while the other three start empty so the isEmpty checks
     * in submit work before the cascade has filled them.
     */
    ArrayList<String> districts,healthBlocks = new ArrayList<>(),institutions = new ArrayList<>(),subcentres = new ArrayList<>();
    /**
     * Configured in onCreate as non-cancelable; uploadPatient shows it and each response or error
     * callback dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Non-null only between an onResume that found the GPS provider enabled and the next onPause.
     */
    GpsLocationListener gpsLocationListener;

    public static class ListUtils
    {
        /**
         * Keeps the first occurrence of each value in its original order and returns a new list,
         * so [A, B, A, C] becomes [A, B, C]. Spinner positions then match list indexes one to one.
         * Each contains call scans the list built so far, so the cost grows quadratically with
         * list size.
         */
        public static ArrayList<String>
        removeDuplicates(ArrayList<String> list) {
            ArrayList<String> newList = new ArrayList<String>();
            for (String element : list) {
                if (!newList.contains(element)) {
                    newList.add(element);
                }
            }
            return newList;
        }
    }

    // uploads a patient record to the server and marks it as synced locally
    private void uploadPatient(final PatientRecord record){
        // The dialog is shown before the request is queued, and both the success and the error
        // callbacks dismiss it.
        progressDialog.show();
        // Sends a form-encoded POST to Result_Display.uploadUrl and expects a JSON body with a
        // boolean "error" field.
        StringRequest request = new StringRequest(Request.Method.POST, Result_Display.uploadUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("isue :",response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            Log.d("isue :",response);
                            // Only a response with error false marks the local row "1" through
                            // updateServerStatus, keyed by test id. Any other outcome leaves the
                            // row unsynced, so the next sync sends it again.
                            if (!obj.getBoolean("error")) {
                                databaseHelper.updateServerStatus(record.getTestId(), "1");
                            }
                            progressDialog.dismiss();
                        }catch(Exception e){
                            Log.d("isue :",e.toString());
                            progressDialog.dismiss();
                        }
                    }},new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.d("isue :",error.toString());
                        progressDialog.dismiss();
                    }
                }){

                    @Override
                    protected Map<String,String> getParams(){
                        Map<String,String> params= new HashMap<>();

                        params.put("ptest_id", record.getTestId());
                        params.put("pname", record.getName());
                        params.put("pmobile", record.getMobile());
                        params.put("page", record.getAge());
                        params.put("pgender", record.getGender());
                        params.put("pplace", record.getPlace());
                        params.put("paadhar_no", record.getAadhar());
                        params.put("phb", record.getHb());
                        params.put("pdate", record.getDate());
                        params.put("ptime", record.getTime());
                        params.put("pheight", record.getHeight());
                        params.put("pweight", record.getWeight());
                        params.put("ppallor", record.getPallor());
                        params.put("ppregnant", record.getPregnant());
                        params.put("pdob", record.getDob());
                        params.put("psystolic_blood_pressure", record.getSystolic());
                        params.put("pdiastolic_blood_pressure", record.getDiastolic());
                        params.put("puser", record.getUser());
                        params.put("ptracking_status", record.getTrackingStatus());
                        params.put("ppserver_status", "1");

                        params.put("prch_portal", record.getRchPortal());
                        params.put("health_worker_category", record.getHealthWorkerCategory());
                        params.put("pdistrict", record.getDistrict());
                        params.put("phealth_block", record.getHealthBlock());
                        params.put("pparent_institution", record.getParentInstitution());
                        params.put("psubcentre", record.getSubcentre());

                        return params;
                    }
                };
        // Requests go through the shared queue from VolleySingleton, so they run asynchronously
        // and this method returns before any reply arrives.
        VolleySingleton.getInstance(this).addToRequestQueue(request);


    }

    //method to hide keyboard
    void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus, and then there is no keyboard
        // window to hide.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // To load the patient name , weight , height , gender , pallor , pregnancy , aadhar number on selecting the date of birth
    void loadPatientByDob(){
        try {
            // Only the first matching row is used, and it is read by fixed column positions: 1
            // name, 4 gender, 6 height, 7 weight, 8 aadhar, 9 pallor, 10 pregnant, 20 rch_portal.
            // These numbers must follow the table's column order.
            Cursor cursor = databaseHelper.getPatientCursorByDobMobile(dobEdit.getText().toString(),mobileEdit.getText().toString());
            if (cursor.moveToNext()) {
                // Name, aadhar and rch_portal are stored encrypted and are decrypted here; height,
                // weight, gender and the YES/NO flags are stored as plain text.
                nameEdit.setText(cryptoHelper.decrypt(cursor.getString(1)));
                weightEdit.setText(cursor.getString(7));
                heightEdit.setText(cursor.getString(6));
                // The stored gender sets the spinner position: "Male" gives 1, "Female" gives 2,
                // and any other value gives 3.
                if (cursor.getString(4).equals("Male")) {
                    genderSpinner.setSelection(1);
                } else if (cursor.getString(4).equals("Female")) {
                    genderSpinner.setSelection(2);
                    // The pregnancy flag and the rch_portal value are restored only for a Female
                    // record.
                    if (cursor.getString(10).equals("YES")) {
                        pregnantCheckBox.setChecked(true);
                    }
                    // "NA" is what submit stores for an empty optional field, so it is left out of
                    // the form instead of being shown.
                    if(!cryptoHelper.decrypt(cursor.getString(20)).equals("NA")){
                        rchPortalEdit.setText(cryptoHelper.decrypt(cursor.getString(20)));
                    }
                } else {
                    genderSpinner.setSelection(3);
                }
                // The checkboxes are only ever set to checked here, so a box that is already
                // checked stays checked when the stored value is "NO".
                if (cursor.getString(9).equals("YES")) {
                    pallorCheckBox.setChecked(true);
                }
                if(!cryptoHelper.decrypt(cursor.getString(8)).equals("NA")){
                    aadharEdit.setText(cryptoHelper.decrypt(cursor.getString(8)));
                }
            }
            // Any exception, including a decryption failure, is swallowed, and fields filled
            // before it keep their new values.
            cursor.close();
        }
        catch(Exception e){}
    }

    // To store device imei number
    void storeImei() {
        // The id is stored only when READ_PHONE_STATE is already granted; otherwise nothing is
        // written. It goes into the separate "kerala_data" file, which logout does not clear.
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String imeiNumber = tManager.getDeviceId();
            SharedPreferences sharedPreferences = getSharedPreferences("kerala_data", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("imei_number", imeiNumber);
            editor.commit();
        }
    }

    // to check nework and data connection is available
    boolean isNetworkAvailable() {
        // Returns true for an active network that is connected or still connecting; whether the
        // server can actually be reached is not checked.
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // method to upload unsynced data to server
    void syncData() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Without a network, nothing is read and only a toast is shown.
        if (isNetworkAvailable()) {
            // Each unsynced row becomes one PatientRecord and one queued upload, and all uploads
            // run at the same time. An empty cursor shows "Data synced with server" instead.
            Cursor cursor = databaseHelper.getUnsyncedPatientCursor();
            if (cursor.moveToFirst()) {
                do {
                    // The try covers a single row: a decryption failure, or a missing column that
                    // makes getColumnIndex return -1, shows "try again" and the loop moves on to
                    // the next row.
                    try {
                        // Columns are looked up by name here, unlike the fixed positions in
                        // loadPatientByDob. The argument order must match the PatientRecord
                        // constructor, and the first argument is always 0.
                        this.uploadPatient(new PatientRecord(0,
                                cursor.getString(cursor.getColumnIndex("Test_Id")),
                                cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("NAME"))),
                                cursor.getString(cursor.getColumnIndex("AGE")),
                                cursor.getString(cursor.getColumnIndex("PLACE")),
                                cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("AADHAR"))),
                                cursor.getString(cursor.getColumnIndex("GENDER")),
                                cursor.getString(cursor.getColumnIndex("HEIGHT")),
                                cursor.getString(cursor.getColumnIndex("WEIGHT")),
                                cursor.getString(cursor.getColumnIndex("PALLOR")),
                                cursor.getString(cursor.getColumnIndex("PREGNANT")),
                                cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("DOB"))),
                                cursor.getString(cursor.getColumnIndex("Systolic_Blood_Pressure")),
                                cursor.getString(cursor.getColumnIndex("Diastolic_Blood_Pressure")),
                                cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("MOBILE"))),
                                cursor.getString(cursor.getColumnIndex("USER")),
                                cursor.getString(cursor.getColumnIndex("TRACKING_STATUS")),
                                cursor.getString(cursor.getColumnIndex("DATE")),
                                cursor.getString(cursor.getColumnIndex("TIME")),
                                cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("HB"))),
                                cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("rch_portal"))),
                                cursor.getString(cursor.getColumnIndex("health_worker_category")),
                                cursor.getString(cursor.getColumnIndex("district")),
                                cursor.getString(cursor.getColumnIndex("health_block")),
                                cursor.getString(cursor.getColumnIndex("parent_institution")),
                                cursor.getString(cursor.getColumnIndex("subcentre"))));
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
                    }
                } while (cursor.moveToNext());
            }
            else {
                Toast.makeText(getApplicationContext(), "Data synced with server", Toast.LENGTH_LONG).show();
            }
            // Each record has already copied its values, so closing the cursor before the uploads
            // finish does not affect them.
            cursor.close();
        }
        else{
            Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
        }
    }

    // class to get user location
    class GpsLocationListener implements LocationListener {
        /**
         * Held for the Geocoder built in onLocationChanged.
         */
        Context context;
        LocationManager locationManager;
        GpsLocationListener(Context context) {
            try {
                this.context = context;
                // This calls the enclosing activity's getSystemService, not the stored context's.
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Asks the network provider for updates at most every 5000 ms and every 1 m of
                // movement, even though onResume checks the GPS provider before creating this
                // listener. If location permission is missing, the SecurityException is swallowed
                // and no updates arrive, but locationManager is already set by then, so onPause
                // can still call removeUpdates on it.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, this);
            } catch (SecurityException ignored) {
            }
        }
        @Override
        public void onLocationChanged(Location location) {
            try {
                List<Address> addresses;
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Asks for at most one address. An empty result makes get(0) throw, and that
                // exception is caught along with geocoder I/O errors, leaving the place field
                // unchanged.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                // Every update overwrites the place field, including anything the user typed into
                // it.
                placeEdit.setText(addresses.get(0).getSubLocality() + ", " + addresses.get(0).getLocality());
            } catch (Exception ignored) {
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            // Only a toast is shown; the listener stays registered.
            Toast.makeText(Patient_Input.this, "Please Enable GPS and Internet", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient__input);

        districtSpinner  = (Spinner)findViewById(R.id.district);
        healthBlockSpinner = (Spinner)findViewById(R.id.health_block);
        institutionSpinner = (Spinner)findViewById(R.id.parent_institution);
        subcentreSpinner = (Spinner)findViewById(R.id.subcentre);
        rchPortalEdit = (EditText)findViewById(R.id.rch_portal);
        // The progress dialog is built here, before any upload from the sync menu item can show
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading...");
        progressDialog.setCancelable(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        storeImei();

        genderSpinner = (Spinner)findViewById(R.id.spingender);
        healthWorkerSpinner = (Spinner)findViewById(R.id.health_worker_category);

        nameEdit = (EditText)findViewById(R.id.ediname);
        ageEdit = (EditText) findViewById(R.id.ediage);
        placeEdit = (EditText)findViewById(R.id.ediplace);
        aadharEdit = (EditText)findViewById(R.id.ediadhar);
        dobEdit = (EditText)findViewById(R.id.edidob);
        heightEdit = (EditText)findViewById(R.id.ediheight);
        weightEdit = (EditText)findViewById(R.id.ediweight);
        systolicEdit = (EditText)findViewById(R.id.editbpsystolic);
        diastolicEdit = (EditText)findViewById(R.id.editbpdiastolic);
        mobileEdit = (EditText)findViewById(R.id.editmob);

        // The picker opens on the first day of January 2000. The literals 00 and 01 are octal in
        // Java, but they equal 0 and 1.
        year = 2000;
        month = 00;
        day = 01;

        preferences = getSharedPreferences("userdata", Context.MODE_PRIVATE);
        // Both helpers are created before the spinner listeners below, which query databaseHelper
        // once the spinners lay out.
        cryptoHelper = new CryptoHelper(this);
        databaseHelper = new PatientDbHelper(this);
        pallorCheckBox = (CheckBox)findViewById(R.id.checkboxpallor);
        pregnantCheckBox = (CheckBox)findViewById(R.id.checkboxpregnant);
        // The age field is never typed into; only onDateSet fills it.
        ageEdit.setEnabled(false);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // Any choice other than "Female" unchecks pregnancy and empties rch_portal, so
                // submit then sends "NO" and "NA" for them.
                if (genderSpinner.getSelectedItem().equals("Female")) {
                    pregnantCheckBox.setEnabled(true);
                    rchPortalEdit.setEnabled(true);
                } else {
                    pregnantCheckBox.setEnabled(false);
                    pregnantCheckBox.setChecked(false);
                    rchPortalEdit.setEnabled(false);
                    rchPortalEdit.setText("");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // to set on click listener 
        dobEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 1111 leads to onCreateDialog; the Activity keeps managed dialogs by id, so
                // the picker is built once and reused.
                showDialog(1111);
            }
        });

        // Opening the picker on focus as well covers reaching the field without a tap.
        dobEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    showDialog(1111);
                }
            }
        });
        districts = databaseHelper.getDistricts();
        // The deduplicated list is the adapter's backing list, so a spinner position indexes it
        // directly in the listener below.
        districts = ListUtils.removeDuplicates(districts);
        ArrayAdapter districtSpinnerAdapter = new ArrayAdapter(this,R.layout.support_simple_spinner_dropdown_item, districts);
        districtSpinner.setAdapter(districtSpinnerAdapter);

        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // Replaces healthBlocks with the selected district's blocks; submit later checks
                // this list for emptiness.
                district = districts.get(position);
                healthBlocks = databaseHelper.getHealthBlocks(district);
                healthBlocks = ListUtils.removeDuplicates(healthBlocks);
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(Patient_Input.this,R.layout.support_simple_spinner_dropdown_item, healthBlocks);
                healthBlockSpinner.setAdapter(spinnerArrayAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        healthBlockSpinner.setSelection(0, false);
        healthBlockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Institutions are fetched by the health block's name alone.
                healthBlock = healthBlocks.get(position);
                institutions = databaseHelper.getInstitutions(healthBlock);
                institutions = ListUtils.removeDuplicates(institutions);
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(Patient_Input.this,R.layout.support_simple_spinner_dropdown_item, institutions);
                institutionSpinner.setAdapter(spinnerArrayAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        institutionSpinner.setSelection(0, false);
        institutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                institution = institutions.get(position);
                // The subcentre spinner has no listener, so submit reads its selection directly.
                subcentres = databaseHelper.getSubcentres(institution);
                subcentres = ListUtils.removeDuplicates(subcentres);
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(Patient_Input.this,R.layout.support_simple_spinner_dropdown_item, subcentres);
                subcentreSpinner.setAdapter(spinnerArrayAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1111:
                // dateSetListener is a field initializer, so it already exists when this first
                // runs.
                DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, year, month, day);
                // A latest selectable date of today keeps the computed age at zero or more.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                return dialog;
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int yearSelected,
                              int monthOfYear, int dayOfMonth) {
            year = yearSelected;
            month = monthOfYear;
            day = dayOfMonth;
            Calendar dob = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            // The calendar keeps the current time of day, but only year, month and day are
            // compared below. Example: born on day 20 of a month, with today being day 10 of that
            // month 30 calendar years later, gives 30 - 1 = 29.
            dob.set(year, month, day);
            // Age in whole years: one less while this year's birthday has not come yet.
            int ageYears = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            if (today.get(Calendar.MONTH) < month || (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
                ageYears--;
            }
            // Shown as day/month/year with month + 1, because Calendar months start at 0, and with
            // no zero padding: month index 0 and day 5 give "5/1/" followed by the year.
            dobEdit.setText(day + "/" + (month + 1) + "/" + year + "");
            ageEdit.setText(ageYears+"");
            // The lookup uses this new text together with whatever is in the mobile field at this
            // moment.
            loadPatientByDob();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        // Logout asks for confirmation first.
        if(id == R.id.itemlogout){
            AlertDialog.Builder alert = new AlertDialog.Builder(Patient_Input.this);
            alert.setCancelable(false);
            alert.setTitle(R.string.app_name);
            alert.setMessage("Are You Sure ?");
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Cursor cursor = databaseHelper.getUnsyncedPatientCursor();
                    // moveToFirst is true when at least one unsynced row exists, and then logout
                    // is refused.
                    boolean unsynced = cursor.moveToFirst();
                    cursor.close();
                    if(unsynced){
                        Toast.makeText(getApplicationContext(), "Sync data before logout", Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Clears every "userdata" key and resets the database before finishing the
                        // activity; none of this runs while unsynced rows remain.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.clear();
                        editor.commit();
                        databaseHelper.resetDatabase();
                        finish();
                    }
                }
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
        else{
            // The other items open their screens on top of this one, which stays in the back
            // stack.
            switch(id) {
                case R.id.itemtrack :
                    intent = new Intent(this,Tracking_Update.class);
                    startActivity(intent);
                    break;
                case R.id.itempaitentdetails :
                    intent = new Intent(this,Patient_Details.class);
                    startActivity(intent);
                    break;
                case R.id.itemretestschedule :
                    intent = new Intent(this,Retest_Schedule.class);
                    startActivity(intent);
                    break;
                case R.id.itemmanualpatienttracking :
                    intent = new Intent(this,Manual_Patient_Tracking.class);
                    startActivity(intent);
                    break;
                case R.id.itemshowpatientmedicine :
                    intent = new Intent(this,MedicineEndedActivity.class);
                    startActivity(intent);
                    break;
                case R.id.itemupdatetoserver:
                    intent = new Intent(this,Update_to_server.class);
                    startActivity(intent);
                    break;
                case R.id.itemtestcount:
                    intent = new Intent(this,Total_Test_Count.class);
                    startActivity(intent);
                    break;
                case R.id.syncdata:
                    // syncData reports and skips a row it cannot decrypt itself.
                    try{syncData();}catch(Exception e){}
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // With GPS off, the user is sent to location settings and no listener is created.
        // Returning from settings calls onResume again, which checks once more.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Toast.makeText(getApplicationContext(),"Please turn on gps",Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        else {
            gpsLocationListener = new GpsLocationListener(this);
        }
        SharedPreferences.Editor editor = preferences.edit();
        // "count" is set back to 0 on every resume.
        editor.putInt("count", 0);
        editor.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume asks for updates again.
        if (gpsLocationListener != null) {
            gpsLocationListener.locationManager.removeUpdates(gpsLocationListener);
            gpsLocationListener = null;
        }
    }

    /**
     * Takes a View so it can act as a click handler. The checks run in a fixed order and report
     * only the first failure, either as a field error that also receives focus or as a toast.
     */
    public void submit(View v){
        name = nameEdit.getText().toString();
        age = ageEdit.getText().toString();
        place = placeEdit.getText().toString();
        aadhar = aadharEdit.getText().toString();
        gender = genderSpinner.getSelectedItem().toString();
        height = heightEdit.getText().toString();
        weight = weightEdit.getText().toString();
        dob = dobEdit.getText().toString();
        pallor = pallorCheckBox.isChecked() ? "YES" : "NO";
        pregnant = pregnantCheckBox.isChecked() ? "YES" : "NO";
        systolic = systolicEdit.getText().toString();
        diastolic = diastolicEdit.getText().toString();
        mobile = mobileEdit.getText().toString();

        rchPortal = rchPortalEdit.getText().toString();
        healthWorkerCategory = healthWorkerSpinner.getSelectedItem().toString();
        // With an empty list the spinner has nothing selected, so the value left by the cascade
        // listener is kept instead ("" before any, stored as "NA").
        if(!districts.isEmpty()) {
            district = districtSpinner.getSelectedItem().toString();
        }
        if(!healthBlocks.isEmpty()) {
            healthBlock = healthBlockSpinner.getSelectedItem().toString();
        }
        if(!institutions.isEmpty()) {
            institution = institutionSpinner.getSelectedItem().toString();
        }
        if(!subcentres.isEmpty()) {
            subcentre = subcentreSpinner.getSelectedItem().toString();
        }
        View focusView = null;
        if(name.isEmpty()) {
            nameEdit.setError("Please enter the name");
            focusView = nameEdit;
        }
        else if(mobile.isEmpty()) {
            mobileEdit.setError("Please enter the mobile no");
            focusView = mobileEdit;
        }
        else if(mobile.length() != 10) {
            mobileEdit.setError("Please enter the valid mobile no");
            focusView = mobileEdit;
        }
        else if(dob.isEmpty()) {
            dobEdit.setError("Please enter the date of birth");
            focusView = dobEdit;
        }
        else if(age.isEmpty()) {
            ageEdit.setError("Please enter the age");
            focusView = ageEdit;
        }
        else if(weight.isEmpty()){
            weightEdit.setError("Please enter the weight");
            focusView = weightEdit;
        }
        else if(height.isEmpty()){
            heightEdit.setError("Please enter the height");
            focusView = heightEdit;
        }
        else if(gender.equals("Select Gender")){
            Toast.makeText(getApplicationContext(),"Please select gender",Toast.LENGTH_LONG).show();
        }
        else if(place.isEmpty()){
            placeEdit.setError("Please enter the place");
            focusView = placeEdit;
        }
        else if(aadhar.length() > 0 && aadhar.length() < 12){
            aadharEdit.setError("Please enter the valid adhar number");
            focusView = aadharEdit;
        }
        else if(rchPortal.length() > 0 && rchPortal.length() < 12) {
            rchPortalEdit.setError("Please enter the valid RCH Portal number");
            focusView = rchPortalEdit;
        }
        else if(district.equals("Select District"))
        {
            Toast.makeText(getApplicationContext(),"Please select district",Toast.LENGTH_LONG).show();
        }
        else if(healthBlock.equals("Select Health Block"))
        {
            Toast.makeText(getApplicationContext(),"Please select health block",Toast.LENGTH_LONG).show();
        }
        else if(institution.equals("Select Institution"))
        {
            Toast.makeText(getApplicationContext(),"Please select institution",Toast.LENGTH_LONG).show();
        }
        else if(subcentre.equals("Select Subcenter"))
        {
            Toast.makeText(getApplicationContext(),"Please select subcenter",Toast.LENGTH_LONG).show();
        }
        else {
            // Empty optional values become "NA", the marker that loadPatientByDob skips when
            // filling the form back in.
            if(aadhar.isEmpty())
                aadhar = "NA";
            if(rchPortal.isEmpty())
                rchPortal = "NA";
            if(systolic.isEmpty())
                systolic = "NA";
            if(diastolic.isEmpty())
                diastolic = "NA";
            if(district.isEmpty())
                district = "NA";
            if(healthBlock.isEmpty())
                healthBlock = "NA";
            if(institution.isEmpty())
                institution = "NA";
            if(subcentre.isEmpty())
                subcentre = "NA";
            // Leaving the category on its prompt entry stores "Other".
            if(healthWorkerCategory.equals("Health Worker Category"))
                healthWorkerCategory = "Other";

            // The values are written under p-prefixed keys for the next screen, together with the
            // location and category fields that the upload sends later.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pName",name);
            editor.putString("pAge",age);
            editor.putString("pGender",gender);
            editor.putString("pPlace",place);
            editor.putString("pAadhar",aadhar);
            editor.putString("pHeight",height);
            editor.putString("pWeight",weight);
            editor.putString("pDob",dob);
            editor.putString("pPallor",pallor);
            editor.putString("pPregnant",pregnant);
            editor.putString("pBpSystolic",systolic);
            editor.putString("pBpDiastolic",diastolic);
            editor.putString("pMob",mobile);

            editor.putString("pRchPortal",rchPortal);
            editor.putString("pHealthWorkerCategory",healthWorkerCategory);
            editor.putString("pDistrict",district);
            editor.putString("pHealthBlock",healthBlock);
            editor.putString("pParentInstitution",institution);
            editor.putString("pSubcentre",subcentre);
            // commit writes synchronously, so the values are saved before Screen3 starts.
            editor.commit();
            Intent intent = new Intent(Patient_Input.this,Screen3.class);
            startActivity(intent);
            // finish takes this form off the back stack once the values are handed over.
            finish();
        }
        // Only field errors set focusView; the toast-only failures leave it null, so nothing is
        // focused for them.
        if(focusView != null){
            focusView.requestFocus();
            return;
        }

    }
}
