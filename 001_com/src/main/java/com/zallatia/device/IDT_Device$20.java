package com.zallatia.device;

final class IDT_Device$20 implements Runnable {
    private IDT_Device device;

    IDT_Device$20(final IDT_Device idt_Device) {
        this.device = idt_Device;
    }

    @Override
	public final void run() {
		// Registers the listener before calling access$2900 with true.
		device.registerListen();
		IDT_Device.access$2900(device, true);
	}
}
