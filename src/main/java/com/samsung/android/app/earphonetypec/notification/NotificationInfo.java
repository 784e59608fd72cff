package com.samsung.android.app.earphonetypec.notification;

/**
 * createNotification reads title and text. subText is not read there.
 */
public class NotificationInfo {
    public String title;
    public String text;
    public String subText;

    public NotificationInfo() {
    }
}
