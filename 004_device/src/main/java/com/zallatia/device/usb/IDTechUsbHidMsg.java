package com.zallatia.device.usb;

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
}
