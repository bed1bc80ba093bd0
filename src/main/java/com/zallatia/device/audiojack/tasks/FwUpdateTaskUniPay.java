/*
 * Replaces only taskMain of FwUpdateTask and reuses its sendBlock, progress and result. It reads
 * the blocks from the FMStruct instead of the raw data array the parent checks. The parent is
 * built with null data, so the parent's empty-image check never applies here.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

/**
 * The UniPay update over the audio jack, in the block protocol the USB and Bluetooth transports
 * use: 42 00 00 with block 0, each normal block in three parts (42 n 0/1/2 with 1024, 1024 and
 * 256 bytes), then the checksum block 42 FF FF. Results as FwUpdateTask; a firmware not of the
 * block layout is refused with 303.
 */
public class FwUpdateTaskUniPay extends FwUpdateTask {
    private final FirmwareUpdateTool.FMStruct fmStruct;

    // config is the link's own (the task reads it as _config); it is accepted as TaskManager passes it
    public FwUpdateTaskUniPay(TaskManager taskManager, ReaderCommunication readerCommunication, StructConfigParameters config, FirmwareUpdateToolMsg toolMsg, FirmwareUpdateTool.FMStruct fmStruct) {
        super(taskManager, readerCommunication, toolMsg, false, null, null);
        this.fmStruct = fmStruct;
    }

    @Override
    protected Runnable taskMain() {
        // blockN is null for a script and for any image that is not 256 bytes, plus a whole number
        // of 2304-byte blocks, plus 256.
        if (fmStruct == null || fmStruct.blockN == null) {
            return result(303);
        }
        // n may be 0 (a 512-byte image); then only block 0 and the checksum block are sent.
        int n = fmStruct.N;
        progress(0);
        if (!sendBlock(0, 0, fmStruct.getBlock(0))) {
            return result(303);
        }
        for (int i = 1; i <= n; i++) {
            // Block 0 and the checksum block count as steps. With n = 2 this reports 40 and 60,
            // then 80 before the checksum block and 100 after it.
            progress((i + 1) * 100 / (n + 3));
            byte[] block = fmStruct.getBlock(i);
            // The three slices cover exactly the 2304 bytes getBlock returns; the block number i
            // goes out as its low byte only.
            if (!sendBlock(i, 0, Arrays.copyOfRange(block, 0, 1024))
                    || !sendBlock(i, 1, Arrays.copyOfRange(block, 1024, 2048))
                    || !sendBlock(i, 2, Arrays.copyOfRange(block, 2048, 2304))) {
                return result(303);
            }
        }
        progress((n + 2) * 100 / (n + 3));
        if (!sendBlock(0xFF, 0xFF, fmStruct.blockN)) {
            return result(304);
        }
        progress(100);
        return result(301);
    }
}
