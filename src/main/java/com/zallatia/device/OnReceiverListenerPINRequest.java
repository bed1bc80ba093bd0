/*
 * One callback; IDT_VP3300 passes this listener to IDT_Device when it is constructed.
 */
package com.zallatia.device;

public interface OnReceiverListenerPINRequest {
	void pinRequest(int showDigits, byte[] pinEntry, byte[] pinBlock, int kSize, int kTpk, String ksn);
}
