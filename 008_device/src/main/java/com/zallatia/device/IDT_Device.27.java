/*
 * Sends configuration and status commands to a connected card reader and turns each outcome into
 * an integer status code. Each command method first checks the static connectedDevice type and the
 * connection, then calls waitForNotification (or an equivalent poll) and, for two device types,
 * waitForVivo before sending a hex-string frame through sendCommand_helper. The result goes
 * through returnACK, and the static isCommandRunning flag is raised around the exchange. The power
 * and device-setting commands resend up to maxLoopNum times until the reply echoes the expected
 * command byte with a zero status. The BTMAG-only setters send fixed frames or frames built with a
 * checksum from Common.getSUM_And_LRC.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;
import java.util.List;

public class IDT_Device {
	/**
	 * _usb is static and so shared by every instance, while _com belongs to one instance;
	 * device_reviewAllSetting reads its follow-up responses from _com only for DEVICE_VP3300_COM
	 * and from _usb for the other listed types.
	 */
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null;
	
    /**
     * device_reviewAllSetting resets this to false just before its loop that reads follow-up
     * responses.
     */
    public static boolean emvCancelTransaction = false;
	
	/**
	 * Caps the send attempts in the retry loops. With the default of 1, each command is sent once
	 * and the loop never sleeps.
	 */
	public static int maxLoopNum = 1;
	
	/**
	 * The review methods run only while both this and readyForCardSwipe are true; otherwise they
	 * return 29696.
	 */
	private boolean readyForNextCommand = true;
	
	public static boolean isCommandRunning = false;
	
	public static boolean isCheckingNotification=false;
	
	public static boolean readyForCardSwipe = true;
	
	/**
	 * Static, so every instance branches on the same device type. It defaults to DEVICE_UNIMAG,
	 * which none of the command methods here accept.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Retrieve status of power manager controller
	 * @param respData
	 */
	public int device_getPMCStatus(ResDataStruct respData){
		// With no struct to fill there is nowhere to store a status, so 27392 is only returned.
		if(respData==null) return 27392;
		
		if(!device_isConnected()){
			respData.statusCode=1;
			return 1;
		}
		
		isCommandRunning=true;
		int returnCode;
		int cmd = 0, rt = 9;
		TaskManager.TaskStartRet r = null;
		int loopNum = 0;
		
		// The notification wait comes before anything is sent. The two audio-jack style types also
		// wait for waitForVivo.
		waitForNotification();

		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
		{
			waitForVivo();
		}
		do{
			// Builds the frame from command byte -16, sub-command 1 and an empty payload, then
			// passes it as a hex string.
			r=sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -16, (byte) 1, new byte[0])), 0, respData);
			loopNum++;
			if(r==TaskManager.TaskStartRet.SUCCESS){
				// A null reply gives 21 and a reply of the single byte 0x00 gives 3. Both cases
				// clear isCommandRunning before returning, because they leave the loop early.
				if(respData.resData==null){
					isCommandRunning=false;
					respData.statusCode=21;
					return 21;
				}
				else if(respData.resData.length==1 && respData.resData[0]==0x00){
					isCommandRunning=false;
					respData.statusCode=3;
					return 3;
				}
				else{
					rt=9;
					int len=respData.resData.length;
					// Only replies longer than 11 bytes are inspected. Byte 10 must echo the sent
					// command byte (-16), and any non-zero status at byte 11 is folded to 9.
					// Shorter replies leave rt at 9, so the loop keeps retrying.
					if(len>11){
						rt=respData.resData[11];
						cmd=respData.resData[10];
						if(rt!=0){
							rt=9;
						}
					}
				}
			}
			// Sleeps only when another attempt will follow. For example, with maxLoopNum 3 and a
			// first reply whose status byte is 5, rt becomes 9, the code waits 100 ms and sends
			// again. An exhausted loop falls through to returnACK.
			if(loopNum<maxLoopNum){
				if(rt!=0 || cmd!=-16){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
		}while( (loopNum<maxLoopNum) && (rt!=0 || cmd!=-16) );
		
		isCommandRunning=false;
		// returnACK judges only the result of the last attempt.
		returnCode = returnACK(r,respData);
		respData.statusCode=returnCode;
		return returnCode;
	}
	
	/**
	 * To power down the power manager controller
	 * @param respData
	 */
	public int device_shutOffPower(ResDataStruct respData){
		if(respData==null) return 27392;
		
		if(!device_isConnected()){
			respData.statusCode=1;
			return 1;
		}
		isCommandRunning=true;
		int returnCode;
		int cmd = 0, rt = 9;
		TaskManager.TaskStartRet r = null;
		int loopNum = 0;
		
		waitForNotification();
		
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
			||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
		{
			waitForVivo();
		}
		
		do{
			// Follows the same send, retry and reply check as device_getPMCStatus, but with
			// sub-command 15.
			r=sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -16, (byte) 15, new byte[0])), 0, respData);
			loopNum++;
			if(r==TaskManager.TaskStartRet.SUCCESS){
				if(respData.resData==null){
					isCommandRunning=false;
					respData.statusCode=21;
					return 21;
				}
				else if(respData.resData.length==1 && respData.resData[0]==0x00){
					isCommandRunning=false;
					respData.statusCode=3;
					return 3;
				}
				else{
					rt=9;
					int len=respData.resData.length;
					if(len>11){
						rt=respData.resData[11];
						cmd=respData.resData[10];
						if(rt!=0){
							rt=9;
						}
					}
				}
			}
			if(loopNum<maxLoopNum){
				if(rt!=0 || cmd!=-16){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
		}while((loopNum<maxLoopNum) && (rt!=0 || cmd!=-16));
		
		isCommandRunning=false;
		returnCode = returnACK(r,respData);
		respData.statusCode=returnCode;
		return returnCode;
	}
	
	
	/**
	 * To retrieve 8 MSR settings.
	 * @param msrSetting
	 */
	public int msr_reviewAllSetting(MSRSettingStruct msrSetting){
		if(msrSetting==null)	return 27392;
		
		int returnCode;
		TaskManager.TaskStartRet r = null;
		
		// The flag gate is checked before the connection, so a busy state returns 29696 even when
		// the device is disconnected.
		if(readyForNextCommand==true && readyForCardSwipe==true){

			if(!device_isConnected()){
				return 1;
			}
			// Only these six types are served. Any other type gets 20 without touching
			// isCommandRunning.
			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY 
					|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB 
					|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY 
					|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
					|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG 
					|| connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				
				ResDataStruct respData=new ResDataStruct();
				isCommandRunning=true;
				waitForNotification();
				if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
					r=sendCommand_helper("02521F034C", 0, respData);
				}
				else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
						||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
				{
					r=sendCommand_helper("02521F034C", 4, respData);
				}
				else{
					// All permitted types other than BTMAG send this frame.
					r=sendCommand_helper("735200", 0, respData);
				}

				returnCode=returnACK(r,respData);
				
				if(returnCode==0){		
					byte[] buff = respData.resData;
					int len = respData.resData.length;
					int i = 0;
					// each setting ID is followed by one byte, then its value
					for(i=5; i<len-3; i++){
						// Given bytes 'I', x, v at i, i+1 and i+2, prePANID becomes v and i moves
						// onto v before the remaining tests. The scan starts at index 5 and stops
						// 3 bytes short of the end. Settings whose ID is absent from the reply
						// keep their previous values in msrSetting.
						if(buff[i]=='I'){
							msrSetting.prePANID = buff[i+=2];
						}
						if(buff[i]=='J'){
							msrSetting.postPANID = buff[i+=2];
						}
						if(buff[i]=='K'){
							msrSetting.maskCharID = buff[i+=2];
						}
						if(buff[i]=='L'){
							msrSetting.EncryptionType = buff[i+=2];
						}
						if(buff[i]=='P'){
							msrSetting.dispExpDateID = buff[i+=2];
						}
						if(buff[i]=='~'){
							msrSetting.Security_LevelID = buff[i+=2];
						}
						if(buff[i]==(byte)0x84){
							msrSetting.EnOptionID = buff[i+=2];
						}
						if(buff[i]==(byte)0x86){
							msrSetting.MaskOptID = buff[i+=2];
						}
					}
				}
				isCommandRunning=false;
			}
			else{
				returnCode=20;	
			}
		}
		else{
			returnCode=29696;
		}
		
		return returnCode;
	}
	
	/**
	 * To retrieve device settings.
	 * Use convertIDG to convert respData to a list of IDGs.
	 */
	public int device_reviewAllSetting(ResDataStruct respData){
		if(respData==null)	return 27392;
		
		int returnCode;
		TaskManager.TaskStartRet r = null;
		
		if(readyForNextCommand==true && readyForCardSwipe==true){				

			// Any type outside this list gets 20 before the connection is even checked.
			if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
					&& connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
			{
				respData.statusCode=20;
				return 20;
			}
			
			if(!device_isConnected()){
				respData.statusCode=1;
				return 1;
			}
			
			isCommandRunning=true;
			int cmd = 0, rt = 9;
			int loopNum = 0;
			byte[] data = new byte[0];
			
			// The two SECUREMAG types take a single send with 4 as the second argument. They skip
			// the retry loop, the follow-up reads and convertIDG.
			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
			{
				r=sendCommand_helper("02521F034C", 4, respData);

				returnCode=returnACK(r, respData);
				isCommandRunning=false;
				respData.statusCode=returnCode;
				return returnCode;
			}
			
			// Polls the flag every 30 ms instead of calling waitForNotification.
			while(isCheckingNotification){
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				waitForVivo();
			}
			do{
				// KIOSK_III and VENDI ask with sub-command 7 and the other types with 2. The reply
				// is accepted when byte 10 echoes command byte 3.
				if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
						||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
				{
					r=sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 3, (byte) 7, data)), 0, respData);
				}
				else{
					r=sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 3, (byte) 2, data)), 0, respData);
				}
				loopNum++;
				if(r==TaskManager.TaskStartRet.SUCCESS){
					if(respData.resData==null){
						isCommandRunning=false;
						respData.statusCode=21;
						return 21;
					}
					else if(respData.resData.length==1 && respData.resData[0]==0x00){
						isCommandRunning=false;
						respData.statusCode=3;
						return 3;
					}
					else{	
						rt=9;
						int len=respData.resData.length;						
						if(len>11){
							rt=respData.resData[11];
							cmd=respData.resData[10];
							if(rt!=0){
								rt=9;
							}
						}
					}
				}
				if(loopNum<maxLoopNum){
					if(rt!=0 || cmd!=3){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
				}
			}while((loopNum<maxLoopNum) && (rt!=0 || cmd!=3));
			
			// these device types may send further responses; read and append them
			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
			{
				// Reads messages until one is the single byte 0x00. Every other message is
				// appended to respData.resData, and its start offset is recorded. For example, a
				// 20-byte first reply followed by 30- and 15-byte messages yields 65 bytes and
				// offsets 20 and 50.
				ResDataStruct resData = new ResDataStruct();

				int responseCount = 1;
				int[] responseIdx = new int[5];
				// The first appended message starts right after the original reply, so its offset
				// is the current length.
				int idx= respData.resData.length;
				emvCancelTransaction = false;
				do{
					if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
					{
						_com.readMessage(1, System.currentTimeMillis(), resData, true);
					}
					else{
						_usb.readMessage(1, System.currentTimeMillis(), resData, true);
					}
					if(resData.resData.length != 1 || resData.resData[0] != 0x00){
						if(responseCount > responseIdx.length){
							// Doubles the offset array once responseCount passes its length, for
							// example from 5 slots to 10 when a sixth offset is needed.
							responseIdx = Arrays.copyOf(responseIdx, responseIdx.length*2);
						}
						responseIdx[responseCount-1] = idx;
						responseCount++;
						idx = idx + resData.resData.length;
						byte[] temp = new byte[idx];
						System.arraycopy(respData.resData, 0, temp, 0, respData.resData.length);
						System.arraycopy(resData.resData, 0, temp, respData.resData.length, resData.resData.length);
						respData.resData = temp;
					}
				}while(resData.resData.length != 1 || resData.resData[0] != 0x00);
				
				// responseIdxes is set only when at least one extra message arrived, and it holds
				// just the offsets of the appended messages, not of the first reply.
				if(responseCount >1){
					respData.responseIdxes = new int[responseCount-1];
					for(int i=0; i<responseCount-1; i++){
						respData.responseIdxes[i]=responseIdx[i];
					}
				}
			}
			// The status comes from the last send result. convertIDG still runs on the combined
			// data, with 0 as its second argument.
			returnCode=returnACK(r,respData);
			convertIDG(respData,0);	
			isCommandRunning=false;
			respData.statusCode=returnCode;
			return returnCode;
		}
		returnCode=29696;
		respData.statusCode=returnCode;
		return returnCode;
	}
	
	/**
	 * To retrieve Security Level.
	 */
	public int msr_reviewSecurityLevel(byte[] secSetting){
		if(!device_isConnected()){
			return 1;
		}
		// Unlike the setters below, this method checks the connection before the device type, so a
		// disconnected non-BTMAG reader gets 1 here.
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		
		ResDataStruct respData=new ResDataStruct();
		isCommandRunning=true;
		int returnCode;
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		r=sendCommand_helper("02527E032D", 0, respData);
		returnCode=returnACK(r, respData);
		if(returnCode==0){
			if(secSetting!=null){
				// Copies no more than either array holds. A short secSetting receives only the
				// leading bytes, and a null one receives nothing while the status is still
				// returned.
				System.arraycopy(respData.resData, 0, secSetting, 0, Math.min(secSetting.length, respData.resData.length));
			}
		}
		isCommandRunning=false;
		return returnCode;
	}
	
	/**
	 * To setDecodingMethod
	 * @param mode
	 */
	public int msr_setDecodingMethod(int mode){
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		
		ResDataStruct respData=new ResDataStruct();
		isCommandRunning=true;
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		// Each mode from 1 to 5 maps to one fixed frame. Any other value sends the same frame as
		// mode 1.
		switch(mode){
		case 1:
			r=sendCommand_helper("02531D0131037F", 0, respData);
			break;
		case 2:
			r=sendCommand_helper("02531D0133037D", 0, respData);
			break;
		case 3:
			r=sendCommand_helper("02531D0132037C", 0, respData);
			break;
		case 4:
			r=sendCommand_helper("02531D0130037E", 0, respData);
			break;
		case 5:
			r=sendCommand_helper("02531D0134037A", 0, respData);
			break;
		default:
			r=sendCommand_helper("02531D0131037F", 0, respData);
		}
		isCommandRunning=false;
		return returnACK(r,respData);
	}
	
	/**
	 * To set key management.
	 * @param fixed
	 */
	public int msr_setKeyManagement(boolean fixed){
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		
		ResDataStruct respData=new ResDataStruct();
		isCommandRunning=true;
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		// true and false each select one of two fixed frames.
		if(fixed){
			r=sendCommand_helper("0253580130033B", 0, respData);
		}
		else{
			r=sendCommand_helper("0253580131033A", 0, respData);
		}
		isCommandRunning=false;
		return returnACK(r,respData);
	}
	
	/**
	 * To select Magnetic Track
	 * @param mode
	 */
	public int msr_selectMagneticTrack(int mode){
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		ResDataStruct respData=new ResDataStruct();
		isCommandRunning=true;
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		// Modes 1 to 10 each select a fixed frame. Out-of-range values fall back to the mode 1
		// frame.
		switch(mode){
		case 1:
			r=sendCommand_helper("02531301300370", 0, respData);
			break;
		case 2:
			r=sendCommand_helper("02531301310371", 0, respData);
			break;
		case 3:
			r=sendCommand_helper("02531301320372", 0, respData);
			break;
		case 4:
			r=sendCommand_helper("02531301330373", 0, respData);
			break;
		case 5:
			r=sendCommand_helper("02531301340374", 0, respData);
			break;
		case 6:
			r=sendCommand_helper("02531301350375", 0, respData);
			break;
		case 7:
			r=sendCommand_helper("02531301360376", 0, respData);
			break;
		case 8:
			r=sendCommand_helper("02531301370377", 0, respData);
			break;
		case 9:
			r=sendCommand_helper("02531301380378", 0, respData);
			break;
		case 10:
			r=sendCommand_helper("02531301390379", 0, respData);
			break;
		default:
			r=sendCommand_helper("02531301300370", 0, respData);
		}
		isCommandRunning=false;
		return returnACK(r,respData);
	}
	
	/**
	 * To set Track Separator
	 * @param mode
	 * @param triplet
	 */
	public int msr_setTrackSeparator(int mode, String triplet){
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		
		ResDataStruct respData=new ResDataStruct();
		isCommandRunning=true;
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		switch(mode){
		case 1:
			r=sendCommand_helper("025317010D0349", 0, respData);
			break;
		case 2:
			r=sendCommand_helper("02531701000344", 0, respData);
			break;
		case 3:
			// For a custom triplet, the checksum is computed over the payload without the leading
			// "02" and trailing "03". Only the first element of the returned list is appended
			// after "03". A null triplet is sent as an empty one.
			if(triplet==null){
				triplet="";
			}
			String dataStr = "531701" + triplet;
			List<String> list = Common.getSUM_And_LRC(dataStr);
			String XX = list.get(0);
			String command = "02" + "531701" + triplet + "03" + XX;
			r=sendCommand_helper(command, 0, respData);
			break;
		default:
			r=sendCommand_helper("025317010D0349", 0, respData);
		}
		isCommandRunning=false;
		return returnACK(r,respData);
	}
	
	/**
	 * To set Terminator
	 * @param mode
	 * @param pair
	 */
	public int msr_setTerminator(int mode, String pair){
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		
		ResDataStruct respData=new ResDataStruct();
		isCommandRunning=true;
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		switch(mode){
		case 1:
			r=sendCommand_helper("025321010D037F", 0, respData);
			break;
		case 2:
			r=sendCommand_helper("02532101000372", 0, respData);
			break;
		case 3:
			if(pair==null){
				pair="";
			}
			// Built the same way as the custom separator above: the checksum is computed on the
			// unframed payload, and a null pair becomes an empty string.
			String dataStr = "532101" + pair;
			List<String> list = Common.getSUM_And_LRC(dataStr);
			String XX = list.get(0);
			String command = "02" + "532101" + pair + "03" + XX;
			r=sendCommand_helper(command, 0, respData);
			break;
		default:
			r=sendCommand_helper("025321010D037F", 0, respData);
		}
		isCommandRunning=false;
		return returnACK(r,respData);
	}
	
	/**
	 * To set custom defined prefix
	 * @param whichTrack
	 * @param trackData
	 */
	public int msr_setTrackPrefix(int whichTrack, String trackData){
		if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		
		ResDataStruct respData=new ResDataStruct();
		
		if(trackData==null){
			trackData="";
		}
		// The first length byte counts hex character pairs and the second is one more. For
		// example, "ABCD" gives {2, 3}. An odd-length string is rounded down, and more than 255
		// pairs wrap when cast to byte.
		byte[] len = {0x00, 0x00};
		len[0]=(byte) (trackData.length()/2);
		len[1]=(byte) (len[0]+1);
		
		String xxyy=Common.bytesToHex(len);
		String XX=null;
		List<String> list = null;
		
		isCommandRunning=true;
		TaskManager.TaskStartRet r = null;
		
		waitForNotification();
		
		// Tracks 1 to 3 select payload prefixes 5334, 5335 and 5336. Any other value uses the
		// track 1 prefix.
		switch(whichTrack){
		case 1:
			list = Common.getSUM_And_LRC("5334" + xxyy + trackData);
			XX = list.get(0);
			r=sendCommand_helper("02" + "5334" + xxyy + trackData + "03" + XX, 0, respData);
			break;
		case 2:
			list = Common.getSUM_And_LRC("5335" + xxyy + trackData);
			XX = list.get(0);
			r=sendCommand_helper("02" + "5335" + xxyy + trackData + "03" + XX, 0, respData);
			break;
		case 3:
			list = Common.getSUM_And_LRC("5336" + xxyy + trackData);
			XX = list.get(0);
			r=sendCommand_helper("02" + "5336" + xxyy + trackData + "03" + XX, 0, respData);
			break;
		default:
			list = Common.getSUM_And_LRC("5334" + xxyy + trackData);
			XX = list.get(0);
			r=sendCommand_helper("02" + "5334" + xxyy + trackData + "03" + XX, 0, respData);
		}
		isCommandRunning=false;
		return returnACK(r,respData);
	}
}
