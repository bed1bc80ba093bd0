package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Map;

/**
 * deviceType, usbHid, timeout, the retry count and the ready flags are static, so every instance
 * of this class shares them.
 */
public class IDT_Device {

    private final CommManagerAudio audioCommManager;
    private final TaskManager taskManager;
    private static IDTechUsbHid usbHid = null;
    private IDTechRS232 rs232 = null;
    private IDTechBluetooth bluetooth = null;
    private OnReceiverListenerLCD lcdListener;
    private Map<String, byte[]> dataByKey = null;
    private CommandState bluetoothMsgHandler = null;
    /**
     * When true, emv_authenticateTransaction returns 6144 for the reader types in its first
     * branch. device_reviewAllSetting clears it on its USB and COM readers.
     */
    public static boolean emvCancelTransaction = false;
    /**
     * This is the number of send attempts in each retry loop.
     */
    public static int maxLoopNum = 1;
    private static boolean autoAuthenticateTransaction = false;
    /**
     * A value of 0 is turned into 30 by the first branch of emv_authenticateTransaction, which
     * stores it back here.
     */
    private static int timeout = 0;
    private boolean augustaActive = false;
    private boolean augustaBusy = false;
    /**
     * The review-setting commands run only while both this flag and readyForCardSwipe are true.
     */
    public static boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    public static boolean _isTTK = false;

    public int emv_authenticateTransaction(byte[] dataIn) {
        // UniPay readers are refused with 20 even when supportsEmv() is true.
        if (!supportsEmv() || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        } else {
            isCommandRunning = true;
            waitForIdle();

            if (dataIn == null) {
                dataIn = new byte[0];
            } else if (dataIn.length > 2032) {
                isCommandRunning = false;
                return 27392;
            }
            // TTK: append the fixed tag list to the input data
            if (_isTTK) {
                String hexData = Common.getHexStringFromBytes(dataIn);
                hexData += "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
                dataIn = Common.getByteArray(hexData);
            }
            // Calculate length of input data
            int dataLength = 0;
            if (dataIn != null) {
                dataLength = dataIn.length;
            }
            byte[] readData = null;//返回数据缓冲
            int loopNum = 0;
            byte deviceStatus = 9;
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                augustaActive = true;
            }
            byte encryptByte = 0;
            TaskManager.TaskStartRet startRet = null;
            ResDataStruct resData = new ResDataStruct();
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                if (emvCancelTransaction) {
                    return 6144;
                }
                // A zero timeout is replaced by 30 and kept in the static field, so later calls
                // also see 30.
                if (timeout == 0) {
                    timeout = 30;
                }
                // The timeout goes out high byte first here, so 30 becomes 0x00 0x1E. The legacy
                // command below sends it low byte first.
                byte[] timeoutBytes = new byte[]{(byte) (timeout >> 8), (byte) timeout};
                // The payload is byte 0 for the auto-authenticate flag, bytes 1 and 2 for the
                // timeout, then dataIn. With 10 input bytes the array is 13 long.
                byte[] data = new byte[dataLength + 3];
                data[0] = autoAuthenticateTransaction ? (byte) 1 : (byte) 0;
                System.arraycopy(timeoutBytes, 0, data, 1, 2);
                if (dataLength > 0) {
                    System.arraycopy(dataIn, 0, data, 3, dataIn.length);
                }
                if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
                    ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
                }

