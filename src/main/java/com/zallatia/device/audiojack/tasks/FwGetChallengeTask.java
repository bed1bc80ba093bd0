/*
 * Sends the reader's get-challenge command once, waits up to 5 seconds for the reply and hands the
 * challenge, or a failure, to the FirmwareUpdateToolMsg. taskMain runs on the TaskManager's
 * thread, and the Runnable it returns is posted to the main thread by Task.run once the manager
 * has been told the task stopped.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;
import java.util.List;

/**
 * Asks the audio reader for the challenge that an encrypted firmware update must answer, and
 * reports it with onReceiveMsgChallengeResult: result 0 and the reply's data (the bytes after its
 * ACK, without the LRC, SUM and 03 of the legacy frame), or 303 and null when the reader refuses
 * or does not answer.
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
        // Only the first packet of the reply is examined; an empty list (timeout, cancel or failed
        // send) leaves reply null.
        List<byte[]> packets = exchange(Common.makeCommand(GET_CHALLENGE), 5.0);
        byte[] reply = packets.isEmpty() ? null : packets.get(0);
        if (isCanceled()) {
            return null;
        }
        // An ACK reply of 8 bytes or more yields bytes 4 up to length-3. A 12-byte reply gives
        // bytes 4 to 8, a 5-byte challenge. A shorter or non-ACK reply gives null, and so code
        // 303.
        final byte[] challenge = (reply != null && reply.length > 7 && Common.Response.checkACK(reply) == 1)
                ? Arrays.copyOfRange(reply, 4, reply.length - 3) : null;
        return new Runnable() {
            @Override
            public void run() {
                toolMsg.onReceiveMsgChallengeResult(challenge != null ? 0 : 303, challenge);
            }
        };
    }
}
