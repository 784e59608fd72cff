/*
 * Drives one BES earphone through a firmware update. init tells the two modes apart by vendor and
 * product id: download mode gets a BesCdcDriver checked with GET_LINE_CODING, and any other device
 * gets a BesAudioDriver that reads the versions. startOta runs send on its own thread, which sends
 * START, numbered DATA chunks and END, each answered before the next is sent. Results reach
 * callers through state, errorCode and progress, and finish records the first final state under
 * lock and wakes its waiters.
 */
package com.talvazo.usblib.manager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.talvazo.usblib.driver.BesAudioDriver;
import com.talvazo.usblib.driver.BesCdcDriver;
import com.talvazo.usblib.message.MessageFactory;
import com.talvazo.usblib.message.UsbMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Opens a BES earphone and sends it a firmware image. In audio mode it reads the versions; in
 * download (CDC) mode it sends the image as UsbMessage frames, START, DATA..., END, each answered
 * by a frame whose payload is the status byte (0 accepted).
 */
public class BESImpl {
    public static final int STATE_STARTED = 0;
    public static final int STATE_DONE = 24;
    public static final int STATE_CANCELLED = 25;
    public static final int STATE_FAILED = 27;
    public static final int STATE_IDLE = 28;

    public static final byte CMD_START = 1;
    public static final byte CMD_DATA = 2;
    public static final byte CMD_END = 3;
    public static final int FRAME_PAYLOAD = 64;

    private static final int DOWNLOAD_VENDOR_ID = 48727;
    private static final int DOWNLOAD_PRODUCT_ID = 257;

    private static final int ERROR_FILE = 2;
    private static final int ERROR_SEND = 5;
    private static final int ERROR_REFUSED = 6;

    /** Flash base address and chip that the image names. */
    public static int flashBaseAddr;
    public static String chip;

    /** Error code once the OTA has failed. */
    public volatile int errorCode;
    /** OTA state. */
    public volatile int state = STATE_IDLE;
    public UsbDeviceConnection usbConnection;
    public UsbDevice usbDevice;
    public BesAudioDriver audioDriver;
    public BesCdcDriver cdcDriver;
    /** Profile version and firmware version read in audio mode. */
    public String profileVersion;
    public String firmwareVersion;
    /** The image's path. */
    public String otaFilePath;
    /** Progress 0..100. */
    public volatile int progress;
    /** True when the image boots from bank a. */
    public boolean isBootA;
    public boolean r;
    /** Notified on every final state. */
    public final Object lock = new Object();

    private Thread sender;

    /**
     * Opens the earphone; 0 when it answers.
     */
    public int init(Context context, UsbDeviceConnection connection, UsbDevice device) {
        usbDevice = device;
        usbConnection = connection;
        if (device == null || connection == null) {
            return 3;
        }
        // The ids 48727/257 mark the earphone once it has switched to download mode, and only then
        // is cdcDriver set, which is what isOtaMode reports.
        if (device.getVendorId() == DOWNLOAD_VENDOR_ID && device.getProductId() == DOWNLOAD_PRODUCT_ID) {
            cdcDriver = new BesCdcDriver(connection, device);
            // CDC GET_LINE_CODING answers with 7 bytes
            byte[] lineCoding = new byte[7];
            int ret = connection.controlTransfer(0xA1, 0x21, 0, 0, lineCoding, lineCoding.length, 1000);
            log("init download mode ret " + ret);
            return ret == lineCoding.length ? 0 : 3;
        }
        audioDriver = new BesAudioDriver(connection);
        profileVersion = audioDriver.sendCommand("PROFILE_VER");
        firmwareVersion = audioDriver.sendCommand("SW_VER");
        log("init audio mode profile " + profileVersion + " version " + firmwareVersion);
        // Only the firmware version decides success, so a null profile version still returns 0.
        return firmwareVersion != null ? 0 : 3;
    }

    /** True when the earphone is in download (OTA) mode. */
    public boolean isOtaMode() {
        return cdcDriver != null;
    }

