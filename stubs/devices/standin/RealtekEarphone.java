package standin;

import android.hardware.usb.UsbConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for a Realtek earphone (product 41057) answering the vendor requests of the
 * RtsVendorReq stand-in from its own state: registers (the mode at 49832, the hardware version at
 * 65057, the protection registers 1028 and 1030), the SPI flash status register and a 64 KiB
 * flash. The two status blocks that DEV_STATUS 9 and 10 return are read from the flash at 0xF010,
 * so a new image brings its version. The flash takes writes only while 1030 bit 0 is set and the
 * status register's protection bits are clear; the status register is writable while 1028 bit 0
 * is set.
 */
public class RealtekEarphone extends UsbEarphone {
    public static final int PRODUCT_ID = 41057;
    public static final int FLASH_SIZE = 65536;
    private static final int STATUS_BLOCKS = 0xF010;
    private static final int CHIP_ALC4042 = 24;

    private final byte[] flash;
    private final byte[] hardwareVersion = {0x12, (byte) 0xF3};
    private int mode = 1;
    private int protection1;
    private int protection2;
    private int statusRegister = 0x8C;

    public RealtekEarphone(String version) {
        flash = image(version, CHIP_ALC4042);
        enumerate(PRODUCT_ID, VENDOR_ID, 0, usbInterface(0, UsbConstants.USB_CLASS_AUDIO));
    }

    @Override
    public synchronized String firmwareVersion() {
        return Integer.toHexString(flash[STATUS_BLOCKS + 10] & 0xff) + Integer.toHexString(flash[STATUS_BLOCKS + 9] & 0xff)
                + Integer.toHexString(flash[STATUS_BLOCKS + 8] & 0xff);
    }

    public synchronized byte[] flash() {
        return flash.clone();
    }

    private boolean flashWritable() {
        return (protection2 & 1) == 1 && (statusRegister & 0x1C) == 0;
    }

    @Override
    protected synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        int address = value << 16 | index;
        switch (request) {
            case 0x01: // read register
                byte[] register = readRegister(value);
                for (int i = 0; i < length; i++) {
                    buffer[i] = i < register.length ? register[i] : 0;
                }
                return length;
            case 0x02: // write register
                if (value == 1028) {
                    protection1 = buffer[0] & 0xff;
                } else if (value == 1030) {
                    protection2 = buffer[0] & 0xff;
                } else if (value == 49832) {
                    mode = buffer[0] & 0xff;
                } else {
                    return -1;
                }
                return length;
            case 0x03: // device status
                int block = value & 0x7f;
                if (block != 1 && block != 2 && block != 9 && block != 10) {
                    return -1;
                }
                System.arraycopy(flash, STATUS_BLOCKS + ((block & 1) == 1 ? 0 : 8), buffer, 0, Math.min(8, length));
                return Math.min(8, length);
            case 0x04: // reset to the update mode
                mode = 0;
                return 0;
            case 0x05: // write the SPI status register
                if ((protection1 & 1) == 0 || length < 1) {
                    return -1;
                }
                statusRegister = buffer[0] & 0xFC;
                return 1;
            case 0x06: // read the SPI status register; never busy
                buffer[0] = (byte) statusRegister;
                return 1;
            case 0x07: // erase the chip
                if (!flashWritable()) {
                    return -1;
                }
                Arrays.fill(flash, (byte) 0xFF);
                return 0;
            case 0x08: // write the flash
                if (!flashWritable() || address + length > FLASH_SIZE) {
                    return -1;
                }
                System.arraycopy(buffer, 0, flash, address, length);
                return length;
            case 0x09: // read the flash
                int n = Math.min(length, FLASH_SIZE - address);
                if (n <= 0) {
                    return -1;
                }
                System.arraycopy(flash, address, buffer, 0, n);
                return n;
            case 0x0A: // reset to ROM: run the flashed firmware
                mode = 1;
                return 0;
            default:
                return -1;
        }
    }

    private byte[] readRegister(int address) {
        switch (address) {
            case 49832:
                return new byte[]{(byte) mode};
            case 65057:
                return hardwareVersion;
            case 1028:
                return new byte[]{(byte) protection1};
            case 1030:
                return new byte[]{(byte) protection2};
            default:
                return new byte[0];
        }
    }

    @Override
    public Map<String, byte[]> firmware(String version) {
        return Collections.singletonMap("UC10J_" + version + ".rfw", image(version, CHIP_ALC4042));
    }

    /**
     * A type 2 image: 64 KiB, 85 at 61440, the chip at 0xF002 and the status blocks at 0xF010,
     * whose high block holds the version's three digits from its low byte up.
     */
    public static byte[] image(String version, int chip) {
        byte[] data = new byte[FLASH_SIZE];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 17 + 3);
        }
        data[61440] = 85;
        data[0xF002] = (byte) (chip << 3);
        Arrays.fill(data, STATUS_BLOCKS, STATUS_BLOCKS + 16, (byte) 0);
        data[STATUS_BLOCKS + 7] = 0x10;
        for (int i = 0; i < 3; i++) {
            data[STATUS_BLOCKS + 8 + i] = (byte) Character.digit(version.charAt(2 - i), 16);
        }
        return data;
    }
}
