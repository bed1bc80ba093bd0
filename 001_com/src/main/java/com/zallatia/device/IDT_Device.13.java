package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;
import java.util.Map;

/**
 * Device facade whose ICC methods share one pattern: validate, raise isCommandRunning, call
 * waitForIdle, send a hex command string, map the result to an int code. The state flags below are
 * static, so every instance sees the same values.
 */
public class IDT_Device {

    private final CommManagerAudio audioCommManager;
    private final TaskManager taskManager;

    private static IDTechUsbHid usbHid = null;

    private IDTechBluetooth bluetooth = null;

    private OnReceiverListenerPIN pinListener;
    private OnReceiverListenerLCD lcdListener;
    private Map<String, byte[]> dataByKey = null;

    private BluetoothMsgHandler bluetoothMsgHandler = null;

    /**
     * Number of sends the GRSI exchange may make. The loop always sends once, so 1 or less means a
     * single attempt.
     */
    public static int maxLoopNum = 1;
    private static boolean autoAuthenticateTransaction = false;
    /**
     * Every ICC method here returns 29696 without sending anything if either this or
     * readyForCardSwipe is false.
     */
    public static boolean readyForNextCommand = true;
    public static boolean isNotificationOn = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    public static boolean _isTTK = false;

    public static boolean _isThales = false;

    public static boolean _isSRED = false;


    /**
     * Set when an ICC response carries status bytes 62 83. Nothing in this method clears it.
     */
    private static boolean blockedApplicationFound = false;

