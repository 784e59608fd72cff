/*
 * Removes downloaded firmware from the app's private earphonefw directory using a one-level delete
 * helper. clearFirmwareFiles() empties firmware/bin before firmware itself, because deleteFolder()
 * removes only direct children, and deleting a directory fails while it still has entries.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

import android.content.Context;

import com.samsung.android.app.earphonetypec.common.SLog;

import java.io.File;

public class FwUpdaterUtil {

    static public void clearFirmwareFiles(Context context) {
        // getDir() creates the earphonefw directory if it is missing, so this path is always
        // available.
        String fileDirectory = context.getDir("earphonefw", Context.MODE_PRIVATE).getAbsolutePath();

        String fwDownloadPath = fileDirectory
                + File.separator
                + "firmware";

        /* remove bin folder */
        String binDownloadPath = fwDownloadPath + File.separator + "bin";
        FwUpdaterUtil.deleteFolder(binDownloadPath);

        /* remove zip */
        FwUpdaterUtil.deleteFolder(fwDownloadPath);
    }

    /**
     * Does nothing for a missing path, a plain file or a listing that returns null. Each failed
     * delete is only logged and nothing is returned, so a non-empty subfolder makes both its own
     * delete and the parent's delete fail without notice.
     */
    static public void deleteFolder(String path) {
        SLog.logInfo("FwUpdaterUtil", "deleteFile() folder delete - " + path);

        File file = new File(path);

        boolean result = true;

        if (file.exists()) {
            if (file.isDirectory()) {
                String[] children = file.list();
                if (children != null) {
                    for (String child : children) {
                        File subfile = new File(file, child);
                        if (subfile.exists()) {
                            result = subfile.delete();
                            if (result) {
                                SLog.logInfo("FwUpdaterUtil", "delete file successful " + child);
                            } else {
                                SLog.logInfo("FwUpdaterUtil", "delete file error");
                            }
                        }
                    }

                    result = file.delete(); /*  delete folder */
                    if (result) {
                        SLog.logInfo("FwUpdaterUtil", "delete folder successful");
                    } else {
                        SLog.logInfo("FwUpdaterUtil", "delete folder error");
                    }
                }
            }
        }
    }
}
