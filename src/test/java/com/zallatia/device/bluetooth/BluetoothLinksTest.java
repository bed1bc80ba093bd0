/*
 * Connects an IDT_Device, or an IDT_BTPay, to simulated readers with events gathered in a
 * Recorder. Readers are attached either as bonded classic devices through BluetoothLink or as LE
 * peripherals through LeLink. Classic tests attach the reader first and let registerListen find
 * the bonded one. LE tests either hand the device to BluetoothLEController before registerListen,
 * or start a name search and then advertise. Commands go out through the SDK and the reader's
 * canned answers come back, while swipes are injected with sendLegacy or send.
 */
package com.zallatia.device.bluetooth;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallatia.device.FacadesTest;
import com.zallatia.device.IDT_BTPay;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.sim.BluetoothLink;
import com.zallatia.sim.LeLink;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.ShadowSimBluetoothDevice;
import com.zallatia.sim.SimulatedReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth classic and LE readers through IDT_Device, on the simulated reader's links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimBluetoothDevice.class)
public class BluetoothLinksTest {

	/**
	 * The name the search looks for, and the address getBTLEDeviceAddress must report after
	 * connecting.
	 */
	private static final String LE_NAME = "IDTECH-VP3300-12345";
	private static final String LE_ADDRESS = "00:1C:97:12:34:56";
	// the reader's contactless terminal data, which the SDK reads on connecting
	private static final byte[] TERMINAL_DATA = SimulatedReader.bytes("9F350122" + "9F330360F8C8" + "9F40056000F0A001");

	private final Recorder events = new Recorder();
	private final IDT_Device device = new IDT_Device(events, RuntimeEnvironment.getApplication());
	private SimulatedReader reader;

	@After
	public void tearDown() {
		// the reader goes away too, so that the SDK's threads for it end
		if (reader != null) {
			reader.disconnect();
		}
		device.device_disconnectBLE();
		device.unregisterListen();
	}

	/**
	 * BT classic: the bonded reader connects over SPP and answers a command; when it goes away the
	 * SDK reports it once and sends nothing more, and when it comes back the SDK reconnects.
	 */
	@Test
	public void classicReaderConnectsAnswersDisconnectsAndReconnects() {
		// The reader answers the version command with an ACK and this text, which
		// device_getFirmwareVersion then returns.
		reader = new SimulatedReader().answer("784601", SimulatedReader.ACK, "BTPay FW v1.02".getBytes());
		BluetoothLink.attach(reader, "BTPay 0123", "00:1C:97:00:01:23");
		assertTrue(device.device_setDeviceType(DEVICE_TYPE.DEVICE_BTPAY));
		device.registerListen();
		// registerListen connects to the bonded reader without the test waiting on it, so the test
		// waits for the event.
		waitFor(() -> events.connected > 0);

		StringBuilder version = new StringBuilder();
		assertEquals(0, device.device_getFirmwareVersion(version));
		assertEquals("BTPay FW v1.02", version.toString());

		reader.disconnect();
		waitFor(() -> events.disconnected > 0);
		// The disconnect is reported exactly once.
		assertEquals(1, events.disconnected);
		assertFalse(device.device_isConnected());
		// With no link the call returns 1 instead of 0.
		assertEquals(1, device.device_getFirmwareVersion(new StringBuilder()));

		reader = new SimulatedReader().answer("784601", SimulatedReader.ACK, "BTPay FW v1.03".getBytes());
		// The new reader is attached under the same name and address; the SDK reconnects without
		// another registerListen.
		BluetoothLink.attach(reader, "BTPay 0123", "00:1C:97:00:01:23");
		waitFor(() -> events.connected > 1);
		assertTrue(device.device_isConnected());
		version.setLength(0);
		assertEquals(0, device.device_getFirmwareVersion(version));
		assertEquals("BTPay FW v1.03", version.toString());
	}

