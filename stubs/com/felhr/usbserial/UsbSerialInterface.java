/*
 * A small stand-in for the com.felhr.usbserial library (not served by any Maven registry),
 * written from the app's calls in UsbService: only the callbacks it passes and the
 * constants that name the literals it uses.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;

    /** Bytes read from the device, one call per chunk that arrived together. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
