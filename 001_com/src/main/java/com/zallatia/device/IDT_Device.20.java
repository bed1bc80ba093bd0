package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

/**
 * Reader facade. The ready and running flags and the device type are static, so every instance
 * shares one command state and one reader type.
 */
public class IDT_Device {

	/**
	 * This is the total number of sends each retry loop makes, not the number of extra retries.
	 * With the default of 1, every command goes out once and never sleeps. For example, 3 gives up
	 * to three sends with 100 ms pauses between them, so at most 200 ms of waiting.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Both this flag and readyForCardSwipe must be true, or every command below returns 29696
	 * before touching the device.
	 */
	public static boolean readyForNextCommand = true;
	/**
	 * Set true before waiting for idle and sending. Every return after that point, including the
	 * early 21 and 3 exits, clears it again.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private final CommManagerAudio audioCommManager;

	private final TaskManager taskManager;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;
    private Map<String, byte[]> dataByKey = null;

	/**
	 * Sets contactless terminal data (TLV) on the reader.
	 * @param byTerminalData		terminal data, 1 to 2032 bytes
	 * @param response				receives the response data and the status code
	 * @return int 		 			Returns status code
	 * <ul>
	 * <li>20: device not supported</li>
	 * <li>1: device disconnected</li>
	 * <li>21: no response data from device</li>
	 * <li>27392: invalid input</li>
	 * <li>29696: reader not ready</li>
	 </ul>
	 */
	public int ctls_setTerminalData(byte[] byTerminalData, ResDataStruct response) {
		// A null response returns 27392 with nowhere to record it. Every later exit also writes
		// its code into response.statusCode. Checks run in this order: ready flags, device type,
		// connection, then length. So an unsupported reader that is also disconnected reports 20,
		// not 1.
		if (response == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			response.statusCode = 29696;
			return 29696;

		}
		if (!(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
			response.statusCode = 20;
			return 20;		
		}

        if(!device_isConnected()){
            response.statusCode = 1;
            return 1;            
        }
		
		int status = 0;
		// A null array counts as length 0 and is rejected with 27392. The upper bound of 2032
		// bytes is inclusive.
		int dataLen = (byTerminalData == null) ? 0 : byTerminalData.length;
		if ((dataLen <= 0) || (dataLen > 2032)) {
            response.statusCode = 27392;
            return 27392;
		}

		TaskManager.TaskStartRet taskRet;
		int cycles = 0;

		byte sw1 = 0;
		byte sw2 = 0x09;

		// Sent without the tag-count prefix that emv_setTerminalData adds. This is the caller's
		// own array, not a copy.
		byte[] byDataEvt = byTerminalData;
		isCommandRunning = true;
		IDT_Device.waitForIdle();
		// Sends at least once. It repeats until the reply carries sw1 = 04 with sw2 = 00, or until
		// maxLoopNum sends are used.
		do {

			String message = Common.getHexStringFromBytes(
					Common.grsiP2Command(
							(byte) 0x04,
							(byte)0x00,
							byDataEvt));

			taskRet = sendCommand(message, 0, response);				

			cycles++;

			if (taskRet == TaskManager.TaskStartRet.SUCCESS) 
			{

				// A successful send with no reply data ends at once with 21, without retrying.
				if (response.resData == null) {
					isCommandRunning = false;
					response.statusCode = 21;
					return 21;
				}

                // A one-byte zero reply ends at once with status 3. Callers must handle this code
                // alongside the listed ones.
                if (response.resData.length == 1 && response.resData[0] == 0) {
                    isCommandRunning = false;
                    response.statusCode = 3;
                    return 3;
                }

				// Reset on each attempt, so a reply of 11 bytes or fewer counts as a failure and
				// is retried. sw1 keeps its value from the previous attempt.
				sw2 = 0x09;
				// The status bytes sit at offsets 10 and 11, so at least 12 bytes are needed. An
				// EE F0 pair stops the loop at once without retrying.
				if (response.resData.length > 11) {
					sw2 = response.resData[11];
					sw1= response.resData[10];
					if ((sw1 == (byte) 0xEE) && (sw2 == (byte) 0xF0)) 
					{
						break;
					}
					else if(sw2 != 0) {
						// any non-zero status is treated as a generic error
						sw2 = 0x09;
					}
					}
			}

			// retry unless the expected command byte and a zero status were received
			if ( cycles < maxLoopNum  &&
	        (sw1!=0x04 ||sw2!=0) )
    		{
    			// There is no pause after the last send, because this check uses the same count as
    			// the loop condition. An interrupt cuts the pause short and is swallowed, which
    			// leaves the thread's interrupt flag cleared.
    			try {Thread.sleep(100);} catch (InterruptedException e) {}
    		}
    		
		} while ( cycles < maxLoopNum  && 
    			(sw1!=0x04 ||sw2!=0x00));

		// The status comes from the last attempt's task result. If the loop runs out of attempts,
		// whatever that final attempt returned is still mapped.
		status  = mapTaskResult(taskRet, response);
		
		isCommandRunning = false;
		response.statusCode = status;
		return status;
	}

    /**
     * EMV TERMINAL DATA SETTING
     * Add EMV terminal data objects (TLV) to the reader.
     *
     * @param byTerminalData    terminal data, 1 to 2032 bytes
     * @param response          receives the response data and the status code
     * @return int              Returns status code
     * <ul>
     * <li>20: device not supported</li>
     * <li>1: device disconnected</li>
     * <li>21: no response data from device</li>
     * <li>27392: invalid input</li>
     * <li>29696: reader not ready</li>
     * </ul>
     */

    public int emv_setTerminalData(byte[] byTerminalData, ResDataStruct response) {
		if (response == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			response.statusCode = 29696;
			return 29696;
		}
        // && binds tighter than ||, so this allows EMV-capable readers other than UniPay and
        // UniPay USB. It also allows Kiosk III, PIP and Vendi whatever supportsEmv says.
        if (!(supportsEmv() && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))) {
            response.statusCode = 20;
            return 20;
        }

        if(!device_isConnected()){
            response.statusCode = 1;
            return 1;
        }

        int status = 0;
        int dataLen = (byTerminalData == null) ? 0 : byTerminalData.length;
        if ((dataLen <= 0) || (dataLen > 2032)) {
            response.statusCode = 27392;
            return 27392;
        }

        TaskManager.TaskStartRet taskRet;
        int cycles = 0;

        byte sw1 = 0;
        byte sw2 = 0x09;

        byte[] byDataEvt;

        Map tlvTagMapMap;

        // first byte: number of TLV tags, second byte: 0, then the TLV data
        if ((tlvTagMapMap = Common.processTLV(byTerminalData)) != null) {
            Map tlvTagMap = (Map) tlvTagMapMap.get("tags");

            byDataEvt = new byte[byTerminalData.length + 2];
            // The tag count is cast to one byte, so 256 tags are written as 0 and 300 tags as 44.
            byDataEvt[0] = (byte) tlvTagMap.size();
            byDataEvt[1] = (byte) 0x00;
        } else {
            // When processTLV returns null, both prefix bytes stay 0 because Java zero-fills new
            // arrays. The data is still sent.
            byDataEvt = new byte[byTerminalData.length + 2];
        }
        // The payload is always the input length plus 2, so at most 2034 bytes.
        System.arraycopy(byTerminalData, 0, byDataEvt, 2, byTerminalData.length);

		isCommandRunning = true;
		IDT_Device.waitForIdle();
		// Only these readers use the retried 60 06 command. All others take the single-send path
		// below.
		if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
			deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
			deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
			deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
			deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
            do {

                String message = Common.getHexStringFromBytes(
                        Common.grsiP2Command(
                                (byte) 0x60,
                                (byte) 0x06,
                                byDataEvt));

                taskRet = sendCommand(message, 0, response);

                cycles++;

                if (taskRet == TaskManager.TaskStartRet.SUCCESS) {

                    if (response.resData == null) {
                        isCommandRunning = false;
                        response.statusCode = 21;
                        return 21;
                    }

                    if (response.resData.length == 1 && response.resData[0] == 0) {
                        isCommandRunning = false;
                        response.statusCode = 3;
                        return 3;
                    }

                    sw2 = 0x09;
                    if (response.resData.length > 11) {
                        sw2 = response.resData[11];
                        sw1= response.resData[10];
                        if ((sw1 == (byte) 0xEE) && (sw2 == (byte) 0xF0))
                        {
                            break;
                        }
                        else if(sw2 != 0) {
                            // any non-zero status is treated as a generic error
                            sw2 = 0x09;
                        }
                    }
                }

                // retry unless the expected command byte and a zero status were received
                if ( cycles < maxLoopNum  &&
                        (sw1!=0x60 ||sw2!=0) )
                {
                    try {Thread.sleep(100);} catch (InterruptedException e) {}
                }

            } while ( cycles < maxLoopNum  &&
                    (sw1!=0x60 ||sw2!=0x00));
        }else {
            // Single send with no retry. The count-prefixed payload built above is sent here too.
            // MiniSmart II and Augusta differ from other readers only in the third prefix byte (02
            // versus 82).
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                taskRet = sendCommand("72460203" + Common.bytesToHex(byDataEvt), 0, response);
            } else {
                taskRet = sendCommand("72468203" + Common.bytesToHex(byDataEvt), 0, response);
            }
        }

		status  = mapTaskResult(taskRet, response);
		
		isCommandRunning = false;
		response.statusCode = status;
        return status;
	}

    /**
     * Sets the terminal major configuration (1 to 23).
     */
    public int emv_setTerminalMajorConfiguration(int data) {
        // Returns codes only. The response object is local, so its data and statusCode never reach
        // the caller.
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if (!(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
            return 20;
        }

        if(!device_isConnected()){
            return 1;
        }

        // Accepts 1 to 23 inclusive. Zero, negatives and anything from 24 up return 27392.
        if (!(0 < data && data <= 23)) {
            return 27392;
        }

        int status;
        TaskManager.TaskStartRet taskRet;
        ResDataStruct response = new ResDataStruct();
        int cycles = 0;
        byte sw1 = 0;
        byte sw2 = 0x09;
        // The range check above guarantees the value fits in one unsigned byte.
        byte[] byDataEvt = { (byte) data };
        isCommandRunning = true;
        IDT_Device.waitForIdle();

        do {

            String message = Common.getHexStringFromBytes(
                    Common.grsiP2Command(
                            (byte) 0x60,
                            (byte) 0x16,
                            byDataEvt));

            taskRet = sendCommand(message, 0, response);

            cycles++;

            if (taskRet == TaskManager.TaskStartRet.SUCCESS) {

                if (response.resData == null) {
                    isCommandRunning = false;
                    response.statusCode = 21;
                    return 21;
                }

                if (response.resData.length == 1 && response.resData[0] == 0) {
                    isCommandRunning = false;
                    response.statusCode = 3;
                    return 3;
                }

                sw2 = 0x09;
                if (response.resData.length > 11) {
                    sw2 = response.resData[11];
                    sw1= response.resData[10];
                    if ((sw1 == (byte) 0xEE) && (sw2 == (byte) 0xF0))
                    {
                        break;
                    }
                    else if(sw2 != 0) {
                        // any non-zero status is treated as a generic error
                        sw2 = 0x09;
                    }
                }
            }

            // retry unless the expected command byte and a zero status were received
            if ( cycles < maxLoopNum  &&
                    (sw1!=0x60 ||sw2!=0) )
            {
                try {Thread.sleep(100);} catch (InterruptedException e) {}
            }

        } while ( cycles < maxLoopNum  &&
                (sw1!=0x60 ||sw2!=0x00));

        status  = mapTaskResult(taskRet, response);

        isCommandRunning = false;
        return status;
    }
	

	/**
	 * RETRIEVE CA PUBLIC KEY
	 * To retrieve contactless CA public keys
	 *
	 * @param data     key identification data, 5 to 16 bytes
	 * @param response receives the response data and the status code
	 * @return int Returns status code <br>
     * 21: device did not respond.  <br>
     * 1: reader disconnected. <br>
     * 20: API not supported by device. <br>
     * 27392: invalid input <br>
     * 29696: reader not ready
	 */
    public int ctls_retrieveCAPK(byte[] data, ResDataStruct response) {
		if (response == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			response.statusCode = 29696;
			return 29696;
		}
        if (!(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
            response.statusCode = 20;
            return 20;
		}

        if(!device_isConnected()){
            response.statusCode = 1;
            return 1;
        }

        // Accepts 5 to 16 bytes inclusive. A null array counts as 0 and is rejected.
        int dataLen = (data == null) ? 0 : data.length;
        if (dataLen < 5 || dataLen > 16) {
            response.statusCode = 27392;
            return 27392;
        }

        int result;
        TaskManager.TaskStartRet taskRet;
		int cycles = 0;
		byte sw1 = 0;
        byte sw2 = 0x09;

		// VP8800 readers take the data prefixed with 0x01
		byte[] migrateData;
        isCommandRunning = true;
        IDT_Device.waitForIdle();
        // Built for every reader, but only VP8800 and VP8800 BT send it. Other readers send the
        // data unchanged. For example, a 5-byte key id becomes 6 bytes starting with 01.
        migrateData = new byte [data.length+1];
        migrateData[0] = 0x01;
        System.arraycopy(data, 0, migrateData, 1, data.length);
		// Success needs sw1 = D0. The (byte) cast on D0 in the loop checks is required because
		// byte is signed. An uncast 0xD0 is the int 208, which no byte can ever equal.
		do {

			String message = Common.getHexStringFromBytes(
					Common.grsiP2Command(
							(byte) 0xD0,
							(byte) 0x01,
                            deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT ? migrateData : data));
			taskRet = sendCommand(message, 0, response);

			cycles++;

            if(taskRet == TaskManager.TaskStartRet.SUCCESS) {

                if (response.resData == null) {
                    isCommandRunning = false;
                    response.statusCode = 21;
                    return 21;
                }

                if (response.resData.length == 1 && response.resData[0] == 0) {
                    isCommandRunning = false;
                    response.statusCode = 3;
                    return 3;
                }

                sw2 = 0x09;
                if (response.resData.length > 11) {
                    sw2 = response.resData[11];
                    sw1 = response.resData[10];
                    if ((sw1 == (byte) 0xEE) && (sw2 == (byte) 0xF0)) {
                        break;
                    }
                    else if(sw2 != 0) {
                        // any non-zero status is treated as a generic error
                        sw2 = 0x09;
                    }
                }
            }
			

			// retry unless the expected command byte and a zero status were received
			if ( cycles < maxLoopNum  && (sw1!=(byte) 0xD0 ||sw2!=0) ){
				try {Thread.sleep(100);} catch (InterruptedException e) {}
			}
    		
        } while ( cycles < maxLoopNum  && (sw1!=(byte) 0xD0 ||sw2!=0x00));

		result  = mapTaskResult(taskRet, response);	

		// Runs on every outcome that reaches this point, including failed sends and exhausted
		// attempts.
		parseResponseData(response, 0);
				
		isCommandRunning = false;
		response.statusCode = result;
		return result;
	}

    /**
     * RETRIEVE CA PUBLIC KEY
     * To retrieve EMV CA public keys
     *
     * @param data     key identification data (total length must be 6)
     * @param response receives the response data and the status code
     * @return int Returns status code <br>
     *     21: device did not respond.  <br>
     *     1: reader disconnected. <br>
     *     20: API not supported by device. <br>
     *     27392: invalid input <br>
     *     29696: reader not ready
     */
    public int emv_retrieveCAPK(byte[] data, ResDataStruct response) {
		if (response == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			response.statusCode = 29696;
			return 29696;
		}
        // Unlike emv_setTerminalData, PIP readers pass here only if supportsEmv accepts them.
        // Kiosk III and Vendi pass regardless.
        if (!(((supportsEmv() && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
            response.statusCode = 20;
            return 20;
		}

        if(!device_isConnected()){
            response.statusCode = 1;
            return 1;
        }

        int dataLen = (data == null) ? 0 : data.length;
        // Exactly 6 bytes is required. Any other length, or null, returns 27392.
        if (dataLen != 6) {
            response.statusCode = 27392;
            return 27392;
        }

        int result;
        TaskManager.TaskStartRet taskRet;
		int cycles = 0;
		byte sw1 = 0;
        byte sw2 = 0x09;

        isCommandRunning = true;
        IDT_Device.waitForIdle();
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            // VP8800 and VP8800 BT use D0 21 with a 02-prefixed payload. The other listed readers
            // use 60 08 with the data as given.
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 &&
                    deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                do {

                    String message = Common.getHexStringFromBytes(
                            Common.grsiP2Command(
                                    (byte) 0x60,
                                    (byte) 0x08,
                                    data));
                    taskRet = sendCommand(message, 0, response);

                    cycles++;

                    if (taskRet == TaskManager.TaskStartRet.SUCCESS) {

                        if (response.resData == null) {
                            isCommandRunning = false;
                            response.statusCode = 21;
                            return 21;
                        }

                        if (response.resData.length == 1 && response.resData[0] == 0) {
                            isCommandRunning = false;
                            response.statusCode = 3;
                            return 3;
                        }

                        sw2 = 0x09;
                        if (response.resData.length > 11) {
                            sw2 = response.resData[11];
                            sw1 = response.resData[10];
                            if ((sw1 == (byte) 0xEE) && (sw2 == (byte) 0xF0)) {
                                break;
                            } else if (sw2 != 0) {
                                // any non-zero status is treated as a generic error
                                sw2 = 0x09;
                            }
                        }
                    }


                    // retry unless the expected command byte and a zero status were received
                    if (cycles < maxLoopNum && (sw1 != 0x60 || sw2 != 0)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                } while (cycles < maxLoopNum && (sw1 != 0x60 || sw2 != 0x00));
            } else {
                // VP8800 readers take the data prefixed with 0x02
                byte[] migrateData = new byte[data.length + 1];
                migrateData[0] = 0x02;
                System.arraycopy(data, 0, migrateData, 1, data.length);
                // This loop has no pause between attempts, so when maxLoopNum is above 1 the
                // retries go out back to back.
                do {

                    String message = Common.getHexStringFromBytes(
                            Common.grsiP2Command(
                                    (byte) 0xD0,
                                    (byte) 0x21,
                                    migrateData));
                    taskRet = sendCommand(message, 0, response);

                    cycles++;

                    if (taskRet == TaskManager.TaskStartRet.SUCCESS) {

                        if (response.resData == null) {
                            isCommandRunning = false;
                            response.statusCode = 21;
                            return 21;
                        }

                        if (response.resData.length == 1 && response.resData[0] == 0) {
                            isCommandRunning = false;
                            response.statusCode = 3;
                            return 3;
                        }

                        sw2 = 0x09;
                        if (response.resData.length > 11) {
                            sw2 = response.resData[11];
                            sw1 = response.resData[10];
                            if ((sw1 == (byte) 0xEE) && (sw2 == (byte) 0xF0)) {
                                break;
                            } else if (sw2 != 0) {
                                // any non-zero status is treated as a generic error
                                sw2 = 0x09;
                            }
                        }
                    }
                } while (cycles < maxLoopNum && (sw1 != (byte) 0xD0 || sw2 != 0x00));
            }

                // Reached after either loop, whether it ended on success, on EE F0, or on running
                // out of attempts. Response parsing runs in every case.
                result = mapTaskResult(taskRet, response);

                parseResponseData(response, 0);
        } else {
                // Single send with no retry and no prefix on the data. MiniSmart II and Augusta
                // differ from other readers only in the third prefix byte (04 versus 84).
                if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
                    taskRet = sendCommand("72460401" + Common.bytesToHex(data), 0, response);
                } else {
                    taskRet = sendCommand("72468401" + Common.bytesToHex(data), 0, response);
                }
                result = mapTaskResult(taskRet, response);
                parseResponseData(response, 0);
            }
    				
        isCommandRunning = false;
		response.statusCode = result;
		return result;
	}
}
