/*
 * Tags each transaction start method with a fixed integer code from 0 to 4, read through getValue.
 */
package com.ralridex.tbd.lib.common.enums;

public enum StartTransactionMethod {
    DEFAULT(0),
    CTLS_STARTTRANSACTION(1),
    MSR_STARTTRANSACTION(2),
    DEVICE_STARTTRANSACTION(3),
    EMV_STARTTRANSACTION(4),
    /**
     * This semicolon ends the constant list after its trailing comma.
     */
    ;

    private final int value;

    private StartTransactionMethod(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }
}
