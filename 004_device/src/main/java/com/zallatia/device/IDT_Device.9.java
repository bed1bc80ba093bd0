/*
 * Sends configuration commands to a connected card reader: listing and removing CA public keys,
 * reading, setting and removing revocation lists, and reading or setting the interface serial
 * number and terminal ID. Each command method follows the same path. It checks the busy gate, then
 * the device model and ICC selection, then the connection. It then picks a per-model transport: a
 * framed command built with Common.grsiP2Command and resent up to three times, or a fixed hex
 * command string. The reply is turned into a return code through returnACK, and most methods also
 * store that code in respData.statusCode. The static isCommandRunning flag is shared with other
 * code while framed exchanges run.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device{
    /**
     * Gate checked first by every command method; while it is false they return 29696 without
     * touching the device. Nothing in this class sets it away from true.
     */
    private boolean readyForNextCommand = true;
    /**
     * Picks which protocol branch each method takes. It starts as DEVICE_UNIMAG until changed
     * elsewhere.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    /**
     * Static, so one flag is shared by all instances. It is raised around framed retry exchanges
     * and lowered on each exit path of those branches.
     */
    public static boolean isCommandRunning = false;

    /**
     * Returns 29696 when busy, 20 for a model outside the allowed set, 1 when disconnected, 21
     * when a successful send leaves resData null, and 3 for a single zero-byte reply. Otherwise it
     * returns the returnACK code, with the key data left in respData.resData.
     */
    public int emv_retrieveCAPKList(ResDataStruct respData){
        if(readyForNextCommand == false){
            return 29696;
        }
        // rt starts at 9 so that a failed first send, which never sets rt, keeps the loop
        // condition true and forces another attempt.
        int rt = 9;
        int cmd = 0;
        // Kiosk III and Vendi pass even when isICCDeviceSelected() is false. Every other model
        // needs ICC selected and must not be UniPay or UniPay USB.
        if((isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
            if (device_isConnected()) {
                int returnCode = 3;
                TaskManager.TaskStartRet r;
                // The UniPay III and I V families use the framed 0x60/0x0B command. Only their
                // non-USB variants call waitForVivo before sending.
                if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
                    if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
                        waitForVivo();
                    }
                    int loopNum = 0;
                    // Send up to three times until the reply echoes the command with a zero status
                    do {
                        // The frame is built from command, subcommand and an empty payload, then
                        // converted to a hex string. sendCommand_helper fills respData with the
                        // reply.
                        r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0B, new byte[0])), 0, respData);
                        loopNum++;
                        // When the send does not return SUCCESS, rt and cmd keep their values from
                        // the previous attempt, and the loop condition decides whether to resend.
                        if (r == TaskManager.TaskStartRet.SUCCESS) {
                            if (respData.resData == null) {
                                returnCode = 21;
                                return returnCode;
                            }
                            // A reply of exactly one 0x00 byte ends the method at once with 3; it
                            // is not retried.
                            if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                                returnCode = 3;
                                return returnCode;
                            }
                            rt = 9;
                            int len =  respData.resData.length;
                            // Only replies longer than 11 bytes are inspected: byte 10 holds the
                            // echoed command and byte 11 the status. For example, a 12-byte reply
                            // with 0x60 at byte 10 and 0x00 at byte 11 ends the loop. A shorter
                            // reply leaves rt at 9 and triggers a resend.
                            if(len>11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                                // Any nonzero status collapses to 9, so the loop only tells zero
                                // from nonzero.
                                rt = rt != 0 ? 9 : rt;
                            }
                        }
                    } while(loopNum <= 2 &&  (rt != 0 || cmd != 0x60));
                }else {
                    // Kiosk III and Vendi take two phases: 0xD0/0x06 fetches a list of 5-byte
                    // entries, then 0xD0/0x07 is sent once per entry to fetch its key data.
                    if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                        isCommandRunning = true;
                        int loopNum = 0;
                        // The list goes into a separate struct, so respData is not written until
                        // the output array is built.
                        ResDataStruct tempData = new ResDataStruct();
                        do {
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x06, new byte[0])), 0, tempData);
                            loopNum++;
                            if (r == TaskManager.TaskStartRet.SUCCESS) {
                                if(tempData.resData == null){
                                    returnCode = 21;
                                    isCommandRunning = false;
                                    return returnCode;}
                                if (tempData.resData.length == 1 && tempData.resData[0] == 0x00) {
                                    returnCode = 3;
                                    isCommandRunning = false;
                                    return returnCode;
                                }
                                rt = 9;
                                int len =  tempData.resData.length;
                                if(len>11) {
                                    rt = tempData.resData[11];
                                    // resData[10] is a signed byte, so a 0xD0 echo reads as -48.
                                    // The loop condition therefore compares against (byte) 0xD0,
                                    // which is also -48, rather than the int 208, which could
                                    // never match.
                                    cmd = tempData.resData[10];
                                    rt = rt != 0 ? 9 : rt;
                                }
                            }
                        } while(loopNum <= 2 &&  (rt != 0 || cmd != (byte) 0xD0));
                        // The code comes from the last attempt's result. A nonzero code is stored
                        // in statusCode and returned before any per-entry request is sent.
                        returnCode = returnACK(r,tempData);
                        if(returnCode!=0){
                            respData.statusCode = returnCode;
                            isCommandRunning = false;
                            return returnCode;
                        }
                        convertIDG(tempData,0);
                        // Integer division drops trailing bytes; for example, a 17-byte list gives
                        // 3 entries and ignores 2 bytes. An empty list gives zero entries, an
                        // empty output array and a return of 0.
                        int numRid = tempData.resData.length/5;
                        ResDataStruct tmpData = new ResDataStruct();
                        int index = 0;
                        // Output holds 6 bytes per entry; entry i lands at offset i*6.
                        respData.resData = new byte[numRid*6];
                        for(int i=0;i<numRid;i++){
                            byte[] data = new byte[5];
                            System.arraycopy(tempData.resData,i*5,data,0,data.length);
                            // loopNum restarts for each entry, but rt and cmd carry over from the
                            // previous exchange.
                            loopNum = 0;
                            do {
                                // The payload is the 5-byte entry itself. tmpData is reused for
                                // every entry's reply.
                                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x07, data)), 0, tmpData);
                                loopNum++;
                                if (r == TaskManager.TaskStartRet.SUCCESS) {
                                    if(tmpData.resData == null){
                                        returnCode = 21;
                                        isCommandRunning = false;
                                        return returnCode;}
                                    if (tmpData.resData.length == 1 && tmpData.resData[0] == 0x00) {
                                        returnCode = 3;
                                        isCommandRunning = false;
                                        return returnCode;
                                    }
                                    rt = 9;
                                    int len =  tmpData.resData.length;
                                    if(len>11) {
                                        rt = tmpData.resData[11];
                                        cmd = tmpData.resData[10];
                                        rt = rt != 0 ? 9 : rt;
                                    }
                                }
                            } while(loopNum <= 2 &&  (rt != 0 || cmd != (byte) 0xD0));
                            returnCode = returnACK(r,tmpData);
                            // statusCode is overwritten per entry, so after the loop it reflects
                            // the last entry processed.
                            respData.statusCode = returnCode;
                            convertIDG(tmpData,0);
                            // A nonzero code, or a reply of 5 bytes or fewer, aborts the loop.
                            // respData.resData is then replaced by a copy of that reply, which
                            // discards entries already gathered.
                            if(returnCode!=0 || tmpData.resData.length <= 5){
                                respData.resData = new byte[tmpData.resData.length];
                                System.arraycopy(tmpData.resData,0,respData.resData,0,tmpData.resData.length);
                                isCommandRunning = false;
                                return returnCode;
                            }
                            // Only the first 6 bytes of each reply are kept; longer replies are
                            // truncated.
                            System.arraycopy(tmpData.resData,0,respData.resData,index,6);
                            index+=6;
                         }
                        isCommandRunning = false;
                        return returnCode;
                    }else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                        r = sendCommand_helper("72460405", 0, respData);
                    }else{
                        r = sendCommand_helper("72468404", 0, respData);
                    }
                }
                // Shared tail for the UniPay III/I V retry path and the fixed-command paths. The
                // returnACK code goes into statusCode, and convertIDG runs on respData with mode 0
                // before returning.
                returnCode = returnACK(r,respData);
                respData.statusCode = returnCode;
                convertIDG(respData,0);
                return returnCode;
            }
            return 1;
        }
        return 20;
    }

    /**
     * Delegates unchanged, so it returns the same codes as emv_removeAllCAPK.
     */
    public int ctls_removeAllCAPK(){
        return emv_removeAllCAPK();
    }

    /**
     * Only MiniSmart II, Augusta, Kiosk III and Vendi are accepted; other models get 20 before any
     * connection check. The reply lands in a local struct, so callers only see the return code.
     */
    public int emv_removeAllCAPK(){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
            return 20;
        if (device_isConnected()) {
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r;
            int rt = 9;
            int cmd = 0;
            // Kiosk III and Vendi use framed 0xD0/0x05 with up to three attempts; MiniSmart II and
            // Augusta send a fixed hex string.
            if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                isCommandRunning = true;
                int loopNum = 0;
                do {
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x05, new byte[0])), 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if(respData.resData == null){
                            isCommandRunning = false;
                            return 21;}
                        if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                            isCommandRunning = false;
                            return 3;
                        }
                        rt = 9;
                        int len =  respData.resData.length;
                        if(len>11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            rt = rt != 0 ? 9 : rt;
                        }
                    }
                } while(loopNum <= 2 &&  (rt != 0 || cmd != (byte) 0xD0));
            }else{
                r = sendCommand_helper("72460404", 0, respData);
            }
            int returnCode = returnACK(r,respData);
            respData.statusCode = returnCode;
            // Cleared on both paths, including the fixed-string path that never raised it.
            isCommandRunning = false;
            return returnCode;
        }
        return 1;
    }

    public int ctls_retrieveCRL(ResDataStruct respData){
        return emv_retrieveCRL(respData);
    }

    /**
     * Requires ICC selected and rejects UniPay and UniPay USB with 20. Kiosk III and Vendi have no
     * separate path here and must meet the same ICC condition.
     */
    public int emv_retrieveCRL(ResDataStruct respData){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
            return 20;

        if (device_isConnected()) {
            int rt = 9;
            int cmd = 0;
            TaskManager.TaskStartRet r;
            // The UniPay III and I V families use framed 0x60/0x0C with retry. The flag is raised
            // before the optional waitForVivo call.
            if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
                isCommandRunning = true;
                if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
                    waitForVivo();
                }
                int loopNum = 0;
                do {
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0C, new byte[0])), 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if(respData.resData == null){
                            isCommandRunning = false;
                            return 21;}
                        if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                            isCommandRunning = false;
                            return 3;
                        }
                        rt = 9;
                        int len =  respData.resData.length;
                        if(len>11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            rt = rt != 0 ? 9 : rt;
                        }
                    }
                } while(loopNum <= 2 &&  (rt != 0 || cmd != 0x60));
            }else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                r = sendCommand_helper("72468501", 0, respData);
            }else{
                r = sendCommand_helper("72468504", 0, respData);
            }
            int returnCode = returnACK(r,respData);
            respData.statusCode = returnCode;
            // Unlike key retrieval, the reply is passed through convertIDG with mode 2 rather than
            // 0.
            convertIDG(respData,2);
            isCommandRunning = false;
            return returnCode;
        }
        return 1;
    }

    public int ctls_removeCRL(byte[] crlList, ResDataStruct respData){
        return emv_removeCRL(crlList, respData);
    }

    /**
     * crlList must be non-null, since its length is read directly. A zero-length list returns
     * 27392 only on models whose list is not prefixed.
     */
    public int emv_removeCRL(byte[] crlList, ResDataStruct respData){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
            return 20;
        if (device_isConnected()) {
            if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
                // Prefix the list with its length, low byte first
                byte[] data = new byte[crlList.length+2];
                // Example: a 300-byte list (0x012C) gives the prefix 0x2C, 0x01 ahead of the list
                // bytes.
                data[0] = (byte)(crlList.length & 0xFF);
                data[1] = (byte)((crlList.length >> 8) & 0xFF);
                System.arraycopy(crlList,0,data,2,crlList.length);
                crlList = data;
            }
            int dataLen = crlList.length;
            if (dataLen < 1) {
                return 27392;
            }
            int rt = 9;
            int cmd = 0;
            TaskManager.TaskStartRet r;
            if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
                isCommandRunning = true;
                if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
                    waitForVivo();
                }
                int loopNum = 0;
                do {
                    // The UniPay III and I V families send the list as given, without the length
                    // prefix.
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0D, crlList)), 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if(respData.resData == null){
                            isCommandRunning = false;
                            return 21;}
                        if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                            isCommandRunning = false;
                            return 3;
                        }
                        rt = 9;
                        int len =  respData.resData.length;
                        if(len>11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            rt = rt != 0 ? 9 : rt;
                        }
                    }
                } while(loopNum <= 2 &&  (rt != 0 || cmd != 0x60));
            }else {
                // Other models append the hex form of the list to a fixed command string. For
                // MiniSmart II and Augusta that list already carries the prefix.
                r = sendCommand_helper("72468502"+Common.bytesToHex(crlList), 0, respData);
            }
            int returnCode = returnACK(r,respData);
            respData.statusCode = returnCode;
            isCommandRunning = false;
            return returnCode;
        }
        return 1;
    }

    /**
     * Only MiniSmart II and Augusta are accepted. It sends one fixed command with no retry, and
     * the code is only returned since respData is local.
     */
    public int emv_removeAllCRL(){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(!(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
            return 20;
        if (device_isConnected()) {
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r = sendCommand_helper("72468504", 0, respData);
            int returnCode = returnACK(r,respData);
            respData.statusCode = returnCode;
            return returnCode;
        }
        return 1;
    }

    /**
     * Needs ICC selected. Empty data returns 27392, which is checked before the UniPay III/I V
     * families are refused with 20. The returnACK code is returned but not stored in statusCode.
     */
    public int icc_removeCRLByRIDIndex(byte[] data, ResDataStruct respData){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(!isICCDeviceSelected())
            return 20;
        if (device_isConnected()) {
            int dataLen = data.length;
            if (dataLen < 1) {
                return 27392;
            }
            if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB))
                return 20;
            // The data bytes are appended as hex after a fixed command prefix.
            TaskManager.TaskStartRet r = sendCommand_helper("72468505"+Common.bytesToHex(data), 0, respData);
            return returnACK(r,respData);
        }
        return 1;
    }

    public int clts_setCRL(byte[] crlList, ResDataStruct respData){
        return emv_setCRL(crlList, respData);
    }

    /**
     * Builds a copy of the list with a 2-byte length prefix, low byte first. The prefix is used by
     * every model except BTPay and BTPay USB.
     */
    public int emv_setCRL(byte[] crlList, ResDataStruct respData){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
            return 20;
        if (device_isConnected()) {
            byte[] data = new byte[crlList.length+2];
            // For MiniSmart II and Augusta the low byte is reduced by 2 before the cast; for
            // example, a 10-byte list gives a prefix of 0x08, 0x00 instead of 0x0A, 0x00.
            if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
                data[0] = (byte)((crlList.length & 0xFF) - 2);
            else
                data[0] = (byte)(crlList.length & 0xFF);
            data[1] = (byte)((crlList.length >> 8) & 0xFF);
            System.arraycopy(crlList,0,data,2,crlList.length);

            int dataLen = data.length;
            if (dataLen < 1) {
                return 27392;
            }
            int rt = 9;
            int cmd = 0;
            TaskManager.TaskStartRet r;
            if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
                isCommandRunning = true;
                if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
                    waitForVivo();
                }
                int loopNum = 0;
                do {
                    // The UniPay III and I V families send the prefixed copy in framed 0x60/0x0E,
                    // resent up to three times.
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0E, data)), 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if(respData.resData == null){
                            isCommandRunning = false;
                            return 21;}
                        if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                            isCommandRunning = false;
                            return 3;
                        }
                        rt = 9;
                        int len =  respData.resData.length;
                        if(len>11) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            rt = rt != 0 ? 9 : rt;
                        }
                    }
                } while(loopNum <= 2 &&  (rt != 0 || cmd != 0x60));
            }else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
                r = sendCommand_helper("72468503"+Common.bytesToHex(crlList), 0, respData);
            else
                r = sendCommand_helper("72468503"+Common.bytesToHex(data), 0, respData);
            // BTPay and BTPay USB send the raw list after the fixed prefix, while other
            // non-UniPay-III models send the length-prefixed copy.
            int returnCode = returnACK(r,respData);
            respData.statusCode = returnCode;
            isCommandRunning = false;
            return returnCode;
        }
        return 1;
    }

    /**
     * Needs ICC selected; the UniPay III and I V families get 20. It sends a fixed command with no
     * payload, and the reply stays in respData while only the returnACK code is returned.
     */
    public int icc_getInterfaceDeviceSerialNumber(ResDataStruct respData){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(!(isICCDeviceSelected()))
            return 20;
        if (device_isConnected()) {
            if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB))
                return 20;
            TaskManager.TaskStartRet r = sendCommand_helper("72468601", 0, respData);
            return returnACK(r,respData);
        }
        return 1;
    }

    /**
     * Needs ICC selected. Empty data returns 27392, checked before the UniPay III/I V families are
     * refused with 20, and the data is sent as hex after a fixed command prefix.
     */
    public int icc_setInterfaceDeviceSerialNumber(byte[] data, ResDataStruct respData){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(!(isICCDeviceSelected()))
            return 20;
        if (device_isConnected()) {
            int dataLen = data.length;
            if (dataLen < 1) {
                return 27392;
            }
            if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB))
                return 20;
            TaskManager.TaskStartRet r = sendCommand_helper("72468603"+Common.bytesToHex(data), 0, respData);
            return returnACK(r,respData);
        }
        return 1;
    }

    /**
     * Same gating as the serial-number read: ICC selected, and not the UniPay III/I V families. It
     * sends one fixed command and returns the returnACK code without setting statusCode.
     */
    public int icc_getTerminalId(ResDataStruct respData){
        if(readyForNextCommand == false){
            return 29696;
        }
        if(!(isICCDeviceSelected()))
            return 20;
        if (device_isConnected()) {
            if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB))
                return 20;
            TaskManager.TaskStartRet r = sendCommand_helper("72468701", 0, respData);
            return returnACK(r,respData);
        }
        return 1;
    }
}
