/*
 * Sends command frames to a card reader and turns each reply into an integer result code. Most
 * methods follow one path: they reject unsupported device types and a missing connection, build
 * the command as a hex string, send it with sendCommand_helper into a ResDataStruct, and map the
 * outcome through returnACK, returnResult or their own byte checks. The connectedDevice field
 * picks the command framing, and the static _timeout and _forceOnline fields feed the EMV
 * commands. The EMV complete, authenticate and LCD-response methods return at once, leaving a
 * background thread to run emv_secondResponse. The grsiP2Command-based commands resend up to six
 * times until the reply echoes the expected command byte and status byte.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

/**
 * Static, so every instance shares it; emv_authenticateTransaction sends it as a one-byte flag, 01
 * when true and 00 when false.
 */
static boolean _forceOnline = false;
/**
 * Static and shared by every instance; it is sent as two little-endian bytes in
 * emv_authenticateTransaction, used as the send timeout for several commands, and handed to each
 * emv_secondResponse thread.
 */
static int _timeout = 0;
/**
 * Chooses both whether a method runs at all and which command framing it sends; it starts as
 * DEVICE_UNIMAG.
 */
private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

/* Section : Methods for normal functions V */

/** @brief This function sends MSR data to the device as the response to an EMV MSR callback.
 * @param[in]: MSR - the MSR data.
 * @return: returns 0 for success, others for fail.
 */
public int emv_callbackResponseMSR(byte []MSR)
{
    // Two-byte little-endian length: an MSR of 300 bytes (0x012C) gives the bytes 2C 01. Only the
    // low 16 bits of the length are kept.
    byte[] MSRLen = new byte[]{ (byte)((MSR.length)&0xFF), (byte)(((MSR.length)>>8)&0xFF)};
    String data = Common.bytesToHex(MSRLen)+Common.bytesToHex(MSR);



    ResDataStruct respData = new ResDataStruct();
    TaskManager.TaskStartRet r = null;

    // The fixed prefix is followed by the length bytes and then the MSR bytes, all as hex text.
    String commandString = "72490306" + data;
    r = sendCommand_helper(commandString, 0, respData);
    return returnACK(r, respData);
}

