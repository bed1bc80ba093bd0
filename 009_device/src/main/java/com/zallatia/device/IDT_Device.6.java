package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.usb.IDTechUsbHid;

/**
 * ICC commands for several reader types. Every public command returns 0x7400 unless
 * readyForNextCommand is set, 1 when disconnected and 0x14 when the reader type is unsupported.
 */
public class IDT_Device {
	/**********************************************************************************************/
	/******************************************* ATTRIBUTES *********************************************/
	/**********************************************************************************************/

	private final TaskManager taskManager;
	private IDTechUsbHid _usb = null;
	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	private boolean readyForNextCommand = true;
	public static boolean isNotificationOn = false;
	/**
	 * Static, so every instance shares it; set for the span of one command.
	 */
	public static boolean isCommandRunning = false;
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Static device flags read by icc_exchangeAPDU to allow or refuse the APDU command.
	 */
	public static boolean _isTTK = false;
	public static boolean _isThales = false;
	public static boolean _isSRED = false;

	/**
	 * Static, so READ RECORD tracking and CDOL data are shared across instances.
	 */
	private static boolean wasReadRecord = false;
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;

	/**
	 * Set when a response reports SW 62 83; nothing in this class clears it.
	 */
	static boolean foundBlocked = false;
	/**********************************************************************************************/
	/***************************************** PUBLIC METHODS ********************************************/
	/***************************** ICC Functions ***********************************************/
	/**********************************************************************************************/

