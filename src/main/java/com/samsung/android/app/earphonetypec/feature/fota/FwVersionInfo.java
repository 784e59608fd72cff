/*
 * Empty class with no state or behaviour of its own.
 */
package com.samsung.android.app.earphonetypec.feature.fota;

public class FwVersionInfo {}
