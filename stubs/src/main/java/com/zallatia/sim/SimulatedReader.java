/*
 * Stands in for the card reader, a device that is not here. It is the core shared by every link
 * (USB, Bluetooth, LE, serial and audio): a link hands it each message the SDK sent, as
 * the SDK's transport put it together, and takes from it the messages the reader sends, which the
 * link cuts into its own packets. It never makes up card data: each answer is the one its caller
 * set for that command (by default a plain success with no data), and what it sends unasked (a
 * swipe's raw bytes, a display prompt, a card seated) is what its caller gives.
 *
 * Frames (what Common builds, and what the SDK's reading code takes apart):
 *  - V2:     "ViVOtech2\0", command, sub-command (status in a reply), length (2 bytes, high first),
 *            data, CRC-16/CCITT (init FFFF, poly 1021) of all the bytes before it (low byte first
 *            in commands, high byte first in replies, as the SDK's own reply constants have it).
 *            A reply carries the command at byte 10 and its status at byte 11 (0x00 = success),
 *            its data from byte 14.
 *  - For the readers that speak V2 over USB or serial the SDK puts one lead byte (the frame's
 *    length, low 8 bits) before each command frame, V2 or legacy; it is dropped here.
 *  - LEGACY: 02, length (2 bytes, low first), payload, XOR of the payload, 8-bit sum of the payload,
 *            03. A reply's payload is its status (0x06 ACK, 0x15 NAK) followed by its data, so the
 *            data starts at byte 4 and ends 3 bytes before the end.
 *  - SHORT:  02, payload, 03, XOR of all the bytes before it. A reply is the status, then 02, data,
 *            03 and the XOR.
 * Answers are keyed by hex: for V2 the command, sub-command and data ("2900" is command 0x29
 * sub-command 0x00); for the others the payload ("784601"). The longest key that starts the
 * received key wins. Plain hex is Common's (the SDK's own helpers); the frames are taken apart here.
 */
package com.zallatia.sim;

