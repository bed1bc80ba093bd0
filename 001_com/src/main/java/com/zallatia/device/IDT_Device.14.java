package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Map;

/**
 * Device front end whose command methods share static state: the busy flags, the retry count and
 * the selected device type. Each command checks readiness, support and connection, marks itself
 * running, waits for idle, sends a hex command and maps the outcome to a numeric code.
 */
public class IDT_Device {
    private final TaskManager taskManager;
    private final CommManagerAudio audioCommManager;
    private IDTechBluetooth bluetooth = null;
    private OnReceiverListenerLCD lcdListener;
    private Map<String, byte[]> dataByKey = null;
    /**
     * Attempt count for the retrieval retry loops. They are do-while loops, so a value of 0 or
     * less still sends once; with 1, no retry happens.
     */
    public static int maxLoopNum = 1;
    /**
     * These flags are static, so every instance shares them. Each command first requires
     * readyForNextCommand and readyForCardSwipe and answers 29696 otherwise. isCommandRunning is
     * set before the device is used and must be cleared on every return path after that point.
     */
    public static boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Static, so setting it for one instance changes the command set and format chosen by all of
     * them. It starts as UniMag.
     */
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * <p> check icc card function status</p>
     * Supported devices:  Augusta. <p/>
     * This command gets the function status of the ICC reader.<p/>
     *
     * @param response receives the status code and, on success, the function status byte
     * @return Return value listed below: <ul>
     * <li>0</li>    call success
     * <li>20</li>  command not supported by the device
     * <li>1</li>    no device connected
     * <li>27392</li>   response is null
     * <li>29696</li>   last command execution or card swipe not finished
     * </ul>
     */

