/*
 * Callback interface through which the Bluetooth reader layer reports connection changes, card
 * data, swipe timeouts, command responses and LCD messages to its user.
 */
package com.zallatia.device.bluetooth;

import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;

public interface IDTechBluetoothMsg {
	void bt_onReceiveMsgConnected();
	void bt_onReceiveMsgDisconnected();
	void bt_onReceiveMsgCardData(IDTMSRData cardData);
	void bt_onReceiveMsgSwipeTimeout();
	void bt_onReceiveMsgGetResponse(byte[] response);
	/** A raw LCD message from the reader. */
	void bt_onReceiveMsgLCD(byte[] response);
	void bt_onReceiveMsgLcdData(IDTLCDData lcdData);
}
