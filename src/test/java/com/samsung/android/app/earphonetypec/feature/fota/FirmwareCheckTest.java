/*
 * Tests of the firmware check, covering three things. A Realtek update fills the preference cache,
 * which a later attach reads without a server. A server with nothing to offer ends the run with no
 * update. Each family's version rule is checked without the network by building an updater, giving
 * it a proxy listener and calling its helper listener's onVersionChecked with the server's
 * version, while the proxy stores the onUpdateAvailable answer in available.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.app.earphonetypec.R;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.feature.fota.bes.FwUpdaterBes;
import com.samsung.android.app.earphonetypec.feature.fota.realtek.FwUpdateRealtek;
import com.samsung.android.app.earphonetypec.feature.fota.synaptics.FwUpdateSynaptics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;


import standin.BesEarphone;
import standin.FirmwareServer;
import standin.Phone;
import standin.RealtekEarphone;

/** The update check against the server stand-in, its cache, and each family's version rule. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A Boolean that stays null until onUpdateAvailable runs; returning it as a boolean would then
     * throw NullPointerException.
     */
    private Boolean available;

    @Test
    public void checkAndDownloadFillTheCacheThatTheNextAttachReads() throws Exception {
        Phone phone = new Phone(System.out);
        RealtekEarphone first = new RealtekEarphone("123");
        // try-with-resources closes the server after the first run, so the second attach can only
        // use what was cached.
        try (FirmwareServer server = phone.server(folder.getRoot(), first, "124")) {
            phone.attach(first);
            phone.run(30000);
        }
        assertEquals("124", first.firmwareVersion());
        // The cache keys hold the checked pid 41057, the server version 124 and a .rfw path inside
        // the app's earphonefw dir.
        assertEquals("41057", Util.getPreferenceString(app, "pid_last_check"));
        assertEquals("124", Util.getPreferenceString(app, "version_fw_last_check"));
        String binary = Util.getPreferenceString(app, "binary_file_path_last_check");
        assertTrue(binary.startsWith(app.getDir("earphonefw", 0).getPath()) && binary.endsWith(".rfw"));

        // the server is gone: the same model is checked and updated from the cache
        phone.detach(first);
        RealtekEarphone second = new RealtekEarphone("123");
        phone.attach(second);
        phone.run(30000);
        assertEquals("124", second.firmwareVersion());
    }

    @Test
    public void serverErrorEndsWithoutUpdate() throws Exception {
        Phone phone = new Phone(System.out);
        try (FirmwareServer server = new FirmwareServer(folder.getRoot())) {
            // Points FwUpdateHelper.SERVER_PROPERTY at this server, which has no firmware added,
            // so the check gets an error.
            System.setProperty(FwUpdateHelper.SERVER_PROPERTY, server.address());
            phone.attach(new BesEarphone(41044, "0.12_a", true));
            phone.run(15000);
        }
        assertTrue(phone.shown("FotaService stopped"));
        assertFalse(phone.shown(app.getString(R.string.notification_title_firmware_update_available)));
        assertFalse(phone.shown("88764"));
        // No notification is shown, and the cached version stays an empty string.
        assertEquals("", Util.getPreferenceString(app, "version_fw_last_check"));
    }

    /** A listener of the updater's type that answers the earphone's version and keeps the result. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type, String current) {
        // Every call other than getCurrentVersion returns null, which Proxy turns into a
        // NullPointerException for a primitive result type.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("onUpdateAvailable")) {
                available = (Boolean) args[0];
            }
            return method.getName().equals("getCurrentVersion") ? current : null;
        });
    }

    private boolean bes(String current, String server) {
        FwUpdaterBes updater = new FwUpdaterBes();
        updater.setContext(app);
        updater.setCurrentVersion(current);
        updater.setFwUpdaterListener(listener(FwUpdaterBes.FwUpdaterBesListener.class, current));
        updater.initUpdateHelper();
        // The server version is fed straight to the helper's listener, as if the check had
        // answered.
        updater.getFwUpdateHelper().listener.onVersionChecked(server);
        return available;
    }

    private boolean synaptics(String current, String server) {
        FwUpdateSynaptics updater = new FwUpdateSynaptics();
        updater.setContext(app);
        updater.setCurrentVersion(current);
        updater.setListener(listener(FwUpdateSynaptics.FwUpdaterSynapticsListener.class, current));
        updater.initUpdateHelper();
        updater.getFwUpdateHelper().listener.onVersionChecked(server);
        return available;
    }

    private boolean realtek(String current, String server) {
        FwUpdateRealtek updater = new FwUpdateRealtek();
        // The Realtek updater is filled in through its fields rather than setters.
        updater.mContext = app;
        updater.currentVersion = current;
        updater.mListener = listener(FwUpdateRealtek.FwUpdaterRealtekListener.class, current);
        updater.initUpdateHelper();
        updater.mFwUpdateHelper.listener.onVersionChecked(server);
        return available;
    }

    @Test
    public void besComparesTheFloatBeforeTheUnderscore() {
        // 0.12 < 0.13 gives an update; an equal 0.13 does not.
        assertTrue(bes("0.12_a", "0.13"));
        assertFalse(bes("0.13_b", "0.13"));
        // As floats 1.9 > 1.10, so there is no update, and a prefix that is not a number gives
        // none either.
        assertFalse(bes("1.9_a", "1.10"));
        assertFalse(bes("x_a", "0.13"));
    }

    @Test
    public void synapticsComparesDottedNumbers() {
        assertTrue(synaptics("1.2.3", "1.2.4"));
        // Parts compare as numbers, so 10 > 2 even though the text 1.10.0 sorts before 1.2.3.
        assertTrue(synaptics("1.2.3", "1.10.0"));
        assertFalse(synaptics("1.3.0", "1.2.9"));
        // A version with a different part count gives no update here: 1.2 against 1.2.1.
        assertFalse(synaptics("1.2", "1.2.1"));
    }

    @Test
    public void realtekComparesWholeIntegers() {
        assertTrue(realtek("123", "124"));
        // Equal integers give no update, and a dotted version that is not an integer gives none.
        assertFalse(realtek("124", "124"));
        assertFalse(realtek("1.0.5", "124"));
    }
}
