/*
 * Sends configuration, user-interface, transaction and on-device file commands to a connected
 * reader, and returns an integer status for each. Most command methods follow the same order: they
 * check the readiness flags, check that the shared connectedDevice is an accepted type, check the
 * connection and validate the arguments. They then raise isCommandRunning, build a packet with
 * Common.grsiP2Command, send it as a hex string through sendCommand_helper, and repeat up to
 * maxLoopNum times until response byte 10 echoes the command and byte 11 is zero. The last send
 * result and response go through returnACK, which gives the returned status.
 * device_startTransaction and device_cancelTransaction instead hand off to the EMV, contactless or
 * swipe routines.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * Most fields are static, so the busy flag, the mode flags, the seated flag and the last
 * transaction parameters are shared by every instance; only readyForNextCommand and
 * fromOtherTransaction belong to a single object.
 */
public class IDT_Device {

	/**
	 * Maximum sends per command loop. With the value 1, loopNum reaches 1 after the first send and
	 * 1 < 1 fails, so each loop sends exactly once and never sleeps or retries.
	 */
	public static int maxLoopNum = 1;
	
	/**
	 * Tested together with readyForCardSwipe at the start of most commands; when either is false
	 * the method returns 29696 without touching the device or the busy flag.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Read by device_setPollMode: when it is true, a successful mode change also clears
	 * cardSeated.
	 */
	public static boolean isBurstModeOn = false;
	/**
	 * Updated only by device_setPollMode after an acknowledged change: true for mode 0, false for
	 * any other mode byte.
	 */
	public static boolean isAutoPollOn = false;
	/**
	 * Raised just before a command exchange starts and cleared on every return path taken after it
	 * is raised.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Last amount, other amount, type, timeout and tags given to device_startTransaction on the
	 * contactless path; they are written just before ctls_startTransaction is called, so they
	 * remain readable after that call returns.
	 */
	public static double emv_amount = 1.00;
	public static double emv_amtOther = 0.00;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	/**
	 * Cleared by device_setPollMode after an acknowledged change when burst mode is on or auto
	 * poll ends up off.
	 */
	public static boolean cardSeated = false;
	/**
	 * Set to 1 by device_startTransaction just before it hands off to the contactless start.
	 */
	private byte fromOtherTransaction = 0;
	
	/**
	 * Device type that each gated command checks against its own allowed list, returning 20 on a
	 * mismatch. Its starting value DEVICE_UNIMAG appears in none of those lists, so it must be
	 * changed before any gated command can reach the device.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * <pre>
	 * This method is used to set the polling mode of the device.
	 * </pre>
	 *
	 * @param mode 0 turns auto poll on, any other value turns it off
	 * @return status code
	 * <pre>
	 * <br>0:   success
	 * <br>1:   device not connected
	 * <br>20:  incompatible device type
	 * <br>29696:  device is not ready
	 * <br>**Other codes may apply
	 * </pre>
	 */
    public int device_setPollMode(byte mode) {
        String cmd;
        byte[] xdata;
        int rt;
        int cmdnum;
        ResDataStruct rDataStuct = new ResDataStruct();

        if (readyForNextCommand && readyForCardSwipe) {
            // Only these ten types continue. The empty branch is a pass-through, and any other
            // type returns 20 before the connection is even checked.
            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {

            } else {
                return 20;
            }

            if (!device_isConnected())
                return 1;

            // The busy flag is raised before waitForNotification, so it stays set while the method
            // waits and then sends.
            isCommandRunning = true;
            waitForNotification();

            byte[] data = new byte[1];
            data[0] = mode;
            // The payload is the single mode byte. The packet is built from command 1 and
            // sub-command 1, and the loop below expects 0x01 echoed at response byte 10.
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 1, (byte) 1, data));

