package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ReaderInfo.FIRMWARE_UPDATE_TYPES;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import java.util.Arrays;
import java.util.Locale;

/**
 * Commands share static state across instances. Each public command returns 29696 while
 * readyForNextCommand or readyForCardSwipe is false. isCommandRunning is raised before waitForIdle
 * and lowered when the result is returned.
 */
public class IDT_Device {
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;
	private OnReceiverListenerLCD lcdListener;
	private FirmwareUpdateTool firmwareUpdateTool;
	private BluetoothMessageHandler bluetoothMsgHandler = null;
	/**
	 * Upper bound on attempts in every retry loop; each extra attempt waits 100 ms.
	 */
	public static int maxLoopNum = 1;
	public static boolean readyForNextCommand = true;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Selects which command set and which checks each method applies. It is static, so all
	 * instances see the same value.
	 */
	private static DEVICE_TYPE deviceType = DEVICE_TYPE.DEVICE_UNIMAG;

	public static boolean _isTTK = false;

	/**
	 * Get device tree version.
	 *
	 * @param result The caller must pass in an empty StringBuilder object. When
	 *               the API call succeeds, the version string will be appended
	 *               to the object.
	 * @return Return 0 if succeed, otherwise return 1 if no device is connected;
	 *         20 if the device is not a NEO2 reader; 21 if a bad response
	 *         received from device; other codes indicate errors
	 */
	public int device_getDeviceTreeVersion(StringBuilder result) {
		// Refuses to start while another command or swipe is pending, before any other check.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (result == null) {
			return 27392;
		}

		// Only NEO2 readers, Bluetooth or USB, support this request.
		if (!((deviceType == DEVICE_TYPE.DEVICE_NEO2_BT) || (deviceType == DEVICE_TYPE.DEVICE_NEO2_USB)))
			return 20;

		ResDataStruct resData = new ResDataStruct();
		isCommandRunning = true;

		waitForIdle();

		byte cmdID = (byte) 0x29;
		byte reportOption = (byte) 0x0b;
		byte encOption = 0x01;
		byte sub1 = (byte) 0x29;
		byte statusByte1 = (byte) 0x09;

		int retTimes = 0;
		TaskStartRet ret = null;
		// Sends up to maxLoopNum attempts, 100 ms apart, until an accepted reply arrives. With the
		// default maxLoopNum of 1 there is exactly one attempt and no sleep.
		do {
			byte[] command = Common.grsiP2Command(cmdID, reportOption, new byte[] { encOption });
			ret = sendCommand(Common.getHexStringFromBytes(command), 0, resData);
			retTimes++;
			if (ret == TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					return 21;
				}
				// A reply of exactly one 0x00 byte is reported as 3, without going through
				// mapResponseCode.
				if ((resData.resData.length == 1) && (resData.resData[0] == 0x00)) {
					isCommandRunning = false;
					return 3;
				}

				// Reset on every reply so a short response (13 bytes or fewer) cannot carry over a
				// status from an earlier attempt.
				statusByte1 = (byte) 0x09;
				if (resData.resData.length > 13) {
					sub1 = resData.resData[10];
					statusByte1 = resData.resData[11];
					// The reply echoes the command in byte 10 and carries its status in byte 11.
					// Only status 0x00 with echo 0x29 is accepted, and that also ends the retry
					// loop.
					if ((statusByte1 == 0x00	&& sub1 == 0x29)) {
						int strLen = resData.resData[13] & 0xff;
						// Byte 13 is the length of the version string that starts at byte 14. The
						// check keeps the copy inside the buffer: a 20-byte response allows at
						// most 6 characters.
						if (strLen > resData.resData.length - 14) {
							isCommandRunning = false;
							return 21;
						}
						byte[] strBytes = new byte[strLen];
						System.arraycopy(resData.resData, 14, strBytes, 0, strLen);
						String str = Common.getAsciiFromByte(strBytes);
						result.append(str);
						break;
					} else if (sub1 == (byte) 0xee && statusByte1 == (byte) 0xf0) {
						break;
					}
				}
			}

