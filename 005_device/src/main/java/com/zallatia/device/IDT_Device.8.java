/*
 * Builds and sends configuration and clock commands to a card reader, choosing each command, and
 * whether it is allowed, from the static connectedDevice type. Every public method follows the
 * same path: argument and state checks return a numeric code early, a hex command string goes to
 * sendCommand_helper, and returnACK turns the task result and response into the status that is
 * returned. The clock and merchant-record methods raise the static isCommandRunning flag and call
 * waitForNotification. They may also resend a command up to maxLoopNum times, until the response
 * echoes the expected command byte with a zero result.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class IDT_Device
{
    /**
     * Because this is static, all instances share it. Every method compares it against its own
     * list of accepted types and returns 20 when it is not listed. It starts as DEVICE_UNIMAG.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Upper bound on attempts in the retry loops of the clock and merchant-record methods. With
     * the default of 1, each command is sent once and no sleep happens, because the sleep runs
     * only while loopNum is still below this value.
     */
    public static int maxLoopNum = 1;
    /**
     * Instance flag checked by the clock, wakeup and merchant-record methods, which return 29696
     * when it is false; the methods here only read it.
     */
    private boolean readyForNextCommand = true;
    /**
     * Static flag set true just before waitForNotification and set back to false once the command
     * exchange is done, bracketing each clock, wakeup and merchant-record command.
     */
    public static boolean isCommandRunning = false;
    /**
     * When false, the clock and merchant-record methods return 29696 before any other check;
     * device_wakeup does not look at it.
     */
    public static boolean readyForCardSwipe = true;

/**
 * Accepts only a DEVICE_SECUREMAG reader. The checks run in order: null respData (27392, with no
 * statusCode set since there is no object), wrong type (20), not connected (1), so a null argument
 * wins over every other failure. Identifier 17 travels with the fixed command string to
 * sendCommand_helper.
 */
public int device_switchToKeyboardMode(ResDataStruct respData)
{
	if(respData == null)
	{
		return 27392;
	}
	else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
	{
		respData.statusCode = 20;
		return 20;
	}
	else if(!device_isConnected())
	{
		respData.statusCode = 1;
		return 1;
	}
	
	String command = "02532301380348"; //command to switch
	final int cmdIdentifier = 17;

	TaskManager.TaskStartRet ret = sendCommand_helper(command, cmdIdentifier, respData);
    
	// The value from returnACK is both stored in respData.statusCode and returned, so callers may
	// read either one.
	int st = returnACK(ret, respData);
	respData.statusCode = st;
	return st;
}


/**
 * device_switchToHidMode
 * Switches the SecureMag keyboard device to HID mode.
 * 
 * @param respData				Returns the status of HID mode switch request. 
 * @return int					Returns status of the request with values of error codes. 
 */
public int device_switchToHidMode(ResDataStruct respData)
{
	if(respData == null)
	{
		return 27392;
	}
	else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
	{
		respData.statusCode = 20;
		return 20;
	}
	else if(!device_isConnected())
	{
		respData.statusCode = 1;
		return 1;
	}
	
	String command = "02532301300340"; //command to switch
	final int cmdIdentifier = 16;

    TaskManager.TaskStartRet ret = sendCommand_helper(command, cmdIdentifier, respData);
    
	int st = returnACK(ret, respData);
	respData.statusCode = st;
	return st;
}

/**
 * device_calibrateReader()
 * Calibrate the head. This function is only available for UniJack devices.
 * 
 * @param respData				This is the calibrating response data. 
 * @return int					Returns 0 indicates a success, int !0 indicates an error. 
 */
public int device_calibrateReader(ResDataStruct respData)
{
	if(respData == null)
	{
		return 27392;
	}
	else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
	{
		respData.statusCode = 20;
		return 20;
	}
	
	// The year is reduced to its last two digits and the week of the year is taken as is, each
	// written as two uppercase hex digits. For example, week 10 becomes "0A" and a year remainder
	// of 31 becomes "1F", giving "02537F02" + "1F" + "0A" + "03".
	byte year =  (byte) (Calendar.getInstance().get(Calendar.YEAR) % 100);
	byte week = (byte) Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
	// "& 0xff" turns the byte into a non-negative int so %02x prints exactly two digits; both
	// values fit in a byte (0 to 99, and 1 to 53).
	String yearStr = String.format(Locale.US, "%02x", year & 0xff).toUpperCase(Locale.US);
	String weekStr = String.format(Locale.US, "%02x", week & 0xff).toUpperCase(Locale.US); 
    
	String cmd = "02537F02" + yearStr + weekStr + "03";

	// Identifier 0 is passed, as in the non-SecureMag branches of the other setters.
	TaskManager.TaskStartRet ret = sendCommand_helper(cmd, 0, respData);

	int st = returnACK(ret, respData);
	respData.statusCode = st;
	return st;
}


