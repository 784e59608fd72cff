/*
 * Checks whether the server offers newer earphone firmware and downloads it through an
 * FwUpdateHelper background task, reporting to a FwUpdaterSynapticsListener. Callers set the
 * context and listener first. Each request then rebuilds the helper via initUpdateHelper, sets
 * request type 1 for the availability check or 2 for the download, and executes it. Versions are
 * compared as dot-separated integer components, and the cached current version is filled from the
 * listener when none was set.
 */
package com.samsung.android.app.earphonetypec.feature.fota.synaptics;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdateHelper;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdaterBase;

public class FwUpdateSynaptics implements FwUpdaterBase {
    private static final String TAG = "FwUpdateSynaptics";
    public Context mContext = null;
    public FwUpdaterSynapticsListener mListener = null;
    public FwUpdateHelper mFwUpdateHelper = null;
    /**
     * A value set through setCurrentVersion takes precedence. When it is null or empty at check
     * time, it is taken from the listener and kept.
     */
    public String currentVersion = null;

    /**
     * Creates a fresh helper per request, since an AsyncTask can run only once, and cancels one
     * that is still running so two tasks never overlap. mContext must be set beforehand for
     * getDir.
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
                        currentVersion = mListener.getCurrentVersion();
                    }
                }
                SLog.logInfo(TAG, "onVersionChecked : Current version :" + currentVersion + "  Server version : " + version);
                // An update is always offered while the test folder exists
                boolean isUpdateAvailable = true;
                if (!Util.isFolderExist("/storage/emulated/0/test_ctype_earphone_fota/")) {
                    // Only a strictly newer server version counts as an update
                    isUpdateAvailable = false;
                    if (currentVersion != null && version != null) {
                        try {
                            // Compares component by component; the first difference decides. For
                            // example, "1.2.3" against "1.10" compares 1=1, then 2<10, and offers
                            // an update, while "2.0" against "1.9" stops at 2>1 with none.
                            String[] stringCurrVer = currentVersion.split("\\.");
                            String[] stringServVer = version.split("\\.");
                            // Only the shared length is compared, so "1.2" against "1.2.1" matches
                            // throughout and offers no update.
                            int minVer = stringCurrVer.length > stringServVer.length? stringServVer.length : stringCurrVer.length;
                            for (int i = 0; i < minVer; i++) {
                                int currVer = Integer.valueOf(stringCurrVer[i]);
                                int servVer = Integer.valueOf(stringServVer[i]);
                                if (currVer < servVer) {
                                    isUpdateAvailable = true;
                                    break;
                                } else if (currVer > servVer) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
                // Only cause 0 is reported to the listener as a download failure.
                if (cause == 0) {
                    mListener.onDownloadFailed(downloadRequested);
                }
            }
        };
    }

    public final void setListener(FwUpdaterSynapticsListener listener) {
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
     * A helper set here is replaced by the next request's initUpdateHelper.
     */
    public final void setFwUpdateHelper(FwUpdateHelper helper) {
        mFwUpdateHelper = helper;
    }

    /**
     * A check started while a download is running cancels that download, because the helper is
     * rebuilt.
     */
    public final void requestCheckFwUpdateAvailable() {
        SLog.logInfo(TAG, "requestCheckFwUpdateAvailable");
        initUpdateHelper();
        mFwUpdateHelper.requestType = 1;
        mFwUpdateHelper.execute();
    }

    /**
     * Uses request type 2 on a fresh helper, cancelling any running check or download first.
     */
    public final void requestDownloadFileFromServer() {
        SLog.logInfo(TAG, "requestDownloadFileFromServer");
        initUpdateHelper();
        mFwUpdateHelper.requestType = 2;
        mFwUpdateHelper.execute();
    }

    /**
     * getCurrentVersion is consulted only when no version has been set on the updater.
     */
    public interface FwUpdaterSynapticsListener {
        void onDownloadCompleted(String path);
        void onUpdateAvailable(boolean updateAvail);
        void onDownloadFailed(boolean downloadRequested);
        String getCurrentVersion();
    }
}
