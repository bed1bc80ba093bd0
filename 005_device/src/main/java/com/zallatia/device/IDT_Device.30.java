/*
 * Sends commands to a card reader over one of several transports and reports each outcome as an
 * integer status code, with 0 meaning success. Each public method checks its inputs, the
 * connection and the static connectedDevice, then sets the shared isCommandRunning flag and waits
 * for pending notifications. It then sends a hex command through sendCommand_helper and turns the
 * result into a code with returnACK, and most methods clear the flag before returning. Several
 * methods resend up to maxLoopNum times, judging each reply by its command byte at index 10 and
 * its status byte at index 11. The fields marked static are shared by every instance, so these
 * flags act across the whole process.
 */
package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;

import java.util.Arrays;

public class IDT_Device {
	/**
	 * USB HID transport, shared by all instances; device_reviewAllSetting reads the trailing
	 * replies through it for every listed type except the COM one.
	 */
	private static IDTechUsbHid _usb = null;
	/**
	 * Serial transport, read instead of _usb when the connected type is the COM variant.
	 */
	private IDTechRS232 _com = null;

	/**
	 * Cleared by device_reviewAllSetting before its extra reads; emv_authenticateTransaction
	 * returns 6144 when this is set before it builds its command.
	 */
	public static boolean emvCancelTransaction = false;
	/**
	 * Caps the sends in each retry loop; with the default of 1, each loop sends once and never
	 * sleeps, since the sleep also needs loopNum < maxLoopNum.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Becomes the first data byte of the transaction start command, 01 when set and 00 otherwise.
	 */
	static boolean _forceOnline = false;
	/**
	 * Packed into two bytes of the transaction start command, big-endian on one path and
	 * little-endian on the other; 0 is replaced by 30 only on the big-endian path.
	 */
	static int _timeout = 0;
	/**
	 * Set by emv_authenticateTransaction for one device type before the transaction starts.
	 */
	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	/**
	 * When false, both review-all methods refuse with 29696.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Raised while a command is in flight and shared across instances.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * device_reviewAllSetting polls every 30 ms until this turns false.
	 */
	public static boolean isCheckingNotification = false;
	private int timeout = 30;
	/**
	 * Checked alongside readyForNextCommand; false also makes the review-all methods refuse.
	 */
	public static boolean readyForCardSwipe = true;
	/**
	 * Selects which methods are supported and which command form is sent.
	 */
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * When true, emv_authenticateTransaction appends a fixed hex tag list to the caller's tags.
	 */
	public static boolean _isTTK = false;

	/**
	 * Fills msrSetting with fields parsed from the reader's settings reply, and parses only when
	 * returnACK gives 0.
	 */
	public int msr_reviewAllSetting(MSRSettingStruct msrSetting) {
		if (msrSetting == null)
			return 27392;// parameter error

		if (readyForNextCommand == false || readyForCardSwipe == false)
			return 29696;// command is running

		if (device_isConnected() == false) {
			return 1;// device not open
		}

		if (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_BTPAY
				&& connectedDevice != DEVICE_TYPE.DEVICE_BTPAY_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_BTMAG
				&& connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA)
			return 20;// unsupport

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;
		// The command text and its second argument depend on the device type; one device type gets
		// 4 where the others get 0.
		if (connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)
			r = sendCommand_helper("02521F034C", 0,
					respData);
		else {
			if (connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG
					|| connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG_KB)
				r = sendCommand_helper("02521F034C", 4,
						respData);
			else
				r = sendCommand_helper("735200", 0,
						respData);
		}

		// A nonzero code skips parsing, so msrSetting keeps whatever values it held before the
		// call.
		int ec = returnACK(r, respData);

		if (ec == 0) {

			int len = respData.resData.length;
			byte[] buff = respData.resData;
			int i = 0;

			// each setting ID is followed by one byte before its value
			for (i = 5; i < len - 3; i++) {

				// When an ID byte matches, i moves two places to its value byte. For example,
				// bytes 0x49, x, 0x31 set prePANID to 0x31. The following checks then test that
				// value byte, and the loop's i++ steps past it.
				if (buff[i] == 0x49) {
					i += 2;
					msrSetting.prePANID = buff[i];
				}
				if (buff[i] == 0x4A) {
					i += 2;
					msrSetting.postPANID = buff[i];
				}
				if (buff[i] == 0x4B) {
					i += 2;
					msrSetting.maskCharID = buff[i];
				}
				if (buff[i] == 0x4C) {
					i += 2;
					msrSetting.EncryptionType = buff[i];
				}
				if (buff[i] == 0x50) {
					i += 2;
					msrSetting.dispExpDateID = buff[i];
				}
				if (buff[i] == 0x7E) {
					i += 2;
					msrSetting.Security_LevelID = buff[i];
				}
				if (buff[i] == (byte) 0x84) {
					i += 2;
					msrSetting.EnOptionID = buff[i];
				}
				if (buff[i] == (byte) 0x86) {
					i += 2;
					msrSetting.MaskOptID = buff[i];
				}
			}

		}
		isCommandRunning = false;
		return ec;
	}

