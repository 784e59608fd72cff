/*
 * Opens a USB connection to a device, reusing one that is already open, and leaves the final
 * readiness verdict to an OnConnectionListener. No constructor sets the public fields, so callers
 * assign context, usbManager, usbDevice and connectionListener directly before calling connect().
 */
package com.samsung.android.app.earphonetypec.connection.realtek;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.connection.ConnectionUtil;
import com.samsung.android.app.earphonetypec.connection.IConnectionManager;

public class RealtekConnectionManager implements IConnectionManager {
    private static final String TAG = "RealtekConnectionManager";

    public Context context;
    public OnConnectionListener connectionListener;

    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public UsbDeviceConnection usbConnection;

    /**
     * Requires context to be set, since both the permission step and prepareUsbDevice() use it.
     */
    public final boolean connect() {
        SLog.logInfo(TAG, " connect()");
        if (usbDevice != null && usbManager != null
                && ConnectionUtil.grantAutomaticPermission(context, usbManager, usbDevice)) {
            SLog.logInfo(TAG, " hasPermission");
            if (prepareUsbDevice(context)) {
                return connectionListener.isConnectionReady();
            }
        }
        return false;
    }

    /**
     * Keeps an existing usbConnection and returns true at once. Otherwise it looks up a fresh
     * UsbManager from the context rather than the usbManager field, then opens the device; a
     * thrown exception or a null connection becomes false.
     */
    private boolean prepareUsbDevice(Context context) {
        SLog.logInfo(TAG, "prepareUsbDevice");

        if (usbConnection == null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                SLog.logError(TAG, "***** prepareUsbDevice UsbManager is not OK");
                return false;
            }

            try {
                usbConnection = usbManager.openDevice(usbDevice);
            } catch (final Exception e) {
                SLog.logError(TAG, "***** mUsbManager.  openDevice is fail");
                return false;
            }

            if (usbConnection == null) {
                SLog.logError(TAG, "***** prepareUsbDevice mUsbConnection is not OK");
                return false;
            }
        }

        return true;
    }
}
