package com.samsung.android.knox.restriction;

/**
 * Stand-in for the device policy's USB restrictions (see EnterpriseDeviceManager).
 */
public class RestrictionPolicy {
    private boolean usbHostStorageAllowed = true;
    private int usbExceptionList = 0;

    public boolean isUsbHostStorageAllowed() {
        return usbHostStorageAllowed;
    }

    public int getUsbExceptionList() {
        return usbExceptionList;
    }

    /**
     * Stores the value with no permission check, unlike Knox.
     */
    public void allowUsbHostStorage(boolean allow) {
        usbHostStorageAllowed = allow;
    }

    public void setUsbExceptionList(int exceptions) {
        usbExceptionList = exceptions;
    }
}
