/*
 * Builds LCD commands for a reader and sends them, then turns each reply into an int status. The
 * commands are slide show start and cancel, image display, background image, text and paragraph
 * output. Every public method runs the same sequence. It returns 29696 while readyForNextCommand
 * or readyForCardSwipe is false, 20 unless connectedDevice is DEVICE_VP8800, 1 if
 * device_isConnected fails, and 27392 on bad arguments. It then packs the arguments as
 * zero-terminated ISO-8859-1 strings, sets the static isCommandRunning flag, calls
 * waitForNotification and calls sendCommand_helper up to maxLoopNum times, ending with returnACK
 * and convertIDG on the last result.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class IDT_Device {
    /**
     * Number of send attempts each lcd method makes while waiting for a good reply; it is static,
     * so changing it affects every command and instance. With the default of 1 the do-while body
     * runs exactly once.
     */
    public static int maxLoopNum = 1;
    /**
     * When false, each lcd method returns 29696 before any device or argument check; none of these
     * methods change it.
     */
    private boolean readyForNextCommand = true;
    /**
     * Static flag set to true just before waitForNotification and set back to false on every
     * return that follows, including the early 21 and 3 returns inside the send loop.
     */
    public static boolean isCommandRunning = false;
    /**
     * Static gate checked together with readyForNextCommand; false makes every lcd method return
     * 29696.
     */
    public static boolean readyForCardSwipe = true;
    /**
     * Starts as DEVICE_UNIMAG, while every lcd method here requires DEVICE_VP8800 and otherwise
     * returns 20, so these commands only proceed once this value is DEVICE_VP8800.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Starts a slide show of the given file list at (posX, posY). The reply is kept in a local
     * ResDataStruct, so callers see only the returned int: an early code or the one from
     * returnACK.
     */
    public int lcd_startSlideShow(String files, int posX, int posY, int posMode, boolean touchEnable, boolean recursion, boolean touchTerminate, int delay, int loops, boolean clearScreen) {
        // The checks run in a fixed order, so a busy reader reports 29696 even when the arguments
        // are also invalid.
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        // files must be 1 to 3999 characters, posX 0 to 271 and posY 0 to 479; posMode, delay and
        // loops are not range-checked here.
        if (files == null || files.length() < 1 || files.length() > 3999 || posX < 0 || posX > 271 || posY < 0 || posY > 479) {
            return 27392;
        }
        int cmd = 0;
        // rt starts at 9 and cmd at 0, so until a reply with status 0 for command -125 arrives,
        // the loop treats the command as not yet done.
        int rt = 9;
        // posMode is doubled so it sits above bit 0, then flags are added: +1 clearScreen, +8
        // touchEnable, +16 recursion, +32 touchTerminate. Example: posMode 1 with clearScreen and
        // touchEnable gives 2 + 1 + 8 = 11.
        int mode = posMode * 2;
        if (clearScreen) {
            mode++;
        }
        if (touchEnable) {
            mode += 8;
        }
        if (recursion) {
            mode += 16;
        }
        if (touchTerminate) {
            mode += 32;
        }
        // The mode is sent as hex padded to two digits: 11 becomes "b", then "0b", and the
        // upper-casing below sends "0B".
        String modeString = Integer.toHexString(mode);
        if (modeString.length() == 1) {
            modeString = "0" + modeString;
        }
        // Parameters are sent as zero-terminated strings
        byte[] tmpByte = new byte[(files.length() + 22 + Integer.toString(delay).length() + Integer.toString(loops).length())];
        int index = 0;
        String sendStr = Integer.toString(posX).toUpperCase(Locale.US);
        byte[] tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, 0, tmpArr.length);
        // index and index2 leapfrog: one marks where the next field starts, the other where the
        // previous field's zero terminator goes, so each field advances the write position by its
        // length plus one.
        index = 0 + tmpArr.length;
        int index2 = index + 1;
        tmpByte[index] = (byte) 0;
        sendStr = Integer.toString(posY).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index2, tmpArr.length);
        index2 += tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        // Upper-casing turns hex letters a to f into A to F; for the decimal fields it changes
        // nothing.
        sendStr = modeString.toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(delay).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(loops).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        // ISO-8859-1 encoding gives at most one byte per character, replacing characters it cannot
        // map, so the file list never takes more bytes than files.length().
        tmpArr = files.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        // Trims to the bytes actually written; in the example above tmp is 19 bytes and ends with
        // the terminator after "a.png".
        byte[] tmp = new byte[index];
        System.arraycopy(tmpByte, 0, tmp, 0, index);
        // The flag is raised before waiting, so it stays set for the whole exchange.
        this.isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();

        int loopNum = 0;
        TaskManager.TaskStartRet r;
        do {
            // Wraps the payload with command byte -125 and sub-command 32, turns the frame into a
            // hex string and sends it; the frame is rebuilt on every attempt and
            // sendCommand_helper fills respData.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 32, tmp)), 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                // A reply with no data ends the command at once with 21, skipping returnACK,
                // convertIDG and any remaining attempts.
                if (respData.resData == null) {
                    this.isCommandRunning = false;
                    respData.statusCode=21;
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                    this.isCommandRunning = false;
                    respData.statusCode=3;
                    return 3;
                } else {
                    rt = 9;
                    int len = respData.resData.length;
                    // Only replies longer than 11 bytes are inspected: byte 10 is compared with
                    // the command -125 and byte 11 is the status. Any non-zero status is folded to
                    // 9, so the loop only tells zero from non-zero. Shorter replies keep rt at 9
                    // from the reset above.
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && (rt != 0 || cmd != -125));
        // The last attempt's send result decides the code, whether or not that send succeeded.
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        this.isCommandRunning = false;
        respData.statusCode=returnCode;
        return returnCode;
    }

    /**
     * Cancels a slide show with sub-command 33 and an empty payload. Unlike lcd_startSlideShow it
     * writes statusCode into the caller's respData on every path, except a null respData, which
     * returns 27392 at once.
     */
    public int lcd_cancelSlideShow(ResDataStruct respData) {
        if (respData==null)
            return 27392;
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode=29696;
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            respData.statusCode=20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode=1;
            return 1;
        }
        int cmd = 0;
        int rt = 9;
        this.isCommandRunning = true;
        waitForNotification();

        int loopNum = 0;
        TaskManager.TaskStartRet r;
        do {
            // The same respData object is passed to each attempt, so it carries the reply this
            // loop inspects.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 33, new byte[0])), 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    this.isCommandRunning = false;
                    respData.statusCode=21;
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                    this.isCommandRunning = false;
                    respData.statusCode=3;
                    return 3;
                } else {
                    rt = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && (rt != 0 || cmd != -125));
        // As in the other methods, only the final attempt's send result and reply decide the code.
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        this.isCommandRunning = false;
        respData.statusCode=returnCode;
        return returnCode;
    }

    /**
     * Shows one image file at (posX, posY) with sub-command 14. Flow matches lcd_startSlideShow,
     * but files is limited to 127 characters and only clearScreen and touchEnable feed the mode.
     */
    public int lcd_setDisplayImage(String files, int posX, int posY, int posMode, boolean touchEnable, boolean clearScreen) {
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (files == null || files.length() < 1 || files.length() > 127 || posX < 0 || posX > 271 || posY < 0 || posY > 479) {
            return 27392;
        }
        int cmd = 0;
        int rt = 9;
        int mode = posMode * 2;
        if (clearScreen) {
            mode++;
        }
        if (touchEnable) {
            mode += 8;
        }
        // Unlike the slide show, the hex mode is not zero-padded: posMode 1 with clearScreen gives
        // 3, sent as "3"; posMode 5 with touchEnable gives 18, sent as "12".
        String modeString = Integer.toHexString(mode);
        // Example: "logo" at posX 100, posY 200 with mode "3" fills 4 + 4 + 2 + 5 = 15 bytes,
        // exactly the 4 + 11 allocated.
        byte[] tmpByte = new byte[(files.length() + 11)];
        int index = 0;
        String sendStr = Integer.toString(posX).toUpperCase(Locale.US);
        byte[] tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, 0, tmpArr.length);
        index = 0 + tmpArr.length;
        int index2 = index + 1;
        tmpByte[index] = (byte) 0;
        sendStr = Integer.toString(posY).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index2, tmpArr.length);
        index2 += tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = modeString.toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        tmpArr = files.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        byte[] tmp = new byte[index];
        System.arraycopy(tmpByte, 0, tmp, 0, index);
        this.isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();

        int loopNum = 0;
        TaskManager.TaskStartRet r;
        do {
            // The reply is checked the same way as in lcd_startSlideShow, with the same 21 and 3
            // early exits.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 14, tmp)), 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    this.isCommandRunning = false;
                    respData.statusCode=21;
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                    this.isCommandRunning = false;
                    respData.statusCode=3;
                    return 3;
                } else {
                    rt = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && (rt != 0 || cmd != -125));
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        this.isCommandRunning = false;
        respData.statusCode=returnCode;
        return returnCode;
    }

    /**
     * Turns the background image on or off with sub-command 41. files is validated even when
     * enable is false, so a null, empty or over-long name returns 27392 in both cases.
     */
    public int lcd_setBackgroundImage(String files, boolean enable) {
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (files == null || files.length() < 1 || files.length() > 127) {
            return 27392;
        }
        int cmd = 0;
        int rt = 9;
        // The three extra bytes hold the '1' or '0' flag, the zero after it and the name's
        // terminator; when disabled only the first two are used.
        byte[] tmpByte = new byte[(files.length() + 3)];
        tmpByte[1] = (byte) 0;
        int index = 0;
        // '1' enables the background image with the given file, '0' disables it
        if (enable) {
            tmpByte[0] = (byte) 49;
            index = 2;
            byte[] tmpArr = files.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(tmpArr, 0, tmpByte, 2, tmpArr.length);
            index = 2 + tmpArr.length;
            // index ends past the terminator: "bg.png" gives 2 + 6 + 1 = 9 bytes, namely '1',
            // zero, the name, zero.
            tmpByte[index++] = (byte) 0;
        } else {
            tmpByte[0] = (byte) 48;
            // The disabled payload is only '0' followed by the zero already stored at index 1; the
            // file name is not sent.
            index = 2;
        }
        byte[] tmp = new byte[index];
        System.arraycopy(tmpByte, 0, tmp, 0, index);
        this.isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();

        int loopNum = 0;
        TaskManager.TaskStartRet r;
        do {
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 41, tmp)), 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    this.isCommandRunning = false;
                    respData.statusCode=21;
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                    this.isCommandRunning = false;
                    respData.statusCode=3;
                    return 3;
                } else {
                    rt = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && (rt != 0 || cmd != -125));
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        this.isCommandRunning = false;
        respData.statusCode=returnCode;
        return returnCode;
    }

    /**
     * Draws displayText with sub-command 3 and records the outcome in the caller's respData. A
     * null respData returns 27392 before any other check.
     */
    public int lcd_displayText(int posX, int posY, int displayWidth,
                               int displayHeight, int fontDesignation, int fontID, int screenPosition,
                               String displayText, ResDataStruct respData) {
        if (respData==null)
            return 27392;
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode=29696;
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            respData.statusCode=20;
            return 20;
        }
        if (!device_isConnected()) {
            respData.statusCode=1;
            return 1;
        }
        // Text must be 1 to 1900 characters, posX 0 to 271, posY 0 to 479, fontID 0 to 18 and
        // screenPosition 0 to 7, and fontDesignation must not be negative. displayWidth and
        // displayHeight are not checked.
        if (displayText == null || displayText.length() < 1 || displayText.length() > 1900 || posX < 0 || posX > 271 || posY < 0 || posY > 479 || fontDesignation < 0 || fontID < 0 || fontID > 18 || screenPosition < 0 || screenPosition > 7) {
            respData.statusCode=27392;
            return 27392;
        }
        int cmd = 0;
        int rt = 9;
        // Example: posX 0, posY 0, width 272, height 480, fontDesignation 0, fontID 1,
        // screenPosition 0 and text "Hi" fill 2 + 2 + 4 + 4 + 2 + 2 + 2 + 3 = 21 of the 30 bytes
        // allocated.
        byte[] tmpByte = new byte[(displayText.length() + 28)];
        int index = 0;
        String sendStr = Integer.toString(posX).toUpperCase(Locale.US);
        byte[] tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, 0, tmpArr.length);
        index = 0 + tmpArr.length;
        int index2 = index + 1;
        tmpByte[index] = (byte) 0;
        sendStr = Integer.toString(posY).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index2, tmpArr.length);
        index2 += tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(displayWidth).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(displayHeight).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(fontDesignation).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(fontID).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(screenPosition).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        // The text comes last, after the seven numeric fields in the order posX, posY, width,
        // height, fontDesignation, fontID, screenPosition.
        tmpArr = displayText.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        // tmp is cut to 21 bytes in the example above, so the unused tail of the buffer is never
        // sent.
        byte[] tmp = new byte[index];
        System.arraycopy(tmpByte, 0, tmp, 0, index);
        this.isCommandRunning = true;
        waitForNotification();

        int loopNum = 0;
        TaskManager.TaskStartRet r;
        do {
            // Each attempt reuses the caller's respData, so the reply fields it ends up holding
            // come from the exchange with this reader.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 3, tmp)), 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    this.isCommandRunning = false;
                    respData.statusCode=21;
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                    this.isCommandRunning = false;
                    respData.statusCode=3;
                    return 3;
                } else {
                    rt = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && (rt != 0 || cmd != -125));
        // Outcomes other than the early 21 and 3 come from returnACK on the final attempt.
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        this.isCommandRunning = false;
        respData.statusCode=returnCode;
        return returnCode;
    }

    /**
     * Draws a text paragraph with sub-command 40. The fields are laid out as in lcd_displayText,
     * with displayProperties (0 to 5) in place of screenPosition. The reply goes to a local
     * ResDataStruct, so only the int code reaches the caller.
     */
    public int lcd_displayParagraph(int posX, int posY, int displayWidth,
                                    int displayHeight, int fontDesignation, int fontID,
                                    int displayProperties, String displayText) {
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if (displayText == null || displayText.length() < 1 || displayText.length() > 1900 || posX < 0 || posX > 271 || posY < 0 || posY > 479 || fontDesignation < 0 || fontID < 0 || fontID > 18 || displayProperties < 0 || displayProperties > 5) {
            return 27392;
        }
        int cmd = 0;
        int rt = 9;
        // The same 28-byte allowance as lcd_displayText applies, since the paragraph has the same
        // eight fields and terminators.
        byte[] tmpByte = new byte[(displayText.length() + 28)];
        int index = 0;
        String sendStr = Integer.toString(posX).toUpperCase(Locale.US);
        byte[] tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, 0, tmpArr.length);
        index = 0 + tmpArr.length;
        int index2 = index + 1;
        tmpByte[index] = (byte) 0;
        sendStr = Integer.toString(posY).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index2, tmpArr.length);
        index2 += tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(displayWidth).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(displayHeight).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(fontDesignation).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(fontID).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        sendStr = Integer.toString(displayProperties).toUpperCase(Locale.US);
        tmpArr = sendStr.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        tmpArr = displayText.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tmpArr, 0, tmpByte, index, tmpArr.length);
        index2 = index + tmpArr.length;
        index = index2 + 1;
        tmpByte[index2] = (byte) 0;
        byte[] tmp = new byte[index];
        System.arraycopy(tmpByte, 0, tmp, 0, index);
        ResDataStruct respData = new ResDataStruct();
        this.isCommandRunning = true;
        waitForNotification();

        int loopNum = 0;
        TaskManager.TaskStartRet r;
        do {
            // The packed fields go out with command byte -125 and sub-command 40; replies are
            // judged by the same byte 10 and byte 11 test as the other commands.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 40, tmp)), 0, respData);
            loopNum++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    this.isCommandRunning = false;
                    respData.statusCode=21;
                    return 21;
                } else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0) {
                    this.isCommandRunning = false;
                    respData.statusCode=3;
                    return 3;
                } else {
                    rt = 9;
                    int len = respData.resData.length;
                    if (len > 11) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
            }
        } while ((loopNum < maxLoopNum) && (rt != 0 || cmd != -125));
        // The 21 and 3 exits inside the loop never reach this point; every other outcome comes
        // from returnACK.
        int returnCode = returnACK(r, respData);
        convertIDG(respData, 0);
        this.isCommandRunning = false;
        respData.statusCode=returnCode;
        return returnCode;
    }
}
