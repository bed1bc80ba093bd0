/*
 * Sits between the audio-jack tasks and the link. The tasks query the attached and connected
 * state, fetch the listener, the IOManager and the current profile, then run exchanges through
 * connect, sendCommand and waitResponse. Each exchange returns an IOManager.RPDResult, takes its
 * timeout in seconds as a double, and takes an ICancel and a ResponseProcessor from the caller.
 */
package com.zallatia.device.audiojack;

import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;

/**
 * The audio-jack link as the tasks see it: state, the objects it runs on, connection changes and
 * the play/record/decode exchanges. CommManagerAudio implements it.
 */
public interface ReaderCommunication {
    boolean getState_isAttached();

    boolean getState_isConnected();

    OnReceiverListener getIntern_uniMagReaderMsg();

    IOManager getIntern_IOManager();

    /**
     * Returns the profile in use; StructConfigParameters.clone gives a copy that a task can change
     * without touching it.
     */
    StructConfigParameters getIntern_StructConfigParameters();

    void cxn_setConnected(ToneType toneType);

    void cxn_setDisconnected();

    void readerType_set(ReaderInfo.DEVICE_TYPE type);

    /** Plays data and records the reply; the first exchange after the reader is attached. */
    IOManager.RPDResult connect(byte[] data, double timeout, IOManager.ICancel cancel, IOManager.ResponseProcessor processor);

    /** Plays data (null plays nothing) and waits up to timeout seconds for reply packets. */
    IOManager.RPDResult sendCommand(byte[] data, double timeout, IOManager.ICancel cancel, IOManager.ResponseProcessor processor);

    /** Plays nothing and waits up to timeout seconds for packets. */
    IOManager.RPDResult waitResponse(double timeout, IOManager.ICancel cancel, IOManager.ResponseProcessor processor);
}
