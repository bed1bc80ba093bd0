/*
 * Sends commands to a connected card reader through sendCommand_helper and turns each reply into
 * an int status code, choosing how to frame a command from the static connectedDevice type. Most
 * public methods first check the two readiness flags, the connection and the device type, and
 * return a code early when one fails. They then set isCommandRunning, usually call
 * waitForNotification, send, clear the flag and map the outcome with returnACK, and some also
 * reshape the reply with convertIDG. Commands wrapped by Common.grsiP2Command are resent up to
 * maxLoopNum times until reply byte 10 echoes the command byte and byte 11 is zero.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import java.util.Locale;

public class IDT_Device {

	/**
	 * Delegates with a timeout of 0, which is passed unchanged to sendCommand_helper on every
	 * branch except the two that use a fixed timeout of 18.
	 */
	public int device_sendDataCommand(String _cmd, boolean calcLRC, String _data, ResDataStruct respData)
	{
		return device_sendDataCommand(_cmd, calcLRC, _data, respData, 0);
	}

	/**
	 * When respData is null the code is returned without being stored; every other early exit also
	 * writes the code into respData.statusCode so callers can read it from either place.
	 */
	public int device_sendDataCommand(String _cmd, boolean calcLRC, String _data, ResDataStruct respData, int timeout)
	{

		if (respData == null)
		{
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if (device_isConnected() == false)
		{
			respData.statusCode = 1;
			return 1;
		}

		// The limit of 4096 - 32 = 4064 applies to hex characters, so a command or data string can
		// be at most 2032 bytes.
		if(_cmd == null || _cmd.length() > 4096 - 32)
		{
			respData.statusCode = 27392;
			return 27392;
		}

		if (_data != null && _data.length() > 4096 - 32)
		{
			respData.statusCode = 27392;
			return 27392;
		}

		// From here on, every return path clears isCommandRunning, including the early exits for a
		// null reply, a single 0x00 reply and a bad frame.
		isCommandRunning = true;

		waitForNotification();

		// In the wrapped branch only bytesCmd[0] and bytesCmd[1] are used, as command and
		// subcommand, and _data supplies the payload.
		byte[] bytesCmd = Common.hexStringToByteArray(_cmd);

		TaskStartRet retValue;

		//VP3300 command
		boolean isNewAudio = ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM));
		// Retry loop: with maxLoopNum = 1 there is exactly one send; with 3 and a reply whose byte
		// 11 is nonzero, the command is sent up to three times with a 100 ms pause between
		// attempts but none after the last.
		if(isNewAudio)
		{
			int cmd2,ret=9;
			byte[] bytesData = new byte[0];
			if(_data != null && _data.length() > 0)
				bytesData = Common.hexStringToByteArray(_data);
			int loopNum = 0;
			cmd2=0;
			do{
				retValue = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(bytesCmd[0], bytesCmd[1], bytesData)), timeout, respData);
				loopNum++;
				if(retValue == TaskStartRet.SUCCESS){
					// A null reply returns 21 and a one-byte 0x00 reply returns 3, without
					// retrying.
					if(respData.resData == null)
					{
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}

					if (respData.resData.length == 1 && respData.resData[0] == 0x00)
					{
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}

					// ret is reset to 9 on each successful send, so a reply of 11 bytes or fewer
					// counts as a failure and triggers another attempt; any nonzero status byte is
					// collapsed to 9.
					ret = 9;
					int len = respData.resData.length;
					if(len > 11)
					{
						ret = respData.resData[11];
						cmd2 = respData.resData[10];
						if(ret != 0)
							ret = 9;
					}
				}
				// Uses the same test as the loop condition so the pause happens only when another
				// attempt follows. Both sides are signed bytes widened to int, so a command byte
				// 0xC7 compares as -57 on each side.
				if(loopNum < maxLoopNum && (ret != 0 || cmd2 != bytesCmd[0]))
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}while(loopNum < maxLoopNum && (ret != 0 || cmd2 != bytesCmd[0]));
		}else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			retValue = sendCommand_helper(_cmd, timeout, respData);
		}else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB){
			// These two types ignore the caller's timeout and always use 18.
			retValue = sendCommand_helper(_cmd, 18, respData);
		}else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG){
			// The LRC from Common.getLRC is appended to the hex text before sending; without
			// calcLRC the string goes out as given.
			if(calcLRC)
			{
				String lrc = Common.getLRC(_cmd);
				_cmd += lrc;
			}
			retValue = sendCommand_helper(_cmd, timeout, respData);
		}else {
			String command = _cmd;
			// With calcLRC false, _cmd must be a full frame whose first byte is 0x02 and last is
			// 0x03. The first three and last three bytes are dropped: a 10-byte frame keeps
			// indexes 3 through 6. With calcLRC true, _cmd is sent unchanged.
			if(!calcLRC)
			{
				if (bytesCmd[0] != 0x02 || bytesCmd[bytesCmd.length-1] != 0x03) {
					isCommandRunning = false;
					respData.statusCode = 27136;
					return 27136;
				}

				byte[] bytesCmdNoLRC = new byte[bytesCmd.length-6];
				System.arraycopy(bytesCmd, 3,bytesCmdNoLRC, 0, bytesCmd.length-6);
				command = Common.base16Encode(bytesCmdNoLRC);
			}

			retValue = sendCommand_helper(command, timeout, respData);
		}

		// returnACK combines the transport result with the reply; convertIDG is skipped for the
		// two types that use the fixed timeout.
		int returnCode = returnACK(retValue, respData);
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			convertIDG(respData, 0);
		}
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Only two device types are accepted, and here the type is checked before the connection. The
	 * reply's ASCII bytes are copied into batteryInfo as a dotted string.
	 */
	public int device_getBatteryVoltage(StringBuilder batteryInfo)
	{
		if (batteryInfo == null)
		{
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) {
			return 20;
		}

		if (device_isConnected() == false)
		{
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskStartRet retValue;

		retValue = sendCommand_helper("784605", 0, respData);

		if (retValue != TaskStartRet.SUCCESS)
		{
			return returnResult(retValue);
		}
		else if(respData.resData == null)
		{
			return 21;
		}
		else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
		{
			return 3;
		}

		// checkACK decides the path: 0x01 parses the reply, 0x00 returns the error code taken from
		// the reply, and anything else returns 9.
		int check = Common.Response.checkACK(respData.resData);

		if (0x01 == check)
		{
			byte buff[] = respData.resData;
			int len = respData.resData.length;

			String ver = new String();

			String temp;
			// Copying starts at byte 5 when byte 4 is 0x30, otherwise at byte 4, and stops three
			// bytes before the end; a "." follows byte 5 either way. Example, len 10: bytes 4..6 =
			// '4','1','2' give "41.2"; with byte 4 = '0' and bytes 5..6 = '4','1' the result is
			// "4.1".
			if (buff[4] == 0x30)
			{
				for (int i = 5; i < len - 3; i++) {
					temp = String.format(Locale.US, "%c", buff[i]);
					ver += temp;
					if (i == 5) {
						ver += ".";
					}
				}
			}
			else
			{
				for (int i = 4; i < len - 3; i++) {
					temp = String.format(Locale.US, "%c", buff[i]);
					ver += temp;
					if (i == 5) {
						ver += ".";
					}
				}
			}
			batteryInfo.append(ver);
			return 0;

		} else if (0x00 == check)
		{
			return Common.Response.ErrorCode(respData.resData);
		} else
		{
			return 9;
		}
	}


	/**
	 * Allowed when an ICC device is selected and the type is not in the listed set, or whenever
	 * _isTTK is set. When _isTTK is set but the type is not one of the two named below, the fixed
	 * hex command is sent instead.
	 */
	public int device_rebootDevice(){
		if (!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}

		if (device_isConnected() == false)
		{
			return 1;
		}

		if (!((isICCDeviceSelected() &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
		) || _isTTK))
				return 20;

		isCommandRunning = true;

		waitForNotification();
		ResDataStruct respData = new ResDataStruct();
		TaskStartRet retValue;
		int ret = 9;
		int cmd = 0;
		int loopNum = 0;
		if (_isTTK && (((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)))) {
			do{
				retValue  = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)(0x77), (byte)(0x05), new byte[0])) , 0, respData);
				loopNum++;
				// A null reply counts as length 0, so ret and cmd keep their earlier values and
				// the loop tries again. Unlike device_sendDataCommand, a nonzero status byte is
				// kept as is.
				int len = respData.resData == null ? 0 : respData.resData.length;
				if(len > 11)
				{
					cmd = respData.resData[10];
					ret = respData.resData[11];

				}
				if(loopNum < maxLoopNum && (ret != 0 || cmd != (byte)(0x77)))
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}while(loopNum < maxLoopNum && (ret != 0 || cmd != (byte)(0x77)));
		} else {
			retValue = sendCommand_helper("784649", 0,
					respData);
		}

		isCommandRunning = false;

		return returnACK(retValue, respData);
	}

	/**
	 * Sends the caller's hex unchanged apart from spaces, only for ICC-selected devices outside
	 * the listed set; all others get 20. The 4096 limit is checked before spaces are removed, so
	 * spaces count toward it.
	 */
	public int device_sendCommandDirectIO(String hexCommand, ResDataStruct respData)
	{
		if (respData == null)
		{
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if (device_isConnected() == false)
		{
			respData.statusCode = 1;
			return 1;
		}

		if(hexCommand == null || hexCommand.length() > 4096)
		{
			respData.statusCode = 27392;
			return 27392;
		}

		if (isICCDeviceSelected() &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
		{
			isCommandRunning = true;

			waitForNotification();

			// replaceAll treats its first argument as a regex; a single space removes only space
			// characters, not tabs or line breaks.
			hexCommand = hexCommand.replaceAll(" ", "");

			TaskStartRet retValue;

			retValue = sendCommand_helper(hexCommand, 0, respData);

			isCommandRunning = false;

			int returnCode = returnACK(retValue, respData);
			respData.statusCode = returnCode;
			return returnCode;
		}

		respData.statusCode = 20;
		return 20;
	}

	/**
	 * Only two device types are accepted. On success, byte 4 of the reply, read after convertIDG
	 * has run, is stored in respData.encryptionOption.
	 */
	public int config_getEncryptionControl(ResDataStruct respData){
		if (respData == null)
		{
			return 27392;
		}

		if (!(readyForNextCommand && readyForCardSwipe))
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)){
			respData.statusCode = 20;
			return 20;
		}

		if (device_isConnected() == false)
		{
			respData.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;

		waitForNotification();
		int retValue;
		TaskStartRet taskStartRet;
		taskStartRet = sendCommand_helper("78520107", 0, respData);
		retValue = returnACK(taskStartRet, respData);
		convertIDG(respData, 0);
		if (retValue == 0)
		{
			respData.encryptionOption = respData.resData[4];
		}
		isCommandRunning = false;


		respData.statusCode = retValue;
		return retValue;
	}

	/**
	 * The byte is formatted as two uppercase hex digits and wrapped between a fixed prefix and
	 * "00"; for a Byte, %02X prints negative values as unsigned, so (byte)0x80 gives "80".
	 */
	public int config_setEncryptionControl(byte Encryption){
		if (!(readyForNextCommand && readyForCardSwipe))
		{
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)){
			return 20;
		}

		if (device_isConnected() == false)
		{
			return 1;
		}

		isCommandRunning = true;

		waitForNotification();
		ResDataStruct respData = new ResDataStruct();
		TaskStartRet taskStartRet;
		String cmdString;
		cmdString = "7853010702" + String.format(Locale.US, "%02X",Encryption) + "00";

		taskStartRet = sendCommand_helper(cmdString, 0, respData);
		isCommandRunning = false;
		return returnACK(taskStartRet, respData);
	}

	/**
	 * Builds the same command as the byte overload from two flags: msr sets bit 0 and icc sets bit
	 * 1, so both true gives 0x03 and the string "78530107020300".
	 */
	public int config_setEncryptionControl(boolean msr, boolean icc){
		if (!(readyForNextCommand && readyForCardSwipe))
		{
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
			){
			return 20;
		}

		if (device_isConnected() == false)
		{
			return 1;
		}

		isCommandRunning = true;

		waitForNotification();

		byte Encryption = 0x00;
		if(msr){
			Encryption |= 0x01;
		}
		if(icc){
			Encryption |= 0x02;
		}
		ResDataStruct respData = new ResDataStruct();
		TaskStartRet taskStartRet;
		String cmdString;
		cmdString = "7853010702" + String.format(Locale.US, "%02X",Encryption) + "00";

		taskStartRet = sendCommand_helper(cmdString, 0, respData);
		isCommandRunning = false;
		return returnACK(taskStartRet, respData);
	}

	/**
	 * Packs the index into one byte and the frequency and duration into two big-endian bytes each,
	 * so bits above 0xFFFF are lost. Example: index 1, frequency 2000 (0x07D0), duration 500
	 * (0x01F4) send "7846040107D001F4".
	 */
	public int config_beepersControl(int beeperIndex, int frequency, int duration)
	{
		if (!(readyForNextCommand && readyForCardSwipe))
		{
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			return 20;
		}

		if (device_isConnected() == false)
		{
			return 1;
		}

		isCommandRunning = true;

		waitForNotification();
		ResDataStruct respData = new ResDataStruct();
		byte[] bepperControl = new byte[5];
		bepperControl[0] = (byte)beeperIndex;
		bepperControl[1] = (byte)(frequency >> 8);
		bepperControl[2] = (byte)(frequency & 0xFF);
		bepperControl[3] = (byte)(duration >> 8);
		bepperControl[4] = (byte)(duration & 0xFF);
		String bc = Common.getHexStringFromBytes(bepperControl);
		TaskStartRet taskStartRet = sendCommand_helper("784604" + bc, 0, respData);
		isCommandRunning = false;
		return returnACK(taskStartRet, respData);
	}
	
	/**
	 * Accepted only for one device type; the reply is reshaped by convertIDG and returned in
	 * respData together with the status code.
	 */
	public int config_getBeeperControl(ResDataStruct respData)
	{
		if (respData == null)
		{
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
		{
			respData.statusCode = 20;
			return 20;
		}

		if (device_isConnected() == false)
		{
			respData.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;

		waitForNotification();
		TaskStartRet taskStartRet;
		taskStartRet = sendCommand_helper("78520112", 0, respData);
		int returnCode = returnACK(taskStartRet, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;

		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Requires exactly 256 bytes of key data and a 32-byte hash, sent together as one 288-byte
	 * payload. This method neither calls waitForNotification nor pauses between retries.
	 */
	public int config_setLongTermPrivateKey(byte[] encryptedKeyData, byte[] plainDataHash)
	{
		if (!(readyForNextCommand && readyForCardSwipe))
		{
			return 29696;
		}
		if (!device_isConnected())
		{
			return 1;
		}
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000))
		{
			return 20;
		}

		// A null array or a wrong length returns 27392, and nothing has been sent at that point.
		if (encryptedKeyData == null || plainDataHash == null || encryptedKeyData.length != 256 || plainDataHash.length != 32)
		{
			return 27392;
		}

		isCommandRunning = true;

		ResDataStruct respData = new ResDataStruct();
		byte []data = new byte[256+32];
		System.arraycopy(encryptedKeyData, 0, data, 0, 256);
		System.arraycopy(plainDataHash, 0, data, 256, 32);
		int ret=9,cmd2;
		int loopNum = 0;
		cmd2=0;
		TaskStartRet retValue;
		do{
			retValue = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)(0xC7), (byte)(0x62), data)), 0, respData);
			loopNum++;
			int len = respData.resData == null ? 0 : respData.resData.length;
			if(len > 11)
			{
				ret = respData.resData[11];
				cmd2 = respData.resData[10];
			}
		}while(loopNum < maxLoopNum && (ret != 0 || cmd2 != (byte)(0xC7)));
		isCommandRunning = false;

		int returnCode = returnACK(retValue, respData);
		return returnCode;
	}

	/**
	 * Builds four entries tagged 9F60 to 9F63, each with a one-byte length followed by the ASCII
	 * text as hex. Lengths are String.length() counts capped at 255 to fit that byte; for example
	 * URL "ab" encodes as "9F60026162".
	 */
	public int config_setBLEParameters(String URL, String UID, String NameSpaceID, String InstanceID)
	{
		if (!(readyForNextCommand && readyForCardSwipe))
		{
			return 29696;
		}
		if (!device_isConnected())
		{
			return 1;
		}
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000))
		{
			return 20;
		}

		int lenURL = 0;
		int lenUID = 0;
		int lenNameSpaceID = 0;
		int lenInstanceID = 0;
		// A null argument gets length 0, so its entry carries a zero length byte.
		lenURL = (URL == null) ? 0 : URL.length();
		lenUID = (UID == null) ? 0 : UID.length();
		lenNameSpaceID = (NameSpaceID == null) ? 0 : NameSpaceID.length();
		lenInstanceID = (InstanceID == null) ? 0 : InstanceID.length();
		if(lenURL > 0xFF || lenUID > 0xFF || lenNameSpaceID > 0xFF || lenInstanceID > 0xFF)
			return 27392;
		String cmdDataStr = "";
		byte tmp[] = new byte[1];
		cmdDataStr += "9F60";
		tmp[0] = (byte)lenURL;
		cmdDataStr += Common.base16Encode(tmp);
		cmdDataStr += Common.asciiToHex(URL);
		cmdDataStr += "9F61";
		tmp[0] = (byte)lenUID;
		cmdDataStr += Common.base16Encode(tmp);
		cmdDataStr += Common.asciiToHex(UID);
		cmdDataStr += "9F62";
		tmp[0] = (byte)lenNameSpaceID;
		cmdDataStr += Common.base16Encode(tmp);
		cmdDataStr += Common.asciiToHex(NameSpaceID);
		cmdDataStr += "9F63";
		tmp[0] = (byte)lenInstanceID;
		cmdDataStr += Common.base16Encode(tmp);
		cmdDataStr += Common.asciiToHex(InstanceID);

		byte []data = Common.getByteArray(cmdDataStr);

		isCommandRunning = true;

		int ret=9,cmd2;
		ResDataStruct respData = new ResDataStruct();

		int loopNum = 0;
		cmd2=0;
		TaskStartRet retValue;
		do{
			retValue = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)(0xC7), (byte)(0x61), data)), 0, respData);
			loopNum++;
			int len = respData.resData == null ? 0 : respData.resData.length;
			if(len > 11)
			{
				ret = respData.resData[11];
				cmd2 = respData.resData[10];
			}
		}while(loopNum < maxLoopNum && (ret != 0 || cmd2 != (byte)(0xC7)));

		isCommandRunning = false;

		// Only the result and reply of the last attempt reach returnACK.
		int returnCode = returnACK(retValue, respData);
		return returnCode;
	}

    /**
     * Looks up the description text for a status code returned by the methods above.
     */
    public String device_getResponseCodeString(int errorCode)
    {
        return ErrorCodeInfo.getErrorCodeDescription(errorCode);
    }
	/**
	 * Shared by every instance and every retry loop. Because the loops are do-while, a value of 0
	 * still allows one attempt, just as 1 does.
	 */
	public static int maxLoopNum = 1;
	private boolean readyForNextCommand = true;

	/**
	 * Static, so one flag covers all instances; it is set before each send and cleared before
	 * returning.
	 */
	public static boolean isCommandRunning = false;/** Indicates if there's a currently queued command running */
	public static boolean readyForCardSwipe = true;/** Indicates the device is ready for a card swipe */
	/**
	 * Static and shared across instances; it selects the framing branch in device_sendDataCommand
	 * and the device-type checks in every method. The default type takes the branch that appends
	 * an LRC when calcLRC is set.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Checked only by device_rebootDevice, where it both permits the reboot and, for two types,
	 * selects the wrapped retry command.
	 */
	public static boolean _isTTK = false;
	@SuppressWarnings("unused")
	private static boolean wasReadRecord = false;
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	private static int cdolLen = -1;
	private static int cdolPos = -1;
}
