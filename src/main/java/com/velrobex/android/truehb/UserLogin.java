/*
 * Two-step login screen: a username and password check, then an OTP sent to the mobile number the
 * server returns. login() checks the fields and connectivity and calls loginUser. A "Login Done"
 * reply stores mobile_no and calls requestOtp, which starts a 60-second resend countdown and
 * disables the login button. verify() posts the entered OTP with that number. On "matched" it
 * saves the username to the "userdata" preferences, downloads the user's patient records into the
 * local database and moves to Patient_Input. onResume skips the whole flow when a username is
 * already saved, and each third failed password check opens a three-minute wait dialog.
 */
package com.velrobex.android.truehb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.velrobex.android.truehb.model.PatientRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogin extends AppCompatActivity {
    EditText usernameField,passwordField;
    String username,password;
    Button loginButton,otpButton;
    ProgressDialog progressDialog ;
    CountDownTimer resendTimer;
    AlertDialog retryDialog;
    /**
     * Counts the warnings left before the wait dialog. Starting at 2, the first failure warns "2
     * more attempts" and drops it to 1, the second warns "1 more" and drops it to 0, and the third
     * shows the retry dialog and resets it to 2. A successful login does not reset it.
     */
    int attemptsLeft=2;
    /**
     * Set from the login response and reused by verify(), so verify() relies on an earlier
     * successful loginUser call.
     */
    String mobileNo;
    EditText otpField;
    SharedPreferences preferences;
    PatientDbHelper dbHelper;
    TextView retryTimerText;
    /**
     * Filled by fetchPatientDetails and passed whole to insertPatients.
     */
    ArrayList<PatientRecord> patients;
TextView resendTimerText;
    /**
     * otpUrl comes from the truehb.loginOtpUrl system property, with a built-in default;
     * "loginotp.php" and "verifyotp.php" are appended to it.
     */
    public static final String patientDetailsUrl= MainActivity.serverUrl + "user_get_all_patient_details.php";
    public static final String otpUrl = System.getProperty("truehb.loginOtpUrl", "http://203.0.113.10:3035/staging_server/app/webservice/");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        usernameField= (EditText) findViewById(R.id.username);
        passwordField= (EditText) findViewById(R.id.password);
        resendTimerText=(TextView)findViewById(R.id.resend_timer);
        loginButton=(Button)findViewById(R.id.buttonlogin);
        otpButton=(Button)findViewById(R.id.buttoncode);
        otpField=(EditText)findViewById(R.id.editcode);
        preferences=getSharedPreferences("userdata",MODE_PRIVATE);
        dbHelper=new PatientDbHelper(UserLogin.this);
        patients=new ArrayList<PatientRecord>();
        progressDialog=new ProgressDialog(UserLogin.this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);

            // The OTP button stays disabled until requestOtp gets a response or an error.
            otpButton.setEnabled(false);



    }
 /**
  * Counts down 60 seconds in one-second ticks and re-enables the login button when it runs out.
  * requestOtp starts it, and requestOtp's error listener cancels it.
  */
 void startResendTimer(){


     resendTimer = new CountDownTimer(60000, 1000) {
         int lastSecond = 0;

         @Override
         public void onTick(long leftTimeInMilliSeconds) {
             float seconds = leftTimeInMilliSeconds / 1000.0f;
             // Ticks do not land on exact seconds, so the remaining time is rounded and the label
             // changes only when the rounded value does. For example, 59400 ms rounds to 59, and a
             // later tick at 58980 ms also rounds to 59 and is skipped. lastSecond starts at 0, so
             // the first tick always writes the label.
             if (Math.round(seconds) != lastSecond) {
                 lastSecond = Math.round(seconds);

                 resendTimerText.setText("Try Again" + " in " + lastSecond + " seconds");
             }
         }

         @Override
         public void onFinish() {
             loginButton.setEnabled(true);
             resendTimerText.setText("Try Again");

         }
     };
     resendTimer.start();
 }
    /**
     * Shows a dialog that cannot be cancelled, with a 180-second countdown, and dismisses it when
     * the count ends, which blocks the screen for that time.
     */
    void showRetryDialog(){
       AlertDialog.Builder builder=new AlertDialog.Builder(UserLogin.this);
        View view=getLayoutInflater().inflate(R.layout.timer_dialouge,null);

        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        retryTimerText=(TextView)view.findViewById(R.id.timer);
        builder.setView(view);
        retryDialog=builder.create();
        retryDialog.show();
            new CountDownTimer(180000, 1000) {
                int lastSecond = 0;

                @Override
                public void onTick(long leftTimeInMilliSeconds) {
                    float seconds = leftTimeInMilliSeconds / 1000.0f;
                    if (Math.round(seconds) != lastSecond) {
                        lastSecond = Math.round(seconds);

                        retryTimerText.setText("Try Again" + " in " + lastSecond + " seconds");
                    }
                }

                @Override
                public void onFinish() {

                    retryTimerText.setText("");
                    retryDialog.dismiss();

                }
            }.start();

    }
    /**
     * Posts the username and, unless the server answers "1", parses the reply as a JSON array of
     * patient objects. It maps each object's 26 string fields into a PatientRecord and stores the
     * batch with insertPatients. The progress dialog is dismissed when insertion reports success,
     * when parsing or insertion throws, or on a network error.
     */
    void fetchPatientDetails(final String username){
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                patientDetailsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(!response.equals("1")){

                    try{
                        JSONArray array=new JSONArray(response);
                        for(int i=0;i<array.length();i++){
                            JSONObject object=array.getJSONObject(i);
                            // getString throws JSONException when a key is missing. Because the
                            // whole loop sits in one try, this abandons the remaining objects and
                            // skips the insert.
                            PatientRecord record = new PatientRecord(object.getString("test_id"), object.getString("name"), object.getString("age"), object.getString("place"), object.getString("aadhar"), object.getString("gender"), object.getString("height"), object.getString("weight"), object.getString("pallor"), object.getString("pregnant"), object.getString("dob"), object.getString("systolic_blood_pressure"), object.getString("diastolic_blood_pressure"), object.getString("mobile"), object.getString("user"), object.getString("tracking_status"), object.getString("server_status"), object.getString("date"), object.getString("time"), object.getString("hb"), object.getString("rch_portal"), object.getString("health_worker_category"), object.getString("district"), object.getString("health_block"), object.getString("parent_institution"), object.getString("subcentre"));

                            patients.add(record);

                        }
                        if(dbHelper.insertPatients(patients)){
                            progressDialog.dismiss();
                        }

                    }catch (Exception e){
progressDialog.dismiss();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
progressDialog.dismiss();
            }
        }){
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params=new HashMap<>();

                params.put("user",username);

                return params;
            }
        };
        VolleySingleton.getInstance(UserLogin.this).addToRequestQueue(stringRequest);

    }

boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // A connecting network counts as available; a null active network means there is none.
    return networkInfo != null && networkInfo.isConnectedOrConnecting();
}
    void hideKeyboard() {
        View view = UserLogin.this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Posts user, password and func_num "1" to Add_User.userLoginUrl. Only a JSON reply whose
     * message is exactly "Login Done" counts as success. Any other message is a failed attempt
     * handled through attemptsLeft, and a reply that is not JSON is only logged.
     */
    void loginUser(final String username, final String password){
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Add_User.userLoginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Login_Response", response);
                try {
                    JSONObject object=new JSONObject(response);
                    if(object.getString("message").equals("Login Done")){

                        progressDialog.dismiss();

                        mobileNo=object.getString("mobile_no");
                        new AlertDialog.Builder(UserLogin.this)
                                .setTitle(R.string.app_name)

                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                })
                                .setMessage("Username"+" and  password matched,know wait for otp")
                                .create()
                                .show();
                        // The OTP request goes out right after the info dialog is shown, without
                        // waiting for the user to tap ok.
                        requestOtp(mobileNo);

                    }
                    else {
                        // The zero check comes before the warning, so the third failure shows only
                        // the wait dialog and no attempts message.
                        if(attemptsLeft==0){
                            attemptsLeft=2;
                            showRetryDialog();
                        }
                        else {


                            AlertDialog.Builder builder = new AlertDialog.Builder(UserLogin.this);
                            builder.setTitle(R.string.app_name);
                            builder.setCancelable(false);
                            builder.setMessage("Invalid username or password,You are Left with " + attemptsLeft + " more attempts.");
                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            attemptsLeft--;
                        }
                        progressDialog.dismiss();

                    }

                } catch (JSONException e) {
                    Log.e("LoginError",e.getMessage());
                    progressDialog.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("isue :", error.toString());
                progressDialog.dismiss();
            }
        }){
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params=new HashMap<>();
                params.put("user",username);
                params.put("password",password);
                params.put("func_num","1");


                return params;
            }
        };
        VolleySingleton.getInstance(UserLogin.this).addToRequestQueue(stringRequest);

    }
    /**
     * Posts the mobile number to loginotp.php; the reply body is not inspected. The countdown
     * starts and the login button is disabled as soon as the request is queued, before any reply.
     * A response only enables the OTP button and shows a toast, while an error cancels the
     * countdown and re-enables both buttons for another try.
     */
    void requestOtp(final String mobileNo){

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                otpUrl + "loginotp.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
otpButton.setEnabled(true);
                try{

                    Toast.makeText(getApplicationContext(),"OTP Send To Register Mobile No.",Toast.LENGTH_LONG).show();
                }
                catch (Exception e){
                    progressDialog.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),""+error,Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(),"Otp not send try again",Toast.LENGTH_LONG).show();
