package com.zallatia.device;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.ShadowVp8800UsbConnection;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's settings, display and indicator calls as an application makes them, on the simulated reader's USB link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVp8800UsbConnection.class)
public class IDTDeviceSettingsJobsTest {

	static final int AUGUSTA_TTK = 0x3830, VP3300_USB = 0x3530, VP8800 = 0x4210, NEO2 = 18001;

	static IDT_Device device;

	/** Plugs the reader in as this type (USB product id pid) and waits for the SDK to connect. */
	static IDT_Device connect(SimulatedReader reader, int pid, DEVICE_TYPE type) {
		boolean v2 = type != DEVICE_TYPE.DEVICE_AUGUSTA;
		UsbLink.attach(reader, pid, v2, true);
		device = new IDT_Device(new Recorder(), RuntimeEnvironment.getApplication());
		if (type == DEVICE_TYPE.DEVICE_AUGUSTA) {
			device.device_setDeviceType(type, true, false, false);
		} else if (type == DEVICE_TYPE.DEVICE_NEO2_USB) {
			device.device_setDeviceType(type, pid);
		} else {
			device.device_setDeviceType(type);
		}
		device.registerListen();
		waitFor(() -> device.device_isConnected());
		return device;
	}

	static String text(String s) {
		return SimulatedReader.hex(s.getBytes(StandardCharsets.US_ASCII));
	}

	static String data(SimulatedReader reader, String key) {
		SimulatedReader.Frame f = reader.lastReceived(key);
		assertNotNull("sent " + key, f);
		return SimulatedReader.hex(f.data);
	}

	@After
	public void unplug() {
		if (device != null) {
			device.unregisterListen();
			device = null;
		}
	}

	/** 17: beep and LED on an Augusta (TTK) reader. */
	@Test
	public void beepAndLedGoToTheReader() {
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, AUGUSTA_TTK, DEVICE_TYPE.DEVICE_AUGUSTA);

		assertEquals(0, d.device_controlBeep(1, 1000, 500));
		assertEquals(0, d.device_controlLED((byte) 1, (byte) 2, 500, 250));
		assertEquals(0, d.config_setBeeperController(false));

