package com.zallatia.device.bluetooth;

import com.zallatia.device.IDTMSRData;

/**
 * Callbacks for the Bluetooth reader. Disconnect fires when the controller reports a detach.
 */
public interface IDTechBluetoothMsg {
	void bt_onReceiveMsgConnected();
	void bt_onReceiveMsgDisconnected();
	void bt_onReceiveMsgCardData(IDTMSRData cardData);
	void bt_onReceiveMsgSwipeTimeout();
}
