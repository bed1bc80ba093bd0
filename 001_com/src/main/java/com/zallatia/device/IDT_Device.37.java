package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;

/**
 * The flags below are static, so they are shared by every instance. Each command runs only while
 * both readyForNextCommand and readyForCardSwipe are true. Otherwise it returns 29696 without
 * sending anything.
 */
public class IDT_Device {
    private final CommManagerAudio audioCommManager;
    private final TaskManager taskManager;
    private IDTechBluetooth bluetooth = null;
    private OnReceiverListenerLCD lcdListener;
    /**
     * This is the number of send attempts per command. With 1, each command is sent exactly once.
     */
    public static int maxLoopNum = 1;
    public static boolean readyForNextCommand = true;
    /**
     * This is set before waitForIdle and cleared on every return that follows a send.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Returns 27392 when resDataRet is null, without touching it. In every other case
     * resDataRet.statusCode is set to the returned value. Only the DEVICE_NEO2_BT and
     * DEVICE_NEO2_USB types are accepted; any other type gives 20, and no connection gives 1.
     */
    public int felica_readWithMac(int blockCount, byte[] blockList, ResDataStruct resDataRet) {
        if (resDataRet == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                resDataRet.statusCode = 20;
                return 20;
            }
            if (!device_isConnected()) {
                resDataRet.statusCode = 1;
                return 1;
            }
            // blockCount must be 1 to 3, and blockList must hold 2 to 3 bytes per block. For
            // example, blockCount 2 accepts 4 to 6 bytes. Other input gives 27392.
            if (blockCount > 0 && blockCount <= 3 && blockList != null && blockList.length >= blockCount << 1 && blockList.length <= blockCount * 3) {
                isCommandRunning = true;
                waitForIdle();
                int i = 0;
                // The layout is [6, blockCount, blockList...], so a 4-byte list gives 6 bytes.
                byte[] pData = new byte[blockList.length + 2];
                pData[0] = 6;
                pData[1] = (byte) blockCount;
                System.arraycopy(blockList, 0, pData, 2, blockList.length);
                byte respCommand = 0;
                byte respStatus = 9;
                TaskManager.TaskStartRet RetVal;
                // Resend until the reader acknowledges the command or the retry limit is reached
                while (true) {
                    RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 67, pData)), 0, resDataRet);
                    i++;
                    if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                        // A null reply (21) and a single zero byte (3) both return at once,
                        // without retrying. isCommandRunning is cleared first.
                        if (resDataRet.resData == null) {
                            isCommandRunning = false;
                            resDataRet.statusCode = 21;
                            return 21;
                        }
                        if (resDataRet.resData.length == 1 && resDataRet.resData[0] == 0) {
                            isCommandRunning = false;
                            resDataRet.statusCode = 3;
                            return 3;
                        }
                        // The status is reset on every attempt, so a reply of 11 bytes or fewer
                        // can never meet the exit test below. respCommand keeps its value from an
                        // earlier attempt.
                        respStatus = 9;
                        if (resDataRet.resData.length > 11) {
                            respStatus = resDataRet.resData[11];
                            respCommand = resDataRet.resData[10];
                            // The reply's command byte is at index 10 and its status byte at index
                            // 11. The pair -18 / -16 ends the loop at once, without counting
                            // against maxLoopNum and without the pause.
                            if (respCommand == -18 && respStatus == -16) {
                                break;
                            }
                            // Any nonzero status is folded to 9, so only an exact 0 counts as
                            // acknowledged.
                            if (respStatus != 0) {
                                respStatus = 9;
                            }
                        }
                    }
                    // The test comes after the send, so at least one attempt is always made
                    // whatever maxLoopNum holds. When sendCommand fails, respStatus keeps its
                    // previous value.
                    if (i >= maxLoopNum || (respStatus == 0 && respCommand == 44)) {
                        break;
                    }
                    // An interrupt only cuts the pause short; the thread's interrupt flag is not
                    // restored.
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }
                // The status comes from the last attempt's RetVal and reply, including when the
                // retry limit ran out.
                int statusCode = mapResponseCode(RetVal, resDataRet);
                parseResponseData(resDataRet, 0);
                isCommandRunning = false;
                resDataRet.statusCode = statusCode;
                return statusCode;
            }
            resDataRet.statusCode = 27392;
            return 27392;
        }
        resDataRet.statusCode = 29696;
        return 29696;
    }

    /**
     * The reply goes into a local ResDataStruct, so the caller gets only the status code. The
     * early returns set no statusCode anywhere.
     */
    public int felica_writeWithMac(byte encryptionMode, byte[] blockData) {
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            // blockData must be exactly 16 bytes, giving an 18-byte payload of [8, encryptionMode,
            // blockData...].
            if (blockData == null || blockData.length != 16) {
                return 27392;
            }
            isCommandRunning = true;
            waitForIdle();
            int i = 0;
            byte[] pData = new byte[blockData.length + 2];
            pData[0] = 8;
            pData[1] = encryptionMode;
            System.arraycopy(blockData, 0, pData, 2, blockData.length);
            byte respCommand = 0;
            byte respStatus = 9;
            TaskManager.TaskStartRet RetVal;
            ResDataStruct resDataRet = new ResDataStruct();
            while (true) {
                RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 67, pData)), 0, resDataRet);
                i++;
                if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                    if (resDataRet.resData == null) {
                        isCommandRunning = false;
                        resDataRet.statusCode = 21;
                        return 21;
                    }
                    if (resDataRet.resData.length == 1 && resDataRet.resData[0] == 0) {
                        isCommandRunning = false;
                        resDataRet.statusCode = 3;
                        return 3;
                    }
                    respStatus = 9;
                    if (resDataRet.resData.length > 11) {
                        respStatus = resDataRet.resData[11];
                        respCommand = resDataRet.resData[10];
                        if (respCommand == -18 && respStatus == -16) {
                            break;
                        }
                        if (respStatus != 0) {
                            respStatus = 9;
                        }
                    }
                }
                if (i >= maxLoopNum || (respStatus == 0 && respCommand == 44)) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            int statusCode = mapResponseCode(RetVal, resDataRet);
            parseResponseData(resDataRet, 0);
            isCommandRunning = false;
            resDataRet.statusCode = statusCode;
            return statusCode;
        }
        return 29696;
    }

    /**
     * Each service code is 2 bytes, so serviceCodeList must be even and non-empty. blockCount must
     * be 1 to 4, with 2 to 3 bytes per block entry.
     */
    public int felica_read(byte[] serviceCodeList, int blockCount, byte[] blockList, ResDataStruct resDataRet) {
        if (resDataRet == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                resDataRet.statusCode = 20;
                return 20;
            }
            if (!device_isConnected()) {
                resDataRet.statusCode = 1;
                return 1;
            }
            if (blockCount > 0 && blockCount <= 4 && blockList != null && blockList.length >= blockCount << 1 && blockList.length <= blockCount * 3 && serviceCodeList != null && serviceCodeList.length >= 2 && serviceCodeList.length % 2 == 0) {
                isCommandRunning = true;
                waitForIdle();
                int i = 0;
                int serviceNumber = serviceCodeList.length / 2;
                // The layout is [6, serviceCount, codes..., blockCount, blocks...]. For example, 2
                // codes (4 bytes) and a 4-byte blockList give 11 bytes, with blockCount at index 6
                // and the blocks from index 7.
                byte[] pData = new byte[serviceCodeList.length + blockList.length + 3];
                pData[0] = 6;
                pData[1] = (byte) serviceNumber;
                System.arraycopy(serviceCodeList, 0, pData, 2, serviceCodeList.length);
                pData[serviceCodeList.length + 2] = (byte) blockCount;
                System.arraycopy(blockList, 0, pData, serviceCodeList.length + 3, blockList.length);
                byte respCommand = 0;
                byte respStatus = 9;
                TaskManager.TaskStartRet RetVal;
                while (true) {
                    RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 65, pData)), 0, resDataRet);
                    i++;
                    if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                        if (resDataRet.resData == null) {
                            isCommandRunning = false;
                            resDataRet.statusCode = 21;
                            return 21;
                        }
                        if (resDataRet.resData.length == 1 && resDataRet.resData[0] == 0) {
                            isCommandRunning = false;
                            resDataRet.statusCode = 3;
                            return 3;
                        }
                        respStatus = 9;
                        if (resDataRet.resData.length > 11) {
                            respStatus = resDataRet.resData[11];
                            respCommand = resDataRet.resData[10];
                            if (respCommand == -18 && respStatus == -16) {
                                break;
                            }
                            if (respStatus != 0) {
                                respStatus = 9;
                            }
                        }
                    }
                    if (i >= maxLoopNum || (respStatus == 0 && respCommand == 44)) {
                        break;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }
                int statusCode = mapResponseCode(RetVal, resDataRet);
                parseResponseData(resDataRet, 0);
                isCommandRunning = false;
                resDataRet.statusCode = statusCode;
                return statusCode;
            }
            resDataRet.statusCode = 27392;
            return 27392;
        }
        resDataRet.statusCode = 29696;
        return 29696;
    }

    /**
     * blockCount may go up to 255 so that it fits in one byte. blockData must hold exactly 16
     * bytes per block.
     */
    public int felica_write(byte[] serviceCodeList, int blockCount, byte[] blockList, byte[] blockData, ResDataStruct resDataRet) {
        if (resDataRet == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                resDataRet.statusCode = 20;
                return 20;
            }
            if (!device_isConnected()) {
                resDataRet.statusCode = 1;
                return 1;
            }
            if (blockCount > 0 && blockCount <= 255 && blockList != null && blockList.length >= blockCount << 1 && blockList.length <= blockCount * 3 && blockData != null && blockData.length == blockCount * 16 && serviceCodeList != null && serviceCodeList.length >= 2 && serviceCodeList.length % 2 == 0) {
                isCommandRunning = true;
                waitForIdle();
                int i = 0;
                int serviceNumber = serviceCodeList.length / 2;
                // The layout is [8, serviceCount, codes..., blockCount, blocks..., data...]. For
                // example, one code, one 2-byte block entry and 16 data bytes give 2 + 2 + 16 + 3
                // = 23 bytes.
                byte[] pData = new byte[serviceCodeList.length + blockList.length + blockData.length + 3];
                pData[0] = 8;
                // The service count is stored in one byte, so only its low 8 bits are kept.
                pData[1] = (byte) serviceNumber;
                System.arraycopy(serviceCodeList, 0, pData, 2, serviceCodeList.length);
                pData[serviceCodeList.length + 2] = (byte) blockCount;
                System.arraycopy(blockList, 0, pData, serviceCodeList.length + 3, blockList.length);
                System.arraycopy(blockData, 0, pData, serviceCodeList.length + blockList.length + 3, blockData.length);
                byte respCommand = 0;
                byte respStatus = 9;
                TaskManager.TaskStartRet RetVal;
                while (true) {
                    RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 65, pData)), 0, resDataRet);
                    i++;
                    if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                        if (resDataRet.resData == null) {
                            isCommandRunning = false;
                            resDataRet.statusCode = 21;
                            return 21;
                        }
                        if (resDataRet.resData.length == 1 && resDataRet.resData[0] == 0) {
                            isCommandRunning = false;
                            resDataRet.statusCode = 3;
                            return 3;
                        }
                        respStatus = 9;
                        if (resDataRet.resData.length > 11) {
                            respStatus = resDataRet.resData[11];
                            respCommand = resDataRet.resData[10];
                            if (respCommand == -18 && respStatus == -16) {
                                break;
                            }
                            if (respStatus != 0) {
                                respStatus = 9;
                            }
                        }
                    }
                    if (i >= maxLoopNum || (respStatus == 0 && respCommand == 44)) {
                        break;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }
                int statusCode = mapResponseCode(RetVal, resDataRet);
                parseResponseData(resDataRet, 0);
                isCommandRunning = false;
                resDataRet.statusCode = statusCode;
                return statusCode;
            }
            resDataRet.statusCode = 27392;
            return 27392;
        }
        resDataRet.statusCode = 29696;
        return 29696;
    }

    public int felica_poll(byte[] pollRequest, ResDataStruct resDataRet) {
        if (resDataRet == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                resDataRet.statusCode = 20;
                return 20;
            }
            if (!device_isConnected()) {
                resDataRet.statusCode = 1;
                return 1;
            }
            // pollRequest must be exactly 2 bytes with a first byte of -1 (0xFF). It is sent
            // as-is, with no prefix byte added.
            if (pollRequest == null || pollRequest.length != 2 || pollRequest[0] != -1) {
                resDataRet.statusCode = 27392;
                return 27392;
            }
            isCommandRunning = true;
            waitForIdle();
            int i = 0;
            byte respCommand = 0;
            byte respStatus = 9;
            TaskManager.TaskStartRet RetVal;
            while (true) {
                // This is the only FeliCa call that passes a nonzero second argument:
                // pollRequest[1] + 1. Because the byte is signed, 3 gives 4 but -1 gives 0.
                RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 64, pollRequest)), pollRequest[1] + 1, resDataRet);
                i++;
                if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                    if (resDataRet.resData == null) {
                        isCommandRunning = false;
                        resDataRet.statusCode = 21;
                        return 21;
                    }
                    if (resDataRet.resData.length == 1 && resDataRet.resData[0] == 0) {
                        isCommandRunning = false;
                        resDataRet.statusCode = 3;
                        return 3;
                    }
                    respStatus = 9;
                    if (resDataRet.resData.length > 11) {
                        respStatus = resDataRet.resData[11];
                        respCommand = resDataRet.resData[10];
                        if (respCommand == -18 && respStatus == -16) {
                            break;
                        }
                        if (respStatus != 0) {
                            respStatus = 9;
                        }
                    }
                }
                if (i >= maxLoopNum || (respStatus == 0 && respCommand == 44)) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            int statusCode = mapResponseCode(RetVal, resDataRet);
            parseResponseData(resDataRet, 0);
            isCommandRunning = false;
            resDataRet.statusCode = statusCode;
            return statusCode;
        }
        resDataRet.statusCode = 29696;
        return 29696;
    }

    /**
     * Only a non-empty serviceCodeList is required here. The count sent is length / 2, so 4 bytes
     * gives 2.
     */
    public int felica_requestService(byte[] serviceCodeList, ResDataStruct resDataRet) {
        if (resDataRet == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                resDataRet.statusCode = 20;
                return 20;
            }
            if (!device_isConnected()) {
                resDataRet.statusCode = 1;
                return 1;
            }
            if (serviceCodeList == null || serviceCodeList.length <= 0) {
                resDataRet.statusCode = 27392;
                return 27392;
            }
            isCommandRunning = true;
            waitForIdle();
            int i = 0;
            int serviceNumber = serviceCodeList.length / 2;
            // The layout is [2, serviceCount, codes...].
            byte[] pData = new byte[serviceCodeList.length + 2];
            pData[0] = 2;
            pData[1] = (byte) serviceNumber;
            System.arraycopy(serviceCodeList, 0, pData, 2, serviceCodeList.length);
            byte respCommand = 0;
            byte respStatus = 9;
            TaskManager.TaskStartRet RetVal;
            while (true) {
                RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 65, pData)), 0, resDataRet);
                i++;
                if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                    if (resDataRet.resData == null) {
                        isCommandRunning = false;
                        resDataRet.statusCode = 21;
                        return 21;
                    }
                    if (resDataRet.resData.length == 1 && resDataRet.resData[0] == 0) {
                        isCommandRunning = false;
                        resDataRet.statusCode = 3;
                        return 3;
                    }
                    respStatus = 9;
                    if (resDataRet.resData.length > 11) {
                        respStatus = resDataRet.resData[11];
                        respCommand = resDataRet.resData[10];
                        if (respCommand == -18 && respStatus == -16) {
                            break;
                        }
                        if (respStatus != 0) {
                            respStatus = 9;
                        }
                    }
                }
                if (i >= maxLoopNum || (respStatus == 0 && respCommand == 44)) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            int statusCode = mapResponseCode(RetVal, resDataRet);
            parseResponseData(resDataRet, 0);
            isCommandRunning = false;
            resDataRet.statusCode = statusCode;
            return statusCode;
        }
        resDataRet.statusCode = 29696;
        return 29696;
    }

    /**
     * pData must be 1 to 255 bytes so that its length fits in the single prefix byte of tagBuf.
     */
    public int felica_SendCommand(byte[] pData, ResDataStruct resDataRet) {
        if (resDataRet == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                resDataRet.statusCode = 20;
                return 20;
            }
            if (!device_isConnected()) {
                resDataRet.statusCode = 1;
                return 1;
            }
            if (pData == null || pData.length <= 0 || pData.length > 255) {
                resDataRet.statusCode = 27392;
                return 27392;
            }
            isCommandRunning = true;
            waitForIdle();
            int i = 0;
            // tagBuf is [length, pData...], so a 3-byte pData gives 4 bytes.
            byte[] tagBuf = new byte[pData.length + 1];
            tagBuf[0] = (byte) pData.length;
            System.arraycopy(pData, 0, tagBuf, 1, pData.length);
            byte respCommand = 0;
            // In this method byTagLenOffset holds the reply's status byte from index 11, the role
            // respStatus plays elsewhere.
            byte byTagLenOffset = 9;
            TaskManager.TaskStartRet RetVal;
            while (true) {
                RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 68, tagBuf)), 0, resDataRet);
                i++;
                if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                    if (resDataRet.resData == null) {
                        isCommandRunning = false;
                        resDataRet.statusCode = 21;
                        return 21;
                    }
                    if (resDataRet.resData.length == 1 && resDataRet.resData[0] == 0) {
                        isCommandRunning = false;
                        resDataRet.statusCode = 3;
                        return 3;
                    }
                    byTagLenOffset = 9;
                    if (resDataRet.resData.length > 11) {
                        byTagLenOffset = resDataRet.resData[11];
                        respCommand = resDataRet.resData[10];
                        if (respCommand == -18 && byTagLenOffset == -16) {
                            break;
                        }
                        if (byTagLenOffset != 0) {
                            byTagLenOffset = 9;
                        }
                    }
                }
                if (i >= maxLoopNum || (byTagLenOffset == 0 && respCommand == 44)) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            int statusCode = mapResponseCode(RetVal, resDataRet);
            parseResponseData(resDataRet, 0);
            isCommandRunning = false;
            resDataRet.statusCode = statusCode;
            return statusCode;
        }
        resDataRet.statusCode = 29696;
        return 29696;
    }

    // Keeps only the data that follows the first response frame, if at least 16 bytes of it are left
    private boolean handleTrailingResponse(TaskManager.TaskStartRet RetVal, ResDataStruct resDataRet) {
        // At least 14 bytes are needed to read indices 12 and 13, which also covers the empty
        // case. On every false return, resData is left unchanged.
        if (resDataRet == null || resDataRet.resData == null || resDataRet.resData.length == 0 || resDataRet.resData.length <= 13) {
            return false;
        }
        int byTagLenOffset = ((resDataRet.resData[12] & 255) << 8) + (resDataRet.resData[13] & 255);
        if (resDataRet.resData.length <= byTagLenOffset + 4 + 12) {
            return false;
        }
        int iTagLenTemp = resDataRet.resData.length - (byTagLenOffset + 4 + 12);
        if (iTagLenTemp < 16) {
            return false;
        }
        byte[] tagBuf = new byte[iTagLenTemp];
        System.arraycopy(resDataRet.resData, byTagLenOffset + 4 + 12, tagBuf, 0, iTagLenTemp);
        resDataRet.resData = tagBuf;
        int statusCode = mapResponseCode(RetVal, resDataRet);
        parseResponseData(resDataRet, 0);
        isCommandRunning = false;
        // Unlike the command methods, this also sets readyForCardSwipe back to true.
        readyForCardSwipe = true;
        resDataRet.statusCode = statusCode;
        return true;
    }

    /**
     * Only the DEVICE_VP8800 and DEVICE_VP8800_BT types are accepted. The reply goes into a local
     * ResDataStruct, so only the status code reaches the caller.
     */
    public int pin_getEncryptedOnlinePIN(int keyIndex, int desKeyType) {
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            // keyIndex must be 0 to 4 and desKeyType 0 to 255. The payload is [desKeyType,
            // keyIndex, 0].
            if (desKeyType < 0 || desKeyType > 255 || keyIndex < 0 || keyIndex > 4) {
                return 27392;
            }
            isCommandRunning = true;
            waitForIdle();
            ResDataStruct commandPIN = new ResDataStruct();
            int i = 0;
            byte[] pData = {(byte) desKeyType, (byte) keyIndex, 0};
            byte respCommand = 0;
            byte respStatus = 9;
            TaskManager.TaskStartRet RetVal;
            // Unlike the FeliCa loops, there is no pause between attempts. Success here means
            // command -125 echoed with status 0.
            do {
                RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 67, pData)), 0, commandPIN);
                i++;
                if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                    if (commandPIN.resData == null) {
                        isCommandRunning = false;
                        commandPIN.statusCode = 21;
                        return 21;
                    }
                    if (commandPIN.resData.length == 1 && commandPIN.resData[0] == 0) {
                        isCommandRunning = false;
                        commandPIN.statusCode = 3;
                        return 3;
                    }
                    respStatus = 9;
                    if (commandPIN.resData.length > 11) {
                        respStatus = commandPIN.resData[11];
                        respCommand = commandPIN.resData[10];
                        if (respCommand == -18 && respStatus == -16) {
                            break;
                        }
                        if (respStatus != 0) {
                            respStatus = 9;
                        }
                    }
                }
            } while (i < maxLoopNum && !(respStatus == 0 && respCommand == -125));
            int statusCode = mapResponseCode(RetVal, commandPIN);
            parseResponseData(commandPIN, 0);
            isCommandRunning = false;
            commandPIN.statusCode = statusCode;
            return statusCode;
        }
        return 29696;
    }

    /**
     * keyIndex must be 0 or 1 and panMode must fit in 16 bits. Only the status code is returned.
     */
    public int pin_getPAN(int keyIndex, int panMode) {
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            if (panMode < 0 || panMode > 65535 || keyIndex < 0 || keyIndex > 1) {
                return 27392;
            }
            isCommandRunning = true;
            waitForIdle();
            ResDataStruct commandPIN = new ResDataStruct();
            int i = 0;
            byte[] pData = {0, 0, 0, 0};
            if (keyIndex == 1) {
                pData[2] = 2;
            }
            // panMode is stored big-endian in bytes 0 and 1, and byte 2 is 2 only for keyIndex 1.
            // For example, panMode 300 with keyIndex 1 gives {1, 44, 2, 0}.
            pData[0] = (byte) (panMode >> 8);
            pData[1] = (byte) panMode;
            byte respCommand = 0;
            byte respStatus = 9;
            TaskManager.TaskStartRet RetVal;
            do {
                RetVal = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 65, pData)), 0, commandPIN);
                i++;
                if (RetVal == TaskManager.TaskStartRet.SUCCESS) {
                    if (commandPIN.resData == null) {
                        isCommandRunning = false;
                        commandPIN.statusCode = 21;
                        return 21;
                    }
                    if (commandPIN.resData.length == 1 && commandPIN.resData[0] == 0) {
                        isCommandRunning = false;
                        commandPIN.statusCode = 3;
                        return 3;
                    }
                    respStatus = 9;
                    if (commandPIN.resData.length > 11) {
                        respStatus = commandPIN.resData[11];
                        respCommand = commandPIN.resData[10];
                        if (respCommand == -18 && respStatus == -16) {
                            break;
                        }
                        if (respStatus != 0) {
                            respStatus = 9;
                        }
                    }
                }
            } while (i < maxLoopNum && !(respStatus == 0 && respCommand == -125));
            int statusCode = mapResponseCode(RetVal, commandPIN);
            parseResponseData(commandPIN, 0);
            isCommandRunning = false;
            commandPIN.statusCode = statusCode;
            return statusCode;
        }
        return 29696;
    }
}
