/*
 * Wires a plain FotaProcessListener, whose onReady does nothing, to a RealtekUiEventHandler and
 * registers it, so unlike BesUiManager there is no reconnect timer. sendCommand forwards to
 * ServiceUtil.startServiceWithAction.
 */
package com.samsung.android.app.earphonetypec.ui.realtek;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.eventhandler.EventHandlerManager;
import com.samsung.android.app.earphonetypec.service.ServiceUtil;
import com.samsung.android.app.earphonetypec.ui.FotaProcessListener;
import com.samsung.android.app.earphonetypec.ui.IUiManager;

/**
 * Realtek IC 용 UiManager 클래스
 */
public class RealtekUiManager implements IUiManager {
    public final Context context;

    /**
     * Realtek UIManager 생성자
     *
     * @param context context
     */
    public RealtekUiManager(Context context) {
        FotaProcessListener listener = new FotaProcessListener();
        RealtekUiEventHandler handler = new RealtekUiEventHandler();

        SLog.logInfo("RealtekUiManager", "RealtekUiManager () ");

        this.context = context;

        // The context is set on the listener before registration, so callbacks delivered through
        // the handler can read resources.
        handler.listener = listener;
        listener.context = context;

        // UI에서 전되되는 fota 관련 이벤트를 처리할 수 있도록 eventhandler에 등록한다.
        EventHandlerManager.getInstance().registerHandler(handler);
    }

    @Override
    public final void sendCommand(String action, Intent intent) {
        // Passes 2 where BesUiManager passes 0.
        ServiceUtil.startServiceWithAction(context, action, intent, 2);

    }
}
