/*
 * Connects an Android app to a Bluetooth LE card reader through the reader SDK and turns the SDK's
 * events into ConnectionCallback2 and IDTDeviceCallback2 events for one external callback. setup
 * takes over the callback slot in Settings2 and creates the SDK object. connectWithAddress and
 * connectWithName pick a bonded device, and connectWithDevice starts the SDK listener on a worker
 * thread under a timeout timer. The reader's replies come back through onReceiverListener, which
 * converts swipe data, EMV results, raw traffic and timeouts into callbacks. Shared state includes
 * the single static instance, the SDK object, the in-progress EmvData and the transCompleted flag,
 * so setup must run before any connect or transaction call.
 */
package com.ralridex.tbd.lib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralridex.tbd.lib.commands.BatteryStatusCommand;
import com.ralridex.tbd.lib.common.ConnectionCallback2;
import com.ralridex.tbd.lib.common.EmvData;
import com.ralridex.tbd.lib.common.IDTDeviceCallback2;
import com.ralridex.tbd.lib.common.MsrData;
import com.ralridex.tbd.lib.common.Settings2;
import com.ralridex.tbd.lib.common.enums.CaptureEncodeType;
import com.ralridex.tbd.lib.common.enums.CaptureEncryptType;
import com.ralridex.tbd.lib.common.enums.CardType;
import com.ralridex.tbd.lib.common.enums.ConnectionState2;
import com.ralridex.tbd.lib.common.enums.EmvDataResult;
import com.ralridex.tbd.lib.common.enums.MsrDataEvent;
import com.ralridex.tbd.lib.common.enums.ResponseCodes2;
import com.ralridex.tbd.lib.log.ILogger;
import com.ralridex.tbd.lib.log.Logger;
import com.ralridex.tbd.lib.params.StartTransactionParams;
import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerPINRequest;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.bluetooth.BluetoothLEController;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Bluetooth controller for the VP3300 reader: wraps the SDK calls with logging
 * and forwards the SDK events to the external callback.
 */
public final class ControllerBluetooth implements ConnectionCallback2, ILogger, IDTDeviceCallback2 {

    /**
     * Replaced on every connectWithDevice call; the previous pool is shut down first, so at most
     * one registerListen task belongs to the current attempt.
     */
    private ThreadPoolExecutor mPool;

    /**
     * Hex prefix of every raw frame matched in tryHandleConnectCommands and dataInOutMonitor.
     * Matching is plain string equality or startsWith on the text from Common.bytesToHex, so the
     * case and format of that text must agree with these literals.
     */
    private static final String CMD_HEADER_HEX = "5669564F746563683200";

    /**
     * Receives every forwarded event. It is taken from Settings2 in setup and cleared in destroy;
     * while it is null, events are dropped without notice.
     */
    private IDTDeviceCallback2 externalCallback;

    /**
     * This forwarder and the ones below pass the event to externalCallback when one is set.
     * Internal code calls them as well as the SDK listener, so errors this class detects itself
     * reach the app by the same path.
     */
    @Override
    public void Device_OnConnectionResponse2(final ConnectionState2 connectionState) {
        if (this.externalCallback != null){
            this.externalCallback.Device_OnConnectionResponse2(connectionState);
        }
    }

    /**
     * Raised from the listener's timeout handler when the SDK reports code 61091.
     */
    @Override
    public void Device_CardInserted2(){
        if (this.externalCallback != null){
            this.externalCallback.Device_CardInserted2();
        }
    }

    /**
     * Receives the ErrorCode2 that the timeout handler resolves for codes it has no specific
     * mapping for.
     */
    @Override
    public void Device_OnErrorCode2(final ErrorCode2 errorCodes){
        if (this.externalCallback != null){
            this.externalCallback.Device_OnErrorCode2(errorCodes);
        }
    }

    /**
     * Validation failures in the connect methods and the connect timer's expiry arrive here, as
     * well as SDK connect timeouts (code 23).
     */
    @Override
    public void Connect_OnConnectError(final ResponseCodes2 errorCodes) {
        if (this.externalCallback != null){
            this.externalCallback.Connect_OnConnectError(errorCodes);
        }
    }

    /**
     * Raised by beforeScanSetDevice when a device is chosen for connection; the name passed is
     * whatever BluetoothDevice.getName returned.
     */
    @Override
    public void Connect_OnAttachDeviceName(final String deviceName){
        if (this.externalCallback != null){
            this.externalCallback.Connect_OnAttachDeviceName(deviceName);
        }
    }

    /**
     * Raised by every beforeScanSetDevice(null), so each disconnect() and each address or name
     * change fires it, even when no device was attached.
     */
    @Override
    public void Connect_OnDetachDeviceName(){
        if (this.externalCallback != null){
            this.externalCallback.Connect_OnDetachDeviceName();
        }
    }

    /**
     * Fired from dataInOutMonitor when the exact start-transaction frame goes to the reader, which
     * can be before startTransaction returns.
     */
    @Override
    public void Transaction_OnTransactionStarting(){
        if (this.externalCallback != null){
            this.externalCallback.Transaction_OnTransactionStarting();
        }
    }

    /**
     * Fired from dataInOutMonitor for an outgoing stop frame, unless disconnect() has set
     * suppressTransactionStopCmdNotification.
     */
    @Override
    public void Transaction_OnTransactionStopping(){
        if (this.externalCallback != null){
            this.externalCallback.Transaction_OnTransactionStopping();
        }
    }

    /**
     * Called by startTransaction when the SDK returns 0 or 61027.
     */
    @Override
    public void Transaction_OnTransactionStart2(){
        if (this.externalCallback != null){
            this.externalCallback.Transaction_OnTransactionStart2();
        }
    }

    /**
     * Reached from startTransaction failures, from a reader timeout frame seen in
     * dataInOutMonitor, and from timeout code 24 when no swipe is pending.
     */
    @Override
    public void Transaction_OnTransactionStartError(final ResponseCodes2 errorCodes){
        if (this.externalCallback != null){
            this.externalCallback.Transaction_OnTransactionStartError(errorCodes);
        }
    }

    /**
     * Card read errors come from swipe conversion exceptions, the use-chip LCD prompt and several
     * timeout codes.
     */
    @Override
    public void CardReading_Error(final ResponseCodes2 errorCode){
        if (this.externalCallback != null){
            this.externalCallback.CardReading_Error(errorCode);
        }
    }

    /**
     * Called only by stopTransaction when the SDK cancel call returns 0.
     */
    @Override
    public void Transaction_OnTransactionStop(){
        if (this.externalCallback != null){
            this.externalCallback.Transaction_OnTransactionStop();
        }
    }

    @Override
    public void Transaction_OnTransactionStopError(final ResponseCodes2 errorCodes){
        if (this.externalCallback != null){
            this.externalCallback.Transaction_OnTransactionStopError(errorCodes);
        }
    }

    /**
     * Unlike the other forwarders, this one logs whether the swipe data was actually delivered,
     * which helps trace lost swipes when no callback is set.
     */
    @Override
    public void Transaction_OnMsrCardRead2(final MsrData cardData){

        this.msrLog("Attempt to publish to Transaction_OnMsrCardRead2...");
        if (this.externalCallback != null){
            this.externalCallback.Transaction_OnMsrCardRead2(cardData);
            this.msrLog("Attempt to publish to Transaction_OnMsrCardRead2 - success!");
        }
        else {
            this.msrLog("Attempt to publish to Transaction_OnMsrCardRead2 - failed, no external callback...");
        }
    }

