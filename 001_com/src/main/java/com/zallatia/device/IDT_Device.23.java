package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

public class IDT_Device {
	private final TaskManager taskManager;
	private final CommManagerAudio audioCommManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;
	private Map<String, byte[]> dataByKey = null;

	// retry count and command state flags
	public static int maxLoopNum = 1;
	/**
	 * These flags are static, so every IDT_Device instance shares them. Each command returns 29696
	 * if either ready flag is false.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * The device type is static too, so all instances branch on one shared type.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;// unimag type as default

	/**
	 * The input is concatenated records: 6 bytes each on VP8800, 9 bytes each on the other types,
	 * with MiniSmart II and Augusta also given a 2-byte length prefix. Checks run in order: null
	 * holder, busy flags, device support, connection, then input shape. Whenever tlvData is
	 * non-null, the status is stored in it as well as returned.
	 */
	public int emv_removeCRL(byte[] sysID_RID_CAIndex, ResDataStruct tlvData) 
	{
		// There is no holder to carry the status, so only the return value reports it.
		if (tlvData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			tlvData.statusCode = 29696;
			return 29696;
		}
		// UniPay types are refused even when supportsEmv() is true.
		if (!supportsEmv() || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			tlvData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			tlvData.statusCode = 1;
			return 1;
		}
		int commandStatus = 0;

		// prefix the data with its two-byte length
		if (sysID_RID_CAIndex != null && (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
			byte[] revised = new byte[sysID_RID_CAIndex.length + 2];
			revised[0] = (byte) sysID_RID_CAIndex.length;
			revised[1] = (byte) (sysID_RID_CAIndex.length >> 8);
			System.arraycopy(sysID_RID_CAIndex, 0, revised, 2, sysID_RID_CAIndex.length);
			sysID_RID_CAIndex = revised;
		}

		if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			// VP8800 entries are 6 bytes each, so 12 bytes holds two entries. Every other type
			// uses 9-byte entries.
			if (sysID_RID_CAIndex == null || sysID_RID_CAIndex.length <= 0 || sysID_RID_CAIndex.length % 6 != 0) {
				commandStatus = 27392;
				tlvData.statusCode = commandStatus;
				return commandStatus;
			}			
		}
		else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
		{
			// The two prefix bytes are not counted as records: 20 bytes pass because (20 - 2) % 9
			// == 0, while a bare 2-byte prefix is too short. A null input skipped the prefix step
			// above, so it is still rejected here.
			if (sysID_RID_CAIndex == null || sysID_RID_CAIndex.length < 3 || (sysID_RID_CAIndex.length - 2) % 9 != 0) {
				commandStatus = 27392;
				tlvData.statusCode = commandStatus;
				return commandStatus;
			}
		} 
		else 
		{ 
			if (sysID_RID_CAIndex == null || sysID_RID_CAIndex.length <= 0 || sysID_RID_CAIndex.length % 9 != 0) {
				commandStatus = 27392;
				tlvData.statusCode = commandStatus;
				return commandStatus;
			}
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;

		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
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
				if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
				{
						// A do-while always sends at least once, even when maxLoopNum is 0 or
						// negative. It stops when sw1 is 0 and sw2 echoes 0x60, the first command
						// byte sent, or after maxLoopNum attempts.
						do 
						{
							byte[] validateCRL = Common.grsiP2Command((byte) 0x60, (byte) 0x0d, sysID_RID_CAIndex);
							String commStringHex = Common.getHexStringFromBytes(validateCRL);
							ret = sendCommand(commStringHex, 0, tlvData);
							i++;

							if (ret == TaskManager.TaskStartRet.SUCCESS) 
							{
								if (tlvData.resData == null) 
								{
									// Every return taken after isCommandRunning is set clears the
									// flag first, so the flag is not left true.
									isCommandRunning = false;
									tlvData.statusCode = 21;
									return 21;
								}

								// A single zero byte is its own failure, returned as 3 with no
								// retry.
								if (tlvData.resData.length == 1 && tlvData.resData[0] == 0x00) 
								{
									isCommandRunning = false;
									tlvData.statusCode = 3;
									return 3;
								}

								// 9 means no success status has been seen yet. It keeps the loop
								// retrying when the response is too short to hold status bytes, or
								// when the send did not succeed.
								sw1 = 9;
								// status bytes sit at offsets 10 and 11 of the response
								if (tlvData.resData.length > 11) 
								{
									sw1 = tlvData.resData[11];
									sw2 = tlvData.resData[10];
									// This pair ends the loop at once with no further attempts,
									// and mapResponseCode then decides the result.
									if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) 
									{
										break;
									}
									// Any nonzero byte at offset 11 is folded into the same value
									// 9, so only a zero there can end the loop as a success.
									if (sw1 != 0x00) 
									{
										sw1 = 9;
									}
								}
							}
							// sw2 holds a sign-extended byte, so 0x60 can be compared directly.
							// The loops that expect 0x84 must compare against (byte) 0x84, which
							// is -124; a plain 0x84 would never match, and every call would use up
							// all its attempts.
							if (i < maxLoopNum && (sw1 != 0 || sw2 != 0x60)) 
							{
								try 
								{
									// The pause happens only when another attempt will follow. The
									// VP8800 loop below retries without any pause.
									Thread.sleep(100);
								} 
								catch (InterruptedException e1) 
								{
									//Do nothing
								}
							}

						} while (i < maxLoopNum && (sw1 != 0 || sw2 != 0x60));
				} 
				else 
				{
					// Same loop shape as above, but here success requires sw2 to echo (byte) 0x84.
					do 
					{
						byte[] validateCRL = Common.grsiP2Command((byte) 0x84, (byte) 0x05,
								sysID_RID_CAIndex);
						String commStringHex = Common.getHexStringFromBytes(validateCRL);
						ret = sendCommand(commStringHex, 0, tlvData);
						i++;
		
						if (ret == TaskManager.TaskStartRet.SUCCESS) 
						{
							if (tlvData.resData == null) 
							{
								isCommandRunning = false;
								tlvData.statusCode = 21;
								return 21;
							}

							if (tlvData.resData.length == 1 && tlvData.resData[0] == 0x00) 
							{
								isCommandRunning = false;
								tlvData.statusCode = 3;
								return 3;
							}

							sw1 = 9;
							if (tlvData.resData.length > 11) 
							{
								sw1 = tlvData.resData[11];
								sw2 = tlvData.resData[10];

								if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) 
								{
									break;
								}
								if (sw1 != 0x00) 
								{
									sw1 = 9;
								}
							}
						}

					} while (i < maxLoopNum
							&& (sw1 != 0 || sw2 != (byte) 0x84));
				}
			}
			else
			{
				// The fixed command string is sent unchanged, followed by the caller's bytes in
				// hex. This is a single attempt with no retry.
				String sRemoveCRLCmd = "72468502"
						+ Common.bytesToHex(sysID_RID_CAIndex);
				ret = sendCommand(sRemoveCRLCmd, 0, tlvData);
			}

		// The status comes from the last attempt's ret and response only.
		int result = mapResponseCode(ret, tlvData);
		isCommandRunning = false;
		tlvData.statusCode = result;
		return result;
	}

	/**
	 * This accepts only MiniSmart II, Augusta and the VP8800 types. No result holder is taken, so
	 * only the status code reaches the caller and the response is discarded.
	 */
	public int emv_removeAllCRL() 
	{
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) 
		{
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		// VP8800 goes through the retry loop. The other two types send one fixed string once.
		if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
		{
			int i = 0;
			int sw1 = 9;
			int sw2 = 0;
			TaskManager.TaskStartRet ret;
			isCommandRunning = true;
			// This is a local holder, so the caller never sees the response data.
			ResDataStruct tlvData = new ResDataStruct();
			do {
				byte[] reomoveAllCRL = Common.grsiP2Command((byte) 0x84, (byte) 0x06, new byte[0]);
				String commStringHex = Common.getHexStringFromBytes(reomoveAllCRL);
				ret = sendCommand(commStringHex, 0, tlvData);
				i++;
	
				if (ret == TaskManager.TaskStartRet.SUCCESS) {
					if (tlvData.resData == null) {
						isCommandRunning = false;
						tlvData.statusCode = 21;
						return 21;
					}

					if (tlvData.resData.length == 1 && tlvData.resData[0] == 0x00) {
						isCommandRunning = false;
						tlvData.statusCode = 3;
						return 3;
					}

					sw1 = 9;
					if (tlvData.resData.length > 11) {
						sw1 = tlvData.resData[11];
						sw2 = tlvData.resData[10];

						if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
							break;
						}
						if (sw1 != 0x00) {
							sw1 = 9;
						}
					}
				}

			} while (i < maxLoopNum
					&& (sw1 != 0 || sw2 != (byte) 0x84));

			int result = mapResponseCode(ret, tlvData);
			isCommandRunning = false;
			tlvData.statusCode = result;
			return result;
		}
		else
		{
			isCommandRunning = true;
			waitForIdle();
			String strCmd = "72468504";
			TaskManager.TaskStartRet startRet;
			ResDataStruct rDataStruct = new ResDataStruct();
			startRet = sendCommand(strCmd, 0, rDataStruct);
	
			int statusCode = mapResponseCode(startRet, rDataStruct);
			isCommandRunning = false;
			rDataStruct.statusCode = statusCode;
		return statusCode;
		}
	}

	/**
	 * This is for the VP8800 types only, and tlvData holds the reply from the last attempt.
	 */
	public int emv_retrieveCRLStatus(ResDataStruct tlvData)
	{
		if (tlvData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			tlvData.statusCode = 29696;
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			tlvData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			tlvData.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;

		// The loop ends once sw1 is 0 and sw2 echoes (byte) 0x84, on the EE/F0 break, or after
		// maxLoopNum attempts.
		do {
			byte[] getCAPKList = Common.grsiP2Command((byte) 0x84, (byte) 0x03, new byte[0]);
			String commStringHex = Common.getHexStringFromBytes(getCAPKList);

			ret = sendCommand(commStringHex, 0, tlvData);
			i++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (tlvData.resData == null) {
					isCommandRunning = false;
					tlvData.statusCode = 21;
					return 21;
				}

				if (tlvData.resData.length == 1 && tlvData.resData[0] == 0x00) {
					isCommandRunning = false;
					tlvData.statusCode = 3;
					return 3;
				}

				sw1 = 9;
				if (tlvData.resData.length > 11) {
					sw1 = tlvData.resData[11];
					sw2 = tlvData.resData[10];
					if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
						break;
					}
					if (sw1 != 0x00) {
						sw1 = 9;
					}
				}
			}

		} while (i < maxLoopNum && (sw1 != 0 || sw2 != (byte) 0x84));

		int result = mapResponseCode(ret, tlvData);
		// This runs after mapResponseCode, so the status is taken from the response as received.
		parseResponseData(tlvData, 0);

		isCommandRunning = false;
		tlvData.statusCode = result;
		return result;
	}

	/**
	 * This is for the VP8800 types only. The four-byte payload is fixed, so only the reply varies.
	 */
	public int emv_retrieveExceptionList(ResDataStruct tlvData) 
	{
		if (tlvData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			tlvData.statusCode = 29696;
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) 
		{
			tlvData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			tlvData.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;

		do {
			byte[] getCAPKList = Common.grsiP2Command((byte) 0x84, (byte) 0x0C, new byte[] { 0x30, 0x00, 0x00, 0x00 });
			String commStringHex = Common.getHexStringFromBytes(getCAPKList);

			ret = sendCommand(commStringHex, 0, tlvData);
			i++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (tlvData.resData == null) {
					isCommandRunning = false;
					tlvData.statusCode = 21;
					return 21;
				}

				if (tlvData.resData.length == 1 && tlvData.resData[0] == 0x00) {
					isCommandRunning = false;
					tlvData.statusCode = 3;
					return 3;
				}

				sw1 = 9;
				if (tlvData.resData.length > 11) {
					sw1 = tlvData.resData[11];
					sw2 = tlvData.resData[10];
					if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
						break;
					}
					if (sw1 != 0x00) {
						sw1 = 9;
					}
				}
			}

		} while (i < maxLoopNum && (sw1 != 0 || sw2 != (byte) 0x84));

		int result = mapResponseCode(ret, tlvData);
		parseResponseData(tlvData, 0);

		isCommandRunning = false;
		tlvData.statusCode = result;
		return result;
	}

	/**
	 * This is for the VP8800 types only. Unlike emv_removeCRL, req is passed on with no length
	 * check, and the parsed response stays in a local holder, so only the status reaches the
	 * caller.
	 */
	public int emv_setException(byte[] req) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;
		ResDataStruct rData = new ResDataStruct();
		do {
			byte[] getCAPKList = Common.grsiP2Command((byte) 0x84, (byte) 0x09, req);
			String commStringHex = Common.getHexStringFromBytes(getCAPKList);

			ret = sendCommand(commStringHex, 0, rData);
			i++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (rData.resData == null) {
					isCommandRunning = false;
					rData.statusCode = 21;
					return 21;
				}

				if (rData.resData.length == 1 && rData.resData[0] == 0x00) {
					isCommandRunning = false;
					rData.statusCode = 3;
					return 3;
				}

				sw1 = 9;
				if (rData.resData.length > 11) {
					sw1 = rData.resData[11];
					sw2 = rData.resData[10];
					if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
						break;
					}
					if (sw1 != 0x00) {
						sw1 = 9;
					}
				}
			}

		} while (i < maxLoopNum && (sw1 != 0 || sw2 != (byte) 0x84));

		int respCode = mapResponseCode(ret, rData);
		parseResponseData(rData, 0);
		isCommandRunning = false;
		rData.statusCode = respCode;
		return respCode;
	}

	/**
	 * This follows the same rules as emv_setException, but with a different second command byte.
	 */
	public int emv_removeException(byte[] req) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;
		ResDataStruct rData = new ResDataStruct();
		do {
			byte[] getCAPKList = Common.grsiP2Command((byte) 0x84, (byte) 0x0A, req);
			String commStringHex = Common.getHexStringFromBytes(getCAPKList);

			ret = sendCommand(commStringHex, 0, rData);
			i++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (rData.resData == null) {
					isCommandRunning = false;
					rData.statusCode = 21;
					return 21;
				}

				if (rData.resData.length == 1 && rData.resData[0] == 0x00) {
					isCommandRunning = false;
					rData.statusCode = 3;
					return 3;
				}

				sw1 = 9;
				if (rData.resData.length > 11) {
					sw1 = rData.resData[11];
					sw2 = rData.resData[10];
					if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
						break;
					}
					if (sw1 != 0x00) {
						sw1 = 9;
					}
				}
			}

		} while (i < maxLoopNum && (sw1 != 0 || sw2 != (byte) 0x84));

		int respCode = mapResponseCode(ret, rData);
		parseResponseData(rData, 0);
		isCommandRunning = false;
		rData.statusCode = respCode;
		return respCode;
	}

	/**
	 * This is for the VP8800 types only and takes no payload. Only the status reaches the caller.
	 */
	public int emv_removeAllExceptions() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;
		ResDataStruct rData = new ResDataStruct();
		do {
			byte[] getCAPKList = Common.grsiP2Command((byte) 0x84, (byte) 0x0B, new byte[0]);
			String commStringHex = Common.getHexStringFromBytes(getCAPKList);

			ret = sendCommand(commStringHex, 0, rData);
			i++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (rData.resData == null) {
					isCommandRunning = false;
					rData.statusCode = 21;
					return 21;
				}

				if (rData.resData.length == 1 && rData.resData[0] == 0x00) {
					isCommandRunning = false;
					rData.statusCode = 3;
					return 3;
				}

				sw1 = 9;
				if (rData.resData.length > 11) {
					sw1 = rData.resData[11];
					sw2 = rData.resData[10];
					if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
						break;
					}
					if (sw1 != 0x00) {
						sw1 = 9;
					}
				}
			}

		} while (i < maxLoopNum && (sw1 != 0 || sw2 != (byte) 0x84));

		int respCode = mapResponseCode(ret, rData);
		parseResponseData(rData, 0);
		isCommandRunning = false;
		rData.statusCode = respCode;
		return respCode;
	}

	/**
	 * This is for the VP8800 types only, and the reply from the last attempt is parsed into
	 * tlvData.
	 */
	public int emv_retrieveExceptionLogStatus(ResDataStruct tlvData) {
		if (tlvData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			tlvData.statusCode = 29696;
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			tlvData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			tlvData.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;

		do {
			byte[] getCAPKList = Common.grsiP2Command((byte) 0x84, (byte) 0x08, new byte[0]);
			String commStringHex = Common.getHexStringFromBytes(getCAPKList);

			ret = sendCommand(commStringHex, 0, tlvData);
			i++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (tlvData.resData == null) {
					isCommandRunning = false;
					tlvData.statusCode = 21;
					return 21;
				}

				if (tlvData.resData.length == 1 && tlvData.resData[0] == 0x00) {
					isCommandRunning = false;
					tlvData.statusCode = 3;
					return 3;
				}

				sw1 = 9;
				if (tlvData.resData.length > 11) {
					sw1 = tlvData.resData[11];
					sw2 = tlvData.resData[10];
					if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
						break;
					}
					if (sw1 != 0x00) {
						sw1 = 9;
					}
				}
			}

		} while (i < maxLoopNum && (sw1 != 0 || sw2 != (byte) 0x84));

		int result = mapResponseCode(ret, tlvData);
		parseResponseData(tlvData, 0);

		isCommandRunning = false;
		tlvData.statusCode = result;
		return result;
	}

	/**
	 * This is for the VP8800 types only and takes no payload. Only the status reaches the caller.
	 */
	public int emv_removeTransactionLog() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;
		ResDataStruct rData = new ResDataStruct();
		do {
			byte[] getCAPKList = Common.grsiP2Command((byte) 0x84, (byte) 0x01, new byte[0]);
			String commStringHex = Common.getHexStringFromBytes(getCAPKList);

			ret = sendCommand(commStringHex, 0, rData);
			i++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (rData.resData == null) {
					isCommandRunning = false;
					rData.statusCode = 21;
					return 21;
				}

				if (rData.resData.length == 1 && rData.resData[0] == 0x00) {
					isCommandRunning = false;
					rData.statusCode = 3;
					return 3;
				}

				sw1 = 9;
				if (rData.resData.length > 11) {
					sw1 = rData.resData[11];
					sw2 = rData.resData[10];
					if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
						break;
					}
					if (sw1 != 0x00) {
						sw1 = 9;
					}
				}
			}

		} while (i < maxLoopNum && (sw1 != 0 || sw2 != (byte) 0x84));

		int respCode = mapResponseCode(ret, rData);
		parseResponseData(rData, 0);
		isCommandRunning = false;
		rData.statusCode = respCode;
		return respCode;
	}

	/**
	 * This is for the VP8800 types only, and the reply from the last attempt is parsed into
	 * tlvData.
	 */
	public int emv_retrieveTransactionLogStatus(ResDataStruct tlvData) {
		if (tlvData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			tlvData.statusCode = 29696;
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			tlvData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			tlvData.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;

		waitForIdle();

		TaskManager.TaskStartRet ret;
		int sw1 = 9;
		int sw2 = 0;
		int i = 0;

		do {
			byte[] getCAPKList = Common.grsiP2Command((byte) 0x84, (byte) 0x00, new byte[0]);
			String commStringHex = Common.getHexStringFromBytes(getCAPKList);

			ret = sendCommand(commStringHex, 0, tlvData);
			i++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (tlvData.resData == null) {
					isCommandRunning = false;
					tlvData.statusCode = 21;
					return 21;
				}

				if (tlvData.resData.length == 1 && tlvData.resData[0] == 0x00) {
					isCommandRunning = false;
					tlvData.statusCode = 3;
					return 3;
				}

				sw1 = 9;
				if (tlvData.resData.length > 11) {
					sw1 = tlvData.resData[11];
					sw2 = tlvData.resData[10];
					if (sw2 == (byte) 0xEE && sw1 == (byte) 0xF0) {
						break;
					}
					if (sw1 != 0x00) {
						sw1 = 9;
					}
				}
			}

		} while (i < maxLoopNum && (sw1 != 0 || sw2 != (byte) 0x84));

		int result = mapResponseCode(ret, tlvData);
		parseResponseData(tlvData, 0);

		isCommandRunning = false;
		tlvData.statusCode = result;
		return result;
	}
}
