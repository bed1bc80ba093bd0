/*
 * Runs the second phase of an EMV transaction on a card reader: it polls the reader until a
 * message ends the wait, then decodes that final frame and reports it through one of two
 * listeners. The polling loop relays display and PIN messages, checks the static cancel flag on
 * each pass, and recognises the closing frame by fixed byte offsets; the offsets differ between a
 * group of twelve device types and all others. After the loop, the frame is decoded into an
 * IDTEMVData holding a result code, reversal and advise flags, TLV tag maps and magnetic-stripe
 * card data. The static connectedDevice and transType pick the branch. The static flags
 * autoAuthentication, autoComplete, _isFastEMV and _isTTK decide whether the result is reported at
 * once or first passed through emv_authenticateTransaction. The shared static isCommandRunning is
 * cleared on most exits.
 */
package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.UMLog;
import java.util.Map;

/**
 * Much of the state that steers emv_secondResponse is static, so it is shared by every instance
 * and thread rather than held per reader object.
 */
public class IDT_Device {

    /**
     * Receives every EMV outcome, including cancellation (result 18) and the no-response case
     * (result 8); it is dereferenced without a null check.
     */
    private OnReceiverListener				m_recListener;
    /**
     * Used only on the transType 5 path, where it gets the converted PIN pad bytes or null.
     */
    private OnReceiverListenerPIN			m_recListenerPIN;
    /**
     * Checked at the top of each polling pass; when set, the wait ends with result 18 sent to
     * m_recListener and isCommandRunning cleared.
     */
    public static boolean					emvCancelTransaction = false;
    private IDTMSRData						cardData;
    /**
     * Cleared here only for the Augusta device, after a type 3 transaction or a completed type 2
     * result 4 without auto-complete or fast EMV.
     */
    private boolean							runEMVTransaction = false;
    /**
     * Stays true after a result 4 report when autoComplete is on, and on the display-message
     * returns of the twelve-device branch.
     */
    public static boolean 					isCommandRunning = false;
    /**
     * Consumed once: when set during a TTK result, the three tag maps are wiped and the flag is
     * reset to false.
     */
    public static boolean 					isEMV_Terminate_TTK = false;
    public static boolean 					_isFastEMV				= false;
    /**
     * Defaults to a device outside the twelve-device group and outside MiniSmart II/Augusta, so
     * unless it is changed, the generic else branches run.
     */
    private static ReaderInfo.DEVICE_TYPE	connectedDevice			= ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    /**
     * Together with _isFastEMV and the result code, decides whether a result 16 is reported
     * directly or sent through emv_authenticateTransaction.
     */
    private static boolean 					autoAuthentication 	= true;
    /**
     * When on and the result is 4, isCommandRunning is left true after reporting, and on Augusta
     * the middle-stage LED step runs.
     */
    private static boolean 					autoComplete = false;
    public static boolean 					_isTTK = false;

