package standin;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a USB-C earphone: the USB device the phone sees and the transfers it answers
 * (through {@link ShadowEarphoneConnection}). When its own reboot changes the device, the phone
 * takes it with {@link #takeReboot()} and detaches and re-attaches it.
 */
public abstract class UsbEarphone {
    public static final int VENDOR_ID = 0x04e8;

    private static final Map<String, UsbEarphone> byDeviceName = new ConcurrentHashMap<>();
    private static int nextAddress = 1;

    private volatile UsbDevice device;
    private volatile boolean rebooted;
    private volatile boolean answering = true;

    public final UsbDevice device() {
        return device;
    }

    public abstract String firmwareVersion();

    /** The files of a firmware release for this earphone, as the server stand-in serves them. */
    public abstract Map<String, byte[]> firmware(String version);

    /** The earphone behind a device that is still present and answering, or null. */
    static UsbEarphone of(UsbDevice device) {
        UsbEarphone earphone = device == null ? null : byDeviceName.get(device.getDeviceName());
        return earphone != null && earphone.device == device && earphone.answering ? earphone : null;
    }

    /** An earphone that stops answering can no longer be opened or reached. */
    public final void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** True once after the earphone has rebooted as another device. */
    public final boolean takeReboot() {
        boolean result = rebooted;
        rebooted = false;
        return result;
    }

    /** Answers a control transfer: the bytes moved, 0 for none, negative on error. */
    protected abstract int control(int requestType, int request, int value, int index, byte[] buffer, int length);

    /** Answers a bulk transfer. */
    protected int bulk(UsbEndpoint endpoint, byte[] buffer, int length) {
        return -1;
    }

    /** The file descriptor of a connection to this earphone. */
    protected int fileDescriptor() {
        return -1;
    }

    /** Shows the earphone as a new device; after the first, as a reboot. */
    protected final synchronized void enumerate(int productId, int vendorId, int deviceClass, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(interfaces);
        final String name;
        synchronized (UsbEarphone.class) {
            name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        }
        UsbDevice next = new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "Samsung",
                "USB-C Earphones", "1.00", new UsbConfiguration[]{configuration}, null, true, true, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
        boolean first = device == null;
        byDeviceName.put(name, this);
        device = next;
        rebooted = !first;
    }

    protected static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface result = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        result.setEndpoints(endpoints);
        return result;
    }
}
