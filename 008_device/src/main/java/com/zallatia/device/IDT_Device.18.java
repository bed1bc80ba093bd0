/*
 * Sends requests that remove or store Certificate Authority Public Key (CAPK) data on a connected
 * reader. Each public method reports a numeric status both as its return value and in
 * respData.statusCode. Every method first runs the same gates in order: null respData, the
 * readiness flags, an allowed device list, the connection, then the input length. It then raises
 * the static isCommandRunning flag, calls waitForNotification and sends a request through
 * sendCommand_helper. Depending on the device type, that request may repeat up to maxLoopNum times
 * while the reply's status bytes are not the expected ones. The final code comes from returnACK,
 * except on an early exit when the reply is null or a single zero byte.
 */
package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	/**
	 * Upper bound on send attempts in every retrying loop. Because it is public and static,
	 * changing it affects all methods and all instances. With the value 1, each loop sends once
	 * and never sleeps, since loopNum is already 1 when the retry test runs.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked at the start of each method together with readyForCardSwipe. If either is false, the
	 * method returns 29696 before anything is sent.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set true just before waitForNotification. It is set false on every later return, including
	 * the early 21 and 3 exits inside the loops.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * Selects the gate list, the request bytes and the retry comparison. Its default DEVICE_UNIMAG
	 * is not in the ctls device lists, so ctls_removeCAPK and ctls_setCAPK return 20 until it is
	 * changed.
	 */
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Asks the reader to remove a CAPK entry using command group 0xD0. capk must be exactly 6
	 * bytes.
	 */
	public int ctls_removeCAPK(byte[] capk, ResDataStruct respData) {
		// With no respData there is nowhere to store a status, so 27392 is only returned.
		if (respData == null) {
			return 27392;
		} 
		
		if (false == readyForNextCommand || false == readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		} 
		
		// Only the twelve listed device types may use this path. Any other type gets 20 before the
		// connection is even checked.
		if(			connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && 
					connectedDevice != DEVICE_TYPE.DEVICE_VENDI &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
	                connectedDevice != DEVICE_TYPE.DEVICE_VP2000 &&
	                connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&
					connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP8800 &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_COM
		){
			respData.statusCode = 20;
			return 20;
		}
			
		if (false == device_isConnected()) {	
			respData.statusCode = 1;
			return 1;
		} 
		
		// A null capk counts as length 0 and fails this check, so the capk.length uses below never
		// see null. For example, a 5-byte or 7-byte key gets 27392.
		int dataLen = (null == capk) ? 0 :  capk.length;        
		if (dataLen != 6){
			respData.statusCode = 27392;
			return 27392;
		}			

		int execute_return_code = 0;
		// Starts as 0x09 so that the loop keeps retrying if no usable reply ever arrives.
		int return_code = 0x09; 		

		// The flag stays true from here until one of the returns below lowers it.
		IDT_Device.isCommandRunning = true;
		waitForNotification();	 					
	    													
		TaskManager.TaskStartRet r;
		int loopNum = 0;		
			 
        // Only the VP8800 request uses this 7-byte copy (0x01 followed by the 6 key bytes), with
        // sub-command 0x24. Other devices send capk unchanged with sub-command 0x04.
        byte [] newcapk = new byte[capk.length+1];  // prefix byte followed by the CAPK data
        newcapk[0] = 0x01;
        System.arraycopy(capk, 0, newcapk, 1, capk.length);

		do{
		    if(connectedDevice == DEVICE_TYPE.DEVICE_VP8800){
		    		r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(((byte)0xD0),((byte)0x24),newcapk)) , 0, respData);
		    }else
		    	r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(((byte)0xD0),((byte)0x04),capk))                           , 0, respData);
		 	loopNum++;
			// If the send did not return SUCCESS, return_code and execute_return_code keep their
			// earlier values, so the retry test decides on those.
			if (r == TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData == null) {
					IDT_Device.isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				else if (respData.resData.length == 1 && respData.resData[0] == 0){							
					IDT_Device.isCommandRunning = false;		
					respData.statusCode = 3;
					return 3;
				} else { 
			         int len = respData.resData.length;
			        
			         return_code = 0x09; 
			         // A reply of 11 bytes or fewer leaves return_code at 0x09, which the retry
			         // test treats as failure. For a reply of 12 or more bytes, byte 10 becomes
			         // execute_return_code and byte 11 becomes return_code. Any nonzero status is
			         // folded to 0x09.
			         if (len > 11){  // byte 10: command, byte 11: status
			        	 return_code = respData.resData[11]; 
			        	 execute_return_code = respData.resData[10];
			        	 if(return_code != 0){
			        		 return_code = 0x09;
			        	 }
			         }
				}
			}
			// Retries while the status is nonzero or byte 10 is not 0xD0. resData[10] is a signed
			// byte widened to int, so a reply byte of 0xD0 reads as -48. The cast (byte)0xD0 is
			// also -48, which is why the two compare equal. The 100 ms pause happens only when
			// another attempt will follow; an interrupt just ends the pause.
			if (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != (byte)0xD0)) {
				try {
					Thread.sleep(100);
				} catch (java.lang.InterruptedException e) {
									
				}
			} 	
					 
		} while (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != (byte)0xD0));
		
		// The result comes from returnACK applied to the last send outcome and respData.
		// return_code only steers the loop.
		int returnCode = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	//To remove Certificate Authority Public Keys (CAPKs) from the reader
	public int emv_removeCAPK(byte[] capk, ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		} 
		
		if (false == readyForNextCommand || false == readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		} 			
				
		// Allowed when isICCDeviceSelected() is true and the device is neither DEVICE_UNIPAY nor
		// DEVICE_UNIPAY_USB. KIOSK_III and VENDI pass regardless of that selection. Everything
		// else gets 20.
		if ((this.isICCDeviceSelected() && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB)
				|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI){
			//ok
		}else{
			respData.statusCode = 20;
			return 20;
		}
			
		if (false == device_isConnected()) {	
			respData.statusCode = 1;
			return 1;
		} 
		
		int dataLen = (null == capk) ? 0 :  capk.length;        
		if (dataLen != 6){
			respData.statusCode = 27392;
			return 27392;
		}			

		int execute_return_code = 0;
		int return_code = 0x09; 		

		IDT_Device.isCommandRunning = true;
		waitForNotification();	 					
	    													
	    TaskManager.TaskStartRet r;			
		int loopNum = 0;

		// These eleven types frame the request with grsiP2Command and use a retry loop.
		// MINISMART_II, AUGUSTA and every other allowed type send a single request built from a
		// hex prefix.
		if(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || 
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
		   connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
			// Only VP3300_AJ and UNIPAY_I_V call waitForVivo before sending; their USB variants do
			// not.
			if( connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || 
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			// VP8800 uses the same 0xD0/0x24 bytes as ctls_removeCAPK, but with leading byte 0x02
			// instead of 0x01.
			if(connectedDevice == DEVICE_TYPE.DEVICE_VP8800){
		        byte [] newdata = new byte[capk.length+1];
		        newdata[0] = 0x02;
		        System.arraycopy(capk, 0, newdata, 1, capk.length);

				// This loop has no pause between attempts.
				do{
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(((byte)0xD0),((byte)0x24),newdata)) , 0, respData);

					loopNum++;
		            if (r == TaskManager.TaskStartRet.SUCCESS){
						if(respData.resData == null) {
							IDT_Device.isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						else if (respData.resData.length == 1 && respData.resData[0] == 0){							
							IDT_Device.isCommandRunning = false;		
							respData.statusCode = 3;
							return 3;
						} else { 
					         int len = respData.resData.length;
					        
					         return_code = 0x09; 
					         if (len > 11){  // byte 10: command, byte 11: status
					        	 return_code = respData.resData[11]; 
					        	 execute_return_code = respData.resData[10];
					        	 if(return_code != 0){
					        		 return_code = 0x09;
					        	 }
					         }
						}
					}
				} while (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != (byte)0xD0));
			}else{
				// Other listed devices use group 0x60 with sub-command 0x09, so success requires
				// byte 10 to equal 0x60. Since 0x60 is positive as a byte, the comparison needs no
				// cast.
				do {  // repeat until get success response from device
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(((byte)0x60),((byte)0x09),capk)) , 0, respData);

					loopNum++;
		           
					if (r == TaskManager.TaskStartRet.SUCCESS){
						if(respData.resData == null) {
							IDT_Device.isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						else if (respData.resData.length == 1 && respData.resData[0] == 0){							
							IDT_Device.isCommandRunning = false;		
							respData.statusCode = 3;
							return 3;
						} else { 
					         int len = respData.resData.length;
					        
					         return_code = 0x09; 
					         if (len > 11){  // byte 10: command, byte 11: status
					        	 return_code = respData.resData[11]; 
					        	 execute_return_code = respData.resData[10];
					        	 if(return_code != 0){
					        		 return_code = 0x09;
					        	 }
					         }
						}
					}
					if (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != 0x60)) {
						try {
							Thread.sleep(100);
						} catch (java.lang.InterruptedException e) {
											
						}
					} 	
							 
				} while (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != 0x60));
			}
		}else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II|| connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
			// The request is a fixed hex prefix followed by the key in hex. It is sent once, and
			// its reply is passed unread to returnACK. The two prefixes differ only in their third
			// byte.
			r = sendCommand_helper("72460402" + Common.bytesToHex(capk), 0, respData);
		}else {
			r = sendCommand_helper("72468402" + Common.bytesToHex(capk), 0, respData);
		}        

		// All three routes reach this line. For the single-send branches, r is the only attempt.
		int returnCode = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = returnCode;					
		return returnCode;
	}

	//Set the CAPKs in reader.
	public int ctls_setCAPK(byte[] data, ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		} 
		
		if (false == readyForNextCommand || false == readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		} 

		if(			connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && 
					connectedDevice != DEVICE_TYPE.DEVICE_VENDI &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
	                connectedDevice != DEVICE_TYPE.DEVICE_VP2000 &&
	                connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&
					connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP8800 &&
					connectedDevice != DEVICE_TYPE.DEVICE_VP3300_COM
		){
			respData.statusCode = 20;
			return 20;
		}
		
		if (false == device_isConnected()) {	
			respData.statusCode = 1;
			return 1;
		} 
		
		int dataLen = (null == data) ? 0 :  data.length;        
		// Set requests accept 1 to 2032 bytes rather than a fixed 6. For example, a 2032-byte
		// input is accepted and its VP8800 copy is 2033 bytes long.
		if (dataLen < 1 || dataLen > 2032){
			respData.statusCode = 27392;
			return 27392;
		}			
	 	
		int execute_return_code = 0;
		int return_code = 0x09; 		

		IDT_Device.isCommandRunning = true;
		waitForNotification();	 					
	    													
		TaskManager.TaskStartRet r;
		int loopNum = 0;						

			  // newData is built for every device but is sent only to VP8800, with sub-command
			  // 0x23. Other devices send data as given, with sub-command 0x03.
			  byte [] newData = new byte[data.length+1];  // prefix byte followed by the CAPK data
		       newData[0] = 0x01;
		       System.arraycopy(data, 0, newData, 1, data.length);

			do {
				if(connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(((byte)0xD0),((byte)0x23),newData)) , 0, respData);
				}else {
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(((byte)0xD0),((byte)0x03),data))    , 0, respData);
				}

				loopNum++;
	           
				if (r == TaskManager.TaskStartRet.SUCCESS){
					if(respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					else if (respData.resData.length == 1 && respData.resData[0] == 0){							
						IDT_Device.isCommandRunning = false;		
						respData.statusCode = 3;
						return 3;
					} else { 
				         int len = respData.resData.length;
				        
				         return_code = 0x09; 
				         if (len > 11){  // byte 10: command, byte 11: status
				        	 return_code = respData.resData[11]; 
				        	 execute_return_code = respData.resData[10];
				        	 if(return_code != 0){
				        		 return_code = 0x09;
				        	 }
				         }
					}
				}
				// Uses the same signed-byte comparison with 0xD0 as the remove loop.
				if (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != (byte)0xD0)) {
					try {
						Thread.sleep(100);
					} catch (java.lang.InterruptedException e) {
										
					}
				} 	
						 
			} while (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != (byte)0xD0));
						 	        									
		int returnCode = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	//Set the CAPKs in the reader
	public int emv_setCAPK(byte[] data, ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		} 
		
		if (false == readyForNextCommand || false == readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		} 
		
		// Uses the same device rule as emv_removeCAPK, including the isICCDeviceSelected exception
		// for KIOSK_III and VENDI.
		if ((this.isICCDeviceSelected() && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB) 
			|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI){
			//ok
		}else{
			respData.statusCode = 20;
			return 20;
		}		
		
		if (false == device_isConnected()) {	
			respData.statusCode = 1;
			return 1;
		} 
		
		int dataLen = (null == data) ? 0 :  data.length;        
		// A null data also fails here, so the data.length uses below never see null.
		if (dataLen < 1 || dataLen > 2032){
			respData.statusCode = 27392;
			return 27392;
		}			
		
		int execute_return_code = 0;
		int return_code = 0x09; 		

		IDT_Device.isCommandRunning = true;
		waitForNotification();	 					
	    													
	    TaskManager.TaskStartRet r;			
		int loopNum = 0;						

		if(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || 
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
		   connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
		   connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
		   connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
			if( connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || 
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			// VP8800 stores through 0xD0/0x23 with leading byte 0x02, where ctls_setCAPK uses
			// 0x01.
			if(connectedDevice == DEVICE_TYPE.DEVICE_VP8800){
		        byte [] newdata = new byte[data.length+1];
		        newdata[0] = 0x02;
		        System.arraycopy(data, 0, newdata, 1, data.length);

				do{
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(((byte)0xD0),((byte)0x23),newdata)) , 0, respData);

					loopNum++;
		            if (r == TaskManager.TaskStartRet.SUCCESS){
						if(respData.resData == null) {
							IDT_Device.isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						else if (respData.resData.length == 1 && respData.resData[0] == 0){							
							IDT_Device.isCommandRunning = false;		
							respData.statusCode = 3;
							return 3;
						} else { 
					         int len = respData.resData.length;
					        
					         return_code = 0x09; 
					         if (len > 11){  // byte 10: command, byte 11: status
					        	 return_code = respData.resData[11]; 
					        	 execute_return_code = respData.resData[10];
					        	 if(return_code != 0){
					        		 return_code = 0x09;
					        	 }
					         }
						}
					}
				} while (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != (byte)0xD0));
			}else{		
				// Other listed devices use group 0x60 with sub-command 0x0A. The loop repeats
				// until the status is 0 and byte 10 equals 0x60, or until maxLoopNum attempts are
				// used.
				do {  // repeat until get success response from device
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(((byte)0x60),((byte)0x0A),data)) , 0, respData);

					loopNum++;
		           
					if (r == TaskManager.TaskStartRet.SUCCESS){
						if(respData.resData == null) {
							IDT_Device.isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						else if (respData.resData.length == 1 && respData.resData[0] == 0){							
							IDT_Device.isCommandRunning = false;		
							respData.statusCode = 3;
							return 3;
						} else { 
					        int len = respData.resData.length;
					        
					        return_code = 0x09; 
					        if (len > 11){  // byte 10: command, byte 11: status
					        	return_code = respData.resData[11]; 
					        	execute_return_code = respData.resData[10];
					        	if(return_code != 0){
					        		return_code = 0x09;
					        	}
					        }
						}
					}
					if (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != 0x60)) {
						try {
							Thread.sleep(100);
						} catch (java.lang.InterruptedException e) {
											
						}
					}	
							 
				} while (loopNum < maxLoopNum && (return_code != 0 || execute_return_code != 0x60));
			}
		}else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
			// These prefixes end in 03, where the remove requests end in 02. The request is sent
			// once, without retry.
			r = sendCommand_helper("72460403" + Common.bytesToHex(data), 0, respData);
		} else {

   		r = sendCommand_helper("72468403" + Common.bytesToHex(data), 0, respData);
		}  				
						
		// The same final step as the other methods: returnACK decides the code, the running flag
		// is cleared and the status is stored.
		int returnCode = returnACK(r, respData);
		IDT_Device.isCommandRunning = false;
		respData.statusCode = returnCode;					
		return returnCode;
	}

}
