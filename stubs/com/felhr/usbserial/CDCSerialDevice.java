/*
 * A small stand-in for the com.felhr.usbserial library (not served by any Maven registry),
 * written from the app's calls in UsbService: a USB CDC ACM serial port.
 *
 * open() claims the data interface (class 0x0A, or else any interface holding a bulk IN and a
 * bulk OUT endpoint), raises DTR/RTS with SET_CONTROL_LINE_STATE and sends the line coding
 * with SET_LINE_CODING; the setters store their value and send SET_LINE_CODING again when open.
 * CTS/DSR are not watched (CDC reports them on an interrupt endpoint this stand-in does not
 * read): getCTS/getDSR never call the callback and return true.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class CDCSerialDevice extends UsbSerialDevice {

    private static final int USB_CLASS_CDC_DATA = 0x0A;
    private static final int REQTYPE_HOST_TO_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int DTR_AND_RTS = 0x03;
    private static final int CONTROL_TIMEOUT_MS = 1000;

    private final int dataInterfaceIndex;
    private UsbInterface dataInterface;
    private int controlIndex;

    private int baudRate = 9600;
    private int dataBits = UsbSerialInterface.DATA_BITS_8;
    private int stopBits = UsbSerialInterface.STOP_BITS_1;
    private int parity = UsbSerialInterface.PARITY_NONE;

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this(device, connection, findDataInterface(device));
    }

    CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection, int dataInterfaceIndex) {
        super(device, connection);
        this.dataInterfaceIndex = dataInterfaceIndex;
    }

    /**
     * Index of the interface to talk through: the first CDC data interface with a bulk IN and
     * a bulk OUT endpoint, else the first interface of any class with both; -1 if none.
     */
    static int findDataInterface(UsbDevice device) {
        if (device == null) {
            return -1;
        }
        int anyClass = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (bulkEndpoint(iface, UsbConstants.USB_DIR_IN) == null
                    || bulkEndpoint(iface, UsbConstants.USB_DIR_OUT) == null) {
                continue;
            }
            if (iface.getInterfaceClass() == USB_CLASS_CDC_DATA) {
                return i;
            }
            if (anyClass < 0) {
                anyClass = i;
            }
        }
        return anyClass;
    }

    @Override
    public boolean open() {
        if (connection == null || dataInterfaceIndex < 0
                || dataInterfaceIndex >= device.getInterfaceCount()) {
            return false;
        }
        dataInterface = device.getInterface(dataInterfaceIndex);
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        controlIndex = controlInterfaceId();
        connection.controlTransfer(REQTYPE_HOST_TO_CLASS_INTERFACE, SET_CONTROL_LINE_STATE,
                DTR_AND_RTS, controlIndex, null, 0, CONTROL_TIMEOUT_MS);
        opened(bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN),
                bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT));
        sendLineCoding();
        return true;
    }

    @Override
    public void close() {
        stopReading();
        if (connection != null) {
            if (dataInterface != null) {
                connection.releaseInterface(dataInterface);
            }
            connection.close();
        }
        dataInterface = null;
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        sendLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        sendLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        sendLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        sendLineCoding();
    }

    /** Does nothing: CDC ACM has no flow-control request; DTR/RTS are raised by open(). */
    @Override
    public void setFlowControl(int flowControl) {
    }

    @Override
    public boolean getCTS(UsbSerialInterface.UsbCTSCallback callback) {
        return true;
    }

    @Override
    public boolean getDSR(UsbSerialInterface.UsbDSRCallback callback) {
        return true;
    }

    /** CDC class requests go to the communication interface (class 0x02) when there is one. */
    private int controlInterfaceId() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return iface.getId();
            }
        }
        return dataInterface.getId();
    }

    /** CDC PSTN line coding: baud (4 bytes, little endian), stop bits, parity, data bits. */
    private void sendLineCoding() {
        if (dataInterface == null) {
            return;
        }
        int stopCode = stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1; // 1, 2, else 1.5
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopCode, (byte) parity, (byte) dataBits
        };
        connection.controlTransfer(REQTYPE_HOST_TO_CLASS_INTERFACE, SET_LINE_CODING, 0,
                controlIndex, coding, coding.length, CONTROL_TIMEOUT_MS);
    }
}
