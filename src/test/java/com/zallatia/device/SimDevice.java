/*
 * Builds a connected IDT_Device over a simulated USB reader for tests. The constructor attaches
 * the reader, sets the device type, starts listening, and then blocks until the Recorder base has
 * counted a connection. sent waits for the reader's last frame under a key prefix, and close stops
 * listening.
 */
package com.zallatia.device;

import com.zallatia.sim.Recorder;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: an IDT_Device of one reader type on the simulated reader's USB link, with a
 * listener that records what the SDK reports.
 */
class SimDevice extends Recorder {

	final SimulatedReader reader;
	final IDT_Device device;

	/** Attaches the reader with this product id and connects an IDT_Device of this type to it. */
	SimDevice(SimulatedReader reader, int productId, boolean v2Reports, ReaderInfo.DEVICE_TYPE type) {
		this.reader = reader;
		UsbLink.attach(reader, productId, v2Reports, true);
		// The SDK keeps this static across devices (an Augusta connected earlier in the JVM turns it
		// off); a fresh process starts with it on, so MiniSmart II reports cards seated.
		IDT_Device.isNotificationOn = true;
		device = new IDT_Device(this, this, this, this, RuntimeEnvironment.getApplication());
		if (type == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			device.device_setDeviceType(type, productId); // its product id goes in as the second argument
		} else {
			device.device_setDeviceType(type);
		}
		device.registerListen();
		// Blocks until the SDK's connect callback has reached this Recorder, so callers get a
		// device that has already reported a connection.
		waitFor(() -> connected > 0);
	}

	void close() {
		device.unregisterListen();
	}

	/** The data of the last frame the reader got whose key starts with keyHex, waiting for it. */
	byte[] sent(String keyHex) {
		waitFor(() -> reader.lastReceived(keyHex) != null);
		return reader.lastReceived(keyHex).data;
	}
}
