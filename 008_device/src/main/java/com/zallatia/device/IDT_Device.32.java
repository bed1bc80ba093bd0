/*
 * Runs a magnetic-stripe read on the connected card reader and turns the reader's reply into a
 * numeric result plus listener callbacks. msr_transaction encodes emvTags and timeout into a
 * command and sends it. VP8800 readers get one framed request; the other readers are polled up to
 * maxLoopNum times. NEO2 readers may then have a second message read. The reply is classified by
 * its bytes at offsets 10, 11 and 14. Outcomes reach m_recListener either directly or through
 * runnables posted to handler, which reset readyForCardSwipe before reporting. Most flags are
 * static, so they are shared by every instance and by callers that set cancelTransaction while a
 * read is running.
 */
package com.zallatia.device;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {
	/**
	 * Static, so every instance reads through the same USB link; it carries the second NEO2
	 * message when neither Bluetooth transport is selected.
	 */
	private static IDTechUsbHid _usb = null;
	
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null; 
	
	/**
	 * Receives timeout codes and EMV results; it must be set before any of the runnables below run
	 * on the handler.
	 */
	private OnReceiverListener m_recListener;

//--- MSR ----------------------------------------------------------------------------------------	
	private byte transactionInterface = 0x04;
	/**
	 * Set true just before the request is sent and cleared on the paths that finish the read.
	 */
	private boolean activateTransaction = false;

	/**
	 * Cleared at the start of each read; if it is set again before the end, the read returns 0
	 * without reporting card data.
	 */
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	private IDTMSRData cardData;
	private Map<String, String> emvTags;
	/**
	 * With the default of 1, the non-VP8800 path sends its command exactly once and never sleeps.
	 */
	public static int maxLoopNum = 1;
	
	/**
	 * Set back to true only on the second-response path taken when byte 10 is 0x61.
	 */
	private boolean readyForNextCommand = true;
	
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	
	public static boolean isCommandRunning = false;
	
	/**
	 * Seconds. It is used as the command timeout, as (timeout + 2) * 1000 ms for endTime, and as
	 * timeout + 5 for the second-message read.
	 */
	private int timeout = 30;
	public static boolean readyForCardSwipe = true;
	private boolean isDeviceTransaction = false;
	/**
	 * emv_amount through emv_tags are replayed into emv_startTransaction when a swipe hands over
	 * to an EMV transaction.
	 */
	public static double emv_amount = 1.0;
	public static double emv_amtOther = 0.0;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	/**
	 * True only while a transport's readMessage call is in progress in this method.
	 */
	public static boolean isTransactionRead = false;
	public static boolean _isFastEMV = false;

	/**
	 * Chooses the request framing, and which readers receive the 0x05/0x01 command after a
	 * timeout.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * When false and fast EMV is off, the DFEE25020010 path passes data to the listener instead of
	 * calling emv_authenticateTransaction.
	 */
	private static boolean autoAuthentication = true;

//TTK
	public static boolean _isTTK = false;
	public static boolean _isSRED = false;

	/**
	 * Written before runnableSwipeError is posted and read later on the handler's thread, so its
	 * value must not be overwritten before that runnable runs.
	 */
	private int cardSwipeErrorCode = 0;

	/**
	 * The three runnables run on the handler's thread. Each re-enables swiping before it reports:
	 * 24 for a timeout, 10 for a failed swipe, and the stored code for an error.
	 */
	private Runnable runnableSwipeTimeOut = new Runnable() { 
		public void run() { 
			readyForCardSwipe = true;
           	m_recListener.timeout(24);
		}
	};
	private Runnable runnableSwipeFailed = new Runnable() { 
		public void run(){
			readyForCardSwipe = true;
           	m_recListener.timeout(10);
		}
	};
	private Runnable runnableSwipeError = new Runnable() { 
		public void run(){
			readyForCardSwipe = true;
			m_recListener.timeout(cardSwipeErrorCode);
		}
	};
	
	/**
	 * Returns 0 for success or handover, 1 if not connected, 3 on a swipe timeout, 10 on a failed
	 * swipe, 21 on no or null data, and 0xEEnn for other statuses. A card-read status level can
	 * also be returned, as can the result of returnACK or emv_startTransaction.
	 */
	private int msr_transaction() {
		cancelTransaction = false;
		ResDataStruct resData;
		if(!device_isConnected())
		{
			return 1;
		}
		TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.SUCCESS;
		resData = new ResDataStruct();
		// Encodes the tag map together with the timeout. On the VP8800 path its first byte is
		// dropped.
		byte[] data = Common.encodeTags(emvTags, timeout);
		// 9 is a starting value that matches none of the final statuses, so the polling loop keeps
		// going until a real status arrives.
		int level = 9;
		int cmdId = 0;

		// Only these two reader types wait in waitForVivo before the request is sent.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			waitForVivo();

		activateTransaction = true;
		
		if(cancelTransaction)
		{
			ret = TaskManager.TaskStartRet.SUCCESS;
		}
		long endTime;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
			// The payload is the timeout as two big-endian bytes, the interface byte, three zero
			// bytes, then data without its first byte. For example, a timeout of 30 gives 0x00,
			// 0x1E.
			byte[] newData = new byte[data.length + 5];
			newData[0]=(byte)(timeout >> 8);
			newData[1]=(byte)(timeout & 0xFF);
			newData[2]=(byte)transactionInterface;
			newData[3]=(byte)0x00;
			newData[4]=(byte)0x00;
			newData[5]=(byte)0x00;
			System.arraycopy(data, 1, newData, 6, data.length-1);
			// endTime sets the deadline that msr_skipBadSwipe works to.
			endTime = System.currentTimeMillis() + (timeout + 2) * 1000;
			ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
																(byte)0x02, 
																(byte)0x05, 
																newData)), timeout, resData);
			int status = 0;
			int attribute = 0;
			// Status is read from byte 11 and the attribute from byte 14. Shorter replies skip
			// classification and fall through to the shared handling below.
			if(resData.resData != null && resData.resData.length > 11)
			{
				status = resData.resData[11];
				attribute = resData.resData.length > 14 ? (int)resData.resData[14] : 0;
				// An error is any attribute with a bit in 0x19 set, or any status other than 0x00,
				// 0x30 or 0x59.
				if((attribute&0x19) != 0 || !(status == 0x00 || status == 0x30 || status == 0x59))
				{
					// For status 0x23, the command 0x03/0x03 with a single zero byte is sent, and
					// its reply is kept apart from resData.
					if(resData.resData[11] == 0x23){
						endTime = System.currentTimeMillis() + (timeout + 2) * 1000;

						ResDataStruct cancelResData = new ResDataStruct();
						sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
								(byte)0x03, 
								(byte)0x03, 
								new byte[1])), timeout, cancelResData);
					}
				}
				else
				{
					IDTEMVData emvData = new IDTEMVData();
					// Statuses map to results as follows: 0x00 gives 2, 0x30 gives 4 and 0x59
					// gives 16. Byte 11 is rewritten to 0x00 or 0x63 so that returnACK sees a
					// normalized status.
					if(status == 0x00)
					{
						emvData.result = 2;
						resData.resData[11] = (byte)0x00;
					}
					else if(status == 0x30)
					{
						emvData.result = 4;
						resData.resData[11] = (byte)0x63;
					}
					else
					{
						// Status 0x59 turns off automatic authentication before the result is
						// reported.
						emv_setAutoAuthenticateTransaction(false);
						emvData.result = 16;
						resData.resData[11] = (byte)0x00;
					}
					if(resData.resData.length > 18)
					{
						// The length is bytes 12 and 13 taken big-endian, minus 1. For example,
						// 0x01 and 0x02 give 258 - 1 = 257. It is then clamped to the bytes left
						// after offset 15, and floored at 0.
						int len =  (int) ((int)(resData.resData[12] & 0xFF) * 256
										+ (int)(resData.resData[13] & 0xFF) - 1);
						byte[] tlvData = new byte[Math.max(0, Math.min(len, resData.resData.length - 15))];
						System.arraycopy(resData.resData, 15, tlvData, 0, tlvData.length);
						emvData.cardType = (((int)attribute) & 0x01);
						emvData.encryptionMode = (((int)attribute >> 1) & 0x01);
						Map<String, Map<String, byte[]>> tlvDict = Common.processTLV(tlvData);
						if (tlvDict != null) {
							emvData.unencryptedTags = tlvDict.get("tags");
							emvData.encryptedTags = tlvDict.get("encrypted");
							emvData.maskedTags = tlvDict.get("masked");
						}
						// cardData is replaced only when the reply carries TLV data, that is, when
						// it is longer than 18 bytes.
						cardData = new IDTMSRData();															
						cardData.result = emvData.result;
					}
					isCommandRunning = false;
					activateTransaction = false;
					readyForCardSwipe = true;
					// State flags are cleared before the listener is called, so a new command can
					// start from inside the callback.
					m_recListener.emvTransactionData(checkBypassCompletion(emvData));
					return returnACK(ret, resData);
				}
			}
		}
		else
		{
			endTime = System.currentTimeMillis() + (timeout + 2) * 1000;
			Common.base16Encode(data);
			
			int loop = 0;
			
			// resend until the reader reports a final MSR status or the loop limit is reached
			do
			{
				// Each attempt sends command 0x02/0x40 with the hex-string form of the encoded
				// data.
				ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x02, (byte)0x40, data)), timeout, resData);
				loop++;
				
				if(ret == TaskManager.TaskStartRet.SUCCESS)
				{
					// A null reply, or a single zero byte, ends polling at once. It is treated
					// later as no data or as a timeout.
					if(resData.resData == null || resData.resData.length == 1 && resData.resData[0] == 0)
					{
						break;
					}
					level = 9;		//reset level
					int len = resData.resData.length;
					if(len > 11){
						level = resData.resData[11];
						cmdId = resData.resData[10];
					}
				}
				
				// The loop sleeps 450 ms only when it will loop again. For example, with
				// maxLoopNum 3 and a reply at level 0x05, it sends, sleeps, sends, sleeps, and
				// then sends a third time.
				if( (loop < maxLoopNum) && !((level == 0x00 || level == 0x63 || level == 0x23 || level == 0x08) && cmdId == 2))
				{
					try {
						Thread.sleep(450);
					} catch(InterruptedException ex) {}
				}
			}while((loop < maxLoopNum) && !((level == 0x00 || level == 0x63 || level == 0x23 || level == 0x08) && cmdId == 2));
		}
	 	
		// A NEO2 reply with command 2 and status 0x63 means a second message follows. It is read
		// over whichever transport is selected and overwrites resData.
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				&& resData != null && resData.resData != null && resData.resData.length > 11
				&& resData.resData[10] == 2 && resData.resData[11] == 0x63)
		{
			if (isBluetoothDeviceSelected()) {
				long start = System.currentTimeMillis();
				isTransactionRead=true;
				_bt.readMessage(timeout+5, start, resData);
				isTransactionRead=false;
									
			} else if(isBluetoothLEDeviceSelected()){
				long start = System.currentTimeMillis();
				isTransactionRead=true;
				_btle.readMessage(timeout+5, start, resData, true);
				isTransactionRead=false;
				
			} else {
				long start = System.currentTimeMillis();
				emvCancelTransaction = false;
				isTransactionRead=true;
				_usb.readMessage(timeout + 5, start, resData, true);
				isTransactionRead=false;
			}
			
			// The second message counts as an MSR read unless bit 0x08 is set in byte 14 and the
			// hex text contains 9F390180, or the bits in 0x19 are clear, or byte 10 is 0x61.
			boolean isMSR = true;
			if(resData.resData.length > 14){
				if((resData.resData[14]&0x08) == 0x08){
					String tmp = Common.base16Encode(resData.resData).toUpperCase(Locale.US);
					isMSR = (tmp.contains("9F390180") ? false : true);
				}else if ((resData.resData[14]&0x19) == 0 || resData.resData[10] == 0x61){
					isMSR = false;
				}
			}
			
			// A non-MSR result is handed to emv_secondResponse with mode 1 for a 0x61 reply and
			// mode 4 otherwise, and 0 is returned.
			if(!isMSR){
				if(resData.resData[10] == 0x61){
					readyForNextCommand = true;
					readyForCardSwipe = true;
					emv_secondResponse(timeout+2, 1, resData);
					return 0;
				}
				else{
					emv_secondResponse(timeout+2, 4, resData);
					readyForCardSwipe = true;
					return 0;
				}
			}
		}
		
		// Bad swipes are skipped only after a successful send, and only up to endTime.
		if(ret == TaskManager.TaskStartRet.SUCCESS && !cancelTransaction){
			msr_skipBadSwipe(resData, endTime);
		}
		
		if(cancelTransaction)
		{
			ret = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
			return 0;
		}
		else if(ret == TaskManager.TaskStartRet.SUCCESS)
		{
			if (resData.resData == null)
			{
				if(!cancelTransaction)
				{
					isCommandRunning = false;
					return 21;
				}
				else
				{
					ret = TaskManager.TaskStartRet.SUCCESS;	
				}
			}
			// A single zero byte means no swipe arrived. Listed readers are sent 0x05/0x01 first,
			// and the timeout runnable then reports 24.
			if (resData.resData.length == 1 && resData.resData[0] == 0)
			{
				if(!cancelTransaction)
				{
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
							)
					{
						sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0])), 0, resData);
					}
					activateTransaction = false;
					handler.post(runnableSwipeTimeOut);
					isCommandRunning = false;
					return 3;
				}
				else
				{
					ret = TaskManager.TaskStartRet.SUCCESS;	
				}
			}
			
			// && binds tighter than ||, so KIOSK_III qualifies only when SRED is off, while VENDI
			// qualifies whatever its SRED setting. Both also need burst mode and auto poll on.
			if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
               && _isSRED == false
                   || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					&& isBurstModeOn && isAutoPollOn){
				if(resData.resData.length > 0){
					cardData = new IDTMSRData();
					activateTransaction = false;
					if (Common.processCTLSData(resData.resData, cardData)) {
						cardData.result = 0;
						handler.post(runnableStartMSRSwipe_3in1);
						isCommandRunning = false;
						return 0;
					}else{
						// A failed contactless parse with 0x08 at byte 11 is handled like a swipe
						// timeout.
						if(cardData.cardData.length > 11 && cardData.cardData[11] == 0x08){
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
									)
							{
								sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0])), 0, resData);
							}
							activateTransaction = false;
							handler.post(runnableSwipeTimeOut);
							isCommandRunning = false;
							return 3;
						}
					}
				}
			}else{
				// Only bit 0 out of the 0x19 mask is set here, which marks a 3-in-1 reply carrying
				// EMV data. That data is reported before the MSR status below is checked.
				if(resData.resData.length > 18 && (resData.resData[14] & 0x19) == 1) { // 3in1
					IDTEMVData emvData = new IDTEMVData();
					int len = (int) ((int)(resData.resData[12] & 0xFF) * 256 + (int)(resData.resData[13] & 0xFF) - 1); 
					// A 6-byte body of DF EE 25 with 0x08 at byte 20 gives result 8 and no TLV
					// parsing.
					if (len == 6 && resData.resData.length > 20 && resData.resData[15] == (byte)0xDF && resData.resData[16] == (byte)0xEE && resData.resData[17] == (byte)0x25 && resData.resData[20] == (byte)0x08) {
						emvData.result = 8;
					}
					else {
						int attribute = resData.resData[14];
						byte[] tlvData = new byte[Math.max(0, Math.min(len, resData.resData.length - 15))];
						System.arraycopy(resData.resData, 15, tlvData, 0, tlvData.length);
						emvData.result = 9;
						emvData.cardType = (((int)attribute) & 0x01);
						emvData.encryptionMode = (((int)attribute >> 1) & 0x01);
						Map<String, Map<String, byte[]>> tlvDict = Common.processTLV(tlvData);
						if (tlvDict != null) {
							emvData.unencryptedTags = tlvDict.get("tags");
							emvData.encryptedTags = tlvDict.get("encrypted");
							emvData.maskedTags = tlvDict.get("masked");
						}
					}
					isCommandRunning = false;

					m_recListener.emvTransactionData(emvData);
				}
				
				level = 9;		//reset level
				int len = resData.resData.length;
				if(len > 11){
					level = resData.resData[11];
					cmdId = resData.resData[10];
					// These statuses, with command 2, count as a card read.
					if ((level == 0x00 || level == 0x23 || level == 0x0A || level == 0x57) && (cmdId == 2))
					{ 			
						int dataLen = 0;
						
						cardData = new IDTMSRData();
						activateTransaction = false;
						if(len > 13){
							dataLen = (int)(resData.resData[12] & 0xFF) << 8;
							dataLen |= (int)(resData.resData[13] & 0xFF);
						}
						// The declared length must equal the reply length minus 16. For example,
						// bytes 12 and 13 of 0x00 and 0x20 need a 48-byte reply; any mismatch sets
						// the result to 0x8300.
						if(dataLen + 16 == resData.resData.length)
						{
							if (_isTTK) {
								cardData.result = 17;
							}
							Common.parseCardData3in1(resData.resData, cardData);
							if (level == 0x0A)
							{
								String temp = Common.base16Encode(resData.resData).toUpperCase(Locale.US);
								// Status 0x0A becomes 0x83 only when both tag strings are present;
								// otherwise it stays 0x0A.
								if(temp.contains("9F0607A0000001523010") && temp.contains("9F710200A7"))
									level = 0x83;
							}
							else
							{
								level = 0;
							}
						}else{
							level = 0x8300;
						}
						cardData.result = level;
						
						// A swipe that reports a chip card during a device transaction with fast
						// EMV on restarts as an EMV transaction. Auto authenticate and auto
						// complete are enabled first.
						if(cardData.iccPresent && isDeviceTransaction && _isFastEMV == true){
							//read ICC card and autorun emv_transaction
							isCommandRunning = false;
							readyForCardSwipe = true;
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {}

							emv_setAutoAuthenticateTransaction(true);
							emv_setAutoCompleteTransaction(true);
							return emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags, false, true);
						}
						handler.post(runnableStartMSRSwipe_3in1);
						isCommandRunning = false;
						
						return level;
					}else if(level == (byte)0xA3){
						if(this.isDeviceTransaction == true){
							cardSwipeErrorCode = 0xEEA3;
													
							    activateTransaction = false;
								handler.post(runnableSwipeError);
								isCommandRunning = false;
								readyForCardSwipe = true;
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
								
								return emv_startTransaction(emv_amount, emv_amtOther, emv_type, emv_timeout, emv_tags, false, _isFastEMV);
						}
					}else if(level == (byte)0x00 && cmdId == (byte)0x00){
						if(this.isDeviceTransaction == true){
							activateTransaction = false;
							readyForCardSwipe = true;
							int dataLen = 0;
							if(len > 13){
								dataLen = (int)(resData.resData[12] & 0xFF) << 8;
								dataLen |= (int)(resData.resData[13] & 0xFF);
							}
							if(dataLen + 16 == resData.resData.length)
							{						
								String temp = Common.base16Encode(resData.resData).toUpperCase(Locale.US);
								if(temp.contains("DFEE25020010"))
								{
									int attribute = resData.resData[14];
									IDTEMVData emvData = new IDTEMVData();
									emvData.result = 16;
									emvData.cardType = (((int)attribute) & 0x01);
									emvData.encryptionMode = (((int)attribute >> 1) & 0x01);
									// The tag buffer takes dataLen bytes from offset 15. The
									// length check above leaves one byte after them.
									byte[] tlvData = new byte[dataLen];
									System.arraycopy(resData.resData, 15, tlvData, 0, tlvData.length);
									Map<String, Map<String, byte[]>> TLVDict  = Common.processTLV(tlvData);

									if (TLVDict != null)
									{
										emvData.unencryptedTags = TLVDict.get("tags");
										emvData.encryptedTags = TLVDict.get("encrypted");
										emvData.maskedTags = TLVDict.get("masked");	
										if(autoAuthentication == false && _isFastEMV == false) {
											isCommandRunning = false;
											m_recListener.emvTransactionData(checkBypassCompletion(emvData));
											// The deadline is pushed far into the future after the
											// data is handed to the listener.
											endTime = System.currentTimeMillis() + 5000000;
										}
										else {
											int authRet = emv_authenticateTransaction(null);
											// An authenticate result whose low byte is 0x63
											// attaches the parsed swipe data. Any other result
											// marks the EMV data 0x5025.
											if((authRet & 0xFF) == 0x63) {
												cardData = new IDTMSRData();
												Common.parseCardData3in1(resData.resData, cardData);
												emvData.msr_cardData = cardData;
											}
											else {
												emvData.result = 0x5025;
											}
										}
										return level;
									}
								}
							}
						}
					}
		
					// Statuses 0x00 and 0x23 with a command other than 2 reach no branch here and
					// fall through to returnACK.
					if (level != 0x00 && level != 0x23)
					{
						if (level == 0x08) 
						{ 				
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB 
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
									)
							{
								sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0])), 0, resData);
							}
							activateTransaction = false;
							
							handler.post(runnableSwipeTimeOut);
							isCommandRunning = false;
							return 3;
						}
						else if (level == 0x0A)  
						{ 
							// Status 0x0A always sends 0x05/0x01, whatever the reader type, before
							// reporting a failed swipe.
							sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0])), 0, resData);
							
							activateTransaction = false;
							handler.post(runnableSwipeFailed);
							isCommandRunning = false;
							return 10;
						}
						// Other statuses are folded into 0xEEnn. For example, level 0x05 gives
						// 0xEE05, which is both returned and passed to the listener.
						cardSwipeErrorCode = ((int)level & 0xFF) | 0xEE00;
						activateTransaction = false;
						handler.post(runnableSwipeError);
						
						isCommandRunning = false;
						return cardSwipeErrorCode;
					}
				}
			}
		}
		else if(ret == TaskManager.TaskStartRet.NO_RESPONSE)
		{
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
					)
			{
					sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0])), 0, resData);
			}
			activateTransaction = false;
			handler.post(runnableSwipeTimeOut);
			isCommandRunning = false;
			return 21;
		}
		// A send that neither succeeded nor timed out, and a success that matched no case above,
		// end here. returnACK converts the outcome into the result code.
		activateTransaction = false;

		if(cancelTransaction)
		{
			ret = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
		}
		
		cardSwipeErrorCode = returnACK(ret, resData);
		isCommandRunning = false;
		return cardSwipeErrorCode;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * the swipe runnables run on that thread.
	 */
	private Handler handler = new Handler();
}
