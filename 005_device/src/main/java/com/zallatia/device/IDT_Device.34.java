/*
 * Sends magnetic-stripe reader settings and queries to the connected card reader, and runs the
 * polling loops used around a swipe transaction. Most public msr_ methods run the same steps in
 * order. They refuse with 0x7400 while readyForNextCommand or readyForCardSwipe is false, return
 * 0x01 when no device is connected and return 0x14 for unsupported reader types. Then they set the
 * static isCommandRunning flag, call waitForNotification, build a hex command string, send it
 * through sendCommand_helper and turn the outcome into a code with returnACK. Getters also fill
 * the caller's ResDataStruct and run convertIDG over it. The polling helpers resend a command
 * until the reply carries a zero status and the expected command byte, and msr_skipBadSwipe keeps
 * reading until a reply it does not skip arrives.
 */
package com.zallatia.device;

import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;

public class IDT_Device {
	/**
	 * Static, so it is shared by every instance. It decides which msr_ commands are accepted. No
	 * type check in this class accepts the default DEVICE_UNIMAG, so those commands return 0x14
	 * until the value is changed.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	private OnReceiverListener m_recListener;
	private boolean activateTransaction = false;
	/**
	 * Checked at the top of each pass in pollOnDemand and burstModeOff, and after each transport
	 * read in msr_skipBadSwipe; when it is true they return early.
	 */
	public static boolean cancelTransaction = false;
	/**
	 * Upper bound on send attempts in the polling loops. Because they are do-while loops, each
	 * sends at least once: with 1, or with 0 or less, exactly one command goes out.
	 */
	public static int maxLoopNum = 1;
	/**
	 * While this is false, each public msr_ method returns 0x7400 before it touches the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set before waitForNotification in the msr_ commands and cleared again before they return.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Set to true by activateTransaction before it calls msr_transaction.
	 */
	private static boolean _ignorePing = false;
	/**
	 * Static. msr_skipBadSwipe reads from it when no audio, Bluetooth, Bluetooth LE or RS232
	 * transport is selected.
	 */
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;
	/**
	 * msr_skipBadSwipe consumes this flag: with an audio device selected it clears the flag and
	 * stops waiting.
	 */
	public static boolean audioUnplugged = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so
	 * runnableSwipeError posts run on that thread.
	 */
	private Handler handler = new Handler();
	public static boolean readyForCardSwipe = true;
	/**
	 * True only while a transport read inside msr_skipBadSwipe is in progress.
	 */
	public static boolean isTransactionRead = false;

	// MSR
	public int msr_setSwipeMaskOption(boolean track1, boolean track2, boolean track3) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 0x7400;

		if (!this.device_isConnected())
			return 1;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			return 0x14;

		isCommandRunning = true;
		this.waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		// Track flags are summed as bits: track1=1, track2=2, track3=4. For example, track1 and
		// track3 give 5, so the command becomes "735301860105".
		byte val = 0;
		val += track1 ? (byte) 1 : (byte) 0;
		val += track2 ? (byte) 2 : (byte) 0;
		val += track3 ? (byte) 4 : (byte) 0;

		String cmd = "7353018601" + String.format(java.util.Locale.US,"%02X", val);
		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		// The flag is cleared before the response is decoded, so a returnACK result does not leave
		// it set.
		isCommandRunning = false;

