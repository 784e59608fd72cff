package com.samsung.android.app.earphonetypec.ui.sample_ui;

import android.os.Message;

import com.samsung.android.app.earphonetypec.feature.fota.IFotaManager;

/**
 * FOTA 진행 상태를 받기 위한 Sample Listener
 */
class SampleFotaProcessListener implements IFotaManager.IFotaProcessListener {
    /**
     * Message codes follow callback order: 1 result, 2 progress, 3 finished, 4 error. obj carries
     * the boxed argument. onReady and onDestroyFota do nothing.
     */
    public final SampleUiManager manager;

    public SampleFotaProcessListener(SampleUiManager sampleUiManager) {
        manager = sampleUiManager;
    }

    @Override
    public final void onReady(boolean availability) {
    }

    /**
     * FOTA 가능 여부 결과를 받는 Callback 함수
     *
     * @param result FOTA 가능 여부
     */
    @Override
    public final void onResult(boolean result) {
        // 핸들러 Message 객체를 생성한다.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = result;
        throw new NullPointerException();
    }


    @Override
    public final void onDestroyFota() {
    }

    /**
     * progress 상황을 보여줄 때 처리하는 함수
     *
     * @param value 진행 상황
     */
    @Override
    public final void onProgress(int value) {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = value;
        throw new NullPointerException();
    }

    /**
     * 에러 수신시 처리하기 위한 함수
     *
     * @param errorType 문제 상황
     */
    @Override
    public final void onError(int errorType) {
        // 핸들러 Message 객체를 생성한다.
        Message msg = Message.obtain();
        msg.what = 4;
        msg.obj = errorType;
        throw new NullPointerException();
    }

    @Override
    public final void onFinished() {
        // 핸들러 Message 객체를 생성한다.
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = true;
        throw new NullPointerException();
    }
}
