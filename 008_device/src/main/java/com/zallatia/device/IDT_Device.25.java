/*
 * Builds and sends the EMV follow-up commands of a reader session: returning PIN data, completing
 * a transaction with host results, reading back tags, and cancelling. Each public method first
 * checks the connection, device type or ready flags and returns a numeric status code before
 * touching the device. It then sets the static isCommandRunning flag and calls waitForNotification
 * before framing a command, either through Common.grsiP2Command or as a raw hex string starting
 * with "7246", depending on connectedDevice. Some replies are retried up to maxLoopNum times.
 * Where a later device reply is expected, the method starts a thread that calls emv_secondResponse
 * and returns without waiting for it.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {

	/**
	 * Receives the parsed transaction result in emv_completeTransaction's VP8800 path.
	 */
	private OnReceiverListener m_recListener;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;
	/**
	 * Set by emv_cancelTransaction for the listed device family; emv_completeTransaction's VP8800
	 * and generic paths then return 6144 before sending anything.
	 */
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	private IDTMSRData cardData;
	/**
	 * Upper bound on send attempts in every retry loop below; with the default of 1, each loop
	 * sends exactly once.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Timeout passed to the send helpers and copied into the emv_secondResponse threads; the
	 * instance field timeout is not what these methods use.
	 */
	static int _timeout = 0;
	/**
	 * Set to true by the Augusta paths of completion and cancellation, while runLEDControl is
	 * polled until it turns false.
	 */
	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	private boolean readyForNextCommand = true;
	/**
	 * Driven by emv_callbackResponsePIN: true for any non-zero mode, false for mode 0.
	 */
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	public static boolean _bypassCompletion = false;
	private int timeout = 30;
	public static boolean readyForCardSwipe = true;
	public static boolean cardSeated = false;
	public static boolean _isFastEMV = false;
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public static boolean _isTTK = false;

	public int emv_callbackResponsePIN(int mode, byte[] KSN, byte[] PIN) {
		// Either ready flag being false rejects the call with 29696 before the connection is
		// checked.
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}

		if (!device_isConnected()) {

			return 1;
		}

		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r = null;

		byte[] commandString = null;
		ResDataStruct respData = new ResDataStruct();
		int cmd = 0;
		int rt = 9;

		int loopNum = 0;

		// Mode 0 sends a one-byte zero payload and ignores KSN and PIN.
		if (mode == 0x00) {
			byte[] payload = new byte[1];
			commandString = Common.grsiP2Command((byte) 0x61, (byte) 0x02,
					payload);
			r = sendCommandOnly_helper(Common.getHexStringFromBytes(commandString),
					0);
		} else {
			// The five fixed bytes are mode, KSN length, a zero, PIN length and a zero. Example: a
			// 10-byte KSN and an 8-byte PIN give 23 bytes, laid out as mode, 0x0A, 0x00, the ten
			// KSN bytes, 0x08, 0x00, then the eight PIN bytes.
			int length = 5;

			length = length + ((PIN == null) ? 0 : PIN.length)
					+ ((KSN == null) ? 0 : KSN.length);
			byte[] theCMD = new byte[length];
			int x;
			int pointer = 0;
			theCMD[pointer++] = (byte) mode;
			// Each length is stored in a single byte, so it is cast to byte.
			if (KSN != null)
				theCMD[pointer++] = (byte) KSN.length;
			else
				theCMD[pointer++] = (byte) 0x00;

			theCMD[pointer++] = (byte) 0x00;

			if (KSN != null && KSN.length > 0) {

				for (x = 0; x < KSN.length; x++) {

					theCMD[pointer++] = KSN[x];
				}
			}

			if (PIN == null) {
				theCMD[pointer++] = (byte) 0x00;
			} else {
				theCMD[pointer++] = (byte) PIN.length;
			}

			theCMD[pointer++] = (byte) 0x00;

			if (PIN != null) {

				for (x = 0; x < PIN.length; x++) {

					theCMD[pointer++] = PIN[x];
				}
			}
			commandString = Common.grsiP2Command((byte) 0x61, (byte) 0x02,
					theCMD);
			r = sendCommandOnly_helper(Common.getHexStringFromBytes(commandString),
					0);

		}

		if (mode == 0) {
			isBurstModeOn = false;
		} else {
			isBurstModeOn = true;
		}
		// With burst mode on, or with both burst mode and auto poll off, the seated-card flag is
		// cleared.
		if (isBurstModeOn || (!isBurstModeOn && !isAutoPollOn)) {
			cardSeated = false;
		}

		// The flag is cleared before the thread starts, and 0 is returned at once; the device's
		// answer is handled by emv_secondResponse with mode 1.
		isCommandRunning = false;
		final int timeout = _timeout;
		new Thread(new Runnable() {
			@Override
			public void run() {
				emv_secondResponse(timeout, 1, null);
			}
		}).start();

		return 0;
	}

	public int emv_completeTransaction(boolean commError, byte[] authCode,
			byte[] iad, byte[] tlvScripts, byte[] tags) {
		String commandString = "";

		// A leading result byte: "01" means no communication error and "00" means an error; the
		// BTPay and VP8800 families use the inverse values.
		commandString = (commError == false) ? "01" : "00";

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			commandString = (commError == false) ? "00" : "01";
		}

		// The prefix is computed first, but unsupported devices still return 20 here before
		// anything is sent.
		if(!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB){
			return 20;
		}

		if (!device_isConnected()) {

			return 1;
		}

		isCommandRunning = true;
		waitForNotification();

		String commandString2 = "";
		ResDataStruct respData = new ResDataStruct();

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			runEMVTransaction = true;
		}

		// Inputs are validated only when there was no communication error; with commError true the
		// command holds just the one-byte prefix.
		if (commError == false) {

			if (authCode == null) {
				isCommandRunning = false;

				return 27392;
			}
			// authCode must be exactly two bytes, and iad, tlvScripts and tags must each be 2032
			// bytes or fewer. Each failure clears isCommandRunning and returns 27392, while a null
			// optional array becomes empty.
			if (authCode.length != 2) {
				isCommandRunning = false;

				return 27392;
			}

			if (iad == null) {
				iad = new byte[0];
			} else if (iad.length > 2032) {
				isCommandRunning = false;

				return 27392;
			}

			if (tlvScripts == null) {
				tlvScripts = new byte[0];
			} else if (tlvScripts.length > 2032) {
				isCommandRunning = false;

				return 27392;
			}

			if (tags == null) {
				tags = new byte[0];
			} else if (tags.length > 2032) {
				isCommandRunning = false;

				return 27392;
			}

			// authCode is wrapped as TLV with tag 8A and a one-byte length. iad is wrapped with
			// tag 91 only when it is non-empty, and tlvScripts and tags are appended as given.
			byte[] t8A = { (byte) 0x8A, (byte) authCode.length };
			commandString += Common.getHexStringFromBytes(t8A);
			commandString += Common.getHexStringFromBytes(authCode);
			if (iad.length > 0) {
				byte[] t91 = { (byte) 0x91, (byte) iad.length };
				commandString += Common.getHexStringFromBytes(t91);
				commandString += Common.getHexStringFromBytes(iad);
			}
			if (tlvScripts.length > 0) {
				commandString += Common.getHexStringFromBytes(tlvScripts);
			}
			if (tags.length > 0) {
				String temp = Common.getHexStringFromBytes(tags);
				// In TTK mode the hex sequence "DFEF510101" is removed from the tag string, and
				// _bypassCompletion records that it was there.
				if (_isTTK && temp.contains("DFEF510101")) {
					temp = temp.replace("DFEF510101", "");
					_bypassCompletion = true;
				}
				commandString += temp;
			}
			if (_isTTK) {
				// In TTK mode this fixed hex string is appended after all caller data.
				String noEncryptContents = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
				commandString += noEncryptContents;
			}
		}
		byte[] payload;
		int cmd = 0x00;
		int rt = 9;

		TaskManager.TaskStartRet r;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			commandString2 = "7246" + "03" + commandString;
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {

			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				// The Augusta path polls every 100 ms until runLEDControl is false before it
				// frames the command.
				while (runLEDControl) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}
				}
			}

			commandString2 = "7246" + "0503" + commandString;

		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			// A cancel already requested through emv_cancelTransaction returns 6144 here, without
			// clearing isCommandRunning.
			if (emvCancelTransaction) {
				return 6144;
			}
			int loopNum = 0;
			// Resends the same framed command until the reply carries status byte 0 at offset 11
			// and command byte 2 at offset 10, or maxLoopNum attempts are used. A null reply
			// returns 21, and a single zero byte returns 3.
			do {
				payload = Common.getBytesFromHexString(commandString);
				commandString2 = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02,
						(byte) 0x06, payload));
				r = sendCommand_helper(commandString2,
						_timeout, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == (byte) 0x00) {
						isCommandRunning = false;
						return 3;
					} else {
						rt = 9;
						int len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
						}
					}
				}
			} while ((loopNum < maxLoopNum)
					&& (rt != (byte) 0x00 || cmd != 0x02));

			isCommandRunning = false;
			IDTEMVData emvData = new IDTEMVData();
			byte[] resData = respData.resData;
			if (resData == null) {
				return returnACK(r, respData);
			}
			byte[] t_DFEE25 = { (byte) 0xDF, (byte) 0xEE, (byte) 0x25 };
			// The value of tag DFEE25 starts after the three tag bytes and one length byte, and
			// index+5 ensures both value bytes exist. Example: value bytes 0x03, 0x10 set both the
			// reversal and advise flags, and result = (0x03 & 0xFC) * 256 + 0x10 = 16.
			int index = Common.indexOf(resData, t_DFEE25);
			if (index != -1 && index + 5 < resData.length) {
				index += 3;
				int len = resData[index] & 0xFF;

				if (len == 2) {
					if (resData[index + 1] == 0x02) {
						emvData.result = 0x00;
					}
					emvData.emv_hasReversal = (resData[index + 1] & 0x02) != 0;
					emvData.emv_hasAdvise = (resData[index + 1] & 0x01) != 0;
				}
				emvData.result = (resData[index + 1] & 0xFC) * 256
						+ resData[index + 2];

			} else {
				// Without DFEE25, the result falls back to 2 if the last status byte was 0,
				// otherwise to 3.
				if (rt == 0x00) {
					emvData.result = 0x02;
				} else {
					emvData.result = 0x03;
				}

			}

			int tlvLen = -1;
			if (resData.length > 18) {
				// Bytes 12 and 13 are a big-endian length that includes the attribute byte at
				// offset 14, hence the minus 1. Example: 0x00, 0x21 gives 32 TLV bytes copied from
				// offset 15, which needs a reply of at least 47 bytes.
				tlvLen = (resData[13] & 0xFF) + (resData[12] & 0xFF) * 256 - 1;
			}
			if (tlvLen >= 0 && tlvLen <= resData.length - 15) {
				int len = tlvLen;
				byte attribute = resData[14];
				byte[] tlvData = new byte[len];
				System.arraycopy(resData, 15, tlvData, 0, tlvData.length);
				// Bit 0 of the attribute gives the card type and bit 1 the encryption mode.
				emvData.cardType = attribute & 0x01;
				emvData.encryptionMode = (attribute >> 1) & 0x01;
				Map<String, Map<String, byte[]>> tlvDict = Common
						.processTLV(tlvData);
				if (tlvDict != null) {
					emvData.unencryptedTags = tlvDict.get("tags");
					emvData.encryptedTags = tlvDict.get("encrypted");
					emvData.maskedTags = tlvDict.get("masked");
				}
				cardData = new IDTMSRData();
				cardData.result = emvData.result;
			}

			isCommandRunning = false;

			if (_isFastEMV) {
				processFastEMV(emvData);
			}

			// The listener receives the result after checkBypassCompletion, on the calling thread,
			// before the ACK code is returned.
			m_recListener.emvTransactionData(checkBypassCompletion(emvData));

			return returnACK(r, respData);
		} else {
			if (emvCancelTransaction) {
				return 6144;
			}
			int loopNum = 0;
			// Unlike the VP8800 loop, this one waits 450 ms between attempts and stops only on
			// status 0x63 with command 0x60. The sleep uses the loop's own condition, so no wait
			// follows the last attempt.
			do {
				payload = Common.getBytesFromHexString(commandString);
				commandString2 = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60,
						(byte) 0x12, payload));

				r = sendCommand_helper(commandString2,
						_timeout, respData);

				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == (byte) 0x00) {
						isCommandRunning = false;
						return 3;
					} else {
						rt = 9;
						int len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
						}
					}
				}
				if ((loopNum < maxLoopNum)
						&& (rt != 0x63 || cmd != 0x60)) {
					try {
						Thread.sleep(450);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum)
					&& (rt != 0x63 || cmd != 0x60));

			// Only a 0x63 status leaves a response pending. Here isCommandRunning stays set while
			// emv_secondResponse runs with mode 3.
			if (rt != 0x63) {
				isCommandRunning = false;

				return returnACK(r, respData);
			} else {
				final int timeout = _timeout;
				new Thread(new Runnable() {
					@Override
					public void run() {
						emv_secondResponse(timeout, 3, null);
					}
				}).start();
			}

			return returnACK(r, respData);
		}

		// Reached only by the BTPay and MiniSmart II or Augusta paths, which send their raw
		// command once. An empty reply returns rt, which is still 9.
		r = sendCommand_helper(commandString2, _timeout, respData);
		if (respData.resData == null || respData.resData.length == 0) {
			isCommandRunning = false;
			return rt;
		}
		byte[] tmp2 = respData.resData;
		// Status words are read from three reply shapes: 9 bytes with 0x15 at offset 3 (bytes 4
		// and 5), 3 bytes starting with 0x15, or any 2-byte reply. Example: 0x15, 0x01, 0x02
		// returns 2 + 1 * 256 = 258.
		if (respData.resData.length == 9 && tmp2[3] == 0x15) {
			isCommandRunning = false;
			return tmp2[5] + tmp2[4] * 256;
		} else if (respData.resData.length == 3 && tmp2[0] == 0x15) {
			isCommandRunning = false;
			return tmp2[2] + tmp2[1] * 256;
		} else if (respData.resData.length == 2) {
			isCommandRunning = false;
			return tmp2[1] + tmp2[0] * 256;
		} else if (r == TaskManager.TaskStartRet.SUCCESS) {
			// no second response is awaited for BTPay devices
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
				final int timeout = _timeout;
				new Thread(new Runnable() {
					@Override
					public void run() {
						emv_secondResponse(timeout, 3, null);
					}
				}).start();
			}
		} else {
			// On a failed send with a longer reply, bytes 1 and 2 form the status; shorter replies
			// go to returnACK.
			isCommandRunning = false;
			if (tmp2.length < 3) {
				return returnACK(r, respData);
			}
			return tmp2[2] + tmp2[1] * 256;
		}

		return returnACK(r, respData);
	}

	public int emv_retrieveTransactionResult(byte[] tags,
			Map<String, Map<String, byte[]>> retrievedTags) {

		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}

		// Only the listed device types support this call; any other type returns 20.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			return 20;
		}

		if (!device_isConnected()) {

			return 1;
		}

		// The tag list must be 1 to 2032 bytes and the output map non-null; otherwise 27392 is
		// returned before isCommandRunning is set.
		if (tags == null || tags.length == 0 || tags.length > 2032
				|| retrievedTags == null) {

			return 27392;
		}
		ResDataStruct respData = new ResDataStruct();
		byte[] payload;
		byte[] tvlData;
		String commandString = "";
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {

			int cmd = 0x00;
			int rt = 9;
			int loopNum = 0;
			// Retries every 100 ms until status 0 with command byte 0x60, within maxLoopNum
			// attempts. Any other final status returns through returnACK without touching
			// retrievedTags.
			do {
				payload = tags;
				commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60,
						(byte) 0x13, payload));
				r = sendCommand_helper(commandString,
						_timeout, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == (byte) 0x00) {
						isCommandRunning = false;
						return 3;
					} else {
						rt = 9;
						int len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
						}
					}
				}
				if ((loopNum < maxLoopNum)
						&& (rt != 0x00 || cmd != 0x60)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum)
					&& (rt != 0x00 || cmd != 0x60));

			if (rt != 0x00) {
				isCommandRunning = false;

				return returnACK(r, respData);
			}

			int dataLen = 0;
			// Big-endian length at offsets 12 and 13, which counts the attribute byte at 14. The
			// TLV block of dataLen - 1 bytes starts at 15 and is parsed only if it fits inside the
			// reply.
			if (respData.resData.length > 13) {
				dataLen = (respData.resData[12] & 0xFF) << 8
						| (respData.resData[13] & 0xFF);
			}

			byte attribute = 0;
			if (dataLen > 1 && dataLen - 1 <= respData.resData.length - 15) {
				attribute = respData.resData[14];
				tvlData = new byte[dataLen - 1];
				System.arraycopy(respData.resData, 15, tvlData, 0, tvlData.length);

				byte[] tlvData = tvlData;
				Map<String, Map<String, byte[]>> returnTags = Common
						.processTLV(tlvData);
				// putAll merges the result into the caller's map, replacing entries with matching
				// keys and keeping the others.
				retrievedTags.putAll(returnTags);
			}
		} else {
			payload = tags;
			// The Augusta form is "7246" "0701", then the tag list length as two hex digits, "00",
			// then the tags in hex, sent with a timeout of 0.
			commandString = "7246" + "0701"
					+ String.format(Locale.US, "%02X", (byte) payload.length) + "00"
					+ Common.getHexStringFromBytes(payload);
			r = sendCommand_helper(commandString, 0, respData);
			if (respData.resData != null) {
				if (respData.resData.length > 7) {
					// A reply with 0x06 at offset 3 carries TLV data from offset 4, with the last
					// three bytes excluded. Example: a 20-byte reply yields 13 TLV bytes.
					if (respData.resData[3] == (byte) 0x06) {
						int tvlLen = respData.resData.length - 7;
						tvlData = new byte[tvlLen];
						System.arraycopy(respData.resData, 4, tvlData, 0, tvlData.length);
						byte[] tlvData = tvlData;
						Map<String, Map<String, byte[]>> returnTags = Common.processTLV(tlvData);
						retrievedTags.putAll(returnTags);
					}
				}
			}
		}

		// The status is computed from the raw reply before convertIDG processes respData, and is
		// then stored in respData.statusCode.
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;

		return returnCode;

	}

	public int emv_cancelTransaction(ResDataStruct respData) {
		// A null respData cannot carry a status, so 27392 is only returned.
		if(respData == null){
			return 27392;
		}

		if(!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB){
			respData.statusCode = 20;
			return 20;
		}

		String commandString = "";
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// The flag is raised before the 300 ms pause, so an emv_completeTransaction call
			// arriving in that window returns 6144 instead of sending.
			emvCancelTransaction = true;

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();

			}

			byte[] payload;
			int cmd;
			int rt;

			rt = 9;
			cmd = 0x00;

			int loopNum = 0;

			do {
				payload = new byte[0];
				commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05,
						(byte) 0x01, payload));
				r = sendCommand_helper(commandString,
						0, respData);
				loopNum++;
				// No response counts as a failed attempt, with status 0x15 and an extra 500 ms
				// wait.
				if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
					rt = 0x15;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						cancelTransaction = false;
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == (byte) 0x00) {
						// A lone zero-byte reply is retried while attempts remain. continue jumps
						// to the loop test, where command 0 is not 0x05, so another attempt
						// follows.
						if (loopNum < maxLoopNum) {
							rt = 0x00;
							cmd = 0x00;
							continue;
						} else {
							cancelTransaction = false;
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					} else {
						rt = 9;
						int len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							// Any non-zero status is collapsed to 9, so only status 0 with command
							// 0x05 ends the loop early.
							if (rt != (byte) 0x00) {
								rt = 9;
							}
						}
					}
				}
				if ((loopNum < maxLoopNum)
						&& (rt != 0x00 || cmd != 0x05)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum)
					&& (rt != 0x00 || cmd != 0x05));
		} else {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				runEMVTransaction = true;
				// Augusta waits in 250 ms steps for LED control to finish before sending "7246"
				// "06".
				while (runLEDControl) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e1) {
					}
				}
			}

			commandString = "7246" + "06";
			r = sendCommand_helper(commandString, 0, respData);

			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				runEMVTransaction = false;
				// For Augusta, isCommandRunning is cleared by this thread after the
				// after-transaction LED stage runs, not by the caller.
				new Thread(new Runnable() {
					@Override
					public void run() {
						emv_controlLED_Transaction(
								Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION,
								5);
						isCommandRunning = false;
					}
				}).start();
			}
		}

		// As in emv_retrieveTransactionResult, the status comes from returnACK before convertIDG,
		// and is stored in respData.statusCode for every device type.
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			isCommandRunning = false;
		}
		respData.statusCode = returnCode;

		return returnCode;
	}

	private byte[] lcd_data = null;

}
