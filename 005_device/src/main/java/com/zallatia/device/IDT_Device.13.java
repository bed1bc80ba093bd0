/*
 * Command methods for DUKPT key settings, ICC reader control and contactless application data, all
 * following one sequence. Each checks the readiness flags, checks that connectedDevice is a model
 * the command accepts and that device_isConnected() holds, and raises isCommandRunning. It then
 * calls waitForNotification, sends a fixed or assembled command through sendCommand_helper, and
 * turns the result into a code with returnACK. Getters then run convertIDG on the response and
 * read fixed offsets into the caller's struct, storing the code in statusCode as well as returning
 * it. The static fields are shared by every instance, so connectedDevice, readyForCardSwipe and
 * maxLoopNum affect all instances at once.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

/*
 * ICC and contactless card command methods. Each checks the reader state and the
 * connected device type, sends a command, and copies the response data into the
 * caller's structures.
 */
public class IDT_Device{
	/**
	 * Upper bound on how many requests ctls_retrieveApplicationData sends. With the initial value
	 * 1, each polling do-while body runs once, because loopNum is already 1 when the loop
	 * condition is first tested.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked together with readyForCardSwipe before any work in every command method. If either
	 * is false, the method returns 29696 without contacting the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Records the notification choice last sent by icc_enable (its argument) or icc_disable
	 * (false).
	 */
	public static boolean isNotificationOn = true;
	
	/**
	 * Raised just before waitForNotification and cleared on each return path after that point,
	 * including the early returns inside the polling loops.
	 */
	public static boolean isCommandRunning = false;
	
	public static boolean readyForCardSwipe=true;
	
	/**
	 * Model every command compares against to decide whether it applies. With this initial value,
	 * methods that accept only a list of named models return 20 until it holds one of them.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * For Augusta reader. Sends the APDU KSN command for the given key name index and
     * key slot, and copies 10 bytes of the response into resKSN.resData.
     * <p/>
     *
     * @param KeyNameIndex Key name index.
     * @param KeySlot Key slot, at most 2 bytes.
     * @param resKSN the response parameters.
     * @return int Error code. <b>0</b> indicates the command succeeded.
     * Otherwise fails.
     */
    public int icc_getAPDU_KSN(byte KeyNameIndex, byte[] KeySlot, ResDataStruct resKSN) {
        // A null result holder can only be reported through the return value, since there is no
        // statusCode to write into.
        if (resKSN == null) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe)
        {
        	resKSN.statusCode = 29696;
        	return resKSN.statusCode;
        }
        else {
        	// Here the connection is tested before the model, the reverse of the setters below. A
        	// disconnected reader of another model therefore gets 1 here but 20 from
        	// icc_setKeyTypeForICCDUKPT.
        	if(!device_isConnected())
        	{
        		resKSN.statusCode = 1;
				return resKSN.statusCode;
        	}
			
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				resKSN.statusCode = 20;
				return resKSN.statusCode;
			}
    		
        	// KeySlot may be null or hold 0 to 2 bytes. A null slot is replaced by an empty array
        	// so the length arithmetic below works, giving a dataLength of 3.
        	if(KeySlot != null && KeySlot.length > 2)
        	{
        		resKSN.statusCode = 4;
        		return resKSN.statusCode;
        	}
			
        	if(KeySlot == null)
        	{
        		KeySlot = new byte[0];
        	}
			
            isCommandRunning = true;

        	waitForNotification();

			// The payload is 1 byte of KeyNameIndex, a 2-byte slot length and the slot bytes. For
			// a 2-byte slot, dataLength is 5 and dataLen becomes {0x05, 0x00}, low byte first, as
			// does keySlotLen with {0x02, 0x00}.
			int dataLength = 3 + KeySlot.length;
			byte[] dataLen = {(byte) (dataLength & 0xFF), (byte) ((dataLength >> 8) & 0xFF)};
			byte[] keySlotLen = {(byte) (KeySlot.length & 0xFF), (byte) ((KeySlot.length >> 8) & 0xFF)};
			// %02X applied to a byte prints negative values as two unsigned hex digits.
			// KeyNameIndex 0x01 gives "01" and (byte)0xFF gives "FF", placed between the two
			// length fields.
			String command = "78463E"
					+ Common.getHexStringFromBytes(dataLen)
					+ String.format(Locale.US, "%02X", KeyNameIndex)
					+ Common.getHexStringFromBytes(keySlotLen)
					+ Common.getHexStringFromBytes(KeySlot);

			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet tempRet = sendCommand_helper(command, 0, respData);
			
			int returnErrorCode = returnACK(tempRet, respData);
			
