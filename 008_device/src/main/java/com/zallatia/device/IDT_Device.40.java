/*
 * Bridges USB HID and RS232 reader transports to one application listener: two inner callback
 * classes receive connect, disconnect, card-data, timeout and notification events and turn them
 * into calls on m_recListener. A connect event does its setup only when the audio manager reports
 * no connection. The setup then depends on the static connectedDevice: it may read the firmware
 * version, read terminal data to set the burst and auto-poll flags, or send fixed commands before
 * card listening starts. The public static flags are state that both callbacks read and write.
 * isCommandRunning is raised around commands sent from inside a callback, and card-data handling
 * skips its own reader-status query while it is set.
 */
package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.rs232.IDTechRS232Msg;
import com.zallatia.device.usb.IDTechUsbHid;
import com.zallatia.device.usb.IDTechUsbHidMsg;

public class IDT_Device
{
	
	/**
	 * Here the manager is used only to ask whether an audio connection exists; when it reports
	 * connected, both connect handlers skip all setup.
	 */
	private final CommManagerAudio _umMan;
	/**
	 * Static, so every instance shares one USB transport; the USB callback starts and stops card
	 * listening on it.
	 */
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null; 
	
	/**
	 * Every callback event is delivered here without a null check, so the listener has to be
	 * assigned before the transport raises its first event.
	 */
	private OnReceiverListener m_recListener;
	
	/**
	 * Rebuilt as a fresh copy of the incoming bytes on the BTPAY_USB path and on the raw
	 * byte-array path before it is handed to the listener.
	 */
	private IDTMSRData cardData;
	
	public static int maxLoopNum = 1;
	
	private boolean readyForNextCommand = true;

	/**
	 * Set from terminal data on connect. When burst is off and auto-poll is on, incoming card data
	 * goes to the reader-status check instead of straight to the listener.
	 */
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	
	/**
	 * Only when this is true and the data's result is 0 are contactless results forwarded on the
	 * auto-poll path, and only for the VP3300 USB types or VP3300_COM.
	 */
	public static boolean isMonitorCtlsData = false;
	
	public static boolean isNotificationOn = false; 
	
	public static boolean isCommandRunning = false;
	/**
	 * Cleared when card data with the 03 A3 header arrives, just before a transaction is started.
	 */
	public static boolean isCheckingNotification = false; 
	
	private int timeout = 30; 
	
	public static boolean readyForCardSwipe = true; 
	
	/**
	 * These five values are the arguments used whenever a callback starts a transaction by itself;
	 * cashback is always passed as 0.0 and the last argument as false.
	 */
	public static double emv_amount = 1.0; 
	public static int emv_type = 0; 
	public static int emv_timeout = 30; 
	public static byte[] emv_tags = null;
	/**
	 * Only gates the start when a card newly becomes seated; the 03 A3 path starts a transaction
	 * whatever this holds.
	 */
	public static boolean autoEMV = true;  
	
	/**
	 * Remembers the last known seated state, so an automatic transaction starts only on the change
	 * from not seated to seated, not on every poll.
	 */
	public static boolean cardSeated = false; 
	
	/******************************* Connection Detect Begin ******************************/
	
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;
	
