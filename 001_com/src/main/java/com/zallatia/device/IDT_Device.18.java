package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

public class IDT_Device {
	private OnReceiverListenerLCD lcdListener;
	
	private final TaskManager taskManager;
	private final CommManagerAudio audioCommManager;
	private IDTechBluetooth bluetooth = null;

	/*
	 * maxLoopNum is used to loop through commands enabled in this class
	 * retrieveTerminalData
	 * removeTerminalData
	 */
	public  static int maxLoopNum = 1;
	/**
	 * These flags are static, so every IDT_Device instance shares them. A false
	 * readyForNextCommand or readyForCardSwipe makes all three terminal-data calls return 29696.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
    private Map<String, byte[]> dataByKey = null;
    
	/**
	 * Static, and defaults to UNIMAG, which is in none of the ctls device lists, so
	 * ctls_retrieveTerminalData returns 20 until another type is set.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/*
	 * ctls_retrieveTerminalData
	 * 
	 * send command 03 02 to kernel to retrieve data
	 * 
	 * Input: ResDataStruct structure for data container
	 * 	      field includes resData, statusCode, TLV, commandTagIDs
	 * 
	 * Return: 	UMRet
	 */
	public int ctls_retrieveTerminalData(ResDataStruct retDataStruct){
		TaskManager.TaskStartRet kernelRet;
		String sCmdData = null;

		// With no struct there is nowhere to store a status, so 27392 is only returned.
		if(retDataStruct == null)
			return 27392;

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			retDataStruct.statusCode = 29696;
			return 29696;
		}

