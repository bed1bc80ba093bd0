package com.zallatia.device;

final class IDT_Device$20 implements Runnable {
    private IDT_Device device;

    IDT_Device$20(final IDT_Device idt_Device) {
        this.device = idt_Device;
    }

    @Override
	public final void run() {
		// Registers the listener, then marks it registered.
		device.registerListen();
		device.isBleRegistered = true;
	}
}
