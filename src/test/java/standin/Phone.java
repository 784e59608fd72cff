/*
 * Drives the app under Robolectric through one loop that advances the shadow clock by the real
 * elapsed time, runs main-looper tasks, replays earphone reboots, and creates or destroys
 * FotaService from the app's started and stopped service queues. Every observed change goes
 * through say, which appends to seen and prints. Tests search seen with shown, or end runUntil on
 * a match. attach and detach keep the USB manager's device list, the present map and the broadcast
 * in step, so a reboot can detach a present earphone and attach it again BOOT_MILLIS later.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.feature.fota.FwUpdateHelper;
import com.samsung.android.app.earphonetypec.service.FotaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The phone under Robolectric, as far as the app needs it: battery, network, model name, the USB
 * host (device list, attach and detach broadcasts, the detach and re-attach of an earphone's own
 * reboot) and the start and stop of FotaService. It runs the main looper with the wall clock and
 * prints what a person would see: notifications, toasts and the service's coming and going.
 */
public class Phone {
    /**
     * Set as Build.MODEL by the constructor, replacing any model set earlier.
     */
    public static final String MODEL = "SM-S921B";
    /**
     * Real milliseconds between a reboot being noticed and the earphone's re-attach.
     */
    private static final long BOOT_MILLIS = 300;

    public final Application app = RuntimeEnvironment.getApplication();
    /** Everything printed, in order. */
    public final List<String> seen = new ArrayList<>();
    /** False leaves an earphone that has rebooted detached. */
    public boolean reattach = true;

    private final PrintStream out;
    private final ShadowUsbManager usb;
    private final List<UsbEarphone> earphones = new ArrayList<>();
    /**
     * Earphones attached now, each mapped to the UsbDevice sent in its attach broadcast, so detach
     * sends that same object even if device() has changed since.
     */
    private final Map<UsbEarphone, UsbDevice> present = new HashMap<>();
    /**
     * Rebooting earphones and the System.currentTimeMillis time at which each is due to attach
     * again.
     */
    private final Map<UsbEarphone, Long> booting = new HashMap<>();
    /**
     * Last printed text per notification id, which observe uses to print only changes and
     * removals.
     */
    private Map<Integer, String> notifications = new HashMap<>();
    /**
     * Non-null while FotaService runs here. It is created on the first started intent and set back
     * to null when destroyed.
     */
    private ServiceController<FotaService> service;
    private int startId;
    /**
     * Number of toasts already printed.
     */
    private int toasts;

    public Phone(PrintStream out) {
        this.out = out;
        usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        ShadowBuild.setModel(MODEL);
        // Defaults: a full battery and a connected Wi-Fi network.
        battery(100);
        network(true);
    }

