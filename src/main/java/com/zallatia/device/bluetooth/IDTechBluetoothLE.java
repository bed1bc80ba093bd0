package com.zallatia.device.bluetooth;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

/**
 * Wraps BluetoothLEController. Commands and reads are gated by _state_isConnected, which is set
 * after a successful initWithThread and cleared on detach. Gated calls return null or false while
 * it is false.
 */
public class IDTechBluetoothLE {
	private static final String	TAG = "SDK::BTLE";
	
	private static final String SDK_VER_STRING = "ID TECH Bluetooth SDK Ver 1.0";
	
	private final IDTechBluetoothMsg _msg;
	private final Context _context;
	private BluetoothLEController _btle = null;
	
	// Set to true once the device has been initialized successfully,
	// set to false when the device is detached
	private volatile boolean _state_isConnected = false;
	
	private IDT_Device.TaskExport _taskExport;
	public static String getSDKVersionInfo() {
		return SDK_VER_STRING;
	}
	
	public IDTechBluetoothLE(IDTechBluetoothMsg msg, Context context,
			IDT_Device.TaskExport taskExport) {
		_msg = msg;
		_context = context;
		_state_isConnected = false;
		_taskExport = taskExport;
		_btle = new BluetoothLEController(_context, _msg, new BluetoothControllerMsgImpl());		
	}
	