	public int icc_exchangeAPDU(byte[] dataAPDU, APDUResponseStruct response) {
		if (readyForNextCommand) {
			int rt = 0x00000001;

			if (this.device_isConnected()) {
				// Augusta passes only through the second clause, so it needs all of the TTK, SRED
				// and Thales flags clear.
				if((isICCDeviceSelected() && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || 
						(!_isTTK && !_isSRED && !_isThales)){
					isCommandRunning = true;
					waitForNotification();
					ResDataStruct respData = new ResDataStruct();
					TaskStartRet r = null;

					String uniPayCmd = "724641";
					if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB ){
						uniPayCmd = "724661";

					}
					boolean isREAD_RECORD = false;
					if(executingUniPayEMV){
						if(encryptedUniPay){
							uniPayCmd = "72466400";
							// A 5-byte APDU is header only; 00 B2 is the ISO 7816 READ RECORD
							// command.
							if(dataAPDU.length == 5){
								if(dataAPDU[0] == 0x00){
									if(dataAPDU[1] == (byte)0xB2){
										// Read Tags event found
										uniPayCmd = "72466401";
										// CDOL1/CDOL2 are cleared only on the first READ RECORD of
										// a run; back-to-back READ RECORDs keep them until some
										// other CLA 00 header breaks the run.
										if(!wasReadRecord) {
											CDOL1 = null;
											CDOL2 = null;
										}
										isREAD_RECORD = true;
										wasReadRecord = true;
										UMLog.i("EMV_KERNEL", "READ TAGS=====================");
									}
									else{
										wasReadRecord = false;
									}
								}
							}
							else{
								// EMV GENERATE AC (80 AE) may rewrite the command prefix; APDUs
								// that are not 5 bytes long need at least two bytes here.
								if(dataAPDU[0] == (byte)0x80 && dataAPDU[1] == (byte)0xAE){
									//rewrite cmd for CDOL Support
									uniPayCmd = checkForCDOL(uniPayCmd, dataAPDU);
	    						}
							}
						}
					}					

					// Other device types send nothing, leaving r null, so returnACK alone decides
					// the result.
					if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
							connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || 
							connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || 
							connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
							connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
							connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB ){//BTPAY support

						UMLog.i("EMV_KERNEL", "C-APDU ICC Original Command: " +  uniPayCmd + Common.getHexStringFromBytes(dataAPDU));
						r = sendCommand_helper(uniPayCmd + Common.getHexStringFromBytes(dataAPDU), 0, respData);
						String apdu = null;
						if(r==TaskStartRet.SUCCESS)
							apdu = Common.getHexStringFromBytes(respData.resData);

						UMLog.i("EMV_KERNEL", "R-APDU ICC Original Response: " +apdu);

					}


					int ec = returnACK(r, respData);
					if (ec == 0) {
						int i = 0;
						if(respData.resData.length > 2) {
							// SW1 and SW2 sit at len-5 and len-4, ahead of three trailing frame
							// bytes; only the length guard above protects these reads.
							response.SW1 = respData.resData[respData.resData.length-5];
							response.SW2 = respData.resData[respData.resData.length-4];
							if(response.SW1 == 0x62 && response.SW2 == (byte) 0x83) {
								UMLog.i("EMV_KERNEL", "BLOCKED APPLICATION FOUND");
								foundBlocked = true;
							}
						}

						byte[] buff = respData.resData;
						int len = respData.resData.length;
						// Enc_Mode
						if ((buff[4] == 0x00) || (buff[4] == 0x02)) {
							response.response = new byte[len - 8];
							// Copies buff[5] through buff[len-4], which is len-8 bytes; for len=20
							// that is 12 bytes, buff[5..16], and the last two are the SW1/SW2 read
							// above.
							for (i = 5; i < (len - 3); i++) { // 3 bytes for SW1
								// SW2
								response.response[i - 5] = buff[i];
							}
							// Only the encrypted UniPay READ RECORD response is replaced by the
							// parsed form, and only after the raw copy above.
							if(executingUniPayEMV && encryptedUniPay && isREAD_RECORD){
								byte[] theResponse = parseR_APDU(response.response);
								response.response = new byte[theResponse.length];
								for ( i = 0; i < theResponse.length; i ++ )
									response.response[i] = theResponse[i];
							}
							response.ksn = new byte[0];
							response.hasKSN = false;
							response.hasEncryption = false;
							// In these modes SW1/SW2 are reset to zero once the body has been
							// taken.
							response.SW1 = 0x00;
							response.SW2 = 0x00;
						}

						// Enc_Mode
						if (buff[4] == 0x01) {
							response.hasKSN = false;
							response.hasEncryption = true;

							// 0x0A marks a 10-byte KSN at buff[6..15], with the data following it.
							if (buff[5] == 0x0A) {
								response.hasKSN = true;
								response.ksn = new byte[10];
								for (i = 6; i < 16; i++) {
									response.ksn[i - 6] = buff[i];
								}
								// to remove the additional 2 bytes
								response.response = new byte[len - 16 - 3 - 2];
								for (i = 0; i < (response.response.length); i++) {
									response.response[i] = buff[i + 16];
								}

								response.SW1 = buff[len - 5];
								response.SW2 = buff[len - 4];
							}else {
								response.ksn = new byte[0];
								// to remove the additional 2 bytes
								response.response = new byte[len - 6 - 3 - 2];
								for (i = 0; i < (response.response.length); i++) {
									response.response[i] = buff[i + 6];
								}

								response.SW1 = buff[len - 5];
								response.SW2 = buff[len - 4];
							}
						}
					}
					isCommandRunning = false;

					return ec;
				} else {
					rt = 0x00000014; //The reader doesn't support this command.
				}
			} else {
				rt = 0x00000001; //The reader is not connected
			}

			return rt;
		} else {
			return 0x00007400; // Previous command is running.
		}
	}



	/**
	 * exchange APDU with ICC cards
	 * 
	 * @param dataAPDU
	 * @param response
	 *            ResDataStruct
	 * @return ec (refer to Error code definition)
	 */
	public int icc_exchangeAPDU(byte[] dataAPDU, ResDataStruct response) {
		if (readyForNextCommand) {
			int rt = 0x00000001;

			if (isICCDeviceSelected()) {
				if (this.device_isConnected()) {
					{
						if (dataAPDU.length < 1) {
							return 0x00006B00;
						}

						int argcArrayCount = 1;

						int argvCount = 0;
						argcArrayCount += dataAPDU.length;
						byte[] argv = new byte[argcArrayCount];

						// The APDU is prefixed with one 0x20 byte, so argv is always
						// dataAPDU.length + 1 bytes long.
						argv[argvCount++] = 0x20;// p1 info.

						System.arraycopy(dataAPDU, 0, argv,
								argvCount, dataAPDU.length);

						int loopNum = 0;
						int cmd = 0;
						rt = 0x00000009;
						TaskStartRet r = null;
						isCommandRunning = true;
						waitForNotification();

						// Power-on must precede the exchange loop, and power-off follows it
						// whatever the loop result.
						if(icc_powerOnICCforAPDU()!=0){
							isCommandRunning = false;
							return 	0x00008B10;
						}

						// Sends at most three times, because loopNum is checked after it is
						// incremented; it stops early once status byte 11 is zero and echoed
						// command byte 10 is 0x2C.
						do {
							r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C, (byte) 0x13, argv)), 0, response);
							loopNum++;

							if (r == TaskStartRet.SUCCESS) {
								// Returns 21 on a null payload and 3 on a single 0x00 byte before
								// any status parsing.
								if(response.resData == null){
									isCommandRunning = false;
									return 21;
								}

								if (response.resData.length == 1
										&& response.resData[0] == 0x00) {
									isCommandRunning = false;
									return 3;
								}

								// A send that is not SUCCESS leaves rt at 9, which keeps the loop
								// retrying.
								rt = 0x00000009;

								int len = response.resData.length;
								if (len > 11) {
									rt = response.resData[11];
									cmd = response.resData[10];

									// Any non-zero device status becomes 9, so callers never see
									// the raw status from byte 11.
									if(rt != 0)
										rt = 0x00000009;//Device not ready
								}
							}
						} while (loopNum <= 2
								&& (rt != 0x00000000 || cmd != 0x2C));

						icc_powerOffICCforAPDU();

						rt = returnACK(r, response);
						response.statusCode=rt;
						convertIDG(response,0);

						isCommandRunning = false;

						return rt;
					}
				} else {
					rt = 0x00000001; //The reader is not connected
				}
			} else {
				rt = 0x00000014; //The reader doesn't support this command.
			}

			return rt;
		} else {
			return 0x00007400; //Previous command is running.
		}
	}

	/**
	 * exchange encrypted APDU with ICC cards
	 * 
	 * @param dataAPDU
	 * @param ksn
	 *            (10 bytes)
	 * @param response
	 *            APDUResponseStruct
	 * @return ec (refer to Error code definition)
	 */
	public int icc_exchangeEncryptedAPDU(byte[] dataAPDU, byte[] ksn,
			APDUResponseStruct response) {
		if (readyForNextCommand) {
			int rt = 0x00000001;

			if (this.device_isConnected()) {
				if (isICCDeviceSelected()
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
					// The 10-byte KSN length is required even for UniPay, which does not send the
					// KSN.
					if(ksn.length != 10){
						return 4 ;//Input data length is incorrect
					}
					isCommandRunning = true;
					waitForNotification();
					TaskStartRet r = null;
					ResDataStruct respData = new ResDataStruct();

					if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
							connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB ){
						r = sendCommand_helper("724663"
								+ Common.getHexStringFromBytes(dataAPDU), 0,
								respData);

						int ec = returnACK(r, respData);
						int i = 0;
						if (ec == 0) {

							byte[] buff = respData.resData;
							int len = respData.resData.length;

							// UniPay response body is buff[4..len-4]; for len=15 that is 8 bytes,
							// buff[4..11]. SW1, SW2 and the KSN fields are left as they were.
							response.response = new byte[len - 7];
							for (i = 0; i < (response.response.length); i++) {
								response.response[i] = buff[i + 4];
							}
						}
						isCommandRunning = false;
						return ec;
					}else{
						// 0A is the length prefix for the 10-byte KSN that follows.
						r = sendCommand_helper("7246630A"
								+ Common.getHexStringFromBytes(ksn)
								+ Common.getHexStringFromBytes(dataAPDU), 0,
								respData);
					}
					int ec = returnACK(r, respData);
					int i = 0;
					if (ec == 0) {

						byte[] buff = respData.resData;
						int len = respData.resData.length;
						response.hasKSN = false;
						response.hasEncryption = false;

						// Mode 0 sets SW1/SW2 from bytes 5 and 6 but leaves response.response as
						// it was.
						if (buff[4] == 0x00) {
							response.ksn = new byte[0];
							response.SW1 = buff[5];
							response.SW2 = buff[6];
						}

						// Enc_Mode
						if (buff[4] == 0x01) {
							response.hasKSN = false;
							response.hasEncryption = true;

							if (buff[5] == 0x0A) {
								response.hasKSN = true;
								response.ksn = new byte[10];
								for (i = 6; i < 16; i++) {
									response.ksn[i - 6] = buff[i];
								}
								// to remove the additional 2 bytes
								response.response = new byte[len - 16 - 3 - 2];
								for (i = 0; i < (response.response.length); i++) {
									response.response[i] = buff[i + 16];
								}

								response.SW1 = buff[len - 5];
								response.SW2 = buff[len - 4];
							}else {
								response.ksn = new byte[0];
								// to remove the additional 2 bytes
								response.response = new byte[len - 6 - 3 - 2];
								for (i = 0; i < (response.response.length); i++) {
									response.response[i] = buff[i + 6];
								}

								response.SW1 = buff[len - 5];
								response.SW2 = buff[len - 4];
							}
						}
					}
					isCommandRunning = false;
					return ec;
				} else {
					rt = 0x00000014;// The reader doesn't support this
					// command.
				}
			} else {
				rt = 0x00000001; // The reader is not connected
			}

			return rt;
		} else {
			// Previous command is running.
			return 0x00007400;
		}
	}

	/**
	 * exchange Multiple APDU with ICC cards
	 * 
	 * @param dataAPDU
	 * @param respData
	 *            ResDataStruct
	 * @return ec (refer to Error code definition)
	 * 
	 **/
	public int icc_exchangeMultiAPDU(byte[] dataAPDU, ResDataStruct respData) {
		if (readyForNextCommand) {
			int rt = 0x00000001;

			if (this.device_isConnected()) {
				if (isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

					if(dataAPDU == null){
						return 0x0000550F;
					}else if(dataAPDU.length == 0){
						return 0x0000550F;
					}

					isCommandRunning = true;
					waitForNotification();
					Common.beginTimeEachCmd = System.currentTimeMillis();
					boolean isReadRecord = false;

					// Byte 3 is read, so the buffer must hold at least four bytes.
					if( dataAPDU[3]==(byte)0xB2)
						isReadRecord = true;

					UMLog.i("EMV_KERNEL", "Multi APDU Command = 7246a1" + Common.getHexStringFromBytes(dataAPDU));

					// Uses a timeout argument of 25 where single-APDU calls pass 0.
					TaskStartRet r = sendCommand_helper("7246a1"
							+ Common.getHexStringFromBytes(dataAPDU), 25,
							respData);

					int ec = returnACK(r, respData);

					if (ec == 0) {
						UMLog.i("EMV_KERNEL", "Good Multi APDU - wait for response");
						// This receive runs only after an ACK; if it fails, its code is reported
						// and resData is nulled.
						r = taskManager.task_start_receive_synchro(
								respData, true, this,isReadRecord,_usb);
						if (r != TaskStartRet.SUCCESS) {
							ec = returnACK(r, respData);
							respData.resData = null;
						}
						UMLog.i("EMV_KERNEL", "Good Multi APDU - continue");
					} else {
						UMLog.i("EMV_KERNEL", "BAD Multi APDU - exit");
						// On a failed ACK, resData is nulled so callers cannot read a stale
						// payload.
						respData.resData = null;
					}

					isCommandRunning = false;
					return ec;
				} else {
					rt = 0x00000014; //The reader doesn't support this command.
				}
			} else {
				rt = 0x00000001; //The reader is not connected
			}

			return rt;
		} else {
			return 0x00007400; //Previous command is running.
		}
	}

	/**
	 * get KSN for apdu communication
	 * 
	 * @param resKSN
	 * @return ec (refer to Error code definition)
	 */
	public int icc_getAPDU_KSN(ResDataStruct resKSN)
	{
		if (readyForNextCommand) {
			int rt = 0x00000001;

			if (this.device_isConnected()) {
				if (isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
					isCommandRunning = true;
					waitForNotification();
					TaskStartRet r = null;
					ResDataStruct respData = new ResDataStruct();

					r = sendCommand_helper("724662", 0, respData);

					int ec = returnACK(r, respData);
					if (ec == 0) {
						byte[] buff = respData.resData;
						int len = respData.resData.length;
						resKSN.resData = new byte[10];

						// Only a 17-byte frame is accepted: a 10-byte KSN at buff[4..13]. If 7 is
						// returned, resKSN.resData is already a zero-filled 10-byte array.
						if((len - 7) != 10){
							isCommandRunning = false;
							return 7;
						}

						for (int i = 4; i < (len - 3); i++) { // 3 bytes for SW1
							// SW2
							resKSN.resData[i - 4] = buff[i];
						}
					}
					isCommandRunning = false;

					return ec;
				} else {
					rt = 0x00000014;// The reader doesn't support this
					// command.
				}
			} else {
				rt = 0x00000001; // The reader is not connected
			}

			return rt;
		} else {
			// Previous command is running.
			return 0x00007400;
		}
	}

	/**
	 * get KSN for apdu communication, only with Augusta
	 * 
	 * @param KeyNameIndex
	 * @param KeySlot
	 * @param resKSN
	 * @return ec (refer to Error code definition)
	 */
	public int icc_getAPDU_KSN(byte KeyNameIndex, byte[] KeySlot, ResDataStruct resKSN)
	{
		if (readyForNextCommand) {
			int rt = 0x00000001;

			if (this.device_isConnected()) {
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					isCommandRunning = true;
					waitForNotification();
					TaskStartRet r = null;
					ResDataStruct respData = new ResDataStruct();
					//**** Start command			
					int lend=3 + KeySlot.length;

					// lengths are little endian, 2 bytes
					byte[] len=new byte[]{(byte) (lend & 0xFF), (byte) ((lend >> 8) & 0xFF)};
					byte[] Gr2_8Lenth= new byte[]{(byte) (KeySlot.length & 0xff),(byte) ((KeySlot.length >> 8) & 0xff)};

					String  uniPayCmdGetAPDU_KSN="78463E"   
							+ Common.getHexStringFromBytes(len)
							+ String.format("%02X", KeyNameIndex)//one byte
							+Common.getHexStringFromBytes(Gr2_8Lenth)
							+ Common.getHexStringFromBytes(KeySlot);
					//**** End command		

					r = sendCommand_helper(uniPayCmdGetAPDU_KSN, 0, respData);

					int ec = returnACK(r, respData);

					if (ec == 0) {
						byte[] buff = respData.resData;
						int len2 = respData.resData.length;
						resKSN.resData = new byte[10];

						// The KSN is taken from offset 9, so the response must be at least 19
						// bytes long.
						System.arraycopy( buff, 9, resKSN.resData, 0, 10);
					}

					isCommandRunning = false;

					return ec;
				} else {
					rt = 0x00000014;// The reader doesn't support this
					// command.
				}
			} else{
				rt = 0x00000001; // The reader is not connected
			}

			return rt;
		} else {
			// Previous command is running.
			return 0x00007400;
		}
	}

	/**
	 * set Key Type for DUKPT, only with Augusta
	 * 
	 * @param encryption
	 *            key type to set (0x00 or non-zero)
	 * @return ec (refer to Error code definition)
	 */
	public int icc_setKeyTypeForICCDUKPT(byte encryption)
	{
		if (readyForNextCommand) {
			// The device type is checked before the connection, so unsupported readers get 0x14
			// even when disconnected.
			if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				return 0x00000014;
			}

			if (this.device_isConnected()) {
				isCommandRunning = true;
				waitForNotification();
				TaskStartRet r = null;
				ResDataStruct respData = new ResDataStruct();

				// Any non-zero value is sent as 01.
				if (encryption == 0x00) {
					r = sendCommand_helper("785301020100", 0, respData);
				} else {
					r = sendCommand_helper("785301020101", 0, respData);
				}

				isCommandRunning = false;

				return returnACK(r, respData);
			} else {
				return 0x00000001;
			}
		} else {
			return 0x00007400; //Previous command is running.
		}
	}

	/**
	 * get Key Type for DUKPT, only with Augusta
	 * 
	 * @param respData
	 *            receives the key type in keyType
	 * @return ec (refer to Error code definition)
	 */
	public int icc_getKeyTypeForICCDUKPT(ResDataStruct respData) {
		if (readyForNextCommand) {
			if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				return 0x00000014;
			}

			if (this.device_isConnected()) {
				isCommandRunning = true;
				waitForNotification();
				TaskStartRet r = null;

				r = sendCommand_helper("78520102", 0, respData);

				int ec = (int) returnACK(r, respData);
				// Status is stored and converted before keyType is read, and byte 4 is read only
				// on success.
				respData.statusCode=ec;
				convertIDG(respData,0);
				if (ec == 0) {
					byte[] buff = respData.resData;
					respData.keyType = buff[4];
				}

				isCommandRunning = false;

				return ec;
			} else {
				return 0x00000001; // The reader is not connected
			}
		} else {
			return 0x00007400; // Previous command is running.
		}
	}

	/**
	 * set Key Format for DUKPT, only with Augusta
	 * 
	 * @param encryption
	 *            key format to set (0x00 or non-zero)
	 * @return ec (refer to Error code definition)
	 */
	public int icc_setKeyFormatForICCDUKPT(byte encryption) {
		if (readyForNextCommand) {
			if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				return 0x00000014;
			}

			if (!this.device_isConnected()) {
				return 0x00000001; //The reader is not connected
			}

			isCommandRunning = true;
			waitForNotification();
			TaskStartRet r = null;
			ResDataStruct respData = new ResDataStruct();

			// Any non-zero value is sent as 01.
			if (encryption == 0x00) {
				r = sendCommand_helper("785301030100", 0, respData);
			} else {
				r = sendCommand_helper("785301030101", 0, respData);
			}

			isCommandRunning = false;

			return returnACK(r, respData);
		} else {
			return 0x00007400; // Previous command is running.
		}
	}

	/**
	 * get Key format for DUKPT, only with Augusta
	 *
	 * @return ec (refer to Error code definition)
	 */
	public int icc_getKeyFormatForICCDUKPT(ResDataStruct respData) {
		if (readyForNextCommand) {
			if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				return 0x00000014;
			}

			if (!this.device_isConnected()) {
				return 0x00000001; // The reader is not connected
			}

			isCommandRunning = true;
			waitForNotification();
			TaskStartRet r = null;

			r = sendCommand_helper("78520103", 0, respData);

			int ec = (int) returnACK(r, respData);
			respData.statusCode=ec;
			convertIDG(respData,0);

			if (ec == 0) {
				respData.encryptionOption = respData.resData[4];
			}

			isCommandRunning = false;

			return ec;
		} else {
			return 0x00007400; //Previous command is running.
		}
	}

	/**
	 * Enables ICC on Augusta and MiniSmart II, with or without notification.
	 *
	 * @param withNotification
	 *            true: enable with notification, false: enable without notification
	 * @return ec (refer to Error code definition)
	 */
	public int icc_enable(boolean withNotification) {
		if (readyForNextCommand) {
			if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II){
				return 0x00000014;
			}

			if (!this.device_isConnected()) {
				return 0x00000001; // The reader is not connected
			}

			isCommandRunning = true;
			waitForNotification();
			TaskStartRet r = null;
			ResDataStruct respData = new ResDataStruct();
			if(withNotification)
				r = sendCommand_helper("725301110132", 0, respData);
			else
				r = sendCommand_helper("725301110131", 0, respData);

			// The flag takes the requested value whether or not the command succeeded.
			isNotificationOn = withNotification;
			isCommandRunning = false;

			return returnACK(r, respData);
		}
		else {
			return 0x00007400; //Previous command is running.
		}
	}

	/**
	 * Disables ICC on Augusta and MiniSmart II and turns notification off.
	 *
	 * @return ec (refer to Error code definition)
	 */
	public int icc_disable() {
		if (readyForNextCommand) {
			if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ){
				return 0x00000014;
			}

			if (!this.device_isConnected()) {
				return 0x00000001; //The reader is not connected
			}

			isCommandRunning = true;
			waitForNotification();
			TaskStartRet r = null;
			ResDataStruct respData = new ResDataStruct();

			r = sendCommand_helper("725301110130", 0, respData);

			// Cleared regardless of the command result.
			isNotificationOn = false;
			isCommandRunning = false;

			return returnACK(r, respData);
		} else {
			return 0x00007400; // Previous command is running.
		}
	}

	/**
	 * For Augusta, get the ICC function status.
	 *
	 * @param respData
	 *            receives the 1 byte function status in functionStatus
	 * @return ec (refer to Error code definition)
	 */
	public int icc_getFunctionStatus(ResDataStruct respData) {
		if (readyForNextCommand) {
			if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				return 0x00000014;
			}

			if (!this.device_isConnected()) {
				return 0x00000001;
			}

			isCommandRunning = true;
			waitForNotification();
			TaskStartRet r = null;

			r = sendCommand_helper("72520111", 0, respData);

			int ec = (int) returnACK(r, respData);

			respData.statusCode=ec;
			convertIDG(respData,0);

			if (ec == 0) {
				// The status byte is at offset 4 and is read only when ec is 0.
				respData.functionStatus = respData.resData[4];
			}

			isCommandRunning = false;
			return ec;
		}else {
			return 0x00007400; // Previous command is running.
		}

	}

}