/**
 * 
 * @param respData				This is the response data.
 * @param enable				true if enable, false if disable 
 * @return int					Returns 0 indicates a success, int !0 indicates an error. 
 */
public int device_enableErrorNotification(ResDataStruct respData, boolean enable)
{
	if(respData == null)
	{
		return 27392;
	}
	else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
	{
		respData.statusCode = 20;
		return 20;
	}
	else if(!device_isConnected())
	{
		respData.statusCode = 1;
		return 1;
	}

	TaskManager.TaskStartRet ret;

	// Five types pass the check. The two SecureMag types send the same strings as the others, but
	// with identifier 9 (enable) or 10 (disable) instead of 0.
	if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB){
		if (enable) {
			String command = "0253190134037E"; //command to enable Error notification
			final int cmdIdentifier = 9;
			ret = sendCommand_helper(command, cmdIdentifier, respData);
		} else {
			String command = "0253190130037A"; //command to disable Error notification
			final int cmdIdentifier = 10;
			ret = sendCommand_helper(command, cmdIdentifier, respData);
		}
	}
	else
	{
		if (enable) {
			String command = "0253190134037E"; //command to enable Error notification
			ret = sendCommand_helper(command, 0, respData);
		} else {
			String command = "0253190130037A"; //command to disable Error notification
			ret = sendCommand_helper(command, 0, respData);
		}
	}
	int st = returnACK(ret, respData);
	respData.statusCode = st;

	return st;
}


/**
 * Same check order and device list as device_enableErrorNotification; enable selects the "On"
 * string, otherwise the "Off" string.
 */
public int device_enableExpDate(ResDataStruct respData, boolean enable)
{
	if(respData == null)
	{
		return 27392;
	}
	else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
	{
		respData.statusCode = 20;
		return 20;
	}
	else if(!device_isConnected())
	{
		respData.statusCode = 1;
		return 1;
	}

	TaskManager.TaskStartRet ret;

	// As with error notification, only the SecureMag types tag the request, using identifier 11
	// for on and 12 for off.
	if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
		if (enable) {
			String command = "02535001310332"; //Expiration Date On
			ret = sendCommand_helper(command, 11, respData);
		} else {
			String command = "02535001300333"; //Expiration Date Off
			ret = sendCommand_helper(command, 12, respData);
		}
	}
	else
	{
		if (enable) {
			String command = "02535001310332"; //Expiration Date On
			ret = sendCommand_helper(command, 0, respData);
		} else {
			String command = "02535001300333"; //Expiration Date Off
			ret = sendCommand_helper(command, 0, respData);
		}
	}

	int st = returnACK(ret, respData);
	respData.statusCode = st;

	return st;
}


/**
 * 
 * @param respData				This is the response data.
 * @param enable				true if enable enhanced mode, false if disable enhanced mode 
 * @return int					Returns 0 indicates a success, int !0 indicates an error. 
 */
public int device_setEnhancedMode(ResDataStruct respData, boolean enable)
{
	if(respData == null)
	{
		return 27392;
	}
	else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
	{
		respData.statusCode = 20;
		return 20;
	}
	else if(!device_isConnected())
	{
		respData.statusCode = 1;
		return 1;
	}
	TaskManager.TaskStartRet ret;
	
	if(enable)
	{
		String command = "025385013103E7"; //command to enable Enhanced mode
		final int cmdIdentifier = 19;
		ret = sendCommand_helper(command, cmdIdentifier, respData);
	}
	else
	{
		String command = "025385013003E6"; //command to disable Enhanced mode
		final int cmdIdentifier = 20;
		ret = sendCommand_helper(command, cmdIdentifier, respData);
	}

	int st = returnACK(ret, respData);
	respData.statusCode = st;
	return st;
}


