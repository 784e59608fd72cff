/*
 * Starts and stops FotaService by intent and shares one static flag with it. stopFotaService sets
 * serviceStopping, FotaService clears it in onStartCommand and onDestroy, and while it is set
 * startServiceWithAction drops detached_device commands.
 */
package com.samsung.android.app.earphonetypec.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.app.earphonetypec.common.SLog;

public class ServiceUtil {
    public static boolean serviceStopping = false;

    /**
     * Starts FotaService with the given action and category; getFotaManager reads the category.
     * Detach commands are dropped while a stop is pending.
     */
    public static void startServiceWithAction(Context context, String action, Intent startServiceIntent, int category) {

        if (serviceStopping && action.equals("detached_device")) {
            Log.d("Samsung USB-C Headset", "UiManager [Line : " + new Exception().getStackTrace()[1].getLineNumber()
                    + "] Dettach device while stop service");
            return;
        }

        if (startServiceIntent == null) {
            SLog.logInfo("UiManager", "startServiceIntent == null");
            // A null intent is replaced with an empty one, so the service then receives only the
            // action and category, with no pid.
            startServiceIntent = new Intent();
        }

        startServiceIntent.setClass(context, FotaService.class);
        startServiceIntent.setAction(action);
        startServiceIntent.putExtra("category", category);

        // startForegroundService requires the service to call startForeground soon after starting;
        // FotaService does so in onCreate.
        context.startForegroundService(startServiceIntent);
    }

    public static void stopFotaService(Context context) {
        SLog.logInfo("UiManager", "stopService()");
        serviceStopping = true;
        context.stopService(new Intent(context, FotaService.class));
    }
}
