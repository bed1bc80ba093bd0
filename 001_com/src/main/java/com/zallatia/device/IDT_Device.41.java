package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Locale;

/**
 * Each LCD call checks its preconditions in a fixed order: busy (29696), wrong device type (20),
 * not connected (1), bad argument (27392). It then sends one framed command and retries within
 * maxLoopNum.
 */
public class IDT_Device {
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;
	private BluetoothMessageHandler bluetoothMsgHandler = null;

	/**
	 * Number of send attempts each LCD command makes before it gives up. The default of 1 means a
	 * single send with no retry.
	 */
	public static int maxLoopNum = 1;


	/**
	 * These flags are static, so they are shared by every IDT_Device instance. Any one of them set
	 * wrong blocks LCD commands on all of them with 29696.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Static and set to a non-LCD type by default, so every LCD call returns 20 until this changes
	 * to a matching type.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public int lcd_createList(int x, int y, int listWidth, int listHeight, int maxNumOfItems, int fontSize,
		boolean canWrite, boolean movable, boolean movableAfterSelection, boolean hideWhenCancelOrDelete, boolean addPageScrollControl, ResDataStruct resDataStruct) 
	{
		// With no struct there is nowhere to store a status, so only the return value reports the
		// error.
		if (resDataStruct == null)
		{
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe)
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) 
		{
			resDataStruct.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) 
		{
			resDataStruct.statusCode = 1;
			return 1;
		}

		// Bounds are x 0..271, y 0..479 and fontSize 0..18. Width, height and item count are only
		// checked for being non-negative.
		if (x < 0 || x > 271 || y < 0 || y > 479 || listWidth < 0 || listHeight < 0 || maxNumOfItems < 0 || fontSize < 0 || fontSize > 18) 
		{
			resDataStruct.statusCode = 27392;
			return 27392;
		}

		// Each number is sent as ASCII decimal digits followed by a 0 byte. Four 0 bytes and the
		// option byte follow. Six single-digit values give 12 + 4 + 1 = 17 bytes.
		int bIdx = 0;
		byte[] byteBuf = new byte[20];
		byte szX[];
		szX = Integer.toString(x).toUpperCase ( Locale.US ).getBytes();
		System.arraycopy(szX, 0, byteBuf, bIdx, szX.length);
		bIdx += szX.length;
		byteBuf[bIdx++] = 0;

		byte szY[];
		szY = Integer.toString(y).toUpperCase ( Locale.US ).getBytes();
		System.arraycopy(szY, 0, byteBuf, bIdx, szY.length);
		bIdx += szY.length;
		byteBuf[bIdx++] = 0;

		byte szListWidth[];
		szListWidth = Integer.toString(listWidth).toUpperCase ( Locale.US ).getBytes();
		System.arraycopy(szListWidth, 0, byteBuf, bIdx, szListWidth.length);
		bIdx += szListWidth.length;
		byteBuf[bIdx++] = 0;

		byte szListHeight[];
		szListHeight = Integer.toString(listHeight).toUpperCase ( Locale.US ).getBytes();
		System.arraycopy(szListHeight, 0, byteBuf, bIdx, szListHeight.length);
		bIdx += szListHeight.length;
		byteBuf[bIdx++] = 0;

		byte szItemNum[];
		szItemNum = Integer.toString(maxNumOfItems).toUpperCase ( Locale.US ).getBytes();
		System.arraycopy(szItemNum, 0, byteBuf, bIdx, szItemNum.length);
		bIdx += szItemNum.length;
		byteBuf[bIdx++] = 0;

		byte szFontSize[];
		szFontSize = Integer.toString(fontSize).toUpperCase ( Locale.US ).getBytes();
		System.arraycopy(szFontSize, 0, byteBuf, bIdx, szFontSize.length);
		bIdx += szFontSize.length;
		byteBuf[bIdx++] = 0;

		byteBuf[bIdx++] = 0;
		byteBuf[bIdx++] = 0;
		byteBuf[bIdx++] = 0;
		byteBuf[bIdx++] = 0;

		int optionByte = 0;

		// addPageScrollControl is the highest option bit, canWrite the lowest
		optionByte = addPageScrollControl?1:0;
		optionByte <<= 1;
		optionByte += hideWhenCancelOrDelete?1:0;
		optionByte <<= 1;
		optionByte += movableAfterSelection?1:0;
		optionByte <<= 1;
		optionByte += movable?1:0;
		optionByte <<= 1;
		// Setting only movable and canWrite gives 0b00011 = 3, and all five flags give 0x1F.
		optionByte += canWrite?1:0;
		byteBuf[bIdx++] = (byte)optionByte;

		byte[] dataReq = new byte[bIdx];
		System.arraycopy(byteBuf, 0, dataReq, 0, bIdx);

		// Set before waiting for idle and cleared on every return below. A new return path must
		// clear it too, or the flag stays true.
		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		int loopCount = 0;
		waitForIdle();

		do 
		{
			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x10, dataReq)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{
				// Both early returns skip mapResponseCode and parseResponseData, so
				// isCommandRunning has to be cleared here by hand.
				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11) 
				{
					// Byte 11 is the status and byte 10 the tag. A nonzero status becomes 9, so
					// the loop condition only ever sees 0 or 9. A response of 11 bytes or fewer
					// keeps status 9 and is retried.
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x83)));

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		resDataStruct.statusCode = result;
		return result;
	}

	public int lcd_addItemToList(byte[] itemInfo, String textA, String textB, boolean checked) {


		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			return 20;
		}
		if (!device_isConnected()) {

			return 1;
		}
		// itemInfo must be exactly 4 bytes, textA 1..127 chars and textB 1..31 chars. The packed
		// request is textA + textB + 11 bytes, which fits the 20 + lengths buffer.
		if ((itemInfo == null) || (itemInfo.length != 4) || (textA == null) || (textA.length() <= 0) || (textA.length() > 127) || (textB == null) || (textB.length() <= 0) || (textB.length() > 31)) {

			return 27392;
		}

		int bIdx = 0;
		byte[] dataReq = new byte[20 + textA.length() + textB.length()];
		System.arraycopy(itemInfo, 0, dataReq, bIdx, itemInfo.length);
		bIdx += itemInfo.length;

		char szText[];
		szText = textA.toCharArray();
		for (int k = 0; k < szText.length; k++) {
			// The cast keeps only the low 8 bits of each char, so characters above 0xFF lose their
			// high byte.
			dataReq[bIdx + k] = (byte) szText[k];
		}
		bIdx += szText.length;
		dataReq[bIdx++] = 0;

		szText = textB.toCharArray();
		for (int k = 0; k < szText.length; k++) {
			dataReq[bIdx + k] = (byte) szText[k];
		}
		bIdx += szText.length;
		dataReq[bIdx++] = 0;

		dataReq[bIdx++] = 0;
		dataReq[bIdx++] = 0;
		dataReq[bIdx++] = 0;
		dataReq[bIdx++] = 0;

		dataReq[bIdx++] = (byte) (checked?1:0);

		byte[] cmd = new byte[bIdx];
		System.arraycopy(dataReq, 0, cmd, 0, cmd.length);

		// A local struct, so the caller only gets the return code and never the response data.
		ResDataStruct resDataStruct = new ResDataStruct();

		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		int loopCount = 0;
		waitForIdle();

		do 
		{
			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x11, cmd)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{
				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11)
				{
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x83)));

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		resDataStruct.statusCode = result;
		return result;
	}



	public int lcd_getSelectedListItem(byte[] listInfo, String listName, ResDataStruct resDataStruct) {
		if (resDataStruct == null)
		{
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe)
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			resDataStruct.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		// listName is checked for 1..31 chars, but only the 4 listInfo bytes go into the request.
		if ((listInfo == null) || (listInfo.length != 4) || (listName == null) || (listName.length() <= 0) || (listName.length() > 31)) {
			resDataStruct.statusCode = 27392;
			return 27392;
		}

		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		byte[] reqData = listInfo;
		int loopCount = 0;
		waitForIdle();

		do 
		{
			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x15, reqData)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{

				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11)
				{
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x83)));

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		// Each response byte maps to one char 0..255, giving a single string in stringArray[0]. An
		// empty or null response leaves stringArray as it was.
		if (resDataStruct.resData != null && resDataStruct.resData.length > 0) {
			resDataStruct.stringArray = new String[1];
			char[] x = new char[resDataStruct.resData.length];
			for (int k = 0; k < x.length; k++) {
				x[k] = (char) (resDataStruct.resData[k] & 0xff);
			}
			resDataStruct.stringArray[0] = new String(x);
		}
		resDataStruct.statusCode = result;
		return result;
	}



	public int lcd_clearEventQueue() {


		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			return 20;
		}
		if (!device_isConnected()) {
			return 1;
		}

		ResDataStruct resDataStruct = new ResDataStruct();

		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		byte[] dataReq = new byte[0];
		int loopCount = 0;

		waitForIdle();

		do 
		{
			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x0c, dataReq)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{
				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11)
				{
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x83)));

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		resDataStruct.statusCode = result;
		return result;
	}

	public int lcd_getInputEvent(int timetout, ResDataStruct resDataStruct) {
		if (resDataStruct == null)
		{
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe)
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			resDataStruct.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		// The timeout is sent as one unsigned byte, hence 0..255.
		if ((timetout < 0) || (timetout > 255)) {
			resDataStruct.statusCode = 27392;
			return 27392;
		}

		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		byte[] dataReq = new byte[]{(byte)timetout};
		int loopCount = 0;
		waitForIdle();
		// Cleared before sending so ret is 1 only when this call's last parsed reply had status 0.
		// An 0xEE / 0xF0 exit leaves it 0.
		resDataStruct.ret = 0;

		do 
		{
			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x06, dataReq)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{

				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11)
				{
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x83)));

		if (statusCode == 0)
		{
			resDataStruct.ret = 1;
		}

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		resDataStruct.statusCode = result;
		return result;
	}


	public int lcd_createInputField(byte[] fieldInfo, ResDataStruct resDataStruct) {
		if (resDataStruct == null)
		{
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe)
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			resDataStruct.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			resDataStruct.statusCode = 1;
			return 1;
		}

		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		int loopCount = 0;
		waitForIdle();

		do 
		{
			// A null fieldInfo becomes an empty payload. No length check applies to this command.
			if (fieldInfo == null)
			{
				fieldInfo = new byte[0];
			}

			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x1c, fieldInfo)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{
				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11)
				{
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x83)));

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		resDataStruct.statusCode = result;
		return result;
	}


	public int lcd_getInputFieldValue(byte[] fieldInfo, ResDataStruct resDataStruct) {
		if (resDataStruct == null)
		{
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe)
		{
			resDataStruct.statusCode = 29696;
			return 29696;
		}
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			resDataStruct.statusCode = 20;
			return 20;
		}
		if (!device_isConnected()) {
			resDataStruct.statusCode = 1;
			return 1;
		}
		// fieldInfo must be exactly 4 bytes.
		if ((fieldInfo == null) || (fieldInfo.length != 4)) {
			resDataStruct.statusCode = 27392;
			return 27392;
		}

		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		int loopCount = 0;
		waitForIdle();

		do 
		{
			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x1d, fieldInfo)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{
				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11)
				{
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x83)));

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		if (resDataStruct.resData != null && resDataStruct.resData.length > 0) {
			resDataStruct.stringArray = new String[1];
			char[] x = new char[resDataStruct.resData.length];
			for (int k = 0; k < x.length; k++) {
				x[k] = (char) (resDataStruct.resData[k] & 0xff);
			}
			resDataStruct.stringArray[0] = new String(x);
		}
		resDataStruct.statusCode = result;
		return result;
	}

	public int lcd_createScreen(String screenName, IDTLCDData lcdData) {


		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		// The screen commands use group 0x61, accept only NEO2 device types, and end the retry
		// loop on tag 0x61 instead of 0x83.
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			return 20;
		}
		if (!device_isConnected()) {

			return 1;
		}

		if ((screenName == null) || (lcdData == null)) {

			return 27392;
		}

		ResDataStruct resDataStruct = new ResDataStruct();
		// The array is one byte longer than the name, so its last byte stays 0 and ends the name.
		// The copy takes screenName.length() bytes of the default-charset encoding.
		byte[] dataReq = new byte[1 + screenName.length()];
		System.arraycopy(screenName.getBytes(), 0, dataReq, 0, screenName.length());

		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		int loopCount = 0;
		waitForIdle();

		do 
		{
			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x0a, dataReq)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{

				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11)
				{
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x61)));


		if ((resDataStruct.resData != null) && (resDataStruct.resData.length > 15)) {
			lcdData.screenName = screenName;
			// Big-endian screen ID from bytes 14..15, so 0x01, 0x2C gives 300. It is read from the
			// raw response before mapResponseCode and parseResponseData run, and only when more
			// than 15 bytes came back.
			lcdData.screenID = ((resDataStruct.resData[14] & 0xff) << 8) | (resDataStruct.resData[15] & 0xff);
		}

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		resDataStruct.statusCode = result;
		return result;
	}



	public int lcd_getActiveScreen(IDTLCDData lcdData) {


		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) && (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
			return 20;
		}
		if (!device_isConnected()) {

			return 1;
		}
		if (lcdData == null) {

			return 27392;
		}

		ResDataStruct resDataStruct = new ResDataStruct();
		isCommandRunning = true;
		TaskManager.TaskStartRet rslt;
		byte tag = 0;
		byte statusCode = 9;
		byte[] dataReq = new byte[0];
		int loopCount = 0;
		waitForIdle();

		do 
		{
			rslt = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x61, (byte)0x0c, dataReq)), 0, resDataStruct);
			loopCount++;
			if(rslt == TaskManager.TaskStartRet.SUCCESS) 
			{

				if (resDataStruct.resData == null)
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 21;
					return 21;
				} 
				else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0) 
				{
					isCommandRunning=false;
					resDataStruct.statusCode = 3;
					return 3;
				}
				statusCode = 9;
				if (resDataStruct.resData.length > 11)
				{
					statusCode = resDataStruct.resData[11];
					tag = resDataStruct.resData[10];
					// a 0xEE / 0xF0 response ends the retries
					if (tag == (byte)0xEE && statusCode == (byte)0xF0)
					{
						break;
					}
					if (statusCode != 0)
					{
						statusCode = 9;
					}
				}
			}
		} while ((loopCount < maxLoopNum) && ((statusCode != 0) || (tag != (byte)0x61)));

		// Cleared first so any failed or short response leaves screenName null rather than a stale
		// value.
		lcdData.screenName = null;

		if ((resDataStruct.resData != null) && (resDataStruct.resData.length > 13)) {
			// Big-endian length from bytes 12..13. Two is subtracted before it is used as the name
			// length.
			int len = ((resDataStruct.resData[12] & 0xff) << 8) | (resDataStruct.resData[13] & 0xff);
			len -= 2;
			// The name starts at offset 16, and this bound keeps the copy inside resData. For
			// example, a length field of 0x0007 gives 5 name bytes at 16..20, which needs at least
			// 21 bytes of response.
			if (len >= 0 && len <= resDataStruct.resData.length - 16) {
				byte[] temp = new byte[len];
				System.arraycopy(resDataStruct.resData, 16, temp, 0, temp.length);
				lcdData.screenName = new String(temp);
			}
		}

		int result = mapResponseCode(rslt, resDataStruct);
		parseResponseData(resDataStruct, 0);
		isCommandRunning = false;
		resDataStruct.statusCode = result;
		return result;
	}


}
