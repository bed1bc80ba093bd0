/*
 * Runs a firmware update over the audio link on the TaskManager's thread. taskMain walks the image
 * through sendBlock, which sends each block with Task.exchange and checks for an ACK, while
 * progress posts percentages and result builds the final report. Progress calls are posted as they
 * happen. The result Runnable is returned and posted by Task.run after the manager is told the
 * task stopped, so it follows them.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;
import java.util.List;

/**
 * Sends a firmware image to an audio reader in 0x42 block commands, each of which the reader must
 * acknowledge: the application identifier (the answer to the reader's challenge) as block 0 if
 * given, then the image in numbered parts (1024 bytes, 2048 on M80), then the end block 42 FF FF
 * carrying the one-byte sum of the image. Reports progress, then 301 on success, 303 when a block
 * is refused or unanswered, 304 when the end block is. A cancelled update reports nothing.
 */
public class FwUpdateTask extends Task {
    protected final FirmwareUpdateToolMsg toolMsg;
    private final boolean isM80;
    private final byte[] data;
    private final byte[] appIdentifier;

    public FwUpdateTask(TaskManager taskManager, ReaderCommunication readerCommunication, FirmwareUpdateToolMsg toolMsg, boolean isM80, byte[] data, byte[] appIdentifier) {
        super(taskManager, readerCommunication);
        this.toolMsg = toolMsg;
        this.isM80 = isM80;
        this.data = data;
        this.appIdentifier = appIdentifier;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.FwUpdate;
    }

    @Override
    protected Runnable taskMain() {
        // An empty or missing image is refused before anything is sent or any progress is
        // reported.
        if (data == null || data.length == 0) {
            return result(303);
        }
        int partSize = isM80 ? 2048 : 1024;
        // Ceiling division: a 2500-byte image with 1024-byte parts gives 3 parts, the last of 452
        // bytes.
        int parts = (data.length + partSize - 1) / partSize;
        progress(0);
        if (appIdentifier != null && !sendBlock(0, 0, appIdentifier)) {
            return result(303);
        }
        // The sum adds signed bytes, but only its low 8 bits are sent, and those equal the low 8
        // bits of the unsigned sum.
        int sum = 0;
        for (int i = 0; i < parts; i++) {
            byte[] part = Arrays.copyOfRange(data, i * partSize, Math.min(data.length, (i + 1) * partSize));
            for (byte b : part) {
                sum += b;
            }
            // Parts are numbered from 1 in two bytes, high first, because block 0 carries the
            // identifier; part 300 goes as 42 01 2C.
            if (!sendBlock((i + 1) >> 8, (i + 1) & 0xFF, part)) {
                return result(303);
            }
            // The end block counts as one more step, so 3 parts report 25, 50 and 75 before the
            // final 100.
            progress((i + 1) * 100 / (parts + 1));
        }
        if (!sendBlock(0xFF, 0xFF, new byte[] { (byte) sum })) {
            return result(304);
        }
        progress(100);
        return result(301);
    }

    // sends 42 a b payload and returns true if the reader acknowledged it
    protected boolean sendBlock(int a, int b, byte[] payload) {
        // A cancelled task returns here without sending; the caller then calls result, which
        // yields null, so nothing is reported.
        if (isCanceled()) {
            return false;
        }
        // a and b are cast to bytes, so only their low 8 bits are sent.
        List<byte[]> reply = exchange(Common.makeCommand(Common.getHexStringFromBytes(new byte[] { 0x42, (byte) a, (byte) b })
                + Common.getHexStringFromBytes(payload)), 5.0);
        boolean ack = !reply.isEmpty() && Common.Response.checkACK(reply.get(0)) == 1;
        if (!ack) {
            UMLog.i(TAG, "block " + a + "-" + b + " not acknowledged");
        }
        return ack;
    }

    /**
     * Posted to the main thread at once, unlike the result, which travels back through taskMain's
     * return value.
     */
    protected void progress(final int percent) {
        post(new Runnable() {
            @Override
            public void run() {
                toolMsg.onReceiveMsgUpdateFirmwareProgress(percent);
            }
        });
    }

    protected Runnable result(final int code) {
        // Returning null once cancelled means Task.run posts no result for an aborted update.
        if (isCanceled()) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                toolMsg.onReceiveMsgUpdateFirmwareResult(code);
            }
        };
    }
}
