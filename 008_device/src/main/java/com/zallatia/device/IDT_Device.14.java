/*
 * Sends EMV and contactless application and configuration commands to a card reader, choosing the
 * command encoding from the static connectedDevice type. Each single-item method follows the same
 * path: it rejects a null response holder, checks the readiness flags, device support and
 * connection, then validates the input. It then raises isCommandRunning, calls waitForNotification
 * and sends through sendCommand_helper, retrying up to maxLoopNum times for some devices.
 * returnACK turns the last send result into the code that is stored in respData.statusCode and
 * returned. The remove-all methods either send one fixed command or list AIDs and call the
 * single-item removals, so they inherit those checks.
 */
package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;

public class IDT_Device {
    /**
     * Upper bound on send attempts in the retry loops. With the default of 1, each loop sends
     * exactly once and never sleeps, because the sleep requires loopNum < maxLoopNum. With 3, a
     * command whose replies keep failing is sent three times, with 100 ms pauses after the first
     * and second attempts.
     */
    public static int maxLoopNum = 1;
    /**
     * Instance readiness flag. Every public method here refuses with 29696 unless both this flag
     * and the static readyForCardSwipe are true.
     */
    private boolean readyForNextCommand = true;
    /**
     * Static busy marker shared by all instances. Methods set it just before waitForNotification
     * and clear it before returning the exchange result, including the early 21 and 3 exits inside
     * the retry loops.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Reader model that drives every support gate and encoding choice below; it starts as
     * DEVICE_UNIMAG.
     */
    private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Removes one EMV application whose AID is given as a hex string. Codes seen here: 27392 for a
     * null respData or an empty or unparseable AID, and 29696 when not ready. It returns 20 for an
     * unsupported device, 1 when not connected, 21 when a successful send leaves no response data,
     * and 3 for a single zero-byte reply. Otherwise it returns whatever returnACK derives from the
     * final send. Except for the null-respData case, the code is also stored in
     * respData.statusCode.
     */
    public int emv_removeApplicationData(String aid, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        // Readiness gate: if either flag is false, control drops to the 29696 return at the end of
        // the method.
        if (this.readyForNextCommand && readyForCardSwipe) {
            // Device gate: KIOSK_III and VENDI always pass. Any other device passes only when
            // isICCDeviceSelected() is true and the device is not UNIPAY or UNIPAY_USB; a UNIPAY
            // with ICC selected still gets 20.
            if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
                if (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III) {
                    if (connectedDevice != DEVICE_TYPE.DEVICE_VENDI) {
                        respData.statusCode = 20;
                        return 20;
                    }
                }
            }
            // Input is validated after the device gate, so an unsupported device with an empty AID
            // reports 20, not 27392.
            if (aid == null || aid.length() == 0) {
                respData.statusCode = 27392;
                return 27392;
            } else if (device_isConnected()) {
                byte[] aidData;
                // KIOSK_III, VENDI and VP8800 send the AID wrapped in a length-prefixed record;
                // all other devices send the raw AID bytes.
                if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI || connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                    int i;
                    byte[] temp = Common.getBytesFromHexString(aid);
                    if (temp == null) {
                        respData.statusCode = 27392;
                        return 27392;
                    } else if (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                        // The VP8800 payload is two constant bytes, one length byte, the AID, then
                        // five constant trailing bytes, so its size is the AID length plus 8. A
                        // 7-byte AID gives a 15-byte payload whose trailer starts at index 10.
                        aidData = new byte[(temp.length + 8)];
                        aidData[0] = (byte) -97;
                        aidData[1] = (byte) 6;
                        aidData[2] = (byte) temp.length;
                        System.arraycopy(temp, 0, aidData, 3, temp.length);
                        // i starts right after the copied AID (3 + length) and advances once per
                        // trailing byte, filling indexes length+3 through length+7.
                        i = temp.length + 3;
                        aidData[i] = (byte) -33;
                        i++;
                        aidData[i] = (byte) -18;
                        i++;
                        aidData[i] = (byte) 79;
                        i++;
                        aidData[i] = (byte) 1;
                        i++;
                        aidData[i] = (byte) 2;
                    } else {
                        // KIOSK_III and VENDI use the same three-byte header without the trailer.
                        aidData = new byte[(temp.length + 3)];
                        aidData[0] = (byte) -97;
                        aidData[1] = (byte) 6;
                        aidData[2] = (byte) temp.length;
                        System.arraycopy(temp, 0, aidData, 3, temp.length);
                    }
                } else {
                    aidData = Common.getBytesFromHexString(aid);
                    if (aidData == null) {
                        respData.statusCode = 27392;
                        return 27392;
                    }
                }
                // Only the unwrapped path can reach this with an empty array, since a wrapped
                // payload always carries at least the three-byte header.
                if (aidData.length < 1) {
                    respData.statusCode = 27392;
                    return 27392;
                }
                // The busy flag is raised before the wait, so the waiting period counts as part of
                // the command.
                this.isCommandRunning = true;
                waitForNotification();
                // rt starts at 9 so that a failed send, or a reply of 11 bytes or fewer, counts as
                // unsuccessful and keeps the loop going.
                int rt = 9;
                int cmd = 0;
                TaskStartRet r;
                int loopNum;
                // These devices use grsiP2Command framing with command byte 96 and sub-command 2.
                // The send is retried until the reply reports status 0 for command 96 or
                // maxLoopNum attempts are used.
                if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
                    if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                        // Only the VP3300 audio-jack and UNIPAY_I_V variants call waitForVivo,
                        // once, before the first send.
                        waitForVivo();
                    }
                    loopNum = 0;
                    do {
                        r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 2, aidData)), 0, respData);
                        loopNum++;
                        if (r == TaskStartRet.SUCCESS) {
                            // respData is reused on every attempt, so these checks always see the
                            // latest reply.
                            if (respData.resData == null) {
                                this.isCommandRunning = false;
                                respData.statusCode = 21;
                                return 21;
                            } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                                this.isCommandRunning = false;
                                respData.statusCode = 3;
                                return 3;
                            } else {
                                rt = 9;
                                // Reply byte 11 is read as the status and byte 10 as the echoed
                                // command. Any non-zero status collapses to 9, so the loop
                                // condition only compares against 0.
                                if (respData.resData.length > 11) {
                                    rt = respData.resData[11];
                                    cmd = respData.resData[10];
                                    if (rt == 0) {
                                    } else {
                                        respData.statusCode = 9;
                                        rt = 9;
                                    }
                                }
                            }
                        }
                        // The 100 ms sleep happens only when another attempt will follow, so the
                        // last attempt proceeds without delay.
                        if (loopNum < maxLoopNum && (rt != 0 || cmd != 96)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        // Breaking here, before the while test, keeps the number of attempts at or
                        // below maxLoopNum.
                        if (loopNum >= maxLoopNum) {
                            break;
                        }
                    } while (rt != 0 || cmd != 96);
                } else {
                    // VP8800 uses the same retry scheme with command byte 4 and sub-command 4, but
                    // with no pause between attempts.
                    if (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
                        loopNum = 0;
                        do {
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 4, aidData)), 0, respData);
                            loopNum++;
                            if (r == TaskStartRet.SUCCESS) {
                                if (respData.resData == null) {
                                    this.isCommandRunning = false;
                                    respData.statusCode = 21;
                                    return 21;
                                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                                    this.isCommandRunning = false;
                                    respData.statusCode = 3;
                                    return 3;
                                } else {
                                    rt = 9;
                                    if (respData.resData.length > 11) {
                                        rt = respData.resData[11];
                                        cmd = respData.resData[10];
                                        if (rt == 0) {
                                        } else {
                                            respData.statusCode = 9;
                                            rt = 9;
                                        }
                                    }
                                }
                            }
                            if (loopNum >= maxLoopNum) {
                                break;
                            }
                        } while (rt != 0 || cmd != 4);
                    } else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
                        byte[] Aid = new byte[(aidData.length + 2)];
                        Aid[0] = (byte) (aidData.length & 255);
                        Aid[1] = (byte) (aidData.length >> 8);
                        System.arraycopy(aidData, 0, Aid, 2, aidData.length);
                        r = sendCommand_helper(new StringBuilder(String.valueOf("72460102")).append(Common.bytesToHex(Aid)).toString(), 0, respData);
                    } else {
                        // All remaining devices get one send with a different fixed prefix and a
                        // one-byte length ahead of the AID.
                        byte[] Aid2 = new byte[(aidData.length + 1)];
                        Aid2[0] = (byte) aidData.length;
                        System.arraycopy(aidData, 0, Aid2, 1, aidData.length);
                        r = sendCommand_helper(new StringBuilder(String.valueOf("72468102")).append(Common.bytesToHex(Aid2)).toString(), 0, respData);
                    }
                }
                // The returned status comes from returnACK on the last send result. The loop's rt
                // only decides whether to retry.
                rt = returnACK(r, respData);
                this.isCommandRunning = false;
                respData.statusCode = rt;
                return rt;
            } else {
                respData.statusCode = 1;
                return 1;
            }
        }
        // Reached only when the readiness gate fails.
        respData.statusCode = 29696;
        return 29696;
    }

    /**
     * Removes every contactless AID: it lists them with ctls_retrieveAidList, then calls
     * ctls_removeApplicationData for each. It returns 29696 when not ready, 20 outside the twelve
     * listed devices and 1 when not connected. Otherwise it returns the listing code if listing
     * fails, or the first non-zero per-item code; 0 comes back when every removal succeeds or the
     * list is empty.
     */
    public int ctls_removeAllApplicationData() {
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        int rt;
        // One response holder is reused for all per-item removals; only the return value reaches
        // the caller.
        ResDataStruct respData = new ResDataStruct();
        // The busy flag covers the whole batch and is cleared on both the early-failure exit and
        // the normal exit.
        this.isCommandRunning = true;
        waitForNotification();
        ResDataStruct tempData = new ResDataStruct();
        rt = ctls_retrieveAidList(tempData);
        if (rt == 0) {
            int i = 0;
            // Stops at the first AID that fails. AIDs removed before it stay removed, and later
            // AIDs are left in place.
            while (i < tempData.stringArray.length) {
                rt = ctls_removeApplicationData(tempData.stringArray[i], respData);
                if (rt != 0) {
                    this.isCommandRunning = false;
                    return rt;
                }
                i++;
            }
        }
        this.isCommandRunning = false;
        return rt;
    }

    /**
     * Removes every EMV AID. Only Augusta, KIOSK_III, VENDI and VP8800 are supported (others get
     * 20), and 29696 or 1 cover not-ready and not-connected. VP8800 removes AIDs one by one; the
     * other devices send a single fixed remove-all command.
     */
    public int emv_removeAllApplicationData() {
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != DEVICE_TYPE.DEVICE_VENDI && connectedDevice != DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        int rt;
        ResDataStruct respData = new ResDataStruct();
        TaskStartRet r = null;
        ResDataStruct restData = new ResDataStruct();
        int i;
        if (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
            // VP8800 lists the AIDs first, then removes each through emv_removeApplicationData,
            // which wraps each AID in the VP8800 record format itself.
            rt = emv_retrieveAidList(respData);
            // If listing fails, its code is returned unchanged; if it succeeds with no AIDs, 0 is
            // returned without sending anything further.
            if (rt == 0 && respData != null) {
                if (respData.stringArray != null && respData.stringArray.length > 0) {
                    for (i = 0; i < respData.stringArray.length; i++) {
                        // restData is a separate holder, so per-item replies cannot overwrite the
                        // list in respData.stringArray while it is being iterated. The first
                        // failing removal's code is returned at once.
                        rt = emv_removeApplicationData(respData.stringArray[i], restData);
                        if (rt != 0) {
                            return rt;
                        }
                    }
                }
            }
        } else {
            this.isCommandRunning = true;
            waitForNotification();
            // A single send with no retries; returnACK converts the send result into the returned
            // code.
            r = sendCommand_helper("72460104", 0, respData);
            rt = returnACK(r, respData);
            this.isCommandRunning = false;
        }
        // respData is local, so this status is visible only through the return value.
        respData.statusCode = rt;
        return rt;
    }

    /**
     * Stores one contactless application record, given as raw bytes rather than hex, on the
     * reader. Only the twelve listed devices are supported (others get 20), and input must be 1 to
     * 2032 bytes (else 27392). It sends grsiP2Command with command 4 and sub-command 2, retried up
     * to maxLoopNum times until the reply shows status 0 for command 4.
     */
    public int ctls_setApplicationData(byte[] aid, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (this.readyForNextCommand && readyForCardSwipe) {
            if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
                // The device check comes before the connection check, so an unsupported,
                // disconnected device reports 20 rather than 1.
                if (device_isConnected()) {
                    int dataLen;
                    if (aid == null) {
                        dataLen = 0;
                    } else {
                        dataLen = aid.length;
                    }
                    // A null input is treated as length 0, so it fails the same range check as an
                    // empty array. The upper bound rejects, for example, a 2033-byte record before
                    // anything is sent.
                    if (dataLen < 1 || dataLen > 2032) {
                        respData.statusCode = 27392;
                        return 27392;
                    }
                    int cmd = 0;
                    int rt = 9;
                    // A copy of the caller's array is what gets framed and sent.
                    byte[] aidData = new byte[aid.length];
                    System.arraycopy(aid, 0, aidData, 0, aidData.length);
                    this.isCommandRunning = true;
                    waitForNotification();
                    int loopNum = 0;
                    TaskStartRet r;
                    do {
                        r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 2, aidData)), 0, respData);
                        loopNum++;
                        if (r == TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                this.isCommandRunning = false;
                                respData.statusCode = 21;
                                return 21;
                            } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                                this.isCommandRunning = false;
                                respData.statusCode = 3;
                                return 3;
                            } else {
                                // Unlike emv_removeApplicationData, this loop does not write 9
                                // into respData.statusCode; the status is set only after
                                // returnACK.
                                rt = 9;
                                if (respData.resData.length > 11) {
                                    rt = respData.resData[11];
                                    cmd = respData.resData[10];
                                    if (rt == 0) {
                                    } else {
                                        rt = 9;
                                    }
                                }
                            }
                        }
                        // As in the other loops, the 100 ms pause is taken only when another
                        // attempt remains.
                        if (loopNum < maxLoopNum && (rt != 0 || cmd != 4)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (loopNum >= maxLoopNum) {
                            break;
                        }
                    } while (rt != 0 || cmd != 4);
                    // returnACK on the last send result decides the returned code, regardless of
                    // the rt value left by the loop.
                    rt = returnACK(r, respData);
                    this.isCommandRunning = false;
                    respData.statusCode = rt;
                    return rt;
                }
                respData.statusCode = 1;
                return 1;
            }
            respData.statusCode = 20;
            return 20;
        }
        respData.statusCode = 29696;
        return 29696;
    }

    /**
     * Sends a contactless configuration group of TLV bytes using command 4 and sub-command 3. The
     * device gate allows KIOSK_III, VENDI, VP3300_AJ_USB, VP3300_USB and VP2000 outright; other
     * devices pass only when ICC is selected and they are not UniPay. Length limits and retry
     * rules match ctls_setApplicationData, with an extra fallback round for the VP3300 USB
     * readers.
     */
    public int ctls_setConfigurationGroup(byte[] TLV, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (this.readyForNextCommand && readyForCardSwipe) {
            if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
                if (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III) {
                    if (connectedDevice != DEVICE_TYPE.DEVICE_VENDI) {
                        if (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB) {
                            if (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB) {
                                if (connectedDevice != DEVICE_TYPE.DEVICE_VP2000) {
                                    respData.statusCode = 20;
                                    return 20;
                                }
                            }
                        }
                    }
                }
            }
            if (device_isConnected()) {
                int dataLen;
                if (TLV == null) {
                    dataLen = 0;
                } else {
                    dataLen = TLV.length;
                }
                // A null TLV counts as length 0 and is rejected with 27392, as is anything over
                // 2032 bytes.
                if (dataLen < 1 || dataLen > 2032) {
                    respData.statusCode = 27392;
                    return 27392;
                }
                int cmd = 0;
                int rt = 9;
                byte[] aidData = new byte[TLV.length];
                System.arraycopy(TLV, 0, aidData, 0, aidData.length);
                this.isCommandRunning = true;
                waitForNotification();
                int loopNum = 0;
                TaskStartRet r;
                do {
                    // Sub-command 3 distinguishes this call from the global configuration, which
                    // uses sub-command 0 with the same command byte.
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 3, aidData)), 0, respData);
                    loopNum++;
                    if (r == TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            this.isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                            this.isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            rt = 9;
                            if (respData.resData.length > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                if (rt == 0) {
                                } else {
                                    rt = 9;
                                }
                            }
                        }
                    }
                    if (loopNum < maxLoopNum && (rt != 0 || cmd != 4)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (loopNum >= maxLoopNum) {
                        break;
                    }
                } while (rt != 0 || cmd != 4);
                // VP3300_USB and VP3300_AJ_USB get a second round with sub-command 0 when the
                // first round ends with rt 9, which covers a failed send, a short reply or a
                // non-zero status.
                if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && rt == 9) {
                    do {
                        r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 0, aidData)), 0, respData);
                        // loopNum is not reset, so once the first round has used all its attempts
                        // the fallback sends exactly once. With maxLoopNum 1, the first round
                        // leaves loopNum at 1, and the fallback send raises it to 2 and breaks.
                        loopNum++;
                        if (r == TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                this.isCommandRunning = false;
                                respData.statusCode = 21;
                                return 21;
                            } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                                this.isCommandRunning = false;
                                respData.statusCode = 3;
                                return 3;
                            } else {
                                rt = 9;
                                if (respData.resData.length > 11) {
                                    rt = respData.resData[11];
                                    cmd = respData.resData[10];
                                    if (rt == 0) {
                                    } else {
                                        rt = 9;
                                    }
                                }
                            }
                        }
                        if (loopNum < maxLoopNum && (rt != 0 || cmd != 4)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (loopNum >= maxLoopNum) {
                            break;
                        }
                    } while (rt != 0 || cmd != 4);
                }
                // The returned code reflects only the very last send, whether it came from the
                // first round or from the fallback.
                rt = returnACK(r, respData);
                this.isCommandRunning = false;
                respData.statusCode = rt;
                return rt;
            }
            // Reached when the device passes the gate but device_isConnected() is false.
            respData.statusCode = 1;
            return 1;
        }
        respData.statusCode = 29696;
        return 29696;
    }

    /**
     * Sends the global contactless configuration of TLV bytes using command 4 and sub-command 0.
     * It has the same device gate, readiness and connection checks, 1-to-2032 byte limit and retry
     * loop as ctls_setConfigurationGroup, but no fallback round.
     */
    public int ctls_setGlobalConfiguration(byte[] TLV, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (this.readyForNextCommand && readyForCardSwipe) {
            if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
                if (connectedDevice != DEVICE_TYPE.DEVICE_KIOSK_III) {
                    if (connectedDevice != DEVICE_TYPE.DEVICE_VENDI) {
                        if (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB) {
                            if (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB) {
                                if (connectedDevice != DEVICE_TYPE.DEVICE_VP2000) {
                                    respData.statusCode = 20;
                                    return 20;
                                }
                            }
                        }
                    }
                }
            }
            if (device_isConnected()) {
                int dataLen;
                if (TLV == null) {
                    dataLen = 0;
                } else {
                    dataLen = TLV.length;
                }
                if (dataLen < 1 || dataLen > 2032) {
                    respData.statusCode = 27392;
                    return 27392;
                }
                int cmd = 0;
                int rt = 9;
                byte[] aidData = new byte[TLV.length];
                System.arraycopy(TLV, 0, aidData, 0, aidData.length);
                this.isCommandRunning = true;
                waitForNotification();
                int loopNum = 0;
                TaskStartRet r;
                do {
                    // Each attempt rebuilds the frame from the same copied bytes, so a retry
                    // resends identical data.
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 4, (byte) 0, aidData)), 0, respData);
                    loopNum++;
                    if (r == TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            this.isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                            this.isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            rt = 9;
                            if (respData.resData.length > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                if (rt == 0) {
                                } else {
                                    rt = 9;
                                }
                            }
                        }
                    }
                    // The pause applies only between attempts; with the default maxLoopNum of 1
                    // there is none.
                    if (loopNum < maxLoopNum && (rt != 0 || cmd != 4)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (loopNum >= maxLoopNum) {
                        break;
                    }
                } while (rt != 0 || cmd != 4);
                // The busy flag is cleared only after returnACK has produced the final code.
                rt = returnACK(r, respData);
                this.isCommandRunning = false;
                respData.statusCode = rt;
                return rt;
            }
            respData.statusCode = 1;
            return 1;
        }
        // Reached only when the readiness gate fails; respData was already checked non-null at
        // entry.
        respData.statusCode = 29696;
        return 29696;
    }
}
