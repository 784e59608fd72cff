/*
 * Updates a USB-C earphone's firmware over USB. BesConnectionManager connects, and its readiness
 * callback runs onConnected, which opens the device with a BESImpl. In audio mode, onConnected
 * reads the firmware version and answers the update check from cached preferences or hands it to
 * FwUpdaterBes. A cached binary path, or a finished download, leads to resetDevice, which sends
 * control commands asking the earphone to reboot into CDC mode. When onConnected finds the device
 * in OTA mode, XOtaThread flashes mBinaryFilePath while mHandler polls progress and reports the
 * outcome to the shared IFotaProcessListener.
 */
package com.samsung.android.app.earphonetypec.feature.fota.bes;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.talvazo.usblib.driver.BesAudioDriver;
import com.talvazo.usblib.driver.BesCdcDriver;
import com.talvazo.usblib.manager.BESImpl;
import com.talvazo.usblib.utils.ArrayUtil;
import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.connection.ConnectionUtil;
import com.samsung.android.app.earphonetypec.connection.IConnectionManager;
import com.samsung.android.app.earphonetypec.connection.bes.BesConnectionManager;
import com.samsung.android.app.earphonetypec.eventhandler.EventHandlerManager;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdaterUtil;
import com.samsung.android.app.earphonetypec.feature.fota.IFotaManager;
import com.samsung.android.app.earphonetypec.service.ServiceUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Locale;

public class BesFotaManager implements IFotaManager {
    private static final String TAG = "BesFotaManager";

    /**
     * Message codes for mHandler. PROGRESS re-posts itself through mProgressRunnable; SUCCEED,
     * CANCELED and FAILED come from XOtaThread when download returns 0, 1 or any other value.
     */
    private static final int MESSAGE_WHAT_OTA_PROGRESS = 1;
    private static final int MESSAGE_WHAT_OTA_SUCCEED = 2;
    private static final int MESSAGE_WHAT_OTA_FAILED = 3;
    private static final int MESSAGE_WHAT_OTA_CANCELED = 4;

    /**
     * Values of mFotaState. resetDevice proceeds only from STATE_IDLE and moves to
     * STATE_OTA_READY. startOtaThread sets STATE_OTA_PROGRESS. STATE_OTA_FAILED marks a refused
     * reset or a failed CDC switch.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_OTA_READY = 1;
    private static final int STATE_OTA_PROGRESS = 2;
    private static final int STATE_OTA_FAILED = 4;

    public final Context mContext;
    public UsbManager mUsbManager;
    public UsbDevice mUsbDevice;
    public UsbDeviceConnection mUsbDeviceConnection;
    public BesConnectionManager mConnectionManager;
    public BESImpl mOtaImpl;
    public final Intent mIntent;
    /**
     * Mirrors BESImpl.isOtaMode after a successful init. While true and mOtaImpl is set, the
     * progress polling in mHandler keeps rescheduling itself; XOtaThread and stopFota clear it to
     * end that loop.
     */
    public boolean mIsOtaMode = false;
    /**
     * The firmware image to flash. Once it is non-empty, downloadFirmware skips the server
     * download and goes straight to resetDevice; XOtaThread reads it when the device is in OTA
     * mode.
     */
    public String mBinaryFilePath;
    public XOtaThread mOtaThread = null;
    /**
     * Product id from the launching intent, or -1 if the extra is absent. onConnected compares it
     * with the stored pid_last_check preference to decide whether cached check results apply.
     */
    public final int mPid;
    public String mFwVersion;
    public final IFotaProcessListener mProcessListener;
    public final FwUpdaterBes mFwUpdater;
    public int mFotaState;

    /**
     * Takes the USB device from the intent's EXTRA_DEVICE and wires both listeners before any
     * connection is made. The process listener is the default event handler's listener cast to
     * IFotaProcessListener, so that handler must carry one or the cast throws.
     */
    public BesFotaManager(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        mFotaState = STATE_IDLE;
        mUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mConnectionManager = new BesConnectionManager(context, mUsbDevice, mUsbManager, mUsbConnectionListener);
        mPid = intent.getIntExtra("pid", -1);
        mProcessListener = (IFotaProcessListener) EventHandlerManager.getInstance().getDefaultHandler().listener;
        mFwUpdater = new FwUpdaterBes();
        mFwUpdater.setFwUpdaterListener(mFwUpdaterListener);
        mFwUpdater.setContext(mContext);
    }

