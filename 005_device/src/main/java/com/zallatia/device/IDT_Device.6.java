package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.BluetoothLEController;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;

/**
 * IDT Android SDK device class
 */

public class IDT_Device {

	private IDTechBluetoothLE _btle = null;

	/**
	 * Maximum number of attempts made for each command.
	 */
	public static int maxLoopNum = 1;
	private boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * These static values are shared by all instances; in this class they are written only on the
	 * contactless path of device_startTransaction.
	 */
	public static double emv_amount = 1.00;
	public static double emv_amtOther = 0.00;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	private byte fromOtherTransaction = 0;
	/**
	 * Static, so the device type checks in every instance see the same connected device.
	 */
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Retrieves the source of the current transaction (NEO2 only).
	 *
	 * @param data - Two-byte buffer. If the command is successful, the source
	 * of the current transaction is copied into it.
	 */
	public int device_getSource(byte[] data) {
		// Checks run in this order: busy gives 29696, unsupported device 20, not connected 1, bad
		// argument 27392.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT &&
				connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}

		// The buffer must be exactly two bytes, because exactly two bytes are copied into it.
		if (data == null || data.length != 2) {
			return 27392;
		}

		// The running flag is raised before the wait and lowered only at the end, since no path
		// returns early after this point.
		IDT_Device.isCommandRunning = true;
		waitForNotification();

		byte cmdCode = (byte)0x01;
		byte subCmdCode = (byte)0x05;
		byte[] cmdPayLoad = new byte[0];

