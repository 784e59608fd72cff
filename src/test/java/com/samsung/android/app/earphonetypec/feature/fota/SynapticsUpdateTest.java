/*
 * End-to-end Synaptics updates against a FirmwareServer. The cases are 1.2.10 installed over
 * 1.2.3, the no-network and refused-file error paths with a server serving plain text as
 * broken.hid, and an earphone that stops answering once download mode is asked for. failed()
 * builds the failure notification line that these cases look for.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.app.earphonetypec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.FirmwareServer;
import standin.Phone;
import standin.SynapticsEarphone;

/** The Synaptics update, from attach to finish, through the vendor library and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SynapticsUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Phone phone;
    private FirmwareServer server;
    private final SynapticsEarphone earphone = new SynapticsEarphone("1.2.3");

    @Before
    public void setUp() {
        phone = new Phone(System.out);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String failed() {
        return "notification 88764: " + phone.app.getString(R.string.notification_title_firmware_update_failed);
    }

    @Test
    public void updatesToTheServersVersion() throws Exception {
        // 1.2.10 is newer than 1.2.3 only when the parts compare as numbers.
        server = phone.server(folder.getRoot(), earphone, "1.2.10");
        phone.attach(earphone);
        phone.run(30000);

        // Category 1 is the Synaptics value on the service start.
        assertTrue(phone.shown("FotaService <- start_fota_service (category 1)"));
        assertTrue(phone.shown(phone.app.getString(R.string.notification_title_firmware_update_available)));
        assertTrue(phone.shown("| progress 100"));
        assertTrue(phone.shown("notification 88765: " + phone.app.getString(R.string.notification_title_firmware_update)));
        // Status 3 at stop goes with the finished notification, as in the BES update.
        assertTrue(phone.shown("FotaService stopped, update status 3"));
        assertEquals("1.2.10", earphone.firmwareVersion());
    }

    @Test
    public void errorPaths() throws Exception {
        server = phone.server(folder.getRoot(), earphone.device().getProductId(), "1.2.4",
                Collections.singletonMap("broken.hid", "not firmware".getBytes(StandardCharsets.US_ASCII)));

        // no network at downloadFirmware(): error 4, the toast
        phone.network(false);
        phone.attach(earphone);
        phone.run(15000);
        assertTrue(phone.shown("toast: " + phone.app.getString(R.string.battery_low_phone, 15)));
        // The network error ends in the toast only, without the failure notification.
        assertFalse(phone.shown(failed()));

        // a file that the chip refuses: error 0
        phone.network(true);
        // Once reattached with the network back, the check downloads broken.hid, which the chip
        // refuses.
        phone.detach(earphone);
        phone.attach(earphone);
        phone.run(15000);
        assertTrue(phone.shown(failed()));
        assertFalse(phone.shown("88765"));
        assertEquals("1.2.3", earphone.firmwareVersion());
    }

    @Test
    public void earphoneThatCannotBeOpenedAtTheWriteEndsInError3() throws Exception {
        server = phone.server(folder.getRoot(), earphone, "1.2.4");
        phone.attach(earphone);
        // Answering stops once download_mode is sent, so the earlier steps have already run.
        phone.runUntil("FotaService <- download_mode", 15000);
        earphone.setAnswering(false);
        phone.run(15000);

        assertTrue(phone.shown(failed()));
        assertEquals("1.2.3", earphone.firmwareVersion());
    }
}