    @Override
    public boolean connectDevice() {
        // With no device in the intent, nothing is attempted and false is returned. Otherwise the
        // result comes from connect, which reaches onConnected through the listener's
        // isConnectionReady.
        boolean result = false;
        if (mUsbDevice != null) {
            result = mConnectionManager.connect();
        }

        return result;
    }


    @Override
    public void downloadFirmware() {
        SLog.logInfo(TAG, "downloadFirmware() ");

        // With too little battery, error 4 is reported and neither a download nor a reset starts.
        if (Util.isBatterySufficient(mContext)) {
            // A known binary, from the cached check or an earlier download, goes straight to the
            // reboot step. Otherwise progress drops to 0, old firmware files are cleared and the
            // server download starts, which ends in onDownloadCompleted.
            if (mBinaryFilePath != null && mBinaryFilePath.length() != 0) {
                resetDevice();
            } else {
                if (mFwUpdater != null) {
                    mProcessListener.onProgress(0);
                    FwUpdaterUtil.clearFirmwareFiles(mContext);
                    mFwUpdater.downloadFileFromServer();
                }
            }
        } else {
            mProcessListener.onError(4);
        }

    }

    @Override
    public void stopFota() {
        SLog.logInfo(TAG, "destroy");

        // Clearing mIsOtaMode first stops the progress polling in mHandler before the connection
        // and the worker are torn down.
        mIsOtaMode = false;
        if (mConnectionManager != null) {
            mConnectionManager.disconnect();
        }
        signalShutdown();

        // XOtaThread copies mOtaImpl into a local when it starts, so clearing the field here does
        // not null the object under a running transfer.
        if (mOtaImpl != null) {
            mOtaImpl.finalize();
            mOtaImpl = null;
        }
        mConnectionManager = null;
        if (mProcessListener != null) {
            mProcessListener.onDestroyFota();
        }
        // A download task that is still running is cancelled with interruption and dropped, so it
        // does not report back into this torn-down manager.
        if (mFwUpdater != null) {
            AsyncTask helper = mFwUpdater.getFwUpdateHelper();
            if (helper != null) {
                if (helper.getStatus() == AsyncTask.Status.RUNNING) {
                    SLog.logInfo("FwUpdaterBes", "mFwUpdateHelper is RUNNING. It should be cancel");
                    mFwUpdater.getFwUpdateHelper().cancel(true);
                    mFwUpdater.setFwUpdateHelper(null);
                }
            }
        }
    }

    @Override
    public boolean hasSupportedDevice() {
        return ConnectionUtil.hasSupportedDevice(mContext);
    }

    @Override
    public void startFota(Intent intent) {
        // Refreshes the device from the new intent and hands it to the existing connection
        // manager. stopFota nulls mConnectionManager, so this must not be called after it.
        mUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        mConnectionManager.setUsbDevice(mUsbDevice);
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        SLog.logInfo(TAG, "startFota() : connect for device is : " + connectDevice());
    }

    private void setOtaThread(XOtaThread thread) {
        mOtaThread = thread;
    }

    /**
     * Only interrupts the worker. If the thread is inside lock.wait, it leaves through download's
     * catch block and still reads the final state and calls stopOta.
     */
    private void signalShutdown() {
        if (mOtaThread != null) {
            SLog.logInfo(TAG, "signalShutdown()");
            mOtaThread.interrupt();
            mOtaThread = null;
        }
    }

    private void startOtaThread() {
        SLog.logInfo(TAG, "startOtaThread ");

        // An earlier worker is interrupted before a new one is started on the same BESImpl.
        signalShutdown();
        setOtaThread(new XOtaThread());
        mOtaThread.start();

        // Starts the progress loop. Each PROGRESS message schedules mProgressRunnable 80 ms later,
        // which sends PROGRESS again while mIsOtaMode holds.
        mHandler.sendEmptyMessage(MESSAGE_WHAT_OTA_PROGRESS);

        mFotaState = STATE_OTA_PROGRESS;
        mProcessListener.onReady(false);
    }

