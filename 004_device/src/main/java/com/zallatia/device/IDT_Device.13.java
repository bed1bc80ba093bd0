/*
 * Drives a card reader by building hex command strings, sending them through sendCommand_helper,
 * and turning each start result and response into an int code with returnACK. Most MSR setters
 * accept only a DEVICE_BTMAG reader (else 20) and need a live connection (else 1); the
 * single-setting methods need a UniPay type and the readyForNextCommand flag instead. Commands
 * with caller data are framed as "02", body, "03", then the first value that Common.getSUM_And_LRC
 * returns for the body. ctls_startTransaction builds a map of EMV tags from the caller's TLV data
 * and parameters and stores it as hex strings in emvTags. It then starts activateTransaction on
 * another thread and returns whatever cardSwipeErrorCode holds after a 1.5 second wait.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance keeps its own device type, timeout, tag map and swipe error code, while
 * isCommandRunning is static and so shared by every instance.
 */
public class IDT_Device {

    /*********************************************************** property ********************************************************************/

    private boolean activateTransaction = false;

    /**
     * While false, msr_getSingleSetting, msr_setSingleSetting and ctls_startTransaction return
     * 29696 before any other check, without sending anything.
     */
    private boolean readyForNextCommand = true;
    /**
     * Static, so one flag covers every instance; ctls_startTransaction raises it before starting
     * the transaction thread.
     */
    public static boolean isCommandRunning = false;

    /**
     * Defaults to 30; each ctls_startTransaction call replaces it with its own timeout argument.
     */
    private int timeout = 30;
    /**
     * Hex-string form of the tags built by the latest ctls_startTransaction; each call replaces
     * the whole map.
     */
    private Map<String, String> emvTags;


    /**
     * Starts as DEVICE_UNIMAG, so the methods that require DEVICE_BTMAG return 20 until the type
     * is changed.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;


    /**
     * ctls_startTransaction returns this after its wait and resets it to 0, so 0 comes back when
     * nothing set it within that time.
     */
    private int cardSwipeErrorCode = 0;


    /**
     * Sends one of ten fixed commands picked by trackMode 1 to 10; any other value sends the same
     * command as mode 1. The device type is checked before the connection, so a non-BTMAG reader
     * returns 20 even when disconnected.
     */
    public int msr_selectMagneticTrack(int trackMode) {
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet sendMSR_SelectMagneticTrack_Ret;

        switch (trackMode) {
            case 1:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301300370", 0, respData);
                break;
            case 2:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301310371", 0, respData);
                break;
            case 3:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301320372", 0, respData);
                break;
            case 4:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301330373", 0, respData);
                break;
            case 5:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301340374", 0, respData);
                break;
            case 6:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301350375", 0, respData);
                break;
            case 7:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301360376", 0, respData);
                break;
            case 8:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301370377", 0, respData);
                break;
            case 9:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301380378", 0, respData);
                break;
            case 10:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301390379", 0, respData);
                break;
            default:
                sendMSR_SelectMagneticTrack_Ret = sendCommand_helper("02531301300370", 0, respData);
        }
        // The int result comes from returnACK, which gets both the start result of
        // sendCommand_helper and the response object passed to it.
        return returnACK(sendMSR_SelectMagneticTrack_Ret, respData);

    }

    //------------------------ TRACK RELATED -------------------

