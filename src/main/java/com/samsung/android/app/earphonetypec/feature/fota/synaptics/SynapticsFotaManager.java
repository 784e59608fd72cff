/*
 * Runs a firmware update for a USB earphone. It connects through SynapticsConnectionManager,
 * decides whether an update is available, downloads the image through FwUpdateSynaptics and writes
 * it to the device. While FOTA has not started, each ready connection triggers an availability
 * check that reads the device version and then either asks FwUpdateSynaptics to check the server
 * or reuses the version and path saved in preferences. startFota either downloads first or goes
 * straight to startFirmwareUpdate. That method reconnects, posts the flashing runnable to a
 * dedicated handler thread and starts an AsyncTask that polls progress, with the volatile
 * updateState telling the poller when to stop and how the run ended.
 */
package com.samsung.android.app.earphonetypec.feature.fota.synaptics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.connection.ConnectionUtil;
import com.samsung.android.app.earphonetypec.connection.IConnectionManager;
import com.samsung.android.app.earphonetypec.connection.synaptics.SynapticsConnectionManager;
import com.samsung.android.app.earphonetypec.eventhandler.EventHandlerManager;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdaterUtil;
import com.samsung.android.app.earphonetypec.feature.fota.IFotaManager;
import com.samsung.android.app.earphonetypec.service.FotaService;
import com.samsung.android.app.earphonetypec.service.ServiceUtil;
import com.syna.FirmwareUpdate;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class SynapticsFotaManager implements IFotaManager {
    private static final String TAG = "SynapticsFotaManager";
    private static final String SYNAPTICS_LIB_FILE_TYPE = ".hid";

    /**
     * Lifecycle values for updateState: the constructor sets DEFAULT, startFirmwareUpdate sets
     * UPDATING, and updateRunnable sets COMPLETED or FAILED from the flash result.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_UPDATING = 2;
    private static final int STATE_COMPLETED = 3;
    private static final int STATE_FAILED = 4;
    /**
     * Sent as progress when flashing begins, and also the offset added to scaled device progress,
     * so reported progress runs from 10 to 100.
     */
    private static final int FOTA_PROGRESS_SW_UPDATE_START = 10;
    private static final long UPDATE_SLEEP_INTERVAL = 300L;

    private final Context context;
    private final Intent intent;
    /**
     * Filled from preferences or from a finished download; while null or empty, startFota
     * downloads before flashing.
     */
    private String binaryFilePath;
    private final int pid;
    private Handler handler = null;
    HandlerThread handlerThread = null;
    private final SynapticsConnectionManager connectionManager;
    private final FwUpdateSynaptics fwUpdateSynaptics;
    private final IFotaProcessListener processListener;
    private String firmwareVersion;
    FirmwareUpdate firmwareUpdate;
    UsbDevice usbDevice;
    /**
     * startFota sets this to true, and connectDevice and stopFota reset it to false, so the
     * availability check in isConnectionReady runs only for connections made before startFota.
     */
    boolean fotaStarted = false;
    final IConnectionManager.OnConnectionListener connectionListener = new IConnectionManager.OnConnectionListener() {
        @SuppressLint("ApplySharedPref")
        @Override
        public boolean isConnectionReady() {
            // Once startFota has run, the check is skipped and the connection stays open for
            // flashing; both paths still return true.
            if (fotaStarted == false) {
                firmwareUpdate = connectionManager.getFirmwareUpdate();
                if (firmwareUpdate != null && firmwareUpdate.g() != null) {
                    firmwareVersion = firmwareUpdate.g().d;
                    fwUpdateSynaptics.setCurrentVersion(firmwareVersion);
                    SLog.logInfo(TAG, "onCheckFotaAvailable: Earphone Firmware version : " + firmwareVersion);
                    // The toast appears only when this folder exists on external storage.
                    if (new File("/storage/emulated/0/test_ctype_earphone_version/").exists()) {
                        Toast.makeText(context, "PID : " + FotaApplication.instance.productId + ", FW version : " + firmwareVersion + ", App Version : 1.2.62", Toast.LENGTH_LONG).show();
                    }
                }

                String pidLastCheckTime = Util.getPreferenceString(context, "pid_last_check");
                SLog.logInfo(TAG, "pidLastCheckTime : " + pidLastCheckTime);
                // The pid is saved before the server check, so a second connection of the same pid
                // takes the cached path below instead of querying again.
                if (TextUtils.isEmpty(pidLastCheckTime) || Integer.parseInt(pidLastCheckTime) != pid) {
                    if (fwUpdateSynaptics != null) {
                        Util.putPreferenceString(context, "pid_last_check", "" + pid);
                        fwUpdateSynaptics.requestCheckFwUpdateAvailable();
                    }
                } else {
                    String versionFWLastCheck = Util.getPreferenceString(context, "version_fw_last_check");
                    String mFilePathLastCheck = Util.getPreferenceString(context, "binary_file_path_last_check");
                    boolean isUpdateFile = false;
                    SLog.logInfo(TAG, "mFilePathLastCheck : " + mFilePathLastCheck);

                    File fwFile = new File(mFilePathLastCheck);
                    if (fwFile.exists()) {
                        SLog.logInfo(TAG, "fwFile is exists!");
                    }
                    // The cached result is used only when the saved server version, the device
                    // version and the saved firmware file all exist; otherwise the server is asked
                    // again.
                    if (TextUtils.isEmpty(versionFWLastCheck) == false && TextUtils.isEmpty(firmwareVersion) == false && fwFile.exists()) {
                        try {
                            // Compare the versions part by part; the first differing part decides.
                            SLog.logInfo(TAG, "onVersionChecked cut : " + "Current version :" + firmwareVersion + "  Server version : " + versionFWLastCheck);
                            String[] splitFWCurrentVersion = firmwareVersion.split("\\.");
                            String[] splitFWServerVersion = versionFWLastCheck.split("\\.");
                            // Only the shorter part count is compared. For example, "1.2.3"
                            // against "1.3" compares 1 with 1, then 2 with 3, and reports an
                            // update. "1.2" against "1.2.1" finds no difference and reports none.
                            // A non-numeric part throws into the catch, keeping whatever
                            // isUpdateFile held so far.
                            int fotaMinVersionCompareLen = splitFWCurrentVersion.length > splitFWServerVersion.length ? splitFWServerVersion.length : splitFWCurrentVersion.length;
                            for (int i = 0; i < fotaMinVersionCompareLen; i++) {
                                int currentVersion = Integer.valueOf(splitFWCurrentVersion[i]);
                                int serverVersion = Integer.valueOf(splitFWServerVersion[i]);
                                if (currentVersion < serverVersion) {
                                    isUpdateFile = true;
                                    break;
                                } else if (currentVersion > serverVersion) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // When this folder exists, the update is reported as available whatever
                        // the comparison gave, using the saved path when there is one.
                        if (Util.isFolderExist("/storage/emulated/0/test_ctype_earphone_fota/")) {
                            isUpdateFile = true;
                            if (!TextUtils.isEmpty(mFilePathLastCheck)) {
                                binaryFilePath = mFilePathLastCheck;
                            }
                        } else if (isUpdateFile && !TextUtils.isEmpty(mFilePathLastCheck)) {
                            binaryFilePath = mFilePathLastCheck;
                        }
                        // Reports through the same listener FwUpdateSynaptics would call, so
                        // callers see one result path whether the answer came from cache or
                        // server.
                        synapticsListener.onUpdateAvailable(isUpdateFile);
                    } else if (fwUpdateSynaptics != null) {
                        fwUpdateSynaptics.requestCheckFwUpdateAvailable();
                    }
                }

                // The check connection is closed and cleared here; startFirmwareUpdate opens a new
                // one with connect().
                SLog.logInfo("SynapticsConnection", "disConnect");
                connectionManager.getUsbConnection().close();
                connectionManager.setUsbConnection(null);
            }
            SLog.logInfo(TAG, "onConnected()");
            return true;
        }

        @Override
        public void onDisconnected() {
            connectionManager.destroyConnection();
        }
    };
    final FwUpdateSynaptics.FwUpdaterSynapticsListener synapticsListener = new FwUpdateSynaptics.FwUpdaterSynapticsListener() {
        @Override
        public String getCurrentVersion() {
            // Falls back to reading the version here when isConnectionReady has not yet set it.
            if (TextUtils.isEmpty(firmwareVersion) && firmwareUpdate != null && firmwareUpdate.g() != null) {
                firmwareVersion = firmwareUpdate.g().d;
            }
            return firmwareVersion;
        }

        @Override
        public void onUpdateAvailable(boolean isAvailable) {
            SLog.logInfo(TAG, "isFotaAvailable: " + isAvailable);
            processListener.onResult(isAvailable);
        }

        @Override
        public void onDownloadFailed(boolean downloadRequested) {
            // A failure after an explicit download request becomes error 5 for the process
            // listener; otherwise the FOTA service is just stopped.
            if (downloadRequested) {
                processListener.onError(5);
            } else {
                ServiceUtil.stopFotaService(context);
            }
        }

        @Override
        public void onDownloadCompleted(String path) {
            File[] fileList;
            File file = new File(path);
            // Keeps only files whose lower-cased name ends in ".hid", so "FW.HID" matches as well.
            fileList = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {  // 확장자가 .hid
                    return file.getName().toLowerCase(Locale.US).endsWith(SYNAPTICS_LIB_FILE_TYPE);
                }
            });

            // When several files match, the last one listed wins; File.listFiles gives no
            // guaranteed order.
            for (File aFile : fileList) {
                binaryFilePath = aFile.getAbsolutePath();
            }
            // If nothing matched, binaryFilePath keeps its earlier value. Flashing starts whenever
            // that value is non-empty, and the path is saved so later connections can use the
            // cached check.
            if (binaryFilePath != null && binaryFilePath.length() > 0) {
                startFirmwareUpdate();
            }
            SLog.logInfo(TAG, "onDownloadFileCompleted: mBinaryFilePath : " + binaryFilePath);
            Util.putPreferenceString(context, "binary_file_path_last_check", binaryFilePath);
        }
    };
    /**
     * Volatile because updateRunnable writes it on the handler thread while the AsyncTask reads it
     * on its worker thread and the main thread.
     */
    private volatile int updateState;

    public SynapticsFotaManager(Context context, Intent intent) {
        SLog.logInfo(TAG, "SynapticsFotaManager()");
        this.context = context;
        this.intent = intent;
        // The device and the "pid" extra (default -1) come from the launching intent;
        // startFirmwareUpdate reads the device from it again later.
        this.usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        connectionManager = new SynapticsConnectionManager(context, usbDevice, usbManager);
        connectionManager.setOnConnectionListener(connectionListener);
        pid = intent.getIntExtra("pid", -1);
        firmwareUpdate = connectionManager.getFirmwareUpdate();
        // The listener is taken from the default event handler and cast, so that handler must
        // implement IFotaProcessListener.
        processListener = (IFotaProcessListener) EventHandlerManager.getInstance().getDefaultHandler().listener;

        // HandlerThread
        handlerThread = new HandlerThread("UpdateFirmware");
        // The thread must be started before getLooper, which waits for the looper to exist; the
        // Handler then runs updateRunnable off the main thread.
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);

        fwUpdateSynaptics = new FwUpdateSynaptics();
        fwUpdateSynaptics.setListener(synapticsListener);
        fwUpdateSynaptics.setContext(context);
        updateState = STATE_DEFAULT;
    }

    @Override
    public void downloadFirmware() {
        SLog.logInfo(TAG, "downloadFirmware(): start_fota");
        // Starts FotaService in the foreground with the "start_fota" action, or reports error 4
        // without a network.
        if (Util.isNetworkAvailable(context)) {
            Intent fotaIntent = new Intent(context, FotaService.class);
            fotaIntent.setAction("start_fota");
            context.startForegroundService(fotaIntent);
        } else {
            processListener.onError(4);
        }
    }

    @Override
    public void startFota(Intent intent) {
        SLog.logInfo(TAG, "startFota()");
        // Set before anything else so connection callbacks during download or flashing skip the
        // availability check.
        fotaStarted = true;
        // With no known path, progress is reset to 0, old firmware files are cleared and a
        // download is requested; onDownloadCompleted later calls startFirmwareUpdate. Nothing
        // happens if processListener is null.
        if (binaryFilePath == null || binaryFilePath.length() == 0) {
            if (processListener != null) {
                processListener.onProgress(0);
                FwUpdaterUtil.clearFirmwareFiles(context);
                fwUpdateSynaptics.requestDownloadFileFromServer();
            }
        } else {
            startFirmwareUpdate();
        }
    }

    @Override
    public void stopFota() {
        SLog.logInfo(TAG, "stopFota()");
        fotaStarted = false;
        processListener.onDestroyFota();
        connectionManager.destroyConnection();
        usbDevice = null;
        // quitSafely lets messages already due, such as a posted flash, finish before the looper
        // stops.
        handlerThread.quitSafely();
        if (fwUpdateSynaptics != null) {
            // Only a download helper that is still running is cancelled and dropped.
            if (fwUpdateSynaptics.getFwUpdateHelper() != null && fwUpdateSynaptics.getFwUpdateHelper().getStatus() == AsyncTask.Status.RUNNING) {
                SLog.logInfo("FwUpdateSynaptics", "mFwUpdateHelper is RUNNING. It should be cancel");
                fwUpdateSynaptics.getFwUpdateHelper().cancel(true);
                fwUpdateSynaptics.setFwUpdateHelper(null);
            }
        }
    }

    @Override
    public boolean connectDevice(){
        SLog.logInfo(TAG, "connectDevice()");
        fotaStarted = false;

        // With usbDevice cleared by stopFota, this returns false without attempting a connection.
        return usbDevice != null && connectionManager.connect();
    }
    @Override
    public boolean hasSupportedDevice() {
        return ConnectionUtil.hasSupportedDevice(connectionManager.getContext());
    }

    public void startFirmwareUpdate() {
        processListener.onProgress(FOTA_PROGRESS_SW_UPDATE_START);
        // The device is read from the intent again because stopFota may have set usbDevice to
        // null.
        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        connectionManager.setUsbDevice(usbDevice);
        boolean isConnected = connectionManager.connect();
        SLog.logInfo(TAG, "mUsbConnectionManager mUsbConnectionManager.connect(): " + isConnected);

        // updateState must be UPDATING before the task starts, or the polling loop would exit at
        // once. removeCallbacks keeps only one flash queued on the handler thread.
        if (isConnected) {
            updateState = STATE_UPDATING;
            new UpdateFwAsyncTask().execute();
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        } else {
            processListener.onError(3);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class UpdateFwAsyncTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            SLog.logInfo(TAG, "onPreExecute: ");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            SLog.logInfo(TAG, "doInBackground: ");
                try {
                    int percent = 0;
                    // The loop ends when percent leaves 0..99 (for example 100 or a negative
                    // value) or when updateRunnable moves the state off UPDATING. It sleeps first,
                    // so the first reading comes after 300 ms.
                    while (percent >= 0 && percent <= 99) {
                        if(updateState != STATE_UPDATING) {
                            break;
                        }
                        Thread.sleep(UPDATE_SLEEP_INTERVAL);
                        percent = firmwareUpdate.h();
                        publishProgress(percent);
                    }
                    // A normal loop exit returns 1, and an interruption returns null;
                    // onPostExecute does not read this result.
                    return 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Device progress is scaled to 90 and offset by 10. For example, 50 gives 45 + 10 =
            // 55, 100 gives 100, and 33 gives 29.7, truncated to 29, so 39.
            double progress = values[0] * 0.9;    //only 90% progress
            processListener.onProgress((int) progress + FOTA_PROGRESS_SW_UPDATE_START);
        }

        @Override
        protected void onPostExecute(Integer result) {
            SLog.logInfo(TAG, "onPostExecute: ");
            // Runs on the main thread; the current updateState is stored in the application only
            // when firmwareUpdate.d() returns true.
            if (firmwareUpdate != null) {
                boolean isDeviceReset = firmwareUpdate.d();
                SLog.logInfo(TAG, "deviceReset () : " + isDeviceReset);
                if (isDeviceReset) {
                    ((FotaApplication)context.getApplicationContext()).setFotaStatus(updateState); // save fota state in application
                }
            }
            // Only COMPLETED and FAILED lead to a callback; completion is reported 300 ms later
            // through a Handler on the main looper, and failure at once as error 0.
            if (updateState == STATE_COMPLETED) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        processListener.onFinished();
                    }
                }, 300);
            } else if (updateState == STATE_FAILED) {
                processListener.onError(0);
            }
        }
    }

    final Runnable updateRunnable = new Runnable() {
        public void run() {
            // Runs on the handler thread and fetches firmwareUpdate again, so the poller reads the
            // same instance; a null result reports error 2 and leaves updateState unchanged.
            firmwareUpdate = connectionManager.getFirmwareUpdate();
            if (firmwareUpdate == null) {
                processListener.onError(2);
            } else {
                // Blocks this thread until FirmwareUpdate.f returns; 0 marks the update completed,
                // and any other value marks it failed.
                int updateRtr = FirmwareUpdate.f(binaryFilePath);

                SLog.logInfo(TAG, "updateFirmware: updateRtr: " + updateRtr);
                if (updateRtr == 0) {  // update 성공
                    updateState = STATE_COMPLETED;
                } else {
                    updateState = STATE_FAILED;
                }
            }
        }
    };
}
