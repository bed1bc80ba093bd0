/*
 * Drives EMV chip-card work on a connected card reader: a few smart-card setting commands, the
 * start of an EMV transaction, and a background reader that collects the reader's later messages.
 * Each public call checks that the ICC device is selected and connected, then builds a hex command
 * string. The command's layout depends on connectedDevice, and sendCommand_helper sends it, with
 * replies coming back in a ResDataStruct. emv_startTransaction merges caller TLV tags with amount,
 * type and default tags, sends the start command (retrying on some readers), then starts a thread
 * running emv_secondResponse and returns at once. emv_secondResponse loops over incoming messages,
 * hands prompts to processLCDMessage, and passes the final result and decoded TLV tags to
 * m_recListener.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {
	/**
	 * Receives lcdDisplay prompts and emvTransactionData results; processLCDMessage and
	 * emv_secondResponse call it with no null check, so it must be set before a transaction
	 * starts.
	 */
	private OnReceiverListener m_recListener;
	/**
	 * Chooses the command layout and response parsing in every method; it starts as DEVICE_UNIMAG,
	 * which no check names, so it takes the generic branches.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * When true, a transaction result of 0x0010 in emv_secondResponse triggers
	 * emv_authenticateTransaction instead of a transaction-data callback.
	 */
	private static boolean autoAuthentication = true;
    /**
     * Static, so shared by all instances; emv_startTransaction sends it as the fallback flag, "01"
     * when true and "00" when false, on all readers except BTPay.
     */
    static boolean _allowFallback = true;
    /**
     * This and _timeout hold the forceOnline and timeout arguments of the latest
     * emv_startTransaction call, shared across instances.
     */
    static boolean _forceOnline = false;
    static int _timeout = 0;
	
	/**
	 * Sends the serial number in data to the reader and returns the code from returnACK. Checks
	 * run in this order: 20 if the ICC device isn't selected, 1 if not connected, 0x6B00 if data
	 * is empty, then 20 for UniPay III and I_V readers; a null data throws NullPointerException at
	 * data.length.
	 */
	public int icc_setInterfaceDeviceSerialNumber(byte[] data, ResDataStruct respData) {
		if(!isICCDeviceSelected()) return 20;
		if(!device_isConnected()) return 1;
		
		int dataLen = data.length;
		if(dataLen < 1) return 0x6B00;
		
		String commString = "";
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			return 20;
		}
		else {
            // The command is the fixed prefix, the sub-command and "03", followed by the hex
            // digits of data; the zero timeout is passed on to sendCommand_helper.
            commString = "7246" + "86" + "03" + Common.bytesToHex(data);
            TaskManager.TaskStartRet r = sendCommand_helper(commString, 0, respData);
            return returnACK(r, respData);
			
		}
		
	}

    /**
     * Reads the terminal ID with the same checks as the setters, minus the data check; the reply
     * lands in respData and the code comes from returnACK.
     */
    public int icc_getTerminalId(ResDataStruct respData) {
        if(!isICCDeviceSelected()) return 20;
        if(!device_isConnected()) return 1;

        String commString = "";
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
            return 20;
        }
        else {
            // Same prefix and sub-command as icc_setTerminalId, but with "01" and no payload,
            // which tells a read from a write.
            commString = "7246" + "87" + "01";
            TaskManager.TaskStartRet r = sendCommand_helper(commString, 0, respData);
            return returnACK(r, respData);
        }
    }

    /**
     * Writes data as the terminal ID; returns 20, 1 or 0x6B00 on the same checks, in the same
     * order, as icc_setInterfaceDeviceSerialNumber.
     */
    public int icc_setTerminalId(byte[] data, ResDataStruct respData){
        if(!isICCDeviceSelected()) return 20;
        if(!device_isConnected()) return 1;

        int dataLen = data.length;
        if(dataLen < 1) return 0x6B00;

        String commString = "";
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
            return 20;
        }
        else {
            commString = "7246" + "87" + "03" + Common.bytesToHex(data);
            TaskManager.TaskStartRet r = sendCommand_helper(commString, 0, respData);
            return returnACK(r, respData);
        }
    }

    /**
     * Affects every later emv_startTransaction call on any instance, since the field is static.
     */
    public static void emv_allowFallback(boolean allow) {
        IDT_Device._allowFallback = allow;
    }

    /**
     * Starts an EMV transaction and returns before it ends; the final outcome arrives later
     * through m_recListener from emv_secondResponse. Returns 20 if no ICC device is selected or on
     * plain UniPay readers, 1 if disconnected, and reader-specific codes when the start reply
     * already shows failure. Those early returns never start the background reader. timeout is
     * sent to the reader and also bounds the later wait for messages.
     */
    public int emv_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean forceOnline) {
		if((!isICCDeviceSelected()) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
            return 20;

        final ResDataStruct respData = new ResDataStruct();
		_forceOnline = forceOnline;
        _timeout = timeout;

		// A final local copy, shadowing the static field, so the anonymous Runnable below can
		// capture it.
		final int _timeout = timeout;
		if(!device_isConnected()) return 1;
		
		// Little-endian 16-bit timeout: 300 (0x012C) gives {0x2C, 0x01}; bits above 16 are
		// dropped.
		byte[] baTimeout = new byte[] {(byte)(timeout & 0x00FF), (byte)((timeout >> 8) & 0x00FF)};
		
		if(tags == null) tags = new byte[0];
		// Tags the caller supplies win over the amount and type arguments; processTLV's "tags" map
		// holds the plain tags, and an empty map is used when none parse, so the put calls below
		// never hit null.
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
		Map<String, byte[]> unencryptedTags = null;
		if(TLVDict != null) unencryptedTags = TLVDict.get("tags");
		if(unencryptedTags == null) unencryptedTags = new HashMap<String, byte[]>();
		
		byte[] baAmount = null;
		byte[] baTransactionType = null;
		if(unencryptedTags != null) {
			baAmount = unencryptedTags.get("9F02");
			baTransactionType = unencryptedTags.get("9C");
		}
		
		if(baAmount == null) {
			// The amount is converted to cents and packed as 12-digit BCD, two digits per byte,
			// filled from the last byte back: 12.34 becomes 1234 and then 00 00 00 00 12 34.
			// Digits beyond twelve are dropped.
			baAmount = new byte[6];
			amount *= 100.00;

			
			long lAmount = Math.round(amount);
			for(int i = (baAmount.length - 1); i >= 0; i--){
				int temp = (int) (lAmount % 100);
				// The low digit goes in the low nibble and the high digit in the high nibble, so
				// 34 gives 0x34.
				baAmount[i] = (byte) (temp % 10 | ((temp / 10) << 4));
				lAmount /= 100;
			}
			unencryptedTags.put("9F02", baAmount);
		}
		if(baTransactionType == null) {
			// type is cast to one byte, so only its low 8 bits are sent.
			baTransactionType = new byte[] {(byte)type};
			unencryptedTags.put("9C", baTransactionType);
		}

        TaskManager.TaskStartRet r;
		
		// BTPay readers take the timeout twice followed by the TLV tags, with no fallback flag and
		// no wrapping.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			String tagsString;
			byte[] baOtherAmount = null;
			if(unencryptedTags != null) baOtherAmount = unencryptedTags.get("9F03");
			if(baOtherAmount == null) {
				// The other amount uses the same BCD packing, but the cast drops the fraction
				// instead of rounding: 5.00 becomes 500, then 00 00 00 00 05 00.
				baOtherAmount = new byte[6];
				amtOther *= 100.00;

				
				long lAmount = (long) amtOther;
				for(int i = (baOtherAmount.length - 1); i >= 0; i--){
					int temp = (int) (lAmount % 100);
					baOtherAmount[i] = (byte) (temp % 10 | ((temp / 10) << 4));
					lAmount /= 100;
				}
				unencryptedTags.put("9F03", baOtherAmount);
			}
						
			tagsString = Common.getTagString(unencryptedTags);

            r = sendCommand_helper("7246" + "01" + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString, timeout, respData);

			{
			    // check begin
			    if(respData.resData == null || respData.resData.length == 0)
			        return 9;

			    byte[] tmp = respData.resData;

				// Failure replies are recognized by length and marker byte, and each returns a
				// big-endian 16-bit code taken from two bytes; for example tmp[4]=0x01 and
				// tmp[5]=0x02 give 0x0102. An empty reply has already returned 9.
				if(respData.resData.length == 9 && tmp[3] == 0x15) {// Emv fail with tags
					return tmp[5] + (tmp[4] * 0x100);
				}
				
				if(respData.resData.length == 3 && tmp[0] == 0x15) {// Emv fail
					return tmp[2] + (tmp[1] * 0x100);
				}
					
				if(respData.resData.length == 2) {// rfu
					return tmp[1] + (tmp[0] * 0x100);
				}
			
				if(r != TaskManager.TaskStartRet.SUCCESS) { // Emv fail with tags
					return tmp[2] + (tmp[1] * 0x100);
				}
				
				// A successful reply starting 00 0D returns 3 at once, so no background reader
				// starts.
				if(respData.resData[0] == (byte)0x00) {
					if (respData.resData.length > 1 && respData.resData[1] == 0x0D)
					    return 0x03;
				}
			    // check end
			}
		}
		else {
			// MiniSmart II and Augusta get a fixed command prefix plus the fallback flag, then the
			// timeout twice and the tags, with no wrapping.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				String tagsString;
				String fallback = IDT_Device._allowFallback ? "01" : "00";
				byte[] baOtherAmount = null;
				if(unencryptedTags != null) baOtherAmount = unencryptedTags.get("9F03");
				if(baOtherAmount == null) {
					baOtherAmount = new byte[6];
					amtOther *= 100.00;

					
					long lAmount = (long) amtOther;
					for(int i = (baOtherAmount.length - 1); i >= 0; i--){
						int temp = (int) (lAmount % 100);
						baOtherAmount[i] = (byte) (temp % 10 | ((temp / 10) << 4));
						lAmount /= 100;
					}
					unencryptedTags.put("9F03", baOtherAmount);
				}
				tagsString = Common.getTagString(unencryptedTags);

                r = sendCommand_helper("72460501" + fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString, timeout, respData);

                {
                    // check begin
                    if(respData.resData == null || respData.resData.length == 0) {
                        return 9;
                    }
                    byte[] tmp2 = respData.resData;

                    if(respData.resData.length == 9 && tmp2[3] == 0x15) {// Emv fail with tags
                        return tmp2[5] + (tmp2[4] * 0x100);
                    }

                    if(respData.resData.length == 3 && tmp2[0] == 0x15) {// Emv fail
                        return tmp2[2] + (tmp2[1] * 0x100);
                    }

                    if(respData.resData.length == 2) {// rfu
                        return tmp2[1] + (tmp2[0] * 0x100);
                    }

                    if(r != TaskManager.TaskStartRet.SUCCESS) { // Emv fail with tags
                        return tmp2[2] + (tmp2[1] * 0x100);
                    }

                    // A reply starting 15 81 00 returns 3 without starting the background reader.
                    if(respData.resData[0] == (byte)0x15) {
                        if (respData.resData[1] == (byte) 0x81) {
                            if (respData.resData[2] == 0) {
                                return 0x03;
                            }
                        }
                    }
                }
			}
			else {
				// All remaining readers, including UniPay III and I_V, get the payload wrapped by
				// grsiP2Command with 0x60 and 0x10, plus the default tags below.
				String tagsString;
				String fallback = IDT_Device._allowFallback ? "01" : "00";
				byte[] baOtherAmount = null;
				if(unencryptedTags != null) baOtherAmount = unencryptedTags.get("9F03");
				if(baOtherAmount == null) {
					baOtherAmount = new byte[6];
					amtOther *= 100.00;

					
					long lAmount = (long) amtOther;
					for(int i = (baOtherAmount.length - 1); i >= 0; i--){
						int temp = (int) (lAmount % 100);
						baOtherAmount[i] = (byte) (temp % 10 | ((temp / 10) << 4));
						lAmount /= 100;
					}
					unencryptedTags.put("9F03", baOtherAmount);
				}
						
				// The caller's currency, date and time stand; missing ones get 0840 and the current
				// date and time.
				if (unencryptedTags.get("5F2A") == null) unencryptedTags.put("5F2A", new byte[] {0x08, 0x40});
				// The date and time go in as digit strings converted hex-to-bytes, so each pair of
				// decimal digits becomes one BCD byte; 14:05:09 becomes 14 05 09.
				if (unencryptedTags.get("9A") == null) unencryptedTags.put("9A", Common.getBytesFromHexString(new SimpleDateFormat("yyMMdd", Locale.US).format(Calendar.getInstance().getTime())));
				if (unencryptedTags.get("9F21") == null) unencryptedTags.put("9F21", Common.getBytesFromHexString(new SimpleDateFormat("HHmmss", Locale.US).format(Calendar.getInstance().getTime())));
				tagsString = Common.getTagString(unencryptedTags);

				// The payload is the fallback flag, the timeout twice, then the tags, as raw bytes
				// for grsiP2Command.
				byte[] data = Common.hexStringToByteArray(fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + tagsString);
				int rt = 9;
				int cmd = 0;

				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				{
					// UniPay III and I_V, but not their USB variants, wait in waitForVivo before
					// the first send.
					waitForVivo();
				}

				// The loop sends at most six times: loopNum reaches 6 after the sixth send, which
				// ends it.
				int loopNum = 0;

				// resend until the reader answers with command 0x60, status 0x63
				do {
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x10, data)), timeout, respData);

					loopNum++;

					// rt and cmd change only on a successful send with a reply longer than 11
					// bytes; a failed send leaves them at their last values, 9 and 0 at first, so
					// the loop goes on.
					if (r == TaskManager.TaskStartRet.SUCCESS) {
                        if(respData.resData == null)
                        {
                            // A successful send with no reply returns 21 and a lone 00 reply
                            // returns 3; neither starts the background reader.
                            return 21;
                        }
                        else if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00)
                            return 0x03;
                        else {
                            rt = 9;

                            int len = respData.resData.length;

                            if (len > 11) {
                                rt = respData.resData[11];
                                cmd = respData.resData[10];
                            }
                        }
					}
				} while (loopNum <= 5 && (rt != 99 || cmd != 96) );
			}
        }

        // Runs emv_secondResponse with mode 1 on its own thread so this method can return now;
        // that thread uses the same connectedDevice and m_recListener as this instance.
        new Thread(new Runnable() {
            public void run() {
                emv_secondResponse(_timeout, 1);
            }
        }).start();

        // returnResult maps only the status of the last send.
        return returnResult(r);

	}
	
	/**
	 * Turns a display-request message into prompt strings and passes them, with a type and a
	 * timeout, to m_recListener.lcdDisplay. The mode byte is at index 5, or at index 14 on UniPay
	 * III and I_V readers.
	 */
	private void processLCDMessage(ResDataStruct resData) {
		
		byte[] display = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, display, 0, resData.resData.length);
		
		byte type;
		int modeIndex = 5;
		
		
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			modeIndex = 14;
		}
		type = display[modeIndex];
		// The default of 30 applies to every type except 0x01 and 0x08, which carry a
		// little-endian timeout three and four bytes after the mode byte; bytes 0x3C 0x00 give 60.
		int timeout = 30;
		if(type == 0x01 || type == 0x08) {
			timeout = (display[modeIndex + 3] & 0x000000FF) | ((display[modeIndex + 4] & 0x000000FF) << 8);
		}
		ResDataStruct toData = new ResDataStruct();
		String strApplication = Common.getDisplayMessage(display, toData);
		String[] theStrings = strApplication.split("\r\n");
		if(type == 0x08) {
			// Type 0x08 replaces the text lines with a language menu: a little-endian length at
			// mode+9 and mode+10, then 4-byte entries from mode+11. The entry count is the smaller
			// of length/4 and the whole entries actually present; with mode index 5, 24 bytes and
			// length 8, both give 2.
			int langLen = display.length > modeIndex + 10 ? ((display[modeIndex + 9] & 0x000000FF) | ((display[modeIndex + 10] & 0x000000FF) << 8)) : 0;
			int langCount = Math.min(langLen / 4, Math.max(0, (display.length - modeIndex - 11) / 4));
			theStrings = new String[langCount];
			int[] lineNum = new int[langCount];
			for(int i = 0; i < langCount; i++) {
				lineNum[i] = (display[modeIndex + 11 + (4 * i)] & 0x000000FF);
				// The language code sits two bytes into each entry; entries with any other code
				// stay null in theStrings.
				if(display[modeIndex + 13 + (4 * i)] == 0x4e) // english
				{
					theStrings[i] = (i + 1) + ". English";
				}
				else if(display[modeIndex + 13 + (4 * i)] == 0x52) // french
				{
					theStrings[i] = (i + 1) + ". French";
				}
				else if(display[modeIndex + 13 + (4 * i)] == 0x53) // spanish
				{
					theStrings[i] = (i + 1) + ". Spanish";
				}
				else if(display[modeIndex + 13 + (4 * i)] == 0x48) // chinese
				{
					theStrings[i] = (i + 1) + ". Chinese";
				}
			}
		}

		UMLog.i("IDT_Device", "String = " + strApplication);
		UMLog.i("IDT_Device", "Number of Strings = " + theStrings.length);
		if(theStrings.length > 0) {
			for (int x = 0; x < theStrings.length; x++) {
				UMLog.i("IDT_Device", "Strings #" + theStrings.length + " = " + theStrings[x]);
			}
		}
		
		// return message to host
		m_recListener.lcdDisplay(type, theStrings, timeout);
		
	}
	
	/**
	 * Reads the reader's messages after a transaction start until a final response arrives,
	 * showing prompts along the way. It then decodes the result and TLV data and reports them
	 * through m_recListener.emvTransactionData. Prompt types 0x01, 0x02 and 0x08 end the method
	 * right after the prompt, with no transaction callback. Modes 1 to 3 decode the result; any
	 * other mode sets ret to 9 and reports nothing.
	 */
	public void emv_secondResponse(int timeout, int mode) {
        UMLog.i("emv_secondResponse", "timeout: " + timeout);
	    long startTime = System.currentTimeMillis();
		IDTEMVData emvData = new IDTEMVData();
		byte[] tlvData = null;
		ResDataStruct resData = new ResDataStruct();
		boolean secondResponse = false;
		resData.ret = 0;
		// emv_getDisplayMessage gets the same start time on every call, and the loop continues
		// while it returns true.
		while (emv_getDisplayMessage(timeout, startTime, resData)) {
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
				// A reply starting 06 is taken as the final response.
				if (resData.resData.length > 1 && resData.resData[0] == (byte) 0x06) {
					/* Got terminate message
					 */
					secondResponse = true;
					resData.timeout = timeout;
					break;
				} else if (resData.resData.length > 3 && resData.resData[0] == (byte) 0x49 && resData.resData[1] == (byte) 0x72 && resData.resData[2] == (byte) 0x01) {
					boolean done = false;
					if (resData.resData.length > 5 && (resData.resData[5] == (byte) 0x01 || resData.resData[5] == (byte) 0x02 || resData.resData[5] == (byte) 0x08)) {
						done = true;
					}
					resData.timeout = timeout;
					processLCDMessage(resData);
					if (done)
						return;
				} else if (resData.resData.length > 10 && resData.resData[0] == (byte) 0x49 && resData.resData[1] == (byte) 0x72 && resData.resData[2] == (byte) 0x03) {
					secondResponse = true;
					int MSRTimeout = (resData.resData[3] & 0x000000FF) | ((resData.resData[4] & 0x000000FF) << 8);
					int languageLen = (resData.resData[5] & 0x000000FF) | ((resData.resData[6] & 0x000000FF) << 8);
					byte[] displayLanguage = new byte[2];
					System.arraycopy(resData.resData, 7, displayLanguage, 0, 2);
					int messageControlLen = (resData.resData[9] & 0x000000FF) | ((resData.resData[10] & 0x000000FF) << 8);
					if (messageControlLen > 0 && messageControlLen <= resData.resData.length - 11) {
						byte[] messageControlData = new byte[messageControlLen];
						System.arraycopy(resData.resData, 11, messageControlData, 0, messageControlLen);
					}
				}
			}
			else {
                if(resData.resData.length == 1 && resData.resData[0] == (byte)0x00) {
					/* Got 1 byte response: 00
					 * 1 byte response is sent during emv process.
					 * It's unnecessary response. Discard this data.
					 */
                    UMLog.i("IDT_Device", "resData.resData[0] == 0x00");
                    continue;
                }
                else if(resData.resData.length > 12 && resData.resData[10] == (byte)0x60 && resData.resData[11] != (byte)0x63) {
					/* Got terminate message
					 */
                    secondResponse = true;
                    resData.timeout = timeout;
					UMLog.i("IDT_Device", "Got the second response");
                    break;
                }
                else if(resData.resData.length > 12 && resData.resData[10] == (byte)0x61 && resData.resData[11] == (byte)0x01) {
                    boolean done = false;
					
					resData.timeout = timeout;
					
                    if(resData.resData.length > 14 && (resData.resData[14] == (byte)0x01 || resData.resData[14] == (byte)0x02 || resData.resData[14] == (byte)0x08))
                        done = true;

                    processLCDMessage(resData);
                    if(done)
                        return;
                }

			}
		}

		UMLog.i("emv_secondResponse", "resData.resData: " + Common.base16Encode(resData.resData));

		// No final response counts as a timeout: ret 3 later becomes result 8 in the callback.
		if(!secondResponse) {
			resData.ret = 3;
		}

		// On BTPay, a final response of 00 0D 00, either at the start or after one leading byte,
		// is also treated as a timeout.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			int index = 0;
			if (resData.resData[0] == 0) // response starts with 00
				index = 0;
			else
				index = 1;	  // response has a leading status byte

			if (resData.resData[index] == (byte) 0x00) {
				if (resData.resData[index + 1] == 0x0D)
				{
					if (resData.resData[index + 2] == 0x00)
					{
						resData.ret = 0x03;
					}
				}
			}
		}

		// offset is where the TLV data starts inside the response.
		int offset = 4;
		boolean msrFallback = false;
		if(mode == 1 || mode == 2 || mode == 3) {
			// get status and transaction data
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				// A timeout reports result 8 and stops; otherwise the result is the big-endian
				// pair at bytes 1 and 2.
				if (resData.ret == 3) {
					// data timed out
					emvData.result = 8;
					m_recListener.emvTransactionData(emvData);
					return;
				}
				emvData.result = (resData.resData[1] * 256) + (resData.resData[2]);
				// Result 0x0007 moves the TLV start to byte 3.
				if(resData.resData[1] == 0 && resData.resData[2] == 7) {
					msrFallback = true;
					offset = 3;
				}
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
				if (resData.ret == 3) {
					// data timed out
					emvData.result = 8;
					m_recListener.emvTransactionData(emvData);
					return;
				}
				// UniPay III and I_V carry the result in tag DF EE 25, as a length byte and then a
				// big-endian value. If the tag sits at 20, the length is at 23 and the result at
				// 24 and 25, and offset becomes 26 when the length is 2.
				int index = Common.indexOf(resData.resData, new byte[]{(byte)0xDF, (byte)0xEE, (byte)0x25});
				index += 3;		//skip tag
				emvData.result = (resData.resData[index+1]*256) + (resData.resData[index+2]);
				int len = resData.resData[index]&0x00ff;		//result length
				if(len == 2 && emvData.result == 7) {
					msrFallback = true;
				}
				offset = index + 1 + len; //start after the result value
			}
			else {
				if (resData.ret == 3) {
					// data timed out
					emvData.result = 8;
					m_recListener.emvTransactionData(emvData);
					return;
				}
				// On other readers the result is in bytes 1 and 2, the attribute at 3 and the TLV
				// data from 4.
				emvData.result = (resData.resData[1] * 256) + (resData.resData[2]);
				offset = 4;
			}

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
                // TLV data is copied only when byte 11 is 0x00, and the final two bytes of the
                // response are left out.
                if(resData.resData[11] == 0x00 && resData.resData.length > offset) {
                    tlvData = new byte[resData.resData.length - offset - 2];
                    System.arraycopy(resData.resData, offset, tlvData, 0, resData.resData.length - offset - 2);
                }
			}
			else {
	 			// No TLV data is taken from a reply starting 0x15, so tlvData stays null.
	 			if (resData.resData[0] != 0x15 && resData.resData.length > offset) {
					tlvData = new byte[resData.resData.length - offset];
					System.arraycopy(resData.resData, offset, tlvData, 0, resData.resData.length - offset);
				}
			}
			// With auto-authentication on, result 0x0010 hands off to emv_authenticateTransaction
			// and returns without a transaction-data callback here.
			if(IDT_Device.autoAuthentication == true && emvData.result == 0x0010) {
				resData.ret = emv_authenticateTransaction(null);

				return;
			}

			byte attribute;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
				attribute = resData.resData[14];
			}
			else {
				attribute = resData.resData[3];
			}
			// Bit 0 of the attribute byte sets cardType and bit 1 sets encryptionMode: 0x03 gives
			// 1 and 1, and 0x02 gives 0 and 1.
			emvData.cardType = attribute & 0x01;
			emvData.encryptionMode = (attribute >> 1) & 0x01;
			
			// processTLV splits the data into plain, encrypted and masked tag maps; if it returns
			// null, all three tag fields keep their defaults.
			Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlvData);
			if(TLVDict != null) {
				emvData.unencryptedTags = TLVDict.get("tags");
				emvData.encryptedTags = TLVDict.get("encrypted");
				emvData.maskedTags = TLVDict.get("masked");
			}
			m_recListener.emvTransactionData(emvData);
		}
		else {
			// An unsupported mode only sets ret, and no callback is made.
			resData.ret = 9;
		}
	}

}
