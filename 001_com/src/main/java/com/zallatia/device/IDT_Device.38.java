package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;

public class IDT_Device {
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;

	private IDTechBluetooth bluetooth = null;

	private OnReceiverListenerLCD lcdListener;

	public static boolean emvCancelTransaction;

	// number of times a command is sent before giving up
	public static int maxLoopNum = 1;

	/**
	 * These flags are static, so a command running on one instance blocks commands on every other
	 * instance.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * Static and shared by all instances. Until it is changed from DEVICE_UNIMAG, the VP8800 and
	 * NEO2 commands below return 20.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public int pin_promptCreditDebit(final byte bnfi, final String msg, final int delay, final ResDataStruct resData) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		// resData is checked before the busy, device and connection checks, so a null struct
		// always returns 27392.
		if (resData == null) {
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		// This check runs after the connection check, so a bad argument on a disconnected reader
		// returns 1, not 27392. The delay must be 2 to 20 inclusive.
		if ((delay < 2 || delay > 20) || msg == null || (msg != null && msg.length() > 50)) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		int cnt = 0;

		// Three header bytes, the message, then a terminating zero: "PIN" gives 7 bytes, and an
		// empty message gives 4.
		byte[] data = new byte[msg.length() + 4];
		int idx = 0;

		data[idx++] = (byte) delay;
		data[idx++] = bnfi;
		data[idx++] = 0x00;

		if (msg != null && msg.length() > 0) {
			char[] msgChar = msg.toCharArray();
			for (int i = 0; i < msgChar.length; i++) {
				// Each char keeps only its low 8 bits.
				data[idx + i] = (byte) msgChar[i];
			}

			idx += msgChar.length;
		}

		data[idx] = 0x00;

		TaskManager.TaskStartRet ret;

		// The command is resent until byte 11 is 0x00 and byte 10 echoes 0x83, or until maxLoopNum
		// attempts are used. At the default of 1 it is sent once.
		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x83, (byte) 0x42, data)), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				// A null reply after a successful send ends the command with status 21 and no
				// resend.
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				// A reply of a single zero byte ends the command with status 3 and no resend.
				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				// A reply of 12 bytes or fewer keeps status 0x09 and counts as failed, so it is
				// resent while attempts remain.
				resByte11 = 0x09;
				// byte 10 echoes the command, byte 11 holds its status; 0xEE/0xF0 means failure
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					// The failure reply stops resending at once, even if attempts remain.
					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}

					if (resByte11 != 0x00) {
						resByte11 = 0x09;
					}
				}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x83));

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		isCommandRunning = false;

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int ws_requestCSR(final ResDataStruct resData) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		if (resData == null) {
			return 27392;
		}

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
		int cnt = 0;
		TaskManager.TaskStartRet ret;

		// The command is resent until byte 11 is 0x00 and byte 10 echoes 0x85, or until maxLoopNum
		// attempts are used.
		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x85, (byte) 0x00, new byte[]{})), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}

					if (resByte11 != 0x00) {
						resByte11 = 0x09;
					}
				}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x85));

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		isCommandRunning = false;

		// On the 0xEE/0xF0 failure reply, stringArray is not allocated and keeps whatever the
		// caller left in it.
		if (resByte10 == (byte) 0xEE && resByte11 == (byte) 0xF0) {
			resData.statusCode = errCode;

			return resData.statusCode;
		}

		// six strings, each preceded by a two-byte big-endian length
		int idx = 0, len;
		resData.stringArray = new String[6];
		final int available = resData.resData == null ? 0 : resData.resData.length;

		for (int i = 0; i < 6; i++) {
			// With fewer than two bytes left there is no length to read, so this slot and all
			// remaining slots stay empty. An empty or null reply yields six empty strings.
			if (available - idx < 2) {
				resData.stringArray[i] = "";
				continue;
			}

			// Big-endian length: bytes 0x01 0x2C give 300. The mask on the high byte drops the
			// sign extension a negative Java byte would bring in.
			len = (resData.resData[idx] << 8 & 0x0000ff00) | (resData.resData[idx + 1] & 0x000000ff);
			idx += 2;

			// A declared length longer than the bytes left uses up the rest, so this slot and
			// every later one becomes an empty string.
			if (len > available - idx) {
				idx = available;
				resData.stringArray[i] = "";
			} else if (len > 0) {
				char[] csr = new char[len];
				for (int k = 0; k < len; k++) {
					// Each byte becomes the char with the same value, 0 to 255, with no charset
					// decoding.
					csr[k] = (char) (resData.resData[idx + k] & 0xff);
				}
				idx += len;
				resData.stringArray[i] = new String(csr);
			} else {
				resData.stringArray[i] = "";
			}
		}

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int ws_loadSSLCert(final String certAlias, final String encodedKeyAndCert) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (certAlias == null || certAlias.length() == 0
				|| encodedKeyAndCert == null || encodedKeyAndCert.length() == 0) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		int cnt = 0;

		// each field is preceded by a two-byte little-endian length
		byte[] data = new byte[certAlias.length() + encodedKeyAndCert.length() + 4];
		int idx = 0;

		// Low byte first: a 300-character alias gives 0x2C then 0x01. Lengths above 65535 lose
		// their high bits.
		data[idx++] = (byte) certAlias.length();
		data[idx++] = (byte) (certAlias.length() >> 8);

		char[] alias = certAlias.toCharArray();
		for (int i = 0; i < alias.length; i++) {
			// Each char keeps only its low 8 bits, so only chars up to 0xFF arrive unchanged.
			data[idx + i] = (byte) alias[i];
		}
		idx += certAlias.length();

		data[idx++] = (byte) encodedKeyAndCert.length();
		data[idx++] = (byte) (encodedKeyAndCert.length() >> 8);

		char[] cert = encodedKeyAndCert.toCharArray();
		for (int i = 0; i < cert.length; i++) {
			data[idx + i] = (byte) cert[i];
		}

		TaskManager.TaskStartRet ret;
		// The reply goes into a local struct, so the caller receives only the status code.
		ResDataStruct resData = new ResDataStruct();

		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x85, (byte) 0x01, data)), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}

					if (resByte11 != 0x00) {
						resByte11 = 0x09;
					}
				}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x85));

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		isCommandRunning = false;

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int ws_revokeSSLCert(final String certAlias) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (certAlias == null || certAlias.length() == 0) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		int cnt = 0;

		// The payload is the alias bytes alone, with no length prefix. Each char keeps its low 8
		// bits.
		byte[] data = new byte[certAlias.length()];
		int idx = 0;

		char[] alias = certAlias.toCharArray();
		for (int i = 0; i < alias.length; i++) {
			data[idx + i] = (byte) alias[i];
		}

		TaskManager.TaskStartRet ret;
		ResDataStruct resData = new ResDataStruct();

		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x85, (byte) 0x03, data)), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}

					if (resByte11 != 0x00) {
						resByte11 = 0x09;
					}
				}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x85));

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		isCommandRunning = false;

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int ws_deleteSSLCert(final String certAlias) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (certAlias == null || certAlias.length() == 0) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		int cnt = 0;

		// The payload is the alias bytes alone, with no length prefix. Each char keeps its low 8
		// bits.
		byte[] data = new byte[certAlias.length()];
		int idx = 0;

		char[] alias = certAlias.toCharArray();
		for (int i = 0; i < alias.length; i++) {
			data[idx + i] = (byte) alias[i];
		}

		TaskManager.TaskStartRet ret;
		ResDataStruct resData = new ResDataStruct();

		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x85, (byte) 0x02, data)), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}

					if (resByte11 != 0x00) {
						resByte11 = 0x09;
					}
				}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x85));

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		isCommandRunning = false;

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int ws_getCertChainType(final ResDataStruct resData) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		if (resData == null) {
			return 27392;
		}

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
		int cnt = 0;
		TaskManager.TaskStartRet ret;

		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x85, (byte) 0x04, new byte[]{})), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}

					// the chain type follows a one-byte length at offset 13
					if (resByte11 == (byte) 0x0 && resData.resData.length > 14 && resData.resData[13] == 0x01) {
						// If any of these checks fails, resData.ret keeps whatever value the
						// caller left in it.
						resData.ret = resData.resData[14];
					}

					if (resByte11 != 0x00) {
						resByte11 = 0x09;
					}
				}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x85));

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		isCommandRunning = false;

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int ws_updateRootCertificate(final String publicKeyId, final String issuerId, final String encodedPublicCerts) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (publicKeyId == null || publicKeyId.length() == 0
				|| issuerId == null || issuerId.length() == 0
				|| encodedPublicCerts == null || encodedPublicCerts.length() == 0) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		int cnt = 0;

		// each field is preceded by a two-byte little-endian length
		byte[] data = new byte[publicKeyId.length() + issuerId.length() + encodedPublicCerts.length() + 6];
		int idx = 0;

		// Low byte first: a 300-character key id gives 0x2C then 0x01. Lengths above 65535 lose
		// their high bits.
		data[idx++] = (byte) publicKeyId.length();
		data[idx++] = (byte) (publicKeyId.length() >> 8);

		char[] keyId = publicKeyId.toCharArray();
		for (int i = 0; i < keyId.length; i++) {
			data[idx + i] = (byte) keyId[i];
		}
		idx += publicKeyId.length();

		data[idx++] = (byte) issuerId.length();
		data[idx++] = (byte) (issuerId.length() >> 8);

		char[] issuerIdChars = issuerId.toCharArray();
		for (int i = 0; i < issuerIdChars.length; i++) {
			data[idx + i] = (byte) issuerIdChars[i];
		}
		idx += issuerId.length();

		data[idx++] = (byte) encodedPublicCerts.length();
		data[idx++] = (byte) (encodedPublicCerts.length() >> 8);

		char[] publicCerts = encodedPublicCerts.toCharArray();
		for (int i = 0; i < publicCerts.length; i++) {
			data[idx + i] = (byte) publicCerts[i];
		}

		TaskManager.TaskStartRet ret;
		ResDataStruct resData = new ResDataStruct();

		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x85, (byte) 0x05, data)), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}

					if (resByte11 != 0x00) {
						resByte11 = 0x09;
					}
				}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x85));

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		isCommandRunning = false;

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int pin_cancelPINEntry() {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		// Only readyForCardSwipe is checked, so this can be sent while
		// pin_displayMessageGetEncryptedPIN or pin_getFunctionKey still holds readyForNextCommand
		// false. This method never changes that flag.
		if (!readyForCardSwipe) {
			return 29696;
		}
		// Only the NEO2 USB and Bluetooth types accept this command. Any other type returns 20.
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		ResDataStruct resData = new ResDataStruct();

		isCommandRunning = true;
		waitForIdle();
		int cnt = 0;
		TaskManager.TaskStartRet ret;

		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x62, (byte) 0x00, new byte[]{})), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}

					if (resByte11 != 0x00) {
						resByte11 = 0x09;
					}
				}
			}

			// Wait 100 ms between attempts, but not after the final attempt.
			if (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x62)) {
				try {
					// An interrupt only shortens the pause. It is swallowed, and the thread's
					// interrupt flag stays cleared.
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x62));

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		isCommandRunning = false;

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int pin_displayMessageGetEncryptedPIN(final byte bnfi, final byte[] message, final byte modeIndex, final byte keySlotIndex
			, final byte[] optionalDataTag, final ResDataStruct resData) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		if (resData == null) {
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		// Layout is bnfi, message length, message, mode, key slot, tag length, tag. The 5 is the
		// fixed bytes, and a null array counts as empty.
		byte data[] = new byte[(message == null ? 0 : message.length) + (optionalDataTag == null ? 0 : optionalDataTag.length) + 5];
		int idx = 0;

		data[idx++] = bnfi;
		// Only the low 8 bits of the length are sent, so a 300-byte message is announced as 44.
		data[idx++] = (byte) (message == null ? 0 : message.length);

		if (message != null && message.length > 0) {
			System.arraycopy(message, 0, data, idx, message.length);
			idx += message.length;
		}

		data[idx++] = modeIndex;
		data[idx++] = keySlotIndex;
		data[idx++] = (byte) (optionalDataTag == null ? 0 : optionalDataTag.length);

		if (optionalDataTag != null && optionalDataTag.length > 0) {
			System.arraycopy(optionalDataTag, 0, data, idx, optionalDataTag.length);
		}

		isCommandRunning = true;
		// While readyForNextCommand is false, every command that checks it returns 29696 before
		// sending.
		readyForNextCommand = false;
		waitForIdle();
		int cnt = 0;
		TaskManager.TaskStartRet ret;

		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x62, (byte) 0x01, data)), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					readyForNextCommand = true;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					readyForNextCommand = true;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}
				}
			}

			// Wait 100 ms between attempts, but not after the final attempt.
			if (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x62)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x62));

		// When parseResponseData returns true, its statusCode is returned as is, and both busy
		// flags are left as they are.
		boolean isGetResponse = parseResponseData(ret, resData);
		if (isGetResponse) {
			return resData.statusCode;
		}

		// on success the PIN result arrives later; wait for it in the background
		if (resByte11 == 0x00) {
			// On this path isCommandRunning and readyForNextCommand stay set when the method
			// returns. They are cleared here only when the status byte is nonzero.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// emvCancelTransaction is static, so clearing it here affects every instance.
					emvCancelTransaction = false;
					emv_secondResponse(0xb6, 5, null);
				}
			}).start();
		} else {
			isCommandRunning = false;
			readyForNextCommand = true;
		}

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		resData.statusCode = errCode;

		return resData.statusCode;
	}

	public int pin_getFunctionKey(final ResDataStruct resData) {

		byte resByte10 = 0x00;
		byte resByte11 = 0x09;

		if (resData == null) {
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;
		// While readyForNextCommand is false, every command that checks it returns 29696 before
		// sending.
		readyForNextCommand = false;
		waitForIdle();
		int cnt = 0;
		TaskManager.TaskStartRet ret;

		do {
			ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x62, (byte) 0x02, new byte[]{})), 0, resData);
			cnt++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					readyForNextCommand = true;
					resData.statusCode = 21;
					return resData.statusCode;
				}

				if (resData.resData.length == 1 && resData.resData[0] == 0) {
					isCommandRunning = false;
					readyForNextCommand = true;
					resData.statusCode = 3;
					return resData.statusCode;
				}

				resByte11 = 0x09;
				if (resData.resData.length > 11) {
					resByte11 = resData.resData[11];
					resByte10 = resData.resData[10];

					if ((resByte10 == (byte) 0xEE) && (resByte11 == (byte) 0xF0)) {
						break;
					}
				}
			}

			// Wait 100 ms between attempts, but not after the final attempt.
			if (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x62)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		} while (cnt < maxLoopNum && (resByte11 != 0x00 || resByte10 != (byte) 0x62));

		boolean isGetResponse = parseResponseData(ret, resData);
		if (isGetResponse) {
			return resData.statusCode;
		}

		// on success the key press arrives later; wait for it in the background
		if (resByte11 == 0x00) {
			// On this path isCommandRunning and readyForNextCommand stay set when the method
			// returns. awaitFunctionKeyResponse runs on its own thread after this method returns.
			new Thread(new Runnable() {
				@Override
				public void run() {
					awaitFunctionKeyResponse(0);
				}
			}).start();
		} else {
			isCommandRunning = false;
			readyForNextCommand = true;
		}

		final int errCode = mapResponseCode(ret, resData);
		updateResponseStatus(resData, 0);

		resData.statusCode = errCode;

		return resData.statusCode;
	}

}