            TaskManager.TaskStartRet r = null;
            int loopNum = 0;
            // cmdRet starts at 9 and cmdnum at 0, so a missing response or one of 11 bytes or
            // fewer counts as failure and keeps the retry condition true.
            int cmdRet = 9;
            cmdnum = 0;
            do {
                r = sendCommand_helper(cmd, 0, rDataStuct);
                loopNum++;
                xdata = rDataStuct.resData;
                int len = 0;
                if (xdata != null) {
                    len = xdata.length;
                }
                // Response byte 10 is read as the echoed command and byte 11 as its status.
                // Neither is reset between attempts, so a too-short reply leaves the values from
                // the previous attempt in place.
                if (len > 11) {
                    cmdnum = xdata[10];
                    cmdRet = xdata[11];
                }
                // The 100 ms pause happens only when another attempt will follow, so the final
                // attempt returns without delay. An interrupt during the sleep is swallowed and
                // the loop carries on.
                if (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x01)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x01));

            // The returned code comes from returnACK on the last send result and response, not
            // from cmdRet, so ending the loop and deciding the status are separate steps.
            rt = returnACK(r, rDataStuct);

            // The flags change only when the device acknowledged. For example, mode 0 with burst
            // mode off sets auto poll on and leaves cardSeated alone, while mode 1 sets auto poll
            // off and clears cardSeated.
            if (rt == 0) {
                if (mode == 0x00)
                    isAutoPollOn = true;
                else
                    isAutoPollOn = false;
                if (isBurstModeOn || !isAutoPollOn) {
                    cardSeated = false;
                }
            }

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * Changes the Bluetooth parameters.
	 * Either all parameters are null, or all are given.
	 * </pre>
	 *
	 * @param isBTName Bluetooth name (1 to 25 characters)
	 * @param isoldPWD old password (exactly 6 bytes)
	 * @param isnewPWD new password (exactly 6 bytes)
	 * @return status code
	 * <pre>
	 * <br>0:   success
	 * <br>1:   device not connected
	 * <br>20:  incompatible device type
	 * <br>29696:  device is not ready
	 * <br>27392:  input parameters are invalid
	 * <br>**Other codes may apply
	 * </pre>
	 */
    public int device_setBluetoothParameters(String isBTName, byte[] isoldPWD, byte[] isnewPWD) {
        String cmd;
        byte[] xdata;
        byte[] senddata;
        int rt;
        int cmdnum;
        ResDataStruct rDataStuct = new ResDataStruct();

        if (readyForNextCommand && readyForCardSwipe) {
            // Only the two NEO2 variants may change these settings; every other type gets 20.
            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {

            } else
                return 20;

            if (!device_isConnected())
                return 1;

            // All-or-none rule: any mix of null and non-null among the three arguments returns
            // 27392. All three null passes here and sends an empty payload.
            if ((isBTName == null && (isoldPWD != null || isnewPWD != null)) ||
                    (isoldPWD == null && (isBTName != null || isnewPWD != null)) ||
                    (isnewPWD == null && (isoldPWD != null || isBTName != null))) {
                return 27392;
            }

            // The name must be 1 to 25 characters and each password exactly 6 bytes. Null values
            // skip these tests, which by this point only happens when all three are null.
            if (isBTName != null && (isBTName.length() == 0 || isBTName.length() > 25) ||
                    (isoldPWD != null && isoldPWD.length != 6) ||
                    (isnewPWD != null && isnewPWD.length != 6)) {
                return 27392;
            }

            isCommandRunning = true;
            waitForNotification();

            if (isBTName != null) {
                // The payload holds the name bytes, a zero byte, the 6-byte old password and then
                // the 6-byte new password, so its size is name length plus 13. For example, the
                // name "ABC" gives 16 bytes: the zero at index 3, the old password at 4 to 9 and
                // the new one at 10 to 15.
                senddata = new byte[isBTName.length() + 13];
                char[] x = isBTName.toCharArray();
                for (int i = 0; i < x.length; i++) {
                    // Each char is cast to byte, so only its low 8 bits reach the device.
                    senddata[i] = (byte) x[i];
                }
                senddata[x.length] = 0;
                System.arraycopy(isoldPWD, 0, senddata, x.length + 1, 6);
                System.arraycopy(isnewPWD, 0, senddata, x.length + 7, 6);
            } else
                senddata = new byte[0];

            // Command byte 119 is 0x77, the value the loop expects echoed at response byte 10.
            // -127 is the signed-byte form of 0x81.
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 119, (byte) -127, senddata));

            TaskManager.TaskStartRet r = null;
            int loopNum = 0;
            int cmdRet = 9;
            cmdnum = 0;
            do {
                r = sendCommand_helper(cmd, 0, rDataStuct);
                loopNum++;
                xdata = rDataStuct.resData;
                int len = 0;
                if (xdata != null) {
                    len = xdata.length;
                }
                if (len > 11) {
                    cmdnum = xdata[10];
                    cmdRet = xdata[11];
                }
                if (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x77)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x77));

            rt = returnACK(r, rDataStuct);

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * Gets the source of power and data.
	 * </pre>
	 *
	 * @param isData array of exactly 2 bytes that receives the source on success
	 * @return status code
	 * <pre>
	 * <br>0:   success
	 * <br>1:   device not connected
	 * <br>20:  incompatible device type
	 * <br>29696:  device is not ready
	 * <br>27392:  input parameters are invalid
	 * <br>**Other codes may apply
	 * </pre>
	 */
    public int device_getSource(byte[] isData) {
        String cmd;
        byte[] xdata;
        int rt;
        int cmdnum;
        ResDataStruct rDataStuct = new ResDataStruct();

        if (readyForNextCommand && readyForCardSwipe) {
            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {

            } else
                return 20;

            if (!device_isConnected())
                return 1;

            // The caller's array is the output buffer and must have exactly two bytes; it is
            // checked before any exchange begins.
            if (isData == null || isData.length != 2) {
                return 27392;
            }

            isCommandRunning = true;

            waitForNotification();

            // The query sends command 1, sub-command 5 with an empty payload. Success requires
            // 0x01 echoed back with a zero status.
            byte[] data = new byte[0];
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 1, (byte) 5, data));

            TaskManager.TaskStartRet r = null;
            int loopNum = 0;
            int cmdRet = 9;
            cmdnum = 0;
            do {
                r = sendCommand_helper(cmd, 0, rDataStuct);
                loopNum++;
                xdata = rDataStuct.resData;
                int len = 0;
                if (xdata != null) {
                    len = xdata.length;
                }
                if (len > 11) {
                    cmdnum = xdata[10];
                    cmdRet = xdata[11];
                }
                if (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x01)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x01));

            rt = returnACK(r, rDataStuct);
            if (rt == 0) {
                // On success the two source bytes are copied from response offsets 14 and 15, so
                // the reply must be longer than 15 bytes. A shorter reply still returns the ACK
                // status but leaves isData unchanged.
                if (rDataStuct.resData != null && rDataStuct.resData.length > 15)
                    System.arraycopy(rDataStuct.resData, 11 + 3, isData, 0, 2);
            }

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * Sets the source of power and data.
	 * </pre>
	 *
	 * @param data array of exactly 2 bytes holding the source
	 * @return status code
	 * <pre>
	 * <br>0:   success
	 * <br>1:   device not connected
	 * <br>20:  incompatible device type
	 * <br>29696:  device is not ready
	 * <br>27392:  input parameters are invalid
	 * <br>**Other codes may apply
	 * </pre>
	 */
    public int device_setSource(byte[] data) {
        String cmd;
        byte[] xdata;
        int rt;
        int cmdnum;
        ResDataStruct rDataStuct = new ResDataStruct();

        if (readyForNextCommand && readyForCardSwipe) {
            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {

            } else
                return 20;

            if (!device_isConnected())
                return 1;

            // Exactly two bytes are required, and they go out unchanged as the payload.
            if (data == null || data.length != 2) {
                return 27392;
            }

            isCommandRunning = true;

            waitForNotification();

            // This is the same command 1 and sub-command 5 used by device_getSource; this call
            // differs only by carrying the two-byte payload.
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 1, (byte) 5, data));

            TaskManager.TaskStartRet r = null;
            int loopNum = 0;
            int cmdRet = 9;
            cmdnum = 0;
            do {
                r = sendCommand_helper(cmd, 0, rDataStuct);
                loopNum++;
                xdata = rDataStuct.resData;
                int len = 0;
                if (xdata != null) {
                    len = xdata.length;
                }
                if (len > 11) {
                    cmdnum = xdata[10];
                    cmdRet = xdata[11];
                }
                if (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x01)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x01));

            rt = returnACK(r, rDataStuct);

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * User interface control.
	 * </pre>
	 *
	 * @param uidata array of exactly 4 bytes of user interface control values
	 * @return status code
	 * <pre>
	 * <br>0:   success
	 * <br>1:   device not connected
	 * <br>3:   timeout
	 * <br>20:  incompatible device type
	 * <br>21:  device no response
	 * <br>29696:  device is not ready
	 * <br>27392:  input parameters are invalid
	 * <br>**Other codes may apply
	 * </pre>
	 */
    public int device_controlUserInterface(byte[] uidata) {
        String cmd;
        byte[] xdata;
        byte[] senddata;
        int rt;
        int cmdnum;
        ResDataStruct rDataStuct = new ResDataStruct();

        if (readyForNextCommand && readyForCardSwipe) {
            // Accepted only on KIOSK III, VENDI and VP8800; other types get 20.
            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

            } else
                return 20;

            if (!device_isConnected())
                return 1;

            if (uidata == null || uidata.length != 4) {
                return 27392;
            }
            isCommandRunning = true;

            waitForNotification();

            // The four caller bytes go out unchanged as the payload of command 1, sub-command 2.
            senddata = uidata;
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 1, (byte) 2, senddata));

            int cmdRet = 9;
            TaskManager.TaskStartRet r = null;
            int loopNum = 0;
            cmdnum = 0;
            do {
                r = sendCommand_helper(cmd, 0, rDataStuct);
                loopNum++;
                // The response is examined only when the send reports SUCCESS. Otherwise cmdRet
                // keeps its value, so the loop either tries again or ends with returnACK judging
                // the failed send. No pause separates the attempts in this loop.
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    xdata = rDataStuct.resData;

                    // A null response returns 21 and a one-byte response of 0x00 returns 3. Both
                    // return directly, bypassing returnACK and any remaining attempts.
                    if (xdata == null) {
                        isCommandRunning = false;
                        return 21;
                    } else {
                        if (xdata.length == 1 && xdata[0] == 0x00) {
                            isCommandRunning = false;
                            return 3;
                        }
                    }

                    // cmdRet is reset to 9 on each attempt, so a short reply counts as failure
                    // instead of reusing the previous attempt's status.
                    cmdRet = 9;
                    int len = 0;
                    if (xdata != null) {
                        len = xdata.length;
                    }
                    if (len > 11) {
                        cmdRet = xdata[11];
                        cmdnum = xdata[10];
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != 0x01));

            // The busy flag is cleared before the final returnACK call in this method.
            isCommandRunning = false;
            rt = returnACK(r, rDataStuct);

            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * Tell the reader to listen for a card swipe/insert/tap.
	 * For devices other than VP8800, KIOSK III, VENDI and VP2000, an EMV transaction is started
	 * when a card is seated or the device is an Augusta or miniSmart II.
	 * Otherwise a contactless transaction is started.
	 * </pre>
	 *
	 * @param amount amount of the transaction
	 * @param amtOther other amount (used for cashback, for example)
	 * @param type transaction type
	 * @param timeout timeout in seconds
	 * @param tags tags to request
	 * @return status code
	 */
	public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags)
	{
		// Overload that starts the transaction with isFastEMV set to false.
		return device_startTransaction(amount, amtOther, type, timeout, tags, false);
	}

    /**
     * Chooses between the contact EMV start and the contactless start. VP8800, KIOSK III, VENDI
     * and VP2000 skip the card check and always go contactless. Other types read the ICC reader
     * status first. This method does no readiness, connection or argument checks of its own and
     * leaves those to the routine it calls.
     */
    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean isFastEMV) {
        if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {

        } else {
            ICCReaderStatusStruct iccrs = new ICCReaderStatusStruct();
            // A nonzero result from the status read forces cardSeated to false, so a failed read
            // never sends a card to the EMV path by itself.
            int iccRet = icc_getICCReaderStatus(iccrs);
            if (iccRet != 0) {
                iccrs.cardSeated = false;
            }
            // The EMV start is chosen when a card is seated, and always for AUGUSTA and
            // MINISMART_II. For example, an AUGUSTA with no card still calls emv_startTransaction,
            // with false as its sixth argument.
            if (iccrs.cardSeated || IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
                    IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                return emv_startTransaction(amount, amtOther, type, timeout, tags, false, isFastEMV);
            }
        }

        // Before the contactless start, the parameters are copied into the shared static fields
        // and fromOtherTransaction is set to 1.
        emv_amount = amount;
        emv_amtOther = amtOther;
        emv_type = type;
        emv_timeout = timeout;
        emv_tags = tags;
        fromOtherTransaction = 1;
        return ctls_startTransaction(amount, amtOther, type, timeout, tags, isFastEMV);
    }
	
	/**
	 * <pre>
	 * Tell the reader to stop listening for a card swipe/insert/tap.
	 * </pre>
	 */
    public int device_cancelTransaction() {
        // Cancelling is delegated entirely to msr_cancelMSRSwipe for every device type, and its
        // status is returned as is.
        return msr_cancelMSRSwipe();
    }
	
	/**
	 * <pre>
	 * Sends a calibration command with the given delta.
	 * VP8800 only.
	 * </pre>
	 *
	 * @param delta how much deviation to add/subtract
	 * @return status code
	 */
    public int device_calibrateParameters(byte delta) {
        String cmd;
        byte[] xdata;
        int rt;
        int cmdnum;
        ResDataStruct rDataStuct = new ResDataStruct();

        if (readyForNextCommand && readyForCardSwipe) {
            // Only VP8800 accepts calibration; any other type returns 20.
            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

            } else
                return 20;

            if (!device_isConnected())
                return 1;

            isCommandRunning = true;

            waitForNotification();

            byte[] data = new byte[1];
            data[0] = delta;
            // The delta byte is the only payload. Command byte -122 is the signed form of 0x86,
            // the value the loop expects echoed at response byte 10.
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -122, (byte) 1, data));

            int loopNum = 0;
            TaskManager.TaskStartRet r = null;

            int cmdRet = 9;
            cmdnum = 0;
            do {
                r = sendCommand_helper(cmd, 0, rDataStuct);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    xdata = rDataStuct.resData;

                    if (xdata == null) {
                        isCommandRunning = false;
                        return 21;
                    } else {
                        if (xdata.length == 1 && xdata[0] == 0x00) {
                            isCommandRunning = false;
                            return 3;
                        }
                    }

                    cmdRet = 9;
                    int len = 0;
                    if (xdata != null) {
                        len = xdata.length;
                    }
                    // xdata[10] is a signed byte, so an echoed 0x86 reads as -122. The loop
                    // therefore compares against (byte) 0x86, because a plain int 0x86 (134) could
                    // never match.
                    if (len > 11) {
                        cmdRet = xdata[11];
                        cmdnum = xdata[10];
                        // Any nonzero device status is collapsed to 9, so the loop only
                        // distinguishes success from failure.
                        if (cmdRet != 0) {
                            cmdRet = 0x09;
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != (byte) 0x86));

            rt = returnACK(r, rDataStuct);

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * Get the free space of the reader's drive, and the space already used.
	 * VP8800 only.
	 * </pre>
	 *
	 * @param sinfo receives the free space
	 * @param usinfo receives the used space
	 * @return status code
	 */
    public int device_getDriveFreeSpace(StringBuilder sinfo, StringBuilder usinfo) {
        String cmd;
        byte[] xdata;
        int rt;
        int cmdnum;

        if (readyForNextCommand && readyForCardSwipe) {
            // The connection is checked both before and after the device type test; either failure
            // returns 1.
            if (!device_isConnected())
                return 1;

            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            } else
                return 20;

            if (!device_isConnected())
                return 1;

            // Both builders are required. Results are appended after whatever text they already
            // hold.
            if (sinfo == null || usinfo == null)
                return 27392;

            int loopNum = 0;
            cmdnum = 0;
            int cmdRet = 9;
            ResDataStruct rDataStuct2 = new ResDataStruct();

            isCommandRunning = true;

            TaskManager.TaskStartRet r = null;
            do {
                // The packet is command -125 (0x83) with sub-command 35 and no payload, and it is
                // rebuilt on each attempt.
                cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 35, new byte[0]));

                r = sendCommand_helper(cmd, 0, rDataStuct2);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    xdata = rDataStuct2.resData;

                    if (xdata == null) {
                        isCommandRunning = false;
                        return 21;
                    } else {
                        if (xdata.length == 1 && xdata[0] == 0x00) {
                            isCommandRunning = false;
                            return 3;
                        }
                    }

                    cmdRet = 9;
                    int len = 0;
                    if (xdata != null) {
                        len = xdata.length;
                    }
                    // The reply must be longer than 13 bytes here, because byte 13 holds the
                    // payload length and the payload starts at byte 14.
                    if (len > 13) {
                        cmdRet = xdata[11];
                        cmdnum = xdata[10];
                        // The payload is parsed only when the status is 0 and the echo is 0x83.
                        // That is also the loop's exit condition, so each builder receives at most
                        // one append per call.
                        if (cmdRet == 0 && cmdnum == (byte) 0x83) {
                            // get the data length
                            int datalen = xdata[13] & 0xFF;
                            // A single length byte, masked to 0..255, limits the payload to 255
                            // bytes.
                            byte[] tmpData = new byte[datalen];
                            System.arraycopy(xdata, 14, tmpData, 0, datalen);

                            int pos;
                            // pos stops at the first zero byte, which separates the free-space
                            // text from the used-space text.
                            for (pos = 0; pos < tmpData.length; pos++) {
                                if (tmpData[pos] == 0x00) {
                                    break;
                                }
                            }

                            // get the free size in the reader
                            byte[] sdata = new byte[pos];
                            System.arraycopy(tmpData, 0, sdata, 0, sdata.length);

                            // get the used size in the reader
                            byte[] usdata = new byte[tmpData.length - (sdata.length + 1)];
                            // The used-space text is everything after the separator. For example,
                            // the payload '1','2',0,'3','4' (datalen 5) gives pos 2, free text
                            // "12", and used text of length 5 - 3 = 2, that is "34".
                            System.arraycopy(tmpData, pos + 1, usdata, 0, usdata.length);

                            // add the free and used sizes to the return params
                            String infostr = Common.getAsciiFromByte(sdata);
                            sinfo.append(infostr);

                            infostr = Common.getAsciiFromByte(usdata);
                            usinfo.append(infostr);
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != (byte) 0x83));

            // Each exit, including a reply too short to parse, ends in returnACK, so the builders
            // may be left untouched while a status is still returned.
            rt = returnACK(r, rDataStuct2);

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * List the file information in the given directory.
	 * "{EMPTY}" is appended when the listing is empty.
	 * VP8800 only.
	 * </pre>
	 *
	 * @param startPath directory to list (null for root)
	 * @param getSub whether subdirectories are listed as well
	 * @param onSD if true, the path is looked up on the SD card
	 * @param outSearchPath builder that receives the listing
	 * @return status code
	 */
    public int device_listDirectory(String startPath, boolean getSub, boolean onSD, StringBuilder outSearchPath) {
        String cmd;
        byte[] xdata;
        int rt;
        int cmdnum;

        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected())
                return 1;

            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            } else
                return 20;

            if (!device_isConnected())
                return 1;

            if (outSearchPath == null)
                return 27392;

            int loopNum = 0;
            cmdnum = 0;
            int cmdRet = 9;
            ResDataStruct rDataStuct2 = new ResDataStruct();

            byte[] data;
            // A null path is treated as the empty string, and only the terminating zero is then
            // written for it.
            if (startPath == null) {
                startPath = "";
            }

            int pos = 0;
            int len = 0;
            if (onSD) {
                len = 5 + "SD://".length() + startPath.length();
                data = new byte[len];
            } else {
                len = 5 + startPath.length();
                data = new byte[len];
            }

            // Header byte 0 is the character '1' when subdirectories are wanted and '0' otherwise.
            // Byte 1 is always the character '0', and byte 2 is a zero.
            data[0] = (byte) (getSub ? '1' : '0');

            data[1] = '0';

            data[2] = 0x00;
            pos = 3;

            // Off the SD card the prefix field stays empty, and only its zero terminator is
            // written, keeping the field count the same for the device.
            if (onSD) {
                String sdString = "SD://";
                char[] name = sdString.toCharArray();
                for (int i = 0; i < name.length; i++) {
                    data[pos + i] = (byte) name[i];
                }
                pos += name.length;
                data[pos++] = 0x00;
            } else {
                // make sure to add the NULL byte
                data[pos++] = 0x00;
            }

            // convert start path into byte array
            char[] name = startPath.toCharArray();

            if (name.length > 0) {
                //put the characters in there
                for (int i = 0; i < name.length; i++) {
                    data[pos + i] = (byte) name[i];
                }
                pos += name.length;
            }

            //put the zero at the end for the path
            data[pos++] = 0x00;

            isCommandRunning = true;

            TaskManager.TaskStartRet r = null;
            do {
                // Command -125 (0x83), sub-command 34, carrying the header, prefix and path built
                // above.
                cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 34, data));
                r = sendCommand_helper(cmd, 0, rDataStuct2);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    xdata = rDataStuct2.resData;

                    if (xdata == null) {
                        isCommandRunning = false;
                        return 21;
                    } else {
                        if (xdata.length == 1 && xdata[0] == 0x00) {
                            isCommandRunning = false;
                            return 3;
                        }
                    }

                    cmdRet = 9;
                    len = 0;
                    if (xdata != null) {
                        len = xdata.length;
                    }
                    // The length check needs bytes 12 and 13, which hold the listing size.
                    if (len > 13) {
                        cmdRet = xdata[11];
                        cmdnum = xdata[10];
                        if (cmdRet == 0 && cmdnum == (byte) 0x83) {
                            // get the data length
                            int datalen = ((xdata[12] & 0x000000FF) << 8) | (xdata[13] & 0x000000FF);
                            // A zero length appends the literal "{EMPTY}" rather than nothing, so
                            // an empty directory still leaves text in the builder.
                            if (datalen == 0) {
                                outSearchPath.append("{EMPTY}");
                            } else {
                                byte[] tmpData = new byte[datalen];
                                System.arraycopy(xdata, 14, tmpData, 0, datalen);

                                String infostr = Common.getAsciiFromByte(tmpData);
                                outSearchPath.append(infostr);
                            }
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != (byte) 0x83));

            rt = returnACK(r, rDataStuct2);

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * Creates the directory specified at the given path.
	 * VP8800 only.
	 * </pre>
	 *
	 * @param dirPath path of the directory to create
	 * @return status code
	 */
    public int device_createDirectory(String dirPath) {
        String cmd;
        byte[] xdata;
        int rt;
        int cmdnum;

        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected())
                return 1;

            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            } else
                return 20;

            if (!device_isConnected())
                return 1;

            // A null or empty path returns 27392 before the busy flag is raised.
            if (dirPath == null || dirPath.length() == 0) {
                return 27392;
            }

            int loopNum = 0;
            cmdnum = 0;
            int cmdRet = 9;
            ResDataStruct rDataStuct2 = new ResDataStruct();

            byte[] data;
            // The payload is the path's chars cast to bytes plus one zero terminator, so its size
            // is the path length plus 1. For example, "dir" becomes 4 bytes.
            int dataLen = dirPath.length() + 1;
            data = new byte[dataLen];
            int idx = 0;
            // Add the filepath
            // convert filepath string into byte array
            char[] filepathStr = dirPath.toCharArray();
            // put filepath into byte array
            if (filepathStr.length > 0) {
                for (int i = 0; i < filepathStr.length; i++) {
                    data[idx + i] = (byte) filepathStr[i];
                }
                idx += filepathStr.length;
            }

            // add terminating null
            data[idx++] = 0x00;
            isCommandRunning = true;

            TaskManager.TaskStartRet ret = null;
            do {
                // Command -125 (0x83), sub-command 37. The echo that ends the loop is also 0x83,
                // compared as the signed byte -125.
                cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 37, data));
                ret = sendCommand_helper(cmd, 0, rDataStuct2);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    xdata = rDataStuct2.resData;

                    if (xdata == null) {
                        isCommandRunning = false;
                        // On each early return, the same code is also recorded in the local
                        // response struct's statusCode.
                        rDataStuct2.statusCode = 21;
                        return 21;
                    } else {
                        if (xdata.length == 1 && xdata[0] == 0x00) {
                            isCommandRunning = false;
                            rDataStuct2.statusCode = 3;
                            return 3;
                        }
                    }

                    cmdRet = 9;
                    int len = 0;
                    if (xdata != null) {
                        len = xdata.length;
                    }
                    if (len > 11) {
                        cmdRet = xdata[11];
                        cmdnum = xdata[10];
                        // A nonzero device status becomes 9, both in cmdRet and in the struct's
                        // statusCode, before returnACK reads that struct.
                        if (cmdRet != 0) {
                            cmdRet = 0x09;
                            rDataStuct2.statusCode = 0x09;
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != (byte) 0x83));

            rt = returnACK(ret, rDataStuct2);

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
	/**
	 * <pre>
	 * Deletes the directory at the given path.
	 * VP8800 only.
	 * </pre>
	 *
	 * @param dirPath path of the directory to delete
	 * @return status code
	 */
    public int device_deleteDirectory(String dirPath) {
        String cmd;
        byte[] xdata;
        int rt;
        int cmdnum;

        if (readyForNextCommand && readyForCardSwipe) {
            if (!device_isConnected())
                return 1;

            if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            } else
                return 20;

            if (!device_isConnected())
                return 1;

            // A null or empty path returns 27392 before any exchange begins.
            if (dirPath == null || dirPath.length() == 0) {
                return 27392;
            }

            int loopNum = 0;
            cmdnum = 0;
            int cmdRet = 9;
            ResDataStruct rDataStuct2 = new ResDataStruct();

            byte[] data;
            // The payload is the path bytes followed by a single zero terminator, so its size is
            // the path length plus 1.
            int dataLen = dirPath.length() + 1;

            data = new byte[dataLen];
            int idx = 0;
            // Add the filepath
            // convert filepath string into byte array
            char[] filepathStr = dirPath.toCharArray();
            // put filepath into byte array
            if (filepathStr.length > 0) {
                for (int i = 0; i < filepathStr.length; i++) {
                    data[idx + i] = (byte) filepathStr[i];
                }
                idx += filepathStr.length;
            }

            // add terminating null
            data[idx++] = 0x00;
            isCommandRunning = true;

            TaskManager.TaskStartRet r = null;
            do {
                // Command -125 (0x83), sub-command 38. It is built the same way as in
                // device_createDirectory and differs only in the sub-command.
                cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 38, data));
                r = sendCommand_helper(cmd, 0, rDataStuct2);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    xdata = rDataStuct2.resData;

                    if (xdata == null) {
                        isCommandRunning = false;
                        rDataStuct2.statusCode = 21;
                        return 21;
                    } else {
                        if (xdata.length == 1 && xdata[0] == 0x00) {
                            isCommandRunning = false;
                            rDataStuct2.statusCode = 3;
                            return 3;
                        }
                    }

                    cmdRet = 9;
                    int len = 0;
                    if (xdata != null) {
                        len = xdata.length;
                    }
                    if (len > 11) {
                        cmdRet = xdata[11];
                        cmdnum = xdata[10];
                        // A nonzero device status is recorded as 9 in both cmdRet and statusCode,
                        // so returnACK sees a failure code in the struct.
                        if (cmdRet != 0) {
                            cmdRet = 0x09;
                            rDataStuct2.statusCode = 0x09;
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (cmdRet != 0x00 || cmdnum != (byte) 0x83));

            rt = returnACK(r, rDataStuct2);

            isCommandRunning = false;
            return rt;
        }
        return 29696;
    }
	
} //end class
