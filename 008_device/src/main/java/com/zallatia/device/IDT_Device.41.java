/*
 * Links Bluetooth reader events to the reader state and the app's listener. BluetoothCallback
 * receives connect, disconnect, card-data, swipe-timeout and raw-response events from the BLE
 * layer. It updates static flags shared by every instance, such as isCommandRunning,
 * readyForCardSwipe, cardSeated, isBurstModeOn and isAutoPollOn, then reports to m_recListener.
 * The static connectedDevice decides which branch each callback takes. TaskExport gives a holder
 * control of reader-type switching, stopping tasks, the audio config and starting a connection.
 * m_recListener is used without a null check, so it has to be set before any callback fires.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.bluetooth.IDTechBluetoothMsg;

public class IDT_Device {

	/** definition of the OnReceiverListener */
	private OnReceiverListener m_recListener;

	private IDTMSRData cardData;

	private final CommManagerAudio _umMan;

	private IDTechBluetoothLE _btle = null;

	/**
	 * Each connect path in BluetoothCallback sets this to 2.
	 */
	public static int maxLoopNum=1;
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isMonitorCtlsData = false;
	public static boolean isCommandRunning = false;
	public static boolean isCheckingNotification = false;
	private int timeout = 30;
	public static boolean readyForCardSwipe = true;
	public static double emv_amount = 1.00;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean autoEMV = true;
	public static boolean cardSeated = false;
	public static boolean btleReConnect = false;
	private final TaskManager taskManager;

	/**
	 * Static, so one reader type is shared by all instances; TaskExport changes it and every
	 * callback branches on it.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public class TaskExport {
		private boolean allowSwitchReaders = true;

		/**
		 * The constructor is private, so only IDT_Device code can create a TaskExport.
		 */
		private TaskExport() {
		}

        public ReaderInfo.DEVICE_TYPE getReaderType() {
			return connectedDevice;
		}

		/**
		 * When allowSwitchReaders is false the call is silently ignored; otherwise the new type is
		 * also pushed to Common so both places agree.
		 */
		public void setReaderType(ReaderInfo.DEVICE_TYPE readerType) {
			if (allowSwitchReaders) {
				connectedDevice = readerType;
				Common.setDeviceType(connectedDevice);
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

		public StructConfigParameters getConfig() {
			return _umMan.getCfg_config();
		}

		public boolean startConnectTask() {
			return device_connect();
		}
	}

	/**
	 * Set when the firmware version text contains VP3310 or VP3320, and cleared on disconnect.
	 */
	private boolean isVP3310 = false;
	/**
	 * Makes startListenCard run once per connection; it is reset on disconnect and on a failed
	 * terminal-data read.
	 */
	private boolean btleStartListen = false;

	private class BluetoothCallback implements IDTechBluetoothMsg {

		public void bt_onReceiveMsgConnected() {
			UMLog.i("IDT_Device::Bluetooth callback", "Connected");
			// NEO2 readers wait 2 seconds before asking for the firmware version, and ask a second
			// time if the first call returns nonzero.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				StringBuilder sb = new StringBuilder();
				int ret = device_getFirmwareVersion(sb);
				if(ret == 0){
					if(sb.toString().contains("VP3310") || sb.toString().contains("VP3320")){
						isVP3310 = true;
					}
				}else{
					ret = device_getFirmwareVersion(sb);
					if(ret == 0){
						if(sb.toString().contains("VP3310") || sb.toString().contains("VP3320")){
							isVP3310 = true;
						}
					}
				}
			}
			// On a reconnect the terminal-data setup is skipped and the listener is told at once;
			// the flag is cleared so the next connect runs in full.
			if(btleReConnect){
				maxLoopNum=2;
				m_recListener.deviceConnected();
				btleReConnect=false;
				return;
			}
			// The full setup runs only when the audio manager reports no connection, and it
			// disconnects that manager first.
			if (!_umMan.getState_isConnected()) {
				device_disconnect();
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
					if(!btleStartListen){
						try {
							Thread.sleep(700);
						} catch (InterruptedException e) {
						}
						
						// In bootloader mode no terminal data is read, but listening still starts.
						if(!Common.getBootLoaderMode()){
							icc_passthroughOffICC();
							ResDataStruct respData=new ResDataStruct();
							int r = ctls_retrieveTerminalData(respData);
							// On an empty or failed read, non-NEO2 readers get the 0409 command
							// and the read is retried once; if the retry also fails, BTLE is
							// marked disconnected and the listener is never told of the
							// connection.
							if(r !=0|| respData.resData == null || respData.resData.length<=0){
								if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
									device_sendDataCommand("0409", true, "", respData);
								}
								r = ctls_retrieveTerminalData(respData);
								if(r !=0|| respData.resData == null || respData.resData.length<=0){
									isCommandRunning = false;
									readyForCardSwipe = true;
									btleStartListen = false;
									_btle.setConnected(false);
									return;
								}
								// The flags are found by searching the hex text; for example text
								// containing FFF70101 turns burst mode on.
								String str = Common.base16Encode(respData.resData);
								if(str.contains("DFEE7E0101")||str.contains("FFF70101")){
									isBurstModeOn=true;
								}else{
									isBurstModeOn=false;
								}
								if(str.contains("DFED180100")||str.contains("DF891B0100")){
									isAutoPollOn=true;
								}else{
									isAutoPollOn=false;
								}
							}else{
								String str = Common.base16Encode(respData.resData);
								if(str.contains("DFEE7E0101")||str.contains("FFF70101")){
									isBurstModeOn=true;
								}else{
									isBurstModeOn=false;
								}
								if(str.contains("DFED180100")||str.contains("DF891B0100")){
									isAutoPollOn=true;
								}else{
									isAutoPollOn=false;
								}
							}

						}
						isCommandRunning = false;
						_btle.startListenCard();
						btleStartListen = true;
					}
				}
				cardSeated = false;
				maxLoopNum=2;

				m_recListener.deviceConnected();
			}

		}

		public void bt_onReceiveMsgDisconnected() {
			UMLog.i("IDT_Device::Bluetooth callback", "Disconnected");
			_btle.stopListenCard();
			isCommandRunning = false;
			readyForCardSwipe = true;
			btleStartListen = false;
			isVP3310 = false;
			m_recListener.deviceDisconnected();
		}

		public void bt_onReceiveMsgCardData(IDTMSRData msrData) {
			UMLog.i("IDT_Device::Bluetooth callback", "Card Data Received");
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY){
				if(msrData !=null){
					// BTPAY data is copied and framed as 0x02, then the length's low byte, then
					// its high byte, then the payload; a 300-byte payload gives 0x2C and 0x01.
					cardData =new IDTMSRData();
					cardData.cardData=new byte[msrData.cardData.length];
					System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
					byte[] data= new byte[msrData.cardData.length+3];
					data[0]=0x2;
					data[1]=(byte) (msrData.cardData.length & 0xff);
					data[2]=(byte) ((msrData.cardData.length>>8) & 0xff);
					System.arraycopy(msrData.cardData, 0, data,3, msrData.cardData.length);

					Common.parseEMVFormat1(data, cardData);
					m_recListener.swipeMSRData(cardData);
				}
				ResDataStruct respData = new ResDataStruct();
				// isCommandRunning brackets the 7346E131 command so other callbacks see a command
				// in progress; this runs even when msrData is null.
				isCommandRunning = true;
				waitForNotification();
				sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
				return;
			}
			if (msrData == null) {
				return;
			}else if(msrData.cardData != null && msrData.cardData.length>3 && msrData.cardData[0]==0x02 && msrData.cardData[1]==0x01 && msrData.cardData[2]==0x6b && msrData.cardData[3]==0x4c){
				msrData.result = 58880;
			}else if(!isBurstModeOn && isAutoPollOn){
				 if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ) {
					 if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && isMonitorCtlsData&&msrData.result==0){

						 m_recListener.swipeMSRData(msrData);
					 }
					if (!isCommandRunning) {
						readyForCardSwipe=true;
						ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
						int ret = icc_getICCReaderStatus(iccStatus);
						if(ret == 0){
							if(iccStatus.cardSeated){
								if(!cardSeated){
									cardSeated = true;
									if(autoEMV){

			            				emv_startTransaction(emv_amount,0.00,emv_type,emv_timeout, 
			            						emv_tags, false);
			            			
			            				
			            			}
								}
								  cardSeated = true;
							}else{
								cardSeated = false;
							}
						}
					}
				}
				return;
			}else if(msrData.cardData != null && msrData.cardData.length>2 && msrData.cardData[0]==0x03 && msrData.cardData[1]==(byte)0xa3){
				readyForCardSwipe=true;
				isCheckingNotification = false;
				emv_startTransaction(emv_amount,0.00,emv_type,emv_timeout, 
						emv_tags, false);
    			

				return;
			}

			// All other data goes to the listener unless its result is 61092.
			if(msrData.result!=61092){
				m_recListener.swipeMSRData(msrData);
			}

		}

		public void bt_onReceiveMsgSwipeTimeout() {
			UMLog.i("IDT_Device::Bluetooth callback", "Swipe timeout");
			// The listener gets timeout code 24; a BTPAY reader then also gets the same 7346E131
			// command as after card data.
			m_recListener.timeout(24);
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY){
				ResDataStruct respData = new ResDataStruct();
				isCommandRunning = true;
				waitForNotification();
				sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
			}
		}

		public void bt_onReceiveMsgGetResponse(byte[] buffer) {
			// Every raw response is echoed to the monitor, with true as the second argument.
			m_recListener.dataInOutMonitor(buffer, true);
		}

	}

}
