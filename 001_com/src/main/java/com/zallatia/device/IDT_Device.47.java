package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.bluetooth.IDTechBluetoothMsg;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.rs232.IDTechRS232Msg;
import com.zallatia.device.usb.IDTechUsbHid;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// This file is an excerpt of the device class. It covers the RS-232 and Bluetooth callback
// handlers and the card-data and connection logic they share.
public class IDT_Device {

	/**
	 * This class routes RS-232 events into the device's shared static state and its listener.
	 */
	private final class RS232MessageHandler implements IDTechRS232Msg{
		private IDT_Device device;
		private RS232MessageHandler(){
			device = IDT_Device.this;
		}
		@Override
		public final void com_onReceiveMsgConnected() {
			
			emvCancelTransaction = false;
			UMLog.i("IDT_Device::RS232 callback", "Connected");
			if(!device.audioCommManager.getState_isConnected()){
				
				device.connect();
				maxLoopNum = 1;

				device.m_recListener.deviceConnected();

				readyForNextCommand = true;

				if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
					if( !Common.getBootLoaderMode() ){
						ResDataStruct resDataStruct;
						resDataStruct = new ResDataStruct();
						int ret = icc_passthroughOffICC();

						// The 05/01 command is sent only when turning passthrough off returns
						// 60939.
						if(ret == 60939) {
							resDataStruct = new ResDataStruct();
							sendCommand(
							Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[]{})), 0, resDataStruct);
						}
						
						resDataStruct = new ResDataStruct();

						ret = ctls_retrieveTerminalData( resDataStruct );

						if(ret == 0 && resDataStruct.resData != null && resDataStruct.resData.length > 0){

							String rspData = Common.base16Encode(resDataStruct.resData);

							// Either marker string in the hex dump turns burst mode on, and having
							// neither turns it off. The auto-poll check below follows the same
							// rule.
							if(rspData.contains("DFEE7E0101") || rspData.contains("FFF70101")){
								isBurstModeOn = true;
							}else{
								isBurstModeOn = false;
							}

							if(rspData.contains("DFED180100") || rspData.contains("DF891B0100")){
								isAutoPollOn = true;
							}else{
								isAutoPollOn = false;
							}
						}else{
							// This retries once and reuses the same ResDataStruct. If both
							// attempts fail, burst and auto-poll keep their earlier values.
							ret = ctls_retrieveTerminalData( resDataStruct );

							if(ret == 0 && resDataStruct.resData != null && resDataStruct.resData.length > 0){

								String rspData = Common.base16Encode(resDataStruct.resData);

								if(rspData.contains("DFEE7E0101") || rspData.contains("FFF70101")){
									isBurstModeOn = true;
								}else{
									isBurstModeOn = false;
								}

								if(rspData.contains("DFED180100") || rspData.contains("DF891B0100")){
									isAutoPollOn = true;
								}else{
									isAutoPollOn = false;
								}
							}
						}

						// Locale.US keeps the digits ASCII. The 14-character stamp splits into
						// yyyyMMdd (0-8) for 2503 and HHmm (8-12) for 2501, and the seconds are
						// dropped.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
						Date curDate = new Date();
						String timeStr = simpleDateFormat.format(curDate);
						device_sendDataCommand("2503", true, timeStr.substring(0, 8), resDataStruct);
						device_sendDataCommand("2501", true, timeStr.substring(8, 12), resDataStruct);
					}

					// These flags are cleared before listening starts, so the first poll can
					// report a card that is already seated.
					cardSeated = false;
					isCommandRunning = false;

