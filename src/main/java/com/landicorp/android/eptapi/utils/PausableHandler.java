package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler on the main looper that holds back its messages while paused and hands them on, in
 * order, once resumed.
 */
public class PausableHandler extends Handler {
    private final List<Message> held = new ArrayList<Message>();
    private boolean paused;

    public PausableHandler() {
        super(Looper.getMainLooper());
    }

    public synchronized void pause() {
        paused = true;
    }

    public void resume() {
        List<Message> pending;
        synchronized (this) {
            paused = false;
            pending = new ArrayList<Message>(held);
            held.clear();
        }
        for (Message msg : pending) {
            sendMessage(msg);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        synchronized (this) {
            if (paused) {
                // The looper recycles msg after this returns, so a copy is kept.
                held.add(Message.obtain(msg));
                return;
            }
        }
        super.dispatchMessage(msg);
    }
}
