/*
 * Decodes two kinds of reader response payloads held in a ResDataStruct and passes the results to
 * listener callbacks. processLCDMessage finds a display-mode byte at an offset chosen by the
 * static connectedDevice, reads an optional timeout and the message lines, builds a language list
 * for mode 0x08, and then calls both lcdDisplay overloads. processPINMessage reads a PIN mode at a
 * fixed offset, an optional key and PAN, timeouts and a two-byte language code, then calls
 * pinRequest. Both methods return without any callback when the payload is too short.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;

public class IDT_Device {

	private OnReceiverListener m_recListener;
	private OnReceiverListenerPINRequest m_recListenerPINRequest;
	/**
	 * Static, so every instance shares it; the default DEVICE_UNIMAG keeps posByte at 5.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	private void processLCDMessage(ResDataStruct resData) {

		byte[] display = new byte[resData.resData.length];
		try{
			System.arraycopy(resData.resData, 0, display, 0, resData.resData.length);
		}catch(ArrayIndexOutOfBoundsException e){
			return;
		}
		String strApplication = "";
		String[] theStrings;

		// offset of the display mode byte depends on the reader's message framing
		int posByte = 5;
		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
			posByte = 14;
		}

		// The mode byte must exist; otherwise no callback is made.
		if (display.length <= posByte) {
			return;
		}

		// modes 0x01 and 0x08 carry a little-endian timeout; otherwise 30 is used
		int timeout = 30;
		if (((display[posByte] == 0x01) || (display[posByte] == 0x08))
				&& (display.length > posByte + 4)) {
			// Example: bytes 0x2C at posByte+3 and 0x01 at posByte+4 give 0x012C, a timeout of
			// 300.
			timeout = (display[posByte + 3] & 0xFF) | ((display[posByte + 4] & 0xFF) << 8);
		}

		int[] lineNum;
		ResDataStruct toData = new ResDataStruct();
		// getDisplayMessage returns the text and also fills toData, whose fields reach the second
		// lcdDisplay call.
		strApplication = Common.getDisplayMessage(display, toData);
		theStrings = strApplication.split("\r\n");

		// mode 0x08 is a language menu: 4-byte entries, the fourth byte of each is the language code
		if ((display[posByte] == 0x08) && (display.length > posByte + 10)) {
			int langLen = (display[posByte + 9] & 0xFF) | ((display[posByte + 10] & 0xFF) << 8);
			// Clamping keeps every read inside the array: entry i reads posByte+4i+11 through
			// posByte+4i+13, and posByte+4i+13 stays below posByte+11+langLen. Example: langLen 8
			// gives two entries; langLen 6 gives one.
			langLen = Math.min(langLen, display.length - (posByte + 11));

			theStrings = new String[langLen / 4];
			lineNum = new int[langLen / 4];
			for (int i = 0; i < langLen / 4; i++) {
				lineNum[i] = ((display[posByte + (((i) * 4) + 1) + 10] & 0xFF));

				// An entry whose code byte matches none of the four branches stays null in
				// theStrings.
				if (display[posByte + (((i) * 4) + 3) + 10] == 0x4E) {
					theStrings[i] = ((i + 1) + ". English");
				} else if (display[posByte + (((i) * 4) + 3) + 10] == 0x52) {
					theStrings[i] = ((i + 1) + ". French");
				} else if (display[posByte + (((i) * 4) + 3) + 10] == 0x53) {
					theStrings[i] = ((i + 1) + ". Spanish");
				} else if (display[posByte + (((i) * 4) + 3) + 10] == 0x48) {
					theStrings[i] = ((i + 1) + ". Chinese");
				}
			}
		}

		UMLog.i("IDT_Device", "String = " + strApplication);
		UMLog.i("IDT_Device", "Number of Strings = " + theStrings.length);

		if (theStrings.length > 0) {
			for (int x = 0; x < theStrings.length; x++) {
				UMLog.i("IDT_Device", "Strings #" + theStrings.length + " = "
						+ theStrings[x]);
			}

		}

		// Both overloads get the same mode, lines and timeout; the second also gets the resData
		// and settingValue that getDisplayMessage put into toData.
		m_recListener.lcdDisplay(display[posByte], theStrings, timeout);
		m_recListener.lcdDisplay(display[posByte], theStrings, timeout, toData.resData,toData.settingValue);
	}

	private void processPINMessage(ResDataStruct resData) {
		byte rBytes[] = new byte[resData.resData.length];
		try{
			System.arraycopy(resData.resData, 0, rBytes, 0, resData.resData.length);
			}catch(ArrayIndexOutOfBoundsException e){
				return;
			}

		byte pinMode;
		// Unlike the display path, the PIN mode offset does not depend on connectedDevice.
		int thePos = 14;
		if (rBytes.length <= thePos) {
			return;
		}
		pinMode = rBytes[thePos++];
		byte emvLangByteArr[] = new byte[2];

		int lenLow = 0;
		int lenHigh = 0;
		int theLen = 0;

		byte[] key = null;
		byte[] PAN = null;

		if (pinMode == 0)
		{
			// Mode 0 reports null key and PAN, zero timeouts and an empty language, and ignores
			// any bytes after the mode.
			m_recListenerPINRequest.pinRequest(0, key, PAN, 0, 0, "");
			return;
		} else if ((pinMode == 1) || (pinMode == 2)) {
			// key and PAN, each preceded by a two-byte little-endian length
			if (rBytes.length - thePos < 2) {
				return;
			}
			lenLow = rBytes[thePos++] & 0xFF;
			// Example: length bytes 0x10 0x00 give 16 + 0 = 16.
			lenHigh = (rBytes[thePos++] & 0xFF) * 256;
			theLen = lenLow + lenHigh;
			// A length that exceeds the remaining bytes ends processing without a callback.
			if (theLen > rBytes.length - thePos) {
				return;
			}
			if (theLen > 0) {
				key = new byte[theLen];
				for (int x = 0; x < theLen; x++) {
					key[x] = rBytes[thePos++];
				}
			}
			if (rBytes.length - thePos < 2) {
				return;
			}
			lenLow = rBytes[thePos++] & 0xFF;
			lenHigh = (rBytes[thePos++] & 0xFF) * 256;
			theLen = lenLow + lenHigh;
			if (theLen > rBytes.length - thePos) {
				return;
			}
			if (theLen > 0) {
				PAN = new byte[theLen];
				for (int x = 0; x < theLen; x++) {
					PAN[x] = rBytes[thePos++];
				}
			}
		}

		// The tail needs exactly 10 bytes: three skipped pairs, one start byte, one interval byte
		// and two language bytes. Modes other than 0, 1 and 2 come straight here with a null key
		// and PAN.
		if (rBytes.length - thePos < 10) {
			return;
		}
		thePos += 2;
		// Bytes are widened with their sign, so 0x80 and above give negative timeouts.
		int startTO = rBytes[thePos++];
		thePos += 2;
		int intervalTO = rBytes[thePos++];

		thePos += 2;
		emvLangByteArr[0] = rBytes[thePos++];
		emvLangByteArr[1] = rBytes[thePos++];
		// The two bytes are decoded with the platform default charset.
		String emvLanguage = new String(emvLangByteArr);

		m_recListenerPINRequest.pinRequest(pinMode, key, PAN, startTO,
				intervalTO, emvLanguage);
	}


}
