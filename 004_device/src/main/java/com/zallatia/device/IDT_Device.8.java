/*
 * Sends terminal data and CAPK set, retrieve and remove requests to a card reader, and turns each
 * reply into an integer return code. Each public emv_ method runs the same gates in order: the
 * ready flag, the device type, the connection and non-empty input. It then picks a transport by
 * connectedDevice. The UniPay III and I_V families and the Kiosk III/Vendi pair wrap the payload
 * with Common.grsiP2Command and try up to three times, while MiniSmart II/Augusta and all other
 * allowed devices get one send of a hex string behind a fixed four-byte prefix. Paths that reach
 * the end pass the last task result to returnACK, copy the code into respData.statusCode and clear
 * the shared isCommandRunning flag, and the ctls_ methods forward to their emv_ counterparts.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

/*
 * EMV and CAPK command entry points: each builds a command, sends it to the reader
 * (retrying where needed) and maps the reply to a return code.
 */
public class IDT_Device {

    /**
     * When false, every emv_ command here returns 29696 at once, before any device or input check.
     */
    private boolean readyForNextCommand = true;

    /**
     * Static, so one flag is shared by all instances. The Kiosk III/Vendi branches set it before
     * sending, and the methods clear it at their normal end and on the Kiosk III/Vendi early
     * returns.
     */
    public static boolean isCommandRunning = false;
    /**
     * Starts as DEVICE_UNIMAG, which is not one of the two types the gate lets through by type
     * alone, so with this value a command passes the gate only when isICCDeviceSelected() is true.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Sends TLV-encoded terminal data behind a two-byte header. Returns 29696, 20, 1 or 27392 from
     * the gates, 21 or 3 from a retry loop, or otherwise the returnACK code, which is also written
     * to respData.statusCode.
     */
    public int emv_setTerminalData(byte[] TLV, ResDataStruct respData) {
        if (!readyForNextCommand)
            return 29696;
        // && binds tighter than ||, so this reads (ICC selected and not UniPay/UniPay USB) or
        // Kiosk III or Vendi. Kiosk III and Vendi pass even with no ICC device selected, and
        // UniPay and UniPay USB never pass. The empty branch means the device is allowed.
        if (isICCDeviceSelected()
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
        ) {

        } else {
            return 20;
        }
        // Connection is checked only after the device-type gate, so an unsupported type reports 20
        // even when it is disconnected.
        if (!device_isConnected()) return 1;

        TaskManager.TaskStartRet r;
        int dataLen = TLV.length;
        // An empty array is rejected with 27392 before any header is built or command sent.
        if (dataLen < 1) {
            return 27392;
        }
        int cmd = 0;
        int rt = 9;
        Map<String, Map<String, byte[]>> TLVDict = null;
        // Two extra bytes go in front of the TLV payload: byte 0 holds the tag count and byte 1 is
        // 0. For example, TLV holding three tags gives data = [3, 0, TLV bytes...], with length
        // TLV.length + 2.
        byte[] data = new byte[TLV.length + 2];
        TLVDict = Common.processTLV(TLV);
        Map<String, byte[]> unencryptedTags = null;
        // If processTLV returns null, both header bytes keep Java's default of 0 and the TLV is
        // still sent. The count is cast to byte, so 300 tags would be stored as 44.
        if (TLVDict != null) {
            unencryptedTags = TLVDict.get("tags");
            data[0] = (byte) unencryptedTags.size();
            data[1] = (byte) 0;
        }
        System.arraycopy(TLV, 0, data, 2, TLV.length);
        // UniPay III and UniPay I_V, in serial and USB form, use the wrapped command with retries.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                // Only the non-USB variants call waitForVivo(), and only once before the first
                // attempt, not between retries.
                waitForVivo();
            }
            int loopNum = 0;
            // Runs at most three times: after each send loopNum is 1, 2 or 3, and the loop
            // continues only while it is at most 2. It stops early once a reply reports status 0
            // for command 0x60. A failed send, or a reply of 11 bytes or fewer, leaves rt and cmd
            // as they were, so with rt starting at 9 it triggers another try.
            do {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x06, data)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    // A successful send with no reply data ends the method with 21 without calling
                    // returnACK or setting statusCode.
                    if (respData.resData == null) {
                        return 21;
                    } else {
                        // A one-byte reply of 0 ends the method with 3, again without calling
                        // returnACK or setting statusCode.
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
                            return 3;
                        } else {
                            rt = 9;
                            int len = respData.resData.length;
                            // Byte 10 of the reply is taken as the echoed command and byte 11 as
                            // its status. Any non-zero status is folded to 9, so the loop only
                            // tells success from not-success.
                            if (len > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                if (rt != 0) {
                                    rt = 9;
                                }
                            }
                        }
                    }
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 0x60));
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            // Set before the first send and cleared on the 21 and 3 returns below and at the end
            // of the method.
            isCommandRunning = true;
            int loopNum = 0;
            // The same three-try loop as the UniPay branch, but the command is built from 0x04,
            // 0x00, and success needs the reply to echo 0x04 at byte 10.
            do {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x00, data)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    } else {
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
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
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 0x04));
        }else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            // MiniSmart II and Augusta get one send, with no retry, of the prefix 72460203
            // followed by the hex of the headed data.
            r = sendCommand_helper("72460203" + Common.bytesToHex(data),  0, respData);


        }else {
            // Every other device that passed the gate gets the same payload with prefix 72468203,
            // which differs from the MiniSmart II/Augusta prefix only in its third byte (82
            // instead of 02).
            r = sendCommand_helper("72468203" + Common.bytesToHex(data), 0, respData);

        }


        // After a loop, r holds the result of the last attempt, so returnACK judges the final try
        // even when earlier ones failed.
        int returnCode = returnACK(r, respData);
        respData.statusCode = returnCode;
        // Cleared here as well, so the flag does not stay set after a Kiosk III/Vendi command that
        // ran to the end.
        isCommandRunning = false;
        return returnCode;
    }

    /**
     * Contactless alias that passes its arguments to emv_retrieveCAPK, so the gates and return
     * codes are the same.
     */
    public int ctls_retrieveCAPK(byte[] data, ResDataStruct respData) {
        return emv_retrieveCAPK(data, respData);
    }

    /**
     * Sends data unchanged, with no count header, unlike emv_setTerminalData. After the shared
     * ending it calls convertIDG(respData, 0) before returning.
     */
    public int emv_retrieveCAPK(byte[] data, ResDataStruct respData) {
        if (!readyForNextCommand)
            return 29696;
        // Same gate as emv_setTerminalData: (ICC selected and not UniPay/UniPay USB) or Kiosk III
        // or Vendi.
        if (isICCDeviceSelected() &&
                (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                        && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {

        } else {
            return 20;
        }
        if (!device_isConnected()) return 1;

        TaskManager.TaskStartRet r;
        int dataLen = data.length;
        if (dataLen < 1) {
            return 27392;
        }
        int cmd = 0;
        int rt = 9;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            int loopNum = 0;
            do {
                // Sub-command 0x08 under 0x60. The loop and the reading of bytes 10 and 11 match
                // emv_setTerminalData.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x08, data)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        return 21;
                    } else {
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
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
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 0x60));
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            isCommandRunning = true;
            int loopNum = 0;
            do {
                // Kiosk III/Vendi use command 0xD0 with sub-command 0x01 here.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x01, data)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    } else {
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
                            isCommandRunning = false;
                            return 3;
                        } else {
                            rt = 9;
                            int len = respData.resData.length;
                            if (len > 11) {
                                rt = respData.resData[11];
                                // cmd is the reply byte widened to int with its sign, so 0xD0
                                // arrives as -48. The loop condition compares it with (byte) 0xD0,
                                // which is also -48, so the cast is needed there, while 0x60 and
                                // 0x04 are positive and need none.
                                cmd = respData.resData[10];
                                if (rt != 0) {
                                    rt = 9;
                                }
                            }
                        }
                    }
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != (byte) 0xD0));
        }else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            // One send with prefix 72460401 for MiniSmart II/Augusta; the remaining devices below
            // use 72468401.
            r = sendCommand_helper("72460401" + Common.bytesToHex(data),  0, respData);


        }
        else {
            r = sendCommand_helper("72468401" + Common.bytesToHex(data),  0, respData);

        }

        int returnCode = returnACK(r, respData);
        respData.statusCode = returnCode;
        // Runs after statusCode is set, whatever the return code, so respData is passed to
        // convertIDG on failure as well as on success.
        convertIDG(respData, 0);
        isCommandRunning = false;

        return returnCode;
    }

    /**
     * Contactless alias of emv_removeCAPK with the same behaviour.
     */
    public int ctls_removeCAPK(byte[] capk, ResDataStruct respData) {

        return emv_removeCAPK(capk, respData);
    }

    /**
     * Same gates and structure as emv_retrieveCAPK, with the capk bytes sent unchanged and no
     * convertIDG step afterwards.
     */
    public int emv_removeCAPK(byte[] capk, ResDataStruct respData) {
        if (!readyForNextCommand)
            return 29696;
        if (isICCDeviceSelected() &&
                (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                        && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {

        } else {
            return 20;
        }
        if (!device_isConnected()) return 1;

        TaskManager.TaskStartRet r;
        int dataLen = capk.length;
        if (dataLen < 1) {
            return 27392;
        }

        int cmd = 0;
        int rt = 9;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            int loopNum = 0;
            do {
                // Sub-command 0x09 under 0x60 for the UniPay families.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x09, capk)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        return 21;
                    } else {
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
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
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 0x60));
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            isCommandRunning = true;
            int loopNum = 0;
            do {
                // Kiosk III/Vendi sub-command 0x04 under 0xD0, and the loop condition again
                // compares against (byte) 0xD0.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x04, capk)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    } else {
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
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
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != (byte) 0xD0));
        }else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                ||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            // Prefix 72460402 here and 72468402 for the remaining devices.
            r = sendCommand_helper("72460402" + Common.bytesToHex(capk),  0, respData);


        } else {
            r = sendCommand_helper("72468402" + Common.bytesToHex(capk),  0, respData);

        }

        int returnCode = returnACK(r, respData);
        respData.statusCode = returnCode;
        isCommandRunning = false;
        return returnCode;
    }

    /**
     * Contactless alias of emv_setCAPK.
     */
    public int ctls_setCAPK(byte[] data, ResDataStruct respData) {
        return emv_setCAPK(data, respData);
    }

    /**
     * Same flow as emv_removeCAPK, sending data with sub-command 0x0a for the UniPay families,
     * 0x03 for Kiosk III/Vendi, and prefixes 72460403 and 72468403.
     */
    public int emv_setCAPK(byte[] data, ResDataStruct respData) {
        if (!readyForNextCommand)
            return 29696;
        if (isICCDeviceSelected() &&
                (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                        && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {

        } else {
            return 20;
        }
        if (!device_isConnected()) return 1;

        TaskManager.TaskStartRet r;
        int dataLen = data.length;
        if (dataLen < 1) {
            return 27392;
        }
        int cmd = 0;
        int rt = 9;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            int loopNum = 0;
            do {
                // Only this sub-command byte and the 0xD0/0x03 pair below set this loop apart from
                // the ones in emv_retrieveCAPK and emv_removeCAPK.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0a, data)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        return 21;
                    } else {
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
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
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 0x60));
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            isCommandRunning = true;
            int loopNum = 0;
            do {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x03, data)), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    } else {
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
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
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != (byte) 0xD0));
        }  else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                ||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            r = sendCommand_helper("72460403" + Common.bytesToHex(data),  0, respData);


        }
        else {
            r = sendCommand_helper("72468403" + Common.bytesToHex(data),  0, respData);

        }

        int returnCode = returnACK(r, respData);
        // statusCode is set only on this path; the 21 and 3 returns inside the loops leave
        // whatever value respData already held.
        respData.statusCode = returnCode;
        isCommandRunning = false;
        return returnCode;
    }

    /**
     * Contactless alias that forwards only respData to emv_retrieveCAPKList.
     */
    public int ctls_retrieveCAPKList(ResDataStruct respData) {
        return emv_retrieveCAPKList(respData);
    }


}
