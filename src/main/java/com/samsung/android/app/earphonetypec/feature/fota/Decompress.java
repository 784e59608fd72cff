package com.samsung.android.app.earphonetypec.feature.fota;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

public class Decompress {
    public String zipPath;
    public String destPath;

    public final void extract() {
        try {
            File zipFile = new File(zipPath);
            ZipFile zip = new ZipFile();
            zip.a = zipFile.getPath();
            zip.b = 2;
            ProgressMonitor progressMonitor = new ProgressMonitor();
            progressMonitor.a();
            zip.d = progressMonitor;
            zip.a(destPath);
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

}
