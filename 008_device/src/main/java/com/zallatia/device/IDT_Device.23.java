/*
 * Parses raw reader responses for display prompts and PIN entry requests and hands the decoded
 * values to the registered listener callbacks. The static connectedDevice decides where a display
 * message's mode byte sits. The static _isTTK and _bypassCompletion flags let
 * checkBypassCompletion strip tag data from one result. Both parsers copy the response bytes and
 * check lengths before reading, returning silently on short input so no listener is called.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.UMLog;

public class IDT_Device {
	private OnReceiverListener m_recListener = null;
	private OnReceiverListenerPINRequest m_recListenerPINRequest = null;
	/**
	 * Reset to false by checkBypassCompletion after one use, so each setting affects at most one
	 * result.
	 */
	public static boolean _bypassCompletion = false;
		
	/**
	 * Sets the mode byte offset in processLCDMessage: 14 for the device types listed there, 5 for
	 * any other.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	public static boolean _isTTK = false;
	
	// Clears the tag data of a trial key transaction once when completion is bypassed
	private IDTEMVData checkBypassCompletion(IDTEMVData emvData) {
		if (_isTTK && _bypassCompletion) {
			emvData.encryptedTags = null;
			emvData.maskedTags = null;
			emvData.unencryptedTags = null;
			_bypassCompletion = false;
		}
		return emvData;
	}
	
	private void processLCDMessage(ResDataStruct resData)
	{
		byte[] display = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, display, 0, resData.resData.length);
		
		int modeIndex=5;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)|| 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)||
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)|| 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || 
				(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
			modeIndex = 14;
		
		// A response too short to hold the mode byte produces no listener call.
		if (display.length <= modeIndex) {
			return;
		}
		byte mode = display[modeIndex];
		int timeout = 30;
		if ((mode == 1 || mode == 8) && display.length > modeIndex + 4) {
			// Modes 1 and 8 carry a little-endian 16-bit timeout three bytes past the mode, e.g.
			// 0x2C,0x01 gives 300; other modes keep 30.
			timeout = (display[modeIndex + 3] & 0xff) | ((display[modeIndex + 4] & 0xff) << 8);
		}
		ResDataStruct toData = new ResDataStruct();
		
		String strApplication = Common.getDisplayMessage(display, toData);
		
		String[] theStrings = strApplication.split("\r\n");
		
		// Mode 8 is a language selection menu: 4 bytes per entry, language code at offset 2
		if (mode == 8) {
			int languageLength = 0;
			if (display.length > modeIndex + 10) {
				languageLength = (display[modeIndex + 9] & 0xff) | ((display[modeIndex + 10] & 0xff) << 8);
			}
			int available = display.length - (modeIndex + 11);
			// Entry count is the smaller of the declared length over 4 and the entries whose
			// language byte fits, e.g. length 12 with 10 bytes available gives min(3, 2) = 2.
			int languageNum = Math.min(languageLength / 4, Math.max(0, (available + 1) / 4));
			
			theStrings = new String[languageNum];
			int[] j = new int[languageNum ];
			
			for (int i = 0; i < languageNum; i++) {
				j[i] = display[modeIndex + 11 + i * 4] & 0xff;
				// An unrecognised language byte leaves that slot null.
				if (display[modeIndex + 13 + i * 4] == 0x4e) {
					theStrings[i] = "" + (i + 1) + ". " + "English";
				}
				else if (display[modeIndex + 13 + i * 4] == 0x52) {
					theStrings[i] = "" + (i + 1) + ". " + "French";
				}
				else if (display[modeIndex + 13 + i * 4] == 0x53) {
					theStrings[i] = "" + (i + 1) + ". " + "Spanish";
				}
				else if (display[modeIndex + 13 + i * 4] == 0x48) {
					theStrings[i] = "" + (i + 1) + ". " + "Chinese";
				}
			}
		}
		
		UMLog.i("IDT_Device", "String = " + strApplication);
		UMLog.i("IDT_Device", "Number of Strings = " + theStrings.length);
		
		if (theStrings.length > 0) {
			for (int x = 0; x < theStrings.length; x++) {
				UMLog.i("IDT_Device", "Strings #" + x + " = "
						+ theStrings[x]);
			}
		}

		// Both overloads are called in turn; the second also passes the raw data and setting value
		// that getDisplayMessage stored in toData.
		m_recListener.lcdDisplay(mode, theStrings, timeout);
		m_recListener.lcdDisplay(mode, theStrings, timeout,toData.resData,toData.settingValue);
	}
	
	private void processPINMessage(ResDataStruct resData)
	{
		byte[] rBytes = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, rBytes, 0, resData.resData.length);
		
		// The mode byte is fixed at offset 14 here, whatever connectedDevice is.
		int thePos = 14;
	
		if (rBytes.length <= thePos) {
			return;
		}
		byte mode = rBytes[thePos++];
		int lenLow = 0x00;
		int lenHigh = 0x00;
		int theLen = 0x00;
		
		byte[] key = null;
		byte[] PAN = null;
	
		if (mode == 0) {
			m_recListenerPINRequest.pinRequest(0,
				key,
				PAN,
				0,
				0,
				"");
			return;
		}
		else {
			if (mode == 1 || mode == 2)
			{
				if (rBytes.length - thePos < 2)
					return;
				lenLow = rBytes[thePos++] & 0xff;
				// Lengths are low byte plus high byte times 256, e.g. 0x10,0x00 gives 16.
				lenHigh = (rBytes[thePos++] & 0xff) * 256;
				theLen = lenLow + lenHigh;
				
				// A length beyond the remaining bytes drops the whole request instead of reading
				// past the array.
				if (theLen > rBytes.length - thePos)
					return;
				
				if (theLen > 0)
				{
					key = new byte[theLen];
					
					for (int x = 0; x < theLen; x++)
						key[x] = rBytes[thePos++];
				}
				
				if (rBytes.length - thePos < 2)
					return;
				lenLow = rBytes[thePos++] & 0xff;
				lenHigh = (rBytes[thePos++] & 0xff) * 256;
				theLen = lenLow + lenHigh;
				
				if (theLen > rBytes.length - thePos)
					return;
				
				if (theLen > 0)
				{
					PAN = new byte[theLen];
					
					for (int x = 0; x < theLen; x++)
						PAN[x] = rBytes[thePos++];
				}

			}
			// The tail needs ten bytes: three skipped two-byte fields, one byte each for the start
			// and interval timeouts, and two language bytes.
			if (rBytes.length - thePos < 10)
				return;
			thePos = thePos + 2;
			int startTO = rBytes[thePos++];
			thePos = thePos + 2;
			int intervalTO = rBytes[thePos++];
			thePos = thePos + 2;
			byte[] lang = new byte[2];
			lang[0] = rBytes[thePos++];
			lang[1] = rBytes[thePos++];
			
			String language = new String(lang); 
			m_recListenerPINRequest.pinRequest(mode,
					key,
					PAN,
					startTO,
					intervalTO,
					language);
		}

	}
}
