/*
 * Each constant carries the SDK's numeric code, which getValue returns. 3, 102 and 103 are request
 * and USB framing failures, and the 0xEEA0 to 0xEEF0 group reports swipe progress or reader status
 * frames. UNKNOWN's value -1 stands for any code not listed.
 */
package com.ralridex.tbd.lib;

/**
 * The SDK codes reported through OnReceiverListener.timeout that the controllers do not map to a
 * ResponseCodes2 themselves; any other code is reported as UNKNOWN.
 */
public enum ErrorCode2 {
    UNKNOWN(-1),
    /** The reader rejected the request or answered with an empty response. */
    REJECTED_OR_EMPTY_RESPONSE(3),
    /** A USB command response could not be trimmed to a frame. */
    USB_WRONG_COMMAND_RESPONSE(102),
    /** A USB frame failed its LRC or checksum. */
    USB_FRAME_CHECK_FAILED(103),
    /** Only the swipe start tag arrived (0xEEA0); reading goes on. */
    MSR_SWIPE_STARTED(0xEEA0),
    /** Reader status frame 02 02 5B 2F (0xEEA5). */
    MSR_STATUS_5B2F(0xEEA5),
    /** Reader status frame 02 03 4B 0E (0xEEA6). */
    MSR_STATUS_4B0E(0xEEA6),
    /** The swipe end tag arrived without card data (0xEEF0). */
    MSR_SWIPE_ENDED(0xEEF0);

    private final int value;

    private ErrorCode2(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
