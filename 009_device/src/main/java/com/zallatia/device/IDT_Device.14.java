/*
 * Sends configuration and status commands to a connected card reader and reduces each reply to an
 * integer result through returnACK. Every public method checks device_isConnected before sending,
 * and most also check that connectedDevice supports the command, returning a code early when not.
 * Commands are either fixed hex strings or frames built by Common from a command byte, a
 * sub-command byte and data, and all go through sendCommand_helper into a ResDataStruct. The
 * static isCommandRunning flag is set while all but one of the commands are exchanged and cleared
 * before returning. waitForNotification is called before sending in every method except
 * device_reviewAllSetting.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.List;

/**
 * Holds the state the command methods share: the USB transport used for follow-up reads, a
 * readiness flag checked by the two review-all methods, and the device type that decides which
 * commands are allowed and which variant is sent.
 */
public class IDT_Device {
	/**
	 * Read only in device_reviewAllSetting, to pull extra responses for some device types after
	 * the main reply.
	 */
	private IDTechUsbHid _usb = null;
	/**
	 * When false, msr_reviewAllSetting and device_reviewAllSetting return 29696 before any other
	 * check.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so every instance shares it; methods set it true before sending and false again
	 * before they return.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Starts as DEVICE_UNIMAG; methods compare it against device types to reject unsupported
	 * commands and to pick command variants or extra waits.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Sends command byte 0xF0 with sub-command 0x00 and idleSleepTime as data, retrying as below;
	 * idleSleepTime must be non-null, and an empty array returns 27392 before the running flag is
	 * touched.
	 */
	public int device_setPMCStatus(byte[] idleSleepTime, ResDataStruct respData)
	{
		if(!device_isConnected())
		{
			return 1;
		}
		int lengthOfData = idleSleepTime.length;
		if(lengthOfData<1)
		{
			return 27392;
		}
		TaskManager.TaskStartRet r;
		int resultLength = 0;
		// cte_0x60 holds byte 10 of the reply and ccte byte 11, which is forced to 0x09 whenever
		// it is not 0x00, so any nonzero status keeps the loop going.
		int cte_0x60 = 0x0000;
		int ccte_default = 0x09;
		int ccte = ccte_default;
		this.isCommandRunning = true;
		waitForNotification();
		// Only these two device types also pass through waitForVivo before the first send.
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
		{
			waitForVivo();
		}
		int num = 0;
		// up to three attempts, until status byte 0x00 and command byte 0x60 come back
		do{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x00, idleSleepTime)), 0, respData);
			num++;
			// If the send fails, ccte and cte_0x60 keep their earlier values, which cannot be the
			// stopping pair, so the loop retries while attempts remain.
			if(r == TaskManager.TaskStartRet.SUCCESS)
			{
				resultLength = 0;
				// A successful send with no reply data ends the method with 21; a reply of exactly
				// one 0x00 byte ends it with 3.
				if(respData.resData == null)
				{
					this.isCommandRunning = false;
					return 21;
				}
				if((respData.resData.length==1)&&(respData.resData[0]==0x00))
				{
					this.isCommandRunning = false;
					return 3;
				}
				// Reset on every successful attempt, so a reply of 11 bytes or fewer counts as not
				// done; cte_0x60 is not reset and may still hold an earlier value, but ccte alone
				// forces the retry.
				ccte = 0x09;
				resultLength = respData.resData.length;
				// Example: byte 10 of 0x60 and byte 11 of 0x00 stop the loop after one send; byte
				// 11 of 0x05 becomes 0x09 and triggers another send, up to the third.
				if(resultLength>11)
				{
					ccte = respData.resData[11];
					cte_0x60 = respData.resData[10];
					if(( ccte != 0x00 ) )
					{
						ccte = 0x09;
					}
				}
			}
		}while((num<=2)&&((ccte!=0x00)||(cte_0x60!=0x60)));
		// returnACK sees only the last attempt's send result and reply, even when all three
		// attempts fell short of the stopping pair.
		this.isCommandRunning = false;
		return returnACK(r, respData);
	}
	
	/**
	 * Same send-and-retry sequence as device_setPMCStatus, with sub-command 0x01 and no data.
	 */
	public int device_getPMCStatus(ResDataStruct respData)
	{
		if(!device_isConnected())
		{
			return 1;
		}
		TaskManager.TaskStartRet r;
		int resultLength = 0;
		int cte_0x60 = 0x0000;
		int ccte_default = 0x09;
		int ccte = ccte_default;
		this.isCommandRunning = true;
		waitForNotification();
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
		{
			waitForVivo();
		}
		int num = 0;
		// up to three attempts, until status byte 0x00 and command byte 0x60 come back
		do{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x01, new byte[0])), 0, respData);
			num++;
			if(r == TaskManager.TaskStartRet.SUCCESS)
			{
				resultLength = 0;
				if(respData.resData == null)
				{
					this.isCommandRunning = false;
					return 21;
				}
				if((respData.resData.length==1)&&(respData.resData[0]==0x00))
				{
					this.isCommandRunning = false;
					return 3;
				}
				ccte = 0x09;
				resultLength = respData.resData.length;
				if(resultLength>11)
				{
					ccte = respData.resData[11];
					cte_0x60 = respData.resData[10];
					if(( ccte != 0x00 ) )
					{
						ccte = 0x09;
					}
				}
			}
		}while((num<=2)&&((ccte!=0x00)||(cte_0x60!=0x60)));
		this.isCommandRunning = false;
		return returnACK(r, respData);
	}
	
	/**
	 * Same sequence with sub-command 0x0F and no data; the reply is checked the same way, waiting
	 * for status 0x00 with byte 0x60.
	 */
	public int device_shutOffPower(ResDataStruct respData)
	{
		if(!device_isConnected())
		{
			return 1;
		}
		TaskManager.TaskStartRet r;
		int resultLength = 0;
		int cte_0x60 = 0x0000;
		int ccte_default = 0x09;
		int ccte = ccte_default;
		this.isCommandRunning = true;
		waitForNotification();
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
		{
			waitForVivo();
		}
		int num = 0;
		// up to three attempts, until status byte 0x00 and command byte 0x60 come back
		do{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x0F, new byte[0])), 0, respData);
			num++;
			if(r == TaskManager.TaskStartRet.SUCCESS)
			{
				resultLength = 0;
				if(respData.resData == null)
				{
					this.isCommandRunning = false;
					return 21;
				}
				if((respData.resData.length==1)&&(respData.resData[0]==0x00))
				{
					this.isCommandRunning = false;
					return 3;
				}
				ccte = 0x09;
				resultLength = respData.resData.length;
				if(resultLength>11)
				{
					ccte = respData.resData[11];
					cte_0x60 = respData.resData[10];
					if(( ccte != 0x00 ) )
					{
						ccte = 0x09;
					}
				}
			}
		}while((num<=2)&&((ccte!=0x00)||(cte_0x60!=0x60)));
		this.isCommandRunning = false;
		return returnACK(r, respData);
	}
	
	/**
	 * Reads the reader's settings and copies the recognised ones into msrSetting; msrSetting is
	 * written only when returnACK gives 0, so its fields keep their previous values otherwise.
	 */
	public int msr_reviewAllSetting(MSRSettingStruct msrSetting)
	{
		if(!this.readyForNextCommand)
		{
            return 29696;
		}
		if(!device_isConnected())
		{
			return 1;
		}

		// The empty branches act as an allow list: these six device types go on, and any other
		// type returns 20.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{

		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{

		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY)
		{

		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
		{

		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
		{

		}
        else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            
        }
		else
		{
            return 20;
		}

		String command="";
		TaskManager.TaskStartRet r;
		ResDataStruct respData = new ResDataStruct();
		int resultLength = 0;
		this.isCommandRunning = true;
		waitForNotification();
		
		// BTMAG uses its own fixed request; the other five allowed types share another.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){

			command = "02521F034C";
			r = sendCommand_helper(command, 0, respData);
		}
		else{
			command = "735200";
			r = sendCommand_helper(command, 0, respData);
		}
		
		int ret = returnACK(r, respData);
		
		if(ret==0){
			byte[] buff = respData.resData;
			resultLength = respData.resData.length;
			// each setting is an ID byte followed, two bytes later, by its value
			int i=0;
			// Scanning starts at index 5 and runs while i is below length minus 3. Example: if
			// buff[5] is 0x49, prePANID takes buff[7], i becomes 7 and the loop increment moves it
			// to 8.
			for(i=5;i<resultLength-3;i++){
				// The checks run one after another on the same i, so after a match the later
				// checks test the byte at the advanced index within the same pass.
				if(buff[i]==0x49){
					msrSetting.prePANID = buff[i+2];
					i += 2;			
				}
				if(buff[i]==0x4A){
					msrSetting.postPANID = buff[i+2];
					i += 2;
				}
				if(buff[i]==0x4B){
					msrSetting.maskCharID = buff[i+2];
					i += 2;
				}
				if(buff[i]==0x4C){
					msrSetting.EncryptionType = buff[i+2];
					i += 2;
				}
				if(buff[i]==0x50){
					msrSetting.dispExpDateID = buff[i+2];
					i += 2;
				}
				if(buff[i]==0x7E){
					msrSetting.Security_LevelID = buff[i+2];
					i += 2;
				}
				// 0x84 and 0x86 are outside the signed byte range, so they are cast to byte to
				// compare equal to the buffer's negative values.
				if(buff[i]==(byte)0x84){
					msrSetting.EnOptionID = buff[i+2];
					i += 2;
				}
				
				if(buff[i]==(byte)0x86){
					msrSetting.MaskOptID = buff[i+2];
					i += 2;
				}
			}	

		}

		this.isCommandRunning = false;

		return ret;
	}

	/**
	 * Asks one of eight device types for its full configuration, collects any extra USB responses
	 * into the same buffer, and returns returnACK's result after convertIDG has been applied to
	 * respData.
	 */
	public int device_reviewAllSetting(ResDataStruct respData)
	{
		if(!this.readyForNextCommand)
		{
            return 29696;
		}
		// The device type is checked before the connection here, so an unsupported type returns 20
		// even when nothing is connected.
		if((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				&&( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				&&( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				&&( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&&( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				&&( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				&&( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880)
				&&( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)
				)
		{
            return 20;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		byte[] data = new byte[0];
		TaskManager.TaskStartRet r;
		int resultLength = 0;
		int cte_0x03 = 0x0000;
		int ccte_default = 0x09;
		int ccte = ccte_default;
		this.isCommandRunning = false;
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
		{
			waitForVivo();
		}
		int num = 0;
		// up to three attempts, until status byte 0x00 and command byte 0x03 come back
		do{
			// KIOSK_III and VENDI use sub-command 0x07 under command byte 0x03; the other allowed
			// types use 0x02.
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
			{
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x07, data)), 0, respData);
			}
			else
			{
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x02, data)), 0, respData);
			}
			num++;
			if(r == TaskManager.TaskStartRet.SUCCESS)
			{
				resultLength = 0;
				if(respData.resData == null)
				{
					this.isCommandRunning = false;
					return 21;
				}
				if((respData.resData.length==1)&&(respData.resData[0]==0x00))
				{
					this.isCommandRunning = false;
					return 3;
				}
				ccte = 0x09;
				resultLength = respData.resData.length;
				if(resultLength>11)
				{
					ccte = respData.resData[11];
					// The loop stops when this byte is 3 (0x0003&0xFF) and byte 11 is 0x00.
					cte_0x03 = respData.resData[10];
					
					if(( ccte != 0x00 ) )
					{
						ccte = 0x09;
					}
				}
			}
		}while((num<=2)&&((ccte!=0x00)||(cte_0x03!=(0x0003&0xFF))));
		// Only these five types read follow-up messages; UNIPAY_III, UNIPAY_I_V and UNIPAY_III_BT
		// keep the first reply alone.
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				||(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)	|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880)
				)
		{
			// append further USB responses until a single 0x00 byte arrives, remembering where each starts
			ResDataStruct resData = new ResDataStruct();
			int i=1;
			// Holds the start offsets of at most five appended responses.
			int[] responseIdxes = new int[5];
			// idx is the length of the combined data, which is also where the next appended
			// response begins.
			int idx = respData.resData.length;
			do{
				// Each read passes 1 and the current time to readMessage and fills resData, which
				// is reused across reads.
				_usb.readMessage(1, System.currentTimeMillis(), resData);
				if((resData.resData.length==1)&&(resData.resData[0]==0x00)){
					break;
				}
				else{
					// Example: a 20-byte first reply followed by 30- and 10-byte responses records
					// offsets 20 and 50 and grows the combined array to 60 bytes.
					responseIdxes[i-1] = idx;
					i++;
					idx = idx + resData.resData.length;
					// A new array of the combined length receives the old data followed by the new
					// response, so earlier bytes keep their offsets.
					byte[] temp = new byte[idx];
					System.arraycopy(respData.resData, 0, temp, 0, respData.resData.length);
					System.arraycopy(resData.resData, 0, temp, respData.resData.length, resData.resData.length);
					respData.resData = temp;
				}
				
			}while(true);	
			// respData.responseIdxes is set only when at least one response was appended, trimmed
			// to that count; i ends one past the count.
			if(i > 1){
				respData.responseIdxes = new int[i-1];
				int tempIdx=0;
				for(tempIdx=0; tempIdx<i-1; tempIdx++){
					respData.responseIdxes[tempIdx] = responseIdxes[tempIdx];
				}				
			}
		}
		// returnACK runs on the combined data before convertIDG is called with 0.
		int ret = returnACK(r, respData);
		convertIDG(respData, 0);
		this.isCommandRunning = false;
		return ret;
	}	
	
	/**
	 * BTMAG only; sends a fixed query and copies as many reply bytes as fit into secSetting, so a
	 * shorter array gets a truncated copy and a null one gets none.
	 */
	public int msr_reviewSecurityLevel(byte[] secSetting)
	{
		if(!device_isConnected())
		{
			return 1;
		}

		// Connection is checked first here, so a disconnected reader returns 1 whatever the device
		// type.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		
		String command = null;
		ResDataStruct respData = new ResDataStruct();
		
		this.isCommandRunning = true;
		waitForNotification();
		
		command = "02527E032D"; 	
		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		
		int ret = returnACK(r, respData); 
		if(ret==0 && secSetting != null){
			System.arraycopy(respData.resData, 0, secSetting, 0, Math.min(respData.resData.length, secSetting.length));
		}
		
		this.isCommandRunning = false;
        
		return ret;
	}

	/**
	 * Maps decodeMethod 1 through 5 to five fixed BTMAG commands; any other value sends the same
	 * command as 1. The type check comes before the connection check.
	 */
	public int msr_setDecodingMethod(int decodeMethod)
	{

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		if(!device_isConnected())
		{
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		this.isCommandRunning = true;
		waitForNotification();
		
		TaskManager.TaskStartRet r;
		switch(decodeMethod){
			case 1:	{
				String command = null;
				command = "02531D0131037F"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 2: {
				String command = null;
				command = "02531D0133037D"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 3: {
				String command = null;
				command = "02531D0132037C"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 4: {
				String command = null;
				command = "02531D0130037E"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 5: {
				String command = null;
				command = "02531D0134037A"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			default:{
				String command = null;
				command = "02531D0131037F"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
		}
		
		 this.isCommandRunning = false; 
		 
		 return returnACK(r, respData);
	}
	
	/**
	 * Sends one of two fixed BTMAG commands chosen by fixedKey; there is no retry, and the reply
	 * is judged only by returnACK.
	 */
	public int msr_setKeyManagement(boolean fixedKey)
	{
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected())
		{
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		this.isCommandRunning = true;
		waitForNotification();
		
		TaskManager.TaskStartRet r;
		if(fixedKey){
			String command = null;
			command = "0253580130033B"; 
			r = sendCommand_helper(command, 0, respData);
		}
		else{
			String command = null;
			command = "0253580131033A";
			r = sendCommand_helper(command, 0, respData);
			
		}
		
		this.isCommandRunning = false; 
		
		return returnACK(r, respData);
	}
	
	/**
	 * Track selections 1 through 10 each map to a fixed command; values outside that range send
	 * the command for 1.
	 */
	public int msr_selectMagneticTrack(int trackSelect)
	{

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		if(!device_isConnected())
		{
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		this.isCommandRunning = true;
		waitForNotification();
		
		TaskManager.TaskStartRet r;
		switch(trackSelect){
			case 1:	{
				String command = null;
				command = "02531301300370"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 2: {
				String command = null;
				command = "02531301310371"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 3: {
				String command = null;
				command = "02531301320372"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 4: {
				String command = null;
				command = "02531301330373"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 5: {
				String command = null;
				command = "02531301340374"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 6: {
				String command = null;
				command = "02531301350375"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 7: {
				String command = null;
				command = "02531301360376"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 8: {
				String command = null;
				command = "02531301370377"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 9: {
				String command = null;
				command = "02531301380378"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 10: {
				String command = null;
				command = "02531301390379"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			
			default:{
				String command = null;
				command = "02531301300370"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
		}	
		this.isCommandRunning = false; 
		
		return returnACK(r, respData);
	}

	/**
	 * Separator 1 and any unlisted value send the same fixed command, 2 sends another, and only 3
	 * uses data, which is ignored otherwise.
	 */
	public int msr_setTrackSeparator(int separator, String data)
	{

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		if(!device_isConnected())
		{
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		this.isCommandRunning = true;
		waitForNotification();
	
		TaskManager.TaskStartRet r;
		switch(separator){
			case 1:	{
				r = sendCommand_helper("025317010D0349", 0, respData);
				break;
			}
			case 2: {
				r = sendCommand_helper("02531701000344", 0, respData);
				break;
			}
			case 3: {//Custom: the given hex data is used as the track separator.
				// getSUM_And_LRC sees only the body, without the leading 02 and the 03 that
				// follow; its first entry is appended last. Example: data "2C" gives body
				// "5317012C" and the frame "02" + body + "03" + that entry.
				String commandPart = "531701"+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"531701"+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}	
			default:{
				r = sendCommand_helper("025317010D0349", 0, respData);
				break;
			}
		}
        
		this.isCommandRunning = false; 
		
		return returnACK(r, respData);
	}
	
	/**
	 * Same layout as msr_setTrackSeparator: 1 and unlisted values share one fixed command, 2 sends
	 * another, and 3 frames data with its own getSUM_And_LRC entry.
	 */
	public int msr_setTerminator(int terminator, String data)
	{

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		if(!device_isConnected())
		{
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		this.isCommandRunning = true;
		waitForNotification();
	
		TaskManager.TaskStartRet r;
		switch(terminator){
			case 1:	{
				r = sendCommand_helper("025321010D037F", 0, respData);
				break;
			}
			case 2: {
				r = sendCommand_helper("02532101000372", 0, respData);
				break;
			}
			case 3: {//Custom: the given hex data is used as the terminator.
				// Built the same way as the custom separator frame, with 532101 opening the body.
				String commandPart = "532101"+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"532101"+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}	
			default:{
				r = sendCommand_helper("025321010D037F", 0, respData);
				break;
			}
		}
        
		this.isCommandRunning = false; 
		
		return returnACK(r, respData);
	}
	
	/**
	 * Sets a prefix for track 1, 2 or 3 (any other selection acts as 1) from data, a hex string
	 * that must be non-null.
	 */
	public int msr_setTrackPrefix(int trackSelection, String data)
	{

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		if(!device_isConnected())
		{
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		
		// Each byte takes two hex characters, so the count is half the string length; an odd
		// trailing character is dropped and counts above 255 wrap when cast to byte. Example: data
		// "414243" gives 3, so the two length bytes are 3 and 4.
		int lengthOfData_int = (data.length()/2);
		byte[] lengthOfData = new byte[2];
		lengthOfData[0] = (byte)lengthOfData_int ;
		lengthOfData[1] = (byte) (lengthOfData[0]+1) ;
		String hexString = Common.bytesToHex(lengthOfData);
		
		
		this.isCommandRunning = true;
		waitForNotification();
	
		TaskManager.TaskStartRet r;
		switch(trackSelection){
			case 1:	{
				// The body passed to getSUM_And_LRC is the command bytes, the two length bytes and
				// data; the frame wraps it in 02 and 03 and appends the list's first entry.
				String commandPart = "5334"+hexString+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"5334"+hexString+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 2: {
				String commandPart = "5335"+hexString+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"5335"+hexString+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 3: {
				String commandPart = "5336"+hexString+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"5336"+hexString+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			default:{
				String commandPart = "5334"+hexString+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"5334"+hexString+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
		}	
		this.isCommandRunning = false; 
		
		return returnACK(r, respData);
	}
	
	/**
	 * Same framing as msr_setTrackPrefix, with 5337, 5338 and 5339 for tracks 1 to 3; the track 1
	 * branch reuses commandPart, giving the same string the other branches spell out.
	 */
	public int msr_setTrackSuffix(int trackSelection, String data)
	{

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		if(!device_isConnected())
		{
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		
		int lengthOfData_int = (data.length()/2);
		byte[] lengthOfData = new byte[2];
		lengthOfData[0] = (byte)lengthOfData_int ;
		lengthOfData[1] = (byte) (lengthOfData[0]+1) ;
		String hexString = Common.bytesToHex(lengthOfData);
		this.isCommandRunning = true;
		waitForNotification();
	
		TaskManager.TaskStartRet r;
		switch(trackSelection){
			case 1:	{
				String commandPart = "5337"+hexString+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+commandPart+"03"+cmdLRC;
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 2: {
				String commandPart = "5338"+hexString+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"5338"+hexString+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 3: {
				String commandPart = "5339"+hexString+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"5339"+hexString+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			default:{
				String commandPart = "5337"+hexString+data;
				List<String> ALL_LRC = Common.getSUM_And_LRC(commandPart);
				String cmdLRC = ALL_LRC.get(0);
				String command = "02"+"5337"+hexString+data+"03"+cmdLRC; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
		}	
		this.isCommandRunning = false; 
		
		return returnACK(r, respData);
	}

	/**
	 * Sends one of three fixed BTMAG queries chosen by track 1 to 3, falling back to the track 1
	 * query; respData is local, so the caller receives only returnACK's code.
	 */
	public int msr_showTrackPrefixMessage(int trackSelection)
	{
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		if(!device_isConnected())
		{
			return 1;
		}
		
		ResDataStruct respData = new ResDataStruct();
		this.isCommandRunning = true;
		waitForNotification();
		
		TaskManager.TaskStartRet r;
		switch(trackSelection){
			case 1:	{
				String command = null;
				command = "0252340367"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 2:{
				String command = null;
				command = "0252350366"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			case 3:{
				String command = null;
				command = "0252360365"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
			default:{
				String command = null;
				command = "0252340367"; 
				r = sendCommand_helper(command, 0, respData);
				break;
			}
		}	
		this.isCommandRunning = false; 
		
		return returnACK(r, respData);
	}
}
