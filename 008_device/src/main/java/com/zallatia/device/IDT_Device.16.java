/*
 * Reads or removes a card reader's contactless and EMV configuration, namely AID lists and
 * terminal data, through one shared request pattern. Each method checks the response holder for
 * null, checks the static readiness flags, checks that connectedDevice supports the operation and
 * confirms a connection, in that order. It then sets isCommandRunning, calls waitForNotification
 * and sends a command through sendCommand_helper. Most devices get a command built by
 * Common.grsiP2Command and retried up to maxLoopNum times; some get a fixed hex string sent once.
 * The final code comes from returnACK and is both returned and stored in respData.statusCode.
 */
package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * All device state used here is static except readyForNextCommand, so every instance shares the
 * retry limit, the running flag and the selected device type.
 */
public class IDT_Device {
    
	//////////////////////////////////////////////////////////////////////////////////////////
	// members
	/**
	 * Maximum number of tries for a command before giving up.
	 */
    public static int maxLoopNum = 1;
    /**
     * Each method rejects the call with 29696 while this is false. Nothing in these methods
     * changes it.
     */
    private boolean readyForNextCommand = true;
	/**
	 * Set to true before waitForNotification and set back to false before each return that
	 * follows, including the early returns 21 and 3.
	 */
	static public boolean isCommandRunning = false;
	/**
	 * Checked together with readyForNextCommand; either being false gives the same 29696 result.
	 */
	public static boolean readyForCardSwipe = true;
	/**
	 * Decides whether an operation is supported and which command path is taken, so it must match
	 * the attached hardware before any call.
	 */
	private static ReaderInfo.DEVICE_TYPE		connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;	//default
    
	
 

    /*
     * Contactless
     */
    
