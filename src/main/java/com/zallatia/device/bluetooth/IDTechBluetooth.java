/*
 * Wraps a BluetoothController to give a card reader API covering connection tracking, framed
 * command sending, swipe and read control, bootloader entry and a background firmware upload. The
 * constructor builds the controller with an inner callback object, which sets and clears the
 * shared volatile connected flag as the device attaches and detaches. The command, swipe and read
 * calls return null or false while that flag is false. String commands pass through makeCommand,
 * which frames the hex body by device type using a little-endian length, an XOR LRC and a byte
 * sum. Firmware updates run on their own thread, sending block 0, then each data block in three
 * parts, then a checksum block, and report progress and a result code through
 * FirmwareUpdateToolMsg.
 */
package com.zallatia.device.bluetooth;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

public class IDTechBluetooth {
	private static final String TAG = "SDK::BT";
	private static final String SDK_VER_STRING = "ID TECH Bluetooth SDK Ver 1.0";

	// Acknowledge byte in the reader's response
	private static final byte ACK = 0x06;
	/**
	 * Opcode placed as the first byte of every data and checksum block frame built in
	 * FwUpdateThread; block 0 writes it as the hex text "42" instead.
	 */
	private static final byte UPDATE_FIRMWARE_COMMAND = 0x42;
	/**
	 * Result codes handed to onReceiveMsgUpdateFirmwareResult: success, failure of block 0 or a
	 * data block, and failure of the final checksum block.
	 */
	private static final int FW_UPDATE_SUCCESS = 301;
	private static final int FW_UPDATE_FAILURE = 303;
	private static final int FW_UPDATE_CHECKSUM_FAILURE = 304;

	private final IDTechBluetoothMsg _msg;
	
	private BluetoothController _bt = null;
	private Context _context;

	/**
	 * Written by the controller callbacks and registerListen and read by every guarded API call;
	 * volatile makes a write on one thread visible to readers on others.
	 */
	private volatile boolean _state_isConnected;

	private IDT_Device.TaskExport _taskExport;

	
	public IDTechBluetooth (IDTechBluetoothMsg msg, Context context, IDT_Device.TaskExport task) {
		this._msg = msg;
		this._context = context; 
		_state_isConnected = false;
		this._taskExport = task;

		// The switch has only a default branch, so every reader type gets the same controller,
		// with the inner callback object bound to this instance.
		switch (_taskExport.getReaderType()) {
		default :
			_bt = new BluetoothController(_context, _msg, new BluetoothControllerMsgImpl());
			break;
		}
	}
	
	public static String getSDKVersionInfo() {
		return SDK_VER_STRING;
	}
	
