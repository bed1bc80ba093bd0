/*
 * Sends EMV cancel and query commands to a card reader and turns each reply into an integer status
 * code. Each of the four command methods checks its argument and the device state, sets the static
 * isCommandRunning flag and calls waitForNotification. It then sends through sendCommand_helper on
 * one of two paths chosen by connectedDevice: a retried framed command built with
 * Common.grsiP2Command for the listed reader families, or a fixed hex string for the others. The
 * last send result goes through returnACK for the status and through convertIDG to reshape the
 * reply. The static flags are shared by every instance and by the background threads started here.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

	// allow user to stop sendCommand
	public static boolean cancelTransaction = false;
	/**
	 * Raised by emv_cancelTransaction before it sends the cancel; nothing in this class lowers it.
	 */
	public static boolean emvCancelTransaction = false;
	/**
	 * Upper bound on sends in each retry loop below; at the default of 1, each loop sends once and
	 * then falls through to returnACK.
	 */
	public static int maxLoopNum = 1;

	/**
	 * Read by emv_lcdControlResponse when it starts its reply thread.
	 */
	static int _timeout = 0;

	/**
	 * Set by the Augusta cancel path while its cancel command is in flight.
	 */
	private boolean runEMVTransaction = false; // keep track of when we are running an EMV Transaction
	/**
	 * The Augusta cancel path polls this every 250 ms and does not send until it is false.
	 */
	private boolean runLEDControl = false; // keep track of when we are running LED Control command
	private boolean readyForNextCommand = true; // keep track of when we
	// finished the previous
	// command executed to
	// send next one
	public static boolean isCommandRunning = false;
	/**
	 * The three getters need both flags true and otherwise return 29696 without sending.
	 */
	public static boolean readyForCardSwipe = true;

	/**
	 * Selects the send path in every command method; starts as DEVICE_UNIMAG.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Asks the reader to abort the current EMV transaction. Returns 27392 for a null respData, 20
	 * when the ICC interface is not selected or the device is a UniPay, 21 when a successful send
	 * yields no data, 3 for a single zero byte on the last allowed attempt, and otherwise the
	 * status from returnACK.
	 */
	public int emv_cancelTransaction(ResDataStruct respData) {
		if (respData == null)
			return 27392;

		// the ICC interface must be selected and the device must not be a UniPay
		if (!isICCDeviceSelected() ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			respData.statusCode = 20;
			return 20;
		}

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
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM

		) {

			// The flag goes up and the method pauses 300 ms before the first send.
			emvCancelTransaction = true;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			int cmd = 0;
			// rt starts nonzero so that a result that is neither SUCCESS nor NO_RESPONSE still
			// counts as a failure and asks for another try while attempts remain.
			int rt = 9;

			int loopNum = 0;
			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 5, (byte) 1, new byte[0])), 0, respData); 
				loopNum++;
				// No reply marks the attempt failed and waits 500 ms; the 100 ms pause below is
				// added if another try follows.
				if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
					cmd = 0;
					rt = 21;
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
							&& respData.resData[0] == 0) {
						// A continue in a do-while jumps to the loop condition, which is true here
						// because cmd is 0, so the command is resent until maxLoopNum attempts are
						// used; on the last attempt the method returns 3.
						rt = 0;
						cmd = 0;
						if (loopNum < maxLoopNum) {
							continue;
						}
						else{
							cancelTransaction = false;
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
					} else {
						int tlvLen = respData.resData.length;
						// A reply of 11 bytes or fewer has no status at index 11 and counts as a
						// failure; checking first keeps index 11 in range. Example: 13 bytes with
						// byte 10 = 5 and byte 11 = 0 give cmd 5 and rt 0, which ends the loop.
						if (tlvLen <= 11) {
							cmd = 0;
							rt = 9;
						} else {
							rt = respData.resData[11];
							cmd = respData.resData[10];

							// Any nonzero status is folded to 9. rt and cmd only steer the
							// retries; the return value comes later from returnACK.
							if (rt != 0) {
								rt = 9;
							}
						}
					}
				}
				// The 100 ms pause runs only when the loop condition below will loop again.
				if (loopNum < maxLoopNum && (rt != 0 || cmd != 5)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

			} while (loopNum < maxLoopNum && (rt != 0 || cmd != 5)); // 0x05: EMV cancel
		} else {
			emvCancelTransaction = true;
			// Augusta only: mark the EMV transaction as active and wait while an LED control
			// command runs.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				runEMVTransaction = true;
				while (runLEDControl) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
				}
			}
			r = sendCommand_helper("724606", 0, respData);

			// The LED update runs on its own thread so that this method returns without waiting
			// for it.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				runEMVTransaction = false;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, 5);
						isCommandRunning = false;
					}
				});
				thread.start();
			}

		}

		// r holds the result of the last send only.
		int ret = returnACK(r, respData);

		// Convert the response
		convertIDG(respData, 0);

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}

	private byte[] lcd_data = null;

	/**
	 * Stores a 4-byte reply of lcd, 1, 0 and selection in lcd_data, then sends it from a new
	 * thread so the caller does not block. The timeout is copied into a final local because the
	 * anonymous Runnable can only capture effectively final values; this also fixes the value read
	 * at call time.
	 */
	public void emv_lcdControlResponse(byte lcd, byte selection) {
		lcd_data = new byte[4];
		lcd_data[0] = lcd;
		lcd_data[1] = 1;
		lcd_data[2] = 0;
		lcd_data[3] = selection;
		final int timeout = _timeout;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				emv_secondResponse(timeout, 1, null);
			}
		});
		thread.start();
	}


	/**
	 * Appends the EMV kernel version as ASCII to version. The guards run in order: 20 unless the
	 * ICC interface is selected on a non-UniPay device or the device is a Kiosk III, PIP reader or
	 * Vendi; 29696 when not ready; 20 again without ICC, which also catches those three devices; 1
	 * when disconnected; 27392 for a null version.
	 */
	public int emv_getEMVKernelVersion(StringBuilder version) {
		if (!(isICCDeviceSelected() &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) &&
				!(
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			return 20;
		}

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if (!isICCDeviceSelected()) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		if (version == null)
			return 27392;
		// respData is local, so its statusCode never reaches the caller; only the return value and
		// the appended text do.
		ResDataStruct respData = new ResDataStruct();
		int cmd = 0;
		int rt = 9;
		int len;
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
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM

		) {
			// Only these two device types call waitForVivo before the first send.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopNum = 0;
			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 41, (byte) 6, new byte[0])), 0, respData);
				loopNum++;

				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0) {
						// Unlike the cancel loop, a single zero byte returns 3 at once, whatever
						// attempts are left.
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					} else {
						len = respData.resData.length;
						if (len <= 11) {
							cmd = 0;
							rt = 9;
						} else {
							rt = respData.resData[11];
							cmd = respData.resData[10];

							if (rt != 0) {
								rt = 9;
							}
						}
					}
				}
				// A reply counts as valid only if it echoes command 41 with status 0.
				if (loopNum < maxLoopNum && (rt != 0 || cmd != 41)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

			} while (loopNum < maxLoopNum && (rt != 0 || cmd != 41)); // 0x29
		} else {
			// Both branches send the same string.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {

				r = sendCommand_helper("72460802", 0, respData);
			} else {


				r = sendCommand_helper("72460802", 0, respData);
			}
		}

		int ret = returnACK(r, respData);

		// Convert the response
		convertIDG(respData, 0);

		// The text is appended after returnACK whatever ret holds, so the caller must check the
		// return value before trusting version.
		String verStr = Common.getAsciiFromByte(respData.resData);
		version.append(verStr);

		isCommandRunning = false;

		respData.statusCode = ret;

		return ret;
	}


	/**
	 * Fetches the kernel check value into respData. respData is checked for null first, then
	 * readiness, then device type, then the connection, and each failure after the null check is
	 * also written to respData.statusCode.
	 */
	public int emv_getEMVKernelCheckValue(ResDataStruct respData) {

		if (respData == null)
			return 27392;

		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (!(isICCDeviceSelected() &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) &&
				!(
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER  ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		int cmd = 0;
		int rt = 9;
		int len;
		// offset passed to convertIDG; the looped command path uses 2
		int convertOffset = 0;


		isCommandRunning = true;

		waitForNotification();
		TaskManager.TaskStartRet r;
		// This list has no VP8800 entries, so those devices take the fixed-string branch and a
		// convertIDG offset of 0.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM

		) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopNum = 0;
			do {
				// Same retry rules as the kernel-version loop, with subcommand 8.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 41, (byte) 8, new byte[0])), 0, respData);
				loopNum++;

				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					} else {
						len = respData.resData.length;
						if (len <= 11) {
							cmd = 0;
							rt = 9;
						} else {
							rt = respData.resData[11];
							cmd = respData.resData[10];

							if (rt != 0) {
								rt = 9;
							}
						}
					}
				}
				if (loopNum < maxLoopNum && (rt != 0 || cmd != 41)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (loopNum < maxLoopNum && (rt != 0 || cmd != 41)); // 0x29
			// Replies from the framed path are converted with offset 2, and all others with 0.
			convertOffset = 2;
		} else {
			// Both branches send the same string.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				r = sendCommand_helper("72460901", 0, respData);
			} else {
				r = sendCommand_helper("72460901", 0, respData);
			}
		}

		int ret = returnACK(r, respData);

		// Convert the response
		convertIDG(respData, convertOffset);

		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}


	/**
	 * Fetches the configuration check value. Its guards, retry loop and conversion match
	 * emv_getEMVKernelCheckValue, except that VP8800 devices take the framed path and subcommand 9
	 * is sent.
	 */
	public int emv_getEMVConfigurationCheckValue(ResDataStruct respData) {

		if (respData == null)
			return 27392;
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (!(isICCDeviceSelected() &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) &&
				!(
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER  ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			respData.statusCode = 20;
			return 20;
		}

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		int cmd = 0;
		int rt = 9;
		int len;
		// offset passed to convertIDG; the looped command path uses 2
		int convertOffset = 0;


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
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM

		) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			int loopNum = 0;
			do {
				// Each attempt overwrites respData, so after the loop it holds the last reply
				// only.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common
						.grsiP2Command((byte) 41, (byte) 9, new byte[0])), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					} else if (respData.resData.length == 1
							&& respData.resData[0] == 0) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					} else {
						len = respData.resData.length;
						if (len <= 11) {
							cmd = 0;
							rt = 9;
						} else {
							rt = respData.resData[11];
							cmd = respData.resData[10];

							if (rt != 0) {
								rt = 9;
							}
						}
					}
				}
				if (loopNum < maxLoopNum && (rt != 0 || cmd != 41)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (loopNum < maxLoopNum && (rt != 0 || cmd != 41)); // 0x29
			// Offset 2 applies to framed replies only, matching the kernel check value method.
			convertOffset = 2;
		} else {
			// Both branches send the same string.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				r = sendCommand_helper("72460902", 0, respData);
			} else {
				r = sendCommand_helper("72460902", 0, respData);
			}
		}

		int ret = returnACK(r, respData);

		// Convert the response
		convertIDG(respData, convertOffset);

		// Cleared only after conversion, so the flag stays up for the whole exchange.
		isCommandRunning = false;
		respData.statusCode = ret;
		return ret;
	}


}
