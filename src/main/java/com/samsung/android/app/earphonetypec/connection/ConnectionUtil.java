/*
 * Handles USB host work for the earphone: it grants this app access to a given device, and it
 * scans the attached devices for one that EarphoneModelTable accepts.
 */
package com.samsung.android.app.earphonetypec.connection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.samsung.android.app.earphonetypec.common.EarphoneModelTable;
import com.samsung.android.app.earphonetypec.common.SLog;

import java.util.Map;

public class ConnectionUtil {

    /**
     * Grants the device to this app's package. Any exception returns false.
     */
    public static boolean grantAutomaticPermission(Context context, UsbManager usbManager, UsbDevice usbDevice) {
        try {
            // Only the package name is used. The lookup throws NameNotFoundException if the
            // package cannot be found, which the catch turns into false.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            usbManager.grantPermission(usbDevice, appInfo.packageName);
            SLog.logInfo(TAG, " grantAutomaticPermission() Granted");
        } catch (Exception e) {
            SLog.logError(TAG, "grantAutomaticPermission(): Error trying to assign automatic usb permission");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as one attached device passes the vendor-and-product check, and false
     * when the device list is empty.
     */
    public static boolean hasSupportedDevice(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for ( UsbDevice usbDevice : deviceList.values()) {
            // Null map values are skipped before their ids are read.
            if (usbDevice != null){
                if(EarphoneModelTable.isSupportedDevice(usbDevice.getVendorId(),usbDevice.getProductId())){
                    return true;
                }
            }
        }
        return false;
    }

    private static final String TAG = "ConnectionUtil";
}
