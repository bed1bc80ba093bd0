/*
 * Stands in for the serial (RS232) cable of the card reader, a device that is not here: it makes a
 * pseudo-terminal on this machine and plugs the simulated reader into its far end. The SDK opens
 * the pty's slave (path()) as its serial port; Java has no pty API, so a small python3 process
 * opens the pty, makes it raw, prints the slave's path and relays the master to its stdin/stdout.
 *
 * Bytes on the line, as RS232Controller writes and reads them:
 *  - SDK to reader: a command of up to 64 bytes is one write led by 01 (the lead byte of the
 *    command the SDK framed); a longer one goes as 64-byte chunks led by 02 (first), 03, 04 (last),
 *    each with 63 bytes of the frame. The frame's own length (V2 header, or the legacy 02 frame)
 *    tells where it ends.
 *  - Reader to SDK: 64-byte reports, zero padded: a V2 frame as [01][63 bytes] each; any other
 *    message as [n][n bytes] under 64 bytes, longer as [BF][63 bytes] ... [n][last n bytes].
 */
package com.zallatia.sim;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialLink {

	private static final String RELAY = "import os,pty,tty,select\n"
			+ "m,s=pty.openpty()\n"
			+ "tty.setraw(s)\n"
			+ "os.write(1,(os.ttyname(s)+'\\n').encode())\n"
			+ "while True:\n"
			+ " r=select.select([m,0],[],[])[0]\n"
			+ " if m in r: os.write(1,os.read(m,4096))\n"
			+ " if 0 in r:\n"
			+ "  d=os.read(0,4096)\n"
			+ "  if not d: break\n"
			+ "  os.write(m,d)\n";

	public final SimulatedReader reader;
	private final Process relay;
	private final String path;
	private volatile boolean open = true;

	private SerialLink(SimulatedReader reader, Process relay, String path) {
		this.reader = reader;
		this.relay = relay;
		this.path = path;
	}

	/** Makes the line and plugs the reader into its far end. */
	public static SerialLink open(SimulatedReader reader) throws IOException {
		Process p = new ProcessBuilder("python3", "-c", RELAY).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		InputStream in = p.getInputStream();
		StringBuilder name = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				p.destroy();
				throw new IOException("no pty");
			}
			name.append((char) c);
		}
		final SerialLink link = new SerialLink(reader, p, name.toString());
		link.start();
		return link;
	}

	/** The device path the SDK opens as its serial port. */
	public String path() {
		return path;
	}

	/** Pulls the cable: the relay and the pty go away. */
	public void close() {
		open = false;
		relay.destroy();
	}

	private void start() {
		Thread rx = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(relay.getInputStream());
					while (open) {
						byte[] m = readCommand(in);
						if (m != null) {
							reader.receive(m);
						}
					}
				} catch (IOException e) {
					// the relay is gone
				}
			}
		}, "serial-link-rx");
		Thread tx = new Thread(new Runnable() {
			@Override
			public void run() {
				OutputStream out = relay.getOutputStream();
				try {
					while (open) {
						byte[] m = reader.take(100);
						if (m != null) {
							out.write(reports(m, SimulatedReader.isV2(m)));
							out.flush();
						}
					}
				} catch (IOException e) {
					// the relay is gone
				}
			}
		}, "serial-link-tx");
		rx.setDaemon(true);
		tx.setDaemon(true);
		rx.start();
		tx.start();
	}

	/** One command the SDK wrote, without its lead bytes; null for a stray byte. */
	static byte[] readCommand(DataInputStream in) throws IOException {
		int lead = in.readUnsignedByte();
		if (lead != 0x01 && lead != 0x02) {
			return null;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[63];
		if (lead == 0x02) {
			in.readFully(chunk);
			body.write(chunk, 0, 63);
		} else {
			body.write(in.readUnsignedByte());
		}
		int total = -1;
		while (total <= 0 || body.size() < total) {
			byte[] b = body.toByteArray();
			total = frameLength(b);
			if (total < 0) {
				// not a frame this link knows: take what has come
				int n = in.available();
				byte[] rest = new byte[n];
				in.readFully(rest);
				body.write(rest, 0, n);
				return body.toByteArray();
			}
			if (total == 0) {
				// its length is not in yet
				body.write(in.readUnsignedByte());
			} else if (body.size() < total) {
				if (lead == 0x02 && body.size() % 63 == 0) {
					in.readUnsignedByte();
				}
				int n = lead == 0x02 ? Math.min(63 - body.size() % 63, total - body.size()) : total - body.size();
				in.readFully(chunk, 0, n);
				body.write(chunk, 0, n);
			}
		}
		return body.toByteArray();
	}

	/** The length of the frame these bytes start, 0 while its length is not in, -1 if no frame. */
	private static int frameLength(byte[] b) {
		if (b[0] == SimulatedReader.V2_HEADER[0]) {
			return b.length < 14 ? 0 : 16 + (((b[12] & 0xFF) << 8) | (b[13] & 0xFF));
		}
		if (b[0] == 0x02) {
			return b.length < 3 ? 0 : 6 + ((b[1] & 0xFF) | ((b[2] & 0xFF) << 8));
		}
		return -1;
	}

	/**
	 * The message as 64-byte reports, zero padded, as the reader sends them over serial and USB:
	 * [01][63 bytes] each when v2, otherwise [n][n bytes], longer as [BF][63 bytes] ... [n][last n].
	 */
	static byte[] reports(byte[] m, boolean v2) {
		int count = Math.max(1, (m.length + 62) / 63);
		byte[] r = new byte[64 * count];
		for (int i = 0; i < count; i++) {
			int k = Math.min(63, m.length - 63 * i);
			r[64 * i] = (byte) (v2 ? 0x01 : (m.length - 63 * i > 63 ? 0xBF : k));
			System.arraycopy(m, 63 * i, r, 64 * i + 1, k);
		}
		return r;
	}
}
