package com.zallatia.device;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * Detect device connected and Communicate with th device
 * <p/>
 */

public class IDT_Device {

//---------------------------------------------------------------------------
    private final TaskManager					taskManager;
    private final CommManagerAudio				_umMan;
    /**
     * Stays null until a listener is set; the runnables below call it directly.
     */
    private OnReceiverListener m_recListener=null;

    //------------------------------private instance variables
    /**
     * <p>executingUniPayEMV: A boolean value that states if the UniPay EMV
     * Tags need to be encrypted for the Level 2 transaction.
     */
    private boolean executingUniPayEMV = false;

    /**
     * <p>encryptedUniPay: value that states if UNiPay EMV transaction
     * wants the tags to be encrypted and send back as encrypted
     */
    private boolean encryptedUniPay = false;

    /**
     * <p>encryptedTags: Return value when UniPay Tags need to encrypted
     */
    private Map<String, byte[]> encryptedTags = null;

    /**
     * <p>maskedTags: Return value when UniPay Tags need to be masked
     */
    private Map<String, byte[]> maskedTags = null;

    /**
     * <p>activateTransaction: Flag to indicate an MSR transaction has started.
     */
    private boolean activateTransaction = false;

    /**
     * <p>boolean flag to indicate to cancel a 3in1
     * mode transaction
     */
    private static boolean cancelTransaction =false;
    
    /**
     * <p>cardData: value that stores Card Details.
     */
    private IDTMSRData cardData;

    /**
     * <p>emvTags: Map of EMV tags for an level2 transaction.
     */
    private Map<String, String> emvTags;

    /**
     * <p>readyForNextCommand: indicates that a command is running
     *
     * Set regardless of which command is running to prevent
     * two from being run at once.
     */
    private boolean readyForNextCommand = true;

    /**
     * <p>isBurstModeOn: indicates if Burst mode is enabled or disabled.
     *
     * This variable is used only for 3 in 1 Readers
     */
    public static boolean isBurstModeOn = false;

    /**
     * <p>isAutoPollOn: indicates if Auto Polling is started or stopped.
     *
     * This variable is used only for 3 in 1 Readers
     */

    public static boolean isAutoPollOn = false;

    /**
     * <p>isCommandRunning: indicates if any command is running or not.
     *
     */

    public static boolean isCommandRunning = false;

    /**
     * <p>timeout: Time to wait for response.
     */
    private int timeout = 30;

    /**
     * <p>connectedDevice: value that stores Connected Device Type for future use.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    /**
     * Static, so it is shared by every instance. When true it keeps Kiosk III out of the
     * burst-mode branch of msr_transaction.
     */
    public static boolean _isSRED = false;

    /**
     * <p>cardSwipeError: value that stores error ID of card Swipe error.
     */
    private int cardSwipeErrorCode =  0x00;

//--------------------------------------------------------------------------------------------------
//------------------------------class methods-------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    /**
     * <p> This method is used to stop the CTLS transaction on
     * the reader that was started.
     * The listener will return with the result.
     *
     * @return Get state of the command sent
     */
    public int ctls_cancelTransaction() {
        // Contactless cancel uses the same path as the MSR cancel.
        return msr_cancelMSRSwipe();
    }

    /**
     * <p> This method is used to stop the MSR transaction on
     * the reader that was started.
     * The listener will return with the result.
     *
     * @return Get state of the command sent
     */
    public int msr_cancelMSRSwipe() {

        // Set before the pause so msr_transaction sees it after its send returns, treats the
        // outcome as SUCCESS and clears it.
        cancelTransaction = true;
        if(activateTransaction ) {
            // give the running sendCommand time to finish
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Ends the task still waiting on a reader response, so the device-specific cancel below is
        // sent after it.
        stopWaitingTask();
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){

            // UniMag can't cancel an swipe Command
            return 0;
        }

        int loopNum = 0;
        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r;

        // Every branch below clears this before returning.
        isCommandRunning = true;
        waitForNotification();

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
            //UniJack
            sendCommand_helper("05", 0, respData);
            // UniJack returns 0 whatever the reply.
            isCommandRunning = false;
            return 0;

        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            // send the cancel command (0x05, 0x01), retrying up to three times
            if (!device_isConnected()) {
                // Both flags are cleared so a later transaction does not start already cancelled.
                // 1 matches NOT_CONNECTED in returnResult.
                cancelTransaction = false;
                isCommandRunning = false;
                return 1;
            }
            int cmd = 0x00;
            // Starts at 9, so a reply that is neither a timeout nor long enough to hold a status
            // ends the loop.
            int rt = 9;

            do {
                r = sendCommand_helper(Common.getHexStringFromBytes(
                                Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])),
                        0, respData);
                loopNum++;

