package com.zallatia.device;
import android.content.Context;
import android.media.AudioManager;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Device-type, busy flags and the context are static, so every instance shares them.
 */
public class IDT_Device {

	private IDTechBluetooth bluetooth = null;
	private Map<String, byte[]> dataByKey = null;
	private Map<String, byte[]> primitiveTags = null;
	private DeviceSession deviceSession = null;

	public static Context context;

	/**
	 * Number of sends the LCD retry loop makes; the default of 1 means one attempt with no retry.
	 */
	public static int maxLoopNum = 1;
	
	/**
	 * When this flag or readyForCardSwipe is false, command entry points return 29696 without
	 * sending anything.
	 */
	public static boolean readyForNextCommand = true;
	
	public static boolean isCommandRunning = false;
	
	public static boolean readyForCardSwipe = true;
	
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Set by parseR_APDU from tags 8C and 8D; being static, the last parsed response wins for all
	 * instances.
	 */
	private static byte[] cdol1;
	private static byte[] cdol2;

	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;

	private final Object syncLock = new Object();

	private USBBypassListener usbBypassListener;

	// ================= LCD Commands ===========================

	/**
	 * Adds an LED object with background color.
	 *
	 * @param screenName
	 *            the screen name
	 * @param objectName
	 *            the object name
	 * @param layer
	 *            the layer
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param lcdData
	 *            the lcd data
	 * @param bgColor
	 *            the bg color
	 * @return the status code
	 */
	public int lcd_addLED(String screenName, String objectName, byte layer, int x, int y, IDTLCDData lcdData,
			byte[] bgColor) {

		if ((null == screenName) || (0 >= screenName.length()))
			return 27392;

		if ((null == objectName) || (0 >= objectName.length()))
			return 27392;

		if (null == lcdData)
			return 27392;

		// Positions must fall in 0..271 by 0..479 and the layer in 0..4. The color must be exactly
		// 4 bytes.
		if ((0 > layer) || (4 < layer))
			return 27392;

		if ((0 > x) || (271 < x))
			return 27392;

		if ((0 > y) || (479 < y))
			return 27392;

		if ((null == bgColor) || (0 >= bgColor.length) || (4 != bgColor.length))
			return 27392;

		return buildLcdCommand(screenName, objectName, (byte) 6, layer, x, y, (byte) 0, null, null, lcdData,
				bgColor);
	}

	/**
	 * Adds a text object.
	 *
	 * @param screenName
	 *            the screen name
	 * @param objectName
	 *            the object name
	 * @param layer
	 *            the layer
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param w
	 *            the w
	 * @param h
	 *            the h
	 * @param size
	 *            the size
	 * @param bgColor
	 *            the bg color
	 * @param text
	 *            the text
	 * @param lcdData
	 *            the lcd data
	 * @return the status code
	 */
	public int lcd_addText(String screenName, String objectName, byte layer, int x, int y, int w, int h, byte size,
			byte[] bgColor, String text, IDTLCDData lcdData) {

		if ((null == screenName) || (0 >= screenName.length()))
			return 27392;

		if ((null == objectName) || (0 >= objectName.length()))
			return 27392;

		if (null == lcdData)
			return 27392;

		if ((0 > layer) || (4 < layer))
			return 27392;

		if ((0 > x) || (271 < x))
			return 27392;

		if ((0 > y) || (479 < y))
			return 27392;

		// Width and height are at least 1, and at most 272 and 480.
		if ((0 >= w) || (272 < w))
			return 27392;

		if ((0 >= h) || (480 < h))
			return 27392;

		if ((0 > size) || (41 < size))
			return 27392;

		if ((null == bgColor) || (0 >= bgColor.length) || (4 != bgColor.length))
			return 27392;

		if ((null == text) || (0 >= text.length()))
			return 27392;

		return buildLcdCommand(screenName, objectName, (byte) 0, layer, x, y, size, bgColor, text, lcdData,
				null);
	}

