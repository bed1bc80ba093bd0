/*
 * Handles the host's replies during an EMV card transaction on a connected reader: a swiped-card
 * callback, a PIN callback, transaction completion after online authorisation, and reading result
 * tags back. Each public method checks whether the reader is ready and connected, builds a hex
 * command string from its arguments, and sends it through sendCommand_helper or
 * sendCommandOnly_helper. It then turns the response bytes into an int status, usually through
 * returnACK. connectedDevice decides which command form and response layout apply. Static flags
 * such as isCommandRunning, isBurstModeOn and cardSeated are shared state that other code reads.
 * Some paths hand the rest of the exchange to emv_secondResponse on a new thread.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {

    private Map<String, byte[]> encryptedTags = null;

    private Map<String, byte[]> maskedTags = null;

    /**
     * When set, completion on the two loop-based device branches returns 0x1800 before any command
     * is sent.
     */
    public static boolean emvCancelTransaction = false;

    /**
     * Replaced with a new object holding only the result code when a completion response has more
     * than 18 bytes.
     */
    private IDTMSRData cardData;

    /**
     * Gets the parsed transaction data on one completion branch and is called there without a null
     * check, so it must be set before that branch runs.
     */
    private OnReceiverListener m_recListener;

    /**
     * Number of send attempts in the retry loops; with the default of 1, each do-while sends once
     * and never sleeps.
     */
    public static int maxLoopNum = 1;

    /**
     * Timeout passed to sendCommand_helper by completion and retrieval, and copied into the
     * background second-response calls.
     */
    static int _timeout = 0;

    /**
     * Set true by completion for one device type; never cleared here.
     */
    private boolean runEMVTransaction = false;

    /**
     * Completion polls this every 100 ms and sends nothing until it is false, so whatever sets it
     * must clear it or completion will wait forever.
     */
    private boolean runLEDControl = false;

    private boolean readyForNextCommand = true;

    /**
     * Set from the PIN callback's mode: false for mode 0, true for any other mode.
     */
    public static boolean isBurstModeOn = false;
    public static boolean isAutoPollOn = false;

    /**
     * Set before waitForNotification while a command is being built or sent; the validation
     * failures and response checks below clear it before they return.
     */
    public static boolean isCommandRunning = false;

    /**
     * Set when the completion tags contain the marker removed under _isTTK; the result is later
     * passed through checkBypassCompletion.
     */
    public static boolean _bypassCompletion = false;

    private int timeout = 30;

    /**
     * Together with readyForNextCommand, gates the PIN callback and tag retrieval, which return
     * 0x7400 while either is false.
     */
    public static boolean readyForCardSwipe = true;

    /**
     * Cleared by the PIN callback when burst mode is on or auto-poll is off.
     */
    public static boolean cardSeated = false;

    /**
     * When set, completion results on the loop-based branch that reports to the listener go
     * through processFastEMV before they are delivered.
     */
    public static boolean _isFastEMV = false;
    /**
     * Enables stripping of a marker from the completion tags and appending a fixed tag list to the
     * command.
     */
    public static boolean _isTTK = false;

    /**
     * Selects the command format and response layout in every branch below.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Sends swiped-card data back to the reader. It returns 1 when no reader is connected;
     * otherwise it returns whatever returnACK makes of the reply. MSR must not be null, because
     * its length is read without a check.
     */
    public int emv_callbackResponseMSR(byte[] MSR) {
        if (!device_isConnected()) {
            return 1;
        } else {

            int retStatusCode = 9;

            // two-byte little-endian length prefix
            byte[] MSRLen = {(byte) ((MSR.length) & 0xFF),
                    (byte) ((MSR.length >> 8) & 0xFF)};
            // The length comes first in low-byte-first order. For example, a 300-byte MSR gives
            // the bytes 0x2C, 0x01, which become "2C01" before the data hex.
            String data = Common.bytesToHex(MSRLen)
                    + Common.bytesToHex(MSR);

            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r = null;
            // Waits for the reply with timeout 0 and fills respData, which returnACK then reads.
            r = sendCommand_helper("72490306" + data, 0, respData);

            retStatusCode = returnACK(r, respData);
            return retStatusCode;
        }
    }

    /**
     * Answers the reader's PIN request. Mode -1 sends one fixed command and reads its reply. Mode
     * 0 sends a short command without waiting. Any other mode sends the KSN and PIN. Once the
     * command is sent it returns 0 and leaves the reply to a background thread.
     */
    public int emv_callbackResponsePIN(int mode, byte[] KSN, byte[] PIN) {
        // Checks readiness before connection, so a busy reader gives 0x7400 even when it is
        // disconnected.
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 0x7400;
        }
        if (!device_isConnected()) {
            return 1;
        } else {
            // Marks the command as running before waitForNotification and clears it once sending
            // is done, while the reply is still pending on the thread.
            isCommandRunning = true;
            waitForNotification();

            int retStatusCode = 9;

            TaskManager.TaskStartRet r = null;
            ResDataStruct respData = new ResDataStruct();

            int cmd = 0x00, rt = 0x09, loopNum = 0;
            if (mode == -1) {
                r = sendCommand_helper(
                        Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05,
                                (byte) 0x01, new byte[0])),
                        0, respData);
            } else if (mode == 0) {
                // Sends a single zero byte as the payload.
                r = sendCommandOnly_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x61, (byte) 0x02, new byte[1])), 0);
            } else {
                // mode, KSN length (2 bytes), KSN, PIN length (2 bytes), PIN
                int length = 5 + (PIN == null ? 0 : PIN.length);
                if (KSN != null) {
                    length += KSN.length;
                }
                // Layout: mode, KSN length as a low byte then 0x00, the KSN, PIN length as a low
                // byte then 0x00, the PIN. For mode 1 with a 10-byte KSN and an 8-byte PIN, length
                // is 5 + 8 + 10 = 23.
                byte[] theCMD = new byte[length];

                int pointer = 0;
                theCMD[pointer++] = (byte) mode;
                if (KSN != null) {
                    theCMD[pointer++] = (byte) KSN.length;
                } else {
                    theCMD[pointer++] = 0x00;
                }
                // Only the low byte of each length is written; the high byte is always zero, so
                // each field is limited to 255 bytes.
                theCMD[pointer++] = 0x00;
                if (KSN != null && KSN.length > 0) {
                    for (int x = 0; x < KSN.length; x++) {
                        theCMD[pointer++] = KSN[x];
                    }
                }
                // A null PIN still gets a zero length so the field layout stays fixed.
                theCMD[pointer++] = (PIN == null ? 0x00 : (byte) PIN.length);
                theCMD[pointer++] = 0x00;
                if (PIN != null) {
                    for (int x = 0; x < PIN.length; x++) {
                        theCMD[pointer++] = PIN[x];
                    }
                }
                r = sendCommandOnly_helper(Common.getHexStringFromBytes(Common
                        .grsiP2Command((byte) 0x61, (byte) 0x02, theCMD)), 0);
            }


            // Mode -1 also counts as burst mode, since only mode 0 clears it.
            if (mode == 0) {
                isBurstModeOn = false;
            } else {
                isBurstModeOn = true;
            }

            if (isBurstModeOn || !isAutoPollOn) {
                cardSeated = false;
            }
            isCommandRunning = false;

            // Copies _timeout when the thread is created so the background call uses that value
            // even if the field changes later; 0x01 is passed to emv_secondResponse as its second
            // argument.
            final int timeout = _timeout;
            new Thread(new Runnable() {
                public void run() {
                    emv_secondResponse(timeout, 0x01, null);
                }
            }).start();

            return 0;
        }
    }

    /**
     * Finishes a transaction after online authorisation. Unless there was a communication error,
     * it appends tag 8A, optional tag 91, the issuer scripts and extra tags as hex TLV after a
     * one-byte result flag. It then sends them in the form the device type needs and returns a
     * status: 0x14 when the device is unsupported, 1 when it is disconnected, 0x6B00 when an input
     * is invalid, or a code taken from the reply.
     */
    public int emv_completeTransaction(boolean communicationError,
                                       byte[] authResponseCodeTag8A, byte[] issuerAuthenticationDataTag91,
                                       byte[] issuerScriptsTag71_72_alreadyTLV, byte[] tags) {

        // "00" or "01" flags whether a communication error occurred; the branch below swaps them
        // for four device types.
        String commandString = communicationError ? "00" : "01";

        // these devices use the reversed result code
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            commandString = communicationError ? "01" : "00";
        }

        // The unsupported check runs before the connection check, so these devices return 0x14
        // even when disconnected.
        if (!isICCDeviceSelected()
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            return 0x14;
        } else {
            if (!device_isConnected()) {
                return 1;
            }

            isCommandRunning = true;
            waitForNotification();

            int retStatusCode = 9;

            TaskManager.TaskStartRet r;
            ResDataStruct respData = new ResDataStruct();

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                runEMVTransaction = true;
            }

            // On a communication error no tags are added, and only the one-byte flag is sent.
            if (!communicationError) {
                if (authResponseCodeTag8A == null) {
                    isCommandRunning = false;
                    return 0x6B00;
                } else if (authResponseCodeTag8A.length != 2) {
                    isCommandRunning = false;
                    return 0x6B00;
                } else {
                    // Null optional inputs become empty arrays, so the length checks and appends
                    // below treat them as absent; anything longer than 2032 bytes is rejected.
                    if (issuerAuthenticationDataTag91 == null) {
                        issuerAuthenticationDataTag91 = new byte[0];
                    } else if (issuerAuthenticationDataTag91.length > 2032) {
                        isCommandRunning = false;
                        return 0x6B00;
                    }

                    if (issuerScriptsTag71_72_alreadyTLV == null) {
                        issuerScriptsTag71_72_alreadyTLV = new byte[0];
                    } else if (issuerScriptsTag71_72_alreadyTLV.length > 2032) {
                        isCommandRunning = false;
                        return 0x6B00;
                    }

                    if (tags == null) {
                        tags = new byte[0];
                    } else if (tags.length > 2032) {
                        isCommandRunning = false;
                        return 0x6B00;
                    }

                    // Tag 8A is written as tag byte, length byte (always 2 here), then the value,
                    // giving for example "8A02" followed by the 4 hex digits.
                    byte[] t8A = {(byte) 0x8A,
                            (byte) authResponseCodeTag8A.length};
                    commandString += Common.getHexStringFromBytes(t8A);
                    commandString += Common
                            .getHexStringFromBytes(authResponseCodeTag8A);

                    if (issuerAuthenticationDataTag91.length > 0) {
                        byte[] t91 = {(byte) 0x91,
                                (byte) issuerAuthenticationDataTag91.length};
                        commandString += Common.getHexStringFromBytes(t91);
                        commandString += Common
                                .getHexStringFromBytes(issuerAuthenticationDataTag91);
                    }

                    // Issuer scripts are already in TLV form and are appended unchanged.
                    if (issuerScriptsTag71_72_alreadyTLV.length > 0) {
                        commandString += Common
                                .getHexStringFromBytes(issuerScriptsTag71_72_alreadyTLV);
                    }

                    if (tags.length > 0) {
                        String temp = Common.getHexStringFromBytes(tags);

                        // The marker is removed only under _isTTK, and only from the tags
                        // argument, before those tags are appended.
                        if (_isTTK && temp.contains("DFEF510101")) {
                            temp = temp.replace("DFEF510101", "");
                            _bypassCompletion = true;
                        }

                        commandString += temp;

                    }

                    if (_isTTK) {
                        commandString += "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
                    }
                }
            }

            int cmd = 0x00;
            int rt = 0x09;

            // This branch sends the command once and decodes the status from the raw reply. If the
            // reply is empty, it returns 0x09.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                r = sendCommand_helper("724603" + commandString, _timeout,
                        respData);

                if (respData.resData == null || respData.resData.length == 0) {
                    isCommandRunning = false;
                    return rt;
                } else {
                    byte[] tmp2 = respData.resData;
                    // The reply shape selects the bytes. A 9-byte reply with 0x15 at index 3 uses
                    // bytes 4 and 5 as the high and low bytes. A 3-byte reply that starts with
                    // 0x15 uses bytes 1 and 2. A 2-byte reply uses both bytes, so {0x01, 0x02}
                    // gives 0x0102. Any other reply with a failed send uses bytes 1 and 2.
                    if (respData.resData.length == 9 && tmp2[3] == 0x15) {
                        isCommandRunning = false;
                        return tmp2[5] + (tmp2[4] * 0x100);
                    } else if (respData.resData.length == 3 && tmp2[0] == 0x15) {
                        isCommandRunning = false;
                        return tmp2[2] + (tmp2[1] * 0x100);
                    } else if (respData.resData.length == 2) {
                        isCommandRunning = false;
                        return tmp2[1] + (tmp2[0] * 0x100);
                    } else if (r != TaskManager.TaskStartRet.SUCCESS) {
                        isCommandRunning = false;
                        return tmp2[2] + (tmp2[1] * 0x100);
                    }

                }
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {

                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    while (runLEDControl) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Same status decoding as the branch above, but on success the rest of the
                // exchange continues on a background thread.
                r = sendCommand_helper("72460503" + commandString, _timeout,
                        respData);

                if (respData.resData == null || respData.resData.length == 0) {
                    isCommandRunning = false;
                    return rt;
                } else {
                    byte[] tmp2 = respData.resData;
                    if (respData.resData.length == 9 && tmp2[3] == 0x15) {
                        isCommandRunning = false;
                        return tmp2[5] + (tmp2[4] * 0x100);
                    } else if (respData.resData.length == 3 && tmp2[0] == 0x15) {
                        isCommandRunning = false;
                        return tmp2[2] + (tmp2[1] * 0x100);
                    } else if (respData.resData.length == 2) {
                        isCommandRunning = false;
                        return tmp2[1] + (tmp2[0] * 0x100);
                    } else if (r != TaskManager.TaskStartRet.SUCCESS) {
                        isCommandRunning = false;
                        return tmp2[2] + (tmp2[1] * 0x100);
                    }

                    // Reached only when no status pattern matched; the method returns right away
                    // while emv_secondResponse waits with 0x03 as its second argument.
                    final int timeout = _timeout;
                    new Thread(new Runnable() {
                        public void run() {
                            emv_secondResponse(timeout, 0x03, null);
                        }
                    }).start();
                }

            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                if (emvCancelTransaction) {
                    return 0x1800;
                }

                int loopNum = 0;
                // Resends until the reply carries rt 0x00 with cmd 0x02, or until maxLoopNum
                // attempts are used. rt and cmd come from bytes 11 and 10 only when the reply is
                // longer than 11 bytes; otherwise rt stays 0x09.
                do {
                    r = sendCommand_helper(
                            Common.getHexStringFromBytes(Common.grsiP2Command(
                                    (byte) 0x02, (byte) 0x06, Common.getBytesFromHexString(commandString))),
                            _timeout, respData);
                    loopNum++;

                    // A successful send with no data returns 0x15, and a single zero byte returns
                    // 0x03; a failed send leaves rt and cmd as they were and retries if attempts
                    // remain.
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            return 0x15;
                        } else if (respData.resData.length == 1
                                && respData.resData[0] == 0x00) {
                            isCommandRunning = false;

                            return 0x03;
                        } else {
                            rt = 0x09;
                            int len = respData.resData.length;
                            if (len > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                            }
                        }
                    }

                } while (loopNum < maxLoopNum
                        && (rt != 0x00 || cmd != 0x02));

                isCommandRunning = false;

                IDTEMVData emvData = new IDTEMVData();

                // tag DFEE25 holds the transaction result
                int index = Common.indexOf(respData.resData,
                        new byte[]{(byte) 0xdf, (byte) 0xee, 0x25});
                // index + 6 <= length makes sure the 3 tag bytes, the length byte and two value
                // bytes fit inside the reply.
                if (index != -1 && index + 6 <= respData.resData.length) {
                    // Moves index past the tag so it points at the length byte.
                    index += 3;

                    int len = (int) (respData.resData[index] & 0xff);
                    if (len == 2) {
                        if (respData.resData[index + 1] == 2) {
                            emvData.result = 0;
                        }

                        // Bit 1 of the first value byte marks a reversal and bit 0 an advice.
                        emvData.emv_hasReversal = (respData.resData[index + 1]
                                & 2) != 0;

                        emvData.emv_hasAdvise = (respData.resData[index + 1]
                                & 1) != 0;
                    }

                    // The low two bits are masked off before shifting. For example, value bytes
                    // 0x06 and 0x10 give (0x06 & 0xFC) * 0x100 + 0x10 = 0x0410.
                    emvData.result = (respData.resData[index + 1]
                            & 0xFC)*0x100 + respData.resData[index + 2];
                } else if (rt == 0x00) {
                    // Without the result tag, the result is 2 when the last reply had rt 0x00 and
                    // 3 otherwise.
                    emvData.result = 2;
                } else {
                    emvData.result = 3;
                }

                if (respData.resData != null && respData.resData.length > 18) {
                    // Bytes 12 and 13 hold a big-endian length that includes the attribute byte,
                    // hence the minus 1. For 0x00 0x21 in a 50-byte reply, len is 33 - 1 = 32; the
                    // clamp to 0 through length - 15 caps it at 35, so it stays 32.
                    int len = (int) (respData.resData[13] & 0xff)
                            + (int) ((respData.resData[12] & 0xff) * 256) - 1;
                    len = Math.max(0, Math.min(len, respData.resData.length - 15));
                    byte attribute = respData.resData[14];
                    byte[] tlvData = new byte[len];
                    System.arraycopy(respData.resData, 15, tlvData, 0,
                            tlvData.length);
                    // Bit 0 of the attribute byte gives the card type and bit 1 the encryption
                    // mode.
                    emvData.cardType = attribute & 0x01;
                    emvData.encryptionMode = (attribute >> 1) & 0x01;

                    // The parsed map splits tags into the "tags", "encrypted" and "masked" groups.
                    Map<String, Map<String, byte[]>> tlvDict = Common
                            .processTLV(tlvData);
                    if (tlvDict != null) {
                        emvData.unencryptedTags = tlvDict.get("tags");
                        emvData.encryptedTags = tlvDict.get("encrypted");
                        emvData.maskedTags = tlvDict.get("masked");
                    }

                    cardData = new IDTMSRData();
                    cardData.result = emvData.result;
                }

                isCommandRunning = false;

                if (_isFastEMV) {
                    processFastEMV(emvData);

                }

                // The listener gets the data after any fast-EMV processing and after
                // checkBypassCompletion.
                m_recListener.emvTransactionData(checkBypassCompletion(emvData));

                // The status comes from the last attempt's send result and reply.
                return returnACK(r, respData);
            } else {
                if (emvCancelTransaction) {
                    return 0x1800;
                }

                int loopNum = 0;
                do {
                    // Resends until the reply carries rt 0x63 with cmd 0x60. Between attempts it
                    // sleeps 450 ms, but only when another attempt will follow.
                    r = sendCommand_helper(
                            Common.getHexStringFromBytes(Common.grsiP2Command(
                                    (byte) 0x60, (byte) 0x12, Common.getBytesFromHexString(commandString))),
                            _timeout, respData);
                    loopNum++;

                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            return 0x15;
                        } else if (respData.resData.length == 1
                                && respData.resData[0] == 0x00) {
                            isCommandRunning = false;

                            return 0x03;
                        } else {
                            rt = 0x09;
                            int len = respData.resData.length;
                            if (len > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                            }
                        }
                    }

                    if (loopNum < maxLoopNum
                            && (rt != 0x63 || cmd != 0x60)) {
                        try {
                            Thread.sleep(450);
                        } catch (InterruptedException e) {
                        }
                    }
                } while (loopNum < maxLoopNum
                        && (rt != 0x63 || cmd != 0x60));

                // Any rt other than 0x63 ends the method here; 0x63 starts the background second
                // response and falls through to the final return.
                if (rt != 0x63) {
                    isCommandRunning = false;

                    return returnACK(r, respData);
                } else {

                    final int timeout = _timeout;
                    new Thread(new Runnable() {
                        public void run() {
                            emv_secondResponse(timeout, 0x03, null);
                        }
                    }).start();
                }
            }

            // Reached after the first device branch when no status pattern matched, or after a
            // background second response was started.
            return returnACK(r, respData);
        }
    }

    /**
     * Asks the reader for the values of the given tag list and merges the parsed groups into
     * retrievedTags, which the caller must supply. It returns 0x7400 when busy, 0x14 for device
     * types not in the list, 1 when disconnected, 0x6B00 for invalid arguments, or otherwise the
     * returnACK status.
     */
    public int emv_retrieveTransactionResult(byte[] tags,
                                             Map<String, Map<String, byte[]>> retrievedTags) {

        if (!readyForNextCommand || !readyForCardSwipe) {
            return 0x7400;
        }

        // Only the device types listed here support retrieval; all others return 0x14 before the
        // connection is checked.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 0x14;
        } else {
            if (!device_isConnected()) {
                return 1;
            } else {

                // An empty or null tag list, a list longer than 2032 bytes, or a null output map
                // is rejected before anything is sent.
                if (tags == null || tags.length == 0) {
                    return 0x6B00;
                } else if (tags.length > 2032) {
                    return 0x6B00;
                } else if (retrievedTags == null) {
                    return 0x6B00;
                } else {

                    ResDataStruct respData = new ResDataStruct();

                    int rt;
                    TaskManager.TaskStartRet r;

                    isCommandRunning = true;
                    waitForNotification();
                    if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {

                        int loopNum = 0;
                        int cmd = 0x00;
                        rt = 0x09;
                        // Same retry scheme as completion, but with 0x00 and 0x60 as the success
                        // pair and a 100 ms pause between attempts.
                        do {
                            r = sendCommand_helper(
                                    Common.getHexStringFromBytes(Common.grsiP2Command(
                                            (byte) 0x60, (byte) 0x13, tags)),
                                    _timeout, respData);
                            loopNum++;

                            if (r == TaskManager.TaskStartRet.SUCCESS) {
                                if (respData.resData == null) {
                                    isCommandRunning = false;
                                    return 0x15;
                                } else if (respData.resData.length == 1
                                        && respData.resData[0] == 0x00) {
                                    isCommandRunning = false;

                                    return 0x03;
                                } else {
                                    rt = 0x09;
                                    int len = respData.resData.length;
                                    if (len > 11) {
                                        rt = respData.resData[11];
                                        cmd = respData.resData[10];
                                    }
                                }
                            }

                            if (loopNum < maxLoopNum
                                    && (rt != 0x00 || cmd != 0x60)) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }
                        } while (loopNum < maxLoopNum
                                && (rt != 0x00 || cmd != 0x60));

                        // A non-zero rt returns the returnACK status with isCommandRunning cleared
                        // and leaves retrievedTags untouched.
                        if (rt != 0x00) {
                            isCommandRunning = false;

                            return returnACK(r, respData);
                        } else {
                            // Bytes 12 and 13 form a big-endian length that counts the attribute
                            // byte, so for 0x00 0x21 there are 32 TLV bytes, capped by what the
                            // reply actually holds after offset 15.
                            int length = 0;
                            if (respData.resData.length > 13) {
                                length = ((respData.resData[12] & 0xFF) << 8)
                                        | (respData.resData[13] & 0xFF);
                            }

                            byte attribute = 0x00;
                            if (length > 1 && respData.resData.length > 15) {
                                attribute = respData.resData[14];

                                int tlvLen = Math.min(length - 1,
                                        respData.resData.length - 15);
                                byte[] tlvData = new byte[tlvLen];
                                System.arraycopy(respData.resData, 15, tlvData,
                                        0, tlvLen);

                                Map<String, Map<String, byte[]>> returnTags = Common
                                        .processTLV(tlvData);

                                if (returnTags != null) {
                                    // Merging with putAll replaces any group already in
                                    // retrievedTags under the same key.
                                    retrievedTags.putAll(returnTags);
                                }
                            }
                        }
                    } else {


                        // The tag-list length is written as two hex digits and then "00". For
                        // example, a 3-byte list becomes "03" + "00" + the tag hex.
                        r = sendCommand_helper("72460701" + String.format(Locale.US, "%02X", Byte.valueOf((byte) tags.length))
                                + "00" + Common.getHexStringFromBytes(tags), 0, respData);


                        if (respData.resData != null
                                && respData.resData.length > 7) {
                            // Only a reply with 0x06 at index 3 is parsed. Its TLV data starts at
                            // offset 4 and stops 3 bytes before the end, so a 20-byte reply yields
                            // 13 TLV bytes.
                            if (respData.resData[3] == 0x06) {
                                int tvlLen = respData.resData.length - 7;
                                byte[] tlvData = new byte[tvlLen];
                                System.arraycopy(respData.resData, 4, tlvData,
                                        0, tvlLen);

                                Map<String, Map<String, byte[]>> returnTags = Common
                                        .processTLV(tlvData);
                                if (returnTags != null) {
                                    retrievedTags.putAll(returnTags);
                                }
                            }
                        }
                    }

                    // The status is taken before convertIDG runs, so that call cannot change the
                    // returned code.
                    int returnCode = returnACK(r, respData);

                    convertIDG(respData, 0);

                    isCommandRunning = false;
                    // The same code is also stored on the local respData.
                    respData.statusCode = returnCode;
                    return returnCode;
                }
            }
        }
    }


}