    /**
     * Starts sending the image at otaFilePath from the given offset.
     */
    public void startOta(final int offset) {
        // state is not changed here, so the caller must already have set STATE_STARTED. Otherwise
        // send returns at the first DATA chunk, and finish records nothing outside that state.
        progress = 0;
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                send(offset);
            }
        }, "BesOta");
        sender.start();
    }

    /** Ends the OTA; a transfer still running is cancelled. */
    public void stopOta() {
        Thread thread = sender;
        sender = null;
        // Cancelling first makes finish record STATE_CANCELLED, so a later failure from the still
        // running thread is ignored. The loop in send sees the changed state at its next chunk and
        // returns.
        if (state == STATE_STARTED) {
            finish(STATE_CANCELLED, 0);
        }
        if (thread != null) {
            thread.interrupt();
        }
        state = STATE_IDLE;
    }

    @Override
    public void finalize() {
        stopOta();
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
        audioDriver = null;
        cdcDriver = null;
    }

    public void log(String msg) {
        MessageFactory.log("BESImpl " + msg);
    }

    private void send(int offset) {
        byte[] image;
        try {
            image = Files.readAllBytes(Paths.get(otaFilePath));
        } catch (IOException ex) {
            log("read image failed " + ex.getMessage());
            finish(STATE_FAILED, ERROR_FILE);
            return;
        }
        byte[] start = new byte[9];
        // The START payload is 9 bytes: the image length at 0 and flashBaseAddr at 4, both
        // little-endian, then the boot bank flag at 8. The length is always the whole image, even
        // when offset skips part of it.
        putInt(start, 0, image.length);
        putInt(start, 4, flashBaseAddr);
        start[8] = (byte) (isBootA ? 1 : 0);
        if (!exchange((byte) 0, CMD_START, start)) {
            return;
        }
        // DATA tags start at 1 even when resuming from an offset. The byte cast keeps the low 8
        // bits, so the 256th chunk goes out with tag 0.
        int tag = 1;
        for (int pos = offset; pos < image.length; pos += FRAME_PAYLOAD) {
            if (state != STATE_STARTED) {
                return;
            }
            int length = Math.min(FRAME_PAYLOAD, image.length - pos);
            byte[] chunk = new byte[length];
            System.arraycopy(image, pos, chunk, 0, length);
            if (!exchange((byte) tag++, CMD_DATA, chunk)) {
                return;
            }
            // Progress counts from the start of the image. For a 1000-byte image the first 64-byte
            // chunk gives 6400 / 1000 = 6, and the last one, 960 to 1000, gives 100.
            progress = (pos + length) * 100 / image.length;
        }
        if (exchange((byte) 0, CMD_END, null)) {
            log("ota done");
            finish(STATE_DONE, 0);
        }
    }

    private boolean exchange(byte tag, byte command, byte[] payload) {
        // cdcDriver is read once, so a concurrent finalize that sets it to null is caught here
        // rather than between the write and the read.
        BesCdcDriver driver = cdcDriver;
        byte[] frame = new UsbMessage(tag, command, payload).toBytes();
        if (driver == null || driver.write(frame) != frame.length) {
            log("send failed, command " + command);
            finish(STATE_FAILED, ERROR_SEND);
            return false;
        }
        byte[] answer = new byte[6];
        // A short read, or any byte that differs from the expected frame, fails the exchange. The
        // logged status is whatever byte 4 of the buffer holds.
        if (driver.read(answer) != answer.length || !isAccepted(answer, tag, command)) {
            log("refused, command " + command + " status " + answer[4]);
            finish(STATE_FAILED, ERROR_REFUSED);
            return false;
        }
        return true;
    }

    private static boolean isAccepted(byte[] answer, byte tag, byte command) {
        // The accepted answer is the frame built from the same tag and command with a single
        // status byte 0, compared byte by byte over its whole length.
        byte[] expected = new UsbMessage(tag, command, new byte[]{0}).toBytes();
        for (int i = 0; i < expected.length; i++) {
            if (answer[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

    private void finish(int state, int error) {
        synchronized (lock) {
            // Only the first final state after STATE_STARTED is kept, together with its error.
            // notifyAll runs regardless, so waiters wake even when the call changes nothing.
            if (this.state == STATE_STARTED) {
                errorCode = error;
                this.state = state;
            }
            lock.notifyAll();
        }
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: 0x01020304 is written as 04 03 02 01.
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
