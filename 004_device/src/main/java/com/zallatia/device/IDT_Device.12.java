/*
 * Sends commands to an attached card reader and turns each reply into an integer status code. Most
 * public methods run the same steps in order: check readiness, connection and device type,
 * returning fixed codes early; send a command through sendCommand_helper into a ResDataStruct; map
 * the outcome through returnACK; and for several commands pass the reply through convertIDG. For
 * the UniPay III and I_V families, commands are wrapped by Common.grsiP2Command and re-sent up to
 * three times until reply bytes 10 and 11 hold the expected values. Static flags carry the
 * force-online choice, the timeout and a cancel request between calls. The Augusta paths use the
 * runEMVTransaction and runLEDControl flags to take turns with LED-control work.
 */
package com.zallatia.device;
import java.util.Arrays;

import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;

/**
 * Every command method branches on connectedDevice to pick a command form, and returns 20 when the
 * device type does not support the command.
 */
public class IDT_Device {

    /**
     * device_reviewAllSetting reads its extra messages straight from this object, so it must be
     * non-null before that method reaches its read loop.
     */
    private IDTechUsbHid _usb = null;

    /**
     * Only ever cleared in the code shown, on the early returns of emv_cancelTransaction.
     */
    private static boolean cancelTransaction = false;
    /**
     * Raised by emv_cancelTransaction on the UniPay III and I_V path; while it is set,
     * emv_authenticateTransaction on that path returns 6144 without sending anything.
     */
    private static boolean emvCancelTransaction = false;
    /**
     * Sent in emv_authenticateTransaction as a single flag value: 0x01 when set and 0x00
     * otherwise, or "01" and "00" in the hex-string form.
     */
    static boolean _forceOnline = false;
    /**
     * Encoded low byte first into the authenticate payload, and copied by the methods that start
     * the second-response thread.
     */
    static int _timeout = 0;
    /**
     * Raised for the duration of device_reviewAllSetting and lowered on each of its return paths.
     */
    public static boolean isCommandRunning = false;
    private int timeout = 30;

    /**
     * Starts as DEVICE_UNIMAG, which is not in the lists accepted by msr_reviewAllSetting,
     * device_reviewAllSetting or the BTMAG-only methods, so those return 20 until it changes.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Returns 20 when no ICC device is selected or the reader is a plain UniPay; otherwise
     * respData receives the reply and the returned code is also written to respData.statusCode.
     */
    public int emv_cancelTransaction(ResDataStruct respData) {
        if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            return 20;
        }

