/*
 * Sends configuration-group and EMV application-data commands to a card reader and turns each
 * reply into an integer status code. Each public method checks the two ready flags, the type held
 * in connectedDevice, the connection and its arguments, and returns a distinct code at the first
 * check that fails. Commands that pass set isCommandRunning, call waitForNotification, and send a
 * hex-encoded frame through sendCommand_helper in a retry loop bounded by maxLoopNum. That loop
 * reads byte 10 of the reply as the echoed command byte and byte 11 as the status. The final code
 * comes from returnACK, and both get methods also pass the reply through convertIDG.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Map;

public class IDT_Device {

	/**
	 * Shared by all instances; the multi-frame read in ctls_getAllConfigurationGroups reads its
	 * follow-up frames through it when Bluetooth LE is not selected.
	 */
	private static IDTechUsbHid _usb = null;
	/**
	 * Per instance, unlike the USB handle; used for the follow-up frame reads when
	 * isBluetoothLEDeviceSelected() is true.
	 */
	private IDTechBluetoothLE _btle = null;
	/**
	 * Caps how many times each retry loop sends its command. Because the loops are do-while, a
	 * value of 1 or less still sends exactly once; with 3, a reply that never shows status 0 for
	 * the expected command is sent three times.
	 */
	public static int maxLoopNum = 1;
	/**
	 * These are variables used in block command handling.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set just before waitForNotification and cleared on each return that follows it in these
	 * methods.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Together with readyForNextCommand, gates each public method here: if either is false the
	 * method returns 29696 without sending anything.
	 */
	public static boolean readyForCardSwipe = true;

	/**
	 * Chooses the command, payload layout and allowed operations in every method. Its starting
	 * value DEVICE_UNIMAG appears in no allow list here, so only the isICCDeviceSelected() part of
	 * the device tests can admit a command for it.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Reads one configuration group (0..255) into respData and returns the status code, also
	 * stored in respData.statusCode. The reply is accepted once byte 10 echoes command 3 and byte
	 * 11 is 0; any other nonzero status is folded to 9, so only 0 ends the loop early.
	 */
	public int ctls_getConfigurationGroup(int group, ResDataStruct respData) {
		// A null respData cannot carry a status, so 27392 is returned alone.
		if (respData == null) {
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			int returnCode;
			// Admits readers for which isICCDeviceSelected() is true other than the two UniPay
			// types, plus five listed types regardless of selection; everything else gets 20.
			if ((isICCDeviceSelected()
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
				if (!device_isConnected()) {
					returnCode = 1;
					respData.statusCode = returnCode;
					return returnCode;
				}
				
				// The group is sent as a single byte, so only 0..255 fits; 200 goes out as byte
				// -56, i.e. 0xC8.
				if ((group >= 0) && (group <= 255)) {
					int cmd = 0;
					int rt = 9;

					isCommandRunning = true;
					waitForNotification();
					// Both payload layouts end in the group byte: four bytes for most readers,
					// five for the VP8800 and NEO2 types chosen in the loop.
					byte[] data = { -1, -28, 1, (byte) group };
					byte[] datasetNumber = { -33, -18, 45, 1, (byte)group };
					TaskManager.TaskStartRet r;
					int loopNum = 0;

					do {
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT 
						 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ) {
							r = sendCommand_helper(Common
									.getHexStringFromBytes(Common.grsiP2Command(
											(byte) 3,
											(byte) 6,
											datasetNumber)), 0, respData);
						}
						else {
    					r = sendCommand_helper(Common
								.getHexStringFromBytes(Common.grsiP2Command(
										(byte) 3,
										(byte) 6,
										data)), 0, respData);
						}
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							// A successful send with no reply data yields 21, and a one-byte reply
							// of 0 yields 3; both clear isCommandRunning before returning.
							if (respData.resData == null) {
								returnCode = 21;
								isCommandRunning = false;
								respData.statusCode = returnCode;
								return returnCode;
							}
							if (respData.resData.length == 1) {
								if (respData.resData[0] == 0) {
									returnCode = 3;
									isCommandRunning = false;
									respData.statusCode = returnCode;
									return returnCode;
								}
							}
							rt = 9;

							int len = respData.resData.length;
							// Only replies longer than 11 bytes carry the echo at index 10 and the
							// status at index 11; shorter ones leave rt at 9 and the loop keeps
							// trying until maxLoopNum. E.g. resData[10]=3 with resData[11]=0 ends
							// the loop, while resData[11]=5 becomes 9.
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
						// The explicit break skips the 100 ms sleep after the last try or a good
						// reply; the while condition repeats the same test.
						if ((loopNum >= maxLoopNum)
								|| ((rt == 0) && (cmd == 3))) {
							break;
						}
						try {
							Thread.sleep(100L);
						} catch (InterruptedException localInterruptedException) {
						}

					} while ((loopNum < maxLoopNum)
							&& ((rt != 0) || (cmd != 3)));

					// The code is computed before convertIDG(respData, 0) runs, so returnACK sees
					// the reply as received.
					returnCode = returnACK(r, respData);

					convertIDG(respData, 0);

					isCommandRunning = false;
					respData.statusCode = returnCode;
					return returnCode;
				}
				returnCode = 27392;
				respData.statusCode = returnCode;
				return returnCode;
			}

			returnCode = 20;
			respData.statusCode = returnCode;
			return returnCode;
		}
		int returnCode = 29696;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Reads all configuration groups with command 3/7 and an empty payload. NEO2 readers may
	 * answer across several frames: status 99 in byte 11 means more follows, and their payloads
	 * are joined into one reply whose bytes 12–13 hold the total length.
	 */
	public int ctls_getAllConfigurationGroups(ResDataStruct respData) {

		if (respData == null) {
			return 27392;
		}
		
		if ((readyForNextCommand) && (readyForCardSwipe)) {
			int returnCode;
			if ((isICCDeviceSelected()
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
				if (!device_isConnected()) {
					returnCode = 1;
					respData.statusCode = returnCode;
					return returnCode;
				}
				int cmd = 0;
				int rt = 9;

				isCommandRunning = true;
				waitForNotification();
				TaskManager.TaskStartRet r;
				// Unlike the other loops, this one keeps the raw status, so 99 survives to drive
				// the frame reads below; a reply with 99 and command 3 ends the loop just as 0
				// does.
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
					int loopNum = 0;
    				byte[] respData2 = new byte[0];
    				do {
    					r = sendCommand_helper(Common
								.getHexStringFromBytes(Common.grsiP2Command(
										(byte) 3,
										(byte) 7,
										respData2)), 0, respData);
    					loopNum++;
    					if (r == TaskManager.TaskStartRet.SUCCESS) {
    						if (respData.resData == null) {
    							returnCode = 21;
    							isCommandRunning = false;
    							respData.statusCode = returnCode;
    							return returnCode;
    						}
    						if (respData.resData.length == 1) {
    							if (respData.resData[0] == 0) {
    								returnCode = 3;
    								isCommandRunning = false;
    								respData.statusCode = returnCode;
    								return returnCode;
    							}
    						}
    						rt = 9;

    						int len = respData.resData.length;
    						if (len > 11) {
    							rt = respData.resData[11];
    							cmd = respData.resData[10];
    						}
    					}
    					if( (loopNum >= maxLoopNum)
    							|| (((rt == 0) || (rt == 99)) && (cmd == 3))) {

    						break;
    					}
    					try {
    						Thread.sleep(100L);
    					} catch (InterruptedException localInterruptedException) {
    					}

    				} while ((loopNum < maxLoopNum)
    						&& (((rt != 0) && (rt != 99)) || (cmd != 3)));

    				// temp collects the whole multi-frame reply, starting from the first frame as
    				// received.
    				byte[] temp = new byte[respData.resData.length];
    				System.arraycopy(respData.resData, 0, temp, 0, temp.length);

    				// Big-endian 16-bit payload length from bytes 12–13; e.g. 0x01 and 0x10 give
    				// 256 + 16 = 272. A first frame of 13 bytes or fewer counts as 0 and skips the
    				// frame reads.
    				int dataLen = (temp.length > 13)
    						? (respData.resData[12] & 0xFF) * 256 + (respData.resData[13] & 0xFF)
    						: 0;
    				// status 99 means more data follows: read the next frames and append their payloads
    				while (rt == 99 && temp.length > 13){
						// Each follow-up read gets a fresh start time.
						long startTime = System.currentTimeMillis(); // fetch starting time
						if(isBluetoothLEDeviceSelected()) {
							_btle.readMessage(1,  startTime, respData, true);
						}else {
							_usb.readMessage(1,  startTime, respData, true);
						}	 

						// A missing frame or one of 14 bytes or fewer ends the loop, and the data
						// gathered so far is kept.
						if (respData.resData != null && respData.resData.length > 14 ){
							// The new frame's status decides whether another read follows; any
							// value other than 99 ends the while loop once this frame is appended.
							rt = respData.resData[11];
							int len = (respData.resData[12] & 0xFF) * 256 + (respData.resData[13] & 0xFF);
							// A frame whose declared length exceeds the bytes after its 14-byte
							// header stops the loop without being appended.
							if (len > respData.resData.length - 14) {
								break;
							}
							dataLen += len;

							// The combined header takes the latest status and the running total;
							// e.g. 272 + 20 = 292 is written as 0x01, 0x24. Totals above 65535
							// wrap, since only two bytes are kept.
							temp[11] = respData.resData[11];
							temp[12] = (byte) ((dataLen >> 8) & 0xFF);
							temp[13] = (byte) (dataLen  & 0xFF);
							// The last two bytes of temp are not carried over; the new payload
							// goes where they were, and the grown buffer ends in two bytes left at
							// zero. E.g. a 30-byte temp plus len 20 gives 50 bytes: 28 old bytes,
							// 20 new ones at index 28, then two zeros.
							byte[] tmp = new byte[temp.length + len];
							System.arraycopy(temp, 0, tmp, 0, temp.length - 2);
							System.arraycopy(respData.resData, 14, tmp, temp.length - 2, len);
							temp = new byte[tmp.length];
							System.arraycopy(tmp, 0, temp, 0, tmp.length);
							// respData.resData is refreshed after every appended frame, so it
							// holds the joined reply when the loop ends on a status other than 99.
							respData.resData = new byte[temp.length];
							System.arraycopy(temp, 0, respData.resData, 0, temp
									.length);
						} else {
							respData.resData = temp;
							break;
						}
					}

				}
				else {
					// Other readers get a single-frame read handled like
					// ctls_getConfigurationGroup, with nonzero statuses folded to 9.
					int loopNum = 0;

					do {
						r = sendCommand_helper(Common
								.getHexStringFromBytes(Common.grsiP2Command(
										(byte) 3,
										(byte) 7,
										new byte[0])), 0, respData);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								returnCode = 21;
								isCommandRunning = false;
								respData.statusCode = returnCode;
								return returnCode;
							}
							if (respData.resData.length == 1) {
								if (respData.resData[0] == 0) {
									returnCode = 3;
									isCommandRunning = false;
									respData.statusCode = returnCode;
									return returnCode;
								}
							}
							rt = 9;

							int len = respData.resData.length;
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
						if ((loopNum >= maxLoopNum)
								|| ((rt == 0) && (cmd == 3))) {
							break;
						}
						try {
							Thread.sleep(100L);
						} catch (InterruptedException localInterruptedException1) {
						}

					} while ((loopNum < maxLoopNum)
							&& ((rt != 0) || (cmd != 3)));
				}			

				// r is the last send result; for NEO2 it reflects the initial request, not the
				// follow-up frame reads.
				returnCode = returnACK(r, respData);

				convertIDG(respData, 0);

				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
			}

			returnCode = 20;
			respData.statusCode = returnCode;
			return returnCode;
		}
		int returnCode = 29696;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Deletes one configuration group with command 4/5 and returns only a status code; the reply
	 * goes into a local ResDataStruct that is dropped on return.
	 */
	public int ctls_removeConfigurationGroup(int group) {
		if ((readyForNextCommand) && (readyForCardSwipe)) {
			int returnCode;
			if ((isICCDeviceSelected()
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) {
				// Here the group range is checked before the connection, the reverse of
				// ctls_getConfigurationGroup.
				if ((group >= 0) && (group <= 255)) {
					if (!device_isConnected()) {
						return 1;
					}
					ResDataStruct respData = new ResDataStruct();
					isCommandRunning = true;
					waitForNotification();
					int cmd = 0;
					int rt = 9;

					byte[] data = { -1, -28, 1, (byte) group };
					byte[] datasetNumber = { -33, -18, 45, 1, (byte)group };
					TaskManager.TaskStartRet r;
					int loopNum = 0;

					// VP8800 and NEO2 types take the five-byte payload and the others the
					// four-byte one, as in ctls_getConfigurationGroup; success is echo 4 with
					// status 0.
					do {
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ) {
							r = sendCommand_helper(Common
									.getHexStringFromBytes(Common.grsiP2Command(
											(byte) 4,
											(byte) 5,
											datasetNumber)), 0, respData);
						}
						else {
    					r = sendCommand_helper(Common
								.getHexStringFromBytes(Common.grsiP2Command(
										(byte) 4,
										(byte) 5,
										data)), 0, respData);
						}
						
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								returnCode = 21;
								isCommandRunning = false;
								return returnCode;
							}
							if (respData.resData.length == 1) {
								if (respData.resData[0] == 0) {
									returnCode = 3;
									isCommandRunning = false;
									return returnCode;
								}
							}
							rt = 9;

							int len = respData.resData.length;
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if(rt != 0) {
									rt = 9;
								}
							}
						}
						if ((loopNum >= maxLoopNum)
								|| ((rt == 0) && (cmd == 4))) {
							break;
						}
						try {
							Thread.sleep(100L);
						} catch (InterruptedException localInterruptedException) {
						}

					} while ((loopNum < maxLoopNum)
							&& ((rt != 0) || (cmd != 4)));

					returnCode = returnACK(r, respData);

					isCommandRunning = false;
					return returnCode;
				}

				
				return 27392;
			}

			
			return 20;
		}
		
		return 29696;
	}

	/**
	 * Resets one configuration group with command 4/16 on a VP8800 only; every other type gets 20
	 * before the arguments are checked.
	 */
	public int ctls_resetConfigurationGroup(int group) {
		if ((readyForNextCommand)&& (readyForCardSwipe)){
			int returnCode;
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				return 20;
			}

			if ((group < 0) || (group > 255)) {
				return 27392;
			}

			if (!device_isConnected()) {
				return 1;
			}
			ResDataStruct respData = new ResDataStruct();
			isCommandRunning = true;
			waitForNotification();
			int cmd = 0;
			int rt = 9;

			// Always the five-byte layout, since only VP8800 gets this far.
			byte[] data = { -33, -18, 45, 1, (byte)group };
			TaskManager.TaskStartRet r;
			int loopNum = 0;

			// This loop has no sleep and no early break, so any retries are sent back to back; it
			// stops on echo 4 with status 0 or at maxLoopNum.
			do {

				r = sendCommand_helper(Common
						.getHexStringFromBytes(Common.grsiP2Command(
								(byte) 4,
								(byte) 16,
								data)), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						returnCode = 21;
						isCommandRunning = false;
						return returnCode;
					}
					if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							returnCode = 3;
							isCommandRunning = false;
							return returnCode;
						}
					}
					rt = 9;

					int len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0) {
							rt = 9;
						}
					}
				}

			}
			while ((loopNum < maxLoopNum)
					&& ((rt != 0) || (cmd != 4)));

			returnCode = returnACK(r, respData);

			isCommandRunning = false;
			return returnCode;
		}
		
		return 29696;
	}

	/**
	 * Sends an online authorisation result to a VP8800 with command 3/3 and returns a status code;
	 * the reply is dropped with its local holder.
	 */
	public int ctls_displayOnlineAuthResult(boolean isAuthSuccess,
			byte[] encrData_indicator) {
		if ((readyForNextCommand)&& (readyForCardSwipe)){
			int returnCode;
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				return 20;
			}
			if (!device_isConnected()) {
				return 1;
			}
			ResDataStruct respData = new ResDataStruct();
			isCommandRunning = true;
			waitForNotification();
			int cmd = 0;
			int rt = 9;

			byte[] data;
			// The payload is one result byte followed by encrData_indicator when it has content;
			// null or empty sends only the result byte. E.g. a 3-byte indicator gives a 4-byte
			// payload.
			if ((encrData_indicator != null) && (encrData_indicator.length > 0)) {
				data = new byte[1 + encrData_indicator.length];
				System.arraycopy(encrData_indicator, 0, data, 1,
						encrData_indicator.length);
			} else {
				data = new byte[1];
			}

			// 0 for success and 1 for failure, written into the slot left free at index 0.
			data[0] = isAuthSuccess ? (byte) 0 : (byte) 1;

			TaskManager.TaskStartRet r;
			int loopNum = 0;
			// No sleep between tries; stops on echo 3 with status 0 or at maxLoopNum.
			do {

				r = sendCommand_helper(Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 3,
								(byte) 3, data)), 0, respData);

				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						returnCode = 21;
						isCommandRunning = false;
						return returnCode;
					}
					if (respData.resData.length == 1) {
						if (respData.resData[0] == 0) {
							returnCode = 3;
							isCommandRunning = false;
							return returnCode;
						}
					}
					rt = 9;

					int len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0) {
							rt = 9;
						}
					}
				}
			}
			while ((loopNum < maxLoopNum)
					&& ((rt != 0) || (cmd != 3)));

			returnCode = returnACK(r, respData);

			isCommandRunning = false;
			return returnCode;
		}
		
		return 29696;
	}

	/**
	 * Stores one EMV application's TLV data under the given hex AID and returns the code, also
	 * kept in respData.statusCode. The frame layout and command depend on connectedDevice, and
	 * only the grsiP2Command paths retry.
	 */
	public int emv_setApplicationData(String applicationId,
			byte[] tlvApplicationData, ResDataStruct respData) {
		byte[] data;
		if (respData == null) {
			return 27392;
		}
		if ((readyForNextCommand)&& (readyForCardSwipe)){
			int returnCode;
			// The AID string is checked before the device type, so a bad AID yields 4 even on an
			// unsupported reader; 10 to 32 hex characters give 5 to 16 bytes.
			if ((applicationId == null) || (applicationId.length() < 10)
					|| (applicationId.length() > 32)) {
				returnCode = 4;
				respData.statusCode = returnCode;
				return returnCode;
			}
			// A narrower allow list than the ctls_ methods: KIOSK_III and VENDI are the only types
			// admitted without isICCDeviceSelected().
			if ((isICCDeviceSelected()
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					) {
				if (!device_isConnected()) {
					returnCode = 1;
					respData.statusCode = returnCode;
					return returnCode;
				}
				
				byte[] aid = Common.getBytesFromHexString(applicationId);

				// A null result from the hex conversion is rejected with 27392.
				if (aid == null) {
					returnCode = 27392;
					respData.statusCode = returnCode;
					return returnCode;
				}

				int dataLen = tlvApplicationData == null ? 0
						: tlvApplicationData.length;

				// The TLV block must be 1 to 2032 bytes; null counts as 0 and is rejected.
				if ((dataLen < 1) || (dataLen > 2032)) {
					returnCode = 27392;
					respData.statusCode = returnCode;
					return returnCode;
				}

				int cmd = 0;
				int rt = 9;

				// Default layout: AID length, 0, the AID, tag count, 0, then the TLV. E.g. a
				// 7-byte AID and 20 bytes of TLV make 2 + 7 + 2 + 20 = 31 bytes.
				byte[] aidData = new byte[2 + aid.length
						+ tlvApplicationData.length + 2];
				aidData[0] = (byte) aid.length;
				aidData[1] = 0;

				System.arraycopy(aid, 0, aidData, 2, aid.length);

				Map<String, Map<String, byte[]>> TLVDict = Common
						.processTLV(tlvApplicationData);
				Map<String, byte[]> unencryptedTags = null;
				// If processTLV returns null, the tag-count pair stays 0; a count above 255 is cut
				// to its low byte.
				if (TLVDict != null) {
					unencryptedTags = TLVDict
							.get("tags");
					aidData[(2 + aid.length)] = (byte) unencryptedTags.size();
					aidData[(2 + aid.length + 1)] = 0;
				}

				System.arraycopy(tlvApplicationData, 0, aidData,
						2 + aid.length + 2, tlvApplicationData.length);

				TaskManager.TaskStartRet r;
				isCommandRunning = true;
				waitForNotification();
				// These readers take the default layout with command 96/3 and retry until byte 10
				// echoes 96 with status 0.
				if( (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) ){
					// These two types also call waitForVivo before the first send.
					if( (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
							(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) )	{
						waitForVivo();
					}
					int loopNum = 0;

					do {
						r = sendCommand_helper(
								Common.getHexStringFromBytes(Common.grsiP2Command(
										(byte) 96, (byte) 3,
										aidData)), 0, respData);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								returnCode = 21;
								isCommandRunning = false;
								respData.statusCode = returnCode;
								return returnCode;
							}
							if (respData.resData.length == 1) {
								if (respData.resData[0] == 0) {
									returnCode = 3;
									isCommandRunning = false;
									respData.statusCode = returnCode;
									return returnCode;
								}
							}
							rt = 9;

							int len = respData.resData.length;
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if(rt != 0) {
									rt = 9;
								}
							}
						}
						if ((loopNum >= maxLoopNum)
								|| ((rt == 0) && (cmd == 96))) {
							break;
						}
						try {
							Thread.sleep(100L);
						} catch (InterruptedException localInterruptedException) {
						}

					} while ((loopNum < maxLoopNum)
							&& ((rt != 0) || (cmd != 96)));
				}
				else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
					int loopNum = 0;

				    // VP8800 replaces the default layout: the payload becomes AID length, AID and
				    // TLV behind a fixed seven-byte prefix, sent as command 4/2. E.g. a 7-byte AID
				    // and 20-byte TLV give 28 + 7 = 35 bytes.
				    data = new byte[aid.length + tlvApplicationData.length + 1];
					data[0] = (byte) aid.length;
					System.arraycopy(aid, 0, data, 1, aid.length);
					System.arraycopy(tlvApplicationData, 0, data, aid.length + 1, tlvApplicationData.length);
					
					aidData = new byte[7 + data.length];
					aidData[0] = (byte) -33;
					aidData[1] = (byte) -18;
					aidData[2] = (byte) 45;
					aidData[3] = (byte) 1;
					aidData[4] = (byte) 0x08;
					aidData[5] = (byte) -97;
					aidData[6] = (byte) 0x06;
					System.arraycopy(data, 0, aidData, 7, data.length);

	
					// No sleep between tries; success is echo 4 with status 0.
					do {
						r = sendCommand_helper(
								Common.getHexStringFromBytes(Common.grsiP2Command(
										(byte) 4, (byte) 2,
										aidData)), 0, respData);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								returnCode = 21;
								isCommandRunning = false;
								respData.statusCode = returnCode;
								return returnCode;
							}
							if (respData.resData.length == 1) {
								if (respData.resData[0] == 0) {
									returnCode = 3;
									isCommandRunning = false;
									respData.statusCode = returnCode;
									return returnCode;
								}
							}
							rt = 9;

							int len = respData.resData.length;
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if(rt != 0) {
									rt = 9;
								}
							}
						}


					} while ((loopNum < maxLoopNum)
							&& ((rt != 0) || (cmd != 4)));

				}
				else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
					// Sent once as a raw hex string rather than through grsiP2Command: a fixed hex
					// prefix followed by the default layout, tag count included.
					r = sendCommand_helper(
							new StringBuilder(
									"72460103").append(
									Common.bytesToHex(aidData)).toString(), 0, respData);
				}
				else {
				    // Remaining readers get AID length, AID and TLV with no zero bytes or tag
				    // count, behind a different fixed hex prefix, in one send with no retry.
				    aidData = new byte[1 + aid.length + tlvApplicationData.length];
					aidData[0] = (byte) aid.length;
					System.arraycopy(aid, 0, aidData, 1, aid.length);
					System.arraycopy(tlvApplicationData, 0, aidData, aid.length + 1, tlvApplicationData.length);
					
					r = sendCommand_helper(
							new StringBuilder(
									"72468103").append(
									Common.bytesToHex(aidData)).toString(), 0, respData);
				}
				
				// For the single-send branches, r comes straight from that one call.
				returnCode = returnACK(r, respData);

				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
			}

			returnCode = 20;
			respData.statusCode = returnCode;
			return returnCode;
		}
		int returnCode = 29696;
		respData.statusCode = returnCode;
		return returnCode;
	}

}
