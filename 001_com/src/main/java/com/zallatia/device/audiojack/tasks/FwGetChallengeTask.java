package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

/**
 * Asks the audio reader for the challenge that an encrypted firmware update must answer, and
 * reports it with onReceiveMsgChallengeResult: result 0 and the reply's data (the bytes after its
 * 3-byte head, without the 2-byte tail), or 303 and null when the reader refuses or does not
 * answer.
 */
public class FwGetChallengeTask extends Task {
    // get-challenge command of the reader's loader
    static final String GET_CHALLENGE = "7452";

    private final FirmwareUpdateToolMsg toolMsg;

    public FwGetChallengeTask(TaskManager taskManager, ReaderCommunication readerCommunication, FirmwareUpdateToolMsg toolMsg) {
        super(taskManager, readerCommunication);
        this.toolMsg = toolMsg;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.Command;
    }

    @Override
    protected Runnable taskMain() {
        short powerUp = (_config != null) ? _config.getPowerupLastBeforeCMD() : 200;
        IOManager.RPDResult res = _readerCommunication.sendCommand(Common.makeCommand(GET_CHALLENGE, powerUp), 5.0, this, this);
        byte[] reply = res.isParsed() ? res.data.get(0) : null;
        if (_ioManager != null) {
            _ioManager.notifyTaskFinished();
        }
        if (isCanceled()) {
            return null;
        }
        final byte[] challenge = (reply != null && reply.length > 5 && Common.Response.checkACK(reply) == 1)
                ? Arrays.copyOfRange(reply, 3, reply.length - 2) : null;
        return new Runnable() {
            @Override
            public void run() {
                toolMsg.onReceiveMsgChallengeResult(challenge != null ? 0 : 303, challenge);
            }
        };
    }
}
