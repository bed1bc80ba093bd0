/*
 * Drives each reader facade the way an application would, against a SimulatedReader whose replies
 * the test scripts with answer(...) and which is attached through UsbLink or BluetoothLink, with
 * the shadowed USB connection and Bluetooth device carrying the bytes. Each test attaches the
 * reader, builds the facade with the Recorder as listener, calls registerListen and waits for the
 * connect callback before sending any command. It then pushes unsolicited frames from the reader
 * and waits on the Recorder's lists. swipeBody builds the swipe payload that the legacy-frame
 * tests send. The device-type test needs no reader, since it only checks which types each facade
 * accepts.
 */
package com.zallatia.device;

import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallatia.sim.BluetoothLink;
import com.zallatia.sim.Recorder;
import com.zallatia.sim.ShadowSimBluetoothDevice;
import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each facade driven as an application drives it: connect, one command, one card event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSimUsbDeviceConnection.class, ShadowSimBluetoothDevice.class })
public class FacadesTest {

    // The Robolectric application context, handed to every facade constructor.
    private final Context context = RuntimeEnvironment.getApplication();
    // JUnit builds a new instance for each test method, so every test starts with a fresh Recorder
    // whose connect count and event lists are empty.
    private final Recorder events = new Recorder();

    /** A VP3300 on USB; the card is seated, so device_startTransaction runs a contact EMV transaction. */
    @Test
    public void vp3300OnUsbReadsAnInsertedCard() {
        // A reply to the status key of data 0x03 is read below as a seated and powered card. The
        // card test on the same reader family shows that 0x02 means seated but not powered. The
        // start key gets status 0x63 and no data.
        SimulatedReader reader = new SimulatedReader().answer("6014", 0x00, new byte[] { 0x03 }).answer("6010", 0x63, null);
        // The reader is attached before the facade is built and registered, the same order every
        // test here uses.
        UsbLink.attach(reader, 0x3530, true, true);
        IDT_VP3300 vp = new IDT_VP3300(events, null, context);
        assertTrue(vp.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB));
        vp.registerListen();
        // waitFor polls until the listener has seen a connect. Every command in these tests is
        // issued only after this point.
        waitFor(() -> events.connected > 0);
        assertTrue(vp.device_isConnected());

        ICCReaderStatusStruct status = new ICCReaderStatusStruct();
        assertEquals(0, vp.icc_getICCReaderStatus(status));
        assertTrue(status.cardSeated);
        assertTrue(status.iccPower);

