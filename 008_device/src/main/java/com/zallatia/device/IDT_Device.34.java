/*
 * Sends commands to a connected card reader and turns each reply into an integer status code.
 * msr_cancelMSRSwipe picks a cancel command from the static connectedDevice, and readPINData polls
 * the selected transport for a PIN reply. The felica_ methods each check their inputs, build a
 * payload, wrap it with Common.grsiP2Command, hex-encode it and send it through sendCommand_helper
 * in a bounded retry loop. The static flags isCommandRunning and readyForCardSwipe are shared
 * across instances: a command raises isCommandRunning, calls waitForNotification before sending,
 * and clears the flag before it returns.
 */
package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;

public class IDT_Device {
    /**
     * Static, so all instances share one USB handle; readPINData reads from it whenever neither
     * Bluetooth selector returns true.
     */
    private static IDTechUsbHid _usb = null;
    private IDTechBluetooth _bt = null;
    private IDTechBluetoothLE _btle = null;

    private OnReceiverListener m_recListener;
    private OnReceiverListenerPIN m_recListenerPIN;

    /**
     * Checked together with readyForCardSwipe at the start of each felica_ method, which returns
     * 29696 if either is false; this file never changes it.
     */
    private boolean readyForNextCommand = true;
    /**
     * When true, msr_cancelMSRSwipe pauses 500 ms before stopping the waiting task, and its retry
     * branch clears this flag instead of cancelTransaction.
     */
    private boolean activateTransaction = false;
    public static boolean cancelTransaction = false;
    public static boolean emvCancelTransaction = false;
    /**
     * Checked before every read in readPINData; when set, the loop exits and neither listener is
     * called.
     */
    private static boolean cancelPINEntry = false;
    /**
     * Upper bound on sends per retry loop. At 1, each loop sends once and never sleeps, because
     * both the 100 ms pause and the loop condition need loopNum < maxLoopNum.
     */
    public static int maxLoopNum = 1;

    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;

    /**
     * Selects the command path in msr_cancelMSRSwipe and gates the felica_ methods, which accept
     * only DEVICE_NEO2_BT and DEVICE_NEO2_USB.
     */
    private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Returns 0 for DEVICE_UNIMAG, DEVICE_UNIMAG_PRO and DEVICE_UNIJACK. For the framed-command
     * devices it returns 0x01 when disconnected, 21 for a null reply, 3 for a single zero byte on
     * the last try, or else the returnACK result. Every other type gets the returnACK result for a
     * fixed command.
     */
    public int msr_cancelMSRSwipe() {
        int ret = 0x00;
        // Raised before any branch, so on the two UNIMAG types it is left set when the method
        // returns.
        cancelTransaction = true;
        if (activateTransaction) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs for every device type, before the early return for the UNIMAG types.
        stopWaitingTask();
        // These types return 0 without sending anything and without raising isCommandRunning.
        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
            readyForCardSwipe = true;
            return ret;
        }

        ResDataStruct respData = new ResDataStruct();
        TaskStartRet r;

        isCommandRunning = true;

        String cmd = "";
        waitForNotification();

