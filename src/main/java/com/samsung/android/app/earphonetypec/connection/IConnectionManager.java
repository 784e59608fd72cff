package com.samsung.android.app.earphonetypec.connection;

/**
 * Connection manager interface class
 */

public interface IConnectionManager {

    /**
     * Asks whether the connection is ready, and is notified when it is torn down.
     */
    interface OnConnectionListener {
        boolean isConnectionReady();

        void onDisconnected();
    }
}
