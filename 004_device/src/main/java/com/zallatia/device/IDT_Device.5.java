/*
 * Wraps a connected card reader with calls that reboot it, send raw or framed commands, and
 * exchange smart-card APDUs. Each public command call first checks readyForNextCommand and the
 * connection, then picks a command form by connectedDevice. It hands the command string to
 * sendCommand_helper and turns the outcome into an int code with returnACK; several calls then cut
 * status bytes, a KSN and the card response out of fixed offsets in the reply. Static fields carry
 * state between calls: across successive APDU exchanges the read-record flag and CDOL lists are
 * kept, and cdolPanTag writes cdolPos and cdolLen for checkForCDOL to read.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.usb.IDTechUsbHid;

public class IDT_Device {

    /**
     * Used to cancel the running command and, in icc_exchangeMultiAPDU, to wait for the reply that
     * follows a good ACK.
     */
    private final TaskManager taskManager;

    /**
     * Passed to the task manager's synchronous receive in icc_exchangeMultiAPDU.
     */
    private IDTechUsbHid _usb = null;
    /**
     * When this and encryptedUniPay are both true, icc_exchangeAPDU switches to other command
     * prefixes and tracks READ RECORD and CDOL state.
     */
    private boolean executingUniPayEMV = false;
    private boolean encryptedUniPay = false;
    /**
     * Every public command method returns 29696 while this is false, before any other check.
     */
    private boolean readyForNextCommand = true;
    
    /**
     * Static, so shared by all instances; device_sendDataCommand sets it for its framed path and
     * clears it on each return reached after that.
     */
    public static boolean isCommandRunning = false;

    /**
     * Chooses the branch in each method; it starts as DEVICE_UNIMAG.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * These three static flags are read only by the device check in the APDUResponseStruct form of
     * icc_exchangeAPDU.
     */
    public static boolean _isTTK = false;
    public static boolean _isThales = false;
    public static boolean _isSRED = false;

    /**
     * Checks run in order: ready flag (29696), connection (1), then ICC selection; the command is
     * sent only when an ICC device is selected and the type is none of the five listed, so a
     * UNIPAY_III or VENDI gets 20 without anything being sent.
     */
    public int device_rebootDevice() {
        if(!readyForNextCommand) {
            return 29696;
        }
        if (!device_isConnected()) { return 1; }
        if(isICCDeviceSelected()){
            if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                ResDataStruct respData = new ResDataStruct();
                TaskStartRet r;
                // The reply lands in respData, which returnACK reads to form the return code.
                r = sendCommand_helper("784649", 0, respData);
                return returnACK(r, respData);
            }
        }
        return 20;
    }
    
    /**
     * Uses the same gating as device_rebootDevice, but sends the caller's hex string and leaves
     * the reply in the caller's respData.
     */
    public int device_sendCommandDirectIO( String hexCommand , ResDataStruct respData) {
        if(!readyForNextCommand) {
            return 29696;
        }
        if (!device_isConnected()) { return 1; }
        if(isICCDeviceSelected()){
            if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                // The regex " " removes only space characters, so "AA BB" becomes "AABB"; tabs or
                // line breaks stay in the string.
                hexCommand = hexCommand.replaceAll(" ", "");
                TaskStartRet r;
                r = sendCommand_helper(hexCommand, 0, respData);
                return returnACK(r, respData);
            }
        }
        return 20;
    }
    
    /**
     * Takes one of three paths by device type: a framed send with retries for the six listed
     * types, a raw send with 0x05 for BTMAG, or a plain send whose frame bytes may first be
     * stripped.
     */
    public int device_sendDataCommand(String cmd, boolean calcLRC, String data, ResDataStruct respData) {
        if(!readyForNextCommand) {
            return 29696;
        }
        if (!device_isConnected()) { return 1; }
        // The framed path uses the first two decoded bytes as command and subcommand, so cmd must
        // decode to at least two bytes there.
        byte[] bytesCmd = Common.hexStringToByteArray(cmd);
        TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III	||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            byte[] bytesData = new byte[0];
            // Set before the retry loop; both early returns inside the loop and the normal end
            // clear it again.
            isCommandRunning = true;
            // Null or empty data gives a frame with an empty payload.
            if(data != null && data.length() > 0){
                bytesData = Common.hexStringToByteArray(data);
            }
            // status starts at 9, a non-zero marker, so a reply too short to carry a status byte
            // counts as a failure; tmp keeps reply byte 10 for comparison with the command byte.
            int loopNum = 0;
            int status = 9;
            int tmp = 0;
            do{//Send up to three times until the reply carries an OK status for this command
                // The frame is rebuilt from the same bytes on each attempt.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(bytesCmd[0], bytesCmd[1], bytesData)), 0, respData);
                loopNum++;
                if(r == TaskStartRet.SUCCESS){
                    // A null reply ends the call at once with 21, without a retry.
                    if(respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    } 
                    // A reply of a single zero byte ends the call at once with 3.
                    if(respData.resData.length == 1 && respData.resData[0] == 0) {
                        isCommandRunning = false;
                        return 3;
                    } 
                    status = 9;
                    int len = respData.resData.length;
                    // A reply of 12 or more bytes carries status at byte 11 and a command byte at
                    // byte 10; any non-zero status becomes 9. Example: byte 10 equal to
                    // bytesCmd[0] and byte 11 equal to 0 stops the loop after one attempt, while
                    // an 11-byte reply keeps status 9 and retries, up to three attempts in all.
                    if(len > 11) {
                        status = respData.resData[11];
                        tmp = respData.resData[10];
                        if(status != 0x00) { 
                            status = 9; 
                        }
                    }
                }
            } while(loopNum <= 2 && (status != 0x00 || tmp != bytesCmd[0]));
        } else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
            // Sends cmd unchanged, with 0x05 in place of the 0 every other path passes.
            r = sendCommand_helper(cmd, 0x05, respData);
        } else {
            String command = cmd;
            // With calcLRC false, cmd must be a whole frame that starts with 0x02 and ends with
            // 0x03, else 27136 is returned; only the bytes after the first three and before the
            // last three are kept. Example: a 10-byte frame keeps bytes 3 to 6, four bytes.
            if (!calcLRC) {
                if (bytesCmd[0] != 0x02 || bytesCmd[bytesCmd.length - 1] != 0x03) { 
                    return 27136;
                }
                byte[] bytesCmdNoLRC = new byte[bytesCmd.length - 6];
                System.arraycopy(bytesCmd, 3, bytesCmdNoLRC, 0, bytesCmd.length - 6);
                command = Common.base16Encode(bytesCmdNoLRC);
            }
            r = sendCommand_helper(command, 0, respData);
        }

        // Every path ends here: the returnACK code is stored in statusCode, then convertIDG runs
        // on the reply before the code is returned.
        int returnCode = returnACK(r,respData);
        respData.statusCode = returnCode;
        convertIDG(respData, 0);

        isCommandRunning = false;
        return returnCode;
    }

    public String device_getResponseCodeString( int errorCode ){
        return ErrorCodeInfo.getErrorCodeDescription(errorCode);
    }

    //Variables used for CDOL lookup
    private static boolean wasReadRecord = false;
    /**
     * Read by checkForCDOL and cleared by icc_exchangeAPDU at the start of a READ RECORD run.
     */
    private static byte[] CDOL1 = null;
    private static byte[] CDOL2 = null;
    /**
     * Outputs of cdolPanTag: cdolLen is the PAN value length, cdolPos its offset in the data built
     * from the list; both are -1 when the tag is absent.
     */
    private static int cdolLen = -1;
    private static int cdolPos = -1;

    //Finds the PAN tag (5A) in a DOL and stores its value offset and length in cdolPos/cdolLen (-1 if absent)
    private static void cdolPanTag(byte[] bytes){
        // Walks tag-length pairs with no values; neededTagPos sums the lengths of earlier entries,
        // which gives the offset of each value in the data the list describes. Example: 9F 02 06
        // 5A 08 reads tag 9F02 with length 6, then tag 5A with length 8, so cdolPos is 6 and
        // cdolLen is 8.
        int position = 0;
        int vlen = bytes.length;

        int neededTagPos = 0;

        int currentTagPos = 0;
        byte[] currentTag = new byte[10];
        while(position < vlen){
            // A first tag byte whose low five bits are all set means more tag bytes follow; each
            // later byte with its top bit set continues the tag, up to 10 bytes.
            if( (bytes[position] & 0xff & 0x1f) == 0x1f){
                currentTag[currentTagPos++] = bytes[position++];
                do{
                    if(position >= vlen || currentTagPos >= currentTag.length){
                        break;
                    }
                    currentTag[currentTagPos++] = bytes[position++];
                } while( (bytes[position-1] & 0xff & 0x80) == 0x80);
            }
            else{
                currentTag[currentTagPos++] = bytes[position++];
            }
            // When no length byte is left, parsing stops and both results become -1.
            if(position >= vlen){
                break;
            }
            int tagValueLength;
            // A length byte without its top bit is the length itself (0 to 127). With the top bit
            // set, its low two bits give how many length bytes follow, 1 to 3; a value of 0 falls
            // to the default branch, so 0x80 reads as 128.
            if( (bytes[position] & 0xff & 0x80) != 0x80){
                tagValueLength = bytes[position++];
            }
            else{
                int i = bytes[position] & 0xff & 0x03;
                int extra = (i == 0x01 || i == 0x02 || i == 0x03) ? i : 0;
                // Stops parsing if the extra length bytes would run past the end.
                if(position + extra >= vlen){
                    break;
                }
                switch (i) {
                    case 0x01:
                        // Example: 81 90 gives a length of 144 and moves past both bytes.
                        tagValueLength = (bytes[position + 1] & 0xff);
                        position += 2;
                        break;

                    case 0x02:
                        tagValueLength = ((bytes[position + 1] & 0xff) * 0x100);
                        tagValueLength += (bytes[position + 2] & 0x0f);
                        position += 3;
                        break;

                    case 0x03:
                        // Three length bytes are read most significant first.
                        tagValueLength = ((bytes[position + 1] & 0xff) * 0x10000);
                        tagValueLength += ((bytes[position + 2] & 0xff) * 0x100);
                        tagValueLength += (bytes[position + 3] & 0xff);
                        position += 4;
                        break;

                    default:
                        tagValueLength = (bytes[position] & 0xff);
                        position++;
                        break;
                }

            }

            // Only the first tag byte is compared; 0x5a has low bits 0x1a, so it is always a
            // one-byte tag.
            if( (currentTag[0] & 0xff) == 0x5a){
                cdolLen = tagValueLength;
                cdolPos = neededTagPos;
                return;
            }

            // The offset advances by the value length alone, since a DOL's data holds only the
            // values.
            neededTagPos = neededTagPos + tagValueLength;
            currentTag = new byte[10];
            currentTagPos = 0;
        }

        cdolLen = -1;
        cdolPos = -1;
    }



    /**
     * Tries CDOL1 and then CDOL2; when the APDU bytes at the PAN's place in the command data are
     * all 0xff, it returns "724665" followed by one byte holding cdolPos, and otherwise returns
     * uniPayCmd unchanged.
     */
    private String checkForCDOL(String uniPayCmd, byte[] dataAPDU){
        UMLog.i("EMV_KERNEL", "CHECK FOR CDOL=====================");
        UMLog.i("EMV_KERNEL","CDOL1: " + Common.getHexStringFromBytes(CDOL1));
        UMLog.i("EMV_KERNEL","CDOL2: " + Common.getHexStringFromBytes(CDOL2));
        UMLog.i("EMV_KERNEL","dataAPDU: " + Common.getHexStringFromBytes(dataAPDU));
        if (CDOL1 != null){
            cdolPanTag(CDOL1);
            // 5 skips the APDU header bytes CLA, INS, P1, P2 and Lc; the check is strict, so with
            // cdolPos 6 and cdolLen 8 the APDU needs more than 19 bytes.
            if (cdolPos > -1 && dataAPDU.length > 5 + cdolPos + cdolLen){
                boolean fail = false;
                int x = 0;
                for (x = 0; x < cdolLen; x++){
                    // The OR keeps fail set once any byte of the field is not 0xff.
                    fail = fail | ((dataAPDU[5 + cdolPos + x] & 0xff) != 0xff);
                }
                if (!fail){
                    // Only the low eight bits of cdolPos go into the command.
                    byte[] pos = {(byte)cdolPos};
                    uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
                    return uniPayCmd;
                }
            }
        }
        // Reached only when CDOL1 is null or its check failed; cdolPanTag overwrites cdolPos and
        // cdolLen for the second list.
        if (CDOL2 != null){
            cdolPanTag(CDOL2);
            if (cdolPos > -1 && dataAPDU.length > 5 + cdolPos + cdolLen){
                boolean fail = false;
                int x = 0;
                for (x = 0; x < cdolLen; x++){
                    fail = fail | ((dataAPDU[5 + cdolPos + x] & 0xff) != 0xff);
                }
                if (!fail){
                    byte[] pos = {(byte)cdolPos};
                    uniPayCmd = "724665" + Common.getHexStringFromBytes(pos);
                    return uniPayCmd;
                }
            }
        }
        return uniPayCmd;
    }

    /**
     * Set true by icc_exchangeAPDU when a reply carries status 62 83; no method here sets it back
     * to false.
     */
    static boolean foundBlocked = false;

    public void cancelCurrentCommand(){
        taskManager.cancelCurrentCommand();
    }
    
    /**
     * Chooses a command prefix, sends the prefix plus APDU hex only for the six device types
     * listed below, and then unpacks the reply by the mode byte at offset 4 into SW1, SW2, KSN and
     * response fields.
     */
    public int icc_exchangeAPDU(byte[] dataAPDU, APDUResponseStruct response) {
        if(!readyForNextCommand) {
            return 29696;
        }
        if (!device_isConnected()) { return 1; }
        // Since && binds tighter than ||, the call goes on when an ICC device other than AUGUSTA
        // is selected, or when none of the three static flags is set.
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || !_isTTK && !_isSRED && !_isThales)){
            return 20;
        }
        
        ResDataStruct respData = new ResDataStruct();
        TaskStartRet r = null;
        // Default prefix; BTPAY types use another, and encrypted EMV mode overrides both.
        String uniPayCmd = "724641";
        
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
           connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){
            uniPayCmd = "724661";
        }
        boolean isREAD_RECORD = false;
        // In encrypted EMV mode a 5-byte APDU with CLA 00 and INS B2 (READ RECORD) gets its own
        // prefix, and the first one of a run clears both CDOL lists; any other 5-byte CLA 00 APDU
        // ends the run. A CLA 80 INS AE APDU (GENERATE AC) goes through checkForCDOL.
        if(executingUniPayEMV && encryptedUniPay){
            uniPayCmd = "72466400";
            if (dataAPDU.length == 5){
                if (dataAPDU[0] == 0x00){
                    if (dataAPDU[1] == (byte)0xb2){
                        uniPayCmd = "72466401";
                        if (!wasReadRecord){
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
            else if (dataAPDU.length > 1 && dataAPDU[0] == (byte)0x80){
                if (dataAPDU[1] == (byte)0xae){
                    uniPayCmd = checkForCDOL(uniPayCmd, dataAPDU);
                }
            }
        }

        // For device types outside this list nothing is sent and r stays null when passed to
        // returnACK.
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB){

            UMLog.i("EMV_KERNEL",
                    "C-APDU ICC Original Command: " + uniPayCmd + Common.getHexStringFromBytes(dataAPDU));
            r = sendCommand_helper( uniPayCmd + Common.getHexStringFromBytes(dataAPDU), 0, respData);
            //Below is not needed, just logging:
            String apdu = null;
            if(r == TaskStartRet.SUCCESS) {
                apdu = Common.getHexStringFromBytes(respData.resData);
            }
            UMLog.i("EMV_KERNEL",
                    "R-APDU ICC Original Response: " + apdu);
        }

        // Status words sit at len-5 and len-4, so the reply ends with three bytes after them;
        // replies under 8 bytes give 21.
        int ec = returnACK(r, respData);
        if (ec == 0) {
            if (respData.resData == null || respData.resData.length < 8) {
                return 21;
            }
            if (respData.resData.length > 2) {
                response.SW1 = respData.resData[respData.resData.length - 5];
                response.SW2 = respData.resData[respData.resData.length - 4];
                // Records the blocked state in the static foundBlocked flag for later calls.
                if (response.SW1 == 0x62 && response.SW2 == (byte)0x83){
                    //application blocked
                    UMLog.i("EMV_KERNEL", "BLOCKED APPLICATION FOUND");
                    foundBlocked = true;
                }
            }
            byte[] buff = respData.resData;
            int len = respData.resData.length;

            // Modes 0 and 2 copy bytes 5 through len-4, which include the two status bytes, then
            // zero SW1 and SW2. Example: a 12-byte reply yields bytes 5 to 8, with the status
            // words at 7 and 8.
            if (buff[4] == 0x00 || buff[4] == 0x02) {
                response.response = new byte[len - 4 - 2 - 2];
                for (int i = 5; i < len - 3; i++) {
                    response.response[i - 5] = buff[i];
                }
                // For an encrypted READ RECORD, the copied bytes are replaced by the result of
                // parseR_APDU.
                if(executingUniPayEMV && encryptedUniPay && isREAD_RECORD) {
                    byte[] theResponse = parseR_APDU(response.response);
                    response.response = new byte[theResponse.length];
                    for(int x = 0; x < theResponse.length; x++){
                        response.response[x] = theResponse[x];
                    }
                }
                response.ksn = new byte[0];
                response.hasKSN = false;
                response.hasEncryption = false;
                response.SW1 = 0x00;
                response.SW2 = 0x00;
            }

            // Mode 1 is encrypted data; byte 5 equal to 0x0A means a 10-byte KSN at bytes 6 to 15.
            // Example: a 30-byte reply gives KSN 6-15, response 16-24, status at 25 and 26, and
            // three trailing bytes left out.
            if (buff[4] == 0x01) {
                if (len < 11) {
                    return 21;
                }
                response.hasKSN = false;
                response.hasEncryption = true;

                if (buff[5] == 0x0A) {
                    if (len < 21) {
                        return 21;
                    }
                    //KSN length takes 10 bytes
                    response.hasKSN = true;
                    response.ksn = new byte[10];
                    for (int i = 6; i < 6 + 10; i++) {
                        response.ksn[i - 6] = buff[i];
                    }
                    response.response = new byte[len - 16 - 3 - 2];
                    for (int i = 0; i < len - 16 - 3 - 2; i++) {
                        response.response[i] = buff[i + 16];
                    }

                    response.SW1 = buff[len - 5];
                    response.SW2 = buff[len - 4];

                    return ec;
                }

                // Without a KSN, the response starts at byte 6 and is len-11 bytes long; a 15-byte
                // reply gives bytes 6 to 9 with status at 10 and 11.
                response.ksn = new byte[0];//no KSN length takes 0 byte

                response.response = new byte[len - 6 - 3 - 2];
                for (int i = 0; i < len - 6 - 3 - 2; i++) {
                    response.response[i] = buff[i + 6];
                }
                response.SW1 = buff[len - 5];
                response.SW2 = buff[len - 4];

                return ec;
            }
        }
        // A mode byte other than 0, 1 or 2 leaves the response fields as they were and still
        // returns ec.
        return ec;				
    }
    
    /**
     * Checks ICC selection before the connection, unlike the other overload, powers the ICC on,
     * sends the APDU as framed command 0x2C 0x13 up to three times, powers it off, and stores the
     * code in statusCode.
     */
    public int icc_exchangeAPDU(byte[] dataAPDU, ResDataStruct response) {
        if(!readyForNextCommand) {
            return 29696;
        }
        if(!isICCDeviceSelected()){ return 20; }
        if (!device_isConnected()) { return 1; }
        int dataLen = dataAPDU.length;
        if (dataLen < 1) { return 27392; }
        byte[] data = new byte[dataLen + 1];
        // A leading 0x20 byte goes ahead of the APDU in the payload, so a 5-byte APDU becomes a
        // 6-byte payload.
        data[0] = 0x20;
        System.arraycopy(dataAPDU, 0, data, 1, dataLen);
        int status = 9;
        int tmp = 0;
        // Any non-zero power-on result is reported as 35600 before anything is sent.
        int ec = icc_powerOnICCforAPDU();
        if(ec != 0) {
            return 35600;
        }
        TaskStartRet r;
        int loopNum = 0;
        do{//Send up to three times until the reply carries an OK status for command 0x2C
            // Retries follow the same rules as the framed loop in device_sendDataCommand, here
            // with byte 10 compared to 0x2C.
            r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C, (byte)0x13, data)), 0, response);
            loopNum++;
            if(r == TaskStartRet.SUCCESS){
                if(response.resData == null) { 
                    return 21; 
                }
                else if(response.resData.length == 1 && response.resData[0] == 0) { 
                    return 3; 
                }
                status = 9;
                int len = response.resData.length;
                if(len > 11) {
                    status = response.resData[11];
                    tmp = response.resData[10];
                    if(status != 0x00) { 
                        status = 9; 
                    }
                }
            }
        } while(loopNum <= 2 && (status != 0x00 || tmp != 0x2C));
        
        // Runs after the loop ends, whether or not the last attempt succeeded.
        icc_powerOffICCforAPDU();
        int	returnCode = returnACK(r,response);
        response.statusCode = returnCode;
        convertIDG(response, 0);
        return returnCode;
    }
    
    /**
     * Rejects the same five device types as the reboot call and requires a 10-byte KSN, else 4;
     * UNIPAY and UNIPAY_USB send the APDU alone, other types send 0A, the KSN and then the APDU.
     */
    public int icc_exchangeEncryptedAPDU(byte[] dataAPDU, byte[] ksn, APDUResponseStruct response) {
        if(!readyForNextCommand) {
            return 29696;
        }
        if (!device_isConnected()) { return 1; }
        if(!isICCDeviceSelected() ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
            return 20;
        }

        if (ksn.length != 10){ return 4; }
        
        TaskStartRet r = null;
        ResDataStruct respData = new ResDataStruct();
        int ec = 0;
        int i = 0;
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB){
            r = sendCommand_helper( "724663" + Common.getHexStringFromBytes(dataAPDU), 0, respData);
            ec = returnACK(r,respData);
            if(ec == 0) {
                // For UNIPAY types the response is bytes 4 through len-4; a 10-byte reply gives
                // bytes 4 to 6, and SW1, SW2 and KSN fields are not set.
                if (respData.resData == null || respData.resData.length < 7) {
                    return 21;
                }
                byte[] buff = respData.resData;
                int len = respData.resData.length;

                response.response = new byte[len - 4 - 3];
                for (i = 0; i < len - 4 - 3; i++) {
                    response.response[i] = buff[i + 4];
                }
                return ec;
            }
            return ec;
        }
        else{
            // 0A matches the 10-byte KSN length checked above.
            r = sendCommand_helper("7246630A" + Common.getHexStringFromBytes(ksn) +
                Common.getHexStringFromBytes(dataAPDU), 0, respData);
        }
        ec = returnACK(r,respData);
        if(ec == 0) {
            if (respData.resData == null || respData.resData.length < 7) {
                return 21;
            }
            byte[] buff = respData.resData;
            int len = respData.resData.length;
            response.hasKSN = false;
            response.hasEncryption = false;

            // In mode 0 only SW1 and SW2 come from bytes 5 and 6; the response array is left as
            // the caller passed it.
            if( buff[4] == 0x00 ){
                response.ksn = new byte[0];

                response.SW1 = buff[5];
                response.SW2 = buff[6];
            }

            // Mode 1 unpacks exactly as in icc_exchangeAPDU: optional 10-byte KSN, then the
            // response, then the status words at len-5 and len-4.
            if( buff[4] == 0x01){
                if (len < 11) {
                    return 21;
                }
                response.hasKSN = false;
                response.hasEncryption = true;

                if( buff[5] == 0x0A ){
                    if (len < 21) {
                        return 21;
                    }
                    //KSN length takes 10 bytes
                    response.hasKSN = true;
                    response.ksn = new byte[10];
                    for( i = 6; i < 6+10; i++){
                        response.ksn[i-6] = buff[i];
                    }
                    response.response = new byte[len-16-3-2];
                    for( i = 0; i < len-16-3-2; i++){
                        response.response[i] = buff[i+16];
                    }

                    response.SW1 = buff[len-5];
                    response.SW2 = buff[len-4];

                    return ec;
                }

                response.ksn = new byte[0];//no KSN, length takes 0 byte

                response.response = new byte[len-6-3-2];
                for( i = 0; i < len-6-3-2; i++){
                    response.response[i] = buff[i+6];
                }
                response.SW1 = buff[len-5];
                response.SW2 = buff[len-4];

                return ec;
            }
        }
        return ec;						
    }
  
    /**
     * Sends the whole APDU batch in one command, then, after a good ACK, waits through the task
     * manager for the reply that carries the results.
     */
    public int icc_exchangeMultiAPDU(byte[] dataAPDU, ResDataStruct respData){

        if(!readyForNextCommand) {
            return 29696;
        }
        if (!device_isConnected()) { return 1; }
        if(!isICCDeviceSelected() ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))
        {
            return 20;
        }

        // Null and empty batches both give 21775.
        if (dataAPDU == null){ return 21775; }
        if(dataAPDU.length == 0){return 21775; }

        TaskStartRet r = null;
        int ec;
        long starttime= System.currentTimeMillis();

        // The start time goes into the shared Common.beginTimeEachCmd before sending.
        Common.beginTimeEachCmd = starttime;
        boolean isReadRecord = false;
        // Byte 3 equal to 0xB2 marks the batch as READ RECORD for the receive step.
        if (dataAPDU.length > 3 && dataAPDU[3] == (byte)0xb2){
            isReadRecord = true;
        }
        UMLog.i("EMV_KERNEL", "Multi APDU Command = 7246a1" + Common.getHexStringFromBytes(dataAPDU));
        // Sent with 25 as the second argument, where the other ICC calls pass 0.
        r = sendCommand_helper("7246a1" + Common.getHexStringFromBytes(dataAPDU), 25, respData);

        ec = returnACK(r,respData);
        if (ec == 0){
            UMLog.i("EMV_KERNEL", "Good Multi APDU - wait for response");
            // A failed receive is reported; NOT_SUPPORTED means this reader has no separate
            // receive step, so the ACK result stands.
            r = taskManager.task_start_receive_synchro(respData, true, this, isReadRecord, _usb);
            if (r != TaskStartRet.SUCCESS && r != TaskStartRet.NOT_SUPPORTED) {
                ec = returnACK(r, respData);
                respData.resData = null;
            }
            UMLog.i("EMV_KERNEL", "Good Multi APDU - continue");
        }
        else{
            UMLog.i("EMV_KERNEL", "BAD Multi APDU - exit");
            // On a bad ACK, resData is cleared so callers never see a partial reply.
            respData.resData = null;
        }
        return ec;
    }

}
