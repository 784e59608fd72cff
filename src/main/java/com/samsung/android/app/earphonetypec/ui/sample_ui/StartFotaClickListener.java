/*
 * Sends START_FOTA with no intent through the activity's uiManager, read at click time, so
 * SampleUiManager builds a fresh FotaService intent.
 */
package com.samsung.android.app.earphonetypec.ui.sample_ui;

import android.view.View;

class StartFotaClickListener implements View.OnClickListener {
        public final FotaSamplerActivity activity;

        public StartFotaClickListener(FotaSamplerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            activity.uiManager.sendCommand(SampleUiManager.START_FOTA, null);
        }
    }
