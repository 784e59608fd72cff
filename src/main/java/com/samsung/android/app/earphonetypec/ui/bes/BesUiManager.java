/*
 * Builds the BES UI side: a FotaProcessListener whose onReady runs a reconnect-timeout timer,
 * wired to a BesUiEventHandler registered with EventHandlerManager, plus sendCommand to start the
 * service. onReady(true) restarts a 10-second Timer. If onReady(false) does not cancel it in time,
 * ReconnectTimeoutTask posts the failure notification and stops FotaService. That task writes this
 * manager's state, notificationId and notificationInfo, which are separate from the listener's
 * fields of the same names.
 */
package com.samsung.android.app.earphonetypec.ui.bes;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.eventhandler.EventHandlerManager;
import com.samsung.android.app.earphonetypec.notification.NotificationInfo;
import com.samsung.android.app.earphonetypec.service.ServiceUtil;
import com.samsung.android.app.earphonetypec.ui.BesUIManager;
import com.samsung.android.app.earphonetypec.ui.FotaProcessListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * BES IC 의 UI Manager 클래스
 */
public class BesUiManager implements BesUIManager {
    public final Context context;

    public int state = 0;
    public int notificationId = 87566;
    /**
     * onReady replaces these on the caller's thread, and ReconnectTimeoutTask clears
     * reconnectTimer on the timer thread.
     */
    public TimerTask reconnectTask = null;
    public Timer reconnectTimer = null;
    public NotificationInfo notificationInfo;

    /**
     * BesUiManager 생성자
     *
     * @param context context
     */
    public BesUiManager(Context context) {
        FotaProcessListener listener = new FotaProcessListener() {
            @Override
            public final void onReady(boolean connectionResult) {
                SLog.logInfo("UiManager", "onStart : " + connectionResult);

                if (connectionResult) {
                    // true 이면 재접속 대기 타이머를 새로 시작한다.
                    SLog.logInfo("UiManager", "Start Wait Reconnect Timer");
                    // Cancelling the old Timer first makes repeated onReady(true) calls restart
                    // the countdown instead of stacking timeouts.
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    reconnectTask = new ReconnectTimeoutTask(BesUiManager.this);
                    reconnectTimer = new Timer();
                    reconnectTimer.schedule(reconnectTask, 10000);
                } else {
                    // false 이면 재접속 대기 타이머를 정리한다.
                    SLog.logInfo("UiManager", "Stop Wait Reconnect Timer");
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                }
            }
        };
        BesUiEventHandler handler = new BesUiEventHandler();
        this.context = context;

        // The listener gets its context before registration, so events the handler delivers can
        // already read resources.
        handler.listener = listener;
        listener.context = context;

        // UI에서 전되되는 fota 관련 이벤트를 처리할 수 있도록 eventhandler에 등록한다.
        EventHandlerManager.getInstance().registerHandler(handler);
    }

    @Override
    public final void sendCommand(final String action, @Nullable final Intent intent) {
        // Fota에서 필요한 UI 처리 커멘드를 처리하는 부분
        ServiceUtil.startServiceWithAction(context, action, intent, 0);
    }
}
