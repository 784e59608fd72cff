package com.samsung.android.app.earphonetypec.ui.bes;

import android.os.Looper;

import com.samsung.android.app.earphonetypec.service.ServiceUtil;

/**
 * 재접속 실패시 동작을 위한 Runnable
 */
class ReconnectTimeoutRunnable implements Runnable {
    public final ReconnectTimeoutTask task;

    /**
     * 생성자
     *
     * @param task Task param
     */
    public ReconnectTimeoutRunnable(ReconnectTimeoutTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // Runs on the looper that ReconnectTimeoutTask prepares and stops FotaService with the
        // manager's context, then quits that looper so the Timer thread goes on.
        ServiceUtil.stopFotaService(task.manager.context);
        Looper.myLooper().quit();
    }
}
