package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;

/**
 * Every LCD method here follows one pattern. It checks the static ready flags, requires a NEO2
 * reader type and a live connection, and validates its arguments. It then sends one sub-command of
 * command 0x61 and maps the reply. Return codes: 29696 when either ready flag is false, 20 for any
 * other reader type, 1 when disconnected, 27392 for a bad argument, 21 when a sent command returns
 * no data, 3 for a reply of a single 0x00 byte, and otherwise whatever mapResponseCode gives.
 */
public class IDT_Device {

	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null; // pointer to bluetooth object

	private OnReceiverListenerLCD lcdListener;

	// Common Non-UI Data
	public static int maxLoopNum = 1;

	// task status
	public static boolean readyForNextCommand = true;
	/**
	 * This flag is static, so every instance sees it. The LCD methods set it just before
	 * waitForIdle and clear it on every return after that point. The early returns before that
	 * point leave it untouched.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * This is static and starts as DEVICE_UNIMAG, so every LCD method returns 20 until it is set
	 * to a NEO2 type.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	//lcd command proprietary methods
	public int lcd_destroyScreen(String dat) {
		// Sends sub-command 0x0B with dat as a zero-terminated name. A null dat returns 27392, but
		// an empty one is still sent as a lone zero byte.
		if (readyForNextCommand == true && readyForCardSwipe == true) {


			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				if (dat == null)
					return 27392;
				// The extra byte is never written, so it stays 0 and ends the name.
				byte[] byteName = new byte[dat.length() + 1];
				System.arraycopy(dat.getBytes(), 0, byteName, 0, dat.length());
				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();
				isCommandRunning = true;
				// The flag is raised before the wait, and each return below lowers it again.
				waitForIdle();
				// retry until the reader answers 0x61 with status 0x00, or reports 0xEE 0xF0
				do {

					String buffer = Common
							.getHexStringFromBytes(Common
									.grsiP2Command((byte) 0x61, (byte) 0x0B,
											byteName));

					// maxLoopNum caps the number of sends. With its default of 1 there is a single
					// send, and because this is a do-while, a value of 0 or less still sends once.
					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						// A send that succeeds but carries no data ends the command with 21 at
						// once, without retrying.
						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						// tag2 is reset on every pass, so a reply of 11 bytes or fewer can never
						// meet the loop's exit test. tag1 is not reset and keeps its value from
						// the last longer reply.
						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							// An 0xEE 0xF0 reply stops the retries at once, and that reply still
							// goes to mapResponseCode.
							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				// Only the last attempt's startRet and reply reach the mapping, so earlier tries
				// have no effect on the result.
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;
			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	/**
	 * Same flow as lcd_destroyScreen, using sub-command 0x05 and sending screenName
	 * zero-terminated.
	 */
	public int lcd_showScreen(String screenName) {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				if (screenName == null)
					return 27392;
				byte[] byteName = new byte[screenName.length() + 1];
				System.arraycopy(screenName.getBytes(), 0, byteName, 0,
						screenName.length());
				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common
									.grsiP2Command((byte) 0x61, (byte) 0x05,
											byteName));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;

			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	/**
	 * Sends sub-command 0x0D with the payload oldName, 0, newName, 0, so the array is both lengths
	 * plus 2. Empty names are rejected here, unlike in lcd_destroyScreen and lcd_showScreen.
	 * ldata.screenID is filled from the reply when the reply is long enough.
	 */
	public int lcd_cloneScreen(String oldName, String newName,
			IDTLCDData ldata) {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				if (oldName == null || oldName.length() <= 0 || newName == null
						|| newName.length() <= 0 || ldata == null)
					return 27392;
				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();

				byte[] byteName = new byte[oldName.length() + newName.length()
						+ 2];
				byte[] oldnameBytes = oldName.getBytes();
				byte[] newnameBytes = newName.getBytes();
				System.arraycopy(oldnameBytes, 0, byteName, 0,
						oldName.length());
				// newName starts one byte past oldName, which leaves the zero separator from array
				// initialization between them.
				System.arraycopy(newnameBytes, 0, byteName,
						oldName.length() + 1, newName.length());
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common
									.grsiP2Command((byte) 0x61, (byte) 0x0D,
											byteName));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));

				// The ID is read from bytes 14 and 15, high byte first: 0x01 0x2C gives 300. If
				// the reply has 15 or fewer bytes, ldata.screenID keeps its old value. This read
				// also runs after an 0xEE 0xF0 reply.
				if (resStruct.resData.length > 15) {
					int id = 0xFF & (int) resStruct.resData[14];
					id = (id << 8) | (0xFF & (int) resStruct.resData[15]);
					ldata.screenID = id;
				}

				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;

			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	/**
	 * Sends sub-command 0x08 with selector 0: id, 0, offset, 0, 0, label, 0. lcd_updateColor and
	 * lcd_updatePosition reuse 0x08 with selectors 1 and 2, so only the selector byte tells the
	 * three apart.
	 */
	public int lcd_updateLabel(String id, String offset, String label) {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				if (id == null || id.length() <= 0 || offset == null
						|| offset.length() <= 0 || label == null
						|| label.length() <= 0)
					return 27392;
				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();

				byte[] byteName = new byte[id.length() + offset.length()
						+ label.length() + 4];
				byte[] idBytes = id.getBytes();
				byte[] offsetBytes = offset.getBytes();
				byte[] labelBytes = label.getBytes();
				System.arraycopy(idBytes, 0, byteName, 0, id.length());
				System.arraycopy(offsetBytes, 0, byteName, id.length() + 1,
						offset.length());
				// This is the selector byte. The array is already zeroed, so the write only makes
				// the 0 explicit.
				byteName[id.length() + offset.length() + 2] = 0;
				System.arraycopy(labelBytes, 0, byteName, id.length()
						+ offset.length() + 3, label.length());
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common
									.grsiP2Command((byte) 0x61, (byte) 0x08,
											byteName));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;
			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	
	/**
	 * Selector 1 is followed by exactly 4 color bytes with no terminator after them, so the array
	 * is id + offset + 4 + 3 bytes long.
	 */
	public int lcd_updateColor(String id, String offset, byte[] color) {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				if (id == null || id.length() <= 0 || offset == null
						|| offset.length() <= 0 || color == null
						|| color.length != 4)
					return 27392;
				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();

				byte[] byteName = new byte[id.length() + offset.length()
						+ color.length + 3];
				byte[] idBytes = id.getBytes();
				byte[] offsetBytes = offset.getBytes();
				System.arraycopy(idBytes, 0, byteName, 0, id.length());
				System.arraycopy(offsetBytes, 0, byteName, id.length() + 1,
						offset.length());
				byteName[id.length() + offset.length() + 2] = 1;
				System.arraycopy(color, 0, byteName,
						id.length() + offset.length() + 3, color.length);
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common
									.grsiP2Command((byte) 0x61, (byte) 0x08,
											byteName));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;
			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	/**
	 * Selector 2 is followed by align, x and y. The accepted ranges are align 0 to 4, x 0 to 271
	 * and y 0 to 479. A value outside them returns 27392 before anything is sent.
	 */
	public int lcd_updatePosition(String id, String offset, byte align,
			int x, int y) {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				if (id == null || id.length() <= 0 || offset == null
						|| offset.length() <= 0 || align < 0 || align > 4
						|| x < 0 || x > 271 || y < 0 || y > 479)
					return 27392;
				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();

				// The 8 extra bytes are two separators, the selector, align, and two bytes each
				// for x and y.
				byte[] byteName = new byte[id.length() + offset.length() + 8];
				byte[] idBytes = id.getBytes();
				byte[] offsetBytes = offset.getBytes();
				System.arraycopy(idBytes, 0, byteName, 0, id.length());
				System.arraycopy(offsetBytes, 0, byteName, id.length() + 1,
						offset.length());
				byteName[id.length() + offset.length() + 2] = 2;
				byteName[id.length() + offset.length() + 3] = align;
				// x and y are sent low byte first: x 271 becomes 0x0F 0x01 and y 479 becomes 0xDF
				// 0x01. The range check above keeps both within 16 bits.
				byteName[id.length() + offset.length() + 4] = (byte) (x);
				byteName[id.length() + offset.length() + 5] = (byte) (x >> 8);
				byteName[id.length() + offset.length() + 6] = (byte) (y);
				byteName[id.length() + offset.length() + 7] = (byte) (y >> 8);
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common
									.grsiP2Command((byte) 0x61, (byte) 0x08,
											byteName));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;
			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	
	/**
	 * Sends sub-command 0x09 with id, 0, offset, 0.
	 */
	public int lcd_removeItem(String id, String offset) {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				if (id == null || id.length() <= 0 || offset == null
						|| offset.length() <= 0)
					return 27392;
				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();

				byte[] byteName = new byte[id.length() + offset.length() + 2];
				byte[] idBytes = id.getBytes();
				byte[] offsetBytes = offset.getBytes();
				System.arraycopy(idBytes, 0, byteName, 0, id.length());
				System.arraycopy(offsetBytes, 0, byteName, id.length() + 1,
						offset.length());
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common
									.grsiP2Command((byte) 0x61, (byte) 0x09,
											byteName));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;
			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	
	/**
	 * Sends sub-command 0x0E with an empty payload, so only the flag, type and connection checks
	 * can stop it.
	 */
	public int lcd_storeScreenInfo() {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common.grsiP2Command(
									(byte) 0x61, (byte) 0x0E, new byte[] {}));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;
			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	
	/**
	 * Same as lcd_storeScreenInfo, using sub-command 0x0F.
	 */
	public int lcd_loadScreenInfo() {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common.grsiP2Command(
									(byte) 0x61, (byte) 0x0F, new byte[] {}));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;
			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}
	
	
	/**
	 * Same as lcd_storeScreenInfo, using sub-command 0x10.
	 */
	public int lcd_clearScreenInfo() {
		if (readyForNextCommand == true && readyForCardSwipe == true) {

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

				if (!device_isConnected())
					return 1;

				byte tag1 = 0;
				byte tag2 = 9;
				int counter = 0;
				TaskManager.TaskStartRet startRet;
				ResDataStruct resStruct = new ResDataStruct();
				isCommandRunning = true;
				waitForIdle();
				do {

					String buffer = Common
							.getHexStringFromBytes(Common.grsiP2Command(
									(byte) 0x61, (byte) 0x10, new byte[] {}));

					startRet = sendCommand(buffer, 0, resStruct);

					counter++;

					if (startRet == TaskManager.TaskStartRet.SUCCESS) {

						if (resStruct.resData == null) {
							isCommandRunning = false;
							resStruct.statusCode = 21;
							return 21;
						}

						if (resStruct.resData.length == 1
								&& resStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							resStruct.statusCode = 3;
							return 3;
						}

						int ds_len = resStruct.resData.length;

						tag2 = 9;
						if (ds_len > 11) {

							tag2 = resStruct.resData[11];
							tag1 = resStruct.resData[10];

							if (tag1 == (byte) 0xEE && tag2 == (byte) 0xF0) {
								break;
							} else if (tag2 != 0x00) {

								tag2 = 9;
							}
						}

					}

				} while (counter < maxLoopNum
						&& (tag2 != 0x00 || tag1 != 0x61));
				int respCode = mapResponseCode(startRet, resStruct);

				parseResponseData(resStruct, 0);
				isCommandRunning = false;
				resStruct.statusCode = respCode;
				return respCode;
			} else {
				return 20;
			}
		} else {
			return 29696;
		}
	}

}
