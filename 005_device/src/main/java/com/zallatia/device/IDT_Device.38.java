/*
 * Sends commands to a connected reader and interprets the replies. Each public method checks the
 * shared ready flags, the connected device type and the connection state, and validates its
 * arguments. It then packs them into a payload, builds a command from two code bytes plus that
 * payload, and sends its hex-string form through sendCommand_helper into a ResDataStruct. A
 * do-while loop repeats the send, up to the static maxLoopNum, while reply byte 11 is nonzero or
 * byte 10 differs from the first code byte. Null or single-zero replies end early; otherwise
 * returnACK supplies the result code, convertIDG is applied, and the code is returned and stored
 * in statusCode.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {
    /**
     * Caps the sends per command. loopNum is already 1 after the first send, so with this initial
     * value every loop body runs exactly once. Because the field is public and static, changing it
     * changes retry behaviour for all instances and all methods.
     */
    public static int maxLoopNum = 1;
	/**
	 * Public commands need this and readyForCardSwipe both true; if either is false they return
	 * 29696 without touching the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Raised just before waitForNotification in each command and lowered again before every return
	 * that follows that point. It is shared by all instances.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
	/**
	 * Static, so one device type governs every instance. DEVICE_UNIMAG passes none of the type
	 * checks below, so every command returns 20 until this value changes.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    
	/**
	 * Rejects a null respData, busy flags, an unsupported device type and a disconnected device,
	 * in that order. All but the first also set respData.statusCode. It then sends code bytes
	 * 0x2C/0x41 with the node codes as payload.
	 */
	public int felica_requestService(byte[] nodeCode, ResDataStruct respData) {
		if (respData != null) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ) {
					respData.statusCode = 20;
					return 20;
				}
				if (!device_isConnected()) {
					respData.statusCode = 1;
					return 1;
				}
				// A null or empty nodeCode yields 27392 before isCommandRunning is raised, so the
				// flag needs no reset on this path.
				if ( (nodeCode != null) && (nodeCode.length >= 1) ) {
					TaskManager.TaskStartRet r;
					int cmd = 0;
					int rt = 9;
					int len;
					isCommandRunning = true;
					waitForNotification();
					int loopNum = 0;
					
					// Payload layout: a leading 2, a count byte, then the raw node codes. For a
					// 4-byte nodeCode the array has 6 bytes: 2, 2, then the four bytes. With an
					// odd length such as 3, integer division makes the count 1.
					byte[] data = new byte[ 2+nodeCode.length ];
					data[0] = 2;
					data[1] = (byte) (nodeCode.length/2); // number of 2-byte node codes
					System.arraycopy(nodeCode, 0, data, 2, nodeCode.length);
					
					do {
						String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x2C, (byte) 0x41, data ));		
						r = sendCommand_helper (command, 0, respData);
						loopNum ++;
						if (r == TaskManager.TaskStartRet.SUCCESS) {
							// A successful send with no reply data ends the call with 21, skipping
							// returnACK and convertIDG.
							if (respData.resData == null) {
								isCommandRunning = false;
								respData.statusCode = 21;
								return 21;
							} else if ((respData.resData.length == 1)
									&& (respData.resData[0] == 0)) {
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							} else {
								rt = 9;
								len = respData.resData.length;

								// Bytes 10 and 11 exist only when the reply is longer than 11
								// bytes. For a shorter reply, rt stays 9 and cmd keeps its
								// previous value, so the retry condition still holds.
								if (len > 11) {
									cmd = respData.resData[10];
									rt = respData.resData[11];

									// Any nonzero status byte collapses to 9, so the loop only
									// distinguishes 0 from not-0.
									if (rt != 0) {
										rt = 9;
									}
								}
							}
						}
						// wait before retrying
						if ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != 0x2C) ) ) {
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
							}
						}
					} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != 0x2C) ) );
					// r and respData come from the last attempt, so the returned code reflects
					// that attempt even when earlier ones differed.
					int returnCode = returnACK(r, respData);
					convertIDG(respData, 0);
					isCommandRunning = false;
					respData.statusCode = returnCode;
					return returnCode;
				} else {
					respData.statusCode = 27392;
					return 27392;
				}
			} else {
				respData.statusCode = 29696;
				return 29696;
			}
		} else {
			// With no respData there is nowhere to store a status, so only the code is returned.
			return 27392;
		}
	}
	/**
	 * Reads a big-endian length from reply bytes 12–13 and drops the first length+16 bytes. For
	 * example, bytes 0x00,0x05 skip 21 bytes. This happens only if at least 16 bytes remain, and
	 * resData is then replaced by that tail. In that case it finishes like a command (returnACK,
	 * convertIDG, flag cleared, statusCode set) and returns true. Otherwise it returns false and
	 * leaves respData untouched.
	 */
	private boolean checkSecondResponse(TaskManager.TaskStartRet r, ResDataStruct respData) {
		boolean flag = false;
		if (respData != null && respData.resData != null && respData.resData.length != 0) {
			if (respData.resData.length > 13) {
				int CCH = (((int) respData.resData[12] & 0x00ff) * 256) + ((int) respData.resData[13] & 0x00ff);
				int len = respData.resData.length;
				if (len > CCH+16) {
					if (len-(CCH+16) < 16)
						return flag;
					else
					{
						byte[] newData = new byte[len-(CCH+16)];
						System.arraycopy(respData.resData, CCH+16, newData,0,len-(CCH+16));
						respData.resData= newData;
					}
				} else
					return flag;
			} else 
				return flag;
		} else 
			return flag;
		
		int returnCode = returnACK(r, respData);
		convertIDG(respData,0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return true;
	}
	// PIN related commands
		public int pin_getEncryptedOnlinePIN(int keyType, int timeout) {
			// The code is only returned. The ResDataStruct made below is local, so the caller
			// never sees reply bytes or statusCode.
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				// timeout must fit one unsigned byte because it is sent as data[0]; keyType is
				// limited to 0–4.
				if ( (timeout < 0 || timeout > 255) || (keyType < 0 || keyType > 4) ) {
					return 27392;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				ResDataStruct respData = new ResDataStruct();
				int loopNum = 0;
				
				// Three-byte payload: timeout, keyType, and a third byte left at 0.
				byte[] data = new byte[3];
				data[0] = (byte) timeout;
				data[1] = (byte) keyType; 
				do {
					// Byte 10 is a signed byte, so the loop compares it with (byte) 0x83, which is
					// -125. Comparing with the int 0x83 (131) could never match.
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x83, (byte) 0x43, data ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;

							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];

								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x83) ) );
				// Returned only; the local respData is discarded when the method ends.
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
    }
	/**
	 * Sends code bytes 0x83/0x41 with a four-byte payload built from the timeout and getCSC. Only
	 * the result code reaches the caller.
	 */
	public int pin_getPAN(int getCSC, int timeout) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				// timeout may use the full unsigned 16-bit range because it is split over two
				// bytes; getCSC must be 0 or 1.
				if ( (timeout < 0 || timeout > 65535) || (getCSC < 0 || getCSC > 1) ) {
					return 27392;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				ResDataStruct respData = new ResDataStruct();
				int loopNum = 0;
				
				// Layout: timeout high byte, timeout low byte, 2 if getCSC is 1 else 0, then a
				// trailing 0. For timeout 300 the first two bytes are 0x01 and 0x2C.
				byte[] data = new byte[4];
				if (getCSC == 1)
					data[2] = 2;
				data[0] = (byte) ( (timeout >> 8) & 0x00ff);
				data[1] = (byte) (timeout & 0x00ff); 
				do {
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x83, (byte) 0x41, data ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;

							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];

								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x83) ) );
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
	}
	
    /**
     * Unlike felica_requestService, the early 20, 1, 27392 and 29696 returns leave
     * respData.statusCode unchanged. Only the paths after isCommandRunning is raised write it.
     */
    public int pin_promptCreditDebit(byte currencySymbol, String displayAmount, int timeout, ResDataStruct respData) {
		if (respData != null) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				// timeout must be 2–20; displayAmount must be non-null and at most 50 chars. An
				// empty string passes and sends no amount characters.
				if ( (timeout < 2 || timeout > 20) || (displayAmount == null) || (displayAmount.length() > 50) ) {
					return 27392;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				int loopNum = 0;
				int headerLen = 4;
				int valueLen = displayAmount.length();
				// Four header bytes cover timeout, currencySymbol, a 0 separator and a trailing 0.
				// For "12.50" the array holds 9 bytes: characters at indexes 3–7 and 0 at index 8.
				byte[] data = new byte[headerLen+valueLen];
				
				int idx = 0;
				data[idx++] = (byte) timeout;
				data[idx++] = currencySymbol;
				data[idx++] = 0;
				if (valueLen > 0) {
					// Each char is narrowed to its low 8 bits, so only single-byte characters
					// survive unchanged.
					char[] ch = displayAmount.toCharArray();
					for (int i = 0; i < ch.length; i++)
						data[idx + i] = (byte) ch[i];
					idx += ch.length;
				}
				// idx now points one past the last character, which is the final slot of the
				// array.
				data[idx] = 0;
				
				do {
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x83, (byte) 0x42, data ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;
		
							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];
		
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x83) ) );
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
		} else {
			return 27392;
		}
    }
    
    /**
     * Sends code bytes 0x85/0x00 with an empty payload. It then splits the reply, as left after
     * convertIDG, into six strings in respData.stringArray.
     */
    public int ws_requestCSR(ResDataStruct respData) {
		if (respData != null) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				int loopNum = 0;
				do {
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x85, (byte) 0x00, new byte[0] ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;
							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x85) ) );
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				
				// six fields, each a 2-byte big-endian length followed by its characters
				int pos = 0;
				respData.stringArray = new String[6];
				// A null reply after conversion gives resLen 0, so all six entries become empty
				// strings.
				int resLen = (respData.resData == null) ? 0 : respData.resData.length;
				for (int i = 0; i < 6; i++) {
					len = 0;
					// The length prefix is read only when two bytes remain; otherwise len stays 0
					// and the field is empty.
					if (pos + 2 <= resLen) {
						len = (((int) respData.resData[pos] & 0x00ff) << 8) | ((int) (respData.resData[pos + 1] & 0x00ff));
						pos += 2;
					}
					// A declared length longer than the remaining bytes empties this field and
					// moves pos to the end, so every later field is also empty.
					if (len > resLen - pos) {
						len = 0;
						pos = resLen;
					}
					if (len > 0) {
						// Each byte maps to the char with the same unsigned value. For example,
						// bytes 00 03 61 62 63 give "abc" and advance pos by 5.
						char[] ch = new char[len];
						for (int j = 0; j < len; j++)
							ch[j] = (char) (respData.resData[pos + j] & 0x00ff);
						pos += len;
						respData.stringArray[i] = new String(ch);
					} else
						respData.stringArray[i] = "";
				}
				
				// returnCode was taken from returnACK before parsing, so parsing never changes the
				// status.
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
		} else {
			return 27392;
		}
    }	
    
    /**
     * Sends code bytes 0x85/0x01 with the name and certificate text as length-prefixed fields.
     * Both strings must be non-empty or 27392 is returned.
     */
    public int ws_loadSSLCert(String name, String dataDER) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				if ( (name==null || name.length()==0) || (dataDER == null || dataDER.length() == 0) ) {
					return 27392;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				int loopNum = 0;
				ResDataStruct respData = new ResDataStruct();
				
				// each field: 2-byte little-endian length, then its characters
				int idx = 0;
				char[] ch;
				// Two 2-byte length prefixes plus both strings. For example, name "ab" and dataDER
				// of 3 chars give 9 bytes.
				byte[] data = new byte[ (name.length() + dataDER.length() + 4) ];
				// Lengths go low byte first. A length of 300 becomes 0x2C then 0x01, and only the
				// low 16 bits are kept.
				data[idx++] = (byte) (name.length() & 0x00ff);
				data[idx++] = (byte) ( (name.length() >> 8) & 0x00ff);
				ch = name.toCharArray();
				// Each char keeps only its low 8 bits.
				for (int i = 0; i < ch.length; i++)
					data[idx + i] = (byte) ch[i];
				idx += name.length();
				data[idx++] = (byte) (dataDER.length() & 0x00ff);
				data[idx++] = (byte) ( (dataDER.length() >> 8) & 0x00ff);
				ch = dataDER.toCharArray();
				for (int i = 0; i < ch.length; i++)
					data[idx + i] = (byte) ch[i];
				
				do {
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x85, (byte) 0x01, data ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;
							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x85) ) );
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
    }
    
    /**
     * Sends code bytes 0x85/0x03 with the raw name as the whole payload, with no length prefix.
     * The call is identical to ws_deleteSSLCert apart from the second code byte.
     */
    public int ws_revokeSSLCert(String name) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				if ( (name==null || name.length()==0) ) {
					return 27392;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				int loopNum = 0;
				ResDataStruct respData = new ResDataStruct();
				
				// One byte per character. For example, "ca" gives a 2-byte payload holding the low
				// 8 bits of each char.
				byte[] data = new byte[ (name.length()) ];
				char[] ch = name.toCharArray();
				for (int i = 0; i < ch.length; i++)
					data[i] = (byte) ch[i];
				
				do {
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x85, (byte) 0x03, data ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;
							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x85) ) );
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
    }

    /**
     * Same flow as ws_revokeSSLCert but with second code byte 0x02.
     */
    public int ws_deleteSSLCert(String name) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				if ( (name==null || name.length()==0) ) {
					return 27392;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				int loopNum = 0;
				ResDataStruct respData = new ResDataStruct();
				
				byte[] data = new byte[ (name.length()) ];
				char[] ch = name.toCharArray();
				for (int i = 0; i < ch.length; i++)
					data[i] = (byte) ch[i];
				
				do {
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x85, (byte) 0x02, data ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;
							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x85) ) );
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
    }
    
    /**
     * Sends code bytes 0x85/0x04 with no payload and may store one reply byte in respData.ret.
     */
    public int ws_getCertChainType(ResDataStruct respData) {
		if (respData != null) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				int loopNum = 0;
				do {
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x85, (byte) 0x04, new byte[0] ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;
							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];
								// This runs before rt is normalised. ret is set only for status 0,
								// a reply longer than 14 bytes and byte 13 equal to 1; otherwise
								// ret keeps whatever value it already had.
								if (rt == 0 && len > 14) {
									if (respData.resData[13] == 1)
										respData.ret = respData.resData[14];
								}
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x85) ) );
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
		} else {
			return 27392;
		}
    }
    
    /**
     * Sends code bytes 0x85/0x05 with three length-prefixed fields: name, certificate text and
     * signature. All three must be non-empty.
     */
    public int ws_updateRootCertificate(String name, String dataDER, String signature) {
			if (readyForNextCommand && readyForCardSwipe) {
				if ( (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)&&(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ) {
					return 20;
				}
				if (!device_isConnected()) {
					return 1;
				}
				if ( (name==null || name.length()==0) || (dataDER == null || dataDER.length() == 0) ||
				     (signature==null || signature.length()==0) ) {
					return 27392;
				}
				TaskManager.TaskStartRet r;
				int cmd = 0;
				int rt = 9;
				int len;
				isCommandRunning = true;
				waitForNotification();
				int loopNum = 0;
				ResDataStruct respData = new ResDataStruct();
				
				// each field: 2-byte little-endian length, then its characters
				int idx = 0;
				char[] ch;
				// Three 2-byte prefixes plus the three strings. For example, lengths 2, 3 and 4
				// give 15 bytes.
				byte[] data = new byte[ (name.length() + dataDER.length() + signature.length()+6) ];
				data[idx++] = (byte) (name.length() & 0x00ff);
				data[idx++] = (byte) ( (name.length() >> 8) & 0x00ff);
				ch = name.toCharArray();
				for (int i = 0; i < ch.length; i++)
					data[idx + i] = (byte) ch[i];
				idx += name.length();
				data[idx++] = (byte) (dataDER.length() & 0x00ff);
				data[idx++] = (byte) ( (dataDER.length() >> 8) & 0x00ff);
				ch = dataDER.toCharArray();
				for (int i = 0; i < ch.length; i++)
					data[idx + i] = (byte) ch[i];
				// Advancing past the certificate text here places the signature prefix directly
				// after it.
				idx += dataDER.length();				
				data[idx++] = (byte) (signature.length() & 0x00ff);
				data[idx++] = (byte) ( (signature.length() >> 8) & 0x00ff);
				ch = signature.toCharArray();
				for (int i = 0; i < ch.length; i++)
					data[idx + i] = (byte) ch[i];
				
				do {
					String command = Common.getHexStringFromBytes( Common.grsiP2Command( (byte) 0x85, (byte) 0x05, data ));		
					r = sendCommand_helper (command, 0, respData);
					loopNum ++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else if ((respData.resData.length == 1)
								&& (respData.resData[0] == 0)) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						} else {
							rt = 9;
							len = respData.resData.length;
							if (len > 11) {
								cmd = respData.resData[10];
								rt = respData.resData[11];
								if (rt != 0) {
									rt = 9;
								}
							}
						}
					}
				} while ( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != (byte) 0x85) ) );
				int returnCode = returnACK(r, respData);
				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
	    	} else {
	    		return 29696;
	    	}
    }
}
