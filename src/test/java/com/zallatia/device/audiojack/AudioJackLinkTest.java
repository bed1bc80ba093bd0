/*
 * Drives IDT_Device against a simulated reader plugged into the audio jack through AudioLink. Each
 * test sets a reader type, registers, plugs the link and idles the main looper. It then connects
 * with the same StructConfigParameters used for the link and waits for the connection before
 * sending commands or inspecting internals. tearDown unplugs the link and releases the device,
 * with guards because a test may fail before creating them.
 */
package com.zallatia.device.audiojack;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.sim.AudioLink;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.SimulatedReader;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An audio-jack reader on the simulated reader's jack: connect, then a command and its reply. */
@RunWith(RobolectricTestRunner.class)
public class AudioJackLinkTest {
    /**
     * Listener method names in arrival order. The list is copy-on-write because the test reads it
     * while callbacks append.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private AudioLink link;
    private IDT_Device device;

    @After
    public void tearDown() {
        if (link != null) {
            link.unplug();
        }
        if (device != null) {
            device.unregisterListen();
            device.release();
        }
    }

    /** Set-up, connection and version over the audio jack: the connect task's status command and the firmware version. */
    @Test
    public void connectsAndReadsFirmwareVersion() throws Exception {
        // Frames whose key starts with 784601 get an ACK status and the ASCII bytes of V1.2.3 as
        // data, which device_getFirmwareVersion must hand back.
        SimulatedReader reader = new SimulatedReader().answer("784601", SimulatedReader.ACK, "V1.2.3".getBytes("US-ASCII"));
        OnReceiverListener listener = (OnReceiverListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { OnReceiverListener.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        device = new IDT_Device(listener, RuntimeEnvironment.getApplication());
        assertTrue(device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY));
        device.registerListen();
        StructConfigParameters profile = new StructConfigParameters();
        link = AudioLink.plug(reader, profile);
        // Runs the main-looper work queued by registerListen and the plug before connecting.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(device.device_connectWithProfile(profile));
        waitFor(() -> calls.contains("deviceConnected"));
        // The connect task's status command reached the reader as a frame keyed 7D4600.
        assertTrue(reader.lastReceived("7D4600") != null);

        StringBuilder version = new StringBuilder();
        // 0 is the success status, and the version text is appended to the given StringBuilder.
        assertEquals(0, device.device_getFirmwareVersion(version));
        assertEquals("V1.2.3", version.toString());
    }

    /** Raw commands on a UniPay III: each call's frame is built from command, sub-command and data; the reply's data comes back. */
    @Test
    public void uniPayIIISendCommandBuildsTheFrame() {
        // Each command gets its own reply, status 0x00 with C0FFEE for 784601 and with BEEF for
        // F0F3AB, so the two results cannot be confused.
        SimulatedReader reader = new SimulatedReader().answer("784601", 0x00, SimulatedReader.bytes("C0FFEE"))
                .answer("F0F3AB", 0x00, SimulatedReader.bytes("BEEF"));
        Recorder events = new Recorder();
        device = new IDT_Device(events, RuntimeEnvironment.getApplication());
        assertTrue(device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III));
        device.registerListen();
        StructConfigParameters profile = new StructConfigParameters();
        link = AudioLink.plug(reader, profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.device_connectWithProfile(profile));
        waitFor(() -> events.connected > 0);

        ResDataStruct res = new ResDataStruct();
        // Command 78, sub-command 46 and data 01 join to form the frame key 784601.
        assertEquals(0, device.device_sendCommand("78", "46", "01", res));
        // The UniPay III frame must arrive in the V2 format, not the legacy one.
        assertEquals(SimulatedReader.Kind.V2, reader.lastReceived("784601").kind);
        assertEquals("C0FFEE", SimulatedReader.hex(res.resData));
        assertEquals(0, device.device_sendCommand("F0", "F3", "AB", res));
        assertEquals(SimulatedReader.Kind.V2, reader.lastReceived("F0F3AB").kind);
        assertEquals("BEEF", SimulatedReader.hex(res.resData));
    }

    /** A reply the waiting task does not take: the wait still ends, timed out, at its timeout. */
    @Test
    public void replyNotTakenEndsTheWaitAtItsTimeout() throws Exception {
        SimulatedReader reader = new SimulatedReader();
        device = new IDT_Device(new Recorder(), RuntimeEnvironment.getApplication());
        assertTrue(device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY));
        device.registerListen();
        StructConfigParameters profile = new StructConfigParameters();
        link = AudioLink.plug(reader, profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.device_connectWithProfile(profile));
        waitFor(() -> device.device_isConnected());

        // audioCommManager is private, so reflection is used to reach the CommManagerAudio that
        // the connect built.
        Field f = IDT_Device.class.getDeclaredField("audioCommManager");
        f.setAccessible(true);
        final CommManagerAudio audio = (CommManagerAudio) f.get(device);
        final AtomicBoolean stop = new AtomicBoolean();
        // A lone ACK is queued before the wait starts, so a reply is there to be offered and
        // refused.
        reader.sendLegacy(new byte[] { SimulatedReader.ACK });
        // waitResponse runs on its own thread with a 0.5 second timeout and stop as its cancel
        // check. Because processResponse returns false, the reply is never taken.
        FutureTask<IOManager.RPDResult> wait = new FutureTask<IOManager.RPDResult>(() -> audio.waitResponse(0.5, stop::get,
                new IOManager.ResponseProcessor() {
                    public void processSound() {
                    }

                    public boolean processResponse(List<byte[]> listData) {
                        return false;
                    }
                }));
        new Thread(wait).start();
        try {
            // The 5 second bound only guards against a hang; the result must report a timeout, not
            // a response.
            assertTrue(wait.get(5, TimeUnit.SECONDS).isTimedOut());
        } finally {
            // This runs even when the assertion fails, and setting stop and waking the IOManager
            // lets the wait thread leave.
            stop.set(true);
            audio.getIntern_IOManager().notifyIoManager();
        }
    }

    // the VP3300's card-data listener threads now alive, other than those in before
    private static Set<Thread> listenerThreads(Set<Thread> before) {
        Set<Thread> s = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches by the nested class name suffix, keeping only threads that are alive and not
            // in the given snapshot.
            if (t.isAlive() && t.getClass().getName().endsWith("$ReaderListenerThread") && !before.contains(t)) {
                s.add(t);
            }
        }
        return s;
    }

    /** release stops the VP3300's card-data listener; connecting again starts a new one. */
    @Test
    public void releaseStopsTheListenerAndAReconnectStartsIt() throws Exception {
        // Takes a snapshot of listener threads that are already alive, so that only threads
        // started by this test count.
        final Set<Thread> before = listenerThreads(new HashSet<Thread>());
        SimulatedReader reader = new SimulatedReader();
        device = new IDT_Device(new Recorder(), RuntimeEnvironment.getApplication());
        assertTrue(device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ));
        device.registerListen();
        StructConfigParameters profile = new StructConfigParameters();
        link = AudioLink.plug(reader, profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.device_connectWithProfile(profile));
        // Waits up to 15 seconds, longer than the default, for the VP3300 connect to start its
        // listener.
        waitFor(() -> !listenerThreads(before).isEmpty(), 15000);

        device.release();
        // Every new listener thread must have died after release.
        waitFor(() -> listenerThreads(before).isEmpty());

        // The second connect repeats the full sequence on the released device: unplug, register,
        // plug, idle and connect.
        link.unplug();
        device.registerListen();
        link = AudioLink.plug(reader, profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.device_connectWithProfile(profile));
        waitFor(() -> !listenerThreads(before).isEmpty(), 15000);
    }
}