    private boolean onConnected() {
        SLog.logInfo(TAG, "onConnected()");

        // Runs on every readiness callback from the connection manager, so a connection left from
        // a previous call is closed before the device is reopened.
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
        // If the device cannot be opened, false goes back to the connection manager and no BESImpl
        // is created.
        if (mUsbDeviceConnection == null) {
            return false;
        }

        boolean result = true;
        mOtaImpl = new BESImpl();
        int ret = mOtaImpl.init(mContext, mUsbDeviceConnection, mUsbDevice);
        SLog.logError(TAG, "mOtaImpl.init() is ret > " + ret);
        // Only init result 0 is handled. Any other value skips both branches and leaves mIsOtaMode
        // unchanged.
        if (ret == 0) {
            mIsOtaMode = mOtaImpl.isOtaMode();
            SLog.logInfo(TAG, "onConnected : mIsOtaMode : " + mIsOtaMode);
            // In OTA mode the device is ready to flash, so the worker starts at once. With a null
            // binary path, XOtaThread only clears mIsOtaMode and sends no message.
            if (mIsOtaMode) {
                mOtaImpl.r = false;
                if (mBinaryFilePath == null || mBinaryFilePath.length() == 0) {
                    SLog.logInfo(TAG, "Always CDC mode Earphone connected!");
                }
                startOtaThread();
            } else {
                String profileVersion = mOtaImpl.profileVersion;
                mFwVersion = mOtaImpl.firmwareVersion;

                if (mFwUpdater != null) {
                    mFwUpdater.setCurrentVersion(mFwVersion);
                }
                // If the profile version is null or empty, the connection is dropped and false is
                // returned. No version check follows.
                boolean isNoneProfileVersion = (profileVersion == null || "".equals(profileVersion));
                SLog.logInfo(TAG, "onConnected : >>>> AUDIO_CONNECTED and isNoneProfileVersion = " + isNoneProfileVersion);
                if (isNoneProfileVersion) {
                    // disconnect if the earphone reports no profile version
                    mConnectionManager.disconnect();
                    result = false;
                } else {
                    mFwVersion = mOtaImpl.firmwareVersion;
                    // The presence of this folder only adds a toast showing the product id and
                    // firmware version.
                    final File file = new File("/storage/emulated/0/test_ctype_earphone_version/");
                    if (file.exists()) {
                        Toast.makeText(mContext, "PID : " + FotaApplication.instance.productId + ", FW version : " + mFwVersion + ", App Version : 1.2.62", Toast.LENGTH_LONG).show();
                    }
                    SLog.logInfo(TAG, "onCheckFotaAvailable: BES_FMR: connected earphone device firmware version : " + mFwVersion);
                    String pidLastCheckTime = Util.getPreferenceString(mContext, "pid_last_check");
                    SLog.logInfo(TAG, "pidLastCheckTime : " + pidLastCheckTime);
                    // Cached results are used only when the last check was for this same pid. An
                    // empty preference or a different pid stores the current pid and asks the
                    // updater for a fresh server check. parseInt expects the numeric value written
                    // by the line below.
                    if (TextUtils.isEmpty(pidLastCheckTime) || Integer.parseInt(pidLastCheckTime) != mPid) {
                        if (mFwUpdater != null) {
                            Util.putPreferenceString(mContext, "pid_last_check", "" + mPid);
                            mFwUpdater.requestCheckFwUpdateAvailable();
                        }
                    } else {
                        String versionLastCheck = Util.getPreferenceString(mContext, "version_fw_last_check");
                        String filePathLastCheck = Util.getPreferenceString(mContext, "binary_file_path_last_check");
                        SLog.logInfo(TAG, "mFilePathLastCheck : " + filePathLastCheck);
                        File fwFile = new File(filePathLastCheck);
                        if (fwFile.exists()) SLog.logInfo(TAG, "fwFile is exists!");

                        // The cached answer is used only when a stored server version, a current
                        // version and the previously downloaded file all exist; otherwise a fresh
                        // server check is requested.
                        if (!TextUtils.isEmpty(versionLastCheck) && !TextUtils.isEmpty(mFwVersion) && fwFile.exists()) {
                            boolean isUpdateAvailable = false;
                            try {
                                // Only the part before the first underscore is compared, as a
                                // float. For example, current "1.5_x" gives 1.5 and server "1.6"
                                // gives 1.6, so an update is available. A parse error leaves
                                // isUpdateAvailable false.
                                float cutVersion = Float.valueOf(mFwVersion.split("_")[0]);
                                float cutServerVersion = Float.valueOf(versionLastCheck);
                                SLog.logInfo(TAG, "onVersionChecked cut : Current version :" + cutVersion + "  Server version : " + cutServerVersion);
                                if (cutVersion < cutServerVersion) {
                                    isUpdateAvailable = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // When this folder exists, the cached file is adopted and offered as
                            // an update whatever the version comparison says.
                            if (Util.isFolderExist("/storage/emulated/0/test_ctype_earphone_fota/")) {
                                if (!TextUtils.isEmpty(filePathLastCheck)) {
                                    mBinaryFilePath = filePathLastCheck;
                                }
                                mFwUpdaterListener.onUpdateAvailable(true);
                            } else {
                                // Otherwise the cached path is adopted only when the server
                                // version is newer, so a later downloadFirmware reuses it instead
                                // of downloading again.
                                if (isUpdateAvailable && !TextUtils.isEmpty(filePathLastCheck)) {
                                    mBinaryFilePath = filePathLastCheck;
                                }
                                mFwUpdaterListener.onUpdateAvailable(isUpdateAvailable);
                            }
                        } else if (mFwUpdater != null) {
                            mFwUpdater.requestCheckFwUpdateAvailable();
                        }
                    }
                }

                // The audio-mode connection is closed once the versions are read; resetDevice
                // opens its own.
                mUsbDeviceConnection.close();
            }
        }
        return result;
    }

    /**
     * Acts only when onConnected has created a BESImpl and the state is STATE_IDLE. Any other case
     * just records STATE_OTA_FAILED without telling the listener.
     */
    public void resetDevice() {
        SLog.logInfo(TAG, "resetDevice IsFwUpdateAvailable = , fotaState : " + mFotaState);

        if (mOtaImpl != null) {
            if (mFotaState == STATE_IDLE) {
                mProcessListener.onProgress(10);
                mFotaState = STATE_OTA_READY;
                // Reopens the device from the original intent with a fresh BESImpl, because
                // onConnected closed its connection after reading the versions.
                mUsbDevice = mIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
                mOtaImpl = new BESImpl();
                mOtaImpl.init(mContext, mUsbDeviceConnection, mUsbDevice);
                // Only a device in audio mode is switched. A device already in OTA mode gets no
                // listener call here, and the state stays STATE_OTA_READY.
                if (!mOtaImpl.isOtaMode()) {
                    boolean isSuccessCdcCmd = switchToCdcMode(mOtaImpl.audioDriver);
                    SLog.logInfo(TAG, "resetDevice isSuccessCdcCmd = " + isSuccessCdcCmd);
                    if (isSuccessCdcCmd) {
                        mProcessListener.onReady(true);
                    } else {
                        // Error 1 reports a refused or failed switch. STATE_OTA_FAILED then blocks
                        // later resets, since they need STATE_IDLE.
                        mProcessListener.onError(1);
                        mFotaState = STATE_OTA_FAILED;
                    }
                }

                if (mUsbDeviceConnection != null) {
                    SLog.logInfo(TAG, "mUsbDeviceConnection != null ");
                    mUsbDeviceConnection.close();
                }
            } else {
                mFotaState = STATE_OTA_FAILED;
            }
        } else {
            mFotaState = STATE_OTA_FAILED;
        }
    }

    // Asks the earphone whether an update is allowed and, if so, reboots it into CDC mode
    private boolean switchToCdcMode(BesAudioDriver audioDriver) {
        // Without a driver, or without its USB connection, no command is sent and false is
        // returned.
        if (audioDriver == null) {
            return false;
        }
        UsbDeviceConnection connection = audioDriver.connection;
        if (connection == null) {
            BesAudioDriver.log("ENTER_CDC_FAILED_USBCONNECTION_NULL");
            return false;
        }
        // Sent with request type 64 and request 6 and a 4000 ms timeout. The reply is then read
        // into a one-byte buffer with request type 192 and request 12.
        byte[] checkUpdateCmd = new byte[]{70, 87, 95, 85, 80, 68, 65, 84, 69};
        BesAudioDriver.log("sendCdcCmd CHECK_UPDATE_ENABLE ret "
                + connection.controlTransfer(64, 6, 0, 0, checkUpdateCmd, 9, 4000) + " data = " + ArrayUtil.bytesToHex(checkUpdateCmd)
                + " ascii = " + ArrayUtil.bytesToString(checkUpdateCmd));
        byte[] response = new byte[1];
        BesAudioDriver.log("sendCdcCmd CHECK_UPDATE_ENABLE BACK "
                + audioDriver.connection.controlTransfer(192, 12, 0, 0, response, 1, 0) + " data = " + ArrayUtil.bytesToHex(response)
                + " ascii = " + ArrayUtil.bytesToString(response));
        // Only a reply byte equal to 49 lets the reboot go ahead. Any other value, including the
        // initial 0 left when nothing is read, returns false.
        if (response[0] == 49) {
            byte[] rebootCmd = {83, 89, 83, 95, 82, 69, 66, 79, 79, 84};
            BesAudioDriver.log("sendCdcCmd SYS_REBOOT ret "
                    + audioDriver.connection.controlTransfer(64, 6, 0, 0, rebootCmd, 10, 4000) + " data = " + ArrayUtil.bytesToHex(rebootCmd)
                    + " ascii = " + ArrayUtil.bytesToString(rebootCmd));
            // The reboot's reply byte is read with a 1000 ms timeout but not examined; true is
            // returned once the reboot command has been sent.
            audioDriver.connection.controlTransfer(192, 12, 0, 0, response, 1, 1000);
            return true;
        }
        BesAudioDriver.log("ENTER_CDC_FAILED_ONLY_SUPPORT_HUMANE_MODE");
        return false;
    }

    /**
     * Bridge from BesConnectionManager. The readiness check runs onConnected and returns its
     * boolean to the manager; a disconnect only closes the raw USB connection.
     */
    public IConnectionManager.OnConnectionListener mUsbConnectionListener = new IConnectionManager.OnConnectionListener() {
        @Override
        public void onDisconnected() {
            SLog.logInfo(TAG, "onDisConnected");
            if (mUsbDeviceConnection != null) {
                mUsbDeviceConnection.close();
            }
        }

        @Override
        public boolean isConnectionReady() {
            return BesFotaManager.this.onConnected();
        }
    };


    /**
     * Callbacks from FwUpdaterBes. The server check and the cached path in onConnected both report
     * through onUpdateAvailable, which forwards the answer to onResult.
     */
    public final FwUpdaterBes.FwUpdaterBesListener mFwUpdaterListener = new FwUpdaterBes.FwUpdaterBesListener() {
        @Override
        public void onUpdateAvailable(boolean isUpdateAve) {
            SLog.logInfo(TAG, "isFotaAvailable: " + isUpdateAve);
            mProcessListener.onResult(isUpdateAve);
        }

        @Override
        public String getCurrentVersion() {
            // Falls back to BESImpl's firmware version only when none is stored and the device is
            // not in OTA mode, so the result can still be null or empty.
            if (mFwVersion == null || mFwVersion.length() <= 0) {
                if (mOtaImpl != null && !mOtaImpl.isOtaMode()) {
                    mFwVersion = mOtaImpl.firmwareVersion;
                }
            }

            return mFwVersion;
        }

        @Override
        public void onDownloadFailed(boolean downloadRequested) {
            // A failure after the user asked for the download is reported as error 5. A failure of
            // a background request just stops the FOTA service.
            if (downloadRequested) {
                mProcessListener.onError(5);
            } else {
                ServiceUtil.stopFotaService(mContext);
            }
        }

        @Override
        public void onDownloadCompleted(final String path) {
            // Keeps .bin files whose name contains the other slot letter. A running version ending
            // in "a" selects names containing "b", and the reverse. Any other ending, or a null
            // version, leaves target empty; every name contains that, so only the .bin suffix
            // filters.
            File[] files = new File(path).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String target = "";
                    if (null != mOtaImpl.firmwareVersion) {
                        if (mOtaImpl.firmwareVersion.endsWith("a")) {
                            target = "b";
                        } else if (mOtaImpl.firmwareVersion.endsWith("b")) {
                            target = "a";
                        } else {
                            target = "";
                        }
                    }

                    return pathname.getName().contains(target) && pathname.getName().toLowerCase(Locale.US).endsWith(".bin");
                }
            });
            // If several files match, the last one in listing order becomes mBinaryFilePath.
            for (File file : files) {
                mBinaryFilePath = file.getAbsolutePath();
            }
            // A selected binary leads straight to the reboot step without waiting for another
            // downloadFirmware call.
            if (mBinaryFilePath != null && mBinaryFilePath.length() > 0) {
                resetDevice();
            } 
            SLog.logInfo(TAG, "onDownloadFileCompleted: mBinaryFilePath : " + mBinaryFilePath);
            // Stored for the cached check in onConnected on a later connection with the same pid.
            Util.putPreferenceString(mContext, "binary_file_path_last_check", mBinaryFilePath);
        }
    };

    /**
     * Runs the blocking flash off the main thread and reports the outcome only through mHandler
     * messages, so listener calls happen on mHandler's thread.
     */
    public class XOtaThread extends Thread {
        @Override
        public void run() {
            // Read once, as stopFota may clear the field while this thread runs.
            BESImpl otaImpl = mOtaImpl;
            if (otaImpl != null) {
                SLog.logInfo(TAG, "XOtaThread download new bin = " + mBinaryFilePath);
                // The path is also read once into a local. A null path skips the transfer, and no
                // message reaches the handler.
                String binPath = mBinaryFilePath;
                if (binPath != null) {
                    int ret = download(otaImpl, binPath);
                    SLog.logInfo(TAG, "XOtaThread download ret = " + ret);
                    if (ret == 0) {
                        mHandler.obtainMessage(MESSAGE_WHAT_OTA_SUCCEED).sendToTarget();
                    } else if (ret == 1) {
                        mHandler.obtainMessage(MESSAGE_WHAT_OTA_CANCELED).sendToTarget();
                    } else {
                        mHandler.obtainMessage(MESSAGE_WHAT_OTA_FAILED, ret).sendToTarget();
                    }
                }
                // Clearing mIsOtaMode ends the progress polling loop in mHandler after the outcome
                // message has been queued.
                mIsOtaMode = false;
            } else {
                SLog.logError(TAG, "XOtaThreadod  mOtaImpl is null");
            }
        }

        /**
         * Returns 0 for a completed transfer and 1 for a cancel. Other codes: 3 no device or
         * connection, 9 device class 0, 14 BESImpl not idle, 2 missing file or a path without
         * "bin", 10 unreadable version, 8 no CDC driver, 12 CDC open failure, or BESImpl's
         * errorCode.
         */
        private int download(BESImpl otaImpl, String binPath) {
            UsbDevice device = otaImpl.usbDevice;
            if (device == null || otaImpl.usbConnection == null) {
                otaImpl.log("download DOWNLOAD_NO_DEVICE_CONNECTED");
                return 3;
            }
            if (device.getDeviceClass() == 0) {
                otaImpl.log("download DOWN_IN_CDC_DEVICE");
                return 9;
            }
            if (otaImpl.state != BESImpl.STATE_IDLE) {
                otaImpl.log("download !isIdle()");
                return 14;
            }

            int ret;
            // Only a file whose embedded version can be read (code 11) goes on to flash. Codes 2
            // and 10 return without opening the CDC driver.
            if (binPath.contains("bin") && new File(binPath).exists()) {
                String otaFileVersion = readOtaFileVersion(otaImpl, binPath);
                otaImpl.log("otafileVersion = " + otaFileVersion + " mTypeCVersion = " + otaImpl.firmwareVersion);
                if (otaFileVersion != null) {
                    ret = 11;
                } else {
                    ret = 10;
                }
            } else {
                ret = 2;
            }
            otaImpl.otaFilePath = binPath;
            otaImpl.log("download initFileRet " + ret);
            if (ret == 11) {
                BesCdcDriver cdcDriver = otaImpl.cdcDriver;
                if (cdcDriver == null) {
                    return 8;
                }
                if (cdcDriver.open() != 0) {
                    return 12;
                }
                // The state is set to STARTED before startOta so the wait loop below does not exit
                // at once on STATE_IDLE.
                otaImpl.state = BESImpl.STATE_STARTED;
                otaImpl.startOta(0);
                try {
                    otaImpl.log("ready synchronized (mLock)");
                    // The loop re-checks the state after each wake-up. It relies on whatever
                    // changes otaImpl.state to notify otaImpl.lock, and a wake-up without a final
                    // state just waits again.
                    synchronized (otaImpl.lock) {
                        otaImpl.log("ready mLock.wait();");
                        // wait until the transfer reaches a final state
                        while (true) {
                            int state = otaImpl.state;
                            if (state == BESImpl.STATE_DONE || state == BESImpl.STATE_CANCELLED || state == BESImpl.STATE_FAILED || state == BESImpl.STATE_IDLE) {
                                break;
                            }
                            otaImpl.log("mLock.wait();");
                            otaImpl.lock.wait();
                        }
                    }
                } catch (Exception e) {
                    otaImpl.log("failed mLock.wait();");
                    otaImpl.log(e.getMessage());
                }
                // The final state is captured first, and stopOta then runs on every exit from the
                // wait, including the exception path.
                int state = otaImpl.state;
                otaImpl.stopOta();
                if (state == BESImpl.STATE_DONE) {
                    ret = 0;
                } else if (state == BESImpl.STATE_CANCELLED) {
                    ret = 1;
                } else {
                    // Any other final state, including STATE_IDLE after an interrupt, yields
                    // BESImpl's errorCode as the result.
                    ret = otaImpl.errorCode;
                }
            }
            return ret;
        }

        /**
         * Reads the whole file and decodes one address from bytes 12 to 15 and another from the
         * last four bytes. It then searches the 64 bytes at their difference for an SW_VER line.
         * As side effects it sets the static flashBaseAddr and chip, and the instance's isBootA.
         */
        private String readOtaFileVersion(BESImpl otaImpl, String binPath) {
            if (!new File(binPath).exists() || !binPath.endsWith("bin")) {
                return null;
            }
            String otaFileVersion = null;
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(binPath);
                // available() is used as the file length, so the whole image is read into one
                // buffer with a single read call.
                int available = stream.available();
                byte[] data = new byte[available];
                stream.read(data, 0, available);
                byte[] buildInfoAddr = new byte[4];
                System.arraycopy(data, 12, buildInfoAddr, 0, 4);
                byte[] bootStartAddr = new byte[4];
                System.arraycopy(data, available - 4, bootStartAddr, 0, 4);
                otaImpl.log("buildInfoAddr = " + ArrayUtil.bytesToHex(buildInfoAddr)
                        + " bootStartAddrInt "
                        + ArrayUtil.bytesToHex(bootStartAddr));
                // addresses are stored little-endian
                int bootStartAddrInt = (bootStartAddr[0] & 0xff)
                        + ((bootStartAddr[1] & 0xff) << 8)
                        + ((bootStartAddr[2] & 0xff) << 16)
                        + ((bootStartAddr[3] & 0xff) << 24);
                int buildInfoAddrInt = (buildInfoAddr[0] & 0xff)
                        + ((buildInfoAddr[1] & 0xff) << 8)
                        + ((buildInfoAddr[2] & 0xff) << 16)
                        + ((buildInfoAddr[3] & 0xff) << 24);
                // Keeps only the top byte of the boot start address. For example, 0x40302010 gives
                // 0x40000000.
                BESImpl.flashBaseAddr = ~0xffffff & bootStartAddrInt;
                otaImpl.log("readOtafileVersion FLASH_BASE_ADDR :" + BESImpl.flashBaseAddr);
                // For example, build info 0x40001000 minus boot start 0x40000000 gives offset
                // 0x1000, so file bytes 4096 to 4159 are read as text. If build info is not above
                // boot start, the result stays null and download returns 10.
                if (buildInfoAddrInt > bootStartAddrInt) {
                    int offset = buildInfoAddrInt - bootStartAddrInt;
                    otaImpl.log("8 buildInfoAddrInt = " + buildInfoAddrInt + " -  " + bootStartAddrInt
                            + " = " + offset);
                    byte[] buildInfo = new byte[64];
                    System.arraycopy(data, offset, buildInfo, 0, 64);
                    String versionMsg = ArrayUtil.bytesToString(buildInfo);
                    otaImpl.log(versionMsg + "\n");
                    // Lines are scanned in order. A CHIP= line sets the static chip when it
                    // mentions 3005 or 3001; the first SW_VER= line gives the version and ends the
                    // scan.
                    if (versionMsg.contains("SW_VER") && versionMsg.contains("\n")) {
                        String[] info = versionMsg.split("\n");
                        for (int i = 0; i < info.length; i++) {
                            if (info[i] != null && info[i].contains("CHIP=")) {
                                if (info[i].trim().contains("3005")) {
                                    otaImpl.log("3005");
                                    BESImpl.chip = "3005";
                                } else if (info[i].trim().contains("3001")) {
                                    otaImpl.log("3001");
                                    BESImpl.chip = "3001";
                                }
                            } else if (info[i] != null && info[i].contains("SW_VER=")) {
                                String version = info[i].replace("SW_VER=", "").trim();
                                info[i] = version;
                                // A version ending in "a" sets isBootA; any other ending sets it
                                // false.
                                if (version != null && version.endsWith("a")) {
                                    otaImpl.log("check result is a boot ");
                                    otaImpl.isBootA = true;
                                } else {
                                    otaImpl.log("check result is b boot ");
                                    otaImpl.isBootA = false;
                                }
                                otaImpl.log("info[i] " + info[i]);
                                otaFileVersion = info[i];
                                break;
                            } else {
                                otaImpl.log(" NOT versionMsg.startsWith(\"SW_VER\") && versionMsg.contains(\"\\n\")");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any read or copy error, such as a file shorter than the offsets assume, is only
                // logged. The result stays null, so download returns 10.
                otaImpl.log("" + e.getMessage());
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        otaImpl.log("" + e.getMessage());
                    }
                }
            }
            return otaFileVersion;
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs BesFotaManager. lastProgress carries over between PROGRESS messages and is reset
     * by each outcome message.
     */
    public final Handler mHandler = new Handler() {
        private int lastProgress = 0;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SLog.logInfo(TAG, "msg.what : " + msg.what);
            switch (msg.what) {
                case MESSAGE_WHAT_OTA_PROGRESS:
                    if (mIsOtaMode && mOtaImpl != null) {
                        int curProgress = mOtaImpl.progress;
                        // Only increases are reported, scaled into the range 10 to 100: BESImpl
                        // progress 50 gives 55, and 100 gives 100. The floor of 10 follows the
                        // onProgress(10) sent in resetDevice.
                        if (lastProgress < curProgress) {
                            lastProgress = curProgress;
                            mProcessListener.onProgress((int) (lastProgress * 0.9) + 10);
                        }
                        // The next poll comes 80 ms later through mProgressRunnable. Once
                        // mIsOtaMode is false or mOtaImpl is null, nothing is posted and the loop
                        // stops.
                        mHandler.postDelayed(mProgressRunnable, 80    );
                    }
                    break;
                case MESSAGE_WHAT_OTA_SUCCEED:
                    lastProgress = 0;
                    mProcessListener.onProgress(100);
                    mProcessListener.onFinished();
                    ((FotaApplication) mContext.getApplicationContext()).setFotaStatus(3);
                    break;
                case MESSAGE_WHAT_OTA_CANCELED:
                    lastProgress = 0;
                    mProcessListener.onFinished();
                    break;
                case MESSAGE_WHAT_OTA_FAILED:
                    // The code arrives as a boxed Integer in msg.obj and is only logged; the
                    // listener is told error 0 in this case.
                    int errorCode = (int) msg.obj;
                    lastProgress = 0;
                    SLog.logError(TAG, "msg.what == OTA_FAILED (Code name : " + errorCode);
                    mProcessListener.onError(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends PROGRESS again, so each poll passes the mIsOtaMode check in handleMessage.
     */
    public final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MESSAGE_WHAT_OTA_PROGRESS);
        }
    };
}
