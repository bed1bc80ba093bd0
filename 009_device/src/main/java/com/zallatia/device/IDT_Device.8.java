/*
 * Sends configuration and query commands to a card reader and fills a caller-supplied
 * ResDataStruct with the reply. Each public method follows the same order. It refuses with 29696
 * while readyForNextCommand is false, refuses with 20 when connectedDevice is not an accepted
 * model, and returns 1 when device_isConnected fails. It then raises the shared static
 * isCommandRunning flag, calls waitForNotification and sends through sendCommand_helper. Finally
 * it turns the last send result into a code with returnACK, stores it in statusCode and lowers the
 * flag. Some models get a three-attempt retry loop that checks bytes 10 and 11 of the reply;
 * others get one hex command.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device {

	/**
	 * Checked first by every public method here; while it is false each returns 29696 before
	 * touching the reader or isCommandRunning.
	 */
	private boolean readyForNextCommand = true;

	/**
	 * Static, so one flag is shared by every IDT_Device instance. Each method sets it just before
	 * waitForNotification and clears it on each return that follows, including the early 21 and 3
	 * returns inside the retry loops.
	 */
	public static boolean isCommandRunning = false;

	/**
	 * Chooses the device gate, command format and retry path in each method. With the default
	 * DEVICE_UNIMAG, the two ctls retrieve methods return 20, while ctls_setConfigurationGroup and
	 * the emv methods depend only on isICCDeviceSelected.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * =======================================================================
	 * ctls_setConfigurationGroup
	 * ========================================================
	 * ===============
	 * 
	 * Description: Sends a contactless configuration group to the reader.
	 * 
	 * Input Parameter: TLV - Configuration TAG/LENGTH/VALUE list
	 * 
	 * Output Parameter: ResDataStruct - Returned data to read.
	 * 
	 * Return Code: 0 (success)
	 * 
	 * =======================================================================
	 * 
	 */
	public int ctls_setConfigurationGroup(byte[] TLV, ResDataStruct respData) {
		if (!this.readyForNextCommand) {
			return 29696;
		}

		// && binds tighter than ||, so this reads as (ICC device selected and model neither UNIPAY
		// nor UNIPAY_USB) or model is KIOSK_III, VENDI, UNIPAY_III or VP4880. A KIOSK_III
		// therefore passes even when isICCDeviceSelected is false; any other model gets 20 unless
		// the ICC part holds.
		if (this.isICCDeviceSelected() && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) {

			// Connection is checked before the flag is raised, so returning 1 leaves
			// isCommandRunning unchanged.
			if (!device_isConnected())
				return 1;

			// An empty TLV list is rejected with 27392, also before the flag is raised.
			if (TLV.length < 1) {
				return 27392;
			}

			// These start values count as unmatched, so the loop stops early only once a reply
			// sets magtype to 0 and cmdCode to the first byte passed to grsiP2Command.
			int cmdCode = 0x00;
			int magtype = 0x09;
			byte[] aidData = new byte[TLV.length];

			System.arraycopy(TLV, 0, aidData, 0, aidData.length);
			this.isCommandRunning = true;

			// Called after the flag is raised and before the first send; every command method here
			// keeps that order.
			this.waitForNotification();

			// Retry up to three times until the reader acknowledges the command
			int loopNum = 0;
			TaskManager.TaskStartRet r;
			// Trace: loopNum is 1 after the first send and 3 after the third, when loopNum <= 2
			// fails, so there are at most three sends. A reply of 12 or more bytes with byte 10 =
			// 0x04 and byte 11 = 0 ends the loop after one send. A shorter reply, or a send that
			// is not SUCCESS, leaves the values unmatched, so another attempt follows.
			do {
				String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x03, aidData));
				r = this.sendCommand_helper(command, 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					// A missing reply ends the method with 21, and a single zero byte ends it with
					// 3. Both skip returnACK and leave statusCode as it was.
					if (respData.resData == null) {
						this.isCommandRunning = false;
						return 21;
					} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
						this.isCommandRunning = false;
						return 3;
					}
					// Reset on each successful reply, so a reply too short to carry bytes 10 and
					// 11 counts as unmatched.
					magtype = 9;
					int len = respData.resData.length;
					if (len > 11) {
						// Byte 11 is normalised: 0 stays 0 and any other value, negative signed
						// bytes included, becomes 9, so only 0 can end the loop.
						magtype = respData.resData[11];
						cmdCode = respData.resData[10];
						if (magtype != 0) {
							magtype = 9;
						}
					}
				}
			} while (loopNum <= 2 && ((magtype != 0) || (cmdCode != 4)));

			// Uses only the last send result. If all three attempts went unmatched but the last
			// was SUCCESS, the outcome is whatever returnACK makes of that reply.
			int returnCode = this.returnACK(r, respData);
			respData.statusCode = returnCode;

			this.isCommandRunning = false;
			return returnCode;
		} else
			return 20;
	}

	/**
	 * 
	 * =======================================================================
	 * emv_setApplicationData ========================================
	 * ==================================================================
	 * 
	 * Description: Sets the EMV application data in the reader.
	 * 
	 * Input Parameter: String name - Specifies the application ID of the EMV
	 * applications definition (hex string). byte[] TLV - Application
	 * TAG/LENGTH/VALUE list.
	 * 
	 * Return Code: 0 (success)
	 * 
	 * ======================================================
	 * ===========================
	 */

	public int emv_setApplicationData(String name, byte[] TLV, ResDataStruct respData) {
		if (!this.readyForNextCommand) {
			return 29696;
		}

		// Same precedence as in ctls_setConfigurationGroup, but only KIOSK_III and VENDI bypass
		// the ICC check here. UNIPAY_III and VP4880 need isICCDeviceSelected to be true.
		if (this.isICCDeviceSelected() && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {

			if (!device_isConnected())
				return 1;

			// name is the AID as a hex string; its decoded bytes follow a length byte in both
			// payload layouts below.
			byte[] aid = Common.getBytesFromHexString(name);

			if (TLV.length < 1) {
				return 27392;
			}

			// Layout: [AID length, 0, AID bytes, tag count, 0, TLV bytes]. Example: a 7-byte AID
			// and a 20-byte TLV give 31 bytes, with the AID at 2..8, the count at 9, a zero at 10
			// and the TLV from 11.
			byte[] aidData = new byte[aid.length + TLV.length + 4];
			aidData[0] = (byte) aid.length;
			aidData[1] = 0;

			System.arraycopy(aid, 0, aidData, 2, aid.length);

			// The TLV is parsed only to count the entries under the "tags" key; the raw TLV bytes
			// are what get sent. If processTLV returns null, the count and its following byte stay
			// at Java's default 0. The count is cast to one byte, so 256 tags would be written as
			// 0.
			Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);

			Map<String, byte[]> unencryptedTags = null;

			if (TLVDict != null) {
				unencryptedTags = TLVDict.get("tags");
				// Number of tags
				aidData[aid.length + 2] = (byte) unencryptedTags.size();
				aidData[aid.length + 3] = 0;
			}

			System.arraycopy(TLV, 0, aidData, aid.length + 4, TLV.length);

			int cmdCode = 0x00;
			int magtype = 0x09;

			this.isCommandRunning = true;

			this.waitForNotification();

			TaskManager.TaskStartRet r;
			// UNIPAY_III, UNIPAY_III_USB, UNIPAY_I_V, UNIPAY_I_V_USB, VP4880 and UNIPAY_III_BT use
			// the framed grsiP2Command with the three-attempt loop. Every other accepted model
			// gets a single hex command with no retry.
			if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

				// waitForVivo runs only for plain UNIPAY_III and UNIPAY_I_V; their USB and BT
				// variants and VP4880 skip it.
				if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					this.waitForVivo();
				}

				int loopNum = 0;
				// Same retry rules as in ctls_setConfigurationGroup, except the loop stops early
				// only when byte 10 is 0x60.
				do {
					String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x03, aidData));
					r = this.sendCommand_helper(command, 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							this.isCommandRunning = false;
							return 21;
						} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
							this.isCommandRunning = false;
							return 3;
						}
						magtype = 9;
						int len = respData.resData.length;
						if (len > 11) {
							magtype = respData.resData[11];
							cmdCode = respData.resData[10];
							if (magtype != 0) {
								magtype = 9;
							}
						}
					}
				} while (loopNum <= 2 && ((magtype != 0) || (cmdCode != 0x60)));
			} else {
				if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					// MINISMART_II and AUGUSTA receive the full aidData layout, tag count
					// included, after the prefix 72460103.
					String command = "72460103" + Common.bytesToHex(aidData);
					r = this.sendCommand_helper(command, 0, respData);
				} else {
					// AID length, AID and TLV without the tag count
					byte[] untrimmedaidData = new byte[aid.length + TLV.length + 1];

					// Example: a 7-byte AID and a 20-byte TLV give 28 bytes: length at 0, AID at
					// 1..7 and TLV from 8. Unlike aidData, there is no zero after the length and
					// no tag count.
					untrimmedaidData[0] = (byte) (aid.length);
					System.arraycopy(aid, 0, untrimmedaidData, 1, aid.length);
					System.arraycopy(TLV, 0, untrimmedaidData, aid.length + 1, TLV.length);

					// Sent once, without the retry loop, so r is the result of this single call.
					String modifiedCommand = "72468103" + Common.bytesToHex(untrimmedaidData);
					r = this.sendCommand_helper(modifiedCommand, 0, respData);
				}
			}

			int returnCode = this.returnACK(r, respData);
			respData.statusCode = returnCode;

			this.isCommandRunning = false;
			return returnCode;
		} else
			return 20;
	}

	/**
	 * =======================================================================
	 * ctls_retrieveAidList
	 * ===========================================================
	 * ==================
	 * 
	 * Description: Gets the contactless AID list from the reader.
	 * 
	 * Input Parameter: None
	 * 
	 * Output Parameter: ResDataStruct respData
	 * 
	 * Object.resData : data returned Object.stringArray : string array of AIDs
	 * 
	 * =======================================================================
	 * 
	 */
	public int ctls_retrieveAidList(ResDataStruct respData) {
		if (!this.readyForNextCommand) {
			return 29696;
		}

		// Only KIOSK_III, VENDI, UNIPAY_III, VP4880, UNIPAY_III_USB and UNIPAY_III_BT are
		// accepted; isICCDeviceSelected plays no part here.
		if (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				&& this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		int cmdCode = 0x00;
		int magtype = 0x9;

		this.isCommandRunning = true;

		this.waitForNotification();

		int loopNum = 0;
		TaskManager.TaskStartRet r;
		do {
			// Empty payload. A reply is accepted only when byte 10 equals 0x03, the first command
			// byte, and byte 11 is 0, with at most three sends.
			String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x05, new byte[0]));
			r = this.sendCommand_helper(command, 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					this.isCommandRunning = false;
					return 21;
				} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
					this.isCommandRunning = false;
					return 3;
				}
				magtype = 9;
				int len = respData.resData.length;
				if (len > 11) {
					magtype = respData.resData[11];
					cmdCode = respData.resData[10];
					if (magtype != 0) {
						magtype = 9;
					}
				}
			}
		} while (loopNum <= 2 && ((magtype != 0) || (cmdCode != 0x03)));

		// Parsed from resData as the last send left it, before returnACK runs. Each AID becomes a
		// hex string at the same index, and a zero-length AID leaves its slot null. A null list
		// sets stringArray to null instead of keeping an earlier array.
		byte[][] aidArray = Common.getAIDList(respData.resData);
		if (aidArray != null) {
			respData.stringArray = new String[aidArray.length];
			for (int i = 0; i < respData.stringArray.length; i++) {
				if (aidArray[i].length > 0) {
					respData.stringArray[i] = Common.base16Encode(aidArray[i]);
				}
			}
		} else {
			respData.stringArray = null;
		}

		int returnCode = this.returnACK(r, respData);
		respData.statusCode = returnCode;
		// Runs after statusCode is stored; the AID-list methods pass 0 and the terminal-data reads
		// pass 2.
		this.convertIDG(respData, 0);

		this.isCommandRunning = false;
		return returnCode;
	}

	/**
	 * 
	 * =======================================================================
	 * emv_retrieveAidList ===========================================
	 * =================================================================
	 * 
	 * Description: Gets the EMV AID list from the reader.
	 * 
	 * Input Parameter: None.
	 * 
	 * Output Parameter: ResDataStruct respData
	 * 
	 * Object.resData: raw AID data returned Object.stringArray: string array of
	 * AID data
	 * 
	 * =======================================================================
	 * 
	 */
	public int emv_retrieveAidList(ResDataStruct respData) {
		if (!this.readyForNextCommand) {
			return 29696;
		}
		// Same device gate as emv_setApplicationData: only KIOSK_III and VENDI bypass the ICC
		// check.
		if (this.isICCDeviceSelected() && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {

			if (!device_isConnected())
				return 1;

			int cmdCode = 0x00;
			int magtype = 0x09;

			this.isCommandRunning = true;

			this.waitForNotification();

			TaskManager.TaskStartRet r;
			// Routing matches emv_setApplicationData: the six listed models send the framed (0x60,
			// 0x07) command with retries, and the rest send one hex command.
			if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
				if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					this.waitForVivo();
				}
				int loopNum = 0;
				do {
					String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x07, new byte[0]));
					r = this.sendCommand_helper(command, 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							this.isCommandRunning = false;
							return 21;
						} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
							this.isCommandRunning = false;
							return 3;
						}
						magtype = 9;
						int len = respData.resData.length;
						if (len > 11) {
							magtype = respData.resData[11];
							cmdCode = respData.resData[10];
							if (magtype != 0) {
								magtype = 9;
							}
						}
					}
				} while (loopNum <= 2 && ((magtype != 0) || (cmdCode != 0x60)));
			} else {
				// These hex commands are sent once, and their reply goes through the same
				// getAIDList parsing as the framed reply.
				if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					r = this.sendCommand_helper("72460301", 0, respData);
				} else {
					String command = "72468104";
					r = this.sendCommand_helper(command, 0, respData);
				}
			}

			byte[][] aidArray = Common.getAIDList(respData.resData);
			if (aidArray != null) {
				respData.stringArray = new String[aidArray.length];
				for (int i = 0; i < respData.stringArray.length; i++) {
					if (aidArray[i].length > 0) {
						respData.stringArray[i] = Common.base16Encode(aidArray[i]);
					}
				}
			} else {
				respData.stringArray = null;
			}

			int returnCode = this.returnACK(r, respData);
			respData.statusCode = returnCode;

			this.convertIDG(respData, 0);
			this.isCommandRunning = false;
			return returnCode;
		} else
			return 20;
	}

	/**
	 * =======================================================================
	 * ctls_retrieveTerminalData
	 * ===================================================
	 * ========================
	 * 
	 * Description: Gets the contactless terminal data from the reader.
	 * 
	 * Input Parameter: None
	 * 
	 * Output Parameter: ResDataStruct respData
	 * 
	 * Object.resData : data returned by the reader
	 * 
	 * =======================================================================
	 * 
	 */
	public int ctls_retrieveTerminalData(ResDataStruct respData) {

		if (!this.readyForNextCommand) {
			return 29696;
		}

		// Same six-model gate as ctls_retrieveAidList, again without any isICCDeviceSelected
		// check.
		if (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
				&& this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		int cmdCode = 0x00;
		int magtype = 0x09;
		this.isCommandRunning = true;

		this.waitForNotification();

		this.isCommandRunning = true;

		this.waitForNotification();

		int loopNum = 0;
		TaskManager.TaskStartRet r;
		// Framed (0x03, 0x02) command with no payload. It stops early on byte 10 = 0x03 and byte
		// 11 = 0, as in ctls_retrieveAidList.
		do {
			String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x02, new byte[0]));
			r = this.sendCommand_helper(command, 0, respData);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					this.isCommandRunning = false;
					return 21;
				} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
					this.isCommandRunning = false;
					return 3;
				}
				magtype = 9;
				int len = respData.resData.length;
				if (len > 11) {
					magtype = respData.resData[11];
					cmdCode = respData.resData[10];
					if (magtype != 0) {
						magtype = 9;
					}
				}
			}
		} while (loopNum <= 2 && ((magtype != 0) || (cmdCode != 0x03)));

		int returnCode = this.returnACK(r, respData);
		respData.statusCode = returnCode;

		// Unlike the AID-list methods, no stringArray is built; the caller reads resData after
		// convertIDG runs with 2.
		this.convertIDG(respData, 2);
		this.isCommandRunning = false;
		return returnCode;

	}

	/**
	 * 
	 * ====================================================================
	 * emv_retrieveTerminalData =================================
	 * ========================================================
	 * 
	 * Description: Gets the EMV terminal data from the reader.
	 * 
	 * Input Parameter: None
	 * 
	 * Output Parameter: ResDataStruct respData
	 * 
	 * Object.resData : data returned by the reader
	 * 
	 * =======================================================
	 * ===============================
	 */
	public int emv_retrieveTerminalData(ResDataStruct respData) {

		if (!this.readyForNextCommand) {
			return 29696;
		}

		// Same gate as the other emv read and set methods, with the KIOSK_III and VENDI bypass.
		if (this.isICCDeviceSelected() && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {

			if (!device_isConnected()) {
				return 1;
			}

			int cmdCode = 0x00;
			int magtype = 0x09;

			this.isCommandRunning = true;

			this.waitForNotification();

			TaskManager.TaskStartRet r;
			if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
				if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					this.waitForVivo();
				}
				int loopNum = 0;
				do {
					// Framed (0x60, 0x04) command with the retry loop for the six listed models.
					String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x04, new byte[0]));
					r = this.sendCommand_helper(command, 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							this.isCommandRunning = false;
							return 21;
						} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
							this.isCommandRunning = false;
							return 3;
						}
						magtype = 9;
						int len = respData.resData.length;
						if (len > 11) {
							magtype = respData.resData[11];
							cmdCode = respData.resData[10];
							if (magtype != 0) {
								magtype = 9;
							}
						}
					}
				} while (loopNum <= 2 && ((magtype != 0) || (cmdCode != 0x60)));
			} else {
				// Single hex read: 72460201 for MINISMART_II and AUGUSTA and 72468201 for the
				// rest. emv_removeTerminalData sends the same strings with last byte 02.
				if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					r = this.sendCommand_helper("72460201", 0, respData);
				} else {
					r = this.sendCommand_helper("72468201", 0, respData);
				}
			}

			int returnCode = this.returnACK(r, respData);
			respData.statusCode = returnCode;

			this.convertIDG(respData, 2);
			this.isCommandRunning = false;
			return returnCode;
		} else {
			return 20;
		}
	}

	/**
	 * =======================================================================
	 * emv_removeTerminalData
	 * ===================================================
	 * ========================
	 * 
	 * Description: Removes the EMV terminal data from the reader.
	 * 
	 * Input Parameter: None
	 * 
	 * Output Parameter: ResDataStruct respData
	 * 
	 * Return Code: 0 (success)
	 * 
	 * =======================================================================
	 * 
	 */
	public int emv_removeTerminalData(ResDataStruct respData) {

		if (!this.readyForNextCommand) {
			return 29696;
		}

		// A stricter gate than the other emv methods: KIOSK_III and VENDI have no bypass. This
		// method requires isICCDeviceSelected and a model other than UNIPAY or UNIPAY_USB.
		if (this.isICCDeviceSelected() && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {

			if (!device_isConnected()) {
				return 1;
			}

			int cmdCode = 0x00;

			int magtype = 0x09;
			this.isCommandRunning = true;

			this.waitForNotification();

			TaskManager.TaskStartRet r;
			if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
				if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					this.waitForVivo();
				}
				int loopNum = 0;
				do {
					// (0x60, 0x05) shares first byte 0x60 with the other emv commands, so a reply
					// with 0x60 in byte 10 and 0 in byte 11 ends the loop.
					String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x05, new byte[0]));
					r = this.sendCommand_helper(command, 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							this.isCommandRunning = false;
							return 21;
						} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
							this.isCommandRunning = false;
							return 3;
						}
						magtype = 9;
						int len = respData.resData.length;
						if (len > 11) {
							magtype = respData.resData[11];
							cmdCode = respData.resData[10];
							if (magtype != 0) {
								magtype = 9;
							}
						}
					}
				} while (loopNum <= 2 && ((magtype != 0) || (cmdCode != 0x60)));
			} else {
				if (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					r = this.sendCommand_helper("72460202", 0, respData);
				} else {
					r = this.sendCommand_helper("72468202", 0, respData);
				}
			}

			// Unlike the retrieve methods, there is no convertIDG step, so respData keeps the
			// reply as returnACK left it.
			int returnCode = this.returnACK(r, respData);
			respData.statusCode = returnCode;
			this.isCommandRunning = false;
			return returnCode;
		} else {
			return 20;
		}
	}
}
