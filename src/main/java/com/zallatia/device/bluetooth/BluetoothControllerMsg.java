/*
 * Three argument-free state callbacks a Bluetooth controller makes to its owner.
 */
package com.zallatia.device.bluetooth;

/**
 * Reports the Bluetooth reader's state from a controller to its owner (IDTechBluetooth,
 * IDTechBluetoothLE).
 */
public interface BluetoothControllerMsg {
	void onDeviceAttached();
	void onDeviceDetached();
	void onDeviceNotFound();
}
