/*
 * Maps an int response code to a line of text in three steps: an exact switch over the named
 * codes, then a range for codes that carry a reader status byte, then a generic unknown message.
 * Nothing is cached or thrown, and every int gives some string.
 */
package com.zallatia.device;

/**
 * The text of the response codes the SDK returns.
 */
public class ErrorCodeInfo {
	/**
	 * Gives the meaning of a response code. A code 0xEE01 to 0xEEFF the SDK does not name carries
	 * the reader's own status byte in its low byte; any other code it does not name is unknown.
	 */
	public static String getErrorCodeDescription(int errorCode) {
		switch (errorCode) {
		case 0:
			return "Success";
		case 1:
			return "No reader connected";
		case 3:
			return "The reader rejected the request or answered with an empty response";
		case 5:
			return "A card swipe is in progress";
		case 6:
			return "A PIN entry is in progress";
		case 7:
			return "An EMV transaction is in progress";
		case 9:
			return "The command failed";
		case 10:
			return "The reader's response holds no data";
		case 17:
			return "No audio jack configuration loaded";
		case 18:
			return "No reader found in the audio jack";
		case 19:
			return "Another command is in progress";
		case 20:
			return "Not supported by this reader";
		case 21:
			return "No response from the reader";
		case 22:
			return "The audio volume could not be set to maximum";
		case 6144:
			return "Transaction cancelled";
		case 27136:
			return "Invalid command";
		case 27137:
			return "Auto poll or pass-through mode is on";
		case 27392:
			return "Invalid argument";
		case 29696:
			return "Busy: the last command or card swipe has not finished";
		case 59136:
			return "The reader sent no response data";
		case 60941:
			return "Command too long for Bluetooth LE";
		case 61024:
			return "Response data not in the expected form";
		default:
			// Named cases are checked first, so 0xEE0D (60941) and 0xEE60 (61024) sit inside this
			// range but never reach it; an unnamed code such as 0xEE42 falls through to here.
			if (errorCode > 0xEE00 && errorCode <= 0xEEFF) {
				// Masking keeps only the low byte, so 0xEE42 gives "The reader reported status
				// 0x42", and %02X pads a small status such as 0x05 to two digits.
				return String.format("The reader reported status 0x%02X", errorCode & 0xFF);
			}
			// The range test uses >, so 0xEE00 (59904 + 1024 = 60928) ends up here, as do negative
			// codes and anything above 0xEEFF.
			return "Unknown response code " + errorCode;
		}
	}
}
