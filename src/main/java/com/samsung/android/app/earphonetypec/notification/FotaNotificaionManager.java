/*
 * Builds the notifications shown while earphone firmware is checked and updated, and registers the
 * channel they post to. createNotification starts from a minimum-priority, ongoing,
 * non-auto-cancelling base and sets the tray drawable as both the small and the large icon,
 * scaling the large one down on older releases. The category then picks the title, the text, the
 * style and whether the notification stays ongoing. The builder's channel id matches the id
 * createNotificationChannel registers, so callers get their NotificationManager from
 * createNotificationChannel before posting, as FotaService does.
 */
package com.samsung.android.app.earphonetypec.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.samsung.android.app.earphonetypec.R;
import com.samsung.android.app.earphonetypec.common.SLog;

public class FotaNotificaionManager {
    private static final int CATEGORY_START = 0;
    private static final int CATEGORY_UPDATING = 2;
    private static final int CATEGORY_UPDATE_AVAILABLE = 1;

    /**
     * Returns the builder unbuilt so the caller can still change it before posting. Only
     * categories 1 to 5 read info, so a null info is accepted only for category 0. A category
     * outside 0 to 5 keeps the base settings with no title or text.
     */
    public static NotificationCompat.Builder createNotification(Context context, int category, final NotificationInfo info) {
        SLog.logInfo("FotaNotificaionManager", "createNotification() - category : " + category);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.samsung.android.app.earphonetypec");

        builder.setDefaults(Notification.DEFAULT_LIGHTS);

        // Base state is ongoing and not auto-cancelled; categories 0, 3, 4 and 5 turn both back so
        // the user can swipe those notifications away.
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        builder.setPriority(Notification.PRIORITY_MIN);

        builder.setSmallIcon(R.drawable.tray_wearables_xxx_normal);

        // decodeResource returns null when the drawable cannot be decoded as a bitmap; the scaling
        // is then skipped and setLargeIcon receives null.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tray_wearables_xxx_normal);
        if (icon != null
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            final Resources res = context.getResources();
            // maximum large icon width and height
            int width = res.getDimensionPixelSize(R.dimen.notification_large_icon_width);
            int height = res.getDimensionPixelSize(R.dimen.notification_large_icon_height);

            if (icon.getWidth() > width || icon.getHeight() > height) {
                // The smaller of the two ratios keeps the aspect and fits both limits, and
                // Math.max(1, ...) avoids dividing by zero. Example: a 256x128 icon with 64x64
                // limits gives min(0.25, 0.5) = 0.25 and is scaled to 64x32.
                double ratio = ((double) width) / Math.max(1, icon.getWidth());
                // If the icon is taller than it is wide, take the height into account too.
                ratio = Math.min(ratio, ((double) height) / Math.max(1,
                        icon.getHeight()));
                icon = Bitmap.createScaledBitmap(icon, (int) Math.ceil(icon.getWidth() * ratio),
                        (int) Math.ceil(icon.getHeight() * ratio), true);
            }
        }
        builder.setLargeIcon(icon);

        // title text
        switch (category) {
            case CATEGORY_START:
                builder.setContentTitle(context.getResources().getString(R.string.notification_title_firmware_update_start));
                builder.setContentText(context.getResources().getString(R.string.notification_desc_firmware_update_suggested));
                builder.setAutoCancel(true);
                builder.setOngoing(false);
                break;
            case CATEGORY_UPDATE_AVAILABLE:
                // Category 1 shows the same text collapsed and, through BigTextStyle, expanded,
                // and it stays ongoing.
                builder.setContentTitle(info.title);
                final NotificationCompat.BigTextStyle bigTextStyle0 = new NotificationCompat.BigTextStyle();
                bigTextStyle0.bigText(info.text);
                builder.setStyle(bigTextStyle0);
                builder.setContentText(info.text);
                break;
            case CATEGORY_UPDATING:
                builder.setContentTitle(info.title);
                builder.setContentText(info.text);
                break;
            case 3:
                builder.setContentTitle(info.title);
                builder.setContentText(info.text);
                builder.setAutoCancel(true);
                builder.setOngoing(false);
                break;
            case 4:
                builder.setContentTitle(info.title);
                // Categories 4 and 5 are built the same way: big-text style with no separate
                // collapsed text, and dismissible.
                final NotificationCompat.BigTextStyle bigTextStyle1 = new NotificationCompat.BigTextStyle();
                bigTextStyle1.bigText(info.text);
                builder.setStyle(bigTextStyle1);
                builder.setAutoCancel(true);
                builder.setOngoing(false);
                break;
            case 5:
                builder.setContentTitle(info.title);
                final NotificationCompat.BigTextStyle bigTextStyle2 = new NotificationCompat.BigTextStyle();
                bigTextStyle2.bigText(info.text);
                builder.setStyle(bigTextStyle2);
                builder.setAutoCancel(true);
                builder.setOngoing(false);
                break;
        }
        return builder;
    }

    /**
     * Posting needs the channel to exist, so this runs before each post. Creating a channel with
     * an id that already exists reuses that channel rather than adding a second one.
     * IMPORTANCE_LOW posts without sound.
     */
    public static NotificationManager createNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(new NotificationChannel(
                "com.samsung.android.app.earphonetypec", "earphone_fota", NotificationManager.IMPORTANCE_LOW
        ));
        return manager;
    }
}
