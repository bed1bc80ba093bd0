/*
 * Sends terminal-data, major-configuration and CAPK-retrieval commands to a card reader after
 * checking readiness flags, device model, connection and input length. Methods set
 * isCommandRunning, call waitForNotification, then send through sendCommand_helper, mostly in a
 * retry loop bounded by maxLoopNum that stops early when bytes 10 and 11 of the reply match the
 * command sent. The last TaskStartRet is turned into a status code by returnACK. That code is
 * returned and, where a ResDataStruct was passed in, also stored in its statusCode. The static
 * flags and connectedDevice are shared by all instances.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device
{
	/**
	 * Set to true just before the first send and set back to false on every return after that
	 * point, including the early returns for a null or single-zero reply.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Every device check below reads this value. With the default UNIMAG model, both ctls methods
	 * and emv_setTerminalMajorConfiguration return 20, because UNIMAG is in none of their allowed
	 * lists.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Both this instance flag and the static readyForCardSwipe must be true, or every method
	 * returns 29696 before any device or input check.
	 */
	private boolean readyForNextCommand = true;
	public static boolean readyForCardSwipe = true;
	/**
	 * Caps how many times a command is sent. Because the loops are do-while, at least one send
	 * always happens: with a value of 0 or 1, the first pass breaks right away and no 100 ms sleep
	 * occurs.
	 */
	public static int maxLoopNum = 1;

	public int ctls_setTerminalData(byte[] TLV, ResDataStruct respData)
	{
		// A null respData has nowhere to hold a status, so only the return value reports 27392.
		if ((respData == null))
		{
			return 27392;
		}
		if ((!readyForNextCommand) || (!readyForCardSwipe))
		{
			respData.statusCode = 29696;
			return 29696;
		}
		// Only the listed models accept this contactless command; any other connectedDevice gets
		// 20 before the connection is even checked.
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
		{
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		// A null TLV is treated as length 0, so it fails the 1..2032 range check below instead of
		// throwing.
		int dataLen = TLV == null ? 0 : TLV.length;
		if ((dataLen < 1) || (dataLen > 2032))
		{
			respData.statusCode = 27392;
			return 27392;
		}
		int loopNum = 0;
		int byte10 = 0;
		int byte11 = 9;
		TaskManager.TaskStartRet r;
		byte[] data;
		// NEO2 models take the raw TLV; all other models get a two-byte header in front of it.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			data = TLV;
		} else {
			// The header is byte 0 = number of entries in the "tags" map returned by processTLV
			// (cast to byte) and byte 1 = 0. If processTLV returns null, both header bytes stay 0
			// from array initialisation, and the TLV is still copied from offset 2. Example: a
			// 10-byte TLV with 2 tags gives a 12-byte payload 02 00 followed by the TLV.
			data = new byte[TLV.length + 2];
			Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
			Map<String, byte[]> unencryptedTags = null;
			if (TLVDict != null) {
				unencryptedTags = TLVDict.get("tags");
				data[0] = ((byte)unencryptedTags.size());
				data[1] = 0;
			}
			System.arraycopy(TLV, 0, data, 2, TLV.length);
		}
		isCommandRunning = true;
		// Called after the flag is set and before the first send; all methods here keep this
		// order.
		waitForNotification();
		do
		{
			// The same respData is reused on each attempt, so after the loop it holds only the
			// last reply.
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)4, (byte)0, data)), 0, respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null)
				{
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if ((respData.resData.length == 1) && (respData.resData[0] == 0))
				{
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
				// byte11 is reset on every successful reply, so a reply of 11 bytes or fewer
				// counts as no match even if an earlier attempt matched.
				byte11 = 9;
				int len = respData.resData.length;
				if (len > 11)
				{
					// Any nonzero byte 11 is normalised to 9, so only the value 0 can satisfy the
					// exit test. If a send does not return SUCCESS, byte10 and byte11 keep their
					// values from the previous attempt.
					byte11 = respData.resData[11];

					byte10 = respData.resData[10];
					if (byte11 != 0) {
						byte11 = 9;
					}
				}
			}
			// Stops once the attempt limit is reached, or when byte 11 is 0 and byte 10 echoes the
			// first command byte (4 here). Example: with maxLoopNum = 3 and no matching reply,
			// there are three sends separated by two 100 ms sleeps.
			if ((loopNum >= maxLoopNum) || ((byte11 == 0) && (byte10 == 4))) {
				break;
			}
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e) {}
		} while ((loopNum < maxLoopNum) && ((byte11 != 0) || (byte10 != 4)));
		// Only the TaskStartRet of the final attempt decides the returned code.
		int returnCode = returnACK(r, respData);

		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Same validation, payload header and retry pattern as ctls_setTerminalData, but the model
	 * check depends on isICCDeviceSelected, and the way the command is sent depends on the model.
	 */
	public int emv_setTerminalData(byte[] TLV, ResDataStruct respData)
	{
		if ((respData == null))
		{
			return 27392;
		}
		if ((!readyForNextCommand) || (!readyForCardSwipe))
		{
			respData.statusCode = 29696;
			return 29696;
		}
		// Rejected when no ICC device is selected, or when the model is UNIPAY or UNIPAY_USB,
		// unless the model is KIOSK_III, PIP_READER or VENDI. Those three models always pass this
		// check.
		if ((!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		int dataLen = TLV == null ? 0 : TLV.length;
		if ((dataLen < 1) || (dataLen > 2032))
		{
			respData.statusCode = 27392;
			return 27392;
		}
		int loopNum = 0;
		int byte10 = 0;
		int byte11 = 9;
		TaskManager.TaskStartRet r;
		// Unlike the contactless variant, every model gets the two-byte tag-count header here.
		byte[] data = new byte[TLV.length + 2];
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
		Map<String, byte[]> unencryptedTags = null;
		if (TLVDict != null) {
			unencryptedTags = TLVDict.get("tags");
			data[0] = ((byte)unencryptedTags.size());
			data[1] = 0;
		}
		System.arraycopy(TLV, 0, data, 2, TLV.length);
		isCommandRunning = true;
		waitForNotification();
		// Listed models use the retried grsiP2Command path. MINISMART_II and AUGUSTA, and every
		// other model that passed the checks (KIOSK_III, PIP_READER and VENDI among them), send
		// one hex string with no retry.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
		{
			// Only these two models get the extra waitForVivo call before sending.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
				waitForVivo();
			}
			do
			{
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)6, data)), 0, respData);

				loopNum++;

				if (r == TaskManager.TaskStartRet.SUCCESS)
				{
					if (respData.resData == null)
					{
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if ((respData.resData.length == 1) && (respData.resData[0] == 0))
					{
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					byte11 = 9;
					int len = respData.resData.length;
					if (len > 11)
					{
						byte11 = respData.resData[11];
						byte10 = respData.resData[10];
						if (byte11 != 0) {
							byte11 = 9;
						}
					}
				}
				if ((loopNum >= maxLoopNum) || ((byte11 == 0) && (byte10 == 96))) {
					break;
				}
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e) {}
			} while ((loopNum < maxLoopNum) && ((byte11 != 0) || (byte10 != 96)));
		}
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			// These two models take the "72460203" prefix and the other fallthrough models take
			// "72468203". Both send the header-plus-TLV payload as hex, once.
			r = sendCommand_helper("72460203" + Common.bytesToHex(data), 0, respData);
		}
		else
		{
			r = sendCommand_helper("72468203" + Common.bytesToHex(data), 0, respData);
		}
		int returnCode = returnACK(r, respData);

		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Unlike the other methods, it takes no ResDataStruct and reports its result only through the
	 * return value.
	 */
	public int emv_setTerminalMajorConfiguration(int configuration)
	{
		if ((!readyForNextCommand) || (!readyForCardSwipe))
		{
			return 29696;
		}
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
		{
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		// Accepts values 1 through 23; the value is sent as one byte, the whole payload.
		if ((configuration < 1) || (configuration > 23)) {
			return 27392;
		}
		int loopNum = 0;
		int byte10 = 0;
		int byte11 = 9;
		// Created locally, so the reader's reply is not available to the caller; only its status
		// code comes back.
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
			waitForVivo();
		}
		do
		{
			// The retry loop is the same as in emv_setTerminalData: it exits when byte 11 is 0 and
			// byte 10 is 96.
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)22, new byte[] { (byte)configuration })), 0, respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null)
				{
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if ((respData.resData.length == 1) && (respData.resData[0] == 0))
				{
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
				byte11 = 9;
				int len = respData.resData.length;
				if (len > 11)
				{
					byte11 = respData.resData[11];
					byte10 = respData.resData[10];
					if (byte11 != 0) {
						byte11 = 9;
					}
				}
			}
			if ((loopNum >= maxLoopNum) || ((byte11 == 0) && (byte10 == 96))) {
				break;
			}
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e) {}
		} while ((loopNum < maxLoopNum) && ((byte11 != 0) || (byte10 != 96)));
		// statusCode is not written here because the local respData is not returned.
		int returnCode = returnACK(r, respData);

		isCommandRunning = false;
		return returnCode;
	}

	/**
	 * Accepts a CAPK identifier of 5 to 16 bytes. After the ACK status is computed, the reply is
	 * passed to convertIDG before returning.
	 */
	public int ctls_retrieveCAPK(byte[] capk, ResDataStruct respData)
	{
		if ((respData == null))
		{
			return 27392;
		}
		if ((!readyForNextCommand) || (!readyForCardSwipe))
		{
			respData.statusCode = 29696;
			return 29696;
		}
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
		{
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		int dataLen = capk == null ? 0 : capk.length;
		if ((dataLen < 5) || (dataLen > 16))
		{
			respData.statusCode = 27392;
			return 27392;
		}
		int loopNum = 0;
		int byte10 = 0;
		int byte11 = 9;
		TaskManager.TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();

		// The VP8800 models get a copy prefixed with the byte 1; other models send capk unchanged.
		// The copy is built for every model but used only on the VP8800 path.
		byte[] newData = new byte[capk.length + 1];
		newData[0] = 1;
		System.arraycopy(capk, 0, newData, 1, capk.length);
		do
		{
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)1, newData)), 0, respData);
			} else {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)1, capk)), 0, respData);
			}

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null)
				{
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if ((respData.resData.length == 1) && (respData.resData[0] == 0))
				{
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
				byte11 = 9;
				int len = respData.resData.length;
				if (len > 11)
				{
					byte11 = respData.resData[11];
					byte10 = respData.resData[10];
					if (byte11 != 0) {
						byte11 = 9;
					}
				}
			}
			// A match here requires byte 10 to be -48, the signed byte value of the command's
			// first byte.
			if ((loopNum >= maxLoopNum) || ((byte11 == 0) && (byte10 == -48))) {
				break;
			}
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e) {}
		} while ((loopNum < maxLoopNum) && ((byte11 != 0) || (byte10 != -48)));
		int returnCode = returnACK(r, respData);

		// Runs after returnACK, so converting the reply does not change the returned code.
		convertIDG(respData, 0);

		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Same model gate as emv_setTerminalData, except that PIP_READER is not exempt. The CAPK key
	 * must be exactly 6 bytes.
	 */
	public int emv_retrieveCAPK(byte[] capk, ResDataStruct respData)
	{
		if ((respData == null))
		{
			return 27392;
		}
		if ((!readyForNextCommand) || (!readyForCardSwipe))
		{
			respData.statusCode = 29696;
			return 29696;
		}
		if ((!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
			respData.statusCode = 20;
			return 20;
		}
		if (!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		int dataLen = capk == null ? 0 : capk.length;
		// Any other length, including null, returns 27392 before isCommandRunning is set.
		if (dataLen != 6)
		{
			respData.statusCode = 27392;
			return 27392;
		}
		int loopNum = 0;
		int byte10 = 0;
		int byte11 = 9;
		TaskManager.TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
		{
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
				waitForVivo();
			}
			byte[] newdata = null;
			// VP8800 models send a copy with a leading byte of 2, using the -48/33 command pair
			// instead of 96/8.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				newdata = new byte[capk.length + 1];
				newdata[0] = 2;
				System.arraycopy(capk, 0, newdata, 1, capk.length);
				// This loop has no break and no sleep; it resends immediately until the while
				// condition fails, with byte 10 expected to be -48.
				do
				{
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)33, newdata)), 0, respData);

					loopNum++;

					if (r == TaskManager.TaskStartRet.SUCCESS)
					{
						if (respData.resData == null)
						{
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						if ((respData.resData.length == 1) && (respData.resData[0] == 0))
						{
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
						byte11 = 9;
						int len = respData.resData.length;
						if (len > 11)
						{
							byte11 = respData.resData[11];
							byte10 = respData.resData[10];
							if (byte11 != 0) {
								byte11 = 9;
							}
						}
					}
				} while ((loopNum < maxLoopNum) && ((byte11 != 0) || (byte10 != -48)));
			} else {
				do
				{
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)8, capk)), 0, respData);

					loopNum++;

					if (r == TaskManager.TaskStartRet.SUCCESS)
					{
						if (respData.resData == null)
						{
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						if ((respData.resData.length == 1) && (respData.resData[0] == 0))
						{
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
						byte11 = 9;
						int len = respData.resData.length;
						if (len > 11)
						{
							byte11 = respData.resData[11];
							byte10 = respData.resData[10];
							if (byte11 != 0) {
								byte11 = 9;
							}
						}
					}
					if ((loopNum >= maxLoopNum) || ((byte11 == 0) && (byte10 == 96))) {
						break;
					}
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e) {}
				} while ((loopNum < maxLoopNum) && ((byte11 != 0) || (byte10 != 96)));
			}
		}
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			// These fallthrough paths send the raw 6-byte capk as hex, once, with a prefix that
			// depends on the model.
			r = sendCommand_helper("72460401" + Common.bytesToHex(capk), 0, respData);
		}
		else
		{
			r = sendCommand_helper("72468401" + Common.bytesToHex(capk), 0, respData);
		}
		int returnCode = returnACK(r, respData);

		// Applied to the reply from whichever path ran, after the status code is taken from
		// returnACK.
		convertIDG(respData, 0);

		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}
}
