/*
 * Wraps a single IDT_Device set to the BTMag type and forwards configuration, logging, connection,
 * auto-configuration, raw-command, magnetic-stripe and contactless calls to it under the same
 * names. The device lives in a static field that the constructor replaces, so all instances and
 * the static getIDT_Device share the most recently created one. The getter returns null until an
 * instance exists. Results come back unchanged from the device, apart from
 * device_getResponseCodeString, which reads ErrorCodeInfo directly.
 */
package com.zallatia.device;

import android.content.Context;

import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

public class IDT_BTMag {

	/**
	 * Shared by every instance; each constructor call replaces it.
	 */
	private static IDT_Device device = null;

	/**
	 * Builds the device from the listener and Context, then immediately sets the BTMag type, so
	 * callers get a typed device from construction.
	 */
	public IDT_BTMag(OnReceiverListener listener,Context c){
		device = new IDT_Device(listener,c);
		device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG);
    }
	
	/**
	 * Returns true and re-applies DEVICE_BTMAG only for that value; any other type, or null,
	 * returns false and leaves the device as it was.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type){
    	
		if (type == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG);
		}else{
			return false;
		}
		return true;
		
	}

	public void setIDT_Device(FirmwareUpdateTool ftool){
		// Gives the firmware tool the same shared device this wrapper forwards to.
		ftool.setIDT_Device(device);
	}

	public ReaderInfo.DEVICE_TYPE device_getDeviceType(){
		return device.device_getDeviceType();
	}
	
	public void registerListen(){device.registerListen();}

	/**
	 * Null before the first constructor call.
	 */
	public static IDT_Device getIDT_Device(){return device;}
	
	public void unregisterListen(){device.unregisterListen();}

	public void release(){device.release();}
	
    public String config_getSDKVersion(){ 
          return device.config_getSDKVersion();
    }
	
	public String config_getXMLVersionInfo(){ 
		return device.config_getXMLVersionInfo();
	}

    public String phone_getInfoManufacture(){ 
          return device.phone_getInfoManufacture();
    }

    public String phone_getInfoModel(){ 
          return device.phone_getInfoModel();
    }
	
    public void log_setVerboseLoggingEnable(boolean enable){ 
          device.log_setVerboseLoggingEnable(enable);
    }
    
    public void log_setSaveLogEnable(boolean enable){ 
          device.log_setSaveLogEnable(enable);
    }
    
    public int log_deleteLogs(){ 
          return device.log_deleteLogs();
    }

    public void config_setXMLFileNameWithPath(String xmlFileNameWithPath){ 
          device.config_setXMLFileNameWithPath(xmlFileNameWithPath);
    }

    public boolean config_loadingConfigurationXMLFile(boolean update){ 
          return device.config_loadingConfigurationXMLFile(update);
    }
    
	public boolean device_connectWithProfile(StructConfigParameters profile){
	    	return device.device_connectWithProfile(profile);
	}
	

    public boolean device_isConnected(){
    	return device.device_isConnected();
    }
    
    public boolean msr_isSwipeCardRunning(){ 
          return device.msr_isSwipeCardRunning();
    }
	
	public int device_startRKI(){ 
          return device.device_startRKI();
    }
	
	public int autoConfig_start(String profileName){ 
          return device.autoConfig_start(profileName);
    }
	
	public void autoConfig_stop(){ 
          device.autoConfig_stop();
    }
    
 	public int device_getFirmwareVersion(StringBuilder sVersion){
 		return device.device_getFirmwareVersion(sVersion);
 	}
 	
 	public int config_getSerialNumber(StringBuilder sSN){ 
          return device.config_getSerialNumber(sSN);
    }  
 	
    /**
     * Uses ErrorCodeInfo without the device, so it works the same for any instance.
     */
    public String device_getResponseCodeString(int rspCode){ 
          return ErrorCodeInfo.getErrorCodeDescription(rspCode);
    }
    
	public int device_sendCommand(String cmd, String subCmd, String data, ResDataStruct rspData)
	{
		return device.device_sendCommand(cmd, subCmd, data, rspData);
	}

	public int msr_reviewAllSetting(MSRSettingStruct msrSetting)
	{ 
		return device.msr_reviewAllSetting(msrSetting);
	}

	public int msr_defaultAllSetting()
	{ 
		return device.msr_defaultAllSetting();
	}

	public int msr_getSingleSetting(byte FunctionID, byte[] response)
	{ 
		return device.msr_getSingleSetting(FunctionID, response);
	}

	public int msr_setSingleSetting(byte FunctionID, byte SettingData)
	{ 
		return device.msr_setSingleSetting(FunctionID, SettingData);
	}

	public int msr_cancelMSRSwipe(){
		return device.msr_cancelMSRSwipe();
	}
	
	/**
	 * Swipe start, swipe cancel and the settings calls above all go to the shared device, so with
	 * two instances they act on the one built last.
	 */
	public int msr_startMSRSwipe()
	{
		return device.msr_startMSRSwipe();
	}
	
	public int ctls_startTransaction()
	{
		return device.ctls_startTransaction();
	}

	public int ctls_cancelTransaction()
	{
		return device.ctls_cancelTransaction();
	}
}