    public int msr_setTrackSeparator(int trackNum, String value) {
        // Tracks 1 and 2 send fixed commands and ignore value; only track 3 uses value, and any
        // other trackNum behaves like track 1.
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet sendMSR_SetTrackSeparator_ret;
        switch (trackNum) {
            case 1:
                sendMSR_SetTrackSeparator_ret = sendCommand_helper("025317010D0349", 0, respData);
                break;
            case 2:
                sendMSR_SetTrackSeparator_ret = sendCommand_helper("02531701000344", 0, respData);
                break;
            case 3:
                // value is hex text placed into the body as it is; the first entry returned by
                // Common.getSUM_And_LRC for that body becomes the check value after the 03, giving
                // 02 + body + 03 + check.
                List<String> commandParts = Common.getSUM_And_LRC("531701" + value);
                String lrc = commandParts.get(0);
                sendMSR_SetTrackSeparator_ret = sendCommand_helper("02531701" + value + "03" + lrc, 0, respData);
                break;
            default:
                sendMSR_SetTrackSeparator_ret = sendCommand_helper("025317010D0349", 0, respData);
        }
        return returnACK(sendMSR_SetTrackSeparator_ret, respData);
    }
    /**
     * Same layout as msr_setTrackSeparator with a different command body: tracks 1 and 2 are
     * fixed, track 3 builds a framed command from value, and other numbers act as track 1.
     */
    public int msr_setTerminator(int trackNum, String value) {
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet sendMSR_SetTerminator_ret;
        switch (trackNum) {
            case 1:
                sendMSR_SetTerminator_ret = sendCommand_helper("025321010D037F", 0, respData);
                break;
            case 2:
                sendMSR_SetTerminator_ret = sendCommand_helper("02532101000372", 0, respData);
                break;
            case 3:
                // The check value is computed over the body only, without the 02 and 03 that the
                // command string adds around it.
                List<String> commandParts = Common.getSUM_And_LRC("532101" + value);
                String lrc = commandParts.get(0);
                sendMSR_SetTerminator_ret = sendCommand_helper("02532101" + value + "03" + lrc, 0, respData);
                break;
            default:
                sendMSR_SetTerminator_ret = sendCommand_helper("025321010D037F", 0, respData);
        }
        return returnACK(sendMSR_SetTerminator_ret, respData);
    }

    /**
     * Builds a prefix command for track 1, 2 or 3 from value given as hex text; any other trackNum
     * builds the track 1 command.
     */
    public int msr_setTrackPrefix(int trackNum, String value) {
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        // Two length bytes go before the data: the number of bytes in value, then that number plus
        // one. For value "2A2B" (four hex characters) they are 2 and 3; with an odd length the
        // integer division rounds the count down.
        byte[] xxyy = new byte[2];
        xxyy[0] = (byte) (value.length() / 2);
        xxyy[1] = (byte) (xxyy[0] + 1);
        String xxyyHexString = Common.bytesToHex(xxyy);
        TaskManager.TaskStartRet sendMSR_SetTrackPrefix_ret;
        switch (trackNum) {
            case 1:
                // The same body text is used twice, once for Common.getSUM_And_LRC and once inside
                // the 02 ... 03 frame, so both must change together if the layout changes.
                List<String> commandParts = Common.getSUM_And_LRC("5334" + xxyyHexString + value);
                String lrc = commandParts.get(0);
                sendMSR_SetTrackPrefix_ret = sendCommand_helper("025334" + xxyyHexString + value + "03" + lrc, 0, respData);
                break;
            case 2:
                commandParts = Common.getSUM_And_LRC("5335" + xxyyHexString + value);
                lrc = commandParts.get(0);
                sendMSR_SetTrackPrefix_ret = sendCommand_helper("025335" + xxyyHexString + value + "03" + lrc, 0, respData);
                break;
            case 3:
                commandParts = Common.getSUM_And_LRC("5336" + xxyyHexString + value);
                lrc = commandParts.get(0);
                sendMSR_SetTrackPrefix_ret = sendCommand_helper("025336" + xxyyHexString + value + "03" + lrc, 0, respData);
                break;
            default:
                commandParts = Common.getSUM_And_LRC("5334" + xxyyHexString + value);
                lrc = commandParts.get(0);
                sendMSR_SetTrackPrefix_ret = sendCommand_helper("025334" + xxyyHexString + value + "03" + lrc, 0, respData);
                break;
        }

        return returnACK(sendMSR_SetTrackPrefix_ret, respData);
    }

