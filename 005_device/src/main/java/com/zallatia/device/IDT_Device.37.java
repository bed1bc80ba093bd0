/*
 * Cancels a magnetic-stripe swipe on many reader models, polls PIN pad data, and runs FeliCa card
 * commands on NEO2 readers. The static flags cancelTransaction, emvCancelTransaction,
 * isCommandRunning and readyForCardSwipe are shared with other code and set or cleared around each
 * command. Each FeliCa method follows the same path. It checks that the driver is not busy, then
 * the reader model, the connection and the arguments. It then sets isCommandRunning, calls
 * waitForNotification, frames the payload with Common.grsiP2Command and sends it through
 * sendCommand_helper in a retry loop bounded by maxLoopNum. Finally it maps the result through
 * returnACK and passes the response to convertIDG.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.BluetoothController;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;

public class IDT_Device {
	private static IDTechUsbHid _usb = null;// shared between IDT_Device instances if there are 2 or more
	/**
	 * Bluetooth transports; readPINData reads from _bt when isBluetoothDeviceSelected() holds,
	 * from _btle when isBluetoothLEDeviceSelected() holds, and otherwise from the shared USB
	 * object.
	 */
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;

	/**
	 * readPINData reports a timeout through m_recListener and delivered PIN pad bytes through
	 * m_recListenerPIN, so both must be set before it runs.
	 */
	private OnReceiverListener m_recListener;
	private OnReceiverListenerPIN m_recListenerPIN;

	/**
	 * When true, msr_cancelMSRSwipe pauses 500 ms before going on and leaves cancelTransaction set
	 * after its retry loop, clearing this flag instead.
	 */
	private boolean activateTransaction = false;
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	/**
	 * Ends the readPINData polling loop and, when set, stops that method from calling either
	 * listener.
	 */
	private static boolean cancelPINEntry = false;
	/**
	 * Upper bound on send attempts in each retry loop; with the default of 1 every do-while sends
	 * exactly once, because loopNum becomes 1 after the first pass and the loop condition fails.
	 */
	public static int maxLoopNum = 1;
	/**
	 * FeliCa methods return 29696 without sending anything while this is false.
	 */
	private boolean readyForNextCommand = true;

	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * Selects which cancel command encoding msr_cancelMSRSwipe uses; the FeliCa methods accept
	 * only DEVICE_NEO2_BT and DEVICE_NEO2_USB and return 20 for any other value.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Method Name: msr_cancelMSRSwipe
	// Input: boolean reset
	// Output: 0x00 – Success (Command successful). 0x01 – Not connected with the device.
	// Description: Command CANCEL_MSR_SWIPE.
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public int msr_cancelMSRSwipe(boolean reset) {

		// The Bluetooth controller is told to cancel before the shared flags are raised, and only
		// when both the transport and its controller exist.
		if (_bt != null) {
			BluetoothController b = _bt.getBluetoothController();
			if (b != null)
				b.cancelTransaction();
		}

		// Both cancel flags are raised before any command is sent, so code elsewhere that reads
		// them sees the cancel at once.
		emvCancelTransaction = true;
		cancelTransaction = true;

		if (activateTransaction) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		stopWaitingTask();

		// UniMag models send no command; the flags are reset and 0 is returned straight away.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			readyForCardSwipe = true;
			emvCancelTransaction = false;
			cancelTransaction = false;
			return 0;

		}

		ResDataStruct respData = new ResDataStruct();

		// isCommandRunning is raised before waitForNotification, and every later return path in
		// this method clears it again.
		isCommandRunning = true;
		waitForNotification();

		// UniJack sends the short "05" command and returns 0 whatever the send result was.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			sendCommand_helper("05", 0, respData);
			isCommandRunning = false;
			readyForCardSwipe = true;
			return 0;
		}

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// These models use the framed 0x05/0x01 command and a retry loop; if the device is not
			// connected, the flags are reset and 1 is returned.
			TaskManager.TaskStartRet r;
			if (!device_isConnected()) {
				cancelTransaction = false;
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 1;
			}

			int rt = 9;
			int cmd = 0;

			int loopNum = 0;

			// Without an activated transaction, cancelTransaction is cleared before sending. With
			// one, it stays set until the end, where activateTransaction is cleared instead.
			if (!activateTransaction) {
				cancelTransaction = false;
			}

			// The loop repeats while attempts remain and either the reader answered with status 0
			// but echoed a command other than 0x05, or nothing came back (rt 0x15). A nonzero
			// status becomes 9 and stops the loop.
			do {
				byte[] appendTLVData;
				// With reset the command carries the single data byte 0x01; otherwise its data is
				// empty.
				if (reset) {
					 appendTLVData = new byte[] {0x01};
				} else {
					appendTLVData = new byte[0];
				}
				byte[] dataSend = Common.grsiP2Command((byte) 0x05, (byte) 0x01,
						appendTLVData);
				r = sendCommand_helper(
						Common.getHexStringFromBytes(dataSend), 0,
						respData);

				loopNum++;

				// NO_RESPONSE sets rt to 0x15 and waits 500 ms, so the loop condition sends again
				// if attempts remain.
				if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
					rt = 0x15;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// A null response returns 21. A single zero byte retries or, on the last attempt,
				// returns 3. Otherwise the status byte at index 11 and the echoed command at index
				// 10 are read when the response is longer than 11 bytes. For example,
				// resData[10]=0x05 and resData[11]=0 give rt 0 and cmd 5, which ends the loop as a
				// success.
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						cancelTransaction = false;
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 21;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0) {
						if (loopNum < maxLoopNum) {
							rt = 0;
							cmd = 0;
							// In a do-while, continue jumps to the condition; with rt 0 and cmd 0
							// the first clause holds, so another attempt is sent.
							continue;
						} else {
							cancelTransaction = false;
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 3;
						}
					}
					int index = 0;
					rt = 9;
					int len = respData.resData.length;
					if (len > index + 11) {
						rt = respData.resData[index + 11];
						cmd = respData.resData[index + 10];
						if (rt != 0) {
							rt = 9;
						}
					}
				}

				// An extra 100 ms pause is added only when another attempt will actually follow.
				if (loopNum < maxLoopNum) {
					if (rt == 0 && cmd != 0x05)
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					} else if (rt == 0x15) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}

			} while ((loopNum < maxLoopNum)
					&& ((rt == 0 && cmd != 0x05) || (rt == 0x15)));

			if (activateTransaction) {
				activateTransaction = false;
			} else {
				cancelTransaction = false;
			}

			isCommandRunning = false;
			readyForCardSwipe = true;
			// The final code comes from returnACK on the last send result and response, not from
			// rt.
			return returnACK(r, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			TaskManager.TaskStartRet r;
			// BTPay, BTMag, Augusta and the default branch each send one fixed command string with
			// no retry loop, except the single Augusta resend.
			r = sendCommand_helper("7346E131", 0, respData);
			isCommandRunning = false;
			readyForCardSwipe = true;
			return returnACK(r, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			TaskManager.TaskStartRet r;
			r = sendCommand_helper("02531A01300379", 0, respData);

			isCommandRunning = false;
			readyForCardSwipe = true;
			return returnACK(r, respData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			TaskManager.TaskStartRet r;
			r = sendCommand_helper("7353011A0130", 0, respData);
			// a NAK (0x15) answer gets the command sent once more
			if (r == TaskManager.TaskStartRet.SUCCESS && respData.resData != null
					&& respData.resData.length > 0 && respData.resData[0] == 0x15) {
				r = sendCommand_helper("7353011A0130", 0, respData);
			}

			isCommandRunning = false;
			readyForCardSwipe = true;
			return returnACK(r, respData);
		} else {
			// Any model not matched above uses the "734619" command.
			TaskManager.TaskStartRet r;
			r = sendCommand_helper("734619", 0, respData);
			isCommandRunning = false;
			readyForCardSwipe = true;
			return returnACK(r, respData);
		}

	}

	/**
	 * Reads one message at a time from the selected transport until cancelPINEntry is set, the
	 * timeout passes, or a response of at least 14 bytes arrives. timeout is in seconds, and 0 or
	 * less means no time limit. For example, timeout 30 stops after more than 30000 ms have
	 * elapsed since the start.
	 */
	private void readPINData(int timeout) {
		long startTime = System.currentTimeMillis();
		long currenttTime;
		ResDataStruct respData = new ResDataStruct();
		boolean isTimeout = false;

		while (!cancelPINEntry) {
			if (isBluetoothDeviceSelected()) {
				currenttTime = System.currentTimeMillis();
				_bt.readMessage(1, currenttTime, respData);
			} else if(isBluetoothLEDeviceSelected())
			{
				currenttTime = System.currentTimeMillis();
				_btle.readMessage(1, currenttTime, respData,true);
			} else {
				currenttTime = System.currentTimeMillis();
				// emvCancelTransaction is cleared before each USB read, which the Bluetooth
				// branches do not do.
				emvCancelTransaction = false;

				_usb.readMessage(1, currenttTime, respData,true);
			}

			// The timeout is checked after the read, so data from that last read still goes
			// through convertIDG, but the listener is only told about the timeout.
			if (timeout > 0&&(System.currentTimeMillis() - startTime) > timeout * 1000) {
				isTimeout = true;
				break;
			}

			// Null data and a single zero byte keep polling; other responses shorter than 14 bytes
			// also fall through to the next read.
			if (respData.resData == null) {
				continue;
			}
			else
			{
				if((respData.resData==null)||((respData.resData != null)&&(respData.resData.length==1)&&(respData.resData[0]==0)))
					continue;
				if((respData.resData != null)&&(respData.resData.length>=14))
				{
					break;
				}
			}
		}

		// convertIDG runs on every exit, including a timeout or a cancel, before isCommandRunning
		// is cleared.
		convertIDG(respData, 0);
		isCommandRunning = false;
		if (cancelPINEntry == false) {
			if (isTimeout)
				m_recListener.timeout(3);
			else
				m_recListenerPIN.pinpadData(respData.resData);
		}
	}

	/**
	 * The checks run in a fixed order: busy returns 29696, wrong model 20, not connected 1, and a
	 * key that is not exactly 16 bytes 27392. Only then is the 0x2C/0x42 command sent. The
	 * response object is local, so the caller sees only the returned code.
	 */
	public int felica_authentication(byte[] key) {

		if (readyForNextCommand == false || readyForCardSwipe == false)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			return 20;
		}

		if (device_isConnected() == false) {
			return 1;
		}

		if ((key == null) || (key.length != 16)) {
			return 27392;
		}

        int newTimeout = 0;

        int rt = 9;
        int cmd = 0;

        int loopNum = 0;

        isCommandRunning = true;
        
    	waitForNotification();

        ResDataStruct respData=new ResDataStruct();

		TaskManager.TaskStartRet r;
		// The loop repeats while attempts remain and either the status byte at index 11 is nonzero
		// or the echoed command at index 10 is not 0x2C. For example, with maxLoopNum 3, a success
		// on the second send stops it after two sends.
		do
        {
		r = sendCommand_helper(
				Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x42, key)), newTimeout,
				respData);

		loopNum++;

        if (r == TaskManager.TaskStartRet.SUCCESS)
        {
            if (respData.resData == null)
            {
				isCommandRunning = false;
				respData.statusCode = 21;
                return 21;
            }
            // A single zero byte returns 3 at once, with no retry, unlike msr_cancelMSRSwipe.
            if (respData.resData.length == 1 && respData.resData[0] == 0)
            {
				isCommandRunning = false;
				respData.statusCode = 3;
				return 3;

            }
            int index = 0;
            rt = 9;
            int len = respData.resData.length;
            if (len > index + 11)
            {
                rt = respData.resData[index + 11];
                cmd = respData.resData[index + 10];
                if (rt != 0)
                {
                    rt = 9;
                }
            }
        }

        if (loopNum < maxLoopNum)
        {
            if ((rt != 0) || (cmd != 0x2C))
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        } while ((loopNum < maxLoopNum)&&((rt != 0) || (cmd != 0x2C)));

		// returnACK uses the last send result; convertIDG then processes the response before the
		// running flag is cleared.
		int returnCode = returnACK(r, respData);

		convertIDG(respData, 0);
				
		isCommandRunning = false;
		respData.statusCode = returnCode;
        return returnCode;
	}

	/**
	 * A null respData returns 27392 without a status being stored. blockCnt must be 1 to 3, and
	 * blockList must hold between 2×blockCnt and 3×blockCnt bytes; for example, blockCnt 2 allows
	 * 4 to 6 bytes.
	 */
	public int felica_readWithMac(int blockCnt, byte[] blockList, ResDataStruct respData) {

		if (respData == null)
			return 27392;

		if (readyForNextCommand == false || readyForCardSwipe == false) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			respData.statusCode = 20;
			return 20;
		}

		if (device_isConnected() == false) {
			respData.statusCode = 1;
			return 1;
		}

		if ((blockCnt < 1) || (blockCnt > 3) || (blockList == null)
				|| (blockList.length < blockCnt * 2)
				|| (blockList.length > blockCnt * 3)) {
			respData.statusCode = 27392;
			return 27392;
		}

		int newTimeout = 0;

		int rt = 9;
		int cmd = 0;

		int loopNum = 0;

		isCommandRunning = true;

		waitForNotification();

		// Payload is 0x06, the block count, then the block list, sent as 0x2C/0x43. Two blocks
		// with a 4-byte list give a 6-byte payload.
		byte[] data = new byte[blockList.length + 2];
		data[0] = 0x06;
		data[1] = (byte) blockCnt;
		System.arraycopy(blockList, 0, data, 2, blockList.length);
		
		TaskManager.TaskStartRet r;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x43, data)),
					newTimeout, respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;

				}
				int index = 0;
				rt = 9;
				int len = respData.resData.length;
				if (len > index + 11) {
					rt = respData.resData[index + 11];
					cmd = respData.resData[index + 10];
					if (rt != 0) {
						rt = 9;
					}
				}
			}

			if (loopNum < maxLoopNum) {
				if ((rt != 0) || (cmd != 0x2C)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x2C)));

		// Every exit after the guard checks stores its code in respData.statusCode as well as
		// returning it.
		int returnCode = returnACK(r, respData);

		convertIDG(respData, 0);

		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * blockData must be exactly 16 bytes. The payload is 0x08, blockNum, then the 16 data bytes,
	 * 18 bytes in all, sent as 0x2C/0x43 with a local response object.
	 */
	public int felica_writeWithMac(byte blockNum, byte[] blockData) {

		if (readyForNextCommand == false || readyForCardSwipe == false)
			return 29696;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			return 20;
		}

		if (device_isConnected() == false) {
			return 1;
		}

		if ((blockData == null) || (blockData.length !=16)) {
			return 27392;
		}

		int newTimeout = 0;

		int rt = 9;
		int cmd = 0;

		int loopNum = 0;

		isCommandRunning = true;

		waitForNotification();

		byte[] data = new byte[blockData.length + 2];
		data[0] = 0x08;
		data[1] = blockNum;
		System.arraycopy(blockData, 0, data, 2, blockData.length);

		ResDataStruct respData = new ResDataStruct();
		
		TaskManager.TaskStartRet r;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x43, data)),
					newTimeout, respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;

				}
				int index = 0;
				rt = 9;
				int len = respData.resData.length;
				if (len > index + 11) {
					rt = respData.resData[index + 11];
					cmd = respData.resData[index + 10];
					if (rt != 0) {
						rt = 9;
					}
				}
			}

			if (loopNum < maxLoopNum) {
				if ((rt != 0) || (cmd != 0x2C)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x2C)));

		int returnCode = returnACK(r, respData);

		convertIDG(respData, 0);

		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

    /**
     * blockCnt must be 1 to 4, blockList must be 2 to 3 bytes per block, and serviceCodeList must
     * be a non-empty even number of bytes, since its count is its length divided by 2.
     */
    public int felica_read(byte[] serviceCodeList, int blockCnt, byte[] blockList, ResDataStruct respData) {

		if (respData == null)
			return 27392;

		if (readyForNextCommand == false || readyForCardSwipe == false) {
			respData.statusCode = 29696;
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			respData.statusCode = 20;
			return 20;
		}

		if (device_isConnected() == false) {
			respData.statusCode = 1;
			return 1;
		}

		if ((blockCnt < 1) || (blockCnt > 4) || (blockList == null)
				|| (blockList.length < blockCnt * 2)
				|| (blockList.length > blockCnt * 3) || (serviceCodeList == null)
				|| (serviceCodeList.length < 2) || (serviceCodeList.length % 2 !=0)) {
			respData.statusCode = 27392;
			return 27392;
		}

		int newTimeout = 0;

		int rt = 9;
		int cmd = 0;

		int loopNum = 0;

		isCommandRunning = true;

		waitForNotification();

		// 0x06, service code count, service codes, block count, block list
		int serviceCodeCnt = serviceCodeList.length / 2; 
		// Layout example: a 2-byte service list, blockCnt 1 and a 2-byte block list give 7 bytes:
		// 0x06, 1, the two service bytes, 1, the two block bytes.
		byte[] data = new byte[serviceCodeList.length+blockList.length+3];
		data[0] = 0x06;
		data[1] = (byte) serviceCodeCnt;
		System.arraycopy(serviceCodeList, 0, data, 2, serviceCodeList.length);
		data[serviceCodeList.length+2] = (byte) blockCnt;
		System.arraycopy(blockList, 0, data, serviceCodeList.length+3, blockList.length);

		TaskManager.TaskStartRet r;
		do {
			// Sent as 0x2C/0x41 with the same status and echo check as the other FeliCa commands.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x41, data)),
					newTimeout, respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;

				}
				int index = 0;
				rt = 9;
				int len = respData.resData.length;
				if (len > index + 11) {
					rt = respData.resData[index + 11];
					cmd = respData.resData[index + 10];
					if (rt != 0) {
						rt = 9;
					}
				}
			}

			if (loopNum < maxLoopNum) {
				if ((rt != 0) || (cmd != 0x2C)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x2C)));

		int returnCode = returnACK(r, respData);

		convertIDG(respData, 0);
		
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

    /**
     * blockCnt may go up to 255, which still fits the single count byte. blockData must be 16
     * bytes, and the service code rules match felica_read.
     */
    public int felica_write(byte[] serviceCodeList, int blockCnt, byte[] blockList, byte[] blockData, ResDataStruct respData) {

		if (respData == null)
			return 27392;

        if (readyForNextCommand == false || readyForCardSwipe == false)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
		{
			respData.statusCode = 20;
			return 20;
		}

		if (device_isConnected() == false)
		{
			respData.statusCode = 1;
			return 1;
		}

		if ((blockCnt < 1) || (blockCnt > 255) || (blockList == null)
				|| (blockList.length < blockCnt * 2)
				|| (blockList.length > blockCnt * 3) || (blockData == null)
				|| (blockData.length != 16) || (serviceCodeList == null)
				|| (serviceCodeList.length < 2) || (serviceCodeList.length % 2 !=0))
		{
			respData.statusCode = 27392;
			return 27392;
		}

		int newTimeout = 0;

		int rt = 9;
		int cmd = 0;

		int loopNum = 0;

		isCommandRunning = true;

		waitForNotification();

		// 0x08, service code count, service codes, block count, block list, block data
		int serviceCodeCnt = serviceCodeList.length / 2; 
		// Example: a 2-byte service list, blockCnt 1, a 2-byte block list and 16 data bytes give
		// 23 bytes; the data starts at offset 2 + 2 + 3 = 7.
		byte[] data = new byte[serviceCodeList.length+blockList.length+blockData.length+3];
		data[0] = 0x08;
		data[1] = (byte) serviceCodeCnt;
		System.arraycopy(serviceCodeList, 0, data, 2, serviceCodeList.length);
		data[serviceCodeList.length+2] = (byte) blockCnt;
		System.arraycopy(blockList, 0, data, serviceCodeList.length+3, blockList.length);
		System.arraycopy(blockData, 0, data, serviceCodeList.length+blockList.length+3, blockData.length);

		TaskManager.TaskStartRet r;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x41, data)),
					newTimeout, respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;

				}
				int index = 0;
				rt = 9;
				int len = respData.resData.length;
				if (len > index + 11) {
					rt = respData.resData[index + 11];
					cmd = respData.resData[index + 10];
					if (rt != 0) {
						rt = 9;
					}
				}
			}

			if (loopNum < maxLoopNum) {
				if ((rt != 0) || (cmd != 0x2C)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x2C)));

		int returnCode = returnACK(r, respData);

		convertIDG(respData, 0);
		
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

    /**
     * systemCode must be exactly 2 bytes with 0xFF first; it is sent unchanged as the 0x2C/0x40
     * payload.
     */
    public int felica_poll(byte[] systemCode, ResDataStruct respData) {

		if (respData == null)
			return 27392;

        if (readyForNextCommand == false || readyForCardSwipe == false)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
		{
			respData.statusCode = 20;
			return 20;
		}

		if (device_isConnected() == false)
		{
			respData.statusCode = 1;
			return 1;
		}

		if ((systemCode == null) || (systemCode.length !=2) || (systemCode[0] != (byte)0xFF))
		{
			respData.statusCode = 27392;
			return 27392;
		}

		int newTimeout = 0;

		int rt = 9;
		int cmd = 0;

		int loopNum = 0;

		isCommandRunning = true;

		waitForNotification();

		TaskManager.TaskStartRet r;
		do {
			// the second system code byte sets the poll time; wait one unit longer than that
			int pollTime = systemCode[1];
			// For example, a second byte of 0x0A gives pollTime 10 and a timeout argument of 11.
			newTimeout = pollTime + 1;
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x40, systemCode)),
					newTimeout, respData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
					respData.statusCode = 3;
					return 3;

				}
				int index = 0;
				rt = 9;
				int len = respData.resData.length;
				if (len > index + 11) {
					rt = respData.resData[index + 11];
					cmd = respData.resData[index + 10];
					if (rt != 0) {
						rt = 9;
					}
				} 
			}

			if (loopNum < maxLoopNum) {
				if ((rt != 0) || (cmd != 0x2C)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x2C)));

		// The code from the last attempt is returned and also stored in respData.statusCode after
		// convertIDG runs.
		int returnCode = returnACK(r, respData);

		convertIDG(respData, 0);
		
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

}
