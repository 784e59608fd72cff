/*
 * Handler created with id 1 and no listener, the id getDefaultHandler() looks up.
 */
package com.samsung.android.app.earphonetypec.eventhandler.uievent;

import com.samsung.android.app.earphonetypec.eventhandler.base.BaseEventHandler;

public class FotaUiEventHandler extends BaseEventHandler {

    public FotaUiEventHandler() {
        listener = null;
        id = 1;
    }
}
