/*
 * Updates the firmware of a USB device: it reads the device's firmware version, decides through
 * FwUpdateRealtek and cached preferences whether a newer image exists, downloads it, and writes it
 * to the device's SPI flash with vendor control transfers. A connection listener given to
 * RealtekConnectionManager runs the version check when the connection becomes ready.
 * fwUpdaterListener receives the check result and the finished download. startFota either flashes
 * a cached image at once or downloads one first, and connectAndStartUpdate runs flashFirmware on a
 * worker thread. flashFirmware posts status texts to the static handler, whose callback turns
 * percent texts into progress and finish calls on processListener, while the fotaStarted flag
 * decides whether a ready connection triggers the version check.
 */
package com.samsung.android.app.earphonetypec.feature.fota.realtek;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alc5683_fwdl_aar3.alc5683_fwdl_aar3.RtsVendorReq;
import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.connection.ConnectionUtil;
import com.samsung.android.app.earphonetypec.connection.IConnectionManager;
import com.samsung.android.app.earphonetypec.connection.realtek.RealtekConnectionManager;
import com.samsung.android.app.earphonetypec.eventhandler.EventHandlerManager;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdateHelper;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdaterUtil;
import com.samsung.android.app.earphonetypec.feature.fota.IFotaManager;
import com.samsung.android.app.earphonetypec.service.FotaService;
import com.samsung.android.app.earphonetypec.service.ServiceUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public class RealtekFotaManager implements IFotaManager {
    /**
     * Static, so each new instance replaces the one flashFirmware posts to; it is built on the
     * constructing thread's looper, so message handling runs there and not on the flashing thread.
     */
    public static Handler handler;
    /**
     * Absolute path of the image to flash, set by a finished download or from the cached path in
     * preferences; a non-empty value lets startFota skip the download.
     */
    public String binaryFilePath;
    /**
     * False until startFota runs; while false, isConnectionReady reads the version and checks for
     * updates, and once true it only reports the connection as ready.
     */
    public boolean fotaStarted = false;
    /**
     * Formatted version text built in isConnectionReady, or an error text when the device could
     * not be read; FwUpdateRealtek reads it through getCurrentVersion.
     */
    public String fwVersion;
    public final IFotaManager.IFotaProcessListener processListener;
    public final FwUpdateRealtek fwUpdater;
    public final RealtekConnectionManager connectionManager;

    /**
     * Callbacks from FwUpdateRealtek and its helper task. This initialiser runs before the
     * constructor body, so it relies on context and processListener being set before any callback
     * arrives.
     */
    public final FwUpdateRealtek.FwUpdaterRealtekListener fwUpdaterListener = new FwUpdateRealtek.FwUpdaterRealtekListener() {
        @Override
        public String getCurrentVersion() {
            return RealtekFotaManager.this.fwVersion;
        }

        @Override
        public void onDownloadFailed(boolean downloadRequested) {
            // A failure during a requested download becomes error 5 for the listener; otherwise
            // the FOTA service is stopped with no error reported.
            if (downloadRequested) {
                processListener.onError(5);
            } else {
                ServiceUtil.stopFotaService(context);
            }
        }

        @Override
        public void onUpdateAvailable(final boolean available) {
            SLog.debug("RealtekFotaManager", "isFotaAvailable: " + available);
            processListener.onResult(available);
        }

        @Override
        public void onDownloadCompleted(String path) {
            // Only files whose names end in .rfw, ignoring case, are candidates.
            File[] listFiles = new File(path).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().toLowerCase(Locale.US).endsWith(".rfw");
                }
            });
            // Each match overwrites the path, so the last file in listing order wins; with no
            // match the path keeps its earlier value.
            for (File file : listFiles) {
                binaryFilePath = file.getAbsolutePath();
            }
            // The update starts straight away only when a path is known; the path is cached in
            // preferences either way, so a later check for the same pid can reuse it.
            if (binaryFilePath != null && binaryFilePath.length() > 0) {
                connectAndStartUpdate();
            }
            SLog.debug("RealtekFotaManager", "onDownloadFileCompleted: mBinaryFilePath : " + binaryFilePath);
            Util.putPreferenceString(context, "binary_file_path_last_check", binaryFilePath);
        }
    };
    public final UsbManager usbManager;
    public UsbDevice usbDevice;
    public final int pid;
    public final Context context;
    public final Intent intent;
    public IConnectionManager.OnConnectionListener connectionListener;

    public RealtekFotaManager(Context context, Intent intent) {
        // Kept in a local and attached to the connection manager further down, once that manager
        // has been built.
        IConnectionManager.OnConnectionListener onConnectionListener = new IConnectionManager.OnConnectionListener() {

            @Override
            public void onDisconnected() {
                // Closes and clears the manager's connection and device; unlike stopFota it leaves
                // this object's usbDevice set, so connectDevice can still reconnect.
                RealtekConnectionManager manager = connectionManager;
                SLog.debug("RealtekConnectionManager", "destroy Connection");
                UsbDeviceConnection connection = manager.usbConnection;
                if (connection != null) {
                    connection.close();
                    manager.usbConnection = null;
                }
                manager.usbDevice = null;
            }

            @Override
            public boolean isConnectionReady() {
                // The version check runs only before startFota; during an update a ready
                // connection just returns true.
                if (!fotaStarted) {
                    SLog.debug("RealtekFotaManager", "onCheckFotaAvailable ");
                    // The version read opens its own connection and closes it further down, apart
                    // from the manager's connection.
                    UsbDeviceConnection openDevice = usbManager.openDevice(usbDevice);
                    // Two 8-byte status replies: index 0 holds the low version bytes and index 1
                    // the high ones.
                    byte[][] statusBuffers = new byte[2][8];
                    String version = null;
                    if (openDevice != null) {
                        byte[] modeBuffer = new byte[1];
                        // The byte read from register 49832 picks which pair of status indexes to
                        // query and in which byte order the reply is decoded.
                        RtsVendorReq.readRegister(openDevice, 49832, modeBuffer);
                        byte mode = modeBuffer[0];
                        RtsVendorReq devStatus = RtsVendorReq.DEV_STATUS;
                        // Modes 16, 24 and 32 use indexes 129 and 130 in the else branch; every
                        // other mode, zero included, uses indexes 9 and 10.
                        if (mode != 16 && mode != 24 && mode != 32) {
                            for (int i = 9; i < 11; i++) {
                                byte[] statusBuffer = statusBuffers[i - 9];
                                // A zero-length or failed (negative) result stops the loop.
                                if (openDevice.controlTransfer(devStatus.requestType, devStatus.request, i, 0,
                                        statusBuffer, statusBuffer.length, 0) <= 0) {
                                    version = "Get Firmware Failed";
                                    break;
                                }
                                Log.d("RtsVendorReq", "vdDevStatus");
                            }
                            // version is still null only if both transfers returned data.
                            if (version == null) {
                                byte[] low = statusBuffers[0];
                                byte[] high = statusBuffers[1];
                                // These logs keep the 0x100 bit, so each value shows as three hex
                                // digits with a leading 1.
                                Log.d("RtsVendorReq", "ver_ret = " + Integer.toHexString(high[3] & 0xff | 0x100));
                                Log.d("RtsVendorReq", "ver_ret2 = " + Integer.toHexString(high[2] & 0xff | 0x100));
                                Log.d("RtsVendorReq", "ver_ret3  = " + Integer.toHexString(high[1] & 0xff | 0x100));
                                Log.d("RtsVendorReq", "ver_ret4  = " + Integer.toHexString(high[0] & 0xff | 0x100));
                                // Packs high[0..3] little-endian into an int, so high = {03, 02,
                                // 01, 00} gives 0x00010203.
                                RtsVendorReq.versionCode = (high[3] & 0xff) << 24 | (high[2] & 0xff) << 16
                                        | (high[1] & 0xff) << 8 | high[0] & 0xff;
                                // Each byte is ORed with 0x100 and its first hex digit dropped,
                                // giving two zero-padded digits. With low[7..4] = 12, 05, ab, 0c
                                // and high[3..0] = 01, 02, 03, 04 (hex) the result is
                                // 1.205.ab0c-0102.0304.
                                version = Integer.toHexString((low[7] & 0xf0) >> 4) + "."
                                        + Integer.toHexString(low[7] & 0xf)
                                        + Integer.toHexString(low[6] & 0xff | 0x100).substring(1) + "."
                                        + Integer.toHexString(low[5] & 0xff | 0x100).substring(1)
                                        + Integer.toHexString(low[4] & 0xff | 0x100).substring(1) + "-"
                                        + Integer.toHexString(high[3] & 0xff | 0x100).substring(1)
                                        + Integer.toHexString(high[2] & 0xff | 0x100).substring(1) + "."
                                        + Integer.toHexString(high[1] & 0xff | 0x100).substring(1)
                                        + Integer.toHexString(high[0] & 0xff | 0x100).substring(1);
                            }
                        } else {
                            // Same read as the branch above, for the other modes, using indexes
                            // 129 and 130.
                            for (int i = 129; i < 131; i++) {
                                byte[] statusBuffer = statusBuffers[i - 129];
                                if (openDevice.controlTransfer(devStatus.requestType, devStatus.request, i, 0,
                                        statusBuffer, statusBuffer.length, 0) <= 0) {
                                    version = "Get Firmware Failed";
                                    break;
                                }
                                Log.d("RtsVendorReq", "vdDevStatus");
                            }
                            if (version == null) {
                                byte[] low = statusBuffers[0];
                                byte[] high = statusBuffers[1];
                                Log.d("RtsVendorReq", "Ver 1");
                                // This mode reads the bytes in ascending order, from low[4] to
                                // low[7] and then high[0] to high[3], the reverse of the branch
                                // above, and versionCode packs high[0..3] in that order too.
                                RtsVendorReq.versionCode = (high[0] & 0xff) << 24 | (high[1] & 0xff) << 16
                                        | (high[2] & 0xff) << 8 | high[3] & 0xff;
                                // Same layout with the bytes taken in ascending order: low[4..7] =
                                // 12, 05, ab, 0c and high[0..3] = 01, 02, 03, 04 (hex) also give
                                // 1.205.ab0c-0102.0304.
                                version = Integer.toHexString((low[4] & 0xf0) >> 4) + "."
                                        + Integer.toHexString(low[4] & 0xf)
                                        + Integer.toHexString(low[5] & 0xff | 0x100).substring(1) + "."
                                        + Integer.toHexString(low[6] & 0xff | 0x100).substring(1)
                                        + Integer.toHexString(low[7] & 0xff | 0x100).substring(1) + "-"
                                        + Integer.toHexString(high[0] & 0xff | 0x100).substring(1)
                                        + Integer.toHexString(high[1] & 0xff | 0x100).substring(1) + "."
                                        + Integer.toHexString(high[2] & 0xff | 0x100).substring(1)
                                        + Integer.toHexString(high[3] & 0xff | 0x100).substring(1);
                            }
                        }
                        // The version read's own connection is closed whether or not the reads
                        // worked.
                        openDevice.close();
                    } else {
                        version = "Fail to get connection";
                    }
                    // The text is stored as it is, error texts included; the numbers used below
                    // come from versionCode instead.
                    fwVersion = version;
                    int intVersion = RtsVendorReq.versionCode;
                    SLog.debug("RealtekFotaManager", "  fwVersion : " + fwVersion + "  int version : " + intVersion);
                    SLog.debug("RealtekFotaManager", "ver_ret = " + Integer.toHexString((intVersion >> 24) & 255));
                    int verRet2 = (intVersion >> 16) & 255;
                    SLog.debug("RealtekFotaManager", "ver_ret2 = " + Integer.toHexString(verRet2));
                    int verRet3 = (intVersion >> 8) & 255;
                    SLog.debug("RealtekFotaManager", "ver_ret3  = " + Integer.toHexString(verRet3));
                    int verRet4 = intVersion & 255;
                    SLog.debug("RealtekFotaManager", "ver_ret4  = " + Integer.toHexString(verRet4));
                    // The three low bytes of versionCode in unpadded hex, joined from most to
                    // least significant: 0x00010203 gives 1, 2 and 3, so 123. The top byte is
                    // logged but left out.
                    String numericVersion = Integer.toHexString(verRet2) + Integer.toHexString(verRet3) + Integer.toHexString(verRet4);
                    if (fwUpdater != null) {
                        try {
                            // FwUpdateRealtek gets this numeric form, not the formatted fwVersion
                            // text.
                            fwUpdater.currentVersion = numericVersion;
                        } catch (NumberFormatException e) {
                            SLog.debug("RealtekFotaManager", "version format is not integer");
                            e.printStackTrace();
                            SLog.debug("RealtekFotaManager", "onConnected()");
                            return true;
                        }
                    }
                    // When this test folder exists, a toast shows the pid, the version text and
                    // the app version.
                    if (new File("/storage/emulated/0/test_ctype_earphone_version/").exists()) {
                        Toast.makeText(context, "PID : " + FotaApplication.instance.productId + ", FW version : " + fwVersion + ", App Version : " + "1.2.62", Toast.LENGTH_LONG).show();
                    }
                    // Despite its name, this preference holds the pid of the last checked device,
                    // stored further down as a decimal string.
                    String pidLastCheckTime = Util.getPreferenceString(context, "pid_last_check");
                    SLog.debug("RealtekFotaManager", "pidLastCheckTime : " + pidLastCheckTime);
                    // Cached results are reused only for the same pid; a different or missing pid
                    // takes the server check in the final else branch.
                    if (!TextUtils.isEmpty(pidLastCheckTime) && Integer.parseInt(pidLastCheckTime) == pid) {
                        String serverfwVersion = Util.getPreferenceString(context, "version_fw_last_check");
                        String mFilePathLastCheck = Util.getPreferenceString(context, "binary_file_path_last_check");
                        SLog.debug("RealtekFotaManager", "mFilePathLastCheck : " + mFilePathLastCheck);
                        // The cached image path recorded by the last finished download.
                        File fwFile = new File(mFilePathLastCheck);
                        if (fwFile.exists()) {
                            SLog.debug("RealtekFotaManager", "fwFile is exists!");
                        }
                        // A missing server version, version text or cached file falls back to a
                        // server availability check (requestType 1), whose result comes back
                        // through onUpdateAvailable.
                        if (TextUtils.isEmpty(serverfwVersion) || TextUtils.isEmpty(fwVersion) || !fwFile.exists()) {
                            if (fwUpdater != null) {
                                SLog.debug("FwUpdateRealtek", "requestCheckFwUpdateAvailable");
                                fwUpdater.initUpdateHelper();
                                FwUpdateHelper updateHelper = fwUpdater.mFwUpdateHelper;
                                updateHelper.requestType = 1;
                                updateHelper.execute(new String[0]);
                            }
                        } else {
                            // All cached data is present, so the decision is made locally by
                            // comparing numbers.
                            boolean needUpdate = false;
                            try {
                                // Both strings are parsed as decimal: 123 against a server value
                                // of 124 sets needUpdate. A version byte above 9 yields a hex
                                // letter, so parsing throws and needUpdate stays false.
                                int currentVersion = Integer.parseInt(numericVersion);
                                int serverfwVersionInt = Integer.parseInt(serverfwVersion);
                                SLog.debug("RealtekFotaManager", "onVersionChecked cut : Current version :" + currentVersion + "  Server version : " + serverfwVersionInt);
                                if (currentVersion < serverfwVersionInt) {
                                    needUpdate = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // With this test folder present, an update is always reported as
                            // available, and the cached image is used if one is recorded.
                            if (Util.isFolderExist("/storage/emulated/0/test_ctype_earphone_fota/")) {
                                if (!TextUtils.isEmpty(mFilePathLastCheck)) {
                                    binaryFilePath = mFilePathLastCheck;
                                }
                                fwUpdaterListener.onUpdateAvailable(true);
                            } else {
                                // The cached path is taken only when an update is needed, so
                                // startFota later flashes it without downloading.
                                if (needUpdate && !TextUtils.isEmpty(mFilePathLastCheck)) {
                                    binaryFilePath = mFilePathLastCheck;
                                }
                                fwUpdaterListener.onUpdateAvailable(needUpdate);
                            }
                        }
                    } else if (fwUpdater != null) {
                        // First check for this pid: the pid is stored so the next connection can
                        // use the cached results.
                        Util.putPreferenceString(context, "pid_last_check", pid + "");
                        SLog.debug("FwUpdateRealtek", "requestCheckFwUpdateAvailable");
                        fwUpdater.initUpdateHelper();
                        FwUpdateHelper updateHelper = fwUpdater.mFwUpdateHelper;
                        updateHelper.requestType = 1;
                        updateHelper.execute(new String[0]);
                    }
                    SLog.debug("RealtekConnectionManager", "disConnect");
                    // Closes the manager's connection after the check; this expects the manager to
                    // hold an open connection at this point.
                    connectionManager.usbConnection.close();
                    connectionManager.usbConnection = null;
                }
                SLog.debug("RealtekFotaManager", "onConnected()");
                return true;
            }
        };
        this.context = context;
        this.intent = intent;

        // The device arrives as the UsbManager.EXTRA_DEVICE extra, and connectAndStartUpdate reads
        // the same intent again.
        this.usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The connection manager shares this object's context, device and UsbManager.
        RealtekConnectionManager manager = new RealtekConnectionManager();
        manager.context = context;
        manager.usbDevice = usbDevice;
        manager.usbManager = usbManager;
        if (usbManager == null) {
            SLog.debug("RealtekConnectionManager", "Get UsbManager fail! null == usbManager");
        }
        connectionManager = manager;

        this.connectionManager.connectionListener = onConnectionListener;
        // -1 when the intent has no pid extra; isConnectionReady compares it with the cached pid.
        this.pid = intent.getIntExtra("pid", -1);
        // The process listener is the listener of the event handler manager's default handler,
        // cast to the FOTA listener type.
        this.processListener = (IFotaManager.IFotaProcessListener) EventHandlerManager.getInstance().getDefaultHandler().listener;
        this.fwUpdater = new FwUpdateRealtek();
        // Results of the update check and of the download come back through fwUpdaterListener.
        this.fwUpdater.mListener = this.fwUpdaterListener;
        this.fwUpdater.mContext = context;
        // Created on the constructing thread's looper; flashFirmware posts its status texts here.
        handler = new Handler(new IncomingHandlerCallback());
    }

    @Override
    public void downloadFirmware() {
        SLog.debug("RealtekFotaManager", "downloadFirmware(): Realtek start_fota");
        // Without a network the listener gets error 4 and no service is started; otherwise
        // FotaService starts in the foreground with action start_fota.
        if(Util.isNetworkAvailable(context)) {
            Intent startFotaIntent = new Intent(context, FotaService.class);
            startFotaIntent.setAction("start_fota");
            context.startForegroundService(startFotaIntent);
        } else {
            processListener.onError(4);
        }
    }

    @Override
    public void startFota(Intent intent) {
        SLog.debug("RealtekFotaManager", "startFota()");
        // Set first, so a connection that becomes ready during the update skips the version check.
        fotaStarted = true;

        // A cached or just-reported image path skips the download.
        if (binaryFilePath != null && binaryFilePath.length() != 0) {
            connectAndStartUpdate();
            return;
        }

        if (processListener != null) {

            // Progress starts at 0, and old firmware files are cleared before downloading.
            processListener.onProgress(0);
            FwUpdaterUtil.clearFirmwareFiles(context);
            SLog.debug("FwUpdateRealtek", "downloadFileFromServer");
            fwUpdater.initUpdateHelper();
            FwUpdateHelper updateHelper = fwUpdater.mFwUpdateHelper;
            // requestType 2 downloads the binary, while 1 only checks availability. A finished
            // download arrives in onDownloadCompleted, which then calls connectAndStartUpdate.
            updateHelper.requestType = 2;
            updateHelper.execute(new String[0]);
        }
    }

    @Override
    public void stopFota() {
        SLog.debug("RealtekFotaManager", "stopFota()");
        // Cleared so that a later ready connection runs the version check again.
        fotaStarted = false;

        if (processListener != null) {
            processListener.onDestroyFota();
        }

        // Same teardown as onDisconnected; this object's usbDevice is cleared too, so
        // connectDevice returns false until the device is set again.
        if (connectionManager != null) {
            SLog.debug("RealtekConnectionManager", "destroy Connection");
            UsbDeviceConnection connection = connectionManager.usbConnection;
            if (connection != null) {
                connection.close();
                connectionManager.usbConnection = null;
            }
            connectionManager.usbDevice = null;
        }
        usbDevice = null;

        if (fwUpdater != null) {
            AsyncTask updateHelper = fwUpdater.mFwUpdateHelper;
            // Only a running helper is cancelled and dropped; a pending or finished one is left in
            // place.
            if (updateHelper != null && updateHelper.getStatus() == AsyncTask.Status.RUNNING) {
                SLog.debug("FwUpdateRealtek", "mFwUpdateHelper is RUNNING. It should be cancel");
                fwUpdater.mFwUpdateHelper.cancel(true);
                fwUpdater.mFwUpdateHelper = null;
            }
        }
    }

    @Override
    public boolean hasSupportedDevice() {
        // Looks for a supported device through ConnectionUtil, using the connection manager's
        // context.
        return ConnectionUtil.hasSupportedDevice(connectionManager.context);
    }

    @Override
    public boolean connectDevice() {
        SLog.debug("RealtekFotaManager", "connectDevice");

        // Connecting needs a device; after stopFota this returns false without trying.
        if (usbDevice != null) {
            return connectionManager.connect();
        }
        return false;
    }

    public void connectAndStartUpdate() {

        // 10 marks the start of flashing; the handler adds its percent texts to it, so 20% shows
        // as 30.
        processListener.onProgress(10);
        // The device is read again from the intent because stopFota clears usbDevice.
        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        SLog.debug("RealtekConnectionManager", " setUsbDevice");
        connectionManager.usbDevice = usbDevice;
        // Reconnects through the manager first; a failure is reported as error 3 and nothing is
        // flashed.
        boolean connected = connectionManager.connect();
        SLog.debug("RealtekFotaManager", "mUsbConnectionManager mUsbConnectionManager.connect(): " + connected);

        if (connected) {
            // Flashing blocks on USB control transfers, so it runs on its own thread and reports
            // progress through the static handler; an IOException there becomes error 0.
            new Thread() {
                @Override
                public void run() {
                    try {
                        flashFirmware(RealtekFotaManager.this);
                    } catch (IOException e) {
                        if (processListener != null) {
                            processListener.onError(0);
                        }
                    }
                }
            }.start();
        } else {
            processListener.onError(3);
        }
    }

    /**
     * Reads the whole image, checks the device, image type and chip, then clears write protection,
     * erases, writes and verifies up to three times. It then stores the checksum, restores
     * protection and resets the device. Every failure returns early, and some post a status text
     * first. An image or status register that can't be read, and an image that never verifies,
     * throw IOException, which the caller reports as error 0.
     */
    public static void flashFirmware(RealtekFotaManager manager) throws IOException {
        String str = "RtsVendorReq";
        int nRsAudioLength;
        byte[] mRsAudioBuffer;
        // The whole image is read into memory, and its length decides the image type below.
        try (InputStream stream = new FileInputStream(new File(manager.binaryFilePath))) {
            nRsAudioLength = stream.available();
            mRsAudioBuffer = new byte[nRsAudioLength];
            stream.read(mRsAudioBuffer);
        }
        // Flashing opens a new connection, apart from the one the manager holds.
        UsbDeviceConnection usbConnection = manager.usbManager.openDevice(manager.usbDevice);
        manager.usbDevice.getInterface(0);
        UsbDevice usbDevice = manager.usbDevice;
        Handler handler = RealtekFotaManager.handler;
        // No connection or an empty image ends the update without any status text, so the listener
        // gets no further progress.
        if (usbConnection == null || nRsAudioLength == 0) {
            return;
        }

        // Only supported vendor/product ids are flashed
        int tmp;
        // Checks the vendor and product id against the first two entries of
        // RtsVendorReq.deviceIds; tmp reaches 2 only when neither matches.
        for (tmp = 0; tmp < 2; tmp++) {
            if (usbDevice.getVendorId() == RtsVendorReq.deviceIds[tmp][0] && usbDevice.getProductId() == RtsVendorReq.deviceIds[tmp][1]) {
                break;
            }
        }
        if (tmp == 2) {
            return;
        }

        // A 65536-byte image with 85 at offset 61440 is type 2, an image under 16384 bytes
        // starting with 96 is type 1, and anything else is type 0.
        int fwType;
        if (nRsAudioLength == 65536 && mRsAudioBuffer[61440] == 85) {
            fwType = 2;
        } else if (nRsAudioLength < 16384 && mRsAudioBuffer[0] == 96) {
            fwType = 1;
        } else {
            fwType = 0;
        }
        byte[] hwBuffer = new byte[2];
        RtsVendorReq.readRegister(usbConnection, 65057, hwBuffer);
        // Two readings of the same bytes in opposite byte orders: {12, 34} hex gives hwver_hw56
        // 0x1234, and after keeping only the high nibbles, {10, 30}, hwver_hw478 is 0x3010. The
        // 65535 mask removes sign bits from the shifted byte.
        int hwver_hw56 = ((hwBuffer[1] & 255) | (hwBuffer[0] << 8)) & 65535;
        hwBuffer[0] = (byte) (hwBuffer[0] & 0xf0);
        hwBuffer[1] = (byte) (hwBuffer[1] & 0xf0);
        int hwver_hw478 = ((hwBuffer[0] & 255) | (hwBuffer[1] << 8)) & 65535;
        Log.d(str, "hwver_hw56 (" + Integer.toHexString(hwver_hw56) + ")");

        int chipId;
        // Listed hwver_hw478 values pick chip 4040 or 4042, otherwise hwver_hw56 must equal 22271
        // for chip 5683; any other hardware is logged and ends the update.
        if (hwver_hw478 >= 45072 && hwver_hw478 <= 45076) {
            Log.d(str, "ALC4040");
            chipId = 4040;
        } else if (hwver_hw478 == 61456 || hwver_hw478 == 49168) {
            Log.d(str, "ALC4042");
            chipId = 4042;
        } else if (hwver_hw56 == 22271) {
            Log.d(str, "ALC5683");
            chipId = 5683;
        } else {
            Log.d(str, "Invalid HW (" + Integer.toHexString(hwver_hw478) + ")");
            return;
        }

        int nRet2;
        // The chip field is bits 3 to 7 of byte 2 (type 1) or byte 0xf002 (type 2), so a byte of
        // 0xa8 gives 21. Chip 4040 needs 21, chip 4042 needs 24 for type 1 and 21 or 24 for type
        // 2, and chip 5683 is not checked.
        if (fwType == 1) {
            nRet2 = chipId == 4040 && ((mRsAudioBuffer[2] & 248) >> 3) != 21 ? -17 : 0;
            if (chipId == 4042 && ((mRsAudioBuffer[2] & 248) >> 3) != 24) {
                nRet2 = -17;
            }
        } else if (fwType == 2) {
            nRet2 = chipId == 4040 && ((mRsAudioBuffer[0xf002] & 248) >> 3) != 21 ? -17 : 0;
            if (chipId == 4042) {
                int fwChip = (mRsAudioBuffer[0xf002] & 248) >> 3;
                if (fwChip != 21 && fwChip != 24) {
                    nRet2 = -17;
                }
            }
        } else {
            Log.d(str, "Invalid FW");
            nRet2 = -15;
        }
        Log.d(str, "RsAudio_Check_HW_FW");
        // A chip mismatch or type 0 ends here; type 1 passes this check but stops just below,
        // since only type 2 images are flashed.
        if (nRet2 != 0) {
            return;
        }
        if (fwType != 2) {
            Log.d(str, "Invalid FW");
            return;
        }

        Log.d(str, "SPI FW");
        byte[] mRsAudioDevBuffer = new byte[65536];
        if (nRsAudioLength == 0) {
            return;
        }
        // Only the first 57344 bytes are summed, here and on read-back; an image of all 0xff bytes
        // sums to 14622720.
        int fwSum = 0;
        for (int no = 0; no < 57344; no++) {
            fwSum += mRsAudioBuffer[no] & 255;
        }
        Log.d(str, "fw sum = " + Integer.toString(fwSum));

        byte[] requestBuffer = new byte[1];
        // A nonzero byte in register 49832 makes the device reset into update mode before
        // flashing; zero goes straight on.
        RtsVendorReq.readRegister(usbConnection, 49832, requestBuffer);
        if (requestBuffer[0] != 0) {
            if (handler != null) {
                Message message = new Message();
                message.what = 4332;
                message.obj = "Switching to ROM Mode...";
                handler.sendMessage(message);
            }
            Log.d(str, "vdResetToUpdateFW");
            RtsVendorReq resetToUpdate = RtsVendorReq.RESET_TO_UPDATE_FW;
            usbConnection.controlTransfer(resetToUpdate.requestType, resetToUpdate.request, 5, 0, null, 0, 0);
        } else if (requestBuffer[0] < 0) {
            if (handler != null) {
                Message message = new Message();
                message.what = 4332;
                message.obj = "Fail to Switch to ROM Mode";
                handler.sendMessage(message);
            }
            return;
        }
        // Each step posts a message with what 4332; IncomingHandlerCallback turns percent texts
        // into progress and only logs the others.
        if (handler != null) {
            Message message = new Message();
            message.what = 4332;
            message.obj = "20%";
            handler.sendMessage(message);
        }

        // Clear the write protection of the SPI flash
        byte[] newProtection1 = {0};
        byte[] newProtection2 = {0};
        byte[] oldProtection1 = {0};
        byte[] oldProtection2 = {0};
        byte[] srval = {0};
        boolean writeProtectionFlag = false;
        // For readRegister and writeRegister, a nonzero return counts as success; the status
        // register write must return a positive count. Bit 0 is set in both registers before status
        // value 0 is written.
        if (RtsVendorReq.readRegister(usbConnection, 1028, oldProtection1) != 0
                && RtsVendorReq.readRegister(usbConnection, 1030, oldProtection2) != 0) {
            newProtection1[0] = (byte) ((oldProtection1[0] & 255) | 1);
            newProtection2[0] = (byte) ((oldProtection2[0] & 255) | 1);
            if (RtsVendorReq.writeRegister(usbConnection, 1028, newProtection1) != 0
                    && RtsVendorReq.writeRegister(usbConnection, 1030, newProtection2) != 0) {
                Log.d(str, "vdSpiSfWriteSr");
                RtsVendorReq writeSr = RtsVendorReq.SPI_SF_WRITE_SR;
                // writeProtectionFlag is set only when all four register calls and the status
                // write succeed.
                writeProtectionFlag = usbConnection.controlTransfer(writeSr.requestType, writeSr.request, 0, 0, srval, 1, 0) > 0;
            }
        }
        if (!writeProtectionFlag) {
            if (handler != null) {
                Message message = new Message();
                message.what = 4332;
                message.obj = "Fail to Disable WriteProtect";
                handler.sendMessage(message);
            }
            return;
        }
        // Wait until the flash reports that the status register write is done
        while (true) {
            Log.d(str, "vdSpiSfReadSr");
            RtsVendorReq readSr = RtsVendorReq.SPI_SF_READ_SR;
            // A failed read ends the update, as srval would keep its last busy value.
            if (usbConnection.controlTransfer(readSr.requestType, readSr.request, 0, 0, srval, 1, 0) <= 0) {
                throw new IOException("Fail to Read Status Register");
            }
            // Bit 0 of the status byte set means the write is still in progress; the loop has no
            // retry limit and ends only when the bit clears or a read fails.
            if ((srval[0] & 1) != 1) {
                break;
            }
            Log.d(str, "Waiting for SPI_SF_WriteSr");
        }

        if (handler != null) {
            Message message = new Message();
            message.what = 4332;
            message.obj = "40%";
            handler.sendMessage(message);
        }
        Log.d(str, "vdSpiSfEraseChip");
        RtsVendorReq eraseChip = RtsVendorReq.SPI_SF_ERASE_CHIP;
        // The chip erase sends no data, so any nonzero return counts as failure.
        if (usbConnection.controlTransfer(eraseChip.requestType, eraseChip.request, 0, 0, null, 0, 0) != 0) {
            if (handler != null) {
                Message message = new Message();
                message.what = 4332;
                message.obj = "Fail to Erase Flash";
                handler.sendMessage(message);
            }
            return;
        }
        if (handler != null) {
            Message message = new Message();
            message.what = 4332;
            message.obj = "60%";
            handler.sendMessage(message);
        }

        // Write the image, read it back and compare the checksums, at most three times
        int attempt;
        for (attempt = 0; attempt < 3; attempt++) {
            int offset = 0;
            // Writes the image in chunks of at most 4096 bytes, so 65536 bytes take 16 writes. A
            // failed write leaves this loop early, and the read-back sum then decides whether to
            // retry.
            while (offset < nRsAudioLength) {
                int n = nRsAudioLength - offset;
                if (4096 < n) {
                    n = 4096;
                }
                if (RtsVendorReq.writeFlash(usbConnection, offset, Arrays.copyOfRange(mRsAudioBuffer, offset, offset + n)) <= 0) {
                    break;
                }
                offset += n;
            }
            byte[] readBuffer = new byte[4096];
            int address = 0;
            // Reads back all 65536 bytes in 4096-byte blocks; address bits 16 to 19 go in the
            // value and the low 16 bits in the index, so every block here has value 0. A failed
            // read ends the update.
            while (address < 65536) {
                int len = 65536 - address;
                if (4096 < len) {
                    len = 4096;
                }
                Log.d(str, "vdSpiSfRead");
                RtsVendorReq spiRead = RtsVendorReq.SPI_SF_READ;
                if (usbConnection.controlTransfer(spiRead.requestType, spiRead.request, address >> 16 & 0xf, address & 0xffff, readBuffer, 4096, 0) <= 0) {
                    if (handler != null) {
                        Message message = new Message();
                        message.what = 4332;
                        message.obj = "Fail to Read Flash";
                        handler.sendMessage(message);
                    }
                    return;
                }
                // Whole blocks are copied, which fits because 65536 is a multiple of 4096.
                System.arraycopy(readBuffer, 0, mRsAudioDevBuffer, address, 4096);
                address += len;
            }
            int devsum = 0;
            for (int no = 0; no < 57344; no++) {
                devsum += mRsAudioDevBuffer[no] & 255;
            }
            Log.d(str, "dev sum = " + Integer.toString(devsum));
            // Matching sums end the retries early, leaving attempt below 3.
            if (fwSum == devsum) {
                break;
            }
        }
        // After three mismatched sums the update fails, and the caller reports error 0.
        if (attempt == 3) {
            throw new IOException("Fail to Verify Flash");
        }

        // Stores the sum at offset 61438 as two bytes, low byte first, dropping anything above 16
        // bits: 14622720 (0xdf2000) is written as 00, 20.
        if (RtsVendorReq.writeFlash(usbConnection, 61438, new byte[]{(byte) (fwSum & 255), (byte) ((fwSum & 65280) >> 8)}) <= 0) {
            if (handler != null) {
                Message message = new Message();
                message.what = 4332;
                message.obj = "Fail to Write Flash Checksum";
                handler.sendMessage(message);
            }
            return;
        }
        if (handler != null) {
            Message message = new Message();
            message.what = 4332;
            message.obj = "80%";
            handler.sendMessage(message);
        }

        // Enable the write protection again
        byte[] protection1 = {0};
        byte[] protection2 = {0};
        byte[] currentProtection1 = {0};
        byte[] currentProtection2 = {0};
        // The status write below sends this byte, and the read loop reuses the same array for the
        // replies.
        byte[] statusRegister = {-116};
        int j;
        // This time bit 0 is set in register 1028 but cleared in 1030. The codes -12, -13 and -14
        // mark which step failed, but all of them lead to the same status text.
        if (RtsVendorReq.readRegister(usbConnection, 1028, currentProtection1) != 0
                && RtsVendorReq.readRegister(usbConnection, 1030, currentProtection2) != 0) {
            protection1[0] = (byte) ((currentProtection1[0] & 255) | 1);
            protection2[0] = (byte) (currentProtection2[0] & 254);
            if (RtsVendorReq.writeRegister(usbConnection, 1028, protection1) == 0
                    || RtsVendorReq.writeRegister(usbConnection, 1030, protection2) == 0) {
                j = -13;
            } else {
                Log.d(str, "vdSpiSfWriteSr");
                RtsVendorReq writeSr = RtsVendorReq.SPI_SF_WRITE_SR;
                if (usbConnection.controlTransfer(writeSr.requestType, writeSr.request, 0, 0, statusRegister, 1, 0) <= 0) {
                    j = -14;
                } else {
                    // Same busy wait as before; a failed read throws instead of posting a status
                    // text.
                    while (true) {
                        Log.d(str, "vdSpiSfReadSr");
                        RtsVendorReq readSr = RtsVendorReq.SPI_SF_READ_SR;
                        if (usbConnection.controlTransfer(readSr.requestType, readSr.request, 0, 0, statusRegister, 1, 0) <= 0) {
                            throw new IOException("Fail to Read Status Register");
                        }
                        if ((statusRegister[0] & 1) != 1) {
                            break;
                        }
                        Log.d(str, "Waiting for SPI_SF_WriteSr");
                    }
                    j = 0;
                }
            }
        } else {
            j = -12;
        }
        if (j != 0) {
            if (handler != null) {
                Message message = new Message();
                message.what = 4332;
                message.obj = "Fail to Enable WriteProtect";
                handler.sendMessage(message);
            }
            return;
        }
        // 100% is posted before the reset request, so onFinished is still scheduled if the reset
        // then fails; that failure text only reaches the log.
        if (handler != null) {
            Message message = new Message();
            message.what = 4332;
            message.obj = "100%";
            handler.sendMessage(message);
        }
        Log.d(str, "vdResetToRom");
        RtsVendorReq resetToRom = RtsVendorReq.RESET_TO_ROM;
        // The reset request carries no data; a nonzero return posts a failure text, and the method
        // ends either way.
        if (usbConnection.controlTransfer(resetToRom.requestType, resetToRom.request, 0, 0, null, 0, 0) != 0 && handler != null) {
            Message message = new Message();
            message.what = 4332;
            message.obj = "Fail to Reset USB Device";
            handler.sendMessage(message);
        }
    }

    /**
     * Handles the status texts that flashFirmware posts; as an inner class it can reach
     * processListener.
     */
    public class IncomingHandlerCallback implements android.os.Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            // Only what 4332 is acted on, yet every message is reported as handled.
            if (message.what == 4332) {
                if (message.obj != null) {
                    SLog.debug("RealtekFotaManager", "MEG_UPDATE_TEXTVIEW_STATUS " + message.obj.toString());
                }
                final int progress;
                // Only texts containing % count as progress: the number before % plus 10 is
                // reported, so 20% to 100% become 30 to 110.
                if (message.obj != null && !TextUtils.isEmpty(message.obj.toString()) && message.obj.toString().contains("%") && processListener != null) {
                    progress = Integer.parseInt(message.obj.toString().replace("%", ""));
                    SLog.debug("RealtekFotaManager", "progress : " + progress);
                    processListener.onProgress(10 + progress);
                    // At 100%, onFinished is posted 800 ms later through a new Handler on the
                    // looper of the thread handling this message.
                    if (progress == 100) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // postDelayed로 100% 결과를 한 번 딜레이 후 보여줌
                                processListener.onFinished();
                            }
                        }, 800);
                    }
                }
            }
            return true;
        }
    }
}
