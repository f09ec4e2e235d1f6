/*
 * Binds to UsbService while the screen is visible, gives it a handler that appends incoming serial
 * text to the display, and writes the typed command as bytes when Send is tapped. Binding starts
 * in onResume and ends in onPause, with the handler withdrawn first, so replies reach only a
 * resumed screen. usbService is null until the connection callback runs, and send treats that as
 * no device.
 */
package com.velrobex.android.truehb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Writes typed commands to the meter through UsbService and appends its replies to the display.
 */
public class CommandLine_Admin extends AppCompatActivity {

    EditText commandInput, display;
    /**
     * Set by the connection callback and cleared on disconnect; send reads it to decide whether a
     * write is possible.
     */
    private UsbService usbService;
    private SerialHandler handler;

    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            usbService = ((UsbService.LocalBinder) service).getService();
            // The handler is passed on every connect, since onPause removed it.
            usbService.setHandler(handler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_line__admin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        handler = new SerialHandler(this);
        commandInput = (EditText) findViewById(R.id.editcode);
        display = (EditText) findViewById(R.id.editdisplay);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the service as well as binding keeps it running after this screen unbinds.
        if (!UsbService.isRunning) {
            startService(new Intent(this, UsbService.class));
        }
        // BIND_AUTO_CREATE creates the service if needed; the binding completes later through
        // usbConnection, not during this call.
        bindService(new Intent(this, UsbService.class), usbConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is detached before unbinding so the service stops posting to this paused
        // screen.
        if (usbService != null) usbService.setHandler(null);
        unbindService(usbConnection);
    }

    public void send(View view) {
        String command = commandInput.getText().toString();
        // An empty command is refused with a field error and nothing is written.
        if (command.isEmpty()) {
            commandInput.setError("Please enter the command");
        } else if (usbService != null) {
            // The string is turned into bytes with the platform default charset; the field is
            // cleared only after the write call.
            usbService.writeData(command.getBytes());
            commandInput.setText("");
        } else {
            Toast.makeText(getApplicationContext(), "Check OTG connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created in onCreate on the main thread, so its messages are handled there; it holds the
     * activity only through a weak reference.
     */
    private class SerialHandler extends Handler {
        private final WeakReference<CommandLine_Admin> activity;

        public SerialHandler(CommandLine_Admin activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // 0: data from the serial port; line changes are not shown here
            if (msg.what == 0) {
                // Replies are appended, never replaced, so the display keeps everything received
                // since this screen opened.
                activity.get().display.append((String) msg.obj);
            }
        }
    }
}
