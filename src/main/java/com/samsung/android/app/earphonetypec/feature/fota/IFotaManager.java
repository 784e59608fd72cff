package com.samsung.android.app.earphonetypec.feature.fota;

import android.content.Intent;

import com.samsung.android.app.earphonetypec.eventhandler.base.IBaseEventListener;

public interface IFotaManager {
    void handleIntent(Intent intent);

    void start();

    void cancel();

    boolean isInProgress();

    boolean isFinished();

    public interface IFotaProcessListener  extends IBaseEventListener {
        void onReady(boolean granted);

        void onStart();
        void onProgress(int progress);
        void onResult(boolean success);
        void onError(int errorCode);
        void onFinished();
    }
}