	/**
	 * Unlike msr_reviewAllSetting, this also stores each returned code in respData.statusCode,
	 * except when respData is null.
	 */
	public int device_reviewAllSetting(ResDataStruct respData) {
		if (respData == null)
			return 27392;// parameter error

		if (readyForNextCommand == false || readyForCardSwipe == false) {
			respData.statusCode = 29696;// command is running
			return 29696;// command is running
		}

		if (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III
				&& connectedDevice != DEVICE_TYPE.DEVICE_PIP_READER
				&& connectedDevice != DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP2000
				&& connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT
				&& connectedDevice != DEVICE_TYPE.DEVICE_VP3300_COM
				&& connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG
				&& connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			respData.statusCode = 20;
			return 20;// unsupport
		}

		if (device_isConnected() == false) {
			respData.statusCode = 1;
			return 1;// device not open
		}

		byte[] data = new byte[0];
		int cmd = 0x00;
		int rt = 0x09;
		int len = 0;
		isCommandRunning = true;
		int loopNum = 0;

		TaskManager.TaskStartRet r;

		// The two secure-mag types get a single send and return at once, skipping the retry loop
		// and the trailing-reply reads.
		if (connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG || connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			r = sendCommand_helper("02521F034C", 4, respData);
			int ec = returnACK(r, respData);
			isCommandRunning = false;
			respData.statusCode = ec;
			return ec;
		}

		// Waits on isCheckingNotification directly rather than calling waitForNotification.
		while (isCheckingNotification) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}

