package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Map;

public class IDT_Device {

    private final CommManagerAudio audioCommManager;
    private final TaskManager taskManager;
    /**
     * Static, so every instance shares this USB link and the flags below, including maxLoopNum.
     */
    private static IDTechUsbHid usbHid = null;
    private IDTechBluetooth bluetooth = null;
    private IDTechBluetoothLE bluetoothLE = null;
    private OnReceiverListenerLCD lcdListener;
    private boolean isActive = false;
    private Map<String, byte[]> dataByKey = null;
    public static int maxLoopNum = 1;
    public static boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    public int ctls_displayOnlineAuthResult(boolean msrApproved, byte[] data) {

        // The busy state is checked before device type and connection, so a busy reader always
        // returns 29696.
        if ((!readyForNextCommand) || (!readyForCardSwipe)) {
            return 29696;
        }

        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
        } else {
            return 20;
        }

        if (!device_isConnected())
            return 1;

        ResDataStruct resData = new ResDataStruct();

        // The flag is raised before waiting for idle. Every return after this point clears it,
        // including the early returns inside the loop.
        isCommandRunning = true;
        waitForIdle();

        TaskManager.TaskStartRet startRet;

        byte[] commandByte = {(byte) 3};

        // Byte 0 is always overwritten below by the approval flag, so the initial 3 never reaches
        // the device. Example: approved with data {0xAA, 0xBB} sends {0x00, 0xAA, 0xBB}.
        if ((data != null) && (data.length > 0)) {
            commandByte = new byte[1 + data.length];
            System.arraycopy(data, 0, commandByte, 1, data.length);
        }

        if (msrApproved) {
            commandByte[0] = (byte) 0;
        } else {
            commandByte[0] = (byte) 1;
        }

