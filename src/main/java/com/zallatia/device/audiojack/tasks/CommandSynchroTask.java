/*
 * Runs a request and its replies on the calling thread through the Task base's exchange, queueing
 * every packet returned in pending. getResponse calls exchange again only after all queued packets
 * have been handed out. The command is cleared after the first exchange, so later exchanges are
 * called with null.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;

import java.util.LinkedList;

/**
 * Sends one command over the audio link and reads the reply on the caller's thread (it is not
 * started as a thread). The first getResponse sends the command; each later call reads the next
 * packet the reader sends. Packets that arrive together are handed out one per call.
 */
public class CommandSynchroTask extends Task {
    private byte[] command;
    // seconds to wait for a reply
    protected double timeout;
    private final LinkedList<byte[]> pending = new LinkedList<byte[]>();

    public CommandSynchroTask(TaskManager taskManager, ReaderCommunication readerCommunication, byte[] command) {
        super(taskManager, readerCommunication);
        this.command = command;
        // Common.commandTime replaces the default of 5 seconds when it is positive.
        this.timeout = (Common.commandTime > 0) ? Common.commandTime : 5;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.Command;
    }

    @Override
    protected Runnable taskMain() {
        // Sends the command and keeps the replies in pending; returning null gives no follow-up
        // runnable.
        getResponse(null);
        return null;
    }

    /**
     * Stores the reply packet in resDataStruct.resData; on no reply (timeout, cancel, failure)
     * resData is left as it was. A null resDataStruct sends the command without keeping a reply.
     */
    public void getResponse(ResDataStruct resDataStruct) {
        if (pending.isEmpty()) {
            // Without a link nothing is sent and resData is left unchanged.
            if (_readerCommunication == null) {
                return;
            }
            pending.addAll(exchange(command, timeout));
            command = null;
        }
        if (resDataStruct != null && !pending.isEmpty()) {
            resDataStruct.resData = pending.removeFirst();
        }
    }
}
