package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

public class IDT_Device {

	private final CommManagerAudio commManagerAudio;
	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;

	private Map<String, byte[]> dataByKey = null;
	/**
	 * This is the number of send attempts in each retry loop. It is static and shared by every
	 * instance. At the default of 1, each command is sent once and never paused.
	 */
	public static int maxLoopNum = 1;

	/**
	 * These flags are static and shared by all instances. Commands are refused with 29696 unless
	 * both readyForNextCommand and readyForCardSwipe are true.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * This selects which commands are allowed and how they are framed. The default, UniMag, is in
	 * none of the contactless lists, so those methods return 20 until it changes.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public int ctls_removeApplicationData(String AID, ResDataStruct ret) {
		if (ret == null)
			return 27392;
		// The busy check runs before argument checks, so a busy reader reports 29696 even when the
		// AID is bad.
		if (false == readyForNextCommand || false == readyForCardSwipe) {
			ret.statusCode = 29696;
			return 29696;
		}

		if (AID == null || AID.length() == 0) {
			ret.statusCode = 27392;
			return 27392;
		}

		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			ret.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			ret.statusCode = 1;
			return 1;
		}

		byte[] tmpBuffer = Common.getBytesFromHexString(AID);
		// The AID must decode to 5 to 16 bytes, so a hex string of 10 to 32 digits. A 14-digit
		// string gives 7 bytes and a 10-byte payload.
		if (tmpBuffer == null || tmpBuffer.length < 5 || tmpBuffer.length > 16) {
			ret.statusCode = 27392;
			return 27392;
		}

		// The payload is a TLV of tag 9F06 (EMV Application Identifier): 9F 06, a length byte,
		// then the AID bytes. For a 7-byte AID that is 9F 06 07 followed by seven bytes.
		byte[] commands = new byte[3 + tmpBuffer.length];
		commands[0] = (byte) 0x9f;
		commands[1] = 0x06;
		commands[2] = (byte) tmpBuffer.length;

		System.arraycopy(tmpBuffer, 0, commands, 3, tmpBuffer.length);

		int commandLen = commands.length;
		if (commandLen <= 0) {
			ret.statusCode = 27392;
			return 27392;
		}

		// From here on, every return path clears isCommandRunning.
		isCommandRunning = true;
		waitForIdle();
		TaskManager.TaskStartRet result = null;

		byte sw1 = 0;
		byte sw2 = 9;
		int nCount = 0;
		// retry until the reader answers 0x04 / 0x00 or the loop limit is reached
		do {
			byte[] command = Common.grsiP2Command((byte) 0x04, (byte) 0x04, commands);

			result = sendCommand(Common.getHexStringFromBytes(command), 0, ret);
			nCount++;

			if (result == TaskManager.TaskStartRet.SUCCESS) {
				if (ret.resData == null) {
					isCommandRunning = false;
					ret.statusCode = 21;
					return 21;
				}

				// A one-byte reply of 0x00 returns 3 at once, with no retry.
				if (ret.resData.length == 1 && ret.resData[0] == 0x00) {
					isCommandRunning = false;
					ret.statusCode = 3;
					return 3;
				} else {
					int len = ret.resData.length;

					sw2 = 9;
					// A reply must be at least 12 bytes, with sw1 at index 10 and sw2 at index 11.
					// Anything shorter leaves sw2 at 9, so the try counts as unsuccessful.
					if (len > 11) {
						sw2 = ret.resData[11];
						sw1 = ret.resData[10];
						// A reply of EE F0 ends the loop at once, without more tries. The final
						// code then comes from mapResponseCode.
						if (sw1 == (byte) 0xee && sw2 == (byte) 0xf0)
							break;
						else if (sw2 != (byte) 0x00)
							sw2 = 9;
					}
				}
			}

			// Tries stop on sw1 0x04 with sw2 0x00. The pause comes only between tries, never
			// after the last one.
			if (nCount < maxLoopNum && (sw2 != 0 || sw1 != 0x04)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (nCount < maxLoopNum && (sw2 != 0 || sw1 != 0x04));

		// Only the result of the last try is mapped to the return code.
		int retCode = mapResponseCode(result, ret);

		isCommandRunning = false;
		ret.statusCode = retCode;
		return retCode;
	}

	
	public int emv_removeApplicationData(String AID, ResDataStruct ret) {
		if (ret == null)
			return 27392;
		if (false == readyForNextCommand || false == readyForCardSwipe) {
			ret.statusCode = 29696;
			return 29696;
		}

		// Allowed here are EMV-capable devices other than UniPay and UniPay USB, plus Kiosk III,
		// PIP and Vendi in every case.
		if ((supportsEmv() && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
		} else {
			ret.statusCode = 20;
			return 20;
		}
		if (AID == null || AID.length() == 0) {
			ret.statusCode = 27392;
			return 27392;
		}

		if (!device_isConnected()) {
			ret.statusCode = 1;
			return 1;
		}

		byte[] commandBytes = null;

		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			byte[] tmpBuffer = Common.getBytesFromHexString(AID);
			if (tmpBuffer == null) {
				ret.statusCode = 27392;
				return 27392;
			}
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				int count = 5;
				// On the VP8800 the payload has five extra bytes after the AID TLV: DF EE 4F 01
				// 02. With a 7-byte AID the tag starts at index 10 and the total is 15 bytes.
				byte[] commands = new byte[3 + tmpBuffer.length + count];
				commands[0] = (byte) 0x9f;
				commands[1] = 0x06;
				commands[2] = (byte) tmpBuffer.length;

				System.arraycopy(tmpBuffer, 0, commands, 3, tmpBuffer.length);

				int count0 = 3 + tmpBuffer.length;

				// VP8800 appends tag DFEE4F with value 0x02
				commands[count0] = (byte) 0xdf;
				commands[count0 + 1] = (byte) 0xee;
				commands[count0 + 2] = (byte) 0x4f;
				commands[count0 + 3] = (byte) 0x1;
				commands[count0 + 4] = (byte) 0x2;
				commandBytes = commands;

			} else {
				byte[] commands = new byte[3 + tmpBuffer.length];
				commands[0] = (byte) 0x9f;
				commands[1] = 0x06;
				commands[2] = (byte) tmpBuffer.length;

				System.arraycopy(tmpBuffer, 0, commands, 3, tmpBuffer.length);

				commandBytes = commands;
			}
		} else {
			// On these devices the decoded AID bytes are sent as given, with no 9F06 wrapper. A
			// length prefix is added further down.
			byte[] commands = Common.getBytesFromHexString(AID);
			if (commands == null) {
				ret.statusCode = 27392;
				return 27392;
			}
			commandBytes = commands;
		}

		int commandLen = commandBytes.length;
		if (commandLen <= 0) {
			ret.statusCode = 27392;
			return 27392;
		}

		isCommandRunning = true;

		waitForIdle();

		byte sw1 = 0;
		byte sw2 = 9;
		TaskManager.TaskStartRet result = null;
		// These devices use command 60/02 and wait for sw1 0x60 with sw2 0x00, not the 0x04 used
		// by the contactless commands.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {

			if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
				ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
			}

			int nCount = 0;
			do {
				byte[] command = Common.grsiP2Command(
						(byte) 0x60,
						(byte) 0x02,
						commandBytes);

				result = sendCommand(Common.getHexStringFromBytes(command), 0,
						ret);
				nCount++;

				if (result == TaskManager.TaskStartRet.SUCCESS) {
					if (ret.resData == null) {
						isCommandRunning = false;
						ret.statusCode = 21;
						return 21;
					}

					if (ret.resData.length == 1 && ret.resData[0] == 0x00) {
						isCommandRunning = false;
						ret.statusCode = 3;
						return 3;
					} else {
						int len = ret.resData.length;

						sw2 = 9;
						if (len > 11) {
							sw2 = ret.resData[11];
							sw1 = ret.resData[10];
							if (sw1 == (byte) 0xee && sw2 == (byte) 0xf0)
								break;
							else if (sw2 != (byte) 0x00) {
								ret.statusCode = 9;
								sw2 = 9;
							}
						}
					}
				}

				if (nCount < maxLoopNum && (sw2 != 0 || sw1 != 0x60)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (nCount < maxLoopNum && (sw2 != 0 || sw1 != 0x60));

		} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			int nCount = 0;
			do {
				byte[] command = Common.grsiP2Command(
						(byte) 0x04,
						(byte) 0x04,
						commandBytes);

				result = sendCommand(Common.getHexStringFromBytes(command), 0,
						ret);
				nCount++;

				if (result == TaskManager.TaskStartRet.SUCCESS) {
					if (ret.resData == null) {
						isCommandRunning = false;
						ret.statusCode = 21;
						return 21;
					}

					if (ret.resData.length == 1 && ret.resData[0] == 0x00) {
						isCommandRunning = false;
						ret.statusCode = 3;
						return 3;
					} else {
						int len = ret.resData.length;

						sw2 = 9;
						if (len > 11) {
							sw2 = ret.resData[11];
							sw1 = ret.resData[10];
							if (sw1 == (byte) 0xee && sw2 == (byte) 0xf0)
								break;
							else if (sw2 != (byte) 0x00) {
								ret.statusCode = 9;
								sw2 = 9;
							}
						}
					}
				}
			} while (nCount < maxLoopNum && (sw2 != 0 || sw1 != 0x04));

		} else {
			// These devices get no retry loop: one "7246" command is sent, with a length prefix
			// before the payload.
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				byte[] buffer = new byte[commandBytes.length + 2];
				// The two-byte length is low byte first, so a 20-byte payload is prefixed with 14
				// 00.
				buffer[0] = (byte) (commandBytes.length & 0xFF);
				buffer[1] = (byte) (commandBytes.length >> 8);

				System.arraycopy(commandBytes, 0, buffer, 2, commandBytes.length);
				commandBytes = buffer;

				result = sendCommand(
						"7246" + "0102" + Common.bytesToHex(commandBytes), 0,
						ret);
			} else {
				byte[] buffer = new byte[commandBytes.length + 1];
				// Only a single length byte is sent here.
				buffer[0] = (byte) (commandBytes.length & 0xFF);

				System.arraycopy(commandBytes, 0, buffer, 1, commandBytes.length);
				commandBytes = buffer;

				result = sendCommand(
						"7246" + "8102" + Common.bytesToHex(commandBytes), 0,
						ret);
			}
		}

		int retCode = mapResponseCode(result, ret);

		isCommandRunning = false;

		ret.statusCode = retCode;
		return retCode;
	}

	
	/**
	 * This removes each AID listed by ctls_retrieveAidList, one by one, and stops at the first
	 * non-zero code. An empty list returns the retrieval code.
	 */
	public int ctls_removeAllApplicationData() {
		if (false == readyForNextCommand || false == readyForCardSwipe) {
			return 29696;
		}

		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
			return 20;

		if (!device_isConnected())
			return 1;

		ResDataStruct ret = new ResDataStruct();

		isCommandRunning = true;
		waitForIdle();
		
		ResDataStruct res = new ResDataStruct();
		int retCode = ctls_retrieveAidList(res);
		if (retCode == 0 && res.stringArray != null && res.stringArray.length > 0) {
			for (int index = 0; index < res.stringArray.length; ++index) {
				// Each call repeats the busy, device and connection checks for its own AID.
				retCode = ctls_removeApplicationData(res.stringArray[index], ret);

				if(retCode != 0) {
					isCommandRunning = false;
					return retCode;
				}
			}
		}
		
		isCommandRunning = false;
		return retCode;
	}

