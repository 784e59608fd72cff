package com.samsung.android.app.earphonetypec.ui.realtek;

import android.os.Message;

import com.samsung.android.app.earphonetypec.eventhandler.uievent.FotaUiEventHandler;

/**
 * Realtek 에서 발생하는 UI 에벤트를 처리하기 위한 핸들러 클래스
 */
class RealtekUiEventHandler extends FotaUiEventHandler {
    /**
     * Adds nothing to FotaUiEventHandler. Every message is handled by the base class.
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
