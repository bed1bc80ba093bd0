/*
 * Keeps at most one looping AudioTrack, built by AudioOutputController.play from a generated sine
 * buffer. setPlayingTone replaces the track and release stops it. playingTone is null whenever
 * nothing plays, including after a failed start.
 */
package com.zallatia.device.audiojack.io;

import android.media.AudioTrack;

import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

/**
 * Plays one steady tone (sine, both channels, 8-bit PCM at the output sampling rate) in an endless
 * loop until another tone or null is set.
 */
public class TonePlayer {
    private final static String TAG = "SDK::TonePlayer";

    private int sampleRate = 48000;
    private ToneType playingTone = null;
    private AudioTrack track = null;

    /** Takes the output sampling rate. A tone already playing keeps its rate until set again. */
    public synchronized void setConfig(StructConfigParameters config) {
        if (config != null && config.getFrequenceOutput() > 0) {
            sampleRate = config.getFrequenceOutput();
        }
    }

    public synchronized ToneType getPlayingTone() {
        return playingTone;
    }

    /** Starts the given tone, or stops any tone when null. Setting the tone already playing does nothing. */
    public synchronized void setPlayingTone(ToneType tone) {
        // A tone equal to playingTone but with no track is started again rather than skipped.
        if (tone == playingTone && (tone == null || track != null)) {
            return;
        }
        AudioOutputController.stop(track);
        track = null;
        playingTone = tone;
        if (tone == null) {
            return;
        }
        // 100 ms of sound: a whole number of cycles for any tone of whole tens of Hz, so the loop is seamless.
        byte[] mono = new byte[sampleRate / 10];
        for (int i = 0; i < mono.length; i++) {
            // An amplitude of 100 around the unsigned midpoint 128 keeps samples within 28 to 228.
            mono[i] = (byte) (128 + (int) Math.round(100.0 * Math.sin(2.0 * Math.PI * tone.frequency * i / sampleRate)));
        }
        track = AudioOutputController.play(mono, sampleRate, true);
        if (track == null) {
            UMLog.w(TAG, "tone " + tone + " failed");
            // Cleared, so getPlayingTone does not report a tone that is not sounding.
            playingTone = null;
        }
    }

    public synchronized void release() {
        setPlayingTone(null);
    }
}
