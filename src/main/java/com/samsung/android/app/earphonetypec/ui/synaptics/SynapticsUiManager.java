/*
 * Connects the UI event path for Synaptics earphones. A new FotaUiEventHandler is given a
 * FotaProcessListener that carries the context, and the handler is registered with the
 * EventHandlerManager singleton. Each UI command is then forwarded as a service start through
 * ServiceUtil.
 */
package com.samsung.android.app.earphonetypec.ui.synaptics;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.eventhandler.EventHandlerManager;
import com.samsung.android.app.earphonetypec.eventhandler.uievent.FotaUiEventHandler;
import com.samsung.android.app.earphonetypec.service.ServiceUtil;
import com.samsung.android.app.earphonetypec.ui.FotaProcessListener;
import com.samsung.android.app.earphonetypec.ui.IUiManager;

/**
 * Synaptics IC 용 UiManager 클래스
 */
public class SynapticsUiManager implements IUiManager {
    public final Context context;

    public SynapticsUiManager(Context context) {
        FotaProcessListener listener = new FotaProcessListener();
        FotaUiEventHandler handler = new FotaUiEventHandler();

        SLog.logInfo("SynapticsUiManager", "SynapticsUiManager () ");

        this.context = context;

        // Both links are set before registration, so the handler already has a listener with a
        // context when it is registered.
        handler.listener = listener;
        listener.context = context;

        EventHandlerManager.getInstance().registerHandler(handler);
    }

    @Override
    public final void sendCommand(String action, Intent intent) {
        // Category 1 makes FotaService pick the Synaptics manager.
        ServiceUtil.startServiceWithAction(context, action, intent, 1);
    }
}
