package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

/**
 * Reader command layer. Each public method validates in a fixed order: null respData, busy state,
 * reader selection, connection, then input. The result code is both stored in respData.statusCode
 * and returned.
 */
public class IDT_Device {
	private OnReceiverListener m_recListener;
	
	/**
	 * Number of send attempts made by the GRSI CRL loops in emv_setCRL.
	 */
	public static int maxLoopNum = 1;
	
	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	
	/**
	 * Must be true for any public command to run. The LED control clears it before a transaction
	 * and sets it again after.
	 */
	private boolean readyForNextCommand = true;
	
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
	//type of the connected reader
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Selects the extended tag list in emv_startTransaction_Augusta.
	 */
	public static boolean _isTTK = false;
	
	/**
		<p>Removes the key entry specified by the <i>byte[] data</i> from the CRL.</p>
		<p>Not supported for VP3300, UniPay I V, NEO2 and VP8800 readers.</p>
		@param	byte[] data	[Required] - The CRL entry to remove, 1 to 2032 bytes.
		@param	ResDataStruct respData	[Required] - This parameter stores the result status code and the response data.<br/>
		@return	The method returns an error_code, which is also stored in ResDataStruct.statusCode.
		@see ResDataStruct
	 */
	public int icc_removeCRLByRIDIndex(byte[] data, ResDataStruct respData) {
		// With no respData there is nowhere to store the status, so the code is only returned.
		if(respData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe){
			respData.statusCode = 29696;
			return 29696;
		}
		if (!isICCDeviceSelected()) {
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		// A null array counts as length 0 and is rejected. Accepted sizes are 1 to 2032 bytes.
		int dataLen = data == null ? 0 : data.length;
		if(data == null || dataLen < 1 || dataLen > 2032){
			respData.statusCode = 27392;
			return 27392;
		}
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// these readers do not support this command
			respData.statusCode = 20;
			return 20;
		}
		else {
			// Data is appended as hex after the fixed command prefix. For example, 2032 bytes add
			// 4064 hex characters.
			String r4sStr = "72468505" + Common.bytesToHex(data);
			TaskManager.TaskStartRet r = sendCommand_helper(r4sStr, 0, respData);
			isCommandRunning = false;
			respData.statusCode =  returnACK(r, respData);
			return respData.statusCode;
		}
	}
	
