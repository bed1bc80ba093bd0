/*
 * Starts an EMV transaction on a card reader and drives the reader's LED around it.
 * emv_startTransaction_Augusta first runs the LED helper for the before stage. It then builds and
 * sends a command string and checks the response. On any failure it reports a result code to the
 * listener, runs the LED helper for the after stage and clears the static isCommandRunning flag;
 * on success it continues in emv_secondResponse. waitForOtherCommands blocks on that same flag,
 * and readyForNextCommand is cleared in the before stage and set again only in the after stage.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device {

    /**
     * Receives each failure result from emv_startTransaction_Augusta through emvTransactionData.
     */
    private OnReceiverListener m_recListener;
    /**
     * While false, the middle-stage loop of the LED helper keeps polling as long as a card is
     * seated.
     */
    private boolean runEMVTransaction = false;
    /**
     * True only while emv_controlLED_Transaction is running.
     */
    private boolean runLEDControl = false;

    // helper function to control LED during the emv transaction based on Transaction Stage
    private boolean emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE transactionStage, int timeoutS) {
        ResDataStruct respData = new ResDataStruct();
        ICCReaderStatusStruct ICCStatus = new ICCReaderStatusStruct();
        // Pause before the status read and on each poll of the wait loop.
        long delay_in_ms = 100;
        // Starts nonzero; only the before stage tests it, and that stage overwrites it with the
        // status read result first.
        int ret = 9;

        runLEDControl = true;

        // Preset true because the middle stage reads no status before its loop, so the loop polls
        // at least once unless runEMVTransaction is already set.
        ICCStatus.cardSeated = true;

        try
        {
            // Interrupts are swallowed, so the sleep just ends early.
            Thread.sleep(delay_in_ms);
        }
        catch ( InterruptedException e)
        {}

        // the reader status is only read before the transaction
        if (transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION
                && transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION) {
            ret = icc_getICCReaderStatus_LEDControl(ICCStatus, transactionStage);
        }

        if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION) {
            // Set back to true only by a call for the after stage.
            readyForNextCommand = false;

            // An empty slot on a successful read gets one command; a seated card or a failed read
            // gets the other.
            if (ret == 0) {
                if (ICCStatus.cardSeated == false) {
                    sendCommand_helper("7246200201F4",
                            5, respData);
                } else {
                    sendCommand_helper("724620010000",
                            5, respData);
                }
            } else {
                sendCommand_helper("724620010000",
                        5, respData);
            }
        } else if (transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION) {
            // wait until the card is removed or the transaction is started
            while (ICCStatus.cardSeated && !runEMVTransaction) {
                try
                {
                    Thread.sleep(delay_in_ms);
                }
                catch ( InterruptedException e)
                {}

                // The return value is ignored; the loop ends only when cardSeated or
                // runEMVTransaction changes.
                icc_getICCReaderStatus_LEDControl(ICCStatus, transactionStage);
            }

            try
            {
                Thread.sleep(delay_in_ms);
            }
            catch ( InterruptedException e)
            {}

            // Sent only when the loop ended because the card left, not because the transaction
            // started.
            if (!runEMVTransaction) {
                sendCommand_helper("7246200001F4",
                        5, respData);
            }
        } else {
            // The after stage sends no command and only restores the flag.
            readyForNextCommand = true;
        }

        runLEDControl = false;
        // Returns true in every stage.
        return true;
    }

    private void emv_startTransaction_Augusta(String fallback, byte[] baTimeout, String tagsString, int timeout) {
        ResDataStruct respData = new ResDataStruct();
        IDTEMVData emvData = new IDTEMVData();

        if (!emv_controlLED_Transaction(
                Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION, timeout)) {
            isCommandRunning = false;
            return;
        }

        // Appended to the command only when _isTTK is set.
        String dataTag_list = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";

        // the additional tags are only requested for the TTK profile
        if (!_isTTK) {
            dataTag_list = "";
        }

        // Command layout is the prefix, then fallback, then the timeout bytes written twice
        // through bytesToHex, then tagsString, then the tag list.
        StringBuilder sb = new StringBuilder("72460501");
        sb.append(fallback);
        sb.append(Common.bytesToHex(baTimeout));
        sb.append(Common.bytesToHex(baTimeout));
        sb.append(tagsString);
        sb.append(dataTag_list);

        TaskManager.TaskStartRet r = sendCommand_helper(sb.toString(), timeout,
                respData);
        byte[] tmp2 = null;
        // A null or empty response reports 20517 without looking at r.
        if ((respData.resData != null)
                && (respData.resData.length != 0)) {
            tmp2 = respData.resData;
        } else {
            emvData.result = 20517;
            m_recListener.emvTransactionData(checkBypassCompletion(emvData));
            emv_controlLED_Transaction(
                    Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
            isCommandRunning = false;
            return;
        }

        // The checks run in order, so a response of exactly {0x15,0x81,0x00} matches the 3-byte
        // test and reports 20517; result 8 comes only from longer responses with that prefix.
        if (respData.resData.length == 9 && tmp2[3] == 0x15) {
            emvData.result = 20517;
            m_recListener.emvTransactionData(checkBypassCompletion(emvData));
            emv_controlLED_Transaction(
                    Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
            isCommandRunning = false;
            return;
        } else if (respData.resData.length == 3 && tmp2[0] == 0x15) {
            emvData.result = 20517;
            m_recListener.emvTransactionData(checkBypassCompletion(emvData));
            emv_controlLED_Transaction(
                    Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
            isCommandRunning = false;
            return;
        } else if (respData.resData.length == 2) {
            emvData.result = 20517;
            m_recListener.emvTransactionData(checkBypassCompletion(emvData));
            emv_controlLED_Transaction(
                    Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
            isCommandRunning = false;
            return;

        } else {
            // A failed task start is only seen once the response is non-empty and none of the
            // length tests above matched.
            if (r != TaskManager.TaskStartRet.SUCCESS) {
                emvData.result = 20517;
                m_recListener.emvTransactionData(checkBypassCompletion(emvData));
                emv_controlLED_Transaction(
                        Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION,
                        timeout);
                isCommandRunning = false;
                return;
            } else{
                if (respData.resData.length >= 3
                        && respData.resData[0] == (byte) 0x15
                        && respData.resData[1] == (byte) 0x81
                        && respData.resData[2] == (byte) 0x00) {
                    emvData.result = 8;
                    m_recListener.emvTransactionData(checkBypassCompletion(emvData));
                    emv_controlLED_Transaction(
                            Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION,
                            timeout);
                    isCommandRunning = false;
                    return;
                }
            }
        }

        // Reached only when every check above passed.
        emv_secondResponse(timeout, 1, null);
    }

    /**
     * Static, so one setting covers every instance.
     */
    static boolean _allowFallback = true; // allow fallback set to true by
    // default

    public static void emv_allowFallback(boolean allowFallback) {
        _allowFallback = allowFallback;
    }
    
    public static boolean _isTTK = false;

    static boolean _82Found = false;

    /**
     * Returns the same object it receives.
     */
    public static IDTEMVData checkCID82(IDTEMVData emvData){

        Map<String, byte[]> tags = emvData.unencryptedTags;

        return emvData;
    }
    /**
     * Static and shared; each failure path in emv_startTransaction_Augusta sets it to false.
     */
    public static boolean isCommandRunning = false;
    private boolean readyForNextCommand = true;

    public void waitForOtherCommands(){

        // Polls every 30 ms with no time limit; an interrupt is printed and the polling goes on.
        while(isCommandRunning == true){
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return;
    }


    @SuppressLint("SimpleDateFormat")
    public int emv_startTransaction(double amount, double amtOther,
                                    int type, int timeout,
                                    byte[] tags, boolean forceOnline) {
        // Delegates to the seven-argument overload with false as the last argument.
        return emv_startTransaction( amount, amtOther, type, timeout, tags, forceOnline, false);
    }
}
