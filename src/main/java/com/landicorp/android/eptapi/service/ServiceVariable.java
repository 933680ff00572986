package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the listeners a device has started, per package, under keys that the device remembers.
 */
public final class ServiceVariable {
    private static final Map<String, Map<Integer, RemoteListener>> LISTENERS = new HashMap<String, Map<Integer, RemoteListener>>();
    private static int nextKey = 1;

    private ServiceVariable() {
    }

    public static synchronized int saveListener(String packageName, RemoteListener listener) {
        Map<Integer, RemoteListener> saved = LISTENERS.get(packageName);
        if (saved == null) {
            saved = new HashMap<Integer, RemoteListener>();
            LISTENERS.put(packageName, saved);
        }
        int key = nextKey++;
        saved.put(key, listener);
        return key;
    }

    public static synchronized RemoteListener getListener(String packageName, int key) {
        Map<Integer, RemoteListener> saved = LISTENERS.get(packageName);
        return saved == null ? null : saved.get(key);
    }

    /**
     * Forgets the listener saved under key.
     *
     * @return the id MasterController installed it under, or null when it is not installed
     */
    public static Integer removeListener(String packageName, int key) {
        RemoteListener listener;
        synchronized (ServiceVariable.class) {
            Map<Integer, RemoteListener> saved = LISTENERS.get(packageName);
            listener = saved == null ? null : saved.remove(key);
        }
        return listener == null ? null : MasterController.getInstance().getListenerId(packageName, listener);
    }
}
