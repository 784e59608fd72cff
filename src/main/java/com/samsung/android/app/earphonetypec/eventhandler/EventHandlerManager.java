/*
 * Keeps one process-wide registry of event handlers keyed by their integer id, with registration
 * and lookup guarded by the same ReentrantLock. getInstance() creates the registry lazily, and
 * getDefaultHandler() returns whichever handler holds id 1.
 */
package com.samsung.android.app.earphonetypec.eventhandler;

import com.samsung.android.app.earphonetypec.common.SLog;
import com.samsung.android.app.earphonetypec.eventhandler.base.BaseEventHandler;
import com.samsung.android.app.earphonetypec.eventhandler.uievent.FotaUiEventHandler;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class EventHandlerManager {
    private static final String TAG = "EventHandlerManager";

    public static EventHandlerManager instance = null;

    public final ReentrantLock lock = new ReentrantLock();

    public final HashMap<Integer, BaseEventHandler> handlers;

    /**
     * Concurrent first calls still get one instance, because the null check and the creation both
     * run under the class lock.
     */
    public static EventHandlerManager getInstance() {
        synchronized (EventHandlerManager.class) {
            if (instance == null) {
                instance = new EventHandlerManager();
            }
        }
        return instance;
    }

    public EventHandlerManager() {
        handlers = new HashMap<>();
    }

    public final void registerHandler(FotaUiEventHandler listenerHandler) {

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            SLog.logInfo(TAG, "listenerHandler.getId() ==" + listenerHandler.id);
            // An id of 0 is never stored, and a second handler with an existing id replaces the
            // first.
            if (listenerHandler.id != 0) {
                handlers.put(listenerHandler.id, listenerHandler);
            }
        } catch (Exception e) {

        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when no handler with id 1 has been registered.
     */
    public final BaseEventHandler getDefaultHandler() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // FotaUiEventHandler registers itself with id 1
            return handlers.get(1);
        } catch (Exception e) {

        } finally {
            lock.unlock();
        }

        return null;
    }
}