public int device_enableForceEncryption(ResDataStruct respData, boolean enable)
{
	if(respData == null)
	{
		return 27392;
	}
	else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
			&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
	{
		respData.statusCode = 20;
		return 20;
	}
	else if(!device_isConnected())
	{
		respData.statusCode = 1;
		return 1;
	}
	TaskManager.TaskStartRet ret;

	if (enable) {
		String command = "025384013303E4"; //command to enable forced encryption
		ret = sendCommand_helper(command, 0, respData);
	} else {
		String command = "025384013003E7"; //command to disable forced encryption
		ret = sendCommand_helper(command, 0, respData);
	}


	int st = returnACK(ret, respData);
	respData.statusCode = st;

	return st;
}


/**
 * Augusta only. This method builds its own ResDataStruct, so the caller receives just the returned
 * code. The check order is busy (29696), not connected (1), wrong type (20), then bad mac (27392).
 */
@SuppressLint("SimpleDateFormat") public int device_setDateTime(byte[] mac)
{
	if (readyForNextCommand == false || readyForCardSwipe == false)
	{
		return 29696;
	}
	else if(!device_isConnected())
	{
		return 1;
	}
	else if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
	{
		return 20;
	}

	// A mac is optional, but when given it must be exactly 30 bytes; null skips this test and
	// selects the shorter command below.
	if (mac != null) {
		if (mac.length != 30) {
			return 27392;
		}
	}

	isCommandRunning = true;

	waitForNotification();

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	Date date = new Date();
	// The 14-character yyyyMMddHHmmss string loses its first two characters in the next step,
	// which keeps the twelve characters yyMMddHHmmss at indices 2 to 13.
	String dateStr = dateFormat.format(date);
	
	// yyMMddHHmmss
	String sDateTime = dateStr.substring(2, 14);

	ResDataStruct respData = new ResDataStruct();
	String command = "";

	TaskManager.TaskStartRet ret;

	// With a mac, its 30 bytes become 60 hex characters appended after the time. Without one, a
	// single "00" is appended and the prefix differs.
	if (mac != null) {
		command = "785301502606" + sDateTime + Common.bytesToHex(mac);
		ret = sendCommand_helper(command, 0, respData);
	} else {
		command = "785301500806" + sDateTime + "00";
		ret = sendCommand_helper(command, 0, respData);
	}

	// The flag drops before returnACK runs, so it covers only the send.
	isCommandRunning = false;

	int st = returnACK(ret, respData);
	return st;
}

/**
 * dateTime must hold at least 6 bytes: bytes 0 to 2 go under tag 9A and bytes 3 to 5 under tag
 * 9F21, and any extra bytes are ignored by the TLV path.
 */
public int device_setRTCDateTime(byte[] dateTime)
{
	if (readyForNextCommand == false || readyForCardSwipe == false)
	{
		return 29696;
	}
	else if(!device_isConnected())
	{
		return 1;
	}
	else if(!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
	))
	{
		return 20;
	}
	else if (dateTime == null || dateTime.length < 6 ) {
		return 27392;
	}

	isCommandRunning = true;

	waitForNotification();

	TaskManager.TaskStartRet ret;
	ResDataStruct respData = new ResDataStruct();

	// Each tag is followed by a length of 3 and its three bytes, 11 bytes in all.
	byte[] data = {(byte) 0x9A,(byte) 0x03, //Tag 9A
					dateTime[0],dateTime[1],dateTime[2],
			(byte) 0x9F,(byte) 0x21, (byte) 0x03, //Tag 9F21
					dateTime[3],dateTime[4],dateTime[5]};

    int loopNum = 0;
	int rt = 9;
	int cmd = 0;

	// VP2000 and the two NEO2 types receive the caller's dateTime array as the payload, with
	// command bytes 0x25 and 0x05, instead of the TLV block.
	if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
		do
		{
			ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x25, (byte) 0x05, dateTime)), 0, respData);
			++loopNum;
			// Byte 10 of the response is read as the echoed command and byte 11 as the result, but
			// only when there are at least 12 bytes. A shorter or null response keeps the previous
			// values (initially rt 9 and cmd 0), which count as not done.
			int len = (respData.resData == null ? 0 : respData.resData.length);
			if (len > 11)
			{
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
			// Worked case: with maxLoopNum 3 and a first reply whose byte 11 is 1, loopNum is 1 <
			// 3, so the thread sleeps 100 ms and resends. The loop ends on a reply with command
			// 0x25 and result 0, or after the third send. An interrupted sleep is swallowed and
			// the next attempt follows at once.
			if (loopNum< maxLoopNum && (rt != 0 || cmd != 0x25))
			{
				try
				{
					Thread.sleep(100);
				}

				catch(InterruptedException e)
				{
				}
			}
		} while (!(loopNum >= maxLoopNum || (rt == 0 && cmd == 0x25)));
	}
	else
	{
		do
		{
			ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x00, data)), 0, respData);
			++loopNum;
			int len = (respData.resData == null ? 0 : respData.resData.length);
			if (len > 11)
			{
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
			// Same retry rule for the TLV request, which expects the echoed command 0x04.
			if (loopNum < maxLoopNum && (rt != 0 || cmd != 0x04))
			{
				try
				{
					Thread.sleep(100);
				}

				catch(InterruptedException e)
				{
				}
			}
		} while (!(loopNum >= maxLoopNum || (rt == 0 && cmd == 0x04)));
	}

	// ret holds the last attempt's task result, so returnACK judges only the final send.
	isCommandRunning = false;

	int st = returnACK(ret, respData);
	return st;
}

