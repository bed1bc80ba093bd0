/*
 * Connects an Android app to a USB card reader driven by the com.zallatia.device SDK and relays
 * the reader's events to an app-supplied IDTDeviceCallback2. It finds the USB device, gets
 * permission for it, builds the matching SDK object, starts and stops transactions, and turns SDK
 * listener events into calls on the app's callback. Calls must come in order: getInstance, then
 * setup (which stores the Settings2 and its Context and captures the external callback), then
 * connectUSB, then startTransaction or stopTransaction, and last destroy. Every outgoing event
 * passes through this class's own callback methods, which forward to externalCallback only when it
 * is set. The start methods and the listener share transaction state through
 * current_startTransaction and transCompleted.
 */
package com.ralridex.tbd.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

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
import com.ralridex.tbd.lib.common.enums.StartTransactionMethod;
import com.ralridex.tbd.lib.exception.MessageException;
import com.ralridex.tbd.lib.log.ILogger;
import com.ralridex.tbd.lib.log.Logger;
import com.ralridex.tbd.lib.params.StartTransactionParams;
import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_NEO2;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerPINRequest;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Implements the same callback interfaces it forwards to. This lets setup install this object as
 * the Settings2 callback while the app's own callback is kept in externalCallback.
 */
public final class ControllerUSB implements ILogger, ConnectionCallback2, IDTDeviceCallback2 {
    /**
     * Lowest Build.VERSION.SDK_INT that connectUSB accepts. Below it, both the receiver
     * registration branch and the permission PendingIntent branch throw
     * UnsupportedOperationException.
     */
    final int thisSDKminimumAcceptedValue = 26;

    // #region more shared setup
    private static final String PREFIX = "ControllerUSB: ";
    /**
     * Created lazily by getInstance and cleared by destroy, so a getInstance after destroy builds
     * a fresh controller with a new ControllerUSBCurrentDevice.
     */
    private static ControllerUSB instance = null;

    /**
     * Set by setup and read for the Context and the stop-transaction flags. It is null before
     * setup and after destroy, and the paths that call getContext on it assume it is set.
     */
    private Settings2 settings = null;
    /**
     * The app's callback, captured from settings in setup. Every forwarding method checks it for
     * null, so events raised before setup or after destroy are dropped without notice.
     */
    private IDTDeviceCallback2 externalCallback = null;

    // -- control for multiple publishings of "transaction complete"
    private boolean transCompleted = false;

    // -- additional
    private ControllerUSBCurrentDevice currentDevice = null;

    // -- the IDTech device currently in use
    class ControllerUSBCurrentDevice {
        /**
         * Product IDs compared with UsbDevice.getProductId in checkVendorProductId;
         * setCurrentDevice picks which one becomes currentPID.
         */
        private static final int PID_VP3300_BT_USB = 13632;
        public static final int PID_VP3350_COMPOSITE = 18001;
        /**
         * Vendor ID that every accepted device must report; getVendorId returns it.
         */
        private static final int VID_IDTECH = 2765;

        /**
         * SDK object built by setCurrentDevice. The outer class reaches it only through
         * getCurrentDeviceOrThrow, so while it is null every device operation ends as a logged
         * failure or an error event.
         */
        private IDT_Device currentIDT_Device = null;
        /**
         * Null until setCurrentDevice runs. Until then checkVendorProductId expects product ID -1,
         * which no device reports.
         */
        private Integer currentPID = null;

        /**
         * Builds the SDK object for the chosen model and sets currentPID. The constructed
         * IDT_VP3300 or IDT_NEO2 object is not kept; the instance is read back through
         * getSDKInstance. Both branches turn off ICC and its notifications right after creation.
         * The Context comes from settings, so setup must run first. Any other enum value falls to
         * default and leaves both fields unchanged.
         */
        private void setCurrentDevice(ControllerUSBSupportedDevice device) {
            switch (device) {
                case VP3300_BT_USB: {
                    this.currentPID = PID_VP3300_BT_USB;
                    // The VP3300 branch hands over the outer no-op PIN listener, while the NEO2
                    // branch below passes its own empty lambda, so PIN requests are discarded
                    // either way.
                    new IDT_VP3300(onReceiverListener, onReceiverListenerPINRequest, settings.getContext());
                    this.currentIDT_Device = IDT_VP3300.getSDKInstance();
                    this.currentIDT_Device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
                    IDT_VP3300.getIDT_Device().icc_enable(false);
                    IDT_VP3300.getIDT_Device().icc_enableNotification(false);
                    break;
                }
                case VP3350_COMPOSITE: {
                    this.currentPID = PID_VP3350_COMPOSITE;
                    new IDT_NEO2(onReceiverListener, bytes -> {}, settings.getContext());
                    this.currentIDT_Device = IDT_NEO2.getSDKInstance();
                    // Unlike the VP3300 branch, the NEO2 device type is set together with the
                    // composite product ID.
                    IDT_NEO2.getSDKInstance().device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB, PID_VP3350_COMPOSITE);
                    IDT_NEO2.getIDT_Device().icc_enable(false);
                    IDT_NEO2.getIDT_Device().icc_enableNotification(false);
                    break;
                }
                default:
                    break;
            }
        }

        public int getVendorId() {
            return VID_IDTECH;
        }

        /**
         * Calls setCurrentDevice again, so the SDK object is constructed anew here, even when
         * connectUSB already built one to learn currentPID. Only then does it start listening;
         * connection events then arrive through onReceiverListener.deviceConnected.
         */
        public void connect(ControllerUSBSupportedDevice deviceToConnect) {
            log("ControllerUSB: start: call: registerListen");
            this.setCurrentDevice(deviceToConnect);
            this.currentIDT_Device.registerListen();
            log("ControllerUSB: start: call: registerListen: done");
        }

        /**
         * Returns true only when a connected device was found and unregisterListen was reached. A
         * missing device, a device that is not connected, or any exception gives false, and the
         * outer disconnect publishes DISCONNECTED only on true.
         */
        public boolean disconnect() {
            final String prefix = "ControllerUSB: disconnect: ";
            try {
                log(prefix + "start");
                if (this.currentIDT_Device == null) {
                    // The MessageException is caught below, so a missing device ends as a logged
                    // false rather than an exception reaching the caller.
                    throw new MessageException(prefix + "no-op (current device unknown)");
                }
                // Cannot throw at this point, because the null case was handled just above.
                final IDT_Device idtDevice = this.getCurrentDeviceOrThrow();
                if (!idtDevice.device_isConnected()) {
                    log(prefix + "no-op (not connected) (not publishing 'disconnect')");
                    return false;
                }

                log(prefix + "transaction stop: attempt");
                // If settings is null or the flag is off, the running transaction is left alone
                // and only listening stops.
                if (settings != null && settings.getStopTransactionInDisconnect()) {
                    log(prefix + "transaction stop: cancelling transaction!");
                    idtDevice.device_cancelTransaction();
                } else {
                    log(prefix + "transaction stop: no-op (settings disabled transaction cancelling)");
                }

                log(prefix + "call: unregisterListen");
                idtDevice.unregisterListen();
                return true;
            } catch (Exception ex) {
                log(prefix + "error: " + ex.getMessage());
                log(prefix + "error: " + ex.getClass().getSimpleName());
                return false;
            } finally {
                log(prefix + "end");
            }
        }

        /**
         * The single gate used by every outer device call. It throws a checked Exception when no
         * SDK object exists, and callers catch it and turn it into logs or error events.
         */
        private IDT_Device getCurrentDeviceOrThrow() throws Exception {
            if (this.currentIDT_Device == null) {
                throw new Exception("current device == null");
            }
            final IDT_Device result = this.currentIDT_Device;
            if (result == null) {
                throw new Exception("IDT_Device can't be resolved");
            }
            return result;
        }

