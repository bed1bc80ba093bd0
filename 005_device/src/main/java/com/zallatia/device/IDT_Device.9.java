/*
 * Issues commands to a card reader and reports each outcome as an integer status code: merchant
 * records, key status, DRS, a fixed-key check, ICC reader status and ICC power-on/ATR. Most
 * command methods check their inputs, the ready flags, the connection and the static
 * connectedDevice, returning a fixed code at the first failed check. They then set
 * isCommandRunning, call waitForNotification, send hex commands through sendCommand_helper and
 * turn the outcome into a code with returnACK. Framed commands built by Common.grsiP2Command are
 * judged by reply bytes 10 and 11 and may repeat up to maxLoopNum times. Short fixed hex commands
 * are sent once and their replies are sliced by offset.
 */
package com.zallatia.device;
import com.zallatia.device.Common.EMV_TRANSACTION_STAGE;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

	/**
	 * Per-instance latch: icc_powerOnICC sends its timeout command only while this is false, so
	 * that command goes out once per instance on MINISMART_II or AUGUSTA devices.
	 */
	private boolean setICCTransactionTimeOut = false;
	/**
	 * Number of send attempts for the retrying loops. At the default of 1 each loop body runs once
	 * and never sleeps. At 3, a command whose reply fails its check is sent up to three times,
	 * with 100 ms pauses only between attempts.
	 */
	public static int maxLoopNum = 1;
	/**
	 * When this is false, or the static readyForCardSwipe is false, the command methods return
	 * 29696 before sending anything.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so shared by all instances; each method here that sets it true resets it on every
	 * return path that follows.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Selects the command path each method takes; being static, one device type applies to all
	 * instances.
	 */
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * With _isTTK on an AUGUSTA, key status and the fixed-key check use their own commands; getDRS
	 * sends nothing unless _isTTK or _isThales is set.
	 */
	public static boolean _isTTK = false;
	public static boolean _isThales = false;

	/**
	 * Static flag read and written through the two accessors below, and cleared by the
	 * two-argument icc_powerOnICC before powering on.
	 */
	static boolean foundBlocked = false;
	
	public int device_getMerchantRecord(int index, ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		}

		if (!readyForNextCommand) {
			respData.statusCode = 29696;
			return 29696;
		}
		if (!readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (!(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER
				|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)) {
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}
		// Only record indexes 1 through 6 are accepted; 0 or 7 yields 27392 with nothing sent.
		if (!(index >= 1 && index <= 6)) {
			respData.statusCode = 27392;
			return 27392;
		}

		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r;
		int cmd = 0;
		int rt = 9;
		int loopNum = 0;
		// The index travels as a single payload byte; the int is narrowed, which is harmless
		// because it is already limited to 1–6.
		byte[] data = { (byte) index };
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte) 3, (byte) 17, data)), 0, respData);

			int len = 0;
			len = respData.resData == null ? 0 : respData.resData.length;
			// A reply needs at least 12 bytes before bytes 10 and 11 are read; shorter replies
			// leave cmd at 0 and rt at 9, so the attempt counts as failed.
			if (len > 11) {
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}

			loopNum++;
			// The pause happens only when another attempt follows, so the last failed attempt
			// returns at once.
			if (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x03)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x03));

		// returnACK sees only the last attempt's send result and reply; earlier attempts are
		// overwritten in respData.
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;

	}

	public int device_getKeyStatus(ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		}

		if (!readyForNextCommand) {
			respData.statusCode = 29696;
			return 29696;
		}
		if (!readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA) {
			respData.statusCode = 20;
			return 20;
		}

		isCommandRunning = true;
		waitForNotification();
		TaskManager.TaskStartRet r = null;

		// The device is necessarily an AUGUSTA here, so only _isTTK decides which of the two
		// commands is sent.
		if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK == true) {
			r = sendCommand_helper("784625", 0, respData);
		} else {
			r = sendCommand_helper("784630",0, respData);
		}

		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	public int device_getDRS(ResDataStruct respData) {
		if (respData == null) {
			return 27392;
		}

		if (!readyForNextCommand) {
			respData.statusCode = 29696;
			return 29696;
		}
		if (!readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		// Only AUGUSTA and the two UNIPAY_I_V types get past this check. Any of them with neither
		// _isTTK nor _isThales set falls through to the final return of 20.
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			return 20;
		}

		if ((_isTTK == true || _isThales == true)) {
			TaskManager.TaskStartRet r = null;
			isCommandRunning = true;
			waitForNotification();

			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
				// Only the UNIPAY_I_V types wait on waitForVivo and use the framed, retried
				// command; AUGUSTA sends one fixed command below.
				waitForVivo();

				int loopNum = 0;
				int cmd = 0;
				int rt = 9;
				do {
					r = sendCommand_helper(
							Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xC7, (byte)0x3A, new byte[]{})),
							0, respData);

					// These early exits apply only when the send succeeded: a null reply gives 21
					// and a one-byte reply of zero gives 3, both ending the command.
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if (respData.resData.length == 1
								&& respData.resData[0] == 0x00) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
						rt = 9;
						int len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							// A nonzero status is flattened to 9; only whether it is zero affects
							// the loop.
							if (rt != 0x00) {
								rt = 9;
							}
						}
					}

					loopNum++;
					if (loopNum < maxLoopNum
							&& (rt != 0x00 || cmd != (byte)0xC7)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				} while (loopNum < maxLoopNum
						&& (rt != 0x00 || cmd != (byte)0xC7));
			} else {
				r = sendCommand_helper("75460DFF55", 0, respData);
			}

			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}

		return 20;
	}

	/**
	 * Works only on an AUGUSTA with _isTTK set, and returns 20 on every other device. The reply
	 * goes into a local struct, so the caller receives just the code.
	 */
	public int device_verifyBackdoorKey() {
		if (readyForNextCommand == false) {
			return 29696;
		}
		if (readyForCardSwipe == false) {
			return 29696;
		}
		if (device_isConnected() == false) {
			return 1;
		}

		if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK == true) {
			isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;
			ResDataStruct respData = new ResDataStruct();
			r = sendCommand_helper("784D0155555555AAAAAAAA", 0, respData);
			isCommandRunning = false;
			return returnACK(r, respData);
		}
		return 20;
	}
	public void setfoundBlockedApplication(boolean found) {
		foundBlocked = found;

	}

	public boolean foundBlockedApplication() {
		return foundBlocked;

	}

	public int icc_getICCReaderStatus(ICCReaderStatusStruct ICCStatus) {
		if (ICCStatus == null) {
			return 27392;
		}

		if (!readyForNextCommand) {
			return 29696;
		}
		if (!readyForCardSwipe) {
			return 29696;
		}
		// The two VP8800 types are refused here even though the framed branch below would
		// otherwise handle other readers.
		if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		isCommandRunning = true;
		waitForNotification();

		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM
				)
		{
			int rt = 9;
			int cmd = 0;
			// Holds reply byte 13. It stays 0 until a reply longer than 13 bytes arrives, and a
			// zero value keeps the loop going.
			int dataLen=0;
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopNum = 0;
			do {
				r = sendCommand_helper(
						Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x14, new byte[]{0x20})),
						0, respData);

				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						isCommandRunning = false;
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					// Index 13 is read, so 14 bytes are required; this is stricter than the 12
					// bytes the other loops need.
					if (len > 13) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						dataLen = respData.resData[13];
					}
				}

				// A reply with no data adds a 200 ms wait, even on the final attempt. Together
				// with the 100 ms retry pause below, that makes 300 ms between such attempts.
				if(dataLen==0){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}

				}
				loopNum++;
				if (loopNum < maxLoopNum
						&& (rt != 0x00 || cmd != (byte)0x60 || dataLen == 0)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (loopNum < maxLoopNum
					&& (rt != 0x00 || cmd != (byte)0x60 || dataLen == 0));

			int ec = returnACK(r, respData);
			if (ec == 0){
				// Accepted only if the reply echoes 0x60 with status 0 and a one-byte payload. For
				// example, status byte 0x03 sets both iccPower and cardSeated, while 0x02 sets
				// only cardSeated.
				if( respData.resData.length>14 && respData.resData[10]==0x60 && respData.resData[11]==0x00
						 && respData.resData[13]==0x01 ){
					byte status = respData.resData[14];
					ICCStatus.iccPower = ((status & 0x01) == 0x01);
					ICCStatus.cardSeated = ((status & 0x02) == 0x02);
					
				} else {
					isCommandRunning = false;
					// A successful acknowledgement whose reply lacks this layout is reported as 9.
					return 9;
				}
			}

			isCommandRunning = false;
			return ec;
		} else {
			// Other devices use a single fixed command; the status bits are in byte 4, just after
			// the 4-byte header.
			r = sendCommand_helper("724624", 0, respData);
			int ec = returnACK(r, respData);
			if (ec == 0) {
				byte[] buff = respData.resData;
				if (respData.resData.length > 7) {
					// payload without the 4-byte header and 3-byte trailer
					ICCStatus.resData = new byte[buff.length - 7];
					System.arraycopy(respData.resData, 4, ICCStatus.resData, 0,
							respData.resData.length - 7);
				}

				byte bt = 0;
				// Bit 0 of byte 4 drives iccPower and bit 1 drives cardSeated; for example, 0x01
				// gives power on with no card seated.
				bt = (byte) (buff[4] & 0x01);
				if (bt == 0x01)
					ICCStatus.iccPower = true;
				else
					ICCStatus.iccPower = false;
				bt = (byte) (buff[4] & 0x02);
				if (bt == 0x02)
					ICCStatus.cardSeated = true;
				else
					ICCStatus.cardSeated = false;
			}

			isCommandRunning = false;
			return ec;
		}
	}

	/**
	 * Performs the same fixed-command read as the non-framed branch of icc_getICCReaderStatus for
	 * every device type, checking only ICC selection and the connection beforehand.
	 */
	public int icc_getICCReaderStatus_LEDControl(ICCReaderStatusStruct ICCStatus, EMV_TRANSACTION_STAGE transactionStage) {
		if (!isICCDeviceSelected())
			return 20;

		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		r = sendCommand_helper("724624", 0, respData);

		int ec = returnACK(r, respData);
		if (ec == 0) {
			byte[] buff = respData.resData;
			if (respData.resData.length > 7) {
				// payload without the 4-byte header and 3-byte trailer
				ICCStatus.resData = new byte[buff.length - 7];
				System.arraycopy(respData.resData, 4, ICCStatus.resData, 0,
						respData.resData.length - 7);
			}

			byte bt = 0;
			bt = (byte) (buff[4] & 0x01);
			if (bt == 0x01)
				ICCStatus.iccPower = true;
			else
				ICCStatus.iccPower = false;
			bt = (byte) (buff[4] & 0x02);
			if (bt == 0x02)
				ICCStatus.cardSeated = true;
			else
				ICCStatus.cardSeated = false;
		}

		isCommandRunning = false;
		return ec;
	}

	/**
	 * Clears the static foundBlocked flag and then performs the ordinary power-on.
	 */
	public int icc_powerOnICC(PowerOnStructure options, ResDataStruct atrPPS) {
			foundBlocked=false;
			return icc_powerOnICC(atrPPS);
	}

	public int icc_powerOnICC(ResDataStruct atrPPS) {
		if (atrPPS == null) {
			return 27392;
		}

		if (!readyForNextCommand) {
			atrPPS.statusCode = 29696;
			return 29696;
		}
		if (!readyForCardSwipe) {
			atrPPS.statusCode = 29696;
			return 29696;
		}

		if (!isICCDeviceSelected()) {
			atrPPS.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			atrPPS.statusCode = 1;
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		isCommandRunning = true;
		waitForNotification();

		// Framed path for these readers: the power-on command is retried until byte 10 is 0x2C and
		// byte 11 is zero.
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
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
			int cmd = 0;
			int rt = 9;
			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopNum = 0;
			do {
				r = sendCommand_helper(
						Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x12, new byte[] { 0x20 })),
						0, respData);

				int len = 0;
				len = respData.resData == null ? 0 : respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0x00) {
						rt = 9;
					}
				}

				loopNum++;
				if (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2C)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2C));

			int ec = returnACK(r, respData);
			if (ec == 0) {
				// The whole reply is copied, framing included, unlike the fixed-command path
				// below, which strips header and trailer.
				if (respData.resData != null && respData.resData.length > 0) {
					atrPPS.resData = new byte[respData.resData.length];
					System.arraycopy(respData.resData, 0, atrPPS.resData, 0,
							respData.resData.length);
				}

			}

			isCommandRunning = false;
			atrPPS.statusCode = ec;
			return ec;
		}

			// The timeout command is sent once per instance before the first power-on on these two
			// devices, and its send result is not checked.
			if ((connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
					&& setICCTransactionTimeOut == false) {
				sendCommand_helper("72530105011E", 0, respData);
				setICCTransactionTimeOut = true;
			}

		r = sendCommand_helper("72466e", 0, respData);

		int ec = returnACK(r, respData);
		if (ec == 0) {
			int i = 0;
			byte[] buff = respData.resData;
			int len = respData.resData.length;
			// ATR without the 4-byte header and 3-byte trailer
			atrPPS.resData = new byte[len - 7];
			for (i = 4; i < len - 3; i++)
				atrPPS.resData[i - 4] = buff[i];
		}

		isCommandRunning = false;
		atrPPS.statusCode = ec;
		return ec;
	}

	/**
	 * Power-on used before APDU exchanges. It does not touch isCommandRunning and returns only a
	 * code, never the ATR.
	 */
	private int icc_powerOnICCforAPDU() {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!isICCDeviceSelected()) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		waitForNotification();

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
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
			int cmd = 0;
			int rt = 9;

			if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopNum = 0;

			// On the framed path a passthrough step must succeed first; if it does not, 35600 is
			// returned before power-on is attempted.
			if (icc_passthroughOnICCforAPDU() != 0) {
				return 35600;
			}

			do {
				r = sendCommand_helper(
						Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x12, new byte[] { 0x20 })),
						0, respData);

				int len = 0;
				len = respData.resData == null ? 0 : respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0x00) {
						rt = 9;
					}
				}

				loopNum++;
				if (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2C)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2C));

			return returnACK(r, respData);

		} else {
			// The sliced ATR replaces respData.resData in a local struct, so only the code reaches
			// the caller.
			r = sendCommand_helper("72466e", 0, respData);

			int ec = returnACK(r, respData);
			if (ec == 0) {
				int i = 0;
				byte[] buff = respData.resData;
				int len = respData.resData.length;
				// ATR without the 4-byte header and 3-byte trailer
				respData.resData = new byte[len - 7];
				for (i = 4; i < len - 3; i++)
					respData.resData[i - 4] = buff[i];
			}

			return ec;
		}
	}

	/**
	 * Retries the framed power-on up to three times with no pause, independent of maxLoopNum. It
	 * checks only the connection and keeps nothing but the final code.
	 */
	public int icc_getATR() {
		if (!device_isConnected()) {
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;

		isCommandRunning = true;
		waitForNotification();

		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}

		for (int i = 0; i < 3; i++) {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x12, new byte[] { 0x20 })),
					0, respData);

			int cmd = 0;
			int rt = 9;
			int len = 0;
			len = respData.resData == null ? 0 : respData.resData.length;
			if (len > 11) {
				rt = respData.resData[11];
				cmd = respData.resData[10];
				if (rt != 0x00) {
					rt = 9;
				}
			}

			if (rt == 0x00 && cmd == 0x2C) {
				break;
			}
		}

		// The running flag is cleared before returnACK evaluates the last attempt's result.
		isCommandRunning = false;
		int ec = returnACK(r, respData);

		return ec;
	}

	/**
	 * Delegates with a fresh struct, so the caller gets only the status code.
	 */
	public int icc_powerOffICC() {
		ResDataStruct respData = new ResDataStruct();
		return icc_powerOffICC(respData);
	}

}
