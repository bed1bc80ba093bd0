/*
 * Manages application identifier (AID) records on a card reader. It can retrieve one EMV AID,
 * remove one contactless or EMV AID, or remove every contactless AID. The single-AID methods
 * follow broadly the same order. They reject a busy reader (29696), an unsupported device type
 * (20), a missing or badly sized AID (27392) and a disconnected reader (1). Then they set
 * isCommandRunning, wait for a notification and send a command whose format depends on the static
 * connectedDevice. Framed-command readers retry in a loop bounded by maxLoopNum until byte 11 of
 * the reply is zero and byte 10 echoes the command; the final code comes from returnACK and is
 * copied into respData.statusCode.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
    /**
     * Upper bound on send attempts in every retry loop below. loopNum is incremented after each
     * send and only then compared, so the default 1 means exactly one send: loopNum becomes 1, and
     * 1 >= 1 breaks out before any sleep. Values below 1 also give one send.
     */
    public static int maxLoopNum = 1;

    /**
     * Checked together with the static readyForCardSwipe at the start of every public method here;
     * if either is false the method returns 29696 before touching the reader.
     */
    private boolean readyForNextCommand = true;
    /**
     * Static, so all instances share it. It decides which methods accept the reader (20 otherwise)
     * and which command format is sent. The default DEVICE_UNIMAG is in none of the accepted lists
     * of the ctls methods.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Set true just before waitForNotification and reset to false on every return after that
     * point, including the early error returns inside the retry loops.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;

    /**
     * Asks the reader for the stored data of one EMV AID given as a hex string that decodes to 5
     * to 16 bytes. The reply stays in respData and is passed through convertIDG, and the returned
     * code also lands in respData.statusCode. A null respData returns 27392 with nothing else set.
     */
    public int emv_retrieveApplicationData (String aid, ResDataStruct respData)
    {
        if ( respData == null ) {
            return 27392;
        }

        int returncode;

        if( !this.readyForNextCommand || !IDT_Device.readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }

        // Returns 20 when no ICC device is selected or the reader is a UniPay model. Kiosk III,
        // PIP and Vendi readers pass this gate regardless.
        if( !isICCDeviceSelected() || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) {
            if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                respData.statusCode = 20;
                return 20;
            }
        }

        if( aid == null || aid.length() == 0) {
            respData.statusCode = 27392;
            return 27392;
        }

        if( !device_isConnected() ) {
            respData.statusCode = 1;
            return 1;
        }

        byte[] aidBytes = Common.getBytesFromHexString(aid);

        // A null decode result is treated like a bad length: anything outside 5 to 16 bytes
        // returns 27392.
        if( aidBytes == null || aidBytes.length < 5 || aidBytes.length > 16) {
            respData.statusCode = 27392;
            return 27392;
        }

        int len = aidBytes.length;
        if (len < 1) {
            respData.statusCode = 27392;
            return 27392;
        }

        IDT_Device.isCommandRunning = true;
        waitForNotification();

        int cmdResponse = 0x000;
        int cmdSubUp = 0x000;
        // The listed framed-command readers go through the retry loops below. Every other accepted
        // type sends a single prefixed hex command in the else branch.
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
          || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB  || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            // Only DEVICE_VP3300_AJ and DEVICE_UNIPAY_I_V also call waitForVivo before sending.
            if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            TaskManager.TaskStartRet ret;
            int loopNum = 0;
            if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                // AID as TLV 9F06, followed by tag DFEE4F
                byte[] Aid = new byte[aidBytes.length + 8];
                // For a 7-byte AID the buffer is 15 bytes: 9F 06 07 at 0..2, the AID at 3..9, then
                // DF EE 4F 01 01 at 10..14. The single length byte at index 2 is enough because
                // the AID is at most 16 bytes.
                Aid[0] = (byte) 0x9F;
                Aid[1] = (byte) 0x06;
                Aid[2] = (byte) aidBytes.length;
                System.arraycopy(aidBytes, 0, Aid, 3, aidBytes.length);
                Aid[aidBytes.length + 3] = (byte) 0xDF;
                Aid[aidBytes.length + 4] = (byte) 0xEE;
                Aid[aidBytes.length + 5] = (byte) 0x4F;
                Aid[aidBytes.length + 6] = (byte) 0x01;
                Aid[aidBytes.length + 7] = (byte) 0x01;


                do {
                    // Sends command bytes 0x03/0x04 with the TLV. Unlike the other loop, this one
                    // does not sleep between attempts.
                    ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x04, Aid)), 0, respData);
                    loopNum++;
                    if (ret == TaskManager.TaskStartRet.SUCCESS) {
                        // A successful send with no reply data ends the call with 21; a one-byte
                        // reply of 0 ends it with 3.
                        if(respData.resData == null) {
                            IDT_Device.isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        }
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
                            IDT_Device.isCommandRunning = false;
                            respData.statusCode = 3;
                            return 3;
                        }
                        // cmdResponse defaults to 9, so a reply of 11 bytes or fewer counts as a
                        // failure. Longer replies take their status from byte 11 and their echo
                        // from byte 10, and any nonzero status, even a negative signed byte, is
                        // folded to 9.
                        cmdResponse = 0x009;
                        int Len2 = respData.resData.length;
                        if (Len2 > 11) {
                            cmdResponse = respData.resData[11];
                            cmdSubUp = respData.resData[10];
                            if (cmdResponse != 0) {
                                cmdResponse = 0x009;
                            }
                        }
                    }
                    // If a send itself fails, cmdResponse and cmdSubUp keep their earlier values,
                    // so a first failed send (0, 0) still keeps the loop condition true until
                    // maxLoopNum is reached.
                    if (loopNum >= maxLoopNum)
                        break;
                } while (cmdResponse != 0 || cmdSubUp != 0x03);
            } else {
                do {
                    // The remaining framed readers send command bytes 0x60/0x01 with the raw AID
                    // bytes and no TLV wrapping; success needs byte 10 to echo 0x60.
                    ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x01, aidBytes)), 0, respData);
                    loopNum++;
                    if (ret == TaskManager.TaskStartRet.SUCCESS) {
                        if(respData.resData == null) {
                            IDT_Device.isCommandRunning = false;
                            respData.statusCode = 21;
                            return 21;
                        }
                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
                            IDT_Device.isCommandRunning = false;
                            returncode = 3;
                            respData.statusCode = 3;
                            return returncode;
                        }
                        cmdResponse = 0x009;
                        int Len2 = respData.resData.length;
                        if (Len2 > 11) {
                            cmdResponse = respData.resData[11];
                            cmdSubUp = respData.resData[10];
                            if (cmdResponse != 0) {
                                cmdResponse = 0x009;
                            }
                        }
                    }
                    if (loopNum >= maxLoopNum) {
                        break;
                    }
                    // The 100 ms pause is taken only when another attempt follows, because the
                    // maxLoopNum break is checked first.
                    if (cmdResponse != 0 || cmdSubUp != 0x60) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                } while (cmdResponse != 0 || cmdSubUp != 0x60);
            }
            // returnACK sees only the last attempt's ret and respData, so a loop that stopped at
            // maxLoopNum reports that final send. convertIDG gets 0x0002 here and 0x0000 on the
            // prefixed-command readers.
            returncode = returnACK(ret, respData);
            convertIDG(respData, 0x0002);

        } else {
            // MiniSmart II and Augusta prefix the AID with a two-byte little-endian length and the
            // prefix 72460101. For example, a 7-byte AID becomes 07 00 followed by the AID.
            if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                byte[] Aid = new byte[aidBytes.length + 2];
                Aid[0] = (byte) (aidBytes.length & 0xff);
                Aid[1] = (byte) (aidBytes.length >> 8);
                System.arraycopy(aidBytes, 0, Aid, 2, aidBytes.length);
                TaskManager.TaskStartRet ret = sendCommand_helper("72460101" + Common.bytesToHex(Aid), 0, respData);
                if( respData.resData != null ) {
                    // The exact three-byte reply 15 81 00 returns 3 at once, skipping returnACK
                    // and convertIDG.
                    if (respData.resData.length == 3 && respData.resData[0] == 0x15 && respData.resData[1] == (byte) 0x81 && respData.resData[2] == (byte) 0x00) {
                        IDT_Device.isCommandRunning = false;
                        return 3;
                    }
                }
                returncode = returnACK(ret, respData);
                convertIDG(respData, 0x0000);
            } else {
                // Other prefixed-command readers use a one-byte length (07 then the AID for a
                // 7-byte AID) and the prefix 72468101, and are sent once with no retry.
                byte[] Aid = new byte[aidBytes.length + 1];
                Aid[0] = (byte) aidBytes.length;
                System.arraycopy(aidBytes, 0, Aid, 1, aidBytes.length);
                TaskManager.TaskStartRet ret = sendCommand_helper("72468101" + Common.bytesToHex(Aid), 0, respData);

                returncode = returnACK(ret, respData);
                convertIDG(respData, 0x0000);
            }
        }

        IDT_Device.isCommandRunning = false;
        respData.statusCode = returncode;
        return returncode;
    }

    /**
     *  To remove au application from the reader
     *
     * @param aidFile Application Identifier to be removed from the reader
     * @param respData data response from the api
     * @return Error Code         returnCode for deleting application.
     *                          	0  -->Success.
     *                          	
     */
    public int ctls_removeApplicationData (String aidFile, ResDataStruct respData)
    {
        if( respData == null ) {
            return 27392;
        }

        if( !this.readyForNextCommand || !readyForCardSwipe ) {
            respData.statusCode = 29696;
            return 29696;
        }

        if( aidFile == null || aidFile.length() == 0 ) {
            respData.statusCode = 27392;
            return 27392;
        }

        // Only the fourteen listed device types continue; every other type, including the default
        // DEVICE_UNIMAG, gets 20. Here VP2000 and Kiosk III, PIP and Vendi all share the framed
        // command path.
        if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)  || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {

        } else {
            respData.statusCode= 20;
            return 20;
        }

        if( !device_isConnected() ) {
            respData.statusCode = 1;
            return 1;
        }

        byte[] tmpAid = Common.getBytesFromHexString(aidFile);
        if( tmpAid == null || tmpAid.length < 5 || tmpAid.length > 16 ) {
            respData.statusCode = 27392;
            return 27392;
        }
        
        // Every accepted reader gets the same 9F 06 TLV: a 5-byte AID becomes 8 bytes, 9F 06 05
        // followed by the AID. There is no trailing DF EE 4F tag here, unlike the VP8800 form in
        // the emv methods.
        byte[] aidBytes = new byte[(tmpAid.length + 3)];
        aidBytes[0] = (byte) 0x9F;
        aidBytes[1] = (byte) 0x06;
        aidBytes[2] = (byte) tmpAid.length;
        System.arraycopy(tmpAid, 0, aidBytes, 3, tmpAid.length);

        int len = aidBytes.length;

        if (len < 1) {
            respData.statusCode = 27392;
            return 27392;
        }

        IDT_Device.isCommandRunning = true;
        waitForNotification();

        int cmdResponse = 0x000;
        int cmdSubUp = 0x000;
        int loopNum = 0;

        TaskManager.TaskStartRet ret;
        do {
            // Command bytes 0x04/0x04 are sent for all device types here, and a matching reply
            // must echo 0x04 at byte 10.
            ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x04, aidBytes)), 0, respData);
            loopNum++;
            if (ret == TaskManager.TaskStartRet.SUCCESS) {
                if( respData.resData == null ) {
                    IDT_Device.isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }

                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                    IDT_Device.isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                }

                // Same reply rules as the retrieve loop: a short reply counts as status 9, and a
                // nonzero byte 11 is folded to 9.
                cmdResponse = 0x009;
                int Len2 = respData.resData.length;
                if (Len2 > 11) {
                    cmdResponse = respData.resData[11];
                    cmdSubUp = respData.resData[10];
                    if (cmdResponse == 0) {
                    } else {
                        cmdResponse = 0x009;
                    }
                }

            }
            if (loopNum >= maxLoopNum) {
                break;
            }

            if (cmdResponse != 0 || cmdSubUp != 0x04) {
                try {
                    Thread.sleep(100);// 0.1 seconds
                } catch (InterruptedException e) {
                }
            }
        } while (cmdResponse != 0 || cmdSubUp != 0x04);

        // convertIDG is not applied here, so respData keeps the last raw reply.
        int returncode = returnACK(ret, respData);
        IDT_Device.isCommandRunning = false;
        respData.statusCode = returncode;
        return returncode;
    }

    /**
     * To remove application data from the reader
     *
     * @param aidFile Application Identifier to be removed from the reader
     * @param respData data response from the api
     * @return Error Code         returnCode for deleting application.
     *                          	0  -->Success.
     *                          	
     */
    public int emv_removeApplicationData (String aidFile, ResDataStruct respData) {
        if ( respData == null ) {
            return 27392;
        }

        if( !this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        }

        // Same device gate as emv_retrieveApplicationData: Kiosk III, PIP and Vendi pass even
        // without an ICC device selected.
        if( !isICCDeviceSelected() || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) {
            if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {

            } else {
                respData.statusCode = 20;
                return 20;
            }
        }

        if( aidFile == null || aidFile.length() == 0 ) {
            respData.statusCode = 27392;
            return 27392;
        }

        if( !device_isConnected() ) {
            respData.statusCode = 1;
            return 1;
        }

        byte[] aidBytes;
        // Kiosk III, PIP, Vendi and VP8800 readers get the AID wrapped in a 9F 06 TLV, while all
        // others send the bare decoded bytes. Only a null decode is rejected on either path, and
        // an empty one is caught by the length check below. No 5-to-16-byte range applies in this
        // method.
        if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            byte[] tmpAid = Common.getBytesFromHexString(aidFile);
            if( tmpAid == null ) {
                respData.statusCode = 27392;
                return 27392;
            }
            if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                // Matches the retrieve TLV except that the final byte is 02 instead of 01. For
                // example, a 7-byte AID gives 9F 06 07, the AID, then DF EE 4F 01 02.
                aidBytes = new byte[tmpAid.length + 8];
                aidBytes[0] = (byte) 0x9F;
                aidBytes[1] = (byte) 0x06;
                aidBytes[2] = (byte) tmpAid.length;
                System.arraycopy(tmpAid, 0, aidBytes, 3, tmpAid.length);
                aidBytes[tmpAid.length + 3] = (byte) 0xDF;
                aidBytes[tmpAid.length + 4] = (byte) 0xEE;
                aidBytes[tmpAid.length + 5] = (byte) 0x4F;
                aidBytes[tmpAid.length + 6] = (byte) 0x01;
                aidBytes[tmpAid.length + 7] = (byte) 0x02;
            } else {
                // These readers later fall through to the 72468102 path, which adds a one-byte
                // length in front of the TLV. For example, a 5-byte AID is sent as 08 9F 06 05
                // followed by the AID.
                aidBytes = new byte[(tmpAid.length + 3)];
                aidBytes[0] = (byte) 0x9F;
                aidBytes[1] = (byte) 0x06;
                aidBytes[2] = (byte) tmpAid.length;
                System.arraycopy(tmpAid, 0, aidBytes, 3, tmpAid.length);
            }
        } else {
            aidBytes = Common.getBytesFromHexString(aidFile);
            if( aidBytes == null ) {
                respData.statusCode = 27392;
                return 27392;
            }
        }

        int len = aidBytes.length;
        if (len < 1) {
            respData.statusCode = 27392;
            return 27392;
        }

        IDT_Device.isCommandRunning = true;
        waitForNotification();

        int returncode;

        int cmdResponse = 0x000;
        int cmdSubUp = 0x000;

        TaskManager.TaskStartRet ret = null;

        // Unlike emv_retrieveApplicationData, the VP8800 types are not in this list; they have
        // their own loop below.
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {

            if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                waitForVivo();
            }

            int loopNum = 0;
            do {
                // Command bytes 0x60/0x02 with the bare AID bytes; success needs byte 10 to echo
                // 0x60.
                ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x02, aidBytes)), 0, respData);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if( respData.resData == null ) {
                        IDT_Device.isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    }

                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        IDT_Device.isCommandRunning = false;
                        returncode = 3;
                        respData.statusCode = returncode;
                        return returncode;
                    }

                    cmdResponse = 0x009;
                    int Len2 = respData.resData.length;
                    if (Len2 > 11) {
                        cmdResponse = respData.resData[11];
                        cmdSubUp = respData.resData[10];
                        if (cmdResponse == 0) {
                        } else {
                            // statusCode 9 is only provisional, because the final statusCode is
                            // overwritten with returnACK's result at the end.
                            respData.statusCode = 9;
                            cmdResponse = 0x009;
                        }
                    }
                }
                if (loopNum >= maxLoopNum) {
                    break;
                }

                if (cmdResponse != 0 || cmdSubUp != 0x60) {
                    try {
                        Thread.sleep(100);// 0.1 seconds
                    } catch (InterruptedException e) {
                    }
                }
            } while (cmdResponse != 0 || cmdSubUp != 0x60);
        } else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            int loopNum = 0;
            do {
                // VP8800 reuses the 0x04/0x04 command of ctls_removeApplicationData, but with its
                // extended TLV. This loop checks the bound in the while condition, so with
                // maxLoopNum 1 it runs once, and it never sleeps between attempts.
                ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x04, aidBytes)), 0, respData);
                loopNum++;
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if( respData.resData == null ) {
                        IDT_Device.isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    }

                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        IDT_Device.isCommandRunning = false;
                        returncode = 3;
                        respData.statusCode = returncode;
                        return returncode;
                    }

                    cmdResponse = 0x009;
                    int Len2 = respData.resData.length;
                    if (Len2 > 11) {
                        cmdResponse = respData.resData[11];
                        cmdSubUp = respData.resData[10];
                        if (cmdResponse == 0) {
                        } else {
                            respData.statusCode = 9;
                            cmdResponse = 0x009;
                        }
                    }
                }

            } while (loopNum < maxLoopNum && (cmdResponse != 0 || cmdSubUp != 0x04));

        } else {
            // MiniSmart II and Augusta use the two-byte little-endian length with 72460102; the
            // rest use a one-byte length with 72468102. Both are sent once.
            if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                byte[] Aid = new byte[aidBytes.length + 2];
                Aid[0] = (byte) (aidBytes.length & 0xff);
                Aid[1] = (byte) (aidBytes.length >> 8);
                System.arraycopy(aidBytes, 0, Aid, 2, aidBytes.length);
                ret = sendCommand_helper("72460102" + Common.bytesToHex(Aid), 0, respData);
            } else {
                byte[] Aid = new byte[aidBytes.length + 1];
                Aid[0] = (byte) aidBytes.length;
                System.arraycopy(aidBytes, 0, Aid, 1, aidBytes.length);
                ret = sendCommand_helper("72468102" + Common.bytesToHex(Aid), 0, respData);
            }
        }
        // No convertIDG here either, so respData holds the raw last reply.
        returncode = returnACK(ret, respData);
        IDT_Device.isCommandRunning = false;
        respData.statusCode = returncode;
        return returncode;
    }

    /**
     * Removes every contactless AID by listing them with ctls_retrieveAidList and calling
     * ctls_removeApplicationData for each one. It runs the same busy, device and connection checks
     * first. Only a code is returned, since no response structure is exposed to the caller.
     */
    public int ctls_removeAllApplicationData( )
    {
        if( !this.readyForNextCommand || !readyForCardSwipe ) {
            return 29696;
        }

        if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)  || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)){

        } else {
            return 20;
        }

        if( !device_isConnected() ) {
            return 1;
        }

        int returnCode;
        // Reused for every removal, so it ends up holding the last removal's reply; it is not
        // returned.
        ResDataStruct respData = new ResDataStruct();

        IDT_Device.isCommandRunning = true;
        waitForNotification();
        ResDataStruct tempData = new ResDataStruct();
        // If listing fails, its code is returned unchanged and nothing is removed. An empty list
        // leaves returnCode at 0.
        returnCode = ctls_retrieveAidList(tempData);
        if( returnCode == 0 ) {
            for( int i = 0; i < tempData.stringArray.length; i++ ) {
                returnCode = ctls_removeApplicationData(tempData.stringArray[i], respData);
                // Stops at the first failed removal and returns its code, leaving the remaining
                // AIDs in place.
                if( returnCode != 0 ) {
                    break;
                }
            }
        }
        IDT_Device.isCommandRunning = false;
        return returnCode;
    }
}
