/*
 * Sends PIN-pad and LCD commands to an attached reader and turns each reply into an integer result
 * code. Every public method follows the same path. It checks two readiness flags, then the
 * connected device type, then the connection. Next it builds a payload, wraps it with
 * Common.grsiP2Command, hex-encodes it and sends it through sendCommand_helper, retrying up to
 * maxLoopNum times. The PIN methods stop retrying once reply byte 10 echoes 0x62 and byte 11 is
 * zero; the LCD methods stop on 0x83. The static flags isCommandRunning and cancelPINEntry are
 * shared state that the methods set and clear around each command, and waitForNotification runs
 * once before each send loop.
 */
package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;

public class IDT_Device {

	/**
	 * Selects which command family is accepted: only the NEO2 types take the PIN methods, and only
	 * the VP8800 types take the LCD methods. With this default value every method returns 20 once
	 * the readiness check passes.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Written by this class but not read here: set true only after pin_cancelPINEntry gets result
	 * 0, and reset to false by the PIN-entry, function-key, numeric-key and amount methods before
	 * they send.
	 */
	private static boolean cancelPINEntry = false;

	/**
	 * Upper bound on send attempts per command. The loops are do-while, so at least one send
	 * happens even when this is 0 or negative. With the default of 1, the first send is the only
	 * one and no sleep occurs.
	 */
	public static int maxLoopNum = 1;

	/**
	 * Together with readyForCardSwipe, this must be true or every method returns 29696 before
	 * touching the device.
	 */
	private boolean readyForNextCommand = true;

	/**
	 * Set true just before waitForNotification and cleared on each response-failure return and at
	 * normal completion. The PIN methods that start a background thread leave it true when they
	 * return.
	 */
	public static boolean isCommandRunning = false;

	public static boolean readyForCardSwipe = true;

