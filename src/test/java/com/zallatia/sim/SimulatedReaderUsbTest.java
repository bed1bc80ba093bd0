package com.zallatia.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The SDK on the simulated reader's USB link: connect, a command's answer, a swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class SimulatedReaderUsbTest {
	private final SimulatedReader reader = new SimulatedReader();
	private final Recorder events = new Recorder();
	private IDT_Device device;

	private IDT_Device connect(DEVICE_TYPE type, int productId, boolean v2) {
		UsbLink.attach(reader, productId, v2, true);
		device = new IDT_Device(events, RuntimeEnvironment.getApplication());
		assertTrue(device.device_setDeviceType(type));
		device.registerListen();
		return device;
	}

	@After
	public void tearDown() {
		if (device != null) {
			device.unregisterListen();
		}
	}

	@Test
	public void registerListenOnAttachedReaderGivesDeviceConnected() {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530, true);

		assertEquals(1, events.connected);
		assertTrue(device.device_isConnected());
		// the SDK's connect setup pinged the reader (V2 command 18-01)
		assertNotNull(reader.lastReceived("1801"));
	}

	@Test
	public void firmwareVersionIsWhatTheReaderAnswered() {
		reader.answer("2900", 0x00, "VP3300 FW v1.01".getBytes(StandardCharsets.US_ASCII));
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530, true);

		StringBuilder version = new StringBuilder();
		assertEquals(0, device.device_getFirmwareVersion(version));
		assertEquals("VP3300 FW v1.01", version.toString());
	}

	@Test
	public void swipeArrivesAsParsedCardData() throws Exception {
		connect(DEVICE_TYPE.DEVICE_UNIPAY_USB, 0x3110, false);
		assertEquals(0, device.msr_startMSRSwipe());
		shadowOf(Looper.getMainLooper()).idle();

		String t1 = "%B4111111111111111^TEST/CARD^3012101?";
		String t2 = ";4111111111111111=3012101?";
		byte[] body = SimulatedReader.concat(new byte[] { (byte) 0x80, 0x03, (byte) t1.length(), (byte) t2.length(), 0, 0x03, 0x00 },
				(t1 + t2).getBytes(StandardCharsets.US_ASCII));
		reader.swipe(SimulatedReader.legacyFrame(body));

		Recorder.waitFor(() -> !events.swipes.isEmpty());
		IDTMSRData card = events.swipes.get(0);
		assertArrayEquals(body, card.rawTrackData);
		assertEquals(t2, card.track2);
		assertNotNull(reader.lastReceived("73465130"));
	}
}