    /**
     * Mirrors msr_setTrackPrefix with its own command bodies per track, including the same two
     * length bytes and the fallback to track 1 for other trackNum values.
     */
    public int msr_setTrackSuffix(int trackNum, String value) {
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        byte[] xxyy = new byte[2];
        xxyy[0] = (byte) (value.length() / 2);
        xxyy[1] = (byte) (xxyy[0] + 1);
        String xxyyHexString = Common.bytesToHex(xxyy);
        TaskManager.TaskStartRet sendMSR_SetTrackSuffix_ret;
        switch (trackNum) {
            case 1:
                List<String> commandParts = Common.getSUM_And_LRC("5337" + xxyyHexString + value);
                String lrc = commandParts.get(0);
                sendMSR_SetTrackSuffix_ret = sendCommand_helper("025337" + xxyyHexString + value + "03" + lrc, 0, respData);
                break;
            case 2:
                commandParts = Common.getSUM_And_LRC("5338" + xxyyHexString + value);
                lrc = commandParts.get(0);
                sendMSR_SetTrackSuffix_ret = sendCommand_helper("025338" + xxyyHexString + value + "03" + lrc, 0, respData);
                break;
            case 3:
                commandParts = Common.getSUM_And_LRC("5339" + xxyyHexString + value);
                lrc = commandParts.get(0);
                sendMSR_SetTrackSuffix_ret = sendCommand_helper("025339" + xxyyHexString + value + "03" + lrc, 0, respData);
                break;
            default:
                commandParts = Common.getSUM_And_LRC("5337" + xxyyHexString + value);
                lrc = commandParts.get(0);
                sendMSR_SetTrackSuffix_ret = sendCommand_helper("025337" + xxyyHexString + value + "03" + lrc, 0, respData);
                break;
        }
        return returnACK(sendMSR_SetTrackSuffix_ret, respData);
    }

    /**
     * Sends a fixed command with no data for track 1, 2 or 3; other numbers send the track 1
     * command.
     */
    public int msr_showTrackPrefixMessage(int trackNum) {
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet sendMSR_msr_showTrackPrefixMessage_ret;
        switch (trackNum) {
            case 1:
                sendMSR_msr_showTrackPrefixMessage_ret = sendCommand_helper("0252340367", 0, respData);
                break;
            case 2:
                sendMSR_msr_showTrackPrefixMessage_ret = sendCommand_helper("0252350366", 0, respData);
                break;
            case 3:
                sendMSR_msr_showTrackPrefixMessage_ret = sendCommand_helper("0252360365", 0, respData);
                break;
            default:
                sendMSR_msr_showTrackPrefixMessage_ret = sendCommand_helper("0252340367", 0, respData);
        }
        return returnACK(sendMSR_msr_showTrackPrefixMessage_ret, respData);
    }

    /**
     * Like msr_showTrackPrefixMessage, with its own three fixed commands and the same fallback to
     * the track 1 command.
     */
    public int msr_showTrackSuffixMessage(int trackNum) {
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet sendMSR_setTrackSuffix_ret;
        switch (trackNum) {
            case 1:
                sendMSR_setTrackSuffix_ret = sendCommand_helper("0252370364", 0, respData);
                break;
            case 2:
                sendMSR_setTrackSuffix_ret = sendCommand_helper("025238036B", 0, respData);
                break;
            case 3:
                sendMSR_setTrackSuffix_ret = sendCommand_helper("025239036A", 0, respData);
                break;
            default:
                sendMSR_setTrackSuffix_ret = sendCommand_helper("0252370364", 0, respData);
        }
        return returnACK(sendMSR_setTrackSuffix_ret, respData);
    }

    /**
     * Plain alias, so it has every check and return code of msr_defaultAllSetting.
     */
    public int msr_changeToDefault() {
        return msr_defaultAllSetting();
    }

    /**
     * data is hex text appended after a fixed body, then framed as 02 + body + 03 + the first
     * value from Common.getSUM_And_LRC over that body.
     */
    public int msr_setPreamble(String data) {
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        List<String> commandParts = Common.getSUM_And_LRC("53D20201" + data);
        String lrc = commandParts.get(0);
        TaskManager.TaskStartRet sendMSR_setPreamble_ret = sendCommand_helper("0253D20201" + data + "03" + lrc, 0, respData);

        return returnACK(sendMSR_setPreamble_ret, respData);

    }

