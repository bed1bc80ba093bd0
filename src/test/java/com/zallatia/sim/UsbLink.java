/*
 * Stands in for the USB cable and HID interface of the card reader, a device that is not here: it
 * attaches the simulated reader to Robolectric's UsbManager (ShadowUsbManager) as a HID device
 * with one interface and an interrupt IN and OUT endpoint, and carries the reports the SDK's USB
 * transport (UsbController) writes and reads; ShadowSimUsbDeviceConnection routes the calls here.
 *
 * Reports, as UsbController builds and takes them apart:
 *  - OUT (bulkTransfer on the OUT endpoint): [n][n message bytes] for a message under 64 bytes
 *    (zero padded or not); longer ones as 64-byte reports [BF][63 bytes] ... [n][last n bytes].
 *  - SET_REPORT (controlTransfer 21 09, SecureMag): 8-byte chunks of one message, which ends at the
 *    next GET_REPORT (controlTransfer A1 01); GET_REPORT reads its answer 8 bytes at a time and
 *    returns 0 when none is left (the answer is not queued for the IN endpoint).
 *  - IN (bulkTransfer on the IN endpoint), 64-byte reports: for the readers that speak V2 over
 *    USB [01][63 bytes] each; for the others as OUT. A read with room for more than one report
 *    gets the following reports of the same message too. A read that finds nothing waits up to
 *    its timeout, then returns -1 as a real device does.
 */
