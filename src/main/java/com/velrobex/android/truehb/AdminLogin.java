/*
 * Two-step admin sign-in. login validates the inputs and POSTs them with my_fun "1" to
 * admin_login.php. A plain-text "1" reply triggers sendOtp, which posts to the OTP service's
 * sendotp.php and starts a 60-second countdown that locks the send button and the resend link.
 * verify posts the entered code to verifyotp.php; a "matched" reply sets admin_check in the
 * "admin_data" preferences and opens Admin. onResume reads that flag and goes straight to Admin
 * when it is set, so a login lasts until Admin logs out. Both OTP calls send the password field's
 * value as the mobileno parameter.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class AdminLogin extends AppCompatActivity {

    EditText usernameInput,passwordInput,codeInput;
    Button  codeButton  , mobileButton;
    /**
     * Set only in login. onResendClicked and verify reuse password, so they send whatever was
     * entered at the last login attempt.
     */
    String username, password;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    TextView resendTimerText;
    /**
     * Holds the most recently started timer so that onDestroy can cancel it.
     */
    CountDownTimer resendTimer;
    public static final String adminLoginUrl=MainActivity.serverUrl+"admin_login.php";
    /**
     * The base URL comes from the truehb.adminOtpUrl system property, with a built-in fallback.
     * Endpoint names are appended directly, so the value must end with a slash.
     */
    public static final String otpUrl=System.getProperty("truehb.adminOtpUrl", "https://service.example/webservice/");

    /**
     * Only reachable after a countdown finishes, because the resend text becomes clickable only in
     * onFinish; sending again restarts the lockout.
     */
    public void onResendClicked() {
        sendOtp(password);
    }

    private void startResendTimer() {
        resendTimerText.setClickable(false);
        resendTimerText.setTextColor(ContextCompat.getColor(this, R.color.sendotp_grey));
        // 60000 ms in total, with a tick requested every 1000 ms.
        resendTimer = new CountDownTimer(60000, 1000) { // 60 seconds timer
            int lastSecond = 0;

            @Override
            public void onFinish() {
                mobileButton.setEnabled(true);
                resendTimerText.setClickable(true);
                resendTimerText.setText("Try Again");
                resendTimerText.setTextColor(ContextCompat.getColor(AdminLogin.this, R.color.colorPrimary));
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks can arrive a few milliseconds off, so the remaining time is rounded, and
                // the label changes only when the rounded second changes. For example, 59987 ms
                // rounds to 60 and a later 59002 ms rounds to 59. lastSecond starts at 0, so the
                // first tick writes the label.
                float second = millisUntilFinished / 1000.0f;
                if (Math.round(second) != lastSecond) {
                    lastSecond = Math.round(second);
                    resendTimerText.setText("Try Again After ( " + lastSecond + " )");
                }
            }
        }.start();
    }

    boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The reply is plain text, not JSON: "1" accepts, "0" rejects, and anything else asks for a
     * retry. Each branch, and any exception, dismisses the dialog.
     */
    void sendLoginRequest(final String userId, final String pass) {
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, adminLoginUrl,new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                try {
                    if(response.equals("1")){
                        Toast.makeText(getApplicationContext(), "Please Check OTP", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        // The OTP request is sent with pass, the password field's value, rather
                        // than userId.
                        sendOtp(pass);
                    }
                    else if(response.equals("0")){
                        Toast.makeText(getApplicationContext(), "Credentials Not Match", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                }
                catch (Exception e) {
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures only log and close the dialog; no toast is shown.
                Log.d("isue :", error.toString());
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("user_id", userId);
                params.put("pass", pass);
                params.put("my_fun", "1");
                return params;

            }
        };

        VolleySingleton.getInstance(AdminLogin.this).addToRequestQueue(stringRequest);
    }

    /**
     * The reply body is ignored: any successful reply enables codeButton, and an error re-enables
     * mobileButton. The timer starts and mobileButton is disabled right after queueing, before any
     * reply. An error therefore re-enables the button while the countdown is still running.
     */
    void sendOtp(final String mobileNo){
        StringRequest stringRequest = new StringRequest(Request.Method.POST,otpUrl + "sendotp.php",
        new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                codeButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Otp not send try again", Toast.LENGTH_LONG).show();
                mobileButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("mobileno",mobileNo);
                return params;
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
        startResendTimer();
        mobileButton.setEnabled(false);
    }

    /**
     * Only the first empty field, username before password, gets focus and an error. Filled input
     * reaches sendLoginRequest only when a network is reported.
     */
    public void login(View view) {
        username=usernameInput.getText().toString();
        password=passwordInput.getText().toString();
        EditText focusView=null;
        boolean cancel = false;
        if(username.isEmpty()) {
            cancel=true;
            usernameInput.requestFocus();
            focusView=usernameInput;
            focusView.setError("Username Is Required");
        }
        else if(password.isEmpty()){
            cancel = true;
            passwordInput.requestFocus();
            focusView=passwordInput;
            focusView.setError("Password Is Required");
        }

        if(!cancel ){
                if(isNetworkAvailable()){
                    sendLoginRequest(username,password);
                }
                else{
                    Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        usernameInput=(EditText)findViewById(R.id.username);
        passwordInput=(EditText)findViewById(R.id.password);
        codeButton=(Button)findViewById(R.id.buttoncode);
        mobileButton=(Button)findViewById(R.id.buttonmob);
        resendTimerText=(TextView)findViewById(R.id.resend_timer);
        codeInput=(EditText)findViewById(R.id.editcode);
        prefs=getSharedPreferences("admin_data",Context.MODE_PRIVATE);
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);
        // The resend link and codeButton both start disabled. The link is freed by the countdown's
        // onFinish, and codeButton by a successful sendOtp.
        resendTimerText.setClickable(false);
        resendTimerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResendClicked();
            }
        });
        codeButton.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on every start and on each return, so a stored admin_check of true
        // skips the form entirely; Admin's logout clears it.
        boolean isLogin=prefs.getBoolean("admin_check",false);
        if(isLogin){
            Intent intent=new Intent(AdminLogin.this, Admin.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from updating the views of a destroyed activity.
        super.onDestroy();
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    public void verify(View view) {
        final String otp=codeInput.getText().toString();
        if(otp.isEmpty()){
            codeInput.setError("Please enter the code");
            codeInput.requestFocus();
        }
        else{
            if(isNetworkAvailable()){
                progressDialog.show();
                StringRequest stringRequest = new StringRequest(Request.Method.POST,otpUrl + "verifyotp.php", new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing so that every path, including a malformed body,
                        // closes the dialog.
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            String message = jsonObject.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            // commit writes synchronously, so the flag is stored before Admin
                            // starts, and finish removes this screen from the back stack. A
                            // message other than "matched" or "not matched" is shown only by the
                            // toast above.
                            if(message.equals("matched")){
                                SharedPreferences.Editor editor=prefs.edit();
                                editor.putBoolean("admin_check",true);
                                editor.commit();
                                Intent intent = new Intent(AdminLogin.this, Admin.class);
                                startActivity(intent);
                                finish();
                            }
                            else if(message.equals("not matched")){
                                Toast.makeText(getApplicationContext(), "Otp not verified", Toast.LENGTH_LONG).show();
                                mobileButton.setEnabled(true);
                            }
                        }
                        catch (Exception e) {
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
                        HashMap<String, String> params = new HashMap<String, String>();
                        // Sends the same password value that sendOtp sent as mobileno, paired with
                        // the entered code.
                        params.put("mobileno",password);
                        params.put("otp",otp);
                        return params;
                    }
                };
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
                // The request has already captured otp as a final local, so clearing the field
                // here does not change what is sent.
                codeInput.setText("");
            }
            else{
                Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
            }

        }
    }
}
