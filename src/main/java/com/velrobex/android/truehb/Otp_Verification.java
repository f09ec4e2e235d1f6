/*
 * Confirms a patient's mobile number with a one-time code, then switches tracking on for that
 * patient on the server and in the local database. onCreate loads the patient row for the testid
 * extra, decrypts the stored mobile and DOB values, and shows the number. send posts the number to
 * the code service and starts a 60-second resend timer. verify posts the entered code, and a
 * matched reply calls updateTrackingStatus, which posts the status and, on success, records YES
 * locally and closes. send replaces the shared mobile field with the text in the input box each
 * time it runs.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Otp_Verification extends AppCompatActivity {
    public static final String updateStatusUrl = MainActivity.serverUrl + "update_patient_tracking_status.php";
    /**
     * Base address for the code service, read from the truehb.trackingOtpUrl system property with
     * a fixed fallback; sendotp.php and verifyotp.php are appended to it.
     */
    public static final String otpUrl = System.getProperty("truehb.trackingOtpUrl", "https://backend.example/webservice/");
    Cursor cursor;
    /**
     * Set from the decrypted database row in onCreate; send overwrites mobile with the typed text,
     * and updateTrackingStatus later sends all four.
     */
    String user, dob, mobile, testId;
    ProgressDialog progressDialog;
    EditText otpField, mobileField;
    Button verifyButton, sendButton;
    PatientDbHelper trackingDb;
    CryptoHelper cryptoHelper;
    /**
     * Null until the first send; onDestroy checks for that, and the send error listener reaches it
     * only after send has started it.
     */
    CountDownTimer resendTimer;
    TextView resendTimerText;

    /**
     * Runs a 60-second countdown in one-second ticks, keeping the resend text unclickable and grey
     * until onFinish makes it clickable again and re-enables the send button.
     */
    private void startResendTimer() {
        resendTimerText.setClickable(false);
        resendTimerText.setTextColor(ContextCompat.getColor(this, R.color.sendotp_grey));

        resendTimer = new CountDownTimer(60000, 1000) { // adjust the milli seconds here

            int lastSeconds = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks can arrive slightly early, so the remaining time is rounded: 59990 ms
                // gives 59.99, which rounds to 60. lastSeconds skips rewriting the text when two
                // ticks round to the same second.
                float leftSeconds = millisUntilFinished / 1000f;
                if (Math.round(leftSeconds) != lastSeconds) {
                    lastSeconds = Math.round(leftSeconds);
                    resendTimerText.setText("Try Again After " + lastSeconds + " seconds");
                }
            }

            @Override
            public void onFinish() {
                sendButton.setEnabled(true);
                resendTimerText.setClickable(true);
                resendTimerText.setText("Try Again");
                resendTimerText.setTextColor(ContextCompat.getColor(Otp_Verification.this, R.color.colorPrimary));
            }
        }.start();

    }

    boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    } // end of network check function

    /**
     * Posts the tracking status YES for testId together with mobile, user and DOB. Only a JSON
     * reply whose error flag is false updates the local row and finishes the activity. A true
     * error flag shows a retry toast and leaves the screen open.
     */
    void updateTrackingStatus() {

        StringRequest updateTracking = new StringRequest(Request.Method.POST, updateStatusUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (!result.getBoolean("error")) {
                        // testId and mobile are read when the reply arrives; mobile is the number
                        // most recently submitted through send.
                        trackingDb.updateTrackingStatus(testId, "YES", mobile);
                        Toast.makeText(getApplicationContext(), "Tracking Started", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Tracking Not Started,Try Again", Toast.LENGTH_LONG).show();
                    }


                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Tracking Not Started,Try Again", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("isue :", error.toString());
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // String.valueOf turns a null testId into the text null rather than a null map
                // value.
                params.put("ptest_id", String.valueOf(testId));
                params.put("pmobile", mobile);
                params.put("puser", user);
                params.put("pdob", dob);
                params.put("ptracking_status", "YES");

                return params;
            }
        };
        VolleySingleton.getInstance(Otp_Verification.this).addToRequestQueue(updateTracking);


    }

    /**
     * Reads the first row returned for the testid extra and closes the cursor right after. When no
     * row matches, mobile, dob, user and testId stay null. The verify button starts disabled and
     * is enabled by send's callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp__verification);

        // creating the database helper
        trackingDb = new PatientDbHelper(this);

        String test_id = getIntent().getStringExtra("testid");
        // data fetch from database
        cursor = trackingDb.getPatientById(test_id);

        cryptoHelper = new CryptoHelper(this);

        // Initializing the views
        otpField = findViewById(R.id.editcode);
        mobileField = findViewById(R.id.editmob);
        verifyButton = findViewById(R.id.buttoncode);
        sendButton = findViewById(R.id.buttonmob);
        resendTimerText = findViewById(R.id.resend_timer);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);


        // resend timer text clickable property
        resendTimerText.setClickable(false);

        // on click of resend timer text
        resendTimerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOtp();
            }
        });

        // Verify button is disabled when the activity getting load
        verifyButton.setEnabled(false);

        if (cursor.moveToNext()) {

            try {

                // Values are decrypted one by one, so when one throws, the fields before it are
                // already set and the later ones stay null; a failure on DOB keeps mobile but
                // leaves dob, user and testId unset.
                mobile = cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("MOBILE")));
                dob = cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("DOB")));
                cryptoHelper.decrypt(cursor.getString(cursor.getColumnIndex("HB")));
                user = cursor.getString(cursor.getColumnIndex("USER"));
                // testId comes from the row's Test_Id column, not from the extra used for the
                // lookup.
                testId = cursor.getString(cursor.getColumnIndex("Test_Id"));

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
            }
        }
        cursor.close();

        mobileField.setText(mobile);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks so onTick and onFinish do not update views after the
        // activity is destroyed.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    // On clicking the resend button
    public void resendOtp() {
        // Reuses send unchanged; the timer text only fills the View parameter, which send does not
        // read.
        send(resendTimerText);
    }

    // On clicking the send button
    public void send(View v) {
        // The typed number replaces the one loaded from the database, and verify and
        // updateTrackingStatus use it from here on.
        mobile = mobileField.getText().toString();

        if (mobile.isEmpty()) {
            mobileField.setError("Please enter the mobile no");
            mobileField.requestFocus();

        } else if (mobile.length()!=10) {
            // Only the length is checked, so any 10 characters pass, while 9 or 11 characters set
            // this error.
            mobileField.setError("Please enter the valid mobile no");
            mobileField.requestFocus();

        } else {
            if (isNetworkAvailable()) {
                // progress bar
                progressDialog.show();
                // Posts only mobileno. Any successful reply enables the verify button, even one
                // without an otp field, because that step runs before parsing.
                StringRequest request = new StringRequest(Request.Method.POST, otpUrl + "sendotp.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                progressDialog.dismiss();
                                //button enabling for verify
                                verifyButton.setEnabled(true);

                                try {
                                    JSONObject result = new JSONObject(response);
                                    String otp = result.getString("otp");
                                    if (otp != null) {
                                        Toast.makeText(getApplicationContext(), "Otp send", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    progressDialog.dismiss();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        //button enabling
                        Toast.makeText(getApplicationContext(), "Otp not send try again", Toast.LENGTH_LONG).show();
                        // On failure the send button is re-enabled and the timer cancelled at
                        // once. resendTimer is already set here: startResendTimer runs later in
                        // this same send call, before Volley can deliver any callback on the main
                        // thread.
                        sendButton.setEnabled(true);
                        resendTimer.cancel();
                        resendTimerText.setText("Try Again");
                        verifyButton.setEnabled(true);
                    }
                }) {


                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("mobileno", mobile);

                        return params;
                    }


                };

                // Adding request to request queue
                VolleySingleton.getInstance(this).addToRequestQueue(request);

                // start resend button timer
                startResendTimer();
                // send button is disabled until the timer ends
                sendButton.setEnabled(false);

            } else {
                Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();

            }
        }

    }

    // on Clicking the verify button
    public void verify(View v) {

        // Captured as a final local before the field is cleared below, so the request still sends
        // the code the user typed.
        final String otp = otpField.getText().toString();

        if (otp.isEmpty()) {
            otpField.setError("Please enter the code");
            otpField.requestFocus();

        } else {
            if (isNetworkAvailable()) {
                // progress bar
                progressDialog.show();
                // A message of matched starts updateTrackingStatus, and not matched shows a toast.
                // Any other message only closes the progress dialog, and a reply without a message
                // field shows try again.
                StringRequest request = new StringRequest(Request.Method.POST, otpUrl + "verifyotp.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                progressDialog.dismiss();

                                try {
                                    JSONObject result = new JSONObject(response);
                                    String message = result.getString("message");
                                    if (message.equals("matched")) {
                                        // re-enable the send button
                                        sendButton.setEnabled(true);

                                        updateTrackingStatus();

                                    } else if (message.equals("not matched")) {
                                        Toast.makeText(getApplicationContext(), "Otp not verified", Toast.LENGTH_LONG).show();
                                        sendButton.setEnabled(true);
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
                    }
                }) {


                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("mobileno", mobile);
                        params.put("otp", otp);

                        return params;
                    }


                };

                // Adding request to request queue
                VolleySingleton.getInstance(this).addToRequestQueue(request);
                // Cleared right after queuing, so after a failed check the code must be typed
                // again.
                otpField.setText("");

            }

        }

    }

}
