/*
 * Builds hex command strings for a card reader's magnetic-stripe settings, its swipe-with-display
 * start and two raw P2 commands, sends each through sendCommand_helper, and turns the outcome into
 * an int status through returnACK. Every public method first returns 29696 when
 * readyForNextCommand is false and 1 when device_isConnected() fails; all but the display swipe
 * then return 20 unless connectedDevice is an allowed type. Each send sets the static
 * isCommandRunning, calls waitForNotification(), sends, then clears the flag, except that a
 * successful display swipe leaves it set. Getters fill a caller-supplied ResDataStruct, store the
 * status in statusCode, run convertIDG and copy one byte out of resData.
 */
package com.zallatia.device;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	/**
	 * Reset to false by activateTransaction() once msr_transaction() has been called.
	 */
	private boolean activateTransaction = false;
	/**
	 * Static, so it is shared by every instance; the retry loops in pollOnDemand and burstModeOff
	 * return 0 before any send while it is true.
	 */
	private static boolean cancelTransaction = false;
	/**
	 * Checked before anything else in every public method; while false they return 29696 without
	 * touching the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Public and static, so the flag is shared by all instances; it is set before
	 * waitForNotification() and cleared after the reply on each path except a successful display
	 * swipe.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * The starting type, UNIMAG, fails every AUGUSTA/UNIPAY check below, so those methods return
	 * 20 until this holds one of the allowed types.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Sends the three display lines and, if the reader returns status 0, schedules the swipe start
	 * on the handler; the return value is only the status of the display command, not of the
	 * swipe.
	 */
	public int msr_startMSRSwipeWithDisplay(String line1, String line2, String line3)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}

		// Null lines become empty so the concatenation below never writes the text "null" into the
		// message.
		if(null == line1)
		{
			line1 = "";
		}
		if(null == line2)
		{
			line2 = "";
		}
		if(null == line3)
		{
			line3 = "";
		}
		/******************* check line length ******************/
		// All lines have to end with a FS
		char FS = 28;
		String sendmsg = line1 + FS + line2 + FS + line3 + FS;
		// Three separators are always appended, so the length is at least 3; it is below 4 only
		// when all three lines are empty, and that case is rejected with 27392.
		if(sendmsg.length() < 4)
		{
			return 27392;
		}
		// Line limits are 12, 16 and 16 characters; a 13-character first line returns 27392 before
		// anything is sent.
		if(line1.length() > 12)
		{
			return 27392;
		}
		if(line2.length() > 16)
		{
			return 27392;
		}
		if(line3.length() > 16)
		{
			return 27392;
		}
		int returnACK = 0;
		ResDataStruct respData = new ResDataStruct();
		// The flag is set before waiting and sending so that other code polling isCommandRunning
		// sees the command as busy for the whole exchange.
		isCommandRunning = true;
		waitForNotification();
		String header = "7346E130";
		// The length is the character count of sendmsg, separators included, written as two hex
		// digits. For example, "HELLO" with two empty lines is 8 characters and gives
		// "08".
		String data = header + String.format("%02X", sendmsg.length()) + Common.asciiToHex(sendmsg);
		var r = sendCommand_helper(data, 0, respData);
		returnACK = returnACK(r, respData);
		// Start MSR
		if(returnACK == 0)
		{
			// On success the flag is deliberately left true, because the swipe started by the
			// posted runnable continues the command; only the failure branch clears it.
			handler.post(runnableStartMSRSwipe);
		}else{
			isCommandRunning = false;
		}
		return returnACK;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * the swipe start runs on that thread after this method has returned.
	 */
	private Handler handler = new Handler();
	private Runnable runnableStartMSRSwipe = new Runnable() {
		public void run() {
			_msr_startSwipeCard();
		}
	};

	/********************* Set / Get Settings ********************************/
	public int msr_setExpirationMask(boolean bValue)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		// Only AUGUSTA and UNIPAY readers accept this setting; any other type returns 20 without
		// sending.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;

			String bValueString = "30";
			// false sends the byte 31 and true sends 30, appended after the fixed prefix as the
			// single value byte.
			if(bValue == false)
			{
				bValueString = "31";
			}else{
				bValueString = "30";
			}

			ResDataStruct respData = new ResDataStruct();
			isCommandRunning = true;
			waitForNotification();
			var ret = sendCommand_helper("7353015001"+ bValueString, 0, respData);
			isCommandRunning = false;
			returnACK = returnACK(ret, respData);

			return returnACK;
		}else
		{
			return 20;
		}
	}

	/**
	 * Reads the setting into the caller's respData: statusCode is set before convertIDG so the
	 * converted structure carries the status, and settingValue is filled only when that status is
	 * 0.
	 */
	public int msr_getExpirationMask(ResDataStruct respData) {
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;
			isCommandRunning = true;
			waitForNotification();
			String sendmsg;
			sendmsg = "73520150";
			var ret = sendCommand_helper(sendmsg, 0, respData);
			returnACK = returnACK(ret, respData);
			respData.statusCode = returnACK; //setting status
			convertIDG(respData, 0);
			if(returnACK == 0)
			{
				// The value byte sits at index 4 of resData after conversion; on a non-zero status
				// settingValue keeps whatever it held before.
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			return returnACK;
		}else
		{
			return 20;
		}
	}

	// byte (0-0xFF)
	public int msr_setClearPANID(byte setting)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;

			isCommandRunning = true;
			waitForNotification();

			// Clear PAN ID
			String strSetting = String.format("%02X", setting);
			String strCode = "7353014901";
			String sendmsg;
			sendmsg = strCode + strSetting;

			ResDataStruct respData = new ResDataStruct();
			var ret = sendCommand_helper(sendmsg, 0, respData);
			isCommandRunning = false;
			returnACK = returnACK(ret, respData);

			return returnACK;
		}else{
			return 20;
		}
	}

	// byte 0-255
	public int msr_getClearPANID(ResDataStruct respData)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;

			isCommandRunning = true;
			waitForNotification();

			// Get clear PAN ID
			String sendmsg = "73520149";

			var ret = sendCommand_helper(sendmsg, 0, respData);
			returnACK = returnACK(ret, respData);
			respData.statusCode = returnACK; //setting status
			convertIDG(respData, 0);
			if(returnACK == 0)
			{
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			return returnACK;
		}else{
			return 20;
		}
	}

	public int msr_setSwipeForcedEncryptionOption(boolean track1Option, boolean track2Option, boolean track3Option, boolean emptyCardOption)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;
			isCommandRunning = true;
			waitForNotification();
			String sendmsg;
			sendmsg = "7353018401";
			ResDataStruct respData = new ResDataStruct();
			// One bit per option: track 1, track 2, track 3, empty card
			byte optionTrack = 0;
			// Compound assignment narrows the sum back to byte; for example track 1 and track 3
			// enabled give 0x01 + 0x04 = 0x05, sent as "05".
			optionTrack +=  track1Option ? (byte)0x01: 0;
			optionTrack +=  track2Option ? (byte)0x02: 0;
			optionTrack +=  track3Option ? (byte)0x04: 0;
			optionTrack +=  emptyCardOption ? (byte)0x08: 0;

			String strSetting = String.format("%02X", optionTrack);
			sendmsg += strSetting;

			var ret = sendCommand_helper(sendmsg, 0, respData);
			isCommandRunning = false;
			returnACK = returnACK(ret, respData);

			return returnACK;
		}else{
			return 20;
		}
	}

	/**
	 * Same read sequence as the other getters, but the byte at index 4 goes into encryptionOption
	 * rather than settingValue.
	 */
	public int msr_getSwipeForcedEncryptionOption(ResDataStruct respData) {
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;
			isCommandRunning = true;
			waitForNotification();
			String sendmsg = "73520184";
			var ret = sendCommand_helper(sendmsg, 0, respData);
			returnACK = returnACK(ret, respData);
			respData.statusCode = returnACK; // setting status
			convertIDG(respData, 0);
			if(returnACK == 0)
			{
				respData.encryptionOption = respData.resData[4];
			}
			isCommandRunning = false;
			return returnACK;
		}else{
			return 20;
		}
	}

	// Set Swipe Mask Option
	public int msr_setSwipeMaskOption(boolean track1Option, boolean track2Option, boolean track3Option)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;

			isCommandRunning = true;
			waitForNotification();
			String sendmsg;
			sendmsg = "7353018601";
			ResDataStruct respData = new ResDataStruct();
			byte optionTrack = 0;
			// Three bits only, so the value ranges 0 to 7; for example all three tracks give 0x07,
			// sent as "07".
			optionTrack +=  track1Option ? (byte)0x01: 0;
			optionTrack +=  track2Option ? (byte)0x02: 0;
			optionTrack +=  track3Option ? (byte)0x04: 0;

			String strSetting = String.format("%02X", optionTrack);
			sendmsg += strSetting;

			var ret = sendCommand_helper(sendmsg, 0, respData);

			isCommandRunning = false;
			returnACK = returnACK(ret, respData);

			return returnACK;
		}else{
			return 20;
		}
	}

	// byte 0-7
	public int msr_getSwipeMaskOption(ResDataStruct respData)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;
			isCommandRunning = true;
			waitForNotification();
			String sendmsg = "73520186";

			var ret = sendCommand_helper(sendmsg, 0, respData);
			returnACK = returnACK(ret, respData);

			respData.statusCode = returnACK; // setting status
			convertIDG(respData, 0);
			if(returnACK == 0)
			{
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			return returnACK;
		}else{
			return 20;
		}
	}

	/**
	 * Generic multi-byte write: the setting index follows the fixed prefix, then a data length, a
	 * list length and the value bytes in hex.
	 */
	public int msr_setSetting(byte setting, byte[] value)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
		   && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
		  )
		{
			return 20;
		}

		int returnACK = 0;
		// A null or empty array returns 27392 before the busy flag is set, so nothing is sent and
		// no state changes.
		if(value == null || value.length == 0) {
			return 27392;
		}
		else {

			isCommandRunning = true;
			waitForNotification();

			String strSetting = String.format("%02X", setting);
			String strCode1 = "735301";
			String sendmsg;
			// data length (list length byte plus list), then list length
			sendmsg = strCode1 + strSetting + String.format("%02X", value.length + 1) + String.format("%02X", value.length);
			// For example setting 0x4C with value {0x41, 0x42} builds "7353014C" + "03" + "02" +
			// "4142".
			sendmsg += Common.getHexStringFromBytes(value);
			ResDataStruct respData = new ResDataStruct();
			var r = sendCommand_helper(sendmsg, 0, respData);
			isCommandRunning = false;
			returnACK = returnACK(r, respData);
			return returnACK;
		}
	}

	/**
	 * Single-byte write: the list length is fixed at 01, so setting 0x4C with value 0x31 gives
	 * "7353014C0131", the same string that msr_setSwipeEncryption(1) builds.
	 */
	public int msr_setSetting(byte setting, byte value)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
		   && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
		   )
		{
			return 20;
		}

		int returnACK = 0;
		isCommandRunning = true;
		waitForNotification();

		String strSetting = String.format("%02X", setting);
		String strCode1 = "735301";
		String strCode2 = "01";
		String strListValue = String.format("%02X", value);
		String sendmsg;

		sendmsg = strCode1 + strSetting + strCode2 + strListValue;

		ResDataStruct respData = new ResDataStruct();
		var r = sendCommand_helper(sendmsg, 0, respData);
		isCommandRunning = false;
		returnACK = returnACK(r, respData);
		return returnACK;
	}

	/**
	 * Read counterpart of msr_setSetting: the prefix ends in 52 rather than 53 and only the
	 * setting index follows it.
	 */
	public int msr_getSetting(byte setting, ResDataStruct respData)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
		   && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
		   )
		{
			return 20;
		}

		int returnACK = 0;
		isCommandRunning = true;
		waitForNotification();

		String strSetting = String.format("%02X", setting);
		String strCode1 = "735201";
		String sendmsg = strCode1 + strSetting;
		var ret = sendCommand_helper(sendmsg, 0, respData);
		returnACK = returnACK(ret, respData);

		respData.statusCode = returnACK; //setting status
		convertIDG(respData, 0);
		if(returnACK == 0)
		{
			// Only one byte is copied out, so a setting written with the array overload is not
			// reassembled here; the caller has to read resData directly.
			respData.settingValue = respData.resData[4];
		}
		isCommandRunning = false;
		return returnACK;
	}


	public int msr_setSwipeEncryption(byte mode)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;
			isCommandRunning = true;
			waitForNotification();

			String strCode1 = "7353014C"; // index
			String strCode2 = "01";
			String strListValue;
			String sendmsg;

			// The mode is sent as an ASCII digit
			strListValue = String.format("%02X", (byte)('0' + mode));
			sendmsg = strCode1 + strCode2 + strListValue;

			ResDataStruct respData = new ResDataStruct();

			var r = sendCommand_helper(sendmsg, 0, respData);
			isCommandRunning = false;
			returnACK = returnACK(r, respData);

			return returnACK;
		}else
		{
			return 20;
		}
	}

	/**
	 * Reads index 4C back into settingValue; with the encoding above, mode 1 would return the byte
	 * 0x31, not 1.
	 */
	public int msr_getSwipeEncryption(ResDataStruct respData)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;
			isCommandRunning = true;
			waitForNotification();
			String sendmsg;
			sendmsg = "7352014C";
			var ret = sendCommand_helper(sendmsg, 0, respData);
			returnACK = returnACK(ret, respData);
			respData.statusCode = returnACK; // setting status
			convertIDG(respData, 0);
			if(returnACK == 0)
			{
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			return returnACK;
		}else
		{
			return 20;
		}
	}


	// Enable Buffer Mode
	public int msr_enableBufferMode(boolean bValue, boolean isTerminateOnFailure)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			return 20;
		}
		int returnACK = 0;
		isCommandRunning = true;
		waitForNotification();

		String sendmsg;
		String strSetting1 = "7353011A"; // Buffer mode index
		String strSetting2 = "01";
		ResDataStruct respData = new ResDataStruct();
		if(bValue)
		{
			if(isTerminateOnFailure)
			{
				String strSetting3 = "33";
				sendmsg = strSetting1 + strSetting2 + strSetting3;
				var r = sendCommand_helper(sendmsg, 0, respData);
				isCommandRunning = false;
				returnACK = returnACK(r, respData);
			}else{
				String strSetting3 = "32";
				sendmsg = strSetting1 + strSetting2 + strSetting3;
				var r = sendCommand_helper(sendmsg, 0, respData);
				isCommandRunning = false;
				returnACK = returnACK(r, respData);
			}
		}else
		{
			// A false bValue sends no command and returns 27136, clearing the flag that was set
			// before the branch.
			isCommandRunning = false;
			returnACK = 27136;
		}

		return returnACK;
	}
	/**
	 * Writes 30 to the same index 1A that msr_enableBufferMode writes.
	 */
	public int msr_disable()
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			return 20;
		}
		int returnACK = 0;
		isCommandRunning = true;
		waitForNotification();

		String sendmsg;
		String strSetting1 = "7353011A"; // Buffer mode index
		String strSetting2 = "01";
		String strSetting3 = "30";
		ResDataStruct respData = new ResDataStruct();
		sendmsg = strSetting1 + strSetting2 + strSetting3;
		var r = sendCommand_helper(sendmsg, 0, respData);
		isCommandRunning = false;
		returnACK = returnACK(r, respData);

		return returnACK;
	}

	/**
	 * AUGUSTA only; the list bytes are sent as given, framed by a two-byte length and a trailing
	 * "0000".
	 */
	public int msr_setWhiteList(byte[] value)
	{
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		// Only null is rejected; an empty array is sent with length "0000".
		if (value == null) {
			return 27392;
		}

		int returnACK = 0;
		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		// List length, low byte first
		String strSetting1 = "78464D03";
		// For example a 300-byte list (0x012C) gives "2C01"; lengths above 65535 lose their upper
		// bits in the cast.
		String strLengthOfList = String.format("%02X", (byte)(value.length & 0xff)) + String.format("%02X", (byte)(value.length >> 8));
		String sendmsg = strSetting1 + strLengthOfList + Common.getHexStringFromBytes(value) + "0000";

		var ret = sendCommand_helper(sendmsg, 0, respData);
        isCommandRunning = false;
        returnACK = returnACK(ret, respData);

        return returnACK;
	}

	/**
	 * Allowed on AUGUSTA and UNIPAY, although msr_setWhiteList accepts only AUGUSTA; nothing is
	 * extracted, so the caller reads the converted respData itself.
	 */
	public int msr_RetrieveWhiteList(ResDataStruct respData)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			int returnACK = 0;
			isCommandRunning = true;
			waitForNotification();
			String sendmsg = "78464D01";
			var ret = sendCommand_helper(sendmsg, 0, respData);
			returnACK = returnACK(ret, respData);
			respData.statusCode = returnACK; // setting status
			convertIDG(respData, 0);
			isCommandRunning = false;
			return returnACK;
		}else{
			return 20;
		}
	}

	/**
	 * Reads index 1A, the one written by msr_enableBufferMode and msr_disable, and copies byte 4
	 * into functionStatus when the status is 0.
	 */
	public int msr_getFunctionStatus(ResDataStruct data)
	{
		if(!readyForNextCommand)
		{
			return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			return 20;
		}
		int returnACK = 0;
		isCommandRunning = true;
		waitForNotification();
		String header = "7352011A";
		String sendmsg = header;
		var r = sendCommand_helper(sendmsg, 0, data);
		returnACK = returnACK(r, data);
		data.statusCode = returnACK; //setting status
		convertIDG(data, 0);
		if(returnACK == 0)
		{
			data.functionStatus = data.resData[4];
		}
		isCommandRunning = false;
		return returnACK;
	}

	/********************** END *****************************************************/

	private int cardSwipeErrorCode = 0;

	/**
	 * Returns 0 whenever the device is connected, regardless of what msr_transaction() does; when
	 * disconnected it clears the busy flag and returns 1 without calling it.
	 */
	private int activateTransaction() {
		if (!device_isConnected())
		{
			isCommandRunning = false;
			return 1;
		}
		_ignorePing = true;

		msr_transaction();
		activateTransaction = false;
		return 0;
	}

	/**
	 * Static and shared by all instances; activateTransaction() sets it to true before
	 * msr_transaction() runs.
	 */
	private static boolean _ignorePing = false;

	/**
	 * Sends a P2 command with payload 01 and retries based on the reply; it does not check
	 * readyForNextCommand or touch isCommandRunning, unlike the public methods.
	 */
	private int pollOnDemand() {
		if (!device_isConnected())
		{
			return 1;
		}
		ResDataStruct respData = new ResDataStruct();
		int responseTML = 0;
		int statusCode = 9;

		byte data[] = new byte[1];
		data[0] = 0x01;

		// The command bytes are built once and re-encoded as hex on each pass of the loop below.
		byte ccDataCommand[] = Common.grsiP2Command((byte)0x01, (byte)0x01, data);
		TaskManager.TaskStartRet ret;

		String str = null;

		// UNIPAY III and UNIPAY I_V readers need waitForVivo() before the first send; other types
		// go straight to the loop.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
		{
			waitForVivo();
		}

		int commandRunCount = 0;
		// Resend while the reader answers OK but not yet to this command, at most three times
		do {
			// Checked before every send, so a cancel during retries ends the poll with 0 instead
			// of an error.
			if(cancelTransaction) {
				return 0;
			}
			str = Common.getHexStringFromBytes(ccDataCommand);
			ret = sendCommand_helper(str, 0, respData);

			commandRunCount++;

			if(ret == TaskManager.TaskStartRet.SUCCESS) {
				// A successful send with no response data returns 21, and a one-byte reply of 0x00
				// returns 3; neither reaches returnACK.
				if(respData.resData == null) {
					return 21;
				}
				if(respData.resData.length == 1 &&
						(respData.resData[0] == 0x00)) {
					return 3;
				}
				statusCode = 9;
				int respLength = respData.resData.length;
				// Replies of 11 bytes or fewer leave statusCode at 9, which ends the loop; longer
				// ones give the marker at index 10 and the status at index 11.
				if(respLength > 11) {
					statusCode = respData.resData[11];
					responseTML = respData.resData[10];

					if((statusCode != 0) ) {
						statusCode = 9;
					}
				}
			}
		} while ((commandRunCount <= 2) && (statusCode == 0) && (responseTML != 1));

		// The result of the last attempt decides the status; for example three replies with status
		// 0 and marker 2 stop after the third send and return returnACK for that reply.
		return returnACK(ret, respData);
	}

	/**
	 * Same retry scheme as pollOnDemand but with a four-byte payload, and the loop stops once the
	 * reply's index-10 marker equals 4.
	 */
	private int burstModeOff() {
	
		if (!device_isConnected()) {
			return 1;
		}
		ResDataStruct respData = new ResDataStruct();
		int responseTML = 0;
		int statusCode = 9;
		int payloadLength = 4;
		byte data[] = new byte[payloadLength];
		data[0] = (byte)0xFF;
		data[1] = (byte)0xF7;
		data[2] = (byte)0x01;
		data[3] = (byte)0x00;
		byte ccData[] = null;
		// The two bytes passed to grsiP2Command differ from those in pollOnDemand (04, 00 instead
		// of 01, 01).
		ccData = Common.grsiP2Command((byte)0x04, (byte)0x00, data);
		String str = null;
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
		{
			waitForVivo();
		}
		int commandRunCount = 0;
		TaskManager.TaskStartRet ret;
		// Resend while the reader answers OK but not yet to this command, at most three times
		do {
			// As in pollOnDemand, a set cancelTransaction returns 0 before the next send,
			// including the first.
			if(cancelTransaction) {
				return 0;
			}
			str = Common.getHexStringFromBytes(ccData);
			ret = sendCommand_helper(str, 0, respData);
            commandRunCount++;

            if(ret == TaskManager.TaskStartRet.SUCCESS) {
				if(respData.resData == null) {
					return 21;
				}
				if(respData.resData.length == 1 &&
						(respData.resData[0] == 0x00)) {
					return 3;
				}
				statusCode = 9;
				int respLength = respData.resData.length;
				// Non-zero statuses are folded to 9 so the loop exits; only status 0 with a marker
				// other than 4 leads to a resend, at most three sends in all.
				if(respLength > 11) {
					statusCode = respData.resData[11];
					responseTML = respData.resData[10];

					if((statusCode != 0) ) {
						statusCode = 9;
					}
				}
            }
		} while ((commandRunCount <= 2) && (statusCode == 0) && (responseTML != 4));

		return returnACK(ret, respData);
	}
}
