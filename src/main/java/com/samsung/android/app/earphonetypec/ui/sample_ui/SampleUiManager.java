/*
 * Sends test commands by starting FotaService in the foreground with the given action; the two
 * constants are the actions the sample buttons send.
 */
package com.samsung.android.app.earphonetypec.ui.sample_ui;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.samsung.android.app.earphonetypec.feature.fota.IFotaManager;
import com.samsung.android.app.earphonetypec.service.FotaService;
import com.samsung.android.app.earphonetypec.ui.SampleUIManagerInterface;

public class SampleUiManager implements SampleUIManagerInterface {
    public Context context;

    //Start FOTA_SERVICE
    static final String START_FOTA_SERVICE = "start_fota_service";

    //Start FOTA
    static final String START_FOTA = "start_fota";


    public IFotaManager.IFotaProcessListener processListener;

    // Start FotaService with the given action.
    @Override
    public final void sendCommand(final String action, @Nullable final Intent intent) {
        //For Test
        Intent i = (intent != null) ? intent : new Intent(context, FotaService.class);
        // A caller's intent is reused with its action overwritten; with null, a fresh FotaService
        // intent is built.
        i.setAction(action);
        // Category -1 here, unlike the 0 and 2 the BES and Realtek managers pass.
        i.putExtra("category", -1);
        context.startForegroundService(i);
    }
}