		// Resends until a reply carries command 0x03 with status 0, or until maxLoopNum sends. A
		// reply with no data returns 21, and a single zero byte returns 3. A reply of 11 bytes or
		// fewer leaves rt at 0x09, so it counts as a failure.
		do {
			// Three device types use subcommand 0x07 and the others 0x02, both under command 0x03.
			if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER
					|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI)
				r = sendCommand_helper(Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 0x03, (byte) 0x07, data)), 0,
						respData);
			else
				r = sendCommand_helper(Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 0x03, (byte) 0x02, data)), 0,
						respData);

			
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}

				// Resetting rt on each pass stops an earlier success from ending the loop after a
				// later short reply.
				rt = 0x09;

				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				} else {
					rt = 0x09;
					len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if (rt != 0x00)// if status code incorrect ( not good status code)
							rt = 0x09;
					}
				}
			}

			if (loopNum < maxLoopNum && (rt != 0x00 || (cmd != 0x03))) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}
			}

		} while (loopNum < maxLoopNum && (rt != 0x00 || (cmd != 0x03)));

		// these readers send further responses after the first one, until an ACK
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER
				|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP2000
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {

			// Appends each further reply to respData.resData and records the offset where it
			// starts. Only a single zero byte ends the reading. For example, a 20-byte first reply
			// then a 15-byte reply stores offset 20 and grows the buffer to 35 bytes.
			ResDataStruct resData = new ResDataStruct();
			int responseCount =1;
			int[] responseIdx = new int[5];//response list
			int idx =  respData.resData.length;//position
			
			emvCancelTransaction = false;
			do {
				if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
					_com.readMessage(1, System.currentTimeMillis(),
							resData, true);
				} else {
					_usb.readMessage(1, System.currentTimeMillis(),
							resData, true);
				}
				if (resData.resData.length == 1 && resData.resData[0] == 0) {// getting ACK

				} else {
					// Doubles the offset array once it is full: on the sixth appended reply,
					// responseCount is 6 and the array grows from 5 to 10 slots.
					if (responseCount > responseIdx.length) {
						responseIdx = Arrays.copyOf(responseIdx, responseIdx.length * 2);
					}
					responseIdx[responseCount-1] = idx;
					responseCount = responseCount+1;
					idx += resData.resData.length;
					
					byte[] bytes = new byte[idx];
					System.arraycopy(respData.resData, 0, bytes, 0,
							respData.resData.length);
					System.arraycopy(resData.resData, 0, bytes,
							respData.resData.length, resData.resData.length);
					respData.resData = bytes;
				}
				if (resData.resData.length == 1 && resData.resData[0] == 0)
					break;

				
			} while (true);

			// responseIdxes lists only where the appended replies start; the first reply begins at
			// offset 0 and is not listed.
			if(responseCount >1){
				respData.responseIdxes = new int[responseCount-1];
				for(int i = 0; i < responseCount-1; i++){
					respData.responseIdxes[i] = responseIdx[i];
				}
			}

		}

		// returnACK judges the last send result r; the appended replies do not change it.
		int ec = returnACK(r, respData);		
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = ec;
		return ec;
		
	}

	/**
	 * Sends command 0xF0, subcommand 0x01, with empty data and the same retry rules, but skips the
	 * ready-flag and device-type checks.
	 */
	public int device_getPMCStatus(ResDataStruct respData) {
		if (respData == null)
			return 27392;// parameter error

		if (device_isConnected() == false) {
			respData.statusCode = 1;
			return 1;// device not open
		}


		byte[] data = new byte[0];
		int cmd = 0x00;
		int rt = 0x09;
		int len = 0;
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		int loopNum = 0;
		TaskManager.TaskStartRet r;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0xf0, (byte) 0x01, data)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}

				rt = 0x09;

				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				} else {
					rt = 0x09;
					len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if (rt != 0x00)// if status code incorrect ( not good status code)
							rt = 0x09;
					}
				}
			}

			// resData[10] is a signed byte, so 0xF0 reads as -16; comparing with (byte) 0xf0,
			// which is also -16, matches, whereas comparing with 0xf0 (240) would never match.
			if (loopNum < maxLoopNum && (rt != 0x00 || (cmd != (byte) 0xf0))) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}
			}

		} while (loopNum < maxLoopNum && (rt != 0x00 || (cmd != (byte) 0xf0)));

		int ec = returnACK(r, respData);
		isCommandRunning = false;
		respData.statusCode = ec;
		return ec;

	}

	/**
	 * Same retry pattern as device_getPMCStatus, using subcommand 0x0F.
	 */
	public int device_shutOffPower(ResDataStruct respData) {
		if (respData == null)
			return 27392;// parameter error

		if (device_isConnected() == false) {
			respData.statusCode = 1;
			return 1;// device not open
		}

		byte[] data = new byte[0];
		int cmd = 0x00;
		int rt = 0x09;
		int len = 0;
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		int loopNum = 0;
		TaskManager.TaskStartRet r;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0xf0, (byte) 0x0f, data)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}

				rt = 0x09;

				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				} else {
					rt = 0x09;
					len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if (rt != 0x00)// if status code incorrect ( not good status code)
							rt = 0x09;
					}
				}
			}

			if (loopNum < maxLoopNum && (rt != 0x00 || (cmd != (byte) 0xf0))) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}
			}

		} while (loopNum < maxLoopNum && (rt != 0x00 || (cmd != (byte) 0xf0)));

		int ec = returnACK(r, respData);
		isCommandRunning = false;
		respData.statusCode = ec;
		return ec;
	}

	/**
	 * Sends the caller's bytes as the data of subcommand 0x00; lengths from 1 to 2032 are
	 * accepted, and null counts as length 0, which is refused.
	 */
	public int device_setPMCStatus(byte[] idleSleepTime, ResDataStruct respData) {
		if (respData == null)
			return 27392;// parameter error

		if (device_isConnected() == false) {
			respData.statusCode = 1;
			return 1;// device not open
		}

		int lenIdle = idleSleepTime == null ? 0 : idleSleepTime.length;
		if (lenIdle < 1 || lenIdle > 2032) {
			respData.statusCode = 27392;
			return 27392;
		}

		int cmd = 0x00;
		int rt = 0x09;
		int len = 0;
		isCommandRunning = true;
		waitForNotification();
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		int loopNum = 0;
		TaskManager.TaskStartRet r;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0xf0, (byte) 0x00, idleSleepTime)), 0,
					respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}

				rt = 0x09;

				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				} else {
					rt = 0x09;
					len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if (rt != 0x00)// if status code incorrect ( not good status code)
							rt = 0x09;
					}
				}
			}

			if (loopNum < maxLoopNum && (rt != 0x00 || (cmd != (byte) 0xf0))) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}
			}

		} while (loopNum < maxLoopNum && (rt != 0x00 || (cmd != (byte) 0xf0)));

		int ec = returnACK(r, respData);
		isCommandRunning = false;
		respData.statusCode = ec;
		return ec;
	}

	/**
	 * Starts a transaction and returns the code for the first reply, while a background thread
	 * waits for the second.
	 */
	public int emv_authenticateTransaction(byte[] tags) {

		if (!isICCDeviceSelected()
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}

		if (device_isConnected() == false) {
			return 1;// device not open
		}

		int dataLen;
		isCommandRunning = true;
		waitForNotification();

		if (tags == null)
			tags = new byte[0];
		// The 2032-byte limit applies to the caller's tags before the fixed list is appended.
		if (tags != null && tags.length > 2032) {
			isCommandRunning = false;
			return 27392;
		}

		if (_isTTK) {
			String additionalStrings;
			additionalStrings = Common.getHexStringFromBytes(tags);
			additionalStrings += "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
			tags = Common.getByteArray(additionalStrings);
		}

		dataLen = tags == null ? 0 : tags.length;

		final int timeout = _timeout;
		int cmd = 0;
		int rt = 0x09;

		if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)// for Augusta, need
															// to stop LED
															// control for EMV
		{
			runEMVTransaction = true;
		}
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;

		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice ==  DEVICE_TYPE.DEVICE_VP3300_COM) {

			// The cancel flag is checked once, before the command is built.
			if (emvCancelTransaction) {
				isCommandRunning = false;
				return 6144;
			}

			// Writing 30 back into the static _timeout means the second-response thread and later
			// calls also see 30.
			if (_timeout == 0)
				_timeout = 30;

			// Big-endian: a timeout of 300 gives bytes 0x01, 0x2C.
			byte[] baTimeout = new byte[2];
			baTimeout[0] = (byte) ((_timeout >> 8) & 0xFF);
			baTimeout[1] = (byte) (_timeout & 0xFF);

			// Layout is [force-online byte][timeout high][timeout low][tags], so 3 bytes plus the
			// tag length.
			byte[] data = new byte[dataLen + 3];

			data[0] = _forceOnline ? (byte) 0x01 : (byte) 0x00;
			System.arraycopy(baTimeout, 0, data, 1, 2);
			if (dataLen > 0)
				System.arraycopy(tags, 0, data, 3, tags.length);

			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopNum = 0;
			// Resends every 450 ms until a reply has command 0x60 with status 99. Unlike the other
			// loops, rt is not normalised here, so any other status keeps the loop going.
			do {// retry up to maxLoopNum times
				r = sendCommand_helper(
						Common.getHexStringFromBytes(Common.grsiP2Command(
								(byte) 0x60, (byte) 0x11, data)), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}

					rt = 0x09;

					if (respData.resData.length == 1
							&& respData.resData[0] == 0) {
						isCommandRunning = false;
						return 3;
					} else {
						rt = 0x09;
						int len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
						}
					}
				}
				if (loopNum < maxLoopNum && (rt != 99 || (cmd != 0x60))) {
					try {
						Thread.sleep(450);
					} catch (InterruptedException e) {
						
					}
				}

			} while (loopNum < maxLoopNum && (rt != 99 || (cmd != 0x60)));

			// Without status 99 the method returns the ACK code and starts no second-response
			// thread.
			if (rt != 99) {
				isCommandRunning = false;
				return returnACK(r, respData);
			}
		} else {

			String foreceOnline;
			foreceOnline = _forceOnline ? "01" : "00";
			byte[] baTimeout = new byte[2];
			// Little-endian here: 300 gives bytes 0x2C, 0x01, and a timeout of 0 stays 0.
			baTimeout[0] = (byte) (_timeout & 0xFF);
			baTimeout[1] = (byte) ((_timeout >> 8) & 0xFF);

			if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)// for Augusta,
																// wait until
																// LED control
																// has stopped
			{
				// Polls every 200 ms until runLEDControl is false before sending.
				while (runLEDControl) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						
					}
				}
			}
			// The local timeout was read from _timeout at the start, so it is the value this path
			// sends as the second argument.
			r = sendCommand_helper(
					"72460502"
							+ foreceOnline
							+ Common.bytesToHex(baTimeout)
							+ (tags == null ? "" : Common
									.bytesToHex(tags) + ""),
			timeout, respData);
		}

		// Read after any defaulting, so the thread gets 30 when the first path replaced 0.
		final int timeout1 = _timeout;

		// handle second response for after emv transaction
		new Thread(new Runnable() {
			@Override
			public void run() {
				emv_secondResponse(timeout1, 2, null);
			}
		}).start();

		// Returns as soon as the thread starts; the second reply is handled by emv_secondResponse
		// on that thread.
		return returnACK(r, respData);
	}

	/**
	 * Supported on one device type only. It copies the reply into secSetting up to the shorter of
	 * the two lengths; for example, a 4-byte buffer and a 10-byte reply copy 4 bytes. A null
	 * buffer still sends the command but copies nothing.
	 */
	public int msr_reviewSecurityLevel(byte[] secSetting) {
		if (device_isConnected() == false) {
			return 1;// device not open
		}

		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG)
			return 20;// unsupport

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r = sendCommand_helper("02527E032D", 0,
				respData);

		int ec = returnACK(r, respData);

		if (ec == 0 && secSetting != null) {
			System.arraycopy(respData.resData, 0, secSetting, 0,
					Math.min(secSetting.length, respData.resData.length));
		}
		isCommandRunning = false;
		return ec;
	}

}