                // no response: wait before retrying
                if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
                    // 21 marks no response and keeps the loop going after the pause.
                    rt = 21;

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (r == TaskManager.TaskStartRet.SUCCESS) {

                    if(respData.resData == null){
                        cancelTransaction = false;
                        isCommandRunning = false;
                        //---------------------------------------
                        return 21;
                        //---------------------------------------
                    }

                    // A one-byte zero reply means the reader timed out. On the third attempt the
                    // method gives up with 3.
                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        if (loopNum > 2){
                            cancelTransaction = false;
                            isCommandRunning = false;
                            //---------------------------------------
                            return 3;
                            //---------------------------------------
                        }
                        rt = 0x00;
                        cmd = 0x00;
                    } else {
                        rt = 9;
                        int len = respData.resData.length;

                        // Status and command bytes exist only in replies longer than 11 bytes. Any
                        // nonzero status becomes 9, which ends the loop.
                        if (len > 11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];

                            if (rt != 0) {
                                rt = 0x09;
                            }
                        }
                    }
                }


            } while (loopNum <= 2 && ((rt == 0 && cmd != 5) || rt == 21));

            // While msr_transaction is still active, only activateTransaction is cleared and
            // cancelTransaction stays set for that method to consume. With no transaction active
            // nothing would clear it, so it is cleared here.
            if (activateTransaction) {
                activateTransaction = false;
            } else {
                cancelTransaction = false;
            }
            isCommandRunning = false;
            // Only the result and reply of the last attempt are reported.
            return returnACK(r, respData);
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
            // BTPay
            r = sendCommand_helper("7346E131", 0, respData);
            isCommandRunning = false;
            return returnACK(r, respData);
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            // BTMAG
            r = sendCommand_helper("02531A01300379", 0, respData);
            isCommandRunning = false;
            return returnACK(r, respData);
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            // Augusta
            r = sendCommand_helper("7353011A0130", 0, respData);
            if (r == TaskManager.TaskStartRet.SUCCESS &&
                    (respData.resData == null || respData.resData.length == 0)) {
                isCommandRunning = false;
                return 21;
            }
            // A first byte of 0x15 gets exactly one resend, and the second result is returned
            // whatever it is.
            if (r == TaskManager.TaskStartRet.SUCCESS &&
                    respData.resData[0] == 0x15)
                // NACK: send again
                r = sendCommand_helper("7353011A0130", 0, respData);
            isCommandRunning = false;
            return returnACK(r, respData);
        } else {
            // other readers
            r = sendCommand_helper("734619", 0, respData);
            isCommandRunning = false;
            return returnACK(r, respData);
        }
    }

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * IDT_Device, and all listener callbacks below run there.
     */
    private Handler handler = new Handler();
    private Runnable runnableStartMSRSwipe = new Runnable() {
        public void run() {
            _msr_startSwipeCard();
        }
    };

    private Runnable runnableStartMSRSwipe_3in1 = new Runnable() {
        public void run() {
            m_recListener.swipeMSRData(cardData);
        }
    };

    /**
     * 0x18 reports timeout or cancel; 0x0A below reports a failed swipe.
     */
    private Runnable runnableSwipeTimeOut = new Runnable() {
        public void run() {
            m_recListener.timeout(0x18);
        }
    };

    private Runnable runnableSwipeFailed = new Runnable() {
        public void run() {
            m_recListener.timeout(0x0A);
        }
    };

    /**
     * Runs one card read with command 0x02/0x40 and reports it both as a return code and through
     * the listener on the handler's thread. Returns 0 for success, 1 for not connected, 3 for
     * timeout or cancel, 10 for a failed swipe, 0x15 (21) for no response, 0x8300 for a bad
     * length, and otherwise the value from returnACK.
     */
    private int msr_transaction() {

        //reset the flag to cancel the transaction
        cancelTransaction = false;

        if (!device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r;
        ResDataStruct respData = new ResDataStruct();

        // The same timeout is encoded into the command data and used as the wait for the reply.
        byte[] data = Common.encodeTags(emvTags, timeout);

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {

            waitForVivo();
        }

        int loopNum = 0;

        // Set before the send so msr_cancelMSRSwipe pauses 500 ms and leaves cancelTransaction for
        // the check after the send.
        activateTransaction = true;

        if (cancelTransaction) {
            r = TaskManager.TaskStartRet.SUCCESS;
        }

        r = sendCommand_helper(Common.getHexStringFromBytes(
                        Common.grsiP2Command((byte) 0x02, (byte) 0x40, data)),
                timeout, respData);
        loopNum++;

        // A cancel that arrived during the send turns any outcome into SUCCESS, and the flag is
        // consumed here.
        if (cancelTransaction) {
            r = TaskManager.TaskStartRet.SUCCESS;
            cancelTransaction = false;
        }

        int rt = 9;
        int cmd = 0x00;

        if (r == TaskManager.TaskStartRet.SUCCESS) {

            // error condition where there was no response
            if(respData.resData == null) {
                if (cancelTransaction)
                    r = TaskManager.TaskStartRet.SUCCESS;
                else
                {
                    isCommandRunning = false;
                    return 21;
                }
            }

            // a single zero byte means the command timed out
            if (respData.resData.length == 1 &&
                    respData.resData[0] == 0) {
                // timed out
                if (cancelTransaction)
                    r = TaskManager.TaskStartRet.SUCCESS;
                else {

                    // On timeout these reader types are also sent the 0x05/0x01 cancel. The
                    // listener then gets timeout(0x18), and the call returns 3.
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880){

                        sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                                (byte) 0x05, (byte) 0x01, new byte[0])),
                                0, respData);
                    }

                    activateTransaction = false;
                    handler.post(runnableSwipeTimeOut);
                    isCommandRunning = false;
                    return 3;
                }

            }

            // && binds tighter than ||, so this is (Kiosk III without SRED, or Vendi) with burst
            // mode and auto poll both on.
            if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && !_isSRED
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && isBurstModeOn &&
                    isAutoPollOn ) {


                if (respData.resData.length > 0) {
                    cardData = new IDTMSRData();
                    activateTransaction = false;

                    // When processCTLSData succeeds, cardData reaches the listener through
                    // swipeMSRData with result 0.
                    if (Common.processCTLSData(respData.resData, cardData)) {
                        cardData.result = 0x00;

                        handler.post(runnableStartMSRSwipe_3in1);
                        isCommandRunning = false;
                        return 0;
                    }

                    // cancelled
                    else if (cardData.cardData.length > 11 && cardData.cardData[11] == 0x08) {

                        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880){

                            sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                                    (byte) 0x05, (byte) 0x01, new byte[0])),
                                    0, respData);
                        }
                        activateTransaction = false;
                        handler.post(runnableSwipeTimeOut);
                        isCommandRunning = false;
                        return 3;
                    }
                }
            }else {
                rt = 9;
                int len = respData.resData.length;

                if (len > 11) {
                    rt = respData.resData[11];
                    cmd = respData.resData[10];

                    // make sure the command stopped running
                    if ((rt == 0x00 || rt == 0x23 || rt == 0x0A || rt == 0x57) &&
                            cmd == 0x02) {
                        cardData = new IDTMSRData();
                        activateTransaction = false;

                        // Reply layout: byte 10 echoes the command, byte 11 is the status, bytes
                        // 12-13 are a big-endian data length, and a full reply is that length plus
                        // 16. For example, 0x01 0x20 gives 288, so the reply must be 304 bytes;
                        // any other size becomes 0x8300.
                        int dataLen = ((respData.resData[12] & 0xFF) << 8)
                                | (respData.resData[13] & 0xFF);

                        if (dataLen + 16 != respData.resData.length) {
                            rt = 0x8300;
                        } else {
                            Common.parseCardData3in1(respData.resData, cardData);
                            if (rt != 0x0A) {
                                // keep the card swipe problem code, otherwise success
                                rt = 0x0000;
                            }
                        }

                        cardData.result = rt;
                        handler.post(runnableStartMSRSwipe_3in1);
                        isCommandRunning = false;
                        return rt;

                    }
                    //else if transaction canceled
                    else if (rt == 0x08) {
                        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

                            sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                                    (byte) 0x05, (byte) 0x01, new byte[0])),
                                    0, respData);
                        }
                        activateTransaction = false;
                        handler.post(runnableSwipeTimeOut);
                        isCommandRunning = false;
                        return 3;
                    } else if (rt != 0x00 && rt != 0x23) {
                        sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                                (byte) 0x05, (byte) 0x01, new byte[0])),
                                0, respData);
                        activateTransaction = false;
                        handler.post(runnableSwipeFailed);
                        isCommandRunning = false;
                        return 10;
                    }
                }
            }
        } else if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
            // 0x15 equals 21, the same code returnResult gives for NO_RESPONSE.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

                sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                            (byte) 0x05, (byte) 0x01, new byte[0])),
                        0, respData);
            }

            activateTransaction = false;
            handler.post(runnableSwipeTimeOut);
            isCommandRunning = false;
            return 0x15;
        }
        activateTransaction = false;

        if (cancelTransaction) {
            r = TaskManager.TaskStartRet.SUCCESS;
            cancelTransaction = false;
        }
        // The final code is also kept in cardSwipeErrorCode.
        cardSwipeErrorCode = returnACK(r, respData);
        isCommandRunning = false;
        return cardSwipeErrorCode;
    }

    /**
     * Only a SUCCESS send inspects the reply; every other result goes through returnResult. Any
     * exception while reading the reply gives 9.
     */
    private int returnACK(TaskManager.TaskStartRet ret, ResDataStruct respData) {
        if (ret == TaskManager.TaskStartRet.SUCCESS) {
            try {
                if (respData == null) {
                    return 21;
                } else if (respData.resData == null) {
                    return 21;
                }
                else {
                    // MiniSmart and Augusta report a timeout as a three byte NACK
                    if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
                            && respData.resData.length == 3 && respData.resData[0] == 0x15) {

                        // Exactly 0x15 0x81 0x00 counts as a timeout. Other three-byte NACKs go on
                        // to the general checks.
                        if (respData.resData[1] == (byte)0x81 &&
                            respData.resData[2] == 0x00) {
                            return 3;
                        }

                    }

                    if (respData.resData.length == 1 && respData.resData[0] == 0x0) {

                        // timed out
                        return 3;
                    }

                    // UniPay and 3 in 1 readers
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880
                            || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {

                        //Command if failed - return cmd error code
                        if (respData.resData.length > 11) {
                            // A nonzero status is returned as 0xEE00 | status, so status 0x0A
                            // gives 0xEE0A. Status 0 or a short reply falls through to
                            // returnResult, which gives 0.
                            if (respData.resData[11] != 0) {
                                return (0xEE00 | (int)respData.resData[11]);
                            }
                        }
                    } else { //else other devices
                        int check;

                        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
                            check = Common.Response.checkUMACK(respData.resData);
                        else
                            check = Common.Response.checkACK(respData.resData);

                        // A check value of 1 is an ACK and gives 0. Any other nonzero value gives
                        // 9, and 0 takes the error code from the reply.
                        if (1 == check) {
                            return 0;
                        } else if (check != 0) {
                            return 9;
                        }

                        // Device fails
                        return Common.Response.ErrorCode(respData.resData);
                    }
                }
            } catch (Exception ex) {

                return 9;
            }
        }

        return returnResult(ret);
    }

    /**
     * Maps a send result to a status code. SDK_BUSY returns the code of the task already running,
     * SUCCESS gives 0, and any unlisted result gives 9.
     */
    private int returnResult(TaskManager.TaskStartRet ret) {
        if (ret == TaskManager.TaskStartRet.SDK_BUSY) {
            return taskManager.getRuningTaskCode();
        } else if (ret == TaskManager.TaskStartRet.NO_READER) {
            return 18;
        } else if (ret == TaskManager.TaskStartRet.NO_CONFIG) {
            return 17;
        } else if (ret == TaskManager.TaskStartRet.NOT_CONNECTED) {
            return 1;
        } else if (ret == TaskManager.TaskStartRet.NOT_SUPPORTED) {
            return 20;
        } else if (ret == TaskManager.TaskStartRet.NO_RESPONSE) {
            return 21;
        } else {
            return ret == TaskManager.TaskStartRet.SUCCESS ? 0 : 9;
        }
    }

    /**
     * <pre>
     * For autoConfig and Card Calibration.
     * </pre>
     *
     * @param strXMLFilename XML file used to config the device.
     * @return State of command send.
     */
    public int autoConfig_start(String strXMLFilename) {

        // 0x7400 means a previous command has not finished.
        if (!readyForNextCommand) {
            return 0x7400;
        }

        TaskManager.TaskStartRet r;
        // An audio device must be selected (else 20) and volume must be in control (else 22)
        // before configuration starts.
        if (!isAudioDeviceSelected()) {
            return 20;
        } else if (!isVolumeInControl()) {
            return 22;
        } else {
            // Audio is made the reader channel and the player is reset before the XML-driven task
            // starts.
            taskManager.setReaderXommunication(_umMan);
            _umMan.getIntern_IOManager().resetPlayer();
            r = taskManager.task_start_autoConfig(strXMLFilename);
        }
        return returnResult(r);
    }

    /**
     * <pre>
     * Stop automatically configuring the current device.
     * </pre>
     */
    public void autoConfig_stop() {
        taskManager.task_stop();
    }

    /**
     * Stop waiting on the response of a command to the reader by stopping the running task.
     */
    public void stopWaitingTask() {
        TaskManager.RUNING_TASK current = taskManager.getState_getRunningTask();

        //Only stop if the background task are running
        if (current == TaskManager.RUNING_TASK.TASK_MSR ||
                current == TaskManager.RUNING_TASK.TASK_EMVL2 ||
                current == TaskManager.RUNING_TASK.TASK_CONNECT ||
                current == TaskManager.RUNING_TASK.TASK_COMMAND ||
                current == TaskManager.RUNING_TASK.TASK_AUTO_CONFIG ||
                current == TaskManager.RUNING_TASK.TASK_RKI)  {

            // The IO manager's wait is notified before the task is stopped, so a wait pending on
            // reader data does not hold up the stop.
            _umMan.getIntern_IOManager().notifyIoManager();
            taskManager.task_stop();
        }
    }

    /**
     * <pre>
     * set Timeout for mag command.
     * </pre>
     *
     * @param timeoutValue new timeout value
     * @return the result to indicate if setting is successful
     */
    public boolean setWaitingMSRResponseTimeout(final int timeoutValue) {
        // Index 0 is shared with setWaitingEMVResponseTimeout, so either one changes both. Index 1
        // is PIN and index 2 is APDU.
        return taskManager.setWaitingResponseTimeout(0, timeoutValue);
    }

    /**
     * <pre>
     * set Timeout for EMV mag command.
     * </pre>
     *
     * @param timeoutValue new timeout value.
     * @return the result to indicate if setting is successful
     */
    private boolean setWaitingEMVResponseTimeout(final int timeoutValue) {
        return taskManager.setWaitingResponseTimeout(0, timeoutValue);
    }

    public boolean setWaitingExchangeAPDUResponseTimeout(final int timeoutValue) {
        return taskManager.setWaitingResponseTimeout(2, timeoutValue);
    }

    /**
     * <pre>
     * set Timeout for PIN command.
     * </pre>
     *
     * @param timeoutValue new timeout value.
     * @return the result to indicate if setting is successful
     */
    public boolean setWaitingPINResponseTimeout(final int timeoutValue) {
        return taskManager.setWaitingResponseTimeout(1, timeoutValue);
    }

    /**
     * <pre>
     * Sets the EMV listener for the device.
     * </pre>
     *
     * @param callback Listener received data
     *                 from the connected device
     */
    public void setEMVListener(OnReceiverListener callback) {
        // The same callback is registered with both Common and IOManager.
        Common.setEMVListener(callback);
        IOManager.setEMVListener(callback);
    }

    public ReaderInfo.SupportStatus getSupportStatus(ReaderInfo.DEVICE_TYPE type) {
        return _umMan.getInfo_supportStatus(type);
    }

    /**
     * <pre>
     * UniPay EMV Tag Encryption.
     * </pre>
     *
     * @return the encrypted tags
     */
    public Map<String, byte[]> getUniPayEncryptedTags() {
        return encryptedTags;
    }

    /**
     * <pre>
     * UniPay EMV Tag Encryption.
     * </pre>
     *
     * @return the masked tags
     */
    public Map<String, byte[]> getUniPayMaskedTags() {
        return maskedTags;
    }

    /**
     * <pre>
     * UniPay start UniPay EMV
     * </pre>
     */
    public void startUniPayEMV() {
        executingUniPayEMV = true;
        // Each start replaces both maps. Before the first start, the getters return null.
        encryptedTags = new HashMap<String, byte[]>();
        maskedTags = new HashMap<String, byte[]>();
    }

    /**
     * <pre>
     * UniPay Complete UniPay EMV
     * </pre>
     */
    public void completeUniPayEMV() {
        executingUniPayEMV = true;
    }

    /**
     * <pre>
     * UniPay End UniPay EMV
     * </pre>
     */
    public void endUniPayEMV() {
        executingUniPayEMV = false;
    }

    /**
     * <pre>
     * Set if UniPay transaction is to be encrypted
     * </pre>
     */
    public void setEncryptedUniPay(boolean isEncrypted) {
        encryptedUniPay = isEncrypted;
    }

    /**
     * Checks the microphone by briefly recording from it.
     */
    private boolean isMicrophoneReady() {

        if (msr_isSwipeCardRunning()) {
            // this is correct if command is already running
            return true;
        }

        // Tried from highest to lowest. Only the first rate that yields a usable minimum buffer is
        // tested, because the loop breaks after it.
        int[] mSampleRates = new int[] { 48000, 44100, 32000, 24000, 22050, 16000 };
        int source = MediaRecorder.AudioSource.MIC;
        int channnel = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;

        for (int sampleRate : mSampleRates) {
            int min_size = AudioRecord.getMinBufferSize(sampleRate, channnel, encoding);
            if (min_size == AudioRecord.ERROR_BAD_VALUE) {
                continue;
            }

            if (min_size == AudioRecord.ERROR) {
                continue;
            }
            // Four times the minimum, so a minimum of 3840 bytes gives 15360.
            int buffer_size = 4 * min_size;
            AudioRecord _recorder;

            try {
                _recorder = new AudioRecord(source,sampleRate,channnel,encoding, buffer_size);
            } catch (IllegalArgumentException e) {
                return false;
            }

            if (_recorder == null)
                return false;

            if (_recorder.getState() != AudioRecord.STATE_INITIALIZED)
                return false;

            _recorder.startRecording();
            int returnVal = _recorder.getRecordingState();

            if (returnVal == AudioRecord.RECORDSTATE_RECORDING) {
                _recorder.stop();
            }

            // Stopped only if recording started, and released in either case before the result is
            // known.
            _recorder.release();

            if (returnVal == AudioRecord.RECORDSTATE_RECORDING) {
                return true;
            }
            break;
        }

        return false;
    }

}
