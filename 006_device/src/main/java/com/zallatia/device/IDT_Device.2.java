/*
 * Reads identity data from a card reader and switches some of its settings by sending fixed
 * command frames and decoding the replies. Every public method branches on connectedDevice to pick
 * a command string (or rejects the type with 20), sends it through sendCommand_helper into a
 * ResDataStruct, and maps the reply to an int status. Text results are appended to a caller
 * StringBuilder; byte results are written into a caller ResDataStruct. For the UNIPAY_III and
 * UNIPAY_I_V families, commands are built with Common.grsiP2Command and resent in a bounded retry
 * loop. Other types share a tail that checks the ack and strips the frame.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Calendar;

public class IDT_Device {
	/**
	 * Every method reads this type to choose both the command and the reply layout; it starts as
	 * DEVICE_UNIMAG.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Appends the firmware version text to version and returns 0 on success; otherwise returns
	 * 20-style, 21, 3, 9, a device error code, or the mapped transport result.
	 */
	public int device_getFirmwareVersion(StringBuilder version){
		int counter = 0;
		int nRet = 9;
		int nCmdType = 0x29;
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet result;
		
		// Three reply layouts follow: UNIMAG/UNIJACK/BTMAG and the final else share the ack tail
		// below, while the UNIPAY_III/I_V family returns from inside its own branch.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
			result = sendCommand_helper("0252220371", 0, respData);
		}
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) 
		{
			
			// Only the non-USB variants of this family call waitForVivo before the first send.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || 
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
				waitForVivo();
			}
			// At most six sends happen: counter reaches 6 after the sixth and the condition needs
			// counter <= 5. A retry occurs only when the status byte is 0 but the command byte is
			// not 0x09; any other status ends the loop.
			do {
				String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x09, (byte) 0x03, new byte[0])); //this is the command to get firmware
                result = sendCommand_helper(cmd, 0, respData);
                counter++;
                
    			if (result == TaskManager.TaskStartRet.SUCCESS) {
    				// These early returns leave the loop at once, so a null or single-zero reply
    				// is never retried.
    				if (respData.resData == null) return 21;
    				if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
    					return 3;
    				}
    				// nRet is reset to 9 on every pass, so a reply too short to carry a status
    				// byte counts as a failure and stops the loop.
    				nRet = 9;
    				int len = respData.resData.length;
    				// Requiring more than 13 bytes keeps the reads of bytes 10 and 11 in range.
    				// Both are signed, so a byte of 0x80 or more gives a negative int.
    				if(len > 13){
    					nRet = respData.resData[11];
    					nCmdType = (int)respData.resData[10];
    					String ver = new String();
    					if (nRet == 0x00 && (nCmdType == 0x09)) {
    						len = 0;
    						byte[] temp = respData.resData;
    						if (temp.length > 16) {
    							// Byte 16 is an unsigned length prefix for the version text. For a
    							// 25-byte reply with byte 16 equal to 8, bytes 17 through 24 are
    							// copied and converted to ASCII.
    							len = temp[16]&0xff;
    							// If the prefix claims more bytes than remain after index 17,
    							// nothing is appended, yet nRet is still 0 and the method returns
    							// 0 with an empty version.
    							if (len <= temp.length - 17) {
    		            			byte[] retData2 = new byte[len];
    								System.arraycopy(temp, 17, retData2, 0, len);
    								String retString = Common.getAsciiFromByte(retData2);
    								ver += retString;
    								version.append(ver);
    							}
    						}
    					}
    				}
    			}
	
			}
            while (counter <= 5 && nRet == 0x00 && nCmdType != 0x09);
			// This returns the status byte read from the reply when the last send succeeded,
			// and the transport result otherwise.
			return (result == TaskManager.TaskStartRet.SUCCESS) ? nRet : returnResult(result);
		}
		else {
			result = sendCommand_helper("784601", 0, respData);
		}
		

		// Shared tail for the non-retry types: null reply gives 21, and a one-byte reply of 0x00
		// gives 3, before the ack is examined.
		if (result == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) return 21;
			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 3;
			}			
			int nCheck;
			// UNIMAG/UNIJACK/BTMAG replies go through checkUMACK; every other type reaching here
			// goes through checkACK.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
				nCheck = Common.Response.checkUMACK(respData.resData);
			}
			else {
				nCheck = Common.Response.checkACK(respData.resData);
			}
			if (1 == nCheck) {
				byte[] buff = respData.resData;
				int len = respData.resData.length;
				int startPos;
				int endPos;
				// The payload lies between a header and a trailer. UNIMAG-style frames drop 2
				// bytes at each end, so a 10-byte reply yields bytes 2 through 7. Others drop 4 at
				// the start and 3 at the end, so a 12-byte reply yields bytes 4 through 8.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
						(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
					startPos = 2;
					endPos = len - 2;
				}
				else {
					startPos = 4;
					endPos = len - 3;
				}
				String ver = new String();
				// Each byte becomes one character through %c, so the payload is treated as
				// single-byte text.
				for (int i = startPos; i < endPos; i++) {
					String temp = String.format("%c", buff[i]);
					ver += temp;
				}
				version.append(ver);
				return 0;
			} else if (nCheck == 0) {
				// An nCheck of 0 means the checker saw a reply it could classify as an error; the
				// code is then taken from the reply bytes.
				return Common.Response.ErrorCode(respData.resData);
			}
			else {
				// Any nCheck other than 0 or 1 is reported as 9.
				return 9;
			}
		} else {
			return returnResult(result);
		}		
	}
	
	
	
    private static boolean _ignorePing = false;
    private static boolean _vivoAlive = false;
    
	void waitForVivo() {
	}
	
	private static boolean pingRequest = false;
	/**
	 * Returns 1 without sending when device_isConnected is false; otherwise it returns
	 * returnResult of the send, whatever the reply held.
	 */
	int pingVivoTech() {
		int nRet = 1;
		if ( !device_isConnected() )
			return nRet;		
		ResDataStruct respData = new ResDataStruct();
		
		// This static flag is true only for the duration of this send, and it is shared by all
		// instances.
		pingRequest = true; 
		TaskManager.TaskStartRet result = sendCommand_helper(
				Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x18, (byte) 0x01, new byte[0])), 0, respData);
		pingRequest = false;
		
		// any reply longer than one byte means the reader answered
		if (respData.resData != null && 
				respData.resData.length > 1)
			_vivoAlive = true;
		return returnResult(result);
	}
	
	/**
	 * Appends the serial number to serialNumber. It follows the same branch structure as the
	 * firmware query, but the UNIPAY_III/I_V path returns the raw status rather than a transport
	 * result.
	 */
	public int config_getSerialNumber(StringBuilder serialNumber){
		int counter = 0;
		int nRet = 9;
		int nCmdType = 0x00;
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet result;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
			result = sendCommand_helper("02524E031D", 0, respData);
		}
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
			// Only this family checks the connection first and returns 1 when it is absent.
			if(!device_isConnected()){
				return 1;
			}
			nRet = 9;
			byte[] cmd_buffer = new byte[0];
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || 
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
				waitForVivo();
			}
			counter = 0;
			do {
				 // The command has an empty payload, so the frame carries only the two command
				 // bytes.
				 String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, cmd_buffer));
				 result = sendCommand_helper(cmd ,0, respData);
				 counter++;
					if (result == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null)
							return 21;
						if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
							return 3;
						}
						nRet = 9;
						byte[] buff = respData.resData;
						int len = buff.length;
						// More than 11 bytes are needed to read the command byte at 10 and the
						// status byte at 11.
						if(len > 11){
							nRet = respData.resData[11];
							nCmdType = (int)respData.resData[10];
							// A status of 0x0B is reported as 0x6200. Because that is not 0, the
							// loop stops and 0x6200 is returned.
							if(nRet == 0x0B){
								nRet = 0x6200;
							}
							
							if (nRet == 0x00 && (nCmdType == 0x12)) {
								String ver = new String();
								// The serial text is read from bytes 14 through 28, at most 15
								// characters, and stops early if the reply is shorter.
								for (int i = 14; i < 29 && i < len; i++) {
				
									String temp = String.format("%c", buff[i]);
									ver += temp;
								}
								serialNumber.append(ver);
							}
						}
					}
			}
			while (counter <= 5 && nRet == 0x00 && nCmdType != 0x12);
			// If every send failed at transport level, nRet keeps the 9 assigned before the loop,
			// so 9 is returned here instead of the mapped transport result.
			return nRet;
		}
		else {
			result = sendCommand_helper("784602", 0, respData);
		}

		if (result == TaskManager.TaskStartRet.SUCCESS) {
			// This path checks resData for null before reading it, like the firmware path.
			if (respData.resData == null) return 21;
			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 3;
			}
			
			int nCheck;
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
				nCheck = Common.Response.checkUMACK(respData.resData);
			}
			else {
				nCheck = Common.Response.checkACK(respData.resData);
			}
			
			if (1 == nCheck) {
				String ver = new String();
				byte[] buff = respData.resData;
				int len = respData.resData.length;
				int startPos;
				int endPos;
				// BTMAG shares UNIMAG's ack check, but its serial payload starts at byte 5 instead
				// of 2.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)) {
					startPos = 2;
					endPos = len - 2;
				}
				else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
					startPos = 5;
					endPos = len - 2;
				}
				else {
					startPos = 4;
					endPos = len - 3;
				}
				for (int i = startPos; i < endPos; i++) {
					String temp = String.format("%c", buff[i]);
					ver += temp;
				}
				serialNumber.append(ver);
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(respData.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	
	/**
	 * Only DEVICE_UNIPAY and DEVICE_UNIPAY_USB are accepted; every other type gets 20 before
	 * anything is sent.
	 */
	public int config_getModelNumber(StringBuilder modNumber){
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) {
			return 20;
		}
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet result = sendCommand_helper("784620", 0, respData);
		if (result == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) return 21;
			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 3;
			}
			int nCheck = Common.Response.checkACK(respData.resData);
			if (1 == nCheck) {
				String ver = new String();
				byte[] buff = respData.resData;
				int len = respData.resData.length;
				// The same 4-byte header and 3-byte trailer trim as the checkACK branch of the
				// firmware query.
				for (int i = 4; i < len - 3; i++) {
					String temp = String.format("%c", buff[i]);
					ver += temp;
				}
				modNumber.append(ver);
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(respData.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	
	/**
	 * Writes the KSN bytes into resKSN.resData and returns 0. The UNIPAY_III/I_V, BTPAY and
	 * AUGUSTA types are rejected with 20.
	 */
	public int device_getKSN(ResDataStruct resKSN){
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet result;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
			result = sendCommand_helper("0252510302", 0, respData); /////////KSN
		}
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
			return 20;
		}
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)) {
			return 20;
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}
		else {
			result = sendCommand_helper("784651", 0, respData);
		}

		if (result == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) return 21;
			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 3;
			}
			
			int nCheck;
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
				nCheck = Common.Response.checkUMACK(respData.resData);
			}
			else {
				nCheck = Common.Response.checkACK(respData.resData);
			}
			
			if (1 == nCheck) {
				byte[] buff = respData.resData;
				int len = respData.resData.length;
				int startPos;
				int endPos;
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
					startPos = 2;
					endPos = len - 4;
				}
				else {
					startPos = 4;
					endPos = len - 7;
				}
				// The copy length equals endPos, not endPos minus startPos. With a 20-byte
				// UNIMAG-style reply, 16 bytes are copied from index 2, covering bytes 2 through
				// 17. With a 20-byte checkACK reply, 13 bytes are copied from index 4.
				resKSN.resData = new byte[endPos];
				System.arraycopy(buff, startPos, resKSN.resData, 0, endPos);

				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(respData.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	
	/**
	 * Uses the caller's struct for both the send and the result, so on success its resData is
	 * replaced by the trimmed payload.
	 */
	public int device_ReviewAudioJackSetting(ResDataStruct respData){
		TaskManager.TaskStartRet result;
		
		// BTMAG is rejected below with 20 even though the reply-parsing branches still name it.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) ){
			result = sendCommand_helper("02521F034C", 0, respData); 
		}
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ) {
			return 20;
		}
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) || 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) ) {
			return 20;
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ) {
			return 20;
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		else {
			result = sendCommand_helper("7d5200", 0, respData);
			
		}
		
		if (result == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) return 21;
			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 3;
			}
			
			int nCheck;
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
					(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
				nCheck = Common.Response.checkUMACK(respData.resData);
			}
			else {
				nCheck = Common.Response.checkACK(respData.resData);
			}
			
			if (1 == nCheck) {
				byte[] buff = respData.resData;
				int len = respData.resData.length;
				int startPos;
				int endPos;
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
					startPos = 2;
					endPos = len - 4;
				}
				else {
					startPos = 4;
					endPos = len - 7;
				}
				// The raw reply is kept in buff before this reassignment, so the copy reads from
				// the old array into the new one. The new array has len-4 or len-7 bytes, as in
				// device_getKSN.
				respData.resData = new byte[endPos];
				System.arraycopy(buff, startPos, respData.resData, 0, endPos);	
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(respData.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
		
	}
	
	/**
	 * UNIMAG/UNIJACK/BTMAG only. Sends one fixed command, and the reply stays in respData for the
	 * caller. Only the checkUMACK result decides the return value: 1 gives 0, 0 gives ErrorCode,
	 * and anything else gives 9.
	 */
	public int device_enableTDES(ResDataStruct respData){
		TaskManager.TaskStartRet result;
		
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)){
			result = sendCommand_helper("02534C0131032E", 0, respData); 
		}
		else {
			return 20;
		}
		
		if (result == TaskManager.TaskStartRet.SUCCESS) {			
			int nCheck = Common.Response.checkUMACK(respData.resData);
			
			if (1 == nCheck) {
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(respData.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	
	/**
	 * Same flow as device_enableTDES, with a different fixed command string.
	 */
	public int device_enableAES(ResDataStruct respData){
		TaskManager.TaskStartRet result;
		
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)){
			result = sendCommand_helper("02534C0132032D", 0, respData); 
		}
		else {
			return 20;
		}
		
		if (result == TaskManager.TaskStartRet.SUCCESS) {			
			int nCheck = Common.Response.checkUMACK(respData.resData);
			
			if (1 == nCheck) {
				
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(respData.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	/**
	 * Only DEVICE_UNIJACK is accepted. The command embeds the current year and week number, so its
	 * bytes differ from call to call.
	 */
	public int device_calibrateReader(ResDataStruct respData) {
		TaskManager.TaskStartRet result;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			// The year is reduced modulo 100 and the week of year is taken from the default
			// Calendar. The two values come from separate getInstance calls.
			byte an8Year = (byte) (Calendar.getInstance().get(Calendar.YEAR)%100);
			byte an8Week = (byte) (Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
			// Each value becomes two uppercase hex digits, so a week of 10 becomes "0A" and a year
			// remainder of 7 becomes "07".
			String s_an8Year = String.format("%02x", an8Year&0xff).toUpperCase();
			String s_an8Week = String.format("%02x", an8Week&0xff).toUpperCase();
			String command = "02537F02" + s_an8Year + s_an8Week + "03";
			// The LRC is computed over the whole assembled string, including the trailing "03",
			// and is appended last. Any change to the body must therefore happen before this line.
			command += Common.getLRC(command);
			result = sendCommand_helper(command, 0, respData);
		}
		else {
			return 20;
		}
		
		if (result == TaskManager.TaskStartRet.SUCCESS) {			
			int nCheck = Common.Response.checkUMACK(respData.resData);
			
			if (1 == nCheck) {
				
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(respData.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	
	/**
	 * UNIMAG/UNIJACK/BTMAG only. bEnable picks one of two fixed commands, and the reply is left in
	 * value.resData and judged only by checkUMACK.
	 */
	public int device_enableErrorNotification(ResDataStruct value, boolean bEnable){
		TaskManager.TaskStartRet result;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)){
			if(bEnable == true){
				result = sendCommand_helper("0253190134037E", 0, value); 
			}
			else{
				result = sendCommand_helper("0253190130037A", 0, value); 
			}
		}
		else {
			return 20;
		}
		
		if (result == TaskManager.TaskStartRet.SUCCESS) {			
			int nCheck = Common.Response.checkUMACK(value.resData);
			
			if (1 == nCheck) {
				
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(value.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	
	/**
	 * Same pattern as device_enableErrorNotification: bEnable selects between two fixed command
	 * strings.
	 */
	public int device_enableExpDate(ResDataStruct value, boolean bEnable){
		TaskManager.TaskStartRet result;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)){
			if(bEnable == true){
				result = sendCommand_helper("02535001310332", 0, value); 
			}
			else{
				result = sendCommand_helper("02535001300333", 0, value); 
			}
		}
		else {
			return 20;
		}
		
		if (result == TaskManager.TaskStartRet.SUCCESS) {			
			int nCheck = Common.Response.checkUMACK(value.resData);
			
			if (1 == nCheck) {
				
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(value.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	
	
	/**
	 * Same pattern again. The two commands differ in one payload byte and in their last byte.
	 */
	public int device_enableForceEncryption(ResDataStruct value, boolean bEnable){
		TaskManager.TaskStartRet result;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
			if(bEnable == true){
				result = sendCommand_helper("025384013303E4", 0, value); 
			}
			else{
				result = sendCommand_helper("025384013003E7", 0, value); 
			}
		}
		else {
			return 20;
		}
		
		if (result == TaskManager.TaskStartRet.SUCCESS) {			
			int nCheck = Common.Response.checkUMACK(value.resData);
			
			if (1 == nCheck) {
				
				return 0;

			} else if (nCheck == 0) {
				return Common.Response.ErrorCode(value.resData);
			}
			else {
				return 9;
			}
		} else {
			return returnResult(result);
		}
	}
	
}
