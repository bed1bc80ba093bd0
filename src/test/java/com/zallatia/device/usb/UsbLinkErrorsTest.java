/*
 * Drives the SDK's IDT_Device against simulated readers attached over USB and checks how it
 * behaves in several cases: permission is missing, a request goes unanswered, the reader detaches,
 * or a firmware update is refused or carries long frames. Each test attaches a reader with
 * UsbLink, then calls start, which releases any previous device and makes a fresh one registered
 * for USB events, reporting to the shared Recorder. Permission requests never reach a user:
 * ShadowAskingUsbManager keeps their PendingIntents, and answer replays the user's choice through
 * the last one. Work posted to the main looper only runs when a test idles it, directly or through
 * waitFor.
 */
package com.zallatia.device.usb;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_NEO2;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/** The USB link's error paths: no permission, no reply, the reader detached. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSimUsbDeviceConnection.class, UsbLinkErrorsTest.ShadowAskingUsbManager.class })
public class UsbLinkErrorsTest {

	private static final int VP3300_PID = 0x3530;
	private static final int UNIPAY_PID = 0x3110;
	private static final int AUGUSTA_PID = 0x3820;

	// Receives every callback of the devices made by start; its counters keep counting across the
	// several devices one test may start.
	private final Recorder events = new Recorder();
	// Replaced by each call to start, and null until the first one, which release checks before
	// touching it.
	private IDT_Device device;

	@Before
	public void setUp() {
		// The device filter flag is static, so it is cleared before and after each test; otherwise
		// a value one test leaves in it would reach the next.
		IDT_Device._isDeviceFilter = false;
		// The recorded requests are static too, and would otherwise survive from one test to the
		// next.
		ShadowAskingUsbManager.asked.clear();
	}

	@After
	public void tearDown() {
		release();
		IDT_Device._isDeviceFilter = false;
	}

	private void release() {
		if (device != null) {
			device.unregisterListen();
			device.release();
		}
	}

	/**
	 * Without permission the SDK asks for it and stays unconnected until the user grants it; once
	 * unregistered it stops asking.
	 */
	@Test
	public void noPermissionAsksAndConnectsOnlyWhenGranted() throws InterruptedException {
		UsbLink link = UsbLink.attach(new SimulatedReader(), VP3300_PID, true, false);
		start(DEVICE_TYPE.DEVICE_VP3300_USB);
		assertFalse(device.device_isConnected());
		// Setting the device type and registering already sent a permission request, which the
		// shadow kept instead of granting.
		assertFalse(ShadowAskingUsbManager.asked.isEmpty());

		// A refusal leaves the reader unopened, so no connect callback follows.
		answer(link.device, false);
		assertFalse(device.device_isConnected());
		assertEquals(0, events.connected);

		device.unregisterListen();
		// The count before the pause: once the device has stopped listening, no new request may be
		// added over 2.5 s.
		int asks = ShadowAskingUsbManager.asked.size();
		Thread.sleep(2500);
		assertEquals(asks, ShadowAskingUsbManager.asked.size());

		device.registerListen();
		// Re-adds the reader with permission already held, so the shadow's openDevice no longer
		// throws; the granted answer then lets the SDK open it.
		usbManager().addOrUpdateUsbDevice(link.device, true);
		answer(link.device, true);
		waitFor(() -> events.connected == 1);
		assertTrue(device.device_isConnected());
	}

	/** A legacy reader's silence: no response (21); Augusta's own timeout reply (3). */
	@Test
	public void silentLegacyReaderGivesNoResponseOrTimeout() {
		SimulatedReader unipay = new SimulatedReader();
		UsbLink.attach(unipay, UNIPAY_PID, false, true);
		start(DEVICE_TYPE.DEVICE_UNIPAY_USB);
		// From here on the reader leaves this command unanswered, and the return code is what the
		// SDK gives for the silence.
		unipay.noAnswer("784601");
		assertEquals(21, device.device_getFirmwareVersion(new StringBuilder()));

		SimulatedReader augusta = new SimulatedReader();
		UsbLink.attach(augusta, AUGUSTA_PID, false, true);
		// start releases the UniPay device first, so only the Augusta one answers the second call.
		start(DEVICE_TYPE.DEVICE_AUGUSTA);
		augusta.noAnswer("784601");
		assertEquals(3, device.device_getFirmwareVersion(new StringBuilder()));
	}

	/**
	 * Only the reader's own detach is reported; with a device filter the reattached reader is
	 * found again and connects.
	 */
	@Test
	public void detachReportsDisconnectedAndReattachReconnects() {
		IDT_NEO2.useUSBIntentFilter();
		SimulatedReader reader = new SimulatedReader();
		UsbLink link = UsbLink.attach(reader, VP3300_PID, true, true);
		start(DEVICE_TYPE.DEVICE_VP3300_USB);
		waitFor(() -> events.connected == 1);

		// Another reader's attach and detach must be ignored, so disconnected stays at 0.
		UsbLink.attach(new SimulatedReader(), UNIPAY_PID, false, true).detach();
		// Broadcasts reach the SDK's receivers only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, events.disconnected);

		link.detach();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events.disconnected);
		assertFalse(device.device_isConnected());

		// The same simulated reader is attached again; connected reaching 2 shows the SDK found it
		// without a new start.
		UsbLink.attach(reader, VP3300_PID, true, true);
		waitFor(() -> events.connected == 2);
		assertTrue(device.device_isConnected());
	}

	/**
	 * A legacy reader's firmware update (0x42 blocks in three parts): the parts before the refused
	 * one go out, and the update ends there with 303 alone.
	 */
	@Test
	public void legacyFirmwareUpdateEndsAtRefusedBlock() throws InterruptedException {
		SimulatedReader unipay = new SimulatedReader().answer("420102", SimulatedReader.NAK, null);
		UsbLink.attach(unipay, UNIPAY_PID, false, true);
		start(DEVICE_TYPE.DEVICE_UNIPAY_USB);
		final List<Integer> results = new CopyOnWriteArrayList<Integer>();
		FirmwareUpdateTool tool = tool(results);
		// 2816 zero bytes, sized as the sum of the three parts.
		tool.setFmFile(new byte[256 + 2304 + 256]);

		assertTrue(tool.updateFirmware());
		waitFor(() -> !results.isEmpty());
		// After the first result, a further 1.5 s shows that no second result follows the 303.
		Thread.sleep(1500);
		assertEquals(Arrays.asList(303), results);
		// A command of the first part reached the reader, and no 42FFFF did.
		assertNotNull(unipay.lastReceived("420101"));
		assertNull(unipay.lastReceived("42FFFF"));
	}

	/**
	 * A VP3300's script firmware update: the first run erases (310), the second sends the erase
	 * again and a block, both frames of more than 64 bytes, each reaching the reader whole, and
	 * ends in 301.
	 */
	@Test
	public void scriptFirmwareUpdateSendsLongFramesWhole() {
		SimulatedReader reader = new SimulatedReader();
		UsbLink.attach(reader, VP3300_PID, true, true);
		start(DEVICE_TYPE.DEVICE_VP3300_USB);
		// A static flag read by the update, set here so that the first run takes the erase path
		// and reports 310.
		IDTechUsbHid.isFirstTimeEraseSpace = true;
		final List<Integer> results = new CopyOnWriteArrayList<Integer>();
		FirmwareUpdateTool tool = tool(results);
		// The reply each WAIT line expects, in the same report layout as the sent lines.
		String ok = report(SimulatedReader.v2Frame(0xC7, 0x00, null));
		// Payloads of 60 and 200 bytes make both commands longer than one 64-byte report, so each
		// SEND line holds several reports.
		tool.setFmFile(new String[] { "TIMEOUT:3000",
				"SEND:" + report(Common.grsiP2Command((byte) 0xC7, (byte) 0x12, new byte[60])), "WAIT:" + ok,
				"SEND:" + report(Common.grsiP2Command((byte) 0xC7, (byte) 0x43, new byte[200])), "WAIT:" + ok });

		assertTrue(tool.updateFirmware());
		waitFor(() -> results.size() == 1);
		assertEquals(310, (int) results.get(0));
		assertTrue(tool.updateFirmware());
		waitFor(() -> results.size() == 2);
		assertEquals(301, (int) results.get(1));
		// The reader kept all 200 data bytes of the block command, so the reports were joined back
		// into one frame.
		assertEquals(200, reader.lastReceived("C743").data.length);
	}

	/** A firmware update tool on this test's device that keeps the results it is given. */
	private FirmwareUpdateTool tool(final List<Integer> results) {
		// Progress and challenge callbacks are ignored; only the results are checked.
		FirmwareUpdateTool tool = new FirmwareUpdateTool(new FirmwareUpdateToolMsg() {
			public void onReceiveMsgUpdateFirmwareProgress(int progressValue) {
			}

			public void onReceiveMsgUpdateFirmwareResult(int result) {
				results.add(result);
			}

			public void onReceiveMsgChallengeResult(int result, byte[] challenge) {
			}
		});
		tool.setIDT_Device(device);
		return tool;
	}

	/** A script line's hex: the frame in 64-byte HID reports, each led by report id 01. */
	private static String report(byte[] frame) {
		StringBuilder s = new StringBuilder();
		// Each report carries 63 frame bytes after the id byte, 64 in all, and the last one is
		// shorter and not padded. For example, a 130-byte frame gives reports of 63, 63 and 4
		// bytes, each after 01.
		for (int i = 0; i < frame.length; i += 63) {
			s.append("01").append(SimulatedReader.hex(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 63))));
		}
		return s.toString();
	}

	private void start(DEVICE_TYPE type) {
		release();
		// The previous device was released just above, so only this one listens for USB events.
		device = new IDT_Device(events, RuntimeEnvironment.getApplication());
		assertTrue(device.device_setDeviceType(type));
		device.registerListen();
	}

	/** The user's answer to the SDK's last permission request, as the system sends it. */
	private static void answer(UsbDevice usbDevice, boolean granted) {
		List<PendingIntent> asked = ShadowAskingUsbManager.asked;
		Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		try {
			// The last request is the SDK's latest; sending it with these extras delivers the
			// answer as the system would, and a cancelled intent fails the test.
			asked.get(asked.size() - 1).send(RuntimeEnvironment.getApplication(), 0, result);
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		// The SDK's permission receiver runs only when the main looper does.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowUsbManager usbManager() {
		return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
	}

	/**
	 * Stands in for the system's USB service where Robolectric's ShadowUsbManager lacks it: a
	 * device opens only with permission (without it the system throws SecurityException), and a
	 * permission request is kept for the test to answer as the user would, through the request's
	 * PendingIntent.
	 */
	@Implements(UsbManager.class)
	public static class ShadowAskingUsbManager extends ShadowUsbManager {
		/**
		 * Static, so answer and the tests see the requests whatever shadow instance recorded them;
		 * setUp clears it.
		 */
		static final List<PendingIntent> asked = new CopyOnWriteArrayList<PendingIntent>();

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			// Only records the request: permission stays as it was until the test answers or
			// re-adds the device.
			asked.add(pi);
		}

		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			// hasPermission reads the permission state ShadowUsbManager keeps, which
			// addOrUpdateUsbDevice sets.
			if (!hasPermission(device)) {
				throw new SecurityException("User has not given permission to device " + device.getDeviceName());
			}
			return super.openDevice(device);
		}
	}
}
