/*
 * Shows the server's all-patients admin page in a WebView. When a network is reported, it enables
 * JavaScript and automatic image loading and loads the page under a non-cancelable progress
 * dialog; without a network it shows a message and closes. Links open inside the WebView, and each
 * finished page dismisses the dialog.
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

public class Show_All_Patient_Details_Admin extends AppCompatActivity {

    //URL used to pick all patients's details
    public static final String PATIENT_DETAILS_PAGE_URL = MainActivity.serverUrl+"show_all_patient_details.php";

    WebView webView;
    ProgressDialog progressDialog;

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a connection that is still being set up, so the page load itself can still fail.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show__patient__details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.web);

        progressDialog= new ProgressDialog(Show_All_Patient_Details_Admin.this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);

        if (isNetworkAvailable()) {

            // The client is set before loadUrl, so the first page's finish callback reaches it and
            // dismisses the dialog.
            webView.setWebViewClient(new PatientDetailsWebViewClient());
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.loadUrl(PATIENT_DETAILS_PAGE_URL);
            // loadUrl returns at once and loads in the background, so the dialog is shown here and
            // closed later by onPageFinished.
            progressDialog.show();

        }
        else{
            Toast.makeText(getApplicationContext(),"Internet not available, check connection", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public class PatientDetailsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every followed link in this same WebView and returns true, so no outside
            // browser opens.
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
            // Runs for each finished page, including later link loads; dismissing a dialog that is
            // not showing has no effect.
            progressDialog.dismiss();
        }
    }
}
