/*
 * Shows the tracking-approved layout; the activity does nothing beyond setting its content view.
 */
package com.velrobex.android.truehb;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Tracking_Approved extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking__approved);
    }
}
