package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the USB host stack under Robolectric: a device opens only while its earphone is
 * present and answering, as on a phone.
 */
@Implements(UsbManager.class)
public class ShadowEarphoneUsbManager extends ShadowUsbManager {
    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return UsbEarphone.of(device) == null ? null : super.openDevice(device);
    }
}
