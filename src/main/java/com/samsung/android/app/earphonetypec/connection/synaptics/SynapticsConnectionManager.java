/*
 * Opens a USB connection to a device, checks it through a FirmwareUpdate bound to the connection's
 * file descriptor, and leaves the final verdict to an OnConnectionListener. The listener is not a
 * constructor argument, so setOnConnectionListener() must be called before connect() can succeed.
 * connect() builds state in order (connection, then firmwareUpdate and firmwareReady), and
 * destroyConnection() tears it down in reverse and clears the device, so setUsbDevice() is needed
 * before the next connect().
 */
package com.samsung.android.app.earphonetypec.connection.synaptics;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.connection.ConnectionUtil;
import com.samsung.android.app.earphonetypec.connection.IConnectionManager;
import com.syna.FirmwareUpdate;

public class SynapticsConnectionManager implements IConnectionManager {
    private static final String TAG = "SynapticsConnection";

    public Context context;
    public OnConnectionListener connectionListener;

    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public UsbDeviceConnection usbConnection;

    public FirmwareUpdate firmwareUpdate;
    /**
     * Set only when c() accepted the connection, and it gates the e() call in destroyConnection().
     */
    public boolean firmwareReady;

    public SynapticsConnectionManager(Context context, UsbDevice usbDevice, UsbManager usbManager) {
        this.context = context;
        this.usbDevice = usbDevice;
        this.usbManager = usbManager;
    }

    public final void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    public final FirmwareUpdate getFirmwareUpdate() {
        return firmwareUpdate;
    }

    public final UsbDeviceConnection getUsbConnection() {
        return usbConnection;
    }

    /**
     * A connection set here is reused by prepareUsbDevice(), which then skips its permission check
     * and openDevice().
     */
    public final void setUsbConnection(UsbDeviceConnection connection) {
        usbConnection = connection;
    }

    public final void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Returns false unless the device and manager are set, the permission step and preparation
     * pass, and c() accepts the descriptor; only then is isConnectionReady() consulted.
     */
    public final boolean connect() {
        SLog.logInfo(TAG, " connect()");
        boolean isConnect = false;
        if (usbDevice != null && usbManager != null
                && ConnectionUtil.grantAutomaticPermission(context, usbManager, usbDevice)) {
            boolean isPrepared = prepareUsbDevice();
            SLog.logInfo(TAG, " prepareUsbDevice is : " + isPrepared);
            // The short-circuit keeps checkIsCnxtUsbDevice(), which reads the connection's file
            // descriptor, from running after a failed preparation left the connection null.
            boolean isCnxtUsbDevice = isPrepared && checkIsCnxtUsbDevice();
            SLog.logError(TAG, "checkIsCnxtUsbDevice is : " + isCnxtUsbDevice);
            if (isCnxtUsbDevice) {
                return connectionListener.isConnectionReady();
            }
        }
        return isConnect;
    }

    /**
     * Returns true straight away for an existing connection. Otherwise it needs the system
     * UsbManager and hasPermission() before openDevice(); a thrown exception returns false
     * immediately, and a null connection leaves isPrepared false.
     */
    private boolean prepareUsbDevice() {
        boolean isPrepared = true;
        if (usbConnection == null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                SLog.logError(TAG, "***** prepareUsbDevice UsbManager is not OK");
                isPrepared = false;
            } else if (!usbManager.hasPermission(usbDevice)) {
                SLog.logError(TAG, "****** prepareUsbDevice: Synaptics device has no permission");
                isPrepared = false;
            } else {
                try {
                    usbConnection = usbManager.openDevice(usbDevice);
                } catch (final Exception e) {
                    SLog.logError(TAG, "***** mUsbManager.openDevice is fail");
                    return false;
                }

                if (usbConnection == null) {
                    SLog.logError(TAG, "***** prepareUsbDevice UsbDeviceConnection is not OK");
                    isPrepared = false;
                }
            }
        }
        return isPrepared;
    }

    private boolean checkIsCnxtUsbDevice() {
        boolean isCnxtUsbDevice = false;
        // A new FirmwareUpdate is made on every call, so getFirmwareUpdate() returns the one from
        // the latest connect().
        firmwareUpdate = new FirmwareUpdate();
        if (firmwareUpdate.c(usbConnection.getFileDescriptor())) {
            firmwareReady = true;
            isCnxtUsbDevice = true;
        }
        return isCnxtUsbDevice;
    }

    public final void destroyConnection() {
        SLog.logInfo(TAG, "destroy Connection");

        if (usbConnection != null) {
            if (firmwareReady) {
                firmwareUpdate.e();
                firmwareReady = false;
            }
            usbConnection.close();
            usbConnection = null;
        }
        // Cleared even when no connection was open, so connect() fails until setUsbDevice()
        // supplies a device again.
        usbDevice = null;
    }
}