public int emv_completeTransaction(boolean commError, byte[] authCode, byte[] iad, byte[] tlvScripts, byte[] tags)
{
    // Status byte for the other readers is 00 on a communication error and 01 otherwise.
    String commandString = commError ? "00" : "01";

    //BT Pay uses the reversed status byte.
    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
        commandString = commError ? "01" : "00";


    // The device-type gate runs before the connection check, so an unsupported reader returns 20
    // even when it is disconnected.
    if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
        return 20;

    if (!device_isConnected())
        return 1;

    ResDataStruct respData = new ResDataStruct();

    byte[] data;
    // Only a successful exchange carries TLV data; with commError set, the status byte is all that
    // follows the prefix.
    if (!commError) {
        // The auth code must be exactly two bytes; null or any other length returns 27392 before
        // anything is sent.
        if (authCode == null)
            return 27392;
        if (authCode.length != 2)
            return 27392;
        // Null optional arrays become empty arrays so the length tests below need no null checks.
        if (iad == null)
            iad = new byte[0];
        if (tlvScripts == null)
            tlvScripts = new byte[0];
        if (tags == null)
            tags = new byte[0];

        // Tag 0x8A and a length byte precede the auth code: the code {0x30, 0x30} is sent as 8A 02
        // 30 30.
        byte[] azn = new byte[]{(byte) 0x8A, (byte) authCode.length};
        commandString += Common.getHexStringFromBytes(azn);
        commandString += Common.getHexStringFromBytes(authCode);
        if (iad.length > 0) {
            // The issuer data gets tag 0x91 and a one-byte length, and is added only when
            // non-empty.
            byte[] issuerAuthData = new byte[]{(byte) 0x91, (byte) iad.length};
            commandString += Common.getHexStringFromBytes(issuerAuthData);
            commandString += Common.getHexStringFromBytes(iad);
        }
        if (tlvScripts.length > 0) {
            // Scripts and extra tags are appended exactly as given, with no tag or length added,
            // so the caller must pass complete TLV bytes.
            commandString += Common.getHexStringFromBytes(tlvScripts);
        }
        if (tags.length > 0) {
            commandString += Common.getHexStringFromBytes(tags);
        }

    }


    TaskManager.TaskStartRet r = null;
    // 9 is the result when a reply comes back empty; rt and cmd also feed the retry loop in the
    // last branch.
    int rt = 9;
    int cmd = 0;
    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
    {
        commandString = String.format("724603%s",commandString);
        r = sendCommand_helper(commandString, _timeout, respData);
        // An absent or empty reply returns 9 before any bytes are read.
        if (respData.resData == null || respData.resData.length == 0)
            return rt;

        byte[] resBytes = respData.resData;
        // The reply is matched by shape: a 9-byte reply with 0x15 at index 3 yields bytes 4 and 5,
        // a 3-byte reply starting with 0x15 yields bytes 1 and 2, and any 2-byte reply is read
        // whole. For example, {0x90, 0x00} gives 0x100*0x90 + 0 = 36864.
        if (respData.resData.length == 9 && resBytes[3] == 0x15)
            return (0x100*(resBytes[4] & 0xFF)) + (resBytes[5] & 0xFF);
        else if (respData.resData.length == 3 && resBytes[0] == 0x15)
            return 0x100*(resBytes[1] & 0xFF) + (resBytes[2] & 0xFF);
        else if (respData.resData.length == 2)
            return 0x100*(resBytes[0] & 0xFF) + (resBytes[1] & 0xFF);

        // Reached only when the reply matched none of the shapes above.
        if (r != TaskManager.TaskStartRet.SUCCESS)
            return 0x100*resBytes[1] + resBytes[2];

        // Copies the current _timeout so the thread keeps this value even if the static field
        // changes later.
        final int timeout = _timeout;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The method returns without waiting for this thread.
                emv_secondResponse(timeout, 3);
            }
        }).start();
    }
    else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
        // Same prefix as the BT Pay branch, followed by 0503 instead of 03 and then the status and
        // TLV text.
        commandString = String.format("7246%s","0503"+commandString);
        r = sendCommand_helper(commandString, _timeout, respData);
        if (respData.resData == null || respData.resData.length == 0)
            return rt;

        byte[] resBytes = respData.resData;
        if (respData.resData.length == 9 && resBytes[3] == 0x15)
            return (0x100*resBytes[4]) + resBytes[5];
        else if (respData.resData.length == 3 && resBytes[0] == 0x15)
            return 0x100*resBytes[1] + resBytes[2];
        else if (respData.resData.length == 2)
            return 0x100*resBytes[0] + resBytes[1];

        if (r != TaskManager.TaskStartRet.SUCCESS)
            return 0x100*resBytes[1] + resBytes[2];

        final int timeout = _timeout;
        new Thread(new Runnable() {
            @Override
            public void run() {
                emv_secondResponse(timeout, 3);
            }
        }).start();
    }
    else {
        // The other readers get the payload wrapped by grsiP2Command with command 0x60 and
        // sub-command 0x12, then turned back into hex for sending.
        data = Common.grsiP2Command((byte) 0x60, (byte) 0x12, Common.getBytesFromHexString(commandString));
        commandString = Common.getHexStringFromBytes(data);
        int loopNum = 0;
        // retry until the device answers command 0x60 with status 0x63
        do {
            // A send counts as an attempt even when it fails; the loop allows at most six sends,
            // since loopNum reaches 6 after the sixth.
            r = sendCommand_helper(commandString, _timeout, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                // A successful send with no reply data returns 21, and a single 0x00 byte returns
                // 3, both without retrying.
                if (respData.resData == null)
                    return 21;
                else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                    return 3;
                // Status 9 is assumed unless the reply is longer than 11 bytes, where byte 10
                // holds the echoed command and byte 11 the status.
                rt = 9;
                int len = respData.resData.length;
                if(len > 11) {
                    rt = respData.resData[11];
                    cmd = respData.resData[10];
                }
            }
        } while (loopNum <= 5 && (rt != 0x63 || cmd != 0x60));

        // This thread starts whether or not the loop found the expected reply.
        final int timeout = _timeout;
        new Thread(new Runnable() {
            @Override
            public void run() {
                emv_secondResponse(timeout, 3);
            }
        }).start();

    }
    // The result comes from the last send's outcome only, not from the status byte checked in the
    // loop.
    return returnResult(r);
}



