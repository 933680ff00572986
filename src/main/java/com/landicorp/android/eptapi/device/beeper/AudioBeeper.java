package com.landicorp.android.eptapi.device.beeper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a sine tone as 16-bit mono PCM on an AudioTrack in stream mode. start prepares the track,
 * each play writes the next stretch of the tone (the phase runs on across calls, so the stretches
 * join without a click), stop ends and releases the track.
 */
class AudioBeeper {
    private static final int SAMPLE_RATE = 44100;
    /** Samples written by one play call: 20 ms. */
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 50;
    private static final double AMPLITUDE = Short.MAX_VALUE / 2.0;

    private AudioTrack track;
    private byte[] buffer;
    private double phase;
    private double phaseStep;

    synchronized void start(int freq) {
        stop();
        phase = 0;
        phaseStep = 2 * Math.PI * freq / SAMPLE_RATE;
        buffer = new byte[CHUNK_SAMPLES * 2];
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, buffer.length), AudioTrack.MODE_STREAM);
        track.play();
    }

    /** Writes one buffer of the tone; does nothing once stopped. */
    synchronized void play() {
        if (track == null) {
            return;
        }
        for (int i = 0; i < CHUNK_SAMPLES; i++) {
            short sample = (short) Math.round(AMPLITUDE * Math.sin(phase));
            buffer[2 * i] = (byte) sample;
            buffer[2 * i + 1] = (byte) (sample >> 8);
            phase += phaseStep;
        }
        phase %= 2 * Math.PI;
        track.write(buffer, 0, buffer.length);
    }

    synchronized void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }
}
