package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * Each command method checks in a fixed order. It returns 29696 while readyForNextCommand is
 * false, 1 when no device is connected and 20 for unsupported devices, and sends nothing in those
 * cases. Otherwise it returns the code from returnACK.
 */
public class IDT_Device {
	/**
	 * While false, every command method here returns 29696 without sending anything.
	 */
	private boolean readyForNextCommand                         = true;
	public  static boolean isCommandRunning						= false;
	
	/**
	 * All device-type gates compare against this field. It starts as DEVICE_UNIMAG, which none of
	 * the Augusta-only commands accept.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	
	/**
	 * This convenient method sends the "Get KSN" command to the device
	 * 
	 * @param resKSN     : When the command is successful, resKSN.resData contains 10-byte KSN data in response to the "Get KSN" command
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 1 if no device is connected,
	 *         20 if the connected device does not support the command, 7 if the response does not hold a 10-byte KSN,
	 *         otherwise the error code of the response
	 */
	public int icc_getAPDU_KSN(ResDataStruct resKSN) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		// Tested after the connection check, so a disconnected device always yields 1 before its
		// support is considered.
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper("724662", 0, respData);

		int ec = returnACK(r, respData);
		if (ec == 0) {
			byte[] buff = respData.resData;
			int len = respData.resData.length;
			// resKSN.resData is replaced before the length check, so when 7 is returned the caller
			// holds ten zero bytes rather than its old data.
			resKSN.resData = new byte[10];

			// The KSN lies between a 4-byte header and a 3-byte trailer
			if (len - 7 != 10) {
				return 7;
			}
			// Example: a 17-byte reply (4 header + 10 KSN + 3 trailer) copies bytes 4 to 13 into
			// resKSN.resData indices 0 to 9.
			for (int i = 4; i < len - 3; i++) {
				resKSN.resData[i - 4] = buff[i];
			}
		}
		return ec;
	}
	
	
	/**
	 * This convenient method sends the "Get KSN" command to the device
	 * 
	 * @param KeyNameIndex     : Key Name Index sent with the command
	 * @param KeySlot     	 : Contains the DUKPT slot number
	 * @param resKSN         : 	When the command is successful,\n
	 * 							resKSN.resData contains 10-byte KSN data in response to the "Get KSN" command
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 1 if no device is connected,
	 *         20 if the connected device does not support the command, otherwise the error code of the response
	 */
	public int icc_getAPDU_KSN(byte KeyNameIndex,byte[] KeySlot,ResDataStruct resKSN) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		byte dataLength[] = new byte[2];
		// The 16-bit length is written low byte first and counts the key name index byte and the
		// two length bytes as well as the slot. Example: a 2-byte KeySlot gives 5, which is sent
		// as 05 00. Lengths above 65535 keep only their low 16 bits.
		dataLength[0] = (byte) ((3+KeySlot.length) & 0xFF);
		dataLength[1] = (byte) ((3+KeySlot.length) >> 8 & 0xFF);
		
		byte dataLen[] = new byte[2];
		dataLen[0] = (byte) (KeySlot.length & 0xFF);
		dataLen[1] = (byte) (KeySlot.length >> 8 & 0xFF);
		
		StringBuilder commandBuilder = new StringBuilder();
		commandBuilder.append("78463E");
		commandBuilder.append(Common.getHexStringFromBytes(dataLength));
		// String.format renders a negative byte as its unsigned value, so the index always becomes
		// two hex digits, for example -1 becomes FF.
		commandBuilder.append(String.format("%02X", KeyNameIndex));
		commandBuilder.append(Common.getHexStringFromBytes(dataLen));
		commandBuilder.append(Common.getHexStringFromBytes(KeySlot));
		commandBuilder.toString();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper(commandBuilder.toString(), 0, respData);
		int ec = returnACK(r, respData);
		if (ec == 0) {
	     	byte[] buff = respData.resData;
	     	int len = respData.resData.length;
	     	resKSN.resData = new byte[10];
	     	// The KSN is taken from bytes 9 to 18 of the response, so a successful reply shorter
	     	// than 19 bytes makes arraycopy throw IndexOutOfBoundsException.
	     	System.arraycopy(buff, 9, resKSN.resData, 0, 10);
	     }
		return ec;
	}
	
	/**
	 * This convenient method sends the "Set Key Type For ICC DUKPT" command to the device
	 * 
	 * @param encryption     : Key type: 0 sends key type 00, any other value sends key type 01
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 20 if the connected device
	 *         does not support the command, 1 if no device is connected, otherwise the error code of the response
	 */
	public int icc_setKeyTypeForICCDUKPT(byte encryption) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		// Here the device type is checked before the connection, so a disconnected non-Augusta
		// device returns 20 rather than 1. The same order is used by the other Augusta-only
		// setters and getters below.
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		String Cmd_APDU;
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		// Only 0 selects key type 00; every other value, negative ones included, selects 01.
		if(encryption == 0){
			Cmd_APDU = "785301020100";
		} else {
			Cmd_APDU = "785301020101";
		}
		
        r = sendCommand_helper(Cmd_APDU, 0, respData);
			
		return returnACK(r, respData);
	}
	
	/**
	 * This convenient method sends the "Get Key Type For ICC DUKPT" command to the device
	 * 
	 * @param respData     : On success respData.keyType receives the key type
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 20 if the connected device
	 *         does not support the command, 1 if no device is connected, otherwise the error code of the response
	 */
	public int icc_getKeyTypeForICCDUKPT(ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		int returnCode;
		TaskManager.TaskStartRet r;

		r = sendCommand_helper("78520102", 0, respData);
		returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		// convertIDG runs whatever the return code is. The key type is read from byte 4 only on
		// success, after that call, so a successful reply must hold at least 5 bytes.
		convertIDG(respData, 0);
		
		if (returnCode == 0) {
			respData.keyType = respData.resData[4];
		}
		return returnCode;
	}
	
	/**
	 * This convenient method sends the "Set Key Format For ICC DUKPT" command to the device
	 * 
	 * @param encryption     : Key Format: 0 sends key format 00, any other value sends key format 01
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 20 if the connected device
	 *         does not support the command, 1 if no device is connected, otherwise the error code of the response
	 */
	public int icc_setKeyFormatForICCDUKPT(byte encryption) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		String Cmd_APDU;
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		if(encryption == 0){
			Cmd_APDU = "785301030100";
		} else {
			Cmd_APDU = "785301030101";
		}
		
        r = sendCommand_helper(Cmd_APDU, 0, respData);
			
		return returnACK(r, respData);
	}
	
	/**
	 * This convenient method sends the "Get Key Format For ICC DUKPT" command to the device
	 * 
	 * @param respData     : On success respData.encryptionOption receives the key format
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 20 if the connected device
	 *         does not support the command, 1 if no device is connected, otherwise the error code of the response
	 */
	public int icc_getKeyFormatForICCDUKPT(ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		int returnCode;
		TaskManager.TaskStartRet r;

		r = sendCommand_helper("78520103", 0, respData);
		returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		
		if (returnCode == 0) {
			// Same rule as the key type getter: the format byte is read from resData[4] after
			// convertIDG, and only when the return code is 0.
			respData.encryptionOption = respData.resData[4];
		}
		return returnCode;
	}
		
	/**
	 * This convenient method sends the "Enable Card functionality" command to the device
	 * 
	 * @param withNotification	: choose whether or not with notification
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 20 if the connected device
	 *         does not support the command, 1 if no device is connected, otherwise the error code of the response
	 */
	public int icc_enable(boolean withNotification) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		if(withNotification){
			// Enable and disable differ only in the final byte: 32 with notification, 31 without,
			// and 30 in icc_disable.
			r = sendCommand_helper("725301110132", 0, respData);
		}else{
			r = sendCommand_helper("725301110131", 0, respData);
		}
		return returnACK(r, respData);
	}
				
	/**
	 * This convenient method sends the "Disable Card functionality" command to the device
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 20 if the connected device
	 *         does not support the command, 1 if no device is connected, otherwise the error code of the response
	 */
	public int icc_disable() {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		r = sendCommand_helper("725301110130", 0, respData);
		
		return returnACK(r, respData);
	}
	
	/**
	 * This convenient method sends the "Get Function Status" command to the device
	 * 
	 * @param respData     : 	On success respData.functionStatus receives the status byte
	 * @return 0 on success, 29696 if a previous command has not finished, 20 if the connected device
	 *         does not support the command, 1 if no device is connected, otherwise the error code of the response
	 */
	public int icc_getFunctionStatus(ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		TaskManager.TaskStartRet r;
		int returnCode;

		r = sendCommand_helper("72520111", 0, respData);
		returnCode = returnACK(r, respData);
		
		respData.statusCode = returnCode;
		convertIDG(respData, 0);		
	
		if (returnCode == 0) {
			respData.functionStatus = respData.resData[4];
		}
		return returnCode;
	}
		
	/**
	 * This convenient method sends the "Enable Notification" command to the device
	 * 
	 * @param enableNotifyICCStatus : select whether or not to enable notification upon detecting the IC cards
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 1 if no device is connected,
	 *         20 if the connected device does not support the command, otherwise the error code of the response
	 */
	public int icc_enableNotification(boolean enableNotifyICCStatus) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (!device_isConnected()) {
			return 1;
		}

		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB  || connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();	
		TaskManager.TaskStartRet r;
		byte[] _enableNotifyICCStatus = new byte[1];

		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ){
			if(enableNotifyICCStatus){
				_enableNotifyICCStatus[0] = 0x01;
			}else{
				_enableNotifyICCStatus[0] = 0x00;
			}
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				waitForVivo();
			}
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)20, (byte)01, _enableNotifyICCStatus)), 0, respData);
		} else {
			// On this path turning notification off sends 0xFF, not 0x00.
			if(enableNotifyICCStatus){
				_enableNotifyICCStatus[0] = 0x01;
			}else{
				_enableNotifyICCStatus[0] = (byte) 0xff;
			}
			respData = new ResDataStruct();
			r = sendCommand_helper("7253011001" + Common.getHexStringFromBytes(_enableNotifyICCStatus), 0, respData);
		} 
		return returnACK(r, respData);
	}
	
	/**
	 * This convenient method sends the
	 * "ICC Interface: Smart Card Set Default" command to the device
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 20 if no ICC device is selected,
	 *         1 if no device is connected, otherwise the error code of the response
	 */
	public int icc_defaultSetting() {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (!isICCDeviceSelected()) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper("725300", 0, respData);
		return returnACK(r, respData);
	}

	/**
	 * This convenient method sends the "ICC Interface: Smart Card Review All
	 * Setting" command to the device. The information of the device's ICC interface
	 * settings will be stored in "iccSetting" on return.
	 * 
	 * @param iccSetting	: On success receives the response data and the settings read from it:
	 *   				  	  mainCardTypeOption, timeout, readingCharacteristics, prePANIDLen,
	 *  				  	  postPANIDLen, maskCharWithASCII, maskCharWithBCD and CTL2Interval
	 * 
	 * @return 0 on success, 29696 if a previous command has not finished, 1 if no device is connected,
	 *         20 if the connected device does not support the command, otherwise the error code of the response
	 */
	public int icc_reviewAllSetting(ICCSettingStruct iccSetting) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (!device_isConnected()) {
			return 1;
		}
		
		// This exclusion list is wider than the one for the KSN and notification commands: the
		// BTPay variants are also refused.
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VENDI ) {
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper("725200", 0, respData);
		int ec = returnACK(r, respData);

		// Offsets run from byte 4 in steps of three (4, 7, 10, 13), then 14, 17, 20 and 23, so a
		// successful reply must hold at least 24 bytes.
		convertIDG(respData, 0);
		
		if (ec == 0) {
			// The response is copied so that iccSetting keeps its own array, independent of the
			// local respData.
			iccSetting.resData = new byte[respData.resData.length];
			System.arraycopy(respData.resData, 0, iccSetting.resData, 0, respData.resData.length);
			iccSetting.mainCardTypeOption						= iccSetting.resData[4];
			iccSetting.timeout									= iccSetting.resData[7];
			iccSetting.readingCharacteristics					= iccSetting.resData[10];
			iccSetting.prePANIDLen								= iccSetting.resData[13];
			iccSetting.postPANIDLen								= iccSetting.resData[14];
			iccSetting.maskCharWithASCII						= iccSetting.resData[17];
			iccSetting.maskCharWithBCD							= iccSetting.resData[20];
			iccSetting.CTL2Interval								= iccSetting.resData[23];
		}

		return ec;
	}

	/**
	 * This convenient method retrieves the application data of an AID from the device.
	 * 
	 * @param aid : application identifier as a hex string.
	 *
	 * @param respData : receives the response of the device
	 *
	 * @return 0 on success, 29696 if a previous command has not finished, 1 if no device is connected,
	 *         27392 if the AID is empty, 21 if the reply holds no data, 3 if the reply is a single zero byte,
	 *         20 if the connected device does not support the command, otherwise the error code of the response
	 */
	public int ctls_retrieveApplicationData(String aid, ResDataStruct respData) {
		return emv_retrieveApplicationData(aid, respData);
	}

	/**
	 * This convenient method retrieves the application data of an AID from the device.
	 * 
	 * @param aid : application identifier as a hex string.
	 *
	 * @param respData : receives the response of the device
	 *
	 * @return 0 on success, 29696 if a previous command has not finished, 1 if no device is connected,
	 *         27392 if the AID is empty, 21 if the reply holds no data, 3 if the reply is a single zero byte,
	 *         20 if the connected device does not support the command, otherwise the error code of the response
	 */
	public int emv_retrieveApplicationData(String aid, ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		// && binds tighter than ||, so Kiosk III and Vendi pass this test even when no ICC device
		// is selected, while UniPay and UniPay USB are refused unless they are one of those two.
		if (isICCDeviceSelected() && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {

			// The connection is checked only after the device type passes, so an unsupported
			// device that is also disconnected yields 20, not 1.
			if (!device_isConnected()) {
				return 1;
			}
			
			byte[] theAid = Common.getBytesFromHexString(aid);
			int dataLen = theAid.length;
	        if (dataLen < 1){
	        	return 27392;
	        }

	        TaskManager.TaskStartRet r = null;
	        int cmd = 0;
	        // rt starts at 9, meaning "not acknowledged". Only a reply longer than 11 bytes whose
	        // byte 11 is 0 and whose byte 10 echoes the command ends the loop early. loopNum <= 2
	        // allows at most three sends. After the third attempt the last r and respData fall
	        // through to returnACK unchanged.
	        int rt = 9;
	        int loopNum = 0;
	        
	        // GRSI commands are retried up to three times until the reply echoes the command with status 0
	        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
	        	if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V){
	        		waitForVivo();
	        	}
	        	do{
	        		// 0x60 is the 96 that the loop condition expects to see echoed in byte 10.
	        		r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x1, theAid)), 0, respData);
	        		if(r == TaskManager.TaskStartRet.SUCCESS){
	        			// These two returns skip returnACK, so respData.statusCode is left unset
	        			// on these paths.
	        			if(respData.resData == null){
	            			return 21;
	        			}
		        		if(respData.resData.length == 1 && respData.resData[0] == 0){
		        			return 3;
		        		}
		        		rt = 9;
		        		int len = respData.resData.length;
		        		if (len > 11) {
		        		    // Any nonzero status is folded into 9, so only status 0 can stop the
		        		    // retries. A reply of 11 bytes or fewer, or a send that does not
		        		    // return SUCCESS, keeps rt and cmd from the previous pass and causes
		        		    // another send.
		        		    rt = respData.resData[11];
		        		    cmd = respData.resData[10];
		        			if (rt != 0) {
		        				rt = 9;
		        			}
		        		}
	        		}
	        		loopNum++;
	        	}while(loopNum <= 2 && (rt != 0 || cmd != 96));
	        } else if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI ) {
	        	// isCommandRunning is static, so it is shared by every IDT_Device instance. Each
	        	// early return in this loop clears it, and the normal path clears it after
	        	// returnACK.
	        	isCommandRunning = true;
		    	do{
		    		r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x05, theAid)), 0, respData);
		    		if(r == TaskManager.TaskStartRet.SUCCESS){
		    			if(respData.resData == null){
				    		isCommandRunning = false;
		        			return 21;
		    			}
		        		if(respData.resData.length == 1 && respData.resData[0] == 0){
		        			isCommandRunning = false;
		        			return 3;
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
		    		loopNum++;
		    	}while(loopNum <= 2 && (rt != 0 || cmd != 0x03));

			} else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA ) {
				byte[] Aid = new byte[theAid.length + 2];
				// Augusta and MiniSmart II take a two-byte little-endian length before the AID.
				// Other devices take one length byte, which wraps for AIDs over 255 bytes.
				// Example: a 7-byte AID is prefixed with 07 00 here and with 07 below.
				Aid[0] = (byte) (theAid.length & 0xFF);
				Aid[1] = (byte) (theAid.length >> 8 & 0xFF);
				System.arraycopy(theAid, 0, Aid, 2, theAid.length);
				r = sendCommand_helper("7246" + "0101" + Common.bytesToHex(Aid), 0, respData);
			} else {
				byte[] Aid = new byte[theAid.length + 1];
				Aid[0] = (byte) (theAid.length);
				System.arraycopy(theAid, 0, Aid, 1, theAid.length);
				r = sendCommand_helper("7246" + "8101" + Common.bytesToHex(Aid), 0, respData);
			}
			
			int returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
			// Kiosk III and Vendi pass 0 to convertIDG. Every other device passes 2.
			if(connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI ){
				convertIDG(respData, 0);
			} else {
				convertIDG(respData, 2);
			}
			// This clears isCommandRunning even for devices whose branch never set it.
			isCommandRunning = false;
			return returnCode;
		}
		
		return 20;

	}

	/**
	 * This convenient method sends the remove application command to the device.
	 * Remove Application Data will remove the AID 
	 * 
	 * @param aidFile : application identifier as a hex string.
	 *
	 * @param respData : receives the response of the device
	 *
	 * @return 0 on success, 29696 if a previous command has not finished, 1 if no device is connected,
	 *         27392 if the AID is empty, 21 if the reply holds no data, 3 if the reply is a single zero byte,
	 *         20 if the connected device does not support the command, otherwise the error code of the response
	 */
	public int ctls_removeApplicationData(String aidFile, ResDataStruct respData) {
		return emv_removeApplicationData(aidFile, respData);
	}

	/**
	 * This convenient method sends the remove application command to the device.
	 * Remove Application Data will remove the AID 
	 * 
	 * @param aidFile : application identifier as a hex string.
	 *
	 * @param respData : receives the response of the device
	 *
	 * @return 0 on success, 29696 if a previous command has not finished, 1 if no device is connected,
	 *         27392 if the AID is empty, 21 if the reply holds no data, 3 if the reply is a single zero byte,
	 *         20 if the connected device does not support the command, otherwise the error code of the response
	 */
	public int emv_removeApplicationData(String aidFile, ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		
		if (isICCDeviceSelected() && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {
			if (!device_isConnected()) {
				return 1;
			}
			
			
			// Kiosk III and Vendi take the AID wrapped in a 9F06 tag
			byte[] theAid;
			// Example: a 7-byte AID becomes 10 bytes: 9F 06 07 followed by the AID. The length
			// byte is a plain cast, so AIDs over 255 bytes wrap.
			if(connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI ){
				// The flag is set before the length check, but the tag wrapping guarantees at
				// least 3 bytes, so the 27392 return cannot leave it set.
				isCommandRunning = true;
				byte[] tmp	= Common.getBytesFromHexString(aidFile);
				theAid		= new byte[tmp.length + 3];
				theAid[0] 	= (byte)0x9F;
				theAid[1]	= (byte)0x06;
				theAid[2] 	= (byte)tmp.length;
				System.arraycopy(tmp, 0, theAid, 3, tmp.length);
			} else {
				theAid = Common.getBytesFromHexString(aidFile);
			}
			// For Kiosk III and Vendi the tag wrapping makes theAid at least 3 bytes long, so
			// 27392 can only be returned for the other devices.
			int dataLen = theAid.length;
			if (dataLen < 1)
				return 27392;
			
			TaskManager.TaskStartRet r = null;
	        int cmd = 0;
	        int rt = 9;
	        
	        // GRSI commands are retried up to three times until the reply echoes the command with status 0
	        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
	        	if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V){
	        		waitForVivo();
	        	}
	        	int loopNum = 0;
	        	do{
					// Command 96 (0x60) with sub-command 2 removes the AID; retrieve uses
					// sub-command 1. The loop stops on an echo of 96 with status 0, or after three
					// sends.
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)2, theAid)), 0, respData);
					if(r == TaskManager.TaskStartRet.SUCCESS){
						if(respData.resData == null){
							return 21;
						}
						if(respData.resData.length == 1 && respData.resData[0] == 0){
							return 3;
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
					loopNum++;
	        	}while(loopNum<=2 && (rt != 0 || cmd != 96));
	        } else if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI ) {
				int loopNum = 0;

		    	do{
		    		// Kiosk III and Vendi remove with 0x04 0x04, and the echo check below expects
		    		// 0x04 in byte 10.
		    		r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x04, theAid)), 0, respData);
		    		if(r == TaskManager.TaskStartRet.SUCCESS){
		    			if(respData.resData == null){
				    		isCommandRunning = false;
		        			return 21;
		    			}
		        		if(respData.resData.length == 1 && respData.resData[0] == 0){
		        			isCommandRunning = false;
		        			return 3;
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
					loopNum++;
		    	}while(loopNum<=2 && (rt != 0 || cmd != 0x04));

			} else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA ) {
				byte[] Aid = new byte[theAid.length + 2];
				Aid[0] = (byte) (theAid.length & 0xFF);
				Aid[1] = (byte) (theAid.length >> 8 & 0xFF);
				System.arraycopy(theAid, 0, Aid, 2, theAid.length);
				r = sendCommand_helper("7246" + "0102" + Common.bytesToHex(Aid), 0, respData);
			} else {
				byte[] Aid = new byte[theAid.length + 1];
				Aid[0] = (byte) (theAid.length);
				System.arraycopy(theAid, 0, Aid, 1, theAid.length);
				r = sendCommand_helper("7246" + "8102" + Common.bytesToHex(Aid), 0, respData);
			}
			
			// Unlike the retrieve path, the response is not passed through convertIDG here.
			int returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
			isCommandRunning = false;
			return returnCode;
		}
		
		return 20;
	}
	
}
