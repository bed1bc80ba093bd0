/*
 * Implements card-reader requests that read or clear the stored CAPK lists and read the CRL, as
 * ctls_ and emv_ variants, by sending framed commands through sendCommand_helper. Every method
 * follows the same order: check the ready flags, check connectedDevice against an allowed set,
 * check device_isConnected, set isCommandRunning, call waitForNotification, then send. The
 * numbered-protocol path resends up to maxLoopNum times until the reply's bytes 10 and 11 match
 * the expected command byte and a zero, then hands the last reply to returnACK and usually
 * convertIDG. Results come back as an int code, mirrored into the caller's
 * ResDataStruct.statusCode where one is passed in.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
    /**
     * Caps the send attempts in every retry loop below. With the default 1, each loop sends once
     * and never sleeps, because loopNum < maxLoopNum is already false after the first send.
     */
    public static int maxLoopNum = 1;
    /**
     * Per-instance gate; each method returns 29696 at once unless both this and readyForCardSwipe
     * are true.
     */
    private boolean readyForNextCommand = true;
    /**
     * Set to true just before the exchange starts and set back to false before each return that
     * follows.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Read by every type check below; its starting value is outside the ctls_ allow lists, so
     * those methods return 20 until it is changed.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Runs in two phases: first it fetches a list of 5-byte entries, then it queries each entry
     * separately and expands every reply into 6-byte records. Returns 27392 for a null holder,
     * 29696 when not ready, 20 for device types outside the list, 1 when disconnected, 21 for a
     * null reply, 3 for a single zero-byte reply, otherwise the returnACK code.
     */
    public int ctls_retrieveCAPKList(ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        // Checked before the device type, so a busy reader reports 29696 even when the type is
        // unsupported.
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            // Status 20 is reached only for types outside the allow list above.
            respData.statusCode = 20;
            return 20;
        } else if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        } else {
            TaskManager.TaskStartRet r;
            int cmd = 0;
            int rt = 9;
            // Set before waiting so other code can see that an exchange is in progress while this
            // method blocks in waitForNotification.
            isCommandRunning = true;
            int returnCode = 0;
            waitForNotification();
            int loopNum = 0;
            ResDataStruct tempData = new ResDataStruct();
            // Phase one collects its reply in tempData, not in respData, so the caller's holder
            // only receives the final records built in phase two.
            do {
                // The two listed types use sub-command 38 with a one-byte payload of 1; every
                // other allowed type uses sub-command 6 with no payload.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                    byte[] tagArray = new byte[1];
                    tagArray[0] = 1;
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 38, tagArray)), 0, tempData);
                } else {
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 6, new byte[0])), 0, tempData);
                }
                loopNum++;
                // When the send does not succeed, rt and cmd keep their previous values, so the
                // retry limit alone ends the loop.
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    // A null reply after a successful send aborts with 21; a reply that is exactly
                    // one zero byte aborts with 3.
                    if (tempData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (tempData.resData.length != 1 || tempData.resData[0] != 0) {
                        rt = 9;
                        int len = tempData.resData.length;
                        // Replies of 11 bytes or fewer leave rt at 9, which forces another
                        // attempt. For longer replies, byte 11 is the result (any nonzero value
                        // becomes 9) and byte 10 is the echoed command. A 12-byte reply with byte
                        // 10 = -48 and byte 11 = 0 ends the loop.
                        if (len > 11) {
                            rt = tempData.resData[11];
                            cmd = tempData.resData[10];
                            if (rt != 0) {
                                rt = 9;
                            }
                        }
                    } else {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    }
                }
                // Waits 100 ms only when another attempt will actually follow, so the last attempt
                // returns without a delay.
                if (loopNum < maxLoopNum && (rt != 0 || cmd != -48)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // This break enforces the attempt cap inside the do-while, whose own condition
                // only checks the reply.
                if (loopNum >= maxLoopNum) {
                    break;
                }
            } while (rt != 0 || cmd != -48);
            // returnACK receives the last send result and reply even when the loop stopped on the
            // attempt cap instead of a good reply.
            int returnCode2 = returnACK(r, tempData);
            if (returnCode2 != 0) {
                respData.statusCode = returnCode2;
                isCommandRunning = false;
                return returnCode2;
            }
            // numRid is derived from resData after convertIDG has processed it, so the 5-byte
            // entry split depends on that call's output.
            convertIDG(tempData, 0);
            // Integer division drops any trailing partial entry: 17 bytes give 3 entries and the
            // last 2 bytes are ignored. When there are zero entries, the loop is skipped and 0 is
            // returned with respData.resData untouched.
            int numRid = tempData.resData.length / 5;
            ResDataStruct tmpData = new ResDataStruct();
            int index = 0;
            // One accumulation buffer is shared by all entries; index is not reset between them,
            // so records from earlier entries stay in it.
            byte[] data = new byte[2048];
            byte[] tmp = new byte[5];
            for (int i = 0; i < numRid; i++) {
                byte[] data2 = new byte[5];
                System.arraycopy(tempData.resData, i * 5, data2, 0, 5);
                loopNum = 0;
                // Each entry is resent as the payload of sub-command 7, with its own attempt count
                // and no sleep between attempts.
                do {
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 7, data2)), 0, tmpData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (tmpData.resData == null) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if (tmpData.resData.length != 1 || tmpData.resData[0] != 0) {
                            rt = 9;
                            int len2 = tmpData.resData.length;
                            if (len2 > 11) {
                                rt = tmpData.resData[11];
                                cmd = tmpData.resData[10];
                                if (rt != 0) {
                                    rt = 9;
                                }
                            }
                        } else {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        }
                    }
                    if (loopNum >= maxLoopNum) {
                        break;
                    }
                } while (rt != 0 || cmd != -48);
                returnCode = returnACK(r, tmpData);
                convertIDG(tmpData, 0);
                respData.statusCode = returnCode;
                // The method stops at the first entry whose ACK code is nonzero or whose reply has
                // no bytes past its 5-byte prefix. It returns that raw reply in place of the
                // records, and later entries are never queried.
                if (returnCode != 0 || tmpData.resData.length <= 5) {
                    respData.resData = new byte[tmpData.resData.length];
                    System.arraycopy(tmpData.resData, 0, respData.resData, 0, tmpData.resData.length);
                    isCommandRunning = false;
                    respData.statusCode = returnCode;
                    return returnCode;
                }
                // The first 5 bytes of the reply act as a prefix that is repeated before every
                // following byte.
                System.arraycopy(tmpData.resData, 0, tmp, 0, 5);
                // Each byte after the prefix becomes one 6-byte record of prefix plus that byte.
                // For example, an 8-byte reply P0..P4 a b c yields P0..P4 a, P0..P4 b, P0..P4 c,
                // which is 18 bytes, and index moves forward by 18.
                for (int j = 0; j < tmpData.resData.length - 5; j++) {
                    System.arraycopy(tmp, 0, data, index, 5);
                    int index2 = index + 5;
                    System.arraycopy(tmpData.resData, j + 5, data, index2, 1);
                    index = index2 + 1;
                }
                // Rebuilt after every entry from the whole buffer, so after the last entry it
                // holds the records of all entries queried.
                respData.resData = new byte[index];
                System.arraycopy(data, 0, respData.resData, 0, index);
            }
            // returnCode here is the ACK code of the last entry, which the check above has already
            // confirmed is 0.
            isCommandRunning = false;
            respData.statusCode = returnCode;
            return returnCode;
        }
    }

    /**
     * Reads the CAPK list from the contact side into the caller's respData directly; any later
     * convertIDG result is also left there. Status codes match ctls_retrieveCAPKList, except that
     * the unsupported-type return of 20 leaves respData.statusCode unchanged.
     */
    public int emv_retrieveCAPKList(ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        } else if ((isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            if (!device_isConnected()) {
                respData.statusCode = 1;
                return 1;
            }
            TaskManager.TaskStartRet r;
            int cmd = 0;
            int rt = 9;
            isCommandRunning = true;
            waitForNotification();
            // Types in this list use the framed grsiP2Command path with reply checking; the rest
            // send a fixed hex string once.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                // Only these two types also call waitForVivo before sending.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    waitForVivo();
                }
                int loopNum = 0;
                int rt2 = 9;
                // These two types send sub-command 38 with payload 2 (the ctls variant uses 1) and
                // retry without any sleep. The loop ends once byte 10 is -48 and byte 11 is 0.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                    do {
                        byte[] tagArray = new byte[1];
                        tagArray[0] = 2;
                        int rt3 = 9;
                        // The reply is written straight into the caller's respData, so a failed
                        // last attempt leaves its partial data there.
                        r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 38, tagArray)), 0, respData);
                        loopNum++;
                        if (r == TaskManager.TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                isCommandRunning = false;
                                respData.statusCode = 21;
                                return 21;
                            } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                                isCommandRunning = false;
                                respData.statusCode = 3;
                                return 3;
                            } else {
                                int len = respData.resData.length;
                                if (len > 11) {
                                    rt = respData.resData[11];
                                    cmd = respData.resData[10];
                                    if (rt != 0) {
                                        rt = 9;
                                    }
                                } else {
                                    // A short reply resets rt to 9 so the loop keeps trying while
                                    // attempts remain.
                                    rt = rt3;
                                }
                            }
                        }
                    } while (loopNum < maxLoopNum && (rt != 0 || cmd != -48));
                } else {
                    // The other framed types send command 96, sub-command 11, and compare the
                    // echoed byte against 96, not -48.
                    do {
                        int rt4 = 9;
                        r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 11, new byte[0])), 0, respData);
                        loopNum++;
                        if (r == TaskManager.TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                isCommandRunning = false;
                                respData.statusCode = 21;
                                return 21;
                            } else if (respData.resData.length != 1 || respData.resData[0] != 0) {
                                int len2 = respData.resData.length;
                                if (len2 > 11) {
                                    rt2 = respData.resData[11];
                                    cmd = respData.resData[10];
                                    if (rt2 != 0) {
                                        rt2 = rt4;
                                    }
                                } else {
                                    rt2 = rt4;
                                }
                            } else {
                                isCommandRunning = false;
                                respData.statusCode = 3;
                                return 3;
                            }
                        }
                        // Sleeps 100 ms only when the loop condition below will run another
                        // attempt.
                        if (loopNum < maxLoopNum && (rt2 != 0 || cmd != 96)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    } while (loopNum < maxLoopNum && (rt2 != 0 || cmd != 96));
                }
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                // Types outside the framed list send one fixed string without retry; the two named
                // types use a different string from the rest.
                r = sendCommand_helper("72460405", 0, respData);
            } else {
                r = sendCommand_helper("72468404", 0, respData);
            }
            // All three branches meet here, so r is always assigned before returnACK reads it.
            int returnCode = returnACK(r, respData);
            convertIDG(respData, 0);
            isCommandRunning = false;
            respData.statusCode = returnCode;
            return returnCode;
        } else {
            // Returns before any flag is set or any command is sent.
            return 20;
        }
    }

    /**
     * Clears the contactless CAPKs on the same device set as ctls_retrieveCAPKList. The status
     * goes only into the return value, because the reply holder is created locally and the caller
     * never sees it.
     */
    public int ctls_removeAllCAPK() {
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        // Same allow list as ctls_retrieveCAPKList; types outside it get 20 before the connection
        // is checked.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }
        // The reply holder is created before the connection check, so a disconnected device
        // returns 1 without using it.
        ResDataStruct respData = new ResDataStruct();
        if (!device_isConnected()) {
            return 1;
        }
        TaskManager.TaskStartRet r;
        int cmd = 0;
        int rt = 9;
        isCommandRunning = true;
        int returnCode = 0;
        waitForNotification();
        int loopNum = 0;
        do {
            // Same split as the retrieval: sub-command 37 with payload 1 for these two types,
            // sub-command 5 with no payload otherwise.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                byte[] tagArray = new byte[1];
                tagArray[0] = 1;
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 37, tagArray)), 0, respData);
            } else {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 5, new byte[0])), 0, respData);
            }
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    return 3;
                } else {
                    rt = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
            }
            if (loopNum < maxLoopNum && (rt != 0 || cmd != -48)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            // Caps the attempts just as in ctls_retrieveCAPKList; a reply with byte 10 = -48 and
            // byte 11 = 0 ends the loop sooner.
            if (loopNum >= maxLoopNum) {
                break;
            }
        } while (rt != 0 || cmd != -48);
        // No convertIDG step follows, since no reply data is handed back.
        returnCode = returnACK(r, respData);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     * Clears the contact CAPKs; it returns 29696, 20, 1, 21, 3 or the returnACK code, with the
     * reply kept in a local holder.
     */
    public int emv_removeAllCAPK() {
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        // Only these six types are accepted; every other type returns 20 before the connection
        // check.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        int cmd = 0;
        int rt = 9;
        isCommandRunning = true;
        int returnCode = 0;
        waitForNotification();
        // The two framed types retry sub-command 37 with payload 2; the remaining four allowed
        // types send one fixed string.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            int loopNum = 0;
            do {
                byte[] tagArray = new byte[1];
                tagArray[0] = 2;
                // No sleep separates attempts here. The loop ends when byte 11 is 0 and byte 10 is
                // 13, or when maxLoopNum attempts have run.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -48, (byte) 37, tagArray)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (respData.resData.length != 1 || respData.resData[0] != 0) {
                        rt = 9;
                        int len = respData.resData.length;
                        if (len > 11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            if (rt != 0) {
                                rt = 9;
                            }
                        }
                    } else {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    }
                }
            } while (loopNum < maxLoopNum && (rt != 0 || cmd != 13));
            returnCode = returnACK(r, respData);
        } else {
            // The fixed-string path returns straight after returnACK and skips the convertIDG call
            // below.
            r = sendCommand_helper("72460404", 0, respData);
            returnCode = returnACK(r, respData);
            isCommandRunning = false;
            respData.statusCode = returnCode;
            return returnCode;
        }
        // Reached only by the framed path, which passes 2 to convertIDG instead of 0.
        convertIDG(respData, 2);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     * Reads the CRL into the caller's respData; it requires isICCDeviceSelected() and excludes two
     * types, which get status 20. Status codes otherwise match emv_retrieveCAPKList.
     */
    public int emv_retrieveCRL(ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        } else if (isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            if (!device_isConnected()) {
                respData.statusCode = 1;
                return 1;
            }
            TaskManager.TaskStartRet r;
            int cmd = 0;
            int rt = 9;
            isCommandRunning = true;
            waitForNotification();
            int loopNum = 0;
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    waitForVivo();
                }
                // These two types send command -124, sub-command 7, and wait for byte 10 to echo
                // -124 with byte 11 equal to 0.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                    do {
                        // A 4-byte payload whose first byte is 48 and whose other three bytes stay
                        // at their default of zero.
                        byte[] tagArray = new byte[4];
                        tagArray[0] = 48;
                        int rt2 = 9;
                        r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -124, (byte) 7, tagArray)), 0, respData);
                        loopNum++;
                        if (r == TaskManager.TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                isCommandRunning = false;
                                respData.statusCode = 21;
                                return 21;
                            } else if (respData.resData.length != 1 || respData.resData[0] != 0) {
                                int len = respData.resData.length;
                                if (len > 11) {
                                    rt2 = respData.resData[11];
                                    cmd = respData.resData[10];
                                    if (rt2 != 0) {
                                        rt2 = 9;
                                    }
                                }
                                rt = rt2;
                            } else {
                                isCommandRunning = false;
                                respData.statusCode = 3;
                                return 3;
                            }
                        }
                    } while (loopNum < maxLoopNum && (rt != 0 || cmd != -124));
                    // This path converts with mode 0 and returns, so the generic framed loop below
                    // runs only for the other listed types.
                    int returnCode = returnACK(r, respData);
                    convertIDG(respData, 0);
                    isCommandRunning = false;
                    respData.statusCode = returnCode;
                    return returnCode;
                }
                // The remaining framed types use command 96, sub-command 12, with a 100 ms pause
                // between attempts. This loop continues counting loopNum from 0 because the branch
                // above returned.
                do {
                    int rt3 = 9;
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 12, new byte[0])), 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if (respData.resData.length != 1 || respData.resData[0] != 0) {
                            int len2 = respData.resData.length;
                            if (len2 > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                if (rt != 0) {
                                    rt = 9;
                                }
                            } else {
                                rt = rt3;
                            }
                        } else {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        }
                    }
                    if (loopNum < maxLoopNum && (rt != 0 || cmd != 96)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                } while (loopNum < maxLoopNum && (rt != 0 || cmd != 96));
                // Unlike the path for the two types above, this one passes 2 to convertIDG.
                int returnCode2 = returnACK(r, respData);
                convertIDG(respData, 2);
                isCommandRunning = false;
                respData.statusCode = returnCode2;
                return returnCode2;
            }
            // Unlisted types send one fixed string, chosen by type, and are then handled like the
            // other paths through returnACK and convertIDG with mode 0.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                r = sendCommand_helper("72468501", 0, respData);
            } else {
                r = sendCommand_helper("72468504", 0, respData);
            }
            int returnCode3 = returnACK(r, respData);
            convertIDG(respData, 0);
            isCommandRunning = false;
            respData.statusCode = returnCode3;
            return returnCode3;
        } else {
            // Unlike emv_retrieveCAPKList, this rejection also writes 20 into respData.statusCode.
            respData.statusCode = 20;
            return 20;
        }
    }
}
