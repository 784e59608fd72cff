package com.samsung.android.app.earphonetypec.ui;

/**
 * FOTA를 위한 Sample App의 Interface
 */
public interface SampleUIManagerInterface extends IUiManager {

}
