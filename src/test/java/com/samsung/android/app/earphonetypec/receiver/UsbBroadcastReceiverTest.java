/*
 * Drives UsbBroadcastReceiver through attach and detach broadcasts sent by Phone and checks which
 * command, if any, it passes on to FotaService. Each attach is followed by idling the main looper
 * and taking the next started-service intent, reduced to its action and category so that one
 * string can be compared. The receiver's state sits in the app's preferences (notice count, last
 * check time, cached firmware version, path and product) and in FotaApplication's status and
 * uiManager, which the tests set and read directly.
 */
package com.samsung.android.app.earphonetypec.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.service.ServiceUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;

import standin.BesEarphone;
import standin.Phone;
import standin.RealtekEarphone;
import standin.UsbEarphone;

/** The receiver's gates, tables, throttle and detach, through attach and detach broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class UsbBroadcastReceiverTest {
    private Phone phone;
    private FotaApplication app;

    @Before
    public void setUp() {
        phone = new Phone(System.out);
        app = (FotaApplication) phone.app;
        // serviceStopping is static, so it is reset here before each test rather than carried over
        // from the previous one.
        ServiceUtil.serviceStopping = false;
    }

    /** Attaches the earphone and returns the action that reached FotaService, or null. */
    private String attach(UsbEarphone earphone) {
        phone.attach(earphone);
        return started();
    }

    private String started() {
        // Idling delivers the queued broadcast; only after that does the receiver's startService
        // appear in the shadow's started queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // as FotaService's onDestroy would
        app.uiManager = null;
        // Gives, for example, "start_fota_service 2"; a missing category extra shows as -1.
        return intent == null ? null : intent.getAction() + " " + intent.getIntExtra("category", -1);
    }

    @Test
    @Config(qualifiers = "desk")
    public void desktopModeIsIgnored() {
        // With the desk UI-mode qualifier, the receiver must start nothing even for an earphone
        // accepted in the other tests.
        assertNull(attach(new RealtekEarphone("123")));
    }

    @Test
    public void factoryBuildAndDevicePolicyAreIgnored() {
        RealtekEarphone earphone = new RealtekEarphone("123");
        // Each gate is opened again right after its check, so each attach meets only one blocking
        // condition. The final attach shows that the same earphone is otherwise accepted.
        ShadowSystemProperties.override("ro.factory.factory_binary", "true");
        assertNull(attach(earphone));
        ShadowSystemProperties.override("ro.factory.factory_binary", "false");

        RestrictionPolicy policy = EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy();
        policy.allowUsbHostStorage(false);
        assertNull(attach(earphone));
        policy.allowUsbHostStorage(true);
        policy.setUsbExceptionList(1);
        assertNull(attach(earphone));
        policy.setUsbExceptionList(0);
        assertEquals("start_fota_service 2", attach(earphone));
    }

    @Test
    public void tablesDecideWhichEarphoneAndPhoneAreSupported() {
        // This BES product id (41042) must be rejected by the receiver's earphone table.
        assertNull(attach(new BesEarphone(41041 + 1, "0.12_a", true)));

        // A model outside the phone table blocks even the earphone that the other tests accept.
        ShadowBuild.setModel("SM-Z999");
        assertNull(attach(new RealtekEarphone("123")));

        // in Japan the product code names the phone
        ShadowSystemProperties.override("ro.csc.countryiso_code", "JP");
        // With the country set to JP, the attach is accepted again although Build.MODEL is still
        // SM-Z999, so the product code is what gets checked.
        ShadowSystemProperties.override("ril.product_code", "SM-S921QZKAJPN");
        assertEquals("start_fota_service 2", attach(new RealtekEarphone("123")));
    }

    @Test
    public void atMostThreeNoticesInSixHours() {
        RealtekEarphone earphone = new RealtekEarphone("123");
        // Three attaches in a row each start the service and raise count_show_fw_update_noti by
        // one, from 1 to 3.
        for (int i = 1; i <= 3; i++) {
            assertEquals("start_fota_service 2", attach(earphone));
            assertEquals(Integer.toString(i), Util.getPreferenceString(app, "count_show_fw_update_noti"));
        }
        // last_check_time holds a millisecond time as a string. The fourth attach falls inside the
        // window and must start nothing.
        long stamped = Long.parseLong(Util.getPreferenceString(app, "last_check_time"));
        assertNull(attach(earphone));

        // Moving the stamp back 6 × 3600 × 1000 = 21,600,000 ms, exactly six hours, ends the
        // window. The next attach starts the service, the count restarts at 1 and the cached
        // version "124" is cleared to an empty string.
        Util.putPreferenceString(app, "last_check_time", Long.toString(stamped - 6 * 3600 * 1000L));
        Util.putPreferenceString(app, "version_fw_last_check", "124");
        assertEquals("start_fota_service 2", attach(earphone));
        assertEquals("1", Util.getPreferenceString(app, "count_show_fw_update_noti"));
        assertEquals("", Util.getPreferenceString(app, "version_fw_last_check"));
    }

    @Test
    public void anotherEarphoneClearsTheCacheButDownloadModeKeepsIt() {
        // Seeds the cache as if product 41044 had been checked with release 0.13, a firmware path
        // and two notices shown.
        Util.putPreferenceString(app, "pid_last_check", "41044");
        Util.putPreferenceString(app, "version_fw_last_check", "0.13");
        Util.putPreferenceString(app, "binary_file_path_last_check", "/firmware.bin");
        Util.putPreferenceString(app, "count_show_fw_update_noti", "2");

        // the BES earphone rebooted into download mode
        BesEarphone bes = new BesEarphone(41044, "0.12_a", true);
        UsbDeviceConnection connection = ((UsbManager) app.getSystemService(UsbManager.class)).openDevice(bes.device());
        // Request type 64 with request 6 writes a command, and 192 with 12 reads its answer.
        // FW_UPDATE is accepted because this earphone was built with allowsUpdate true, so
        // SYS_REBOOT then moves it to download mode before the attach below.
        for (String command : new String[]{"FW_UPDATE", "SYS_REBOOT"}) {
            byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
            connection.controlTransfer(64, 6, 0, 0, bytes, bytes.length, 0);
            connection.controlTransfer(192, 12, 0, 0, new byte[1], 1, 0);
        }
        // An attach in download mode must leave the cached version in place.
        attach(bes);
        assertEquals("0.13", Util.getPreferenceString(app, "version_fw_last_check"));

        // A different earphone clears the cached version and firmware path, and the count starts
        // again at 1.
        attach(new RealtekEarphone("123"));
        assertEquals("", Util.getPreferenceString(app, "version_fw_last_check"));
        assertEquals("", Util.getPreferenceString(app, "binary_file_path_last_check"));
        assertEquals("1", Util.getPreferenceString(app, "count_show_fw_update_noti"));
    }

    @Test
    public void repeatedBesAttachKeepsTheApplicationsManager() {
        // each broadcast reaches a new receiver, as on a phone
        BesEarphone earphone = new BesEarphone(41044, "0.12_a", true);
        // Each pass builds a new receiver and calls onReceive directly, so nothing held in the
        // receiver object links the two attaches. A count of 1 after both shows that only one
        // notice was counted.
        for (int i = 0; i < 2; i++) {
            new UsbBroadcastReceiver().onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, earphone.device()));
        }
        assertEquals("1", Util.getPreferenceString(app, "count_show_fw_update_noti"));
    }

    @Test
    public void attachDuringAnUpdateOnlyResetsTheStatus() {
        // With status 3 set by hand, the attach must start nothing and put the status back to 0.
        app.setFotaStatus(3);
        assertNull(attach(new RealtekEarphone("123")));
        assertEquals(0, app.getFotaStatus());
    }

    @Test
    public void detachIsForwardedToTheUiManager() {
        RealtekEarphone earphone = new RealtekEarphone("123");
        // The attach is done by hand rather than through attach(), which clears uiManager. The
        // detach below is handed to uiManager and must arrive as detached_device with category 2.
        phone.attach(earphone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("start_fota_service", shadowOf(app).getNextStartedService().getAction());
        phone.detach(earphone);
        assertEquals("detached_device 2", started());
    }
}
