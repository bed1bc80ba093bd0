/*
 * Runs one card-read transaction on the connected reader and turns the reply into a return code
 * plus callbacks on m_recListener. msr_transaction encodes emvTags and timeout, sends a start
 * command (a different command and payload for one device type), then reads fixed positions in the
 * reply: byte 10 as a command id, byte 11 as a status, bytes 12-13 as a big-endian length, byte 14
 * as attribute bits and data from byte 15. Depending on those bytes it reports card data, EMV
 * data, a timeout or an error, or restarts an EMV transaction from the static emv_ parameters.
 * Most results reach the listener through Runnables posted to handler, and static flags such as
 * cancelTransaction, isCommandRunning and readyForCardSwipe carry state between this method and
 * other callers.
 */
package com.zallatia.device;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {
	/**
	 * Static, so every instance shares one USB connection; used in the reading step after the
	 * start reply when Bluetooth LE is not selected.
	 */
	private static IDTechUsbHid _usb = null;
	private IDTechBluetoothLE _btle = null;
	private OnReceiverListener  m_recListener;
	/**
	 * Placed as byte 2 of the payload that is built only for the one device type with its own
	 * start command.
	 */
	private byte transactionInterface = 0x04;
	private boolean activateTransaction = false;
	/**
	 * Static so other code can raise it while a transaction runs; msr_transaction clears it on
	 * entry and checks it after the card is read.
	 */
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	private IDTMSRData cardData;
	private Map<String, String> emvTags;
	private boolean readyForNextCommand = true;
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	/**
	 * Seconds: it is multiplied by 1000 for deadlines and written as two bytes into one start
	 * payload.
	 */
	private int timeout = 30;
	public static boolean readyForCardSwipe = true;
	private boolean isDeviceTransaction = false;
	/**
	 * These static emv_ values are the arguments used when the card read hands off to
	 * emv_startTransaction.
	 */
	public static double emv_amount = 1.0;
	public static double emv_amtOther = 0.0;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean isTransactionRead = false;
	public static boolean _isFastEMV = false;
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	private static boolean autoAuthentication = true;

	/**
	 * Flag to indicate if EMV Transaction will be performed in TTK mode
	 */	
	public static boolean _isTTK = false;
	public static boolean _isSRED = false;

	/**
	 * Holds the last error code; it is set before runnableSwipeError is posted, so the runnable
	 * can report it.
	 */
	private int cardSwipeErrorCode = 0;
	
	/**
	 * Initiate the IDT_Device transaction for MSR commands.
	 * 
	 * @return value 0 indicating success otherwise error code.
	 */
	private int msr_transaction(){

		// Reset before any early return so that a cancel left over from an earlier run cannot end
		// this one.
		cancelTransaction = false;

		if(!device_isConnected()){
			// 1 means no reader is connected; nothing is sent and no flag changes.
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		// The encoded tags are the payload for both start commands; the one-type branch drops
		// their first byte.
		byte[] data = Common.encodeTags(emvTags, timeout);
		TaskManager.TaskStartRet taskResult;

		// 9 stays the result code unless the reply has more than 11 bytes, in which case byte 11
		// replaces it.
		int resultCode = 9;
		int commandId = 0x00;

		// For the two device types named here, waitForVivo runs before the transaction is flagged
		// active.
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
			waitForVivo();
		}

		activateTransaction = true;

		if(cancelTransaction == true){
			taskResult = TaskManager.TaskStartRet.SUCCESS;
		}
		long endTime;
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
			int loopNum = 0;
			// Deadline in milliseconds with two seconds of slack; for timeout 30 it is now plus
			// 32000, and msr_skipBadSwipe receives it.
			endTime = System.currentTimeMillis() + (timeout+2)*1000;
			// Set before the send and tested after it, so this method can see whether the flag was
			// cleared while the command ran.
			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
				isTransactionRead = true;
			}
			while (true) {
				taskResult = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x40, data)), timeout, respData);
				loopNum++;

				// A reply made of a single zero byte is not parsed here; later code treats it as a
				// timeout.
				if (taskResult == TaskManager.TaskStartRet.SUCCESS
						&& respData.resData != null
						&& !(respData.resData.length == 1 && respData.resData[0] == 0x00)) {
					
					resultCode = 9;
					
					int len = respData.resData.length;
					// Bytes 10 and 11 are read only when the reply has at least 12 bytes.
					if (len > 11) {
						resultCode = respData.resData[11];
						commandId = respData.resData[10];
					}
				}
				
				if( loopNum<1 && (resultCode != 0x00 && resultCode != 0x63 && resultCode != 0x23 && resultCode != 0x08 && resultCode != 0x57 || commandId != 0x02)){
					try {
						Thread.sleep(450);
					} catch (InterruptedException e) {
					}
				}

				if(loopNum<1 && (resultCode != 0x00 && resultCode != 0x63 && resultCode != 0x23 && resultCode != 0x08 && resultCode != 0x57 || commandId != 0x02)){
					continue;
				}
				else{
					break;
				}
			}
			
			// If the flag is no longer set when the send returns, the method returns 0 without
			// parsing a reply.
			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
				if(isTransactionRead){
					isTransactionRead = false;
				}
				else{
					taskResult = TaskManager.TaskStartRet.SUCCESS;
					cancelTransaction = false;
					return 0;
				}
			}
		}else{
			byte[] newData = new byte[data.length+5];
			// Timeout as two big-endian bytes: 30 becomes 0x00, 0x1E.
			newData[0] = (byte)(timeout>>8);
			newData[1] = (byte)(timeout&0xFF);
			newData[2] = transactionInterface;
			newData[3] = 0x00;
			newData[4] = 0x00;
			newData[5] = 0x00;

			// Skips the first encoded byte and fills the payload from offset 6 to its end, which
			// is data.length+5.
			System.arraycopy(data,1,newData,6,data.length-1);
			endTime = System.currentTimeMillis() + (timeout+2)*1000;	
			taskResult = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x05, newData)),timeout, respData);
			if(respData.resData!=null&&respData.resData.length>11){
				int attribute = 0;
				if(respData.resData.length > 14){
					attribute = respData.resData[14];
				}
				// A reply with any of attribute bits 0x19 set, or with a status other than 0x00,
				// 0x30 or 0x59, is not reported here; status 0x23 sends one more command, then
				// parsing continues below.
				if((attribute & 0x19) != 0 || (respData.resData[11]&0xff) != 0x00&&(respData.resData[11]&0xff) != 0x30&& (respData.resData[11]&0xff) != 0x59 ){
					if(respData.resData[11] == 0x23){
						endTime = System.currentTimeMillis() + (timeout+2)*1000;	
						ResDataStruct resData = new ResDataStruct();
						sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x03, new byte[1])),timeout,resData);
					}
				}else{
					IDTEMVData emvData = new IDTEMVData();

					// Maps the status to an EMV result and rewrites byte 11 so that returnACK sees
					// the rewritten status: 0x00 gives result 0x02, 0x30 gives result 0x04 with
					// status 0x63, and 0x59 turns auto-authentication off and gives result 0x10.
					if((respData.resData[11]&0xff) == 0x00){
						emvData.result = 0x02;
						respData.resData[11] = 0x00;
					}else if((respData.resData[11]&0xff) == 0x30){
						emvData.result = 0x04;
						respData.resData[11] = 0x63;
					}else{
						emv_setAutoAuthenticateTransaction(false);
						emvData.result = 0x10;
						respData.resData[11] = 0x00;
					}
					if(respData.resData.length > 18){

						// Bytes 12-13 give a big-endian length, less one, clamped to what follows
						// offset 15; bytes 0x00,0x0A give 9, but a 20-byte reply allows only 5.
						int len = (respData.resData[13] & 0xFF) + (respData.resData[12] & 0xFF) * 256 - 1;
						len = Math.max(0, Math.min(len, respData.resData.length - 15));

						byte[] TLValue = new byte[len];

						System.arraycopy(respData.resData,15,TLValue,0,TLValue.length);
						// Bit 0 of the attribute gives the card type, and bit 1 the encryption
						// mode.
						emvData.cardType = attribute & 0x01;
						emvData.encryptionMode = attribute>>1 & 0x01;
						Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLValue);
						if(TLVDict != null){
							emvData.unencryptedTags = TLVDict.get("tags");
							emvData.encryptedTags = TLVDict.get("encrypted");
							emvData.maskedTags = TLVDict.get("masked");
						}

						cardData = new IDTMSRData();
						cardData.result = emvData.result;
					}

					// Flags are reset before the listener call, so the listener can start a new
					// command.
					isCommandRunning = false;
					activateTransaction = false;
					readyForCardSwipe = true;

					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
					return returnACK(taskResult,respData);
				}
			}
		}
		
		// For the two device types, a start reply with command 0x02 and status 0x63 means the card
		// data has not arrived yet, so a second read waits up to timeout+5 seconds.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				&& respData != null
				&& respData.resData != null
				&& respData.resData.length > 11
				&& respData.resData[10] == 0x02
				&& respData.resData[11] == 0x63) {
			if(isBluetoothLEDeviceSelected()){
				long tempTime = System.currentTimeMillis();
				isTransactionRead = true;
				_btle.readMessage(timeout+5,tempTime,respData,isDeviceTransaction? false:true);
				isTransactionRead = false;
			}else{
				long tempTime = System.currentTimeMillis();
				emvCancelTransaction = false;
				isTransactionRead = true;
				_usb.readMessage(timeout+5,tempTime,respData,isDeviceTransaction? false:true);
				isTransactionRead = false;
			}

			// Decide whether the reader returned MSR data or an EMV response
			boolean isMSR = true;
			if (respData.resData.length > 14) {
				if ((respData.resData[14] & 0x08) == 0x08) {
					// The fixed locale keeps the uppercase conversion independent of the device's
					// locale, so the contains check matches reliably.
					String tmp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);

					boolean isFallbackToMSR = tmp.contains("9F390180");
					if (isFallbackToMSR) {
						isMSR = false;
					} else {
						isMSR = true;
					}
				} else {
					if((respData.resData[14] & 0x19)!=0){
						if(respData.resData[10]==0x61)
							isMSR = false;
						else 
							isMSR = true;
					}
					else
						isMSR = false;
				}
			}
			
			if(!isMSR){
				// EMV replies go on to emv_secondResponse: mode 1 for command id 0x61, mode 4
				// otherwise.
				if(respData.resData[10]==0x61) {
					readyForNextCommand = true;
					readyForCardSwipe = true;
					emv_secondResponse(timeout+2,1,respData);

					return 0;
				}else {
					emv_secondResponse(timeout+2,4,respData);
					readyForCardSwipe = true;
					return 0;
				}
			}
		}

		if(taskResult == TaskManager.TaskStartRet.SUCCESS && !cancelTransaction) {
			// Runs only after a successful send that was not cancelled, and is given the deadline
			// computed above.
			msr_skipBadSwipe(respData,endTime);		
		}
		// A cancel seen here ends the run with 0 and no callback.
		if(cancelTransaction == true){
			taskResult = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
			return 0;
		}

		if(taskResult == TaskManager.TaskStartRet.SUCCESS ) {
			// No reply data gives code 21.
			if (respData.resData == null ) {
				if (!cancelTransaction){
					resultCode = 21;
					isCommandRunning = false;
					return resultCode;
				}else{
					taskResult = TaskManager.TaskStartRet.SUCCESS;
				}
			}

			// A single zero byte is handled as a swipe timeout: the listed device types also get a
			// 0x05/0x01 command, timeout(24) is posted, and 3 is returned.
			if (respData.resData.length == 1 && respData.resData[0] == 0x00 ) {
				if (!cancelTransaction) {
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
						sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])),0,respData);
					}
					activateTransaction  = false;
					handler.post(runnableSwipeTimeOut);
					isCommandRunning = false;
					return 3;
				}else{
					taskResult = TaskManager.TaskStartRet.SUCCESS;
				}
			}

			// In burst and auto-poll mode on these device types, the reply is parsed as
			// contactless data; success posts the card data, and status 0x08 at byte 11 of the
			// card data leads to the timeout path.
			if (((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && _isSRED == false) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && isBurstModeOn && isAutoPollOn) {
				if(respData.resData.length>0) {
					cardData = new IDTMSRData();
					activateTransaction = false;
					if(Common.processCTLSData(respData.resData,cardData)) {
						cardData.result = 0;
						handler.post(runnableStartMSRSwipe_3in1);
						isCommandRunning = false;
						return 0;
					}
					if(cardData.cardData.length>11&& cardData.cardData[11]==0x08 ){	
						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
								|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
							sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])),0,respData);
						}
						activateTransaction  = false;
						handler.post(runnableSwipeTimeOut);	
						isCommandRunning = false;
						return 3;
					}
				}
			}else {
				if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER && respData.resData.length > 18){
					// Masking with 0x19 and comparing to 1 requires bit 0x01 with neither 0x08 nor
					// 0x10, and a status of 0x00 or 0x23.
					if ((respData.resData[14]&0x19) == 1 && (respData.resData[11] == 0 || respData.resData[11] == 0x23)) {

						IDTEMVData emvData = new IDTEMVData();

						int len = (respData.resData[13] & 0xFF) + (respData.resData[12] & 0xFF) * 256 -1;
						len = Math.max(0, Math.min(len, respData.resData.length - 15));

						// A six-byte payload that matches this fixed byte pattern is reported as
						// result 8, without parsing tags.
						if(len == 6 && respData.resData.length > 20 && respData.resData[15] == -33 && respData.resData[16] == -18 && respData.resData[17] == 37 && respData.resData[20] == 8){
							emvData.result = 8;
						}
						else{
							byte attribute = respData.resData[14];
							byte[] TLValue = new byte[len];
							System.arraycopy(respData.resData,15,TLValue,0,TLValue.length);

							emvData.result = 9;
							emvData.cardType = attribute & 0x01;
							emvData.encryptionMode = attribute>>1 & 0x01;

							Map<String, Map<String,byte[]>> TLVDict = Common.processTLV(TLValue);
							if(TLVDict != null){
								emvData.unencryptedTags = TLVDict.get("tags");
								emvData.encryptedTags = TLVDict.get("encrypted");
								emvData.maskedTags = TLVDict.get("masked");
							}

							cardData = new IDTMSRData();
							Common.parseCardData3in1(respData.resData,cardData);
							emvData.msr_cardData = cardData;
						}

						isCommandRunning = false;
						m_recListener.emvTransactionData(emvData);
						activateTransaction = false;
						readyForNextCommand = true;
						readyForCardSwipe = true;
						// Returns byte 11 of the start reply, or 9 if that reply was empty or had
						// 11 bytes or fewer.
						return resultCode;
					}
				}

				resultCode = 9;
				int len = 0;

				len = respData.resData.length;
				if (len > 11) {
					resultCode = respData.resData[11];
					commandId = respData.resData[10];

					// Statuses 0x00, 0x23, 0x0A and 0x57 with command id 0x02 count as card data.
					if((resultCode == 0x00|| resultCode==0x23|| resultCode == 0x0A || resultCode == 0x57) && commandId == 0x02) {
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
							commandId = respData.resData[10];
						}
						else{
							if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
								commandId = respData.resData[10];
							}
						}

						cardData = new IDTMSRData();
						activateTransaction = false;

						int dataLen = 0;

						if(len>13)
							dataLen = (0xFF & (int)respData.resData[12]) << 8 | (0xFF & (int)respData.resData[13]);

						// The reply must hold 15 bytes before the data and 1 after; a length field
						// of 0x0010 needs 32 bytes. Any other size gives 0x8300.
						if(dataLen + 16 == respData.resData.length){
							if(_isTTK){cardData.result = 17;}
							Common.parseCardData3in1(respData.resData,cardData);

							if(resultCode==0x0A){
								String temp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);
								// Status 0x0A becomes 131 only when both markers appear in the
								// hex; otherwise it stays 0x0A. Every other accepted status
								// becomes 0.
								if (temp.contains("9F0607A0000001523010") && temp.contains("9F710200A7")){
									resultCode = 131;
								}
							}
							else
								resultCode = 0;
						}
						else{
							resultCode = 0x8300;
						}
						cardData.result = resultCode;

						// A chip card in a device transaction with fast EMV skips the MSR callback
						// and returns the result of a new EMV transaction, started after a 100 ms
						// pause with auto-authenticate and auto-complete on.
						if(cardData.iccPresent){
							if(isDeviceTransaction&& _isFastEMV){

								isCommandRunning = false;
								readyForCardSwipe = true;

								int ret = 9;

								try {
									Thread.sleep(100);
								}
								catch (InterruptedException e) {
								}

								emv_setAutoAuthenticateTransaction(true);
								emv_setAutoCompleteTransaction(true);

								ret = emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags,false,true);
								return ret;
							}
						}

						handler.post(runnableStartMSRSwipe_3in1);
						isCommandRunning = false;

						return resultCode;
					}
					else if(resultCode == 0xFFFFFFA3){
						if(isDeviceTransaction){
							cardSwipeErrorCode = 0xEEA3;
							activateTransaction  = false;
							handler.post(runnableSwipeError);
							isCommandRunning = false;
							readyForCardSwipe = true;

							try {
								Thread.sleep(100);
							}
							catch (InterruptedException e) {
							}

							return emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags,false, _isFastEMV);
						}
					}
					else if(resultCode == 0x00 && commandId == 0x00){
						if(isDeviceTransaction){
							activateTransaction  = false;
							readyForCardSwipe = true;

							int dataLen = 0;

							if(len>13)
								dataLen = (0xFF & (int)respData.resData[12]) << 8 | (0xFF & (int)respData.resData[13]);

							if(dataLen + 16 == respData.resData.length){
								String temp = Common.base16Encode(respData.resData).toUpperCase(Locale.US);
								if (temp.contains("DFEE25020010")){
									byte attribute = respData.resData[14];
									IDTEMVData emvData = new IDTEMVData();
									emvData.result = 16;
									emvData.cardType = attribute & 0x01;
									emvData.encryptionMode = attribute>>1 & 0x01;
									byte[] TLValue = new byte[dataLen];
									System.arraycopy(respData.resData,15,TLValue,0,TLValue.length);
									Map<String, Map<String,byte[]>> TLVDict = Common.processTLV(TLValue);
									if(TLVDict != null){
										emvData.unencryptedTags = TLVDict.get("tags");
										emvData.encryptedTags = TLVDict.get("encrypted");
										emvData.maskedTags = TLVDict.get("masked");

										// With auto-authentication or fast EMV, a low byte of 0x63
										// from authentication attaches the parsed card data, and
										// any other value sets result 0x5025. Otherwise the data
										// goes straight to the listener.
										if(autoAuthentication || _isFastEMV){
											int ret = emv_authenticateTransaction(null);
											if ((ret&0xFF) == 0x63){
												cardData = new IDTMSRData();
												Common.parseCardData3in1(respData.resData,cardData);
												emvData.msr_cardData = cardData;
											}else{
												emvData.result = 0x5025;
											}
										} else {
											isCommandRunning = false;
											m_recListener.emvTransactionData(checkBypassCompletion(emvData));
											endTime = System.currentTimeMillis() + (5000)*1000;
										}

										return resultCode;
									}
								}
							}
						}
					}

					// Status 0x08 gives 3 and a timeout(24) callback. Status 0x0A sends 0x05/0x01
					// and posts timeout(10). Any other status gives 0xEE00 OR its low byte; status
					// 0x0C gives 0xEE0C.
					if (resultCode != 0x00 && resultCode != 0x23) {
						if (resultCode == 0x08) {
							activateTransaction  = false;
							handler.post(runnableSwipeTimeOut);
							isCommandRunning = false;

							return 3;
						}
						if (resultCode == 0x0A) {
							sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])),0,respData);
							activateTransaction  = false;
							handler.post(runnableSwipeFailed);
							isCommandRunning = false;

							return resultCode;
						}
						cardSwipeErrorCode = 0xEE00 | (0xFF & (int)resultCode);
						activateTransaction  = false;
						handler.post(runnableSwipeError);
						isCommandRunning = false;
						return cardSwipeErrorCode;
					}
				}
			}
		}else if(taskResult == TaskManager.TaskStartRet.NO_RESPONSE) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {

				sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])),0,respData);
			}

			activateTransaction  = false;
			handler.post(runnableSwipeTimeOut);
			isCommandRunning = false;

			return 21;
		}

		// Every other outcome is turned into a code by returnACK; a pending cancel counts as a
		// successful send for that call.
		activateTransaction = false;
		if(cancelTransaction)
		{
			taskResult = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
		}

		cardSwipeErrorCode = returnACK(taskResult,respData);
		isCommandRunning = false;
		return cardSwipeErrorCode;
	}

	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructs
	 * this object.
	 */
	private Handler handler = new Handler();

	/**
	 * Starts a new swipe through _msr_startSwipeCard.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable() {

		@Override
		public void run() {
			_msr_startSwipeCard();
		}
	};

	/**
	 * Reads the shared cardData when it runs, so cardData must stay unchanged until then. Fast EMV
	 * processing happens before the listener gets the swipe.
	 */
	private Runnable runnableStartMSRSwipe_3in1 = new Runnable() {
		@Override
		public void run() {
			readyForCardSwipe = true;

			if(_isFastEMV){
				processFastEMV(cardData);
			}

			m_recListener.swipeMSRData(cardData);
		}
	};

	/**
	 * Reports code 24 to the listener after making a new swipe possible.
	 */
	private Runnable runnableSwipeTimeOut = new Runnable() {
		@Override
		public void run() {
			readyForCardSwipe = true;
			m_recListener.timeout(24);
		}
	};

	/**
	 * The same as the timeout runnable, but it reports code 10, which the status 0x0A path uses.
	 */
	private Runnable runnableSwipeFailed = new Runnable() {
		@Override
		public void run() {
			readyForCardSwipe = true;
			m_recListener.timeout(10);
		}
	};

}
