/*
 * Runs ICC APDU exchanges with a card reader. Each public method checks the ready flags, the
 * connection, the input size and the device type, sets isCommandRunning and waits via
 * waitForNotification. It then sends a hex command string through sendCommand_helper, turns the
 * result into a code with returnACK and unpacks the reply bytes into the caller's response object.
 * The plain exchange picks its command prefix by device type and UniPay EMV mode, tracks runs of
 * READ RECORD commands in static state, and for 80 AE commands uses cdolPanTag on the stored
 * CDOL1/CDOL2 to find tag 0x5A data. Static fields such as connectedDevice, the ready flags and
 * maxLoopNum are shared by every instance.
 */
package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;

public class IDT_Device {

	/**
	 * Used to cancel the running command and, in the multi-APDU exchange, to wait for the
	 * follow-up reply.
	 */
	private final TaskManager taskManager;

	/**
	 * Static, so all instances share one handle; it is passed to the multi-APDU receive step.
	 */
	private static IDTechUsbHid _usb = null;

	/**
	 * Together with encryptedUniPay this switches the plain exchange to the "72466400"/"72466401"
	 * command forms, turns on READ RECORD reply parsing and enables the CDOL check.
	 */
	private boolean executingUniPayEMV = false;// true: UniPay apdu cmd
	private boolean encryptedUniPay = false;

	/**
	 * Upper bound on send attempts in the ResDataStruct exchange. With the default of 1 there is a
	 * single attempt and no sleep. It is static, so it is shared by all instances.
	 */
	public static int maxLoopNum = 1;

	/**
	 * Every exchange needs both this and readyForCardSwipe to be true; otherwise it returns 29696
	 * without sending anything.
	 */
	private boolean readyForNextCommand = true;

	/**
	 * Set true before a command is sent and back to false before the normal return.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	public static boolean _isTTK = false;
	public static boolean _isThales = false;
	public static boolean _isSRED = false;
	
	/**
	 * Persists across calls. It is true during a run of consecutive 5-byte READ RECORD commands,
	 * so CDOL1 and CDOL2 are cleared only on the first command of a run.
	 */
	private static boolean wasReadRecord = false;
	/**
	 * Logged and scanned by checkForCDOL; a null list is skipped.
	 */
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	
	/**
	 * Outputs of cdolPanTag: the length of tag 0x5A's data and its offset in the data the DOL
	 * describes. Both are -1 when the tag is absent or the DOL is cut short.
	 */
	private static int cdolLen = -1;
	private static int cdolPos = -1;


	// Looks up the PAN tag (0x5A) in a DOL and stores its length and its offset in the data
	private static void cdolPanTag(byte[] bytes) {
		// Each DOL entry is a tag followed by a length, with no value, so an entry's offset is the
		// sum of the earlier lengths. Example: 9F 02 06 5A 08. Tag 9F has low bits 1F, so 02 is
		// read as a second tag byte. Length 6 moves cdolOldPos to 6. Then 5A with length 8 gives
		// cdolLen 8 and cdolPos 6.
		int vlen = bytes.length; 
		int pos = 0;
		int cdolOldPos = 0;

		// The tag buffer holds at most 10 bytes; a longer tag, or one cut off at the end, sets
		// both outputs to -1.
		byte[] tag_tag = new byte[10];
		int tag_len = 0;
		int tag_pos = 0;

		while (pos < vlen) 
		{
			// Low five bits all set mark a multi-byte tag; the following bytes are copied while
			// each one has its high bit set.
			if((bytes[pos] & 0xff & 0x1F) == 0x1F) {
				tag_tag[tag_pos++] = bytes[pos++];
				do {
					if (pos >= vlen || tag_pos >= tag_tag.length) {
						cdolLen = -1;
						cdolPos = -1;
						return;
					}
					tag_tag[tag_pos++] = bytes[pos++];
				} while ((bytes[pos - 1] & 0xff & 0x80) == 0x80);
			} else {
				tag_tag[tag_pos++] = bytes[pos++];
			}
			
			// A tag with no length byte after it ends the scan as not found.
			if (pos >= vlen) {
				break;
			}
			// A length byte without its high bit is the length itself. With the high bit set, its
			// low two bits give how many length bytes follow; for example 81 10 means 16.
			if ((bytes[pos] & 0xff & 0x80) != 0x80) {
				tag_len = bytes[pos++];
			} else {
				int i = bytes[pos] & 0xff & 0x03;
				// Stops as not found if the following length bytes would run past the array.
				if (pos + i >= vlen) {
					break;
				}
				switch (i) {
					default: 
					case 0:
						tag_len = bytes[pos++] & 0xff;
						break;
					case 1: 
						tag_len = (bytes[pos + 1] & 0xff);
						pos += 2;
						break;
					case 2: 
						tag_len = ((bytes[pos + 1] & 0xff) * 256) + ((bytes[pos + 2] & 0x0f));
						pos += 3;
						break;
					case 3: 
						tag_len = ((bytes[pos + 1] & 0xff) * 65536) + ((bytes[pos + 2] & 0xff) * 256) + 
									((bytes[pos + 3] & 0xff));
						pos += 4;
						break;
				}
			}

			// Only the first tag byte is compared, so a match needs 5A as the leading byte.
			if ((tag_tag[0] & 0xff) == 0x5a) {
				cdolLen = tag_len;
				cdolPos = cdolOldPos;						
				return;
			}
			// Lengths accumulate, so cdolOldPos always holds the offset of the next entry's data.
			cdolOldPos += tag_len;          

			tag_tag = new byte[10];
			tag_len = 0;
			tag_pos = 0;
		}
		cdolLen = -1;
		cdolPos = -1;					
	}