    /**
     * Same framing as msr_setPreamble, with a different fixed body before data.
     */
    public int msr_setPostamble(String data) {
        if(connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        ResDataStruct respData = new ResDataStruct();
        List<String> commandParts = Common.getSUM_And_LRC("53D30201" + data);
        String lrc = commandParts.get(0);
        TaskManager.TaskStartRet sendMSR_setPostamble_ret = sendCommand_helper("0253D30201" + data + "03" + lrc, 0, respData);

        return returnACK(sendMSR_setPostamble_ret, respData);
    }

    /**
     * Unlike the other MSR methods, the connection is checked before the device type, so a
     * disconnected reader returns 1 here whatever its type. Three types are accepted: both UniPay
     * types and DEVICE_BTMAG.
     */
    public int msr_defaultAllSetting() {
        if (!device_isConnected()) {
            return 1;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB && connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {

            return 20;
        }

        TaskManager.TaskStartRet sendMSR_DefaultAllSettings_ret;
        if (connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            // One respData is passed to every step and then to returnACK.
            ResDataStruct respData = new ResDataStruct();

            // each step runs only while the previous one was sent successfully
            sendMSR_DefaultAllSettings_ret = sendCommand_helper("025318034A", 0, respData);
            if (sendMSR_DefaultAllSettings_ret == TaskManager.TaskStartRet.SUCCESS) {
                sendMSR_DefaultAllSettings_ret = sendCommand_helper("0253D20201020381", 0, respData);
                if (sendMSR_DefaultAllSettings_ret == TaskManager.TaskStartRet.SUCCESS) {
                    sendMSR_DefaultAllSettings_ret = sendCommand_helper("0253D30201030381", 0, respData);
                    if (sendMSR_DefaultAllSettings_ret == TaskManager.TaskStartRet.SUCCESS) {
                        sendMSR_DefaultAllSettings_ret = sendCommand_helper("0253190135037F", 0, respData);
                        if (sendMSR_DefaultAllSettings_ret == TaskManager.TaskStartRet.SUCCESS) {
                            sendMSR_DefaultAllSettings_ret = sendCommand_helper("025385013103E7", 0, respData);
                        }
                    }
                }

            }
            // The start result passed here is either that of the fifth step or that of the first
            // step that did not start with SUCCESS.
            return returnACK(sendMSR_DefaultAllSettings_ret, respData);

        } else {
            ResDataStruct respData = new ResDataStruct();
            // UniPay readers get a single command without the 02 ... 03 framing instead of the
            // five-step sequence.
            sendMSR_DefaultAllSettings_ret = sendCommand_helper("735300", 0, respData);
            return returnACK(sendMSR_DefaultAllSettings_ret, respData);

        }

    }

    //---------------------- MSR separate function -----------------
    public int msr_getSingleSetting(byte funcID, byte[] response) {
        // Checks run in order: the readyForNextCommand flag (29696), connection (1), a UniPay
        // device type (20), then funcID (4); a command is sent only after all of them pass.
        if (readyForNextCommand == false) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            return 20;
        }
        // Only eight function IDs are accepted. byte is signed in Java, so -124 and -122 are the
        // unsigned values 132 and 134 (0x84 and 0x86).
        if (funcID != 73
                && funcID != 74
                && funcID != 75
                && funcID != 76
                && funcID != 80
                && funcID != 126
                && funcID != -124
                && funcID != -122
        ) {
            return 4;
        }
        ResDataStruct respData = new ResDataStruct();
        byte[] _funcID = new byte[1];
        _funcID[0] = funcID;
        // The single ID byte is appended as hex text after a fixed command prefix.
        TaskManager.TaskStartRet sendMSR_GetSingleSettings_ret = sendCommand_helper("735201" + Common.getHexStringFromBytes(_funcID), 0, respData);
        int ec = returnACK(sendMSR_GetSingleSettings_ret, respData);
        // On success the setting value is read from byte 8 of the reply and written to
        // response[0], so response needs at least one element and the reply at least nine bytes.
        // On any error code response is left untouched.
        if (ec == 0) {
            byte[] buff = respData.resData;
            response[0] = buff[8];
        }
        return ec;
    }

    /**
     * Same checks in the same order as msr_getSingleSetting, including the eight accepted function
     * IDs.
     */
    public int msr_setSingleSetting(byte funcID, byte setData) {
        if (readyForNextCommand == false) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            return 20;
        }
        if (funcID != 73
                && funcID != 74
                && funcID != 75
                && funcID != 76
                && funcID != 80
                && funcID != 126
                && funcID != -124
                && funcID != -122
        ) {
            return 4;
        }
        ResDataStruct respData = new ResDataStruct();
        byte[] _funcID = new byte[1];
        _funcID[0] = funcID;
        byte[] _setData = new byte[1];
        _setData[0] = setData;
        // The command is the fixed prefix, the ID byte as hex, 01, then the one data byte as hex;
        // for funcID 80 and setData 1 the text after the prefix is 500101.
        TaskManager.TaskStartRet sendMSR_SetSingleSettings_ret = sendCommand_helper("735301" + Common.getHexStringFromBytes(_funcID) + "01" + Common.getHexStringFromBytes(_setData), 0, respData);
        return returnACK(sendMSR_SetSingleSettings_ret, respData);
    }

