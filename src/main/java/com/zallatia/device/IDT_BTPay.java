/*
 * Wraps a single IDT_Device for the BTPay reader, which can be typed for either Bluetooth or USB.
 * It forwards configuration, logging, connection, ICC, EMV data and transaction, magnetic-stripe
 * and contactless calls to that device under the same names. The device is held in a static field
 * that each constructor call replaces, so all instances and the static getIDT_Device see the
 * latest device; the getter gives null before the first construction. Two EMV settings are static
 * and go to IDT_Device's static methods, device_getResponseCodeString reads ErrorCodeInfo, and
 * most other methods return the device's result unchanged.
 */
package com.zallatia.device;

import android.content.Context;

import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

public class IDT_BTPay {


	/**
	 * Static and shared across all IDT_BTPay instances; each constructor call overwrites it, and
	 * it is null until the first one.
	 */
	private static IDT_Device device = null;

	/**
	 * The constructor starts the device as DEVICE_BTPAY; switching to the USB variant needs a
	 * later device_setDeviceType call.
	 */
	public IDT_BTPay(OnReceiverListener listener,Context c){
		device = new IDT_Device(listener,c);
		device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY);
    }
	
	/**
	 * Two types are accepted: DEVICE_BTPAY and DEVICE_BTPAY_USB are each passed to the device and
	 * give true. Any other value, null included, gives false and changes nothing; for example,
	 * DEVICE_AUGUSTA returns false.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type){
    	
		if (type == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY){
			device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY);
		}else if(type == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
			device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
		}else{
			return false;
		}
		return true;
		
	}
	
	/**
	 * Gives the firmware tool the same shared device this wrapper forwards to.
	 */
	public void setIDT_Device(FirmwareUpdateTool ftool){
		ftool.setIDT_Device(device);
	}

	public ReaderInfo.DEVICE_TYPE device_getDeviceType(){
		return device.device_getDeviceType();
	}
	
	public void registerListen(){device.registerListen();}

	/**
	 * Static access to the shared device, null until an IDT_BTPay is constructed.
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
     * Decodes an int result from the methods here through ErrorCodeInfo, without using the device.
     */
    public String device_getResponseCodeString(int rspCode){ 
          return ErrorCodeInfo.getErrorCodeDescription(rspCode);
    }
    
	public int device_sendCommand(String cmd, String subCmd, String data, ResDataStruct rspData)
	{
		return device.device_sendCommand(cmd, subCmd, data, rspData);
	}

	// ICC functions
	public int icc_getICCReaderStatus(ICCReaderStatusStruct iccRdrStatus)
	{ 
		// ICC status, power and APDU calls forward one to one; this class keeps no card state
		// between them and enforces no order.
		return device.icc_getICCReaderStatus(iccRdrStatus);
	}
	public int icc_powerOnICC(ResDataStruct rspData)
	{ 
		return device.icc_powerOnICC(rspData);
	} 
	public int icc_powerOffICC(ResDataStruct rspData)
	{ 
		return device.icc_powerOffICC(rspData);
	}
	public int icc_exchangeAPDU(byte[] pAPDUCmd, APDUResponseStruct apduRsp)
	{ 
		return device.icc_exchangeAPDU(pAPDUCmd, apduRsp);
	}

	// EMV Tags functions
	public static void emv_allowFallback(boolean newValue)
	{
		// Static pass-through to IDT_Device's static setting, so it needs no instance and is not
		// bound to the current device object.
		IDT_Device.emv_allowFallback(newValue);
	}
	public int emv_retrieveApplicationData(String aid, ResDataStruct rspData)
	{
		return device.emv_retrieveApplicationData(aid, rspData);
	}
	public int emv_removeApplicationData(String aid, ResDataStruct rspData)
	{ 
		return device.emv_removeApplicationData(aid, rspData);
	}
	public int emv_setApplicationData(String aid, byte[] tlvData, ResDataStruct rspData)
	{ 
		return device.emv_setApplicationData(aid, tlvData, rspData);
	}
	public int emv_retrieveTerminalData(ResDataStruct rspData)
	{ 
		return device.emv_retrieveTerminalData(rspData);
	}
	public int emv_removeTerminalData(ResDataStruct rspData)
	{ 
		return device.emv_removeTerminalData(rspData);
	}
	public int emv_setTerminalData(byte[] tlvList, ResDataStruct rspData)
	{ 
		return device.emv_setTerminalData(tlvList, rspData);
	}
	public int emv_retrieveAidList(ResDataStruct rspData)
	{ 
		return device.emv_retrieveAidList(rspData);
	}
	public int emv_retrieveCAPK(byte[] RID, ResDataStruct rspData)
	{ 
		return device.emv_retrieveCAPK(RID, rspData);
	}
	public int emv_removeCAPK(byte[] RIDandCAPKI, ResDataStruct rspData)
	{ 
		return device.emv_removeCAPK(RIDandCAPKI, rspData);
	}
	public int emv_setCAPK(byte[] CAPKData, ResDataStruct rspData)
	{ 
		return device.emv_setCAPK(CAPKData, rspData);
	}
	public int emv_retrieveCAPKList(ResDataStruct rspData)
	{ 
		return device.emv_retrieveCAPKList(rspData);
	}
	public int emv_retrieveCRL(ResDataStruct rspData)
	{ 
		return device.emv_retrieveCRL(rspData);
	}
	public int emv_removeCRL(byte[] rid_Capki_serialNum, ResDataStruct rspData)
	{ 
		return device.emv_removeCRL(rid_Capki_serialNum, rspData);
	}
	public int emv_setCRL(byte[] CRLData, ResDataStruct rspData)
	{ 
		return device.emv_setCRL(CRLData, rspData);
	}

	// EMV Transaction API
	public int emv_startTransaction(double amount, double amountOth, int transactionType, int timeOut, byte[] tagsRequired, boolean forceOnline)
	{ 
		// Transaction inputs pass unchanged to the device; no range or null checks happen here.
		return device.emv_startTransaction(amount, amountOth, transactionType, timeOut, tagsRequired, forceOnline);
	}
	public int emv_cancelEMVTransaction(ResDataStruct respData)
	{ 
		return device.emv_cancelEMVTransaction(respData);
	}
	public void emv_lcdControlResponse(byte ctrlResult, byte keyPressed)
	{ 
		device.emv_lcdControlResponse(ctrlResult, keyPressed);
	}
	public int emv_authenticateTransaction(byte[] issuer_auth_data)
	{ 
		return device.emv_authenticateTransaction(issuer_auth_data);
	}
	public int  emv_completeTransaction(boolean isApproved, byte[] auth_code, byte[] issuer_auth_data, byte[] iccScriptResults, byte[] tagsRequired)
	{ 
		return device.emv_completeTransaction(isApproved, auth_code, issuer_auth_data, iccScriptResults, tagsRequired);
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
	 * Starts a swipe while passing three display lines to the device unchanged; msr_cancelMSRSwipe
	 * goes to the same shared device.
	 */
	public int msr_startMSRSwipeWithDisplay(String disLine1, String disLine2, String disLine3)
	{  
		return device.msr_startMSRSwipeWithDisplay(disLine1, disLine2, disLine3);
	}

	/**
	 * Contactless start and cancel take no arguments and return the device's int result directly.
	 */
	public int ctls_startTransaction()
	{
		return device.ctls_startTransaction();
	}

	public int ctls_cancelTransaction()
	{
		return device.ctls_cancelTransaction();
	}
	
}
