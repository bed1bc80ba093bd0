/*
 * Sends chip-card slot commands (power on, power off, answer-to-reset, passthrough on and off) and
 * a date-time query to the connected reader, and turns each reply into an integer status code.
 * Most methods follow the same pattern. They check the static readiness flags and the reader type,
 * call device_isConnected and waitForNotification, and send a frame through sendCommand_helper.
 * Many then retry until response byte 10 echoes 44 and byte 11 is zero, and the final code comes
 * from returnACK. The APDU power-on switches passthrough on before it powers the slot, and the
 * APDU power-off powers the slot off before it switches passthrough off.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

public class IDT_Device {
    /**
     * Shared by every instance because it is static, and it bounds the do-while retry loops below.
     * Those loops test the count only after each send, so a value of 1, or even 0 or less, still
     * sends exactly once and never sleeps. icc_getATR ignores this value and always allows three
     * attempts.
     */
    public static int maxLoopNum = 1;// The maximum number of tries for a repeated command.

    /**
     * State variable to check whether a previous command is completed
     */
    private boolean readyForNextCommand = true;
    /**
     * State variables used internally.
     */
    public static boolean isPassthroughModeOn = false;
    /**
     * Set true before the first send and false before returning by icc_getATR, icc_powerOffICC,
     * the two public passthrough methods and config_getDateTime. The *forAPDU methods never touch
     * it.
     */
    public static boolean isCommandRunning = false;
    /**
     * Checked together with readyForNextCommand by the guarded methods, which send nothing and
     * return 29696 when either flag is false. Nothing shown here assigns it.
     */
    public static boolean readyForCardSwipe = true;
    /**
     * The type of the connected device
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Power on the ICC slot of the connected device for APDU exchange
     *
     * @return int status code
     */
    private int icc_powerOnICCforAPDU() {
        // If either flag is false the method skips every check and falls through to the final
        // return of 29696.
        if (this.readyForNextCommand && readyForCardSwipe) {
            if (!isICCDeviceSelected()) {
                // Selection is checked before connection, so an unselected and disconnected reader
                // reports 20 rather than 1.
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }

            int rt;
            int cmd;
            TaskManager.TaskStartRet r;

            ResDataStruct respData = new ResDataStruct();

            // Every method here calls waitForNotification after its guard checks and before its
            // first command.
            waitForNotification();

            //Command for non VIVO enabled devices
            if (!((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))) {

                // Types outside the listed group get one fixed command string, with no retry and
                // no passthrough step.
                r = sendCommand_helper("72466e", 0, respData);
                int errorCode = returnACK(r, respData);
                if (errorCode == 0) {
                    int nTemp = 0;
                    byte[] resData_previous = respData.resData;
                    int nLength = respData.resData.length;
                    // keep only the data between the 4-byte header and the 3-byte trailer
                    respData.resData = new byte[nLength - 7];

                    // Copies bytes 4 up to length-4 into the new array. For example, a 12-byte
                    // reply becomes a 5-byte array holding the original bytes 4 through 8.
                    for (nTemp = 4; nTemp < (nLength - 3); nTemp++) {
                        respData.resData[nTemp - 4] = resData_previous[nTemp];
                    }
                }
                return errorCode;
            }

            /**
             * Command for VIVO enabled devices ICC.
             */
            int loopNum = 0;
            // rt starts nonzero so that a reply shorter than 12 bytes counts as a failed try and
            // leads to another attempt.
            rt = 35600;
            cmd = 0;
            // Of the group, only these two types wait in waitForVivo before passthrough is
            // requested.
            if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                waitForVivo();
            }
            // Passthrough must be on before the power-on frame is sent. That call repeats the
            // readiness, type and connection checks itself, and any nonzero result ends this
            // method with 35600 before power-on is attempted.
            if (0 != icc_passthroughOnICCforAPDU())
                return 35600;
            do {
                // send command power on single message
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 18, new byte[]{32})), 0, respData);
                // loop check and wait response;
                loopNum++;

                // Bytes 10 and 11 are read only when the reply has at least 12 bytes. Any nonzero
                // status is folded into 35600, which only matters here for the loop test.
                int len = respData.resData == null ? 0 : respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmd = respData.resData[10];
                    if (rt != 0) {
                        rt = 35600;
                    }
                }
                // check
                if (loopNum < maxLoopNum
                        && (rt != 0 || cmd != 44)) {
                    // The sleep runs only when another attempt will follow. With maxLoopNum at 3
                    // and every reply failing, the pattern is send, sleep, send, sleep, send: two
                    // 100 ms pauses. An interrupt is swallowed and the loop carries on.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum
                    && (rt != 0 || cmd != 44));

            // The returned code comes from returnACK on the last reply, not from rt or cmd. A loop
            // that ran out of tries still reports whatever returnACK makes of that final response.
            int errorCode = returnACK(r, respData);
            return errorCode;
        }

        // Returned when the readiness flags block the command.
        return 29696;
    }


    /**
     * Unlike the other slot commands, this skips the readiness flags and the selection check and
     * tests only the connection. It sends the same frame as the APDU power-on, with values 44 and
     * 18 and data 32.
     */
    public int icc_getATR() {

        if (!device_isConnected()) {
            return 1;
        }

        // The loop bound of 3 guarantees at least one send, so r is always assigned before
        // returnACK uses it.
        TaskManager.TaskStartRet r = null;

        ResDataStruct respData = new ResDataStruct();

        // rt starts at 9 so a short reply, or a nonzero status folded into 9, counts as a failure.
        int rt = 9;
        int cmd = 0;
        int loopNum = 0;

        isCommandRunning = true;
        waitForNotification();

        if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
            waitForVivo();
        }
        // Up to three attempts sent back to back with no pause. If the first two replies fail and
        // the third has byte 10 equal to 44 and byte 11 zero, the loop breaks after the third
        // send.
        for (loopNum = 0; loopNum < 3; loopNum++) {

            // send command power on single message
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 18, new byte[]{32})), 0, respData);

            // confirm the response answers the ICC command
            int len = respData.resData == null ? 0 : respData.resData.length;
            if (len > 11) {
                rt = respData.resData[11];
                cmd = respData.resData[10];
                if (rt != 0) {
                    rt = 9;
                }
            }
            // check
            if (rt == 0 && cmd == 44) {
                break;
            }
        }
        // Cleared before the reply is converted, so the flag is false whatever returnACK reports.
        isCommandRunning = false;
        int errorCode = returnACK(r, respData);
        return errorCode;
    }

    /**
     * Power off the ICC slot of connected unimagDevice
     *
     * @return int status code
     */
    public int icc_powerOffICC() {
        // Uses a fresh holder that is dropped after the call, so the caller gets only the status
        // code.
        ResDataStruct respData = new ResDataStruct();
        return icc_powerOffICC(respData);
    }

    /**
     * Whenever respData is non-null, statusCode is set to the same value the method returns. A
     * null holder returns 27392 before any check or send.
     */
    public int icc_powerOffICC(ResDataStruct respData) {

        if (null != respData) {

            if (this.readyForNextCommand && readyForCardSwipe) {
                if (!isICCDeviceSelected()) {
                    respData.statusCode = 20;
                    return respData.statusCode;
                }

                if (!device_isConnected()) {
                    respData.statusCode = 1;
                    return respData.statusCode;
                }
                int rt;
                int cmd;
                isCommandRunning = true;

                waitForNotification();

                TaskManager.TaskStartRet r;

                // The eleven listed types get the retried power-off frame, with values 44 and 24
                // and data 32. All other types get one fixed command string.
                if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
                    /**
                     * Command for VIVO enabled devices ICC.
                     */
                    int loopNum = 0;
                    rt = 35600;
                    cmd = 0;
                    if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                        waitForVivo();
                    }
                    do {
                        // send command power off single message
                        r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 24, new byte[]{32})), 0, respData);
                        // loop check and wait response;
                        loopNum++;
                        // Here rt keeps the raw status byte rather than being folded into 35600.
                        // Either way, any nonzero value keeps the loop going.
                        int len = respData.resData == null ? 0 : respData.resData.length;
                        if (len > 11) {
                            cmd = respData.resData[10];
                            rt = respData.resData[11];
                        }
                        // check
                        if (loopNum < maxLoopNum
                                && (rt != 0 || cmd != 44)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    } while (loopNum < maxLoopNum
                            && (rt != 0 || cmd != 44));
                } else {
                    //Command for non VIVO enabled devices
                    r = sendCommand_helper("72464d", 0, respData);
                }

                // Reset before returnACK, so the flag clears even when the reply reports an error.
                isCommandRunning = false;

                final int errorCode = returnACK(r, respData);
                respData.statusCode = errorCode;

                return errorCode;
            }

            // Readiness flags blocked the command. The holder still receives the code.
            respData.statusCode = 29696;
            return 29696;
        } else {
            return 27392;
        }
    }

    /**
     * Mirrors icc_powerOffICC without the holder parameter and without touching isCommandRunning.
     */
    private int icc_powerOffICCforAPDU() {
        if (this.readyForNextCommand && readyForCardSwipe) {
            if (!isICCDeviceSelected()) {
                return 20;
            }

            if (!device_isConnected()) {
                return 1;
            }

            ResDataStruct respData = new ResDataStruct();

            waitForNotification();

            TaskManager.TaskStartRet r;

            // Uses the same eleven-type group as the power-on and power-off paths above.
            if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
                /**
                 * Command for VIVO enabled devices ICC.
                 */
                int loopNum = 0;
                int rt = 35600;
                int cmd = 0;
                // The infinite loop with an explicit break stops under the same condition as the
                // do-while loops elsewhere: tries used up, or byte 10 equals 44 with byte 11 zero.
                do {
                    // send command power off single message
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 24, new byte[]{32})), 0, respData);
                    // loop check and wait response;
                    loopNum++;
                    int len = respData.resData == null ? 0 : respData.resData.length;
                    if (len > 11) {
                        cmd = respData.resData[10];
                        rt = respData.resData[11];
                    }
                    // check
                    if (loopNum < maxLoopNum
                            && (rt != 0 || cmd != 44)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    if ((loopNum >= maxLoopNum
                            || (rt == 0 && cmd == 44))) {

                        break;
                    }
                } while (true);

                // Passthrough is switched off after the power-off frame whatever that frame's
                // outcome. Its own return value is ignored, and the method reports the power-off
                // reply.
                icc_passthroughOffICCforAPDU();
            } else {
                //Command for non VIVO enabled devices
                r = sendCommand_helper("72464d", 0, respData);
            }
            // r is assigned on both branches, so returnACK always sees the last command sent.
            return returnACK(r, respData);
        }

        return 29696;
    }

    /*
     * ICC passthrough
     * on the specific device
     *
     * @return int status code
     */
    public int icc_passthroughOnICC() {

        if (this.readyForNextCommand && readyForCardSwipe) {
            // Accepts fourteen types, the eleven-type group plus three more. Any other type gets
            // 20, and unlike the power commands there is no isICCDeviceSelected check.
            if (!((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
                return 20;
            }

            if (!device_isConnected()) {
                return 1;
            }

            isCommandRunning = true;
            waitForNotification();
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r;

            /**
             * Command for VIVO enabled devices ICC.
             */
            int loopNum = 0;
            // A reply shorter than 12 bytes leaves rt at 9 and cmd at 0, which counts as failure.
            int rt = 9;
            int cmd = 0;
            // The passthrough-on frame carries values 44 and 1 with a single data byte of 1.
            do {
                // send command passthrough on single message
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 1, new byte[]{1})), 0, respData);

                // loop check and wait response;
                loopNum++;

                int len = respData.resData == null ? 0 : respData.resData.length;
                if (len > 11) {
                    cmd = respData.resData[10];
                    rt = respData.resData[11];
                }
                // check
                if (loopNum < maxLoopNum
                        && (rt != 0 || cmd != 44)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum
                    && (rt != 0 || cmd != 44));
            isCommandRunning = false;
            int errorCode = returnACK(r, respData);

            // The flag becomes true only on a zero code. A failure leaves whatever value it held
            // before.
            if (errorCode == 0) {
                isPassthroughModeOn = true;
            }

            return errorCode;

        }
        return 29696;
    }

    /**
     * Used by icc_powerOnICCforAPDU. It accepts thirteen types, one fewer than
     * icc_passthroughOnICC, and does not touch isCommandRunning.
     */
    public int icc_passthroughOnICCforAPDU() {
        if (this.readyForNextCommand && readyForCardSwipe) {
            if (!((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))) {
                return 20;
            }

            if (!device_isConnected()) {
                return 1;
            }

            ResDataStruct respData;

            waitForNotification();

            respData = new ResDataStruct();

            TaskManager.TaskStartRet r;

            /**
             * Command for VIVO enabled devices ICC.
             */
            int loopNum = 0;
            int rt = 9;
            int cmd = 0;
            do {
                // send command passthrough on single message
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 1, new byte[]{1})), 0, respData);
                // loop check and wait response;
                loopNum++;
                int len = respData.resData == null ? 0 : respData.resData.length;
                if (len > 11) {
                    cmd = respData.resData[10];
                    rt = respData.resData[11];
                }
                // check
                if (loopNum < maxLoopNum
                        && (rt != 0 || cmd != 44)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum
                    && (rt != 0 || cmd != 44));

            // The code comes from returnACK on the last attempt, whatever rt and cmd ended as.
            int errorCode = returnACK(r, respData);

            if (errorCode == 0) {
                isPassthroughModeOn = true;
            }

            return errorCode;
        }

        return 29696;
    }

    /**
     * ICC passthrough
     * off the specific device
     *
     * @return int status code
     */
    public int icc_passthroughOffICC() {

        if (this.readyForNextCommand && readyForCardSwipe) {
            // Same fourteen-type list as icc_passthroughOnICC.
            if (!((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
                return 20;
            }

            if (!device_isConnected()) {
                return 1;
            }

            isCommandRunning = true;
            waitForNotification();
            ResDataStruct respData;
            respData = new ResDataStruct();

            TaskManager.TaskStartRet r;

            /**
             * Command for VIVO enabled devices ICC.
             */
            int loopNum = 0;
            int rt = 9;
            int cmd = 0;
            // The frame differs from passthrough-on only in its data: new byte[1] is a single zero
            // byte where the on command sends 1.
            do {
                // send command passthrough off single message
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 1, new byte[1])), 0, respData);

                // loop check and wait response;
                loopNum++;
                int len = respData.resData == null ? 0 : respData.resData.length;
                if (len > 11) {
                    cmd = respData.resData[10];
                    rt = respData.resData[11];
                }
                // check
                if (loopNum < maxLoopNum
                        && (rt != 0 || cmd != 44)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum
                    && (rt != 0 || cmd != 44));
            isCommandRunning = false;
            int errorCode = returnACK(r, respData);

            // Cleared only when the reply converts to 0. On failure the flag still reads true.
            if (errorCode == 0) {
                isPassthroughModeOn = false;
            }

            return errorCode;
        }
        return 29696;
    }

    /**
     * Called by icc_powerOffICCforAPDU. It uses the thirteen-type list of the APDU on-variant and
     * leaves isCommandRunning alone.
     */
    public int icc_passthroughOffICCforAPDU() {
        if (this.readyForNextCommand && readyForCardSwipe) {
            if (!((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))) {
                return 20;
            }

            if (!device_isConnected()) {
                return 1;
            }

            waitForNotification();
            ResDataStruct respData;
            respData = new ResDataStruct();

            TaskManager.TaskStartRet r;

            /**
             * Command for VIVO enabled devices ICC.
             */
            int loopNum = 0;
            int rt = 9;
            int cmd = 0;
            do {
                // send command passthrough off single message
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 44, (byte) 1, new byte[1])), 0, respData);
                // loop check and wait response;
                loopNum++;
                // Replies shorter than 12 bytes leave rt and cmd unchanged, so the loop retries
                // while tries remain.
                int len = respData.resData == null ? 0 : respData.resData.length;
                if (len > 11) {
                    cmd = respData.resData[10];
                    rt = respData.resData[11];
                }
                // check
                if (loopNum < maxLoopNum
                        && (rt != 0 || cmd != 44)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum
                    && (rt != 0 || cmd != 44));
            // A successful off command clears the passthrough flag before the code is returned.
            int errorCode = returnACK(r, respData);

            if (errorCode == 0) {
                isPassthroughModeOn = false;
            }
            return errorCode;
        }
        return 29696;
    }

    /*
     * Get datetime command
     *
     * @param dateTime receives the date and time as a hex string
     *
     * @return int status code
     */
    public int config_getDateTime(StringBuilder dateTime) {
        // A null builder returns 27392 at once, before the readiness flags are read.
        if (null != dateTime) {

            if (this.readyForNextCommand && readyForCardSwipe) {
                // Only these two types support the query. Others get 20, and the connection is
                // checked only after the type passes.
                if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
                    if (!device_isConnected()) {
                        return 1;
                    }

                    isCommandRunning = true;
                    waitForNotification();
                    TaskManager.TaskStartRet r;
                    ResDataStruct respData = new ResDataStruct();
                    // Sent once, with no retry loop, unlike the slot commands.
                    r = sendCommand_helper("78520150", 0, respData);
                    // If the task did not start successfully, returnResult maps r to the code and
                    // respData is not read.
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        // A reply made of a single zero byte returns 3 before checkACK is
                        // consulted.
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
                            isCommandRunning = false;
                            return 3;
                        }
                        // checkACK has three outcomes here: 1 extracts the payload, 0 returns the
                        // code taken from the reply by ErrorCode, and anything else returns 9.
                        int result = Common.Response.checkACK(respData.resData);
                        if (1 == result) {
                            String ver = new String();
                            byte[] resData_previous = respData.resData;
                            int nLength = respData.resData.length;
                            // Bytes 8 up to length-4 become two lowercase hex digits each, and
                            // Locale.US keeps the digits ASCII. For example, a 15-byte reply uses
                            // bytes 8 to 11, giving 8 characters.
                            for (int nTemp = 8; nTemp < (nLength - 3); nTemp++) {
                                String temp = String.format(Locale.US, "%02x", resData_previous[nTemp]);
                                ver += temp;
                            }
                            // Appends to what the caller's builder already holds rather than
                            // replacing it.
                            dateTime.append(ver);
                            isCommandRunning = false;
                            return 0;
                        } else if (0 == result) {
                            isCommandRunning = false;
                            return Common.Response.ErrorCode(respData.resData);
                        } else {
                            isCommandRunning = false;
                            return 9;
                        }
                    } else {
                        isCommandRunning = false;
                        return returnResult(r);
                    }
                } else {
                    return 20;
                }
            }
            // Readiness flags blocked the command, so nothing is sent and isCommandRunning is
            // unchanged.
            return 29696;
        } else {
            return 27392;
        }
    }
}
