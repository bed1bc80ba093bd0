package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

//------------------------------------------------------------------------------
//
//                                IDT_Device class
//
//------------------------------------------------------------------------------

public class IDT_Device
{
	//--------------------------------------------------------------------------

	//------------
	// fields
	
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;
	private Map<String, byte[]> dataByKey = null;
	/**
	 * Shared by every instance. This is the number of attempts per retried command, and the
	 * default of 1 means a single try.
	 */
	public static int maxLoopNum = 1;
	/**
	 * These static flags are shared by all instances. A command is refused with 29696 unless both
	 * ready flags are true.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Static and shared. The default UniMag type fails every device check below, so those methods
	 * return 20 until this is changed.
	 */
	private static DEVICE_TYPE deviceType = DEVICE_TYPE.DEVICE_UNIMAG;

	//--------------------------------------------------------------------------

	//-------------------------
	// ctls_retrieveCAPKList
	
	public int ctls_retrieveCAPKList(ResDataStruct res_data)
	{
		int status;
		// Without a result struct, 27392 is returned and nothing is sent.
		if (res_data == null) {
			return 27392;
		}
		if (!(readyForNextCommand && readyForCardSwipe)) {
			res_data.statusCode = 29696;
			return 29696;
		}
		if ((deviceType != DEVICE_TYPE.DEVICE_KIOSK_III) && 
				(deviceType != DEVICE_TYPE.DEVICE_VENDI) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_USB) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_BT) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_BT_USB) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP2000) && 
				(deviceType != DEVICE_TYPE.DEVICE_NEO2_USB) && 
				(deviceType != DEVICE_TYPE.DEVICE_NEO2_BT) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP8800) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP8800_BT) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_COM)) {
			res_data.statusCode = 20;
			return 20;
		}
		if (!(device_isConnected())) {
			res_data.statusCode = 1;
			return 1;
		}
		
		// Set before waiting for idle. Every return after this point must clear it, including the
		// early 21 and 3 exits.
		isCommandRunning = true;
		waitForIdle();
		
		byte swa1 = 0;
		byte swa2 = 9;
		int i = 0;
		// This separate struct keeps the RID list apart from the caller's struct, which receives
		// only the built entries.
		ResDataStruct res_data_2 = new ResDataStruct();
		TaskStartRet str;
		
		// command 1: D0h 06h (D0h 26h 01h on VP8800), lists the RIDs
		do {
			// VP8800 uses D0 26 with data byte 1 here. The EMV list uses the same command with
			// data byte 2.
			if ((deviceType == DEVICE_TYPE.DEVICE_VP8800) || 
					(deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)) {
				byte[] cmd_data = new byte[1];
				cmd_data[0] = 1;
				String cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xD0, (byte)0x26, cmd_data));

				str = sendCommand(cmd_buffer, 0, res_data_2);
			}else {
				byte[] cmd_data = {};
				String cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xD0, (byte)0x06, cmd_data));

				str = sendCommand(cmd_buffer, 0, res_data_2);
			}
			
			i++;
			if (str == TaskStartRet.SUCCESS) {
				// A successful send with no data maps to 21, and a single zero byte maps to 3.
				if (res_data_2.resData == null) {
					isCommandRunning = false;
					res_data.statusCode = 21;
					return 21;
				}
				if ((res_data_2.resData.length == 1) && (res_data_2.resData[0] == 0)) {
					isCommandRunning = false;
					res_data.statusCode = 3;
					return 3;
				}
				swa2 = 9;
				// Status bytes sit at offsets 10 and 11. A reply of 11 bytes or fewer keeps swa2
				// at 9, which forces another try.
				if (res_data_2.resData.length > 11) {
					swa2 = res_data_2.resData[11];
					swa1 = res_data_2.resData[10];
					// EE F0 ends the retries at once, and the reply is kept for mapResponseCode.
					if ((swa1 == (byte)0xEE) && (swa2 == (byte)0xF0)) break;
					// Any non-zero second status byte becomes 9. The loop then retries until swa2
					// is 0 and swa1 echoes the command byte (D0 here).
					if (swa2 != 0) {
						swa2 = 9;
					}
				}
			}
			// This repeats the while test so the 100 ms sleep is skipped after the final try.
			if ((i >= maxLoopNum) || ((swa2 == 0) && (swa1 == (byte)0xD0)))
				break;
			try { Thread.sleep(100); } catch (InterruptedException ex) {}
		}
		while ((i < maxLoopNum) && ((swa2 != 0) || (swa1 != (byte)0xD0)));

		if ((status = mapResponseCode(str, res_data_2)) != 0) {
			res_data.statusCode = status;
			isCommandRunning = false;
			return status;
		}

		parseResponseData(res_data_2, 0);

		// the response holds 5-byte RIDs
		int ne = res_data_2.resData.length / 5;

		byte[] RID = new byte[5];
		ResDataStruct res_data_3 = new ResDataStruct();
		int m = 0;
		// The 2048 bytes hold at most 341 six-byte entries across all RIDs. More than that makes
		// the copy throw.
		byte[] res = new byte[2048];

		// If no RID is returned the loop is skipped. The method then returns 0 from the list
		// command and leaves res_data.resData unchanged.
		for (i = 0; i < ne; i++) {
			System.arraycopy(res_data_2.resData, 5 * i, RID, 0, 5);

			int tries = 0;
			do {
				str = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xD0, (byte)0x07, RID)), 0, res_data_3);

				tries++;
				if (str == TaskStartRet.SUCCESS) {
					if (res_data_3.resData == null) {
						isCommandRunning = false;
						res_data.statusCode = 21;
						return 21;
					}
					if ((res_data_3.resData.length == 1) && (res_data_3.resData[0] == 0)) {
						isCommandRunning = false;
						res_data.statusCode = 3;
						return 3;
					}
					swa2 = 9;
					if (res_data_3.resData.length > 11) {
						swa2 = res_data_3.resData[11];
						swa1 = res_data_3.resData[10];
						if ((swa1 == (byte)0xEE) && (swa2 == (byte)0xF0)) break;
						if (swa2 != 0) {
							swa2 = 9;
						}
					}
				}
			}
			while ((tries < maxLoopNum) && ((swa2 != 0) || (swa1 != (byte)0xD0)));

			status = mapResponseCode(str, res_data_3);
			parseResponseData(res_data_3, 0);
			res_data.statusCode = status;

			// The reply starts with the 5-byte RID, and each byte after it is one key index. Each
			// index becomes a 6-byte entry of RID plus index. For example, RID A0 00 00 00 03 with
			// indexes 01 and 02 gives 12 bytes.
			if ((status == 0) &&
					(res_data_3.resData.length > 5)) {
				System.arraycopy(res_data_3.resData, 0, RID, 0, 5); // RID
				for (int j = 0; j < res_data_3.resData.length - 5; j++) {
					System.arraycopy(RID, 0, res, m, 5);
					m += 5;
					System.arraycopy(res_data_3.resData, j + 5, res, m, 1); // CAI
					m++;
				}
				// This is rebuilt after every RID from the running total m. After the last RID it
				// holds the entries of all RIDs.
				res_data.resData = new byte[m];
				System.arraycopy(res, 0, res_data.resData, 0, m);
			}else {
				// A non-zero status, or a reply with no index after the RID, ends the walk here.
				// The caller gets only this reply, and entries collected from earlier RIDs are not
				// returned.
				res_data.resData = new byte[res_data_3.resData.length];
				System.arraycopy(res_data_3.resData, 0, res_data.resData, 0, res_data_3.resData.length);
				isCommandRunning = false;
				res_data.statusCode = status;
				return status;
			}
		}
		isCommandRunning = false;
		res_data.statusCode = status;
		return status;
	}
	
	//--------------------------------------------------------------------------

	//-----------------------
	// emv_retrieveCAPKList

	public int emv_retrieveCAPKList(ResDataStruct res_data)
	{
		int status;
		if (res_data == null) {
			return 27392;
		}
		if (!(readyForNextCommand && readyForCardSwipe)) {
			res_data.statusCode = 29696;
			return 29696;
		}
		// Non-EMV readers and UniPay are rejected, except Kiosk III and Vendi. This return does
		// not set res_data.statusCode.
		if ((!(supportsEmv()) || 
				(deviceType == DEVICE_TYPE.DEVICE_UNIPAY) || (deviceType == DEVICE_TYPE.DEVICE_UNIPAY_USB)) && 
				(deviceType != DEVICE_TYPE.DEVICE_KIOSK_III) && 
				(deviceType != DEVICE_TYPE.DEVICE_VENDI)) {
			return 20;
		}
		if (!(device_isConnected())) {
			res_data.statusCode = 1;
			return 1;
		}

		TaskStartRet str;
		isCommandRunning = true;
		waitForIdle();

		byte swa1 = 0;
		byte swa2 = 9;
		String cmd_buffer;
		
		int i = 0;
		if ((deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V) || 
				(deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_BT) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_NEO2_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_NEO2_BT) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP8800) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP8800_BT) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_COM)) {
			
			if ((deviceType == DEVICE_TYPE.DEVICE_VP8800) || 
					(deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)) {
				do
				{
					byte[] cmd_data = new byte[1];
					cmd_data[0] = 2;
					cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xD0, (byte)0x26, cmd_data));
					
					// The caller's struct is used directly, so its resData is replaced by each
					// reply.
					str = sendCommand(cmd_buffer, 0, res_data);

					i++;
					if (str == TaskStartRet.SUCCESS) {
						if (res_data.resData == null) {
							isCommandRunning = false;
							res_data.statusCode = 21;
							return 21;
						}
						if ((res_data.resData.length == 1) && (res_data.resData[0] == 0)) {
							isCommandRunning = false;
							res_data.statusCode = 3;
							return 3;
						}
						swa2 = 9;
						if (res_data.resData.length > 11) {
							swa2 = res_data.resData[11];
							swa1 = res_data.resData[10];
							// EE F0 stops retrying. Otherwise the loop repeats until swa1 echoes
							// D0 with swa2 zero, with no sleep between tries.
							if ((swa1 == (byte)0xEE) && (swa2 == (byte)0xF0)) break;
							if (swa2 != 0) {
								swa2 = 9;
							}
						}
					}
				}
				while ((i < maxLoopNum) && ((swa2 != 0) || (swa1 != (byte)0xD0)));
			}else {
				do
				{
					byte[] cmd_data = {};
					cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x0B, cmd_data));

					str = sendCommand(cmd_buffer, 0, res_data);

					i++;
					if (str == TaskStartRet.SUCCESS) {
						if (res_data.resData == null) {
							isCommandRunning = false;
							res_data.statusCode = 21;
							return 21;
						}
						if ((res_data.resData.length == 1) && (res_data.resData[0] == 0)) {
							isCommandRunning = false;
							res_data.statusCode = 3;
							return 3;
						}
						swa2 = 9;
						if (res_data.resData.length > 11) {
							swa2 = res_data.resData[11];
							swa1 = res_data.resData[10];
							if ((swa1 == (byte)0xEE) && (swa2 == (byte)0xF0)) break;
							if (swa2 != 0) {
								swa2 = 9;
							}
						}
					}
					// Success here means swa1 echoes 60 with swa2 zero.
					if ((i >= maxLoopNum) || ((swa2 == 0) && (swa1 == (byte)0x60)))
						break;
					try { Thread.sleep(100); } catch (InterruptedException ex) {}
				}
				while ((i < maxLoopNum) && ((swa2 != 0) || (swa1 != (byte)0x60)));
			}
		}else if ((deviceType == DEVICE_TYPE.DEVICE_MINISMART_II)  || 
				(deviceType == DEVICE_TYPE.DEVICE_AUGUSTA)) {
			// This branch sends a single raw command with no retry.
			cmd_buffer = "72460405";
			str = sendCommand(cmd_buffer, 0, res_data);
		}else {
			cmd_buffer = "72468404";
			str = sendCommand(cmd_buffer, 0, res_data);
		}

		status = mapResponseCode(str, res_data);
		parseResponseData(res_data, 0);

		isCommandRunning = false;
		res_data.statusCode = status;
		return status;
	}

	//--------------------------------------------------------------------------

	//----------------------
	// ctls_removeAllCAPK
	
	public int ctls_removeAllCAPK()
	{
		int status;
		if (!(readyForNextCommand && readyForCardSwipe)) {
			return 29696;
		}
		if ((deviceType != DEVICE_TYPE.DEVICE_KIOSK_III) && 
				(deviceType != DEVICE_TYPE.DEVICE_VENDI) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_USB) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_BT) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_BT_USB) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP2000) && 
				(deviceType != DEVICE_TYPE.DEVICE_NEO2_USB) && 
				(deviceType != DEVICE_TYPE.DEVICE_NEO2_BT) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP8800) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP8800_BT) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP3300_COM)) {
			return 20;
		}
		
		// This is created before the connection check but is only used for the status. Nothing is
		// returned to the caller except the code.
		ResDataStruct res_data = new ResDataStruct();
		if (!(device_isConnected())) {
			return 1;
		}
		
		isCommandRunning = true;
		waitForIdle();

		byte swa1 = 0;
		byte swa2 = 9;
		int i = 0;
		TaskStartRet str;
		do {
			// VP8800 uses D0 25 with data byte 1. The EMV removal sends data byte 2.
			if ((deviceType == DEVICE_TYPE.DEVICE_VP8800) || 
					(deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)) {
				byte[] cmd_data = new byte[1];
				cmd_data[0] = 1;
				String cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xD0, (byte)0x25, cmd_data));

				str = sendCommand(cmd_buffer, 0, res_data);
			}else {
				byte[] cmd_data = {};
				String cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xD0, (byte)0x05, cmd_data));

				str = sendCommand(cmd_buffer, 0, res_data);
			}
				
				
			i++;
			if (str == TaskStartRet.SUCCESS) {
				if (res_data.resData == null) {
					isCommandRunning = false;
					return 21;
				}
				if ((res_data.resData.length == 1) && (res_data.resData[0] == 0)) {
					isCommandRunning = false;
					return 3;
				}
				
				swa2 = 9;
				if (res_data.resData.length > 11) {
					swa2 = res_data.resData[11];
					swa1 = res_data.resData[10];
					if ((swa1 == (byte)0xEE) && (swa2 == (byte)0xF0)) break;
					if (swa2 != 0) {
						swa2 = 9;
					}
				}
			}
			if ((i >= maxLoopNum) || ((swa2 == 0) && (swa1 == (byte)0xD0)))
				break;
			try { Thread.sleep(100); } catch (InterruptedException ex) {}
		}
		while ((i < maxLoopNum) && ((swa2 != 0) || (swa1 != (byte)0xD0)));

		status = mapResponseCode(str, res_data);
		isCommandRunning = false;
		res_data.statusCode = status;
		return status;
	}
	
	//-------------------------
	// emv_removeAllCAPK
	
	public int emv_removeAllCAPK()
	{
		int status;
		if (!(readyForNextCommand && readyForCardSwipe)) {
			return 29696;
		}
		// Only these devices support EMV key removal. All others get 20.
		if ((deviceType != DEVICE_TYPE.DEVICE_MINISMART_II) && (deviceType != DEVICE_TYPE.DEVICE_AUGUSTA) && 
				(deviceType != DEVICE_TYPE.DEVICE_KIOSK_III) && 
				(deviceType != DEVICE_TYPE.DEVICE_VENDI) && 
				(deviceType != DEVICE_TYPE.DEVICE_VP8800)  && 
				(deviceType != DEVICE_TYPE.DEVICE_VP8800_BT))
		{
			return 20;
		}
		if (!(device_isConnected())) {
			return 1;
		}
		
		TaskStartRet str;
		ResDataStruct res_data = new ResDataStruct();
		isCommandRunning = true;
		waitForIdle();
		
		byte swa1 = 0;
		byte swa2 = 9;
		int i = 0;
		if ((deviceType == DEVICE_TYPE.DEVICE_VP8800) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			do {
				byte[] cmd_data = new byte[1];
				cmd_data[0] = 2;
				String cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xD0, (byte)0x25, cmd_data));

				str = sendCommand(cmd_buffer, 0, res_data);

				i++;
				if (str == TaskStartRet.SUCCESS) {
					if (res_data.resData == null) {
						isCommandRunning = false;
						res_data.statusCode = 21;
						return 21;
					}
					if ((res_data.resData.length == 1) && (res_data.resData[0] == 0)) {
						isCommandRunning = false;
						res_data.statusCode = 3;
						return 3;
					}
					swa2 = 9;
					if (res_data.resData.length > 11) {
						swa2 = res_data.resData[11];
						swa1 = res_data.resData[10];
						if ((swa1 == (byte)0xEE) && (swa2 == (byte)0xF0)) break;
						if (swa2 != 0) {
							swa2 = 9;
						}
					}
				}
			}
			while ((i < maxLoopNum) && ((swa2 != 0) || (swa1 != 13)));
		}else {
			// Non-VP8800 devices send this command once with no retry. Only the status reaches the
			// caller.
			status = mapResponseCode(sendCommand("72460404", 0, res_data), res_data);
			isCommandRunning = false;
			res_data.statusCode = status;
			return status;
		}
		
		status = mapResponseCode(str, res_data);
		// The parse mode is 2 here, while the list commands use 0.
		parseResponseData(res_data, 2);
		
		isCommandRunning = false;
		res_data.statusCode = status;
		return status;
	}
	
	//--------------------------------------------------------------------------

	//-----------------------
	// emv_retrieveCRL
	
	public int emv_retrieveCRL(ResDataStruct res_data)
	{
		int status;
		if (res_data == null) {
			return 27392;
		}
		if (!(readyForNextCommand && readyForCardSwipe)) {
			res_data.statusCode = 29696;
			return 29696;
		}
		// Non-EMV readers and UniPay are rejected with 20, and there is no Kiosk III or Vendi
		// exception.
		if ((!(supportsEmv())) || (
				(deviceType == DEVICE_TYPE.DEVICE_UNIPAY) || (deviceType == DEVICE_TYPE.DEVICE_UNIPAY_USB))) {
			res_data.statusCode = 20;
			return 20;
		}
		if (!(device_isConnected())) {
			res_data.statusCode = 1;
			return 1;
		}
		
		TaskStartRet str;
		isCommandRunning = true;
		waitForIdle();

		byte swa1 = 0;
		byte swa2 = 9;
		int i = 0;
		String cmd_buffer;
		if ((deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V) || 
				(deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_BT) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_NEO2_USB) || 
				(deviceType == DEVICE_TYPE.DEVICE_NEO2_BT) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP8800) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP8800_BT) || 
				(deviceType == DEVICE_TYPE.DEVICE_VP3300_COM)) {
			if ((deviceType == DEVICE_TYPE.DEVICE_VP8800) || 
					(deviceType == DEVICE_TYPE.DEVICE_VP8800_BT)) {
				do {
					// VP8800 reads the CRL with 84 07 and 4 data bytes. Success waits for swa1 to
					// echo 84.
					byte[] cmd_data = new byte[4];
					cmd_data[0] = 48;
					cmd_data[1] = 0;
					cmd_data[2] = 0;
					cmd_data[3] = 0;
					cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x07, cmd_data));

					str = sendCommand(cmd_buffer, 0, res_data);

					i++;
					if (str == TaskStartRet.SUCCESS) {
						if (res_data.resData == null) {
							isCommandRunning = false;
							res_data.statusCode = 21;
							return 21;
						}
						if ((res_data.resData.length == 1) && (res_data.resData[0] == 0)) {
							isCommandRunning = false;
							res_data.statusCode = 3;
							return 3;
						}
						swa2 = 9;
						if (res_data.resData.length > 11) {
							swa2 = res_data.resData[11];
							swa1 = res_data.resData[10];
							if ((swa1 == (byte)0xEE) && (swa2 == (byte)0xF0)) break;
							if (swa2 != 0) {
								swa2 = 9;
							}
						}
					}
				}
				while ((i < maxLoopNum) && ((swa2 != 0) || (swa1 != (byte)0x84)));
	
				// VP8800 returns here, so the 60 0C path below runs only for the other listed
				// devices.
				status = mapResponseCode(str, res_data);
				parseResponseData(res_data, 0);
	
				isCommandRunning = false;
				res_data.statusCode = status;
				return status;
			}
			byte[] cmd_data = {};
			do
			{
				cmd_buffer = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x0C, cmd_data));

				str = sendCommand(cmd_buffer, 0, res_data);

				i++;
				if (str == TaskStartRet.SUCCESS) {
					if (res_data.resData == null) {
						isCommandRunning = false;
						res_data.statusCode = 21;
						return 21;
					}
					if ((res_data.resData.length == 1) && (res_data.resData[0] == 0)) {
						isCommandRunning = false;
						res_data.statusCode = 3;
						return 3;
					}
					swa2 = 9;
					if (res_data.resData.length > 11) {
						swa2 = res_data.resData[11];
						swa1 = res_data.resData[10];
						if ((swa1 == (byte)0xEE) && (swa2 == (byte)0xF0)) break;
						if (swa2 != 0) {
							swa2 = 9;
						}
					}
				}
				if ((i >= maxLoopNum) || ((swa2 == 0) && (swa1 == (byte)0x60)))
					break;
				try { Thread.sleep(100); } catch (InterruptedException ex) {}
			}
			while ((i < maxLoopNum) && ((swa2 != 0) || (swa1 != (byte)0x60)));

			status = mapResponseCode(str, res_data);
			// The parse mode is 2 on this path and 0 on the others.
			parseResponseData(res_data, 2);

			isCommandRunning = false;
			res_data.statusCode = status;
			return status;
		}
		// These remaining devices get one raw command each with no retry.
		if ((deviceType == DEVICE_TYPE.DEVICE_MINISMART_II) || 
				(deviceType == DEVICE_TYPE.DEVICE_AUGUSTA)) {
			cmd_buffer = "72468501";
			str = sendCommand(cmd_buffer, 0, res_data);
		}else {
			cmd_buffer = "72468504";
			str = sendCommand(cmd_buffer, 0, res_data);
		}

		status = mapResponseCode(str, res_data);
		parseResponseData(res_data, 0);

		isCommandRunning = false;
		res_data.statusCode = status;
		return status;
	}
	
}


//------------------------------------------------------------------------------
//  IDT_Device.java
//------------------------------------------------------------------------------
