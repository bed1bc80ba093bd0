/*
 * Pairs each transaction type with its numeric code; codes skip numbers, e.g. REFUND is 0x09 and
 * VOID is 0x0B, which is 11.
 */
package com.ralridex.tbd.lib.common.enums;

public enum TransactionType {
    SALE(0x00),
    AUTH(0x01),
    COMPLETION(0x02),
    REFUND(0x09),
    VOID(0x0B);
    private int value;

    private TransactionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
