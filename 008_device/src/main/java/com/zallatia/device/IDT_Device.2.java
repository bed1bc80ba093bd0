/*
 * Routes card-reader operations to one transport: the audio-jack manager and task manager,
 * Bluetooth, Bluetooth LE, RS232, or USB HID. USB is the fallback when no other transport is
 * selected. Each public call checks the selected transport and forwards to that object. Display
 * polling hands over a pending LCD payload once, and remote key injection is started only when the
 * reader is idle, online and connected. A set of static flags and a static byte buffer are shared
 * by every instance. The buffer carries data pushed in through the USB bypass until rVD drains it.
 */
package com.zallatia.device;
import android.content.Context;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

/**
 * <p>
 * Interface for USB HID readers, RS232 readers and Android Audio jack readers.
 * 
 *
 */

public class IDT_Device {

	/**
	 * Static, so every instance shares one USB HID connection; it is also the object used by the
	 * bypass methods.
	 */
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;
	
	private Context context;
	
	/**
	 * Read in emv_getDisplayMessage: when set, a failed audio poll still returns true.
	 */
	public static boolean emvCancelTransaction = false;

	private final TaskManager taskManager;
	private final CommManagerAudio _umMan;

	private OnReceiverListener m_recListener;
	private USBBypassListener bypassListener;
	
	/**
	 * Static field; emv_getDisplayMessage declares a local of the same name that hides it.
	 */
	static int _timeout = 0;
	
	private boolean readyForNextCommand = true;
	
	/**
	 * Set true by an unplug event and cleared by the next audio display poll, which then returns
	 * false once.
	 */
	public static boolean audioUnplugged = false;

	public static boolean readyForCardSwipe = true;
	public static boolean isTransactionRead = false;
	
	/**
	 * Static and shared by every instance; it starts as DEVICE_UNIMAG and decides which command
	 * format and RKI transport are used.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Audio state comes from the CommManagerAudio manager. Every other transport reports false
	 * while its object is still null, and USB is checked last as the default.
	 */
	public boolean device_isConnected(){
		if(isAudioDeviceSelected()){
			return _umMan.getState_isConnected();
		}
		else if(isBluetoothDeviceSelected()){
			if(_bt == null)
				return false;
			return _bt.isReaderConnected();
		}
		else if(isBluetoothLEDeviceSelected()){
			if(_btle == null)
				return false;
			return _btle.isReaderConnected();
		}
		else if(isRS232DeviceSelected()){
			if(_com == null)
				return false;
			return _com.isReaderConnected();
		}
		if(_usb == null)
			return false;
		return _usb.isReaderConnected();
	}
	
	/**
	 * Returns true at once if any non-audio transport already reports a connection, without
	 * touching the profile. Otherwise the profile must be accepted by the audio manager before
	 * device_connect is tried; a rejected profile gives false.
	 */
	public boolean device_connectWithProfile(StructConfigParameters profile){
		if (_usb != null && _usb.isReaderConnected()) {
			return true;
		}
		if (_com != null && _com.isReaderConnected()) {
			return true;
		}
		if (_bt != null && _bt.isReaderConnected()) {
			return true;
		}
		if (_btle != null && _btle.isReaderConnected()) {
			return true;
		}
		if(!_umMan.setCfg_config(profile)){
			return false;
		}
		return device_connect();
	}

	/**
	 * Audio counts as started only when the task manager answers SUCCESS; other transports return
	 * their own startSwipeCard result.
	 */
	private boolean _msr_startSwipeCard(){
		if(isAudioDeviceSelected()){
			TaskManager.TaskStartRet r = taskManager.task_start_swipe();
			if(TaskManager.TaskStartRet.SUCCESS == r){
				return true;
			}
			return false;
		}else if(isBluetoothDeviceSelected()){
			return _bt.startSwipeCard();
		}else if(isBluetoothLEDeviceSelected()){
			return _btle.startSwipeCard();
		}else if(isRS232DeviceSelected()){
			return _com.startSwipeCard();
		}
		return _usb.startSwipeCard();
	}

	/**
	 * Pending display payload; emv_getDisplayMessage copies it and clears it so it is sent on one
	 * call only.
	 */
	private byte[] lcd_data = null;
	
