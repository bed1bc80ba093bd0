/*
 * A CommandSynchroTask built with no command and the caller's timeout, so it only listens for what
 * the reader sends.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.audiojack.ReaderCommunication;

/**
 * Reads what the reader sends without sending anything, waiting up to the given seconds for each
 * packet (getResponse).
 */
public class ReceiveSynchroTask extends CommandSynchroTask {
    public ReceiveSynchroTask(TaskManager taskManager, ReaderCommunication readerCommunication, double timeout) {
        super(taskManager, readerCommunication, null);
        this.timeout = timeout;
    }
}
