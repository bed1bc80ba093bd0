/*
 * Callbacks through which the USB HID reader reports connection changes, swiped card data and
 * swipe timeouts.
 */
package com.zallatia.device.usb;

import com.zallatia.device.IDTMSRData;

public interface IDTechUsbHidMsg {
	public void usb_onReceiveMsgConnected();
	public void usb_onReceiveMsgDisconnected();
	public void usb_onReceiveMsgCardData(IDTMSRData recvMSRData);
	public void usb_onReceiveMsgSwipeTimeout();
}
