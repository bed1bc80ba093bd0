/*
 * Configures a card reader over a command channel: ICC notification and settings, plus reading,
 * writing and removing contactless and EMV application (AID) data, with integer result codes. Most
 * public methods run the same checks, in varying order: return 29696 when readyForNextCommand is
 * false, 20 for an unsupported connectedDevice, and 1 when device_isConnected() fails. They then
 * set the static isCommandRunning flag, call waitForNotification, send a hex command string
 * through sendCommand_helper into a ResDataStruct, and map the result with returnACK. Several
 * contactless and EMV calls build a packet with Common.grsiP2Command and resend it up to three
 * times. The contactless remove-all call is built on ctls_retrieveAidList and
 * ctls_removeApplicationData.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	 
	/**
	 * Gate checked first by every public method; while false, each returns 29696 before touching
	 * the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so one flag is shared by every instance; each method sets it before
	 * waitForNotification and clears it on its normal and in-loop exits.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Drives the per-method device checks; with the default DEVICE_UNIMAG, the ctls_ methods
	 * return 20.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * The connection check runs before the device-type check here, so a disconnected unsupported
	 * reader yields 1 rather than 20.
	 */
	public int icc_enableNotification(boolean enableNotifyICCStatus) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (false == device_isConnected()) {
			return 1;
		}

		if (!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
			return 20;
		}
		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		byte[] _enableNotifyICCStatus = new byte[1];
		// true sends payload byte 0x01 and false sends 0xFF, appended after the fixed "7253" +
		// "01" + "10" prefix.
		if (enableNotifyICCStatus) {
			_enableNotifyICCStatus[0] = (byte) 0x01;
		} else {
			_enableNotifyICCStatus[0] = (byte) 0xFF;
		}
		respData = new ResDataStruct();


        TaskManager.TaskStartRet r = sendCommand_helper("7253" + "01" + "10"	+ Common.getHexStringFromBytes(_enableNotifyICCStatus), 0, respData);

		// icc enable
		isCommandRunning = false;
		// The flag is cleared before returnACK, so the reply is mapped after the command is marked
		// finished.
		return returnACK(r, respData);

	}

	public int icc_defaultSetting() {
		if (!readyForNextCommand) {
			return 29696;
		}
		// Unlike icc_enableNotification, ICC selection is checked before the connection, so an
		// unselected and disconnected reader returns 20.
		if (!isICCDeviceSelected()) {
			return 20;
		}
		if (false == device_isConnected()) {
			return 1;

		}	
		isCommandRunning = true;
		waitForNotification();
		ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = sendCommand_helper("7253" + "00", 0, respData);

		isCommandRunning = false;
		return returnACK(r, respData);
	}

	/**
	 * Fills iccSetting only when returnACK gives 0; on a nonzero code, iccSetting is left
	 * untouched and the code is returned.
	 */
	public int icc_reviewAllSetting(ICCSettingStruct iccSetting) {
		if (readyForNextCommand == false) {
			return 29696;
		}
		if (false == device_isConnected()) {
			return 1;
		}

		if (isICCDeviceSelected()
				&& ! (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r = sendCommand_helper("7252" + "00", 0,respData);
			int ec = returnACK(r, respData);
			// Runs before the copy, so iccSetting.resData and the fields below come from the
			// converted respData.
			convertIDG(respData, 0);
			if (ec == 0) {
				iccSetting.resData = new byte[respData.resData.length];
				System.arraycopy(respData.resData, 0, iccSetting.resData, 0,
						respData.resData.length);
				// The fixed offsets 4, 7, 10, 13, 14, 17, 20 and 23 require a reply of at least 24
				// bytes; a shorter one throws ArrayIndexOutOfBoundsException.
				iccSetting.mainCardTypeOption = iccSetting.resData[4];
				iccSetting.timeout = iccSetting.resData[7];
				iccSetting.readingCharacteristics = iccSetting.resData[10];
				iccSetting.prePANIDLen = iccSetting.resData[13];
				iccSetting.postPANIDLen = iccSetting.resData[14];
				iccSetting.maskCharWithASCII = iccSetting.resData[17];
				iccSetting.maskCharWithBCD = iccSetting.resData[20];
				iccSetting.CTL2Interval = iccSetting.resData[23];
			}
			isCommandRunning = false;
			return ec;
		} else {
			return 20;
		}
	}

	/**
	 * Supported only on the KIOSK_III, VENDI, VP4880 and UniPay III variants; respData is
	 * caller-owned and receives the reply, statusCode and conversion.
	 */
	public int ctls_retrieveApplicationData(String aid, ResDataStruct respData) {
		if (readyForNextCommand == false)
			return 29696;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
		} else {
			return 20;
		}
		if (!device_isConnected())
			return 1;

		byte[] theAid = Common.getBytesFromHexString(aid);
		int dataLen = theAid.length;

		// Reached only when the hex string decodes to zero bytes, so an empty AID is rejected with
		// 27392 before anything is sent.
		if (dataLen < 1)
			return 27392;
		TaskManager.TaskStartRet r;
		int loopNum = 0;
		int getCT1Status = 0;
		int getCT2Status = 9;
		isCommandRunning = true;
		waitForNotification();
		// send up to three times until the reply echoes the command with status 0
		while (true) {
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte) 0x05, theAid)), 0, respData);
			loopNum++;
			// A null reply returns 21 and a single 0x00 byte returns 3, both ending the call at
			// once; a non-SUCCESS send only counts toward the three tries.
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				byte[] ret = respData.resData;
				if (ret == null) {
					isCommandRunning = false;
					return 21;
				} else if (ret.length == 1 && ret[0] == 0x00) {
					isCommandRunning = false;
					return 3;
				}

				getCT2Status = 9;
				int len = respData.resData.length;
				if (len > 11) {
					// Byte 11 is normalized to 0 or 9, and signed values such as 0x80 (-128) also
					// become 9; byte 10 must equal 3, the first grsiP2Command argument.
					getCT2Status = respData.resData[11];
					getCT1Status = respData.resData[10];
					if (getCT2Status != 0) {
						getCT2Status = 9;
					}
				}
			}

			// Example: a reply with byte 10 = 3 and byte 11 = 0 on the first try breaks after one
			// send; otherwise the third send (loopNum 3) ends the loop.
			if ((loopNum > 2 || (getCT2Status == 0 && getCT1Status == 3))) {
				break;
			}
		}

		// r and respData hold the last attempt, so after three unmatched tries the code reflects
		// only the final reply.
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		isCommandRunning = false;
		return returnCode;
	}

	public int emv_retrieveApplicationData(String aid, ResDataStruct respData) {
		if (readyForNextCommand == false) {
			return 29696;
		}

		// Returns 20 when the ICC is unselected or the device is UNIPAY/UNIPAY_USB, unless it is
		// KIOSK_III or VENDI; those two always pass this gate.
		if ((!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				&& ((!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III))
				&& !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}
		byte[] theAid = Common.getBytesFromHexString(aid);
		int dataLen = theAid.length;

		if (dataLen < 1) {
			return 27392;
		}

		TaskManager.TaskStartRet r;
		
		int loopNum = 0;
		int getCT1Status = 0;
		int getCT2Status = 9;
		

		isCommandRunning = true;
		waitForNotification();

		// The UniPay III, UniPay I_V, VP4880 and UNIPAY_III_BT readers use the retried
		// grsiP2Command path; MiniSmart II and Augusta, and all other readers, use single "7246"
		// commands.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT))
		{
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				// Only the UNIPAY_III and UNIPAY_I_V variants, not their USB or BT forms, call
				// waitForVivo before sending.
				waitForVivo();
			}

			// send up to three times until the reply echoes the command with status 0
			while (true) {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x60, (byte) 1, theAid)), 0, respData);

				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					byte[] ret = respData.resData;
					if (ret == null) {
						isCommandRunning = false;
						return 21;
					} else if (ret.length == 1 && ret[0] == 0x00) {
						isCommandRunning = false;
						return 3;
					}

					getCT2Status = 9;
					int len = respData.resData.length;
					if (len > 11) {
						getCT2Status = respData.resData[11];
						getCT1Status = respData.resData[10];
						if (getCT2Status != 0) {
							getCT2Status = 9;
						}
					}
				}
				if (loopNum > 2
						|| (getCT2Status == 0 && getCT1Status == 96)) {
					break;
				}
			}

           int returnCode = returnACK(r, respData);
            respData.statusCode = returnCode;
            convertIDG(respData, 2);  
            isCommandRunning = false;
            return returnCode;
            	
			
		} else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
			// Two-byte length prefix, low byte first: a 7-byte AID is sent as 07 00 followed by
			// the AID.
			byte[] Aid = new byte[theAid.length + 2];
			Aid[0] = (byte) (theAid.length & 0xFF);
			Aid[1] = (byte) (theAid.length >> 8);
			System.arraycopy(theAid, 0, Aid, 2, theAid.length);
            r = sendCommand_helper("724601" + "01" + Common.bytesToHex(Aid), 0,respData);

			// A 3-byte reply of 15 81 00 returns 3 directly; any other reply falls through to
			// returnACK below.
			if (respData.resData != null && respData.resData.length == 3) {
				if ((respData.resData[0] == (byte) 0x15)
						&& (respData.resData[1] == (byte) 0x81)
						&& (respData.resData[2] == (byte) 0x00)) {

					isCommandRunning = false;
					return 3;
				}
			}
		} else {
			// One-byte length prefix: a 7-byte AID becomes 8 bytes starting with 07, and lengths
			// above 255 are truncated by the byte cast.
			byte[] Aid = new byte[theAid.length + 1];
			Aid[0] = (byte) theAid.length;
			System.arraycopy(theAid, 0, Aid, 1, theAid.length);
            r = sendCommand_helper("7246" + "81" + "01" + Common.bytesToHex(Aid), 0, respData);

		}

		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 2);
		isCommandRunning = false;
		return returnCode;

	}

	/**
	 * Always wraps the AID in tag 9F 06 with a one-byte length: a 7-byte AID becomes 10 bytes, 9F
	 * 06 07 and the AID.
	 */
	public int ctls_removeApplicationData(String aidFile, ResDataStruct respData) {
		if (readyForNextCommand == false)
			return 29696;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
		} else {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		byte[] tmp = Common.getBytesFromHexString(aidFile);
		byte[] aid = new byte[tmp.length + 3];
		aid[0] = (byte) 0x9F;
		aid[1] = (byte) 0x06;
		aid[2] = (byte) tmp.length;
		System.arraycopy(tmp, 0, aid, 3, tmp.length);

		int dataLen = aid.length;
		if (dataLen < 1) {
			return 27392;
		}

		TaskManager.TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();
		int loopNum = 0;
		int getCT1Status = 0;
		int getCT2Status = 9;
		while (true) {
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x04, aid)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				byte[] ret = respData.resData;
				if (ret == null) {
					isCommandRunning = false;
					return 21;
				} else if (ret.length == 1 && ret[0] == 0x00) {
					isCommandRunning = false;
					return 3;
				}

				getCT2Status = 9;
				int len = respData.resData.length;
				if (len > 11) {
					getCT2Status = respData.resData[11];
					getCT1Status = respData.resData[10];
					if (getCT2Status != 0) {
						getCT2Status = 9;
					}
				}
			}

			// The match value is 4, the first grsiP2Command argument; the sub-command 0x04 is the
			// same as in ctls_setApplicationData.
			if ((loopNum > 2 || (getCT2Status == 0 && getCT1Status == 4))) {
				break;
			}
		}
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		isCommandRunning = false;
		return returnCode;
	}

	public int emv_removeApplicationData(String aidFile, ResDataStruct respData) {
		if (readyForNextCommand == false)
			return 29696;

		if ((!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				&& ((!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III))
				&& !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		byte[] aid;
		// KIOSK_III and VENDI wrap the AID in 9F 06 and a length, then reach the else branch
		// below, which adds another length byte. Example: a 7-byte AID is sent as 0A 9F 06 07 and
		// the AID.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			byte[] tmp = Common.getBytesFromHexString(aidFile);
			aid = new byte[tmp.length + 3];
			aid[0] = (byte) 0x9F;
			aid[1] = (byte) 0x06;
			aid[2] = (byte) tmp.length;
			System.arraycopy(tmp, 0, aid, 3, tmp.length);
		} else {
			aid = Common.getBytesFromHexString(aidFile);
		}
		int dataLen = aid.length;

		if (dataLen < 1) {
			return 27392;
		}

		TaskManager.TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();

		int loopNum = 0;
		int getCT1Status = 0;
		int getCT2Status = 9;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				waitForVivo();
			}

			while (true) {
				// The same 0x60 command family as emv_retrieveApplicationData, with sub-command
				// 0x02 instead of 1.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x02, aid)), 0, respData);

				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					byte[] ret = respData.resData;
					if (ret == null) {

						isCommandRunning = false;
						return 21;
					} else if (ret.length == 1 && ret[0] == 0x00) {

						isCommandRunning = false;
						return 3;
					}

					getCT2Status = 9;
					int len = respData.resData.length;
					if (len > 11) {
						getCT2Status = respData.resData[11];
						getCT1Status = respData.resData[10];
						if (getCT2Status != 0) {
							getCT2Status = 9;
						}
					}
				}
				if (loopNum > 2
						|| (getCT2Status == 0 && getCT1Status == 96)) {
					break;
				}
			}
			
		} else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
			byte[] Aid = new byte[aid.length + 2];
			Aid[0] = (byte) (aid.length & 0xFF);
			Aid[1] = (byte) (aid.length >> 8);
			System.arraycopy(aid, 0, Aid, 2, aid.length);
            // Same two-byte, low-byte-first length framing as the retrieve path, with "02" in
            // place of "01" in the command.
            r = sendCommand_helper(
                    "724601" + "02" + Common.bytesToHex(Aid), 0, respData);

		} else {
			byte[] Aid = new byte[aid.length + 1];
			Aid[0] = (byte) aid.length;
			System.arraycopy(aid, 0, Aid, 1, aid.length);
            r = sendCommand_helper(
                    "7246" + "81" + "02" + Common.bytesToHex(Aid), 0, respData);

		}
		// Unlike the retrieve calls, the reply is not passed through convertIDG before it is
		// returned.
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		isCommandRunning = false;
		return returnCode;
	}

	public int ctls_removeAllApplicationData() {
		if (readyForNextCommand == false)
			return 29696;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
		} else {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;
		isCommandRunning = true;
		waitForNotification();
		ResDataStruct tempData = new ResDataStruct();

		// Any nonzero list result skips all removals and is returned as is.
		int ret = ctls_retrieveAidList(tempData);

		if ((ret == 0)) {

			// Stops at the first failing AID and returns its code; AIDs already removed stay
			// removed. An empty list returns 0.
			for (int i = 0; i < tempData.stringArray.length; i++) {

				// Each removal goes through ctls_removeApplicationData, which runs its own
				// readiness, device and connection checks for every AID.
				ret = ctls_removeApplicationData(tempData.stringArray[i], respData);

				if (ret != 0) {
					break;
				}
			}
		}

		// The nested removals clear the shared flag after each AID, so it is set again only by
		// this method's own start.
		isCommandRunning = false;
		return ret;
	}

	public int emv_removeAllApplicationData() {
		if (readyForNextCommand == false)
			return 29696;

		// Only Augusta, KIOSK_III and VENDI are accepted; every other device, including the UniPay
		// III family, returns 20.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
		} else {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;

		isCommandRunning = true;
		waitForNotification();
		// A single send with no retry loop; the whole command is a fixed string with no AID
		// payload.
		r = sendCommand_helper("72460104",0 ,respData);

		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		isCommandRunning = false;
		return returnCode;
	}

	/**
	 * TLV must be non-null, since its length is read directly; an empty array returns 27392 before
	 * any command is sent.
	 */
	public int ctls_setApplicationData(byte[] TLV, ResDataStruct respData) {
		if (readyForNextCommand == false)
			return 29696;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
		} else {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		int dataLen = TLV.length;

		if (dataLen < 1) {
			return 27392;
		}

		// The packet is built from this copy rather than the caller's array.
		byte[] aidData = new byte[TLV.length];
		System.arraycopy(TLV, 0, aidData, 0, aidData.length);

		TaskManager.TaskStartRet r;

		isCommandRunning = true;
		waitForNotification();

		int loopNum = 0;
		int getCT1Status = 0;
		int getCT2Status = 9;
		while (true) {
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x04, (byte) 0x02, aidData)), 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				byte[] ret = respData.resData;
				if (ret == null) {
					isCommandRunning = false;
					return 21;
				} else if (ret.length == 1 && ret[0] == 0x00) {
					isCommandRunning = false;
					return 3;
				}

				getCT2Status = 9;
				int len = respData.resData.length;
				if (len > 11) {
					getCT2Status = respData.resData[11];
					getCT1Status = respData.resData[10];
					if (getCT2Status != 0) {
						getCT2Status = 9;
					}
				}
			}
			// The match value is 4, as in ctls_removeApplicationData, though the sub-command here
			// is 0x02.
			if ((loopNum > 2 || (getCT2Status == 0 && getCT1Status == 4))) {
				break;
			}
		}
		// After up to three tries, the last send's r and respData decide the code, which is also
		// stored in respData.statusCode.
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		isCommandRunning = false;
		return returnCode;
	}

}