    /**
     * Waits for the reader's second response of an EMV transaction and reports the result
     * (or the PIN pad data, for transaction type 5) to the listeners.
     */
    public void emv_secondResponse(int timeout, int transType, ResDataStruct respData)
    {
        // Zero or negative timeouts become 0x20; the same value is stored into respData.timeout on
        // several exits and passed to the LED control calls.
        if (timeout < 1) timeout = 0x20;
        UMLog.i("emv_secondResponse", "timeout: " + timeout);
        long startTime = System.currentTimeMillis();
        boolean ret = false;
        byte[] tlvData = null;
        IDTEMVData emvData = new IDTEMVData();
        // With a caller-supplied response or transType 4, ret starts true, so the frame is treated
        // as received even if the loop never sets it. transType 4 skips the loop and decodes
        // respData as given.
        if (transType != 4 && respData == null)
        {
            respData = new ResDataStruct();
            respData.ret = 0;
        }
        else
        {
            ret = true;
        }
        // The loop runs while emv_getDisplayMessage returns true and inspects respData.resData
        // after each call. A pass ends by continue (same respData object kept), break (frame
        // accepted), return (handled inside), or falling through to a fresh ResDataStruct.
        while (transType != 4 &&
                emv_getDisplayMessage(timeout, startTime, respData)
                )
        {
            // These twelve device types use a framing in which the message class sits at byte 10
            // and the subtype at byte 11; the else branch reads classes from bytes 0 to 2 instead.
            if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP8800 ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
            {
                if (emvCancelTransaction)
                {
                    emvData.result = 18;
                    m_recListener.emvTransactionData(emvData);
                    isCommandRunning = false;
                    return;
                }
                // An absent frame or a single zero byte is skipped without replacing respData, so
                // the next condition check reuses the same object.
                if (respData.resData == null || 
                    (respData.resData.length == 1 && respData.resData[0] == 0)) {
                    UMLog.i("IDT_Device", "resData.resData == null || resData.resData[0] == 0x00" );
                    continue;
                }
                // A signed byte 0xFF widens to the int 0xffffffff (-1), so this matches byte 11
                // equal to 0xFF under class 0x61, and such an event is skipped.
                if (respData.resData.length > 12 && (int)respData.resData[10] == 0x61 && (int)respData.resData[11] == 0xffffffff)
                {
                    UMLog.i("IDT_Device", "ignore the \"ENTER\" button event for PIN");
                    continue;
                }
                /*DUKPT*/
                if (respData.resData.length > 12 && ((int)respData.resData[10] == 0x60 || (int)respData.resData[10] == 0x02 || (int)respData.resData[10] == 0x62) && (int)respData.resData[11] != 0x63)
                {
                    // Classes 0x60, 0x02 and 0x62, with byte 11 not 0x63, end the wait as a real
                    // response. Class 0x62 also switches transType to 5, so the decoding below
                    // takes the PIN pad path and calls m_recListenerPIN.
                    ret = true;
                    respData.timeout = timeout;
                    if ((int)respData.resData[10] == 0x62)
                    {
                        transType = 5;
                    }
                    UMLog.i("IDT_Device", "Got the second response");
                    break;
                }
                // Class 0x61 subtype 0x01 is a display message passed to processLCDMessage. If
                // byte 14 is 1, 2 or 8, the method returns right after it with no listener call
                // and isCommandRunning left as is; otherwise polling continues.
                if (respData.resData.length > 12 && (int)respData.resData[10] == 0x61 && (int)respData.resData[11] == 0x01)
                {
                    boolean hasFinal = false;
                    respData.timeout = timeout;

                    if (respData.resData.length > 14)
                    {
                        if ((int)respData.resData[14] == 0x01 || (int)respData.resData[14] == 0x02 || (int)respData.resData[14] == 0x08)
                            hasFinal = true;

                        if (respData.resData.length > 24 && (int)respData.resData[24] == 0x13)
                        {
                            // When byte 24 is 0x13, the timeout used for the rest of the wait and
                            // stored in later responses is raised to 0x104.
                            timeout = 0x104;
                        }
                    }
                    processLCDMessage(respData);
                    if (hasFinal)
                    {
                        return;
                    }
                }
                else if (respData.resData.length > 12 && (int)respData.resData[10] == 0x61 && (int)respData.resData[11] == 0x02)
                {
                    // Class 0x61 subtype 0x02 is handed to processPINMessage, and that ends the
                    // whole method with isCommandRunning cleared.
                    respData.timeout = timeout;
                    processPINMessage(respData);
                    isCommandRunning = false;
                    return;
                }
                else if (respData.resData.length > 12 && respData.resData[0] != 'V' && respData.resData[1] != 'i' && respData.resData[2] != 'V')
                {
                    // Any other frame longer than 12 bytes that fails these three byte tests ends
                    // the wait without setting ret, so ret stays as it was on entry.
                    break;
                }
            }
            else
            {
                if (emvCancelTransaction)
                {
                    emvData.result = 18;
                    m_recListener.emvTransactionData(emvData);
                    isCommandRunning = false;
                    return;
                }
                // For the other devices, a first byte of 0x06 or 0x15 in a frame of at least two
                // bytes marks the closing frame.
                if (respData.resData.length > 1 && ((int)respData.resData[0] == 0x06 || (int)respData.resData[0] == 0x15))
                {
                    ret = true;
                    respData.timeout = timeout;
                    break;
                }
                // Frames opening 0x49 0x72 0x01 are display messages. Byte 5 equal to 1, 2 or 8
                // makes them final, which returns without a listener call and clears
                // isCommandRunning for every device except MiniSmart II.
                if (respData.resData.length > 3 && (int)respData.resData[0] == 0x49 && (int)respData.resData[1] == 0x72 && (int)respData.resData[2] == 0x01)
                {
                    boolean hasFinal = false;
                    if (respData.resData.length > 5)
                    {
                        if ((int)respData.resData[5] == 0x01 || (int)respData.resData[5] == 0x02 || (int)respData.resData[5] == 0x08)
                            hasFinal = true;
                    }
                    respData.timeout = timeout;
                    processLCDMessage(respData);
                    if (hasFinal)
                    {
                        if (connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II)
                        {
                            isCommandRunning = false;
                        }
                        return;
                    }
                }
                else if (respData.resData.length > 3 && (int)respData.resData[0] == 0x49 && (int)respData.resData[1] == 0x72 && (int)respData.resData[2] == 0x03)
                {
                    // Subtype 0x03 sets ret and extracts two bytes at offset 7 and a
                    // length-prefixed block starting at offset 11; any read past the end returns
                    // without notifying a listener.
                    ret = true;
                    int index = 3;
                    byte displayLanguage[] = new byte[2];
                    try {
                        System.arraycopy(respData.resData, index+4, displayLanguage, 0, displayLanguage.length);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        return;
                    }
                    index += 6;

                    if (respData.resData.length < index + 2)
                        return;
                    // Little-endian length: bytes 0x05 then 0x01 give 5 + 1*256 = 261 bytes copied
                    // from offset 11.
                    int i = (respData.resData[index] & 0xff) + ((respData.resData[index + 1] & 0xff)*256);
                    index += 2;
                    byte messageControlData[] = null;
                    if (i > 0)
                    {
                        messageControlData = new byte[i];
                        try {
                            System.arraycopy(respData.resData, index, messageControlData, 0, messageControlData.length);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            return;
                        }
                    }
                }
            }
            // A fresh struct for the next poll, so stale bytes from this pass are never re-read.
            respData = new ResDataStruct();
        }

        UMLog.i("emv_secondResponse", "resData.resData: "  + Common.base16Encode(respData.resData));

        // No accepted frame turns into ret 3, which the decoding below reports as result 8 with
        // whatever card data parseCardData3in1 can take from the frame.
        if (!ret) respData.ret = 3;
        // For BTPAY devices the frame may start with one extra nonzero byte. temp skips it, and
        // the pattern 00 0D 00 at that offset is also mapped to ret 3.
        if (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB) {
            int temp = 0;
            if(respData.resData[temp] == 0x00)
            {
                temp = 0;
            }
            else
            {
                temp = 1;
            }

            if ((respData.resData[temp] == 0 && (int)respData.resData[temp+1] == 0x0D && respData.resData[temp+2] == 0))
            {
                respData.ret = 3;
            }
        }
        // Offset where TLV data starts for non-group devices; the twelve-device branch recomputes
        // it from the DFEE25 tag position.
        int index = 4;
        boolean fallback = false;
        // PIN pad data response
        if (transType == 5)
        {
            // statusCode is tested after convertIDG, so any nonzero value left in it, including
            // the 10 set for an empty frame, makes the PIN listener receive null.
            respData.statusCode = 0x00;
            if (respData.resData != null && !(respData.resData.length == 1 && respData.resData[0] == 0))
            {
                convertIDG(respData, 0);
            }
            else
            {
                respData.statusCode = 10;
            }
            isCommandRunning = false;
            if (respData.statusCode != 0)
                respData.resData = null;
            m_recListenerPIN.pinpadData(respData.resData);
        }
        else if (transType != 1 && transType != 2 && transType != 3 && transType != 4)
        {
            // Transaction types other than 1 to 5 only set ret 9; no listener is called and
            // isCommandRunning is not cleared.
            respData.ret = 9;
        }
        else
        {
            // MiniSmart II and Augusta replies put a length byte first, then a status byte whose
            // two low bits are the reversal and advise flags, then the low result byte.
            if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
            {
                if (respData.ret == 3)
                {
                    emvData.result = 8;
                    cardData = new IDTMSRData();
                    Common.parseCardData3in1(respData.resData, cardData);
                    emvData.msr_cardData = cardData;
                    m_recListener.emvTransactionData(checkBypassCompletion(emvData));
                    // On Augusta, a no-response outcome of a type 3 transaction also ends
                    // runEMVTransaction and drives the LEDs to the after-transaction stage before
                    // returning.
                    if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA && transType == 3)
                        runEMVTransaction = false;

                    if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
                        emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);

                    isCommandRunning = false;
                    return;
                }
                // Example: frame 02 03 00 gives length 2, hasReversal true (0x03 & 0x02) and
                // hasAdvise true (0x03 & 0x01). The result is then (0x03 & 0xfc)*256 + 0 = 0.
                int length = (int)(respData.resData[0] & 0xff);
                if(length == 2)
                {
                    if ((int)(respData.resData[1]) == 0x02)
                        emvData.result = 0;
                    emvData.emv_hasReversal = (((int)(respData.resData[1])) & 0x02) != 0;
                    emvData.emv_hasAdvise 	= (((int)(respData.resData[1])) & 0x01) != 0;
                }
                if (respData.resData.length > 2) {
                    // When the first byte is 0x15, the whole second byte counts toward the result;
                    // otherwise its two flag bits are masked off with 0xfc.
                    if ((int)respData.resData[0] == 0x15)
                        emvData.result = ((int)(respData.resData[1]) & 0xff) * 256 + (int)respData.resData[2];
                    else
                        emvData.result = ((int)(respData.resData[1]) & 0xfc) * 256 + (int)respData.resData[2];
                }

                // Only result 7 marks fallback; the TLV offset stays 4 in all three cases.
                if (emvData.result == 7)
                {
                    fallback = true;
                    index = 4;
                }
                else if (emvData.result == 17)
                {
                    index = 4;
                }
                else
                    index = 4;
            }
            else if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ            ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB         ||
                    connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V            ||
                    connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB        ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB            ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT             ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB         ||
                    connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB         		||
                    connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT               ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP8800                ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT             ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
                if (respData.ret == 3)
                {
                    emvData.result = 8;
                    cardData = new IDTMSRData();
                    if (respData.resData != null) {
                        Common.parseCardData3in1(respData.resData, cardData);
                    }
                    emvData.msr_cardData = cardData;
                    m_recListener.emvTransactionData(checkBypassCompletion(emvData));
                    isCommandRunning = false;
                    return;
                }

