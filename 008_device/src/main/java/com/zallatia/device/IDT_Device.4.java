/*
 * Builds device commands as hex strings, sends them through sendCommand_helper, and turns the
 * replies into int status codes or byte arrays. Each public method first checks
 * readyForNextCommand and readyForCardSwipe. It then uses the static connectedDevice to decide
 * whether the command is supported, returning 20 when it is not, and which request form to send.
 * Around each exchange the static isCommandRunning is set before waitForNotification and the send,
 * and it is cleared again on every return path after that. Requests framed by Common.grsiP2Command
 * are polled up to maxLoopNum times, 100 ms apart, until reply byte 11 is 0 and byte 10 echoes the
 * request's first byte; most methods then map the outcome to a code with returnACK.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import java.util.Arrays;
import java.util.Locale;

/**
 * Most of the state here is static, so the flags and the selected device type are shared by every
 * instance; only _fwTool and readyForNextCommand belong to one object.
 */
public class IDT_Device {
    /**
     * Used only by device_updateFirmware, which returns 9 without sending anything when this is
     * null.
     */
    private FirmwareUpdateTool _fwTool;
    /**
     * Caps every polling loop below. With the default of 1, each loop sends exactly one request.
     * With 3, a loop sends at most three requests and sleeps at most twice, 200 ms in total,
     * between them.
     */
    public static int maxLoopNum = 1;
    /**
     * Checked together with readyForCardSwipe at the start of each public command; if either is
     * false the command is refused before anything is sent.
     */
    private boolean readyForNextCommand = true;
    /**
     * Set only after device_setBurstMode gets a 0 acknowledgement: false for mode 0, true for any
     * other mode.
     */
    public static boolean isBurstModeOn = false;
    /**
     * Read by device_setBurstMode to decide whether cardSeated is cleared.
     */
    public static boolean isAutoPollOn = false;
    /**
     * True from just before waitForNotification until the command's result is known.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Cleared by device_setBurstMode whenever burst mode ends up on or auto-poll is off.
     */
    public static boolean cardSeated = false;
    /**
     * Chooses the request format in each method and whether the method runs at all; it starts as
     * DEVICE_UNIMAG.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * device_controlBeep and device_selfCheck return 20 while this is false.
     */
    public static boolean _isTTK = false;

    /**
     * Returns null when the reader is not ready or not connected. Otherwise there are three paths.
     * UNIMAG, UNIJACK and BTMAG send a fixed string and trim the acknowledged reply. The VP3300,
     * UniPay, Kiosk, Vendi, VP2000, NEO2 and VP8800 group polls a framed request and reads a
     * length-prefixed version. Every other type sends "7831" and is trimmed like the second group
     * of the ACK path.
     */
    public byte[] getFirmwareVersionForTTK() {
        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return null;
        }
        if (!this.device_isConnected()) {
            return null;
        }
       
        int loopNum = 0;
        // rt starts at 9 so the loop cannot treat a missing or short reply as success. cmd
        // starting at 41 is harmless because rt is reset to 9 on every parsed pass.
        int rt = 9;
        int cmd = 41;
        byte[] firVersion = null;

        ResDataStruct respData = new ResDataStruct();
        
