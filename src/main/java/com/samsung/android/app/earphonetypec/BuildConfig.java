package com.samsung.android.app.earphonetypec;

public final class BuildConfig {
}
