package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
	
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	
	public OnReceiverListener m_recListener;
	private OnReceiverListenerPINRequest pinRequestListener;
	private BluetoothMessageHandler bluetoothMsgHandler = null;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	private void processLCDMessage(ResDataStruct resData) {
		UMLog.i("processLCDMessage", "resData.length " + resData.resData.length + " resData = " + Common.base16Encode(resData.resData));
		int i, len, timeout;
		byte [] data;
		ResDataStruct rStruct;
		String [] strArray;
		String str;
		int languageNum;
		int [] languageIDs;
		int idx = 5, cmdIdx = 0;
		
		
		if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) idx = 14;
		if (resData.ret <= 0) resData.ret = 1;
		for (i=0; i<resData.ret; i++) { 
			try {
				len = (((resData.resData[cmdIdx + 12] & 0xff) << 8) | (resData.resData[cmdIdx + 13] & 0xff)); 
				data = new byte[len + 16];
				try {
					System.arraycopy(resData.resData, cmdIdx, data, 0, data.length);
				} catch(ArrayIndexOutOfBoundsException e) {
					return;
				}
				if (data[idx] == 0x01 || data[idx] == 0x02 || data[idx] == 0x08) {
					timeout = ((data[idx + 3] & 0xff) | ((data[idx + 4] & 0xff) << 8)); 
				} 
				else {
					timeout = 30;
				}
				rStruct = new ResDataStruct();
				str = Common.getDisplayMessage(data, rStruct);
				strArray = str.split("\r\n");
				
				if(data[idx]==8)
				{
					languageNum=(data[idx+9] & 0xff) | ((data[idx+10] & 0xff)<<8);
					strArray=new String[languageNum/4];
					languageIDs = new int[languageNum/4];

					for(int j=0;j<languageNum/4;j++){
						languageIDs[j]=data[idx+11+j*4]&0xff;
						if(data[idx+13+j*4]=='N'){
							strArray[j]=(j+1)+". English";
						}
						else if(data[idx+13+j*4]=='R'){
							strArray[j]=(j+1)+". French";
						}
						else if(data[idx+13+j*4]=='S'){
							strArray[j]=(j+1)+". Spanish";
						}
						else if(data[idx+13+j*4]=='H'){
							strArray[j]=(j+1)+". Chinese";
						}
					}
				}

				UMLog.i("IDT_Device", "String = " + str);
				UMLog.i("IDT_Device", "Number of Strings = " + strArray.length);
				if (strArray.length > 0) {
					for (int k=0; k<strArray.length; k++)
						UMLog.i("IDT_Device", "Strings #" + (k+1) + " = " + strArray[k]);
				}
				UMLog.i("processLCDMessage", "before m_recListener.lcdDisplay");
				m_recListener.lcdDisplay(data[idx], strArray, timeout);
				m_recListener.lcdDisplay(data[idx], strArray, timeout, rStruct.resData, rStruct.settingValue);
				cmdIdx += len + 16;
			} catch (ArrayIndexOutOfBoundsException e) {
				return;
			}
			if (i<(resData.ret-1)) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException ex) {
				}
			}
		}
	}
	
	private void processPinMessage(ResDataStruct resData) {
		if (resData.resData.length <= 14) return;
		byte [] data=null;
		int idx=14;
		try {
			data= new byte[resData.resData.length];
			System.arraycopy(resData.resData, 0, data, 0, resData.resData.length);
		} catch(ArrayIndexOutOfBoundsException e) {
			return;
		}
		
		
		int showDigits=data[idx++];
		byte [] pinEntry=null;
		byte [] pinBlock=null;
		int kSize,kTpk;
		String ksn;
		int len;
		if(showDigits==0)
		{
			this.pinRequestListener.pinRequest(0,null,null,0,0,"");
		}
		else{
			try{
				if(showDigits==1||showDigits==2)
				{
					len=data[idx++];
					len+=data[idx++]<<8;
					if(len>0)
					{
						pinEntry=new byte[len];
						for(int i=0;i<len;i++)
						{
							pinEntry[i]=data[idx++];
						}
					}
					len=data[idx++];
					len+=data[idx++]<<8;
					if(len>0)
					{
						pinBlock=new byte[len];
						for(int i=0;i<len;i++)
						{
							pinBlock[i]=data[idx++];
						}
					}
				}
				// each of the following single-byte fields comes after two skipped bytes
				idx+=2;
				kSize=data[idx++];
				
				idx+=2;
				kTpk=data[idx++];
				
				idx+=2;
				byte [] b=new byte[2];
			    b[0]=data[idx++];
			    b[1]=data[idx];
			    
			    ksn=new String(b);
				
				this.pinRequestListener.pinRequest(showDigits,pinEntry,pinBlock,kSize,kTpk,ksn);
				
			}catch(ArrayIndexOutOfBoundsException e) {
				return;
			}
		}
	}
}