	/**
	 * Adds an image object.
	 *
	 * @param screenName
	 *            the screen name
	 * @param objectName
	 *            the object name
	 * @param layer
	 *            the layer
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param picturePath
	 *            the picture path
	 * @param lcdData
	 *            the lcd data
	 * @return the status code
	 */
	public int lcd_addImage(String screenName, String objectName, byte layer, int x, int y, String picturePath,
			IDTLCDData lcdData) {

		if ((null == screenName) || (0 >= screenName.length()))
			return 27392;

		if ((null == objectName) || (0 >= objectName.length()))
			return 27392;

		if (null == lcdData)
			return 27392;

		if ((0 > layer) || (4 < layer))
			return 27392;

		if ((0 > x) || (271 < x))
			return 27392;

		if ((0 > y) || (479 < y))
			return 27392;

		// Path lengths count chars, 1..31 here and 1..63 for external video.
		if ((null == picturePath) || (0 >= picturePath.length()) || (31 < picturePath.length()))
			return 27392;

		return buildLcdCommand(screenName, objectName, (byte) 8, layer, x, y, (byte) 0, null, picturePath,
				lcdData, null);
	}

	/**
	 * Adds a video object.
	 *
	 * @param screenName
	 *            the screen name
	 * @param objectName
	 *            the object name
	 * @param layer
	 *            the layer
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param videoPath
	 *            the video path
	 * @param lcdData
	 *            the lcd data
	 * @return the status code
	 */
	public int lcd_addVideo(String screenName, String objectName, byte layer, int x, int y, String videoPath,
			IDTLCDData lcdData) {

		if ((null == screenName) || (0 >= screenName.length()))
			return 27392;

		if ((null == objectName) || (0 >= objectName.length()))
			return 27392;

		if (null == lcdData)
			return 27392;

		if ((0 > layer) || (4 < layer))
			return 27392;

		if ((0 > x) || (271 < x))
			return 27392;

		if ((0 > y) || (479 < y))
			return 27392;

		if ((null == videoPath) || (0 >= videoPath.length()) || (31 < videoPath.length()))
			return 27392;

		return buildLcdCommand(screenName, objectName, (byte) 9, layer, x, y, (byte) 0, null, videoPath,
				lcdData, null);
	}

	/**
	 * Adds an external video object.
	 *
	 * @param screenName
	 *            the screen name
	 * @param objectName
	 *            the object name
	 * @param layer
	 *            the layer
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param loop
	 *            the loop
	 * @param volume
	 *            the volume
	 * @param videoPath
	 *            the video path
	 * @param lcdData
	 *            the lcd data
	 * @return the status code
	 */
	public int lcd_addExtVideo(String screenName, String objectName, byte layer, int x, int y, byte loop, byte volume,
			String videoPath, IDTLCDData lcdData) {

		if ((null == screenName) || (0 >= screenName.length()))
			return 27392;

		if ((null == objectName) || (0 >= objectName.length()))
			return 27392;

		if (null == lcdData)
			return 27392;

		if ((0 > layer) || (4 < layer))
			return 27392;

		if ((0 > x) || (271 < x))
			return 27392;

		if ((0 > y) || (479 < y))
			return 27392;

		// Only upper bounds are checked on loop and volume.
		if (1 < loop)
			return 27392;

		if (4 < volume)
			return 27392;

		if ((null == videoPath) || (0 >= videoPath.length()) || (63 < videoPath.length()))
			return 27392;

		// Loop and volume travel in extFormat and are written just ahead of the path.
		byte[] extFormatV = { loop, volume };

		return buildLcdCommand(screenName, objectName, (byte) 13, layer, x, y, (byte) 0, extFormatV,
				videoPath, lcdData, null);
	}

