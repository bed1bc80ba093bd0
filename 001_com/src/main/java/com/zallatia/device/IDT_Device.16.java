package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Map;

public class IDT_Device extends Object{

	// fields
	private static IDTechUsbHid usbHid = null;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private OnReceiverListenerLCD lcdListener;
	private boolean bluetoothLEActive = false;
	private Map<String, byte[]> dataByKey = null;
	
	public static int maxLoopNum = 1;
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	
	/**************************************************************************
	 * CommonFunction
	 **************************************************************************/
	public int ctls_setConfigurationGroup(byte[] data, ResDataStruct resDataStruct)
	{
		int ret_value;
		
		if (resDataStruct == null) {
			return 27392;
		}
		
		if ( (!readyForNextCommand) || (!readyForCardSwipe)) {
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		
		if (!this.supportsEmv() || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)&&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000))
			{
				resDataStruct.statusCode = 20;

				return 20;
			}
		}

		if ( !this.device_isConnected() ) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		
		int lenData = 0;
		
		if (data == null) {
			lenData = 0;
		} else {
			lenData = data.length;
		}
		
		do {
			
			if ((lenData <= 0) || (lenData > 2032)) {
				resDataStruct.statusCode = 27392;
				
				return 27392;
			}
			
			byte[] cApdu = new byte[data.length];
			System.arraycopy(data, 0, cApdu, 0, cApdu.length);
			
			isCommandRunning = true;
			waitForIdle();
			
			// prepare command
			int loopNum = 0;
			byte SW1 = 0x00;
			byte SW2 = 0x09;
			
			TaskManager.TaskStartRet taskRet;
			do {
				String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x03, cApdu));
				taskRet = sendCommand(IDG_command, 0, resDataStruct);
				
				loopNum++;
				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (resDataStruct.resData == null) {
						ret_value = 21;
						isCommandRunning = false;
						resDataStruct.statusCode = ret_value;
						return ret_value;
					} else {
						if ((resDataStruct.resData.length == 1) && 
										(resDataStruct.resData[0] == 0x00)) {
							ret_value = 3;
							isCommandRunning = false;
							resDataStruct.statusCode = ret_value;
							return ret_value;
						}
						
						SW2 = 0x09;
						
						lenData = resDataStruct.resData.length;
						if (lenData > 11) {
							SW2 = resDataStruct.resData[11];
							SW1 = resDataStruct.resData[10];
							
							if ( (SW1 == (byte)0xEE) && 
											(SW2 == (byte)0xF0) ) {
								break;
							} else if (SW2 != 0x00) {
								SW2 = 0x09;
							}
						}
					}
				}
				
				try {
					if( (loopNum < maxLoopNum) && 
									( (SW2 != 0x00) || 
													(SW1 != 0x04)
									) ) {
						Thread.sleep(100);
					} else {
						break;
					}
				} catch (InterruptedException e) {}
			} while( (loopNum < maxLoopNum) && 
							( (SW2 != 0x00) || 
											(SW1 != 0x04)
							) );
			
			if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
							||deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) {
				if (SW2 == 0x09) {
					// retry with the global configuration command; the loop counter and status words carry on
					do {
						String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x00, cApdu));
						taskRet = sendCommand(IDG_command, 0, resDataStruct);
						
						loopNum++;
						if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
							if (resDataStruct.resData == null) {
								ret_value = 21;
								isCommandRunning = false;
								resDataStruct.statusCode = ret_value;
								return ret_value;
							} else {
								if ((resDataStruct.resData.length == 1) && 
												(resDataStruct.resData[0] == 0x00)) {
									ret_value = 3;
									isCommandRunning = false;
									resDataStruct.statusCode = ret_value;
									return ret_value;
								}
								
								SW2 = 0x09;
								
								lenData = resDataStruct.resData.length;
								if (lenData > 11) {
									SW2 = resDataStruct.resData[11];
									SW1 = resDataStruct.resData[10];
									
									if (SW2 != 0x00) {
										SW2 = 0x09;
									}
								}
							}
						}
						
						try {
							if( (loopNum < maxLoopNum) && 
											( (SW2 != 0x00) || 
															(SW1 != 0x04)
											) ) {
								Thread.sleep(100);
							} else {
								break;
							}
						} catch (InterruptedException e) {}
					} while( (loopNum < maxLoopNum) && 
									( (SW2 != 0x00) || 
													(SW1 != 0x04)
									) );
				}
			}
			
			// map to error code
			ret_value = mapResponseCode(taskRet, resDataStruct);
			
		} while (false);
		
		isCommandRunning = false;
		resDataStruct.statusCode = ret_value;
		
		return ret_value;
	}

	public int ctls_setGlobalConfiguration(byte[] data, ResDataStruct resDataStruct)
	{
		int ret_value;
		
		if (resDataStruct == null) {
			return 27392;
		}
		
		if ( (!readyForNextCommand) || (!readyForCardSwipe)) {
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		
		if (!this.supportsEmv() || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)&&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000))
			{
				resDataStruct.statusCode = 20;

				return 20;
			}
		}

		if ( !this.device_isConnected() ) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		
		int lenData = 0;
		
		if (data == null) {
			lenData = 0;
		} else {
			lenData = data.length;
		}
		
		do {
			
			if ((lenData <= 0) || (lenData > 2032)) {
				resDataStruct.statusCode = 27392;
				
				return 27392;
			}
			
			byte[] cApdu = new byte[data.length];
			System.arraycopy(data, 0, cApdu, 0, cApdu.length);
			
			isCommandRunning = true;
			waitForIdle();

			// prepare command
			int loopNum = 0;
			byte SW1 = 0x00;
			byte SW2 = 0x09;

			TaskManager.TaskStartRet taskRet;
			do {
				String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x00, cApdu));
				taskRet = sendCommand(IDG_command, 0, resDataStruct);
				
				loopNum++;
				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (resDataStruct.resData == null) {
						ret_value = 21;
						isCommandRunning = false;
						resDataStruct.statusCode = ret_value;
						return ret_value;
					} else {
						if ((resDataStruct.resData.length == 1) && 
										(resDataStruct.resData[0] == 0x00)) {
							ret_value = 3;
							isCommandRunning = false;
							resDataStruct.statusCode = ret_value;
							return ret_value;
						}
						
						SW2 = 0x09;
						
						lenData = resDataStruct.resData.length;
						if (lenData > 11) {
							SW2 = resDataStruct.resData[11];
							SW1 = resDataStruct.resData[10];
							
							if ( (SW1 == (byte)0xEE) && 
											(SW2 == (byte)0xF0) ) {
								break;
							} else if (SW2 != 0x00) {
								SW2 = 0x09;
							}
						}
					}
				}
				
				try {
					if( (loopNum < maxLoopNum) && 
									( (SW2 != 0x00) || 
													(SW1 != 0x04)
									) ) {
						Thread.sleep(100);
					} else {
						break;
					}
				} catch (InterruptedException e) {}
			} while( (loopNum < maxLoopNum) && 
							( (SW2 != 0x00) || 
											(SW1 != 0x04)
							) );
			
			// map to error code
			ret_value = mapResponseCode(taskRet, resDataStruct);
			
		} while (false);
		
		isCommandRunning = false;
		resDataStruct.statusCode = ret_value;
		
		return ret_value;
	}

	public int ctls_getConfigurationGroup(int groupID, ResDataStruct resDataStruct)
	{
		int ret_value;
		
		if (resDataStruct == null) {
			return 27392;
		}
		
		if ( (!readyForNextCommand) || (!readyForCardSwipe)) {
			resDataStruct.statusCode = 29696;
			return 29696;
		}

		if (!this.supportsEmv() || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) 
		{
			if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) 
			{
				resDataStruct.statusCode = 20;

				return 20;
			}
		}

		if ( !this.device_isConnected() ) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		
		do {
			
			if ((groupID < 0x00) || (groupID > 0xff)) {
				resDataStruct.statusCode = 27392;
				
				return 27392;
			}
			
			isCommandRunning = true;
			waitForIdle();
			
			// prepare command
			int loopNum = 0;
			byte SW1 = 0x00;
			byte SW2 = 0x09;

			TaskManager.TaskStartRet taskRet;
			byte[] cApduEx = new byte[] { (byte)0xff, (byte)0xe4, (byte)0x01, (byte)groupID };
			byte[] cApdu = new byte[] { (byte)0xdf, (byte)0xee, (byte)0x2d, (byte)0x01, (byte)groupID };
			
			do {
				if ( (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || 
						(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || 
						(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || 
						(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) 
				) {
					String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x06, cApdu));
					taskRet = sendCommand(IDG_command, 0, resDataStruct);
				} else {
					String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x06, cApduEx));
					taskRet = sendCommand(IDG_command, 0, resDataStruct);
				}
				
				loopNum++;
				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (resDataStruct.resData == null) {
						ret_value = 21;
						isCommandRunning = false;
						resDataStruct.statusCode = ret_value;
						return ret_value;
					} else {
						if ((resDataStruct.resData.length == 1) && 
										(resDataStruct.resData[0] == 0x00)) {
							ret_value = 3;
							isCommandRunning = false;
							resDataStruct.statusCode = ret_value;
							return ret_value;
						}
						
						SW2 = 0x09;
						
						int lenData = resDataStruct.resData.length;
						if (lenData > 11) {
							SW2 = resDataStruct.resData[11];
							SW1 = resDataStruct.resData[10];
							
							if ( (SW1 == (byte)0xEE) && 
											(SW2 == (byte)0xF0) ) {
								break;
							} else if (SW2 != 0x00) {
								SW2 = 0x09;
							}
						}
					}
				}
				
				try {
					if( (loopNum < maxLoopNum) && 
									( (SW2 != 0x00) || 
													(SW1 != 0x03)
									) ) {
						Thread.sleep(100);
					} else {
						break;
					}
				} catch (InterruptedException e) {}
			} while( (loopNum < maxLoopNum) && 
							( (SW2 != 0x00) || 
											(SW1 != 0x03)
							) );
			
			// map to error code
			ret_value = mapResponseCode(taskRet, resDataStruct);
			
			// parse response data
			parseResponseData(resDataStruct, 0);
			
		} while (false);
		
		isCommandRunning = false;
		resDataStruct.statusCode = ret_value;
		
		return ret_value;
	}

	public int ctls_getAllConfigurationGroups(ResDataStruct resDataStruct)
	{
		int ret_value;
		
		if (resDataStruct == null) {
			return 27392;
		}
		
		if ( (!readyForNextCommand) || (!readyForCardSwipe)) {
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		
		if (!this.supportsEmv() || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
		{
			if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)&&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000))
			{
				resDataStruct.statusCode = 20;

				return 20;
			}
		}

		if ( !this.device_isConnected() ) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		
		do {
			
			isCommandRunning = true;
			waitForIdle();
			
			// prepare command
			int loopNum = 0;
			byte SW1 = 0x00;
			byte SW2 = 0x09;
			
			TaskManager.TaskStartRet taskRet;
			if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ) {
				do {
					String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x07, new byte[]{}));
					taskRet = sendCommand(IDG_command, 0, resDataStruct);
					
					loopNum++;
					if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resDataStruct.resData == null) {
							ret_value = 21;
							isCommandRunning = false;
							resDataStruct.statusCode = ret_value;
							return ret_value;
						} else {
							if ((resDataStruct.resData.length == 1) && 
											(resDataStruct.resData[0] == 0x00)) {
								ret_value = 3;
								isCommandRunning = false;
								resDataStruct.statusCode = ret_value;
								return ret_value;
							}
							
							SW2 = 0x09;
							
							int lenData = resDataStruct.resData.length;
							if (lenData > 11) {
								SW2 = resDataStruct.resData[11];
								SW1 = resDataStruct.resData[10];
								
								if ( (SW1 == (byte)0xEE) && 
												(SW2 == (byte)0xF0) ) {
									break;
								}
							}
						}
					}
					
					try {
						if ( (loopNum < maxLoopNum) && 
										( ( (SW2 != 0x00) && (SW2 != 99) ) || 
														(SW1 != 0x03)
										) 
						) {
							Thread.sleep(100);
						} else {
							break;
						}
					} catch (InterruptedException e) {}
				} while( (loopNum < maxLoopNum) && 
								( ( (SW2 != 0x00) && (SW2 != 99) ) || 
												(SW1 != 0x03)
								) );
				
				//in case of overflow (SW2 == 99), the response is split into multiple messages; read and join the rest
				if (SW2 == 99) {
					byte[] rsp_new = new byte[resDataStruct.resData.length];
					System.arraycopy(resDataStruct.resData, 0, rsp_new, 0, rsp_new.length);

					int lenData = 0;
					if (resDataStruct.resData.length > 13) {
						lenData = ((resDataStruct.resData[12] & 0xFF) << 8) + (resDataStruct.resData[13] & 0xFF);
					}
					while (SW2 == 99) {
						long currentTime = System.currentTimeMillis();
						if (isBluetoothLeDevice()) {
							bluetoothLE.readMessage(1, currentTime, resDataStruct, true);
						} else {
							usbHid.readMessage(1, currentTime, resDataStruct, true);
						}

						if (resDataStruct.resData.length > 14) {
							SW2 = resDataStruct.resData[11];

							int lenChunk = ((resDataStruct.resData[12] & 0xFF) << 8) + (resDataStruct.resData[13] & 0xFF);
							if (lenChunk > resDataStruct.resData.length - 14) {
								lenChunk = resDataStruct.resData.length - 14;
							}

							rsp_new[11] = resDataStruct.resData[11];

							if (lenChunk > 0) {

								lenData += lenChunk;
								rsp_new[12] = (byte) (lenData >> 8);
								rsp_new[13] = (byte) lenData;

								byte[] rsp_old = new byte[rsp_new.length + lenChunk];
								System.arraycopy(rsp_new, 0, rsp_old, 0, rsp_new.length - 2);
								System.arraycopy(resDataStruct.resData, 14, rsp_old, rsp_new.length - 2, lenChunk);

								rsp_new = new byte[rsp_old.length];
								System.arraycopy(rsp_old, 0, rsp_new, 0, rsp_old.length);

								resDataStruct.resData = new byte[rsp_new.length];
								System.arraycopy(rsp_new, 0, resDataStruct.resData, 0, rsp_new.length);

							}
						}
					}
				}
			} else {
				do {
					String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x07, new byte[]{}));
					taskRet = sendCommand(IDG_command, 0, resDataStruct);

					loopNum++;
					if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
						if (resDataStruct.resData == null) {
							ret_value = 21;
							isCommandRunning = false;
							resDataStruct.statusCode = ret_value;
							return ret_value;
						} else {
							if ((resDataStruct.resData.length == 1) &&
											(resDataStruct.resData[0] == 0x00)) {
								ret_value = 3;
								isCommandRunning = false;
								resDataStruct.statusCode = ret_value;
								return ret_value;
							}

							SW2 = 0x09;

							int lenData = resDataStruct.resData.length;
							if (lenData > 11) {
								SW2 = resDataStruct.resData[11];
								SW1 = resDataStruct.resData[10];

								if (SW2 != 0x00) {
									SW2 = 0x09;
								}
							}
						}
					}


					try {
						if ( (loopNum < maxLoopNum) &&
										( (SW2 != 0x00) ||
														(SW1 != 0x03)
										)
						) {
							Thread.sleep(100);
						} else {
							break;
						}
					} catch (InterruptedException e) {
					}
				} while ((loopNum < maxLoopNum) &&
								( (SW2 != 0x00) ||
												(SW1 != 0x03)
								) );
			}

			// map to error code
			ret_value = mapResponseCode(taskRet, resDataStruct);
			
			// parse response data
			parseResponseData(resDataStruct, 0);
			
		} while (false);
		
		isCommandRunning = false;
		resDataStruct.statusCode = ret_value;
		
		return ret_value;
	}

	public int ctls_removeConfigurationGroup(int groupID)
	{
		int ret_value;
		
		if ( (!readyForNextCommand) || (!readyForCardSwipe)) {
			return 29696;
		}
		
		if (!this.supportsEmv() || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || 
						deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) 
		{
			if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) &&
							(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)) 
			{
				return 20;
			}
		}
		
		if ((groupID < 0x00) || (groupID > 0xff)) {
			return 27392;
		}
		
		if ( !this.device_isConnected() ) {
			return 1;
		}
		
		ResDataStruct resDataStruct = new ResDataStruct();
		
		isCommandRunning = true;
		waitForIdle();
		
		// prepare command
		int loopNum = 0;
		byte SW1 = 0x00;
		byte SW2 = 0x09;
		
		TaskManager.TaskStartRet taskRet;
		byte[] cApduEx = new byte[] { (byte)0xff, (byte)0xe4, (byte)0x01, (byte)groupID };
		byte[] cApdu = new byte[] { (byte)0xdf, (byte)0xee, (byte)0x2d, (byte)0x01, (byte)groupID };
		
		do {
			if ( (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || 
							(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || 
							(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || 
							(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) 
			) {
				String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x05, cApdu));
				taskRet = sendCommand(IDG_command, 0, resDataStruct);
			} else {
				String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x05, cApduEx));
				taskRet = sendCommand(IDG_command, 0, resDataStruct);
			}
			
			loopNum++;
			if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
				if (resDataStruct.resData == null) {
					ret_value = 21;
					isCommandRunning = false;
					return ret_value;
				} else {
					if ((resDataStruct.resData.length == 1) && 
									(resDataStruct.resData[0] == 0x00)) {
						ret_value = 3;
						isCommandRunning = false;
						return ret_value;
					}
					
					SW2 = 0x09;
					
					int lenData = resDataStruct.resData.length;
					if (lenData > 11) {
						SW2 = resDataStruct.resData[11];
						SW1 = resDataStruct.resData[10];
						
						if ( (SW1 == (byte)0xEE) && 
										(SW2 == (byte)0xF0) ) {
							break;
						} else if (SW2 != 0x00) {
							SW2 = 0x09;
						}
					}
				}
			}
			
			try {
				if( (loopNum < maxLoopNum) && 
								( (SW2 != 0x00) || 
												(SW1 != 0x04)
								) ) {
					Thread.sleep(100);
				} else {
					break;
				}
			} catch (InterruptedException e) {}
		} while( (loopNum < maxLoopNum) && 
						( (SW2 != 0x00) || 
										(SW1 != 0x04)
						) );
		
		// map to error code
		ret_value = mapResponseCode(taskRet, resDataStruct);
		
		isCommandRunning = false;
		
		return ret_value;
	}
	
	public int ctls_resetConfigurationGroup(int groupID)
	{
		int ret_value;
		
		if ( (!readyForNextCommand) || (!readyForCardSwipe)) {
			return 29696;
		}
		
		if ( (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && 
						(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) 
		{
			return 20;
		}
		
		if ((groupID < 0x00) || (groupID > 0xff)) {
			return 27392;
		}
		
		if ( !this.device_isConnected() ) {
			return 1;
		}
		
		ResDataStruct resDataStruct = new ResDataStruct();
		
		isCommandRunning = true;
		waitForIdle();
		
		// prepare command
		int loopNum = 0;
		byte SW1 = 0x00;
		byte SW2 = 0x09;
		
		TaskManager.TaskStartRet taskRet;
		byte[] cApdu = new byte[] { (byte)0xdf, (byte)0xee, (byte)0x2d, (byte)0x01, (byte)groupID };
		
		do {
			String IDG_command = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x10, cApdu));
			taskRet = sendCommand(IDG_command, 0, resDataStruct);
			
			loopNum++;
			if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
				if (resDataStruct.resData == null) {
					ret_value = 21;
					isCommandRunning = false;
					return ret_value;
				} else {
					if ((resDataStruct.resData.length == 1) && 
									(resDataStruct.resData[0] == 0x00)) {
						ret_value = 3;
						isCommandRunning = false;
						return ret_value;
					}
					
					SW2 = 0x09;
					
					int lenData = resDataStruct.resData.length;
					if (lenData > 11) {
						SW2 = resDataStruct.resData[11];
						SW1 = resDataStruct.resData[10];
						
						if ( (SW1 == (byte)0xEE) && 
										(SW2 == (byte)0xF0) ) {
							break;
						} else if (SW2 != 0x00) {
							SW2 = 0x09;
						}
					}
				}
			}
			
			
		} while( (loopNum < maxLoopNum) && 
						( (SW2 != 0x00) || 
										(SW1 != 0x04)
						) );
		
		// map to error code
		ret_value = mapResponseCode(taskRet, resDataStruct);
		
		isCommandRunning = false;
		
		return ret_value;
	}
}
