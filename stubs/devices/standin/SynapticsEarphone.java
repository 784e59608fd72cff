package standin;

import android.hardware.usb.UsbConstants;

import com.syna.FirmwareUpdate;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for a Synaptics earphone (product 41041): its chip is driven through the vendor
 * library stand-in {@link FirmwareUpdate}, which finds it by the connection's file descriptor.
 */
public class SynapticsEarphone extends UsbEarphone {
    public static final int PRODUCT_ID = 41041;
    private static int nextFileDescriptor = 40;

    private final int fileDescriptor;
    private final FirmwareUpdate.Chip chip;

    public SynapticsEarphone(String version) {
        synchronized (SynapticsEarphone.class) {
            fileDescriptor = nextFileDescriptor++;
        }
        chip = new FirmwareUpdate.Chip(version);
        FirmwareUpdate.attach(fileDescriptor, chip);
        enumerate(PRODUCT_ID, VENDOR_ID, 0, usbInterface(0, UsbConstants.USB_CLASS_AUDIO),
                usbInterface(1, UsbConstants.USB_CLASS_HID));
    }

    @Override
    public String firmwareVersion() {
        return chip.version;
    }

    @Override
    protected int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }

    @Override
    protected int fileDescriptor() {
        return fileDescriptor;
    }

    /** A .hid file: the header line with the version, then the image. */
    @Override
    public Map<String, byte[]> firmware(String version) {
        byte[] header = (FirmwareUpdate.HEADER + version + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] file = new byte[header.length + 16384];
        System.arraycopy(header, 0, file, 0, header.length);
        for (int i = header.length; i < file.length; i++) {
            file[i] = (byte) (i * 13 + 5);
        }
        return Collections.singletonMap("CX2070x_" + version + ".hid", file);
    }
}
