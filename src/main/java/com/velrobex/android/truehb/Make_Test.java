/*
 * Drives a test over a USB serial link: on resume it registers for the USB service's status
 * broadcasts, starts and binds that service, and three seconds later writes U402 to the device.
 * When the user starts a test, the batch code is sent as a U403 command, and U401 follows three
 * seconds later while a progress dialog is shown. Lines read from the device arrive through
 * serialHandler: a B: line fills in the batch code, and an Hb: line opens the result screen with
 * that line and closes this one. Pause undoes the registration, the binding and the pending U402
 * write.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class Make_Test extends AppCompatActivity {

    ProgressDialog progressDialog;
    /**
     * Set when the binding connects and cleared on disconnect; every write checks it for null, so
     * commands issued before binding completes are skipped.
     */
    private UsbService usbService;
    /**
     * serialHandler receives the service's serial data and line-state messages; timeoutHandler
     * only runs delayed writes, and onPause and onDestroy clear its queue.
     */
    private MessageHandler serialHandler, timeoutHandler;

    TextView statusText;
    EditText batchCodeInput;

    /**
     * Shows each USB service status both as a toast and in the status line; actions not listed are
     * ignored.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            switch (intent.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED":
                    message = "USB Ready";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    statusText.setText(message);
                    break;
                case "com.felhr.usbservice.NO_USB":
                    message = "No USB connected";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    statusText.setText(message);
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED":
                    statusText.setText("USB disconnected");
                    Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED":
                    message = "USB device not supported";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    statusText.setText(message);
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                    message = "USB Permission not granted";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    statusText.setText(message);
                    break;
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            usbService = ((UsbService.LocalBinder) service).getService();
            // Hands serialHandler to the service as soon as the binding connects, so serial data
            // starts reaching this activity.
            usbService.setHandler(serialHandler);
        }

        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };

    /**
     * Dispatches on msg.what: 0 carries a String read from the serial port, while 1 and 2 only
     * show a toast.
     */
    private class MessageHandler extends Handler {

        private final WeakReference<Make_Test> activityRef;

        public MessageHandler(Make_Test ref) {
            activityRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // data read from the serial port
                case 0:
                    String data = (String) msg.obj;
                    activityRef.get().statusText.setText(data);
                    // B: lines carry the batch code: from B:1234 the prefix is removed and 1234 is
                    // placed in the input field.
                    if (data.contains("B:")) {
                        data = data.replace("B:", "");
                        activityRef.get().batchCodeInput.setText(data);
                    }
                    // Tested after the B: removal, so Hb:12.5 is forwarded unchanged as the
                    // hbresult extra; this activity then finishes, so Back does not return to it.
                    if (data.contains("Hb:")) {
                        activityRef.get().statusText.setText(data);
                        progressDialog.dismiss();
                        Intent i = new Intent(Make_Test.this, Result_Display.class);
                        i.putExtra("hbresult", data);
                        startActivity(i);
                        finish();
                    }
                    break;
                case 1:
                    Toast.makeText(activityRef.get(), "CTS_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(activityRef.get(), "DSR_CHANGE", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        registerReceiver(usbReceiver, filter);
    }

    private void startAndBindService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        // Starts the service only when its static isRunning flag is false, copying any extras into
        // the start intent; binding happens in every case, and BIND_AUTO_CREATE creates the
        // service if it is not running yet.
        if (!UsbService.isRunning) {
            Intent startService = new Intent(this, service);
            if (extras != null && !extras.isEmpty()) {
                for (String key : extras.keySet()) {
                    // getString returns null for values that are not strings, so only string
                    // extras carry over with their values.
                    String extra = extras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            startService(startService);
        }
        Intent bindingIntent = new Intent(this, service);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make__test);
        // Both handlers are created on the main thread, so their messages and runnables run on it.
        serialHandler = new MessageHandler(this);
        timeoutHandler = new MessageHandler(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing...");
        progressDialog.setCancelable(false);
        statusText = (TextView) findViewById(R.id.txtdisplay);
        batchCodeInput = (EditText) findViewById(R.id.editbatchcode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // These calls undo the registerReceiver and bindService done in onResume, keeping pause
        // and resume in pairs.
        unregisterReceiver(usbReceiver);
        unbindService(serviceConnection);
        // Drops the U402 write onResume posted; the next onResume posts it again.
        timeoutHandler.removeCallbacksAndMessages(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable, including the U401 write from startTest.
        // That write was posted without the serviceConnection token that onPause clears.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        registerUsbReceiver();
        // onResume passes no extras, so the service starts with a bare intent if it is not already
        // running.
        startAndBindService(UsbService.class, serviceConnection, null);

        timeoutHandler.postAtTime(new Runnable() {
            public void run() {
                if (usbService != null) {
                    usbService.writeData("U402".getBytes());
                }
            }
        }, serviceConnection, SystemClock.uptimeMillis() + 3000);    //3 Seconds
    }

    /**
     * Returns to patient input and finishes this screen, so the test screen is not left behind it.
     */
    public void return1(View view) {
        Intent i = new Intent(this, Patient_Input.class);
        startActivity(i);
        finish();
    }

    public void startTest(View view) {
        String input = batchCodeInput.getText().toString();
        if (!input.isEmpty()) {
            // With batch code A12 the device receives U403A12, then U401 three seconds later.
            String data = "U403" + input;
            if (usbService != null) { // if UsbService was correctly binded, Send data
                usbService.writeData(data.getBytes());
            }
            // The progress dialog appears only if the service is bound when the delay ends, and it
            // stays up until an Hb: line arrives.
            timeoutHandler.postDelayed(new Runnable() {
                public void run() {
                    if (usbService != null) { // if UsbService was correctly binded, Send data
                        usbService.writeData("U401".getBytes());
                        progressDialog.show();
                    }
                }
            }, 3000);    //3 Seconds
        } else {
            // Nothing is sent when the field is empty; the error is shown on the field instead.
            batchCodeInput.setError("Batch Code Required");
        }
    }
}
