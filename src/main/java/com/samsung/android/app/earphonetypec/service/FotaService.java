/*
 * Foreground service that runs one firmware update session for an attached earphone. onCreate
 * posts the start notification and enters the foreground. Each onStartCommand then acts on the
 * intent action: start_fota_service creates an IFotaManager chosen by category and model group and
 * connects it, and download_mode, start_fota, cancel_fota and detached_device drive that manager.
 * processAction records the last action taken, so an action equal to it is skipped. A 3.5-second
 * timer stops the service if handling a command hangs, and onDestroy stops the manager and resets
 * the application's update status and UI manager.
 */
package com.samsung.android.app.earphonetypec.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.common.EarphoneModelTable;
import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdaterUtil;
import com.samsung.android.app.earphonetypec.feature.fota.IFotaManager;
import com.samsung.android.app.earphonetypec.feature.fota.bes.BesFotaManager;
import com.samsung.android.app.earphonetypec.feature.fota.realtek.RealtekFotaManager;
import com.samsung.android.app.earphonetypec.feature.fota.sample_ui.SampleFotaManager;
import com.samsung.android.app.earphonetypec.feature.fota.synaptics.SynapticsFotaManager;
import com.samsung.android.app.earphonetypec.notification.FotaNotificaionManager;

import java.util.Timer;
import java.util.TimerTask;

public class FotaService extends Service {
    /**
     * Category 0 in createNotification reads only string resources, which lets onCreate pass a
     * null info.
     */
    public static final int defaultCategory = 0;

    private static final int MODEL_GROUP_BES = 0;
    private static final int MODEL_GROUP_SYNAPTICS = 1;
    private static final int MODEL_GROUP_REALTEK = 2;