	/**
	 * Returns true without polling when resData already holds more than 10 bytes. Otherwise it
	 * either reads the next message or sends the pending display payload, in the format that suits
	 * the transport and device type.
	 */
	public boolean emv_getDisplayMessage(int timeout, long startTime, ResDataStruct resData){
		if(resData != null && resData.resData != null && resData.resData.length > 10){
			return true;
		}
		TaskStartRet r = TaskStartRet.NO_RESPONSE;
		
		byte[] _lcd_data = null;
		// The copy is taken and the field cleared before any sending, so a second call polls
		// normally instead of resending.
		if(lcd_data != null){
			_lcd_data = new byte[lcd_data.length];
			System.arraycopy(lcd_data, 0, _lcd_data, 0, lcd_data.length);
			lcd_data = null;
		}
		// For these device types the timeout clock restarts on each call rather than running from
		// the caller's start time.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
			startTime = System.currentTimeMillis();
		}
		if(isAudioDeviceSelected()){
			// Elapsed whole seconds; for example, a startTime 7000 ms ago against a timeout of 5
			// gives 7 > 5, so the call returns false.
			int _timeout = (int)((System.currentTimeMillis() - startTime)/1000);
			if(_timeout > timeout){
				return false;
			}
			if(audioUnplugged){
				audioUnplugged = false;
				return false;
			}
			if(_lcd_data == null)
				r = sendCommand_helper(null, 5, resData);
			else {
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ){
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61, (byte) 0x01, _lcd_data)), 5, resData);
				}else
				r = sendCommand_helper("7249"+"01"+Common.getHexStringFromBytes(_lcd_data), 0, resData);
			}
			if(r == TaskStartRet.SUCCESS && resData != null && resData.resData != null)
				return true;
			else{
				// A cancelled transaction reports true even on failure, so the caller's polling
				// loop can end.
				if(emvCancelTransaction)
					return true;
				return false;
			}
		} else if(isBluetoothDeviceSelected()){
			if(_lcd_data == null){
				// Raised only for the duration of the blocking read, so other code can tell a
				// transaction read is in progress.
				isTransactionRead = true;
				boolean bRet = _bt.readMessage(timeout, startTime, resData);
				isTransactionRead = false;
				return bRet;
			}
			else {
				r = sendCommand_helper("7249" +"01"+Common.getHexStringFromBytes(_lcd_data), 0, resData);
				if(r == TaskStartRet.SUCCESS && resData != null && resData.resData != null)
					return true;
				else
					return false;
			}
		} else if(isBluetoothLEDeviceSelected()){
			if(_lcd_data == null){
				// BLE always measures its timeout from this call.
				startTime = System.currentTimeMillis();
				isTransactionRead = true;
				boolean bRet = _btle.readMessage(timeout, startTime, resData, false);
				isTransactionRead = false;
				return bRet;
			}else {
				// Other device types send nothing here, so r stays NO_RESPONSE and the call
				// returns false.
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61, (byte) 0x01, _lcd_data)), 5, resData);
				
				if(r == TaskStartRet.SUCCESS && resData != null && resData.resData != null)
					return true;
				else
					return false;
			}
		} else if(isRS232DeviceSelected()){
			if(_lcd_data == null){
				isTransactionRead = true;
				boolean bRet = _com.readMessage(timeout, startTime, resData, false);
				isTransactionRead = false;
				return bRet;
			}else {
				// As with BLE, a device type other than this one leaves r at NO_RESPONSE and
				// returns false.
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61, (byte) 0x01, _lcd_data)), 5, resData);
				
				if(r == TaskStartRet.SUCCESS && resData != null && resData.resData != null)
					return true;
				else
					return false;
			}
		} else {
			if(_lcd_data == null){
				isTransactionRead = true;
				boolean bRet = _usb.readMessage(timeout, startTime, resData, false);
				isTransactionRead = false;
				return bRet;
			}else {
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ){
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61, (byte) 0x01, _lcd_data)), 5, resData);
				}else {
					// Builds a three-byte length prefix before the payload. For a 5-byte payload:
					// data[0]=7, data[1]=5 and data[2]=0 (length low byte, then high byte), then
					// the 5 bytes, 8 bytes in all.
					byte[] data = new byte[_lcd_data.length + 3];
					int len = _lcd_data.length + 2;
					data[0] = (byte) len;
					len = _lcd_data.length;
					data[1] = (byte) (len & 0x00FF);
					data[2] = (byte) ((len >> 8) & 0x00FF);
					System.arraycopy(_lcd_data, 0, data, 3, _lcd_data.length);
					
					r = sendCommand_helper("7249" +"01"+Common.getHexStringFromBytes(data), 5, resData);
					// The reply is unwrapped with an offset of 1, dropping the first payload byte.
					convertIDG(resData, 1);
				}
				if(r == TaskStartRet.SUCCESS && resData != null && resData.resData != null)
					return true;
				else
					return false;
			}
		}
	}
	
	/**
	 * <p>
	 * Checks if the swipe card function is currently running
	 * 
	 * The function will check whether or not the device is in a listening state (if startSwipeCard() has been called)
	 *
	 * @return	<b>true</b> : the device is in a listening state, it is accepting swipe data <br>
	 * <b>false</b>: the device is not accepting card swipes
	 */
	@Deprecated
	public boolean msr_isSwipeCardRunning(){
		// Only the audio task manager's running task is consulted, so swipes on other transports
		// are not reflected.
		if(taskManager.getState_getRunningTask() == TaskManager.RUNING_TASK.TASK_MSR){
			return true;
		}
		return false;
	}
	
	/** Starts the remote key injection command
	 *  Will need to have the _context to find out the internet status
	 * @return
	 */
	public int device_startRKI()
	{
		// if we're in the middle of something, don't start RKI
		if(readyForNextCommand && readyForCardSwipe )
		{
			// make sure we're online
			if(!Common.isOnline(context))
			{
				UMLog.i("IDT_Device","RKI failed: No internet connection");
				// No reader work is tried without connectivity; this path returns 261 after
				// logging.
				return 261;
			}
			else
			{
				// and connected
				if(!device_isConnected())
				{
					UMLog.i("IDT_Device","RKI failed: reader not connected");
					return 1;
				}
				else
				{
					// this is what the RKI thread needs
					if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || 
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
    						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
    						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB ||
    						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
    						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
    						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
    						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
    						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || 
    						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || 
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM || 
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
					{
						if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT){
							// VP3300_BT runs RKI over the BLE object and VP3300_COM over RS232;
							// every other listed type goes through the USB object.
							taskManager.task_start_rki(m_recListener, _btle);
						}else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
							taskManager.task_start_rki(m_recListener, _com);
						} else {
							taskManager.task_start_rki(m_recListener, _usb);
						}
					}
					else
					{
						// We can only support those devices
						return 20;
					}
					// 0 means the RKI task was requested; its progress reaches m_recListener.
					return 0;
				}
			}
		}
		else
		{
			// Returned when a command or swipe is already pending.
			return 29696;
		}
	}
	
	/** Sets the URL for the Remote Key Injection command
	 * 
	 * @param srki_url the url to be hit
	 */
	public void device_setSymmetric_RKI_URL(String srki_url)
	{
		// Static field, so the URL applies to every later RKI task regardless of instance.
		RemoteKeyInjectionTask.SRKI_URL = srki_url;
	}
	
	/** use USB to redirect device commands*/
	private static boolean _enableUSBBypass = false;
	/** hold the device type information in case of device reenumeration*/
	public static DEVICE_TYPE _bypassDevice = DEVICE_TYPE.DEVICE_UNKNOWN;
	/** getter for _enableUSBBypass */
	public static boolean getUSBBypass(){
		return _enableUSBBypass;
	}
	/**
	 * Redirects all calls to the Audio jack reader to the USB reader.
	 * 
	 * @param redirect <b>true</b>: use USB interface instead of the Audio jack interface <br>
	 * */
	public static void redirectDeviceOutput(boolean redirect){
		_enableUSBBypass = redirect;
	}
	/**
	 * Set a listener for the USB bypass
	 * @param callback A listener object for the USBBypassListener
	 * */
	public void setBypassListener(USBBypassListener callback){
		this.bypassListener = callback;
		// Setting a listener also turns the static bypass flag on; clearing it turns the flag off
		// for every instance.
		_enableUSBBypass = true;
	}
	/** Remove a set listener */
	public void clearBypassListener(){
		this.bypassListener = null;
		_enableUSBBypass = false;
	}
	/** getter for the SDK instance */
	public IDT_Device getSDKInstance(){
		return this;
	}
	
	/** Function to use in case of the Audio jack failure. This function initiates the communication bypass to USB*/
	public void externalConnect(){
		// Does nothing unless bypass is on and the USB object exists; the same guard is used by
		// the two methods below.
		if(getUSBBypass() && _usb != null){
			_usb.externalConnect();
		}
	}
	/** Function to use in case of a disconnection from the external source.
	 *  This function triggers a disconnection event. */
	public void externalDisconnect(){
		if(getUSBBypass() && _usb != null){
			_usb.externalDisconnect();	
		}
	}
	/** Function to use in case of a failed initial capture. Triggers an appropriate event*/
	public void externalDeviceNotFound(){
		if(getUSBBypass() && _usb != null){
			_usb.externalDeviceNotFound();
		}
	}
	
	
	private static int vdPOS = 0;
	/**
	 * Fixed 4000-byte buffer; vdPOS marks the end of unread data.
	 */
	private static byte[] vdData = new byte[4000];
	private static boolean inRD = false;
	private static boolean inVD = false;
	/** For use with USB comm bypass.<br>
	 * punt data to a receiver buffer
	 * @param data 
	 */
	public static synchronized void receiveVirtualData(byte[] data){
		// Waits while rVD is marking a drain in progress before appending.
		while(inVD){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(data == null)
			return;
		if(data.length == 0)
			return;
		// Only as many bytes as still fit are copied; when the buffer is full the data is dropped
		// and vdPOS does not move.
		int len = Math.min(data.length, vdData.length - vdPOS);
		if(len <= 0)
			return;
		inRD = true;
		System.arraycopy(data, 0, vdData, vdPOS, len);
		vdPOS += len;
		inRD = false;
	}
	/** For use with USB bypass comm.<br>
	 * reads received data into a buffer
	 * @param response a response buffer
	 * @return
	 */
	public static synchronized int rVD(byte[] response) {
		// Returns the count of bytes copied, or 0 when nothing is buffered. response must hold at
		// least vdPOS bytes.
		while(inRD){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		inVD = true;
		if(vdPOS > 0){
			int len = vdPOS;
			System.arraycopy(vdData, 0, response, 0, len);
			// The buffer is zeroed and vdPOS reset, so each byte is handed out once.
			Arrays.fill(vdData, (byte) 0);
			vdPOS = 0;
			inVD = false;
			return len;
		}else {
			inVD = false;
			return 0;
		}
	}
	
	/**
	 * Rewrites respData.resData in place, leaving only the payload. The layout is chosen by device
	 * type and by whether the first 8 bytes match the idgCmd header.
	 */
	private void convertIDG(ResDataStruct respData, int offset){
		if(respData.resData == null || respData.resData.length == 0)
			return;
		byte[] idgCmd = {0x56, 0x69, 0x56, 0x4F, 0x74, 0x65, 0x63, 0x68};
		byte[] cmd = new byte[8];
		// The header is only read from responses longer than 8 bytes; shorter ones are handled by
		// the second layout.
		if(respData.resData.length > 8){
			System.arraycopy(respData.resData, 0, cmd, 0, 8);
		}
		byte[] ret = new byte[respData.resData.length];
		System.arraycopy(respData.resData, 0, ret, 0, ret.length);
		
		// BTMAG replies only lose their first two bytes, and UNIMAG replies are left as they are.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			int len = ret.length - 2;
			respData.resData = new byte[len];
			System.arraycopy(ret, 2, respData.resData, 0, len);
			return;
		}else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG){
			return;
		}
		
		if(Arrays.equals(cmd, idgCmd)){
			respData.statusCode = ret[11];
			// Big-endian length in bytes 12 and 13. For example, 0x00 and 0x05 give 5; with offset
			// 1, 4 bytes are copied starting at index 15. The reply must be at least len + 16
			// bytes long, or resData is left as it is.
			int len = ((ret[12] & 0x00FF) * 0x100) + (ret[13] & 0x00FF);
			if(len + 0x10 > ret.length)	// length check
					return;
			if(len > 0){
				respData.resData = new byte[len - offset];
				System.arraycopy(ret, 14 + offset, respData.resData, 0, len - offset);
				
				// Each responseIdxes entry starts as an offset into ret and is overwritten with a
				// length. Each segment's payload from its byte 14 is appended to resData.
				if(respData.responseIdxes != null){	// multiple responses
					for(int i = 0; i < respData.responseIdxes.length; i++){
						int tmpLen = 0;
						if(i == respData.responseIdxes.length -1){
							tmpLen = ret.length - respData.responseIdxes[i];
						}else{
							tmpLen = respData.responseIdxes[i+1] - respData.responseIdxes[i];
						}
						byte[] tmp = new byte[tmpLen];
						System.arraycopy(ret, (int)respData.responseIdxes[i], tmp, 0, tmp.length);
						respData.responseIdxes[i] = len;
						len = ((tmp[12] & 0x00FF) * 0x100) + (tmp[13] & 0x00FF);
						if(len > 0){
							byte[] ex = new byte[respData.resData.length];
							System.arraycopy(respData.resData, 0, ex, 0, respData.resData.length);
							respData.resData = new byte[respData.responseIdxes[i] + len];
							System.arraycopy(ex, 0, respData.resData, 0, ex.length);
							System.arraycopy(tmp, 14, respData.resData, ex.length, len);
						}
					}
				}				
			}else {
				respData.resData = new byte[0];
			}
		}
		else{
			// Little-endian length in bytes 1 and 2, minus 1. For example, 0x06 and 0x00 give 5;
			// this needs at least 12 bytes in the reply. With offset 1, len becomes 6, copied from
			// index 3.
			int len = ((ret[2] & 0x00FF) * 0x100) + (ret[1] & 0x00FF) - 1;
			if(len + 7 > ret.length)	// length check
				return;
			len += offset;
			if(len > 0){
				respData.resData = new byte[len];
				System.arraycopy(ret, 4-offset, respData.resData, 0, len);
			}else {
				respData.resData = new byte[0];
			}
		}
	}

	/**
	 * Public entry that passes its arguments unchanged to sendCommand_helper.
	 */
	public TaskStartRet sendAudioCommand_helper(String cmd, int timeout,
												ResDataStruct respData) {
		return sendCommand_helper(cmd, timeout, respData);
	}

}
