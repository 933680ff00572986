/*
 * Checks the beeper's tone frequency and its stopping by capturing the PCM data written to
 * AudioTrack under Robolectric. A Capture listener keeps up to one second of 16-bit samples for
 * estimating the frequency. It also counts every byte written, so quiet() can tell when writing
 * has stopped.
 */
package com.landicorp.android.eptapi.device.beeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BeepApiTest {
    /** Keeps the first second of 16-bit samples written to any AudioTrack and counts the rest. */
    private static class Capture implements ShadowAudioTrack.OnAudioDataWrittenListener {
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        long total;
        int sampleRate;

        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
            sampleRate = format.getSampleRate();
            // 2 * sampleRate bytes is one second at two bytes per sample. Once head is full, room
            // is zero or negative and nothing more is kept.
            int room = 2 * sampleRate - head.size();
            head.write(audio, 0, Math.max(0, Math.min(room, audio.length)));
            total += audio.length;
        }

        synchronized long total() {
            return total;
        }

        /** The tone's frequency from the sign changes in the kept samples, once enough came. */
        double frequency() throws InterruptedException {
            for (int i = 0; i < 250; i++) {
                synchronized (this) {
                    // Waits until at least 0.2 s of samples are kept, for example 17640 bytes at
                    // 44100 Hz, polling every 20 ms for up to about 5 s.
                    if (sampleRate > 0 && head.size() >= sampleRate / 5 * 2) {
                        byte[] pcm = head.toByteArray();
                        int n = pcm.length / 2;
                        int crossings = 0;
                        short previous = 0;
                        for (int s = 0; s < n; s++) {
                            // Rebuilds each little-endian 16-bit sample: the high byte keeps its
                            // sign and the low byte is masked to unsigned.
                            short sample = (short) ((pcm[2 * s] & 0xFF) | (pcm[2 * s + 1] << 8));
                            if (s > 0 && (previous < 0) != (sample < 0)) {
                                crossings++;
                            }
                            previous = sample;
                        }
                        // A sine crosses zero twice per cycle, so the cycle count is crossings / 2
                        // over n / sampleRate seconds. For example, 400 crossings in 8820 samples
                        // at 44100 Hz give 1000 Hz.
                        return crossings / 2.0 * sampleRate / n;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no tone");
        }

        synchronized void clear() {
            head.reset();
        }

        /** True once nothing is written for 100 ms, within 3 s. */
        boolean quiet() throws InterruptedException {
            for (int i = 0; i < 30; i++) {
                long before = total();
                Thread.sleep(100);
                if (total() == before) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Capture capture = new Capture();

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(capture);
    }

    @After
    public void tearDown() {
        BeepApi.getInstance().stop();
        ShadowAudioTrack.removeAudioDataListener(capture);
    }

    @Test
    public void toneAtFrequencyEndsByTimeZeroAndStop() throws Exception {
        BeepApi beeper = BeepApi.getInstance();
        beeper.beep(1000, 60000);
        assertEquals(1000, capture.frequency(), 10);
        // beep(0) is expected to end the 60-second tone.
        beeper.beep(0);
        assertTrue(capture.quiet());

        // Clearing head makes the next estimate use only the new tone's samples.
        capture.clear();
        // The one-argument beep uses a default tone, expected near 720 Hz, and must stop on its
        // own after 200 ms.
        beeper.beep(200); // the default tone for 200 ms
        assertEquals(720, capture.frequency(), 10);
        assertTrue(capture.quiet());

        capture.clear();
        beeper.beep(2500, 60000);
        assertEquals(2500, capture.frequency(), 25);
        // stop() must end a long tone just as beep(0) did; tearDown also calls it so no tone
        // outlives a test.
        beeper.stop();
        assertTrue(capture.quiet());
    }
}
