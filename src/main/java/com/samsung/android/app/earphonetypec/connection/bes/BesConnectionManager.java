/*
 * Opens a USB connection to one device and lets an OnConnectionListener make the final readiness
 * call. The listener given to the constructor is used by both connect() and disconnect(), so it
 * must be non-null for either to complete.
 */
package com.samsung.android.app.earphonetypec.connection.bes;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.connection.ConnectionUtil;
import com.samsung.android.app.earphonetypec.connection.IConnectionManager;

public class BesConnectionManager implements IConnectionManager {
    private static final String TAG = "BesConnectionManager";

    public Context context;
    public OnConnectionListener connectionListener;

    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public UsbDeviceConnection usbConnection;

    public BesConnectionManager(Context context, UsbDevice usbDevice, UsbManager usbManager,
                                OnConnectionListener connectionListener) {
        this.context = context;
        this.usbDevice = usbDevice;
        this.usbManager = usbManager;
        this.connectionListener = connectionListener;
    }

    /**
     * Only swaps the device used by the next connect(); an already open usbConnection is not
     * closed here.
     */
    public final void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    /**
     * Returns false if the device or manager is null, the permission step fails or openDevice()
     * returns null; otherwise it returns the listener's isConnectionReady().
     */
    public final boolean connect() {
        SLog.logInfo(TAG, " connect()");
        if (usbDevice != null && usbManager != null
                && ConnectionUtil.grantAutomaticPermission(context, usbManager, usbDevice)) {
            usbConnection = usbManager.openDevice(usbDevice);
            if (usbConnection != null) {
                return connectionListener.isConnectionReady();
            }
            SLog.logError(TAG, "***** openDevice is fail");
        }
        return false;
    }

    public final void disconnect() {
        SLog.logInfo(TAG, "disconnect()");
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
        // Called even when nothing was open, so every disconnect() notifies the listener.
        connectionListener.onDisconnected();
    }
}
