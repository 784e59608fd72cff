/*
 * Android Handler carrying the id EventHandlerManager keys it by, plus a listener.
 */
package com.samsung.android.app.earphonetypec.eventhandler.base;

import android.os.Handler;

public class BaseEventHandler extends Handler {
    public int id;
    public IBaseEventListener listener;
}
