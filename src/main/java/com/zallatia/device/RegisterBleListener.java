/*
 * A Runnable that calls registerListen and then sets isBleRegistered, so if registerListen throws,
 * the flag stays unset.
 */
package com.zallatia.device;

final class RegisterBleListener implements Runnable {
    private IDT_Device device;

    RegisterBleListener(final IDT_Device idt_Device) {
        this.device = idt_Device;
    }

    @Override
	public final void run() {
		// Registers the listener, then marks it registered.
		device.registerListen();
		device.isBleRegistered = true;
	}
}
