/*
 * Hands each message to FotaUiEventHandler's handling; beyond reading the message code it adds
 * nothing of its own.
 */
package com.samsung.android.app.earphonetypec.ui.sample_ui;

import android.os.Message;

import com.samsung.android.app.earphonetypec.eventhandler.uievent.FotaUiEventHandler;

class SampleUiEventHandler extends FotaUiEventHandler {
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        int type = msg.what;
    }
}