	/**
	 * Cancels the PIN entry session.
	 */
	public int pin_cancelPINEntry() {

		// The readiness gate runs before the device-type check, so a busy instance reports 29696
		// even when the connected device is unsupported.
		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)) {
			// The not-connected return happens before isCommandRunning is set, so there is nothing
			// to clear.
			if (device_isConnected() == false) {
				return 1;
			}
			// The response structure is local, so the caller only sees the return code, not the
			// cancel reply.
			ResDataStruct respData = new ResDataStruct();
			int returnCode;
			String cmd = "";
			// Starts non-zero so the loop keeps retrying until a reply longer than 11 bytes
			// supplies a real status byte. For example, a 12-byte reply with [10]=0x62 and
			// [11]=0x00 sets cmd to "62" and statusByte to 0, which ends the loop.
			int statusByte = 9;
			int checkCount = 0;
			isCommandRunning = true;

			// Called once before the loop, not before each retry.
			waitForNotification();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				byte Data[] = new byte[0];
				// cmd first holds the full hex command string. After a long enough reply it is
				// overwritten with the two-character echo of byte 10, which is what the loop
				// condition tests.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x62, (byte)0x00, Data));// PIN;CANCEL
				r = sendCommand_helper(cmd, 0, respData);
				checkCount++;

				// When the send does not start, statusByte and cmd keep their previous values, so
				// the loop retries if attempts remain.
				if (r == TaskStartRet.SUCCESS) {
					// A started send with no reply data ends the command at once with 21,
					// bypassing returnACK and convertIDG.
					if (respData.resData == null) {
						returnCode = 21;
						isCommandRunning = false;
						respData.statusCode = returnCode;
						return returnCode;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						// A reply made of the single byte 0x00 is treated as its own outcome and
						// returns 3 without further parsing.
						returnCode = 3;
						isCommandRunning = false;
						respData.statusCode = returnCode;
						return returnCode;
					} else {
						// Reset on every parsed reply so that a reply of 11 bytes or fewer counts
						// as not finished and triggers another attempt.
						statusByte = 0x09;
						int length = respData.resData.length;
						if (length > 11) {
							// Byte 11 is the status and byte 10 the echoed command group. %02X
							// formats a negative byte as unsigned, so 0x83 becomes "83".
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
				// Uses the same test as the loop condition, so the 100 ms pause happens only when
				// another attempt will follow. An interrupt just ends the pause early.
				if ((checkCount < maxLoopNum)
						&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62"))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
				}

			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62")));

			// The final code comes from returnACK on the last start status and reply, whether or
			// not the status/echo condition was met before attempts ran out.
			returnCode = returnACK(r, respData);

			if (returnCode == 0) {
				// Only a zero result records the cancel.
				cancelPINEntry = true;
			}

			// convertIDG runs after the code is computed, so it cannot change the value returned
			// here.
			convertIDG(respData, 0);

			isCommandRunning = false;

			respData.statusCode = returnCode;

			return returnCode;

		}

		// if device not supported
		return 20;

	}

	/**
	 * Displays the custom message via LCD Display and get device's encrypted PIN
	 * block and KSN.
	 *
	 * @param PANKeyType Specifies the PAN key type.
	 * @param PAN        Specifies PAN data.
	 * @param PINMaxLen  Specifies the maximum allowable length of PIN.
	 * @param PINMinLen  Specifies the minimum allowable length of PIN.
	 * @param LCDMsg     Specifies the message to display.
	 * @param respData   Response data.
	 */
	public int pin_displayMessageGetEncryptedPIN(byte PANKeyType, byte[] PAN,
			byte PINMaxLen, byte PINMinLen, byte[] LCDMsg,
			ResDataStruct respData) {

		// Checked before readiness, so a null respData yields 27392 in any state.
		if (respData == null) {
			// error: use bad parameter(s)
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;
			// Payload is [PANKeyType][PAN length][PAN][PINMaxLen][PINMinLen][message
			// length][message], which is 5 fixed bytes. With a 16-byte PAN and a 10-byte message
			// it is 31 bytes: the PAN occupies 2–17, max 18, min 19, message length 20, message
			// 21–30.
			int length = 5
					+ (PAN == null ? 0 : PAN.length)
					+ (LCDMsg == null ? 0 : LCDMsg.length);

			byte Data[] = new byte[length];

			Data[0] = PANKeyType;
			// The cast keeps only the low 8 bits of the length, while the whole array is still
			// copied.
			Data[1] = (byte) (PAN == null ? 0 : PAN.length);
			int offset = 2;
			if (PAN != null && PAN.length > 0) {
				System.arraycopy(PAN, 0, Data, offset, PAN.length);
				offset += PAN.length;
			}
			Data[offset++] = PINMaxLen;
			Data[offset++] = PINMinLen;
			Data[offset++] = (byte) (LCDMsg == null ? 0 : LCDMsg.length);
			if (LCDMsg != null && LCDMsg.length > 0) {
				System.arraycopy(LCDMsg, 0, Data, offset,
						LCDMsg.length);
				offset += LCDMsg.length;
			}

			// Cleared before entry starts so that a cancel recorded earlier does not carry over
			// into this session.
			cancelPINEntry = false;
			isCommandRunning = true;

			waitForNotification();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				// Data is built once outside the loop, so every retry sends the same payload.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x62, (byte)0x01, Data));// PIN;ENTER
				r = sendCommand_helper(cmd, 0, respData);

				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					} else {
						statusByte = 0x09;
						// Reuses the payload-length variable for the reply length; Data is already
						// built, so it no longer matters.
						length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
				if ((checkCount < maxLoopNum)
						&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62"))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
				}

			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62")));

			// When checkSecondResponse reports true, its stored statusCode is returned directly.
			// returnACK and convertIDG are skipped, and isCommandRunning is not touched here.
			if (checkSecondResponse(r, respData)) {
				return respData.statusCode;
			}

			// Tests only the status byte. If attempts ran out, a zero status can coexist with an
			// echo other than "62", and this branch still runs.
			if (statusByte == 0x00) {// check status byte

				// The thread starts before returnACK and convertIDG below, so it runs concurrently
				// with them and with the caller. isCommandRunning stays true on this path.
				new Thread(new Runnable() {
					public void run() {
						emv_secondResponse(182, 5, null);
					}
				}).start();
			}

			else {
				isCommandRunning = false;
			}

			// Reached on both branches; the result code is computed the same way whether or not
			// the thread was started.
			int returnCode = returnACK(r, respData);

			convertIDG(respData, 0);
			respData.statusCode = returnCode;

			return returnCode;

		}

		// if device not supported
		return 20;
	}

	/**
	 * Gets the PIN entered on a device after pressing function key.
	 *
	 * @param respData Response data.
	 */
	public int pin_getFunctionKey(ResDataStruct respData) {

		if (respData == null) {
			// error: use bad parameter(s)
			return 27392;
		}

		// As in the other PIN methods, the respData check comes first and readiness second.
		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;

			isCommandRunning = true;
			// Cleared before the request, as in the other PIN entry methods.
			cancelPINEntry = false;

			waitForNotification();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				byte Data[] = new byte[0];
				// No payload; subcommand 0x02 of group 0x62.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x62, (byte)0x02, Data));// PIN;GET FUNCTION KEY
				r = sendCommand_helper(cmd, 0, respData);

				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					} else {
						statusByte = 0x09;
						int length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
				if ((checkCount < maxLoopNum)
						&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62"))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
				}

			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62")));

			// Same early exit as in the encrypted-PIN method: when it triggers, returnACK and
			// convertIDG are skipped.
			if (checkSecondResponse(r, respData)) {
				return respData.statusCode;
			}
			// On a zero status, readPINData(0) runs on its own thread and isCommandRunning is left
			// true; otherwise the flag is cleared here.
			if (statusByte == 0x00) {// check status byte

				new Thread(new Runnable() {
					public void run() {
						readPINData(0);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}
			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			respData.statusCode = returnCode;
			return returnCode;

		}
		// if device not supported
		return 20;
	}

	/**
	 * Displays the custom message via LCD and get device's numeric key input.
	 *
	 * @param DisplayFlag      Flags for display operation.
	 * @param KeyMaxLen        Specifies the maximum allowable key input length.
	 * @param KeyMinLen        Specifies the minimum allowable key input length.
	 * @param TextDisplayMsg   Text/Custom Message for display.
	 * @param DisplayMsgSig    (Optional) Display Message Signature.
	 * @param respData         Response data.
	 */
	public int pin_displayMessageGetNumericKey(byte DisplayFlag, byte KeyMaxLen,
			byte KeyMinLen, byte[] TextDisplayMsg, byte[] DisplayMsgSig,
			ResDataStruct respData) {
		if (respData == null) {
			// error: use bad parameter(s)
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;

			// Payload is [DisplayFlag][KeyMaxLen][KeyMinLen][text][signature] with no length
			// bytes, so the split between text and signature is not encoded. An 8-byte text with a
			// 4-byte signature gives 15 bytes.
			int length = 3 + (TextDisplayMsg == null ? 0 : TextDisplayMsg.length)
					+ (DisplayMsgSig == null ? 0 : DisplayMsgSig.length);
			byte Data[] = new byte[length];
			Data[0] = DisplayFlag;
			Data[1] = KeyMaxLen;
			Data[2] = KeyMinLen;

			int offset = 3;
			if (TextDisplayMsg != null && TextDisplayMsg.length > 0) {
				System.arraycopy(TextDisplayMsg, 0, Data, offset,
						TextDisplayMsg.length);
				offset += TextDisplayMsg.length;
			}

			// A null or empty signature adds nothing, so the payload then ends right after the
			// text.
			if (DisplayMsgSig != null && DisplayMsgSig.length > 0) {
				System.arraycopy(DisplayMsgSig, 0, Data, offset,
						DisplayMsgSig.length);
				offset += DisplayMsgSig.length;
			}

			isCommandRunning = true;
			cancelPINEntry = false;

			waitForNotification();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				// Subcommand 0x03 of group 0x62, sent with the payload built above.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x62, (byte)0x03, Data));
				r = sendCommand_helper(cmd, 0, respData);

				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					} else {
						statusByte = 0x09;
						length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
				if ((checkCount < maxLoopNum)
						&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62"))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
				}

			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62")));

			// Same early exit as in the other PIN methods, skipping returnACK and convertIDG when
			// it triggers.
			if (checkSecondResponse(r, respData)) {
				return respData.statusCode;
			}

			// As in the function-key method, a zero status hands off to readPINData(0) on a new
			// thread and leaves isCommandRunning true.
			if (statusByte == 0x00) {// check status byte

				new Thread(new Runnable() {
					public void run() {
						readPINData(0);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}

			int returnCode = returnACK(r, respData);

			convertIDG(respData, 0);
			respData.statusCode = returnCode;

			return returnCode;

		}

		// if device not supported
		return 20;
	}

	/**
	 * Displays the custom message via LCD Display and get device's amount inputs
	 * from numeric keys on terminal.
	 *
	 * @param DisplayFlag      Flags for display operation.
	 * @param KeyMaxLen        Specifies the maximum allowable input length.
	 * @param KeyMinLen        Specifies the minimum allowable input length.
	 * @param TextDisplayMsg   Text/Custom Message for display.
	 * @param DisplayMsgSig    (Optional) Display Message Signature.
	 * @param respData         Response data.
	 */
	public int pin_displayMessageGetAmount(byte DisplayFlag, byte KeyMaxLen,
			byte KeyMinLen, byte[] TextDisplayMsg, byte[] DisplayMsgSig,
			ResDataStruct respData) {
		if (respData == null) {
			// error: use bad parameter(s)
			return 27392;
		}

		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;

			// Same layout as the numeric-key payload, [flag][max][min][text][signature], with no
			// length bytes.
			int length = 3 + (TextDisplayMsg == null ? 0 : TextDisplayMsg.length)
					+ (DisplayMsgSig == null ? 0 : DisplayMsgSig.length);

			byte Data[] = new byte[length];
			Data[0] = DisplayFlag;
			Data[1] = KeyMaxLen;
			Data[2] = KeyMinLen;

			int offset = 3;
			if (TextDisplayMsg != null && TextDisplayMsg.length > 0) {
				System.arraycopy(TextDisplayMsg, 0, Data, offset,
						TextDisplayMsg.length);
				offset += TextDisplayMsg.length;
			}

			if (DisplayMsgSig != null && DisplayMsgSig.length > 0) {
				System.arraycopy(DisplayMsgSig, 0, Data, offset,
						DisplayMsgSig.length);
				offset += DisplayMsgSig.length;
			}

			isCommandRunning = true;
			cancelPINEntry = false;

			waitForNotification();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				// Subcommand 0x04 of group 0x62.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x62, (byte)0x04, Data));
				r = sendCommand_helper(cmd, 0, respData);

				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					} else {
						statusByte = 0x09;
						length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
				if ((checkCount < maxLoopNum)
						&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62"))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
				}

			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("62")));

			// There is no checkSecondResponse step in this method, so it goes straight from the
			// loop to the status-byte test.
			if (statusByte == 0x00) {// check status byte

				new Thread(new Runnable() {
					public void run() {
						readPINData(0);
					}
				}).start();
			} else {
				isCommandRunning = false;
			}

			// The result code is produced regardless of which branch ran above.
			int returnCode = returnACK(r, respData);

			convertIDG(respData, 0);
			respData.statusCode = returnCode;

			return returnCode;

		}

		// if device not supported
		return 20;
	}

	/**
	 * Resets LCD display
	 */
	public int lcd_resetInitialState() {

		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		// The LCD methods accept only the two VP8800 types and return 20 for anything else.
		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}

			int returnCode;
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;
			isCommandRunning = true;

			waitForNotification();
			// A local response object, so the caller receives only the return code.
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r = TaskStartRet.SUCCESS;
			// Unlike the PIN loops, the LCD loops have no pause, so retries follow each other
			// immediately. The loop ends when the reply echoes "83" with status 0, or when
			// attempts run out.
			do {
				byte Data[] = new byte[0];
				// Subcommand 0x01 of group 0x83 with an empty payload.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte)0x83, (byte)0x01, Data));// Reset Lcd Display
				r = sendCommand_helper(cmd, 0, respData);
				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						returnCode = 21;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						returnCode = 3;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else {
						statusByte = 0x09;
						int length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("83")));

			// As in pin_cancelPINEntry, isCommandRunning is cleared only after returnACK and
			// convertIDG have run.
			returnCode = returnACK(r, respData);

			convertIDG(respData, 0);

			isCommandRunning = false;

			respData.statusCode = returnCode;

			return returnCode;
		}

		// if device not supported
		return 20;
	}

	/**
	 * Enables custom display mode.
	 *
	 * @param enable Specifies whether the custom display mode is enabled.
	 */
	public int lcd_customDisplayMode(boolean enable) {

		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}

			int returnCode;
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;
			isCommandRunning = true;

			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				byte Data[] = new byte[0];
				// The flag chooses the subcommand, 0x08 to enable and 0x09 to disable. The payload
				// is empty either way.
				if (enable) {
					cmd = Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte)0x83, (byte)0x08, Data));// Enable Custom Display mode
				} else {
					cmd = Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte)0x83, (byte)0x09, Data));// Disable Custom Display mode
				}
				r = sendCommand_helper(cmd, 0, respData);
				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						returnCode = 21;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						returnCode = 3;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else {
						statusByte = 0x09;
						int length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("83")));

			returnCode = returnACK(r, respData);

			convertIDG(respData, 0);

			isCommandRunning = false;

			respData.statusCode = returnCode;

			return returnCode;
		}

		// if device not supported
		return 20;
	}

	/**
	 * Sets foreground background color.
	 *
	 * @param foreRGB Foreground color in RGB format.
	 * @param backRGB Background color in RGB format.
	 */
	public int lcd_setForeBackColor(byte[] foreRGB, byte[] backRGB) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}

			// Validation runs after the readiness, device-type and connection checks, so those
			// codes take precedence over 27392. Each colour must be exactly 3 bytes.
			if ((foreRGB == null) || (foreRGB.length != 3) || (backRGB == null)
					|| (backRGB.length != 3)) {
				// error: use bad parameter(s)
				return 27392;
			}
			int returnCode;
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				// Indices 0 and 4 keep Java's default zero. With foreRGB {FF,00,00} and backRGB
				// {00,00,FF}, the payload is 00 FF 00 00 00 00 00 FF.
				byte Data[] = new byte[8];
				Data[1] = foreRGB[0];
				Data[2] = foreRGB[1];
				Data[3] = foreRGB[2];

				Data[5] = backRGB[0];
				Data[6] = backRGB[1];
				Data[7] = backRGB[2];

				// The 8-byte payload goes out under subcommand 0x0A of group 0x83.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte)0x83, (byte)0x0A, Data));// Set foreground/background color
				r = sendCommand_helper(cmd, 0, respData);

				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						returnCode = 21;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						returnCode = 3;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else {
						statusByte = 0x09;
						int length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("83")));

			// Same completion as the other LCD methods: returnACK on the last attempt, then
			// convertIDG, then the flag is cleared.
			returnCode = returnACK(r, respData);

			convertIDG(respData, 0);

			isCommandRunning = false;

			respData.statusCode = returnCode;

			return returnCode;
		}
		// if device not supported
		return 20;
	}

	/**
	 * Clears LCD's display.
	 */
	public int lcd_clearDisplay() {

		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}

			int returnCode;
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				byte Data[] = new byte[0];
				// Subcommand 0x0D of group 0x83 with an empty payload.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte)0x83, (byte)0x0D, Data));// Clear display
				r = sendCommand_helper(cmd, 0, respData);

				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						returnCode = 21;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						returnCode = 3;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else {
						statusByte = 0x09;
						int length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("83")));

			// The result code is computed from the last attempt, as in the other LCD methods.
			returnCode = returnACK(r, respData);

			convertIDG(respData, 0);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		// if device not supported
		return 20;
	}

	/**
	 * Captures a signature.
	 *
	 * @param timeout Time out period for the capture.
	 */
	public int lcd_captureSignature(int timeout) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			// not ready for a new command
			return 29696;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (device_isConnected() == false) {
				return 1;
			}

			int returnCode;
			String cmd = "";
			int statusByte = 9;
			int checkCount = 0;
			isCommandRunning = true;

			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r = TaskStartRet.SUCCESS;
			do {
				byte Data[] = new byte[2];
				// The cast keeps only the low 8 bits of timeout, so 300 is sent as 44. The second
				// byte is always 0x02.
				Data[0] = (byte) timeout;
				Data[1] = 0x02;
				// Subcommand 0x02 of group 0x83.
				cmd = Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte)0x83, (byte)0x02, Data));// Capture signature
				r = sendCommand_helper(cmd, 0, respData);

				checkCount++;

				if (r == TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						returnCode = 21;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						returnCode = 3;
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
						return returnCode;
					} else {
						statusByte = 0x09;
						int length = respData.resData.length;
						if (length > 11) {
							statusByte = respData.resData[11];
							cmd = ""
									+ String.format("%02X", respData.resData[10]);
						}
					}
				}
			} while ((checkCount < maxLoopNum)
					&& (statusByte != 0x00 || !cmd.equalsIgnoreCase("83")));

			returnCode = returnACK(r, respData);

			// The reply is processed into the local object, which the method does not expose; only
			// the return code reaches the caller.
			convertIDG(respData, 0);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		// if device not supported
		return 20;
	}

}
