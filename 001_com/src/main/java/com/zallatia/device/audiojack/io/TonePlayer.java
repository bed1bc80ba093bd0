package com.zallatia.device.audiojack.io;

import android.media.AudioFormat;
import android.media.AudioManager;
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
        if (tone == playingTone && (tone == null || track != null)) {
            return;
        }
        stopTrack();
        playingTone = tone;
        if (tone == null) {
            return;
        }
        // 100 ms of sound: a whole number of cycles for any tone of whole tens of Hz, so the loop is seamless.
        int frames = sampleRate / 10;
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            byte v = (byte) (128 + (int) Math.round(100.0 * Math.sin(2.0 * Math.PI * tone.frequency * i / sampleRate)));
            pcm[2 * i] = v;
            pcm[2 * i + 1] = v;
        }
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT, pcm.length, AudioTrack.MODE_STATIC);
            track.write(pcm, 0, pcm.length);
            track.setLoopPoints(0, frames, -1);
            track.play();
        } catch (RuntimeException e) {
            UMLog.w(TAG, "tone " + tone + " failed: " + e);
            stopTrack();
            playingTone = null;
        }
    }

    public synchronized void release() {
        setPlayingTone(null);
    }

    private void stopTrack() {
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            track.release();
            track = null;
        }
    }
}
