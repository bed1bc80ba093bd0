/*
 * Drives the Bluetooth LE controller singleton the way an application would, against a simulated
 * reader attached through LeLink, and checks what reaches the shared Callback recorder. Each test
 * builds the controller through setup(), which hands Settings2 the context and callback before any
 * connect call. tearDown destroys the singleton so no connection or callback carries into the next
 * test. Connection progress arrives asynchronously, so tests poll the recorded states with
 * Recorder.waitFor before asserting.
 */
package com.ralridex.tbd.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ralridex.tbd.lib.common.Settings2;
import com.ralridex.tbd.lib.common.enums.CardType;
import com.ralridex.tbd.lib.common.enums.ConnectionState2;
import com.ralridex.tbd.lib.common.enums.EmvDataResult;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.sim.LeLink;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.ShadowSimBluetoothDevice;
import com.zallatia.sim.SimulatedReader;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The wrapper library's Bluetooth LE controller, called as an application calls it, on the simulated reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimBluetoothDevice.class)
public class ControllerBluetoothTest {

    /**
     * The name and address the simulated reader advertises; after connecting by name,
     * GetCurrentBLEDevice is expected to return NAME unchanged.
     */
    private static final String NAME = "IDTECH-VP3300-12345";
    private static final String ADDRESS = "00:1C:97:12:34:56";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Reuses the USB test's recorder, which appends every report to its lists so tests can check
     * order as well as content.
     */
    private final ControllerUSBTest.Callback callback = new ControllerUSBTest.Callback();

    @After
    public void tearDown() {
        // The controller is a process-wide singleton; destroying it here keeps one test's
        // connection or callback from leaking into the next.
        ControllerBluetooth.getInstance().destroy();
    }

    private ControllerBluetooth setup() {
        Settings2 settings = new Settings2();
        settings.setContext(context);
        settings.setCallback(callback);
        ControllerBluetooth controller = ControllerBluetooth.getInstance();
        controller.setup(settings);
        return controller;
    }

    /** The reader's contactless terminal data, which the SDK reads on connecting. */
    private static SimulatedReader reader() {
        // Every "0302" request is answered with status 0x00 and the three concatenated hex pieces;
        // the connect sequence reads this before the reader counts as connected.
        return new SimulatedReader().answer("0302", 0x00, SimulatedReader.bytes("9F350122" + "9F330360F8C8" + "9F40056000F0A001"));
    }

    /** A bonded LE reader picked by name connects (CONNECTING once the SDK talks to it, then CONNECTED), then disconnects. */
    @Test
    public void connectsBondedReaderByName() {
        // Granted before connecting; connectErrorsAreReported shows the same name lookup without
        // it failing with CONNECT_BLUETOOTH_PERMISSION_NOT_GRANTED.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // bond() is what lets the lookup succeed; the error test attaches the same reader without
        // it and gets CONNECT_DEVICE_NOT_FOUND.
        LeLink.attach(reader(), NAME, ADDRESS, true).bond();
        ControllerBluetooth controller = setup();
        controller.connectWithName(NAME);
        // The connection completes off the test thread, so the test polls for CONNECTED instead of
        // asserting right after the call.
        Recorder.waitFor(() -> callback.states.contains(ConnectionState2.CONNECTED));
        // The attach report must come first, and the first state recorded is CONNECTING, not
        // CONNECTED.
        assertEquals("attach", callback.log.get(0));
        assertEquals(ConnectionState2.CONNECTING, callback.states.get(0));
        assertTrue(controller.IsConnected());
        assertEquals(NAME, controller.GetCurrentBLEDevice());

        controller.disconnect();
        Recorder.waitFor(() -> callback.states.contains(ConnectionState2.DISCONNECTED));
        assertFalse(controller.IsConnected());
    }

    /** Connect errors: no address, a reader that is not bonded, no BLUETOOTH_CONNECT permission, Bluetooth off. */
    @Test
    public void connectErrorsAreReported() {
        // Attached but never bonded, and no permission granted yet, so each connect call below
        // fails at a different check.
        LeLink.attach(reader(), NAME, ADDRESS, true);
        ControllerBluetooth controller = setup();
        // Four calls, four errors in call order: the empty address, then the known but unbonded
        // address, then the name lookup blocked by missing permission.
        controller.connectWithAddress("");
        controller.connectWithAddress(ADDRESS);
        controller.connectWithName(NAME);
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With permission now granted, the adapter is switched off so the last call fails only on
        // CONNECT_BLUETOOTH_OFF.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller.connectWithName(NAME);
        assertEquals(Arrays.asList(ResponseCodes2.CONNECT_INVALID_ADDRESS, ResponseCodes2.CONNECT_DEVICE_NOT_FOUND,
                ResponseCodes2.CONNECT_BLUETOOTH_PERMISSION_NOT_GRANTED, ResponseCodes2.CONNECT_BLUETOOTH_OFF), callback.errors);
    }

    /** Contactless reads that come one after another are each reported as approved. */
    @Test
    public void everyContactlessReadIsReported() {
        setup();
        // Feeds results straight into the SDK's receiver listener, bypassing the reader, so only
        // the controller's translation of them is tested.
        OnReceiverListener sdk = IDT_VP3300.getSDKInstance().m_recListener;
        // Two identical contactless GO_ONLINE_CTLS results in a row; the second must be reported
        // too, not dropped as a repeat.
        for (int i = 0; i < 2; i++) {
            IDTEMVData read = new IDTEMVData();
            read.result = EmvDataResult.GO_ONLINE_CTLS.getValue();
            read.cardType = (byte) CardType.CONTACTLESS.getValue();
            sdk.emvTransactionData(read);
        }
        // Both reads are delivered, and the second arrives as APPROVED even though the SDK said
        // GO_ONLINE_CTLS.
        assertEquals(2, callback.emv.size());
        assertEquals(EmvDataResult.APPROVED.getValue(), callback.emv.get(1).getResult());
    }
}