        // The early returns above never set this flag, so they don't need to clear it.
        isCommandRunning = true;
        waitForNotification();
        TaskManager.TaskStartRet r;
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            r = this.sendCommand_helper("0252220371", 0, respData);
        } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            r = this.sendCommand_helper("7831", 0, respData);
        } else {
            // Only these two types wait through waitForVivo before the first framed request.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                this.waitForVivo();
            }

            do {
                r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)41, (byte)0, new byte[0])), 0, respData);
                ++loopNum;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    // A successful send with no reply data, or a reply of just one zero byte, ends
                    // the command with null.
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return null;
                    }
                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        isCommandRunning = false;
                        return null;
                    }

                    // Reset on each pass, so a reply of 13 bytes or fewer cannot keep the status
                    // from an earlier reply.
                    rt = 9;
                    int len = respData.resData.length;
                    // byte 10 holds the echoed command, byte 11 the status code
                    if (len > 13) {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        // Version bytes are copied only on status 0 with an echoed command of 41,
                        // the same echo the early exit below looks for, so with maxLoopNum at
                        // 1 a single reply decides the result.
                        if (rt == 0 && cmd == 41 && len > 16) {
                            // The length byte is masked to read as unsigned. For example, a
                            // 30-byte reply with byte 16 = 10 passes the bound check (17 + 10 = 27
                            // ≤ 30) and copies bytes 17 to 26. Byte 16 = 20 fails the check (37 >
                            // 30), and firVersion keeps its earlier value.
                            int firVLen = respData.resData[16] & 255;
                            if (17 + firVLen <= len) {
                                firVersion = new byte[firVLen];
                                System.arraycopy(respData.resData, 17, firVersion, 0, firVLen);
                            }
                        }
                    }
                }

                // Stops after the last allowed attempt or as soon as a reply shows status 0
                // echoing 41. When a send is not SUCCESS, rt and cmd keep the values from the
                // previous pass.
                if (loopNum >= maxLoopNum || rt == 0 && cmd == 41) {
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                	 
                }
            } while (loopNum < maxLoopNum && (rt != 0 || cmd != 41));

            isCommandRunning = false;
            return firVersion;
        }

        // Only the non-polling types reach here. The reply is trimmed only when returnACK yields 0
        // and data is present; otherwise null is returned.
        int ec = this.returnACK(r, respData);
        if (ec == 0 && respData.resData != null) {
            byte[] buff = respData.resData;
            int len = respData.resData.length;
            int startPos;
            int respLen;
            // For this group copyOfRange takes the bytes from index 2 up to, but not including,
            // len - 2; a 12-byte reply gives bytes 2 to 9. The other group uses index 4 to len -
            // 3, so a 12-byte reply gives bytes 4 to 8.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                startPos = 2;
                respLen = len - 2;
            } else {
                startPos = 4;
                respLen = len - 3;
            }

            // copyOfRange throws when the start is past the end. This guard therefore leaves
            // firVersion null for short replies; for example, with the second layout, len 6 gives
            // respLen 3, which is less than 4.
            if (startPos <= len && startPos <= respLen) {
                firVersion = Arrays.copyOfRange(buff, startPos, respLen);
            }
        }

        isCommandRunning = false;
        return firVersion;
    }
    
    /**
     * Validates the firmware lines before handing the whole array to _fwTool. It returns 29696
     * when not ready, 20 for unlisted device types, and 27392 for a null array, a missing header
     * or a wrong header. Otherwise it returns 0 or 9 depending on the update.
     */
    public int device_updateFirmware(String[] commands) {
        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return 29696;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        }
        if (commands == null) {
            return 27392;
        } else {
            int start = 0;
            int i;
            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
                // locate the firmware header line
                for(i = 0; i < commands.length && !commands[i].contains("- 1M"); ++i) {
                }
                start = i;
            }

            if (start == commands.length) {
                return 27392;
            } else {
                // VP3300_AJ_USB and VP3300_BT_USB require the header "#Unipay III - 1M", and
                // UNIPAY_I_V_USB requires "#Unipay 1.5 - 1M". The match covers the whole line and
                // ignores case, so extra characters such as trailing spaces fail it. The remaining
                // allowed types accept any header line.
                if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) {
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && !commands[start].equalsIgnoreCase("#Unipay 1.5 - 1M")) {
                        return 27392;
                    }
                } else if (!commands[start].equalsIgnoreCase("#Unipay III - 1M")) {
                    return 27392;
                }

                isCommandRunning = true;
                waitForNotification();
                if (_fwTool != null) {
                    // The tool receives the full array, including any lines before the header.
                    _fwTool.setFmFile(commands);
                    if (_fwTool.updateFirmware()) {
                        isCommandRunning = false;
                        return 0;
                    } else {
                        isCommandRunning = false;
                        return 9;
                    }
                } else {
                    isCommandRunning = false;
                    return 9;
                }
            }
        }
    }
    
    /**
     * Checks run in a fixed order: ready, connected, AUGUSTA only, _isTTK, then the frequency and
     * duration ranges. A failing range check returns 27392 before isCommandRunning is set.
     */
    public int device_controlBeep(int index, int frequency, int duration) {
        
        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return 29696;
        }
        
        if (!this.device_isConnected()) {
            return 1;
        }
        
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }
        
        if(!_isTTK) {
			return 20;
		}

        if(frequency<1000 || frequency>20000) {
            return 27392;
        }
    	
    	// The upper bound is 0xFFFF - 10 = 65525, so the duration always fits in the two bytes
    	// built below.
    	if(duration<1 || duration> (0xFFFF-10)) {
    		return 27392;
    	}
    	
        isCommandRunning = true;
        waitForNotification();

        byte _index;
        // Only the low eight bits of index are sent; for example, 257 becomes 0x01.
        _index=(byte)(index&0xFF);
        
        // frequency and duration as big-endian 16-bit values
        byte[] t1 = new byte[2];
        byte[] t2 = new byte[2];
        // For example, frequency 2000 = 0x07D0 gives t1 = {0x07, 0xD0}, and duration 300 = 0x012C
        // gives t2 = {0x01, 0x2C}.
        t1[1] = (byte)(frequency%256);
        t1[0] = (byte)(frequency/256); 
        
        t2[1] = (byte)(duration%256);
        t2[0] = (byte)(duration/256); 
        
        String s1 = Common.getHexStringFromBytes(t1);
        String s2 = Common.getHexStringFromBytes(t2);        
        s1 = s1+s2;
        
        // The index is formatted as two uppercase hex digits, so index 3 becomes "03". It goes
        // between the fixed prefix and the frequency and duration bytes.
        String cmd = "784604"+String.format(Locale.US, "%02X", _index)+s1;

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = this.sendCommand_helper(cmd, 60, respData);
        isCommandRunning = false;
        return this.returnACK(r, respData);
    }
    /**
     * Runs only for AUGUSTA and needs no _isTTK check. The intervals become four uppercase hex
     * digits each, which is exactly four digits only for values 0 to 65535.
     */
    public int device_controlLED(byte indexLED, byte control, int intervalOn, int intervalOff) {
        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return 29696;
        } else if (!this.device_isConnected()) {
            return 1;
        } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        } else {
            isCommandRunning = true;
            waitForNotification();
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r;
            // For example, intervalOn 500 and intervalOff 250 give "01F4" + "00FA". The string is
            // built even when the short command below leaves it out.
            String val = String.format(Locale.US, "%04X", intervalOn) + String.format(Locale.US, "%04X", intervalOff);
            // intervals are only sent when bit 1 of control is set
            if ((control & 2) == 2) {
                // Byte arguments format as unsigned, so control (byte)0xC3 prints "C3" and has bit
                // 1 set. Control 0x01 would take the shorter branch without the intervals.
                r = this.sendCommand_helper("784606" + String.format(Locale.US, "%02X", indexLED) + String.format(Locale.US, "%02X", control) + val, 0, respData);
            } else {
                r = this.sendCommand_helper("784606" + String.format(Locale.US, "%02X", indexLED) + String.format(Locale.US, "%02X", control), 0, respData);
            }

            isCommandRunning = false;
            return this.returnACK(r, respData);
        }
    }

    public int device_controlLED_ICC(int controlMode, int interval) {

        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return 29696;
        }
        
        if (!this.device_isConnected()) {
            return 1;
        }
        
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            return 20;
        }
        
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        
        // For example, controlMode 1 and interval 500 produce "7246" + "20" + "01" + "01F4".
        String cmd = "7246"+"20"+String.format(Locale.US, "%02X", controlMode)+String.format(Locale.US, "%04X", interval);
        
        TaskManager.TaskStartRet r = this.sendCommand_helper(cmd, 0, respData);
        isCommandRunning = false;
        return this.returnACK(r, respData);
    }
    
    /**
     * Polls a framed request built from 3 and 64 until it gets status 0 with an echo of 3. A null
     * reply returns 21, and a single zero byte returns 3. If the first phase ends on status 11, a
     * second request built from 3 and 0 is polled the same way. Card data is then parsed from the
     * last reply into cardData.
     */
    public int device_getTransactionResults(IDTMSRData cardData) {
        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return 29696;
        }
        if (!this.device_isConnected()) {
            return 1;
        }
        if (cardData == null) {
            return 27392;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        } else {
            isCommandRunning = true;
            waitForNotification();
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r;
            int loopNum = 0;
            int cmdStat = 9;
            // startPos holds the echoed command byte, reply byte 10, not a position; its starting
            // value 3 is overwritten by any reply longer than 13 bytes.
            int startPos = 3;

            do {
                r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)3, (byte)64, new byte[0])), 10, respData);
                ++loopNum;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    }

                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        isCommandRunning = false;
                        return 3;
                    }

                    cmdStat = 9;
                    int len = respData.resData.length;
                    if (len > 13) {
                        cmdStat = respData.resData[11];
                        startPos = respData.resData[10];
                    }
                }

                if (loopNum >= maxLoopNum || cmdStat == 0 && startPos == 3) {
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                	 
                }
            } while (loopNum < maxLoopNum && (cmdStat != 0 || startPos != 3));

            // status 11: fetch the results with a follow-up request
            if (r == TaskManager.TaskStartRet.SUCCESS && cmdStat == 11) {
                // The counter is reset so the follow-up request gets its own full maxLoopNum
                // attempts. The same respData object is passed again.
                loopNum = 0;

                do {
                    r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)3, (byte)0, new byte[0])), 0, respData);
                    ++loopNum;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if (respData.resData == null) {
                            isCommandRunning = false;
                            return 21;
                        }

                        if (respData.resData.length == 1 && respData.resData[0] == 0) {
                            isCommandRunning = false;
                            return 3;
                        }

                        cmdStat = 9;
                        int len = respData.resData.length;
                        if (len > 13) {
                            cmdStat = respData.resData[11];
                            startPos = respData.resData[10];
                        }
                    }

                    if (loopNum >= maxLoopNum || cmdStat == 0 && startPos == 3) {
                        break;
                    }

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    	
                    }
                } while (loopNum < maxLoopNum && (cmdStat != 0 || startPos != 3));
            }

            int returnCode = this.returnACK(r, respData);
            // These three codes from returnACK are reported as 0. For example, 60976 is both
            // returned and stored in cardData.result as 0.
            if (returnCode == 60963 || returnCode == 60976 || returnCode == 60977) {
                returnCode = 0;
            }

            respData.statusCode = returnCode;
            // Parsing runs whatever the code is. result is assigned afterwards, so cardData.result
            // ends up equal to the returned code.
            Common.parseCardData3in1(respData.resData, cardData);
            cardData.result = returnCode;
            isCommandRunning = false;
            return returnCode;
        }
    }
    

    /**
     * Needs _isTTK but does not check the device type. UNIPAY_I_V and its USB form poll a framed
     * request built from 199 and 59; every other type sends the fixed "7846500100" once. Null and
     * single-zero replies return 21 and 3, as in device_getTransactionResults.
     */
    public int device_selfCheck() {
        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return 29696;
        }
        if (!this.device_isConnected()) {
            return 1;
        }
        if(!_isTTK) {
			return 20;
		}
        isCommandRunning = true;
        waitForNotification();

        int loopNum = 0;
        int cmdStat = 9;
        int cmd = 0;
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
            r = this.sendCommand_helper("7846500100", 0, respData);
        } else {
            this.waitForVivo();

            do {
                r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)199, (byte)59, new byte[0])), 0, respData);
                ++loopNum;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    }

                    if (respData.resData.length == 1 && respData.resData[0] == 0) {
                        isCommandRunning = false;
                        return 3;
                    }

                    cmdStat = 9;
                    int len = respData.resData.length;
                    // Reading byte 11 needs at least 12 bytes. Any nonzero status is turned into
                    // 9, so only 0 can end the loop early.
                    if (len > 11) {
                        cmdStat = respData.resData[11];
                        cmd = respData.resData[10];
                        if (cmdStat != 0) {
                            cmdStat = 9;
                        }
                    }
                }

                // the echoed command byte is signed, so 0xC7 reads as -57
                if (loopNum >= maxLoopNum || cmdStat == 0 && cmd == -57) {
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                	
                }
            } while (loopNum < maxLoopNum && (cmdStat != 0 || cmd != -57));
        }

        isCommandRunning = false;
        return this.returnACK(r, respData);
    }
    

    private static boolean _ignorePing = false;
    /**
     * Set true by pingVivoTech whenever the ping reply has more than one byte.
     */
    private static boolean _vivoAlive = false;

    void waitForVivo() {}

    /**
     * True only while pingVivoTech's send is in progress.
     */
    private static boolean pingRequest = false;

    /**
     * Returns 1 when not connected. It skips the readiness gates and the isCommandRunning
     * handling, and it derives its result with returnResult from the send outcome alone. The reply
     * is used only to set _vivoAlive.
     */
    int pingVivoTech() {
        int ec = 1;
        if (!this.device_isConnected()) {
            return ec;
        } else {
            ResDataStruct respData = new ResDataStruct();
            pingRequest = true;
            TaskManager.TaskStartRet r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)24, (byte)1, new byte[0])), 0, respData);
            pingRequest = false;
            if (respData.resData != null && respData.resData.length > 1) {
                _vivoAlive = true;
            }

            return this.returnResult(r);
        }
    }

    /**
     * The device type is checked before the connection, so an unsupported type returns 20 even
     * when disconnected. Each pass reads the reply whatever the send result, treating null data as
     * length 0. cmdStat and startPos are not reset, so a reply of 11 bytes or fewer leaves the
     * values from an earlier pass.
     */
    public int device_pingDevice() {
        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return 29696;
        } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        } else if (!this.device_isConnected()) {
            return 1;
        } else {
            isCommandRunning = true;
            waitForNotification();
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r;
            int loopNum = 0;
            int cmdStat = 9;
            int startPos = 0;

            do {
                r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)24, (byte)1, new byte[0])), 0, respData);
                ++loopNum;
                int len = respData.resData == null ? 0 : respData.resData.length;
                if (len > 11) {
                    startPos = respData.resData[10];
                    cmdStat = respData.resData[11];
                }

                if (loopNum >= maxLoopNum || cmdStat == 0 && startPos == 24) {
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            } while (loopNum < maxLoopNum && (cmdStat != 0 || startPos != 24));

            isCommandRunning = false;
            return this.returnACK(r, respData);
        }
    }

    
    /**
     * Polls a framed request built from 4 and 0 whose four payload bytes end with mode, until
     * status 0 with an echo of 4. Only a 0 acknowledgement changes the flags; on failure they keep
     * their previous values.
     */
    public int device_setBurstMode(byte mode) {
        if (!this.readyForNextCommand || !this.readyForCardSwipe) {
            return 29696;
        } else if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return 20;
        } else if (!this.device_isConnected()) {
            return 1;
        } else {
            isCommandRunning = true;
            waitForNotification();
            ResDataStruct respData = new ResDataStruct();
            TaskManager.TaskStartRet r;
            int loopNum = 0;
            int cmdStat = 9;
            int startPos = 0;

            do {
                r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)4, (byte)0, new byte[]{(byte) 255, (byte) 247, (byte) 1, (byte)mode})), 0, respData);
                ++loopNum;
                int len = respData.resData == null ? 0 : respData.resData.length;
                if (len > 11) {
                    startPos = respData.resData[10];
                    cmdStat = respData.resData[11];
                }

                if (loopNum >= maxLoopNum || cmdStat == 0 && startPos == 4) {
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            } while (loopNum < maxLoopNum && (cmdStat != 0 || startPos != 4));

            int ret = this.returnACK(r, respData);
            if (ret == 0) {
                if (mode == 0) {
                    isBurstModeOn = false;
                } else {
                    isBurstModeOn = true;
                }

                // cardSeated is kept only when burst mode is off and auto-poll is on. For example,
                // mode 0 with isAutoPollOn true leaves it unchanged, while mode 1 clears it.
                if (isBurstModeOn || !isAutoPollOn) {
                    cardSeated = false;
                }
            }

            isCommandRunning = false;
            return ret;
        }
    }
}