	public int emv_removeAllApplicationData() {
		if (false == readyForNextCommand || false == readyForCardSwipe) {
			return 29696;
		}

		// The VP8800 models remove AIDs one at a time. The other devices listed send the single
		// command "72460104".
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
			return 20;

		if (!device_isConnected())
			return 1;

		ResDataStruct temp = new ResDataStruct();
		ResDataStruct ret = new ResDataStruct();

		int retCode = 0;
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			retCode = emv_retrieveAidList(temp);
			if (retCode == 0 && temp.stringArray != null && temp.stringArray.length > 0)  {
				for (int index = 0; index < temp.stringArray.length; ++index) {
					retCode = emv_removeApplicationData(temp.stringArray[index], ret);

					if(retCode != 0) {
						return retCode;
					}
					
				}
			}
		} else {
			isCommandRunning = true;

			TaskManager.TaskStartRet result;
			waitForIdle();

			result = sendCommand("72460104", 0, temp);

			retCode = mapResponseCode(result, temp);

			isCommandRunning = false;
		}

		temp.statusCode = retCode;
		return retCode;
	}

	public int ctls_setApplicationData(byte[] aidBuffer, ResDataStruct ret) 
	{
		if (ret == null)
			return 27392;

		if (false == readyForNextCommand || false == readyForCardSwipe) 
		{
			ret.statusCode = 29696;
			return 29696;
		}

		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) 
		{
			ret.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) 
		{
			ret.statusCode = 1;
			return 1;
		}

		int nLen = (aidBuffer == null ? 0 : aidBuffer.length);
		// The payload must be 1 to 2032 bytes. It is sent whole, with no TLV wrapper added.
		if (nLen <= 0 || nLen > 2032) 
		{
			ret.statusCode = 27392;
			return 27392;
		}

		byte sw1 = 0;
		byte sw2 = 9;

		// The command is built from a copy of aidBuffer, not from the caller's array.
		byte[] commands = new byte[aidBuffer.length];
		System.arraycopy(aidBuffer, 0, commands, 0, commands.length);

		isCommandRunning = true;
		waitForIdle();

		TaskManager.TaskStartRet result = null;

		int nCount = 0;
		do 
		{
			byte[] command = Common.grsiP2Command((byte) 0x04, (byte) 0x02, commands);

			result = sendCommand(Common.getHexStringFromBytes(command), 0, ret);
			nCount++;

			if (result == TaskManager.TaskStartRet.SUCCESS) 
			{
				if (ret.resData == null) 
				{
					isCommandRunning = false;
					ret.statusCode = 21;
					return 21;
				}

				if (ret.resData.length == 1 && ret.resData[0] == 0x00) 
				{
					isCommandRunning = false;
					ret.statusCode = 3;
					return 3;
				} else 
				{
					int len = ret.resData.length;

					sw2 = 9;
					if (len > 11) 
					{
						sw2 = (byte) ret.resData[11];
						sw1 = (byte) ret.resData[10];
						if (sw1 == (byte) 0xee && sw2 == (byte) 0xf0)
							break;
						else if (sw2 != (byte) 0x00)
							sw2 = 9;
					}
				}
			}

			if (nCount < maxLoopNum && (sw2 != 0 || sw1 != 0x04)) 
			{
				try 
				{
					Thread.sleep(100);
				} catch (InterruptedException e) 
				{
				}
			}
		} while (nCount < maxLoopNum && (sw2 != 0 || sw1 != 0x04));

		int retCode = mapResponseCode(result, ret);

		isCommandRunning = false;

		ret.statusCode = retCode;
		return retCode;
	}
}