        /**
         * Stops listening, releases the SDK object and clears the reference, so later
         * getCurrentDeviceOrThrow calls fail. A second call only logs the no-op message.
         */
        public void destroy() {
            if (this.currentIDT_Device != null) {
                log("ReleaseSDK: calling unregisterListen");
                this.currentIDT_Device.unregisterListen();
                log("ReleaseSDK: calling release");
                this.currentIDT_Device.release();
                this.currentIDT_Device = null;
            } else {
                log("ReleaseSDK: no-op, instance is null");
            }
        }

        /**
         * Used both as the stream filter in connectUSB and as the final check on the chosen
         * device. Example: with currentPID 13632, a device reporting vendor 2765 and product 18001
         * fails, and the mismatch is logged with all four IDs.
         */
        private boolean checkVendorProductId(UsbDevice usbDevice) {
            if (usbDevice == null) {
                log("checkVendorProductId: no USBDevice provided, aborting");
                return false;
            }

            log("checkVendorProductId: checking...");
            final int vendorId = usbDevice.getVendorId();
            final int productId = usbDevice.getProductId();

            // Copied to a local first so the null test and the unboxing read the same value.
            final Integer maybeNull = this.currentPID;
            int targetProductId = -1;
            if (maybeNull != null) {
                targetProductId = maybeNull;
            }

            // Both IDs must match; a matching vendor ID alone is rejected.
            if (vendorId == this.getVendorId() && productId == targetProductId) {
                log("checkVendorProductId: success (match, connection can be made)");
                return true;
            }

            log("checkVendorProductId: error " + String.format(
                    "vendor / product ID mismatch: got: vendor id '%s', product id '%s', expected: vendor id '%s', product id '%s'",
                    Integer.valueOf(vendorId), Integer.valueOf(productId), Integer.valueOf(this.getVendorId()),
                    Integer.valueOf(targetProductId)));
            return false;
        }
    }

    // -------- we implement the interface, so we need to override all abstract methods...
    @Override
    public void Connection_OnConnectionResponse(ConnectionState2 deviceConnectionState) {
        // Routes ConnectionCallback2 notifications into the same path as the SDK listener's own
        // connection events, so the app sees a single callback either way.
        log("test: Connection_OnConnectionResponse (from DIRECT ConnectionCallback2 impl): received: " + deviceConnectionState);
        this.Device_OnConnectionResponse2(deviceConnectionState);
    }

    @Override
    public void Device_OnConnectionResponse2(ConnectionState2 ConnectionState) {
        // Every forwarding method below follows this pattern. Nothing is queued, so an event
        // raised while externalCallback is null is lost.
        if (externalCallback != null) {
            externalCallback.Device_OnConnectionResponse2(ConnectionState);
        }
    }

    @Override
    public void Device_CardInserted2() {
        if (externalCallback != null) {
            externalCallback.Device_CardInserted2();
        }
    }

    @Override
    public void Device_OnErrorCode2(ErrorCode2 errorCode) {
        if (externalCallback != null) {
            externalCallback.Device_OnErrorCode2(errorCode);
        }
    }

    @Override
    public void Connect_OnConnectError(ResponseCodes2 errorCodes) {
        if (externalCallback != null) {
            externalCallback.Connect_OnConnectError(errorCodes);
        }
    }

    @Override
    public void Connect_OnAttachDeviceName(String deviceName) {
        if (externalCallback != null) {
            externalCallback.Connect_OnAttachDeviceName(deviceName);
        }
    }

    @Override
    public void Connect_OnDetachDeviceName() {
        if (externalCallback != null) {
            externalCallback.Connect_OnDetachDeviceName();
        }
    }

    @Override
    public void Transaction_OnTransactionStarting() {
        if (externalCallback != null) {
            externalCallback.Transaction_OnTransactionStarting();
        }
    }

    @Override
    public void Transaction_OnTransactionStopping() {
        if (externalCallback != null) {
            externalCallback.Transaction_OnTransactionStopping();
        }
    }

    @Override
    public void Transaction_OnTransactionStart2() {
        if (externalCallback != null) {
            externalCallback.Transaction_OnTransactionStart2();
        }
    }

    @Override
    public void Transaction_OnTransactionStartError(ResponseCodes2 errorCodes) {
        if (externalCallback != null) {
            externalCallback.Transaction_OnTransactionStartError(errorCodes);
        }
    }

    @Override
    public void CardReading_Error(ResponseCodes2 errorCode) {
        if (externalCallback != null) {
            externalCallback.CardReading_Error(errorCode);
        }
    }

    @Override
    public void Transaction_OnTransactionStop() {
        if (externalCallback != null) {
            externalCallback.Transaction_OnTransactionStop();
        }
    }

    @Override
    public void Transaction_OnTransactionStopError(ResponseCodes2 errorCodes) {
        if (externalCallback != null) {
            externalCallback.Transaction_OnTransactionStopError(errorCodes);
        }
    }

    @Override
    public void Transaction_OnMsrCardRead2(MsrData msrCardData) {
        // Unlike the other forwarders, this one logs whether an external callback received the MSR
        // data.
        msrLog("Attempt to publish to Transaction_OnMsrCardRead2...");
        if (externalCallback != null) {
            externalCallback.Transaction_OnMsrCardRead2(msrCardData);
            msrLog("Attempt to publish to Transaction_OnMsrCardRead2 - success!");
        } else {
            msrLog("Attempt to publish to Transaction_OnMsrCardRead2 - failed, no external callback...");
        }
    }

    @Override
    public void Transaction_OnEmvCardRead2(EmvData emvCardData) {
        if (externalCallback != null) {
            externalCallback.Transaction_OnEmvCardRead2(emvCardData);
        }
    }
    // -------- end of ConnectionCallback2 implementation

    public ControllerUSB() {
        // The device holder is created once per controller, and its fields stay null until
        // connectUSB picks a device.
        this.currentDevice = new ControllerUSBCurrentDevice();
    }

    /**
     * Not synchronized. The first call also turns on verbose UMLog output for the SDK.
     */
    public static ControllerUSB getInstance() {
        if (instance == null) {
            UMLog.setEnableVerbose(true);
            instance = new ControllerUSB();
        }
        return instance;
    }

    // -------- be careful about exceptions (or better.. none)
    public void setup(Settings2 settings2) {
        this.log("Setup: start");

        // settings2 is used at once, so passing null throws here.
        this.settings = settings2;
        // The copy is skipped when the callback is already this. Otherwise a second setup would
        // store this as externalCallback, and every forwarding method would call itself without
        // end.
        if (this.settings.getCallback() != this) {
            this.externalCallback = this.settings.getCallback();
        }
        // From here on the settings object reports to this controller, which relays each event to
        // externalCallback.
        this.settings.setCallback(this);

        this.log("Setup: check main thread: start");

        // Looper.myLooper is null on a thread without a looper, and it differs from the main
        // looper on other looper threads. Both cases are only logged, and setup carries on.
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        if (myLooper == null) {
            this.log("------------------------------------------------------------");
            this.log("------------------------------------------------------------");
            this.log("-------------------      ERROR       -----------------------");
            this.log("------------------------------------------------------------");
            this.log("-------------------  NOT ON MAIN THREAD    -----------------");
            this.log("------------------------------------------------------------");
        } else if (myLooper != mainLooper) {
            this.log("------------------------------------------------------------");
            this.log("------------------------------------------------------------");
            this.log("-------------------      ERROR       -----------------------");
            this.log("------------------------------------------------------------");
            this.log("-------------------  NOT ON MAIN THREAD    -----------------");
            this.log("------------------------------------------------------------");
        }
        this.log("Setup: check main thread: end");
    }

    public void destroy() {
        this.log("Destroy: start");

        this.log("Destroy: nullifying external callback");
        // The callback is cleared before disconnect runs, so the DISCONNECTED event that
        // disconnect may publish reaches no one.
        this.externalCallback = null;
        if (this.settings != null) {
            this.log("Destroy: calling setCallback(null)");
            this.settings.setCallback(null);
        } else {
            this.log("Destroy: not calling setCallback - settings are null");
        }
        this.settings = null;
        this.log("Destroy: calling disconnect");
        // On success, disconnect already calls unregisterListen; currentDevice.destroy calls it
        // again before release.
        this.disconnect();

        this.log("Destroy: calling releaseSDK...");
        this.currentDevice.destroy();
        // Dropping the static reference lets getInstance create a new controller next time, while
        // this object's settings and callback are already cleared.
        instance = null;

        this.log("Destroy: end");
    }
    // -------- end of very safe (sort of) methods

    // #region connection
    private void BlockIDTechPermissionRequest() {
        // Both helpers set the SDK-wide static IDT_Device._isDeviceFilter; the public connectUSB
        // sets the same flag to true directly.
        IDT_Device._isDeviceFilter = true;
    }
    private void UnblockIDTechPermissionRequest() {
        IDT_Device._isDeviceFilter = false;
    }

    // -- the device a permission request is pending for
    private ConnectUSBDeviceDescriptor lastPermissionDevice = null;

    /**
     * permissions are granted; connect to the device
     */
    private void connectUSB(UsbDevice usbDevice, ControllerUSBSupportedDevice supportedDevice) {
        // Reached straight from the public connectUSB when permission is already held, or from
        // receiverConnectPermissions once it is granted. It reports the device name through
        // Connect_OnAttachDeviceName before connecting.
        final String prefix = "connectUSB: ";
        final String deviceName = usbDevice.getDeviceName();

        log(prefix + "permissions granted: connecting to " + deviceName);
        Connect_OnAttachDeviceName(deviceName);

        // Rebuilds the SDK object for supportedDevice and starts listening.
        this.currentDevice.connect(supportedDevice);
    }

    /**
     * Finds the USB device for the chosen model, registers the permission receiver, then connects
     * at once or asks for permission. setCurrentDevice runs first so checkVendorProductId knows
     * currentPID. Failures are reported through Connect_OnConnectError rather than thrown; the
     * exception is the PendingIntent branch below API 26.
     */
    public void connectUSB(ControllerUSBSupportedDevice supportedDevice) {
        final String prefix = "connectUSB: ";

        this.currentDevice.setCurrentDevice(supportedDevice);
        IDT_Device._isDeviceFilter = true;

        log(prefix + "start");
        final UsbManager usbManager = (UsbManager) settings.getContext().getSystemService(Context.USB_SERVICE);
        final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // purely informational
        log(prefix + "device count: " + (deviceList != null ? deviceList.size() : -1));

        // Prefers a device whose vendor and product IDs match. Failing that, it takes any attached
        // device only so the check below can report it. A null or empty list gives
        // USB_CONNECT_DEVICE_NOT_FOUND, and a list holding only other devices gives
        // USB_CONNECT_UNSUPPORTED_PRODUCT.
        final Optional<UsbDevice> match = deviceList != null ? deviceList.values().stream().filter(this.currentDevice::checkVendorProductId).findFirst() : Optional.empty();
        final Optional<UsbDevice> first = match.isPresent() ? match : (deviceList != null ? deviceList.values().stream().findFirst() : Optional.empty());
        if (!first.isPresent()) {
            log(prefix + "error (no device found on the USB interface)");
            this.Connect_OnConnectError(ResponseCodes2.USB_CONNECT_DEVICE_NOT_FOUND);
            return;
        }
        final UsbDevice device = first.get();
        // Fails only for the fallback device picked above, since a matched device already passed
        // this same check.
        if (!this.currentDevice.checkVendorProductId(device)) {
            log(prefix + "error: could not find VP3300_BT_USB on the USB interface (are u using VP3300_USB?)");
            this.Connect_OnConnectError(ResponseCodes2.USB_CONNECT_UNSUPPORTED_PRODUCT);
            return;
        }

        // start connect process

        log(prefix + "device exists: connecting...");

        try {
            log(prefix + "device exists: register 'connect' receiver: (android version: " + Build.VERSION.SDK_INT + ")");
            // The receiver is registered on every call, even when permission is already held and
            // no broadcast will follow.
            final IntentFilter filter = new IntentFilter(IDTECH_HID_PERMISSION);

            // The test is strictly greater than TIRAMISU, so on API 33 itself the two-argument
            // registerReceiver branch runs. Only newer versions pass RECEIVER_EXPORTED.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                settings.getContext().getApplicationContext().registerReceiver(receiverConnectPermissions, filter, Context.RECEIVER_EXPORTED);
            } else {
                if (Build.VERSION.SDK_INT >= thisSDKminimumAcceptedValue) {
                    settings.getContext().getApplicationContext().registerReceiver(receiverConnectPermissions, filter);
                } else {
                    // This throw is caught just below and only logged, so on old API levels the
                    // flow goes on to the permission check with no receiver registered.
                    throw new UnsupportedOperationException("This SDK's minimum API version should be " + thisSDKminimumAcceptedValue + "." +
                            " If it's different (lower?); update this PendingIntent create process with the example from IDTech source code");
                }
            }
        } catch (Exception e) {
            log(prefix + "device exists: register 'connect' receiver: error: " + e.getMessage());
            String stackTraceString = Log.getStackTraceString(e);
            log(prefix + "device exists: register 'connect' receiver: trace: " + stackTraceString);
        }

        // If permission is already held, the connection starts at once. Otherwise the device is
        // stored in lastPermissionDevice for the receiver.
        final boolean hasPermissionToCommunicate = usbManager.hasPermission(device);
        if (hasPermissionToCommunicate) {
            this.connectUSB(device, supportedDevice);
        } else {
            log(prefix + "requesting permissions...");
            // Replaces any earlier pending request, so a permission broadcast only ever connects
            // the latest device.
            this.lastPermissionDevice = new ConnectUSBDeviceDescriptor(device, supportedDevice);

            final PendingIntent permissionIntent;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                // setPackage limits the broadcast to this app, and both API branches build the
                // same PendingIntent.
                permissionIntent = PendingIntent.getBroadcast(settings.getContext(), 0, new Intent(IDTECH_HID_PERMISSION).setPackage(settings.getContext().getPackageName()), PendingIntent.FLAG_MUTABLE);
            } else {
                if (Build.VERSION.SDK_INT >= thisSDKminimumAcceptedValue) {
                    permissionIntent = PendingIntent.getBroadcast(settings.getContext(), 0, new Intent(IDTECH_HID_PERMISSION).setPackage(settings.getContext().getPackageName()), PendingIntent.FLAG_MUTABLE);
                } else {
                    // Unlike the receiver registration, this throw is not caught. Below API 26 it
                    // leaves connectUSB after lastPermissionDevice has already been set.
                    throw new UnsupportedOperationException("This SDK's minimum API version should be " + thisSDKminimumAcceptedValue + "." +
                            " If it's different (lower?); update this PendingIntent create process with the example from IDTech source code");
                }
            }

            // this opens up the dialog
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    // --
    private static class ConnectUSBDeviceDescriptor {
        /**
         * Pairs the USB device awaiting permission with the model chosen for it, so the receiver
         * can finish the connection with both.
         */
        private final UsbDevice usbDevice;
        private final ControllerUSBSupportedDevice supportedDevice;

        public ConnectUSBDeviceDescriptor(UsbDevice usbDevice, ControllerUSBSupportedDevice supportedDevice) {
            this.usbDevice = usbDevice;
            this.supportedDevice = supportedDevice;
        }
    }

    // STATIC FIELDS

    private static final String IDTECH_HID_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION";
    /**
     * Handles the permission result broadcast. It ignores other actions and ignores broadcasts
     * when no request is pending. Otherwise it unregisters itself, asks UsbManager whether
     * permission is now held (it does not read the intent extras), clears lastPermissionDevice,
     * and then either connects or publishes USB_CONNECT_USB_PERMISSION_NOT_GRANTED.
     */
    private final BroadcastReceiver receiverConnectPermissions = new BroadcastReceiver() {
        final String prefix = "receiverConnectPermissions: ";

        @Override
        public void onReceive(Context context, Intent intent) {
            // we only care about IDTECH_HID_PERMISSION

            if (intent != null && intent.getAction() != null && intent.getAction().equals(IDTECH_HID_PERMISSION)) {
                // Returning here leaves the receiver registered.
                if (lastPermissionDevice == null) { return; } // no request of ours is pending
                try {
                    log(prefix + "unregister receiver: start");
                    // Unregistering throws if the receiver is not registered on this context. The
                    // error is logged, and handling continues.
                    context.unregisterReceiver(receiverConnectPermissions);
                    log(prefix + "unregister receiver: end");
                } catch (Exception e) {
                    log(prefix + "unregister receiver: error: message: " + e.getMessage());
                    log(prefix + "unregister receiver: error: type: " + e.getClass().getSimpleName());
                }

                boolean isPermissionGranted = false;

                UsbDevice lastPermissionDevice_usbDevice = lastPermissionDevice.usbDevice;
                ControllerUSBSupportedDevice lastPermissionDevice_supportedDevice = lastPermissionDevice.supportedDevice;
                if (lastPermissionDevice_usbDevice != null) {
                    final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    isPermissionGranted = usb.hasPermission(lastPermissionDevice_usbDevice);
                }
                // Cleared before connecting, so a repeated broadcast hits the null check above and
                // does nothing.
                lastPermissionDevice = null;

                if (isPermissionGranted) {
                    log(prefix + "USB: permission granted");
                    connectUSB(lastPermissionDevice_usbDevice, lastPermissionDevice_supportedDevice);
                } else {
                    // A denial goes straight to externalCallback instead of through
                    // Connect_OnConnectError, with the same null check.
                    if (externalCallback != null) {
                        log(prefix + "USB: permission denied: publishing " + ResponseCodes2.USB_CONNECT_USB_PERMISSION_NOT_GRANTED);
                        externalCallback.Connect_OnConnectError(ResponseCodes2.USB_CONNECT_USB_PERMISSION_NOT_GRANTED);
                    } else {
                        log(prefix + "USB: permission denied: ABORT (callback == null)");
                    }
                }
            }
        }
    };
    // -------- end of connection

    public void disconnect() {
        // DISCONNECTED is published only when the device holder actually tore down a connected
        // device; otherwise the app hears nothing.
        this.log("disconnect: start");
        if (this.currentDevice.disconnect()) {
            this.log("disconnect: publish: DISCONNECTED");
            this.Device_OnConnectionResponse2(ConnectionState2.DISCONNECTED);
        }
        this.log("disconnect: end");
    }

    // -------- start: transaction

    public enum DeviceStartTransaction_InterfaceTypes {
        /**
         * MSR, Contactless and Contact take the bit values 1, 2 and 4, and each combined entry is
         * their sum. For example, Contact_MSR_Contactless = 4 + 2 + 1 = 7.
         */
        MSR(1),
        Contactless(2),
        MSR_Contactless(3),
        Contact(4),
        Contact_MSR(5),
        Contact_Contactless(6),
        Contact_MSR_Contactless(7);

        private final int value;

        DeviceStartTransaction_InterfaceTypes(int newValue) {
            this.value = newValue;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Each call_* helper records which start method ran before calling the SDK, so timeout can
     * tell a contactless or MSR start from the others. If no device exists, the throw comes before
     * the record changes.
     */
    private int call_ctls_startTransaction(double amtAuthorized, double amtOther, int countryCode, int timeout, byte[] dolBytes, boolean forceOnline) throws Exception {
        IDT_Device idtDevice = this.currentDevice.getCurrentDeviceOrThrow();

        this.current_startTransaction = StartTransactionMethod.CTLS_STARTTRANSACTION;
        return idtDevice.ctls_startTransaction(amtAuthorized, amtOther, countryCode, timeout, dolBytes, forceOnline);
    }

    private int call_msr_startTransaction(double amtAuthorized, double amtOther, int countryCode, int timeout, byte[] dolBytes, boolean forceOnline) throws Exception {
        IDT_Device idtDevice = this.currentDevice.getCurrentDeviceOrThrow();

        this.current_startTransaction = StartTransactionMethod.MSR_STARTTRANSACTION;
        return idtDevice.msr_startTransaction(amtAuthorized, amtOther, countryCode, timeout, dolBytes, forceOnline);
    }

    /**
     * The device and EMV starts take a terminal type where the ctls and msr starts take a country
     * code; startTransaction passes the same getType value to all four.
     */
    private int call_device_startTransaction(double amtAuthorized, double amtOther, int terminalType, int timeout, byte[] tags, boolean forceOnline) throws Exception {
        IDT_Device idtDevice = this.currentDevice.getCurrentDeviceOrThrow();

        this.current_startTransaction = StartTransactionMethod.DEVICE_STARTTRANSACTION;
        return idtDevice.device_startTransaction(amtAuthorized, amtOther, terminalType, timeout, tags, forceOnline);
    }

    private int call_emv_startTransaction(double amtAuthorized, double amtOther, int terminalType, int timeout, byte[] tags, boolean forceOnline) throws Exception {
        IDT_Device idtDevice = this.currentDevice.getCurrentDeviceOrThrow();

        this.current_startTransaction = StartTransactionMethod.EMV_STARTTRANSACTION;
        return idtDevice.emv_startTransaction(amtAuthorized, amtOther, terminalType, timeout, tags, forceOnline);
    }

    /**
     * Starts as DEFAULT and keeps the last started method until the next start; stopTransaction
     * does not reset it.
     */
    private StartTransactionMethod current_startTransaction = StartTransactionMethod.DEFAULT;

    /**
     * Compares getValue results, so two StartTransactionMethod constants with equal values would
     * count as the same method.
     */
    public boolean isCtlsStartTransaction() {
        return this.current_startTransaction.getValue() == StartTransactionMethod.CTLS_STARTTRANSACTION.getValue();
    }

    public boolean isMsrStartTransaction() {
        return this.current_startTransaction.getValue() == StartTransactionMethod.MSR_STARTTRANSACTION.getValue();
    }

    public boolean isDeviceStartTransaction() {
        return this.current_startTransaction.getValue() == StartTransactionMethod.DEVICE_STARTTRANSACTION.getValue();
    }

    public boolean isEmvStartTransaction() {
        return this.current_startTransaction.getValue() == StartTransactionMethod.EMV_STARTTRANSACTION.getValue();
    }

    /**
     * Builds an optional tag block, picks the SDK start call by method, and maps its return code
     * to Transaction_OnTransactionStart2 or Transaction_OnTransactionStartError. SDK failures are
     * never thrown to the caller. transCompleted is reset so the EMV listener treats each
     * transaction afresh.
     */
    public void startTransaction(StartTransactionParams startTransactionParams) {
        final StartTransactionMethod method = startTransactionParams.getStartTransactionMethod();

        this.log("startTransaction: start with method: " + method);
        this.transCompleted = false;

        byte[] tagsArray = null;

        // getTags is a hex string. When it is non-empty, it is wrapped as the decoded header, one
        // length byte and the tag bytes; when it is empty, null is passed as the tags.
        if (!startTransactionParams.getTags().isEmpty()) {
            byte[] header = Common.base16Decode("DFEE1A");
            byte[] ctls_tags = Common.base16Decode((startTransactionParams).getTags());
            // The length is held in a single byte. For example, 12 tag bytes give a length byte of
            // 12 and a buffer of 4 + 12 = 16 bytes.
            byte lengthByte = (byte) ctls_tags.length;

            ByteBuffer buffer = ByteBuffer.allocate(4 + ctls_tags.length);
            buffer.put(header);
            buffer.put(lengthByte);
            buffer.put(ctls_tags);

            tagsArray = buffer.array();
        }

        // Stays -1 when no device exists or the SDK call throws. That -1 falls into the default
        // case below and becomes START_TRANSACTION_ERROR.
        int ret = -1;

        try {
            // Both are static SDK settings, applied before every start to whichever device is
            // current.
            IDT_Device.emv_allowFallback(startTransactionParams.isFallbackAllowed());
            IDT_Device.emv_setAutoAuthenticateTransaction(true);

            // Every branch passes forceOnline as false, and DEVICE_STARTTRANSACTION and DEFAULT
            // share the device-level start.
            switch (method) {
                case CTLS_STARTTRANSACTION: {
                    ret = this.call_ctls_startTransaction(
                        startTransactionParams.getAmount(),
                        startTransactionParams.getOtherAmount(),
                        startTransactionParams.getType().getValue(),
                        startTransactionParams.getTimeout(),
                        tagsArray,
                        false
                    );
                    break;
                }
                case MSR_STARTTRANSACTION: {
                    ret = this.call_msr_startTransaction(
                        startTransactionParams.getAmount(),
                        startTransactionParams.getOtherAmount(),
                        startTransactionParams.getType().getValue(),
                        startTransactionParams.getTimeout(),
                        tagsArray,
                        false
                    );
                    break;
                }
                case EMV_STARTTRANSACTION: {
                    ret = this.call_emv_startTransaction(
                        startTransactionParams.getAmount(),
                        startTransactionParams.getOtherAmount(),
                        startTransactionParams.getType().getValue(),
                        startTransactionParams.getTimeout(),
                        tagsArray,
                        false
                    );
                    break;
                }
                case DEVICE_STARTTRANSACTION:
                case DEFAULT: {
                    ret = this.call_device_startTransaction(
                        startTransactionParams.getAmount(),
                        startTransactionParams.getOtherAmount(),
                        startTransactionParams.getType().getValue(),
                        startTransactionParams.getTimeout(),
                        tagsArray,
                        false
                    );
                    break;
                }
                default : {
                    throw new RuntimeException("Can't deal with method " + method);
                }
            }
        } catch (Exception e) {
            this.log("exception: " + e.getMessage());
        }

        // A return of 0 or 61027 counts as a started transaction.
        if (/* 0xee63 */ ret == 61027 || ret == 0) {
            this.log("startTransaction: success");
            this.Transaction_OnTransactionStart2();
        } else {
            this.log("startTransaction: error (non-success return code)");

            ResponseCodes2 responseCode;

            // Java matches cases 1 and 3 exactly even though default is written before them. For
            // instance, ret 1 gives START_TRANSACTION_NOT_CONNECTED, and only codes outside every
            // case reach default.
            switch (ret) {
                // These five codes are all reported as START_TRANSACTION_SDKBUSY.
                case (21775) /* 0x550f */:
                case (29696) /* 0x7400 */:
                case (19) /* 0x13 */:
                case (60933) /* 0xee05 */:
                case (53764) /* 0xd204 */:
                {
                    responseCode = ResponseCodes2.START_TRANSACTION_SDKBUSY;
                    break;
                }
                default: {
                    // The checks below only add a log line; every code that reaches here still
                    // ends as START_TRANSACTION_ERROR.
                    this.log(String.format("startTransaction default ErrorCode: %s", ret));

                    if (ret == 21) {
                        this.log("startTransaction: no response from device");
                    }
                    if (ret == 27392) {
                        this.log("startTransaction: invalid parameter");
                    }
                    if (ret == 9) {
                        this.log("startTransaction: underlying SDK threw an exception");
                    }

                    if (ret == 20) {
                        this.log(String.format("startTransaction error: %s received 'not supported' error while operating VP3300. This should <never> happen.", ControllerUSB.class.getCanonicalName()));
                    }

                    if (ret == 27137) {
                        this.log("startTransaction error: isAutoPollOn turned off, isPassthroughModeOn turned off");
                    }

                    if (ret == 61024) {
                        this.log("startTransaction error: ctls_startTransaction > IDT_Device.activateTransaction");
                    }

                    responseCode = ResponseCodes2.START_TRANSACTION_ERROR;
                    break;
                }
                case 1: {
                    responseCode = ResponseCodes2.START_TRANSACTION_NOT_CONNECTED;
                    break;
                }
                case 3: {
                    responseCode = ResponseCodes2.START_TRANSACTION_REQUEST_TO_DEVICE_TIMEDOUT;
                    break;
                }
            }

            this.log("startTransaction: error: publishing response: " + responseCode + " (ret code: " + ret + ")");
            this.Transaction_OnTransactionStartError(responseCode);
        }
    }
    // -------- end: transaction

    // -------- start: stopTransaction
    public void stopTransaction() {
        // Cancels through the SDK and reports the result. A missing device or an exception gives
        // STOP_TRANSACTION_ERROR, 0 gives Transaction_OnTransactionStop, 1 gives
        // STOP_TRANSACTION_NOT_CONNECTED, and any other code gives STOP_TRANSACTION_ERROR.
        final int NO_CODE = -1;

        int code = NO_CODE;
        boolean isError = false;

        try {
            final IDT_Device idtDevice = this.currentDevice.getCurrentDeviceOrThrow();
            // for now, we simply stop the trans request
            code = idtDevice.device_cancelTransaction();
        } catch (Exception ex) {
            isError = true;
        }

        if (isError) {
            this.log(String.format("stopTransaction: error (np object instance for type: %s)", IDT_VP3300.class.getCanonicalName()));
            this.Transaction_OnTransactionStopError(ResponseCodes2.STOP_TRANSACTION_ERROR);
        } else {
            // If device_cancelTransaction itself returns -1, that equals NO_CODE, and neither a
            // stop nor a stop error is published.
            if (code != NO_CODE) {
                if (code == 0) {
                    this.Transaction_OnTransactionStop();
                } else {
                    ResponseCodes2 response = ResponseCodes2.STOP_TRANSACTION_ERROR;

                    switch (code) {
                        case 1:
                            response = ResponseCodes2.STOP_TRANSACTION_NOT_CONNECTED;
                            break;
                        default:
                            response = ResponseCodes2.STOP_TRANSACTION_ERROR;
                            break;
                    }

                    this.Transaction_OnTransactionStopError(response);
                }
            }
        }
    }
    // -------- end: stopTransaction

    public boolean IsConnected() {
        // Returns false both when no SDK object exists and when the connection check throws.
        try {
            final IDT_Device idtDevice = this.currentDevice.getCurrentDeviceOrThrow();
            return idtDevice.device_isConnected();
        } catch (Exception error) {
            this.log("IsConnected error: " + error.getMessage());
        }
        return false;
    }

    // #region emv stuff
    private void msrLog(String message) {
        this.log("msr log: " + message);
    }

    private void emvLog(String message) {
        this.log("emv log: " + message);
    }

    // logic for all the device callbacks
    private final OnReceiverListener onReceiverListener = new OnReceiverListener() {

        // Adds a prefix and hides the outer log, so calls on this inside the listener are prefixed
        // while ControllerUSB.this.log calls are not.
        private void log(String message) {
            ControllerUSB.this.log("OnReceiverListener: " + message);
        }

        @Override
        public void swipeMSRData(IDTMSRData msrData) {
            // Converts the SDK swipe into MsrData, may cancel the transaction, then publishes. A
            // null event, or any other exception, ends in CARD_READING_MSR_SWIPE_ERROR, and no
            // MsrData is published.
            ControllerUSB.this.msrLog("swipeMSRData: enter");
            MsrData myData = new MsrData();
            try {
                switch (msrData.event) {
                    case EVENT_MSR_CANCEL_KEY:
                        myData.setEvent(MsrDataEvent.MSR_CANCEL_KEY);
                        break;
                    case EVENT_MSR_CARD_DATA:
                        // A null encrypt type or card type leaves the matching MsrData field unset
                        // rather than set to UNKNOWN.
                        if (msrData.captureEncryptType != null) {
                            switch (msrData.captureEncryptType) {
                                case CAPTURE_ENCRYPT_TYPE_AES:
                                    myData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TYPE_AES);
                                    break;
                                case CAPTURE_ENCRYPT_TRANS_ARMOR:
                                    myData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TRANS_ARMOUR);
                                    break;
                                case CAPTURE_ENCRYPT_TYPE_NONE:
                                    myData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TYPE_NONE);
                                    break;
                                case CAPTURE_ENCRYPT_TYPE_TDES:
                                    myData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TYPE_TDES);
                                    break;
                                case CAPTURE_ENCRYPT_TYPE_UNKNOWN:
                                    myData.setCaptureEncryptType(CaptureEncryptType.CAPTURE_ENCRYPT_TYPE_UNKNOWN);
                                    break;
                            }
                        }
                        if (msrData.cardType != null) {
                            switch (msrData.cardType) {
                                case CAPTURE_ENCODE_TYPE_ISOABA:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_ISOABA);
                                    break;
                                case CAPTURE_ENCODE_TYPE_AAMVA:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_AAMVA);
                                    break;
                                case CAPTURE_ENCODE_TYPE_UNKNOWN:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_UNKNOWN);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Raw:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Raw);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Other:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Other);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Manual_Entry_Enhanced_Mode:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Manual_Entry_Enhanced_Mode);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Jis_I:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Jis_I);
                                    break;
                                case CAPTURE_ENCODE_TYPE_JisI_II:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_JisI_II);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Jis_II_Security:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Jis_II_Security);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Jis_II:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Jis_II);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel3:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel3);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel1:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel1);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_UnionPay:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_UnionPay);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_Others:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Others);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_MasterCard:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_MasterCard);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_JCB:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_JCB);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_Discover:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_Discover);
                                    break;
                                case CAPTURE_ENCODE_TYPE_Contactless_AmericanExpress:
                                    myData.setCaptureEncodeType(CaptureEncodeType.CAPTURE_ENCODE_TYPE_Contactless_AmericanExpress);
                                    break;
                            }
                        }
                        myData.setEvent(MsrDataEvent.MSR_CARD_DATA);
                        // Order matters: updateMsrData sets the unencrypted tag map that
                        // updateTags then adds to. The MsrData overload is chosen because myData
                        // is an MsrData.
                        updateMsrData(msrData, myData);
                        updateTags(msrData, myData);
                        break;
                    case EVENT_MSR_BACKSPACE_KEY:
                        myData.setEvent(MsrDataEvent.MSR_BACKSPACE_KEY);
                        break;
                    case EVENT_MSR_ENTER_KEY:
                        myData.setEvent(MsrDataEvent.MSR_ENTER_KEY);
                        break;
                    case EVENT_MSR_UNKNOWN:
                        myData.setEvent(MsrDataEvent.MSR_UNKNOWN);
                        break;
                    case EVENT_MSR_DATA_ERROR:
                        myData.setEvent(MsrDataEvent.MSR_DATA_ERROR);
                        break;
                }

                msrLog("Do we stop the transaction?");

                // The check runs for every event, so with the flag on, key and error events also
                // cancel the transaction.
                if (settings != null) {
                    if (settings.getStopTransactionOnMSRData()) {
                        try {
                            msrLog("yes - stopping...");

                            final IDT_Device idtDevice = currentDevice.getCurrentDeviceOrThrow();
                            idtDevice.device_cancelTransaction();

                            msrLog("yes - stopped!");
                        } catch (Exception ex) {
                            msrLog("no (device instance null.");
                        }
                    } else {
                        msrLog("no (disabled via settings)");
                    }
                } else {
                    msrLog("no-op (settings object null)");
                }

                msrLog("swipeMSRData: calling Transaction_OnMsrCardRead2");
                // Published for every event type, including key presses and data errors, which
                // carry only the event.
                Transaction_OnMsrCardRead2(myData);
            } catch (Exception e) {
                msrLog("swipeMSRData: error happened:");
                msrLog("swipeMSRData: error: " + e.getMessage());
                CardReading_Error(ResponseCodes2.CARD_READING_MSR_SWIPE_ERROR);
            }
        }

        /**
         * here we possibly handle "use chip reader"
         *
         * @param displayLines (usually 1 line)
         */
        @Override
        public void lcdDisplay(int mode, String[] displayLines, int timeout) {
            // Logs only when the SDK sends exactly one line, but Shared still receives every
            // array.
            if (displayLines != null && displayLines.length == 1) {
                log("lcd display: " + displayLines[0]);
            }

            // When Shared's check returns true, the message is reported as
            // CARD_READING_SWIPE_SAYS_USE_CHIP_READER. The listener's prefixed log is passed in
            // for its messages.
            if (Shared.handle_lcdDisplay_UseChipReader(displayLines, this::log)) {
                CardReading_Error(ResponseCodes2.CARD_READING_SWIPE_SAYS_USE_CHIP_READER);
            }
        }

        // This overload and the empty overrides below ignore their events.
        @Override
        public void lcdDisplay(int mode, String[] displayLines, int timeout, byte[] resData, byte settingValue) {
        }

        @Override
        public void ctlsEvent(byte event, byte scheme, byte data) {
        }

        /**
         * for both EMV contact and contactless
         */
        @Override
        public void emvTransactionData(IDTEMVData emvData) {
            // First turns the SDK result into an EmvData result and flags errors. Then it either
            // publishes the error result at once, or fills in the data and applies the card-type
            // rules. TRANSACTION_CANCELED results are dropped without publishing, and so are
            // contact START_TRANS_SUCCESS and GO_ONLINE results.
            emvLog("start");

            boolean hasErrors = false;
            EmvData results = new EmvData();

            if (emvData != null) {
                results.setResult(emvData.result);
            }

            // A null emvData is treated as NO_RESPONSE and flagged as an error.
            if (emvData == null) {
                hasErrors = true;
                results.setResult(EmvDataResult.NO_RESPONSE.getValue());
            } else {
                // The raw code 60938 becomes CHIP_ERROR before the EmvDataResult checks run.
                // APP_NO_MATCHING also becomes CHIP_ERROR, and MSR_CARD_ERROR becomes
                // SWIPE_NON_ICC.
                if (emvData.result == 60938 /* 0xee0a */) {
                    hasErrors = true;
                    results.setResult(EmvDataResult.CHIP_ERROR.getValue());
                } else {
                    if (results.getResult() == EmvDataResult.APP_NO_MATCHING.getValue()) {
                        hasErrors = true;
                        results.setResult(EmvDataResult.CHIP_ERROR.getValue());
                    } else {
                        if (results.getResult() == EmvDataResult.MSR_CARD_ERROR.getValue()) {
                            hasErrors = true;
                            results.setResult(EmvDataResult.SWIPE_NON_ICC.getValue());
                        } else if (results.getResult() == EmvDataResult.TRANSACTION_CANCELED.getValue()) {
                            // transaction canceled: nothing is published
                            return;
                        }
                    }
                }
            }

            // Error results carry only the mapped result code; no card data is copied.
            if (hasErrors) {
                emvLog("has error... do we stop the transaction?");

                if (settings != null) {
                    if (settings.getStopTransactionOnEMVData()) {
                        try {
                            emvLog("yes - stopping...");

                            final IDT_Device idtDevice = currentDevice.getCurrentDeviceOrThrow();
                            idtDevice.device_cancelTransaction();

                            emvLog("yes - stopped!");
                        } catch (Exception ex) {
                            emvLog("no (device instance null.");
                        }
                    } else {
                        emvLog("no (disabled via settings)");
                    }
                } else {
                    emvLog("no-op (settings object null)");
                }

                // The error result is published whether stopping succeeded, failed or was turned
                // off.
                Transaction_OnEmvCardRead2(results);
            } else {
                // we continue putting things together
                results.setCardType(emvData.cardType);
                // Reached only with a non-null emvData, because the null case set hasErrors.
                results.setMaskedTags(emvData.maskedTags);
                results.setHasAdvise(emvData.emv_hasAdvise);
                results.setHasReversal(emvData.emv_hasReversal);
                results.setEncryptedTags(emvData.encryptedTags);
                results.setEncryptionMode(emvData.encryptionMode);
                results.setUnencryptedTags(emvData.unencryptedTags);

                // The EmvData overload merges fastEMV tags from the embedded swipe data into the
                // unencrypted tags, keeping any tags already there.
                updateTags(emvData.msr_cardData, results);

                // When emvData carries no swipe data, updateMsrData returns early and the new
                // MsrData stays empty.
                if (results.getCardData() == null) {
                    results.setCardData(new MsrData());
                    updateMsrData(emvData.msr_cardData, results.getCardData());
                }

                // For contactless cards, NO_RESPONSE and GO_ONLINE_CTLS are both published as
                // APPROVED. Contactless results always take the else branch below, so they are
                // published at once.
                if (results.getCardType() == CardType.CONTACTLESS.getValue()) {
                    // contactless: no response / go online are reported as approved
                    if (results.getResult() == EmvDataResult.NO_RESPONSE.getValue() || results.getResult() == EmvDataResult.GO_ONLINE_CTLS.getValue()) {
                        results.setResult(EmvDataResult.APPROVED.getValue());
                    }
                } else if (results.getCardType() == CardType.CONTACT.getValue()) {
                    // A DECLINED that arrives after a contact transaction was marked completed is
                    // published as APPROVED.
                    if ((results.getResult() == EmvDataResult.DECLINED.getValue()) &&
                        transCompleted
                    ) {
                        results.setResult(EmvDataResult.APPROVED.getValue());
                    }
                    // A contact START_TRANS_SUCCESS only marks the transaction completed. Nothing
                    // is published until the next EMV result, which then takes the completed path.
                    if (results.getResult() == EmvDataResult.START_TRANS_SUCCESS.getValue()) {
                        results.setResult(EmvDataResult.APPROVED.getValue());
                        transCompleted = true;
                        return;
                    }
                    // A contact GO_ONLINE marks completion and answers the card through
                    // completeTransaction without publishing. A following DECLINED is then turned
                    // into APPROVED and published, and transCompleted is cleared.
                    if (results.getResult() == EmvDataResult.GO_ONLINE.getValue()) {
                        results.setResult(EmvDataResult.APPROVED.getValue());
                        transCompleted = true;
                        completeTransaction();
                        return;
                    }
                }

                // A contact result that arrives before completion may cancel the transaction,
                // depending on settings, and is published with transCompleted still false.
                if (results.getCardType() == CardType.CONTACT.getValue() &&
                    !transCompleted
                ) {
                    emvLog("Do we stop the transaction?");

                    if (settings.getStopTransactionOnEMVData()) {
                        try {
                            emvLog("yes - stopping...");

                            final IDT_Device idtDevice = currentDevice.getCurrentDeviceOrThrow();
                            idtDevice.device_cancelTransaction();

                            emvLog("yes - stopped!");
                        } catch (Exception e) {
                            emvLog("no (device instance null)");
                        }
                    } else {
                        emvLog("no (disabled via settings)");
                    }

                    emvLog("publishing EMV results (end)...");
                    Transaction_OnEmvCardRead2(results);
                    emvLog("publishing EMV results - success!");
                } else {
                    emvLog("publishing emv results... (not contact OR trans completed)");
                    // Clearing the flag ends the completed state, so the next contact result
                    // starts again on the not-completed path.
                    transCompleted = false;
                    Transaction_OnEmvCardRead2(results);

                    results = null;
                }
            }
        }

        @Override
        public void dataInOutMonitor(byte[] data, boolean isIncoming) {
        }

        @Override
        public void deviceConnected() {
            // deviceConnected maps to CONNECTED and deviceDisconnected to USB_DETACHED; a manual
            // disconnect publishes DISCONNECTED from the outer disconnect instead.
            log("deviceConnected: publishing CONNECTED");
            ControllerUSB.this.Device_OnConnectionResponse2(ConnectionState2.CONNECTED);
        }

        @Override
        public void deviceDisconnected() {
            log("deviceDisconnected: publishing USB_DETACHED");
            ControllerUSB.this.Device_OnConnectionResponse2(ConnectionState2.USB_DETACHED);
        }

        @Override
        public void timeout(int errorCode) {

            // How 61091 is reported depends on the last started method. After a contactless or MSR
            // start it becomes a card-reading error; otherwise it becomes Device_CardInserted2.
            if (errorCode == 61091 /* 0xeea3 */) {
                if (ControllerUSB.this.isCtlsStartTransaction()) {
                    CardReading_Error(ResponseCodes2.CARD_READING_CARD_INSERTED_WHEN_CTLS_SWIPE_REQUESTED);
                } else if (ControllerUSB.this.isMsrStartTransaction()) {
                    CardReading_Error(ResponseCodes2.CARD_READING_CARD_INSERTED_WHEN_CTLS_SWIPE_REQUESTED);
                } else {
                    Device_CardInserted2();
                }
            } else if (errorCode == 23 /* 0x17 */) {
                Connect_OnConnectError(ResponseCodes2.CONNECT_DEVICE_TIMEOUT);
            } else if (errorCode == 24 /* 0x18 */) {
                // For code 24, the static IDT_Device.readyForCardSwipe flag decides between a
                // swipe timeout and a start timeout.
                if (IDT_Device.readyForCardSwipe) {
                    CardReading_Error(ResponseCodes2.CARD_READING_MSR_SWIPE_TIMEOUT);
                } else {
                    // START_TRANSACTION_TIMEOUT goes through Transaction_OnTransactionStartError,
                    // the same path as the start errors from startTransaction.
                    Transaction_OnTransactionStartError(ResponseCodes2.START_TRANSACTION_TIMEOUT);
                }
            } else if (errorCode == 61024 /* 0xee60 */) {
                CardReading_Error(ResponseCodes2.CARD_READING_MSR_SWIPE_ERROR);
            } else {
                if (errorCode == 10 /* 0x0a */) {
                    CardReading_Error(ResponseCodes2.CARD_READING_MSR_FAILED_OR_NACK);
                } else {
                    // any other code is mapped to a known ErrorCode2, else reported as UNKNOWN
                    {
                        // Any remaining code is matched against ErrorCode2 by getValue. A code
                        // with no matching entry is reported as ErrorCode2.UNKNOWN.
                        ErrorCode2 valueToReport = ErrorCode2.UNKNOWN;
                        for (ErrorCode2 errorCodeValue : ErrorCode2.values()) {
                            if (errorCodeValue.getValue() == errorCode) {
                                valueToReport = errorCodeValue;
                                break;
                            }
                        }

                        Device_OnErrorCode2(valueToReport);
                    }
                }
            }
        }

        @Override
        public void autoConfigCompleted(StructConfigParameters deviceConfig) {
        }

        @Override
        public void autoConfigProgress(int progress) {
        }

        @Override
        public void msgRKICompleted(String tr31KeyBlock) {
        }

        @Override
        public void ICCNotifyInfo(byte[] status, String msg) {
        }

        @Override
        public void msgBatteryLow() {
            // A low-battery message is only logged, never forwarded to externalCallback.
            this.log("************* CRITICAL start *************");
            this.log("msgBatteryLow");
            this.log("************* CRITICAL end *************");
        }

        @Override
        public void LoadXMLConfigFailureInfo(int errorCode, String moreInfo) {
        }

        @Override
        public void msgAudioVolumeAjustFailed() {
        }

        @Override
        public void msgToConnectDevice() {
        }

        // Passes every swipe field of the SDK object into msrData through its setters. A null
        // params leaves msrData untouched, and msrData must be non-null whenever params is.
        public void updateMsrData(IDTMSRData params, MsrData msrData) {
            if (params == null) {
                return;
            }

            msrData.setCardData(params.cardData);

            msrData.setTrack1(params.track1);
            msrData.setTrack2(params.track2);
            msrData.setTrack3(params.track3);

            msrData.setTrack1Length(params.track1Length);
            msrData.setTrack2Length(params.track2Length);
            msrData.setTrack3Length(params.track3Length);

            msrData.setEncTrack1(params.encTrack1);
            msrData.setEncTrack2(params.encTrack2);
            msrData.setEncTrack3(params.encTrack3);

            msrData.setKsn(params.KSN);
            msrData.setCardDataFlag(params.cardDataFlag);
            msrData.setCTLS(params.isCTLS);

            msrData.setT1DecodeStatus(params.t1DecodeStatus);
            msrData.setT2DecodeStatus(params.t2DecodeStatus);
            msrData.setT3DecodeStatus(params.t3DecodeStatus);

            msrData.setSerialNumber(params.serialNumber);
            msrData.setIccPresent(params.iccPresent);

            msrData.setOptionalBytes(params.optionalBytes);
            msrData.setCaptureEncodeStatus(params.captureEncodeStatus);

            msrData.setHasDE055(params.hasDE055);
            msrData.setDE055Len(params.DE055Len);
            msrData.setDE055Data(params.DE055Data);

            msrData.setTLVLen(params.TLVLen);
            msrData.setTLVData(params.TLVData);

            msrData.setRawTrackData(params.rawTrackData);
            msrData.setUnencryptedTags(params.unencryptedTags);
            msrData.setEncryptedTags(params.encryptedTags);
            msrData.setMaskedTags(params.maskedTags);
        }
    };

    /**
     * Decodes the hex fastEMV string into TLV tags and adds the ones missing from the target's
     * unencrypted tag map; on a duplicate key the existing entry wins. Does nothing when either
     * object, the target map or fastEMV is null, or when processTLV returns no "tags" map.
     */
    private void updateTags(IDTMSRData msrData, EmvData emvData) {
        if (emvData == null || emvData.getUnencryptedTags() == null ||
                msrData == null || msrData.fastEMV == null) {
            return;
        }

        log("EMV Tags: " + msrData.fastEMV);

        Map<String, Map<String, byte[]>> decodedTLV = Common.processTLV(Common.hexStringToByteArray(msrData.fastEMV));
        Map<String, byte[]> tlvMap = decodedTLV.get("tags");
        if (tlvMap != null) {
            for (Map.Entry<String, byte[]> tlv :
                    tlvMap.entrySet()) {
                if (!emvData.getUnencryptedTags().containsKey(tlv.getKey())) {
                    emvData.getUnencryptedTags().put(tlv.getKey(), tlv.getValue());
                }
            }
        }
    }

    /**
     * The same merge as the EmvData overload, applied to the tag map of an MsrData.
     */
    private void updateTags(IDTMSRData msrData, MsrData msrDataO) {
        if (msrDataO == null || msrDataO.getUnencryptedTags() == null ||
                msrData == null || msrData.fastEMV == null) {
            return;
        }

        log("EMV Tags: " + msrData.fastEMV);

        Map<String, Map<String, byte[]>> decodedTLV = Common.processTLV(Common.hexStringToByteArray(msrData.fastEMV));
        Map<String, byte[]> tlvMap = decodedTLV.get("tags");
        if (tlvMap != null) {
            for (Map.Entry<String, byte[]> tlv : tlvMap.entrySet()) {
                if (!msrDataO.getUnencryptedTags().containsKey(tlv.getKey())) {
                    msrDataO.getUnencryptedTags().put(tlv.getKey(), tlv.getValue());
                }
            }
        }
    }

    // PIN requests are ignored
    private final OnReceiverListenerPINRequest onReceiverListenerPINRequest =
            (requestType, data, extraData, minLength, maxLength, message) -> {};
    // -------- end of emv stuff

    private int completeTransaction() {
        // tag 8A: authorization response code
        byte[] tag8AData = new byte[] {0x5A, 0x33};

        // issuer authentication data
        byte[] tag91Data = new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x30, 0x30};

        // Sends the fixed tag 8A and tag 91 arrays to emv_completeTransaction. The method always
        // returns -1, whether the SDK call succeeds or throws, and failures are only logged.
        try {
            IDT_Device idtDevice = this.currentDevice.getCurrentDeviceOrThrow();
            idtDevice.emv_completeTransaction(false, tag8AData, tag91Data, null, null);
        } catch (Exception e) {
            log("ControllerUSB: completeTransaction: error: message: " + e.getMessage());
            log("ControllerUSB: completeTransaction: error: type: " + e.getClass().getSimpleName());
        }

        return -1;
    }

    /**
     * Returns null when no device exists or BatteryStatusCommand.get throws, so callers must check
     * for null.
     */
    public BatteryStatusCommand getBatteryStatus() {
        try {
            IDT_Device idtDevice = this.currentDevice.getCurrentDeviceOrThrow();
            return BatteryStatusCommand.get(idtDevice);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Switches the shared Logger on or off; log below and every prefixed log in this class go
     * through it.
     */
    public void setEnableLogging(boolean enableLogging) {
        Logger.enableLogging(enableLogging);
    }

    @Override
    public void log(String message) {
        Logger.log(message);
    }

}
