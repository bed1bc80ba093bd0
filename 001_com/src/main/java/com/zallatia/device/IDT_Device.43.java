package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.List;

/**
 * Every lcd_ method here returns 29696 without touching the device unless both readyForNextCommand
 * and readyForCardSwipe are true. The flags are static, so one instance's state gates all others.
 */
public class IDT_Device {
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Upper bound on how many times each retry loop below sends its command. With the default of
	 * 1, the command is sent once whatever the reply.
	 */
	public static int maxLoopNum = 1;
	private final TaskManager taskManager;
	private final CommManagerAudio audioCommManager;
	private OnReceiverListenerLCD lcdListener;
	private IDTechBluetooth bluetooth = null;

	/**
	 * Returns 27392 for a null or empty screenName or type, null screenData, tlvTag outside 0-4, x
	 * outside 0-271 or y outside 0-479. Otherwise it forwards with a fixed type byte of 5.
	 */
	public int lcd_addEthernet(String screenName, String type,
			byte tlvTag, int x, int y,
			IDTLCDData screenData) {
		if (screenName != null && screenName.length() > 0
				&& type != null && 0 < type.length()) {
			if (screenData == null) {
				return 27392;
			} else if (tlvTag >= 0 && tlvTag <= 4) {
				if (x >= 0 && x <= 271) {
					if (y >= 0 && y <= 479) {
						return buildLcdCommand(screenName, type, (byte) 5,
								tlvTag, x, y, (byte) 0, null, null,
								screenData, null);
					} else {
						return 27392;
					}
				} else {
					return 27392;
				}
			} else {
				return 27392;
			}
		} else {
			return 27392;
		}
	}