    public Context context;
    public IFotaManager fotaManager;
    /**
     * Starts as "none" and is never reset. A guarded action is skipped only when it equals the
     * last one recorded, so start_fota after download_mode still runs.
     */
    public String processAction = "none";
    public TimerTask timeoutTask = null;
    public Timer timeoutTimer = null;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        SLog.logError("FotaService", "onConfigurationChanged()");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        SLog.logInfo("FotaService", "onStartCommand");
        // Clears the flag ServiceUtil sets on stop: a new start means the service is live again,
        // so detach commands are let through.
        ServiceUtil.serviceStopping = false;
        // A null intent carries no action, so nothing is dispatched.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        try {
            SLog.logInfo("FotaService", "Start Wait Timer");
            // If the dispatch below has not returned within 3.5 seconds, this task stops the
            // service. The task is cancelled after a normal return; after an exception it stays
            // scheduled, so the service still stops after the delay.
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    SLog.logInfo("FotaService", "Timed out");
                    stopSelf();
                    timeoutTimer = null;
                }
            };
            timeoutTimer = new Timer();
            timeoutTimer.schedule(timeoutTask, 3500L);

            SLog.logInfo("FotaService", "get Action : " + intent.getAction()
                    + ", get flags : " + flags + ", get start Id : " + startId + " , processAction : " + processAction);

            String action = intent.getAction();

            // Only the first start_fota_service creates a manager; while one exists, another one
            // is ignored. An intent with no action makes equals throw, and the catch below then
            // cancels all notifications.
            if (fotaManager == null && action.equals("start_fota_service")) {
                // Removes the notification with id 88764 before the new session starts.
                destroyNotification(context, 88764);
                fotaManager = getFotaManager(intent);
                // getFotaManager returns null for categories other than -1 to 2, in which case
                // this call throws and the catch handles it.
                boolean isConnected = fotaManager.connectDevice();
                SLog.logInfo("FotaService", "connect to device ? " + isConnected);
                // A failed connect stops the service; onDestroy then stops the manager and resets
                // the application state.
                if (!isConnected) {
                    stopSelf();
                }
            } else if (fotaManager != null && action.equals("download_mode") && !processAction.equals("download_mode")) {
                processAction = action;
                fotaManager.downloadFirmware();
            } else if (fotaManager != null && action.equals("start_fota") && !processAction.equals("start_fota")) {
                processAction = action;
                fotaManager.startFota(intent);
            } else if (fotaManager != null && action.equals("cancel_fota") && !processAction.equals("cancel_fota")) {
                processAction = action;
                destroyNotificationAll(context);
                fotaManager.stopFota();
                stopSelf();
            } else if (fotaManager != null && action.equals("detached_device") && (!processAction.equals("download_mode") && !fotaManager.hasSupportedDevice())) {
                SLog.logInfo("FotaService", "(DETACHED_DEVICE) Finish to detached for device");
                stopSelf();
            }

            SLog.logInfo("FotaService", "Stop Wait Timer");
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } catch (Exception e) {
            // Any failure in the dispatch cancels every notification this app has posted.
            destroyNotificationAll(context);
            e.printStackTrace();
        }

        return START_NOT_STICKY;
    }

    private void destroyNotification(Context context, int id) {
        SLog.logInfo("FotaNotificaionManager", "destroyNotification() id :" + id);
        NotificationManager mNotificationManager = FotaNotificaionManager.createNotificationChannel(context);
        mNotificationManager.cancel(id);
    }

    private void destroyNotificationAll(Context context) {
        SLog.logInfo("FotaNotificaionManager", "destroyNotificationAll()");
        NotificationManager mNotificationManager = FotaNotificaionManager.createNotificationChannel(context);
        mNotificationManager.cancelAll();
    }

    /**
     * Chooses the manager from the category and the pid's model group. Cases 0, 1 and 2 fall
     * through, so a lower category also tries the later groups: category 0 with a group-2 pid gets
     * RealtekFotaManager, while category 2 matches group 2 only. Category -1, or no group match,
     * gives SampleFotaManager; any other category returns null.
     */
    public final IFotaManager getFotaManager(Intent intent) {
        int category = intent.getIntExtra("category", -1);
        int pid = intent.getIntExtra("pid", -1);
        int modelGroup = EarphoneModelTable.getModelGroup(pid);

        SLog.logError("FotaService", "getFotaManager() : " + category);
        switch (category) {
            case -1:
                break;
            case 0:
                if (modelGroup == MODEL_GROUP_BES) return new BesFotaManager(context, intent);
                // fall through
            case 1:
                if (modelGroup == MODEL_GROUP_SYNAPTICS)
                    return new SynapticsFotaManager(context, intent);
                // fall through
            case 2:
                if (modelGroup == MODEL_GROUP_REALTEK)
                    return new RealtekFotaManager(context, intent);
                break;
            default:
                return null;
        }
        return new SampleFotaManager();
    }

    @Override
    public final void onDestroy() {
        SLog.logInfo("FotaService", "onDestroy");
        // The application state is reset only when a manager exists, so a service stopped before
        // start_fota_service leaves fotaStatus and uiManager as they were.
        if (fotaManager != null) {
            fotaManager.stopFota();
            fotaManager = null;
            FotaApplication app = (FotaApplication) context.getApplicationContext();
            app.fotaStatus = 0;
            app.uiManager = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        // true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
        // Cleared after teardown so that later startServiceWithAction calls pass detach commands
        // again.
        ServiceUtil.serviceStopping = false;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // The notification is posted and then passed to startForeground under the same id 87566,
        // so both refer to one notification.
        NotificationCompat.Builder builder = FotaNotificaionManager.createNotification(context, defaultCategory, null);
        NotificationManager mNotificationManager = FotaNotificaionManager.createNotificationChannel(context);
        mNotificationManager.notify(87566, builder.build());

        int sdkInt = Build.VERSION.SDK_INT;

        Log.d("FotaService", "XXXXXXXXXXXXXXXX Build.VERSION_CODES : " + sdkInt);

        // From Android 14 on, the short-service type is used. The system then calls onTimeout when
        // that type's time limit runs out.
        if (sdkInt < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d("FotaService", "XXXXXXXXXXXXXXXX Build.VERSION_CODES : TIRAMISU");
            startForeground(87566, builder.build());
        } else {
            Log.d("FotaService", "XXXXXXXXXXXXXXXX Build.VERSION_CODES : 34 35");
            ForegroundServiceHelper.startForegroundCompat(this, builder.build());
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        switch (level) {
            // On TRIM_MEMORY_UI_HIDDEN the update is abandoned: the manager is stopped, the
            // firmware files are removed and the service stops. Other levels are ignored.
            case TRIM_MEMORY_UI_HIDDEN:
                if (fotaManager != null)
                    fotaManager.stopFota();
                FwUpdaterUtil.clearFirmwareFiles(context);
                stopSelf();
                timeoutTimer = null;
                break;
        }
    }

    @Override
    public final void onTimeout(int startId) {
        // Called when the short-service time limit runs out; stopSelf leads to onDestroy, which
        // stops the manager and resets the application state.
        stopSelf();
        super.onTimeout(startId);
    }
}