/** @brief This function cancel EMV flow for standard response.
 * @param[out]:respData – (optional) the response data for the command when error.
 * @return: returns 0 for success, others for fail.
 */
public int emv_cancelEMVTransaction(ResDataStruct respData)
{
    // Unsupported readers return 20 before the connection check.
    if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
        return 20;

    if (!device_isConnected())
        return 1;

    // The UniPay III and UniPay I V families, USB or not, are also refused with 20.
    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
        return 20;

    // respData is optional: without one, the reply goes to a local holder.
    if (respData == null)
        respData = new ResDataStruct();

    // This send passes 0 as its timeout, not _timeout.
    TaskManager.TaskStartRet r = sendCommand_helper("724606", 0, respData);

    int returnCode = returnACK(r, respData);

    // The ACK result is stored in respData before convertIDG runs.
    respData.statusCode = returnCode;
    // Applied to respData whether or not the ACK check passed.
    convertIDG(respData, 0);


    return returnCode;
}


/** @brief This function set EMV LCD control.
 * @param[in]: mode - mode select
 * 			   selection - key select
 */
private byte[] lcd_data = null;
/**
 * Saves a four-byte block made of the mode, two fixed bytes and the selection, then starts
 * emv_secondResponse with 1 on a new thread. lcd_data is replaced on each call and written before
 * the thread starts.
 */
public void emv_lcdControlResponse(byte mode, byte selection)
{
    lcd_data = new byte[4];
    lcd_data[0] = mode;
    lcd_data[1] = 0x01;
    lcd_data[2] = 0x00;
    lcd_data[3] = selection;

    final int timeout = _timeout;
    new Thread(new Runnable() {
        @Override
        public void run() {
            emv_secondResponse(timeout, 1);
        }
    }).start();
}

/** @brief This function gets the emv kernal version
 * @param[out]: respData – the response data for the command
 * @return: returns 0 for success, others for fail.
 */
public int icc_getEMVKernelVersion(ResDataStruct respData)
{
    if (!isICCDeviceSelected())
        return 20;

    if (!device_isConnected())
        return 1;

    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
        return 20;

    // The caller's respData is passed straight through, so the reply lands in the caller's
    // structure.
    TaskManager.TaskStartRet r = sendCommand_helper("724608", 0, respData);
    return returnACK(r, respData);
}


/** @brief EMV authenticate transaction.
 * @param[in]: tags – (optional) additional tag data sent with the command
 * @return: returns 0 for success, others for fail.
 */
