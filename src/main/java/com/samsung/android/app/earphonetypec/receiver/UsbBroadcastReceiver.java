/*
 * Reacts to USB attach and detach broadcasts for supported earphones and routes them to the
 * application's UI manager, which passes commands on toward the update service. onReceive first
 * gives up in desk UI mode, on a factory build, when a test folder exists or when device
 * management blocks USB. Detach events go straight to the current manager. Attach events are
 * filtered by vendor id, product id and phone model; the product id then picks a USB mode and a
 * model group. The chosen manager is stored in the application's uiManager field, which
 * FotaService clears when it is destroyed.
 */
package com.samsung.android.app.earphonetypec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SemSystemProperties;
import android.text.TextUtils;

import com.samsung.android.app.earphonetypec.FotaApplication;
import com.samsung.android.app.earphonetypec.common.EarphoneModelTable;
import com.samsung.android.app.earphonetypec.common.PhoneModelTable;
import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.common.Util;
import com.samsung.android.app.earphonetypec.ui.IUiManager;
import com.samsung.android.app.earphonetypec.ui.bes.BesUiManager;
import com.samsung.android.app.earphonetypec.ui.realtek.RealtekUiManager;
import com.samsung.android.app.earphonetypec.ui.synaptics.SynapticsUiManager;

public class UsbBroadcastReceiver extends BroadcastReceiver {
    /**
     * Instance fields are refilled on every onReceive, so nothing carries over between broadcasts
     * except through mApp.
     */
    public FotaApplication mApp;
    public Context mContext;
    public IUiManager mUiManager = null;

    private static final String LOG_TAG = "Earphone_UsbReceiver";

    private static final int MODE_AUDIO = 0;
    private static final int MODE_DOWNLOAD = 1;

    private static final int MODEL_GROUP_BES = 0;
    private static final int MODEL_GROUP_SYNAPTICS = 1;
    private static final int MODEL_GROUP_REALTEK = 2;

    private static final int BES_CDC_PID = 257;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Set before the checks below because isDesktopMode and the Util calls read mContext.
        this.mContext = context;

        SLog.logInfo(LOG_TAG, "[Samsung USB-C headset] swversion: 1.2.62");

        if (isDesktopMode(mContext)) {
            SLog.logError(LOG_TAG, "This is DEX Mode");
            return;
        }

        if (SemSystemProperties.getBoolean("ro.factory.factory_binary", false)) {
            SLog.logError(LOG_TAG, "This is factory binary");
            return;
        }

        if (Util.isFolderExist("/storage/emulated/0/test_ctype_earphone_disable/")) {
            SLog.logError(LOG_TAG, "test_ctype_earphone_disable folder is exist. finish Samsung USB-C headset app");
            return;
        }

        if (Util.isMdmEnabled(mContext)) {
            SLog.logError(LOG_TAG, "Block to USB permission from MDM");
            return;
        }

        final String action = intent.getAction();
        SLog.logInfo(LOG_TAG, "onReceive : " + action);
        mApp = (FotaApplication) context.getApplicationContext();

