/*
 * End-to-end Realtek updates against a FirmwareServer that offers 124. The cases are a full flash
 * checked by its stored sum, the no-network and not-answering error paths, and an image for
 * another chip that must leave the flash untouched. Each test makes the server that tearDown
 * closes.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

import static org.junit.Assert.assertArrayEquals;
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

import java.util.Collections;

import standin.FirmwareServer;
import standin.Phone;
import standin.RealtekEarphone;

/** The Realtek update, from attach to finish, through the vendor request and earphone stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RealtekUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Phone phone;
    private FirmwareServer server;
    private final RealtekEarphone earphone = new RealtekEarphone("123");

    @Before
    public void setUp() {
        phone = new Phone(System.out);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void flashesTheServersImage() throws Exception {
        server = phone.server(folder.getRoot(), earphone, "124");
        phone.attach(earphone);
        phone.run(30000);

        // Category 2 is the Realtek value on the service start.
        assertTrue(phone.shown("FotaService <- start_fota_service (category 2)"));
        assertTrue(phone.shown(phone.app.getString(R.string.notification_title_firmware_update_available)));
        assertTrue(phone.shown("| progress 50"));
        assertTrue(phone.shown("notification 88765: " + phone.app.getString(R.string.notification_title_firmware_update)));
        assertEquals("124", earphone.firmwareVersion());
        byte[] flash = earphone.flash();
        // The first 57344 flash bytes are summed, and the sum's low 16 bits must sit at 61438 and
        // 61439, low byte first. For example, a sum of 0x1234 stores 0x34 and then 0x12.
        int sum = 0;
        for (int i = 0; i < 57344; i++) {
            sum += flash[i] & 0xff;
        }
        assertEquals(sum & 0xff, flash[61438] & 0xff);
        assertEquals((sum >> 8) & 0xff, flash[61439] & 0xff);
    }

    @Test
    public void errorPaths() throws Exception {
        server = phone.server(folder.getRoot(), earphone, "124");

        // no network at downloadFirmware(): error 4, the toast
        phone.network(false);
        phone.attach(earphone);
        phone.run(15000);
        // The error-4 path shows the same battery_low_phone text, formatted with 15.
        assertTrue(phone.shown("toast: " + phone.app.getString(R.string.battery_low_phone, 15)));

        // an earphone that can't be opened at connectAndStartUpdate: error 3
        phone.network(true);
        // Detach and reattach restart the check with the network back on.
        phone.detach(earphone);
        phone.attach(earphone);
        phone.runUntil("FotaService <- start_fota", 15000);
        // Answers stop only after start_fota, so the check and the download have already
        // succeeded.
        earphone.setAnswering(false);
        phone.run(15000);
        assertTrue(phone.shown("notification 88764: " + phone.app.getString(R.string.notification_title_firmware_update_failed)));
        earphone.setAnswering(true);
        assertEquals("123", earphone.firmwareVersion());
    }

    @Test
    public void imageForAnotherChipIsNotWritten() throws Exception {
        byte[] before = earphone.flash();
        // The server is made by product id with a single other.rfw image.
        server = phone.server(folder.getRoot(), earphone.device().getProductId(), "124",
                Collections.singletonMap("other.rfw", RealtekEarphone.image("124", 5)));
        phone.attach(earphone);
        phone.run(4000);

        // Progress reaches 10, yet neither the success notification 88765 nor any flash change
        // follows.
        assertTrue(phone.shown("| progress 10"));
        assertFalse(phone.shown("88765"));
        assertArrayEquals(before, earphone.flash());
    }
}
