/*
 * Runs EMV contact and contactless transactions and their configuration on a USB device built by
 * vp3300, which keeps the SimDevice in sim so that tearDown closes it. A typical test scripts the
 * reader's replies, starts a job, pushes the reader's unsolicited frames with sendV2 and waits on
 * the emv, swipes or events lists. Each test then checks what the reader received. TAGS and ARQC
 * are the shared result bodies. fallbackToSwipe changes a static fallback setting and restores it
 * in a finally block.
 */
package com.zallatia.device;

import static com.zallatia.sim.SimulatedReader.bytes;
import static com.zallatia.sim.SimulatedReader.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** EMV contact and contactless transactions and their configuration, on a USB VP3300. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class IDTDeviceEmvJobsTest {

	/** Common tags of a result (long enough for the result's parse, which needs over 89 bytes). */
	static final String TAGS = "9F0206000000000100" + "9F0306000000000000" + "9C0100" + "9A03250101" + "5F2A020840"
			+ "9F360200" + "9F1A020840" + "9F1007060A0A03A00000" + "9F3704A1B2C3D4" + "95050000008000" + "9F3403420300";
	/** The reader's first answer: card status, then tags with the PAN masked, track 2 data encrypted, an ARQC. */
	static final String ARQC = "00" + TAGS + "9F270180" + "9F26081122334455667788" + "8407A0000000031010"
			+ "FF81010A" + "5A08476173FFFFFF0119" + "FF81020A" + "5708A1B2C3D4E5F60718";

	/**
	 * The device built by vp3300, closed in tearDown.
	 */
	private SimDevice sim;

	@After
	public void tearDown() {
		// sim stays null when a test built no device.
		if (sim != null) {
			sim.close();
		}
	}

	private SimDevice vp3300(SimulatedReader reader) {
		sim = new SimDevice(reader, 0x3530, true, ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
		return sim;
	}

	/** Start, the reader asks for the PIN, the answer goes back, the card's data, the host's answer. */
	@Test
	public void emvContactTransactionWithPinPromptAndCompletion() {
		// The start and the completion are both answered with 0x63, which leaves the transaction
		// open. The PIN reply key gets no answer at all.
		SimDevice d = vp3300(new SimulatedReader().answer("6010", 0x63, null).noAnswer("6102").answer("6012", 0x63, null));
		// status 0x63 from the reader: the transaction goes on (mapped as 0xEE63)
		assertEquals(0xEE63, d.device.emv_startTransaction(1.00, 0.00, 0, 30, null, false));
		// The reader's unsolicited 0x61/0x02 frame asks for the PIN. The Recorder logs it as the
		// event text "pin 0 ".
		d.reader.sendV2(0x61, 0x02, bytes("00"));
		SimDevice.waitFor(() -> d.events.contains("pin 0 "));
		assertEquals(0, d.device.emv_callbackResponsePIN(1, bytes("1234"), null));
		// The sent body carries the 1 and the two PIN bytes 12 34.
		assertArrayEquals(bytes("01020012340000"), d.sent("6102"));
		d.reader.sendV2(0x60, 0x00, bytes(ARQC));
		SimDevice.waitFor(() -> d.emv.size() == 1);
		IDTEMVData arqc = d.emv.get(0);
		assertEquals("80", hex(arqc.unencryptedTags.get("9F27")));
		// The 5A inside the FF8101 container lands in maskedTags, and the 57 inside FF8102 lands
		// in encryptedTags.
		assertEquals("476173FFFFFF0119", hex(arqc.maskedTags.get("5A")));
		assertEquals("A1B2C3D4E5F60718", hex(arqc.encryptedTags.get("57")));

		assertEquals(0xEE63, d.device.emv_completeTransaction(false, bytes("3030"), null, null, null));
		// The first byte of the body is skipped, and the rest is tag 8A with length 02 and value
		// 3030.
		assertEquals("8A023030", hex(d.sent("6012")).substring(2));
		d.reader.sendV2(0x60, 0x00, bytes("00" + TAGS + "9F270140" + "8A023030"));
		SimDevice.waitFor(() -> d.emv.size() == 2);
		assertEquals("40", hex(d.emv.get(1).unencryptedTags.get("9F27")));
	}

	/** An AID's application data goes to the reader and comes back. */
	@Test
	public void emvApplicationDataRoundTrip() {
		String aid = "A0000000031010";
		String appData = "9F090200965F2A020840";
		// The retrieve reply is 0200 followed by the data, and only the data after that two-byte
		// prefix reaches resData.
		SimDevice d = vp3300(new SimulatedReader().answer("6001", 0x00, bytes("0200" + appData)));
		ResDataStruct set = new ResDataStruct();
		assertEquals(0, d.device.emv_setApplicationData(aid, bytes(appData), set));
		// The set body is the AID's length, 07 for this seven-byte AID, then 00, the AID, 0200 and
		// the data.
		assertEquals("07" + "00" + aid + "0200" + appData, hex(d.reader.lastReceived("6003").data));
		ResDataStruct got = new ResDataStruct();
		assertEquals(0, d.device.emv_retrieveApplicationData(aid, got));
		// Retrieve sends the AID alone.
		assertEquals(aid, hex(d.reader.lastReceived("6001").data));
		assertEquals(appData, hex(got.resData));
	}

	/** A contactless card is tapped; its data comes back as the transaction's result. */
	@Test
	public void ctlsTransactionGivesEmvData() {
		// A status of 0x00 with data means the start returns 0, and the tap is reported as a
		// result.
		SimDevice d = vp3300(new SimulatedReader().answer("0240", 0x00, bytes("01" + TAGS + "9F270180" + "FF81010A" + "5A08476173FFFFFF0119")));
		assertEquals(0, d.device.ctls_startTransaction(1.00, 0.00, 0, 5, null));
		SimDevice.waitFor(() -> d.emv.size() == 1);
		IDTEMVData tap = d.emv.get(0);
		assertEquals(9, tap.result);
		assertEquals(1, tap.cardType);
		assertEquals("80", hex(tap.unencryptedTags.get("9F27")));
		assertEquals("476173FFFFFF0119", hex(tap.maskedTags.get("5A")));
		assertTrue(hex(d.reader.lastReceived("0240").data).contains("9F0206000000000100"));
	}

	/** A magstripe (MSD) tap comes as a swipe; a transaction with no tap is cancelled. */
	@Test
	public void ctlsMagstripeTapAndCancel() {
		String t2 = ";4761739001010119=25122011143804400000?";
		// This uses swipeBody's layout with a first byte of C0. The 39-character track gives a
		// length of 0x27 and a 46-byte body, which is wrapped in DFEE23 with length 0x2E after a
		// leading 10, so the tap is reported as a swipe.
		String swipe = "C002" + "00" + String.format("%02X", t2.length()) + "00" + "02" + "00" + hex(t2.getBytes(StandardCharsets.US_ASCII));
		SimDevice d = vp3300(new SimulatedReader().answer("0240", 0x00,
				bytes("10" + "DFEE23" + String.format("%02X", swipe.length() / 2) + swipe)));
		assertEquals(0, d.device.ctls_startTransaction(1.00, 0.00, 0, 5, null));
		SimDevice.waitFor(() -> d.swipes.size() == 1);
		assertEquals(t2, d.swipes.get(0).track2);
		assertEquals(0, d.emv.size());

		// With no reply scripted the start still returns 0. The cancel goes out as 0501, and no
		// new result follows.
		d.reader.noAnswer("0240");
		assertEquals(0, d.device.ctls_startTransaction(1.00, 0.00, 0, 2, null));
		assertEquals(0, d.device.ctls_cancelTransaction());
		d.sent("0501");
		assertEquals(1, d.swipes.size());
		assertEquals(0, d.emv.size());
	}

	/** A contactless configuration group is set and read back. */
	@Test
	public void ctlsConfigurationGroupRoundTrip() {
		String group = "FFE4010A" + "9F1B0400001388";
		SimDevice d = vp3300(new SimulatedReader().answer("0306", 0x00, bytes(group)));
		assertEquals(0, d.device.ctls_setConfigurationGroup(bytes(group), new ResDataStruct()));
		assertEquals(group, hex(d.reader.lastReceived("0403").data));
		ResDataStruct got = new ResDataStruct();
		assertEquals(0, d.device.ctls_getConfigurationGroup(10, got));
		assertEquals("FFE4010A", hex(d.reader.lastReceived("0306").data));
		assertEquals(group, hex(got.resData));
	}

	/** A refusal of the host's answer ends the transaction; after a cancel nothing can be completed. */
	@Test
	public void refusedCompletionAndCancelledTransaction() {
		// The completion is refused with 0x0A, which comes back as 0xEE0A, and no EMV data is
		// reported.
		SimDevice d = vp3300(new SimulatedReader().answer("6010", 0x63, null).noAnswer("6102").answer("6012", 0x0A, null));
		d.device.emv_startTransaction(1.00, 0.00, 0, 30, null, false);
		d.reader.sendV2(0x61, 0x02, bytes("00"));
		SimDevice.waitFor(() -> d.events.contains("pin 0 "));
		assertEquals(0xEE0A, d.device.emv_completeTransaction(false, bytes("3035"), null, null, null));
		assertEquals(0, d.emv.size());

		ResDataStruct res = new ResDataStruct();
		assertEquals(0, d.device.emv_cancelTransaction(res));
		d.sent("0501");
		int sent = d.reader.received().size();
		// After the cancel the completion returns 6144, which is 0x1800, without sending anything:
		// the reader's count of received frames stays the same.
		assertEquals(6144, d.device.emv_completeTransaction(false, bytes("3030"), null, null, null));
		assertEquals(sent, d.reader.received().size());
	}

	/** Fallback is allowed by default and the start says so; the swipe after a failed chip read comes back as its tracks. */
	@Test
	public void fallbackToSwipe() {
		SimDevice d = vp3300(new SimulatedReader().answer("6010", 0x63, null));
		d.device.emv_startTransaction(1.00, 0.00, 0, 30, null, false);
		// The first byte of the start body is 1 while fallback is allowed and 0 after it is turned
		// off.
		assertEquals(1, d.sent("6010")[0]);
		String t2 = ";4761739001010119=25122011143804400000?";
		String swipe = "8002" + "00" + String.format("%02X", t2.length()) + "00" + "02" + "00" + hex(t2.getBytes(StandardCharsets.US_ASCII));
		// The fallback swipe, with first byte 80, is wrapped in DFEE23 and arrives as msr_cardData
		// on the EMV result.
		d.reader.sendV2(0x60, 0x00, bytes("00" + TAGS + "DFEE23" + String.format("%02X", swipe.length() / 2) + swipe));
		SimDevice.waitFor(() -> d.emv.size() == 1);
		assertEquals(t2, d.emv.get(0).msr_cardData.track2);

		// The setting is static. The finally block restores the default so that later tests are
		// unaffected.
		IDT_Device.emv_allowFallback(false);
		d.reader.answer("6010", 0x00, null); // (the reader declines at once: no second response awaited)
		try {
			d.device.emv_startTransaction(1.00, 0.00, 0, 30, null, false);
			// The call returns before the reader has counted the frame, so the test waits for the
			// second start to arrive.
			SimDevice.waitFor(() -> d.reader.count("6010") == 2);
			assertEquals(0, d.sent("6010")[0]);
		} finally {
			IDT_Device.emv_allowFallback(true);
		}
	}

	/**
	 * Out-of-range arguments are refused, a refusal after the busy flag is set clears it, and the
	 * amount goes out in BCD with the caller's currency exponent.
	 */
	@Test
	public void startRefusesBadArgumentsAndStaysUsable() {
		SimDevice d = vp3300(new SimulatedReader());
		// The result 27392, which is 0x6B00, comes back for a type of 256, a negative amount and
		// 2033 bytes of tags.
		assertEquals(27392, d.device.emv_startTransaction(1.00, 0.00, 256, 30, null, false));
		assertEquals(27392, d.device.emv_startTransaction(-1.00, 0.00, 0, 30, null, false));
		assertEquals(27392, d.device.emv_startTransaction(1.00, 0.00, 0, 30, new byte[2033], false));
		// A call with valid arguments succeeds after the refusals. Tag 5F36 gives the exponent 02,
		// so 12.5 goes out as 1250 in the 9F02 tag.
		assertEquals(0, d.device.emv_startTransaction(12.5, 0.00, 0, 30, bytes("5F360102"), false));
		assertTrue(hex(d.sent("6010")).contains("9F0206000000001250"));
	}
}