	/******************************* Connection Detect End ******************************/
	private boolean isICCDeviceSelected(){
		// Any device type not in this list, including the initial DEVICE_UNIMAG, makes the method
		// return false.
		if( connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || 
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB || 
				connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ|| 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || 
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || 
				connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTPAY ||
				connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB ||
				connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM || 
				connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || 
				connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB || 
				connectedDevice == DEVICE_TYPE.DEVICE_VP8800){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * A one-shot gate for USB bypass mode: a connect event is handled only while this is true, and
	 * handling clears it, so a second connect event is ignored until something sets it again.
	 */
	public static boolean allowReceiverCallback = false;
	
	private class UsbCallback implements IDTechUsbHidMsg{

		@Override
		public void usb_onReceiveMsgConnected(){			
			if(getUSBBypass()){
				if(allowReceiverCallback == false){
					return;
				}
				allowReceiverCallback = false;
			}
			UMLog.i("IDT_Device::USB callback", "Connected");
			
			// The previous connection is torn down with device_disconnect before the listener
			// hears of the new one, and maxLoopNum goes back to 1.
			if(!_umMan.getState_isConnected()){
				device_disconnect();
			
				maxLoopNum = 1;
				m_recListener.deviceConnected();
				
				// For the NEO2 types the firmware string is read; isVP3310 is set only if the read
				// returns 0 and the text contains either of the two model markers.
				if(connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB){
					StringBuilder sb = new StringBuilder(); 
	    			int ret = device_getFirmwareVersion(sb);
	    			
	    			if( ret == 0 && (sb.toString().contains("VP3310") || sb.toString().contains("VP3320") ) ){
	    				isVP3310 = true; 
	    			}
				}
		
				readyForNextCommand = true;
				
				// For these two types the order is: mark a command as running, wake the device,
				// wait for notification, send the fixed command, enable ICC, then clear the
				// running flag. Only MINISMART_II then starts listening for cards.
				if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA ||
						connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II){
					isCommandRunning = true; 

					Common.CheckIfNeedWakeup();
					
					waitForNotification(); 
					
					ResDataStruct respData = new ResDataStruct(); 
					sendCommand_helper("7253012F0142", 0, respData);
					icc_enable(true);
	        		isNotificationOn = true; 
	        		
	        		isCommandRunning = false; 
	        		
	        		if(connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II){
	        			_usb.startListenCard(); 
	        		}

				}
				else if(connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || 
						connectedDevice == DEVICE_TYPE.DEVICE_VENDI ||
						connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB|| 
						connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB|| 
						connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB||
						connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
						){ 
					// In bootloader mode no terminal data is read, so the burst and auto-poll
					// flags keep their earlier values.
					if(!Common.getBootLoaderMode()){
						icc_passthroughOffICC();
						ResDataStruct respData = new ResDataStruct(); 
						// For example, an encoded response that contains "DFED180100" but neither
						// burst marker leaves isBurstModeOn false and isAutoPollOn true, which
						// later sends USB card data into the reader-status check.
						int r = ctls_retrieveTerminalData(respData);
						if(r == 0 && respData.resData!=null && respData.resData.length > 0){
							String str = Common.base16Encode(respData.resData);
							if(str.contains("DFEE7E0101") || str.contains("FFF70101")){
								isBurstModeOn = true; 
							}
							else{
								isBurstModeOn = false; 
							}
							
							if( str.contains("DFED180100") || str.contains("DF891B0100") ){
								isAutoPollOn = true; 
							}
							else{
								isAutoPollOn = false; 
							}
						}
						else{
							// On a failed or empty read, one extra data command is sent first
							// (except for NEO2_USB) and the read is tried once more; if that also
							// fails, both flags stay unchanged.
							if(connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB){
								device_sendDataCommand("0409", true, "", respData); 
							}
							
							r = ctls_retrieveTerminalData(respData);
							if(r == 0 && respData.resData!=null && respData.resData.length > 0){
								String str = Common.base16Encode(respData.resData);
								if(str.contains("DFEE7E0101") || str.contains("FFF70101")){
									isBurstModeOn = true; 
								}
								else{
									isBurstModeOn = false; 
								}
						
								if( str.contains("DFED180100") || str.contains("DF891B0100") ){
									isAutoPollOn = true; 
								}
								else{
									isAutoPollOn = false; 
								}
							}
							
						}
					}
					

					// Resetting the seated state means the first seated report after a connection
					// can start an automatic transaction.
					cardSeated = false; 
					isCommandRunning = false; 
					
					_usb.startListenCard(); 
				}
				else if(connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG || 
						connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG_KB ){
					// The two SECUREMAG types start a swipe instead of the card listening used
					// above.
					_usb.startSwipeCard();  
				}
				
			}
		}
		
		@Override
		public void usb_onReceiveMsgDisconnected(){
			UMLog.i("IDT_Device::USB callback", "Disconnected");
			
			_usb.stopListenCard(); 
			
			isCommandRunning = false; 
			readyForCardSwipe = true; 
			
			isVP3310 = false; 
			
			m_recListener.deviceDisconnected(); 
		}
		
	
		@Override
		public void usb_onReceiveMsgToSwipeCard(){
			
		}
	
		@Override	
		public void usb_onReceiveMsgCardData(IDTMSRData msrData){
			UMLog.i("IDT_Device::USB callback", "Card Data Received");
			// For BTPAY_USB the data is copied and parsed into a new object (msrData.cardData must
			// be non-null, since its length is read). After that the fixed command is sent even
			// when msrData was null.
			if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB){
				if (msrData != null){
					cardData = new IDTMSRData();
					cardData.cardData = new byte[msrData.cardData.length];
					System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
					Common.parseEMVFormat1(msrData.cardData, cardData);
					m_recListener.swipeMSRData(cardData);
				}
				
				ResDataStruct respData = new ResDataStruct(); 
				isCommandRunning = true; 
				waitForNotification();
				sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false; 
				readyForCardSwipe = true; 
			}
			else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
				if (msrData != null) 
					m_recListener.swipeMSRData(msrData);
				
				ResDataStruct respData = new ResDataStruct(); 
				isCommandRunning = true; 
				waitForNotification();
				sendCommand_helper("7353011A0130", 0, respData);
				isCommandRunning = false; 
				readyForCardSwipe = true; 
			}
			else{
				// Data with the 02 01 6B 4C header skips the later branches and reaches the final
				// check, so it is still forwarded, since 0xE600 differs from 0xEEA4.
				if (msrData != null) {
					// data starting with 02 01 6B 4C is reported with result code 0xE600
					if (msrData.cardData != null && msrData.cardData.length > 3 && msrData.cardData[0] == 2
							&& msrData.cardData[1] == 1 && msrData.cardData[2] == 0x6b && msrData.cardData[3] == 0x4C) {
						msrData.result = 0xE600;
					}
					else if( !isBurstModeOn && isAutoPollOn ){
	                    if( connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
	                    		connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
	                    		connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || 
	                    		connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || 
	                    		connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ){
	                     
	                    	 if( (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
	                    		   
	                    		 && isMonitorCtlsData && msrData.result == 0){
	                    		 m_recListener.swipeMSRData(msrData);
	                     }
	                     if( !isCommandRunning ){
	                        readyForCardSwipe = true; 
	                        ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct(); 
	                            int r = icc_getICCReaderStatus(iccStatus);
	                        
	                              if( r == 0 ){
	                           
	                                // Trace: cardSeated false and status seated starts one
	                                // transaction (if autoEMV); later data while still seated
	                                // starts none; a removed report sets it false again.
	                                if( iccStatus.cardSeated ){
	                                   if(!cardSeated){
	                                        cardSeated = true; 
	                                        if( autoEMV )
	                                            emv_startTransaction(emv_amount, 0.0d, emv_type, emv_timeout, emv_tags,false);
	                                   }
	                                   cardSeated = true; 
	                                }
	                                else{
	                                   cardSeated = false; 
	                                }
	                             }
	                     }
	                     
	                  }
	                  return;
					}
					else if (msrData.cardData != null && msrData.cardData.length > 2 &&
							msrData.cardData[0] == 3 &&	msrData.cardData[1] == (byte)0xA3) {
						readyForCardSwipe = true; 
						
						isCheckingNotification = false; 
						
						emv_startTransaction(emv_amount, 0.0d, emv_type, emv_timeout, emv_tags,false); 
						return; 
					}
					// Data whose result equals 0xEEA4 is not forwarded, but readyForCardSwipe is
					// still reset below.
					if(msrData.result != 0xEEA4)
						m_recListener.swipeMSRData(msrData);
				}
				
				readyForCardSwipe = true; 
			}

		}
		
		@Override
		public void usb_onReceiveMsgCardData(byte[] msrData){
			if(msrData != null){
				cardData = new IDTMSRData();
				cardData.cardData = new byte[msrData.length];
				System.arraycopy(msrData, 0, cardData.cardData, 0, msrData.length);
				m_recListener.swipeMSRData(cardData);
			}
			isCommandRunning = false; 
			readyForCardSwipe = true; 
		}
		
		@Override
		public void usb_onReceiveMsgSwipeTimeout(){
			UMLog.i("IDT_Device::USB callback", "Swipe timeout");
			m_recListener.timeout(0x18);
			
			if(connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB){
				ResDataStruct respData = new ResDataStruct(); 
				isCommandRunning = true; 
				waitForNotification();
				sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false; 
			}
			else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
				ResDataStruct respData = new ResDataStruct(); 
				isCommandRunning = true; 
				waitForNotification();
				sendCommand_helper("7353011A0130", 0, respData);
				isCommandRunning = false; 
			}
		}
		
		
		@Override
		public void usb_onReceiveMsgFailureInfo(int info){
			m_recListener.timeout(info);
		}
		
