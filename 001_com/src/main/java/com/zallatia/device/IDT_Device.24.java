package com.zallatia.device;

import android.annotation.SuppressLint;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

public class IDT_Device {

	private final CommManagerAudio audioCommManager;
	private IDTechBluetooth bluetooth = null;
	private final TaskManager taskManager;

	private OnReceiverListenerLCD lcdListener;
	private Map<String, byte[]> dataByKey = null;

	/**
	 * Static and shared. With the default of 1, each retry loop sends its command exactly once.
	 */
	public static int maxLoopNum = 1;

	private static boolean allowFallback = true;

	private boolean augustaActive = false;
	private boolean augustaBusy = false;
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/** Retrieves the transaction log from the reader (VP8800 readers only).
	 * @param responseStruct
	 *            receives the device response and the status code.
	 * @return the status code, also stored in responseStruct.statusCode
	 */
	public int emv_retrieveTransactionLog(ResDataStruct responseStruct) {
		if(responseStruct == null){
			// With no struct there is nowhere to store a status, so only the return value carries
			// the 27392.
			return 27392; 
		}
		// These flags are static and shared by every instance. While a transaction stage has
		// cleared readyForNextCommand, every command returns 29696 without touching the reader.
		if (!readyForNextCommand || !readyForCardSwipe) {
			responseStruct.statusCode = 29696;
			return 29696;
		}
		// Only the two VP8800 types get past this check, so the 0x84 command below is never sent
		// to any other reader.
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			responseStruct.statusCode = 20; // not supported on this reader
			return 20;
		}
		if (!device_isConnected()) {
			responseStruct.statusCode = 1; // device not connected
			return 1;
		}

		byte firstByte = 0x00, secondByte = 0x09;
		// isCommandRunning is set before waitForIdle() and cleared on every exit below.
		isCommandRunning = true;
		waitForIdle();

		TaskManager.TaskStartRet ret;

