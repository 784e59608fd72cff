package com.samsung.android.app.earphonetypec.ui;

/**
 * Bes IC Base UI Manager Interface
 */
public interface BesUIManager extends IUiManager {

}
