/*
 * Sends control, configuration and card-read commands to a connected reader and returns each
 * outcome as an int code, with 0 counted as success by the mode setters. Every public command runs
 * the same gate first: it returns busy (29696) unless readyForNextCommand and readyForCardSwipe
 * are set, 1 when device_isConnected fails, 20 when the static connectedDevice is not a type the
 * command accepts, and 27392 for bad arguments. A command that passes sets the shared
 * isCommandRunning flag, calls waitForNotification, and sends a command string through
 * sendCommand_helper. Most then resend up to maxLoopNum times, pausing 100 ms between tries, until
 * byte 10 of the reply echoes the command and byte 11 holds an accepted status. The result goes
 * through returnACK, and the burst and poll setters then update the static mode flags that later
 * commands read.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

/**
 * Apart from readyForNextCommand, the state here is static, so every instance shares the mode
 * flags, the running flag and the connected device type.
 */
public class IDT_Device {

	/**
	 * Bounds the sends in each retry loop. With the default of 1 a command is sent once, and the
	 * 100 ms pause is skipped because it needs loopNum < maxLoopNum.
	 */
	public static int maxLoopNum = 1;						// repeat number in case command failure

	private boolean readyForNextCommand = true;				// signal for next task

	/**
	 * Set by device_setBurstMode after a reply that returnACK maps to 0. Together with
	 * isAutoPollOn it decides whether cardSeated is cleared.
	 */
	public	static boolean	isBurstModeOn = false;			// burst mode or not
	/**
	 * Set by device_setPollMode: a poll byte of 0 turns it on. While it is on,
	 * device_getTransactionResults waits 150 ms before polling.
	 */
	public	static boolean	isAutoPollOn = false;			// auto poll mode
	/**
	 * Raised before waitForNotification and lowered after the exchange, including on the early
	 * returns inside the polling loops.
	 */
	public	static boolean	isCommandRunning = false;		// signal indicates a command is in progress
	public	static boolean	readyForCardSwipe = true;		// signal for card swipe
	public static boolean  cardSeated = false;				// card seated state
	/**
	 * Compared against a per-command list of types at the start of most commands. A type missing
	 * from the list gives 20.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * device_controlBeep and device_selfCheck return 20 while this is false.
	 */
	public	static	boolean	_isTTK = false;					// TTK product?

	// *************************************************************************************************
	//
	// plays the beeper.
	// frequency: 1000~20000 Hz
	// duration: 1~65525
	//
	// *************************************************************************************************
	public int device_controlBeep(int index, int frequency, int duration)
	{
		int ec = 0;
		// The do { } while (false) block lets each failed check break straight to the single
		// return of ec. Every command below uses the same pattern.
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			// The beep needs both an AUGUSTA device type and the TTK flag; each check gives 20 on
			// its own.
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				ec = 20;
				break;
			}

			if (!_isTTK) {
				ec = 20;
				break;
			}

			// Both bounds are inclusive. For example, a frequency of 999 or a duration of 0
			// returns 27392 before anything is sent.
			if ((frequency < 1000) || (frequency > 20000)) {
				ec = 27392;
				break;
			}

			if ((duration < 1) || (duration > 65525)) {
				ec = 27392;
				break;
			}

			isCommandRunning = true;
			ResDataStruct	respData;
			TaskManager.TaskStartRet	r;
			waitForNotification();

			// play buzzer on TTK
			byte _index =(byte)(index & 0xFF);
			byte bF[] = new byte[2];
			byte bD[] = new byte[2];
			// Each value is split into a high byte then a low byte. For example, frequency 2000
			// (0x07D0) gives bF = {0x07, 0xD0}, and duration 500 (0x01F4) gives bD = {0x01, 0xF4}.
			// A duration up to 65525 always fits in the two bytes.
			bF[1] = (byte)(frequency%256);
			bF[0] = (byte)(frequency/256);
			bD[1] = (byte)(duration%256);
			bD[0] = (byte)(duration/256);
			String strFreq = Common.getHexStringFromBytes(bF);
			String strDuration = Common.getHexStringFromBytes(bD);
			strFreq += strDuration;
			respData = new ResDataStruct();

