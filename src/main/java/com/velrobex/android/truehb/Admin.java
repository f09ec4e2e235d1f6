/*
 * Admin dashboard that, while in the foreground, exchanges data with a USB serial device through
 * UsbService and links to the other admin screens. onResume registers a receiver for the service's
 * USB status broadcasts, then starts and binds the service. onPause undoes both, so the receiver
 * and the binding exist only between those two calls. Once bound, the service is given this
 * activity's SerialHandler, which appends incoming serial text to the display field, while the
 * button handlers write fixed command strings to the device. The options menu opens other
 * activities, or logs out by clearing the "admin_data" preferences that AdminLogin checks.
 */
package com.velrobex.android.truehb;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class Admin extends AppCompatActivity {

    EditText display;
    SharedPreferences prefs;
    /**
     * Null until onServiceConnected runs, and null again after the service disconnects. Every
     * writer checks it, so button taps made before binding finishes are silently dropped.
     */
    private UsbService usbService;
    /**
     * Created in onCreate, before onResume binds the service, so it already exists when
     * onServiceConnected hands it over.
     */
    private SerialHandler handler;

    /**
     * Each action added in registerUsbReceivers has a case that toasts and overwrites the display
     * text; an action that matches no case is ignored.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            switch(intent.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED":
                    Toast.makeText(context, "USB Ready", Toast.LENGTH_SHORT).show();
                    message = "USB Ready";
                    display.setText(message);
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                    Toast.makeText(context, "USB permission not granted", Toast.LENGTH_SHORT).show();
                    message = "USB Permission not granted";
                    display.setText(message);
                    break;
                case "com.felhr.usbservice.NO_USB":
                    Toast.makeText(context, "No USB connected", Toast.LENGTH_SHORT).show();
                    message = "No USB connected";
                    display.setText(message);
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED":
                    Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
                    message = "USB disconnected";
                    display.setText(message);
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED":
                    Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
                    message = "USB device not supported";
                    display.setText(message);
            }
        }
    };
    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a UsbService.LocalBinder. Passing the handler is what
            // routes serial data into SerialHandler.
            usbService = ((UsbService.LocalBinder) service).getService();
            usbService.setHandler(handler);
        }

        // Android calls this only when the connection is lost unexpectedly, not on unbindService,
        // so onPause does its own handler cleanup.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };

    private void registerUsbReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        this.registerReceiver(usbReceiver, filter);
    }

    /**
     * The service is started only when UsbService.isRunning is false, so a service that is already
     * running keeps its original extras. Binding happens every time, and BIND_AUTO_CREATE creates
     * the service if needed. Extras are copied with getString, so a non-String value arrives as
     * null.
     */
    private void startUsbService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        if (!UsbService.isRunning) {
            Intent startService = new Intent(this, service);
            if (extras != null && !extras.isEmpty()) {
                for (String key : extras.keySet()) {
                    String extra = extras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            startService(startService);
        }
        Intent bindingIntent = new Intent(this, service);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void cmd_line(View view) {
        startActivity(new Intent(Admin.this, CommandLine_Admin.class));
    }

    public void device_off(View view) {
        // Writes the ASCII bytes of a fixed four-character command; nothing is sent if the service
        // is not bound yet.
        if (usbService != null) usbService.writeData("U370".getBytes());
    }

    public void device_onn(View view) {
        if (usbService != null) usbService.writeData("U371".getBytes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        handler = new SerialHandler(this);
        display = (EditText) findViewById(R.id.editdisplay);
        // The same preference file in which AdminLogin stores its admin_check flag.
        prefs = getSharedPreferences("admin_data", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.admin_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.itemadduser:
                Intent intent = new Intent(Admin.this, Add_User.class);
                startActivity(intent);
                break;
            case R.id.itemcheckuser:
                Intent intent1 = new Intent(Admin.this, CheckUser.class);
                startActivity(intent1);
                break;
            // Clearing every key and committing synchronously means AdminLogin's onResume finds no
            // login flag once this activity finishes.
            case R.id.itemlogout:
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
                finish();
                break;
            case R.id.itemshowpatient:
                Intent intent2 = new Intent(Admin.this, Show_All_Patient_Details_Admin.class);
                startActivity(intent2);
                break;
            case R.id.itemshowpatientmedicine:
                Intent intent3 = new Intent(Admin.this, Approved_Patient_List_Admin.class);
                startActivity(intent3);
                break;
            case R.id.itemshowpatientapproved:
                Intent intent4 = new Intent(Admin.this, Show_All_Tracking_Approvedd_Patient_Details_Admin.class);
                startActivity(intent4);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the receiver registered there must be unregistered here. Detaching the
        // handler before unbinding stops the service posting to this paused activity. Unbinding
        // does not stop a service that was also started with startService.
        unregisterReceiver(usbReceiver);
        if (usbService != null) usbService.setHandler(null);
        unbindService(usbConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerUsbReceivers();
        startUsbService(UsbService.class, usbConnection, null);
    }

    public void read_all_data(View view) {
        if (usbService != null) usbService.writeData("U502".getBytes());
    }

    /**
     * Built with the no-argument Handler constructor inside onCreate, so it runs on the main
     * thread's looper and may update views directly. It reaches the activity through a
     * WeakReference.
     */
    private class SerialHandler extends Handler {
        private final WeakReference<Admin> activity;

        public SerialHandler(Admin activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String data;
            Toast toast;
            // 0: data from the serial port, 1: CTS change, 2: DSR change
            switch(msg.what) {
                case 0:
                    data = (String) msg.obj;
                    // Appends rather than replaces, so serial chunks pile up after whatever status
                    // text the receiver last set.
                    this.activity.get().display.append(data);
                    break;
                case 1:
                    toast = Toast.makeText(this.activity.get(), "CTS_CHANGE", Toast.LENGTH_LONG);
                    toast.show();
                    break;
                case 2:
                    toast = Toast.makeText(this.activity.get(), "DSR_CHANGE", Toast.LENGTH_LONG);
                    toast.show();
                    break;
            }
        }
    }
}
