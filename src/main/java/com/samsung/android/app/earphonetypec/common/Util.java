/*
 * Static helpers for update checks: device-management restriction, country, battery level, network
 * state, test-folder flags, and a timed firmware-check gate kept in default SharedPreferences.
 * isFirmwareCheckNeeded reads and writes the preference keys through getPreferenceString and
 * putPreferenceString, so it shares that stored state with any other caller of those two methods.
 */
package com.samsung.android.app.earphonetypec.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SemSystemProperties;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;

public class Util {
    /**
     * Reaches the Knox restriction policy by reflection, so the code also runs where those classes
     * are missing. Any exception, such as a missing class or method, makes it return false.
     */
    public static boolean isMdmEnabled(Context context) {
        try {
            Class<?> enterpriseDeviceManagerClass = Class.forName("com.samsung.android.knox.EnterpriseDeviceManager");
            Method getInstanceMethod = enterpriseDeviceManagerClass.getMethod("getInstance", Context.class);
            Method getRestrictionPolicyMethod = enterpriseDeviceManagerClass.getMethod("getRestrictionPolicy");

            Object enterpriseDeviceManagerObject = getInstanceMethod.invoke(enterpriseDeviceManagerClass, context);
            Object restrictionPolicyObject = getRestrictionPolicyMethod.invoke(enterpriseDeviceManagerObject);

            Class<?> restrictionPolicyClass = Class.forName("com.samsung.android.knox.restriction.RestrictionPolicy");

            Method isUsbHostStorageAllowedMethod = restrictionPolicyClass.getMethod("isUsbHostStorageAllowed");
            boolean usbHostStorageIsAllowed = (boolean) isUsbHostStorageAllowedMethod.invoke(restrictionPolicyObject);

            Method getUsbExceptionListMethod = restrictionPolicyClass.getMethod("getUsbExceptionList");
            int usbExceptionList = (int) getUsbExceptionListMethod.invoke(restrictionPolicyObject);

            // Counts as restricted when USB host storage is refused or the exception list value is
            // 1 or more.
            if (!usbHostStorageIsAllowed || usbExceptionList >= 1) {
                SLog.logError("checkMDMStatus", "turn on MDM");
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * If the system-properties class or method is missing, the country code stays null, every
     * equalsIgnoreCase below gives false, and the method returns false.
     */
    public static boolean isJapanModel() {
        String strCountryCode = null;

        try {
            strCountryCode = SemSystemProperties.getCountryIso();
        } catch (NoClassDefFoundError err) {
            SLog.v("getCountryIsoCode: NoClassDefFoundError] " + err.getMessage());
        } catch (NoSuchMethodError err) {
            SLog.v("getCountryIsoCode: NoSuchMethodError] " + err.getMessage());
        }
        SLog.v("isJapanModel country code " + strCountryCode);

        if (JAPAN_NAME.equalsIgnoreCase(strCountryCode)
                || JPN_CODE.equalsIgnoreCase(strCountryCode)
                || JP_CODE.equalsIgnoreCase(strCountryCode)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBatterySufficient(Context context) {
        int level, scale;
        float percentage = 0.0F;
        Intent batteryIntent;

        if (context != null) {
            // A null receiver makes registerReceiver return the current sticky battery intent
            // without registering anything.
            batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            percentage = (level / (float) scale) * 100;
        } else {
            return false;
        }

        SLog.logInfo("Battery percentage", String.valueOf(Math.round(percentage)));

        // The threshold itself passes: 14 of 100 gives 14% and false, and 15 of 100 gives 15% and
        // true.
        return !(percentage < LOW_BATTERY_THRESHOLD);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isFolderExist(String strPath) {
        File file = new File(strPath);
        SLog.logInfo(TAG, "is " + strPath + " folder exist? " + file.exists());
        return file.exists();
    }

    /**
     * Decides whether to look for new firmware. It returns true when the test folder exists or on
     * the first run. Within the interval it returns true only while fewer than three notifications
     * have been shown. After the interval the cached last-check data is cleared and it returns
     * true. It never writes PREF_LAST_CHECK_TIME.
     */
    public static boolean isFirmwareCheckNeeded(Context context) {
        SLog.logInfo(TAG, "isCheckFirmwareVersion ");

        /* folder check */
        if (isFolderExist(TEST_FORCE_CHECK_FIRMWARE_VERSION)) {
            return true;
        }

        String lastTime = getPreferenceString(context, PREF_LAST_CHECK_TIME);
        long currentTime = System.currentTimeMillis();
        String countShowFwUpdateNoti = getPreferenceString(context, PREF_COUNT_SHOW_FW_UPDATE_NOTI);
        SLog.logInfo(TAG, "isCheckFirmwareVersion : lastTime : " + lastTime + "   currentTime : " + currentTime + "   countShowFwUpdateNoti :" + countShowFwUpdateNoti);

        if (!TextUtils.isEmpty(lastTime)) {
            SLog.logInfo(TAG, "lastCheckTime not null!");
            // The stored values must be numeric strings: a non-number throws
            // NumberFormatException, which is not caught here.
            long lastCheckTime = Long.parseLong(lastTime);
            int countShowNoti = Integer.parseInt(countShowFwUpdateNoti);

            long distanceTime;
            try {
                // Converts hours to milliseconds with overflow checks: 6 * 60 * 60 * 1000 =
                // 21,600,000 ms. On overflow the interval becomes Long.MAX_VALUE, so it never runs
                // out.
                distanceTime = Math.multiplyExact(Math.multiplyExact((long) Math.multiplyExact(MIN_INTERVAL_FIRMWARE_CHECK, 60), (long) 60), (long) 1000);
                SLog.logInfo(TAG, "distanceTime = " + distanceTime);
            } catch (ArithmeticException e) {
                SLog.logError(TAG, "Overflow while calculating distanceTime");
                distanceTime = Long.MAX_VALUE;
            }

            // Example: a check 5 hours ago is under 21,600,000 ms, so the else branch runs, and
            // with count 2 the result is true but with count 3 it is false.
            if ((currentTime - lastCheckTime) >= distanceTime) {
                SLog.logInfo(TAG, "Reset last check data!");
                // Clears the cached version, binary path and product id from the last check so the
                // next check starts fresh.
                putPreferenceString(context, PREF_FW_VERSION_LAST_CHECK, "");
                putPreferenceString(context, PREF_BIN_FILE_PATH_LAST_CHECK, "");
                putPreferenceString(context, PREF_PID_LAST_CHECK, "");
            } else {
                return countShowNoti < MAX_COUNT_SHOW_UPDATE_FOTA_NOTIFICATION;
            }
        }

        // Reached on the first run and after the interval runs out, and in both cases it resets
        // the shown-notification count.
        putPreferenceString(context, PREF_COUNT_SHOW_FW_UPDATE_NOTI, "0");

        return true;
    }

    public static String getPreferenceString(Context context, String prefString) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // The notification count defaults to "0", so Integer.parseInt gets a number when the key
        // was never written. Every other key defaults to "".
        if (prefString.equals(PREF_COUNT_SHOW_FW_UPDATE_NOTI)) {
            return sharedPref.getString(prefString, "0");
        }

        return sharedPref.getString(prefString, "");
    }

    public static void putPreferenceString(Context context, String prefString, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(prefString, value);
        // apply() writes to disk asynchronously, but later reads in the same process see the new
        // value at once.
        editor.apply();
    }

    private static final String TAG = "Util";

    private static final String JAPAN_NAME = "JAPAN";
    private static final String JPN_CODE = "JPN";
    private static final String JP_CODE = "JP";

    private static final int LOW_BATTERY_THRESHOLD = 15;

    /* Minimum interval between firmware checks, in hours */
    private static final int MIN_INTERVAL_FIRMWARE_CHECK = 6;
    /**
     * Once this many notifications have been shown, checks inside the interval are refused.
     */
    private static final int MAX_COUNT_SHOW_UPDATE_FOTA_NOTIFICATION = 3;

    /**
     * The existence of this directory forces a firmware check every time.
     */
    private static final String TEST_FORCE_CHECK_FIRMWARE_VERSION = "/storage/emulated/0/test_ctype_earphone_check_everytime/";

    private static final String PREF_LAST_CHECK_TIME = "last_check_time";
    private static final String PREF_COUNT_SHOW_FW_UPDATE_NOTI = "count_show_fw_update_noti";
    private static final String PREF_FW_VERSION_LAST_CHECK = "version_fw_last_check";
    private static final String PREF_BIN_FILE_PATH_LAST_CHECK = "binary_file_path_last_check";
    private static final String PREF_PID_LAST_CHECK = "pid_last_check";
}