	/**
		<p>Places the key set in the data payload into the CRL.</p>
		<p>The CRL is an EMV Certificate Revocation List of Certificate Authority Public Keys.</p>
		<p>Not supported for UniPay readers.</p>
		@param	byte[] crlList	[Required] - The CRL data, at least 2 bytes.
		@param	ResDataStruct respData	[Required] - This parameter stores the result status code and the response data.<br/>
		@return	The method returns an error_code, which is also stored in ResDataStruct.statusCode.
		@see ResDataStruct
	 */
	public int emv_setCRL(byte[] crlList, ResDataStruct respData) {
		if(respData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if (!isICCDeviceSelected() 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			respData.statusCode = 20;
			return 20;
		}
		// At least two bytes are required. Unlike the other commands, this input check runs before
		// the connection check.
		if (crlList == null || crlList.length < 2){
			respData.statusCode = 27392;
			return 27392;
		}
		if (!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}

		// two length bytes, low byte first, followed by the CRL
		byte[] data = new byte[crlList.length+2];
		int crllen = crlList.length;
		// For these readers the stored length excludes two bytes of the list.
		if( (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
			  || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
			  || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
			  || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)	
				)
			crllen = crllen - 2; 
		
		data[0] = (byte) (crllen & 0xFF);
		data[1] = (byte) (crllen >> 8 & 0xFF);
		
		System.arraycopy(crlList, 0, data, 2, crlList.length);
		TaskManager.TaskStartRet r;
		int dataLen = data.length;
		if(dataLen < 1){
			respData.statusCode = 27392;
			return 27392;
		}
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			byte[] grsiCommand = null;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				// Only the audio-jack VP3300 and UniPay I V wait here before the GRSI send.
				waitForVivo();
			}
			int loopNum = 0;
			byte rt=9;
			int len;
			byte cmd=0;

			// VP8800 sends the bare crlList, with no length prefix. The other readers in this
			// group send the length-prefixed data array.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				//send the CRL as a GRSI command
				grsiCommand = Common.grsiP2Command((byte) 0x84, (byte) 0x04, crlList);

				// This is a do-while, so at least one send always happens, even when maxLoopNum is
				// 1 or less. It repeats only while attempts are below maxLoopNum and the reply is
				// not a zero status echoing command 0x84.
				do {
					String grsiCommandHex = Common.getHexStringFromBytes(grsiCommand);
					r = sendCommand_helper(grsiCommandHex, 0, respData);

					loopNum++;

					// When the send does not return SUCCESS, rt and cmd keep their earlier values.
					// On the first pass that is rt 9, so the loop can retry.
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						// A null response stops the retries at once with 21. A response of a
						// single zero byte stops them with 3.
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else {
							if (respData.resData.length == 1
									&& respData.resData[0] == '\0') {
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							}
							rt = 9;
							len = respData.resData.length;
							// Replies of 11 bytes or fewer leave rt at 9, which counts as a
							// failure for the loop test. Any nonzero byte 11 is folded to 9, so
							// only 0 means success.
							if (len > 11) {
								rt = respData.resData[11];
								cmd=respData.resData[10]; 
								if (rt != 0)
									rt = 9;
							}
						}
					}
				} while ((loopNum < IDT_Device.maxLoopNum)&&(rt != 0 || cmd!=(byte)0x84));

			} else {
				//send the length-prefixed CRL as a GRSI command
				grsiCommand = Common.grsiP2Command((byte) 0x60, (byte) 0x0E, data);

				do {
					String grsiCommandHex = Common.getHexStringFromBytes(grsiCommand);
					r = sendCommand_helper(grsiCommandHex, 0, respData);
					loopNum++;

					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else {
							if (respData.resData.length == 1
									&& respData.resData[0] == '\0') {
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							}
							rt = 9;
							len = respData.resData.length;
							if (len > 11) {
								rt = respData.resData[11];
								cmd=respData.resData[10];  
								if (rt != 0)
									rt = 9;
							}
						}
					}

					// The 100 ms pause is taken only when another attempt will follow. Neither the
					// last attempt nor a successful one waits.
					if (loopNum < IDT_Device.maxLoopNum&& !(rt == 0&&cmd ==(byte) 0x60)) {
						try {
							long sleepTime = 100;
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
					}
				} while ((loopNum < IDT_Device.maxLoopNum)&&(rt != 0 || cmd!=0x60));
			}
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			// BTPay sends the raw crlList without the length prefix. Every other reader outside
			// the group sends the prefixed data.
			r = sendCommand_helper("72468503" + Common.bytesToHex(crlList), 0, respData);
		} else {
			r = sendCommand_helper("72468503" + Common.bytesToHex(data), 0, respData);
		}
		
			
		// returnACK decides the final status from both the send result and the response. That
		// covers the GRSI paths, where the loop can end without a success.
		int ret = returnACK(r, respData);
		isCommandRunning = false;
		respData.statusCode = ret;
		
		return respData.statusCode;
	}
	
	/**
		<p>Gets the EncDec serial number.</p>
		<p>Not supported for VP3300, UniPay I V, NEO2 and VP8800 readers.</p>
		@param	ResDataStruct respData	[Required] - This parameter stores the result status code and the response data.<br/>
		@return	The method returns an error_code, which is also stored in ResDataStruct.statusCode.
		@see ResDataStruct
	 */
	public int icc_getInterfaceDeviceSerialNumber(ResDataStruct respData) {
		if(respData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if (!isICCDeviceSelected()) {
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// these readers do not support this command
			respData.statusCode = 20;
			return 20;
		}
		else {
			TaskManager.TaskStartRet r = sendCommand_helper("72468601", 0, respData);
			isCommandRunning = false;
			respData.statusCode = returnACK(r, respData);
			return respData.statusCode;
		}
	}

	/**
		<p>Sets the EncDec serial number.</p>
		<p>Not supported for VP3300, UniPay I V, NEO2 and VP8800 readers.</p>
		@param	byte[] data	[Required] - The serial number, 1 to 2032 bytes.
		@param	ResDataStruct respData	[Required] - This parameter stores the result status code and the response data.<br/>
		@return	The method returns an error_code, which is also stored in ResDataStruct.statusCode.
		@see ResDataStruct
	 */
	public int icc_setInterfaceDeviceSerialNumber(byte[] data, ResDataStruct respData){
		if(respData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if (!isICCDeviceSelected()) {
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		// Null data is treated as length 0, so it fails the 1 to 2032 byte check.
		int tmplen = 0;
		if(data != null){
			tmplen = data.length;
		}
		if(tmplen < 1 || tmplen > 2032){
			respData.statusCode = 27392;
			return 27392;
		}
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// these readers do not support this command
			respData.statusCode = 20;
			return 20;
		}
		else {
			TaskManager.TaskStartRet r = sendCommand_helper("72468603" + Common.bytesToHex(data),  0, respData);
			isCommandRunning = false;
			respData.statusCode = returnACK(r, respData);
			return respData.statusCode;
		}
	}
	
	/**
		<p>Gets the Terminal ID assigned to the EncDec.</p>
		<p>Not supported for VP3300, UniPay I V, NEO2 and VP8800 readers.</p>
		@param	ResDataStruct respData	[Required] - This parameter stores the result status code and the response data.<br/>
		@return	The method returns an error_code, which is also stored in ResDataStruct.statusCode.
		@see ResDataStruct
	 */
	public int icc_getTerminalId(ResDataStruct respData) {
		if(respData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if (!isICCDeviceSelected()) {
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// these readers do not support this command
			respData.statusCode = 20;
			return 20;
		}
		else {
			TaskManager.TaskStartRet r = sendCommand_helper("72468701", 0, respData);
			isCommandRunning = false;
			respData.statusCode = returnACK(r, respData);
			return respData.statusCode;
		}
	}

	/**
		<p>Sets the Terminal ID assigned to the EncDec.</p>
		<p>Not supported for VP3300, UniPay I V, NEO2 and VP8800 readers.</p>
		@param	byte[] data	[Required] - Terminal Identification Number, 1 to 2032 bytes.<br/>
		@param	ResDataStruct respData	[Required] - This parameter stores the result status code and the response data.<br/>
		@return	The method returns an error_code, which is also stored in ResDataStruct.statusCode.
		@see ResDataStruct
	 */
	public int icc_setTerminalId(byte[] data, ResDataStruct respData) {
		if(respData == null)
			return 27392;
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
		if (!isICCDeviceSelected()) {
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		int tmplen = 0;
		if(data != null){
			tmplen = data.length;
		}
		if(tmplen < 1 || tmplen > 2032){
			respData.statusCode = 27392;
			return 27392;
		}
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// these readers do not support this command
			respData.statusCode = 20;
			return 20;
		}
		else {
			TaskManager.TaskStartRet r = sendCommand_helper("72468703" + Common.bytesToHex(data), 0, respData);
			isCommandRunning = false;
			respData.statusCode = returnACK(r, respData);
			return respData.statusCode;
		}
	}
	

	private boolean emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE transactionStage, int timeout) {
		ResDataStruct respData = new ResDataStruct();
		ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
		TaskManager.TaskStartRet r;
		String ledCmd;
		int ret = 9;
		long sleepTime = 100;
		
		runLEDControl = true;
		// Starting as seated means the removal loops run at least one status query, rather than
		// exiting on the default value.
		iccStatus.cardSeated = true; // first time, avoid quitting before getting actual value back
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e1) {
		}
		// The middle stage skips this first query, so its loop below always polls at least once
		// unless runEMVTransaction is already set.
		if(transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION)
		{
			ret = icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);
		}
					
		if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION) {
			// Cleared here and set back to true only by the EMV_AFTER_TRANSACTION stage. Until
			// then every public command above returns 29696.
			readyForNextCommand = false;
			if(ret == 0) {
				if (!iccStatus.cardSeated) {
					ledCmd = "7246200201F4";
					r = sendCommand_helper(ledCmd, 5, respData);
				} else {
					ledCmd = "724620010000";
					r = sendCommand_helper(ledCmd, 5, respData);
				}
			} else {
				ledCmd = "724620010000";
				r = sendCommand_helper(ledCmd, 5, respData);
			}			
		} else if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION) {
			if(ret == 0 && iccStatus.cardSeated)
			{
				 ledCmd = "7246200201F4";
				 r = sendCommand_helper(ledCmd, 5, respData);
			}
			// wait for card removal
			while (iccStatus.cardSeated)
			{
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
				ret = icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);
			}
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e1) {
			}				
			 ledCmd = "7246200001F4";
			 r = sendCommand_helper(ledCmd, 5, respData);
			readyForNextCommand = true;
		} else {
			// wait for card removal unless an EMV transaction is running
			while (iccStatus.cardSeated && (!runEMVTransaction)) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
				ret = icc_getICCReaderStatus_LEDControl(iccStatus, transactionStage);
			}
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e1) {
			}				
			if(!runEMVTransaction)
			{
				 ledCmd = "7246200001F4";
				 r = sendCommand_helper(ledCmd, 5, respData);
			}
		}
		
		runLEDControl = false;
		// Always returns true, so the early-exit branch in emv_startTransaction_Augusta is never
		// taken.
		return true;
	}
	
	static boolean _82Found = false;
	
	/**
	 * Returns the same instance it was given. A null emvData throws when its tags are read.
	 */
	public static IDTEMVData checkCID82(IDTEMVData emvData) {
		Map<String, byte[]> unencryptedTags;
		unencryptedTags = emvData.unencryptedTags;
		return emvData;
	}
	
	private void emv_startTransaction_Augusta(String fallback, byte[] baTimeout, String tagsString, int timeout) {
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		
		IDTEMVData emvData = new IDTEMVData();
		
		if(!emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION, timeout))
		{
			isCommandRunning = false;
			return;
		}
		
		String additionalStrings = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
		// the extra tags are requested only for TTK
		if(_isTTK)
			additionalStrings = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
		else
			additionalStrings = "";
		
		// The timeout bytes are appended twice, right after the fallback string and before the
		// requested tags.
		String r4sStr = "72460501" + fallback + Common.bytesToHex(baTimeout)+ Common.bytesToHex(baTimeout) +tagsString +additionalStrings;
		
		r = sendCommand_helper(r4sStr, timeout, respData);
		
		 // Each failure exit follows the same order. It reports to the listener, runs the
		 // after-transaction LED stage (which blocks until the card is removed), and only then
		 // clears isCommandRunning.
		 if( respData.resData == null || (respData.resData.length == 0 )) {
			emvData.result = 20517;
			
			m_recListener.emvTransactionData(checkBypassCompletion(emvData));
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			isCommandRunning = false;
			return;
		 }
		 
		byte[] tmp2 = respData.resData;

		// Response length is tested before the send result. A short reply therefore yields 20517
		// through these branches whether or not the send itself succeeded.
		if (respData.resData.length == 9  &&  tmp2[3] == (byte)0x15) {
			emvData.result = 20517;
			m_recListener.emvTransactionData(checkBypassCompletion(emvData));
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			isCommandRunning = false;
			return;
		}
		else if (respData.resData.length == 3  &&  tmp2[0] == (byte)0x15) {
			emvData.result = 20517;
			m_recListener.emvTransactionData(checkBypassCompletion(emvData));
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			isCommandRunning = false;
			return;
		} else if(respData.resData.length == 2){			
			emvData.result = 20517;
			m_recListener.emvTransactionData(checkBypassCompletion(emvData));
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			isCommandRunning = false;
			return;
		} else if (r != TaskManager.TaskStartRet.SUCCESS){
			emvData.result = 20517;
			m_recListener.emvTransactionData(checkBypassCompletion(emvData));
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			isCommandRunning = false;
			return;
		}
		else if (respData.resData.length > 2 && (respData.resData[0] == 0x15) && (respData.resData[1] == (byte) 0x81)
				&& respData.resData[2] == 0) {
			emvData.result = 8;
			m_recListener.emvTransactionData(checkBypassCompletion(emvData));
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			isCommandRunning = false;
			return;
		}

		// On this path isCommandRunning is not cleared here. The flag is left as it is for
		// emv_secondResponse.
		emv_secondResponse(timeout, 1, null);
	}																								
}
