/*
 * A small stand-in for the com.felhr.usbserial library (not served by any Maven registry),
 * written from the app's calls in UsbService: the serial port it opens, configures, reads
 * through a callback, writes and closes.
 *
 * write(byte[]) is one synchronous bulk OUT transfer.
 * read(callback) starts two daemon threads: one waits for bulk IN data, one hands what arrived
 * to the callback, a chunk per burst (bytes arriving less than BURST_GAP_MS apart are joined,
 * up to MAX_CHUNK bytes).
 * IN data is taken with a UsbRequest (API 26+; bulkTransfer below that): Robolectric's
 * ShadowUsbDeviceConnection.bulkTransfer treats every endpoint as OUT, and writeIncomingData
 * only reaches an initialized UsbRequest. That shadow fills a queued request only when all of
 * its bytes have come, so under Robolectric (Build.FINGERPRINT "robolectric") requests are one
 * byte long, and the idle reader is woken every POLL_MS because the shadow's pipe does not wake
 * it when data is written. On a device a request is 16 max-size packets long. The one-byte reader
 * can be held up by the host's scheduling or a GC pause, so under Robolectric a burst ends after
 * 50 ms of quiet rather than 10, keeping one reply in one callback.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public abstract class UsbSerialDevice {

    private static final String TAG = "UsbSerialDevice";
    private static final int WRITE_TIMEOUT_MS = 1000;
    private static final int READ_TIMEOUT_MS = 100;
    private static final int IDLE_SLEEP_MS = 5;
    private static final int POLL_MS = 20;
    private static final int MAX_CHUNK = 16384;
    private static final boolean ROBOLECTRIC = "robolectric".equals(Build.FINGERPRINT);
    private static final int BURST_GAP_MS = ROBOLECTRIC ? 50 : 10;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;

    private volatile UsbEndpoint inEndpoint;
    private volatile UsbEndpoint outEndpoint;
    private volatile UsbRequest inRequest;

    private volatile boolean reading;
    private volatile UsbSerialInterface.UsbReadCallback readCallback;
    private volatile Thread receiver;
    private Thread dispatcher;
    private final Object pendingLock = new Object();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long lastArrivalNanos;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** A CDCSerialDevice for a device with an interface holding bulk IN and OUT, else null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        int index = CDCSerialDevice.findDataInterface(device);
        return index < 0 ? null : new CDCSerialDevice(device, connection, index);
    }

    public abstract boolean open();

    public abstract void close();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    public abstract boolean getCTS(UsbSerialInterface.UsbCTSCallback callback);

    public abstract boolean getDSR(UsbSerialInterface.UsbDSRCallback callback);

    /** Sends the bytes as one bulk OUT transfer. */
    public void write(byte[] buffer) {
        if (buffer == null || connection == null || outEndpoint == null) {
            return;
        }
        int sent = connection.bulkTransfer(outEndpoint, buffer, buffer.length, WRITE_TIMEOUT_MS);
        if (sent != buffer.length) {
            Log.w(TAG, "bulk OUT sent " + sent + " of " + buffer.length + " bytes");
        }
    }

    /** Hands every chunk read from now on to the callback; 0 when reading, -1 if not open. */
    public int read(UsbSerialInterface.UsbReadCallback callback) {
        if (connection == null || inEndpoint == null) {
            return -1;
        }
        readCallback = callback;
        synchronized (this) {
            if (!reading) {
                reading = true;
                receiver = new Thread(this::receive, "UsbSerialDevice-in");
                dispatcher = new Thread(this::dispatch, "UsbSerialDevice-callback");
                receiver.setDaemon(true);
                dispatcher.setDaemon(true);
                receiver.start();
                dispatcher.start();
            }
        }
        return 0;
    }

    /** Called by open() once the interface is claimed; readies the IN request. */
    protected void opened(UsbEndpoint in, UsbEndpoint out) {
        inEndpoint = in;
        outEndpoint = out;
        if (Build.VERSION.SDK_INT >= 26) {
            UsbRequest request = new UsbRequest();
            if (request.initialize(connection, in)) {
                inRequest = request;
            } else {
                request.close();
            }
        }
    }

    /** Stops the reader threads, frees the IN request and forgets the endpoints; called by close(). */
    protected void stopReading() {
        inEndpoint = null;
        outEndpoint = null;
        Thread r;
        Thread d;
        synchronized (this) {
            reading = false;
            r = receiver;
            d = dispatcher;
            receiver = null;
            dispatcher = null;
        }
        UsbRequest request = inRequest;
        inRequest = null;
        if (r != null) {
            r.interrupt();
            if (request != null) {
                request.cancel();
            }
            try {
                r.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (d != null) {
            d.interrupt();
        }
        if (request != null) {
            request.close();
        }
    }

    static UsbEndpoint bulkEndpoint(UsbInterface iface, int direction) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    /** Receiver thread: waits for IN data and queues it for the dispatcher. */
    private void receive() {
        UsbEndpoint in = inEndpoint;
        if (in == null) {
            return;
        }
        int size = ROBOLECTRIC ? 1 : 16 * Math.max(64, in.getMaxPacketSize());
        byte[] data = new byte[size];
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (reading) {
            int n;
            try {
                UsbRequest request = inRequest;
                if (request != null) {
                    buffer.clear();
                    n = request.queue(buffer) && connection.requestWait() == request ? buffer.position() : -1;
                    if (n > 0) {
                        buffer.flip();
                        buffer.get(data, 0, n);
                    }
                } else {
                    n = connection.bulkTransfer(in, data, data.length, READ_TIMEOUT_MS);
                }
            } catch (RuntimeException e) { // the request closed under us
                n = -1;
            }
            if (n > 0) {
                synchronized (pendingLock) {
                    pending.write(data, 0, n);
                    lastArrivalNanos = System.nanoTime();
                    pendingLock.notifyAll();
                }
            } else if (!Thread.interrupted()) {
                sleep(IDLE_SLEEP_MS);
            }
        }
    }

    /** Dispatcher thread: hands each burst of received bytes to the callback. */
    private void dispatch() {
        while (reading) {
            byte[] chunk;
            synchronized (pendingLock) {
                try {
                    while (reading && pending.size() == 0) {
                        pendingLock.wait(POLL_MS);
                        if (ROBOLECTRIC && pending.size() == 0) {
                            Thread r = receiver;
                            if (r != null) {
                                r.interrupt(); // wake the shadow's pipe to look for data
                            }
                        }
                    }
                    long quietMs;
                    while (reading && pending.size() < MAX_CHUNK && (quietMs = (System.nanoTime() - lastArrivalNanos) / 1_000_000) < BURST_GAP_MS) {
                        pendingLock.wait(BURST_GAP_MS - quietMs);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (!reading) {
                    return;
                }
                chunk = pending.toByteArray();
                pending.reset();
            }
            UsbSerialInterface.UsbReadCallback callback = readCallback;
            if (callback != null) {
                try {
                    callback.onReceivedData(chunk);
                } catch (RuntimeException e) {
                    Log.e(TAG, "read callback failed", e);
                }
            }
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // woken early: look again
        }
    }
}