			if (retTimes < maxLoopNum && !(statusByte1 == 0x00 && sub1 == 0x29)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (retTimes < maxLoopNum && !(statusByte1 == 0x00 && sub1 == 0x29));
		isCommandRunning = false;
		return mapResponseCode(ret, resData);
	}

	/**
	 * Read raw data from device.
	 *
	 * @return Return an array of 8-bit bytes
	 */
	private byte[] readCardData() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return null;
		}
		if (!device_isConnected()) {
			return null;
		}

		ResDataStruct resData = new ResDataStruct();
		byte[] cardData = null;

		isCommandRunning = true;

		waitForIdle();

		DEVICE_TYPE tmpType = deviceType;
		TaskStartRet ret = null;
		int code;
		if ((deviceType == DEVICE_TYPE.DEVICE_UNIMAG) || (deviceType == DEVICE_TYPE.DEVICE_UNIJACK)
				|| (deviceType == DEVICE_TYPE.DEVICE_BTMAG)) {
			ret = sendCommand("0252220371", 0, resData);
			if ((code = mapResponseCode(ret, resData)) == 0) {
				int len = resData.resData.length;
				// Strips a 2-byte header and 2-byte trailer. A reply shorter than 4 bytes makes
				// copyOfRange throw.
				cardData = Arrays.copyOfRange(resData.resData, 2, len - 2);
			}
		} else if ((deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_KIOSK_III) || (deviceType == DEVICE_TYPE.DEVICE_PIP_READER)
				|| (deviceType == DEVICE_TYPE.DEVICE_VENDI) || (deviceType == DEVICE_TYPE.DEVICE_VP3300_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_BT) || (deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP2000)
				|| (deviceType == DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_NEO2_BT)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP8800)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_COM)) {
			byte cmdID = (byte) 0x29;
			byte reportOption = (byte) 0x00;
			byte sub1 = (byte) 0x29;
			byte statusByte1 = (byte) 0x09;

			if (tmpType != DEVICE_TYPE.DEVICE_VP3300_AJ)
				tmpType = DEVICE_TYPE.DEVICE_UNIPAY_I_V;
			int retTimes = 0;
			do {
				byte[] command = Common.grsiP2Command(cmdID, reportOption, new byte[] {});
				ret = sendCommand(Common.getHexStringFromBytes(command), 0, resData);
				retTimes++;
				if (ret == TaskStartRet.SUCCESS) {
					if (resData.resData == null) {
						isCommandRunning = false;
						return null;
					}
					if ((resData.resData.length == 1) && (resData.resData[0] == 0x00)) {
						isCommandRunning = false;
						return null;
					}

					statusByte1 = (byte) 0x09;
					if (resData.resData.length > 13) {
						sub1 = resData.resData[10];
						statusByte1 = resData.resData[11];
						if ((statusByte1 == 0x00	&& sub1 == 0x09)) {
							if (resData.resData.length < 17) {
								isCommandRunning = false;
								return null;
							}
							// Byte 16 holds the raw data length and the data starts at byte 17.
							// The check at 187 makes index 16 exist, and this check keeps the copy
							// within the reply.
							int rawDataLen = resData.resData[16] & 0xff;
							if (rawDataLen > resData.resData.length - 17) {
								isCommandRunning = false;
								return null;
							}
							cardData = new byte[rawDataLen];
							System.arraycopy(resData.resData, 17, cardData, 0, rawDataLen);
						} else if (sub1 == (byte) 0xee && statusByte1 == (byte) 0xf0) {
							break;
						}
					}
				}

				if (retTimes < maxLoopNum && !(statusByte1 == 0x00 && sub1 == 0x29)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			} while (retTimes < maxLoopNum && !(statusByte1 == 0x00 && sub1 == 0x29));
			isCommandRunning = false;
			return cardData;
		} else {
			ret = sendCommand("7831", 0, resData);
			if ((code = mapResponseCode(ret, resData)) == 0) {
				int len = resData.resData.length;
				// Strips 4 leading and 3 trailing bytes. A reply needs at least 7 bytes or
				// copyOfRange throws.
				cardData = Arrays.copyOfRange(resData.resData, 4, len - 3);
			}
		}

		isCommandRunning = false;
		return cardData;
	}

	/**
	 * Update firmware with given firmware files.
	 *
	 * @param filenames
	 *            String array of firmware file names.
	 * @return Return 0 if the device get updated successfully, other codes
	 *         indicate error.
	 */
	public int device_updateFirmware(String[] filenames) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if ((deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_KIOSK_III && deviceType != DEVICE_TYPE.DEVICE_PIP_READER)
				&& (deviceType != DEVICE_TYPE.DEVICE_VENDI)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP3300_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP2000)
				&& (deviceType != DEVICE_TYPE.DEVICE_NEO2_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP3300_COM)) {
			return 20;
		}

		if (filenames == null) {
			return 27392;
		}

		int index = 0;
		// Kiosk III and PIP reader skip the search, so the first file name is used. An empty array
		// then returns 27392 at 262. Elsewhere each name must be non-null for contains.
		if (deviceType!=DEVICE_TYPE.DEVICE_KIOSK_III && deviceType!=DEVICE_TYPE.DEVICE_PIP_READER) {
			for (; index < filenames.length; index++) {
				if (filenames[index].contains("- 1M") || filenames[index].contains("NEO")) {
					break;
				}
			}
		}

		if (index == filenames.length) {
			return 27392;
		}

		// These types require the matched name to equal a fixed marker, ignoring case. Vendi,
		// VP3300 USB, VP2000, VP3300 COM, Kiosk III and PIP reader accept any name.
		if ((deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB)) {
			if (!filenames[index].equalsIgnoreCase("#Unipay III - 1M")) {
				return 27392;
			}
		} else if (deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			if (!filenames[index].equalsIgnoreCase("#Unipay 1.5 - 1M")) {
				return 27392;
			}
		} else if (deviceType == DEVICE_TYPE.DEVICE_NEO2_USB) {
			if (!filenames[index].equalsIgnoreCase("#NEO2 NEO3")) {
				return 27392;
			}
		}

		isCommandRunning = true;
		waitForIdle();

		if (firmwareUpdateTool != null) {
			// The whole array is handed to the tool, not just the matched entry.
			firmwareUpdateTool.setFmFile(filenames);
			boolean updated = firmwareUpdateTool.updateFirmware();
			isCommandRunning = false;
			return updated ? 0 : 9;
		} else {
			isCommandRunning = false;
			return 9;
		}
	}

	/**
	 * Update firmware with given firmware data.
	 *
	 * @param fmData
	 *            Firmware data.
	 * @param updateType
	 *            Type of the firmware update.
	 * @return Return 0 if the device get updated successfully, other codes
	 *         indicate error.
	 */
	public int device_updateFirmware(byte[] fmData, FIRMWARE_UPDATE_TYPES updateType) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		// NEO2 USB accepts any update type. NEO2 BT accepts only FU_PACKAGE_DOWNLOAD. Every other
		// type returns 20.
		if ((deviceType != DEVICE_TYPE.DEVICE_NEO2_USB) &&
				(deviceType != DEVICE_TYPE.DEVICE_NEO2_BT || updateType != FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD)) {
			return 20;
		}

		if (fmData == null) {
			return 27392;
		}

		// Stored in shared static state before the update starts, so it applies to whatever update
		// runs next.
		Common.update_type = updateType;

		isCommandRunning = true;
		waitForIdle();

		if (firmwareUpdateTool != null) {
			firmwareUpdateTool.setFmFile(fmData);
			if (firmwareUpdateTool.updateFirmware()) {
				return 0;
			} else {
				isCommandRunning = false;
				return 9;
			}
		} else {
			isCommandRunning = false;
			return 9;
		}
	}

	/**
	 * Control device beep sound.
	 *
	 * @param toneID
	 *            Beep sound type.
	 * @param timing0
	 *            Beep timing value, 1000 to 20000.
	 * @param timing1
	 *            Beep timing value, 1 to 65525.
	 * @return Return 0 if succeed, otherwise return 1 if no device is connected;
	 *         20 if the command is not supported by the device; 27392 if a
	 *         parameter is invalid; others represent return from device.
	 */
	public int device_controlBeep(int toneID, int timing0, int timing1) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (deviceType != DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		// Beep needs an Augusta reader and _isTTK; either missing returns 20.
		if (!_isTTK)
			return 20;

		if ((timing0 < 1000) || (timing0 > 20000)) {
			return 27392;
		}

		if ((timing1 <= 0) || (timing1 > 65525)) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();

		byte toneType = (byte) toneID;
		byte[] toneLen = new byte[2];
		byte[] toneIntervalLen = new byte[2];
		// Big-endian 16-bit split: 1000 becomes 0x03 0xE8, sent as "03E8".
		toneLen[1] = (byte) (timing0 % 256);
		toneLen[0] = (byte) (timing0 / 256);

		toneIntervalLen[1] = (byte) (timing1 % 256);
		toneIntervalLen[0] = (byte) (timing1 / 256);

		String strLen0 = Common.getHexStringFromBytes(toneLen);
		String strLen1 = Common.getHexStringFromBytes(toneIntervalLen);
		String strLen = strLen0 + strLen1;

		ResDataStruct resData = new ResDataStruct();
		// Example: toneID 1, timing0 1000, timing1 500 sends "78460401" + "03E8" + "01F4".
		TaskStartRet ret = sendCommand(
				"7846" + "04" + String.format(Locale.US, "%02X", toneType) + strLen,
				60, resData);

		isCommandRunning = false;
		return mapResponseCode(ret, resData);
	}

	/**
	 * Control LED lights.
	 *
	 * @param ledID
	 *            LED light ID.
	 * @param option
	 *            LED light option; when bit 0x02 is set, the timings are sent.
	 * @param timing0
	 *            First LED timing value.
	 * @param timing1
	 *            Second LED timing value.
	 * @return Return 0 if succeed, otherwise return 1 if no device is connected;
	 *         20 if the device is not an AUGUSTA reader; others represent return
	 *         from device.
	 */
	public int device_controlLED(byte ledID, byte option, int timing0, int timing1) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (deviceType != DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		isCommandRunning = true;
		waitForIdle();

		ResDataStruct resData = new ResDataStruct();
		TaskStartRet ret = null;
		String strTiming = "";
		String strOption = String.format(Locale.US, "%02X", ledID)
				+ String.format(Locale.US, "%02X", option);

		// Timings are appended only when bit 0x02 of option is set. They are four hex digits each:
		// 500 becomes "01F4".
		if ((option & 0x02) == 0x02) {
			strTiming = String.format(Locale.US, "%04X", timing0)
					+ String.format(Locale.US, "%04X", timing1);
			ret = sendCommand("7846" + "06" + strOption + strTiming, 0, resData);
		} else {
			ret = sendCommand("7846" + "06" + strOption, 0, resData);
		}

		isCommandRunning = false;
		return mapResponseCode(ret, resData);
	}

	/**
	 * Control LED ICC lights.
	 *
	 * @param ledID
	 *            LED light ID.
	 * @param option
	 *            LED light option.
	 * @return Return 0 if succeed, otherwise return 1 if no device is connected;
	 *         20 if the device is not an AUGUSTA reader; others represent return
	 *         from device.
	 */
	public int device_controlLED_ICC(int ledID, int option) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (deviceType != DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		isCommandRunning = true;
		waitForIdle();

		ResDataStruct resData = new ResDataStruct();
		TaskStartRet ret = null;

		// The LED ID is two hex digits and the option four: ledID 2, option 1 sends "724620" +
		// "02" + "0001".
		String strOption = String.format(Locale.US, "%02X", ledID)
				+ String.format(Locale.US, "%04X", option);
		ret = sendCommand("7246" + "20" + strOption, 0, resData);

		isCommandRunning = false;
		return mapResponseCode(ret, resData);
	}

	/**
	 * Get transaction result, MSR data, ICC data, contactless data, etc.
	 *
	 * @param res
	 *            The caller should pass in an empty IDTMSRData object. When the
	 *            API succeeds, parsed result will be set on the object.
	 * @return Return 0 if succeed, otherwise return 1 if no device is connected;
	 *         20 if the device does not support this command; 21 if a bad response
	 *         received from device; others represent return from device.
	 */
	public int device_getTransactionResults(IDTMSRData res) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (res == null) {
			return 27392;
		}

		if (!((deviceType == DEVICE_TYPE.DEVICE_KIOSK_III) || (deviceType == DEVICE_TYPE.DEVICE_PIP_READER)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_BT)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_VENDI)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_NEO2_BT)
				|| (deviceType == DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP8800)
				|| (deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)
				|| deviceType == DEVICE_TYPE.DEVICE_VP3300_COM)) {
			return 20;
		}

		isCommandRunning = true;
		waitForIdle();
		ResDataStruct resData = new ResDataStruct();

		byte tmpByte1;
		byte tmpByte2;
		tmpByte1 = (byte) 0xff;
		tmpByte2 = 0x09;
		byte subCmdID = (byte) 0x03;

		// With auto-poll on, waits 150 ms before the first request is sent.
		if (isAutoPollOn)
		{
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
		}

		int retTimes = 0;
		TaskStartRet ret = null;
		do {
			byte[] input = Common.grsiP2Command(subCmdID, (byte) 0x40, new byte[]{});

			ret = sendCommand(Common.getHexStringFromBytes(input), 10, resData);
			retTimes++;
			if (ret == TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					return 21;
				}
				if ((resData.resData.length == 1) && (resData.resData[0] == 0x00)) {
					isCommandRunning = false;
					return 3;
				}

				tmpByte2 = (byte) 0x09;
				if (resData.resData.length > 13) {
					tmpByte2 = resData.resData[11];
					tmpByte1 = resData.resData[10];
					if (tmpByte1 == (byte) 0xEE && tmpByte2 == (byte) 0xF0) {
						break;
					}
				}
			}

			// The first loop ends when echo 0x03 arrives with status 0x00 or 0x23. Status 0x0B is
			// not accepted here and triggers the follow-up polling below.
			if (retTimes < maxLoopNum
					&& !((tmpByte2 == 0x00 || tmpByte2 == 0x23) && tmpByte1 == 0x03)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (retTimes < maxLoopNum
				&& !((tmpByte2 == 0x00 || tmpByte2 == 0x23) && tmpByte1 == 0x03));

		boolean needPollingResult = false;
		if (ret == TaskStartRet.SUCCESS) {
			// Status 0x0B means the first request gave no final result. It is polled again with
			// report option 0x00. After a 0xEE/0xF0 break the status stays 0xF0, so no follow-up
			// is made.
			if (tmpByte2 == 0x0B) {
				needPollingResult = true;
			}
		}

		if (needPollingResult) {
			retTimes = 0;
			do {
				subCmdID = (byte) 0x03;
				byte reportOption = (byte) 0x00;
				byte[] input = Common.grsiP2Command(subCmdID, reportOption,
						new byte[]{});

				ret = sendCommand(Common.getHexStringFromBytes(input), 0, resData);
				retTimes++;
				if (ret == TaskStartRet.SUCCESS) {
					if (resData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					if ((resData.resData.length == 1) && (resData.resData[0] == 0x00)) {
						isCommandRunning = false;
						return 3;
					}

					tmpByte2 = (byte) 0x09;
					if (resData.resData.length > 13) {
						tmpByte2 = resData.resData[11];
						tmpByte1 = resData.resData[10];
					}
				}

				// The follow-up loop accepts only status 0x00; 0x23 does not end it.
				if (retTimes < maxLoopNum
						&& !(tmpByte2 == 0x00 && tmpByte1 == 0x03)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (retTimes < maxLoopNum
					&& !(tmpByte2 == 0x00 && tmpByte1 == 0x03));
		}

		int code = mapResponseCode(ret, resData);
		// These response codes are treated as success
		if (code == 60963 || code == 60976 || code == 60977) {
			// Reported to the caller as success.
			code = 0;
		}
		resData.statusCode = code;
		// The response is parsed into res even when code is non-zero, and res.result always gets
		// the final code.
		Common.parseCardData3in1(resData.resData, res);
		res.result = code;

		isCommandRunning = false;
		return code;
	}

	/**
	 * Self-check of the device.
	 *
	 * @return Return 0 if succeed, otherwise return 1 if no device is connected;
	 *         20 if the device does not support this command; 21 if a bad
	 *         response received from device; others represent return from device.
	 */
	public int device_selfCheck() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!device_isConnected()) {
			return 1;
		}

		// Self-check is refused with 20 unless _isTTK is set, whatever the device type.
		if (!(_isTTK))
			return 20;

		isCommandRunning = true;
		waitForIdle();

		ResDataStruct resData = new ResDataStruct();
		TaskStartRet ret = null;

		byte sub1 = 0x00;
		byte sub2 = 0x09;

		if ((deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
			byte cmdID = (byte) 0xc7;
			byte reportOption = (byte) 0x3b;
			byte statusByte1 = (byte) 0x09;

			int retTimes = 0;
			do {
				byte[] command = Common.grsiP2Command(cmdID, reportOption, new byte[] {});
				ret = sendCommand(Common.getHexStringFromBytes(command), 0, resData);
				retTimes++;
				if (ret == TaskStartRet.SUCCESS) {
					if (resData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					if ((resData.resData.length == 1) && (resData.resData[0] == 0x00)) {
						isCommandRunning = false;
						return 3;
					}

					statusByte1 = (byte) 0x09;
					// Only bytes 10 and 11 are read here, so 12 bytes are enough. Success is echo
					// 0xC7 with status 0x00.
					if (resData.resData.length > 11) {
						sub2 = resData.resData[11];
						sub1 = resData.resData[10];
						if (sub1 == (byte) 0xee && sub2 == (byte) 0xf0) {
							break;
						}

						if (sub2 == 0x00) {
							statusByte1 = sub2;
						} else {
							statusByte1 = (byte) 0x09;
						}
					}
				}

				if (retTimes < maxLoopNum && !(statusByte1 == 0x00 && sub1 == (byte) 0xc7)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (retTimes < maxLoopNum && !(statusByte1 == 0x00 && sub1 == (byte) 0xc7));
		} else {
			// Types other than UniPay I V send this fixed command once, with no retry.
			ret = sendCommand("7846" + "50" + "0100", 0, resData);
		}

		isCommandRunning = false;
		return mapResponseCode(ret, resData);
	}

	/**
	 * Send a ping command to the reader.
	 *
	 * @return Return 0 if succeed, otherwise return 1 if no device is connected;
	 *         20 if the device does not support this command; others represent
	 *         return from device.
	 */
	public int device_pingDevice() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		// The type is checked before connectivity, so an unsupported type returns 20 even when
		// nothing is connected.
		if ((deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				&& (deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&& (deviceType!=DEVICE_TYPE.DEVICE_KIOSK_III && deviceType!=DEVICE_TYPE.DEVICE_PIP_READER)
				&& (deviceType != DEVICE_TYPE.DEVICE_VENDI)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP3300_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP3300_BT)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP2000)
				&& (deviceType != DEVICE_TYPE.DEVICE_NEO2_USB)
				&& (deviceType != DEVICE_TYPE.DEVICE_NEO2_BT)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP8800)
				&& (deviceType != DEVICE_TYPE.DEVICE_VP8800_BT)
				&& deviceType != DEVICE_TYPE.DEVICE_VP3300_COM) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;
		waitForIdle();

		ResDataStruct resData = new ResDataStruct();

		byte cmdID = (byte) 0x18;
		byte reportOption = (byte) 0x01;
		byte sub1 = 0x00;
		byte sub2 = 0x09;
		int resLen = 0;

		int retTimes = 0;
		TaskStartRet ret = null;
		do {
			byte[] command = Common.grsiP2Command(cmdID, reportOption, new byte[] {});
			ret = sendCommand(Common.getHexStringFromBytes(command), 1, resData);
			retTimes++;
			// A null reply counts as length 0. It does not end the method with 21 as other
			// commands do; the loop simply continues.
			resLen  = (resData.resData == null) ? 0 : resData.resData.length;
			if (resLen > 11) {
				sub1 = resData.resData[10];
				sub2 = resData.resData[11];
				if (sub1 == (byte) 0xee && sub2 == (byte) 0xf0) {
					break;
				}
			}

			// Success is echo 0x18 with status 0x00.
			if (retTimes < maxLoopNum && !(sub2 == 0x00 && sub1 == 0x18)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		} while (retTimes < maxLoopNum && !(sub2 == 0x00 && sub1 == 0x18));

		isCommandRunning = false;
		return mapResponseCode(ret, resData);
	}

}
