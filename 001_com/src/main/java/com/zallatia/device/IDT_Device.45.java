/*
 * Static helpers that start a device worker thread or run clean-up.
 */
package com.zallatia.device;

public class IDT_Device {

	static void startWorkerThread(IDT_Device device) {
		// Returns at once while the worker runs on its own thread.
		new Thread(new DeviceWorker(device)).start();
	}

	static void invokeCleanUp(IDT_Device device) {
		cleanUp();
	}
}
