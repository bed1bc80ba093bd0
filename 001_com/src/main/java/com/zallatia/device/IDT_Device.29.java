package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

public class IDT_Device {

    /**
     * These flags are static, so every IDT_Device instance reads and writes the same values.
     */
    public static boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    private static DEVICE_TYPE deviceType = DEVICE_TYPE.DEVICE_UNIMAG;
    private byte lastResponse[] = null;
    private final TaskManager taskManager;
    private final CommManagerAudio audioCommManager;
    private IDTechBluetooth bluetooth = null;
    private OnReceiverListenerLCD lcdListener;

    private Map<String, byte[]> dataByKey = null;
    public static boolean cancelTransaction = false;
    public static boolean emvCancelTransaction = false;
    /**
     * The number of sends the retry loops allow. 1 means a single attempt with no pause.
     */
    public static int maxLoopNum = 1;
    /**
     * Read by emv_lcdControlResponse when it starts its reply thread.
     */
    private static int timeout = 0;

    private boolean augustaActive = false;    // set while an Augusta cancel is being sent
    // the Augusta cancel waits while this is set
    private boolean augustaBusy = false;

    public int emv_cancelTransaction(ResDataStruct resData) {
        // A null resData gets 27392 with no status written, since there is nowhere to write it.
        if (resData == null) {
            return 27392;
        }

        // UniPay and UniPay USB are rejected even when supportsEmv() is true.
        if (supportsEmv() == false
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            resData.statusCode = 20;
            return 20;
        }

        // Set before waiting for idle, so others see a command in progress while this one waits.
        // Every return below clears it, except on the Augusta path, where a background thread
        // does.
        isCommandRunning = true;

        waitForIdle();
        TaskStartRet resp;
        if (deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_USB
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || deviceType == DEVICE_TYPE.DEVICE_NEO2_USB
                || deviceType == DEVICE_TYPE.DEVICE_NEO2_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP8800
                || deviceType == DEVICE_TYPE.DEVICE_VP8800_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_COM) {
            // This flag is set before any send and is not cleared anywhere in this method.
            emvCancelTransaction = true;
            byte p2 = 0x05;
            byte sw12[] = null;
            byte sw1 = 0;
            byte sw2 = 9;
            byte p1 = 0x01;
            byte cmdLen[] = new byte[0];
            byte cmdBuffer[] = Common.grsiP2Command(p2, p1, cmdLen);


            try {
                // The first cancel send is delayed by 300 ms. An interrupt only prints its stack
                // trace, and the send still happens.
                Thread.sleep(300);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            int loopCount = 0;
            do {
                resp = sendCommand(Common.getHexStringFromBytes(cmdBuffer), 0, resData);
                loopCount++;

                if (resp == TaskStartRet.NO_RESPONSE) {
                    // no response, so we will retry
                    sw2 = 0x15;
                    try {
                        // When attempts remain, this 500 ms adds to the 100 ms pause below, so a
                        // silent device gets 600 ms between sends.
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                if (resp == TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        cancelTransaction = false;
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
                        if (loopCount < maxLoopNum) {
                            sw2 = 0x00;
                            sw1 = 0x00;
                            // In a do-while, continue jumps straight to the loop test and skips
                            // the 100 ms pause. With sw1 and sw2 at 0, sw1 differs from 0x05, so
                            // the send repeats while attempts remain. Only a single-zero reply on
                            // the last attempt returns status 3.
                            continue;
                        }
                        cancelTransaction = false;
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        // Reset to 9 so that a reply of 11 bytes or fewer, which holds no status
                        // bytes at offsets 10 and 11, counts as a failure and is retried.
                        sw2 = 9;
                        int len = resData.resData.length;
                        if (len > 11) {
                            sw12 = new byte[2];
                            sw12[0] = resData.resData[10];
                            sw12[1] = resData.resData[11];
                            sw1 = sw12[0];
                            sw2 = sw12[1];

                            if (sw12[0] == (byte) 0xEE && sw12[1] == (byte) 0xF0) {
                                break;        //do not retry
                            } else {
                                // Any nonzero sw2 becomes 9, so only an exact zero can end the
                                // loop early. 0xEE 0xF0 is the one status that stops retrying at
                                // once.
                                if (sw2 != 0) {
                                    sw2 = 9;
                                }
                            }
                        }
                    }
                }
                // pause before retrying after an error condition
                if (loopCount < maxLoopNum && (sw2 != 0 || sw1 != 0x05)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            } while (loopCount < maxLoopNum && (sw2 != 0 || sw1 != 0x05));


        } else {
            emvCancelTransaction = true;
            if (deviceType == DEVICE_TYPE.DEVICE_AUGUSTA) {
                augustaActive = true;
                // Polls every 250 ms with no upper limit. The cancel is not sent until augustaBusy
                // is false, and interruptions are ignored.
                while (augustaBusy) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            resp = sendCommand("724606", 0, resData);
            if (deviceType == DEVICE_TYPE.DEVICE_AUGUSTA) {
                augustaActive = false;
                // The stage notification runs on its own thread, so this method does not wait for
                // it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        notifyTransactionStage(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, 5);
                        isCommandRunning = false;
                    }
                }).start();
            }
        }
        int ret = evaluateResponse(resp, resData);

        parseResponseData(resData, 0);

        // For Augusta, isCommandRunning is left set here. The background thread started above
        // clears it after reporting the after-transaction stage, so it may still be true when this
        // method returns.
        if (deviceType == DEVICE_TYPE.DEVICE_AUGUSTA) {

        } else {
            isCommandRunning = false;
        }
        resData.statusCode = ret;
        return ret;
    }

    /**
     * Builds a four-byte reply of eventType, 0x01, 0x00 and result, then sends it from a new
     * thread so the caller does not block. The timeout is read now, so a later change to it does
     * not affect this reply.
     */
    public void emv_lcdControlResponse(byte eventType, byte result) {
        lastResponse = new byte[4];
        lastResponse[0] = eventType;
        lastResponse[1] = 0x01;
        lastResponse[2] = 0x00;
        lastResponse[3] = result;
        final int msgType = 1;
        final int msgTimeout = timeout;
        new Thread(new Runnable() {
            public void run() {
                emv_secondResponse(msgTimeout, msgType, null);
            }
        }).start();
    }

    public int emv_getEMVKernelVersion(StringBuilder versionString) {

        if ((supportsEmv() == false
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_USB)
                && deviceType != DEVICE_TYPE.DEVICE_KIOSK_III
                && deviceType != DEVICE_TYPE.DEVICE_PIP_READER
                && deviceType != DEVICE_TYPE.DEVICE_VENDI) {
            return 20;
        }
        // Checked before connection and argument checks, so a busy reader reports 29696 even when
        // versionString is null.
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            return 29696;
        }
        // This second test also applies to KIOSK_III, PIP_READER and VENDI, which the first test
        // lets through. Those models still get 20 unless supportsEmv() is true.
        if (supportsEmv() == false) {
            return 20;
        }
        if (device_isConnected() == false) {
            return 1;
        }

        if (versionString == null) {
            return 27392;
        }

        ResDataStruct resData = new ResDataStruct();

        byte sw12[] = null;
        byte sw1 = 0;
        byte sw2 = 9;
        byte cmdLen[] = new byte[0];
        byte cmdBuffer[];


        TaskStartRet resp;
        isCommandRunning = true;

        waitForIdle();

        if (deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_USB
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || deviceType == DEVICE_TYPE.DEVICE_NEO2_USB
                || deviceType == DEVICE_TYPE.DEVICE_NEO2_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP8800
                || deviceType == DEVICE_TYPE.DEVICE_VP8800_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_COM) {
            cmdBuffer = Common.grsiP2Command((byte) 0x29, (byte) 0x6, cmdLen);

            int loopCount = 0;

            do {
                resp = sendCommand(Common.getHexStringFromBytes(cmdBuffer), 0, resData);
                loopCount++;
                if (resp == TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        sw2 = 9;
                        int len = resData.resData.length;
                        if (len > 11) {
                            sw12 = new byte[2];
                            sw12[0] = resData.resData[10];
                            sw12[1] = resData.resData[11];
                            sw1 = sw12[0];
                            sw2 = sw12[1];

                            if (sw12[0] == (byte) 0xEE && sw12[1] == (byte) 0xF0) {
                                break;        //do not retry
                            } else {
                                if (sw2 != 0) {
                                    sw2 = 9;
                                }
                            }
                        }
                    }
                }
                // pause before retrying after an error condition
                if (loopCount < maxLoopNum && (sw2 != 0 || sw1 != 0x29)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            } while (loopCount < maxLoopNum && (sw2 != 0 || sw1 != 0x29));

        } else if (deviceType == DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == DEVICE_TYPE.DEVICE_AUGUSTA) {
            resp = sendCommand("72460802", 0, resData);
        } else {
            resp = sendCommand("72460802", 0, resData);
        }

        int ret = evaluateResponse(resp, resData);

        parseResponseData(resData, 0);
        // The ASCII text is appended whatever status ret holds.
        String asciiData = Common.getAsciiFromByte(resData.resData);
        versionString.append(asciiData);

        isCommandRunning = false;
        resData.statusCode = ret;
        return ret;
    }