    @Override
    public void Transaction_OnEmvCardRead2(final EmvData emvData){
        if (this.externalCallback != null){
            this.externalCallback.Transaction_OnEmvCardRead2(emvData);
        }
    }

    /**
     * SDK object created by initializeVP3300 and nulled by releaseVP3300. Most methods check it
     * for null and do nothing or report an error. The static IDT_VP3300 calls (getIDT_Device,
     * getSDKInstance, emv_allowFallback) act on the SDK's shared state, not on this field.
     */
    private IDT_VP3300 idt_vp3300;

    /**
     * Reads the name that beforeScanSetDevice stored in Common. It is the device chosen for
     * connection, not proof of a live link, and it is null after any disconnect.
     */
    public String GetCurrentBLEDevice() {

        return Common.getBLEDeviceName();
    }

    /**
     * Lazily created single instance. destroy sets it back to null, so a later getInstance returns
     * a new object with no settings, and setup must be called again before use.
     */
    private static ControllerBluetooth instance = null;
    public static ControllerBluetooth getInstance(){
        if (instance == null){
            instance = new ControllerBluetooth();
        }
        return instance;
    }

    /**
     * Marks a contact transaction that was already turned into APPROVED (START_TRANS_SUCCESS or
     * GO_ONLINE), so a later DECLINED for it is also reported as APPROVED. startTransaction clears
     * it, and so does the final publish in emvTransactionData.
     */
    private boolean transCompleted;
    /**
     * Collects one transaction's EMV result over several emvTransactionData calls.
     * startTransaction replaces it, and the final publish sets it to null.
     */
    private EmvData emvDataResult;
    /**
     * True from the moment a device is chosen in beforeScanSetDevice until it is cleared. It
     * tracks the chosen device, not an actual Bluetooth scan.
     */
    private boolean isScanning;

    private Settings2 settings;
    /**
     * The callback is read before setCallback(this), or the app's callback would be lost. The !=
     * this check keeps a second setup with the same Settings2 from making this object its own
     * external callback, which would recurse on every forwarded event. settings must be assigned
     * before initializeVP3300, which reads its context.
     */
    public void setup(final Settings2 settings2){
        this.log("Setup: start");

        this.settings = settings2;
        if (this.settings.getCallback() != this) {
            this.externalCallback = this.settings.getCallback();
        }
        this.settings.setCallback(this);
        this.log("Setup: calling initializeSDK");

        this.initializeVP3300();
        this.log("Setup: end");
    }

    /**
     * externalCallback is cleared first, so the detach event and any others raised while
     * disconnecting are not delivered. disconnect runs before releaseVP3300 because it needs the
     * SDK object to cancel and drop the BLE link. The singleton is cleared last, so getInstance
     * then builds a fresh object.
     */
    public void destroy(){
        this.log("Destroy: start");

        this.log("Destroy: nullifying external callback");
        this.externalCallback = null;

        if (this.settings != null){
            this.log("Destroy: calling setCallback(null)");
            this.settings.setCallback(null);
        }
        else {
            this.log("Destroy: not calling setCallback - settings are null");
        }
        this.settings = null;

        this.log("Destroy: calling disconnect");

        this.disconnect();

        this.log("Destroy: calling releaseSDK...");

        this.releaseVP3300();

        ControllerBluetooth.instance = null;

        this.log("Destroy: end");
    }

    /**
     * Always releases any existing SDK object first, so only one listener registration exists. The
     * Looper checks only log; creation goes ahead on any thread.
     */
    private void initializeVP3300()
    {
        this.log("initializeSDK: start");

        this.releaseVP3300();

        // Log if it seems like we're on the wrong thread to initialize
        // the SDK!
        final Looper currentLooper = Looper.myLooper();
        final Looper mainLooper = Looper.getMainLooper();
        // A thread with no Looper cannot be the main thread, so both branches log the same
        // warning.
        if (currentLooper == null) {
            this.log("------------------------------------------------------------");
            this.log("------------------------------------------------------------");
            this.log("-------------------      ERROR       -----------------------");
            this.log("------------------------------------------------------------");
            this.log("-------------------  NOT ON MAIN THREAD    -----------------");
            this.log("------------------------------------------------------------");
        }
        else if (currentLooper != mainLooper) {
            this.log("------------------------------------------------------------");
            this.log("------------------------------------------------------------");
            this.log("-------------------      ERROR       -----------------------");
            this.log("------------------------------------------------------------");
            this.log("-------------------  NOT ON MAIN THREAD    -----------------");
            this.log("------------------------------------------------------------");
        }

        // The SDK gets this class's two listeners, so every reader event flows back through
        // onReceiverListener. settings must be non-null here.
        this.idt_vp3300 = new IDT_VP3300(this.onReceiverListener, this.onReceiverListenerPINRequest, this.settings.getContext());
        this.idt_vp3300.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);

        // Both chip-reader switches go through the SDK's static device accessor, right after the
        // object is created and its device type is set.
        IDT_VP3300.getIDT_Device().icc_enable(false);
        IDT_VP3300.getIDT_Device().icc_enableNotification(false);

