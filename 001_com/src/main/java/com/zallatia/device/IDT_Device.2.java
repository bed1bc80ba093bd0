package com.zallatia.device;
import android.content.Context;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

public class IDT_Device {
	/**
	 * Static, so every instance shares one USB HID transport.
	 */
	private static IDTechUsbHid usbHid = null;
	private IDTechRS232 rs232 = null;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;
	
	public OnReceiverListener m_recListener;
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private USBBypassListener usbBypassListener;
	private FirmwareUpdateTool firmwareUpdateTool;
	private TaskExport taskExport;
	private byte commType = 4;
	private boolean bluetoothLEActive = false;
	private boolean demoModeEnabled = false;
	private boolean supportsBleApi = false;

	/**
	 * These flags are static and shared by every instance and thread that uses this class.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean isThreadReading = false;
	public static boolean audioUnplugged = false;
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	public static boolean readyForCardSwipe = true;
	public static boolean isTransactionRead = false;
	public static boolean isVP6300 = false;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	private boolean connectionValidationSkipped = false;
	private ReaderInfo.DEVICE_TYPE bypassDeviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;
	public static Context context;

	private byte[] lastResponse = null;
	private boolean isAlternateMode = false;

	//Bluetooth connection flag
	private boolean bluetoothConnectedFlag = false;
	
	/**
	 * Only the first matching transport is unregistered. USB HID counts only when supportsBleApi
	 * is set.
	 */
	public void unregisterListen() {
		// Comm Manager
  		audioCommManager.listener_unregister();

  		// Let the current device unregister
  		if (supportsBleApi && usbHid != null) {
  			usbHid.unregisterListen();
  		} else if (rs232 != null) {
  			rs232.unregisterListen();
  		} else if (bluetooth != null) {
  			bluetooth.unregisterListen();
  		} else if (bluetoothLE != null) {
  			bluetoothLE.unregisterListen();
  		}
	}

	/**
	 * this function is provide you way to release CommManagerAudio instance
	 * @see CommManagerAudio
	 */
	public void release() {
		// Only the first matching transport is handled. If none matches, no flags are reset and
		// deviceDisconnected is not called.
		if (isAudioJackDevice()) {
			isCommandRunning = false;
			isThreadReading = false;
			readyForCardSwipe = true;
			
			audioCommManager.release();
			isAlternateMode = false;
			isVP6300 = false;
			m_recListener.deviceDisconnected();
		} else if (supportsBleApi && usbHid != null) {
			isCommandRunning = false;
			isThreadReading = false;
			readyForCardSwipe = true;
			isAlternateMode = false;
			isVP6300 = false;
			m_recListener.deviceDisconnected();
		} else if (rs232 != null) {
			isCommandRunning = false;
			isThreadReading = false;
			readyForCardSwipe = true;
			isAlternateMode = false;
			isVP6300 = false;
			m_recListener.deviceDisconnected();
		} else if (bluetooth != null || bluetoothLE != null) {
			isCommandRunning = false;
			isThreadReading = false;
			readyForCardSwipe = true;
			// The Bluetooth connected flag is cleared only on this path.
			bluetoothConnectedFlag = false;
			isAlternateMode = false;
			isVP6300 = false;
			m_recListener.deviceDisconnected();
		}
	}

	/**
	 * Get current version of XML file
	 *
	 * @return XML Version
	 * @see CommManagerAudio
	 */
	public String config_getXMLVersionInfo() {
		return audioCommManager.getInfo_loadedXmlVersion();
	}

	/**
	 * Get phone or tablet manufacturer name
	 * @return Manufacturer name
	 */
	public String phone_getInfoManufacture() {
		return audioCommManager.getInfo_Manufacturer();
	}

	/**
	 * Get phone or tablet Model name
	 * @return Model name
	 */
	public String phone_getInfoModel() {
		return audioCommManager.getInfo_Model();
	}

	/**
	 * this function is provide you way to check if its require for cancel
	 * @return state of cancelTransaction, it return True if cancel required, else return False
	 */
	public static boolean getCancelTransaction() {
		return cancelTransaction;
	}