    public void battery(int percent) {
        // The broadcast is sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still
        // gets the latest level. A scale of 100 makes the level a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    public void network(boolean connected) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A null active network is how no connection is shown.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the server stand-in with this release for the earphone and points the app at it. */
    public FirmwareServer server(File folder, UsbEarphone earphone, String version) throws IOException {
        return server(folder, earphone.device().getProductId(), version, earphone.firmware(version));
    }

    public FirmwareServer server(File folder, int productId, String version, Map<String, byte[]> files) throws IOException {
        // Writes one zip named <version>.zip into a folder named by modelName, with one zip entry
        // per map entry, then serves the parent folder.
        File modelFolder = new File(folder, modelName(productId));
        modelFolder.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(modelFolder, version + ".zip")))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        FirmwareServer server = new FirmwareServer(folder);
        System.setProperty(FwUpdateHelper.SERVER_PROPERTY, server.address());
        say("firmware server at " + server.address() + " holds " + modelFolder.getName() + " " + version);
        return server;
    }

    /** The model name that the app asks the server for. */
    public static String modelName(int productId) {
        // Builds the firmware-info URL the app would build for this product id and returns
        // everything after prd_mdl_name= up to the end of the URL.
        FwUpdateHelper helper = new FwUpdateHelper("");
        helper.modelId = productId;
        String url = helper.buildFirmwareInfoUrl();
        return url.substring(url.indexOf("prd_mdl_name=") + "prd_mdl_name=".length());
    }

    public void attach(UsbEarphone earphone) {
        // An earphone is registered once in earphones, which reboots scans, while present holds
        // only the earphones attached now.
        if (!earphones.contains(earphone)) {
            earphones.add(earphone);
        }
        UsbDevice device = earphone.device();
        present.put(earphone, device);
        // The device joins the USB manager's list before the broadcast goes out; false means no
        // permission is granted for it.
        usb.addOrUpdateUsbDevice(device, false);
        say("earphone attached: vendor " + device.getVendorId() + ", product " + device.getProductId());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach(UsbEarphone earphone) {
        // The earphone must be present; otherwise device is null and getProductId fails.
        UsbDevice device = present.remove(earphone);
        usb.removeUsbDevice(device);
        say("earphone detached: product " + device.getProductId());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public boolean serviceRunning() {
        return service != null;
    }

    /**
     * Runs the main looper until FotaService has stopped and no earphone is rebooting, or until
     * the time is up.
     */
    public void run(long timeoutMillis) {
        runUntil(null, timeoutMillis);
    }

    /** Runs as {@link #run} does, or until a printed line contains the text. */
    public void runUntil(String text, long timeoutMillis) {
        // from marks where this call's own output begins, so text printed earlier does not end the
        // run.
        int from = seen.size();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        long quietSince = -1;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // The shadow clock moves by the real time elapsed since the last pass, so delayed
            // tasks fall due at about the wall-clock rate.
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
            // observe runs after each task, so the log keeps notification and toast changes in the
            // order they happened.
            while (!main.isIdle()) {
                main.runOneTask();
                observe();
            }
            reboots(now);
            services();
            observe();
            for (int i = from; text != null && i < seen.size(); i++) {
                if (seen.get(i).contains(text)) {
                    return;
                }
            }
            // The run ends once the service is gone, nothing is rebooting and the looper has
            // stayed idle for more than 300 ms of real time; any activity restarts that quiet
            // period. For example, with the service destroyed at time t and nothing else pending,
            // the run returns on the first pass after t + 300.
            if (service != null || !booting.isEmpty() || !main.isIdle()) {
                quietSince = -1;
            } else if (quietSince < 0) {
                quietSince = now;
            } else if (now - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        say("(time is up)");
    }

    private void reboots(long now) {
        for (UsbEarphone earphone : earphones) {
            // When takeReboot returns true, the earphone is detached if present and scheduled to
            // return BOOT_MILLIS later, even if it was already detached.
            if (earphone.takeReboot()) {
                if (present.containsKey(earphone)) {
                    detach(earphone);
                }
                booting.put(earphone, now + BOOT_MILLIS);
            }
        }
        for (UsbEarphone earphone : new ArrayList<>(booting.keySet())) {
            // Iterates a copy of the keys because entries are removed inside the loop. With
            // reattach false, due earphones stay in booting, which keeps run going until its
            // timeout.
            if (booting.get(earphone) <= now && reattach) {
                booting.remove(earphone);
                attach(earphone);
            }
        }
    }

    private void services() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first started intent creates the service, and every intent, that one included,
            // is then delivered with the next start id.
            if (service == null) {
                service = Robolectric.buildService(FotaService.class, intent).create();
                say("FotaService started");
            }
            say("FotaService <- " + intent.getAction() + " (category " + intent.getIntExtra("category", -1) + ")");
            service.withIntent(intent).startCommand(0, ++startId);
            observe();
        }
        boolean stop = false;
        // Drains the stopped-service queue; any entry counts as a stop request.
        while (shadowOf(app).getNextStoppedService() != null) {
            stop = true;
        }
        if (service != null && (stop || shadowOf(service.get()).isStoppedBySelf())) {
            // fotaStatus is read before destroy, so the line shows the status the service left,
            // not what onDestroy resets it to.
            say("FotaService stopped, update status " + ((FotaApplication) app).fotaStatus);
            service.destroy();
            service = null;
            observe();
        }
    }

    private void observe() {
        Map<Integer, String> now = new HashMap<>();
        // Each notification's line is its title, then its text or, when the text is null, its big
        // text, plus the progress when a maximum is set. A line is printed only for a new id or
        // changed text.
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            CharSequence body = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + (body != null ? body : notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            if (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                text += " | progress " + notification.extras.getInt(Notification.EXTRA_PROGRESS);
            }
            now.put(posted.getId(), text);
            if (!text.equals(notifications.get(posted.getId()))) {
                say("notification " + posted.getId() + ": " + text);
            }
        }
        // Ids in the previous snapshot but missing from this one were cancelled.
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) {
                say("notification " + id + " removed");
            }
        }
        notifications = now;
        // Only the newest toast's text is printed, even if several were shown since the last call.
        int shown = shadowOf(app).getShownToasts().size();
        if (shown > toasts) {
            toasts = shown;
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** True when a printed line contains the text. */
    public boolean shown(String text) {
        for (String line : seen) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public void say(String line) {
        seen.add(line);
        out.println(line);
    }
}
