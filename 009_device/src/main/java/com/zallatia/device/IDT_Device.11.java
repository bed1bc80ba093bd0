/*
 * Sends ICC and EMV commands to a connected card reader as hex command strings through
 * sendCommand_helper, and turns the replies into int status codes or listener callbacks. Each icc_
 * method and emv_startTransaction first checks readyForNextCommand, the ICC selection and the
 * connection. Each then sets the shared static isCommandRunning and calls waitForNotification
 * before sending. emv_startTransaction builds the amount, other-amount and transaction-type tags,
 * then picks a command format by connectedDevice, and on success emv_secondResponse reads the
 * second response on a new thread. emv_controlLED_Transaction polls card presence around a
 * transaction and clears readyForNextCommand from the BEFORE stage until the AFTER stage ends, so
 * other commands are refused meanwhile.
 */
package com.zallatia.device;
import com.zallatia.device.Common.EMV_TRANSACTION_STAGE;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class IDT_Device {

    /**
     * Receives EMV results through emvTransactionData; the LED timeout path and the DEVICE_AUGUSTA
     * path call it directly, so it must be set before they run.
     */
    private OnReceiverListener m_recListener;
    /**
     * Static, so it is shared by every instance; emv_startTransaction resets it to false on each
     * call.
     */
    private static boolean emvCancelTransaction = false;
    /**
     * Chooses the fallback field of the transaction command: true sends "01" and false sends "00".
     * It is changed through emv_allowFallback and shared by all instances.
     */
    static boolean _allowFallback = true;
    /**
     * Copies of the last emv_startTransaction arguments. They are written before the connection
     * check, so they change even when that call returns 1.
     */
    static boolean _forceOnline = false;
    static int _timeout = 0;

    /**
     * Read by the MIDDLE-stage LED loop: once it is true, that loop stops polling and skips its
     * closing LED command.
     */
    private boolean runEMVTransaction = false;
    /**
     * True while emv_controlLED_Transaction runs and cleared at the end of each run.
     */
    private boolean runLEDControl = false;
    /**
     * Cleared by the BEFORE LED stage and restored by the AFTER stage; while it is false, every
     * icc_ method and emv_startTransaction return 0x7400 without touching the reader.
     */
    private boolean readyForNextCommand = true;
    /**
     * Public and static, so the flag is visible to any code and shared by all instances.
     */
    public static boolean isCommandRunning = false;

    /**
     * Selects the command format; the six listed device types make the icc_ serial-number and
     * terminal-ID methods return 0x14 without sending anything.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Reads the interface device serial number into respData. It returns 0x7400 while the LED
     * stage holds the reader, and 0x14 when no ICC device is selected or the device is one of the
     * six listed types. It returns 1 when disconnected, and otherwise the value returnACK derives
     * from the reply.
     */
    public int icc_getInterfaceDeviceSerialNumber(ResDataStruct respData) {
        int ret;
        TaskStartRet taskRet;

        if (!readyForNextCommand) {
            return 0x7400;
        }

        if (!isICCDeviceSelected()) {
            return 0x14;
        }

        if (!device_isConnected()) {
            return 1;
        }

        // Set before waitForNotification, so the shared flag shows a command is in progress while
        // the reply is awaited.
        isCommandRunning = true;

        waitForNotification();

        // This device check runs only after waitForNotification, so these types wait before
        // getting 0x14.
        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP4880
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            ret = 0x14;
        }
        else {
            String cmd = "72468601";
            int timeout = 0;
            // respData receives the reply, and returnACK turns taskRet and that reply into the int
            // result; isCommandRunning is cleared first.
            taskRet = sendCommand_helper(cmd, timeout, respData);
            isCommandRunning = false;
            return returnACK(taskRet, respData);
        }
        return ret;
    }

    /**
     * Writes data as the interface device serial number. It uses the getter's checks in the same
     * order plus a length check: an empty array returns 0x6B00, and a null array throws
     * NullPointerException at data.length before anything is sent.
     */
    public int icc_setInterfaceDeviceSerialNumber(byte[] data, ResDataStruct respData) {
        int ret;
        TaskStartRet taskRet;

        if (!readyForNextCommand) {
            return 0x7400;
        }

        if (!isICCDeviceSelected()) {
            return 0x14;
        }

        if (!device_isConnected()) {
            return 1;
        }

        int dataLen = data.length;

        if (dataLen < 1) {
            return 0x6B00;
        }

        isCommandRunning = true;

        waitForNotification();

        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP4880
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            ret = 0x14;
        }
        else {
            // The bytes are appended as hex text after the fixed prefix, so the whole request
            // travels as one hex string.
            String value = Common.bytesToHex(data);
            String cmd = "72468603" + value;
            int timeout = 0;
            taskRet = sendCommand_helper(cmd, timeout, respData);
            isCommandRunning = false;
            return returnACK(taskRet, respData);
        }
        return ret;
    }

    /**
     * Same flow and return codes as icc_getInterfaceDeviceSerialNumber, with a different fixed
     * command.
     */
    public int icc_getTerminalId(ResDataStruct respData) {
        int ret;
        TaskStartRet taskRet;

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

        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP4880
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            ret = 0x14;
        }
        else {
            String cmd = "72468701";
            int timeout = 0;
            taskRet = sendCommand_helper(cmd, timeout, respData);
            isCommandRunning = false;
            return returnACK(taskRet, respData);
        }
        return ret;
    }

    /**
     * Same checks and codes as icc_setInterfaceDeviceSerialNumber, including 0x6B00 for an empty
     * array, but with the terminal ID command prefix.
     */
    public int icc_setTerminalId(byte[] data, ResDataStruct respData) {
        int ret;
        TaskStartRet taskRet;

        if (!readyForNextCommand) {
            return 0x7400;
        }

        if (!isICCDeviceSelected()) {
            return 0x14;
        }

        if (!device_isConnected()) {
            return 1;
        }

        int dataLen = data.length;

        if (dataLen < 1) {
            return 0x6B00;
        }

        isCommandRunning = true;

        waitForNotification();

        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP4880
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
            ret = 0x14;
        }
        else {
            String value = Common.bytesToHex(data);
            String cmd = "72468703" + value;
            int timeout = 0;
            taskRet = sendCommand_helper(cmd, timeout, respData);
            isCommandRunning = false;
            return returnACK(taskRet, respData);
        }
        return ret;
    }

    /**
     * Drives the reader's LED commands around a transaction by polling card presence every 100 ms
     * through icc_getICCReaderStatus_LEDControl. BEFORE waits up to timeout seconds for a card,
     * and AFTER waits with no limit for its removal. MIDDLE waits while a card stays seated until
     * runEMVTransaction becomes true. It returns false only when BEFORE times out.
     */
    private boolean emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE transactionStage, int timeout) {
        // Stays 0x09 in the MIDDLE stage because the status is not queried there, so no opening
        // LED command is sent in that stage.
        int ret = 0x09;
        ResDataStruct respData = new ResDataStruct();
        IDTEMVData emvData = new IDTEMVData();
        ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
        long sleepTime = 100;

        runLEDControl = true;

        // Preset to true so that in the MIDDLE stage, where no first status query is made, the
        // wait loop is entered at least once unless runEMVTransaction is already true.
        iccStatus.cardSeated = true;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        // Start of the BEFORE wait; the limit compares elapsed milliseconds with timeout*1000, so
        // timeout 30 allows 30000 ms.
        long time = System.currentTimeMillis();

        if(transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION)
            ret = icc_getICCReaderStatus_LEDControl(iccStatus);

        if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION) {
            // Blocks every icc_ method and emv_startTransaction from here until the AFTER stage
            // restores the flag.
            readyForNextCommand = false;
            // The first LED command is sent only if the status read succeeded and showed no card.
            if(ret == 0 && iccStatus.cardSeated == false) {
                sendCommand_helper("7246200201F4", 5, respData);
            }
            //waiting for card insertion
            while(iccStatus.cardSeated == false) {
                // With timeout 0 this is true on the first pass, so a missing card fails at once.
                if(System.currentTimeMillis() - time >= timeout*1000) {
                    // Result 8 reports the timeout to the listener. The nested AFTER call then
                    // waits until no card is reported, sends the closing command and restores
                    // readyForNextCommand before false is returned.
                    emvData.result = 8;
                    m_recListener.emvTransactionData(emvData);

                    emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, 0);
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // The return code is ignored here; only the cardSeated value left in iccStatus
                // decides whether to keep waiting.
                icc_getICCReaderStatus_LEDControl(iccStatus);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            // Sent only once a card is seated, after a 100 ms pause.
            sendCommand_helper("7246200101F4", 5, respData);
        }
        else if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION) {
            // Unlike BEFORE, this stage has no time limit: after the optional LED command it keeps
            // polling for as long as a card is reported.
            if(ret == 0 && iccStatus.cardSeated == true) {
                sendCommand_helper("7246200201F4", 5, respData);
            }
            //waiting for card removal
            while(iccStatus.cardSeated == true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                icc_getICCReaderStatus_LEDControl(iccStatus);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            // readyForNextCommand is restored only after this closing LED command, so no other
            // command can interleave with it.
            sendCommand_helper("7246200001F4", 5, respData);

            readyForNextCommand = true;
        }
        else {
            // MIDDLE stage: polling stops when the card leaves or runEMVTransaction turns true,
            // and the closing LED command is sent only in the first case.
            while(iccStatus.cardSeated == true && runEMVTransaction == false) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                icc_getICCReaderStatus_LEDControl(iccStatus);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if(runEMVTransaction == false) {
                sendCommand_helper("7246200001F4", 5, respData);
            }
        }
        // Also cleared by the nested AFTER call on the BEFORE timeout path.
        runLEDControl = false;
        return true;
    }

    static boolean _82Found = false;
    public static IDTEMVData checkCID82(IDTEMVData emvData) {
        Map<String, byte[]> unencryptedTags = emvData.unencryptedTags;
        return emvData;
    }

    /**
     * For the DEVICE_AUGUSTA type, runs on a worker thread: the BEFORE LED stage, then the start
     * command, then emv_secondResponse in mode 1. Failures are reported to m_recListener instead
     * of being returned: 0x5025 for an empty, short or rejected reply, and 8 for a reply starting
     * 15 81 00. Each failure is followed by the AFTER LED stage and clears isCommandRunning.
     */
    private void emv_startTransaction_Augusta(final String _fallback, final byte[] _baTimeout, final String _tagsString, final int _timeout) {
        ResDataStruct respData = new ResDataStruct();
        TaskStartRet taskRet;
        byte[] resBytes = null;
        IDTEMVData emvData = new IDTEMVData();
        boolean bExit = false;
        // Every branch either returns or sets bExit, so the body runs once.
        do {
            // A false result means no card arrived in time, and the LED method has already
            // reported result 8 and run the AFTER stage.
            if (!emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION, _timeout)) {
                isCommandRunning = false;
                return;
            }

            // The two-byte timeout is sent twice, after the fallback field and before the tag
            // TLVs.
            taskRet = sendCommand_helper("72460501" + _fallback + Common.bytesToHex(_baTimeout) + Common.bytesToHex(_baTimeout) + _tagsString, _timeout, respData);
            resBytes = respData.resData;
            // The empty reply is checked first so that the later branches can index resData.
            if (respData.resData == null || respData.resData.length == 0) {
                emvData.result = 0x5025;
                m_recListener.emvTransactionData(emvData);
                emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, _timeout);
                isCommandRunning = false;
                return;
            } else if (respData.resData.length == 9 && resBytes[3] == 0x15) {
                emvData.result = 0x5025;
                m_recListener.emvTransactionData(emvData);
                emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, _timeout);
                isCommandRunning = false;
                return;
            } else if (respData.resData.length == 3 && resBytes[0] == 0x15) {
                emvData.result = 0x5025;
                m_recListener.emvTransactionData(emvData);
                emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, _timeout);
                isCommandRunning = false;
                return;
            } else if (respData.resData.length == 2) {
                emvData.result = 0x5025;
                m_recListener.emvTransactionData(emvData);
                emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, _timeout);
                isCommandRunning = false;
                return;
            } else if (taskRet != TaskStartRet.SUCCESS) {
                emvData.result = 0x5025;
                m_recListener.emvTransactionData(emvData);
                emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, _timeout);
                isCommandRunning = false;
                return;
            } else if ((respData.resData[0] == 0x15) && (respData.resData[1] == (byte) 0x81) && (respData.resData[2] == (byte) 0x00)) {
                emvData.result = 8;
                m_recListener.emvTransactionData(emvData);
                emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, _timeout);
                isCommandRunning = false;
                return;
            } else {
                bExit = true;
            }
        } while (bExit == false);
        final int _mode = 1;
        emv_secondResponse(_timeout, _mode);
    }
    /**
     * Static setter: it affects the next emv_startTransaction of every instance on the device
     * types that send a fallback field.
     */
    public static void emv_allowFallback(boolean fallback) {
        _allowFallback = fallback;
    }

    /**
     * Starts an EMV transaction. Tags 9F02 and 9C in the caller's tags take precedence over
     * dAmount and transactionType; when absent, they are built from those arguments. The command
     * form depends on connectedDevice. It returns 0x7400, 0x14 (no ICC device or a DEVICE_UNIPAY
     * type) or 1 before sending, and 0 at once for DEVICE_AUGUSTA, whose work continues on its own
     * thread.
     */
    public int emv_startTransaction(double dAmount, double dOtherAmount, int transactionType, int timeout, byte[] tags, boolean forceOnline) {

        // Returned when the reply is empty on the BTPAY and MINISMART_II paths.
        int ret = 0x09;
        ResDataStruct respData = new ResDataStruct();
        TaskStartRet taskRet;
        byte[] resBytes = null;
        String tagsString = "";
        byte[] baAmount = null;
        byte[] baOtherAmount = null;
        byte[] baTransactionType = null;

        if (!readyForNextCommand) {
            return 0x7400;
        }

        if (!isICCDeviceSelected() || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            return 0x14;
        }

        // Reset on each start; these static fields are written before the connection check.
        emvCancelTransaction = false;
        _forceOnline = forceOnline;
        _timeout = timeout;

        if (!device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();
        // Two bytes, low byte first: timeout 300 (0x12C) becomes {0x2C, 0x01}, and values above
        // 65535 lose their high bits.
        byte[] baTimeout = new byte[]
                {(byte) (timeout & 0xFF), (byte) (timeout >> 8 & 0xFF),};

        if (tags == null) {
            tags = new byte[0];
        }
        // The caller's tags are parsed as TLV; the "tags" entry holds them keyed by tag name in
        // hex.
        Map<String, Map<String, byte[]>> TLV = Common.processTLV(tags);
        Map<String, byte[]> unencryptedTags;
        if (TLV != null && TLV.containsKey("tags")) {
            unencryptedTags = TLV.get("tags");
        } else {
            unencryptedTags = null;
        }

        if (unencryptedTags != null) {
            baAmount = unencryptedTags.get("9F02");
            baTransactionType = unencryptedTags.get("9C");
        } else {
            baAmount = null;
            baTransactionType = null;
        }

        // Builds cents from the decimal text of dAmount: 12.5 splits into "12" and "5", giving
        // 1200 + 5*10 = 1250. For 3.456 only "45" is kept, giving 345, so extra digits are cut,
        // not rounded.
        if (baAmount == null) {
            baAmount = new byte[6];
            long lAmount = 0;
            int nType = 0;
            String strAmount = String.valueOf(dAmount);
            String[] numbers = strAmount.split("\\.");
            lAmount = Long.valueOf(numbers[0]);

            lAmount = lAmount * 100;

            if (numbers.length > 1 && numbers[1] != null) {
                if (numbers[1].length() == 1) {
                    lAmount += Long.valueOf(numbers[1]) * 10;
                } else {
                    if (numbers[1].length() == 2) {
                        lAmount += Long.valueOf(numbers[1]);
                    } else {
                        lAmount += Long.valueOf(numbers[1].substring(0, 2));
                    }
                }
            }

            // Packs the cents into six BCD bytes from the right, two digits per byte, so 1250
            // gives 00 00 00 00 12 50; up to 12 digits fit, and higher digits are dropped.
            for (int i = 5; i >= 0; i--) {

                int temp = (int) (lAmount % 100);
                nType = temp / 10;
                nType = (nType << 4);
                nType = (nType | (temp % 10));
                byte bcd = (byte) nType;

                baAmount[i] = bcd;
                lAmount = lAmount / 100;
            }
            unencryptedTags.put("9F02", baAmount);
        }

        // The transaction type is stored as its low byte only.
        if (baTransactionType == null) {
            baTransactionType = new byte[1];
            baTransactionType[0] = (byte) transactionType;
            unencryptedTags.put("9C", baTransactionType);
        }

        // BTPAY path: the other amount is rounded to the nearest cent, and no fallback field is
        // sent.
        if (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB) {
            //Get Other Amount
            if (unencryptedTags != null) {
                baOtherAmount = unencryptedTags.get("9F03");
            }
            if (baOtherAmount == null) {
                baOtherAmount = new byte[6];
                // The product is rounded to the nearest cent.
                dOtherAmount = dOtherAmount * 100;
                // For example, 2.5 becomes 250.0 and rounds to 250, which the loop below packs as
                // 00 00 00 00 02 50.
                long lAmount = Math.round(dOtherAmount);
                int nType = 0;
                for (int i = 5; i >= 0; i--) {
                    int temp = (int) (lAmount % 100);
                    nType = temp / 10;
                    nType = (nType << 4);
                    nType = (nType | (temp % 10));
                    byte bcd = (byte) nType;
                    baOtherAmount[i] = bcd;
                    lAmount = lAmount / 100;
                }
                unencryptedTags.put("9F03", baOtherAmount);
            }
            tagsString = Common.getTagString(unencryptedTags);
            taskRet = sendCommand_helper("724601" + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString, timeout, respData);
            resBytes = respData.resData;
            if (respData.resData == null || respData.resData.length == 0) {
                isCommandRunning = false;
                return ret;
            } else if (respData.resData.length == 9 && resBytes[3] == 0x15) {
                isCommandRunning = false;
                return (resBytes[5] + resBytes[4] * 256);
            } else if (respData.resData.length == 3 && resBytes[0] == 0x15) {
                isCommandRunning = false;
                return (resBytes[2] + resBytes[1] * 256);
            } else if (respData.resData.length == 2) {
                isCommandRunning = false;
                return (resBytes[1] + resBytes[0] * 256);
            } else if (taskRet != TaskStartRet.SUCCESS) {
                isCommandRunning = false;
                return (resBytes[2] + resBytes[1] * 256);
            } else if ((respData.resData[0] == 0x00) && (respData.resData[1] == (byte) 0x0D)) {
                isCommandRunning = false;
                return 3;
            }
        } else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
            String _fallback = "";
            if (_allowFallback) {
                _fallback = "01";
            } else {
                _fallback = "00";
            }
            //Get Other Amount
            if (unencryptedTags != null) {
                baOtherAmount = unencryptedTags.get("9F03");
            }
            if (baOtherAmount == null) {
                baOtherAmount = new byte[6];
                dOtherAmount = dOtherAmount * 100;
                long lAmount = (long) dOtherAmount;
                int nType = 0;
                for (int i = 5; i >= 0; i--) {
                    int temp = (int) (lAmount % 100);
                    nType = temp / 10;
                    nType = (nType << 4);
                    nType = (nType | (temp % 10));
                    byte bcd = (byte) nType;
                    baOtherAmount[i] = bcd;
                    lAmount = lAmount / 100;
                }
                unencryptedTags.put("9F03", baOtherAmount);
            }
            tagsString = Common.getTagString(unencryptedTags);

            // Values are copied into final locals so the anonymous Runnable can capture them.
            if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
                // Augusta runs the whole transaction on its own thread
                final String __fallback = _fallback;
                final byte[] __baTimeout = baTimeout;
                final String __tagsString = tagsString;
                final int __timeout = timeout;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        emv_startTransaction_Augusta(__fallback, __baTimeout, __tagsString, __timeout);
                    }
                }).start();

                // 0 only means the thread was started; the outcome reaches the listener.
                return 0;
            }

            taskRet = sendCommand_helper("72460501" + _fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString, timeout, respData);
            resBytes = respData.resData;
            if (respData.resData == null || respData.resData.length == 0) {
                isCommandRunning = false;
                return ret;
            } else if (respData.resData.length == 9 && resBytes[3] == 0x15) {
                isCommandRunning = false;
                return (resBytes[5] + resBytes[4] * 256);
            } else if (respData.resData.length == 3 && resBytes[0] == 0x15) {
                isCommandRunning = false;
                return (resBytes[2] + resBytes[1] * 256);
            } else if (respData.resData.length == 2) {
                isCommandRunning = false;
                return (resBytes[1] + resBytes[0] * 256);
            } else if (taskRet != TaskStartRet.SUCCESS) {
                isCommandRunning = false;
                return (resBytes[2] + resBytes[1] * 256);
            } else if ((respData.resData[0] == 0x15) && (respData.resData[1] == (byte) 0x81) && (respData.resData[2] == (byte) 0x00)) {
                isCommandRunning = false;
                return 3;
            }
        } else {
            // Remaining device types: the request data is wrapped by Common.grsiP2Command and
            // retried, and the other amount is truncated as in the previous branch.
            String _fallback = "";
            if (_allowFallback) {
                _fallback = "01";
            } else {
                _fallback = "00";
            }
            //Get Other Amount
            if (unencryptedTags != null) {
                baOtherAmount = unencryptedTags.get("9F03");
            }
            if (baOtherAmount == null) {
                baOtherAmount = new byte[6];
                dOtherAmount = dOtherAmount * 100;
                long lAmount = (long) dOtherAmount;
                int nType = 0;
                for (int i = 5; i >= 0; i--) {
                    int temp = (int) (lAmount % 100);
                    nType = temp / 10;
                    nType = (nType << 4);
                    nType = (nType | (temp % 10));
                    byte bcd = (byte) nType;
                    baOtherAmount[i] = bcd;
                    lAmount = lAmount / 100;
                }
                unencryptedTags.put("9F03", baOtherAmount);
            }

            //Set 5F2A (currency code 0840), 9A (yyMMdd) and 9F21 (HHmmss) from the current time
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            // Both formats use the default time zone and separate Calendar reads, so the date and
            // time can come from either side of a midnight boundary.
            String currentDate = sdf.format(Calendar.getInstance().getTime());
            SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
            String currentTime = stf.format(Calendar.getInstance().getTime());

            //Add new dates in tags
            unencryptedTags.put("5F2A", new byte[]{0x08, 0x40});
            unencryptedTags.put("9A", Common.getBytesFromHexString(currentDate));
            unencryptedTags.put("9F21", Common.getBytesFromHexString(currentTime));

            //Build tags string
            tagsString = Common.getTagString(unencryptedTags);

            // The fallback field, the timeout twice and the TLVs are joined as hex text, then
            // turned back into bytes for the wrapper.
            byte[] data = Common.hexStringToByteArray(_fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString);
            // for UniPay III and UniPay I V
            if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                // Only DEVICE_UNIPAY_III and DEVICE_UNIPAY_I_V, not their USB or BT types, call
                // waitForVivo first.
                waitForVivo();
            }
            // Up to three sends: num counts attempts, and the loop stops early once byte 11 of the
            // reply is 0x63 and byte 10 is 0x60.
            int num = 0;
            int cmd = 0;
            do {
                taskRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x10, data)), timeout, respData);
                Common.base16Encode(respData.resData);

                num++;

                if (taskRet == TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 0x15;
                    } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00) {
                        isCommandRunning = false;
                        return 3;
                    } else {
                        ret = 0x09;
                        int len = respData.resData.length;
                        // Replies of 11 bytes or fewer leave ret at 0x09, which forces another try
                        // while attempts remain.
                        if (len > 11) {
                            ret = respData.resData[11];
                            cmd = respData.resData[10];
                        }
                    }
                }
            } while (num <= 2 && (ret != 0x63 || cmd != 0x60));
            // After three tries without 0x63, the value from returnACK is returned and no
            // second-response thread starts.
            if (ret != 0x63) {
                isCommandRunning = false;
                return returnACK(taskRet, respData);
            }
        }
        // Reached by the non-AUGUSTA paths whose reply was not an early return; the thread reads
        // the second response while the caller gets the value from returnACK at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int _mode = 1;
                emv_secondResponse(timeout, _mode);
            }
        }).start();
        return returnACK(taskRet, respData);
    }

}
