package com.syna;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Synaptics vendor library and the chip it drives. Each chip is kept by the file
 * descriptor of its USB connection; the earphone stand-in registers it with {@link #attach}.
 * A firmware file is a text line "SYNA-HID &lt;version&gt;" followed by the image; a file without
 * that line is refused.
 */
public class FirmwareUpdate {
    public static final String HEADER = "SYNA-HID ";
    private static final int BLOCK = 256;

    /** The chip behind one file descriptor: its firmware version and the image it holds. */
    public static class Chip {
        public volatile String version;
        public volatile byte[] image = new byte[0];

        public Chip(String version) {
            this.version = version;
        }
    }

    /** What {@link #g()} reports; {@code d} is the firmware version. */
    public static class DeviceInfo {
        public final String d;

        DeviceInfo(String version) {
            d = version;
        }
    }

    private static final Map<Integer, Chip> chips = new HashMap<>();
    private static FirmwareUpdate opened;

    private Chip chip;
    private volatile int progress;

    public static synchronized void attach(int fd, Chip chip) {
        chips.put(fd, chip);
    }

    /** Opens the chip behind fd; true when it is this vendor's chip. */
    public boolean c(int fd) {
        synchronized (FirmwareUpdate.class) {
            chip = chips.get(fd);
            if (chip != null) {
                opened = this;
            }
        }
        return chip != null;
    }

    public void e() {
        synchronized (FirmwareUpdate.class) {
            if (opened == this) {
                opened = null;
            }
        }
        chip = null;
    }

    public DeviceInfo g() {
        Chip current = chip;
        return current == null ? null : new DeviceInfo(current.version);
    }

    public int h() {
        return progress;
    }

    /** Resets the chip after a write; true when a chip is open. */
    public boolean d() {
        return chip != null;
    }

    /** Writes the firmware file to the open chip; 0 on success. */
    public static int f(String path) {
        FirmwareUpdate target;
        synchronized (FirmwareUpdate.class) {
            target = opened;
        }
        if (target == null || target.chip == null) {
            return 3;
        }
        String version;
        byte[] image;
        try (InputStream in = new FileInputStream(path)) {
            byte[] data = in.readAllBytes();
            int end = 0;
            while (end < data.length && data[end] != '\n') {
                end++;
            }
            String header = new String(data, 0, end, StandardCharsets.US_ASCII);
            if (!header.startsWith(HEADER) || end >= data.length) {
                return 1;
            }
            version = header.substring(HEADER.length()).trim();
            image = new byte[data.length - end - 1];
            System.arraycopy(data, end + 1, image, 0, image.length);
        } catch (IOException e) {
            return 2;
        }
        byte[] written = new byte[image.length];
        for (int offset = 0; offset < image.length; offset += BLOCK) {
            int n = Math.min(BLOCK, image.length - offset);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return 4;
            }
            System.arraycopy(image, offset, written, offset, n);
            // 100 only once the chip has taken the image
            target.progress = Math.min(99, (offset + n) * 100 / image.length);
        }
        target.chip.image = written;
        target.chip.version = version;
        target.progress = 100;
        return 0;
    }
}
