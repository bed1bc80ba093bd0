/*
 * Sends terminal-configuration and CAPK-lookup commands to a card reader and turns each outcome
 * into an integer status code. Where the caller passes a response holder, the code is also written
 * to its statusCode. Every public method follows the same path: reject a missing holder, a busy
 * reader, an unsupported connectedDevice or a disconnected link, and check the payload length. It
 * then sets isCommandRunning, calls waitForNotification and sends a framed command through
 * sendCommand_helper in a retry loop bounded by maxLoopNum. The final code comes from returnACK on
 * the last task result; the static flags and connectedDevice are shared by all instances.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device {
    /**
     * Upper bound on send attempts in each retry loop. At 1, every command is sent once and the
     * 100 ms pause never runs, since the pause happens only while loopNum is still below this
     * value. A value of 0 or less still gives one attempt because the loops are do-while.
     */
    public static int maxLoopNum = 1;

    /**
     * Per-instance busy flag. When it is false, every method returns 29696 before touching the
     * device.
     */
    private boolean readyForNextCommand = true;
    /**
     * Raised just before the wait and the first send. Every later return path lowers it again,
     * including the early 21 and 3 exits, so across all instances it marks a command in flight.
     */
    public static boolean isCommandRunning = false;
    /**
     * Static counterpart of readyForNextCommand, checked by the same guard; either flag being
     * false yields 29696.
     */
    public static boolean readyForCardSwipe = true;

    /**
     * Chooses which device gate and command framing each method uses. Its initial value,
     * DEVICE_UNIMAG, is in neither contactless list, so ctls_setTerminalData and ctls_retrieveCAPK
     * return 20 while it holds.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Result codes: 27392 for a null holder or a TLV outside 1..2032 bytes, 29696 when busy, 20
     * for a device outside the contactless list, 1 when not connected, and 21 or 3 for an empty or
     * single-zero reply. Otherwise the result is whatever returnACK gives for the last attempt.
     */
    public int ctls_setTerminalData(byte[] TLV, ResDataStruct respData) {
        // Checked first because every later failure writes into respData.statusCode; a null holder
        // receives the code only as the return value.
        if (null == respData) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 &&
            connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                respData.statusCode = 20;
                return 20;
        }


        if(!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }
        // A null TLV counts as length 0, so it fails the range check below instead of reaching
        // TLV.length.
        int dataLen = (null == TLV) ? 0 : TLV.length;
        if (dataLen > 2032 || dataLen < 1) {
            respData.statusCode = 27392;
            return 27392;
        }
        int loopNum = 0;
        int cmd = 0x00;
        int rt = 0x09;
        TaskManager.TaskStartRet r;
        byte[] data;
        // NEO2 readers take the TLV unchanged; every other reader gets a two-byte header in front
        // of it.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            data = TLV;
        }
        else {
            // Byte 0 is the size of the "tags" map that Common.processTLV returns, byte 1 is 0,
            // and the TLV follows. Example: a 10-byte TLV holding three tags becomes 12 bytes
            // starting 03 00. If processTLV returns null, both header bytes stay 0 from array
            // initialisation.
            data = new byte[TLV.length + 2];
            Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
            Map<String, byte[]> unencryptedTags = null;
            if (TLVDict != null) {
                unencryptedTags = TLVDict.get("tags");
                data[0] = (byte) unencryptedTags.size();
                data[1] = 0;
            }
            System.arraycopy(TLV, 0, data, 2, TLV.length);
        }
        isCommandRunning = true;
        waitForNotification();

            do {
                // Each attempt rebuilds the frame with command 0x04 and sub-command 0x00, converts
                // it to a hex string and reuses respData for the reply.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x00, data)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    // A SUCCESS task with no reply data ends the method at once with 21, skipping
                    // further attempts and returnACK.
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else {
                        rt = 0x09;
                        // Byte 10 of the reply is taken as the echoed command and byte 11 as its
                        // status. Replies of 11 bytes or fewer leave rt at 0x09 and cmd at its
                        // earlier value, which counts as failure. Any nonzero status is folded to
                        // 0x09, so the loop only tests zero against nonzero.
                        int len = respData.resData.length;
                        if (len > 11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            if (rt != 0) {
                                rt = 0x09;
                            }
                        }
                    }
                }

                // Retries while attempts remain and the reply has not shown command 0x04 with
                // status 0. Example with maxLoopNum 3: byte 10 = 0x04 and byte 11 = 0x05 give rt
                // 0x09, so the command is resent after a 100 ms pause. A non-SUCCESS task keeps
                // the previous rt and cmd, which cannot already show success, so it also retries.
                if (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x04)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x04));

        // returnACK sees only the last attempt's task result and the reply left in respData.
        int returnCode = returnACK(r, respData);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     * Same guards and result codes as ctls_setTerminalData except for the device gate. Here the
     * two-byte tag-count header is added for every reader.
     */
    public int emv_setTerminalData(byte[] TLV, ResDataStruct respData) {

        if (null == respData) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }

        // Rejects with 20 when no ICC device is selected or the reader is a UniPay or UniPay USB,
        // unless the reader is a Kiosk III or Vendi, which pass either way. Example: a UniPay with
        // ICC selected gets 20, while a Kiosk III with no ICC selected continues.
        if ((!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            respData.statusCode = 20;
            return 20;
        }

        if(!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }
        int dataLen = (null == TLV) ? 0 : TLV.length;
        if (dataLen > 2032 || dataLen < 1) {
            respData.statusCode = 27392;
            return 27392;
        }

        TaskManager.TaskStartRet r;
        int loopNum = 0;
        int cmd = 0x00;
        int rt = 0x09;
        Map<String, Map<String, byte[]>> TLVDict = null;
        // Built before the device branch, so every framing below carries the tag-count header.
        byte[] data = new byte[TLV.length + 2];

        TLVDict = Common.processTLV(TLV);
        Map<String, byte[]> unencryptedTags = null;
        if (TLVDict != null) {
            unencryptedTags = (Map<String, byte[]>) TLVDict.get("tags");
            data[0] = (byte) unencryptedTags.size();
            data[1] = (byte) 0x00;
        }

        System.arraycopy(TLV, 0, data, 2, TLV.length);

        isCommandRunning = true;
        waitForNotification();

        // These readers use the framed 0x60/0x06 command in a retry loop; the other readers get a
        // single raw hex send.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || 
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            
            // Only DEVICE_VP3300_AJ and DEVICE_UNIPAY_I_V call waitForVivo before sending; their
            // USB variants skip it.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            do {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x06, data)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else {
                        rt = 0x09;
                        int len = respData.resData.length;
                        if (len > 11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            if (rt != 0) {
                                rt = 0x09;
                            }
                        }
                    }
                }

                // Here success needs the reply to echo 0x60 at byte 10 with status 0 at byte 11.
                if (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x60)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x60));
        }
        else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            // MiniSmart II and Augusta get the hex prefix 72460203 before the data, while all
            // remaining readers get 72468203. These single sends have no retry and no reply
            // checks, which leaves both to returnACK.
            r = sendCommand_helper("72460203" + Common.bytesToHex(data), 0, respData);
        }
        else {
            r = sendCommand_helper("72468203" + Common.bytesToHex(data), 0, respData);
        }

        int returnCode = returnACK(r, respData);

        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     * Builds its own ResDataStruct, so only the int code reaches the caller; the reply and the
     * statusCode writes stay local. Accepts configurations 1 to 5, so 0 or 6 returns 27392 once
     * the busy, device and connection checks pass.
     */
    public int emv_setTerminalMajorConfiguration(int configuration) {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        // A positive list that leaves out Kiosk III, Vendi, VP2000 and VP8800, all of which return
        // 20 here.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }

        if(!device_isConnected()) {
            return 1;
        }

        if (configuration > 5 || configuration < 1) {
            return 27392;
        }

        TaskManager.TaskStartRet r;
        int loopNum = 0;
        int cmd = 0x00;
        int rt = 0x09;
        ResDataStruct respData = new ResDataStruct();
        isCommandRunning = true;
        waitForNotification();

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            waitForVivo();
        }

        do {
            // The configuration goes as a single payload byte under command 0x60, sub-command
            // 0x16; for example, configuration 2 sends payload 02.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x16, new byte[]{(byte) configuration})), 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                } else if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    rt = 0x09;
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 0x09;
                        }
                    }
                }
            }

            if (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x60)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x60));

        int returnCode = returnACK(r, respData);
        isCommandRunning = false;
        return returnCode;
    }

    /**
     * Looks up a CAPK by an identifier of 5 to 16 bytes on the contactless device list. The reply
     * is passed through convertIDG after returnACK has fixed the code.
     */
    public int ctls_retrieveCAPK(byte[] capk, ResDataStruct respData) {
        if (null == respData) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            respData.statusCode = 20;
            return 20;
        }

        if(!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        int dataLen = (null == capk) ? 0 : capk.length;
        // 0x05 is 5, and a null capk counts as 0, so it fails here.
        if (dataLen > 16 || dataLen < 0x05) {
            respData.statusCode = 27392;
            return 27392;
        }

        int loopNum = 0;
        int cmd = 0x00;
        int rt = 0x09;
        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        waitForNotification();

        // The prefixed copy is built for every reader but sent only to the VP8800. For example, a
        // 5-byte capk becomes 6 bytes starting 01, while other readers get capk unchanged under
        // 0xD0/0x01.
        byte [] newData = new byte[capk.length+1];
        newData[0] = (byte) 0x01;
        System.arraycopy(capk, 0, newData, 1, capk.length);

        do {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x01, newData)), 0, respData);
            }
            else {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x01, capk)), 0, respData);
            }
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                } else if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    rt = 0x09;
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 0x09;
                        }
                    }
                }

            }

            // cmd holds the reply byte sign-extended, so 0xD0 reads back as -48. Comparing against
            // (byte) 0xD0, also -48, lets the echo match, which a plain 0xD0 (208) never would.
            if (loopNum < maxLoopNum && (rt != 0x00 || cmd != (byte) 0xD0)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != (byte) 0xD0));

        int returnCode = returnACK(r, respData);
        // respData.statusCode is written after this call, so the holder ends with the same code
        // the method returns.
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     * Looks up a CAPK by an identifier of exactly 6 bytes. The device gate and the framing split
     * match emv_setTerminalData.
     */
    public int emv_retrieveCAPK(byte[] capk, ResDataStruct respData) {
        if (null == respData) {
            return 27392;
        }

        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }

        if ((!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            respData.statusCode = 20;
            return 20;
        }

        if(!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        int dataLen = (null == capk) ? 0 : capk.length;
        // Only a length of exactly 6 passes; null counts as 0.
        if (dataLen != 0x06) {
            respData.statusCode = 27392;
            return 27392;
        }
        int loopNum = 0;
        int cmd = 0x00;
        int rt = 0x09;
        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        waitForNotification();

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            byte [] newdata = null;
            // The VP8800 uses 0xD0/0x21 with a leading 0x02, so 6 bytes become 7 starting 02. In
            // this branch, retries resend immediately with no pause.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                newdata = new byte[capk.length+1];
                newdata[0] = (byte) 0x02;
                System.arraycopy(capk, 0, newdata, 1, capk.length);
                do {
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x21, newdata)), 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            rt = 0x09;
                            int len = respData.resData.length;
                            if (len > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                if (rt != 0) {
                                    rt = 0x09;
                                }
                            }
                        }
                    }
                } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != (byte) 0xD0));
            }
            else {
                do {
                    // The other listed readers send capk unchanged as command 0x60, sub-command
                    // 0x08.
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x08, capk)), 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        } else if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            rt = 0x09;
                            int len = respData.resData.length;
                            if (len > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                if (rt != 0) {
                                    rt = 0x09;
                                }
                            }
                        }
                    }

                    if (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x60)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x60));
            }
        }
        else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            // These are single sends with the hex prefix 72460401 for MiniSmart II and Augusta,
            // and 72468401 for all remaining readers.
            r = sendCommand_helper("72460401" + Common.bytesToHex(capk), 0, respData);
        }
        else {
            r = sendCommand_helper("72468401" + Common.bytesToHex(capk), 0, respData);
        }

        int returnCode = returnACK(r, respData);
        // Runs after the code is fixed; statusCode is then set to that same code.
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }
}
