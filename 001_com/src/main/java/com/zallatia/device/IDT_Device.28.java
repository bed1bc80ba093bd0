package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Locale;
import java.util.Map;

/**
 * Most state flags here are static, so every instance shares them and a change made through one
 * instance is seen by all.
 */
public class IDT_Device {
    private final TaskManager taskManager;
    private final CommManagerAudio audioCommManager;
    private IDTechBluetooth bluetooth = null;
    public OnReceiverListener m_recListener;
    private OnReceiverListenerLCD lcdListener;
    private Map<String, byte[]> dataByKey = null;
    public static boolean emvCancelTransaction = false;
    private IDTMSRData msrData;
    /**
     * Upper bound on how many times the completion and result loops send their command; at the
     * default of 1 each loop sends exactly once.
     */
    public static int maxLoopNum = 1;
    /**
     * Passed as the timeout to sendCommand; methods that start a background thread copy it to a
     * local first.
     */
    private static int timeout = 0;
    private boolean augustaActive = false;
    private boolean augustaBusy = false;
    public static boolean readyForNextCommand = true;
    public static boolean isBurstModeOn = false;
    public static boolean isAutoPollOn = false;
    public static boolean isCommandRunning = false;
    private static boolean isCardReady = false;
    public static boolean readyForCardSwipe = true;
    public static boolean cardSeated = false;
    private static boolean fastEmvEnabled = false;
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    public static boolean _isTTK = false;

    /**
     * Returns 1 without sending anything when no device is connected.
     */
    public int emv_callbackResponseMSR(byte[] data) {
        if(!this.device_isConnected()) {
            return 1;
        } else {
            // The payload length goes in as two bytes, low byte first; for 300 bytes that is 2C
            // then 01, giving "2C01" ahead of the data.
            byte lenL = (byte)(data.length & 255);
            byte lenH = (byte)(data.length >> 8 & 255);
            byte[] lenArray = new byte[]{lenL, lenH};
            String len = Common.bytesToHex(lenArray);
            String cmd = Common.bytesToHex(data);
            cmd = len + cmd;
            // The fixed prefix goes in front of the length, so the order on the wire is prefix,
            // length, data.
            cmd = "72490306" + cmd;
            ResDataStruct resData;
            TaskManager.TaskStartRet rt = this.sendCommand(cmd, 0, resData = new ResDataStruct());
            return rt == TaskManager.TaskStartRet.SUCCESS?this.mapResponseCode(rt, resData):this.mapResponseCode(rt, resData);
        }
    }

