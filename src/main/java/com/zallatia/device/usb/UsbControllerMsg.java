/*
 * The same three link-state callbacks as the serial side, plus one that hands over a whole
 * verified card-data frame.
 */
package com.zallatia.device.usb;

/**
 * Reports the USB reader's state from UsbController to its owner (IDTechUsbHid).
 */
public interface UsbControllerMsg {

	void onDeviceAttached();

	void onDeviceDetached();

	void onDeviceNotFound();

	/** Card data frame (STX...ETX) whose LRC and checksum matched. */
	void onDeviceMSRData(byte[] cardData);
}
