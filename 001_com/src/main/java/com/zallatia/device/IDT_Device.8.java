package com.zallatia.device;

import android.annotation.SuppressLint;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Sends configuration and clock commands to a card reader. Each method checks readiness, device
 * type, connection and arguments before sending, and returns a status code: 0 means success, 1 not
 * connected, 20 an unsupported device type, 27392 a bad argument, and 29696 a busy reader.
 */
public class IDT_Device
{
	private final TaskManager taskManager;
	private final CommManagerAudio audioCommManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;
	private BluetoothMessageHandler bluetoothMsgHandler = null;
	// Maximum number of times a command is sent while waiting for the expected response.
	public static int maxLoopNum = 1;
	// Commands are refused while this is false.
	public static boolean readyForNextCommand = true;
	// True while a command is in progress.
	public static boolean isCommandRunning = false;
	// Commands that need an idle reader are refused while this is false.
	public static boolean readyForCardSwipe = true;
	/**
	 * This is static, so every instance shares the device type, which defaults to UniMag.
	 */
	private static DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public int device_calibrateReader(ResDataStruct resDataStruct)
	{
		if (resDataStruct == null)
		{
			// No struct exists to carry a status, so only the return value reports the error.
			return 27392;
		}

		if (deviceType != DEVICE_TYPE.DEVICE_UNIJACK)
		{
			resDataStruct.statusCode=20;
			return 20;
		}
		// Only the last two digits of the year are sent, and each value becomes two uppercase hex
		// digits. For example, a two-digit year of 24 gives "18" and week 12 gives "0C".
		byte year = (byte)(Calendar.getInstance().get(Calendar.YEAR)%100);
		byte week = (byte)(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		String weekString = String.format(Locale.US,"%02x", 0xFF&week).toUpperCase(Locale.US);
		String yearString = String.format(Locale.US,"%02x", 0xFF&year).toUpperCase(Locale.US);
		String command = "02537F02"+yearString+weekString+"03";
		TaskManager.TaskStartRet ret = this.sendCommand(command, 0, resDataStruct);
		int retVal = mapResponseCode(ret,resDataStruct);
		resDataStruct.statusCode = retVal;

		return retVal;
	}

	/***
	 * enable/disable error notification
	 * value: true for enable, false for disable
	 */
	public int device_enableErrorNotification(ResDataStruct resDataStruct, boolean value)
	{
	    if (resDataStruct == null)
        {
            return  27392;
        }

		if(deviceType != DEVICE_TYPE.DEVICE_UNIMAG
				&& deviceType != DEVICE_TYPE.DEVICE_UNIJACK
				&& deviceType != DEVICE_TYPE.DEVICE_BTMAG
				&& deviceType != DEVICE_TYPE.DEVICE_SECUREMAG
				&& deviceType != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
		{
			resDataStruct.statusCode = 20;
			return 20;
		}

		if ( !device_isConnected() )
		{
			resDataStruct.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet ret;
		// SecureMag readers get a distinct second argument for each on/off command, while other
		// readers use 0.
		if(deviceType == DEVICE_TYPE.DEVICE_SECUREMAG || DEVICE_TYPE.DEVICE_SECUREMAG_KB == deviceType ) {
			// SecureMag
			if (value) {
				String command = "0253190134037E";
				ret = this.sendCommand(command, 9, resDataStruct);
			}
			else
			{
				String command = "0253190130037A";
				ret = this.sendCommand(command, 10, resDataStruct);
			}
		} else {
			if (value) {
				String command = "0253190134037E";
				ret = this.sendCommand(command, 0, resDataStruct);
			}
			else
			{
				String command = "0253190130037A";
				ret = this.sendCommand(command, 0, resDataStruct);
			}
		}
		int retVal = mapResponseCode(ret,resDataStruct);
		resDataStruct.statusCode = retVal;

		return retVal;
	}

	/***
	 * enable/disable expiration date
	 * value: true for enable, false for disable
	 */
	public int device_enableExpDate(ResDataStruct resDataStruct, boolean value)
	{
        if (resDataStruct == null)
        {
            return  27392;
        }
		if(deviceType != DEVICE_TYPE.DEVICE_UNIMAG
				&& deviceType != DEVICE_TYPE.DEVICE_UNIJACK
				&& deviceType != DEVICE_TYPE.DEVICE_BTMAG
                && deviceType != DEVICE_TYPE.DEVICE_SECUREMAG
                && deviceType != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
		{
			resDataStruct.statusCode = 20;
			return 20;
		}

		if ( !device_isConnected() )
		{
			resDataStruct.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet ret;
		if(deviceType == DEVICE_TYPE.DEVICE_SECUREMAG || DEVICE_TYPE.DEVICE_SECUREMAG_KB == deviceType ) {
			// SecureMag
			if (value) {
				String command = "02535001310332";

				ret = this.sendCommand(command, 11, resDataStruct);
			}
			else
			{
				String command = "02535001300333";
				ret = this.sendCommand(command, 12, resDataStruct);
			}
		} else {
			if (value) {
				String command = "02535001310332";
				ret = this.sendCommand(command, 0, resDataStruct);
			}
			else
			{
				String command = "02535001300333";
				ret = this.sendCommand(command, 0, resDataStruct);
			}
		}
		int retVal = mapResponseCode(ret,resDataStruct);
		resDataStruct.statusCode = retVal;

		return retVal;
	}

	/***
	 * Enables or disables enhanced mode on SecureMag readers.
	 * value: true for enable, false for disable
	 */

	public int device_setEnhancedMode(ResDataStruct resDataStruct, boolean value)
    {
        if (resDataStruct == null)
        {
            return  27392;
        }
            // Only SecureMag support this command
		if(deviceType != DEVICE_TYPE.DEVICE_SECUREMAG  && deviceType != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
		{
			resDataStruct.statusCode = 20;
			return 20;
		}
		if ( !device_isConnected() )
		{
			resDataStruct.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet ret;

		if (value) {
			String command = "025385013103E7";
			ret = this.sendCommand(command, 19, resDataStruct);
		}
		else
		{
			String command = "025385013003E6";
			ret = this.sendCommand(command, 20, resDataStruct);
		}

		int retVal = mapResponseCode(ret,resDataStruct);
		resDataStruct.statusCode = retVal;

		return retVal;
	}


	/***
	 * enable/disable forced encryption
	 * value: true for enable, false for disable
	 */
	public int device_enableForceEncryption(ResDataStruct resDataStruct, boolean value)
	{
		if (resDataStruct == null)
		{
			return  27392;
		}
		if(deviceType != DEVICE_TYPE.DEVICE_UNIMAG
				&& deviceType != DEVICE_TYPE.DEVICE_UNIJACK
				&& deviceType != DEVICE_TYPE.DEVICE_BTMAG)
		{
			resDataStruct.statusCode = 20;
			return 20;
		}

		if ( !device_isConnected() )
		{
			resDataStruct.statusCode = 1;
			return 1;
		}
		TaskManager.TaskStartRet ret;
		if (value) {
			String command = "025384013303E4";
			ret = this.sendCommand(command, 0, resDataStruct);
		}
		else
		{
			String command = "025384013003E7";
			ret = this.sendCommand(command, 0, resDataStruct);
		}

		int retVal = mapResponseCode(ret,resDataStruct);
		resDataStruct.statusCode = retVal;

		return retVal;
	}

	@SuppressLint("SimpleDateFormat")
	public int device_setDateTime(byte[] date)
	{
		// Refuses the command with 29696 while the reader is not ready for the next command or a
		// card swipe.
		if(readyForNextCommand == false || readyForCardSwipe == false)
		{
			return 29696;
		}

		if ( !device_isConnected() )
		{
			return 1;
		}

		if(deviceType != DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			return 20;
		}
		// date may be null; otherwise it must be exactly 30 bytes, which are appended as hex after
		// the time.
		if(date != null && date.length != 30) {
			return 27392;
		}

		// Marks a command in progress before waiting for idle, and is cleared only after the
		// response is mapped.
		isCommandRunning = true;
		waitForIdle();
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// Drops the first two year digits, leaving the 12 characters yyMMddHHmmss.
		String cur_time = sdf.format(d).substring(2,14);

		TaskManager.TaskStartRet ret;
		ResDataStruct resDataStruct = new ResDataStruct();

		if(deviceType != DEVICE_TYPE.DEVICE_AUGUSTA) {
			String cmd = "78530150" + "0806"+cur_time + "00";
			ret = this.sendCommand(cmd, 0, resDataStruct);
		} else {
			String cmd = "78530150" + "2606"+cur_time + Common.bytesToHex(date);
			ret = this.sendCommand(cmd, 0, resDataStruct);
		}

		isCommandRunning = false;
		return mapResponseCode(ret,resDataStruct);
	}
	public int device_setRTCDateTime(byte[] date)
	{
		if(readyForNextCommand == false || readyForCardSwipe == false)
		{
			return 29696;
		}

		if ( !device_isConnected() )
		{
			return 1;
		}

		// Accepted devices are VP2000, the VP3300 variants, UniPay I V, NEO2, VP8800 and
		// VP3300_COM. Any other type returns 20.
		if(deviceType != DEVICE_TYPE.DEVICE_VP2000 && (
				deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ 	&&
						deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ_USB))
		{
			if(deviceType != DEVICE_TYPE.DEVICE_VP3300_BT && (
					deviceType != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
							deviceType != DEVICE_TYPE.DEVICE_VP3300_USB) )
			{
				if (deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V
						&& deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
						deviceType != DEVICE_TYPE.DEVICE_NEO2_BT &&
						deviceType != DEVICE_TYPE.DEVICE_NEO2_USB )
				{
					if (deviceType != DEVICE_TYPE.DEVICE_VP8800
						&& deviceType != DEVICE_TYPE.DEVICE_VP8800_BT)
						{
							if(deviceType != DEVICE_TYPE.DEVICE_VP3300_COM)
								return 20;
						}
				}
			}
		}

		// At least 6 bytes are required: 3 date bytes followed by 3 time bytes.
		if(date == null || date.length < 6) {
		    return 27392;
        }

		isCommandRunning = true;
		waitForIdle();

		// "9A03 180612 9F21 030401010000"
		TaskManager.TaskStartRet ret;
		ResDataStruct resDataStruct = new ResDataStruct();

		// Builds two TLVs: tag 9A with length 3 from date[0..2], and tag 9F21 with length 3 from
		// date[3..5]. Only the first 6 bytes of date are used.
		byte[] data = {(byte)0x9A,0x03,date[0],date[1],date[2],(byte)0x9F,0x21,0x03,date[3],date[4],date[5]};
		int p1 = 0;
		// p2 starts at 0x09 so the "expected response" condition is false until a reply of more
		// than 11 bytes sets p1 and p2.
		int p2 = 0x09;
		int cntLoop = 0;
		// VP2000 and NEO2 readers take the raw date array with command 0x25/0x05. All others get
		// the TLV payload with command 0x04/0x00.
		if(deviceType != DEVICE_TYPE.DEVICE_VP2000 && deviceType != DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != DEVICE_TYPE.DEVICE_NEO2_USB) {
			do {
				ret = this.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x00, data)), 0, resDataStruct);


				// execute and get the response
				cntLoop++;
				int dataLen = (resDataStruct.resData == null ? 0 : resDataStruct.resData.length);
				if (dataLen > 11) {
					// Bytes 10 and 11 of the response are read into ints with sign extension, so
					// 0xEE arrives as -18. That is why the check compares against (byte)0xEE and
					// (byte)0xF0 rather than the plain int literals. An EE F0 reply stops
					// resending at once.
					p1 = resDataStruct.resData[10];
					p2 = resDataStruct.resData[11];
					if (p1 == (byte) 0xEE && p2 == (byte) 0xF0)
						break;
				}

				// wait before sending again if the expected response has not arrived
				if (cntLoop < maxLoopNum) {
					if (!(p2 == 0x00 && p1 == 0x04)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}

			} while (cntLoop < maxLoopNum && (!(p2 == 0x00 && p1 == 0x04)));
		}else{
			do {
				ret = this.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x25, (byte) 0x05, date)), 0, resDataStruct);

				// execute and get the response
				cntLoop++;
				int dataLen = (resDataStruct.resData == null ? 0 : resDataStruct.resData.length);
				if (dataLen > 11) {
					p1 = resDataStruct.resData[10];
					p2 = resDataStruct.resData[11];
					if (p1 == (byte) 0xEE && p2 == (byte) 0xF0)
						break;
				}

				// wait before sending again if the expected response has not arrived
				if (cntLoop < maxLoopNum) {
					if (!(p2 == 0x00 && p1 == 0x25)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}

			} while (cntLoop < maxLoopNum && (!(p2 == 0x00 && p1 == 0x25)));

		}

		isCommandRunning = false;
		return mapResponseCode(ret,resDataStruct);
	}
	public int device_getRTCDateTime(byte[] date)
	{
		if(readyForNextCommand == false || readyForCardSwipe == false)
		{
			return 29696;
		}

		if ( !device_isConnected() )
		{
			return 1;
		}

		if(deviceType != DEVICE_TYPE.DEVICE_VP2000 && (
				deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ 	&&
						deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ_USB))
		{
			if(deviceType != DEVICE_TYPE.DEVICE_VP3300_BT && (
					deviceType != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
							deviceType != DEVICE_TYPE.DEVICE_VP3300_USB) )
			{
				if (deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V  && deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
						deviceType != DEVICE_TYPE.DEVICE_NEO2_BT &&
						deviceType != DEVICE_TYPE.DEVICE_NEO2_USB )
				{
					if (deviceType != DEVICE_TYPE.DEVICE_VP8800
							&& deviceType != DEVICE_TYPE.DEVICE_VP8800_BT)
					{
						if(deviceType != DEVICE_TYPE.DEVICE_VP3300_COM)
							return 20;
					}
				}
			}
		}

		// The array must hold 6 bytes to receive 3 date bytes and 3 time bytes.
		if(date == null || date.length < 6) {
		    return 27392;
        }

		isCommandRunning = true;
		waitForIdle();

		TaskManager.TaskStartRet ret;
		ResDataStruct resDataStruct = new ResDataStruct();

		byte[] padding = new byte[]{};
		int p1 = 0;
		int p2 = 0x09;
		int cntLoop = 0;
		if(deviceType != DEVICE_TYPE.DEVICE_VP2000 && deviceType != DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != DEVICE_TYPE.DEVICE_NEO2_USB) {
			do {
				ret = this.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x02, padding)), 0, resDataStruct);

				// execute and get the response
				cntLoop++;
				int dataLen = (resDataStruct.resData == null ? 0 : resDataStruct.resData.length);
				if (dataLen > 11) {
					p1 = resDataStruct.resData[10];
					p2 = resDataStruct.resData[11];
					if (p1 == (byte) 0xEE && p2 == (byte) 0xF0)
						break;
				}

				// wait before sending again if the expected response has not arrived
				if (cntLoop < maxLoopNum) {
					if (!(p2 == 0x00 && p1 == 0x03)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}

			} while (cntLoop < maxLoopNum && (!(p2 == 0x00 && p1 == 0x03)));

			isCommandRunning = false;
			int retVal = mapResponseCode(ret,resDataStruct);
			// At least 14 bytes are needed to read the length field at bytes 12 and 13.
			if ( (retVal == 0) && (resDataStruct.resData != null && resDataStruct.resData.length > 13) ) {
				//parse TLV
				int dataSize = ((resDataStruct.resData[12] & 0xFF) << 8) + (resDataStruct.resData[13] & 0xFF);
				if (dataSize > resDataStruct.resData.length - 14) {
					retVal = 10;
				} else {
					byte[] dataInfo = new byte[dataSize];
					System.arraycopy(resDataStruct.resData, 14, dataInfo, 0, dataSize);
					Map<String, Object> tlvMap = Common.processTLV(dataInfo);
					Map<String, byte[]> dolList = (tlvMap == null) ? null : (Map<String, byte[]>)tlvMap.get("tags");
					byte[] dateBytes = (dolList == null) ? null : dolList.get("9A");//Date
					byte[] timeBytes = (dolList == null) ? null : dolList.get("9F21");//Time
					if( dateBytes == null || dateBytes.length < 3 || timeBytes == null || timeBytes.length < 3 )
					{
						retVal = 10;
					} else {
						// The first 3 bytes of date receive the 9A value and the next 3 the 9F21
						// value. date is left untouched on any failure.
						System.arraycopy(dateBytes, 0, date, 0, 3);
						System.arraycopy(timeBytes, 0, date, 3, 3);
					}
				}
			}
			return retVal;
		} else {
			do {
				ret = this.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x25, (byte) 0x06, padding)), 0, resDataStruct);

				// execute and get the response
				cntLoop++;
				int dataLen = (resDataStruct.resData == null ? 0 : resDataStruct.resData.length);
				if (dataLen > 11) {
					p1 = resDataStruct.resData[10];
					p2 = resDataStruct.resData[11];
					if (p1 == (byte) 0xEE && p2 == (byte) 0xF0)
						break;
				}

				// wait before sending again if the expected response has not arrived
				if (cntLoop < maxLoopNum) {
					if (!(p2 == 0x00 && p1 == 0x25)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}

			} while (cntLoop < maxLoopNum && (!(p2 == 0x00 && p1 == 0x25)));

			isCommandRunning = false;
			int retVal = mapResponseCode(ret,resDataStruct);
			// Bytes 14..19 hold the six date/time bytes, so the response must be longer than 19
			// bytes before copying.
			if ( (retVal == 0) && (resDataStruct.resData != null && resDataStruct.resData.length > 19) ) {
				System.arraycopy(resDataStruct.resData, 14, date, 0, 6);
			}
			return retVal;
		}
	}
	@SuppressLint("SimpleDateFormat")
	public int device_wakeup()
	{
		// Unlike the other commands, this one does not require readyForCardSwipe.
		if(readyForNextCommand == false)
		{
			return 29696;
		}

		if ( !device_isConnected() )
		{
			return 1;
		}


		isCommandRunning = true;
		waitForIdle();
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String cur_time = sdf.format(d).substring(2,14);

		ResDataStruct resDataStruct = new ResDataStruct();

		if(deviceType != DEVICE_TYPE.DEVICE_AUGUSTA) {
			this.sendCommand(null, 0, resDataStruct);
		} else {
			this.sendCommand(null, 0, resDataStruct);
		}

		isCommandRunning = false;
		// Always returns 0, whatever the command's outcome.
		return 0;
	}

	public int device_setMerchantRecord(int recordIndex,boolean recordState,String hashKey,String info )
	{
		if(readyForNextCommand == false || readyForCardSwipe == false)
		{
			return 29696;
		}

		// Besides the listed types, VP8800, VP8800_BT and VP3300_COM are also accepted. All others
		// return 20.
		if(deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ 	&&
				deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ_USB  &&
				deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V	&&
				deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				deviceType != DEVICE_TYPE.DEVICE_KIOSK_III &&
				deviceType != DEVICE_TYPE.DEVICE_PIP_READER &&
				deviceType != DEVICE_TYPE.DEVICE_VENDI &&
				deviceType != DEVICE_TYPE.DEVICE_VP3300_USB &&
				deviceType != DEVICE_TYPE.DEVICE_VP3300_BT &&
				deviceType != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
				deviceType != DEVICE_TYPE.DEVICE_NEO2_BT &&
				deviceType != DEVICE_TYPE.DEVICE_NEO2_USB){

			if(deviceType != DEVICE_TYPE.DEVICE_VP8800
					&& deviceType != DEVICE_TYPE.DEVICE_VP8800_BT)
			{
				if(deviceType != DEVICE_TYPE.DEVICE_VP3300_COM)
				return 20;
			}
		}

		if ( !device_isConnected() )
		{
			return 1;
		}
		// Only record indexes 1 through 6 are accepted.
		if( recordIndex <= 0 || recordIndex > 6 ) {
			return 27392;
        }
		if(hashKey == null || hashKey.length() == 0) {
			return 27392;
        }

		// info is limited to 64 characters so that it fits the 64 bytes after the length byte at
		// [34].
		if(info != null && info.length() > 64){
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();

		TaskManager.TaskStartRet ret;
		ResDataStruct resDataStruct = new ResDataStruct();

		// The payload is 99 bytes: [0] is the index (1..6), [1] the state flag, [2..33] a 32-byte
		// hash, [34] the info length, and [35..98] up to 64 info bytes, since 35 + 64 = 99. Unused
		// bytes stay zero.
		byte[] padding = new byte[99];
		padding[0] = (byte)recordIndex;

		if( recordState ) {
			padding[1] = 0x01;
		} else {
			padding[1] = 0x00;
		}
		byte[] hash = Common.getHash(hashKey);
		// Exactly 32 bytes of the hash are copied into bytes 2..33.
		System.arraycopy( hash, 0, padding, 2, 32 );

		if(info != null && info.length() > 0) {
			byte[] infoBytes = null;
			// The length byte holds the character count of info.
			padding[34] = (byte)info.length();
			infoBytes = info.getBytes();
			System.arraycopy(infoBytes, 0, padding, 35, infoBytes.length);
		}

		int p1 = 0;
		int p2 = 0x09;
		int cntLoop = 0;
		do {
			ret = this.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x11, padding)), 0, resDataStruct);


			// execute and get the response
			cntLoop++;
			int dataLen = (resDataStruct.resData == null ? 0 : resDataStruct.resData.length);
			if(dataLen > 11) {
				p1 = resDataStruct.resData[10];
				p2 = resDataStruct.resData[11];
				if(p1 == (byte)0xEE && p2 == (byte)0xF0)
					break;
			}

			// wait before sending again if the expected response has not arrived
			if(cntLoop < maxLoopNum)
			{
				if( !(p2 == 0x00 && p1 == 0x04) )
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		} while(cntLoop < maxLoopNum && ( (!(p2 == 0x00 && p1 == 0x04))  ));

		int retVal = mapResponseCode(ret,resDataStruct);
		isCommandRunning = false;
		resDataStruct.statusCode = retVal;
		return retVal;
	}

	public int device_getMerchantRecord(int recordIndex,ResDataStruct resDataStruct )
	{
	    if (resDataStruct == null)
        {
            return  27392;
        }
		if(readyForNextCommand == false || readyForCardSwipe == false)
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}

		if(deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ 	&&
				deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ_USB  &&
				deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V	&&
				deviceType != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				deviceType != DEVICE_TYPE.DEVICE_KIOSK_III &&
				deviceType != DEVICE_TYPE.DEVICE_PIP_READER &&
				deviceType != DEVICE_TYPE.DEVICE_VENDI &&
				deviceType != DEVICE_TYPE.DEVICE_VP3300_USB &&
				deviceType != DEVICE_TYPE.DEVICE_VP3300_BT &&
				deviceType != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
				deviceType != DEVICE_TYPE.DEVICE_NEO2_USB &&
				deviceType != DEVICE_TYPE.DEVICE_NEO2_BT){

			if(deviceType != DEVICE_TYPE.DEVICE_VP8800
					&& deviceType != DEVICE_TYPE.DEVICE_VP8800_BT)
			{
				if(deviceType != DEVICE_TYPE.DEVICE_VP3300_COM)
				{
					resDataStruct.statusCode = 20;
					return 20;
				}
			}
		}

		if ( !device_isConnected() )
		{
			resDataStruct.statusCode = 1;
			return 1;
		}
		if( recordIndex <= 0 || recordIndex > 6 ) {
			resDataStruct.statusCode = 27392;
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();

		TaskManager.TaskStartRet ret;

		// The request carries only the one-byte record index.
		byte[] padding = new byte[1];
		padding[0] = (byte)recordIndex;

		int p1 = 0;
		int p2 = 0x09;
		int cntLoop = 0;
		do {
			ret = this.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x11, padding)),
					0, resDataStruct);


			// execute and get the response
			cntLoop++;
			int dataLen = (resDataStruct.resData == null ? 0 : resDataStruct.resData.length);
			if(dataLen > 11) {
				p1 = resDataStruct.resData[10];
				p2 = resDataStruct.resData[11];
				if(p1 == (byte)0xEE && p2 == (byte)0xF0)
					break;
			}

			// wait before sending again if the expected response has not arrived
			if(cntLoop < maxLoopNum)
			{
				if( !(p2 == 0x00 && p1 == 0x03) )
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		} while(cntLoop < maxLoopNum && ( (!(p2 == 0x00 && p1 == 0x03))  ));

		// The response code is mapped before the response data is parsed. The statusCode is set
		// last, so it overrides any value written earlier.
		int retVal = mapResponseCode(ret,resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		resDataStruct.statusCode = retVal;
		return retVal;
	}

}
