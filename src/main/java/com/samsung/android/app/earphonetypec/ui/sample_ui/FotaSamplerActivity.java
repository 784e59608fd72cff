/*
 * Test screen with two buttons that send commands through a SampleUiManager: one sends
 * START_FOTA_SERVICE and the other START_FOTA.
 */
package com.samsung.android.app.earphonetypec.ui.sample_ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import com.samsung.android.app.earphonetypec.R;

/**
 * SampleUiManager 를 통해 FotaService 로 command 를 보내 테스트하기 위한 Activity
 */
public class FotaSamplerActivity extends Activity {
    public SampleUiManager uiManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sample_fota);

        Context applicationContext = this.getApplicationContext();
        SampleUiManager manager = new SampleUiManager();
        new SampleFotaProcessListener(manager);
        // Must be set before any click, because sendCommand builds the FotaService intent with
        // this context and starts it.
        manager.context = applicationContext;
        // The click listeners read this field when clicked, not when created, and it is set before
        // they are attached.
        uiManager = manager;
        Button serviceButton = findViewById(R.id.startfota_service);
        serviceButton.setOnClickListener(new StartFotaServiceClickListener(this));
        Button controlButton = findViewById(R.id.startfota_control);
        controlButton.setOnClickListener(new StartFotaClickListener(this));
    }
}
