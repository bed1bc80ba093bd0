/*
 * Drives IDT_Device over simulated USB (and once Bluetooth) the way an application would: choosing
 * a reader type, connecting, identity queries, raw commands, swipes, settings, transactions and
 * error results. connect() tears down any earlier device, attaches a SimulatedReader under a
 * product id, sets the type and registers, so one test can switch readers. All callbacks go to the
 * shared Recorder events, whose counts build up over the test. Asynchronous results (swipes,
 * timeouts, commands sent in the background) are awaited with waitFor, and swipe polling needs the
 * main looper idled first.
 */
package com.zallatia.device;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralridex.tbd.lib.common.enums.CaptureEncodeType;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.sim.BluetoothLink;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.ShadowSimBluetoothDevice;
import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Set-up, connection, reading and transaction calls through IDT_Device on the simulated reader's USB link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class IDTDeviceUsbJobsTest {

	/**
	 * Product ids given to UsbLink.attach, which pair with the DEVICE_TYPE passed alongside them.
	 */
	private static final int VP3300_PID = 0x3530;
	/** UsbController's product id for the types IDTechUsbHid does not list (UniPay USB). */
	private static final int UNIPAY_PID = 0x3110;
	private static final int AUGUSTA_PID = 0x3820;

	/**
	 * Shared by every device this test creates, so connected and disconnected counts add up across
	 * reconnects.
	 */
	private final Recorder events = new Recorder();
	private IDT_Device device;

	@After
	public void tearDown() {
		// unregisterListen runs before release; tests that release the device themselves set it to
		// null so this does not run twice.
		if (device != null) {
			device.unregisterListen();
			device.release();
		}
	}

	/** The reader type picks the USB transport; registerListen connects; release ends it. */
	@Test
	public void setDeviceTypeAndRegisterListenConnectsThenReleaseDisconnects() {
		SimulatedReader reader = new SimulatedReader();
		connect(reader, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		assertEquals(DEVICE_TYPE.DEVICE_VP3300_USB, device.device_getDeviceType());
		assertEquals(1, events.connected);
		// the connect handler's setup went to the reader: ping, then the clock
		assertNotNull(reader.lastReceived("1801"));
		assertNotNull(reader.lastReceived("2501"));
		// another type is refused while this reader is connected
		assertFalse(device.device_setDeviceType(DEVICE_TYPE.DEVICE_AUGUSTA));
		assertEquals(DEVICE_TYPE.DEVICE_VP3300_USB, device.device_getDeviceType());

		device.unregisterListen();
		device.release();
		assertEquals(1, events.disconnected);
		assertFalse(device.device_isConnected());
		device = null;
	}

	/** Connected, ping answered, a command cancelled. */
	@Test
	public void isConnectedPingAndCancel() {
		SimulatedReader reader = new SimulatedReader();
		connect(reader, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		assertTrue(device.device_isConnected());
		// Counting before the ping lets the check allow for the 18-01 already sent during connect.
		int pings = reader.count("1801");
		assertEquals(0, device.device_pingDevice());
		assertEquals(pings + 1, reader.count("1801"));
		device.cancelCurrentCommand();
		// After cancelCurrentCommand the reader still takes commands.
		assertEquals(0, device.device_pingDevice());
	}

	/** Firmware version and serial number as the reader answered; code strings; SDK version. */
	@Test
	public void identityComesFromTheReadersAnswers() {
		SimulatedReader reader = new SimulatedReader()
				.answer("2900", 0x00, SimulatedReader.bytes("56503333303020465720763120"))
				.answer("1201", 0x00, SimulatedReader.bytes("31323334353637383930"));
		connect(reader, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		StringBuilder version = new StringBuilder();
		assertEquals(0, device.device_getFirmwareVersion(version));
		assertEquals("VP3300 FW v1 ", version.toString());
		StringBuilder serial = new StringBuilder();
		assertEquals(0, device.config_getSerialNumber(serial));
		assertEquals("1234567890", serial.toString());
		assertEquals("No reader connected", device.device_getResponseCodeString(1));
		assertFalse(device.config_getSDKVersion().isEmpty());
	}

	/** A raw V2 command goes out as given; the reply's data comes back. */
	@Test
	public void sendDataCommandReturnsTheRepliesData() {
		// The answer is keyed by command, subcommand and data together, so it matches only if the
		// SDK sends AB as the data of F0-F3.
		SimulatedReader reader = new SimulatedReader().answer("F0F3AB", 0x00, SimulatedReader.bytes("C0FFEE"));
		connect(reader, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, device.device_sendDataCommand("F0F3", false, "AB", res));
		assertEquals("C0FFEE", SimulatedReader.hex(res.resData));
		assertEquals("F0F3AB", reader.received().get(reader.received().size() - 1).key);
	}

	/** The open-swipe command is ACKed; the raw swipe the reader puts out comes back parsed. */
	@Test
	public void swipeComesBackParsedFromTheRawBytes() {
		SimulatedReader reader = new SimulatedReader();
		// UniPay is attached as a legacy (non-V2) reader.
		connect(reader, DEVICE_TYPE.DEVICE_UNIPAY_USB, UNIPAY_PID, false);
		assertEquals(0, device.msr_startMSRSwipe());
		assertNotNull(reader.lastReceived("73465130"));
		// the swipe poll starts from the main looper
		shadowOf(Looper.getMainLooper()).idle();
		// an enhanced swipe: ISO/ABA, tracks 1 and 2 read and sent in clear
		String t1 = "%B4111111111111111^TEST/CARD^2512101?";
		String t2 = ";4111111111111111=25121010000000000?";
		// Track lengths come from the strings themselves, 37 and 36 bytes; track 3's length is 0,
		// which is why track3 is null below.
		byte[] body = SimulatedReader.concat(new byte[] { (byte) 0x80, 0x03, (byte) t1.length(), (byte) t2.length(), 0, 0x03, 0 },
				(t1 + t2).getBytes(StandardCharsets.US_ASCII));
		reader.swipe(SimulatedReader.legacyFrame(body));
		waitFor(() -> !events.swipes.isEmpty());
		IDTMSRData card = events.swipes.get(0);
		// rawTrackData is the body without the legacy framing that swipe() adds.
		assertArrayEquals(body, card.rawTrackData);
		assertEquals(t1, card.track1);
		assertEquals(t2, card.track2);
		assertNull(card.track3);
		assertEquals(CaptureEncodeType.CAPTURE_ENCODE_TYPE_ISOABA, card.cardType);
		// the reader takes commands again
		assertEquals(0, device.msr_setSingleSetting((byte) 0x4B, (byte) 0x31));
	}

	/** A swipe-reader setting written, then read back from the reader's answer. */
	@Test
	public void msrSettingIsWrittenAndReadBack() {
		SimulatedReader reader = new SimulatedReader().answer("7352014B", SimulatedReader.ACK,
				SimulatedReader.bytes("7352014B31"));
		connect(reader, DEVICE_TYPE.DEVICE_UNIPAY_USB, UNIPAY_PID, false);
		assertEquals(0, device.msr_setSingleSetting((byte) 0x4B, (byte) 0x31));
		// The write goes out as 73-53 with setting 4B, length 01 and value 31.
		assertNotNull(reader.lastReceived("7353014B0131"));
		byte[] value = new byte[1];
		assertEquals(0, device.msr_getSingleSetting((byte) 0x4B, value));
		assertEquals(0x31, value[0]);
	}

	/** A seated card starts a contact EMV transaction, no card a contactless one; cancel follows. */
	@Test
	public void startTransactionPicksChipOrContactlessFromReaderStatus() {
		// The 60-14-20 status 03 stands for a seated card; 60-10 then answers 0x63, and 02-40 is
		// never answered, so a contactless start cannot finish.
		SimulatedReader reader = new SimulatedReader().answer("601420", 0x00, new byte[] { 0x03 })
				.answer("6010", 0x63, null).noAnswer("0240");
		connect(reader, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		// the reader's "more to come" status (0x63), as the SDK maps it
		assertEquals(0xEE63, device.device_startTransaction(1.00, 0, 0, 30, null));
		assertNotNull(reader.lastReceived("6010"));
		// The contact path was taken, so no contactless command went out.
		assertNull(reader.lastReceived("0240"));
		int cancels = reader.count("0501");
		assertEquals(0, device.device_cancelTransaction());
		assertEquals(cancels + 1, reader.count("0501"));

		// A new answer for the same key replaces the old one, so the status now reports no card.
		reader.answer("601420", 0x00, new byte[] { 0x00 });
		// The contactless start returns 0 before 02-40 is sent, because the test then has to wait
		// for it.
		assertEquals(0, device.device_startTransaction(1.00, 0, 0, 30, null));
		waitFor(() -> reader.lastReceived("0240") != null);
		assertEquals(0, device.device_cancelTransaction());
		assertEquals(cancels + 2, reader.count("0501"));
	}

	/** Rule: once the reader is gone the SDK says so, and every call returns 1 without sending. */
	@Test
	public void readerGoneMakesCallsReturnNotConnected() {
		SimulatedReader reader = new SimulatedReader();
		connect(reader, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		reader.disconnect();
		// disconnect() is noticed asynchronously, so the test waits for the callback before
		// checking.
		waitFor(() -> events.disconnected == 1);
		assertFalse(device.device_isConnected());
		// Taken after the disconnect, so equality at the end shows none of the refused calls sent
		// a byte.
		int sent = reader.received().size();
		assertEquals(1, device.device_pingDevice());
		assertEquals(1, device.device_getFirmwareVersion(new StringBuilder()));
		assertEquals(1, device.config_getSerialNumber(new StringBuilder()));
		ResDataStruct res = new ResDataStruct();
		assertEquals(1, device.device_sendDataCommand("F0F3", false, null, res));
		assertEquals(1, res.statusCode);
		assertEquals(1, device.msr_startMSRSwipe());
		assertEquals(sent, reader.received().size());
	}

	/** Rule: while a swipe is pending other calls are refused as busy; cancelling frees the reader. */
	@Test
	public void pendingSwipeMakesCallsBusyUntilCancelled() {
		SimulatedReader reader = new SimulatedReader();
		connect(reader, DEVICE_TYPE.DEVICE_UNIPAY_USB, UNIPAY_PID, false);
		assertEquals(0, device.msr_startMSRSwipe());
		shadowOf(Looper.getMainLooper()).idle();
		// 29696 is the busy result, returned by every call while the swipe is pending.
		assertEquals(29696, device.msr_startMSRSwipe());
		assertEquals(29696, device.msr_setSingleSetting((byte) 0x4B, (byte) 0x31));
		assertEquals(29696, device.device_sendDataCommand("7346", true, null, new ResDataStruct()));
		assertEquals(0, device.msr_cancelMSRSwipe());
		// 73-46-19 is the cancel that reached the reader.
		assertNotNull(reader.lastReceived("734619"));
		// the cancel's ACK was not taken for a swipe
		assertTrue(events.swipes.isEmpty());
		assertEquals(0, device.msr_setSingleSetting((byte) 0x4B, (byte) 0x31));
	}

	/** Rule: an error status in the reply comes back as the call's result (V2 status, legacy NAK code). */
	@Test
	public void errorStatusInTheReplyIsReturned() {
		SimulatedReader v2 = new SimulatedReader().answer("F0F3", 0x0A, null);
		connect(v2, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		ResDataStruct res = new ResDataStruct();
		assertEquals(0xEE0A, device.device_sendDataCommand("F0F3", false, null, res));
		assertEquals(0xEE0A, res.statusCode);

		// A NAK whose data is 60 03 comes back as the result 0x6003.
		SimulatedReader legacy = new SimulatedReader().answer("735301", SimulatedReader.NAK,
				SimulatedReader.bytes("6003"));
		// connect() tears down the V2 device first, so the legacy reader gets a fresh IDT_Device.
		connect(legacy, DEVICE_TYPE.DEVICE_UNIPAY_USB, UNIPAY_PID, false);
		assertEquals(0x6003, device.msr_setSingleSetting((byte) 0x4B, (byte) 0x31));
	}

	/** Rule: a reply or a swipe that never comes ends in the SDK's timeout result, not a hang. */
	@Test
	public void silentReaderEndsInTimeout() {
		SimulatedReader v2 = new SimulatedReader().noAnswer("F0F3");
		connect(v2, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		// a V2 reader's silence comes back as an empty answer (3), after the caller's timeout + 2 s
		assertEquals(3, device.device_sendDataCommand("F0F3", false, null, new ResDataStruct(), 1));

		// the swipe reader answers each poll with "no data yet" (8500) until the swipe's 1 s runs out
		SimulatedReader augusta = new SimulatedReader().answer("7346510130", SimulatedReader.NAK,
				SimulatedReader.bytes("8500"));
		connect(augusta, DEVICE_TYPE.DEVICE_AUGUSTA, AUGUSTA_PID, false);
		// The swipe is limited to 1 s; the SDK keeps polling, and the count check below proves it
		// polled more than once.
		assertEquals(0, device.msr_startMSRSwipe(1));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !events.timeouts.isEmpty());
		// 24 is the swipe timeout result, the first entry in the timeouts list.
		assertEquals(Integer.valueOf(24), events.timeouts.get(0));
		assertTrue(events.swipes.isEmpty());
		assertTrue(augusta.count("7346510130") > 1);
	}

	/** Rule: the BT MAG's security level comes back in the caller's array. */
	@Test
	@Config(shadows = { ShadowSimUsbDeviceConnection.class, ShadowSimBluetoothDevice.class })
	public void securityLevelIsCopiedIntoTheCallersArray() {
		SimulatedReader reader = new SimulatedReader().answer("527E", SimulatedReader.ACK, SimulatedReader.bytes("33"));
		// Bluetooth is attached with a name and address under the Bluetooth shadow, not through
		// UsbLink.
		BluetoothLink.attach(reader, "BT MAG 0001", "00:1C:97:00:00:01");
		device = new IDT_Device(events, RuntimeEnvironment.getApplication());
		assertTrue(device.device_setDeviceType(DEVICE_TYPE.DEVICE_BTMAG));
		device.registerListen();
		waitFor(() -> events.connected > 0);
		// The array is larger than needed; the security level's byte is expected at index 2 of the
		// raw reply.
		byte[] level = new byte[8];
		assertEquals(0, device.msr_reviewSecurityLevel(level));
		assertEquals(0x33, level[2]); // the reply as the reader sent it: 06 02 33 03 and its XOR
		// The Bluetooth link is closed here; tearDown still unregisters and releases the device.
		reader.disconnect();
	}

	/** Rule: after a cancel, completing or authenticating is refused (6144) and leaves no command running. */
	@Test
	public void refusalAfterCancelLeavesNoCommandRunning() {
		SimulatedReader reader = new SimulatedReader();
		connect(reader, DEVICE_TYPE.DEVICE_VP3300_USB, VP3300_PID, true);
		// The cancel returns 0; the two calls after it must both return 6144 and must not leave
		// isCommandRunning set.
		assertEquals(0, device.emv_cancelTransaction(new ResDataStruct()));
		assertEquals(6144, device.emv_completeTransaction(false, SimulatedReader.bytes("3030"), null, null, null));
		assertFalse(IDT_Device.isCommandRunning);
		assertEquals(6144, device.emv_authenticateTransaction(null));
		assertFalse(IDT_Device.isCommandRunning);
	}

	/** Rule: a response APDU carrying a KSN (DFEE12) is parsed; the KSN is kept out of the rebuilt template. */
	@Test
	public void responseApduWithKsnIsParsed() {
		// parseR_APDU needs no connection, so the device is never registered.
		IDT_Device parser = new IDT_Device(events, RuntimeEnvironment.getApplication());
		// Template 70 with length 0x13 (19) holds DFEE12 and its 10-byte KSN (14 bytes) plus 5F2A
		// (5 bytes), followed by 9000.
		byte[] apdu = SimulatedReader.bytes("7013" + "DFEE120A" + "FFFF9876543210E00001" + "5F2A020840" + "9000");
		// Dropping the 14 KSN bytes leaves a template length of 19 - 14 = 5, and 9000 is kept
		// after the template.
		assertEquals("70055F2A0208409000", SimulatedReader.hex(parser.parseR_APDU(apdu)));
	}

	private void connect(SimulatedReader reader, DEVICE_TYPE type, int pid, boolean v2) {
		// Releases any earlier device first, so a test can connect a second reader.
		tearDown();
		UsbLink.attach(reader, pid, v2, true);
		device = new IDT_Device(events, RuntimeEnvironment.getApplication());
		assertTrue(device.device_setDeviceType(type));
		device.registerListen();
		// Connection is checked right after registerListen, with no waiting.
		assertTrue(device.device_isConnected());
	}
}
