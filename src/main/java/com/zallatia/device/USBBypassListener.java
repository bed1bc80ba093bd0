/*
 * A pair of callbacks: connectToDevice takes no argument, and usbBypassData receives a byte array.
 */
package com.zallatia.device;

public interface USBBypassListener {
	void connectToDevice();

	void usbBypassData(byte[] data);
}
