package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Map;

public class IDT_Device {

	private final CommManagerAudio commManagerAudio;
	private final TaskManager taskManager;
	/**
	 * Static, so every IDT_Device instance shares the same USB HID connection.
	 */
	private static IDTechUsbHid usbHid = null;
	private IDTechRS232 rs232 = null;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;

	public OnReceiverListener m_recListener;
	private OnReceiverListenerPIN pinListener;

	private byte commType = 4;
	private boolean bluetoothLEActive = false;

	private boolean demoModeEnabled = false;

	private Map<String, byte[]> dataByKey = null;

	public static boolean emvCancelTransaction = false;

	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	private static boolean fastEmvEnabled = false;

	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	public static boolean _isTTK = false;

	boolean notified = false;
	boolean acknowledged = false;

	/**
	 * Works as a deny-list: any type not named here, including the default DEVICE_UNIMAG and any
	 * type added to the enum later, counts as an audio-jack device. A new non-audio reader must be
	 * added here, or startSwipe and disconnectAudio will route it to the audio task manager.
	 */
	private static boolean isAudioJackDevice() {
		if (
                deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isBtPayOrMagDevice() {
		return (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG);
	}

	private static boolean isBluetoothLeDevice() {
		return (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT);
	}

	private static boolean isRs232Device() {

		return (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM);
	}

	/**
	 * Allow-list: EMV is reported only for the types named here; every other type, including new
	 * ones, gets false.
	 */
	private static boolean supportsEmv() {
		return !(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT);
	}

	private boolean isBondRequired;

	private FirmwareUpdateTool firmwareUpdateTool;

	static boolean setAcknowledged(IDT_Device device, boolean value) {
		device.acknowledged = true;
		return true;
	}

	static boolean clearBondRequired(IDT_Device device, boolean value) {
		device.isBondRequired = false;
		return false;
	}

	static void startWorkerThread(IDT_Device device) {
		new Thread(new DeviceWorker(device)).start();
	}

	static boolean setNotified(IDT_Device device, boolean value) {
		device.notified = true;
		return true;
	}

	/**
	 * Every failure path reports result 20517, moves the stage to EMV_AFTER_TRANSACTION and clears
	 * isCommandRunning. The paths handed to emv_secondResponse leave both for that method.
	 */
	static void startTransaction(IDT_Device device, String amountTag, byte[] dataBytes, String additionalTags, int timeout) {
		ResDataStruct struct = new ResDataStruct();
		IDTEMVData data = new IDTEMVData();
		device.setEmvTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION);
		// tag list requested in the response when running in TTK mode
		String tagList = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
		// Outside TTK mode no extra tags are requested, so an empty string is appended to the
		// command.
		if (!_isTTK) {
			tagList = "";
		}
		TaskManager.TaskStartRet ret = device.sendCommand(new StringBuilder("72460501").append(amountTag)
				.append(Common.bytesToHex(dataBytes)).append(Common.bytesToHex(dataBytes)).append(additionalTags)
				.append(tagList).toString(), timeout, struct);
		// The response-shape checks below run before the start result is looked at, so a short 9,
		// 3 or 2 byte reply ends the transaction even when the task reported SUCCESS.
		if (struct.resData != null && struct.resData.length != 0) {
			byte[] resData = struct.resData;
			if (struct.resData.length == 9 && resData[3] == 21) {
				data.result = 20517;
				device.m_recListener.emvTransactionData(prepareEmvData(data));
				device.setEmvTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION);
				isCommandRunning = false;
				return;
			}
			// A 3-byte reply only fails here when its first byte is 21; other 3-byte replies fall
			// through to the checks below.
			if (struct.resData.length == 3 && resData[0] == 21) {
				data.result = 20517;
				device.m_recListener.emvTransactionData(prepareEmvData(data));
				device.setEmvTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION);
				isCommandRunning = false;
				return;
			}
			if (struct.resData.length == 2) {
				data.result = 20517;
				device.m_recListener.emvTransactionData(prepareEmvData(data));
				device.setEmvTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION);
				isCommandRunning = false;
				return;
			}
			if (ret != TaskManager.TaskStartRet.SUCCESS) {
				data.result = 20517;
				device.m_recListener.emvTransactionData(prepareEmvData(data));
				device.setEmvTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION);
				isCommandRunning = false;
				return;
			}
			// A reply starting 21, 0x81, 0 yields result 8 instead of the generic failure. The
			// mask on byte 1 lets 0x81 compare as 129.
			if (struct.resData[0] == 21 && (struct.resData[1] & 0xFF) == 129 && struct.resData[2] == 0) {
				data.result = 8;
				device.m_recListener.emvTransactionData(prepareEmvData(data));
				device.setEmvTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION);
				isCommandRunning = false;
				return;
			}
			// Replies longer than 100 bytes are passed on so the second stage can use them;
			// shorter ones make it read a fresh response.
			if (struct.resData.length > 100) {
				device.emv_secondResponse(timeout, 1, struct);
				return;
			}
			device.emv_secondResponse(timeout, 1, null);
			return;
		}
		// Reached when the reply is null or empty.
		data.result = 20517;
		device.m_recListener.emvTransactionData(prepareEmvData(data));
		device.setEmvTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION);
		isCommandRunning = false;
	}

	static boolean callSetEmvTransactionStage(IDT_Device device, Common.EMV_TRANSACTION_STAGE stage, int value) {
		return device.setEmvTransactionStage(stage);
	}

	/**
	 * Routing order: audio jack, then classic Bluetooth, then BLE, then RS232. Any other type
	 * falls back to USB HID.
	 */
	static boolean startSwipe(IDT_Device device) {
		boolean started;
		if (isAudioJackDevice()) {
			TaskManager.TaskStartRet ret = device.taskManager.task_start_swipe();
			if (TaskManager.TaskStartRet.SUCCESS != ret) {
				return false;
			}
			started = true;
		} else {
			if (isBtPayOrMagDevice()) {
				return device.bluetooth.startSwipeCard();
			}
			if (isBluetoothLeDevice()) {
				return device.bluetoothLE.startSwipeCard();
			}
			if (isRs232Device()) {
				return device.rs232.startSwipeCard();
			}
			started = usbHid.startSwipeCard();
		}
		return started;
	}

	static void setFastEmvData(IDT_Device device, IDTMSRData msrData) {
		// With fast EMV off, any earlier fastEMV value is cleared so it is never carried over.
		if (!fastEmvEnabled) {
			if (msrData != null) {
				msrData.fastEMV = null;
			}
			return;
		}
		if (msrData != null) {
			if (msrData.isCTLS) {
				// The first byte is skipped before TLV parsing, so at least two bytes are needed.
				// For example, 10 bytes of card data give 9 TLV bytes.
				if (msrData.cardData != null && msrData.cardData.length > 1) {
					IDTEMVData emvData = new IDTEMVData();
					emvData.msr_cardData = new IDTMSRData();
					// skip the first byte of the card data before parsing the TLV
					byte[] tlvBytes = new byte[msrData.cardData.length - 1];
					System.arraycopy(msrData.cardData, 1, tlvBytes, 0, tlvBytes.length);
					Map tlv = Common.processTLV(tlvBytes);
					if (tlv != null) {
						emvData.unencryptedTags = (Map) tlv.get("tags");
						emvData.encryptedTags = (Map) tlv.get("encrypted");
						emvData.maskedTags = (Map) tlv.get("masked");
					}
					// Runs even when TLV parsing returned null, in which case emvData keeps no tag
					// maps.
					device.buildFastEmv(emvData);
					msrData.fastEMV = emvData.msr_cardData.fastEMV;
					return;
				}
				if (msrData != null) {
					msrData.fastEMV = null;
				}
				return;
			}
			// Non-contactless data uses the hex text of the raw tracks instead. For example, bytes
			// 0x3B 0x25 become "3B25".
			if (msrData.rawTrackData != null && msrData.rawTrackData.length > 0) {
				msrData.fastEMV = Common.base16Encode(msrData.rawTrackData);
				return;
			}
			if (msrData != null) {
				msrData.fastEMV = null;
			}
		}
	}

	/**
	 * timeout is in seconds and only applies when positive. At 0 the loop ends only when a reply
	 * of at least 14 bytes arrives.
	 */
	static void readPinpadResponse(IDT_Device device, int value) {
		int timeout = 0;
		ResDataStruct struct = new ResDataStruct();
		long startTime = System.currentTimeMillis();
		boolean timedOut = false;
		do {
			if (isBtPayOrMagDevice()) {
				long now = System.currentTimeMillis();
				// The cancel flag is cleared before every read, so a cancel set during the wait is
				// dropped on the next pass.
				emvCancelTransaction = false;
				device.bluetooth.readMessage(1, now, struct);
			} else if (isBluetoothLeDevice()) {
				long now = System.currentTimeMillis();
				emvCancelTransaction = false;
				device.bluetoothLE.readMessage(1, now, struct, true);
			} else {
				long now = System.currentTimeMillis();
				emvCancelTransaction = false;
				usbHid.readMessage(1, now, struct, true);
			}
			if (timeout > 0 && System.currentTimeMillis() - startTime > timeout * 1000) {
				timedOut = true;
				break;
			}
		} while (struct.resData == null
				|| struct.resData != null && struct.resData.length == 1 && struct.resData[0] == 0
				|| struct.resData != null && struct.resData.length < 14);
		if (!timedOut) {
			processResponse(struct, 0);
			// A non-zero status is passed to the PIN listener as null data.
			if (struct.statusCode != 0) {
				struct.resData = null;
			}
		}
		// Both flags are reset before any listener callback, so a callback can start the next
		// command.
		isCommandRunning = false;
		readyForNextCommand = true;
		if (timedOut) {
			device.m_recListener.timeout(3);
			return;
		}
		device.pinListener.pinpadData(struct.resData);
	}

	static void disconnectAudio(IDT_Device device) {
		// Does nothing for readers that are not audio-jack types.
		if (isAudioJackDevice()) {
			device.commManagerAudio.getIntern_IOManager().notifyIoManager();
			device.commManagerAudio.getIntern_IOManager().stopRecordThread();
			device.taskManager.task_stop();
			device.commManagerAudio.cxn_setDisconnected();
		}
	}

	static void invokeCleanUp(IDT_Device device) {
		cleanUp();
	}
}
