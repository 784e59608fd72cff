/*
 * IConnectionManager implementation that declares no fields or methods of its own.
 */
package com.samsung.android.app.earphonetypec.connection.sample_ui;

import com.samsung.android.app.earphonetypec.connection.IConnectionManager;

public class SampleConnectionManager implements IConnectionManager {}
