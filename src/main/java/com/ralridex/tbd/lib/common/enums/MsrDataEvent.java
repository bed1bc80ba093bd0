/*
 * Classifies an MSR event as card data, one of three key presses, an error or unknown.
 */
package com.ralridex.tbd.lib.common.enums;

public enum MsrDataEvent {
    MSR_UNKNOWN,
    MSR_CARD_DATA,
    MSR_CANCEL_KEY,
    MSR_BACKSPACE_KEY,
    MSR_ENTER_KEY,
    MSR_DATA_ERROR
}
