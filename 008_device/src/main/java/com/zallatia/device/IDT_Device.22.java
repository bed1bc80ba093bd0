/*
 * Starts an EMV card transaction on the connected reader and stores parameters for later
 * transactions. emv_startTransaction first checks readiness flags, the selected device and the
 * ranges of its arguments. It then holds the shared isCommandRunning flag and merges amount, other
 * amount, transaction type and date/time into the caller's TLV tags; tags the caller already
 * supplied with the correct length are kept. Next it builds the command frame for the connected
 * device type, sends it and turns the reply into an integer status. For most device types it then
 * starts a thread that reads the rest of the transaction through emv_secondResponse.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {
    /**
     * Receives the finished EMV data in the VP8800 branch of emv_startTransaction, so it must be
     * set before a transaction on that device.
     */
    private OnReceiverListener m_recListener = null;// callback listener
    private Map<String, byte[]> encryptedTags = null;
    private Map<String, byte[]> maskedTags = null;
    /**
     * Reset to false at the start of every transaction that passes argument validation.
     */
    public static boolean emvCancelTransaction = false;
    private IDTMSRData cardData;
    /**
     * Number of send attempts in the VP8800 and default-device retry loops; with the default of 1
     * the command is sent exactly once.
     */
    public static int maxLoopNum = 1;
    /**
     * Together with readyForCardSwipe, gates emv_startTransaction: if either is false, the method
     * returns 29696 before doing anything else.
     */
    private boolean readyForNextCommand = true;
    /**
     * Shared busy flag polled by waitForOtherCommands. emv_startTransaction sets it before sending
     * and clears it on each early return after that point. The Augusta path returns 0 without
     * clearing it in this method.
     */
    public static boolean isCommandRunning = false;
    /**
     * Chooses the fallback byte "01" (allowed) or "00" placed at the front of the MiniSmart II,
     * Augusta and default-device commands.
     */
    static boolean _allowFallback = true;
    /**
     * Recorded from the latest emv_startTransaction call so that other code can read them; the
     * shown code only writes these values.
     */
    static boolean _forceOnline = false;
    static int _timeout = 0;
    /**
     * Cleared at the start of each transaction that reaches the connection check.
     */
    public static boolean isEMV_Terminate_TTK = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Refreshed from the device at the start of each transaction, but only when _isTTK is set.
     */
    public static byte[] firmware_version_ttk = null;
    /**
     * Holds the transaction values stored by device_enableAutoPollEMV and
     * emv_setTransactionParameters; emv_startTransaction takes its values from its own parameters
     * instead.
     */
    public static double emv_amount = 1.0;
    public static double emv_amtOther = 0.00;
    public static int emv_type = 0x00;
    public static int emv_timeout = 30;
    public static byte[] emv_tags = null;// other EMV tags, could be null
    public static boolean autoEMV = true;
    public static boolean _isFastEMV = false;
    /**
     * Static, so all instances share it. It selects which command format emv_startTransaction
     * builds; defaults to UniMag until changed.
     */
    private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * When true, the firmware version is fetched before each transaction and the fixed tag-list
     * string is appended to the default-device command.
     */
    public static boolean _isTTK = false;

    public static void emv_allowFallback(boolean allow) {
        _allowFallback = allow;
    }

    /**
     * Busy-waits in 30 ms steps until isCommandRunning is false. An interrupt is printed and the
     * loop keeps waiting, so interruption does not end the wait. Nothing here claims the flag, so
     * the caller must set it right after returning.
     */
    public void waitForOtherCommands() {
        while (isCommandRunning) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * start EMV transaction
     *
     * @return 0 = success
     * @parameter double amount : EMV transaction amount, unit : dollar, range : 0.00~9999999999.99
     * @parameter double amtOther : EMV transaction amount other, unit : dollar, range : 0.00~9999999999.99
     * @parameter type : transaction type, range:0~255
     * @parameter timeout : operation timeout.
     * @parameter byte[] tags : tag data
     */
    @SuppressLint("SimpleDateFormat")
    public int emv_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean forceOnline) {
        // Delegates to the seven-argument overload with isFastEMV false, so both overloads share
        // one validation and send path.
        return emv_startTransaction(amount, amtOther, type, timeout, tags, forceOnline, false);
    }

    /**
     * start EMV transaction
     *
     * @return 0 = success
     * @parameter double amount : EMV transaction amount, unit : dollar, range : 0.00~9999999999.99
     * @parameter double amtOther : EMV transaction amount other, unit : dollar, range : 0.00~9999999999.99
     * @parameter type : transaction type, range:0~255
     * @parameter timeout : operation timeout.
     * @parameter byte[] tags : tag data
     */
    @SuppressLint("SimpleDateFormat")
    public int emv_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean forceOnline, boolean isFastEMV) {
        // Command byte taken from the reply at index 10; it stays 0 if no reply is long enough,
        // which keeps the retry loops going.
        int cmd = 0;
        // Refuses to start while a previous command or swipe is pending; isCommandRunning is not
        // touched on this path.
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        // Device-type rejections come before any argument checks, so an unsupported device returns
        // 20 even when the arguments are out of range.
        if (!isICCDeviceSelected()) {
            return 20;
        } else if (this.connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || this.connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            return 20;
        }

        // Range checks for type (one byte), timeout (two bytes) and both amounts; each failure
        // returns 27392 without changing any shared state.
        if (type < 0 || type > 255) {
            return 27392;
        }
        if ((timeout < 0 || timeout > 65535)) {
            return 27392;
        }
        if (amount > 9999999999.99 || amount < 0.0) {
            return 27392;
        }
        if (amtOther > 9999999999.99 || amtOther < 0.0) {
            return 27392;
        }

        // From here on, the static flags reflect this call even if the connection check below
        // fails.
        emvCancelTransaction = false;
        ResDataStruct respData = new ResDataStruct();

        // Stored in shared static fields before the connection check, so a failed start still
        // overwrites the previous values.
        _forceOnline = forceOnline;
        _timeout = timeout;
        _isFastEMV = isFastEMV;

        if (!this.device_isConnected()) {
            return 1;
        }

        if (_isTTK) {
            firmware_version_ttk = getFirmwareVersionForTTK();
        }

        isEMV_Terminate_TTK = false;

        // Waits for any other command to finish and then claims the busy flag. Every later return
        // path except the Augusta branch must clear it again.
        waitForOtherCommands();
        isCommandRunning = true;

        // Runs after the flag is claimed, so no other command can start while this wait is in
        // progress.
        waitForNotification();

        // Big-endian two-byte timeout; for example, 300 seconds becomes 0x01 0x2C. Each branch
        // places these two bytes in its command.
        byte[] baTimeout = new byte[2];
        baTimeout[0] = (byte) (timeout >> 8 & 0xFF);
        baTimeout[1] = (byte) (timeout & 0xFF);

        // A null tag array is treated as empty. More than 0x7F0 (2032) bytes is rejected with
        // 0x6B00, and the busy flag is released first because it is already held.
        if (tags == null) {
            tags = new byte[]{};
        } else if (tags.length > 0x7f0) {
            isCommandRunning = false;
            return 0x6B00;
        }

        // Only the "tags" group of the parsed TLV is used for merging; it is also the map the
        // computed tags are written into.
        Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
        Map<String, byte[]> unencryptedTags = null;

        if (TLVDict != null) {
            unencryptedTags = TLVDict.get("tags");
        }

        byte[] baAmount = null;
        byte[] baTransactionType = null;

        // Check unencrypted tags for amount / TC
        if (unencryptedTags != null) {
            // Caller-supplied 9F02 (amount, 6 bytes) and 9C (type, 1 byte) override the method
            // parameters; a value of the wrong length is discarded and rebuilt from the
            // parameters.
            baAmount = unencryptedTags.get("9F02");
            baTransactionType = unencryptedTags.get("9C");

            if (baAmount != null && baAmount.length != 6) {
                baAmount = null;
            }

            if (baTransactionType != null && baTransactionType.length != 1) {
                baTransactionType = null;
            }
        }

        // Build amount / TC from the parameters if not supplied in tags
        if (baAmount == null) {
            // Converts the amount to a 12-digit packed-BCD value in cents. For 12.34 the string is
            // "12.34", giving 1234 cents. The loop then fills bytes from the right: 0x34, then
            // 0x12, then zeros, giving 00 00 00 00 12 34.
            baAmount = new byte[6];
            // Locale.US forces a '.' decimal separator so the split below always finds the
            // fraction; "%.2f" always yields two fraction digits, so the one-digit and
            // longer-fraction branches do not occur for formatted input.
            String strAmount = String.format(Locale.US, "%.2f", amount);
            String[] numbers = strAmount.split("\\.");

            long lAmount = Long.valueOf(numbers[0]);
            lAmount *= 100;

            if (numbers.length > 1 && numbers[1] != null) {
                if (numbers[1].length() == 1) {
                    lAmount += Long.valueOf(numbers[1]) * 10;
                } else if (numbers[1].length() == 2) {
                    lAmount += Long.valueOf(numbers[1]);
                } else {
                    lAmount += Long.valueOf(numbers[1].substring(0, 2));
                }
            }

            // Each pass takes the lowest two decimal digits and packs the tens digit into the high
            // nibble and the units digit into the low nibble; for example, 34 becomes 0x34.
            for (int i = 5; i >= 0; i--) {
                int temp = (int) (lAmount % 100);
                byte bcd = (byte) (temp % 10 | temp / 10 << 4);

                baAmount[i] = bcd;
                lAmount /= 100;
            }

            // The computed value is written back into the tag map so that it is serialized with
            // the other tags into the command.
            unencryptedTags.put("9F02", baAmount);
        }

        if (baTransactionType == null) {
            baTransactionType = new byte[]{(byte) type};
            unencryptedTags.put("9C", baTransactionType);
        }

        TaskStartRet r;
        // Default status returned when the BTPay or MiniSmart II reply is empty; the retry loops
        // also reset it to 9 before reading a reply.
        int rt = 9;
        String tagsString = "";

        // Handle different devices
        if (this.connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || this.connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB) {

            // Check user defined amount other
            byte[] baOtherAmount = null;

            // Check unencrypted tags for amount other
            if (unencryptedTags != null) {
                // Other amount follows the same rule as the amount: a 6-byte 9F03 from the caller
                // wins; otherwise it is built as packed BCD from amtOther, so 5.00 becomes 00 00
                // 00 00 05 00.
                baOtherAmount = unencryptedTags.get("9F03");

                if (baOtherAmount != null && baOtherAmount.length != 6) {
                    baOtherAmount = null;
                }
            }

            // If amount other not set in tags, construct based on parameters
            if (baOtherAmount == null) {
                baOtherAmount = new byte[6];
                String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
                String[] numbers = strOtherAmount.split("\\.");

                long lOtherAmount = Long.valueOf(numbers[0]);
                lOtherAmount *= 100;

                if (numbers.length > 1 && numbers[1] != null) {
                    if (numbers[1].length() == 1) {
                        lOtherAmount += Long.valueOf(numbers[1]) * 10;
                    } else if (numbers[1].length() == 2) {
                        lOtherAmount += Long.valueOf(numbers[1]);
                    } else {
                        lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
                    }
                }

                for (int i = 5; i >= 0; i--) {
                    int temp = (int) (lOtherAmount % 100);
                    byte bcd = (byte) (temp % 10 | temp / 10 << 4);

                    baOtherAmount[i] = bcd;
                    lOtherAmount /= 100;
                }

                unencryptedTags.put("9F03", baOtherAmount);
            }

            // Serializes the merged tag map into a hex string that is appended to the command.
            tagsString = Common.getTagString(unencryptedTags);

            // BTPay frame: fixed prefix, the timeout bytes twice, then the tags. No fallback byte
            // is sent for this device.
            r = sendCommand_helper("724601" + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString, timeout, respData);

            // Reply decoding: a 9-byte reply with 0x15 at index 3 returns bytes 4 and 5 as a
            // big-endian status. A 3-byte reply starting with 0x15 returns bytes 1 and 2, and a
            // 2-byte reply returns its two bytes. For example, {0x01,0x02} returns 2 + 1*256 =
            // 258. Any other reply that matches no case falls through to the second-response
            // thread below.
            if (respData.resData != null && respData.resData.length != 0) {
                byte[] tmp2 = respData.resData;
                if (respData.resData.length == 9 && tmp2[3] == 0x15) {
                    isCommandRunning = false;
                    return tmp2[5] + tmp2[4] * 256;
                } else if (respData.resData.length == 3 && tmp2[0] == 0x15) {
                    isCommandRunning = false;
                    return tmp2[2] + tmp2[1] * 256;
                } else if (respData.resData.length == 2) {
                    isCommandRunning = false;
                    return tmp2[1] + tmp2[0] * 256;
                } else if (r != TaskStartRet.SUCCESS) {
                    isCommandRunning = false;
                    return (int) (tmp2[2] + tmp2[1] * 256);
                } else if (respData.resData.length > 1 && respData.resData[0] == 0x00 && respData.resData[1] == 0x0D) {
                    isCommandRunning = false;
                    return 0x03;
                }
            } else {
                isCommandRunning = false;
                return rt;
            }
        } else if (this.connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {

            // MiniSmart II and Augusta both carry the fallback byte; they differ only in how the
            // command is sent.
            String fallback = _allowFallback ? "01" : "00";

            // Check user defined amount other
            byte[] baOtherAmount = null;

            // Check unencrypted tags for amount other
            if (unencryptedTags != null) {
                baOtherAmount = unencryptedTags.get("9F03");

                if (baOtherAmount != null && baOtherAmount.length != 6) {
                    baOtherAmount = null;
                }
            }

            // If amount other not set in tags, construct based on parameters
            if (baOtherAmount == null) {
                baOtherAmount = new byte[6];
                String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
                String[] numbers = strOtherAmount.split("\\.");

                long lOtherAmount = Long.valueOf(numbers[0]);
                lOtherAmount *= 100;

                if (numbers.length > 1 && numbers[1] != null) {
                    if (numbers[1].length() == 1) {
                        lOtherAmount += Long.valueOf(numbers[1]) * 10;
                    } else if (numbers[1].length() == 2) {
                        lOtherAmount += Long.valueOf(numbers[1]);
                    } else {
                        lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
                    }
                }

                for (int i = 5; i >= 0; i--) {
                    int temp = (int) (lOtherAmount % 100);
                    byte bcd = (byte) (temp % 10 | temp / 10 << 4);

                    baOtherAmount[i] = bcd;
                    lOtherAmount /= 100;
                }

                unencryptedTags.put("9F03", baOtherAmount);
            }

            tagsString = Common.getTagString(unencryptedTags);

            // Augusta runs the transaction on its own thread
            if (this.connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
                // Copies into final locals so that the anonymous Runnable can capture them.
                final String _fallback = fallback;
                final byte[] _baTimeout = baTimeout;
                final String _tagsString = tagsString;
                final int _timeout = timeout;

                // The Augusta transaction runs entirely on this new thread, and the caller gets 0
                // at once; the result reaches the caller only through whatever
                // emv_startTransaction_Augusta does.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        emv_startTransaction_Augusta(_fallback, _baTimeout, _tagsString, _timeout);
                    }
                });

                t.start();

                return 0;
            } else {
                // MiniSmart II frame: fixed prefix, fallback byte, the timeout twice, then the
                // tags. The reply is decoded as in the BTPay branch.
                r = sendCommand_helper("72460501" + fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString, timeout, respData);

                if (respData.resData != null && respData.resData.length != 0) {
                    byte[] tmp2 = respData.resData;
                    if (respData.resData.length == 9 && tmp2[3] == 0x15) {
                        isCommandRunning = false;
                        return tmp2[5] + tmp2[4] * 256;
                    } else if (respData.resData.length == 3 && tmp2[0] == 0x15) {
                        isCommandRunning = false;
                        return tmp2[2] + tmp2[1] * 256;
                    } else if (respData.resData.length == 2) {
                        isCommandRunning = false;
                        return tmp2[1] + tmp2[0] * 256;
                    } else if (r != TaskStartRet.SUCCESS) {
                        isCommandRunning = false;
                        return (int) (tmp2[2] + tmp2[1] * 256);
                    } else if (respData.resData[0] == 0x15 && respData.resData[1] == (byte) 0x81 && respData.resData[2] == 0x00) {
                        isCommandRunning = false;
                        return 0x03;
                    }
                } else {
                    isCommandRunning = false;
                    return rt;
                }
            }
        } else if (this.connectedDevice == DEVICE_TYPE.DEVICE_VP8800) {
            // Check user defined amount other
            byte[] baOtherAmount = null;

            // Check unencrypted tags for amount other
            if (unencryptedTags != null) {
                baOtherAmount = unencryptedTags.get("9F03");

                if (baOtherAmount != null && baOtherAmount.length != 6) {
                    baOtherAmount = null;
                }
            }

            // If amount other not set in tags, construct based on parameters
            if (baOtherAmount == null) {
                baOtherAmount = new byte[6];
                String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
                String[] numbers = strOtherAmount.split("\\.");

                long lOtherAmount = Long.valueOf(numbers[0]);
                lOtherAmount *= 100;

                if (numbers.length > 1 && numbers[1] != null) {
                    if (numbers[1].length() == 1) {
                        lOtherAmount += Long.valueOf(numbers[1]) * 10;
                    } else if (numbers[1].length() == 2) {
                        lOtherAmount += Long.valueOf(numbers[1]);
                    } else {
                        lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
                    }
                }

                for (int i = 5; i >= 0; i--) {
                    int temp = (int) (lOtherAmount % 100);
                    byte bcd = (byte) (temp % 10 | temp / 10 << 4);

                    baOtherAmount[i] = bcd;
                    lOtherAmount /= 100;
                }

                unencryptedTags.put("9F03", baOtherAmount);
            }

            // Get transaction and current date
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
            sdf.format(Calendar.getInstance().getTime());
            SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
            sdf2.format(Calendar.getInstance().getTime());

            tagsString = Common.getTagString(unencryptedTags);

            // VP8800 payload: the timeout bytes, a fixed four-byte field, then the tags. The 9A
            // and 9F21 date and time tags are not added for this device.
            byte[] data = Common.hexStringToByteArray(Common.bytesToHex(baTimeout) + "06000000" + tagsString);

            // Resends until the reply carries command byte 2 at index 10 or maxLoopNum attempts
            // are used. A successful send with no reply returns 0x15; a single 0x00 byte returns
            // 0x03.
            int loopNum = 0;
            do {
                // Frames the payload with Common.grsiP2Command using bytes 2 and 5, then sends its
                // hex form with the caller's timeout.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 2, (byte) 5, data)), timeout, respData);

                loopNum++;

                if (r == TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 0x15;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        return 0x03;
                    } else {
                        rt = 9;
                        int len = respData.resData.length;

                        if (len > 11) {
                            rt = (int) respData.resData[11];
                            cmd = (int) respData.resData[10];
                        }
                    }
                }
            } while ((loopNum < maxLoopNum) && (cmd != 2));

            // Only statuses 0x00, 0x30 and 0x59 produce EMV data for the listener. Each is mapped
            // to a result code (2, 4 or 16), and the status byte at index 11 is rewritten before
            // the reply is passed to returnACK.
            if (rt == 0x00 || rt == 0x30 || rt == 0x59) {
                IDTEMVData emvData = new IDTEMVData();

                if (rt == 0x00) {
                    emvData.result = 2;
                    respData.resData[11] = 0x00;
                } else if (rt == 0x30) {
                    emvData.result = 4;
                    respData.resData[11] = 0x63;
                } else {
                    // Status 0x59 also switches off automatic authentication before result 16 is
                    // reported.
                    emv_setAutoAuthenticateTransaction(false);
                    emvData.result = 16;
                    respData.resData[11] = 0x00;
                }

                if (respData.resData.length > 18) {
                    // Bytes 12 and 13 hold a big-endian length that includes the attribute byte,
                    // hence the minus one. The attribute at index 14 gives cardType (bit 0) and
                    // encryptionMode (bit 1). The TLV data starts at index 15 and is parsed only
                    // when it fits inside the reply.
                    int len = (int) (respData.resData[13] & 0xFF) + (int) (respData.resData[12] & 0xFF) * 256 - 1;
                    byte attribute = respData.resData[14];

                    emvData.cardType = attribute & 0x01;
                    emvData.encryptionMode = attribute >> 1 & 0x01;

                    if (len >= 0 && len <= respData.resData.length - 15) {
                        byte[] tlvData = new byte[len];
                        System.arraycopy(respData.resData, 15, tlvData, 0, tlvData.length);

                        Map<String, Map<String, byte[]>> tlvDict = Common.processTLV(tlvData);

                        if (tlvDict != null) {
                            emvData.unencryptedTags = tlvDict.get("tags");
                            emvData.encryptedTags = tlvDict.get("encrypted");
                            emvData.maskedTags = tlvDict.get("masked");
                        }
                    }

                    // Replaces the stored card data with a new object that carries only the result
                    // code.
                    cardData = new IDTMSRData();
                    cardData.result = emvData.result;
                }

                isCommandRunning = false;

                // The busy flag is cleared before the callback, so the listener may start another
                // command; the VP8800 branch never starts the second-response thread.
                m_recListener.emvTransactionData(checkBypassCompletion(emvData));
            } else {
                isCommandRunning = false;
            }

            return returnACK(r, respData);
        } else {
            String fallback = _allowFallback ? "01" : "00";

            // Check user defined amount other
            byte[] baOtherAmount = null;

            // Check unencrypted tags for amount other
            if (unencryptedTags != null) {
                baOtherAmount = unencryptedTags.get("9F03");

                if (baOtherAmount != null && baOtherAmount.length != 6) {
                    baOtherAmount = null;
                }
            }

            // If amount other not set in tags, construct based on parameters
            if (baOtherAmount == null) {
                baOtherAmount = new byte[6];
                String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
                String[] numbers = strOtherAmount.split("\\.");

                long lOtherAmount = Long.valueOf(numbers[0]);
                lOtherAmount *= 100;

                if (numbers.length > 1 && numbers[1] != null) {
                    if (numbers[1].length() == 1) {
                        lOtherAmount += Long.valueOf(numbers[1]) * 10;
                    } else if (numbers[1].length() == 2) {
                        lOtherAmount += Long.valueOf(numbers[1]);
                    } else {
                        lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
                    }
                }

                for (int i = 5; i >= 0; i--) {
                    int temp = (int) (lOtherAmount % 100);
                    byte bcd = (byte) (temp % 10 | temp / 10 << 4);

                    baOtherAmount[i] = bcd;
                    lOtherAmount /= 100;
                }

                unencryptedTags.put("9F03", baOtherAmount);
            }

            // Get transaction and current date
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
            // Current local date as yyMMdd and time as HHmmss, used only when the caller did not
            // supply valid 9A or 9F21 tags.
            String d = sdf.format(Calendar.getInstance().getTime());
            SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
            String d2 = sdf2.format(Calendar.getInstance().getTime());

            // NEO2 devices over USB and Bluetooth never receive date or time tags. For other
            // devices, a caller's 3-byte 9A or 9F21 is kept, and anything else is replaced by the
            // six-digit string converted to bytes.
            if (this.connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB && this.connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT) {
                byte[] baDate = null;
                byte[] baTime = null;

                // Check unencrypted tags for date / time
                if (unencryptedTags != null) {
                    baDate = unencryptedTags.get("9A");
                    baTime = unencryptedTags.get("9F21");

                    if (baDate != null && baDate.length != 3) {
                        baDate = null;
                    }

                    if (baTime != null && baTime.length != 3) {
                        baTime = null;
                    }
                }

                // Use the current date / time if not set in tags
                if (baDate == null) {
                    unencryptedTags.put("9A", Common.getBytesFromHexString(d));
                }

                if (baTime == null) {
                    unencryptedTags.put("9F21", Common.getBytesFromHexString(d2));
                }
            }

            tagsString = Common.getTagString(unencryptedTags);
            // Fixed hex string appended after the tags, and sent only when _isTTK is set;
            // otherwise it is emptied so the command ends with the tags.
            String additionalStrings = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";

            if (!_isTTK) {
                additionalStrings = "";
            }

            // Default payload: fallback byte, the timeout twice, the tags, then the optional
            // string.
            byte[] data = Common.hexStringToByteArray(fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString + additionalStrings);

            // VP3300 audio jack and UniPay I V wait in waitForVivo before the first send.
            if (this.connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || this.connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            int loopNum = 0;
            do {
                // Uses the caller's timeout plus 2 seconds. A null reply returns 0x15, and a
                // single 0x00 byte returns 0x03.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x10, data)), timeout + 2, respData);

                loopNum++;

                if (r == TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 0x15;
                    } else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        return 0x03;
                    } else {
                        rt = 9;
                        int len = respData.resData.length;

                        if (len > 11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                        }
                    }
                }

                // Retries, with a 450 ms pause, until the reply holds status 0x63 with command
                // 0x60, or maxLoopNum attempts are used; no pause follows the last attempt.
                if ((loopNum < maxLoopNum)
                        && ((rt != 0x63) || (cmd != 0x60))) {
                    try {
                        Thread.sleep(450);
                    } catch (InterruptedException e) {

                    }
                }
            } while ((loopNum < maxLoopNum) && ((rt != 0x63) || (cmd != 0x60)));

            // Continues to the second response only on status 0x63, or on status 1 with command
            // 0x61; any other outcome releases the busy flag and returns the ACK status now.
            if (rt != 0x63 && (cmd != 0x61 || rt != 1)) {
                isCommandRunning = false;
                return returnACK(r, respData);
            }
        }

        // The rest of the transaction is read on a separate thread
        new Thread(new Runnable() {
            // Reads the remaining transaction data on a background thread, so this method returns
            // the first ACK status without waiting for the card result.
            public void run() {
                emv_secondResponse(timeout + 2, 1, null);
            }
        }).start();

        return returnACK(r, respData);
    }

    /**
     * Stores the auto-poll transaction values in shared static fields and switches auto EMV on or
     * off; no range checks are done here.
     */
    public void device_enableAutoPollEMV(boolean enabled, double amount, double amtOther, int type, int timeout,
            byte[] tags) {
        emv_amount = amount;
        emv_amtOther = amtOther;
        emv_type = type;
        emv_timeout = timeout;
        emv_tags = tags;
        autoEMV = enabled;
    }

    /**
     * Same as device_enableAutoPollEMV except that the autoEMV setting is left unchanged.
     */
    public void emv_setTransactionParameters(double amount, double amtOther, int type, int timeout, byte[] tags) {
        emv_amount = amount;
        emv_amtOther = amtOther;
        emv_type = type;
        emv_timeout = timeout;
        emv_tags = tags;
    }
}
