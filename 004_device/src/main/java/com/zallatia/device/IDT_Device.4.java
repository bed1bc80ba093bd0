/*
 * Drives an ICC card reader and sets device options by building hex command strings, sending each
 * through sendCommand_helper and turning the reply into an int status, mostly through returnACK.
 * Most public methods run the same guards first: the readyForNextCommand flag, then a check on the
 * connectedDevice type, then the connection, each with its own fixed return code. For the
 * DEVICE_UNIPAY_III and DEVICE_UNIPAY_I_V types (USB or not), ICC commands are built with
 * Common.grsiP2Command and resent up to three times until byte 10 of the reply echoes 44. Other
 * types get a single fixed hex command. The private APDU variants wrap power on and power off with
 * passthrough on and off. State shared across calls is connectedDevice, which picks the branches,
 * the one-time timeout flag, and the static isCommandRunning flag set around the passthrough
 * loops.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

    /**
     * Set to true after the first ICC power-on on a DEVICE_MINISMART_II or DEVICE_AUGUSTA, so that
     * instance sends its timeout command only once.
     */
    private boolean setICCTransactionTimeOut = false;

    /**
     * Every guarded method returns 29696 while this is false; the code here only reads it.
     */
    private boolean readyForNextCommand = true;
    /**
     * Static, so it is shared by every instance; only the passthrough methods set it, to true for
     * the length of their send loop.
     */
    public static boolean isCommandRunning = false;

    /**
     * Chooses the command path in each method; with this default value every config_ method and
     * device_getBatteryVoltage returns 20 from its type check, once past the readyForNextCommand
     * check.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Powers on the ICC card and copies the ATR response into atrPPS.
     *
     * @return 0 on success, otherwise an error code
     */
    public int icc_powerOnICC(ResDataStruct atrPPS) {

        // The guards run in a fixed order, so a busy instance returns 29696 even when no ICC
        // device is selected or the device is disconnected.
        if (!readyForNextCommand) {
            return 29696;
        }

        if (!isICCDeviceSelected()) {
            return 20;
        } else if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        // Send power on command
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            // rt starts nonzero and cmd starts at 0, so a reply of 11 bytes or fewer leaves both
            // unchanged and forces another send.
            int loopNum = 0;

            int rt = 35600;
            int cmd;
            cmd = 0;
            TaskManager.TaskStartRet r;

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                // waitForVivo runs only for the two non-USB types, before the first send.
                waitForVivo();
            }

            byte[] byteArray = {0x20};
            String cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command(
                    (byte) 44, (byte) 18,
                    byteArray));

            // The loop sends at most three times: loopNum becomes 1, 2 and then 3, and after the
            // third send 3 <= 2 fails and the loop ends whatever the reply was.
            do {
                r = sendCommand_helper(cmdStr, 0, respData);
                ++loopNum;
                int len = 0;
                len = respData.resData.length;
                if (len > 11) {
                    // Byte 11 is read as the status and byte 10 as the echoed command; a nonzero
                    // status is set to 35600, but rt only drives the retry test and is never
                    // returned.
                    rt = respData.resData[11];
                    cmd = respData.resData[10];
                    if (rt != 0) {
                        rt = 35600;
                    }
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 44));
            // The returned status comes from returnACK on the last attempt, so three failed tries
            // still give whatever returnACK reports for the final reply.
            int ec = returnACK(r, respData);
            if (ec == 0 && respData.resData != null && respData.resData.length > 0) {
                // In this branch the whole reply is copied into atrPPS unchanged, and only when
                // the status is 0 and the reply is not empty.
                atrPPS.resData = new byte[respData.resData.length];
                System.arraycopy(respData.resData, 0, atrPPS.resData, 0, respData.resData.length);
            }

            return ec;
        }

        // The ICC transaction timeout is set only once
        if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) && !setICCTransactionTimeOut) {
            // The result of this command is not checked, and the flag is set either way, so the
            // command is not retried later on the same instance.
            sendCommand_helper("72530105011E", 0, respData);
            setICCTransactionTimeOut = true;
        }

        TaskManager.TaskStartRet r = sendCommand_helper("72466e", 0, respData);
        int ec = returnACK(r, respData);
        if (ec == 0) {
            int i = 0;
            byte[] buff = respData.resData;
            int len = 0;
            len = respData.resData.length;
            // The header and trailer are stripped: for a 20-byte reply atrPPS gets 13 bytes,
            // copied from buff[4] through buff[16].
            atrPPS.resData = new byte[len - 7];
            // strip the 4-byte header and the 3-byte trailer
            for (i = 4; i < len - 3; i++) {
                atrPPS.resData[i - 4] = buff[i];
            }

            return ec;
        }
        return ec;
    }

    /**
     * Powers on the ICC as a step before APDU exchange and returns only a status. For the UniPay
     * types it first turns passthrough on and then sends the power-on command with the same
     * three-try loop as icc_powerOnICC; other types send the fixed command once.
     */
    private int icc_powerOnICCforAPDU() {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (!isICCDeviceSelected()) {
            return 20;
        } else if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        // Send power on command
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            int loopNum = 0;

            int rt = 35600;
            int cmd;
            cmd = 0;
            TaskManager.TaskStartRet r;

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            loopNum = 0;

            // Passthrough must succeed before power-on is sent; any nonzero result from it returns
            // 35600 here without sending the power-on command.
            if (icc_passthroughOnICC() != 0) {
                return 35600;
            }

            byte[] byteArray = {0x20};
            String cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command(
                    (byte) 44, (byte) 18,
                    byteArray));

            do {
                r = sendCommand_helper(cmdStr, 0, respData);
                ++loopNum;
                int len = 0;
                len = respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmd = respData.resData[10];
                    if (rt != 0) {
                        rt = 35600;
                    }
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 44));
            // Only the status is returned; the reply bytes stay in the local respData.
            return returnACK(r, respData);
        } else {
            TaskManager.TaskStartRet r = sendCommand_helper("72466e", 0, respData);
            int ec = returnACK(r, respData);
            if (ec == 0) {
                int i = 0;
                byte[] buff = respData.resData;
                int len = 0;
                len = respData.resData.length;
                // The stripped ATR replaces resData in the local struct, so the caller gets only
                // ec.
                respData.resData = new byte[len - 7];
                // strip the 4-byte header and the 3-byte trailer
                for (i = 4; i < len - 3; i++) {
                    respData.resData[i - 4] = buff[i];
                }

                return ec;
            }
            return ec;
        }
    }

    /**
     * Requests the ICC ATR, trying up to three times.
     */
    public int icc_getATR() {
        // This method checks only the connection, not readyForNextCommand or ICC selection.
        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        // rt starts at 9 and any nonzero status byte is set back to 9, so the loop breaks only
        // when byte 11 is 0 and byte 10 is 44.
        int rt = 9;
        int cmd = 0;
        TaskManager.TaskStartRet r = null;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            waitForVivo();
        }

        // At most three sends; the loop body always runs at least once, so r is set before
        // returnACK uses it.
        for (int i = 0; i < 3; i++) {
            byte[] byteArray = {0x20};
            String cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command(
                    (byte) 44, (byte) 18,
                    byteArray));
            r = sendCommand_helper(cmdStr, 0, respData);
            int len = 0;
            len = respData.resData.length;
            if (len > 11) {
                rt = respData.resData[11];
                cmd = respData.resData[10];
                if (rt != 0) {
                    rt = 9;
                }
            }
            if (rt == 0 && cmd == 44)
                break;
        }
        return returnACK(r, respData);
    }

    /**
     * Convenience overload that supplies its own response holder and discards the reply data.
     */
    public int icc_powerOffICC() {
        ResDataStruct respData = new ResDataStruct();

        return  icc_powerOffICC(respData);
    }

    /**
     * Powers off the ICC card.
     */
    public int icc_powerOffICC(ResDataStruct respData) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (!isICCDeviceSelected()) {
            return 20;
        } else if (!device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {

            int loopNum = 0;
            int cmd = 0;
            int rt = 35600;

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            // Power-off uses the same command group 44 with sub-command 24; unlike power-on, rt is
            // not set to 35600, and the loop retries while either the status byte is nonzero or
            // the echo is not 44, up to three sends.
            do {
                byte[] byteArray = {0x20};
                String cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 44, (byte) 24,
                        byteArray));
                r = sendCommand_helper(cmdStr, 0, respData);
                ++loopNum;
                int len = 0;
                len = respData.resData.length;
                if (len > 11) {
                    cmd = respData.resData[10];
                    rt = respData.resData[11];
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 44));
        } else {
            // Other device types get one fixed command with no retry.
            r = sendCommand_helper("72464d", 0, respData);
        }
        return returnACK(r, respData);

    }

    /**
     * Counterpart of icc_powerOnICCforAPDU: sends the power-off command, then turns passthrough
     * off for the UniPay types. Unlike icc_powerOffICC, it does not call waitForVivo first.
     */
    private int icc_powerOffICCforAPDU() {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (!isICCDeviceSelected()) {
            return 20;
        } else if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            int loopNum = 0;
            int cmd = 0;
            int rt = 35600;
            do {
                byte[] byteArray = {0x20};

                String cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 44, (byte) 24,
                        byteArray));
                r = sendCommand_helper(cmdStr, 0, respData);
                ++loopNum;
                int len = 0;
                len = respData.resData.length;
                if (len > 11) {
                    cmd = respData.resData[10];
                    rt = respData.resData[11];
                }
            } while (loopNum <= 2 && (rt != 0 || cmd != 44));

            // The passthrough-off result is ignored; the returned status reflects only the last
            // power-off reply.
            icc_passthroughOffICC();
        } else {
            r = sendCommand_helper("72464d", 0, respData);
        }
        return returnACK(r, respData);

    }

    /**
     * For UniPay III, UniPay I V, Kiosk III and Vendi only.
     * Turns the ICC passthrough mode on.
     *
     * @return 0 on success, otherwise an error code
     */
    public int icc_passthroughOnICC() {
        if (!readyForNextCommand) {
            return 29696;
        }

        // The empty if body with an else that returns 20 acts as an allow-list of six device
        // types, checked before the connection, so an unsupported type returns 20 even when
        // disconnected.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
        }
        else{
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        // isCommandRunning stays true only across the send loop and is cleared before the status
        // is computed.
        isCommandRunning = true;
        ResDataStruct respData = new ResDataStruct();
        int loopNum = 0, cmd = 0;
        TaskManager.TaskStartRet r;
        {
            do {
                // The on and off calls use the same command bytes 44 and 1 and differ only in this
                // payload byte: 1 here, 0 in icc_passthroughOffICC.
                byte[] byteArray = {1};
                String cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 44, (byte) 1,
                        byteArray));
                r = sendCommand_helper(cmdStr, 0, respData);
                ++loopNum;
                int len = 0;
                len = respData.resData.length;
                if (len > 11) {
                    // Only the echoed command byte is tested, not a status byte, so the loop ends
                    // as soon as byte 10 is 44 or after three sends.
                    cmd = respData.resData[10];
                }
            } while (loopNum <= 2 && cmd != 44);
        }

        isCommandRunning = false;
        return returnACK(r, respData);
    }

    /**
     * For UniPay III, UniPay I V, Kiosk III and Vendi only.
     * Turns the ICC passthrough mode off.
     *
     * @return 0 on success, otherwise an error code
     */
    public int icc_passthroughOffICC() {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
        } else {
            return 20;
        }


        if (!device_isConnected()) {
            return 1;
        }
        isCommandRunning = true;

        ResDataStruct respData = new ResDataStruct();

        int loopNum = 0, cmd = 0;
        TaskManager.TaskStartRet r;

        do {
            // A new one-byte array holds 0, which selects passthrough off.
            byte[] byteArray = new byte[1];
            String cmdStr = Common.getHexStringFromBytes(Common.grsiP2Command(
                    (byte) 44, (byte) 1,
                    byteArray));

            r = sendCommand_helper(cmdStr, 0, respData);
            ++loopNum;
            int len = 0;
            len = respData.resData.length;
            if (len > 11) {
                cmd = respData.resData[10];
            }
        } while (loopNum <= 2 && cmd != 44);

        isCommandRunning = false;
        return returnACK(r, respData);
    }



    /**
     * Only for Augusta and MiniSmart II. Reads the device date and time as a hex string.
     *
     * @return 0 on success, otherwise an error code
     */
    public int config_getDateTime(StringBuilder dateTime) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();

        // The reply is parsed here instead of by returnACK, because the date bytes sit at a fixed
        // offset.
        TaskManager.TaskStartRet r = sendCommand_helper("78520150", 0, respData);
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            byte[] buff = null;
            int len = 0;
            int check = 0;
            String ver = null;

            // A one-byte reply of 0 returns 3 before checkACK runs.
            if (respData.resData.length == 1 && respData.resData[0] == 0) {
                return 3;
            }
            // checkACK decides the path: 1 parses the data, 0 returns the code from ErrorCode, and
            // any other value returns 9.
            check = Common.Response.checkACK(respData.resData);
            if (1 == check) {
                ver = new String();
                buff = respData.resData;
                len = respData.resData.length;
                // Bytes from index 8 up to len - 4 become two lowercase hex digits each, so bytes
                // 0x18 and 0x0B give "180b" and (byte) 0xF0 gives "f0"; the text is appended, so
                // anything already in dateTime is kept.
                for (int i = 8; i < len - 3; i++) {
                    String temp = String.format("%02x", buff[i]);
                    ver += temp;
                }
                dateTime.append(ver);
                return 0;

            } else if (0 == check) {
                return Common.Response.ErrorCode(respData.resData);
            } else {
                return 9;
            }
        } else {
            // A send that did not start with SUCCESS is turned into a status by returnResult.
            return returnResult(r);
        }
    }

    /**
     * Set LED control.
     *
     * @param MSRLedOption MSR LED option byte
     * @param ICCLedOption ICC LED option byte
     * @return 0 on success, otherwise an error code
     */
    public int config_setLEDControl(byte MSRLedOption, byte ICCLedOption) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();

        // The payload is the two option bytes, in MSR then ICC order, followed by six zero bytes
        // after the fixed prefix.
        byte[] options = new byte[2];
        options[0] = MSRLedOption;
        options[1] = ICCLedOption;
        String op = Common.getHexStringFromBytes(options);

        TaskManager.TaskStartRet r = sendCommand_helper("7853011108" + op + "000000000000", 0, respData);
        return returnACK(r, respData);
    }

    /**
     * Set LED Controller
     *
     * @param firmwareControlMSRLED true  : Firmware control MSR LED. false : Firmware does NOT control MSR LED
     * @param firmwareControlICCLED true  : Firmware control ICC LED. false : Firmware does NOT control ICC LED
     * @return 0 on success, otherwise an error code
     */
    public int config_setLEDController(boolean firmwareControlMSRLED, boolean firmwareControlICCLED) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();

        byte[] options = new byte[2];
        // true maps to 0x00 and false to 0x01, and the command string is the same one
        // config_setLEDControl builds, so (true, false) sends the same bytes as
        // config_setLEDControl((byte) 0, (byte) 1).
        options[0] = firmwareControlMSRLED ? (byte) 0x00 : (byte) 0x01;
        options[1] = firmwareControlICCLED ? (byte) 0x00 : (byte) 0x01;
        String op = Common.getHexStringFromBytes(options);

        TaskManager.TaskStartRet r = sendCommand_helper("7853011108" + op + "000000000000", 0, respData);
        return returnACK(r, respData);
    }

    /**
     * Get LED Controller
     *
     * @param respData response
     * @return 0 on success, otherwise an error code
     */
    public int config_getLEDController(ResDataStruct respData) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r = sendCommand_helper("78520111", 0, respData);
        int returnCode = returnACK(r, respData);
        // statusCode is stored before convertIDG runs, so it holds the status whether or not the
        // command succeeded.
        respData.statusCode = returnCode;
        convertIDG(respData, 0);
        return returnCode;
    }

    /**
     * Set Beeper Control.
     *
     * @param BeeperOption 0 sends option 00, any other value sends option 01
     * @return 0 on success, otherwise an error code
     */
    public int config_setBeeperControl(byte BeeperOption) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();

        String op = "00";
        // Any nonzero byte, negative values included, sends option 01.
        if (BeeperOption == 0x00) {
            op = "00";
        } else {
            op = "01";
        }

        TaskManager.TaskStartRet r = sendCommand_helper("7853011204" + op + "000000", 0, respData);
        return returnACK(r, respData);
    }

    /**
     * Set Beeper Controller
     *
     * @param firmwareControlBeeper true  : Firmware control Beeper. false : Firmware does NOT control Beeper
     * @return 0 on success, otherwise an error code
     */

    public int config_setBeeperController(boolean firmwareControlBeeper) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();

        String op = "00";
        // This builds the same command as config_setBeeperControl: true sends the same bytes as
        // config_setBeeperControl((byte) 0), and false matches any nonzero option.
        if (firmwareControlBeeper == true) {
            op = "00";
        } else {
            op = "01";
        }

        TaskManager.TaskStartRet r = sendCommand_helper("7853011204" + op + "000000", 0, respData);
        return returnACK(r, respData);
    }

    /**
     * get Beeper Control.
     *
     * @return 0 on success, otherwise an error code
     */
    public int config_getBeeperControl(ResDataStruct respData) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r = sendCommand_helper("78520112", 0, respData);
        int returnCode = returnACK(r, respData);
        // As in config_getLEDController, the status is written into respData before convertIDG is
        // applied.
        respData.statusCode = returnCode;
        convertIDG(respData, 0);
        return returnCode;
    }

    /**
     * Makes a beeper sound with the given frequency and duration.
     *
     * @param beeperIndex beeper selected
     * @param frequency   beeper frequency, sent as two bytes
     * @param duration    beep duration, sent as two bytes
     * @return 0 on success, otherwise an error code
     */
    public int config_beepersControl(int beeperIndex, int frequency, int duration) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        byte[] bepperControl = new byte[5];

        // The index keeps only its low 8 bits, and frequency and duration are split high byte
        // first: frequency 2000 (0x07D0) gives 0x07, 0xD0, and duration 500 (0x01F4) gives 0x01,
        // 0xF4. Bits above 16 are dropped.
        bepperControl[0] = (byte) beeperIndex;
        bepperControl[1] = (byte) (frequency >> 8);
        bepperControl[2] = (byte) (frequency & 0x00FF);
        bepperControl[3] = (byte) (duration >> 8);
        bepperControl[4] = (byte) (duration & 0x00FF);
        String bc = Common.getHexStringFromBytes(bepperControl);

        // The command is the fixed prefix, then "04", then the hex of the five bytes built above.
        TaskManager.TaskStartRet r = sendCommand_helper("7846" + "04" + bc, 0, respData);
        return returnACK(r, respData);
    }

    /**
     * Get battery voltage from device.
     * The response bytes are read as ASCII characters; a leading '0' is skipped and a '.' is
     * inserted after the character at index 5.
     *
     * @return 0 on success, otherwise an error code
     */
    public int device_getBatteryVoltage(StringBuilder batteryInfo) {
        if (!readyForNextCommand) {
            return 29696;
        }
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
               ) {
        } else {
            return 20;
        }

        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r = sendCommand_helper("784605", 0, respData);
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            byte[] buff = null;
            int len = 0;
            int check = 0;
            // A null reply returns 21, checked before the one-byte-zero test that returns 3.
            if (respData.resData == null) {
                return 21;
            }
            if (respData.resData.length == 1
                    && respData.resData[0] == 0) {
                return 3;
            }
            check = Common.Response.checkACK(respData.resData);

            if (1 == check) {

                buff = respData.resData;
                len = respData.resData.length;
                String ver = new String();
                // 48 is the ASCII code for '0', so a leading '0' is skipped and the dot follows
                // the first digit: the characters '0', '3', '7', '5' at indexes 4 to 7 give
                // "3.75".
                if (buff[4] == 48) {
                    for (int i = 5; i < len - 3; i++) {
                        String temp = String.format("%c", buff[i]);
                        ver += temp;
                        if (i == 5) {
                            ver += ".";
                        }
                    }
                } else {
                    // Without a leading '0', the dot still goes after index 5, which is now the
                    // second character: '1', '2', '5' at indexes 4 to 6 give "12.5".
                    for (int i = 4; i < len - 3; i++) {
                        String temp = String.format("%c", buff[i]);
                        ver += temp;
                        if (i == 5) {
                            ver += ".";
                        }
                    }
                }
                batteryInfo.append(ver);
                return 0;

            } else if (0 == check) {
                return Common.Response.ErrorCode(respData.resData);
            } else {
                return 9;
            }
        } else {
            return returnResult(r);
        }
    }

    /**
     * {@hide}
     * <p>
     * Reads the encryption option of IDT_Augusta and IDT_MiniSmartII into respData.encryptionOption.
     *
     * @return 0 on success, otherwise an error code
     */
    public int config_getEncryptionControl(ResDataStruct respData) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        // respData is supplied by the caller and filled by the send, so the caller can read the
        // reply as well as statusCode and encryptionOption.
        TaskManager.TaskStartRet r = sendCommand_helper("78520107", 0, respData);
        int returnCode = returnACK(r, respData);
        respData.statusCode = returnCode;
        convertIDG(respData, 0);
        if (returnCode == 0) {
            // encryptionOption is read from byte 4 only when the status is 0, after convertIDG has
            // run on respData; on failure the field is left as it was.
            respData.encryptionOption = respData.resData[4];
        }
        return returnCode;
    }

    /**
     * {@hide}
     * <p>
     * Sets the encryption option of IDT_Augusta and IDT_MiniSmartII.
     *
     * @param Encryption encryption option byte
     * @return 0 on success, otherwise an error code
     */
    public int config_setEncryptionControl(byte Encryption) {
        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();

        // The option is written as two uppercase hex digits, so 0x03 gives "03" and (byte) 0x81
        // gives "81", followed by one zero byte.
        TaskManager.TaskStartRet r = sendCommand_helper("7853010702" + String.format("%02X", Encryption) + "00", 0,
                respData);
        return returnACK(r, respData);
    }

    /**
     * {@hide}
     * <p>
     * Sets the encryption option of IDT_Augusta and IDT_MiniSmartII.
     *
     * @param msr enable or disable encryption for MSR portion
     * @param icc enable or disable encryption for ICC portion
     * @return 0 on success, otherwise an error code
     */
    public int config_setEncryptionControl(boolean msr, boolean icc) {

        if (!readyForNextCommand) {
            return 29696;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
        } else {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        // Bit 0 stands for MSR and bit 1 for ICC: both true give 0x03, only icc gives 0x02, and
        // neither gives 0x00; the result is then sent with the same command as the byte overload.
        byte Encryption = 0x00;
        if (msr) {
            Encryption |= 0x01;
        }
        if (icc) {
            Encryption |= 0x02;
        }


        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r = sendCommand_helper("7853010702" + String.format("%02X", Encryption) + "00", 0,
                respData);
        return returnACK(r, respData);
    }
}
