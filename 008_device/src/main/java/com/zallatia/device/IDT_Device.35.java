/*
 * Sends commands to a card reader and reads back their responses, with each public method
 * following the same fixed sequence of steps. First it checks the shared readiness flags, the
 * connected device type and the connection. Then it validates its arguments and packs them into a
 * payload. The payload is wrapped by Common.grsiP2Command, hex-encoded and sent through
 * sendCommand_helper inside a retry loop bounded by maxLoopNum. After the loop, returnACK turns
 * the last send result into the return code, convertIDG processes the response, and the static
 * isCommandRunning flag is lowered before the code is stored in statusCode and returned.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

	/**
	 * Caps how many times a command is sent; with the default of 1 each do-while body runs once
	 * and no retry happens.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked together with readyForCardSwipe at the start of every public command; if either is
	 * false the method returns 29696 without touching the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so it is shared by all instances; each command raises it before waitForNotification
	 * and lowers it on the paths that return after that point.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * With this default, the device-type checks below fail until the value changes, because the
	 * FeliCa command needs a NEO2 Bluetooth or USB type and every other command needs
	 * DEVICE_VP8800; such calls return 20.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;


	/**
	 * Sends a FeliCa request-service command for the given node codes. The result code is returned
	 * and also stored in respData.statusCode, and the response bytes are left in respData.resData.
	 */
	public int felica_requestService(byte[] nodeCode, ResDataStruct respData) {
		if (respData == null)
			return 27392;

		// Checks run in a fixed order (null respData, readiness, device type, connection,
		// arguments), so when several fail, the earliest decides the code.
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return respData.statusCode;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			respData.statusCode = 20;
			return respData.statusCode;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return respData.statusCode;
		}

		// An empty or null node code list is rejected with the same code used for a null respData.
		if (nodeCode == null || nodeCode.length < 1)
		{
			respData.statusCode = 27392;
			return respData.statusCode;
		}

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)0x2C;
		byte bParam = (byte)0x41;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		// 0 when the device reports success, 9 otherwise
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		// Payload layout is a 0x02 byte, one length byte and the node codes; for a 2-byte nodeCode
		// {a, b} this gives {0x02, 0x02, a, b}.
		data = new byte[2 + nodeCode.length];
		data[0] = (byte)0x02;
		// Only the low eight bits of the length are sent.
		data[1] = (byte)(nodeCode.length & 0xFF);

		System.arraycopy(nodeCode, 0, data, 2, nodeCode.length);

		// The frame is built and hex-encoded once before the loop, so every retry resends the
		// identical text.
		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		// The loop stops once the response echoes 0x2C at index 10 and carries a zero at index 11,
		// or once loopNum reaches maxLoopNum.
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				// A successful send that produced no data ends the command at once with 21 and
				// skips returnACK and convertIDG.
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				// A response of exactly one zero byte is treated separately and returns 3.
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				// Responses of 12 bytes or fewer leave cmdStatus at 9, so the loop condition still
				// asks for another attempt if any remain.
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}

			// Only this command pauses 100 ms between attempts, and the pause is skipped after the
			// final attempt because the same condition ends the loop.
			if (((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != (byte)0x2C)))) {
				try {
					Thread.sleep(100);
				} // do nothing
				catch (InterruptedException e) {}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != (byte)0x2C)));

		// ret holds the result of the last send only, so earlier failed attempts do not affect the
		// returned code.
		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = retCode;
		return retCode;
	}

	/**
	 * Handles a buffer that holds two responses back to back and finishes processing on the second
	 * one. It returns true only when that second one was found and processed.
	 */
	private boolean checkSecondResponse(TaskManager.TaskStartRet ret, ResDataStruct respData)
	{
		if (respData == null || respData.resData == null || respData.resData.length == 0)
			return false;

		// Indices 12 and 13 hold the big-endian length of the first package, so at least 14 bytes
		// are needed to read it.
		if (respData.resData.length <= 13)
			return false;

		// parse the data length
		int nIDGLen = (int)((respData.resData[12] & 0xFF) * 256 + (respData.resData[13] & 0xFF));
		// The first package takes 16 bytes plus its data length. For example, a 40-byte buffer
		// with bytes 12 and 13 equal to 0x00 0x08 has a 24-byte first package, which leaves 16
		// bytes.
		int lenback = respData.resData.length - (16 + nIDGLen);
		// A remainder shorter than 16 bytes is not treated as a second package, and the buffer is
		// left unchanged.
		if (lenback >= 16) {
			lenback = respData.resData.length - (16 + nIDGLen);
			byte[] resDataBack = new byte[lenback];
			System.arraycopy(respData.resData, (16 + nIDGLen), resDataBack, 0, lenback);

			// update the resData to the second package
			respData.resData = resDataBack;

			// The second package goes through the same returnACK, convertIDG and flag-clearing
			// steps that end the public commands.
			int retCode = returnACK(ret, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;

			respData.statusCode = retCode;
			return true;
		}

		return false;
	}


	/**
	 * Requests an encrypted online PIN; the response is collected in a ResDataStruct created
	 * inside the method, and only the result code is returned.
	 */
	public int pin_getEncryptedOnlinePIN(int keyType, int timeout) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		// timeout must fit in one byte (0 to 255) and keyType must be 0 to 4; anything outside
		// returns 27392.
		if (timeout < 0 || timeout > 255 || keyType < 0 || keyType > 4)
		{
			return 27392;
		}

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-125;
		byte bParam = (byte)0x43;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		// The three-byte payload is timeout then keyType; the third byte keeps Java's default of
		// zero.
		data = new byte[3];
		data[0] = (byte)(timeout & 0xFF);
		data[1] = (byte)(keyType & 0xFF);

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		// Unlike the FeliCa command, retries here follow each other with no pause, and success
		// needs index 10 to equal this command's own bFunc.
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = retCode;
		return retCode;
	}

	/**
	 * Requests the card PAN, with the code flag chosen by getCSC.
	 */
	public int pin_getPAN(int getCSC, int timeout) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		// timeout is limited to 0 to 65535 so it fits the two bytes written below, and getCSC must
		// be exactly 0 or 1.
		if (timeout < 0 || timeout > 65535 || getCSC < 0 || getCSC > 1)
		{
			return 27392;
		}

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-125;
		byte bParam = (byte)0x41;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		data = new byte[4];

		// getCSC of 1 sets the third payload byte to 0x02, otherwise it stays 0; the fourth byte
		// is always 0.
		if (getCSC == 1)
			data[2] = (byte)0x02;
		else
			data[2] = (byte)0x0;

		data[0] = (byte)((timeout >> 8) & 0xFF);	// should be BE
		// For example, a timeout of 300 is sent as 0x01 0x2C.
		data[1] = (byte)(timeout & 0xFF);

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = retCode;
		return retCode;
	}


	/**
	 * Shows a credit/debit prompt with a currency symbol and an amount text, and keeps the
	 * response in the caller's respData.
	 */
	public int pin_promptCreditDebit(byte currencySymbol, String displayAmount, int timeout, ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		// The prompt timeout must be 2 to 20 and the amount text at most 50 characters; an empty
		// amount is allowed.
		if (timeout < 2 || timeout > 20 || displayAmount==null ||displayAmount.length() > 50)
		{
			return 27392;
		}

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-125;
		byte bParam = (byte)0x42;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		// The payload is three header bytes, then the amount characters, then a closing zero. For
		// "12.50" that is 9 bytes: timeout, symbol, 0, '1', '2', '.', '5', '0', 0.
		data = new byte[4+displayAmount.length()];

		int pos = 0;
		data[pos++] = (byte)(timeout & 0xFF);
		data[pos++] = currencySymbol;
		data[pos++] = 0;

		if( displayAmount.length()>0)
		{
			char[] cDisplayAmount = displayAmount.toCharArray();
			for (int i = 0; i < cDisplayAmount.length; i++)
				data[pos + i] = (byte)cDisplayAmount[i];
			pos = pos+cDisplayAmount.length;
		}
		// Writing at pos puts the terminating zero in the last slot whether or not the amount is
		// empty.
		data[pos] = 0;

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = retCode;
		return retCode;
	}

	/**
	 * Requests a certificate signing request with an empty payload and splits the processed
	 * response into six strings in respData.stringArray.
	 */
	public int ws_requestCSR(ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-123;
		byte bParam = (byte)0x00;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		data = new byte[0];

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		// six strings, each preceded by a two-byte big-endian length
		int pos = 0;
		// Parsing reads resData as convertIDG left it, and the array always gets six entries even
		// when the response is null or short.
		respData.stringArray = new String[6];
		int total = (respData.resData == null) ? 0 : respData.resData.length;
		for( int i=0; i<6; i++)
		{
			// Fewer than two bytes left for a length header gives an empty string, and the loop
			// moves on.
			if (pos + 2 > total)
			{
				respData.stringArray[i] = "";
				continue;
			}
			// For example, the bytes 00 03 'a' 'b' 'c' give len 3 and the string "abc", and pos
			// advances by 5.
			int len = (respData.resData[pos] & 0xFF) << 8 | respData.resData[pos+1]&0xFF;
			pos = pos+2;
			// A length that runs past the buffer gives an empty entry and moves pos to the end, so
			// every later entry is empty too.
			if (len > total - pos)
			{
				respData.stringArray[i] = "";
				pos = total;
			}
			else if( len>0)
			{
				char[] ch = new char[len];
				for (int j = 0; j < len; j++)
					ch[j] = (char)(respData.resData[pos + j] & 0xFF);
				pos += len;
				respData.stringArray[i] = new String(ch);
			}
			else
				respData.stringArray[i] = "";
		}

		respData.statusCode = retCode;
		return retCode;
	}

	/**
	 * Loads a named certificate into the device. Both name and dataDER must be non-empty.
	 */
	public int ws_loadSSLCert(String name, String dataDER) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if( name==null || name.length()==0 ||
				dataDER==null || dataDER.length()==0 )
			return 27392;

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-123;
		byte bParam = (byte)0x01;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		int idx=0;
		// Four extra bytes hold the two 2-byte length prefixes.
		data = new byte[4+name.length()+dataDER.length()];
		// Lengths here are written low byte first; a 2-character name gives 0x02 0x00. This is the
		// opposite byte order from the PAN timeout.
		data[idx++] = (byte)(name.length() & 0xFF);
		data[idx++] = (byte)((name.length() >> 8) & 0xFF);

		char[] ch = name.toCharArray();
		for (int i = 0; i < ch.length; i++)
			data[idx + i] = (byte)ch[i];
		idx += name.length();

		data[idx++] = (byte)(dataDER.length() & 0xFF);
		data[idx++] = (byte)((dataDER.length() >> 8) & 0xFF);

		// Characters are copied one byte each with only their low eight bits kept, so the sent
		// length equals the string's char count.
		ch = dataDER.toCharArray();
		for (int i = 0; i < ch.length; i++)
			data[idx + i] = (byte)ch[i];

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = retCode;
		return retCode;
	}


	/**
	 * Sends a name-only certificate command with parameter 0x03. The payload is just the name's
	 * characters with no length prefix.
	 */
	public int ws_revokeSSLCert(String name) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if( name==null || name.length()==0 )
			return 27392;

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-123;
		byte bParam = (byte)0x03;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		data = new byte[name.length()];

		char[] ch = name.toCharArray();
		for (int i = 0; i < ch.length; i++)
			data[i] = (byte)ch[i];

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = retCode;
		return retCode;
	}

	/**
	 * Same layout and flow as ws_revokeSSLCert, differing only in parameter 0x02.
	 */
	public int ws_deleteSSLCert(String name){
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if( name==null || name.length()==0 )
			return 27392;

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-123;
		byte bParam = (byte)0x02;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		data = new byte[name.length()];

		char[] ch = name.toCharArray();
		for (int i = 0; i < ch.length; i++)
			data[i] = (byte)ch[i];

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = retCode;
		return retCode;
	}


	/**
	 * Queries the certificate chain type with an empty payload and, on success, puts the reported
	 * value in respData.ret.
	 */
	public int ws_getCertChainType(ResDataStruct respData){
		if (respData == null)
			return 27392;

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-123;
		byte bParam = (byte)0x04;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		data = new byte[0];

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;

					// The check looks only at byte 13, the low byte of the length field that
					// checkSecondResponse reads from bytes 12 and 13. A value of 1 there means the
					// single byte at index 14 is taken as the result.
					if (notifyStatus == (byte)0x00 && nDataLen > 14 && respData.resData[13] == 1)
					{
						// respData.ret keeps its earlier value when the condition fails.
						respData.ret = respData.resData[14];
					}
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;
		respData.statusCode = retCode;
		return retCode;
	}

	/**
	 * Updates a root certificate from a name, DER data and a signature; all three must be
	 * non-empty.
	 */
	public int ws_updateRootCertificate(String name, String dataDER, String signature){
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if( name==null || name.length()==0 ||
				dataDER==null || dataDER.length()==0 ||
				signature==null || signature.length()==0)
			return 27392;

		int retCode = 21;
		byte[] data = null;
		byte bFunc = (byte)-123;
		byte bParam = (byte)0x05;
		TaskManager.TaskStartRet ret;
		int loopNum = 0;
		byte expSecondByte = (byte)0;
		byte cmdStatus = (byte)0x09;
		byte notifyStatus = (byte)0x00;

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		int idx=0;
		// Six extra bytes hold three 2-byte length prefixes, one before each field.
		data = new byte[6+name.length()+dataDER.length()+signature.length()];
		data[idx++] = (byte)(name.length() & 0xFF);
		data[idx++] = (byte)((name.length() >> 8) & 0xFF);

		char[] ch = name.toCharArray();
		for (int i = 0; i < ch.length; i++)
			data[idx + i] = (byte)ch[i];
		idx += name.length();

		data[idx++] = (byte)(dataDER.length() & 0xFF);
		data[idx++] = (byte)((dataDER.length() >> 8) & 0xFF);

		ch = dataDER.toCharArray();
		for (int i = 0; i < ch.length; i++)
			data[idx + i] = (byte)ch[i];
		idx += dataDER.length();

		// The signature length follows the same low-byte-first order as the other two prefixes.
		data[idx++] = (byte)(signature.length() & 0xFF);
		data[idx++] = (byte)((signature.length() >> 8) & 0xFF);

		ch = signature.toCharArray();
		for (int i = 0; i < ch.length; i++)
			data[idx + i] = (byte)ch[i];

		String asciiCommandata = Common.getHexStringFromBytes(Common.grsiP2Command(bFunc, bParam, data));
		do {
			ret = sendCommand_helper(asciiCommandata, 0, respData);
			loopNum++;
			if (ret == TaskManager.TaskStartRet.SUCCESS)
			{
				if (respData.resData == null) {
					isCommandRunning = false;
					retCode = 21;
					respData.statusCode = retCode;
					return retCode;
				}
				if (respData.resData.length == 1 && respData.resData[0] == '\0') {
					isCommandRunning = false;
					retCode = 3;
					respData.statusCode = retCode;
					return retCode;
				}

				cmdStatus = (byte)0x09;
				int nDataLen = respData.resData.length;
				if ( nDataLen > 11) {
					notifyStatus = respData.resData[11];
					expSecondByte = respData.resData[10];
					if (notifyStatus != (byte)0x00)
						cmdStatus = (byte)0x09;
					else
						cmdStatus = notifyStatus;
				}
			}
		} while ((loopNum < maxLoopNum) && ((cmdStatus != (byte)0x00) || (expSecondByte != bFunc)));

		retCode = returnACK(ret, respData);
		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = retCode;
		return retCode;
	}

}
