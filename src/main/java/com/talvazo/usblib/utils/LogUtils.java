/*
 * Builds a timestamped entry and prints it to the Android log at error level twice, once under the
 * caller's tag and once under a fixed tag. It also appends the entry to the named file in
 * BES/LogData under the external storage root, creating those directories first.
 */
package com.talvazo.usblib.utils;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LogUtils {

    /**
     * @param tag             标签
     * @param fileName        存储文件名称
     * @param msg             信息内容
     */
    public static void writeLog(String tag, String fileName, String msg) {

        // An entry has the form: timestamp, tab, "< tag >", tab, message, tab, newline.
        StringBuilder logContent = new StringBuilder(DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()))
                .append("\t")
                .append("< " + tag + " >")
                .append("\t")
                .append(msg)
                .append("\t")
                .append("\n");


        String message = logContent.toString();

        if(message!=null){
            Log.e(tag, message);
        }

        String log = logContent.toString();
        String dir = FileUtils.rootPath;



        final String rootDir = dir;
        FileUtils.ensureDirectory(rootDir);
        dir = rootDir  + "/";
        // Each level is created in turn before the next is appended, so the file's parent
        // directory exists when the file is created.
        dir = dir +"BES/";
        FileUtils.ensureDirectory(dir);
        dir = dir + "LogData/";
        FileUtils.ensureDirectory(dir);


        File desFile = new File(dir + fileName);
        try {
            if (!desFile.exists()) {
                desFile.createNewFile();
            }

            long fileSize;
            try (FileInputStream fis = new FileInputStream(desFile)) {
                fileSize = fis.available();
            }
            // At 80000000 bytes or more the file is deleted and this entry is lost; the next call
            // creates an empty file and writes again.
            if (fileSize >= 80000000) {
                desFile.delete();
            } else {
                try (FileOutputStream fos = new FileOutputStream(desFile, true)) {
                    // Appends to the existing file, and the extra newline leaves a blank line
                    // after each entry.
                    fos.write((log + "\n").getBytes());
                }
            }
        } catch (Exception e) {
        }

        Log.e("BES usblib", logContent.toString());
    }
}
