/*
 * Shows the server's page of tracking-approved patients in a WebView when a network is reported.
 * It turns on JavaScript and image loading, and a non-cancelable progress dialog covers the load
 * until the page finishes. With no connection it shows a message and closes the screen. Followed
 * links stay inside the WebView.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Show_All_Tracking_Approvedd_Patient_Details_Admin extends AppCompatActivity {

    //URL used to pick the tracking-approved patients' details
    public static final String TRACKING_APPROVED_URL = MainActivity.serverUrl+"show_all_patient_details_tracking_approved.php";

    WebView webView;
    ProgressDialog progressDialog;

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection still being set up counts as available, so the load itself can still fail.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show__tracking__approvedd__patient__details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.web1);

        progressDialog= new ProgressDialog(Show_All_Tracking_Approvedd_Patient_Details_Admin.this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);

        if (isNetworkAvailable()) {

            // Attached before loadUrl so the first page's finish callback closes the dialog.
            webView.setWebViewClient(new TrackingApprovedWebViewClient());
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.loadUrl(TRACKING_APPROVED_URL);
            // The load runs in the background after loadUrl returns; onPageFinished dismisses the
            // dialog shown here.
            progressDialog.show();

        }
        else{
            Toast.makeText(getApplicationContext(),"Internet not available, check connection", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public class TrackingApprovedWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the link here keeps navigation inside this WebView
            // rather than handing it to a browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Fires for each completed page, not only the first; dismiss is a no-op once the
            // dialog is closed.
            progressDialog.dismiss();
        }
    }
}