			// Only on success is resKSN.resData replaced. It receives response bytes 9 through 18
			// of the reply as sendCommand_helper left it, without the convertIDG step the getters
			// use.
			if(returnErrorCode == 0)
			{
                byte[] temp = respData.resData;
                int orgLength = respData.resData.length;
                resKSN.resData = new byte[10];
                System.arraycopy(temp, 9, resKSN.resData, 0, 10);
			}
            isCommandRunning = false;
			resKSN.statusCode = returnErrorCode;
			return returnErrorCode;
        	
        }

    }
    /**
     * Sends one of two fixed commands: encryption 0x00 picks the variant ending in 00, and any
     * other value, including negative bytes, picks the one ending in 01. It returns a plain code
     * because there is no struct to fill.
     */
    public int icc_setKeyTypeForICCDUKPT(byte encryption){
        if(readyForNextCommand && readyForCardSwipe)
        {

            // The model is checked before the connection, so a non-Augusta reader returns 20 even
            // when disconnected.
            if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
            {
                return 20;
            }
            if (!device_isConnected()){
                return 1;
            }
            isCommandRunning = true;
            TaskManager.TaskStartRet tempRet;

            waitForNotification();

            ResDataStruct respData = new ResDataStruct();
            if (encryption == 0x00){
                tempRet = sendCommand_helper("785301020100", 0, respData);
            }else {
                tempRet = sendCommand_helper("785301020101", 0, respData);
            }

            // isCommandRunning is already false while returnACK evaluates the reply.
            isCommandRunning = false;
            return returnACK(tempRet, respData);

        }else{
            return 29696;
        }
    }
    /**
     * Reads one byte of the reply. resData[4] becomes keyType only when returnACK gave 0; on
     * failure keyType keeps its previous value and statusCode carries the error.
     */
    public int icc_getKeyTypeForICCDUKPT(ResDataStruct respData){
        if(respData == null){
            return 27392;
        }
        if(!readyForNextCommand || !readyForCardSwipe){
            respData.statusCode = 29696;
            return respData.statusCode;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            respData.statusCode = 20;
            return respData.statusCode;
        }
        if(!device_isConnected()){
            respData.statusCode =  1;
            return respData.statusCode;
        }
        isCommandRunning = true;
        TaskManager.TaskStartRet tempRet;

        waitForNotification();

        tempRet = sendCommand_helper("78520102", 0, respData);

        int returnCode = returnACK(tempRet, respData);

        // convertIDG runs before the byte is read, so offset 4 refers to the converted resData and
        // not the raw reply. It runs even when returnCode is nonzero.
        convertIDG(respData, 0);

        if(returnCode == 0){
            respData.keyType = respData.resData[4];
        }

        isCommandRunning = false;
        respData.statusCode = returnCode;
        return respData.statusCode;
    }
    /**
     * Same structure as icc_setKeyTypeForICCDUKPT, differing only in the command bytes sent for
     * each encryption value.
     */
    public int icc_setKeyFormatForICCDUKPT(byte encryption){
        if(readyForNextCommand && readyForCardSwipe)
        {

            if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
            {
                return 20;
            }
            if (!device_isConnected()){
                return 1;
            }
            isCommandRunning = true;
            TaskManager.TaskStartRet tempRet;

            waitForNotification();

            ResDataStruct respData = new ResDataStruct();
            if (encryption == 0x00){
                tempRet = sendCommand_helper("785301030100", 0, respData);
            }else {
                tempRet = sendCommand_helper("785301030101", 0, respData);
            }

            isCommandRunning = false;
            return returnACK(tempRet, respData);

        }else{
            return 29696;
        }
    }
    /**
     * Mirrors icc_getKeyTypeForICCDUKPT with its own command, storing byte 4 of the converted
     * reply in encryptionOption instead of keyType.
     */
    public int icc_getKeyFormatForICCDUKPT(ResDataStruct respData){
        if(respData == null){
            return 27392;
        }
        if(!readyForNextCommand || !readyForCardSwipe){
            respData.statusCode = 29696;
            return respData.statusCode;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            respData.statusCode = 20;
            return respData.statusCode;
        }
        if(!device_isConnected()){
            respData.statusCode =  1;
            return respData.statusCode;
        }
        isCommandRunning = true;
        TaskManager.TaskStartRet tempRet;

        waitForNotification();

        tempRet = sendCommand_helper("78520103", 0, respData);

        int returnCode = returnACK(tempRet, respData);

        convertIDG(respData, 0);

        if(returnCode == 0){
            respData.encryptionOption = respData.resData[4];
        }

        isCommandRunning = false;
        respData.statusCode = returnCode;
        return respData.statusCode;
    }