		@Override
		public void usb_onReceiveMsgGetResponse(byte[] resData){
			m_recListener.dataInOutMonitor(resData, true);
		}
		
		@Override
		public void usb_onReceiveMsgCommandResult(int commandID, byte[] cmdReturn){
			
		}
		
		@Override
		public void usb_onReceiveMsgCommandTimeout(){
			
		}
		
		@Override
		public void usb_onReceiveMsgGetICCNotifyInfo(byte[] resData){
			// Only an exactly four-byte 4E 20 00 00 or 4E 20 00 01 gets a message; anything else,
			// including null, reaches the listener with an empty string.
			String strMessage = "";
			
			if(resData != null && resData.length == 4){
				if(resData[0] == 0x4e && resData[1] == 0x20 && resData[2] == 0x00 && resData[3] == 0x00){
					strMessage = "ICC card removed";
				}
				else if(resData[0] == 0x4e && resData[1] == 0x20 && resData[2] == 0x00 && resData[3] == 0x01){
					strMessage = "ICC card seated";
				}
			}
			
			m_recListener.ICCNotifyInfo(resData, strMessage);
		}
		
	}
	
	/**
	 * Repeats the USB connect and card-data logic for the RS232 transport, but its setup applies
	 * only to VP3300_COM and it has no bypass gate.
	 */
	private class ComCallback implements IDTechRS232Msg{

		@Override
		public void com_onReceiveMsgConnected(){			
			UMLog.i("IDT_Device::RS232 callback", "Connected");
			
			if(!_umMan.getState_isConnected()){
				device_disconnect();
			
				maxLoopNum = 1;
				m_recListener.deviceConnected();
				
				if(connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB){
					StringBuilder sb = new StringBuilder(); 
	    			int ret = device_getFirmwareVersion(sb);
	    			
	    			if( ret == 0 && (sb.toString().contains("VP3310") || sb.toString().contains("VP3320") ) ){
	    				isVP3310 = true; 
	    			}
				}
		
				readyForNextCommand = true;
				
				if(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM){
					if(!Common.getBootLoaderMode()){
						icc_passthroughOffICC();
						ResDataStruct respData = new ResDataStruct(); 
						int r = ctls_retrieveTerminalData(respData);
						if(r == 0 && respData.resData!=null && respData.resData.length > 0){
							String str = Common.base16Encode(respData.resData);
							if(str.contains("DFEE7E0101") || str.contains("FFF70101")){
								isBurstModeOn = true; 
							}
							else{
								isBurstModeOn = false; 
							}
							
							if( str.contains("DFED180100") || str.contains("DF891B0100") ){
								isAutoPollOn = true; 
							}
							else{
								isAutoPollOn = false; 
							}
						}
						else{
							// Unlike the USB path, the retry follows at once with no extra command
							// in between.
							r = ctls_retrieveTerminalData(respData);
							if(r == 0 && respData.resData!=null && respData.resData.length > 0){
								String str = Common.base16Encode(respData.resData);
								if(str.contains("DFEE7E0101") || str.contains("FFF70101")){
									isBurstModeOn = true; 
								}
								else{
									isBurstModeOn = false; 
								}
						
								if( str.contains("DFED180100") || str.contains("DF891B0100") ){
									isAutoPollOn = true; 
								}
								else{
									isAutoPollOn = false; 
								}
							}
							
						}
					}

					cardSeated = false; 
					isCommandRunning = false; 
					
					_com.startListenCard(); 
				}
				
			}
		}
		
		@Override
		public void com_onReceiveMsgDisconnected(){
			UMLog.i("IDT_Device::USB callback", "Disconnected");
			
			isCommandRunning = false; 
			readyForCardSwipe = true; 
			
			isVP3310 = false; 
			
			m_recListener.deviceDisconnected(); 
		}
		
		@Override	
		public void com_onReceiveMsgCardData(IDTMSRData msrData){
			UMLog.i("IDT_Device::USB callback", "Card Data Received");
			
			
			if (msrData != null) {
				// data starting with 02 01 6B 4C is reported with result code 0xE600
				if (msrData.cardData != null && msrData.cardData.length > 3 && msrData.cardData[0] == 2
						&& msrData.cardData[1] == 1 && msrData.cardData[2] == 0x6b && msrData.cardData[3] == 0x4C) {
					msrData.result = 0xE600;
				}
				else if( !isBurstModeOn && isAutoPollOn ){
                   
                    if( connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM ){
                    	 if( (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) && 
                        		 isMonitorCtlsData && msrData.result == 0){
                    		 m_recListener.swipeMSRData(msrData);
                     }
                     if( !isCommandRunning ){
                        readyForCardSwipe = true; 
                        ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct(); 
                            int r = icc_getICCReaderStatus(iccStatus);
                        
                              if( r == 0 ){
                           
                                if( iccStatus.cardSeated ){
                                   if(!cardSeated){
                                        cardSeated = true; 
                                        if( autoEMV )
                                            emv_startTransaction(emv_amount, 0.0d, emv_type, emv_timeout, emv_tags,false);
                                   }
                                   cardSeated = true; 
                                }
                                else{
                                   cardSeated = false; 
                                }
                             }
                     }
                     
                  }
                  return;
				}
				else if (msrData.cardData != null && msrData.cardData.length > 2 &&
						msrData.cardData[0] == 3 &&	msrData.cardData[1] == (byte)0xA3) {
					readyForCardSwipe = true; 
					
					isCheckingNotification = false; 
					
					emv_startTransaction(emv_amount, 0.0d, emv_type, emv_timeout, emv_tags,false); 
					return; 
				}
				if(msrData.result != 0xEEA4)
					m_recListener.swipeMSRData(msrData);
			}
			
			readyForCardSwipe = true; 

		}
		
		
		@Override
		public void com_onReceiveMsgSwipeTimeout(){
			UMLog.i("IDT_Device::USB callback", "Swipe timeout");
			m_recListener.timeout(0x18);
		}
		
		
		@Override
		public void com_onReceiveMsgGetResponse(byte[] resData){
			m_recListener.dataInOutMonitor(resData, true);
		}
		
		
		@Override
		public void com_onReceiveMsgGetICCNotifyInfo(byte[] resData){
			String strMessage = "";
			
			if(resData != null && resData.length == 4){
				if(resData[0] == 0x4e && resData[1] == 0x20 && resData[2] == 0x00 && resData[3] == 0x00){
					strMessage = "ICC card removed";
				}
				else if(resData[0] == 0x4e && resData[1] == 0x20 && resData[2] == 0x00 && resData[3] == 0x01){
					strMessage = "ICC card seated";
				}
			}
			
			m_recListener.ICCNotifyInfo(resData, strMessage);
		}
		
	}
	
	/**
	 * Set during connect setup after the firmware check, and cleared by the disconnect handler of
	 * either transport.
	 */
	private boolean isVP3310 = false; 

	private boolean btleStartListen = false;
	
}
