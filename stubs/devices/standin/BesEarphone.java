/*
 * Audio-mode requests and download-mode frames are handled separately. A command written with
 * request 6 is kept in command until a request-12 read answers it. That read also clears it, and
 * after SYS_REBOOT it re-enumerates the device: in download mode only if FW_UPDATE was accepted
 * since the last audio enumeration, otherwise in audio mode again. In download mode, each checked
 * bulk OUT frame queues one status answer and each IN read takes the oldest answer. The switch
 * back to audio mode, with the image's version, happens only when the OK answer to END is read,
 * not when END is written.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import com.talvazo.usblib.message.UsbMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a BES earphone. In audio mode it answers ASCII commands (vendor request 6, answer
 * with request 12): PROFILE_VER, SW_VER, FW_UPDATE ('1' when it allows an update) and SYS_REBOOT,
 * which reboots it into download mode (vendor 48727, product 257, CDC). There it takes the image
 * in frames (0xBE, tag, command, length, payload, checksum: START with the size, DATA in order,
 * END), answers each with its status, and once the image is complete reboots into audio mode
 * reporting the SW_VER found in that image.
 */
public class BesEarphone extends UsbEarphone {
    public static final int DOWNLOAD_VENDOR_ID = 48727;
    public static final int DOWNLOAD_PRODUCT_ID = 257;
    private static final int BOOT_ADDRESS = 0x3C000000;
    private static final int BUILD_INFO_OFFSET = 0x200;

    private static final byte STATUS_OK = 0;
    private static final byte STATUS_CHECKSUM = 1;
    private static final byte STATUS_ORDER = 2;
    private static final byte STATUS_INCOMPLETE = 3;
    private static final byte STATUS_NO_VERSION = 4;

    private final int productId;
    private final boolean allowsUpdate;
    private volatile String version;
    private String command = "";
    private boolean updateAccepted;
    private boolean downloadMode;
    private byte[] image;
    private int received;
    private int expectedTag;
    private String imageVersion;
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();

    public BesEarphone(int productId, String version, boolean allowsUpdate) {
        this.productId = productId;
        this.version = version;
        this.allowsUpdate = allowsUpdate;
        enumerateAudio();
    }

    @Override
    public String firmwareVersion() {
        return version;
    }

    public boolean inDownloadMode() {
        return downloadMode;
    }

    private void enumerateAudio() {
        downloadMode = false;
        updateAccepted = false;
        enumerate(productId, VENDOR_ID, 0,
                usbInterface(0, UsbConstants.USB_CLASS_AUDIO), usbInterface(1, UsbConstants.USB_CLASS_AUDIO));
    }