                // Sends up to maxLoopNum times. With the default of 1 there is a single attempt
                // and no sleep.
                do {
                    byte[] grsiCommand = Common.grsiP2Command((byte) 0x60, (byte) 0x11, data);
                    String commandHex = Common.getHexStringFromBytes(grsiCommand);
                    startRet = sendCommand(commandHex, 0, resData);

                    loopNum++;

                    if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                        readData = resData.resData;
                        // A missing reply returns 21 and a one-byte zero reply returns 3. Both
                        // paths clear isCommandRunning first.
                        if (readData == null) {
                            isCommandRunning = false;
                            return 21;
                        } else if (readData.length == 1 && readData[0] == 0) {
                            isCommandRunning = false;
                            return 3;
                        } else {
                            readData = resData.resData;
                            int readDataLength = readData.length;
                            deviceStatus = 9;
                            // Bytes 10 and 11 of the reply hold the two values tested. A reply of
                            // 11 bytes or fewer leaves deviceStatus at 9, which never ends the
                            // loop early.
                            if (readDataLength > 11) {
                                deviceStatus = readData[11];
                                encryptByte = readData[10];
                                // 0xEE with 0xF0 stops retrying at once and leaves deviceStatus at
                                // 0xF0, so the check after the loop returns the mapped code.
                                if (encryptByte == (byte) 0xee && deviceStatus == (byte) 0xf0) {
                                    break;
                                }
                            }
                        }
                    }
                    if (loopNum < maxLoopNum) {
                        try {
                            // No wait is needed once the reply already meets the loop's exit
                            // condition; otherwise the next try waits 450 ms.
                            if ((deviceStatus == 0x63 || deviceStatus == 0x00) && encryptByte == 0x60) {

                            } else {
                                Thread.sleep(450);
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                } while (loopNum < maxLoopNum && !((deviceStatus == 0x63 || deviceStatus == 0x00) && encryptByte == 0x60));
                // Only status 0x63 or 0x00 goes on to the second response. Any other status ends
                // the command here with isCommandRunning cleared.
                if (!((deviceStatus == 0x63 || deviceStatus == 0x00))) {
                    isCommandRunning = false;
                    return mapResponseCode(startRet, resData);
                }

            } else {// other readers: legacy authenticate command

                String autoAuthenticatestr = "00";
                if (autoAuthenticateTransaction)
                {
                    autoAuthenticatestr = "01";
                }
                // timeout as two bytes, low byte first
                byte[] timeOut = new byte[]{(byte) timeout, (byte) (timeout >> 8)};
                // Augusta: wait while the reader is busy
                if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    // Polls every 200 ms until augustaBusy is false, with no upper limit on the
                    // wait.
                    while (augustaBusy) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // The legacy command sends timeout unchanged, so 0 goes out as 0; only the branch
                // above substitutes 30. Here timeout is also passed to sendCommand, where the
                // other branch passes 0.
                startRet = sendCommand("72460502" + autoAuthenticatestr + Common.bytesToHex(timeOut) + (dataIn == null ? "" : Common.bytesToHex(dataIn)), timeout, resData);
            }
            // Copying timeout into a final local fixes the value the background thread uses, so a
            // later change to the static timeout does not reach a second response that has already
            // started.
            final int auth2timeout = timeout;
            // A first response longer than 100 bytes goes to emv_secondResponse on this thread
            // with its data. Otherwise the second response is awaited on a new thread with no
            // prior data, and this method returns at once.
            if (resData.resData.length > 100) {
                emv_secondResponse(auth2timeout, 2, resData);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        emv_secondResponse(auth2timeout, 2, null);

                    }
                }).start();
            }

            return mapResponseCode(startRet, resData);
        }
    }

    /**
     * Every exit except a null outResponse also writes the returned code into
     * outResponse.statusCode.
     */
    public int device_setPMCStatus(byte[] pmcData, ResDataStruct outResponse) {
        if (outResponse == null)
            return 27392;
        int pmcDataLen = 0;
        if (!device_isConnected()) {
            outResponse.statusCode = 1;

            return 1;
        } else {
            if (pmcData == null) {
                pmcDataLen = 0;
            } else {
                pmcDataLen = pmcData.length;
            }
        }
        // A null or empty pmcData is rejected like one over 2032 bytes, before isCommandRunning is
        // raised.
        if (pmcDataLen <= 0 || pmcDataLen > 2032) {
            outResponse.statusCode = 27392;

            return 27392;
        } else {
            isCommandRunning = true;
            waitForIdle();//等待指令可发
        }
        int loopNum = 0;
        int errorFlag = 0;
        TaskManager.TaskStartRet startRet = null;
        byte[] readData = null;//返回数据缓冲
        byte deviceStatus = 9;
        byte encryptByte = 0;
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
            ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
        }
        do {
            // Sub-command 0xF0/0x00 carries pmcData. Get and shut-off use 0xF0/0x01 and 0xF0/0x0F
            // with an empty payload.
            startRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x00, pmcData)), 0, outResponse);

            loopNum++;

            if (startRet == TaskManager.TaskStartRet.SUCCESS) {

                readData = outResponse.resData;
                if (readData == null) {
                    isCommandRunning = false;
                    outResponse.statusCode = 21;
                    return 21;
                } else if (readData.length == 1 && readData[0] == 0) {
                    // Device returned invalid argument
                    isCommandRunning = false;
                    outResponse.statusCode = 3;
                    return 3;
                } else {
                    readData = outResponse.resData;
                    int readDataLength = readData.length;
                    deviceStatus = 9;
                    if (readDataLength > 11) {
                        deviceStatus = readData[11];
                        encryptByte = readData[10];
                        if (encryptByte == (byte) 0xee && deviceStatus == (byte) 0xf0) {
                            break;
                        }
                        // Any status other than 0x00 is folded into 9, so only 0x00 with byte 10
                        // equal to 0xF0 counts as success and ends the loop early.
                        if (deviceStatus != 0x00)
                            deviceStatus = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                try {
                    if ((deviceStatus == 0x00) && encryptByte == (byte) 0xf0) {

                    } else {
                        // These retries are 100 ms apart, against 450 ms in the authenticate loop.
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        } while (loopNum < maxLoopNum && !((deviceStatus == 0x00) && encryptByte == (byte) 0xf0));

        isCommandRunning = false;
        errorFlag = mapResponseCode(startRet, outResponse);
        outResponse.statusCode = errorFlag;
        return errorFlag;
    }

    /**
     * This uses the same retry and status rules as device_setPMCStatus, with an empty payload.
     */
    public int device_getPMCStatus(ResDataStruct outResponse) {
        if (outResponse == null)
            return 27392;
        if (!device_isConnected()) {
            outResponse.statusCode = 1;

            return 1;
        } else {
            isCommandRunning = true;
            waitForIdle();//等待指令可发
        }
        int loopNum = 0;
        int errorFlag = 0;
        TaskManager.TaskStartRet startRet = null;
        byte[] readData = null;//返回数据缓冲
        byte deviceStatus = 9;
        byte encryptByte = 0;
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
            ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
        }
        do {
            startRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x01, new byte[0])), 0, outResponse);

            loopNum++;

            if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                readData = outResponse.resData;
                if (readData == null) {
                    isCommandRunning = false;
                    outResponse.statusCode = 21;
                    return 21;
                } else if (readData.length == 1 && readData[0] == 0) {
                    // Device returned invalid argument
                    isCommandRunning = false;
                    outResponse.statusCode = 3;
                    return 3;
                } else {
                    readData = outResponse.resData;
                    int readDataLength = readData.length;
                    deviceStatus = 9;
                    if (readDataLength > 11) {
                        deviceStatus = readData[11];
                        encryptByte = readData[10];
                        if (encryptByte == (byte) 0xee && deviceStatus == (byte) 0xf0) {
                            break;
                        }
                        if (deviceStatus != 0x00)
                            deviceStatus = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                try {
                    if ((deviceStatus == 0x00) && encryptByte == (byte) 0xf0) {

                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        } while (loopNum < maxLoopNum && !((deviceStatus == 0x00) && encryptByte == (byte) 0xf0));

        isCommandRunning = false;
        errorFlag = mapResponseCode(startRet, outResponse);
        outResponse.statusCode = errorFlag;
        return errorFlag;
    }

    /**
     * This uses the same retry and status rules as device_setPMCStatus, with an empty payload.
     */
    public int device_shutOffPower(ResDataStruct outResponse) {
        if (outResponse == null)
            return 27392;
        if (!device_isConnected()) {
            outResponse.statusCode = 1;

            return 1;
        } else {
            isCommandRunning = true;
            waitForIdle();//等待指令可发
        }
        int loopNum = 0;
        int errorFlag = 0;
        TaskManager.TaskStartRet startRet = null;
        byte[] readData = null;//返回数据缓冲
        byte deviceStatus = 9;
        byte encryptByte = 0;
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
            ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
        }
        do {
            startRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x0F, new byte[0])), 0, outResponse);

            loopNum++;

            if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                readData = outResponse.resData;
                if (readData == null) {
                    isCommandRunning = false;
                    outResponse.statusCode = 21;
                    return 21;
                } else if (readData.length == 1 && readData[0] == 0) {
                    // Device returned invalid argument
                    isCommandRunning = false;
                    outResponse.statusCode = 3;
                    return 3;
                } else {
                    readData = outResponse.resData;
                    int readDataLength = readData.length;
                    deviceStatus = 9;
                    if (readDataLength > 11) {
                        deviceStatus = readData[11];
                        encryptByte = readData[10];
                        if (encryptByte == (byte) 0xee && deviceStatus == (byte) 0xf0) {
                            break;
                        }
                        if (deviceStatus != 0x00)
                            deviceStatus = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                try {
                    if ((deviceStatus == 0x00) && encryptByte == (byte) 0xf0) {

                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        } while (loopNum < maxLoopNum && !((deviceStatus == 0x00) && encryptByte == (byte) 0xf0));

        isCommandRunning = false;
        errorFlag = mapResponseCode(startRet, outResponse);
        outResponse.statusCode = errorFlag;
        return errorFlag;
    }

    /**
     * Both readyForNextCommand and readyForCardSwipe must be true; otherwise 29696 is returned
     * before the connection is checked.
     */
    public int msr_reviewAllSetting(MSRSettingStruct data) {
        if (data == null) {
            return 27392;
        } else if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected()) {
                return 1;
            } else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                return 20;
            } else {
                ResDataStruct msgObj = new ResDataStruct();
                isCommandRunning = true;
                waitForIdle();
                TaskManager.TaskStartRet startRet;
                int errCode;
                // BTMAG takes a framed string command, and the other listed readers take "735200".
                if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                    startRet = sendCommand("02521F034C", 0, msgObj);
                } else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                    startRet = sendCommand("735200", 0, msgObj);
                } else {
                    startRet = sendCommand("02521F034C", 4, msgObj);
                }

                // Fields of data are written only on code 0. A setting whose ID is absent from the
                // reply keeps its previous value.
                if ((errCode = mapResponseCode(startRet, msgObj)) == 0) {
                    byte[] rdata = msgObj.resData;

                    int rdatalen = msgObj.resData.length;

                    // The scan starts at byte 5 and stops four bytes short of the end. Each known
                    // setting ID has its value two bytes on, so with 0x49 at index 7, prePANID is
                    // read from index 9.
                    for (int i = 5; i < rdatalen - 3; i++) {
                        if (rdata[i] == 0x49) {
                            // After a match, i points at the value, so the later checks in the
                            // same pass test that value byte. The loop's i++ then moves past it.
                            i = i + 2;
                            data.prePANID = rdata[i];
                        }
                        if (rdata[i] == 0x4a) {
                            i = i + 2;
                            data.postPANID = rdata[i];
                        }
                        if (rdata[i] == 0x4b) {
                            i = i + 2;
                            data.maskCharID = rdata[i];
                        }
                        if (rdata[i] == 0x4c) {
                            i = i + 2;
                            data.EncryptionType = rdata[i];
                        }
                        if (rdata[i] == 0x50) {
                            i = i + 2;
                            data.dispExpDateID = rdata[i];
                        }
                        if (rdata[i] == 0x7e) {
                            i = i + 2;
                            data.Security_LevelID = rdata[i];
                        }
                        if (rdata[i] == (byte) 0x84) {
                            i = i + 2;
                            data.EnOptionID = rdata[i];
                        }
                        if (rdata[i] == (byte) 0x86) {
                            i = i + 2;
                            data.MaskOptID = rdata[i];
                        }

                    }

                }

                isCommandRunning = false;
                return errCode;
            }
        } else {
            return 29696;
        }
    }

    /**
     * On every path past the null check, the returned code is also written to resData.statusCode.
     */
    public int device_reviewAllSetting(ResDataStruct resData) {
        if (resData == null) {
            return 27392;
        } else if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                resData.statusCode = 20;
                return 20;
            } else if (!device_isConnected()) {
                resData.statusCode = 1;
                return 1;
            } else {
                byte[] commandData = new byte[0];
                byte deviceStatus = 9;
                byte encryptByte = 0;
                int errCode;
                TaskManager.TaskStartRet startRet = null;
                isCommandRunning = true;
                // SecureMag readers skip waitForIdle and the retry loop, and send one framed
                // command with timeout 4.
                if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                    waitForIdle();
                    if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
                        ReaderInfo.DEVICE_TYPE type = ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V;
                    }

                    int secmag_timeout_cnt = 0;

                    do {
                        // Kiosk III, PIP reader and Vendi use sub-command 0x07 instead of 0x02.
                        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                            startRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x02, commandData)), 0, resData);
                        } else {
                            startRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x07, commandData)), 0, resData);
                        }

                        ++secmag_timeout_cnt;
                        if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                            byte[] readData = resData.resData;
                            if (readData == null) {
                                isCommandRunning = false;
                                resData.statusCode = 21;
                                return 21;
                            }

                            if (readData.length == 1 && readData[0] == 0) {
                                isCommandRunning = false;
                                resData.statusCode = 3;
                                return 3;
                            }

                            deviceStatus = 9;
                            int readDataLength = readData.length;
                            if (readDataLength > 11) {
                                deviceStatus = readData[11];
                                encryptByte = readData[10];
                                if (encryptByte == (byte) 0xee && deviceStatus == (byte) 0xf0) {
                                    break;
                                }
                                if (deviceStatus != 0x00)
                                    deviceStatus = 9;
                            }
                        }
                        // This loop is done when status is 0x00 and byte 10 is 0x03, where the PMC
                        // loops look for 0xF0 instead.
                        if (secmag_timeout_cnt < maxLoopNum && (deviceStatus != 0x00 || encryptByte != 0x03))
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                    } while (secmag_timeout_cnt < maxLoopNum && (deviceStatus != 0x00 || encryptByte != 0x03));

                    // Collect the further response packets
                    if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
                            deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                        ResDataStruct msgObj = new ResDataStruct();
                        int count = 1;
                        int[] userValue = new int[5];
                        int len = resData.resData.length;
                        // Clearing this flag means a later emv_authenticateTransaction is not
                        // turned away with 6144.
                        emvCancelTransaction = false;

                        // Further packets are read until one comes back as a single zero byte.
                        // Every other packet is appended to resData.resData.
                        do {
                            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                                // VP3300 COM reads from the RS-232 link, and every other type in
                                // this list reads from the USB HID link.
                                rs232.readMessage(1, System.currentTimeMillis(), msgObj, true);
                            } else {
                                usbHid.readMessage(1, System.currentTimeMillis(), msgObj, true);
                            }

                            if (msgObj.resData.length != 1 || msgObj.resData[0] != 0) {
                                // userValue records the offset where each appended packet starts.
                                // A 40-byte first reply followed by 20- and 30-byte packets gives
                                // a 90-byte buffer and responseIdxes {40, 60}.
                                userValue[count - 1] = len;
                                ++count;
                                byte[] newData = new byte[len + msgObj.resData.length];
                                System.arraycopy(resData.resData, 0, newData, 0, resData.resData.length);
                                System.arraycopy(msgObj.resData, 0, newData, resData.resData.length, msgObj.resData.length);
                                resData.resData = newData;
                                len += msgObj.resData.length;
                            }
                        } while (msgObj.resData.length != 1 || msgObj.resData[0] != 0);

                        // responseIdxes is set only when at least one further packet arrived;
                        // otherwise it keeps whatever it held before.
                        if (count > 1) {
                            resData.responseIdxes = new int[count - 1];

                            for (int i = 0; i < count - 1; ++i) {
                                resData.responseIdxes[i] = userValue[i];
                            }
                        }
                    }

                    errCode = mapResponseCode(startRet, resData);
                    // parseResponseData runs after the code is mapped, whatever that code is.
                    parseResponseData(resData, 0);
                    isCommandRunning = false;
                    resData.statusCode = errCode;
                    return errCode;
                } else {
                    startRet = sendCommand("02521F034C", 4, resData);
                    errCode = mapResponseCode(startRet, resData);
                    isCommandRunning = false;
                    resData.statusCode = errCode;
                    return errCode;
                }
            }
        } else {
            resData.statusCode = 29696;
            return 29696;
        }
    }

    /**
     * Connection is checked before reader type here, so a disconnected non-BTMAG reader gets 1
     * rather than 20.
     */
    public int msr_reviewSecurityLevel(byte[] bSecurityID) {
        if (!device_isConnected()) {
            return 1;
        } else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        } else {
            ResDataStruct msgObj = new ResDataStruct();
            isCommandRunning = true;
            waitForIdle();
            TaskManager.TaskStartRet startRet = sendCommand("02527E032D", 0, msgObj);

            int errCode;
            if ((errCode = mapResponseCode(startRet, msgObj)) == 0) {
                byte[] rdata = new byte[msgObj.resData.length];
                System.arraycopy(msgObj.resData, 0, rdata, 0, msgObj.resData.length);
            }

            isCommandRunning = false;
            return errCode;
        }
    }

    /**
     * Reader type is checked before connection, so any non-BTMAG reader gets 20 even when
     * disconnected. IDs 1 to 5 each select a fixed command, and any other ID sends the same
     * command as 1.
     */
    public int msr_setDecodingMethod(int decodingMethodID) {
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        } else if (!device_isConnected()) {
            return 1;
        } else {
            ResDataStruct msgObj = new ResDataStruct();
            TaskManager.TaskStartRet startRet = null;
            isCommandRunning = true;
            waitForIdle();
            switch (decodingMethodID) {
                case 1:
                    startRet = sendCommand("02531D0131037F", 0, msgObj);
                    break;
                case 2:
                    startRet = sendCommand("02531D0133037D", 0, msgObj);
                    break;
                case 3:
                    startRet = sendCommand("02531D0132037C", 0, msgObj);
                    break;
                case 4:
                    startRet = sendCommand("02531D0130037E", 0, msgObj);
                    break;
                case 5:
                    startRet = sendCommand("02531D0134037A", 0, msgObj);
                    break;
                default:
                    startRet = sendCommand("02531D0131037F", 0, msgObj);
            }

            isCommandRunning = false;
            return mapResponseCode(startRet, msgObj);
        }
    }

}
