package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Locale;

/**
 * Every public command checks the same static flags in the same order: 29696 when
 * readyForNextCommand or readyForCardSwipe is false, 20 for a device type it does not handle, 1
 * when not connected. These flags are static, so all instances share them.
 */
public class IDT_Device {
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;
	private BluetoothMessageHandler bluetoothHandler = null;
	/**
	 * Total send attempts per retrying command. The do-while always sends once, so values of 1 or
	 * below mean a single attempt.
	 */
	public static int maxLoopNum = 1;
	public static boolean readyForNextCommand = true;
	public static boolean isPassthroughModeOn = false;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public int icc_passthroughOnICCforAPDU() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
			if (!device_isConnected()) {
				return 1;
			} else {
				waitForIdle();

				byte[] apduData = new byte[1];
				apduData[0] = 0x01;

				String commandString;
				TaskManager.TaskStartRet ret;

				int loopCnt = 0;
				ResDataStruct resData = new ResDataStruct();
				byte SW1 = 0;
				// SW2 starts at 9 so the loop condition is not met before a reply carries status
				// bytes. A reply of 11 bytes or fewer leaves the previous SW1 and SW2 values in
				// place.
				byte SW2 = 9;
				int resDataLen = 0;
				do {
					commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x01, apduData));
					ret = sendCommand(commandString, 0, resData);

					loopCnt++;

					resDataLen = (resData.resData == null ? 0 : resData.resData.length);
					if (resDataLen > 11) {
						// Status bytes are taken from offsets 10 and 11 of the raw reply. A reply
						// of 2C 00 there ends the retries.
						SW1 = resData.resData[10];
						SW2 = resData.resData[11];
						// status EE F0 ends the retries at once
						if (SW1 == (byte) 0xEE && SW2 == (byte) 0xF0) {
							break;
						}
					}

					// The 100 ms pause only runs when another attempt follows, never after the
					// last one.
					if (loopCnt < maxLoopNum) {
						if ((SW1 != (byte) 0x2C) || (SW2 != (byte) 0x00)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
					}
				} while ((loopCnt < maxLoopNum) && ((SW1 != (byte) 0x2C) || SW2 != (byte) 0x00));

