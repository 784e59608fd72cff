/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

public interface FwUpdaterBase {
}
