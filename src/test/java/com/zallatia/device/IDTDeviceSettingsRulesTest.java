/*
 * Checks the error paths and edge rules of the SDK's storage, app, certificate, display, clock and
 * key calls, reusing IDTDeviceSettingsJobsTest's static connect, text and phoneFile helpers. Each
 * test scripts a SimulatedReader, connects through that shared helper and compares what was sent
 * or returned. Because connect keeps the device in a static field, each test's teardown goes
 * through the other class's unplug.
 */
package com.zallatia.device;

import static com.zallatia.device.IDTDeviceSettingsJobsTest.AUGUSTA_TTK;
import static com.zallatia.device.IDTDeviceSettingsJobsTest.NEO2;
import static com.zallatia.device.IDTDeviceSettingsJobsTest.VP3300_USB;
import static com.zallatia.device.IDTDeviceSettingsJobsTest.VP8800;
import static com.zallatia.device.IDTDeviceSettingsJobsTest.connect;
import static com.zallatia.device.IDTDeviceSettingsJobsTest.phoneFile;
import static com.zallatia.device.IDTDeviceSettingsJobsTest.text;
import static com.zallatia.sim.SimulatedReader.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.sim.ShadowVp8800UsbConnection;
import com.zallatia.sim.SimulatedReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules and error paths the SDK's settings calls rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVp8800UsbConnection.class)
public class IDTDeviceSettingsRulesTest {

	@After
	public void unplug() {
		// A throwaway instance is enough, because unplug only touches the static device that
		// connect set.
		new IDTDeviceSettingsJobsTest().unplug();
	}

	/** A V2 reply with an error status: 0xEE00 | status for commands, 9 for Gen2. */
	@Test
	public void v2ErrorStatusIsReported() {
		// Both the storage command and the Gen2 command prefix are answered with status 0x0A.
		SimulatedReader reader = new SimulatedReader().answer("8325", 0x0A, null).answer("A000", 0x0A, null);
		IDT_Device d = connect(reader, VP8800, DEVICE_TYPE.DEVICE_VP8800);

		// Commands turn the status into 0xEE00 | 0x0A = 0xEE0A, while the Gen2 path reports 9 and
		// leaves the payload unset.
		assertEquals(0xEE0A, d.device_createDirectory("logs"));
		Gen2DataStruct session = new Gen2DataStruct();
		assertEquals(9, d.startSession(new byte[] { 1 }, session));
		assertNull(session.payload);
	}

	/** A file read in 4000-byte blocks: offsets 0, 4000, 8000; the blocks joined in order. */
	@Test
	public void fileReadInBlocks() {
		SimulatedReader reader = new SimulatedReader();
		byte[] file = new byte[9000];
		for (int i = 0; i < file.length; i++) {
			// i / 100 gives each run of 100 bytes one value, so blocks joined at the wrong offset
			// change the result.
			file[i] = (byte) (i / 100);
		}
		String[][] blocks = { { "0", "4000" }, { "4000", "4000" }, { "8000", "1000" } };
		for (String[] b : blocks) {
			int from = Integer.parseInt(b[0]), n = Integer.parseInt(b[1]);
			// Each answer is keyed by the full request (path, name, offset and length as
			// NUL-terminated text), so only the expected offsets 0, 4000 and 8000 get data; the
			// last block asks for 9000 - 8000 = 1000 bytes.
			reader.answer("8339" + text("/d") + "00" + text("big.bin") + "00" + text(b[0]) + "00" + text(b[1]) + "00", 0,
					SimulatedReader.bytes(text("9000") + "000000" + SimulatedReader.hex(Arrays.copyOfRange(file, from, from + n))));
		}
		IDT_Device d = connect(reader, NEO2, DEVICE_TYPE.DEVICE_NEO2_USB);

		ResDataStruct out = new ResDataStruct();
		assertEquals(0, d.device_readFileFromSD("/d", "big.bin", 0, 9000, out));

		assertArrayEquals(file, out.resData);
		// Exactly three 83 commands were sent, so no extra read happened.
		assertEquals(3, reader.count("83"));
	}