		assertEquals("7846040103E801F4", data(reader, "784604"));
		assertEquals("784606010201F400FA", data(reader, "784606"));
		assertEquals("785301120401000000", data(reader, "78530112"));
	}

	/** 18: encryption setting, clock and reboot on an Augusta reader. */
	@Test
	public void encryptionClockAndReboot() {
		SimulatedReader reader = new SimulatedReader().answer("78520107", SimulatedReader.ACK,
				SimulatedReader.bytes("5201070103"));
		IDT_Device d = connect(reader, AUGUSTA_TTK, DEVICE_TYPE.DEVICE_AUGUSTA);

		assertEquals(0, d.config_setEncryptionControl(true, true));
		ResDataStruct res = new ResDataStruct();
		assertEquals(0, d.config_getEncryptionControl(res));
		byte[] date = new byte[30];
		date[0] = 0x25;
		assertEquals(0, d.device_setDateTime(date));
		assertEquals(0, d.device_rebootDevice());

		assertEquals("78530107020300", data(reader, "78530107"));
		assertEquals(3, res.encryptionOption);
		String clock = data(reader, "78530150");
		assertEquals("785301502606", clock.substring(0, 12));
		assertEquals(12 + 12 + 60, clock.length());
		assertTrue(clock.endsWith("25" + "00".repeat(29)));
		assertEquals("784649", data(reader, "7846"));
	}

	/** 19: directories and files on a VP8800's storage. */
	@Test
	public void directoriesAndFilesOnTheReader() {
		SimulatedReader reader = new SimulatedReader()
				.answer("8322", 0, "a.txt\u0000b.txt".getBytes(StandardCharsets.US_ASCII))
				.answer("8323", 0, "512\u00001024".getBytes(StandardCharsets.US_ASCII));
		IDT_Device d = connect(reader, VP8800, DEVICE_TYPE.DEVICE_VP8800);

		assertEquals(0, d.device_createDirectory("logs"));
		StringBuilder names = new StringBuilder();
		assertEquals(0, d.device_listDirectory("logs", false, true, names));
		StringBuilder free = new StringBuilder(), total = new StringBuilder();
		assertEquals(0, d.device_getDriveFreeSpace(free, total));
		assertEquals(0, d.device_deleteFile("logs/a.txt"));
		assertEquals(0, d.device_deleteDirectory("logs"));

		assertEquals(text("logs") + "00", data(reader, "8325").toUpperCase());
		assertEquals("303000" + text("SD://") + "00" + text("logs") + "00", data(reader, "8322"));
		assertEquals("a.txt\u0000b.txt", names.toString());
		assertEquals("512", free.toString());
		assertEquals("1024", total.toString());
		assertEquals(text("logs/a.txt") + "00", data(reader, "831F"));
		assertEquals(text("logs") + "00", data(reader, "8326"));
	}

	/** 19: a file read from a NEO2's storage. */
	@Test
	public void fileReadFromTheReader() {
		SimulatedReader reader = new SimulatedReader()
				.answer("8339", 0, SimulatedReader.bytes(text("5") + "000000" + text("hello")));
		IDT_Device d = connect(reader, NEO2, DEVICE_TYPE.DEVICE_NEO2_USB);

		ResDataStruct file = new ResDataStruct();
		assertEquals(0, d.device_readFileFromSD("/logs", "a.txt", 0, 5, file));

		assertEquals("hello", new String(file.resData, StandardCharsets.US_ASCII));
		assertEquals(text("/logs") + "00" + text("a.txt") + "00" + text("0") + "00" + text("5") + "00",
				data(reader, "8339"));
	}

	/** Makes a file of size bytes (0, 1, 2, ...) in the phone's external storage. */
	static byte[] phoneFile(String path, int size) throws Exception {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) i;
		}
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
		return b;
	}

	/** 20: an app file from the phone's storage uploaded to a NEO2 in 1000-byte packets, installed, run, uninstalled. */
	@Test
	public void appUploadedInstalledRunAndUninstalled() throws Exception {
		byte[] app = phoneFile("apps/demo.app", 2500);
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, NEO2, DEVICE_TYPE.DEVICE_NEO2_USB);

		assertEquals(0, d.device_rrcConnect());
		assertEquals(0, d.device_rrcDownloadApp("apps/demo.app", "com.demo"));
		assertEquals(0, d.device_rrcInstallApp("com.demo"));
		assertEquals(0, d.device_rrcRunApp("com.demo"));
		assertEquals(0, d.device_rrcUninstallApp("com.demo"));
		assertEquals(0, d.device_rrcDisconnect());

		// each packet: name, 0, size, 0, packet status (32 first, 30 middle, 31 last), 0, data
		String head = text("com.demo") + "00" + text("2500") + "00";
		List<String> sent = new ArrayList<String>();
		for (SimulatedReader.Frame f : reader.received()) {
			if (f.command == 0x64) {
				sent.add(String.format("%02X", f.subCommand) + (f.subCommand == 0x2B ? SimulatedReader.hex(f.data) : ""));
			}
		}
		assertEquals(Arrays.asList("20",
				"2B" + head + "3200" + SimulatedReader.hex(Arrays.copyOfRange(app, 0, 1000)),
				"2B" + head + "3000" + SimulatedReader.hex(Arrays.copyOfRange(app, 1000, 2000)),
				"2B" + head + "3100" + SimulatedReader.hex(Arrays.copyOfRange(app, 2000, 2500)),
				"29", "2A", "2C", "21"), sent);
		assertEquals(text("com.demo") + "00", data(reader, "6429"));
	}

	/** 21: the reader's SSL certificates on a VP8800. */
	@Test
	public void sslCertificatesOnTheReader() {
		SimulatedReader reader = new SimulatedReader()
				.answer("8500", 0, SimulatedReader.bytes("0003" + text("CSR") + "0002" + text("CN") + "0000"))
				.answer("8504", 0, new byte[] { 2 });
		IDT_Device d = connect(reader, VP8800, DEVICE_TYPE.DEVICE_VP8800);

		assertEquals(0, d.ws_loadSSLCert("web", "KEYCERT"));
		ResDataStruct csr = new ResDataStruct();
		assertEquals(0, d.ws_requestCSR(csr));
		ResDataStruct chain = new ResDataStruct();
		assertEquals(0, d.ws_getCertChainType(chain));
		assertEquals(0, d.ws_updateRootCertificate("K1", "I1", "CERTS"));
		assertEquals(0, d.ws_revokeSSLCert("web"));
		assertEquals(0, d.ws_deleteSSLCert("web"));

		assertEquals("0300" + text("web") + "0700" + text("KEYCERT"), data(reader, "8501"));
		assertArrayEquals(new String[] { "CSR", "CN", "", "", "", "" }, csr.stringArray);
		assertEquals(2, chain.ret);
		assertEquals("0200" + text("K1") + "0200" + text("I1") + "0500" + text("CERTS"), data(reader, "8505"));
		assertEquals(text("web"), data(reader, "8503"));
		assertEquals(text("web"), data(reader, "8502"));
	}

	/** 22: a Gen2 session started on a VP3300 and the session key status read. */
	@Test
	public void gen2SessionAndKeyStatus() {
		// the reader's answer is a DFFF01 TLV: DFFF18, length, value, then the status byte
		SimulatedReader reader = new SimulatedReader()
				.answer("A000FFFF01" + "0E" + "DFFF18", 0, SimulatedReader.bytes("DFFF010B" + "DFFF1806010203040506" + "00"))
				.answer("A000FFFF01" + "05" + "DFFF06", 0, SimulatedReader.bytes("DFFF0105" + "DFFF0601" + "02"));
		IDT_Device d = connect(reader, VP3300_USB, DEVICE_TYPE.DEVICE_VP3300_USB);

		Gen2DataStruct session = new Gen2DataStruct();
		assertEquals(0, d.startSession(new byte[] { 0x11, 0x22, 0x33 }, session));
		Gen2DataStruct keys = new Gen2DataStruct();
		assertEquals(0, d.getSessionKeyStatus(keys));

		// DFFF01 (first byte FF: no BLE address) carries DFFF18 with the data and the JWT trailer, then DFFF02 and the address
		assertEquals("FFFF010E" + "DFFF1803112233" + "DFFF1F034A5754" + "DFFF0208" + "0000000000000000",
				data(reader, "A000FFFF010EDFFF18"));
		assertArrayEquals(SimulatedReader.bytes("010203040506"), session.payload);
		assertEquals(0, session.statusCode);
		assertEquals(2, keys.statusCode);
	}

	/** 26: the SDK's log saved to a file, then deleted. */
	@Test
	public void logSavedAndDeleted() {
		IDT_Device d = new IDT_Device(new Recorder(), RuntimeEnvironment.getApplication());
		File dir = Common.getDir_externalOrSandbox(RuntimeEnvironment.getApplication());

		d.log_setVerboseLoggingEnable(true);
		d.log_setSaveLogEnable(true);
		File[] logs = dir.listFiles((f, name) -> name.startsWith("IDT_Log_Txt_"));
		assertEquals(1, logs.length);
		assertTrue(logs[0].length() > 0);
		d.log_setSaveLogEnable(false);

		assertEquals(1, d.log_deleteLogs());
		assertEquals(0, dir.listFiles((f, name) -> name.startsWith("IDT_Log_Txt_")).length);
	}

	/** A list of ordinary size on a VP8800: all its fields go to the reader. */
	@Test
	public void listOfOrdinarySizeGoesToTheReader() {
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, VP8800, DEVICE_TYPE.DEVICE_VP8800);

		assertEquals(0, d.lcd_createList(100, 100, 200, 300, 10, 12, true, false, false, false, false, new ResDataStruct()));
		assertEquals(text("100") + "00" + text("100") + "00" + text("200") + "00" + text("300") + "00" + text("10") + "00"
				+ text("12") + "00" + "00000000" + "01", data(reader, "8310"));
	}

	/** A merchant record whose URL has a non-ASCII letter: the length byte counts the URL's bytes. */
	@Test
	public void merchantRecordUrlLengthCountsBytes() {
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, VP3300_USB, DEVICE_TYPE.DEVICE_VP3300_USB);
		byte[] url = "https://caf\u00e9.example".getBytes();

		assertEquals(0, d.device_setMerchantRecord(1, true, "merchant", new String(url)));
		byte[] sent = reader.lastReceived("0411").data;
		assertEquals(url.length, sent[34]);
		assertArrayEquals(url, Arrays.copyOfRange(sent, 35, 35 + url.length));
	}

	/** The four-flag overload sets the reader up as Thales when asked. */
	@Test
	public void thalesFlagIsKept() {
		IDT_Device d = new IDT_Device(new Recorder(), RuntimeEnvironment.getApplication());
		try {
			assertTrue(d.device_setDeviceType(DEVICE_TYPE.DEVICE_AUGUSTA, false, false, true));
			assertTrue(IDT_Device._isThales);
		} finally {
			d.device_setDeviceType(DEVICE_TYPE.DEVICE_AUGUSTA, false, false, false);
		}
	}

	/** The EMV kernel check value of a VP8800 is asked for with command 29-08. */
	@Test
	public void kernelCheckValueOnVp8800() {
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, VP8800, DEVICE_TYPE.DEVICE_VP8800);

		assertEquals(0, d.emv_getEMVKernelCheckValue(new ResDataStruct()));
		assertNotNull(reader.lastReceived("2908"));
	}
}
