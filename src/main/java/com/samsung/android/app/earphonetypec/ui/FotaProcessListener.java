/*
 * Turns FOTA callbacks into status-bar notifications, a toast, and starting or stopping
 * FotaService. onResult(true) posts the update-available notification and starts FotaService in
 * the foreground. onProgress replaces that notification, under the same id, with a progress bar.
 * onError and onFinished post their own notification under other ids and then stop the service.
 * The callbacks share the context, state, notificationId and notificationInfo fields, and
 * showNotification posts under whatever notificationId holds, so each caller sets that field
 * first. context must be assigned before any callback runs, because every callback except onReady
 * reads it.
 */
package com.samsung.android.app.earphonetypec.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.samsung.android.app.earphonetypec.R;
import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.feature.fota.IFotaManager;
import com.samsung.android.app.earphonetypec.notification.FotaNotificaionManager;
import com.samsung.android.app.earphonetypec.notification.NotificationInfo;
import com.samsung.android.app.earphonetypec.service.FotaService;
import com.samsung.android.app.earphonetypec.service.ServiceUtil;

/**
 * IC 별로 필요한 UI 처리를 위한 Listener
 */
public class FotaProcessListener implements IFotaManager.IFotaProcessListener {
    /**
     * Assigned by BesUiManager and RealtekUiManager right after construction; used to get
     * resources, post notifications and start or stop the service.
     */
    public Context context;

    public NotificationInfo notificationInfo;
    /**
     * Last state handed to showNotification: onResult sets 1, onError 4 or 5, and onFinished 3,
     * while onProgress passes 2 directly without storing it.
     */
    public int state = 0;
    /**
     * 87566 is shared by the available and progress notifications and by onDestroyFota's cancel,
     * so each replaces or removes the other; onError uses 88764 and onFinished 88765, so those
     * post alongside it.
     */
    public int notificationId = 87566;

    @Override
    public void onReady(boolean connectionResult) {
        // only used by BES FotaProcessListener
    }

    @Override
    public final void onResult(boolean bFotaAvailable) {
        SLog.logInfo("UiManager", "onFotaAvailable : " + bFotaAvailable);

        // When false, no notification is posted and the service is only stopped.
        if (bFotaAvailable) {
            this.state = 1;
            // Reset because an earlier onError or onFinished may have left 88764 or 88765 in the
            // field, and showNotification posts under whatever the field holds.
            this.notificationId = 87566;
            this.notificationInfo = new NotificationInfo();
            this.notificationInfo.title = context.getResources().getString(R.string.notification_title_firmware_update_available);
            this.notificationInfo.text = context.getResources().getString(R.string.notification_desc_firmware_update_available);
            this.notificationInfo.subText = "download_mode";

            showNotification(state, notificationInfo);

            // Start FotaService in download mode.
            Intent startIntent = new Intent(context, FotaService.class);
            // The subText doubles as the intent action, so the service receives "download_mode";
            // Android requires a service started with startForegroundService to call
            // startForeground soon after.
            startIntent.setAction(notificationInfo.subText);
            context.startForegroundService(startIntent);
        } else {
            ServiceUtil.stopFotaService(context);
        }
    }

    @Override
    public final void onDestroyFota() {
        SLog.logInfo("UiManager", "onDestroyFota()");

        SLog.logInfo("FotaNotificaionManager", "destroyNotification() id :87566");
        // Removes only the 87566 notification (available or progress); failure and finished
        // notifications under 88764 and 88765 stay.
        FotaNotificaionManager.createNotificationChannel(context).cancel(87566);
    }