		ResDataStruct respData = new ResDataStruct();
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(cmdCode, subCmdCode, cmdPayLoad));

		int cmdRsp = 0;
		// Starts at 0x09 so that an attempt without a full response never counts as success.
		int reqStatus = 0x09;
		int loopNum = 0;
		TaskManager.TaskStartRet r;

		do {
			r = sendCommand_helper(cmd, 0, respData);

			loopNum++;
			// A null response counts as empty, so neither byte is read and the starting values
			// keep the loop going.
			int len = (respData.resData == null) ? 0 : respData.resData.length;
			// Byte 10 must match the command code and byte 11 must be a zero status; reading both
			// needs at least 12 bytes.
			if (len > 11) {
				cmdRsp = respData.resData[10];
				reqStatus = respData.resData[11];
			}

			// Sleeps 100 ms only when another attempt will follow; an interrupt just ends that
			// pause early.
			if (loopNum < IDT_Device.maxLoopNum && (reqStatus != 0 || cmdRsp != 0x01)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) { }
			}
		} while (loopNum < IDT_Device.maxLoopNum && (reqStatus != 0 || cmdRsp != 0x01));

		// The result reflects only the last attempt's task status and response.
		int ret = returnACK(r, respData);

		if (ret == 0) {
			// The source is in bytes 14 and 15, so at least 16 bytes are needed; a shorter
			// response leaves data untouched.
			if (respData.resData != null && respData.resData.length > 15) {
				System.arraycopy(respData.resData, 14, data, 0, 2);
			}
		}

		IDT_Device.isCommandRunning = false;
		return ret;
	}

	/**
	 * Controls the user interface (indicator lights) of the device.
	 * 
	 * @param values - Four bytes of user interface settings sent to the device.
	 */
	public int device_controlUserInterface(byte[] values) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III
				&& connectedDevice != DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != DEVICE_TYPE.DEVICE_PIP_READER
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		// Exactly four setting bytes are sent as the payload.
		if (values == null || values.length != 4) {
			return 27392;
		}
		
		isCommandRunning = true;
		waitForNotification();
		
		byte CMD_SYSCONTROL = (byte) 0x01;
		byte CMD_SYSCONTROL_MODE_CONTROL = (byte) 0x02;
		
		ResDataStruct respData = new ResDataStruct();
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(CMD_SYSCONTROL, CMD_SYSCONTROL_MODE_CONTROL, values));
		
		byte CMD_CommandRspStatus = 0x00;
		int reqStatus = 0x09;
		int loopNum = 0;
		TaskManager.TaskStartRet r;

		do {
			// send command
			r = this.sendCommand_helper(cmd, 0, respData);
			loopNum++;

			// A failed send leaves reqStatus and the matched code from the previous attempt, or
			// their starting values on the first attempt.
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				// A successful send with no response data ends with 21, and a single zero byte
				// ends with 3; both lower the running flag first.
				if (respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					IDT_Device.isCommandRunning = false;
					return 3;
				}

				// Reset on each attempt so a short response cannot reuse an earlier status.
				reqStatus = 0x09;
				int len = respData.resData.length;
				if (len > 11) {
					reqStatus = respData.resData[11];
					CMD_CommandRspStatus = respData.resData[10];
				}
			}
		} while (loopNum < IDT_Device.maxLoopNum && (reqStatus != 0 || CMD_CommandRspStatus != CMD_SYSCONTROL));
		
		IDT_Device.isCommandRunning = false;
		return this.returnACK(r, respData);
	}


	/**
	 * Starts a transaction. An EMV (contact) transaction is started when a card
	 * is seated in the ICC reader (or the device is an Augusta or MiniSmart II);
	 * otherwise a contactless transaction is started.
	 * 
	 * @param amount - The transaction amount.
	 * @param amtOther - The transaction other amount.
	 * @param type - The type of transaction.
	 * @param timeout - The transaction timeout.
	 * @param tags - The EMV tags to be used for the transaction.
	 */

	public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags) {
		return device_startTransaction(amount, amtOther, type, timeout, tags, false /*isFastEMV*/);
	}
	public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean isFastEMV) {
		boolean isICCInserted = false;
		int ret;
		// These device types never query the ICC reader and always take the contactless path.
		if (connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT
				&& connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III
				&& connectedDevice != DEVICE_TYPE.DEVICE_PIP_READER
				&& connectedDevice != DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP2000
				&& connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB
				) {
			ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();

			ret = icc_getICCReaderStatus(iccStatus);

			// A failed status query is treated as no card seated.
			if (ret != 0) {
				iccStatus.cardSeated = false;
			}

			// Augusta and MiniSmart II go to the EMV path even without a seated card.
			if (iccStatus.cardSeated || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA
					|| connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) {
				isICCInserted = true;
			}
		}
		if(isICCInserted) {
			ret = emv_startTransaction(amount, amtOther, type, timeout, tags, false, isFastEMV);
		}
		else {
			// update the transaction amount values just before a contactless transaction
			IDT_Device.emv_amount = amount;
			IDT_Device.emv_amtOther = amtOther;
			IDT_Device.emv_type = type;
			IDT_Device.emv_timeout = timeout;
			IDT_Device.emv_tags = tags;
			// Set to 1 on this path only; the EMV path leaves it unchanged.
			fromOtherTransaction = 1;
			ret = ctls_startTransaction(amount, amtOther, type, timeout, tags, isFastEMV);
		}
		return ret;
	}
	
	/**
	 * Cancel a device transaction.
	 */
	public int device_cancelTransaction() {
		return msr_cancelMSRSwipe();
	}

	public int device_cancelGen2Transaction() {
		BluetoothLEController btle = null;
		int ret = -1;

		// Returns 10 when there is no BLE object or it has no controller, otherwise the
		// controller's own result.
		if(_btle != null) {
			btle = _btle.getBluetoothController();
			if(btle != null) {
				ret = btle.cancelTransaction();
				return ret;
			}
			else {
				return 10;
			}
		}

		return 10;
	}
	
	/**
	 * Interrupt with halt and reset the system, Neo2.
	 */
	public int device_resetTransaction() {
		// Only NEO2 over USB or Bluetooth supports this; other devices get 20.
		if (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT) {
			return msr_cancelMSRSwipe(true);
		} else {
			return 20;
		}
	}
	
	/**
	 * Calibrate the parameters of the device
	 * 
	 * @param delta - The calibration value sent to the device.
	 */
	public int device_calibrateParameters(byte delta) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		
		isCommandRunning = true;
		waitForNotification();
		
		// static command definitions
		byte CMD_SYSCONTROL = (byte) 0x86;
		byte CMD_SYSCONTROL_CALIBRATE_PARAMETERS = (byte) 0x01;
		
		// message parameters
		byte[] cmdPayLoad;
		
		// parse and set the command payload
		cmdPayLoad = new byte[1];
		// The payload is the single delta byte.
		cmdPayLoad[0] = delta;
		
		int loopNum = 0;
		byte CMD_CommandRspStatus;
		int reqStatus;
		CMD_CommandRspStatus = 0x00;
		TaskManager.TaskStartRet r;
		reqStatus = 0x09;
		
		// construct the message string
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(CMD_SYSCONTROL,
				CMD_SYSCONTROL_CALIBRATE_PARAMETERS, cmdPayLoad));

		do {
			// send command
			r = this.sendCommand_helper(cmd, 0,
					respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					return 3;
				}
				reqStatus = 0x09;
				int len = respData.resData.length;
				if (len > 11) {
					reqStatus = respData.resData[11];
					CMD_CommandRspStatus = respData.resData[10];
					// Any non-zero status becomes 0x09 in reqStatus, which only drives the loop
					// condition.
					if (reqStatus != 0)
					{
						reqStatus = 0x09;    //device status - unknown
					}
				}
			}
		} while (loopNum < IDT_Device.maxLoopNum && (reqStatus != 0 || CMD_CommandRspStatus != CMD_SYSCONTROL));

		// The loop ends early only with status 0 and byte 10 equal to 0x86.
		int returnCode = this.returnACK(r, respData);
		isCommandRunning = false;
		return returnCode;
	}
	
	
	/**
	 * Get the amount of free and used space available on the reader.
	 * 
	 * @param freeSpace - The free space available on the reader
	 * @param usedSpace - The space used on the reader
	 */
	public int device_getDriveFreeSpace(StringBuilder freeSpace, StringBuilder usedSpace) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (freeSpace == null || usedSpace == null) {
			return 27392;
		}
		
		// static command definitions
		byte CMD_DRIVEMANAGER = (byte) 0x83;
		byte CDCMD_GetDriveFreeSpace = (byte) 0x23;
		
		// message parameters
		byte[] cmdPayLoad;
		byte[] targetPayLoad;
		
		// parse and set the command payload
		cmdPayLoad = new byte[0];
		
		int loopNum = 0;
		int CDSUBCMD_RETURN;
		int reqStatus;
		CDSUBCMD_RETURN = 0x00;
		TaskManager.TaskStartRet r;
		reqStatus = 0x09;
		
		// construct the message string
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(CMD_DRIVEMANAGER,
				CDCMD_GetDriveFreeSpace, cmdPayLoad));

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		do {
			// send command
			r = this.sendCommand_helper(cmd, 0,
					respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					return 3;
				}
				reqStatus = 0x09;
				int len = respData.resData.length;
				// Byte 13 holds the payload length, so at least 14 bytes are needed.
				if (len > 13) {
					reqStatus = respData.resData[11];
					CDSUBCMD_RETURN = respData.resData[10];
					if (reqStatus == 0 && CDSUBCMD_RETURN == CMD_DRIVEMANAGER) {
						// payload: free space and used space strings separated by a zero byte
						int dataLen = (int)(respData.resData[13] & 0xff);
						// The one-byte length allows at most 255 payload bytes; a length beyond
						// the received bytes appends nothing.
						if (dataLen <= len - 14) {
							targetPayLoad = new byte[dataLen];
							System.arraycopy(respData.resData, 14, targetPayLoad, 0, dataLen);
							int i;
							// Finds the first zero byte; if there is none, i ends at dataLen and
							// the whole payload becomes the free space string.
							for (i = 0; i < dataLen; i++) {
								if (targetPayLoad[i] == (byte) 0x00) {
									break;
								}
							}
							byte[] b1 = new byte[i];
							System.arraycopy(targetPayLoad, 0, b1, 0, b1.length);
							// Example: payload "12", zero, "34" has dataLen 5, gives i = 2, free
							// space "12" and used space "34" of length 5 - 3 = 2.
							byte[] b2 = new byte[i < dataLen ? dataLen - (i + 1) : 0];
							if (i < dataLen) {
								System.arraycopy(targetPayLoad, i + 1, b2, 0,
										b2.length);
							}

							String aString = Common.getAsciiFromByte(b1);
							// Appends, so any earlier content in the caller's builders is kept.
							freeSpace.append(aString);
							aString = Common.getAsciiFromByte(b2);
							usedSpace.append(aString);
						}
					}
				}
			}
		} while (loopNum < IDT_Device.maxLoopNum
				&& (reqStatus != 0 || CDSUBCMD_RETURN != CMD_DRIVEMANAGER));

		int returnCode = this.returnACK(r, respData);
		isCommandRunning = false;
		return returnCode;
	}
	
	
	/**
	 * Get the directory listing of files in the specified directory
	 * 
	 * @param directoryName - The path of the directory from which a listing is
	 * desired. NULL is treated as a blank string.
	 * @param recursive - If true, the listing is requested recursively.
	 * @param onSD - If true get the directory listing from the SD device.
	 * If false get the directory listing from the internal drive.
	 * @param directory - The directory listing for the specified device
	 */
	public int device_listDirectory(String directoryName, boolean recursive, boolean onSD, StringBuilder directory) {

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (directory == null) {
			return 27392;
		}
		
		// static command definitions
		byte CMD_DRIVEMANAGER = (byte) 0x83;
		byte CDCMD_GetDirectoryListing = (byte) 0x22;
		byte CDSUBCMD_RETURN = (byte) 0x00;
		
		// message parameters
		byte[] cmdString;
		byte[] targetPayLoad;

		int loopNum = 0;
		TaskManager.TaskStartRet r;
		int reqStatus = 0x09;

		// A null name is sent as an empty path.
		if (directoryName == null)
		{
			directoryName = "";
		}

		// parse and set the command payload
		int cmdStringLen;
		cmdStringLen = onSD ? (int)(directoryName.length() + 10) : (int)(directoryName.length() + 5);
		cmdString = new byte[cmdStringLen];

		// ASCII '1' for recursive, ASCII '0' otherwise.
		cmdString[ 0 ] = (byte) (recursive ? 0x31 : 0x30);
		cmdString[ 1 ] = 0x30;
		cmdString[ 2 ] = 0x00;
		int idx = 3;

		if (onSD)
		{
			String sd = "SD://";
			char[] stringChar = sd.toCharArray();
			for (int k = 0; k < stringChar.length; k++) {
				cmdString[idx + k] = (byte) stringChar[k];
			}
			idx += stringChar.length;
			cmdString[idx++] = 0x00;
		}
		else
		{
			cmdString[idx++] = 0x00;
		}
		char[] stringChar = directoryName.toCharArray();
		if (stringChar.length > 0)	{
			for (int k = 0; k < stringChar.length; k++) {
				// Casting a char keeps only its low byte, so characters above 0xFF are not sent as
				// typed.
				cmdString[idx + k] = (byte) stringChar[k];
			}
			idx += stringChar.length;
		}
		cmdString[idx++] = 0x00;
		
		// construct the message string
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(CMD_DRIVEMANAGER, CDCMD_GetDirectoryListing, cmdString));

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		do {
			// send command
			r = this.sendCommand_helper(cmd, 0,
					respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					return 3;
				}
				reqStatus = 0x09;
				int len = respData.resData.length;
				// Bytes 12 and 13 hold the listing length, so at least 14 bytes are needed.
				if (len > 13) {
					reqStatus = respData.resData[11];
					CDSUBCMD_RETURN = respData.resData[10];
					if (reqStatus == 0 && CDSUBCMD_RETURN == CMD_DRIVEMANAGER) {
						// Big-endian length: bytes 0x01 and 0x02 give 258.
						int dataLen = (int)(respData.resData[12] & 0xff) << 8 | (int)(respData.resData[13] & 0xff);
						if (dataLen == 0)
						{
							// A zero-length listing appends this marker rather than nothing.
							directory.append("{EMPTY}");    //payload length == 0
						}
						else if (dataLen <= len - 14)
						{
							// Only reached when the whole listing was received; otherwise nothing
							// is appended.
							targetPayLoad = new byte[dataLen];
							System.arraycopy(respData.resData, 14, targetPayLoad, 0, dataLen);
							String str = Common.getAsciiFromByte(targetPayLoad);
							directory.append(str);
						}
					}
				}
			}
		} while (loopNum < IDT_Device.maxLoopNum
				&& (reqStatus != 0 || CDSUBCMD_RETURN != CMD_DRIVEMANAGER));
		
		int returnCode = this.returnACK(r, respData);
		isCommandRunning = false;
		return returnCode;
	}

	
	/**
	 * Create a directory.
	 * 
	 * @param directoryName - The path of the directory you want to create.
	 */
	public int device_createDirectory(String directoryName) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		// A null or empty name is refused here, unlike in device_listDirectory.
		if (directoryName == null || directoryName.length() == 0) {
			return 27392;
		}
		
		// static command definitions
		byte CMD_DRIVEMANAGER = (byte) 0x83;
		byte CDCMD_CreateDirectory = (byte) 0x25;
		
		// message parameters
		byte[] cmdString;
		
		int loopNum = 0;
		int CDSUBCMD_RETURN;
		int reqStatus;
		CDSUBCMD_RETURN = 0x00;
		TaskManager.TaskStartRet r;
		reqStatus = 0x09;
		
		// parse and set the command payload
		int cmdStringLen;
		// One byte per char plus a closing zero: "A" becomes 41 00.
		cmdStringLen = directoryName.length()+1;
		cmdString = new byte[cmdStringLen];
		
		char[] stringChar;
		int idx = 0;
		
		stringChar = directoryName.toCharArray();
		if (stringChar.length > 0) {
			for (int k = 0; k < stringChar.length; k++) {
				cmdString[k] = (byte) stringChar[k];
			}
			idx += stringChar.length;
		}
		cmdString[idx++] = 0x00;
		
		// construct the message string
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(CMD_DRIVEMANAGER,
				CDCMD_CreateDirectory, cmdString));
		
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		do {
			// send command
			r = this.sendCommand_helper(cmd, 0,
					respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					// The early codes are also stored in respData.statusCode before returning.
					respData.statusCode = 21;
					return respData.statusCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return respData.statusCode;
				}
				reqStatus = 0x09;
				int len = respData.resData.length;
				if (len > 11) {
					reqStatus = respData.resData[11];
					CDSUBCMD_RETURN = respData.resData[10];
					// A non-zero status is also written to respData.statusCode as 0x09 before
					// returnACK reads respData.
					if (reqStatus != 0)		{
						reqStatus = 0x09;    // device status - unknown
						respData.statusCode = 0x09;
					}
				}
			}
		} while (loopNum < IDT_Device.maxLoopNum
				&& (reqStatus != 0 || CDSUBCMD_RETURN != CMD_DRIVEMANAGER));

		int returnCode = this.returnACK(r, respData);
		isCommandRunning = false;
		return returnCode;
	}
	
	
	/**
	 * Delete the directory or directory tree.
	 * 
	 * @param directoryName - The path of the directory, either absolute
	 * or relative to the current directory, of the directory you want to remove.
	 */
	public int device_deleteDirectory(String directoryName) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (directoryName == null || directoryName.length() == 0) {
			return 27392;
		}
		
		// static command definitions
		byte CMD_DRIVEMANAGER = (byte) 0x83;
		byte CDCMD_DeleteDirectory = (byte) 0x26;
		
		// message parameters
		byte[] cmdString;
		
		int loopNum = 0;
		int CDSUBCMD_RETURN;
		int reqStatus;
		CDSUBCMD_RETURN = 0x00;
		TaskManager.TaskStartRet r;
		reqStatus = 0x09;
		
		// parse and set the command payload
		int cmdStringLen;
		// Same layout as in device_createDirectory: name bytes, then a zero.
		cmdStringLen = directoryName.length()+1;
		cmdString = new byte[cmdStringLen];
		
		char[] stringChar;
		int idx = 0;
		
		stringChar = directoryName.toCharArray();
		if (stringChar.length > 0) {
			for (int k = 0; k < stringChar.length; k++) {
				cmdString[k] = (byte) stringChar[k];
			}
			idx += stringChar.length;
		}
		cmdString[idx++] = 0x00;
		
		// construct the message string
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(CMD_DRIVEMANAGER,
				CDCMD_DeleteDirectory, cmdString));
		
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		do {
			// send command
			r = this.sendCommand_helper(cmd, 0,
					respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return respData.statusCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return respData.statusCode;
				}
				reqStatus = 0x09;
				int len = respData.resData.length;
				if (len > 11) {
					reqStatus = respData.resData[11];
					CDSUBCMD_RETURN = respData.resData[10];
					// As in device_createDirectory, respData.statusCode becomes 0x09 on any
					// non-zero status.
					if (reqStatus != 0)		{
						reqStatus = 0x09;    // device status - unknown
						respData.statusCode = 0x09;
					}
				}
			}
		} while (loopNum < IDT_Device.maxLoopNum
				&& (reqStatus != 0 || CDSUBCMD_RETURN != CMD_DRIVEMANAGER));
		
		int returnCode = this.returnACK(r, respData);
		isCommandRunning = false;
		return returnCode;
	}
	
	/**
	 * Delete the specified file.
	 * 
	 * @param fileName - The path of the file, either absolute
	 * or relative to the current directory, of the file that you want to delete.
	 */
	public int device_deleteFile(String fileName) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (fileName == null || fileName.length() == 0) {
			return 27392;
		}
		
		// static command definitions
		byte CMD_DRIVEMANAGER = (byte) 0x83;
		byte CDCMD_DeleteFile = (byte) 0x1F;
		
		// message parameters
		byte[] cmdString;
		
		int loopNum = 0;
		int CDSUBCMD_RETURN;
		int reqStatus;
		CDSUBCMD_RETURN = 0x00;
		TaskManager.TaskStartRet r;
		reqStatus = 0x09;
		
		// parse and set the command payload
		int cmdStringLen;
		// Same layout as in device_createDirectory: name bytes, then a zero.
		cmdStringLen = fileName.length()+1;
		cmdString = new byte[cmdStringLen];
		
		char[] stringChar;
		int idx = 0;
		
		stringChar = fileName.toCharArray();
		if (stringChar.length > 0) {
			for (int k = 0; k < stringChar.length; k++) {
				cmdString[k] = (byte) stringChar[k];
			}
			idx += stringChar.length;
		}
		cmdString[idx++] = 0x00;
		
		// construct the message string
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(CMD_DRIVEMANAGER,
				CDCMD_DeleteFile, cmdString));
		
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		do {
			// send command
			r = this.sendCommand_helper(cmd, 0,
					respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return respData.statusCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return respData.statusCode;
				}
				reqStatus = 0x09;
				int len = respData.resData.length;
				if (len > 11) {
					reqStatus = respData.resData[11];
					CDSUBCMD_RETURN = respData.resData[10];
					if (reqStatus != 0)		{
						reqStatus = 0x09;    // device status - unknown
						respData.statusCode = 0x09;
					}
				}
			}
		} while (loopNum < IDT_Device.maxLoopNum
				&& (reqStatus != 0 || CDSUBCMD_RETURN != CMD_DRIVEMANAGER));
		
		int returnCode = this.returnACK(r, respData);
		isCommandRunning = false;
		return returnCode;
	}


	/**
	 * Enhanced passthrough command for VP8800.
	 * 
	 * @param data - The data sent with the passthrough command
	 */
	public int device_enhancedPassthrough(byte[] data) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		// The caller's bytes are sent as the payload, so an empty array is refused.
		if (data == null || data.length == 0) {
			return 27392;
		}
		
		// static command definitions
		byte CMD_USBIO= (byte) 0x2c;
		byte CMD_USBIO_ENHANCEDPASSTHROUGH = (byte) 0x11;
		
		int loopNum = 0;
		int CMD_CommandRspStatus;
		int reqStatus;
		CMD_CommandRspStatus = 0x00;
		TaskManager.TaskStartRet r;
		reqStatus = 0x09;
		
		// construct the message string
		final String cmd = Common.getHexStringFromBytes(Common.grsiP2Command(CMD_USBIO, CMD_USBIO_ENHANCEDPASSTHROUGH, data));

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		do {
			// send command
			r = this.sendCommand_helper(cmd, 0, respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return respData.statusCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return respData.statusCode;
				}
				reqStatus = 0x09;
				int len = respData.resData.length;
				if (len > 11) {
					reqStatus = respData.resData[11];
					CMD_CommandRspStatus = respData.resData[10];
					if (reqStatus != 0) {
						reqStatus = 0x09;    // device status - unknown
						respData.statusCode = 0x09;
					}
				}
			}
		} while (loopNum < IDT_Device.maxLoopNum
				&& (reqStatus != 0 || CMD_CommandRspStatus != CMD_USBIO));

		// The loop ends early only with status 0 and byte 10 equal to 0x2c.
		int returnCode = this.returnACK(r, respData);
		isCommandRunning = false;
		return returnCode;
	}

}
