package com.velrobex.android.truehb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import com.felhr.usbserial.UsbSerialDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Test support: the run plays the haemoglobin meter and the Android system around it. It plugs a
 * USB CDC device into Robolectric's UsbManager, lets screens bind the real UsbService, answers the
 * permission request as the system would, reads what the app writes to the device and sends the
 * meter's replies over the UsbDeviceConnection UsbService opened.
 */
final class Meter {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbDevice device;
    private UsbService service;
    private UsbDeviceConnection connection;
    // On a device the screens' startService keeps UsbService alive between screens; Robolectric
    // runs only bound services, so the run holds a binding of its own in place of that start.
    private final ServiceConnection keepAlive = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((UsbService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private Meter(UsbDevice device) {
        this.device = device;
    }

    /** Plugs in a USB device of this vendor (the meter, or a hub UsbService skips), permission given. */
    static Meter plugIn(int vendorId) {
        System.setProperty("robolectric.bindRealServices", "true");
        UsbInterface data = new UsbInterface(0, 0, "CDC data", 0x0A, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x5740, 0, 0, 0,
                "Velrobex", "TrueHb meter", "1.0", new UsbConfiguration[] {config}, "SN1",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        usbManager.grantPermission(device);
        return new Meter(device);
    }

    static Meter plugIn() {
        return plugIn(0x0483);
    }

    /** Whether the app has sent a broadcast with this action. */
    boolean sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /**
     * Once a screen has bound UsbService: gives the permission UsbService asked for, as the
     * system does, and waits until UsbService reports the serial port ready.
     */
    void connect() {
        app.bindService(new Intent(app, UsbService.class), keepAlive, Context.BIND_AUTO_CREATE);
        Backend.waitFor(() -> service != null);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Backend.waitFor(() -> sent("com.felhr.connectivityservices.USB_READY"));
        connection = (UsbDeviceConnection) field("usbConnection");
    }

    /** What the app has written to the meter since the last call. */
    String written() {
        try {
            InputStream in = ((ShadowUsbDeviceConnection) Shadow.extract(connection)).getOutgoingDataStream();
            byte[] bytes = new byte[in.available()];
            int n = in.read(bytes);
            return new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The meter sends a reply. */
    void reply(String text) {
        ((ShadowUsbDeviceConnection) Shadow.extract(connection)).writeIncomingData(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Closes the serial port and lets the service go (it and isRunning outlive a test). */
    void unplug() {
        if (service != null) {
            UsbSerialDevice serial = (UsbSerialDevice) field("serialService");
            if (serial != null) {
                serial.close();
            }
            app.unbindService(keepAlive);
        }
        UsbService.isRunning = false;
        System.clearProperty("robolectric.bindRealServices");
    }

    private Object field(String name) {
        try {
            Field f = UsbService.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