		return returnACK(r, respData);
	}

	public int msr_getClearPANID(ResDataStruct respData) {
		// A null holder gets 0x6B00 without a statusCode write, since there is nothing to write
		// into.
		if (respData == null)
			return 0x6B00;

		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 0x7400;
			return 0x7400;
		}

		if (!this.device_isConnected()) {
			respData.statusCode = 0x01;
			return 0x01;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
			respData.statusCode = 0x14;
			return 0x14;
		}

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		// This is the msr_getSetting form with the id fixed at 0x49; it equals
		// msr_getSetting((byte) 0x49, respData).
		cmd = "73520149";
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));

		// convertIDG runs even after a failed send. settingValue is only read from resData[4] when
		// returnCode is 0; otherwise it keeps its previous value.
		convertIDG(respData, 0);

		if (returnCode == 0) {
			respData.settingValue = respData.resData[4];
		}

		isCommandRunning = false;

		respData.statusCode = returnCode;
		return returnCode;
	}

	public int msr_getSetting(byte id, ResDataStruct respData) {
		if (respData == null)
			return 0x6B00;

		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 0x7400;
			return 0x7400;
		}

		if (!this.device_isConnected()) {
			respData.statusCode = 0x01;
			return 0x01;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
			respData.statusCode = 0x14;
			return 0x14;
		}

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		// %02X on a byte adds 256 to negative values, so id (byte) 0x86 prints as "86". Id 0x4C
		// gives "7352014C", the same command msr_getSwipeEncryption sends.
		cmd = "735201" + String.format(java.util.Locale.US,"%02X", id);
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));

		convertIDG(respData, 0);

		if (returnCode == 0) {
			respData.settingValue = respData.resData[4];
		}

		isCommandRunning = false;

		respData.statusCode = returnCode;
		return returnCode;
	}

	public int msr_setSetting(byte id, byte value) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 0x7400;

		if (!this.device_isConnected())
			return 0x01;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			return 0x14;

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		// Layout is "735301", then the id, a one-byte length "01", then the value. For example, id
		// 0x4C with value 0x31 gives "7353014C0131", which matches msr_setSwipeEncryption((byte)
		// 1).
		cmd = "735301" + String.format(java.util.Locale.US,"%02X", id) + "01" + String.format(java.util.Locale.US,"%02X", value);
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));

		isCommandRunning = false;
		return returnCode;
	}

	public int msr_setSetting(byte id, byte[] value) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 0x7400;

		if (!this.device_isConnected())
			return 0x01;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			return 0x14;

		// This check comes after the connection and type checks, so an unsupported reader returns
		// 0x14 even when value is null.
		if (value == null || value.length == 0)
			return 0x6B00;

		isCommandRunning = true;

		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		// Two length bytes precede the data: value.length + 1, then value.length. For example, id
		// 0x10 with bytes AA BB CC gives "735301100403AABBCC".
		cmd = "735301" + String.format(java.util.Locale.US,"%02X", id) + String.format(java.util.Locale.US,"%02X", value.length + 1) + String.format(java.util.Locale.US,"%02X", value.length) + Common.getHexStringFromBytes(value);
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));


		isCommandRunning = false;

		return returnCode;
	}

	public int msr_setSwipeEncryption(byte mode) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 0x7400;

		if (!this.device_isConnected())
			return 0x01;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			return 0x14;

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		// The mode is offset by 0x30: mode 2 becomes 0x32 and the command "7353014C0132".
		byte val = (byte) (0x30 + mode);

		cmd = "7353014C01" + String.format(java.util.Locale.US,"%02X", val);
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));


		isCommandRunning = false;

		return returnCode;
	}

	public int msr_getSwipeEncryption(ResDataStruct respData) {
		if (respData == null)
			return 0x6B00;

		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 0x7400;
			return 0x7400;
		}

		if (!this.device_isConnected()) {
			respData.statusCode = 0x01;
			return 0x01;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
			respData.statusCode = 0x14;
			return 0x14;
		}

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		// Same as msr_getSetting with id 0x4C, the setting that msr_setSwipeEncryption writes.
		cmd = "7352014C";
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));

		convertIDG(respData, 0);

		if (returnCode == 0) {
			respData.settingValue = respData.resData[4];
		}

		isCommandRunning = false;

		respData.statusCode = returnCode;
		return returnCode;
	}

	public int msr_enableBufferMode(boolean enable, boolean forTTK) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 0x7400;

		if (!this.device_isConnected())
			return 0x01;

		// Only DEVICE_AUGUSTA is accepted here, unlike the settings methods that also take
		// DEVICE_UNIPAY.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return 0x14;

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		// Only enabling sends anything. The last byte is 0x33 for TTK and 0x32 otherwise, written
		// to setting 0x1A, which msr_disable sets to 0x30 and msr_getFunctionStatus reads.
		if (enable) {
			if (forTTK)
				cmd = "7353011A0133";
			else
				cmd = "7353011A0132";

			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
			returnCode = (this.returnACK(r, respData));

			isCommandRunning = false;

			return returnCode;
		} else {
			// The flag was already set and waitForNotification already called, so it must be
			// cleared even though nothing was sent; the call then returns 0x6A00.
			isCommandRunning = false;
			return 0x6A00;
		}
	}

	public int msr_disable() {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 0x7400;

		if (!this.device_isConnected())
			return 0x01;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return 0x14;

		isCommandRunning = true;
		this.waitForNotification();

		String cmd = "7353011A0130";
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));

		isCommandRunning = false;

		return returnACK(r, respData);
	}

	public int msr_setWhiteList(byte[] val) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 0x7400;

		if (!this.device_isConnected())
			return 0x01;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return 0x14;

		// Null or more than 2032 bytes gives 0x6B00. An empty array passes and sends
		// "78464D030000" followed by the "0000" trailer.
		if (val == null || val.length > 2032)
			return 0x6B00;

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		int valLen = val.length;

		String valLo = String.format(java.util.Locale.US,"%02X", (byte) (valLen & 0xFF));
		String valHi = String.format(java.util.Locale.US,"%02X", (byte) (valLen >> 8));

		// The length goes out low byte first. For example, 300 bytes (0x012C) give "2C01", then
		// the data in hex, then a fixed "0000" trailer.
		cmd = "78464D03" + String.format(java.util.Locale.US,"%02X", (byte) (valLen & 0xFF)) + String.format(java.util.Locale.US,"%02X", (byte) (valLen >> 8)) + Common.getHexStringFromBytes(val) + "0000";

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));

		isCommandRunning = false;

		return returnCode;
	}

	public int msr_RetrieveWhiteList(ResDataStruct respData) {
		if (respData == null)
			return 0x6B00;

		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 0x7400;
			return 0x7400;
		}

		if (!this.device_isConnected()) {
			respData.statusCode = 0x01;
			return 0x01;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
			respData.statusCode = 0x14;
			return 0x14;
		}

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		// The reply is left in respData after convertIDG; no field is extracted for the caller.
		cmd = "78464D01";

		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));

		convertIDG(respData, 0);

		isCommandRunning = false;

		respData.statusCode = returnCode;
		return returnCode;
	}

	public int msr_getFunctionStatus(ResDataStruct respData) {
		if (respData == null)
			return 0x6B00;

		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 0x7400;
			return 0x7400;
		}

		if (!this.device_isConnected()) {
			respData.statusCode = 0x01;
			return 0x01;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			respData.statusCode = 0x14;
			return 0x14;
		}

		isCommandRunning = true;
		String cmd = "";
		int returnCode = 0;
		this.waitForNotification();

		cmd = "7352011A";
		TaskManager.TaskStartRet r = (sendCommand_helper(cmd, 0, respData));
		returnCode = (this.returnACK(r, respData));

		convertIDG(respData, 0);

		if (returnCode == 0) {
			// The status byte comes from resData[4], the same position the settings getters read.
			respData.functionStatus = respData.resData[4];
		}

		isCommandRunning = false;

		respData.statusCode = returnCode;
		return returnCode;
	}

	public int msr_flushTrackData() {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 0x7400;

		// The type is checked before the connection here, unlike the other commands. A
		// disconnected reader that is not a VP8800 therefore gets 0x14, not 0x01.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
			return 0x14;

		if (!this.device_isConnected())
			return 0x01;

		isCommandRunning = true;
		this.waitForNotification();

		int loopNum = 0;
		int rt = 0x9;
		int cmd = 0;
		ResDataStruct respData = new ResDataStruct();

		// p2 = 02
		TaskManager.TaskStartRet r;

		do {
			// The frame is built by Common.grsiP2Command with command 0x17, sub-command 0x02 and
			// no data, then hex-encoded for sendCommand_helper.
			r = (sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x17, (byte) 0x2, new byte[0])), 0, respData));

			loopNum++;

			// In a do-while, continue jumps to the loop condition, so a failed send still counts
			// as an attempt. rt is still 0x9 then, so the loop retries until maxLoopNum.
			if (r != TaskManager.TaskStartRet.SUCCESS)
				continue;

			if (respData.resData == null) {
				isCommandRunning = false;
				respData.statusCode = 0x15;
				return 0x15;
			}

			// A reply of a single 0x00 byte ends the command with 0x03.
			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				isCommandRunning = false;
				respData.statusCode = 0x03;
				return 0x03;
			}

			rt = 0x9;
			int len = respData.resData.length;

			// Byte 10 is compared with the sent command and byte 11 with zero. For example, a
			// 12-byte reply with [10]=0x17 and [11]=0x00 ends the loop after the first send.
			if (len > 11) {
				rt = respData.resData[11];
				cmd = respData.resData[10];

				// a return that is not 00 is reset to the default 0x9, so the
				// loop keeps retrying
				if (rt != 0x00)
					rt = 0x9;
			}
		} while (loopNum < maxLoopNum && (rt != 0 || cmd != 0x17));

		// The code comes from the last attempt's result and reply, whether or not the loop saw a
		// match.
		int returnCode = (this.returnACK(r, respData));
		convertIDG(respData, 0);
		isCommandRunning = false;

		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Set just before runnableSwipeError is posted. This class uses 0xEE60, 0xEEF0 and 0xEEA0.
	 */
	private int cardSwipeErrorCode = 0;

	private int activateTransaction() {
		// ec stays 1 only for the disconnected return. After msr_transaction the method returns 0,
		// and ec is used only to report 0xEE60 through runnableSwipeError.
		int ec = 1;
		if (!this.device_isConnected()) {
			isCommandRunning = false;
			return ec;
		}
		_ignorePing = true;

		ec = msr_transaction();
		activateTransaction = false;
		if (ec == 0xEE60) {
			cardSwipeErrorCode = ec;
			handler.post(runnableSwipeError);
		}

		return 0;
	}

	private int pollOnDemand() {
		if (!this.device_isConnected())
			return 0x01;

		int loopNum = 0;
		int rt = 0x9;
		int cmd = 0;
		ResDataStruct respData = new ResDataStruct();

		// p2 = 01
		TaskManager.TaskStartRet r;

		// On these two reader types the poll waits in waitForVivo before the first send.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			waitForVivo();

		do {
			// A cancel returns 0 without sending anything further. Unlike the msr_ commands, this
			// helper never touches isCommandRunning.
			if (cancelTransaction)
				return 0;
			byte[] data = new byte[] { 0x01 };
			// Command 0x01, sub-command 0x01, one data byte 0x01. The loop exits early only on a
			// reply echoing 0x01 with a zero status.
			r = (sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x01, (byte) 0x1, data)),0, respData));

			loopNum++;

			if (r != TaskManager.TaskStartRet.SUCCESS)
				continue;

			if (respData.resData == null) {
				return 0x15;
			}

			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 0x03;
			}

			rt = 0x9;
			int len = respData.resData.length;

			if (len > 11) {
				rt = respData.resData[11];
				cmd = respData.resData[10];

				// a return that is not 00 is reset to the default 0x9, so the
				// loop keeps retrying
				if (rt != 0x00)
					rt = 0x9;
			}
		} while (loopNum < maxLoopNum && (rt != 0 || cmd != 0x01));

		return returnACK(r, respData);
	}

	private int burstModeOff() {
		if (!this.device_isConnected())
			return 0x01;

		int loopNum = 0;
		int rt = 0x9;
		int cmd = 0;
		ResDataStruct respData = new ResDataStruct();

		// p2 = 00
		TaskManager.TaskStartRet r;

		// These four bytes are sent as the data field of command 0x04, sub-command 0x00.
		byte[] data = { (byte) 0XFF, (byte) 0XF7, (byte) 0x01, (byte) 0x00 };

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			waitForVivo();

		do {
			if (cancelTransaction)
				return 0;
			// Same retry rules as pollOnDemand, but the loop waits for command byte 0x04 in the
			// reply.
			r = (sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x0, data)),0, respData));

			loopNum++;

			if (r != TaskManager.TaskStartRet.SUCCESS)
				continue;

			if (respData.resData == null) {
				return 0x15;
			}

			if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
				return 0x03;
			}

			rt = 0x9;
			int len = respData.resData.length;

			if (len > 11) {
				rt = respData.resData[11];
				cmd = respData.resData[10];

				// a return that is not 00 is reset to the default 0x9, so the
				// loop keeps retrying
				if (rt != 0x00)
					rt = 0x9;
			}
		} while (loopNum < maxLoopNum && (rt != 0 || cmd != 0x04));

		return returnACK(r, respData);
	}

	// Skips empty replies, status messages and UI events until other data
	// arrives, the transaction is cancelled or endTime has passed.
	private void msr_skipBadSwipe(ResDataStruct resData, long endTime) {
		// Replies are matched by hex-encoding their leading bytes. CDCVM must equal the first 16
		// bytes, while POWEROFF and UIMessage are prefix tests on the encoded 18, 16 or 9 leading
		// bytes.
		String CDCVM = "5669564F74656368320002A000003413";
		String POWEROFF = "5669564F746563683200EEF00002";
		String UIMessage = "450055";
		byte[] temp = new byte[16];
		byte[] tempPw = new byte[18];
		byte[] tempMsg = new byte[9];
		String strTemp = "";

		Common.base16Encode(resData.resData);

		// The first check uses the 16-byte prefix when the reply has at least 16 bytes, else the
		// 9-byte prefix, else an empty string that matches none of the patterns.
		if (resData.resData != null && resData.resData.length > 15) {
			System.arraycopy(resData.resData, 0, temp, 0, 16);
			strTemp = Common.base16Encode(temp);
		} else if (resData.resData != null && resData.resData.length > 8) {
			System.arraycopy(resData.resData, 0, tempMsg, 0, 9);
			strTemp = Common.base16Encode(tempMsg);
		} else {
			strTemp = "";
		}

		// Replies skipped: none, a single 0x00, anything starting 02 01 6B 4C, the CDCVM or
		// power-off message, or a UI event. Any other reply ends the method and stays in resData.
		while (resData.resData == null
				|| (resData.resData != null && resData.resData.length == 1 && resData.resData[0] == 0x00)
				|| (resData.resData != null && resData.resData.length > 3 && resData.resData[0] == 0x02
						&& resData.resData[1] == 0x01 && resData.resData[2] == 0x6B && resData.resData[3] == 0x4C)
				|| (resData.resData != null && resData.resData.length > 15 && strTemp.equals(CDCVM))
				|| (resData.resData != null && resData.resData.length > 17 && strTemp.startsWith(POWEROFF))
				|| (resData.resData != null && resData.resData.length > 8 && strTemp.startsWith(UIMessage))) {

			// Power-off and CDCVM replies only post an error code (0xEEF0 or 0xEEA0) to the
			// handler; waiting then continues with the next read.
			if (resData.resData != null && resData.resData.length > 17 && strTemp.startsWith(POWEROFF)) {
				cardSwipeErrorCode = 0xEEF0;
				handler.post(runnableSwipeError);
			} else if (resData.resData != null && resData.resData.length > 15 && strTemp.equals(CDCVM)) {
				cardSwipeErrorCode = 0xEEA0;
				handler.post(runnableSwipeError);
			} else if (resData.resData != null && resData.resData.length > 8 && strTemp.startsWith(UIMessage)) {
				// m_recListener must be set before a transaction that can produce UI events, or
				// this call throws.
				m_recListener.ctlsEvent(resData.resData[5], resData.resData[3], resData.resData[6]);
				// The event spans byte 4 plus 7 bytes. For example, byte 4 = 2 means 9 bytes; a
				// 20-byte reply leaves 11 bytes, which become the new resData.
				int len = (resData.resData[4] & 0xFF) + 7;
				if (resData.resData.length > len) {
					// more data follows the UI event, check it without reading again
					byte[] newData = new byte[resData.resData.length - len];
					System.arraycopy(resData.resData, len, newData, 0, newData.length);
					resData.resData = newData;

					if (resData.resData != null && resData.resData.length > 17) {
						System.arraycopy(resData.resData, 0, tempPw, 0, 18);
						strTemp = Common.base16Encode(tempPw);
					} else if (resData.resData != null && resData.resData.length > 15) {
						System.arraycopy(resData.resData, 0, temp, 0, 16);
						strTemp = Common.base16Encode(temp);
					} else if (resData.resData != null && resData.resData.length > 8) {
						System.arraycopy(resData.resData, 0, tempMsg, 0, 9);
						strTemp = Common.base16Encode(tempMsg);
					} else {
						strTemp = "";
					}
					// continue rechecks the loop condition on the remainder without a new read. If
					// the remainder is not skippable, the method returns with it.
					continue;
				}
			}

			// Reads the next message on the selected transport. The audio path stops on an unplug
			// flag, not on cancelTransaction.
			if (isAudioDeviceSelected()) {
				if (audioUnplugged) {
					audioUnplugged = false;
					return;
				}
				sendCommand_helper(null, 1, resData);
			} else if (isBluetoothDeviceSelected()) {
				long startTime = System.currentTimeMillis();
				isTransactionRead = true;
				_bt.readMessage(1, startTime, resData);
				isTransactionRead = false;
				if (cancelTransaction)
					return;
			} else if (isBluetoothLEDeviceSelected()) {
				long startTime = System.currentTimeMillis();
				isTransactionRead = true;
				_btle.readMessage(1, startTime, resData, true);
				isTransactionRead = false;
				if (cancelTransaction)
					return;
			} else if (isRS232DeviceSelected()) {
				long startTime = System.currentTimeMillis();
				isTransactionRead = true;
				_com.readMessage(1, startTime, resData, true);
				isTransactionRead = false;
				if (cancelTransaction)
					return;
			} else {
				long startTime = System.currentTimeMillis();
				isTransactionRead = true;
				_usb.readMessage(1, startTime, resData, true);
				isTransactionRead = false;
				if (cancelTransaction)
					return;
			}

			// The deadline is only checked after a read returns, so the method can run past
			// endTime by up to one read.
			if (System.currentTimeMillis() > endTime)
				return;

			// Uses the longest prefix the new reply allows (18, 16 or 9 bytes) so that each
			// pattern test in the loop condition sees enough hex characters.
			if (resData.resData != null && resData.resData.length > 17) {
				System.arraycopy(resData.resData, 0, tempPw, 0, 18);
				strTemp = Common.base16Encode(tempPw);
			} else if (resData.resData != null && resData.resData.length > 15) {
				System.arraycopy(resData.resData, 0, temp, 0, 16);
				strTemp = Common.base16Encode(temp);
			} else if (resData.resData != null && resData.resData.length > 8) {
				System.arraycopy(resData.resData, 0, tempMsg, 0, 9);
				strTemp = Common.base16Encode(tempMsg);
			} else {
				strTemp = "";
			}
		}
	}
}
