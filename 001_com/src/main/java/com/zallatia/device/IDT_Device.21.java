package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

public class IDT_Device {

	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;
	private Map<String, byte[]> dataByKey = null;
	/**
	 * Number of sends each retry loop makes at most; a do-while always sends once, so 1 or less
	 * means a single try, and 3 means up to three sends with up to two 100 ms pauses.
	 */
	public static int maxLoopNum = 1;
	public static boolean readyForNextCommand = true;
	/**
	 * Shared by all instances; each method below sets it before waitForIdle and clears it on every
	 * return after that.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Static, so one device type governs every instance; the default UniMag is not in the
	 * contactless lists below, so those calls return 20 until it changes.
	 */
	private static DEVICE_TYPE deviceType = DEVICE_TYPE.DEVICE_UNIMAG;

	/*
     * Removes a contactless CA public key; data must be 6 bytes long.
     */
	public int ctls_removeCAPK(byte[] data, ResDataStruct resDataStruct) {
		int ret;
		if (resDataStruct == null) {
			// With no struct to write into, only the return value carries this error.
			return 27392;
		}
		// Refused while a command or card swipe is pending, before any device or length check.
		if ((readyForNextCommand && readyForCardSwipe) == false) // check readyForNextCommand and readyForCardSwipe flags
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		TaskManager.TaskStartRet taskRet;
		int buffLen = 0;
		if (data != null) {
			buffLen = data.length;
		}

		if ((DEVICE_TYPE.DEVICE_KIOSK_III != deviceType) && (DEVICE_TYPE.DEVICE_VENDI != deviceType)
				&& (DEVICE_TYPE.DEVICE_VP3300_AJ != deviceType) && (DEVICE_TYPE.DEVICE_VP3300_USB != deviceType)
				&& (DEVICE_TYPE.DEVICE_VP3300_AJ_USB != deviceType) && (DEVICE_TYPE.DEVICE_VP3300_BT != deviceType)
				&& (DEVICE_TYPE.DEVICE_VP3300_BT_USB != deviceType) && (DEVICE_TYPE.DEVICE_VP2000 != deviceType)
				&& (DEVICE_TYPE.DEVICE_NEO2_USB != deviceType) && (DEVICE_TYPE.DEVICE_NEO2_BT != deviceType)
				&& (DEVICE_TYPE.DEVICE_VP8800 != deviceType) && (deviceType != DEVICE_TYPE.DEVICE_VP8800_BT)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP3300_COM)) {
			resDataStruct.statusCode = 20;
			return 20;
		}
		else {
			if (device_isConnected() == false) {
				resDataStruct.statusCode = 1;
				return 1;
			}
			// Null data counts as length 0 and stops here, before data.length is read below.
			if (buffLen != 6) {
				resDataStruct.statusCode = 27392;
				return 27392;
			}
			isCommandRunning = true;
			waitForIdle();

			int i = 0;
			byte ff05 = 0;
			byte ff04 = 9;

			// Only the VP8800 readers get this 0x01-prefixed copy, e.g. 6 bytes become 7; the
			// others get data unprefixed.
			byte dataToSend[] = new byte[data.length + 1];
			dataToSend[0] = 0x01;
			System.arraycopy(data, 0, dataToSend, 1, data.length);

			do {
				String cmdStr = null;
				if (DEVICE_TYPE.DEVICE_VP8800 == deviceType || (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)) {
					cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x24, dataToSend));
				}
				else {
					cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x04, data));
				}

				taskRet = sendCommand(cmdStr, 0, resDataStruct);
				i++;
				// On a failed send ff04 and ff05 keep their earlier values; the first pass starts
				// with ff04 = 9, so a failure retries, and the last taskRet is mapped.
				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (resDataStruct.resData == null) {
						isCommandRunning = false;
						resDataStruct.statusCode = 21;
						return 21;
					}
					if ((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0)) {
						resDataStruct.statusCode = 3;
						isCommandRunning = false;
						return 3;
					}
					// Reset so a response of 12 bytes or fewer counts as not done and is retried.
					ff04 = 9;
					int count = resDataStruct.resData.length;
					// More than 11 bytes guarantees index 11 exists, e.g. a 12-byte response.
					if (count > 11) {
						// status bytes sit at offsets 10 and 11 of the response
						ff05 = resDataStruct.resData[10];
						ff04 = resDataStruct.resData[11];
						// EE F0 stops retrying at once and leaves the outcome to mapResponseCode.
						if ((ff05 == (byte) 0xEE) && (ff04 == (byte) 0xF0))
						{
							break;
						}
						if (ff04 != 0) {
							ff04 = 9;
						}
					}
				}

				// The loop ends only when the status byte is 0 and the echoed command byte is D0;
				// the pause happens only if another try follows.
				if ((i < maxLoopNum) && ((ff04 != 0) || (ff05 != (byte) 0xD0))) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
					}
				}
			}
			while ((i < maxLoopNum) && ((ff04 != 0) || (ff05 != (byte) 0xD0)));
			// Reflects the last attempt only.
			ret = mapResponseCode(taskRet, resDataStruct);
			isCommandRunning = false;
			resDataStruct.statusCode = ret;
			return ret;
		}
	}

	/*
     * Removes an EMV contact CA public key; data must be 6 bytes long.
     */
	public int emv_removeCAPK(byte[] data, ResDataStruct resDataStruct) {
		int ret;
		if (resDataStruct == null) {
			return 27392;
		}

		if ((readyForNextCommand && readyForCardSwipe) == false) // check readyForNextCommand and readyForCardSwipe flags
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		// Readers without EMV, and the UniPay models, are refused unless they are Kiosk III or
		// Vendi.
		if ((false == supportsEmv()) || (DEVICE_TYPE.DEVICE_UNIPAY == deviceType) || (DEVICE_TYPE.DEVICE_UNIPAY_USB == deviceType)) {
			if ((DEVICE_TYPE.DEVICE_KIOSK_III != deviceType) && (DEVICE_TYPE.DEVICE_VENDI != deviceType)) {
				resDataStruct.statusCode = 20;
				return 20;
			}
		}

		// Here the connection is checked before the length, so a disconnected reader returns 1
		// even for bad data.
		if (device_isConnected() == false) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet taskRet;
		int buffLen = 0;
		if (data != null) {
			buffLen = data.length;
		}
		if (buffLen != 6) {
			resDataStruct.statusCode = 27392;
			return 27392;
		}
		isCommandRunning = true;
		waitForIdle();
		// Only these readers retry; the others below send once.
		if ((DEVICE_TYPE.DEVICE_VP3300_AJ == deviceType) || (DEVICE_TYPE.DEVICE_VP3300_AJ_USB == deviceType)
				|| (DEVICE_TYPE.DEVICE_UNIPAY_I_V == deviceType) || (DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB == deviceType)
				|| (DEVICE_TYPE.DEVICE_VP3300_USB == deviceType) || (DEVICE_TYPE.DEVICE_VP3300_BT == deviceType)
				|| (DEVICE_TYPE.DEVICE_VP3300_BT_USB == deviceType) || (DEVICE_TYPE.DEVICE_NEO2_USB == deviceType)
				|| (DEVICE_TYPE.DEVICE_NEO2_BT == deviceType) || (DEVICE_TYPE.DEVICE_VP8800 == deviceType)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT) || (deviceType == DEVICE_TYPE.DEVICE_VP3300_COM)) {
			int i = 0;
			byte ff05 = 0;
			byte ff04 = 9;

			boolean isVp8800 = (DEVICE_TYPE.DEVICE_VP8800 == deviceType) || (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT);
			// the VP8800 readers answer the D0 command, the others the 60 command
			byte expectedCmd = isVp8800 ? (byte) 0xD0 : (byte) 0x60;

			byte dataToSend[];
			do {
				String cmdStr = null;
				if (isVp8800) {
					// Rebuilt each pass with prefix 0x02, where the contactless methods use 0x01.
					dataToSend = new byte[data.length + 1];
					dataToSend[0] = 0x02;
					System.arraycopy(data, 0, dataToSend, 1, data.length);

					cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x24, dataToSend));
				}
				else {
					cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x09, data));
				}

				taskRet = sendCommand(cmdStr, 0, resDataStruct);
				i++;
				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (resDataStruct.resData == null) {
						isCommandRunning = false;
						resDataStruct.statusCode = 21;
						return 21;
					}
					if ((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0)) {
						resDataStruct.statusCode = 3;
						isCommandRunning = false;
						return 3;
					}
					ff04 = 9;
					int count = resDataStruct.resData.length;
					if (count > 11) {
						// status bytes sit at offsets 10 and 11 of the response
						ff05 = resDataStruct.resData[10];
						ff04 = resDataStruct.resData[11];
						if ((ff05 == (byte) 0xEE) && (ff04 == (byte) 0xF0))
						{
							break;
						}
						if (ff04 != 0) {
							ff04 = 9;
						}
					}
				}

				// only the non-VP8800 readers wait between retries
				if (!isVp8800 && (i < maxLoopNum) && ((ff04 != 0) || (ff05 != expectedCmd))) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
					}
				}
			}
			while ((i < maxLoopNum) && ((ff04 != 0) || (ff05 != expectedCmd)));
		}
		else if ((deviceType == DEVICE_TYPE.DEVICE_MINISMART_II) || (deviceType == DEVICE_TYPE.DEVICE_AUGUSTA)) {
			// MiniSmart II and Augusta take 04 where other readers take 84; one send, no retry.
			taskRet = sendCommand("7246" + "04" + "02" + Common.bytesToHex(data), 0, resDataStruct);
		}
		else {
			// Every other accepted reader, including Kiosk III and Vendi.
			taskRet = sendCommand("7246" + "84" + "02" + Common.bytesToHex(data), 0, resDataStruct);
		}
		ret = mapResponseCode(taskRet, resDataStruct);
		isCommandRunning = false;
		resDataStruct.statusCode = ret;
		return ret;
	}

	/*
     * Sets contactless CA public keys; data must be 1 to 2032 bytes long.
     */
	public int ctls_setCAPK(byte[] data, ResDataStruct resDataStruct) {
		int ret;
		if (resDataStruct == null) {
			return 27392;
		}
		if ((readyForNextCommand && readyForCardSwipe) == false) // check readyForNextCommand and readyForCardSwipe flags
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		TaskManager.TaskStartRet taskRet;
		int buffLen = 0;
		if (data != null) {
			buffLen = data.length;
		}

		if ((DEVICE_TYPE.DEVICE_KIOSK_III == deviceType) || DEVICE_TYPE.DEVICE_VENDI == deviceType
				|| (DEVICE_TYPE.DEVICE_VP3300_AJ == deviceType) || (DEVICE_TYPE.DEVICE_VP3300_USB == deviceType)
				|| (DEVICE_TYPE.DEVICE_VP3300_AJ_USB == deviceType) || (DEVICE_TYPE.DEVICE_VP3300_BT == deviceType)
				|| (DEVICE_TYPE.DEVICE_VP3300_BT_USB == deviceType) || (DEVICE_TYPE.DEVICE_VP2000 == deviceType)
				|| (DEVICE_TYPE.DEVICE_NEO2_USB == deviceType) || (DEVICE_TYPE.DEVICE_NEO2_BT == deviceType)
				|| (DEVICE_TYPE.DEVICE_VP8800 == deviceType) || (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_COM)) {
			if (device_isConnected() == false) {
				resDataStruct.statusCode = 1;
				return 1;
			}
			// Accepts 1 to 2032 bytes, e.g. 2032 passes and 2033 or null returns 27392; unlike the
			// remove method, the connection is checked first.
			if ((buffLen > 0) && (buffLen <= 2032)) {
				int i = 0;
				byte ff05 = 0;
				byte ff04 = 9;

				isCommandRunning = true;
				waitForIdle();

				// VP8800 readers get this 0x01-prefixed copy; other readers get data unprefixed.
				byte dataToSend[] = new byte[data.length + 1];
				dataToSend[0] = 0x01;
				System.arraycopy(data, 0, dataToSend, 1, data.length);

				do {
					String cmdStr = null;
					if (DEVICE_TYPE.DEVICE_VP8800 == deviceType || (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)) {
						cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x23, dataToSend));
					}
					else {
						cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x03, data));
					}

					taskRet = sendCommand(cmdStr, 0, resDataStruct);
					i++;
					if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resDataStruct.resData == null) {
							isCommandRunning = false;
							resDataStruct.statusCode = 21;
							return 21;
						}
						if ((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0)) {
							resDataStruct.statusCode = 3;
							isCommandRunning = false;
							return 3;
						}
						ff04 = 9;
						int count = resDataStruct.resData.length;
						if (count > 11) {
							// status bytes sit at offsets 10 and 11 of the response
							ff05 = resDataStruct.resData[10];
							ff04 = resDataStruct.resData[11];
							if ((ff05 == (byte) 0xEE) && (ff04 == (byte) 0xF0))
							{
								break;
							}
							if (ff04 != 0) {
								ff04 = 9;
							}
						}
					}

					if ((i < maxLoopNum) && ((ff04 != 0) || (ff05 != (byte) 0xD0))) {
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
						}
					}
				}
				while ((i < maxLoopNum) && ((ff04 != 0) || (ff05 != (byte) 0xD0)));
				ret = mapResponseCode(taskRet, resDataStruct);
				isCommandRunning = false;
				resDataStruct.statusCode = ret;
				return ret;
			}
			else {
				resDataStruct.statusCode = 27392;
				return 27392;
			}
		}
		else {
			resDataStruct.statusCode = 20;
			return 20;
		}
	}

	/*
     * Sets EMV contact CA public keys; data must be 1 to 2032 bytes long.
     */
	public int emv_setCAPK(byte[] data, ResDataStruct resDataStruct) {
		int ret;
		if (resDataStruct == null) {
			return 27392;
		}
		if ((readyForNextCommand && readyForCardSwipe) == false) // check readyForNextCommand and readyForCardSwipe flags
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		if ((false == supportsEmv()) || (DEVICE_TYPE.DEVICE_UNIPAY == deviceType) || (DEVICE_TYPE.DEVICE_UNIPAY_USB == deviceType)) {
			if ((DEVICE_TYPE.DEVICE_KIOSK_III != deviceType) && (DEVICE_TYPE.DEVICE_VENDI != deviceType)) {
				resDataStruct.statusCode = 20;
				return 20;
			}
		}

		if (device_isConnected() == false) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet taskRet;
		int buffLen = 0;
		if (data != null) {
			buffLen = data.length;
		}
		// Null data counts as length 0 and is rejected; 1 to 2032 bytes pass.
		if ((buffLen <= 0) || (buffLen > 2032)) {
			resDataStruct.statusCode = 27392;
			return 27392;
		}
		isCommandRunning = true;
		waitForIdle();
		if ((DEVICE_TYPE.DEVICE_VP3300_AJ == deviceType) || (DEVICE_TYPE.DEVICE_VP3300_AJ_USB == deviceType)
				|| (DEVICE_TYPE.DEVICE_UNIPAY_I_V == deviceType) || (DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB == deviceType)
				|| (DEVICE_TYPE.DEVICE_VP3300_USB == deviceType) || (DEVICE_TYPE.DEVICE_VP3300_BT == deviceType)
				|| (DEVICE_TYPE.DEVICE_VP3300_BT_USB == deviceType) || (DEVICE_TYPE.DEVICE_NEO2_USB == deviceType)
				|| (DEVICE_TYPE.DEVICE_NEO2_BT == deviceType) || (DEVICE_TYPE.DEVICE_VP8800 == deviceType)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT) || (deviceType == DEVICE_TYPE.DEVICE_VP3300_COM)) {
			int i = 0;
			byte ff05 = 0;
			byte ff04 = 9;

			boolean isVp8800 = (DEVICE_TYPE.DEVICE_VP8800 == deviceType) || (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT);
			// the VP8800 readers answer the D0 command, the others the 60 command
			byte expectedCmd = isVp8800 ? (byte) 0xD0 : (byte) 0x60;

			byte dataToSend[];
			do {
				String cmdStr = null;
				if (isVp8800) {
					dataToSend = new byte[data.length + 1];
					dataToSend[0] = 0x02;
					System.arraycopy(data, 0, dataToSend, 1, data.length);

					cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x23, dataToSend));
				}
				else {
					// Sub-command 0x0A sets keys where 0x09 removes them.
					cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0A, data));
				}

				taskRet = sendCommand(cmdStr, 0, resDataStruct);
				i++;
				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (resDataStruct.resData == null) {
						isCommandRunning = false;
						resDataStruct.statusCode = 21;
						return 21;
					}
					if ((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0)) {
						resDataStruct.statusCode = 3;
						isCommandRunning = false;
						return 3;
					}
					ff04 = 9;
					int count = resDataStruct.resData.length;
					if (count > 11) {
						// status bytes sit at offsets 10 and 11 of the response
						ff05 = resDataStruct.resData[10];
						ff04 = resDataStruct.resData[11];
						if ((ff05 == (byte) 0xEE) && (ff04 == (byte) 0xF0))
						{
							break;
						}
						if (ff04 != 0) {
							ff04 = 9;
						}
					}
				}

				// only the non-VP8800 readers wait between retries
				if (!isVp8800 && (i < maxLoopNum) && ((ff04 != 0) || (ff05 != expectedCmd))) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
					}
				}
			}
			while ((i < maxLoopNum) && ((ff04 != 0) || (ff05 != expectedCmd)));
		}
		else if ((deviceType == DEVICE_TYPE.DEVICE_MINISMART_II) || (deviceType == DEVICE_TYPE.DEVICE_AUGUSTA)) {
			// 03 sets keys where 02 removes them.
			taskRet = sendCommand("7246" + "04" + "03" + Common.bytesToHex(data), 0, resDataStruct);
		}
		else {
			taskRet = sendCommand("7246" + "84" + "03" + Common.bytesToHex(data), 0, resDataStruct);
		}
		ret = mapResponseCode(taskRet, resDataStruct);
		isCommandRunning = false;
		resDataStruct.statusCode = ret;
		return ret;
	}
}
