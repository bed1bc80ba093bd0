/*
 * Stands in for the kernel side of a USB connection to a VP8800 reader, a device that is not here:
 * ShadowSimUsbDeviceConnection (register this one in its place) with the VP8800's own OUT reports,
 * which UsbController.write_VP8800 builds: a message of up to 63 bytes goes out as [01][message],
 * zero padded; a longer one as [02][63 bytes], [03][63 bytes] ..., [04][the rest], zero padded.
 * The message is the SDK's lead byte and a V2 frame, whose length field says where it ends. Other
 * readers and IN reports go to ShadowSimUsbDeviceConnection as before.
 */
package com.zallatia.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowVp8800UsbConnection extends ShadowSimUsbDeviceConnection {

	/**
	 * Product id that marks a device as a VP8800; any other id keeps the parent's report handling.
	 */
	public static final int VP8800_PID = 0x4210;

	@RealObject
	private UsbDeviceConnection connection;

	/**
	 * Collects the payloads of one message across several calls; Robolectric makes one shadow per
	 * UsbDeviceConnection, so each connection reassembles its own messages.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
		UsbLink link = UsbLink.of(device);
		// Only a non-empty OUT write to a linked VP8800 is handled here; IN reads, other readers
		// and unlinked devices go to the parent.
		if (link == null || device.getProductId() != VP8800_PID || endpoint.getDirection() != UsbConstants.USB_DIR_OUT
				|| length < 1) {
			return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
		}
		int header = buffer[offset];
		// Header 01 (a whole message) and 02 (the first of several) start a new message; 03, 04
		// and any other byte append to the current one.
		if (header == 0x01 || header == 0x02) {
			out.reset();
		}
		// At most 63 payload bytes are taken, so the zero padding of the last report comes along
		// and is cut off below.
		out.write(buffer, offset + 1, Math.min(63, length - 1));
		if (header == 0x01 || header == 0x04) {
			byte[] m = out.toByteArray();
			// Bytes 13 and 14 are read as a big-endian frame length and the message ends 17 bytes
			// past it: a length of 0x0005 gives end 22, so a padded 63-byte message is cut to 22
			// bytes; a message of 14 bytes or fewer goes whole, and Math.min keeps an end past the
			// data inside it.
			int end = m.length > 14 ? 17 + (((m[13] & 0xFF) << 8) | (m[14] & 0xFF)) : m.length;
			link.reader.receive(Arrays.copyOf(m, Math.min(end, m.length)));
		}
		// Every byte is reported as written, including reports that only buffer and deliver
		// nothing yet.
		return length;
	}
}
