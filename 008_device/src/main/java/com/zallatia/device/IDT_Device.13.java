/*
 * Provides three reader commands, each keyed by an AID given as a hex string: two fetch stored
 * application data (one from the contactless reader, one from the contact reader) and one removes
 * contactless application data. Each method runs in the same order. A null respData returns 27392
 * at once. Busy, model, AID and connection checks then write their code into respData and return
 * it. Otherwise the method raises isCommandRunning, calls waitForNotification, builds a
 * model-specific payload, sends it through sendCommand_helper (retrying up to maxLoopNum times on
 * the GRSI paths), and turns the last result into a status with returnACK. The static flags and
 * connectedDevice are shared by every instance, so one device selection and one busy marker apply
 * to all of them.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device{
    /**
     * Upper bound on sends in every retry loop below. The test runs after each send, so with 1
     * each command is sent exactly once, and a value of 0 or less still sends once.
     */
    public static int maxLoopNum = 1;
    /**
     * Per-instance gate: while false, every method here returns 29696 before contacting the
     * device.
     */
    private boolean readyForNextCommand = true;
    /**
     * Raised just before waitForNotification and lowered on each return that follows it in these
     * methods, so it marks a command in flight.
     */
    public static boolean isCommandRunning = false;
    /**
     * Shared gate checked together with readyForNextCommand; while false, each method returns
     * 29696.
     */
    public static boolean readyForCardSwipe = true;
    /**
     * Selects which commands are allowed and how payloads are framed. DEVICE_UNIMAG, the starting
     * value, is in neither contactless allow list, so those methods return 20 while it stays
     * selected.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * ctls_retrieveApplicationData command reads the data of the application matching the given AID that is in the
     * device's contactless reader, the data returned is TLV format
     *
     * @param aid
     *             (must be length of 10 to 32
     *              exactly equal to that of the identifier in the card )
     * @param respData receives the response data and status code
     * @return status code of the command
     */
    public int ctls_retrieveApplicationData(String aid, ResDataStruct respData){
        byte command_param [] = null;
        int returnCode;
        int loopNum = 0;
        boolean loop = true;
        // Reply status normalized so that 0 means success and any other value becomes 9. It starts
        // at 9, so a failed send or a short reply counts as unsuccessful and allows a retry.
        int rt = 9;
        // Command byte echoed in the reply; the loop test compares it with the command that was
        // sent.
        int cmd = 0;

        if (null == respData)
            return 27392;
        
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return 29696;
        }

        // Only the listed contactless-capable models pass this check; any other model returns 20.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI  &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            respData.statusCode = 20;
             return 20;
        }

        if (aid == null || aid.length() == 0) {
            respData.statusCode = 27392;
            return 27392;
        }

        // Connection is checked after the argument and model checks but before the AID is parsed.
        if(!device_isConnected()){
            respData.statusCode = 1;
            return 1;
        }

        // The accepted range of 5 to 16 bytes matches the documented 10 to 32 hex characters. For
        // example, "0102030405" gives 5 bytes, the minimum.
        byte[] theAid = Common.getBytesFromHexString(aid);

        if(theAid == null || theAid.length < 5 || theAid.length > 16){
            respData.statusCode = 27392;
            return 27392;
        }

        int dataLen = theAid.length;

        if (dataLen < 1) {
            respData.statusCode = 27392;
            return 27392;
        }
        TaskManager.TaskStartRet r;
        // The flag is raised before waitForNotification and stays raised through every send until
        // one of the exits below clears it.
        isCommandRunning = true;
        waitForNotification();
        // VP8800 sends an empty payload built from the bytes 3 and 5, which carries no AID. It
        // depends on the AID filter after the loop to pick the matching entry, while every other
        // allowed model puts the AID in the request.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            byte tagAid[];
            // NEO2 models get only the AID TLV; other models reserve 5 extra bytes for a trailing
            // DF EE 4F 01 01 element. With a 7-byte AID this gives 3+7 = 10 bytes for NEO2 and 15
            // bytes otherwise.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                tagAid = new byte[3+theAid.length+0];
            }
            else {
                tagAid = new byte[3+theAid.length+5];
            }
            // TLV header: tag 9F 06, then the AID length as one byte (at most 16 after the check
            // above), then the AID bytes copied from offset 3.
            tagAid[0] = (byte)0x9f;
            tagAid[1] = (byte)0x06;
            tagAid[2] = (byte)theAid.length;
            System.arraycopy(theAid, 0, tagAid, 3, theAid.length);
            // append tag DFEE4F 01 01 after the AID
            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                    connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ) {
                tagAid[3 + theAid.length + 0] = (byte) 0xdf;
                tagAid[3 + theAid.length + 1] = (byte) 0xee;
                tagAid[3 + theAid.length + 2] = (byte) 0x4f;
                tagAid[3 + theAid.length + 3] = (byte) 0x01;
                tagAid[3 + theAid.length + 4] = (byte) 0x01;
            }

            do {

                // Framed by Common.grsiP2Command from the bytes 3 and 4 plus the payload.
                // sendCommand_helper receives the hex text of the frame and fills respData with
                // the reply.
                command_param = Common.grsiP2Command((byte) 3, (byte) 4, tagAid);
                r = sendCommand_helper(Common.getHexStringFromBytes(command_param), 0, respData);
                ++loopNum;
                if(r == TaskManager.TaskStartRet.SUCCESS){
                    // After a successful send, a missing reply ends the command with 21 and a
                    // single 0x00 byte ends it with 3. Both exits skip returnACK and the AID
                    // filtering.
                    if(respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    }
                    if(respData.resData.length == 1 && respData.resData[0] == 0x00){
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    }
                    else {
                        rt = 9;
                        final int len3 = respData.resData.length;
                        // Only replies longer than 11 bytes are read: byte 10 is the echoed
                        // command and byte 11 the status, and any nonzero status collapses to 9. A
                        // shorter reply keeps rt at 9, so it retries if attempts remain.
                        if (len3 > 11) {//command length
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            if (rt != 0) {
                                rt = 9;
                            }
                        }
                    }
                }
                // Repeats while attempts remain and the reply did not show status 0 for command 3.
                // For example, with maxLoopNum 3, a reply whose bytes 10 and 11 are 3 and 0 stops
                // after one send, while a status byte of 5 becomes 9 and leads to another send, up
                // to three in total.
                if (loopNum < maxLoopNum && (rt != 0 || cmd != 3))
                    loop = true;
                else
                    loop = false;
            } while (loop == true);
        }
        else {
            // Same reply handling as the loop above, but this loop pauses 100 ms between attempts.
            // An interrupt during the pause is swallowed and the retry still happens.
            do {

                command_param = Common.grsiP2Command((byte) 3, (byte) 5, new byte[0]);
                r = sendCommand_helper(Common.getHexStringFromBytes(command_param), 0, respData);

                ++loopNum;
                if(r == TaskManager.TaskStartRet.SUCCESS){
                    if(respData.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    }
                    if(respData.resData.length == 1 && respData.resData[0] == 0x00){
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    }
                    else {
                        rt = 9;
                        final int len3 = respData.resData.length;
                        if (len3 > 11) {//command length
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            if (rt != 0) {
                                rt = 9;
                            }
                        }
                    }
                }
                // A retry happens only when attempts remain and the reply lacks status 0 for
                // command 3; otherwise the loop ends without sleeping.
                if (loopNum < maxLoopNum && (rt != 0 || cmd != 3)) {
                    loop = true;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {

                    }
                } else
                    loop = false;
            } while (loop == true);
        }
        // r reflects only the last attempt. convertIDG is given offset 0 here and runs before the
        // reply is inspected below.
        returnCode = returnACK(r, respData);

        convertIDG(respData, 0);

        isCommandRunning = false;
        // Narrows the reply to the entries for the requested AID. Data starting FF E4 goes through
        // Common.getAIDTags and data starting DF EE 2D through Common.getAIDTags_DFEE2D, both
        // given the original hex string. A null or empty result, or a reply with neither prefix
        // (null data included), replaces the returnACK code with 61024.
        if (respData.resData != null && respData.resData.length > 2 && respData.resData[0] == (byte) 0xFF && respData.resData[1] == (byte) 0xE4) {
            respData.resData = Common.getAIDTags(respData.resData, aid);
            if (respData.resData == null || respData.resData.length == 0) {
                returnCode = 61024;
            }
        }
        else if (respData.resData != null && respData.resData.length > 3 && respData.resData[0] == (byte) 0xDF
                && respData.resData[1] == (byte) 0xEE && respData.resData[2] == (byte) 0x2D) {
            respData.resData = Common.getAIDTags_DFEE2D(respData.resData, aid);
            if (respData.resData == null || respData.resData.length == 0) {
                returnCode = 61024;
            }
        } else {
            returnCode = 61024;
        }
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     *
     * retrieveApplicationData command reads the data of the application matching the given AID that is on the
     * card inserted into the device contact reader, the application data will be returned in TLV format
     * @param aid
     *              (must be length of 10 to 32
     *              exactly equal to that of the identifier in the card )
     * @param respData receives the response data and status code
     * @return status code of the command
     */
    public int emv_retrieveApplicationData(String aid, ResDataStruct respData){
        byte command_param [] = null;
        int returnCode;
        int loopNum = 0;
        boolean loop = true;
        int rt = 9;
        int cmd = 0;
        // offset passed to convertIDG; readers using the GRSI commands use 2
        int idgOffset = 0;

        if (null == respData)
            return 27392;

        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return 29696;
        }

        // Returns 20 when no ICC device is selected or the model is UniPay or UniPay USB. Kiosk
        // III and Vendi pass this check regardless of the other conditions.
        if ((!isICCDeviceSelected() || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)  {
            respData.statusCode = 20;
            return 20;
        }

        if (aid == null || aid.length() == 0) {
            respData.statusCode = 27392;
            return 27392;
        }

        if(!device_isConnected()){
            respData.statusCode = 1;
            return 1;
        }

        byte[] theAid = Common.getBytesFromHexString(aid);

        if(theAid == null || theAid.length < 5 || theAid.length > 16){
            respData.statusCode = 27392;
            return 27392;
        }

        int dataLen = theAid.length;

        if (dataLen < 1) {
            respData.statusCode = 27392;
            return 27392;
        }
        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        waitForNotification();
        // Three framings follow by model. Augusta and MiniSmart II send a raw string with a
        // two-byte length, the listed GRSI models loop through Common.grsiP2Command, and all
        // remaining models send a raw string with a one-byte length.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
            byte Aid[] = new byte[theAid.length + 2];
            // The length is stored low byte first. Because the AID is at most 16 bytes, the high
            // byte is 0, so a 7-byte AID is prefixed with 07 00.
            Aid[0] = (byte) (theAid.length & 0x0FF);
            Aid[1] = (byte) (theAid.length >> 8);
            System.arraycopy(theAid, 0, Aid, 2, theAid.length);
            // Sent once with no retry loop, behind the fixed prefix 72460101.
            r = sendCommand_helper("72460101" + Common.bytesToHex(Aid), 0, respData);
            // A 3-byte reply of 15 81 00 returns 3 directly, skipping returnACK and convertIDG.
            if (respData.resData!= null && respData.resData.length ==3) {
                if (respData.resData[0] == 0x15 && respData.resData[1] == (byte) 0x81 && respData.resData[2] == 0x00) {
                    isCommandRunning = false;
                    return 3;
                }
            }
        } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            idgOffset = 2;
            // On VP3300 audio jack and UniPay I V, waitForVivo runs after waitForNotification and
            // before the first send.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                waitForVivo();
            // VP8800 builds the same AID TLV with the trailing DF EE 4F 01 01 element that the
            // contactless path builds for non-NEO2 models. It sends that payload with the bytes 3
            // and 4 and retries without pausing.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                byte tagAid[] = new byte[3+theAid.length+5];
                tagAid[0] = (byte)0x9f;
                tagAid[1] = (byte)0x06;
                tagAid[2] = (byte)theAid.length;
                System.arraycopy(theAid, 0, tagAid, 3, theAid.length);
                tagAid[3+theAid.length+0] = (byte)0xdf;
                tagAid[3+theAid.length+1] = (byte)0xee;
                tagAid[3+theAid.length+2] = (byte)0x4f;
                tagAid[3+theAid.length+3] = (byte)0x01;
                tagAid[3+theAid.length+4] = (byte)0x01;
                do {

                    command_param = Common.grsiP2Command((byte) 3, (byte) 4, tagAid);
                    r = sendCommand_helper(Common.getHexStringFromBytes(command_param), 0, respData);

                    ++loopNum;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        }
                        if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            rt = 9;
                            final int len3 = respData.resData.length;
                            if (len3 > 11) {//command length
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                if (rt != 0) {
                                    rt = 9;
                                }
                            }
                        }
                    }
                    if (loopNum < maxLoopNum && (rt != 0 || cmd != 3))
                        loop = true;
                    else
                        loop = false;
                } while (loop == true);
            }
            else {
                do {

                    // Other GRSI models send the bare AID bytes, with no TLV header, framed with
                    // the bytes 96 and 1.
                    command_param = Common.grsiP2Command((byte) 96, (byte) 1, theAid);
                    r = sendCommand_helper(Common.getHexStringFromBytes(command_param), 0, respData);

                    ++loopNum;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        }
                        if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                            isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        } else {
                            rt = 9;
                            final int len3 = respData.resData.length;
                            if (len3 > 11) {//command length
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                if (rt != 0) {
                                    rt = 9;
                                }
                            }
                        }
                    }
                    // This loop expects the reply to echo 96 rather than 3, and it pauses 100 ms
                    // before each retry.
                    if (loopNum < maxLoopNum && (rt != 0 || cmd != 96)) {
                        loop = true;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {

                        }
                    } else
                        loop = false;
                } while (loop == true);
            }
        }
        else {
            // Remaining models: one length byte, then the AID, sent once after 72468101. A 7-byte
            // AID becomes 07 followed by its bytes.
            byte Aid[] = new byte[theAid.length + 1];
            Aid[0] = (byte) theAid.length;

            System.arraycopy(theAid, 0, Aid, 1, theAid.length);
            r = sendCommand_helper("72468101" + Common.bytesToHex(Aid), 0, respData);
        }

        // Every path that reaches here converts with idgOffset, which is 0 for the raw-string
        // models (Augusta and MiniSmart II included) and 2 for the GRSI models.
        returnCode = returnACK(r, respData);
        convertIDG(respData, idgOffset);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }

    /**
     * ctls_removeApplicationData removes the application data matching the given AID from the
     * device's contactless reader
     *
     * @param aidFile
     *             (must be length of 10 to 32
     *              exactly equal to that of the identifier in the card )
     * @param respData receives the response data and status code
     * @return status code of the command
     *
     */
    public int ctls_removeApplicationData(String aidFile, ResDataStruct respData){
        byte command_param [] = null;
        int returnCode;
        int loopNum = 0;
        boolean loop = true;
        int rt = 9;
        int cmd = 0;

        if (null == respData)
            return 27392;

        if (readyForNextCommand == false || readyForCardSwipe == false) {
            respData.statusCode = 29696;
            return 29696;
        }

        // Unlike the retrieve methods, the empty-AID check comes before the model check, so an
        // empty string returns 27392 even on an unsupported model.
        if (aidFile == null || aidFile.length() == 0) {
            respData.statusCode = 27392;
            return 27392;
        }


        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI  &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            respData.statusCode = 20;
            return 20;
        }

        if(!device_isConnected()){
            respData.statusCode = 1;
            return 1;
        }

        byte[] tmp = Common.getBytesFromHexString(aidFile);

        if(tmp == null || tmp.length < 5 || tmp.length > 16){
            respData.statusCode = 27392;
            return 27392;
        }

        // The payload is only the AID TLV (tag 9F 06, one length byte, the AID), with no trailing
        // element. A 5-byte AID gives an 8-byte payload.
        byte []aid = new byte[3+tmp.length];
        aid[0]=(byte)0x9F;
        aid[1]=(byte)0x06;
        aid[2]=(byte)tmp.length;
        System.arraycopy(tmp,0,aid,3,tmp.length);


        int dataLen = aid.length;
        if (dataLen < 1) {
            respData.statusCode = 27392;
            return 27392;
        }
        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        waitForNotification();

        do {

            // Framed from the bytes 4 and 4 with the AID TLV as payload.
            command_param = Common.grsiP2Command((byte) 4, (byte) 4, aid);
            r = sendCommand_helper(Common.getHexStringFromBytes(command_param), 0, respData);

            ++loopNum;
            if(r == TaskManager.TaskStartRet.SUCCESS){
                if(respData.resData == null) {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                if(respData.resData.length == 1 && respData.resData[0] == 0x00){
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                }
                else {
                    rt = 9;
                    final int len3 = respData.resData.length;
                    if (len3 > 11) {//command length
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0) {
                            rt = 9;
                        }
                    }
                }
            }
            // A retry needs the reply to echo command 4 with status 0 to stop early; otherwise it
            // waits 100 ms and sends again while attempts remain.
            if (loopNum < maxLoopNum && (rt != 0 || cmd != 4)) {
                loop = true;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {

                }
            } else
                loop = false;
        } while (loop == true);

        // There is no convertIDG call and no AID filtering here: respData keeps the reply as
        // received, and the status comes from returnACK alone.
        returnCode = returnACK(r, respData);
        isCommandRunning = false;
        respData.statusCode = returnCode;
        return returnCode;
    }
}