    /**
     * The check order fixes which code wins: a null resData gives 27392, then busy gives 29696,
     * not connected gives 1, then bad input length gives 27392.
     */
    public int icc_exchangeAPDU(byte[] dataInBytes, APDUResponseStruct resData) {
        TaskManager.TaskStartRet ret = null;

        if (resData == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (dataInBytes == null || dataInBytes.length > 2032) {
            return 27392;
        }
        // Returns 20 when a TTK, SRED or Thales flag is set, unless the reader supports EMV and is
        // not an Augusta. The next check then rejects TTK on any reader.
        if (!(supportsEmv() && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
                && (_isTTK || _isSRED || _isThales)) {
            return 20;
        }
        if (_isTTK) {
            return 20;
        }
        // Raised before waiting and lowered on every return below, so the flag covers the whole
        // exchange.
        isCommandRunning = true;

        IDT_Device.waitForIdle();

        ResDataStruct result = new ResDataStruct();
        String command = "724641";
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
            command = "724661";
        }

        // Only these readers get a command sent. For any other type ret stays null and result is
        // never filled.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
            UMLog.i("EMV_KERNEL", "C-APDU ICC Original Command: " + command + Common.getHexStringFromBytes(dataInBytes));
            ret = sendCommand(command + Common.getHexStringFromBytes(dataInBytes), 0, result);

            String temp = null;

            if (ret == TaskManager.TaskStartRet.SUCCESS)
                temp = Common.getHexStringFromBytes(result.resData);

            UMLog.i("EMV_KERNEL", "R-APDU ICC Original Response: " + temp);
        }

        int responseCode = mapResponseCode(ret, result);

        if (responseCode == 0) {
            // At least 5 bytes are needed because byte 4 selects the layout below.
            if (result.resData == null || result.resData.length < 5) {
                isCommandRunning = false;
                return 7;
            }
            if (result.resData.length > 2) {
                // Status bytes sit 5 and 4 from the end. The plain layout overwrites them with 0
                // further down, so blockedApplicationFound may be the only trace of 62 83.
                resData.SW1 = result.resData[result.resData.length - 5];
                resData.SW2 = result.resData[result.resData.length - 4];
                if (resData.SW1 == (byte) 0x62 && resData.SW2 == (byte) 0x83) {
                    UMLog.i("EMV_KERNEL", "BLOCKED APPLICATION FOUND");
                    blockedApplicationFound = true;
                }
            }
            byte[] outputData = result.resData;

            int length = outputData.length;
            if (outputData[4] == 0x00 || outputData[4] == 0x02) {
                if (length < 8) {
                    isCommandRunning = false;
                    return 7;
                }
                // The plain payload drops 5 leading and 3 trailing bytes. For example, length 20
                // gives 12 bytes copied from indices 5 to 16.
                resData.response = new byte[length - 8];
                int responseTemp = 0;
                for (int i = 5; i < length - 3; i++) {
                    resData.response[responseTemp++] = outputData[i];
                }
                resData.ksn = new byte[0];
                resData.hasKSN = false;
                resData.hasEncryption = false;
                resData.SW1 = 0;
                resData.SW2 = 0;
            }
            if (outputData[4] == 0x01) {
                // length < 6 is tested first so that byte 5 can be read. With a KSN the minimum is
                // 21, which leaves a 0-byte response.
                if (length < 6 || length < (outputData[5] == 0x0A ? 21 : 11)) {
                    isCommandRunning = false;
                    return 7;
                }
                resData.hasKSN = false;
                resData.hasEncryption = true;
                if (outputData[5] == 0x0A) {
                    resData.hasKSN = true;
                    int ksnTemp = 0;
                    resData.ksn = new byte[10];
                    for (int i = 6; i < 16; i++) {
                        resData.ksn[ksnTemp++] = outputData[i];
                    }
                    //encrypted response data
                    int responseTemp = 0;
                    // The KSN occupies bytes 6 to 15 and the payload starts at 16. For example,
                    // length 30 gives 9 bytes from 16 to 24, with SW1 at 25 and SW2 at 26.
                    int responseLen = length - 16 - 3 - 2;
                    resData.response = new byte[responseLen];
                    for (int i = 0; i < responseLen; i++) {
                        resData.response[responseTemp++] = outputData[i + 16];
                    }
                    //receive sw1 sw2
                    resData.SW1 = outputData[length - 5];
                    resData.SW2 = outputData[length - 4];

                } else {
                    resData.ksn = new byte[0];
                    //encrypted response data
                    int responseTemp = 0;
                    // Without a KSN the payload starts at 6. For example, length 20 gives 9 bytes
                    // from 6 to 14, with SW1 at 15 and SW2 at 16.
                    int responseLen = length - 6 - 3 - 2;
                    resData.response = new byte[responseLen];
                    for (int i = 0; i < responseLen; i++) {
                        resData.response[responseTemp++] = outputData[i + 6];
                    }
                    //receive sw1 sw2
                    resData.SW1 = outputData[length - 5];
                    resData.SW2 = outputData[length - 4];
                }
            }
        }

        isCommandRunning = false;

        return responseCode;
    }

    /**
     * Exchanges an APDU wrapped in a GRSI P2 command, retrying up to maxLoopNum times.
     */
    public int icc_exchangeAPDU(byte[] dataInBytes, ResDataStruct resData) {
        byte grsi_p1;
        int loopCount;
        loopCount = 0;
        grsi_p1 = (byte) 0x2C;
        byte[] inner;
        byte grsi_p2;
        grsi_p2 = 0x13;
        int grsi_length;
        byte grsi_transaction_responseCode = 0;
        byte grsi_bytes_responseCode;
        grsi_bytes_responseCode = 0x09;
        TaskManager.TaskStartRet ret;

        // resData is checked first, so its statusCode can record every later failure.
        if (resData == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            resData.statusCode = 29696;
            return 29696;
        }

        if (!supportsEmv()) {
            resData.statusCode = 20;
            return 20;
        }

        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }

        // Null and empty input are both rejected here, unlike the APDUResponseStruct overload,
        // which accepts empty input.
        grsi_length = dataInBytes == null ? 0 : dataInBytes.length;
        if (grsi_length <= 0 || grsi_length > 2032) {
            resData.statusCode = 27392;
            return 27392;
        }

