/*
 * Sends add-key and remove-key commands for the `ctls` and `emv` paths to the connected reader,
 * and reports one integer status both as the return value and in `respData.statusCode`. Each
 * public method follows the same order: reject a null `respData`, check the two ready flags, check
 * that the device type is supported, check the connection, and validate the payload length. It
 * then sets `isCommandRunning`, calls `waitForNotification`, sends through `sendCommand_helper`
 * (retrying up to `maxLoopNum` on framed commands) and turns the outcome into a code with
 * `returnACK`. The static `connectedDevice` selects the command bytes, the payload framing and
 * whether `waitForVivo` runs first.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	/**
	 * Upper bound on send attempts in every retry loop. Because the loops are do-while, at least
	 * one send happens even if this is 0 or negative. With the default of 1, `loopNum` is 1 after
	 * the first send and the loop always exits, so there are no retries and no sleep.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked together with `readyForCardSwipe` by each public method. If either is false, the
	 * method returns 29696 before touching the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set to true just before `waitForNotification`, and cleared before every return that follows
	 * that point, including the early 21 and 3 returns inside the loops.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Static, yet it is read through `this` next to the instance flag `readyForNextCommand`, so it
	 * is shared across all instances.
	 */
	public static boolean readyForCardSwipe = true;
		/**
		 * Chooses which branch, command bytes and prefix each method uses. The default
		 * `DEVICE_UNIMAG` is outside the `ctls` allow-lists, so both `ctls` methods return 20
		 * until this is changed.
		 */
		private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	
	// EMV Section
	
	
	// Current supported capk length is 6
	public int ctls_removeCAPK(byte[] capk, ResDataStruct respData)
	{
		// With no `respData` there is nowhere to store a status, so only the return value carries
		// 27392. The same code is also used for a bad payload length.
		if (respData == null ) {
			return 27392;
		}		

		if (this.readyForNextCommand && this.readyForCardSwipe) {
			
			// Allow-list of thirteen device types. Any other type gets 20, and the connection is
			// never checked, so an unsupported reader reports 20 even when it is disconnected.
			if( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)  &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)  &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)  &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)  ) {
				
				respData.statusCode = 20;
	    		return 20;
			}

			
			if (!this.device_isConnected()) {
				respData.statusCode = 1;
	    		return 1;
			}
		
			// parameter validation
			int dataLen = (capk == null) ? 0 : capk.length;
		
			// A null `capk` maps to length 0 and is rejected here, which keeps the `capk.length`
			// use below from failing. Only exactly 6 bytes pass.
			if (dataLen!=6) {
				respData.statusCode = 27392;
	    		return 27392;
			}
			
		
			
			int returnCode = 0; 
			int loopNum = 0;		
			TaskManager.TaskStartRet r;			
			isCommandRunning = true;
			waitForNotification();
			// `rt` starts at the non-success value 9. If a send does not return SUCCESS, `rt` and
			// `cmd` keep their last values, and the loop ends only on that or when attempts run
			// out.
			int rt = 9;
			int cmd = 0;
			// VP8800 variant takes the key data prefixed with 0x01
			byte[] newcapk = new byte[capk.length+1];
			newcapk[0] = 0x01;
			System.arraycopy(capk,0,newcapk,1,capk.length);
			do {
				// Both variants send command byte -48 (0xD0 unsigned). VP8800 readers use
				// sub-command 0x24 with the prefixed 7-byte array, while other readers use 0x04
				// with the raw 6 bytes.
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT))
					r = sendCommand_helper( Common.getHexStringFromBytes( Common.grsiP2Command((byte)-48, (byte)0x24, newcapk) ),0, respData);
				else
					r = sendCommand_helper( Common.getHexStringFromBytes( Common.grsiP2Command((byte)-48, (byte)0x04, capk) ),0, respData);
				
				
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {		
					// A successful send that produced no response data is reported as 21 straight
					// away, without retrying.
					if (respData.resData==null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					// A response of exactly one zero byte ends the method with 3, without
					// retrying.
					if (respData.resData.length ==1 && respData.resData[0]==0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					rt = 9;cmd=0;
					int len = respData.resData.length;
					// Success needs at least 12 response bytes: byte 11 is taken as the status and
					// byte 10 as the echoed command. Any nonzero status becomes 9. For example,
					// `resData[10] = -48` and `resData[11] = 0` gives `rt = 0`, `cmd = -48`, and
					// the loop exits.
					if (len>11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if (rt!= 0) {
							rt = 9;
						}
					}
				}
				// For example, with `maxLoopNum = 3` and every reply failing, there are three
				// sends and two 100 ms sleeps. After the last attempt the loop breaks without
				// sleeping.
				if (loopNum >=maxLoopNum || ((rt == 0) && (cmd == -48)) ) { 
					break;
				} else {
					try {
						// An interrupt is swallowed here, which also clears the thread's
						// interrupted status. The loop just carries on.
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}
				}
			} while(true);
			// `r` is always assigned here because the do-while body runs at least once. Only the
			// last attempt's result and response are passed to `returnACK`.
			returnCode = returnACK(r, respData);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		} else {
			respData.statusCode = 29696;
			return 29696;				
		}	
	}
	
	
	public int emv_removeCAPK(byte[] capk, ResDataStruct respData)
	{
		if (respData == null ) {
			return 27392;
		}	
		
		if (this.readyForNextCommand && this.readyForCardSwipe) {

			// Supported when `isICCDeviceSelected()` is true and the reader is not `UNIPAY` or
			// `UNIPAY_USB`, or when the reader is `KIOSK_III` or `VENDI` whatever the selection.
			// Everything else falls to the 20 at the final else.
			if((isICCDeviceSelected() && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) || 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
				
				if (!this.device_isConnected()) {
					respData.statusCode = 1;
		    		return 1;
				}
			
				// parameter validation
				int dataLen = (capk == null) ? 0 : capk.length;
			
				// Exactly 6 bytes are required, as in `ctls_removeCAPK`. A null `capk` counts as
				// length 0 and is rejected.
				if (dataLen!=6) {
					respData.statusCode = 27392;
		    		return 27392;
				}
				
			
				
				int returnCode = 0; 
					isCommandRunning = true;
					waitForNotification();
				TaskManager.TaskStartRet r;
				
				// These twelve types get a framed command built by `Common.grsiP2Command`.
				// `MINISMART_II`, `AUGUSTA` and all other types that passed the check above get a
				// raw hex string sent once.
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || 
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||	
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || 
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
					// Only `VP3300_AJ` and `UNIPAY_I_V` wait on `waitForVivo` before the first
					// send. The other framed types send right after `waitForNotification`.
					if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
						waitForVivo();
					
					int loopNum = 0;
					if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT))
					{
						int rt = 9;
						int cmd = 0;
						// The VP8800 path shares sub-command 0x24 with `ctls_removeCAPK` and tells
						// the two apart by the first byte: 0x02 here, 0x01 there. A 6-byte key
						// becomes 7 bytes.
						byte[] newdata = new byte[capk.length+1];
						newdata[0] = 0x02;
						System.arraycopy(capk,0,newdata,1,capk.length);
						do {
							r = sendCommand_helper( Common.getHexStringFromBytes( Common.grsiP2Command((byte)-48, (byte)0x24, newdata) ),0, respData);
							loopNum++;
							if (r == TaskManager.TaskStartRet.SUCCESS) {		
								if (respData.resData==null) {
									isCommandRunning = false;
									respData.statusCode = 21;
									return 21;
								}
								if (respData.resData.length ==1 && respData.resData[0]==0x00) {
									isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								}
								rt = 9;cmd=0;
								int len = respData.resData.length;
								if (len>11) {
									rt = respData.resData[11];
									cmd = respData.resData[10];
									if (rt!= 0) {
										rt = 9;
									}
								}
							}
						// Unlike the other retry loops, this one has no sleep, so with
						// `maxLoopNum` above 1 failed attempts are resent back to back.
						if ((loopNum >=maxLoopNum) || ((rt == 0) && (cmd == -48))) { 
							break;
						}
					} 
					while(true);
					}
					else
					{
						do {
							// Non-VP8800 framed readers use command 96 (0x60) with sub-command
							// 0x09, so a success reply must echo 96 in byte 10 rather than -48.
							r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)0x09, capk) ),0, respData);
							loopNum++;
							// Declared inside the loop, so every attempt starts again from `rt =
							// 9`, `cmd = 0`.
							int rt = 9;
							int cmd = 0;
							if (r == TaskManager.TaskStartRet.SUCCESS) {		
								if (respData.resData==null) {
									isCommandRunning = false;
									respData.statusCode = 21;
									return 21;
								}
								if (respData.resData.length ==1 && respData.resData[0]==0x00) {
									isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								}
								rt = 9;cmd=0;
								int len = respData.resData.length;
								if (len>11) {
									rt = respData.resData[11];
									cmd = respData.resData[10];
									if (rt!= 0) {
										rt = 9;
									}
								}
							}
							if (loopNum >=maxLoopNum || ((rt == 0) && (cmd == 96)) )  { 
								break;
							} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
							}
							}
						} 
						while(true);
					}
				}
			else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
				// Single send with no retry loop. The hex of `capk` is appended to a fixed prefix
				// that differs from the else-branch prefix only in its third byte, 04 against 84.
				r = sendCommand_helper("72460402" + Common.bytesToHex(capk),0, respData);	
			} else {
				r = sendCommand_helper("72468402" + Common.bytesToHex(capk),0, respData);			  
			}
				// Every branch, framed or raw, ends here, so the outcome is always mapped by
				// `returnACK` from the last `r`.
				returnCode = returnACK(r, respData);

				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				respData.statusCode = 20;
	    		return 20;			
			}
		} else {
			respData.statusCode = 29696;
			return 29696;				
		}
	}

	
	public int ctls_setCAPK(byte[] data, ResDataStruct respData)
	{
		if (respData == null ) {
			return 27392;
		}		

		if (this.readyForNextCommand && this.readyForCardSwipe) {

			if( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)  &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)  &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)  &&  
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)  && 
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)  ) {
				
				respData.statusCode = 20;
	    		return 20;
			}

			
			if (!this.device_isConnected()) {
				respData.statusCode = 1;
	    		return 1;
			}
		
			// parameter validation
			int dataLen = (data == null) ? 0 : data.length;
		

			// Accepts 1 to 2032 bytes. Null and empty arrays both count as 0 and fail with 27392,
			// which guards the `data.length` use below.
			if (dataLen < 1 || dataLen > 2032) {
				respData.statusCode = 27392;
	    		return 27392;
			}
			
		
			
			int returnCode = 0; 
				isCommandRunning = true;
			TaskManager.TaskStartRet r ;
			int loopNum = 0;		
			waitForNotification();
			int rt = 9;
			int cmd = 0;
			// VP8800 variant takes the data prefixed with 0x01
			byte[] newData = new byte[data.length + 1]; 
			newData[0] = 0x01;
			System.arraycopy(data, 0, newData, 1, data.length);
			do {
				// VP8800 readers use sub-command 0x23 with the 0x01-prefixed copy, and other
				// readers use 0x03 with `data` as given. Both expect -48 echoed on success.
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) 
				{
					r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)0x23, newData) ),0, respData);
				}
				else
				{
					r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)0x03, data) ),0, respData);		
				}
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {		
					if (respData.resData==null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if (respData.resData.length ==1 && respData.resData[0]==0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					rt = 9;cmd=0;
					int len = respData.resData.length;
					if (len>11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if (rt!= 0) {
							rt = 9;
						}
					}
				}
				// Same exit rule as the remove loop: success needs status 0 with command -48
				// echoed, otherwise the loop sleeps 100 ms until `maxLoopNum` attempts are used.
				if (loopNum >=maxLoopNum || ((rt == 0) && (cmd == -48)) ) { 
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}		
				}
			} while(true);
			returnCode = returnACK(r, respData);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		} else {
			respData.statusCode = 29696;
			return 29696;				
		}	
	}

	
	public int emv_setCAPK(byte[] data, ResDataStruct respData)
	{
		if (respData == null ) {
			return 27392;
		}		

		if (this.readyForNextCommand && this.readyForCardSwipe) {

			// The same support rule as `emv_removeCAPK`. Unsupported readers return 20 from the
			// final else, before the connection check.
			if((isICCDeviceSelected() && 
					(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))  ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
				if (!this.device_isConnected()) {
					respData.statusCode = 1;
		    		return 1;
				}
			
				// parameter validation
				int dataLen = (data == null) ? 0 : data.length;
			
	
				// The same 1 to 2032 byte range as `ctls_setCAPK`.
				if (dataLen < 1 || dataLen > 2032) {
					respData.statusCode = 27392;
		    		return 27392;
				}
				
			
				
				int returnCode = 0; 
					isCommandRunning = true;
					// Check to see if there is existing command in waiting state
					waitForNotification();
				TaskManager.TaskStartRet r ;
				
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||	
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || 
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)||
				   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
					// `waitForVivo` runs here only for `VP3300_AJ` and `UNIPAY_I_V`, after
					// `waitForNotification`.
					if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) )
					{
						// If Vivo need to check page display
						waitForVivo();
					}
					
					int loopNum = 0;
					if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) 
					{
						int rt = 9;
						int cmd = 0;
						// A prefix of 0x02 under sub-command 0x23 separates this from
						// `ctls_setCAPK`, which uses 0x01 under the same sub-command. For example,
						// 100 bytes of data become 101.
						byte[] newdata = new byte[data.length + 1]; // 0x02 followed by data
						newdata[0] = 0x02;
						System.arraycopy(data, 0, newdata, 1, data.length);
						do {
							r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)0x23, newdata) ),0, respData);
							loopNum++;
							if (r == TaskManager.TaskStartRet.SUCCESS) {		
								if (respData.resData==null) {
									isCommandRunning = false;
									respData.statusCode = 21;
									return 21;
								}
								if (respData.resData.length ==1 && respData.resData[0]==0x00) {
									isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								}
								rt = 9;cmd=0;
								int len = respData.resData.length;
								if (len>11) {
									rt = respData.resData[11];
									cmd = respData.resData[10];
									if (rt!= 0) {
										rt = 9;
									}
								}
							}
						// No sleep between attempts here either, so retries on VP8800 follow each
						// other immediately.
						if ((loopNum >=maxLoopNum) || ((rt == 0) && (cmd == -48))) { 
							break;
						}
					} 
					while(true);
					}
					else
					{
						
						do {
							// Sub-command 0x0A under command 96. Success again requires 96 echoed
							// in byte 10 with a zero status in byte 11.
							r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)0x0A, data) ),0, respData);
							loopNum++;
							int rt = 9;
							int cmd = 0;
							if (r == TaskManager.TaskStartRet.SUCCESS) {		
								if (respData.resData==null) {
									isCommandRunning = false;
									respData.statusCode = 21;
									return 21;
								}
								if (respData.resData.length ==1 && respData.resData[0]==0x00) {
									isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								}
								rt = 9;cmd=0;
								int len = respData.resData.length;
								if (len>11) {
									rt = respData.resData[11];
									cmd = respData.resData[10];
									if (rt!= 0) {
										rt = 9;
									}
								}
							}
							if (loopNum >=maxLoopNum || ((rt == 0) && (cmd == 96)) )  { 
								break;
							} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
							}
							}
						} 
						while(true);
					}
				}
				else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
					// Raw hex prefix "72460403" for these two readers versus "72468403" for the
					// rest. The final byte, 03, matches this method's counterpart in
					// `emv_removeCAPK`, which uses 02.
					r = sendCommand_helper("72460403" + Common.bytesToHex(data),0, respData);
				}
				else
				{
					r = sendCommand_helper("72468403" + Common.bytesToHex(data),0, respData);
				}
				// `r` is set on every branch above, so the result is always mapped through
				// `returnACK` before `isCommandRunning` is cleared.
				returnCode = returnACK(r, respData);

				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
			} else {
				respData.statusCode = 20;
	    		return 20;
			}
		} else {
			respData.statusCode = 29696;
			return 29696;				
		}	
	}
	
}
