/*
 * Drives an IDT_Device of audio-jack type against a simulated reader plugged in through AudioLink,
 * and records every listener callback through a dynamic proxy. Each test plugs the reader with
 * plugUniPay, then either starts auto-configuration or connects with the fixed profile and sends a
 * command. It then waits for the expected callback name in calls and reads that callback's
 * argument from args at the same index. tearDown stops auto-configuration, unplugs the link and
 * releases the device, in that order.
 */
package com.zallatia.device.audiojack.tasks;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.sim.AudioLink;
import com.zallatia.sim.SimulatedReader;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs run as tasks on an audio-jack reader (a UniPay on the simulated reader's jack): audio
 * auto-configuration and a swipe over audio, and the task rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTasksTest {
    // the answer to the stability test's status command that only a clean line carries
    private static final String LONG_REPLY = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuv";

    /**
     * Listener method names in the order they were called; the lists are copy-on-write so the test
     * thread can read them while callbacks add to them.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    /**
     * One entry per call, kept in step with calls, so calls.indexOf(name) finds that call's
     * argument here.
     */
    private final List<Object> args = new CopyOnWriteArrayList<Object>();
    private AudioLink link;
    private IDT_Device device;

    @After
    public void tearDown() {
        if (device != null) {
            device.autoConfig_stop();
        }
        if (link != null) {
            link.unplug();
        }
        if (device != null) {
            device.unregisterListen();
            device.release();
        }
    }

    /**
     * The profile used both to plug the link and to connect: 48000 in and out at 9600 baud;
     * auto-configuration must find these same values.
     */
    private static StructConfigParameters profile() {
        StructConfigParameters p = new StructConfigParameters();
        p.setFrequenceInput(48000);
        p.setFrequenceOutput(48000);
        p.setBaudRate(9600);
        return p;
    }

    // a UniPay whose reader is plugged into the jack (attached, not yet connected)
    private SimulatedReader plugUniPay(SimulatedReader reader) {
        OnReceiverListener listener = (OnReceiverListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { OnReceiverListener.class }, (proxy, method, a) -> {
                    calls.add(method.getName());
                    // Single-argument callbacks store their argument; all others store the method
                    // name, so the two lists keep the same length.
                    args.add(a != null && a.length == 1 ? a[0] : method.getName());
                    return null;
                });
        device = new IDT_Device(listener, RuntimeEnvironment.getApplication());
        assertTrue(device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY));
        device.registerListen();
        link = AudioLink.plug(reader, profile());
        // Runs what the plug posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /** Auto-configuration: the built-in profiles are tried until one holds; progress, then the profile found. */
    @Test
    public void autoConfigFindsTheProfileTheReaderAnswersOn() throws Exception {
        plugUniPay(new SimulatedReader().answer("7D4600", SimulatedReader.ACK, LONG_REPLY.getBytes("US-ASCII")));

        // 0 means the task started; its completion callback is then awaited for up to 15000 ms.
        assertEquals(0, device.autoConfig_start(null));
        waitFor(() -> calls.contains("autoConfigCompleted"), 15000);
        StructConfigParameters found = (StructConfigParameters) args.get(calls.indexOf("autoConfigCompleted"));
        assertEquals(48000, found.getFrequenceInput());
        assertEquals(9600, found.getBaudRate());
        assertTrue(calls.contains("autoConfigProgress"));
    }

    /** A task started while another runs is refused with the running task's code; stop ends it unreported. */
    @Test
    public void secondTaskIsRefusedWhileOneRunsAndStopEndsItSilently() throws Exception {
        plugUniPay(new SimulatedReader().noAnswer("7D4600"));

        assertEquals(0, device.autoConfig_start(null));
        // The second start returns 19, not 0, while the first task is still running.
        assertEquals(19, device.autoConfig_start(null));
        device.autoConfig_stop();
        // Runs anything that stopping posted to the main looper, so the checks below would see it
        // if it had been reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calls.contains("autoConfigCompleted"));
        assertFalse(calls.contains("timeout"));
        // the stopped task no longer holds the SDK
        assertEquals(0, device.autoConfig_start(null));
    }

    /** Swipe over audio: the reader is armed, a card is swiped, its data reaches swipeMSRData. */
    @Test
    public void swipeOverAudio() throws Exception {
        SimulatedReader reader = plugUniPay(new SimulatedReader());
        assertTrue(device.device_connectWithProfile(profile()));
        waitFor(() -> calls.contains("deviceConnected"), 15000);

        assertEquals(0, device.msr_startMSRSwipe());
        // Starting the swipe sends the reader a command before any card data comes back.
        assertTrue(reader.lastReceived("73465130") != null);
        String track1 = "%B4111111111111111^CARD/TEST^2512?";
        reader.swipe(SimulatedReader.legacyFrame(track1.getBytes("US-ASCII")));
        waitFor(() -> calls.contains("swipeMSRData"), 15000);
        IDTMSRData card = (IDTMSRData) args.get(calls.indexOf("swipeMSRData"));
        assertEquals(track1, card.track1);
    }

    /** After a multi-APDU exchange, a follow-up frame that is not an APDU response ends the wait. */
    @Test
    public void multiApduEndsOnAFrameThatIsNoApduResponse() throws Exception {
        SimulatedReader reader = plugUniPay(new SimulatedReader().answer("7246A1", SimulatedReader.ACK, null));
        assertTrue(device.device_connectWithProfile(profile()));
        waitFor(() -> calls.contains("deviceConnected"), 15000);

        // The exchange blocks until the reader's frames end it, so it runs on its own daemon
        // thread and the test waits for it with a 10 s join.
        Thread exchange = new Thread(() -> device.icc_exchangeMultiAPDU(new byte[] { 0x00, 0x01, 0x02, 0x03 }, new ResDataStruct()));
        exchange.setDaemon(true);
        exchange.start();
        waitFor(() -> reader.lastReceived("7246A1") != null);
        // Leaves time after the command arrives before the follow-up frame is sent.
        Thread.sleep(500);
        reader.sendLegacy(new byte[] { 0x01, 0x02 });
        exchange.join(10000);
        assertFalse(exchange.isAlive());
    }
}
