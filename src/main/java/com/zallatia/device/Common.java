/*
 * Static helpers and mutable static state shared by every transport. The reader type given to
 * setDeviceType decides isP2, needsLeadByte and isNeedWakeup, so it has to be set before
 * makeCommand frames anything. Outgoing hex goes through makeCommand, grsiP2Command or
 * settingFrame. Incoming bytes go through Response, replyData and the card parsers, which all end
 * in parseBody, parseEnhanced or parseClear and fill an IDTMSRData. parseTLVInto feeds both card
 * data and processTLV, and collectAids reads AID lists. The static fields hold one reader's state
 * for the whole process.
 */
package com.zallatia.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.ralridex.tbd.lib.common.enums.CaptureEncodeType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers of the SDK: hex and checksums, command framing, reply checks, TLV and card data
 * parsing, and the state the transports share (reader type, boot loader mode, command timeout).
 *
 * <h3>Frame formats (as the SDK's own sending and reading code uses them)</h3>
 * Hex is always written in upper case; hex input may be either case.
 * <pre>
 * Legacy ("NGA") command, built by makeCommand for a bare command such as "784601":
 *   02 | LenL LenH | data (Len bytes) | LRC | SUM | 03
 *   LRC = XOR of the data bytes, SUM = their 8-bit sum, Len little-endian.
 *   "7346510130" gives 02 05 00 73 46 51 01 30 55 3B 03.
 * Legacy reply: 02 | LenL LenH | status | data | LRC | SUM | 03, where Len counts status + data,
 *   status 06 = ACK, 15 = NAK. Data of an ACK starts at index 4. A NAK carries its error code
 *   high byte first at index 4..5 (Len 3); any other NAK gives code 0x0A.
 *   Readers read over USB strip the 3 leading and 3 trailing bytes in readMessage only.
 *
 * MSR setting frame (BTMag, SecureMag, UniMag, UniJack), sent as given by makeCommand:
 *   02 | 'S' (53) or 'R' (52) | function | [len | data] | 03 | LRC,  LRC = XOR of every byte
 *   from 02 to 03, e.g. 02 53 21 01 0D 03 7F. Reply: 06 (ACK) or 15 (NAK, error code next),
 *   then 02 ... 03 LRC when data follows.
 *
 * V2 frame, built by grsiP2Command(cmd, sub, data):
 *   "ViVOtech2" 00 (56 69 56 4F 74 65 63 68 32 00) | cmd | sub | LenH LenL | data | CRC
 *   Len big-endian. CRC = CRC-16/CCITT (poly 1021, start FFFF, no reflection) over every byte
 *   before it, sent low byte first: 03-40 with no data gives ...03 40 00 00 96 E2.
 * V2 reply: "ViVOtech2" 00 | cmd | status | LenH LenL | data | CRC (CRC high byte first, as in
 *   the SDK's own reply constants such as ...C7 00 00 00 86 6E; the SDK does not check it).
 *   Offsets read by the SDK: [10] cmd, [11] status (00 = OK, otherwise reported as 0xEE00 |
 *   status), [12..13] length, [14..] data. The SDK matches a reply to its command by [10].
 *   Burst/auto-poll notifications use the same frame.
 *
 * Lead byte: for USB/serial readers speaking V2 (VP3300 AJ USB, UniPay I V USB, Kiosk III, PIP,
 *   Vendi, VP3300 USB, VP3300 BT USB, VP2000, NEO2 USB, VP8800, VP3300 COM) makeCommand puts
 *   one byte before every command frame (the frame length, low 8 bits); the transports replace
 *   or strip it (serial writes 01 there, USB bypass drops it). BLE/BT/audio frames have none.
 *   packageCommandForVendi (audio VP3300/UniPay I V) wraps a whole V2 frame in a legacy frame.
 *
 * Card data (swipe) body, the "raw track data", as parsed by parseCardData3in1 and friends:
 *   [0] encode type: 80 ISO/ABA, 81 AAMVA, 83 other, 84 raw, 85 JIS I, 86 JIS II,
 *       C0 contactless MSD (isCTLS)
 *   [1] track decode status, bit n-1 = track n read well
 *   [2] [3] [4] track 1, 2, 3 length
 *   [5] clear/masked tracks sent: bit n-1 = track n (cardDataFlag)
 *   [6] encrypted data sent: bit n-1 = track n, bit 3 = serial number (10 bytes),
 *       bit 4 = KSN (10 bytes), bit 7 = AES (16-byte blocks) rather than TDES (8-byte blocks)
 *   then the clear/masked tracks (ASCII), the encrypted tracks (each its length rounded up to the
 *   block size), the serial number, the KSN; any bytes left are optionalBytes.
 *   It arrives bare, inside a legacy frame (02 LenL LenH body LRC SUM 03, also with a leading
 *   ACK), inside a V2 reply (as the data), or as the value of tag DFEE23 in a TLV reply.
 *   Clear text swipes are ASCII: %track1? ;track2? ;track3? (optionally 00 ... 0D around it).
 *   A chip card is flagged when the track 2 (or else track 1) service code starts with 2 or 6.
 *
 * TLV (BER): tags of 1..n bytes (low 5 bits all set = more bytes follow while bit 7 is set),
 *   lengths 00..7F, 81 xx, 82 xx xx. processTLV returns maps "tags", "masked" and "encrypted":
 *   entries inside container FF8101 are masked values, inside FF8102 encrypted values, all
 *   others plain tags (other containers keep their raw value). An entry whose length runs past
 *   the end stops the parse; the entries before it are kept.
 * </pre>
 */
public class Common {

	public enum EMV_TRANSACTION_STAGE {
		EMV_BEFORE_TRANSACTION,
		EMV_MIDDLE_TRANSACTION,
		EMV_AFTER_TRANSACTION
	}

	/** Reader families a PowerUp/connect task talks to over the audio jack. */
	public enum PUSType {
		UniPay,
		MSR1xx,
		MSR3xx
	}

	/** Raw resource id of the key server's trust store (RemoteKeyInjectionTask loads it as BKS). */
	public static int mystore = R.raw.mystore;
	/**
	 * Used by getDir_externalOrSandbox when it is called with a null Context.
	 */
	public static Context context;
	public static double commandTime = 3;
	public static long beginTimeEachCmd;
	public static ReaderInfo.FIRMWARE_UPDATE_TYPES update_type;
	public static boolean fastSearch = false;
	public static boolean coverAllBaudRate = false;
	public static boolean isGen2 = false;

	/**
	 * Never null, because setDeviceType replaces null with DEVICE_UNKNOWN; a switch on a null enum
	 * would throw in isP2 and needsLeadByte.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;
	private static boolean bootLoaderMode = false;
	private static boolean needWakeup = false;
	private static String bleDeviceName;

	/**
	 * VIVO_HEADER is the first eight bytes of VIVO2_HEADER, so a startsWith check against it
	 * accepts a full V2 frame. grsiP2Command always writes the ten-byte header.
	 */
	private static final byte[] VIVO_HEADER = { 0x56, 0x69, 0x56, 0x4F, 0x74, 0x65, 0x63, 0x68 };
	private static final byte[] VIVO2_HEADER = { 0x56, 0x69, 0x56, 0x4F, 0x74, 0x65, 0x63, 0x68, 0x32, 0x00 };
	/**
	 * These container tags are recognized only at the top level of a TLV block; see parseTLVInto.
	 */
	static final String TAG_MASKED_GROUP = "FF8101";
	static final String TAG_ENCRYPTED_GROUP = "FF8102";

	// ---------------------------------------------------------------- state

	public static ReaderInfo.DEVICE_TYPE getDeviceType() {
		return deviceType;
	}

	public static void setDeviceType(ReaderInfo.DEVICE_TYPE type) {
		// The wakeup flag depends only on the type, so it is recalculated immediately.
		deviceType = (type == null) ? ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN : type;
		CheckIfNeedWakeup();
	}

	public static boolean getBootLoaderMode() {
		return bootLoaderMode;
	}

	public static void setBootLoaderMode(boolean mode) {
		bootLoaderMode = mode;
	}

	public static String getBLEDeviceName() {
		return bleDeviceName;
	}

	public static void setBLEDeviceName(String name) {
		bleDeviceName = name;
	}

	/** makeCommand always adds the LRC to a bare command; nothing turns that off. */
	public static boolean getCalculateLRC() {
		return true;
	}

	public static boolean isNeedWakeup() {
		return needWakeup;
	}

	/** Augusta and MiniSmart II fall asleep on USB and need the periodic wakeup packet. */
	public static void CheckIfNeedWakeup() {
		needWakeup = (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
	}

	/** True for the readers that speak the V2 frame. */
	public static boolean isP2() {
		switch (deviceType) {
		case DEVICE_VP3300_AJ:
		case DEVICE_VP3300_AJ_USB:
		case DEVICE_UNIPAY_I_V:
		case DEVICE_UNIPAY_I_V_USB:
		case DEVICE_KIOSK_III:
		case DEVICE_PIP_READER:
		case DEVICE_VENDI:
		case DEVICE_VP3300_USB:
		case DEVICE_VP3300_BT:
		case DEVICE_VP3300_BT_USB:
		case DEVICE_VP3300_COM:
		case DEVICE_VP2000:
		case DEVICE_NEO2_USB:
		case DEVICE_NEO2_BT:
		case DEVICE_VP8800:
		case DEVICE_VP8800_BT:
			return true;
		default:
			return false;
		}
	}

	/** The V2 readers on USB or serial; audio jack and Bluetooth frames have no lead byte. */
	private static boolean needsLeadByte() {
		// The Bluetooth and audio-jack V2 readers return false before isP2 is asked. Every other
		// type gets isP2's answer, so readers that do not speak V2 never get a lead byte;
		// DEVICE_VP3300_USB, for example, does.
		switch (deviceType) {
		case DEVICE_VP3300_AJ:
		case DEVICE_UNIPAY_I_V:
		case DEVICE_VP3300_BT:
		case DEVICE_NEO2_BT:
		case DEVICE_VP8800_BT:
			return false;
		default:
			return isP2();
		}
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- hex and bytes

	public static String getHexStringFromBytes(byte[] data) {
		if (data == null)
			return null;
		// The 0xFF mask keeps negative bytes at two digits, so -1 gives "FF". Locale.US keeps the
		// digits ASCII, and an empty array gives "".
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format(Locale.US, "%02X", b & 0xFF));
		return sb.toString();
	}

	public static String bytesToHex(byte[] data) {
		return getHexStringFromBytes(data);
	}

	public static String base16Encode(byte[] data) {
		return getHexStringFromBytes(data);
	}

	public static String byteToString(byte[] data) {
		// NUL bytes are dropped and every other byte becomes the char of the same value, so 41 00
		// 42 gives "AB". Null gives "", while getAsciiFromByte returns null.
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			if (b != 0)
				sb.append((char) (b & 0xFF));
		}
		return sb.toString();
	}

	public static String getAsciiFromByte(byte[] data) {
		if (data == null)
			return null;
		// NULs are kept, and ISO-8859-1 maps each byte to exactly one char.
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	public static String asciiToHex(String text) {
		if (text == null)
			return null;
		// Characters above U+00FF cannot be encoded in ISO-8859-1 and become '?' (3F).
		return getHexStringFromBytes(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static String getByteArrDesc(byte[] data) {
		if (data == null)
			return "null";
		return "[" + data.length + " bytes] " + getHexStringFromBytes(data);
	}

	/** Hex text to bytes; spaces are ignored. Null for null, odd-length or non-hex text. */
	public static byte[] getBytesFromHexString(String hex) {
		if (hex == null)
			return null;
		// Only spaces are removed, not tabs or line breaks. "0a 1B" gives 0A 1B, "ABC" gives null,
		// and "" gives an empty array rather than null.
		String s = hex.replace(" ", "");
		if (s.length() % 2 != 0)
			return null;
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static byte[] base16Decode(String hex) {
		return getBytesFromHexString(hex);
	}

	public static byte[] hexStringToByteArray(String hex) {
		return getBytesFromHexString(hex);
	}

	public static byte[] getByteArray(String hex) {
		return getBytesFromHexString(hex);
	}

	public static int byteToUnsignedInt(byte b) {
		return b & 0xFF;
	}

	/** Index of the first occurrence of pattern in data; -1 when absent or when pattern is empty. */
	public static int indexOf(byte[] data, byte[] pattern) {
		if (data == null || pattern == null || pattern.length == 0)
			return -1;
		outer:
		for (int i = 0; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	/** True when data equals the bytes of the hex target. */
	public static boolean bytesMatch(byte[] data, String target) {
		byte[] t = getBytesFromHexString(target);
		// A null or non-hex target gives false.
		return data != null && t != null && Arrays.equals(data, t);
	}

	public static byte[] getHash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Null text is hashed as if it were "".
			return md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new byte[32];
		}
	}

	public static void convertMapByteToMapString(Map<String, byte[]> from, Map<String, String> to) {
		if (from == null || to == null)
			return;
		for (Map.Entry<String, byte[]> e : from.entrySet()) {
			// Null values are stored as "". Keys already in 'to' are overwritten.
			to.put(e.getKey(), e.getValue() == null ? "" : getHexStringFromBytes(e.getValue()));
		}
	}

	// ---------------------------------------------------------------- checksums

	private static byte xor(byte[] data, int from, int to) {
		byte x = 0;
		// Covers the half-open range [from, to).
		for (int i = from; i < to; i++)
			x ^= data[i];
		return x;
	}

	private static byte sum(byte[] data, int from, int to) {
		int s = 0;
		// Summed as an int and cut to 8 bits at the end. For the class comment's example,
		// 73+46+51+01+30 = 0x13B gives 3B, and XOR gives 55.
		for (int i = from; i < to; i++)
			s += data[i] & 0xFF;
		return (byte) s;
	}

	/** XOR of all bytes. */
	public static byte getLRC(byte[] data) {
		// Null gives 0.
		return data == null ? 0 : xor(data, 0, data.length);
	}

	/** XOR of all bytes of the hex text, as two hex digits. */
	public static String getLRC(String hex) {
		// Null for null or non-hex text; "" gives "00".
		byte[] b = getBytesFromHexString(hex);
		if (b == null)
			return null;
		return getHexStringFromBytes(new byte[] { xor(b, 0, b.length) });
	}

	/** 8-bit sum of all bytes of the hex text, as two hex digits. */
	public static String getSUM(String hex) {
		byte[] b = getBytesFromHexString(hex);
		if (b == null)
			return null;
		return getHexStringFromBytes(new byte[] { sum(b, 0, b.length) });
	}

	/**
	 * For the body of an MSR setting frame (the bytes between 02 and 03): element 0 is the LRC
	 * that closes the frame 02 body 03 (XOR including 02 and 03), element 1 the sum of the body.
	 * "5317010D" gives 49, as in the frame 02 53 17 01 0D 03 49.
	 */
	public static List<String> getSUM_And_LRC(String body) {
		List<String> out = new ArrayList<String>();
		byte[] b = getBytesFromHexString(body);
		// Text that is not hex is treated as an empty body, which gives LRC "01" (02 XOR 03) and
		// sum "00".
		if (b == null)
			b = new byte[0];
		// XORing 02 and 03 includes the frame delimiters without building the frame.
		byte lrc = (byte) (xor(b, 0, b.length) ^ 0x02 ^ 0x03);
		out.add(getHexStringFromBytes(new byte[] { lrc }));
		out.add(getHexStringFromBytes(new byte[] { sum(b, 0, b.length) }));
		return out;
	}

	static int crc16(byte[] data, int from, int to) {
		// MSB-first: each byte is XORed into the high eight bits and then shifted out one bit at a
		// time. Masking with 0xFFFF after every shift keeps the value at 16 bits.
		int crc = 0xFFFF;
		for (int i = from; i < to; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	// ---------------------------------------------------------------- framing

	/** The V2 command frame; see the class comment. */
	public static byte[] grsiP2Command(byte cmd, byte sub, byte[] data) {
		if (data == null)
			data = new byte[0];
		// Ten header bytes, cmd, sub, two length bytes, the data and two CRC bytes; a frame with
		// no data is 16 bytes long.
		byte[] f = new byte[VIVO2_HEADER.length + 4 + data.length + 2];
		System.arraycopy(VIVO2_HEADER, 0, f, 0, VIVO2_HEADER.length);
		int i = VIVO2_HEADER.length;
		f[i++] = cmd;
		f[i++] = sub;
		// Big-endian length. Only the low 16 bits of a longer data length are kept.
		f[i++] = (byte) (data.length >> 8);
		f[i++] = (byte) data.length;
		System.arraycopy(data, 0, f, i, data.length);
		i += data.length;
		// The CRC covers header through data and is stored low byte first. In the class comment's
		// example the CRC is E296, written as 96 E2.
		int crc = crc16(f, 0, i);
		f[i++] = (byte) crc;
		f[i] = (byte) (crc >> 8);
		return f;
	}

	private static byte[] legacyFrame(byte[] data) {
		// Same shape as in the class comment. Length is little-endian, and both checksums cover
		// only the data, not the length bytes.
		byte[] f = new byte[data.length + 6];
		f[0] = 0x02;
		f[1] = (byte) data.length;
		f[2] = (byte) (data.length >> 8);
		System.arraycopy(data, 0, f, 3, data.length);
		f[f.length - 3] = xor(data, 0, data.length);
		f[f.length - 2] = sum(data, 0, data.length);
		f[f.length - 1] = 0x03;
		return f;
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		// Null data, or data shorter than the prefix, gives false.
		return data != null && data.length >= prefix.length
				&& Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
	}

	/** Little-endian length of a legacy frame whose 02 sits at offset. */
	private static int legacyLength(byte[] b, int offset) {
		return (b[offset + 1] & 0xFF) | ((b[offset + 2] & 0xFF) << 8);
	}

	/** Big-endian data length of a V2 frame. */
	private static int v2Length(byte[] b) {
		// Reads bytes 12 and 13, so callers must make sure the frame has at least 14 bytes.
		return ((b[12] & 0xFF) << 8) | (b[13] & 0xFF);
	}

	private static boolean isLegacyFrame(byte[] b) {
		int n = b.length;
		// Recognizes input that is already framed, so makeCommand does not wrap it a second time.
		// Length, LRC and SUM must all agree, as they do for 02 05 00 73 46 51 01 30 55 3B 03.
		if (n < 6 || b[0] != 0x02 || b[n - 1] != 0x03)
			return false;
		int len = legacyLength(b, 0);
		return len == n - 6 && b[n - 3] == xor(b, 3, n - 3) && b[n - 2] == sum(b, 3, n - 3);
	}

	private static boolean isSettingFrame(byte[] b) {
		int n = b.length;
		// The last byte must be the XOR of everything before it; for 02 53 21 01 0D 03 that XOR is
		// 7F.
		return n >= 3 && b[0] == 0x02 && b[n - 2] == 0x03 && b[n - 1] == xor(b, 0, n - 1);
	}

	/**
	 * Frames a command given as hex for the current reader: V2 frames and complete legacy or MSR
	 * setting frames go as they are, anything else is wrapped in the legacy frame. Readers that
	 * take a lead byte get it before command frames (not before card data, first byte 80..FF).
	 * Null or non-hex text gives null.
	 */
	public static byte[] makeCommand(String command) {
		byte[] b = getBytesFromHexString(command);
		// Empty text gives null, the same as null or non-hex text.
		if (b == null || b.length == 0)
			return null;
		byte[] frame;
		if (startsWith(b, VIVO_HEADER) || isLegacyFrame(b) || isSettingFrame(b))
			frame = b;
		else
			frame = legacyFrame(b);
		// The test uses the caller's first byte, so card data starting at 80 or above gets no lead
		// byte, while a V2 frame (first byte 56) does. On a VP3300 USB, "7346510130" becomes an
		// 11-byte legacy frame and then 0B plus those 11 bytes. Frames longer than 255 bytes keep
		// only the low 8 bits of their length in the lead byte.
		if (!needsLeadByte() || (b[0] & 0x80) != 0)
			return frame;
		byte[] out = new byte[frame.length + 1];
		out[0] = (byte) frame.length;
		System.arraycopy(frame, 0, out, 1, frame.length);
		return out;
	}

	/**
	 * Audio readers: the same frame; the power-up time before the command is applied by the
	 * audio output from the configuration, so it does not change the bytes.
	 */
	public static byte[] makeCommand(String command, int powerUpLastBeforeCMD) {
		// powerUpLastBeforeCMD is ignored.
		return makeCommand(command);
	}

	/** Audio VP3300/UniPay I V: the V2 frame (hex) wrapped whole in a legacy frame, as hex. */
	public static String packageCommandForVendi(String command) {
		byte[] b = getBytesFromHexString(command);
		if (b == null)
			return null;
		// A 16-byte V2 frame, for example, becomes a 22-byte legacy frame. Non-hex text gives
		// null.
		return getHexStringFromBytes(legacyFrame(b));
	}

	/**
	 * Firmware script lines hold 64-byte reports, each led by a report id (01 single, 02 first,
	 * 03 middle, 04 last). The ids are dropped and a V2 frame is cut to its own length.
	 */
	public static byte[] removeReportIds(String hex) {
		byte[] b = getBytesFromHexString(hex);
		if (b == null || b.length == 0)
			return b;
		// One id is removed for each started 64-byte report: 130 bytes lose bytes 0, 64 and 128
		// and keep 127.
		byte[] out = new byte[b.length - (b.length + 63) / 64];
		int o = 0;
		for (int i = 0; i < b.length; i++) {
			if (i % 64 != 0)
				out[o++] = b[i];
		}
		// Anything after the V2 CRC (14 bytes up to and including the length, then the data, then
		// 2 CRC bytes) is cut off. A claimed length that runs past the end leaves the bytes
		// unchanged.
		if (startsWith(out, VIVO2_HEADER) && out.length >= 14) {
			int len = 14 + v2Length(out) + 2;
			if (len < out.length)
				out = Arrays.copyOf(out, len);
		}
		return out;
	}

	private static int baudCode(int baud) {
		switch (baud) {
		case 2400:
			return 0;
		case 4800:
			return 1;
		case 19200:
			return 3;
		default:
			// Any rate not listed, 115200 for example, gets 9600's code.
			return 2; // 9600
		}
	}

	private static byte[] settingFrame(byte function, byte[] data) {
		// Always an 'S' (53) frame, 02 53 function len data 03 LRC. Function 41 with data 32 gives
		// 02 53 41 01 32 03 20.
		byte[] f = new byte[data.length + 6];
		f[0] = 0x02;
		f[1] = 0x53;
		f[2] = function;
		f[3] = (byte) data.length;
		System.arraycopy(data, 0, f, 4, data.length);
		f[f.length - 2] = 0x03;
		f[f.length - 1] = xor(f, 0, f.length - 1);
		return f;
	}

	/** UniMag: MSR setting 41 (baud) with the baud code as ASCII '0'..'3' (2400..19200). */
	public static byte[] makeSetBaudCommand(StructConfigParameters config) {
		// 9600 gives '2' (32) and therefore the frame in the example above.
		return settingFrame((byte) 0x41, new byte[] { (byte) ('0' + baudCode(config.getBaudRate())) });
	}

	/** UniJack: as for UniMag, followed by the output wave direction. */
	public static byte[] makeSetBaudCommandForUniJack(StructConfigParameters config) {
		// The direction is cast to a byte, so only its low eight bits are sent.
		return settingFrame((byte) 0x41, new byte[] { (byte) ('0' + baudCode(config.getBaudRate())),
				(byte) config.getDirectionOutputWave() });
	}

	/** Other audio readers: legacy command 7D 53 with the baud code (00..03) and volume level. */
	public static byte[] makeSetBaudAndLevelCommand(StructConfigParameters config, int baud) {
		// These four bytes are neither a V2 frame nor a complete frame, so makeCommand wraps them
		// in a legacy frame. 19200 at level 5 gives data 7D 53 03 05.
		byte[] data = { 0x7D, 0x53, (byte) baudCode(baud), (byte) config.getVolumeLevelAdjust() };
		return makeCommand(getHexStringFromBytes(data), config.getPowerupLastBeforeCMD());
	}

	public static boolean checkInputFrequencySupported(int frequency) {
		try {
			// getMinBufferSize returns a negative error code for unsupported parameters; that and
			// any exception give false.
			return AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean checkFrequencySupported(int input, int output) {
		// The output rate is checked only after the input rate passes.
		if (!checkInputFrequencySupported(input))
			return false;
		try {
			return AudioTrack.getMinBufferSize(output, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- replies

	/** Data of a V2 reply or legacy reply (after its ACK byte); the bytes as given otherwise. */
	private static byte[] replyData(byte[] r) {
		// V2 data runs from byte 14 up to the last two bytes (the CRC), without consulting the
		// length field. Math.max keeps a 14- or 15-byte reply at an empty result instead of an
		// invalid range.
		if (startsWith(r, VIVO_HEADER) && r.length >= 14) {
			int end = Math.max(14, r.length - 2);
			return Arrays.copyOfRange(r, 14, end);
		}
		if (r != null && r.length >= 7 && r[0] == 0x02 && r[r.length - 1] == 0x03) {
			// Skips 02 LenL LenH and, for an ACK, the status byte, and drops LRC, SUM and 03. For
			// example, 02 03 00 06 AA BB LRC SUM 03 gives AA BB. The length field is not checked.
			int from = (r[3] == 0x06) ? 4 : 3;
			return Arrays.copyOfRange(r, from, r.length - 3);
		}
		// The same reference is returned, and parseCardDataAugusta relies on that to detect
		// unframed input.
		return r;
	}

	public static class Response {

		private static int ack(byte status) {
			// 06 maps to 1, 15 to 0, and anything else to -1.
			return status == 0x06 ? 1 : (status == 0x15 ? 0 : -1);
		}

		/** 1 for an ACK, 0 for a NAK, -1 for anything else. */
		public static int checkACK(byte[] r) {
			if (r == null || r.length == 0)
				return -1;
			// A framed reply takes its status from [3], and a bare reply from its first byte. So
			// 02 01 00 15 … gives 0, and a reply starting with 06 gives 1.
			return ack((r[0] == 0x02 && r.length >= 4) ? r[3] : r[0]);
		}

		/** MSR readers: the first byte is the ACK (06) or NAK (15). */
		public static int checkUMACK(byte[] r) {
			return (r == null || r.length == 0) ? -1 : ack(r[0]);
		}

		/** Error code of a NAK; 0x0A when the reply carries none. */
		public static int ErrorCode(byte[] r) {
			if (r == null || r.length < 2)
				return 0x0A;
			// A legacy NAK with Len of at least 3 gives its code high byte first, so 02 03 00 15
			// 12 34 … gives 0x1234; a shorter Len gives 0x0A. A bare 15 xx gives xx.
			if (r[0] == 0x02 && r.length >= 6 && r[3] == 0x15) {
				int len = legacyLength(r, 0);
				if (len >= 3)
					return ((r[4] & 0xFF) << 8) | (r[5] & 0xFF);
				return 0x0A;
			}
			if (r[0] == 0x15)
				return r[1] & 0xFF;
			return 0x0A;
		}

		/** Legacy-framed card data whose 02 sits at offset. */
		public static void parseCardData(byte[] data, IDTMSRData card, int offset) {
			// cardData is copied before any check, so it is set even when parsing stops early.
			card.cardData = copy(data);
			if (data == null || data.length < offset + 3 || data[offset] != 0x02)
				return;
			int len = legacyLength(data, offset);
			// A length running past the end leaves only cardData set.
			if (offset + 3 + len > data.length)
				return;
			byte[] body = Arrays.copyOfRange(data, offset + 3, offset + 3 + len);
			card.rawTrackData = body;
			// The parse result is ignored, so rawTrackData stays set even when the body does not
			// parse.
			parseEnhanced(body, card);
		}

		/** UniPay: the legacy frame follows one leading byte. */
		public static void parseCardDataUniPay(byte[] data, IDTMSRData card) {
			// Offset 1 skips the leading byte before the frame's 02.
			parseCardData(data, card, 1);
		}

		/** Augusta: the legacy frame, with or without an ACK before the card data. */
		public static void parseCardDataAugusta(byte[] data, IDTMSRData card) {
			card.cardData = copy(data);
			byte[] body = replyData(data);
			// An identity comparison: replyData returns the input itself when it is not framed, so
			// null or unframed input leaves only cardData set.
			if (body == null || body == data)
				return;
			card.rawTrackData = body;
			parseEnhanced(body, card);
		}

		/** Clear text tracks. */
		public static void parseCardClearData(byte[] data, IDTMSRData card) {
			card.cardData = copy(data);
			// parseClear's result is ignored; when no track is found, only cardData changes.
			parseClear(data, card);
		}
	}

	// ---------------------------------------------------------------- card data

	private static byte[] copy(byte[] b) {
		return b == null ? null : Arrays.copyOf(b, b.length);
	}

	private static CaptureEncodeType encodeType(int b) {
		switch (b) {
		case 0x80:
			return CaptureEncodeType.CAPTURE_ENCODE_TYPE_ISOABA;
		case 0x81:
			return CaptureEncodeType.CAPTURE_ENCODE_TYPE_AAMVA;
		case 0x83:
			return CaptureEncodeType.CAPTURE_ENCODE_TYPE_Other;
		case 0x84:
			return CaptureEncodeType.CAPTURE_ENCODE_TYPE_Raw;
		case 0x85:
			return CaptureEncodeType.CAPTURE_ENCODE_TYPE_Jis_I;
		case 0x86:
			return CaptureEncodeType.CAPTURE_ENCODE_TYPE_Jis_II;
		case 0xC0:
			return CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Others;
		default:
			return CaptureEncodeType.CAPTURE_ENCODE_TYPE_UNKNOWN;
		}
	}

	/** Parses the swipe body of the class comment; false (card left untouched) when it does not fit. */
	static boolean parseEnhanced(byte[] b, IDTMSRData card) {
		// A body that is too short, or whose first byte is not a known encode type, is rejected
		// before any field is touched.
		if (b == null || b.length < 7 || encodeType(b[0] & 0xFF) == CaptureEncodeType.CAPTURE_ENCODE_TYPE_UNKNOWN)
			return false;
		int[] len = { b[2] & 0xFF, b[3] & 0xFF, b[4] & 0xFF };
		int clear = b[5] & 0xFF;
		int enc = b[6] & 0xFF;
		// Bit 7 of byte 6 chooses the block size that encrypted track lengths are padded to.
		int block = (enc & 0x80) != 0 ? 16 : 8;
		// For example, clear tracks 1 and 2 of 40 and 30 bytes with enc 1B (TDES tracks 1 and 2,
		// serial, KSN) need 7+40+30+40+32+10+10 = 169 bytes.
		int need = 7;
		for (int t = 0; t < 3; t++) {
			if ((clear & (1 << t)) != 0)
				need += len[t];
			if ((enc & (1 << t)) != 0)
				need += (len[t] + block - 1) / block * block;
		}
		if ((enc & 0x08) != 0)
			need += 10;
		if ((enc & 0x10) != 0)
			need += 10;
		// Too short: false with the card untouched, so parseBody can go on to other formats.
		if (need > b.length)
			return false;

		card.cardType = encodeType(b[0] & 0xFF);
		card.isCTLS = (b[0] & 0xFF) == 0xC0;
		card.t1DecodeStatus = (byte) (b[1] & 0x01);
		card.t2DecodeStatus = (byte) ((b[1] >> 1) & 0x01);
		card.t3DecodeStatus = (byte) ((b[1] >> 2) & 0x01);
		card.track1Length = len[0];
		card.track2Length = len[1];
		card.track3Length = len[2];
		card.cardDataFlag = b[5];
		card.captureEncodeStatus = b[6];
		// Only the track bits 0 to 2 decide the encryption type; the serial and KSN bits alone
		// give NONE.
		if ((enc & 0x07) == 0)
			card.captureEncryptType = IDTMSRData.CAPTURE_ENCRYPT_TYPE.CAPTURE_ENCRYPT_TYPE_NONE;
		else
			card.captureEncryptType = block == 16 ? IDTMSRData.CAPTURE_ENCRYPT_TYPE.CAPTURE_ENCRYPT_TYPE_AES
					: IDTMSRData.CAPTURE_ENCRYPT_TYPE.CAPTURE_ENCRYPT_TYPE_TDES;

		int p = 7;
		String[] tracks = new String[3];
		// Clear tracks come first in track order, then encrypted tracks, then serial, then KSN.
		// The reads must follow the layout's order because p only moves forward.
		for (int t = 0; t < 3; t++) {
			if ((clear & (1 << t)) != 0) {
				tracks[t] = new String(b, p, len[t], StandardCharsets.ISO_8859_1);
				p += len[t];
			}
		}
		card.track1 = tracks[0];
		card.track2 = tracks[1];
		card.track3 = tracks[2];
		byte[][] encTracks = new byte[3][];
		for (int t = 0; t < 3; t++) {
			if ((enc & (1 << t)) != 0) {
				// Padded up to the block size; a 30-byte track under TDES takes 32 bytes.
				int n = (len[t] + block - 1) / block * block;
				encTracks[t] = Arrays.copyOfRange(b, p, p + n);
				p += n;
			}
		}
		card.encTrack1 = encTracks[0];
		card.encTrack2 = encTracks[1];
		card.encTrack3 = encTracks[2];
		if ((enc & 0x08) != 0) {
			card.serialNumber = Arrays.copyOfRange(b, p, p + 10);
			p += 10;
		}
		if ((enc & 0x10) != 0) {
			card.KSN = Arrays.copyOfRange(b, p, p + 10);
			p += 10;
		}
		// serialNumber, KSN and optionalBytes are assigned only when present; otherwise they keep
		// what the card object already held.
		if (p < b.length)
			card.optionalBytes = Arrays.copyOfRange(b, p, b.length);
		card.iccPresent = chipCard(card.track1, card.track2);
		return true;
	}

	/** Service code (3 digits after the expiry date) starting with 2 or 6 marks a chip card. */
	private static boolean chipCard(String track1, String track2) {
		if (track2 != null) {
			// After '=' come four expiry digits, so i+5 is the first digit of the service code:
			// "=2512201" has '2' there and marks a chip card. Once track 2 has this position, its
			// answer is final.
			int i = track2.indexOf('=');
			if (i >= 0 && track2.length() > i + 5)
				return track2.charAt(i + 5) == '2' || track2.charAt(i + 5) == '6';
		}
		if (track1 != null) {
			// Track 1 is used only when track 2 gives no answer. The service code sits four digits
			// after the second '^'.
			int first = track1.indexOf('^');
			int second = first < 0 ? -1 : track1.indexOf('^', first + 1);
			if (second >= 0 && track1.length() > second + 5)
				return track1.charAt(second + 5) == '2' || track1.charAt(second + 5) == '6';
		}
		return false;
	}

	/** The track from its start sentinel at start to the next '?'; null when there is none. */
	private static String track(String s, int start) {
		// The result includes the start sentinel and the '?', so "%B12?" at index 0 gives "%B12?".
		int end = (start < 0) ? -1 : s.indexOf('?', start);
		return (end > start) ? s.substring(start, end + 1) : null;
	}

	/** Clear ASCII tracks: %..? then ;..? then ;..? (or +..?). False when no track is found. */
	static boolean parseClear(byte[] data, IDTMSRData card) {
		if (data == null)
			return false;
		String s = new String(data, StandardCharsets.ISO_8859_1);
		int start = s.indexOf('%');
		String t1 = track(s, start);
		// Without track 1, the search for track 2 starts at index 0.
		int pos = (t1 == null) ? 0 : start + t1.length();
		start = s.indexOf(';', pos);
		String t2 = track(s, start);
		if (t2 != null)
			pos = start + t2.length();
		int s3 = s.indexOf(';', pos);
		int p3 = s.indexOf('+', pos);
		// Track 3 starts at whichever of ';' and '+' comes first. ";123=45?;678?" gives no track
		// 1, track 2 ";123=45?" and track 3 ";678?".
		String t3 = track(s, (s3 < 0) ? p3 : (p3 < 0 ? s3 : Math.min(s3, p3)));
		if (t1 == null && t2 == null && t3 == null)
			return false;
		card.track1 = t1;
		card.track2 = t2;
		card.track3 = t3;
		card.track1Length = t1 == null ? 0 : t1.length();
		card.track2Length = t2 == null ? 0 : t2.length();
		card.track3Length = t3 == null ? 0 : t3.length();
		card.t1DecodeStatus = (byte) (t1 == null ? 0 : 1);
		card.t2DecodeStatus = (byte) (t2 == null ? 0 : 1);
		card.t3DecodeStatus = (byte) (t3 == null ? 0 : 1);
		// Clear-text tracks are always labelled ISOABA and unencrypted.
		card.cardType = CaptureEncodeType.CAPTURE_ENCODE_TYPE_ISOABA;
		card.captureEncryptType = IDTMSRData.CAPTURE_ENCRYPT_TYPE.CAPTURE_ENCRYPT_TYPE_NONE;
		card.iccPresent = chipCard(t1, t2);
		return true;
	}

	/** Swipe body, clear text, or a TLV block (optionally after one card status byte) with DFEE23. */
	private static boolean parseBody(byte[] body, IDTMSRData card) {
		if (body == null || body.length == 0)
			return false;
		// Set before any attempt; it stays set after a swipe or clear-text match and is cleared
		// only when the TLV attempt fails too.
		card.rawTrackData = body;
		if (parseEnhanced(body, card))
			return true;
		int b0 = body[0] & 0xFF;
		// A single leading 00 before clear text is allowed.
		int c0 = (b0 == 0 && body.length > 1) ? body[1] : b0;
		if ((c0 == '%' || c0 == ';' || c0 == '+') && parseClear(body, card))
			return true;
		// A first byte below 20 is treated as a status byte and dropped before TLV parsing.
		byte[] tlv = (b0 < 0x20) ? Arrays.copyOfRange(body, 1, body.length) : body;
		Map<String, Map<String, byte[]>> tags = processTLV(tlv);
		// tlv is never null here, so processTLV returns maps; if all three are empty nothing
		// parsed and the body is rejected.
		if (tags == null || (tags.get("tags").isEmpty() && tags.get("masked").isEmpty()
				&& tags.get("encrypted").isEmpty())) {
			card.rawTrackData = null;
			return false;
		}
		card.unencryptedTags = tags.get("tags");
		card.maskedTags = tags.get("masked");
		card.encryptedTags = tags.get("encrypted");
		card.TLVData = tlv;
		card.TLVLen = tlv.length;
		// DFEE23 is taken from the plain tags first and from the encrypted tags otherwise.
		// rawTrackData becomes its value, or null when it is absent.
		byte[] dfee23 = card.unencryptedTags.get("DFEE23");
		if (dfee23 == null)
			dfee23 = card.encryptedTags.get("DFEE23");
		card.rawTrackData = dfee23;
		// The DFEE23 value is tried as a swipe body first and then as clear text.
		if (dfee23 != null && !parseEnhanced(dfee23, card))
			parseClear(dfee23, card);
		return true;
	}

	/**
	 * Card data in one of three wrappings: a V2 reply, a legacy frame (02 LenL LenH ...), or the
	 * bare body. cardData keeps the bytes as given.
	 */
	public static void parseCardData3in1(byte[] data, IDTMSRData card) {
		card.cardData = copy(data);
		if (data == null)
			return;
		byte[] body;
		if (startsWith(data, VIVO_HEADER)) {
			if (data.length < 14)
				return;
			int len = v2Length(data);
			// The V2 data length is capped at what actually arrived.
			body = Arrays.copyOfRange(data, 14, Math.min(data.length, 14 + len));
		} else if (data.length >= 3 && data[0] == 0x02) {
			int len = legacyLength(data, 0);
			// A legacy length that runs past the input leaves only cardData set.
			if (3 + len > data.length)
				return;
			body = Arrays.copyOfRange(data, 3, 3 + len);
			// A leading ACK (06) inside the frame is dropped before parsing.
			if (body.length > 0 && body[0] == 0x06)
				body = Arrays.copyOfRange(body, 1, body.length);
		} else {
			body = data;
		}
		parseBody(body, card);
	}

	/** BTPay: card data in a legacy frame (the trailer may be missing). */
	public static void parseEMVFormat1(byte[] data, IDTMSRData card) {
		// Unlike the other parsers, this one keeps a cardData that is already set.
		if (card.cardData == null)
			card.cardData = copy(data);
		if (data == null || data.length < 3 || data[0] != 0x02)
			return;
		int len = legacyLength(data, 0);
		// The length is capped at what arrived, so a frame without its LRC, SUM and 03 still
		// parses. A complete frame's trailer falls outside Len.
		byte[] body = Arrays.copyOfRange(data, 3, Math.min(data.length, 3 + len));
		parseBody(body, card);
	}

	/**
	 * Contactless (and burst mode) notification. cardData always keeps the bytes. True when the
	 * frame reports success (status 00 or 23) and its data parses as card data or tags.
	 */
	public static boolean processCTLSData(byte[] data, IDTMSRData card) {
		card.cardData = copy(data);
		if (data == null)
			return false;
		byte[] body;
		if (startsWith(data, VIVO_HEADER)) {
			// Only status 00 or 23 counts as success; any other status returns false after
			// cardData is set.
			if (data.length < 14 || (data[11] != 0x00 && data[11] != 0x23))
				return false;
			int len = v2Length(data);
			// Empty or truncated data is rejected here, whereas parseCardData3in1 caps it.
			if (len == 0 || 14 + len > data.length)
				return false;
			body = Arrays.copyOfRange(data, 14, 14 + len);
		} else {
			body = replyData(data);
		}
		if (!parseBody(body, card))
			return false;
		// Set only on success, for swipe, clear-text and TLV bodies alike, overriding whatever
		// parseEnhanced set.
		card.isCTLS = true;
		return true;
	}

	/** The swipe data as keyboard-mode text: upper-case hex, one byte per two characters. */
	public static String msrToKB(byte[] data) {
		// Null gives "".
		return data == null ? "" : getHexStringFromBytes(data);
	}

	// ---------------------------------------------------------------- TLV

	private static int[] readTag(byte[] d, int p) {
		int start = p;
		if (p >= d.length)
			return null;
		// A first byte with its low five bits all set is followed by more tag bytes until one has
		// bit 7 clear: DF EE 23 is one three-byte tag, 9F 06 a two-byte tag. Running out of bytes
		// gives null.
		if ((d[p++] & 0x1F) == 0x1F) {
			while (true) {
				if (p >= d.length)
					return null;
				if ((d[p++] & 0x80) == 0)
					break;
			}
		}
		return new int[] { start, p };
	}

	/** Returns {length, next position} or null when the length is malformed. */
	private static int[] readLength(byte[] d, int p) {
		if (p >= d.length)
			return null;
		int l = d[p++] & 0xFF;
		if (l < 0x80)
			return new int[] { l, p };
		int n = l & 0x7F;
		// Lengths of 81, 82 and 83 with one to three bytes are accepted; 80, 84 and above, or too
		// few bytes, give null.
		if (n == 0 || n > 3 || p + n > d.length)
			return null;
		l = 0;
		for (int i = 0; i < n; i++)
			l = (l << 8) | (d[p++] & 0xFF);
		return new int[] { l, p };
	}

	private static void parseTLVInto(byte[] d, Map<String, byte[]> tags, Map<String, byte[]> masked,
			Map<String, byte[]> encrypted, Map<String, byte[]> target) {
		int p = 0;
		while (p < d.length) {
			// 00 bytes between entries are skipped.
			if (d[p] == 0x00) {
				p++; // padding between entries
				continue;
			}
			int[] t = readTag(d, p);
			if (t == null)
				return;
			int[] l = readLength(d, t[1]);
			// A length running past the end stops the parse, keeping the entries before it.
			if (l == null || l[1] + l[0] > d.length)
				return;
			String tag = getHexStringFromBytes(Arrays.copyOfRange(d, t[0], t[1]));
			byte[] value = Arrays.copyOfRange(d, l[1], l[1] + l[0]);
			// Containers are opened only at the top level; inside one, target is set, so a nested
			// FF8101 is stored as a plain entry. A repeated tag overwrites the earlier value.
			if (target == null && TAG_MASKED_GROUP.equals(tag))
				parseTLVInto(value, tags, masked, encrypted, masked);
			else if (target == null && TAG_ENCRYPTED_GROUP.equals(tag))
				parseTLVInto(value, tags, masked, encrypted, encrypted);
			else
				(target == null ? tags : target).put(tag, value);
			p = l[1] + l[0];
		}
	}

	/**
	 * BER-TLV to the maps "tags", "masked" and "encrypted" (see the class comment); null for
	 * null data. Generic so callers may hold the result as the map type they need.
	 */
	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> processTLV(byte[] data) {
		if (data == null)
			return null;
		Map<String, byte[]> tags = new LinkedHashMap<String, byte[]>();
		Map<String, byte[]> masked = new LinkedHashMap<String, byte[]>();
		Map<String, byte[]> encrypted = new LinkedHashMap<String, byte[]>();
		parseTLVInto(data, tags, masked, encrypted, null);
		// The inner maps are LinkedHashMaps, so tag order is kept, and getTagString writes the
		// tags back in that order.
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("tags", tags);
		out.put("masked", masked);
		out.put("encrypted", encrypted);
		// V is whatever the caller asks for; holding the result as the wrong type throws
		// ClassCastException when it is used.
		return (Map<String, V>) out;
	}

	/** The plain tags of processTLV. */
	public static Map<String, byte[]> processTLVUnencrypted(byte[] data) {
		Map<String, Map<String, byte[]>> all = processTLV(data);
		// Null data gives an empty map instead of null.
		return all == null ? new LinkedHashMap<String, byte[]>() : all.get("tags");
	}

	private static String berLength(int len) {
		if (len < 0x80)
			return getHexStringFromBytes(new byte[] { (byte) len });
		if (len <= 0xFF)
			return getHexStringFromBytes(new byte[] { (byte) 0x81, (byte) len });
		return getHexStringFromBytes(new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len });
	}

	/** One TLV entry as hex: tag, BER length, value. */
	public static String tagToString(String tag, byte[] value) {
		if (value == null)
			value = new byte[0];
		// The tag is upper-cased but not checked to be hex.
		return tag.toUpperCase(Locale.US) + berLength(value.length) + getHexStringFromBytes(value);
	}

	/** The entries of the map as one TLV hex string; "" for null. */
	public static String getTagString(Map<String, byte[]> tags) {
		StringBuilder sb = new StringBuilder();
		if (tags != null) {
			for (Map.Entry<String, byte[]> e : tags.entrySet())
				sb.append(tagToString(e.getKey(), e.getValue()));
		}
		return sb.toString();
	}

	/** Transaction start data: the timeout byte, then the tags (values given as hex) as TLV. */
	public static byte[] encodeTags(Map<String, String> tags, int timeout) {
		StringBuilder sb = new StringBuilder();
		// The timeout is cut to one byte, so 60 gives "3C". A null or non-hex value is written as
		// an empty value.
		sb.append(getHexStringFromBytes(new byte[] { (byte) timeout }));
		if (tags != null) {
			for (Map.Entry<String, String> e : tags.entrySet()) {
				byte[] v = getBytesFromHexString(e.getValue() == null ? "" : e.getValue());
				sb.append(tagToString(e.getKey(), v));
			}
		}
		// A tag key that is not hex makes the whole result null.
		return getBytesFromHexString(sb.toString());
	}

	/** Tag names from older readers came in lower case; they are keyed in upper case. */
	public static Map<String, byte[]> updateTags_Old_To_New(Map<String, byte[]> tags) {
		Map<String, byte[]> out = new HashMap<String, byte[]>();
		if (tags == null)
			return out;
		for (Map.Entry<String, byte[]> e : tags.entrySet()) {
			String key = e.getKey().toUpperCase(Locale.US);
			// When "9f06" and "9F06" both occur, the exact upper-case key wins whatever the
			// iteration order; among lower-case variants alone, the first one seen stays.
			if (!out.containsKey(key) || key.equals(e.getKey()))
				out.put(key, e.getValue());
		}
		return out;
	}

	private static void collectAids(byte[] d, List<byte[]> out) {
		int p = 0;
		while (p < d.length) {
			int[] t = readTag(d, p);
			if (t == null)
				return;
			int[] l = readLength(d, t[1]);
			if (l == null || l[1] + l[0] > d.length)
				return;
			byte[] value = Arrays.copyOfRange(d, l[1], l[1] + l[0]);
			String tag = getHexStringFromBytes(Arrays.copyOfRange(d, t[0], t[1]));
			// Bit 20 of the first tag byte marks a constructed tag, so AIDs in nested templates at
			// any depth are found. Unlike parseTLVInto, 00 bytes are not skipped here.
			if ((d[t[0]] & 0x20) != 0)
				collectAids(value, out);
			else if (tag.equals("9F06") || tag.equals("4F"))
				out.add(value);
			p = l[1] + l[0];
		}
	}

	/**
	 * AIDs of an AID list reply (V2 or legacy). Contactless replies hold TLV, each AID under
	 * 9F06 or 4F, possibly in group containers; contact replies hold entries of one length byte
	 * and that many AID bytes. Null for a null or unusable reply.
	 */
	public static byte[][] getAIDList(byte[] reply, boolean isCTLS) {
		if (reply == null)
			return null;
		// For contact replies, 05 11 22 33 44 55 02 66 77 gives two AIDs.
		byte[] d = replyData(reply);
		List<byte[]> out = new ArrayList<byte[]>();
		if (isCTLS) {
			collectAids(d, out);
		} else {
			int p = 0;
			while (p < d.length) {
				int len = d[p] & 0xFF;
				// A length past the end makes the whole contact list null, whereas the contactless
				// path keeps the AIDs found before a bad entry.
				if (p + 1 + len > d.length)
					return null;
				out.add(Arrays.copyOfRange(d, p + 1, p + 1 + len));
				p += 1 + len;
			}
		}
		// Empty reply data gives an empty array, not null.
		return out.toArray(new byte[0][]);
	}

	/**
	 * LCD message (V2 data from [14], legacy from [5]): [0] mode, [1..2] reserved, [3..4]
	 * timeout for modes 1, 2 and 8, then NUL-separated ASCII lines (from [5] for those modes,
	 * from [1] otherwise). The lines come back joined by CR LF; res gets the mode as
	 * settingValue and the raw text bytes as resData.
	 */
	public static String getDisplayMessage(byte[] data, ResDataStruct res) {
		if (data == null)
			return "";
		int idx = startsWith(data, VIVO_HEADER) ? 14 : 5;
		int end = data.length;
		if (idx == 14 && data.length >= 16)
			end = Math.min(data.length, 14 + v2Length(data));
		if (idx >= end)
			return "";
		// The mode is a signed byte, so values of 80 and above never equal 1, 2 or 8.
		int mode = data[idx];
		// Modes 1, 2 and 8 carry two reserved bytes and two timeout bytes before the text: V2 data
		// 01 00 00 00 1E 41 42 00 43 gives "AB\r\nC".
		int from = (mode == 1 || mode == 2 || mode == 8) ? idx + 5 : idx + 1;
		if (res != null)
			res.settingValue = (byte) mode;
		if (from >= end) {
			if (res != null)
				res.resData = new byte[0];
			return "";
		}
		byte[] text = Arrays.copyOfRange(data, from, end);
		if (res != null)
			res.resData = text;
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == 0) {
				// Empty segments from consecutive NULs are skipped, so no blank lines appear.
				if (i > start) {
					if (sb.length() > 0)
						sb.append("\r\n");
					sb.append(new String(text, start, i - start, StandardCharsets.ISO_8859_1));
				}
				start = i + 1;
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- storage and network

	public static boolean isStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDRootFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** The app's external files directory when mounted, else its internal files directory. */
	public static File getDir_externalOrSandbox(Context ctx) {
		if (ctx == null)
			ctx = context;
		if (ctx == null)
			return new File(System.getProperty("java.io.tmpdir"));
		File dir = null;
		if (isStorageExist())
			dir = ctx.getExternalFilesDir(null);
		// getExternalFilesDir can return null even when storage is mounted, and then the internal
		// directory is used.
		return dir != null ? dir : ctx.getFilesDir();
	}

	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context ctx) {
		if (ctx == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, gives false.
		return info != null && info.isConnected();
	}
}
