/*
 * Stands in for the kernel side of a USB connection to the card reader, a device that is not here:
 * a shadow of UsbDeviceConnection (register it with @Config(shadows = ShadowSimUsbDeviceConnection.class))
 * that hands the SDK's transfers to the UsbLink of the device the connection was opened on.
 * Robolectric's own shadow writes every bulk transfer, IN or OUT, into one pipe and answers
 * control transfers with nothing; the rest of it (claim/release interface) is kept.
 */
package com.zallatia.sim;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowSimUsbDeviceConnection extends ShadowUsbDeviceConnection {

	@RealObject
	private UsbDeviceConnection realConnection;

	/**
	 * Looks the link up on every call by reading the UsbDevice stored in the connection's private
	 * mDevice field; once UsbLink.detach has removed the device, the lookup gives null and every
	 * later transfer fails.
	 */
	private UsbLink link() {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		return UsbLink.of(device);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// The offset-less overloads delegate with offset 0, so every transfer runs through the
		// offset form, including any subclass override of it such as ShadowVp8800UsbConnection's.
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		UsbLink link = link();
		// With no link (a device never attached through UsbLink, or already detached) a transfer
		// returns -1, the value UsbDeviceConnection gives on failure, so the SDK sees an I/O
		// error.
		return link == null ? -1 : link.bulkTransfer(endpoint, buffer, offset, length, timeout);
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout) {
		UsbLink link = link();
		// SET_REPORT and GET_REPORT control requests go to the same link, which decides what the
		// returned length means.
		return link == null ? -1 : link.controlTransfer(requestType, request, value, index, buffer, offset, length,
				timeout);
	}
}