    public int emv_getEMVKernelCheckValue(ResDataStruct resData) {
        if (resData == null) {
            return 27392;
        }
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            resData.statusCode = 29696;
            return 29696;
        }
        if ((supportsEmv() == false
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_USB)
                && deviceType != DEVICE_TYPE.DEVICE_KIOSK_III
                && deviceType != DEVICE_TYPE.DEVICE_PIP_READER
                && deviceType != DEVICE_TYPE.DEVICE_VENDI) {
            resData.statusCode = 20;
            return 20;
        }

        TaskStartRet resp;

        int ret;
        if (device_isConnected() == false) {
            resData.statusCode = 1;
            return 1;
        }

        byte p2 = 0x29;
        byte p1;
        byte sw12[] = null;
        byte sw1 = 0;
        byte sw2 = 9;
        int loopCount;
        isCommandRunning = true;

        byte cmdLen[] = new byte[0];
        byte cmdBuffer[];

        waitForIdle();

        // VP8800 and VP8800_BT are not in this list, unlike in the cancel and configuration check
        // value methods, so they take the "72460901" string command below.
        if (deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_USB
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || deviceType == DEVICE_TYPE.DEVICE_NEO2_USB
                || deviceType == DEVICE_TYPE.DEVICE_NEO2_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_COM) {
            p1 = (byte) 0x08;
            cmdBuffer = Common.grsiP2Command(p2, p1, cmdLen);
            loopCount = 0;
            do {
                resp = sendCommand(Common.getHexStringFromBytes(cmdBuffer), 0, resData);
                loopCount++;
                if (resp == TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        sw2 = 9;
                        int len = resData.resData.length;
                        if (len > 11) {
                            sw12 = new byte[2];
                            sw12[0] = resData.resData[10];
                            sw12[1] = resData.resData[11];
                            sw1 = sw12[0];
                            sw2 = sw12[1];

                            if (sw12[0] == (byte) 0xEE && sw12[1] == (byte) 0xF0) {
                                break;        //do not retry
                            } else {
                                if (sw2 != 0) {
                                    sw2 = 9;
                                }
                            }
                        }
                    }
                }
                // pause before retrying after an error condition
                if (loopCount < maxLoopNum && (sw2 != 0 || sw1 != 0x29)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            } while (loopCount < maxLoopNum && (sw2 != 0 || sw1 != 0x29));

            ret = evaluateResponse(resp, resData);

            // This branch passes 2 to parseResponseData and returns here. The string-command paths
            // below pass 0.
            parseResponseData(resData, 2);

            isCommandRunning = false;
            resData.statusCode = ret;
            return ret;
        } else if (deviceType == DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == DEVICE_TYPE.DEVICE_AUGUSTA) {
            resp = sendCommand("72460901", 0, resData);
        } else {
            resp = sendCommand("72460901", 0, resData);
        }