package com.zallatia.sim;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbLink {

	/** The vendor id the SDK looks for. */
	public static final int VENDOR_ID = 0x0ACD;

	/**
	 * Every attached link, keyed by the device's /dev/bus/usb name; of() looks devices up here and
	 * detach() removes them.
	 */
	private static final Map<String, UsbLink> links = new ConcurrentHashMap<String, UsbLink>();
	/**
	 * Gives each attach the next device number, so the third attach is named /dev/bus/usb/001/003;
	 * it is never reset, so names stay distinct.
	 */
	private static int count;

	public final SimulatedReader reader;
	public final UsbDevice device;
	/**
	 * Passed to SerialLink.reports when IN messages are cut into 64-byte reports.
	 */
	private final boolean v2Reports;
	/**
	 * Holds the pieces of an OUT message until its last report arrives.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Holds SET_REPORT chunks until the next GET_REPORT sends them as one message.
	 */
	private final ByteArrayOutputStream feature = new ByteArrayOutputStream();
	/**
	 * The 64-byte IN reports of one reader message that no read has taken yet.
	 */
	private final ArrayDeque<byte[]> in = new ArrayDeque<byte[]>();
	/**
	 * The answer to the last SET_REPORT message; featurePos counts how much of it GET_REPORT has
	 * handed out.
	 */
	private byte[] featureReply;
	private int featurePos;
	private final Object inLock = new Object();

	private UsbLink(SimulatedReader reader, UsbDevice device, boolean v2Reports) {
		this.reader = reader;
		this.device = device;
		this.v2Reports = v2Reports;
	}

	/**
	 * Attaches the reader with this product id; v2Reports for the readers that speak V2 over USB;
	 * permitted: the app holds the USB permission.
	 */
	public static UsbLink attach(SimulatedReader reader, int productId, boolean v2Reports, boolean permitted) {
		// The addresses 0x81 and 0x01 carry the direction bit, so getDirection gives IN for the
		// first and OUT for the second, which bulkTransfer relies on.
		UsbEndpoint epIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
		UsbEndpoint epOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
		UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new Parcelable[] { epIn, epOut });
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
		config.setInterfaces(new Parcelable[] { hid });
		String name = "/dev/bus/usb/001/" + String.format("%03d", ++count);
		UsbDevice device = new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "simulated", "card reader",
				"1.00", new UsbConfiguration[] { config }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		final UsbLink link = new UsbLink(reader, device, v2Reports);
		// The link is registered before the device enters the UsbManager, so a connection opened
		// on it at once already finds the link.
		links.put(name, link);
		Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
		// When the simulated reader disconnects, the cable is pulled too, so the app gets the same
		// detach broadcast as on a real unplug.
		reader.onDisconnect(new Runnable() {
			@Override
			public void run() {
				link.detach();
			}
		});
		return link;
	}

	/** Pulls the cable: the device leaves the UsbManager and ACTION_USB_DEVICE_DETACHED goes out. */
	public void detach() {
		// A second detach, whether from the reader's disconnect or from a test, finds no entry and
		// returns, so the broadcast goes out only once.
		if (links.remove(device.getDeviceName()) == null) {
			return;
		}
		Shadows.shadowOf(usbManager()).removeUsbDevice(device);
		Intent i = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
		i.putExtra(UsbManager.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	static UsbLink of(UsbDevice device) {
		return device == null ? null : links.get(device.getDeviceName());
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		// A null buffer or a length of zero or less transfers nothing, returns 0 and does not
		// touch the reader.
		if (buffer == null || length <= 0) {
			return 0;
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			write(buffer, offset, length);
			return length;
		}
		// IN reads, including the wait in reader.take, hold inLock one at a time, so two threads
		// never split messages into the queue at once.
		synchronized (inLock) {
			if (in.isEmpty()) {
				// A timeout of zero or less waits without limit, as UsbDeviceConnection treats 0
				// as infinite; -1 comes back when no message arrives in time.
				byte[] m = reader.take(timeout <= 0 ? Long.MAX_VALUE : timeout);
				if (m == null) {
					return -1;
				}
				split(m);
			}
			int n = 0;
			// At least one report is copied, cut to length if the buffer is smaller (the rest of
			// that report is not kept), and more follow only while 64 bytes of room remain: a
			// 130-byte read of a 3-report message gets 128 bytes, and the third report waits for
			// the next read.
			do {
				byte[] r = in.poll();
				int k = Math.min(r.length, length - n);
				System.arraycopy(r, 0, buffer, offset + n, k);
				n += k;
			} while (!in.isEmpty() && length - n >= 64);
			return n;
		}
	}

	int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length,
			int timeout) {
		// 0x21/0x09 is the class SET_REPORT to the interface; its bytes are only collected.
		if (requestType == 0x21 && request == 0x09) {
			synchronized (feature) {
				feature.write(buffer, offset, length);
			}
			return length;
		}
		if (requestType == 0xA1 && request == 0x01) {
			synchronized (feature) {
				// The first GET_REPORT after SET_REPORT data hands the collected message to
				// reader.exchange and starts reading the answer from its beginning; later
				// GET_REPORTs continue in it.
				if (feature.size() > 0) {
					featureReply = reader.exchange(feature.toByteArray());
					featurePos = 0;
					feature.reset();
				}
				if (featureReply == null || featurePos >= featureReply.length) {
					return 0;
				}
				int k = Math.min(length, featureReply.length - featurePos);
				// The whole buffer is zeroed first and length is returned even for a short last
				// chunk: a 20-byte answer read 8 bytes at a time gives 8, 8, then 4 bytes plus 4
				// zeros, then 0.
				Arrays.fill(buffer, offset, offset + length, (byte) 0);
				System.arraycopy(featureReply, featurePos, buffer, offset, k);
				featurePos += k;
				return length;
			}
		}
		// Any other control request is accepted and ignored.
		return length;
	}

	private void write(byte[] buffer, int offset, int length) {
		synchronized (out) {
			// The header BF marks a full 63-byte piece of a longer message; any other value is the
			// byte count of the final piece and completes the message, so a 70-byte message
			// arrives as [BF][63 bytes] and [07][7 bytes].
			int h = buffer[offset] & 0xFF;
			if (h == 0xBF) {
				out.write(buffer, offset + 1, Math.min(63, length - 1));
				return;
			}
			// Math.min keeps a count larger than the report from reading past its end.
			out.write(buffer, offset + 1, Math.min(h, length - 1));
			byte[] message = out.toByteArray();
			// The buffer is cleared before receive, so the next message always starts empty.
			out.reset();
			reader.receive(message);
		}
	}

	private void split(byte[] m) {
		byte[] r = SerialLink.reports(m, v2Reports);
		// A tail shorter than 64 bytes is zero-padded to a full report by copyOfRange.
		for (int i = 0; i < r.length; i += 64) {
			in.add(Arrays.copyOfRange(r, i, i + 64));
		}
	}
}