/**
 * Fills the caller's dateTime with the date in bytes 0 to 2 and the time in bytes 3 to 5. It uses
 * the same device list, check order and argument length rule as device_setRTCDateTime.
 */
public int device_getRTCDateTime( byte[] dateTime)
{

	if (readyForNextCommand == false || readyForCardSwipe == false)
	{
		return 29696;
	}
	else if(!device_isConnected())
	{
		return 1;
	}
	else if(!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
	))
	{
		return 20;
	}
	else if (dateTime == null || dateTime.length < 6) {
		return 27392;
	}

	isCommandRunning = true;

	waitForNotification();

	TaskManager.TaskStartRet ret;
	ResDataStruct respData = new ResDataStruct();

	// The read request carries an empty payload.
	byte[] data = new byte[]{};

	int loopNum = 0;
	int rt = 9;
	int cmd = 0;
	int st = 9;
	
	if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
	{
		do
		{
			ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x25, (byte) 0x06, data)), 0, respData);
			++loopNum;
			int len = (respData.resData == null ? 0 : respData.resData.length);
			if (len > 11)
			{
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
			if (loopNum < maxLoopNum && (rt != 0 || cmd != 0x25))
			{
				try
				{
					Thread.sleep(100);
				}

				catch(InterruptedException e)
				{
				}
			}
		} while (!(loopNum >= maxLoopNum || (rt == 0 && cmd == 0x25)));

		isCommandRunning = false;

		st = returnACK(ret, respData);
		// the six date/time bytes follow the response header
		if (st == 0 && respData.resData != null && respData.resData.length > 19) {
			// Bytes 14 to 19 are copied, which is why more than 19 bytes are required.
			System.arraycopy(respData.resData, 14, dateTime, 0, 6);
		}
	}
	else {

		do
		{
			ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x02, data)), 0, respData);
			++loopNum;
			int len = (respData.resData == null ? 0 : respData.resData.length);
			if (len > 11)
			{
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
			if (loopNum < maxLoopNum && (rt != 0 || cmd != 0x03))
			{
				try
				{
					Thread.sleep(100);
				}

				catch(InterruptedException e)
				{
				}
			}
		} while (!(loopNum >= maxLoopNum || (rt == 0 && cmd == 0x03)));

		isCommandRunning = false;

		st = returnACK(ret, respData);
		if (st == 0 && respData.resData != null && respData.resData.length > 13) {
			// The two bytes after the result hold a big-endian payload length: bytes 0x00 and 0x0C
			// give 0*256 + 12 = 12. If this exceeds the bytes left after the 14-byte header, st
			// becomes 10.
			int tagDataLen = (respData.resData[12] &0xff) * 256 + (respData.resData[13] &0xff);
			if (tagDataLen > respData.resData.length - 14) {
				st = 10;
			} else {
				byte[] tagData = new byte[tagDataLen];
				System.arraycopy(respData.resData, 14, tagData, 0, tagDataLen);

				// The "tags" map from processTLV is keyed by tag name in hex. Tags 9A and 9F21
				// must each hold at least three bytes, otherwise st becomes 10 and dateTime is not
				// written.
				Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tagData);
				Map<String, byte[]> Tags = TLVDict.get("tags");
				byte[] date = Tags.get("9A");
				byte[] time = Tags.get("9F21");
				if (date != null && date.length >= 3 && time != null && time.length >= 3) {
					System.arraycopy(date, 0, dateTime, 0, 3);
					System.arraycopy(time, 0, dateTime, 3, 3);
				} else {
					st = 10;
				}
			}
		}
	}
	return st;
}

