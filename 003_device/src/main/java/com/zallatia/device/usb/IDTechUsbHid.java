/*
 * Drives a USB HID card reader through a UsbController built for one USB vendor ID and a product
 * ID picked from the reader type. registerListen, or the attach callback, initialises the link and
 * sets the connected flag. The send methods turn hex command strings into frames, pause the
 * optional wake-up thread around each exchange and return the raw reply. Connection events and
 * card data come back through the inner UsbControllerMsgImpl to the IDTechUsbHidMsg callback.
 * Firmware updates run on their own thread and report progress and result codes through
 * FirmwareUpdateToolMsg. Every send method returns null until a connection succeeds.
 */
package com.zallatia.device.usb;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.USBBypassListener;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

public class IDTechUsbHid 
{
		// Debugging
		private static final String TAG                          = "SDK::USB";

		/**
		 * USB vendor ID shared by every reader below; each PID_ constant is the product ID passed
		 * with it to the UsbController.
		 */
		private static final int VID                             = 0x0ACD;
		private static final int PID_UNIPAY                   	 = 0x3110;
		private static final int PID_MINISMART_II  		 	   	 = 0x3410;	
		private static final int PID_VP3300_AJ              	 = 0x3520;		
		private static final int PID_VP3300_BT              	 = 0x3540;		
		private static final int PID_BTPAY                    	 = 0x2910;
		private static final int PID_AUGUSTA                     = 0x3820;
		private static final int PID_UNIPAY_I_V                  = 0x3130;
		private static final int PID_UNIPAY_I_V_TTK              = 0x3140;
		private static final int PID_AUGUSTA_S_TTK               = 0x3830;
		private static final int PID_AUGUSTA_S                   = 0x3920;
		private static final int PID_AUGUSTA_S_THALES            = 0x4410;
		private static final int PID_KIOSK_III                   = 0x3710;
		public  static final int PID_KIOSK_IV                    = 0x4480;
		private static final int PID_VP2000                      = 0x4434;
		private static final int PID_KIOSK_III_S                 = 0x2830;
		private static final int PID_VENDI                       = 0x3510;
		private static final int PID_VP3300_USB                  = 0x3530;
		public  static final int PID_VP3600                      = 0x4311;
		public  static final int PID_VP5300                      = 0x4450;
		private static final int PID_VP8800                      = 0x4210;
		private static final int PID_SECUREMAG                   = 0x2010;		
		private static final int PID_SECUREMAG_KB                = 0x2030;		
		
		private static final String SDK_VER_STRING 		         = "ID TECH USB-HID SDK Ver 1.0";

		/**
		 * Receives connect, disconnect and card-data notifications, both directly from this class
		 * and through the UsbController it is handed.
		 */
		private final IDTechUsbHidMsg _msg;				// message callback

		/**
		 * Created once in the constructor for the selected product ID; every public operation
		 * delegates to it.
		 */
		private UsbController _usb         = null;
		
		private Context _context;						// caller context

		/**
		 * Set true only after a successful init and false on detach or unregister. It is volatile
		 * because the firmware and wake-up threads read it through the send methods.
		 */
		private volatile boolean _state_isConnected;	// device state
		/**
		 * Holds the current reader type. The constructor reads it to choose a product ID, and the
		 * connect paths write the USB variant back into it.
		 */
		private IDT_Device.TaskExport _taskExport;
		
		private USBBypassListener m_recListener;

		/**
		 * Forwards an externally detected connect to the controller, but only when USB bypass mode
		 * is on; otherwise the call does nothing.
		 */
		public void externalConnect() {
			if (IDT_Device.getUSBBypass()) {
				if (_usb != null) {
					_usb.externalConnect();
				}
			}
		}

		public void externalDisconnect() {
			if (IDT_Device.getUSBBypass()) {
				if (_usb != null) {
					_usb.externalDisconnect();
				}
			}
		}
		
		public void externalDeviceNotFound() {
			if (IDT_Device.getUSBBypass()) {
				if (_usb != null) {
					_usb.externalDeviceNotFound();
				}
			}
		}
		
