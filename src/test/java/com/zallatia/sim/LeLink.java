/*
 * Stands in for the Bluetooth LE radio of the card reader, a device that is not here: it makes
 * the simulated reader a peripheral that Robolectric's Bluetooth shadows find and connect to
 * (ShadowBluetoothLeScanner scan result, the adapter's LE scan callbacks, optionally a bond in
 * ShadowBluetoothAdapter), and serves the GATT link the SDK's transport (BluetoothLEController)
 * opens with connectGatt, on Robolectric's ShadowBluetoothGatt:
 *  - services: one (0x1820, the service the SDK's scan asks for) with characteristic 0x2A80,
 *    written and notified (the controller's "type one" readers), and one with the separate write
 *    and notify characteristics of its "type two" readers (49535343-...);
 *  - the connection comes up shortly after connectGatt returns, as a real one does;
 *  - the SDK's writes (20 or 150-byte pieces) are put together into messages (a V2 frame by its
 *    length, other frames when complete) and handed to the simulated reader;
 *  - the reader's messages go back as notifications, cut to the ATT MTU less 3 (20 bytes until
 *    the SDK asks for a larger MTU), on the characteristic whose notifications the SDK switched on
 *    (none: nothing is sent);
 *  - when the reader goes away the connection drops (STATE_DISCONNECTED) and later connects
 *    fail.
 * A reader made without notifications offers the same characteristics without the notify
 * property, so the SDK cannot switch them on.
 */