        byte bysubop = (byte) 9;
        byte byGrsiOp = (byte) 0;
        byte sub1 = (byte) 3;
        byte sub2 = (byte) 3;
        byte[] btaGrsi = Common.grsiP2Command(sub1, sub2, commandByte);
        String command = Common.getHexStringFromBytes(btaGrsi);
        int maxLoopNum_local = 0;
        // The command is resent until byte 10 echoes the sub-command (0x03) with byte 11 equal to
        // 0x00, or until maxLoopNum attempts are used. Byte 10 = 0xEE with byte 11 = 0xF0 stops at
        // once. Being a do-while, it always sends at least once, even when maxLoopNum is 0 or
        // less.
        do {
            startRet = sendCommand(command, 0, resData);
            maxLoopNum_local++;
            if (startRet == TaskManager.TaskStartRet.SUCCESS) {

                // A null response and a lone 0x00 byte each end the call at once, with no further
                // retry.
                if (resData.resData == null) {
                    isCommandRunning = false;
                    return 21;
                } else if ((resData.resData.length == 1) && (resData.resData[0] == 0x0)) {
                    isCommandRunning = false;
                    return 3;
                } else {
                    bysubop = (byte) 9;
                    if (resData.resData.length > 11) {
                        bysubop = resData.resData[11];
                        byGrsiOp = resData.resData[10];
                        if ((byGrsiOp == (byte) 0xEE) && (bysubop == (byte) 0xF0)) {
                            break;
                        }
                        if (bysubop != (byte) 0x00) {
                            // Any non-zero status becomes 9. This keeps the while condition true,
                            // so the command is resent while attempts remain. The value returned
                            // is mapped from resData, not from bysubop.
                            bysubop = (byte) 9;//bypass the loop
                        }
                    }
                }
            }
        } while ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x03));

        int statusCode = mapResponseCode(startRet, resData);

        isCommandRunning = false;
        return statusCode;
    }

    /**
     * Results are reported both as the return value and in resData.statusCode. A null resData is
     * the only case that returns without setting statusCode.
     */
    public int emv_setApplicationData(String AID, byte[] appData, ResDataStruct resData) {
        if (resData == null)
            return 27392;

        if ((!readyForNextCommand) || (!readyForCardSwipe)) {
            resData.statusCode = 29696;
            return 29696;
        }

        // The AID length is checked in characters (10 to 32) before it is converted to bytes. A
        // null AID returns 4.
        if ((AID == null) || (AID.length() < 10) || (AID.length() > 32)) {
            resData.statusCode = 4;
            return 4;
        }

        // Models without EMV support, and UniPay models, are refused unless they are Kiosk III,
        // PIP or Vendi.
        if ((!supportsEmv()) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) {
            if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
            } else {
                resData.statusCode = 20;
                return 20;
            }
        }

        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }

        byte[] aidBytes = Common.getBytesFromHexString(AID);

        if (aidBytes == null) {
            resData.statusCode = 27392;
            return 27392;
        }


        int resTLVLen = (appData == null ? 0 : appData.length);

        // appData must be 1 to 2032 bytes. A null array counts as length 0 and is rejected.
        if ((resTLVLen <= 0) || (resTLVLen > 2032)) {
            resData.statusCode = 27392;
            return 27392;
        }

        TaskManager.TaskStartRet startRet;

        // Frame layout is [AID length][0][AID][tag count][0][appData]. Example: a 7-byte AID with
        // 20 bytes of appData gives 31 bytes.
        byte[] commandByte = new byte[aidBytes.length + appData.length + 4];
        commandByte[0] = (byte) (aidBytes.length);
        commandByte[1] = (byte) 0;

        System.arraycopy(aidBytes, 0, commandByte, 2, aidBytes.length);
        Map returnMap = null;
        returnMap = Common.processTLV(appData);

        int tagCount = 0;
        // When processTLV returns null, the tag-count pair stays 0, 0. A count above 255 keeps
        // only its low byte.
        if (returnMap != null) {
            Map tagMap = (Map) returnMap.get("tags");
            tagCount = tagMap.size();
            commandByte[2 + aidBytes.length] = (byte) tagCount;
            commandByte[2 + aidBytes.length + 1] = (byte) 0;
        }

        System.arraycopy(appData, 0, commandByte, 2 + aidBytes.length + 2, appData.length);

        isCommandRunning = true;
        waitForIdle();

        byte bysubop = (byte) 9;
        byte byGrsiOp = (byte) 0;
        byte sub1 = (byte) 0x60;
        byte sub2 = (byte) 3;
        byte[] btaGrsi = Common.grsiP2Command(sub1, sub2, commandByte);
        String command = Common.getHexStringFromBytes(btaGrsi);
        int maxLoopNum_local = 0;
        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
            if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
            } else {
            }

            do {
                startRet = sendCommand(command, 0, resData);
                maxLoopNum_local++;
                if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if ((resData.resData.length == 1) && (resData.resData[0] == 0x0)) {
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        bysubop = (byte) 9;
                        if (resData.resData.length > 11) {
                            bysubop = resData.resData[11];
                            byGrsiOp = resData.resData[10];
                            if ((byGrsiOp == (byte) 0xEE) && (bysubop == (byte) 0xF0)) {
                                break;
                            }
                            if (bysubop != (byte) 0x00) {
                                bysubop = (byte) 9;//bypass the loop
                            }
                        }
                    }
                }
                // The 100 ms pause comes only between attempts, never after the last one. An
                // interrupt only cuts the pause short, and the retries go on.
                if ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x60)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x60));

        } else {
            if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
                // This model takes [AID length][AID][appData] with no tag count, behind a fixed
                // 7-byte prefix. Example: a 7-byte AID with 20 bytes of appData gives 28 data
                // bytes and a 35-byte frame.
                byte[] data = new byte[aidBytes.length + appData.length + 1];
                data[0] = (byte) aidBytes.length;
                System.arraycopy(aidBytes, 0, data, 1, aidBytes.length);
                System.arraycopy(appData, 0, data, aidBytes.length + 1, appData.length);
                byte[] preamble = new byte[data.length + 7];
                preamble[0] = (byte) 0xdf;
                preamble[1] = (byte) 0xee;
                preamble[2] = (byte) 0x2d;
                preamble[3] = (byte) 0x01;
                preamble[4] = (byte) 0x08;
                preamble[5] = (byte) 0x9f;
                preamble[6] = (byte) 0x06;
                System.arraycopy(data, 0, preamble, 7, data.length);
                sub1 = (byte) 0x04;
                sub2 = (byte) 0x02;
                btaGrsi = Common.grsiP2Command(sub1, sub2, preamble);
                command = Common.getHexStringFromBytes(btaGrsi);
                do {
                    startRet = sendCommand(command, 0, resData);
                    maxLoopNum_local++;
                    if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                        if (resData.resData == null) {
                            isCommandRunning = false;
                            resData.statusCode = 21;
                            return 21;
                        } else if ((resData.resData.length == 1) && (resData.resData[0] == 0x0)) {
                            isCommandRunning = false;
                            resData.statusCode = 3;
                            return 3;
                        } else {
                            bysubop = (byte) 9;
                            if (resData.resData.length > 11) {
                                bysubop = resData.resData[11];
                                byGrsiOp = resData.resData[10];
                                if ((byGrsiOp == (byte) 0xEE) && (bysubop == (byte) 0xF0)) {
                                    break;
                                }
                                if (bysubop != (byte) 0x00) {
                                    bysubop = (byte) 9;//bypass the loop
                                }
                            }
                        }
                    }
                } while ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x04));

            } else {
                if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
                    // These two models get the tag-count layout built above. Other models in this
                    // branch get the layout without tag count. Either way the command is sent
                    // once, without retries.
                    command = "7246" + "01" + "03" + Common.bytesToHex(commandByte);
                    startRet = sendCommand(command, 0, resData);
                } else {
                    byte[] data = new byte[aidBytes.length + appData.length + 1];
                    data[0] = (byte) aidBytes.length;
                    System.arraycopy(aidBytes, 0, data, 1, aidBytes.length);
                    System.arraycopy(appData, 0, data, aidBytes.length + 1, appData.length);
                    command = "7246" + "81" + "03" + Common.bytesToHex(data);
                    startRet = sendCommand(command, 0, resData);
                }
            }
        }
        int statusCode = mapResponseCode(startRet, resData);

        isCommandRunning = false;
        resData.statusCode = statusCode;
        return statusCode;
    }

    /**
     * On NEO2 models the reply can arrive in several frames. They are merged into one buffer
     * before the AID list is parsed.
     */
    public int ctls_retrieveAidList(ResDataStruct resData) {

        if (resData == null)
            return 27392;

        if ((!readyForNextCommand) || (!readyForCardSwipe)) {
            resData.statusCode = 29696;
            return 29696;
        }

        // Only the listed models accept this command; all others get 20.
        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
        } else {
            resData.statusCode = 20;
            return 20;
        }

        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet startRet;

        byte[] commandByte = {};

        byte bysubop = (byte) 9;
        byte byGrsiOp = (byte) 0;
        byte sub1 = (byte) 0x03;
        byte sub2 = (byte) 0x05;

        isCommandRunning = true;
        waitForIdle();
        int maxLoopNum_local = 0;

        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
            do {
                byte[] btaGrsi = Common.grsiP2Command(sub1, sub2, commandByte);
                String command = Common.getHexStringFromBytes(btaGrsi);
                startRet = sendCommand(command, 0, resData);
                maxLoopNum_local++;
                if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if ((resData.resData.length == 1) && (resData.resData[0] == 0x0)) {
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        bysubop = (byte) 9;
                        if (resData.resData.length > 11) {
                            bysubop = resData.resData[11];
                            byGrsiOp = resData.resData[10];
                            if ((byGrsiOp == (byte) 0xEE) && (bysubop == (byte) 0xF0)) {
                                break;
                            }
                        }
                    }
                }
                // This loop leaves out the collapse to 9, so status 0x63 survives and ends the
                // retries as a success. The read loop below then picks up the remaining data.
                if ((maxLoopNum_local < maxLoopNum) && ((bysubop != (byte) 0x00 && bysubop != (byte) 0x63) || byGrsiOp != (byte) 0x03))  //0x63=> more data
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while ((maxLoopNum_local < maxLoopNum) && ((bysubop != (byte) 0x00 && bysubop != (byte) 0x63) || byGrsiOp != (byte) 0x03));
            // After entering READY_FOR_NEXT_COMMAND, read repeatedly to get all data
            byte[] Retdata = new byte[resData.resData.length];
            System.arraycopy(resData.resData, 0, Retdata, 0, Retdata.length);
            // The total length is read from bytes 12..13, high byte first, and is 0 when the frame
            // has 13 bytes or fewer. Example: 0x01, 0x2C gives 300.
            int totalLen = (Retdata.length > 13) ? ((Retdata[12] & 0xFF) << 8) + ((Retdata[13] & 0xFF)) : 0;
            // This loop ends only when a read brings a byte 11 other than 0x63, or when the length
            // check breaks out. A read of 14 bytes or fewer leaves bysubop unchanged, so the loop
            // reads again.
            while (bysubop == (byte) 0x63)    //0x63=> more data
            {
                long start_cur_time = System.currentTimeMillis();
                if (isBluetoothLeDevice()) {
                    // Follow-up frames are read straight from the transport with no command
                    // resent. The transport is BLE when isBluetoothLeDevice() says so, and the
                    // static USB HID link otherwise.
                    bluetoothLE.readMessage(1, start_cur_time, resData, true);
                } else {
                    usbHid.readMessage(1, start_cur_time, resData, true);
                }
                //process response data
                if ((resData.resData != null) && (resData.resData.length > 14)) {
                    bysubop = resData.resData[11];
                    int dataLen = ((resData.resData[12] & 0xFF) << 8) + ((resData.resData[13] & 0xFF));
                    // Stops merging when the declared length runs past the bytes after the 14-byte
                    // header. Example: a 30-byte frame declaring 20 bytes is rejected, since only
                    // 16 bytes follow the header.
                    if ((dataLen > resData.resData.length - 14) || (Retdata.length < 14)) {
                        break;
                    }
                    Retdata[11] = resData.resData[11];
                    if (dataLen > 0) {
                        totalLen += dataLen;
                        // The running total goes back into bytes 12..13 high byte first, so only
                        // its low 16 bits are kept. Example: 300 + 50 = 350 is written as 0x01,
                        // 0x5E.
                        Retdata[12] = (byte) (totalLen >> 8);
                        Retdata[13] = (byte) (totalLen);
                        byte[] tempData = new byte[Retdata.length + dataLen];
                        // Drops the last two bytes of the frame collected so far and appends the
                        // new payload in their place, leaving two zero bytes at the end. Example:
                        // Retdata of 20 bytes and dataLen 10 give a 30-byte array, with bytes
                        // 0..17 kept, payload at 18..27, and 28..29 zero.
                        System.arraycopy(Retdata, 0, tempData, 0, Retdata.length - 2);
                        System.arraycopy(resData.resData, 14, tempData, Retdata.length - 2, dataLen);
                        Retdata = new byte[tempData.length];
                        System.arraycopy(tempData, 0, Retdata, 0, tempData.length);
                        resData.resData = new byte[Retdata.length];
                        System.arraycopy(Retdata, 0, resData.resData, 0, Retdata.length);
                    }
                }
            }
            UMLog.i("IDT_Device", "ctls_retrieveAidList final data: " + Common.base16Encode(resData.resData));
        } else {
            do {
                byte[] btaGrsi = Common.grsiP2Command(sub1, sub2, commandByte);
                String command = Common.getHexStringFromBytes(btaGrsi);
                startRet = sendCommand(command, 0, resData);
                maxLoopNum_local++;
                if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if ((resData.resData.length == 1) && (resData.resData[0] == 0x0)) {
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        bysubop = (byte) 9;
                        if (resData.resData.length > 11) {
                            bysubop = resData.resData[11];
                            byGrsiOp = resData.resData[10];
                            if ((byGrsiOp == (byte) 0xEE) && (bysubop == (byte) 0xF0)) {
                                break;
                            }
                            if (bysubop != (byte) 0x00) {
                                bysubop = (byte) 9;//bypass the loop
                            }
                        }
                    }
                }
                if ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x03)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x03));
        }

        // Entries of zero length stay null in stringArray. A null list leaves stringArray null.
        byte[][] aidList = Common.getAIDList(resData.resData, true);
        if (aidList != null) {
            resData.stringArray = new String[aidList.length];
            for (int i = 0; i < resData.stringArray.length; i++) {
                if (aidList[i].length > 0)
                    resData.stringArray[i] = Common.base16Encode(aidList[i]);
            }
        }
        else {
            resData.stringArray = null;
        }
        // The status comes from the last attempt's start result and response. It is taken before
        // parseResponseData runs.
        int statusCode = mapResponseCode(startRet, resData);

        parseResponseData(resData, 0);
        isCommandRunning = false;
        resData.statusCode = statusCode;
        return statusCode;
    }

    public int emv_retrieveAidList(ResDataStruct resData) {

        if (resData == null)
            return 27392;

        if ((!readyForNextCommand) || (!readyForCardSwipe)) {
            resData.statusCode = 29696;
            return 29696;
        }

        if ((!supportsEmv()) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) {
            resData.statusCode = 20;
            return 20;
        }

        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet startRet;

        byte[] commandByte = {};

        byte bysubop = (byte) 9;
        byte byGrsiOp = (byte) 0;
        byte sub1 = (byte) 0x60;
        byte sub2 = (byte) 0x07;

        isCommandRunning = true;
        waitForIdle();
        int maxLoopNum_local = 0;

        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
            if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
            } else {
            }

            do {
                byte[] btaGrsi = Common.grsiP2Command(sub1, sub2, commandByte);
                String command = Common.getHexStringFromBytes(btaGrsi);
                startRet = sendCommand(command, 0, resData);
                maxLoopNum_local++;
                if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if ((resData.resData.length == 1) && (resData.resData[0] == 0x0)) {
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        bysubop = (byte) 9;
                        if (resData.resData.length > 11) {
                            bysubop = resData.resData[11];
                            byGrsiOp = resData.resData[10];
                            if ((byGrsiOp == (byte) 0xEE) && (bysubop == (byte) 0xF0)) {
                                break;
                            }
                            if (bysubop != (byte) 0x00) {
                                bysubop = (byte) 9;//bypass the loop
                            }
                        }
                    }
                }
                if ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x60)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x60));

        } else if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
            // This model is queried with the same 0x03/0x05 command as the contactless list, and
            // it expects byte 10 to echo 0x03.
            byte bySub1 = (byte) 0x03;
            byte bySub2 = (byte) 0x05;
            do {
                byte[] btaGrsi = Common.grsiP2Command(bySub1, bySub2, commandByte);
                String command = Common.getHexStringFromBytes(btaGrsi);
                startRet = sendCommand(command, 0, resData);
                maxLoopNum_local++;
                if (startRet == TaskManager.TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if ((resData.resData.length == 1) && (resData.resData[0] == 0x0)) {
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        bysubop = (byte) 9;
                        if (resData.resData.length > 11) {
                            bysubop = resData.resData[11];
                            byGrsiOp = resData.resData[10];
                            if ((byGrsiOp == (byte) 0xEE) && (bysubop == (byte) 0xF0)) {
                                break;
                            }
                            if (bysubop != (byte) 0x00) {
                                bysubop = (byte) 9;//bypass the loop
                            }
                        }
                    }
                }
            } while ((maxLoopNum_local < maxLoopNum) && (bysubop != (byte) 0x00 || byGrsiOp != (byte) 0x03));
        } else {
            // Here the command is sent once, with no retry loop.
            if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
                String command = "7246" + "03" + "01";
                startRet = sendCommand(command, 0, resData);
            } else {
                String command = "7246" + "81" + "04";
                startRet = sendCommand(command, 0, resData);
            }
        }


        byte[][] aidList = Common.getAIDList(resData.resData, false);
        if (aidList != null) {
            resData.stringArray = new String[aidList.length];
            for (int i = 0; i < resData.stringArray.length; i++) {
                if (aidList[i].length > 0)
                    resData.stringArray[i] = Common.base16Encode(aidList[i]);
            }
        }
        else {
            resData.stringArray = null;
        }
        int statusCode = mapResponseCode(startRet, resData);

        parseResponseData(resData, 0);

        isCommandRunning = false;
        resData.statusCode = statusCode;
        return statusCode;
    }

}
