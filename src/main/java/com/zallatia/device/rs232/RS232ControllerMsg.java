/*
 * Three callbacks that carry no data; the owner learns only which link change happened.
 */
package com.zallatia.device.rs232;

/**
 * Reports the serial reader's state from RS232Controller to its owner (IDTechRS232).
 */
public interface RS232ControllerMsg {

	void onDeviceAttached();

	void onDeviceDetached();

	void onDeviceNotFound();
}
