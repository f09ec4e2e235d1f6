/*
 * Serves as the launch screen: on creation it asks for location and phone-state permissions,
 * checks the server's version string when a network is present, and closes itself on rooted
 * devices. Each resume may register a connectivity receiver for the evening and night window and
 * builds a fresh patient database helper. The first resume without a flag wipes the userdata
 * preferences once, and until the bundled location CSV has been stored it is loaded on a
 * background task behind a progress dialog. The kerala_data preferences hold the two one-time
 * flags that gate these steps. A version mismatch opens an update dialog that will not go to the
 * store while unsynced patient rows exist.
 */
package com.velrobex.android.truehb;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.opencsv.CSVReader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.velrobex.android.truehb.model.HealthLocation;
import com.velrobex.android.truehb.service.PatientServerUpdater;
import com.velrobex.android.truehb.util.RootUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Can be overridden through the truehb.serverUrl system property, otherwise the default base
     * URL is used. Endpoint URLs here and in Manual_Patient_Tracking append a script name to it
     * when their class initializes, so reassigning it later does not change URLs already built.
     */
    public static String serverUrl = System.getProperty("truehb.serverUrl", "http://203.0.113.10:3035/staging_server/anemiafreekerala/healthtracker/");
    public static final String versionCodeUrl = serverUrl + "app_version_code.php";
    /**
     * Rows read from the bundled CSV; filled by loadLocationData and handed to the database in a
     * single insert.
     */
    ArrayList<HealthLocation> locations;
    SharedPreferences keralaPrefs;
    SharedPreferences userPrefs;
    PatientDbHelper database;
    PatientServerUpdater serverUpdater = new PatientServerUpdater();

    ProgressDialog progressDialog;

    /**
     * Read by the update dialog's cancel button; nothing shown changes it from true, so cancelling
     * the update closes this screen.
     */
    boolean finishOnCancel = true;
    /**
     * Tracks whether serverUpdater is currently registered so onPause only unregisters what
     * onResume registered; unregisterReceiver throws for a receiver that is not registered.
     */
    boolean updaterRegistered;

    /**
     * Runs loadLocationData off the main thread and dismisses the progress dialog shown by
     * onResume once loading ends, whether the data was stored or the load failed.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            loadLocationData();
            progressDialog.dismiss();
            return null;
        }
    }

    void requestPermissions() {
        int PERMISSION_ALL = 101;
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };
        // The request is asynchronous, so onCreate carries on before the user answers; 101 is only
        // the request code handed back to the result callback.
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network; a connection still being set up counts as
        // available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestPermissions();

        locations = new ArrayList<>();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Downloading...");
        progressDialog.setCancelable(false);

        keralaPrefs = getSharedPreferences("kerala_data", Context.MODE_PRIVATE);
        userPrefs = getSharedPreferences("userdata", Context.MODE_PRIVATE);

        // The version check runs only when online, and its reply arrives later through the request
        // queue's callback.
        if (isNetworkAvailable()) {
            checkAppVersion();
        }

        // On a rooted device the activity is finished right after the toast is queued, so the
        // login buttons cannot be reached.
        if (RootUtil.isDeviceRooted()) {
            Toast.makeText(getApplicationContext(), "Application not supported on rooted devices", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void onPause() {
        super.onPause();
        if (updaterRegistered) {
            unregisterReceiver(serverUpdater);
            updaterRegistered = false;
        }
    }

    public void onResume() {
        super.onResume();

        Date d = new Date();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        try {
            // Formatting to HH:mm and parsing back puts now, 17:00 and 06:00 on the same day, so
            // only the time of day is compared. At 18:30 the first test holds and the receiver is
            // registered; at 05:59 the second holds. At exactly 17:00 or 06:00, or any time
            // between them, neither holds and nothing is registered.
            if (sdf.parse(sdf.format(d)).after(sdf.parse("17:00")) || sdf.parse(sdf.format(d)).before(sdf.parse("06:00"))) {
                // Pairs with onPause, which unregisters it and clears the flag, so each resume
                // registers at most once.
                registerReceiver(serverUpdater, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                updaterRegistered = true;
            }
        } catch (ParseException ignored) {
        }

        // A new helper is created on every resume; loadLocationData and the update dialog use
        // whichever instance is current.
        database = new PatientDbHelper(this);


        // On the first resume without the key3 flag, every entry in userdata is cleared, then the
        // flag is set so later resumes leave user data alone; commit writes synchronously before
        // the code continues.
        if (!keralaPrefs.getBoolean("key3", false)) {

            SharedPreferences.Editor userEditor = userPrefs.edit();
            userEditor.clear();
            userEditor.commit();

            SharedPreferences.Editor editor = keralaPrefs.edit();
            editor.putBoolean("key3", true);
            editor.commit();
        }

        // isDownloaded3 is set only after a successful insert, so a failed load is retried on the
        // next resume.
        if (!keralaPrefs.getBoolean("isDownloaded3", false)) {
            progressDialog.show();
            new LoadDataTask().execute();
        }
    }

    public void loadLocationData() {
        try {

            // The table is emptied first so a retried load does not stack copies of earlier rows
            // in the database.
            database.clearLocations();
            InputStream input = getResources().openRawResource(R.raw.kerala);
            InputStreamReader inputStreamReader = new InputStreamReader(input);
            CSVReader csvReader = new CSVReader(inputStreamReader);
            String[] nextRecord;
            // Each CSV row needs at least five columns; a shorter row throws, the catch below logs
            // it, and the downloaded flag stays unset.
            while ((nextRecord = csvReader.readNext()) != null) {
                locations.add(new HealthLocation(
                        nextRecord[0],
                        nextRecord[1],
                        nextRecord[2],
                        nextRecord[3],
                        nextRecord[4]
                ));
            }
            csvReader.close();

            // Marks the data as stored only when insertLocations reports success.
            if (database.insertLocations(locations)) {
                SharedPreferences.Editor editor = keralaPrefs.edit();
                editor.putBoolean("isDownloaded3", true);
                editor.commit();
            }

        } catch (Exception e) {
            // Any failure, from opening the resource to inserting the rows, ends up here and is
            // only logged.
            Log.d("issue:", e + "");
        }
    }

    public void showUpdateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));

        alertDialogBuilder
                .setMessage("New Update Is Available")
                .setCancelable(false)
                .setPositiveButton("UPDATE NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // moveToNext on a fresh cursor is true when at least one unsynced patient
                        // row exists; the cursor is closed before deciding.
                        Cursor unsynced = database.getUnsyncedPatientCursor();
                        boolean pending = unsynced.moveToNext();
                        unsynced.close();
                        if (pending) {
                            Toast.makeText(getApplicationContext(), "Sync data to server before update", Toast.LENGTH_LONG).show();
                        } else {
                            // Opens this package's page in the store app; reached only when
                            // nothing is waiting to sync.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            dialog.cancel();
                        }
                    }
                })
                .setNegativeButton("CANCLE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnCancel) {
                            finish();
                        }
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.show();
    }

    void checkAppVersion() {
        PackageManager manager = MainActivity.this.getPackageManager();
        String appVersion = "";
        try {
            PackageInfo info = manager.getPackageInfo(MainActivity.this.getPackageName(), 0);
            // trim drops surrounding whitespace from the installed version name; if the package is
            // not found the empty string is kept, so any non-empty reply counts as a mismatch.
            appVersion = info.versionName.trim();
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        final String currentVersion = appVersion;

        StringRequest request = new StringRequest(Request.Method.POST, versionCodeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The whole response body is compared, ignoring only case: with 1.2
                        // installed, a reply of 1.3, or 1.2 followed by a newline, opens the
                        // update dialog, while 1.2 does not.
                        if (!currentVersion.equalsIgnoreCase(response)) {
                            showUpdateDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // a failed version check is ignored
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as a form field in the POST body; Volley calls getParams when it builds
                // that body.
                params.put("my_fun", "1");
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Opens the user login screen and leaves this activity on the back stack; the View parameter
     * matches what an XML onClick handler requires.
     */
    public void user_activity(View view) {
        Intent i = new Intent(this, UserLogin.class);
        startActivity(i);
    }

    public void admin_activity(View view) {
        Intent i = new Intent(this, AdminLogin.class);
        startActivity(i);
    }
}
