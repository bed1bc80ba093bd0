/*
 * Sends EMV and power-management commands to a connected card reader and turns the replies into
 * integer status codes. Each method that talks to the device first checks device_isConnected, sets
 * isCommandRunning and calls waitForNotification. It then takes one of two paths, chosen by
 * connectedDevice. The first builds a framed command with Common.grsiP2Command and resends it up
 * to maxLoopNum times. The second sends a fixed hex string once. Replies land in a ResDataStruct,
 * become a return code through returnACK, and are reshaped by convertIDG. emv_lcdControlResponse
 * and emv_authenticateTransaction start emv_secondResponse on a new thread, so they return before
 * that follow-up ends.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	/**
	 * Read only on the framed path of emv_authenticateTransaction; when true, that method returns
	 * 6144 before sending anything.
	 */
	public static boolean emvCancelTransaction = false;
	/**
	 * Upper bound on sends in every retry loop here; with the default 1, each loop sends exactly
	 * once, because loopNum reaches 1 and the loop breaks before the success test.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Becomes data byte 0x01 or 0x00 at the front of the authenticate command on both paths.
	 */
	static boolean _forceOnline = false;
	/**
	 * Passed to emv_secondResponse and encoded into the authenticate command;
	 * emv_authenticateTransaction overwrites 0 with 30 on its framed path, and that change
	 * persists for later calls.
	 */
	static int _timeout = 0;
	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	/**
	 * The three query methods proceed only when this and readyForCardSwipe are both true;
	 * otherwise they return 29696.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set true before each exchange; the query and PMC methods clear it on every return after that
	 * point.
	 */
	public static boolean isCommandRunning = false;
	private int timeout = 30; // by default
	public static boolean readyForCardSwipe = true;
	/**
	 * Chooses between the framed retry path and the fixed-string path in each command method.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * When true, emv_authenticateTransaction appends a fixed hex tag list to the caller's tags
	 * before sending.
	 */
	public static boolean _isTTK = false;

	/**
	 * Replaced on each emv_lcdControlResponse call with four bytes: mode, 0x01, 0x00, selection.
	 */
	private byte[] lcd_data = null;

	/**
	 * Records the selection in lcd_data and returns at once; the follow-up emv_secondResponse call
	 * with mode 1 runs on its own thread, and nothing here reports its result.
	 */
	public void emv_lcdControlResponse(byte mode, byte selection) {
		lcd_data = new byte[4];

		lcd_data[0] = (byte) (mode);
		lcd_data[1] = (byte) (0x01);
		lcd_data[2] = (byte) (0x00);
		lcd_data[3] = (byte) (selection);

		// Copied before the thread starts, so a later change to _timeout does not reach this
		// follow-up.
		final int timeout = _timeout;
		new Thread(new Runnable() {
			public void run() {
				emv_secondResponse(timeout, 1, null);
			}
		}).start();
	}

	public int emv_getEMVKernelVersion(StringBuilder version) {
		// Java binds && tighter than ||. This passes when an ICC device is selected and
		// connectedDevice is neither type before the ||, or when connectedDevice is either type
		// after it. Any other case returns 20.
		if (!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			return 20;
		}

		if (!readyForNextCommand || !readyForCardSwipe) { // not ready for this command
			return 29696;
		}

		if (!isICCDeviceSelected())
			return 20;

		// if device unplugged
		if (!device_isConnected()) {
			return 1;
		}

		// Checked only after the connection test, so an unplugged device returns 1 even when
		// version is null.
		if (version == null) {
			return 27392;
		}

		ResDataStruct respData = new ResDataStruct();

		int cmd = 0, rt = 0x09;
		int returnCode = 0;
		isCommandRunning = true;

		waitForNotification();

		byte[] commandBufferArray = null;
		TaskManager.TaskStartRet r;
		// Framed path: only the device types listed here use the retry loop; every other type
		// sends the fixed string in the else branch.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				// Only these two framed types wait in waitForVivo before the first send.
				waitForVivo();
			}
			int loopNum = 0;
			do {
				// Command byte 0x29, sub-command 0x06, empty payload; it is rebuilt on each pass.
				commandBufferArray = Common.grsiP2Command((byte)0x29, (byte)0x06, new byte[0]);
				r = sendCommand_helper(Common.getHexStringFromBytes(commandBufferArray), 0, respData);

				loopNum++;
				byte[] status;
				if (r == TaskManager.TaskStartRet.SUCCESS){
					// A successful send with no reply data returns 21. A reply of the single byte
					// 0x00 returns 3. Both end the loop at once.
					if(respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0x00){   //return 0x00 in status
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					status = respData.resData; rt = 0x09;
					int len = status.length;
					// Example: a reply of 12 or more bytes with byte 10 equal to 0x29 and byte 11
					// equal to 0x00 gives rt 0 and cmd 0x29. Any nonzero byte 11 collapses to
					// 0x09, so only an exact success ends the loop early. Shorter replies keep rt
					// at 0x09.
					if (len > 11) {
						rt = status[11]; // device returnCode
						cmd = status[10]; // the command sent to device
										// returnCode
						if (rt != 0x00) {
							rt = 0x09;
						}
					}
				}
				// The bound is tested before success, so the last allowed pass always ends the
				// loop. With maxLoopNum 3 and success on the second send, there are two sends and
				// one 100 ms sleep.
				if (loopNum >= maxLoopNum) {
					break;
				}
				if (rt == 0x00  && cmd == 0x29) {
					break;
				}
				// An interrupt is swallowed and the loop carries on.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} while (true);
			// The code comes from the last attempt's r and respData, even if no attempt succeeded.
			returnCode = returnACK(r, respData);

			// Parse response
			convertIDG(respData, 0);
			// Read after convertIDG with mode 0; the text is appended, so anything already in the
			// caller's builder stays in front of it.
			String verStr = Common.getAsciiFromByte(respData.resData);
			version.append(verStr);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;

		}else {
			// Both arms send the same string, once, with no retry.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				r = sendCommand_helper("72460802", 0, respData);
			} else {
				r = sendCommand_helper("72460802", 0, respData);
			}

			returnCode = returnACK(r, respData); // send command and add ACK to response buffer

			// Parse response
			convertIDG(respData, 0);
			String verStr = Common.getAsciiFromByte(respData.resData);
			version.append(verStr);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
	}


	/**
	 * A null respData returns 27392 with nothing written. Unlike emv_getEMVKernelVersion,
	 * readiness is checked here before the device-type gate.
	 */
	public int emv_getEMVKernelCheckValue(ResDataStruct respData) {
		if (null == respData)
			return 27392;

		if (!readyForNextCommand || !readyForCardSwipe) { // not ready for this command
			respData.statusCode = 29696;
			return 29696;
		}

		if (!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			respData.statusCode = 20;
			return 20;
		}

		// if device unplugged
		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		int cmd = 0, rt = 0x09;
		int returnCode = 0;
		isCommandRunning = true;
		byte[] commandBufferArray = null;

		waitForNotification();
		TaskManager.TaskStartRet r;
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				waitForVivo();
			}
			int loopNum = 0;
			do {
				// Same loop as the kernel-version query, with sub-command 0x08.
				commandBufferArray = Common.grsiP2Command((byte)0x29, (byte)0x08, new byte[0]);
				r = sendCommand_helper(Common.getHexStringFromBytes(commandBufferArray), 0, respData);

				loopNum++;
				byte[] status;
				if (r == TaskManager.TaskStartRet.SUCCESS){
					if(respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0x00){   //return 0x00 in status
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					status = respData.resData; rt = 0x09;
					int len = status.length;
					if (len > 11) {
						rt = status[11]; // device returnCode
						cmd = status[10]; // the command sent to device
										// returnCode
						if (rt != 0x00) {
							rt = 0x09;
						}
					}
				}
				if (loopNum >= maxLoopNum) {
					break;
				}
				if (rt == 0x00  && cmd == 0x29) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} while (true);
			// The reply stays in the caller's respData. convertIDG gets mode 2 on this path and
			// mode 0 on the fixed-string path.
			returnCode = returnACK(r, respData);

			// Parse response
			convertIDG(respData, 2);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;

		}else {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				// Same string in both arms, sent once.
				r = sendCommand_helper("72460901", 0, respData);
			} else {
				r = sendCommand_helper("72460901", 0, respData);
			}

			returnCode = returnACK(r, respData); // send command and add ACK to response buffer

			// Parse response
			convertIDG(respData, 0);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}

	}

	/**
	 * Same flow as emv_getEMVKernelCheckValue; only the sub-command (0x09) and the fixed string
	 * differ.
	 */
	public int emv_getEMVConfigurationCheckValue(ResDataStruct respData) {
		if (null == respData)
			return 27392;

		if (!readyForNextCommand || !readyForCardSwipe) { // not ready for this command
			respData.statusCode = 29696;
			return 29696;
		}

		if (!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			respData.statusCode = 20;
			return 20;
		}

		// if device unplugged
		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		int cmd = 0, rt = 0x09;
		int returnCode = 0;
		isCommandRunning = true;
		byte[] commandBufferArray = null;

		waitForNotification();
		TaskManager.TaskStartRet r;
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				waitForVivo();
			}
			int loopNum = 0;
			do {
				// Command 0x29, sub-command 0x09, empty payload.
				commandBufferArray = Common.grsiP2Command((byte)0x29, (byte)0x09, new byte[0]);
				r = sendCommand_helper(Common.getHexStringFromBytes(commandBufferArray), 0, respData);

				loopNum++;
				byte[] status;
				if (r == TaskManager.TaskStartRet.SUCCESS){
					if(respData.resData == null) {
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0x00){   //return 0x00 in status
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					status = respData.resData; rt = 0x09;
					int len = status.length;
					if (len > 11) {
						rt = status[11]; // device returnCode
						cmd = status[10]; // the command sent to device
										// returnCode
						if (rt != 0x00) {
							rt = 0x09;
						}
					}
				}
				if (loopNum >= maxLoopNum) {
					break;
				}
				if (rt == 0x00  && cmd == 0x29) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} while (true);
			returnCode = returnACK(r, respData);

			// Parse response
			convertIDG(respData, 2);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;

		}else {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				r = sendCommand_helper("72460902", 0, respData);
			} else {
				// Same string in both arms, sent once.
				r = sendCommand_helper("72460902", 0, respData);
			}

			returnCode = returnACK(r, respData); // send command and add ACK to response buffer

			// Parse response
			convertIDG(respData, 0);

			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}

	}




	/**
	 * Unlike the query methods, there is no readiness check here, and the extra allowed types are
	 * not special-cased: an ICC device must be selected.
	 */
	public int emv_authenticateTransaction(byte[] tags) {
		if (!isICCDeviceSelected() || ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) ))
			return 20;

		// if device unplugged
		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		waitForNotification();

		int dataLen = 0;
		// Null tags count as empty. More than 2032 bytes returns 27392 after clearing
		// isCommandRunning.
		if (tags == null) {
			tags = new byte[]{};
		}
		else if (tags.length > 2032) {
			isCommandRunning = false;
			return 27392;
		}

		// The tags go to hex, the fixed list is appended, and the result goes back to bytes, so
		// the payload grows by that list.
		if(_isTTK) {
			String additionalStrings = Common.getHexStringFromBytes(tags);
			additionalStrings += "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";

			tags = Common.getByteArray(additionalStrings);

		}
		if(tags != null ) {
			dataLen = tags.length;
		}


		int cmd = 0x00, rt = 0x09;
		// Sets runEMVTransaction for this one type; the flag is not read in this method.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			runEMVTransaction = true;
		}

		String actualCommand;
		TaskManager.TaskStartRet r;
		ResDataStruct respData = new ResDataStruct();

		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
			if(emvCancelTransaction) {
				isCommandRunning = false;
				return 6144;
			}

			// Writes the static field, so a 0 timeout stays 30 for every later call.
			if(_timeout == 0)
				_timeout = 30;
			// High byte first: 30 gives 0x00,0x1E and 300 gives 0x01,0x2C. The layout is [force
			// flag][hi][lo][tags], so with no tags the data is 3 bytes.
			byte[] baTimeout = new byte[2];
			baTimeout[0] = (byte)((_timeout >> 8) & 0xff);
			baTimeout[1] = (byte)(_timeout & 0xff);
			byte[] data = new byte[dataLen + 3];
			data[0] = _forceOnline ? (byte) 0x01 : (byte) 0x00;
			System.arraycopy(baTimeout, 0, data, 1, baTimeout.length);
			if (dataLen > 0) {
				System.arraycopy(tags, 0, data, 3, tags.length);
			}
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				waitForVivo();
			}
			int loopNum = 0;
			do {
				// Command 0x60, sub-command 0x11, with the data built above.
				byte[] commandBufferArray = Common.grsiP2Command((byte)0x60, (byte)0x11, data);

				r = sendCommand_helper(Common.getHexStringFromBytes(commandBufferArray), 0, respData); // send command and get response buffer
				loopNum++;
				byte[] status;
				if (r == TaskManager.TaskStartRet.SUCCESS){
					if(respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0x00){   //return 0x00 in status
						isCommandRunning = false;
						return 3;
					}
					// Unlike the query loops, rt is not collapsed to 0x09 here, so the device's
					// raw code survives.
					status = respData.resData; rt = 0x09;
					int len = status.length;
					if (len > 11) {
						rt = status[11]; // device returnCode
						cmd = status[10]; // the command sent to device
					}
				}
				if (loopNum >= maxLoopNum) {
					break;
				}
				// The loop ends early only on rt 0x63 for cmd 0x60; any other reply is retried
				// after 450 ms until maxLoopNum is reached.
				if (rt == 0x63  && cmd == 0x60) {
					break;
				}
				try {
					Thread.sleep(450);
				} catch (InterruptedException e) {
				}
			}while (true);

			// If the last reply is not 0x63, the ack is returned directly and no second-response
			// thread starts.
			if (rt != 0x63) {
				isCommandRunning = false;
				return returnACK(r, respData);
			}

		}
		else {
			// The fixed-string path sends once and passes _timeout, not 0, as the second argument
			// to sendCommand_helper.
			actualCommand = "72460502";

			String foreceOnline = "00";
			if (_forceOnline) {
				foreceOnline = "01";
			}

			// Low byte first here: 30 gives 0x1E,0x00, the reverse of the framed path.
			byte[] baTimeout = new byte[2];
			baTimeout[0] = (byte) (_timeout & 0xff);
			baTimeout[1] = (byte) ((_timeout >> 8) & 0xff);

			String sendTimeout = Common.bytesToHex(baTimeout);
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				// Polls every 200 ms and sends only once runLEDControl is false.
				while (runLEDControl) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
			r = sendCommand_helper(actualCommand + foreceOnline + sendTimeout + (tags == null ? "" : Common.bytesToHex(tags)), _timeout, respData);
		}

		// Reached only on the fixed-string path, or on the framed path after rt 0x63. The ack is
		// returned while emv_secondResponse with mode 2 runs on its own thread.
		int timeout = _timeout;
		new Thread(new Runnable() {
			public void run() {
				emv_secondResponse(timeout, 2, null);
			}
		}).start();
		return returnACK(r, respData);
	}

	/**
	 * No device-type or readiness check: the framed command is sent whatever connectedDevice is.
	 */
	public int device_setPMCStatus(byte[] idleSleepTime, ResDataStruct respData) {
		if (null == respData)
			return 27392;

		if (!device_isConnected()) {
			respData.statusCode = 1;
			return 1;
		}

		// Null, empty or longer than 2032 bytes returns 27392.
		int dataLen = idleSleepTime == null ? 0 : idleSleepTime.length;
		if( dataLen < 1 || dataLen > 2032){
			respData.statusCode = 27392;
			return 27392;
		}

		int cmd = 0, rt = 0x09;
		int returnCode = 0;
		isCommandRunning = true;

		waitForNotification();
		TaskManager.TaskStartRet r;
		byte[] commandBufferArray = null;


		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
			waitForVivo();
		}
		int loopNum = 0;
		do {
			// Command 0xF0, sub-command 0x00, with the caller's bytes as payload.
			commandBufferArray = Common.grsiP2Command((byte)0xF0, (byte)0x00,  idleSleepTime);
			r = sendCommand_helper(Common.getHexStringFromBytes(commandBufferArray), 0, respData);

			loopNum++;
			byte[] status;
			if (r == TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if(respData.resData.length == 1 && respData.resData[0] == 0x00){   //return 0x00 in status
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;
				}
				status = respData.resData; rt = 0x09;
				int len = status.length;
				if (len > 11) {
					rt = status[11]; // device returnCode
					cmd = status[10]; // the command sent to device
					// returnCode
					if (rt != 0x00) {
						rt = 0x09;
					}
				}
			}
			if (loopNum >= maxLoopNum) {
				break;
			}
			// status[10] is a signed byte, so 0xF0 reads as -16. Comparing with (byte)0xF0, which
			// is also -16, matches, where a plain 0xF0 (240) never could.
			if (rt == 0x00  && cmd == (byte) 0xF0) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		} while (true);
		// Cleared before returnACK, whereas the other loops clear it after.
		isCommandRunning = false;
		returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		return returnCode;
	}

}