        // 0x20 is prepended to the APDU, so the wrapped buffer is one byte longer than the input.
        inner = new byte[grsi_length + 1];
        inner[0] = 0X20;
        System.arraycopy(dataInBytes, 0, inner, 1, grsi_length);

        isCommandRunning = true;

        IDT_Device.waitForIdle();

        while (true) {

            ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(grsi_p1, grsi_p2, inner)), 0, resData);

            loopCount++;
            if (ret == TaskManager.TaskStartRet.SUCCESS) {
                if (resData.resData == null) {
                    resData.statusCode = 21;
                    // Both malformed-reply exits call iccPowerOffRetry before returning.
                    iccPowerOffRetry();
                    isCommandRunning = false;
                    return 21;
                }

                if (resData.resData.length == 1 && resData.resData[0] == 0) {
                    resData.statusCode = 3;
                    iccPowerOffRetry();
                    isCommandRunning = false;
                    return 3;
                }

                // Reset on each successful send. A reply of 11 bytes or fewer therefore keeps 0x09
                // and counts as not done.
                grsi_bytes_responseCode = 0x09;
                int length = resData.resData.length;

                if (length > 11) {
                    grsi_bytes_responseCode = resData.resData[11];
                    grsi_transaction_responseCode = resData.resData[10];

                    // EE F0 in bytes 10 and 11 ends the loop at once, whatever retries remain.
                    if (grsi_transaction_responseCode == (byte) 0xEE
                            && grsi_bytes_responseCode == (byte) 0xF0) {
                        break;
                    }

                    // Any nonzero byte 11 is collapsed to 0x09, so only the values 00 and 09 reach
                    // the retry test.
                    if (grsi_bytes_responseCode != 0x00) {
                        grsi_bytes_responseCode = 0x09;
                    }
                }
            }

            if (loopCount < maxLoopNum) {
                // Retries until byte 11 is 00 and byte 10 is 2C, or until maxLoopNum sends have
                // been made. When a send fails, the codes from the previous attempt carry over
                // into this test.
                if (grsi_bytes_responseCode != 0x00 || grsi_transaction_responseCode != 0x2c) {
                    try {
                        // An interrupt only cuts the 100 ms pause short. The loop still retries.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            }
            break;
        }

        int responseCode = mapResponseCode(ret, resData);

        // Parsing runs whatever code was mapped, including after the last failed attempt.
        parseResponseData(resData, 0);
        isCommandRunning = false;
        resData.statusCode = responseCode;
        return responseCode;
    }

    /**
     * Exchange encrypted APDU Command
     */
    public int icc_exchangeEncryptedAPDU(byte[] dataInBytes, byte[] KSN, APDUResponseStruct resData) {
        TaskManager.TaskStartRet ret = null;

        if (resData == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (dataInBytes == null || dataInBytes.length > 2032) {
            return 27392;
        }
        // Beyond the EMV requirement, these reader types are refused with 20 even when they
        // support EMV.
        if (!supportsEmv()
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }
        // A KSN may be null or exactly 10 bytes.
        if (KSN != null && KSN.length != 10) {
            return 27392;
        }

        isCommandRunning = true;

        IDT_Device.waitForIdle();

        ResDataStruct result = new ResDataStruct();

        // UniPay readers take the APDU without the KSN. Other readers get 0A followed by the KSN
        // ahead of the APDU.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            ret = sendCommand("724663" + Common.getHexStringFromBytes(dataInBytes), 0, result);
        } else {
            ret = sendCommand("7246630A" + Common.getHexStringFromBytes(KSN) + Common.getHexStringFromBytes(dataInBytes), 0, result);
        }

        int responseCode = mapResponseCode(ret, result);

        if (responseCode == 0) {
            byte[] outputData = result.resData;

            int length = outputData.length;
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
                if (length < 7) {
                    isCommandRunning = false;
                    return 7;
                }
                int responseTemp = 0;
                // The UniPay payload drops 4 leading and 3 trailing bytes. For example, length 15
                // gives 8 bytes copied from indices 4 to 11.
                int responseLen = length - 7;
                resData.response = new byte[responseLen];
                for (int i = 0; i < responseLen; i++) {
                    resData.response[responseTemp++] = outputData[i + 4];
                }
            } else {
                // length < 5 guards the read of byte 4. The 00 layout also reads bytes 5 and 6, so
                // it needs 7.
                if (length < 5 || (outputData[4] == 0x00 && length < 7)) {
                    isCommandRunning = false;
                    return 7;
                }

                resData.hasKSN = false;
                resData.hasEncryption = false;
                // The 00 layout sets only ksn and the status bytes. resData.response is left as
                // the caller passed it.
                if (outputData[4] == 0x00) {
                    resData.ksn = new byte[0];
                    //receive sw1 sw2
                    resData.SW1 = outputData[5];
                    resData.SW2 = outputData[6];
                }
                // If byte 4 is neither 00 nor 01, only the two flags are cleared.
                if (outputData[4] == 0x01) {
                    if (length < 6 || length < (outputData[5] == 0x0A ? 21 : 11)) {
                        isCommandRunning = false;
                        return 7;
                    }
                    resData.hasKSN = false;
                    resData.hasEncryption = true;
                    if (outputData[5] == 0x0A) {
                        resData.hasKSN = true;
                        int ksnTemp = 0;
                        resData.ksn = new byte[10];
                        for (int i = 6; i < 16; i++) {
                            resData.ksn[ksnTemp++] = outputData[i];
                        }
                        //encrypted response data

                        int responseTemp = 0;
                        int responseLen = length - 16 - 3 - 2;
                        resData.response = new byte[responseLen];
                        for (int i = 0; i < responseLen; i++) {
                            resData.response[responseTemp++] = outputData[i + 16];
                        }
                        //receive sw1 sw2
                        resData.SW1 = outputData[length - 5];
                        resData.SW2 = outputData[length - 4];

                    } else {
                        resData.ksn = new byte[0];
                        int responseTemp = 0;
                        int responseLen = length - 6 - 3 - 2;
                        resData.response = new byte[responseLen];
                        for (int i = 0; i < responseLen; i++) {
                            resData.response[responseTemp++] = outputData[i + 6];
                        }
                        //receive sw1 sw2
                        resData.SW1 = outputData[length - 5];
                        resData.SW2 = outputData[length - 4];
                    }
                }
            }
        }

        isCommandRunning = false;

        return responseCode;
    }

    /**
     * Sends multiple APDUs and then waits for the synchronized response.
     */
    public int icc_exchangeMultiAPDU(byte[] dataInBytes, ResDataStruct resData) {
        if (resData == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            resData.statusCode = 29696;
            return 29696;
        }
        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }
        // Bad input length here yields 4, not the 27392 used by the single-APDU methods.
        if (dataInBytes == null || dataInBytes.length == 0 || dataInBytes.length > 2032) {
            resData.statusCode = 4;
            return 4;
        }
        if (!supportsEmv()
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            resData.statusCode = 20;
            return 20;
        }

        isCommandRunning = true;
        IDT_Device.waitForIdle();

        // The timestamp is taken before the send, so the elapsed time includes both the send and
        // the synchronized receive.
        Common.beginTimeEachCmd = System.currentTimeMillis();

        boolean sendResponse = false;
        // sendResponse is set only when byte 3 of the input is B2. It is passed on to the receive
        // task.
        if (dataInBytes.length > 3 && dataInBytes[3] ==  (byte) 0xB2)
            sendResponse = true;

        UMLog.i("EMV_KERNEL", "Multi APDU Command = " + "7246a1" + Common.getHexStringFromBytes(dataInBytes));

        TaskManager.TaskStartRet ret = sendCommand("7246a1" + Common.getHexStringFromBytes(dataInBytes), 25, resData);

        int responseCode = mapResponseCode(ret, resData);
        if (responseCode == 0) {
            UMLog.i("EMV_KERNEL", "Good Multi APDU - wait for response");
            // This runs only after the send succeeded. It fills resData with the follow-up
            // response using the static usbHid.
            taskManager.task_start_receive_synchro(resData,
                    true,
                    this,
                    sendResponse,
                    usbHid);
            UMLog.i("EMV_KERNEL", "Good Multi APDU - continue");

        } else
        {
            UMLog.i("EMV_KERNEL", "BAD Multi APDU - exit");
            // Cleared so callers never read data from a failed send.
            resData.resData = null;
        }
        isCommandRunning = false;
        resData.statusCode = responseCode;
        return responseCode;
    }

    /**
     * returns KSN for ICC
     */
    public int icc_getAPDU_KSN(ResDataStruct resData) {
        if (resData == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            resData.statusCode = 29696;
            return 29696;
        }
        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }
        if (!supportsEmv()
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            resData.statusCode = 20;
            return 20;
        }

        isCommandRunning = true;

        IDT_Device.waitForIdle();

        ResDataStruct result = new ResDataStruct();
        int responseCode = mapResponseCode(sendCommand("724662", 0, result), result);
        if (responseCode == 0) {
            byte[] outputData = result.resData;
            int length = outputData.length;
            resData.resData = new byte[10];
            int responseTemp = 0;
            // The reply must be exactly 17 bytes, 4 leading plus 10 KSN bytes plus 3 trailing. For
            // example, length 17 copies indices 4 to 13. Any other length returns 7.
            int responseLen = length - 7;
            if (responseLen == 10) {
                for (int i = 4; i < length - 3; i++) {
                    resData.resData[responseTemp++] = outputData[i];
                }
            } else {
                return 7;
            }
        }
        isCommandRunning = false;
        resData.statusCode = responseCode;
        return responseCode;
    }

    /**
     * returns KSN for ICC
     */
    public int icc_getAPDU_KSN(byte DeviceID, byte[] Version, ResDataStruct resData) {
        if (resData == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            resData.statusCode = 29696;
            return 29696;
        }
        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }
        // Only Augusta is accepted. The type check precedes the Version check, so other readers
        // get 20 even for an oversized Version.
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            resData.statusCode = 20;
            return 20;
        }
        if (Version != null && Version.length > 2) {
            resData.statusCode = 4;
            return 4;
        }

        isCommandRunning = true;

        IDT_Device.waitForIdle();

        // The payload is 1 DeviceID byte, 2 length bytes and the version. Sizes go low byte first.
        // For example, a 2-byte Version gives packetSize 05 00 and versionSize 02 00.
        int payloadLength = 3 + Version.length;
        byte[] packetSize = {(byte) payloadLength, (byte) (payloadLength >> 8)};
        byte[] versionSize = {(byte) Version.length, (byte) (Version.length >> 8)};
        String command = "78463E"
                + Common.getHexStringFromBytes(packetSize)
                + String.format(Locale.US, "%02X", DeviceID)
                + Common.getHexStringFromBytes(versionSize)
                + Common.getHexStringFromBytes(Version);

        ResDataStruct result = new ResDataStruct();
        int responseCode = mapResponseCode(sendCommand("78463E"
                + Common.getHexStringFromBytes(packetSize)
                + String.format(Locale.US, "%02X", DeviceID)
                + Common.getHexStringFromBytes(versionSize)
                + Common.getHexStringFromBytes(Version), 0, result), result);
        if (responseCode == 0) {
            byte[] outputData = result.resData;
            // The KSN is taken from bytes 9 to 18, so at least 19 bytes are required.
            if (outputData == null || outputData.length < 19) {
                isCommandRunning = false;
                resData.statusCode = 7;
                return 7;
            }
            resData.resData = new byte[10];
            System.arraycopy(outputData,9,resData.resData,0,10);
        }
        isCommandRunning = false;
        resData.statusCode = responseCode;
        return responseCode;
    }

    /**
     * @param type 0x00 selects key type 00, any other value selects 01
     * @return returnCode
     */
    public int icc_setKeyTypeForICCDUKPT(byte type) {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        // The device-type check runs before the connection check, so a non-Augusta reader reports
        // 20 even when disconnected.
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        isCommandRunning = true;

        IDT_Device.waitForIdle();

        ResDataStruct result = new ResDataStruct();
        TaskManager.TaskStartRet ret;
        // Only 0x00 selects the 00 variant. Every other byte value sends 01.
        if (type == 0x00)
            ret = sendCommand("785301020100", 0, result);
        else
            ret = sendCommand("785301020101", 0, result);
        // Lowered before the result is mapped. The mapping sends nothing further.
        isCommandRunning = false;
        return mapResponseCode(ret, result);
    }

    public int icc_getKeyTypeForICCDUKPT(ResDataStruct resData) {
        if (resData == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            resData.statusCode = 29696;
            return 29696;
        }
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            resData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }

        isCommandRunning = true;

        IDT_Device.waitForIdle();

        int returnCode = mapResponseCode(this.sendCommand("78520102", 0, resData), resData);
        // Parsing runs even when the send failed. keyType is set only on success with at least 5
        // bytes, and otherwise keeps its previous value.
        parseResponseData(resData, 0);
        if (returnCode == 0 && resData.resData != null && resData.resData.length > 4)
            resData.keyType = resData.resData[4];

        isCommandRunning = false;
        resData.statusCode = returnCode;
        return returnCode;
    }

    public int icc_setKeyFormatForICCDUKPT(byte bytesReserved) {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        isCommandRunning = true;

        IDT_Device.waitForIdle();

        ResDataStruct result = new ResDataStruct();
        TaskManager.TaskStartRet ret;
        // Same rule as the key type: only 0x00 sends 00, and any other value sends 01.
        if (bytesReserved == 0x00)
            ret = sendCommand("785301030100", 0, result);
        else
            ret = sendCommand("785301030101", 0, result);
        isCommandRunning = false;
        return mapResponseCode(ret, result);
    }

    public int icc_getKeyFormatForICCDUKPT(ResDataStruct resData) {
        if (resData == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            resData.statusCode = 29696;
            return 29696;
        }
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            resData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            resData.statusCode = 1;
            return 1;
        }

        isCommandRunning = true;

        IDT_Device.waitForIdle();

        int returnCode = mapResponseCode(this.sendCommand("78520103", 0, resData), resData);
        parseResponseData(resData, 0);
        // encryptionOption is written only on success with at least 5 bytes, and otherwise keeps
        // its previous value.
        if (returnCode == 0 && resData.resData != null && resData.resData.length > 4)
            resData.encryptionOption = resData.resData[4];

        isCommandRunning = false;
        resData.statusCode = returnCode;
        return returnCode;
    }

    public int icc_enable(boolean isAsynEnabled) {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        // Only Augusta and MiniSmart II are accepted. The type is checked before the connection.
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;

        IDT_Device.waitForIdle();

        ResDataStruct result = new ResDataStruct();
        TaskManager.TaskStartRet ret;
        if (isAsynEnabled)
            ret = sendCommand("725301110132", 0, result);
        else
            ret = sendCommand("725301110131", 0, result);
        // Set from the argument whether or not the command succeeded.
        isNotificationOn = isAsynEnabled;

        isCommandRunning = false;
        return mapResponseCode(ret, result);
    }

    public int icc_disable() {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        isCommandRunning = true;

        IDT_Device.waitForIdle();


        ResDataStruct result = new ResDataStruct();
        TaskManager.TaskStartRet ret = sendCommand("725301110130", 0, result);
        // Cleared whether or not the command succeeded.
        isNotificationOn = false;

        isCommandRunning = false;
        return mapResponseCode(ret, result);
    }


}
