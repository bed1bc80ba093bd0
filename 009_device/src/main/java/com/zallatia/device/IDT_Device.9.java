/*
 * Sends reader configuration commands for terminal data and CAPK entries to a connected card
 * reader, choosing the command framing by device type. Every public method takes the same path:
 * refuse when not ready, check the device type, check the connection, refuse empty input, raise
 * the shared isCommandRunning flag, call waitForNotification, then send through
 * sendCommand_helper. The result goes through returnACK into respData.statusCode. The ctls_
 * methods always send a grsiP2Command frame with up to three tries; the emv_ methods do so only
 * for six device types, and otherwise send one hex string whose prefix depends on the device.
 * Results are plain ints: 29696 not ready, 20 unsupported device, 1 not connected, 27392 empty
 * input, 21 null response, 3 single-zero-byte response.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device {

	/**
	 * Static, so it is shared by every instance; it is set just before the first send, and every
	 * return after that point clears it again.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * The initial type, UNIMAG, is in none of the ctls_ lists of accepted devices, so with this
	 * value every ctls_ method returns 20.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * While false, each command returns 29696 before any other check runs.
	 */
	private boolean readyForNextCommand = true;

	/**
	 * Prefixes the TLV with a two-byte header and sends it as command 4, subcommand 0, trying at
	 * most three times until the reader confirms.
	 */
	public int ctls_setTerminalData(byte[] TLV, ResDataStruct respData){
		if(!readyForNextCommand){
			return 29696;
		}

		// Only these six device types accept contactless configuration; any other type returns 20
		// before the connection is checked.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

			return 20;
		}

		// check if reader is connect
		if (!device_isConnected()) {
			return 1;
		} else {
			// Empty input is refused before the flag is raised, so nothing is sent.
			if (TLV.length < 1) {
				return 27392;
			}

			int timeout = 0;
			int rt = 9;
			int cmd = 0;

			byte[] data;

			// Payload layout: for a 7-byte TLV, data has 9 bytes, where data[0] is the tag count,
			// data[1] is 0 and data[2..8] are a copy of the TLV.
			data = new byte[2 + TLV.length];
			Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
			Map<String, byte[]> unencryptedTags = null;

			// When processTLV yields null, the first two bytes keep their default value of 0. The
			// tag count is cast to a byte, so 256 tags would be written as 0.
			if (TLVDict != null) {
				unencryptedTags = TLVDict.get("tags");
				// number of tags
				data[0] = (byte) unencryptedTags.size();
				data[1] = (byte) 0x00;
			}

			System.arraycopy(TLV, 0, data, 2, TLV.length);
			isCommandRunning = true;
			// Runs after the flag is set and before the first send.
			waitForNotification();

			int loopNum = 0;
			TaskManager.TaskStartRet r;

			// loopNum is 1 after the first send and 3 after the third, so the loop sends at most
			// three times. It ends early once a response has status byte 11 equal to 0 and echo
			// byte 10 equal to 4. For example, a response of 12 bytes with resData[10]=4 and
			// resData[11]=0 stops the loop after one send. If r is not SUCCESS, rt and cmd keep
			// their old values, so the loop sends again.
			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 0, data)), timeout, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					// A successful send with no response data ends at once with 21, without a
					// retry.
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					else {
						// A response that is exactly one zero byte ends at once with 3.
						if (respData.resData.length == 1 && respData.resData[0] == 0) {
							isCommandRunning = false;
							return 3;
						}
						else {
							rt = 9;
							int len = respData.resData.length; 
							// A response of 11 bytes or fewer leaves rt at 9, which forces another
							// try.
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								// Any nonzero status is folded into 9, so only a zero status can
								// end the loop.
								if (rt != 0)
									rt = 9;
							}
						}
					}
				}
			}while(loopNum<=2 && !(rt == 0 && cmd == 4));

			// r is the result of the last send only; returnACK maps it and the response into the
			// code that is both stored and returned.
			int returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
			isCommandRunning = false;
			return returnCode;

		} // reader connected
	}

	/**
	 * Because && binds tighter than ||, the command is accepted when an ICC device is selected and
	 * the type is neither UNIPAY nor UNIPAY_USB, or when the type is KIOSK_III or VENDI.
	 */
	public int emv_setTerminalData(byte[] TLV, ResDataStruct respData){
		if(!readyForNextCommand){
			return 29696;
		}

		// check if the device supports this command
		if (isICCDeviceSelected()
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ) {

			if (!device_isConnected()) {
				return 1;
			}
			else {

				if (TLV.length < 1) {
					return 27392;
				}

				// The hex-string command for the single-send branches is built here.
				int timeout = 0;
				String data;
				int rt = 9;
				int cmd = 0;

				byte[] data1;
				// Same two-byte header layout as ctls_setTerminalData: tag count, then 0, then the
				// TLV.
				data1 = new byte[2 + TLV.length];
				Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
				Map<String, byte[]> unencryptedTags = null;

				if (TLVDict != null) {
					unencryptedTags = TLVDict.get("tags");
					data1[0] = (byte) unencryptedTags.size();
					data1[1] = (byte) 0x00;
				}

				System.arraycopy(TLV, 0, data1, 2, TLV.length);

				isCommandRunning = true;
				waitForNotification();

				// Only the grsiP2Command branch below uses loopNum; the other branches send once.
				int loopNum = 0;

				TaskManager.TaskStartRet r;

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
					// Inside the P2 branch, only UNIPAY_III and UNIPAY_I_V wait in waitForVivo
					// before the first send.
					if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						waitForVivo();

					// Same three-try loop as the contactless methods, but as command 96,
					// subcommand 6; it stops when byte 10 echoes 96 with status 0.
					do {
						r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 6, data1)), timeout, respData);
						loopNum++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								isCommandRunning = false;
								return 21;
							}
							else {
								if (respData.resData.length == 1 && respData.resData[0] == 0) {
									isCommandRunning = false;
									return 3;
								}
								else {
									rt = 9;
									int len = respData.resData.length;
									if (len > 11) {
										rt = respData.resData[11];
										cmd = respData.resData[10];
										if (rt != 0)
											rt = 9;
									}
								}
							}
						}
					} while (loopNum <= 2 && !(rt == 0 && cmd == 96));
				} else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					// Devices outside the P2 list and other than MINISMART_II or AUGUSTA get a
					// single send with no retry. It holds this prefix followed by the
					// header-plus-TLV bytes as hex.
					data = "72468203" + Common.bytesToHex(data1);
					r = sendCommand_helper(data, timeout, respData);
				} else {
					// MINISMART_II and AUGUSTA use a prefix that differs from the one above only
					// in its fifth hex digit.
					data = "72460203" + Common.bytesToHex(data1);
					r = sendCommand_helper(data, timeout, respData);
				}

				// r comes from whichever branch ran, so returnACK alone decides the result in the
				// single-send branches.
				int returnCode = returnACK(r, respData);
				respData.statusCode = returnCode;
				isCommandRunning = false;
				return returnCode;
			} // connected
		} // supported device
		else
			return 20;
	} // emv_setTerminalData


	/**
	 * Sends data as the payload without the two-byte header, as command -48, subcommand 1. After
	 * the status is mapped, it passes the response through convertIDG.
	 */
	public int ctls_retrieveCAPK(byte[] data, ResDataStruct respData){
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

			return 20;
		}

		// check if reader is connect
		if (!device_isConnected()) {
			return 1;
		}
		else {
			if (data.length < 1) {
				return 27392;
			}
		
			int timeout = 0;
			int rt = 9;
			int cmd = 0;
			isCommandRunning = true;
			waitForNotification();
			
			int loopNum = 0;
			TaskManager.TaskStartRet r;
			do {
				// (byte) -48 is the bit pattern 0xD0. resData[10] is also read as a signed byte,
				// so a response byte of 0xD0 compares equal to -48 in the loop test.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 1, data)), timeout, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					else {
						if (respData.resData.length == 1 && respData.resData[0] == 0) {
							isCommandRunning = false;
							return 3;
						}
						else {
							rt = 9;
							int len = respData.resData.length; 
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if (rt != 0)
									rt = 9;
							}
						}
					}
				}
			}while(loopNum<=2 && !(rt == 0 && cmd == -48));
			
			int returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
			// Runs after statusCode is set, whatever the return code. In this file only the two
			// retrieve methods call it.
			convertIDG(respData, 0);
			isCommandRunning = false;
			return returnCode;
		}// reader connected
	}//ctls_retrieveCAPK

	/**
	 * Uses the same device gate as emv_setTerminalData and sends data raw, without a tag-count
	 * header.
	 */
	public int emv_retrieveCAPK(byte[] data, ResDataStruct respData){
		if(!readyForNextCommand){
			return 29696;
		}

		// check if the device supports this command
		if (isICCDeviceSelected()
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ) {

			// check if reader is connect
			if (!device_isConnected()) {
				return 1;
			}
			else {
				if (data.length < 1) {
					return 27392;
				}
			
				int timeout = 0;
				int rt = 9;
				int cmd = 0;

				isCommandRunning = true;
				waitForNotification();


				TaskManager.TaskStartRet r;

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
					// UNIPAY_III and UNIPAY_I_V alone wait in waitForVivo here.
					if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						waitForVivo();

					int loopNum = 0;
					do {
						// Command 96, subcommand 8; the loop ends on echo 96 with status 0, or
						// after three sends.
						r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 8, data)), timeout, respData);
						loopNum++;

						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								isCommandRunning = false;
								return 21;
							}
							else {
								if (respData.resData.length == 1 && respData.resData[0] == 0) {
									isCommandRunning = false;
									return 3;
								}
								else {
									rt = 9;
									int len = respData.resData.length;
									if (len > 11) {
										rt = respData.resData[11];
										cmd = respData.resData[10];
										if (rt != 0)
											rt = 9;
									}
								}
							}
						}
					} while (loopNum <= 2 && !(rt == 0 && cmd == 96));
				}
				else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					String data1;
					// Single send with this prefix and the raw data as hex, for devices outside
					// the P2 list other than MINISMART_II and AUGUSTA.
					data1 = "72468401" + Common.bytesToHex(data);
					r = sendCommand_helper(data1, timeout, respData);
				} else {
					String data1;
					// MINISMART_II and AUGUSTA variant of the same request, with a single send.
					data1 = "72460401" + Common.bytesToHex(data);
					r = sendCommand_helper(data1, timeout, respData);
				}

				int returnCode = returnACK(r, respData);
				respData.statusCode = returnCode;
				// As in ctls_retrieveCAPK, the response is converted only after returnACK has set
				// the status code.
				convertIDG(respData, 0);
				isCommandRunning = false;
				return returnCode;
			} // connected

		} // supported device
		else
			return 20;
	} // emv_retrieveCAPK

	/**
	 * Sends the capk bytes raw as command -48, subcommand 4, using the same three-try loop and
	 * early-exit rules as ctls_retrieveCAPK, but with no conversion of the response.
	 */
	public int ctls_removeCAPK(byte[] capk, ResDataStruct respData){
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

			return 20;
		}

		// check if reader is connect
		if (!device_isConnected()) {
			return 1;
		}
		else {
			if (capk.length < 1) {
				return 27392;
			}
		
			int timeout = 0;
			int rt = 9;
			int cmd = 0;
			isCommandRunning = true;
			waitForNotification();
			
			int loopNum = 0;
			TaskManager.TaskStartRet r;
			do {
				// The loop exit compares byte 10 with -48, so a response echoing 0xD0 with status
				// 0 ends the retries.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 4, capk)), timeout, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					else {
						if (respData.resData.length == 1 && respData.resData[0] == 0) {
							isCommandRunning = false;
							return 3;
						}
						else {
							rt = 9;
							int len = respData.resData.length; 
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if (rt != 0)
									rt = 9;
							}
						}	
					}
				}
			}while(loopNum<=2 && !(rt == 0 && cmd == -48));
			
			int returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
			isCommandRunning = false;
			return returnCode;
		}// reader connected
	}

	/**
	 * Same device gate and branch choice as emv_retrieveCAPK, with capk sent raw and the response
	 * left unconverted.
	 */
	public int emv_removeCAPK(byte[] capk, ResDataStruct respData){
		if(!readyForNextCommand){
			return 29696;
		}

		// check if the device supports this command
		if (isICCDeviceSelected()
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ) {

			// check if reader is connect
			if (!device_isConnected()) {
				return 1;
			}
			else {
				if (capk.length < 1) {
					return 27392;
				}
			
				int timeout = 0;
				int rt = 9;
				int cmd = 0;

				isCommandRunning = true;
				waitForNotification();


				TaskManager.TaskStartRet r;

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
					// The waitForVivo pre-step again applies only to UNIPAY_III and UNIPAY_I_V.
					if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						waitForVivo();

					int loopNum = 0;
					do {
						// Command 96, subcommand 9, tried at most three times.
						r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 9, capk)), timeout, respData);
						loopNum++;

						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								isCommandRunning = false;
								return 21;
							}
							else {
								if (respData.resData.length == 1 && respData.resData[0] == 0) {
									isCommandRunning = false;
									return 3;
								}
								else {
									rt = 9;
									int len = respData.resData.length;
									if (len > 11) {
										rt = respData.resData[11];
										cmd = respData.resData[10];
										if (rt != 0)
											rt = 9;
									}
								}
							}
						}
					} while (loopNum <= 2 && !(rt == 0 && cmd == 96));
				}
				else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					String data;
					// Single-send prefix for the general device case, followed by capk as hex.
					data = "72468402" + Common.bytesToHex(capk);
					r = sendCommand_helper(data, timeout, respData);
				} else {
					String data;
					// MINISMART_II and AUGUSTA prefix; as in every single-send branch, there is no
					// retry.
					data = "72460402" + Common.bytesToHex(capk);
					r = sendCommand_helper(data, timeout, respData);
				}

				int returnCode = returnACK(r, respData);
				respData.statusCode = returnCode;
				isCommandRunning = false;
				return returnCode;
			} // connected

		} // supported device
		else
			return 20;
	} // emv_removeCAPK

	/**
	 * Sends data raw as command -48, subcommand 3, using the contactless three-try loop.
	 */
	public int ctls_setCAPK(byte[] data, ResDataStruct respData){
		if(!readyForNextCommand){
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

			return 20;
		}

		// check if reader is connect
		if (!device_isConnected()) {
			return 1;
		}
		else {
			if (data.length < 1) {
				return 27392;
			}
		
			int timeout = 0;
			int cmd = 0;
			int rt = 9;
			isCommandRunning = true;
			waitForNotification();
			
			int loopNum = 0;
			TaskManager.TaskStartRet r;
			do {
				// Each try rebuilds the frame from the same data, so a retry resends identical
				// bytes.
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 3, data)), timeout, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					else {
						if (respData.resData.length == 1 && respData.resData[0] == 0) {
							isCommandRunning = false;
							return 3;
						}
						else {
							rt = 9;
							int len = respData.resData.length; 
							if (len > 11) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if (rt != 0)
									rt = 9;
							}
						}	
					}
				}
			}while(loopNum<=2 && !(rt == 0 && cmd == -48));
			
			// After the loop, only the last send's r and response reach returnACK.
			int returnCode = returnACK(r, respData);
			respData.statusCode = returnCode;
			isCommandRunning = false;
			return returnCode;
		}// reader connected
	}


	/**
	 * Accepts the same devices as the other emv_ methods and sends data raw, either in the P2
	 * frame or under a device-specific prefix.
	 */
	public int emv_setCAPK(byte[] data, ResDataStruct respData){
		if(!readyForNextCommand){
			return 29696;
		}
		
		// check if the device supports this command
		if (isICCDeviceSelected()
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ) {

			if (!device_isConnected()) {
				return 1;
			}
			else {
				if (data.length < 1) {
					return 27392;
				}
			
				int timeout = 0;
				int rt = 9;
				int cmd = 0;
				isCommandRunning = true;
				waitForNotification();


				TaskManager.TaskStartRet r;

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
					// Extra wait only for UNIPAY_III and UNIPAY_I_V before the loop.
					if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						waitForVivo();

					int loopNum = 0;
					do {
						// Command 96, subcommand 10; the loop stops on echo 96 with status 0, or
						// after three sends.
						r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 10, data)), timeout, respData);
						loopNum++;

						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								isCommandRunning = false;
								return 21;
							}
							else {
								if (respData.resData.length == 1 && respData.resData[0] == 0) {
									isCommandRunning = false;
									return 3;
								}
								else {
									rt = 9;
									int len = respData.resData.length;
									if (len > 11) {
										rt = respData.resData[11];
										cmd = respData.resData[10];
										if (rt != 0)
											rt = 9;
									}
								}
							}
						}
					} while (loopNum <= 2 && !(rt == 0 && cmd == 96));
				}
				else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					String data1;
					// General single-send case: this prefix followed by data as hex.
					data1 = "72468403" + Common.bytesToHex(data);
					r = sendCommand_helper(data1, timeout, respData);
				} else {
					String data1;
					// MINISMART_II and AUGUSTA prefix, sent once.
					data1 = "72460403" + Common.bytesToHex(data);
					r = sendCommand_helper(data1, timeout, respData);
				}

				// The flag is cleared only after the status code is stored.
				int returnCode = returnACK(r, respData);
				respData.statusCode = returnCode;
				isCommandRunning = false;
				return returnCode;
				}// connected

		}// supported device
		else
			return 20;
	}

}
