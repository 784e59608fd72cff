/*
 * Checks the notifications that FotaNotificaionManager builds for each category index, the channel
 * it registers and the OTA log that MessageFactory writes. The first test builds one notification
 * per row of an expected table and compares title, text, big text, auto-cancel and ongoing flags,
 * channel id and icon. The second writes one message and then a null message to the log file and
 * reads the file back.
 */
package com.samsung.android.app.earphonetypec.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.samsung.android.app.earphonetypec.R;
import com.talvazo.usblib.message.MessageFactory;
import com.talvazo.usblib.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The notifications of each category, their channel, and the OTA log. */
@RunWith(RobolectricTestRunner.class)
public class FotaNotificaionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the extra as a String, or null when getCharSequence returns null, so rows that
     * expect no text can be compared with assertEquals.
     */
    private static String extra(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void eachCategoryHasItsTextsAndFlags() {
        NotificationInfo info = new NotificationInfo();
        info.title = "title";
        info.text = "text";
        // category: text, big text, auto-cancel, ongoing
        Object[][] expected = {
                {app.getString(R.string.notification_desc_firmware_update_suggested), null, true, false},
                {"text", "text", false, true},
                {"text", null, false, true},
                {"text", null, true, false},
                {null, "text", true, false},
                {null, "text", true, false},
        };
        // The loop index is the category passed in, so row 0 of the table describes category 0,
        // and the table's length (six rows) decides how many categories are checked.
        for (int category = 0; category < expected.length; category++) {
            Notification notification = FotaNotificaionManager.createNotification(app, category, info).build();
            // Only category 0 ignores info.title and shows the update-start string resource; every
            // other category must show the title from info.
            String title = category == 0 ? app.getString(R.string.notification_title_firmware_update_start) : "title";
            assertEquals(title, extra(notification, Notification.EXTRA_TITLE));
            assertEquals(expected[category][0], extra(notification, Notification.EXTRA_TEXT));
            assertEquals(expected[category][1], extra(notification, Notification.EXTRA_BIG_TEXT));
            // Flags are compared as booleans by masking. For example, category 1's row expects the
            // auto-cancel bit clear and the ongoing bit set.
            assertEquals(expected[category][2], (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            assertEquals(expected[category][3], (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // Every category must post to the channel whose id is the package name, the same id
            // looked up below.
            assertEquals(app.getPackageName(), notification.getChannelId());
            assertEquals(R.drawable.tray_wearables_xxx_normal, notification.getSmallIcon().getResId());
        }
        // The channel is fetched by the package-name id from the object that
        // createNotificationChannel returns, and it must have low importance.
        NotificationChannel channel = FotaNotificaionManager.createNotificationChannel(app)
                .getNotificationChannel(app.getPackageName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void otaLogIsWrittenToSharedStorage() throws Exception {
        // The path is built from FileUtils's root, the BES/LogData folder and the OTA file name.
        // The last assertion requires it to lie outside the app's private files directory.
        File log = new File(FileUtils.rootPath + "BES/LogData/" + FileUtils.otaFileName);
        MessageFactory.log("BESImpl ota done");
        // The length after the first write is kept so the null message can be shown to add nothing
        // to the file.
        long length = log.length();
        MessageFactory.log(null);

        // Each line is expected to carry the writer's tag in angle brackets, a tab, then the
        // message.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("< MessageFactory >\tBESImpl ota done"));
        assertEquals(length, log.length());
        assertFalse(log.getPath().startsWith(app.getFilesDir().getPath()));
    }
}