        TaskManager.TaskStartRet r = null;
        int ec = 9;
        int cmd = 0;


        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            // The flag is raised before the 300 ms pause and before the first send, so an
            // authenticate call made in the meantime returns 6144.
            emvCancelTransaction = true;

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int loopNum = 0;
            do {
                // Each attempt overwrites respData, so after the loop it holds only the last
                // reply.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, respData);
                loopNum++;

                // ec becomes 21, which is 0x15, so the loop condition re-sends after a 500 ms
                // pause, up to three attempts in all.
                if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
                    ec = 21;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        cancelTransaction = false;
                        isCommandRunning = false;
                        return 21;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        if (loopNum > 2) {
                            cancelTransaction = false;
                            isCommandRunning = false;
                            return 3;
                        }

                        ec = 0;
                        cmd = 0;
                    } else {
                        ec = 9;
                        int len = respData.resData.length;
                        // Replies of 12 bytes or fewer leave ec at 9 and end the loop. Byte 11
                        // gives the status and byte 10 the command; any non-zero status becomes 9
                        // and also ends the loop. A zero status with a command byte other than
                        // 0x05 is retried.
                        if (len > 11) {
                            ec = respData.resData[11];
                            cmd = respData.resData[10];
                            if (ec == 0) {
                            } else {
                                ec = 9;
                            }
                        }
                    }
                }

            } while (loopNum <= 2 && ((ec == 0 && cmd != 0x05) || (ec == 0x15)));

        } else {

            // Augusta: wait until LED control has finished before sending the command
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                // While runEMVTransaction is raised, this thread polls every 250 ms and sends only
                // once runLEDControl has dropped.
                runEMVTransaction = true;
                while (runLEDControl == true) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                }
            }

            r = sendCommand_helper("724606", 0, respData);

            // LED control for the after-transaction stage runs on its own thread, so this method
            // returns without waiting for it.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                runEMVTransaction = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, 5);
                    }
                }).start();
            }
        }

        // The status from the retry loop only decided whether to re-send; the value returned comes
        // from returnACK on the last send result.
        ec = returnACK(r, respData);

        respData.statusCode = ec;
        convertIDG(respData, 0);
        return ec;
    }

    private byte[] lcd_data = null;

    /**
     * Stores the four bytes mode, 0x01, 0x00, selection in lcd_data and returns at once. The
     * second response is handled on a new thread with type 0x01. For example, mode 0x10 and
     * selection 0x02 give {0x10, 0x01, 0x00, 0x02}.
     */
    public void emv_lcdControlResponse(final byte mode, final byte selection) {
        lcd_data = new byte[4];
        lcd_data[0] = mode;
        lcd_data[1] = 0x01;
        lcd_data[2] = 0x00;
        lcd_data[3] = selection;

        // Copying _timeout here fixes the value the thread will use, even if _timeout changes
        // before the thread runs.
        final int timeout = IDT_Device._timeout;
        new Thread(new Runnable() {
            public void run() {
                IDT_Device.this.emv_secondResponse(timeout, 0x01);
            }
        }).start();
    }

    /**
     * The checks run in this order: not ready gives 29696, no ICC device gives 20, not connected
     * gives 1, and then the UniPay III, I_V, Kiosk III and Vendi types give 20. Augusta sends its
     * own longer form of the command. The reply bytes are turned into ASCII and appended to
     * version whatever code is returned.
     */
    public int emv_getEMVKernelVersion(StringBuilder version) {

        if (readyForNextCommand == false) {
            return 29696;
        }

        if (!isICCDeviceSelected()) {
            return 20;
        }

        if (device_isConnected() == false) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r = null;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            return 20;
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            r = sendCommand_helper("72460802", 0, respData);
        } else {
            r = sendCommand_helper("724608", 0, respData);
        }
        int ec = returnACK(r, respData);

        respData.statusCode = ec;

        convertIDG(respData, 0);

        String verStr = Common.getAsciiFromByte(respData.resData);

        version.append(verStr);

        return ec;
    }


    /**
     * Augusta only. The reply is left in respData after convertIDG, and the status is stored in
     * respData.statusCode.
     */
    public int emv_getEMVKernelCheckValue(ResDataStruct respData) {
        if (readyForNextCommand == false) {
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }

        if (device_isConnected() == false) {
            return 1;
        }

        TaskManager.TaskStartRet r = sendCommand_helper("72460901", 0, respData);

        int ec = returnACK(r, respData);

        respData.statusCode = ec;

        convertIDG(respData, 0);

        return ec;
    }

    /**
     * Works like emv_getEMVKernelCheckValue and differs only in the last command byte; Augusta
     * only, with the reply left in respData.
     */
    public int emv_getEMVConfigurationCheckValue(ResDataStruct respData) {
        if (readyForNextCommand == false) {
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }

        if (device_isConnected() == false) {
            return 1;
        }

        TaskManager.TaskStartRet r = sendCommand_helper("72460902", 0, respData);

        int ec = returnACK(r, respData);

        respData.statusCode = ec;

        convertIDG(respData, 0);

        return ec;
    }

    /**
     * Returns 20 for no ICC device or a plain UniPay, and 1 when disconnected. Otherwise it sends
     * the force-online flag, _timeout and the optional tag data, starts the second-response thread
     * (type 0x02) and returns the returnACK status. On the UniPay III and I_V path, the thread
     * starts only if the final reply status was 0x63.
     */
    public int emv_authenticateTransaction(byte[] tags) {
        if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            return 20;
        }

        if (device_isConnected() == false) {
            return 1;
        }

        // A null tags array counts as zero bytes, so only the flag and timeout are sent.
        int do_length = 0;
        if (tags != null) {
            do_length = tags.length;
        }

        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r = null;
        int loopNum = 0;
        int ec = 9;
        int cmd = 0;

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            runEMVTransaction = true;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {

            if (emvCancelTransaction) {
                return 6144;
            }

            // Low byte first: _timeout 300 (0x012C) gives {0x2C, 0x01}. With _forceOnline set and
            // tags {0x9F, 0x02}, data becomes {0x01, 0x2C, 0x01, 0x9F, 0x02}.
            byte[] baTimeout = new byte[2];
            baTimeout[0] = (byte) (_timeout & 0x00FF);
            baTimeout[1] = (byte) ((_timeout >> 8) & 0x00FF);

            byte[] data = new byte[do_length + 3]; // 1(force online Flag) + 2(timeout) + DO

            data[0] = (_forceOnline) ? (byte) 0x01 : (byte) 0x00;
            System.arraycopy(baTimeout, 0, data, 1, 2);
            if (do_length > 0) {
                System.arraycopy(tags, 0, data, 3, tags.length);
            }

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            loopNum = 0;
            do {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x11, data)), 0, respData);
                loopNum++;

                // Unlike the cancel loop, a missing reply returns 21 and a one-byte zero reply
                // returns 3 at once, with no retry.
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        return 21;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        return 3;
                    } else {
                        ec = 9;
                        int len = respData.resData.length;
                        // Here a non-zero status byte is kept as it is, because the loop ends only
                        // when it sees status 0x63 for command 0x60; otherwise it gives up after
                        // three sends.
                        if (len > 11) {
                            ec = respData.resData[11];
                            cmd = respData.resData[10];
                        }
                    }
                }
            } while (loopNum <= 2 && ((ec != 0x63) || (cmd != 0x60)));

            // Any final status other than 0x63 returns here, before the second-response thread is
            // started.
            if (ec != 0x63) {
                return returnACK(r, respData);
            }

        } else {

            // Builds the same flag, timeout and tag fields as a hex string. This path also passes
            // _timeout as the send timeout, where the other sends pass 0.
            String foreceOnline = (_forceOnline) ? "01" : "00";
            byte[] baTimeout = new byte[2];
            baTimeout[0] = (byte) (_timeout & 0x00FF);
            baTimeout[1] = (byte) ((_timeout >> 8) & 0x00FF);

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                while (runLEDControl) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }

            r = sendCommand_helper("72460502" + foreceOnline + Common.bytesToHex(baTimeout) + ((tags == null) ? "" : Common.bytesToHex(tags)), _timeout, respData);
        }
        // This thread starts whenever the method reaches this point, so the caller gets the first
        // status while the second response is still pending.
        final int timeout = IDT_Device._timeout;
        new Thread(new Runnable() {
            public void run() {
                IDT_Device.this.emv_secondResponse(timeout, 0x02);
            }
        }).start();

        return returnACK(r, respData);
    }

    /**
     * Has no device-type check. idleSleepTime must be non-null; an empty array returns 27392
     * before anything is sent. The command is re-sent up to three times until reply byte 11 is 0
     * and byte 10 is 0x60; any non-zero status byte counts as 9.
     */
    public int device_setPMCStatus(final byte[] idleSleepTime, ResDataStruct respData) {
        if (device_isConnected() == false) {
            return 1;
        }

        int do_length = idleSleepTime.length;
        if (do_length < 1) {
            return 27392;
        }

        int loopNum = 0;
        int ec = 9;
        int cmd = 0;
        TaskManager.TaskStartRet r;

        // Only the non-USB UniPay III and I_V types wait for waitForVivo; their USB forms go
        // straight to the send loop.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            waitForVivo();
        }

        loopNum = 0;
        do {
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x00, (byte[]) idleSleepTime)), 0, respData);
            loopNum++;

            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    return 3;
                } else {
                    ec = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        ec = respData.resData[11];
                        cmd = respData.resData[10];
                        if (ec == 0) {
                        } else {
                            ec = 9;
                        }
                    }
                }
            }
        } while (loopNum <= 2 && ((ec != 0) || (cmd != 0x60)));

        return returnACK(r, respData);
    }

    /**
     * Same send-and-retry pattern as device_setPMCStatus, using the sub-command 0x01 and an empty
     * payload; the reply is left in respData.
     */
    public int device_getPMCStatus(ResDataStruct respData) {
        if (device_isConnected() == false) {
            return 1;
        }

        int ec = 9;
        int loopNum = 0;
        int cmd = 0;
        TaskManager.TaskStartRet r;

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            waitForVivo();
        }

        loopNum = 0;
        do {
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x01, new byte[0])), 0, respData);
            loopNum++;

            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    return 3;
                } else {
                    ec = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        ec = respData.resData[11];
                        cmd = respData.resData[10];
                        if (ec == 0) {
                        } else {
                            ec = 9;
                        }
                    }
                }
            }
        } while (loopNum <= 2 && ((ec != 0) || (cmd != 0x60)));

        return returnACK(r, respData);
    }

    /**
     * Same pattern as device_getPMCStatus with sub-command 0x0F; success needs status 0 for
     * command 0x60 within three sends.
     */
    public int device_shutOffPower(ResDataStruct respData) {
        if (device_isConnected() == false) {
            return 1;
        }

        int ec = 9;
        int loopNum = 0;
        int cmd = 0;
        TaskManager.TaskStartRet r;

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            waitForVivo();
        }

        loopNum = 0;
        do {
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x0F, new byte[0])), 0, respData);
            loopNum++;

            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    return 3;
                } else {
                    ec = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        ec = respData.resData[11];
                        cmd = respData.resData[10];
                        if (ec == 0) {
                        } else {
                            ec = 9;
                        }
                    }
                }
            }
        } while (loopNum <= 2 && ((ec != 0) || (cmd != 0x60)));

        return returnACK(r, respData);
    }

    /**
     * Readiness is checked first (29696), then connection (1), then the supported types (20).
     * BTMAG uses a framed command string, while the other accepted types share one short command.
     * On status 0 the reply is scanned for setting IDs and the matching fields of msrSetting are
     * filled in; settings not found are left untouched.
     */
    public int msr_reviewAllSetting(MSRSettingStruct msrSetting) {
        if (!readyForNextCommand) {
            return 29696;
        } else if (!device_isConnected()) {
            return 1;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            return 20;
        }

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            r = sendCommand_helper("02521F034C", 0, respData);
        } else {
            r = sendCommand_helper("735200", 0, respData);
        }

        int ec = returnACK(r, respData);
        if (ec == 0) {
            byte[] buff = respData.resData;
            int len = respData.resData.length;

            // each setting is a function ID followed two bytes later by its value
            for (int i = 5; i < len - 3; i++) {
                if (i + 2 < len && buff[i] == 0x49) {
                    i = i + 2;
                    msrSetting.prePANID = buff[i];
                }
                if (i + 2 < len && buff[i] == 0x4A) {
                    i = i + 2;
                    msrSetting.postPANID = buff[i];
                }
                if (i + 2 < len && buff[i] == 0x4B) {
                    i = i + 2;
                    msrSetting.maskCharID = buff[i];
                }
                if (i + 2 < len && buff[i] == 0x4C) {
                    i = i + 2;
                    msrSetting.EncryptionType = buff[i];
                }
                if (i + 2 < len && buff[i] == 0x50) {
                    i = i + 2;
                    msrSetting.dispExpDateID = buff[i];
                }
                if (i + 2 < len && buff[i] == 0x7e) {
                    i = i + 2;
                    msrSetting.Security_LevelID = buff[i];
                }
                if (i + 2 < len && buff[i] == (byte) 0x84) {
                    i = i + 2;
                    msrSetting.EnOptionID = buff[i];
                }
                if (i + 2 < len && buff[i] == (byte) 0x86) {
                    i = i + 2;
                    msrSetting.MaskOptID = buff[i];
                }
            }
        }

        return ec;
    }

    /**
     * On Augusta, cancel and authenticate poll runLEDControl until it is false. Cancel raises
     * runEMVTransaction while it waits and lowers it after its send.
     */
    private boolean runEMVTransaction = false;
    private boolean runLEDControl = false;
    /**
     * When false, several methods return 29696 before any other check.
     */
    private boolean readyForNextCommand = true;

    /**
     * Accepted only for the UniPay III, I_V, Kiosk III and Vendi types. Kiosk III and Vendi use
     * sub-command 0x07; the others use 0x02. After status 0 for command 0x03, or after three
     * sends, further messages are appended to respData.resData, and their start offsets are stored
     * in respData.responseIdxes.
     */
    public int device_reviewAllSetting(ResDataStruct respData) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            return 20;
        }

        if (device_isConnected() == false) {
            return 1;
        }

        isCommandRunning = true;
        int ec = 9;
        int loopNum = 0;
        int cmd = 0;

        byte[] data = new byte[0];

        TaskManager.TaskStartRet r;

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            waitForVivo();
        }

        loopNum = 0;
        do {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x07, data)), 0, respData);
            }
            else {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x02, data)), 0, respData);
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
                    ec = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        ec = respData.resData[11];
                        cmd = respData.resData[10];
                        if (ec == 0) {
                        } else {
                            ec = 9;
                        }
                    }
                }
            }
        } while (loopNum <= 2 && ((ec != 0) || (cmd != 0x03)));

        int responseCount = 1;

        // collect further responses until a single zero byte ends them
        ResDataStruct resData = new ResDataStruct();
        int[] responseIdx = new int[5];
        int idx = respData.resData.length;
        // Each message other than a single zero byte is appended. Its start offset is the total
        // length so far. For example, a 20-byte first reply followed by 8-byte and 6-byte messages
        // gives a 34-byte result and offsets {20, 28}.
        do {
            _usb.readMessage(1, System.currentTimeMillis(), resData);

            if ((resData.resData.length == 1) && (resData.resData[0] == 0)) {
            } else {
                // The offset array starts with room for five and doubles when full, so a sixth
                // appended message grows it to ten.
                if (responseCount - 1 >= responseIdx.length) {
                    responseIdx = Arrays.copyOf(responseIdx, responseIdx.length * 2);
                }
                responseIdx[responseCount - 1] = idx;
                responseCount++;
                idx += resData.resData.length;
                byte[] temp = new byte[idx];
                System.arraycopy(respData.resData, 0, temp, 0, respData.resData.length);
                System.arraycopy(resData.resData, 0, temp, respData.resData.length, resData.resData.length);
                respData.resData = temp;
            }

        } while (!((resData.resData.length == 1) && (resData.resData[0] == 0)));

        // responseIdxes is set only when at least one message was appended, and it is trimmed to
        // exactly that many offsets; offset 0 of the first reply is not listed.
        if (responseCount > 1) {
            int[] newResponseIdx = new int[responseCount - 1];

            for (int i = 0; i < responseCount - 1; i++) {
                newResponseIdx[i] = responseIdx[i];
            }

            respData.responseIdxes = new int[newResponseIdx.length];
            for (int j = 0; j < newResponseIdx.length; j++) {
                respData.responseIdxes[j] = newResponseIdx[j];
            }
        }
        // Uses the send result from the last attempt of the retry loop; the appended messages do
        // not change it.
        ec = returnACK(r, respData);

        convertIDG(respData, 0);

        isCommandRunning = false;
        return ec;
    }

    /**
     * BTMAG only, and connection is checked before device type. On status 0, up to
     * secSetting.length reply bytes are copied into the caller's array; a null array just gets the
     * status.
     */
    public int msr_reviewSecurityLevel(byte[] secSetting) {
        if (!device_isConnected()) {
            return 1;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        r = sendCommand_helper("02527E032D", 0, respData);
        int ec = returnACK(r, respData);
        if (ec == 0) {
            if (secSetting != null) {
                System.arraycopy(respData.resData, 0, secSetting, 0, Math.min(secSetting.length, respData.resData.length));
            }
        }
        return ec;
    }

    /**
     * BTMAG only. Values 1 to 5 each select one of five fixed command frames, and any other value
     * sends the same frame as 1.
     */
    public int msr_setDecodingMethod(int method) {

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        switch (method) {
            case 1:
                r = sendCommand_helper("02531D0131037F", 0, respData);
                break;
            case 2:
                r = sendCommand_helper("02531D0133037D", 0, respData);
                break;
            case 3:
                r = sendCommand_helper("02531D0132037C", 0, respData);
                break;
            case 4:
                r = sendCommand_helper("02531D0130037E", 0, respData);
                break;
            case 5:
                r = sendCommand_helper("02531D0134037A", 0, respData);
                break;
            default:
                r = sendCommand_helper("02531D0131037F", 0, respData);
                break;
        }
        int ec = returnACK(r, respData);
        return ec;
    }

    /**
     * BTMAG only. The flag selects one of two fixed frames, and the result is only the returnACK
     * status.
     */
    public int msr_setKeyManagement(boolean fixed) {
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        if (fixed) {
            r = sendCommand_helper("0253580130033B", 0, respData);
        } else {
            r = sendCommand_helper("0253580131033A", 0, respData);
        }
        int ec = returnACK(r, respData);
        return ec;
    }


}
