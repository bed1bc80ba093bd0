/*
 * Turns command bytes into the reader's biphase wave and plays it once through an AudioTrack.
 * startPlayback builds the 16-bit wave with makeWave from the stored rates and lead, and flips its
 * sign when direction is 0. It then scales the wave to unsigned 8-bit and hands it to play, which
 * TonePlayer also uses for its looped tones. Only the track of the latest playback is kept;
 * stopPlayback or the next start stops and releases it.
 */
package com.zallatia.device.audiojack.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

/**
 * Plays a command to the reader as a wave in the format described in RWaveParser.
 */
public class AudioOutputController {
    private final static String TAG = "SDK::AudioOutput";

    /** peak level of the wave (16-bit scale) */
    public static final int AMPLITUDE = 24000;

    private int sampleRate = 48000;
    private int baudRate = 9600;
    private int direction = 1;
    private int powerupMs = 0;
    private AudioTrack track = null;

    /** All reader types take the same wave; the type is accepted as callers pass it. */
    public AudioOutputController(ReaderInfo.DEVICE_TYPE readerType) {
    }

    /** Output sampling rate, baud rate, output direction and power-up lead. */
    public synchronized void setConfig(StructConfigParameters config) {
        if (config == null) {
            return;
        }
        if (config.getFrequenceOutput() > 0) {
            sampleRate = config.getFrequenceOutput();
        }
        if (config.getBaudRate() > 0) {
            baudRate = config.getBaudRate();
        }
        direction = config.getDirectionOutputWave();
        // Negative power-up times are treated as none.
        powerupMs = Math.max(0, config.getPowerupLastBeforeCMD());
    }

    /** Starts playing data and returns at once; a wave still playing is stopped first. */
    public synchronized void startPlayback(byte[] data) {
        stopPlayback();
        short[] wave = makeWave(data, sampleRate, baudRate, powerupMs);
        byte[] mono = new byte[wave.length];
        for (int i = 0; i < wave.length; i++) {
            int v = (direction == 0) ? -wave[i] : wave[i];
            // Maps the 16-bit level to unsigned 8-bit around 128: AMPLITUDE 24000 gives 128 +
            // 24000 * 127 / 32767 = 128 + 93 = 221, and -24000 gives 35.
            mono[i] = (byte) (128 + v * 127 / 32767);
        }
        track = play(mono, sampleRate, false);
    }

    public synchronized void stopPlayback() {
        stop(track);
        track = null;
    }

    /**
     * Plays 8-bit mono samples on both channels at sampleRate, once or in an endless loop; returns
     * the playing track, or null when it could not be played.
     */
    static AudioTrack play(byte[] mono, int sampleRate, boolean loop) {
        // Each sample goes to both left and right, so pcm is twice as long and one stereo frame is
        // two bytes.
        byte[] pcm = new byte[mono.length * 2];
        for (int i = 0; i < mono.length; i++) {
            pcm[2 * i] = mono[i];
            pcm[2 * i + 1] = mono[i];
        }
        AudioTrack t = null;
        try {
            t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT, pcm.length, AudioTrack.MODE_STATIC);
            t.write(pcm, 0, pcm.length);
            if (loop) {
                // Loop points count frames, so mono.length covers the whole buffer; -1 repeats
                // without end.
                t.setLoopPoints(0, mono.length, -1);
            }
            t.play();
            return t;
        } catch (RuntimeException e) {
            UMLog.w(TAG, "playback failed: " + e);
            // The constructor may have thrown and left t null, which stop ignores.
            stop(t);
            return null;
        }
    }

    /** Stops and releases a track from play; null does nothing. */
    static void stop(AudioTrack t) {
        if (t != null) {
            try {
                t.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            t.release();
        }
    }

    public void release() {
        stopPlayback();
    }

    /**
     * The wave of one packet (see RWaveParser), 16-bit mono samples at sampleRate: the preamble
     * lasts leadMs or PREAMBLE_BITS bits, whichever is longer.
     */
    public static short[] makeWave(byte[] data, int sampleRate, int baudRate, int leadMs) {
        // The lead in bits is the power-up time at the baud rate: 10 ms at 9600 baud gives 96
        // bits, while 0 ms falls back to the 24 preamble bits.
        int lead = Math.max(RWaveParser.PREAMBLE_BITS, (int) ((long) leadMs * baudRate / 1000));
        int n = data.length;
        // Lead zeros, nine bits per byte (check byte included), the end bit and the postamble. For
        // example, 2 data bytes with a 24-bit lead give 24 + 3 * 9 + 1 + 4 = 56 bits.
        boolean[] bits = new boolean[lead + (n + 1) * 9 + 1 + RWaveParser.POSTAMBLE_BITS];
        int k = lead;
        int check = 0;
        for (int i = 0; i <= n; i++) {
            int b = (i < n) ? data[i] : check;
            check ^= b;
            bits[k++] = true;
            for (int j = 0; j < 8; j++) {
                bits[k++] = ((b >> j) & 1) != 0;
            }
        }
        // the end bit and the postamble stay 0
        double cell = (double) sampleRate / baudRate;
        // Half a cell longer than the bits, so the closing flip at end has room. At 48000 Hz and
        // 9600 baud the cell is 5 samples, and 56 bits give ceil(56.5 * 5) = 283 samples.
        short[] out = new short[(int) Math.ceil((bits.length + 0.5) * cell)];
        int level = -1;
        int bit = 0;
        boolean midDone = true;
        double end = bits.length * cell;
        boolean endDone = false;
        for (int i = 0; i < out.length; i++) {
            // flips at each cell start, in the middle of 1 cells, and once after the last cell
            if (!midDone && (bit - 0.5) * cell <= i) {
                level = -level;
                midDone = true;
            }
            while (bit < bits.length && bit * cell <= i) {
                level = -level;
                midDone = !bits[bit];
                bit++;
            }
            if (!endDone && end <= i) {
                level = -level;
                endDone = true;
            }
            out[i] = (short) (level * AMPLITUDE);
        }
        return out;
    }
}
