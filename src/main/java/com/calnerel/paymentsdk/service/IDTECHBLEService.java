/*
 * Wraps a single IDT_VP3300 for one Activity. Android's LE scanner and bonded-device list find
 * readers; BluetoothLEController and registerListen hand the chosen one to the SDK. As the SDK's
 * OnReceiverListener, the class turns reader events into ICallbackEMV calls and turns one card
 * result per transaction into ICallbackTransaction.call. Per-transaction flags (isRefund,
 * isFallback, isNonTechnicalFallback, cardReported) and the serial number and kernel version
 * cached by readDeviceInfo are shared between the start call and the listener callbacks. The usual
 * order is scan, connect, setCallbackTransaction, then startEMVTransaction.
 */
package com.calnerel.paymentsdk.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.bluetooth.BluetoothLEController;
import com.calnerel.paymentsdk.transaction.EMVTransaction;
import com.calnerel.paymentsdk.transaction.ICallbackEMV;
import com.calnerel.paymentsdk.transaction.ICallbackTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds, connects and drives a Bluetooth LE reader through IDT_VP3300. Reader events go to the
 * ICallbackEMV; a card read goes to the transaction set by setCallbackTransaction, once per
 * transaction.
 */
public class IDTECHBLEService implements OnReceiverListener {
	private final static String TAG = "PaymentSDK";
	/**
	 * These keys name the entries of getDeviceSettings' map and the path that runInitialSetup
	 * reads from the server's configuration JSON.
	 */
	private final static String DEVICE_SERIAL_NUMBER = "device_serial_number";
	private final static String KERNEL_VERSION = "kernel_version";
	private final static String GENERAL_CONFIGURATION = "general_configuration";
	private final static String TERMINAL_ICS_TYPE = "terminal_ics_type";
	// the tag that carries the key serial number of the encrypted EMV data
	private final static String TAG_KSN = "DFEE12";
	// EMV transaction types (tag 9C)
	private final static int TYPE_SALE = 0x00;
	private final static int TYPE_REFUND = 0x20;
	private final static int TRANSACTION_TIMEOUT = 60;
	// device_startTransaction's return for a contact start the reader goes on with (status 0x63)
	private final static int CONTACT_STARTED = 0xEE63;
	// IDTEMVData.result codes (as com.ralridex.tbd.lib's EmvDataResult names them)
	private final static int RESULT_APPROVED_OFFLINE = 0;
	private final static int RESULT_APPROVED = 2;
	private final static int RESULT_GO_ONLINE = 4;
	private final static int RESULT_GO_ONLINE_CTLS = 9;
	private final static int RESULT_CHIP_ERROR = 10;
	private final static int RESULT_MSR_SUCCESS = 0x11;
	/**
	 * In emvTransactionData, RESULT_CHIP_ERROR and RESULT_FALLBACK_SITUATION lead to a technical
	 * fallback, and RESULT_APP_NO_MATCHING leads to a non-technical one.
	 */
	private final static int RESULT_FALLBACK_SITUATION = 0x3004;
	private final static int RESULT_APP_NO_MATCHING = 0x5005;

	/**
	 * Only startEMVTransaction reads this, so it must be set before the start. Nothing here clears
	 * it, so it stays on for later transactions until the caller resets it.
	 */
	public boolean isRefund = false;
	// set when the chip had no matching application, so the swipe that follows is a
	// non-technical fallback
	public boolean isNonTechnicalFallback = false;
	/**
	 * Sent with the card read so the server can tell that a swipe followed a failed or unsupported
	 * chip. emvTransactionData sets it and startEMVTransaction clears it.
	 */
	private boolean isFallback = false;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean isPluginRequest = false;
	/**
	 * Lets only the first card result of a transaction reach call(). Later MSR or EMV results are
	 * dropped until startEMVTransaction clears the flag.
	 */
	private boolean cardReported = false;

