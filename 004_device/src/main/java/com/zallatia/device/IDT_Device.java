/*
 * Wraps one card reader behind a single API and routes each call to the audio-jack manager, a
 * Bluetooth object or a USB HID object, depending on the reader type held in connectedDevice. The
 * constructor builds the audio manager and task manager around one shared TaskExport. TaskExport
 * lets those collaborators read and switch the reader type and start a connection.
 * device_setDeviceType must run before registerListen and device_connect for Bluetooth or USB
 * readers, because it is what creates _bt or _usb. device_connect then locks the reader type
 * against further switching through TaskExport. Several static flags (auto-authenticate,
 * auto-complete, cancel, _isTTK, _isSRED, _isThales) are shared by every instance in the process.
 */
package com.zallatia.device;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.RUNING_TASK;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.usb.IDTechUsbHid;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class IDT_Device {

	/************************************* Variables ****************************************/
	//[start] @audioJack
	private final CommManagerAudio 	_umMan;
	private final TaskManager 	taskManager;
	//[end]

	//[start] @auto-detect; @btAudio; @btHid
	private IDTechUsbHid				_usb = null;

	private IDTechBluetooth				_bt = null;

	/**
	 * Set in the constructor only when the platform API level is at least 12, the level that added
	 * Android's USB host API; when false, _usbMsg stays null and USB listener calls are skipped.
	 */
	private boolean						addUsbSupported = false;
	//[end]

	//for fw utility
	private OnReceiverListener m_recListener;
	private FirmwareUpdateTool _fwTool; 
	/**
	 * Links the tool and this device both ways; tool must be non-null because it is dereferenced
	 * at once.
	 */
	public void setIDT_Device(FirmwareUpdateTool tool){
		_fwTool = tool;
		_fwTool.setIDT_Device(this);
	}

	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	/**
	 * Pending display bytes, sent at most once: emv_getDisplayMessage copies them into a local and
	 * clears this field before sending.
	 */
	private byte[] lcd_data = null;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;

	/**
	 * Static, so the setting is shared by every IDT_Device in the process rather than kept per
	 * reader.
	 */
	private static boolean autoAuthentication = true;
	public static void emv_setAutoAuthenticateTransaction(
			boolean autoAuthenticateTransaction) {
		autoAuthentication = autoAuthenticateTransaction; 
	}
	public static boolean emv_getAutoAuthenticateTransaction() {
		return autoAuthentication;
	}

	private static boolean autoComplete = false; 
	public static void emv_setAutoCompleteTransaction(
			boolean emv_autoComplete) {
		autoComplete = emv_autoComplete;
	}
	public static boolean emv_getAutoCompleteTransaction() {

		return autoComplete;
	}

	public static boolean _isTTK = false;
	public static boolean _isThales = false;
	public static boolean _isSRED = false;

	private UsbCallback _usbMsg = null;
	private BluetoothCallback _btMsg = null;
	private Context context;
	private TaskExport _taskExport;

	private boolean activateTransaction = false;
	private boolean setICCTransactionTimeOut = false;
	private static boolean cancelTransaction = false;	
	public static boolean getCancelTransaction(){
		return cancelTransaction;
	}
	private static boolean emvCancelTransaction = false;

	private IDTMSRData cardData; 

	/********************************* @SDK Functions ****************************************/
	public IDT_Device(final OnReceiverListener callback, Context appContext){
		context = appContext;
		_taskExport = new TaskExport();
		_umMan = new CommManagerAudio(callback , appContext, _taskExport);
		if(Build.VERSION.SDK_INT >= 12){

			addUsbSupported = true;
		}
		if(addUsbSupported){
            _usbMsg = new UsbCallback();
		}

		// Created for every instance, unlike _usbMsg, so a Bluetooth object can always be given a
		// callback.
		_btMsg = new BluetoothCallback();

		taskManager = new TaskManager(callback , appContext, _taskExport);
		taskManager.setCfg_connectReaderWithCommand(true);
		m_recListener = callback;
	}
	private Map<String, String> emvTags;

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE device){
		// Defaults isTTK, isSRED and isThales to false.
		return device_setDeviceType(device, false, false);
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE device, boolean isSRED){
		// The two-flag argument here is isSRED, with isTTK and isThales both false.
		return device_setDeviceType(device, false, isSRED, false);
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE device, boolean isTTK, boolean isSRED){
		return device_setDeviceType(device, isTTK, isSRED, false);
	}

	/**
	 * Configuration for the reader type. Returns false if a reader is currently connected.
	 */
	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE device, boolean isTTK, boolean isSRED, boolean isThales){

		// Re-selecting the current type with the same flags succeeds even while a reader is
		// connected, since nothing would change.
		if(connectedDevice == device && _isTTK == isTTK && _isSRED == isSRED && _isThales == isThales)	{
			return true;
		}

		// Any real change is refused while connected, so the transport object in use is never
		// swapped underneath an open connection.
		if(device_isConnected()) {
			return false;
		}

		connectedDevice = device;
		_isTTK = isTTK;
		_isSRED = isSRED;
		_isThales = isThales;
		Common.coverAllBaudRate = false;
		// Checked after connectedDevice is updated, so the audio player is reset only when the
		// newly chosen type is an audio reader.
		if(isAudioDeviceSelected()){
			_umMan.getIntern_IOManager().resetPlayer();
		}
		
		Common.setDeviceType(device);

		if(device == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			taskManager.setCfg_connectReaderWithCommand(false);
		}
		// The old Bluetooth or USB object stops listening before it is replaced; otherwise two
		// objects could both receive reader events.
		if(!isAudioDeviceSelected()){
			if(isBluetoothDeviceSelected()){
				if(_bt != null){
					_bt.unregisterListen();
				}
				_bt = new IDTechBluetooth(_btMsg, context, _taskExport);
			}else{
				if(_usb != null){
					_usb.unregisterListen();
				}
				_usb = new IDTechUsbHid(_usbMsg, context, _taskExport);
			}
		}

		return true;
	}
	public ReaderInfo.DEVICE_TYPE device_getDeviceType(){
		return connectedDevice;
	}
	/**
	 * Returns 1 when no reader is connected, otherwise the result of returnACK. Worked example:
	 * the text is 0x1C, five spaces and "Ready", then two more 0x1C, so it is 13 characters long.
	 * Integer.toHexString gives "d", so the command begins "754620000d" followed by the hex of
	 * those 13 characters.
	 */
	public int device_setDisplayReady(){
		if(!device_isConnected()){
			return 1;
		}
		char ch = 0x1C;	
		String string = ch + "     Ready" + ch + ch;
		if(string.length() < 4) return 27392;

		ResDataStruct respData = new ResDataStruct();
		TaskStartRet r =  sendCommand_helper("754620000"+Integer.toHexString(string.length()) +Common.asciiToHex(string),0, respData);
		return returnACK(r, respData);
	}
	/**
	 * Only one transport is registered, picked in the order audio, Bluetooth, USB; a null
	 * Bluetooth or USB object means nothing is registered.
	 */
	public void registerListen(){
		if(isAudioDeviceSelected()){
			_umMan.listener_register();
		}else if(isBluetoothDeviceSelected()){
			if(_bt != null){
				_bt.registerListen();
			}
		}else if(addUsbSupported && _usb != null){
			_usb.registerListen();
		}
	}
	/**
	 * The audio listener is always unregistered. After that, a non-null _usb takes precedence, so
	 * _bt is unregistered only when USB is unsupported or _usb is null.
	 */
	public void unregisterListen(){
		_umMan.listener_unregister();
		if(addUsbSupported && _usb != null){
			_usb.unregisterListen();
		}else if(_bt != null){
			_bt.unregisterListen();
		}

	}
	public void release(){
		if(isAudioDeviceSelected()){
			_umMan.release();
		}
	}


	/**
	 * Non-static inner class, so its methods read and write the enclosing device's connectedDevice
	 * and taskManager. Its private constructor means only IDT_Device creates it.
	 */
	public class TaskExport{
		private boolean allowSwitchReaders = true;

		private TaskExport(){
		}
		public ReaderInfo.DEVICE_TYPE getReaderType() {
			return connectedDevice;
		}
		/**
		 * Does nothing once switching is disallowed; device_connect disallows it, and within these
		 * classes only setAllowSwitchReaders can turn it back on.
		 */
		public void setReaderType(final ReaderInfo.DEVICE_TYPE type) 
		{
			if (allowSwitchReaders) 
			{
				connectedDevice = type;
				Common.setDeviceType(type);
			}
		}

		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}
		public void setAllowSwitchReaders(boolean allowSwitchReaders) {
			this.allowSwitchReaders = allowSwitchReaders;
		}
		public void stopTasks() {
			taskManager.task_stop();
		}
		public StructConfigParameters getConfig(){
			StructConfigParameters r = _umMan.getCfg_config();
			return r;
		}
		/**
		 * Calls device_connect, which also disables reader switching as a side effect.
		 */
		public boolean startConnectTask() {
			boolean r = device_connect();
			return r;
		}

	}
	/***************************************General Interface*****************************************************/
	public String config_getXMLVersionInfo() {
		return _umMan.getInfo_loadedXmlVersion();
	}
	public String phone_getInfoManufacture() {
		return _umMan.getInfo_Manufacturer();
	}
	public String phone_getInfoModel() {
		return _umMan.getInfo_Model();
	}

	static boolean _allowFallback = true;
	static boolean _forceOnline = false;
	static int _timeout = 0;
	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	private final int maxLoopNum = 2;
	private boolean readyForNextCommand = true;
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	private int timeout = 30;
	public static boolean audioUnplugged = false;
	/**
	 * Default reader type before any device_setDeviceType call; TaskExport.setReaderType can
	 * change it too.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/********************************* @Connection & Device Information ****************************************/

	/**
	 * Enables or disables verbose logging.
	 * This function should be used with log functions: log_setVerboseLoggingEnable(boolean), 
	 *                                              log_exportLogs(), log_setSaveLogEnable(boolean), log_deleteLogs()</br>
	 */	
	public void log_setVerboseLoggingEnable(boolean enableShowLog){
		_umMan.log_setEnableVerbose(enableShowLog);
	}

	public String log_exportLogs(){
		// Spaces are stripped from the model name, so the model "Pixel 7" on release "14" yields
		// "IDT_Log_Pixel7_14.zip".
		String filename = "IDT_Log_"+Build.MODEL.replaceAll(" ", "")+"_"+Build.VERSION.RELEASE+".zip";
		int fileCnt = UMLog.exportLogs(new File(Common.getSDRootFilePath()),"IDT_Log",filename);
		// With no log files, null is returned and nothing is deleted.
		if(fileCnt <= 0){
			UMLog.i("IDT SDK", "No log files found.");
			return null;
		}
		UMLog.i("IDT SDK","Total of "+ fileCnt +" log files are attached.");
		
		// Logs are deleted only after they are packed into the zip, and the returned path points
		// to that zip.
		log_deleteLogs();
		
		return Common.getSDRootFilePath() +  File.separator + filename;
	}
	public void log_setSaveLogEnable(boolean enable) {
		_umMan.log_setEnableSave(enable);
	}
	public int log_deleteLogs() {
		return _umMan.log_delete();
	}
	public void config_setXMLFileNameWithPath (String path) {
		_umMan.config_setPath(path);
	}
	public boolean config_loadingConfigurationXMLFile(boolean loadingUsingServer){
		return _umMan.config_load(loadingUsingServer);
	}
	/**
	 * Disables reader switching before anything else, even if the connection then fails. Only the
	 * audio path starts a connect task, and a failed volume check only notifies the listener
	 * without stopping it. For Bluetooth or USB this returns true only when already connected;
	 * otherwise r stays null and the result is false.
	 */
	public boolean device_connect() {


		TaskStartRet r = null;
		_taskExport.setAllowSwitchReaders(false);
		taskManager.setReaderXommunication(_umMan);
		
		if(isAudioDeviceSelected()){
			if(!isVolumeInControl()) m_recListener.msgAudioVolumeAjustFailed();
			r = taskManager.task_start_connect();
		}else if(_usb != null && _usb.isReaderConnected()){
			return true;
		}else if(_bt != null && _bt.isReaderConnected()){           
			return true;
		}

		if(TaskStartRet.SUCCESS == r){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Device disconnection for the audio jack reader.
	 */
	public void device_disconnect(){

        if(isAudioDeviceSelected()){
            _umMan.getIntern_IOManager().notifyIoManager();
            _umMan.getIntern_IOManager().stopRecordThread();
            taskManager.task_stop();
            _umMan.cxn_setDisconnected();
        }
	}
	/**
	 * Device connection state of the selected reader.
	 * @boolean : Return true if the device is connected, otherwise return false.
	 */
	public boolean device_isConnected(){
		if(isAudioDeviceSelected()){
			return _umMan.getState_isConnected();
		}else if(isBluetoothDeviceSelected()){
			if(_bt == null){
				return false;
			}
			return _bt.isReaderConnected();
		}else{
			if(_usb == null){
				return false;
			}
			return _usb.isReaderConnected();
		}
	}
	
	/**
	 * Returns true if either the USB or Bluetooth object is already connected, whatever type is
	 * selected. Otherwise the profile must be accepted by the audio manager before device_connect
	 * runs.
	 */
	public boolean device_connectWithProfile(StructConfigParameters profile){
		
		if(_usb != null && _usb.isReaderConnected()){
			return true;
		}else if(_bt != null && _bt.isReaderConnected()){           
			return true;
		}
		
		if(!_umMan.setCfg_config(profile)) return false;
		
		return device_connect();
	}

	/**
	 * Audio readers report success only when the swipe task starts; Bluetooth and USB pass through
	 * their own startSwipeCard result.
	 */
	private boolean _msr_startSwipeCard() {
		if(isAudioDeviceSelected()){
			TaskStartRet r = taskManager.task_start_swipe();
			if(TaskStartRet.SUCCESS == r){
				return true;
			}else{
				return false;
			}
		}else if(isBluetoothDeviceSelected()){
			return _bt.startSwipeCard();
		}else{
			return _usb.startSwipeCard();
		}
	}

	/**************************** @EMV Commands **************************************************************/

	/**
	 * Gets the LCD message from the reader, or sends pending LCD data to it.
	 * @param timeout Number of seconds that this command will attempt to retrieve a message.
	 * @param startTime Start time of when the command last checked from the reader.
	 * @param resData Receives the response data.
	 * @return true if response data was received, otherwise false.
	 */
	public boolean emv_getDisplayMessage(int timeout, long startTime, ResDataStruct resData){
		// This local shadows the static _timeout field and holds elapsed seconds.
		int _timeout = 0;
		TaskStartRet r = TaskStartRet.NO_RESPONSE;
		byte[] _lcd_data = null;
		if(lcd_data != null){
			_lcd_data = new byte[lcd_data.length];
			System.arraycopy(lcd_data, 0, _lcd_data, 0, lcd_data.length);
			lcd_data = null;
		}
		// For BTPAY readers the start time is reset to now, so the elapsed time counts from this
		// call.
		if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB){
			startTime = System.currentTimeMillis();
		}
		if(isAudioDeviceSelected()){
			// Example: startTime 40 s ago with timeout 30 gives 40 > 30, so the call returns false
			// without sending.
			_timeout = (int) ((System.currentTimeMillis() - startTime)/1000);
			if(_timeout > timeout){
				return false;
			}else if(audioUnplugged){
				audioUnplugged = false;
				return false;
			}
			if(_lcd_data == null){
				// With no pending display data, a null command is sent, which reads a message
				// rather than writing one.
				r = sendCommand_helper(null, 5,  resData);
			}else{
				// UniPay III and I_V wrap the data in grsiP2Command with 0x61 and 1; other audio
				// readers prefix "724901".
				if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V){	
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61,(byte)1,_lcd_data)), 5,  resData);
				}else{
					r = sendCommand_helper("724901"+Common.getHexStringFromBytes(_lcd_data), 0,  resData);
				}
			}
			if(r == TaskStartRet.SUCCESS && resData != null && resData.resData != null){
				return true;
			}else{
				return false;
			}
		}else if(isBluetoothDeviceSelected()){
			if(_lcd_data == null){
				return _bt.readMessage(timeout, startTime, resData);
			}else{
				r = sendCommand_helper("724901"+Common.getHexStringFromBytes(_lcd_data), 0,  resData);
				if(r == TaskStartRet.SUCCESS && resData != null && resData.resData != null){
					return true;
				}else{
					return false;
				}
			}
		}else{
			if(_lcd_data == null){
				return _usb.readMessage(timeout, startTime, resData);
			}else{
				if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VENDI){	
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61,(byte)1,_lcd_data)), 5,  resData);
				}else{
					r = sendCommand_helper("724901"+Common.getHexStringFromBytes(_lcd_data), 0,  resData);
				}
				if(r == TaskStartRet.SUCCESS && resData != null && resData.resData != null){
					return true;
				}else{
					return false;
				}
			}
		}

	}

	/**
	 * 
	 * @return True if a card swipe task is running, False otherwise
	 */	
	@Deprecated
	public boolean msr_isSwipeCardRunning() {
		if(taskManager.getState_getRunningTask() == RUNING_TASK.TASK_MSR){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Checks run in a fixed order: busy (29696), offline (261), not connected (1), then
	 * unsupported reader type (20). A return of 0 means the RKI task was started, not that it
	 * finished. _usb is passed even when null for non-USB readers.
	 */
	public int device_startRKI(){
		
		if(!readyForNextCommand){
			return 29696;
		}
		
		if(!Common.isOnline(context)){
			UMLog.i("IDT_Device", "RKI failed: No internet connection");
			return 261; 
		}
		
		if(!device_isConnected()){
			UMLog.i("IDT_Device", "RKI failed: reader not connected");
			return 1;
		}

		if(connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_III && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB 
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI 
				&& connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II){
			return 20;
		}

		taskManager.task_start_rki(m_recListener,_usb);
		
		return 0;

	}

	/**
	 * Rewrites respData.resData in place into just the payload, using one of three framings:
	 * DEVICE_BTMAG, a fixed 8-byte header match, or a default little-endian framing. An empty or
	 * null response is left untouched, and a malformed one becomes an empty array.
	 */
	private void convertIDG(ResDataStruct respData, int rkiparam){

		if(respData.resData == null || respData.resData.length == 0){
			return;
		}

		byte[] idgCmd = new byte[]{0x56, 0x69, 0x56, 0x4f, 0x74, 0x65, 0x63, 0x68};
		byte[] cmd = new byte[8];

		// cmd is filled only when the response is longer than 8 bytes; otherwise it stays zeroed
		// and cannot match idgCmd.
		if(respData.resData.length > 8){
			System.arraycopy(respData.resData, 0, cmd, 0, 8);
		}
		byte[] ret = new byte[respData.resData.length];
		System.arraycopy(respData.resData, 0, ret, 0, ret.length);
		if(connectedDevice == DEVICE_TYPE.DEVICE_BTMAG){
			if(ret.length < 2){
				respData.resData = new byte[0];
				return;
			}
			// BTMAG responses simply lose their first two bytes.
			respData.resData = new byte[ret.length - 2];
			System.arraycopy(ret, 2, respData.resData, 0, ret.length - 2);
		}else if(Arrays.equals(cmd, idgCmd)){
			if(ret.length < 14){
				respData.resData = new byte[0];
				return;
			}
			// Header framing puts a status byte at 11, a big-endian length at 12–13 and the
			// payload from 14. Example: ret is 20 bytes, bytes 12–13 are 00 06 and rkiparam is 2,
			// giving idgLen 6 and a 4-byte resData copied from index 16.
			respData.statusCode = ret[11];
			int idgLen= ((ret[12]&0x00FF)*256 + (ret[13]&0x00FF));
			if(idgLen > 0 && rkiparam >= 0 && idgLen >= rkiparam && idgLen <= ret.length - 14){
				respData.resData = new byte[idgLen - rkiparam];
				System.arraycopy(ret, 14+rkiparam, respData.resData, 0, idgLen- rkiparam);
				// Each responseIdxes entry marks where a further frame starts in ret. A frame runs
				// to the next index or to the end of ret and must hold at least the 14 header
				// bytes. Its payload is appended to resData, and the entry is overwritten with the
				// length read before it. Any bounds failure stops the merge, keeping what was
				// appended so far.
				if(respData.responseIdxes != null){
					for(int i=0; i<respData.responseIdxes.length; i++){
						int start = respData.responseIdxes[i];
						if(start < 0 || start > ret.length){
							break;
						}
						//Calculate the length to sub-string to
						int tempLen;
						if(i == respData.responseIdxes.length - 1){
							tempLen = ret.length - respData.responseIdxes[i];
						}else{
							tempLen = respData.responseIdxes[i + 1] - respData.responseIdxes[i]; 
						}
						if(tempLen < 14 || tempLen > ret.length - start){
							break;
						}
						byte[] temp = new byte[tempLen];
						System.arraycopy(ret,respData.responseIdxes[i],temp, 0,tempLen);
						respData.responseIdxes[i] = idgLen;
						idgLen= ((temp[12]&0x00FF)*256 + (temp[13]&0x00FF));
						if(idgLen > tempLen - 14){
							break;
						}
						if(idgLen > 0){
							if(respData.resData.length > respData.responseIdxes[i]){
								break;
							}
							byte[] tmp = new byte[respData.resData.length];
							System.arraycopy(respData.resData, 0, tmp, 0,respData.resData.length);
							respData.resData = new byte[respData.responseIdxes[i] +  idgLen];
							System.arraycopy(tmp, 0, respData.resData, 0, tmp.length);						
							System.arraycopy(temp, 14, respData.resData, tmp.length, idgLen);
						}
					}
				}
			}else
				respData.resData = new byte[0];
		}else{
			if(ret.length < 4){
				respData.resData = new byte[0];
				return;
			}
			// Default framing reads the length little-endian from bytes 1 (low) and 2 (high),
			// minus one, with the payload from index 4. Example: ret[1]=0x05 and ret[2]=0x00 give
			// idgLen 4, so bytes 4–7 are copied, which needs ret to be at least 8 long.
			int idgLen= ((ret[2]&0x00FF)*256 + (ret[1]&0x00FF)) - 1;
			if(idgLen > 0 && idgLen <= ret.length - 4){
				respData.resData = new byte[idgLen];
				System.arraycopy(ret, 4, respData.resData, 0, idgLen);
			}
			else
				respData.resData = new byte[0];
		}
	}

}