	public void log_setVerboseLoggingEnable(boolean blnIsVerbose)
	{
		audioCommManager.log_setEnableVerbose(blnIsVerbose);	
	}
	
	/**
	 * this function is to Enable or Disable the Saving Log.
	 * @param enableSaveLog 
	 */
	public void log_setSaveLogEnable(boolean enableSaveLog)
	{
		audioCommManager.log_setEnableSave(enableSaveLog);	
	}

	/**
	 * This function is to delete all the log file
	 * @return the number of file's deleted
	 */
	public int log_deleteLogs()
	{
		return audioCommManager.log_delete();
	}

	/**
	 * Set XML file with file path.
	 * @param xmlFileNameWithPath XML file that going to install on Android device
	 * @see CommManagerAudio
	 */
	public void config_setXMLFileNameWithPath(String xmlFileNameWithPath)
	{
		audioCommManager.config_setPath(xmlFileNameWithPath);
	}

	/**
	 * Loading configuration XML file to system.
	 *
	 * @param autoUpdate passed on to the audio comm manager's loader
	 * @return it will return true, if XML is loaded success, otherwise it returns false
	 * @see CommManagerAudio
	 */
	public boolean config_loadingConfigurationXMLFile(boolean autoUpdate)
	{
		return audioCommManager.config_load(autoUpdate);
	}

	/**
	 * This function is to Open the connection with the reader
	 * @return true if the connection is successfully opened, otherwise false
	 * @see CommManagerAudio
	 */
	public boolean device_connect() {
		// When validation is skipped, audio readers connect as the PUS type mapped from the bypass
		// device type. A type not listed leaves pusType null.
		if (connectionValidationSkipped) {
			TaskManager.TaskStartRet ret = null;
			// Reader switching is turned off before every connect attempt.
			taskExport.setAllowSwitchReaders(false);
			taskManager.setReaderXommunication(audioCommManager);
			
			if (isAudioJackDevice()) {
				if(!ensureMaxVolume()) {
					m_recListener.msgAudioVolumeAjustFailed();
				}
				
				Common.PUSType pusType = null;

				if (bypassDeviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
					pusType = Common.PUSType.MSR1xx;
				} else if (bypassDeviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
					pusType = Common.PUSType.MSR3xx;
				} else if (bypassDeviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
					pusType = Common.PUSType.UniPay;
				} else if (bypassDeviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					pusType = Common.PUSType.UniPay;
				} else if (bypassDeviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
					pusType = Common.PUSType.UniPay;
				}

				ret = taskManager.task_start_connect(pusType);
			} else {
				// Non-audio transports are not opened here. The call returns true only if one is
				// already connected; otherwise ret is still null and the result is false.
				if (usbHid != null && usbHid.isReaderConnected()) {
					return true;
				} else if (rs232 != null && rs232.isReaderConnected()) {
					return true;
				} else if (bluetooth != null && bluetooth.isReaderConnected()) {
					return true;
				} else if (bluetoothLE != null && bluetoothLE.isReaderConnected()) {
					return true;
				}
			}
			
			return TaskManager.TaskStartRet.SUCCESS == ret;
		}
		
		TaskManager.TaskStartRet ret = null;
		taskExport.setAllowSwitchReaders(false);
		taskManager.setReaderXommunication(audioCommManager);
		
		if (isAudioJackDevice()) {
			if(!ensureMaxVolume()) {
				m_recListener.msgAudioVolumeAjustFailed();
			}
			ret = taskManager.task_start_connect();
		} else {
			if (usbHid != null && usbHid.isReaderConnected()) {
				return true;
			} else if (rs232 != null && rs232.isReaderConnected()) {
				return true;
			} else if (bluetooth != null && bluetooth.isReaderConnected()) {
				return true;
			} else if (bluetoothLE != null && bluetoothLE.isReaderConnected()) {
				return true;
			}
		}
		
		return TaskManager.TaskStartRet.SUCCESS == ret;
	}

