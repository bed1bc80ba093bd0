/*
 * IDTECHBLEService.reportEMV compares cardType with 1, the CONTACTLESS value, to label a read
 * "EMVTap".
 */
package com.ralridex.tbd.lib.common.enums;

/**
 * The card interface in IDTEMVData.cardType: bit 0 of the reader's card status, 0 for a chip
 * read through the contacts, 1 for a tap.
 */
public enum CardType {
    CONTACT(0),
    CONTACTLESS(1);

    private final int value;

    private CardType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
