package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB host stack under Robolectric: a connection's transfers reach the
 * {@link UsbEarphone} behind its device, and fail once that device is gone or closed.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowEarphoneConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private volatile boolean closed;

    private UsbEarphone earphone() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed ? null : UsbEarphone.of(device);
    }

    /**
     * The timeout is ignored, unlike Android, where a transfer still unfinished after it fails
     * with -1.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbEarphone earphone = earphone();
        return earphone == null ? -1 : earphone.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbEarphone earphone = earphone();
        return earphone == null ? -1 : earphone.bulk(endpoint, buffer, length);
    }

    /**
     * The force flag is ignored; only whether the earphone answers decides.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return earphone() != null;
    }

    @Implementation
    protected int getFileDescriptor() {
        UsbEarphone earphone = earphone();
        return earphone == null ? -1 : earphone.fileDescriptor();
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
