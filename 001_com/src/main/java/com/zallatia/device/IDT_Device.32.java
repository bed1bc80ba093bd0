package com.zallatia.device;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Entry point for card transactions. Several status flags below are static, so every instance
 * shares them, and a busy flag set by one instance blocks calls on all the others.
 */
public class IDT_Device {
    private final CommManagerAudio audioCommManager;
    private IDTechBluetooth bluetooth = null;
    private OnReceiverListenerPINRequest pinRequestListener;
    private OnReceiverListenerLCD lcdListener;

    private byte commType = 4;

    private BluetoothMessageHandler bluetoothMsgHandler = null;

    private boolean emvMode = false;
    // used for emv commands to abort current transaction
    public static boolean emvCancelTransaction = false;
    private Map<String, String> emvTags;

    // used for checking if current command is completed
    public static boolean readyForNextCommand = true;

    // used for checking if autopoll is turned on
    public static boolean isAutoPollOn = false;

    //will pass any unknown command/data between device and host
    public static boolean isPassthroughModeOn = false;

    public static boolean isCommandRunning = false;

    // emv timeout
    private int timeoutSeconds = 30;

    // used for checking if we can use checkcard
    public static boolean readyForCardSwipe = true;
    private boolean emvRetryEnabled = false;
    private byte emvStage = 0;
    private boolean neo2Transaction = false;
    /**
     * Static, so the fast EMV choice from the last ctls_startTransaction call applies to all
     * instances until a later call overwrites it.
     */
    private static boolean fastEmvEnabled = false;


    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    private int errorCode = 0;

    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper, so this
     * object must be created on a thread that has one. autoPollRunnable is posted to that thread.
     */
    private Handler handler = new Handler();

    private Runnable autoPollRunnable = new Runnable() {
        @Override
        public void run() {
            autoPollCheck();
        }
    };

    private boolean isAlternateMode = false;

    /**
     * Start an EMV transaction from card swipe
     * @param amount Amount (9F02: Total amount, authorized).
     * @param amountOther Cashback amount (9F03: Total other amount).
     * @param transactionType TRANSACTION_TYPE value (9C: Transaction type).
     * @param timeout Timeout in seconds.
     * @param emvData Tag/Length/Value (TLV) data for amount. Set to null to pass amount values with amount and amountOther parameters in this method. Set to TLV byte array to pass amount value with TLV.
     * @param retension Set to true for a fast EMV transaction.
     * @return 0 if success
     */
    public int msr_startTransaction(double amount, double amountOther, int transactionType, int timeout, byte[] emvData, boolean retension){
        // Stage 2 is read exactly once by ctls_startTransaction, which then resets it to 0. It
        // selects the stage-2 commType branch there.
        emvStage = 2;
        return ctls_startTransaction(amount, amountOther, transactionType, timeout, emvData, retension);
    }

    public int msr_startTransaction(double amount, double amountOther, int transactionType, int timeout, byte[] emvData){
        return msr_startTransaction(amount, amountOther, transactionType, timeout, emvData, false);
    }

    @SuppressLint("SimpleDateFormat")
    public int ctls_startTransaction(double amount, double amountOther, int transactionType, int timeout, byte[] emvData){
        return ctls_startTransaction(amount, amountOther, transactionType, timeout, emvData, false);
    }
    @SuppressLint("SimpleDateFormat")
    public int ctls_startTransaction(double amount, double amountOther, int transactionType, int timeout, byte[] emvData, boolean retension)
    {
        // Consume the stage before any early return, so the next call starts from stage 0 even if
        // this one is rejected.
        byte firststage = emvStage;
        emvStage = 0;
        int rt = 29696;
        // Reject before touching any state, so a refused call leaves the running transaction's
        // flags as they are.
        if(readyForNextCommand == false || readyForCardSwipe == false) {
            return rt;
        }

        if (!device_isConnected()) {
            rt = 1;
            return rt;
        }
        if (isAutoPollOn || isPassthroughModeOn) {
            rt = 27137;
            return rt;
        }

        // One retry only. The ping result does not stop the transaction.
        if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            int pingTest = device_pingDevice();
            if (pingTest != 0) {
                pingTest = device_pingDevice();
            }
        }

