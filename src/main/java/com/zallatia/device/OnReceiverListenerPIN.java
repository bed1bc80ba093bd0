/*
 * One callback through which pinpadData receives a byte array.
 */
package com.zallatia.device;

public interface OnReceiverListenerPIN {
	void pinpadData(byte[] data);
}
