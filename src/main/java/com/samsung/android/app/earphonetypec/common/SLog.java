/*
 * Sends log lines to android.util.Log under one shared tag, putting the caller's tag and source
 * line number in front of each message.
 */
package com.samsung.android.app.earphonetypec.common;

import android.util.Log;

public class SLog {

    public static void logInfo(String tag, String msg) {
        // Stack frame 1 is the method that called the logger, so its line number is printed. The
        // tag becomes part of the format string, so a '%' in it is read as a format specifier.
        Log.i(DEFAULT_TAG, String.format(tag.concat(" [Line : %s] %s"),
                new Exception().getStackTrace()[1].getLineNumber(), msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(DEFAULT_TAG, String.format(tag.concat(" [Line : %s] %s"),
                new Exception().getStackTrace()[1].getLineNumber(), msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(DEFAULT_TAG, String.format(tag.concat(" [Line : %s] %s"),
                new Exception().getStackTrace()[1].getLineNumber(), msg));
    }

    /**
     * Uses a fixed "Util" label in place of a caller-supplied tag.
     */
    public static void v(String msg) {
        Log.v(DEFAULT_TAG, String.format("Util [Line : %s] %s",
                new Exception().getStackTrace()[1].getLineNumber(), msg));
    }

    private static final String DEFAULT_TAG = "Samsung USB-C Headset";
}