package com.zallatia.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class LeLink {

	/**
	 * The 16-bit UUIDs are built on the Bluetooth base UUID by uuid16.
	 */
	public static final UUID SERVICE = uuid16(0x1820);
	public static final UUID CHARACTERISTIC = uuid16(0x2A80);
	public static final UUID SERVICE_TWO = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static final UUID WRITE_TWO = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
	public static final UUID NOTIFY_TWO = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	/**
	 * The client configuration descriptor the SDK writes to switch notifications on; only
	 * characteristics with the notify property get one.
	 */
	static final UUID CLIENT_CONFIG = uuid16(0x2902);

	public final SimulatedReader reader;
	public final BluetoothDevice device;
	private final boolean notifies;
	/**
	 * Cleared by detach and never set again: the pump then ends, and connect ignores every new
	 * connection.
	 */
	private volatile boolean attached = true;
	/**
	 * The current connection: connect replaces it and detach clears it, and the delayed connect
	 * notice checks that it is still the same gatt.
	 */
	private volatile BluetoothGatt gatt;
	/**
	 * The SDK's own callback, taken from the shadow before Peripheral replaces it; the pump
	 * notifies through it.
	 */
	private volatile BluetoothGattCallback sdk;
	/**
	 * The characteristic whose notifications the SDK enabled, null until it writes the enable
	 * value; while it is null, the reader's messages are dropped.
	 */
	private volatile BluetoothGattCharacteristic notifying;
	/**
	 * The notification piece size: 20 bytes for the default MTU, and raised by onMtuChanged.
	 */
	private volatile int chunk = 20;
	/**
	 * The pieces of the current message the SDK has written so far. It has its own lock, since
	 * writes and a new connect can come on different threads.
	 */
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();

	private LeLink(SimulatedReader reader, BluetoothDevice device, boolean notifies) {
		this.reader = reader;
		this.device = device;
		this.notifies = notifies;
	}

	/**
	 * Puts the reader with this name and address in range; Bluetooth (with LE) is switched on.
	 * notifies: its characteristics can notify (a reader without it is faulty).
	 */
	public static LeLink attach(SimulatedReader reader, String name, String address, boolean notifies) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadows.shadowOf(device);
		shadow.setName(name);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
		final LeLink link = new LeLink(reader, device, notifies);
		// Every connectGatt on this device reaches connect, which builds the services and wraps
		// the callback.
		shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				link.connect(gatt);
			}
		});
		// Heard by scans started through the LE scanner; advertise serves the callbacks of
		// startLeScan instead.
		Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(link.scanResult());
		reader.onDisconnect(new Runnable() {
			@Override
			public void run() {
				link.detach();
			}
		});
		// The pump runs from attach until detach, whether or not a connection exists.
		Thread pump = new Thread(new Runnable() {
			@Override
			public void run() {
				link.pump();
			}
		}, "LeLink " + address);
		pump.setDaemon(true);
		pump.start();
		return link;
	}

	/** The phone has bonded with the reader. */
	public LeLink bond() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		Shadows.shadowOf(adapter).setBondedDevices(bonded);
		Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		return this;
	}

	/**
	 * The reader advertises once: each LE scan started with BluetoothAdapter.startLeScan hears it,
	 * on a thread of its own as the Bluetooth stack's callbacks come. Returns that thread.
	 */
	public Thread advertise() {
		// The same advertisement bytes as the scanner's result, so both kinds of scan see the same
		// reader.
		final byte[] record = scanResult().getScanRecord().getBytes();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Only callbacks registered when this thread runs hear the reader; a scan started
				// later does not.
				for (BluetoothAdapter.LeScanCallback callback : Shadows
						.shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
					callback.onLeScan(device, -50, record);
				}
			}
		}, "LeLink scan");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The reader goes away: the connection drops. */
	public void detach() {
		attached = false;
		// gatt is cleared before the callback runs, so the pump and any pending connect notice
		// already see the connection gone.
		BluetoothGatt g = gatt;
		BluetoothGattCallback cb = sdk;
		gatt = null;
		if (g != null && cb != null) {
			cb.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	private ScanResult scanResult() {
		// String.valueOf turns a null name into the text null instead of throwing.
		byte[] name = String.valueOf(device.getName()).getBytes();
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		// Fixed advertising fields come first, then the name as a field of its own: a length (the
		// name bytes plus one for the type byte), the type 0x09, then the name.
		r.write(new byte[] { 2, 0x01, 0x06, 3, 0x03, 0x20, 0x18 }, 0, 7);
		r.write(name.length + 1);
		r.write(0x09);
		r.write(name, 0, name.length);
		// Turns the bytes into the ScanRecord the result carries.
		ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
				ReflectionHelpers.ClassParameter.from(byte[].class, r.toByteArray()));
		return new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos());
	}

	private void connect(final BluetoothGatt gatt) {
		// After detach, a connectGatt gets no services and never receives a connection notice.
		if (!attached) {
			return;
		}
		final ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
		// Without notifies there is no notify property, so no characteristic gets a client config
		// descriptor or is allowed to notify.
		int props = BluetoothGattCharacteristic.PROPERTY_WRITE
				| (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
		BluetoothGattService one = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		one.addCharacteristic(characteristic(CHARACTERISTIC, props));
		BluetoothGattService two = new BluetoothGattService(SERVICE_TWO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		two.addCharacteristic(characteristic(WRITE_TWO, BluetoothGattCharacteristic.PROPERTY_WRITE));
		// The type-two notify characteristic keeps the props with write removed: notify alone, or
		// nothing when the reader cannot notify.
		two.addCharacteristic(characteristic(NOTIFY_TWO, props & ~BluetoothGattCharacteristic.PROPERTY_WRITE));
		for (BluetoothGattService s : new BluetoothGattService[] { one, two }) {
			shadow.addDiscoverableService(s);
			for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
				if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					shadow.allowCharacteristicNotification(c);
				}
			}
		}
		// Read before setGattCallback replaces it, so Peripheral forwards to the SDK's callback
		// rather than to itself.
		sdk = shadow.getGattCallback();
		// A new connection starts with notifications off, the default piece size, and no
		// half-written message left from the last one.
		notifying = null;
		chunk = 20;
		synchronized (written) {
			written.reset();
		}
		shadow.setGattCallback(new Peripheral(sdk));
		this.gatt = gatt;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The connection comes up 100 ms after connectGatt. It is skipped if the reader
				// detached or another connectGatt replaced this gatt in the meantime.
				SystemClock.sleep(100);
				if (attached && LeLink.this.gatt == gatt) {
					shadow.notifyConnection(device.getAddress());
				}
			}
		}, "LeLink connect");
		t.setDaemon(true);
		t.start();
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int props) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		return c;
	}

	/** A piece the SDK wrote: a message is handed on once it is whole. */
	private void written(byte[] piece) {
		if (piece == null) {
			return;
		}
		byte[] m;
		synchronized (written) {
			written.write(piece, 0, piece.length);
			m = written.toByteArray();
			// The last piece's length is passed in so that a short piece can end a frame that has
			// no length field.
			int whole = wholeLength(m, piece.length);
			if (whole < 0) {
				return;
			}
			written.reset();
			// Bytes beyond the frame's whole length are dropped with the buffer, not kept for the
			// next message.
			m = Arrays.copyOf(m, whole);
		}
		reader.receive(m);
	}

	/** The length of the message m starts with once it is all there, else -1. */
	private static int wholeLength(byte[] m, int lastPiece) {
		if (m.length >= 14 && SimulatedReader.isV2(m)) {
			// A V2 frame is 16 bytes plus the big-endian length in bytes 12 and 13. For example,
			// 00 05 there means 21 bytes, so 20 written bytes keep waiting and 21 or more complete
			// it.
			int len = 16 + (((m[12] & 0xFF) << 8) | (m[13] & 0xFF));
			return m.length >= len ? len : -1;
		}
		// Other frames are whole once decode recognises them, or once a piece under 20 bytes ends
		// the write, since a piece of 20 bytes or more may be followed by more.
		if (SimulatedReader.decode(m).kind != SimulatedReader.Kind.RAW || lastPiece < 20) {
			return m.length;
		}
		return -1;
	}

	private void pump() {
		while (attached) {
			// Waits at most 50 ms, so the attached check runs regularly even when the reader is
			// silent.
			byte[] m = reader.take(50);
			if (m == null) {
				continue;
			}
			BluetoothGatt g = gatt;
			BluetoothGattCallback cb = sdk;
			BluetoothGattCharacteristic c = notifying;
			// A message taken while there is no connection, or while notifications are off, is
			// dropped, not kept for later.
			if (!attached || g == null || cb == null || c == null) {
				continue;
			}
			// Cut into chunk-sized pieces: a 45-byte message at chunk 20 goes out as 20, 20 and 5
			// bytes, each in its own onCharacteristicChanged.
			for (int i = 0; i < m.length; i += chunk) {
				byte[] piece = Arrays.copyOfRange(m, i, Math.min(m.length, i + chunk));
				// The piece is also set on the characteristic, for callers that read its value
				// rather than the argument.
				c.setValue(piece);
				cb.onCharacteristicChanged(g, c, piece);
			}
		}
	}

	private static UUID uuid16(int n) {
		// For example, 0x2902 becomes 00002902-0000-1000-8000-00805F9B34FB.
		return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", n));
	}

	/** Sits between Robolectric's gatt and the SDK's callback: sees what the SDK writes. */
	private final class Peripheral extends BluetoothGattCallback {
		/**
		 * The SDK's callback, which receives each event after the link's own handling.
		 */
		private final BluetoothGattCallback sdk;

		Peripheral(BluetoothGattCallback sdk) {
			this.sdk = sdk;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			sdk.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			sdk.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			// The default MTU of 23 already gives 20-byte pieces; a larger one, such as 185, gives
			// 182.
			if (mtu > 23) {
				chunk = mtu - 3;
			}
			sdk.onMtuChanged(gatt, mtu, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only an enable write of the client config descriptor selects the characteristic; any
			// other write leaves notifying as it was.
			if (CLIENT_CONFIG.equals(descriptor.getUuid())
					&& Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
				notifying = descriptor.getCharacteristic();
			}
			sdk.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The piece is taken in before the SDK's own write callback runs.
			written(characteristic.getValue());
			sdk.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			sdk.onCharacteristicRead(gatt, characteristic, status);
		}
	}
}