    //-----------------------------------------------
    public int ctls_startTransaction() {
        // With no arguments this starts a magnetic stripe swipe through msr_startMSRSwipe and
        // builds no transaction tags.
        return msr_startMSRSwipe();
    }


    /**
     * Passes every argument unchanged to ctls_startTransaction, so both names build the same tags
     * and start the same thread.
     */
    public int msr_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags) {
        return ctls_startTransaction(amount, amtOther, type, timeout, tags);
    }

    // 9F02, 9C and 9F03 are taken from the TLV tags when present, otherwise from the parameters
    public int ctls_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags) {
        // Only the busy flag and the connection are checked; unlike the MSR setters, no device
        // type is required here.
        if (readyForNextCommand == false) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }
        isCommandRunning = true;

        this.activateTransaction = true;


        // The timeout argument replaces the stored default of 30 for this and later transactions.
        this.timeout = timeout;

        // A null tags array is treated as an empty TLV list, so every tag below is then built from
        // the parameters.
        if (tags == null) {
            tags = new byte[0];
        }

        // Only the group under "tags" in the result of Common.processTLV is read; a null result or
        // missing group falls back to an empty map that is filled below.
        Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
        Map<String, byte[]> unencryptedTags = null;
        if (TLVDict != null) {
            unencryptedTags = TLVDict.get("tags");
        }
        if (unencryptedTags == null) {
            unencryptedTags = new HashMap<String, byte[]>();
        }

        // Parse any required TLV tags
        byte[] baAmount = null;             // 9F02
        byte[] baTransactionType = null;    // 9C
        if (unencryptedTags != null) {
            baAmount = unencryptedTags.get("9F02");
            baTransactionType = unencryptedTags.get("9C");
        }

        // TLV was not supplied, so convert user string values, with 9F02 and 9C passed individually in params
        // Take in an amount string and convert to BCD byte array, setting the TLV value accordingly
        if (baAmount == null) {
            baAmount = new byte[6];

            String strAmount = String.valueOf(amount);
            String[] numbers = strAmount.split("\\.");

            // Whole units times 100 plus the first two decimal digits
            long lAmount = Long.valueOf(numbers[0]);
            // For 12.34, String.valueOf gives "12.34", split at the dot into 12 and 34, so 12 *
            // 100 + 34 = 1234 cents. A single decimal digit counts as tens, so 5.5 gives 500 + 50
            // = 550, and extra digits are cut rather than rounded, so 1.239 gives 123.
            lAmount *= 100;
            if (numbers.length > 1 && numbers[1] != null) {
                if (numbers[1].length() == 1) {
                    lAmount += (Long.valueOf(numbers[1]) * 10);
                } else if (numbers[1].length() == 2) {
                    lAmount += (Long.valueOf(numbers[1]));
                } else {
                    lAmount += (Long.valueOf(numbers[1].substring(0, 2)));
                }
            }
            int temp;
            byte bcd;
            // Fills six bytes from the right, two decimal digits per byte as packed BCD: 1234 puts
            // 0x34 at index 5, 0x12 at index 4 and zeros in front, giving 00 00 00 00 12 34. Only
            // the lowest twelve digits fit; higher digits are dropped.
            for (int i = 5; i >= 0; i--) {
                temp = (int) (lAmount % 100);

                bcd = (byte) (((temp / 10) << 4) | (temp % 10));
                baAmount[i] = bcd;

                lAmount /= 100;
            }

            unencryptedTags.put("9F02", baAmount);
        }

        // Take in an integer and store it as a single byte, setting the TLV value accordingly
        if (baTransactionType == null) {
            // type is cast to a byte, so only its low eight bits are kept.
            baTransactionType = new byte[] { (byte) type };
            unencryptedTags.put("9C", baTransactionType);
        }

        // Take in an amount and convert to BCD byte array, setting the TLV value accordingly
        byte[] baOtherAmount = null;        // 9F03
        if (unencryptedTags != null) {
            baOtherAmount = unencryptedTags.get("9F03");
        }
        if (baOtherAmount == null) {
            // Unlike the amount, the other amount is scaled and rounded as a double: 1.5 gives
            // 150, stored as 00 00 00 00 01 50.
            baOtherAmount = new byte[6];

           // 1. Multiply the double by 100
           amtOther *= 100;

            // 2. Store as integer
            long lAmount = Math.round(amtOther);

            // 3. Convert integer value to BCD byte array
            int temp;
            byte bcd;
            // Same right-to-left packing as for 9F02, two decimal digits per byte across six
            // bytes.
            for (int i = 5; i >= 0; i--) {
                temp = (int) (lAmount % 100);

                bcd = (byte) (((temp / 10) << 4) | (temp % 10));
                baOtherAmount[i] = bcd;

                lAmount /= 100;
            }

            unencryptedTags.put("9F03", baOtherAmount);
        }

        // 9A
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        // Date and time are taken from two separate Calendar readings, and each six-digit text is
        // later passed to Common.getBytesFromHexString as hex text.
        String d = sdf.format(Calendar.getInstance().getTime());

        // 9F21
        SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
        String d2 = sdf2.format(Calendar.getInstance().getTime());

        // 5F2A - Transaction currency code
        unencryptedTags.put("5F2A", new byte[] { 0x08, 0x40 } );

        // These four tags are written after the caller's tags were read, so they replace any value
        // the caller supplied for them.
        unencryptedTags.put("9A", Common.getBytesFromHexString(d));
        unencryptedTags.put("9F21", Common.getBytesFromHexString(d2));
        // 9F1A - Terminal Country Code
        unencryptedTags.put("9F1A", new byte[] { 0x08, 0x40 } );

        // A new map is made on each call and filled by Common.convertMapByteToMapString from the
        // byte map, which is local to this call.
        emvTags = new HashMap<String, String>();

        Common.convertMapByteToMapString(unencryptedTags, emvTags);

        // The transaction runs on a new thread, so this call returns after the wait below instead
        // of blocking for the whole transaction.
        new Thread(new Runnable() {
            public void run() {
                activateTransaction();
            }
        }).start();

        // give the transaction thread time to report an early error
        try {
            // An interrupt only cuts the 1500 ms wait short; the exception is swallowed and the
            // interrupt status is not restored.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }

        // Whatever code the thread has stored by now is returned and cleared; if it has not stored
        // one yet, the result is 0.
        int ec = cardSwipeErrorCode;
        cardSwipeErrorCode = 0;
        return ec;
    }

}
