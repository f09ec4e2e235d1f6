/*
 * Screen for creating a user. It reads name, username and password and rejects the first empty
 * field with an inline error. Otherwise it POSTs the three values plus func_num "2" to the
 * user_login.php endpoint through Volley. A non-cancelable progress dialog stays up from sending
 * until a reply or error arrives. The server's JSON "message" is shown as a toast, and only the
 * exact success text also clears the form.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Add_User extends AppCompatActivity {

    EditText nameInput, usernameInput, passwordInput;
    ProgressDialog progressDialog;
    /**
     * Static, so the URL is built from MainActivity.serverUrl once, when this class is first
     * initialized; later changes to serverUrl are not picked up.
     */
    public static String userLoginUrl= MainActivity.serverUrl +"user_login.php";

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as
     * unavailable. A network that is still connecting counts as available, so the request can
     * still end in the error listener.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add__user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameInput=(EditText)findViewById(R.id.name);
        usernameInput=(EditText)findViewById(R.id.username);
        passwordInput=(EditText)findViewById(R.id.password);
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        // Not cancelable, so back presses and outside taps cannot hide it while a request is
        // pending; each callback path below dismisses it.
        progressDialog.setCancelable(false);
    }


    public void save(View view) {
        final String name=nameInput.getText().toString();
        final  String username=usernameInput.getText().toString();
        final  String password=passwordInput.getText().toString();
        View focusView=null;
        boolean cancel = false;
        // Fields are checked in the order name, username, password, and only the first empty one
        // is flagged. With name and password both empty, only name gets an error. Whitespace-only
        // input counts as filled.
        if(name.isEmpty()){
            nameInput.setError("Please enter the name");
            focusView=nameInput;
            cancel=true;
        }
        else if(username.isEmpty()){
            usernameInput.setError("Please enter the username");
            focusView=usernameInput;
            cancel=true;
        }
        else if(password.isEmpty()){
            passwordInput.setError("Please enter the password");
            focusView=passwordInput;
            cancel=true;
        }
        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if(cancel)
            focusView.requestFocus();
        else{
            if(isNetworkAvailable()) {
                progressDialog.show();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, userLoginUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            String message = jsonObject.getString("message");
                            // Exact, case-sensitive comparison. Any other server message is still
                            // toasted below, but the inputs are kept so they can be corrected.
                            if(message.equals("User added successfully")){
                                nameInput.setText("");
                                passwordInput.setText("");
                                usernameInput.setText("");
                            }
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();

                        }
                        catch (JSONException e) {
                            // Reached when the body is not a JSON object or has no "message" key.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport and HTTP errors are only logged; the user sees the dialog
                        // close with no toast.
                        Log.d("isue :", error.toString());
                        progressDialog.dismiss();
                    }
                }
                ) {

                    @Override

                    protected Map<String, String> getParams() {

                        // Volley calls this when building the form-encoded POST body. The values
                        // are the final locals captured at click time, not the current field
                        // contents.
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("user", username);
                        params.put("name", name);
                        params.put("password", password);
                        params.put("func_num", "2");
                        return params;

                    }
                };

                VolleySingleton.getInstance(Add_User.this).addToRequestQueue(stringRequest);
            }
            else{
                Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
            }
        }
    }
}
