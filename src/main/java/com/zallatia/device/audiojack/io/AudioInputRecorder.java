/*
 * Owns one AudioRecord and one reader thread at a time. setConfig only stores values.
 * startRecording releases any earlier recorder, builds a new one from those values and starts a
 * thread that reads blocks and offers each to the shared queue. stopRecording ends the thread
 * before stopping the recorder, and release frees it. The control methods are synchronized, so
 * start, stop and release never interleave; the reader thread touches only the running flag and
 * its own recorder reference.
 */
package com.zallatia.device.audiojack.io;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records 16-bit mono PCM from the headset microphone at the input sampling rate and puts each
 * block read into the sample queue that IOManager's decode thread drains.
 */
public class AudioInputRecorder {
    private final static String TAG = "SDK::AudioInput";

    /**
     * Unbounded, so offer never drops a block; every block is a fresh array that the consumer may
     * keep.
     */
    private final BlockingQueue<short[]> sampleQueue = new LinkedBlockingQueue<short[]>();
    private int sampleRate = 48000;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int recordBufferSize = 0;
    private int readBufferSize = 0;
    private AudioRecord record = null;
    private Thread readThread = null;
    /**
     * Volatile, so the reader thread sees stopRecording's false without holding the lock.
     */
    private volatile boolean running = false;

    /** Recording needs nothing from the context; it is accepted as callers pass it. */
    public AudioInputRecorder(Context context) {
    }

    /**
     * Input sampling rate, audio source (voice recognition or microphone), record buffer size in
     * bytes and read block size in samples (0 or less picks a size). Takes effect at the next start.
     */
    public synchronized void setConfig(StructConfigParameters config) {
        if (config == null) {
            return;
        }
        if (config.getFrequenceInput() > 0) {
            sampleRate = config.getFrequenceInput();
        }
        audioSource = (config.getUseVoiceRecognition() == 1) ? MediaRecorder.AudioSource.VOICE_RECOGNITION
                : MediaRecorder.AudioSource.MIC;
        recordBufferSize = config.getRecordBufferSize();
        readBufferSize = config.getRecordReadBufferSize();
    }

    public BlockingQueue<short[]> getSampleQueue() {
        return sampleQueue;
    }

    /** Starts recording with the current config on a thread of its own; the queue is emptied first. */
    public synchronized void startRecording() {
        // Stopping and freeing any earlier recorder first means a second start never leaves two
        // threads feeding the queue.
        release();
        sampleQueue.clear();
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for an unsupported rate, and
        // recordBufferSize may be 0; the fallback below catches both.
        int bufferSize = Math.max(minSize, recordBufferSize);
        if (bufferSize <= 0) {
            bufferSize = sampleRate;    // half a second
        }
        // The default block is a fiftieth of a second, e.g. 48000 / 50 = 960 samples (20 ms) per
        // queue entry.
        final int blockSize = (readBufferSize > 0) ? readBufferSize : sampleRate / 50;
        try {
            record = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                UMLog.w(TAG, "recorder not initialized");
                release();
                return;
            }
            record.startRecording();
        } catch (RuntimeException e) {
            UMLog.w(TAG, "start recording failed: " + e);
            release();
            return;
        }
        // The thread keeps its own reference, so it never reads the field that release sets to
        // null.
        final AudioRecord rec = record;
        running = true;
        readThread = new Thread("Audio Input") {
            @Override
            public void run() {
                while (running) {
                    short[] block = new short[blockSize];
                    int n = rec.read(block, 0, blockSize);
                    if (n < 0) {
                        UMLog.w(TAG, "read failed: " + n);
                        break;
                    }
                    if (n == 0) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                    // A short read is trimmed to an exact-length copy, so consumers can treat
                    // block.length as the sample count.
                    if (n < blockSize) {
                        short[] part = new short[n];
                        System.arraycopy(block, 0, part, 0, n);
                        block = part;
                    }
                    sampleQueue.offer(block);
                }
            }
        };
        readThread.start();
    }

    public synchronized void stopRecording() {
        running = false;
        if (readThread != null) {
            // Joining until the thread is dead, even across interrupts, keeps the recorder from
            // being stopped or released while a read on it is still running. The wait lasts until
            // the read in progress returns.
            while (readThread.isAlive()) {
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                }
            }
            readThread = null;
        }
        if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
        }
    }

    public synchronized void release() {
        stopRecording();
        if (record != null) {
            record.release();
            record = null;
        }
    }
}
