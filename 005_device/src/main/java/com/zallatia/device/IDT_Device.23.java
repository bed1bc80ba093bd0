/*
 * Sends configuration and query commands to a connected card reader and reports each outcome as an
 * integer status code. Each public method follows the same order: it rejects a null respData,
 * refuses while the shared readiness flags are cleared, checks the connected device type and the
 * connection, then sets isCommandRunning, calls waitForNotification and sends one hex command
 * through sendCommand_helper. returnACK turns the send result into the code, which is stored in
 * respData.statusCode and returned. The static connectedDevice picks which command layout and
 * retry loop is used. A private routine polls the card slot status and sends indicator commands
 * around a transaction, clearing and restoring readyForNextCommand.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	
	/**
	 * Caps how many times the retry loops send their command. It is public and static, so a change
	 * affects every instance; with the default of 1, each loop sends once.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Read by the LED routine as one of the conditions for leaving its card-removal wait. Once it
	 * is true, that routine also skips the command it would send afterwards.
	 */
	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	/**
	 * Every public command returns 29696 while this is false. The LED routine clears it in the
	 * before-transaction stage and sets it again only at the end of the after-transaction stage.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so it is shared by every instance. It is set just before the wait and send steps and
	 * cleared after the reply is handled.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Checked together with readyForNextCommand. Either flag being false makes a command return
	 * 29696 before anything is sent.
	 */
	public static boolean readyForCardSwipe = true;

	
	/**
	 * Static device selector that every method branches on. It starts as DEVICE_UNIMAG, which
	 * falls into the "72468xxx" string-command branches rather than the device-list rejections.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Only the two VP8800 types are accepted, otherwise it returns 20. A null respData returns
	 * 27392 without any status being stored. On success the reply is parsed in place by
	 * convertIDG, so respData holds the decoded log when the method returns.
	 */
	public int emv_retrieveTransactionLog(ResDataStruct respData) {
		if(respData == null)
			return 27392;
		if (!readyForNextCommand|| !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		// Both start at 9 so that an attempt whose send did not succeed, or whose reply is too
		// short to parse, counts as a failure and never as a match.
		int cmdStatus = 9;
		int transLogStatus = 9;
		isCommandRunning = true;

		waitForNotification();
		int loopNum = 0;
		TaskManager.TaskStartRet ret;
		do {
			// The payload {1, 0x80} is wrapped by Common.grsiP2Command together with the two
			// command bytes, then converted to a hex string for the send helper.
			ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x84, (byte) 0x02,
							new byte[]{1,(byte)0x80})), 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				// A reply that is a single zero byte is treated as no response and ends the call
				// with 3 before any parsing.
				if (respData.resData.length == 1 && respData.resData[0] == 0) {// no
																			// response
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
				cmdStatus = 9;
				int dataLen = respData.resData.length;
				// The reply needs at least 12 bytes. Byte 11 is the status and byte 10 is compared
				// against 0x84, the same first byte passed to grsiP2Command; & 0xFF makes them
				// unsigned. Example: resData[10] = (byte)0x84 and resData[11] = 0 give 132 and 0,
				// which is a match. Any nonzero status is collapsed to 9.
				if (dataLen > 11) {
					cmdStatus = respData.resData[11] & 0xFF;
					transLogStatus = respData.resData[10] & 0xFF;
					if (cmdStatus != 0x00) {
						cmdStatus = 9;
					}
				}
			}
			// This break is what actually ends the loop once the attempt budget is spent. The
			// while condition alone would keep looping for as long as transLogStatus is not 0x84.
			if ((cmdStatus == 0x00 && transLogStatus == 0x84)
					|| loopNum >= maxLoopNum) {
				break;
			}
		} while (loopNum < maxLoopNum || transLogStatus != 0x84); 			// end of do {} while()
		// ret holds the result of the last attempt only, so earlier failed attempts do not affect
		// the code.
		int ec = returnACK(ret, respData);
		// parsing message
		convertIDG(respData, 0);
		isCommandRunning = false;
        respData.statusCode = ec;
		return ec;
	}

	

	/**
	 * Sends the given index as hex after the fixed prefix "72468505". The index must be 1 to 2032
	 * bytes; null or empty returns 27392. Device types in the list below are rejected with 20
	 * after the wait.
	 */
	public int icc_removeCRLByRIDIndex(byte[] removeRIDIndex, ResDataStruct respData) {
		if(respData == null)
			return 27392;
		
		if (!readyForNextCommand|| !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (isICCDeviceSelected() == false) {
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		// The length is computed null-safely so that one check covers both null and out-of-range
		// input. A 2-byte index passes, while 0 or 2033 bytes is rejected.
		int len = removeRIDIndex == null ? 0 : removeRIDIndex.length;
		if (removeRIDIndex == null || len < 1 || len > 2032) {
			respData.statusCode = 27392;
			return 27392;
		}
		TaskManager.TaskStartRet ret;
		isCommandRunning = true;

		waitForNotification();
		
		// These device types do not take this command. isCommandRunning is cleared before 20 is
		// returned.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			isCommandRunning = false;
			respData.statusCode = 20;
			return 20;
		} else {
			String ridIndex = Common.bytesToHex(removeRIDIndex);
			ret = sendCommand_helper("72468505" + ridIndex, 0, respData);
		}
		isCommandRunning = false;
		int ec;
		ec = returnACK(ret, respData);
        respData.statusCode = ec;
		return ec;
	}



	/**
	 * Loads a CRL list of at least 2 bytes. The command layout and the retry behaviour depend on
	 * connectedDevice, and UniPay types are refused alongside non-ICC selections.
	 */
	public int emv_setCRL(byte[] CRLList, ResDataStruct respData) {
		if(respData == null)
			return 27392;
		
		if (!readyForNextCommand|| !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (isICCDeviceSelected() == false || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			respData.statusCode = 20;
			return 20;
		}

		if (CRLList == null || CRLList.length < 2) {
			respData.statusCode = 27392;
			return 27392;
		}
		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		// The buffer is the list preceded by a two-byte length. It is always 2 bytes longer than
		// CRLList, so it is at least 4 bytes given the earlier check.
		byte[] commandTemp = new byte[CRLList.length + 2];
		int pos = 0;
		int totalLen = CRLList.length;

		// For these four types the length field is 2 less than the real list size. Example: a
		// 300-byte list normally gets the prefix 0x2C 0x01, but here it gets 0x2A 0x01 (298).
		if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
			totalLen -= 2;
		}
		// two-byte little-endian length prefix
		commandTemp[pos++] = (byte) (totalLen & 0xFF);
		commandTemp[pos++] = (byte) ((totalLen >> 8) & 0xFF);

		System.arraycopy(CRLList, 0, commandTemp, pos, CRLList.length);
		byte[] commandBytes = null;
		commandBytes = commandTemp;
		int len = commandBytes.length;
		if (len < 1) {
			respData.statusCode = 27392;
			return 27392;
		}
		
		TaskManager.TaskStartRet ret;
		int cmdStatus = 9;
		int transLogStatus = 9;
		isCommandRunning = true;

		waitForNotification();
		
		// The same device list that the icc_ methods reject is the one that uses the framed
		// grsiP2Command loops here. VP3300_AJ and UNIPAY_I_V additionally call waitForVivo before
		// the first send.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}
			int loopNum = 0;
			// Non-VP8800 devices send the length-prefixed buffer with command bytes 0x60, 0x0E and
			// expect byte 10 to be 0x60. VP8800 devices send the raw CRLList with 0x84, 0x04 and
			// expect 0x84.
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
				do {
					ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0E, commandBytes)), 0, respData);

					loopNum++;
					if (ret == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						if (respData.resData.length == 1 && respData.resData[0] == 0) {// no
																					// response
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
						cmdStatus = 9;
						int dataLen = respData.resData.length;
						if (dataLen > 11) {
							cmdStatus = respData.resData[11] & 0xFF;
							transLogStatus = respData.resData[10] & 0xFF;
							if (cmdStatus != 0x00) {
								cmdStatus = 9;
							}
						}
					}
					// The 100 ms pause uses the same condition as the loop, so it happens only
					// when another attempt will follow, never after the last one.
					if (loopNum < maxLoopNum && (cmdStatus != 0x00 || transLogStatus != 0x60)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				} while (loopNum < maxLoopNum && (cmdStatus != 0x00 || transLogStatus != 0x60));
			}
			else{
				do {
					// Unlike the branch above, this loop retries with no pause between attempts.
					ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x84, (byte) 0x04, CRLList)), 0, respData);

					loopNum++;
					if (ret == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						if (respData.resData.length == 1 && respData.resData[0] == 0) {// no
																					// response
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
						cmdStatus = 9;
						int dataLen = respData.resData.length;
						if (dataLen > 11) {
							cmdStatus = respData.resData[11] & 0xFF;
							transLogStatus = respData.resData[10] & 0xFF;
							if (cmdStatus != 0x00) {
								cmdStatus = 9;
							}
						}
					}
				} while (loopNum < maxLoopNum && (cmdStatus != 0x00 || transLogStatus != 0x84));
			}
		} 
		else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
			// BTPAY types get the list without the length prefix.
			String CRLStr = Common.bytesToHex(CRLList);
			ret = sendCommand_helper("72468503"+CRLStr, 0, respData);
		}
		else {
			// All remaining types get the length-prefixed buffer after the same "72468503" prefix.
			String CRLStr = Common.bytesToHex(commandBytes);
			ret = sendCommand_helper("72468503"+CRLStr, 0, respData);
		}
		int ec;
		ec = returnACK(ret, respData);
		
		isCommandRunning = false;
        respData.statusCode = ec;
		return ec;
	}
	


	/**
	 * Reads a value with the fixed command "72468601". All device types in the list below get 20
	 * instead of a send.
	 */
	public int icc_getInterfaceDeviceSerialNumber(ResDataStruct respData) {
		if(respData == null)
			return 27392;
		
		if (!readyForNextCommand|| !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}


		if (isICCDeviceSelected() == false) {
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		
		TaskManager.TaskStartRet ret;
		isCommandRunning = true;

		waitForNotification();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			respData.statusCode = 20;
			return 20;
		} else{
			ret = sendCommand_helper("72468601", 0, respData);
		}
		isCommandRunning = false;
		int ec = returnACK(ret, respData);
		respData.statusCode = ec;
		return ec;
	}


	/**
	 * Sends "72468603" followed by the hex form of serialNumber. The 1 to 2032 byte length check
	 * comes after the connection check, so a disconnected reader returns 1 even for null input.
	 */
	public int icc_setInterfaceDeviceSerialNumber(byte[] serialNumber, ResDataStruct respData) {
		if(respData == null)
			return 27392;
		
		if (!readyForNextCommand|| !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}


		if (isICCDeviceSelected() == false) {
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		
		int len;
		if (serialNumber == null) {
			len = 0;
		} else {
			len = serialNumber.length;
		}
		if (len < 1 || len > 2032) {
			respData.statusCode = 27392;
			return 27392;
		}
		TaskManager.TaskStartRet ret;
		isCommandRunning = true;

		waitForNotification();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			respData.statusCode = 20;
			return 20;
		} else{
			String serialNumber_str = Common.bytesToHex(serialNumber);
			ret = sendCommand_helper("72468603" + serialNumber_str, 0, respData);			
		}
		isCommandRunning = false;
		int ec = returnACK(ret, respData);
		respData.statusCode = ec;
		return ec;
	}


	/**
	 * Sends the fixed command "72468701" unless connectedDevice is in the rejected list.
	 */
	public int icc_getTerminalId(ResDataStruct respData) {
		if(respData == null)
			return 27392;
		
		if (!readyForNextCommand|| !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (isICCDeviceSelected() == false) {
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet ret;
		isCommandRunning = true;

		waitForNotification();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			respData.statusCode = 20;
			return 20;
		} else{
			ret = sendCommand_helper("72468701", 0, respData);			
		}
		isCommandRunning = false;
		int ec;
		ec = returnACK(ret, respData);
		respData.statusCode = ec;
		return ec;
	}


	/**
	 * Sends "72468703" followed by the hex of terminalId. It uses the same guard order and the
	 * same 1 to 2032 byte limit as icc_setInterfaceDeviceSerialNumber.
	 */
	public int icc_setTerminalId(byte[] terminalId, ResDataStruct respData) {
		if(respData == null)
			return 27392;
		
		if (!readyForNextCommand|| !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (isICCDeviceSelected() == false) {
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		
		int len;
		if (terminalId == null) {
			len = 0;
		} else {
			len = terminalId.length;
		}
		if (len < 1 || len > 2032) {
			respData.statusCode = 27392;
			return 27392;
		}
		TaskManager.TaskStartRet ret;
		isCommandRunning = true;

		waitForNotification();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			respData.statusCode = 20;
			return 20;
		} else{
			String terminalId_str = Common.bytesToHex(terminalId);
			ret = sendCommand_helper("72468703" + terminalId_str, 0, respData);			
		}
		isCommandRunning = false;
		int ec;
		ec = returnACK(ret, respData);
		respData.statusCode = ec;
		return ec;
	}
	

	/**
	 * Chooses indicator commands by stage and waits for card removal where needed. All replies go
	 * into a local respDataCp, so they are discarded and no caller's response is touched.
	 * runLEDControl is true for the duration, and the method returns true on every path.
	 */
	private boolean emv_controlLED_Transaction_old(Common.EMV_TRANSACTION_STAGE transactionStage, int cardLocation) {
		ResDataStruct respDataCp = new ResDataStruct();
		ICCReaderStatusStruct ICCReaderStatusCp = new ICCReaderStatusStruct();
		int pollingInterval = 100;
		// 9 marks "not queried", so in the middle stage, where no status read happens, it is never
		// mistaken for a success of 0.
		int getICCReaderStatusReturn = 9;
		runLEDControl = true;
		// Preset to true so that, when no status read happens first (middle stage), the removal
		// wait loop still polls at least once unless runEMVTransaction is already set.
		ICCReaderStatusCp.cardSeated = true;

		try {
			Thread.sleep(pollingInterval);
		} catch (InterruptedException e) {
		}
		
		// The status is read for every stage except the middle one. Its return value only steers
		// the before and after branches.
		if(transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION){
			getICCReaderStatusReturn = icc_getICCReaderStatus_LEDControl(ICCReaderStatusCp, transactionStage);
		}
		if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION) {
			readyForNextCommand = false;
			if (getICCReaderStatusReturn == 0) {
				if (!ICCReaderStatusCp.cardSeated) {
					sendCommand_helper("7246200201F4", 5, respDataCp);
				} else {
					sendCommand_helper("724620010000", 5, respDataCp);
				}
			} else {
					// If the status read fails, the same command as the seated case is sent.
					sendCommand_helper("724620010000", 5, respDataCp);
			}
		} else if (transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION) {
			// wait until the card is removed or the transaction starts
			while (ICCReaderStatusCp.cardSeated && !runEMVTransaction) {
				// There is no timeout. The loop ends only when a poll reports the card as not
				// seated or runEMVTransaction becomes true; the poll return values are ignored.
				try {
					Thread.sleep(pollingInterval);
				} catch (InterruptedException e) {
				}
				icc_getICCReaderStatus_LEDControl(ICCReaderStatusCp, transactionStage);
			}
			try {
				Thread.sleep(pollingInterval);
			} catch (InterruptedException e) {
			}
			// If a transaction started during the wait, no command is sent here.
			if (!runEMVTransaction) {
				sendCommand_helper("7246200001F4", 5, respDataCp);
			}
		} else {
			// The command is sent before the wait only when the status read succeeded and reported
			// a seated card.
			if (getICCReaderStatusReturn == 0 && ICCReaderStatusCp.cardSeated) {
					sendCommand_helper("7246200201F4", 5, respDataCp);
			}
			// wait until the card is removed
			while (ICCReaderStatusCp.cardSeated) {
				try {
					Thread.sleep(pollingInterval);
				} catch (InterruptedException e) {
				}
				icc_getICCReaderStatus_LEDControl(ICCReaderStatusCp, transactionStage);
			}
			try {
				Thread.sleep(pollingInterval);
			} catch (InterruptedException e) {
			}
			sendCommand_helper("7246200001F4", 5, respDataCp);
			// Restores the flag cleared in the before-transaction stage, after the card is gone
			// and the final command is sent.
			readyForNextCommand = true;
		}
		runLEDControl = false;
		return true;
	}

}