    @Override
    public final void onProgress(int value) {
        SLog.logInfo("UiManager", "onProgress rate : " + value);

        // Update Notification
        this.notificationInfo = new NotificationInfo();
        // A fresh NotificationInfo is built on every call, and state 2 is passed directly without
        // changing the state field.
        this.notificationInfo.title = context.getResources().getString(R.string.notification_title_firmware_updating);
        this.notificationInfo.text = context.getResources().getString(R.string.notification_desc_firmware_updating);

        NotificationCompat.Builder notificationBuilder = FotaNotificaionManager.createNotification(context, 2, notificationInfo);
        NotificationManager notificationManager = FotaNotificaionManager.createNotificationChannel(context);

        // Display Notification Progress
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        // Determinate bar out of 100, so value acts as a percentage: onProgress(40) fills the bar
        // to 40 of 100.
        notificationBuilder.setProgress(100, value, false);
        // Posted directly under 87566 rather than through showNotification, so it replaces the
        // update-available notification whatever notificationId currently holds.
        notificationManager.notify(87566, notificationBuilder.build());
    }

    @Override
    public final void onError(int errorType) {
        SLog.logError("UiManager", "onError : " + errorType);

        // Error 4 clears every notification this app has posted and shows a toast instead; error 5
        // posts the download-failed text; any other code posts the generic update-failed text.
        if (errorType == 4) {
            // 알림창 삭제
            SLog.logInfo("FotaNotificaionManager", "destroyNotificationAll()");
            FotaNotificaionManager.createNotificationChannel(context).cancelAll();

            // 토스트창 띄우기
            String noti;
            // The text differs on devices reporting the tablet system feature; both strings are
            // formatted with 15 as their argument.
            if (context.getPackageManager() != null && context.getPackageManager().hasSystemFeature("com.samsung.feature.device_category_tablet")) {
                noti = context.getResources().getString(R.string.battery_low_tablet, 15);
            } else {
                noti = context.getResources().getString(R.string.battery_low_phone, 15);
            }
            Toast.makeText(context, noti, Toast.LENGTH_LONG).show();
        } else if (errorType != 5) {
            // The failure notification goes under 88764, apart from the 87566 progress
            // notification, which is not cancelled here.
            state = 4;
            notificationId = 88764;

            notificationInfo = new NotificationInfo();
            notificationInfo.title = context.getResources().getString(R.string.notification_title_firmware_update_failed);
            notificationInfo.text = context.getResources().getString(R.string.notification_desc_firmware_update_failed);

            showNotification(state, notificationInfo);
        } else {
            state = 5;
            // Same id as the other failures, so a later failure of either kind replaces this one.
            notificationId = 88764;

            notificationInfo = new NotificationInfo();
            notificationInfo.title = context.getResources().getString(R.string.notification_title_firmware_update);
            notificationInfo.text = context.getResources().getString(R.string.notification_desc_download_failed);

            showNotification(state, notificationInfo);
        }

        // Reached from every error branch, including the toast-only case for error 4.
        ServiceUtil.stopFotaService(context);
    }

    @Override
    public final void onFinished() {
        SLog.logInfo("UiManager", "onEnd : " + true);

        state = 3;
        // 88765 keeps the finished notification apart from both the progress (87566) and failure
        // (88764) notifications.
        notificationId = 88765;

        notificationInfo = new NotificationInfo();
        notificationInfo.title = context.getResources().getString(R.string.notification_title_firmware_update);
        notificationInfo.text = context.getResources().getString(R.string.notification_desc_firmware_update_finished);

        showNotification(state, notificationInfo);

        ServiceUtil.stopFotaService(context);
    }

    /**
     * 다운로드 상태 보여주기
     *
     * @param notiState FOTA 앱의 상태
     * @param info      NotificationInfo 인스턴스
     */
    public final void showNotification(int notiState, NotificationInfo info) {
        if (context == null) {
            return;
        }
        NotificationCompat.Builder builder = FotaNotificaionManager.createNotification(context, notiState, info);
        NotificationManager notificationManager = FotaNotificaionManager.createNotificationChannel(context);

        // The id comes from the notificationId field, not from a parameter, so callers must set
        // that field before calling.
        notificationManager.notify(notificationId, builder.build());
    }
}