        // check amount and length
        if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
            // VP8800 readers accept up to 255*48 = 12240 seconds. All other readers accept 0..255.
            if (timeout < 0 || timeout > 255*48) {
                return 27392;

            }
        }else
        {
            if (timeout < 0 || timeout > 255) {
                return 27392;

            }
        }

        if (transactionType < 0 || transactionType > 255) {
            return 27392;
        }
        if (amount > 9999999999.99 || amount < 0)
            return 27392;
        if (amountOther > 9999999999.99 || amountOther < 0)
            return 27392;

        // From here on the shared flags mark a transaction as in progress. readyForCardSwipe is
        // set back to true further down only when errorCode is nonzero.
        errorCode = 0;
        isCommandRunning = true;
        emvCancelTransaction = false;
        readyForCardSwipe = false;

        waitForIdle();

        emvMode = true;
        timeoutSeconds = timeout;
        fastEmvEnabled = retension;

        // A null emvData becomes an empty array so the TLV parser always gets input. More than
        // 2032 bytes is refused.
        if (emvData == null) {
            emvData = new byte[0];
        }else if (emvData.length > 2032){
            return 27392;
        }
        UMLog.i("ctls_startTransaction", "fot: " + firststage );

        if( firststage == 1) {
            emvRetryEnabled = true;
            if(isAlternateMode){
                commType = 6;
            }
            else {
                commType = 7;
            }

            UMLog.i("ctls_startTransaction", "neo2Transaction 2: " + neo2Transaction );
        }else  if( firststage == 2)
        {
            emvRetryEnabled = false;
            neo2Transaction = false;
            if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
                commType = 4;
            }else{
                commType = 1;
            }
        }else {
            emvRetryEnabled = false;
            neo2Transaction = false;
            if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
                commType = 1;
            }else
            {
                commType = 2;
            }
        }

        // check TLV for amount and transactionType tags
        byte[] amountByte = null;
        byte[] amountOtherByte = null;
        byte[] transactionTypeByte = null;

        // Currency exponent. It defaults to 2 unless the caller's TLV holds a one-byte 5F36.
        byte chFmt = 2;
        Map<String, Map<String, byte[]>> TlvsParser = Common.processTLV(emvData);
        Map<String, byte[]> tags = null;
        if (null != TlvsParser)
            tags = TlvsParser.get("tags");
        if (tags != null)
        {
            amountByte = tags.get("9F02");
            amountOtherByte = tags.get("9F03");
            transactionTypeByte = tags.get("9C");

            byte[] hFmt = tags.get("5F36");
            // Caller TLV values take precedence over the amount and type parameters, but only at
            // the exact length. A 9F02 or 9F03 that is not 6 bytes, or a 9C that is not 1 byte, is
            // dropped and the parameter is used instead.
            if (amountByte != null && amountByte.length != 6) {
                amountByte = null;
            }
            if (amountOtherByte != null && amountOtherByte.length != 6) {
                amountOtherByte = null;
            }
            if (transactionTypeByte != null && transactionTypeByte.length != 1) {
                transactionTypeByte = null;
            }

            if(hFmt != null && hFmt.length == 1)
            {
                chFmt = hFmt[0];
            }

        }

        // scale factor for the currency exponent (5F36)
        int decimalFactor = 10;
        // decimalFactor becomes 10^chFmt, for example 100 for chFmt 2. When chFmt is outside 1..11
        // it is not applied, and the fraction of the amount is dropped.
        if (chFmt > 0 && chFmt < 12) {
            for (int i = 0; i < chFmt - 1; i++) {
                decimalFactor *= 10;
            }
        }

        if (amountByte == null) {
            // amount and amountOther is always 6 bytes
            amountByte = new byte[6];

            // convert double into an integer for Amount
            String floatingAmount = String.valueOf(amount);
            // The amount is split on its decimal text. For example, 12.5 gives "12" and "5".
            String[] chunkedByDecimal = floatingAmount.split("\\.");
            long longAmount = Long.valueOf(chunkedByDecimal[0]);
            if (chFmt > 0 && chFmt < 12) {
                longAmount *= decimalFactor;
            }

            if (chFmt > 0 && chFmt < 12) {
                String longDigits = "";
                // The fraction is right-padded with zeros or cut (not rounded) to chFmt digits.
                // With chFmt 2, "5" becomes "50" and "125" becomes "12".
                for (int i = 0; i < chFmt; i++) {
                    if (chunkedByDecimal[1] == null || i >= chunkedByDecimal[1].length()) {
                        longDigits += "0";
                    }
                    else {
                        longDigits += chunkedByDecimal[1].substring(i, i + 1);
                    }
                }
                longAmount += Long.valueOf(longDigits);
            }

            // convert long into byte array (BCD format)
            for (int i = 5; i >= 0; i--) {
                // take latest two BCD digits in long
                int b = (int) (longAmount % 100);
                // convert BCD digits to byte
                amountByte[i] = (byte) ((b / 10) << 4 | (b % 10));
                longAmount /= 100;
            }

            // add amountByte to tags
            tags.put("9F02", amountByte);
        }

        if (transactionTypeByte == null) {
            // transactionType only takes the first byte of the value parameter
            transactionTypeByte = new byte[1];
            // The cast keeps the low 8 bits, and 0..255 was already checked.
            transactionTypeByte[0] = (byte) transactionType;

            // add transactionTypeByte to tags
            tags.put("9C", transactionTypeByte);
        }

        if (amountOtherByte == null) {
            amountOtherByte = new byte[6];

            String floatingAmount = String.valueOf(amountOther);
            String[] chunkedByDecimal = floatingAmount.split("\\.");
            long longAmount = Long.valueOf(chunkedByDecimal[0]);
            if (chFmt > 0 && chFmt < 12) {
                longAmount *= decimalFactor;
            }

            if (chFmt > 0 && chFmt < 12) {
                String longDigits = "";
                for (int i = 0; i < chFmt; i++) {
                    if (chunkedByDecimal[1] == null || i >= chunkedByDecimal[1].length()) {
                        longDigits += "0";
                    }
                    else {
                        longDigits += chunkedByDecimal[1].substring(i, i + 1);
                    }
                }
                longAmount += Long.valueOf(longDigits);
            }

            for (int i = 5; i >= 0; i--) {
                int b = (int) (longAmount % 100);
                amountOtherByte[i] = (byte) ((b / 10) << 4 | (b % 10));
                longAmount /= 100;
            }
            tags.put("9F03", amountOtherByte);
        }

        // NEO2 readers, or a transaction flagged as NEO2, get the DFEF37 and DFEF3C handling
        // below. No other reader type changes the tags here.
        if((neo2Transaction || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)))
        {
            byte[] commModeByte = tags.get("DFEF37");
            // A missing or malformed DFEF37 is filled in: 6 or 7 when retry is enabled, otherwise
            // the commType chosen above.
            if(commModeByte == null || commModeByte.length != 1 )
            {
                if( emvRetryEnabled)
                {
                    if(isAlternateMode)
                    {
                        tags.put("DFEF37", new byte[]{ 6 });
                    }else {
                        tags.put("DFEF37", new byte[]{ 7 });
                    }
                    byte[] tagDFEF3C = tags.get("DFEF3C");
                    // A DFEF3C from the caller is kept. Otherwise it is built as 01 00 followed by
                    // the timeout in one BCD byte.
                    if (tagDFEF3C == null || tagDFEF3C.length == 0) {
                        int cvTimeoutSec = timeout;
                        // One BCD byte holds two digits, so the value is capped at 99. For
                        // example, 45 seconds becomes 0x45.
                        if (timeout > 99) cvTimeoutSec = 99;
                        byte cvTimeoutSecByte = (byte) (((cvTimeoutSec / 10) << 4) | (cvTimeoutSec % 10));
                        tags.put("DFEF3C", new byte[]{0x01, 0x00, cvTimeoutSecByte});
                    }
                }else
                {
                    tags.put("DFEF37", new byte[]{commType});
                }
            }else if( (commModeByte[0]& 0x04) == 0x04)
            {
                byte[] tagDFEF3C = tags.get("DFEF3C");
                if (tagDFEF3C == null || tagDFEF3C.length == 0) {
                    int cvTimeoutSec = timeout;
                    if (timeout > 99) cvTimeoutSec = 99;
                    byte cvTimeoutSecByte = (byte) (((cvTimeoutSec / 10) << 4) | (cvTimeoutSec % 10));
                    tags.put("DFEF3C", new byte[]{0x01, 0x00, cvTimeoutSecByte});
                }
            }

            // Re-read, because DFEF37 may have been added just above. It is always present here
            // with length 1.
            commModeByte = tags.get("DFEF37");
            byte[] contactlessTimeout = tags.get("DFEF3C");
            // When DFEF37 lacks bit 0x01, a leading 0x01 in DFEF3C is cleared to 0x00. The array
            // in the map is changed in place.
            if( ((commModeByte[0] & 0x01 ) != 0x01) && (contactlessTimeout != null) && (contactlessTimeout.length >0) && (contactlessTimeout[0] == 0x01))
            {
                contactlessTimeout[0] = 0x00;
                tags.put("DFEF3C", contactlessTimeout);
            }
        }
        else
        if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
        {
        }


        // A fresh map on each call, so no tags carry over from an earlier transaction.
        emvTags = new HashMap<String, String>();;
        Common.convertMapByteToMapString(tags,emvTags);


        // The transaction runs on its own thread. This method only waits 1.5 s and reports any
        // errorCode raised by then. A return of 0 means no error in that window, not that the
        // transaction finished.
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                activateTransaction();
            }
        });

        t.start();

        // check card swipe or errorcodes
        try {
            // An interrupt ends the wait early, and errorCode is read as it stands.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }

        if (errorCode != 0) {
            readyForCardSwipe = true;
        }
        return errorCode;

    }

    /**
     * Resume an EMV transaction from card swipe
     * @param timeout Timeout in seconds.
     * @param emvData Tag/Length/Value (TLV) data.
     * @return 0 if the function call was successful
     */
    @SuppressLint("SimpleDateFormat")
    public int ctls_activateTransaction(int timeout, byte[] emvData){
        int rt = 29696;
        // A direct call always runs without the stage-2 setup.
        emvStage = 0;

        if(readyForNextCommand == false || readyForCardSwipe == false) {
            return rt;
        }

        if (!device_isConnected()) {
            rt = 1;
            return rt;
        }

        if (isAutoPollOn || isPassthroughModeOn) {
            rt = 27137;
            return rt;
        }

        if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
            if (timeout < 0 || timeout > 255*48) {
                return 27392;

            }
        }else
        {
            if (timeout < 0 || timeout > 255) {
                return 27392;

            }
        }

        if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
        {
            int pingTest = device_pingDevice();
            if(pingTest != 0)
            {
                pingTest = device_pingDevice();
            }
        }

        errorCode = 0;

        isCommandRunning = true;
        emvCancelTransaction = false;
        readyForCardSwipe = false;

        waitForIdle();

        emvMode = true;
        timeoutSeconds = timeout;

        if (emvData == null) {
            emvData = new byte[0];
        } else if (emvData.length > 2032){
            return 27392;
        }


        Map<String, Map<String, byte[]>> TlvsParser = Common.processTLV(emvData);
        Map<String, byte[]> tags = null;
        if (null != TlvsParser)
            tags = TlvsParser.get("tags");


        byte[] commModeByte = tags.get("DFEF37");
        if(commModeByte != null && commModeByte.length == 1 )
        {
            tags.remove("DFEF37");
        }

        // Any DFEF37 from the caller is replaced, so this path always sends 02.
        tags.put("DFEF37", new byte[]{2});

        emvTags = new HashMap<String, String>();;
        Common.convertMapByteToMapString(tags, emvTags);


        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                activateTransaction();
            }
        });

        t.start();

        // check card swipe or errorcodes
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }

        if (errorCode != 0) {
            readyForCardSwipe = true;
        }
        return errorCode;
    }


    /**
     * Start an MSR card swipe
     * @return 0 if the function call was successful
     */
    @SuppressLint("SimpleDateFormat")
    public int msr_startMSRSwipe() {

        int rt = 29696;
        if(readyForNextCommand == false || readyForCardSwipe == false) {
            return rt;
        }
        if (!device_isConnected()) {
            rt = 1;
            return rt;
        }
        if (isAutoPollOn) {
            rt = 27137;
            return rt;
        }
        if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
        {
            int pingTest = device_pingDevice();
            if(pingTest != 0)
            {
                pingTest = device_pingDevice();
            }
        }
        // Clears settings left over from a previous EMV call. A swipe always uses a 30 s timeout
        // and no retry.
        fastEmvEnabled = false;
        neo2Transaction = false;
        timeoutSeconds = 30;
        commType = 4;
        errorCode = 0;
        isCommandRunning = true;
        readyForCardSwipe = false;
        emvRetryEnabled = false;
        emvCancelTransaction = false;

        waitForIdle();
        String command = "";
        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)||
                (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)) {
            // UniMag readers send no start command. Polling begins on the handler thread and the
            // call returns 0 at once, with isCommandRunning still true.
            handler.post(autoPollRunnable);
            return 0;

        } else {

            if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) ||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ||
                    (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
                    ) {

                // Locale.US keeps the digits ASCII whatever the device locale. The strings feed 9A
                // (yyMMdd) and 9F21 (HHmmss).
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
                String currentDate = sdf.format(Calendar.getInstance().getTime());
                SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
                String currentTime = sdf2.format(Calendar.getInstance().getTime());

                emvMode = true;

                emvTags = new HashMap<String, String>();

                // A fixed 12-digit BCD amount, written as a hex string like the other tag values.
                emvTags.put("9F02", "000000000100");

                // NEO2 readers get DFEF37 01 instead of the date and time tags.
                if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT))
                {
                    emvTags.put("DFEF37", "01");
                }else
                {
                    emvTags.put("9A", currentDate);
                    emvTags.put("9F21", currentTime);
                }

                emvTags.put("9C", "00");



                if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)||
                        (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
                        (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)||
                        (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
                        (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
                        (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) )
                {
                }


                // start dipping
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activateTransaction();
                    }
                });
                t.start();


                // found errorcodes or nothing during dipping
                if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }
                }
                else
                {
                    try {
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                    }
                }

                if (errorCode != 0) {
                    readyForCardSwipe = true;
                }
                return errorCode;

            } else {
                ResDataStruct outData = new ResDataStruct();
                if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)) {
                    command = "00";
                } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                    command = "02531A01310378";
                } else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    // Augusta needs this first command to be ACKed before the swipe command is
                    // sent. Every failure path clears the busy flags so later commands are not
                    // blocked.
                    TaskManager.TaskStartRet taskRet = sendCommand("7353011A0132", 0, outData);
                    if (TaskManager.TaskStartRet.SUCCESS != taskRet) {
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                        rt = mapTaskRet(taskRet);
                        return rt;
                    }
                    if (outData.resData == null) {
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                        rt = 59136;
                        return rt;
                    }
                    // A single 0x00 byte is treated as its own failure (3), separate from a NAK.
                    if(outData.resData.length == 1 && outData.resData[0] == (byte)0x00)
                    {
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                        rt = 3;
                        return rt;
                    }

                    // 1 is an ACK, 0 is a NAK whose error code is read from the response, and
                    // anything else returns 9.
                    int ack = Common.Response.checkACK(outData.resData);
                    if (1 == ack) {
                        command = "7346500130";
                    } else if (ack == 0) {
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                        rt = Common.Response.ErrorCode(outData.resData);
                        return rt;
                    } else {
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                        rt = 9;
                        return rt;
                    }

                } else {
                    command = "73465130";
                }
                {
                    TaskManager.TaskStartRet taskRet = sendCommand(command, 0, outData);
                    if (TaskManager.TaskStartRet.SUCCESS == taskRet) {
                        if (outData.resData == null) {
                            isCommandRunning = false;
                            readyForCardSwipe = true;
                            rt = 59136;
                            return rt;
                        }
                        if(outData.resData.length == 1 && outData.resData[0] == (byte)0x00)
                        {
                            isCommandRunning = false;
                            readyForCardSwipe = true;
                            rt = 3;
                            return rt;
                        }

                        int ack;
                        // UniJack and BTMag responses are checked with checkUMACK. All other
                        // readers use checkACK.
                        if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)||(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)){
                            ack = Common.Response.checkUMACK(outData.resData);
                        }else{
                            ack = Common.Response.checkACK(outData.resData);
                        }
                        if (1 == ack) {
                            // On ACK, card data is collected by autoPollRunnable on the handler
                            // thread. isCommandRunning stays true until that polling ends.
                            handler.post(autoPollRunnable);
                            rt = 0;
                            return rt;
                        } else if (ack == 0) {
                            isCommandRunning = false;
                            readyForCardSwipe = true;
                            rt = Common.Response.ErrorCode(outData.resData);
                            return rt;
                        } else {
                            isCommandRunning = false;
                            readyForCardSwipe = true;
                            rt = 9;
                            return rt;
                        }
                    } else {
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                        rt = mapTaskRet(taskRet);
                        return rt;
                    }
                }

            }
        }
    }
}