		int loopNum = 0;
		do {
			String commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x84,
					(byte) 0x02, new byte[] { 0x01, (byte) 0x80 }));
			ret = sendCommand(commandString, 0, responseStruct);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (responseStruct.resData == null) {
					isCommandRunning = false;
					responseStruct.statusCode = 21;
					return 21;
				}
				// A single 0x00 reply ends the call with 3 straight away and is never retried.
				if (responseStruct.resData.length == 1 && responseStruct.resData[0] == 0x00) {
					isCommandRunning = false;
					responseStruct.statusCode = 3;
					return 3;
				}
				secondByte = 0x09;
				int len = responseStruct.resData.length;
				// Bytes 10 and 11 are read only when there are at least 12 bytes. A shorter reply
				// leaves secondByte at 0x09, so the loop sends again.
				if (len > 11) {
					secondByte = responseStruct.resData[11];
					firstByte = responseStruct.resData[10];
					if (firstByte == (byte) 0xEE && secondByte == (byte) 0xF0) {
						break;
					} else if (secondByte != 0x00) {
						// Any non-zero byte 11 is folded to 0x09. The loop only tests for zero, so
						// which non-zero value came back is not kept.
						secondByte = 0x09;
					}
				}
			}
		} while (loopNum < maxLoopNum && (secondByte != 0x00 || firstByte != (byte) 0x84));

		// Only the result of the last attempt is mapped. Earlier failed attempts leave no trace in
		// the return code.
		int returnCode = mapResponseCode(ret, responseStruct);
		parseResponseData(responseStruct, 0);
		isCommandRunning = false;
		responseStruct.statusCode = returnCode;
		return returnCode;
	}

	
	/** removes CRL from reader.
	 * @param data
	 *            CRL entry data to remove<br>
	 * @param responseStruct return information.
	 * @return(return code) <li>0 : success<br></li>
	 *         1: no device connected<br>
	 */
	public int icc_removeCRLByRIDIndex(final byte data[], ResDataStruct responseStruct) {

		if (null == responseStruct) {
			return 27392; 
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			responseStruct.statusCode = 29696;
			return 29696;
		}
		if (!supportsEmv()) {
			responseStruct.statusCode = 20; // not supported on this reader
			return 20;
		}
		if (!device_isConnected()) {
			responseStruct.statusCode = 1; // device not connected
			return 1;
		}

		// Accepted lengths are 1 to 2032 bytes. Null or empty input gives 27392.
		int datalength = (null == data) ? 0 : data.length;
		if (null == data || datalength <= 0 || datalength > 2032) {
			responseStruct.statusCode = 27392;
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		// These types pass supportsEmv() but still return 20 here. Only the remaining readers get
		// the 7246 command, and they get it after waitForIdle().
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// isCommandRunning was set above, so every return after that point must clear it.
			// Otherwise waitForOtherCommands() would spin forever.
			isCommandRunning = false;
			responseStruct.statusCode = 20;
			return 20;
		} else {
			// The payload goes out hex-encoded after a fixed command prefix, with no length field.
			String command = "72468505" + Common.bytesToHex(data);
			TaskManager.TaskStartRet ret = sendCommand(command, 0, responseStruct);
			isCommandRunning = false;
			int returnCode = mapResponseCode(ret, responseStruct);
			responseStruct.statusCode = returnCode;
			return returnCode;
		}
	}


	/** sets certificate revocation list<br><br>
	 * @param revokedIDList certificate revocation list data<br>
	 * @param responseStruct return information
	 * @return(return code)  <li> 0 : success<br></li>
	 *         1: no device connected<br>
	 *
	 */
	public int emv_setCRL(final byte[] revokedIDList, ResDataStruct responseStruct)// set CRL

	{
		if(responseStruct == null)
		{
			return (27392); 
		}
		if(!readyForNextCommand || !readyForCardSwipe){
        	responseStruct.statusCode = 29696;
        	return (29696);
        }
		if (!supportsEmv() || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			responseStruct.statusCode = 20; // not supported on this reader
			return (20);
		}

		// Unlike the other commands, input is checked before the connection, so a bad list returns
		// 27392 even when no device is attached.
		if (null == revokedIDList || revokedIDList.length < 2) {
			responseStruct.statusCode = 27392;
			return (27392);
		}

		if (!device_isConnected()) {
			responseStruct.statusCode = 1; // device not connected
			return (1);
		}

		// two length bytes (low byte first) followed by the list
		byte[] inputData = new byte[revokedIDList.length + 2];
		int inputDataLen = revokedIDList.length;
		// For these types the length header counts two bytes fewer than the list. The check above
		// requires at least 2 bytes, so the count never goes negative. Example: a 10-byte list
		// gives header 0x08 0x00 here and 0x0A 0x00 for other types.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			inputDataLen = inputDataLen - 2;
		// The header is low byte first. Only 16 bits fit, so a list longer than 65535 bytes wraps
		// the count.
		inputData[0] = (byte) inputDataLen;
		inputData[1] = (byte) (inputDataLen >> 8);

		System.arraycopy(revokedIDList, 0, inputData, 2, revokedIDList.length);

		int dataLength = inputData.length;
		if (dataLength <= 0) {
			responseStruct.statusCode = 27392;
			return (27392);
		}
		byte firstByte = 0x00, secondByte = 0x09;
		TaskManager.TaskStartRet ret;
		isCommandRunning = true;
		waitForIdle();

		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
				ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
			}
			int loopNum = 0;
			// VP8800 sends the raw list with no length header. Every other type in this group
			// sends inputData.
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				do {
					byte[] returnParams = Common.grsiP2Command((byte) 0x84, (byte) 0x04, revokedIDList);
					ret = sendCommand(Common.getHexStringFromBytes(returnParams), 0, responseStruct);
					loopNum++;
					if (ret == TaskManager.TaskStartRet.SUCCESS) {
						if (responseStruct.resData == null) {
							isCommandRunning = false;
							responseStruct.statusCode = 21;
							return (21);
						}
						if (responseStruct.resData.length == 1 && responseStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							responseStruct.statusCode = 3;
							return (3);
						}

						secondByte = 0x09;
						int len = responseStruct.resData.length;
						if (len > 11) {
							secondByte = responseStruct.resData[11];
							firstByte = responseStruct.resData[10];
							if (firstByte == (byte) 0xEE && secondByte == (byte) 0xF0) {
								break;
							} else if (secondByte != 0x00) {
								secondByte = 0x09;
							}
						}
					}
				} while (loopNum < maxLoopNum && (secondByte != 0x00 || firstByte != (byte) 0x84));
			} else {
				do {
					byte[] returnParams = Common.grsiP2Command((byte) 0x60, (byte) 0x0E, inputData);
					ret = sendCommand(Common.getHexStringFromBytes(returnParams), 0, responseStruct);
					loopNum++;

					if (ret == TaskManager.TaskStartRet.SUCCESS) {
						if (responseStruct.resData == null) {
							isCommandRunning = false;
							responseStruct.statusCode = 21;
							return (21);
						}
						if (responseStruct.resData.length == 1 && responseStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							responseStruct.statusCode = 3;
							return (3);
						}

						secondByte = 0x09;
						int len = responseStruct.resData.length;
						if (len > 11) {
							secondByte = responseStruct.resData[11];
							firstByte = responseStruct.resData[10];
							if (firstByte == (byte) 0xEE && secondByte == (byte) 0xF0) {
								break;
							} else if (secondByte != 0x00) {
								secondByte = 0x09;
							}
						}
					}
					// This mirrors the loop condition, so the 100 ms pause falls only between
					// attempts, never after the last one.
					if (loopNum < maxLoopNum && (secondByte != 0x00 || firstByte != 0x60)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}

					}
				} while (loopNum < maxLoopNum && (secondByte != 0x00 || firstByte != 0x60));
			}
		} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			// BTPAY readers take the list without the length header. The branch below adds it.
			String command = "72468503" + Common.bytesToHex(revokedIDList);
			ret = sendCommand(command, 0, responseStruct);
		} else {
			String command = "72468503" + Common.bytesToHex(inputData);
			ret = sendCommand(command, 0, responseStruct);
		}
		int returnCode = mapResponseCode(ret, responseStruct);
		isCommandRunning = false;
		responseStruct.statusCode = returnCode;
		return returnCode;
	}


	/** gets the current interface device(IFD) serial number. <br>
	   *
	   * @param responseStruct
	   *            receives the data that was returned by the device and the status code.
	   * @return the status code, also stored in responseStruct.statusCode
	 */
	public int icc_getInterfaceDeviceSerialNumber(ResDataStruct responseStruct) {

		if (null == responseStruct) {
			return 27392; 
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			responseStruct.statusCode = 29696;
			return 29696;
		}
		if (!supportsEmv()) {
			responseStruct.statusCode = 20; // not supported on this reader
			return 20;
		}
		if (!device_isConnected()) {
			responseStruct.statusCode = 1; // device not connected
			return 1;
		}

		isCommandRunning = true;
		waitForIdle();
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			isCommandRunning = false;
			responseStruct.statusCode = 20;
			return 20;
		} else {
			String command = "72468601";
			TaskManager.TaskStartRet ret = sendCommand(command, 0, responseStruct);
			isCommandRunning = false;
			int returnCode = mapResponseCode(ret, responseStruct);
			responseStruct.statusCode = returnCode;
			return returnCode;
		}

	}

	/** set the current interface device(IFD) serial number. <br>
	* @param serialNumber Reader Serial Number string<br>
	* @param responseStruct return information
	*
	* @return(return code)
    * <li> 0 : success<br></li>
	* 1: no device connected<br>
	*
	*/
	public int icc_setInterfaceDeviceSerialNumber(final byte serialNumber[], ResDataStruct responseStruct) {

		if (null == responseStruct) {
			return 27392; 
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			responseStruct.statusCode = 29696;
			return 29696;
		}
		if (!supportsEmv()) {
			responseStruct.statusCode = 20; // not supported on this reader
			return 20;
		}
		if (!device_isConnected()) {
			responseStruct.statusCode = 1; // device not connected
			return 1;
		}

		int datalength;
		datalength = (null == serialNumber) ? 0 : serialNumber.length;
		if (null == serialNumber || datalength <= 0 || datalength > 2032) {
			responseStruct.statusCode = 27392;
			return (27392);
		}

		isCommandRunning = true;
		waitForIdle();
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			isCommandRunning = false;
			responseStruct.statusCode = 20;
			return 20;
		} else {
			String command = "72468603" + Common.bytesToHex(serialNumber);
			TaskManager.TaskStartRet ret = sendCommand(command, 0, responseStruct);
			isCommandRunning = false;
			int returnCode = mapResponseCode(ret, responseStruct);
			responseStruct.statusCode = returnCode;
			return returnCode;
		}
	}

	/** gets the current terminal ID. <br>
	 *
	 * @param responseStruct
	 *            receives the data that was returned by the device and the status code.
	 * @return the status code, also stored in responseStruct.statusCode
	 */
	public int icc_getTerminalId(ResDataStruct responseStruct) {
		if (null == responseStruct) {
			return 27392; 
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			responseStruct.statusCode = 29696;
			return 29696;
		}
		if (!supportsEmv()) {
			responseStruct.statusCode = 20; // not supported on this reader
			return 20;
		}
		if (!device_isConnected()) {
			responseStruct.statusCode = 1; // device not connected
			return 1;
		}

		isCommandRunning = true;
		waitForIdle();
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			isCommandRunning = false;
			responseStruct.statusCode = 20;
			return 20;
		} else {
			String command = "72468701";
			TaskManager.TaskStartRet ret = sendCommand(command, 0, responseStruct);
			isCommandRunning = false;
			int returnCode = mapResponseCode(ret, responseStruct);
			responseStruct.statusCode = returnCode;
			return returnCode;
		}

	}

	/** set the terminal id. <br>
	* @param terminalId Terminal ID string<br>
	* @param responseStruct return information
	*
	* @return(return code)  <li> 0 : success<br></li>
	*         1: no device connected<br>
	*
	*/
	public int icc_setTerminalId(final byte terminalId[], ResDataStruct responseStruct) {
		if (null == responseStruct) {
			return 27392; 
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			responseStruct.statusCode = 29696;
			return 29696;
		}
		if (!supportsEmv()) {
			responseStruct.statusCode = 20; // not supported on this reader
			return 20;
		}
		if (!device_isConnected()) {
			responseStruct.statusCode = 1; // device not connected
			return 1;
		}

		int datalength;
		datalength = (null == terminalId) ? 0 : terminalId.length;
		if (null == terminalId || datalength <= 0 || datalength > 2032) {
			responseStruct.statusCode = 27392;
			return (27392);
		}

		isCommandRunning = true;
		waitForIdle();
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			isCommandRunning = false;
			responseStruct.statusCode = 20;
			return 20;
		} else {
			String command = "72468703" + Common.bytesToHex(terminalId);
			TaskManager.TaskStartRet ret = sendCommand(command, 0, responseStruct);
			isCommandRunning = false;
			int returnCode = mapResponseCode(ret, responseStruct);
			responseStruct.statusCode = returnCode;
			return returnCode;
		}
	}

	
	/** Drives the reader LEDs and card seat state for the given EMV transaction stage.
	 * @param stage
	 * @return always true
	 */
	private boolean handleTransactionStage(Common.EMV_TRANSACTION_STAGE stage) {

		ResDataStruct retData = new ResDataStruct();
		boolean bret = true;
		ICCReaderStatusStruct readerStatus = new ICCReaderStatusStruct();
		int ret = 9;
		// augustaBusy stays true for the whole stage handling, including the card removal wait.
		augustaBusy = true;
		// Starting with cardSeated true makes the removal wait below poll at least once in the
		// middle stage, where no status was read yet.
		readerStatus.cardSeated = true;
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		
		// The status query is skipped for the middle and after stages, so ret stays at 9 for them.
		if (stage != Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION && stage != Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION) {
			ret = icc_getICCReaderStatus_LEDControl(readerStatus, stage);	
		}	
			
		if (stage == Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION) {
			// This blocks all public commands until the after stage sets it back to true.
			readyForNextCommand = false;
			if (ret== 0) {
				if (!readerStatus.cardSeated) {
					sendCommand("7246200201F4", 5, retData);
				} else 
					sendCommand("724620010000", 5, retData);
			} else {
				sendCommand("724620010000", 5, retData);
			}
		}
		else if (stage == Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION) {
			readyForNextCommand = true;
		}
		else {
			// wait until the card is no longer seated
			while (readerStatus.cardSeated && !augustaActive) {
				try {
			    	Thread.sleep(100);
			    } catch(InterruptedException ex) {
			    }
				
				ret = icc_getICCReaderStatus_LEDControl(readerStatus, stage);
			}
			
			try {
		    	Thread.sleep(100);
		    } catch(InterruptedException ex) {
		    }
			// When augustaActive ended the wait, the closing LED command is not sent.
			if (!augustaActive)
			sendCommand("7246200001F4", 5, retData);
		}
		augustaBusy = false;
		return bret;
	}

	/** Returns the given EMV data unchanged.
	 * @hidden
	 * @param data
	 * @return
	 */
	public static IDTEMVData checkCID82(IDTEMVData data) {
		// The same object comes back; nothing is checked or copied.
		return data;
	}

	/** Sets whether EMV fallback is allowed.
	 * @hidden
	 * @param val 
	 */
	public static void emv_allowFallback(boolean val) {
		allowFallback = val;

	}
	
	/** Call this method to wait until no other command is running */
	public void waitForOtherCommands() {
		// Polls every 30 ms. An interrupt is printed and does not end the wait.
		while (isCommandRunning) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** Starts EMV transaction.
	 * Same as {@link #emv_startTransaction(double, double, int, int, byte[], boolean, boolean)}
	 * with false as its last argument.
	 */
	@SuppressLint("SimpleDateFormat")
	public int emv_startTransaction(double amount, double amountOther, int terminalCurrencyCode, int reportingOn50EventsTag, byte[] requiredTags, boolean forceOnline) {
		// The added last argument is false.
		return emv_startTransaction(amount, amountOther, terminalCurrencyCode, reportingOn50EventsTag, requiredTags, forceOnline, false);
	}

}