	/**
	 * Returns the given prefix unchanged unless a stored DOL places tag 0x5A data wholly inside
	 * dataAPDU and every one of those bytes is 0xFF. In that case it returns "724665" followed by
	 * the offset as one hex byte. A CDOL1 match returns at once; otherwise a CDOL2 match replaces
	 * the prefix.
	 */
	private String checkForCDOL(String uniPayCmd, byte[] dataAPDU) {
		UMLog.i("EMV_KERNEL", "CHECK FOR CDOL=====================");
		UMLog.i("EMV_KERNEL", "CDOL1: " + Common.getHexStringFromBytes(CDOL1));
		UMLog.i("EMV_KERNEL", "CDOL2: " + Common.getHexStringFromBytes(CDOL2));
		UMLog.i("EMV_KERNEL", "dataAPDU: " + Common.getHexStringFromBytes(dataAPDU));
		
		// Check for CDOL1
		if (CDOL1 != null) {
			cdolPanTag(CDOL1);
			
			// Data starts after the 5 header bytes. Example: cdolPos 6 and cdolLen 8 need a length
			// above 19, and if bytes 11 to 18 are all 0xFF the result is "72466506".
			if (cdolPos > -1 && cdolLen < dataAPDU.length - 5 - cdolPos) {
				boolean fail = false;
				
				for (int x = 0; x < cdolLen; x++) {
					// Accumulates with |=, so a single non-0xFF byte blocks the switch.
					fail |= (dataAPDU[5 + cdolPos + x] & 0xff) != 0xff;
				}
				
				if (!fail) {
					// The offset is cast to one byte, so only its low 8 bits reach the command.
					byte[] pos = {(byte)cdolPos};
					uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
					return uniPayCmd;
				}
			}
		}

		// Check for CDOL2
		if (CDOL2 != null) {
			cdolPanTag(CDOL2);

			if (cdolPos > -1 && cdolLen < dataAPDU.length - 5 - cdolPos) {
				boolean fail = false;
				
				for (int x = 0; x < cdolLen; x++) {
					fail |= (dataAPDU[5 + cdolPos + x] & 0xff) != 0xff;
				}
				
				if (!fail) {
					byte[] pos = {(byte) cdolPos};
					uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
				}
			}
		}
		
		return uniPayCmd;
	}


	/**
	 * Static; set when a reply's status words are 62 83, and nothing in this class clears it.
	 */
	static boolean foundBlocked = false;


