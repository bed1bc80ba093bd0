/*
 * Sends raw commands and ICC APDUs to a connected card reader and parses the framed replies into
 * ResDataStruct or APDUResponseStruct. Each public entry checks the readiness flags, the
 * connection and the input size, in that order. It then sets the shared static isCommandRunning
 * flag and calls waitForNotification before sending through sendCommand_helper. The helper's
 * result becomes a status code through returnACK, and the flag is cleared on the normal exit. The
 * static connectedDevice value picks the framing, and static EMV state (CDOL1/CDOL2,
 * wasReadRecord, foundBlocked) lasts across calls and across instances.
 */
package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

	/**
	 * Used only by cancelCurrentCommand; the send paths go through sendCommand_helper.
	 */
	private final TaskManager taskManager;
    /**
     * Both this flag and encryptedUniPay must be true before icc_exchangeAPDU switches to the
     * encrypted command prefixes, READ RECORD handling and the CDOL check.
     */
    private boolean executingUniPayEMV = false;
    private boolean encryptedUniPay = false;
    /**
     * Upper bound on send attempts in the retry loops. With the default of 1 there is a single
     * attempt and no sleep.
     */
    public static int maxLoopNum = 1;
    /**
     * If this flag or readyForCardSwipe is false, every public send returns 29696 before touching
     * the device.
     */
    private boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Static, so one selection applies to every instance and chooses the command framing in all
     * send methods.
     */
    private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Any of these three flags makes icc_exchangeAPDU require a selected non-Augusta ICC device,
     * and _isTTK rejects that call outright.
     */
    public static boolean _isTTK = false;
    public static boolean _isThales = false;
    public static boolean _isSRED = false;
	
	/**
	 * Frames the command by device family. The GRSI P2 families use a retry loop, BTMAG sends cmd
	 * unchanged, SecureMag uses a fixed timeout, UniMag optionally appends an LRC, and every other
	 * type may strip a caller-built frame. The status is both stored in respData and returned.
	 */
	public int device_sendDataCommand(String cmd, boolean computeLRC, String data, ResDataStruct respData, int timeOutFromUser) {
		// With no respData there is nowhere to store a status, so the code is only returned.
		if (respData == null) return 27392;
		TaskManager.TaskStartRet r = null;

		if (readyForNextCommand == false || readyForCardSwipe == false) {
			respData.statusCode = 29696;
			return respData.statusCode;
		}
		if (!device_isConnected()) {
			respData.statusCode = 1;
			return respData.statusCode;
		}
		// 4064 hex characters is 2032 bytes once decoded, the same byte limit the APDU methods
		// use.
		if (cmd == null || cmd.length() > 4064) {
			respData.statusCode = 27392;
			return 27392;
		}
		if (data != null && data.length() > 4064) {
			respData.statusCode = 27392;
			return 27392;
		}
		
		isCommandRunning = true;
		waitForNotification();

		
		// On the GRSI path bytesCmd[0] and bytesCmd[1] become the command and subcommand, so cmd
		// must hold at least two bytes there.
		byte bytesCmd[] = Common.hexStringToByteArray(cmd);


		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || 
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
				connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || 
				connectedDevice == DEVICE_TYPE.DEVICE_VENDI || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_VP2000 || 
				connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT ||
				connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
			// Each attempt rebuilds and resends the frame. The loop stops early when response byte
			// 11 is 0 and byte 10 echoes bytesCmd[0]. Example with maxLoopNum 3: a reply with byte
			// 11 = 5 gives rt 9, so the code sleeps 100 ms and retries. A second reply with byte
			// 10 equal to the command and byte 11 = 0 ends the loop.
			int loopNum = 0;
			byte bytesData[] = new byte[0];
			
			if (data != null && data.length() > 0) {
				bytesData = Common.hexStringToByteArray(data);
			}
			int rt = 9, tmp=0, len = 0; 

			do  {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(bytesCmd[0], bytesCmd[1], bytesData)), timeOutFromUser , respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					// A null reply after a successful start returns 21, and a single zero byte
					// returns 3. Both clear isCommandRunning first, because these exits skip the
					// common cleanup.
					if (respData.resData==null) {
						isCommandRunning = false;
						
						respData.statusCode = 21;
						return 21;
					}
					if (respData.resData.length == 1 && respData.resData[0] == 0) {
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					rt = 9;
					len = respData.resData.length;
					// Replies of 11 bytes or fewer keep rt at 9, so they never count as success
					// and are retried while attempts remain.
					if (len > 11) {						
						rt = respData.resData[11]; //Error code 
						tmp = respData.resData[10]; //Command code			
						// Any nonzero error code is reduced to 9, so the loop test only has to
						// compare against zero.
						if (rt != 0) rt = 9;
					}
				}
				// The code sleeps only when another attempt will follow. An interruption is
				// swallowed and the loop goes on.
				if (loopNum < maxLoopNum && !(rt == 0 && tmp == bytesCmd[0])) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (loopNum < maxLoopNum && !(rt == 0 && tmp == bytesCmd[0]));
		} else if (connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
			r = sendCommand_helper(cmd, timeOutFromUser , respData);
		} else if (connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG || connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			// SecureMag ignores timeOutFromUser and always uses 18. Its reply is also the only one
			// that skips convertIDG below.
			r = sendCommand_helper(cmd, 18 , respData);
		} else if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG) {
			// The LRC is computed over the hex command string and appended only when the caller
			// asks for it.
			if (computeLRC) {
				String lrc = Common.getLRC(cmd);
				cmd += lrc;
			}
			r = sendCommand_helper(cmd, timeOutFromUser , respData);
		} else {
			// Without computeLRC the caller must supply a full frame that starts with 0x02 and
			// ends with 0x03. The first three and last three bytes are removed and the middle is
			// re-encoded, so a 10-byte frame sends bytes 3 to 6. With computeLRC, cmd is sent
			// unchanged.
			if (computeLRC == false) {
				if (bytesCmd[0]!= 0x02 || bytesCmd[bytesCmd.length-1]!= 0x03) {
					respData.statusCode = 27136;
					return respData.statusCode;
				}
				byte b[] = new byte[bytesCmd.length - 6];
				System.arraycopy(bytesCmd, 3, b, 0, bytesCmd.length - 6);
				cmd = Common.base16Encode(b);
			}
			r = sendCommand_helper(cmd, timeOutFromUser , respData);
		}
		
		// The status comes from returnACK before convertIDG reshapes respData.
		int returnCode = returnACK(r, respData);
		
		if (connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG && connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
			convertIDG(respData, 0);
		
		isCommandRunning = false;
		
		respData.statusCode = returnCode;
		return respData.statusCode;		
	}
	
	/** 
	 * Returns descriptive string for a status code returned from 
	 * {@link com.zallatia.device.IDT_Device#device_sendDataCommand(String, boolean, String, ResDataStruct, int) 
	 * device_sendDataCommand}. 
	 * 
	 * @param code the status code value
	 * @return a descriptive string
	 */
	public String device_getResponseCodeString(int code) {		
		return ErrorCodeInfo.getErrorCodeDescription(code);
	}
	
	/**
	 * wasReadRecord marks that the previous short CLA 00 APDU was a READ RECORD, so a run of them
	 * keeps CDOL1/CDOL2. cdolLen and cdolPos hold the cdolPanTag result, or -1 when no match is
	 * found.
	 */
	private static boolean wasReadRecord = false;
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	private static int cdolLen = -1;
	private static int cdolPos = -1;
	
	/**
	 * Walks a data object list of tag and length pairs with no values, adding up the lengths to
	 * find the offset of tag 5A in the data that list describes. Example: 9F 02 06 5A 08 reads tag
	 * 9F02 with length 6 (running offset 6), then tag 5A with length 8, giving cdolLen 8 and
	 * cdolPos 6.
	 */
	private static void cdolPanTag(byte[] bytes) {
		int vlen = bytes.length;
		int position = 0;
		int length = 0;
		int pos = 0;
		byte[] tag = new byte[10];
		while (position < vlen) {
			//GET TAG VALUES
			if (((bytes[position] & 0xFF) & 0x1F) == 0x1F) { // is the tag split over multiple bytes?
				tag[pos++] = bytes[position++];
				do {
					tag[pos++] = bytes[position++];
				} while (((bytes[position - 1] & 0xFF) & 0x80) == 0x80);
			} else {
				tag[pos++] = (byte) bytes[position++];
			}
			//GET THE LENGTH OF THE NEXT TAG		
			int tLen = 0;		
			if (((bytes[position] & 0xFF) & 0x80) != 0x80) { // short definite length encoding?
				tLen = (int) bytes[position++];
			} else {
				// In long form the low two bits give how many length bytes follow (1 to 3). Any
				// other value falls to the default branch, which uses the length byte itself.
				int lenOfLen = (bytes[position] & 0xFF) & 0x03;
				switch (lenOfLen) {
					case 1: // long form length encoding
						tLen = (bytes[position + 1] & 0xFF);
						position += 2; 
						break;
					case 2:
						tLen = (bytes[position + 1] & 0xFF) * 256 + ((bytes[position + 2] & 0x0F));
						position += 3;
						break;
					case 3:
						tLen = (bytes[position + 1] & 0xFF) * 65536 + (bytes[position + 2] & 0xFF) * 256 + (bytes[position + 3] & 0xFF);
						position += 4;
						break;
					default:
						tLen = (int) bytes[position] & 0xFF;
						position++;
				}
			}
			//PAN tag found: remember its length and offset in the CDOL data
			if ((tag[0] & 0xFF) == 0x5A) {
				cdolLen = tLen;
				cdolPos = length;
				return;
			}
			length += tLen;
			tag = new byte[10];
			pos = 0;
		}
		// Reaching the end without a match resets both results, so an earlier match cannot leak
		// into this call.
		cdolLen = -1;
		cdolPos = -1;
	}
	
	/**
	 * Used for GENERATE AC (CLA 80, INS AE). It checks CDOL1 first and CDOL2 only when CDOL1 gives
	 * no match. If every PAN byte in the command data, found 5 + cdolPos bytes into the APDU, is
	 * 0xFF, the prefix becomes "724665" plus cdolPos as one hex byte. Example: cdolPos 6 and
	 * cdolLen 8 need an APDU longer than 19 bytes with bytes 11 to 18 all 0xFF, giving "72466506".
	 * Otherwise the incoming prefix is returned.
	 */
	private String checkForCDOL(String uniPayCmd, byte[] dataAPDU) {
		UMLog.i("EMV_KERNEL","CHECK FOR CDOL=====================");
		UMLog.i("EMV_KERNEL","CDOL1: " + Common.getHexStringFromBytes(CDOL1));
		UMLog.i("EMV_KERNEL","CDOL2: " + Common.getHexStringFromBytes(CDOL2));
		UMLog.i("EMV_KERNEL","dataAPDU: " + Common.getHexStringFromBytes(dataAPDU));
		if (CDOL1 != null) {
			//Check for CDOL
			cdolPanTag(CDOL1);
			boolean fail = false;
			if (cdolPos>-1) {
				// The strict comparison requires at least one byte after the PAN field.
				if (dataAPDU.length > 5+cdolPos+cdolLen) {
					for (int x=0; x<cdolLen; x++) {
						fail |= (dataAPDU[5+cdolPos+x]&0xFF)!= 0xFF ? true : false;
					}
					if (fail == false) {
						byte b[] = new byte[1];
						b[0] = (byte) cdolPos;
						uniPayCmd = "724665" + Common.getHexStringFromBytes(b);
						return uniPayCmd;
					}
				}
			}
		}
		if (CDOL2 != null) {
			//Check for CDOL
			cdolPanTag(CDOL2);
			boolean fail = false;
			if (cdolPos>-1) {
				if (dataAPDU.length > 5+cdolPos+cdolLen) {
					for (int x=0; x<cdolLen; x++) {
						fail |= (dataAPDU[5+cdolPos+x]&0xFF)!= 0xFF ? true : false;
					}
					if (fail == false) {
						byte b[] = new byte[1];
						b[0] = (byte) cdolPos;
						uniPayCmd = "724665" + Common.getHexStringFromBytes(b);
						return uniPayCmd;
					}
				}
			}
		}
		
		return uniPayCmd;
	}
	
	/**
	 * icc_exchangeAPDU sets this when the status words are 62 83.
	 */
	static boolean foundBlocked = false;
	public void cancelCurrentCommand() {
		this.taskManager.cancelCurrentCommand();
	}
	/**
	 * Sends an APDU command to the ICC reader.
	 *
	 * @param dataAPDU - The APDU to send to the ICC reader.
	 * @param response - The response data from the ICC reader.
	 * @return 0 if successful, otherwise an error code.
	 */
	public int icc_exchangeAPDU(byte[] dataAPDU, APDUResponseStruct response)
	{
		// This overload returns its codes directly and never writes a status into response.
		if (response == null) return 27392;
		if (readyForNextCommand == false || readyForCardSwipe == false) {			
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		
		if (dataAPDU == null || dataAPDU.length > 2032) {
			return 27392;
		}
		// Secure readers only accept APDUs when an ICC device other than Augusta is selected
		if (!(isICCDeviceSelected() && connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA)
				&& (_isTTK || _isSRED || _isThales)) {
			return 20;
		}
		if (_isTTK) {
			return 20;
		}

		isCommandRunning = true;
		waitForNotification();
		
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;

		// This is the default prefix, and BTPay devices use their own. In encrypted EMV mode it
		// becomes "72466400", "72466401" for READ RECORD, or the CDOL prefix for GENERATE AC.
		String uniPayCmd = "724641";
		if (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB) {
			uniPayCmd = "724661";
		}

		boolean isREAD_RECORD = false;
		
		if (executingUniPayEMV == true && encryptedUniPay == true) {
			uniPayCmd = "72466400";
			//DETERMINE if this is a READ_RECORD CAPDU
			if (dataAPDU.length == 5) {
				if (dataAPDU[0] == (byte)0x00) {
					if (dataAPDU[1] == (byte) 0xB2) {
						uniPayCmd = "72466401";
						if (!wasReadRecord) {
							CDOL1 = null;
							CDOL2 = null;
						}
						isREAD_RECORD = true;
						wasReadRecord = true;
						UMLog.i("EMV_KERNEL", "READ TAGS=====================");
					}
					else {
						wasReadRecord = false;
					}
				}
			}
			//CHECK FOR CDOL
			else if (dataAPDU[0] == (byte) 0x80 && dataAPDU[1] == (byte) 0xAE) {
				uniPayCmd = checkForCDOL(uniPayCmd, dataAPDU);
			}
		}
		
		
		
		  // Only these device types send anything. For others r stays null and returnACK decides
		  // the result.
		  if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || 
                  connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB ||
                  connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || 
	                  connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA  ||
	                  connectedDevice == DEVICE_TYPE.DEVICE_BTPAY  ||
	                  connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB ) {
			  UMLog.i("EMV_KERNEL", "C-APDU ICC Original Command: "+uniPayCmd+Common.getHexStringFromBytes(dataAPDU));
			  r = sendCommand_helper(uniPayCmd+Common.getHexStringFromBytes(dataAPDU),0,respData);
			  String apdu = null;
			  if (r == TaskManager.TaskStartRet.SUCCESS) {
				  apdu = Common.getHexStringFromBytes(respData.resData);
			  }
			  UMLog.i("EMV_KERNEL", "R-APDU ICC Original Response: "+apdu);
		  } 
		
		int ec = returnACK(r, respData);
		// The length check runs before any indexing, so the copies below never get a negative
		// size.
		if (ec == 0 && !hasValidAPDUResponseLength(respData.resData)) {
			ec = 21;
		}
		if (ec == 0) {
			if (respData.resData.length > 2) {
				// The reply ends with the status words followed by three trailing bytes, so a
				// 12-byte reply has SW1 and SW2 at indices 7 and 8. The plain branch later resets
				// them to zero, so there they only feed the blocked check.
				response.SW1 = respData.resData[respData.resData.length-5];
				response.SW2 = respData.resData[respData.resData.length-4];
				if (response.SW1 == 0x62 && response.SW2 == (byte)0x83) {
					UMLog.i("EMV_KERNEL","BLOCKED APPLICATION FOUND");
					foundBlocked = true;
				}
			}
			byte buff[] = respData.resData;
			int len = respData.resData.length, i=0;
			
			// A marker of 0 or 2 in byte 4 means plain data. Bytes 5 through len-4 are copied,
			// which is len-8 bytes including the status words, so a 12-byte reply yields bytes 5
			// to 8.
			if (buff[4] == 0x00 || buff[4] == 0x02) {
				response.response = new byte[len - 8];
				for (i = 5; i < len - 3; i++)
					response.response[i-5] = buff[i];
				
				if (executingUniPayEMV == true && 
						encryptedUniPay == true &&
						isREAD_RECORD == true ) {
					// For an encrypted READ RECORD the payload is replaced by what parseR_APDU
					// returns.
					byte theResponse[] = parseR_APDU(response.response);
					response.response = new byte[theResponse.length];
					for (int x=0; x<theResponse.length; x++) {
						response.response[x] = theResponse[x];
					}
				}
				response.ksn = new byte[0];
				response.hasKSN = false;
				response.hasEncryption = false; 
				response.SW1 = 0;
				response.SW2 = 0;
			}
			// Marker 1 means encrypted data. If byte 5 is 0x0A, a 10-byte KSN sits at 6 to 15 and
			// the data starts at 16 with length len-21. Otherwise the data starts at 6 with length
			// len-11. Example: a 30-byte reply with a KSN gives data at 16 to 24 and status words
			// at 25 and 26.
			if(buff[4] == 0x01)
			{
				response.hasKSN = false;
				response.hasEncryption = true; 
				
				// 10-byte KSN follows
				if (buff[5] == 0x0A) {
					response.hasKSN = true;
					response.ksn = new byte[10];
					for (i = 6; i < 16; i ++)
						response.ksn[i-6] = buff[i];	
					
					response.response = new byte[len - 16 - 3 - 2];
					for (i = 0; i < len-16-3-2; i ++)
						response.response[i] = buff[i + 16];
					
					response.SW1 = buff[len-5];
					response.SW2 = buff[len-4];
				} else {	// no KSN
					response.ksn = new byte[0];
					response.response = new byte[len - 6 - 3 - 2];
				
					for (i = 0; i < len-6-3-2; i ++)
						response.response[i] = buff[i + 6];
				
					response.SW1 = buff[len-5];
					response.SW2 = buff[len-4];
				}
			}
		}
		isCommandRunning = false;
		return ec;
	}

	/**
	 * These are the shortest replies each marker's copy can handle: 8 bytes for a plain reply, 11
	 * for an encrypted reply, and 21 when a KSN is present. Any other marker passes at 5 bytes.
	 */
	private static boolean hasValidAPDUResponseLength(byte[] buff) {
		if (buff == null || buff.length < 5) return false;
		int len = buff.length;
		if (buff[4] == 0x00 || buff[4] == 0x02) return len >= 8;
		if (buff[4] == 0x01) return len >= 11 && (buff[5] != 0x0A || len >= 21);
		return true;
	}
	/*************************************************************************/
	public int icc_exchangeAPDU(byte[] dataAPDU, ResDataStruct response)
	{
		if (response == null) return 27392;
		if (readyForNextCommand == false || readyForCardSwipe == false) {			
			response.statusCode = 29696;
			return response.statusCode;
		}
		if(!isICCDeviceSelected()) {
			response.statusCode = 20;
			return response.statusCode;
		}
		if (!device_isConnected()) {
			response.statusCode = 1;
			return response.statusCode;
		}
		
		int len = (dataAPDU==null)?0:dataAPDU.length;
		if (len < 1 || len > 2032) {
			response.statusCode = 27392;
			return 27392;
		}
		
		
		// A leading byte of 32 is placed before the APDU, so a 5-byte APDU becomes a 6-byte
		// payload.
		byte data[] = new byte[len+1];

		data[0] = (byte) 32;
		System.arraycopy(dataAPDU, 0, data, 1, len);
		
		int rt = 9, tmp=0; 
		
		isCommandRunning = true;
		waitForNotification();
		
		int loopNum = 0;
		TaskManager.TaskStartRet r = null;
		do  {
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x13, data)), 0 , response);
			loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (response.resData==null) {
					response.statusCode = 21;
					icc_powerOffICCforAPDU();
					isCommandRunning = false;
					return 21; 
				}
				if (response.resData.length == 1 && response.resData[0] == 0) {
					
					response.statusCode = 3;
					icc_powerOffICCforAPDU();
					isCommandRunning = false;
					return 3;
				}
				rt = 9;
				len = response.resData.length;
				if (len > 11) {
					rt = response.resData[11]; //Error code 
					tmp = response.resData[10]; //Command code			
					if (rt != 0) rt = 9;
				}
			}
			if (loopNum < maxLoopNum && !(rt == 0 && tmp == 0x2C)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (loopNum < maxLoopNum && !(rt == 0 && tmp == 0x2C));
		
		int returnCode = returnACK(r, response);
		
		convertIDG(response, 0);
		
		isCommandRunning = false;

		response.statusCode = returnCode;
		return response.statusCode;
	}
	/*************************************************************************/
	public int icc_exchangeEncryptedAPDU(byte[] dataAPDU, byte[] ksn, APDUResponseStruct response)
	{
		if (response == null) return 27392;
		if (readyForNextCommand == false || readyForCardSwipe == false) {			
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		// Check dataAPDU
		if (dataAPDU == null || dataAPDU.length > 2032) {
			return 27392;
		}
		// Only a selected ICC device outside this list can exchange encrypted APDUs.
		if(!(isICCDeviceSelected() && 
				connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ && 
				connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB && 
				connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V && 
				connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && 
				connectedDevice != DEVICE_TYPE.DEVICE_VENDI && 
				connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && 
				connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && 
				connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && 
				connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB &&
				connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT &&
				connectedDevice != DEVICE_TYPE.DEVICE_VP8800 &&
				connectedDevice != DEVICE_TYPE.DEVICE_VP3300_COM
				)) {

			return 20;
		}
		// Check ksn
		if (ksn != null && ksn.length != 10) {
			return 27392;
		}
		

		isCommandRunning = true;
		waitForNotification();

	
		TaskManager.TaskStartRet r = null;
		ResDataStruct respData = new ResDataStruct();
		int ec;
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY  || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			r = sendCommand_helper("724663" + Common.getHexStringFromBytes(dataAPDU),0,respData);
			 ec = returnACK(r,respData);
			if (ec == 0 && (respData.resData == null || respData.resData.length < 7)) {
				ec = 21;
			}
			if (ec == 0) {
				byte buff[] = respData.resData;
				int len = respData.resData.length, i=0;
				
				response.response = new byte[len - 7];
				for (i = 4; i < len-3; i ++)
					response.response[i - 4] = buff[i];
						
			}
		} else {
		r = sendCommand_helper("7246630A" + Common.getHexStringFromBytes(ksn) + Common.getHexStringFromBytes(dataAPDU),0,respData);
		 ec = returnACK(r,respData);
		// Marker 0 needs 7 bytes so its status words at 5 and 6 exist. Marker 1 uses the same
		// minimums as the plain APDU path.
		if (ec == 0 && (respData.resData == null || respData.resData.length < 5
				|| (respData.resData[4] == 0x00 && respData.resData.length < 7)
				|| (respData.resData[4] == 0x01 && !hasValidAPDUResponseLength(respData.resData)))) {
			ec = 21;
		}
		if (ec == 0) {
			byte buff[] = respData.resData;
			int len = respData.resData.length, i=0;
			
			response.hasKSN = false;
			response.hasEncryption = false;

			// A marker of 0 carries only the status words and no payload, so response.response is
			// not written.
			if (buff[4] == 0x00) {
				response.ksn = new byte[0];
				response.SW1 = buff[5];
				response.SW2 = buff[6];
			}
			if(buff[4] == 0x01)
			{
				response.hasKSN = false;
				response.hasEncryption = true;
				
				// 10-byte KSN follows
				if (buff[5] == 0x0A) {
					response.hasKSN = true;
					response.ksn = new byte[10];
					for (i = 6; i < 16; i ++)
						response.ksn[i-6] = buff[i];	
					
					response.response = new byte[len - 16 - 3 - 2];
					for (i = 0; i < len-16-3-2; i ++)
						response.response[i] = buff[i + 16];
					
					response.SW1 = buff[len-5];
					response.SW2 = buff[len-4];
				} else {	// no KSN
					response.ksn = new byte[0];
					response.response = new byte[len - 6 - 3 - 2];
				
					for (i = 0; i < len-6-3-2; i ++)
						response.response[i] = buff[i + 6];
				
					response.SW1 = buff[len-5];
					response.SW2 = buff[len-4];
				}
			}
		}
		
		}

		isCommandRunning = false;
		
		return ec;
	}
	
} // End of Class
