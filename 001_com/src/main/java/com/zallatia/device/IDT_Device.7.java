package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Arrays;

/**
 * Commands are gated by the static flags below, so they are shared by every instance. Most
 * commands return 29696 without touching the device unless both readyForNextCommand and
 * readyForCardSwipe are true.
 */
public class IDT_Device {
    private final CommManagerAudio audioCommManager;
    private OnReceiverListenerLCD lcdListener;

    /**
     * Number of send attempts in the retry loops. With the default of 1, each command is sent
     * once.
     */
    public static int maxLoopNum = 1;
    public static boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private final TaskManager taskManager;
    private IDTechBluetooth bluetooth = null;
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Control LED or Beep: only support VP8800
     *
     * @param type byte indicator selector, 0 to 3
     * @param on   boolean whether the indicator is switched on
     * @return int status code, 0 on success
     */
    public int device_controlIndicator(byte type, boolean on) {
        int ret = 0;
        byte ack = 9;
        byte code = 0;
        ResDataStruct resDataStruct = new ResDataStruct();

        // Busy gate: if either flag is false, the method falls through to return 29696 without
        // checking type or connection.
        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected()) {
                return 1;
            }

            // Only the two VP8800 variants accept this command. Every other type gets 20.
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                return 20;
            }

            if (!device_isConnected()) {
                ret = 1;

                return ret;
            }

            // The selector must be 0 to 3. Anything else returns 27392 before isCommandRunning is
            // set.
            if (type != 0x00 && type != 0x01 && type != 0x02 && type != 0x03) {
                return 27392;
            }

            int i = 0;
            // Payload is two bytes, [type, 1 or 0]. For example, type 2 switched on gives {0x02,
            // 0x01}.
            byte[] mBuffer = new byte[2];
            mBuffer[0] = type;
            mBuffer[1] = (byte) (on ? 0x01 : 0x00);

            // From here on, every return path clears isCommandRunning again.
            isCommandRunning = true;

            TaskManager.TaskStartRet startTask = null;
            // Repeats up to maxLoopNum times with no pause. It stops early when the status byte is
            // 0 and the code byte is 0x2C, or on the 0xEE/0xF0 pair below.
            do {
                byte[] cmdData = null;
                // Selector 1 carries on/off in P2 with an empty payload. The other selectors use
                // P2 0xFF and the two-byte payload.
                if (type == 0x01) {
                    // P2 = 0xFB switches on and 0xFA switches off
                    cmdData = Common.grsiP2Command((byte) 0xF0, (on ? (byte) 0xFB : (byte) 0xFA), new byte[0]);
                    startTask = sendCommand(Common.getHexStringFromBytes(cmdData), 0, resDataStruct);
                } else {
                    cmdData = Common.grsiP2Command((byte) 0xF0, (byte) 0xFF, mBuffer);
                    startTask = sendCommand(Common.getHexStringFromBytes(cmdData), 0, resDataStruct);
                }
                i++;
                if (startTask == TaskManager.TaskStartRet.SUCCESS) {
                    // A successful send with no response data is reported as 21.
                    if (resDataStruct.resData == null) {
                        resDataStruct.statusCode = (21);
                        isCommandRunning = false;

                        return 21;
                    } else {
                        // A response that is exactly one zero byte is reported as 3.
                        if ((resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0)) {
                            resDataStruct.statusCode = (3);
                            isCommandRunning = false;

                            return 3;
                        } else {
                            ack = 9;
                            int bufferDataLength = resDataStruct.resData.length;
                            // Bytes 10 and 11 are read only when the response has at least 12
                            // bytes. Otherwise ack stays 9 and another attempt follows.
                            if (bufferDataLength > 11) {
                                ack = resDataStruct.resData[11];
                                code = resDataStruct.resData[10];
                                // Code 0xEE with status 0xF0 ends the loop at once. The result is
                                // then mapped from that response.
                                if (code == (byte) 0xEE && ack == (byte) 0xF0) {
                                    break;
                                } else if (ack != (byte) 0x00) {
                                    resDataStruct.statusCode = (9);
                                    ack = 9;
                                }
                            }
                        }
                    }
                }
            } while (i < maxLoopNum && (ack != 0x00 || code != 0x2C));

            // The result comes from the last attempt's startTask and response only.
            ret = mapResponseCode(startTask, resDataStruct);
            isCommandRunning = false;
            return ret;
        }
        return 29696;
    }

    /**
     * Get device serialNumber.
     *
     * @param serialNumber StringBuilder: major element is serialNumber
     * @return int status code, 0 on success
     */
    public int config_getSerialNumber(StringBuilder serialNumber) {
        int ret = -1;
        byte[] cmdData = null;
        ResDataStruct resDataStruct = new ResDataStruct();
        String statusString = "";
        byte tag = 0x00;
        if (readyForNextCommand && readyForCardSwipe) {
            int i = 0;
            if (!device_isConnected()) {
                ret = 1;
                return ret;
            }
            // The null check runs after the connection check, so a disconnected device returns 1
            // even for a null builder.
            if (serialNumber == null) {
                ret = 27392;
                return ret;
            }
            isCommandRunning = true;

            // Waits for the link to go idle before the first send.
            waitForIdle();
            TaskManager.TaskStartRet startTask = null;
            // These four types send a fixed command. Their response is parsed after the if-chain.
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {

                startTask = sendCommand("02524E031D", 0, resDataStruct);

            } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {

                // SecureMAG sends the same command with 7 as the second sendCommand argument. It
                // appends the whole response and returns here, skipping the shared parsing.
                startTask = sendCommand("02524E031D", 7, resDataStruct);

                if ((ret = mapResponseCode(startTask, resDataStruct)) == 0) {
                    // new String(byte[]) decodes with the platform default charset.
                    statusString = new String(resDataStruct.resData);
                    serialNumber.append(statusString);
                    statusString = "";
                }
                isCommandRunning = false;

                return ret;

            } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {

                if (!device_isConnected()) {
                    ret = 1;

                    return ret;
                }

                byte[] mBuffer = new byte[0];
                int ack = 0x09;

                // Retries up to maxLoopNum times, pausing 100 ms between attempts. Success is
                // status 0 with tag 0x12, the echoed command code, which also ends the loop.
                do {
                    // Retrieves device serial number
                    byte cmdCode = (byte) 0x12;

                    cmdData = Common.grsiP2Command(cmdCode, (byte) 0x01, mBuffer);

                    startTask = sendCommand(Common.getHexStringFromBytes(cmdData), 0, resDataStruct);

                    i++;

                    if (startTask == TaskManager.TaskStartRet.SUCCESS) {

                        if (resDataStruct.resData == null) {
                            ret = (21);
                            isCommandRunning = false;

                            return ret;
                        } else {
                            if ((resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0)) {
                                ret = (3);
                                isCommandRunning = false;

                                return ret;
                            } else {
                                ack = 0x09;
                                int bufferDataLength = resDataStruct.resData.length;
                                byte[] buffer = resDataStruct.resData;
                                if (bufferDataLength > 11) {

                                    ack = resDataStruct.resData[11];
                                    tag = resDataStruct.resData[10];

                                    // Status 11 is replaced by 25088. That value is nonzero, so
                                    // the loop retries.
                                    if (ack == 11) {
                                        ack = 25088;
                                    } else if (ack == 0x00 && tag == (byte) 0x12) {

                                        statusString = new String();
                                        // The serial is the 10 bytes at indices 14 to 23. If the
                                        // response is shorter than 24 bytes, copyOfRange pads the
                                        // end with zeros.
                                        byte[] deviceSNArray = Arrays.copyOfRange(buffer, 14, 24);
                                        statusString = Common.byteToString(deviceSNArray);
                                        serialNumber.append(statusString);
                                    } else if (tag == (byte) 0xEE && ack == (byte) 0xF0) {

                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Sleeps only when another attempt will follow, so the last attempt returns
                    // without delay.
                    if (i < maxLoopNum && (ack != 0x00 || tag != (byte) 0x12)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {

                        }
                    }

                }

                while (i < maxLoopNum && (ack != 0x00 || tag != (byte) 0x12));

                isCommandRunning = false;

                // ret reflects only the final attempt.
                ret = mapResponseCode(startTask, resDataStruct);

                return ret;
            } else {
                // All other device types use this command and the shared parsing below.
                startTask = sendCommand("784602", 0, resDataStruct);
            }

            if ((ret = mapResponseCode(startTask, resDataStruct)) == 0) {
                statusString = new String();
                int dataLength = resDataStruct.resData.length;
                byte[] buffer = resDataStruct.resData;

                //if deviceType == deviceType_unimag => serialNumberIndex=2 serialNumberLength= dataLength-2
                int serialNumberIndex = 2, serialNumberLength = dataLength - 2;
                // The second value is an exclusive end index for copyOfRange, not a count. For
                // example, with 12 bytes UniMAG takes indices 2 to 9, and BTMAG takes 5 to 9. Any
                // other type takes 4 to 8.
                if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                    serialNumberIndex = 5;
                    serialNumberLength = dataLength - 2;
                } else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
                    serialNumberIndex = 4;
                    serialNumberLength = dataLength - 3;
                }

                statusString = Common.byteToString(Arrays.copyOfRange(buffer,
                        serialNumberIndex, serialNumberLength));
                serialNumber.append(statusString);
                statusString = "";
            }
            isCommandRunning = false;

            return ret;
        } else {
            return 29696;
        }
    }

    /**
     * Get device modelName.
     *
     * @param modelName StringBuilder: major element is modelName
     * @return int status code, 0 on success
     */
    public int config_getModelNumber(StringBuilder modelName) {
        int ret = -1;

        String statusString;
        if (readyForNextCommand && readyForCardSwipe) {

            if (!device_isConnected()) {
                ret = 1;
                return ret;
            }

            if (modelName == null) {
                ret = 27392;
                return ret;
            }

            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {

                if (!device_isConnected()) {
                    ret = 1;

                    return ret;
                }

                isCommandRunning = true;
                waitForIdle();
                ResDataStruct resDataStruct = new ResDataStruct();
                TaskManager.TaskStartRet startTask = sendCommand("784620", 0, resDataStruct);

                if ((ret = mapResponseCode(startTask, resDataStruct)) == 0) {
                    statusString = new String();
                    int dataLength = resDataStruct.resData.length;
                    byte[] buffer = resDataStruct.resData;

                    // 4 is the start and dataLength - 3 the exclusive end. A 16-byte response
                    // yields the bytes at indices 4 to 12.
                    int modelNameIndex = 4, modelNameLength = dataLength - 3;
                    statusString = Common.byteToString(Arrays.copyOfRange(buffer,
                            modelNameIndex, modelNameLength));
                    modelName.append(statusString);
                    statusString = "";
                }
                isCommandRunning = false;
                return ret;
            } else {
                return 20;
            }
        } else {
            return 29696;
        }
    }

    /**
     * Get key serial number.
     *
     * @param resDataStruct receives the key serial number in resData
     * @return int status code, 0 on success
     */
    public int device_getKSN(ResDataStruct resDataStruct) {
        int ret = -1;

        // A null struct returns 27392 with nothing to record the status in.
        if (resDataStruct == null) {
            ret = 27392;
            return ret;
        }

        TaskManager.TaskStartRet startTask = null;

        if (readyForNextCommand && readyForCardSwipe) {

            if (!device_isConnected()) {
                ret = 1;
                resDataStruct.statusCode = (ret);
                return ret;
            }

            ResDataStruct resDataStructTmp = new ResDataStruct();

            // For these three types the index override below always applies. The slice is
            // therefore indices 2 to dataLength - 3.
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                isCommandRunning = true;
                waitForIdle();
                startTask = sendCommand("0252510302", 0, resDataStructTmp);

                if ((ret = mapResponseCode(startTask, resDataStructTmp)) == 0) {
                    int dataLength = resDataStructTmp.resData.length;
                    byte[] buffer = resDataStructTmp.resData;
                    // Here the second value is a count for arraycopy. For example, a 10-byte
                    // response under the override gives 6 bytes starting at index 2.
                    int keychainSerialIndex = 4, keychainSerialLength = dataLength - 7;

                    if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                        keychainSerialIndex = 2;
                        keychainSerialLength = dataLength - 4;
                    }

                    // resData is replaced by the extracted bytes only when the result is 0.
                    resDataStruct.resData = new byte[keychainSerialLength];

                    System.arraycopy(buffer, keychainSerialIndex, resDataStruct.resData, 0, keychainSerialLength);
                }

                isCommandRunning = false;

            } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                isCommandRunning = true;

                waitForIdle();
                // SecureMAG sends with 8 as the second argument and copies the whole response
                // unchanged.
                startTask = sendCommand("0252510302", 8, resDataStructTmp);

                if ((ret = mapResponseCode(startTask, resDataStructTmp)) == 0) {
                    // An empty or null response leaves the caller's resData as it was, while the
                    // result can still be 0.
                    if (resDataStructTmp.resData != null && resDataStructTmp.resData.length > 0) {
                        resDataStruct.resData = new byte[resDataStructTmp.resData.length];
                        System.arraycopy(resDataStructTmp.resData, 0, resDataStruct.resData, 0, resDataStructTmp.resData.length);
                    }
                }
                isCommandRunning = false;

            } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                // These families do not support this form and get 20 without any I/O.
                ret = 20;

                resDataStruct.statusCode = (ret);
            } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                ret = 20;

                resDataStruct.statusCode = (ret);

            } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                ret = 20;

                resDataStruct.statusCode = (ret);

            } else {
                isCommandRunning = true;
                waitForIdle();

                // The defaults apply to every type reaching this branch. A 20-byte response yields
                // 13 bytes starting at index 4.
                startTask = sendCommand("784651", 0, resDataStructTmp);

                if ((ret = mapResponseCode(startTask, resDataStructTmp)) == 0) {
                    int dataLength = resDataStructTmp.resData.length;
                    byte[] buffer = resDataStructTmp.resData;
                    int keychainSerialIndex = 4, keychainSerialLength = dataLength - 7;

                    if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                        keychainSerialIndex = 2;
                        keychainSerialLength = dataLength - 4;
                    }

                    resDataStruct.resData = new byte[keychainSerialLength];

                    System.arraycopy(buffer, keychainSerialIndex, resDataStruct.resData, 0, keychainSerialLength);

                }

                isCommandRunning = false;
            }

            // Overwrites statusCode with ret on every branch, including the unsupported ones.
            resDataStruct.statusCode = (ret);

            return ret;
        } else {
            resDataStruct.statusCode = (29696);
            return 29696;
        }
    }

    /**
     * Get device KeySerialNumber.
     *
     * @param p2Selector1   first selector byte of the command data
     * @param p2Selector2   two further selector bytes of the command data
     * @param resDataStruct receives the device KeySerialNumber in resData
     * @return int status code, 0 on success
     */
    public int device_getKSN(byte p2Selector1, byte[] p2Selector2, ResDataStruct resDataStruct) {
        int ret = -1;

        if (resDataStruct == null) {
            ret = 27392;

            return ret;
        }

        TaskManager.TaskStartRet startTask;

        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                ret = 20;

                resDataStruct.statusCode = (ret);
                return ret;
            }

            if (!device_isConnected()) {
                ret = 1;

                resDataStruct.statusCode = (ret);
                return ret;
            }

            // Exactly two bytes are required. The bad-argument result 27392 is returned without
            // setting statusCode.
            if (p2Selector2 == null || p2Selector2.length != 2) {
                ret = 27392;

                return ret;
            }

            byte cmdCode = (byte) 0x81;

            byte p2 = 0x0B;

            int i = 0;
            byte ack = 0X09, tag = 0x00;
            // Payload is three bytes, [p2Selector1, p2Selector2[0], p2Selector2[1]].
            byte[] mBuffer = new byte[2 + 1];
            mBuffer[0] = p2Selector1;
            mBuffer[1] = p2Selector2[0];
            mBuffer[2] = p2Selector2[1];

            isCommandRunning = true;

            waitForIdle();

            // Retries up to maxLoopNum times with a 100 ms pause. Status 0 with tag 0x81, the
            // echoed command code, ends the loop, as does 0xEE/0xF0.
            do {
                byte[] cmdData = Common.grsiP2Command(cmdCode, p2, mBuffer);

                // Each attempt writes into the caller's struct, so only the last response remains.
                startTask = sendCommand(Common.getHexStringFromBytes(cmdData), 0, resDataStruct);

                i++;

                if (startTask == TaskManager.TaskStartRet.SUCCESS) {
                    if (resDataStruct.resData == null) {

                        resDataStruct.statusCode = (21);
                        isCommandRunning = false;

                        return 21;
                    } else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) {

                        resDataStruct.statusCode = (3);
                        isCommandRunning = false;

                        return 3;
                    } else {
                        ack = 0x09;
                        int bufferDataLength = resDataStruct.resData.length;
                        if (bufferDataLength > 11) {
                            ack = resDataStruct.resData[11];
                            tag = resDataStruct.resData[10];

                            if (tag == (byte) 0xEE && ack == (byte) 0xF0) {
                                break;
                            }
                        }
                    }
                }

                if (i < maxLoopNum && (ack != 0x00 || tag != (byte) 0x81)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }

            }

            while (i < maxLoopNum && (ack != 0x00 || tag != (byte) 0x81));

            // ret is fixed before parseResponseData runs. The statusCode assignment below
            // overrides anything parsing stored there.
            ret = mapResponseCode(startTask, resDataStruct);

            parseResponseData(resDataStruct, 0);

            isCommandRunning = false;

            resDataStruct.statusCode = (ret);
            return ret;
        } else {
            resDataStruct.statusCode = (29696);
            return 29696;
        }
    }

    /**
     * For UniMAG, Retrieve the Jack setting read by the audio jack kernel.
     *
     * @param resDataStruct receives the audio jack setting in resData
     * @return int status code, 0 on success
     */
    public int device_ReviewAudioJackSetting(ResDataStruct resDataStruct) {
        int ret = -1;

        if (resDataStruct == null) {
            ret = 27392;
            return ret;
        }

        if (!device_isConnected()) {
            ret = 1;
            resDataStruct.statusCode = (ret);
            return ret;
        }

        TaskManager.TaskStartRet startTask;
        // UNIMAG_PRO uses this command but not the index override below. For a 20-byte response it
        // takes 13 bytes from index 4, where UniMAG/UniJack would take 16 bytes from index 2.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
            startTask = sendCommand("02521F034C", 0, resDataStruct);

            if ((ret = mapResponseCode(startTask, resDataStruct)) == 0) {
                int dataLength = resDataStruct.resData.length;
                byte[] buffer = resDataStruct.resData;

                int settingIndex = 4, settingLength = dataLength - 7;

                if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                        || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                    settingIndex = 2;
                    settingLength = dataLength - 4;
                }

                // resData is replaced with the extracted bytes only when the result is 0.
                resDataStruct.resData = new byte[settingLength];

                System.arraycopy(buffer, settingIndex, resDataStruct.resData, 0, settingLength);

            }
        } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            // These families get 20 without any I/O.
            ret = 20;

            resDataStruct.statusCode = (ret);
        } else {
            // All remaining types use this command. The slice is 4 to dataLength - 7 bytes, e.g.
            // 13 bytes from index 4 for a 20-byte response.
            startTask = sendCommand("7d5200", 0, resDataStruct);

            if ((ret = mapResponseCode(startTask, resDataStruct)) == 0) {
                int dataLength = resDataStruct.resData.length;
                byte[] buffer = resDataStruct.resData;
                int settingIndex = 4, settingLength = dataLength - 7;

                if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                        || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                    settingIndex = 2;
                    settingLength = dataLength - 4;
                }

                resDataStruct.resData = new byte[settingLength];

                System.arraycopy(buffer, settingIndex, resDataStruct.resData, 0, settingLength);

            }
        }

        resDataStruct.statusCode = (ret);

        return ret;
    }

    /**
     * For UniMAG/SecureMAG, Enable TDES encryption.
     *
     * @param resDataStruct receives the device's response in resData
     * @return int status code, 0 on success
     */
    public int device_enableTDES(ResDataStruct resDataStruct) {
        int ret = -1;

        if (resDataStruct == null) {
            ret = 27392;
            return ret;
        }

        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
            ret = 20;

            resDataStruct.statusCode = (ret);
            return ret;
        }

        if (!device_isConnected()) {
            ret = 1;

            resDataStruct.statusCode = (ret);
            return ret;
        }

        String command = (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) ? "02534C0131032E" : "02534C0131032E";

        TaskManager.TaskStartRet startTask;
        // SecureMAG types pass 1 as the second sendCommand argument. The others pass 0.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
            startTask = sendCommand(command, 1, resDataStruct);
        } else {
            startTask = sendCommand(command, 0, resDataStruct);
        }

        ret = mapResponseCode(startTask, resDataStruct);

        resDataStruct.statusCode = (ret);

        return ret;
    }

    /**
     * For UniMAG/SecureMag, Enable AES encryption.
     *
     * @param resDataStruct receives the device's response in resData
     * @return int status code, 0 on success
     */
    public int device_enableAES(ResDataStruct resDataStruct) {
        int ret = -1;

        if (resDataStruct == null) {
            ret = 27392;
            return ret;
        }

        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
            ret = 20;

            resDataStruct.statusCode = (ret);
            return ret;
        }

        if (!device_isConnected()) {
            ret = 1;

            resDataStruct.statusCode = (ret);
            return ret;
        }

        String command = (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) ? "02534C0132032D" : "02534C0132032D";

        TaskManager.TaskStartRet startTask;
        // SecureMAG types pass 2 as the second sendCommand argument. The others pass 0.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
            startTask = sendCommand(command, 2, resDataStruct);
        } else {
            startTask = sendCommand(command, 0, resDataStruct);
        }

        ret = mapResponseCode(startTask, resDataStruct);

        resDataStruct.statusCode = (ret);

        return ret;
    }

    /**
     * For SecureMAG only, Sets the device Transmission to keyboard.
     *
     * @param resDataStruct receives the device's response in resData
     * @return int status code, 0 on success
     */
    public int device_switchToKeyboardMode(ResDataStruct resDataStruct) {
        int ret = -1;

        String command = "02532301380348";

        if (resDataStruct == null) {
            ret = 27392;
            return ret;
        }

        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) {
            ret = 20;

            resDataStruct.statusCode = (ret);
            return ret;
        }

        if (!device_isConnected()) {
            ret = 1;
            resDataStruct.statusCode = (ret);
            return ret;
        }

        // Sent with 17 as the second sendCommand argument.
        TaskManager.TaskStartRet startTask = sendCommand(command, 17, resDataStruct);

        ret = mapResponseCode(startTask, resDataStruct);

        resDataStruct.statusCode = (ret);

        return ret;
    }

    /**
     * For SecureMAG only, Sets the device Transmission to HID.
     *
     * @param resDataStruct receives the device's response in resData
     * @return int status code, 0 on success
     */
    public int device_switchToHidMode(ResDataStruct resDataStruct) {
        int ret = -1;

        String command = "02532301300340";

        if (resDataStruct == null) {
            ret = 27392;
            return ret;
        }

        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
            ret = 20;
            resDataStruct.statusCode = (ret);
            return ret;
        }

        if (!device_isConnected()) {
            ret = 1;
            resDataStruct.statusCode = (ret);
            return ret;
        }

        // Sent with 16 as the second sendCommand argument.
        TaskManager.TaskStartRet startTask = sendCommand(command, 16, resDataStruct);

        ret = mapResponseCode(startTask, resDataStruct);

        resDataStruct.statusCode = ret;

        return ret;
    }

}
