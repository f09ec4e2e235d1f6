/*
 * Loads all login rows from the server in one POST, shows them through CredentialAdapter and
 * filters them as the search text changes. onCreate builds the list view, the empty users list and
 * the dialog, then sends the request only when a network is up; otherwise it closes. An empty JSON
 * array still installs an adapter, so the list and the search work on zero rows.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.velrobex.android.truehb.adapter.CredentialAdapter;
import com.velrobex.android.truehb.model.Credential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the health workers' logins from the server (user_login.php, func_num 3), searchable by
 * name.
 */
public class CheckUser extends AppCompatActivity implements SearchView.OnQueryTextListener {

    ListView listView;
    /**
     * Filled by loadUsers from the reply, in server order, and passed to the adapter.
     */
    ArrayList<Credential> users;
    /**
     * Stays null if the reply never parses or the request fails; onQueryTextChange then ignores
     * input.
     */
    CredentialAdapter adapter;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    ProgressDialog progressDialog;

    /**
     * POSTs func_num=3 to Add_User.userLoginUrl; the listeners run on the main thread once the
     * reply or an error arrives.
     */
    void loadUsers() {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, Add_User.userLoginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            // Every reply is parsed as a JSON array; any other body, or a row
                            // without name, user or password, jumps to the catch and leaves no
                            // adapter.
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // The JSON key user becomes the Credential's user id.
                                users.add(new Credential(object.getString("name"), object.getString("user"), object.getString("password")));
                            }
                            // An empty array such as "[]" gives zero users: the toast appears, but
                            // the empty adapter is still set and the screen stays open.
                            if (users.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                            }
                            adapter = new CredentialAdapter(CheckUser.this, R.layout.credential_adapter, users);
                            listView.setAdapter(adapter);
                            listView.setTextFilterEnabled(true);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, including a timeout or an error status, only shows a
                        // toast; users stays empty and no adapter is set.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // func_num=3 is the only form field sent.
                params.put("func_num", "3");
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Offline means no active network, or one that is neither connected nor connecting.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.list1);
        users = new ArrayList<>();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);
        // The request goes out only with a network; offline, the screen closes with a toast before
        // anything is sent, as AdminJobsTest checks.
        if (isNetworkAvailable()) {
            loadUsers();
        } else {
            Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the patient_details menu for its search item; the cast needs that item's action
        // view to be android.widget.SearchView.
        getMenuInflater().inflate(R.menu.patient_details, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // nothing to filter until the list has loaded
        if (adapter == null) {
            return true;
        }
        // Clearing the box filters with "" to show every user again and removes any ListView text
        // filter.
        if (TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter("");
            listView.clearTextFilter();
        } else {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // false lets SearchView run its default submit action; the list is already filtered as the
        // text changes.
        return false;
    }
}