                // The result sits after tag DF EE 25. An indexOf result of -1 becomes 2 after
                // adding 3, which the check below turns into result 9.
                index = Common.indexOf(respData.resData, new byte[]{(byte)0xdf, (byte)0xee, (byte)0x25});
                index = index+3;
                int length = (int)(respData.resData[index] & 0xff);
                if (length == 2)
                {
                    if ((int)(respData.resData[index+1]) == 0x02)
                        emvData.result = 0;
                    emvData.emv_hasReversal = (((int)(respData.resData[index+1])) & 0x02) != 0;
                    emvData.emv_hasAdvise 	= (((int)(respData.resData[index+1])) & 0x01) != 0;
                }
                // Same layout as the MiniSmart branch but relative to the tag. Example: value
                // bytes 03 10 give (0x03 & 0xfc)*256 + 0x10 = 16.
                emvData.result = ((int)(respData.resData[index+1]) & 0xfc) * 256 + (int)respData.resData[index+2];

                // tag DFEE25 not found
                if (index == 2)
                {
                    emvData.result = 9;
                }
                if (length == 2 && emvData.result == 7)
                    fallback = true;

                // Moves index past the length byte and the value bytes; below, it is used only to
                // confirm the frame runs past the tag.
                index = index + (length+1);
            }
            else
            {
                // Other devices report a missing response as result 8 without card data. Otherwise
                // the result is bytes 1 and 2 read as high and low, and TLV data starts at 4.
                if (respData.ret == 3)
                {
                    emvData.result = 8;
                    m_recListener.emvTransactionData(checkBypassCompletion(emvData));
                    isCommandRunning = false;
                    return;
                }
                emvData.result = (int)respData.resData[1] * 256 + (int)respData.resData[2];
                index = 4;
            }

            if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ                 ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB         ||
                    connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V            ||
                    connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB        ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB            ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT             ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB         ||
                    connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB              ||
                    connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT               ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP8800                ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT             ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
            {
                // Byte 11 must be zero. Bytes 12 and 13 form a big-endian length that includes one
                // byte more than the TLV block starting at offset 15. Example: 00 20 gives 32 - 1
                // = 31 bytes copied from offset 15.
                if (respData.resData.length > 13 && respData.resData[11] == 0 && respData.resData.length > index)
                {
                    int len = (((int)respData.resData[12]) & 0xff)*256 + (((int)respData.resData[13]) & 0xff) - 1;
                    // A length that is negative or would run past the frame returns without
                    // notifying any listener.
                    if (len < 0 || len > respData.resData.length - 15)
                        return;
                    tlvData = new byte[len];
                    try {
                        System.arraycopy(respData.resData, 15, tlvData, 0, tlvData.length);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        return;
                    }
                }
            }
            else
            {
                // Results 7 and 17, and frames led by 0x15, carry no TLV block; otherwise
                // everything from index to the end is taken as TLV.
                if (emvData.result != 7 &&
                        emvData.result != 17 &&
                        (int)respData.resData[0] != 0x15
                        && respData.resData.length > index)
                {
                    tlvData = new byte[respData.resData.length-index];
                    try {
                        System.arraycopy(respData.resData, index, tlvData, 0, tlvData.length);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        return;
                    }
                }
            }
            // Precedence makes this (!autoAuthentication && !_isFastEMV) || result != 16. The code
            // after this block, which calls emv_authenticateTransaction, runs only for result 16
            // when autoAuthentication or _isFastEMV is on.
            if (!autoAuthentication && !_isFastEMV || emvData.result != 16)
            {
                int tags = 0x00;
                // The attribute byte sits at offset 14 for the twelve-device group and offset 3
                // otherwise; a shorter frame leaves it 0.
                if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ     	     ||
                        connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB      ||
                        connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V         ||
                        connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB     ||
                        connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB         ||
                        connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT          ||
                        connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB      ||
                        connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB           ||
                        connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT            ||
                        connectedDevice == DEVICE_TYPE.DEVICE_VP8800             ||
                        connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT          ||
                        connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
                {
                    if (respData.resData.length > 14)
                        tags = (int)respData.resData[14] & 0xff;
                }
                else
                {
                    if (respData.resData.length > 3)
                        tags = (int)respData.resData[3] & 0xff;
                }
                // Bit 0 gives the card type and bit 1 the encryption mode. For example, 0x03 sets
                // both to 1, and 0x02 gives card type 0 with encryption mode 1.
                emvData.cardType = tags & 1;
                emvData.encryptionMode = (tags>>1) & 1;

                // Keys "tags", "encrypted" and "masked" fill the three tag sets; a null map leaves
                // all three unset.
                Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlvData);
                if (TLVDict != null)
                {
                    emvData.unencryptedTags	= TLVDict.get("tags");
                    emvData.encryptedTags	= TLVDict.get("encrypted");
                    emvData.maskedTags		= TLVDict.get("masked");
                }

                // cardData starts with the EMV result; the branches below may overwrite it around
                // parsing.
                cardData = new IDTMSRData();
                cardData.result = emvData.result;
                if (emvData.result != 7 &&
                        emvData.result != 17 &&
                        emvData.result != 9)
                {
                    // In TTK mode, parsing runs with the result temporarily set to 0x80000007 and
                    // then reset to 0, unless the one-shot terminate flag is set; in that case,
                    // the tag maps are cleared instead.
                    if (_isTTK) {
                        if (IDT_Device.isEMV_Terminate_TTK) {
                            emvData.encryptedTags	= null;
                            emvData.maskedTags		= null;
                            emvData.unencryptedTags	= null;
                            IDT_Device.isEMV_Terminate_TTK = false;
                        }else {
                            if (cardData.result == 0x11) {
                                Common.parseCardData3in1(respData.resData, cardData);
                            } else {
                                cardData.result = 0x80000007;
                                Common.parseCardData3in1(respData.resData, cardData);
                                cardData.result = 0x00;
                            }
                        }
                    } else {
                        Common.parseCardData3in1(respData.resData, cardData);
                    }
                }
                else if (respData.resData.length > 3)
                {
                    if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II ||
                            connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
                    {
                        if (_isTTK) {
                            // Prepends 0x02 and the little-endian frame length. For a 300-byte
                            // frame, bytes 1 and 2 are 0x2C and 0x01.
                            byte response[] = new byte[respData.resData.length + 3];
                            int ll = respData.resData.length;
                            response[0] = 0x02;
                            response[1] = (byte)(ll & 0xff);
                            response[2] = (byte)((ll >> 8) & 0xff);
                            try {
                                System.arraycopy(respData.resData, 0, response, 3, response.length - 3);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                return;
                            }
                            cardData.result = 7;
                            Common.parseCardData3in1(response, cardData);
                        } else {
                            // Builds 0x02, a little-endian length of L-6, the L frame bytes, then
                            // LRC, checksum and 0x03. For L = 20, the buffer is 26 bytes and the
                            // length field is 14.
                            byte response[] = new byte[respData.resData.length + 6];
                            int ll = respData.resData.length - 6;
                            response[0] = 0x02;
                            response[1] = (byte)(ll & 0xff);
                            response[2] = (byte)((ll >> 8) & 0xff);
                            try {
                                System.arraycopy(respData.resData, 0, response, 3, response.length-6);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                return;
                            }
                            String str = Common.base16Encode(respData.resData);
                            // Both checks are computed over the hex text from character 6 onward,
                            // so the first three frame bytes are excluded.
                            String sum = Common.getSUM(str.substring(6));
                            String lrc =  Common.getLRC(str.substring(6));

                            byte[] bytes = null;
                            bytes = Common.getBytesFromHexString(lrc);
                            // A null conversion result leaves a zero byte in that position.
                            response[response.length-3] = (bytes == null ? 0 : bytes[0]);
                            bytes = Common.getBytesFromHexString(sum);
                            response[response.length-2] = (bytes == null ? 0 : bytes[0]);
                            response[response.length-1] = 0x03;
                            Common.Response.parseCardDataAugusta(response, cardData);
                            // rawTrackData is the L original frame bytes taken back out of the
                            // rebuilt frame, without the header and trailer.
                            cardData.rawTrackData = new byte[response.length-6];
                            try {
                                System.arraycopy(response, 3, cardData.rawTrackData, 0, response.length-6);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                return;
                            }
                            cardData.result = 0;
                        }
                    }
                    else if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ    ||
                            connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                            connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V    ||
                            connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB||
                            connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB    ||
                            connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT     ||
                            connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                            connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB      ||
                            connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT       ||
                            connectedDevice == DEVICE_TYPE.DEVICE_VP8800        ||
                            connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT     ||
                            connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
                        // The twelve-device group needs no rebuilt frame: a copy is parsed with
                        // result 7 and the card result is then set to 0, whether or not TTK is on.
                        if (_isTTK) {
                            byte response[] = new byte[respData.resData.length];
                            try {
                                System.arraycopy(respData.resData, 0, response, 0, response.length);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                return;
                            }
                            cardData.result = 7;
                            Common.parseCardData3in1(response, cardData);

                            cardData.result = 0;
                        } else {
                            byte response[] = new byte[respData.resData.length];
                            try {
                                System.arraycopy(respData.resData, 0, response, 0, response.length);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                return;
                            }
                            cardData.result = 7;
                            Common.parseCardData3in1(response, cardData);

                            cardData.result = 0;
                        }
                    } else {
                        // Every other device gets the 0x02 plus two-byte length header and keeps
                        // card result 7 after parsing.
                        byte response[] = new byte[respData.resData.length + 3];
                        int ll = respData.resData.length;
                        response[0] = 0x02;
                        response[1] = (byte)(ll & 0xff);
                        response[2] = (byte)((ll >> 8) & 0xff);
                        try {
                            System.arraycopy(respData.resData, 0, response, 3, response.length - 3);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            return;
                        }
                        cardData.result = 7;
                        Common.parseCardData3in1(response, cardData);
                    }
                }
                emvData.msr_cardData =  cardData;

                // Fast EMV waits 100 ms before processFastEMV, except for results 4 and 16.
                if (_isFastEMV && emvData.result != 4 && emvData.result != 16)
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    processFastEMV(emvData);
                }

                // On Augusta, results 4 and 16 drive the LEDs to the middle stage only when
                // auto-complete or auto-authentication will continue the flow; any other result
                // goes to the after stage followed by a 100 ms pause.
                if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
                {
                    if (emvData.result == 4 || emvData.result == 16)
                    {
                        if (!autoComplete && !_isFastEMV && emvData.result == 4 &&  transType == 2 && ret)
                            runEMVTransaction = false;

                        if ( (emvData.result == 16 && autoAuthentication) ||
                                (emvData.result == 4 && autoComplete) )
                            emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION, timeout);
                    }
                    else
                    {
                        if (transType == 3)
                        {
                            runEMVTransaction = false;
                        }

                        emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                m_recListener.emvTransactionData(checkBypassCompletion(emvData));
                // A result 4 under autoComplete keeps the command marked as running; every other
                // outcome clears it.
                if (!autoComplete || emvData.result != 4)
                {
                    isCommandRunning = false;
                }
                return;
            }

            // Reached only for result 16 with automatic authentication or fast EMV. A returned
            // code whose low byte is 0x63 triggers parsing of the current frame's card data;
            // otherwise the twelve-device group reports result 20517.
            respData.ret = emv_authenticateTransaction(null);
            if (((int)respData.ret & 0xff) == 0x63)
            {
                cardData = new IDTMSRData();
                Common.parseCardData3in1(respData.resData, cardData);
                emvData.msr_cardData = cardData;
            } else if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ          ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB		    ||
                    connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V            ||
                    connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB        ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB            ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT             ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB         ||
                    connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB              ||
                    connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT               ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP8800                ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT             ||
                    connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
                emvData.result = 20517;
            }
            // This path reports through the listener but leaves isCommandRunning unchanged.
            m_recListener.emvTransactionData(checkBypassCompletion(emvData));
        }
    }

}
