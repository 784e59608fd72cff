package com.talvazo.usblib.driver;

import android.hardware.usb.UsbDeviceConnection;

import com.talvazo.usblib.message.MessageFactory;
import com.talvazo.usblib.utils.ArrayUtil;

import java.nio.charset.StandardCharsets;

/**
 * The earphone in audio mode: ASCII commands go out as vendor request 6 and the answer comes back
 * with vendor request 12.
 */
public class BesAudioDriver {
    public final UsbDeviceConnection connection;

    public BesAudioDriver(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public static void log(String msg) {
        MessageFactory.log("BesAudioDriver " + msg);
    }

    /**
     * Sends a command and returns the earphone's answer, or null when it does not answer.
     */
    public String sendCommand(String command) {
        byte[] cmd = command.getBytes(StandardCharsets.US_ASCII);
        if (connection.controlTransfer(64, 6, 0, 0, cmd, cmd.length, 4000) != cmd.length) {
            return null;
        }
        byte[] answer = new byte[32];
        int length = connection.controlTransfer(192, 12, 0, 0, answer, answer.length, 1000);
        if (length <= 0) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(answer, 0, data, 0, length);
        return ArrayUtil.bytesToString(data);
    }
}
