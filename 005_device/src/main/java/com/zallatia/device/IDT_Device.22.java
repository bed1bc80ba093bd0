/*
 * Sends a family of reader commands (list entry add and remove, list clearing, and status or log
 * queries) to the attached device and reports an integer status. Every public method checks the
 * same things in the same order: the readiness flags, whether connectedDevice supports the
 * command, and whether the device is connected. Only then does it raise isCommandRunning and send.
 * Most commands are built with Common.grsiP2Command from two bytes and a payload, hex-encoded, and
 * sent through a bounded retry loop that inspects bytes 10 and 11 of the reply. A few device types
 * instead get a fixed hex string. The final send result goes through returnACK, and
 * isCommandRunning is lowered on every return after it was raised.
 */
package com.zallatia.device;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

	/**
	 * Upper bound on sends in every retry loop below. With the value 1 each loop sends once.
	 * Because the loops are do-while, a value of 0 or less still gives exactly one send.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked together with readyForCardSwipe at the top of every public method; if either is
	 * false the method returns 29696 before touching the device. Nothing in this file changes it.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, though it is written through this. It is set true just before a command exchange and
	 * reset to false on each return that follows, including the early returns for a null or
	 * one-zero-byte reply.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * Device type that every method branches on to choose support, payload framing and command
	 * bytes. With the default value, emv_removeCRL falls to the literal "72468502" branch if its
	 * other checks pass, and the VP8800-only methods return 20.
	 */
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * The checks run in this order: null respData, busy flags, device support, connection, list
	 * validation. The first failing check decides the code (27392, 29696, 20, 1, 27392), and no
	 * command is sent. On success the reply and the returnACK code are left in respData.
	 */
	public int emv_removeCRL(byte[] data, ResDataStruct respData) {

		// With no struct to record a status in, the code is only returned.
		if (respData == null)
			return 27392;

		if ((!this.readyForNextCommand) || (!readyForCardSwipe))
		{
			respData.statusCode = 29696;
			return respData.statusCode;
		}

		// The check for an ICC selection comes before the connection check, so an unsupported or
		// unselected device reports 20 even when disconnected.
		if ((!isICCDeviceSelected()) || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB))
		{
	        respData.statusCode = 20;
	        return respData.statusCode;
		}

	

        if (!device_isConnected()) {
            respData.statusCode = 1;
            return respData.statusCode;
        }

        // these readers expect the list prefixed with its length (little endian)
        if ((data != null) && ((connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)))
        {
    		// Example: a 27-byte list gives temp[0] = 27 and temp[1] = 0; a 300-byte list gives
    		// temp[0] = 44 and temp[1] = 1, since 300 = 256 + 44. Lengths above 65535 keep only
    		// their low 16 bits.
    		byte[] temp = new byte[data.length + 2];
    		temp[0] = ((byte)(data.length & 0xFF));
    		temp[1] = ((byte)(data.length >> 8 & 0xFF));
    		System.arraycopy(data, 0, temp, 2, data.length);
    		data = temp;
        }

        // VP8800 entries are 6 bytes each and other readers' entries are 9; the length prefix above
        // is not counted. A null list, an empty list, or one with a partial entry returns 27392
        // without sending anything. Example: 27 bytes passes as 3 entries on a 9-byte reader but
        // fails on VP8800, since 27 % 6 = 3.
        if ((connectedDevice != DEVICE_TYPE.DEVICE_VP8800) && (connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT)) {
            int prefixLen = ((connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)) ? 2 : 0;
            // A null list skips the prefixing above and is rejected here. An empty list on a
            // prefixing reader becomes a 2-byte array, and 2 < 1 + 2 rejects it.
            if ((data == null) || (data.length < 1 + prefixLen) || ((data.length - prefixLen) % 9 != 0)) {
                respData.statusCode = 27392;
                return respData.statusCode;
            }
	    } else {
            if ((data == null) || (data.length < 1) || (data.length % 6 != 0)) {
                respData.statusCode = 27392;
                return respData.statusCode;
            }
        }

		// These start in the "not finished" state, so if every send fails, the loop condition
		// keeps asking for another attempt until maxLoopNum is reached.
		int sw1 = 0;
	    int sw2 = 9;

		TaskManager.TaskStartRet r;
		// Raised before waitForNotification, so the flag already reads true while this method
		// waits.
		this.isCommandRunning = true;
		waitForNotification();
		// These device types take a grsiP2Command frame and go through the retry loop. Every other
		// type that passed the support check gets the literal hex command in the else branch, with
		// a single send.
		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)||(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB)||(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT)||(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB)||(connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)||(connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)||(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)||(connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)||(connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM))
        {
          String sCmd=null;
          if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ)||(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V))
          {
            // Only the non-USB VP3300_AJ and UNIPAY_I_V connections make this extra wait; their
            // USB variants go straight to sending.
            waitForVivo();
          }

          int loopNum = 0;
          if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
            // Repeats until byte 10 equals the first command byte and byte 11 is zero. Byte 10 is
            // a signed Java byte, so 0x84 in the reply reads as -124 and matches the literal here.
            // Example: a 12-byte reply with byte 10 = 0x84 and byte 11 = 0 ends the loop; byte 11
            // = 5 makes sw2 9 and asks for another send if attempts remain.
            do {
              sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)-124, (byte)5, data));
              r = sendCommand_helper(sCmd, 0, respData);
              loopNum++;
              // Only a successful send updates sw1 and sw2. After a failed send they keep the
              // previous attempt's values, which are initially "not finished".
              if (r == TaskManager.TaskStartRet.SUCCESS) {
                sw1 = 0;
                sw2 = 9;
  
                // A successful send with no reply data returns 21 at once, skipping returnACK.
                if (respData.resData == null) {
                  this.isCommandRunning = false;
                  respData.statusCode = 21;
                  return respData.statusCode;
                }
                // A reply of exactly one zero byte returns 3, also skipping returnACK.
                if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                  this.isCommandRunning = false;
                  respData.statusCode = 3;
                  return respData.statusCode;
                }
  
                // byte 10 echoes the command, byte 11 holds the status
                int len = respData.resData.length;
                sw2 = 9;
                // A reply of 11 bytes or fewer has no byte 11, so sw2 stays 9 and the attempt
                // counts as not finished. For example, an 11-byte reply is retried while attempts
                // remain.
                if (len > 11) {
                  sw2 = respData.resData[11];
                  sw1 = respData.resData[10];
                  // Any nonzero status is collapsed to 9, so the loop only distinguishes zero from
                  // nonzero; the raw status byte is not kept here.
                  if (sw2 != 0)
                    sw2 = 9;
                }
              }

            } while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));
          } else {
            do {
              // Non-VP8800 devices in the list above use first byte 96 and second byte 13 with the
              // same list data. The loop ends when byte 10 reads 96.
              sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)13, data));
              r = sendCommand_helper(sCmd, 0, respData);
              loopNum++;
              if (r == TaskManager.TaskStartRet.SUCCESS) {
                sw1 = 0;
                sw2 = 9;
  
                if (respData.resData == null) {
                  this.isCommandRunning = false;
                  respData.statusCode = 21;
                  return respData.statusCode;
                }
                if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                  this.isCommandRunning = false;
                  respData.statusCode = 3;
                  return respData.statusCode;
                }
  
                int len = respData.resData.length;
                sw2 = 9;
                if (len > 11) {
                  sw2 = respData.resData[11];
                  sw1 = respData.resData[10];
                  if (sw2 != 0)
                    sw2 = 9;
                }
              }
              // Pauses only when the while condition will run another attempt, so a finished
              // exchange or the last allowed attempt returns without delay.
              if ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != 96)))
                try {
                  // An interrupt only cuts this pause short; the next attempt still runs.
                  Thread.sleep(100L);
                } catch (InterruptedException localInterruptedException) {
                }
            }
            while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != 96)));
          }

        }
        else 
        {
    		// The list was already checked as non-null with whole entries, so the hex conversion
    		// always has data. For the two prefixing readers the length prefix is part of that
    		// hex.
    		String sCmd = "72468502" + Common.bytesToHex(data);
    		r = sendCommand_helper(sCmd, 0, respData);
        }


		// The status comes from the last send's result only; earlier attempts affect nothing but
		// the number of sends.
		int returnCode = returnACK(r, respData);
		this.isCommandRunning = false;
		respData.statusCode = returnCode;
		return respData.statusCode;
	}

	/**
	 * Takes no ResDataStruct, so only the status code reaches the caller and the reply bytes stay
	 * in a local struct. Four device types are supported; all others get 20. The busy check runs
	 * first and the connection check second.
	 */
	public int emv_removeAllCRL() {
		if ((!this.readyForNextCommand) || (!readyForCardSwipe)) {
            return 29696;
        }

        if ((connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
            ResDataStruct respData = new ResDataStruct();

            if (!device_isConnected()) {
                return 1;
            }

            // MINISMART_II and AUGUSTA take this loop with first byte -124, second byte 6 and an
            // empty payload. Unlike the other loops, no waitForNotification comes before it.
            if ((connectedDevice != DEVICE_TYPE.DEVICE_VP8800) && (connectedDevice != DEVICE_TYPE.DEVICE_VP8800_BT)) {
                int sw1 = 0;
                int sw2 = 9;

                this.isCommandRunning = true;
                byte[] data = new byte[0];
                int loopNum = 0;
                TaskManager.TaskStartRet r;
                do {
                    // The empty payload is rebuilt into the same command on each attempt; no list
                    // data is involved.
                    String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -124, (byte) 6, data));
                    r = sendCommand_helper(sCmd, 0, respData);
                    loopNum++;
                    if (r == TaskManager.TaskStartRet.SUCCESS) {
                        sw1 = 0;
                        sw2 = 9;

                        if (respData.resData == null) {
                            this.isCommandRunning = false;
                            respData.statusCode = 21;
                            return respData.statusCode;
                        }
                        if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                            this.isCommandRunning = false;
                            respData.statusCode = 3;
                            return respData.statusCode;
                        }

                        int len = respData.resData.length;
                        sw2 = 9;
                        if (len > 11) {
                            sw2 = respData.resData[11];
                            sw1 = respData.resData[10];
                            if (sw2 != 0) {
                                sw2 = 9;
                            }
                        }
                    }
                } while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));

                int returnCode = returnACK(r, respData);
                this.isCommandRunning = false;
                respData.statusCode = returnCode;
                return respData.statusCode;
            }
             
            // VP8800 types reach this point. They wait for notification and then send the fixed
            // hex command once, with no retry loop and no reply inspection before returnACK.
            this.isCommandRunning = true;
            waitForNotification();
            String sCmd = "72468504";
            TaskManager.TaskStartRet r = sendCommand_helper(sCmd, 0, respData);
            int returnCode = returnACK(r, respData);
            this.isCommandRunning = false;
            respData.statusCode = returnCode;
            return respData.statusCode;
        }

		return 20;
	}
	
	/**
	 * Supported only on the two VP8800 types; the reply stays in the caller's respData for
	 * reading. It uses second byte 3 with an empty payload.
	 */
	public int emv_retrieveCRLStatus(ResDataStruct respData) {
		if (respData == null)
			return 27392;

		 if (!this.readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return respData.statusCode;
		}

		 if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
	
			int sw1 = 0;
			int sw2 = 9;
	
			this.isCommandRunning = true;
			byte[] data = new byte[0];
			int loopNum = 0;
	
			// Waits after isCommandRunning is raised and before the first send, matching the order
			// used in emv_removeCRL.
			waitForNotification();
			TaskManager.TaskStartRet r;
			do {
				String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)-124, (byte)3, data));
				r = sendCommand_helper(sCmd, 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					sw1 = 0;
					sw2 = 9;
		
					if (respData.resData == null) {
						this.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
						this.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					}
		
					int len = respData.resData.length;
					sw2 = 9;
					// Replies too short to carry bytes 10 and 11 leave sw2 at 9, so they are
					// treated as incomplete and resent while attempts remain.
					if (len > 11) {
						sw2 = respData.resData[11];
						sw1 = respData.resData[10];
						if (sw2 != 0)
							sw2 = 9;
					}
				}
			} while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));
	        
	        int returnCode = returnACK(r, respData);
	        // Called after returnACK has produced the status. Its return value is ignored, and the
	        // status stored next comes from returnACK.
	        convertIDG(respData, 0);
	        this.isCommandRunning = false;
	        respData.statusCode = returnCode;
	        return respData.statusCode;
	    } else {
			 respData.statusCode = 20;
			 return respData.statusCode;
		 }
		
	}

	/**
	 * Supported only on the two VP8800 types; the reply is left in the caller's respData. Unlike
	 * the other queries it sends a non-empty fixed payload with second byte 12.
	 */
	public int emv_retrieveExceptionList(ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if (!this.readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return respData.statusCode;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
	
			int sw1 = 0;
			int sw2 = 9;
	
			this.isCommandRunning = true;
			// The payload is four bytes: the character '0' (0x30) followed by three zero bytes
			// from array initialisation.
			byte[] data = new byte[4];
			data[0] = '0';
	
			int loopNum = 0;
	
			waitForNotification();
			TaskManager.TaskStartRet r;
			do {
				String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)-124, (byte)12, data));
				r = sendCommand_helper(sCmd, 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					sw1 = 0;
					sw2 = 9;
		
					if (respData.resData == null) {
						this.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
						this.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					}
		
					int len = respData.resData.length;
					sw2 = 9;
					if (len > 11) {
						sw2 = respData.resData[11];
						sw1 = respData.resData[10];
						if (sw2 != 0)
							sw2 = 9;
					}
				}
			} while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));
	        
	        int returnCode = returnACK(r, respData);
	        convertIDG(respData, 0);
	        this.isCommandRunning = false;
	        respData.statusCode = returnCode;
	        return respData.statusCode;
	    } else {
			 respData.statusCode = 20;
			 return respData.statusCode;
		 }
		
	}

	/**
	 * The caller's bytes are passed to grsiP2Command unchanged, with second byte 9 and no length
	 * or null checks, unlike emv_removeCRL. The reply lands in a local struct, so only the code is
	 * returned.
	 */
	public int emv_setException(byte[] data) {
		if ((!this.readyForNextCommand) || (!readyForCardSwipe)) {
            return 29696;
        }

        if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
            if (!device_isConnected()) {
                return 1;
            }

            int sw1 = 0;
            int sw2 = 9;

            ResDataStruct respData = new ResDataStruct();

            this.isCommandRunning = true;

            int loopNum = 0;

            waitForNotification();
            TaskManager.TaskStartRet r;
            do {
                // The same data array is re-encoded on every attempt, so a retry sends an
                // identical command.
                String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -124, (byte) 9, data));
                r = sendCommand_helper(sCmd, 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    sw1 = 0;
                    sw2 = 9;

                    if (respData.resData == null) {
                        this.isCommandRunning = false;
                        respData.statusCode = 21;
                        return respData.statusCode;
                    }
                    if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                        this.isCommandRunning = false;
                        respData.statusCode = 3;
                        return respData.statusCode;
                    }

                    int len = respData.resData.length;
                    sw2 = 9;
                    if (len > 11) {
                        sw2 = respData.resData[11];
                        sw1 = respData.resData[10];
                        if (sw2 != 0)
                            sw2 = 9;
                    }
                }
            } while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));

            int returnCode = returnACK(r, respData);
            convertIDG(respData, 0);
            this.isCommandRunning = false;
            respData.statusCode = returnCode;
            return respData.statusCode;
        } else {
            return 20;
        }

	}

	/**
	 * Mirrors emv_setException, but with second byte 10. The caller's data goes out unvalidated
	 * and the reply content is discarded after returnACK and convertIDG.
	 */
	public int emv_removeException(byte[] data) {
		if ((!this.readyForNextCommand) || (!readyForCardSwipe)) {
            return 29696;
        }

        if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
            if (!device_isConnected()) {
                return 1;
            }
            int sw1 = 0;
            int sw2 = 9;

            ResDataStruct respData = new ResDataStruct();

            this.isCommandRunning = true;

            int loopNum = 0;

            waitForNotification();
            TaskManager.TaskStartRet r;
            do {
                // Only the second byte differs from emv_setException; framing, retry and status
                // handling are identical.
                String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -124, (byte) 10, data));
                r = sendCommand_helper(sCmd, 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    sw1 = 0;
                    sw2 = 9;

                    if (respData.resData == null) {
                        this.isCommandRunning = false;
                        respData.statusCode = 21;
                        return respData.statusCode;
                    }
                    if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                        this.isCommandRunning = false;
                        respData.statusCode = 3;
                        return respData.statusCode;
                    }

                    int len = respData.resData.length;
                    sw2 = 9;
                    if (len > 11) {
                        sw2 = respData.resData[11];
                        sw1 = respData.resData[10];
                        if (sw2 != 0)
                            sw2 = 9;
                    }
                }
            } while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));

            int returnCode = returnACK(r, respData);
            convertIDG(respData, 0);
            this.isCommandRunning = false;
            respData.statusCode = returnCode;
            return respData.statusCode;
        } else {
            return 20;
        }

	}

	/**
	 * Supported only on the two VP8800 types. It sends an empty payload with second byte 11 and
	 * returns only the status code.
	 */
	public int emv_removeAllExceptions() {
		if ((!this.readyForNextCommand) || (!readyForCardSwipe)) {
            return 29696;
        }

        if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
            if (!device_isConnected()) {
                return 1;
            }

            int sw1 = 0;
            int sw2 = 9;

            ResDataStruct respData = new ResDataStruct();
            this.isCommandRunning = true;

            byte[] data = new byte[0];
            int loopNum = 0;

            // As in the other VP8800 methods, the wait happens once, before the loop, and not
            // between retries.
            waitForNotification();
            TaskManager.TaskStartRet r;
            do {
                String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -124, (byte) 11, data));
                r = sendCommand_helper(sCmd, 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    sw1 = 0;
                    sw2 = 9;

                    if (respData.resData == null) {
                        this.isCommandRunning = false;
                        respData.statusCode = 21;
                        return respData.statusCode;
                    }
                    if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                        this.isCommandRunning = false;
                        respData.statusCode = 3;
                        return respData.statusCode;
                    }

                    int len = respData.resData.length;
                    sw2 = 9;
                    if (len > 11) {
                        sw2 = respData.resData[11];
                        sw1 = respData.resData[10];
                        if (sw2 != 0)
                            sw2 = 9;
                    }
                }
            } while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));

            int returnCode = returnACK(r, respData);
            convertIDG(respData, 0);
            this.isCommandRunning = false;
            respData.statusCode = returnCode;
            return respData.statusCode;
        } else {
            return 20;
        }

	}

	/**
	 * Supported only on the two VP8800 types. It sends an empty payload with second byte 8 and
	 * leaves the reply in the caller's respData.
	 */
	public int emv_retrieveExceptionLogStatus(ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if (!this.readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return respData.statusCode;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
	
			int sw1 = 0;
			int sw2 = 9;
	
			this.isCommandRunning = true;
			byte[] data = new byte[0];
			int loopNum = 0;
	
			waitForNotification();
			TaskManager.TaskStartRet r;
			do {
				String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)-124, (byte)8, data));
				r = sendCommand_helper(sCmd, 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					sw1 = 0;
					sw2 = 9;
		
					if (respData.resData == null) {
						this.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					// A one-byte reply that is not zero falls through to the length check and,
					// being shorter than 12 bytes, counts as not finished.
					if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
						this.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					}
		
					int len = respData.resData.length;
					sw2 = 9;
					if (len > 11) {
						sw2 = respData.resData[11];
						sw1 = respData.resData[10];
						if (sw2 != 0)
							sw2 = 9;
					}
				}
			} while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));
	        
	        int returnCode = returnACK(r, respData);
	        convertIDG(respData, 0);
	        this.isCommandRunning = false;
	        respData.statusCode = returnCode;
	        return respData.statusCode;
	    } else {
			 respData.statusCode = 20;
			 return respData.statusCode;
		 }
		
	}

	/**
	 * Supported only on the two VP8800 types. It sends an empty payload with second byte 1 and
	 * returns only the status code, since the reply stays in a local struct.
	 */
	public int emv_removeTransactionLog() {
		if (!this.readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }

        if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
            if (!device_isConnected()) {
                return 1;
            }
            int sw1 = 0;
            int sw2 = 9;

            ResDataStruct respData = new ResDataStruct();

            this.isCommandRunning = true;

            byte[] data = new byte[0];
            int loopNum = 0;

            waitForNotification();
            TaskManager.TaskStartRet r;
            do {
                String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) -124, (byte) 1, data));
                r = sendCommand_helper(sCmd, 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    sw1 = 0;
                    sw2 = 9;

                    if (respData.resData == null) {
                        this.isCommandRunning = false;
                        respData.statusCode = 21;
                        return respData.statusCode;
                    }
                    if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                        this.isCommandRunning = false;
                        respData.statusCode = 3;
                        return respData.statusCode;
                    }

                    int len = respData.resData.length;
                    sw2 = 9;
                    if (len > 11) {
                        sw2 = respData.resData[11];
                        sw1 = respData.resData[10];
                        if (sw2 != 0)
                            sw2 = 9;
                    }
                }
            } while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));

            int returnCode = returnACK(r, respData);
            convertIDG(respData, 0);
            this.isCommandRunning = false;
            respData.statusCode = returnCode;
            return respData.statusCode;
        } else {
            return 20;
        }

	}

	/**
	 * Supported only on the two VP8800 types. It sends an empty payload with second byte 0 and
	 * leaves the reply and status in the caller's respData.
	 */
	public int emv_retrieveTransactionLogStatus(ResDataStruct respData) {
		if (respData == null)
			return 27392;

		if (!this.readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return respData.statusCode;
		}

		if ((connectedDevice == DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT)) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
	
			int sw1 = 0;
			int sw2 = 9;
	
			this.isCommandRunning = true;
			byte[] data = new byte[0];
			int loopNum = 0;
	
			waitForNotification();
			TaskManager.TaskStartRet r;
			do {
				String sCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)-124, (byte)0, data));
				r = sendCommand_helper(sCmd, 0, respData);
				loopNum++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					sw1 = 0;
					sw2 = 9;
		
					if (respData.resData == null) {
						this.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
						this.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					}
		
					int len = respData.resData.length;
					sw2 = 9;
					if (len > 11) {
						sw2 = respData.resData[11];
						sw1 = respData.resData[10];
						if (sw2 != 0)
							sw2 = 9;
					}
				}
			} while ((loopNum < maxLoopNum) && ((sw2 != 0) || (sw1 != -124)));
	        
	        // With maxLoopNum at 1 there is exactly one attempt, so its send result alone decides
	        // the returned code.
	        int returnCode = returnACK(r, respData);
	        convertIDG(respData, 0);
	        this.isCommandRunning = false;
	        respData.statusCode = returnCode;
	        return respData.statusCode;
	    } else {
			 respData.statusCode = 20;
			 return respData.statusCode;
		 }
		
	}
}
