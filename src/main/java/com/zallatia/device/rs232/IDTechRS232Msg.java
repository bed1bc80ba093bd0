/*
 * Callbacks through which serial reader events reach a listener: link state, parsed
 * magnetic-stripe data, a swipe timeout, and raw response and chip-notification bytes.
 */
package com.zallatia.device.rs232;

import com.zallatia.device.IDTMSRData;

/**
 * Listener for RS232 reader events: connect, disconnect, card data, swipe timeout, responses and
 * ICC notifications.
 */
public interface IDTechRS232Msg {

	void com_onReceiveMsgConnected();

	void com_onReceiveMsgDisconnected();

	void com_onReceiveMsgCardData(IDTMSRData cardData);

	void com_onReceiveMsgSwipeTimeout();

	void com_onReceiveMsgGetResponse(byte[] response);

	void com_onReceiveMsgGetICCNotifyInfo(byte[] iccNotifyInfo);
}
