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

import java.util.ArrayList;

/**
 * Builds the tray notification for firmware updates and registers its channel. Category 0 is the
 * generic start message; categories 1 to 5 take their strings from a NotificationInfo.
 */
public class FotaNotificaionManager {
    private static final int BES_FOTA = 0;
    private static final int REALTEK_FOTA = 2;
    private static final int SYNAPTICS_FOTA = 1;

    /**
     * info is only read for categories 1 to 5, so category 0 may pass null. Any other category
     * leaves the title and text unset.
     */
    public static NotificationCompat.Builder createNotification2(Context context, int category, final NotificationInfo info) {
        SLog.logInfo("FotaNotificaionManager", "createNotification() - category : " + category);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder();
        builder.b = new ArrayList<>();
        builder.c = new ArrayList<>();
        builder.h = true;

        final Notification mNotification = new Notification();
        builder.o = mNotification;
        builder.a = context;
        builder.n = "com.samsung.android.app.earphonetypec";

        mNotification.when = System.currentTimeMillis();
        mNotification.audioStreamType = -1;
        builder.g = 0;

        builder.p = new ArrayList<>();

        mNotification.defaults = Notification.DEFAULT_LIGHTS;

        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

        builder.c(Notification.FLAG_AUTO_CANCEL, false);
        builder.c(Notification.FLAG_ONGOING_EVENT, true);

        builder.g = Notification.PRIORITY_MIN;

        mNotification.icon = R.drawable.tray_wearables_xxx_normal;

        // The same drawable serves as the small icon and as the large icon. It is downscaled only
        // below Android 8.1.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tray_wearables_xxx_normal);
        if (icon != null
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            final Resources res = context.getResources();
            // maximum large icon width and height
            int width = res.getDimensionPixelSize(2131034193);
            int height = res.getDimensionPixelSize(2131034192);

            // Scales to fit inside the limits and keeps the aspect ratio. With 128x128 limits, a
            // 200x100 icon gives min(0.64, 1.28) = 0.64 and becomes 128x64. Math.max(1, ...)
            // prevents a division by zero on a zero-sized side.
            if (icon.getWidth() > width || icon.getHeight() > height) {
                double ratio = ((double) width) / Math.max(1, icon.getWidth());
                // If the icon is taller than it is wide, take the height into account too.
                ratio = Math.min(ratio, ((double) height) / Math.max(1,
                        icon.getHeight()));
                icon = Bitmap.createScaledBitmap(icon, (int) Math.ceil(icon.getWidth() * ratio),
                        (int) Math.ceil(icon.getHeight() * ratio), true);
            }
        }
        builder.f = icon;

        // title text
        switch (category) {
            // Categories 0, 3, 4 and 5 repeat the FLAG_AUTO_CANCEL and FLAG_ONGOING_EVENT calls
            // with the opposite values. Categories 1 and 2 keep the values set above.
            case BES_FOTA:
                builder.d = NotificationCompat.Builder.b(context.getResources().getString(R.string.notification_title_firmware_update_start));
                builder.e = NotificationCompat.Builder.b(context.getResources().getString(R.string.notification_desc_firmware_update_suggested));
                builder.c(Notification.FLAG_AUTO_CANCEL, true);
                builder.c(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case SYNAPTICS_FOTA:
                builder.d = NotificationCompat.Builder.b(info.title);
                final NotificationCompat.BigTextStyle bigTextStyle0 = new NotificationCompat.BigTextStyle();
                bigTextStyle0.b = NotificationCompat.Builder.b(info.text);
                builder.d(bigTextStyle0);
                builder.e = NotificationCompat.Builder.b(info.text);
                break;
            case REALTEK_FOTA:
                builder.d = NotificationCompat.Builder.b(info.title);
                builder.e = NotificationCompat.Builder.b(info.text);
                break;
            case 3:
                builder.d = NotificationCompat.Builder.b(info.title);
                builder.e = NotificationCompat.Builder.b(info.text);
                builder.c(Notification.FLAG_AUTO_CANCEL, true);
                builder.c(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case 4:
                builder.d = NotificationCompat.Builder.b(info.title);
                final NotificationCompat.BigTextStyle bigTextStyle1 = new NotificationCompat.BigTextStyle();
                bigTextStyle1.b = NotificationCompat.Builder.b(info.text);
                builder.d(bigTextStyle1);
                builder.c(Notification.FLAG_AUTO_CANCEL, true);
                builder.c(Notification.FLAG_ONGOING_EVENT, false);
                break;
            case 5:
                builder.d = NotificationCompat.Builder.b(info.title);
                final NotificationCompat.BigTextStyle bigTextStyle2 = new NotificationCompat.BigTextStyle();
                bigTextStyle2.b = NotificationCompat.Builder.b(info.text);
                builder.d(bigTextStyle2);
                builder.c(Notification.FLAG_AUTO_CANCEL, true);
                builder.c(Notification.FLAG_ONGOING_EVENT, false);
                break;
        }
        return builder;
    }

    public static NotificationManager createNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists does not add a second one. Callers therefore use
        // this every time just to get the NotificationManager.
        manager.createNotificationChannel(new NotificationChannel(
                "com.samsung.android.app.earphonetypec", "earphone_fota", NotificationManager.IMPORTANCE_LOW
        ));
        return manager;
    }
}
