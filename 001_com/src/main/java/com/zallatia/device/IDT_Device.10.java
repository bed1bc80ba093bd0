package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

public class IDT_Device {
	private final TaskManager taskManager;
	/**
	 * Shared by every instance and by every retry loop in this class. Each loop sends at most this
	 * many times, except icc_getATR, which always allows 3 sends.
	 */
	public static int maxLoopNum = 1;
	/**
	 * This flag and readyForCardSwipe are both static. When either is false, the command methods
	 * return 29696 before touching the device.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isPassthroughModeOn = false;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	private final CommManagerAudio audioCommManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerPIN pinListener;
	private OnReceiverListenerLCD lcdListener;

	private Map<String,byte[]> dataByKey = null;
	/**
	 * Static, so one device type picks the command format for all instances.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	private boolean isTimeoutPending = false;
	private static boolean blockedApplicationFound;

	public int device_rrcDisconnect()
	{
		if(!(readyForNextCommand && readyForCardSwipe))
			return 29696;

        // Only NEO2 USB and Bluetooth readers take this command; every other type gets 20.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            if (!device_isConnected()) {
                return 1;
            } else {
                isCommandRunning = true;
                waitForIdle();
                int loopCount = 0;
                TaskManager.TaskStartRet taskStartResult;
                ResDataStruct resDataStruct = new ResDataStruct();
                byte tagVal = 0;
                // lenVal starts at 9, though any non-zero value works. This keeps the loop exit
                // test from passing before a real reply has set both bytes. That test wants byte
                // 11 to be 0 and the tag to be 100, which is the 0x64 command byte.
                byte lenVal = 9; // Wrong number to start
                do {
                    byte[] buildCmds = Common.grsiP2Command((byte) 0x64,(byte) 0x21, new byte[]{});
                    String msg = Common.getHexStringFromBytes(buildCmds);
                    taskStartResult = sendCommand(msg, 0, resDataStruct);
                    loopCount++;
                    if (taskStartResult == TaskManager.TaskStartRet.SUCCESS) {
                        if (resDataStruct.resData == null) {
                            isCommandRunning = false;
                            resDataStruct.statusCode = 21;
                            return resDataStruct.statusCode;
                        } else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) {
                            isCommandRunning = false;
                            resDataStruct.statusCode = 3;
                            return resDataStruct.statusCode;
                        }

                        lenVal = 9; // Wrong number to start
                        int responseLength = resDataStruct.resData.length;
                        // A reply carries its tag at index 10 and its status byte at index 11, so
                        // it needs at least 12 bytes. Tag 0xEE with 0xF0 ends the loop at once.
                        // (byte) 0xF0 is -16, which is why the casts are there.
                        if (responseLength > 11) {
                            lenVal = resDataStruct.resData[11];
                            tagVal = resDataStruct.resData[10];
                            if (tagVal == (byte) 0xEE && lenVal == (byte) 0xF0) {
                                break;
                            } else if (lenVal != 0) {
                                // Any other non-zero byte 11 is forced back to 9. The reply then
                                // counts as not good, and the command is sent again if maxLoopNum
                                // allows it.
                                lenVal = 9; // Wrong number to start
                            }
                        }
                    }
                    if (loopCount >= maxLoopNum) {
                        break;
                    }
                    // With the default maxLoopNum of 1, the break above fires after the first
                    // send. This sleep only runs when maxLoopNum has been raised.
                    if (lenVal != 0 || tagVal != 100) { // no good response: sleep a bit then loop again
                        try {
                            Thread.sleep(100);    // Sleep for 100 msecs
                        } catch (InterruptedException e) {
                        }
                    }
                } while (!(lenVal == 0 && tagVal == 100));

                int statusCode = mapResponseCode(taskStartResult, resDataStruct);
                // Runs whatever the mapped status is, including after a failed loop.
                parseResponseData(resDataStruct, 0);
                isCommandRunning = false;
                resDataStruct.statusCode = statusCode;
                return statusCode;
            }
        } else{
            return 20;
        }
	}

	public void setfoundBlockedApplication(boolean blkapp){
		blockedApplicationFound = blkapp;
	}

	public boolean foundBlockedApplication(){
		return blockedApplicationFound;
	}

	public int icc_getICCReaderStatus(ICCReaderStatusStruct iccReaderStatus)
	{
		int statusCode;
		String cmdICCReaderStatus ="";
		if(iccReaderStatus == null) {
			return 27392;
		}
		if(!(readyForNextCommand && readyForCardSwipe))
			return 29696;

		if ((supportsEmv()
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)))
		{
			if(!device_isConnected()) {
				return 1;
			} else {
				byte tagVal = 0;
				byte lenVal = 9; // Wrong number to start
				byte pcscStat = 0;
				ResDataStruct resDataStruct = new ResDataStruct();
				isCommandRunning = true;
				waitForIdle();
				if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                        || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                        || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                        || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                        || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
					int loopCount = 0;
					TaskManager.TaskStartRet taskStartResult;
					do {
						cmdICCReaderStatus = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x14, new byte[]{0x20}));
						taskStartResult = sendCommand(cmdICCReaderStatus, 0, resDataStruct);
						loopCount++;
						if (taskStartResult == TaskManager.TaskStartRet.SUCCESS) {
							if (resDataStruct.resData == null) {
								isCommandRunning = false;
								return 21;
							} else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) {
								isCommandRunning = false;
								return 3;
							}

							lenVal = 9; // Wrong number to start
							int responseLength = resDataStruct.resData.length;
							// This reply must also carry byte 13, the PCSC status, so it needs at
							// least 14 bytes. A shorter reply leaves lenVal at 9 and keeps
							// pcscStat from the previous pass.
							if (responseLength > 13) {
								lenVal = resDataStruct.resData[11];
								tagVal = resDataStruct.resData[10];
								pcscStat = resDataStruct.resData[13];
								if (tagVal == (byte) 0xEE && lenVal == (byte) 0xF0) break;
							}
						}
						// This sleep runs before the loop test, so it also happens on the last
						// try. When the loop goes round again, a zero PCSC status makes the wait
						// about 300 ms, because the 100 ms sleep below is added.
						if (pcscStat == 0) {
							try {
								Thread.sleep(200);
							} // at least 200 if there was an error -- PCSC result == 0 -- so wait a bit longer before we try again
							catch (InterruptedException e) {
							}
						}
						// Mirrors the while condition. It skips the 100 ms sleep on the last try,
						// or once a reply has tag 0x60, byte 11 zero and a non-zero PCSC status.
						if (!(loopCount < maxLoopNum && !(lenVal == 0 && tagVal == 0x60 && pcscStat != 0))) {
							break;
						}
						// no good response: sleep a bit then loop again
						try {
							Thread.sleep(100);    // Sleep for 100 msecs
						} catch (InterruptedException e) {
						}
					} while (loopCount < maxLoopNum && !(lenVal == 0 && tagVal == 0x60 && pcscStat != 0));    // Loop if it didn't get through, and quit when reached threshold

					statusCode = mapResponseCode(taskStartResult, resDataStruct);
					if (statusCode == 0) {
						// The card status is byte 14, so 15 bytes are needed. Bit 0 is ICC power
						// and bit 1 is card seated: 0x03 sets both, 0x02 sets only cardSeated. Any
						// other layout with status 0 is reported as 9.
						if ((resDataStruct.resData.length > 14)
                                && (resDataStruct.resData[10] == 0x60)
								&& (resDataStruct.resData[11] == 0x00)
                                && (resDataStruct.resData[13] == 0x01)) {
							byte cardStatus = resDataStruct.resData[14];
							if ((cardStatus & 0x01) == 0x01)
								iccReaderStatus.iccPower = true;
							else
								iccReaderStatus.iccPower = false;

							if ((cardStatus & 0x02) == 0x02)
								iccReaderStatus.cardSeated = true;
							else
								iccReaderStatus.cardSeated = false;
						} else {
							// Every early return clears isCommandRunning itself, because the
							// shared reset below is skipped.
							isCommandRunning = false;
							return 9;
						}
					}
				} else {
						String cmd = "724624";
						statusCode = mapResponseCode(sendCommand(cmd, 0, resDataStruct), resDataStruct);
						if (statusCode == 0) {
							byte[] realData = resDataStruct.resData;
                            if(resDataStruct.resData.length > 7) {
                                // Drops 4 leading and 3 trailing bytes. A 12-byte reply gives 5
                                // bytes, copied from indices 4 to 8. A reply of 7 bytes or fewer
                                // leaves iccReaderStatus.resData unchanged.
                                iccReaderStatus.resData = new byte[realData.length-7];
                                System.arraycopy(resDataStruct.resData, 4, iccReaderStatus.resData, 0, resDataStruct.resData.length-7);
                            }

							// Byte 4 is the card status: bit 0 is ICC power, bit 1 is card seated.
							if ((realData[4] & 1) == 1) {
								iccReaderStatus.iccPower = true;
							} else {
								iccReaderStatus.iccPower = false;
							}
							if ((realData[4] & 2) == 2) {
								iccReaderStatus.cardSeated = true;
							} else {
								iccReaderStatus.cardSeated = false;
							}
						}
				}
				isCommandRunning = false;
			}
		}else
			return 20;
		return statusCode;
	}

	public int icc_getICCReaderStatus_LEDControl(ICCReaderStatusStruct iccReaderStatus, Common.EMV_TRANSACTION_STAGE stage)
	{
		int statusCode;
		if(!supportsEmv())
			return 20;
		if(!device_isConnected()) {
			return 1;
		} else {
				isCommandRunning = true;
				waitForIdle();
				String cmd = "724624";
				ResDataStruct resDataStruct = new ResDataStruct();
				statusCode = mapResponseCode(sendCommand(cmd, 0, resDataStruct), resDataStruct);
				if (statusCode == 0) {
					byte[] realData = resDataStruct.resData;
					// Same framing as the reader status reply: 4 leading and 3 trailing bytes are
					// dropped, and byte 4 holds the power and seated bits.
					if(resDataStruct.resData.length > 7) {
						iccReaderStatus.resData = new byte[realData.length-7];
						System.arraycopy(resDataStruct.resData, 4, iccReaderStatus.resData, 0, resDataStruct.resData.length-7);
					}

					if ((realData[4] & 1) == 1) {
						iccReaderStatus.iccPower = true;
					} else {
						iccReaderStatus.iccPower = false;
					}
					if ((realData[4] & 2) == 2) {
						iccReaderStatus.cardSeated = true;
					} else {
						iccReaderStatus.cardSeated = false;
					}
				}
		}
		return statusCode;
	}

	public int icc_powerOnICC(PowerOnStructure struResData, ResDataStruct resDataStruct )
	{
		// Clears the static flag before each power-on, so a value from an earlier call does not
		// carry over.
		blockedApplicationFound = false;
		return icc_powerOnICC(resDataStruct);
	}

	/**
	 * Enables the ICC contact
	 * The ICC Contact will power-on after this command
	 * @param resDataStruct The response data - refer to {@link ResDataStruct ResDataStruct} for details
	 * @return response code
	 */
	public int icc_powerOnICC(ResDataStruct resDataStruct)
	{
		int statusCode;
		// With no struct to write into, 27392 is only returned. Each later early return also
		// stores its code in resDataStruct.statusCode.
		if(resDataStruct == null) {
			statusCode = 27392;
			return statusCode;
		}
		if(!(readyForNextCommand && readyForCardSwipe)) {
			statusCode = 29696;
			resDataStruct.statusCode = statusCode;
			return statusCode;
		}

		if(!supportsEmv()) {
			statusCode = 20;
			resDataStruct.statusCode = statusCode;
			return statusCode;
		}

		if(!device_isConnected()) {
			statusCode = 1;
			resDataStruct.statusCode = statusCode;
			return statusCode;
		} else {
            // Replies go into a private struct. The caller's resDataStruct.resData is only
            // replaced, with a copy, on status 0 with a non-empty reply.
            ResDataStruct resDataStruct1 = new ResDataStruct();
			isCommandRunning = true;
			waitForIdle();
			int loopCount = 0;
			TaskManager.TaskStartRet taskStartResult;
			byte tagVal = 0;
			byte lenVal = 0;
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                do {
                    byte[] bytes = Common.grsiP2Command((byte) 0x2c, (byte) 0x12, new byte[]{0x20});
                    String msg = Common.getHexStringFromBytes(bytes);

					taskStartResult = sendCommand(msg, 0, resDataStruct1);
					loopCount++;
                    int responseLength = resDataStruct1.resData == null ? 0 : resDataStruct1.resData.length;
                    if (responseLength > 11) {
						lenVal = resDataStruct1.resData[11];
						tagVal = resDataStruct1.resData[10];
						if (tagVal == (byte) 0xEE && lenVal == (byte) 0xF0) break;
						// Zeroing the tag makes a reply with a non-zero byte 11 fail the loop
						// test, even if its tag was 0x2c.
						if (lenVal != 0) // not a good reply: keep looping
							tagVal = 0;
					}
					if (loopCount >= maxLoopNum) {
						break;
					}
					if (lenVal != 0 || tagVal != 0x2c) { // no good response: sleep a bit then loop again
						try {
							Thread.sleep(100);    // Sleep for 100 msecs
						} catch (InterruptedException e) {
						}
					}
				} while (!(lenVal == 0 && tagVal == 0x2c));

				statusCode = mapResponseCode(taskStartResult, resDataStruct1);
				if ((statusCode == 0) && (resDataStruct1.resData != null && resDataStruct1.resData.length > 0)) {
					resDataStruct.resData = new byte[resDataStruct1.resData.length];
					System.arraycopy(resDataStruct1.resData, 0, resDataStruct.resData, 0, resDataStruct1.resData.length);
				}
			} else {
                // Sent at most once per instance, because isTimeoutPending is never cleared here.
                // The result of this command is not checked.
                if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
                        && !isTimeoutPending){
					String defCmd = "72530105011E";
					sendCommand(defCmd, 0, resDataStruct1);
                    isTimeoutPending = true;
                }

				statusCode = mapResponseCode(sendCommand("72466e", 0, resDataStruct1), resDataStruct1);
				if (statusCode == 0) {
					byte[] realData = resDataStruct1.resData;
					int respLen = resDataStruct1.resData.length;
					// Drops 4 leading and 3 trailing bytes. With respLen 20 this gives 13 bytes,
					// taken from indices 4 to 16.
					resDataStruct.resData = new byte[respLen - 7];
					for (int i = 4; i < respLen -3 ; i++)
						resDataStruct.resData[i-4] = realData[i];
				}
			}
			resDataStruct.statusCode = statusCode;
			isCommandRunning = false;
		}
		return statusCode;
	}

	/**
	 * Get the ATR
	 * @return response code
	 */
	public int icc_getATR()
	{
        if (!device_isConnected()) {
            return 1;
        } else {
            ResDataStruct resDataStruct = new ResDataStruct();
            //Deal with response data
            byte tagVal = 0;
            byte lenVal = 9; // Wrong number to start
            TaskManager.TaskStartRet taskStartResult = null;
            isCommandRunning = true;
            waitForIdle();
            // Unlike the other retry loops, this one ignores maxLoopNum, always allows 3 sends and
            // does not sleep between them.
            for (int i = 0; i < 3; i++) {
                String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2c, (byte) 0x12, new byte[]{0x20}));
                taskStartResult = sendCommand(cmd, 0, resDataStruct);
                int responseLength = resDataStruct.resData == null ? 0 : resDataStruct.resData.length;
                if(responseLength > 11){
                    lenVal = resDataStruct.resData[11];
                    tagVal = resDataStruct.resData[10];
                    if (tagVal == (byte) 0xEE && lenVal == (byte) 0xF0)
                        break;
                    if (lenVal != 0) // not a good reply: keep looping
                        tagVal = 0;
                }
                if (lenVal == 0 && tagVal == 0x2c) // good response: stop trying
                    break;
            }
            isCommandRunning = false;
            // The reply lives in a local struct, so callers get only the mapped status code.
            return mapResponseCode(taskStartResult, resDataStruct);
        }
    }

	public int icc_powerOffICC() {
		// A throwaway struct lets the overload's null check pass; the reply is discarded.
		ResDataStruct struct = new ResDataStruct();
		return icc_powerOffICC(struct);
	}

	/**
	 * Disables the ICC contact
	 * The ICC Contact will power-off after this command
	 * @return response code
	 */
	public int icc_powerOffICC(ResDataStruct resData)
	{
		String cmdPowerOffICC="";
		int statusCode;
		if(resData == null) {
			return 27392;
		}
		if(!(readyForNextCommand && readyForCardSwipe)){
			resData.statusCode = 29696;
			return 29696;
		}

		if(!supportsEmv()) {
			resData.statusCode = 20;
			return 20;
		}

		if(!device_isConnected()) {
			resData.statusCode = 1;
			return 1;
		} else {
					isCommandRunning = true;
					waitForIdle();
					TaskManager.TaskStartRet taskStartResult;
					//Deal with response data
					byte tagVal = 0;
					byte lenVal = 0;
				    if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                        int loopCount = 0;
                        do {
                            cmdPowerOffICC = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2c, (byte) 0x18, new byte[]{0x20}));
                            taskStartResult = sendCommand(cmdPowerOffICC, 0, resData);
                            loopCount++;
                            // Reset on every pass, so a reply of 11 bytes or fewer counts as not
                            // good instead of reusing the previous reply's bytes.
                            lenVal = 9; // Wrong number to start
                            int responseLength = resData.resData == null ? 0 : resData.resData.length;
                            if (responseLength > 11) {
                                tagVal = resData.resData[10];
                                lenVal = resData.resData[11];
                                if (tagVal == (byte) 0xEE && lenVal == (byte) 0xF0)
                                    break;
                            }
                            if (loopCount >= maxLoopNum) {
                                break;
                            }
                            if (lenVal != 0 || tagVal != 0x2c) { // no good response: sleep a bit then loop again
                                try {
                                    Thread.sleep(100);    // Sleep for 100 msecs
                                } catch (InterruptedException e) {
                                }
                            }
                        } while (!(lenVal == 0 && tagVal == 0x2c));
                    } else {
                        String cmd = "72464d";
                        taskStartResult = sendCommand(cmd, 0, resData);
                    }

					isCommandRunning = false;
					statusCode = mapResponseCode(taskStartResult, resData);
					resData.statusCode = statusCode;
                    return statusCode;
			    }
	}

	private int iccPowerOffRetry()
	{
		int statusCode;
		String cmdPowerOffICC="";
		if(!(readyForNextCommand && readyForCardSwipe)) {
			statusCode = 29696;
			return statusCode;
		}
		if(!supportsEmv())
			return 20;
		if(!device_isConnected())
			return 1;
		else {
					// Unlike the public power-off, this does not set or clear isCommandRunning.
					ResDataStruct resData = new ResDataStruct();
					waitForIdle();
					TaskManager.TaskStartRet taskStartResult;
					//Deal with response data
					byte tagVal = 0;
					byte lenVal = 0;
				    if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
					int loopCount = 0;
					do {
						cmdPowerOffICC = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2c,(byte) 0x18, new byte[]{0x20}));
						taskStartResult = sendCommand(cmdPowerOffICC, 0, resData);
						loopCount++;
						lenVal = 9; // Wrong number to start
						int responseLength = resData.resData == null ? 0: resData.resData.length;
						if(responseLength > 11){
							tagVal = resData.resData[10];
							lenVal = resData.resData[11];
							if (tagVal == (byte) 0xEE && lenVal == (byte) 0xF0) break;
						}
						if (loopCount >= maxLoopNum) {
							break;
						}
						if (lenVal != 0 || tagVal != 0x2c) { // no good response: sleep a bit then loop again
							try {
								Thread.sleep(100);    // Sleep for 100 msecs
							} catch (InterruptedException e) {
							}
						}
					} while (!(lenVal == 0 && tagVal == 0x2c));
					// leave passthrough mode unless the reader answered with the 0xEE/0xF0 status
					if (!(tagVal == (byte) 0xEE && lenVal == (byte) 0xF0)) {
						icc_passthroughOffICCforAPDU();
					}
				     } else {
						String cmd = "72464d";
						taskStartResult = sendCommand(cmd, 0, resData);
					}

					statusCode = mapResponseCode(taskStartResult, resData);
					return statusCode;
			    }
	}

	/**
	 * Enter the passthrough mode
	 * @return response code
	 */
	public int icc_passthroughOnICC() {
		int statusCode;
		if(!(readyForNextCommand && readyForCardSwipe))
			return 29696;
		
		// This device list differs from the EMV checks elsewhere. It adds KIOSK_III, PIP_READER,
		// VENDI and VP2000, and it does not call supportsEmv().
		if((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
                && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
			return 20;
		}
		if(!device_isConnected()) {
			return 1;
		} else {
					isCommandRunning = true;
					waitForIdle();
					int loopCount = 0;
					ResDataStruct resDataStruct = new ResDataStruct();
					TaskManager.TaskStartRet taskStartResult;
					byte tagVal = 0;
					byte lenVal = 9; // Wrong number to start
					String cmdPassthroughOnICC;
					do {
						// The same 0x2c command byte as power-on and power-off, so a good reply is
						// again tag 0x2c with byte 11 zero.
						cmdPassthroughOnICC = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2c, (byte)0x01, new byte[]{0x01}));
						taskStartResult = sendCommand(cmdPassthroughOnICC, 0, resDataStruct);
						loopCount++;
						int responseLength = resDataStruct.resData == null? 0 : resDataStruct.resData.length;
						if(responseLength > 11){
							tagVal = resDataStruct.resData[10];
							lenVal = resDataStruct.resData[11];
							if (tagVal == (byte) 0xEE && lenVal == (byte) 0xF0) break;
						}
						if (loopCount >= maxLoopNum) {
							break;
						}
						if (lenVal != 0 || tagVal != 0x2c) { // no good response: sleep a bit then loop again
							try {
								Thread.sleep(100);    // Sleep for 100 msecs
							} catch (InterruptedException e) {
							}
						}
					} while (!(lenVal == 0 && tagVal == 0x2c));
					isCommandRunning = false;
					statusCode = mapResponseCode(taskStartResult, resDataStruct);
					if(statusCode == 0) {
						// The static passthrough flag is only set on status 0. A failed attempt
						// leaves its previous value.
						isPassthroughModeOn = true;
					}
					return statusCode;
		}
	}
}
