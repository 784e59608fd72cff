package com.samsung.android.app.earphonetypec.ui.bes;

import android.os.Message;

import com.samsung.android.app.earphonetypec.eventhandler.uievent.FotaUiEventHandler;

/**
 * Bes Uimanager에서 발생하는 UI 에벤트를 처리하기 위한 핸들러 클래스
 */
class BesUiEventHandler extends FotaUiEventHandler {
    /**
     * Adds nothing to FotaUiEventHandler. Every message goes to the base handling.
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
