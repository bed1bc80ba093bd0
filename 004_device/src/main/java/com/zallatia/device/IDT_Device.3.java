/*
 * Sends configuration, key and card-reader commands to a connected reader and parses each reply.
 * Most public methods follow the same order: check the busy flag and the connection, choose a
 * command by connectedDevice, send it through sendCommand_helper into a ResDataStruct, and turn
 * the start result and reply into an int code with returnACK. When the code is 0, the payload is
 * cut out of the reply at offsets that vary by device type. Results go back through holders the
 * caller passes in, and the int return carries the status. Methods return 20 for device types they
 * reject, and static flags are shared across all instances.
 */
package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class IDT_Device
{

	/**
	 * When false, each method that tests it returns 29696 at once, without contacting the device.
	 */
	private boolean  readyForNextCommand = true;
	/**
	 * Static and so shared by all instances; the UniPay serial-number path sets it for the length
	 * of its send loop and clears it on each exit from that block.
	 */
	public static boolean isCommandRunning = false;

	/**
	 * Drives the command strings and reply offsets in every method below; starts as DEVICE_UNIMAG.
	 */
	private DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Static flags read by device_getKeyStatus, device_getDRS and device_verifyBackdoorKey to
	 * choose or allow Augusta commands.
	 */
	public static boolean _isTTK = false;
	public static boolean _isThales = false;


	/**
	 * Cleared by the two-argument icc_powerOnICC and reported by foundBlockedApplication; static,
	 * so one value serves all instances.
	 */
	static boolean foundBlocked = false;

	/**
	 * Appends the serial number text to the caller's builder without clearing it first, so an
	 * empty builder yields the bare number.
	 */
	public int config_getSerialNumber(StringBuilder serialNumber) {
		if( !readyForNextCommand ) {
			return 29696;
		}
		if ( !device_isConnected()) {
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		TaskManager.TaskStartRet r;
		// Three routes: the magstripe types send a fixed command and reach the shared parse below,
		// the UniPay/Kiosk/Vendi group builds a framed request and returns from inside its own
		// block, and any other type sends the fixed command in the final else.
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)
			r = sendCommand_helper("02524E031D", 0, respData);
		else if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI)
		{

			int rt = 0x9, cmd = 0;
			int len = 0;
			byte buff[];
			if (false == device_isConnected())
				return 1;

			isCommandRunning = true;
			byte[] data = {};
			int loopNum = 0;
			// For the non-USB UniPay III and I_V only, waitForVivo runs once before the first
			// send.
			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();
			// Sends at most three times and repeats only while the status byte is 0 and the echoed
			// command is not 18. Example: a first reply with command 18 and status 0 appends the
			// serial and ends after one send.
			do {
				// The request is built by grsiP2Command from command 18, sub-command 1 and an
				// empty payload, then hex-encoded for sendCommand_helper.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 18, (byte) 1, data)), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					// A null reply and a one-byte zero reply each end the call with their own
					// code, and each clears the running flag first.
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}

					if (respData.resData.length == 1 && respData.resData[0] == 0) {
						isCommandRunning = false;
						return 3;
					}

					rt = 0x9;
					len = respData.resData.length;
					buff = respData.resData;

					// Byte 10 holds the echoed command and byte 11 the status; a reply of 11 bytes
					// or fewer leaves rt at 9, which ends the loop.
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];

						// Status 11 is remapped to 25088, which is nonzero and so also stops the
						// loop.
						if (rt == 11)
							rt = 25088;
						if (rt == 0 && cmd == 18) {
							String ver = new String();
							// Takes the 15 bytes at indexes 14 to 28 as the serial text.
							byte[] slice = Arrays.copyOfRange(buff, 14, 29);
							ver = Common.byteToString(slice);
							serialNumber.append(ver);
						}
					}
				}
			}
			while (loopNum <= 2 && rt == 0 && cmd != 18);
			isCommandRunning = false;
			// The return code reflects only the last send's start result and reply.
			return returnACK(r, respData);
		}
		else
			r = sendCommand_helper("784602", 0, respData);
		int ec = returnACK(r, respData);
		if (ec==0) {
			String ver= new String();
			byte []slice;
			byte []buff = respData.resData;
			int len = respData.resData.length;

			int startPos;
			int respLen;
			// copyOfRange takes an end index, not a length. A 12-byte UniMag reply gives bytes 2
			// to 9, a 12-byte BTMag reply gives bytes 5 to 9, and a 20-byte reply from any other
			// type gives bytes 4 to 16.
			if (connectedDevice==DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice==DEVICE_TYPE.DEVICE_UNIJACK) {
				startPos = 2;
				respLen = len-2;
			}else if (connectedDevice==DEVICE_TYPE.DEVICE_BTMAG) {
				startPos = 5;
				respLen = len-2;
			}else {
				startPos = 4;
				respLen = len-3;
			}

			slice = Arrays.copyOfRange(buff, startPos, respLen);
			ver = Common.byteToString(slice);
			serialNumber.append(ver);

		}
		return ec;
		}

	/**
	 * Only UniPay, UniPay USB, Augusta and MiniSmart II are handled. On code 0, bytes 4 up to
	 * len-3 are appended, so a 16-byte reply gives bytes 4 to 12.
	 */
	public int config_getModelNumber (StringBuilder modNumber) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if ((connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY) ||(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) ||
				(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) || (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) ) {
			if (!device_isConnected()) {
				return 1;
			}
			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r = sendCommand_helper("784620", 0, respData);
			int ec = returnACK(r, respData);
			if (ec==0) {
				String ver= new String();
				byte []slice;
				byte []buff = respData.resData;
				int len = respData.resData.length;
				slice = Arrays.copyOfRange(buff, 4, len-3);
				ver = Common.byteToString(slice);
				modNumber.append(ver);
			}
			return ec;
		}
		return 20;
	}

	/**
	 * Copies the KSN payload into resKSN.resData and replaces any array already there; resKSN is
	 * written only on code 0.
	 */
	public int device_getKSN(ResDataStruct resKSN) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		TaskManager.TaskStartRet r;

		ResDataStruct respData = new ResDataStruct();

		// UniPay/Kiosk/Vendi, BTPay and Augusta are refused with 20 before any send. The magstripe
		// types and every other type each send a fixed command.
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)
			r = sendCommand_helper("0252510302", 0, respData);
		else if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {
			return 20;
		}
		else if (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB) {
			return 20;
		}
		else if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			return 20;
		}
		else {
			r = sendCommand_helper("784651", 0, respData);
		}

		int ec = returnACK(r, respData);
		if (ec == 0) {
			byte[] buff = respData.resData;
			int len = respData.resData.length;

			int startPos;
			int respLen;
			// Here respLen is a count for System.arraycopy. A 14-byte magstripe reply yields 10
			// bytes from index 2, dropping the last 2. Other types drop 4 leading and 3 trailing
			// bytes, so 20 bytes yield 13.
			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
				startPos = 2;
				respLen = len - 4;
			} else {
				startPos = 4;
				respLen = len - 7;
			}

			resKSN.resData = new byte[respLen];
			System.arraycopy(buff, startPos, resKSN.resData, 0, respLen);
		}
		else
		{
			return ec;
		}
		return ec;
	}

	/**
	 * Has no busy-flag check. UniMag and UniJack send one command, the listed types get 20, and
	 * any other type sends the second command.
	 */
	public int device_ReviewAudioJackSetting(ResDataStruct respData) {
		if (!device_isConnected()) {
			return 1;
		}
		TaskManager.TaskStartRet r;


		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK)
			r = sendCommand_helper("02521F034C", 0, respData);
		else if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTMAG || connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II ||
				connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III ||
				connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {
			return 20;
		}
		else
			r = sendCommand_helper("7d5200", 0, respData);

		int ec = returnACK(r, respData);
		if (ec == 0) {
			byte[] buff = respData.resData;
			int len = respData.resData.length;

			int startPos;
			int respLen;
			// BTMag is refused above, so on this path the 2-byte offset applies only to UniMag and
			// UniJack.
			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
				startPos = 2;
				respLen = len - 4;
			} else {
				startPos = 4;
				respLen = len - 7;
			}

			// The trimmed payload replaces respData.resData in the caller's own struct.
			respData.resData = new byte[respLen];
			System.arraycopy(buff, startPos, respData.resData, 0, respLen);
		}

		return ec;
	}

	/**
	 * The empty if body only admits the three magstripe types. Because the type check comes before
	 * the connection check, any other type gets 20 even when disconnected.
	 */
	public int device_enableTDES(ResDataStruct respData) {
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
		}
		else
		{
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r = sendCommand_helper("02534C0131032E", 0, respData);
		return returnACK(r, respData);
	}

	/**
	 * Same checks and order as device_enableTDES; only the fixed command differs.
	 */
	public int device_enableAES(ResDataStruct respData) {
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
		}
		else {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r = sendCommand_helper("02534C0132032D", 0, respData);

		return returnACK(r, respData);
	}

	/**
	 * Only UniJack is accepted, and no connection or busy check runs before sending.
	 */
	public int device_calibrateReader(ResDataStruct respData) {
		String cmd;
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK)
		{
			// Year modulo 100 and the week number are each written as two uppercase hex digits
			// between the fixed prefix and suffix. Example: remainder 7 and week 12 give 07 and
			// 0C, so the command is 02537F02070C03.
			final byte year = (byte) (Calendar.getInstance().get(Calendar.YEAR) % 100);
			final byte week = (byte) Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

			String yearStr = String.format("%02x", 0xff & year).toUpperCase();
			String weekStr = String.format("%02x", 0xff & week).toUpperCase();


			cmd = "02537F02" + yearStr + weekStr + "03";

		}
		else
		{
			return 20;
		}


		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
		return returnACK(r, respData);
	}

	/**
	 * The boolean picks one of two fixed commands; as in the other enable methods, the type check
	 * precedes the connection check.
	 */
	public int device_enableErrorNotification(ResDataStruct respData, boolean isEnableErrorNotification) {
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)
		{

		}
		else
		{
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r;
		if (isEnableErrorNotification)
			r = sendCommand_helper("0253190134037E", 0, respData);
		else {
			r = sendCommand_helper("0253190130037A", 0, respData);
		}

		return returnACK(r, respData);
	}

	public int device_enableExpDate(ResDataStruct respData, boolean isEnableExpDate) {
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)
		{

		}
		else
		{
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r;
		if (isEnableExpDate)
			r = sendCommand_helper("02535001310332", 0, respData);
		else
			r = sendCommand_helper("02535001300333", 0, respData);

		return returnACK(r, respData);
	}

	public int device_enableForceEncryption(ResDataStruct respData, boolean isForceEncryption) {
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)
		{

		}
		else
		{
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r;
		if (isForceEncryption)
			r = sendCommand_helper("025384013303E4", 0, respData);
		else
			r = sendCommand_helper("025384013003E7", 0, respData);

		return returnACK(r, respData);
	}

	/**
	 * Only Augusta passes the type check. substring(2, 14) drops the century from the
	 * yyyyMMddHHmmss text, leaving the 12 digits yyMMddHHmmss.
	 */
	public int device_setDateTime(byte[] mac) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}
		if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
		}
		else
		{
			return 20;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String sDateTime = dateFormat.format(date).substring(2, 14);

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		// On the Augusta route, the 12 time digits are followed by the hex form of mac.
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA)
			r = sendCommand_helper("785301500806"+sDateTime+"00", 0, respData);
		else
			r = sendCommand_helper("785301502606"+sDateTime+Common.bytesToHex(mac), 0, respData);

		return returnACK(r, respData);
	}

	/**
	 * Accepts Augusta only, and _isTTK switches to the other fixed command.
	 */
	public int device_getKeyStatus(ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}

		if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
		}
		else
		{
			return 20;
		}

		TaskManager.TaskStartRet r;
		if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK)
		{
			r = sendCommand_helper("784625", 0, respData);
		}
		else
		{
			r = sendCommand_helper("784630", 0, respData);
		}
		int returnCode = returnACK(r, respData);
		// statusCode is filled before convertIDG runs, and convertIDG runs even when the code is
		// nonzero.
		respData.statusCode = returnCode;
		convertIDG(respData,0);
		return returnCode;
	}

	public int device_getDRS(ResDataStruct respData) {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}

		// Requires Augusta with either static flag set; otherwise it returns 20 without sending.
		if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA && ( _isTTK || _isThales))
		{
			TaskManager.TaskStartRet r =  sendCommand_helper("75460DFF55", 0, respData);
			int returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
			convertIDG(respData,0);
			return returnCode;
		}
		return 20;
	}

	public int device_verifyBackdoorKey() {
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		}

		// Requires Augusta with _isTTK; the reply struct is local and is used only by returnACK.
		if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK)
		{
			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r =  sendCommand_helper("784D0155555555AAAAAAAA", 0, respData);

			return returnACK(r, respData);
		}
		return 20;
	}

	public boolean foundBlockedApplication() {
		return foundBlocked;
	}

	/**
	 * Checks run in this order: busy flag, then ICC selection through isICCDeviceSelected, then
	 * connection.
	 */
	public int icc_getICCReaderStatus(ICCReaderStatusStruct ICCStatus){
		if (!readyForNextCommand) {
			return 29696;
		}
		if (!isICCDeviceSelected()){
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}


		ResDataStruct respData = new ResDataStruct();
		int ec;
		// UniPay III and I_V, USB included, use the framed request with retries; every other ICC
		// type sends a fixed command once.
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ) {
			int rt = 0x9, cmd = 0, ret;
			int len = 0;
			byte status;

			int loopNum = 0;
			int retry = 0;
			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();
			TaskManager.TaskStartRet r;
			// Sends at most three times. It loops while the status is 0 and either the echoed
			// command is not 96 or byte 13 is 0, and sleeps 200 ms whenever byte 13 is 0. Example:
			// command 96, status 0 and byte 13 = 1 ends after one send without sleeping.
			do {
				// The request carries command 96, sub-command 20 and the one-byte payload 0x20.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 20, new byte[] { 0x20 })), 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					// These early returns do not touch isCommandRunning, which this branch never
					// sets.
					if (respData.resData == null) {
						return 21;
					}
					if (respData.resData.length == 1 && respData.resData[0] == 0) {
						return 3;
					}
					rt = 0x9;
					len = respData.resData.length;

					if (len > 13) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						retry = respData.resData[13];
					}
				}
				if (retry == 0) {

					// An interrupt during the sleep is caught and ignored, and the loop goes on.
					try {
						// wait 200ms before retrying
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
			while (loopNum <= 2 && rt == 0 && (cmd != 96 || retry == 0));

			ret = returnACK(r, respData);
			if (ret == 0) {
				// The reply must be longer than 14 bytes and show command 96, status 0 and byte 13
				// = 1, or the method returns 9. In status byte 14, bit 0 gives iccPower and bit 1
				// gives cardSeated, so 0x02 means seated but unpowered.
				if (respData.resData.length > 14 && respData.resData[10] == 96 && respData.resData[11] == 0  && respData.resData[13] == 1)
				{
					status = respData.resData[14];
					ICCStatus.iccPower = (status & 0x01) == 0x01;
					ICCStatus.cardSeated = (status & 0x02) == 0x02;
				}
				else
				{
					return 9;
				}
			}

			return ret;
		}
		else {
			byte[] buff;
			TaskManager.TaskStartRet r = sendCommand_helper("724624", 0, respData);
			int ret = returnACK(r, respData);
			if (ret == 0) {
				buff = respData.resData;
				// resData gets the reply minus 4 leading and 3 trailing bytes only when the reply
				// exceeds 7 bytes; the power and seated flags are read from byte 4 in both cases.
				if (respData.resData.length>7) {
					ICCStatus.resData = new byte[buff.length - 7];
					System.arraycopy(respData.resData, 4, ICCStatus.resData, 0, respData.resData.length - 7);
				}

				byte bt = 0;
				bt = (byte) (buff[4] & 0x01);

				if (bt == 0x1)
					ICCStatus.iccPower = true;
				else
					ICCStatus.iccPower = false;

				bt = (byte) (buff[4] & 0x02);
				if (bt == 0x2)
					ICCStatus.cardSeated = true;
				else
					ICCStatus.cardSeated = false;

			}
			ec = ret;
		}

		return ec;
	}

	/**
	 * Follows the same fixed-command path as the non-UniPay branch of icc_getICCReaderStatus, but
	 * skips the busy-flag check.
	 */
	public int icc_getICCReaderStatus_LEDControl(ICCReaderStatusStruct ICCStatus){
		if (!isICCDeviceSelected()){
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		byte[] buff;
		TaskManager.TaskStartRet r = sendCommand_helper("724624", 0, respData);
		int ret = returnACK(r, respData);
		if (ret == 0) {
			buff = respData.resData;
			if (respData.resData.length>7) {
				ICCStatus.resData = new byte[buff.length - 7];
				System.arraycopy(respData.resData, 4, ICCStatus.resData, 0, respData.resData.length - 7);
			}

			byte bt = 0;
			bt = (byte) (buff[4] & 0x01);

			if (bt == 0x1)
				ICCStatus.iccPower = true;
			else
				ICCStatus.iccPower = false;

			bt = (byte) (buff[4] & 0x02);
			if (bt == 0x2)
				ICCStatus.cardSeated = true;
			else
				ICCStatus.cardSeated = false;

		}

		return ret;
	}

	/**
	 * Clears foundBlocked and then hands atrPPS to the one-argument overload.
	 */
	public int icc_powerOnICC(PowerOnStructure options, ResDataStruct atrPPS){
		foundBlocked = false;

		return icc_powerOnICC(atrPPS);
	}
}
