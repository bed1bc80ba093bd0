/*
 * Interprets a card reader's replies during an EMV transaction and passes them to the registered
 * OnReceiverListener. emv_secondResponse polls for messages until a final reply arrives and hands
 * display prompts to processLCDMessage. It then decodes the result code, TLV tags and card data
 * using the layout of the family connectedDevice belongs to, because the UniPay III, UniPay I_V
 * and VP4880 variants frame their replies differently from the other readers.
 * emv_callbackResponseMSR sends swiped data back to the reader as a command. The shared flags
 * isCommandRunning and runEMVTransaction are cleared on several of the paths that end a
 * transaction.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device {
	/**
	 * Cleared only for the Augusta, on certain results in mode 2 or 3 at the end of
	 * emv_secondResponse.
	 */
	private boolean runEMVTransaction = false;
	/**
	 * emv_secondResponse replaces this with a new object on each result path, fills it, then
	 * passes it to the listener.
	 */
	private IDTMSRData cardData;

	/**
	 * Static and public, so every instance shares it. emv_secondResponse clears it when a terminal
	 * prompt is shown, on cancellation and on several result paths.
	 */
	public static boolean isCommandRunning = false;

	/**
	 * Selects the reply layout. The default DEVICE_UNIMAG falls into the non-UniPay branches.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;


	/**
	 * Receives the lcdDisplay and emvTransactionData callbacks. It is called without a null check,
	 * so it must be set before replies are processed.
	 */
	private OnReceiverListener m_recListener;

	/**
	 * Read only in the UniPay III family branch of the polling loop, where it ends
	 * emv_secondResponse without calling the listener.
	 */
	private static boolean emvCancelTransaction = false;

	/**
	 * When true, result 16 is followed at once by emv_authenticateTransaction(null) before card
	 * data is reported.
	 */
	private static boolean autoAuthentication = true;

	/**
	 * Consulted only for the Augusta. When false, result 4 in mode 2 clears runEMVTransaction.
	 */
	private static boolean autoComplete = false;

	private void processLCDMessage(ResDataStruct resData) {
		byte[] display = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, display, 0, resData.resData.length);
		// The prompt type sits at byte 5 in the short frames and at byte 14 in the UniPay III
		// family, whose replies carry a longer header.
		int modeIndex = 5;
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || 
		   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || 
		   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || 
		   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
		   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 ||
		   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
			modeIndex = 14;
		}
		byte type = display[modeIndex];
		int timeout = 30;
		// Types 1 and 8 carry their own timeout as little-endian bytes three and four past the
		// type. For example, 0x3C,0x00 gives 60; other types keep 30.
		if (type == 0x01 || type == 0x08) {
			timeout = (((display[modeIndex+3] & 0xff)) | (((display[modeIndex+4] & 0xff)) << 8));
		}
		ResDataStruct toData = new ResDataStruct();
		String strApplication = Common.getDisplayMessage(display,toData);
		String[] theStrings = strApplication.split("\r\n");
		// Type 8 is a language menu, so the text lines are replaced by one numbered entry per
		// 4-byte record.
		if (type == 8) {
			int langLen = ((display[modeIndex+9] & 0xff) | ((display[modeIndex+10] & 0xff) << 8));
			// The entry count is the declared length divided by 4, capped by the records left in
			// the buffer. For example, langLen 12 gives 3 entries when enough bytes follow.
			int langCount = Math.min(langLen / 4, Math.max(0, (display.length - modeIndex - 10) / 4));
			theStrings = new String[langCount];
			int[] lineNum = new int[langCount];
			for(int i = 0; i < langCount; i++) {
				lineNum[i] = (display[modeIndex+11+i*4] & 0xff);
				// The third byte of each record is a language code. Codes other than N, R, S and H
				// leave that array slot null.
				if (display[modeIndex+13+i*4] == 'N') {
					theStrings[i] =  (i+1) + ". English";
				}
				else if (display[modeIndex+13+i*4] == 'R' ) {
					theStrings[i] =  (i+1) + ". French";
				}					
				else if (display[modeIndex+13+i*4] == 'S' ) {
					theStrings[i] =  (i+1) + ". Spanish";
				}		
				else if (display[modeIndex+13+i*4] == 'H' ) {
					theStrings[i] =  (i+1) + ". Chinese";
				}							
			}		
		}
		UMLog.i("IDT_Device", "String = " + strApplication);
		UMLog.i("IDT_Device", "Number of Strings = " + theStrings.length);
		if (theStrings.length > 0) {
			for(int x = 0; x < theStrings.length; x++) {
				UMLog.i("IDT_Device", "Strings #" + theStrings.length + " = " +  theStrings[x]);
			}
		}
		// Passes the prompt type, its lines and the timeout to the listener.
		m_recListener.lcdDisplay(type, theStrings, timeout);
	}
	
	/**
	 * Waits for the reader's final EMV reply while forwarding display prompts, then decodes that
	 * reply into an IDTEMVData and reports it through emvTransactionData.
	 */
	public  void emv_secondResponse(int timeout, int mode){
		UMLog.i("emv_secondResponse", "timeout: " + timeout);
		long startTime = System.currentTimeMillis();
		byte[] tlvData = null;
		IDTEMVData emvData = new IDTEMVData();
		boolean secondResponse = false;
		ResDataStruct resData = new ResDataStruct();
		resData.ret = 0;
		// Loops while emv_getDisplayMessage returns true, refilling resData on each pass against
		// the same start time.
		while(emv_getDisplayMessage(timeout,startTime, resData)){
			
			// Replies from readers outside the UniPay III family are recognised by their leading
			// bytes.
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III &&
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && 
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 &&
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
				if(resData.resData.length > 1){
					// A leading 0x06 marks the final reply and ends polling.
					if(resData.resData[0] == 0x06){
						secondResponse = true;
						resData.timeout = timeout;
						break;
					}else if(resData.resData.length > 3 && resData.resData[0] == 0x49 && resData.resData[1] == 0x72 && resData.resData[2] == 0x01){
						boolean done = false;
						// Prompt types 1, 2 and 8 at byte 5 are terminal: once shown, the method
						// returns without decoding any result.
						if(resData.resData.length > 5 && (resData.resData[5] == 0x01 || resData.resData[5] == 0x02 || resData.resData[5] == 0x08)){
							done = true;
						}
						resData.timeout = timeout;
						processLCDMessage(resData);
						if(done){
							// The MiniSmart II keeps isCommandRunning set after such a prompt.
							if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
								isCommandRunning = false;
							}
							return;
						}
					}else if(resData.resData.length > 3 && resData.resData[0] == 0x49 && resData.resData[1] == 0x72 && resData.resData[2] == 0x03){
						// Marks a second response without leaving the loop, so the decoding below
						// treats it as received even if polling later stops.
						secondResponse = true;
						int MSRTimeout = (((resData.resData[3] & 0xff)) | (((resData.resData[4] & 0xff)) << 8));
						int languageLen = (((resData.resData[5] & 0xff)) | (((resData.resData[6] & 0xff)) << 8));
						byte[] displayLanguage = new byte[2];
						System.arraycopy(resData.resData, 7, displayLanguage, 0, 2);
						int messageControlLen = (((resData.resData[9] & 0xff)) | (((resData.resData[10] & 0xff)) << 8));
						if(messageControlLen > 0 && messageControlLen <= resData.resData.length - 11){
							byte[] messageControlData = new byte[messageControlLen];
							System.arraycopy(resData.resData, 11, messageControlData, 0, messageControlLen);
						}
					}
				}
			}else{
				// Cancellation returns at once and never calls the listener.
				if (emvCancelTransaction) {
					isCommandRunning = false;
					return;
				}
				if (resData.resData.length == 1 && resData.resData[0] == (byte)0x00) {
					UMLog.i("IDT_Device", "resData.resData[0] == 0x00");
				}
				else if (resData.resData.length > 12 && resData.resData[10] == 0x60 && resData.resData[11] != 0x63){
					secondResponse = true;
					resData.timeout = timeout;
					UMLog.i("IDT_Device", "Got the second response");
					break;
				}
				else if (resData.resData.length > 12 && resData.resData[10] == 0x61 && resData.resData[11] == 0x01) {
					resData.timeout = timeout;
					boolean done = false;
					if (resData.resData.length > 14 && (resData.resData[14] == 0x01 || resData.resData[14] == 0x02 || resData.resData[14] == 0x08)){
						done = true;
					}
					processLCDMessage(resData);
					if (done) {
						isCommandRunning = false;
						return;
					}
				}
			}
		}
		
		UMLog.i("emv_secondResponse", "resData.resData: " + Common.base16Encode(resData.resData));

		// ret 3 means no final reply was recognised. Each device branch below reports this case as
		// result 8.
		if(!secondResponse){
			resData.ret = 3;
		}
		
		// BTPay replies may start with an extra 0x00 byte. The pattern 00 0D 00 after that byte
		// also counts as no final reply.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			int index = resData.resData[0] == 0x00 ? 0 : 1 ;
			if (resData.resData[index] == 0x00 && resData.resData[index+1] == 0x0d && resData.resData[index+2] == 0x00) {
				resData.ret = 3;
			}			
		}
		int offset = 4;
		boolean msrFallback = false;
		if (mode == 1 || mode == 2 || mode == 3){
			if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || 
			   (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
				if (resData.ret == 3){
					emvData.result = 8;
					cardData = new IDTMSRData();
					Common.parseCardData3in1(resData.resData, cardData);
					emvData.msr_cardData = cardData;
					m_recListener.emvTransactionData(emvData);
					if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) && (mode == 3)) {
						runEMVTransaction = false;
					}
					if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {					
						emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);		  
					}
					isCommandRunning = false;
					return;
				}
				// A length byte of 2 means byte 1 carries the reversal flag (0x02) and the advice
				// flag (0x01).
				int len = resData.resData[0] & 0xff;
				if (len == 0x02) {
					if (resData.resData[1] == 0x02) {
						emvData.result = 0;
					}
					emvData.emv_hasReversal = (resData.resData[1] & 0x02) != 0x00;
					emvData.emv_hasAdvise = (resData.resData[1] & 0x01) != 0x00;
				}
				// The upper six bits of byte 1 form the high part and byte 2 the low part. For
				// example, bytes 0x00,0x07 give 7, which means MSR fallback.
				emvData.result = ((resData.resData[1] & 0xfc) * 256)  + resData.resData[2];
				if(emvData.result == 7){
					msrFallback = true;
				}
				offset = 4;
			}else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || 
			   		 (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) || 
			   		 (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || 
			   		 (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
			   		 (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) ||
			   		 (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)  ){
				
				if (resData.ret == 3){
					emvData.result = 8;
					cardData = new IDTMSRData();
					if(resData.resData != null){
						Common.parseCardData3in1(resData.resData, cardData);
					}							
					emvData.msr_cardData = cardData;
					m_recListener.emvTransactionData(emvData);
					isCommandRunning = false;
					return;
				}
				
				// result code follows tag DFEE25
				int index  = Common.indexOf(resData.resData, new byte[]{(byte)0xdf,(byte)0xee,(byte)0x25});
				
				// Skips the three tag bytes to reach the length byte; the value follows it.
				index = index + 3;
				
				int len = resData.resData[index++] & 0xff;
				
				if (len == 0x02) {
					if (resData.resData[index] == 0x02) {
						emvData.result = 0;
					}
					emvData.emv_hasReversal = (resData.resData[index] & 0x02) != 0x00;
					emvData.emv_hasAdvise = (resData.resData[index] & 0x01) != 0x00;
				}
				emvData.result = ((resData.resData[index] & 0xfc) * 256)  + resData.resData[index+1];
				if (len == 0x02 && emvData.result == 7)
					msrFallback = true;
				// offset now points just past the result value.
				offset = index + len;
			}else{
				if (resData.ret == 3){
					emvData.result = 8;
					m_recListener.emvTransactionData(emvData);
					isCommandRunning = false;
					return;
				}
				emvData.result = (resData.resData[1] * 256) + resData.resData[2];
				offset = 4;
			}
			
			if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III &&
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
			   connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 &&
		       connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT){
				// TLV data runs from offset to the end, unless the result is 7 or the reply starts
				// with 0x15.
				if(emvData.result != 7 && resData.resData[0] != 0x15){									
					if(resData.resData.length > offset){
						tlvData = new byte[resData.resData.length - offset];
						System.arraycopy(resData.resData,offset,tlvData,0,resData.resData.length - offset);
					}				
				}
			}else{
				if(resData.resData.length > 13 && resData.resData[11] == 0x00){	
					if(resData.resData.length > offset){
						// The big-endian length at bytes 12 and 13 counts from byte 14, which
						// holds the attribute read below. One is subtracted and copying starts at
						// 15, so 0x00,0x21 copies 32 bytes.
						int len = (resData.resData[13] & 0xff) + ((resData.resData[12] & 0xff) * 256) - 1;
						if(len >= 0 && len <= resData.resData.length - 15){
							tlvData = new byte[len];
							System.arraycopy(resData.resData,15, tlvData,0,tlvData.length);
						}
					}
				}
			}
			// With autoAuthentication on, result 16 runs emv_authenticateTransaction(null) and
			// stores its return in ret. Card data is then parsed and reported, but the TLV tags
			// and attribute bits are not decoded on this path.
			if(autoAuthentication && emvData.result == 16)
			{
				resData.ret = emv_authenticateTransaction(null);
				cardData = new IDTMSRData();
				Common.parseCardData3in1(resData.resData, cardData);
				emvData.msr_cardData = cardData;
				m_recListener.emvTransactionData(emvData);
				
			}else {
				
				byte attribute = 0;
				
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
					if (resData.resData.length > 14) {
						attribute = resData.resData[14];
					}
				}
				else {
					if (resData.resData.length > 3) {
						attribute = resData.resData[3];
					}
				}
				
				// Bit 0 of the attribute gives cardType and bit 1 gives encryptionMode. For
				// example, 0x03 sets both to 1.
				emvData.cardType = attribute & 0x01;
				emvData.encryptionMode = (attribute >> 1) & 0x01;

				
				// processTLV splits the tags into plain, encrypted and masked maps. A null result
				// leaves those fields unset.
				Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlvData);
				if(TLVDict != null){
					emvData.unencryptedTags = TLVDict.get("tags");
					emvData.encryptedTags = TLVDict.get("encrypted");
					emvData.maskedTags = TLVDict.get("masked");
				}
				
				cardData = new IDTMSRData();
				
				// For fallback, the reply is rebuilt as a 0x02 byte and a little-endian length
				// ahead of the bytes from index 4. For example, a 10-byte reply becomes a 9-byte
				// buffer with length 6.
				if(emvData.result == 7){
					if(resData.resData.length > 4){						
						byte[] msrData = new byte[resData.resData.length - 1];
						int dataLen = resData.resData.length - 4;
						msrData[0] = 0x02;
						msrData[1] = (byte)(dataLen & 0xff);
						msrData[2] = (byte)((dataLen>>8) & 0xff);
						System.arraycopy(resData.resData,4, msrData,3,msrData.length-3);
						Common.parseCardData3in1(msrData, cardData);
					}
				}else{
					Common.parseCardData3in1(resData.resData, cardData);
				}
				
				emvData.msr_cardData = cardData;
				m_recListener.emvTransactionData(emvData);
				// On the Augusta, results 4 and 16 move the LEDs to the middle stage. Mode 3 with
				// any other result clears runEMVTransaction.
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
					if(emvData.result == 4 || emvData.result == 16){					
						if(autoComplete == false && emvData.result == 4 && mode == 2 && secondResponse == true){
							runEMVTransaction = false;
						}
						emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION, timeout);
					}else if(mode == 3){
						runEMVTransaction = false;
					}
				}			
			}
		}else{
			// Modes outside 1–3 only set ret to 9, and the listener is not called.
			resData.ret = 9;
		}
	}
	
	/**
	 * Sends magstripe data to the reader. Returns 1 when not connected, and otherwise whatever
	 * returnACK derives from the send result.
	 */
	public  int emv_callbackResponseMSR(byte[] MSR){
		if(device_isConnected() == false){
			return 1;
		}

		byte[] MSRLen = new byte[2];

		// The length is written as two little-endian bytes. For example, 300 bytes encode as 2C
		// 01.
		MSRLen[0] = (byte) (MSR.length & 0xff);
		MSRLen[1] = (byte) ((MSR.length >> 8) & 0xff);

		String data =  Common.bytesToHex(MSRLen) + Common.bytesToHex(MSR);
		// The fixed command prefix is followed by the hex length and then the data.
		String cmd = "72490306" + data;

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;
		r = sendCommand_helper(cmd, 0, respData);
		return returnACK(r, respData);
	}


}
