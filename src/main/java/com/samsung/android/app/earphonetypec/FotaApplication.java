package com.samsung.android.app.earphonetypec;

import android.app.Application;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.ui.IUiManager;

/**
 * Application subclass that publishes itself through a static field and holds the current FOTA
 * status, UI manager and the attached earphone's product id.
 */
public class FotaApplication extends Application {

    public static FotaApplication instance;

    public int fotaStatus;

    public IUiManager uiManager;

    public int productId;

    public FotaApplication() {
        // Set at construction, so instance is non-null once the platform has created the
        // application object.
        instance = this;
    }

    public final int getFotaStatus() {
        SLog.logInfo(TAG, "getFotaStatus () : " + this.fotaStatus);
        return this.fotaStatus;
    }

    public final IUiManager getUiManager() {
        return this.uiManager;
    }

    public final void setFotaStatus(int status) {
        SLog.logInfo(TAG, "setFotaStatus () : " + status);
        this.fotaStatus = status;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Every process start begins at FOTA_IDLE (0); the status is not stored anywhere that
        // outlives the process.
        this.fotaStatus = FOTA_IDLE;
    }

    private static final int FOTA_IDLE = 0;

    private static final String TAG = "FotaApplication";
}
