package com.zallatia.device;

import android.annotation.SuppressLint;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Most state is static, so every instance shares one command-in-progress flag and one set of EMV
 * parameters.
 */
public class IDT_Device {

	private final TaskManager taskManager;
	private final CommManagerAudio audioCommManager;
	private static IDTechUsbHid usbHid = null;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;

	public OnReceiverListener m_recListener;
	private Map<String, byte[]> dataByKey = null;
	private BluetoothMessageHandler bluetoothMsgHandler = null;
	public static boolean emvCancelTransaction = false;
	private IDTMSRData msrData;
	public static int maxLoopNum = 1;
	private static boolean allowFallback = true;
	private static boolean autoAuthenticateTransaction = false;
	private static int timeout = 0;

	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	private static boolean isCardReady = false;
	private static boolean isKeyPressed = false;
	
	static public boolean readyForCardSwipe = true;
	static public byte[] firmware_version_ttk = null;
	public static double emv_amount = 1.00;
	private static double emvAmountCache = 0.00;
	public static int emv_type = 0;
	public static int emv_timeout = 30; 
	public static byte[] emv_tags = null; 
	public static boolean autoEMV = true; 
	private static boolean fastEmvEnabled = false; 
	
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	public static boolean _isTTK = false;

	/**
	 * Returns 29696 when busy, 20 when EMV is unsupported, 27392 for out-of-range arguments and 1
	 * when not connected. Otherwise it returns a status mapped from the reader's reply.
	 */
	@SuppressLint("SimpleDateFormat")
	public int emv_startTransaction(double amount, double otherAmount, int transactionType, int timeoutSecond, byte[] encryptedTags, boolean AutoAuth, boolean fastEmv){
		if (!readyForNextCommand || !readyForCardSwipe) return 29696;
		if (!isEmvSupported() || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) 
			return 20;
		if (transactionType > 255 || transactionType < 0) return 27392;
		if (timeoutSecond > 65535 || timeoutSecond < 0) return 27392;
		if (amount > 9999999999.99D || amount < 0.0D) return 27392;
		if (otherAmount > 9999999999.99D || otherAmount < 0.0D) return 27392;

		emvCancelTransaction = false;
		ResDataStruct resStruct = new ResDataStruct();
		autoAuthenticateTransaction = AutoAuth;
		timeout = timeoutSecond;
		fastEmvEnabled = fastEmv;

		if (!device_isConnected()){
			return 1;
		}
		
		if(_isTTK == true){
			firmware_version_ttk = readCardData(); 
		}

		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)){
		    int neo2PingReturn = device_pingDevice();
		    if(0 != neo2PingReturn){
		        // ping once more when the first one failed
	            device_pingDevice();
		    }
		}
		
		// The running flag is set only after waitForOtherCommands returns. It stays set until one
		// of the return paths below clears it.
		isKeyPressed = false;
		waitForOtherCommands();
		isCommandRunning = true;

		waitForIdle();
		// The timeout goes out big-endian, so 300 s gives 01 2C. The 0..65535 check above keeps it
		// within two bytes.
		byte timeoutMSB = (byte) (timeoutSecond >> 8);
		byte timeoutLSB = (byte) (timeoutSecond & 0x00ff);
		byte[] timeoutByte = new byte[2];
		timeoutByte[0] = timeoutMSB;
		timeoutByte[1] = timeoutLSB;
		if (encryptedTags == null){
			encryptedTags = new byte[0];
		}else if (encryptedTags.length > 2032){
			// The busy flag is already set at this point, so every return from here on must clear
			// it.
			isCommandRunning = false;
			return 27392;
		}
		Map<String, Map<String,byte[]>> tlvData = Common.processTLV(encryptedTags);
		Map<String,byte[]> tags = null;
		if (tlvData != null) {
			tags = (Map<String, byte[]>) tlvData.get("tags");
		}
		int decimalNum = 2;
		byte[] amountMsg = null;
		byte[] amountResponse = null;
		byte[] transactionResponse = null;
		if (tags != null){
			amountMsg = (byte[]) tags.get("9F02");
			amountResponse = (byte[]) tags.get("9F03");
			transactionResponse = (byte[]) tags.get("9C");
			byte[] decimalNumbers = (byte[]) tags.get("5F36");
			// Caller tags with the wrong length are discarded and rebuilt from the arguments. A
			// well-formed 9F02, 9F03 or 9C takes precedence over amount, otherAmount or
			// transactionType.
			if (amountMsg != null && amountMsg.length != 6){
				amountMsg = null;
			}
			if (amountResponse != null && amountResponse.length != 6){
				amountResponse = null;
			}
			if (transactionResponse != null && transactionResponse.length != 1){
				transactionResponse = null;
			}
			if (decimalNumbers != null && decimalNumbers.length == 1){
				decimalNum = decimalNumbers[0];
			}
		}
		// Ends as 10 to the power of decimalNum, so two decimals give 100. It is only applied when
		// decimalNum is 1 to 11.
		int multiplier = 10;
		if (decimalNum > 0 && decimalNum < 12){
			for (int i=0; i < decimalNum-1; i++){
				multiplier *= 10;
			}
		}
		if (amountMsg == null){
			byte[] amountHex = new byte[6];
			// The amount is split on its decimal text, not multiplied as a double, so no rounding
			// creeps in. With 12.5 and two decimals, 12 * 100 + "50" gives 1250. Fraction digits
			// beyond decimalNum are dropped.
			String[] amountParts = String.valueOf(amount).split("\\.");
			long amountWhole = Long.valueOf(amountParts[0]);
			if (decimalNum > 0 && decimalNum < 12) amountWhole *= multiplier;
			String tmpAmount = "";
			if (decimalNum > 0 && decimalNum < 12){
				for (int i=0; i < decimalNum; i++){
					if (amountParts[1] != null && i < amountParts[1].length()){
						tmpAmount += amountParts[1].substring(i, i+1);
					}else{
						tmpAmount += "0";
					}
				}
				amountWhole += Long.valueOf(tmpAmount);
			}
			// BCD-encode the amount into six bytes
			for (int i=5; i >= 0; i--){
				int mod = (int) (amountWhole % 100);
				amountHex[i] = (byte) ((mod / 10 << 4) | (mod % 10));
				amountWhole /= 100;
			}
			tags.put("9F02", amountHex);
		}
		if (amountResponse == null){
			byte[] amountHex = new byte[6];
			String[] amountParts = String.valueOf(otherAmount).split("\\.");
			long amountWhole = Long.valueOf(amountParts[0]);
			if (decimalNum > 0 && decimalNum < 12) amountWhole *= multiplier;
			String tmpAmount = "";
			if (decimalNum > 0 && decimalNum < 12){
				for (int i=0; i < decimalNum; i++){
					if (amountParts[1] != null && i < amountParts[1].length()){
						tmpAmount += amountParts[1].substring(i, i+1);
					}else{
						tmpAmount += "0";
					}
				}
				amountWhole += Long.valueOf(tmpAmount);
			}
			// BCD-encode the amount into six bytes
			for (int i=5; i >= 0; i--){
				int mod = (int) (amountWhole % 100);
				amountHex[i] = (byte) ((mod / 10 << 4) | (mod % 10));
				amountWhole /= 100;
			}
			tags.put("9F03", amountHex);
		}
		if (transactionResponse == null){
			transactionResponse = new byte[1];
			transactionResponse[0] = (byte) transactionType;
			tags.put("9C", transactionResponse);
		}

		TaskManager.TaskStartRet taskStartRet = null;
		byte cmdCode = (byte)0x09;
		byte subCmdCode = (byte)0;
		if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				){
			String tagsStr = Common.getTagString(tags);
			taskStartRet = sendCommand("72"+"46"+"01"+Common.bytesToHex(timeoutByte)+Common.bytesToHex(timeoutByte)+tagsStr, timeoutSecond, resStruct);
			if(resStruct.resData == null || resStruct.resData.length == 0){
				isCommandRunning = false;
				return 0x9;
			}
			byte[] tmpResData = resStruct.resData;
			// Three reply shapes carry an error status: 9 bytes with 0x15 at index 3, 3 bytes led
			// by 0x15, or a bare 2-byte status.
			if(resStruct.resData.length == 9 && tmpResData[3] == 0x15){
				isCommandRunning = false;
				return ((tmpResData[4] << 8) + tmpResData[5]);
			}
			else if(resStruct.resData.length == 3 && tmpResData[0] == 0x15){
				isCommandRunning = false;
				return ((tmpResData[1] << 8) + tmpResData[2]);
			}
			else if(resStruct.resData.length == 2){
				isCommandRunning = false;
				return ((tmpResData[0] << 8) + tmpResData[1]);
			}
			else if(taskStartRet == TaskManager.TaskStartRet.SUCCESS){
				if(resStruct.resData[0] == 0x00 && resStruct.resData[1] == (byte)0x0d){
					isCommandRunning = false;
					return 0x3;
				}
			}
			else{
				isCommandRunning = false;
				return ((tmpResData[1] << 8) + tmpResData[2]);
			}
		}
		else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			String ttkFlag;
			if (allowFallback) ttkFlag = "01";
			else ttkFlag = "00";
			String Cmd = "01";
			String tagsStr = Common.getTagString(tags);
			
			// Augusta returns 0 at once and does the exchange on a new thread. isCommandRunning is
			// not cleared on this path.
			if(deviceType  == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				final String fTtkFlag = ttkFlag;
				final byte[] fAmountStr = timeoutByte;
				final String fTagsStr = tagsStr;
				final int fTimeoutSecond = timeoutSecond;
				Thread thread = new Thread(new Runnable(){
					@Override
					public void run() {
						asyc_emvStartTransaction(fTtkFlag, fAmountStr, fTagsStr, fTimeoutSecond);
					}});
				thread.start();
				return 0;
			}
			else{
				taskStartRet = sendCommand("72"+"46"+"05"+Cmd + ttkFlag+Common.bytesToHex(timeoutByte)+Common.bytesToHex(timeoutByte)+tagsStr, timeoutSecond, resStruct);
				if(null == resStruct.resData || resStruct.resData.length == 0){
					isCommandRunning = false;
					return 0x9;
				}
				byte[] tmpResData = resStruct.resData;
				if(resStruct.resData.length == 9 && tmpResData[3] == 0x15){
					isCommandRunning = false;
					return ((tmpResData[4] << 8) + tmpResData[5]);
				}
				else if(resStruct.resData.length == 3 && tmpResData[0] == 0x15){
					isCommandRunning = false;
					return ((tmpResData[1] << 8) + tmpResData[2]);
				}
				else if(resStruct.resData.length == 2){
					isCommandRunning = false;
					return ((tmpResData[0] << 8) + tmpResData[1]);
				}
				else if(taskStartRet == TaskManager.TaskStartRet.SUCCESS){
					if(resStruct.resData[0] == 0x15 && resStruct.resData[1] == (byte)0x81 && resStruct.resData[2] == 0x00){
						isCommandRunning = false;
						return 0x3;
					}
				}
				else{
					isCommandRunning = false;
					return ((tmpResData[1] << 8) + tmpResData[2]);
				}
			}
		}
		else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
				new SimpleDateFormat("yyMMdd", Locale.US).format(Calendar.getInstance().getTime());
				new SimpleDateFormat("HHmmss", Locale.US).format(Calendar.getInstance().getTime());
				String tagsStr = Common.getTagString(tags);
				byte[] startData = Common.hexStringToByteArray(Common.bytesToHex(timeoutByte) + "06000000" + tagsStr);
				int loopNum = 0;
				// The command is sent up to maxLoopNum times and stops early when byte 10 of the
				// reply is 0x02.
				do{
					taskStartRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 2, (byte) 5, startData)),timeoutSecond, resStruct);
					loopNum += 1;

					if(taskStartRet == TaskManager.TaskStartRet.SUCCESS){
						if(null == resStruct.resData){
							isCommandRunning = false;
							return 0x15;
						}
						else if(resStruct.resData.length == 1 && resStruct.resData[0] == 0x0){
							isCommandRunning = false;
							return 0x3;
						}
						
						if (resStruct.resData.length > 11){
							cmdCode = resStruct.resData[11];
							subCmdCode = resStruct.resData[10];
						}else{
							cmdCode = (byte)0x9;
						}
					}
				}while(loopNum < maxLoopNum && subCmdCode != 0x2);

				// Only codes 0x00, 0x30 and 0x59 go on to be parsed as transaction data. Every
				// other code ends the command with a mapped status.
				if( cmdCode != 0 && (cmdCode & 0xff) != 0x30 && (cmdCode & 0xff) != 0x59){
					isCommandRunning = false;
					return mapResponseCode(taskStartRet, resStruct);
				}

				IDTEMVData emvTlvData = new IDTEMVData();

				// Each accepted code sets the result reported to the listener, and byte 11 is
				// rewritten to match. 0x59 also turns off auto-authentication.
				if(cmdCode == (byte)0x00)
				{
					emvTlvData.result = 2;
					resStruct.resData[11] = (byte)0x0;
				}
				else if(cmdCode == (byte)0x30){
					emvTlvData.result = 4;
					resStruct.resData[11] = (byte)0x63;
				}
				else{
					emv_setAutoAuthenticateTransaction(false);
					emvTlvData.result = 0x10;
					resStruct.resData[11] = (byte)0x0;
				}

				if (resStruct.resData.length > 18){ 
					// only get tlv section
					int length = (resStruct.resData[13] & 0xff) + ((resStruct.resData[12] & 0xff) << 8) - 1;
					length = Math.max(0, Math.min(length, resStruct.resData.length - 15));
					byte stat = resStruct.resData[14];
					byte[] unencryptData = new byte[length];
					System.arraycopy(resStruct.resData, 15, unencryptData, 0, unencryptData.length);
					
					emvTlvData.cardType = stat & 0x1;
					emvTlvData.encryptionMode = (stat >> 1) & 0x1;
					Map<String, Map<String, byte[]>>  tlvResponse = Common.processTLV(unencryptData);
					
					if (tlvResponse != null){
						emvTlvData.unencryptedTags = (Map<String, byte[]>) tlvResponse.get("tags");
						emvTlvData.encryptedTags   = (Map<String, byte[]>) tlvResponse.get("encrypted");
						emvTlvData.maskedTags = (Map<String, byte[]>) tlvResponse.get("masked");
					}
					msrData = new IDTMSRData();
					msrData.result = emvTlvData.result;
				}
				isCommandRunning = false;
				m_recListener.emvTransactionData(clearSensitiveEmvTags(emvTlvData));
				return mapResponseCode(taskStartRet, resStruct);
			}
		else{

					String ttkFlag;
					if (allowFallback) ttkFlag = "01";
					else ttkFlag = "00";

					SimpleDateFormat df = new SimpleDateFormat("yyMMdd", Locale.US);
					String today = df.format(Calendar.getInstance().getTime());
	
					df = new SimpleDateFormat("HHmmss", Locale.US);
					String nowTime = df.format(Calendar.getInstance().getTime());

					// NEO2 readers get no date and time tags added
			    	if( 	deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
							deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
						byte[] num9A = null;
						byte[] numDF21 = null;
						if (tags != null){
							num9A = (byte[]) tags.get("9A");
							numDF21 = (byte[]) tags.get("9F21");
							if (num9A != null && num9A.length != 3){
								num9A = null;
							}
							if (numDF21 != null && numDF21.length != 3){
								numDF21 = null;
							}
						}
						if (num9A == null) tags.put("9A", Common.getBytesFromHexString(today));
						if (numDF21 == null) tags.put("9F21", Common.getBytesFromHexString(nowTime));
			    	}

					String tagsStr = Common.getTagString(tags);
					String sTagList = "";
					if(_isTTK){
						sTagList = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
					}
					else{
						sTagList = "";
					}

					// emv start transaction  
					String startTransactionCmd = ttkFlag;  //1byte
					startTransactionCmd += Common.bytesToHex(timeoutByte); // 2 bytes
					startTransactionCmd += Common.bytesToHex(timeoutByte);  // 3bytes
					startTransactionCmd += tagsStr + sTagList;	

					byte[] startTransaction = Common.hexStringToByteArray(startTransactionCmd);
					String ttkCommand = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)16, startTransaction));
					
					// Two seconds are added so that the host waits longer than the reader's own
					// timeout.
					taskStartRet = sendCommand(ttkCommand, timeoutSecond + 2, resStruct);
					int loopNum = 1;
					// The body runs once. A response of EE F0 at bytes 10-11 leaves it early,
					// before the pause.
					do{
						if(	taskStartRet == TaskManager.TaskStartRet.SUCCESS){
							if(null == resStruct.resData){
								isCommandRunning = false;
								return 0x15;
							}
							else if(resStruct.resData.length == 1 && resStruct.resData[0] == 0x0){
								isCommandRunning = false;
								return 0x3;
							}
							
							if (resStruct.resData.length > 11){
								cmdCode = resStruct.resData[11];
								subCmdCode = resStruct.resData[10];
								if(subCmdCode == (byte) 0xee && cmdCode == (byte) 0xf0 ){
									break;
								}
							}
							else
							{
								cmdCode = (byte)0x9;
							}
						}
						if(loopNum < maxLoopNum && cmdCode != (byte)99 && subCmdCode != (byte)0x60)
						{
							try {
								Thread.sleep(450);
							} catch (InterruptedException e) {

							}
						}
					}while(false);

					// Only 99/0x60 or 1/0x61 in bytes 11/10 lead on to the second-response stage.
					// Anything else ends the command here.
					if((cmdCode != (byte)99 || subCmdCode != (byte)0x60) && (subCmdCode != (byte)0x61 || cmdCode != 1)){
						isCommandRunning = false;
						return mapResponseCode(taskStartRet, resStruct);
					}
		}

		// A first response longer than 100 bytes is handled on this thread with the data already
		// received. Otherwise the second response is awaited in the background, and
		// isCommandRunning is left set.
		if(resStruct.resData.length > 100){
			emv_secondResponse(timeoutSecond+2, 1, resStruct);
		}
		else{
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					emv_secondResponse(timeoutSecond+2, 1, null);
				}});
			thread.start();
		}
		
		return mapResponseCode(taskStartRet, resStruct); 
	}
	
	/**
	 * Stores the parameters in statics shared by all instances. _otherAmount is kept in
	 * emvAmountCache and not in emv_amount.
	 */
	public void device_enableAutoPollEMV(boolean enable,  
										 double _amount, 
										 double _otherAmount,	
										 int _cmd,
										 int _timeout,
										 byte[] _tags				
	){
		emv_amount = _amount;
		emvAmountCache = _otherAmount;
		emv_type = _cmd;
		emv_timeout = _timeout;
		emv_tags = _tags;
		autoEMV = enable;

	}
	/**
	 * Stores the same parameters as device_enableAutoPollEMV but leaves autoEMV unchanged.
	 */
	public void emv_setTransactionParameters(double _amount, 
			 double _otherAmount,	
			 int _cmd,
			 int _timeout,
			 byte[] _tags				
				){
		
		emv_amount = _amount;
		emvAmountCache = _otherAmount;
		emv_type = _cmd;
		emv_timeout = _timeout;
		emv_tags = _tags;
	}

	/**
	 * In TTK mode with a card ready, all tag maps are removed and isCardReady is cleared, so only
	 * one result is blanked per ready card.
	 */
	private static IDTEMVData clearSensitiveEmvTags(IDTEMVData emvData){
		if(_isTTK == true && isCardReady == true){
			emvData.encryptedTags = null;
			emvData.maskedTags = null;
			emvData.unencryptedTags = null;
			isCardReady = false;
		}
		
		return emvData;
	}
	/**
	 * The message is copied into a new buffer before processing. A null data array throws on
	 * data.length.
	 */
	public void bt_onReceiveMsgLCD(byte[] data){
		ResDataStruct resStruct = new ResDataStruct();
		resStruct.resData = new byte[data.length] ;

		System.arraycopy(data, 0, resStruct.resData, 0, data.length);

		processLCDMessage(resStruct);

	}
}
