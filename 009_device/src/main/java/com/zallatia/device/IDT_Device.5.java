/*
 * Sends configuration and control commands to a connected card reader and turns each reply into an
 * int status code. Most public methods follow one order: return 29696 while readyForNextCommand is
 * false, return 20 when connectedDevice is not a supported type, return 1 when no device is
 * connected, then set the static isCommandRunning flag, call waitForNotification, build a hex
 * command string, send it through sendCommand_helper and map the outcome, mostly through
 * returnACK. The methods that set isCommandRunning clear it again before each later return. The
 * static CDOL helpers work as a pair: cdolPanTag scans a data object list for tag 5A and leaves
 * its length and offset in the static fields cdolLen and cdolPos, and checkForCDOL reads those
 * fields right after each scan. Because that result lives in shared static fields, any new scan
 * overwrites the previous one.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	/**
	 * Only cancelCurrentCommand uses this in the code here; it forwards cancellation to it.
	 */
	private final TaskManager taskManager;
	/**
	 * Checked first by every command method; while it is false they return 29696 before touching
	 * the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so one flag is shared by all instances; the command methods raise it before
	 * waitForNotification and lower it before returning.
	 */
	public static boolean isCommandRunning =  false;
	/**
	 * With this default, the methods gated to Augusta, MiniSmart II or the UniPay types return 20
	 * until the field changes.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public int config_getDateTime(StringBuilder dateTime) {
		if(!readyForNextCommand){
			return 29696;
		}

		// Accepts exactly two device types; any other returns 20 before the connection check.
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		isCommandRunning =  true;
		waitForNotification();

		// 7852 0150
		String cmd = "78520150";
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			// A successful send with no response bytes yields 21, and a single 0x00 byte yields 3,
			// before the ACK check runs.
			if (respData.resData==null){
				isCommandRunning =  false;
				return 21;
			}
			if((respData.resData.length ==1)&&(respData.resData[0] == (byte)0x00))	{
				isCommandRunning =  false;
				return 3;
			}
			// checkACK decides the branch: 1 copies the payload, 0 takes the device's error code
			// from ErrorCode, and any other value gives 9.
			int check = Common.Response.checkACK(respData.resData);

			if (1 == check) {
				String ver = new String();
				byte[] buff = respData.resData;
				int len = respData.resData.length;
				// Skips the first 8 bytes and the last 3 and writes the rest as lowercase hex; a
				// 14-byte reply gives bytes 8 to 10, six hex characters. A reply of 11 bytes or
				// fewer appends nothing yet still returns 0.
				for (int i = 8; i < len - 3; i++) {
					String temp = String.format("%02x", buff[i]);
					ver += temp;
				}

				dateTime.append(ver);
				isCommandRunning =  false;
				return 0;

			} else if (0 == check){
				isCommandRunning =  false;
				return Common.Response.ErrorCode(respData.resData);
			}
			isCommandRunning =  false;
			return 9;

		}
		isCommandRunning =  false;
		// A start result other than SUCCESS is turned into a status code by returnResult, without
		// reading respData.
		return returnResult(r);
	}

	public int config_setLEDControl(byte MSRLedOption, byte ICCLedOption)	{
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}


		isCommandRunning =  true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		// 78530111 08 [MSRLed] [ICCLed] 000000000000
		byte []options = new byte[2];
		options[0] = MSRLedOption;
		options[1] = ICCLedOption;
		// The two option bytes go in unchanged, between the fixed prefix ending in length 08 and
		// six zero padding bytes, following the layout in the comment above.
		String op = Common.getHexStringFromBytes(options);
		String cmd = "7853011108" + op + "000000000000";

		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		isCommandRunning =  false;
		// returnACK handles both a failed send and the device's ACK or error reply, so no response
		// checks are repeated here.
		return returnACK(r, respData);
	}

	public int config_setLEDController(boolean firmwareControlMSRLED, boolean firmwareControlICCLED)
	{
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		isCommandRunning =  true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		// 78530111 08 [MSRLed] [ICCLed] 000000000000
		byte []options = new byte[2];
		// A true flag is encoded as 0x00 and false as 0x01, the reverse of a plain boolean
		// mapping.
		options[0] = (firmwareControlMSRLED) ? (byte)0x00 : (byte)0x01;
		options[1] = (firmwareControlICCLED) ? (byte)0x00 : (byte)0x01;
		String op = Common.getHexStringFromBytes(options);
		String cmd = "7853011108" + op + "000000000000";

		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		isCommandRunning =  false;
		return returnACK(r, respData);
	}

	public int config_getLEDController(ResDataStruct respData)
	{
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		isCommandRunning =  true;
		waitForNotification();

		// 7852 0111
		String cmd = "78520111";
		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
		int returnCode = returnACK(r, respData) ;
		// The status is stored in respData before convertIDG runs, so the caller gets it even when
		// the method returns an error.
		respData.statusCode = returnCode;
		convertIDG(respData,0);
		isCommandRunning =  false;
		return returnCode;

	}

	public int config_setBeeperControl(byte BeeperOption)	{
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}


		isCommandRunning =  true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		// 7853 0112 04 [BeeperControl] 000000
		String opt = (BeeperOption == (byte)0x00) ?"00":"01";
		String cmd = "7853011204" + opt + "000000";

		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		isCommandRunning =  false;
		return returnACK(r, respData);
	}

	public int config_setBeeperController(boolean firmwareControlBeeper)
	{
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}


		isCommandRunning =  true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		// 7853 0112 04 [BeeperControl] 000000
		String opt = (firmwareControlBeeper) ?"00":"01";
		String cmd = "7853011204" + opt + "000000";

		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		isCommandRunning =  false;
		return returnACK(r, respData);
	}

	public int config_getBeeperControl(ResDataStruct respData)
	{
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		isCommandRunning =  true;
		waitForNotification();

		// 7852 0112
		String cmd = "78520112";
		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
		int returnCode = returnACK(r, respData) ;
		respData.statusCode = returnCode;
		convertIDG(respData,0);
		isCommandRunning =  false;
		return returnCode;
	}

	public int config_beepersControl(int beeperIndex,int frequency,int duration) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();

		// The index keeps only its low 8 bits; frequency and duration are each written as two
		// big-endian bytes, so values above 65535 lose their high bits. For example, frequency
		// 2000 (0x07D0) and duration 500 (0x01F4) become 07 D0 01 F4.
		byte[] bepperControl = new byte[5];
		bepperControl[0] = (byte) beeperIndex;
		bepperControl[1] = (byte) (frequency >> 8);
		bepperControl[2] = (byte) (frequency & 255);
		bepperControl[3] = (byte) (duration >> 8);
		bepperControl[4] = (byte) (duration & 255);
		String bc = Common.getHexStringFromBytes(bepperControl);
		String cmd = "784604" + bc;

		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		isCommandRunning = false;
		return returnACK(r, respData);
	}

	public int config_getEncryptionControl(ResDataStruct respData)
	{
		if(!readyForNextCommand){
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		isCommandRunning =  true;
		waitForNotification();

		// 7852 0107
		String cmd = "78520107";
		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
		int returnCode = returnACK(r, respData) ;
		respData.statusCode = returnCode;
		convertIDG(respData,0);
		// Index 4 is read from resData as convertIDG leaves it, and only when the status is 0.
		if(returnCode == 0){
			respData.encryptionOption = respData.resData[4];
		}
		isCommandRunning =  false;
		return returnCode;
	}

	public int config_setEncryptionControl(byte Encryption)
	{
		if(!readyForNextCommand){
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}


		isCommandRunning =  true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		//7853 0107 02 [EncryptionControl] 00
		String cmd = "7853010702" + String.format("%02X", Encryption) + "00";

		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		isCommandRunning =  false;
		return returnACK(r, respData);
	}

	public int config_setEncryptionControl(boolean msr, boolean icc)
	{
		if(!readyForNextCommand){
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) &&
				(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}


		isCommandRunning =  true;
		waitForNotification();

		// EncryptionOption = 00, NO Encryption is default option
		byte Encryption = 0x00;
		if (msr) {
			Encryption |= 0x01;
		}
		if (icc) {
			Encryption |= 0x02;
		}

		ResDataStruct respData = new ResDataStruct();
		//7853 0107 02 [EncryptionControl] 00
		String cmd = "7853010702" + String.format("%02X", Encryption) + "00";

		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		isCommandRunning =  false;
		return returnACK(r, respData);
	}

	public int device_getBatteryVoltage(StringBuilder batteryInfo) {
		if(!readyForNextCommand){
			return 29696;
		}

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		// 7846 05
		String cmd = "784605";
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
		if (r == TaskManager.TaskStartRet.SUCCESS) {

			if (respData.resData==null){
				return 21;
			}

			if((respData.resData.length ==1)&&(respData.resData[0] == (byte)0x00))	{
				return 3;
			}
			int check = Common.Response.checkACK(respData.resData);

			if (1 == check) {
				byte[] buff = respData.resData;
				int len = respData.resData.length ;
				String ver = new String();
				// When byte 4 is 0x30 the text starts at byte 5, otherwise at byte 4; each byte is
				// printed as a character and a dot follows byte 5. Bytes '0','3','7' from index 4
				// give "3.7", while '1','2','5' give "12.5".
				if (buff[4] == 0x30) {
					for (int i = 5; i < len - 3; i++) {
						String temp = String.format("%c", buff[i]);
						ver += temp;
						if (i == 5) {
							ver += (".");
						}
					}
				}else{
					for (int i = 4; i < len - 3; i++) {
						String temp = String.format("%c", buff[i]);
						ver += temp;
						if (i == 5) {
							ver += (".");
						}
					}
				}
				batteryInfo.append(ver);
				return 0;
			} else if (0 == check){
				return Common.Response.ErrorCode(respData.resData);
			}

			return 9;
		} else {
			return returnResult(r);
		}
	}

	public int device_rebootDevice() {

		// The connection is checked before the device type here, so a disconnected reader returns
		// 1 even when the type would give 20.
		if(!readyForNextCommand){
			return 29696;
		}

		if(!device_isConnected()){
			return 1;
		}

		// The command is sent only when isICCDeviceSelected is true and the device is none of the
		// seven excluded types; every other case returns 20.
		if(isICCDeviceSelected() && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III )
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT))
		{
			isCommandRunning =  true;
			waitForNotification();

			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r = sendCommand_helper("784649", 0, respData);

			isCommandRunning =  false;
			return returnACK(r, respData);
		}

		return 20;
	}

	public int device_sendCommandDirectIO(String hexCommand, ResDataStruct respData)
	{

		if (!readyForNextCommand) {
			return 29696;
		}

		// check device connected
		if(!device_isConnected()){
			return 1;
		}

		if (isICCDeviceSelected()
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {

			isCommandRunning =  true;
			waitForNotification();

			// strip spaces from the command
			hexCommand = hexCommand.replaceAll(" ", "");

			TaskManager.TaskStartRet r = sendCommand_helper(hexCommand, 0, respData);

			isCommandRunning =  false;
			return returnACK(r, respData);
		}

		return 20;
	}

	public int device_sendDataCommand(String cmd, boolean calcLRC,
									  String data, ResDataStruct respData) {

		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;
		// The command is parsed into bytes up front; the first branch uses its first two bytes and
		// the unframed branch checks its first and last bytes.
		byte[] bytesCmd = Common.hexStringToByteArray(cmd);
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				|| (connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				|| (connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_VP4880)
				|| (connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {

			byte[] bytesData = new byte[0];
			// A null or empty data string leaves an empty payload for grsiP2Command.
			if (data != null){
				if (data.length() > 0)
					bytesData = Common.hexStringToByteArray(data);
			}

			int loopNum = 0;
			int tmp = 0;
			int rt = 9;

			// retry up to three times until the response echoes the command with status 0
			do{
				r = sendCommand_helper(Common.getHexStringFromBytes(
						Common.grsiP2Command(bytesCmd[0], bytesCmd[1], bytesData)), 0, respData);
				loopNum ++ ;
				if(r == TaskManager.TaskStartRet.SUCCESS){

					if (respData.resData==null){
						isCommandRunning =  false;
						return 21;
					}

					if((respData.resData.length ==1)&&(respData.resData[0] == (byte)0x00))	{
						isCommandRunning =  false;
						return 3;
					}

					// rt is reset on each successful send; a reply of 12 bytes or fewer counts as
					// failure, and otherwise byte 11 must be 0 and byte 10 must equal the first
					// command byte.
					rt = 9;
					int len = respData.resData.length;
					if (len > 11) {
						rt = respData.resData[11];
						tmp = respData.resData[10];
						if (rt != 0)	rt = 9;
						else
							rt = 0;
					}
				}
			}while(loopNum <= 2 && (rt != 0 || tmp != bytesCmd[0]));
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
		{
			// BTMAG receives the command text unchanged, with 5 as the second argument instead of
			// 0.
			r = sendCommand_helper(cmd, 5, respData);
		} else {
			String command = cmd;
			// Without calcLRC the caller sends a full frame, which must start with 0x02 and end
			// with 0x03 or the method returns 27136. The first three and last three bytes are then
			// removed, so a 10-byte frame sends bytes 3 to 6.
			if (!calcLRC) {
				if(bytesCmd[0] != 0x02 || bytesCmd[bytesCmd.length-1] != 0x03) {
					isCommandRunning =  false;
					return 27136;
				}

				byte [] bytesCmdNoLRC = new byte[bytesCmd.length -6];
				System.arraycopy(bytesCmd, 3, bytesCmdNoLRC, 0, bytesCmd.length -6);
				command = Common.base16Encode(bytesCmdNoLRC);
			}

			r = sendCommand_helper(command, 0, respData);
		}
		// All three device branches meet here, so every path stores the status in respData and
		// runs convertIDG.
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData,0);
		isCommandRunning =  false;
		return returnCode;
	}


	public String device_getResponseCodeString(int rc){

		// Looks the code up in ErrorCodeInfo; nothing is sent to the device.
		return ErrorCodeInfo.getErrorCodeDescription(rc);
	}

	/********************************************************
	 *  To parse EMV Kernel Card under IDTECH Reader.
	 *********************************************************/

	private static boolean wasReadRecord = false;

	//Contains all parts of the CDOL tag (everything after the tag type)
	//Sub-portions of the tag can be directly parsed within this class
	private static byte CDOL1[]=null;
	/**
	 * Scanned after CDOL1 by checkForCDOL; a null value skips that scan.
	 */
	private static byte CDOL2[]=null;



	//These values will contain the location and length of
	//tag 5A, the PAN, within the data built from the CDOL.
	private static int cdolLen = -1;
	/**
	 * Offset of the PAN data within the data built from the DOL, found by adding up the earlier
	 * entries' lengths; -1 here and in cdolLen means not found or malformed input.
	 */
	private static int cdolPos = -1;

	/*cdolPanTag: get the PAN tag from the CDOL
	       - ASN.1 encoding allows for multiple byte tags. Keep checking for tag until most
		 significant bit of byte read is not set.
	       - check for tag = 5A. If seen, set cdolLen to its length and cdolPos to the sum
		 of the lengths before it; if not found, both are set to -1.
	*/
	private static void cdolPanTag (byte abyte[] ) {
		int vtaglen = 0,vlen =0;
		int vfield ;//field to work with
		int vcombined = 0; //sum of the lengths of the tags before the current one
		int vtagcnt = 0;
		byte vtag[] = new byte[10]; //bytes of the current tag
		vlen = abyte.length;
		vfield = 0;
		vtagcnt = 0;
		// Each pass reads one entry: its tag bytes, then its length, then tests for 5A. For
		// example, 9F 02 06 5A 08 gives cdolLen 8 and cdolPos 6.
		while (vfield < vlen){
			// Low five bits all set mark a multi-byte tag; more tag bytes follow while the last
			// one read has its high bit set, up to the 10-byte vtag buffer.
			if ((abyte[vfield] & 0xFF & 0x1F) == 0x1F){
				vtag[vtagcnt++] = abyte[vfield++];
				do {
					// Guards both arrays: a tag that runs past the input or fills vtag ends the
					// scan as not found.
					if (vfield >= vlen || vtagcnt >= vtag.length) {
						cdolLen = -1;
						cdolPos = -1;
						return;
					}
					vtag[vtagcnt++] = abyte[vfield++];
				} while ((abyte[vfield - 1] & 0xFF & 0x80) == 0x80);
			}
			else {
				vtag[vtagcnt++] = abyte[vfield++];
			}
			if (vfield >= vlen) {
				cdolLen = -1;
				cdolPos = -1;
				return;
			}
			// A length byte with the high bit clear is the length itself, 0 to 127.
			if ((abyte[vfield] & 0xFF & 0x80) != 0x80) {
				vtaglen = abyte[vfield++];
			}
			else {
				// Otherwise its low two bits count the big-endian length bytes that follow, so 82
				// 01 00 gives 256. A count of 0 uses the byte itself, so 0x80 alone gives 128.
				int lenBytes = abyte[vfield] & 0xFF & 0x03;
				// Rejects a length whose last byte would fall past the end of the input.
				if (vfield + lenBytes >= vlen) {
					cdolLen = -1;
					cdolPos = -1;
					return;
				}
				switch(lenBytes) {
					case 1:
						vtaglen = abyte[vfield+1] & 0xFF;
						vfield += 2;
						break;
					case 2:
						vtaglen = (abyte[vfield+1] & 0xFF)* 256;
						vtaglen += abyte[vfield+2] & 0xFF;
						vfield += 3;
						break;
					case 3:
						vtaglen = (abyte[vfield+1] & 0xFF)* 65536;
						vtaglen += (abyte[vfield+2] & 0xFF)* 256;
						vtaglen += abyte[vfield+3] & 0xFF;
						vfield += 4;
						break;
					default:
						vtaglen = abyte[vfield] & 0xFF;
						vfield += 1;
						break;
				}
			}

			// Only the first tag byte is compared; a byte of 0x5A can't start a multi-byte tag,
			// since its low five bits are not all set.
			if ((vtag[0] & 0xFF) == 0x5A){
				cdolLen = vtaglen;
				cdolPos = vcombined;
				return;
			}

			// a DOL lists only tags and lengths, so the position advances by the length alone
			vcombined += vtaglen;
			// The tag buffer is reset so the next entry's bytes start at index 0.
			vtagcnt = 0;
			vtag = new byte[10];

		}

		// Reached only when the whole list was read without a 5A entry.
		cdolLen = -1;
		cdolPos = -1;
	}



	/**
	 * Looks up the PAN tag 5A in CDOL1, then in CDOL2. If the APDU bytes at its
	 * position are all 0xFF, returns a command carrying that position;
	 * otherwise returns uniPayCmd unchanged.
	 */
	private String checkForCDOL(String uniPayCmd, byte dataAPDU[]) {
		UMLog.i("EMV_KERNEL", "CHECK FOR CDOL=====================");
		UMLog.i("EMV_KERNEL", "CDOL1: " + Common.getHexStringFromBytes(CDOL1));
		UMLog.i("EMV_KERNEL", "CDOL2: " + Common.getHexStringFromBytes(CDOL2));
		UMLog.i("EMV_KERNEL", "dataAPDU: " + Common.getHexStringFromBytes(dataAPDU));
		if (null!= CDOL1) {
			cdolPanTag(CDOL1);
			// PAN tag 5A found in the CDOL
			if (cdolPos > -1 && cdolPos < dataAPDU.length - 5 - cdolLen) {
				boolean fail = false;
				for (int x = 0; x < cdolLen; x++) {
					// A single byte other than 0xFF is enough to set fail, since the flag is only
					// OR-ed.
					fail |= ((dataAPDU[5 + cdolPos + x] & 0xFF) != 0xFF);
				}

				if (fail == false) {
					//PAN bytes in the APDU are all 0xFF
					byte[] pos = {(byte) cdolPos};
					uniPayCmd = "7246" + "65" + Common.getHexStringFromBytes(pos);
					// A CDOL1 match returns at once and CDOL2 is never scanned; a CDOL2 match
					// below replaces uniPayCmd and falls through to the same return.
					return uniPayCmd;
				}
			}
		}
		if (null!= CDOL2) {
			// This scan overwrites cdolLen and cdolPos from the CDOL1 scan.
			cdolPanTag(CDOL2);
			// PAN tag 5A found in the CDOL
			if (cdolPos > -1 && cdolPos < dataAPDU.length - 5 - cdolLen) {
				boolean fail = false;
				for (int x = 0; x < cdolLen; x++) {
					fail |= ((dataAPDU[5 + cdolPos + x] & 0xFF) != 0xFF);
				}

				if (fail == false) {
					//PAN bytes in the APDU are all 0xFF
					byte[] pos = {(byte) cdolPos};
					uniPayCmd = "7246" + "65" + Common.getHexStringFromBytes(pos);
				}
			}
		}
		return uniPayCmd;
	}

	static boolean foundBlocked = false;

	public void cancelCurrentCommand()
	{
		// Only forwards the cancel; isCommandRunning is left as it is.
		taskManager.cancelCurrentCommand();
	}
}