    /**
     * @brief start to listen to Bluetooth device
     */	
	public void registerListen() {
		if (!_btle.isRegistered()) {
			_btle.registerReceiver();
		}
		
		// The reader type is taken from Common's global device type. Only the VP3300 and NEO2
		// Bluetooth types update it; any other type leaves the reader type unchanged.
		if (_btle.initWithThread()) {
			_state_isConnected = true;
			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
			{
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
			}
			else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
			}
			
			_msg.bt_onReceiveMsgConnected();
		}
	}
	
	/**
     * @brief stop listening to Bluetooth device
     */
	public void unregisterListen() {
		if (_btle.isRegistered()) {
			_btle.unregisterReceiver();
		}
	}
	
    /**
     * @brief Check whether the Bluetooth device is connected or not
     * @return    True        Yes
     *            False       No
     */
    public boolean isReaderConnected() {
    	return _btle.isConnected();
    }
    
    /**
     * @brief send a command to Bluetooth device
     * @param cmd           command to be sent
     * @param timeoutInSec  timeout of command in seconds
     * @return  The response of the command
     */
    public byte[] sendCommand(String cmd, int timeoutInSec) {
    	if (!_state_isConnected) {
    		return null;
    	}
    	
    	// Swipe listening is switched off before the command and is not switched back on here.
    	// startSwipeCard must be called again to resume.
    	_btle.disableSwipe();
    	
    	byte[] command = Common.makeCommand(cmd);
		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: "
				+ timeoutInSec);
		
		byte[] result = null;
		byte[] resp_to_check = null;
		
		int counter = 0;
		int maxCounter = IDT_Device.bleRetryCount;
		
		// A zero or negative IDT_Device.bleRetryCount still allows exactly one send.
		if (0 >= maxCounter) {
			maxCounter = 1;
		}

		boolean retry = true;

		// resend while the response status byte is 0x04, up to maxCounter attempts
		while (retry) {
			retry = false;
			
			counter++;
			
			result = _btle.sendCommand(command, timeoutInSec);

			resp_to_check = result;
			
			// Only a response longer than 11 bytes is checked, and only status byte 0x04 at offset
			// 11 triggers a resend. Once maxCounter is reached, the last response is returned even
			// if it still carries 0x04.
			if (resp_to_check != null
					&& resp_to_check.length > 11 && resp_to_check[11] == 0x04) {
				if (counter < maxCounter) {
					retry = true;
				}
			}
		}

		return result;
	}

    /**
     * @brief send a command already framed (bytes sent as given), resending on status 0x04 as
     *        sendCommand(String, int) does
     */
    public byte[] sendCommand(byte[] command, int timeoutInSec) {
    	if (!_state_isConnected) {
    		return null;
    	}

    	_btle.disableSwipe();

		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: "
				+ timeoutInSec);

		byte[] result = null;
		int counter = 0;
		int maxCounter = IDT_Device.bleRetryCount;

		if (0 >= maxCounter) {
			maxCounter = 1;
		}

		do {
			counter++;
			result = _btle.sendCommand(command, timeoutInSec);
		} while (result != null && result.length > 11 && result[11] == 0x04 && counter < maxCounter);

		return result;
	}

	/**
	 * The command is sent exactly once, with none of the 0x04 resending that sendCommand performs.
	 */
	public byte[] sendCommandOnly(String cmd, int timeoutInSec) 
	{
    	if (!_state_isConnected) {
    		return null;
    	}
    	
    	_btle.disableSwipe();
    	
    	byte[] command = Common.makeCommand(cmd);

		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: "
				+ timeoutInSec);
		
		byte[] result = null;
	
		result = _btle.sendCommandOnly(command, timeoutInSec);
	
		return result;
	}

    /**
     * @brief send a command to Bluetooth device
     * @param cmd        command to be sent
     * @return response of the command
     */
    private byte[] sendCommandFw(String cmd) {
    	// Unlike sendCommand, this leaves swipe mode alone and passes no timeout to the
    	// controller.
    	if (!_state_isConnected) {
    		return null;
    	}
    	
    	byte[] command = Common.makeCommand(cmd);
    	
		return _btle.sendCommandFw(command);    	
	}
    
    
    /**
     * @brief start listening to Bluetooth device to receive swipe data
     * @return   True - successful 
     *           False - failed
     */
    public boolean startSwipeCard() {
    	UMLog.i(TAG, "To enable Swipe...");
    	if (!_state_isConnected) {
    		// Only this early return clears the shared IDT_Device.isCommandRunning flag.
    		IDT_Device.isCommandRunning = false;
    		return false;
    	}
    	
    	return _btle.enableSwipe();
    }
   
    public boolean startListenCard()
	{
    	UMLog.i(TAG, "To enable Listen...");
    	
    	if (!_state_isConnected) {
    		return false;
    	}
    	return _btle.enableListen();
	}
	
	/**
	 * This runs whether or not the device is connected.
	 */
	public boolean stopListenCard()
	{
		 UMLog.i(TAG, "To disable Listen...");
		 return  _btle.disableListen(); 
	}
	
	/**
	 * @brief Sets whether to be connected or not 
	 */
    public void setConnected(boolean isConnected)
    {
    	_btle.setConnected(isConnected);
    }
	
	public boolean startReadCard(int timeout_sec,ResDataStruct resData) {
		UMLog.i(TAG, "To enable Swipe...");

		if (!_state_isConnected) {
			return false;
		}
		
		return _btle.enableRead(timeout_sec, resData);
	}
	
	/**
	 * @brief Read data sent by the Bluetooth device
	 * @param timeoutInSec     timeout of the command in seconds
	 * @param startTime     the start time to calculate the timeout value
	 * @param resData       response of the command from the Bluetooth device
	 * @param ignoreLCD     whether to respond to LCD message or not
	 * @return  Succeed to ready data or not
	 */
	public boolean readMessage(int timeoutInSec,long startTime,ResDataStruct resData, boolean ignoreLCD)
	{
		UMLog.i(TAG, "To read message...");
		if (!_state_isConnected) {
    		return false;
    	}
		
		boolean res;
		res = _btle.readMessage(timeoutInSec,startTime,resData,ignoreLCD);
		return res;
	}
	
	/**
	 * @brief Read a message during an EMV transaction (LCD messages are passed to the listener)
	 * @return  Succeed to read data or not
	 */
	public boolean emv_readMessage(int timeoutInSec, long startTime, ResDataStruct resData, boolean ignoreLCD)
	{
		UMLog.i(TAG, "To read EMV message...");
		if (!_state_isConnected) {
    		return false;
    	}

		return _btle.emv_readMessage(timeoutInSec, startTime, resData, ignoreLCD);
	}

	public BluetoothLEController getBluetoothController() {
		return _btle;
	}

    /**
     * @brief send a command framed for RKI to the Bluetooth device
     * @param cmd			command to be sent
     * @param timeoutInSec  timeout of command in seconds
     * @return  command response
     */
    public byte[] sendCommandForRKI(String cmd, int timeoutInSec) {
    	if (!_state_isConnected) {
    		return null;
    	}
    	
    	_btle.disableSwipe();
    	
    	byte[] command = makeCommandForRKI(cmd);
		UMLog.i("**sendCommandForRKI**", Common.base16Encode(command) + " timeout: "
				+ timeoutInSec);
		return _btle.sendCommand(command, timeoutInSec);
	}

	
    // Frame: 02 | length (low, high) | body | LRC | SUM | 03
    private static byte[] makeCommandForRKI(String commandBodyData) {
    	if(commandBodyData == null){
    		return null;
    	}
    	
    	// LRC and SUM cover only the body bytes, not the 02 marker or the length. LRC is placed
    	// before SUM in the frame.
    	String strSUM = getSUM(commandBodyData);
    	String strLRC = getLRC(commandBodyData);
    	// The body is a hex string, two characters per byte, so "C7A0" gives a length of 2. The
    	// length goes into the frame low byte first: 300 bytes (0x012C) is written as "2C01".
    	short commandLength = (short)(commandBodyData.length() / 2);
    	byte[] bannerLen = new byte[2];
    	byte[] commandLen = new byte[1];
    	
    	bannerLen[0] = (byte) (commandLength & 0xFF);
    	bannerLen[1] = (byte)((commandLength >> 8) & 0xFF);
    	commandLen[0] = bannerLen[0];
    	
    	String len = Common.getHexStringFromBytes(bannerLen);
    	String fullStringData = "02" + len + commandBodyData + strLRC + strSUM + "03";
    	return Common.getByteArray(fullStringData);
    }
    
    /**
     * @brief stop listening to a swipe event from Bluetooth device
     */
    public void stopSwipeCard() {
    	UMLog.i(TAG, "To disable Swipe...");
    	_btle.disableSwipe();
    }

    /**
     * @brief Set timeout of card swipe
     * @param timeoutValue	timeout value
     * @return always true
     */
	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		_btle.setTimeoutOfSwipeCard(timeoutValue);
		return true;
	}
	
    /**
     * @brief send command to turn the Bluetooth device into 'bootloader mode'
     * @return boolean
     *            True      successful
     *            False     failed
     */
	public boolean enterBootloader() {
		if (_btle == null) {
			return false;
		}
		
		byte[] ret = sendCommand("78467A495246570000000000000000", 30);
		if (ret != null) {
			UMLog.w(TAG, "RET: " + Common.base16Encode(ret));
			// Success requires 0x06 at offset 3 of the response. The response comes through
			// sendCommand, so the 0x04 resend rule also applies.
			if (ret[3] == 0x06) {
				return true;
			}
		} else {
			return false;
		}
		
		return false;
	}

    /**
     * @brief send command to the Bluetooth device to update its firmware
     * @param _umtMsg FirmwareUpdateToolMsg
     * @param fmFile instance of FirmwareUpdateTool.FMStruct which contains
     *               all data necessary to update the firmware
     * @return  true - command is send out successfully
     */
	public boolean updateFirmware(FirmwareUpdateToolMsg _umtMsg, FirmwareUpdateTool.FMStruct fmFile) 
	{
		if (_btle == null) {
			return false;
		}
		
		// Returning true means only that the update thread was started. The outcome arrives later
		// through onReceiveMsgUpdateFirmwareResult.
		FwUpdateThread fwThread = new FwUpdateThread(fmFile, _umtMsg);
		fwThread.start();

		return true;
	}
	
	private class FwUpdateThread extends Thread {
		FirmwareUpdateToolMsg _umtMsg;
		FirmwareUpdateTool.FMStruct fmFile;
		
		public FwUpdateThread(FirmwareUpdateTool.FMStruct _fmFile, FirmwareUpdateToolMsg msg) {
			fmFile = _fmFile;
			_umtMsg = msg;
		}
			
		@Override
		public void run() {
			int currentProgress = 0;
			int currentIndex = 0;
			byte[] ret = null;
			
			// initialize progress
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);

			// upload block 0
			currentProgress = 1;
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
			
			try {
				// Every firmware packet is preceded by a 100 ms pause. An interrupt is logged and
				// the send goes ahead anyway.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = sendCommandFw("420000" + Common.base16Encode(fmFile.getBlock(0)));
			if (ret == null) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				// A failure on block 0 ends the thread with result 303. Later block failures also
				// report 303, and a checksum failure reports 304.
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
				return;
			} else if(ret[3] != 0x06) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
				return;
			} else {
				UMLog.i(TAG, "Block #0 sent successfully.");
			}

			// upload rest of the blocks
			for (int i = 0; i < fmFile.N; i++) {
				currentIndex = i + 2;
				// Progress counts block 0 plus N blocks plus the checksum over N+3 steps. For
				// N=10, the first loop pass reports 2*100/13 = 15 and the checksum step reports
				// 12*100/13 = 92.
				currentProgress = currentIndex * 100 / (fmFile.N + 3);

				// update progress
				_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);

				int blockNumber = i + 1;
				byte[] BLOCKn = new byte[1027];

				// Part 0

				BLOCKn[0] = (byte) 0x42;
				// The cast keeps only the low 8 bits of the block number.
				BLOCKn[1] = (byte) blockNumber;
				BLOCKn[2] = (byte) 0x00;

				System.arraycopy(fmFile.getBlock(blockNumber), 0, BLOCKn, 3, 1024);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ret = sendCommandFw(Common.getHexStringFromBytes(BLOCKn));
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-0)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if (ret[3] != 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-0)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else {
					UMLog.i(TAG, "Block #" + blockNumber + "-0 sent successfully.");
				}

				// Part 1
				BLOCKn = new byte[1027];

				BLOCKn[0] = (byte) 0x42;
				BLOCKn[1] = (byte) blockNumber;
				BLOCKn[2] = (byte) 0x01;

				System.arraycopy(fmFile.getBlock(blockNumber), 1024, BLOCKn, 3, 1024);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ret = sendCommandFw(Common.getHexStringFromBytes(BLOCKn));
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-1)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if (ret[3] != 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-1)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else {
					UMLog.i(TAG, "Block #" + blockNumber + "-1 sent successfully.");
				}

				// Part 2
				BLOCKn = new byte[259];

				BLOCKn[0] = (byte) 0x42;
				BLOCKn[1] = (byte) blockNumber;
				BLOCKn[2] = (byte) 0x02;

				System.arraycopy(fmFile.getBlock(blockNumber), 2048, BLOCKn, 3, 256);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ret = sendCommandFw(Common.getHexStringFromBytes(BLOCKn));
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if(ret[3] != 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blockNumber + "-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else {
					UMLog.i(TAG, "Block #" + blockNumber + "-2 sent successfully.");
				}				
			}

			// upload checksum block
			currentIndex = fmFile.N + 2;
			currentProgress = (currentIndex) * 100 / (fmFile.N + 3);

			// update progress
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);

			byte[] checksum_block = new byte[259];

			checksum_block[0] = (byte) 0x42;
			// FF FF in the block-number and part bytes marks the checksum block, which carries the
			// first 256 bytes of fmFile.blockN.
			checksum_block[1] = (byte) 0xFF;
			checksum_block[2] = (byte) 0xFF;

			System.arraycopy(fmFile.blockN, 0, checksum_block, 3, 256);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			ret = sendCommandFw(Common.base16Encode(checksum_block));
			
			if (ret == null) {
				UMLog.i(TAG, "notify failed firmware update (checksum block)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
			} else if (ret[3] != 0x06) {
				UMLog.i(TAG, "notify failed firmware update ((checksum block))");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
			} else {
				UMLog.i(TAG, "Checksum block sent successfully.");
				UMLog.i(TAG, "notify finished successfully");
				// 301 is reported only after the checksum block returns 0x06 at offset 3.
				_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
			}
		}
	}

    private static String getSUM(String strData)
	{
		String strLRC = null;
		
		byte[] myBuffer = Common.getByteArray(strData);
		byte[] response = new byte[1];
		
		response[0] = myBuffer[0];
		// The sum is kept in one byte, so it wraps modulo 256. For 01 02 FF the sum is 258, which
		// is stored as 0x02.
		for(int i = 1; i < myBuffer.length; i ++)
		{
			response[0] += myBuffer[i];
		}
		
		strLRC= Common.getHexStringFromBytes(response);
		return strLRC;
	}
    
	public static String getLRC(String strData) {
		String strLRC = null;

		byte[] myBuffer = Common.getByteArray(strData);
		byte[] response = new byte[1];

		response[0] = myBuffer[0];

		// XOR of every byte. For 01 02 FF the result is 0xFC.
		for (int i = 1; i < myBuffer.length; i++) {
			response[0] = (byte) (response[0] ^ myBuffer[i]);
		}

		strLRC = Common.getHexStringFromBytes(response);
		return strLRC;
	}

	private class BluetoothControllerMsgImpl implements BluetoothControllerMsg {
		public void onDeviceAttached() 
		{
			// Re-initializes after an attach event. Unlike registerListen, no connected callback
			// is sent to _msg.
			if (_btle.initWithThread()) 
			{
				_state_isConnected = true;
				
				if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
				{
					_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
				}
				else if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				{
					_taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
				}
			}
			
		}
		
		public void onDeviceDetached() {
			// The flag is cleared before the disconnect callback, so send and read calls return
			// null or false from this point on.
			_state_isConnected = false;
			_msg.bt_onReceiveMsgDisconnected();
			
			if (_btle != null) {
				_btle.startCheckingConnection();
			}
		}
		
		/**
		 * The connection flag is not changed here; only the connection check is restarted.
		 */
		public void onDeviceNotFound() {
			if (_btle != null) {
				_btle.startCheckingConnection();
			}
		}
	}
}