	/** A file missing on the reader gives the reader's status; one missing on the phone is never sent. */
	@Test
	public void missingFiles() {
		SimulatedReader reader = new SimulatedReader().answer("8339", 0x0A, null);
		IDT_Device d = connect(reader, NEO2, DEVICE_TYPE.DEVICE_NEO2_USB);

		ResDataStruct out = new ResDataStruct();
		// The reader's 0x0A status comes back unchanged here, not as 0xEE0A.
		assertEquals(0x0A, d.device_readFileFromSD("", "none.bin", 0, 10, out));
		// The phone file is missing, so the call returns 10 and no 64 command is sent at all.
		assertEquals(10, d.device_rrcDownloadApp("apps/none.app", "com.demo"));
		assertEquals(0, reader.count("64"));
	}

	/** An upload stops at the first packet the reader rejects. */
	@Test
	public void uploadStopsAtARejectedPacket() throws Exception {
		phoneFile("apps/demo.app", 2500);
		SimulatedReader reader = new SimulatedReader()
				.answer("642B" + text("com.demo") + "00" + text("2500") + "00" + "30", 0x0A, null);
		IDT_Device d = connect(reader, NEO2, DEVICE_TYPE.DEVICE_NEO2_USB);

		assertEquals(0xEE0A, d.device_rrcDownloadApp("apps/demo.app", "com.demo"));
		// Two 64 commands went out: the first packet and the rejected one; the last packet (31)
		// was never sent.
		assertEquals(2, reader.count("64"));
	}

	/** Readers without storage, apps, certificates or a beeper get 20; polling every 0 s is refused. */
	@Test
	public void unsupportedReaderAndBadInput() {
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, VP3300_USB, DEVICE_TYPE.DEVICE_VP3300_USB);
		// The count taken after connecting shows that none of the refused calls below sent
		// anything.
		int before = reader.received().size();

		assertEquals(20, d.device_createDirectory("logs"));
		assertEquals(20, d.device_readFileFromSD("", "a.txt", 0, 1, new ResDataStruct()));
		assertEquals(20, d.device_rrcConnect());
		assertEquals(20, d.ws_requestCSR(new ResDataStruct()));
		assertEquals(20, d.device_controlBeep(1, 1000, 500));
		// A polling interval of 0 is refused with 27392 before anything is sent.
		assertEquals(27392, d.startVTRTPolling((byte) 0, new Gen2DataStruct()));
		assertEquals(before, reader.received().size());
	}

	/** A slide show with a long wait time and loop count: all fields reach the reader. */
	@Test
	public void slideShowWithLongWaitAndLoopCount() {
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, VP8800, DEVICE_TYPE.DEVICE_VP8800);

		assertEquals(0, d.lcd_startSlideShow("a.png", 10, 20, 1, false, false, false, 300000, 100000, false));
		// 300000 and 100000 are sent as decimal text, each ended by 00 like the other fields.
		assertEquals(text("10") + "00" + text("20") + "00" + text("02") + "00" + text("300000") + "00" + text("100000") + "00"
				+ text("a.png") + "00", hex(reader.lastReceived("8320").data));
	}

	/** The clock set without a MAC takes the short form. */
	@Test
	public void clockWithoutMac() {
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, AUGUSTA_TTK, DEVICE_TYPE.DEVICE_AUGUSTA);

		assertEquals(0, d.device_setDateTime(null));
		String clock = hex(reader.lastReceived("78530150").data);
		// Without a MAC the header reads 0806 instead of the 2606 a 30-byte argument gives, and
		// the data is 12 + 12 + 2 hex characters rather than 12 + 12 + 60.
		assertEquals("785301500806", clock.substring(0, 12));
		assertEquals(12 + 12 + 2, clock.length());
	}

	/** The ICC KSN asked for without a key slot sends an empty slot and frees the reader. */
	@Test
	public void iccKsnWithoutKeySlot() {
		SimulatedReader reader = new SimulatedReader();
		IDT_Device d = connect(reader, AUGUSTA_TTK, DEVICE_TYPE.DEVICE_AUGUSTA);

		d.icc_getAPDU_KSN((byte) 1, null, new ResDataStruct());
		// The null slot is sent as empty, and isCommandRunning being false shows the reader was
		// released afterwards.
		assertEquals("78463E0300010000", hex(reader.lastReceived("78463E").data));
		assertFalse(IDT_Device.isCommandRunning);
	}
}
