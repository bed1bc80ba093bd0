/*
 * Builds and sends LCD commands for a VP8800 reader: drawing a button, creating a list, adding
 * list items, reading the selected item, clearing the event queue, waiting for an input event and
 * creating an input field. Each public method runs the same gate: respData where taken, the
 * readiness flags, the device type and the connection, and for most of them argument ranges. It
 * then packs a payload, frames it with Common.grsiP2Command using -125 and a per-method second
 * byte, sends the hex string through sendCommand_helper and turns the outcome into a code with
 * returnACK, then applies convertIDG. The static isCommandRunning flag is raised before sending
 * and lowered on each exit after that point, and maxLoopNum bounds how many sends one call makes.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

/*
 * LCD command methods of the IDT_Device class. Each builds a command payload, sends it, and maps
 * the reply to a status code. Members used here that are declared in other parts of the class:
 *   public boolean device_isConnected()
 *   private void convertIDG(ResDataStruct respData, int offset)
 *   private TaskManager.TaskStartRet sendCommand_helper(String cmd, int timeout, ResDataStruct respData)
 *   private void waitForNotification()
 *   private int returnACK(TaskManager.TaskStartRet ret, ResDataStruct respData)
 */
public class IDT_Device {
    /**
     * Total send attempts per command call. Each loop below increments retryCount after a send and
     * stops once it reaches this value, so with 1 each call sends exactly once whatever the reply.
     * It is public static, so a change affects every command on every instance.
     */
    public static int maxLoopNum = 1;
    /**
     * Must be true for any command here to run; otherwise the method returns 29696 before sending.
     * None of these methods modifies it.
     */
    private boolean readyForNextCommand = true;
    /**
     * Shared across instances. It is set true just before waitForNotification and the first send,
     * and reset to false on each return that follows, including the early returns inside the send
     * loops.
     */
    public static boolean isCommandRunning = false;
    /**
     * Static gate checked together with readyForNextCommand; false blocks every command here with
     * 29696.
     */
    public static boolean readyForCardSwipe = true;
    /**
     * Starts as DEVICE_UNIMAG, and every method here returns 20 unless it holds DEVICE_VP8800, so
     * with the initial value no LCD command is sent.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Sends the button command (second byte 5). A null respData returns 27392 with nothing else
     * touched; otherwise the code is also written to respData.statusCode. Checks run in order:
     * readiness, device type, connection, label, then ranges, so a bad argument is reported only
     * once the device checks pass.
     */
    public int lcd_displayButton(int posX, int posY, int buttonWidth, int buttonHeight,
            int fontDesignation, int fontID, int displayPosition, String buttonLabel,
            int buttonTextColorR, int buttonTextColorG, int buttonTextColorB,
            int buttonBackgroundColorR, int buttonBackgroundColorG, int buttonBackgroundColorB,
            ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return respData.statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            respData.statusCode = 20;
            return respData.statusCode;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return respData.statusCode;
        }
        // A null label or one over 31 chars is rejected here. An empty label passes and is sent as
        // just its zero terminator.
        if (buttonLabel == null || buttonLabel.length() > 31) {
            respData.statusCode = 27392;
            return respData.statusCode;
        }

