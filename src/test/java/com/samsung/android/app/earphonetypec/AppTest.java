/*
 * Robolectric checks of the app's entry points. The application singleton starts with fota status
 * 0, and the launcher resolves to FotaSamplerActivity, whose two buttons each start FotaService.
 * Attaching a BES earphone through Phone starts the service with the device in its extras, and
 * creating that service posts notification 87566 and uses it for the foreground.
 */
package com.samsung.android.app.earphonetypec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;

import com.samsung.android.app.earphonetypec.service.FotaService;
import com.samsung.android.app.earphonetypec.ui.sample_ui.FotaSamplerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BesEarphone;
import standin.Phone;

/** The app as the phone starts it: application, launcher screen and USB attach. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationStartsIdle() {
        assertSame(app, FotaApplication.instance);
        assertEquals(0, FotaApplication.instance.getFotaStatus());
    }

    @Test
    public void samplerButtonsStartTheService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(FotaSamplerActivity.class.getName(), launcher.activityInfo.name);

        FotaSamplerActivity activity = Robolectric.buildActivity(FotaSamplerActivity.class, launch).setup().get();
        activity.findViewById(R.id.startfota_service).performClick();
        activity.findViewById(R.id.startfota_control).performClick();

        // Started services come back in the order they were started, so the first one is the
        // start_fota_service button's intent.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(FotaService.class.getName(), first.getComponent().getClassName());
        assertEquals("start_fota_service", first.getAction());
        // Both sampler intents carry category -1, not the 0 that the BES attach below sends.
        assertEquals(-1, first.getIntExtra("category", 0));
        assertEquals("start_fota", second.getAction());
        assertEquals(-1, second.getIntExtra("category", 0));
    }

    @Test
    public void attachOfSupportedEarphoneStartsServiceWithNotification() {
        Phone phone = new Phone(System.out);
        // The third argument true means the earphone allows the update.
        BesEarphone earphone = new BesEarphone(41044, "0.12_a", true);
        phone.attach(earphone);
        // The attach is delivered through the main looper, so the looper is drained before the
        // started service is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start_fota_service", start.getAction());
        // Category 0 for the BES earphone, with its product id 41044 as pid and the same UsbDevice
        // object in the extras.
        assertEquals(0, start.getIntExtra("category", -1));
        assertEquals(41044, start.getIntExtra("pid", -1));
        assertSame(earphone.device(), start.getParcelableExtra(UsbManager.EXTRA_DEVICE));

        FotaService service = Robolectric.buildService(FotaService.class, start).create().get();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(87566);
        assertEquals(app.getString(R.string.notification_title_firmware_update_start),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        // Creating the service starts no further service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
