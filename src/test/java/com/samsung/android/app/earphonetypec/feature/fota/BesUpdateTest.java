/*
 * End-to-end BES updates driven through Phone against a FirmwareServer that offers 0.13. The cases
 * are a full update from audio mode through download mode, a download-mode earphone that is never
 * reattached, the frame size, a phone battery too low to start, and an earphone that refuses the
 * update. tearDown closes the server only when a test has made one.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.app.earphonetypec.R;
import com.talvazo.usblib.message.UsbMessage;
import com.talvazo.usblib.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import standin.BesEarphone;
import standin.FirmwareServer;
import standin.Phone;

/** The BES update, from attach to finish, through the earphone and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BesUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Phone phone;
    private FirmwareServer server;

    @Before
    public void setUp() {
        phone = new Phone(System.out);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * The server is made for this earphone before the attach, so the check that the attach starts
     * finds version 0.13.
     */
    private BesEarphone attach(boolean allowsUpdate) throws Exception {
        BesEarphone earphone = new BesEarphone(41044, "0.12_a", allowsUpdate);
        server = phone.server(folder.getRoot(), earphone, "0.13");
        phone.attach(earphone);
        return earphone;
    }

    private String text(int id) {
        return phone.app.getString(id);
    }

    @Test
    public void updatesFromAudioModeThroughDownloadModeToTheNewVersion() throws Exception {
        BesEarphone earphone = attach(true);
        phone.run(30000);

        assertTrue(phone.shown(text(R.string.notification_title_firmware_update_available)));
        // 48727/257 is the id pair that BESImpl.init treats as download mode.
        assertTrue(phone.shown("earphone attached: vendor 48727, product 257"));
        assertTrue(phone.shown("FotaService <- start_fota"));
        assertTrue(phone.shown("| progress 100"));
        assertTrue(phone.shown("notification 88765: " + text(R.string.notification_title_firmware_update)
                + " | " + text(R.string.notification_desc_firmware_update_finished)));
        assertTrue(phone.shown("FotaService stopped, update status 3"));
        assertFalse(earphone.inDownloadMode());
        // Versions keep a suffix after the underscore, so only the 0.13 prefix is checked.
        assertTrue(earphone.firmwareVersion().startsWith("0.13_"));
        assertFalse(phone.serviceRunning());
        // BESImpl logs through MessageFactory with a "BESImpl " prefix, and "ota done" is what
        // send logs after END is accepted.
        String log = new String(Files.readAllBytes(Paths.get(FileUtils.rootPath, "BES/LogData", FileUtils.otaFileName)));
        assertTrue(log.contains("BESImpl ota done"));
    }

    @Test
    public void reconnectThatNeverComesEndsInTheErrorNotification() throws Exception {
        // Without a reattach the earphone stays in download mode, so the reconnect wait runs out
        // and the service stops with the failure notification.
        phone.reattach = false;
        BesEarphone earphone = attach(true);
        phone.runUntil("FotaService stopped", 20000);

        assertTrue(earphone.inDownloadMode());
        assertTrue(phone.shown("notification 88764: " + text(R.string.notification_title_firmware_update_failed)));
        assertEquals("0.12_a", earphone.firmwareVersion());
        // the timeout's thread leaves its looper once the service is stopped
        Thread.sleep(500);
        // Every live thread's stack is searched for ReconnectTimeoutTask, so any thread still
        // inside it fails the test.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            assertFalse(Arrays.toString(thread.getValue()).contains("ReconnectTimeoutTask"));
        }
    }

    @Test
    public void framesCarryPayloadsOfUpTo255Bytes() {
        byte[] frame = new UsbMessage((byte) 1, (byte) 2, new byte[200]).toBytes();
        // A frame is its payload plus 5 bytes, with the length at index 3 read unsigned: 200 + 5 =
        // 205. The 6-byte answer that BESImpl expects is such a frame with a one-byte payload.
        assertEquals(205, frame.length);
        assertEquals(200, frame[3] & 0xff);
    }

    @Test
    public void lowBatteryAtStartEndsInTheToast() throws Exception {
        // With the battery at 10, the run ends in the low-battery toast formatted with 15, before
        // any detach.
        phone.battery(10);
        BesEarphone earphone = attach(true);
        phone.run(15000);

        assertTrue(phone.shown("toast: " + phone.app.getString(R.string.battery_low_phone, 15)));
        assertFalse(phone.shown("earphone detached"));
        assertEquals("0.12_a", earphone.firmwareVersion());
    }

    @Test
    public void earphoneThatRefusesTheUpdateEndsInError() throws Exception {
        // false makes the earphone refuse, so it stays in audio mode and the failure notification
        // 88764 is shown.
        BesEarphone earphone = attach(false);
        phone.run(15000);

        assertTrue(phone.shown("notification 88764: " + text(R.string.notification_title_firmware_update_failed)));
        assertFalse(earphone.inDownloadMode());
        assertEquals("0.12_a", earphone.firmwareVersion());
    }
}