        // The block runs only when every value is in range: posX 0..271, posY 0..479, fontID
        // 0..18, each colour channel 0..255, and the other ints non-negative with no upper bound.
        // Any failure falls through to the 27392 at the end.
        if (!(posX < 0 || posX > 271 || posY < 0 || posY > 479 ||
            fontDesignation < 0 || fontID < 0 || fontID > 18 ||
            buttonWidth < 0 || buttonHeight < 0 || displayPosition < 0 ||
            buttonTextColorR < 0 || buttonTextColorR > 255 ||
            buttonTextColorG < 0 || buttonTextColorG > 255 ||
            buttonTextColorB < 0 || buttonTextColorB > 255 ||
            buttonBackgroundColorR < 0 || buttonBackgroundColorR > 255 ||
            buttonBackgroundColorG < 0 || buttonBackgroundColorG > 255 ||
            buttonBackgroundColorB < 0 || buttonBackgroundColorB > 255))
        {
            int nRet = 0x9;
            int respCmd = 0;

            int count = 0;
            // In the worst case seven 10-digit fields take 77 bytes with terminators, the label
            // L+1 and the colours 8, so L+86 bytes always fit in the L+100 allocated.
            byte[] tmpData = new byte[buttonLabel.length() + 100];

            // Each numeric field is sent as a zero-terminated decimal string
            char[] tmp = null;
            // Example: posX 10, posY 20, width 100, height 40, fontDesignation 1, fontID 2,
            // displayPosition 0 and label OK take 3+3+4+3+2+2+2+3 = 22 bytes, and the two colour
            // groups of 4 bring count to 30.
            String temp = Integer.toString(posX).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(posY).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(buttonWidth).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(buttonHeight).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(fontDesignation).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(fontID).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(displayPosition).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            if (buttonLabel.length() > 0) {
                // Each char is cast to a byte, keeping only its low 8 bits.
                tmp = buttonLabel.toCharArray();
                for (int i = 0; i < tmp.length; i++)
                    tmpData[count + i] = (byte) tmp[i];
                count += tmp.length;
            }
            tmpData[count++] = 0;

            // Colours go out as raw bytes, not decimal text. Values 128..255 become negative Java
            // bytes with the same bit pattern, e.g. 200 is stored as -56 (0xC8). Each RGB triple
            // is closed by a zero byte.
            tmpData[count++] = (byte) buttonTextColorR;
            tmpData[count++] = (byte) buttonTextColorG;
            tmpData[count++] = (byte) buttonTextColorB;
            tmpData[count++] = 0;

            tmpData[count++] = (byte) buttonBackgroundColorR;
            tmpData[count++] = (byte) buttonBackgroundColorG;
            tmpData[count++] = (byte) buttonBackgroundColorB;
            tmpData[count++] = 0;

            // Trims the buffer to the bytes actually written, so the payload length is exactly
            // count.
            byte[] data = new byte[count];
            System.arraycopy(tmpData, 0, data, 0, count);

            isCommandRunning = true;
            waitForNotification();

            // The loop ends when retryCount reaches maxLoopNum, or when the reply has byte 11
            // equal to 0 and byte 10 equal to -125, the same value passed as the first byte to
            // grsiP2Command. With maxLoopNum 1, retryCount is 1 after the first pass and the loop
            // exits whatever the reply.
            int retryCount = 0;
            TaskManager.TaskStartRet r = null;
            // nRet and respCmd carry over between passes. A send that does not return SUCCESS
            // leaves nRet at its last value (9 at first), so another send follows if attempts
            // remain.
            do {
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 5,
                        data)), 0, respData);
                retryCount++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    // A SUCCESS with no reply data ends the call at once with 21, skipping any
                    // remaining attempts and returnACK.
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return respData.statusCode;
                    }
                    // A one-byte reply of 0 ends the call with 3, also without retrying.
                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return respData.statusCode;
                    }
                    // nRet is reset to 9 on each pass, so a reply of 11 bytes or fewer counts as
                    // failed. Only byte 11 equal to 0 counts as success, and any other value there
                    // collapses to 9.
                    nRet = 9;
                    int nLen = respData.resData.length;
                    if (nLen > 11) {
                        // Bytes are signed, so respCmd == -125 matches 0x83, and byte-11 values
                        // above 127 read negative but still become 9.
                        nRet = respData.resData[11];
                        respCmd = respData.resData[10];
                        if (nRet != 0)
                            nRet = 9;
                    }
                }
            } while (retryCount < maxLoopNum && (nRet != 0 || respCmd != -125));

            // The code comes from returnACK on the last attempt's result and is computed before
            // convertIDG is applied to respData at offset 0.
            int status = returnACK(r, respData);
            convertIDG(respData, 0);
            isCommandRunning = false;
            respData.statusCode = status;
            return status;
        }

        // Reached when any range check in the condition above fails.
        respData.statusCode = 27392;
        return respData.statusCode;
    }

    /**
     * Sends the list-creation command (second byte 16) with the same gate, send loop and result
     * handling as lcd_displayButton, adding one byte that packs the five boolean options.
     */
    public int lcd_createList(int posX, int posY, int numOfColumns,
            int numOfRows, int fontDesignation, int fontID,
            boolean verticalScrollArrowsVisible, boolean borderedListItems,
            boolean borderdScrollArrows, boolean touchSensitive, boolean automaticScrolling, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return respData.statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            respData.statusCode = 20;
            return respData.statusCode;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return respData.statusCode;
        }

        // Only posX, posY and fontID have upper bounds here. The column, row and fontDesignation
        // values only need to be non-negative.
        if (posX < 0 || posX > 271 || posY < 0 || posY > 479
                || fontDesignation < 0 || fontID < 0 || fontID > 18
                || numOfColumns < 0 || numOfRows < 0) {
            respData.statusCode = 27392;
            return respData.statusCode;
        } else {
            int nRet = 0x9;
            int respCmd = 0;

            int count = 0;
            byte[] tmpData = new byte[64];

            // Display option flags packed into one byte, vertical scroll arrows in bit 0
            int itemList = (automaticScrolling == true) ? 1 : 0;
            itemList <<= 1;
            itemList += (touchSensitive == true) ? 1 : 0;
            itemList <<= 1;
            itemList += (borderdScrollArrows == true) ? 1 : 0;
            itemList <<= 1;
            itemList += (borderedListItems == true) ? 1 : 0;
            itemList <<= 1;
            itemList += (verticalScrollArrowsVisible == true) ? 1 : 0;

            char[] tmp = null;
            // Example: posX 0, posY 100, 2 columns, 5 rows, fontDesignation 1 and fontID 3 take
            // 2+4+2+2+2+2 = 14 bytes; the four zero bytes and the flag byte bring count to 19.
            String temp = Integer.toString(posX).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(posY).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(numOfColumns).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(numOfRows).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(fontDesignation).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            temp = Integer.toString(fontID).toUpperCase(Locale.US);
            tmp = temp.toCharArray();
            for (int i = 0; i < tmp.length; i++)
                tmpData[count + i] = (byte) tmp[i];
            count += tmp.length;
            tmpData[count++] = 0;

            // Four fixed zero bytes come before the flag byte, so the flag is always the last
            // payload byte.
            tmpData[count++] = 0;
            tmpData[count++] = 0;
            tmpData[count++] = 0;
            tmpData[count++] = 0;

            tmpData[count++] = (byte) itemList;

            byte[] data = new byte[count];
            System.arraycopy(tmpData, 0, data, 0, count);

            isCommandRunning = true;
            waitForNotification();

            int retryCount = 0;
            TaskManager.TaskStartRet r = null;
            do {
                // Same send loop as lcd_displayButton; only the second byte, 16, differs.
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 16,
                        data)), 0, respData);
                retryCount++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return respData.statusCode;
                    }
                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return respData.statusCode;
                    }
                    nRet = 9;
                    int nLen = respData.resData.length;
                    if (nLen > 11) {
                        nRet = respData.resData[11];
                        respCmd = respData.resData[10];
                        if (nRet != 0)
                            nRet = 9;
                    }
                }
            } while (retryCount < maxLoopNum && (nRet != 0 || respCmd != -125));

            // As in lcd_displayButton, the code is taken from returnACK before convertIDG runs.
            int status = returnACK(r, respData);
            convertIDG(respData, 0);
            isCommandRunning = false;
            respData.statusCode = status;
            return status;
        }
    }

    /**
     * Adds one item to a list (second byte 17). There is no respData parameter: gate failures
     * return their codes directly, and the reply goes into a local ResDataStruct, so the caller
     * gets only the int code.
     */
    public int lcd_addItemToList(byte[] listGraphicsID, String itemName, String itemID,
            boolean selected) {
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        // listGraphicsID must be exactly 4 bytes, itemName 1..127 chars and itemID 1..31 chars;
        // anything else returns 27392.
        if (listGraphicsID == null || listGraphicsID.length != 4
                || itemName == null || itemName.length() < 1
                || itemName.length() > 127 || itemID == null
                || itemID.length() < 1 || itemID.length() > 31) {
            return 27392;
        }

        int nRet = 0x9;
        int respCmd = 0;

        int count = 0;
        // Used size is 4 + (name+1) + (ID+1) + 4 + 1 = name+ID+11, within the name+ID+20
        // allocated. Example: name Tea and ID 7 give 4+4+2+4+1 = 15 bytes.
        byte[] tmpData = new byte[itemName.length() + itemID.length() + 20];

        // The 4 bytes are copied unchanged at the front and, unlike the two strings, get no zero
        // terminator.
        System.arraycopy(listGraphicsID, 0, tmpData, count,
                listGraphicsID.length);
        count += listGraphicsID.length;

        char[] tmp = itemName.toCharArray();
        for (int i = 0; i < tmp.length; i++)
            tmpData[count + i] = (byte) tmp[i];
        count += tmp.length;
        tmpData[count++] = 0;

        tmp = itemID.toCharArray();
        for (int i = 0; i < tmp.length; i++)
            tmpData[count + i] = (byte) tmp[i];
        count += tmp.length;
        tmpData[count++] = 0;

        tmpData[count++] = 0;
        tmpData[count++] = 0;
        tmpData[count++] = 0;
        tmpData[count++] = 0;

        // The last payload byte is 1 for a selected item, else 0.
        tmpData[count++] = (byte) ((selected == true) ? 1 : 0);

        byte[] data = new byte[count];
        System.arraycopy(tmpData, 0, data, 0, count);

        // Created only after the payload is built, so argument failures above never allocate it.
        // Its statusCode is set, but the object is dropped on return.
        ResDataStruct respData = new ResDataStruct();
        isCommandRunning = true;
        waitForNotification();

        int retryCount = 0;
        TaskManager.TaskStartRet r = null;
        do {
            // Same send loop as lcd_displayButton, with second byte 17.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 17,
                    data)), 0, respData);
            retryCount++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return respData.statusCode;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return respData.statusCode;
                }
                nRet = 9;
                int nLen = respData.resData.length;
                if (nLen > 11) {
                    nRet = respData.resData[11];
                    respCmd = respData.resData[10];
                    if (nRet != 0)
                        nRet = 9;
                }
            }
        } while (retryCount < maxLoopNum && (nRet != 0 || respCmd != -125));

        int status = returnACK(r, respData);
        convertIDG(respData, 0);

        isCommandRunning = false;
        respData.statusCode = status;
        return status;
    }

    /**
     * Queries a list's selected item (second byte 21). On a non-empty reply it also places the
     * reply as text in respData.stringArray[0].
     */
    public int lcd_getSelectedListItem(byte[] listGraphicsID, String itemID, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return respData.statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            respData.statusCode = 20;
            return respData.statusCode;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return respData.statusCode;
        }
        // listGraphicsID must be exactly 4 bytes and itemID 1..31 chars, else 27392.
        if (listGraphicsID == null || listGraphicsID.length != 4
                || itemID == null || itemID.length() < 1 || itemID.length() > 31) {
            respData.statusCode = 27392;
            return respData.statusCode;
        }

        int nRet = 0x9;
        int respCmd = 0;

        // The caller's 4-byte array is used as the payload by reference and is not copied here.
        byte[] data = listGraphicsID;

        isCommandRunning = true;
        waitForNotification();

        int retryCount = 0;
        TaskManager.TaskStartRet r = null;
        do {
            // Same send loop as lcd_displayButton, with second byte 21.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 21,
                    data)), 0, respData);
            retryCount++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return respData.statusCode;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return respData.statusCode;
                }
                nRet = 9;
                int nLen = respData.resData.length;
                if (nLen > 11) {
                    nRet = respData.resData[11];
                    respCmd = respData.resData[10];
                    if (nRet != 0)
                        nRet = 9;
                }
            }
        } while (retryCount < maxLoopNum && (nRet != 0 || respCmd != -125));

        int status = returnACK(r, respData);
        convertIDG(respData, 0);

        isCommandRunning = false;

        // Each byte of resData, as left by convertIDG, becomes the char with the same unsigned
        // value, so byte -1 becomes char 255. stringArray is replaced by a new one-element array.
        // When resData is null or empty, stringArray is left as it was.
        if (respData.resData != null && respData.resData.length > 0) {
            respData.stringArray = new String[1];
            char[] ch = new char[respData.resData.length];
            for (int i = 0; i < ch.length; i++)
                ch[i] = (char) (respData.resData[i] & 0xFF);
            respData.stringArray[0] = new String(ch);
        }

        respData.statusCode = status;
        return status;
    }

    /**
     * Sends the clear-event-queue command (second byte 12). Like lcd_addItemToList it uses a local
     * ResDataStruct and returns only the code.
     */
    public int lcd_clearEventQueue() {
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        int nRet = 0x9;
        int respCmd = 0;

        // grsiP2Command receives a zero-length array here, not null.
        byte[] data = new byte[0];

        ResDataStruct respData = new ResDataStruct();
        isCommandRunning = true;
        waitForNotification();

        int retryCount = 0;
        TaskManager.TaskStartRet r = null;
        do {
            // Same send loop as lcd_displayButton, with second byte 12.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 12,
                    data)), 0, respData);
            retryCount++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return respData.statusCode;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return respData.statusCode;
                }
                nRet = 9;
                int nLen = respData.resData.length;
                if (nLen > 11) {
                    nRet = respData.resData[11];
                    respCmd = respData.resData[10];
                    if (nRet != 0)
                        nRet = 9;
                }
            }
        } while (retryCount < maxLoopNum && (nRet != 0 || respCmd != -125));

        int status = returnACK(r, respData);
        convertIDG(respData, 0);

        isCommandRunning = false;
        respData.statusCode = status;
        return status;
    }

    /**
     * Requests an input event (second byte 6), sending the timeout as a single byte. It reports in
     * respData.ret whether the last reply had a zero result byte.
     */
    public int lcd_getInputEvent(int timeout, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return respData.statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            respData.statusCode = 20;
            return respData.statusCode;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return respData.statusCode;
        }
        // The timeout must fit one unsigned byte, 0..255. For example, 200 is sent as 0xC8.
        if (timeout < 0 || timeout > 255 ) {
            respData.statusCode = 27392;
            return respData.statusCode;
        }

        int nRet = 0x9;
        int respCmd = 0;

        byte[] data = new byte[1];
        data[0] = (byte) timeout;

        isCommandRunning = true;
        waitForNotification();

        int retryCount = 0;
        TaskManager.TaskStartRet r = null;

        // ret is cleared before sending so a 1 left by an earlier call cannot survive a failed
        // one. It also stays 0 when the loop returns early with 21 or 3.
        respData.ret = 0;
        do {
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 6,
                    data)), 0, respData);
            retryCount++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return respData.statusCode;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return respData.statusCode;
                }
                nRet = 9;
                int nLen = respData.resData.length;
                if (nLen > 11) {
                    nRet = respData.resData[11];
                    respCmd = respData.resData[10];
                    if (nRet != 0)
                        nRet = 9;
                }
            }
        } while (retryCount < maxLoopNum && (nRet != 0 || respCmd != -125));

        // nRet is 0 only when the last reply was longer than 11 bytes and had byte 11 equal to 0.
        // Any other outcome, including a send that did not return SUCCESS, leaves ret at 0.
        if (nRet == 0) {
            respData.ret = 1;
        }

        int status = returnACK(r, respData);
        convertIDG(respData, 0);

        isCommandRunning = false;
        respData.statusCode = status;
        return status;
    }

    /**
     * Sends the input-field command (second byte 28) with the caller's specs as the payload, with
     * no check other than for null.
     */
    public int lcd_createInputField(byte[] specs, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        }
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return respData.statusCode;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            respData.statusCode = 20;
            return respData.statusCode;
        }
        if (!device_isConnected()) {
            respData.statusCode = 1;
            return respData.statusCode;
        }

        int nRet = 0x9;
        int respCmd = 0;

        byte[] data = null;
        // A null specs array is sent as an empty payload instead of failing.
        if (specs == null) {
            data = new byte[0];
        } else {
            data = specs;
        }

        isCommandRunning = true;
        waitForNotification();

        int retryCount = 0;
        TaskManager.TaskStartRet r = null;
        do {
            // Same send loop as lcd_displayButton, with second byte 28.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -125, (byte) 28,
                    data)), 0, respData);
            retryCount++;
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return respData.statusCode;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return respData.statusCode;
                }
                nRet = 9;
                int nLen = respData.resData.length;
                if (nLen > 11) {
                    nRet = respData.resData[11];
                    respCmd = respData.resData[10];
                    if (nRet != 0)
                        nRet = 9;
                }
            }
        } while (retryCount < maxLoopNum && (nRet != 0 || respCmd != -125));

        // As in the other commands, returnACK sets the code before convertIDG is applied.
        int status = returnACK(r, respData);
        convertIDG(respData, 0);

        isCommandRunning = false;
        respData.statusCode = status;
        return status;
    }
}
