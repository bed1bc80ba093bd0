package com.zallatia.device.usb;

import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;

/**
 * Listener for USB HID connect, disconnect, card data, swipe timeout and response events.
 */
public interface IDTechUsbHidMsg {

	void usb_onReceiveMsgConnected();

	void usb_onReceiveMsgDisconnected();

	void usb_onReceiveMsgCardData(IDTMSRData cardData);

	void usb_onReceiveMsgSwipeTimeout();
	
	void usb_onReceiveMsgGetResponse(byte [] response);

	void usb_onReceiveMsgToSwipeCard();

	void usb_onReceiveMsgCommandResult(int commandResult, byte[] response);

	void usb_onReceiveMsgCommandTimeout();

	void usb_onReceiveMsgGetICCNotifyInfo(byte[] response);

	/** failureID: 102 a wrong command response, 103 card data failing its LRC/checksum. */
	void usb_onReceiveMsgFailureInfo(int failureID);

	/** Raw card data bytes, as read, without parsing. */
	void usb_onReceiveMsgCardData(byte[] cardDataBuffer);

	void usb_onReceiveMsgLcdData(IDTLCDData lcdData);
}