	/**
	 * Serializes one LCD object and sends it as command 0x61/7. Every return after
	 * isCommandRunning is set clears it again.
	 */
	private int buildLcdCommand(String screenName, String objectName, byte type, byte layer, int x, int y, byte size,
			byte[] extFormat, String text, IDTLCDData lcdData, byte[] bgColor) {

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		// Only NEO2 USB and BT readers take LCD commands; every other type gets 20.
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
				&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT))
			return 20;

		if (!this.device_isConnected())
			return 1;

		byte stauseByte = 0x09;
		byte cmdByte = 0x00;

		ResDataStruct resData = new ResDataStruct();

		// Base size is both names with NUL terminators, plus 6 bytes: type, layer, 2-byte x and
		// 2-byte y. For screen "S1", object "T" and text "Hi" as type 0, that is 3+2+6 = 11, then
		// +3 for the text and +9 for the color block, giving 23.
		int length = screenName.length() + 1 + objectName.length() + 1 + 6;

		if (type == 6) {
			length += 4;
		}

		// these object types carry a zero-terminated string
		if (type == 0 || type == 1 || type == 2 || type == 8 || type == 9)
			length += text.length() + 1;

		// Type 13 adds 2 bytes for loop and volume and 1 for the path's terminator.
		if (type == 13) {
			length += text.length() + 3;
		}

		// The type 0 block is 4 zero bytes, the size and the 4 color bytes.
		if (type == 0) {
			length += 9;
		}

		byte[] data = new byte[length];

		System.arraycopy(screenName.getBytes(), 0, data, 0, screenName.length());
		data[screenName.length()] = 0x00;

		System.arraycopy(objectName.getBytes(), 0, data, screenName.length() + 1, objectName.length());
		data[screenName.length()] = 0x00;

		data[screenName.length() + objectName.length() + 2] = type;

		data[screenName.length() + objectName.length() + 3] = layer;

		// x and y go low byte first; x = 271 becomes 0x0F 0x01.
		data[screenName.length() + objectName.length() + 4] = (byte) x;
		data[screenName.length() + objectName.length() + 5] = (byte) (x >> 8);

		data[screenName.length() + objectName.length() + 6] = (byte) y;
		data[screenName.length() + objectName.length() + 7] = (byte) (y >> 8);

		int offset = screenName.length() + objectName.length() + 8;

		// text objects pass their background color in extFormat
		if (type == 0) {
			data[offset++] = 0x00;
			data[offset++] = 0x00;
			data[offset++] = 0x00;
			data[offset++] = 0x00;
			data[offset++] = size;
			data[offset++] = extFormat[0];
			data[offset++] = extFormat[1];
			data[offset++] = extFormat[2];
			data[offset++] = extFormat[3];
		}

		if (type == 0 || type == 1 || type == 2 || type == 8 || type == 9) {
			System.arraycopy(text.getBytes(), 0, data, offset, text.length());
			// The terminator byte is skipped rather than written; the array is already
			// zero-filled.
			offset += text.length() + 1;
		}

		if (type == 6 && bgColor != null && bgColor.length > 0) {
			System.arraycopy(bgColor, 0, data, offset, bgColor.length);
		}

		if (type == 13) {
			data[offset++] = extFormat[0];
			data[offset++] = extFormat[1];
			System.arraycopy(text.getBytes(), 0, data, offset, text.length());
		}

		byte[] cmd = Common.grsiP2Command((byte) 0x61, (byte) 7, data);

		String capdu = Common.getHexStringFromBytes(cmd);

		TaskManager.TaskStartRet r;

		// The flag is raised before waitForIdle and the send, and dropped on every exit path
		// below.
		isCommandRunning = true;

		waitForIdle();

		int loopNum = 0;

		// Resends until the reply echoes command 0x61 with status 0, or maxLoopNum sends are used.
		// Replies of 11 bytes or fewer leave the status at 9.
		do {
			r = sendCommand(capdu, 7, resData);

			loopNum++;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (resData.resData == null) {
					isCommandRunning = false;
					resData.statusCode = 21;
					return 21;
				}

				if ((resData.resData.length == 1) && (resData.resData[0] == 0x00)) {
					isCommandRunning = false;
					resData.statusCode = 3;
					return 3;
				}

				stauseByte = 9;

				if (resData.resData.length > 11) {
					stauseByte = resData.resData[11];
					cmdByte = resData.resData[10];

					// Command 0xEE with status 0xF0 ends the retries at once, whatever maxLoopNum
					// allows.
					if ((cmdByte == (byte) 0xEE) && (stauseByte == (byte) 0xF0)) {
						break;
					}

					if (stauseByte != 0)
						stauseByte = 9;
				}
			}

		} while ((loopNum < maxLoopNum) && !((stauseByte == 0) && (cmdByte == 0x61)));

		// The reply must reach index 25. IDs at 14..17 are high byte first; corners at 18..25 are
		// low byte first, so 0x10 0x01 gives 272.
		if ((resData.resData != null) && (resData.resData.length > 25)) {
			lcdData.screenName = screenName;
			lcdData.screenID = (((int) resData.resData[14] & 0xff) << 8) | ((int) resData.resData[15] & 0xff);
			lcdData.objectID = (((int) resData.resData[16] & 0xff) << 8) | ((int) resData.resData[17] & 0xff);
			lcdData.topLeftX = (((int) resData.resData[19] & 0xff) << 8) | ((int) resData.resData[18] & 0xff);
			lcdData.topLeftY = (((int) resData.resData[21] & 0xff) << 8) | ((int) resData.resData[20] & 0xff);
			lcdData.bottomRightX = (((int) resData.resData[23] & 0xff) << 8) | ((int) resData.resData[22] & 0xff);
			lcdData.bottomRightY = (((int) resData.resData[25] & 0xff) << 8) | ((int) resData.resData[24] & 0xff);
		}

		int ret = mapResponseCode(r, resData);

		parseResponseData(resData, 0);

		isCommandRunning = false;

		resData.statusCode = ret;

		return ret;
	}

	/**
	 * Order matters: the short-reply patterns are checked before the per-family status rules. Any
	 * exception while inspecting the reply gives 9.
	 */
	private int mapResponseCode(TaskManager.TaskStartRet r, ResDataStruct res) {
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			if (res == null)
				return 21;

			if (res.resData == null)
				return 21;

			try {
				if (((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) && (res.resData.length == 3)) {
					if ((res.resData[0] == (byte) 0x15) && (res.resData[1] == (byte) 0x81)
							&& (res.resData[2] == (byte) 0x00))
						return 3;
				}

				if ((res.resData.length == 1) && (res.resData[0] == 0x00))
					return 3;

				if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
						|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
					// A nonzero status at index 11 is folded into 0xEE00, so status 0x0A gives
					// 0xEE0A (60938). A zero status falls out to mapTaskRet, which gives 0 for
					// SUCCESS.
					if ((res.resData.length > 11) && (res.resData[11] != (byte) 0x00)) {
						return 0xEE00 | (int) ((int) res.resData[11] & 0xff);
					}
				} else {
					int istatus;

					if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)) {
						istatus = Common.Response.checkUMACK(res.resData);
					} else {
						istatus = Common.Response.checkACK(res.resData);
					}

					// checkUMACK and checkACK are read as 1 for success, 0 for a reply carrying an
					// error code, and anything else for an unusable reply.
					if (1 == istatus) {
						return 0;
					}

					if (0 != istatus) {
						return 9;
					}

					if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
						return 10;
					}

					return Common.Response.ErrorCode(res.resData);
				}
			} catch (Exception ex) {
				return 9;
			}
		}

		return mapTaskRet(r);
	}

	private int mapTaskRet(TaskManager.TaskStartRet r) {
		// While busy, the caller gets the running task's code rather than a fixed value.
		if (r == TaskManager.TaskStartRet.SDK_BUSY) {
			return taskManager.getRuningTaskCode();
		}

		if (r == TaskManager.TaskStartRet.NO_READER) {
			return 18;
		}

		if (r == TaskManager.TaskStartRet.NO_CONFIG) {
			return 17;
		}

		if (r == TaskManager.TaskStartRet.NOT_CONNECTED) {
			return 1;
		}

		if (r == TaskManager.TaskStartRet.NOT_SUPPORTED) {
			return 20;
		}

		if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
			return 21;
		}
		if (r == TaskManager.TaskStartRet.BLE_CMD_OVERFLOW) {
			return 60941;
		}

		if (r == TaskManager.TaskStartRet.SUCCESS) {
			return 0;
		}

		// Any result not listed maps to 9.
		return 9;
	}

	/**
	 * Starts audio auto-configuration only when the music stream can reach full volume. Otherwise
	 * it returns 22 without starting the task.
	 */
	public int autoConfig_start(String readerName) {

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		boolean volumeSet = ensureMaxVolume();

		if (!volumeSet) {
			return 22;
		}
		// The audio manager must be installed and its player reset before the task starts.
		taskManager.setReaderXommunication(audioCommManager);
		
		audioCommManager.getIntern_IOManager().resetPlayer();
		
		TaskManager.TaskStartRet r = taskManager.task_start_autoConfig(readerName);

		return mapTaskRet(r);
	}

	public void autoConfig_stop() {
		taskManager.task_stop();
	}

	/**
	 * Parses the response APDU.
	 *
	 * @param responseAPDU
	 *            the response apdu
	 * @return the byte[]
	 */
	public byte[] parseR_APDU(byte[] responseAPDU) {

		// Replies under 3 bytes, or not ending in 90 00, are returned unchanged. Any parse overrun
		// also returns the input unchanged.
		if (responseAPDU.length < 3)
			return responseAPDU;

		byte[] data70 = new byte[] { 0 };
		boolean zeroTagFound = false;
		boolean searchResult = true;

		if ((((int) responseAPDU[responseAPDU.length - 2]) & 0xff) == 0x90) {
			if ((((int) responseAPDU[responseAPDU.length - 1]) & 0xff) == 0x00) {
				String strAPDU = Common.getHexStringFromBytes(responseAPDU);

				UMLog.i("EMV_KERNEL", "R-APDU Parse Original: " + strAPDU);
			} else {
				return responseAPDU;
			}
		} else {
			return responseAPDU;
		}

		int i = 0;
		Map<String, byte[]> map = new HashMap<String, byte[]>();

		byte[] bTag = new byte[10];

		while (searchResult) {
			boolean b2Bytes = true;
			int b2Index = 0;
			int tagStart = i;

			int length;

			// A 0x00 where a tag should start ends the walk; the method then returns a copy of the
			// last 70 template seen, or a single 0x00 if none was seen.
			if (responseAPDU[i] == 0x00) {
				b2Bytes = false;
				zeroTagFound = true;
			}

			// read the tag bytes
			while (b2Bytes) {
				if ((i >= responseAPDU.length) || (b2Index >= bTag.length)) {
					return responseAPDU;
				}
				// A low 5 bits of all ones in the first byte means more tag bytes follow, and each
				// later byte continues while bit 8 is set. 9F 1F is therefore one two-byte tag. At
				// most 10 tag bytes are accepted.
				bTag[b2Index++] = responseAPDU[i++];
				if (b2Index == 1) {
					if ((bTag[0] & 0xFF & 0x1F) != 0x1F) {
						b2Bytes = false;
					}
				} else {
					if ((bTag[b2Index - 1] & 0xFF & 0x80) != 0x80) {
						b2Bytes = false;
					}
				}
			}

			if (i >= responseAPDU.length) {
				return responseAPDU;
			}

			Byte taglen = responseAPDU[i++];
			boolean primitive = ((taglen & 0xFF & (int) 0xA0) == (int) 0xA0) ? true : false;
			boolean contextspecific = ((taglen & 0xFF & (int) 0xC0) == (int) 0xC0) ? true : false;
			boolean morebyteslen = ((taglen & 0xFF & (int) 0x80) == (int) 0x80) ? true : false;
			length = taglen & 0xFF;

			// 0x81, 0x82 and 0x83 give the count of length bytes that follow, read high byte
			// first.
			if (morebyteslen) {
				int j = i;
				if ((taglen & 0xFF & (int) 0x03) > responseAPDU.length - j) {
					return responseAPDU;
				}
				switch (taglen & 0xFF & (int) 0x03) {
				case 1:
					length = responseAPDU[j] & 0xFF;
					i++;
					break;
				case 2:
					length = ((responseAPDU[j] & 0xFF) << 8) + (responseAPDU[j + 1] & 0xFF);
					i++;
					i++;
					break;
				case 3:
					length = ((responseAPDU[j] & 0xFF) << 16) + ((responseAPDU[j + 1] & 0xFF) << 8)
							+ (responseAPDU[j + 2] & 0xFF);
					i++;
					i++;
					i++;
					break;
				default:
					break;
				}

			}

			if (length > responseAPDU.length - i) {
				return responseAPDU;
			}

			if (length > 0) {
				byte[] value = new byte[length];

				for (int count = 0; count < length; count++) {
					value[count] = responseAPDU[i + count];
				}

				byte[] tag = new byte[b2Index];

				for (int count = 0; count < b2Index; count++) {
					tag[count] = bTag[count];
				}

				String strTag = Common.getHexStringFromBytes(tag);

				if (strTag.toUpperCase().equals("8C")) {
					cdol1 = value;
				}

				if (strTag.toUpperCase().equals("8D")) {
					cdol2 = value;
				}

				// For tag 70 the index is not moved past the value, so the next passes walk the
				// tags nested inside it. data70 keeps everything from the tag to the end, status
				// word included.
				if (strTag.equals("70")) {
					data70 = new byte[responseAPDU.length - tagStart];

					for (int count = 0; count < responseAPDU.length - tagStart; count++) {
						data70[count] = responseAPDU[tagStart + count];
					}
				} else {
					i += length;
					// Routing uses bits of the byte that follows the tag.
					if (primitive) {
						primitiveTags.put(strTag, value);

					} else if (contextspecific) {
						// For 5A, 57, 9F1F and 9F20 the real value stays in dataByKey, and the
						// rebuilt template carries fixed filler in its place.
						dataByKey.put(strTag, value);

						if (strTag.toUpperCase().equals("5A")) {
							map.put(strTag, Common.getBytesFromHexString("FFFFFFFFFFFFFFFFFFFF"));

						}

						if (strTag.toUpperCase().equals("57")) {
							map.put(strTag, Common.getBytesFromHexString("00000000000000000000000000000000"));

						}

						if (strTag.toUpperCase().equals("9F1F")) {
							map.put(strTag, Common.getBytesFromHexString("00000000000000000000000000000000"));

						}

						if (strTag.toUpperCase().equals("9F20")) {
							map.put(strTag, Common.getBytesFromHexString("00000000000000000000000000000000"));

						}
					} else if (strTag.toUpperCase().equals("DFEE12")) {

						dataByKey.put(strTag, value);

					} else {
						map.put(strTag, value);

					}
				}
			}

			// Stops once fewer than 3 bytes remain, so the trailing 90 00 is never read as a tag.
			if (responseAPDU.length - i < 3) {
				searchResult = false;
			}

		}

		if (zeroTagFound) {
			return data70.clone();
		}

		ByteArrayOutputStream primitiveTagDataStream = new ByteArrayOutputStream();
		DataOutputStream primitiveTagDataOStream = new DataOutputStream(primitiveTagDataStream);

		ByteArrayOutputStream allData = new ByteArrayOutputStream();
		DataOutputStream allDataOStream = new DataOutputStream(allData);

		Set<String> setKeys = map.keySet();

		try {
			// Entries come out in HashMap order, so tag order in the rebuilt template need not
			// match the input.
			for (String strTag : setKeys) {
				byte[] bValue = map.get(strTag);

				primitiveTagDataOStream.write(Common.getBytesFromHexString(strTag));

				// Lengths follow the same form that is parsed above: 100 is written as 64, 200 as
				// 81 C8 and 300 as 82 01 2C.
				if (bValue.length > 65535) {
					primitiveTagDataOStream.write(131);
					primitiveTagDataOStream.write((byte) ((bValue.length >> 16) & 0xFF));
					primitiveTagDataOStream.write((byte) ((bValue.length >> 8) & 0xFF));
					primitiveTagDataOStream.write((byte) bValue.length);
				} else if (bValue.length > 255) {
					primitiveTagDataOStream.write(130);
					primitiveTagDataOStream.write((byte) ((bValue.length >> 8) & 0xFF));
					primitiveTagDataOStream.write((byte) bValue.length);
				} else if (bValue.length > 127) {
					primitiveTagDataOStream.write(129);
					primitiveTagDataOStream.write((byte) bValue.length);
				} else {
					primitiveTagDataOStream.write((int) bValue.length);
				}
				primitiveTagDataOStream.write(bValue);

			}

			// The output is 70, its length, the kept TLVs, then 90 00.
			allDataOStream.write(Common.getBytesFromHexString("70"));

			if (primitiveTagDataOStream.size() > 65535) {
				allDataOStream.write(131);
				allDataOStream.write((byte) ((primitiveTagDataOStream.size() >> 16) & 0xFF));
				allDataOStream.write((byte) ((primitiveTagDataOStream.size() >> 8) & 0xFF));
				allDataOStream.write((byte) primitiveTagDataOStream.size());
			} else if (primitiveTagDataOStream.size() > 255) {
				allDataOStream.write(130);
				allDataOStream.write((byte) ((primitiveTagDataOStream.size() >> 8) & 0xFF));
				allDataOStream.write((byte) primitiveTagDataOStream.size());
			} else if (primitiveTagDataOStream.size() > 127) {
				allDataOStream.write(129);
				allDataOStream.write((byte) primitiveTagDataOStream.size());
			} else {
				allDataOStream.write((int) primitiveTagDataOStream.size());
			}

			allDataOStream.write(primitiveTagDataStream.toByteArray());
			allDataOStream.write(Common.getBytesFromHexString("9000"));
		} catch (IOException e) {
			e.printStackTrace();
			return responseAPDU;
		}

		byte[] retData = allData.toByteArray().clone();

		try {
			primitiveTagDataOStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			primitiveTagDataStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			allDataOStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			allData.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return retData;
	}

	/**
	 * Sets the music stream to maximum up to 5 times, pausing about a second before each retry. On
	 * success the original volume is restored. On failure the stream keeps the last volume the
	 * system settled on.
	 */
	private boolean ensureMaxVolume() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		int originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int loops = 0;

		while (loops < 5) {
			loops++;

			audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

			if (loops > 1) {
				this.waitWithTimeout(1f);
			}

			int gotVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

			if (gotVolume == maxVolume) {
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

				return true;
			}
		}

		return false;
	}

	// always waits up to one second, whatever the timeout argument
	private boolean waitWithTimeout(double timeout) {
		long startTime = System.currentTimeMillis();

		try {
			synchronized (syncLock) {
				syncLock.wait(1000L);
			}
		} catch (InterruptedException e) {
		}

		long endTime = System.currentTimeMillis();

		return ((endTime - startTime) < 1000L) ? true : false;
	}
}
