package com.samsung.android.app.earphonetypec.ui.bes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.samsung.android.app.earphonetypec.R;
import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.notification.FotaNotificaionManager;
import com.samsung.android.app.earphonetypec.notification.NotificationInfo;

import java.util.TimerTask;

/**
 * 재접속 대기 시간이 지나면 오류 알림을 띄우고 서비스를 종료하기 위한 Task
 */
class ReconnectTimeoutTask extends TimerTask {
    public final BesUiManager manager;

    /**
     * 생성자
     *
     * @param besUiManager BesUimanager
     */
    public ReconnectTimeoutTask(BesUiManager besUiManager) {
        manager = besUiManager;
    }

    /**
     * Runs on the Timer thread 10 s after onReady(true), unless onReady cancels it first.
     */
    @Override
    public final void run() {
        SLog.logInfo("UiManager", "Reconnect Timed out");

        // Same state 4, id 88764 and strings as the generic error branch of
        // FotaProcessListener.onError.
        manager.state = 4;
        manager.notificationId = 88764;

        manager.notificationInfo = new NotificationInfo();
        manager.notificationInfo.title = manager.context.getResources().getString(R.string.notification_title_firmware_update_failed);
        manager.notificationInfo.text = manager.context.getResources().getString(R.string.notification_desc_firmware_update_failed);

        // 오류 알림을 띄운다.
        int state = manager.state;
        NotificationInfo info = manager.notificationInfo;
        Context context = manager.context;
        if (context != null) {
            NotificationCompat.Builder builder = FotaNotificaionManager.createNotification(context, state, info);
            FotaNotificaionManager.createNotificationChannel(context).notify(manager.notificationId, builder.build());
        }

        // Drops the fired timer, so the next onReady has nothing to cancel. A timer that onReady
        // has already put in its place stays.
        if (manager.reconnectTask == this) {
            manager.reconnectTimer = null;
        }

        // Handler() with no arguments needs a Looper on the current thread, and the Timer thread
        // has none. loop() returns when ReconnectTimeoutRunnable quits that looper.
        Looper.prepare();
        // FotaService를 종료한다.
        new Handler().post(new ReconnectTimeoutRunnable(this));
        Looper.loop();
    }
}
