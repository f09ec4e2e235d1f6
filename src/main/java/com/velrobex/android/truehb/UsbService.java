/*
 * Bound service that finds a USB serial device, asks the user for permission, opens it at 9600
 * baud with 8 data bits, 1 stop bit and no parity, and relays what arrives to a client Handler.
 * Setup is driven by events. onCreate scans the attached devices and requests permission for the
 * first acceptable one. The permission broadcast opens the device and starts SerialConnectThread,
 * which configures the port and announces readiness or failure by broadcast. Clients bind through
 * LocalBinder, call setHandler to get messages (what 0 for text, 1 for CTS changes, 2 for DSR
 * changes) and call writeData to send bytes. Attach and detach broadcasts rescan or close the
 * port.
 */
package com.velrobex.android.truehb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class UsbService extends Service {

    /**
     * Set true in onCreate and false in onDestroy, so other code can tell whether an instance
     * exists without binding.
     */
    public static boolean isRunning = false;
    private Context context;
    private Handler handler;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbManager usbManager;
    /**
     * Volatile because SerialConnectThread sets it while the receiver and onDestroy read it on the
     * main thread.
     */
    private volatile boolean connected;

    private IBinder binder = new LocalBinder();

    /*
    * Serial
    */
    private volatile UsbSerialDevice serialService;
    /**
     * Called by the serial library with each chunk of incoming bytes. The chunk is decoded as
     * UTF-8 and posted as the obj of a what=0 message.
     */
    private UsbSerialInterface.UsbReadCallback dataListener = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes)
        {
            String data = null;
            try {
                data = new String(bytes, "UTF-8");
                // The handler is read once into a local, so a concurrent setHandler call cannot
                // change it between the null check and the post. With no handler set, the data is
                // dropped.
                Handler h = handler;
                if(h != null)
                    h.obtainMessage(0, data).sendToTarget();
            } catch (UnsupportedEncodingException e) {

            }
        }
    };
    private UsbSerialInterface.UsbCTSCallback ctsListener = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean state) {
            Handler h = handler;
            if(h != null)
                h.obtainMessage(1).sendToTarget();
        }
    };
    private UsbSerialInterface.UsbDSRCallback dsrListener = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean state) {
            Handler h = handler;
            if(h != null)
                h.obtainMessage(2).sendToTarget();
        }
    };


    /**
     * Takes the first device in the manager's list that passes the id filter, stores it and
     * requests permission for it. When the list is empty or every device is filtered out, a NO_USB
     * broadcast is sent instead.
     */
    private void findSerialDevice(){
        boolean devicefound = false;
        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        if(!deviceHashMap.isEmpty()) {
            Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();
            while(iterator.hasNext())
            {
                UsbDevice currentDevice = iterator.next();
                int vendorId = currentDevice.getVendorId();

                int productId = currentDevice.getProductId();
                // Devices carrying any of these vendor or product ids are skipped
                if(vendorId != 7531 && productId != 1 && productId != 2 && productId != 3 && vendorId != 1478 && productId != 36940 ) {

                    devicefound = true;
                    usbDevice = currentDevice;
                    requestUsbPermission();
                    break;
                }
                else
                {
                    // A rejected device clears both fields, so no earlier selection survives the
                    // scan.
                    usbConnection = null;
                    usbDevice = null;
                }
            }
            if(!devicefound){
                Intent intent = new Intent("com.felhr.usbservice.NO_USB");
                sendBroadcast(intent);
            }
        }
        else
        {
            Intent intent = new Intent("com.felhr.usbservice.NO_USB");
            sendBroadcast(intent);
        }
    }

    /**
     * Sends exactly one broadcast at the end: USB_READY on success, a CDC-driver or general device
     * failure when open() fails, or USB_NOT_SUPPORTED when no serial device can be created for the
     * connection.
     */
    private class SerialConnectThread extends Thread{
        @Override
        public void run() {
            Intent intent;
            serialService = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);
            if(serialService != null)
            {
                if(serialService.open()){
                    // connected is set before the port is configured, so a detach or onDestroy
                    // will close the port even while configuration is still under way.
                    connected = true;

                    serialService.setBaudRate(9600);
                    serialService.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialService.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialService.setParity(UsbSerialInterface.PARITY_NONE);
                    serialService.setFlowControl(0);
                    serialService.read(dataListener);
                    serialService.getCTS(ctsListener);
                    serialService.getDSR(dsrListener);

                    intent = new Intent("com.felhr.connectivityservices.USB_READY");
                }
                else
                {
                    // When open() fails, the connection is closed here, and the broadcast tells a
                    // CDC driver apart from other drivers by the instance's class.
                    if(usbConnection != null)
                        usbConnection.close();
                    if(serialService instanceof CDCSerialDevice)
                        intent = new Intent("com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING");
                    else
                        intent = new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
                }

            }
            else
            {
                if(usbConnection != null)
                    usbConnection.close();
                intent = new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED");
            }

                // Uses the context field assigned in onCreate, which is this service.
                context.sendBroadcast(intent);

        }
    }

    private void requestUsbPermission()
    {
        // The permission result comes back as a broadcast with this action, which
        // registerUsbReceiver listens for.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        usbManager.requestPermission(usbDevice, mPendingIntent);
    }


    private void registerUsbReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(usbReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate()
    {
        this.context = this;
        this.connected = false;
        UsbService.isRunning = true;
        registerUsbReceiver();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        findSerialDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbReceiver);
        // The port is closed only when a connection was opened; otherwise serialService may still
        // be null.
        if(connected)
            serialService.close();
        UsbService.isRunning = false;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

 private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {

            Intent intent;
            if (broadcast.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            {
                // An attach while a port is already open is ignored, so only one device is served
                // at a time.
                if(!connected)
                    findSerialDevice();
            }
            else if (broadcast.getAction().equals("com.android.example.USB_PERMISSION"))
            {
                // EXTRA_PERMISSION_GRANTED is false when the user refuses. On a grant, the
                // connection is opened here on the main thread and handed to SerialConnectThread
                // through usbConnection.
                boolean granted = broadcast.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted)
                {

                    intent = new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED");
                    context.sendBroadcast(intent);
                    usbConnection = usbManager.openDevice(usbDevice);
                    new SerialConnectThread().start();
                }
                else
                {
                    // The user did not grant the USB permission
                    intent = new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
                    context.sendBroadcast(intent);
                }
            }
            else if (broadcast.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
            {
                intent =new Intent("com.felhr.usbservice.USB_DISCONNECTED");
                context.sendBroadcast(intent);
                if(connected){
                    serialService.close();
                }
                // Cleared even when no port was open, so the next attach starts a fresh scan.
                connected = false;
            }
        }
    };

    public void setHandler(Handler mHandler)
    {
        this.handler = mHandler;
    }

    public void writeData(byte[] data)
    {
        // Does nothing while no serial device has been created.
        if(serialService != null)
            serialService.write(data);
    }

    public class LocalBinder extends Binder
    {

        /**
         * Lets a bound client reach this instance directly to call setHandler and writeData.
         */
        public UsbService getService()
        {
            return UsbService.this;
        }
    }

}
