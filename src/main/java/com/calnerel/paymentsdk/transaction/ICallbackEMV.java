/*
 * Implemented by the app. IDTECHBLEService calls it from scan callbacks, SDK listener events and
 * its own failure paths.
 */
package com.calnerel.paymentsdk.transaction;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what the reader reports through IDTECHBLEService.
 */
public interface ICallbackEMV {
	// a reader found by scanForDevices
	void onDeviceFound(BluetoothDevice device);

	void onDeviceConnected();

	void onDeviceDisconnected();

	// a prompt the reader shows, or why a read or a command failed
	void onMessage(String message);
}
