/*
 * Contract for a firmware update manager: start from an Intent, download, stop, connect a device
 * and check for a supported one, plus a listener for readiness, progress, result, errors and
 * finish.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

import android.content.Intent;

import com.samsung.android.app.earphonetypec.eventhandler.base.IBaseEventListener;

public interface IFotaManager {
    void startFota(Intent intent);

    void downloadFirmware();

    void stopFota();

    boolean connectDevice();

    boolean hasSupportedDevice();

    public interface IFotaProcessListener  extends IBaseEventListener {
        void onReady(boolean granted);

        void onDestroyFota();
        void onProgress(int progress);
        void onResult(boolean success);
        void onError(int errorCode);
        void onFinished();
    }
}
