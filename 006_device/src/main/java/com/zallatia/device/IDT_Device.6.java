/*
 * Manages CAPK and CRL entries on a connected card reader and sends a few fixed commands. Each
 * public method first checks that an ICC device is selected and connected, then builds a hex
 * command string chosen by connectedDevice, sends it with sendCommand_helper and turns the outcome
 * into an int status through returnACK. UniPay III and UniPay I_V readers, USB or not, get a
 * grsiP2Command built with command 96 and a per-operation sub-command, sent inside a retry loop
 * that can return early with 21 or 3. Other readers get one send of a fixed hex prefix followed by
 * the caller's bytes in hex. Most methods then store that status in respData.statusCode and pass
 * respData to convertIDG before returning it, so respData carries both the reply and the status.
 */
package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;

public class IDT_Device  {

	/**
	 * Every method branches on this value. With the initial DEVICE_UNIPAY, each emv_ method
	 * returns 20 before sending anything, while the icc_ methods do not test for UniPay.
	 */
	private DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Fetches the CAPK entry named by capk_idx. It returns 20 when no ICC device is selected or
	 * the reader is UniPay or UniPay USB, 1 when not connected, and 27392 for an empty index.
	 * Otherwise it returns the returnACK status. A null capk_idx throws NullPointerException at
	 * the length read.
	 */
	public int emv_retrieveCAPK(byte[] capk_idx, ResDataStruct respData) {
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}
		
		int totalLen = capk_idx.length;
		if (totalLen < 1) {
			return 27392;
		}			

		String strCAPKIndex = null;
		TaskStartRet taskRet = null;	
		int statusCode;
		
		if( (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ) {
			
			// Only the non-USB variants call waitForVivo, and they call it once, before the first
			// send rather than before each retry.
			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			// retry until the reader answers command 0x60 with a success status, at most six times
			int loopCount=0;
			int statusByte0=0x09, statusByte1=0x00;
			// The loop exits in two ways. Any reply longer than 11 bytes ends it by pushing
			// loopCount to 100, whatever its status bytes hold. Otherwise loopCount passes 5, so
			// only a failed send or a short reply leads to another attempt. For example, six
			// successful sends that each return 8 bytes leave loopCount at 6 and fall through to
			// returnACK with the last taskRet.
			do {
				// The packet is rebuilt on every attempt from command 96, sub-command 8 and the
				// index bytes, then converted to the hex string sendCommand_helper takes.
				strCAPKIndex = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)8, capk_idx));
				taskRet = sendCommand_helper(strCAPKIndex, 0, respData);
				loopCount ++;