	/**
	 * Only records the choice; it takes effect on the next device_connect.
	 */
	public void device_ConnectWithoutValidation(boolean connectionValidationSkipped, ReaderInfo.DEVICE_TYPE deviceType) {
		this.connectionValidationSkipped = connectionValidationSkipped;
		bypassDeviceType = deviceType;
	}

	/**
	 * The checks follow the device type, not which transport objects exist. Any type not matched
	 * falls back to USB HID, and a missing transport reports false.
	 */
	public boolean device_isConnected() {
		if (isAudioJackDevice()) {
			return audioCommManager.getState_isConnected();
		} else if (isBtPayOrMagDevice()) {
			if (bluetooth == null) {
				return false;
			}
			
			return bluetooth.isReaderConnected();
		} else if (isBluetoothLeDevice()) {
			if (bluetoothLE == null) {
				return false;
			}
			
			return bluetoothLE.isReaderConnected();
		} else if (isRs232Device()) {
			if (rs232 == null) {
				return false;
			}

			return rs232.isReaderConnected();
		}
		
		if (usbHid == null) {
			return false;
		}
		
		return usbHid.isReaderConnected();
	}
	
	/**
	 * This function is to Open the connection with audio jack device according the profile
	 * @param _profile configuration parameters to apply before connecting
	 * @return true when the connection is successfully opened	
	 * @see CommManagerAudio
	 */
	public boolean device_connectWithProfile(StructConfigParameters _profile)
	{
		// If any transport is already connected, the profile is not applied and true is returned.
		if (usbHid != null && usbHid.isReaderConnected()) {
			return true;
		} else if (rs232 != null && rs232.isReaderConnected()) {
			return true;
		} else if (bluetooth != null && bluetooth.isReaderConnected()) {
			return true;
		} else if (bluetoothLE != null && bluetoothLE.isReaderConnected()) {
			return true;
		}

		// A profile rejected by the audio manager stops the connect before device_connect runs.
		if ( false == audioCommManager.setCfg_config(_profile))
		{
			return false;
		}

		return device_connect();	
	}

	/**
	 * Returns true at once if resData already holds more than 10 bytes. Otherwise, a pending
	 * display message from lastResponse is sent back to the reader; with no pending message, the
	 * next response is read. It answers whether a usable response or a forwarded message resulted.
	 */
	private boolean waitForEmvResponse(int timeoutSeconds, long timeBegin, ResDataStruct resData) {
		if (resData != null && resData.resData != null && resData.resData.length > 10) {
			return true;
		}
		
		TaskManager.TaskStartRet ret = TaskManager.TaskStartRet.NO_RESPONSE;
		
		// Check if there a display message, this is return along with tlv result
		byte[] _lcd_data = null;
		
		if (lastResponse != null) {
			_lcd_data = new byte[lastResponse.length];
		
			try {
				System.arraycopy(lastResponse, 0, _lcd_data, 0, lastResponse.length);
			} catch (ArrayIndexOutOfBoundsException ex) {
				return false;
			}
		
			// lastResponse is consumed here, so each display message is forwarded at most once.
			lastResponse = null;
		}

		UMLog.i("emv_getDisplayMessage", "_lcd_data length: " + (_lcd_data != null && _lcd_data.length > 0 ? _lcd_data.length : 0));
		UMLog.i("emv_getDisplayMessage", "_lcd_data: " + (_lcd_data != null && _lcd_data.length > 0 ? Common.base16Encode(_lcd_data) : "null"));

		// For BTPAY readers the timeout is counted from this call, not from the caller's start
		// time.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			timeBegin = System.currentTimeMillis();
		}
		