/**
* For Augusta and MiniSmart II readers. Enable ICC reader.
* @param withNotification Enable or disable device to send notifications.
* @return 0 indicates the command succeeded. Otherwise fails.
*/
public int icc_enable(boolean withNotification)
	{
		// Accepts Augusta and MiniSmart II only, checking readiness first, then the model, then
		// the connection.
		if(readyForNextCommand && readyForCardSwipe)
		{
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
			{
				return 20;
			}
			if(!device_isConnected())
			{
				return 1;
			}
        	
    		isCommandRunning = true;
    		
    		TaskManager.TaskStartRet tempRet;
			
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();
    		
			// The two commands differ only in their final byte, chosen by withNotification.
			if(withNotification){
                tempRet = sendCommand_helper("725301110132", 0, respData);
            }else{
                tempRet = sendCommand_helper("725301110131", 0, respData);
            }
			
			// Updated before returnACK is evaluated, so it holds the requested setting whatever
			// code is returned.
			isNotificationOn = withNotification;
			isCommandRunning = false;
			return returnACK(tempRet, respData);
			
		}else
		{
			return 29696;
		}
	}
	
/**
* For Augusta and MiniSmart II readers. Disable ICC reader and its notifications.
* @return 0 indicates the command succeeded. Otherwise fails.
*/
public int icc_disable()
	{
		if(readyForNextCommand && readyForCardSwipe)
		{
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
			{
				return 20;
			}
			if(!device_isConnected())
			{
				return 1;
			}
        	
    		isCommandRunning = true;
    		
    		TaskManager.TaskStartRet tempRet;
			
			waitForNotification();
			
			ResDataStruct respData = new ResDataStruct();
    		tempRet = sendCommand_helper("725301110130", 0, respData);
			
			// Set to false whatever returnACK reports for the disable command.
			isNotificationOn = false;
			isCommandRunning = false;
			return returnACK(tempRet, respData);
			
		}else
		{
			return 29696;
		}
	}

	/**
	 * For Augusta. This command retrieves function status of ICC interface of build-in ICC slot.
	 * @param respData Response Parameter.
	 * @return 0 indicates the command succeeded. Otherwise fails.
	 */
	public int icc_getFunctionStatus(ResDataStruct respData)
	{
		if(respData == null)
		{
			return 27392;
		}

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return respData.statusCode;
		}
		// Augusta only, so a MiniSmart II, which icc_enable accepts, gets 20 here.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			respData.statusCode = 20;
			return respData.statusCode;
		}
		if(!device_isConnected())
		{
			respData.statusCode =  1;
			return respData.statusCode;
		}
		isCommandRunning = true;
		TaskManager.TaskStartRet tempRet;

		waitForNotification();

		tempRet = sendCommand_helper("72520111", 0, respData);

		int returnCode = returnACK(tempRet, respData);

		convertIDG(respData, 0);

		if(returnCode == 0)
		{
			// functionStatus comes from byte 4 of the converted reply and is set only when
			// returnCode is 0.
			respData.functionStatus = respData.resData[4];
		}

		isCommandRunning = false;
		respData.statusCode = returnCode;
		return respData.statusCode;
	}
	
	/**
     * Configure the device to notify the application when an ICC card is inserted/removed.
     * @param enableNotifyICCStatus Indicates whether notify the status of ICC card.
     * @return 0 indicates the command succeeded. Otherwise fails.
     */
    public int icc_enableNotification(boolean enableNotifyICCStatus) {
        // Readiness and connection are checked before the model, so a disconnected reader yields 1
        // even if its model is not accepted.
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }
        
        // Accepted only when isICCDeviceSelected() is true and connectedDevice is none of the 13
        // listed models; every other case returns 20.
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB 
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)){
			return 20;
		}
        
        isCommandRunning = true;
        waitForNotification();

        ResDataStruct respData = new ResDataStruct();
        byte[] notifyStatusBytes = new byte[1];
        // The flag byte is 1 to enable and -1, sent as 0xFF, to disable, and is appended to the
        // fixed command prefix.
        if (enableNotifyICCStatus) {
            notifyStatusBytes[0] = 1;
        }else {
            notifyStatusBytes[0] = -1;
        }

        respData = new ResDataStruct();
        TaskManager.TaskStartRet tempRet = sendCommand_helper("7253011001" + Common.getHexStringFromBytes(notifyStatusBytes), 0, respData);
        

        isCommandRunning = false;
        return returnACK(tempRet, respData);
    }
    
    /**
     * Restore the default settings of an ICC card.
     * @return 0 indicates the command succeeded. Otherwise fails.
     */
    public int icc_defaultSetting() {
		// Only isICCDeviceSelected() gates the model here, with no excluded models, and it is
		// checked before the connection.
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		if(!isICCDeviceSelected())
		{
			return 20;
		}
		if(!device_isConnected())
		{
			return 1;
		}
    	
    	isCommandRunning = true;
    	waitForNotification();
    	
    	ResDataStruct respData = new ResDataStruct();

		TaskManager.TaskStartRet tempRet = sendCommand_helper("725300",0,respData);
		
		isCommandRunning = false;
		return returnACK(tempRet, respData);
    }
    
    /**
     * Get the value of setting options for an ICC card.
     * @param iccSetting Response parameters
     * @return 0 indicates the command succeeded. Otherwise fails.
     */
    public int icc_reviewAllSetting(ICCSettingStruct iccSetting) {
        if (iccSetting == null) {
            return 27392;
        }
        if(!readyForNextCommand || !readyForCardSwipe)
        {
            return 29696;
        }
        if(!device_isConnected()){
            return 1;
        }
        // Same form of gate as icc_enableNotification, but it excludes 17 models, adding the BTPAY
        // and UNIPAY variants.
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)){
			return 20;
		}
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet tempRet = sendCommand_helper("725200", 0, respData);
        int returnErrorCode = returnACK(tempRet, respData);
    	// convertIDG is applied before the copy, so every offset below indexes the converted
    	// reply.
    	convertIDG(respData, 0);
        if (returnErrorCode == 0) {
        	// The whole converted reply is kept in iccSetting.resData, and eight one-byte fields
        	// are read from offsets 4, 7, 10, 13, 14, 17, 20 and 23. A successful reply therefore
        	// needs at least 24 bytes.
        	iccSetting.resData = new byte[respData.resData.length];
        	System.arraycopy(respData.resData, 0, iccSetting.resData, 0, respData.resData.length);
            iccSetting.mainCardTypeOption = iccSetting.resData[4];

            iccSetting.timeout = iccSetting.resData[7];

            iccSetting.readingCharacteristics = iccSetting.resData[10];

            iccSetting.prePANIDLen = iccSetting.resData[13];

            iccSetting.postPANIDLen = iccSetting.resData[14];

            iccSetting.maskCharWithASCII = iccSetting.resData[17];

            iccSetting.maskCharWithBCD = iccSetting.resData[20];
            
            iccSetting.CTL2Interval = iccSetting.resData[23];
        }
        isCommandRunning = false;
        return returnErrorCode;
    }


	/**
	 * Fetches what the reader returns for one contactless AID and passes it, with aid, to
	 * Common.getAIDTags or Common.getAIDTags_DFEE2D. It validates the AID, builds a request whose
	 * shape depends on the model, and sends it up to maxLoopNum times. It then picks the parser
	 * from the first bytes of the converted reply.
	 */
	public int ctls_retrieveApplicationData(String aid, ResDataStruct respData)
	{
		if(respData == null)
		{
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return respData.statusCode;
		}
		// Only the 14 listed models are accepted. The model is checked before the AID and the
		// connection.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
		{
			respData.statusCode = 20;
			return respData.statusCode;
		}
		if(aid == null || aid.length() == 0)
		{
			respData.statusCode = 27392;
			return respData.statusCode;
		}
		if(!device_isConnected())
		{
			respData.statusCode =  1;
			return respData.statusCode;
		}
		// The AID must decode to 5 to 16 bytes. A string yielding 7 bytes passes, while one
		// yielding 4 or 17 bytes returns 27392.
		byte[] theAid = Common.getBytesFromHexString(aid);
		if(theAid == null || theAid.length < 5 || theAid.length > 16)
		{
			respData.statusCode =  27392;
			return respData.statusCode;
		}
		
		int dataLen = theAid.length;
		if (dataLen < 1){
			respData.statusCode =  27392;
			return respData.statusCode;
		}
		
		// Starting values of 0 and 9 make the loop condition ask for another attempt until a reply
		// reports status 0 with poll byte 3.
		int pollCmd = 0;
		int cmdStatus = 9;
		
		isCommandRunning = true;
		
		waitForNotification();
       
		int loopNum = 0;
		
		TaskManager.TaskStartRet tempRet;
		
		// VP8800 models send an empty payload and pause between attempts; all other models send
		// the AID wrapped in tags.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
		{
			byte[] tagAid;
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				// Other models get 8 extra bytes, 3 for the 9F06 header and 5 for the trailing
				// DFEE4F entry, while NEO2 models get only the 3-byte header. For a 7-byte AID
				// that is 15 bytes versus 10.
				tagAid = new byte[theAid.length + 8];
			}
			else
			{
				tagAid = new byte[theAid.length + 3];
			}
			// tag 9F06 with the AID as value
			tagAid[0] = (byte)0x9F;
			tagAid[1] = 0x06;
			tagAid[2] = (byte)theAid.length;
			// The AID fills indices 3 to theAid.length + 2, so the trailing entry starts right
			// after it at theAid.length + 3.
			System.arraycopy(theAid, 0, tagAid, 3, theAid.length);
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				// tag DFEE4F, length 1, value 1
				tagAid[theAid.length + 3] = (byte)0xDF;
				tagAid[theAid.length + 4] = (byte)0xEE;
				tagAid[theAid.length + 5] = 0x4F;
				tagAid[theAid.length + 6] = 1;
				tagAid[theAid.length + 7] = 1;
			}
			
			do
		    {
				// grsiP2Command gets 3, 4 and the tag bytes, and its result is converted with
				// getHexStringFromBytes before sending. The same respData is passed on every
				// attempt.
				tempRet = sendCommand_helper(Common.getHexStringFromBytes(
						Common.grsiP2Command((byte) 3, (byte) 4, tagAid)), 0, respData);
				loopNum ++;

				if(tempRet == TaskManager.TaskStartRet.SUCCESS)
				{
					// After a successful send, a null resData ends the call with 21 and a single
					// 0x00 byte ends it with 3. Both paths clear isCommandRunning first.
					if(respData.resData == null)
					{
						isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0x00)
					{
						isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					}
					// A reply of 11 bytes or fewer leaves cmdStatus at 9, and any nonzero status
					// byte is folded to 9. With maxLoopNum 3, a first reply whose byte 11 is 0x05
					// gives cmdStatus 9 and loopNum 1, so a second request is sent.
					cmdStatus = 9;
					int orgLength = respData.resData.length;
					if (orgLength > 11)
					{
						cmdStatus = respData.resData[11];
						pollCmd = respData.resData[10];
						
						if (cmdStatus != 0x00)
						{
							cmdStatus = 9;
						}
					}
				}
			} while(loopNum < maxLoopNum && (cmdStatus != 0 || pollCmd != 3));
		}
		else
		{
			do
		    {
				// Here grsiP2Command gets 3, 5 and an empty payload, so aid is not sent to the
				// reader and matters only to the parsing after the loop.
				tempRet = sendCommand_helper(Common.getHexStringFromBytes(
						Common.grsiP2Command((byte) 3, (byte) 5, new byte[0])), 0, respData);
				loopNum ++;

				if(tempRet == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData == null)
					{
						isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0x00)
					{
						isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					}
					cmdStatus = 9;
					int orgLength = respData.resData.length;
					if (orgLength > 11)
					{
						cmdStatus = respData.resData[11];
						pollCmd = respData.resData[10];
						
						if (cmdStatus != 0x00)
						{
							cmdStatus = 9;
						}
					}
				}
				
				// wait before polling again
				if(loopNum < maxLoopNum && (cmdStatus != 0 || pollCmd != 3))
				{
					// An interrupted sleep is ignored, and the next attempt is sent at once.
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{}
				}
			} while(loopNum < maxLoopNum && (cmdStatus != 0 || pollCmd != 3));
		}
		
		
		// returnACK and convertIDG see only the result of the last attempt.
		int returnCode = returnACK(tempRet, respData);
		convertIDG(respData, 0);
		
		isCommandRunning = false;
		
		// A reply starting FF E4 goes to getAIDTags and one starting DF EE 2D goes to
		// getAIDTags_DFEE2D. Anything else, including null, gives 61024 even when returnACK gave
		// 0.
		if(respData.resData != null && respData.resData.length > 2
				&& respData.resData[0] == (byte)0xff && respData.resData[1] == (byte)0xe4)
		{
			respData.resData = Common.getAIDTags(respData.resData, aid);
			// An empty or null result from the parser also becomes 61024; otherwise returnCode
			// keeps the value from returnACK.
			if(respData.resData == null || respData.resData.length == 0)
			{
				returnCode = 61024;
			}
		}
		else if(respData.resData != null && respData.resData.length > 3
				&& respData.resData[0] == (byte)0xDF && respData.resData[1] == (byte)0xEE && respData.resData[2] == (byte)0x2D)
		{
			respData.resData = Common.getAIDTags_DFEE2D(respData.resData, aid);
			if(respData.resData == null || respData.resData.length == 0)
			{
				returnCode = 61024;
			}
		}
		else
		{
			returnCode = 61024;
		}
		
		respData.statusCode = returnCode;
		return respData.statusCode;
	}
}
