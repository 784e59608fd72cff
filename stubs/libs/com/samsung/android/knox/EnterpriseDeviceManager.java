package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * Stand-in for the phone vendor's device-policy service: one policy per application, which allows
 * USB until a caller restricts it.
 */
public class EnterpriseDeviceManager {
    private static EnterpriseDeviceManager instance;

    private final Context context;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new EnterpriseDeviceManager(application);
        }
        return instance;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }
}
