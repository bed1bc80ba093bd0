package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Every command returns an int code, and 0 means success. The codes used here are 1 when not
 * connected, 20 when the connected device type does not support the command, 29696 when not ready,
 * 21 for a null reply, 3 for a single zero-byte reply and 27392 for a rejected argument.
 */
public class IDT_Device 
{
	/**
	 * Commands that check this flag return 29696 while it is false. The audio-jack settings
	 * command and the UniMag/UniJack/BTMag setting commands never check it.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * This is static, so it is shared by every instance. Commands set it before
	 * waitForNotification and clear it before returning the result.
	 */
	public static boolean isCommandRunning = false;
	
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	//control user interface
	/**
	 * <p>This command is used to control the UI buttons available on the Kiosk III, and Vendi.</p>
	 * 
	 * @param pascalArray UI control data sent with the command
	 * @return error code
	 */
	public int device_controlUserInterface(byte[] pascalArray)
	{
		if(!readyForNextCommand)
			return  29696;		//not ready for next command
		if (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI)
			return  20;
		if(!device_isConnected())
			return 1;
		
		isCommandRunning = true;
		waitForNotification();
		int cmd=0,rt=9; 
		ResDataStruct resp = new ResDataStruct();
		int loopNum=0;
		TaskStartRet r = null;
		// Sends up to three times, with loopNum running 1 to 3. It resends while the status byte
		// (index 11) is nonzero or the echoed command byte (index 10) is not 0x01. A reply of 12
		// bytes or fewer leaves rt at 9, which forces a resend.
		do{
		r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x01,(byte) 0x02,pascalArray)),0, resp);
		loopNum++;
		if(r == TaskStartRet.SUCCESS){
			if ( resp.resData == null)
			{
				isCommandRunning = false;
				return 21;
			}
			if ( (resp.resData.length == 1) && ( resp.resData[0] == 0 ))
			{
				isCommandRunning = false;
				return 3;
			}
			//Finished all checks
			rt = 9;
			int len = resp.resData.length;
			if(len>11){
				rt = resp.resData[11];
				cmd = resp.resData[10];
			}
		}
		}while(loopNum <=2 && (rt != 0 || cmd != 0x01));
		isCommandRunning = false;
		// The code comes from the last attempt only.
		return returnACK(r, resp);
	}
	public int config_getSerialNumber(StringBuilder serialNumber)
	{
		if(!readyForNextCommand)
			return  29696;		//not ready for next command
		if(!device_isConnected())
			return 1;
		String ver = new String();
		ResDataStruct resp = new ResDataStruct();
		int ec;
		TaskStartRet r = null;
		isCommandRunning = true;
		waitForNotification();
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//uniMag use
		{
			r = sendCommand_helper("02524E031D",0,resp);//0252 4E 03 1D
		}
		else if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB||connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III||connectedDevice == DEVICE_TYPE.DEVICE_VENDI||connectedDevice==DEVICE_TYPE.DEVICE_VP4880||connectedDevice==DEVICE_TYPE.DEVICE_UNIPAY_III_BT)
		{
			if(!device_isConnected())
				return 1;
			int cmd=0,rt=9; 
			byte[] data = new byte[0];
			int loopNum=0;
			TaskStartRet r1 = null;
			// Only UniPay III and UniPay I V wait here. Their USB and BT variants do not.
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();
			do{
			r1 =sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12,(byte) 0x01,data)),0, resp);
			loopNum++;
			if(r1 == TaskStartRet.SUCCESS){
				if ( resp.resData == null)
				{
					isCommandRunning = false;
					return 21;
				}
				if ( (resp.resData.length == 1) && ( resp.resData[0] == 0 ))
				{
					isCommandRunning = false;
					return 3;
				}
				//Finished all checks
				rt = 9;
				int len = resp.resData.length;
				byte[] buff = resp.resData;
				if(len>11){
					rt = resp.resData[11];
					cmd = resp.resData[10];
					// Status 0x0B is reported as 0x6200.
					if(rt == 0x0B){
						rt = 0x6200;
					}
					if(rt == 0&&cmd == 0x12){
						ver = new String();
						// The serial number is taken as a fixed 15 bytes starting at offset 14,
						// which is bytes 14 to 28 of the reply.
						byte [] slice = Arrays.copyOfRange(buff, 14, 14+15);
						ver = Common.byteToString(slice);
						serialNumber.append(ver);
					}
				}
			}
			}while(loopNum <=2 && rt == 0 &&  cmd != 0x12);
			isCommandRunning = false;
			return returnACK(r1, resp);
		}else{
			// Devices not listed above use this command, and their reply is parsed by the final
			// else below.
			r = sendCommand_helper("784602",0,resp);	
		}
		ec = returnACK(r,resp);
		if(ec == 0){
			ver = new String();
			byte[] buff = resp.resData;
			int len = resp.resData.length;
			byte [] slice;
			// Each framing keeps a different payload window. For example, a 20-byte UniMag reply
			// yields bytes 2 to 17, which is 16 bytes.
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK)//unimag new protocol pay load start at buff[2]
				slice = Arrays.copyOfRange(buff, 2, len-2);//0x02 r N 0x03 crc
			else if (connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)
				slice = Arrays.copyOfRange(buff, 5, len-2);//0x02 0x00 h w N t
			else
				slice = Arrays.copyOfRange(buff, 4, len-3);//0x78 0x65 48 N crc
			ver = Common.byteToString(slice);
			serialNumber.append(ver);
		}
		isCommandRunning = false;
		return ec;
	}
	public int config_getModelNumber(StringBuilder modNumber)
	{
		
		if(!readyForNextCommand)
			return  29696;		//not ready for next command
		if(!device_isConnected())
			return 1;
		if( (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY) && (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB) && (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA) && (connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II) )
			return 20;
		if(!device_isConnected())
			return 1;
		
		isCommandRunning = true;
		waitForNotification();		
		ResDataStruct resp = new ResDataStruct();
		TaskStartRet r = sendCommand_helper("784620",0,resp);	
		int ec = returnACK(r,resp);
		if(ec == 0){
			String ver = new String();
			byte[] buff = resp.resData;
			int len = resp.resData.length;
			// The payload window is the same as the generic serial-number case: offset 4, dropping
			// the last 3 bytes.
			byte [] slice = Arrays.copyOfRange(buff, 4, len-3);
			ver = Common.byteToString(slice);
			modNumber.append(ver);
		}
		isCommandRunning = false;
		return ec;
	}
	public int device_getKSN(ResDataStruct resKSN)
	{
		if(!readyForNextCommand)
			return  29696;		//not ready for next command
		if(!device_isConnected())
			return 1;
		ResDataStruct resp = new ResDataStruct();
		TaskStartRet r;
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//uniMag use
		{
			isCommandRunning = true;
			waitForNotification();	
			r = sendCommand_helper("0252510302",0,resp);//0252 51 03 02
		}
		else if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB||connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III||connectedDevice == DEVICE_TYPE.DEVICE_VENDI||connectedDevice==DEVICE_TYPE.DEVICE_VP4880||connectedDevice==DEVICE_TYPE.DEVICE_UNIPAY_III_BT)
		{
			// These device families are rejected before isCommandRunning is set, so no flag needs
			// clearing.
			return 20;
		}
		else if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY||connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB)
		{
			return 20;
		}
		else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA )
		{
			return 20;
		}
		else{//other devices
			isCommandRunning = true;
			waitForNotification();	
			r = sendCommand_helper("784651",0,resp);	
		}
		int ec = returnACK(r,resp);
		if(ec == 0){
			byte[] buff = resp.resData;
			int len = resp.resData.length;
			int startPos, respLen;
			// For example, a 14-byte UniMag reply gives a 10-byte KSN starting at index 2. A
			// generic reply of the same size gives 7 bytes starting at index 4.
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//unimag new protocol pay load start at buff[2]
			{
				startPos = 2;
				respLen = len-4;
			}
			else
			{
				startPos = 4;
				respLen = len-7;
			}
			resKSN.resData = new byte[respLen];
			System.arraycopy(buff, startPos, resKSN.resData, 0, respLen);
		}		
		isCommandRunning = false;
		return ec;
	}
	public int device_ReviewAudioJackSetting(ResDataStruct resData)
	{
		if(!device_isConnected())
			return 1;
		TaskStartRet r;
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK)//uniMag use
			r = sendCommand_helper("02521F034C",0,resData);
		else if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				||connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB||connectedDevice == DEVICE_TYPE.DEVICE_BTPAY||connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB
				||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG||connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II||connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA
				||connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III||connectedDevice == DEVICE_TYPE.DEVICE_VENDI||connectedDevice==DEVICE_TYPE.DEVICE_VP4880||connectedDevice==DEVICE_TYPE.DEVICE_UNIPAY_III_BT)
		{
			return 20;
		}else
			r = sendCommand_helper("7d5200",0,resData);
		int ec = returnACK(r, resData);
		if(ec == 0){
			byte[] buff = resData.resData;
			int len = resData.resData.length;
			int startPos, respLen;
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//unimag new protocol payload start at buff[2]
			{
				startPos = 2;
				respLen = len-4;
			}
			else
			{
				startPos = 4;
				respLen = len-7;
			}
			// The caller's resData.resData is replaced by the trimmed payload. buff still holds
			// the full reply for the copy below.
			resData.resData = new byte[respLen];
			System.arraycopy(buff, startPos, resData.resData, 0, respLen);			
		}
		return ec;
	}
	/**
	 * <p>This command is used to enable support for Triple DES
	 * transaction results on UniMag, UniJack and BTMag readers.</p>
	 * 
	 * @param resData response data
	 * @return error code
	 */
	public int device_enableTDES(ResDataStruct resData)
	{
		// These are fixed, complete frames, and the enable and disable variants differ only in
		// their value byte and final byte.
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//unimag new protocol
		{
			if(!device_isConnected())
				return 1;
			TaskStartRet r = sendCommand_helper("02534C0131032E",0,resData);
			return returnACK(r, resData);
		}else{
			return 20;
		}
	
	}
	/**
	 * <p>This command is used to enable support for AES transaction
	 * results on UniMag, UniJack and BTMag readers.</p>
	 * 
	 * @param resData response data
	 * @return error code
	 */
	public int device_enableAES(ResDataStruct resData)
	{
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//unimag new protocol
		{
			if(!device_isConnected())
				return 1;
			TaskStartRet r = sendCommand_helper("02534C0132032D",0,resData);	
			return returnACK(r, resData);
		}else{
			return 20;
		}
		
	}	
	/**
	 * <p>Perform audio levels calibration (only for UniJack)</p>
	 * 
	 * <p>The command carries the current year (two digits) and week of year, each as one byte.</p>
	 * 
	 * @param respData response data
	 * 
	 * @return error code
	 */
	public int device_calibrateReader(ResDataStruct respData){
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK){//unimag new protocol
		// Each value is one byte and is sent as two uppercase hex digits. A year whose last two
		// digits are 25 becomes "19", and week 7 becomes "07".
		byte rr = (byte)(Calendar.getInstance().get(Calendar.YEAR)%100);
		byte r = (byte)Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
		String y = String.format("%02x", rr&0xff).toUpperCase();
		String w = String.format("%02x",  r&0xff).toUpperCase();

		String command = "02" + "53" + "7F" + "02"+ y +w + "03" ;	
		TaskStartRet ret = sendCommand_helper(command, 0, respData);
		
		return returnACK(ret,respData);
		}else
			return 20;
	}
	/**
	 * <p>This command is used to enable or disable the notification of error
	 * result to the host when parsing a card.</p>
	 * 
	 * @param resData response data
	 * @param enable true to enable the notification, false to disable it
	 * @return error code
	 */
	public int device_enableErrorNotification(ResDataStruct resData, boolean enable)
	{
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//unimag new protocol
		{
			if(!device_isConnected())
				return 1;
			TaskStartRet r;
			if(enable){
				r = sendCommand_helper("0253190134037E",0,resData);
			}else{
				r = sendCommand_helper("0253190130037A",0,resData);		
			}
			return returnACK(r, resData);
		}else{
			return 20;
		}
	}
	/**
	 * <p>This command is used to enable or disable the capture of expiration
	 * date data.</p>
	 * 
	 * @param resData response data
	 * @param enable true to enable the capture, false to disable it
	 * @return error code
	 */
	public int device_enableExpDate(ResDataStruct resData, boolean enable)
	{
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//unimag new protocol
		{		
			if(!device_isConnected())
				return 1;
			TaskStartRet r;
			if(enable){
				r = sendCommand_helper("02535001310332",0,resData);
			}else{
				r = sendCommand_helper("02535001300333",0,resData);		
			}
			return returnACK(r, resData);
		}else{
			return 20;
		}
	}
	/**
	 * <p>This command is used to enable or disable the reader's ability to
	 * perform encryption on card track data.</p>
	 * 
	 * @param resData response data
	 * @param enable true to enable the encryption, false to disable it
	 * @return error code
	 */
	public int device_enableForceEncryption(ResDataStruct resData, boolean enable)
	{
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice == DEVICE_TYPE.DEVICE_BTMAG)//unimag new protocol
		{
			if(!device_isConnected())
				return 1;
			TaskStartRet r;
			if(enable){
				r = sendCommand_helper("025384013303E4",0,resData);
			}else{
				r = sendCommand_helper("025384013003E7",0,resData);		
			}
			return returnACK(r, resData);
		}else
			return 20;
	}

	/**
	 * <p>Sets the date and time of the reader (Augusta only).</p>
	 * 
	 * <p>The date and time are sent in the format <font color="FF00A36C">yyMMddHHmmss</font>.</p> 
	 * 
	 * @param MAC MAC bytes appended to the command
	 * @return error code
	 */
	public int device_setDateTime(byte[] MAC) {
		if (!readyForNextCommand)
			return 29696;
		if (!device_isConnected())
			return 1;
		if ((connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA)){
			return 20;
		}
		
		isCommandRunning = true;
		waitForNotification();	
		// The four-digit year is formatted first, and substring(2,14) then drops the century
		// digits. This turns the 14 characters into the 12-character yyMMddHHmmss form.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		
		String sDateTime = dateFormat.format(date);
		sDateTime = sDateTime.substring(2,14);
		ResDataStruct resp = new ResDataStruct();
		TaskStartRet r;
		// Only Augusta gets past the check above. The frame therefore carries the MAC as hex after
		// the 12 date-time digits.
		if(connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA )
		r = sendCommand_helper("7853"+"01"+"50"+"08"+"06"+sDateTime+"00", 0, resp);
		else
		r = sendCommand_helper("7853"+"01"+"50"+"26"+"06"+sDateTime+Common.bytesToHex(MAC), 0, resp);
		
		isCommandRunning = false;
		return returnACK(r, resp);	
	}
	public int device_setMerchantRecord(int index,boolean enable,String accessIdentifier,String defaultURL)
	{
		if(!readyForNextCommand)
			return  29696;		//not ready for next command
		if( (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_III) && (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_III_USB) && (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V) && 
			(connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) && (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III) && 
			(connectedDevice != DEVICE_TYPE.DEVICE_VENDI)&&(connectedDevice!=DEVICE_TYPE.DEVICE_VP4880)&&connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_III_BT)
			return 20;
		if(!device_isConnected())
			return 1;
		
		// Arguments are validated before isCommandRunning is set, so a rejection leaves no state
		// to reset.
		if(index<1||index>6)
		{	
			return 27392;
		}
		if(accessIdentifier==null||accessIdentifier.length()==0)
		{
			return 27392;
		}
		// The limit is in bytes of the platform default encoding, not in characters.
		if(defaultURL!=null&&defaultURL.getBytes().length>64)
		{
			return 27392;
		}
		isCommandRunning = true;
		waitForNotification();	
		ResDataStruct resp = new ResDataStruct();
		int rt = 9, ec = 9, cmd = 0;
		int loopNum=0;
		// Layout is index at 0, enable flag at 1, a 32-byte hash at 2 to 33, URL length at 34, and
		// the URL from 35. That gives 35 + 64 = 99 bytes at most. A null or empty URL leaves the
		// length byte and tail as zeros.
		byte data[] = new byte[99];
		data[0]=(byte)index;
		data[1]=(byte)(enable? 0x01:0x00);
		byte[] afterHash=Common.getHash(accessIdentifier);
		// Only the first 32 bytes of the hash are copied, so getHash must return at least 32
		// bytes.
		System.arraycopy(afterHash, 0,data, 2, 32);
		if(defaultURL!=null&&defaultURL.length()>0)
		{
			byte[] temp=defaultURL.getBytes();
			data[34]=(byte)temp.length;
			System.arraycopy(temp, 0,data, 35,temp.length);
		}
		TaskStartRet r;
		do	 {
			r =sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04,(byte) 0x11,data)),0, resp);
			loopNum++;
			if(r == TaskStartRet.SUCCESS && resp.resData == null)
			{
				isCommandRunning = false;
				return 21;
			}
			int len = resp.resData == null ? 0 : resp.resData.length;
			if(len>11){
				cmd = resp.resData[10];
				rt = resp.resData[11];
			}
		}while(loopNum <=2 && (rt != 0 || cmd != 0x04));
		ec = returnACK(r, resp);
		resp.statusCode = ec;
		isCommandRunning = false;
		return ec;
	}
	public int device_getMerchantRecord(int index,ResDataStruct merchantRecord)
	{
		if(!readyForNextCommand)
			return  29696;		//not ready for next command
		if( (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_III) && (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_III_USB) && (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V) && 
			(connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) && (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III) && 
			(connectedDevice != DEVICE_TYPE.DEVICE_VENDI)&&(connectedDevice!=DEVICE_TYPE.DEVICE_VP4880)&&connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_III_BT)
			return 20;
		if(!device_isConnected())
			return 1;
		
		isCommandRunning = true;
		waitForNotification();	
		// This aliases the caller's struct, so the reply and statusCode land directly in
		// merchantRecord.
		ResDataStruct resp = merchantRecord;
		int rt = 9, ec = 9, cmd = 0;
		int loopNum=0;
		byte data[] = new byte[1];
		data[0]=(byte)index;
		TaskStartRet r;
		do	 {
			r =sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03,(byte) 0x11,data)),0, resp);
			loopNum++;
			if(r == TaskStartRet.SUCCESS && resp.resData == null)
			{
				isCommandRunning = false;
				return 21;
			}
			int len = resp.resData == null ? 0 : resp.resData.length;
			if(len>11){
				cmd = resp.resData[10];
				rt = resp.resData[11];
			}
		}while(loopNum <=2 && (rt != 0 || cmd != 0x03));
		ec = returnACK(r, resp);
		resp.statusCode = ec;
		
		
		// This runs on the caller's struct after statusCode has been set.
		convertIDG(resp,0);
		
		isCommandRunning = false;
		return ec;
	}
}
