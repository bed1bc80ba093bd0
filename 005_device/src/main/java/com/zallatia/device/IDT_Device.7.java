/*
 * Exposes reader commands for indicator control, serial and model number, KSN reads, reviewing the
 * jack setting and switching between TDES and AES. Each method checks its inputs and the
 * connection, picks a command by the static connectedDevice, sends it through sendCommand_helper
 * and turns the outcome into an integer code with returnACK. The device type also decides the
 * second argument to sendCommand_helper and where the payload sits in the reply. Several methods
 * raise the shared static isCommandRunning for the duration and clear it on their normal exits.
 * Framed commands built with Common.grsiP2Command are resent until the reply echoes the command at
 * index 10 with status 0 at index 11, or until maxLoopNum attempts are used.
 */
package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Arrays;

public class IDT_Device
{
	/**
	 * Upper bound on attempts in each resend loop; with the default 1 every loop body runs exactly
	 * once, because the do-while tests it only after the first send.
	 */
	public static int maxLoopNum = 1;

	/**
	 * Only read here: when false, every method that tests it returns 29696 before touching the
	 * device.
	 */
	private boolean readyForNextCommand = true;
	
	/**
	 * Set true while a command is in flight; static, so it is shared by all instances.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Tested together with readyForNextCommand; either one being false blocks the methods that
	 * check them.
	 */
	public static boolean readyForCardSwipe = true;
	
	/**
	 * Decides in each method whether the command is supported, which command string and second
	 * argument are sent, and how the reply is trimmed.
	 */
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Switches indicator 0 to 3 on or off on the two accepted reader types, returning 20 for other
	 * types and 27392 for any other indicator. Indicator 1 sends a sub-command chosen by enable
	 * with no data, while the others send the indicator and an on/off byte as data.
	 */
	public int device_controlIndicator(byte indicator, boolean enable)
	{	
		int ec;
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		
		if(!device_isConnected()){
			return 1;
		}
		
		if(connectedDevice != DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT){	
			return 20;
		}
		
		if(!device_isConnected()){
			return 1;
		}
		
		if(indicator != 0x00 && indicator != 0x01 && indicator != 0x02 && indicator != 0x03){
			return 27392;
		}
		
		int loopNum = 0;
		int cmd = 0x00;
		// rt starts at 9 so that a failed send, or a reply of 11 bytes or fewer, counts as not
		// done and the loop tries again.
		int rt = (byte)0x09;
		
		ResDataStruct respData = new ResDataStruct();
		byte[] data = new byte[2];
		data[0] = indicator;
		// e.g. indicator 2 with enable true sends data {0x02, 0x01}.
		data[1] = enable?(byte)0x01:(byte)0x00;
		
		byte[] sendData;
		isCommandRunning = true;
		
		TaskManager.TaskStartRet r;
		// Resend until the reader answers command 0x2C with status 0 or the loop limit is reached
		do{
			if(indicator != 0x01){
				sendData = Common.grsiP2Command((byte)0xF0, (byte)0xFF, data);
				r = sendCommand_helper(Common.getHexStringFromBytes(sendData), 0, respData);			
			}else{
				sendData = Common.grsiP2Command(((byte)0xF0), enable?(byte)0xFB:(byte)0xFA, new byte[0]);
				r = sendCommand_helper(Common.getHexStringFromBytes(sendData), 0, respData);
			}
						
			loopNum++;
			
			// A null reply returns 21 and a single zero byte returns 3, both without consulting
			// returnACK.
			if(r == TaskManager.TaskStartRet.SUCCESS){			
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}else if((respData.resData.length == 1) && (respData.resData[0] == 0)){
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
					
	       		rt = (byte) 0x09;
	       		int len = respData.resData.length;
	       		// Index 10 holds the echoed command and index 11 the status, so at least 12 bytes
	       		// are needed; any nonzero status is folded to 9.
	       		if (len > 11) {
	       			rt = respData.resData[11];
	       			cmd = respData.resData[10];
	       			if(rt != 0){
	       				rt = 9;
	       				respData.statusCode = rt;
	       			}
	       		}			
			}
		}while((loopNum < maxLoopNum) && !((rt == 0) && (cmd == 0x2C)));
		
		// r and respData hold the last attempt only.
		ec = returnACK(r, respData);
		isCommandRunning = false;
		return ec;
	}

	
	/**
	 * Appends the serial number to serialNumber and returns 0, or returns an error code. One group
	 * of types sends a fixed string whose reply is trimmed below. A second group passes 7 and
	 * appends the whole reply. A third group uses a framed command in a resend loop, and every
	 * other type sends a different string that is trimmed below.
	 */
	public int config_getSerialNumber(StringBuilder serialNumber)
	{
		if (!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		
		if(!device_isConnected()){
			return 1;
		}

		if(serialNumber == null){
			return 27392;
		}
		
		ResDataStruct respData = new ResDataStruct();

		TaskManager.TaskStartRet r;	
		int ec;
		byte [] data;
		isCommandRunning = true;
		waitForNotification();
		if ((connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)){
			r = sendCommand_helper("02524E031D", 0, respData);

		}else if(connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG || connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			r = sendCommand_helper("02524E031D", 7, respData);

			ec = returnACK(r, respData);
			if(ec == 0){		
				// new String uses the platform default charset, and the reply is appended with no
				// framing removed.
				String verStr = new String(respData.resData);
				serialNumber.append(verStr);
			}
			
			isCommandRunning = false;
			return ec;
			 
		} else if(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || 
				  connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
				  connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || 
				  connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
				  connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || 
				  connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER || 
				  connectedDevice == DEVICE_TYPE.DEVICE_VENDI || 
				  connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || 
				  connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || 
				  connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				  connectedDevice == DEVICE_TYPE.DEVICE_VP2000||
				  connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
				  connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
				  connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
				  connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT ||
				  connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
		
			if(!device_isConnected()){
				return 1;
			}

			data = new byte[0];	
				
			int cmd = 0x00;
			
			// Same sentinel as in device_controlIndicator: 9 means no usable status has been seen
			// yet.
			int rt = (byte)0x09;
			
			if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
				// Only these two types call waitForVivo before the loop.
				waitForVivo();
			}

			int loopNum = 0;
			do{
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, data)), 0, respData);
				loopNum++;
				
