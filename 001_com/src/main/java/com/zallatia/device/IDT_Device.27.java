package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device{

	// ========================== Begin Section: Members ==========================
	
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;

	public OnReceiverListener m_recListener;
	private OnReceiverListenerPIN pinListener;
	private DeviceSession session = null;

	public static boolean emvCancelTransaction = false;
	private IDTMSRData msrData;
	private static boolean deviceStateFlag = false;
	private boolean augustaActive = false;
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;

	private static boolean fastEmvEnabled = false;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	private static boolean autoAuthenticate = true;
	private static boolean emvSecondaryFlag = false;
	public static boolean _isTTK = false;
	
	// ========================= End Section: Members =========================

	// ========================== Begin Section: Device EMV ==========================
		
	public void emv_secondResponse(int timeout, int mode,
			ResDataStruct emvSecondResponse) {
		
		int i = 0;
		
		if(timeout<=0)
			timeout=32;
		UMLog.i("emv_secondResponse", "timeout: "+timeout);
		
		long time =System.currentTimeMillis();
		byte[] emvTags = null;
		Map tlvMap;

		ResDataStruct resData = null;
		IDTEMVData emvData = new IDTEMVData();
		
		if(mode != 4 && emvSecondResponse == null)
		{
			resData = new ResDataStruct();
			resData.ret = 0;
		}
		else {
			resData = emvSecondResponse;
			i = 1;
		}
		while(mode != 4 && waitForEmvResponse(timeout, time, resData) == true)
		{
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				if(emvCancelTransaction == true){
					emvData.result = 18;
					UMLog.i("emv_secondResponse", "emvTransactionData 1");
					m_recListener.emvTransactionData(emvData);
					isCommandRunning = false;
					emvCancelTransaction = false;
					UMLog.i("emv_secondResponse", "end 1");
					return;
				}
				if(resData.resData == null
						|| (resData.resData.length == 1 && resData.resData[0] == (byte)0x00) ) {
					UMLog.i("IDT_Device", "resData.resData == null || resData.resData[0] == 0x00");
					continue;
				}
				
				// Skip the PIN pad "ENTER" button event
				if (resData.resData.length > 12
						&& (resData.resData[10] == 0x61 && resData.resData[11] == (byte) 0xFF)) {
					UMLog.i("IDT_Device", "ignore the \"ENTER\" button event for PIN");
					continue;
				}
				
				String byteString = null;
				if(resData.resData != null && resData.resData.length > 8)
					byteString = Common.base16Encode(resData.resData);
				if(byteString != null && byteString.startsWith("")){
					UMLog.i("IDT_Device", "Ignore async LCD message");
					resData.resData = null;
					continue;
				}
				
				if(resData.resData.length > 12 &&(resData.resData[10] == (byte)0xEE && resData.resData[11] == (byte)0xF0)){
					emvData.result = 0x5025;
					UMLog.i("emv_secondResponse", "emvTransactionData 2");
					m_recListener.emvTransactionData(emvData);
					isCommandRunning = false;
					UMLog.i("emv_secondResponse", "end 2");
					return;
				}
				else if((resData.resData.length > 12 && (resData.resData[10] == 0x60 || resData.resData[10] == (byte) 0x02 || resData.resData[10] == 0x62)
					&& resData.resData[11] != 0x63))
				{
					i = timeout;
					resData.timeout = timeout;
					if(resData.resData[10] == 0x62)
						mode =5;
					
					UMLog.i("IDT_Device", "Got the second response");
					break;
				}
				else if(resData.resData.length > 12 && (resData.resData[10] == 0x61 && resData.resData[11] == 0x01)){
					resData.timeout = timeout;
					boolean doneLcd = false;
					
					UMLog.i("emv_secondResponse", "lcd message length: "+resData.resData.length);
					UMLog.i("emv_secondResponse", "lcd message: "+Common.base16Encode(resData.resData));
					if(resData.resData.length > 14)
					{
						if(((resData.resData[14] == 1) || (resData.resData[14] == 2) || (resData.resData[14] == 8))) {
							doneLcd = true;
						}
					
						if(resData.resData.length > 24 && (resData.resData[24] == 0x13 || resData.resData[24] == 0x62 || resData.resData[24] == 0x57 || resData.resData[24] == 0x0E))
							timeout = 260;
					}
					
					ResDataStruct resData2 = null;
					if(resData.ret > 1 || resData.statusCode == 1) {
						
						// Split off the data that follows the LCD message
						int offset = 16 + ((resData.resData[12] & 0xff) << 8 | (resData.resData[13] & 0xff));
						
						if(offset <= resData.resData.length) {
							resData2 = new ResDataStruct();
							resData2.resData = new byte[resData.resData.length - offset];
							System.arraycopy(resData.resData, offset, resData2.resData, 0, resData2.resData.length);
							
							resData.ret = resData.ret - 1 ;
							
							resData2.ret = resData.ret;
							resData2.statusCode = resData.statusCode;
							
							byte[] buf = new byte[offset];
							System.arraycopy(resData.resData, 0, buf, 0, offset);
							resData.resData = buf;
						}
					}
					
					processLCDMessage(resData);
					
					UMLog.i("emv_secondResponse", "done: "+doneLcd);
					if(doneLcd){
						UMLog.i("emv_secondResponse", "end 3");
						return;
					}
					if(resData2 != null) {
						resData = resData2;
						if(resData2.statusCode == 1 &&
							resData.resData.length > 12 && resData.resData[10] != 0x61) {
							i = timeout;
							mode = 4;
							break;
						}
						continue;
					}
				}
				else if(resData.resData.length > 12 && (resData.resData[10] == 0x61 && resData.resData[11] == 0x04)){
					// show the LCD code
					if(resData.resData.length > 14)
					{
						String tempData[] = new String[1];
						char temp[] = new char[1];
						temp[0] = (char) resData.resData[14];
						String message = new String(temp);
						tempData[0] = new String(message);
						m_recListener.lcdDisplay(0x22, tempData, timeout);
						m_recListener.lcdDisplay(0x22, tempData, timeout, null, (byte) 0x00);
					}
					
				}
				else if(resData.resData.length > 12 && (resData.resData[10] == 0x61 && resData.resData[11] == 0x02)){
					resData.timeout = timeout;
					processPinMessage(resData);
					isCommandRunning = false;
					UMLog.i("emv_secondResponse", "end 4");
					return;
				}
				else if(resData.resData.length > 12 && resData.resData[0] != 'V' && resData.resData[1] != 'i' && resData.resData[2] != 'V'){
					break;
				}
			}
			else{
				if(emvCancelTransaction == true)
				{
					emvData.result = 18;
					UMLog.i("emv_secondResponse", "emvTransactionData 3");
					m_recListener.emvTransactionData(emvData);
					isCommandRunning = false;
					UMLog.i("emv_secondResponse", "end 5");
					return;
				}
				
				if(resData.resData.length > 1 && (resData.resData[0] == 0x06 || resData.resData[0] == 0x15)){
					i = timeout;
					resData.timeout = timeout;
					break;
				}
				else if(resData.resData.length > 3 && resData.resData[0] == 0x49 && resData.resData[1] == 0x72 && resData.resData[2] == 0x01) { // LCD message
					
					boolean doneLcd = false;
					if(resData.resData.length > 5 && (resData.resData[5] == 0x01 || resData.resData[5] == 0x02 || resData.resData[5] == 0x08)) {
						doneLcd = true;
					}
					
					resData.timeout = timeout;
					processLCDMessage(resData);
					
					if(doneLcd) {
						if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
							// don't clear isCommandRunning
						} else {
							isCommandRunning = false;
						}
						UMLog.i("emv_secondResponse", "end 6");
						return;
					}
				} else if(resData.resData.length > 3 && resData.resData[0] == 0x49 && resData.resData[1] == 0x72 && resData.resData[2] == 0x03) {
					i = timeout;
					
					byte[] cmd = new byte[2];
					byte[] data = null;
					
					try {
						System.arraycopy(resData.resData, 7, cmd, 0, 2);
						
						int len = (resData.resData[9] & 0xFF) | ((resData.resData[10] & 0xFF)  << 8);
						
						if(len > 0) {
							data = new byte[len];
							System.arraycopy(resData.resData, 7+4, data, 0, data.length);
						}
						
					} catch(ArrayIndexOutOfBoundsException ex) {
						UMLog.i("emv_secondResponse", "end 7");
						return;
					}
				}
			}
			resData = new ResDataStruct();
		}
		UMLog.i("emv_secondResponse", "resData.resData: "+Common.base16Encode(resData.resData));


		if(i == 0)
			resData.ret = 3;

		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)){
				int j = resData.resData[0] == 0x00 ? 0 : 1;
				try {
					if(resData.resData[j]==0x00 && resData.resData[j+1]==0x0D && resData.resData[j+2]==0x00)
					{
						resData.ret = 3;
					}
				} catch(ArrayIndexOutOfBoundsException ex) {
					UMLog.i("emv_secondResponse", "end 8");
					return;
				}
		}
		
		UMLog.i("emv_secondResponse", "mode: "+mode);
		if(mode == 5) {
			resData.statusCode = 0;
			if(resData.resData == null || (resData.resData.length == 1 && resData.resData[0] == (byte) 0x00))
			{
				resData.statusCode=10;
			} else{
				parseResponseData(resData, 0);
			}

			isCommandRunning = false;
			readyForNextCommand = true;
			if(resData.statusCode != 0)
				resData.resData = null;
			pinListener.pinpadData(resData.resData);
		} else if(mode == 1 || mode == 2 || mode == 3 || mode == 4) {
			int j = 0;
			byte[] resBytes = resData.resData;
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				if(resData.ret == 3) {
					emvData.result = 8;
					
					msrData = new IDTMSRData();
					Common.parseCardData3in1(resData.resData, msrData);
					emvData.msr_cardData = msrData;
					
					UMLog.i("emv_secondResponse", "emvTransactionData 4");
					m_recListener.emvTransactionData(clearSensitiveEmvTags(emvData));
					
					if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
						if(mode == 3) {
							augustaActive = false;
						}
						handleTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION);
					}
					
					isCommandRunning = false;
					UMLog.i("emv_secondResponse", "end 9");
					return;
				}
				
				byte tranResult = resBytes[0];
				
				if((tranResult & 0xFF)  == 2){
					if(resBytes[1] == 2)
						emvData.result = 0;
					
					emvData.emv_hasReversal = ((resBytes[1] & 0x02)) != 0;
					emvData.emv_hasAdvise = ((resBytes[1] & 0x01)) != 0;
				}
				if(resBytes.length>2){
				if(resBytes[0] == 21)
					emvData.result = ((resBytes[1] & 0xFF) << 8) + resBytes[2];
				else
					emvData.result = ((resBytes[1] & 0xFC) << 8) + resBytes[2];
				}
				
				if(emvData.result == 7) {
					
				}
				else if(emvData.result == 0x11) {
					
				}
				
				j = 4;
			} else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
			{
				if(resData.ret == 3){
					emvData.result = 8;
					
					msrData = new IDTMSRData();
					if (resData.resData != null)
						Common.parseCardData3in1(resData.resData, msrData);
					emvData.msr_cardData = msrData;
					
					UMLog.i("emv_secondResponse", "emvTransactionData 5");
					m_recListener.emvTransactionData(clearSensitiveEmvTags(emvData));
					
					isCommandRunning = false;
					UMLog.i("emv_secondResponse", "end 10");
					return;
				}
				
				byte[] pidHex = {};
				
				int pidHexIndex = Common.indexOf(resBytes, pidHex);
				
				j = pidHexIndex + 3;
				
				try {
				
					int len = resBytes[j] & 0xFF;
					if(len == 2) {
						if(resBytes[j + 1] == 2){
							emvData.result = 0;
						}
			
						emvData.emv_hasReversal = ((resBytes[j + 1] & 0x02)) != 0;
						emvData.emv_hasAdvise = ((resBytes[j + 1] & 0x01)) != 0;
					}
					emvData.result = ((resBytes[j + 1] & 0xFC) << 8) + resBytes[j + 2];
					UMLog.i("emv_secondResponse", "emvData.result: "+emvData.result);
					
					if(j == 2) {
						pidHexIndex = Common.indexOf(resBytes, pidHex);
						
						boolean hasDS = ((pidHexIndex + 3) > 2 && resBytes[pidHexIndex + 3] == (byte) 0x80);
						
						pidHexIndex = Common.indexOf(resBytes, pidHex);
						
						boolean hasEOS = ((pidHexIndex + 3) > 2 && resBytes[pidHexIndex + 3] == (byte) 0x07);
						
						if(hasDS) {
							if(hasEOS) {
								emvData.result = 9;
							} else {
								emvData.result = 4;
							}
						}
					}
					j = j + 1 + len;
				} catch(ArrayIndexOutOfBoundsException ex) {
					UMLog.i("emv_secondResponse", "end 11");
					return;
				}
				
			} else {
			
				if(resData.ret == 3) {
					emvData.result = 8;
					
					UMLog.i("emv_secondResponse", "emvTransactionData 6");
					m_recListener.emvTransactionData(clearSensitiveEmvTags(emvData));
					isCommandRunning = false;
					UMLog.i("emv_secondResponse", "end 12");
					return;
				}
				
				emvData.result = (resBytes[1] << 8) + resBytes[2];
				
				j = 4;
			}
			
			
			if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
					&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				if(emvData.result != 7 && emvData.result != 0x11) {
					
					if(resBytes.length <= 0 || resBytes[0] == 0x15)
						emvTags = null;
					else if(resBytes.length > j){
					try{
					emvTags = new byte[resBytes.length - j];
					System.arraycopy(resBytes, j, emvTags, 0, resBytes.length - j);}catch(ArrayIndexOutOfBoundsException ex)
					{
						UMLog.i("emv_secondResponse", "end 14");
						return;
					}
					}
				}
			} else if(resBytes.length > 11 && resBytes[11] == 0x00 && resBytes.length > j) { // VP3300
				try {
					int len = (resBytes[13] & 0xFF) + ((resBytes[12] & 0xFF)  << 8);
					emvTags = new byte[len - 1];
					System.arraycopy(resBytes, 15, emvTags, 0, emvTags.length);
				}catch(ArrayIndexOutOfBoundsException ex)
				{
					UMLog.i("emv_secondResponse", "end 13");
					return;
				}
			}
			
			
			if((autoAuthenticate == false && fastEmvEnabled == false) || emvData.result != 0x10) {
				int emvCardType = 0x0;
				int emvEncryptionMode = 0x0;
				if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
						&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
					int temp = resBytes.length > 3 ? resBytes[3] : 0x00;
					emvCardType = temp & 0x01;
					emvEncryptionMode = (temp >>1) & 0x01;
				} else {
					int temp = resBytes.length > 14 ? resBytes[14] : 0x00;
					emvCardType = temp & 0x01;
					emvEncryptionMode = (temp >> 1) & 0x01;
				}
				emvData.cardType = emvCardType;
				emvData.encryptionMode = emvEncryptionMode;
				
				
				tlvMap = Common.processTLV(emvTags);
				
				if(tlvMap != null) {
					emvData.unencryptedTags = (Map)tlvMap.get("tags");
					emvData.encryptedTags = (Map)tlvMap.get("encrypted");
					emvData.maskedTags = (Map)tlvMap.get("masked");
				}
				
				msrData = new IDTMSRData();
				msrData.result = emvData.result;
				if(emvData.result != 7 && emvData.result != 0x11 && emvData.result != 9) {
					if(_isTTK == true) {
						if(msrData.result == 0x11){
							Common.parseCardData3in1(resBytes, msrData);
						}
						else{
							msrData.result = 0x80000007;
							Common.parseCardData3in1(resBytes, msrData);
							msrData.result = 0;
						}
					}else
                    {UMLog.i("emv_secondResponse", "");
						Common.parseCardData3in1(resBytes, msrData);
                    }
				} else {
					if(resBytes.length > 3) {
					
						if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
							
							if(_isTTK == true) {
								byte data[] = new byte[resBytes.length + 3];
								int len = resBytes.length;
								
								data[0] = 0x02;
								data[1] = (byte) (len & 0xFF);
								data[2] = (byte) (len >> 8);
								
								try {
									System.arraycopy(resBytes, 0, data, 3, data.length-3);
								}catch(ArrayIndexOutOfBoundsException ex){
									UMLog.i("emv_secondResponse", "end 15");
									return;
								}
								
								msrData.result = 7;
								
								Common.parseCardData3in1(data, msrData);
							} else {
								byte data[] = new byte[resBytes.length + 6];
								int len = resBytes.length-6;
								
								data[0] = 0x02;
								data[1] = (byte) (len & 0xFF);
								data[2] = (byte) (len >> 8);
								
								try {
									System.arraycopy(resBytes, 0, data, 3, data.length-6);
								}catch(ArrayIndexOutOfBoundsException ex){	
									UMLog.i("emv_secondResponse", "end 16");
									return;
								}
								
								String hexStr = Common.base16Encode(resBytes);
								
								String sum = Common.getSUM(hexStr.substring(6));
								
								String lrc = Common.getLRC(hexStr.substring(6));
								
								byte[] lrcBytes = Common.getBytesFromHexString(lrc);
								
								if(lrcBytes == null)
									data[data.length-3] = 0x00;
								else
									data[data.length-3] = lrcBytes[0];
								
								byte[] sumBytes = Common.getBytesFromHexString(sum);
								
								if(sumBytes == null)
									data[data.length-2] = 0x00;
								else
									data[data.length-2] = sumBytes[0];
								
								data[data.length-1] = 0x03;
								
								Common.Response.parseCardDataAugusta(data, msrData);
								msrData.rawTrackData = new byte[data.length - 6];
								try {
									System.arraycopy(data, 3, msrData.rawTrackData, 0, data.length-6);
								}catch(ArrayIndexOutOfBoundsException ex){
									UMLog.i("emv_secondResponse", "end 17");
									return;
								}
								msrData.result = 0x00;
							}
						} else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
								|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
							if(_isTTK == true) {
								byte data[] = new byte[resBytes.length];
								
								try {
									System.arraycopy(resBytes, 0, data, 0, data.length);
								}catch(ArrayIndexOutOfBoundsException ex){
									UMLog.i("emv_secondResponse", "end 18");
									return;
								}
								
								msrData.result = 7;
								
								Common.parseCardData3in1(data, msrData);
								
								msrData.result = 0;
								
								if(data.length > 11)
									msrData.result = 0xEE00 | (int)(data[11]);
							} else {
								byte data[] = new byte[resBytes.length];
								
								try {
									System.arraycopy(resBytes, 0, data, 0, data.length);
								}catch(ArrayIndexOutOfBoundsException ex){
									UMLog.i("emv_secondResponse", "end 19");
									return;
								}
								
								msrData.result = 7;
								
								Common.parseCardData3in1(data, msrData);
								
								msrData.result = 0;
								
								if(data.length > 11)
									msrData.result = 0xEE00 | (int)(data[11]);
							}
						} else {
							byte data[] = new byte[resBytes.length + 3];
							int len = resBytes.length;
							
							data[0] = 0x02;
							data[1] = (byte) (len & 0xFF);
							data[2] = (byte) (len >> 8);
							
							try {
								System.arraycopy(resBytes, 0, data, 3, data.length-3);
							}catch(ArrayIndexOutOfBoundsException ex){
								UMLog.i("emv_secondResponse", "end 20");
								return;
							}
							
							msrData.result = 7;
							
							Common.parseCardData3in1(data, msrData);
						}
					}
				}
				
				emvData.msr_cardData = msrData;
				
				if(fastEmvEnabled){
					if(emvData.result != 4 && emvData.result != 0x10){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							
						}
						UMLog.i("emv_secondResponse", "processFastEMV");
						buildFastEmv(emvData);
					}
				}
				
				if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					if(emvData.result != 4 && emvData.result != 0x10) {
						if(mode == 3) {
							augustaActive = false;
						}
						
						handleTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION);
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							
						}
					} else {
						if(!emvSecondaryFlag && fastEmvEnabled == false && emvData.result == 4 && mode == 2 && i != 0) {
							augustaActive = false;
						}
						if(emvData.result == 16 && autoAuthenticate || emvData.result == 4 && emvSecondaryFlag) {
							handleTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION);
						}
					}
				}
				
					UMLog.i("emv_secondResponse", "emvTransactionData 8 emvData.result: "+emvData.result);
					m_recListener.emvTransactionData(clearSensitiveEmvTags(emvData));
					
					if(emvSecondaryFlag != true ||  emvData.result!=4)  {
						isCommandRunning = false;
					}
					UMLog.i("emv_secondResponse", "isCommandRunning: "+isCommandRunning);
					
			} else {
				int ret = 0;
				
				ret = emv_authenticateTransaction(null);
				
				resData.ret = ret;
				
				if((resData.ret & 0xff) == 99)
				{
					msrData = new IDTMSRData();
					Common.parseCardData3in1(resData.resData, msrData);
					
					emvData.msr_cardData = msrData;
				} else {
					if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
					)
					{
						emvData.result = 0x5025;
					}
				}
				UMLog.i("emv_secondResponse", "emvTransactionData 7");
				m_recListener.emvTransactionData(clearSensitiveEmvTags(emvData));
			}
		}
		else {
			resData.ret = 9;
		}
		UMLog.i("emv_secondResponse", "end 21");
	}
	
	// ========================== End Section: Device EMV ==========================


}