				// Only the last attempt's ret and reply decide the result. isPassthroughModeOn
				// changes only when that result is 0.
				int result = mapResponseCode(ret, resData);
				if (result == 0)
					isPassthroughModeOn = true;
				return result;
			}
		} else {
			return 20;
		}
	}

	public int icc_passthroughOffICC() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
			if (!device_isConnected()) {
				return 1;
			} else {
				// isCommandRunning stays set across all retries and is cleared before the reply is
				// mapped.
				isCommandRunning = true;
				waitForIdle();

				byte[] apduData = new byte[1];
				apduData[0] = 0x00;

				String commandString;
				TaskManager.TaskStartRet ret;

				int loopCnt = 0;
				ResDataStruct resData = new ResDataStruct();
				byte SW1 = 0;
				byte SW2 = 9;
				int resDataLen = 0;
				do {
					commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x01, apduData));
					ret = sendCommand(commandString, 0, resData);

					loopCnt++;

					resDataLen = (resData.resData == null ? 0 : resData.resData.length);
					if (resDataLen > 11) {
						SW1 = resData.resData[10];
						SW2 = resData.resData[11];
						// status EE F0 ends the retries at once
						if (SW1 == (byte) 0xEE && SW2 == (byte) 0xF0) {
							break;
						}
					}

					if (loopCnt < maxLoopNum) {
						if ((SW1 != (byte) 0x2C) || (SW2 != (byte) 0x00)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
					}
				} while ((loopCnt < maxLoopNum) && ((SW1 != (byte) 0x2C) || SW2 != (byte) 0x00));

				isCommandRunning = false;
				int result = mapResponseCode(ret, resData);
				if (result == 0)
					isPassthroughModeOn = false;
				return result;
			}
		} else {
			return 20;
		}
	}

	public int icc_passthroughOffICCforAPDU() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
			if (!device_isConnected()) {
				return 1;
			} else {
				waitForIdle();

				byte[] apduData = new byte[1];
				apduData[0] = 0x00;

				String commandString;
				TaskManager.TaskStartRet ret;

				int loopCnt = 0;
				ResDataStruct resData = new ResDataStruct();
				byte SW1 = 0;
				byte SW2 = 9;
				int resDataLen = 0;
				do {
					commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x01, apduData));
					ret = sendCommand(commandString, 0, resData);

					loopCnt++;

					resDataLen = (resData.resData == null ? 0 : resData.resData.length);
					if (resDataLen > 11) {
						SW1 = resData.resData[10];
						SW2 = resData.resData[11];
						// status EE F0 ends the retries at once
						if (SW1 == (byte) 0xEE && SW2 == (byte) 0xF0) {
							break;
						}
					}

					if (loopCnt < maxLoopNum) {
						if ((SW1 != (byte) 0x2C) || (SW2 != (byte) 0x00)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
					}
				} while ((loopCnt < maxLoopNum) && ((SW1 != (byte) 0x2C) || SW2 != (byte) 0x00));

				int result = mapResponseCode(ret, resData);
				if (result == 0)
					isPassthroughModeOn = false;
				return result;
			}
		} else {
			return 20;
		}
	}

	public int device_pollForToken(int timeoutSeconds, ResDataStruct _resData) {
		// The argument is split as thousands and remainder, so timeoutSeconds / 1000 must fit in
		// one byte. Any value from 1 to 255999 is accepted.
		if (_resData == null || (timeoutSeconds <= 0) || ((timeoutSeconds / 1000) > 255)) {
			return 27392;
		} else if (!readyForNextCommand || !readyForCardSwipe) {
			_resData.statusCode = 29696;
			return 29696;
		} else if (!device_isConnected()) {
			_resData.statusCode = 1;
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			byte[] apduData = new byte[2];
			// For example, 2500 gives bytes 02 and 32 (50). The remainder is sent in tens, so 2505
			// also sends 50.
			apduData[0] = (byte) (timeoutSeconds / 1000);
			apduData[1] = (byte) ((timeoutSeconds % 1000) / 10);

			String commandString;
			TaskManager.TaskStartRet ret;

			int loopCnt = 0;
			byte SW1 = 0;
			byte SW2 = 9;
			int resDataLen = 0;
			do {
				// Task wait is the whole thousands plus one, plus one more if there is a
				// remainder. For example, 2500 waits 2 + 1 + 1 = 4 and 3000 waits 3 + 1 = 4.
				int TaskTimeout = timeoutSeconds / 1000 + 1;
				if ((timeoutSeconds % 1000) != 0) {
					TaskTimeout += 1;
				}

				commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x02, apduData));
				ret = sendCommand(commandString, TaskTimeout, _resData);

				loopCnt++;

				resDataLen = (_resData.resData == null ? 0 : _resData.resData.length);
				if (resDataLen > 11) {
					SW1 = _resData.resData[10];
					SW2 = _resData.resData[11];
					// status EE F0 ends the retries at once
					if (SW1 == (byte) 0xEE && SW2 == (byte) 0xF0) {
						break;
					}
				}
			} while ((loopCnt < maxLoopNum) && ((SW1 != (byte) 0x2C) || SW2 != (byte) 0x00));

			isCommandRunning = false;
			int result = mapResponseCode(ret, _resData);
			_resData.statusCode = result;
			return result;
		}
	}

	public int config_getDateTime(StringBuilder dateAndTime) {
		if (dateAndTime == null) {
			return 27392;
		} else if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			ResDataStruct resData = new ResDataStruct();
			TaskManager.TaskStartRet ret;
			ret = sendCommand("78520150", 0, resData);

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				// A reply that is just one 0x00 byte returns 3 before the ACK check is made.
				if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
					isCommandRunning = false;
					return 3;
				}
				// checkACK of 1 yields the date, 0 yields the device's error code, and any other
				// value gives 9.
				int checkACK = Common.Response.checkACK(resData.resData);
				if (1 == checkACK) {
					String tmpStr = new String();
					byte[] dateTimeData = resData.resData;
					int len = resData.resData.length;
					// The first 8 bytes and the last 3 are skipped. Each byte between them becomes
					// two lowercase hex digits, so a 17-byte reply gives bytes 8 to 13, which is
					// 12 characters. The text is appended to whatever dateAndTime already holds.
					for (int i = 8; i < (len - 3); i++) {
						tmpStr += String.format(Locale.US, "%02x", dateTimeData[i]);
					}
					dateAndTime.append(tmpStr);
					isCommandRunning = false;
					return 0;
				} else if (0 == checkACK) {
					isCommandRunning = false;
					return Common.Response.ErrorCode(resData.resData);
				} else {
					isCommandRunning = false;
					return 9;
				}
			} else {
				isCommandRunning = false;
				return mapTaskRet(ret);
			}
		}
	}

	public int config_setLEDControl(byte validaColor, byte invalidColor) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			ResDataStruct resData = new ResDataStruct();
			byte[] ledColor = new byte[2];
			ledColor[0] = validaColor;
			ledColor[1] = invalidColor;
			String tmpStr = Common.getHexStringFromBytes(ledColor);
			// The byte before the data, 08, matches the 8 data bytes that follow: 2 color bytes
			// plus 6 zero bytes.
			TaskManager.TaskStartRet ret = sendCommand("7853011108" + tmpStr + "000000000000", 0, resData);
			isCommandRunning = false;
			return mapResponseCode(ret, resData);
		}
	}

	public int config_setLEDController(boolean validaColor, boolean invalidColor) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			ResDataStruct resData = new ResDataStruct();
			byte[] ledColor = new byte[2];
			// true maps to 0 and false maps to 1, so true here sends the same byte as passing 0 to
			// config_setLEDControl.
			ledColor[0] = validaColor ? (byte) 0 : (byte) 1;
			ledColor[1] = invalidColor ? (byte) 0 : (byte) 1;
			String tmpStr = Common.getHexStringFromBytes(ledColor);
			TaskManager.TaskStartRet ret = sendCommand("7853011108" + tmpStr + "000000000000", 0, resData);
			isCommandRunning = false;
			return mapResponseCode(ret, resData);
		}
	}

	public int config_getLEDController(ResDataStruct _resData) {
		if (_resData == null) {
			return 27392;
		} else if (!readyForNextCommand || !readyForCardSwipe) {
			_resData.statusCode = 29696;
			return 29696;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			_resData.statusCode = 20;
			return 20;
		} else if (!device_isConnected()) {
			_resData.statusCode = 1;
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			TaskManager.TaskStartRet ret = sendCommand("78520111", 0, _resData);
			int result = mapResponseCode(ret, _resData);

			// The reply is parsed even when result is nonzero, and statusCode is written after
			// parsing.
			parseResponseData(_resData, 0);

			isCommandRunning = false;
			_resData.statusCode = result;

			return result;
		}
	}

	public int config_setBeeperControl(byte beeperController) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			ResDataStruct resData = new ResDataStruct();
			// Any nonzero value is sent as 01. The data length 04 covers this byte plus the 3 zero
			// bytes.
			String tmpStr = (beeperController == 0) ? "00" : "01";
			TaskManager.TaskStartRet ret = sendCommand("7853011204" + tmpStr + "000000", 0, resData);
			isCommandRunning = false;
			return mapResponseCode(ret, resData);
		}
	}

	public int config_setBeeperController(boolean beeperController) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			ResDataStruct resData = new ResDataStruct();
			// true sends "00", the same as passing 0 to config_setBeeperControl.
			String tmpStr = beeperController ? "00" : "01";
			TaskManager.TaskStartRet ret = sendCommand("7853011204" + tmpStr + "000000", 0, resData);
			isCommandRunning = false;
			return mapResponseCode(ret, resData);
		}
	}
	
	public int config_getBeeperControl(ResDataStruct _resData) {
		if (_resData == null) {
			return 27392;
		} else if (!readyForNextCommand || !readyForCardSwipe) {
			_resData.statusCode = 29696;
			return 29696;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			_resData.statusCode = 20;
			return 20;
		} else if (!device_isConnected()) {
			_resData.statusCode = 1;
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			TaskManager.TaskStartRet ret = sendCommand("78520112", 0, _resData);
			int result = mapResponseCode(ret, _resData);

			parseResponseData(_resData, 0);

			isCommandRunning = false;
			_resData.statusCode = result;
			
			return result;
		}
	}

	public int config_beepersControl(int repeat, int beepTime, int sleepTime) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			ResDataStruct resData = new ResDataStruct();
			byte[] beeperInfo = new byte[5];
			// Only the low 8 bits of repeat are sent.
			beeperInfo[0] = (byte) repeat;
			// Times are sent big-endian in two bytes, so 300 becomes 01 2C. Values above 65535
			// lose their high bits.
			beeperInfo[1] = (byte) (beepTime >> 8);
			beeperInfo[2] = (byte) beepTime;
			beeperInfo[3] = (byte) (sleepTime >> 8);
			beeperInfo[4] = (byte) sleepTime;
			String tmpStr = Common.getHexStringFromBytes(beeperInfo);
			TaskManager.TaskStartRet ret = sendCommand("784604" + tmpStr, 0, resData);
			isCommandRunning = false;
			return mapResponseCode(ret, resData);
		}
	}

	public int config_getEncryptionControl(ResDataStruct _resData) {
		if (_resData == null) {
			return 27392;
		} else if (!readyForNextCommand || !readyForCardSwipe) {
			_resData.statusCode = 29696;
			return 29696;
		} else if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			_resData.statusCode = 20;
			return 20;
		} else if (!device_isConnected()) {
			_resData.statusCode = 1;
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			TaskManager.TaskStartRet ret = sendCommand("78520107", 0, _resData);
			int result = mapResponseCode(ret, _resData);

			parseResponseData(_resData, 0);
			if (result == 0) {
				// resData[4] is read only when result is 0.
				_resData.encryptionOption = (byte) _resData.resData[4];
			}

			isCommandRunning = false;
			_resData.statusCode = result;

			return result;
		}
	}

	public int config_setEncryptionControl(byte encryptOption) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			ResDataStruct resData = new ResDataStruct();
			TaskManager.TaskStartRet ret = sendCommand("7853010702"
					+ String.format(Locale.US, "%02X", encryptOption) + "00", 0, resData);
			isCommandRunning = false;
			return mapResponseCode(ret, resData);
		}
	}

	public int config_setEncryptionControl(boolean encryptOptionKB, boolean encryptOptionMSR) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		} else {
			isCommandRunning = true;
			waitForIdle();

			byte tmp = 0;
			// Bit 0x01 is keyboard and bit 0x02 is MSR, so both true sends 03 and both false sends
			// 00.
			if (encryptOptionKB) {
				tmp = (byte) (tmp | 0x01);
			}
			if (encryptOptionMSR) {
				tmp = (byte) (tmp | 0x02);
			}

			ResDataStruct resData = new ResDataStruct();
			TaskManager.TaskStartRet ret = sendCommand("7853010702"
					+ String.format(Locale.US, "%02X", tmp) + "00", 0, resData);
			isCommandRunning = false;
			return mapResponseCode(ret, resData);
		}
	}

	/**
	 * Set BLE parameters on a VP2000 device.
	 *
	 * @param serviceUUID
	 *            service UUID, sent as tag 9F60
	 * @param charNotifyUUID
	 *            notify characteristic UUID, sent as tag 9F61
	 * @param charWriteUUID
	 *            write characteristic UUID, sent as tag 9F62
	 * @param deviceName
	 *            device name, sent as tag 9F63
	 * @return 0 on success, otherwise an error code
	 */
	public int config_setBLEParameters(String serviceUUID, String charNotifyUUID, String charWriteUUID, String deviceName) {
		// Unlike the other commands, the connection is checked before the device type here.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (!device_isConnected()) {
			return 1;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
			return 20;
		} else {
			int lenSUUID = (serviceUUID == null) ? 0 : (serviceUUID.length());
			int lenNUUID = (charNotifyUUID == null) ? 0 : (charNotifyUUID.length());
			int lenWUUID = (charWriteUUID == null) ? 0 : (charWriteUUID.length());
			int lenDName = (deviceName == null) ? 0 : (deviceName.length());

			// Each length must fit the single length byte that follows its tag. The length is the
			// string's character count, and a null string gets length 0.
			if ((lenSUUID > 255) || (lenNUUID > 255) || (lenWUUID > 255) || (lenDName > 255)) {
				return 27392;
			} else {
				byte[] lenUUID = new byte[1];
				// The fields are sent in order 9F60, 9F61, 9F62, 9F63, each as tag, then one
				// length byte, then the ASCII bytes as hex.
				String tempStr = "9F60";
				lenUUID[0] = (byte) lenSUUID;
				tempStr += Common.base16Encode(lenUUID);
				tempStr += Common.asciiToHex(serviceUUID);
				tempStr += "9F61";
				lenUUID[0] = (byte) lenNUUID;
				tempStr += Common.base16Encode(lenUUID);
				tempStr += Common.asciiToHex(charNotifyUUID);
				tempStr += "9F62";
				lenUUID[0] = (byte) lenWUUID;
				tempStr += Common.base16Encode(lenUUID);
				tempStr += Common.asciiToHex(charWriteUUID);
				tempStr += "9F63";
				lenUUID[0] = (byte) lenDName;
				tempStr += Common.base16Encode(lenUUID);
				tempStr += Common.asciiToHex(deviceName);

				byte[] data = Common.getByteArray(tempStr);

				isCommandRunning = true;

				int loopCnt = 0;
				ResDataStruct resData = new ResDataStruct();
				byte CLA = (byte) 0xC7;
				byte INS = 0x61;
				byte SW1 = 0;
				byte SW2 = 9;
				int resDataLen = 0;
				TaskManager.TaskStartRet ret = null;
				do {
					String commandString = Common.getHexStringFromBytes(Common.grsiP2Command(CLA, INS, data));
					ret = sendCommand(commandString, 0, resData);

					loopCnt++;

					resDataLen = (resData.resData == null ? 0 : resData.resData.length);
					if (resDataLen > 11) {
						SW1 = resData.resData[10];
						SW2 = resData.resData[11];
						// status EE F0 ends the retries at once
						if (SW1 == (byte) 0xEE && SW2 == (byte) 0xF0) {
							break;
						}
					}
				} while ((loopCnt < maxLoopNum) && ((SW1 != CLA) || SW2 != (byte) 0x00));

				isCommandRunning = false;

				int rt = mapResponseCode(ret, resData);
				return rt;
			}
		}
	}
}
