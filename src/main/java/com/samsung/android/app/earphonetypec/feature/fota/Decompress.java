/*
 * Extracts every entry of the zip at zipPath into destPath with zip4j. Both fields must be set
 * before extract(), and a ZipException is printed and rethrown wrapped in an IOException.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Decompress {
    public String zipPath;
    public String destPath;

    public final void extract() throws IOException {
        try {
            File zipFile = new File(zipPath);
            ZipFile zip = new ZipFile(zipFile);
            zip.extractAll(destPath);
        } catch (ZipException e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

}