			// The format is prefix 7846, sub-code 04, the index as two hex digits, then frequency
			// and duration. With index 1 the string starts "78460401". This send uses a timeout
			// argument of 60, while every other send here uses 0 or 10.
			String tempStr = "7846" + "04" + String.format(Locale.US, "%02X", _index) + strFreq;
			r = sendCommand_helper(tempStr, 60, respData);
			// The running flag is cleared before returnACK turns the send result and reply into
			// the returned code.
			isCommandRunning = false;
			ec = returnACK(r, respData);
		} while (false);
		return ec;
	}

	public int device_controlLED(byte indexLED, byte control, int delayOn, int delayoff)
	{
		int ec = 0;
		TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.SUCCESS;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				ec = 20;
				break;
			}

			isCommandRunning = true;
			ResDataStruct	respData;

			waitForNotification();
			respData = new ResDataStruct();
			// Each delay is padded to four uppercase hex digits. For example, delayOn 500 and
			// delayoff 250 give "01F400FA".
			String delay = String.format(Locale.US, "%04X", delayOn) + String.format(Locale.US, "%04X", delayoff);
			// The delay fields are appended only when bit 0x02 of control is set. Otherwise only
			// the LED index and control byte follow the 7846 06 prefix.
			if ((control & 0x02) == 0x02)
			{
				// %02X on a byte prints its unsigned value, so an index of (byte)0x80 becomes
				// "80", not a negative number.
				ret = sendCommand_helper("7846" + "06" + String.format(Locale.US, "%02X", indexLED) + String.format(Locale.US, "%02X", control) + delay, 0, respData);
			}
			else
			{
				ret = sendCommand_helper("7846" + "06" + String.format(Locale.US, "%02X", indexLED) + String.format(Locale.US, "%02X", control), 0, respData);
			}

			isCommandRunning = false;
			ec = returnACK(ret, respData);
		} while (false);
		return ec;
	}

	public int device_controlLED_ICC(int control, int delayOn)
	{
		int ec = 0;
		TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.SUCCESS;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				ec = 20;
				break;
			}

			isCommandRunning = true;
			ResDataStruct	respData;

			waitForNotification();
			respData = new ResDataStruct();
			String delay = String.format(Locale.US, "%04X", delayOn);

			// This uses prefix 7246 and sub-code 20 with a single delay. For example, control 1
			// and delayOn 100 give "7246200010064" minus nothing: the string is "72462001"
			// followed by "0064".
			ret = sendCommand_helper("7246" + "20" + String.format(Locale.US, "%02X", control) + delay, 0, respData);
			isCommandRunning = false;
			ec = returnACK(ret, respData);
		} while (false);
		return ec;
	}

	public int device_getTransactionResults(IDTMSRData msrRet)
	{
		int ec = 0;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			// The null check on msrRet comes after the busy and connection checks, so a
			// disconnected reader returns 1 even when msrRet is null.
			if (msrRet == null) {
				ec = 27392;
				break;
			}

			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                    && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
				ec = 20;
				break;
			}

			isCommandRunning = true;
			ResDataStruct	respData;
			TaskManager.TaskStartRet ret;
			// The first poll uses request byte 0x40 and a timeout argument of 10. The 0x0B
			// follow-up below switches to 0x00 and a timeout of 0.
			byte bRep = 0x40;
			byte bCmd = (byte)0x03;
			byte waitingTime = 10;
			int loopNum = 0;

			waitForNotification();
			// short pause when auto poll mode is on
			if (isAutoPollOn) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) { }
			}
			respData = new ResDataStruct();

			// 1. poll for the card data
			int returnCode = 9;
			int command = 0x03;
			byte bData[] = new byte[0];
            byte bCmdTx[] = Common.grsiP2Command(bCmd, bRep, bData);
            String strCmd = Common.getHexStringFromBytes(bCmdTx);
            do {
                ret = sendCommand_helper(strCmd, waitingTime, respData);
                loopNum++;

                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    // A null reply returns 21, and a one-byte reply of 0 returns 3. Both returns
                    // skip returnACK and parseCardData3in1, so msrRet is left unchanged.
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        isCommandRunning = false;
                        return 3;
                    }
                    returnCode = 9;
                    int len = respData.resData.length;
                    // Status is read from byte 11 and the command echo from byte 10, but only when
                    // the reply is longer than 13 bytes. A shorter reply resets the status to 9.
                    if (len > 13) {
                        returnCode = respData.resData[11];
                        command = respData.resData[10];
                    }
                }

                // && binds tighter than ||, so the loop goes on while the status is neither 0 nor
                // 0x23, or while the echo is not 0x03. For example, status 0x23 with echo 0x03
                // stops it, and status 0 with echo 0x01 retries.
                if ((loopNum < maxLoopNum) && ((returnCode != 0) && (returnCode != 0x23) || (command != 0x03))) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) { }
                }
            } while ((loopNum < maxLoopNum) && ((returnCode != 0) && (returnCode != 0x23) || (command != 0x03)));

			// 2. on status 0x0B, poll again with the alternate request
			if ((ret == TaskManager.TaskStartRet.SUCCESS) && (returnCode == 0x0B)) {
				loopNum = 0;
                do {
                    bRep = 0x00;
                    bCmd = 0x03;
                    bData = new byte[0];
                    bCmdTx = Common.grsiP2Command(bCmd, bRep, bData);
                    strCmd = Common.getHexStringFromBytes(bCmdTx);
                    ret = sendCommand_helper(strCmd, 0, respData);
                    loopNum++;

                    if (ret == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            return 21;
                        } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                            isCommandRunning = false;
                            return 3;
                        }
                        returnCode = 9;
                        int rLen = respData.resData.length;
                        if (rLen > 13) {
                            returnCode = respData.resData[11];
                            command = respData.resData[10];
                        }
                    }

                    if ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x03))) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) { }
                    }
                } while ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x03)));
            }

            // returnACK sees only the last send result and the last reply, whichever phase
            // produced them.
            returnCode = returnACK(ret, respData);
            // These three codes from returnACK are reported as 0.
            if (returnCode == 60963 || returnCode == 60976 || returnCode == 60977) {
                returnCode = 0;
            }

            respData.statusCode = returnCode;
            // The reply is parsed into msrRet whatever returnCode is, and msrRet.result then holds
            // the same code that is returned.
            Common.parseCardData3in1(respData.resData, msrRet);
            msrRet.result = returnCode;

            isCommandRunning = false;
            ec = returnCode;
		} while (false);
		return ec;
	}

	public int device_selfCheck()
	{
		int ec = 0;
		TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.SUCCESS;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			// Self check needs the TTK flag whatever the device type is.
			if(!_isTTK)
			{
				ec = 20;
				break;
			}

			isCommandRunning = true;

			waitForNotification();

			ResDataStruct	respData;
			respData = new ResDataStruct();

			// two cases: UniPay I V readers are polled with command 0xC7; other products get the echo command directly
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
				byte bCmd = (byte)0xC7;
				byte bSub = 0x3B;
				int loopNum = 0;
				byte[] bData = {};				// empty
				int returnCode = 9;
				int command = 0;

				waitForVivo();
				do {
					byte bCmdTx[] = Common.grsiP2Command(bCmd, bSub, bData);
					String strCmd = Common.getHexStringFromBytes(bCmdTx);
					ret = sendCommand_helper(strCmd, 0, respData);
					loopNum++;

					if (ret == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							return 21;
						} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
							isCommandRunning = false;
							return 3;
						}
						returnCode = 9;
						int rLen = respData.resData.length;
						// Here a reply longer than 11 bytes is enough. Any nonzero status is
						// collapsed to 9, so only status 0 with echo 0xC7 ends the retries.
						if (rLen > 11) {
							returnCode = respData.resData[11];
							command = respData.resData[10];
							if (returnCode != 0) {
								returnCode = 9;
							}
						}
					}

					// resData[10] is a signed byte widened to int, so an echo of 0xC7 reads as
					// -57. Comparing against (byte)0xC7 gives the same value.
					if ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != (byte)0xC7))) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) { }
					}
				} while ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != (byte)0xC7)));
			}
			else
			{
                ret = sendCommand_helper("7846" + "50" + "01" + "00", 0, respData);
			}

			isCommandRunning = false;
			ec = returnACK(ret, respData);
		} while (false);
		return ec;
	}

	private static boolean _ignorePing = false;
	/**
	 * Set to true by pingVivoTech when a reply is longer than one byte. It is not set back to
	 * false in this class.
	 */
	private static boolean	_vivoAlive = false;

	void waitForVivo() {
	}

	/**
	 * True only while pingVivoTech's send is in flight.
	 */
	private static boolean pingRequest = false;

	/**
	 * Unlike the public commands, this ping skips the busy check and isCommandRunning. It sends
	 * once with no retry, and it maps the outcome through returnResult, not returnACK.
	 */
	int pingVivoTech()
	{
		int ec = 0;
		do {
			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			ResDataStruct	respData = new ResDataStruct();
			TaskManager.TaskStartRet ret;

			// Command 0x18 with sub-code 0x01 and an empty payload, the same request
			// device_pingDevice sends.
			byte bCmd = (byte)0x18;
			byte bSub = 0x01;

			byte bData[] = new byte[0];
			byte bCmdTx[] = Common.grsiP2Command(bCmd, bSub, bData);
			String strCmd = Common.getHexStringFromBytes(bCmdTx);

			pingRequest = true;
			ret = sendCommand_helper(strCmd, 0, respData);
			pingRequest = false;

			// any response longer than one byte marks the reader as alive
			if (respData.resData != null) {
				if (respData.resData.length > 1) {
					_vivoAlive = true;
				}
			}
			ec = returnResult(ret);
		} while (false);
		return ec;
	}

	public int device_pingDevice()
	{
		int ec = 0;
		TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.SUCCESS;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// Here the device type is checked before the connection, so an unsupported type
			// returns 20 even when no reader is connected.
			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                    && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                    && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
				ec = 20;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			isCommandRunning = true;
			waitForNotification();

			ResDataStruct	respData = new ResDataStruct();
		    byte bCmd = (byte)0x18;
			byte bRep = 0x01;
			byte bData[] = new byte[0];		// empty
			int loopNum = 0;
			int command = 0;
			int returnCode = 9;

			do {
				byte bCmdTx[] = Common.grsiP2Command(bCmd, bRep, bData);
				String strCmd = Common.getHexStringFromBytes(bCmdTx);
				ret = sendCommand_helper(strCmd, 0, respData);
				loopNum++;

				// A null reply counts as length 0 rather than returning 21 early. returnCode then
				// keeps its previous value, starting at 9, and the loop retries.
				int rLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (rLen > 11) {
					command = respData.resData[10];
					returnCode = respData.resData[11];
				}

				// Retries end once the reply carries status 0 and echoes 0x18, or once maxLoopNum
				// sends have been made.
				if ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x18))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			} while ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x18)));

			isCommandRunning = false;
			ec = returnACK(ret, respData);
		} while (false);
		return ec;
	}

	public int device_setBurstMode(byte onOrOff)
	{
		int ec = 0;
		TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.SUCCESS;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for supported device
			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                    && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
				ec = 20;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			isCommandRunning = true;
			waitForNotification();

			ResDataStruct	respData = new ResDataStruct();
			byte bRep = 0x00;
			byte bCmd = (byte)0x04;
			int loopNum = 0;
			int returnCode = 9;
			int command = 0;

			do {
				byte bData[];
				// Both NEO2 types get a five-byte payload with 0xDF 0xEE 0x7E ahead of the enable
				// byte and the on/off byte. The other types get 0xFF 0xF7 ahead of the same two
				// bytes. The payload is rebuilt on each pass, but it is identical every time.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
					bData = new byte[5];
					bData[0] = (byte)0xDF;
					bData[1] = (byte)0xEE;
					bData[2] = (byte)0x7E;
					bData[3] = 0x01;		// enable
					bData[4] = onOrOff;		// on / off
				} else {
					bData = new byte[4];

					bData[0] = (byte) 0xFF;
					bData[1] = (byte) 0xF7;
					bData[2] = 0x01;        // enable
					bData[3] = onOrOff;        // on / off
				}
				byte bCmdTx[] = Common.grsiP2Command(bCmd, bRep, bData);
				String strCmd = Common.getHexStringFromBytes(bCmdTx);
				ret = sendCommand_helper(strCmd, 0, respData);
				loopNum++;

				int rLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (rLen > 11) {
					returnCode = respData.resData[11];
					command = respData.resData[10];
				}

				if ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x04))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			} while ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x04)));

			ec = returnACK(ret, respData);

			// on success, update the mode flag and clear cardSeated when needed
			if (ec == 0) {
				// Any nonzero onOrOff counts as on, so 0x02 turns burst mode on just as 0x01 does.
				if (onOrOff == 0x00) {
					isBurstModeOn = false;
				} else {
					isBurstModeOn = true;
				}
				// cardSeated is cleared when burst mode is on or auto poll is off. For example,
				// turning burst off while auto poll is on keeps cardSeated. Turning it on always
				// clears cardSeated.
				if (isBurstModeOn || !isAutoPollOn) {
					cardSeated = false;
				}
			}

			// isCommandRunning stays set through the flag updates and is cleared only after them.
			isCommandRunning = false;
		} while (false);
		return ec;
	}

	public int device_setPollMode(byte poll)
	{
		int ec = 0;
		TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.SUCCESS;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for supported device
			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                    && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
			{
				ec = 20;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			isCommandRunning = true;
			waitForNotification();

			ResDataStruct	respData = new ResDataStruct();
			// The poll byte is sent as a one-byte payload under command 0x01 with request byte
			// 0x01.
			byte bRep = 0x01;
			byte bCmd = (byte)0x01;
			byte bData[] = new byte[1];
			bData[0] = poll;

			int loopNum = 0;
			int returnCode = 9;
			int command = 0;
			do {
				byte bCmdTx[] = Common.grsiP2Command(bCmd, bRep, bData);
				String strCmd = Common.getHexStringFromBytes(bCmdTx);
				ret = sendCommand_helper(strCmd, 0, respData);
				loopNum++;

				int rLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (rLen > 11) {
					returnCode = respData.resData[11];
					command = respData.resData[10];
				}

				if ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x01))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			} while ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x01)));

			ec = returnACK(ret, respData);

			// on success, update the mode flag and clear cardSeated when needed
			if (ec == 0) {
				// A poll byte of 0 sets isAutoPollOn to true, and any other value sets it to
				// false. For example, poll 0x01 with burst mode off then clears cardSeated.
				if (poll == 0x00) {
					isAutoPollOn = true;
				} else {
					isAutoPollOn = false;
				}
				if (isBurstModeOn || !isAutoPollOn) {
					cardSeated = false;
				}
			}

			isCommandRunning = false;
		} while (false);
		return ec;
	}

	// Sets the Bluetooth name and pairing password.
	// strName, oldPwd and newPwd are either all given or all null; the name has 1~25 characters,
	// the passwords are 6 bytes each.
	//
	// cmd: 0x77; subCmd: 0x81
	//
	public int device_setBluetoothParameters(String strName, byte[] oldPwd, byte[] newPwd)
	{
		int ec = 0;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for supported device
			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
				ec = 20;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			// Name, old password and new password must all be given or all be null. For example, a
			// name with a null oldPwd returns 27392.
			if (((strName == null) && ((oldPwd != null) || (newPwd != null)))
					|| ((oldPwd == null) && ((strName != null) || (newPwd != null)))
					|| ((newPwd == null) && ((oldPwd != null) || (strName != null)))) {
				ec = 27392;
				break;
			}

			// The name must have 1 to 25 characters, and each password exactly 6 bytes. An empty
			// name fails here even when both passwords are valid.
			if (((strName != null) && ((strName.length() == 0) || (strName.length() > 25)))
					|| ((oldPwd != null) && oldPwd.length != 6)
					|| ((newPwd != null) && newPwd.length != 6)) {
				ec = 27392;
				break;
			}

			isCommandRunning = true;
			waitForNotification();

			ResDataStruct	respData = new ResDataStruct();
			TaskManager.TaskStartRet ret;
			byte bCmd = (byte)0x77;
			byte bSub = (byte)0x81;
			byte bData[];

			int loopNum = 0;
			int returnCode = 9;
			int command = 0;
			do {
				// The payload is the name, a 0x00 terminator, the old password, then the new one.
				// For example, the name "ABC" gives 16 bytes: the name in 0..2, zero in 3, old
				// password in 4..9, new password in 10..15.
				if (strName != null) {
					int len = strName.length() + 12 + 1;
					bData = new byte[len];
					char[] temp = strName.toCharArray();
					for (int i = 0; i < temp.length; i++) {
						// Each char is cast to a byte, which keeps only its low 8 bits.
						bData[i] = (byte) temp[i];
					}
					bData[temp.length] = 0x00;
					System.arraycopy(oldPwd, 0, bData, temp.length + 1, 6);
					System.arraycopy(newPwd, 0, bData, temp.length + 7, 6);
				} else {
					// When all three arguments are null, the 0x77/0x81 command goes out with an
					// empty payload.
					bData = new byte[0];
				}

				byte bCmdTx[] = Common.grsiP2Command(bCmd, bSub, bData);
				String strCmd = Common.getHexStringFromBytes(bCmdTx);
				ret = sendCommand_helper(strCmd, 0, respData);
				loopNum++;

				int rLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (rLen > 11) {
					returnCode = respData.resData[11];
					command = respData.resData[10];
				}

				if ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x77))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			} while ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x77)));

			// The running flag is cleared after returnACK here, the reverse of the order used in
			// the beep and LED commands.
			ec = returnACK(ret, respData);
			isCommandRunning = false;
		} while (false);
		return ec;
	}

	public int device_setSource(byte[] data)
	{
		int ec = 0;
		do {
			// if previous command is not completed, return busy state
			if (!readyForNextCommand || !readyForCardSwipe) {
				ec = 29696;
				break;
			}

			// check for supported device
			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
				ec = 20;
				break;
			}

			// check for reader connection
			if (!device_isConnected()) {
				ec = 1;
				break;
			}

			// The caller's two bytes become the payload exactly as given, so anything other than a
			// two-byte array returns 27392 before any send.
			if ((data == null) || (data.length != 2)) {
				ec = 27392;
				break;
			}

			isCommandRunning = true;
			waitForNotification();

			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet ret;
			byte bCmd = (byte) 0x01;
			byte bSub = (byte) 0x05;		// source selection

			int loopNum = 0;
			int returnCode = 9;
			int command = 0;
			do {
				// Command 0x01 with sub-code 0x05 carries the caller's array. Retries end on
				// status 0 with echo 0x01.
				byte bCmdTx[] = Common.grsiP2Command(bCmd, bSub, data);
				String strCmd = Common.getHexStringFromBytes(bCmdTx);
				ret = sendCommand_helper(strCmd, 0, respData);
				loopNum++;

				int rLen = (respData.resData == null) ? 0 : respData.resData.length;
				if (rLen > 11) {
					returnCode = respData.resData[11];
					command = respData.resData[10];
				}

				if ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x01))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum) && ((returnCode != 0) || (command != 0x01)));

			ec = returnACK(ret, respData);
			isCommandRunning = false;
		} while (false);
		return ec;
	}
}