/**
 * Only readyForNextCommand and the connection are checked; any device type is accepted, and 0 is
 * returned once the send completes.
 */
@SuppressLint("SimpleDateFormat") public int device_wakeup()
{
	if (readyForNextCommand == false)
	{
		return 29696;
	}
	else if(!device_isConnected())
	{
		return 1;
	}

	isCommandRunning = true;

	waitForNotification();

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	Date date = new Date();
	dateFormat.format(date).substring(2, 14);

	ResDataStruct respData = new ResDataStruct();

	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
		sendCommand_helper(null, 0, respData);
	} else {
		sendCommand_helper(null, 0, respData);
	}

	isCommandRunning = false;

	return 0;
}

/**
 * The device type is checked before the connection here, so an unsupported type returns 20 even
 * when disconnected. Then index must be 1 to 6, merchantID non-empty, and merchantURL null or at
 * most 64 characters, or 27392 is returned.
 */
public int device_setMerchantRecord(int index, boolean enabled, String merchantID, String merchantURL)
{
	if(readyForNextCommand == false || readyForCardSwipe == false)
	{
		return 29696;
	}
	
	if(!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
			|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
	))
	{
		return 20;
	}
	
	if(!device_isConnected())
	{
		return 1;
	}

	if(index < 1 || index > 6)
	{
		return 27392;
	}
	else if(merchantID == null || merchantID.length() == 0)
	{
		return 27392;
	}
	else if(!(merchantURL == null || merchantURL.length() <= 64))
	{
		return 27392;
	}

	isCommandRunning = true;

	waitForNotification();

	ResDataStruct respData = new ResDataStruct();
	TaskManager.TaskStartRet ret;

	// Byte 0 holds the index and byte 1 the flag; bytes 2 to 33 hold the 32-byte hash of
	// merchantID, byte 34 the URL length, and bytes 35 to 98 the URL. For a 10-character URL, byte
	// 34 is 10 and bytes 45 to 98 stay zero.
	byte[] data = new byte[99]; //index: 1, enable: 1, mid hash: 32, mURL: 1 + 64
	data[0] = (byte)index;
	data[1] = (byte) (enabled ? 1:0); //0 = disable, 1 = enable

	// getHash must return at least 32 bytes, or arraycopy throws IndexOutOfBoundsException.
	byte[] mid = Common.getHash(merchantID);
	System.arraycopy(mid, 0, data, 2, 32);
	
	// A null or empty URL leaves byte 34 and the whole URL area zero.
	if(merchantURL != null && merchantURL.length() > 0)
	{
		data[34] = (byte) merchantURL.length();
		byte[] murl = merchantURL.getBytes();
		System.arraycopy(murl, 0, data, 35, murl.length);
	}
	int loopNum = 0;
	int rt = 9;
	int cmd = 0;
	// Same retry rule as the clock methods, expecting command byte 0x04 with result 0.
	do
	{
		ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x11, data)), 0, respData);
		++loopNum;
		int len = (respData.resData==null?0:respData.resData.length);
		if (len>11)
		{
			cmd = respData.resData[10];
			rt =  respData.resData[11];
		}
		if (loopNum< maxLoopNum && (rt != 0 || cmd != 0x04))
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
			}
		}
	}
	while (!(loopNum >= maxLoopNum || (rt == 0 && cmd == 0x04)));
	int st = returnACK(ret, respData);

	// Here the flag is cleared after returnACK, unlike in the clock methods.
	isCommandRunning = false;

	// statusCode is set on the locally created respData, so only the returned value reaches the
	// caller.
	respData.statusCode = st;
	return st;
}

}