	/**
	 * Forwards to the task manager and leaves the flags here untouched.
	 */
	public void cancelCurrentCommand() {
		taskManager.cancelCurrentCommand();
	}

	
	/**
	 * Returns 27392 for a null response or bad APDU, 1 when not connected, 20 for unsupported
	 * setups, 29696 when not ready and 7 for a short reply. Otherwise it returns the returnACK
	 * code.
	 */
	public int icc_exchangeAPDU(byte[] dataAPDU, APDUResponseStruct response) {
		if (response == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			}
			if (dataAPDU == null || dataAPDU.length > 2032) {
				return 27392;
			}

			// Proceeds when an ICC device other than Augusta is selected, or when none of the TTK,
			// SRED and Thales flags is set. TTK still returns 20 just inside.
			if ((isICCDeviceSelected() && connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA)
					|| (!_isTTK && !_isSRED && !_isThales))
			{
				// not support
				if (_isTTK) 
					return 20;

				// Start
				isCommandRunning = true;
				waitForNotification();
				ResDataStruct respData = new ResDataStruct();

				TaskManager.TaskStartRet r = null;

				// Default prefix. BTPay types use another, and the encrypted UniPay EMV mode
				// overrides both.
				String uniPayCmd = "724641";
				if ((connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB)   	
					) 
					{ 
					uniPayCmd = "724661";
				} 

				boolean isREAD_RECORD = false;
				
				// command looks like 00B2XXXX
				if (executingUniPayEMV && encryptedUniPay) {
					uniPayCmd = "72466400";

					// READ RECORD is recognised only as a 5-byte command starting 00 B2. Any other
					// 5-byte command starting 00 ends a READ RECORD run; commands of other lengths
					// leave wasReadRecord as it is.
					if (dataAPDU.length == 5) {
						if (dataAPDU[0] == 0x00) {
							if (dataAPDU[1] == (byte) 0xb2) {
								uniPayCmd = "72466401";
								
								if (!wasReadRecord) {
									CDOL1 = null;
									CDOL2 = null;									
								}
								
								isREAD_RECORD = true;
								wasReadRecord = true;
								UMLog.i("EMV_KERNEL", "READ TAGS=====================");
							} else {
								wasReadRecord = false;
							}
						}
					} else if (dataAPDU[0] == (byte) 0x80 &&
								dataAPDU[1] == (byte) 0xae) {
						uniPayCmd = checkForCDOL(uniPayCmd, dataAPDU);
					}
				}
				

				// Only these device types send anything. For other types r stays null and
				// returnACK alone decides ec.
				if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY
						|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB
						|| connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II
						|| connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA
						|| connectedDevice == DEVICE_TYPE.DEVICE_BTPAY
						|| connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB)						
				 {

					UMLog.i("EMV_KERNEL", "C-APDU ICC Original Command: " + uniPayCmd + Common.getHexStringFromBytes(dataAPDU));
					r = sendCommand_helper(uniPayCmd + Common.getHexStringFromBytes(dataAPDU), 0, respData);
					
					String apdu = null;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						apdu = Common.getHexStringFromBytes(respData.resData);
					}
					UMLog.i("EMV_KERNEL", "R-APDU ICC Original Response: " + apdu);
				}

