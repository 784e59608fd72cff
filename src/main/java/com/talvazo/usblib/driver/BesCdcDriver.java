package com.talvazo.usblib.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * The earphone in download (CDC) mode: frames go out and answers come back on the bulk endpoints
 * of its CDC data interface.
 */
public class BesCdcDriver {
    private static final int TIMEOUT = 2000;

    private final UsbDeviceConnection connection;
    private final UsbDevice device;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    public BesCdcDriver(UsbDeviceConnection connection, UsbDevice device) {
        this.connection = connection;
        this.device = device;
    }

    /**
     * Claims the CDC data interface and finds its bulk endpoints; 0 when ready.
     */
    public int open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
                continue;
            }
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointIn = endpoint;
                    } else {
                        endpointOut = endpoint;
                    }
                }
            }
            if (endpointIn != null && endpointOut != null && connection.claimInterface(usbInterface, true)) {
                return 0;
            }
        }
        return 1;
    }

    /** Writes one frame; the number of bytes sent. */
    public int write(byte[] frame) {
        return connection.bulkTransfer(endpointOut, frame, frame.length, TIMEOUT);
    }

    /** Reads one answer; the number of bytes read. */
    public int read(byte[] buffer) {
        return connection.bulkTransfer(endpointIn, buffer, buffer.length, TIMEOUT);
    }
}
