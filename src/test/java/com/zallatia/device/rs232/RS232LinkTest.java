/*
 * Runs an IDT_Device of serial type against a simulated reader on a pseudo-terminal opened by
 * SerialLink. connect stores the port path in the shared preferences, sets the device type and
 * calls registerListen. registerListen opens the port and sets up the reader before returning, so
 * tests check the connection, commands and auto-poll straight away. tearDown clears the static
 * auto-poll and monitor flags, then unregisters the device and closes the line.
 */
package com.zallatia.device.rs232;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.SerialLink;
import com.zallatia.sim.SimulatedReader;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A serial reader on the simulated reader's serial line (a pty on this machine). */
@RunWith(RobolectricTestRunner.class)
public class RS232LinkTest {
    private final Recorder events = new Recorder();
    private SerialLink link;
    private IDT_Device device;

    /**
     * The port reaches the SDK through this preferences entry; commit writes it before the device
     * is created.
     */
    private IDT_Device connect(String port) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("android_serialport_api.sample_preferences", Context.MODE_PRIVATE)
                .edit().putString("DEVICE", port).commit();
        device = new IDT_Device(events, RuntimeEnvironment.getApplication());
        assertTrue(device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM));
        device.registerListen();
        return device;
    }

    @After
    public void tearDown() {
        // Both flags are static and would otherwise carry into later tests.
        IDT_Device.isAutoPollOn = false;
        IDT_Device.device_setMonitorCtlsTransactionData(false);
        if (device != null) {
            device.unregisterListen();
        }
        if (link != null) {
            link.close();
        }
    }

    /** Set-up, connection and version over serial: the port opens, the reader is set up, and a command goes round. */
    @Test
    public void connectsAndReadsFirmwareVersion() throws Exception {
        SimulatedReader reader = new SimulatedReader().answer("2900", 0x00, "VP3300 FW v1.2.3".getBytes("US-ASCII"));
        link = SerialLink.open(reader);
        connect(link.path());

        // registerListen connects before it returns, so no wait is needed here.
        assertTrue(events.connected > 0);
        assertTrue(device.device_isConnected());
        // on connect the SDK reads the reader's terminal data and sets its clock
        assertNotNull(reader.lastReceived("2503"));

        StringBuilder version = new StringBuilder();
        assertEquals(0, device.device_getFirmwareVersion(version));
        assertEquals("VP3300 FW v1.2.3", version.toString());
    }

    /**
     * Auto-poll, which the reader's terminal data turns on: the SDK polls the reader (03-40) over
     * the line, and an answer without card data makes it check the card seat (60-14).
     */
    @Test
    public void autoPollReachesReaderAndItsAnswerIsTaken() throws Exception {
        // Terminal data carrying the setting that turns auto-poll on when the SDK reads it on
        // connecting.
        SimulatedReader reader = new SimulatedReader().answer("0302", 0x00, SimulatedReader.bytes("DF891B0100"));
        link = SerialLink.open(reader);
        // Turned on before connecting; tearDown turns it off again.
        IDT_Device.device_setMonitorCtlsTransactionData(true);
        connect(link.path());
        assertTrue(IDT_Device.isAutoPollOn);

        // Waits up to 5000 ms for the card seat check, which follows the answer to the poll.
        Recorder.waitUntil(() -> reader.lastReceived("6014") != null, 5000);
        assertNotNull(reader.lastReceived("0340"));
        assertNotNull(reader.lastReceived("6014"));
    }

    /** A port that can't be opened: no connect, and commands answer "not connected". */
    @Test
    public void portThatCannotBeOpenedLeavesReaderDisconnected() {
        // A path inside a directory that does not exist, so the port cannot be opened.
        connect(new File(System.getProperty("java.io.tmpdir"), "no-such-dir/ttyS9").getPath());

        assertEquals(0, events.connected);
        assertFalse(device.device_isConnected());
        // 1 is the answer when no reader is connected.
        assertEquals(1, device.device_getFirmwareVersion(new StringBuilder()));
    }
}
