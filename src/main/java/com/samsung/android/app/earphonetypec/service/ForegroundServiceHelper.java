/*
 * Puts FotaService in the foreground with the short-service type, under the notification id
 * FotaService posts.
 */
package com.samsung.android.app.earphonetypec.service;

import android.app.Notification;
import android.content.pm.ServiceInfo;

public abstract class ForegroundServiceHelper {
    public static void startForegroundCompat(FotaService service, Notification notification) {
        service.startForeground(87566, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
    }
}