public int emv_authenticateTransaction(byte[] tags)
{

    if (!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
        return 20;

    if (!device_isConnected())
        return 1;

    // Null tags count as zero length, so no tag bytes are copied or sent.
    int dataLen = 0;
    if (tags != null)
        dataLen = tags.length;

    int rt = 9;
    int cmd = 0;
    ResDataStruct respData = new ResDataStruct();
    TaskManager.TaskStartRet r = null;

    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
        // The timeout goes out low byte first: a _timeout of 30 gives 1E 00.
        byte[] baTimeout = new byte[]{(byte) (_timeout & 0xFF), (byte) ((_timeout >> 8) & 0xFF)};
        // The payload is the force-online flag at index 0, the timeout at 1 and 2, then the tags
        // from index 3.
        byte[] data = new byte[dataLen + 3];

        data[0] = _forceOnline ? (byte)0x01 : (byte)0x00;
        System.arraycopy(baTimeout, 0, data, 1, 2);
        if (dataLen > 0)
            System.arraycopy(tags, 0, data, 3, tags.length);

        byte[] sendData = data;

        // waitForVivo runs only for the non-USB UniPay III and UniPay I V, before the first send.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
            waitForVivo();

        int loopNum = 0;
        do {
            // The same payload is wrapped again with command 0x60 and sub-command 0x11 on each
            // retry, up to six sends.
            String commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x11, sendData));
            r = sendCommand_helper(commandString, 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null)
                    return 21;

                else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                    return 3;

                rt = 9;
                int len = respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmd = respData.resData[10];
                }
            }
        } while (loopNum <= 5 && (rt != 0x63 || cmd != 0x60));

    }
    else {
        // The other readers get one hex string: the prefix, 0502, the flag, the timeout bytes,
        // then the tags. With forceOnline false, _timeout 30 and no tags, the text after 0502 is
        // 00 followed by the hex of 1E 00.
        String foreceOnline = _forceOnline ? "01" : "00";
        byte[] baTimeout = new byte[]{(byte) (_timeout & 0xFF), (byte) ((_timeout >> 8) & 0xFF)};
        String strTimeout = Common.bytesToHex(baTimeout);
        String strTags = tags == null ? "" : Common.bytesToHex(tags);

        // Unlike the retry loop above, this send uses _timeout as its timeout.
        r = sendCommand_helper(String.format("7246%s%s%s%s","0502",foreceOnline,strTimeout,strTags), _timeout, respData);
    }

    // The follow-up thread starts in both branches, with 2 as its second argument, whatever the
    // send result.
    final int timeout = _timeout;
    new Thread(new Runnable() {
        @Override
        public void run() {
            emv_secondResponse(timeout, 2);
        }
    }).start();

    // The result reflects only the first response; emv_secondResponse runs on afterwards.
    return returnACK(r, respData);
}

/** @brief Set PMC Status.
 * @param[in]: idleSleepTime – how many hours the PMC will enter the full power idle
 * @param[out]:resDataStruct – (optional) the response data for the command when error.
 * @return: 0: Operation Success, other: Operation Fail.
 */
public int device_setPMCStatus(byte[] idleSleepTime, ResDataStruct respData)
{
    if (!device_isConnected())
        return 1;

    // An empty idleSleepTime returns 27392 before any command is sent.
    int dataLen = idleSleepTime.length;
    if (dataLen < 1)
        return 27392;

    int rt = 9;
    int cmd = 0;

    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
        waitForVivo();

    int loopNum = 0;

    TaskManager.TaskStartRet r = null;
    do {
        // Sends idleSleepTime as the payload of command 0xF0, sub-command 0x00.
        String commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x00, idleSleepTime));
        r = sendCommand_helper(commandString, 0, respData);
        loopNum++;
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null)
                return 21;

            else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                return 3;

            rt = 9;
            // Both values are reset on each successful attempt, so only the current reply can end
            // the loop.
            cmd = 0;
            int len = respData.resData.length;
            if (len > 11) {
                rt = respData.resData[11];
                cmd = respData.resData[10];
                // Any nonzero status is treated as 9, so the loop stops early only on status 0x00
                // with the command byte 0x60 echoed back.
                if (rt != 0x00)
                    rt = 9;
            }
        }
    } while (loopNum <= 5 && (rt != 0x00 || cmd != 0x60));

    // Maps the last send's outcome; a device status that never matched after six sends is not
    // reported separately.
    return returnResult(r);
}

/** @brief Get Device's PMC Status.
 * @param[out]:resDataStruct – (optional) the response data for the command when error.
 * @return: 0: Operation Success, other: Operation Fail.
 */
public int device_getPMCStatus(ResDataStruct respData)
{
    if (!device_isConnected())
        return 1;
    int rt = 9;
    int cmd = 0;

    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
        waitForVivo();

    int loopNum = 0;

    TaskManager.TaskStartRet r = null;
    do {
        // Same retry pattern as device_setPMCStatus, with sub-command 0x01 and an empty payload.
        String commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x01, new byte[]{}));
        r = sendCommand_helper(commandString, 0, respData);
        loopNum++;
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null)
                return 21;

            else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                return 3;

            rt = 9;
            cmd = 0;
            int len = respData.resData.length;
            if (len > 11) {
                rt = respData.resData[11];
                cmd = respData.resData[10];
                if (rt != 0x00)
                    rt = 9;
            }
        }
    } while (loopNum <= 5 && (rt != 0x00 || cmd != 0x60));

    return returnResult(r);
}