        // Detach is handled before the device extra and the support tables are read, so it reaches
        // the manager for any USB device, supported or not.
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            mUiManager = mApp.getUiManager();
            SLog.logInfo(LOG_TAG, "onDetachedCallBack () mUiManager is null : " + (mUiManager == null));
            if (mUiManager != null)
                mUiManager.sendCommand("detached_device", intent);
            return;
        }

        // "device" is the key UsbManager uses for the attached device extra.
        UsbDevice device = intent.getParcelableExtra("device");
        if (device == null)
            return;

        int pid = device.getProductId();
        int vid = device.getVendorId();

        String modelName;
        // On models Util reports as Japanese, the product code property is used instead of
        // Build.MODEL as the key into PhoneModelTable.
        if (Util.isJapanModel()) {
            modelName = SemSystemProperties.get("ril.product_code", "");
        } else {
            modelName = Build.MODEL;
        }

        SLog.logInfo(LOG_TAG, "onReceive VID:" + vid + " PID = " + pid + ", modelName = " + modelName);

        // Both tables must accept: the vendor and product id pair as a known earphone, and this
        // phone model together with this product id.
        if (!EarphoneModelTable.isSupportedDevice(vid, pid) || !PhoneModelTable.isSupportedEarphone(modelName, pid)) {
            SLog.logError(LOG_TAG, "onReceive VID:" + vid + " PID:" + pid + " is not supported, terminate..");
            return;
        }
        SLog.logInfo(LOG_TAG, "the earphone is supported");

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // An attach while the status is 3 or 4 only resets the status to 0 and stops here, so
            // an earphone that re-enumerates during an update does not start a second flow.
            if (mApp.getFotaStatus() == 3 || mApp.getFotaStatus() == 4) {
                SLog.logInfo(LOG_TAG, "Receive msg cause to reset device during update");
                mApp.setFotaStatus(0);
                return;
            }

            int modelGroup = EarphoneModelTable.getModelGroup(pid);

            // pid_last_check is read but not written here. When it holds a different product id
            // and the new one is not the download-mode id 257, the cached firmware version, binary
            // path and notice counter are cleared. The stored value must parse as an int, or
            // parseInt throws.
            String tempEarphonePid = Util.getPreferenceString(mContext, "pid_last_check");
            SLog.logInfo(LOG_TAG, "PID_LAST_CHECK: " + tempEarphonePid);
            if (!TextUtils.isEmpty(tempEarphonePid) && pid != Integer.parseInt(tempEarphonePid) && pid != BES_CDC_PID) {
                Util.putPreferenceString(mContext, "version_fw_last_check", "");
                Util.putPreferenceString(mContext, "binary_file_path_last_check", "");
                Util.putPreferenceString(mContext, "count_show_fw_update_noti", "0");
            }


            int usbMode;
            // Only BES_CDC_PID maps to download mode and the listed ids map to audio mode. Any
            // other supported id gets -1, and no group branch below acts on it.
            switch (pid) {
                case BES_CDC_PID:
                    usbMode = MODE_DOWNLOAD;
                    break;
                case 41039:
                case 41041:
                case 41044:
                case 41047:
                case 41049:
                case 41051:
                case 41054:
                case 41055:
                case 41057:
                case 41059:
                    usbMode = MODE_AUDIO;
                    break;
                default:
                    usbMode = -1;
                    break;
            }

            // Set before the group branches, so it holds this id even when no manager is started.
            FotaApplication.instance.productId = pid;

            // A model group other than 0, 1 or 2 falls through the switch and nothing happens.
            switch (modelGroup) {
                case MODEL_GROUP_BES:
                    if (usbMode == MODE_AUDIO) {
                        SLog.logInfo(LOG_TAG, "MODE_AUDIO");

                        mUiManager = mApp.uiManager;
                        // An existing manager of the right type is left alone, so repeated attach
                        // broadcasts do not restart the flow. Here the type test comes before
                        // isFirmwareCheckNeeded, the reverse of the other two groups.
                        if (mUiManager == null || !(mUiManager instanceof BesUiManager)) {
                            if (Util.isFirmwareCheckNeeded(FotaApplication.instance.getApplicationContext())) {
                                mUiManager = new BesUiManager(mContext);
                                mApp.uiManager = mUiManager;
                                // FotaService.getFotaManager reads a "pid" extra to pick its
                                // manager class.
                                intent.putExtra("pid", pid);
                                mUiManager.sendCommand("start_fota_service", intent);
                                // Counts each check that is started; incrementFotaNoticeCount also
                                // stamps the time of the first one.
                                incrementFotaNoticeCount(mContext);

                            }
                        }
                    } else if (usbMode == MODE_DOWNLOAD) {
                        SLog.logInfo(LOG_TAG, "MODE_DOWNLOAD");
                        // Download mode relies on the manager created by an earlier audio-mode
                        // attach; without one the event is only logged.
                        mUiManager = mApp.uiManager;

                        if(mUiManager != null){
                            mUiManager.sendCommand("start_fota", intent);
                        } else {
                            SLog.logInfo(LOG_TAG, "Constants.BES_CDC_VID : mUiManager == null" );
                        }

                    }
                    break;

                case MODEL_GROUP_SYNAPTICS:
                    SLog.logInfo(LOG_TAG, "PID_SYNAPTICS");
                    if (usbMode == MODE_AUDIO) {
                        if (Util.isFirmwareCheckNeeded(FotaApplication.instance.getApplicationContext())) {
                            mUiManager = mApp.uiManager;
                            // Unlike the BES branch, the pid extra is added before the type test,
                            // so it is added even when no command is sent.
                            intent.putExtra("pid", pid);
                            if (mUiManager == null || !(mUiManager instanceof SynapticsUiManager)) {
                                mUiManager = new SynapticsUiManager(mContext);
                                mApp.uiManager = mUiManager;
                                mUiManager.sendCommand("start_fota_service", intent);
                                incrementFotaNoticeCount(mContext);
                            }
                        }
                    }
                    break;
                case MODEL_GROUP_REALTEK:
                    SLog.logInfo(LOG_TAG, "PID_REALTEK");
                    if (usbMode == MODE_AUDIO) {
                        if (Util.isFirmwareCheckNeeded(FotaApplication.instance.getApplicationContext())) {
                            mUiManager = mApp.uiManager;
                            intent.putExtra("pid", pid);
                            if (mUiManager == null || !(mUiManager instanceof RealtekUiManager)) {
                                mUiManager = new RealtekUiManager(mContext);
                                mApp.uiManager = mUiManager;
                                mUiManager.sendCommand("start_fota_service", intent);
                                incrementFotaNoticeCount(mContext);
                            }
                        }
                    }
                    break;

            }
        }
    }

    /**
     * Reads the stored counter, writes the current time to last_check_time when the counter is 0,
     * then stores the counter plus one. Example: "0" becomes "1" with a new timestamp, while "3"
     * becomes "4" and leaves the timestamp alone. The stored string must parse as an int, or
     * parseInt throws NumberFormatException.
     */
    public static void incrementFotaNoticeCount(final Context context) {
        int count = Integer.parseInt(Util.getPreferenceString(context, "count_show_fw_update_noti"));
        if (count == 0) {
            Util.putPreferenceString(FotaApplication.instance.getApplicationContext(), "last_check_time", Long.toString(System.currentTimeMillis()));
        }
        count++;
        Util.putPreferenceString(context, "count_show_fw_update_noti", Integer.toString(count));
    }

    /**
     * True only when the configuration reports the desk UI mode.
     */
    private static boolean isDesktopMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK;
    }

}
