/*
 * Manages the reader's EMV application (AID) database and terminal parameter database. The command
 * format depends on the device type held in connectedDevice. The emv_ methods check
 * readyForNextCommand, then whether the device type is supported, then the connection. Next they
 * send a command through sendCommand_helper and turn the outcome into respData.statusCode with
 * returnACK. The ctls_ methods simply delegate to the emv_ methods. For Kiosk III, Vendi and the
 * UniPay III/I_V families, a framed command is retried up to three times until the reply echoes
 * the expected command byte with a zero result byte.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device {
	/**
	 * When false, every emv_ method below returns 29696 at once, before checking the device type
	 * or the connection.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so it is shared by all instances. The Kiosk III/Vendi paths set it true and set it
	 * false again before they return.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Selects the branch in every method. With the default DEVICE_UNIMAG,
	 * emv_removeAllApplicationData returns 20, and the other methods return 20 unless an ICC
	 * device is selected.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Pure delegation: clearing applications for contactless goes through the same code as for
	 * EMV.
	 */
	public int ctls_removeAllApplicationData() {
		return emv_removeAllApplicationData();
	}
	/**
	 * Deletes all EMV application database files from the reader
	 *
	 * @return the status code from the reader command execution
	 */
    public int emv_removeAllApplicationData() {
		if (!readyForNextCommand) {
			return 29696;
		}

		// Only Augusta, Kiosk III and Vendi are accepted. Every other type gets 20 before the
		// connection is checked.
		if (!((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;
		// Kiosk III/Vendi have no single delete-all command here. Instead the method lists the
		// AIDs with emv_retrieveAidList and removes each one with emv_removeApplicationData. It
		// returns the first nonzero result. If listing fails, that code is returned and nothing is
		// deleted.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)){
			int ret = 0;
			isCommandRunning = true;
			ResDataStruct tempData = new ResDataStruct();
			ret = emv_retrieveAidList(tempData);
			if(ret == 0) {
				for(int i = 0;i<tempData.stringArray.length;i++) {
					ret = emv_removeApplicationData(tempData.stringArray[i], respData);
					if(ret != 0) {
						isCommandRunning = false;
						return ret;
					}
				}
			}
			isCommandRunning = false;
			return ret;
		} else
			r = sendCommand_helper("72460104", 0, respData);

		// Only Augusta reaches this point. The fixed command's task result and response are mapped
		// by returnACK into the stored and returned status.
		int returnCode = returnACK(r, respData);

		respData.statusCode = returnCode;
		return respData.statusCode;

	}
	/**
	 *  Adds an application data record to the reader database
	 *
	 *	@param		name				The AID for the application data
	 *	@param		TLV					The application data in TLV format
	 *	@param		respData			Returned data that includes the status code from the reader command execution
	 *
	 *  @return		RETURN_CODE			The return status code
	 */
	public int ctls_setApplicationData(String name, byte[] TLV,
									   ResDataStruct respData) {
		return emv_setApplicationData(name, TLV, respData);
	}

	/**
	 *  Adds an application data record to the reader database
	 *
	 *	@param		name				The AID for the application data
	 *	@param		TLV					The application data in TLV format
	 *	@param		respData			Returned data that includes the status code from the reader command execution
	 *
	 *  @return		RETURN_CODE			The return status code
	 */
	public int emv_setApplicationData(String name, byte[] TLV, ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		// The method is supported when an ICC device is selected and the device is not plain
		// UniPay or UniPay USB. Kiosk III and Vendi are supported even without ICC selection.
		// Anything else falls through to return 20 at the end.
		if ((isICCDeviceSelected() && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {

			if (!device_isConnected()) {
				return 1;
			}

			// The AID bytes decoded from name are used only to build the frames for devices other
			// than Kiosk III/Vendi.
			byte[] aid = Common.getBytesFromHexString(name);
			int dataLen = TLV.length;

			// An empty TLV is rejected with 27392 before any command is sent.
			if (dataLen < 1) {
				return 27392;
			}

			TaskManager.TaskStartRet r;
			// Both start as values that fail the retry loops' exit test, so the loops keep going
			// until a valid reply overwrites them.
			int cmd = 0x00, rt = 0x09;
			byte[] aidData;
			// Kiosk III/Vendi send the TLV alone as the payload. The AID is not included in the
			// frame.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
				isCommandRunning = true;
				aidData = new byte[TLV.length];
				System.arraycopy(TLV, 0, aidData, 0, aidData.length);
			} else {
				// The frame is [aid length, 0, AID bytes, tag count, 0, TLV bytes]. Example: a
				// 7-byte AID and a 20-byte TLV holding 3 tags give 7+20+4 = 31 bytes, starting 07
				// 00, then the AID, then 03 00, then the TLV.
				aidData = new byte[aid.length + TLV.length + 4];
				aidData[0] = (byte) aid.length;
				aidData[1] = 0x00;
				System.arraycopy(aid, 0, aidData, 2, aid.length);

				// Need to calculate how many tags are in this TLV
				// And append it to aidData
				int TagInt=0;
				// The tag count is the size of the "tags" map from processTLV. If processTLV
				// returns null, both count bytes stay zero. The count is cast to a byte, so 256
				// tags would be written as 0.
				Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
				Map<String, byte[]> unencryptedTags = null;
				if(TLVDict != null) {
					unencryptedTags = TLVDict.get("tags");
					TagInt = unencryptedTags.size();
					aidData[aid.length + 2] = (byte) TagInt;
					aidData[aid.length + 3] = 0x00;
				}

				System.arraycopy(TLV, 0, aidData, aid.length + 4, TLV.length);
			}

			// Sends the framed command (0x04, 0x02) at most three times, because loopNum is
			// checked after each increment against 2. The loop stops early when byte 11 of the
			// reply is zero and byte 10 is 0x04. A null reply returns 21 and a single zero byte
			// returns 3. Replies of 12 bytes or fewer keep rt at 0x09 and are retried.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
				int loopNum = 0;
				do {
					byte[] dSig = Common.grsiP2Command((byte)0x04, (byte)0x02, aidData);
					r = sendCommand_helper(Common.getHexStringFromBytes(dSig),0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							return 21;
						}
						if (respData.resData.length == 1
								&& respData.resData[0] == 0x00){
							isCommandRunning = false;
							return 3;
						}
						int len = respData.resData.length;
						rt = 0x09;
						if (len > 11) {
							// Response bytes are signed. Any nonzero result is normalised to 0x09,
							// so the loop condition only tests for zero.
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 0x09;
							}
						}
					}
				} while (loopNum <= 2 && ((rt != 0x00) || (cmd != 0x4)));
			}
			else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
				// The UniPay III and I_V families use command (0x60, 0x03) with the same
				// three-attempt rule, expecting 0x60 echoed in byte 10. The non-USB variants call
				// waitForVivo first. This path does not touch isCommandRunning.
				int loopNum = 0;
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
					waitForVivo();
				}
				do{

					byte[] dSig = Common.grsiP2Command((byte)0x60, (byte)0x03, aidData);
					r = sendCommand_helper(Common.getHexStringFromBytes(dSig),0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							return 21;
						}
						if (respData.resData.length == 1
								&& respData.resData[0] == 0x00){
							return 3;
						}
						int len = respData.resData.length;
						rt = 0x09;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 0x09;
							}
						}
					}
				}while(loopNum <= 2 && ((rt != 0x00) || (cmd != 0x60)));
			} else {
				// MiniSmart II and Augusta append the hex of the framed aidData to a fixed prefix.
				// Other devices rebuild a shorter frame, [aid length, AID bytes, TLV bytes] with
				// no tag count, and use a different prefix.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
					r = sendCommand_helper("72460103"
							+ Common.bytesToHex(aidData), 0, respData);
				} else {
					aidData = new byte[aid.length + TLV.length + 1];
					aidData[0] = (byte) aid.length;
					System.arraycopy(aid, 0, aidData, 1, aid.length);
					System.arraycopy(TLV, 0, aidData, aid.length + 1, TLV.length);

					r = sendCommand_helper("72468103"
							+ Common.bytesToHex(aidData), 0, respData);
				}
			}
			// If every retry failed, the last attempt's task result and response decide the
			// status.
			int returnCode = returnACK(r, respData);	
			
			respData.statusCode = returnCode;
			isCommandRunning = false;
			return respData.statusCode;
		}
		return 20;
	}
	/**
	 * Delegates unchanged to emv_retrieveAidList.
	 */
	public int ctls_retrieveAidList(ResDataStruct respData) {
		return emv_retrieveAidList(respData);
	}

	/**
	 *  Retrieves a list of AIDs of all application database records from the reader
	 *
	 *	@param		respData				returned data that includes the status code from the reader command execution, and the AIDs as hex strings in stringArray
	 *
	 *  @return		RETURN_CODE				The return status code
	 */
	public int emv_retrieveAidList(ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		// Same support gate as emv_setApplicationData: ICC selected and not plain UniPay, or Kiosk
		// III/Vendi.
		if ((isICCDeviceSelected() && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {

			if (!device_isConnected()) {
				return 1;
			}

			TaskManager.TaskStartRet r;
			int loopNum = 0;
			int cmd = 0x00, rt = 0x09;
			// The UniPay III/I_V families send (0x60, 0x07) with an empty payload, retrying up to
			// three times for a zero result with 0x60 echoed.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
					waitForVivo();
				}
				do{
					byte[] dSig = Common.grsiP2Command((byte)0x60, (byte)0x07, new byte[]{});
					r = sendCommand_helper(Common.getHexStringFromBytes(dSig),0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							return 21;
						}
						if (respData.resData.length == 1
								&& respData.resData[0] == 0x00){
							return 3;
						}
						int len = respData.resData.length;
						rt = 0x09;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 0x09;
							}
						}
					}
				}while(loopNum <= 2 && ((rt != 0x00) || (cmd != 0x60)));
			}
			else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
				// Kiosk III/Vendi send (0x03, 0x05) with an empty payload and expect 0x03 echoed
				// in byte 10.
				isCommandRunning = true;
				do{
					byte[] dSig = Common.grsiP2Command((byte)0x03, (byte)0x05, new byte[]{});
					r = sendCommand_helper(Common.getHexStringFromBytes(dSig),0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							return 21;
						}
						if (respData.resData.length == 1
								&& respData.resData[0] == 0x00){
							isCommandRunning = false;
							return 3;
						}
						int len = respData.resData.length;
						rt = 0x09;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 0x09;
							}
						}
					}
				}while(loopNum <= 2 && ((rt != 0x00) || (cmd != 0x03)));
			} else {
				// Other devices send one fixed command string with no retry. Which string depends
				// on MiniSmart II/Augusta versus the rest.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
					r = sendCommand_helper("72460301", 0, respData);
				} else {
					r = sendCommand_helper("72468104", 0, respData);
				}
			}
			// Parsing runs on the last reply whatever branch was taken. Each nonempty AID becomes
			// a base16 string. Empty entries leave null slots in stringArray, and an unparseable
			// reply sets stringArray to null.
			byte[][]  getAIDList = Common.getAIDList(respData.resData);
			if(getAIDList != null){
				respData.stringArray = new String[getAIDList.length];
				for(int i = 0; i< respData.stringArray.length; i++){
					if(getAIDList[i].length > 0) {
						respData.stringArray[i] = Common.base16Encode(getAIDList[i]);
					}
				}
			}else{
				respData.stringArray = null;
			}

			int returnCode = returnACK(r, respData);	

			respData.statusCode = returnCode;

			// convertIDG runs after the status is set and is given 0 here. The terminal-data read
			// passes 2 instead.
			convertIDG(respData, 0);

			isCommandRunning = false;
			return respData.statusCode;
		}
		return 20;
	}


	/**
	 * Delegates unchanged to emv_retrieveTerminalData.
	 */
	public int ctls_retrieveTerminalData(ResDataStruct respData) {
		return emv_retrieveTerminalData(respData);
	}

	/**
	 *  Retrieves a record of the terminal parameter database from the reader.
	 *
	 *	@param		respData				returned data that includes the status code from the reader command execution, and the terminal data
	 *
	 *  @return		RETURN_CODE	the return status of the function execution
	 */
	public int emv_retrieveTerminalData(ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		// Same support gate as the AID methods. Unsupported devices return 20 at the end.
		if ((isICCDeviceSelected() && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			if (!device_isConnected()) {
				return 1;
			}
			TaskManager.TaskStartRet r;
			int loopNum = 0;
			int cmd = 0x00, rt = 0x09;
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
				// Only the non-USB UniPay III and I_V variants wait with waitForVivo before the
				// first attempt.
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
					waitForVivo();
				}
				do{
					// Command (0x60, 0x04) with an empty payload. Success needs a zero result and
					// 0x60 echoed in byte 10, within three attempts.
					byte[] dSig = Common.grsiP2Command((byte)0x60, (byte)0x04, new byte[]{});
					r = sendCommand_helper(Common.getHexStringFromBytes(dSig),0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							return 21;
						}
						if (respData.resData.length == 1
								&& respData.resData[0] == 0x00){
							return 3;
						}
						int len = respData.resData.length;
						rt = 0x09;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 0x09;
							}
						}
					}
				}while(loopNum <= 2 && ((rt != 0x00) || (cmd != 0x60)));
			}
			else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
				isCommandRunning = true;
				do{
					// Kiosk III/Vendi read terminal data with (0x03, 0x02) and expect 0x03 echoed.
					byte[] dSig = Common.grsiP2Command((byte)0x03, (byte)0x02, new byte[]{});
					r = sendCommand_helper(Common.getHexStringFromBytes(dSig),0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							return 21;
						}
						if (respData.resData.length == 1
								&& respData.resData[0] == 0x00){
							isCommandRunning = false;
							return 3;
						}
						int len = respData.resData.length;
						rt = 0x09;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 0x09;
							}
						}
					}
				}while(loopNum <= 2 && ((rt != 0x00) || (cmd != 0x03)));
			} else {
				// MiniSmart II and Augusta use one fixed string and every other device another.
				// Both are sent once.
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
					r = sendCommand_helper("72460201", 0, respData);
				} else {
					r = sendCommand_helper("72468201", 0, respData);
				}
			}
			int returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;

			// The response is passed through convertIDG with 2 after the status has been stored.
			convertIDG(respData, 2);

			isCommandRunning = false;
			return respData.statusCode;
		}
		return 20;
	}
	/**
	 * Delegates unchanged to emv_removeTerminalData.
	 */
	public int ctls_removeTerminalData(ResDataStruct respData) {
		return emv_removeTerminalData(respData);
	}

	/**
	 *  Removes the terminal parameter database from the reader.
	 *
	 *	@param		respData				returned data that includes the status code from the reader command execution
	 *
	 *  @return		RETURN_CODE	the return status of the function execution
	 */
	public int emv_removeTerminalData(ResDataStruct respData) {
		
		if (!readyForNextCommand) {
			return 29696;
		}
		
		// Unlike the other methods, Kiosk III/Vendi get no exemption here. They need an ICC device
		// selected, and then they fall into the generic fixed-string branch below.
		if ((!isICCDeviceSelected() || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r;
		int loopNum = 0;
		int cmd = 0x00, rt = 0x09;
		// The UniPay III/I_V families send (0x60, 0x05) with an empty payload and use the same
		// three-attempt retry.
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
			if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
				waitForVivo();
			}
			do{
				byte[] dSig = Common.grsiP2Command((byte)0x60, (byte)0x05, new byte[]{});
				r = sendCommand_helper(Common.getHexStringFromBytes(dSig),0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						return 21;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00){
						return 3;
					}
					int len = respData.resData.length;
					rt = 0x09;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if (rt != 0x00) {
							rt = 0x09;
						}
					}
				}
			}while(loopNum <= 2 && ((rt != 0x00) || (cmd != 0x60)));
		} else {
			// MiniSmart II and Augusta use one fixed string. All other accepted devices, including
			// Kiosk III/Vendi, use the other.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
				r = sendCommand_helper("72460202", 0, respData);
			} else {
				r = sendCommand_helper("72468202", 0, respData);
			}
		}
		// No convertIDG step runs here, and isCommandRunning is never set on this path.
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;

		return respData.statusCode;
	}

	/**
	 * Delegates unchanged to emv_setTerminalData with the same TLV and response holder.
	 */
	public int ctls_setTerminalData(byte[] TLV, ResDataStruct respData) {
		return emv_setTerminalData(TLV, respData);
	}
}
