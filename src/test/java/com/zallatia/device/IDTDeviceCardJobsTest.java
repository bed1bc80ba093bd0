/*
 * Covers chip-card direct access, FeliCa, the PIN pad and the display through SimDevice. Each
 * SimDevice wraps a scripted SimulatedReader attached over USB with a product id and a device
 * type. The miniSmart and neo2 helpers build one and keep it in sim, so that tearDown closes it
 * after every test. The tests check the bytes the reader received, through lastReceived and sent,
 * and the listener lists events, pinpad, lcd and swipes. tearDown also clears the static
 * isAutoPollOn, because one test turns it on through the reader's terminal data.
 */
package com.zallatia.device;

import static com.zallatia.sim.SimulatedReader.bytes;
import static com.zallatia.sim.SimulatedReader.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Chip card direct access (an ICC reader, MiniSmart II, on USB), FeliCa, PIN pad and
 * display (a NEO2 on USB).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class IDTDeviceCardJobsTest {

	/**
	 * Power-on must return this answer-to-reset unchanged.
	 */
	private static final String ATR = "3B6800000073C84013009000";

	/**
	 * The device built by the last helper call, or null when a test built none.
	 */
	private SimDevice sim;

	@After
	public void tearDown() {
		if (sim != null) {
			sim.close();
		}
		// The flag is static, so without this reset the auto poll turned on by the button-event
		// test would carry into later tests.
		IDT_Device.isAutoPollOn = false;
	}

	private SimDevice miniSmart(SimulatedReader reader) {
		sim = new SimDevice(reader, 0x3410, false, ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
		return sim;
	}

	private SimDevice neo2(SimulatedReader reader) {
		sim = new SimDevice(reader, 0x4651, true, ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
		return sim;
	}

	/** Card seated, power on (ATR), an APDU, the reader's status, power off. */
	@Test
	public void chipCardDirectAccess() {
		// Power-on answers with the ATR. The APDU key answers with a leading 00, the response and
		// status words 9000, and the status key answers 03.
		SimDevice d = miniSmart(new SimulatedReader().answer("72466E", SimulatedReader.ACK, bytes(ATR))
				.answer("724641", SimulatedReader.ACK, bytes("00" + "6F108407A0000000031010A5055003564953" + "9000"))
				.answer("724624", SimulatedReader.ACK, bytes("03")));
		// Seating the card raises an unsolicited event. The test waits for its text before
		// powering on.
		d.reader.cardSeated(true);
		SimDevice.waitFor(() -> d.events.contains("icc ICC card seated"));

		ResDataStruct atr = new ResDataStruct();
		assertEquals(0, d.device.icc_powerOnICC(atr));
		assertEquals(ATR, hex(atr.resData));
		APDUResponseStruct r = new APDUResponseStruct();
		assertEquals(0, d.device.icc_exchangeAPDU(bytes("00A404000AA0000000031010"), r));
		// The APDU appears in the sent body after a three-byte prefix.
		assertEquals("00A404000AA0000000031010", hex(d.reader.lastReceived("724641").data).substring(6));
		// The leading 00 of the reply is dropped, and the status words 9000 stay at the end of the
		// response.
		assertEquals("6F108407A0000000031010A50550035649539000", hex(r.response));
		ICCReaderStatusStruct status = new ICCReaderStatusStruct();
		assertEquals(0, d.device.icc_getICCReaderStatus(status));
		assertTrue(status.iccPower && status.cardSeated);
		assertEquals(0, d.device.icc_powerOffICC());
		// Checks that power-off went out under this key.
		d.sent("72464D");
	}

	/** A FeliCa poll gives the card's IDm and PMm. */
	@Test
	public void felicaPoll() {
		String idm = "012E4CD2A1B2C3D4" + "0A0B0C0D0E0F1011";
		SimDevice d = neo2(new SimulatedReader().answer("2C40", 0x00, bytes(idm)));
		ResDataStruct res = new ResDataStruct();
		// The poll data is sent unchanged, and the 16-byte reply comes back unchanged as resData.
		assertEquals(0, d.device.felica_poll(bytes("FF03"), res));
		assertEquals("FF03", hex(d.reader.lastReceived("2C40").data));
		assertEquals(idm, hex(res.resData));
	}

	/** The pad shows a message and reads digits; they reach OnReceiverListenerPIN. */
	@Test
	public void pinPadNumericEntry() {
		SimDevice d = neo2(new SimulatedReader());
		ResDataStruct res = new ResDataStruct();
		// The three byte arguments go out first, as 000106, followed by the message bytes.
		assertEquals(0, d.device.pin_displayMessageGetNumericKey((byte) 0, (byte) 1, (byte) 6, "ZIP".getBytes(), null, res));
		assertEquals("000106" + hex("ZIP".getBytes()), hex(d.reader.lastReceived("6203").data));
		// The digits come back in an unsolicited 0x62 frame as ASCII 31 to 35, which reach the PIN
		// listener.
		d.reader.sendV2(0x62, 0x00, bytes("3132333435"));
		SimDevice.waitFor(() -> d.pinpad.size() == 1);
		assertEquals("3132333435", hex(d.pinpad.get(0)));
	}

	/** A screen is made on the display, and a button press on it is read back. */
	@Test
	public void displayScreenAndButtonEvent() {
		// Screen id 0003 gives screenID 3. The button reply holds screen 0003, object 0007, two
		// zero-terminated names and a final byte.
		SimDevice d = neo2(new SimulatedReader().answer("610A", 0x00, bytes("0003"))
				.answer("6106", 0x00, bytes("0003" + "0007" + hex("Main".getBytes()) + "00" + hex("OK".getBytes()) + "00" + "00")));
		IDTLCDData screen = new IDTLCDData();
		assertEquals(0, d.device.lcd_createScreen("Main", screen));
		// The screen name is sent followed by its terminating zero.
		assertEquals(hex("Main".getBytes()) + "00", hex(d.reader.lastReceived("610A").data));
		assertEquals(3, screen.screenID);
		IDTLCDData button = new IDTLCDData();
		assertEquals(0, d.device.lcd_getButtonEvent(button));
		assertEquals(3, button.screenID);
		assertEquals(7, button.objectID);
		// the names are stored with their terminating zero (as in every lcd_ reply parse)
		assertEquals("Main", button.screenName.trim());
		assertEquals("OK", button.objectName.trim());
	}
	/** A button pressed on the screen: the event the reader sends unasked reaches the LCD listener. */
	@Test
	public void displayButtonEventReachesLcdListener() {
		// the reader's terminal data turns auto poll on, so the SDK listens to it between commands
		SimDevice d = neo2(new SimulatedReader().answer("0302", 0x00, bytes("DFED180100")));
		// Status 0xFF marks an event the reader sends unasked. Object 0107 becomes objectID 0x107,
		// which is 263, and the final byte 01 sets longPressed. Here the names arrive without
		// trailing zeros, so no trim is needed.
		d.reader.sendV2(0x61, 0xFF, bytes("0003" + "0107" + hex("Main".getBytes()) + "00" + hex("OK".getBytes()) + "00" + "01"));
		SimDevice.waitFor(() -> d.lcd.size() == 1);
		IDTLCDData button = d.lcd.get(0);
		assertEquals(3, button.screenID);
		assertEquals(0x107, button.objectID);
		assertEquals("Main", button.screenName);
		assertEquals("OK", button.objectName);
		assertEquals(1, button.longPressed);
		// The event must not be taken for a swipe.
		assertTrue(d.swipes.isEmpty());
	}

	/** A button event waiting when a display command is sent is passed on, not taken as its reply. */
	@Test
	public void buttonEventBeforeCommandReply() {
		// The button event is already queued before the command goes out. The command must still
		// get its own reply, 0004, while the event goes to the LCD listener.
		SimDevice d = neo2(new SimulatedReader().answer("610A", 0x00, bytes("0004")));
		d.reader.sendV2(0x61, 0xFF, bytes("0003" + "0007" + hex("Main".getBytes()) + "00" + hex("OK".getBytes()) + "00"));
		IDTLCDData screen = new IDTLCDData();
		assertEquals(0, d.device.lcd_createScreen("Second", screen));
		assertEquals(4, screen.screenID);
		assertEquals(1, d.lcd.size());
		assertEquals("OK", d.lcd.get(0).objectName);
	}

	/** An encrypted reply gives the card's data and its error status words apart. */
	@Test
	public void encryptedApduReplyWithErrorStatus() {
		// In this reply a first byte of 01 marks the response as encrypted and gives no KSN. The
		// last two bytes become SW1 and SW2, and the four bytes between them are the response.
		SimDevice d = miniSmart(new SimulatedReader().answer("724641", SimulatedReader.ACK, bytes("01" + "00" + "11223344" + "6A82")));
		APDUResponseStruct notFound = new APDUResponseStruct();
		assertEquals(0, d.device.icc_exchangeAPDU(bytes("00B2010C00"), notFound));
		assertTrue(notFound.hasEncryption);
		assertFalse(notFound.hasKSN);
		assertEquals("11223344", hex(notFound.response));
		assertEquals((byte) 0x6A, notFound.SW1);
		assertEquals((byte) 0x82, notFound.SW2);
	}

	/** On a V2 reader: a card seated but not powered, and an APDU the reader refuses. */
	@Test
	public void v2ReaderCardStatusAndRefusedApdu() {
		// Status data 02 means seated but not powered. The APDU key is refused with status 0x0A,
		// which comes back as 0xEE0A.
		SimDevice d = new SimDevice(new SimulatedReader().answer("6014", 0x00, bytes("02")).answer("2C13", 0x0A, null), 0x3530,
				true, ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
		sim = d;
		ICCReaderStatusStruct status = new ICCReaderStatusStruct();
		assertEquals(0, d.device.icc_getICCReaderStatus(status));
		assertTrue(status.cardSeated);
		assertFalse(status.iccPower);
		ResDataStruct res = new ResDataStruct();
		assertEquals(0xEE0A, d.device.icc_exchangeAPDU(bytes("00B2010C00"), res));
		assertEquals("2000B2010C00", hex(d.reader.lastReceived("2C13").data));
	}

	/** A PIN pad entry that ends in an error status reaches the listener as no data. */
	@Test
	public void pinPadErrorGivesNoData() {
		SimDevice d = neo2(new SimulatedReader());
		assertEquals(20, d.device.pin_getEncryptedOnlinePIN(0, 0)); // a VP8800 command
		assertEquals(0, d.device.pin_displayMessageGetNumericKey((byte) 0, (byte) 1, (byte) 6, null, null, new ResDataStruct()));
		// Status 0x08 ends the entry, and the listener receives null instead of digits.
		d.reader.sendV2(0x62, 0x08, bytes("00"));
		SimDevice.waitFor(() -> d.pinpad.size() == 1);
		assertNull(d.pinpad.get(0));
	}

	/** Configuration groups split over frames: when the next frame never comes, the call ends with 21. */
	@Test
	public void configGroupsWithMissingFollowUpFrame() {
		// The reply has status 99 and one group, so the device waits for a follow-up frame that
		// this reader never sends.
		SimDevice d = neo2(new SimulatedReader().answer("0307", 99, bytes("FFE40101")));
		int[] ret = { -1 };
		// The call runs on its own thread so that the test thread can still wait on it and check
		// the result.
		Thread app = new Thread(() -> ret[0] = d.device.ctls_getAllConfigurationGroups(new ResDataStruct()));
		app.setDaemon(true); // without an end to the frame loop the call never returns
		app.start();
		SimDevice.waitFor(() -> !app.isAlive());
		assertEquals(21, ret[0]);
		// The busy flag must be cleared after the failure, or later commands would find a command
		// still running.
		assertFalse(IDT_Device.isCommandRunning);
	}
}
