/*
 * Sends screen commands to a reader with an LCD. Each public method first checks the shared ready
 * flags, the connected device type and the connection, then validates its arguments. It packs them
 * into a byte payload and sends it through sendCommand_helper, framed by Common.grsiP2Command with
 * first byte 0x83 and a second byte that differs per method. The static isCommandRunning flag is
 * raised before waitForNotification and cleared on every return after that point. Bytes 10 and 11
 * of resData decide whether to retry, up to maxLoopNum sends, and returnACK and convertIDG then
 * produce the final status, which is returned and, where a ResDataStruct is passed in, stored in
 * respData.statusCode.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

public class IDT_Device {
	/**
	 * Upper bound on sends per command; the do-while always sends once before testing it, so 0 and
	 * 1 both mean a single attempt.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked together with readyForCardSwipe; if either is false, every lcd_ method returns 29696
	 * without contacting the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so shared by all instances; on every return path that follows waitForNotification it
	 * is set back to false, including the early exits for a null or single-zero response.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Second half of the ready gate; static, so one value covers every instance.
	 */
	public static boolean readyForCardSwipe = true;

	/**
	 * Each lcd_ method returns 20 unless this is DEVICE_VP8800 or DEVICE_VP8800_BT, and the
	 * initial DEVICE_UNIMAG value is neither.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	

	/**
	 * Sends 0x83/0x05 to draw a button. Failures map to codes: a gate failure gives 29696, a wrong
	 * device type 20 and no connection 1. Invalid arguments give 27392: label text over 31 chars,
	 * x outside 0..271 or y outside 0..479, a negative size, position or font value, fontSelect
	 * over 18, or any colour outside 0..255.
	 */
	public int lcd_displayButton(int xPos, int yPos, int buttonWidth,
			int buttonHeight, int fontDesignation, int fontSelect,
			int buttonDisplayPosition, String buttonText, int buttonTextColor_red, 
			int buttonTextColor_green, int buttonTextColor_blue, int buttonBackgroundColor_red, 
			int buttonBackgroundColor_green, int buttonBackgroundColor_blue, ResDataStruct respData) {
		// A null respData has nowhere to hold a status, so 27392 is only returned.
		if(respData == null){
			return 27392;
		}
		if (this.readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				respData.statusCode = 20;
				return respData.statusCode;
			}
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
			// Null text is rejected before buttonText.length() is used to size the buffer.
			if (buttonText == null || buttonText.length() > 31) {
				respData.statusCode = 27392;
				return respData.statusCode;
			}
			if (xPos < 0 || xPos > 271 || yPos < 0 || yPos > 479
					|| fontDesignation < 0 || fontSelect < 0 || fontSelect > 18
					|| buttonWidth < 0 || buttonHeight < 0  || buttonDisplayPosition < 0) {
				respData.statusCode = 27392;
				return respData.statusCode;
			}
			if (buttonTextColor_red < 0 || buttonTextColor_red > 255
					|| buttonTextColor_green < 0 || buttonTextColor_green > 255
					|| buttonTextColor_blue < 0 || buttonTextColor_blue > 255
					|| buttonBackgroundColor_red < 0 || buttonBackgroundColor_red > 255
					|| buttonBackgroundColor_green < 0 || buttonBackgroundColor_green > 255
					|| buttonBackgroundColor_blue < 0 || buttonBackgroundColor_blue > 255) {
				respData.statusCode = 27392;
				return respData.statusCode;
			}
			int cmd = 0;
			int rt = 9;
			int len;
			int nLoop = 0;
			char[] tmp;
			// Worst case: x and y take up to 3 digits, fontSelect 2 and the other four ints up to
			// 10 each, plus seven terminators, the text terminator and eight colour bytes, 64 in
			// all, so length + 100 always fits.
			byte[] tmpData = new byte[buttonText.length() + 100];
			int idx = 0;
			// Numeric fields are sent as zero-terminated decimal text
			String temp = Integer.toString(xPos).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(yPos).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(buttonWidth).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(buttonHeight).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(fontDesignation).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(fontSelect).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(buttonDisplayPosition).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			// An empty label adds no bytes, leaving only the terminator written below.
			if (buttonText.length() > 0) {
				// Each char is narrowed to its low eight bits when stored.
				tmp = buttonText.toCharArray();
				for (int i = 0; i < tmp.length; i++) {
					tmpData[idx + i] = (byte) tmp[i];
				}
				idx += tmp.length;
			}
			tmpData[idx++] = 0;
			// Each colour goes out as a red, green, blue triple followed by a zero byte; values
			// 128..255 become negative Java bytes with the same bit pattern.
			tmpData[idx++] = (byte) buttonTextColor_red;
			tmpData[idx++] = (byte) buttonTextColor_green;
			tmpData[idx++] = (byte) buttonTextColor_blue;
			tmpData[idx++] = 0;
			tmpData[idx++] = (byte) buttonBackgroundColor_red;
			tmpData[idx++] = (byte) buttonBackgroundColor_green;
			tmpData[idx++] = (byte) buttonBackgroundColor_blue;
			tmpData[idx++] = 0;
			// Only the idx bytes actually written are sent, not the whole scratch buffer.
			byte[] data = new byte[idx];
			System.arraycopy(tmpData, 0, data, 0, idx);

			// The flag is raised before waiting so it covers the whole exchange, and it must be
			// cleared on every exit below.
			IDT_Device.isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;

			// On each send, a SUCCESS result with null resData ends with 21 and a single zero byte
			// ends with 3. Otherwise rt becomes 0 only if resData has at least 12 bytes and byte
			// 11 is zero. When r is not SUCCESS, rt and cmd keep their earlier values.
			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x83, (byte) 0x05, data)), 0, respData);
				nLoop++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					} else {
						rt = 9;
						len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							// Any nonzero status byte collapses to 9, the same value a too-short
							// response leaves, so rt only tells zero from nonzero.
							if (rt != 0x00) {
								rt = 9;
							}
						}

					}
				}
			} while (nLoop < IDT_Device.maxLoopNum
					&& (rt != 0x00 || cmd != 0xFFFFFF83));
			// returnACK sees only the last send's result; convertIDG then runs on respData before
			// the flag is cleared.
			int returnCode = this.returnACK(r, respData);
			this.convertIDG(respData, 0);
			IDT_Device.isCommandRunning = false;
			respData.statusCode = returnCode;
			return respData.statusCode;
		} else {
			respData.statusCode = 29696;
			return respData.statusCode;
		}
	}
	
	/**
	 * Sends 0x83/0x10 to create a list, with the same gate, device and connection checks as
	 * lcd_displayButton. It returns 27392 when x is outside 0..271, y outside 0..479, fontSelect
	 * outside 0..18, or a count or font designation is negative.
	 */
	public int lcd_createList(int xPos, int yPos, int numberOfColumns, int maxVisibleRows,
			int fontDesignation, int fontSelect, boolean enableVerticalScrolling, boolean border,
			boolean borderedScroll, boolean touchSensitive, boolean automaticScrolling, ResDataStruct respData) {
		if(respData == null){
			return 27392;
		}
		if (this.readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				respData.statusCode = 20;
				return respData.statusCode;
			}
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
			if (xPos < 0 || xPos > 271 || yPos < 0 || yPos > 479
					|| fontDesignation < 0 || fontSelect < 0 || fontSelect > 18
					|| numberOfColumns < 0 || maxVisibleRows < 0) {
				respData.statusCode = 27392;
				return respData.statusCode;
			}
			int cmd = 0;
			int rt = 9;
			int len;
			int nLoop = 0;
			char[] tmp;
			// 64 bytes covers the worst case: 3+3 coordinate digits, 10 each for columns, rows and
			// font designation, 2 for fontSelect, six terminators and four trailing bytes, 48 in
			// all.
			byte[] tmpData = new byte[64];
			// Display options, one bit per flag
			int dSpec = automaticScrolling ? 1 : 0;
			dSpec <<= 1;
			dSpec += touchSensitive ? 1 : 0;
			dSpec <<= 1;
			dSpec += borderedScroll ? 1 : 0;
			dSpec <<= 1;
			dSpec += border ? 1 : 0;
			dSpec <<= 1;
			dSpec += enableVerticalScrolling ? 1 : 0;
			int idx = 0;
			String temp = Integer.toString(xPos).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(yPos).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(numberOfColumns).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(maxVisibleRows).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(fontDesignation).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			temp = Integer.toString(fontSelect).toUpperCase(Locale.US);
			tmp = temp.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			// Three zero bytes follow fontSelect's terminator, ahead of the option byte.
			tmpData[idx++] = 0;
			tmpData[idx++] = 0;
			tmpData[idx++] = 0;
			// dSpec holds five bits, automaticScrolling at bit 4 down to enableVerticalScrolling
			// at bit 0; border plus touchSensitive give 2 + 8 = 10.
			tmpData[idx++] = (byte) dSpec;
			byte[] data = new byte[idx];
			System.arraycopy(tmpData, 0, data, 0, idx);

			IDT_Device.isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;

			// Same send-and-check loop as lcd_displayButton, with second command byte 0x10.
			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x83, (byte) 0x10, data)), 0, respData);
				nLoop++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					} else {
						rt = 9;
						len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 9;
							}
						}

					}
				}
			} while (nLoop < IDT_Device.maxLoopNum
					&& (rt != 0x00 || cmd != 0xFFFFFF83));
			int returnCode = this.returnACK(r, respData);
			this.convertIDG(respData, 0);
			IDT_Device.isCommandRunning = false;
			respData.statusCode = returnCode;
			return respData.statusCode;
		} else {
			respData.statusCode = 29696;
			return respData.statusCode;
		}
	}
	
	/**
	 * Sends 0x83/0x11 to add one list item. It builds its own ResDataStruct, so the caller gets
	 * only the status code. The graphics ID must be exactly 4 bytes, the name 1..127 chars and the
	 * item ID 1..31 chars, otherwise it returns 27392.
	 */
	public int lcd_addItemToList(byte[] itemGraphicsID, String itemName,
			String itemID, boolean isSelected) {
		if (this.readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				return 20;
			}
			if (!device_isConnected()) {
				return 1;
			}
			if (itemGraphicsID == null || itemGraphicsID.length != 4
					|| itemName == null || itemName.length() < 1
					|| itemName.length() > 127 ||
				itemID == null || itemID.length() < 1 || itemID.length() > 31) {
				return 27392;
			}
			int cmd = 0;
			int rt = 9;
			int len;
			int nLoop = 0;
			char[] tmp;
			// The payload is 4 ID bytes, name, 0, item ID, 0, three zeros and the selection byte,
			// which is name + ID + 10 bytes and fits the +20 allocation.
			byte[] tmpData = new byte[itemName.length() + itemID.length() + 20];
			int idx = 0;
			// The graphics ID bytes are copied as they are, unlike the text fields, which are
			// narrowed char by char.
			System.arraycopy(itemGraphicsID, 0, tmpData, idx,
					itemGraphicsID.length);
			idx += itemGraphicsID.length;
			tmp = itemName.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			tmp = itemID.toCharArray();
			for (int i = 0; i < tmp.length; i++) {
				tmpData[idx + i] = (byte) tmp[i];
			}
			idx += tmp.length;
			tmpData[idx++] = 0;
			tmpData[idx++] = 0;
			tmpData[idx++] = 0;
			tmpData[idx++] = 0;
			// 1 marks the item as selected, 0 as not.
			tmpData[idx++] = (byte) (isSelected ? 1 : 0);
			byte[] data = new byte[idx];
			System.arraycopy(tmpData, 0, data, 0, idx);

			ResDataStruct respData = new ResDataStruct();
			IDT_Device.isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;

			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x83, (byte) 0x11, data)), 0, respData);
				nLoop++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					} else {
						rt = 9;
						len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 9;
							}
						}

					}
				}
			} while (nLoop < IDT_Device.maxLoopNum
					&& (rt != 0x00 || cmd != 0xFFFFFF83));
			int returnCode = this.returnACK(r, respData);
			this.convertIDG(respData, 0);
			IDT_Device.isCommandRunning = false;
			respData.statusCode = returnCode;
			return respData.statusCode;
		} else {
			return 29696;
		}
	}
	
	/**
	 * Sends 0x83/0x15 with the 4-byte listID as the whole payload; itemID must be 1..31 chars or
	 * 27392 is returned.
	 */
	public int lcd_getSelectedListItem(byte[] listID, String itemID, ResDataStruct respData) {
		if(respData == null){
			return 27392;
		}
		if (this.readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				respData.statusCode = 20;
				return respData.statusCode;
			}
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
			if (listID == null || listID.length != 4 || itemID == null
					|| itemID.length() < 1 || itemID.length() > 31) {
				respData.statusCode = 27392;
				return respData.statusCode;
			}
			int cmd = 0;
			int rt = 9;
			int len;
			int nLoop = 0;
			IDT_Device.isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;

			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x83, (byte) 0x15, listID)), 0, respData);
				nLoop++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					} else {
						rt = 9;
						len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 9;
							}
						}

					}
				}
			} while (nLoop < IDT_Device.maxLoopNum
					&& (rt != 0x00 || cmd != 0xFFFFFF83));
			int returnCode = this.returnACK(r, respData);
			this.convertIDG(respData, 0);
			IDT_Device.isCommandRunning = false;
			// Whatever resData holds after convertIDG becomes one string, one char per byte. The
			// 0xFF mask keeps high bytes positive, so byte 0xE9 (-23) becomes char 233. A null or
			// empty resData leaves stringArray unset.
			if(respData.resData!=null && respData.resData.length > 0){
				respData.stringArray = new String[1];
				char[] ch = new char[respData.resData.length];
				for (int i = 0; i < ch.length; i++) {
					ch[i] = (char) (respData.resData[i] & 0xFF);
				}
				respData.stringArray[0] = new String(ch);
			}
			respData.statusCode = returnCode;
			return respData.statusCode;
		} else {
			respData.statusCode = 29696;
			return respData.statusCode;
		}
	}
	
	/**
	 * Sends 0x83/0x0C with an empty payload. It takes no arguments and uses its own ResDataStruct,
	 * so only the status reaches the caller.
	 */
	public int lcd_clearEventQueue() {
		if (this.readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				return 20;
			}
			if (!device_isConnected()) {
				return 1;
			}
			int cmd = 0;
			int rt = 9;
			int len;
			int nLoop = 0;
			ResDataStruct respData = new ResDataStruct();
			IDT_Device.isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;

			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x83, (byte) 0x0C, new byte[0])), 0, respData);
				nLoop++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					} else {
						rt = 9;
						len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 9;
							}
						}

					}
				}
			} while (nLoop < IDT_Device.maxLoopNum
					&& (rt != 0x00 || cmd != 0xFFFFFF83));
			int returnCode = this.returnACK(r, respData);
			this.convertIDG(respData, 0);
			IDT_Device.isCommandRunning = false;
			respData.statusCode = returnCode;
			return respData.statusCode;
		} else {
			return 29696;
		}
	}

	/**
	 * Sends 0x83/0x06 with the timeout as one byte, so values outside 0..255 are rejected with
	 * 27392. respData.ret reports whether an accepted response was seen.
	 */
	public int lcd_getInputEvent(int timeout, ResDataStruct respData) {
		if(respData == null){
			return 27392;
		}
		if (this.readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				respData.statusCode = 20;
				return respData.statusCode;
			}
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
			if (timeout < 0 || timeout > 255) {
				respData.statusCode = 27392;
				return respData.statusCode;
			}
			int cmd = 0;
			int rt = 9;
			int len;
			int nLoop = 0;
			IDT_Device.isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;
			// ret is reset before sending, so a 1 left from an earlier call cannot survive this
			// one.
			respData.ret = 0;

			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x83, (byte) 0x06, new byte[] { (byte) timeout })), 0, respData);
				nLoop++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					} else {
						rt = 9;
						len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 9;
							}
						}

					}
				}
			} while (nLoop < IDT_Device.maxLoopNum
					&& (rt != 0x00 || cmd != 0xFFFFFF83));
			// rt is 0 only when the latest successful response had byte 11 zero; ret is set before
			// returnACK and does not depend on its result.
			if (rt == 0x00) {
				respData.ret = 1;
			}
			
			int returnCode = this.returnACK(r, respData);
			this.convertIDG(respData, 0);
			IDT_Device.isCommandRunning = false;
			respData.statusCode = returnCode;
			return respData.statusCode;
		} else {
			respData.statusCode = 29696;
			return respData.statusCode;
		}
	}

	/**
	 * Sends 0x83/0x1C with the caller's bytes as the payload, unchanged and unvalidated; a null
	 * array is sent as an empty payload.
	 */
	public int lcd_createInputField(byte[] data, ResDataStruct respData) {
		if(respData == null){
			return 27392;
		}
		if (this.readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					&& IDT_Device.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				respData.statusCode = 20;
				return respData.statusCode;
			}
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return respData.statusCode;
			}
			int cmd = 0;
			int rt = 9;
			int len;
			int nLoop = 0;
			IDT_Device.isCommandRunning = true;
			waitForNotification();
			TaskManager.TaskStartRet r;

			do {
				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x83, (byte) 0x1C, (data == null) ? new byte[0]
								: data)), 0, respData);
				nLoop++;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 21;
						return respData.statusCode;
					}
					if (respData.resData.length == 1
							&& respData.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						respData.statusCode = 3;
						return respData.statusCode;
					} else {
						rt = 9;
						len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0x00) {
								rt = 9;
							}
						}

					}
				}
			} while (nLoop < IDT_Device.maxLoopNum
					&& (rt != 0x00 || cmd != 0xFFFFFF83));
			int returnCode = this.returnACK(r, respData);
			this.convertIDG(respData, 0);
			IDT_Device.isCommandRunning = false;
			respData.statusCode = returnCode;
			return respData.statusCode;
		} else {
			respData.statusCode = 29696;
			return respData.statusCode;
		}
	}
	
}