	/**
	 * Registers the receiver only when it is not already registered. If the controller
	 * initializes, the reader is marked connected, and a BTPAY or BTMAG type from Common is copied
	 * into the task export; other types leave it unchanged.
	 */
	public void registerListen() {
		if (_bt.isRegistered() == false)
			_bt.registerReceiver();

		if (_bt.initWithThread()) {
			_state_isConnected = true;
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_BTPAY)
				_taskExport.setReaderType(DEVICE_TYPE.DEVICE_BTPAY);
			else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_BTMAG)
				_taskExport.setReaderType(DEVICE_TYPE.DEVICE_BTMAG);
		}
	}
		
	public void unregisterListen() {
		if (_bt.isRegistered())
			_bt.unregisterReceiver();
	}
	
	
	/********************************************/
	/*        APIs - Implementation             */
	/********************************************/
	
	public boolean isReaderConnected() {
		return _state_isConnected;
	}
	
	/**
	 * Frames the hex body with makeCommand and returns the controller's reply within timeout, or
	 * null without sending while disconnected; swipe is switched off first, as in every send path
	 * here except sendCommandFw.
	 */
	public byte[] sendCommand(String command_body_data, int timeout) {
		if (!_state_isConnected)
			return null;
		
		_bt.disableSwipe();
		
		byte[] command = makeCommand(command_body_data);
		return _bt.sendCommand(command, timeout);
	}
	
	/**
	 * The bytes go out as given: they must already be a complete frame.
	 */
	public byte[] sendCommand(byte[] command, int timeout) {
		if (!_state_isConnected)
			return null;

		_bt.disableSwipe();

		return _bt.sendCommand(command, timeout);
	}

	/**
	 * Sends the framed command without waiting for a reply.
	 */
	public byte[] sendCommandOnly(String command_body_data, int timeout) {
		if (!_state_isConnected)
			return null;

		_bt.disableSwipe();

		byte[] command = makeCommand(command_body_data);
		return _bt.sendCommandOnly(command, timeout);
	}

	public BluetoothController getBluetoothController() {
		return _bt;
	}

	/**
	 * Used only by FwUpdateThread; unlike the public send methods it does not disable swipe and
	 * passes no timeout.
	 */
	private byte[] sendCommandFw(String command_body_data) {
		if (!_state_isConnected)
			return null;

		byte[] command = makeCommand(command_body_data);
		return _bt.sendCommandFw(command);
	}

	public boolean startSwipeCard() {
		UMLog.i(TAG, "To enable Swipe...");
		
		if (!_state_isConnected)
			return false;
		
		return _bt.enableSwipe();
	}

	public boolean startReadCard(int timeout, ResDataStruct respData) {
		UMLog.i(TAG, "To enable Swipe...");
		if (!_state_isConnected)
			return false;
		
		return _bt.enableRead(timeout, respData);
	}

	public boolean readMessage(int timeout, long time, ResDataStruct respData) {
		UMLog.i(TAG, "To read message...");
		if (!_state_isConnected)
			return false;
		
		return _bt.readMessage(timeout, time, respData);
	}

	public void stopSwipeCard() {
		UMLog.i(TAG, "To disable Swipe...");
		_bt.disableSwipe();
	}
	
	public boolean setTimeoutOfSwipeCard(int timeout) {
		_bt.setTimeoutOfSwipeCard(timeout);
		// Always reports true, since the controller call gives no result back.
		return true;
	}
	
	public boolean enterBootloader() {
		if (_bt == null)
			return false;

		// Fixed command body, framed by makeCommand and sent with a timeout of 30; the reader
		// accepted it when the fourth reply byte is ACK.
		byte[] ret = sendCommand("78467A495246570000000000000000", 30);
		if (ret != null) {
			UMLog.w(TAG, "RET: " + Common.base16Encode(ret));
			if (ret[3] == ACK)
				return true;
		}
		return false;
	}
	
	public boolean updateFirmware(FirmwareUpdateToolMsg umtMsg, FirmwareUpdateTool.FMStruct fmFile) {
		if (_bt == null)
			return false;

		FwUpdateThread fwThread = new FwUpdateThread(fmFile, umtMsg);
		fwThread.start();
		
		// True only means the upload thread was started; the outcome arrives later through umtMsg.
		return true;
	}
	
	
	private static byte[] makeCommand(String command_body_data) {
		String command = null;
		String strSUM = getSUM(command_body_data);
		String strLRC = getLRC(command_body_data);
		
		// Byte length is half the hex length; commandLen holds it low byte first, so a 300-byte
		// body (0x012C) gives 2C 01.
		short shortLen = (short) (command_body_data.length() / 2);
		byte commandLen[] = new byte[2];
		byte commandLenUni1[] = new byte[1];
		commandLen[0] = (byte) (shortLen & 0xFF);
		commandLen[1] = (byte) (shortLen >> 8 & 0xFF);
		commandLenUni1[0] = commandLen[0];

		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			String strLen = Common.getHexStringFromBytes(commandLenUni1);
			// Only the low length byte is sent here, followed by the body and the fixed trailer
			// 3136, with no LRC or sum.
			command = strLen + command_body_data + "3136";
		} else {
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_BTMAG) {
				command = command_body_data;
			} else {
				String strLen = Common.getHexStringFromBytes(commandLen);
				// For body "0102": length 0200, LRC 01^02=03, sum 01+02=03, giving 02 0200 0102 03
				// 03 03.
				command = "02" + strLen + command_body_data + strLRC + strSUM + "03";
			}
		}
	
		return Common.getByteArray(command);
	}

	/**
	 * Accumulates in a single byte, so the result is the sum modulo 256; 0x80 and 0x90 give 0x10.
	 */
	private static String getSUM(String strData) {
		String strLRC = null;
		byte bSum[] = null;
		byte[] data = Common.getByteArray(strData);

		bSum = new byte[1];
		bSum[0] = data[0];
		for (int ix = 1; ix < data.length; ix++)
			bSum[0] += data[ix];// wraps around modulo 256

		strLRC = Common.getHexStringFromBytes(bSum);
		return strLRC;
	}

	/**
	 * XOR of every byte, starting from the first; 0x12 and 0x34 give 0x26.
	 */
	public static String getLRC(String strData) {
		String strLRC = null;
		byte bLRC[] = null;
		byte[] data = Common.getByteArray(strData);

		bLRC = new byte[1];
		bLRC[0] = data[0];
		for (int ix = 1; ix < data.length; ix++)
			bLRC[0] ^= data[ix];

		strLRC = Common.getHexStringFromBytes(bLRC);
		return strLRC;
	}
	
	/**
	 * Each step pauses 100 ms, sends one frame and stops at the first null reply or non-ACK fourth
	 * byte, reporting a failure code instead of continuing.
	 */
	private class FwUpdateThread extends Thread {
		FirmwareUpdateTool.FMStruct fmFile; 
		FirmwareUpdateToolMsg _umtMsg;
		
		public FwUpdateThread(FirmwareUpdateTool.FMStruct fm, FirmwareUpdateToolMsg msg) {
			this.fmFile = fm;
			this._umtMsg = msg;
		}
		
		public void run() {
			int currentPercentage = 0;
			int currentBlkNo = 0;
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentPercentage);
						
			currentPercentage = 1;

			_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentPercentage);
			
			try {
				sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// Block 0 goes as opcode 42 with a 0000 header followed by the whole block, before any
			// data block.
			byte[] ret = sendCommandFw("42" + "0000" + Common.base16Encode(fmFile.getBlock(0)));
			if (ret == null) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_FAILURE);
				return;
			}
			else if (ret[3] != ACK) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_FAILURE);
				return;
			}
			else {
				UMLog.i(TAG, "Block #0 sent successfully.");
			}
			
			for (currentBlkNo = 0; currentBlkNo < fmFile.N; currentBlkNo++) {
				// Progress spreads over N+3 steps; for N=10 the loop reports 15, 23 … 84, and the
				// checksum step reports 12*100/13=92, so 100 is never sent as progress.
				currentPercentage = (currentBlkNo + 2) * 100 / (fmFile.N + 3);
				_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentPercentage);
				
				// Data blocks start at index 1 because block 0 was already sent; the (byte) cast
				// keeps only the low eight bits of the number.
				int blkStartNo = currentBlkNo + 1;
				
				// Divide to 3 parts
				byte[] bBlock1 = new byte[1027];
				// Each data block is split into 1024, 1024 and 256 bytes at offsets 0, 1024 and
				// 2048, so getBlock must return at least 2304 bytes; each part's header is opcode,
				// block number, part index.
				bBlock1[0] = UPDATE_FIRMWARE_COMMAND;
				bBlock1[1] = (byte) blkStartNo;
				bBlock1[2] = 0; // block-0
				System.arraycopy(fmFile.getBlock(blkStartNo), 0, bBlock1, 3, 1024);
				try {
					sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The part is turned into hex text and then reframed by makeCommand inside
				// sendCommandFw.
				ret = sendCommandFw(Common.getHexStringFromBytes(bBlock1));
				
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blkStartNo + "-0)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_FAILURE);
					return;
				}
				else if (ret[3] != ACK) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blkStartNo + "-0)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_FAILURE);
					return;
				}
				else {
					UMLog.i(TAG, "Block #" + blkStartNo + "-0 sent successfully.");
				}
				
				byte[] bBlock2 = new byte[1027];
				bBlock2[0] = UPDATE_FIRMWARE_COMMAND;
				bBlock2[1] = (byte) blkStartNo;
				bBlock2[2] = 1; // block-1
				System.arraycopy(fmFile.getBlock(blkStartNo), 1024, bBlock2, 3, 1024);
				try {
					sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				ret = sendCommandFw(Common.getHexStringFromBytes(bBlock2));
				
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blkStartNo + "-1)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_FAILURE);
					return;
				}
				else if (ret[3] != ACK) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blkStartNo + "-1)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_FAILURE);
					return;
				}
				else {
					UMLog.i(TAG, "Block #" + blkStartNo + "-1 sent successfully.");
				}
				
				byte[] bBlock3 = new byte[259];
				bBlock3[0] = UPDATE_FIRMWARE_COMMAND;
				bBlock3[1] = (byte) blkStartNo;
				bBlock3[2] = 2; // block-2
				System.arraycopy(fmFile.getBlock(blkStartNo), 2048, bBlock3, 3, 256);
				try {
					sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				ret = sendCommandFw(Common.getHexStringFromBytes(bBlock3));
				
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blkStartNo + "-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_FAILURE);
					return;
				}
				else if (ret[3] != ACK) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + blkStartNo + "-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_FAILURE);
					return;
				}
				else {
					UMLog.i(TAG, "Block #" + blkStartNo + "-2 sent successfully.");
				}
			}
			currentPercentage = (fmFile.N + 2) * 100 / (fmFile.N + 3);
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentPercentage);
			
			// The checksum frame uses FF FF as block and part number and carries the 256 bytes of
			// blockN; its failures report FW_UPDATE_CHECKSUM_FAILURE rather than the general
			// failure code.
			byte[] bChkSum = new byte[259];
			bChkSum[0] = UPDATE_FIRMWARE_COMMAND; 
			bChkSum[1] = (byte) 0xFF; // block-FFH
			bChkSum[2] = (byte) 0xFF; // block-FFH
			System.arraycopy(fmFile.blockN, 0, bChkSum, 3, 256);
			try {
				sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Send Checksum block
			ret = sendCommandFw(Common.base16Encode(bChkSum));			
			if (ret == null) {
				UMLog.i(TAG, "notify failed firmware update (checksum block)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_CHECKSUM_FAILURE);
				return;
			}
			else if (ret[3] != ACK) {
				UMLog.i(TAG, "notify failed firmware update ((checksum block))");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_CHECKSUM_FAILURE);
				return;
			}
			else {
				UMLog.i(TAG, "Checksum block sent successfully.");
			}
			
			UMLog.i(TAG, "notify finished successfully");
			_umtMsg.onReceiveMsgUpdateFirmwareResult(FW_UPDATE_SUCCESS);
		}
	}
	
	/**
	 * Runs on the controller's callbacks and changes the outer instance's connected flag and task
	 * export directly.
	 */
	private class BluetoothControllerMsgImpl implements BluetoothControllerMsg {

		@Override
		public void onDeviceAttached() {

			// The flag is set only when re-initialization succeeds; a failed init leaves the
			// reader marked disconnected.
			if (_bt.initWithThread()) {
				_state_isConnected = true;
				if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_BTPAY) {
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_BTPAY);
				} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_BTMAG) {
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_BTMAG);
				}
			}
		}

		@Override
		public void onDeviceDetached() {
			// The flag is cleared before the listener is notified, so API calls made from the
			// listener already return null or false; connection polling then restarts.
			_state_isConnected = false;
			_msg.bt_onReceiveMsgDisconnected();
			// Wait until device is attached.
			if (_bt != null) _bt.startCheckingConnection();
		}
		
		/**
		 * Unlike a detach, no listener is notified here; only polling restarts.
		 */
		@Override
		public void onDeviceNotFound() {
			// Wait until device is attached.
			if (_bt != null) _bt.startCheckingConnection();
		}
	}

}
