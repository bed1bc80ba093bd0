/*
 * taskMain runs the whole connection sequence on the task's thread and returns its outcome as a
 * Runnable. The tone, when used, starts before the first attempt and keeps playing through the
 * attempts. Every attempt ends with notifyTaskFinished on the IOManager. A cancel stops the tone
 * and returns no follow-up. A connected result hands the tone to cxn_setConnected, while the
 * timeout path stops the tone first.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;

/**
 * Connects the reader in the audio jack. With a command, the reader is asked for its status
 * until it answers; without one (readers powered by the 2400 Hz tone), the tone is played until
 * the reader sends a packet. Given a PUS type, the connection is not validated: the reader is
 * powered and marked connected. On success the link is set connected (which reports
 * deviceConnected) on the main thread; otherwise timeout(21) is reported.
 */
public class ConnectTask extends Task {
    private static final int ATTEMPTS = 3;
    // code of timeout(int) when the reader does not answer
    static final int NO_RESPONSE = 21;

    private final boolean withCommand;
    private final boolean validate;
    private final IDT_Device.TaskExport taskExport;

    public ConnectTask(TaskManager taskManager, ReaderCommunication readerCommunication, boolean connectWithCommand, IDT_Device.TaskExport taskExport) {
        super(taskManager, readerCommunication);
        this.withCommand = connectWithCommand;
        // Connections made through this constructor must be confirmed by an answer from the
        // reader.
        this.validate = true;
        this.taskExport = taskExport;
    }

    public ConnectTask(TaskManager taskManager, ReaderCommunication readerCommunication, Common.PUSType type) {
        super(taskManager, readerCommunication);
        // MSR1xx readers take no commands; they are powered by the tone
        this.withCommand = (type != Common.PUSType.MSR1xx);
        // Unvalidated: taskMain treats the reader as connected at once and skips the attempts.
        // Only the tone is started, and only for MSR1xx.
        this.validate = false;
        this.taskExport = null;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.Connect;
    }

    @Override
    protected Runnable taskMain() {
        // Null when a command is used, so no tone plays and cxn_setConnected receives null.
        ToneType tone = withCommand ? null : ToneType.T_2400Hz;
        boolean connected = !validate;
        if (!withCommand && _tonePlayer != null) {
            _tonePlayer.setPlayingTone(tone);
        }
        // At most ATTEMPTS tries, each waiting 2.5 and followed by a 0.5 pause when unanswered. An
        // absent reader therefore takes 3 * (2.5 + 0.5) = 9, in the units those waits use, before
        // the timeout.
        for (int i = 0; validate && !connected && i < ATTEMPTS; i++) {
            IOManager.RPDResult result;
            if (withCommand) {
                result = _readerCommunication.connect(statusCommand(), 2.5, this, this);
            } else {
                result = _readerCommunication.waitResponse(2.5, this, this);
            }
            if (_ioManager != null) {
                _ioManager.notifyTaskFinished();
            }
            if (isCanceled()) {
                break;
            }
            // Only a result whose isParsed is true counts as an answer.
            connected = result.isParsed();
            // A true result from safeWait ends the attempts early; the cancel check below then
            // decides what is returned.
            if (!connected && safeWait(0.5)) {
                break;
            }
        }
        if (isCanceled()) {
            if (_tonePlayer != null) {
                _tonePlayer.setPlayingTone(null);
            }
            return null;
        }
        if (connected) {
            UMLog.i(TAG, "reader connected");
            final ToneType connectedTone = tone;
            // on the main thread once the manager is free, as a connected reader may be sent
            // commands (cxn_setConnected does for some types)
            return new Runnable() {
                @Override
                public void run() {
                    _readerCommunication.cxn_setConnected(connectedTone);
                }
            };
        }
        UMLog.i(TAG, "no answer from the reader");
        if (_tonePlayer != null) {
            _tonePlayer.setPlayingTone(null);
        }
        return new Runnable() {
            @Override
            public void run() {
                _umrMsg.timeout(NO_RESPONSE);
            }
        };
    }

    // the status request each reader type answers (the same as the auto-configuration trials)
    private byte[] statusCommand() {
        // The PUS constructor sets no taskExport, so that path takes the type from Common.
        ReaderInfo.DEVICE_TYPE type = (taskExport != null) ? taskExport.getReaderType() : Common.getDeviceType();
        if (type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
            return Common.base16Decode("0252200373");
        }
        if (type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || type == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            return Common.getBytesFromHexString(Common.packageCommandForVendi("5669564F74656368320018010000B3CD"));
        }
        return Common.makeCommand("7D4600");
    }
}