import com.zallatia.device.Common;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SimulatedReader {

	public static final byte[] V2_HEADER = { 0x56, 0x69, 0x56, 0x4F, 0x74, 0x65, 0x63, 0x68, 0x32, 0x00 };
	public static final int ACK = 0x06;
	public static final int NAK = 0x15;

	public enum Kind { V2, LEGACY, SHORT, RAW }

	/** A message the SDK sent, as decoded. */
	public static final class Frame {
		public final Kind kind;
		public final byte[] bytes;
		/** The hex the answers are keyed by. */
		public final String key;
		/** V2: command and sub-command; otherwise -1. */
		public final int command;
		public final int subCommand;
		/** V2: the data field; otherwise the payload (LEGACY, SHORT) or the message (RAW). */
		public final byte[] data;

		Frame(Kind kind, byte[] bytes, int command, int subCommand, byte[] data) {
			this.kind = kind;
			this.bytes = bytes;
			this.command = command;
			this.subCommand = subCommand;
			this.data = data;
			this.key = kind == Kind.V2 ? hex(new byte[] { (byte) command, (byte) subCommand }) + hex(data) : hex(data);
		}
	}

	private static final class Answer {
		final int status;
		final byte[] data;

		Answer(int status, byte[] data) {
			this.status = status;
			this.data = data;
		}
	}

	private final Map<String, Answer> answers = new HashMap<String, Answer>();
	private final List<Frame> received = new ArrayList<Frame>();
	private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
	private final List<Runnable> disconnectListeners = new ArrayList<Runnable>();

	/** Sets the answer to the commands whose key starts with keyHex (null data: no data). */
	public synchronized SimulatedReader answer(String keyHex, int status, byte[] data) {
		answers.put(keyHex.toUpperCase(), new Answer(status, data == null ? new byte[0] : data));
		return this;
	}

	/** The reader stays silent on these commands. */
	public synchronized SimulatedReader noAnswer(String keyHex) {
		answers.put(keyHex.toUpperCase(), null);
		return this;
	}

	/** Takes one message the SDK sent: records it and queues its answer. */
	public Frame receive(byte[] message) {
		Frame f = decode(message);
		byte[] a = answerTo(f);
		if (a != null) {
			outgoing.add(a);
		}
		return f;
	}

	/** Takes one message the SDK sent and returns its answer (null: none) instead of queuing it. */
	public byte[] exchange(byte[] message) {
		return answerTo(decode(message));
	}

	private byte[] answerTo(Frame f) {
		Answer a;
		synchronized (this) {
			received.add(f);
			a = defaultAnswer(f);
			int best = -1;
			for (Map.Entry<String, Answer> e : answers.entrySet()) {
				if (f.key.startsWith(e.getKey()) && e.getKey().length() > best) {
					best = e.getKey().length();
					a = e.getValue();
				}
			}
		}
		return a == null || f.kind == Kind.RAW ? null : frame(f, a);
	}

	/** Sends unasked: a swipe's raw bytes as the reader puts them out. */
	public void swipe(byte[] raw) {
		send(raw);
	}

	/** Sends unasked a V2 frame (a display prompt or menu during EMV, card data, a status). */
	public void sendV2(int command, int status, byte[] data) {
		send(v2Frame(command, status, data));
	}

	/** Sends unasked a LEGACY frame with this payload. */
	public void sendLegacy(byte[] payload) {
		send(legacyFrame(payload));
	}

	/** Card seated or removed, as the notice the legacy readers send (4E 20 00 01 / 00). */
	public void cardSeated(boolean seated) {
		sendLegacy(new byte[] { 0x4E, 0x20, 0x00, (byte) (seated ? 1 : 0) });
	}

	/** Sends unasked this message as it is. */
	public void send(byte[] message) {
		outgoing.add(message);
	}

	/** The reader goes away: each link told of it detaches. */
	public void disconnect() {
		List<Runnable> l;
		synchronized (this) {
			l = new ArrayList<Runnable>(disconnectListeners);
		}
		for (Runnable r : l) {
			r.run();
		}
	}

	public synchronized void onDisconnect(Runnable r) {
		disconnectListeners.add(r);
	}

	/** The next message the reader sends, waiting up to timeoutMs; null when none came. */
	public byte[] take(long timeoutMs) {
		try {
			return outgoing.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public synchronized List<Frame> received() {
		return new ArrayList<Frame>(received);
	}

	/** How many messages received have a key that starts with keyHex. */
	public synchronized int count(String keyHex) {
		int n = 0;
		for (Frame f : received) {
			if (f.key.startsWith(keyHex.toUpperCase())) {
				n++;
			}
		}
		return n;
	}

	/** The last message received whose key starts with keyHex, or null. */
	public synchronized Frame lastReceived(String keyHex) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).key.startsWith(keyHex.toUpperCase())) {
				return received.get(i);
			}
		}
		return null;
	}

	private static Answer defaultAnswer(Frame f) {
		return new Answer(f.kind == Kind.V2 ? 0x00 : ACK, new byte[0]);
	}

	private static byte[] frame(Frame f, Answer a) {
		switch (f.kind) {
			case V2:
				return v2Frame(f.command, a.status, a.data);
			case LEGACY:
				return legacyFrame(concat(new byte[] { (byte) a.status }, a.data));
			default:
				return concat(new byte[] { (byte) a.status }, shortFrame(a.data));
		}
	}

	public static Frame decode(byte[] message) {
		byte[] m = message;
		if (m.length > 1 && (m[0] & 0xFF) == ((m.length - 1) & 0xFF) && (m[1] == 0x02 || m[1] == V2_HEADER[0])) {
			m = new byte[message.length - 1];
			System.arraycopy(message, 1, m, 0, m.length);
		}
		if (isV2(m) && m.length >= 16) {
			int len = ((m[12] & 0xFF) << 8) | (m[13] & 0xFF);
			byte[] data = new byte[Math.max(0, Math.min(len, m.length - 14))];
			System.arraycopy(m, 14, data, 0, data.length);
			return new Frame(Kind.V2, message, m[10] & 0xFF, m[11] & 0xFF, data);
		}
		if (m.length >= 6 && m[0] == 0x02 && m[m.length - 1] == 0x03
				&& ((m[1] & 0xFF) | ((m[2] & 0xFF) << 8)) == m.length - 6) {
			byte[] p = new byte[m.length - 6];
			System.arraycopy(m, 3, p, 0, p.length);
			return new Frame(Kind.LEGACY, message, -1, -1, p);
		}
		if (m.length >= 3 && m[0] == 0x02 && m[m.length - 2] == 0x03) {
			byte[] p = new byte[m.length - 3];
			System.arraycopy(m, 1, p, 0, p.length);
			return new Frame(Kind.SHORT, message, -1, -1, p);
		}
		return new Frame(Kind.RAW, message, -1, -1, message);
	}

	public static byte[] v2Frame(int command, int status, byte[] data) {
		byte[] d = data == null ? new byte[0] : data;
		byte[] f = new byte[16 + d.length];
		System.arraycopy(V2_HEADER, 0, f, 0, 10);
		f[10] = (byte) command;
		f[11] = (byte) status;
		f[12] = (byte) (d.length >> 8);
		f[13] = (byte) d.length;
		System.arraycopy(d, 0, f, 14, d.length);
		int crc = crc16(f, f.length - 2);
		f[f.length - 2] = (byte) (crc >> 8);
		f[f.length - 1] = (byte) crc;
		return f;
	}

	public static byte[] legacyFrame(byte[] payload) {
		byte[] f = new byte[payload.length + 6];
		f[0] = 0x02;
		f[1] = (byte) payload.length;
		f[2] = (byte) (payload.length >> 8);
		byte lrc = 0, sum = 0;
		for (int i = 0; i < payload.length; i++) {
			f[3 + i] = payload[i];
			lrc ^= payload[i];
			sum += payload[i];
		}
		f[f.length - 3] = lrc;
		f[f.length - 2] = sum;
		f[f.length - 1] = 0x03;
		return f;
	}

	public static byte[] shortFrame(byte[] payload) {
		byte[] f = new byte[payload.length + 3];
		f[0] = 0x02;
		System.arraycopy(payload, 0, f, 1, payload.length);
		f[f.length - 2] = 0x03;
		byte lrc = 0;
		for (int i = 0; i < f.length - 1; i++) {
			lrc ^= f[i];
		}
		f[f.length - 1] = lrc;
		return f;
	}

	public static int crc16(byte[] b, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}

	public static String hex(byte[] b) {
		return Common.getHexStringFromBytes(b);
	}

	public static byte[] bytes(String hex) {
		return Common.getBytesFromHexString(hex);
	}

	public static byte[] concat(byte[] a, byte[] b) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(a, 0, a.length);
		o.write(b, 0, b.length);
		return o.toByteArray();
	}

	/** True when the message starts with the V2 header. */
	static boolean isV2(byte[] m) {
		return Common.indexOf(m, V2_HEADER) == 0;
	}
}
