/*
 * Drives a USB HID card reader through a UsbController. The constructor picks the product ID from
 * the reader type. registerListen, or the attach callback, marks the reader connected and switches
 * the reader type to its USB variant. The command methods wrap hex command strings in a frame
 * before handing them to the controller. One volatile connection flag is shared by the callbacks,
 * the command methods and the firmware update thread. Firmware is sent on its own thread in
 * chunks, each acknowledged before the next, with progress and results reported through
 * FirmwareUpdateToolMsg.
 */
package com.zallatia.device.usb;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

public class IDTechUsbHid 
{
	private static final String SDK_VER_STRING		    = "ID TECH USB-HID SDK Ver 1.0";
	private static final String TAG                     = "SDK::USB";

	/**
	 * Vendor ID used for every controller built here; the product IDs below select which model the
	 * controller looks for.
	 */
	private static final int VID                        = 0x0ACD; // 2765
	private static final int PID_UNIPAY                 = 0x3110; // 12560
	private static final int PID_MINISMART_II			= 0x3410; // 13328
	private static final int PID_UNIPAY_III             = 0x3520; // 13600
	private static final int PID_BTPAY					= 0x2910; // 10512
	private static final int PID_AUGUSTA 				= 0x3820; // 14368
    private static final int PID_UNIPAY_I_V             = 0x3130; // 12592

	private final IDTechUsbHidMsg _msg;
	private UsbController _usb = null;
	private Context _context;
	/**
	 * Volatile so a write from one thread, such as a device callback, is seen by others that read
	 * it, including the firmware thread through sendCommandFw.
	 */
	private volatile boolean _state_isConnected;
    private IDT_Device.TaskExport _taskExport;

