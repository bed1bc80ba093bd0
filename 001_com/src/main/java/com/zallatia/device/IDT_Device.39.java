package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Readiness and the device type are static fields, so every IDT_Device in the process shares them,
 * and a command on one instance blocks commands on the others.
 */
public class IDT_Device {

    private final CommManagerAudio audioCommManager;
    private final TaskManager taskManager;
    private IDTechBluetooth bluetooth = null;
    private OnReceiverListenerLCD lcdListener;
    /**
     * How many times a command is sent before giving up.
     */
    public static int maxLoopNum = 1;
    /**
     * When false, commands are refused because another command holds the reader.
     */
    public static boolean readyForNextCommand = true;
    /**
     * It indicates there is a command running.
     */
    public static boolean isCommandRunning = false;

    /**
     * When false, commands are refused.
     */
    public static boolean readyForCardSwipe = true;
    /**
     * With this default, every NEO2 or VP8800 call returns 20 until the type is changed.
     */
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;


    /**
     * Sends a message to the pinpad display and reads numeric keys (command 0x62 0x03, NEO2 readers only).
     *
     * @param pinMode			First byte of the command data.
     * @param errorCorrect		Second byte of the command data.
     * @param maxPinLength		Third byte of the command data.
     * @param message			Message bytes appended to the command data; may be null.
     * @param cardPAN			Bytes appended after the message; may be null.
     * @param resStruct			Receives the reader's response; must not be null.
     * @return					The status code; 27392 if resStruct is null, 20 if the device type is not supported,
     *                          1 if the device is not connected, 29696 if the reader is not ready for a command.
     */
    public int pin_displayMessageGetNumericKey(byte pinMode, byte errorCorrect, byte maxPinLength, byte[] message, byte[] cardPAN, ResDataStruct resStruct) {
        if (resStruct == null) //a result struct is required
        {
            return 27392;
        }
        // The checks run in a fixed order: null resStruct gives 27392, then busy gives 29696, then
        // an unsupported type gives 20, then disconnected gives 1.
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            // Byte 11 starts at 0x09 as a "no success" marker, so an attempt that yields no
            // readable reply is treated as a failure. When an attempt does not return SUCCESS, the
            // values from the previous attempt are kept.
            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            int packageLen = 0;
            if (message != null) {
                packageLen += message.length;
            }
            if (cardPAN != null) {
                packageLen += cardPAN.length;
            }
            // The data is three header bytes, then the message, then cardPAN, and null counts as
            // length zero. Example: a 5-byte message and a 16-byte PAN give 24 bytes, with the PAN
            // starting at offset 8.
            byte[] idtCmdData = new byte[packageLen + 3];
            idtCmdData[0] = pinMode;
            idtCmdData[1] = errorCorrect;
            idtCmdData[2] = maxPinLength;
            int copyPos = 3;
            if (message != null && message.length > 0) {
                System.arraycopy(message, 0, idtCmdData, 3, message.length);
                copyPos += message.length;
            }
            if (cardPAN != null && cardPAN.length > 0) {
                System.arraycopy(cardPAN, 0, idtCmdData, copyPos, cardPAN.length);
            }
            // Both flags are raised before waiting, so any other call made meanwhile fails the
            // readiness check and returns 29696.
            isCommandRunning = true;
            readyForNextCommand = false;
            TaskManager.TaskStartRet ret;
            waitForIdle();
            // A do-while always sends at least once, so a maxLoopNum of zero or less still sends
            // the command one time.
            int loopNum = 0;
            //retry up to maxLoopNum times if there is no valid response
            do {
                // The frame is rebuilt on every attempt from the same data.
                final byte[] p2Command = Common.grsiP2Command((byte) 0x62, (byte) 0x03, idtCmdData);
                String cmdStr = Common.getHexStringFromBytes(p2Command);
                ret = sendCommand(cmdStr, 0, resStruct);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    // A null reply ends the call with 21 and no further retries. The flags are
                    // restored first, so the reader is not left marked busy.
                    if (resStruct.resData == null) {
                        isCommandRunning = false;
                        readyForNextCommand = true;
                        resStruct.statusCode = 21;
                        return resStruct.statusCode;
                    } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                    {
                        isCommandRunning = false;
                        readyForNextCommand = true;
                        resStruct.statusCode = 3;
                        return resStruct.statusCode;
                    } else {
                        int respDataSize = resStruct.resData.length;
                        pinPadCmdRespByte9 = 0x09;
                        if (respDataSize > 11) {
                            pinPadCmdRespByte9 = resStruct.resData[11];
                            pinPadCmdRespByte8 = resStruct.resData[10];
                            // Bytes 10 and 11 are read only from replies longer than 11 bytes. A
                            // shorter reply leaves byte 11 at 0x09, which counts as no success and
                            // leads to a retry. The pair 0xEE 0xF0 ends the retries at once. Byte
                            // 11 is then nonzero, so the ready flags are restored below.
                            if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                break;
                            } else if (pinPadCmdRespByte9 != 0x00) {
                                // Any nonzero status is folded to 0x09, so only a zero status can
                                // end the loop early.
                                pinPadCmdRespByte9 = 0x09;
                            }
                        }
                    }
                }
                // Success means byte 11 is zero and byte 10 echoes the command's first byte.
                // Breaking here skips the pause after the last attempt or after a success.
                if (loopNum >= maxLoopNum || (pinPadCmdRespByte9 == 0 && pinPadCmdRespByte8 == (byte) 0x62)) {
                    break;
                }
                try {
                    // This is a 100 ms pause between attempts. An interrupt only cuts the pause
                    // short, and the retries go on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x62));
            // When checkResponseError reports an error, the status already in resStruct is
            // returned as is, and the mapping and parsing below are skipped.
            boolean checkData = checkResponseError(ret, resStruct);
            if (checkData) {
                return resStruct.statusCode;
            }
            // On a zero status the flags set above are not restored here. That is left to
            // resetReaderState on its own thread, and this call returns without waiting for that
            // thread. On any other outcome, including the 0xEE 0xF0 break, the flags are restored
            // at once.
            if (pinPadCmdRespByte9 == 0) {
                new Thread(new Runnable() {

					@Override
					public void run() {
						// The reader state is reset off the caller's thread, with 0 as the
						// argument.
						resetReaderState(IDT_Device.this, 0);
					}
                	
                }).start();
            } else {
                isCommandRunning = false;
                readyForNextCommand = true;
            }
            // The mapped code is taken before parsing and written after it. The returned value is
            // therefore the mapped one, whatever parseResponseData leaves in statusCode.
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            // On the busy path resStruct is left untouched.
            return 29696;
        }
    }



    /**
     * Sends a message to the pinpad display and reads an amount (command 0x62 0x04, NEO2 readers only).
     *
     * @param pinMode			First byte of the command data.
     * @param errorCorrect		Second byte of the command data.
     * @param maxPinLength		Third byte of the command data.
     * @param message			Message bytes appended to the command data; may be null.
     * @param cardPAN			Bytes appended after the message; may be null.
     * @param resStruct			Receives the reader's response; must not be null.
     * @return					The status code; 27392 if resStruct is null, 20 if the device type is not supported,
     *                          1 if the device is not connected, 29696 if the reader is not ready for a command.
     */
    public int pin_displayMessageGetAmount(byte pinMode, byte errorCorrect, byte maxPinLength, byte[] message, byte[] cardPAN, ResDataStruct resStruct) {
        if (resStruct == null) //a result struct is required
        {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            int packageLen = 0;
            if (message != null) {
                packageLen += message.length;
            }
            if (cardPAN != null) {
                packageLen += cardPAN.length;
            }
            byte[] idtCmdData = new byte[packageLen + 3];
            idtCmdData[0] = pinMode;
            idtCmdData[1] = errorCorrect;
            idtCmdData[2] = maxPinLength;
            int copyPos = 3;
            if (message != null && message.length > 0) {
                System.arraycopy(message, 0, idtCmdData, 3, message.length);
                copyPos += message.length;
            }
            if (cardPAN != null && cardPAN.length > 0) {
                System.arraycopy(cardPAN, 0, idtCmdData, copyPos, cardPAN.length);
            }
            isCommandRunning = true;
            readyForNextCommand = false;
            TaskManager.TaskStartRet ret;
            waitForIdle();
            int loopNum = 0;
            //retry up to maxLoopNum times if there is no valid response
            do {
                final byte[] p2Command = Common.grsiP2Command((byte) 0x62, (byte) 0x04, idtCmdData);
                String cmdStr = Common.getHexStringFromBytes(p2Command);
                ret = sendCommand(cmdStr, 0, resStruct);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if (resStruct.resData == null) {
                        isCommandRunning = false;
                        readyForNextCommand = true;
                        resStruct.statusCode = 21;
                        return resStruct.statusCode;
                    } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                    {
                        isCommandRunning = false;
                        readyForNextCommand = true;
                        resStruct.statusCode = 3;
                        return resStruct.statusCode;
                    } else {
                        int respDataSize = resStruct.resData.length;
                        pinPadCmdRespByte9 = 0x09;
                        if (respDataSize > 11) {
                            pinPadCmdRespByte9 = resStruct.resData[11];
                            pinPadCmdRespByte8 = resStruct.resData[10];
                            if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                break;
                            } else if (pinPadCmdRespByte9 != 0x00) {
                                pinPadCmdRespByte9 = 0x09;
                            }
                        }
                    }
                }
                // Byte 10 must echo 0x62 for a zero status to end the retries early.
                if (loopNum >= maxLoopNum || (pinPadCmdRespByte9 == 0 && pinPadCmdRespByte8 == (byte) 0x62)) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x62));
            // Unlike the numeric-key call, this goes straight to the reset or flag restore without
            // calling checkResponseError.
            if (pinPadCmdRespByte9 == 0) {
                new Thread(new Runnable() {

					@Override
					public void run() {
						resetReaderState(IDT_Device.this, 0);
					}
                	
                }).start();
            } else {
                isCommandRunning = false;
                readyForNextCommand = true;
            }
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            return 29696;
        }
    }


    /**
     * Resets the LCD to its initial state (command 0x83 0x01, VP8800 readers only).
     *
     * @return					The status code; 20 if the device type is not supported, 1 if the device is not connected,
     *                          29696 if the reader is not ready for a command.
     */
    public int lcd_resetInitialState() {
        // The LCD calls set only isCommandRunning and leave readyForNextCommand true, so this
        // check does not refuse another command while one of them runs.
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            isCommandRunning = true;
            TaskManager.TaskStartRet ret;
            waitForIdle();
            int loopNum = 0;
            // The reply goes into a local struct, so the caller sees only the returned status
            // code.
            ResDataStruct resStruct = new ResDataStruct();
            //retry up to maxLoopNum times if there is no valid response
            do {
                final byte[] p2Command = Common.grsiP2Command((byte) 0x83, (byte) 0x01, new byte[0]);
                String cmdStr = Common.getHexStringFromBytes(p2Command);
                ret = sendCommand(cmdStr, 0, resStruct);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if (resStruct.resData == null) {
                        isCommandRunning = false;
                        resStruct.statusCode = 21;
                        return resStruct.statusCode;
                    } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                    {
                        isCommandRunning = false;
                        resStruct.statusCode = 3;
                        return resStruct.statusCode;
                    } else {
                        int respDataSize = resStruct.resData.length;
                        pinPadCmdRespByte9 = 0x09;
                        if (respDataSize > 11) {
                            pinPadCmdRespByte9 = resStruct.resData[11];
                            pinPadCmdRespByte8 = resStruct.resData[10];
                            if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                break;
                            } else if (pinPadCmdRespByte9 != 0x00) {
                                pinPadCmdRespByte9 = 0x09;
                                // In a do-while, continue jumps to the loop condition, so retries
                                // stay bounded by maxLoopNum. The LCD calls do not pause between
                                // attempts.
                                continue;
                            }
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x83));
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            // The running flag is cleared only after the reply has been mapped and parsed.
            isCommandRunning = false;
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            return 29696;
        }
    }

    /**
     * Turns the LCD custom display mode on (command 0x83 0x08) or off (command 0x83 0x09), VP8800 readers only.
     *
     * @param isOn				True to turn the mode on, false to turn it off.
     * @return					The status code; 20 if the device type is not supported, 1 if the device is not connected,
     *                          29696 if the reader is not ready for a command.
     */
    public int lcd_customDisplayMode(boolean isOn) {
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            isCommandRunning = true;
            TaskManager.TaskStartRet ret;
            waitForIdle();
            int loopNum = 0;
            ResDataStruct resStruct = new ResDataStruct();
            //retry up to maxLoopNum times if there is no valid response
            do {
                if (isOn) {
                    // The flag chooses the second command byte, 0x08 for on and 0x09 for off. No
                    // data bytes are sent.
                    final byte[] p2Command = Common.grsiP2Command((byte) 0x83, (byte) 0x08, new byte[0]);
                    String cmdStr = Common.getHexStringFromBytes(p2Command);
                    ret = sendCommand(cmdStr, 0, resStruct);
                } else {
                    final byte[] p2Command = Common.grsiP2Command((byte) 0x83, (byte) 0x09, new byte[0]);
                    String cmdStr = Common.getHexStringFromBytes(p2Command);
                    ret = sendCommand(cmdStr, 0, resStruct);
                }
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if (resStruct.resData == null) {
                        isCommandRunning = false;
                        resStruct.statusCode = 21;
                        return resStruct.statusCode;
                    } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                    {
                        isCommandRunning = false;
                        resStruct.statusCode = 3;
                        return resStruct.statusCode;
                    } else {
                        int respDataSize = resStruct.resData.length;
                        pinPadCmdRespByte9 = 0x09;
                        if (respDataSize > 11) {
                            pinPadCmdRespByte9 = resStruct.resData[11];
                            pinPadCmdRespByte8 = resStruct.resData[10];
                            if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                break;
                            } else if (pinPadCmdRespByte9 != 0x00) {
                                pinPadCmdRespByte9 = 0x09;
                                continue;
                            }
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x83));
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            isCommandRunning = false;
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            return 29696;
        }
    }


    /**
     * Sets the foreground and background colors of the LCD (command 0x83 0x0A, VP8800 readers only).
     *
     * @param foreColor		Three bytes for the foreground color.
     * @param backColor		Three bytes for the background color.
     * @return					The status code; 27392 if a color is not three bytes, 20 if the device type is not supported,
     *                          1 if the device is not connected, 29696 if the reader is not ready for a command.
     */
    public int lcd_setForeBackColor(byte[] foreColor, byte[] backColor) {
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            // The colors are checked after the type and connection checks, so a disconnected
            // reader returns 1 even when the colors are wrong.
            if (foreColor == null || foreColor.length != 3 || backColor == null || backColor.length != 3) {
                return 27392;
            }
            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            isCommandRunning = true;
            TaskManager.TaskStartRet ret;
            waitForIdle();
            int loopNum = 0;
            ResDataStruct resStruct = new ResDataStruct();
            //retry up to maxLoopNum times if there is no valid response
            do {
                // The layout is 0x00 plus three foreground bytes, then 0x00 plus three background
                // bytes, for 8 bytes in all.
                byte[] idtCmdData = new byte[8];
                idtCmdData[0] = 0x00;
                idtCmdData[1] = foreColor[0];
                idtCmdData[2] = foreColor[1];
                idtCmdData[3] = foreColor[2];
                idtCmdData[4] = 0x00;
                idtCmdData[5] = backColor[0];
                idtCmdData[6] = backColor[1];
                idtCmdData[7] = backColor[2];
                final byte[] p2Command = Common.grsiP2Command((byte) 0x83, (byte) 0x0a, idtCmdData);
                String cmdStr = Common.getHexStringFromBytes(p2Command);
                ret = sendCommand(cmdStr, 0, resStruct);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if (resStruct.resData == null) {
                        isCommandRunning = false;
                        resStruct.statusCode = 21;
                        return resStruct.statusCode;
                    } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                    {
                        isCommandRunning = false;
                        resStruct.statusCode = 3;
                        return resStruct.statusCode;
                    } else {
                        int respDataSize = resStruct.resData.length;
                        pinPadCmdRespByte9 = 0x09;
                        if (respDataSize > 11) {
                            pinPadCmdRespByte9 = resStruct.resData[11];
                            pinPadCmdRespByte8 = resStruct.resData[10];
                            if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                break;
                            } else if (pinPadCmdRespByte9 != 0x00) {
                                pinPadCmdRespByte9 = 0x09;
                                continue;
                            }
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x83));
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            isCommandRunning = false;
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            return 29696;
        }
    }


    /**
     * Clears the LCD display: command 0x83 0x0D on VP8800 readers, command 0xF0 0xF9 on NEO2 readers.
     *
     * @return					The status code; 20 if the device type is not supported, 1 if the device is not connected,
     *                          29696 if the reader is not ready for a command.
     */
    public int lcd_clearDisplay() {
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                    && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            isCommandRunning = true;
            TaskManager.TaskStartRet ret;
            waitForIdle();
            int loopNum = 0;
            ResDataStruct resStruct = new ResDataStruct();
            // VP8800 readers use 0x83 0x0D and expect 0x83 echoed in byte 10. NEO2 readers use
            // 0xF0 0xF9 and expect 0xF0.
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                //retry up to maxLoopNum times if there is no valid response
                do {
                    final byte[] p2Command = Common.grsiP2Command((byte) 0x83, (byte) 0x0d, new byte[0]);
                    String cmdStr = Common.getHexStringFromBytes(p2Command);
                    ret = sendCommand(cmdStr, 0, resStruct);
                    loopNum++;
                    if (ret == TaskManager.TaskStartRet.SUCCESS) {
                        if (resStruct.resData == null) {
                            isCommandRunning = false;
                            resStruct.statusCode = 21;
                            return resStruct.statusCode;
                        } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                        {
                            isCommandRunning = false;
                            resStruct.statusCode = 3;
                            return resStruct.statusCode;
                        } else {
                            int respDataSize = resStruct.resData.length;
                            pinPadCmdRespByte9 = 0x09;
                            if (respDataSize > 11) {
                                pinPadCmdRespByte9 = resStruct.resData[11];
                                pinPadCmdRespByte8 = resStruct.resData[10];
                                if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                    break;
                                } else if (pinPadCmdRespByte9 != 0x00) {
                                    pinPadCmdRespByte9 = 0x09;
                                    continue;
                                }
                            }
                        }
                    }
                } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x83));
            } else {
                //retry up to maxLoopNum times if there is no valid response
                do {
                    final byte[] p2Command = Common.grsiP2Command((byte) 0xf0, (byte) 0xf9, new byte[0]);
                    String cmdStr = Common.getHexStringFromBytes(p2Command);
                    ret = sendCommand(cmdStr, 0, resStruct);
                    loopNum++;
                    if (ret == TaskManager.TaskStartRet.SUCCESS) {
                        if (resStruct.resData == null) {
                            isCommandRunning = false;
                            resStruct.statusCode = 21;
                            return resStruct.statusCode;
                        } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                        {
                            isCommandRunning = false;
                            resStruct.statusCode = 3;
                            return resStruct.statusCode;
                        } else {
                            int respDataSize = resStruct.resData.length;
                            pinPadCmdRespByte9 = 0x09;
                            if (respDataSize > 11) {
                                pinPadCmdRespByte9 = resStruct.resData[11];
                                pinPadCmdRespByte8 = resStruct.resData[10];
                                if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                    break;
                                } else if (pinPadCmdRespByte9 != 0x00) {
                                    pinPadCmdRespByte9 = 0x09;
                                    continue;
                                }
                            }
                        }
                    }
                } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0xf0));
            }
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            isCommandRunning = false;
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            return 29696;
        }
    }

    /**
     * Starts signature capture on the LCD (command 0x83 0x02, VP8800 readers only).
     *
     * @param isScroll		Sent as the first byte of the command data.
     * @return					The status code; 20 if the device type is not supported, 1 if the device is not connected,
     *                          29696 if the reader is not ready for a command.
     */
    public int lcd_captureSignature(int isScroll) {
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            isCommandRunning = true;
            TaskManager.TaskStartRet ret;
            waitForIdle();
            int loopNum = 0;
            ResDataStruct resStruct = new ResDataStruct();
            //retry up to maxLoopNum times if there is no valid response
            do {
                byte[] cmdData = new byte[2];
                // The cast keeps only the low eight bits of isScroll, so 257 is sent as 0x01. The
                // second data byte is always 0x02.
                cmdData[0] = (byte) isScroll;
                cmdData[1] = 0x02;
                final byte[] p2Command = Common.grsiP2Command((byte) 0x83, (byte) 0x02, cmdData);
                String cmdStr = Common.getHexStringFromBytes(p2Command);
                ret = sendCommand(cmdStr, 0, resStruct);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if (resStruct.resData == null) {
                        isCommandRunning = false;
                        resStruct.statusCode = 21;
                        return resStruct.statusCode;
                    } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                    {
                        isCommandRunning = false;
                        resStruct.statusCode = 3;
                        return resStruct.statusCode;
                    } else {
                        int respDataSize = resStruct.resData.length;
                        pinPadCmdRespByte9 = 0x09;
                        if (respDataSize > 11) {
                            pinPadCmdRespByte9 = resStruct.resData[11];
                            pinPadCmdRespByte8 = resStruct.resData[10];
                            if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                break;
                            } else if (pinPadCmdRespByte9 != 0x00) {
                                pinPadCmdRespByte9 = 0x09;
                                continue;
                            }
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x83));
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            isCommandRunning = false;
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            return 29696;
        }
    }

    /**
     * Starts a slide show on the LCD (command 0x83 0x20, VP8800 readers only).
     *
     * @param fileName		File name; 1 to 3999 characters.
     * @param pictureWidth	Picture width, 0 to 271.
     * @param pictureHeight	Picture height, 0 to 479.
     * @param pictureDelay	Picture delay, sent doubled in the option byte.
     * @param isShuffle		Adds 8 to the option byte.
     * @param isScroll		Adds 16 to the option byte.
     * @param isWaitUntilOver Adds 32 to the option byte.
     * @param waitTime		Wait time sent to the reader.
     * @param slideLoopNum	Loop count sent to the reader.
     * @param delayBetweenSlideShow	Adds 1 to the option byte.
     * @return					The status code; 27392 for an invalid argument, 20 if the device type is not supported,
     *                          1 if the device is not connected, 29696 if the reader is not ready for a command.
     */
    public int lcd_startSlideShow(String fileName, int pictureWidth, int pictureHeight, int pictureDelay, boolean isShuffle, boolean isScroll, boolean isWaitUntilOver, int waitTime, int slideLoopNum, boolean delayBetweenSlideShow) {
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                return 20;
            }
            if (!device_isConnected()) {
                return 1;
            }
            // The limit is on characters. US-ASCII encoding never yields more bytes than
            // characters, so the buffer sized from length() is large enough for the name.
            if (fileName == null || fileName.length() <= 0 || fileName.length() > 3999) {
                return 27392;
            }

            // These bounds keep width and height to at most three digits each, which the buffer
            // size relies on.
            if (pictureWidth < 0 || pictureWidth > 271 || pictureHeight < 0 || pictureHeight > 479) {
                return 27392;
            }
            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            int value = 0;
            // The option byte is built as delay times two, plus 1 for delay between shows, 8 for
            // shuffle, 16 for scroll and 32 for wait until over. Example: delay 2 with shuffle and
            // wait until over gives 4 + 8 + 32 = 44, which is sent as "2C".
            value += pictureDelay * 2;
            if (delayBetweenSlideShow) {
                value += 1;
            }
            if (isShuffle) {
                value += 8;
            }
            if (isScroll) {
                value += 16;
            }
            if (isWaitUntilOver) {
                value += 32;
            }
            String hexValue = Integer.toHexString(value);
            // A single hex digit is padded to two, so a value of 5 is sent as "05".
            if (hexValue.length() == 1) {
                hexValue = "0" + hexValue;
            }
            int idx = 0;
            String pictureWidthStr = Integer.toString(pictureWidth).toUpperCase(Locale.US);
            String pictureHeightStr = Integer.toString(pictureHeight).toUpperCase(Locale.US);
            String hexValueStr = hexValue.toUpperCase(Locale.US);
            String waitTimeStr = Integer.toString(waitTime).toUpperCase(Locale.US);
            String slideLoopNumStr = Integer.toString(slideLoopNum).toUpperCase(Locale.US);
            // fields are written as text, each followed by a zero byte
            byte[] temp = new byte[fileName.length() + 22];
            System.arraycopy(pictureWidthStr.getBytes(StandardCharsets.US_ASCII), 0, temp, idx, pictureWidthStr.getBytes(StandardCharsets.US_ASCII).length);
            idx += pictureWidthStr.getBytes(StandardCharsets.US_ASCII).length + 1;
            System.arraycopy(pictureHeightStr.getBytes(StandardCharsets.US_ASCII), 0, temp, idx, pictureHeightStr.getBytes(StandardCharsets.US_ASCII).length);
            idx += pictureHeightStr.getBytes(StandardCharsets.US_ASCII).length + 1;
            System.arraycopy(hexValueStr.getBytes(StandardCharsets.US_ASCII), 0, temp, idx, hexValueStr.getBytes(StandardCharsets.US_ASCII).length);
            idx += hexValueStr.getBytes(StandardCharsets.US_ASCII).length + 1;
            System.arraycopy(waitTimeStr.getBytes(StandardCharsets.US_ASCII), 0, temp, idx, waitTimeStr.getBytes(StandardCharsets.US_ASCII).length);
            idx += waitTimeStr.getBytes(StandardCharsets.US_ASCII).length + 1;
            System.arraycopy(slideLoopNumStr.getBytes(StandardCharsets.US_ASCII), 0, temp, idx, slideLoopNumStr.getBytes(StandardCharsets.US_ASCII).length);
            idx += slideLoopNumStr.getBytes(StandardCharsets.US_ASCII).length + 1;
            System.arraycopy(fileName.getBytes(StandardCharsets.US_ASCII), 0, temp, idx, fileName.getBytes(StandardCharsets.US_ASCII).length);
            idx += fileName.getBytes(StandardCharsets.US_ASCII).length + 1;
            // Only the bytes actually written are sent, up to and including the name's zero byte.
            // The unused tail of temp is dropped.
            byte[] idtCmdData = new byte[idx];
            System.arraycopy(temp, 0, idtCmdData, 0, idx);
            isCommandRunning = true;
            waitForIdle();
            int loopNum = 0;
            ResDataStruct resStruct = new ResDataStruct();
            TaskManager.TaskStartRet ret;
            //retry up to maxLoopNum times if there is no valid response
            do {
                final byte[] p2Command = Common.grsiP2Command((byte) 0x83, (byte) 0x20, idtCmdData);
                String cmdStr = Common.getHexStringFromBytes(p2Command);
                ret = sendCommand(cmdStr, 0, resStruct);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if (resStruct.resData == null) {
                        isCommandRunning = false;
                        resStruct.statusCode = 21;
                        return resStruct.statusCode;
                    } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                    {
                        isCommandRunning = false;
                        resStruct.statusCode = 3;
                        return resStruct.statusCode;
                    } else {
                        int respDataSize = resStruct.resData.length;
                        pinPadCmdRespByte9 = 0x09;
                        if (respDataSize > 11) {
                            pinPadCmdRespByte9 = resStruct.resData[11];
                            pinPadCmdRespByte8 = resStruct.resData[10];
                            if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                break;
                            } else if (pinPadCmdRespByte9 != 0x00) {
                                pinPadCmdRespByte9 = 0x09;
                                continue;
                            }
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x83));
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            isCommandRunning = false;
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            return 29696;
        }
    }

    /**
     * Cancels the slide show on the LCD (command 0x83 0x21, VP8800 readers only).
     *
     * @param resStruct			Receives the reader's response; must not be null.
     * @return					The status code; 27392 if resStruct is null, 20 if the device type is not supported,
     *                          1 if the device is not connected, 29696 if the reader is not ready for a command.
     */
    public int lcd_cancelSlideShow(ResDataStruct resStruct) {
        // Unlike the other LCD calls, this one also writes every early status into resStruct, so
        // the struct and the return value always agree.
        if (resStruct == null) //a result struct is required
        {
            return 27392;
        }
        if (readyForNextCommand && readyForCardSwipe) {
            if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
                resStruct.statusCode = 20;
                return resStruct.statusCode;
            }
            if (!device_isConnected()) {
                resStruct.statusCode = 1;
                return resStruct.statusCode;
            }

            byte pinPadCmdRespByte8 = 0;
            byte pinPadCmdRespByte9 = 0x09;
            isCommandRunning = true;
            waitForIdle();
            int loopNum = 0;
            TaskManager.TaskStartRet ret;
            //retry up to maxLoopNum times if there is no valid response
            do {
                final byte[] p2Command = Common.grsiP2Command((byte) 0x83, (byte) 0x21, new byte[0]);
                String cmdStr = Common.getHexStringFromBytes(p2Command);
                ret = sendCommand(cmdStr, 0, resStruct);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if (resStruct.resData == null) {
                        isCommandRunning = false;
                        resStruct.statusCode = 21;
                        return resStruct.statusCode;
                    } else if (resStruct.resData.length == 1 && resStruct.resData[0] == 0)
                    {
                        isCommandRunning = false;
                        resStruct.statusCode = 3;
                        return resStruct.statusCode;
                    } else {
                        int respDataSize = resStruct.resData.length;
                        pinPadCmdRespByte9 = 0x09;
                        if (respDataSize > 11) {
                            pinPadCmdRespByte9 = resStruct.resData[11];
                            pinPadCmdRespByte8 = resStruct.resData[10];
                            if (pinPadCmdRespByte8 == (byte) 0xee && pinPadCmdRespByte9 == (byte) 0xf0) {
                                break;
                            } else if (pinPadCmdRespByte9 != 0x00) {
                                pinPadCmdRespByte9 = 0x09;
                                continue;
                            }
                        }
                    }
                }
            } while (loopNum < maxLoopNum && (pinPadCmdRespByte9 != 0 || pinPadCmdRespByte8 != (byte) 0x83));
            int statusCode = mapResponseCode(ret, resStruct);
            parseResponseData(resStruct, 0);
            isCommandRunning = false;
            resStruct.statusCode = statusCode;
            return resStruct.statusCode;
        } else {
            // The busy status is stored in the caller's struct as well as returned.
            resStruct.statusCode = 29696;
            return resStruct.statusCode;
        }
    }
}
