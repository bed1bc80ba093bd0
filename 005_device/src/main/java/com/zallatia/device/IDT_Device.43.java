/*
 * Turns USB HID reader events into listener callbacks and shared static reader state. The inner
 * UsbCallback receives each event from IDTechUsbHid. On connect it runs a setup sequence chosen by
 * connectedDevice: it sends commands, reads the firmware version and terminal data, and sets
 * static flags such as isBurstModeOn, isAutoPollOn, isVP6300 and cardSeated before it starts card
 * listening. Card-data events are routed by connectedDevice and those flags, and end up as
 * listener data, timeout reports or an automatic EMV transaction. Commands sent from callbacks set
 * isCommandRunning while they run, and the auto-poll path checks that flag before it sends its own
 * query.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;
import com.zallatia.device.usb.IDTechUsbHidMsg;

public class IDT_Device {
	/**
	 * The connect callback acts only while this manager reports that it is not connected.
	 */
	private final CommManagerAudio _umMan;
	/**
	 * Static, so one USB handle is shared by every instance; callbacks use it to start and stop
	 * card or swipe listening.
	 */
	private static IDTechUsbHid _usb = null;

	private OnReceiverListener m_recListener;
	private IDTMSRData cardData;
	/**
	 * Reset to 1 on every handled USB connect.
	 */
	public static int maxLoopNum = 1;
	private boolean readyForNextCommand = true;
	/**
	 * Set from the terminal data read on connect; the card-data callback uses these two flags to
	 * pick the auto-poll path.
	 */
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isMonitorCtlsData = false;
	public static boolean isNotificationOn = true;

	public static boolean isCommandRunning = false;
	public static boolean isCheckingNotification = false;
	private int timeout = 30;

	/**
	 * Set back to true at the end of most card-data events, after swipe timeouts are not, and on
	 * disconnect.
	 */
	public static boolean readyForCardSwipe = true;

	/**
	 * These parameters feed emv_startTransaction whenever a seated card or a 03 A3 card-data
	 * header starts a transaction automatically.
	 */
	public static double emv_amount = 1.0;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean autoEMV = true;

	/**
	 * Last known seat state, so a polled seated card starts only one transaction.
	 */
	public static boolean cardSeated = false;
	public static boolean isVP6300 = false;
	/**
	 * Defaults to DEVICE_UNIMAG; nearly every branch in the callbacks is chosen by this value.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;


	/**
	 * Set from the firmware version string on a NEO2_USB connect and cleared on disconnect.
	 */
	private boolean isVP3310 = false;

	/**
	 * True only for the three Bluetooth types listed; VP3300_BT and NEO2_BT also appear in the ICC
	 * list below.
	 */
	private boolean isBluetoothLEDeviceSelected() {
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
			return true;

		return false;
	}

	private boolean isRS232DeviceSelected() {
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
			return true;
		return false;
	}

	/**
	 * Types not listed here, such as KIOSK_III, PIP_READER, VENDI and the SecureMag models, return
	 * false.
	 */
	private boolean isICCDeviceSelected(){
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
			return true;

		return false;
	}
	public static boolean allowReceiverCallback = false;
	private class UsbCallback implements IDTechUsbHidMsg{

		@Override
		public void usb_onReceiveMsgConnected() {
			// With USB bypass on, a connect event is handled only when allowReceiverCallback is
			// set, and handling it clears the flag, so each setting allows exactly one connect.
			if(getUSBBypass()) {
				if(allowReceiverCallback)
					allowReceiverCallback = false;
				else
					return;
			}
			UMLog.i("IDT_Device::USB callback", "Connected");
			if (!_umMan.getState_isConnected()) {
				// device_disconnect runs before the listener is told deviceConnected.
				device_disconnect();
				maxLoopNum = 1;
				m_recListener.deviceConnected();

				readyForNextCommand = true;

				// For Augusta and MiniSmart II the reader is woken and a fixed command is sent.
				// ICC is enabled only when notifications are on. Only MiniSmart II then starts
				// card listening.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
						) {
					isCommandRunning = true;
					Common.CheckIfNeedWakeup();
					waitForNotification();
					ResDataStruct respData = new ResDataStruct();
					sendCommand_helper("7253012F0142", 0, respData);
					if (isNotificationOn) {
						icc_enable(true);
						isNotificationOn = true;
					}
					isCommandRunning = false;
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
						_usb.startListenCard();
					}

				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB

						) {

					
					// In bootloader mode all probing is skipped, but cardSeated is still reset and
					// card listening still starts.
					if (!Common.getBootLoaderMode()) {
						int r = IDT_Device.this.icc_passthroughOffICC();
						// When the passthrough-off call returns 0xEE0B, a 05/01 command is sent;
						// its payload is the single byte 01 for NEO2_USB and empty for the other
						// types.
						if (r == 0xEE0B) {
							ResDataStruct respData = new ResDataStruct();
							IDT_Device.this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
									(byte)0x05,
									(byte)0x01,
									connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ? new byte[]{0x01} : new byte[0])), 0, respData);
						}
						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
							StringBuilder sb = new StringBuilder();
							int ret = IDT_Device.this.device_getFirmwareVersion(sb);
							if (ret == 0) {
								// VP6300 is checked only if neither VP3310 nor VP3320 matches, so
								// a string holding both "VP3320" and "VP6300" sets only isVP3310.
								if (sb.toString().contains("VP3310") || sb.toString().contains("VP3320"))
									isVP3310 = true;
								else if (sb.toString().contains("VP6300"))
									isVP6300 = true;
							}
						}						ResDataStruct respData = new ResDataStruct();
						// The terminal data is hex-encoded and searched for fixed tags. For
						// example, a string containing "DFEE7E0101" sets isBurstModeOn, and one
						// containing "DF891B0100" sets isAutoPollOn; if a tag is absent, its flag
						// is set to false.
						r = IDT_Device.this.ctls_retrieveTerminalData(respData);
						if (r == 0 && respData.resData != null && respData.resData.length > 0) {
							String str = Common.base16Encode(respData.resData);
							if (str.contains("DFEE7E0101") ||
									str.contains("FFF70101")
									)
								isBurstModeOn = true;
							else
								isBurstModeOn = false;
							if (str.contains("DFED180100") ||
									str.contains("DF891B0100")
									)
								isAutoPollOn = true;
							else
								isAutoPollOn = false;
						} else {
							// The read is retried once, after a 0409 data command for types other
							// than NEO2_USB. If the retry also fails, both flags keep their
							// earlier values.
							if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
								IDT_Device.this.device_sendDataCommand("0409", true, "", respData);
							r = IDT_Device.this.ctls_retrieveTerminalData(respData);
							if (r == 0 && respData.resData != null && respData.resData.length > 0) {
								String str = Common.base16Encode(respData.resData);
								if (str.contains("DFEE7E0101") ||
										str.contains("FFF70101")
										)
									isBurstModeOn = true;
								else
									isBurstModeOn = false;
								if (str.contains("DFED180100") ||
										str.contains("DF891B0100")
										)
									isAutoPollOn = true;
								else
									isAutoPollOn = false;
							}

						}
					}

					cardSeated = false;
					isCommandRunning = false;
					_usb.startListenCard();

				}else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB){
					_usb.startSwipeCard();
				}

			} 
		}

		@Override
		public void usb_onReceiveMsgDisconnected() {
			// Listening stops and the running and model flags are cleared before the listener
			// hears deviceDisconnected.
			UMLog.i("IDT_Device::USB callback", "Disconnected");
			
			_usb.stopListenCard();
			isCommandRunning = false;
			readyForCardSwipe = true;
			isVP3310 = false;
			isVP6300 = false;			m_recListener.deviceDisconnected();
		}


		@Override
		public void usb_onReceiveMsgCardData(IDTMSRData msrData) {
			UMLog.i("IDT_Device::USB callback", "Card Data Received");
			

			// For BTPAY_USB the card bytes are copied into a fresh IDTMSRData and parsed before
			// delivery. The follow-up command is sent even when msrData is null.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
				if (msrData != null) {
					cardData = new IDTMSRData();

					cardData.cardData = new byte[msrData.cardData.length];
					System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
					
					Common.parseEMVFormat1(msrData.cardData,cardData);
					m_recListener.swipeMSRData(cardData);

				}
				ResDataStruct respData = new ResDataStruct();
				isCommandRunning = true;
				waitForNotification();
				sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;

			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				if (msrData != null)
					m_recListener.swipeMSRData(msrData);

				ResDataStruct respData = new ResDataStruct();
				//0x53 0x01 0x1A 0x0130

				isCommandRunning = true;
				waitForNotification();
				sendCommand_helper("7353011A0130", 0, respData);
				isCommandRunning = false;
				readyForCardSwipe = true;

			} else {
				if (msrData != null) {

					// A 02 01 6B 4C header sets result to 0xE600 (58880). That value skips the
					// later else-if branches and matches none of the timeout codes below, so the
					// data still reaches swipeMSRData.
					if (msrData.cardData != null && msrData.cardData.length > 3
							&& msrData.cardData[0] == (byte) 0x02
							&& msrData.cardData[1] == (byte) 0x01
							&& msrData.cardData[2] == (byte) 0x6b
							&& msrData.cardData[3] == (byte) 0x4c) {
						msrData.result = 0xE600;
					}

					else if (!isBurstModeOn && isAutoPollOn) {

						if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
								connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
							// Only the VP3300 USB variants with isMonitorCtlsData on forward the
							// polled data, and only when its result is 0.
							if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
											||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
											||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
									&& isMonitorCtlsData){
								if (msrData.result == 0)
									m_recListener.swipeMSRData(msrData);

							}
							if (!isCommandRunning && autoEMV) {
								readyForCardSwipe = true;
								ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
								iccStatus.cardSeated = false;
								ResDataStruct respData = new ResDataStruct();
								// ret starts at 0x09, so a failed send or a short reply leaves the
								// seat state unchanged.
								int ret = 0x09;
								// query the ICC reader status
								TaskManager.TaskStartRet r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
										(byte)0x60,
										(byte)0x14,
										new byte[]{0x20})), 0, respData);
								if(r == TaskManager.TaskStartRet.SUCCESS)
								{
									// Replies longer than 13 bytes take their status code from
									// byte 11.
									int len = respData.resData.length;
									if(len > 13){
										ret = respData.resData[11];
									}
								}
								// Bit 0 of byte 14 gives iccPower and bit 1 gives cardSeated. For
								// example, a status of 0x03 means powered and seated, and 0x02
								// means seated without power.
								if (respData.resData.length > 14 &&
										respData.resData[10] == 0x60 &&
										respData.resData[11] == 0x00 &&
										respData.resData[13] == 0x01) {
									byte status = respData.resData[14];
									iccStatus.iccPower = (status & 0x01) == 0x01;
									iccStatus.cardSeated = (status & 0x02) == 0x02;
								}
								if (ret == 0)
								{
									if (iccStatus.cardSeated) {
										// A transaction starts only on a change from unseated to
										// seated; later polls while the card stays seated do
										// nothing more.
										if(!cardSeated) {
											cardSeated = true;
											if (autoEMV) {
												emv_startTransaction(emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
											}
										}
										cardSeated = true;
									} else
										cardSeated = false;
								}
							}
						}

						return;
					}

					else if (msrData.cardData != null && msrData.cardData.length > 2
							&& msrData.cardData[0] == (byte) 0x03
							&& msrData.cardData[1] == (byte) 0xA3) {
						// A 03 A3 header ends notification checking and starts an EMV transaction
						// with the stored emv_ parameters.
						readyForCardSwipe = true;
						isCheckingNotification = false;
						emv_startTransaction(emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
						return;
					}
					// Result 61092 is dropped without a callback, four other codes go to the
					// timeout callback, and every other result is delivered as card data.
					if(msrData.result != 61092) {
						if (msrData.result == 61088) {
							m_recListener.timeout(61088);
							return;
						}
						else if(msrData.result == 61168){
							m_recListener.timeout(61168);
							return;
						}
						else if(msrData.result == 61093){
							m_recListener.timeout(61093);
							return;
						}
						else if(msrData.result == 61094){
							m_recListener.timeout(61094);
							return;
						}
						else
							m_recListener.swipeMSRData(msrData);

					}
				}
				readyForCardSwipe = true;

			}
		}

		@Override
		public void usb_onReceiveMsgCommandResult(int commandResultCode, byte[] cmdReturn) {

		}


		@Override
		public void usb_onReceiveMsgSwipeTimeout() {
			UMLog.i("IDT_Device::USB callback", "Swipe timeout");
			
			// The listener gets timeout(24) first; BTPAY_USB and Augusta then get the same
			// follow-up command that their card-data path sends.
			m_recListener.timeout(24);

			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
				ResDataStruct respData = new ResDataStruct();
				isCommandRunning = true;
				waitForNotification();
				sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				ResDataStruct respData = new ResDataStruct();
				//0x53 0x01 0x1A 0x0130
				isCommandRunning = true;
				waitForNotification();
				sendCommand_helper("7353011A0130", 0, respData);
				isCommandRunning = false;
			}
		}
		
		@Override
		public void usb_onReceiveMsgGetResponse(byte[] des) {
			m_recListener.dataInOutMonitor(des, true);
		}

		/*
		 * Passes ICC notifications to the listener, with a message for
		 * card removed (4E 20 00 00) and card seated (4E 20 00 01).
		 * */
		@Override
		public void usb_onReceiveMsgGetICCNotifyInfo(byte[] notificationCode) {
			
			String strMessage = "";
			// Only 4-byte codes can get a message. Others, including null, are still passed on
			// with an empty message.
			if(notificationCode != null && notificationCode.length == 4){
				if(notificationCode[0] == 0x4E && notificationCode[1] == 0x20 &&
						notificationCode[2] == 0x00 && notificationCode[3] == 0x00)
					strMessage = "ICC card removed";
				else if(notificationCode[0] == 0x4E && notificationCode[1] == 0x20 &&
						notificationCode[2] == 0x00 && notificationCode[3] == 0x01)
					strMessage = "ICC card seated";
			}
			m_recListener.ICCNotifyInfo(notificationCode, strMessage);
		}

		public void usb_onReceiveMsgFailureInfo(int failureReason) {
			// The failure reason goes out through the timeout callback, not a separate one.
			m_recListener.timeout(failureReason);
		}
		
		
		@Override
		public void usb_onReceiveMsgToSwipeCard() {

		}

		@Override
		public void usb_onReceiveMsgCommandTimeout() {

		}



		@Override
		public void usb_onReceiveMsgCardData(byte[] msrData) {

			if (msrData != null) {
				// Raw bytes are copied into a new IDTMSRData without parsing, and both command
				// state and swipe readiness are reset even when msrData is null.
				cardData = new IDTMSRData();

				cardData.cardData = new byte[msrData.length];
				System.arraycopy(msrData, 0, cardData.cardData, 0, msrData.length);
				m_recListener.swipeMSRData(cardData);

			}
			isCommandRunning = false;
			readyForCardSwipe = true;
		}


	}

}
