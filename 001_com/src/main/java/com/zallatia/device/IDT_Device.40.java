package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reader device front end. Each LCD command below builds a NUL-separated payload, frames it with
 * Common.grsiP2Command, and resends it through sendCommand until the reader reports completion or
 * maxLoopNum attempts are used.
 */
public class IDT_Device
{
    private final CommManagerAudio audioCommManager;
    private final TaskManager taskManager;

    private IDTechBluetooth bluetooth = null;

    private OnReceiverListenerLCD lcdListener;

    /**
     * Upper bound on send attempts in the LCD resend loops. Being static, it applies to every
     * instance.
     */
    public static int maxLoopNum = 1;

    /**
     * These flags are static and therefore shared across instances. Every LCD command here
     * requires readyForNextCommand and readyForCardSwipe to be true, and sets isCommandRunning
     * while it talks to the reader.
     */
    public static boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Static, so all instances share one device type. The LCD calls below answer 20 unless this is
     * VP8800 or VP8800_BT.
     */
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Sends the display-image command 0x83/0x0E. Returns the mapped reader code, or 1, 3, 20, 21,
     * 27392 or 29696 from the checks and early exits below.
     */
    public int lcd_setDisplayImage(String imageName, int posX, int posY, int fontsize, boolean bold, boolean inverse)
    {
        int retVal = 0x0000;
        // Both static flags must be true. Otherwise 29696 is returned and nothing is sent.
        if(readyForNextCommand == true && readyForCardSwipe == true)
        {
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
            {
                // Connection is checked before the arguments, so a disconnected reader returns 1
                // even when the arguments are bad.
                if (!device_isConnected())
                {
                    retVal = 1;
                }
                else if ((null == imageName) || (imageName.length() <= 0) || (imageName.length() > 127)
                        || (posX < 0) || (posX > 271) || (posY < 0) || (posY > 479))
                {
                    // 27392 marks rejected arguments. The name must be 1 to 127 characters, posX 0
                    // to 271 and posY 0 to 479.
                    retVal = 27392;
                }
                else
                {
                    byte[] cmdData = null;
                    byte[] ucsCmdBuffered = null;
                    byte[] arrPosX, arrPosY, arrFontSize, arrName;
                    String sPosx,sPosY,sFontSize;
                    int iLength;
                    // font attribute: twice the size, +1 for inverse, +8 for bold
                    int iFontSize = 0;
                    if (fontsize != 0)
                    {
                        iFontSize = 2 * fontsize;
                    }
                    if (inverse){
                        iFontSize = iFontSize + 1;
                    }
                    if (bold)
                    {
                        iFontSize = iFontSize + 8;
                    }

                    // Unlike the decimal position fields, the font attribute is written as
                    // hexadecimal text. For example, fontsize 3 with inverse and bold gives 6 + 1
                    // + 8 = 15, sent as "F", and 25 would be sent as "19". fontsize 0 leaves only
                    // the flag bits.
                    sFontSize = Integer.toHexString(iFontSize);

                    cmdData = new byte[11 + imageName.length()];
                    iLength = 0;
                    sPosx = Integer.toString(posX);
                    sPosx = sPosx.toUpperCase(Locale.US);
                    arrPosX = sPosx.getBytes(StandardCharsets.US_ASCII);
                    // Payload layout: posX, posY and the font attribute as ASCII text, then the
                    // image name, each followed by a 0 byte. For example, 100, 200, attribute 15
                    // and "logo" give "100\0200\0F\0logo\0", which is 15 bytes.
                    System.arraycopy(arrPosX, 0, cmdData, iLength, arrPosX.length);
                    iLength += arrPosX.length;
                    cmdData[iLength] = 0;
                    iLength++;
                    sPosY = Integer.toString(posY);
                    sPosY = sPosY.toUpperCase(Locale.US);
                    arrPosY = sPosY.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPosY, 0, cmdData, iLength, arrPosY.length);
                    iLength += arrPosY.length;
                    cmdData[iLength] = 0;
                    iLength++;
                    sFontSize = sFontSize.toUpperCase(Locale.US);
                    arrFontSize = sFontSize.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrFontSize, 0, cmdData, iLength, arrFontSize.length);
                    iLength += arrFontSize.length;
                    cmdData[iLength] = 0;
                    iLength++;
                    // Non-ASCII characters become '?', so the name never takes more bytes than its
                    // length.
                    arrName = imageName.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrName, 0, cmdData, iLength, arrName.length);
                    iLength += arrName.length;
                    cmdData[iLength] = 0;
                    iLength++;

                    // keep only the bytes written
                    ucsCmdBuffered = new byte[iLength];
                    System.arraycopy(cmdData, 0, ucsCmdBuffered, 0, iLength);
                    // The resend loop below treats tag 0x83, the same value as the command byte
                    // here, as the success tag.
                    byte[] cmdBuffere = Common.grsiP2Command((byte)0x83, (byte)0x0E, ucsCmdBuffered);

                    // set command is running
                    isCommandRunning = true;
                    // From here isCommandRunning stays true until one of the exits below clears
                    // it.
                    waitForIdle();

                    // Local to this call, so the caller gets only the returned code and never the
                    // response data.
                    ResDataStruct resDataStruct = new ResDataStruct();
                    TaskManager.TaskStartRet ret = null;
                    byte responseTag = 0;
                    byte checkCompleteCheck = 0x09;
                    // Because this is a do-while, the command is always sent at least once, even
                    // when maxLoopNum is 0 or negative. With the default of 1 it is sent exactly
                    // once, and exits come only from the return statements, the break, or the loop
                    // condition.
                    int loopIndex = 0;

                    // resend until the reader answers with tag 0x83 and status 0x00
                    do {
                        ret = sendCommand(Common.getHexStringFromBytes(cmdBuffere), 0, resDataStruct);
                        loopIndex++;

                        // If the send itself fails, no response is inspected, and the status
                        // values from earlier attempts decide whether to retry. Initially those
                        // values force a retry.
                        if(ret == TaskManager.TaskStartRet.SUCCESS)
                        {

                            // A successful send with no response returns 21 straight away, without
                            // mapping or parsing. isCommandRunning must be cleared on this path
                            // too, because it is static and shared by every instance.
                            if(resDataStruct.resData == null)
                            {
                                isCommandRunning = false;
                                retVal = 21;
                                resDataStruct.statusCode = retVal;
                                return retVal;
                            }

                            // A lone 0x00 byte is treated as no usable response and returns 3.
                            if((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0x00))
                            {
                                // no data returned or invalid data format
                                isCommandRunning = false;
                                retVal = 3;
                                resDataStruct.statusCode = retVal;
                                return retVal;
                            }

                            // Reset on every attempt so that a response shorter than 12 bytes
                            // counts as incomplete and is resent if attempts remain. responseTag
                            // is not reset, but a stale tag alone cannot end the loop because this
                            // status is reset.
                            checkCompleteCheck = 0x09;
                            if(resDataStruct.resData.length > 11)
                            {
                                // The tag is at offset 10 and the status at offset 11, which is
                                // why at least 12 bytes are required before reading them.
                                checkCompleteCheck = resDataStruct.resData[11];
                                responseTag = resDataStruct.resData[10];

                                // Tag 0xEE with status 0xF0 stops resending at once, even though
                                // it is not the 0x83/0x00 success pair. The resulting code is left
                                // to mapResponseCode.
                                if((responseTag == ((byte)0xEE)) && (checkCompleteCheck == ((byte)0xF0)))
                                {
                                    break;
                                }

                                // Any non-zero status is folded to 0x09, so only status 0x00
                                // together with tag 0x83 can satisfy the exit test. The raw bytes
                                // stay in resDataStruct.resData for mapResponseCode.
                                if(checkCompleteCheck != ((byte)0x00))
                                {
                                    checkCompleteCheck = (byte)0x09;
                                }
                            }
                        }
                    } while ((loopIndex < maxLoopNum) && ((checkCompleteCheck != ((byte)0x00)) || (responseTag != ((byte)0x83))));


                    // Map reason and return value
                    retVal = mapResponseCode(ret, resDataStruct);

                    parseResponseData(resDataStruct, 0);
                    // command finished
                    isCommandRunning = false;
                    // Assigned after parsing, so the struct ends up reporting the same mapped code
                    // that is returned.
                    resDataStruct.statusCode = retVal;

                }
            }
            else
            {
                // 20 is returned for every device type other than VP8800 and VP8800_BT.
                retVal = 20;
            }
        }
        else
        {
            retVal = 29696;
        }
        return retVal;
    }

    /**
     * Sends command 0x83/0x29. The checks, return codes and resend rules are the same as in
     * lcd_setDisplayImage.
     */
    public int lcd_setBackgroundImage(String imageName, boolean isFullPath)
    {

        int retVal = 0x0000;
        if(readyForNextCommand == true && readyForCardSwipe == true)
        {
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
            {
                if (!device_isConnected())
                {
                    retVal = 1;
                }
                else if ((null == imageName) || (imageName.length() <= 0) || (imageName.length() > 127))
                {
                    // The name must be 1 to 127 characters even when isFullPath is false.
                    retVal = 27392;
                }
                else
                {
                    byte[] displayStatement = null;
                    byte[] convrtTest;
                    int nIndex = 0;

                    // Room for the mode byte, the separator, the name and its terminator. For
                    // example, "bg.png" needs 6 + 3 = 9 bytes.
                    displayStatement = new byte[imageName.length() + 3];
                    displayStatement[1] = 0x00;
                    // With isFullPath the payload is 0x31 0x00, then the name, then 0x00.
                    // Otherwise only 0x30 0x00 is sent, and imageName, though still validated
                    // above, is not used.
                    if (isFullPath)
                    {
                        displayStatement[0] = (byte)(0x31);
                        nIndex = 2;
                        convrtTest = imageName.getBytes(StandardCharsets.US_ASCII);
                        System.arraycopy(convrtTest, 0, displayStatement, nIndex, convrtTest.length);
                        nIndex += convrtTest.length;
                        displayStatement[nIndex] = 0;
                        nIndex++;
                    }
                    else
                    {
                        displayStatement[0] = (byte)(0x30);
                        nIndex = 2;
                    }
                    byte[] ucsCmdBuffered = null;
                    // keep only the bytes written
                    ucsCmdBuffered = new byte[nIndex];
                    System.arraycopy(displayStatement, 0, ucsCmdBuffered, 0, nIndex);
                    byte[] cmdBuffere = Common.grsiP2Command((byte)0x83, (byte)0x29, ucsCmdBuffered);
                    // set command is running
                    isCommandRunning = true;

                    waitForIdle();

                    // Local to this call, so only the returned code reaches the caller.
                    ResDataStruct resDataStruct = new ResDataStruct();
                    TaskManager.TaskStartRet ret = null;
                    byte responseTag = 0;
                    byte checkCompleteCheck = 0x09;
                    // Same resend and exit rules as in lcd_setDisplayImage.
                    int loopIndex = 0;

                    // resend until the reader answers with tag 0x83 and status 0x00
                    do {
                        ret = sendCommand(Common.getHexStringFromBytes(cmdBuffere), 0, resDataStruct);
                        loopIndex++;

                        if(ret == TaskManager.TaskStartRet.SUCCESS)
                        {

                            if(resDataStruct.resData == null)
                            {
                                isCommandRunning = false;
                                retVal = 21;
                                resDataStruct.statusCode = retVal;

                                return retVal;
                            }

                            if((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0x00))
                            {
                                // no data returned or invalid data format
                                isCommandRunning = false;
                                retVal = 3;
                                resDataStruct.statusCode = retVal;
                                return retVal;
                            }

                            checkCompleteCheck = 0x09;
                            if(resDataStruct.resData.length > 11)
                            {
                                checkCompleteCheck = resDataStruct.resData[11];
                                responseTag = resDataStruct.resData[10];

                                if((responseTag == ((byte)0xEE)) && (checkCompleteCheck == ((byte)0xF0)))
                                {
                                    break;
                                }

                                if(checkCompleteCheck != ((byte)0x00))
                                {
                                    checkCompleteCheck = (byte)0x09;
                                }

                            }
                        }
                    } while ((loopIndex < maxLoopNum) && ((checkCompleteCheck != ((byte)0x00)) || (responseTag != ((byte)0x83))));

                    // Map reason and return value
                    retVal = mapResponseCode(ret, resDataStruct);

                    parseResponseData(resDataStruct, 0);
                    // command finished
                    isCommandRunning = false;
                    resDataStruct.statusCode = retVal;
                }
            }
            else
            {
                retVal = 20;
            }
        }
        else
        {
            retVal = 29696;
        }
        return retVal;

    }

    public int lcd_displayText(int posX, int posY, int charLength, int Page, int mode, int fontsize, int invert, String text, ResDataStruct resDataStruct) {
        // Checked first, because every later exit reports its code through
        // resDataStruct.statusCode as well as through the return value.
        if(resDataStruct == null) {
            return 27392;
        }

        int retVal = 0x0000;
        if (readyForNextCommand == true && readyForCardSwipe == true)
        {
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
            {
                if (!device_isConnected())
                {
                    resDataStruct.statusCode = 1;
                    return 1;

                }
                else if ((null == text) || (text.length() <= 0) || (text.length() > 1900)
                        || (posX < 0) || (posX > 271) || (posY < 0) || (posY > 479) || (mode < 0) || (fontsize < 0) || (fontsize > 18) || (invert < 0) || (invert > 7))
                {
                    resDataStruct.statusCode = 27392;
                    return 27392;
                }
                else
                {
                    byte[] cmdP2 = null;
                    byte[] ucsCmdBuffered = null;
                    byte[] arrPosX, arrPosY, arrFontSize, arrName, arrCharLength, arrPage, arrMode, arrInvert;
                    String sPosx,sPosY,sFontSize,sCharLength,sPage, sInvert, sMode;
                    int iLength;
                    byte[] cmdBuffere = null;

                    cmdP2 = new byte[28 + text.length()];
                    iLength = 0;

                    // Fields go out in order posX, posY, charLength, Page, mode, fontsize, invert
                    // and text, each as decimal ASCII followed by a 0 byte. For example, 10, 20,
                    // 5, 0, 1, 2, 0 and "Hi" give "10\020\05\00\01\02\00\0Hi\0", which is 19
                    // bytes.
                    sPosx = Integer.toString(posX);
                    sPosx = sPosx.toUpperCase(Locale.US);
                    arrPosX = sPosx.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPosX, 0, cmdP2, iLength, arrPosX.length);
                    iLength += arrPosX.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sPosY = Integer.toString(posY);
                    sPosY = sPosY.toUpperCase(Locale.US);
                    arrPosY = sPosY.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPosY, 0, cmdP2, iLength, arrPosY.length);
                    iLength += arrPosY.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sCharLength = Integer.toString(charLength);
                    sCharLength = sCharLength.toUpperCase(Locale.US);
                    arrCharLength = sCharLength.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrCharLength, 0, cmdP2, iLength, arrCharLength.length);
                    iLength += arrCharLength.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sPage = Integer.toString(Page);
                    sPage = sPage.toUpperCase(Locale.US);
                    arrPage = sPage.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPage, 0, cmdP2, iLength, arrPage.length);
                    iLength += arrPage.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sMode = Integer.toString(mode);
                    sMode = sMode.toUpperCase(Locale.US);
                    arrMode = sMode.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrMode, 0, cmdP2, iLength, arrMode.length);
                    iLength += arrMode.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sFontSize = Integer.toString(fontsize);
                    sFontSize = sFontSize.toUpperCase(Locale.US);
                    arrFontSize = sFontSize.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrFontSize, 0, cmdP2, iLength, arrFontSize.length);
                    iLength += arrFontSize.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sInvert = Integer.toString(invert);
                    sInvert = sInvert.toUpperCase(Locale.US);
                    arrInvert = sInvert.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrInvert, 0, cmdP2, iLength, arrInvert.length);
                    iLength += arrInvert.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    // A non-ASCII character, including a surrogate pair, becomes a single '?', so
                    // the text adds at most text.length() + 1 bytes.
                    arrName = text.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrName, 0, cmdP2, iLength, arrName.length);
                    iLength += arrName.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    // keep only the bytes written
                    ucsCmdBuffered = new byte[iLength];
                    System.arraycopy(cmdP2, 0, ucsCmdBuffered, 0, iLength);
                    // Subcommand 0x03. lcd_displayParagraph builds the same layout under 0x28.
                    cmdBuffere = Common.grsiP2Command((byte)0x83, (byte)0x03, ucsCmdBuffered);

                    // set command is running
                    isCommandRunning = true;

                    waitForIdle();

                    TaskManager.TaskStartRet ret = null;
                    byte responseTag = 0;
                    byte checkCompleteCheck = 0x09;
                    int loopIndex = 0;

                    // resend until the reader answers with tag 0x83 and status 0x00
                    do {
                        // The caller's struct receives the response, and its statusCode is
                        // overwritten once the loop ends.
                        ret = sendCommand(Common.getHexStringFromBytes(cmdBuffere), 0, resDataStruct);
                        loopIndex++;

                        if(ret == TaskManager.TaskStartRet.SUCCESS)
                        {

                            if(resDataStruct.resData == null)
                            {
                                isCommandRunning = false;
                                retVal = 21;
                                resDataStruct.statusCode = retVal;
                                return retVal;
                            }

                            if((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0x00))
                            {
                                // no data returned or invalid data format
                                isCommandRunning = false;
                                retVal = 3;
                                resDataStruct.statusCode = retVal;
                                return retVal;
                            }

                            checkCompleteCheck = 0x09;
                            if(resDataStruct.resData.length > 11)
                            {
                                checkCompleteCheck = resDataStruct.resData[11];
                                responseTag = resDataStruct.resData[10];

                                if((responseTag == ((byte)0xEE)) && (checkCompleteCheck == ((byte)0xF0)))
                                {
                                    break;
                                }

                                if(checkCompleteCheck != ((byte)0x00))
                                {
                                    checkCompleteCheck = (byte)0x09;
                                }
                            }
                        }
                    } while ((loopIndex < maxLoopNum) && ((checkCompleteCheck != ((byte)0x00)) || (responseTag != ((byte)0x83))));


                    // Map reason and return value
                    retVal = mapResponseCode(ret, resDataStruct);

                    parseResponseData(resDataStruct, 0);
                    // command finished
                    isCommandRunning = false;
                    resDataStruct.statusCode = retVal;
                }
            }
            else
            {
                retVal = 20;
                // Non-sending outcomes are written to statusCode too, so the struct always agrees
                // with the returned value.
                resDataStruct.statusCode = retVal;
            }
        }
        else
        {
            retVal = 29696;
            resDataStruct.statusCode = retVal;
        }
        return retVal;
    }

    /**
     * Builds the same payload as lcd_displayText but under subcommand 0x28, with invert limited to
     * 0 to 5 and no caller-supplied result struct.
     */
    public int lcd_displayParagraph(int posX, int posY, int charLength, int Page, int mode, int fontsize, int invert,String text)
    {
        int retVal = 0x0000;
        if (readyForNextCommand == true && readyForCardSwipe == true)
        {
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
            {
                if (!device_isConnected())
                {
                    retVal = 1;

                }
                else if ((null == text) || (text.length() <= 0) || (text.length() > 1900)
                        || (posX < 0) || (posX > 271) || (posY < 0) || (posY > 479) || (mode < 0) || (fontsize < 0) || (fontsize > 18) || (invert < 0) || (invert > 5))
                {
                    retVal = 27392;

                }
                else
                {
                    byte[] cmdP2 = null;
                    byte[] ucsCmdBuffered = null;
                    byte[] arrPosX, arrPosY, arrFontSize, arrName, arrCharLength, arrPage, arrMode, arrInvert;
                    String sPosx,sPosY,sFontSize,sCharLength,sPage, sInvert, sMode;
                    int iLength;
                    byte[] cmdBuffere = null;

                    cmdP2 = new byte[28 + text.length()];
                    iLength = 0;

                    sPosx = Integer.toString(posX);
                    sPosx = sPosx.toUpperCase(Locale.US);
                    arrPosX = sPosx.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPosX, 0, cmdP2, iLength, arrPosX.length);
                    iLength += arrPosX.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sPosY = Integer.toString(posY);
                    sPosY = sPosY.toUpperCase(Locale.US);
                    arrPosY = sPosY.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPosY, 0, cmdP2, iLength, arrPosY.length);
                    iLength += arrPosY.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sCharLength = Integer.toString(charLength);
                    sCharLength = sCharLength.toUpperCase(Locale.US);
                    arrCharLength = sCharLength.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrCharLength, 0, cmdP2, iLength, arrCharLength.length);
                    iLength += arrCharLength.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sPage = Integer.toString(Page);
                    sPage = sPage.toUpperCase(Locale.US);
                    arrPage = sPage.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPage, 0, cmdP2, iLength, arrPage.length);
                    iLength += arrPage.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sMode = Integer.toString(mode);
                    sMode = sMode.toUpperCase(Locale.US);
                    arrMode = sMode.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrMode, 0, cmdP2, iLength, arrMode.length);
                    iLength += arrMode.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sFontSize = Integer.toString(fontsize);
                    sFontSize = sFontSize.toUpperCase(Locale.US);
                    arrFontSize = sFontSize.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrFontSize, 0, cmdP2, iLength, arrFontSize.length);
                    iLength += arrFontSize.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sInvert = Integer.toString(invert);
                    sInvert = sInvert.toUpperCase(Locale.US);
                    arrInvert = sInvert.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrInvert, 0, cmdP2, iLength, arrInvert.length);
                    iLength += arrInvert.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    arrName = text.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrName, 0, cmdP2, iLength, arrName.length);
                    iLength += arrName.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    // keep only the bytes written
                    ucsCmdBuffered = new byte[iLength];
                    System.arraycopy(cmdP2, 0, ucsCmdBuffered, 0, iLength);
                    cmdBuffere = Common.grsiP2Command((byte)0x83, (byte)0x28, ucsCmdBuffered);
                    // Created per call, so the response and its statusCode never reach the caller.
                    ResDataStruct resDataStruct = new ResDataStruct();
                    // set command is running
                    isCommandRunning = true;
                    waitForIdle();

                    TaskManager.TaskStartRet ret = null;
                    byte responseTag = 0;
                    byte checkCompleteCheck = 0x09;
                    int loopIndex = 0;

                    // resend until the reader answers with tag 0x83 and status 0x00
                    do {
                        ret = sendCommand(Common.getHexStringFromBytes(cmdBuffere), 0, resDataStruct);
                        loopIndex++;

                        if(ret == TaskManager.TaskStartRet.SUCCESS)
                        {

                            if(resDataStruct.resData == null)
                            {
                                isCommandRunning = false;
                                retVal = 21;
                                resDataStruct.statusCode = retVal;

                                return retVal;
                            }

                            if((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0x00))
                            {
                                // no data returned or invalid data format
                                isCommandRunning = false;
                                retVal = 3;
                                resDataStruct.statusCode = retVal;

                                return retVal;
                            }

                            checkCompleteCheck = 0x09;
                            if(resDataStruct.resData.length > 11)
                            {
                                checkCompleteCheck = resDataStruct.resData[11];
                                responseTag = resDataStruct.resData[10];

                                if((responseTag == ((byte)0xEE)) && (checkCompleteCheck == ((byte)0xF0)))
                                {
                                    break;
                                }

                                if(checkCompleteCheck != ((byte)0x00))
                                {
                                    checkCompleteCheck = (byte)0x09;
                                }
                            }
                        }
                    } while ((loopIndex < maxLoopNum) && ((checkCompleteCheck != ((byte)0x00)) || (responseTag != ((byte)0x83))));


                    // Map reason and return value
                    retVal = mapResponseCode(ret, resDataStruct);

                    parseResponseData(resDataStruct, 0);
                    // command finished
                    isCommandRunning = false;
                    resDataStruct.statusCode = retVal;
                }
            }
            else
            {
                retVal = 20;
            }
        }
        else
        {
            retVal = 29696;
        }
        return retVal;
    }

    public int lcd_displayButton(int posX, int posY, int width, int buttonID, int mode, int fontsize
            ,int alignment, String text,int bg_R,int bg_G, int bg_B
            ,int fg_R, int fg_G, int fg_B, ResDataStruct resDataStruct) {
        // Checked first, because every later exit also writes its code into
        // resDataStruct.statusCode.
        if(resDataStruct == null) {
            return 27392;
        }

        int retVal  = 0x0000;
        if (readyForNextCommand == true && readyForCardSwipe == true)
        {
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
            {
                if (!device_isConnected())
                {
                    resDataStruct.statusCode = 1;
                    return 1;
                }
                else if ((null == text) || (text.length() > 31) || (posX < 0) || (posX > 271) || (posY < 0) || (posY > 479) || (mode < 0) || (fontsize < 0) || (fontsize > 18) || (width < 0) || (buttonID < 0) || (alignment < 0)
                        || (bg_R < 0) || (bg_R > 255) || (bg_G < 0) || (bg_G > 255) || (bg_B < 0) || (bg_B > 255) || (fg_R < 0) || (fg_R > 255) || (fg_G < 0) || (fg_G > 255) || (fg_B < 0) || (fg_B > 255))
                {
                    resDataStruct.statusCode = 27392;
                    return 27392;
                }
                else
                {

                    byte[] cmdP2 = null;
                    byte[] ucsCmdBuffered = null;
                    byte[] arrPosX, arrPosY, arrFontSize, arrWidth, arrButtonID, arrAlignment, arrMode, arrText;
                    String sPosx,sPosY,sFontSize, sWidth, sButtonID, sAlignment, sMode;
                    int iLength;
                    byte[] cmdBuffere = null;

                    // Seven non-negative decimal fields take at most 10 digits plus a terminator
                    // each (77 bytes). Adding the text terminator and the eight colour bytes gives
                    // 86, which fits within the 100 spare bytes.
                    cmdP2 = new byte[100+text.length()];
                    iLength = 0;

                    // Layout: posX, posY, width, buttonID, mode, fontsize and alignment as
                    // NUL-terminated decimal ASCII, then the NUL-terminated text, then background
                    // RGB and 0, then foreground RGB and 0. For example, 10, 20, 80, 1, 0, 2, 1,
                    // "OK", red on white gives 20 text bytes plus FF 00 00 00 FF FF FF 00, which
                    // is 28 bytes.
                    sPosx = Integer.toString(posX);
                    sPosx = sPosx.toUpperCase(Locale.US);
                    arrPosX = sPosx.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPosX, 0, cmdP2, iLength, arrPosX.length);
                    iLength += arrPosX.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sPosY = Integer.toString(posY);
                    sPosY = sPosY.toUpperCase(Locale.US);
                    arrPosY = sPosY.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrPosY, 0, cmdP2, iLength, arrPosY.length);
                    iLength += arrPosY.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sWidth = Integer.toString(width);
                    sWidth = sWidth.toUpperCase(Locale.US);
                    arrWidth = sWidth.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrWidth, 0, cmdP2, iLength, arrWidth.length);
                    iLength += arrWidth.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sButtonID = Integer.toString(buttonID);
                    sButtonID = sButtonID.toUpperCase(Locale.US);
                    arrButtonID = sButtonID.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrButtonID, 0, cmdP2, iLength, arrButtonID.length);
                    iLength += arrButtonID.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sMode = Integer.toString(mode);
                    sMode = sMode.toUpperCase(Locale.US);
                    arrMode = sMode.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrMode, 0, cmdP2, iLength, arrMode.length);
                    iLength += arrMode.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sFontSize = Integer.toString(fontsize);
                    sFontSize = sFontSize.toUpperCase(Locale.US);
                    arrFontSize = sFontSize.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrFontSize, 0, cmdP2, iLength, arrFontSize.length);
                    iLength += arrFontSize.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    sAlignment = Integer.toString(alignment);
                    sAlignment = sAlignment.toUpperCase(Locale.US);
                    arrAlignment = sAlignment.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(arrAlignment, 0, cmdP2, iLength, arrAlignment.length);
                    iLength += arrAlignment.length;
                    cmdP2[iLength] = 0;
                    iLength++;

                    // Empty text writes nothing here, only the terminator below.
                    if(text.length() > 0)
                    {
                        arrText = text.getBytes(StandardCharsets.US_ASCII);
                        System.arraycopy(arrText, 0, cmdP2, iLength, arrText.length);
                        iLength += arrText.length;
                    }

                    cmdP2[iLength] = 0;
                    iLength++;

                    // Colour values go out as raw bytes, not ASCII text. The range check above
                    // keeps the cast lossless, and 255 is sent as 0xFF.
                    cmdP2[iLength] = (byte)bg_R;
                    iLength++;

                    cmdP2[iLength] = (byte)bg_G;
                    iLength++;

                    cmdP2[iLength] = (byte)bg_B;
                    iLength++;

                    // A 0 byte ends the background triple, and another ends the foreground triple
                    // after it.
                    cmdP2[iLength] = 0;
                    iLength++;

                    cmdP2[iLength] = (byte)fg_R;
                    iLength++;

                    cmdP2[iLength] = (byte)fg_G;
                    iLength++;

                    cmdP2[iLength] = (byte)fg_B;
                    iLength++;

                    cmdP2[iLength] = 0;
                    iLength++;

                    // keep only the bytes written
                    ucsCmdBuffered = new byte[iLength];
                    System.arraycopy(cmdP2, 0, ucsCmdBuffered, 0, iLength);
                    // Subcommand 0x05 under the same 0x83 command byte.
                    cmdBuffere = Common.grsiP2Command((byte)0x83, (byte)0x05, ucsCmdBuffered);


                    // set command is running
                    isCommandRunning = true;
                    waitForIdle();

                    TaskManager.TaskStartRet ret = null;
                    byte responseTag = 0;
                    byte checkCompleteCheck = 0x09;
                    int loopIndex = 0;

                    // resend until the reader answers with tag 0x83 and status 0x00
                    do {
                        // The caller's struct receives the response, and its statusCode is
                        // overwritten once the loop ends.
                        ret = sendCommand(Common.getHexStringFromBytes(cmdBuffere), 0, resDataStruct);
                        loopIndex++;

                        if(ret == TaskManager.TaskStartRet.SUCCESS)
                        {

                            if(resDataStruct.resData == null)
                            {
                                isCommandRunning = false;
                                retVal = 21;
                                resDataStruct.statusCode = retVal;
                                return retVal;
                            }

                            if((resDataStruct.resData.length == 1) && (resDataStruct.resData[0] == 0x00))
                            {
                                // no data returned or invalid data format
                                isCommandRunning = false;
                                retVal = 3;
                                resDataStruct.statusCode = retVal;
                                return retVal;
                            }

                            checkCompleteCheck = 0x09;
                            if(resDataStruct.resData.length > 11)
                            {
                                checkCompleteCheck = resDataStruct.resData[11];
                                responseTag = resDataStruct.resData[10];

                                if((responseTag == ((byte)0xEE)) && (checkCompleteCheck == ((byte)0xF0)))
                                {
                                    break;
                                }

                                if(checkCompleteCheck != ((byte)0x00))
                                {
                                    checkCompleteCheck = (byte)0x09;
                                }
                            }
                        }
                    } while ((loopIndex < maxLoopNum) && ((checkCompleteCheck != ((byte)0x00)) || (responseTag != ((byte)0x83))));


                    // Map reason and return value
                    retVal = mapResponseCode(ret, resDataStruct);

                    parseResponseData(resDataStruct, 0);
                    // command finished
                    isCommandRunning = false;
                    resDataStruct.statusCode = retVal;
                }
            }
            else
            {
                retVal = 20;
                // Written to statusCode as well, so the struct always agrees with the returned
                // value.
                resDataStruct.statusCode = retVal;
            }
        }
        else
        {
            retVal = 29696;
            resDataStruct.statusCode = retVal;
        }
        return retVal;
    }

}