				if(r == TaskManager.TaskStartRet.SUCCESS){	
					if(respData.resData == null){
						isCommandRunning = false;
						return 21;
					}else if((respData.resData.length == 1) && (respData.resData[0] == 0)){
						isCommandRunning = false;
						return 3;
					}
						
			   		rt = (byte) 0x09;
			   		int len = respData.resData.length;
			   		byte[] buff = respData.resData;
			   		if (len > 11) {
			   			rt = respData.resData[11];
			   			cmd = respData.resData[10];
			   			// Status 0x0B becomes 25088 and other nonzero statuses stay as read, so
			   			// any nonzero rt keeps the loop condition true.
			   			if(rt == (byte)0x0B){
			   				rt = 25088;
			   			}
			   			if (rt == 0x00) {
			   				// Takes bytes 14 up to 24; Arrays.copyOfRange pads with zero bytes
			   				// past the reply's end, so a 20-byte reply gives 6 real bytes followed
			   				// by 4 zeros.
			   				if(cmd == (byte)0x12 && len >= 14){
			   					String ver = new String();
			   					byte[] slice = Arrays.copyOfRange(buff, 14, 24);
			   					ver = Common.byteToString(slice);
			   					serialNumber.append(ver);	
			   				}
			   			}
			   		}
				}
				// The 100 ms pause happens only when another attempt will follow, so a successful
				// or final attempt returns without delay.
				if((loopNum < maxLoopNum) && !((rt == 0) && (cmd == 0x12))){
					try {
						Thread.sleep(100);//0.1s delay time
					} catch (InterruptedException e) {
					}
				}
			}while((loopNum < maxLoopNum) && !((rt == 0) && (cmd == 0x12)));
			
			isCommandRunning = false;
			// The flag is cleared before returnACK turns the last attempt into the returned code.
			return returnACK(r, respData);
		}
		else{
			// Any type not named above sends this string and uses the 4 to len-3 slice below.
			r = sendCommand_helper("784602", 0, respData);
		}
		
		ec = returnACK(r, respData);
	    if(ec == 0){		
	 	   	String ver = new String();
	 	   	byte[] buff = respData.resData;
	        int len = respData.resData.length;
	        byte[] slice;
	
	        int start;
	        int end;
	        // Framing is trimmed per type: a 12-byte reply gives bytes 2..9 for the first group,
	        // 5..9 for the next type and 4..8 otherwise.
	        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK) {
	            start = 2;
	            end = len - 2;
	        } else if (connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
	      	    start = 5;
	      	    end = len - 2;
	      	} else {
                start = 4;
                end = len - 3;
            }
	        // Rejects replies too short for the framing with 21; end equal to start is allowed and
	        // appends an empty string.
	        if (end < start) {
	            isCommandRunning = false;
	            return 21;
	        }
	        slice = Arrays.copyOfRange(buff, start, end);
	        ver = Common.byteToString(slice);
	        serialNumber.append(ver);	
			}
		isCommandRunning = false;
		return ec;
	}
	
	/**
	 * Reads the model number from the four accepted types only, returning 20 for others; on
	 * success the bytes between 4 leading and 3 trailing ones are appended.
	 */
	public int config_getModelNumber(StringBuilder modNumber)
	{	
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		
		if(!device_isConnected()){
			return 1;
		}
		
		if(modNumber == null){
			return 27392;
		}
		if(connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB && connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II){	
			return 20;
		}
		
		if(!device_isConnected()){
			return 1;
		}
		
		isCommandRunning = true;
		waitForNotification();
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper("784620", 0, respData);
		int ec = returnACK(r, respData);
		
		if(ec == 0){		
	 	   	String ver = new String();
	 	   	byte[] buff = respData.resData;
	        int len = respData.resData.length;
	        // Seven bytes is the minimum for the 4 to len-3 slice: exactly 7 appends an empty
	        // string, and 10 appends bytes 4 to 6.
	        if (len < 7) {
	            isCommandRunning = false;
	            return 21;
	        }
	        byte[] slice = Arrays.copyOfRange(buff, 4, len - 3);
	        ver = Common.byteToString(slice);
	        modNumber.append(ver);	
			}
		
		isCommandRunning = false;
		return ec;
	}
		
	/**
	 * Copies the KSN payload into resKSN.resData and mirrors the returned code in
	 * resKSN.statusCode, except when resKSN is null. The listed framed-protocol types and three
	 * others are rejected with 20 before anything is sent.
	 */
	public int device_getKSN(ResDataStruct resKSN)
	{
		int ec;
		if(resKSN == null){
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe){
			resKSN.statusCode = 29696;
			return 29696;
		}
		
		if(!device_isConnected()) {
			resKSN.statusCode = 1;
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		if ((connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)){
			isCommandRunning = true;
			waitForNotification();
			r = sendCommand_helper("0252510302", 0, respData); 
		}else if(connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG || connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			isCommandRunning = true;
			waitForNotification();
			r = sendCommand_helper("0252510302", 8, respData);
			
			ec = returnACK(r, respData);
			if(ec == 0) {		
				if(respData.resData != null && respData.resData.length > 0) {
					resKSN.resData = new byte[respData.resData.length];
					System.arraycopy(respData.resData, 0, resKSN.resData, 0, respData.resData.length);
				} 
			}
			
			isCommandRunning = false;
			resKSN.statusCode = ec;
			return ec;
		}else if((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
					connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
					connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER || 
					connectedDevice == DEVICE_TYPE.DEVICE_VENDI || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
					connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
					connectedDevice == DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
					connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT||
					connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
					connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT||
					connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
		   ){
			resKSN.statusCode = 20;
			return 20;
		}else if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB){
			resKSN.statusCode = 20;
			return 20;
		}else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			resKSN.statusCode = 20;
			return 20;
		}else{
			isCommandRunning = true;
			waitForNotification();
			r = sendCommand_helper("784651", 0, respData);
		}
		
		ec = returnACK(r, respData);
		if(ec == 0){
			byte [] buff = respData.resData;
			int len = respData.resData.length;
			int startPos;
			int respLen;
			// e.g. a 20-byte reply with the 4-byte offset yields 13 bytes starting at index 4; the
			// first group drops 2 leading and 2 trailing bytes instead.
			if ((connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)) {
				startPos = 2;
				respLen = len - 4;
			} else {
				startPos = 4;
				respLen = len - 7;
			}
			// A reply shorter than the framing returns 21; a negative length would make the array
			// allocation throw.
			if (respLen < 0) {
				isCommandRunning = false;
				resKSN.statusCode = 21;
				return 21;
			}
			resKSN.resData = new byte[respLen];
			System.arraycopy(buff, startPos, resKSN.resData, 0, respLen);
		}
		isCommandRunning = false;
		resKSN.statusCode = ec;
		return ec;
	}

	/**
	 * Overload for the two accepted types only: sends the key name index and a two-byte key slot
	 * as data and retries until the reply echoes 0x81 with status 0. The reply goes straight into
	 * resKSN and is then passed to convertIDG.
	 */
	public int device_getKSN(byte keyNameIndex, byte[] keySlot, ResDataStruct resKSN)
	{	
		if(resKSN == null){
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe){
			resKSN.statusCode = 29696;
			return 29696;
		}
				
		if(connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT){
			resKSN.statusCode = 20;
			return 20;
		}
	    
		if(!device_isConnected()) {
			resKSN.statusCode = 1;
			return 1;
		}
		
		// Unlike the earlier rejections, this one leaves resKSN.statusCode unchanged.
		if(keySlot == null || keySlot.length != 2){
			return 27392;
		}		

		int loopNum = 0;
		int cmd = 0x00;		
		int rt = (byte)0x09;
		
		byte[] data = new byte[3];	
		data[0] = keyNameIndex;
		data[1] = keySlot[0];
		data[2] = keySlot[1];
		
		TaskManager.TaskStartRet r;
		
		isCommandRunning = true;
		waitForNotification();
		
		do{
			// Each attempt overwrites resKSN, so the caller sees only the last reply.
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x81, (byte)0x0B, data)), 0, resKSN);
			loopNum++;
			if(r == TaskManager.TaskStartRet.SUCCESS){
				if(resKSN.resData == null){
					isCommandRunning = false;
					resKSN.statusCode = 21;
					return 21;
				}else if((resKSN.resData.length == 1) && (resKSN.resData[0] == 0)){
					isCommandRunning = false;
					resKSN.statusCode = 3;
					return 3;
				}
		   		
		   		rt = (byte) 0x09;
		   		int len = resKSN.resData.length;
		   		if (len > 11) {
		   			rt = resKSN.resData[11];
		   			cmd = resKSN.resData[10];
		   			if(rt != 0x00){
		   				rt = 9;
		   			}
		   		}
			}
			// Same 100 ms pause before a retry as in config_getSerialNumber.
			if((loopNum < maxLoopNum) && !((rt == 0) && (cmd == (byte)0x81))){
				try {
					Thread.sleep(100);//0.1s delay time
				} catch (InterruptedException e) {
				}
			}
		}while((loopNum < maxLoopNum) && !((rt == 0) && (cmd == (byte)0x81)));
		
		int ec = returnACK(r, resKSN);
		// convertIDG runs whatever ec is.
		convertIDG(resKSN, 0);
		isCommandRunning = false;
		resKSN.statusCode = ec;
		return ec;
	}

	/**
	 * Reads the jack setting from the first two types or any unlisted type; the listed types
	 * return 20. Unlike the other readers it neither tests the ready flags nor raises
	 * isCommandRunning, and its payload is trimmed as in device_getKSN.
	 */
	public int device_ReviewAudioJackSetting(ResDataStruct respData)
	{
		if(respData == null){
			return 27392;
		}
		
		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}		
			
		TaskManager.TaskStartRet r;
		
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK){
			r = sendCommand_helper("02521F034C", 0, respData);
		}else if(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || 
				 connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || 
				 connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_BTMAG || 
				 connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || 
				 connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA || 
				 connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || 
				 connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER || 
				 connectedDevice == DEVICE_TYPE.DEVICE_VENDI || 
				 connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || 
				 connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				 connectedDevice == DEVICE_TYPE.DEVICE_VP2000 ||
				 connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
				 connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
				 connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
				 connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT||
				 connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM){
			respData.statusCode = 20;
			return 20;
		}else{
			r = sendCommand_helper("7d5200", 0, respData);
		}
		
		int ec = returnACK(r, respData);
		
		if(ec == 0){
			byte [] buff = respData.resData;
			int len = respData.resData.length;
			int startPos;
			int respLen;
			if ((connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)) {
				startPos = 2;
				respLen = len - 4;
			} else {
				startPos = 4;
				respLen = len - 7;
			}
							
			if (respLen < 0) {
				respData.statusCode = 21;
				return 21;
			}
			// Replaces the raw reply with the trimmed payload, so the framing bytes are no longer
			// available to the caller.
			respData.resData = new byte[respLen];
			System.arraycopy(buff, startPos, respData.resData, 0, respLen);
		}
		
		respData.statusCode = ec;
		return ec;
	}
	
	/**
	 * Accepted for five types only; the two secure types pass 1 as the second argument and the
	 * rest pass 0, with the same command string.
	 */
	public int device_enableTDES(ResDataStruct respData)
	{	
		if(respData == null){
			return 27392;
		}
		
		if(connectedDevice != DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != DEVICE_TYPE.DEVICE_UNIJACK && connectedDevice != DEVICE_TYPE.DEVICE_BTMAG && connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG && connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG_KB){
			respData.statusCode = 20;
			return 20;
		}
		
		if(!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		
		TaskManager.TaskStartRet r;	
		if(connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG && connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			r = sendCommand_helper("02534C0131032E", 0, respData);
		}else {
			r = sendCommand_helper("02534C0131032E", 1, respData);
		}
		
		int ec = returnACK(r, respData);
		respData.statusCode = ec;
		return ec;
	}
	
	/**
	 * Mirrors device_enableTDES with its own command string, except that the secure types pass 2
	 * instead of 1.
	 */
	public int device_enableAES(ResDataStruct respData)
	{	
		if(respData == null){
			return 27392;
		}
		
		if(connectedDevice != DEVICE_TYPE.DEVICE_UNIMAG && connectedDevice != DEVICE_TYPE.DEVICE_UNIJACK && connectedDevice != DEVICE_TYPE.DEVICE_BTMAG && connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG && connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG_KB){
			respData.statusCode = 20;
			return 20;
		}
		
		if(!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		
		TaskManager.TaskStartRet r;
		if(connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG && connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			r = sendCommand_helper("02534C0132032D", 0, respData);
		}else{
			r = sendCommand_helper("02534C0132032D", 2, respData);
		}
		
		int ec = returnACK(r, respData);
		respData.statusCode = ec;
		return ec;
	}
}