	/** BT classic: IDT_BTPay reads two swipes in a row, then answers a command. */
	@Test
	public void btPayReadsTwoSwipesThenAnswers() {
		reader = new SimulatedReader().answer("784601", SimulatedReader.ACK, "BTPay FW v1.02".getBytes());
		BluetoothLink.attach(reader, "BTPay 0123", "00:1C:97:00:01:23");
		IDT_BTPay pay = new IDT_BTPay(events, RuntimeEnvironment.getApplication());
		pay.registerListen();
		waitFor(() -> events.connected > 0);
		for (int n = 1; n <= 2; n++) {
			assertEquals(0, pay.msr_startMSRSwipeWithDisplay("SWIPE CARD", "", ""));
			reader.sendLegacy(FacadesTest.swipeBody(";4111111111111111=25121010000000000000?"));
			// Copied into an effectively final local so the lambda can use it.
			int swipes = n;
			// Waits until the SDK is ready for a swipe again, so the next start is made only after
			// this swipe has finished.
			waitFor(() -> events.swipes.size() == swipes && IDT_Device.readyForCardSwipe);
		}
		StringBuilder version = new StringBuilder();
		assertEquals(0, pay.device_getFirmwareVersion(version));
		assertEquals("BTPay FW v1.02", version.toString());
		pay.unregisterListen();
	}

	/** BT classic: after a BTPay swipe times out, the next swipe starts and its card is read. */
	@Test
	public void btPaySwipeTimesOutThenNextSwipeReads() {
		reader = new SimulatedReader();
		BluetoothLink.attach(reader, "BTPay 0123", "00:1C:97:00:01:23");
		IDT_BTPay pay = new IDT_BTPay(events, RuntimeEnvironment.getApplication());
		pay.registerListen();
		waitFor(() -> events.connected > 0);
		// three polls instead of the controller's 200
		ReflectionHelpers.<IDTechBluetooth>getField(IDT_BTPay.getIDT_Device(), "bluetooth").getBluetoothController().setTimeoutOfSwipeCard(3);
		assertEquals(0, pay.msr_startMSRSwipeWithDisplay("SWIPE CARD", "", ""));
		// 24 is the timeout code the Recorder gets for the swipe; the second swipe starts only
		// once readyForCardSwipe is set again.
		waitFor(() -> events.timeouts.contains(24) && IDT_Device.readyForCardSwipe);

		assertEquals(0, pay.msr_startMSRSwipeWithDisplay("SWIPE AGAIN", "", ""));
		reader.sendLegacy(FacadesTest.swipeBody(";4111111111111111=25121010000000000000?"));
		waitFor(() -> events.swipes.size() == 1);
		assertEquals(";4111111111111111=25121010000000000000?", events.swipes.get(0).track2);
		pay.unregisterListen();
	}

	/** BT classic: a short message during a BTPay swipe does not keep the swipe from timing out. */
	@Test
	public void btPaySwipeTimesOutAfterShortMessage() {
		reader = new SimulatedReader();
		BluetoothLink.attach(reader, "BTPay 0123", "00:1C:97:00:01:23");
		IDT_BTPay pay = new IDT_BTPay(events, RuntimeEnvironment.getApplication());
		pay.registerListen();
		waitFor(() -> events.connected > 0);
		ReflectionHelpers.<IDTechBluetooth>getField(IDT_BTPay.getIDT_Device(), "bluetooth").getBluetoothController().setTimeoutOfSwipeCard(3);
		assertEquals(0, pay.msr_startMSRSwipeWithDisplay("SWIPE CARD", "", ""));
		// A two-byte message during the swipe must not keep the swipe from timing out.
		reader.send(new byte[] { 0x06, 0x00 });
		waitFor(() -> events.timeouts.contains(24) && IDT_Device.readyForCardSwipe);
		pay.unregisterListen();
	}

	/** BT classic: nothing connects without a bonded reader of the type, or when its socket fails. */
	@Test
	public void classicReaderNotBondedOrSocketFailsLeavesNoLink() {
		// only a reader of the other classic type is bonded
		BluetoothLink.attach(new SimulatedReader(), "BT MAG 0789", "00:1C:97:00:07:89");
		assertTrue(device.device_setDeviceType(DEVICE_TYPE.DEVICE_BTPAY));
		device.registerListen();
		assertFalse(device.device_isConnected());
		assertEquals(1, device.device_getFirmwareVersion(new StringBuilder()));

		reader = new SimulatedReader();
		// This reader is bonded under the right type, but its socket refuses the connection.
		BluetoothLink.attach(reader, "BTPay 0456", "00:1C:97:00:04:56").refuseConnection();
		device.registerListen();
		assertFalse(device.device_isConnected());
		// Runs anything the failed connect posted to the main looper before the events are
		// counted.
		idle();
		assertEquals(0, events.connected);
		// Nothing reached the reader, since no socket was opened.
		assertTrue(reader.received().isEmpty());
	}