		/**
		 * The reader type from taskExport chooses the product ID. For AUGUSTA the flags are tested
		 * in the order SRED, TTK, Thales, so SRED wins if several are set. For KIOSK_III the SRED
		 * flag wins; otherwise a PID of 0 falls back to PID_KIOSK_III and any other value is used
		 * as given. NEO2_USB always uses the caller's PID, and any unlisted type gets PID_UNIPAY.
		 * Each branch passes a new UsbControllerMsgImpl, so controller events reach this instance.
		 */
		public IDTechUsbHid(IDTechUsbHidMsg callback, Context context, IDT_Device.TaskExport taskExport, USBBypassListener recListener, int PID) 
		{
			m_recListener = recListener;
			_msg      = callback;
			_context       = context;
			_state_isConnected = false;
			_taskExport            = taskExport;
	
			switch(_taskExport.getReaderType())
			{	
				case DEVICE_MINISMART_II:
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_MINISMART_II, m_recListener);
					break;	
				case DEVICE_VP3300_AJ_USB:				
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP3300_AJ, m_recListener);
					break;	
				case DEVICE_BTPAY_USB:				
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_BTPAY, m_recListener);
					break;	
				case DEVICE_AUGUSTA:
					if(IDT_Device._isSRED)
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA_S,m_recListener);							
					}		
					else if(IDT_Device._isTTK)
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA_S_TTK,m_recListener);							
					}	
					else if(IDT_Device._isThales)
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA_S_THALES,m_recListener);							
					}	
					else
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_AUGUSTA,m_recListener);							
					}				
					break;	
				case DEVICE_UNIPAY_I_V_USB:
					if(IDT_Device._isTTK)
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY_I_V_TTK, m_recListener);							
					}
					else
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY_I_V,m_recListener);		
					}
					break;	
				case DEVICE_KIOSK_III: 
					if(IDT_Device._isSRED)
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_KIOSK_III_S,m_recListener);							
					}else if(PID == 0)
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_KIOSK_III,m_recListener);							
					}else 
					{
						_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID,m_recListener);							
					}
					break;
				case DEVICE_VENDI:					
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VENDI,m_recListener);							
					break;
				case DEVICE_VP3300_USB:				
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP3300_USB,m_recListener);							
					break;
				case DEVICE_VP3300_BT_USB:				
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP3300_BT,m_recListener);							
					break;	
				case DEVICE_VP2000:				
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP2000,m_recListener);							
					break;
				case DEVICE_NEO2_USB:				
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID,m_recListener);							
					break;
				case DEVICE_VP8800:
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_VP8800,m_recListener);							
					break;
				case DEVICE_SECUREMAG:
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_SECUREMAG,m_recListener);							
					break;
				case DEVICE_SECUREMAG_KB:
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_SECUREMAG_KB,m_recListener);							
					break;
				default:
					_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, PID_UNIPAY,m_recListener);		
					break;
			}			
			
		}
	

		static public String getSDKVersionInfo() 
		{
			return SDK_VER_STRING;
		}

		/**
		 * Registers the controller's receiver only if it is not registered yet, so repeated calls
		 * do not register twice. If init fails, the connected flag stays false and no callback
		 * fires.
		 */
		public void registerListen()
	    {

			if(!_usb.isRegistered())
			{
				_usb.registerReceiver();
			}
			if(_usb.init())
			{
				// The reader type is taken from Common.getDeviceType() and copied into the task
				// export. Any type not tested below is recorded as DEVICE_UNIPAY_USB.
				_state_isConnected = true;	
				if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_AJ_USB);	
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_BTPAY_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_BTPAY_USB);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_MINISMART_II);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_AUGUSTA);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
				}		
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VENDI);
				}		
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_KIOSK_III);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP2000);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_USB);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_BT_USB);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_NEO2_USB);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP8800);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_SECUREMAG);
				}
				else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB)
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_SECUREMAG_KB);
				}
				else
				{
					_taskExport.setReaderType(DEVICE_TYPE.DEVICE_UNIPAY_USB);	
				}
				
				_msg.usb_onReceiveMsgConnected();
			}
	    }


		/**
		 * Unregisters only when registered and always clears the connected flag, so later sends
		 * return null until registerListen succeeds again.
		 */
		public void unregisterListen() 
		{			
			if(_usb.isRegistered())
			{
				_usb.unregisterReceiver();
			}
			_state_isConnected = false;			
		}


		public boolean isReaderConnected() 
		{
			return _state_isConnected;
		}


		/**
		 * Returns null without touching the device when disconnected. When wake-up is needed, the
		 * wake-up thread is stopped before the exchange and restarted after it, so its packets
		 * cannot mix with this command's reply.
		 */
		public byte[] sendCommand(String cmd, int timeout) 
		{			
			if(_state_isConnected == false)
				return null;
			
			if(Common.isNeedWakeup())			
				PAT_stopWakeupThread();			
			
			// Swipe is turned off before sending for every device type except the two SECUREMAG
			// types.
			if(Common.getDeviceType() != DEVICE_TYPE.DEVICE_SECUREMAG && Common.getDeviceType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
				_usb.disableSwipe();
			byte[] command	= Common.makeCommand(cmd);
			UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + Integer.toString(timeout));
			byte[] _return 	= _usb.sendCommand(command, timeout);
			
			if(Common.isNeedWakeup())			
				PAT_startWakeupThread();			
			return _return;
		}


		/**
		 * Works like sendCommand, but always disables swipe and uses the controller's
		 * sendCommandOnly path for the exchange.
		 */
		public byte[] sendCommandOnly(String cmd, int timeout) 
		{
			if(_state_isConnected == false)
				return null;
			
			if(Common.isNeedWakeup())			
				PAT_stopWakeupThread();			
			
			_usb.disableSwipe();
			
			byte[] command	= Common.makeCommand(cmd);
			UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + Integer.toString(timeout));
			byte[] _return 	= _usb.sendCommandOnly(command, timeout);
			
			if(Common.isNeedWakeup())			
				PAT_startWakeupThread();			
			return _return;
		}



		
		
		/**
		 * Unlike sendCommand, this never stops or starts the wake-up thread. The wake-up thread
		 * itself calls it (option 0), and stopping the thread from inside would make it join
		 * itself.
		 */
		public byte[] PAT_sendCommand(String cmd, int timeout) 
		{
			if(_state_isConnected == false)
				return null;
			
			_usb.disableSwipe();
			byte[] command	= Common.makeCommand(cmd);
			UMLog.i("**PAT_sendCommand**", Common.base16Encode(command) + " timeout: " + Integer.toString(timeout));
			byte[] _return 	= _usb.sendCommand(command, timeout);
			return _return;
		}
		

		/**
		 * Shared between callers and the wake-up thread. Clearing it is what makes the thread's
		 * loops exit.
		 */
		boolean isWakeupThreadRunning = false;
		PAT_Wakeup_Runnable wakeup_Runnable = null;

		public boolean isWakeup_Thread_Running()
		{
			return isWakeupThreadRunning;			
		}
		
		/**
		 * Sends an empty write through writeNothing after disabling swipe, and logs the
		 * controller's return value.
		 */
		public void PAT_Wakeup() 
		{			
			_usb.disableSwipe();
			byte[] command	= new byte[1];
			command[0]		= 0;
			int ret = _usb.writeNothing();
			UMLog.i("**writeNothing:", " ret = " + ret);
		}
		
		/**
		 * Any running wake-up thread is stopped and joined first, so at most one is started by
		 * this method.
		 */
		public void PAT_startWakeupThread()
		{
			if(isWakeupThreadRunning)
			{				
				PAT_stopWakeupThread();				
			}
			isWakeupThreadRunning = true;
			wakeup_Runnable = new PAT_Wakeup_Runnable();
			wakeup_Runnable.start();
		}

		/**
		 * Clears the run flag, then waits 200 ms so the thread can finish its current 300 ms sleep
		 * or wake-up send. It then joins until the thread is dead; an interrupted join is retried
		 * rather than abandoned.
		 */
		public void PAT_stopWakeupThread()
		{		
			if(!isWakeupThreadRunning)
				return;		
			
			isWakeupThreadRunning = false;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(wakeup_Runnable != null)
			{
				while(wakeup_Runnable.isAlive())
				{
					try
					{
						wakeup_Runnable.join();
					}
					catch (InterruptedException e2) {}
				}
				wakeup_Runnable = null;
			}
		}			

		
		
		
		
		
		
		/**
		 * Same guard and swipe handling as sendCommand, but framed by makeCommandForRKI instead of
		 * Common.makeCommand and sent through the controller's RKI path.
		 */
		public byte[] sendCommandForRKI(String cmd, int timeout) 
		{
			if(_state_isConnected == false)
				return null;
			
			_usb.disableSwipe();
			byte[] command	= makeCommandForRKI(cmd);
			UMLog.i("**sendCommandForRKI**", Common.base16Encode(command) + " timeout: " + Integer.toString(timeout));
			return _usb.sendCommandForRKI(command, timeout);
		}

		
		/**
		 * Passes straight to the controller with no connection check.
		 */
		public boolean readMessage(int ms, long start, ResDataStruct respData, boolean isCancelCommand)
		{
			return _usb.readMessage(ms, start, respData, isCancelCommand);
		}
		
		
		/**
		 * Used only by the firmware thread. It checks the connection but skips the swipe and
		 * wake-up handling that sendCommand does.
		 */
		private byte[] sendCommandFw(String cmd)
		{
			if(_state_isConnected == false)
				return null;
			
			byte[] command	= Common.makeCommand(cmd);
			return _usb.sendCommandFw(command);
		}
		
		
		/**
		 * When disconnected, this also clears IDT_Device.isCommandRunning so the device layer does
		 * not stay marked busy.
		 */
		public boolean startSwipeCard() 		
		{
			UMLog.i(TAG, "To enable Swipe...");
			if(_state_isConnected == false){
				IDT_Device.isCommandRunning = false;
				return false;
			}			
			return _usb.enableSwipe();
		}

		public boolean startListenCard() 		
		{
			UMLog.i(TAG, "To enable Listen...");
			if(_state_isConnected == false)
				return false;
			return _usb.enableListen();
		}

		public boolean stopListenCard()			
		{
			UMLog.i(TAG, "To disable Listen...");
			return _usb.disableListen();
		}

		public boolean startReadCard(int timeoutMS, ResDataStruct respData) 
		{
			UMLog.i(TAG, "To enable read...");
			if(_state_isConnected == false)
				return false;
			return _usb.enableRead(timeoutMS, respData);
		}

		public void stopSwipeCard() 			
		{
			UMLog.i(TAG, "To disable Swipe...");
			_usb.disableSwipe();
		}


		
		/**
		 * Always reports true; the value is only handed to the controller.
		 */
		public boolean setTimeoutOfSwipeCard(int timeoutValue) 	
		{
			_usb.setTimeoutOfSwipeCard(timeoutValue);
			return true;
		}

		public void readBuffer(ResDataStruct respData) 
		{
			_usb.readBuffer(respData);
		}


		/**
		 * Sends a fixed command with a 5 second timeout. It succeeds only when a reply comes back
		 * with byte index 3 equal to 0x06, so the reply must be at least four bytes long.
		 */
		public boolean enterBootloader() 		
		{
			if(_usb == null)
				return false;
			byte[] ret = sendCommand("78467A495246570000000000000000", 5);
			if(ret != null)
			{
				UMLog.w(TAG, "RET: " + Common.base16Encode(ret));
				if(ret[3] == 0x06)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			return false;
		}
		/**
		 * Returns true as soon as the thread starts. The real outcome arrives later through
		 * _umtMsg result callbacks.
		 */
		public boolean updateFirmware(FirmwareUpdateToolMsg _umtMsg, FirmwareUpdateTool.FMStruct fmFile) 
		{	
			if(_usb == null){
				return false;
			}
			FwUpdateThread fwThread= new FwUpdateThread(fmFile, _umtMsg);		
			fwThread.start();
			return true;
		}
		
		private class FwUpdateThread extends Thread
		{
			FirmwareUpdateTool.FMStruct  fmFile;
			FirmwareUpdateToolMsg _umtMsg;
			
			public FwUpdateThread(FirmwareUpdateTool.FMStruct fm, FirmwareUpdateToolMsg msg){
				fmFile = fm;
				_umtMsg = msg;
			}
			
			/**
			 * Device types not in this list get the block upload below. The listed types,
			 * including KIOSK_III and NEO2_USB, run the text script in fmFile.commands instead.
			 */
			public void run() {
				
				if(Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_AJ_USB && 
						Common.getDeviceType() != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
						Common.getDeviceType() != DEVICE_TYPE.DEVICE_KIOSK_III &&
						Common.getDeviceType() != DEVICE_TYPE.DEVICE_VENDI && 
						Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_USB && 
						Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
						Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP2000 &&
						Common.getDeviceType() != DEVICE_TYPE.DEVICE_NEO2_USB)
				{
					// Progress 0 and then 1 are reported before anything is sent.
					_umtMsg.onReceiveMsgUpdateFirmwareProgress(0);
					_umtMsg.onReceiveMsgUpdateFirmwareProgress(1);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
					// Block 0 goes as hex after the prefix "420000". A null reply or byte index 3
					// not equal to 0x06 ends the update with result 303.
					byte[] ret = sendCommandFw("420000" + Common.base16Encode(fmFile.getBlock(0)));
					if (ret == null) {
						UMLog.i(TAG, "notify failed firmware update (Block #0)");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
						return;
					}
					else
					{
						if (ret[3] != 0x06) {
							UMLog.i(TAG, "notify failed firmware update (Block #0)");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							return;
						}
						else
						{
							UMLog.i(TAG, "Block #0 sent successfully.");
						}
					}
	
					for (int curBlock = 0; curBlock < fmFile.N; ++curBlock) {
						// Progress counts N blocks plus three fixed steps. For example, with N =
						// 10 the first block reports 2*100/13 = 15 and the last reports 11*100/13
						// = 84.
						int currentProgress = (curBlock + 2) * 100 / (fmFile.N + 3);
						_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
						
						int blockNumber = curBlock + 1;
						// Each block from fmFile.getBlock is sent in three parts: bytes 0 to 1023,
						// bytes 1024 to 2047 and bytes 2048 to 2303. Each part follows a 3-byte
						// header of 66 (0x42, the same first byte as the block 0 prefix), the
						// block number as one byte and the part index 0, 1 or 2. So 1027 is 3 +
						// 1024 and 259 is 3 + 256.
						byte[] command = new byte[1027];
						command[0] = 67 - 1; // sub = 0
						command[1] = (byte) blockNumber;
						command[2] = 0;
						System.arraycopy(fmFile.getBlock(blockNumber), 0, command, 3,
								1024);
						try {
							// A 100 ms pause comes before every part is sent. Any failed part ends
							// the update with result 303.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ret = sendCommandFw(Common.getHexStringFromBytes(command));
						if (ret == null) {
							UMLog.i(TAG, "notify failed firmware update (Block #"
									+ blockNumber + "-0)");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							return;
						}
						if (ret[3] != 0x06) {
							UMLog.i(TAG, "notify failed firmware update (Block #"
									+ blockNumber + "-0)");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							return;
						} else
							UMLog.i(TAG, "Block #" + blockNumber + "-0 sent successfully.");
	
						command = new byte[1027]; // sub = 1
						command[0] = 67 - 1;
						command[1] = (byte) blockNumber;
						command[2] = 1;
						System.arraycopy(fmFile.getBlock(blockNumber), 1024,
								command, 3, 1024);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ret = sendCommandFw(Common.getHexStringFromBytes(command));
						if (ret == null) {
							UMLog.i(TAG, "notify failed firmware update (Block #"
									+ blockNumber + "-1)");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							return;
						}
						if (ret[3] != 0x06) {
							UMLog.i(TAG, "notify failed firmware update (Block #"
									+ blockNumber + "-1)");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							return;
						} else
							UMLog.i(TAG, "Block #" + blockNumber + "-1 sent successfully.");
	
						command = new byte[259]; // sub = 2
						command[0] = 67 - 1;
						command[1] = (byte) blockNumber;
						command[2] = 2;
						System.arraycopy(fmFile.getBlock(blockNumber), 2048,
								command, 3, 256);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ret = sendCommandFw(Common.getHexStringFromBytes(command));
						if (ret == null) {
							UMLog.i(TAG, "notify failed firmware update (Block #"
									+ blockNumber + "-2)");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							return;
						}
						if (ret[3] != 0x06) {
							UMLog.i(TAG, "notify failed firmware update (Block #"
									+ blockNumber + "-2)");
							_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
							return;
						} else
							UMLog.i(TAG, "Block #" + blockNumber + "-2 sent successfully.");
					}
	
					// The step before last. With N = 10 this reports 12*100/13 = 92 before the
					// checksum block.
					int currentProgress = (fmFile.N + 2) * 100 / (fmFile.N + 3);
					_umtMsg.onReceiveMsgUpdateFirmwareProgress(currentProgress);
					// checksum block
					byte[] command = new byte[259];
					command[0] = 67 - 1;
					// Both header bytes are 255 so this block is set apart from numbered blocks.
					// Its 256-byte payload comes from fmFile.blockN, and a failure here reports
					// result 304 instead of 303.
					command[1] = (byte) 255;
					command[2] = (byte) 255;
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
						return;
					}
					if (ret[3] != 0x06) {
						UMLog.i(TAG, "notify failed firmware update ((checksum block))");
						_umtMsg.onReceiveMsgUpdateFirmwareResult(304);
						return;
					} else
						UMLog.i(TAG, "Checksum block sent successfully.");
	
					UMLog.i(TAG, "notify finished successfully");
					// Result 301 is reported only after block 0, every part of every block and the
					// checksum block have all been accepted.
					_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
					return;
					
				}else{
					// script-driven update: TIMEOUT, SLEEP, SEND and WAIT lines
					int sleep = 0;
					// Timeout value from the last TIMEOUT line. SEND divides it by 1000 before
					// passing it to the controller.
					int timeout = 0;
					ResDataStruct respData = new ResDataStruct();
					String[] strArray;
					// Counts resends of the same SEND line. prevSend holds the index of the last
					// SEND line, so the counter rises only when a WAIT rewinds to that same line.
					int repeatCount = 0;
					
					int cmdCount = 0;
					
					int prevSend = -1;
					
					for(int i=0; i < fmFile.commands.length; i++){
						// Each script line is KEYWORD:value. Any keyword other than the four
						// handled is skipped.
						strArray = fmFile.commands[i].split(":");
						if(strArray[0].equalsIgnoreCase("TIMEOUT")){
							// A timeout of 0 sets Common.commandTime to 5 and timeout to 5.
							// Otherwise commandTime gets whole seconds; for example, 3000 becomes
							// 3.
							timeout = Integer.parseInt(strArray[1]);
							if(timeout == 0){
								Common.commandTime = 5;
								timeout = 5;
							}else{
								Common.commandTime = (timeout/1000);
							}							
							if(!isFirstTimeEraseSpace){
								_umtMsg.onReceiveMsgUpdateFirmwareProgress((int)((i * 100) / fmFile.commands.length) + 1);
							}
						}else if(strArray[0].equalsIgnoreCase("SLEEP")){
							sleep = Integer.parseInt(strArray[1]);
							try {
								Thread.sleep(sleep);
							} catch (InterruptedException e) {
								UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SLEEP");
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								return;
							}		
							if(!isFirstTimeEraseSpace){
								_umtMsg.onReceiveMsgUpdateFirmwareProgress((int)((i * 100) / fmFile.commands.length) + 1);
							}
						}else if(strArray[0].equalsIgnoreCase("SEND")){
							// Bytes 10 and 11 of the decoded command are checked below, so every
							// SEND payload must be at least 12 bytes long.
							byte[] cmd = Common.removeReportIds(strArray[1]);
							String strCmd = Common.getHexStringFromBytes(cmd);
							cmdCount++;
							// Commands with bytes C7 15 wait 10 seconds before sending. Commands
							// with C7 41 switch Common into bootloader mode, and on KIOSK_III they
							// are skipped entirely after the first pass.
							if(cmd[10] == (byte)0xC7 && cmd[11] == (byte)0x15){
								try {
									Thread.sleep(10000);
								} catch (InterruptedException e) {
									UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SEND");
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									return;
								}		
							}else if(cmd[10] == (byte)0xC7 && cmd[11] == (byte)0x41){
								Common.setBootLoaderMode(true);	
								if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III){
									if(!isFirstTimeEraseSpace){
										continue;
									}
								}
							}
							
							if(prevSend == i){
								repeatCount++;
							}else{
								repeatCount=0;
							}
							
							prevSend = i;
							
							// Sent directly through the controller, bypassing the connection check
							// and the wake-up handling in sendCommand.
							byte[] ret = _usb.sendCommand(cmd, timeout/1000);
							if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III){									
								if(cmd[10] == (byte)0xC7 && cmd[11] == (byte)0x41){
									// On the first pass, the matching command (C7 41 on KIOSK_III,
									// C7 12 on the others) ends the run with result 310 and clears
									// isFirstTimeEraseSpace. The next updateFirmware call then
									// runs the script as a second pass. This return happens before
									// the reply is checked for null.
									if(isFirstTimeEraseSpace){
										_umtMsg.onReceiveMsgUpdateFirmwareResult(310);
										isFirstTimeEraseSpace = false;
										return;
									}
								}else if(cmd[10] == (byte)0xC7 && cmd[11] == (byte)0x16){
									// For KIOSK_III C7 16, the controller's reply is ignored and a
									// fixed 16-byte value is stored as the last response, so the
									// next WAIT compares against that value.
									respData.resData = new byte[16];
									System.arraycopy(Common.getByteArray("5669564F746563683200C7000000866E"), 0, respData.resData, 0, 16);
									continue;
								}	
							}else{
								if(cmd[10] == (byte)0xC7 && cmd[11] == (byte)0x12){
									if(isFirstTimeEraseSpace){
										_umtMsg.onReceiveMsgUpdateFirmwareResult(310);
										isFirstTimeEraseSpace = false;
										return;
									}
								}
							}
							if(ret == null){
								UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") SEND");
								_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
								return;
							}else{
								UMLog.i(TAG, "Line#" + i + " sent successfully.");
								UMLog.i(TAG, strCmd);	
								// A copy of the reply is kept as the last response, and the next
								// WAIT line compares against it.
								respData.resData = new byte[ret.length];	
								System.arraycopy(ret, 0, respData.resData, 0, ret.length);	
								if(!isFirstTimeEraseSpace){
									_umtMsg.onReceiveMsgUpdateFirmwareProgress((int)((i * 100) / fmFile.commands.length) + 1);
								}
							}
						}else if(strArray[0].equalsIgnoreCase("WAIT")){
							byte[] resp = Common.removeReportIds(strArray[1]);
							// The comparison is against the last stored response. A mismatch
							// resends the previous SEND up to three times before failing with 303.
							if(!Arrays.equals(resp,respData.resData))
							{
								if(repeatCount >=3)
								{
									UMLog.i(TAG, "notify failed firmware update (Line#" + i + ") WAIT");
									_umtMsg.onReceiveMsgUpdateFirmwareResult(303);
									return;

								}
									
								else{
									// go back and resend the previous SEND line
									i=i-2;
								}
									
							}
								
							if(!isFirstTimeEraseSpace){
								_umtMsg.onReceiveMsgUpdateFirmwareProgress((int)((i * 100) / fmFile.commands.length) + 1);
							}
							try {
								// Every WAIT, matched or retried, is followed by a 500 ms pause.
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
						}
					}
					// Reaching the end reports 301, leaves bootloader mode and resets the flag, so
					// the next update starts again with a first pass.
					_umtMsg.onReceiveMsgUpdateFirmwareResult(301);
					Common.setBootLoaderMode(false);	
					isFirstTimeEraseSpace = true;
				}
			}
		}
		
		/**
		 * Keeps its value across updateFirmware calls. That is what splits a script update into a
		 * first pass that stops at the erase command and a second pass that runs the rest.
		 */
		private boolean isFirstTimeEraseSpace = true;
		
		class PAT_Wakeup_Runnable extends Thread {
			
			/**
			 * Polls every 300 ms. Once more than 4000 ms have passed since the last wake-up, it
			 * disables swipe and sends one wake-up packet, then restarts the timer.
			 */
			public void run() 
			{
				setName("Wakeup PAT-110 Thread Background");								
				try
				{	
					long timeBegin = System.currentTimeMillis();
					long nTempTime = 0;
					int wakeup_option = 1;
					long wakeup_heartbeat  = 4000;		//4 seconds
					int timeout = 5; //seconds
					int ret = 0;
	
					do
					{		
						while(true&&isWakeupThreadRunning)
						{
							try {								
								nTempTime = System.currentTimeMillis() - timeBegin;
								if(nTempTime > wakeup_heartbeat)
								{
									timeBegin = System.currentTimeMillis();
									_usb.disableSwipe();
															
									// wakeup_option is fixed at 1, so each heartbeat sends a
									// single zero byte through PAT_wakeup_sendCommand with a 5
									// second timeout. The other cases are not reached as written.
									switch(wakeup_option)
									{
									case 0:
										byte[] version = PAT_sendCommand("784601", timeout);
										UMLog.i("**Wakeup: Get Version **", "Ret:" +Common.getHexStringFromBytes(version));
										break;									
									case 1:
										byte[] command = new byte[1];
										command[0] = 0;
										_usb.PAT_wakeup_sendCommand(command, timeout);
										UMLog.i("**Wakeup: Zero Packet **" + nTempTime, " Zero Packet  ");
										break;
									case 2:
										ret=_usb.writeNothing(); 
										UMLog.i("**Wakeup: NULL Packet ** " + nTempTime, " ret = " + ret);
										break;
									}
									
									
								}
								else
								{
									Thread.sleep(300);
								}
								
							} catch (InterruptedException e) {
								// An interrupted sleep ends the thread at once, and the finally
								// block still clears the run flag.
								return;
							}
							if(!isWakeupThreadRunning)
								break;
						}
						if(!isWakeupThreadRunning)
							break;
					}while(isWakeupThreadRunning);
					
				}catch (Exception ex) 
				{					
					ex.printStackTrace();
				}				
				finally
				{
					// Clearing the flag on every exit path lets isWakeup_Thread_Running and
					// PAT_startWakeupThread see the thread as gone, even after an exception.
					isWakeupThreadRunning = false;
				}
			}
		}	

		/**
		 * Controller callbacks for attach, detach, not-found and card data. Each one updates this
		 * instance's state and forwards the event to _msg.
		 */
		private class UsbControllerMsgImpl implements UsbControllerMsg
		{

			/**
			 * A successful init sets the connected flag and maps the plain UNIPAY, VP3300_AJ,
			 * UNIPAY_I_V and BTPAY types to their USB variants. Other tested types are written
			 * back unchanged and unlisted types are left as they are. A failed init does nothing.
			 */
			public void onDeviceAttached() {

				if(_usb.init())
				{
					_state_isConnected = true;	
					if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_UNIPAY_USB);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_AJ_USB);	
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_BTPAY)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_BTPAY_USB);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_MINISMART_II)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_MINISMART_II);
					}	
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_AUGUSTA)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_AUGUSTA);
					}	
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_KIOSK_III);
					}	
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP2000)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP2000);
					}		
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VENDI)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VENDI);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_USB)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_USB);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP3300_BT_USB);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_USB)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_NEO2_USB);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP8800)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_VP8800);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_SECUREMAG);
					}
					else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB)
					{
						_taskExport.setReaderType(DEVICE_TYPE.DEVICE_SECUREMAG_KB);
					}
					_msg.usb_onReceiveMsgConnected();
				}

			}

			/**
			 * Marks the reader disconnected and notifies the listener first, then tells the
			 * controller to start checking for the device again.
			 */
			public void onDeviceDetached() 
			{
				_state_isConnected = false;
				_msg.usb_onReceiveMsgDisconnected();
				
				if(_usb != null)
				{	
					_usb.startCheckingConnection();
				}
			}
			
			/**
			 * No state change here; it only restarts connection checking.
			 */
			public void onDeviceNotFound() 
			{
				if(_usb != null)
				{	
					_usb.startCheckingConnection();
				}
			}

			public void onDeviceMSRData(byte[] data) 
			{
				UMLog.i(TAG, "Data: " + Common.getHexStringFromBytes(data));
				_msg.usb_onReceiveMsgCardData(data);
			}

		}
		

		/**
		 * Builds the frame as 02, the body length in bytes as two bytes low then high, the body,
		 * then the LRC, the SUM and 03. For example, body "0102" gives length bytes 02 00, LRC
		 * 01^02 = 03 and SUM 01+02 = 03, for a frame of 02 0200 0102 03 03 03. A null body returns
		 * null.
		 */
		private static byte[] makeCommandForRKI(String commandBodyData) 
		{
			if(commandBodyData == null)
				return null;
			
			String sum = getSUM(commandBodyData);
			String lrc	= getLRC(commandBodyData);
			
			short length 		= (short)(commandBodyData.length() / 2);
			byte[] lowHigh		= new byte[2];
			byte[] cmdLen		= new byte[1];			
			
			lowHigh[0] = (byte)(length & 0xff);
			lowHigh[1] = (byte)((length >> 8) & 0xff);
			
			cmdLen[0] = (byte)lowHigh[0];
			String lengthCommand = Common.getHexStringFromBytes(lowHigh);
			
			String commandData = "02" + lengthCommand + commandBodyData + lrc + sum + "03";	
			
			return Common.getByteArray(commandData);
		}
		
		/**
		 * Adds every byte, wrapping modulo 256; for example, 0xF0 + 0x20 gives 0x10. The result
		 * comes back as hex. The input must hold at least one byte.
		 */
		private static String getSUM(String strData) 
		{
			String strLRC = null;
			byte[] bytes = Common.getByteArray(strData);
			byte[] sum = new byte[1];
			sum[0] = bytes[0];
			for (int i = 1; i < bytes.length; i++) 
			{
				sum[0] += bytes[i];
			}
			strLRC = Common.getHexStringFromBytes(sum);
			return strLRC;
		}
		
		/**
		 * XORs every byte of the hex input together, for example 01^02 = 03, and returns the
		 * result as hex. The input must hold at least one byte.
		 */
		public static String getLRC(String strData) 
		{
			String strLRC = null;
			byte[] bytes = Common.getByteArray(strData);
			byte[] lrc = new byte[1];
			lrc[0] = bytes[0];
			for (int i = 1; i < bytes.length; i++) 
			{
				lrc[0] ^= bytes[i];
			}
			strLRC = Common.getHexStringFromBytes(lrc);
			return strLRC;
		}
}
