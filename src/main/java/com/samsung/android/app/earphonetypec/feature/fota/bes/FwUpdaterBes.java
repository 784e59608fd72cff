/*
 * Checks whether the server offers newer earphone firmware and downloads it by running an
 * FwUpdateHelper background task, passing the results to a FwUpdaterBesListener. Callers set the
 * context and listener first. Each request then rebuilds the helper through initUpdateHelper, sets
 * its request type (1 for the availability check, 2 for the download) and executes it. The
 * helper's callbacks either compare versions or forward download outcomes. The cached current
 * version is shared between setCurrentVersion and the version check.
 */
package com.samsung.android.app.earphonetypec.feature.fota.bes;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdateHelper;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdaterBase;

public class FwUpdaterBes implements FwUpdaterBase {
    private static final String TAG = "FwUpdaterBes";
    public Context mContext = null;
    public FwUpdaterBesListener mListener = null;
    public FwUpdateHelper mFwUpdateHelper = null;
    /**
     * Cached earphone version. It is filled from the listener only when it is null or empty at
     * check time, so a value set here wins over the listener's.
     */
    public String currentVersion = null;

    /**
     * Builds a fresh helper for every request because an AsyncTask can be executed only once. A
     * running helper is cancelled first so two tasks never overlap. mContext must already be set,
     * since getDir is called on it.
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
                    // The fetched value stays cached, so later checks don't ask the listener
                    // again.
                    if (currentVersion == null || currentVersion.length() == 0) {
                        currentVersion = mListener.getCurrentVersion();
                    }
                }
                SLog.logInfo(TAG, "onVersionChecked : Current version :" + currentVersion + "  Server version : " + version);
                // An update is always offered while the test folder exists
                boolean isUpdateAvailable = true;
                if (!Util.isFolderExist("/storage/emulated/0/test_ctype_earphone_fota/")) {
                    if (currentVersion != null && version != null) {
                        try {
                            // Only the text before the first underscore is compared, as a float.
                            // For example, "1.5_x" against server "1.6" gives 1.5 < 1.6 and offers
                            // an update, while an equal or higher current version does not. Note
                            // that "1.10" reads as 1.1 and ranks below "1.9".
                            String currentVersionCut = currentVersion.split("_")[0];
                            float preVer = Float.valueOf(currentVersionCut);
                            float curVer = Float.valueOf(version);
                            SLog.logInfo(TAG, "onVersionChecked cut : Current version :" + preVer + "  Server version : " + curVer);
                            if (!(preVer < curVer)) {
                                isUpdateAvailable = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isUpdateAvailable = false;
                        }
                    } else {
                        // With either version missing, no update is offered.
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
                // Only cause 0 reaches the listener as a download failure; any other cause
                // produces no callback.
                if (cause == 0) {
                    mListener.onDownloadFailed(downloadRequested);
                }
            }
        };
    }

    public final void setFwUpdaterListener(FwUpdaterBesListener listener) {
        mListener = listener;
    }

    public final void setContext(Context context) {
        mContext = context;
    }

    public final void setCurrentVersion(String version) {
        currentVersion = version;
    }

    public final FwUpdateHelper getFwUpdateHelper() {
        return mFwUpdateHelper;
    }

    /**
     * A helper set here is replaced by the next request, because each request calls
     * initUpdateHelper.
     */
    public final void setFwUpdateHelper(FwUpdateHelper helper) {
        mFwUpdateHelper = helper;
    }

    /**
     * Issuing a check while a download is running cancels that download, since the helper is
     * rebuilt.
     */
    public final void requestCheckFwUpdateAvailable() {
        SLog.logInfo(TAG, "requestCheckFwUpdateAvailable");
        initUpdateHelper();
        mFwUpdateHelper.requestType = 1;
        mFwUpdateHelper.execute();
    }

    /**
     * Follows the same fresh-helper path as the check but with request type 2, so a running check
     * or download is cancelled first.
     */
    public final void downloadFileFromServer() {
        SLog.logInfo(TAG, "downloadFileFromServer");
        initUpdateHelper();
        mFwUpdateHelper.requestType = 2;
        mFwUpdateHelper.execute();
    }

    /**
     * getCurrentVersion is queried only when no version has been set on this updater.
     */
    public interface FwUpdaterBesListener {
        void onDownloadCompleted(String path);
        void onUpdateAvailable(boolean updateAvail);
        void onDownloadFailed(boolean downloadRequested);
        String getCurrentVersion();
    }
}
