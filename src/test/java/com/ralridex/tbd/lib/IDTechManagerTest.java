/*
 * Checks IDTechManager's static helpers against an SDK device opened directly over a simulated USB
 * link, without the controller layer. connect attaches the reader with permission already granted,
 * sets the USB device type, calls registerListen and waits until the Recorder counts a connection.
 * Tests vary the replies to "6014" to steer whether a card counts as seated, and each test
 * releases the device when done.
 */
package com.ralridex.tbd.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.ReaderInfo;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The card-seated and SDK-ready checks and the loop count, on a VP3300 on USB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class IDTechManagerTest {

    /**
     * Counts the SDK's events; connect polls its connected counter.
     */
    private final Recorder events = new Recorder();

    private IDT_VP3300 connect(SimulatedReader reader) {
        UsbLink.attach(reader, 0x3530, true, true);
        // Built straight on the SDK with this recorder as listener, so no controller setup has
        // run.
        IDT_VP3300 vp = new IDT_VP3300(events, null, RuntimeEnvironment.getApplication());
        vp.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
        vp.registerListen();
        // The connection completes asynchronously, hence the wait on the counter.
        Recorder.waitFor(() -> events.connected > 0);
        return vp;
    }

    @Test
    public void cardSeatedDecidesBetweenContactAndContactless() {
        SimulatedReader reader = new SimulatedReader().answer("6014", 0x00, new byte[] { 0x03 });
        IDT_VP3300 vp = connect(reader);
        // Expected false here, with only the raw SDK device connected.
        assertFalse(IDTechManager.isIDTechSDKReady());
        // A 0x03 reply counts as seated, so the EMV path is chosen.
        assertTrue(IDTechManager.isCardSeated(vp));
        assertTrue(IDTechManager.willStartEMVTransaction(vp));

        // A zero byte counts as not seated, so the contactless path is chosen.
        reader.answer("6014", 0x00, new byte[] { 0x00 });
        assertFalse(IDTechManager.isCardSeated(vp));
        assertTrue(IDTechManager.willStartCTLSTransaction(vp));

        // A failed query (status 0x0A, no data) still falls back to contactless rather than
        // raising an error.
        reader.answer("6014", 0x0A, null);
        assertTrue(IDTechManager.willStartCTLSTransaction(vp));
        vp.release();
    }

    /** The loop count is how often the SDK asks a reader that fails; zero or less means once. */
    @Test
    public void loopCountSetsHowOftenTheSdkAsks() {
        SimulatedReader reader = new SimulatedReader().answer("6014", 0x0A, null);
        IDT_VP3300 vp = connect(reader);
        try {
            // Against a reader that always fails, a loop count of 3 gives exactly three "6014"
            // requests.
            IDTechManager.setLoopNumForAction(3);
            IDTechManager.isCardSeated(vp);
            assertEquals(3, reader.count("6014"));
            // Zero adds only one more request (3 to 4), so zero or less means a single attempt.
            IDTechManager.setLoopNumForAction(0);
            IDTechManager.isCardSeated(vp);
            assertEquals(4, reader.count("6014"));
        } finally {
            // maxLoopNum is static SDK state shared by all tests; setting it back to 1 keeps later
            // tests from retrying.
            IDT_Device.maxLoopNum = 1;
            vp.release();
        }
    }
}