    public IDTechUsbHid(IDTechUsbHidMsg callback, Context context, IDT_Device.TaskExport taskExport)
	{
		_msg = callback;
		_context = context;
		_state_isConnected = false;
        _taskExport = taskExport;
        // Product ID follows the reader type at construction; any type not listed here falls back
        // to PID_UNIPAY.
        switch (_taskExport.getReaderType()) {
            case DEVICE_MINISMART_II:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_MINISMART_II);
                break;
            case DEVICE_UNIPAY_III_USB:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY_III);
                break;
            case DEVICE_BTPAY_USB:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_BTPAY);
                break;
            case DEVICE_AUGUSTA:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA);
                break;
            case DEVICE_UNIPAY_I_V_USB:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY_I_V);
                break;
            default:
                _usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY);
                break;
        }
	}

	public static String getSDKVersionInfo()
	{
		return SDK_VER_STRING;
	}
	
	public void registerListen() 
	{
		// Registering only when not yet registered keeps repeated calls from registering the
		// receiver twice.
		if (!_usb.isRegistered()) 
			_usb.registerReceiver();

		if (_usb.init())
		{
			_state_isConnected = true;
            // Reader type is taken from the global device type, and anything unmatched becomes
            // DEVICE_UNIPAY_USB; the connected callback fires only after the type is set.
            if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) {
			    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
            }else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
            } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
            } else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
            } else {
                _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);
            }
			_msg.usb_onReceiveMsgConnected();
		}
	}

	public void unregisterListen() 
	{
		if (_usb.isRegistered()) 
			_usb.unregisterReceiver();
	}

	public boolean isReaderConnected()
	{
		return _state_isConnected;
	}

	/**
	 * Returns null without touching the device when not connected. Swipe mode is turned off before
	 * every command, so callers must call startSwipeCard again to resume swiping.
	 */
	public byte[] sendCommand(String cmd, int timeout)
	{
		if (!_state_isConnected)
			return null;

		_usb.disableSwipe();

		byte[] command = makeCommand(cmd);
		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + timeout);

		return _usb.sendCommand(command, timeout);
	}

	public boolean readMessage(int timeOut, long startTime, ResDataStruct respData)
	{
		return _usb.readMessage(timeOut, startTime, respData);
	}
	
	/**
	 * Unlike sendCommand, this leaves swipe mode alone and passes no timeout; a null return when
	 * disconnected is treated as a failed chunk by FwUpdateThread.
	 */
	private byte[] sendCommandFw(String cmd)
	{
		if (!_state_isConnected)
			return null;

		byte[] command = makeCommand(cmd);
		
		return _usb.sendCommandFw(command);
	}
	
	public boolean startSwipeCard()
	{
		UMLog.i(TAG, "To enable Swipe...");
		if (!_state_isConnected) 
			return false;

		return _usb.enableSwipe();
	}

	public boolean startReadCard(int timeout, ResDataStruct respData)
	{
		UMLog.i(TAG, "To enable read...");
		if (!_state_isConnected)
			return false;

		return _usb.enableRead(timeout, respData);
	}
	
	public void stopSwipeCard()
	{
		UMLog.i(TAG, "To disable Swipe...");

		_usb.disableSwipe();
	}

    public boolean setTimeoutOfSwipeCard(int timeoutValue){
        _usb.setTimeoutOfSwipeCard(timeoutValue);
        return true;
    }

    public void readBuffer(ResDataStruct respData){
        _usb.readBuffer(respData);
    }

	/**
	 * Succeeds only if the reply's byte at index 3 is 0x06; a null reply, including the
	 * not-connected case, gives false.
	 */
	public boolean enterBootloader() 
	{
		if (_usb == null)
			return false;

		byte[] ret = sendCommand("78467A495246570000000000000000", 5);

		if (ret != null ) {
			UMLog.w(TAG, "RET: " + Common.base16Encode(ret));
			if (ret[3] == 0x06)
				return true;
			else
				return false;
		}

		return false;
	}
	
	/**
	 * Returns true once the thread starts; the real outcome arrives later as a result code on
	 * _umtMsg.
	 */
	public boolean updateFirmware(FirmwareUpdateToolMsg _umtMsg, FirmwareUpdateTool.FMStruct fmFile)
	{
		if (_usb == null)
			return false;

		FwUpdateThread fwThread = new FwUpdateThread(fmFile, _umtMsg);
		
		fwThread.start();
		
		return true;
	}
	
	private static byte[] makeCommand(String commandBodyData)
	{
		if (commandBodyData == null)
			return null;
		
		short  realCommandLength 	= 0;
		String realCommandData   	= null;

	    String   sum    			= getSUM(commandBodyData);
        String   lrc            	= getLRC(commandBodyData);
		// Two hex digits per byte, so a body of "1234" has length 2, stored low byte first as 02
		// 00.
		realCommandLength           = (short)(commandBodyData.length() / 2);
		byte[]   lengthData     	= new byte[2];
		byte[]   commandLength		= new byte[1];
		lengthData[0]				= (byte)(realCommandLength & 0xFF);
		lengthData[1]				= (byte)((realCommandLength >> 8) & 0xFF);
		
		commandLength[0]			= lengthData[0];
		
		// For these readers the frame is one length byte (the low byte only), then the body, then
		// the fixed bytes 0x31 and 0x36; the computed sum and lrc are not used.
		if((Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) ||
           (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                ) {
		    String strDataLength        = Common.getHexStringFromBytes(commandLength);
            String strLRC               = "31";
            String STX                  = "36";
            realCommandData             = strDataLength + commandBodyData + strLRC + STX;
		}else{
		    String strDataLength = Common.getHexStringFromBytes(lengthData);

		    // Other readers get 0x02, two length bytes low first, the body, the XOR byte, the sum
		    // byte and 0x03. For body "1234" the LRC is 0x12^0x34=0x26 and the sum is 0x46, giving
		    // 02 0200 1234 26 46 03.
		    realCommandData 		= 	"02" + strDataLength
					+ commandBodyData + lrc
					+ sum + "03";
        }

		return Common.getByteArray(realCommandData);
	}

	private static String getSUM(String strData)
	{
		String	strSum = null;

		byte[]	data;
		byte[]	sum = new byte[1];

		data = Common.getByteArray(strData);

		// Adding into a byte wraps modulo 256, so 0xF0 plus 0x20 yields 0x10.
		sum[0] = data[0];
		for(int i = 1; i < data.length; i++)
		{
			sum[0] += data[i];
		}

		strSum = Common.getHexStringFromBytes(sum);

		return strSum;
	}

	public static String getLRC(String strData)
	{
		String	strLRC = null;

		byte[]	data;
		byte[]	lrc = new byte[1];

		data = Common.getByteArray(strData);

		// XOR of all bytes; a one-byte input returns that byte unchanged.
		lrc[0] = data[0];
		for(int i = 1; i < data.length; i++)
		{
			lrc[0] ^= data[i];
		}

		strLRC = Common.getHexStringFromBytes(lrc);

		return strLRC;
	}
	
	/**
	 * Sends block 0 whole, then each block 1..N in three chunks, then the final blockN. Any
	 * rejected chunk stops the update with a result code.
	 */
	private class FwUpdateThread extends Thread {
		FirmwareUpdateTool.FMStruct fmFile;
		FirmwareUpdateToolMsg _umtMsg;
		
		public FwUpdateThread(FirmwareUpdateTool.FMStruct fm, FirmwareUpdateToolMsg msg) {
			fmFile = fm;
			_umtMsg = msg;
		}
		
		public void run() {
			byte[] ret;
			byte[] command;
			
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(0);

			_umtMsg.onReceiveMsgUpdateFirmwareProgress(1);
			// A 100 ms pause comes before each send; an interrupt is only logged and the send goes
			// ahead.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Block 0 is sent whole behind the header bytes 42 00 00, unlike later blocks, which
			// are split.
			ret = sendCommandFw("42000" + "0" + Common.base16Encode(fmFile.getBlock(0)));
			if (ret == null) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
				return;
			} else if (ret[3] != 0x06) {
				UMLog.i(TAG, "notify failed firmware update (Block #0)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
				return;
			} else {
				UMLog.i(TAG, "Block #0 sent successfully.");
			}
			
			for (int i = 0; i < fmFile.N; i++) {
				int j = i + 1;
				// Progress runs over N+3 steps. With N=10, the first loop pass reports 200/13=15
				// and the last reports 1100/13=84.
				int currentProgress = (i + 2) * 100 / (fmFile.N + 3);
				_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);

				// Header is 0x42, the block number and the chunk index. This first chunk carries
				// bytes 0..1023, so each getBlock(j) must supply at least 2304 bytes over the
				// three chunks.
				command = new byte[3 + 1024];
				command[0] = (byte) 0x42;
				command[1] = (byte) j;
				command[2] = 0x00;
				System.arraycopy(fmFile.getBlock(j), 0, command, 3, 1024);
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ret = sendCommandFw(Common.getHexStringFromBytes(command));
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + j + "-0)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if (ret[3] != 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + j + "-0)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else {
					UMLog.i(TAG, "Block #" + j + "-0 sent successfully.");
				}

				// The second chunk carries bytes 1024..2047 of the same block.
				command = new byte[3 + 1024];
				command[0] = (byte) 0x42;
				command[1] = (byte) j;
				command[2] = 0x01;
				System.arraycopy(fmFile.getBlock(j), 1024, command, 3, 1024);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ret = sendCommandFw(Common.getHexStringFromBytes(command));
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + j + "-1)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if (ret[3] != 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + j + "-1)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else {
					UMLog.i(TAG, "Block #" + j + "-1 sent successfully.");
				}

				// The third chunk is shorter and carries bytes 2048..2303.
				command = new byte[3 + 256];
				command[0] = (byte) 0x42;
				command[1] = (byte) j;
				command[2] = 0x02;
				System.arraycopy(fmFile.getBlock(j), 2048, command, 3, 256);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ret = sendCommandFw(Common.getHexStringFromBytes(command));
				if (ret == null) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + j + "-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else if (ret[3] != 0x06) {
					UMLog.i(TAG, "notify failed firmware update (Block #" + j + "-2)");
					_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
					return;
				} else {
					UMLog.i(TAG, "Block #" + j + "-2 sent successfully.");
				}
			}

			// With N=10 this reports 1200/13=92; progress never reaches 100, and completion is
			// signalled only by the result callback.
			int currentProgress = (fmFile.N + 2) * 100 / (fmFile.N + 3);
			_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);

			// Header 42 FF FF marks the final chunk taken from blockN. A failure here reports 304
			// instead of 303, and success reports 301.
			command = new byte[3 + 256];
			command[0] = (byte) 0x42;
			command[1] = (byte) 0xFF;
			command[2] = (byte) 0xFF;
			System.arraycopy(fmFile.blockN, 0, command, 3, 256);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ret = sendCommandFw(Common.base16Encode(command));
			if (ret == null) {
				UMLog.i(TAG, "notify failed firmware update (checksum block)");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
			} else if (ret[3] != 0x06) {
				UMLog.i(TAG, "notify failed firmware update ((checksum block))");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
			} else {
				UMLog.i(TAG, "Checksum block sent successfully.");

				UMLog.i(TAG, "notify finished successfully");
				_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
			}
		}
	}
	
	/**
	 * Receives device events from the UsbController and updates the shared connection flag and
	 * reader type.
	 */
	private class UsbControllerMsgImpl implements UsbControllerMsg
	{
		public void onDeviceAttached() 
		{
			// Only the plain UniPay, UniPay III, UniPay I_V and BTPay types are converted to their
			// USB variants; any other type is kept as it is.
			if (_usb.init()) {
				_state_isConnected = true;

                if (_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);
                }else if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) {
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB);
                }else if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
                }else if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY){
                    _taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
                }

				_msg.usb_onReceiveMsgConnected();
			}
		}

		/**
		 * The flag is cleared before listeners are told, and connection checking restarts so a
		 * later attach can be detected.
		 */
		public void onDeviceDetached() 
		{
			_state_isConnected = false;
			
			_msg.usb_onReceiveMsgDisconnected();
			if (_usb != null) {
					_usb.startCheckingConnection();
			}
		}
		
		/**
		 * Keeps polling for the reader when none was found.
		 */
		public void onDeviceNotFound() 
		{
			if (_usb != null) {
				_usb.startCheckingConnection();
			}
		}
	}
}
