package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {
    private final CommManagerAudio audioCommManager;
    private final TaskManager taskManager;

    /**
     * The USB HID link is static and shared by all instances; the NEO2 follow-up reads use it
     * directly.
     */
    private static IDTechUsbHid usbHid = null;
    private IDTechBluetooth bluetooth = null;
    private IDTechBluetoothLE bluetoothLE = null;
    private OnReceiverListenerLCD lcdListener;
    private boolean bluetoothLEActive = false;
    private Map<String, byte[]> dataByKey = null;

    private CommandState bluetoothMsgHandler = null;

    /**
     * This is the number of send attempts allowed in each retry loop. The default of 1 means one
     * send and no retry. It is static, so changing it affects every instance.
     */
    public static int maxLoopNum = 1;

    public static boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    public static boolean _isTTK = false;

    public int config_setLongTermPrivateKey(byte[] data1, byte[] data2) {
        int ret;

        // The busy flags are static, so a command running on any instance blocks all of them. The
        // busy state is checked before the connection.
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if (!device_isConnected()) {
            return 1;
        }

        if ( deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ) {
            // Only exactly 256 plus 32 bytes are accepted; any other length, or a null array,
            // returns 27392.
            if ((data1 != null) && (data2 != null) && (data1.length == 256) && (data2.length == 32)) {
                isCommandRunning = true;
                ResDataStruct resDataStruct = new ResDataStruct();
                byte diffLoop = 0;
                int overAllLoop = 0;
                // loopRt starts nonzero, so a reply too short to carry byte 11 counts as a failed
                // attempt.
                byte loopRt = 9;

                byte Payload[] = new byte[288];
                System.arraycopy(data1, 0, Payload, 0, 256);
                System.arraycopy(data2, 0, Payload, 256, 32);

                String strCallAMC = "";
                strCallAMC = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xC7, (byte) 0x62, Payload));

                TaskManager.TaskStartRet taskRet;
                do {
                    taskRet = sendCommand(strCallAMC, 0, resDataStruct);
                    overAllLoop++;
                    int ret_len = 0;

                    if (resDataStruct.resData == null) {
                        ret_len = 0;
                    } else {
                        ret_len = resDataStruct.resData.length;
                    }

                    // At least 12 bytes are needed before indexes 10 and 11 can be read.
                    if (ret_len > 11) {
                        diffLoop = resDataStruct.resData[10];
                        loopRt = resDataStruct.resData[11];

                        // A reply with 0xEE in byte 10 and 0xF0 in byte 11 stops retrying at once,
                        // even when attempts remain; that reply is what gets mapped.
                        if ((diffLoop == (byte) 0xEE) && (loopRt == (byte) 0xF0)) {
                            break;
                        }
                    }

                } while ((overAllLoop < maxLoopNum) && ((loopRt != 0) || (diffLoop != (byte) 0xC7)));

                isCommandRunning = false;
                ret = mapResponseCode(taskRet, resDataStruct);
            } else {
                ret = 27392;
            }
        } else {
            ret = 20;
        }

        return ret;
    }

    /**
     * The value is appended, so whatever the caller's builder already holds stays in front of it.
     * Only UniPay and NEO2 readers are supported; every other type returns 20.
     */
    public int device_getBatteryVoltage(StringBuilder voltage) {
        if (voltage == null) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {

            if (!device_isConnected()) {
                return 1;
            }

            ResDataStruct resDataStruct = new ResDataStruct();
            if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {

                isCommandRunning = true;

                waitForIdle();

                byte diffLoop = 0;
                int overAllLoop = 0;
                byte loopRt = 9;

                byte Payload[] = new byte[1];
                // This is the same 0xF0/0x02 command as the percentage query, sent with a one-byte
                // payload of 1 instead of an empty one.
                Payload[0] = 1;

                String strCallAMC = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 2, Payload));

                TaskManager.TaskStartRet taskRet;
                do {
                    taskRet = sendCommand(strCallAMC, 0, resDataStruct);
                    overAllLoop++;
                    int ret_len = 0;

                    if (resDataStruct.resData == null) {
                        ret_len = 0;
                    } else {
                        ret_len = resDataStruct.resData.length;
                    }

                    if (ret_len > 11) {
                        diffLoop = resDataStruct.resData[10];
                        loopRt = resDataStruct.resData[11];

                        if ((diffLoop == (byte) 0xEE) && (loopRt == (byte) 0xF0)) {
                            break;
                        }
                    }

                    if ((loopRt == 0) && (ret_len > 15)) {
                        // millivolts, little endian
                        int volt = (((resDataStruct.resData[15] & 0xFF) << 8) + (resDataStruct.resData[14] & 0xFF));
                        // For example, byte 14 = 0x1C and byte 15 = 0x10 give 0x101C = 4124 mV,
                        // which is appended as "4.124".
                        float volt_float = (float) (volt / 1000.0);

                        voltage.append(Float.toString(volt_float));
                    }
                } while ((overAllLoop < maxLoopNum) && ((loopRt != 0) || (diffLoop != (byte) 0xF0)));
                isCommandRunning = false;

                return mapResponseCode(taskRet, resDataStruct);
            } else {
                // The UniPay request is sent as plain hex, without grsiP2Command framing or
                // retries.
                String sendData = "784605";
                TaskManager.TaskStartRet taskRet = sendCommand(sendData, 0, resDataStruct);

                if (taskRet != TaskManager.TaskStartRet.SUCCESS) {
                    return mapTaskRet(taskRet);
                }

                if (resDataStruct.resData == null) {
                    return 21;
                }

                // A single zero byte as the reply returns 3.
                if ((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0)) {
                    return 3;
                }

                // checkACK returning 1 means the voltage is parsed, 0 means the device's own error
                // code is returned, and any other value returns 9.
                int ack = Common.Response.checkACK(resDataStruct.resData);
                if (1 == ack) {
                    byte[] volt = resDataStruct.resData;
                    int volt_len = resDataStruct.resData.length;

                    String ret = new String();
                    // A leading '0' at index 4 is skipped. The last three bytes are never part of
                    // the value, and a point follows the character at index 5. For example, "0412"
                    // gives "4.12", while "123" starting at index 4 gives "12.3".
                    if ((volt_len > 4) && (volt[4] == '0'))
                    {
                        for (int i = 5; i < volt_len - 3; i++)
                        {
                            String value = String.format(Locale.US, "%c", volt[i]);

                            ret += value;

                            if (i == 5) {
                                ret += ".";
                            }
                        }
                    } else {
                        for (int i = 4; i < volt_len - 3; i++)
                        {
                            String value = String.format(Locale.US, "%c", volt[i]);
                            ret += value;
                            if (i == 5) {
                                ret += ".";
                            }
                        }
                    }

                    voltage.append(ret);
                    return 0;
                } else if (ack == 0) {
                    return Common.Response.ErrorCode(resDataStruct.resData);
                } else {
                    return 9;
                }
            }
        } else {
            return 20;
        }
    }

    /**
     * The builder receives a percentage, not a voltage, despite its name.
     */
    public int device_getBatteryPercentage(StringBuilder voltage) {
        if (voltage == null) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {

            if (!device_isConnected()) {
                return 1;
            }

            isCommandRunning = true;

            waitForIdle();

            ResDataStruct resDataStruct = new ResDataStruct();
            byte diffLoop = 0;
            int overAllLoop = 0;
            byte loopRt = 9;
            int ret_len = 0;

            String strCallAMC = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 2, new byte[0]));

            TaskManager.TaskStartRet taskRet;
            do {
                taskRet = sendCommand(strCallAMC, 0, resDataStruct);
                overAllLoop++;
                if (resDataStruct.resData == null) {
                    ret_len = 0;
                } else {
                    ret_len = resDataStruct.resData.length;
                }

                if (ret_len > 11) {
                    diffLoop = resDataStruct.resData[10];
                    loopRt = resDataStruct.resData[11];

                    if ((diffLoop == (byte) 0xEE) && (loopRt == (byte) 0xF0)) {
                        break;
                    }
                }

                if ((loopRt == 0) && (ret_len > 14)) {
                    // The mask reads the byte as unsigned, so 0xC8 gives "200" rather than "-56".
                    String percent = Integer.toString((int) (resDataStruct.resData[14] & 0xFF));
                    voltage.append(percent);
                }
            } while ((overAllLoop < maxLoopNum) && ((loopRt != 0) || (diffLoop != (byte) 0xF0)));
            isCommandRunning = false;

            return mapResponseCode(taskRet, resDataStruct);
        } else {
            return 20;
        }
    }


    public int device_rebootDevice() {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if (!device_isConnected()) {
            return 1;
        }

        // A reboot is allowed on any TTK reader, and on EMV readers outside this list; all other
        // readers return 20.
        if ((supportsEmv() && !((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)))
                || _isTTK) {

            isCommandRunning = true;

            waitForIdle();

            ResDataStruct resDataStruct = new ResDataStruct();
            TaskManager.TaskStartRet taskRet;
            // Only TTK UniPay I V readers use the framed 0x77/0x05 command with retries; every
            // other reader gets a single plain "784649".
            if (_isTTK && ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                    || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB))) {
                byte diffLoop = 0;
                byte loopRt = 9;
                int overAllLoop = 0;

                String strCallAMC = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x77, (byte) 5, new byte[0]));

                do {
                    taskRet = sendCommand(strCallAMC, 0, resDataStruct);

                    overAllLoop++;

                    int ret_len = 0;

                    if (resDataStruct.resData == null) {
                        ret_len = 0;
                    } else {
                        ret_len = resDataStruct.resData.length;
                    }

                    if (ret_len > 11) {
                        diffLoop = resDataStruct.resData[10];
                        loopRt = resDataStruct.resData[11];

                        if ((diffLoop == (byte) 0xEE) && (loopRt == (byte) 0xF0)) {
                            break;
                        }
                    }

                    // After the pause, continue jumps to the loop condition, which makes the same
                    // test again.
                    if ((overAllLoop < maxLoopNum) && ((loopRt != 0) || (diffLoop != 0x77))) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }

                        continue;
                    } else {
                        break;
                    }

                } while ((overAllLoop < maxLoopNum) && ((loopRt != 0) || (diffLoop != 0x77)));
            } else {
                String sendData = "784649";
                taskRet = sendCommand(sendData, 0, resDataStruct);
            }
            isCommandRunning = false;
            return mapResponseCode(taskRet, resDataStruct);
        } else {
            return 20;
        }
    }

    /**
     * The outcome is both returned and stored in resDataStruct.statusCode, except when
     * resDataStruct itself is null.
     */
    public int device_sendCommandDirectIO(String data, ResDataStruct resDataStruct) {
        if (resDataStruct == null) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            resDataStruct.statusCode = 29696;
            return 29696;
        }

        if (!device_isConnected()) {
            resDataStruct.statusCode = 1;
            return 1;
        }

        // The length limit counts characters before spaces are removed, so the spaces count
        // against the 4096.
        if (data == null || data.length() > 4096) {
            resDataStruct.statusCode = 27392;
            return 27392;
        }

        String strCallAMC = data.replaceAll(" ", "");

        // Direct I/O is accepted only on EMV readers outside this list; that is the same set that
        // device_rebootDevice handles with the "784649" command.
        if (!supportsEmv() || ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))) {
            resDataStruct.statusCode = 20;
            return 20;
        }

        isCommandRunning = true;

        // isCommandRunning is set before waitForIdle and cleared right after the send; every
        // return taken once it is set has to clear it again.
        waitForIdle();

        TaskManager.TaskStartRet taskRet = sendCommand(strCallAMC, 0, resDataStruct);
        isCommandRunning = false;
        int result = mapResponseCode(taskRet, resDataStruct);
        resDataStruct.statusCode = result;
        return result;
    }

    public int device_sendDataCommand(String strCmd, boolean addLRC, String strParam, ResDataStruct resDataStruct) {
        return device_sendDataCommand(strCmd, addLRC, strParam, resDataStruct, 0);
    }

    public int device_sendDataCommand(String strCmd, boolean addLRC, String strParam, ResDataStruct resDataStruct, int timeoutInSeconds) {
        if (resDataStruct == null) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            resDataStruct.statusCode = 29696;
            return 29696;
        }

        if (!device_isConnected()) {
            resDataStruct.statusCode = 1;
            return 1;
        }

        // The limits count hex characters: 4064 characters are 2032 bytes of command, and 8160 are
        // 4080 bytes of parameter.
        if (strCmd == null || strCmd.length() > 4064) {
            resDataStruct.statusCode = 27392;
            return 27392;
        }

        if ((strParam != null) && (strParam.length() > 8160)) {
            resDataStruct.statusCode = 27392;
            return 27392;
        }

        // The command is uppercased with Locale.US so the hex text does not depend on the default
        // locale.
        String strCallAMC = strCmd.toUpperCase(Locale.US);

        isCommandRunning = true;

        waitForIdle();

        // cmdBytes is built for every reader type; the framed branches and the 0x02/0x03 frame
        // check further down all read from it.
        byte[] cmdBytes = Common.hexStringToByteArray(strCallAMC);

        TaskManager.TaskStartRet taskRet;
        if (((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))) {
            byte[] cmdData = new byte[0];

            if (strParam != null) {
                if (strParam.length() > 0) {
                    cmdData = Common.hexStringToByteArray(strParam);
                }
            }

            int overAllLoop = 0;
            byte diffLoop = 0;
            byte loopRt = 9;

            if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
                do {
                    // cmdBytes[0] and cmdBytes[1] are sent as command and subcommand, so strCmd
                    // must hold at least four hex digits on these readers. Byte 10 of the reply
                    // has to echo cmdBytes[0] for the loop to stop.
                    taskRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(cmdBytes[0], cmdBytes[1], cmdData)), timeoutInSeconds, resDataStruct);

                    overAllLoop++;
                    if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
                        if (resDataStruct.resData == null) {
                            isCommandRunning = false;
                            resDataStruct.statusCode = 21;
                            return 21;
                        }

                        if ((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0)) {
                            isCommandRunning = false;
                            resDataStruct.statusCode = 3;
                            return 3;
                        }

                        loopRt = 9;
                        if (resDataStruct.resData.length > 11) {
                            loopRt = resDataStruct.resData[11];
                            diffLoop = resDataStruct.resData[10];

                            if ((diffLoop == (byte) 0xEE) && (loopRt == (byte) 0xF0)) {
                                break;
                            }

                            // Every nonzero status becomes 9; the retry test below only asks
                            // whether it is zero.
                            if (loopRt != 0) {
                                loopRt = 9;
                            }
                        }
                    }

                    // The 100 ms pause happens only when another attempt will follow, so a
                    // finished exchange returns without delay.
                    if ((overAllLoop < maxLoopNum) && ((loopRt != 0) || (diffLoop != cmdBytes[0]))) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                } while ((overAllLoop < maxLoopNum) && ((loopRt != 0) || (diffLoop != cmdBytes[0])));
            } else {
                // The 0x77/0x05 command, the one device_rebootDevice sends on TTK readers, always
                // gets a 1-second timeout here, whatever the caller passed.
                if ((cmdBytes[0] == 0x77) && (cmdBytes[1] == 5)) {
                    timeoutInSeconds = 1;
                }

                do {
                    taskRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(cmdBytes[0], cmdBytes[1], cmdData)), timeoutInSeconds, resDataStruct);

                    overAllLoop++;
                    if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
                        if (resDataStruct.resData == null) {
                            isCommandRunning = false;
                            resDataStruct.statusCode = 21;
                            return 21;
                        }

                        if ((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0)) {
                            isCommandRunning = false;
                            resDataStruct.statusCode = 3;
                            return 3;
                        }

                        loopRt = 9;
                        if (resDataStruct.resData.length > 11) {
                            loopRt = resDataStruct.resData[11];
                            diffLoop = resDataStruct.resData[10];

                            if ((diffLoop == (byte) 0xEE) && (loopRt == (byte) 0xF0)) {
                                break;
                            }
                        }
                    }

                    // status 99 means more data follows
                    if ((overAllLoop < maxLoopNum) && (((loopRt != 0) && (loopRt != 99)) || (diffLoop != cmdBytes[0]))) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                } while ((overAllLoop < maxLoopNum) && (((loopRt != 0) && (loopRt != 99)) || (diffLoop != cmdBytes[0])));

                if (resDataStruct.resData == null) {
                    isCommandRunning = false;
                    resDataStruct.statusCode = 21;
                    return 21;
                }

                // Status 99 with no payload beyond the 14-byte header returns 10.
                if ((loopRt == 99) && (resDataStruct.resData.length <= 14)) {
                    isCommandRunning = false;
                    resDataStruct.statusCode = 10;
                    return 10;
                }

                int dataLen = 0;
                if (resDataStruct.resData.length > 13) {
                    // The length field in bytes 12 and 13 is big-endian, unlike the little-endian
                    // voltage in the battery reply; 0x01 0x2C gives 300.
                    dataLen = (((resDataStruct.resData[12] & 0xFF) << 8) + (resDataStruct.resData[13] & 0xFF));
                }
                // While the status stays 99, follow-up frames are read straight from the BLE or
                // USB HID link, bypassing sendCommand, and appended to the first reply.
                while (loopRt == 99) {
                    long deviceWaitTime = System.currentTimeMillis();
                    ResDataStruct data = new ResDataStruct();
                    if (isBluetoothLeDevice()) {
                        bluetoothLE.readMessage(1, deviceWaitTime, data, true);
                    } else {
                        usbHid.readMessage(1, deviceWaitTime, data, true);
                    }
                    if (resDataStruct.resData.length > 14) {
                        if ((data.resData == null) || (data.resData.length <= 11)) {
                            return 10;
                        }

                        loopRt = data.resData[11];
                        UMLog.i("device_sendDataCommand", "rt: " + loopRt);
                        int len = (((data.resData[12] & 0xFF) << 8)
                                + (data.resData[13] & 0xFF));
                        UMLog.i("device_sendDataCommand", "len: " + len);
                        // A declared length larger than the bytes after the 14-byte header returns
                        // 10 before anything is copied.
                        if (len > data.resData.length - 14) {
                            return 10;
                        }
                        resDataStruct.resData[11] = data.resData[11];
                        if (len > 0) {
                            dataLen += len;
                            UMLog.i("device_sendDataCommand", "dataLen: " + dataLen);
                            // The running total is written back into bytes 12 and 13, so the
                            // merged reply's header reports the combined payload length.
                            resDataStruct.resData[12] = (byte) (dataLen >> 8);
                            resDataStruct.resData[13] = (byte) dataLen;
                            // The chunk's payload starts where the buffer's last two bytes were,
                            // so the pieces join without a gap. For example, a 20-byte buffer plus
                            // a 6-byte chunk gives a 26-byte array, with chunk bytes 14 to 19
                            // landing at indexes 18 to 23.
                            byte[] tempResData = new byte[resDataStruct.resData.length + len];
                            try {
                                System.arraycopy(resDataStruct.resData, 0, tempResData, 0, resDataStruct.resData.length - 2);
                                System.arraycopy(data.resData, 14, tempResData, resDataStruct.resData.length - 2, len);
                                resDataStruct.resData = new byte[tempResData.length];
                                System.arraycopy(tempResData, 0, resDataStruct.resData, 0, tempResData.length);
                            } catch (ArrayStoreException e) {
                                return 9;
                            }
                        }
                    }
                }
            }
        } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            taskRet = sendCommand(strCallAMC, timeoutInSeconds, resDataStruct);
        } else if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)) {
            // SecureMag readers always use an 18-second timeout and ignore timeoutInSeconds.
            taskRet = sendCommand(strCallAMC, 18, resDataStruct);
        } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
            if (addLRC) {
                String lrc = Common.getLRC(strCallAMC);
                strCallAMC += lrc;
            }
            taskRet = sendCommand(strCallAMC, timeoutInSeconds, resDataStruct);

        } else {
            // In this branch addLRC works the other way round: when it is false, strCmd must be a
            // whole frame that starts with 0x02 and ends with 0x03, otherwise 27136 is returned.
            if (!addLRC) {
                if (cmdBytes[0] != (byte) 0x02 || cmdBytes[(cmdBytes.length - 1)] != (byte) 0x03) { // sanity check
                    resDataStruct.statusCode = 27136;
                    return 27136;
                } else {
                    // strip the 3-byte header and 3-byte trailer
                    byte[] encrypted = new byte[cmdBytes.length - 6];
                    // A 10-byte frame yields 4 bytes, taken from indexes 3 to 6.
                    System.arraycopy(cmdBytes, 3, encrypted, 0, cmdBytes.length - 6);
                    strCallAMC = Common.base16Encode(encrypted);
                }
            }

            taskRet = sendCommand(strCallAMC, timeoutInSeconds, resDataStruct);
        }

        // The result reflects only the last attempt's taskRet and reply.
        int result = mapResponseCode(taskRet, resDataStruct);

        // SecureMag replies are returned as received; every other type goes through
        // parseResponseData.
        if (((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB))) {
            parseResponseData(resDataStruct, 0);
        }

        isCommandRunning = false;
        resDataStruct.statusCode = result;
        return result;
    }

    public String device_getResponseCodeString(int responseCode) {
        return ErrorCodeInfo.getErrorCodeDescription(responseCode);
    }

    /**
     * Cancels the command that the task manager is currently running.
     */
    public void cancelCurrentCommand() {
        taskManager.cancelCurrentCommand();
    }
}
