/*
 * Builds hex command strings for the reader's smart-card (ICC) commands, sends them through
 * sendCommand_helper, and decodes the framed replies into APDU, KSN and settings structures. Each
 * public method first checks the selected device type and picks a command prefix. It then maps the
 * reply to an int: 0 on success, 7 for a frame too short to parse, 9 for an unexpected reply, or
 * codes from Common.Response.ErrorCode and returnResult. Reply frames carry a 4- or 5-byte header
 * before the payload and three trailing bytes after it. In encrypted EMV mode, icc_exchangeAPDU
 * keeps static state across calls: CDOL1 and CDOL2 are cleared at the first READ RECORD of a run,
 * and GENERATE AC commands are matched against them through checkForCDOL.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;

public class IDT_Device {
    /**
     * Read right after cdolPanTag runs on a CDOL, as an offset and a byte count into the CDOL data
     * that follows the 5-byte APDU header. A cdolPos of -1 skips the check.
     */
    private static int cdolLen = -1;
    private static int cdolPos = -1;
    /**
     * Static, so shared by every instance. Cleared when a new READ RECORD run starts in encrypted
     * EMV mode, and consulted by checkForCDOL for GENERATE AC.
     */
    private static byte[] CDOL1 = null;
    private static byte[] CDOL2 = null;

    private final TaskManager taskManager;
    private IDTechUsbHid _usb = null;
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    /**
     * executingUniPayEMV and encryptedUniPay must both be true before icc_exchangeAPDU uses the
     * 724664 prefixes, the CDOL check and parseR_APDU.
     */
    private boolean executingUniPayEMV = false;
    private boolean encryptedUniPay = false;
    /**
     * Stays true across consecutive READ RECORD commands, so only the first of a run clears CDOL1
     * and CDOL2.
     */
    private static boolean wasReadRecord = false;

    // Returns the command that points at the PAN position when the PAN bytes in the CDOL data are all 0xFF
    private String checkForCDOL(String uniPayCmd, byte[] dataAPDU)
    {
        UMLog.i("EMV_KERNEL", "CHECK FOR CDOL=====================");
        UMLog.i("EMV_KERNEL", "CDOL1: " + Common.getHexStringFromBytes(CDOL1));
        UMLog.i("EMV_KERNEL", "CDOL2: " + Common.getHexStringFromBytes(CDOL2));
        UMLog.i("EMV_KERNEL", "dataAPDU: " + Common.getHexStringFromBytes(dataAPDU));

        // CDOL1 is tried first, and a match returns at once. CDOL2 is only consulted when CDOL1 is
        // absent or does not match.
        if (CDOL1 != null) {
            cdolPanTag(CDOL1);
            if (cdolPos > -1) {
                // The checked bytes are indices 5+cdolPos through 5+cdolPos+cdolLen-1, and the
                // strict > also requires one more byte after them. Example: cdolPos 10 and cdolLen
                // 8 need more than 23 bytes and check indices 15 to 22.
                if (dataAPDU.length > (5 + cdolPos + cdolLen)) {
                    boolean fail = false;
                    for (int x = 0; x < cdolLen; x++) {
                        // fail latches true at the first byte that is not 0xFF. The mask compares
                        // the unsigned value. With cdolLen 0 the loop is empty and the check
                        // passes.
                        fail |= ((dataAPDU[5 + cdolPos + x] & 0xFF) != 0xFF);
                    }
                    if (!fail) {
                        byte[] pos = {(byte) cdolPos};
                        // The position becomes one hex byte after the 724665 prefix, so cdolPos 12
                        // gives 7246650C.
                        uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
                        return uniPayCmd;
                    }
                }
            }
        }
        if (CDOL2 != null) {
            cdolPanTag(CDOL2);
            if (cdolPos > -1) {
                if (dataAPDU.length > (5 + cdolPos + cdolLen)) {
                    boolean fail = false;
                    for (int x = 0; x < cdolLen; x++) {
                        fail |= (0xFF != (dataAPDU[5 + cdolPos + x] & 0xFF));
                    }
                    if (!fail) {
                        byte[] pos = {(byte) cdolPos};
                        // Unlike the CDOL1 branch, this falls through to the final return, which
                        // yields the same rewritten command.
                        uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
                    }
                    else {
                        return uniPayCmd;
                    }
                }
            }
        }
        // Without a match the caller's prefix comes back unchanged, for example 72466400.
        return uniPayCmd;
    }

    /**
     * Sends one APDU as the hex prefix followed by the APDU bytes in hex, and fills response from
     * the acknowledged reply.
     */
    public int icc_exchangeAPDU(byte[] dataAPDU, APDUResponseStruct response) {
        if (!isICCDeviceSelected())
            return 20;

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = null;
        String uniPayCmd = "724641";
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
        {
            uniPayCmd = "724661";
        }

        boolean isREAD_RECORD = false;
        // In encrypted EMV mode the prefix ends in a selector. 00 is used for ordinary APDUs and
        // 01 for READ RECORD; checkForCDOL can instead switch to 724665 followed by the CDOL
        // offset.
        if (executingUniPayEMV && encryptedUniPay)
        {
            uniPayCmd = "72466400";
            // Only a 5-byte APDU with CLA 00 and INS B2 (READ RECORD) is flagged. Any other 5-byte
            // APDU with CLA 00 ends the READ RECORD run.
            if (dataAPDU.length == 5) {
                if (dataAPDU[0] == 0x00) {
                    if (dataAPDU[1] == (byte)0xB2) {
                        uniPayCmd = "72466401";
                        if (!wasReadRecord) {
                            CDOL1 = null;
                            CDOL2 = null;
                        }
                        isREAD_RECORD = true;
                        wasReadRecord = true;
                        UMLog.i("EMV_KERNEL", "READ TAGS=====================");
                    }
                    else {
                        wasReadRecord = false;
                    }
                }
            }
            else if (dataAPDU[0] == (byte)0x80 && dataAPDU[1] == (byte)0xAE) {
                uniPayCmd = checkForCDOL(uniPayCmd, dataAPDU);
            }
        }
        // Only these device types send anything. For any other type r stays null and the method
        // ends in returnResult(null).
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
            UMLog.i("EMV_KERNEL", "C-APDU ICC Original Command: " + uniPayCmd + Common.getHexStringFromBytes(dataAPDU));

            r = sendCommand_helper(uniPayCmd + Common.getHexStringFromBytes(dataAPDU), 0, respData);

            String apdu = null;
            if(r == TaskManager.TaskStartRet.SUCCESS)
                apdu = Common.getHexStringFromBytes(respData.resData);
            UMLog.i("EMV_KERNEL", "R-APDU ICC Original Response: " +  apdu);
        }

        if (r == TaskManager.TaskStartRet.SUCCESS) {
            // A MiniSmart II reply of exactly 15 81 00, or a single zero byte from any device,
            // maps to 3.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II &&
                    respData.resData.length == 3 &&
                    respData.resData[0] == (byte) 0x15 &&
                    respData.resData[1] == (byte) 0x81 &&
                    respData.resData[2] == (byte) 0x00) {
                return 3;
            }
            if (respData.resData.length == 1 && respData.resData[0] == 0) {
                return 3;
            }
            // checkACK returns 1 for an acknowledged frame. A result of 0 means the device
            // reported an error, decoded by ErrorCode; any other value gives 9.
            int check = Common.Response.checkACK(respData.resData);
            if (1 == check) {
                int i = 0;
                byte[] buff = respData.resData;
                int len = respData.resData.length;
                if (len < 5)
                    return 7;
                // Byte 4 selects the layout. For 0 or 2 the payload runs from index 5 up to the
                // three trailing bytes, so a 12-byte reply gives a 4-byte response from indices 5
                // to 8. SW1 and SW2 are set to 0, and any status bytes stay inside the payload.
                if (buff[4] == 0 || buff[4] == 2) {
                    if (len < 5 + 3)
                        return 7;
                    response.response = new byte[len - (5 + 3)];
                    for (i = 5; i < len - 3; i++) {
                        response.response[i - 5] = buff[i];
                    }

                    // READ RECORD replies in encrypted mode go through parseR_APDU, and its result
                    // replaces the raw payload.
                    if (executingUniPayEMV && encryptedUniPay && isREAD_RECORD) {
                        byte[] theResponse = parseR_APDU(response.response);
                        response.response = new byte[theResponse.length];
                        for (int x = 0; x < theResponse.length; x++) {
                            response.response[x] = theResponse[x];
                        }
                    }
                    response.ksn = new byte[0];
                    response.hasKSN = false;
                    response.hasEncryption = false;
                    response.SW1 = 0;
                    response.SW2 = 0;
                }
                // Layout 1 carries encrypted data with SW1 at len-5 and SW2 at len-4, just before
                // the three trailing bytes. Eleven bytes is the shortest frame accepted.
                if (buff[4] == 1) {
                    if (len < 6 + 3 + 2)
                        return 7;
                    response.hasKSN = false;
                    response.hasEncryption = true;
                    // A 10 at index 5 means a 10-byte KSN at indices 6 to 15, with data from 16.
                    // Example: a 30-byte reply gives a 9-byte response at 16 to 24, SW1 at 25 and
                    // SW2 at 26.
                    if (buff[5] == 10) {
                        if (len < 16 + 3 + 2)
                            return 7;
                        response.hasKSN = true;
                        response.ksn = new byte[10];
                        for (i = 6; i < 16; i++) {
                            response.ksn[i - 6] = buff[i];
                        }

                        response.response = new byte[len - 16 - 3 - 2];
                        for (i = 0; i < response.response.length; i++) {
                            response.response[i] = buff[i + 16];
                        }
                        response.SW1 = buff[len - 5];
                        response.SW2 = buff[len - 4];
                        return 0;
                    }
                    // Without a KSN the data starts at index 6 and is len-11 bytes long, and ksn
                    // stays empty.
                    response.ksn = new byte[0];

                    response.response = new byte[len - 6 - 3 - 2];
                    for (i = 0; i < response.response.length; i++) {
                        response.response[i] = buff[i + 6];
                    }
                    response.SW1 = buff[len - 5];
                    response.SW2 = buff[len - 4];
                    return 0;
                }
                // Any other layout byte returns 0 and leaves response as it was.
                return 0;
            } else if (check == 0) {
                return Common.Response.ErrorCode(respData.resData);
            }
            return 9;
        }

        return returnResult(r);
    }

    /**
     * Powers the card on, sends the APDU wrapped in reader command 2C 13, retries until the reply
     * reports success for that command, then powers off and leaves the result in respData.
     */
    public int icc_exchangeAPDU(byte[] dataAPDU, ResDataStruct respData) {
        if (!device_isConnected())
            return 1;

        // An empty APDU returns 27392 before the card is powered on.
        int nLen = dataAPDU.length;
        if (nLen < 1)
            return 27392;

        // The APDU is sent after a leading 0x20, so 00 A4 04 00 becomes 20 00 A4 04 00.
        byte[] data = new byte[nLen + 1];
        data[0] = 0x20;
        System.arraycopy(dataAPDU, 0, data, 1, nLen);

        int cmd = 0;
        int rt = 9;

        // Any nonzero result from icc_powerOnICCforAPDU becomes 35600, and nothing is sent.
        if (icc_powerOnICCforAPDU() != 0) {
            return 35600;
        }

        int nLoop = 0;
        TaskManager.TaskStartRet r;
        // nLoop is counted after each send and the loop runs while it is at most 5, so at most six
        // sends are made. A failed send leaves rt unchanged, so it is retried too.
        do {
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2c, (byte) 0x13, data)),
                    0, respData);

            nLoop++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null)
                    return 21;
                if (respData.resData.length == 1 && respData.resData[0] == 0)
                    return 3;
                rt = 9;
                // A reply counts as done only when index 11 is 0 and index 10 is 0x2c. Any nonzero
                // status collapses to 9, and replies of 11 bytes or fewer keep rt at 9 and are
                // retried.
                if (respData.resData.length > 11) {
                    rt = respData.resData[11];
                    cmd = respData.resData[10];
                    if (rt != 0)
                        rt = 9;
                }
            }

        } while (nLoop <= 5 && (rt != 0 || cmd != 0x2c));

        // Once the retries end, the card is powered off before the result is stored.
        icc_powerOffICCforAPDU();

        // Only a failure of the last send overrides rt. statusCode takes the final code before
        // convertIDG is applied to respData.
        if (r != TaskManager.TaskStartRet.SUCCESS)
            rt = returnResult(r);
        respData.statusCode = rt;
        convertIDG(respData, 0);
        return rt;
    }

    /**
     * Returns 20 for the UniPay III and UniPay I_V types, and 4 when the KSN is not exactly 10
     * bytes.
     */
    public int icc_exchangeEncryptedAPDU(byte[] dataAPDU, byte[] ksn, APDUResponseStruct response) {
        if (!isICCDeviceSelected() ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
            return 20;

        if (ksn.length != 10)
            return 4;

        TaskManager.TaskStartRet r = null;
        ResDataStruct respData = new ResDataStruct();

        // UniPay and UniPay USB use prefix 724663 with no KSN. The payload lies between a 4-byte
        // header and the three trailing bytes, so at least 7 bytes are needed. ksn and the status
        // words are not set here, and an acknowledged reply ends in returnResult(r) with r
        // SUCCESS.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            r = sendCommand_helper("724663" + Common.getHexStringFromBytes(dataAPDU), 0, respData);
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData.length == 1 && respData.resData[0] == 0)
                    return 3;
                int check = Common.Response.checkACK(respData.resData);
                if (1 == check) {

                    byte[] buff = respData.resData;
                    int len = respData.resData.length;
                    if (len < 4 + 3)
                        return 7;
                    response.response = new byte[len - 4 - 3];
                    for (int i = 0; i < response.response.length; i++) {
                        response.response[i] = buff[i + 4];
                    }
                } else {
                    if (check == 0)
                        return Common.Response.ErrorCode(respData.resData);

                    return 9;
                }
            }
        } else {
            // Other devices get 0A (the KSN length), then the 10 KSN bytes as 20 hex digits, then
            // the APDU.
            r = sendCommand_helper("7246630A" + Common.getHexStringFromBytes(ksn) + Common.getHexStringFromBytes(dataAPDU), 0, respData);

            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData.length == 1 && respData.resData[0] == 0)
                    return 3;

                int check = Common.Response.checkACK(respData.resData);
                if (1 == check) {
                    int i = 0;
                    byte[] buff = respData.resData;
                    int len = respData.resData.length;
                    response.hasKSN = false;
                    response.hasEncryption = false;
                    if (len < 5)
                        return 7;
                    // Layout 0 carries only SW1 and SW2 at indices 5 and 6, so response is not
                    // assigned, and the method then returns 0.
                    if (buff[4] == 0) {
                        if (len < 7)
                            return 7;
                        response.ksn = new byte[0];
                        response.SW1 = buff[5];
                        response.SW2 = buff[6];
                    }

                    // Parsed the same way as layout 1 in icc_exchangeAPDU: an optional 10-byte
                    // KSN, then data, then SW1 and SW2 before the three trailing bytes.
                    if (buff[4] == 1) {
                        if (len < 6 + 3 + 2)
                            return 7;
                        response.hasKSN = false;
                        response.hasEncryption = true;
                        if (buff[5] == 10) {
                            if (len < 16 + 3 + 2)
                                return 7;
                            response.hasKSN = true;
                            response.ksn = new byte[10];
                            for (i = 6; i < 16; i++) {
                                response.ksn[i - 6] = buff[i];
                            }

                            response.response = new byte[len - 16 - 3 - 2];
                            for (i = 0; i < response.response.length; i++) {
                                response.response[i] = buff[i + 16];
                            }
                            response.SW1 = buff[len - 5];
                            response.SW2 = buff[len - 4];
                            return 0;
                        }
                        response.ksn = new byte[0];

                        response.response = new byte[len - 6 - 3 - 2];
                        for (i = 0; i < response.response.length; i++) {
                            response.response[i] = buff[i + 6];
                        }
                        response.SW1 = buff[len - 5];
                        response.SW2 = buff[len - 4];
                        return 0;
                    }
                    return 0;
                } else {
                    if (check == 0)
                        return Common.Response.ErrorCode(respData.resData);

                    return 9;
                }
            }
        }
        return returnResult(r);
    }

    /**
     * Sends several APDUs in one 7246a2 command and then receives the results through taskManager.
     * dataAPDU holds a count byte, followed by each APDU as a length byte and its bytes.
     */
    public int icc_exchangeMultiAPDU(byte[] dataAPDU, ResDataStruct respData) {
        if (!isICCDeviceSelected() ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
            return 20;

        if (dataAPDU == null) {
            return 21775;
        }

        if (dataAPDU.length == 0) {
            return 21775;
        }

        TaskManager.TaskStartRet r = null;
        Common.beginTimeEachCmd = System.currentTimeMillis();

        /***** Insert a read-record flag byte before each APDU *****/
        int numAPDU = dataAPDU[0];
        // One flag byte is inserted before each APDU, so the output is numAPDU bytes longer. This
        // size fits only when the count byte matches the APDUs present.
        byte newData[] = new byte[dataAPDU.length + numAPDU];
        int offset = 0;
        int dLen = 0;
        boolean isReadRecord = false;
        newData[0] = dataAPDU[0];
        // x always sits on a length byte, and each step skips dLen data bytes plus that length
        // byte. Byte x+2 is the instruction: 0xB2 (READ RECORD) gets flag 01, anything else 00.
        // Example: 02 | 05 00 B2 01 0C 00 | 05 80 CA 9F 17 00 becomes 02 01 05 00 B2 01 0C 00 00
        // 05 80 CA 9F 17 00.
        for (int x = 1; x < dataAPDU.length; x += dLen, x++) {
            dLen = dataAPDU[x];
            if (dataAPDU[x + 2] == (byte)0xb2) {
                newData[x + offset] = 0x01;
                isReadRecord = true;
            }
            else {
                newData[x + offset] = 0x00;
            }
            offset++;
            // y runs to dLen inclusive, so the length byte and dLen APDU bytes are copied after
            // the flag.
            for (int y = 0; y <= dLen; y++) {
                newData[y + offset + x] = dataAPDU[y + x];
            }
        }

        UMLog.i("EMV_KERNEL", "New command = " + Common.getHexStringFromBytes(newData));

        // This command passes 25 where the single-command methods pass 0.
        r = sendCommand_helper("7246a2" + Common.getHexStringFromBytes(newData), 25, respData);

        if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData.length == 1 && respData.resData[0] == 0)
                return 3;

            int check = Common.Response.checkACK(respData.resData);
            if (1 == check) {

                UMLog.i("EMV_KERNEL", "Good Multi APDU - wait for response");
                // The first reply is only checked for an ACK; this call then receives further
                // data. isReadRecord tells it whether any APDU was a READ RECORD.
                r = taskManager.task_start_receive_synchro(respData, true, this, isReadRecord, _usb);
                UMLog.i("EMV_KERNEL", "Good Multi APDU - continue");
                return returnResult(r);

            } else {
                if (check == 0) {
                    int z = Common.Response.ErrorCode(respData.resData);
                    // On a device error resData is cleared, so the caller never sees the error
                    // frame as results.
                    respData.resData = null;
                    return z;
                }
                return 9;
            }
        }
        return returnResult(r);
    }

    public int icc_getCurrentKSN(ResDataStruct resKSN) {
        if (!isICCDeviceSelected() ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
            return 20;

        TaskManager.TaskStartRet r = null;
        ResDataStruct respData = new ResDataStruct();
        // Expects exactly a 17-byte reply: a 4-byte header, a 10-byte KSN and three trailing
        // bytes.
        r = sendCommand_helper("724662", 0, respData);
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData.length == 1 && respData.resData[0] == 0)
                return 3;

            int check = Common.Response.checkACK(respData.resData);
            if (1 == check) {
                int i = 0;
                byte[] buff = respData.resData;
                int len = respData.resData.length;
                // The buffer is allocated before the length check, so a rejected reply still
                // leaves a zero-filled 10-byte KSN in resKSN.
                resKSN.resData = new byte[10];
                if (len - 7 != 10) // the response must carry a 10-byte KSN
                    return 7;
                // Copies indices 4 to len-4, which is 4 to 13 of a 17-byte reply.
                for (i = 4; i < len - 3; i++) {
                    resKSN.resData[i - 4] = buff[i];
                }
                return 0;
            } else {
                if (check == 0)
                    return Common.Response.ErrorCode(respData.resData);

                return 9;
            }
        }
        return returnResult(r);
    }

    public int icc_enableNotification(boolean enableNotifyICCStatus) {
        if (!isICCDeviceSelected() ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
            return 20;

        TaskManager.TaskStartRet r = null;
        ResDataStruct respData = new ResDataStruct();
        byte[] _enableNotifyICCStatus = new byte[1];
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {

            if (enableNotifyICCStatus) {
                _enableNotifyICCStatus[0] = 0x01;
            } else {
                _enableNotifyICCStatus[0] = 0x00;
            }
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x14, (byte) 0x1, _enableNotifyICCStatus)),
                    0, respData);
        } else {
            // Enabling sends 01 and disabling sends FF after the 7253011001 prefix. returnACK then
            // turns the reply into the result.
            if (enableNotifyICCStatus) {
                _enableNotifyICCStatus[0] = 0x01;
            } else {
                _enableNotifyICCStatus[0] = (byte) 0xFF;
            }
            respData = new ResDataStruct();
            r = sendCommand_helper("7253011001" + Common.getHexStringFromBytes(_enableNotifyICCStatus), 0, respData);
        }

        return returnACK(r, respData);

    }

    /**
     * Sends 725300 and reports only whether the reader acknowledged it. Apart from
     * isICCDeviceSelected, no device type is excluded here.
     */
    public int icc_defaultSetting() {
        if (!isICCDeviceSelected())
            return 20;

        TaskManager.TaskStartRet r = null;
        ResDataStruct respData = new ResDataStruct();
        r = sendCommand_helper("725300", 0, respData);

        return returnACK(r, respData);
    }

    /**
     * Besides the UniPay III and I_V types, this also rejects both BTPay types.
     */
    public int icc_reviewAllSetting(ICCSettingStruct iccSetting) {
        if (!isICCDeviceSelected() ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
            return 20;

        TaskManager.TaskStartRet r = null;
        ResDataStruct respData = new ResDataStruct();
        r = sendCommand_helper("725200", 0, respData);

        if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData.length == 1 && respData.resData[0] == 0)
                return 3;

            int check = Common.Response.checkACK(respData.resData);
            if (1 == check) {
                // The whole reply, header and trailing bytes included, is copied into
                // iccSetting.resData; no fields are picked out here.
                iccSetting.resData = new byte[respData.resData.length];
                System.arraycopy(respData.resData, 0, iccSetting.resData, 0, respData.resData.length);
                return 0;
            } else {
                if (check == 0)
                    return Common.Response.ErrorCode(respData.resData);

                return 9;
            }
        }

        return returnResult(r);

    }
}