/** @brief Shut Down Power
 * @param[out]:resDataStruct – (optional) the response data for the command when error.
 * @return: 0: Operation Success, other: Operation Fail.
 */
public int device_shutOffPower(ResDataStruct respData)
{
    if (!device_isConnected())
        return 1;
    int rt = 9;
    int cmd = 0;

    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
        waitForVivo();

    int loopNum = 0;

    TaskManager.TaskStartRet r = null;
    do {
        // Same retry pattern, with sub-command 0x0F and an empty payload.
        String commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0, (byte) 0x0F, new byte[]{}));
        r = sendCommand_helper(commandString, 0, respData);
        loopNum++;
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null)
                return 21;

            else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                return 3;

            rt = 9;
            cmd = 0;
            int len = respData.resData.length;
            if (len > 11) {
                rt = respData.resData[11];
                cmd = respData.resData[10];
                if (rt != 0x00)
                    rt = 9;
            }
        }
    } while (loopNum <= 5 && (rt != 0x00 || cmd != 0x60));

    return returnResult(r);
}


/** @brief This function get MSR setting information.
 * @param[out] msrSetting – the setting information.
 * @return: returns 0 for success, others for fail.
 * Supported devices: UniPay, BT Pay, BT MAG, Augusta
 */
public int msr_reviewAllSetting(MSRSettingStruct msrSetting)
{
    // Only UniPay, BT Pay, BT MAG and Augusta pass this check; every other reader gets 20. No
    // connection check is made here.
    if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
            && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
            && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG
            && connectedDevice !=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        return 20;

    ResDataStruct respData = new ResDataStruct();
    TaskManager.TaskStartRet r ;
    // BT MAG takes its own fixed frame, and the other allowed readers share the shorter command.
    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
        r = sendCommand_helper("02521F034C", 0, respData);
    else
        r = sendCommand_helper("735200", 0, respData);

    if (r == TaskManager.TaskStartRet.SUCCESS) {
        // A reply of the single byte 0x00 returns 3.
        if (respData.resData.length == 1 && respData.resData[0] == 0x00)
            return 3;

        int check = 9;

        // BT MAG replies are checked with checkUMACK and the rest with checkACK. A result of 1
        // means the reply was accepted, 0 sends the reply to ErrorCode, and anything else gives 9.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
            check = Common.Response.checkUMACK(respData.resData);
        else
            check = Common.Response.checkACK(respData.resData);

        if (check == 1) {
            byte[] buff = respData.resData;
            int len = respData.resData.length;
            // each setting is a function ID followed two bytes later by its value
            for (int i = 5; i < len - 3; i++) {

                // The ID checks run in sequence on the same i, so one pass of the loop can consume
                // several ID-value pairs in a row. For example, the bytes 49 xx 20 set prePANID to
                // 0x20. Fields whose ID never appears keep their old values.
                if (buff[i] == (byte) 0x49) {
                    i += 2;
                    msrSetting.prePANID = buff[i];
                }
                if (buff[i] == (byte) 0x4A) {
                    i += 2;
                    msrSetting.postPANID = buff[i];
                }
                if (buff[i] == (byte) 0x4B) {
                    i += 2;
                    msrSetting.maskCharID = buff[i];
                }
                if (buff[i] == (byte) 0x4C) {
                    i += 2;
                    msrSetting.EncryptionType = buff[i];
                }
                if (buff[i] == (byte) 0x50) {
                    i += 2;
                    msrSetting.dispExpDateID = buff[i];
                }
                if (buff[i] == (byte) 0x7E) {
                    i += 2;
                    msrSetting.Security_LevelID = buff[i];
                }
                if (buff[i] == ((byte) 0x84)) {
                    i += 2;
                    msrSetting.EnOptionID = buff[i];
                }
                if (buff[i] == ((byte) 0x86)) {
                    i += 2;
                    msrSetting.MaskOptID = buff[i];
                }
            }
            return 0;
        }
        else if (check == 0)
            return Common.Response.ErrorCode(respData.resData);
        else
            return 9;
    }
    else
        return returnResult(r);
}