				int ec = returnACK(r, respData);
				// A reply shorter than 8 bytes gives 7, which also keeps the index arithmetic
				// below non-negative.
				if (ec == 0 && (respData.resData == null || respData.resData.length < 8)) {
					ec = 7;
				}
				if (ec == 0) {					
					if (respData.resData.length > 2) {
						// Read here for the blocked check only. The plain branch below copies
						// these two bytes as the last two of the payload and then sets SW1/SW2 to
						// zero.
						response.SW1 = respData.resData[respData.resData.length-5];
						response.SW2 = respData.resData[respData.resData.length-4];
						if (response.SW1 == (byte)0x62 && response.SW2 == (byte)0x83) {
							UMLog.i("EMV_KERNEL", "BLOCKED APPLICATION FOUND");
							foundBlocked = true;
						}
					}

					byte[] buff = respData.resData;

					int len = respData.resData.length;
					int i = 0;

					// Byte 4 marks the reply format: 00 or 02 is plain, 01 is encrypted. Example,
					// plain with len 20: bytes 5 to 16 are copied, 12 bytes, ending with the two
					// status bytes.
					if (buff[4] == 0x00 || buff[4] == 0x02) {
						// with no encrypted response
						int length = len - 4 - 3 - 1;
						response.response = new byte[length];
						for (i = 5; i < len - 3; i++) {
							response.response[i - 5] = buff[i];
						}
						
						// For READ RECORD in encrypted UniPay mode, the payload is replaced by
						// parseR_APDU's result, copied element by element.
						if (executingUniPayEMV && encryptedUniPay && isREAD_RECORD) {
							byte[] theResponse = parseR_APDU(response.response);
							response.response = new byte[theResponse.length];
							for (int x = 0; x < theResponse.length; x++)
								response.response[x] = theResponse[x];
						}

						response.ksn = new byte[0];
						response.hasKSN = false;
						response.hasEncryption = false;

						response.SW1 = 0x00;
						response.SW2 = 0x00;
					}

					// The length check keeps the payload length non-negative. With a 10-byte KSN
					// at bytes 6 to 15, the payload starts at 16 and is len-21 long; otherwise it
					// starts at 6 and is len-11 long. Status words come from len-5 and len-4.
					if (buff[4] == 0x01 && len >= (buff[5] == 0x0A ? 21 : 11)) {
						response.hasKSN = false;
						response.hasEncryption = true;
						if (buff[5] == 0x0A) // KSN
						{
							response.hasKSN = true;
							response.ksn = new byte[10];
							for (i = 6; i < 16; i++) {
								response.ksn[i - 6] = buff[i];
							}

							int length = len - 16 - 3 - 2;
							response.response = new byte[length];
							for (i = 0; i < length; i++) {
								response.response[i] = buff[i + 16];
							}

							response.SW1 = buff[len - 5];
							response.SW2 = buff[len - 4];
						} else {
							response.ksn = new byte[0];
							int length = len - 6 - 3 - 2;
							response.response = new byte[length];
							for (i = 0; i < length; i++) {
								response.response[i] = buff[i + 6];
							}

							response.SW1 = buff[len - 5];
							response.SW2 = buff[len - 4];
						}
					}
				}

