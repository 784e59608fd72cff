/*
 * Implements IFotaManager with no effect. Both device queries return false, telling callers that
 * no supported device is present and no connection was made, and the other operations simply
 * return.
 */
package com.samsung.android.app.earphonetypec.feature.fota.sample_ui;

import android.content.Intent;

import com.samsung.android.app.earphonetypec.feature.fota.IFotaManager;

/**
 * Sample implementation; every operation does nothing.
 */
public class SampleFotaManager implements IFotaManager {
    @Override
    public final void downloadFirmware() {
    }

    @Override
    public final void stopFota() {
    }

    @Override
    public final boolean connectDevice() {
        return false;
    }

    @Override
    public final boolean hasSupportedDevice() {
        return false;
    }

    @Override
    public final void startFota(Intent intent) {
    }
}
