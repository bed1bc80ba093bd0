/*
 * Sends EMV and contactless configuration commands to a card reader and turns the reader's replies
 * into integer status codes. Each public method checks the two readiness flags, whether the static
 * connectedDevice type accepts the command and whether a device is connected, and validates any
 * arguments it takes. It then sets isCommandRunning and usually frames the payload with
 * Common.grsiP2Command. The payload goes through sendCommand_helper in a retry loop bounded by
 * maxLoopNum, and returnACK maps the outcome to a code. In the shown code, every path that sets
 * isCommandRunning to true clears it before returning, and methods given a ResDataStruct also
 * store their result in its statusCode.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;

public class IDT_Device {

	/**
	 * USB transport, static so it is shared by all instances; ctls_getAllConfigurationGroups reads
	 * follow-up frames from it when BLE is not selected.
	 */
	private static IDTechUsbHid _usb = null;
	/**
	 * BLE transport, held per instance; used for follow-up frame reads when
	 * isBluetoothLEDeviceSelected() returns true.
	 */
	private IDTechBluetoothLE _btle = null;

	/**
	 * Upper bound on send attempts in every retry loop here. With the default 1, each loop sends
	 * once and never sleeps, since the sleep needs loopNum < maxLoopNum. With 3, a reader that
	 * keeps failing is asked three times, with 100 ms pauses between tries.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Together with readyForCardSwipe, must be true before any method here sends; otherwise the
	 * method answers 29696 without touching the reader.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set to true just before a command is sent, and reset to false on each exit from that send
	 * path.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * Reader type that decides which commands are accepted and which payload variant is sent; with
	 * the default DEVICE_UNIMAG, emv_removeAllApplicationData and ctls_setApplicationData return
	 * 20.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Removes all EMV applications from the reader. On VP8800 readers the AID list is read and each AID is removed one by one.
	 * <p>
	 * Returns 0 on success, 20 if the reader does not support the command, 1 if no device is connected
	 * and 29696 if another command is running.
	 */
	public int emv_removeAllApplicationData() {
		ResDataStruct respData;

		if ((readyForNextCommand) && (readyForCardSwipe)) {
			// check if the card reader supports this command
			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
				return 20; // Command not supported
			} else if (!device_isConnected()) {
				return 1; // Device not connected
			}

			respData = new ResDataStruct();
			TaskManager.TaskStartRet r = null;
			// Preset result; the VP8800 path overwrites it with emv_retrieveAidList's result and
			// the other path with returnACK's.
			int returnCode = 9;

			// send the command to remove all aid's
			ResDataStruct restData = new ResDataStruct();
			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
				isCommandRunning = true;
				waitForNotification();

				// Sent as a prebuilt hex command string, without grsiP2Command framing.
				r = sendCommand_helper("72460104", 0, respData);
				returnCode = returnACK(r, respData);

				isCommandRunning = false;
			} else {
				// loop through 8800 aid's and delete them
				returnCode = emv_retrieveAidList(respData);
				// A null or empty list after a successful retrieval removes nothing and returns 0.
				if ((returnCode == 0) && (respData != null) && (respData.stringArray != null) && (respData.stringArray.length > 0)) {
					for (int i = 0; i < respData.stringArray.length; i++) {
						// Stops at the first AID whose removal fails and returns that code, so
						// later AIDs stay; e.g., with three AIDs and the second failing, only the
						// first is removed.
						returnCode = emv_removeApplicationData(respData.stringArray[i], restData);
						if (returnCode != 0) {
							return returnCode;
						}
					}
				}
			}
			respData.statusCode = returnCode;
			return returnCode;
		} else {
			return 29696; // Another command is running
		}
	}

	/**
	 * Sends contactless application TLV data (1 to 2032 bytes) to the reader with command 04-02.
	 * <p>
	 * The result is also stored in respData.statusCode.
	 */
	public int ctls_setApplicationData(byte[] tlv, ResDataStruct respData) {
		// Checked before anything else because every later exit writes into respData.
		if (respData == null)
			return 27392;

		if ((readyForNextCommand) && (readyForCardSwipe)) {
			// check if the card reader supports this command
			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) &&
					(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) &&
					(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) &&
					(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
				respData.statusCode = 20; // Command not supported
				return respData.statusCode;
			} else if (!device_isConnected()) {
				respData.statusCode = 1; // Device not connected
				return respData.statusCode;
			}

			int returnCode = 9;
			// A null tlv counts as length 0 and is rejected below as an invalid parameter.
			int dataLen = (tlv == null ? 0 : tlv.length);
			// Accepts 1 to 2032 bytes inclusive; e.g., 2033 bytes yield 27392 before anything is
			// sent.
			if ((dataLen < 1) || (dataLen > 2032)) {
				respData.statusCode = 27392; // invalid parameter
				return respData.statusCode;
			}
			int RT = 9; // result code
			int cmd = 0x00;
			byte[] aidData = new byte[tlv.length];
			System.arraycopy(tlv, 0, aidData, 0, aidData.length);

			isCommandRunning = true;
			waitForNotification();

			int loopNum = 0;
			TaskManager.TaskStartRet r;
			do {
				// grsiP2Command builds the framed bytes for command 04-02, and
				// getHexStringFromBytes turns them into the hex string that sendCommand_helper
				// takes.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x02, aidData)), 0, respData);
				++loopNum;
				// If the send itself fails, RT and cmd keep the previous attempt's values (9 and 0
				// on the first attempt), so the loop retries and returnACK later sees the failed
				// r.
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21; // incorrect response
						return respData.statusCode;
					} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
						isCommandRunning = false;
						respData.statusCode = 3; // incorrect response
						return respData.statusCode;
					} else {
						RT = 9;
						// Byte 11 holds the status and byte 10 must equal the command group 0x04;
						// replies of 11 bytes or fewer leave RT at 9 and count as failed.
						int len = respData.resData.length;
						if (len > 11) {
							RT = respData.resData[11];
							cmd = respData.resData[10];

							// Any nonzero status is collapsed to 9, including negative values from
							// the signed byte, such as 0x80 read as -128.
							if (RT != 0)
								RT = 9;
						}
					}
				}
				// Sleeps only when another attempt follows, so the last attempt returns without
				// the 100 ms wait.
				if ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 4))) {
					try {
						// An interrupt is swallowed and the loop carries on.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 0x04)));

			// returnACK gets only the last attempt's r and response, so earlier attempts do not
			// affect the result.
			returnCode = returnACK(r, respData);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		} else {
			respData.statusCode = 29696; // Another command is running
			return respData.statusCode;
		}
	}

	/**
	 * Sends a contactless configuration group as TLV data (1 to 2032 bytes) to the reader with command 04-03.
	 * VP3300 USB readers retry with command 04-00 when this fails.
	 * <p>
	 * The result is also stored in respData.statusCode.
	 */
	public int ctls_setConfigurationGroup(byte[] TLV, ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if ((readyForNextCommand) && (readyForCardSwipe)) {
			// check if the card reader supports this command
			if (((!isICCDeviceSelected()) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
					(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
				respData.statusCode = 20; // Command not supported
				return respData.statusCode;
			} else if (!device_isConnected()) {
				respData.statusCode = 1; // Device not connected
				return respData.statusCode;
			}

			int returnCode = 9;
			int dataLen = (TLV == null ? 0 : TLV.length);
			if ((dataLen < 1) || (dataLen > 2032)) {
				respData.statusCode = 27392; // invalid parameter
				return respData.statusCode;
			}
			int RT = 9; // result code
			int cmd = 0x00;
			byte[] aidData = new byte[TLV.length];
			System.arraycopy(TLV, 0, aidData, 0, aidData.length);

			isCommandRunning = true;
			waitForNotification();

			int loopNum = 0;
			TaskManager.TaskStartRet r;
			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x03, aidData)), 0, respData);
				++loopNum;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21; // incorrect response
						return respData.statusCode;
					} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
						isCommandRunning = false;
						respData.statusCode = 3; // incorrect response
						return respData.statusCode;
					} else {
						RT = 9;
						int len = respData.resData.length;
						if (len > 11) {
							RT = respData.resData[11];
							cmd = respData.resData[10];

							if (RT != 0)
								RT = 9;
						}
					}
				}
				if ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 4))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 0x04)));

			// A VP3300 USB reader whose 04-03 attempts ended with RT 9 gets the same data again as
			// command 04-00, and byte 10 must still equal 0x04.
			if (((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)) && (RT == 9)) {
				// loopNum is not reset, so this loop continues the first loop's count; as a
				// do-while it sends at least once, e.g., with maxLoopNum 1 exactly one 04-00
				// attempt follows.
				do {
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x00, aidData)), 0, respData);
					++loopNum;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21; // incorrect response
							return respData.statusCode;
						} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
							isCommandRunning = false;
							respData.statusCode = 3; // incorrect response
							return respData.statusCode;
						} else {
							RT = 9;
							int len = respData.resData.length;
							if (len > 11) {
								RT = respData.resData[11];
								cmd = respData.resData[10];

								if (RT != 0)
									RT = 9;
							}
						}
					}
					if ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 4))) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				} while ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 0x04)));
			}

			// When the fallback ran, r belongs to the last 04-00 attempt.
			returnCode = returnACK(r, respData);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		} else {
			respData.statusCode = 29696; // Another command is running
			return respData.statusCode;
		}
	}

	/**
	 * Sends the contactless global configuration as TLV data (1 to 2032 bytes) to the reader with command 04-00.
	 * <p>
	 * The result is also stored in respData.statusCode.
	 */
	public int ctls_setGlobalConfiguration(byte[] TLV, ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if ((readyForNextCommand) && (readyForCardSwipe)) {
			// check if the card reader supports this command
			if (((!isICCDeviceSelected()) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
					(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
				respData.statusCode = 20; // Command not supported
				return respData.statusCode;
			} else if (!device_isConnected()) {
				respData.statusCode = 1; // Device not connected
				return respData.statusCode;
			}

			int returnCode = 9;
			int dataLen = (TLV == null ? 0 : TLV.length);
			if ((dataLen < 1) || (dataLen > 2032)) {
				respData.statusCode = 27392; // invalid parameter
				return respData.statusCode;
			}
			int RT = 9; // result code
			int cmd = 0x00;
			byte[] aidData = new byte[TLV.length];
			System.arraycopy(TLV, 0, aidData, 0, aidData.length);

			isCommandRunning = true;
			waitForNotification();

			int loopNum = 0;
			TaskManager.TaskStartRet r;
			do {
				// Command 04-00 is the same frame that the VP3300 fallback of
				// ctls_setConfigurationGroup sends.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x00, aidData)), 0, respData);
				++loopNum;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21; // incorrect response
						return respData.statusCode;
					} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
						isCommandRunning = false;
						respData.statusCode = 3; // incorrect response
						return respData.statusCode;
					} else {
						RT = 9;
						int len = respData.resData.length;
						if (len > 11) {
							RT = respData.resData[11];
							cmd = respData.resData[10];

							if (RT != 0)
								RT = 9;
						}
					}
				}
				if ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 4))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 0x04)));

			returnCode = returnACK(r, respData);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		} else {
			respData.statusCode = 29696; // Another command is running
			return respData.statusCode;
		}
	}

	/**
	 * Reads one contactless configuration group (0 to 255) from the reader with command 03-06.
	 * <p>
	 * The result is also stored in respData.statusCode.
	 */
	public int ctls_getConfigurationGroup(int group, ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if ((readyForNextCommand) && (readyForCardSwipe)) {
			// check if the card reader supports this command
			if (((!isICCDeviceSelected()) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
					(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
				respData.statusCode = 20; // Command not supported
				return respData.statusCode;
			} else if (!device_isConnected()) {
				respData.statusCode = 1; // Device not connected
				return respData.statusCode;
			}

			// The range check comes after the support and connection checks, so an unsupported
			// reader returns 20 even for group 300.
			if ((group < 0) || (group > 255)) {
				respData.statusCode = 27392; // invalid parameter
				return respData.statusCode;
			}
			int RT = 9; // result code
			int cmd = 0x00;
			isCommandRunning = true;
			waitForNotification();
			// After the range check, group fits in one byte; e.g., 200 is sent as 0xC8.
			byte[] data = { (byte) 0xFF, (byte) 0xE4, (byte) 0x01, (byte) group };
			// A second payload layout for the same group; the loop picks one layout by reader
			// type.
			byte[] datasetNumber = { (byte) 0xDF, (byte) 0xEE, (byte) 0x2D, (byte) 0x01, (byte) group };

			int loopNum = 0;
			TaskManager.TaskStartRet r;
			do {
				// VP8800 and NEO2 readers get datasetNumber; all other readers get data.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB))
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x06, datasetNumber)), 0, respData);
				else
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x06, data)), 0, respData);
				++loopNum;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21; // incorrect response
						return respData.statusCode;
					} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
						isCommandRunning = false;
						respData.statusCode = 3; // incorrect response
						return respData.statusCode;
					} else {
						RT = 9;
						int len = respData.resData.length;
						if (len > 11) {
							RT = respData.resData[11];
							cmd = respData.resData[10];
							if (RT != 0)
								RT = 9;
						}
					}
				}

				// Success here needs status 0 and byte 10 equal to 3, the group of command 03-06.
				if ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 3))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 0x03)));

			// returnACK reads the raw reply before convertIDG(respData, 0) rewrites respData.
			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		} else {
			respData.statusCode = 29696; // Another command is running
			return respData.statusCode;
		}
	}

	/**
	 * Reads all contactless configuration groups from the reader with command 03-07.
	 * NEO2 readers may answer in several frames (status 99), which are joined into one response.
	 * <p>
	 * The result is also stored in respData.statusCode.
	 */
	public int ctls_getAllConfigurationGroups(ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if ((readyForNextCommand) && (readyForCardSwipe)) {
			// check if the card reader supports this command
			if (((!isICCDeviceSelected()) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
					(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
				respData.statusCode = 20; // Command not supported
				return respData.statusCode;
			} else if (!device_isConnected()) {
				respData.statusCode = 1; // Device not connected
				return respData.statusCode;
			}

			int RT = 9; // result code
			int cmd = 0x00;
			isCommandRunning = true;
			waitForNotification();

			TaskManager.TaskStartRet r;
			// NEO2 readers can return the groups in several frames, so their branch keeps the raw
			// status in order to recognise 99.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
				int loopNum;
				int answerLength = 0;
				int receiveLength = 0;
				byte[] temp = null;
				loopNum = 0;
				do {
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x07, new byte[0])), 0, respData);
					++loopNum;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21; // incorrect response
							return respData.statusCode;
						} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
							isCommandRunning = false;
							respData.statusCode = 3; // incorrect response
							return respData.statusCode;
						} else {
							RT = 9;
							int len = respData.resData.length;
							if (len > 11) {
								// Unlike the other loops, RT is not collapsed to 9 here, so a
								// status of 99 survives the loop.
								RT = respData.resData[11];
								cmd = respData.resData[10];

							}
						}
					}

					// The loop stops on status 0 or 99 with byte 10 equal to 3; a 99 is handled
					// after the loop by reading further frames.
					if ((loopNum < maxLoopNum) && (((RT != 0) && (RT != 99)) || (cmd != 3))) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				} while ((loopNum < maxLoopNum) && (((RT != 0) && (RT != 99)) || (cmd != 3)));

				// process response
				if (respData.resData != null) {
					// temp gathers the joined response, starting from a copy of the first frame.
					temp = new byte[respData.resData.length];
					System.arraycopy(respData.resData, 0, temp, 0, temp.length);
					// Bytes 12 and 13 hold a big-endian payload length; e.g., 0x01 0x2C gives 300.
					if (temp.length > 13)
						receiveLength = (respData.resData[12] & 0xFF) * 256 + (respData.resData[13] & 0xFF);
				}
				// A reply with status 99 needs at least 16 bytes to be extended; a shorter or
				// missing reply yields 21.
				if ((RT == 99) && ((temp == null) || (temp.length < 16))) {
					isCommandRunning = false;
					respData.statusCode = 21; // incorrect response
					return respData.statusCode;
				}
				// status 99: more frames follow, append their data to the first frame
				while (RT == 99) {
					long startTime = System.currentTimeMillis();
					// Cleared so that a read which fills nothing is caught by the null check
					// below.
					respData.resData = null;
					// Follow-up frames are read from the transport without sending a new command.
					// The BLE link is used when it is selected, otherwise USB. The loop ends once
					// a frame's status is not 99, or when no complete frame arrives.
					if (isBluetoothLEDeviceSelected())
						_btle.readMessage(1, startTime, respData, true);
					else
						_usb.readMessage(1, startTime, respData, true);

					// A follow-up frame must exceed 14 bytes, and its declared length must fit in
					// the bytes after the 14-byte header; e.g., a 30-byte frame may declare at
					// most 16.
					if ((respData.resData != null) && (respData.resData.length > 14)) {
						RT = respData.resData[11];
						answerLength = (respData.resData[12] & 0xFF) * 256 + (respData.resData[13] & 0xFF);
						if (answerLength > respData.resData.length - 14) {
							isCommandRunning = false;
							respData.statusCode = 21; // incorrect response
							return respData.statusCode;
						}
						// The latest frame's status and the running total length are written into
						// the joined frame's header.
						receiveLength = receiveLength + answerLength;
						temp[11] = respData.resData[11];
						temp[12] = (byte) ((receiveLength >> 8) & 0xFF);
						temp[13] = (byte) (receiveLength & 0xFF);
						byte[] tmp = new byte[temp.length + answerLength];
						// The last two bytes of temp are left out and the new payload goes in
						// their place; e.g., a 20-byte temp with answerLength 10 gives a 30-byte
						// tmp: bytes 0–17 from temp, 18–27 from frame bytes 14–23, and 28–29 stay
						// zero.
						System.arraycopy(temp, 0, tmp, 0, temp.length - 2);
						System.arraycopy(respData.resData, 14, tmp, temp.length - 2, answerLength);
						temp = new byte[tmp.length];
						System.arraycopy(tmp, 0, temp, 0, tmp.length);
						// respData.resData gets its own copy of the joined frame, which returnACK
						// and convertIDG read after the loop.
						respData.resData = new byte[temp.length];
						System.arraycopy(temp, 0, respData.resData, 0, temp.length);
					} else {
						isCommandRunning = false;
						respData.statusCode = 21; // incorrect response
						return respData.statusCode;
					}
				}
			} else {
				// Other readers answer in one frame and use the usual retry loop, which needs byte
				// 10 equal to 3.
				int loopNum = 0;
				do {
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x07, new byte[0])), 0, respData);
					++loopNum;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21; // incorrect response
							return respData.statusCode;
						} else if ((respData.resData.length == 1) && (respData.resData[0] == 0x00)) {
							isCommandRunning = false;
							respData.statusCode = 3; // incorrect response
							return respData.statusCode;
						} else {
							RT = 9;
							int len = respData.resData.length;
							if (len > 11) {
								RT = respData.resData[11];
								cmd = respData.resData[10];

								if (RT != 0)
									RT = 9;
							}
						}
					}

					if ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 3))) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				} while ((loopNum < maxLoopNum) && ((RT != 0) || (cmd != 3)));
			}

			// For NEO2 readers r is the result of the initial send, since follow-up frames are
			// read without sendCommand_helper.
			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		} else {
			respData.statusCode = 29696; // Another command is running
			return respData.statusCode;
		}
	}

}