					device.rs232.startListenCard();
				}
			}
		}

		@Override
		public final void com_onReceiveMsgDisconnected() {
			UMLog.i("IDT_Device::COM callback", "Disconnected");
			// These resets let the next connection start with no transaction pending and with no
			// model flags left over from the previous device.
			emvCancelTransaction = true;
			usbHid.stopListenCard();
			isCommandRunning = false;
			readyForCardSwipe = true;
			device.isAlternateMode = false;
			isVP6300 = false;

			device.m_recListener.deviceDisconnected();

		}

		@Override
		public final void com_onReceiveMsgCardData(IDTMSRData cardData) {
			UMLog.i("IDT_Device::COM callback", "Card Data Received");

			if(cardData != null && Common.getBootLoaderMode() == false){
				// Data starting 02 01 6B 4C is tagged with result 58880 and skips the auto-poll
				// and 03 A3 branches, going straight to the result dispatch.
				if(cardData.cardData != null && cardData.cardData.length > 3 && cardData.cardData[0] == 0x02 &&  cardData.cardData[1] == 0x01 && cardData.cardData[2] == 0x6B && cardData.cardData[3] == 0x4C){
					cardData.result = 58880;
				}else{
					// With burst mode off and auto-poll on, this branch consumes the event. Data
					// reaches swipeMSRData only through the monitor path, never through the result
					// dispatch below.
					if(isBurstModeOn == false && isAutoPollOn){
						if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
							if(isMonitorCtlsData){
								if(cardData.result == 0){
									device.m_recListener.swipeMSRData(cardData);
								}
							}

							if(!isCommandRunning){
								readyForCardSwipe = true;

								ICCReaderStatusStruct iccReaderStatusStruct = new ICCReaderStatusStruct();
								iccReaderStatusStruct.cardSeated = false;

								ResDataStruct resDataStruct;
								// The default 0x09 is nonzero. The seated logic below therefore
								// runs only when the status command succeeded and returned 0x00 at
								// index 11.
								byte currentStatus = (byte)0x09;
								resDataStruct = new ResDataStruct();

								TaskManager.TaskStartRet taskStartRet =
								sendCommand(
								Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x14, new byte[]{0x20})), 0, resDataStruct);

								if(taskStartRet == TaskManager.TaskStartRet.SUCCESS){
									if(resDataStruct.resData.length > 13){
										currentStatus = resDataStruct.resData[11];
									}
								}

								// The seated check needs at least 15 bytes, 0x60 at index 10,
								// status 0x00 at index 11 and 0x01 at index 13. Otherwise
								// cardSeated stays false.
								if(resDataStruct.resData.length > 14 && resDataStruct.resData[10] == 0x60 && resDataStruct.resData[11] == 0x00 && resDataStruct.resData[13] == 0x01){
									byte interfaceInfo = resDataStruct.resData[14];
									// Bit 0 is ICC power and bit 1 is card seated. For example,
									// 0x03 sets both and 0x02 sets only seated.
									iccReaderStatusStruct.iccPower = (interfaceInfo & 0x01) == 0x01;
									iccReaderStatusStruct.cardSeated = (interfaceInfo & 0x02) == 0x02;
								}

								if(currentStatus == (byte)0x00){
									if(iccReaderStatusStruct.cardSeated){
										// An automatic EMV transaction starts only when the card
										// goes from not seated to seated. Repeated polls while the
										// card stays seated do not restart it.
										if(!cardSeated){
											cardSeated = true;
											if(autoEMV){
												emv_startTransaction( emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
											}
										}
										cardSeated = true;
										return;
									}
									cardSeated = false;
								}
							}
						}
						return;
					}

					// Data starting 03 A3 starts an EMV transaction with the stored emv_* settings
					// instead of being reported as card data.
					if(cardData.cardData != null && cardData.cardData.length > 2 && cardData.cardData[0] == 0x03 && cardData.cardData[1] == (byte)0xA3){
						readyForCardSwipe = true;
						isCheckingNotification = false;

						emv_startTransaction(emv_amount, 0f, emv_type, emv_timeout, emv_tags, false);
						return;
					}
				}

				// A result of 61092 reaches no listener. 61088 returns without resetting
				// readyForCardSwipe, while 61168 resets it.
				if(cardData.result != 61092){
					if(cardData.result == 61088){
						device.m_recListener.timeout(61088);
						return;
					}else if(cardData.result == 61168){
						device.m_recListener.timeout(61168);
						readyForCardSwipe = true;
						return;
					}

					device.m_recListener.swipeMSRData(cardData);
				}
			}

			readyForCardSwipe = true;
		}

		@Override
		public final void com_onReceiveMsgSwipeTimeout() {
			UMLog.i("IDT_Device::USB callback", "Swipe timeout");

			// The same timeout code is used by both transports.
			device.m_recListener.timeout(24);

		}

		@Override
		public final void com_onReceiveMsgGetResponse(
				byte[] response) {
			device.m_recListener.dataInOutMonitor(response, true);

		}

		@Override
		public final void com_onReceiveMsgGetICCNotifyInfo(byte[] iccNotifyInfo) {
			String notifyInfo = "";
			// Only 4-byte payloads get a text. Any other payload, including null, is still passed
			// on with an empty string.
			if(iccNotifyInfo != null && iccNotifyInfo.length == 4){
				if(iccNotifyInfo[0] == 0x4E && iccNotifyInfo[1] == 0x20 && iccNotifyInfo[2] == 0x00 && iccNotifyInfo[3] == 0x00){
					notifyInfo = "ICC card removed";
				}else if(iccNotifyInfo[0] == 0x4E && iccNotifyInfo[1] == 0x20 && iccNotifyInfo[2] == 0x00 && iccNotifyInfo[3] == 0x01){
					notifyInfo = "ICC card seated";
				}
			}

			device.m_recListener.ICCNotifyInfo(iccNotifyInfo, notifyInfo);

		}
	}

	/**
	 * This class routes Bluetooth and BLE events into the device's shared static state and its
	 * listener.
	 */
	private final class BluetoothMessageHandler implements IDTechBluetoothMsg{
		private IDT_Device device;
		private BluetoothMessageHandler(){
			device = IDT_Device.this;
		}
		@Override
		public final void bt_onReceiveMsgConnected() {
			UMLog.i("IDT_Device::Bluetooth callback", "Connected");

			emvCancelTransaction = false;

			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
				try {
					// A NEO2 waits 2000 ms before any command is sent.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			UMLog.i("IDT_Device::Bluetooth callback", "btleReConnect: " + btleReConnect);

			// A reconnect skips the full setup and only syncs the clock (VP3300) or checks the
			// firmware (NEO2). If the check fails twice, it returns with btleReConnect still true
			// and deviceConnected is not reported.
			if(btleReConnect){
				UMLog.i("IDT_Device::Bluetooth callback", "neoGen: " + neoGen);
				if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT){
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					Date curDate = new Date();
					ResDataStruct resData = new ResDataStruct();
					String strDate = simpleDateFormat.format(curDate);
					device_sendDataCommand("2503", true, strDate.substring(0, 8), resData);
					device_sendDataCommand("2501", true, strDate.substring(8, 12), resData);
				}else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
					int result;
					maxLoopNum = 1;
					StringBuilder builder = new StringBuilder();
					result = device_getFirmwareVersion(builder);
					if (result != 0) {
						result = device_getFirmwareVersion(builder);
						if (result != 0) {
							return;
						}
					}
				}
				// Reconnects leave maxLoopNum at 2, while a fresh connection sets it to 1.
				maxLoopNum = 2;

				device.m_recListener.deviceConnected();
				btleReConnect = false;
				return;
			}

			if(!device.audioCommManager.getState_isConnected()){
				device.connect();

				maxLoopNum = 1;
				if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
					// This flag makes setup run once per connection. It is cleared on disconnect
					// and when setup aborts.
					if(device.bluetoothConnectedFlag == false){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {

						}

						if( !Common.getBootLoaderMode() ){
							ResDataStruct resDataStruct;
							resDataStruct = new ResDataStruct();
							int ret = icc_passthroughOffICC();

							if(ret == 60939) {
								resDataStruct = new ResDataStruct();
								sendCommand(
								Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT? new byte[]{0x01} : new byte[]{})), 0, resDataStruct);
							}

							if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
								StringBuilder builder = new StringBuilder();
								ret = device_getFirmwareVersion(builder);
								if (ret != 0) {
									ret = device_getFirmwareVersion(builder);
									if (ret != 0) {
										return;
									}
								}

								// The firmware string decides the model flags. A VP3310 or VP3320
								// sets isAlternateMode, and a VP6300 sets isVP6300.
								if(builder.toString().contains("VP3310") || builder.toString().contains("VP3320")){
									device.isAlternateMode = true;
								} else if(builder.toString().contains("VP6300")) {
									isVP6300 = true;
								}
							}

							resDataStruct = new ResDataStruct();

							ret = ctls_retrieveTerminalData( resDataStruct );

							if(ret == 0 && resDataStruct.resData != null && resDataStruct.resData.length > 0){

								String rspData = Common.base16Encode(resDataStruct.resData);

								if(rspData.contains("DFEE7E0101") || rspData.contains("FFF70101")){
									isBurstModeOn = true;
								}else{
									isBurstModeOn = false;
								}

								if(rspData.contains("DFED180100") || rspData.contains("DF891B0100")){
									isAutoPollOn = true;
								}else{
									isAutoPollOn = false;
								}
							}else{
								ret = ctls_retrieveTerminalData( resDataStruct );

								if(ret == 0 && resDataStruct.resData != null && resDataStruct.resData.length > 0){

									String rspData = Common.base16Encode(resDataStruct.resData);

									if(rspData.contains("DFEE7E0101") || rspData.contains("FFF70101")){
										isBurstModeOn = true;
									}else{
										isBurstModeOn = false;
									}

									if(rspData.contains("DFED180100") || rspData.contains("DF891B0100")){
										isAutoPollOn = true;
									}else{
										isAutoPollOn = false;
									}
								} else {
									// Only a NEO2 whose second failure code is neither 60936 nor
									// 21 goes on with both modes off. Any other device, or a NEO2
									// with either of those codes, is marked disconnected and
									// returns without reporting deviceConnected.
									if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
											&& ret != 60936
											&& ret != 21){
										isBurstModeOn = false;
										isAutoPollOn = false;
									}else{
										isCommandRunning = false;
										readyForCardSwipe = true;
										device.bluetoothConnectedFlag = false;
										device.bluetoothLE.setConnected(false);
										return;
									}
								}
							}
							if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT){
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
								Date curDate = new Date();
								String timeStr = simpleDateFormat.format(curDate);
								device_sendDataCommand("2503", true, timeStr.substring(0, 8), resDataStruct);
								device_sendDataCommand("2501", true, timeStr.substring(8, 12), resDataStruct);
							}
						}

						// Card listening starts and the connected flag is set only after setup,
						// including in bootloader mode.
						isCommandRunning = false;
						device.bluetoothLE.startListenCard();

						device.bluetoothConnectedFlag = true;
					}
				}

				// Readers outside the three Bluetooth types skip setup but still report
				// deviceConnected.
				cardSeated = false;
				maxLoopNum = 1;
				device.m_recListener.deviceConnected();
			}

		}

		@Override
		public final void bt_onReceiveMsgDisconnected() {
			UMLog.i("IDT_Device::Bluetooth callback", "Disconnected");
			emvCancelTransaction = true;
			device.bluetoothLE.stopListenCard();
			isCommandRunning = false;
			readyForCardSwipe = true;
			device.bluetoothConnectedFlag = false;
			device.isAlternateMode = false;
			isVP6300 = false;

			device.m_recListener.deviceDisconnected();

		}

		@Override
		public final void bt_onReceiveMsgCardData(IDTMSRData cardData) {
			UMLog.i("IDT_Device::Bluetooth callback", "Card Data Received");

			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY){
				if(cardData != null){
					device.msrData = new IDTMSRData();
					device.msrData.cardData = new byte[cardData.cardData.length];
					System.arraycopy(cardData.cardData, 0,
							device.msrData.cardData, 0,
							cardData.cardData.length);

					// The data is framed as 0x02, then the length low byte, then the high byte,
					// then the data. For example, 300 bytes (0x012C) gives 02 2C 01 followed by
					// the data.
					byte[] tempData = new byte[3 + cardData.cardData.length];
					tempData[0] = 0x02;
					tempData[1] = (byte) cardData.cardData.length;
					tempData[2] = (byte) (cardData.cardData.length >> 8);
					System.arraycopy(cardData.cardData, 0,
							tempData, 3,
							cardData.cardData.length);
					Common.parseEMVFormat1(tempData, device.msrData);

					device.m_recListener.swipeMSRData(device.msrData);
				}

				// This command is sent after every BTPay card event, even a null one, and also
				// after a swipe timeout. isCommandRunning is true only while it is in flight.
				ResDataStruct resDataStruct = new ResDataStruct();
				isCommandRunning = true;
				device.prepareBtPayCommand();

				sendCommand("7346E131", 0, resDataStruct);

				isCommandRunning = false;
				return;
			}

			if(cardData != null){
				if(cardData.cardData != null && cardData.cardData.length > 3 && cardData.cardData[0] == 0x02 &&  cardData.cardData[1] == 0x01 && cardData.cardData[2] == 0x6B && cardData.cardData[3] == 0x4C){
					cardData.result = 58880;
				}else{
					if(isBurstModeOn == false && isAutoPollOn){
						if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT){
							if(isMonitorCtlsData){
								if(cardData.result == 0){
									device.m_recListener.swipeMSRData(cardData);
								}
							}
						}

						// The seated-card poll covers both VP3300 and NEO2, but forwarding monitor
						// data applies only to VP3300.
						if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
							if(!isCommandRunning){
								readyForCardSwipe = true;

								ICCReaderStatusStruct iccReaderStatusStruct = new ICCReaderStatusStruct();
								iccReaderStatusStruct.cardSeated = false;

								ResDataStruct resDataStruct;
								byte currentStatus = (byte)0x09;
								resDataStruct = new ResDataStruct();

								TaskManager.TaskStartRet taskStartRet =
								sendCommand(
								Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x14, new byte[]{0x20})), 0, resDataStruct);

								if(taskStartRet == TaskManager.TaskStartRet.SUCCESS){
									if(resDataStruct.resData.length > 13){
										currentStatus = resDataStruct.resData[11];
									}
								}

								if(resDataStruct.resData != null && resDataStruct.resData.length > 14 && resDataStruct.resData[10] == 0x60 && resDataStruct.resData[11] == 0x00 && resDataStruct.resData[13] == 0x01){
									byte interfaceInfo = resDataStruct.resData[14];
									iccReaderStatusStruct.iccPower = (interfaceInfo & 0x01) == 0x01;
									iccReaderStatusStruct.cardSeated = (interfaceInfo & 0x02) == 0x02;
								}

								if(currentStatus == (byte)0x00){
									if(iccReaderStatusStruct.cardSeated){
										if(!cardSeated){
											cardSeated = true;
											if(autoEMV){
												emv_startTransaction( emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
											}
										}
										cardSeated = true;
										return;
									}
									cardSeated = false;
								}
							}
						}
						return;
					}

					if(cardData.cardData != null && cardData.cardData.length > 2 && cardData.cardData[0] == 0x03 && cardData.cardData[1] == (byte)0xA3){
						readyForCardSwipe = true;
						isCheckingNotification = false;

						emv_startTransaction(emv_amount, 0f, emv_type, emv_timeout, emv_tags, false);
						return;
					}
				}

				if(cardData.result != 61092){
					if(cardData.result == 61088){

						device.m_recListener.timeout(61088);
						return;
					}else if(cardData.result == 61168){
						device.m_recListener.timeout(61168);
						readyForCardSwipe = true;
						return;
					}

					device.m_recListener.swipeMSRData(cardData);
				}
			}

			readyForCardSwipe = true;
		}


		@Override
		public final void bt_onReceiveMsgSwipeTimeout() {
			UMLog.i("IDT_Device::Bluetooth callback", "Swipe timeout");
			device.m_recListener.timeout(24);

			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY){
				ResDataStruct resDataStruct = new ResDataStruct();
				isCommandRunning = true;
				device.prepareBtPayCommand();
				sendCommand("7346E131", 0, resDataStruct);
				isCommandRunning = false;
			}

		}


		@Override
		public final void bt_onReceiveMsgGetResponse(byte[] response) {
			device.m_recListener.dataInOutMonitor(response, true);

		}


		@Override
		public final void bt_onReceiveMsgLCD(byte[] response) {
			ResDataStruct resData = new ResDataStruct();
			// The response is copied into its own array before LCD processing.
			resData.resData = new byte[response.length];
			System.arraycopy(response, 0,
					resData.resData, 0,
					response.length);

			processLCDMessage(resData);

		}


		@Override
		public final void bt_onReceiveMsgLcdData(IDTLCDData lcdData) {
			// LCD data is dropped when no LCD listener is set.
			if(device.lcdListener != null){
				device.lcdListener.lcdData(lcdData);
			}
		}

	}

	private final CommManagerAudio audioCommManager;
	private static IDTechUsbHid usbHid = null;
	private IDTechRS232 rs232 = null;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;

	public OnReceiverListener m_recListener;

	private OnReceiverListenerLCD lcdListener;


	private final TaskManager taskManager;

	private BluetoothMessageHandler bluetoothMsgHandler = null;

	/**
	 * The static fields below are shared by every IDT_Device instance and are read by both
	 * handlers.
	 */
	public static boolean emvCancelTransaction = false;

	private IDTMSRData msrData;

	public static int maxLoopNum = 1;

	public static boolean readyForNextCommand = true;

	public static boolean isBurstModeOn = false;

	public static boolean isAutoPollOn = false;

	public static boolean isMonitorCtlsData = false;

	public static boolean isCommandRunning = false;

	public static boolean isCheckingNotification = false;

	public static boolean readyForCardSwipe = true;

	public static double emv_amount = 1.00f;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean autoEMV = true;

	public static boolean cardSeated = false;

	public static boolean btleReConnect = false;

	public static boolean isVP6300 = false;

	public static int neoGen = 2;

	/**
	 * deviceType is static, so every instance follows the last type set.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	// Set when the NEO2 Bluetooth firmware reports a VP3310 or VP3320
	private boolean isAlternateMode = false;

	private boolean bluetoothConnectedFlag = false;

}
