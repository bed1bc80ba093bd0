/*
 * Changes only how card data is parsed: every packet longer than 3 bytes that SwipeTask picks goes
 * to parseCardClearData, while timing, cancelling and reporting stay those of SwipeTask.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.IDTMSRData;
import com.zallatia.device.Common;
import com.zallatia.device.audiojack.ReaderCommunication;

/**
 * The swipe of the UniMag readers, which send their tracks in the clear, with no framing to tell
 * layouts apart. The tone that powers a tone-powered reader keeps playing from the connection.
 */
public class SwipeUMTask extends SwipeTask {
    public SwipeUMTask(TaskManager taskManager, ReaderCommunication readerCommunication, double timeout) {
        super(taskManager, readerCommunication, timeout);
    }

    @Override
    protected void parseCardData(byte[] data, IDTMSRData card) {
        Common.Response.parseCardClearData(data, card);
    }
}
