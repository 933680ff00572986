package com.landicorp.android.eptapi.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * Receives the terminal service's events of one event id for a package. MasterController hands
 * each event to deliver: on the service's calling thread after setRunOnIPCThread, else on the
 * listener's PausableHandler, else on the main looper.
 */
public abstract class RemoteListener {
    private static final Logger logger = Logger.getLogger(RemoteListener.class);
    private final PausableHandler handler;
    private volatile boolean runOnIPCThread;
    private String packageName;

    public RemoteListener() {
        this(null);
    }

    public RemoteListener(PausableHandler handler) {
        this.handler = handler;
    }

    public abstract int getEventId();

    /**
     * The event payload, positioned at 0. The parcel is recycled after this returns.
     */
    protected abstract void onListened(Parcel data);

    /**
     * Called once the listener has been uninstalled.
     */
    public void onDetached() {
    }

    /**
     * Called when the terminal service has died.
     */
    public void onCrash() {
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRunOnIPCThread() {
        this.runOnIPCThread = true;
    }

    public final void deliver(final byte[] payload) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                logger.debug("event %d for %s", getEventId(), packageName);
                Parcel data = Parcel.obtain();
                try {
                    data.unmarshall(payload, 0, payload.length);
                    data.setDataPosition(0);
                    onListened(data);
                } finally {
                    data.recycle();
                }
            }
        };
        if (runOnIPCThread) {
            task.run();
        } else if (handler != null) {
            handler.post(task);
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
