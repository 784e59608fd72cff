package com.samsung.android.app.earphonetypec.connection.bes;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.samsung.android.app.earphonetypec.connection.IConnectionManager;

public class BesConnectionManager implements IConnectionManager {
    public Context context;
    public OnConnectionListener connectionListener;

    public UsbManager usbManager;
    public UsbDevice usbDevice;
}
