/*
 * Exercises the SDK's firmware update and remote key injection (RKI) against simulated readers and
 * a local key server, checking both what reaches the reader and what the application is told. Each
 * test builds one simulated device through vp3300, neo2 or SimDevice directly. Firmware results
 * come back through FwMsg, which is attached as the FirmwareUpdateTool's listener. RKI outcomes
 * are read from the device's rki and timeouts lists. keyServer() swaps the process-wide default
 * TLS socket factory, and tearDown must undo that and clear the static RKI URLs so the next test
 * starts clean.
 */
package com.zallatia.device;

import static com.zallatia.sim.SimulatedReader.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ReaderInfo.FIRMWARE_UPDATE_TYPES;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;
import com.zallatia.device.server.KeyServer;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.SerialLink;
import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Firmware update (through FirmwareUpdateTool, a NEO2 on USB) and remote key injection (against the
 * key server stand-in, over USB and serial), and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class IDTDeviceFirmwareRkiJobsTest {

	/**
	 * Product ids handed to SimDevice together with the matching DEVICE_TYPE; each test pairs one
	 * id with one type.
	 */
	private static final int NEO2_PID = 0x4651;
	private static final int VP3300_PID = 0x3530;
	private static final int KIOSK_III_PID = 0x3710;
	/**
	 * Answered to command 12-01 as the reader's serial number, and the value keyServer.refuse is
	 * given, so the server can recognise this reader.
	 */
	private static final String SERIAL = "0123456789";

	/** What a firmware update reports, as the application's FirmwareUpdateToolMsg gets it. */
	static final class FwMsg implements FirmwareUpdateToolMsg {
		/**
		 * CopyOnWriteArrayList lets the test thread read while the update's callbacks append;
		 * progress and results accumulate over every update made in one test.
		 */
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		final List<Integer> results = new CopyOnWriteArrayList<Integer>();

		public void onReceiveMsgUpdateFirmwareProgress(int progressValue) {
			progress.add(progressValue);
		}

		public void onReceiveMsgUpdateFirmwareResult(int result) {
			results.add(result);
		}

		public void onReceiveMsgChallengeResult(int result, byte[] challenge) {
		}

		/**
		 * Takes a 1-based count: it waits until n results exist and returns the n-th, so a second
		 * update in the same test is read with awaitResult(2), which returns results.get(1).
		 */
		int awaitResult(int n) {
			SimDevice.waitFor(() -> results.size() >= n);
			return results.get(n - 1);
		}
	}

	private SimDevice sim;
	private SerialLink serial;
	private IDT_Device serialDevice;
	private final Recorder serialEvents = new Recorder();
	private KeyServer keyServer;
	private SSLSocketFactory defaultTls;
	private final FwMsg fw = new FwMsg();

	/**
	 * Order matters: the serial listener is unregistered before its link closes, and the server is
	 * stopped before the saved TLS factory is restored and the static URLs are emptied, because
	 * all three outlive the test.
	 */
	@After
	public void tearDown() {
		if (sim != null) {
			sim.close();
		}
		if (serialDevice != null) {
			serialDevice.unregisterListen();
			serial.close();
		}
		if (keyServer != null) {
			keyServer.stop();
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
			RemoteKeyInjectionTask.LSRKI_URL = "";
			RemoteKeyInjectionTask.SRKI_URL = "";
		}
	}

	// the key server on localhost, trusted through the SDK's own trust store (raw resource mystore),
	// which only the Kiosk III path loads itself; the others use the default trust
	private KeyServer keyServer() throws Exception {
		keyServer = new KeyServer();
		// Saved before the replacement so tearDown can put the process-wide default back.
		defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The raw resource is loaded as a BKS store with a null password, and a TLS context is
		// built that trusts only its certificates.
		KeyStore store = KeyStore.getInstance("BKS");
		store.load(RuntimeEnvironment.getApplication().getResources().openRawResource(Common.mystore), null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		// Every HttpsURLConnection opened after this point uses that context, including the SDK's
		// own connections.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return keyServer;
	}

	// a VP3300 that gives its serial number and firmware version and acknowledges the RKI commands
	private SimDevice vp3300() {
		// The third answer matches any command starting with these four bytes, so each RKI command
		// gets an ACK carrying the same reader data.
		SimulatedReader reader = new SimulatedReader().answer("1201", 0x00, SERIAL.getBytes())
				.answer("2900", 0x00, "VP3300 USB FW v1.0.0".getBytes())
				.answer("55524B49", SimulatedReader.ACK, "reader data 1".getBytes());
		sim = new SimDevice(reader, VP3300_PID, true, DEVICE_TYPE.DEVICE_VP3300_USB);
		return sim;
	}

	private IDT_Device neo2(SimulatedReader reader) {
		sim = new SimDevice(reader, NEO2_PID, true, DEVICE_TYPE.DEVICE_NEO2_USB);
		// Installs a FirmwareUpdateTool bound to fw, so update progress and results land in this
		// test's FwMsg.
		sim.device.setIDT_Device(new FirmwareUpdateTool(fw));
		return sim.device;
	}

	// a script line's hex: the frame in 64-byte HID reports, each led by report id 01
	private static String report(byte[] frame) {
		StringBuilder s = new StringBuilder();
		// Cuts the frame into 63-byte pieces and puts 01 in front of each, giving 64-byte reports;
		// a 100-byte frame becomes 01 plus 63 bytes, then 01 plus 37 bytes, and the last report is
		// not padded.
		for (int i = 0; i < frame.length; i += 63) {
			s.append("01").append(hex(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 63))));
		}
		return s.toString();
	}

	// a firmware package: FWPK, two bytes, its own length little-endian, then content
	private static byte[] fwpk(int size) {
		byte[] p = new byte[size];
		for (int i = 0; i < size; i++) {
			// Filler bytes (i * 7, truncated to a byte) make each block's content distinct, so a
			// misplaced block fails the comparison.
			p[i] = (byte) (i * 7);
		}
		System.arraycopy("FWPK".getBytes(), 0, p, 0, 4);
		// For size 1500 (0x05DC), byte 6 is 0xDC and byte 7 is 0x05; bytes 4 and 5 keep the filler
		// pattern.
		p[6] = (byte) size;
		p[7] = (byte) (size >> 8);
		p[8] = 0;
		p[9] = 0;
		return p;
	}

	/** Firmware update, script form: the first run erases (310), the second sends the rest of the script (301). */
	@Test
	public void updateFirmwareFromScript() {
		IDT_Device d = neo2(new SimulatedReader());
		byte[] block = Common.grsiP2Command((byte) 0xC7, (byte) 0x43, "firmware block".getBytes());
		// The reply the script waits for after each SEND: a C7 frame with status 00 and no data,
		// wrapped in reports like the commands.
		String ok41 = report(SimulatedReader.v2Frame(0xC7, 0x00, null));
		String[] script = { "#NEO2 NEO3", "TIMEOUT:3000",
				"SEND:" + report(Common.grsiP2Command((byte) 0xC7, (byte) 0x41, null)), "WAIT:" + ok41,
				"SEND:" + report(block), "WAIT:" + ok41 };

		// The same script is run twice on one device: the first run ends with 310 and the second
		// with 301, and the block's payload then shows up in the C7-43 the reader received.
		assertEquals(0, d.device_updateFirmware(script));
		assertEquals(310, fw.awaitResult(1));
		assertEquals(0, d.device_updateFirmware(script));
		assertEquals(301, fw.awaitResult(2));
		assertArrayEquals("firmware block".getBytes(), sim.reader.lastReceived("C743").data);
	}

	/** Firmware update, data form: a package downloaded in 1024-byte blocks, then closed (C7-73, C7-75). */
	@Test
	public void updateFirmwareFromPackage() {
		// The 29-14 answer with 01 is the reader status the package path gets back before it
		// downloads.
		IDT_Device d = neo2(new SimulatedReader().answer("2914", 0x01, null));
		byte[] pkg = fwpk(1500);

		assertEquals(0, d.device_updateFirmware(pkg, FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD));
		assertEquals(301, fw.awaitResult(1));
		byte[] last = sim.reader.lastReceived("C7720002").data;
		// 1500 bytes go as 1024 then 476; the last block's data has two leading bytes before the
		// package content, hence the comparison starting at offset 2.
		assertArrayEquals(Arrays.copyOfRange(pkg, 1024, 1500), Arrays.copyOfRange(last, 2, last.length));
		assertNotNull(sim.reader.lastReceived("C7720001"));
		assertNotNull(sim.reader.lastReceived("C775"));
		assertTrue(fw.progress.contains(100));
	}

	/**
	 * Firmware of the wrong type: a script for another reader is refused at once (27392); a package
	 * without its FWPK head fails with 303 before any block goes out.
	 */
	@Test
	public void firmwareOfWrongTypeFails() {
		IDT_Device d = neo2(new SimulatedReader().answer("2914", 0x01, null));
		byte[] pkg = fwpk(1500);
		pkg[0] = 'X';

		// The script's header names a different reader, so the call returns 27392 directly and
		// adds no result to fw; that is why the package's result below is still the first one.
		assertEquals(27392, d.device_updateFirmware(new String[] { "#Unipay III - 1M", "TIMEOUT:3000" }));
		assertEquals(0, d.device_updateFirmware(pkg, FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD));
		assertEquals(303, fw.awaitResult(1));
		// No C7-72 block was sent, so the missing FWPK head is caught before the download starts.
		assertEquals(null, sim.reader.lastReceived("C772"));
	}

	/** Remote key injection over USB: the reader's data goes to the key server, its answers back to the reader. */
	@Test
	public void remoteKeyInjectionOverUsb() throws Exception {
		SimDevice r = vp3300();
		r.device.device_setSymmetric_RKI_URL(keyServer().getUrl("/api/lrki/process"));

		// startRKI returns 0 at once; the outcome arrives later in r.rki, which the test waits
		// for.
		assertEquals(0, r.device.device_startRKI());
		SimDevice.waitFor(() -> !r.rki.isEmpty());
		assertEquals("00", r.rki.get(0));
		// the server's two commands, each carrying its MAC of what the reader sent before
		assertEquals(5 + 48, r.reader.lastReceived("55524B4931").data.length);
		assertNotNull(r.reader.lastReceived("55524B4932"));
	}

	/**
	 * The key server refuses the reader (timeout 258) or can't be reached (timeout 257): no key
	 * command reaches the reader.
	 */
	@Test
	public void keyServerRefusingOrAbsentEndsWithTimeout() throws Exception {
		SimDevice r = vp3300();
		r.device.device_setSymmetric_RKI_URL(keyServer().getUrl("/api/lrki/process"));
		// The server now refuses this serial number, which ends the exchange with timeout 258.
		keyServer.refuse(SERIAL);

		assertEquals(0, r.device.device_startRKI());
		SimDevice.waitFor(() -> r.timeouts.contains(258));
		// With the server stopped, the second attempt cannot connect and reports 257 instead.
		keyServer.stop();
		assertEquals(0, r.device.device_startRKI());
		SimDevice.waitFor(() -> r.timeouts.contains(257));
		// Neither failure sent the server's first key command to the reader, and no RKI result was
		// reported.
		assertEquals(null, r.reader.lastReceived("55524B4931"));
		assertTrue(r.rki.isEmpty());
	}

	/** Remote key injection over the serial link (a VP3300 on RS-232). */
	@Test
	public void remoteKeyInjectionOverSerial() throws Exception {
		serial = SerialLink.open(new SimulatedReader().answer("1201", 0x00, SERIAL.getBytes())
				.answer("2900", 0x00, "VP3300 COM FW v1.0.0".getBytes())
				.answer("55524B49", SimulatedReader.ACK, "reader data 1".getBytes()));
		// The link's path is stored under DEVICE in the serial-port preferences, and commit()
		// writes it synchronously, before the device is created and registered.
		RuntimeEnvironment.getApplication()
				.getSharedPreferences("android_serialport_api.sample_preferences", Context.MODE_PRIVATE)
				.edit().putString("DEVICE", serial.path()).commit();
		serialDevice = new IDT_Device(serialEvents, RuntimeEnvironment.getApplication());
		serialDevice.device_setDeviceType(DEVICE_TYPE.DEVICE_VP3300_COM);
		serialDevice.registerListen();
		SimDevice.waitFor(() -> serialEvents.connected > 0);
		// The URL is set only after the serial reader has connected, and keyServer() sets the
		// default TLS trust as on USB.
		serialDevice.device_setSymmetric_RKI_URL(keyServer().getUrl("/api/lrki/process"));

		assertEquals(0, serialDevice.device_startRKI());
		SimDevice.waitFor(() -> serialEvents.rki.contains("00"));
		assertNotNull(serial.reader.lastReceived("55524B4932"));
	}

	/** Remote key injection on a Kiosk III: its exchanges go through the trust store the SDK ships (Common.mystore). */
	@Test
	public void remoteKeyInjectionTrustsTheShippedStore() throws Exception {
		SimulatedReader reader = new SimulatedReader().answer("1201", 0x00, SERIAL.getBytes())
				.answer("9022", 0x00, "reader certificate".getBytes())
				.answer("9023", 0x00, "key request".getBytes());
		SimDevice r = new SimDevice(reader, KIOSK_III_PID, true, DEVICE_TYPE.DEVICE_KIOSK_III);
		sim = r;
		// keyServer() is not used here, so default TLS trust stays unchanged and the exchange can
		// only succeed if the Kiosk III path loads the shipped store itself; defaultTls is still
		// saved so tearDown's restore is harmless.
		keyServer = new KeyServer();
		defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		r.device.device_setSymmetric_RKI_URL(keyServer.getUrl("/api/srki/process"));

		assertEquals(0, r.device.device_startRKI());
		// Waiting for either list lets a failure end the wait; the next assertion then requires
		// exactly one result of 00 and no other entries.
		SimDevice.waitFor(() -> !r.rki.isEmpty() || !r.timeouts.isEmpty());
		assertEquals("[00]", r.rki.toString());
		assertEquals(42, r.reader.lastReceived("9023").data.length);
		assertNotNull(r.reader.lastReceived("9024"));
	}
}
