package com.samsung.android.app.earphonetypec.ui;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * UI Manager 기본 Interface
 */
public interface IUiManager {
    /**
     * UI apk 에서 서비스를 제어하기 위한 command 입니다
     *
     * @param action 명령
     * @param intent 명령에 대한 부가 데이터
     */
    void sendCommand(final String action, @Nullable final Intent intent);
}
