/*
 * Exercises the USB controller singleton end to end: a SimulatedReader is attached through UsbLink
 * with a product id and a permission flag, the controller is set up with Settings2 holding the
 * context and the Callback recorder, and connectUSB runs the permission and connect path. Canned
 * answers keyed by command code stand in for the reader's replies. Some tests call the SDK's
 * receiver listener directly to check how raw SDK results, timeouts and prompts become
 * ResponseCodes2, EmvData and MsrData. tearDown destroys the singleton so each test starts
 * unconnected.
 */
package com.ralridex.tbd.lib;

import static com.zallatia.device.FacadesTest.swipeBody;
import static com.zallatia.sim.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.ralridex.tbd.lib.commands.BatteryStatusCommand;
import com.ralridex.tbd.lib.common.EmvData;
import com.ralridex.tbd.lib.common.IDTDeviceCallback2;
import com.ralridex.tbd.lib.common.MsrData;
import com.ralridex.tbd.lib.common.Settings2;
import com.ralridex.tbd.lib.common.enums.BatteryStatus;
import com.ralridex.tbd.lib.common.enums.CaptureEncodeType;
import com.ralridex.tbd.lib.common.enums.CardType;
import com.ralridex.tbd.lib.common.enums.ConnectionState2;
import com.ralridex.tbd.lib.common.enums.EmvDataResult;
import com.ralridex.tbd.lib.common.enums.MsrDataEvent;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;
import com.ralridex.tbd.lib.common.enums.StartTransactionMethod;
import com.ralridex.tbd.lib.params.StartTransactionParams;
import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_NEO2;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.sim.ShadowSimUsbDeviceConnection;
import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The wrapper library's USB controller, called as an application calls it, on the simulated reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimUsbDeviceConnection.class)
public class ControllerUSBTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so each test gets a recorder with empty lists.
     */
    private final Callback callback = new Callback();

    @After
    public void tearDown() {
        // The singleton would otherwise keep its connection and callback into the next test.
        ControllerUSB.getInstance().destroy();
    }

    private ControllerUSB setup() {
        Settings2 settings = new Settings2();
        settings.setContext(context);
        settings.setCallback(callback);
        ControllerUSB controller = ControllerUSB.getInstance();
        controller.setup(settings);
        return controller;
    }

    private ControllerUSB connect(SimulatedReader reader) {
        // The last flag true means USB permission is already granted, so connecting needs no
        // permission broadcast; 0x3540 is the product id VP3300_BT_USB accepts, whereas
        // connectErrorsAreReported shows 0x3530 refused.
        UsbLink.attach(reader, 0x3540, true, true);
        ControllerUSB controller = setup();
        controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
        // Returns only once CONNECTED has been reported, so callers can send commands at once.
        waitFor(() -> callback.states.contains(ConnectionState2.CONNECTED));
        return controller;
    }

    /** The app asks for the reader, the user grants USB permission, the reader connects; then it disconnects. */
    @Test
    public void connectsUsbReaderOncePermissionIsGranted() {
        // Permission flag false: connectUSB has to stop and wait for the user's answer.
        UsbLink link = UsbLink.attach(new SimulatedReader(), 0x3540, true, false);
        ControllerUSB controller = setup();
        controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
        // Runs the tasks connectUSB posted to the main looper, so the not-connected check sees the
        // settled state rather than pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.IsConnected());

        // Only after the granted answer does the connection go ahead.
        answerPermission(link, true);
        waitFor(() -> callback.states.contains(ConnectionState2.CONNECTED));
        assertTrue(controller.IsConnected());
        // Exactly two entries: attach, then CONNECTED, with no CONNECTING state and no error on
        // this path.
        assertEquals("[attach, state CONNECTED]", callback.log.toString());

        controller.disconnect();
        // Read straight after disconnect without waiting, so DISCONNECTED is expected to be
        // reported before disconnect returns.
        assertEquals(ConnectionState2.DISCONNECTED, callback.states.get(callback.states.size() - 1));
    }

    /** The composite reader connects through the NEO2 facade, its product id handed to the SDK. */
    @Test
    public void connectsCompositeReaderThroughNeo2() {
        // Product id 18001 is attached for the VP3350_COMPOSITE entry; the assertion below checks
        // the device type the SDK ends up with after connecting.
        UsbLink.attach(new SimulatedReader(), 18001, true, true);
        ControllerUSB controller = setup();
        controller.connectUSB(ControllerUSBSupportedDevice.VP3350_COMPOSITE);
        waitFor(() -> callback.states.contains(ConnectionState2.CONNECTED));
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB, IDT_NEO2.getSDKInstance().device_getDeviceType());
        assertTrue(controller.IsConnected());
    }

    /** The user's answer to the system's USB permission dialog. */
    private void answerPermission(UsbLink link, boolean granted) {
        // A grant registers the device with permission in the shadow UsbManager; a refusal leaves
        // it unregistered.
        if (granted) {
            shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(link.device, true);
        }
        // The intent carries only the action and the package, so the grant or refusal can only be
        // read from the UsbManager state set above.
        context.sendBroadcast(new Intent("com.zallatia.usbhid.USB_PERMISSION").setPackage(context.getPackageName()));
        // Robolectric queues the broadcast on the main looper; idling delivers it before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connect errors: no reader, a reader of another product, the permission refused. */
    @Test
    public void connectErrorsAreReported() {
        // No reader attached at all, so the first error is USB_CONNECT_DEVICE_NOT_FOUND.
        ControllerUSB controller = setup();
        controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);

        // A reader is present but with product id 0x3530, not the one VP3300_BT_USB asks for;
        // detaching it afterwards keeps it from being found by the next step.
        UsbLink other = UsbLink.attach(new SimulatedReader(), 0x3530, true, true);
        controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
        other.detach();

        // The right product id but permission not granted; refusing it gives
        // USB_CONNECT_USB_PERMISSION_NOT_GRANTED.
        UsbLink refused = UsbLink.attach(new SimulatedReader(), 0x3540, true, false);
        controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
        answerPermission(refused, false);

        // One error per attempt, in attempt order, and none of them reaches CONNECTED.
        assertEquals(Arrays.asList(ResponseCodes2.USB_CONNECT_DEVICE_NOT_FOUND, ResponseCodes2.USB_CONNECT_UNSUPPORTED_PRODUCT,
                ResponseCodes2.USB_CONNECT_USB_PERMISSION_NOT_GRANTED), callback.errors);
        assertFalse(callback.states.contains(ConnectionState2.CONNECTED));
    }

    /** A second setup with the same settings still reports to the application. */
    @Test
    public void secondSetupKeepsTheApplicationCallback() {
        Settings2 settings = new Settings2();
        settings.setContext(context);
        settings.setCallback(callback);
        ControllerUSB controller = ControllerUSB.getInstance();
        // Two setup calls with the same settings; the single DEVICE_NOT_FOUND below shows the
        // callback is still attached and receives the error exactly once.
        controller.setup(settings);
        controller.setup(settings);
        controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
        assertEquals(Arrays.asList(ResponseCodes2.USB_CONNECT_DEVICE_NOT_FOUND), callback.errors);
    }

    /** A tap (no card seated) is reported as an approved EMV read with its tags; then the transaction is stopped. */
    @Test
    public void tapIsReportedAsApprovedEmvRead() {
        // A single zero byte for "6014" means no card seated, as IDTechManagerTest shows, so the
        // controller takes the contactless path; the "0240" reply carries the tags, among them the
        // 5A value checked below.
        SimulatedReader reader = new SimulatedReader().answer("6014", 0x00, new byte[] { 0x00 })
                .answer("0240", 0x00, SimulatedReader.bytes("01" + "9F0206000000000100" + "5A084111111111111111"));
        ControllerUSB controller = connect(reader);
        StartTransactionParams params = new StartTransactionParams();
        params.setAmount(1.00);
        params.setTimeout(30);
        // These tags must reach the reader inside the "0240" request: the check below looks for
        // DFEE1A, then 04 (the four bytes of 9F3501FF), then the bytes themselves.
        params.setTags("9F3501FF");
        controller.startTransaction(params);
        // The read is reported asynchronously; wait until the first EmvData arrives.
        waitFor(() -> !callback.emv.isEmpty());
        assertTrue(controller.isDeviceStartTransaction());
        assertTrue(SimulatedReader.hex(reader.lastReceived("0240").data).contains("DFEE1A049F3501FF"));
        EmvData read = callback.emv.get(0);
        assertEquals(EmvDataResult.APPROVED.getValue(), read.getResult());
        assertEquals(CardType.CONTACTLESS.getValue(), read.getCardType());
        assertEquals("4111111111111111", Common.bytesToHex(read.getUnencryptedTags().get("5A")));
        assertTrue(callback.log.contains("start"));

        // The stop report is checked straight after the call, without waiting.
        controller.stopTransaction();
        assertTrue(callback.log.contains("stop"));
    }

    /** A swipe during an MSR transaction is reported as MsrData. */
    @Test
    public void swipeIsReportedAsMsrRead() {
        // swipeBody builds the reader's swipe reply around this track 2 string; the controller
        // must hand it back unchanged in MsrData.
        SimulatedReader reader = new SimulatedReader()
                .answer("0240", 0x00, swipeBody(";4111111111111111=25121010000000000000?"));
        ControllerUSB controller = connect(reader);
        StartTransactionParams params = new StartTransactionParams();
        params.setTimeout(30);
        // Selects the swipe path, so the read comes back as MsrData rather than EmvData.
        params.setStartTransactionMethod(StartTransactionMethod.MSR_STARTTRANSACTION);
        controller.startTransaction(params);
        waitFor(() -> !callback.msr.isEmpty());
        MsrData read = callback.msr.get(0);
        assertEquals(MsrDataEvent.MSR_CARD_DATA, read.getEvent());
        assertEquals(CaptureEncodeType.CAPTURE_ENCODE_TYPE_ISOABA, read.getCaptureEncodeType());
        assertEquals(";4111111111111111=25121010000000000000?", read.getTrack2());
    }

    /**
     * The battery level the reader reports, and its band: LOW below 192, NORMAL 192..210, FULL
     * above 210; no reading is UNKNOWN.
     */
    @Test
    public void batteryLevelComesFromTheReader() {
        // 0xC8 is 200, inside the NORMAL band 192..210.
        SimulatedReader reader = new SimulatedReader().answer("F002", 0x00, new byte[] { (byte) 0xC8 });
        ControllerUSB controller = connect(reader);
        BatteryStatusCommand battery = controller.getBatteryStatus();
        assertEquals(ResponseCodes2.BATTERY_STATUS_SUCCESS, battery.getResponseCode());
        assertEquals(200, battery.getBatteryLevel());
        assertEquals(BatteryStatus.NORMAL, battery.getBatteryStatus());
        assertTrue(reader.lastReceived("F002") != null);

        // Paired by index: 191 is the highest LOW, 192 and 210 are the NORMAL edges, 211 the
        // lowest FULL.
        int[] levels = { 191, 192, 210, 211 };
        BatteryStatus[] bands = { BatteryStatus.LOW, BatteryStatus.NORMAL, BatteryStatus.NORMAL, BatteryStatus.FULL };
        for (int i = 0; i < levels.length; i++) {
            // Replaces the canned answer; the bands can only change if the controller asks the
            // reader again on every call rather than reusing the first reading.
            reader.answer("F002", 0x00, new byte[] { (byte) levels[i] });
            assertEquals(bands[i], controller.getBatteryStatus().getBatteryStatus());
        }
        // A non-zero status with no data counts as no reading, which gives UNKNOWN.
        reader.answer("F002", 0x01, null);
        assertEquals(BatteryStatus.UNKNOWN, controller.getBatteryStatus().getBatteryStatus());
    }

    /** Battery level errors: no device, not connected, SDK busy. */
    @Test
    public void batteryErrors() {
        // No device instance at all fails before any command is sent.
        assertEquals(ResponseCodes2.BATTERY_STATUS_NO_DEVICE_INSTANCE_CANNOT_CALL_METHOD, BatteryStatusCommand.get(null).getResponseCode());
        ControllerUSB controller = setup();
        // No reader attached, so this connect fails and the controller stays unconnected.
        controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
        assertEquals(ResponseCodes2.BATTERY_STATUS_NOT_CONNECTED, controller.getBatteryStatus().getResponseCode());
        // isCommandRunning is static SDK state; while it is set the call reports SDK_BUSY even
        // though the controller is also unconnected, so the busy check comes first. The finally
        // block clears it so later tests are not blocked.
        IDT_Device.isCommandRunning = true;
        try {
            assertEquals(ResponseCodes2.BATTERY_STATUS_SDK_BUSY, controller.getBatteryStatus().getResponseCode());
        } finally {
            IDT_Device.isCommandRunning = false;
        }
    }

    /**
     * A minimal SDK result with an empty, non-null tag map, so the controller has a map to read.
     */
    private static IDTEMVData emv(int result, int cardType) {
        IDTEMVData d = new IDTEMVData();
        d.result = result;
        d.cardType = (byte) cardType;
        d.unencryptedTags = new HashMap<String, byte[]>();
        return d;
    }

    /**
     * Just the result codes, in delivery order, for comparing with expected lists.
     */
    private List<Integer> emvResults() {
        List<Integer> r = new ArrayList<Integer>();
        for (EmvData d : callback.emv) {
            r.add(d.getResult());
        }
        return r;
    }

    /** What each SDK EMV result becomes for the application; a contact GO_ONLINE is completed with the reader first. */
    @Test
    public void emvResultsAreNormalised() {
        SimulatedReader reader = new SimulatedReader();
        connect(reader);
        OnReceiverListener sdk = IDT_VP3300.getSDKInstance().m_recListener;
        // A contact GO_ONLINE (card type 0) is not reported; instead the controller sends a
        // completion to the reader as "6012", whose exact bytes are checked below.
        sdk.emvTransactionData(emv(EmvDataResult.GO_ONLINE.getValue(), 0));
        assertTrue(callback.emv.isEmpty());
        assertEquals("018A025A33910A11223344556677883030", SimulatedReader.hex(reader.lastReceived("6012").data));
        // The SDK's DECLINED after that completion reaches the application as APPROVED.
        sdk.emvTransactionData(emv(EmvDataResult.DECLINED.getValue(), 0));
        assertEquals(Arrays.asList(EmvDataResult.APPROVED.getValue()), emvResults());

        callback.emv.clear();
        // Seven inputs, including null, give six reports, so one of them is expected to produce no
        // report at all.
        sdk.emvTransactionData(null);
        sdk.emvTransactionData(emv(0xEE0A, 0));
        sdk.emvTransactionData(emv(EmvDataResult.APP_NO_MATCHING.getValue(), 0));
        sdk.emvTransactionData(emv(EmvDataResult.MSR_CARD_ERROR.getValue(), 0));
        sdk.emvTransactionData(emv(EmvDataResult.TRANSACTION_CANCELED.getValue(), 0));
        sdk.emvTransactionData(emv(EmvDataResult.NO_RESPONSE.getValue(), 1));
        // This contact DECLINED has no GO_ONLINE before it, so unlike the one above it stays
        // DECLINED.
        sdk.emvTransactionData(emv(EmvDataResult.DECLINED.getValue(), 0));
        assertEquals(Arrays.asList(EmvDataResult.NO_RESPONSE.getValue(), EmvDataResult.CHIP_ERROR.getValue(),
                EmvDataResult.CHIP_ERROR.getValue(), EmvDataResult.SWIPE_NON_ICC.getValue(), EmvDataResult.APPROVED.getValue(),
                EmvDataResult.DECLINED.getValue()), emvResults());

    }

    /** What each SDK timeout/error code and display prompt becomes for the application. */
    @Test
    public void sdkCodesAreMappedToResponseCodes() {
        ControllerUSB controller = setup();
        // No reader is attached, so this connect fails; clearing the log removes that error so the
        // entries below line up with the SDK calls.
        controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
        callback.log.clear();
        OnReceiverListener sdk = IDT_VP3300.getSDKInstance().m_recListener;
        // One entry per call, in order: 0xEEA3 gives inserted, 23 the connect timeout, 24 the
        // swipe timeout, 0xEE60 the swipe error, 10 the failed or NACK read, 0xEEA0
        // MSR_SWIPE_STARTED, and the unlisted 4711 UNKNOWN.
        sdk.timeout(0xEEA3);
        sdk.timeout(23);
        sdk.timeout(24);
        sdk.timeout(0xEE60);
        sdk.timeout(10);
        sdk.timeout(0xEEA0);
        sdk.timeout(4711);
        // Only the single-line prompt becomes a read error; the two-line prompt adds nothing,
        // which leaves eight entries.
        sdk.lcdDisplay(0, new String[] { "USE CHIP READER" }, 0);
        sdk.lcdDisplay(0, new String[] { "USE CHIP READER", "PLEASE" }, 0);
        assertEquals(Arrays.asList("inserted", "connectError CONNECT_DEVICE_TIMEOUT", "readError CARD_READING_MSR_SWIPE_TIMEOUT",
                "readError CARD_READING_MSR_SWIPE_ERROR", "readError CARD_READING_MSR_FAILED_OR_NACK", "error2 MSR_SWIPE_STARTED",
                "error2 UNKNOWN", "readError CARD_READING_SWIPE_SAYS_USE_CHIP_READER"), callback.log);

        StartTransactionParams ctls = new StartTransactionParams();
        ctls.setStartTransactionMethod(StartTransactionMethod.CTLS_STARTTRANSACTION);
        // Still unconnected, so starting fails (log index 8), yet the requested contactless method
        // is kept: the same 0xEEA3 that gave "inserted" now reports
        // CARD_INSERTED_WHEN_CTLS_SWIPE_REQUESTED (index 9).
        controller.startTransaction(ctls);
        sdk.timeout(0xEEA3);
        assertEquals(Arrays.asList("startError START_TRANSACTION_NOT_CONNECTED",
                "readError CARD_READING_CARD_INSERTED_WHEN_CTLS_SWIPE_REQUESTED"), callback.log.subList(8, 10));
    }

    /** Start and stop without a reader. */
    @Test
    public void startAndStopWithoutReaderAreErrors() {
        ControllerUSB controller = setup();
        // With no reader, start and stop each report their generic error through the callback
        // rather than throwing.
        controller.startTransaction(new StartTransactionParams());
        controller.stopTransaction();
        assertEquals(Arrays.asList(ResponseCodes2.START_TRANSACTION_ERROR, ResponseCodes2.STOP_TRANSACTION_ERROR), callback.errors);
    }

    /** With logging off the controller writes nothing to logcat; with it on it does. */
    @Test
    public void loggingSwitch() {
        ControllerUSB controller = setup();
        try {
            // Logging is a switch on the singleton; the finally block turns it back on so no later
            // test depends on destroy resetting it.
            controller.setEnableLogging(false);
            ShadowLog.clear();
            controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
            assertTrue(ShadowLog.getLogsForTag("Jaltefen_IDTECH_Library").isEmpty());
            controller.setEnableLogging(true);
            controller.connectUSB(ControllerUSBSupportedDevice.VP3300_BT_USB);
            // The first message under the library tag once logging is on must be the connect
            // entry.
            assertEquals("connectUSB: start", ShadowLog.getLogsForTag("Jaltefen_IDTECH_Library").get(0).msg);
        } finally {
            controller.setEnableLogging(true);
        }
    }

    /** What the controller reported to the application. */
    public static class Callback implements IDTDeviceCallback2 {
        /**
         * Copy-on-write lists, because reports can arrive on other threads while the test thread
         * reads these lists in waitFor.
         */
        final List<String> log = new CopyOnWriteArrayList<String>();
        final List<ConnectionState2> states = new CopyOnWriteArrayList<ConnectionState2>();
        final List<ResponseCodes2> errors = new CopyOnWriteArrayList<ResponseCodes2>();
        final List<EmvData> emv = new CopyOnWriteArrayList<EmvData>();
        final List<MsrData> msr = new CopyOnWriteArrayList<MsrData>();

        /**
         * Every report also adds a short text entry, so log keeps the combined order across all
         * kinds of report.
         */
        private void add(String s) { log.add(s); }
        @Override public void Device_OnConnectionResponse2(ConnectionState2 s) { states.add(s); add("state " + s); }
        @Override public void Device_CardInserted2() { add("inserted"); }
        @Override public void Device_OnErrorCode2(ErrorCode2 e) { add("error2 " + e); }
        /**
         * Error reports go into both errors and log, so error assertions can ignore states and
         * other events.
         */
        @Override public void Connect_OnConnectError(ResponseCodes2 e) { errors.add(e); add("connectError " + e); }
        @Override public void Connect_OnAttachDeviceName(String n) { add("attach"); }
        @Override public void Connect_OnDetachDeviceName() { add("detach"); }
        @Override public void Transaction_OnTransactionStarting() { add("starting"); }
        @Override public void Transaction_OnTransactionStopping() { add("stopping"); }
        @Override public void Transaction_OnTransactionStart2() { add("start"); }
        @Override public void Transaction_OnTransactionStartError(ResponseCodes2 e) { errors.add(e); add("startError " + e); }
        @Override public void Transaction_OnTransactionStop() { add("stop"); }
        @Override public void Transaction_OnTransactionStopError(ResponseCodes2 e) { errors.add(e); add("stopError " + e); }
        @Override public void Transaction_OnMsrCardRead2(MsrData d) { msr.add(d); add("msr"); }
        @Override public void Transaction_OnEmvCardRead2(EmvData d) { emv.add(d); add("emv " + d.getResult()); }
        @Override public void CardReading_Error(ResponseCodes2 e) { errors.add(e); add("readError " + e); }
    }
}