loginButton.setEnabled(true);
                // resendTimer is already set here, since startResendTimer runs in the same call
                // that queues this request and the listener fires only after that call returns.
                resendTimer.cancel();
                resendTimerText.setText("Try Again");
                otpButton.setEnabled(true);
            }
        }){
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params=new HashMap<>();
                params.put("mobileno",mobileNo);
                return params;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
startResendTimer();
         loginButton.setEnabled(false);

    }
    /**
     * Stops at the first failing check, moving focus and an error to an empty field or showing a
     * toast when there is no network. Otherwise it shows the progress dialog before calling
     * loginUser.
     */
    public void login(View view){
        username=usernameField.getText().toString();
        password=passwordField.getText().toString();

        if(username.isEmpty()){
            usernameField.requestFocus();
            usernameField.setError("Username Is Required");
           return;
        }
        else if(password.isEmpty()){
            passwordField.requestFocus();
            passwordField.setError("Password Is Required");

            return;
        }


        else if(!isNetworkAvailable()){
            Toast.makeText(getApplicationContext(),"Internet not available, check connection",Toast.LENGTH_LONG).show();
            return;
        }
        else {

progressDialog.show();

            loginUser(username,password);
hideKeyboard();


        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // "NA" is the default for a missing key, so any saved username, including one saved by
        // verify() on an earlier run, sends the user straight to Patient_Input.
        if(!preferences.getString("username","NA").equals("NA")){
                Intent intent=new Intent(UserLogin.this,Patient_Input.class);
                startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The resend countdown is cancelled so its ticks stop updating this screen's views once it
        // is destroyed.
        if(resendTimer!=null){
            resendTimer.cancel();
        }
    }

    /**
     * Sends the OTP together with the mobileNo stored by loginUser to verifyotp.php, and clears
     * the field right after queueing.
     */
    public void verify(View view){
        final String otp=otpField.getText().toString();
        if(otp.isEmpty()){

            otpField.setError("Please enter the OTP");
            otpField.requestFocus();

            return;
        }

        if(isNetworkAvailable()){

progressDialog.show();

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    otpUrl + "verifyotp.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            progressDialog.dismiss();
                            try{
                                JSONObject object=new JSONObject(response);
                                String message=object.getString("message");
                                Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                // The server's message is shown in a toast in every case. Only
                                // "matched" and "not matched" lead to further action; any other
                                // text leaves the screen as it is.
                                if (message.equals("matched")) {

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("username", username);
                                    // commit() writes synchronously, so the username is stored
                                    // before this screen finishes and onResume on a later launch
                                    // sees it.
                                    editor.commit();

// The download starts without being awaited; its result only affects the local database and the
// progress dialog.
fetchPatientDetails(username);

                                    Intent intent=new Intent(UserLogin.this,Patient_Input.class);
                                    startActivity(intent);
                                    finish();
                                }
                                else if(message.equals("not matched")){
                                    Toast.makeText(getApplicationContext(),"OTP not verified",Toast.LENGTH_LONG).show();
loginButton.setEnabled(true);
                                }
                            }
                            catch (Exception e){
                                Toast.makeText(getApplicationContext(),"try again",Toast.LENGTH_LONG).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),"try again",Toast.LENGTH_LONG).show();

                }
            }){
                @Override
                protected Map<String,String> getParams() {
                    Map<String,String> params=new HashMap<>();
                    params.put("mobileno",mobileNo);
                    params.put("otp",otp);
                    return params;

                }
            };
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
            otpField.setText("");

        }
        else{
            Toast.makeText(getApplicationContext(),"Internet not available, check connection",Toast.LENGTH_LONG).show();


        }

    }

}