				// End
				isCommandRunning = false;
				return ec;
			} 

			// Reached when the device and flag condition above is false.
			return 20;
		} else {
			return 29696;
		}

	}



	/**
	 * Puts a 0x20 byte before the APDU and sends it as a grsi command. It retries up to maxLoopNum
	 * times, 100 ms apart, until the reply has 0x2c at byte 10 and 0 at byte 11. The last result
	 * goes through returnACK and convertIDG, and the code is stored in statusCode as well as
	 * returned.
	 */
	public int icc_exchangeAPDU(byte[] dataAPDU, ResDataStruct response) {
		if (response == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {

			if (!isICCDeviceSelected()) {
				response.statusCode = 20;
				return 20;
			}

			// not connect
			if (!device_isConnected()) {
				response.statusCode = 1;
				return 1;
			}

			// dataAPDU = null
			int dataLen = dataAPDU == null ? 0 : dataAPDU.length;

			// A null or empty APDU gives dataLen 0 and is rejected here, as is anything over 2032
			// bytes.
			if ((dataLen < 1 || dataLen > (2032))) {
				response.statusCode = 27392;
				return 27392;
			}

			byte[] data = new byte[dataLen + 1];
			data[0] = 0x20;

			System.arraycopy(dataAPDU, 0, data, 1, dataLen);

			// rt starts at 9, so a failed first send counts as not done and is retried while
			// attempts remain.
			int cmd = 0, rt = 9, len;
			// Start
			isCommandRunning = true;
			waitForNotification();
			int loopNum = 0;
			TaskManager.TaskStartRet r = null;
			do {
				// cmd = grsi with p1 = 0x2c (sending apdu), p2 = 0x13
				r = sendCommand_helper(Common.getHexStringFromBytes(
								Common.grsiP2Command((byte) 0x2c, (byte) 0x13, data)), 0, response);

				loopNum++;

				if (r == TaskManager.TaskStartRet.SUCCESS) {

					// Null data or a single 00 byte ends the exchange at once, after the ICC is
					// powered off, with 21 or 3.
					if (response.resData == null) {
						response.statusCode = 21;
						icc_powerOffICCforAPDU();
						isCommandRunning = false;
						return 21;
					}
					if (response.resData.length == 1
							&& response.resData[0] == 0x00) {
						response.statusCode = 3;
						icc_powerOffICCforAPDU();
						isCommandRunning = false;
						return 3;
					}

					rt = 9;
					len = response.resData.length;
					// Only replies longer than 11 bytes update cmd and rt; shorter ones keep the
					// values from the previous attempt. Any nonzero status becomes 9.
					if (len > 11) {
						rt = response.resData[11];

						cmd = response.resData[10];

						if (rt != 0) {
							rt = 9;
						}
					}
				}

				if (loopNum < maxLoopNum
						&& (rt != 0 || cmd != 0x2c)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (loopNum < maxLoopNum
					&& (rt != 0 || cmd != 0x2c));

			// Works on the r and response of the last attempt.
			int returnCode = returnACK(r, response);
			convertIDG(response, 0);
			// End
			isCommandRunning = false;


			response.statusCode = returnCode;

			return returnCode;
		}  else {
			response.statusCode = 29696;
			return 29696;
		}

	}


	
	/**
	 * Sends an APDU, with a KSN for non-UniPay types, and fills response. Returns 27392 for a null
	 * response, a bad APDU or a KSN that isn't 10 bytes; 1 when not connected; 20 for unselected
	 * or listed device types; 29696 when not ready; 7 for short replies.
	 */
	public int icc_exchangeEncryptedAPDU(byte[] dataAPDU, byte[] ksn,
			APDUResponseStruct response) {
		if (response == null) {
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			}

			if (dataAPDU == null || dataAPDU.length > 2032) {
				return 27392;
			}

			if ((!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)) {
				return 20;
			}
			if (ksn != null && ksn.length != 10) {
				return 27392;
			}

			// Start
			isCommandRunning = true;
			waitForNotification();

			TaskManager.TaskStartRet r = null;
			ResDataStruct respData = new ResDataStruct();
			
			// UniPay types send "724663" plus the APDU and leave the KSN out.
			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {

				String uniPayCmd = "724663";

				r = sendCommand_helper(uniPayCmd
						+ Common.getHexStringFromBytes(dataAPDU), 0, respData);
				
				int ec = returnACK(r, respData);
				if (ec == 0 && (respData.resData == null || respData.resData.length < 7)) {
					ec = 7;
				}


				if (ec == 0) {

					byte[] buff = respData.resData;
					int len = respData.resData.length;
					int i = 0;

					{
						
						// The payload sits between a 4-byte header and a 3-byte trailer, and the
						// 7-byte minimum keeps its length at zero or more. Example: len 15 gives 8
						// bytes, from index 4 to 11. Only response.response is set here.
						int length = len - 4 - 3;
						response.response = new byte[length];
						for (i = 4; i < len - 3; i++) {
							response.response[i - 4] = buff[i];
						}


					}
					
				}

				// End
				isCommandRunning = false;
				return ec;	
				
			} else {
				
				int ec = 0;
				// Other types put "0A" and the KSN hex before the APDU.
				r = sendCommand_helper("7246630A"
						+ Common.getHexStringFromBytes(ksn)
						+ Common.getHexStringFromBytes(dataAPDU), 0, respData);

			

				ec = returnACK(r, respData);
				if (ec == 0 && (respData.resData == null || respData.resData.length < 7)) {
					ec = 7;
				}


				if (ec == 0) {

					byte[] buff = respData.resData;
					int len = respData.resData.length;
					int i = 0;
					response.hasKSN = false;
					response.hasEncryption = false;

					// Format 00 sets only ksn and the status words from bytes 5 and 6;
					// response.response keeps its old value.
					if (buff[4] == 0x00) {

						response.ksn = new byte[0];
						response.SW1 = buff[5];
						response.SW2 = buff[6];
					}

					// Uses the same layout as the plain exchange's encrypted reply: a 10-byte KSN
					// at 6 to 15 followed by len-21 bytes, or len-11 bytes starting at 6.
					if (buff[4] == 0x01 && len >= (buff[5] == 0x0A ? 21 : 11)) {
						response.hasKSN = false;
						response.hasEncryption = true;
						if (buff[5] == 0x0A) // KSN
						{
							response.hasKSN = true;
							response.ksn = new byte[10];
							for (i = 6; i < 16; i++) {
								response.ksn[i - 6] = buff[i];
							}

							int length = len - 16 - 3 - 2;
							response.response = new byte[length];
							for (i = 0; i < length; i++) {
								response.response[i] = buff[i + 16];
							}

							response.SW1 = buff[len - 5];
							response.SW2 = buff[len - 4];
						} else {
							response.ksn = new byte[0];
							int length = len - 6 - 3 - 2;
							response.response = new byte[length];
							for (i = 0; i < length; i++) {
								response.response[i] = buff[i + 6];
							}

							response.SW1 = buff[len - 5];
							response.SW2 = buff[len - 4];
						}

					}

				}
				// End
				isCommandRunning = false;
				return ec;
			}

		
		} else {
			return 29696;
		}

	}



	/**
	 * Sends the APDU as one "7246a1" command and, if it is acknowledged, waits for the card's
	 * reply through taskManager. Returns 27392 for null respData, 1 when not connected, 4 for an
	 * empty APDU or one over 2032 bytes, 20 for unselected or listed types and 29696 when not
	 * ready. Otherwise it returns the ack or receive code, which is also stored in statusCode.
	 */
	public int icc_exchangeMultiAPDU(byte[] dataAPDU, ResDataStruct respData) {

		if (respData == null) {
			return 27392;
		}

		if (readyForNextCommand && readyForCardSwipe) {

			// not connect
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			}

			if ((dataAPDU == null || dataAPDU.length == 0)
					|| dataAPDU.length > 2032) {
				respData.statusCode = 4;
				return 4;
			}

			if (!isICCDeviceSelected()
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
				respData.statusCode = 20;
				return 20;
			}

			// Start
			isCommandRunning = true;
			waitForNotification();

			// The start time is recorded just before sending, in the shared Common field.
			Common.beginTimeEachCmd = System.currentTimeMillis();

			boolean isReadRecord = false;
			// The fourth byte decides whether the receive step treats the reply as READ RECORD
			// output, so callers must pass at least 4 bytes.
			if (dataAPDU[3] == (byte) 0xb2) {
				isReadRecord = true;
			}

			UMLog.i("EMV_KERNEL", "Multi APDU Command = 7246a1" + Common.getHexStringFromBytes(dataAPDU));

			// Passes 25 as the second argument here, where the other exchanges pass 0.
			TaskManager.TaskStartRet r = sendCommand_helper("7246a1"
					+ Common.getHexStringFromBytes(dataAPDU), 25, respData);


			int ec = returnACK(r, respData);

			if (ec == 0) {
				UMLog.i("EMV_KERNEL", "Good Multi APDU - wait for response");
				r = taskManager.task_start_receive_synchro(respData, true, this, isReadRecord, _usb);
				// If the receive fails, its code replaces ec and resData is dropped, so callers
				// never see partial data.
				if (r != TaskManager.TaskStartRet.SUCCESS) {
					ec = returnACK(r, respData);
					respData.resData = null;
				}
				UMLog.i("EMV_KERNEL", "Good Multi APDU - continue");
			} else {
				UMLog.i("EMV_KERNEL", "BAD Multi APDU - exit");
				respData.resData = null;
			}

			// End
			isCommandRunning = false;
			respData.statusCode = ec;
			return ec;

		} else {
			respData.statusCode = 29696;
			return 29696;
		}
	}





	/**
	 * Asks the reader for its current KSN with "724662" and copies it into resKSN.resData. The
	 * reply must hold exactly 10 bytes between a 4-byte header and a 3-byte trailer, 17 bytes in
	 * all.
	 */
	public int icc_getAPDU_KSN(ResDataStruct resKSN) {
		

		if (resKSN == null) {
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			// not connect
			if (!device_isConnected()) {
				resKSN.statusCode = 1;
				return 1;
			}

			if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT
					|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
				resKSN.statusCode = 20;
				return 20;
			}

			// Start
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();

			TaskManager.TaskStartRet r = sendCommand_helper("724662", 0, respData);
			int ec = returnACK(r, respData);


			if (ec == 0) {
				byte[] buff = respData.resData;
				int len = respData.resData.length;
				// Allocated before the length check, so a reply of the wrong length still leaves a
				// 10-byte zero array in resKSN.
				resKSN.resData = new byte[10];

				int length = len - 4 - 3;

				int i = 0;
				{
					// A wrong length returns 7 directly from here.
					if (length != 10) {
						return 7;
					}
					for (i = 4; i < len - 3; i++) {
						resKSN.resData[i - 4] = buff[i];
					}

				}
			}

			// End
			isCommandRunning = false;
			resKSN.statusCode = ec;
			return ec;

		}  else {
			resKSN.statusCode = 29696;
			return 29696;
		}

	}

	
	
}