	/**
	 * Entries are appended to allScreenList, so existing contents stay. Returns 20 unless the
	 * device type is NEO2 over USB or Bluetooth, and 1 when not connected.
	 */
	public int lcd_getAllScreens(List<IDTLCDData> allScreenList) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (!device_isConnected()) {
				return 1;
			} else {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				// isCommandRunning must be cleared on every return after this point; the early
				// returns inside the loop clear it themselves.
				isCommandRunning = true;
				waitForIdle();
				int callCount = 0;

				TaskManager.TaskStartRet iRet;
				// Retries until the reply echoes command byte 97 at offset 10 with status 0 at
				// offset 11, or until maxLoopNum sends are used. A reply with -18 at offset 10 and
				// -16 at offset 11 ends the loop at once.
				do {
					String wsiP2Command = Common.getHexStringFromBytes(Common
							.grsiP2Command((byte) 97, (byte) 17, new byte[0]));
					iRet = sendCommand(wsiP2Command, 0, resObj);
					++callCount;
					if (iRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resObj.resData == null) {
							isCommandRunning = false;
							resObj.statusCode = 21;
							return 21;
						}

						if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
							isCommandRunning = false;
							resObj.statusCode = 3;
							return 3;
						}

						// Any non-zero status is collapsed to 9 so the loop condition only has to
						// test for 0. A reply of 11 bytes or fewer also counts as not done.
						status = 9;
						if (resObj.resData.length > 11) {
							status = resObj.resData[11];
							commandCode = resObj.resData[10];
							if (commandCode == -18 && status == -16) {
								break;
							}

							if (status != 0) {
								status = 9;
							}
						}
					}
				} while (callCount < maxLoopNum
						&& (status != 0 || commandCode != 97));

				// From offset 14 the reply holds a count byte, then for each entry a 2-byte
				// big-endian ID and a zero-terminated name. Bytes 00 2A 'M' 'a' 'i' 'n' 00 at
				// offset 15 give screenID 42 and a 5-byte name that includes the terminator.
				if (resObj.resData.length > 14) {
					// The count is a signed byte, so values above 127 read as negative and yield
					// no entries.
					int count = resObj.resData[14];
					if (count > 0 && resObj.resData.length > 16) {
						int start = 15;

						for (int i = 0; i < count; ++i) {
							// Parsing stops when the reply runs out before a full ID or before a
							// name's terminator; entries already added are kept.
							if (start + 1 >= resObj.resData.length) {
								break;
							}
							IDTLCDData respData = new IDTLCDData();
							respData.screenID = (resObj.resData[start] & 255) << 8
									| resObj.resData[start + 1] & 255;
							start += 2;
							int strS = start;

							while (start < resObj.resData.length
									&& resObj.resData[start] != 0) {
								++start;
							}
							if (start >= resObj.resData.length) {
								break;
							}
							++start;
							// The copy length includes the terminating zero, so the zero byte
							// becomes the last character of the stored name.
							byte[] encryptStr = new byte[start - strS];
							System.arraycopy(resObj.resData, strS,
									encryptStr, 0, encryptStr.length);
							respData.screenName = new String(encryptStr);
							allScreenList.add(respData);
						}
					}
				}

				// The returned status comes from mapResponseCode, not from the loop's status
				// variable, so entries may already have been added even when a failure code is
				// returned.
				int statusCode = mapResponseCode(iRet, resObj);
				parseResponseData(resObj, 0);
				isCommandRunning = false;
				resObj.statusCode = statusCode;
				return statusCode;
			}
		} else {
			return 29696;
		}
	}

	public int lcd_getAllObjects(String screenName, List<IDTLCDData> allObjectList) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (!device_isConnected()) {
				return 1;
			} else {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				// One byte longer than the name, so the request ends with a zero byte. Only
				// screenName.length() bytes of the encoded name are copied.
				byte[] dataBuff = new byte[screenName.length() + 1];
				byte[] encrypStr = screenName.getBytes();
				System.arraycopy(encrypStr, 0, dataBuff, 0, screenName.length());
				isCommandRunning = true;
				waitForIdle();
				int callCount = 0;

				TaskManager.TaskStartRet iRet;
				do {
					String wsiP2Command = Common.getHexStringFromBytes(Common
							.grsiP2Command((byte) 97, (byte) 18, dataBuff));
					iRet = sendCommand(wsiP2Command, 0, resObj);
					++callCount;
					if (iRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resObj.resData == null) {
							isCommandRunning = false;
							resObj.statusCode = 21;
							return 21;
						}

						if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
							isCommandRunning = false;
							resObj.statusCode = 3;
							return 3;
						}

						status = 9;
						if (resObj.resData.length > 11) {
							status = resObj.resData[11];
							commandCode = resObj.resData[10];
							if (commandCode == -18 && status == -16) {
								break;
							}

							if (status != 0) {
								status = 9;
							}
						}
					}
				} while (callCount < maxLoopNum
						&& (status != 0 || commandCode != 97));

				if (resObj.resData.length > 14) {
					// Same layout as lcd_getAllScreens; the 2-byte ID is stored as objectID and
					// the name as objectName.
					int count = resObj.resData[14];
					if (count > 0 && resObj.resData.length > 16) {
						int start = 15;

						for (int i = 0; i < count; ++i) {
							if (start + 1 >= resObj.resData.length) {
								break;
							}
							IDTLCDData respData = new IDTLCDData();
							respData.objectID = (resObj.resData[start] & 255) << 8
									| resObj.resData[start + 1] & 255;
							start += 2;
							int strS = start;

							while (start < resObj.resData.length
									&& resObj.resData[start] != 0) {
								++start;
							}
							if (start >= resObj.resData.length) {
								break;
							}
							++start;
							byte[] encryptStr = new byte[start - strS];
							System.arraycopy(resObj.resData, strS,
									encryptStr, 0, encryptStr.length);
							respData.objectName = new String(encryptStr);
							allObjectList.add(respData);
						}
					}
				}

				int statusCode = mapResponseCode(iRet, resObj);
				parseResponseData(resObj, 0);
				isCommandRunning = false;
				resObj.statusCode = statusCode;
				return statusCode;
			}
		} else {
			return 29696;
		}
	}

	public int lcd_queryScreenbyName(String screenName, IDTLCDData screenData) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (!device_isConnected()) {
				return 1;
			} else if (screenName != null && screenName.length() > 0) {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				byte[] dataBuff = new byte[screenName.length() + 1];
				byte[] encrypStr = screenName.getBytes();
				System.arraycopy(encrypStr, 0, dataBuff, 0, screenName.length());
				isCommandRunning = true;
				waitForIdle();
				int callCount = 0;

				TaskManager.TaskStartRet iRet;
				do {
					String wsiP2Command = Common.getHexStringFromBytes(Common
							.grsiP2Command((byte) 97, (byte) 19, dataBuff));
					iRet = sendCommand(wsiP2Command, 0, resObj);
					++callCount;
					if (iRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resObj.resData == null) {
							isCommandRunning = false;
							resObj.statusCode = 21;
							return 21;
						}

						if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
							isCommandRunning = false;
							resObj.statusCode = 3;
							return 3;
						}

						status = 9;
						if (resObj.resData.length > 11) {
							status = resObj.resData[11];
							commandCode = resObj.resData[10];
							if (commandCode == -18 && status == -16) {
								break;
							}

							if (status != 0) {
								status = 9;
							}
						}
					}
				} while (callCount < maxLoopNum
						&& (status != 0 || commandCode != 97));

				// Only the result byte at offset 14 is read. For shorter replies screenData is
				// left unchanged.
				if (resObj.resData.length > 14) {
					screenData.result = resObj.resData[14];
				}

				int statusCode = mapResponseCode(iRet, resObj);
				parseResponseData(resObj, 0);
				isCommandRunning = false;
				resObj.statusCode = statusCode;
				return statusCode;
			} else {
				return 27392;
			}
		} else {
			return 29696;
		}
	}

	/**
	 * Unlike lcd_queryScreenbyName, an empty objectName is not rejected here and is sent as a
	 * single zero byte.
	 */
	public int lcd_queryObjectbyName(String objectName, List<IDTLCDData> objectData) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (!device_isConnected()) {
				return 1;
			} else {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				byte[] dataBuff = new byte[objectName.length() + 1];
				byte[] encrypStr = objectName.getBytes();
				System.arraycopy(encrypStr, 0, dataBuff, 0, objectName.length());
				isCommandRunning = true;
				waitForIdle();
				int callCount = 0;

				TaskManager.TaskStartRet iRet;
				do {
					String wsiP2Command = Common.getHexStringFromBytes(Common
							.grsiP2Command((byte) 97, (byte) 20, dataBuff));
					iRet = sendCommand(wsiP2Command, 0, resObj);
					++callCount;
					if (iRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resObj.resData == null) {
							isCommandRunning = false;
							resObj.statusCode = 21;
							return 21;
						}

						if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
							isCommandRunning = false;
							resObj.statusCode = 3;
							return 3;
						}

						status = 9;
						if (resObj.resData.length > 11) {
							status = resObj.resData[11];
							commandCode = resObj.resData[10];
							if (commandCode == -18 && status == -16) {
								break;
							}

							if (status != 0) {
								status = 9;
							}
						}
					}
				} while (callCount < maxLoopNum
						&& (status != 0 || commandCode != 97));

				// Entries here have no ID prefix. Each is a zero-terminated name starting at
				// offset 15, stored in screenName.
				if (resObj.resData.length > 14) {
					int count = resObj.resData[14];
					if (count > 0 && resObj.resData.length > 16) {
						int start = 15;

						for (int i = 0; i < count; ++i) {
							IDTLCDData respData = new IDTLCDData();
							int strS = start;

							while (start < resObj.resData.length
									&& resObj.resData[start] != 0) {
								++start;
							}

							if (start >= resObj.resData.length) {
								break;
							}

							++start;
							byte[] encryptStr = new byte[start - strS];
							System.arraycopy(resObj.resData, strS, encryptStr,
									0, encryptStr.length);
							respData.screenName = new String(encryptStr);
							objectData.add(respData);
						}
					}
				}

				int statusCode = mapResponseCode(iRet, resObj);
				parseResponseData(resObj, 0);
				isCommandRunning = false;
				resObj.statusCode = statusCode;
				return statusCode;
			}
		} else {
			return 29696;
		}
	}

	public int lcd_queryScreenbyID(int screenID, IDTLCDData screenData) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (screenData == null) {
				return 27392;
			} else if (!device_isConnected()) {
				return 1;
			} else {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				byte[] dataBuff = new byte[2];
				// The ID is sent big-endian in two bytes, so only its low 16 bits count: 300
				// becomes 0x01 0x2C, and 65836 sends the same two bytes.
				dataBuff[0] = (byte) (screenID >> 8);
				dataBuff[1] = (byte) screenID;
				isCommandRunning = true;
				waitForIdle();
				int callCount = 0;

				TaskManager.TaskStartRet iRet;
				do {
					String wsiP2Command = Common.getHexStringFromBytes(Common
							.grsiP2Command((byte) 97, (byte) 21, dataBuff));
					iRet = sendCommand(wsiP2Command, 0, resObj);
					++callCount;
					if (iRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resObj.resData == null) {
							isCommandRunning = false;
							resObj.statusCode = 21;
							return 21;
						}

						if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
							isCommandRunning = false;
							resObj.statusCode = 3;
							return 3;
						}

						status = 9;
						if (resObj.resData.length > 11) {
							status = resObj.resData[11];
							commandCode = resObj.resData[10];
							if (commandCode == -18 && status == -16) {
								break;
							}

							if (status != 0) {
								status = 9;
							}
						}
					}
				} while (callCount < maxLoopNum
						&& (status != 0 || commandCode != 97));

				// Offset 14 holds the result and a zero-terminated screen name follows from 15.
				// Without a terminator, screenName is left as it was.
				if (resObj.resData.length > 14) {
					int start = 15;
					screenData.result = resObj.resData[14];

					int strS;
					for (strS = start; start < resObj.resData.length
							&& resObj.resData[start] != 0; ++start) {
						;
					}

					if (start < resObj.resData.length) {
						++start;
						byte[] encryptStr = new byte[start - strS];
						System.arraycopy(resObj.resData, strS, encryptStr, 0,
								encryptStr.length);
						screenData.screenName = new String(encryptStr);
					}
				}

				int statusCode = mapResponseCode(iRet, resObj);
				parseResponseData(resObj, 0);
				isCommandRunning = false;
				resObj.statusCode = statusCode;
				return statusCode;
			}
		} else {
			return 29696;
		}
	}

	public int lcd_queryObjectbyID(int objectID, List<IDTLCDData> objectData) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (objectData == null) {
				return 27392;
			} else if (!device_isConnected()) {
				return 1;
			} else {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				byte[] dataBuff = new byte[2];
				dataBuff[0] = (byte) (objectID >> 8);
				dataBuff[1] = (byte) objectID;
				isCommandRunning = true;
				waitForIdle();
				int callCount = 0;

				TaskManager.TaskStartRet iRet;
				do {
					String wsiP2Command = Common.getHexStringFromBytes(Common
							.grsiP2Command((byte) 97, (byte) 22, dataBuff));
					iRet = sendCommand(wsiP2Command, 0, resObj);
					++callCount;
					if (iRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resObj.resData == null) {
							isCommandRunning = false;
							resObj.statusCode = 21;
							return 21;
						}

						if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
							isCommandRunning = false;
							resObj.statusCode = 3;
							return 3;
						}

						status = 9;
						if (resObj.resData.length > 11) {
							status = resObj.resData[11];
							commandCode = resObj.resData[10];
							if (commandCode == -18 && status == -16) {
								break;
							}

							if (status != 0) {
								status = 9;
							}
						}
					}
				} while (callCount < maxLoopNum
						&& (status != 0 || commandCode != 97));

				// Same name-only layout as lcd_queryObjectbyName, stored in screenName.
				if (resObj.resData.length > 14) {
					int count = resObj.resData[14];
					if (count > 0 && resObj.resData.length > 16) {
						int start = 15;

						for (int i = 0; i < count; ++i) {
							IDTLCDData respData = new IDTLCDData();
							int strS = start;

							while (start < resObj.resData.length
									&& resObj.resData[start] != 0) {
								++start;
							}

							if (start >= resObj.resData.length) {
								break;
							}

							++start;
							byte[] encryptStr = new byte[start - strS];
							System.arraycopy(resObj.resData, strS, encryptStr,
									0, encryptStr.length);
							respData.screenName = new String(encryptStr);
							objectData.add(respData);
						}
					}
				}

				int statusCode = mapResponseCode(iRet, resObj);
				parseResponseData(resObj, 0);
				isCommandRunning = false;
				resObj.statusCode = statusCode;
				return statusCode;
			}
		} else {
			return 29696;
		}
	}

	public int lcd_linkUIWithTransactionMessageId(byte type, String screenName) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (!device_isConnected()) {
				return 1;
			} else if (screenName != null && screenName.length() > 0) {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				// The request is the type byte, the name bytes, then a trailing zero, hence two
				// bytes more than the name.
				byte[] data = new byte[screenName.length() + 2];
				data[0] = type;
				byte[] strBuff = screenName.getBytes();
				System.arraycopy(strBuff, 0, data, 1, screenName.length());
				isCommandRunning = true;
				waitForIdle();
				int callCount = 0;

				TaskManager.TaskStartRet iRet;
				do {
					String wsiP2Command = Common.getHexStringFromBytes(Common
							.grsiP2Command((byte) 97, (byte) 27, data));
					iRet = sendCommand(wsiP2Command, 0, resObj);
					++callCount;
					if (iRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resObj.resData == null) {
							isCommandRunning = false;
							resObj.statusCode = 21;
							return 21;
						}

						if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
							isCommandRunning = false;
							resObj.statusCode = 3;
							return 3;
						}

						status = 9;
						if (resObj.resData.length > 11) {
							status = resObj.resData[11];
							commandCode = resObj.resData[10];
							if (commandCode == -18 && status == -16) {
								break;
							}

							if (status != 0) {
								status = 9;
							}
						}
					}
				} while (callCount < maxLoopNum
						&& (status != 0 || commandCode != 97));

				int statusCode = mapResponseCode(iRet, resObj);
				parseResponseData(resObj, 0);
				isCommandRunning = false;
				resObj.statusCode = statusCode;
				return statusCode;
			} else {
				return 27392;
			}
		} else {
			return 29696;
		}
	}

	public int lcd_setBacklight(boolean turnON, byte Brightness) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (!device_isConnected()) {
				return 1;
			} else {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				// Brightness is a signed byte, so values from 101 to 127 fail the upper bound, and
				// anything above 127 arrives negative and fails the lower bound.
				if (Brightness <= 100 && Brightness >= 0) {
					// The request is the on/off flag, the brightness, then two zero bytes.
					byte[] dataBuff = new byte[4];
					dataBuff[0] = (byte) (turnON ? 1 : 0);
					dataBuff[1] = Brightness;
					dataBuff[2] = 0;
					dataBuff[3] = 0;
					isCommandRunning = true;
					waitForIdle();
					int callCount = 0;

					TaskManager.TaskStartRet iRet;
					do {
						String wsiP2Command = Common.getHexStringFromBytes(Common
								.grsiP2Command((byte) -125, (byte) 47, dataBuff));
						iRet = sendCommand(wsiP2Command, 0, resObj);
						++callCount;
						if (iRet == TaskManager.TaskStartRet.SUCCESS) {
							if (resObj.resData == null) {
								isCommandRunning = false;
								resObj.statusCode = 21;
								return 21;
							}

							if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
								isCommandRunning = false;
								resObj.statusCode = 3;
								return 3;
							}

							status = 9;
							if (resObj.resData.length > 11) {
								status = resObj.resData[11];
								commandCode = resObj.resData[10];
								if (commandCode == -18 && status == -16) {
									break;
								}

								if (status != 0) {
									status = 9;
								}
							}
						}
					} while (callCount < maxLoopNum
							&& (status != 0 || commandCode != -125));

					int statusCode = mapResponseCode(iRet, resObj);
					parseResponseData(resObj, 0);
					isCommandRunning = false;
					resObj.statusCode = statusCode;
					return statusCode;
				} else {
					return 27392;
				}
			}
		} else {
			return 29696;
		}
	}

	public int lcd_getButtonEvent(IDTLCDData buttonInfo) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return 20;
			} else if (!device_isConnected()) {
				return 1;
			} else if (buttonInfo == null) {
				return 27392;
			} else {
				byte commandCode = 0;
				byte status = 9;
				ResDataStruct resObj = new ResDataStruct();
				isCommandRunning = true;
				waitForIdle();
				int callCount = 0;

				TaskManager.TaskStartRet iRet;
				do {
					String wsiP2Command = Common.getHexStringFromBytes(Common
							.grsiP2Command((byte) 97, (byte) 6, new byte[0]));
					iRet = sendCommand(wsiP2Command, 0, resObj);
					++callCount;
					if (iRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resObj.resData == null) {
							isCommandRunning = false;
							resObj.statusCode = 21;
							return 21;
						}

						if (resObj.resData.length == 1 && resObj.resData[0] == 0) {
							isCommandRunning = false;
							resObj.statusCode = 3;
							return 3;
						}

						status = 9;
						if (resObj.resData.length > 11) {
							status = resObj.resData[11];
							commandCode = resObj.resData[10];
							if (commandCode == -18 && status == -16) {
								break;
							}

							if (status != 0) {
								status = 9;
							}
						}
					}
				} while (callCount < maxLoopNum
						&& (status != 0 || commandCode != 97));

				// Screen ID sits at offsets 14-15 and object ID at 16-17, both big-endian. The
				// screen name and object name follow from 18 as zero-terminated strings.
				if (resObj.resData != null && resObj.resData.length > 17) {
					int start = 18;
					buttonInfo.screenID = (resObj.resData[14] & 255) << 8
							| resObj.resData[15] & 255;
					buttonInfo.objectID = (resObj.resData[16] & 255) << 8
							| resObj.resData[17] & 255;
					int strS;
					// When both object ID bytes are -1 (0xFFFF), no names are parsed and both are
					// set to empty strings.
					if (resObj.resData[16] == -1 && resObj.resData[17] == -1) {
						buttonInfo.screenName = "";
						buttonInfo.objectName = "";
					} else {
						for (strS = start; start < resObj.resData.length
								&& resObj.resData[start] != 0; ++start) {
							;
						}

						// A missing terminator leaves screenName and objectName as they were. If
						// only the second terminator is missing, objectName alone keeps its old
						// value.
						if (start < resObj.resData.length) {
							++start;
							byte[] encryptStr = new byte[start - strS];
							System.arraycopy(resObj.resData, strS, encryptStr, 0,
									encryptStr.length);
							buttonInfo.screenName = new String(encryptStr);
							strS = start;

							while (start < resObj.resData.length
									&& resObj.resData[start] != 0) {
								++start;
							}

							if (start < resObj.resData.length) {
								++start;
								byte[] objectStr = new byte[start - strS];
								System.arraycopy(resObj.resData, strS, objectStr, 0,
										objectStr.length);
								buttonInfo.objectName = new String(objectStr);
							}
						}
					}

					// The long-press flag is read at a position counted from the end of the reply,
					// not at a fixed offset after the names.
					if (resObj.resData[resObj.resData.length - 3] == 1) {
						buttonInfo.longPressed = 1;
					} else {
						buttonInfo.longPressed = 0;
					}
				}

				int statusCode = mapResponseCode(iRet, resObj);
				parseResponseData(resObj, 0);
				isCommandRunning = false;
				resObj.statusCode = statusCode;
				return statusCode;
			}
		} else {
			return 29696;
		}
	}

	/**
	 * @param type 1-3; an image is required unless type is 3
	 * @param align 0-4
	 * @param x 0-271
	 * @param y 0-479
	 */
	public int lcd_addButton(String screenName, String name, byte type, byte align, int x, int y, String image,
							 IDTLCDData screenData) {
		// Returns 27392 for a null name, null screenName or null screenData, or any value outside
		// the documented ranges. image may be null only when type is 3.
		if (screenName == null || name == null) {
			return 27392;
		} else if (screenData == null) {
			return 27392;
		} else if (type > 0 && type <= 3) {
			if (align >= 0 && align <= 4) {
				if (x >= 0 && x <= 271) {
					if (y >= 0 && y <= 479) {
						if (image == null && type != 3) {
							return 27392;
						} else {
							return buildLcdCommand(screenName, name, type, align, x, y, (byte) 0, null, image, screenData, null);
						}
					} else {
						return 27392;
					}
				} else {
					return 27392;
				}
			} else {
				return 27392;
			}
		} else {
			return 27392;
		}
	}
}
