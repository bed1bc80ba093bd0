/*
 * Sends smart-card (ICC) and raw commands to an attached card reader and turns each reply into an
 * integer status code. Each public method branches on connectedDevice. The four UniPay device
 * types get a frame built by Common.grsiP2Command from a class byte, an opcode byte and a payload,
 * resent up to six times until the reply echoes the class at byte 10 with status zero at byte 11.
 * Other readers get a fixed hex command whose reply is judged by Common.Response.checkACK. Send
 * outcomes go through returnResult or returnACK, and the static cdol fields hold what cdolPanTag
 * last parsed.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

	/**
	 * Makes the timeout command go out only once per instance on MiniSmart II and Augusta readers;
	 * it is set after the first send whatever that send returned.
	 */
	private boolean setICCTransactionTimeOut = false;

	/**
	 * Picks the protocol branch in every method below; the default is DEVICE_UNIMAG.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	// public ICC Functions -- Start

	public int icc_getICCReaderStatus(ICCReaderStatusStruct ICCStatus) {

		// 20 is returned when no ICC-capable device is selected, before anything is sent.
		if (!isICCDeviceSelected()){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			int rt = 9;
			int cmd = 0x00;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				// Only the non-USB UniPay variants wait in waitForVivo before sending.
				waitForVivo();
			}
			byte[] data = new byte[1];
			data[0] = 0x20;
			int loopNum = 0;
			do {
                final byte commandClass = (byte) 0x60;
                final byte commandOpcode = (byte) 0x14;
                final byte[] sCommandData = data;
                String cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

                // respData is reused on every pass, so the checks after the loop see only the last
                // reply.
                r = sendCommand_helper(cmdString, 0, respData);

				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					// A successful send with no reply buffer gives 21; a single zero byte as the
					// reply gives 3.
					if (respData.resData == null)
						return 21;
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					// Byte 10 echoes the command class and byte 11 carries the status, so shorter
					// replies leave rt at 9 and cmd unchanged.
					if (len > 11) {
						rt = respData.resData[11] & 0x0ff;
						cmd = respData.resData[10] & 0x0ff;
					}
				}
			} while ((loopNum <= 5) && rt == 0 && cmd != 0x60);
			// Once six sends have been made, loopNum is 6 and 3 is returned.
			if (loopNum > 5) {
				return 3;
			} else if (rt == 2) {
				// Status 2 in byte 11 maps to 0x6a00. Any other result must be a reply of at least
				// 15 bytes that echoes 0x60 with status 0, or 9 is returned.
				return 0x6a00;
			} else if (respData.resData == null || respData.resData.length <= 14 || respData.resData[10] != (byte) 0x60 || respData.resData[11] != (byte) 0x00) {
				return 9;
			} else {
				// Bit 0 of byte 14 is the power flag and bit 1 is the seated flag. For example,
				// 0x03 sets both and 0x02 sets only cardSeated. This path then falls through to
				// returnResult(r).
				byte status = respData.resData[14];
                ICCStatus.iccPower = ((status & 1) == 1);
                ICCStatus.cardSeated = ((status & 2) == 2);
			}
		} else {
			r = sendCommand_helper("724624", 0, respData);
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData.length == 1 && respData.resData[0] == 0x00)
					return 3;
				// checkACK returning 1 means an acknowledgement, 0 means the reply carries an
				// error code to extract, and anything else gives 9.
				int check = Common.Response.checkACK(respData.resData);

				if (1 == check) {
					byte[] buff = respData.resData;

					if (buff.length <= 4) {
						return 9;
					}

					if (respData.resData.length > 7) {
                        // The first 4 bytes and the last 3 are dropped. For example, a 10-byte
                        // reply yields the 3 bytes at indexes 4 to 6.
                        ICCStatus.resData = new byte[buff.length - 7];
						System.arraycopy(respData.resData, 4, ICCStatus.resData, 0, respData.resData.length - 7);
					}

					byte bt = 0;

					// The status byte sits at index 4, which the length check above guarantees
					// exists.
					bt = (byte) (buff[4] & 1);

					if (bt == 1){
                        ICCStatus.iccPower = true;
					}else{
                        ICCStatus.iccPower = false;
					}

					bt = (byte) (buff[4] & 2);

					if (bt == 2){
                        ICCStatus.cardSeated = true;
					}else{
                        ICCStatus.cardSeated = false;
					}

					return 0;
				} else if (check == 0) {
					return Common.Response.ErrorCode(respData.resData);
				} else {
					return 9;
				}
			}
		}

		// Reached when the send did not succeed, or after the UniPay path filled ICCStatus.
		return returnResult(r);
	}

	public int icc_powerOnICC(ResDataStruct atrPPS) {

		if (!isICCDeviceSelected()){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
				int cmd = 0x00;
				// 35600 doubles as the failure code. Any nonzero status in byte 11 is rewritten to
				// it so the caller sees a single failure value.
				int rt = 35600;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					waitForVivo();
				}
				byte[] data = new byte[1];
				data[0] = 0x20;
				int loopNum = 0;
				do {
                    final byte commandClass = (byte) 0x2c;
                    final byte commandOpcode = (byte) 0x12;
                    final byte[] sCommandData = data;
                    String cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

                    r = sendCommand_helper(cmdString, 0, respData);

					loopNum++;
					int len = respData.resData.length;
					if (len > 11) {
						cmd = respData.resData[10] & 0x0ff;
						rt = respData.resData[11] & 0x0ff;
						if (rt != 0)
							rt = 35600;
					}
				} while ((loopNum <= 5) && (rt != 0 || cmd != 0x2c));
				if (respData.resData != null && respData.resData.length > 0) {
                    // The whole last reply, framing included, is copied to the caller, even when
                    // power-on failed.
                    atrPPS.resData = new byte[respData.resData.length];
					System.arraycopy(respData.resData, 0, atrPPS.resData, 0, respData.resData.length);
				}
				// A failed status is returned only if the send itself succeeded. Otherwise, and on
				// success, the result comes from returnResult.
				if (r == TaskManager.TaskStartRet.SUCCESS && rt != 0)
					return rt;

		} else {
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) && setICCTransactionTimeOut == false) {
				// Sent with its outcome ignored; the flag set next stops it from being repeated.
				String cmd = "72530105011E";
				sendCommand_helper(cmd, 0, respData);
				setICCTransactionTimeOut = true;
			}
			r = sendCommand_helper("72466e", 0, respData);
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData.length == 1 && respData.resData[0] == 0x00)
					return 3;
				int check = Common.Response.checkACK(respData.resData);
				if (1 == check) {
					int i = 0;
					byte[] buff = respData.resData;
					int len = respData.resData.length;
					if (len < 7) {
						return 9;
					}
					// The ATR is the bytes between the 4-byte header and the 3-byte tail. For
					// example, a 20-byte reply gives 13 bytes from indexes 4 to 16, and a 7-byte
					// reply gives an empty array.
					atrPPS.resData = new byte[len - 7];
					for (i = 4; i < len - 3; i++) {
						atrPPS.resData[i - 4] = buff[i];
					}
					return 0;
				} else if (check == 0) {
					return Common.Response.ErrorCode(respData.resData);
				} else
					return 9;
			}
		}
		return returnResult(r);
	}

	public int icc_powerOnICCforAPDU() {

		if (!isICCDeviceSelected()){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			int cmd = 0x00;
			int rt = 35600;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}
			int loopNum = 0;
			// Passthrough has to be switched on before the power-on frame. If switching it on
			// fails, the method returns 35600 without sending that frame.
			if(icc_passthroughOnICC() != 0){
				return 35600;
			}
			byte[] data = new byte[1];
			data[0] = 0x20;

			do {

                final byte commandClass = (byte) 0x2c;
                final byte commandOpcode = (byte) 0x12;
                final byte[] sCommandData = data;
                String cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

                r = sendCommand_helper(cmdString, 0, respData);

				loopNum++;
				int len = respData.resData.length;
				if (len > 11) {
					cmd = respData.resData[10] & 0x0ff;
					rt = respData.resData[11] & 0x0ff;
					if (rt != 0)
						rt = 35600;
				}
			} while ((loopNum <= 5) && (rt != 0 || cmd != 0x2c));
			// On a failed power-on, passthrough is switched off again so the reader is not left in
			// that mode.
			if (r == TaskManager.TaskStartRet.SUCCESS && rt != 0) {
				icc_passthroughOffICC();
				return rt;
			}

		} else {

			r = sendCommand_helper("72466e", 0, respData);
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData.length == 1 && respData.resData[0] == 0x00)
					return 3;

				int check = Common.Response.checkACK(respData.resData);
				if (1 == check) {
					int i = 0;
					byte[] buff = respData.resData;
					int len = respData.resData.length;
					if (len < 7) {
						return 9;
					}
					// The trimmed ATR stays in the local respData; the caller gets only the status
					// code.
					respData.resData = new byte[len - 7];
					for (i = 4; i < len - 3; i++) {
						respData.resData[i - 4] = buff[i];
					}
					return 0;
				} else if (check == 0) {
					return Common.Response.ErrorCode(respData.resData);
				} else
					return 9;
			}
		}
		return returnResult(r);
	}

	/**
	 * Has no device-selection check and no device-type branch, so the framed power-on command is
	 * sent for any reader.
	 */
	public int icc_getATR() {
		ResDataStruct respData = new ResDataStruct();
		int rt = 9;
		TaskManager.TaskStartRet r = null;
		int cmd = 0x00;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}

		byte[] data = new byte[1];
		data[0] = 0x20;
		int i = 0;
		// Tries at most three times and breaks out on the first reply that echoes 0x2c with status
		// 0.
		for (i = 0; i < 3; i++) {

            final byte commandClass = (byte) 0x2c;
            final byte commandOpcode = (byte) 0x12;
            final byte[] sCommandData = data;
            String cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

            r = sendCommand_helper(cmdString, 0, respData);

			int len = respData.resData.length;
			if (len > 11) {
				rt = respData.resData[11] & 0x0ff;
				cmd = respData.resData[10] & 0x0ff;
				if (rt != 0)
					rt = 9;
			}
			if ((rt == 0) && (cmd == 0x2c))
				break;
		}

		// An index below 3 means the loop broke out on success, so the send outcome decides the
		// result; three misses give 35600.
		if (i < 3)
			return returnResult(r);
		else
			return 35600;
	}

	public int icc_powerOffICC(ResDataStruct respData) {

		if (!isICCDeviceSelected()){
			return 20;
		}

		TaskManager.TaskStartRet r;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
				// The status byte is not normalized here. Any nonzero value keeps the loop going,
				// and the final verdict comes from returnACK over the caller's respData.
				int cmd = 0x00, rt = 35600;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					waitForVivo();
				}
				byte[] data = new byte[1];
				data[0] = 0x20;
				int loopNum = 0;
				do {
                    final byte commandClass = (byte) 0x2c;
                    final byte commandOpcode = (byte) 0x18;
                    final byte[] sCommandData = data;
                    String cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

                    r = sendCommand_helper(cmdString, 0, respData);

					loopNum++;
					int len = respData.resData.length;
					if (len > 11) {
						cmd = respData.resData[10] & 0x0ff;
						rt = respData.resData[11] & 0x0ff;
					}
				} while ((loopNum <= 5) && (rt != 0 || cmd != 0x2c));
		} else {
			r = sendCommand_helper("72464d", 0, respData);
		}
		// Both branches share the acknowledgement check, so respData holds whatever the last reply
		// was.
		return returnACK(r, respData);
	}
	
	public int icc_powerOffICCforAPDU() {

		if (!isICCDeviceSelected()){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		// Unlike icc_powerOffICC, this path skips waitForVivo even for the non-USB UniPay
		// variants.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			int rt = 35600;
			int cmd = 0x00;

			int loopNum = 0;
			do {
                final byte commandClass = (byte) 0x2c;
                final byte commandOpcode = (byte) 0x18;
                final byte[] sCommandData = new byte[] { (byte) 0x20 };
                String cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

                r = sendCommand_helper(cmdString, 0, respData);

				loopNum++;
				int len = respData.resData.length;
				if (len > 11) {
					cmd = respData.resData[10] & 0x0ff;
					rt = respData.resData[11] & 0x0ff;
				}
			} while ((loopNum <= 5) && (rt != 0 || cmd != 0x2c));
			// Passthrough is switched off whatever the power-off loop ended with, pairing this
			// method with icc_powerOnICCforAPDU.
			icc_passthroughOffICC();

		} else {
			r = sendCommand_helper("72464d", 0, respData);
		}
		return returnACK(r, respData);
	}

	public int icc_passthroughOnICC() {

		// Passthrough exists only on the UniPay types; every other reader gets 20.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		int cmd = 0x00;
		int loopNum = 0;
		do {
            final byte commandClass = (byte) 0x2c;
            final byte commandOpcode = (byte) 0x01;
            // Payload 0x01 switches passthrough on, and icc_passthroughOffICC sends 0x00 with the
            // same class and opcode.
            final byte[] sCommandData = new byte[] { (byte) 0x01 };
            String cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

            r = sendCommand_helper(cmdString, 0, respData);

			loopNum++;
			int len = respData.resData.length;
			if (len > 11) {
				cmd = respData.resData[10] & 0x0ff;
			}
		} while ((loopNum <= 5) && (cmd != 0x2c));

		return returnResult(r);
	}

	public int icc_passthroughOffICC() {

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		int cmd = 0x00;
		int loopNum = 0;
		do {
            final byte commandClass = (byte) 0x2c;
            final byte commandOpcode = (byte) 0x01;
            final byte[] sCommandData = new byte[] { (byte) 0x00 };
            String cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

            r = sendCommand_helper(cmdString, 0, respData);

			loopNum++;

			int len = respData.resData.length;
			if (len > 11) {
				cmd = respData.resData[10] & 0x0ff;
			}
		} while ((loopNum <= 5) && (cmd != 0x2c));

		return returnResult(r);
	}
	
	public int device_rebootDevice() {

		if (!isICCDeviceSelected()){
			return 20;
		}

		// Reboot is refused with 20 on the UniPay types, which take only framed class/opcode
		// commands.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper("784649", 0, respData);

		return returnACK(r, respData);
	}

	public int device_sendCommandDirectIO(String hexCommand, ResDataStruct respData){

		if (!isICCDeviceSelected()){
			return 20;
		}

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			return 20;
		}

		// Spaces are stripped so the hex may be written in grouped form, for example "72 46 49".
		hexCommand = hexCommand.replaceAll(" ","");
		TaskManager.TaskStartRet r = sendCommand_helper(hexCommand, 0, respData);
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData.length == 1 && respData.resData[0] == 0x00)
				return 3;
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
				// Same acknowledgement mapping as the status query: 1 gives 0, 0 gives the
				// extracted error code, and anything else gives 9.
				int check = Common.Response.checkACK(respData.resData);
				if (1 == check) {
					return 0;
				}else if (check == 0){
					return Common.Response.ErrorCode(respData.resData);
				}else{
					return 9;
				}
			}
		}

		return returnResult(r);

	}

	public int device_sendCommand(String command, String subCommand, String data, ResDataStruct respData) {

		TaskManager.TaskStartRet r;
		// On UniPay the first byte of command becomes the class and the first byte of subCommand
		// the opcode; other readers send command as a hex string.
		byte[] bytesCmd = Common.hexStringToByteArray(command);
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {

			int rt = 9;
			int tmp = 0x00;
            byte commandClass = bytesCmd[0];
            byte commandOpcode = Common.hexStringToByteArray(subCommand)[0];
            byte[] sCommandData = new byte[]{};
			// A null or empty data string sends an empty payload.
			if (data != null && data.length() > 0) {
                sCommandData = Common.hexStringToByteArray(data);
			}
            String cmdString = "";
            int loopNum = 0;
            do {
                cmdString = Common.getHexStringFromBytes(Common.grsiP2Command(commandClass, commandOpcode, sCommandData));

                r = sendCommand_helper(cmdString, 0, respData);

				loopNum++;

				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null)
						return 21;
					else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
						return 3;
					rt = 9;
					int len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11] & 0x0ff;
						tmp = respData.resData[10] & 0x0ff;
						if (rt != 0)
							rt = 9;
					}
				}

			} while ((loopNum <= 5) && (rt != 0 || tmp != (bytesCmd[0] & 0x0ff)));
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			r = sendCommand_helper(command, 5, respData);
		} else {
			String cmd = command;
			if(Common.getCalculateLRC() == false){

				// When LRC is not calculated, the caller must pass a complete frame: at least 6
				// bytes, 0x02 first and 0x03 last. Anything else gives 0x6a00.
				if ((bytesCmd.length >= 6) && (bytesCmd[0] == 0x02) && (bytesCmd[bytesCmd.length-1] == 0x03)){
					// strip STX, length, LRC and ETX framing
					byte[] bytesCmdNoLRC = new byte[bytesCmd.length - 6];	
					// Three bytes are dropped from each end. For example, a 10-byte frame leaves
					// the 4 bytes at indexes 3 to 6.
					System.arraycopy(bytesCmd, 3, bytesCmdNoLRC, 0,bytesCmd.length-6);
					cmd = Common.base16Encode(bytesCmdNoLRC);
				}else{
					return 0x6a00;
				}
			}
			r = sendCommand_helper(cmd, 0, respData);
		} 

		int returnCode = returnResult(r);
		// The code is stored in respData as well as returned, before convertIDG processes the
		// reply.
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		return returnCode;
	}

	public String device_getResponseCodeString(int errorCode) {
		// Descriptions come from ErrorCodeInfo, so any code returned above can be looked up there.
		return ErrorCodeInfo.getErrorCodeDescription(errorCode); // get the description from the errorCode

	}

	private static boolean wasReadRecord = false;
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	/**
	 * Static output of cdolPanTag, shared by all instances. Both are -1 when no PAN entry was
	 * found or the list was malformed.
	 */
	private static int cdolLen = -1, cdolPos = -1;

	/*
	 * Walks a tag/length list and records the length of tag 5A and the
	 * combined length of the entries before it.
	 */
	private static void cdolPanTag(byte[] bytes) {
		int Len = bytes.length;
		int Lpos = 0;
		int valueOffset = 0;
		int bufferPos = 0;
		int vlen;
		byte[] buffer = new byte[10];

		while (Lpos < Len) {
			// Low five bits all set mark a multi-byte tag, and the following bytes belong to the
			// tag while their high bit is set.
			if ((bytes[Lpos] & 0xFF & 0x1F) == 0x1F) {
				// multi-byte tag
				buffer[bufferPos++] = bytes[Lpos++];
				do {
					// Stops with -1 results if the tag runs past the input or past the 10-byte tag
					// buffer.
					if (Lpos >= Len || bufferPos >= buffer.length) {
						cdolLen = -1;
						cdolPos = -1;
						return;
					}
					buffer[bufferPos++] = bytes[Lpos++];
				} while ((bytes[Lpos - 1] & 0xFF & 0x80) == 0x80);
			} else {
				buffer[bufferPos++] = bytes[Lpos++];
			}
			if (Lpos >= Len) {
				cdolLen = -1;
				cdolPos = -1;
				return;
			}
			// For a long-form length, the low two bits count the length bytes that follow, and
			// they must all fit inside the input.
			if ((bytes[Lpos] & 0xFF & 0x80) == 0x80 && Lpos + (bytes[Lpos] & 0x03) >= Len) {
				cdolLen = -1;
				cdolPos = -1;
				return;
			}
			if ((bytes[Lpos] & 0xFF & 0x80) != 0x80) { // length fits in a single byte
				// A short-form length is the byte itself.
				vlen = bytes[Lpos++];
			} else {
				switch (bytes[Lpos] & 0xFF & 0x03) {
				case 1:
					vlen = bytes[Lpos + 1] & 0xFF;

					Lpos += 2;
					break;
				case 2:
					vlen = ((bytes[Lpos + 1] & 0xFF) * 256)
							+ (bytes[Lpos + 2] & 0XF);

					Lpos += 3;
					break;
				case 3:
					vlen = ((bytes[Lpos + 1] & 0xFF) * 65536)
							+ ((bytes[Lpos + 2] & 0xFF) * 256)
							+ (bytes[Lpos + 3] & 0xFF);

					Lpos += 4;
					break;
				default:
					vlen = bytes[Lpos] & 0xFF;

					Lpos++;
					break;
				}
			}

			// tag 5A (PAN) found
			if ((buffer[0] & 0xFF) == 0x5A) {
				cdolLen = vlen;
				cdolPos = valueOffset;

				return;
			}

			// Only the length bytes are read, never any values, so the running sum is the offset
			// of the next entry's data within the concatenated values.
			valueOffset += vlen;

			buffer = new byte[10];
			bufferPos = 0;
		}

		// The whole list was walked without meeting 5A.
		cdolLen = -1;
		cdolPos = -1;
	}

}
