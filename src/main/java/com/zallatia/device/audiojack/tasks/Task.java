/*
 * Base of the audio-jack jobs. run calls taskSetup, taskMain and taskCleanup in that order on the
 * TaskManager's thread, then tells the manager the task stopped and posts the report to the main
 * looper. Cancelling sets a volatile flag, then wakes safeWait and the IOManager so that a blocked
 * wait or exchange returns early; subclasses check isCanceled after each exchange and return null.
 * tone_saveAndStop and tone_restore share savedTone and are meant to be called in that order.
 */
package com.zallatia.device.audiojack.tasks;

import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.TonePlayer;
import com.zallatia.device.audiojack.io.ToneType;

import java.util.ArrayList;
import java.util.List;

/**
 * A job run by TaskManager on its own thread: taskSetup, then taskMain, then taskCleanup. The
 * Runnable taskMain returns (the report to the listener) is posted to the main thread after the
 * manager has been told the task stopped. A task is its own cancel condition and response
 * processor for the exchanges it makes through _readerCommunication.
 */
public abstract class Task implements Runnable, IOManager.ICancel, IOManager.ResponseProcessor {
    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG;
    protected final TaskManager _taskManager;
    protected final ReaderCommunication _readerCommunication;
    // the audio-jack objects of the link; null when the task runs without one (USB, serial, LE)
    protected final IOManager _ioManager;
    protected final TonePlayer _tonePlayer;
    protected final OnReceiverListener _umrMsg;
    protected final StructConfigParameters _config;

    /**
     * volatile because cancel is called from another thread than the one running run and polling
     * this flag.
     */
    private volatile boolean canceled = false;
    private final Object waitLock = new Object();
    private ToneType savedTone = null;

    protected Task(TaskManager taskManager, ReaderCommunication readerCommunication) {
        this.TAG = "SDK::" + getClass().getSimpleName();
        this._taskManager = taskManager;
        this._readerCommunication = readerCommunication;
        // The fields follow a null chain: no readerCommunication leaves all four null, and no
        // IOManager leaves _tonePlayer null as well.
        this._ioManager = (readerCommunication != null) ? readerCommunication.getIntern_IOManager() : null;
        this._tonePlayer = (_ioManager != null) ? _ioManager.getTonePlayer() : null;
        this._umrMsg = (readerCommunication != null) ? readerCommunication.getIntern_uniMagReaderMsg() : null;
        this._config = (readerCommunication != null) ? readerCommunication.getIntern_StructConfigParameters() : null;
    }

    public abstract TaskManager.TaskType getType();

    // does the work; returns what to report on the main thread, or null for nothing
    protected abstract Runnable taskMain();

    // false stops the task before taskMain
    protected boolean taskSetup() {
        return true;
    }

    protected void taskCleanup() {
    }

    @Override
    public final void run() {
        Runnable report = null;
        try {
            if (taskSetup()) {
                report = taskMain();
            }
        } catch (RuntimeException e) {
            UMLog.e(TAG, "task failed: " + e);
        } finally {
            taskCleanup();
        }
        // A cancelled task is cleared by task_stop, which joins this thread.
        if (!canceled && _taskManager != null) {
            _taskManager.task_signalStoppedStatus();
        }
        if (report != null) {
            post(report);
        }
    }

    public void cancel() {
        // The flag is set before notifyAll, so a woken safeWait sees it in its loop test.
        canceled = true;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        if (_ioManager != null) {
            _ioManager.notifyIoManager();
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    // waits the given seconds; returns true if the task was cancelled
    protected boolean safeWait(double seconds) {
        // For 1.5 seconds, end is now plus 1500 ms; the loop waits again after a spurious wake
        // until that time passes or cancel is seen.
        long end = System.currentTimeMillis() + (long) (seconds * 1000.0);
        synchronized (waitLock) {
            long left;
            while (!canceled && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    waitLock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the return value still tells only whether
                    // the task was cancelled.
                    break;
                }
            }
        }
        return canceled;
    }

    /**
     * Sends command (null sends nothing) and waits up to timeout seconds for the reply; returns its
     * packets, none on timeout, cancel or failure. The IOManager's live packet list is then cleared.
     */
    protected List<byte[]> exchange(byte[] command, double timeout) {
        // A null command uses waitResponse, which only listens. Both calls pass this task as the
        // cancel check and the response processor, and both need a non-null _readerCommunication.
        IOManager.RPDResult result = (command != null)
                ? _readerCommunication.sendCommand(command, timeout, this, this)
                : _readerCommunication.waitResponse(timeout, this, this);
        List<byte[]> packets = new ArrayList<byte[]>();
        // Only a parsed result's packets are kept. They are copied into a new list because the
        // IOManager's list is cleared just after.
        if (result.isParsed() && result.data != null) {
            packets.addAll(result.data);
        }
        if (_ioManager != null) {
            _ioManager.notifyTaskFinished();
        }
        return packets;
    }

    protected void post(Runnable r) {
        // Each call makes a new Handler on the main looper; posts made from one thread run in the
        // order they were made.
        new Handler(Looper.getMainLooper()).post(r);
    }

    protected void tone_saveAndStop() {
        if (_tonePlayer != null) {
            // The playing tone is saved before being silenced so tone_restore can bring back the
            // same one; a second call before tone_restore saves null instead.
            savedTone = _tonePlayer.getPlayingTone();
            _tonePlayer.setPlayingTone(null);
        }
    }

    protected void tone_restore() {
        if (_tonePlayer != null) {
            _tonePlayer.setPlayingTone(savedTone);
        }
    }

    @Override
    public void processSound() {
    }

    // by default any parsed packet completes an exchange
    @Override
    public boolean processResponse(List<byte[]> listData) {
        // Subclasses such as SwipeTask override this to demand more than any packet.
        return listData != null && !listData.isEmpty();
    }
}