/** @brief This function get all setting information.
 * @param[out]:resDataStruct – (optional) the response data for the command when error.
 * @return: returns 0 for success, others for fail.
 * Supported devices: UniPay I V, UniPay III
 */
public int device_reviewAllSetting(ResDataStruct respData)
{
    // Only the UniPay III and UniPay I V families, USB or not, are served, and the device type is
    // checked before the connection.
    if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
            && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
        return 20;

    if (!device_isConnected())
        return 1;

    byte[] data = new byte[]{};

    int rt = 9;
    int cmd = 0;

    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
        waitForVivo();
    int loopNum = 0;

    TaskManager.TaskStartRet r = null;
    do {
        // Command 0x03, sub-command 0x02 with no payload; the loop ends on status 0x00 with 0x03
        // echoed back, or after six sends.
        String commandString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x02, data));
        r = sendCommand_helper(commandString, 0, respData);
        loopNum++;
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            if (respData.resData == null)
                return 21;

            else if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                return 3;

            rt = 9;
            cmd = 0;
            int len = respData.resData.length;
            if (len > 11) {
                rt = respData.resData[11];
                cmd = respData.resData[10];
                if (rt != 0x00)
                    rt = 9;
            }
        }
    } while (loopNum <= 5 && (rt != 0x00 || cmd != 0x03));

    // convertIDG is applied to the caller's respData even when the retries ran out.
    convertIDG(respData, 0);
    return returnResult(r);
}

/** @brief This function get MSR Security Level setting information.
 * @param[out] secSetting - setting information.
 * @return: returns 0 for success, others for fail.
 * Supported devices: BT MAG
 */
public int msr_reviewSecurityLevel(byte[] secSetting)
{
    if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
        return 20;

    ResDataStruct respData = new ResDataStruct();
    TaskManager.TaskStartRet r ;
    // A fixed frame with no parameters, sent only to BT MAG.
    r = sendCommand_helper("02527E032D", 0, respData);

    if (r == TaskManager.TaskStartRet.SUCCESS) {
        if (respData.resData.length == 1 && respData.resData[0] == 0x00)
            return 3;

        int check = 9;

        // Only checkUMACK is used, as the reply comes from BT MAG.
        check = Common.Response.checkUMACK(respData.resData);

        if (check == 1) {
            secSetting = new byte[respData.resData.length];
            System.arraycopy(respData.resData, 0, secSetting, 0, respData.resData.length);

            return 0;
        }
        else if (check == 0)
            return Common.Response.ErrorCode(respData.resData);
        else
            return 9;
    }
    else
        return returnResult(r);
}

/** @brief This function change MSR decoding method.
 * @param[in]method – decoding method selector 1 to 5; any other value is sent as 1.
 * @return: returns 0 for success, others for fail.
 * Supported devices: BT MAG
 */
public int msr_setDecodingMethod(int method)
{
    if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
        return 20;

    ResDataStruct respData = new ResDataStruct();
    TaskManager.TaskStartRet r;

    // Each selector from 1 to 5 has its own fixed frame, and the default sends the same frame as
    // 1.
    switch (method){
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

    if (r == TaskManager.TaskStartRet.SUCCESS) {
        if (respData.resData.length == 1 && respData.resData[0] == 0x00)
            return 3;

        int check = 9;

        // The ACK is checked the same way as in msr_reviewSecurityLevel: 1 returns 0, 0 returns
        // ErrorCode's value, and anything else returns 9.
        check = Common.Response.checkUMACK(respData.resData);

        if (check == 1) {


            return 0;
        }
        else if (check == 0)
            return Common.Response.ErrorCode(respData.resData);
        else
            return 9;
    }
    else
        return returnResult(r);
}

}