    /**
     * bytePat selects the command: -1 sends one request and waits for its reply, 0 sends a fixed
     * one-byte payload without waiting, and any other value sends byte1 and byte2 in a framed
     * payload. Returns 29696 when either ready flag is false.
     */
    public int emv_callbackResponsePIN(int bytePat, final byte[] byte1, final byte[] byte2) {
        if(readyForNextCommand && readyForCardSwipe) {
            if (!this.device_isConnected()) {
                return 1;
            } else {
                isCommandRunning = true;
                waitForIdle();
                ResDataStruct resData = new ResDataStruct();
                String cmd;
                if(bytePat == -1) {
                    cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 5, (byte) 1, new byte[0]));
                    this.sendCommand(cmd, 0, resData);
                } else if(bytePat == 0) {
                    cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 97, (byte) 2, new byte[]{(byte) 0}));
                    this.sendCommandOnly(cmd, 0);
                } else {
                    // The 5 header bytes are bytePat, byte1 length, 0, byte2 length, 0. With 4
                    // bytes in byte1 and 3 in byte2 this gives 12 bytes.
                    int respLen = 5 + (byte2 == null ? 0 : byte2.length);
                    if (byte1 != null) {
                        respLen += byte1.length;
                    }
                    byte[] respData = new byte[respLen];
                    int indexPTR = 0;
                    respData[indexPTR++] = (byte) bytePat;
                    if (byte1 != null) {
                        // Only the low byte of each length is stored, and the byte after it is
                        // always zero.
                        respData[indexPTR++] = (byte) byte1.length;
                    } else {
                        respData[indexPTR++] = (byte) 0;
                    }

                    respData[indexPTR++] = (byte) 0;
                    if (byte1 != null && byte1.length > 0) {
                        for (int index = 0; index < byte1.length; ++index) {
                            respData[indexPTR++] = byte1[index];
                        }
                    }

                    respData[indexPTR++] = byte2 == null ? (byte) 0 : (byte) byte2.length;
                    respData[indexPTR++] = (byte) 0;
                    if (byte2 != null) {
                        for (int index = 0; index < byte2.length; ++index) {
                            respData[indexPTR++] = byte2[index];
                        }
                    }

                    cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 97, (byte) 2, respData));
                    this.sendCommandOnly(cmd, 0);
                }
                // Burst mode ends up on for every bytePat other than 0, including -1.
                if(bytePat == 0) {
                    isBurstModeOn = false;
                } else {
                    isBurstModeOn = true;
                }

                // cardSeated survives only when burst mode is off and auto poll is on.
                if(isBurstModeOn || !isAutoPollOn) {
                    cardSeated = false;
                }

                isCommandRunning = false;
                // The anonymous Runnable needs an effectively final value, so the thread uses the
                // timeout from this moment, not any later change.
                final int timoutTemp = timeout;
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        IDT_Device.this.emv_secondResponse(timoutTemp, 1, null);
                    }
                })).start();
                // Returns at once; the second response is handled by emv_secondResponse on the
                // background thread.
                return 0;
            }
        } else {
            return 29696;
        }
    }

    public int emv_completeTransaction(boolean isOnline, byte[] reason, byte[] respData, byte[] authCode, byte[] issuerData) {
        // By default online sends "00" and offline "01"; the device types checked below use the
        // opposite values.
        String cmd = "00";
        if(!isOnline) {
            cmd = "01";
        }

        if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            cmd = "00";
            if(isOnline) {
                cmd = "01";
            }
        }

        // Other device types, and UniPay even with EMV support, get 20 back.
        if(supportsEmv() && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            if(!this.device_isConnected()) {
                return 1;
            } else {
                isCommandRunning = true;
                waitForIdle();
                ResDataStruct resData = new ResDataStruct();
                TaskManager.TaskStartRet ret;
                if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    this.augustaActive = true;
                }

                // The tag payload is appended only when isOnline is false; otherwise the command
                // is just the one-byte flag.
                if(!isOnline) {
                    if(reason == null) {
                        isCommandRunning = false;
                        return 27392;
                    }

                    // Every early return here clears isCommandRunning first. reason must be
                    // exactly 2 bytes, and each of the other arrays may be null (sent as empty) or
                    // up to 2032 bytes.
                    if(reason.length != 2) {
                        isCommandRunning = false;
                        return 27392;
                    }

                    if(respData == null) {
                        respData = new byte[0];
                    } else if(respData.length > 2032) {
                        isCommandRunning = false;
                        return 27392;
                    }

                    if(authCode == null) {
                        authCode = new byte[0];
                    } else if(authCode.length > 2032) {
                        isCommandRunning = false;
                        return 27392;
                    }

                    if(issuerData == null) {
                        issuerData = new byte[0];
                    } else if(issuerData.length > 2032) {
                        isCommandRunning = false;
                        return 27392;
                    }

                    // Tag byte 0x8A followed by a one-byte length, then the reason bytes.
                    byte[] tagHeader = new byte[]{(byte)('\u008a'), (byte)(reason.length)};
                    String tagHex = cmd + Common.getHexStringFromBytes(tagHeader);
                    cmd = tagHex + Common.getHexStringFromBytes(reason);
                    if(respData.length > 0) {
                        tagHeader = new byte[]{(byte)('\u0091'), (byte)(respData.length)};
                        tagHex = cmd + Common.getHexStringFromBytes(tagHeader);
                        cmd = tagHex + Common.getHexStringFromBytes(respData);
                    }

                    // authCode and issuerData are appended as given, with no tag or length added
                    // here.
                    if(authCode.length > 0) {
                        cmd = cmd + Common.getHexStringFromBytes(authCode);
                    }

                    if(issuerData.length > 0) {
                        String issuerHex = Common.getHexStringFromBytes(issuerData);
                        // For TTK the marker is removed from the issuer data before sending, and
                        // isCardReady is set.
                        if(_isTTK && issuerHex.contains("DFEF510101")) {
                            issuerHex = issuerHex.replace("DFEF510101", "");
                            isCardReady = true;
                        }

                        cmd = cmd + issuerHex;
                    }

                    // TTK mode appends a fixed list of tag numbers to every offline completion.
                    if(_isTTK) {
                        String ttkTags = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
                        cmd = cmd + ttkTags;
                    }
                }

                // break dispatch skips the remaining device branches and goes to the common
                // mapResponseCode return.
                dispatch:
                {
                    // rtByte starts at 9 so that a failed or short reply never meets the loop's
                    // exit test.
                    byte rtByte = 9;
                    byte statusByte = 0;
                    if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                        cmd = "724603" + cmd;
                        ret = this.sendCommand(cmd, timeout, resData);
                        if(resData.resData != null && resData.resData.length != 0) {
                            byte[] resBytes = resData.resData;
                            // Recognised error shapes, with the code read big-endian from two
                            // bytes: a 9-byte reply with 21 at index 3 uses indexes 4 and 5, so 01
                            // and 02 give 258.
                            if(resData.resData.length == 9 && resBytes[3] == 21) {
                                isCommandRunning = false;
                                return resBytes[5] + (resBytes[4] << 8);
                            }

                            if(resData.resData.length == 3 && resBytes[0] == 21) {
                                isCommandRunning = false;
                                return resBytes[2] + (resBytes[1] << 8);
                            }

                            if(resData.resData.length == 2) {
                                isCommandRunning = false;
                                return resBytes[1] + (resBytes[0] << 8);
                            }

                            if(ret != TaskManager.TaskStartRet.SUCCESS) {
                                isCommandRunning = false;
                                return resBytes[2] + (resBytes[1] << 8);
                            }
                            break dispatch;
                        }

                        // A null or empty reply returns 9.
                        isCommandRunning = false;
                        return 9;
                    }

                    if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                        if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                            // A pending cancel returns 6144 before anything is sent.
                            if(emvCancelTransaction) {
                                return 6144;
                            }

                            int loopNum = 0;

                            // Repeats until byte 10 is 2 and byte 11 is 0, or maxLoopNum sends are
                            // used. There is no pause between tries here, unlike the 450 ms in the
                            // loop further down.
                            do {
                                String p2Cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 2, (byte) 6, Common.getBytesFromHexString(cmd)));
                                ret = this.sendCommand(p2Cmd, timeout, resData);
                                ++loopNum;
                                if(ret == TaskManager.TaskStartRet.SUCCESS) {
                                    if(resData.resData == null) {
                                        isCommandRunning = false;
                                        return 21;
                                    }

                                    if(resData.resData.length == 1 && resData.resData[0] == 0) {
                                        isCommandRunning = false;
                                        return 3;
                                    }

                                    rtByte = 9;
                                    if(resData.resData.length > 11) {
                                        rtByte = resData.resData[11];
                                        statusByte = resData.resData[10];
                                        // The byte pair EE/F0 at indexes 10 and 11 ends the call
                                        // at once with the mapped code.
                                        if(statusByte == -18 && rtByte == -16) {
                                            isCommandRunning = false;
                                            return this.mapResponseCode(ret, resData);
                                        }
                                    }
                                }
                            } while(loopNum < maxLoopNum && (rtByte != 0 || statusByte != 2));

                            isCommandRunning = false;
                            IDTEMVData emvData = new IDTEMVData();
                            int tagIndex;
                            // Searches for tag bytes DF EE 25. The bound check lets the length
                            // byte and two value bytes after the tag be read.
                            if((tagIndex = Common.indexOf(resData.resData, new byte[]{(byte)('\uffdf'), (byte)('\uffee'), (byte)37})) != -1 && tagIndex + 5 < resData.resData.length) {
                                tagIndex += 3;
                                byte[] resBytes = resData.resData;
                                if((resBytes[tagIndex] & 255) == 2) {
                                    if(resBytes[tagIndex + 1] == 2) {
                                        emvData.result = 0;
                                    }

                                    // In the first value byte, bit 1 flags a reversal and bit 0 an
                                    // advice. For value bytes 06 03, reversal is true, advice is
                                    // false, and result is (04 << 8) + 03 = 1027.
                                    emvData.emv_hasReversal = (resBytes[tagIndex + 1] & 2) != 0;
                                    emvData.emv_hasAdvise = (resBytes[tagIndex + 1] & 1) != 0;
                                }

                                emvData.result = ((resBytes[tagIndex + 1] & 252) << 8) + resBytes[tagIndex + 2];
                            } else if(rtByte == 0) {
                                emvData.result = 2;
                            } else {
                                emvData.result = 3;
                            }

                            if(resData.resData.length > 18) {
                                byte[] resBytes = resData.resData;
                                // Bytes 12 and 13 hold a big-endian length that counts the
                                // card-info byte at index 14. So 00 21 means 32 TLV bytes copied
                                // from index 15.
                                int tlvLength = (resBytes[13] & 255) + ((resBytes[12] & 255) << 8) - 1;
                                byte cardInfo = resBytes[14];
                                // In the card-info byte, bit 0 sets cardType and bit 1 sets
                                // encryptionMode.
                                emvData.cardType = cardInfo & 1;
                                emvData.encryptionMode = cardInfo >> 1 & 1;
                                // The bound check keeps the copy inside the reply; a zero length
                                // field gives -1 and is skipped.
                                if(tlvLength >= 0 && tlvLength <= resBytes.length - 15) {
                                    byte[] tlvBytes = new byte[tlvLength];
                                    System.arraycopy(resData.resData, 15, tlvBytes, 0, tlvBytes.length);
                                    Map tlvMap;
                                    if((tlvMap = Common.processTLV(tlvBytes)) != null) {
                                        emvData.unencryptedTags = (Map) tlvMap.get("tags");
                                        emvData.encryptedTags = (Map) tlvMap.get("encrypted");
                                        emvData.maskedTags = (Map) tlvMap.get("masked");
                                    }
                                }

                                // msrData is replaced by a new object that carries only the
                                // result.
                                this.msrData = new IDTMSRData();
                                this.msrData.result = emvData.result;
                            }

                            isCommandRunning = false;
                            // buildFastEmv runs before clearSensitiveEmvTags, so it sees emvData
                            // as parsed.
                            if(fastEmvEnabled) {
                                this.buildFastEmv(emvData);
                            }

                            emvData = clearSensitiveEmvTags(emvData);
                            // m_recListener must be set by this point.
                            this.m_recListener.emvTransactionData(emvData);
                            return this.mapResponseCode(ret, resData);
                        }

                        if(emvCancelTransaction) {
                            return 6144;
                        }

                        int loopNum = 0;

                        do {
                            UMLog.i("**emv_completeTransaction**", "loopNum: " + loopNum + " _timeout: " + timeout);
                            String p2Cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 18, Common.getBytesFromHexString(cmd)));
                            ret = this.sendCommand(p2Cmd, timeout, resData);
                            ++loopNum;
                            if(ret == TaskManager.TaskStartRet.SUCCESS) {
                                if(resData.resData == null) {
                                    isCommandRunning = false;
                                    return 21;
                                }

                                if(resData.resData.length == 1 && resData.resData[0] == 0) {
                                    isCommandRunning = false;
                                    return 3;
                                }

                                UMLog.i("**emv_completeTransaction**", "respData.resData " + Common.base16Encode(resData.resData));
                                rtByte = 9;
                                if(resData.resData.length > 11) {
                                    rtByte = resData.resData[11];
                                    statusByte = resData.resData[10];
                                    if(statusByte == -18 && rtByte == -16) {
                                        break;
                                    }
                                }
                            }

                            // Pauses only when another send will follow, using the same test as
                            // the loop condition. An interrupt just ends the pause early.
                            if(loopNum < maxLoopNum && (rtByte != 99 && rtByte != 0 || statusByte != 96)) {
                                try {
                                    Thread.sleep(450L);
                                } catch (InterruptedException e) {
                                    ;
                                }
                            }

                            UMLog.i("**emv_completeTransaction**", "loopNum: " + loopNum + " maxLoopNum: " + maxLoopNum + " rt: " + rtByte);
                        } while(loopNum < maxLoopNum && (rtByte != 99 && rtByte != 0 || statusByte != 96));

                        UMLog.i("**emv_completeTransaction**", "rt: " + rtByte);
                        // A byte 11 of 0 or 99 both count as success; anything else returns the
                        // mapped code.
                        if(rtByte != 99 && rtByte != 0) {
                            isCommandRunning = false;
                            return this.mapResponseCode(ret, resData);
                        }

                        final int timeoutTemp = timeout;
                        // A reply over 100 bytes is passed straight to emv_secondResponse on this
                        // thread. A shorter reply starts a thread that calls it with null data.
                        if(resData.resData.length > 100) {
                            this.emv_secondResponse(timeoutTemp, 3, resData);
                        } else {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    IDT_Device.this.emv_secondResponse(timeoutTemp, 3, null);
                                }
                            })).start();
                        }
                        break dispatch;
                    }

                    // Blocks with no time limit until augustaBusy is cleared, checking every 100
                    // ms.
                    if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                        while(this.augustaBusy) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                ;
                            }
                        }
                    }

                    cmd = "72460503" + cmd;
                    ret = this.sendCommand(cmd, timeout, resData);
                    if(resData.resData == null || resData.resData.length == 0) {
                        isCommandRunning = false;
                        return 9;
                    }

                    byte[] resBytes = resData.resData;
                    if(resData.resData.length == 9 && resBytes[3] == 21) {
                        isCommandRunning = false;
                        return resBytes[5] + (resBytes[4] << 8);
                    }

                    if(resData.resData.length == 3 && resBytes[0] == 21) {
                        isCommandRunning = false;
                        return resBytes[2] + (resBytes[1] << 8);
                    }

                    if(resData.resData.length == 2) {
                        isCommandRunning = false;
                        return resBytes[1] + (resBytes[0] << 8);
                    }

                    if(ret != TaskManager.TaskStartRet.SUCCESS) {
                        isCommandRunning = false;
                        return resBytes[2] + (resBytes[1] << 8);
                    }

                    final int timeoutTemp = timeout;
                    if(resData.resData.length > 100) {
                        this.emv_secondResponse(timeoutTemp, 3, resData);
                    } else {
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                IDT_Device.this.emv_secondResponse(timeoutTemp, 3, null);
                            }
                        })).start();
                    }
                }

                return this.mapResponseCode(ret, resData);
            }
        } else {
            return 20;
        }
    }

    /**
     * Checks run in this order: ready flags (29696), device type (20), connection (1), then
     * arguments (27392). byte2Tag must be 1 to 2032 bytes and tlvData non-null.
     */
    public int emv_retrieveTransactionResult(byte[] byte2Tag, Map<String, Map<String, byte[]>> tlvData) {
        ResDataStruct resData;
        if(!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        } else if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        } else if(!this.device_isConnected()) {
            return 1;
        } else if(byte2Tag != null && byte2Tag.length != 0 && byte2Tag.length <= 2032 && tlvData != null) {
            resData = new ResDataStruct();
            isCommandRunning = true;
            waitForIdle();
            TaskManager.TaskStartRet rt;
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                int loopNum = 0;
                byte rtByte = 9;
                byte resLen = 0;

                do {
                    String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 19, byte2Tag));
                    rt = this.sendCommand(cmd, timeout, resData);
                    ++loopNum;
                    if(rt == TaskManager.TaskStartRet.SUCCESS) {
                        if(resData.resData == null) {
                            isCommandRunning = false;
                            return 21;
                        }

                        if(resData.resData.length == 1 && resData.resData[0] == 0) {
                            isCommandRunning = false;
                            return 3;
                        }

                        rtByte = 9;
                        if(resData.resData.length > 11) {
                            rtByte = resData.resData[11];
                            resLen = resData.resData[10];
                            if(resLen == -18 && rtByte == -16) {
                                break;
                            }
                        }
                    }

                    // Success needs byte 10 equal to 96 and byte 11 equal to 0; the pause here is
                    // 100 ms.
                    if(loopNum < maxLoopNum && (rtByte != 0 || resLen != 96)) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            ;
                        }
                    }
                } while(loopNum < maxLoopNum && (rtByte != 0 || resLen != 96));

                if(rtByte != 0) {
                    isCommandRunning = false;
                    return this.mapResponseCode(rt, resData);
                }

                byte[] tlvBytes = null;
                int tlvLength = 0;
                if(resData.resData.length > 13) {
                    // The length at bytes 12 and 13 counts the byte at index 14, so tlvLength - 1
                    // bytes are taken from index 15. Values of 1 or less copy nothing.
                    tlvLength = (resData.resData[12] & 255) << 8 | resData.resData[13] & 255;
                }

                if(tlvLength > 1 && tlvLength - 1 <= resData.resData.length - 15) {
                    tlvBytes = new byte[tlvLength - 1];
                    System.arraycopy(resData.resData, 15, tlvBytes, 0, tlvLength - 1);
                    // Entries are merged into the caller's map, replacing any keys already there.
                    tlvData.putAll(Common.processTLV(tlvBytes));
                }
            } else {
                String cmd = "72460701";
                // The tag-list length is written as one byte followed by 00. For 6 tag bytes the
                // command becomes 72460701 06 00 and then the tags.
                cmd = cmd + String.format(Locale.US, "%02X", new Object[]{Byte.valueOf((byte)(byte2Tag.length))});
                cmd = cmd + "00";
                cmd = cmd + Common.getHexStringFromBytes(byte2Tag);
                rt = this.sendCommand(cmd, 0, resData);
                // Needs 6 at index 3. TLV data runs from index 4 up to the last 3 bytes, so a
                // 20-byte reply gives 13 bytes.
                if(resData.resData != null && resData.resData.length > 7 && resData.resData[3] == 6) {
                    byte[] tlvBytes = null;
                    int tlvLength = resData.resData.length - 7;
                    tlvBytes = new byte[tlvLength];
                    System.arraycopy(resData.resData, 4, tlvBytes, 0, tlvLength);
                    tlvData.putAll(Common.processTLV(tlvBytes));
                }
            }

            int resCode = this.mapResponseCode(rt, resData);
            parseResponseData(resData, 0);
            isCommandRunning = false;
            resData.statusCode = resCode;
            return resCode;
        } else {
            return 27392;
        }
    }
}