		if (isAudioJackDevice()) {
			// Elapsed time is truncated to whole seconds and compared with >. A 5-second timeout
			// therefore still passes at 5.9 s.
			int waitTime = (int) ((System.currentTimeMillis() - timeBegin)/1000);
			if(waitTime > timeoutSeconds) {
				return false;
			}
			
			if(audioUnplugged == true) {
				// The unplug flag is cleared when read, so a single unplug fails only one wait.
				audioUnplugged = false;
				return false;
			}
			
			if (_lcd_data == null) {
				ret 	= sendCommand(null, 5, resData);
			} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				String sendStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
				ret = sendCommand(sendStr, 5, resData);
			} else {
				String sendStr = "7249" + "01" + Common.getHexStringFromBytes(_lcd_data);
				ret 	= sendCommand(sendStr, 0, resData);
			}

			if (ret == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
				return true;
			} else if (emvCancelTransaction) {
				return true;
			}

			return false;
		}
		
		if (isBtPayOrMagDevice()) {
			if (_lcd_data == null) {
                // isTransactionRead stays true only for the duration of the blocking read and is
                // reset whatever the result.
                isTransactionRead = true;
				boolean ret_b = bluetooth.readMessage(timeoutSeconds, timeBegin, resData);
				isTransactionRead = false;
				return ret_b;
			} else {
				String sendStr = "7249" + "01" + Common.getHexStringFromBytes(_lcd_data);
				ret = sendCommand(sendStr, 0, resData);
				if (ret == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
					return true;
				}

				return false;
			}
		}

		if (isBluetoothLeDevice()) {
			if (_lcd_data == null) {
				long rawResponseTimeStart = System.currentTimeMillis();
				isTransactionRead = true;
				boolean ret_b = bluetoothLE.emv_readMessage(timeoutSeconds, rawResponseTimeStart, resData, false);
				isTransactionRead = false;
				UMLog.i("emv_getDisplayMessage", "readMessage resData length: " + (resData != null  && resData.resData != null && resData.resData.length > 0 ? resData.resData.length : 0));
				UMLog.i("emv_getDisplayMessage", "readMessage resData: " + (resData != null  && resData.resData != null && resData.resData.length > 0 ? Common.base16Encode(resData.resData) : "null"));
				UMLog.i("emv_getDisplayMessage", "bRet: " + ret_b);
				return ret_b;
			} else {
				if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
						|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
					UMLog.i("emv_getDisplayMessage", "Send 0x61-01: " + Common.base16Encode(_lcd_data));
					String sendStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
					// These readers take the display message as command 0x61-01 with no reply. The
					// method returns true without waiting.
					sendCommandWithoutResponse(sendStr, 5);
					return true;
				} else {
					if (resData != null && resData.resData != null) {
						UMLog.i("emv_getDisplayMessage", "return true");
						return true;
					} else {
						UMLog.i("emv_getDisplayMessage", "return false");
						return false;
					}
				}
			}
		}
		
		if (isRs232Device()) {
			if (_lcd_data == null) {
				isTransactionRead = true;
				boolean ret_b = rs232.readMessage(timeoutSeconds, timeBegin, resData, false);
				isTransactionRead = false;
				return ret_b;
			} else {
				if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
					String sendStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
					sendCommandWithoutResponse(sendStr, 5);
					return true;
				} else {
					if (ret == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
						return true;
					}
					
					return false;
				}
			}
		}

		if (_lcd_data == null) {
			isTransactionRead = true;
			boolean ret_b = usbHid.readMessage(timeoutSeconds, timeBegin, resData, false);
			isTransactionRead = false;
			return ret_b;
		} else {
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				String sendStr = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data));
				sendCommandWithoutResponse(sendStr, 5);
				return true;
			} else {
				// Prefix: total length + 2, then the message length little-endian. A 10-byte
				// message gives 0x0C 0x0A 0x00. The (byte) casts keep only the low 8 bits.
				byte[] dataToSend = new byte[_lcd_data.length + 3];
				dataToSend[0] = (byte)(_lcd_data.length + 2);
				dataToSend[1] = (byte)(_lcd_data.length);
				dataToSend[2] = (byte)(_lcd_data.length >> 8);
				
				try {
					System.arraycopy(_lcd_data, 0, dataToSend, 3, _lcd_data.length);
				} catch (ArrayIndexOutOfBoundsException ex) {
					return false;
				}
				
				String sendStr = "7249" + "01" + Common.getHexStringFromBytes(dataToSend);
				ret = sendCommand(sendStr, 5, resData);
				// The reply is unwrapped with offset 1 before resData is checked.
				parseResponseData(resData, 1);
				if (ret == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	@Deprecated
	public boolean msr_isSwipeCardRunning()
	{
		if (taskManager.getState_getRunningTask() == TaskManager.RUNING_TASK.TASK_MSR)
			return true;
		else
			return false;
	}
	
	/**
	 * This function is to  Initiate Remote Key Injection (RKI) process
	 * @return message code.
	 */
	public int device_startRKI() {
		return device_startRKI(null, false);
	}
	
	public int device_startRKI(boolean isDemo) {
		return device_startRKI(null, isDemo);
	}
	
	public int device_startRKI(String propertyId) {
		return device_startRKI(propertyId, false);
	}
	
	/**
	 * Codes: 29696 while a command or swipe is pending, 261 with no internet, 1 when the reader is
	 * not connected, 20 for an unsupported device type, 0 once the task is started. 0 does not
	 * mean the key injection finished.
	 */
	public int device_startRKI(String propertyId, boolean isDemo) {
		if (false == readyForNextCommand ||  false == readyForCardSwipe) {
			return 29696;
		}
		
		if (!Common.isOnline(context)) {
			UMLog.i("IDT_Device", "RKI failed: No internet connection");
			return 261;
		}
		
		if (!device_isConnected()) {
			UMLog.i("IDT_Device", "RKI failed: reader not connected");
			return 1;
		}
		
		// The demo flag is static and is set before the type check, so it stays set even when 20
		// is returned.
		RemoteKeyInjectionTask.isDemo = isDemo;
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			// BT variants inject over BLE, the COM variant over RS-232, and all others over USB
			// HID.
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				taskManager.task_start_rki(m_recListener, bluetoothLE, propertyId);
			} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
				taskManager.task_start_rki(m_recListener, rs232, propertyId);
			} else {
				taskManager.task_start_rki(m_recListener, usbHid, propertyId);
			}
		} else {
			return 20;
		}
		
		return 0;
	}
	
	/**
	 * This function is to Set URL for Symmetric Remote Key Injection
	 * @param url Url used for web service that required for SRKI
	 */
	public void device_setSymmetric_RKI_URL(String url) {
		// The target field depends on deviceType when this is called, so set it after the device
		// type is known.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				) {
			RemoteKeyInjectionTask.SRKI_URL = url;
		} else {
			RemoteKeyInjectionTask.LSRKI_URL = url;
		}
	}
	
	/**
	 * Always returns false.
	 */
	public static boolean getUSBBypass() {
		return false;
	}
	
	/**
	 * Always returns 0, whatever the input.
	 */
	public static int rVD(byte[] p_resData) {
		return 0;
	}
	
	public TaskManager.TaskStartRet sendAudioCommand_helper(String command, int timeout, ResDataStruct response) {
		return sendCommand(command, timeout, response);
	}
	
	/**
	 * Normalizes resData in place to just the payload. Empty or null data is left as is, and
	 * UNIMAG responses are never changed. offset 1 drops the first payload byte in the framed
	 * branch but keeps one extra leading byte in the length-prefixed branch.
	 */
	private static void parseResponseData(ResDataStruct _response_data_struct, int offset) {
		if (_response_data_struct.resData == null || _response_data_struct.resData.length == 0) {
			return;
		}

		// 8-byte response header marker
		byte[] reservedStrig = new byte[]{0x56, 0x69, 0x56, 0x4f, 0x74, 0x65, 0x63, 0x68};
		byte[] reservedStrigForCommand = new byte[8];
		// The header buffer is filled only when there are more than 8 bytes. Otherwise it stays
		// all zeros and the framed branch is not taken.
		if (_response_data_struct.resData.length > 8) {
			System.arraycopy(_response_data_struct.resData, 0, reservedStrigForCommand, 0, 8);
		}

		byte[] respData = new byte[_response_data_struct.resData.length];

		try {
			System.arraycopy(_response_data_struct.resData, 0, respData, 0, respData.length);
		} catch (ArrayIndexOutOfBoundsException ex) {
			return;
		}

		// BTMAG responses lose their first two bytes and nothing else.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			_response_data_struct.resData = new byte[respData.length - 2];
			try { 
				System.arraycopy(respData, 2, _response_data_struct.resData, 0, respData.length - 2);
			} catch (ArrayIndexOutOfBoundsException ex) {
				return;
			}
		} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
			return;
		} else {
			if (Arrays.equals(reservedStrigForCommand, reservedStrig)) {
				// Framed layout: status at byte 11, big-endian payload length at bytes 12-13,
				// payload from byte 14. At least 15 bytes are needed to read the length, and
				// length + 16 must fit. For example, bytes 12-13 of 0x00 0x05 need 21 bytes in
				// total.
				if (respData.length < 15) {
					return;
				}
				
				_response_data_struct.statusCode = respData[11];
				int length = (((respData[12] & 0xff) << 8)) + ((respData[13] & 0xff));
				
				if (length + 16 > respData.length) {
					return;
				}
				
				if (length > 0) {
					// With offset 1 and length 5, this copies 4 bytes starting at index 15.
					_response_data_struct.resData = new byte[length - offset];
					System.arraycopy(respData, offset + 14, _response_data_struct.resData, 0, length - offset);
					// check multi-packet
					if(_response_data_struct.responseIdxes != null){
						for(int index = 0; index < _response_data_struct.responseIdxes.length; index ++){
							byte[] localBuffer;
							
							if(index == _response_data_struct.responseIdxes.length - 1){
								localBuffer = new byte[respData.length - _response_data_struct.responseIdxes[index]];
							}else{
								localBuffer = new byte[_response_data_struct.responseIdxes[index + 1] - _response_data_struct.responseIdxes[index]];
							}
							
							try {
								System.arraycopy(respData, _response_data_struct.responseIdxes[index], localBuffer, 0, localBuffer.length);
							} catch (ArrayIndexOutOfBoundsException ex) {
								return;
							}
							
							// The entry is overwritten with the previous packet's declared length.
							// That value then sets the size of the grown buffer, so the array no
							// longer holds packet starts after this loop.
							_response_data_struct.responseIdxes[index] = length;
							length = (((localBuffer[12] & 0xff) << 8)) + ((localBuffer[13] & 0xff));
							
							if(length > 0){
								try {
									byte[] tmp = new byte[_response_data_struct.resData.length];
									System.arraycopy(_response_data_struct.resData, 0, tmp, 0, _response_data_struct.resData.length);
									
									_response_data_struct.resData = new byte[_response_data_struct.responseIdxes[index] + length];
									System.arraycopy(tmp, 0, _response_data_struct.resData, 0, tmp.length);
									System.arraycopy(localBuffer, 14, _response_data_struct.resData, tmp.length, length);
								} catch (ArrayIndexOutOfBoundsException ex) {
									return;
								}
							}
						}
					}
				} else {
					_response_data_struct.resData = new byte[0];
				}

				return;
			} else {
				// Unframed layout: little-endian length at bytes 1-2, minus one. For example, 0x05
				// 0x00 gives 4. Data starts at index 4 - offset and runs for length + offset
				// bytes, and length + 7 must fit.
				int length = (((respData[2] & 0xff) << 8)) + ((respData[1] & 0xff)) - 1;
				
				if (length + 7 > respData.length) {
					return;
				}
				
				if (length + offset > 0) {
					_response_data_struct.resData = new byte[length + offset];
					
					try {
						System.arraycopy(respData, 4 - offset, _response_data_struct.resData, 0, length + offset);
					} catch (ArrayIndexOutOfBoundsException ex) {
						return;
					}
				} else {
					_response_data_struct.resData = new byte[0];
				}
			}
		}
	}
}