        this.log("initializeSDK: end");
    }

    /**
     * unregisterListen comes before release, and the field is nulled afterwards so later null
     * checks see no SDK. A second call only logs.
     */
    private void releaseVP3300()
    {
        if (this.idt_vp3300 != null) {
            this.log("ReleaseSDK: calling unregisterListen");
            this.idt_vp3300.unregisterListen();
            this.log("ReleaseSDK: calling release");
            this.idt_vp3300.release();
            this.idt_vp3300 = null;
        }
        else {
            this.log("ReleaseSDK: no-op, instance is null");
        }
    }

    /**
     * A null or empty address reports CONNECT_INVALID_ADDRESS and stops. If the SDK already holds
     * a different BLE address, the chosen device is cleared and the old link dropped first. The
     * bonded-device lookup runs even when the same address is already connected; the no-op log
     * covers only the disconnect step.
     */
    public void connectWithAddress(final String address) {

        if ((address == null) || (address.isEmpty())) {
            this.Connect_OnConnectError(ResponseCodes2.CONNECT_INVALID_ADDRESS);
        }
        else {

            // getSDKInstance is null before any SDK object exists; then the address check is
            // skipped and the lookup runs directly.
            final IDT_Device idt_device = IDT_VP3300.getSDKInstance();

            if (idt_device != null) {

                final String currentAddress = IDT_VP3300.getSDKInstance().getBTLEDeviceAddress();

                this.log(String.format("connectWithAddress - (%s) from (IDT_VP3300.getSDKInstance().getBTLEDeviceAddress())", currentAddress));

                if (currentAddress == null) {
                    this.log("connectWithAddress - no existing connected device");
                }
                else if (currentAddress.equals(address) == false) {
                    this.log(String.format("connectWithAddress - address change - disconnecting from '%s' to connect to '%s'", currentAddress, address));
                    this.beforeScanSetDevice(null);
                    if (this.idt_vp3300 != null){
                        this.idt_vp3300.device_disconnectBLE();
                    }
                }
                else {
                    this.log("connectWithAddress - no-op - same device already connected");
                }
            }

            // The filter uses case-sensitive String.equals, so an address given in another letter
            // case finds no device and ends in CONNECT_DEVICE_NOT_FOUND.
            this.executeConnectWith(d -> d.getAddress() != null && address.equals(d.getAddress()));
        }
    }

    /**
     * Mirrors connectWithAddress but compares device names. It also checks the BLUETOOTH_CONNECT
     * permission before any call that reads bonded devices or their names, and reports
     * CONNECT_BLUETOOTH_PERMISSION_NOT_GRANTED if the permission is missing.
     */
    public void connectWithName(final String name){

        if (name == null || name.isEmpty()) {
            this.Connect_OnConnectError(ResponseCodes2.CONNECT_INVALID_NAME);
        }
        else {

            if (this.settings.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                this.Connect_OnConnectError(ResponseCodes2.CONNECT_BLUETOOTH_PERMISSION_NOT_GRANTED);
                return;
            }

            // The current name comes from the value beforeScanSetDevice stored in Common, not from
            // a query to the reader.
            final String deviceName = Common.getBLEDeviceName();

            if (deviceName == null || deviceName.isEmpty()) {
                this.log("connectWithName - no existing connected device");
            }
            else if (!deviceName.equals(name)){
                this.log(String.format("connectWithName - name change - disconnecting from '%s' to connect to '%s'", deviceName, name));
                this.beforeScanSetDevice(null);
                if (this.idt_vp3300 != null) {
                    this.idt_vp3300.device_disconnectBLE();
                }
            }
            else {
                this.log("connectWithName - no-op - same device already connected");
            }

            // Exact, case-sensitive name match. If several bonded devices share the name, the
            // first one in the bonded set's iteration order is used.
            this.executeConnectWith(d -> name.equals(d.getName()));


        }
    }

    /**
     * Predicate that picks the target from the bonded devices, so the address and name paths can
     * share executeConnectWith.
     */
    private interface IBluetoothDeviceFilter{
        boolean check(final BluetoothDevice device);
    }

    /**
     * Only devices already bonded in Android are searched; nothing is discovered. A missing
     * adapter and a disabled adapter both report CONNECT_BLUETOOTH_OFF, a failed match reports
     * CONNECT_DEVICE_NOT_FOUND, and the first match goes on to connectWithDevice. settings must be
     * non-null.
     */
    private void executeConnectWith(final IBluetoothDeviceFilter hasDevice){
        final BluetoothManager blueMan = (BluetoothManager) this.settings.getContext().getSystemService(Context.BLUETOOTH_SERVICE);

        final BluetoothAdapter adapter = blueMan.getAdapter();

        if (adapter != null && adapter.isEnabled()){

            // find the bonded device
            BluetoothDevice bluetoothDevice = null;
            final Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

            for (final BluetoothDevice d : bondedDevices) {
                if (hasDevice.check(d)){
                    bluetoothDevice = d;
                    break;
                }
            }

            if (bluetoothDevice==null){
                this.Connect_OnConnectError(ResponseCodes2.CONNECT_DEVICE_NOT_FOUND);
            }
            else {
                // The bond state is read again on the matched device; a state other than
                // BOND_BONDED reports CONNECT_DEVICE_FOUND_NOT_BONDED. connectWithDevice repeats
                // the same check.
                if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED){
                    this.Connect_OnConnectError(ResponseCodes2.CONNECT_DEVICE_FOUND_NOT_BONDED);
                }
                else {
                    this.connectWithDevice(bluetoothDevice);
                }
            }
        }
        else {
            this.Connect_OnConnectError(ResponseCodes2.CONNECT_BLUETOOTH_OFF);
        }
    }

    /**
     * Timeout timer for one connection attempt. It is cancelled when a connect frame goes to the
     * reader, when deviceConnected fires, or on disconnect.
     */
    private Timer stopConnectTimer;

    /**
     * Cancels and drops the timer. With no timer it does nothing, so callers may call it whenever
     * the attempt ends.
     */
    private void disposeConnectTimers(){
        if (this.stopConnectTimer != null){
            this.log("disposeConnectTimers..");
            try {
                this.stopConnectTimer.cancel();
            }
            catch (NullPointerException e){
                // Ignore
            }
            this.stopConnectTimer = null;
        }
    }

    public boolean IsScanning(){
        return this.isScanning;
    }

    /**
     * Stores the chosen device in the SDK's static holders (Common name and BluetoothLEController
     * device), which registerListen then connects to, and reports attach or detach. Passing null
     * clears both holders and isScanning.
     */
    private void beforeScanSetDevice(final BluetoothDevice device)
    {
        if (device == null) {
            this.isScanning = false;
            Common.setBLEDeviceName(null);
            BluetoothLEController.setBluetoothDevice(null);
            this.Connect_OnDetachDeviceName();
        }
        else {
            this.isScanning = true;
            Common.setBLEDeviceName(device.getName());
            BluetoothLEController.setBluetoothDevice(device);
            this.Connect_OnAttachDeviceName(device.getName());
        }
    }

    /**
     * Steps run in order: bond check, fresh worker pool, SDK object if missing, old timer cleared,
     * optional timeout timer, device attached, then registerListen on the worker. The outcome
     * arrives later through listener callbacks, not as a return value. An exception in these steps
     * is logged and the new pool discarded; no error callback is sent.
     */
    private void connectWithDevice(final BluetoothDevice device)
    {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            this.Connect_OnConnectError(ResponseCodes2.CONNECT_DEVICE_FOUND_NOT_BONDED);
            return;
        }

        if (this.mPool != null){
            // shutdownNow interrupts a registerListen from an earlier attempt that may still be
            // running.
            this.mPool.shutdownNow();
        }

        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
        this.mPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

        try {
            if (this.idt_vp3300 == null) {
                this.initializeVP3300();
            }

            this.disposeConnectTimers();

            // A timeout of zero or less disables the timer. For 15 seconds the delay is 15 * 1000L
            // = 15000 ms; the long literal keeps the product from overflowing int.
            if (this.settings.getBluetoothConnectTimeoutSeconds() > 0) {
                this.log("connect auto disconnect timer: setting up...");
                this.stopConnectTimer = new Timer();
                // The task runs on the Timer's own thread, so the error and detach callbacks it
                // raises arrive off the main thread.
                this.stopConnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // By the deadline a connected reader means nothing to do. Otherwise it
                        // detaches, reports CONNECT_TIMEOUT_DO_RETRY, and calls disconnect(),
                        // which also clears this timer.
                        if (ControllerBluetooth.this.IsConnected()) {
                            ControllerBluetooth.this.log("connect timed out - no-op (already connected)");
                        } else {
                            ControllerBluetooth.this.log("connect timed out - attempt to disconnect..");
                            if (ControllerBluetooth.this.idt_vp3300 != null) {
                                ControllerBluetooth.this.log("No 'connect' response, disconnecting...");
                                ControllerBluetooth.this.beforeScanSetDevice(null);
                                ControllerBluetooth.this.Connect_OnConnectError(ResponseCodes2.CONNECT_TIMEOUT_DO_RETRY);
                                ControllerBluetooth.this.disconnect();
                            }
                        }
                    }
                }, this.settings.getBluetoothConnectTimeoutSeconds() * 1000L);
            } else {
                this.log("connect auto disconnect timer - setup ignored!");
            }

            // The device must be stored before registerListen runs, because the SDK reads it from
            // BluetoothLEController.
            this.beforeScanSetDevice(device);

            // Start the actual connection
            this.mPool.submit(() -> {

                ControllerBluetooth.this.log("connect: starting 'registerListen'...");
                // Runs on the pool thread, and the field is read when the task runs, not when it
                // is submitted.
                ControllerBluetooth.this.idt_vp3300.registerListen();
            });

        } catch (final Exception ex) {
            // The log uses only the message; the stack trace is not recorded.
            ControllerBluetooth.this.log("connect: error: " + ex.getMessage());
            this.mPool.shutdownNow();
            this.mPool = null;
        }
    }

    /**
     * Only outgoing frames count. The exact connect frame is checked first and returns, so it is
     * reported once. Any other outgoing frame whose first hex digit after the header is 2 also
     * matches the prefix check. Both paths stop the timeout timer and report CONNECTING.
     */
    private void tryHandleConnectCommands(final boolean isToDevice, final String dataHex){
        // our job here is to report any CONNECT commands
        if (isToDevice == true) {

            // first attempt, fast
            final String full_connect_cmd = CMD_HEADER_HEX + "2C01000100380D";
            if (dataHex.equals(full_connect_cmd)) {
                disposeConnectTimers();
                this.log("Sending <full> CONNECT");
                this.Device_OnConnectionResponse2(ConnectionState2.CONNECTING);
                return;
            }

            // second attempt, just by data
            final String prefix_connect_cmd = CMD_HEADER_HEX + "2";
            if (dataHex.startsWith(prefix_connect_cmd)) {
                disposeConnectTimers();
                this.log("Sending <prefix> CONNECT");
                this.Device_OnConnectionResponse2(ConnectionState2.CONNECTING);
            }
        }
    }

    /**
     * The device is detached and the timer cleared even without an SDK object. With one, the
     * transaction is cancelled only if settings allow it, then the BLE link is dropped. The
     * suppress flag is set only while the cancel call runs, so the stop frame that cancel sends is
     * logged instead of reported as Transaction_OnTransactionStopping.
     */
    public void disconnect()
    {
        this.beforeScanSetDevice(null);

        this.log("disconnect: start");
        this.disposeConnectTimers();

        if (this.idt_vp3300 != null) {

            this.suppressTransactionStopCmdNotification = true;

            if (this.idt_vp3300 != null) {
                this.log("disconnect: attempt to cancel transaction...");

                // A null settings object, as after destroy, skips the cancel and only logs.
                if (this.settings != null && this.settings.getStopTransactionInDisconnect()){
                    this.log("disconnect: cancelling transaction!");
                    if (this.idt_vp3300 != null) {
                        this.idt_vp3300.device_cancelTransaction();
                    }
                }
                else {
                    this.log("disconnect: no-op (settings disabled transaction cancelling)");
                }
            }

            this.suppressTransactionStopCmdNotification = false;

            if (this.idt_vp3300 != null) {
                this.log("disconnect: disconnect ble: start");
                this.idt_vp3300.device_disconnectBLE();
            }
            else {
                this.log("disconnect: disconnect ble: no-op (vp3300 instance null)");
            }
        }
        else {
            this.log("disconnect: no-op (vp3300 instance null)");
        }
    }

    /**
     * Without an SDK object it reports START_TRANSACTION_NOT_CONNECTED and does nothing else.
     * Otherwise it resets transCompleted, sets fallback and auto-authenticate on the SDK,
     * optionally wraps extra tags, starts the transaction, creates a fresh emvDataResult whatever
     * the outcome, and maps the return code to a callback.
     */
    public void startTransaction(final StartTransactionParams params)
    {
        if (this.idt_vp3300 == null) {
            this.log(String.format("No object instance for type: %s ", IDT_VP3300.class.getCanonicalName()));
            this.Transaction_OnTransactionStartError(ResponseCodes2.START_TRANSACTION_NOT_CONNECTED);
        }
        else {
            this.transCompleted = false;

            IDT_VP3300.emv_allowFallback(params.isFallbackAllowed());
            IDT_VP3300.emv_setAutoAuthenticateTransaction(true);

            byte[] emvData = null;

            // getTags must not be null; an empty string sends no extra data, so null is passed to
            // the SDK.
            if (params.getTags().isEmpty() == false){
                // Wraps the tags as one TLV item: three tag bytes, one length byte, then the data.
                // For getTags "9F0201" the data is 3 bytes, so the buffer is 4 + 3 = 7 bytes: the
                // tag, 0x03, and the three bytes. The length cast keeps only the low eight bits,
                // so 256 bytes of data gives a length byte of 0x00.
                byte[]tagB = Common.base16Decode("DFEE1A");
                byte[]dataIn = Common.base16Decode(params.getTags());

                byte size = (byte) (dataIn.length);

                ByteBuffer buff = ByteBuffer.allocate(4+dataIn.length);
                buff.put(tagB);
                buff.put(size);
                buff.put(dataIn);
                emvData = buff.array();
            }

            int r = this.idt_vp3300.device_startTransaction(params.getAmount(), params.getOtherAmount(), params.getType().getValue(), params.getTimeout(), emvData, false);

            // Replaced after the start call returns, so any EMV result delivered before this line
            // ends up in an object that is then discarded.
            this.emvDataResult = new EmvData();

            // Both 0 and 61027 count as a successful start.
            if (r == 61027 || r == 0) {
                this.Transaction_OnTransactionStart2();
            }
            else {
                ResponseCodes2 error = ResponseCodes2.START_TRANSACTION_ERROR;

                // Known codes map to specific errors; every other code keeps
                // START_TRANSACTION_ERROR and may add a log line. For example, r = 3 reports
                // START_TRANSACTION_REQUEST_TO_DEVICE_TIMEDOUT, while r = 21 logs "no response"
                // and still reports the generic error.
                switch (r) {
                    case 19:
                    case 21775:
                    case 29696:
                    case 53764:
                    case 60933:
                        error = ResponseCodes2.START_TRANSACTION_SDKBUSY;
                        break;
                    case 3:
                        error = ResponseCodes2.START_TRANSACTION_REQUEST_TO_DEVICE_TIMEDOUT;
                        break;
                    case 1:
                        error = ResponseCodes2.START_TRANSACTION_NOT_CONNECTED;
                        break;
                    default:
                        this.log(String.format("startTransaction default ErrorCode: %s", r));

                        if (r == 21) {
                            this.log("startTransaction: no response from device");
                        }
                        if (r == 27392) {
                            this.log("startTransaction: invalid parameter");
                        }
                        if (r == 9) {
                            this.log("startTransaction: underlying SDK threw an exception");
                        }

                        if (r == 20) {

                            this.log(String.format("startTransaction error: %s received 'not supported' error while operating VP3300. This should <never> happen.", ControllerBluetooth.class.getCanonicalName()));
                       }
                        if (r == 27137) {
                            this.log("startTransaction error: isAutoPollOn turned off, isPassthroughModeOn turned off");
                        }
                        if (r == 61024) {
                            this.log("startTransaction error: ctls_startTransaction > IDT_Device.activateTransaction");
                        }
                        break;
                }

                this.Transaction_OnTransactionStartError(error);
            }
        }
    }

    /**
     * Nothing suppresses the stop frame here, so the app may get Transaction_OnTransactionStopping
     * from dataInOutMonitor before the Stop or StopError result. Return 1 maps to
     * STOP_TRANSACTION_NOT_CONNECTED, and any other non-zero value to STOP_TRANSACTION_ERROR.
     */
    public void stopTransaction()
    {
        if (this.idt_vp3300 == null){
            this.log(String.format("No object instance for type: %s ", IDT_VP3300.class.getCanonicalName()));
            this.Transaction_OnTransactionStopError(ResponseCodes2.STOP_TRANSACTION_ERROR);
        }
        else {
            int r = this.idt_vp3300.device_cancelTransaction();
            if (r == 0) {
                this.Transaction_OnTransactionStop();
            } else {
                ResponseCodes2 error;
                error = ResponseCodes2.STOP_TRANSACTION_ERROR;
                switch (r) {
                    case 1:
                        error = ResponseCodes2.STOP_TRANSACTION_NOT_CONNECTED;
                        break;
                    default:
                        break;
                }
                this.Transaction_OnTransactionStopError(error);
            }
        }
    }

    /**
     * Returns false when there is no SDK object or when the SDK call throws. The connect timeout
     * task uses this to decide whether to give up.
     */
    public boolean IsConnected(){
        try {

            if  (this.idt_vp3300 == null){
                return false;
            }
            else {
                return this.idt_vp3300.device_isConnected();
            }
        } catch (Exception error) {
            this.log("IsConnected error: " + error.getMessage());
        }
        return false;
    }

    /**
     * Connection events from the ConnectionCallback2 side go through the same forwarder as the
     * SDK's own connection events.
     */
    @Override
    public void Connection_OnConnectionResponse(final ConnectionState2 connectionState) {
        this.Device_OnConnectionResponse2(connectionState);
    }

    /**
     * Set only inside disconnect() and read by dataInOutMonitor to hide the stop frame that
     * disconnect's cancel produces.
     */
    private boolean suppressTransactionStopCmdNotification = false;

    /**
     * Prefixes let swipe and EMV traces be filtered apart in the shared Logger output.
     */
    private void msrLog(final String log){
        this.log("msr log: " +  log);
    }

    private void emvLog(final String log){
        this.log("emv log: " +  log);
    }

    /**
     * The SDK's listener for this object. Every reader event, from card data to raw traffic,
     * arrives here and is converted into this class's callbacks.
     */
    private final OnReceiverListener onReceiverListener = new OnReceiverListener() {

        private void log(final String str){
            ControllerBluetooth.this.log("OnReceiverListener: " + str);
        }

        // Converts the SDK swipe data into MsrData, may cancel the transaction, then publishes.
        // Any exception, including a null idtmsrData or a null event in the switch, is reported as
        // CARD_READING_MSR_SWIPE_ERROR instead, and the swipe data is not published.
        @Override
        public void swipeMSRData(final IDTMSRData idtmsrData)
        {
            ControllerBluetooth.this.msrLog("swipeMSRData: enter");

            // wrap + forward the results
            MsrData cardData = new MsrData();
            try {
                switch (idtmsrData.event) {
                    case EVENT_MSR_CARD_DATA:

                        // Expand enumeration to wrapper
                        if (idtmsrData.captureEncryptType != null) {
                            switch (idtmsrData.captureEncryptType) {
                                case CAPTURE_ENCRYPT_TYPE_AES:
                                    cardData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TYPE_AES);
                                    break;
                                case CAPTURE_ENCRYPT_TRANS_ARMOR:
                                    cardData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TRANS_ARMOUR);
                                    break;
                                case CAPTURE_ENCRYPT_TYPE_NONE:
                                    cardData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TYPE_NONE);
                                    break;
                                case CAPTURE_ENCRYPT_TYPE_TDES:
                                    cardData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TYPE_TDES);
                                    break;
                                case CAPTURE_ENCRYPT_TYPE_UNKNOWN:
                                    cardData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TYPE_UNKNOWN);
                                    break;
                            }
                        }

                        // Expand enumeration to wrapper
                        if (idtmsrData.cardType != null) {
                            // The SDK's cardType field holds the encode type and maps one-to-one
                            // onto CaptureEncodeType; unlisted values leave it unset.
                            switch (idtmsrData.cardType) {
                                case CAPTURE_ENCODE_TYPE_ISOABA:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_ISOABA);
                                    break;
                                case CAPTURE_ENCODE_TYPE_AAMVA:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_AAMVA);
                                    break;
                                case CAPTURE_ENCODE_TYPE_UNKNOWN:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_UNKNOWN);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Raw:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Raw);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Other:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Other);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Manual_Entry_Enhanced_Mode:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Manual_Entry_Enhanced_Mode);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Jis_I:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Jis_I);
                                    break;
                                case CAPTURE_ENCODE_TYPE_JisI_II:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_JisI_II);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Jis_II_Security:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Jis_II_Security);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Jis_II:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Jis_II);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel3:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel3);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel1:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel1);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_UnionPay:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_UnionPay);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_Others:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Others);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_MasterCard:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_MasterCard);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_JCB:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_JCB);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_Discover:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Discover);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_AmericanExpress:
                                    cardData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_AmericanExpress);
                                    break;
                            }
                        }

                        // Only a card-data event copies tracks and tags. Key and error events
                        // publish an MsrData that holds just the event.
                        cardData.setEvent(MsrDataEvent.MSR_CARD_DATA);
                        this.updateMsrData(idtmsrData, cardData);
                        // Tags are merged only when updateMsrData has just given cardData a
                        // non-null unencrypted-tag map.
                        ControllerBluetooth.this.updateTags(idtmsrData, cardData);
                        break;
                    case EVENT_MSR_CANCEL_KEY:
                        cardData.setEvent(MsrDataEvent.MSR_CANCEL_KEY);
                        break;
                    case EVENT_MSR_BACKSPACE_KEY:
                        cardData.setEvent(MsrDataEvent.MSR_BACKSPACE_KEY);
                        break;
                    case EVENT_MSR_ENTER_KEY:
                        cardData.setEvent(MsrDataEvent.MSR_ENTER_KEY);
                        break;
                    case EVENT_MSR_UNKNOWN:
                        cardData.setEvent(MsrDataEvent.MSR_UNKNOWN);
                        break;
                    case EVENT_MSR_DATA_ERROR:
                        cardData.setEvent(MsrDataEvent.MSR_DATA_ERROR);
                        break;
                }

                // The cancel decision applies to every swipe event, including key and error
                // events, and happens before the data is published.
                ControllerBluetooth.this.msrLog("Do we stop the transaction?");
                if (ControllerBluetooth.this.settings != null) {

                    if (ControllerBluetooth.this.settings.getStopTransactionOnMSRData()) {
                        if (ControllerBluetooth.this.idt_vp3300 != null) {
                            ControllerBluetooth.this.msrLog("yes - stopping...");
                            ControllerBluetooth.this.idt_vp3300.device_cancelTransaction();
                            ControllerBluetooth.this.msrLog("yes - stopped!");
                        } else {
                            ControllerBluetooth.this.msrLog("no (device instance null.");
                        }
                    } else {
                        ControllerBluetooth.this.msrLog("no (disabled via settings)");
                    }
                }
                else {
                    ControllerBluetooth.this.msrLog("no-op (settings object null)");
                }

                ControllerBluetooth.this.msrLog("swipeMSRData: calling Transaction_OnMsrCardRead2");
                ControllerBluetooth.this.Transaction_OnMsrCardRead2(cardData);
            }
            catch (final Exception e){
                ControllerBluetooth.this.msrLog("swipeMSRData: error happened:");
                ControllerBluetooth.this.msrLog("swipeMSRData: error: " + e.getMessage());
                ControllerBluetooth.this.CardReading_Error(ResponseCodes2.CARD_READING_MSR_SWIPE_ERROR);
            }
        }



        // Only the use-chip prompt, as recognised by Shared.handle_lcdDisplay_UseChipReader, leads
        // to a callback; every other display message is ignored.
        @Override
        public void lcdDisplay(final int type, final String[] strings, final int timeout) {

            // Hook here, for specific error: "USE CHIP CONTACT READER" (no magstripe card read!)
            if (Shared.handle_lcdDisplay_UseChipReader(strings, this::log)){
                // Publish accordingly that there was an error with the card
                ControllerBluetooth.this.CardReading_Error(ResponseCodes2.CARD_READING_SWIPE_SAYS_USE_CHIP_READER);
            }
        }

        @Override
        public void lcdDisplay(final int type, final String[] strings, final int timeout, final byte[] resData, final byte settingValue){

        }

        @Override
        public void ctlsEvent(final byte event, final byte scheme, final byte data){

        }

        // Called one or more times per transaction, building on emvDataResult. Error results are
        // published at once. A contact start success or go-online result is held back, and
        // go-online sends completeTransaction. Anything else is published, and the state is
        // cleared only when the transaction is not a pending contact one.
        @Override
        public void emvTransactionData(final IDTEMVData idtemvData)
        {
            ControllerBluetooth.this.emvLog("start");

            // The object is created here if the result arrives without a startTransaction or after
            // an earlier final publish cleared it.
            if (ControllerBluetooth.this.emvDataResult == null) {
                ControllerBluetooth.this.emvDataResult = new EmvData();
            }

            boolean isError = false;

            if (idtemvData != null) {
                // The new result code is stored first, so the checks below compare against this
                // callback's code.
                ControllerBluetooth.this.emvDataResult.setResult(idtemvData.result);
            }
            // The chain picks one case: null data becomes NO_RESPONSE, code 60938 and
            // APP_NO_MATCHING become CHIP_ERROR, and MSR_CARD_ERROR becomes SWIPE_NON_ICC.
            // TRANSACTION_CANCELED returns without publishing and keeps emvDataResult for the next
            // callback.
            if (idtemvData == null) {
                isError = true;
                ControllerBluetooth.this.emvDataResult.setResult(EmvDataResult.NO_RESPONSE.getValue());
            } else if (idtemvData.result == 60938) {
                // There's an error here
                isError = true;
                ControllerBluetooth.this.emvDataResult.setResult(EmvDataResult.CHIP_ERROR.getValue());
            } else if (ControllerBluetooth.this.emvDataResult.getResult() == EmvDataResult.APP_NO_MATCHING.getValue()) {
                isError = true;
                ControllerBluetooth.this.emvDataResult.setResult(EmvDataResult.CHIP_ERROR.getValue());
            } else if (ControllerBluetooth.this.emvDataResult.getResult() == EmvDataResult.MSR_CARD_ERROR.getValue()) {
                isError = true;
                ControllerBluetooth.this.emvDataResult.setResult(EmvDataResult.SWIPE_NON_ICC.getValue());
            } else if (ControllerBluetooth.this.emvDataResult.getResult() == EmvDataResult.TRANSACTION_CANCELED.getValue()) {
                return;
            }

            // We found an error with the card above
            // We need to notify of the error & stop the transaction
            if (isError) {

                ControllerBluetooth.this.emvLog("has error... do we stop the transaction?");

                if (ControllerBluetooth.this.settings != null) {

                    if (ControllerBluetooth.this.settings.getStopTransactionOnEMVData()) {
                        if (ControllerBluetooth.this.idt_vp3300 != null) {
                            ControllerBluetooth.this.emvLog("yes - stopping...");
                            ControllerBluetooth.this.idt_vp3300.device_cancelTransaction();
                            ControllerBluetooth.this.emvLog("yes - stopped!");
                        } else {
                            ControllerBluetooth.this.emvLog("no (device instance null.");
                        }
                    } else {
                        ControllerBluetooth.this.emvLog("no (disabled via settings)");
                    }
                }
                else {
                    ControllerBluetooth.this.emvLog("no-op (settings object null)");
                }

                ControllerBluetooth.this.Transaction_OnEmvCardRead2(ControllerBluetooth.this.emvDataResult);
                return;
            }

            // These fields are overwritten on every non-error callback, so the published object
            // holds the latest values from the SDK.
            ControllerBluetooth.this.emvDataResult.setCardType(idtemvData.cardType);
            ControllerBluetooth.this.emvDataResult.setMaskedTags(idtemvData.maskedTags);
            ControllerBluetooth.this.emvDataResult.setHasAdvise(idtemvData.emv_hasAdvise);
            ControllerBluetooth.this.emvDataResult.setHasReversal(idtemvData.emv_hasReversal);
            ControllerBluetooth.this.emvDataResult.setEncryptedTags(idtemvData.encryptedTags);
            ControllerBluetooth.this.emvDataResult.setEncryptionMode(idtemvData.encryptionMode);
            ControllerBluetooth.this.emvDataResult.setUnencryptedTags(idtemvData.unencryptedTags);

            // Adds tags from the SDK's fastEMV string that are not already present; tags already
            // in the map are kept.
            ControllerBluetooth.this.updateTags(idtemvData.msr_cardData, ControllerBluetooth.this.emvDataResult);

            //process card data as MSR data too
            if (ControllerBluetooth.this.emvDataResult.getCardData() == null) {
                ControllerBluetooth.this.emvDataResult.setCardData(new MsrData());
                this.updateMsrData(idtemvData.msr_cardData, ControllerBluetooth.this.emvDataResult.getCardData());
            }

            // For contactless cards, NO_RESPONSE and GO_ONLINE_CTLS are both reported as APPROVED.
            if (ControllerBluetooth.this.emvDataResult.getCardType() == CardType.CONTACTLESS.getValue()) {
                if (ControllerBluetooth.this.emvDataResult.getResult() == EmvDataResult.NO_RESPONSE.getValue()
                        || ControllerBluetooth.this.emvDataResult.getResult() == EmvDataResult.GO_ONLINE_CTLS.getValue() ) {
                    ControllerBluetooth.this.emvDataResult.setResult(EmvDataResult.APPROVED.getValue());
                }
            } else if (ControllerBluetooth.this.emvDataResult.getCardType() == CardType.CONTACT.getValue()) {
                // Example for a contact card: the first callback brings GO_ONLINE, which becomes
                // APPROVED, sets transCompleted, calls completeTransaction and returns without
                // publishing. The next callback brings DECLINED; because transCompleted is true it
                // becomes APPROVED and falls to the else branch below, which publishes and resets.
                if (ControllerBluetooth.this.emvDataResult.getResult() == EmvDataResult.DECLINED.getValue() && ControllerBluetooth.this.transCompleted) {
                    ControllerBluetooth.this.emvDataResult.setResult(EmvDataResult.APPROVED.getValue());
                }
                if (ControllerBluetooth.this.emvDataResult.getResult() == EmvDataResult.START_TRANS_SUCCESS.getValue()) {
                    ControllerBluetooth.this.emvDataResult.setResult(EmvDataResult.APPROVED.getValue());
                    ControllerBluetooth.this.transCompleted = true;

                    return;
                } else if (ControllerBluetooth.this.emvDataResult.getResult() == EmvDataResult.GO_ONLINE.getValue()) {
                    ControllerBluetooth.this.emvDataResult.setResult(EmvDataResult.APPROVED.getValue());
                    ControllerBluetooth.this.transCompleted = true;
                    // The return value of completeTransaction is ignored; the outcome comes back
                    // through a later emvTransactionData call.
                    ControllerBluetooth.this.completeTransaction();
                    return;
                }
            }

            // A contact result that was not completed above, for example a plain DECLINED, is
            // published after an optional cancel. emvDataResult and transCompleted are left as
            // they are.
            if (ControllerBluetooth.this.emvDataResult.getCardType() == CardType.CONTACT.getValue() && !ControllerBluetooth.this.transCompleted) {


                ControllerBluetooth.this.emvLog("Do we stop the transaction?");
                if (ControllerBluetooth.this.settings.getStopTransactionOnEMVData()){
                    if (ControllerBluetooth.this.idt_vp3300 != null) {
                        ControllerBluetooth.this.emvLog("yes - stopping...");
                        ControllerBluetooth.this.idt_vp3300.device_cancelTransaction();
                        ControllerBluetooth.this.emvLog("yes - stopped!");
                    }
                    else {
                        ControllerBluetooth.this.emvLog("no (device instance null.");
                    }
                }
                else {
                    ControllerBluetooth.this.emvLog("no (disabled via settings)");
                }

                ControllerBluetooth.this.emvLog("publishing EMV results (end)...");
                ControllerBluetooth.this.Transaction_OnEmvCardRead2(ControllerBluetooth.this.emvDataResult);
                ControllerBluetooth.this.emvLog("publishing EMV results - success!");
            } else {
                ControllerBluetooth.this.emvLog("publishing emv results... (not contact OR trans completed)");
                ControllerBluetooth.this.transCompleted = false;
                // The final publish goes through the static instance, then the shared state is
                // cleared so the next transaction starts fresh.
                ControllerBluetooth.getInstance().Transaction_OnEmvCardRead2(ControllerBluetooth.this.emvDataResult);
                ControllerBluetooth.this.emvDataResult = null;
            }
        }

        // Sees every frame in both directions and matches its hex text against fixed frames.
        // Outgoing frames are checked for connect, start and stop commands; incoming ones for the
        // reader's transaction timeout. A null buffer is logged as 0 bytes.
        @Override
        public void dataInOutMonitor(final byte[] bytes, final boolean bIn) {

            final int byteCount = (bytes == null) ? 0 : bytes.length;
            if (bIn) {
                this.log("DataInOutMonitor2: data FROM device: " + byteCount + " bytes");
            }
            else {
                this.log("DataInOutMonitor2: data TO device: " + byteCount + " bytes");
            }

            final boolean isToDevice = (bIn == false);
            final String dataHex = Common.bytesToHex(bytes);

            ControllerBluetooth.this.tryHandleConnectCommands(isToDevice, dataHex);

            // TO device
            if (isToDevice) {

                // first attempt, fast
                final String start_transaction_cmd = CMD_HEADER_HEX + "6014000120FB14";
                // An exact match is required, so a start frame with any other parameters does not
                // raise Transaction_OnTransactionStarting.
                if (dataHex.equals(start_transaction_cmd)) {
                    this.log("Sending START_TRANSACTION command to device...");
                    ControllerBluetooth.this.Transaction_OnTransactionStarting();
                }
            }

            // FROM device
            if (isToDevice == false){
                final String transaction_timed_out = CMD_HEADER_HEX + "0208000";
                // A prefix match, so any incoming frame starting with this text reports
                // START_TRANSACTION_TIMEOUT_DEVICE_PAYLOAD.
                if (dataHex.startsWith(transaction_timed_out)) {
                    this.log("Sending START_TRANSACTION_TIMEOUT_DEVICE_PAYLOAD to the app...");
                    ControllerBluetooth.this.Transaction_OnTransactionStartError(ResponseCodes2.START_TRANSACTION_TIMEOUT_DEVICE_PAYLOAD);
                }
            }

            // TO device
            if (isToDevice) {
                final String stop_transaction_cmd = CMD_HEADER_HEX + "0501000092EF";
                if (dataHex.equals(stop_transaction_cmd)){
                    if (ControllerBluetooth.this.suppressTransactionStopCmdNotification){
                        this.log("<supressed> STOP_TRANSACTION");
                    }
                    else {
                        this.log("Sending STOP_TRANSACTION command to device...");
                        ControllerBluetooth.this.Transaction_OnTransactionStopping();
                    }
                }
            }

        }

        @Override
        public void deviceConnected() {
            // The timer is cleared before CONNECTED is reported, so a connect that lands close to
            // the deadline does not also trigger the timeout path.
            ControllerBluetooth.this.disposeConnectTimers();
            ControllerBluetooth.this.Device_OnConnectionResponse2(ConnectionState2.CONNECTED);
        }

        @Override
        public void deviceDisconnected() {
            // Only reports the event; the chosen device name and isScanning stay set until
            // disconnect() or a new connect clears them.
            ControllerBluetooth.this.Device_OnConnectionResponse2(ConnectionState2.DISCONNECTED);
        }

        // Maps SDK timeout codes to callbacks. Code 24 depends on IDT_Device.readyForCardSwipe:
        // with a swipe pending it is CARD_READING_MSR_SWIPE_TIMEOUT, otherwise
        // START_TRANSACTION_TIMEOUT. Any unmatched code is looked up by value in ErrorCode2, and
        // one with no match becomes ErrorCode2.UNKNOWN.
        @Override
        public void timeout(final int error) {
            if (error == 61091){//card inserted
                ControllerBluetooth.this.Device_CardInserted2();
            }
            else if (error == 23) {
                ControllerBluetooth.this.Connect_OnConnectError(ResponseCodes2.CONNECT_DEVICE_TIMEOUT);
            } else if (error == 24) {
                if (IDT_Device.readyForCardSwipe) {
                    ControllerBluetooth.this.CardReading_Error(ResponseCodes2.CARD_READING_MSR_SWIPE_TIMEOUT);
                }
                else {
                    ControllerBluetooth.this.Transaction_OnTransactionStartError(ResponseCodes2.START_TRANSACTION_TIMEOUT);
                }
            }
            else if (error == 61024) {
                ControllerBluetooth.this.CardReading_Error(ResponseCodes2.CARD_READING_MSR_SWIPE_ERROR);
            }
            else if (error == 10) {
                ControllerBluetooth.this.CardReading_Error(ResponseCodes2.CARD_READING_MSR_FAILED_OR_NACK);
            }
            else {
                ErrorCode2 valueToReport = ErrorCode2.UNKNOWN;
                for (final ErrorCode2 code : ErrorCode2.values()) {
                    if (code.getValue() == error) {
                        valueToReport = code;
                        break;
                    }
                }

                ControllerBluetooth.this.Device_OnErrorCode2(valueToReport);
            }
        }

        @Override
        public void autoConfigCompleted(final StructConfigParameters structConfigParameters) {
        }

        @Override
        public void autoConfigProgress(int progressValue) {
        }

        @Override
        public void msgRKICompleted(String message) {
        }

        @Override
        public void ICCNotifyInfo(byte[] data, String info) {
        }

        // A low battery is only logged; no callback reaches the app.
        @Override
        public void msgBatteryLow() {
            this.log("************* CRITICAL start *************");
            this.log("msgBatteryLow");
            this.log("************* CRITICAL end *************");
        }

        @Override
        public void LoadXMLConfigFailureInfo(int index, String message) {
        }

        @Override
        public void msgAudioVolumeAjustFailed() {
        }

        @Override
        public void msgToConnectDevice() {
            // Goes through the static instance, not the enclosing object, to report CONNECTING.
            ControllerBluetooth.getInstance().Device_OnConnectionResponse2(ConnectionState2.CONNECTING);
        }

        // A null source leaves the target untouched; otherwise each SDK field goes to its matching
        // setter, one for one.
        public void updateMsrData(final IDTMSRData idtmsrData, final MsrData msrData) {


            if (idtmsrData == null) {
                return;
            }

            msrData.setCardData(idtmsrData.cardData);
            msrData.setTrack1(idtmsrData.track1);
            msrData.setTrack2(idtmsrData.track2);
            msrData.setTrack3(idtmsrData.track3);
            msrData.setTrack1Length(idtmsrData.track1Length);
            msrData.setTrack2Length(idtmsrData.track2Length);
            msrData.setTrack3Length(idtmsrData.track3Length);
            msrData.setEncTrack1(idtmsrData.encTrack1);
            msrData.setEncTrack2(idtmsrData.encTrack2);
            msrData.setEncTrack3(idtmsrData.encTrack3);
            msrData.setKsn(idtmsrData.KSN);
            msrData.setCardDataFlag(idtmsrData.cardDataFlag);
            msrData.setCTLS(idtmsrData.isCTLS);
            msrData.setT1DecodeStatus(idtmsrData.t1DecodeStatus);
            msrData.setT2DecodeStatus(idtmsrData.t2DecodeStatus);
            msrData.setT3DecodeStatus(idtmsrData.t3DecodeStatus);
            msrData.setSerialNumber(idtmsrData.serialNumber);
            msrData.setIccPresent(idtmsrData.iccPresent);
            msrData.setOptionalBytes(idtmsrData.optionalBytes);
            msrData.setCaptureEncodeStatus(idtmsrData.captureEncodeStatus);
            msrData.setHasDE055(idtmsrData.hasDE055);
            msrData.setDE055Len(idtmsrData.DE055Len);
            msrData.setDE055Data(idtmsrData.DE055Data);
            msrData.setTLVLen(idtmsrData.TLVLen);
            msrData.setTLVData(idtmsrData.TLVData);
            msrData.setRawTrackData(idtmsrData.rawTrackData);
            msrData.setUnencryptedTags(idtmsrData.unencryptedTags);
            msrData.setEncryptedTags(idtmsrData.encryptedTags);
            msrData.setMaskedTags(idtmsrData.maskedTags);
        }
    };

    /**
     * Parses the fastEMV hex string with Common.processTLV and takes its "tags" map. Only keys
     * missing from the target are added, so existing values win; a target that already has "9F02"
     * keeps its own value. It does nothing when either side or its tag map is null.
     */
    private void updateTags(final IDTMSRData idtmsrData, final EmvData emvData){

        if (emvData == null
                || emvData.getUnencryptedTags() == null
                || idtmsrData == null
                || idtmsrData.fastEMV == null)
            return;

        ControllerBluetooth.this.log("EMV Tags: " + idtmsrData.fastEMV.length() + " hex chars");
        Map<String, Map<String, byte[]>> map = Common.processTLV(Common.hexStringToByteArray(idtmsrData.fastEMV));
        Map<String, byte[]> tags = map.get("tags");

        if (tags != null) {
            for (Map.Entry<String, byte[]> entry : tags.entrySet()) {
                if (!emvData.getUnencryptedTags().containsKey(entry.getKey())) {
                    emvData.getUnencryptedTags().put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Same merge as the EmvData variant but into MsrData's unencrypted tags; it needs that map to
     * be non-null already.
     */
    private void updateTags(final IDTMSRData idtmsrData, final MsrData msrData){

        if (msrData == null
                || msrData.getUnencryptedTags() == null
                || idtmsrData == null
                || idtmsrData.fastEMV == null)
            return;

        this.log("EMV Tags: " + idtmsrData.fastEMV.length() + " hex chars");
        Map<String, Map<String, byte[]>> map = Common.processTLV(Common.hexStringToByteArray(idtmsrData.fastEMV));
        Map<String, byte[]> tags = map.get("tags");

        if (tags != null) {
            for (Map.Entry<String, byte[]> entry : tags.entrySet()) {
                if (!msrData.getUnencryptedTags().containsKey(entry.getKey())) {
                    msrData.getUnencryptedTags().put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // PIN requests are ignored
    private final OnReceiverListenerPINRequest onReceiverListenerPINRequest =
            (type, data, extraData, minLength, maxLength, message) -> {};

    /**
     * Passes a fixed host response and issuer authentication data to the SDK to finish a contact
     * go-online transaction. Returns -1 when there is no SDK object.
     */
    private int completeTransaction(){
        byte[] hostResp = {0x5A, 0x33};
        byte[] issuerAuthData = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88, 0x30, 0x30};
        if (idt_vp3300 != null){
            return idt_vp3300.emv_completeTransaction(false, hostResp, issuerAuthData, null, null);
        } else {
            return -1;
        }
    }

    /**
     * Returns null when no SDK object exists; otherwise the query runs on the SDK's static device.
     */
    public BatteryStatusCommand getBatteryStatus(){
        if (this.idt_vp3300 != null){
            IDT_Device device = IDT_VP3300.getIDT_Device();
            return BatteryStatusCommand.get(device);
        }
        else {
            return null;
        }
    }

    /**
     * Switches the shared Logger for everything that logs through it, not only this instance.
     */
    public void setEnableLogging(final boolean isEnable){
        Logger.enableLogging(isEnable);
    }

    /**
     * Every log line in this class and its listener ends up here.
     */
    @Override
    public void log(final String str) {
        Logger.log(str);
    }
}
