/*
 * Sends commands to a card reader and turns each reply into an integer status code, plus output
 * structures for the card-slot (ICC) calls. Each public command checks readiness, connection and
 * device type, sets the static isCommandRunning flag and calls waitForNotification. It then sends
 * a hex command string through sendCommand_helper and maps the task result with returnACK before
 * clearing the flag. Several ICC methods branch on connectedDevice. One group of device types
 * sends framed commands built by Common.grsiP2Command and retries until bytes 10 and 11 of the
 * reply match. Other device types send a fixed hex string and strip the reply's 4-byte header and
 * 3-byte trailer.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
    /**
     * Per-instance flag that makes icc_powerOnICC send its extra setup command only on the first
     * power-on for MINISMART_II or AUGUSTA readers.
     */
    private boolean setICCTransactionTimeOut = false;
    /**
     * Every guarded command returns 0x7400 at once while this is false, before any connection or
     * device-type check.
     */
    private boolean readyForNextCommand = true;
    /**
     * Static, so it is shared by all instances. Each command sets it before sending and clears it
     * before every return that follows.
     */
    public static boolean isCommandRunning = false;
    /**
     * Selects which command form and reply layout each method uses. It starts as DEVICE_UNIMAG
     * until assigned elsewhere.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Static flags that gate the AUGUSTA-only commands below: _isTTK selects the key-status
     * command and permits verifyBackdoorKey, and either flag permits getDRS.
     */
    public static boolean _isTTK = false;
    public static boolean _isThales = false;

    /**
     * Static, so the value is shared by all instances. icc_powerOnICC(PowerOnStructure,
     * ResDataStruct) resets it, and the two accessors below read and write it.
     */
    static boolean foundBlocked = false;

    /**
     * Connection is checked before device type, so a disconnected non-AUGUSTA reader returns 1
     * rather than 0x14. Once past the checks, the command string depends only on _isTTK, since any
     * other device was already rejected.
     */
    public int device_getKeyStatus(ResDataStruct respData) {
        if (!readyForNextCommand) {
            return 0x7400;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 0x14;
        }
        isCommandRunning = true;
        waitForNotification();
        TaskManager.TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA  && _isTTK) {
            r = sendCommand_helper("784625", 0, respData);
        } else {
            r = sendCommand_helper("784630", 0, respData);
        }
        // The ACK code is stored in respData.statusCode before convertIDG runs, so convertIDG sees
        // the struct with its status already filled in.
        int returnCode = returnACK(r, respData);
        respData.statusCode = returnCode;
        convertIDG(respData, 0);
        isCommandRunning = false;
        return returnCode;
    }

    /**
     * Runs only on an AUGUSTA reader with _isTTK or _isThales set; any other combination returns
     * 0x14 without touching isCommandRunning.
     */
    public int device_getDRS(ResDataStruct respData) {
        if (!readyForNextCommand) {
            return 0x7400;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || (!_isTTK && !_isThales)) {
            return 0x14;
        }
        isCommandRunning = true;
        waitForNotification();
        TaskManager.TaskStartRet r = sendCommand_helper("75460DFF55", 0, respData);
        int returnCode = returnACK(r, respData);
        respData.statusCode = returnCode;
        convertIDG(respData, 0);
        isCommandRunning = false;
        return returnCode;
    }

    /**
     * Uses its own ResDataStruct, so the caller gets only the returnACK code. No statusCode is
     * stored and convertIDG is not called, unlike the two methods above.
     */
    public int device_verifyBackdoorKey() {
        if (!readyForNextCommand) {
            return 0x7400;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || !_isTTK) {
            return 0x14;
        }
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = sendCommand_helper("784D0155555555AAAAAAAA", 0, respData);
        isCommandRunning = false;
        return returnACK(r, respData);
    }

    public void setfoundBlockedApplication(boolean found) {
        foundBlocked = found;
    }

    public boolean foundBlockedApplication() {
        return foundBlocked;
    }

    /**
     * The device-selection check comes before the connection check here. That order decides which
     * code a disconnected, unselected reader returns.
     */
    public int icc_getICCReaderStatus(ICCReaderStatusStruct ICCStatus) {
        if (!readyForNextCommand) {
            return 0x7400;
        }
        if (!isICCDeviceSelected()) {
            return 0x14;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        isCommandRunning = true;
        waitForNotification();

        int iccGetStatus_LoopNumber = 0;
        int iccGetStatus_CMD = 0;
        // Starts at 9 and is reset to 9 on each pass. A reply of 13 bytes or fewer therefore never
        // looks like success and stops the loop.
        int iccGetStatus_resultCode = 9;
        String onCmd;

        TaskManager.TaskStartRet r;
        int ec;
        int version = 0;
        // Framed-command device family; the same six-type test recurs in the power-on and
        // power-off methods.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            // Only the non-USB, non-Bluetooth UNIPAY_III and UNIPAY_I_V types wait in waitForVivo
            // before sending.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            do {
                onCmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x60, (byte) 0x14,
                        new byte[]{
                                0x20
                        }));
                r = sendCommand_helper(onCmd, 0, respData);
                iccGetStatus_LoopNumber++;

                // Each early return clears isCommandRunning itself, because it skips the clearing
                // step at the end of the method.
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 0x15;
                    }
                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        isCommandRunning = false;
                        return 3;
                    }
                    iccGetStatus_resultCode = 9;
                    int respLength = respData.resData.length;
                    if (respLength > 13) {
                        iccGetStatus_resultCode = respData.resData[11];
                        iccGetStatus_CMD = respData.resData[10];
                        version = respData.resData[13];
                    }
                }
                // A version byte of 0, including a reply too short to parse, pauses 200 ms before
                // the next attempt.
                if (version == 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }
                }
            } while (iccGetStatus_LoopNumber <= 2 && iccGetStatus_resultCode == 0 && (iccGetStatus_CMD != 0x60 || version == 0));
            ec = returnACK(r, respData);
            if (ec == 0) {
                // Re-checks the final reply, because the loop can end after three tries without a
                // match. Any mismatch, or a reply of 14 bytes or fewer, returns 9.
                if (respData.resData.length <= 14 || respData.resData[10] != 0x60 || respData.resData[11] != 0 || respData.resData[13] != 1) {
                    isCommandRunning = false;
                    return 9;
                }
                // Byte 14 holds the status: bit 0 sets iccPower and bit 1 sets cardSeated. For
                // example, 0x03 means powered and seated, and 0x02 means seated only.
                byte status = (byte) respData.resData[14];
                ICCStatus.iccPower = (status & 0x01) == 0x01;
                ICCStatus.cardSeated = (status & 0x02) == 0x02;

            }
        }
        else {
            String cmd = "724624";
            r = sendCommand_helper(cmd, 0, respData);
            // return ACK
            ec = returnACK(r, respData);
            if (ec == 0) {
                byte[] buff = respData.resData;
                // Copies the payload between the 4-byte header and the 3-byte trailer. For
                // example, a 20-byte reply yields 13 bytes taken from indices 4 to 16.
                if (respData.resData.length > 7) {
                    ICCStatus.resData = new byte[buff.length - 7];
                    System.arraycopy(respData.resData, 4, ICCStatus.resData, 0, respData.resData.length - 7);
                }
                byte bt = 0;
                // The flags are read from buff[4] whether or not the payload copy above was made.
                bt = (byte) (buff[4] & 1);
                if (bt == 1) {
                    ICCStatus.iccPower = true;
                } else {
                    ICCStatus.iccPower = false;
                }
                bt = (byte) (buff[4] & 2);
                if (bt == 2) {
                    ICCStatus.cardSeated = true;
                } else {
                    ICCStatus.cardSeated = false;
                }
            }
        }
        isCommandRunning = false;
        return ec;
    }

    /**
     * Sends the same fixed status command as the non-framed branch of icc_getICCReaderStatus,
     * whatever the device type. It has no readyForNextCommand check, so it still sends when that
     * flag is false.
     */
    public int icc_getICCReaderStatus_LEDControl(
            ICCReaderStatusStruct ICCStatus) {
        // send command to reader
        if (!isICCDeviceSelected()) {
            return 0x14;
        }
        if (!device_isConnected()) {
            return 1;
        }
        isCommandRunning = true;
        waitForNotification();
        String cmd;
        ResDataStruct respData = new ResDataStruct();

        cmd = "724624";

        TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
        // return ACK
        int ec = returnACK(r, respData);
        if (ec == 0) {
            byte[] buff = respData.resData;
            if (respData.resData.length > 7) {
                ICCStatus.resData = new byte[buff.length - 7];
                System.arraycopy(respData.resData, 4, ICCStatus.resData, 0,
                        respData.resData.length - 7);
            }
            byte bt = 0;
            bt = (byte) (buff[4] & 1);
            if (bt == 1) {
                ICCStatus.iccPower = true;
            } else {
                ICCStatus.iccPower = false;
            }
            bt = (byte) (buff[4] & 2);
            if (bt == 2) {
                ICCStatus.cardSeated = true;
            } else {
                ICCStatus.cardSeated = false;
            }
        }
        isCommandRunning = false;
        return ec;
    }

    /**
     * Clears the shared foundBlocked flag, then delegates to the one-argument icc_powerOnICC.
     */
    public int icc_powerOnICC(PowerOnStructure options, ResDataStruct atrPPS) {
        foundBlocked = false;
        return icc_powerOnICC(atrPPS);
    }
    
    public int icc_powerOnICC(ResDataStruct atrPPS) {
        if (!readyForNextCommand) {
            return 0x7400;
        }
        if (!isICCDeviceSelected()) {
            return 0x14;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        isCommandRunning = true;
        waitForNotification();

        int iccReset_LoopNumber = 0;
        int iccReset_CMD = 0;
        // 35600 stands for a non-success result. Any nonzero result byte is normalized to it, and
        // it stays 35600 when a reply is too short to parse.
        int iccReset_resultCode = 35600;

        String onCmd;
        TaskManager.TaskStartRet r;
        int ec;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            do {
                onCmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x2C,
                        (byte) 0x12,
                        new byte[]{
                                0x20
                        }));

                r = sendCommand_helper(onCmd, 0, respData);
                iccReset_LoopNumber++;
                int respLength = respData.resData.length;
                if (respLength > 11) {
                    iccReset_resultCode = respData.resData[11];
                    iccReset_CMD = respData.resData[10];
                    if (iccReset_resultCode != 0) iccReset_resultCode = 35600;
                }
            } while (iccReset_LoopNumber <= 2 && (iccReset_resultCode != 0 || iccReset_CMD != 0x2C));


            // return ACK
            ec = returnACK(r, respData);
            if (ec == 0) {
                // On success, copies the whole framed reply unchanged into atrPPS, so the caller
                // receives the header bytes as well.
                if (respData.resData != null && respData.resData.length > 0) {
                    atrPPS.resData = new byte[respData.resData.length];
                    System.arraycopy(respData.resData, 0, atrPPS.resData, 0,
                            respData.resData.length);
                }
            }
        }
        else {
            // The setup command goes out before the first power-on on these two types. Its result
            // is not checked, and the flag is set even if it fails.
            if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) &&
                    !setICCTransactionTimeOut) {
                sendCommand_helper("72530105011E", 0, respData);
                setICCTransactionTimeOut = true;
            }
            r = sendCommand_helper("72466e", 0, respData);
            ec = returnACK(r, respData);
            if (ec == 0) {
                int i = 0;
                byte[] buff = respData.resData;
                int len = respData.resData.length;
                // Same stripping as the status reply: len - 7 bytes, copied from indices 4 through
                // len - 4.
                atrPPS.resData = new byte[len - 7];
                for (i = 4; i < len - 3; i++) {
                    atrPPS.resData[i - 4] = buff[i];
                }
            }
        }
        isCommandRunning = false;
        return ec;
    }

    /**
     * Powers on the card inserted in the reader for use with plain APDU commands.
     */
    private int icc_powerOnICCforAPDU() {
        if (!readyForNextCommand) {
            return 0x7400;
        }

        if (!isICCDeviceSelected()) {
            return 0x14;
        }
        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        isCommandRunning = true;
        waitForNotification();

        int ec;
        TaskManager.TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            int iccReset_LoopNumber = 0, iccReset_CMD = 0;
            int iccReset_resultCode = 35600;
            String cmd;
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            // icc_passthroughOnICC runs its own guard checks and its own isCommandRunning
            // handling. Any nonzero result is reported as 35600 without sending the power-on.
            if (icc_passthroughOnICC() != 0) {
                isCommandRunning = false;
                return 35600;
            }
            do {
                cmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x2C,
                        (byte) 0x12,
                        new byte[]{
                                0x20
                        }));
                r = sendCommand_helper(cmd, 0, respData);
                iccReset_LoopNumber++;
                int respLength = respData.resData.length;
                if (respLength > 11) {
                    iccReset_resultCode = respData.resData[11];
                    iccReset_CMD = respData.resData[10];
                    if (iccReset_resultCode != 0) iccReset_resultCode = 35600;
                }
            } while (iccReset_LoopNumber <= 2 && (iccReset_resultCode != 0 || iccReset_CMD != 0x2C));
        } else {

            r = sendCommand_helper("72466e", 0, respData);

            ec = returnACK(r, respData);
            if (ec == 0) {

                int i = 0;
                byte[] buff = respData.resData;
                int len = respData.resData.length;
                // Replaces the local response's data with the stripped payload; that data does not
                // reach the caller, who gets only ec.
                respData.resData = new byte[len - 7];
                for (i = 4; i < len - 3; i++) {
                    respData.resData[i - 4] = buff[i];
                }
            }
            isCommandRunning = false;
            return ec;

        }

        isCommandRunning = false;
        // For the framed family, the code comes from the last of up to three power-on replies.
        return returnACK(r, respData);
    }

    /**
     * Obtains the Answer To Reset data from the card.
     */
    public int icc_getATR()  {
        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        int TTK_cardReset_resultCode = 9;
        int TTK_cardReset_LoopNumber = 0;
        int TTK_cardReset_CMD = 0;

        String onCmd;

        TaskManager.TaskStartRet r = null;

        isCommandRunning = true;
        waitForNotification();

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            waitForVivo();
        }

        do {
            onCmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                    (byte) 0x2C,
                    (byte) 0x12,
                    new byte[]{
                            0x20
                    }));
            r = sendCommand_helper(onCmd, 0, respData);
            TTK_cardReset_LoopNumber++;
            int respLength = respData.resData.length;
            if (respLength > 11) {
                TTK_cardReset_resultCode = respData.resData[11];
                TTK_cardReset_CMD = respData.resData[10];
                // Any nonzero result byte is normalized to 9, so the loop keeps retrying until
                // result 0 with command byte 0x2C, or three sends.
                if (TTK_cardReset_resultCode != 0) TTK_cardReset_resultCode = 9;
            }
        } while (TTK_cardReset_LoopNumber <= 2 && (TTK_cardReset_resultCode != 0 || TTK_cardReset_CMD != 0x2C));

        isCommandRunning = false;
        return returnACK(r, respData);
    }

    /**
     * Powers off the card inserted in the reader.
     */
    public int icc_powerOffICC() {
        // Convenience overload that discards the reply by passing a new ResDataStruct.
        ResDataStruct respData = new ResDataStruct();
        return icc_powerOffICC(respData);
    }
    
    /**
     * The caller's respData receives the raw reply, with no trimming in either branch.
     */
    public int icc_powerOffICC(ResDataStruct respData) {
        if (!readyForNextCommand) {
            return 0x7400;
        }
        if (!isICCDeviceSelected()) {
            return 0x14;
        }
        if (!device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();

        TaskManager.TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            int TTK_cardPowerOff_resultCode = 35600;
            int TTK_cardPowerOff_LoopNumber = 0;
            int TTK_cardPowerOff_CMD = 0;

            String onCmd;

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            do {
                onCmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x2C,
                        (byte) 0x18,
                        new byte[]{
                                0x20
                        }));
                r = sendCommand_helper(onCmd, 0, respData);
                TTK_cardPowerOff_LoopNumber++;
                int respLength = respData.resData.length;
                if (respLength > 11) {
                    TTK_cardPowerOff_CMD = respData.resData[10];
                    TTK_cardPowerOff_resultCode = respData.resData[11];
                }
            } while (TTK_cardPowerOff_LoopNumber <= 2 && (TTK_cardPowerOff_resultCode != 0 || TTK_cardPowerOff_CMD != 0x2C));
        } else {
            String cmd;
            cmd = "72464d";
            r = sendCommand_helper(cmd, 0, respData);
        }

        isCommandRunning = false;
        return returnACK(r, respData);
    }

    /**
     * POWER down the card inserted in the reader
     */
    private int icc_powerOffICCforAPDU() {
        if (!readyForNextCommand) {
            return 0x7400;
        }

        if (!isICCDeviceSelected()) {
            return 0x14;
        }
        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        isCommandRunning = true;
        waitForNotification();

        TaskManager.TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            int TTK_cardPowerOff_resultCode = 35600;
            int TTK_cardPowerOff_LoopNumber = 0;
            int TTK_cardPowerOff_CMD = 0;

            String onCmd;

            // There is no waitForVivo call before this loop, unlike icc_powerOffICC.
            do {
                onCmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x2C,
                        (byte) 0x18,
                        new byte[]{0x20}));
                r = sendCommand_helper(onCmd, 0, respData);
                TTK_cardPowerOff_LoopNumber++;
                int respLength = respData.resData.length;
                if (respLength > 11) {
                    TTK_cardPowerOff_CMD = respData.resData[10];
                    TTK_cardPowerOff_resultCode = respData.resData[11];
                }
            } while (TTK_cardPowerOff_LoopNumber <= 2 && (TTK_cardPowerOff_resultCode != 0 || TTK_cardPowerOff_CMD != 0x2C));
            // Called after the power-off loop. Its return value is ignored, so the method reports
            // only the power-off result.
            icc_passthroughOffICC();
        } else {
            String cmd;
            cmd = "72464d";
            r = sendCommand_helper(cmd, 0, respData);
        }
        isCommandRunning = false;
        return returnACK(r, respData);
    }

    /**
     * Enables the pass-through for direct communication between the contact reader and the HOST device driver.
     */
    public int icc_passthroughOnICC() {
        if (!readyForNextCommand) {
            return 0x7400;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            return 0x14;
        }
        if (!device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();

        {
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r;
            int TTK_cardPowerOff_LoopNumber = 0;
            int TTK_cardPowerOff_CMD = 0;

            String onCmd;
            // Data byte 0x01 selects on; icc_passthroughOffICC sends 0x00 with the same command
            // bytes.
            do {
                onCmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x2C,
                        (byte) 0x01,
                        new byte[]{0x01}));

                r = sendCommand_helper(onCmd, 0, respData);
                TTK_cardPowerOff_LoopNumber++;
                int respLength = respData.resData.length;
                if (respLength > 11) {
                    TTK_cardPowerOff_CMD = respData.resData[10];
                }
            } while (TTK_cardPowerOff_LoopNumber <= 2 && (TTK_cardPowerOff_CMD != 0x2C));


            isCommandRunning = false;
            return returnACK(r, respData);
        }
    }

    /**
     * Same flow as icc_passthroughOnICC with data byte 0x00. icc_powerOffICCforAPDU calls it after
     * powering the card off.
     */
    public int icc_passthroughOffICC() {
        if (!readyForNextCommand) {
            return 0x7400;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            return 0x14;
        }
        if (!device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();

        {
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r;
            int TTK_cardPowerOff_LoopNumber = 0;
            int TTK_cardPowerOff_CMD = 0;

            String onCmd;
            do {
                onCmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x2C,
                        (byte) 0x01,
                        new byte[]{
                                0x00
                        }));

                r = sendCommand_helper(onCmd, 0, respData);
                TTK_cardPowerOff_LoopNumber++;
                int respLength = respData.resData.length;
                if (respLength > 11) {
                    TTK_cardPowerOff_CMD = respData.resData[10];
                }
            } while (TTK_cardPowerOff_LoopNumber <= 2 && (TTK_cardPowerOff_CMD != 0x2C));

            isCommandRunning = false;
            return returnACK(r, respData);
        }
    }

}