        ret = evaluateResponse(resp, resData);

        parseResponseData(resData, 0);

        isCommandRunning = false;
        resData.statusCode = ret;
        return ret;
    }

    /**
     * This function gets EMV Configuration Check Values.<br>
     * The check value of the entire TLV configuration.<br>
     *
     * @param resData OUTPUT: the response data holding the TLV configuration check value
     * @return int value: the status code<br>
     */
    public int emv_getEMVConfigurationCheckValue(ResDataStruct resData) {
        if (resData == null) {
            return 27392;
        }
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            resData.statusCode = 29696;
            return 29696;
        }
        if ((supportsEmv() == false
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_USB)
                && deviceType != DEVICE_TYPE.DEVICE_KIOSK_III
                && deviceType != DEVICE_TYPE.DEVICE_PIP_READER
                && deviceType != DEVICE_TYPE.DEVICE_VENDI) {
            resData.statusCode = 20;
            return 20;
        }

        TaskStartRet resp;

        int ret;
        if (device_isConnected() == false) {
            resData.statusCode = 1;
            return 1;
        }

        byte p2 = 0x29;
        byte p1;
        byte sw12[] = null;
        byte sw1 = 0;
        byte sw2 = 9;
        int loopCount;
        isCommandRunning = true;

        byte cmdLen[] = new byte[0];
        byte cmdBuffer[];

        waitForIdle();

        if (deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || deviceType == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_USB
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || deviceType == DEVICE_TYPE.DEVICE_NEO2_USB
                || deviceType == DEVICE_TYPE.DEVICE_NEO2_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP8800
                || deviceType == DEVICE_TYPE.DEVICE_VP8800_BT
                || deviceType == DEVICE_TYPE.DEVICE_VP3300_COM) {
            // Same p2 of 0x29 as the kernel check value, differing only in p1: 0x09 here, 0x08
            // there.
            p1 = (byte) 0x09;
            cmdBuffer = Common.grsiP2Command(p2, p1, cmdLen);
            loopCount = 0;
            do {
                resp = sendCommand(Common.getHexStringFromBytes(cmdBuffer), 0, resData);
                loopCount++;
                if (resp == TaskStartRet.SUCCESS) {
                    if (resData.resData == null) {
                        isCommandRunning = false;
                        resData.statusCode = 21;
                        return 21;
                    } else if (resData.resData.length == 1 && resData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        resData.statusCode = 3;
                        return 3;
                    } else {
                        sw2 = 9;
                        int len = resData.resData.length;
                        if (len > 11) {
                            sw12 = new byte[2];
                            sw12[0] = resData.resData[10];
                            sw12[1] = resData.resData[11];
                            sw1 = sw12[0];
                            sw2 = sw12[1];

                            if (sw12[0] == (byte) 0xEE && sw12[1] == (byte) 0xF0) {
                                break;        //do not retry
                            } else {
                                if (sw2 != 0) {
                                    sw2 = 9;
                                }
                            }
                        }
                    }
                }
                // pause before retrying after an error condition
                if (loopCount < maxLoopNum && (sw2 != 0 || sw1 != 0x29)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            } while (loopCount < maxLoopNum && (sw2 != 0 || sw1 != 0x29));


            ret = evaluateResponse(resp, resData);

            // As in the kernel check value, this path passes 2 to parseResponseData, where the
            // string-command paths pass 0.
            parseResponseData(resData, 2);

            isCommandRunning = false;
            resData.statusCode = ret;
            return ret;
        } else if (deviceType == DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == DEVICE_TYPE.DEVICE_AUGUSTA) {
            resp = sendCommand("72460902", 0, resData);
        } else {
            resp = sendCommand("72460902", 0, resData);
        }

        ret = evaluateResponse(resp, resData);

        parseResponseData(resData, 0);

        isCommandRunning = false;
        resData.statusCode = ret;
        return ret;
    }

}