        // Sends "05" once and ignores its result r; the method returns 0 whatever the reader
        // replies.
        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK) {
            cmd = "05";
            r = sendCommand_helper(cmd, 0, respData);

            isCommandRunning = false;
            readyForCardSwipe = true;
            return ret;
        }
        // Devices in this list get a framed command built by grsiP2Command from 0x05, 0x01 and an
        // empty payload, and they are sent through the retry loop below.
        if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == DEVICE_TYPE.DEVICE_VENDI || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == DEVICE_TYPE.DEVICE_VP2000 || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
            if (!device_isConnected()) {
                cancelTransaction = false;
                isCommandRunning = false;
                readyForCardSwipe = true;
                return 0x01;
            }

            int loopNum = 0;
            int cmdId = 0;
            // rt tracks the last outcome: 9 means no success yet or a failing status, 21 means no
            // response, and 0 means a success status byte.
            int rt = 9;
            byte[] cmdBytes = Common.grsiP2Command((byte)0x05, (byte) 0x01, new byte[0]);
            cmd = Common.getHexStringFromBytes(cmdBytes);
            do {
                r = sendCommand_helper(cmd, 0, respData);
                loopNum++;
                // No response sets rt to 21, which keeps the loop going if tries remain, after an
                // extra 500 ms pause.
                if (r == TaskStartRet.NO_RESPONSE) {
                    rt = 21;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (r == TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        cancelTransaction = false;
                        isCommandRunning = false;
                        readyForCardSwipe = true;
                        return 21;
                    }
                    // A single zero byte means try again. In a do-while, continue jumps straight
                    // to the condition and skips the 100 ms pause. Setting rt 0 and cmdId 0 makes
                    // that condition true. Example: maxLoopNum 3 and a first reply {0}: loopNum is
                    // 1, the loop continues and resends at once.
                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        if (loopNum < maxLoopNum) {
                            rt = 0;
                            cmdId = 0;
                            continue;
                        } else {
                            cancelTransaction = false;
                            isCommandRunning = false;
                            readyForCardSwipe = true;
                            return 3;
                        }
                    } else {
                        rt = 9;
                    }
                    // The reply must be at least 12 bytes: byte 10 is read as the echoed command
                    // id and byte 11 as the status, and any nonzero status becomes 9. Example:
                    // byte 10 = 0x05 and byte 11 = 0 give rt 0 and cmdId 5, which ends the loop. A
                    // nonzero byte 11 gives rt 9, which also ends it. So only no response, or a
                    // success status with another id, is retried.
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmdId = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
                // Pause only when another send will follow, so the last try returns without delay.
                if (loopNum < maxLoopNum) {
                    if ((rt == 0 && cmdId != 5) || rt == 21) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            } while (loopNum < maxLoopNum && ((rt == 0 && cmdId != 5) || rt == 21));
            // If a transaction was being activated, only that flag is cleared and
            // cancelTransaction stays raised; otherwise cancelTransaction is cleared here.
            if (activateTransaction)
                activateTransaction = false;
            else
                cancelTransaction = false;
            isCommandRunning = false;
            readyForCardSwipe = true;
            return returnACK(r, respData);
        }

        // The remaining device types each send one fixed hex command and return the returnACK
        // result for it.
        if (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB) {
            cmd = "7346E131";
            r = sendCommand_helper(cmd, 0, respData);
        } else if (connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
            cmd = "02531A01300379";
            r = sendCommand_helper(cmd, 0, respData);
        } else if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
            cmd = "7353011A0130";
            r = sendCommand_helper(cmd, 0, respData);
            // The Augusta command is resent once when the reply's first byte is 0x15; the second
            // result replaces the first.
            if (r == TaskStartRet.SUCCESS) {
                if (respData.resData != null && respData.resData.length > 0 && respData.resData[0] == 0x15) {
                    cmd = "7353011A0130";
                    r = sendCommand_helper(cmd, 0, respData);
                }
            }
        } else {
            cmd = "734619";
            r = sendCommand_helper(cmd, 0, respData);
        }

        isCommandRunning = false;
        readyForCardSwipe = true;
        return returnACK(r, respData);
    }
	
	/**
	 * Reads one message at a time from Bluetooth, Bluetooth LE or USB until a reply of at least 14
	 * bytes arrives. The single-zero check is covered by the length test too. timeout is in
	 * seconds, and zero or less waits with no limit. Example: timeout 30 stops after the first
	 * read that ends more than 30000 ms after the start.
	 */
	private void readPINData(int timeout)
    {
        ResDataStruct respData = new ResDataStruct();
        long currenttTime;
        boolean isTimeout = false;
        long startTime = System.currentTimeMillis();
        do {
            if (cancelPINEntry)
                break;

            if (isBluetoothDeviceSelected()) {
                currenttTime = System.currentTimeMillis();
                _bt.readMessage(1, currenttTime, respData);
            } else if (isBluetoothLEDeviceSelected()) {
                currenttTime = System.currentTimeMillis();
                _btle.readMessage(1, currenttTime, respData, true);
            } else {
                currenttTime = System.currentTimeMillis();
                // Cleared on each pass, and only on the USB path.
                emvCancelTransaction = false;
                _usb.readMessage(1, currenttTime, respData, true);
            }

            // Checked after the read, so at least one read happens unless cancelPINEntry is
            // already set.
            if (timeout > 0 && System.currentTimeMillis() - startTime > (timeout * 1000)) {
                isTimeout = true;
                break;
            }

        } while ((respData.resData == null)
                || (respData.resData != null
                && (respData.resData.length == 1 && respData.resData[0] == 0))
                || (respData.resData != null && respData.resData.length < 14));

        // Runs on every exit, including timeout and cancel, before isCommandRunning is cleared.
        convertIDG(respData, 0);
        isCommandRunning = false;
        // A timeout is reported through m_recListener with 3; a full reply goes to
        // m_recListenerPIN; a cancel reports nothing.
        if (!cancelPINEntry) {
            if (isTimeout) {
                m_recListener.timeout(3);
            } else
                m_recListenerPIN.pinpadData(respData.resData);
        }
    }

    /**
     * Checks run in order: busy (29696), wrong device (20), disconnected (0x01), key not exactly
     * 16 bytes (27392). The key is sent unchanged as the payload of command 0x2C, sub-command
     * 0x42. The reply stays in a local ResDataStruct, so the caller gets only the int.
     */
    public int felica_authentication(byte[] key) {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB) {
            return 20;
        }
        if (!device_isConnected()) {
            return 0x01;
        }

        if (key == null || key.length != 16) {
            return 27392;
        }

        int loopNum = 0;
        int rt = 9;
        int cmdId = 0;

        isCommandRunning = true;
        waitForNotification();

        TaskStartRet r;
        String cmd = "";
        ResDataStruct respData = new ResDataStruct();

        byte[] cmdBytes = Common.grsiP2Command((byte) 0x2C, (byte) 0x42, key);
        cmd = Common.getHexStringFromBytes(cmdBytes);
        // Repeats while the status is nonzero or the echoed id is not 0x2C. Unlike the swipe
        // cancel loop, a failing status 9 or a non-SUCCESS send is also retried. Example:
        // maxLoopNum 2 and a first reply with byte 11 = 5: rt becomes 9, the loop sleeps 100 ms
        // and resends, then stops after the second send.
        do {
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;

            if (r == TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    rt = 9;
                }
                int len = respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmdId = respData.resData[10];
                    if (rt != 0) {
                        rt = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0 || cmdId != 0x2C) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && ((rt != 0 || cmdId != 0x2C)));

        // returnACK derives the code from the last send and reply before convertIDG runs on that
        // reply.
        int readRet = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = readRet;
        return readRet;
    }

    /**
     * The caller's respData receives the reply and statusCode. A null respData returns 27392 at
     * once, with nowhere to store a status. blockCnt must be 1 to 3, and blockList must hold 2 to
     * 3 bytes per block; for blockCnt 2 that is 4 to 6 bytes.
     */
    public int felica_readWithMac(int blockCnt, byte[] blockList, ResDataStruct respData) {
        if (respData == null)
            return 27392;
        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB) {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 0x01;
            return 0x01;
        }

        if (blockCnt < 1 || blockCnt > 3 || blockList == null || blockList.length < (blockCnt * 2)
                || blockList.length > (blockCnt * 3)) {
            respData.statusCode = 27392;
            return 27392;
        }

        int loopNum = 0;
        int rt = 9;
        int cmdId = 0;

        isCommandRunning = true;
        waitForNotification();

        TaskStartRet r;
        String cmd = "";

        // The payload is 0x06, the block count, then blockList unchanged. Example: blockCnt 1 and
        // blockList {0x80, 0x00} give {0x06, 0x01, 0x80, 0x00}, sent as sub-command 0x43.
        byte[] subData = new byte[blockList.length + 2];
        subData[0] = 0x06;
        subData[1] = (byte) blockCnt;

        System.arraycopy(blockList, 0, subData, 2,
                blockList.length);

        byte[] cmdBytes = Common.grsiP2Command((byte) 0x2C, (byte) 0x43, subData);
        cmd = Common.getHexStringFromBytes(cmdBytes);
        do {
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;

            if (r == TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    rt = 9;
                }
                int len = respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmdId = respData.resData[10];
                    if (rt != 0) {
                        rt = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0 || cmdId != 0x2C) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && ((rt != 0 || cmdId != 0x2C)));

        int readRet = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = readRet;
        return readRet;
    }

    /**
     * Writes one 16-byte block, and any other length returns 27392. The payload is 0x08, blockNum,
     * then the 16 data bytes, 18 bytes in all. It uses the same sub-command 0x43 as
     * felica_readWithMac and differs from it in the first payload byte.
     */
    public int felica_writeWithMac(byte blockNum, byte[] blockData) {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB) {
            return 20;
        }
        if (!device_isConnected()) {
            return 0x01;
        }

        if (blockData == null || blockData.length != 16) {
            return 27392;
        }

        int loopNum = 0;
        int rt = 9;
        int cmdId = 0;

        isCommandRunning = true;
        waitForNotification();

        TaskStartRet r;
        String cmd = "";

        byte[] subData = new byte[blockData.length + 2];
        subData[0] = 0x08;
        subData[1] = (byte) blockNum;

        System.arraycopy(blockData, 0, subData, 2,
                blockData.length);

        byte[] cmdBytes = Common.grsiP2Command((byte) 0x2C, (byte) 0x43, subData);
        cmd = Common.getHexStringFromBytes(cmdBytes);

        // Created after the command is built; it is local, so only the int result reaches the
        // caller.
        ResDataStruct respData = new ResDataStruct();
        do {
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;

            if (r == TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    rt = 9;
                }
                int len = respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmdId = respData.resData[10];
                    if (rt != 0) {
                        rt = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0 || cmdId != 0x2C) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && ((rt != 0 || cmdId != 0x2C)));

        int readRet = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = readRet;
        return readRet;
    }

    /**
     * blockCnt must be 1 to 4, with 2 to 3 bytes per block in blockList. serviceCodeList must hold
     * an even count of bytes, at least 2, and each pair of bytes counts as one service code.
     */
    public int felica_read(byte[] serviceCodeList, int blockCnt, byte[] blockList, ResDataStruct respData) {
        if (respData == null)
            return 27392;
        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB) {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 0x01;
            return 0x01;
        }
        if (blockCnt < 1 || blockCnt > 4 || blockList == null || blockList.length < (blockCnt * 2)
                || blockList.length > (blockCnt * 3) || serviceCodeList == null || serviceCodeList.length < 2
                || serviceCodeList.length % 2 != 0) {
            respData.statusCode = 27392;
            return 27392;
        }
        int loopNum = 0;
        int rt = 9;
        int cmdId = 0;

        isCommandRunning = true;
        waitForNotification();

        TaskStartRet r;
        String cmd = "";

        int serviceCodedCnt = serviceCodeList.length / 2;

        // Layout: 0x06, service code count, the codes, blockCnt, then blockList. Example: one
        // 2-byte code and blockCnt 1 with a 2-byte block list give 2 + 2 + 3 = 7 bytes: {0x06,
        // 0x01, s0, s1, 0x01, b0, b1}.
        byte[] subData = new byte[serviceCodeList.length + blockList.length + 3];
        subData[0] = 0x06;
        subData[1] = (byte) serviceCodedCnt;

        System.arraycopy(serviceCodeList, 0, subData, 2, serviceCodeList.length);
        subData[2 + serviceCodeList.length] = (byte) blockCnt;
        System.arraycopy(blockList, 0, subData, 3 + serviceCodeList.length, blockList.length);

        byte[] cmdBytes = Common.grsiP2Command((byte) 0x2C, (byte) 0x41, subData);
        cmd = Common.getHexStringFromBytes(cmdBytes);
        do {
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;

            if (r == TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    rt = 9;
                }
                int len = respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmdId = respData.resData[10];
                    if (rt != 0) {
                        rt = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0 || cmdId != 0x2C) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && ((rt != 0 || cmdId != 0x2C)));

        int readRet = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = readRet;
        return readRet;
    }

    /**
     * Same checks as felica_read, except blockCnt may be up to 0xFF and blockData must be exactly
     * 16 bytes whatever the block count. The caller's respData receives the reply and statusCode.
     */
    public int felica_write(byte[] serviceCodeList, int blockCnt, byte[] blockList, byte[] blockData,
                            ResDataStruct respData) {
        if (respData == null)
            return 27392;
        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB) {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 0x01;
            return 0x01;
        }
        if (blockCnt < 1 || blockCnt > 0xFF || blockList == null || blockList.length < (blockCnt * 2)
                || blockList.length > (blockCnt * 3) || blockData == null || blockData.length != 16
                || serviceCodeList == null || serviceCodeList.length < 2 || serviceCodeList.length % 2 != 0) {
            respData.statusCode = 27392;
            return 27392;
        }
        int loopNum = 0;
        int rt = 9;
        int cmdId = 0;

        isCommandRunning = true;
        waitForNotification();

        TaskStartRet r;
        String cmd = "";

        int serviceCodeCnt = serviceCodeList.length / 2;

        // Layout: 0x08, service code count, the codes, blockCnt, blockList, then the 16 data
        // bytes, sent as sub-command 0x41. Example: one 2-byte code and one 2-byte block give 2 +
        // 2 + 16 + 3 = 23 bytes.
        byte[] subData = new byte[serviceCodeList.length + blockList.length + blockData.length + 3];
        subData[0] = 0x08;
        subData[1] = (byte) serviceCodeCnt;

        System.arraycopy(serviceCodeList, 0, subData, 2, serviceCodeList.length);
        subData[2 + serviceCodeList.length] = (byte) blockCnt;
        System.arraycopy(blockList, 0, subData, 3 + serviceCodeList.length, blockList.length);
        System.arraycopy(blockData, 0, subData, 3 + serviceCodeList.length + blockList.length,
                blockData.length);

        byte[] cmdBytes = Common.grsiP2Command((byte) 0x2C, (byte) 0x41, subData);
        cmd = Common.getHexStringFromBytes(cmdBytes);
        do {
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;

            if (r == TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    rt = 9;
                }
                int len = respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmdId = respData.resData[10];
                    if (rt != 0) {
                        rt = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0 || cmdId != 0x2C) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && ((rt != 0 || cmdId != 0x2C)));

        int readRet = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = readRet;
        return readRet;
    }

    /**
     * systemCode must be exactly 2 bytes with 0xFF first; for example {0xFF, 0xFF} passes and
     * {0x12, 0xFC} returns 27392. It is sent unchanged as sub-command 0x40, with the same retry
     * and status handling as the other felica_ methods.
     */
    public int felica_poll(byte[] systemCode, ResDataStruct respData) {
        if (respData == null)
            return 27392;
        if (!readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }
        if (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB) {
            respData.statusCode = 20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode = 0x01;
            return 0x01;
        }
        if (systemCode == null || systemCode.length != 2 || systemCode[0] != (byte) 0xFF) {
            respData.statusCode = 27392;
            return 27392;
        }

        int loopNum = 0;
        int rt = 9;
        int cmdId = 0;

        isCommandRunning = true;
        waitForNotification();

        TaskStartRet r;
        String cmd = "";

        byte[] cmdBytes = Common.grsiP2Command((byte) 0x2C, (byte) 0x40, systemCode);
        cmd = Common.getHexStringFromBytes(cmdBytes);
        do {
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;

            if (r == TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                } else {
                    rt = 9;
                }
                int len = respData.resData.length;
                if (len > 11) {
                    rt = respData.resData[11];
                    cmdId = respData.resData[10];
                    if (rt != 0) {
                        rt = 9;
                    }
                }
            }
            if (loopNum < maxLoopNum) {
                if (rt != 0 || cmdId != 0x2C) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } while (loopNum < maxLoopNum && ((rt != 0 || cmdId != 0x2C)));

        int readRet = returnACK(r, respData);
        convertIDG(respData, 0);
        isCommandRunning = false;
        respData.statusCode = readRet;
        return readRet;
    }

}