		if(
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT  ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM 
				)
		{
			//check if device is connected.
			if (device_isConnected() == false) {
				retDataStruct.statusCode = 1;
				return 1;
			}

			byte subcommand1 = 0;
			byte resultCode = 9;
			// isCommandRunning is set before waitForIdle and must be cleared on every return
			// below. The earlier returns happen before it is set.
			isCommandRunning = true;
			waitForIdle();

			int loopCount = 0;
			// Each pass resends the command. At the default maxLoopNum of 1 there is one attempt
			// and no sleep. With 3 there are up to 3 sends and 2 pauses of 100 ms.
			do{
				
				sCmdData = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x02, new byte[0]));
				kernelRet = sendCommand(sCmdData, 0, retDataStruct);
				loopCount++;
				if (kernelRet == TaskManager.TaskStartRet.SUCCESS) {
					// A null response after a successful send ends the call with 21, and a single
					// zero byte ends it with 3. Neither case is retried.
					if(retDataStruct.resData == null){
						isCommandRunning = false;
						retDataStruct.statusCode = 21;
						return 21;
					}
					if(retDataStruct.resData.length == 1 && retDataStruct.resData[0] == 0)
					{
						isCommandRunning = false;
						retDataStruct.statusCode = 3;
						return 3;
					}
					resultCode = 9;
					int resLength = retDataStruct.resData.length;
					if (resLength > 11) {
						resultCode = retDataStruct.resData[11];	// 11 is the position of result code from kernel
						subcommand1 = retDataStruct.resData[10];	// 10 is the position of subcommand from kernel
						// Subcommand 0xEE with result 0xF0 stops retrying at once, and that
						// response is mapped as it stands.
						if(subcommand1 == (byte)0xEE && resultCode == (byte)0xF0)
							break;
						else if (resultCode != 0) {
							// Any nonzero result is folded to 9, so the retry test only has to
							// check for nonzero. Responses of 11 bytes or fewer also keep 9 and
							// are retried.
							resultCode = 9;
						}
						
					}
				}
				if(loopCount < maxLoopNum)
					if (resultCode != 0 || subcommand1 != (byte)0x03) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
			}while((loopCount < maxLoopNum) && ((resultCode != 0)  || (subcommand1 != (byte)0x03)));
			
			// kernelRet holds only the last attempt's outcome, so the mapped result reflects the
			// final send.
			int result = mapResponseCode(kernelRet, retDataStruct);
			parseResponseData(retDataStruct, 0);
			isCommandRunning = false;
			retDataStruct.statusCode = result;
			return result;
		}
		else
		{
			retDataStruct.statusCode = 20;
			return 20; // this reader doesn't support this feature
		}
	}

	/**
	 * emv_retrieveTerminalData
	 * 
	 *  send command 60 04 to kernel to retrieve data
	 * 
	 * Input: ResDataStruct structure for data container
	 * 	      field includes resData, statusCode, TLV, commandTagIDs
	 * 
	 * Return: UMRet
	 */
	
	public int emv_retrieveTerminalData(ResDataStruct retDataStruct){
		String sCmdData = null;
		TaskManager.TaskStartRet kernelRet;

		if(retDataStruct == null)
			return 27392;

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			retDataStruct.statusCode = 29696;
			return 29696;
		}

		// KIOSK_III, PIP_READER and VENDI pass this check even when supportsEmv() is false. UNIPAY
		// and UNIPAY_USB never pass it.
		if((supportsEmv() &&
				deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
				deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				)
		{
			//check if device is connected.
			if (device_isConnected() == false) {
				retDataStruct.statusCode = 1;
				return 1;
			}

			byte subcommand1 = 0;
			byte resultCode = 9;
			isCommandRunning = true;
			waitForIdle();

			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || 
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || 
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || 
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM 
					)
			{
				if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
					ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
				}
				int loopCount = 0;
				do{
					sCmdData = Common.getHexStringFromBytes(Common.grsiP2Command( (byte) 0x60, (byte) 0x04, new byte[0]));
					kernelRet = sendCommand(sCmdData, 0, retDataStruct);
					loopCount++;

					if (kernelRet == TaskManager.TaskStartRet.SUCCESS) {
						if(retDataStruct.resData == null){
							isCommandRunning = false;
							retDataStruct.statusCode = 21;
							return 21;
						}
						if(retDataStruct.resData.length == 1 && retDataStruct.resData[0] == 0)
						{
							isCommandRunning = false;
							retDataStruct.statusCode = 3;
							return 3;
						}
						resultCode = 9;
						int resLength = retDataStruct.resData.length;
						if (resLength > 11) {
							resultCode = retDataStruct.resData[11];	// 11 is the position of result code from kernel
							subcommand1 = retDataStruct.resData[10];	// 10 is the position of subcommand from kernel
							if(subcommand1 == (byte)0xEE && resultCode == (byte)0xF0)
								break;
							else if(resultCode != 0) {
								resultCode = 9;
							}
						}
					}
					if(loopCount < maxLoopNum)
						if ((resultCode != 0) || (subcommand1 != (byte)0x60)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
				}while((loopCount < maxLoopNum) && ((resultCode != 0)  || (subcommand1 != (byte)0x60)));

				int result = mapResponseCode(kernelRet, retDataStruct);
				// This path parses with mode 2, while the other paths in this class use 0.
				parseResponseData(retDataStruct, 2);
				isCommandRunning = false;
				retDataStruct.statusCode = result;
				return result;
			}else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				kernelRet = sendCommand("72460201", 0, retDataStruct);
				int result = mapResponseCode(kernelRet, retDataStruct);
				parseResponseData(retDataStruct, 0);
				isCommandRunning = false;
				retDataStruct.statusCode = result;
				return result;
			}
			else
			{
				// Devices in neither list above take this branch. That includes KIOSK_III,
				// PIP_READER and VENDI.
				kernelRet = sendCommand("72468201", 0, retDataStruct);
				int result = mapResponseCode(kernelRet, retDataStruct);
				parseResponseData(retDataStruct, 0);
				isCommandRunning = false;
				retDataStruct.statusCode = result;
				return result;
			}
		}
		else
		{
			retDataStruct.statusCode = 20;
			return 20; // this reader doesn't support this feature
		}
	}

	/*************************************************************************
	 * emv_removeTerminalData
	 * 
	 *  send command 60 05 to kernel to remove data
	 * 
	 * Input: ResDataStruct structure for data container
	 * 	      field includes resData, statusCode, TLV, commandTagIDs
	 * 
	 * Return: UMRet
	 *************************************************************************/
	public int emv_removeTerminalData(ResDataStruct retDataStruct){
		String sCmdData = null;
		TaskManager.TaskStartRet kernelRet;

		if(retDataStruct == null)
			return 27392;

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			retDataStruct.statusCode = 29696;
			return 29696;
		}


		// Any EMV-capable reader other than UNIPAY and UNIPAY_USB goes on. Unlike
		// emv_retrieveTerminalData, no device is let through without supportsEmv().
		if(!supportsEmv() || 
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			retDataStruct.statusCode = 20;
			return 20; // this reader doesn't support this feature
		}else{
			//check if device is connected.
			if (device_isConnected() == false) {
				retDataStruct.statusCode = 1;
				return 1;
			}

			byte subcommand1 = 0;
			byte resultCode = 9;
			isCommandRunning = true;
			waitForIdle();

			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || 
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || 
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || 
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM 
					)
			{
				if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
					ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
				}

				int loopCount = 0;
				do{
					sCmdData = Common.getHexStringFromBytes(Common.grsiP2Command( (byte) 0x60, (byte) 0x05, new byte[0]));
					kernelRet = sendCommand(sCmdData, 0, retDataStruct);
					
					loopCount++;

					if (kernelRet == TaskManager.TaskStartRet.SUCCESS) {
						if(retDataStruct.resData == null){
							isCommandRunning = false;
							retDataStruct.statusCode = 21;
							return 21;
						}
						if(retDataStruct.resData.length == 1 && retDataStruct.resData[0] == 0)
						{
							isCommandRunning = false;
							retDataStruct.statusCode = 3;
							return 3;
						}
						resultCode = 9;
						int resLength = retDataStruct.resData.length;
						if (resLength > 11) {
							resultCode = retDataStruct.resData[11];	// 11 is the position of result code from kernel
							subcommand1 = retDataStruct.resData[10];	// 10 is the position of subcommand from kernel
							if(subcommand1 == (byte)0xEE && resultCode == (byte)0xF0)
								break;
							else if(resultCode != 0) {
								resultCode = 9;
							}
						}
					}
					if(loopCount < maxLoopNum)
						if ((resultCode != 0) || (subcommand1 != (byte)0x60)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
				}while((loopCount < maxLoopNum) && ((resultCode != 0)  || (subcommand1 != (byte)0x60)));

				// Removal maps the response but makes no parseResponseData call.
				int result = mapResponseCode(kernelRet, retDataStruct);
				isCommandRunning = false;
				retDataStruct.statusCode = result;
				return result;
			}else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
					deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			{
				kernelRet = sendCommand("72460202", 0, retDataStruct);
				int result = mapResponseCode(kernelRet, retDataStruct);
				isCommandRunning = false;
				retDataStruct.statusCode = result;
				return result;
			}
			else
			{
				kernelRet = sendCommand("72468202", 0, retDataStruct);
				int result = mapResponseCode(kernelRet, retDataStruct);
				isCommandRunning = false;
				retDataStruct.statusCode = result;
				return result;
			}
		}
	}

	/*
	 * Builds a DF FF <command> TLV frame around the data, sends it and,
	 * if requested, copies the response value into outData.payload.
	 */
	private int sendGen2Frame(byte commandCode, boolean isData, byte[] data, Gen2DataStruct outData) {
		Gen2DataStruct gen2Data = new Gen2DataStruct();
		
		byte[] tag = Common.getByteArray("0000000000000000");

		int length = 0;
		
		// Sizes are encoded BER style: up to 127 fits in the single length byte, 128 to 255 need a
		// 0x81 prefix byte, and larger sizes need 0x82 plus two bytes. Only the low 16 bits of the
		// size are written.
		if (data.length > 127) {
			length = length + 1;
		}
		if (data.length > 255) {
			length = length + 1;
		}		
		byte[] sendData;
		int currentIndex = -1;
		
		int addLength = 0;
		// Only commands 0x18 and 0x1a get the fixed 7-byte trailer after the data, and it has to
		// be counted here before the array is sized.
		if(commandCode == 0x18 || commandCode == 0x1a)
			addLength = 7;
		
		// The frame is 3 tag bytes, 1 length byte, any extra length bytes, the data and the
		// optional 7-byte trailer. For 200 data bytes this is 4 + 200 + 0 + 1 = 205 bytes, and for
		// 300 bytes it is 4 + 300 + 0 + 2 = 306.
		sendData = new byte[4 + data.length + addLength + length];
		
		sendData[++currentIndex] = (byte)0xDF;
		sendData[++currentIndex] = (byte)0xFF;
		sendData[++currentIndex] = commandCode;
		
		if (length == 2) {
			// For 300 data bytes this writes 82 01 2C.
			sendData[++currentIndex] = (byte)0x82;
			sendData[++currentIndex] = (byte)(data.length >> 8);
			sendData[++currentIndex] = (byte)data.length;
		} else if (length == 1) {
			sendData[++currentIndex] = (byte)0x81;
			sendData[++currentIndex] = (byte)data.length;
		}
		else
		{
			sendData[++currentIndex] = (byte)data.length;
		}
		
		System.arraycopy(data, 0, sendData, currentIndex + 1, data.length);
		currentIndex += data.length;
		
		if(addLength > 0)
		{
			sendData[++currentIndex] = (byte)0xDF;
			sendData[++currentIndex] = (byte)0xFF;
			sendData[++currentIndex] = (byte)0x1F;
			sendData[++currentIndex] = (byte)0x03;
			sendData[++currentIndex] = (byte)0x4A;
			sendData[++currentIndex] = (byte)0x57;
			sendData[++currentIndex] = (byte)0x54;
		}		
		
		int ret = device_sendGen2Cmd(sendData, tag, gen2Data, 6);
		if (ret != 0) {
			return ret;
		}

		if(outData == null)outData= new Gen2DataStruct();
		// The status is the last payload byte. It is set whether or not the value is copied.
		outData.statusCode = gen2Data.payload[gen2Data.payload.length - 1];
		// The response uses the same layout as the request: payload[3] is the length byte, and
		// 0x82 or 0x81 there moves the start of the value to 6 or 5. Every caller in this class
		// passes isData false, so only statusCode is filled for them.
		if (isData && gen2Data.payload.length > 9) {
			int len = Common.byteToUnsignedInt(gen2Data.payload[3]);
			if (len == 0x82) {
				len = (Common.byteToUnsignedInt(gen2Data.payload[4]) << 8) + Common.byteToUnsignedInt(gen2Data.payload[5]);
				outData.payload = new byte[len];
				System.arraycopy(gen2Data.payload, 6, outData.payload, 0, len);
			} else if (len == 0x81) {
				len = Common.byteToUnsignedInt(gen2Data.payload[4]);
				outData.payload = new byte[len];
				System.arraycopy(gen2Data.payload, 5, outData.payload, 0, len);
			} else {
				outData.payload = new byte[len];
				System.arraycopy(gen2Data.payload, 4, outData.payload, 0, len);
			}
		}
		return ret;
	}
	
	/**
	 * Expires the session keys (command 08).
	 * @param gen2Data
	 * @return
	 */
	public int expireSessionKeys(Gen2DataStruct gen2Data) {
		byte[] data = new byte[1];
		data[0] = 0x01;
		// The frame sent is DF FF 08 01 01.
		int ret = sendGen2Frame((byte)0x08, false, data, gen2Data);
		return ret;
	}
	
	/**
	 * Removes the enrollment (command 07).
	 * @param gen2Data
	 * @return
	 */	
	public int removeEnrollment(Gen2DataStruct gen2Data) {
		int ret = 0;
		// 07 01 01
		byte[] data = new byte[1];
		data[0] = 0x01;
		// The frame sent is DF FF 07 01 01.
		ret = sendGen2Frame((byte)0x07, false, data, gen2Data);
		return ret;
	}
	
	/**
	 * Gets the session key status (command 06).
	 * @param gen2Data
	 * @return
	 */	
	public int getSessionKeyStatus(Gen2DataStruct gen2Data) {
		int ret = 0;
		// host sends "06 01 01", TLV format
		byte[] data = new byte[1];
		data[0] = 0x01;
		
		// The frame sent is DF FF 06 01 01.
		ret = sendGen2Frame((byte)0x06, false, data, gen2Data);
		return ret;
	}
	
	/**
	 * Begin polling for VTRT
	 * @param intervalSeconds [1-255], read as unsigned
	 * @param gen2Data
	 * @return
	 */
	public int startVTRTPolling(byte intervalSeconds, Gen2DataStruct gen2Data) {
		// Zero is rejected because a 0x00 value on command 0x17 is exactly what cancelVTRTPolling
		// sends.
		if(intervalSeconds == 0)
			return 27392;
		int ret, currentIndex = -1, dataLength = 1;

		byte[] data = new byte[dataLength];
		// The byte is read unsigned, so (byte)0xFF means 255 seconds.
		data[++currentIndex] = intervalSeconds;

		ret = sendGen2Frame((byte)0x17, false, data, gen2Data);
		return ret;
	}

	/**
	 * This command stops Polling for VTRT.
	 * @param gen2Data
	 * @return
	 */
	public int cancelVTRTPolling(Gen2DataStruct gen2Data) {
		int ret;
		byte[] data = new byte[]{(byte)0x00};
		
		ret = sendGen2Frame((byte)0x17, false, data, gen2Data);
		return ret;
	}
}