	/** LE: the reader the app picked connects over GATT and answers a command in V2 frames. */
	@Test
	public void leReaderConnectsAndAnswers() {
		reader = leReader().answer("2900", 0x00, "VP3300 Bluetooth FW v1.01.090".getBytes());
		LeLink link = LeLink.attach(reader, LE_NAME, LE_ADDRESS, true);
		assertTrue(device.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_BT));
		// The reader the app picked; registerListen connects to this device.
		BluetoothLEController.setBluetoothDevice(link.device);
		device.registerListen();
		// The GATT connection completes within registerListen, so no wait is needed.
		assertEquals(1, events.connected);

		StringBuilder version = new StringBuilder();
		assertEquals(0, device.device_getFirmwareVersion(version));
		assertEquals("VP3300 Bluetooth FW v1.01.090", version.toString());
	}

	/** LE burst mode: card data notified together with the start of another frame is still read. */
	@Test
	public void leBurstCardDataFollowedByAnotherFrameIsRead() {
		reader = leReader();
		LeLink link = LeLink.attach(reader, LE_NAME, LE_ADDRESS, true);
		assertTrue(device.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_BT));
		BluetoothLEController.setBluetoothDevice(link.device);
		device.registerListen();
		assertEquals(1, events.connected);
		try {
			// These flags are static and shared by all devices; the finally block clears them so
			// later tests do not inherit them.
			IDT_Device.isBurstModeOn = true;
			IDT_Device.isAutoPollOn = true;
			byte[] card = SimulatedReader.v2Frame(0x02, 0x00, ";4111111111111111=25121010000000000000?".getBytes());
			// Two card frames in one notification; the first must still be read.
			reader.send(SimulatedReader.concat(card, card));
			waitFor(() -> events.swipes.stream().anyMatch(c -> ";4111111111111111=25121010000000000000?".equals(c.track2)));
		} finally {
			IDT_Device.isBurstModeOn = false;
			IDT_Device.isAutoPollOn = false;
		}
	}

	/** LE search: the scan finds the reader by name and connects; disconnecting reports it. */
	@Test
	public void bleSearchFindsReaderByNameConnectsAndDisconnects() {
		reader = leReader();
		LeLink link = LeLink.attach(reader, LE_NAME, LE_ADDRESS, true);
		assertTrue(device.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_BT));
		// 0 means the search started; the reader advertises only afterwards.
		assertEquals(0, device.device_enableBLESearch(DEVICE_TYPE.DEVICE_VP3300_BT, LE_NAME, 2000));
		link.advertise();
		waitFor(() -> events.connected > 0);
		assertTrue(device.device_isConnected());
		assertEquals(LE_ADDRESS, device.getBTLEDeviceAddress());

		assertTrue(device.device_disconnectBLE());
		// device_disconnectBLE reports the disconnect before it returns.
		assertEquals(1, events.disconnected);
		assertFalse(device.device_isConnected());
	}

	/** LE: a reader whose characteristic cannot notify is not taken as connected. */
	@Test
	public void leReaderWithoutNotifyCharacteristicDoesNotConnect() throws InterruptedException {
		reader = new SimulatedReader();
		// false attaches a characteristic that cannot notify.
		LeLink link = LeLink.attach(reader, LE_NAME, LE_ADDRESS, false);
		assertTrue(device.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_BT));
		BluetoothLEController.setBluetoothDevice(link.device);
		// the SDK waits 10 s for the notifications; the app's thread gives up once services are seen
		Thread app = new Thread(device::registerListen);
		app.start();
		// Waits until the GATT connection has found services, then gives the SDK a moment to start
		// waiting for notifications before the interrupt.
		waitFor(() -> !shadowOf(link.device).getBluetoothGatts().isEmpty()
				&& !shadowOf(link.device).getBluetoothGatts().get(0).getServices().isEmpty());
		Thread.sleep(300);
		// The interrupt ends registerListen's wait early; the join checks that the thread did end.
		app.interrupt();
		app.join(5000);
		assertFalse(app.isAlive());
		assertEquals(0, events.connected);
		assertFalse(device.device_isConnected());
		assertTrue(reader.received().isEmpty());
	}

	/**
	 * An LE reader that answers the terminal data command, which the SDK sends on connecting.
	 */
	private static SimulatedReader leReader() {
		return new SimulatedReader().answer("0302", 0x00, TERMINAL_DATA);
	}

	/**
	 * Runs everything posted to the main looper.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