        // The reader's status byte 0x63 comes back with 0xEE in the high byte, so 0x63 becomes
        // 0xEE63 and the transaction stays open for the card's data.
        assertEquals(0xEE63, vp.device_startTransaction(1.00, 0, 0, 30, null, false));
        // The 1.00 amount goes out as tag 9F02 with six BCD bytes, 000000000100.
        assertTrue(SimulatedReader.hex(reader.lastReceived("6010").data).contains("9F0206000000000100"));
        // An unsolicited frame with command 0x60 and status 0x00. Its first byte, 00, comes before
        // the TLV tags, and the whole frame reaches the listener as EMV data.
        reader.sendV2(0x60, 0x00, SimulatedReader.bytes("00" + "9F0206000000000100" + "9F0306000000000000" + "9C0100"
                + "9A03250101" + "9F2103120000" + "5F2A020840" + "9F1A020840" + "95050000008000" + "9F270140"
                + "9F26081122334455667788" + "9F3602001A" + "82021980" + "8407A0000000031010"));
        waitFor(() -> !events.emv.isEmpty());
        assertEquals("1122334455667788", Common.bytesToHex(events.emv.get(0).unencryptedTags.get("9F26")));
        // The listener is unregistered before the facade is released.
        vp.unregisterListen();
        vp.release();
    }

    /** A NEO2 on USB (the two-argument type carries the product id); a tap through device_startTransaction. */
    @Test
    public void neo2OnUsbReadsATap() {
        // The version key's data is returned as text. The tap reply begins with 01 before its
        // tags, and the same leading byte gives cardType 1 in the EMV tests.
        SimulatedReader reader = new SimulatedReader().answer("2900", 0x00, "NEO v2.00".getBytes())
                .answer("0240", 0x00, SimulatedReader.bytes("01" + "9F0206000000000100" + "5A084111111111111111"));
        UsbLink.attach(reader, 0x4651, true, true);
        // The one Recorder is passed for both listener arguments.
        IDT_NEO2 neo = new IDT_NEO2(events, events, context);
        // The product id given here must match the one the reader was attached with.
        assertTrue(neo.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB, 0x4651));
        neo.registerListen();
        waitFor(() -> events.connected > 0);

        StringBuilder version = new StringBuilder();
        assertEquals(0, neo.device_getFirmwareVersion(version));
        assertEquals("NEO v2.00", version.toString());

        // This start returns 0, not a mapped status, because the tap reply has status 0x00. The
        // card data then arrives through the listener.
        assertEquals(0, neo.device_startTransaction(1.00, 0, 0, 30, null, false));
        waitFor(() -> !events.emv.isEmpty());
        IDTEMVData tap = events.emv.get(0);
        assertEquals(1, tap.cardType);
        assertEquals(9, tap.result);
        assertEquals("4111111111111111", Common.bytesToHex(tap.unencryptedTags.get("5A")));
        neo.unregisterListen();
        neo.release();
    }

    /** An Augusta on USB (legacy frames); a swipe after msr_startMSRSwipe, then a command right after it. */
    @Test
    public void augustaOnUsbReadsASwipe() {
        // Frames here are answered with ACK or NAK. The swipe key starts out refused, and the bare
        // key 78 returns C0FFEE to device_sendCommand below.
        SimulatedReader reader = new SimulatedReader().answer("784601", SimulatedReader.ACK, "V1.00".getBytes())
                .answer("7346510130", SimulatedReader.NAK, null).answer("78", SimulatedReader.ACK, SimulatedReader.bytes("C0FFEE"));
        // The first flag is false, as it is for the other ACK/NAK readers in these tests.
        UsbLink.attach(reader, 0x3820, false, true);
        IDT_Augusta augusta = new IDT_Augusta(events, context);
        augusta.registerListen();
        waitFor(() -> events.connected > 0);

        StringBuilder version = new StringBuilder();
        assertEquals(0, augusta.device_getFirmwareVersion(version));
        assertEquals("V1.00", version.toString());

        // The start returns 0 even though the swipe key is still scripted to answer NAK.
        assertEquals(0, augusta.msr_startMSRSwipe());
        // The swipe key is re-scripted so that its next answer is an ACK carrying the swipe body.
        // The card data reaches the listener through that answer.
        reader.answer("7346510130", SimulatedReader.ACK, swipeBody(";4111111111111111=25121010000000000000?"));
        waitFor(() -> !events.swipes.isEmpty());
        assertEquals(";4111111111111111=25121010000000000000?", events.swipes.get(0).track2);
        // while the swipe's re-arm may still run: the 006 body sends an Augusta the command alone
        ResDataStruct rsp = new ResDataStruct();
        // The reply's data is copied into rsp.resData, and the command went out under the key 78
        // alone.
        assertEquals(0, augusta.device_sendCommand("78", "46", "01", rsp));
        assertEquals("78", reader.lastReceived("78").key);
        assertEquals("C0FFEE", SimulatedReader.hex(rsp.resData));
        augusta.unregisterListen();
        augusta.release();
    }

    /** Each facade takes only its own family's reader types; a refused type leaves the device's type alone. */
    @Test
    public void setDeviceTypeTakesOnlyTheFacadesOwnTypes() {
        IDT_VP3300 vp = new IDT_VP3300(events, null, context);
        assertTrue(vp.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB));
        assertFalse(vp.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB));
        assertFalse(vp.device_setDeviceType(null));
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB, IDT_VP3300.getIDT_Device().device_getDeviceType());

        IDT_NEO2 neo = new IDT_NEO2(events, events, context);
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT, neo.device_getDeviceType());
        assertFalse(neo.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB));
        assertFalse(neo.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB));
        assertTrue(neo.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT));
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT, neo.device_getDeviceType());

        IDT_Augusta augusta = new IDT_Augusta(events, context);
        assertFalse(augusta.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY));
        assertTrue(augusta.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA));
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA, augusta.device_getDeviceType());

        IDT_BTMag mag = new IDT_BTMag(events, context);
        assertFalse(mag.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY));
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG, mag.device_getDeviceType());

        IDT_BTPay pay = new IDT_BTPay(events, context);
        assertFalse(pay.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG));
        assertTrue(pay.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB));
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB, pay.device_getDeviceType());
    }

    /** A BT MAG reader, bonded, over Bluetooth classic; a clear-text swipe after msr_startMSRSwipe. */
    @Test
    public void btMagOverBluetoothReadsASwipe() {
        SimulatedReader reader = new SimulatedReader().answer("5222", SimulatedReader.ACK, "BTMAG V1.00".getBytes());
        // The Bluetooth link takes the reader, a device name and an address.
        BluetoothLink.attach(reader, "BT MAG 0001", "00:1C:97:00:00:01");
        IDT_BTMag mag = new IDT_BTMag(events, context);
        mag.registerListen();
        waitFor(() -> events.connected > 0);

        StringBuilder version = new StringBuilder();
        assertEquals(0, mag.device_getFirmwareVersion(version));
        assertEquals("BTMAG V1.00", version.toString());

        assertEquals(0, mag.msr_startMSRSwipe());
        // The track is framed by the ASCII STX and ETX bytes 02 and 03.
        reader.swipe(SimulatedReader.bytes("02" + SimulatedReader.hex(";4111111111111111=25121010000000000000?".getBytes()) + "03"));
        waitFor(() -> !events.swipes.isEmpty());
        assertEquals(";4111111111111111=25121010000000000000?", events.swipes.get(0).track2);
        // a second swipe, then a command
        waitFor(() -> IDT_Device.readyForCardSwipe);
        assertEquals(0, mag.msr_startMSRSwipe());
        reader.swipe(SimulatedReader.bytes("02" + SimulatedReader.hex(";4111111111111111=25121010000000000000?".getBytes()) + "03"));
        // Waiting on both conditions keeps the following command from overlapping the re-arm after
        // the second swipe.
        waitFor(() -> events.swipes.size() == 2 && IDT_Device.readyForCardSwipe);
        assertEquals(0, mag.device_getFirmwareVersion(new StringBuilder()));
        reader.disconnect();
        mag.unregisterListen();
    }

    /** A BTPay reader over Bluetooth classic; a swipe after msr_startMSRSwipeWithDisplay with a short prompt. */
    @Test
    public void btPayOverBluetoothReadsASwipe() {
        SimulatedReader reader = new SimulatedReader().answer("784601", SimulatedReader.ACK, "BTPay FW v1.02".getBytes());
        BluetoothLink.attach(reader, "BTPay 0123", "00:1C:97:00:01:23");
        IDT_BTPay pay = new IDT_BTPay(events, context);
        pay.registerListen();
        waitFor(() -> events.connected > 0);

        StringBuilder version = new StringBuilder();
        assertEquals(0, pay.device_getFirmwareVersion(version));
        assertEquals("BTPay FW v1.02", version.toString());

        assertEquals(0, pay.msr_startMSRSwipeWithDisplay("SWIPE CARD", "", ""));
        // The first four bytes of the sent body are skipped. Then comes the length 0x0D, which is
        // 13: the ten bytes of "SWIPE CARD" plus three 0x1C separators. The two empty lines add no
        // bytes.
        assertEquals("0D" + SimulatedReader.hex("SWIPE CARD\u001C\u001C\u001C".getBytes()),
                SimulatedReader.hex(reader.lastReceived("7346E130").data).substring(8));
        reader.sendLegacy(swipeBody(";4111111111111111=25121010000000000000?"));
        waitFor(() -> !events.swipes.isEmpty());
        assertEquals(";4111111111111111=25121010000000000000?", events.swipes.get(0).track2);
        reader.disconnect();
        pay.unregisterListen();
    }

    /** A clear ISO swipe of track 2 as the reader sends it (class comment of Common). */
    public static byte[] swipeBody(String track2) {
        // The layout is b[0] 0x80, b[1] 0x02, b[3] the track length, b[5] 0x02, and the track from
        // offset 7, with every other byte zero. The 39-character test track gives a 46-byte array
        // with b[3] = 0x27. The cast keeps only the low eight bits of the length.
        byte[] t = track2.getBytes();
        byte[] b = new byte[7 + t.length];
        b[0] = (byte) 0x80;
        b[1] = 0x02;
        b[3] = (byte) t.length;
        b[5] = 0x02;
        System.arraycopy(t, 0, b, 7, t.length);
        return b;
    }

    /** A BTPay completes an EMV transaction; the reader's final response is read and reported. */
    @Test
    public void btPayCompletionReportsTheFinalResponse() {
        SimulatedReader reader = new SimulatedReader();
        BluetoothLink.attach(reader, "BTPay 0123", "00:1C:97:00:01:23");
        IDT_BTPay pay = new IDT_BTPay(events, context);
        pay.registerListen();
        waitFor(() -> events.connected > 0);

        // The response code bytes 3030 are sent as tag 8A with length 02.
        assertEquals(0, pay.emv_completeTransaction(false, SimulatedReader.bytes("3030"), null, null, null));
        assertEquals("8A023030", SimulatedReader.hex(reader.lastReceived("724603").data).substring(8));
        // The reader pushes its final response as a legacy frame, and its tags reach the listener
        // as EMV data.
        reader.sendLegacy(SimulatedReader.bytes("06" + "0000" + "00" + "9F270140"));
        waitFor(() -> !events.emv.isEmpty());
        assertEquals("40", SimulatedReader.hex(events.emv.get(0).unencryptedTags.get("9F27")));
        reader.disconnect();
        pay.unregisterListen();
    }

    /** A BTPay refuses a completion; the status in its reply comes back unsigned. */
    @Test
    public void btPayRefusedCompletionGivesTheUnsignedStatus() {
        // The completion key is refused with NAK, and the NAK carries the two data bytes F001.
        SimulatedReader reader = new SimulatedReader().answer("724603", SimulatedReader.NAK, SimulatedReader.bytes("F001"));
        BluetoothLink.attach(reader, "BTPay 0123", "00:1C:97:00:01:23");
        IDT_BTPay pay = new IDT_BTPay(events, context);
        pay.registerListen();
        waitFor(() -> events.connected > 0);

        // The reply's status F001 comes back as 0xF001, the positive 61441, rather than
        // sign-extended to a negative value.
        assertEquals(0xF001, pay.emv_completeTransaction(false, SimulatedReader.bytes("3030"), null, null, null));
        reader.disconnect();
        pay.unregisterListen();
    }
}