    public int icc_getFunctionStatus(ResDataStruct response) {
        // A null response returns 27392 with nowhere to record the status. Every later return also
        // sets response.statusCode.
        if (response == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                if (!this.device_isConnected()) {
                    response.statusCode = 1;
                    return 1;
                }
                isCommandRunning = true;
                this.waitForIdle();
                // The raw response is mapped to a code first, then parsed. Parsing runs even on
                // failure, and byte 4 is read only when the mapped code is 0.
                int retVal = mapResponseCode(this.sendCommand("72520111", 0, response), response);
                parseResponseData(response, 0);
                if (retVal == 0) {
                    response.functionStatus = response.resData[4];
                }
                isCommandRunning = false;
                response.statusCode = retVal;
                return retVal;
            }else{
                response.statusCode = 20;
                return 20;
            }
        } else {
            response.statusCode = 29696;
            return 29696;
        }
    }

    /**
     * enable/disable EMV notification<p/>
     *
     * @param enable enable true | disable false
     * @return Return value listed below: <ul>
     * <li>20</li>  command not supported by the device
     * <li>1</li>    no device connected
     * <li>29696</li>   last command execution or card swipe not finished
     * </ul>
     * otherwise the result of the command
     */
    public int icc_enableNotification(boolean enable) {
        if (readyForNextCommand && readyForCardSwipe) {
            // Connection is checked before device support, so an unsupported, disconnected device
            // returns 1, not 20.
            if (this.device_isConnected() == false) {
                return 1;
            }
            if (!supportsEmv() || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM ) {
                return 20;
            }
            isCommandRunning = true;
            this.waitForIdle();
            ResDataStruct res = new ResDataStruct();
            byte[] bSendData = new byte[1];
            // Enable sends 0x01 and disable sends 0xFF, appended as the last byte of the command
            // hex.
            if(enable==true){
                bSendData[0] = 0x01;
            }else{
                bSendData[0] = (byte)0xFF;
            }
            ResDataStruct userDataResponse = new ResDataStruct();
            TaskManager.TaskStartRet setStatus = sendCommand("7253011001" + Common.getHexStringFromBytes(bSendData), 0, userDataResponse);
            isCommandRunning = false;
            int retVal = mapResponseCode(setStatus, userDataResponse);
            return retVal;
        } else {
            return 29696;
        }
    }

    /**
     * Set emv transaction default setting<p/>
     * check whether MSR supports emv .<p/>
     * set emv transaction default setting .<p/>
     *
     * @return Return value listed below: <ul>
     * <li>20</li>  command not supported by the device
     * <li>1</li>    no device connected
     * <li>29696</li>   last command execution or card swipe not finished
     * </ul>
     * otherwise the result of the command
     */

    public int icc_defaultSetting() {
        if (readyForNextCommand && readyForCardSwipe) {
            // Here support is checked before connection, so an unsupported device returns 20 even
            // when disconnected.
            if (!supportsEmv()) {
                return 20;
            }
            if (this.device_isConnected() == false) {
                return 1;
            }
            isCommandRunning = true;
            this.waitForIdle();
            ResDataStruct udresponse = new ResDataStruct();
            TaskManager.TaskStartRet retStatus = sendCommand("725300", 0, udresponse);
            isCommandRunning = false;
            int retVal = mapResponseCode(retStatus, udresponse);
            return retVal;
        } else {
            return 29696;
        }

    }

    /**
     * Get all setting<p/>
     * check whether MSR supports get all setting .<p/>
     * <p/>
     * The function get all setting .<p/>
     *
     * @param icc_reviewAllSetting receives the raw response and the parsed settings
     * @return Return value listed below: <ul>
     * <li>0</li>    call success
     * <li>20</li>  command not supported by the device
     * <li>1</li>    no device connected
     * <li>27392</li>   icc_reviewAllSetting is null
     * <li>29696</li>   last command execution or card swipe not finished
     * </ul>
     */
    public int icc_reviewAllSetting(ICCSettingStruct icc_reviewAllSetting) {
        if (icc_reviewAllSetting == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (this.device_isConnected() == false) {
                return 1;
            }
            if (!supportsEmv() || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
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
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM ) {
                return 20;
            }

            isCommandRunning = true;
            this.waitForIdle();
            ResDataStruct response = new ResDataStruct();
            TaskManager.TaskStartRet retStatus = sendCommand("725200", 0, response);
            int retVal = this.mapResponseCode(retStatus, response);
            this.parseResponseData(response, 0);
            // On success the whole response is copied, and single fields are taken from fixed
            // offsets 4, 7, 10, 13, 14, 17, 20 and 23. The parsed data must therefore be at least
            // 24 bytes long.
            if (retVal == 0) {
                icc_reviewAllSetting.resData = new byte[response.resData.length];
                System.arraycopy(response.resData, 0, icc_reviewAllSetting.resData, 0, response.resData.length);
                icc_reviewAllSetting.mainCardTypeOption = response.resData[4];
                icc_reviewAllSetting.timeout = response.resData[7];
                icc_reviewAllSetting.readingCharacteristics = response.resData[10];
                icc_reviewAllSetting.prePANIDLen = response.resData[13];
                icc_reviewAllSetting.postPANIDLen = response.resData[14];
                icc_reviewAllSetting.maskCharWithASCII = response.resData[17];
                icc_reviewAllSetting.maskCharWithBCD = response.resData[20];
                icc_reviewAllSetting.CTL2Interval = response.resData[23];
            }
            // Cleared only after parsing, so the command counts as running until the fields are
            // filled.
            isCommandRunning = false;
            return retVal;
        } else {
            return 29696;
        }
    }


    /**
     * <p>retrieve contactless application data.</p>
     * Supported devices:  Kiosk III, PIP reader, Vendi, VP3300, VP2000, NEO2 and VP8800	   <p/>
     * Retrieve contactless application data .<p/>
     *
     * @param userData   AID as a hex string, 5 to 16 bytes.
     * @param udresponse receives the status code and the response data.
     * @return Return value listed below: <ul>
     * <li>0</li>	call success
     * <li>20</li>  command not supported by the device
     * <li>1</li>	no device connected
     * <li>3</li>	device answered with an empty response
     * <li>21</li>	no response data
     * <li>27392</li>	udresponse is null or userData is invalid
     * <li>29696</li>	last command execution or card swipe not finished
     * <li>61024</li>	response data not in the expected form
     * </ul>
     */
    public int ctls_retrieveApplicationData(String userData, ResDataStruct udresponse) {
        if (udresponse == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                // A null or empty AID is rejected before the connection check.
                if (userData == null
                        || userData.length() == 0) {
                    udresponse.statusCode = 27392;
                    return 27392;
                }

                if (this.device_isConnected() == false) {
                    udresponse.statusCode = 1;
                    return 1;
                }
                // The hex string must decode to 5..16 bytes; for example, a 14-character string
                // decodes to 7 bytes. Connection is checked before this, so a disconnected device
                // returns 1 even for a malformed string.
                byte[] listData = Common.getBytesFromHexString(userData);
                if (listData == null
                        || listData.length < 5
                        || listData.length > 16) {
                    udresponse.statusCode = 27392;
                    return 27392;
                }

                int iLen = listData.length;
                if (iLen <= 0) {
                    udresponse.statusCode = 27392;
                    return 27392;
                }
                int retrycount = 0;
                // byte1: response byte 10, byte2: response byte 11
                byte byte1 = 0;
                // byte2 starts at the nonzero 9 so the loop condition stays true until a response
                // actually supplies bytes 10 and 11. A failed send, or a response of 11 bytes or
                // fewer, leaves byte1 and byte2 as they were and counts as another attempt.
                byte byte2 = 9;
                isCommandRunning = true;
                // waitForIdle runs after isCommandRunning is set, so the flag already shows busy
                // while waiting.
                this.waitForIdle();
                TaskManager.TaskStartRet retStatus;
                if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                        ||deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                    do {
                        byte data [] = new byte[0];
                        retStatus = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte)0x05, data)), 0, udresponse);
                        retrycount++;
                        if (retStatus == TaskManager.TaskStartRet.SUCCESS) {
                            if (udresponse.resData == null) {
                                isCommandRunning = false;
                                udresponse.statusCode = 21;
                                return 21;
                            }
                            if ((udresponse.resData.length == 1)
                                    && (udresponse.resData[0] == 0x00)) {
                                isCommandRunning = false;
                                udresponse.statusCode = 3;
                                return 3;
                            }

                            byte2 = 9;
                            int len = udresponse.resData.length;
                            if (len > 11) {
                                byte2 = udresponse.resData[11];
                                byte1 = udresponse.resData[10];
                                // Java bytes are signed, so -16 and -18 are 0xF0 and 0xEE. Bytes
                                // 10 and 11 holding 0xEE, 0xF0 stop retrying at once, and the code
                                // after the loop then returns the mapped status without checking
                                // the data prefix.
                                if (byte2 == -16 && byte1 == -18) {//0xf0, 0xee
                                    break;
                                } else if (byte2 != 0) {
                                    // Any nonzero byte 11 is folded to 9, so only byte 11 equal to
                                    // 0 together with byte 10 equal to 0x03 ends the loop early.
                                    byte2 = 9;
                                }
                            }
                        }
                        // The sleep condition repeats the loop condition, so the 100 ms pause
                        // happens only when another attempt will follow, and the last attempt
                        // returns without delay.
                        if (retrycount < maxLoopNum && (byte2 != 0 || byte1 != 0x03)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {

                            }
                        }

                    } while (retrycount < maxLoopNum && (byte2 != 0 || byte1 != 0x03));
                }else{
                    byte[] dataBlock = null;
                    if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
                        dataBlock = new byte[listData.length + 3];
                    }else {
                        // NEO2 gets only the 9F06 tag (AID length + 3 bytes). Other devices also
                        // get tag DF EE 4F with length 1 and value 01 (AID length + 8). Example: a
                        // 7-byte AID gives 10 or 15 bytes.
                        dataBlock = new byte[listData.length + 8];
                    }
                    dataBlock[0] = (byte) 0x9F;//tag
                    dataBlock[1] = (byte) 0x06;
                    // Fits in one byte because the AID length was limited to 5..16 above.
                    dataBlock[2] = (byte) listData.length;
                    System.arraycopy(listData, 0, dataBlock, 3, listData.length);
                    if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                            && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                        dataBlock[3 + listData.length] = (byte) 0xDF;//tag
                        dataBlock[4 + listData.length] = (byte) 0xEE;
                        dataBlock[5 + listData.length] = (byte) 0x4F;
                        dataBlock[6 + listData.length] = (byte) 0x01;
                        dataBlock[7 + listData.length] = (byte) 0x01;
                    }
                    // The command is built once, and the same hex string is sent on every attempt.
                    // This loop does not pause between attempts.
                    userData = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte) 0x04, dataBlock));
                    do {
                        retStatus = sendCommand(userData, 0, udresponse);
                        retrycount++;
                        if (retStatus == TaskManager.TaskStartRet.SUCCESS) {
                            if (udresponse.resData == null) {
                                isCommandRunning = false;
                                udresponse.statusCode = 21;
                                return 21;
                            }
                            if ((udresponse.resData.length == 1)
                                    && (udresponse.resData[0] == 0x00)) {
                                isCommandRunning = false;
                                udresponse.statusCode = 3;
                                return 3;
                            }

                            byte2 = 9;
                            int len = udresponse.resData.length;
                            if (len > 11) {
                                byte2 = udresponse.resData[11];
                                byte1 = udresponse.resData[10];
                                if (byte2 == -16 && byte1 == -18) {//0xf0, 0xee
                                    break;
                                } else if (byte2 != 0) {
                                    byte2 = 9;
                                }

                            }
                        }
                    } while (retrycount < maxLoopNum && (byte2 != 0 || byte1 != 0x03));
                }

                int retVal = this.mapResponseCode(retStatus, udresponse);
                this.parseResponseData(udresponse, 0);
                isCommandRunning = false;
                // Same EE/F0 marker that ends the retry loop early. It returns the mapped code
                // whatever the data looks like.
                if (byte1 == (byte) 0xEE && byte2 == (byte) 0xF0) {
                    udresponse.statusCode = retVal;
                    return retVal;
                }
                // After the loop, success requires the parsed data to start with FF E4 (more than
                // 2 bytes) or DF EE 2D (more than 3 bytes). Anything else becomes 61024 even if
                // the send succeeded.
                if (((udresponse.resData != null)
                        && (udresponse.resData.length > 2)
                        && (udresponse.resData[0] == (byte) 0xff)
                        && (udresponse.resData[1] == (byte) 0xe4))) {
                    if (udresponse.resData == null
                            || udresponse.resData.length == 0) {
                        retVal = 61024;
                    }
                    udresponse.statusCode = retVal;
                    return retVal;

                }

                if (((udresponse.resData != null)
                        && (udresponse.resData.length > 3)
                        && (udresponse.resData[0] == (byte) 0xDF)
                        && (udresponse.resData[1] == (byte) 0xEE)
                        && (udresponse.resData[2] == (byte) 0x2D))) {
                    if (udresponse.resData == null
                            || udresponse.resData.length == 0) {
                        retVal = 61024;
                    }
                    udresponse.statusCode = retVal;
                    return retVal;

                }
                // Reached when neither prefix matched, including when resData is null.
                retVal = 61024;
                udresponse.statusCode = retVal;
                return retVal;
            } else {
                udresponse.statusCode = 20;
                return 20;
            }
        } else {
            udresponse.statusCode = 29696;
            return 29696;
        }

    }


    /**
     * <p>retrieve emv application data.</p>
     * Supported devices:  EMV readers other than UniPay, and Kiosk III, PIP reader and Vendi  <p/>
     * Retrieve emv application data .<p/>
     *
     * @param userData   AID as a hex string, 5 to 16 bytes.
     * @param udresponse receives the status code and the response data.
     * @return Return value listed below: <ul>
     * <li>0</li>    call success
     * <li>20</li>  command not supported by the device
     * <li>1</li>    no device connected
     * <li>3</li>    device rejected the request or answered with an empty response
     * <li>21</li>    no response data
     * <li>27392</li>    udresponse is null or userData is invalid
     * <li>29696</li>   last command execution or card swipe not finished
     * </ul>
     */
    public int emv_retrieveApplicationData(String userData, ResDataStruct udresponse) {
        if (udresponse == null) {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            // Passes when the device supports EMV and is not UniPay or UniPay USB. Kiosk III, PIP
            // reader and Vendi also pass, even without EMV support.
            if (!(supportsEmv() && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                udresponse.statusCode = 20;
                return 20;
            } else if (userData == null
                    || userData.length() == 0) {
                udresponse.statusCode = 27392;
                return 27392;
            } else if (this.device_isConnected() == false) {
                udresponse.statusCode = 1;
                return 1;
            } else {
                byte[] listData = Common.getBytesFromHexString(userData);
                if (listData == null
                        || listData.length < 5
                        || listData.length > 16) {
                    udresponse.statusCode = 27392;
                    return 27392;
                } else {
                    int iLen = listData.length;
                    if (iLen <= 0) {
                        udresponse.statusCode = 27392;
                        return 27392;
                    } else {
                        int retrycount = 0;
                        // byte1: response byte 10, byte2: response byte 11
                        byte byte1 = 0;
                        byte byte2 = 9;
                        isCommandRunning = true;
                        this.waitForIdle();
                        TaskManager.TaskStartRet retStatus;
                        int retVal1;
                        byte dataBlock[];
                        // These devices use the framed command. VP8800 sends the same tag block as
                        // the contactless call; the rest send the bare AID and pause between
                        // attempts.
                        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM ) {
                            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                                    || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {

                            }
                            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                                    ||deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                                dataBlock = new byte[listData.length + 8];
                                dataBlock[0] = (byte) 0x9F;//tag
                                dataBlock[1] = (byte) 0x06;
                                dataBlock[2] = (byte) listData.length;
                                System.arraycopy(listData, 0, dataBlock, 3, listData.length);
                                dataBlock[3 + listData.length] = (byte) 0xDF;
                                dataBlock[4 + listData.length] = (byte) 0xEE;
                                dataBlock[5 + listData.length] = (byte) 0x4F;
                                dataBlock[6 + listData.length] = (byte) 0x01;
                                dataBlock[7 + listData.length] = (byte) 0x01;
                                userData = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x03, (byte) 0x04, dataBlock));
                                // No pause between attempts here, unlike the 0x60/0x01 loop.
                                do {
                                    retStatus = sendCommand(userData, 0, udresponse);
                                    ++retrycount;
                                    if (retStatus != TaskManager.TaskStartRet.SUCCESS) {
                                    } else {
                                        if (udresponse.resData == null) {
                                            isCommandRunning = false;
                                            udresponse.statusCode = 21;
                                            return 21;
                                        }

                                        if ((udresponse.resData.length == 1)
                                                && (udresponse.resData[0] == 0x00)) {
                                            isCommandRunning = false;
                                            udresponse.statusCode = 3;
                                            return 3;
                                        }

                                        byte2 = 9;
                                        int len = udresponse.resData.length;
                                        if (len > 11) {
                                            byte2 = udresponse.resData[11];
                                            byte1 = udresponse.resData[10];
                                            if (byte2 == -16 && byte1 == -18) {//0xf0, 0xee
                                                break;
                                            } else if (byte2 != 0) {
                                                byte2 = 9;
                                            }

                                        }
                                    }
                                } while (retrycount < maxLoopNum && (byte2 != 0 || byte1 != 0x03));
                            }else {
                                do {
                                    // Sends the raw AID bytes with no tag wrapper under command
                                    // 0x60/0x01. The frame is rebuilt on every attempt.
                                    retStatus = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x01, listData)), 0, udresponse);
                                    retrycount++;
                                    if (retStatus == TaskManager.TaskStartRet.SUCCESS) {
                                        if (udresponse.resData == null) {
                                            isCommandRunning = false;
                                            udresponse.statusCode = 21;
                                            return 21;
                                        }
                                        if ((udresponse.resData.length == 1)
                                                && (udresponse.resData[0] == 0x00)) {
                                            isCommandRunning = false;
                                            udresponse.statusCode = 3;
                                            return 3;
                                        }

                                        byte2 = 9;
                                        int len = udresponse.resData.length;
                                        if (len > 11) {
                                            byte2 = udresponse.resData[11];
                                            byte1 = udresponse.resData[10];
                                            if (byte2 == -16 && byte1 == -18) {//0xf0, 0xee
                                                break;
                                            } else if (byte2 != 0) {
                                                byte2 = 9;
                                            }

                                        }
                                    }
                                    // On this path the success marker is byte 10 equal to 0x60 and
                                    // byte 11 equal to 0, not 0x03 as on the 0x03/0x04 paths.
                                    if (retrycount < maxLoopNum && (byte2 != 0 || byte1 != 0x60)) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {

                                        }
                                    }

                                } while (retrycount < maxLoopNum && (byte2 != 0 || byte1 != 0x60));
                            }

                            retVal1 = this.mapResponseCode(retStatus, udresponse);
                            // This path parses with an argument of 2; the other paths use 0.
                            this.parseResponseData(udresponse, 2);
                            isCommandRunning = false;
                            udresponse.statusCode = retVal1;
                            return retVal1;
                        } else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                            // EMV devices other than MiniSmart II and Augusta take a
                            // length-prefixed AID in a single send with no retry. Example: a
                            // 7-byte AID gives 8 bytes, 07 followed by the AID.
                            dataBlock = new byte[listData.length + 1];
                            dataBlock[0] = (byte) listData.length;
                            System.arraycopy(listData, 0, dataBlock, 1, listData.length);
                            userData = "72468101" + Common.bytesToHex(dataBlock);
                            retStatus = sendCommand(userData, 0, udresponse);
                            retVal1 = this.mapResponseCode(retStatus, udresponse);
                            this.parseResponseData(udresponse, 0);
                            isCommandRunning = false;
                            udresponse.statusCode = retVal1;
                            return retVal1;
                        } else {
                            dataBlock = new byte[listData.length + 2];
                            dataBlock[0] = (byte) listData.length;
                            // Two-byte length, low byte first. The AID is at most 16 bytes, so the
                            // high byte is always 0. Example: 7 bytes give 07 00.
                            dataBlock[1] = (byte) (listData.length >> 8);
                            System.arraycopy(listData, 0, dataBlock, 2, listData.length);
                            userData = "72460101" + Common.bytesToHex(dataBlock);
                            retStatus = sendCommand(userData, 0, udresponse);
                            // An exact three-byte reply 0x15 0x81 0x00 (21, -127, 0 as signed
                            // bytes) returns 3 directly. statusCode is left unchanged, and the
                            // reply is neither mapped nor parsed.
                            if (udresponse.resData != null
                                    && udresponse.resData.length == 3
                                    && udresponse.resData[0] == 21
                                    && udresponse.resData[1] == -127
                                    && udresponse.resData[2] == 0) {
                                isCommandRunning = false;
                                return 3;
                            } else {
                                retVal1 = this.mapResponseCode(retStatus, udresponse);
                                this.parseResponseData(udresponse, 0);
                                isCommandRunning = false;
                                udresponse.statusCode = retVal1;
                                return retVal1;
                            }
                        }
                    }
                }
            }
        } else {
            udresponse.statusCode = 29696;
            return 29696;
        }
    }

}
