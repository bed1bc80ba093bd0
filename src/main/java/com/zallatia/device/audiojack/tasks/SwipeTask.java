/*
 * Runs a card swipe on the TaskManager's thread. taskMain listens through Task.exchange with no
 * command, processResponse decides when the packets so far complete the swipe, and parseCardData
 * turns the chosen packet into an IDTMSRData. The report Runnable runs on the main thread. It
 * first sets IDT_Device.readyForCardSwipe and clears IDT_Device.isCommandRunning, then calls the
 * listener, so the listener sees the device free for the next command.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;

import java.util.List;

/**
 * Waits, up to the given seconds, for the card data of a swipe on an audio reader that has been
 * armed for it, then reports swipeMSRData; on timeout it reports timeout(24), the swipe timeout
 * code of the other transports. A cancelled swipe reports nothing.
 */
public class SwipeTask extends Task {
    // code of timeout(int) when no card was swiped in time
    static final int SWIPE_TIMEOUT = 24;

    private final double timeout;

    public SwipeTask(TaskManager taskManager, ReaderCommunication readerCommunication, double timeout) {
        super(taskManager, readerCommunication);
        this.timeout = timeout;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.Swipe;
    }

    // a swipe is complete once a packet longer than a bare acknowledgement arrives
    @Override
    public boolean processResponse(List<byte[]> listData) {
        for (byte[] packet : listData) {
            // Packets of 3 bytes or fewer do not end the wait, so the exchange goes on until card
            // data arrives or the timeout passes.
            if (packet.length > 3) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Runnable taskMain() {
        byte[] data = null;
        // When several long packets arrive, the last one is kept.
        for (byte[] packet : exchange(null, timeout)) {
            if (packet.length > 3) {
                data = packet;
            }
        }
        if (isCanceled()) {
            return null;
        }
        if (data == null) {
            UMLog.i(TAG, "swipe timed out");
            return new Runnable() {
                @Override
                public void run() {
                    IDT_Device.readyForCardSwipe = true;
                    IDT_Device.isCommandRunning = false;
                    _umrMsg.timeout(SWIPE_TIMEOUT);
                }
            };
        }
        final IDTMSRData card = new IDTMSRData();
        parseCardData(data, card);
        UMLog.i(TAG, "got: " + Common.getByteArrDesc(data));
        return new Runnable() {
            @Override
            public void run() {
                IDT_Device.readyForCardSwipe = true;
                IDT_Device.isCommandRunning = false;
                _umrMsg.swipeMSRData(card);
            }
        };
    }

    // the three card-data layouts the serial and Bluetooth transports tell apart
    protected void parseCardData(byte[] data, IDTMSRData card) {
        // 02 first with a card-data type byte at index 3 is the standard layout. 02 at index 1
        // with the type at index 4 is the UniPay layout with one leading byte. Anything else is
        // parsed as clear tracks; for example, 02 xx xx 80 takes the first branch.
        if (data.length > 3 && data[0] == 0x02 && isCardDataType(data[3])) {
            Common.Response.parseCardData(data, card, 0);
        } else if (data.length > 4 && data[1] == 0x02 && isCardDataType(data[4])) {
            Common.Response.parseCardDataUniPay(data, card);
        } else {
            Common.Response.parseCardClearData(data, card);
        }
    }

    /**
     * The accepted type bytes are 80, 81, 83, 84, 85, 86 and C0; 82 is not among them.
     */
    private static boolean isCardDataType(byte b) {
        return b == (byte) 0x80 || b == (byte) 0x81 || b == (byte) 0x83 || b == (byte) 0x84
                || b == (byte) 0x85 || b == (byte) 0x86 || b == (byte) 0xC0;
    }
}
