/*
 * Runs the EMV stages of a card reader: authenticating, completing and cancelling a transaction,
 * reading result tags, and reading the kernel version or check values. For each stage it builds
 * either a hex command string or a packet framed by grsiP2Command, chosen by connectedDevice, and
 * passes it to sendCommand_helper. Most methods first check the device type and connection, then
 * set the static isCommandRunning flag and call waitForNotification before sending. Authenticate,
 * complete and the LCD response start a thread that runs emv_secondResponse with a snapshot of
 * _timeout and a stage number (2, 3 or 1). The static emvCancelTransaction flag, set by
 * emv_cancelTransaction, makes later framed-packet calls return 6144 without sending.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import java.util.Map;

public class IDT_Device{
	/**
	 * Set true when an EMV command starts on DEVICE_AUGUSTA, and false right after that device's
	 * cancel command is sent.
	 */
	private boolean runEMVTransaction = false;
	/**
	 * While true, DEVICE_AUGUSTA commands hold their send and poll every 200 or 250 ms, so each
	 * loop ends only when another thread clears this flag.
	 */
	private boolean runLEDControl = false;
	
	/**
	 * When false, the check-value, kernel-version and result-retrieval calls return 29696 before
	 * touching the reader.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so one flag is shared by every instance; it is set before waitForNotification and
	 * cleared on the error returns that follow.
	 */
	public static boolean isCommandRunning = false;
	private int timeout = 30;
	/**
	 * Picks the command format for every method here; it starts as DEVICE_UNIMAG.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Only written here: emv_cancelTransaction sets it false on its early returns.
	 */
	private static boolean cancelTransaction = false;
	/**
	 * Set true by emv_cancelTransaction, which does not reset it; while it is true, the
	 * framed-packet paths of authenticate and complete return 6144.
	 */
	private static boolean emvCancelTransaction = false;

	/**
	 * Sent as the first data byte, 01 when true and 00 when false.
	 */
	static boolean _forceOnline = false;
	/**
	 * Sent as two bytes, low byte first, and passed as the send timeout on most paths; for example
	 * 300 (0x012C) goes out as 2C 01.
	 */
	static int _timeout = 0;

	/**
	 * Returns 20 when no ICC device is selected or the device is a DEVICE_UNIPAY type, and 1 when
	 * the reader is disconnected. Otherwise it returns returnACK's value for the first answer and
	 * leaves the later answer to the stage-2 thread.
	 */
	public int emv_authenticateTransaction(byte[] tags) {
		if(!isICCDeviceSelected()){
			return 20;
		}
		
		// Both DEVICE_UNIPAY types skip the connection check and go to the else branch, which
		// returns 20.
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				)
		{
			if (!this.device_isConnected()) {
				return 1;
			}
		}else{
			return 20;
		}
		
		isCommandRunning=true;
		waitForNotification();
		int dataLen = 0;
		if(tags!=null)
			dataLen = tags.length;
		int loopNum = 0;
		int cmd = 0x00;
		// Starts at 9 so the retry loop repeats unless a response long enough to parse sets it.
		int rt = 9;

		if ((connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
			runEMVTransaction = true;
		}
		
		ResDataStruct respData = new ResDataStruct();
		
		TaskStartRet r;
		
		
		// These six device types take framed 0x60/0x11 packets; all other types use the hex
		// command string in the else branch.
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT
				)
		{
			if(emvCancelTransaction)
			{
				isCommandRunning = false;
				return 6144;
			}

			// Holds only two bytes: the low and high byte of _timeout.
			byte[] fourByteTimeout = new byte[] { (byte) (_timeout & 0xff),
					(byte) ((_timeout >> 8) & 0xff) };
			// The layout is force byte, timeout low byte, timeout high byte, then the tags; with 5
			// tag bytes the array is 8 bytes long.
			byte[] data = new byte[dataLen + 3];
			data[0] = _forceOnline ? (byte) 0x01 : (byte) 0x00;

			System.arraycopy(fourByteTimeout, 0, data, 1, 2);
			if (dataLen > 0) {
				System.arraycopy(tags, 0, data, 3, tags.length);
			}
			
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III	|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				this.waitForVivo();
			}
			
			// send up to three times until the reader answers command 0x60 with status 0x63
			do {
				// This path sends with timeout 0, while the string path below passes _timeout.
				r = this.sendCommand_helper(
							Common.getHexStringFromBytes(Common.grsiP2Command(
									(byte) 0x60, (byte) 0x11, data)), 0,
							respData);
				loopNum++;
				// A failed send leaves rt and cmd at their previous values, so a failure on the
				// first pass (rt 9) is retried.
				if (r == TaskStartRet.SUCCESS) {
					// A null response returns 21, and a lone 0x00 byte returns 3; both clear the
					// running flag.
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					if (respData.resData.length == 1 && respData.resData[0] == 0x00)
					{
						isCommandRunning = false;
						return 3;
					}

					rt = 9;

					// The status is read from index 11 and the echoed command from index 10 only
					// when the response has more than 11 bytes; a shorter reply keeps rt at 9 and
					// forces another pass.
					int len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
					}
				}
			} while (loopNum > 2 ? false : (rt != 0x63 || cmd != 0x60));
			
			
			// If three sends never produce status 0x63, the method returns returnACK's value
			// without starting the second-response thread.
			if(rt!=0x63)
			{
				isCommandRunning = false;
				return returnACK(r,respData);
			}
		}else
		{
			
			// With forceOnline false, _timeout 30 (0x001E) and no tags, the string is 7246 0502 00
			// 1E00 in hex text.
			String foreceOnline = _forceOnline ? "01" : "00";
			byte[] fourByteTimeout = new byte[] { (byte) (_timeout & 0xff),
					(byte) ((_timeout >> 8) & 0xff) };
			// DEVICE_AUGUSTA waits for any LED control to finish before sending.
			if ((connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
			{
				//wait LED complete
				while(runLEDControl)
			    {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
			    }
			}
			r = this.sendCommand_helper(
					"7246" + "0502" + foreceOnline+ Common.bytesToHex(fourByteTimeout)
							+ (tags==null?"":Common.bytesToHex(tags)), _timeout, respData);
		}


		// Copies _timeout into a final local so the thread can capture it, and so a later change
		// to _timeout does not affect this thread.
		final int timeout2 = _timeout;
		new Thread(new Runnable() {
			public void run() {
				emv_secondResponse(timeout2, 2);
			}
		}).start();
		// Returns as soon as the first answer is handled; isCommandRunning is not cleared on this
		// path.
		return returnACK(r,respData);
		
	}//end of function emv_authenticateTransaction

	/**
	 * Four bytes built by emv_lcdControlResponse: result, 0x01, 0x00, lcdMode.
	 */
	private byte[] lcd_data = null;
	public void emv_lcdControlResponse(byte result,byte lcdMode)
	{	
		// The field is filled before the stage-1 thread starts, so it is in place when that thread
		// runs.
		lcd_data = new byte[4];
		lcd_data[0] = result;
		lcd_data[1] = 0x01;
		lcd_data[2] = 0x00;
		lcd_data[3] = lcdMode;
		
		final int timeout2 = _timeout;
		new Thread(new Runnable() {
			public void run() {
				emv_secondResponse(timeout2, 1);
			}
		}).start();
	}
	
	
	
	public int emv_completeTransaction(boolean commError,
			byte[] authCode, byte[] iad, byte[] tlvScripts,
			byte[] tags) {
				
		// Most devices send 00 when commError is true and 01 when it is false; the BTPAY types
		// below reverse this.
		String commError_str = commError ? "00" : "01";
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY 
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
		{
			commError_str = commError ? "01" : "00";	
		}
		
		if(!isICCDeviceSelected()||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			return 20;
		}
		
		if(!this.device_isConnected())
		{ 
			return 1;
		}

		isCommandRunning=true; 
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		if ((connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			runEMVTransaction = true;
		}
		
		// When there is no communication error, a TLV body follows the flag: 8A with the authCode
		// length and bytes, then 91 with the iad length and bytes, then the scripts and extra tags
		// as given. An authCode of 30 30 adds 8A023030.
		if (!commError) {
			// authCode must be exactly two bytes; null or any other length returns 27392 before
			// anything is sent.
			if (authCode == null) {
				isCommandRunning=false;
				return 27392;
			}
			if (authCode.length != 2) {
				isCommandRunning=false;
				return 27392;
			}
			// Null optional parts become empty arrays so the length checks below simply skip them.
			if (iad == null)
				iad = new byte[] {};
			if (tlvScripts == null)
				tlvScripts = new byte[] {};
			if (tags == null)
				tags = new byte[] {};

			byte[] t8A = new byte[] { (byte) 0x8A, (byte) authCode.length };
			commError_str = commError_str
					+ Common.getHexStringFromBytes(t8A);
			commError_str = commError_str
					+ Common.getHexStringFromBytes(authCode);
			if (iad.length > 0) {
				byte[] t91 = new byte[] { (byte) 0x91, (byte) iad.length };
				commError_str = commError_str
						+ Common.getHexStringFromBytes(t91);
				commError_str = commError_str
						+ Common.getHexStringFromBytes(iad);
			}
			if (tlvScripts.length > 0) {
				commError_str = commError_str
						+ Common.getHexStringFromBytes(tlvScripts);
			}
			if (tags.length > 0) {
				commError_str = commError_str
						+ Common.getHexStringFromBytes(tags);
			}
		}

		// rt stays 9 and is returned on the string paths when no response data arrives.
		int rt = 9;
		int loopNum = 0;
		int cmd = 0x00;
		TaskStartRet r;

		String fcommError_str;
		
		
		// The BTPAY types send 7246 03 followed by the flag and TLV body, and get no retry loop.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			fcommError_str = "7246" + "03" + commError_str;
			r = this.sendCommand_helper(fcommError_str, _timeout, respData);
			
			
			
			if (respData.resData == null || respData.resData.length == 0)
			{
				isCommandRunning=false; 
				return rt;
			}
			byte[] tmp2 = respData.resData;

			// A 9-byte reply with 0x15 at index 3 returns bytes 4 and 5 as a high/low pair; for
			// example 01 02 gives 258.
			if (respData.resData.length == 0x09 && tmp2[3] == 0x15) {
				isCommandRunning=false; 
				return tmp2[5] + tmp2[4] * 256;
			}// return value
			// A 3-byte reply starting with 0x15 returns bytes 1 and 2 as a high/low pair.
			if (respData.resData.length == 0x03 && tmp2[0] == 0x15) {
				isCommandRunning=false; 
				return tmp2[2] + tmp2[1] * 256;
			}
			
			// Any 2-byte reply returns byte 0 as the high part and byte 1 as the low part.
			if (respData.resData.length == 0x02 ) {
				isCommandRunning=false; 
				return tmp2[1] + tmp2[0] * 256;
			}
			
			if(r!=TaskStartRet.SUCCESS)
			{
				isCommandRunning=false; 
				return tmp2[1] * 256 + tmp2[2];
			}

		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
		{

			// DEVICE_AUGUSTA again waits for the LED flag before sending.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				//wait LED complete
				while(runLEDControl)
			    {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
			    }
      	    }
			// DEVICE_MINISMART_II and DEVICE_AUGUSTA send 7246 05 03 with the flag and TLV body,
			// and parse the reply the same way as the BTPAY branch.
			fcommError_str = "72" + "46" + "05" + "03" + commError_str;
			r = this.sendCommand_helper(fcommError_str, _timeout, respData);
			
			if (respData.resData == null || respData.resData.length == 0)
			{
				isCommandRunning=false; 
				return rt;
			}
				
			byte[] tmp2 = respData.resData;
			if (respData.resData.length == 0x09 && tmp2[3] == 0x15) {
				isCommandRunning=false; 
				return tmp2[5] + tmp2[4] * 256;
			}// return value
			if (respData.resData.length == 0x03 && tmp2[0] == 0x15) {
				isCommandRunning=false; 
				return tmp2[2] + tmp2[1] * 256;
			}
			
			if (respData.resData.length == 0x02 ) {
				isCommandRunning=false; 
				return tmp2[1] + tmp2[0] * 256;
			}
			if(r!=TaskStartRet.SUCCESS)
			{
				isCommandRunning=false; 
				return tmp2[1] * 256 + tmp2[2];
			}//end of if failed
		}else
		{
			// Every other type uses framed 0x60/0x12 packets that carry the hex body converted
			// back to bytes.
			if (emvCancelTransaction) 
			{
				isCommandRunning = false;
				return 6144;
			}
			
			// send up to three times until the reader answers command 0x60 with status 0x63
			do {
				// Unlike authenticate, this retry sends with _timeout rather than 0.
				r = this.sendCommand_helper(
						Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60,
								(byte) 0x12, Common.getBytesFromHexString(commError_str))),
						_timeout, respData);
				loopNum++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning=false; 
						return 21;
					}
					if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
						isCommandRunning=false; 
						return 3;
					}

					rt = 9;

					int len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
					}
				}
			} while (loopNum > 2 ? false : (rt != 0x63 || cmd != 0x60));
			// Without status 0x63 after the retries, the method returns without starting the
			// stage-3 thread.
			if(rt!=0x63)
			{
				isCommandRunning = false;
				return returnACK(r, respData);
			}
			
		}
		
		// the BTPAY readers get no second response
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			// Non-BTPAY types hand the later answer to the stage-3 thread and leave
			// isCommandRunning set here.
			final int timeout2 = _timeout;
			new Thread(new Runnable() {
				public void run() {
					emv_secondResponse(timeout2, 3); 
				}
			}).start();
		} else {
			isCommandRunning = false;
		}
		return returnACK(r, respData);
	}//end of emv_completeTransaction

	
	/**
	 * Only DEVICE_AUGUSTA is accepted. It sends 7246 09 01, stores returnACK's value in
	 * respData.statusCode, and lets convertIDG rework respData in place.
	 */
	public int emv_getEMVKernelCheckValue(ResDataStruct respData) 
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if((connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			return 20;
		}
		
		if (!this.device_isConnected()) {
			return 1;
		}
	
		TaskStartRet r;
		isCommandRunning=true;
		waitForNotification();
		
		r = sendCommand_helper("7246" + "09" + "01", 0,
					respData);
		int returnCode = returnACK(r,respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		isCommandRunning=false;
		return returnCode;
	}
	
	/**
	 * Same flow as the kernel check value, but it sends 7246 09 02.
	 */
	public int emv_getEMVConfigurationCheckValue(ResDataStruct respData) 
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if((connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			return 20;
		}
		
		if (!this.device_isConnected()) {
			return 1;
		}
		
		TaskStartRet r;
		isCommandRunning=true;
		waitForNotification();
		
		r = sendCommand_helper("7246" + "09" + "02", 0,
					respData);
		int returnCode = returnACK(r,respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		isCommandRunning=false;
		return returnCode;
	}
	

	/**
	 * The reader's answer, read as ASCII, is appended to the caller's builder, so text already in
	 * the builder is kept.
	 */
	public int emv_getEMVKernelVersion(StringBuilder version) 
	{
		
		if(!readyForNextCommand)
		{
			return 29696;
		}
		
		if(!isICCDeviceSelected())
		{
			return 20;
		}

		if (!this.device_isConnected()) {
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();	
		TaskStartRet r;
		
		
		// These types return 20 before isCommandRunning is set.
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT
				)
		{
			return 20;
		}else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			isCommandRunning=true;
			waitForNotification();
			// DEVICE_AUGUSTA adds a 02 subcommand; other types send just 7246 08.
			r = sendCommand_helper("7246" + "08" + "02", 0,
						respData);
		}
		else
		{
			isCommandRunning=true;
			waitForNotification();
			r = sendCommand_helper("7246" + "08", 0,
						respData);
		}
		int returnCode = returnACK(r,respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		
		String verStr = Common.getAsciiFromByte(respData.resData);
		version.append(verStr);
		
		isCommandRunning=false;
		return returnCode;
	
	}
	
	/**
	 * Unlike the other commands, this one does not check the connection before sending.
	 */
	public int emv_cancelTransaction(ResDataStruct respData) {

		if(!isICCDeviceSelected()||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			return 20;
		}	
		isCommandRunning=true;// indicate a command is running
		
		waitForNotification();
		
		TaskStartRet r;
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT
			)
		{
			
			
			//flag the running EMV transaction as cancelled, then wait 0.3s
			emvCancelTransaction = true;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
            // Send 0x05/0x01 with no data. The loop runs again only while the status is 0 and the
            // echoed command is not 0x05, and it stops after three passes.
            int rt=9;
            int loopNum = 0;
        	int cmd = 0x00;
        	do {
        		r = this.sendCommand_helper(
        				Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05,(byte) 0x01,new byte[]{})), 0, respData);
        		loopNum++;

        		// With no response, rt becomes 21, which ends the loop after the half-second
        		// pause; r then goes to returnACK.
        		if (r == TaskStartRet.NO_RESPONSE)
        		{
        			rt = 21;
        			try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
        		}
        		if (r == TaskStartRet.SUCCESS) {
        			if (respData.resData == null){
        				cancelTransaction = false;
        				isCommandRunning=false; 
        				return 21;
    				}

        			// A lone 0x00 byte on the first or second pass sets rt 0 and cmd 0 to force a
        			// retry; on the third pass it returns 3.
        			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
        				if(loopNum > 2)
        				{
        					cancelTransaction = false;
        					isCommandRunning=false; 
        					return 3;
        				}
        				else
        				{
        					rt=0; 
    						cmd= 0x00;
        				}
    				}else
    				{
    					rt = 9;
    					int len = respData.resData.length;
    					if (len > 11) {
    						rt = respData.resData[11];
    						cmd = respData.resData[10];
    						
    						// Any nonzero status is turned into 9, which ends the loop; a reply of
    						// 11 bytes or fewer also leaves 9.
    						if(rt!=0)
    						{
    							rt = 9; 
    						}
    					}
    				}
        			
        		}
        	} while (loopNum > 2 ? false : ((rt == 0x00 && cmd != 0x05) || rt == 0x15));
			
		}
		else
		{
			// Types outside the framed group send the plain string 7246 06, and DEVICE_AUGUSTA
			// first waits for the LED flag.
			if ((connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) { 
				runEMVTransaction = true;

				//wait for the LED control to finish
				while(runLEDControl)
			    {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
			    }
			}
				
			r = this.sendCommand_helper("7246" + "06", 0, respData);
			
			
			// For DEVICE_AUGUSTA, the thread clears isCommandRunning only after the
			// after-transaction LED control returns, so the lock outlives this method.
			if ((connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) { 
				runEMVTransaction = false;
				//run the after-transaction LED control in the background, then release the command lock
				new Thread(new Runnable() {
					public void run() {
						emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, 5);
						isCommandRunning=false;
					}
				}).start();
			}
		}

			
		int returnCode = returnACK(r,respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);

		// DEVICE_AUGUSTA leaves clearing the flag to the LED thread started above.
		if ((connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) { 
				//do nothing
		}else
		{
			isCommandRunning=false;
		}
		
		return returnCode;
	}//end of emv_cancelTransaction

	/**
	 * Tags found in the reply are merged into retrievedTags with putAll, so entries already there
	 * are kept unless the same keys come back.
	 */
	public int emv_retrieveTransactionResult(byte[] tags, Map<String, Map<String, byte[]>> retrievedTags){

    	if(!readyForNextCommand)
    	{
    		return 29696;
    	}
    	
    	// Only these seven device types are accepted; any other returns 20.
    	if((connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
			&&connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
			&&connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
			&&connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
			&&connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
			&&connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
			&&connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT))
		{
			return 20;
		}

		if (!this.device_isConnected()) {
			return 1;
		}
		
		
		// Empty or null tags return 27392 before the flag is set.
		if(tags==null||tags.length==0)
		{
			return 27392;
		}
		
		ResDataStruct respData = new ResDataStruct();
		TaskStartRet r;
       
        isCommandRunning=true;// indicate a command is running
		waitForNotification();
		
		
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			// The tag count goes out as one hex byte followed by 00; for example 3 tag bytes give
			// 7246 07 01 03 00 and then the tags.
			r = this.sendCommand_helper(
					"7246" + "07" + "01"
							+ String.format("%02X", (byte) tags.length) + "00"
							+ Common.getHexStringFromBytes(tags), 0,
					respData);
			
			// When index 3 is 0x06 and there are more than 7 bytes, the TLV is read from index 4
			// and the last 3 bytes are left out; a 20-byte reply yields 13 TLV bytes.
			if (respData.resData != null && respData.resData.length > 7
					&& respData.resData[3] == 0x06) {
				int tvlLen = respData.resData.length - 7;
				byte[] tlvData = new byte[tvlLen];
				System.arraycopy(respData.resData, 4, tlvData, 0, tvlLen);
				Map<String, Map<String, byte[]>> returnTags = Common.processTLV(tlvData);
				retrievedTags.putAll(returnTags);
			}
		
		}else
		{
			// The framed 0x60/0x13 retry here waits for status 0x00 rather than 0x63.
			int loopNum = 0;
	        int cmd = 0x00;
	    	int rt = 9;
	    	do {
				r = this.sendCommand_helper(
		        		Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60,(byte) 0x13, tags)), _timeout, respData);
				loopNum++;
	
				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null){
						isCommandRunning=false;
						return 21;
					}
	
					if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
						isCommandRunning=false; 
						return 3;
					}
						
					rt = 9;
					int len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
					}
				}
			} while (loopNum > 2 ? false : (rt != 0x00 || cmd != 0x60));
			
			if (rt != 0) {
				isCommandRunning=false;
				return returnACK(r,respData);
			}
	
	    	int dataLen = 0;
	    	
	    	if(respData.resData.length > 13)
	    	{
	    		// The length field is big-endian at indexes 12 and 13; for example 00 10 gives 16.
	    		dataLen = ((respData.resData[12]&0xFF) << 8)|(respData.resData[13]&0xFF);
	    	}
	    	byte scriptSate = 0;
	    	// The first counted byte, at index 14, is a script state, and the remaining dataLen-1
	    	// bytes from index 15 are parsed as TLV, but only if they fit inside the response.
	    	if(dataLen>1 && dataLen <= respData.resData.length - 14)
	    	{
	    		scriptSate = respData.resData[14];
	    		byte[] tlvData = new byte[dataLen-1];
				System.arraycopy(respData.resData, 15, tlvData, 0, dataLen - 1);
				Map<String, Map<String, byte[]>> returnTags = Common.processTLV(tlvData);
				retrievedTags.putAll(returnTags);
	    	}
	    	
		}

    	// Both paths end here, where returnACK's value becomes the status code and convertIDG
    	// reworks respData.
    	int returnCode = returnACK(r,respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		
        isCommandRunning=false;
		return returnCode;

	}


}//end of class
