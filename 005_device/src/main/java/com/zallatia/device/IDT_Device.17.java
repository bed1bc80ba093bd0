/*
 * Sends configuration and key-management commands to a connected card reader and reports the
 * outcome as numeric status codes. The four retrieve/remove methods share one path. They reject a
 * null result holder, a busy state, an unsupported reader or a disconnected reader. Then they
 * raise the shared static isCommandRunning flag, call waitForNotification, choose a command by
 * connectedDevice, send it through sendCommand_helper, and return the code from returnACK, which
 * they also store in respData.statusCode. For newer reader types the command is framed by
 * Common.grsiP2Command and may be resent up to maxLoopNum times. The key-management methods all go
 * through keyCmd, which wraps one value in a tag-length frame and sends it with
 * device_sendGen2Cmd.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
    /**
     * Caps how many passes the resend loops make. At 1 every loop sends exactly once and never
     * sleeps, because loopNum < maxLoopNum is already false after the first pass.
     */
    public static int maxLoopNum = 1;
    /**
     * Instance flag checked first by every command method; when false they return 29696 without
     * sending anything.
     */
    private boolean readyForNextCommand = true;

    /**
     * Static, so it is shared by all instances. It is set before the wait and send, and every
     * return after that point clears it again.
     */
    public static boolean isCommandRunning = false;
    /**
     * Static flag checked alongside readyForNextCommand; when false, commands are refused with
     * 29696.
     */
    public static boolean readyForCardSwipe = true;
    /**
     * Static reader selector that picks both the support checks and the command bytes. With the
     * default UNIMAG value, ctls_retrieveTerminalData returns 20, and the EMV methods fall through
     * to their final fixed-string branch.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Reads the reader's AID list and stores each entry as a hex string in respData.stringArray.
     * Early returns are 27392 for a null holder (nothing is stored, since there is no holder),
     * 29696 when not ready, 20 for an unsupported reader and 1 when disconnected.
     */
    public int emv_retrieveAidList(ResDataStruct respData) {
        if (respData == null)
            return 27392;
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return 29696;
        }
        // UniPay readers are refused even when an ICC device is selected.
        if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        // IDG value and ack value
        int ack_value = 9;
        // idg starts at 0 and ack_value at 9, so a reply too short to carry bytes 10 and 11 counts
        // as not acknowledged and keeps the loop condition true.
        int idg = 0;
        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        // waitForNotification is called only after isCommandRunning is raised, so the flag already
        // shows busy while this wait runs.
        waitForNotification();
        // These reader types use the framed command with group 0x60 and sub-command 7. VP8800
        // types use group 0x03. MiniSmart II and Augusta, and every other type, use fixed hex
        // command strings.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                // Only the VP3300 AJ and UniPay I V types call waitForVivo before sending.
                waitForVivo();
            }
            int loopNum = 0;
            do {
                // The (byte) 0x000007 cast yields plain byte 7, and the empty array means the
                // command carries no data. The frame is turned into hex text because
                // sendCommand_helper takes a string.
                String response = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x000007, new byte[0]));
                r = sendCommand_helper(response, 0, respData);
                loopNum++;
                // When sending did not succeed, ack_value and idg keep their values from the
                // previous pass (or 9 and 0 on the first), so the loop condition still sees a
                // failure.
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    // A successful send with null resData returns 21, and a one-byte reply of 0x00
                    // returns 3. Both exit at once and clear the running flag.
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else {
                        ack_value = 9;
                        int len = respData.resData.length;
                        // Only replies longer than 11 bytes are inspected: byte 10 is read as the
                        // group and byte 11 as the ack, and any nonzero ack becomes 9. For
                        // example, a 12-byte reply with [10]=0x60 and [11]=0x00 ends the loop,
                        // while [11]=0x05 becomes 9 and triggers another pass if one remains.
                        if (len > 11) {
                            ack_value = respData.resData[11] & 0xFF;
                            idg = respData.resData[10] & 0xFF;
                            if (ack_value != 0) ack_value = 9;
                        }
                    }
                }
                // The 100 ms pause happens only when another pass will follow, so the last pass
                // returns without delay. An interrupt during the sleep is swallowed.
                if (loopNum < maxLoopNum
                        && (ack_value != 0 || idg != 0x60)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum
                    && (ack_value != 0 || idg != 0x60));
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            // Same reply checks with group 0x03 and sub-command 5, but this loop has no pause
            // between passes.
            int loopNum = 0;
            do {
                String response = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x000005, new byte[0]));
                r = sendCommand_helper(response, 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else {
                        ack_value = 9;
                        int len = respData.resData.length;
                        if (len > 11) {
                            ack_value = respData.resData[11] & 0xFF;
                            idg = respData.resData[10] & 0xFF;
                            if (ack_value != 0) ack_value = 9;
                        }
                    }
                }
            } while (loopNum < maxLoopNum
                    && (ack_value != 0 || idg != 0x03));
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            // Fixed command strings are sent once, with no retry and no reply-byte checks.
            r = sendCommand_helper("72460301", 0, respData);
        } else {
            r = sendCommand_helper("72468104", 0, respData);
        }
        // The AID list is parsed from resData whichever branch sent the command and whatever r
        // was. A null parse result leaves stringArray null.
        byte[][] getAIDList = com.zallatia.device.Common.getAIDList(respData.resData, false);
        if (getAIDList != null) {
            respData.stringArray = new String[getAIDList.length];
            for (int i = 0; i < respData.stringArray.length; i++) {
                // Empty entries leave a null slot rather than an empty string. For example, two
                // parsed entries where the second is empty give {hex, null}.
                if (getAIDList[i].length > 0) {
                    respData.stringArray[i] = Common.base16Encode(getAIDList[i]);

                }
            }
        } else {
            respData.stringArray = null;
        }
        // returnACK runs before convertIDG(respData, 0), and its result is both stored in
        // statusCode and returned.
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = returnCode;

        return returnCode;
    }
    
    /**
     * Reads contactless terminal data. Only the reader types listed below are accepted; every
     * other type, including the default, gets 20. The other guards match the EMV methods.
     */
    public int ctls_retrieveTerminalData(ResDataStruct respData) {
        if (respData == null)
            return 27392;
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return 29696;
        }
        // This is an allow-list: the check is a chain of inequalities, so only a type matching one
        // of these entries gets past it.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        // IDG value and ack value
        int ack_value = 9;
        int idg = 0;
        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        waitForNotification();
        isCommandRunning = true;
        waitForNotification();
        int loopNum = 0;
        // Sends group 0x03, sub-command 2. It resends with 100 ms pauses while the ack is nonzero
        // or the group byte is not 0x03, up to maxLoopNum passes.
        do {
            String response = Common.getHexStringFromBytes(
                    Common.grsiP2Command((byte) 0x03, (byte) 0x000002, new byte[0]));
            r = sendCommand_helper(response, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    ack_value = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        ack_value = respData.resData[11] & 0xFF;
                        idg = respData.resData[10] & 0xFF;
                        if (ack_value != 0) ack_value = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum
                    && (ack_value != 0 || idg != 0x03)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } while (loopNum < maxLoopNum
                && (ack_value != 0 || idg != 0x03));
        // All paths that reach here use convertIDG(respData, 0).
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = returnCode;

        return returnCode;
    }

    /**
     * Reads EMV terminal data. The reply post-processing differs between the framed branch and the
     * fixed-string branches.
     */
    public int emv_retrieveTerminalData(ResDataStruct respData) {
        if (respData == null)
            return 27392;
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return 29696;
        }
        // Refuses only when the first group holds (no ICC device selected, or a UniPay type) and
        // the reader is not Kiosk III, PIP reader or Vendi. Those three therefore pass without an
        // ICC device, and since they are absent from the framed list they send "72468201".
        if ((!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                && !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        // IDG value and ack value
        int ack_value = 9;
        int idg = 0;

        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        waitForNotification();
        // VP8800 types are in this list here, using group 0x60 and sub-command 4. In
        // emv_retrieveAidList they had a branch of their own.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            int loopNum = 0;
            do {
                String response = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x000004, new byte[0]));
                r = sendCommand_helper(response, 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else {
                        ack_value = 9;
                        int len = respData.resData.length;
                        if (len > 11) {
                            ack_value = respData.resData[11] & 0xFF;
                            idg = respData.resData[10] & 0xFF;
                            if (ack_value != 0) ack_value = 9;
                        }
                    }
                }
                if (loopNum < maxLoopNum
                        && (ack_value != 0 || idg != 0x60)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum
                    && (ack_value != 0 || idg != 0x60));
            // The framed branch returns here with convertIDG(respData, 2). The fixed-string
            // branches fall through to the shared tail, which uses convertIDG(respData, 0).
            int returnCode = returnACK(r, respData);
            convertIDG(respData, 2);
            isCommandRunning = false;
            respData.statusCode = returnCode;
            return returnCode;
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            // One fixed string for MiniSmart II and Augusta and another for all remaining types,
            // each sent once.
            r = sendCommand_helper("72460201", 0, respData);
        } else {
            r = sendCommand_helper("72468201", 0, respData);
        }

        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     * Removes EMV terminal data, with the same guards as emv_retrieveAidList. No path calls
     * convertIDG, so respData holds whatever sendCommand_helper and returnACK left in it.
     */
    public int emv_removeTerminalData(ResDataStruct respData) {
        if (respData == null)
            return 27392;
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return 29696;
        }
        if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        // IDG value and ack value
        int ack_value = 9;
        int idg = 0;

        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        waitForNotification();
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            int loopNum = 0;
            do {
                // Sends group 0x60, sub-command 5, with the same retry and reply checks as the
                // other 0x60 loops.
                String response = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60,(byte)0x000005,new byte[0]));
                r = sendCommand_helper(response, 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else {
                        ack_value = 9;
                        int len = respData.resData.length;
                        if (len > 11) {
                            ack_value = respData.resData[11] & 0xFF;
                            idg = respData.resData[10] & 0xFF;
                            if (ack_value != 0) ack_value = 9;
                        }
                    }
                }
                if (loopNum < maxLoopNum
                        && (ack_value != 0 || idg != 0x60)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum
                    && (ack_value != 0 || idg != 0x60));
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            r = sendCommand_helper("72460202", 0, respData);
        } else {
            r = sendCommand_helper("72468202", 0, respData);
        }
        // The fixed-string and framed paths share this tail; only the framed path was retried.
        int returnCode = returnACK(r, respData);
        isCommandRunning = false;
        respData.statusCode = returnCode;

        return returnCode;
    }

    /**
     * Builds the frame DF FF cmd, then a length, then data, plus a trailer for commands 0x18 and
     * 0x1a. It sends the frame with device_sendGen2Cmd and copies the reply status, and optionally
     * the reply value, into respData. It assumes data is non-null.
     */
    private int keyCmd(byte cmd, boolean hasData, byte[] data, Gen2DataStruct respData) {
        Gen2DataStruct gen2Data = new Gen2DataStruct();
        byte[] mac = Common.getByteArray("0000000000000000");
        // offset counts extra length bytes. Up to 127 data bytes use one plain length byte, 128 to
        // 255 use an 0x81 prefix, and 256 or more use 0x82 with two bytes. For example, 200 bytes
        // are encoded as 81 C8 and 300 bytes as 82 01 2C.
        int offset = 0;
        if (data.length > 127)
            offset++;
        if (data.length > 255)
            offset++;
        int jwsoffset = 0;
        // Commands 0x18 and 0x1a reserve seven extra bytes for the trailer appended after the
        // data.
        if (cmd == (byte) 0x18 || cmd == (byte) 0x1a)
            jwsoffset = 7;
        // The size is three tag bytes plus one length byte, the extra length bytes, the data and
        // the trailer. For example, cmd 0x08 with data {0x01} gives the 5 bytes DF FF 08 01 01.
        byte[] tempData = new byte[4 + offset + data.length + jwsoffset];
        int pos = 0;
        tempData[pos++] = (byte) 0xdf;
        tempData[pos++] = (byte) 0xff;
        tempData[pos++] = cmd;

        if (offset == 2) {
            tempData[pos++] = (byte) 0x82;
            tempData[pos++] = (byte) ((data.length >> 8) & 0xFF);
            tempData[pos++] = (byte) (data.length & 0xFF);
        } else if (offset == 1) {
            tempData[pos++] = (byte) 0x81;
            tempData[pos++] = (byte) (data.length & 0xFF);
        } else {
            tempData[pos++] = (byte) (data.length & 0xFF);
        }

        System.arraycopy(data, 0, tempData, pos, data.length);
        pos += data.length;

        // The trailer is its own tag (DF FF 1F, length 03, three value bytes) placed after the
        // data. The length written earlier covers only the data.
        if (jwsoffset > 0) {
            tempData[pos++] = (byte) 0xdf;
            tempData[pos++] = (byte) 0xff;
            tempData[pos++] = (byte) 0x1f;
            tempData[pos++] = (byte) 0x03;
            tempData[pos++] = (byte) 0x4a;
            tempData[pos++] = (byte) 0x57;
            tempData[pos++] = (byte) 0x54;
        }
        int ret = device_sendGen2Cmd(tempData, mac, gen2Data, 6);
        // A nonzero send result is returned unchanged, and respData is not touched.
        if (ret != 0) {
            return ret;
        }
        // A null respData is replaced by a local object, so in that case the caller sees only the
        // return code.
        if (respData == null)
            respData = new Gen2DataStruct();
        // The status is the last payload byte, stored as a signed byte value.
        respData.statusCode = gen2Data.payload[gen2Data.payload.length - 1];
        // The value is extracted only when hasData is set and the payload exceeds 9 bytes. Every
        // public caller shown passes false, so they only receive statusCode.
        if (hasData && gen2Data.payload.length > 9) {
            // Byte 3 is the length byte: 0x82 means bytes 4 and 5 hold the length and the value
            // starts at 6; 0x81 means byte 4 holds it and the value starts at 5; any other value
            // is the length itself and the value starts at 4. Math.min caps the copy at the bytes
            // actually present. For example, a 20-byte payload with 81 20 copies min(32, 15) = 15
            // bytes from offset 5.
            int len = Common.byteToUnsignedInt(gen2Data.payload[3]);
            if (len == 0x82) {
                len = Common.byteToUnsignedInt(gen2Data.payload[4]) * 0x100
                        + Common.byteToUnsignedInt(gen2Data.payload[5]);
                len = Math.min(len, gen2Data.payload.length - 6);
                respData.payload = new byte[len];
                System.arraycopy(gen2Data.payload, 6, respData.payload, 0, len);
            } else {
                if (len == 0x81) {
                    len = Common.byteToUnsignedInt(gen2Data.payload[4]);
                    len = Math.min(len, gen2Data.payload.length - 5);
                    respData.payload = new byte[len];
                    System.arraycopy(gen2Data.payload, 5, respData.payload, 0, len);
                } else {
                    len = Math.min(len, gen2Data.payload.length - 4);
                    respData.payload = new byte[len];
                    System.arraycopy(gen2Data.payload, 4, respData.payload, 0, len);
                }
            }
        }
        // ret is 0 here, since any nonzero send result returned earlier.
        return ret;
    }

    public int expireSessionKeys(Gen2DataStruct respData) {
        // Command 0x08 with the single data byte 0x01.
        return keyCmd((byte) 0x08, false, new byte[]{0x01}, respData);
    }

    public int removeEnrollment(Gen2DataStruct respData) {
        // Command 0x07 with the single data byte 0x01.
        return keyCmd((byte) 0x07, false, new byte[]{0x01}, respData);
    }

    public int getSessionKeyStatus(Gen2DataStruct respData) {
        // Command 0x06 with the single data byte 0x01. With hasData false, only the reply status
        // reaches respData.
        return keyCmd((byte) 0x06, false, new byte[]{0x01}, respData);
    }

    /**
     * A timeout of 0 (as unsigned) is refused with 27392 before sending. Any other value, such as
     * 0x1E, is sent as DF FF 17 01 1E.
     */
    public int startVTRTPolling(byte timeout, Gen2DataStruct respData) {
        // timeout is an unsigned byte value
        if ((timeout & 0xFF) < 1 || (timeout & 0xFF) > 0xFF)
            return 27392;
        return keyCmd((byte) 0x17, false, new byte[]{timeout}, respData);
    }

    public int cancelVTRTPolling(Gen2DataStruct respData) {
        // Uses the same command 0x17 as startVTRTPolling but with a single zero byte. That is the
        // zero value startVTRTPolling refuses, so cancelling is sent as a zero timeout.
        return keyCmd((byte) 0x17, false, new byte[1], respData);
    }
}
