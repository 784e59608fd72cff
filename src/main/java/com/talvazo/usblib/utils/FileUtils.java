/*
 * Holds the external storage root path and a log file name, and creates directory trees on demand.
 */
package com.talvazo.usblib.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {
    public final static String rootPath = Environment.getExternalStorageDirectory() + "/";
    public final static String otaFileName;

    static {
        otaFileName = "usb_ota.txt";
    }
    public static void ensureDirectory(String path){
        File dir = new File(path);
        if (!dir.exists()) {
            // The lock makes directory creation one thread at a time across callers.
            synchronized (FileUtils.class) {
                dir.mkdirs();
            }
        }
    }
}