	private final ICallbackEMV callback;
	private final Activity activity;
	private ReaderInfo.DEVICE_TYPE deviceType;
	private IDT_VP3300 idt_vp3300;
	private ICallbackTransaction callbackTransaction;
	/**
	 * Both stay empty until readDeviceInfo succeeds. A failed read keeps the previous value.
	 */
	private String serialNumber = "";
	private String kernelVersion = "";

	/**
	 * Main-looper handler used only to post and cancel the timed stopScan.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by address and kept in insertion order. Each device is reported once per scan, and
	 * knownDevices offers them in discovery order.
	 */
	private final Map<String, BluetoothDevice> foundDevices = new LinkedHashMap<String, BluetoothDevice>();
	private String searchString;
	/**
	 * Lets stopScanForDevices skip scanner.stopScan when nothing is running. onScanFailed clears
	 * it as well.
	 */
	private boolean scanning = false;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// Null devices, devices already reported in this scan and devices the search string
			// rejects are all skipped.
			if (device == null || foundDevices.containsKey(device.getAddress()) || !matches(device))
				return;
			foundDevices.put(device.getAddress(), device);
			callback.onDeviceFound(device);
		}

		@Override
		public void onScanFailed(int errorCode) {
			// Cleared so the next stopScanForDevices does not stop a scan that has already ended.
			scanning = false;
			callback.onMessage("Scan failed: " + errorCode);
		}
	};

	/**
	 * The same instance is posted and later removed, so removeCallbacks can cancel a pending timed
	 * stop.
	 */
	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			stopScanForDevices();
		}
	};

	public IDTECHBLEService(ICallbackEMV callback, Activity activity, ReaderInfo.DEVICE_TYPE deviceType) {
		this.callback = callback;
		this.activity = activity;
		this.deviceType = deviceType;
		// This object is the SDK's listener, so reader events come back through the overrides at
		// the end of the class.
		idt_vp3300 = new IDT_VP3300(this, null, activity);
		// Applied to the SDK at construction and again on every setDeviceType.
		idt_vp3300.device_setDeviceType(deviceType);
	}

	public boolean isPluginRequest() {
		return isPluginRequest;
	}

	/**
	 * Setter with the same name as the getter.
	 */
	public void isPluginRequest(boolean isPluginRequest) {
		this.isPluginRequest = isPluginRequest;
	}

	public ReaderInfo.DEVICE_TYPE getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
		this.deviceType = deviceType;
		idt_vp3300.device_setDeviceType(deviceType);
	}

	public IDT_VP3300 getIdt_vp3300() {
		return idt_vp3300;
	}

	/**
	 * A replacement during a transaction sends the card read to the new object. With null,
	 * reportSwipe and reportEMV drop the read without setting cardReported.
	 */
	public void setCallbackTransaction(EMVTransaction callbackTransaction) {
		this.callbackTransaction = callbackTransaction;
	}

	/**
	 * Reports each reader whose address starts with, or whose name contains, the search string
	 * (any reader when it is empty). A duration of 0 scans until stopScanForDevices.
	 */
	public void scanForDevices(String searchString, long scanDurationSeconds) {
		// Null when there is no Bluetooth adapter or when it is switched off.
		BluetoothLeScanner scanner = getScanner();
		if (scanner == null) {
			callback.onMessage("Bluetooth is not available");
			return;
		}
		// Any earlier scan and its pending timer are stopped first, so two scans never share
		// scanCallback. Clearing foundDevices makes readers seen before be reported again.
		stopScanForDevices();
		this.searchString = searchString;
		foundDevices.clear();
		scanning = true;
		scanner.startScan(scanCallback);
		// For example, 10 posts stopScan after 10000 ms. Zero or a negative value leaves the scan
		// running until stopScanForDevices or a connect.
		if (scanDurationSeconds > 0)
			handler.postDelayed(stopScan, scanDurationSeconds * 1000);
	}

	public void stopScanForDevices() {
		// Removed before the scanning check, so a pending timed stop is cancelled even when no
		// scan is running.
		handler.removeCallbacks(stopScan);
		if (!scanning)
			return;
		scanning = false;
		// If Bluetooth was switched off in the meantime, the scanner is null and only the flag is
		// cleared.
		BluetoothLeScanner scanner = getScanner();
		if (scanner != null)
			scanner.stopScan(scanCallback);
	}

	/** Looks among the readers found by the scan, then the bonded ones. */
	public boolean connectDeviceByName(String name) {
		if (name == null)
			return false;
		// The name is compared exactly and case-sensitively. The first match in knownDevices order
		// wins, and devices with a null name never match.
		for (BluetoothDevice device : knownDevices()) {
			if (name.equals(device.getName()))
				return connect(device);
		}
		return false;
	}

	public boolean connectDeviceByAddress(String address) {
		if (address == null)
			return false;
		// The address is compared ignoring case. Scan results come before bonded devices.
		for (BluetoothDevice device : knownDevices()) {
			if (address.equalsIgnoreCase(device.getAddress()))
				return connect(device);
		}
		return false;
	}

	public boolean disconnectDevice() {
		return idt_vp3300.device_disconnectBLE();
	}

	/**
	 * Sends the idle and sleep timeouts (8 hex digits, as EMVTransaction.setTimeouts builds them).
	 */
	public void setTimeouts(String timeOutInHex) {
		// Uses the SDK singleton. A nonzero return is reported through onMessage with the SDK's
		// text for the code and is not returned to the caller.
		int ret = IDT_VP3300.getSDKInstance().device_setPMCStatus(Common.getBytesFromHexString(timeOutInHex), new ResDataStruct());
		if (ret != 0)
			callback.onMessage("Set timeouts failed: " + describe(ret));
	}

	/** Deletes the SDK's saved logs. */
	public void clearLog() {
		int ret = IDT_VP3300.getSDKInstance().log_deleteLogs();
		// Only negative returns count as failure here, whereas setTimeouts treats any nonzero
		// return as failure.
		if (ret < 0)
			callback.onMessage("Clear log failed: " + describe(ret));
	}

	/**
	 * Starts a sale (or a refund when isRefund is set) for the amount; the card read is reported
	 * to the transaction through call().
	 */
	public void startEMVTransaction(double amount) {
		// Refreshed first so that the card report carries the current serial number and kernel
		// version.
		readDeviceInfo();
		// The per-transaction flags are reset before the start, so a result from this transaction
		// never sees the previous transaction's state.
		isFallback = false;
		isNonTechnicalFallback = false;
		cardReported = false;
		// Fallback must be allowed for a chip failure to lead to a swipe, and the fallback cases
		// in emvTransactionData depend on that.
		IDT_VP3300.emv_allowFallback(true);
		IDT_VP3300.emv_setAutoAuthenticateTransaction(true);
		// The second amount is 0, and the transaction type is chosen from isRefund at this moment.
		int ret = idt_vp3300.device_startTransaction(amount, 0, isRefund ? TYPE_REFUND : TYPE_SALE, TRANSACTION_TIMEOUT, null, false);
		// CONTACT_STARTED counts as started, so only other nonzero codes produce a message.
		if (ret != 0 && ret != CONTACT_STARTED)
			callback.onMessage("Start transaction failed: " + describe(ret));
	}

	public void cancelEMVTransaction() {
		// The flags are not reset here; the next startEMVTransaction resets them.
		idt_vp3300.device_cancelTransaction();
	}

	/** What the payment server needs to send this reader its configuration. */
	public HashMap<String, Object> getDeviceSettings() {
		// Reads the device info again. If a read fails, the previous value (or "") is sent.
		readDeviceInfo();
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put(DEVICE_SERIAL_NUMBER, serialNumber);
		settings.put(KERNEL_VERSION, kernelVersion);
		return settings;
	}

	/** Sets the reader's terminal configuration to the server's terminal_ics_type. */
	public void runInitialSetup(JSONObject configuration) {
		try {
			// A missing object or key, or a value that is not an int, throws JSONException and
			// ends in the catch below without changing the reader.
			int icsType = configuration.getJSONObject(GENERAL_CONFIGURATION).getInt(TERMINAL_ICS_TYPE);
			int ret = IDT_VP3300.getSDKInstance().emv_setTerminalMajorConfiguration(icsType);
			if (ret != 0)
				callback.onMessage("Initial setup failed: " + describe(ret));
		} catch (JSONException e) {
			callback.onMessage("Initial setup failed: " + e.getMessage());
		}
	}

	private BluetoothLeScanner getScanner() {
		BluetoothAdapter adapter = getAdapter();
		// A disabled adapter is treated the same as a missing one.
		return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
	}

	private BluetoothAdapter getAdapter() {
		BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	private boolean matches(BluetoothDevice device) {
		// A null or empty search string matches every device.
		if (searchString == null || searchString.isEmpty())
			return true;
		String name = device.getName();
		// The address prefix is compared ignoring case, but the name must contain the search
		// string exactly. So "ab" matches an address starting "AB" but not a name containing only
		// "AB".
		return device.getAddress().toUpperCase().startsWith(searchString.toUpperCase())
				|| (name != null && name.contains(searchString));
	}

	private Iterable<BluetoothDevice> knownDevices() {
		// Found devices are copied first, so a scan result takes precedence over a bonded device
		// with the same address.
		Map<String, BluetoothDevice> devices = new LinkedHashMap<String, BluetoothDevice>(foundDevices);
		BluetoothAdapter adapter = getAdapter();
		if (adapter != null && adapter.getBondedDevices() != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (!devices.containsKey(device.getAddress()))
					devices.put(device.getAddress(), device);
			}
		}
		return devices.values();
	}

	private boolean connect(BluetoothDevice device) {
		// Stopping the scan first keeps it from running while the SDK connects.
		stopScanForDevices();
		// The name and device are set as static SDK state before registerListen. The return value
		// only means that a device was handed over.
		Common.setBLEDeviceName(device.getName());
		BluetoothLEController.setBluetoothDevice(device);
		idt_vp3300.registerListen();
		return true;
	}

	private void readDeviceInfo() {
		// Each value changes only when its SDK call returns 0.
		IDT_Device device = IDT_VP3300.getSDKInstance();
		StringBuilder sb = new StringBuilder();
		if (device.config_getSerialNumber(sb) == 0)
			serialNumber = sb.toString();
		sb = new StringBuilder();
		if (device.emv_getEMVKernelVersion(sb) == 0)
			kernelVersion = sb.toString();
	}

	private String describe(int code) {
		return IDT_VP3300.getSDKInstance().device_getResponseCodeString(code);
	}

	private void reportSwipe(IDTMSRData card) {
		// Nothing is reported without a transaction, after a card was already reported, or for
		// empty card data. In those cases cardReported stays unchanged.
		if (callbackTransaction == null || cardReported || card == null || card.cardData == null || card.cardData.length == 0)
			return;
		cardReported = true;
		// The raw bytes exactly as received are sent as hex. A null KSN becomes "".
		callbackTransaction.call("MSR", hex(card.cardData), hex(card.KSN), serialNumber, kernelVersion, isFallback);
	}

	private void reportEMV(IDTEMVData emvData) {
		if (callbackTransaction == null || cardReported)
			return;
		cardReported = true;
		// cardType 1 is contactless
		String type = emvData.cardType == 1 ? "EMVTap" : "EMVChip";
		// The KSN comes from DFEE12 among the unencrypted tags. Null maps or a missing tag give
		// "".
		byte[] ksn = emvData.unencryptedTags == null ? null : emvData.unencryptedTags.get(TAG_KSN);
		// Unencrypted entries are followed by encrypted ones, each written again as TLV hex. A
		// null map contributes "", and masked tags are not part of the string.
		String tlv = Common.getTagString(emvData.unencryptedTags) + Common.getTagString(emvData.encryptedTags);
		callbackTransaction.call(type, tlv, hex(ksn), serialNumber, kernelVersion, isFallback);
	}

	private static String hex(byte[] data) {
		return data == null ? "" : Common.getHexStringFromBytes(data);
	}

	@Override
	public void swipeMSRData(IDTMSRData card) {
		reportSwipe(card);
	}

	@Override
	public void emvTransactionData(IDTEMVData emvData) {
		if (emvData == null)
			return;
		switch (emvData.result) {
			case RESULT_APP_NO_MATCHING:
				// no application on the chip: the swipe that follows is a non-technical fallback
				isFallback = true;
				isNonTechnicalFallback = true;
				callback.onMessage("Chip not supported, swipe the card");
				break;
			case RESULT_CHIP_ERROR:
			case RESULT_FALLBACK_SITUATION:
				isFallback = true;
				// Cleared in case an earlier no-match result in this transaction had set it.
				isNonTechnicalFallback = false;
				callback.onMessage("Chip read failed, swipe the card");
				break;
			case RESULT_MSR_SUCCESS:
				// A swipe reported through the EMV path goes through the same once-per-transaction
				// check as swipeMSRData.
				reportSwipe(emvData.msr_cardData);
				break;
			case RESULT_APPROVED_OFFLINE:
			case RESULT_APPROVED:
			case RESULT_GO_ONLINE:
			case RESULT_GO_ONLINE_CTLS:
				// Offline approval and go-online results are reported the same way, and the
				// receiver gets the tags either way.
				reportEMV(emvData);
				break;
			default:
				// Any other result is shown as four hex digits; for example, 261 gives "EMV result
				// 0x0105".
				callback.onMessage("EMV result " + String.format("0x%04X", emvData.result));
				break;
		}
	}

	@Override
	public void lcdDisplay(int mode, String[] lines, int timeout) {
		// Lines are joined with "\n". A null or empty array sends nothing.
		if (lines != null && lines.length > 0)
			callback.onMessage(String.join("\n", lines));
	}

	@Override
	public void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId) {
		// The language code and message id are ignored.
		lcdDisplay(mode, lines, timeout);
	}

	@Override
	public void deviceConnected() {
		callback.onDeviceConnected();
	}

	@Override
	public void deviceDisconnected() {
		callback.onDeviceDisconnected();
	}

	@Override
	public void timeout(int errorCode) {
		callback.onMessage("Timeout: " + describe(errorCode));
	}

	@Override
	public void ICCNotifyInfo(byte[] dataNotify, String strMessage) {
		// Notifications without text are dropped.
		if (strMessage != null)
			callback.onMessage(strMessage);
	}

	@Override
	public void msgBatteryLow() {
		callback.onMessage("Reader battery low");
	}

	// The events below belong to audio-jack readers, key injection and the data monitor, none of
	// which a Bluetooth LE payment reader uses here.
	@Override
	public void ctlsEvent(byte event, byte scheme, byte data) {
		// Only logged.
		Log.d(TAG, "ctlsEvent " + event);
	}

	@Override
	public void autoConfigCompleted(StructConfigParameters profile) {
	}

	@Override
	public void autoConfigProgress(int progressValue) {
	}

	@Override
	public void msgRKICompleted(String message) {
	}

	@Override
	public void LoadXMLConfigFailureInfo(int index, String strMessage) {
	}

	@Override
	public void msgToConnectDevice() {
	}

	@Override
	public void msgAudioVolumeAjustFailed() {
	}

	@Override
	public void dataInOutMonitor(byte[] data, boolean isIncoming) {
	}
}