    /**
     * Retrieve CTLS AID parameters.
     * 
     * @param respData Response data object, refer to ResDataStruct
     * @return Return code
     */
    public int ctls_retrieveAidList(ResDataStruct respData){
		// There is no object to hold a status, so 27392 is only returned and not stored.
		if(respData == null)
			return 27392;
		
		/////////////////////////////////////////////////////////////////////////////////////////
		// check device status
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		// The then-branch is empty: listed device types fall through to the connection check, and
		// any other type gets 20.
		if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III   ||
			connectedDevice == DEVICE_TYPE.DEVICE_VENDI   ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP2000 ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
		{
		}
		else
		{
			// device does not support contactless
			respData.statusCode = 20;
			return 20;
		}		
		// Connection is checked after support, so an unsupported device reports 20 even when it is
		// disconnected.
		if(!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		// Starting at SUCCESS means returnACK sees SUCCESS if no send ever replaces it.
		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
		
		// The flag is raised before waiting so other code can tell a command is pending during the
		// wait.
		isCommandRunning = true;
		waitForNotification();
		// rt starts at 9 and cmd at 0, so the loop's exit test fails until a reply is parsed with
		// status 0 and the expected command byte.
		int rt = 9;
		int cmd = 0;
		
		int loopNum = 0;
		do 
		{
			// The request is rebuilt and hex-encoded on each try; the same respData object
			// receives every reply.
			byte cmdBytes[] = Common.grsiP2Command((byte)0x03, (byte)0x05, new byte[0]);
			String szCMD = Common.getHexStringFromBytes(cmdBytes);
			r = sendCommand_helper(szCMD, 0, respData);
			loopNum++;
			// When the send does not report SUCCESS, rt and cmd keep their earlier values, so a
			// failed first try still counts as unfinished.
			if (r == TaskManager.TaskStartRet.SUCCESS){
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				// A reply of exactly one zero byte ends the call at once with 3, without further
				// tries.
				if(respData.resData.length==1 && respData.resData[0]==0x00) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 0x09;
				int nLen = respData.resData.length;
				// Byte 10 is read as the echoed command and byte 11 as the status. For example, a
				// 12-byte reply with byte 10 = 0x03 and byte 11 = 0x00 gives cmd 3 and rt 0 and
				// stops the loop. Byte 11 = 0x05 forces rt to 9. A reply of 11 bytes or fewer
				// leaves rt at 9.
				if ( nLen > 11 ) {
					rt = respData.resData[11] & 0xff;
					cmd = respData.resData[10] & 0xff;
					if ( rt != 0 ) //get err, change rc to 9
						rt = 0x09;
				}
			}
			// The pause is taken only when another try will follow; an interrupt just ends the
			// pause early and the loop goes on.
			if ( loopNum < maxLoopNum && (rt != 0 || cmd != 0x03) ) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				
				}
			}
		} while( ( loopNum < maxLoopNum) && (rt != 0 || cmd != 0x03) );
		// The AID list is parsed from the last reply, whatever the loop outcome, and stringArray
		// is rebuilt from scratch or set to null.
		byte[][] aidList = Common.getAIDList(respData.resData, true);
		int i;
		if ( aidList != null )
		{
		    respData.stringArray = new String[aidList.length];
		    for ( i = 0; i < respData.stringArray.length; i++ ) {
		        // Empty AID entries leave a null slot, so stringArray can hold nulls at the same
		        // positions as the parsed list.
		        if ( aidList[i].length > 0 )
		            respData.stringArray[i] = Common.base16Encode(aidList[i]);
		    }
		}
		else
		    respData.stringArray = null;
		// The status comes from the last send result, and convertIDG runs after it on the same
		// respData.
		int iRet = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = iRet;
		return iRet;
    }
    
    /**
     * Retrieve CTLS transaction parameters.
     * 
     * @param respData Response data object, refer to ResDataStruct
     * @return Return code
     */
    public int ctls_retrieveTerminalData(ResDataStruct respData) {
		if(respData == null)
			return 27392;
		
		/////////////////////////////////////////////////////////////////////////////////////////
		// check device status
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III   ||
			connectedDevice == DEVICE_TYPE.DEVICE_VENDI   ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP2000 ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
		{
		}
		else
		{
			// device does not support contactless
			respData.statusCode = 20;
			return 20;
		}		
		if(!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
		
		isCommandRunning = true;
		waitForNotification();
		
		isCommandRunning = true;
		waitForNotification();
		
		int rt = 9;
		int cmd = 0;
		
		int loopNum = 0;
		do 
		{
			// This sends sub-command 0x02 instead of 0x05, and no AID conversion follows, so
			// callers read the result from what returnACK and convertIDG leave in respData.
			byte cmdBytes[] = Common.grsiP2Command((byte)0x03, (byte)0x02, new byte[0]);
			String szCMD = Common.getHexStringFromBytes(cmdBytes);
			r = sendCommand_helper(szCMD, 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS){
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if(respData.resData.length==1 && respData.resData[0]==0x00) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 0x09;
				int nLen = respData.resData.length;
				if ( nLen > 11 ) {
					rt = respData.resData[11] & 0xff;
					cmd = respData.resData[10] & 0xff;
					if ( rt != 0 ) //get err, change rc to 9
						rt = 0x09;
				}
			}
			if ( loopNum < maxLoopNum && (rt != 0 || cmd != 0x03) ) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				
				}
			}
		} while( ( loopNum < maxLoopNum) && (rt != 0 || cmd != 0x03) );
		
		
		// The loop may end on tries running out rather than success; returnACK decides the final
		// code from r and respData.
		int iRet = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = iRet;
		return iRet;
    }
    
    /*
     * EMV
     */
    
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
     * Retrieve EMV AID parameters.
     * 
     * @param respData Response data object, refer to ResDataStruct
     * @return Return code
     */
    public int emv_retrieveAidList(ResDataStruct respData) {
    	if(respData == null)
			return 27392;
		
		/////////////////////////////////////////////////////////////////////////////////////////
		// check device status
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		// EMV needs an ICC device to be selected, and the two UNIPAY types are refused even when
		// one is.
		if (!isICCDeviceSelected()|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY)||(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB))
		{
			respData.statusCode = 20;
			return 20;
		}
		
		if(!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
		
		isCommandRunning = true;
		waitForNotification();
		int rt = 9;
		int cmd = 0;
		// VP8800 is not in this list, so it reaches the else branch and its own loop.
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
			connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
            connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III   ||
			connectedDevice == DEVICE_TYPE.DEVICE_VENDI ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || 
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
		{

			// Only these two types wait with waitForVivo before sending; the USB and other
			// variants skip it.
			if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ) ||
				(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V))
			{
				waitForVivo();
			}
			int loopNum = 0;
			do 
			{
				byte cmdBytes[] = Common.grsiP2Command((byte)0x60, (byte)0x07, new byte[0]);
				String szCMD = Common.getHexStringFromBytes(cmdBytes);
				r = sendCommand_helper(szCMD, 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS){
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if(respData.resData.length==1 && respData.resData[0]==0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					rt = 0x09;
					int nLen = respData.resData.length;
					if ( nLen > 11 ) {
						rt = respData.resData[11] & 0xff;
						cmd = respData.resData[10] & 0xff;
						if ( rt != 0 ) //get err, change rc to 9
							rt = 0x09;
					}
				}
				// EMV replies are accepted only when byte 10 echoes 0x60, the command group sent
				// here.
				if ( loopNum < maxLoopNum && (rt != 0 || cmd != 0x60) ) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					
					}
				}
			} while( ( loopNum < maxLoopNum) && (rt != 0 || cmd != 0x60) );
		} else {
            // VP8800 sends the same 0x03/0x05 request as ctls_retrieveAidList and expects 0x03
            // back, but retries with no pause between tries. MINISMART_II and AUGUSTA then send
            // one fixed string, and every other type sends a different one, both without retries.
            if(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
            {
                int loopNum = 0;
                do
                {
                    byte cmdBytes[] = Common.grsiP2Command((byte)0x03, (byte)0x05, new byte[0]);
                    String szCMD = Common.getHexStringFromBytes(cmdBytes);
                    r = sendCommand_helper(szCMD, 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS){
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        }
                        if(respData.resData.length==1 && respData.resData[0]==0x00) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        }
                        rt = 0x09;
                        int nLen = respData.resData.length;
                        if ( nLen > 11 ) {
                            rt = respData.resData[11] & 0xff;
                            cmd = respData.resData[10] & 0xff;
                            if ( rt != 0 ) //get err, change rc to 9
                                rt = 0x09;
                        }
                    }
                } while( ( loopNum < maxLoopNum) && (rt != 0 || cmd != 0x03) );
            }
            else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II ||
                connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
                r = sendCommand_helper("72460301", 0, respData);
            else
                r = sendCommand_helper("72468104", 0, respData);
			
		}
		// All branches meet here, so replies from fixed-string sends go through the same AID
		// parsing, with false as the second argument instead of true.
		byte[][] aidList = Common.getAIDList(respData.resData,false);
		int i;
		if ( aidList != null )
		{
		    respData.stringArray = new String[aidList.length];
		    for ( i = 0; i < respData.stringArray.length; i++ ) {
		        if ( aidList[i].length > 0 )
		            respData.stringArray[i] = Common.base16Encode(aidList[i]);
		    }
		}
		else
		    respData.stringArray = null;
		int iRet = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = iRet;
		return iRet;
    }

    /**
     * Retrieve EMV transaction parameters.
     * 
     * @param respData Response data object, refer to ResDataStruct
     * @return Return code
     */
    public int emv_retrieveTerminalData(ResDataStruct respData) {
    	if(respData == null)
			return 27392;
		
		/////////////////////////////////////////////////////////////////////////////////////////
		// check device status
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		// KIOSK_III and VENDI are let through even when no ICC device is selected.
		if ((!isICCDeviceSelected() || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY)||(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB)) && 
            connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III &&
            connectedDevice != DEVICE_TYPE.DEVICE_VENDI)
		{
			respData.statusCode = 20;
			return 20;
		}
		
		if(!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
		
		isCommandRunning = true;
		waitForNotification();
		int rt = 9;
		int cmd = 0;
		// KIOSK_III and VENDI are missing here, so after passing the support check they take the
		// fixed-string branch.
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
			connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP8800||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
		{

			if((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ) ||
				(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				)
			{
				waitForVivo();
			}
			int loopNum = 0;
			do 
			{
				byte cmdBytes[] = Common.grsiP2Command((byte)0x60, (byte)0x04, new byte[0]);
				String szCMD = Common.getHexStringFromBytes(cmdBytes);
				r = sendCommand_helper(szCMD, 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS){
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if(respData.resData.length==1 && respData.resData[0]==0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					rt = 0x09;
					int nLen = respData.resData.length;
					if ( nLen > 11 ) {
						rt = respData.resData[11] & 0xff;
						cmd = respData.resData[10] & 0xff;
						if ( rt != 0 ) //get err, change rc to 9
							rt = 0x09;
					}
				}
				if ( loopNum < maxLoopNum && (rt != 0 || cmd != 0x60) ) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					
					}
				}
			} while( ( loopNum < maxLoopNum) && (rt != 0 || cmd != 0x60) );
		}
		else {
            // This branch returns on its own and calls convertIDG with 0, while the looped branch
            // below uses 2.
            if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II ||
                connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
                r = sendCommand_helper("72460201", 0, respData);
            else
                r = sendCommand_helper("72468201", 0, respData);
            int iRet = returnACK(r, respData);
            convertIDG(respData, 0);
            isCommandRunning = false;
            respData.statusCode = iRet;
            return iRet;
		}
		int iRet = returnACK(r, respData);
		// Only replies from the 0x60/0x04 loop reach this conversion with argument 2.
		convertIDG(respData, 2);
		isCommandRunning = false;
		respData.statusCode = iRet;
		return iRet;
    }

    /**
     * Remove EMV transaction parameters.
     * 
     * @param respData Response data object, refer to ResDataStruct
     * @return Return code
     */
    public int emv_removeTerminalData(ResDataStruct respData){
    	
    	if(respData == null)
			return 27392;
		
		/////////////////////////////////////////////////////////////////////////////////////////
		// check device status
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		// The same support rule as emv_retrieveAidList applies, with no exemption for KIOSK_III or
		// VENDI.
		if (!isICCDeviceSelected()|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY)||(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB))
		{
			respData.statusCode = 20;
			return 20;
		}
		
		if(!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
		
		isCommandRunning = true;
		waitForNotification();
		int rt = 9;
		int cmd = 0;
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
			connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
			connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
			connectedDevice == DEVICE_TYPE.DEVICE_VP8800||
			connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
		{


			// As in the other EMV methods, only these two types wait with waitForVivo before the
			// first send.
			if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ) ||
				(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				)
			{
				waitForVivo();
			}
			int loopNum = 0;
			do 
			{
				byte cmdBytes[] = Common.grsiP2Command((byte)0x60, (byte)0x05, new byte[0]);
				String szCMD = Common.getHexStringFromBytes(cmdBytes);
				r = sendCommand_helper(szCMD, 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS){
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if(respData.resData.length==1 && respData.resData[0]==0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					rt = 0x09;
					int nLen = respData.resData.length;
					if ( nLen > 11 ) {
						rt = respData.resData[11] & 0xff;
						cmd = respData.resData[10] & 0xff;
						if ( rt != 0 ) //get err, change rc to 9
							rt = 0x09;
					}
				}
				if ( loopNum < maxLoopNum && (rt != 0 || cmd != 0x60) ) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					
					}
				}
			} while( ( loopNum < maxLoopNum) && (rt != 0 || cmd != 0x60) );
		} 
		else 
		{
            if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II ||
                connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
                r = sendCommand_helper("72460202", 0, respData);
            else
                r = sendCommand_helper("72468202", 0, respData);
		}
        

		// convertIDG is not called here, so respData keeps the reply as sendCommand_helper and
		// returnACK leave it.
		int iRet = returnACK(r, respData);
		isCommandRunning = false;
		respData.statusCode = iRet;
		return iRet;
    }
   
}
