/*
 * Wraps an FwUpdateHelper background task and routes its callbacks to a FwUpdaterRealtekListener.
 * Update availability is decided by comparing versions as whole integers. Only the helper setup
 * lives here. mContext must be assigned before initUpdateHelper runs, and the helper it leaves in
 * mFwUpdateHelper is not executed by this class. The current version is cached and filled from the
 * listener on the first check that finds it empty.
 */
package com.samsung.android.app.earphonetypec.feature.fota.realtek;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdateHelper;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdaterBase;

public class FwUpdateRealtek implements FwUpdaterBase {
    private static final String TAG = "FwUpdateRealtek";
    public Context mContext = null;
    public FwUpdaterRealtekListener mListener = null;
    public FwUpdateHelper mFwUpdateHelper = null;
    /**
     * An assigned value takes precedence over the listener's getCurrentVersion.
     */
    public String currentVersion = null;

    /**
     * Discards any previous helper, cancelling it if it is still running, because an AsyncTask
     * can't be executed twice. It then attaches callbacks that store results through this object's
     * fields.
     */
    public final void initUpdateHelper() {
        if (mFwUpdateHelper != null) {
            SLog.logInfo(TAG, "mFwUpdateHelper is: " + mFwUpdateHelper.getStatus());
            if (mFwUpdateHelper.getStatus() == AsyncTask.Status.RUNNING) {
                SLog.logInfo(TAG, "mFwUpdateHelper is RUNNING. It should be initialize");
                mFwUpdateHelper.cancel(true);
                mFwUpdateHelper = null;
            }
        } else {
            SLog.logInfo(TAG, "mFwUpdateHelper is null");
        }

        String directoryPath = mContext.getDir("earphonefw", Context.MODE_PRIVATE).getAbsolutePath();
        mFwUpdateHelper = new FwUpdateHelper(directoryPath);
        mFwUpdateHelper.listener = new FwUpdateHelper.DownloadListener() {
            @Override
            public void onVersionChecked(String version) {
                if(mListener != null) {
                    if (currentVersion == null || currentVersion.length() == 0) {
                        // The value stays cached for later checks.
                        currentVersion = mListener.getCurrentVersion();
                    }
                }
                SLog.logInfo(TAG, "onVersionChecked : Current version :" + currentVersion + "  Server version : " + version);
                // An update is always offered while the test folder exists
                boolean isUpdateAvailable = true;
                if (!Util.isFolderExist("/storage/emulated/0/test_ctype_earphone_fota/")) {
                    if (currentVersion != null && version != null) {
                        try {
                            // Both versions must be plain integers. For example, current "12"
                            // against server "13" offers an update; "13" against "13" does not;
                            // and "12a" throws, which also yields no update.
                            int currVer = Integer.parseInt(currentVersion);
                            int servVer = Integer.parseInt(version);
                            if (currVer >= servVer) {
                                isUpdateAvailable = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isUpdateAvailable = false;
                        }
                    } else {
                        // Without both versions, no update is offered.
                        isUpdateAvailable = false;
                    }
                }
                if (mListener != null) {
                    mListener.onUpdateAvailable(isUpdateAvailable);
                }
            }

            @Override
            public void onDownloaded(String path) {
                if (mListener != null) {
                    mListener.onDownloadCompleted(path);
                }
            }

            @Override
            public void onFailed(int cause, boolean downloadRequested) {
                // Other causes are dropped without notifying the listener.
                if (cause == 0 && mListener != null) {
                    mListener.onDownloadFailed(downloadRequested);
                }
            }
        };
    }

    /**
     * Supplies the current version on demand and receives the check and download outcomes.
     */
    public interface FwUpdaterRealtekListener {
        void onDownloadCompleted(String path);
        void onUpdateAvailable(boolean updateAvail);
        void onDownloadFailed(boolean downloadRequested);
        String getCurrentVersion();
    }
}
