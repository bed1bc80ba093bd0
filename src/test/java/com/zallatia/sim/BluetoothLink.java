/*
 * Stands in for the Bluetooth classic radio of the card reader, a device that is not here: it
 * puts the simulated reader in Robolectric's BluetoothAdapter (ShadowBluetoothAdapter) as a bonded
 * device, and carries the SPP link the SDK's transport (BluetoothController) opens with
 * createInsecureRfcommSocketToServiceRecord (ShadowSimBluetoothDevice routes that call here).
 * The socket is Robolectric's (ShadowBluetoothSocket): its pipe carries each message the SDK
 * writes into the simulated reader, and the link's own stream, put in place of the socket's input,
 * the reader's messages back, each as one write, as BluetoothController reads them (available(),
 * then read()); a pipe would take no data once the SDK thread that read it last (a swipe's) has
 * ended. One thread per socket carries both ways until the reader goes away or the socket closes.
 * Once the socket has connected the link sends ACTION_ACL_CONNECTED, the broadcast the transport
 * waits for; when the reader goes away it sends ACTION_ACL_DISCONNECTED.
 */
package com.zallatia.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothLink {

	/**
	 * Live links by device address, read by of; detach removes the entry, so of returns null for
	 * that device afterwards.
	 */
	private static final Map<String, BluetoothLink> links = new ConcurrentHashMap<String, BluetoothLink>();

	public final SimulatedReader reader;
	public final BluetoothDevice device;
	/**
	 * Set by refuseConnection and never cleared here, so every socket opened afterwards fails.
	 */
	private volatile boolean refuse;
	/**
	 * Cleared once by detach; the pump threads of all this link's sockets end on it.
	 */
	private volatile boolean attached = true;

	private BluetoothLink(SimulatedReader reader, BluetoothDevice device) {
		this.reader = reader;
		this.device = device;
	}

	/** Pairs the reader with this name and address with the phone; Bluetooth is switched on. */
	public static BluetoothLink attach(SimulatedReader reader, String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		Shadows.shadowOf(device).setName(name);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		Shadows.shadowOf(adapter).setBondedDevices(bonded);
		final BluetoothLink link = new BluetoothLink(reader, device);
		links.put(address, link);
		reader.onDisconnect(new Runnable() {
			@Override
			public void run() {
				link.detach();
			}
		});
		return link;
	}

	/** The reader is out of range: the next socket's connect fails. */
	public BluetoothLink refuseConnection() {
		refuse = true;
		return this;
	}

	/** The reader goes away: the link ends and ACTION_ACL_DISCONNECTED goes out. */
	public void detach() {
		// The map removal lets detach run only once. A second call, such as the reader's own
		// disconnect after a test's detach, sends nothing.
		if (links.remove(device.getAddress()) == null) {
			return;
		}
		attached = false;
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	}

	static BluetoothLink of(BluetoothDevice device) {
		return device == null ? null : links.get(device.getAddress());
	}

	/** The SPP socket to the reader, not yet connected. */
	BluetoothSocket openSocket() {
		final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		final ShadowBluetoothSocket shadow = Shadow.extract(socket);
		// A refused socket gets no pump and is closed, and its connect throws the exception set
		// here.
		if (refuse) {
			shadow.setConnectException(new IOException("read failed, socket might closed or timeout"));
			try {
				socket.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return socket;
		}
		final Input toSdk = new Input();
		// The shadow's input field is swapped for Input, which takes data at any time, not only
		// while the thread that last read a pipe lives.
		ReflectionHelpers.setField(shadow, "inputStream", toSdk);
		Thread pump = new Thread(new Runnable() {
			@Override
			public void run() {
				pump(socket, shadow.getOutputStreamSink(), toSdk);
			}
		}, "BluetoothLink " + device.getAddress());
		// A daemon thread, so a pump that is still waiting does not keep the test JVM alive.
		pump.setDaemon(true);
		pump.start();
		return socket;
	}

	private void pump(BluetoothSocket socket, InputStream fromSdk, Input toSdk) {
		// Polls every 5 ms until the SDK connects; a detach before that ends the thread without
		// any broadcast.
		while (attached && !socket.isConnected()) {
			pause();
		}
		if (!attached) {
			return;
		}
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (attached && socket.isConnected()) {
			try {
				int n = fromSdk.available();
				if (n > 0) {
					// one write of the SDK is one message
					do {
						n = fromSdk.read(buffer, 0, Math.min(n, buffer.length));
						message.write(buffer, 0, n);
						// The 5 ms pause lets the rest of a write arrive before available is
						// checked again, so a write that lands in parts still becomes one message.
						pause();
					} while ((n = fromSdk.available()) > 0);
					reader.receive(message.toByteArray());
					message.reset();
				}
				// Waits at most 5 ms for the reader, so the loop soon returns to the SDK's side
				// and to the attached and connected checks.
				byte[] m = reader.take(5);
				if (m != null) {
					toSdk.send(m);
				}
			} catch (IOException e) {
				// the pipe's other end has gone; what was in flight is lost
			}
		}
	}

	/** The SDK's input: what the reader sent and the SDK has not read yet. */
	private static final class Input extends ByteArrayInputStream {
		Input() {
			super(new byte[0]);
		}

		/**
		 * Synchronized on the stream, as ByteArrayInputStream's own read and available are, so the
		 * SDK never reads a half-updated buffer.
		 */
		synchronized void send(byte[] m) {
			// Keeps the unread bytes and appends the message behind them. For example, with pos 4,
			// count 10 and a 3-byte message, the new buffer holds the 6 unread bytes, the message
			// goes in at offset 6, and count becomes 9 and pos 0.
			buf = Arrays.copyOfRange(buf, pos, count + m.length);
			System.arraycopy(m, 0, buf, count - pos, m.length);
			count = buf.length;
			pos = 0;
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		// The device extra lets the SDK's receiver tell which device the ACL event is about.
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller after the sleep is cut short.
			Thread.currentThread().interrupt();
		}
	}
}