				// A reply is examined only when the send reports SUCCESS. On any other result the
				// status bytes keep their previous values, which start at 0x09 and 0x00, so the
				// loop condition still asks for another try.
				if (taskRet == TaskStartRet.SUCCESS) {
					if(respData.resData == null){
						// This exit skips returnACK and convertIDG, so respData.statusCode is not
						// set on this path.
						return 21;
					}
					// A reply of exactly one zero byte ends the method at once with 3, again
					// without setting respData.statusCode.
					if( respData.resData.length==1 && respData.resData[0]==0x00 ) {
						return 3;
					}
					// The status is reset on each successful send so that a short reply cannot
					// keep a success left over from an earlier attempt.
					statusByte0=0x09;
					statusByte1=0x00;
					if( respData.resData.length>11 ) {
						loopCount =100;
						statusByte0=respData.resData[11];
						// The byte is sign-extended by the cast, but 96 is positive, so only a
						// stored 0x60 matches the loop test.
						statusByte1=(int)respData.resData[10];
						if( statusByte0!=0x00 ) {
							statusByte0=0x09;
						}
					}
				}
			} while( loopCount<=5 && (statusByte0!=0x00 || statusByte1!=96) );
			
		}
		else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			// MiniSmart II and Augusta use one fixed prefix, and every other non-UniPay-III/I_V
			// reader uses the one below. In both cases the index is appended as hex after it.
			strCAPKIndex = "72460401" + Common.bytesToHex(capk_idx);
			taskRet = sendCommand_helper(strCAPKIndex, 0, respData);
		} else {
			strCAPKIndex = "72468401" + Common.bytesToHex(capk_idx);
			taskRet = sendCommand_helper(strCAPKIndex, 0, respData);
		}
		// Every branch reaches here with the taskRet of its last send. The status goes both into
		// respData and to the caller, and convertIDG then post-processes respData with mode 0.
		statusCode = returnACK(taskRet, respData);
		respData.statusCode = statusCode;
		convertIDG(respData, 0);
		return statusCode;
	}
	
	/**
	 * Deletes the CAPK entry named by capk_idx. The guards and return codes are the same as in
	 * emv_retrieveCAPK, and the UniPay III/I_V path uses sub-command 9 in the same retry loop.
	 */
	public int emv_removeCAPK(byte[] capk_idx, ResDataStruct respData) {
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}

		int totalLen = capk_idx.length;
		if (totalLen < 1) {
			return 27392;
		}	
		
		String strCAPKIndex = null;
		TaskStartRet taskRet = null;
		int statusCode;
		
		if( (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {

			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopCount=0;
			int statusByte0=0x09, statusByte1=0x00;
			do {
				strCAPKIndex = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)9, capk_idx));
				taskRet = sendCommand_helper(strCAPKIndex, 0, respData);
				loopCount ++;

				if (taskRet == TaskStartRet.SUCCESS) {
					if(respData.resData == null){
						return 21;
					}
					if( respData.resData.length==1 && respData.resData[0]==0x00 ) {
						return 3;
					}
					statusByte0=0x09;
					statusByte1=0x00;
					if( respData.resData.length>11 ) {
						loopCount =100;
						statusByte0=respData.resData[11];
						statusByte1=(int)respData.resData[10];
						if( statusByte0!=0x00 ) {
							statusByte0=0x09;
						}
					}
				}
			} while( loopCount<=5 && (statusByte0!=0x00 || statusByte1!=96) );			
			
		}
		else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			strCAPKIndex = "72460402" + Common.bytesToHex(capk_idx);
			taskRet = sendCommand_helper(strCAPKIndex, 0, respData);
		} else {
			strCAPKIndex = "72468402" + Common.bytesToHex(capk_idx);
			taskRet = sendCommand_helper(strCAPKIndex, 0, respData);
		}
		 statusCode = returnACK(taskRet, respData);
		 respData.statusCode = statusCode;
		 convertIDG(respData, 0);
		 return statusCode;
		 
	}
	
	/**
	 * Loads a CAPK entry whose bytes are supplied whole in capk. The UniPay III/I_V path sends
	 * sub-command 10, and the other readers append all of capk as hex to their prefix.
	 */
	public int emv_setCAPK(byte[] capk, ResDataStruct respData) {
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}

		int totalLen = capk.length;
		if (totalLen < 1) {
			return 27392;
		}	
		
		String strCAPK = null;
		TaskStartRet taskRet = null;
		int statusCode;
		
		if( (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
			 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {

			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopCount=0;
			int statusByte0=0x09, statusByte1=0x00;
			do {
				strCAPK = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)10, capk));
				taskRet = sendCommand_helper(strCAPK, 0, respData);
				loopCount ++;

				if (taskRet == TaskStartRet.SUCCESS) {
					if(respData.resData == null){
						return 21;
					}
					if( respData.resData.length==1 && respData.resData[0]==0x00 ) {
						return 3;
					}
					statusByte0=0x09;
					statusByte1=0x00;
					if( respData.resData.length>11 ) {
						loopCount =100;
						statusByte0=respData.resData[11];
						statusByte1=(int)respData.resData[10];
						if( statusByte0!=0x00 ) {
							statusByte0=0x09;
						}
					}
				}
			} while( loopCount<=5 && (statusByte0!=0x00 || statusByte1!=96) );
			
		}
		else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			strCAPK = "72460403" + Common.bytesToHex(capk);
			taskRet = sendCommand_helper(strCAPK, 0, respData);
		} else {
			strCAPK = "72468403" + Common.bytesToHex(capk);
			taskRet = sendCommand_helper(strCAPK, 0, respData);
		}
		statusCode = returnACK(taskRet, respData);
		respData.statusCode = statusCode;
		convertIDG(respData, 0);
		return statusCode;
		
	}
	
	/**
	 * Lists CAPK entries. It needs no input bytes, so there is no length check and the 27392
	 * return does not occur here.
	 */
	public int emv_retrieveCAPKList(ResDataStruct respData) {
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}

		String strCAPKList = null;
		TaskStartRet taskRet = null;
		int statusCode;
		
		if( (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {

			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopCount=0;
			int statusByte0=0x09, statusByte1=0x00;
			do {
				// Sub-command 11 is sent with an empty payload.
				strCAPKList = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)11, new byte[0]));
				taskRet = sendCommand_helper(strCAPKList, 0, respData);
				loopCount ++;

				if (taskRet == TaskStartRet.SUCCESS) {
					if(respData.resData == null){
						return 21;
					}
					if( respData.resData.length==1 && respData.resData[0]==0x00 ) {
						return 3;
					}
					statusByte0=0x09;
					statusByte1=0x00;
					if( respData.resData.length>11 ) {
						loopCount =100;
						statusByte0=respData.resData[11];
						statusByte1=(int)respData.resData[10];
						if( statusByte0!=0x00 ) {
							statusByte0=0x09;
						}
					}
				}
			} while( loopCount<=5 && (statusByte0!=0x00 || statusByte1!=96) );
			
		}
		else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			strCAPKList = "72460405";
			taskRet = sendCommand_helper(strCAPKList, 0, respData);
		} else {
			strCAPKList = "72468404";
			taskRet = sendCommand_helper(strCAPKList, 0, respData);
		}
		statusCode = returnACK(taskRet, respData);
		respData.statusCode = statusCode;
		convertIDG(respData, 0);
		return statusCode;
		
	}
	
	/**
	 * Sends one fixed command to every selected, connected reader, with no device branch and no
	 * UniPay exclusion. It returns the ACK status without writing respData.statusCode or calling
	 * convertIDG.
	 */
	public int icc_removeAllCAPKList(ResDataStruct respData) {
		if (!isICCDeviceSelected()) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}
		
		String strRemoveList = "72460404";
		TaskStartRet taskRet = sendCommand_helper(strRemoveList, 0, respData);
		int statusCode = returnACK(taskRet, respData);
		return statusCode;
	}

	/**
	 * Lists CRL entries. The UniPay III/I_V path uses sub-command 12 with an empty payload.
	 */
	public int emv_retrieveCRL(ResDataStruct respData) {
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}
		
		String strCRLList = null;
		TaskStartRet taskRet = null;
		int statusCode;
		
		if( (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {

			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopCount=0;
			int statusByte0=0x09, statusByte1=0x00;
			do {
				strCRLList = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)12, new byte[0]));
				taskRet = sendCommand_helper(strCRLList, 0, respData);
				loopCount ++;

				if (taskRet == TaskStartRet.SUCCESS) {
					if(respData.resData == null){
						return 21;
					}
					if( respData.resData.length==1 && respData.resData[0]==0x00 ) {
						return 3;
					}
					statusByte0=0x09;
					statusByte1=0x00;
					if( respData.resData.length>11 ) {
						loopCount =100;
						statusByte0=respData.resData[11];
						statusByte1=(int)respData.resData[10];
						if( statusByte0!=0x00 ) {
							statusByte0=0x09;
						}
					}
				}
			} while( loopCount<=5 && (statusByte0!=0x00 || statusByte1!=96) );
			
		}
		else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			strCRLList = "72468501";
			taskRet = sendCommand_helper(strCRLList, 0, respData);
		} else {
			strCRLList = "72468504";
			taskRet = sendCommand_helper(strCRLList, 0, respData);	
		}
		statusCode = returnACK(taskRet, respData);
		respData.statusCode = statusCode;
		// This method passes mode 2 to convertIDG, whereas the other emv_ methods pass 0.
		convertIDG(respData, 2);
		return statusCode;
	}

	/**
	 * Deletes the CRL entries given in crl. The UniPay III/I_V path uses sub-command 13.
	 */
	public int emv_removeCRL(byte[] crl, ResDataStruct respData) {
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}
		
		// these readers expect a two-byte little-endian length prefix
		if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			byte[] temp = new byte[crl.length+2];
			// The low byte is written first. For example, a 300-byte crl gives a length prefix of
			// 0x2C then 0x01, followed by the 300 bytes, for a 302-byte array.
			temp[0] = (byte) (crl.length & 0xFF);
			temp[1] = (byte) ((crl.length >> 8) & 0xFF);
			System.arraycopy(crl, 0, temp, 2, crl.length);
			// Reassigning crl makes the later length check and the hex encoding below both work on
			// the prefixed array.
			crl = temp;
		}

		int totalLen = crl.length;
		if (totalLen < 1) {
			return 27392;
		}	
		
		String strRemoveCRL = null;
		TaskStartRet taskRet = null;
		int statusCode;
		
		if( (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {

			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopCount=0;
			int statusByte0=0x09, statusByte1=0x00;
			do {
				strRemoveCRL = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)13, crl));
				taskRet = sendCommand_helper(strRemoveCRL, 0, respData);
				loopCount ++;

				if (taskRet == TaskStartRet.SUCCESS) {
					if(respData.resData == null){
						return 21;
					}
					if( respData.resData.length==1 && respData.resData[0]==0x00 ) {
						return 3;
					}
					statusByte0=0x09;
					statusByte1=0x00;
					if( respData.resData.length>11 ) {
						loopCount =100;
						statusByte0=respData.resData[11];
						statusByte1=(int)respData.resData[10];
						if( statusByte0!=0x00 ) {
							statusByte0=0x09;
						}
					}
				}
			} while( loopCount<=5 && (statusByte0!=0x00 || statusByte1!=96) );
			
		}
		else {
			// MiniSmart II and Augusta also land in this branch. They send the prefixed bytes,
			// while other readers send crl as given.
			strRemoveCRL = "72468502" + Common.bytesToHex(crl);			
			taskRet = sendCommand_helper(strRemoveCRL, 0, respData);			
		}
		statusCode = returnACK(taskRet, respData);
		respData.statusCode = statusCode;
		convertIDG(respData, 0);
		return statusCode;
		
	}

	/**
	 * Like icc_removeAllCAPKList, this sends one fixed command to any selected, connected reader
	 * and returns the ACK status without touching respData.statusCode.
	 */
	public int icc_removeAllCRL(ResDataStruct respData) {
		if (!isICCDeviceSelected()) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}
		
		String strRemoveCRLList = "72468504";
		TaskStartRet taskRet = sendCommand_helper(strRemoveCRLList, 0, respData);
		int statusCode = returnACK(taskRet, respData);
		return statusCode;
	}
	
	/**
	 * Sends removeKeyIndex after a fixed prefix. UniPay III/I_V readers get 20 only after the
	 * connection and empty-input checks have passed, so an unconnected UniPay III still returns 1.
	 */
	public int icc_removeCRLByRIDIndex(byte[] removeKeyIndex, ResDataStruct respData) {
		if (!isICCDeviceSelected()) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}
		
		int totalLen = removeKeyIndex.length;
		if (totalLen < 1) {
			return 27392;
		}
		
		// These readers have no command for this operation in the code, so nothing is sent to
		// them.
		if( connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			return 20;
		}
		else {
			String strRemoveKeyIndex = "72468505" + Common.bytesToHex(removeKeyIndex);			
			TaskStartRet taskRet = sendCommand_helper(strRemoveKeyIndex, 0, respData);
			int statusCode = returnACK(taskRet, respData);
			return statusCode;
		}
	}

	/**
	 * Loads CRL entries from crl. The UniPay III/I_V path sends the length-prefixed array with
	 * sub-command 14.
	 */
	public int emv_setCRL(byte[] crl, ResDataStruct respData) {
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}
		
		// prefix the list with its two-byte little-endian length
		byte[] temp = new byte[crl.length+2];
		if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			temp[0] = (byte) ((crl.length & 0xFF)-2);
		}
		else {
			temp[0] = (byte) (crl.length & 0xFF);
		}
		// The high byte is (length >> 8) & 0xFF. For example, a 260-byte crl gives 0x01 here, and
		// on non-MiniSmart readers the low byte is 0x04.
		temp[1] = (byte) ((crl.length >> 8) & 0xFF);
		// The prefix takes two bytes, so the list is copied in from index 2, leaving temp exactly
		// two bytes longer than crl.
		System.arraycopy(crl, 0, temp, 2, crl.length);

		
		int totalLen = temp.length;
		if (totalLen < 1) {
			return 27392;
		}	
		
		String strCRL = null;
		TaskStartRet taskRet = null;
		int statusCode;
		
		if( (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
				 connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {

			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopCount=0;
			int statusByte0=0x09, statusByte1=0x00;
			do {
				strCRL = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)14, temp));
				taskRet = sendCommand_helper(strCRL, 0, respData);
				loopCount ++;

				if (taskRet == TaskStartRet.SUCCESS) {
					if(respData.resData == null){
						return 21;
					}
					if( respData.resData.length==1 && respData.resData[0]==0x00 ) {
						return 3;
					}
					statusByte0=0x09;
					statusByte1=0x00;
					if( respData.resData.length>11 ) {
						loopCount =100;
						statusByte0=respData.resData[11];
						statusByte1=(int)respData.resData[10];
						if( statusByte0!=0x00 ) {
							statusByte0=0x09;
						}
					}
				}
			} while( loopCount<=5 && (statusByte0!=0x00 || statusByte1!=96) );
			
		}
		else if (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB){
			// BTPay readers receive the caller's bytes as given, without the prefix built above.
			// All other readers outside the UniPay III/I_V branch get temp.
			strCRL = "72468503" + Common.bytesToHex(crl);			
			taskRet = sendCommand_helper(strCRL, 0, respData);	
		} else {
			strCRL = "72468503" + Common.bytesToHex(temp);			
			taskRet = sendCommand_helper(strCRL, 0, respData);
		}
		statusCode = returnACK(taskRet, respData);
		respData.statusCode = statusCode;
		convertIDG(respData, 0);
		return statusCode;
	}

	/**
	 * Sends one fixed command and returns its ACK status. It returns 20 for UniPay III/I_V readers
	 * only after the selection and connection checks have passed.
	 */
	public int icc_getInterfaceDeviceSerialNumber(ResDataStruct respData) {
		if (!isICCDeviceSelected()) {
			return 20;
		}
		
		if (!device_isConnected() ) {
			return 1;
		}

		if((connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
				  connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
			return 20;
		}
		else {
			String strReceiveIDG = "72468601";
			// As in the other icc_ methods, the reply stays in respData as sendCommand_helper left
			// it, and convertIDG is not applied.
			TaskStartRet taskRet = sendCommand_helper(strReceiveIDG, 0, respData);
			int statusCode = returnACK(taskRet, respData);
			return statusCode;
		}		
	}
}
