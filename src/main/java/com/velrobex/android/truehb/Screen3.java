/*
 * Talks to a USB device through UsbService while the screen is in front. onResume registers a
 * receiver for the service's status broadcasts and starts the service if it is not running, then
 * binds it; onPause undoes both. Once bound, the service gets usbHandler, whose messages either
 * update the status text or show a toast. begin writes a fixed command to the device, and a reply
 * containing "ON" or "Hi" opens Make_Test after a delay. return1 goes back to Patient_Input.
 */
package com.velrobex.android.truehb;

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
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class Screen3 extends AppCompatActivity {

    TextView statusText;

    private UsbService usbService;
    private ScreenHandler usbHandler;
    private ScreenHandler delayHandler;

    /**
     * Turns each of the five status actions into a message shown both as a toast and in
     * statusText. Any other action returns before either is touched.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String st = "";

            String action  = intent.getAction();

            switch (action) {

                case "com.felhr.usbservice.NO_USB":
                    st = "No USB connected";
                    break;

                case "com.felhr.usbservice.USB_DISCONNECTED":
                    st = "USB disconnected";
                    break;

                case "com.felhr.usbservice.USB_NOT_SUPPORTED":
                    st = "USB device not supported";
                    break;

                case "com.felhr.usbservice.USB_PERMISSION_GRANTED":
                    st = "USB Ready";
                    break;

                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                    st = "USB Permission not granted";
                    break;

                default: return;
            }

            Toast.makeText(context, st, Toast.LENGTH_SHORT).show();
            statusText.setText(st);

        }
    };

    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast expects the service to return its LocalBinder. Handing over usbHandler is
            // what routes device data to this screen.
            usbService = ((UsbService.LocalBinder) binder).getService();
            usbService.setHandler(usbHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called only when the connection is lost unexpectedly, not on unbind; begin then
            // shows the OTG message instead of writing.
            usbService = null;
        }
    };

    /**
     * The filter lists exactly the actions the receiver's switch handles.
     */
    private void registerUsbReceiver()
    {
        IntentFilter f = new IntentFilter();
        f.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        f.addAction("com.felhr.usbservice.NO_USB");
        f.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        f.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        f.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        registerReceiver(usbReceiver, f);
    }

    /**
     * Starts the service only when UsbService.isRunning is false, copying string extras into the
     * start intent; non-string extras come out as null. Binding happens every time, and
     * BIND_AUTO_CREATE creates the service if needed. Starting it as well keeps it alive after
     * onPause unbinds.
     */
    private void startAndBindService(Class<?> cls, ServiceConnection conn, Bundle extras)
    {
        if(!UsbService.isRunning)
        {
            Intent i = new Intent(this, cls);
            if(extras != null && !extras.isEmpty())
            {
                for(String key : extras.keySet())
                {
                    String e = extras.getString(key);
                    i.putExtra(key,e);
                }
            }
            startService(i);
        }

        Intent intent = new Intent(this, cls);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Writes the fixed command as bytes in the platform default charset. With no bound service, it
     * only asks the user to check the OTG connection.
     */
    public void begin(View v)
    {
        if(usbService!=null)
            usbService.writeData("U371".getBytes());
        else
            Toast.makeText(getApplicationContext(),"Check OTG connection", Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen3);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Two instances: usbHandler receives the service's messages, while delayHandler only holds
        // the delayed launch, so onDestroy can cancel that alone. Both are created before onResume
        // binds, because onServiceConnected passes usbHandler on.
        usbHandler = new ScreenHandler(this);
        delayHandler = new ScreenHandler(this);

        statusText= (TextView)findViewById(R.id.txtdisplay);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the receiver and clearing the service's handler before unbinding stops status
        // and data updates from reaching a paused screen. onResume registers and binds again.
        unregisterReceiver(usbReceiver);
        if(usbService != null)
            usbService.setHandler(null);
        unbindService(usbConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerUsbReceiver();
        startAndBindService(UsbService.class, usbConnection, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending Make_Test launch if the screen is destroyed within the 3000 ms wait.
        delayHandler.removeCallbacksAndMessages(null);
    }

    public void return1(View view)
    {
        startActivity(new Intent(Screen3.this, Patient_Input.class));
        finish();
    }

    /**
     * Created on the main thread with the no-looper constructor, so it binds to that thread's
     * looper and its messages may update views. Message what values 0, 1 and 2 come from the
     * service; any other value is ignored.
     */
    private class ScreenHandler extends Handler {
        private final WeakReference<Screen3> activityRef;

        public ScreenHandler(Screen3 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 0: // text received from the device
                    // For what 0 the service must send a String in obj; any other type fails this
                    // cast.
                    String data = (String) msg.obj;
                    activityRef.get().statusText.setText(data);
                    // A reply containing "ON" or "Hi" opens Make_Test after 3000 ms. A later such
                    // message restarts the delay, so Make_Test opens once.
                    if(data.contains("ON")||data.contains("Hi"))
                    {
                        delayHandler.removeCallbacksAndMessages(null);
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(Screen3.this, Make_Test.class));
                                finish();
                            }
                        },3000);
                    }
                    break;
                case 1:
                    Toast.makeText(activityRef.get(), "CTS_CHANGE",Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(activityRef.get(), "DSR_CHANGE",Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

}
