/*
 * Runs FotaService under a Robolectric ServiceController and sends it the commands that
 * UsbBroadcastReceiver and the app's UI manager issue. setUp attaches a RealtekEarphone with a
 * local firmware server holding release 123. It then takes the start_fota_service intent the
 * receiver started and feeds it to the created service. Later commands go out through
 * app.uiManager.sendCommand and are picked from the started-service queue. The tests then check
 * when the service stops itself, what it clears and what it resets in FotaApplication.
 */
package com.samsung.android.app.earphonetypec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.feature.fota.realtek.RealtekFotaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.FirmwareServer;
import standin.Phone;
import standin.RealtekEarphone;

/** FotaService's commands, as the receiver and the UI manager send them. */
@RunWith(RobolectricTestRunner.class)
public class FotaServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Phone phone;
    private FotaApplication app;
    private FirmwareServer server;
    private RealtekEarphone earphone;
    private ServiceController<FotaService> controller;
    /**
     * Counter for the start id passed with each delivered command.
     */
    private int startId;
    /**
     * Actions of other service intents the app started while a command was being looked for, in
     * order.
     */
    private final List<String> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        phone = new Phone(System.out);
        app = (FotaApplication) phone.app;
        ServiceUtil.serviceStopping = false;
        earphone = new RealtekEarphone("123");
        // The server holds the same version, 123, that the earphone reports.
        server = phone.server(folder.getRoot(), earphone, "123");
        // the attach goes as far as the receiver's start_fota_service
        phone.attach(earphone);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // The service is created once with the receiver's own intent, and that intent is then
        // delivered as the first command. send(String) needs app.uiManager to be set after this.
        controller = Robolectric.buildService(FotaService.class, start).create();
        send(start);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void send(Intent intent) {
        // withIntent swaps the intent the controller delivers, then startCommand runs
        // onStartCommand with flags 0 and the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Sends the command as the UI manager does; other commands the app started are counted. */
    private void send(String action) {
        // The intent that sendCommand starts is taken from the app's started queue and delivered
        // by hand. Intents with other actions found before it go into others, and if none matches,
        // nothing is delivered.
        app.uiManager.sendCommand(action, new Intent());
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction().equals(action)) {
                send(intent);
                return;
            }
            others.add(intent.getAction());
        }
    }

    private boolean stopped() {
        // True once the service has called stopSelf.
        return shadowOf(controller.get()).isStoppedBySelf();
    }


    @Test
    public void detachStopsUnlessDownloadingOrTheEarphoneIsStillThere() {
        // Right after setUp the earphone is still in the USB manager's list, so this detach must
        // not stop the service.
        send("detached_device");
        assertFalse(stopped());

        // download_mode twice: downloadFirmware() once, which sends one start_fota
        send("download_mode");
        send("download_mode");
        send("detached_device");
        // Across both download_mode commands and the detach, the only other command the app
        // started is that single start_fota.
        assertEquals(Collections.singletonList("start_fota"), others);

        // With the device gone but a download under way, the detach still must not stop the
        // service.
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(earphone.device());
        send("detached_device");
        assertFalse(stopped());
    }

    @Test
    public void detachOfTheLastEarphoneStops() {
        // Removing the only device from the USB manager before the detach is what lets the service
        // stop itself.
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(earphone.device());
        send("detached_device");
        assertTrue(stopped());
    }

    @Test
    public void cancelClearsNotificationsCancelsAndStops() {
        // The manager is taken before the command, so its usbDevice can still be checked after the
        // service has stopped.
        RealtekFotaManager manager = (RealtekFotaManager) controller.get().fotaManager;
        send("cancel_fota");
        assertTrue(stopped());
        // Cancelling must leave no active notification.
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertNull(manager.usbDevice);
    }

    @Test
    public void hiddenUiCancelsDeletesTheFirmwareAndStops() throws Exception {
        RealtekFotaManager manager = (RealtekFotaManager) controller.get().fotaManager;
        // Creates earphonefw/firmware/bin/UC10J_124.rfw in the app's private directory. The later
        // check on bin's parent requires the whole firmware folder to be deleted, not just the
        // file.
        File bin = new File(app.getDir("earphonefw", Context.MODE_PRIVATE), "firmware/bin");
        assertTrue(bin.mkdirs() && new File(bin, "UC10J_124.rfw").createNewFile());

        // onTrimMemory is called directly with TRIM_MEMORY_UI_HIDDEN, the level Android sends when
        // the app's UI stops being visible.
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(stopped());
        assertFalse(bin.getParentFile().exists());
        assertNull(manager.usbDevice);
    }

    @Test
    public void destroyResetsTheApplicationState() {
        app.setFotaStatus(3);
        // destroy runs onDestroy, which must set the status back to 0 and clear the UI manager.
        controller.destroy();
        assertEquals(0, app.getFotaStatus());
        assertNull(app.getUiManager());
    }
}
