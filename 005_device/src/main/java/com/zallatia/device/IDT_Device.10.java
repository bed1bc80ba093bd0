/*
 * Sends chip-card power-off, passthrough on/off, date-time read and LED and beeper setting
 * commands to a card reader through sendCommand_helper and turns each outcome into an int status.
 * Every command first checks the two ready flags, then whether the reader type supports it, then
 * device_isConnected, and returns early without contacting the reader when a check fails. Chip
 * commands for the newer reader types resend a frame built by Common.grsiP2Command up to
 * maxLoopNum times, pausing 100 ms between tries, until reply bytes 10 and 11 read 0x2c and 0x00.
 * The static flags isCommandRunning and isPassthroughModeOn are shared by all instances; the
 * forAPDU variants leave isCommandRunning alone.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

public class IDT_Device {
    /**
     * Caps the sends in every retry loop in this class. With the default 1, each loop sends once
     * and never sleeps. The loops are do-while and count before testing, so 0 or a negative value
     * also gives exactly one send. With 3 and replies that keep failing, the sequence is send, 100
     * ms, send, 100 ms, send.
     */
    public static int maxLoopNum = 1;

    /**
     * Checked together with readyForCardSwipe at the start of every command here; if either is
     * false, the call returns 29696 before any reader type or connection check.
     */
    private boolean readyForNextCommand = true;

    /**
     * Set true by the two passthrough-on methods and false by the two off methods, and only when
     * returnACK gives 0. A failed call leaves the previous value in place.
     */
    public static boolean isPassthroughModeOn = false;
    /**
     * Raised before waitForNotification and lowered after the exchange in the public commands that
     * set it. The forAPDU variants never touch it.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;

    /**
     * Selects which command path each method takes. Its initial value is not among the twelve
     * types in the power-off list, so until it changes, power-off takes the single fixed-command
     * branch.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Powers off the chip card and mirrors the result into respData.statusCode on every path
     * except a null respData. The same respData is passed to each retry, so after the loop it
     * holds the last reply.
     */
    public int icc_powerOffICC(ResDataStruct respData) {
        if (respData == null) {
            // With no struct to write a status into, only the return value reports this case.
            return 27392;
        }

        if(!readyForNextCommand || !readyForCardSwipe){
            respData.statusCode = 29696;
            return 29696;
        }
        if (!isICCDeviceSelected()) {
            int returnCode = 20;
            respData.statusCode = returnCode;
            return returnCode;
        }
        if (false == device_isConnected()) {
            int returnCode = 1;
            respData.statusCode = returnCode;
            return returnCode;
        }

        // Every branch below overwrites this, so the initial SUCCESS never reaches returnACK
        // unchanged.
        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
        isCommandRunning = true;
        waitForNotification();
        // These twelve reader types get the retried framed command. Every other type falls to the
        // single fixed command in the else branch.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            int loopNum = 0;
            int cmd = 0;
            // Starts non-zero so that a reply too short to parse counts as a failure and triggers
            // another try.
            int rt = 0x8B10;

            // Only these two types wait in waitForVivo before the loop. The private APDU variant
            // skips this wait.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            // retry until the reader answers command 0x2c with status 0x00
            do {
                // The frame is rebuilt on each pass from the same three arguments, so every try
                // sends the same bytes.
                byte[] grsiP2 = Common.grsiP2Command((byte) 0x2c, (byte) 0x18, new byte[]{0x20});
                r = sendCommand_helper(Common.getHexStringFromBytes(grsiP2), 0, respData);
                loopNum++;
                // A null reply array is treated as length 0, so no bytes are read from it.
                int len = (null == respData.resData) ? 0 : respData.resData.length;
                // Bytes 10 and 11 are read only when the reply has at least 12 bytes; otherwise
                // cmd and rt keep their values from the previous pass. Java bytes are
                // sign-extended, so 0xFF reads as -1, which still differs from both 0x2c and 0x00.
                if (len > 11) {
                    cmd = respData.resData[10];
                    rt = respData.resData[11];
                }
                // Sleeps only when another pass will follow, so the last failed try returns
                // without the 100 ms delay. An interrupt just cuts that pause short.
                if (loopNum < maxLoopNum) {
                    if (rt != 0x00 || cmd != 0x2c) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2c));
        } else {
            // Other reader types send one fixed command with no retry or reply parsing.
            r = sendCommand_helper("72464d", 0, respData);
        }
        isCommandRunning = false;
        // The status comes from returnACK on the final r and respData, not from cmd and rt. A loop
        // that ran out of tries can still yield whatever returnACK makes of the last reply.
        int ec = returnACK(r, respData);
        respData.statusCode = ec;
        return ec;
    }

    /**
     * Power-off used by the APDU path. It reports only a return code and has no caller-supplied
     * reply struct to fill.
     */
    private int icc_powerOffICCforAPDU() {
        if (false == readyForNextCommand || false == readyForCardSwipe) {
            return 29696;
        }
        if (!isICCDeviceSelected()) {
            return 20;
        }
        if (false == device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
        // A local reply struct, so none of the reply data leaves this method.
        ResDataStruct respData = new ResDataStruct();
        waitForNotification();
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            int loopNum = 0;
            int cmd = 0;
            int rt = 0x8B10;
            do {
                byte[] grsiP2 = Common.grsiP2Command((byte) 0x2c, (byte) 0x18, new byte[]{0x20});
                r = sendCommand_helper(Common.getHexStringFromBytes(grsiP2), 0, respData);
                loopNum++;
                int len = (null == respData.resData) ? 0 : respData.resData.length;
                if (len > 11) {
                    cmd = respData.resData[10];
                    rt = respData.resData[11];
                }
                if (loopNum < maxLoopNum) {
                    if (rt != 0x00 || cmd != 0x2c) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                // This break repeats the public method's while condition: stop after maxLoopNum
                // sends or on a 0x2c/0x00 reply.
                if (loopNum >= maxLoopNum || (rt == 0x00 && cmd == 0x2c)) {
                    break;
                }
            } while (true);

            // Passthrough is switched off only on the framed-command path. Its return code is not
            // used, so the result still comes from the power-off reply.
            this.icc_passthroughOffICCforAPDU();
        } else {
            r = sendCommand_helper("72464d", 0, respData);
        }
        return returnACK(r, respData);
    }

    /**
     * Switches the reader into passthrough mode and records success in isPassthroughModeOn.
     */
    public int icc_passthroughOnICC() {
        if (false == readyForNextCommand || false == readyForCardSwipe) {
            return 29696;
        }

        // Accepts sixteen reader types, four more than the power-off list.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }

        if (false == device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        int loopNum = 0;
        int cmd = 0;
        // A non-zero start value, so a short reply counts as a failure and is retried.
        int rt = 0x0009;
        do {
            // Same command byte 0x2c as power-off, but with second argument 0x01 and payload 0x01;
            // the off methods send payload 0x00.
            byte[] grsiP2 = Common.grsiP2Command((byte) 0x2c, (byte) 0x01, new byte[]{0x01});
            r = sendCommand_helper(Common.getHexStringFromBytes(grsiP2), 0, respData);
            loopNum++;
            int len = (null == respData.resData) ? 0 : respData.resData.length;
            if (len > 11) {
                cmd = respData.resData[10];
                rt = respData.resData[11];
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0x00 || cmd != 0x2c) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2c));
        isCommandRunning = false;

        int ec = returnACK(r, respData);
        // Any non-zero status leaves the flag unchanged.
        if (ec == 0) {
            isPassthroughModeOn = true;
        }
        return ec;
    }

    /**
     * Same exchange as icc_passthroughOnICC, but without touching isCommandRunning. Its type list
     * has fifteen entries and lacks one type the public method accepts.
     */
    public int icc_passthroughOnICCforAPDU() {
        if (false == readyForNextCommand || false == readyForCardSwipe) {
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }


        if (false == device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        int loopNum = 0;
        int cmd = 0;
        int rt = 0x0009;
        do {
            byte[] grsiP2 = Common.grsiP2Command((byte) 0x2c, (byte) 0x01, new byte[]{0x01});
            r = sendCommand_helper(Common.getHexStringFromBytes(grsiP2), 0, respData);
            loopNum++;
            int len = (null == respData.resData) ? 0 : respData.resData.length;
            if (len > 11) {
                cmd = respData.resData[10];
                rt = respData.resData[11];
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0x00 || cmd != 0x2c) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2c));

        int ec = returnACK(r, respData);
        if (ec == 0) {
            isPassthroughModeOn = true;
        }
        return ec;
    }

    /**
     * Leaves passthrough mode. It mirrors icc_passthroughOnICC except for the payload byte and
     * clearing isPassthroughModeOn.
     */
    public int icc_passthroughOffICC() {
        if (false == readyForNextCommand || false == readyForCardSwipe) {
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }


        if (false == device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        int loopNum = 0;
        int cmd = 0;
        int rt = 0x0009;
        do {
            // Payload 0x00 is the only byte that differs from the on frame.
            byte[] grsiP2 = Common.grsiP2Command((byte) 0x2c, (byte) 0x01, new byte[]{0x00});
            r = sendCommand_helper(Common.getHexStringFromBytes(grsiP2), 0, respData);
            loopNum++;
            int len = (null == respData.resData) ? 0 : respData.resData.length;
            if (len > 11) {
                cmd = respData.resData[10];
                rt = respData.resData[11];
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0x00 || cmd != 0x2c) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2c));
        isCommandRunning = false;

        int ec = returnACK(r, respData);
        if (ec == 0) {
            isPassthroughModeOn = false;
        }
        return ec;
    }

    /**
     * Called after a successful-path power-off in icc_powerOffICCforAPDU. Like the on variant, it
     * leaves isCommandRunning alone and accepts fifteen reader types.
     */
    public int icc_passthroughOffICCforAPDU() {
        if (false == readyForNextCommand || false == readyForCardSwipe) {
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }


        if (false == device_isConnected()) {
            return 1;
        }

        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.SUCCESS;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        int loopNum = 0;
        int cmd = 0;
        int rt = 0x0009;
        do {
            byte[] grsiP2 = Common.grsiP2Command((byte) 0x2c, (byte) 0x01, new byte[]{0x00});
            r = sendCommand_helper(Common.getHexStringFromBytes(grsiP2), 0, respData);
            loopNum++;
            int len = (null == respData.resData) ? 0 : respData.resData.length;
            if (len > 11) {
                cmd = respData.resData[10];
                rt = respData.resData[11];
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0x00 || cmd != 0x2c) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x2c));

        int ec = returnACK(r, respData);
        if (ec == 0) {
            isPassthroughModeOn = false;
        }
        return ec;
    }

    /**
     * Reads the reader's date and time as a lowercase hex string appended to dateTime; existing
     * contents of the builder are kept. Returns 0, 3, 9, an error code parsed from the reply, or
     * the returnResult mapping of a failed send.
     */
    public int config_getDateTime(StringBuilder dateTime) {
        if (dateTime == null) {
            return 27392;
        }

        if(!readyForNextCommand || !readyForCardSwipe){
            return 29696;
        }

        // Only two reader types support this read.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
            return 20;
        }

        if (false == device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        // One send with no retry loop.
        TaskManager.TaskStartRet r = sendCommand_helper("78520150", 0, respData);
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            // a single zero byte means the reader timed out
            if (respData.resData.length == 1 && respData.resData[0] == 0) {
                isCommandRunning = false;
                return 3;
            }

            // The three outcomes are: 1 is accepted, 0 carries an error code in the reply, and any
            // other value maps to 9.
            int check = Common.Response.checkACK(respData.resData);

            if (1 == check) {
                String ver = new String();
                byte[] buff = respData.resData;
                int len = respData.resData.length;
                // Skips the first 8 bytes and the last 3. A 14-byte reply yields indexes 8 to 10,
                // so three bytes become six hex characters.
                for (int i = 8; i < len - 3; i++) {
                    // Locale.US keeps the hex digits ASCII regardless of the device locale.
                    String temp = String.format(Locale.US, "%02x", buff[i]);
                    ver = new StringBuilder(ver).append(temp).toString();
                }
                dateTime.append(ver);
                isCommandRunning = false;
                return 0;
            } else if (0 == check) {
                isCommandRunning = false;
                return Common.Response.ErrorCode(respData.resData);
            } else {
                isCommandRunning = false;
                return 9;
            }
        } else {
            isCommandRunning = false;
            // A send that did not start is translated by returnResult instead of being read from a
            // reply.
            return returnResult(r);
        }
    }

    /**
     * Writes raw LED option bytes for the magnetic-stripe and chip LEDs; only one reader type
     * accepts it.
     */
    public int config_setLEDControl(byte MSRLedOption, byte ICCLedOption) {
        if(!readyForNextCommand || !readyForCardSwipe){
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }

        if (false == device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        // The two caller bytes go in unchanged, MSR first and ICC second.
        byte[] options = new byte[2];
        options[0] = MSRLedOption;
        options[1] = ICCLedOption;
        String op = Common.getHexStringFromBytes(options);
        // The two option bytes sit between a fixed prefix and six zero bytes. With options {0x01,
        // 0x00}, the middle of the frame is the hex of those two bytes.
        TaskManager.TaskStartRet r = sendCommand_helper("7853011108" + op + "000000000000", 0, respData);
        isCommandRunning = false;
        return returnACK(r, respData);
    }

    /**
     * Uses the same frame as config_setLEDControl, but derives the bytes from booleans.
     */
    public int config_setLEDController(boolean firmwareControlMSRLED, boolean firmwareControlICCLED) {
        if(readyForNextCommand == false || readyForCardSwipe == false){
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }

        if (false == device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        byte[] options = new byte[2];
        // Inverted mapping: true (firmware controls the LED) sends 0x00, false sends 0x01. For
        // example, (true, false) gives options {0x00, 0x01}.
        options[0] = firmwareControlMSRLED == true ? (byte) 0x00 : (byte) 0x01;
        options[1] = firmwareControlICCLED == true ? (byte) 0x00 : (byte) 0x01;
        String op = Common.getHexStringFromBytes(options);
        TaskManager.TaskStartRet r = sendCommand_helper("7853011108" + op + "000000000000", 0, respData);
        isCommandRunning = false;
        return returnACK(r, respData);
    }

    /**
     * Reads the LED setting into respData and mirrors the status into respData.statusCode.
     */
    public int config_getLEDController(ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }

        if(readyForNextCommand == false || readyForCardSwipe == false){
            respData.statusCode = 29696;
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            int returnCode = 20;
            respData.statusCode = returnCode;
            return returnCode;
        }

        if (false == device_isConnected()) {
            int returnCode = 1;
            respData.statusCode = returnCode;
            return returnCode;
        }

        isCommandRunning = true;
        waitForNotification();
        TaskManager.TaskStartRet r = sendCommand_helper("78520111", 0, respData);

        // The status is taken before convertIDG runs on respData, so it reflects the reply as
        // received.
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     * Sets the beeper option for the one supported reader type.
     */
    public int config_setBeeperControl(byte BeeperOption) {
        if(readyForNextCommand == false || readyForCardSwipe == false) {
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }

        if (false == device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        String op;
        // Any non-zero byte, including negatives such as (byte) 0x80, sends "01"; only 0 sends
        // "00".
        op = (BeeperOption != 0) ? "01" : "00";
        TaskManager.TaskStartRet r = sendCommand_helper("7853011204" + op + "000000", 0, respData);
        isCommandRunning = false;
        return returnACK(r, respData);
    }

    /**
     * Uses the same frame as config_setBeeperControl, driven by a boolean.
     */
    public int config_setBeeperController(boolean firmwareControlBeeper) {
        if(readyForNextCommand == false || readyForCardSwipe == false) {
            return 29696;
        }

        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }

        if (false == device_isConnected()) {
            return 1;
        }

        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        String op;
        // Inverted like the LED controller: true sends "00" and false sends "01".
        op = firmwareControlBeeper == true ? "00" : "01";
        TaskManager.TaskStartRet r = sendCommand_helper("7853011204" + op + "000000", 0, respData);
        isCommandRunning = false;
        return returnACK(r, respData);
    }

}
