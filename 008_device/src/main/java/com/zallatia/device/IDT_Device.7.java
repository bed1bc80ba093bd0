/*
 * Sends configuration and clock commands to a connected card reader and reports each outcome as an
 * integer code. Most public methods follow the same path: validate the response holder or the busy
 * flags, check device_isConnected and the static connectedDevice type, pick a hex command string
 * for that type, pass it to sendCommand_helper, and turn the returned TaskStartRet into a code
 * with returnACK. Methods that take a ResDataStruct also store that code in its statusCode. The
 * date/time methods build their own ResDataStruct and only return the code. The static fields
 * connectedDevice, isCommandRunning and readyForCardSwipe are shared by every instance, and the
 * date/time methods raise isCommandRunning while they talk to the reader.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {
    /**
     * Upper bound on how many times each RTC method sends its command. At 1, each method sends
     * once and never sleeps; at 3, a reply that keeps failing the check is sent twice more, with
     * 100 ms pauses between attempts.
     */
    public static int maxLoopNum = 1;
    /**
     * Checked together with readyForCardSwipe by the date/time methods; if either is false they
     * return 29696 before touching the reader.
     */
    private boolean readyForNextCommand = true;
    /**
     * Set true for the length of the date/time exchanges below and set false again before
     * returnACK is called.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Decides which command string, which second sendCommand_helper argument and which response
     * layout each method uses. It starts as DEVICE_UNIMAG, so unless it is reassigned the UniMag
     * paths are taken.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Reads the audio jack setting block and leaves only its payload in respData.resData.
     * Connection is checked before the device type here, unlike the enable methods, so a
     * disconnected reader of a listed type returns 1 rather than 20.
     */
    public int device_ReviewAudioJackSetting(ResDataStruct respData) {
        if (respData==null) {
            return 27392;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        byte[] buff;
        int ec;
        TaskManager.TaskStartRet r;
        // UniMag and UniJack get the first command, the long list of types below is answered with
        // 20 without sending anything, and every other type gets the second command.
        if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
        {
            r = sendCommand_helper("02521F034C",0, respData);
        }
        else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
        {
            respData.statusCode = 20;
            return 20;
        }
        else
        {
            r = sendCommand_helper("7d5200",0, respData);
        }
        // resData is rewritten only when returnACK gives 0; otherwise the raw reply is left in
        // place.
        ec=returnACK(r, respData);
        if(ec==0 ){
            buff=respData.resData;
            int len=respData.resData.length;
            // strip the framing bytes around the setting data
            if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG ||
                    connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK ||
                    connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
            {
                // Drops two bytes at each end, so a 10-byte reply becomes the 6 bytes at indexes 2
                // to 7. The reply must be at least 4 bytes long for this size to be valid.
                respData.resData = new byte[len-4];
                System.arraycopy(buff, 2, respData.resData, 0, len-4);
            }
            else
            {
                // Drops four leading and three trailing bytes, so a 10-byte reply leaves the 3
                // bytes at indexes 4 to 6. This path needs at least 7 bytes.
                respData.resData = new byte[len-7];
                System.arraycopy(buff, 4, respData.resData, 0, len-7);
            }
        }
        // The returnACK code is written to statusCode and returned whether or not the exchange
        // succeeded.
        respData.statusCode=ec;
        return ec;
    }

    /**
     * Sends the fixed TDES command to UniMag, UniJack, BTMag and both SecureMag types; any other
     * type gets 20 before the connection is checked.
     */
    public int device_enableTDES(ResDataStruct respData) {
        if (respData==null) {
            return 27392;
        }
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet r;
        // The same bytes go to every supported type. Only the second sendCommand_helper argument
        // changes: 0 for the UniMag family and 1 for SecureMag.
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            r = sendCommand_helper("02534C0131032E",0, respData);
        }
        else
        {
            r = sendCommand_helper("02534C0131032E",1, respData);
        }
        int ec=returnACK(r,respData);
        respData.statusCode=ec;
        return ec;
    }

    /**
     * Follows device_enableTDES with a different command string, and SecureMag types pass 2 as the
     * second argument instead of 1.
     */
    public int device_enableAES(ResDataStruct respData) {
        if (respData==null) {
            return 27392;
        }
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet r;
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            r = sendCommand_helper("02534C0132032D",0, respData);
        }
        else
        {
            r = sendCommand_helper("02534C0132032D",2, respData);
        }
        int ec=returnACK(r,respData);
        respData.statusCode=ec;
        return ec;
    }

    /**
     * Switches the reader to keyboard mode.
     * Supported in ID_SECURE_MAG only
     *
     */
    public int device_switchToKeyboardMode(ResDataStruct respData) {
        if (respData==null) {
            return 27392;
        }
        // Only DEVICE_SECUREMAG passes this check; DEVICE_SECUREMAG_KB is served by
        // device_switchToHidMode instead.
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
        {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        // Passes 17 as the second argument, while device_switchToHidMode passes 16 with its own
        // string.
        TaskManager.TaskStartRet r = sendCommand_helper("02532301380348",17, respData);
        int ec = returnACK(r,respData);
        respData.statusCode = ec;
        return ec;
    }
    /**
     * Switches the reader to HID mode.
     * Supported in ID_SECURE_MAG_KB only
     *
     */
    public int device_switchToHidMode(ResDataStruct respData) {
        if (respData==null) {
            return 27392;
        }
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet r = sendCommand_helper("02532301300340",16, respData);
        int ec = returnACK(r,respData);
        respData.statusCode = ec;
        return ec;
    }
    /**
     * Calibrates the reader with the current year and week of year.
     *  Supported only in UniJack
     *
     */
    public int device_calibrateReader(ResDataStruct respData) {
        if (respData==null) {
            return 27392;
        }
        // No device_isConnected check is made here, so for a disconnected UniJack the outcome
        // depends on sendCommand_helper and returnACK.
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
        {
            respData.statusCode = 20;
            return 20;
        }

        // Keeps the two-digit year. For example, a year ending in 24 gives 24, which is written
        // below as 18 because the byte is formatted in hex, not decimal.
        byte year = (byte) (Calendar.getInstance().get(Calendar.YEAR) % 100) ;
        // Calendar week numbers run up to 53, so the value fits in a byte; week 9 formats as 09
        // and week 52 as 34.
        byte week = (byte) Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) ;
        // Masking with 0xFF keeps the value non-negative before %02x, and Locale.US keeps the
        // digits and the upper-casing independent of the device locale.
        String year_st = String.format(Locale.US,"%02x",0xFF&year).toUpperCase(Locale.US);
        String week_st = String.format(Locale.US,"%02x",0xFF&week).toUpperCase(Locale.US);

        // Fixed literal pieces surround the two hex bytes; with the examples above the string is
        // 02537F02180903.
        String lastBuff = "02" + "53" + "7F" + "02" + year_st +week_st+"03";
        TaskManager.TaskStartRet r=sendCommand_helper(lastBuff,0, respData);;

        int ec=returnACK(r, respData);

        respData.statusCode=ec;
        return ec;
    }

    /**
     * Enable or disable error notification
     * @param respData the reader response data, setted when the command is sent
     * @param enable the flag for enable or disable error notification
     * @return the return code, 0 means succeed, other means failed
     */
    public int device_enableErrorNotification(ResDataStruct respData,boolean enable) {
        if (respData==null) {
            return 27392;
        }
        // The supported types and the split of the second argument follow device_enableTDES; the
        // flag only selects which of two command strings is sent.
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet r;
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            if (enable)
                r = sendCommand_helper("0253190134037E",0, respData);
            else
                r = sendCommand_helper("0253190130037A",0, respData);
        }
        else
        {
            // SecureMag types pass 9 when enabling and 10 when disabling, while the UniMag family
            // passes 0 for both.
            if (enable)
                r = sendCommand_helper("0253190134037E",9, respData);
            else
                r = sendCommand_helper("0253190130037A",10, respData);
        }
        int ec = returnACK(r,respData);
        respData.statusCode = ec;
        return ec;
    }
    /**
     * Enable or disable expiration date check before processing card swipe
     * @param respData the reader response data, setted when the command is sent
     * @param enable the flag for enable or disable expiration date check
     * @return the return code, 0 means succeed, other means failed
     */
    public int device_enableExpDate(ResDataStruct respData,boolean enable) {
        if (respData==null) {
            return 27392;
        }
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet r;
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            if (enable)
                r = sendCommand_helper("02535001310332",0, respData);
            else
                r = sendCommand_helper("02535001300333",0, respData);
        }
        else
        {
            // SecureMag types pass 11 to enable and 12 to disable; the other supported types pass
            // 0 either way.
            if (enable)
                r = sendCommand_helper("02535001310332",11, respData);
            else
                r = sendCommand_helper("02535001300333",12, respData);
        }
        int ec = returnACK(r,respData);
        respData.statusCode = ec;
        return ec;
    }

    /**
     * Enable or disable Enhanced encryption mode
     * @param respData the reader response data, setted when the command is sent
     * @param enable the flag for enable or disable the enhanced encryption mode
     * @return the return code, 0 means succeed, other means failed
     *   SecureMag method.
     */
    public int device_setEnhancedMode(ResDataStruct respData,boolean enable) {
        if (respData==null) {
            return 27392;
        }
        // Only the two SecureMag types qualify, and each direction has its own second argument, 19
        // or 20.
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet r;

        if (enable)
            r = sendCommand_helper("025385013103E7",19, respData);
        else
            r = sendCommand_helper("025385013003E6",20, respData);

        int ec = returnACK(r,respData);
        respData.statusCode = ec;
        return ec;
    }

    /**
     * Enable or disable force encryption mode
     *
     * @param respData the reader response data, setted when the command is sent
     * @param enable the flag for enable or disable force encryption mode
     * @return the return code, 0 means succeed, other means failed
     */
    public int device_enableForceEncryption(ResDataStruct respData,boolean enable) {
        if (respData==null) {
            return 27392;
        }
        // Limited to UniMag, UniJack and BTMag, which all pass 0 to sendCommand_helper regardless
        // of the flag.
        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK &&
                connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
        {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return 1;
        }

        TaskManager.TaskStartRet r;

        if (enable)
            r = sendCommand_helper("025384013303E4",0, respData);
        else
            r = sendCommand_helper("025384013003E7",0, respData);

        int ec = returnACK(r,respData);
        respData.statusCode = ec;
        return ec;
    }

    /**
     * Sets the date time of the Augusta device.<br>
     * @param mac the 30 MAC bytes appended to the command
     * Supported only in Augusta
     *
     * @return the return code, 0 means succeed, other means failed
    */
    @SuppressLint("SimpleDateFormat")
    public int device_setDateTime(byte[] mac) {
        // Unlike the ResDataStruct methods, this method checks the busy flags first, so a busy
        // reader returns 29696 even when it is disconnected or of another type.
        if (!readyForNextCommand || !readyForCardSwipe)
            return 29696;
        if (!device_isConnected()) {
            return 1;
        }

        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            return 20;
        }
        // A null mac passes this check; a non-null array must hold exactly 30 bytes, otherwise
        // 27392 is returned.
        if(mac!=null &&  mac.length!=30 ) {
            return 27392;
        }
        // Raised before waitForNotification, so the flag stays up while this method waits and
        // sends; it is lowered again before returnACK.
        isCommandRunning=true;

        //wait for previous notification command
        waitForNotification();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
        java.util.Date date= new Date();
        // The 14-character stamp loses its two century digits, leaving 12 digits: two-digit year,
        // month, day, hour, minute and second.
        String sDateTime = dateFormat.format(date).substring(2,14);

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            String buff = "7853" + "01" + "50" + "08" + "06" + sDateTime + "00";
            r = sendCommand_helper(buff, 0, respData);
        }else{
            // The MAC bytes are appended as hex after the stamp; 30 bytes add 60 hex characters.
            String buff = "7853" + "01" + "50" + "26" + "06" + sDateTime + Common.bytesToHex(mac);
            r = sendCommand_helper(buff, 0, respData);
        }
        isCommandRunning=false;
        int ec = returnACK(r,respData);
        return ec;
    }

    /**
     * Sets the date time to RTC of VP3300.<br>
     * @param dateTime the date (YYMMDD) and time (HHMMSS)
     *
     * @return the return code, 0 means succeed, other means failed
     */
    public int device_setRTCDateTime(byte[] dateTime) {
        // Checks run in this order: busy flags, connection, device type, then the argument.
        // dateTime needs at least 6 bytes.
        if (!readyForNextCommand || !readyForCardSwipe)
            return 29696;
        if (!device_isConnected()) {
            return 1;
        }

        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                &&connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
        {
            return 20;
        }
        if( dateTime==null || dateTime.length<6 ) {
            return 27392;
        }

        isCommandRunning=true;
        // The TLV built next places dateTime[0..2] under tag 9A and dateTime[3..5] under 9F21,
        // each with length 3, giving 11 bytes in all.
        ResDataStruct respData = new ResDataStruct();

        // TLV data: tag 9A (date) and tag 9F21 (time)
        byte[] data = new byte[]{(byte)0x9A, (byte)0x03, dateTime[0], dateTime[1], dateTime[2], (byte)0x9F, (byte)0x21, (byte)0x03, dateTime[3], dateTime[4], dateTime[5]};

        String buff = "";
        int loopNum=0;
        int cmd=0x00;
        // cmd starts at 0x00 and rt is nonzero, so the retry test counts as failed until a long
        // enough reply sets them.
        int rt=0x09;// default
        TaskManager.TaskStartRet r;
        // VP2000 and NEO2 types send the dateTime array itself through command 0x25/0x05; every
        // other supported type sends the TLV data through 0x04/0x00.
        if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
            do {
                // The whole dateTime array is passed here, so bytes beyond the sixth are sent as
                // well.
                buff = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x25,(byte)0x05,dateTime));
                r = sendCommand_helper(buff,0, respData);
                loopNum++;
                int len = respData.resData == null?0:respData.resData.length;
                // Byte 10 is compared with the command code and byte 11 with 0x00. A reply of 11
                // bytes or fewer leaves cmd and rt at their previous values.
                if(len > 11) {
                    cmd = (int)respData.resData[10];
                    rt = (int)respData.resData[11];
                }
                // Sleeps 100 ms only when another attempt will follow, so the last failing attempt
                // returns at once; with maxLoopNum at 1 this never sleeps.
                if (loopNum<maxLoopNum && (cmd != 0x25 || rt != 0x00)) {
                    try{
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e){
                    }
                }
            }while(loopNum < maxLoopNum && (cmd != 0x25 || rt != 0x00));
        } else {
            do {
                buff = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04,(byte)0x00,data));
                r = sendCommand_helper(buff,0, respData);
                loopNum++;
                int len = respData.resData == null?0:respData.resData.length;
                if(len > 11) {
                    cmd = (int)respData.resData[10];
                    rt = (int)respData.resData[11];
                }
                if (loopNum<maxLoopNum && (cmd != 0x04 || rt != 0x00)) {
                    try{
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e){
                    }
                }
            }while(loopNum < maxLoopNum && (cmd != 0x04 || rt != 0x00));
        }
        // Only the last attempt's TaskStartRet and reply reach returnACK.
        isCommandRunning=false;
        int ec = returnACK(r,respData);
        return ec;
    }

    /**
     * Gets the date time from RTC of VP3300.<br>
     * @param dateTime the date (YYMMDD) and time (HHMMSS)
     *
     * @return the return code, 0 means succeed, other means failed
     */
    public int device_getRTCDateTime(byte[] dateTime) {
        // dateTime is filled in place: indexes 0 to 2 receive the date and 3 to 5 the time, so it
        // needs at least 6 bytes.
        String TAG_RTC = "9F21";
        if (!readyForNextCommand || !readyForCardSwipe)
            return 29696;
        if (!device_isConnected()) {
            return 1;
        }

        if(connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                &&connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice!=ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
        {
            return 20;
        }
        if( dateTime==null || dateTime.length<6 ) {
            return 27392;
        }

        isCommandRunning=true;
        ResDataStruct respData = new ResDataStruct();

        // Both read commands are sent with an empty payload.
        byte[] data = new byte[0];
        String buff = "";
        TaskManager.TaskStartRet r;
        int loopNum=0;
        int cmd=0x00;
        int rt=0x09;// default
        int ec=0x09;// default
        if (connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
            do {
                buff = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x25,(byte)0x06,data));
                r = sendCommand_helper(buff,0, respData);
                loopNum++;
                int len = respData.resData == null?0:respData.resData.length;
                if(len > 11) {
                    cmd = (int)respData.resData[10];
                    rt = (int)respData.resData[11];
                }
                if (loopNum<maxLoopNum && (cmd != 0x25 || rt != 0x00)) {
                    try{
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e){
                    }
                }
            }while(loopNum < maxLoopNum && (cmd != 0x25 || rt != 0x00));
            isCommandRunning = false;
            ec = returnACK(r,respData);

            // This path takes the six bytes at indexes 14 to 19 directly, so the reply must be at
            // least 20 bytes. Otherwise the code is returned and dateTime is left as it was.
            if(ec==0 && respData.resData!=null && respData.resData.length > 19) {
                System.arraycopy(respData.resData, 14, dateTime, 0, 6);
            } else {
                return ec;
            }
        } else {

            do {
                buff = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03,(byte)0x02,data));
                r = sendCommand_helper(buff,0, respData);
                loopNum++;
                int len = respData.resData == null?0:respData.resData.length;
                if(len > 11) {
                    cmd = (int)respData.resData[10];
                    rt = (int)respData.resData[11];
                }
                if (loopNum < maxLoopNum && (cmd != 0x03 || rt != 0x00)) {
                    try{
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e){
                    }
                }
            }while(loopNum < maxLoopNum && (cmd != 0x03 || rt != 0x00));
            isCommandRunning = false;
            ec = returnACK(r, respData);
            if (ec == 0 && respData.resData != null && respData.resData.length > 13) {

                // Two-byte big-endian length of the TLV block that starts at index 14; for
                // example, bytes 0x00 0x0E give 14.
                int tagDataLen = (int) (respData.resData[12] & 0xFF) * 256 + (int) (respData.resData[13] & 0xFF);
                // Returns 10 when the declared length runs past the reply. For example, a 24-byte
                // reply has 10 bytes after index 13, so a declared 14 fails.
                if (tagDataLen > respData.resData.length - 14) {
                    return 10;
                }
                byte[] tagData = new byte [tagDataLen];
                System.arraycopy(respData.resData, 14, tagData, 0, tagDataLen);
                Map<String, Map<String, byte[]>> TLVDict;
                Map<String, byte[]> Tags;
                TLVDict = Common.processTLV(tagData);
                Tags = TLVDict.get("tags");
                byte[] date = Tags.get("9A");
                byte[] time = Tags.get(TAG_RTC );
                // Each tag must hold at least 3 bytes. Only the first 3 of each are copied, the
                // date into indexes 0 to 2 and the time into 3 to 5.
                if( date==null || date.length<3 || time==null || time.length<3 ) {
                    return 10;
                }
                else {
                    System.arraycopy(date, 0, dateTime, 0, 3);
                    System.arraycopy(time, 0, dateTime, 3, 3);
                }
            }
        }
        // Returns 0 after a successful copy, or the returnACK code when the exchange on the TLV
        // path failed.
        return ec;
    }
}
