/*
 * Static helpers that turn byte arrays into strings, either as raw characters or as
 * comma-separated hex.
 */
package com.talvazo.usblib.utils;

public class ArrayUtil {
    public static String bytesToString(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Zero bytes are skipped wherever they occur, so NUL padding does not appear in the
            // result.
            if((data[i])!=0x00) {
                sb.append((char) (data[i]));
            }

        }
        return  sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
                // Each byte gives two lowercase hex digits and a comma, so {0x0A, 0xFF} gives
                // "0a,ff,".
                sb.append(String.format("%02x", bytes[i]));
                sb.append(",");
        }
        return  sb.toString();
    }
}