    private void enumerateDownload() {
        downloadMode = true;
        image = null;
        answers.clear();
        enumerate(DOWNLOAD_PRODUCT_ID, DOWNLOAD_VENDOR_ID, UsbConstants.USB_CLASS_COMM,
                usbInterface(0, UsbConstants.USB_CLASS_COMM),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA,
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)));
    }

    @Override
    protected synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (downloadMode) {
            if (requestType == 0xA1 && request == 0x21 && length >= 7) {
                // line coding 115200 baud, 1 stop bit, no parity, 8 data bits
                byte[] coding = {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8};
                System.arraycopy(coding, 0, buffer, 0, coding.length);
                return coding.length;
            }
            return -1;
        }
        if (requestType == 0x40 && request == 6) {
            command = new String(buffer, 0, length, StandardCharsets.US_ASCII);
            return length;
        }
        if (requestType != 0xC0 || request != 12) {
            return -1;
        }
        String answer;
        switch (command) {
            case "PROFILE_VER":
                answer = "1.0";
                break;
            case "SW_VER":
                answer = version;
                break;
            case "FW_UPDATE":
                updateAccepted = allowsUpdate;
                answer = allowsUpdate ? "1" : "0";
                break;
            case "SYS_REBOOT":
                answer = "1";
                break;
            default:
                return -1;
        }
        byte[] data = answer.getBytes(StandardCharsets.US_ASCII);
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, 0, n);
        if (command.equals("SYS_REBOOT")) {
            if (updateAccepted) {
                enumerateDownload();
            } else {
                enumerateAudio();
            }
        }
        command = "";
        return n;
    }

    @Override
    protected synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int length) {
        if (!downloadMode) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] answer = answers.poll();
            if (answer == null) {
                return -1;
            }
            System.arraycopy(answer, 0, buffer, 0, Math.min(length, answer.length));
            if (answer[2] == 3 && answer[4] == STATUS_OK) {
                // the image is complete: boot it
                version = imageVersion;
                enumerateAudio();
            }
            return Math.min(length, answer.length);
        }
        if (length < 5 || buffer[0] != (byte) 0xBE || length != 5 + (buffer[3] & 0xff)) {
            return -1;
        }
        int payloadLength = buffer[3] & 0xff;
        byte sum = 0;
        for (int i = 0; i < 4 + payloadLength; i++) {
            sum += buffer[i];
        }
        byte tag = buffer[1];
        byte frameCommand = buffer[2];
        byte status = (byte) ~sum == buffer[4 + payloadLength] ? take(tag, frameCommand, buffer, payloadLength) : STATUS_CHECKSUM;
        answers.add(new UsbMessage(tag, frameCommand, new byte[]{status}).toBytes());
        return length;
    }

    private byte take(byte tag, byte frameCommand, byte[] frame, int payloadLength) {
        switch (frameCommand) {
            case 1:
                if (payloadLength < 4) {
                    return STATUS_ORDER;
                }
                image = new byte[littleEndian(frame, 4)];
                received = 0;
                expectedTag = 1;
                return STATUS_OK;
            case 2:
                if (image == null || tag != (byte) expectedTag || received + payloadLength > image.length) {
                    return STATUS_ORDER;
                }
                System.arraycopy(frame, 4, image, received, payloadLength);
                received += payloadLength;
                expectedTag++;
                return STATUS_OK;
            case 3:
                if (image == null || received != image.length) {
                    return STATUS_INCOMPLETE;
                }
                imageVersion = swVersion(image);
                return imageVersion == null ? STATUS_NO_VERSION : STATUS_OK;
            default:
                return STATUS_ORDER;
        }
    }

    /** The SW_VER line of the build info that the image points at, or null. */
    static String swVersion(byte[] image) {
        if (image.length < 16) {
            return null;
        }
        int offset = littleEndian(image, 12) - littleEndian(image, image.length - 4);
        if (offset < 0 || offset + 64 > image.length) {
            return null;
        }
        String info = new String(image, offset, 64, StandardCharsets.US_ASCII);
        for (String line : info.split("\n")) {
            if (line.startsWith("SW_VER=")) {
                return line.substring("SW_VER=".length()).trim();
            }
        }
        return null;
    }

    private static int littleEndian(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    /** An image for each bank, as the server holds them. */
    @Override
    public Map<String, byte[]> firmware(String version) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("EO-BES3001_" + version + "_a.bin", image(version + "_a"));
        files.put("EO-BES3001_" + version + "_b.bin", image(version + "_b"));
        return files;
    }

    private static byte[] image(String swVersion) {
        byte[] data = new byte[4096];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        byte[] buildInfo = new byte[64];
        byte[] text = ("CHIP=3001\nSW_VER=" + swVersion + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, buildInfo, 0, text.length);
        System.arraycopy(buildInfo, 0, data, BUILD_INFO_OFFSET, buildInfo.length);
        putLittleEndian(data, 12, BOOT_ADDRESS + BUILD_INFO_OFFSET);
        putLittleEndian(data, data.length - 4, BOOT_ADDRESS);
        return data;
    }

    private static void putLittleEndian(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
