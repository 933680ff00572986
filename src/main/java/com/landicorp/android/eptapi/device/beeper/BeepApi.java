/*
 * Plays a tone of a given frequency for a given time through one shared instance. beep calls
 * audio.start, then starts a thread that calls audio.play in a loop while the volatile isPlaySound
 * flag is set. It also schedules a Timer task that clears the flag and calls audio.stop once the
 * time is up. stop, or a duration of zero, ends playback early by clearing the flag, interrupting
 * the thread and waiting for it.
 */
package com.landicorp.android.eptapi.device.beeper;

import java.util.Timer;
import java.util.TimerTask;

public class BeepApi {
    private static BeepApi INSTANCE = new BeepApi();
    AudioBeeper audio = new AudioBeeper();
    private Thread thread;
    private Timer timer;
    private TimerTask task;
    /**
     * Volatile because the caller and timer threads write it while the playback loop reads it.
     */
    volatile boolean isPlaySound;


    public static BeepApi getInstance() {
        return INSTANCE;
    }

    private BeepApi() {
    }

    public void beep(int freq, final long milliseconds) {
        if (milliseconds == 0) {
            stop();
        } else {
            stopInner();
            audio.start(freq);

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread mythread = Thread.currentThread();
                    while (isPlaySound && !mythread.isInterrupted()) {
                        audio.play();
                    }
                }
            });
            // The previous tone's task is cancelled so it can't cut the new tone short.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (task != null) {
                task.cancel();
                task = null;
            }
            timer = new Timer();
            task = new TimerTask() {

                @Override
                public void run() {
                    isPlaySound = false;
                    audio.stop();
                }
            };
            isPlaySound = true;
            thread.start();
            timer.schedule(task,milliseconds);
        }
    }

    public void beep(final long milliseconds) {
        beep(720, milliseconds);
    }

    public void stop() {
        stopInner();
        audio.stop();
    }

    private void stopInner() {
        if (thread != null) {
            isPlaySound = false;
            thread.interrupt();
            try {
                thread.join(1000);
                thread = null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }
    }

}
