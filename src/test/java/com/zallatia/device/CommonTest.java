/*
 * Checks the SDK's Common helpers: command framing in the legacy and V2 formats with their check
 * bytes, reply parsing for ACK, NAK and error codes, TLV parsing and encoding, and the several
 * ways swipe data is wrapped and parsed. Framing depends on the static device type set through
 * Common.setDeviceType, so resetReader returns it to DEVICE_UNKNOWN after every test. swipeBody
 * builds the raw swipe record that the parsing test wraps in each format.
 */
package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralridex.tbd.lib.common.enums.CaptureEncodeType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class CommonTest {
	/**
	 * Masked tracks put into every swipe body; their lengths go into the header and the parsers
	 * must return them unchanged.
	 */
	private static final String T1 = "%B4761********0119^TEST/CARD^2512201?";
	private static final String T2 = ";4761********0119=25122010000?";

	@After
	public void resetReader() {
		Common.setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN);
	}

	private static byte[] hex(String h) {
		return Common.getBytesFromHexString(h);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** Swipe body: masked tracks 1 and 2, track 2 (or 1) encrypted, then serial/KSN as flagged. */
	private static byte[] swipeBody(int encFlags, int encLen) {
		// Header offsets 2 and 3 hold the lengths of T1 and T2 and offset 6 the flags; after the
		// tracks come encLen zero bytes, then a serial number if bit 0x08 is set and a KSN if bit
		// 0x10 is set.
		byte[] head = { (byte) 0x80, 0x03, (byte) T1.length(), (byte) T2.length(), 0, 0x03, (byte) encFlags };
		return cat(head, T1.getBytes(StandardCharsets.US_ASCII), T2.getBytes(StandardCharsets.US_ASCII),
				new byte[encLen], (encFlags & 0x08) != 0 ? hex("31323334353637383930") : new byte[0],
				(encFlags & 0x10) != 0 ? hex("629949012C0000200001") : new byte[0]);
	}

	@Test
	public void commandsAreFramedAsTheSdksOwnConstantsAndChecks() {
		// legacy frame: the Augusta swipe poll constant and the reply AutoConfig expects
		assertArrayEquals(hex("0205007346510130553B03"), Common.makeCommand("7346510130"));
		// Legacy frame: 02, the payload length as two bytes low byte first (5 gives 0500, the
		// 49-byte abc gives 3100), the payload, two check bytes, then 03.
		String abc = "064142434445464748494A4B4C4D4E4F505152535455565758595A6162636465666768696A6B6C6D6E6F707172737475" + "76";
		assertArrayEquals(hex("023100" + abc + "0A2203"), Common.makeCommand(abc));
		// V2 frames: the poll and version commands the transports send
		assertEquals("5669564F7465636832000340000096E2", Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x40, null)));
		// V2 frames: fixed header, command and subcommand bytes (03 40, 18 01), a two-byte length
		// that is 0000 for both null and empty data, then two check bytes.
		assertEquals("5669564F74656368320018010000B3CD", Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x18, (byte) 0x01, new byte[0])));
		// MSR setting frames go as written; the computed LRC matches the constant frames
		assertArrayEquals(hex("025321010D037F"), Common.makeCommand("025321010D037F"));
		assertEquals("49", Common.getSUM_And_LRC("5317010D").get(0));
		assertEquals("73", Common.getLRC("02522003"));

		// USB V2 readers get the lead byte (UsbController's poll constant); card data does not
		Common.setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
		// Framing reads the static device type: on the USB type a V2 frame gets a leading 10 byte
		// while other payloads still get the legacy 02 frame; on the BT type the V2 frame is left
		// as is.
		assertEquals("105669564F7465636832000340000096E2", Common.getHexStringFromBytes(Common.makeCommand("5669564F7465636832000340000096E2")));
		assertEquals((byte) 0x02, Common.makeCommand("80AA")[0]);
		Common.setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
		assertEquals("5669564F7465636832000340000096E2", Common.getHexStringFromBytes(Common.makeCommand("5669564F7465636832000340000096E2")));
		assertNull(Common.makeCommand(null));
	}

	@Test
	public void repliesGiveAckNakAndTheErrorCode() {
		// Replies are framed before checking: 06 gives 1, a 15 NAK gives 0 and unframed bytes that
		// are neither give -1; ErrorCode reads 8500 after the 15 as 0x8500, and a bare 15 gives
		// 0x0A.
		assertEquals(1, Common.Response.checkACK(Common.makeCommand("0631")));
		byte[] nak = Common.makeCommand("158500");
		assertEquals(0, Common.Response.checkACK(nak));
		assertEquals(0x8500, Common.Response.ErrorCode(nak));
		assertEquals(0x0A, Common.Response.ErrorCode(Common.makeCommand("15")));
		assertEquals(0, Common.Response.checkUMACK(hex("1581")));
		assertEquals(-1, Common.Response.checkACK(hex("5669")));
	}

	@Test
	public void tlvParsesNestedGroupsLongTagsAndLengthsAndStopsAtABadLength() {
		// 144 and 256 bytes force long-form lengths, 81 90 (0x90 = 144) and 82 01 00 (0x0100 =
		// 256), which the parser must read as one- and two-byte lengths.
		byte[] long144 = new byte[144];
		Arrays.fill(long144, (byte) 0x11);
		byte[] pan256 = new byte[256];
		// FF8101 wraps the masked 57 and FF8102 (length 0x12 = 18) the encrypted one with 16 zero
		// bytes; FFEE01 stays raw; the last 9F02 claims 6 bytes but only 3 follow, so it is
		// dropped.
		byte[] data = cat(hex("9F0607A0000000031010"), hex("DFEE238190"), long144,
				hex("FF81010A57084761CCCCCCCC0119"), hex("FF8102125710"), new byte[16],
				hex("FFEE0105DFEE2D0105"), hex("5A820100"), pan256, hex("9F0206000000"));

		Map<String, Map<String, byte[]>> tlv = Common.processTLV(data);
		Map<String, byte[]> tags = tlv.get("tags");
		assertArrayEquals(hex("A0000000031010"), tags.get("9F06"));
		assertEquals(144, tags.get("DFEE23").length);
		assertEquals(256, tags.get("5A").length);
		assertArrayEquals(hex("4761CCCCCCCC0119"), tlv.get("masked").get("57"));
		assertEquals(16, tlv.get("encrypted").get("57").length);
		assertFalse(tags.containsKey("57"));
		// a container keeps its raw value; its own entries parse on demand
		assertArrayEquals(hex("05"), Common.processTLVUnencrypted(tags.get("FFEE01")).get("DFEE2D"));
		// the entry whose length runs past the end is dropped, the ones before it kept
		assertFalse(tags.containsKey("9F02"));

		// Encodes the map and parses it back; 200 bytes need the one-byte long form, so DFEE23
		// encodes as DFEE23 81 C8 (0xC8 = 200).
		Map<String, byte[]> plain = new LinkedHashMap<String, byte[]>();
		plain.put("9F02", hex("000000001000"));
		plain.put("DFEE23", new byte[200]);
		Map<String, byte[]> again = Common.processTLVUnencrypted(Common.getBytesFromHexString(Common.getTagString(plain)));
		assertArrayEquals(plain.get("9F02"), again.get("9F02"));
		assertEquals(200, again.get("DFEE23").length);
		assertTrue(Common.tagToString("DFEE23", new byte[200]).startsWith("DFEE2381C8"));
		Map<String, String> start = new LinkedHashMap<String, String>();
		start.put("9F02", "000000001000");
		// The leading 1E is the 30 passed in, followed by the encoded tag.
		assertEquals("1E9F0206000000001000", Common.getHexStringFromBytes(Common.encodeTags(start, 30)));
	}

	@Test
	public void swipeDataParsesInEachWrappingAndFormat() {
		// enhanced swipe in a legacy frame: TDES-encrypted track 2 and a KSN
		byte[] frame = Common.makeCommand(Common.getHexStringFromBytes(swipeBody(0x12, 32)));
		// Flags 0x12 set 0x10 and clear 0x08, so a KSN follows the 32 encrypted bytes and no
		// serial number; wrapped in a legacy frame.
		IDTMSRData card = new IDTMSRData();
		Common.Response.parseCardData(frame, card, 0);
		assertEquals(T1, card.track1);
		assertEquals(T2, card.track2);
		assertEquals(32, card.encTrack2.length);
		assertArrayEquals(hex("629949012C0000200001"), card.KSN);
		assertEquals(IDTMSRData.CAPTURE_ENCRYPT_TYPE.CAPTURE_ENCRYPT_TYPE_TDES, card.captureEncryptType);
		assertEquals(CaptureEncodeType.CAPTURE_ENCODE_TYPE_ISOABA, card.cardType);
		assertTrue(card.iccPresent);

		// the same in a V2 reply, AES-encrypted track 1 with a serial number
		card = new IDTMSRData();
		// Flags 0x89 set 0x08 and clear 0x10, so a serial number follows the 48-byte block and no
		// KSN; wrapped as a V2 reply.
		Common.parseCardData3in1(Common.grsiP2Command((byte) 0x02, (byte) 0x00, swipeBody(0x89, 48)), card);
		assertEquals(48, card.encTrack1.length);
		assertEquals("1234567890", new String(card.serialNumber, StandardCharsets.US_ASCII));
		assertEquals(IDTMSRData.CAPTURE_ENCRYPT_TYPE.CAPTURE_ENCRYPT_TYPE_AES, card.captureEncryptType);

		// clear text tracks
		card = new IDTMSRData();
		// One leading byte, then T1 and T2 back to back ending in CR; with no third track, track3
		// stays null.
		Common.Response.parseCardClearData(cat(new byte[1], (T1 + T2 + "\r").getBytes(StandardCharsets.US_ASCII)), card);
		assertEquals(T1, card.track1);
		assertEquals(T2, card.track2);
		assertNull(card.track3);

		// contactless: V2 notification, card status byte, tags with the swipe body under DFEE23
		byte[] body = swipeBody(0x12, 32);
		// Status byte 00, then DFEE23 with the long-form 81 length of the body and the body
		// itself.
		byte[] tlv = cat(new byte[] { 0x00 }, hex("DFEE23"), new byte[] { (byte) 0x81, (byte) body.length }, body);
		card = new IDTMSRData();
		assertTrue(Common.processCTLSData(Common.grsiP2Command((byte) 0x02, (byte) 0x00, tlv), card));
		assertTrue(card.isCTLS);
		assertEquals(T2, card.track2);
		// an unsuccessful status is not card data, but the bytes are kept for the caller
		byte[] online = Common.grsiP2Command((byte) 0x02, (byte) 0x08, tlv);
		card = new IDTMSRData();
		assertFalse(Common.processCTLSData(online, card));
		assertArrayEquals(online, card.cardData);

		// malformed: track lengths beyond the data, and a frame length beyond the bytes
		byte[] bad = swipeBody(0x12, 32);
		// Track 2 length set to 200, past the end of the data, so parsing gives up and leaves
		// track2 and the KSN null.
		bad[3] = (byte) 200;
		card = new IDTMSRData();
		Common.parseCardData3in1(bad, card);
		assertNull(card.track2);
		assertNull(card.KSN);
		card = new IDTMSRData();
		// A frame cut to 20 bytes, shorter than its length field says: nothing is parsed, not even
		// rawTrackData.
		Common.Response.parseCardData(Arrays.copyOf(frame, 20), card, 0);
		assertNull(card.track1);
		assertNull(card.rawTrackData);
	}
}
