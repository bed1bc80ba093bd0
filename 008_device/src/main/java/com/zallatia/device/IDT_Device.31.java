package com.zallatia.device;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;

public class IDT_Device
{
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;
	private boolean activateTransaction = false;
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	public static int maxLoopNum = 1;
	private boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean audioUnplugged = false;
	public static boolean readyForCardSwipe = true;
	public static boolean isTransactionRead = false;
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	private static boolean _ignorePing = false;

	private Handler handler = new Handler();
					
	/**
	 * @function msr_enableBufferMode
	 * @abstract msr_enableBufferMode command is used to set the device to Auto mode. It allows to flush
	 * the track buffer to complete the transaction
	 * 
	 * @param isBufferMode true to turn buffer mode on; false is not supported
	 * @param withNotification selects the command variant with notification
	 * @result - returns the reader's result code, or an error code if the command could not be sent
	 */
	public int msr_enableBufferMode(boolean isBufferMode, boolean withNotification)
	{
		int returnCode = 0;
		
		// Checked before connection and device type, so a busy reader reports 29696 even when it
		// is disconnected or unsupported.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
    	if (device_isConnected() == false) {
    		return 1;
    	}
    	if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
    		return 20;
    	}
    	
    	// Set only after every early return has passed, so a rejected call never leaves
    	// isCommandRunning true.
    	isCommandRunning = true;
	    			
		waitForNotification();
   		ResDataStruct respData = new ResDataStruct();
   		TaskManager.TaskStartRet r;

   		// Turning buffer mode off is rejected with 27136 without sending anything, and
   		// isCommandRunning is cleared on that path too.
   		if (isBufferMode) {
   			if (withNotification) {
   				r = sendCommand_helper("7353011A0133", 0, respData);
   			}
   			else {
   				r = sendCommand_helper("7353011A0132", 0, respData);
   			}
   		}
   		else {
   			returnCode = 27136;
   			isCommandRunning = false;
   			return returnCode;
   		}
		
		isCommandRunning = false;
		returnCode = returnACK(r, respData);
    	return returnCode;
	}
	
	/**
	 * @function msr_disable
	 * @abstract msr_disable command is used to disable the magnetic card reader functions.
	 * 
	 * @result - returns the reader's result code, or an error code if the command could not be sent
	 */
	public int msr_disable()
	{
		int returnCode = 0;
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
    	if (device_isConnected() == false) {
    		return 1;
    	}
    	if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
    		return 20;
    	}
    	
    	isCommandRunning = true;
	    			
		waitForNotification();
   		ResDataStruct respData = new ResDataStruct();
   		TaskManager.TaskStartRet r = sendCommand_helper("7353011A0130", 0, respData);
		
		isCommandRunning = false;
		returnCode = returnACK(r, respData);
    	return returnCode;
	}
	
	/**
	 * @function msr_setWhiteList
	 * @abstract msr_setWhiteList command sets a value for white list in reader memory.
	 * 
	 * @param val - the bytes array of white list
	 * @result - returns the reader's result code, or an error code if the command could not be sent
	 * @discussion Max length of white list is 2032 bytes.
	 */
	public int msr_setWhiteList(byte[] val)
	{
		int returnCode = 0;
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
    	if (device_isConnected() == false) {
    		return 1;
    	}
    	if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
    		return 20;
    	}
		// Rejected before isCommandRunning is set. An empty array passes and is sent with length
		// 0000. The maximum, 2032, is 0x07F0, so the length always fits in the two bytes below.
		if (val == null || val.length > 2032) {
			return 27392;
		}
   		isCommandRunning = true;
		
		waitForNotification();
		ResDataStruct respData = new ResDataStruct();
		int whiteListLength = val.length;
		// Length is sent low byte first, then high byte
		String lowLength = String.format(Locale.US, "%02X", Byte.valueOf((byte) (whiteListLength & 0xff)));
		// For example, a length of 300 (0x012C) gives low "2C" and high "01".
		String highLength = String.format(Locale.US, "%02X", Byte.valueOf((byte) (whiteListLength >> 8)));
		StringBuilder s = new StringBuilder("78464D03");
		s.append(lowLength);
		s.append(highLength);
		s.append(Common.getHexStringFromBytes(val));
		s.append("0000");
        TaskManager.TaskStartRet r = sendCommand_helper(s.toString(), 0, respData);
		
		isCommandRunning = false;
		returnCode = returnACK(r, respData);
    	return returnCode;
	}
	
	/**
	 * @function msr_RetrieveWhiteList
	 * @abstract msr_RetrieveWhiteList command retrieves a value for white list in reader memory.
	 * 
	 * @param respData - ResDataStruct for response data
	 * @result - returns the reader's result code, or an error code if the command could not be sent
	 */
	public int msr_RetrieveWhiteList(ResDataStruct respData)
	{
		int returnCode = 0;
		
		// A null respData returns 27392 with no statusCode. Every later failure also writes its
		// code into respData.statusCode.
		if (respData == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
    	if (device_isConnected() == false) {
    		respData.statusCode = 1;
    		return 1;
    	}
    	// Unlike the other MSR commands here, DEVICE_UNIPAY is accepted as well as DEVICE_AUGUSTA.
    	if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY){
    		respData.statusCode = 20;
    		return 20;

    	}
   		isCommandRunning = true;
				
		waitForNotification();
   		
		TaskManager.TaskStartRet r = sendCommand_helper("78464D01", 0, respData);
   		returnCode = returnACK(r, respData);
   		convertIDG(respData, 0);
   		isCommandRunning = false;
		respData.statusCode = returnCode;
    	return returnCode;
	}
	
	/**
	 * @function msr_getFunctionStatus
	 * @abstract Query the reader functional state of MSR
	 * 
	 * @param respData - ResDataStruct for response data; functionStatus is set on success
	 * 
	 * @result - returns the reader's result code, or an error code if the command could not be sent
	 */
	public int msr_getFunctionStatus(ResDataStruct respData)
	{
		int returnCode = 0;
		
		if (respData == null) {
			return 27392;
		}
		if (!readyForNextCommand || !readyForCardSwipe) {
			respData.statusCode = 29696;
			return 29696;
		}
    	if (device_isConnected() == false) {
    		respData.statusCode = 1;
    		return 1;
    	}
    	if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
    		respData.statusCode = 20;
    		return 20;
    	}
   		isCommandRunning = true;
   		waitForNotification();
		TaskManager.TaskStartRet r = sendCommand_helper("7352011A", 0, respData);
		returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		// Byte 4 is read only on success, after convertIDG has rewritten the response.
		if(returnCode == 0)
		{
			respData.functionStatus = respData.resData[4] ;
		}
		
		isCommandRunning = false;
		respData.statusCode = returnCode;
    	return returnCode;
	}
	
	/**
	 * @function msr_flushTrackData
	 * @abstract msr_flushTrackData command is used to flush the track buffer to complete the transaction.
	 * 
	 * @result - returns the reader's result code, or an error code if the command could not be sent
	 * @result - returns 20 if the connected device doesn't support it
	 */
	public int msr_flushTrackData()
	{
		int returnCode = 0;
		
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}
    	// Device type is checked before connection, so a disconnected device that is not a VP8800
    	// returns 20 rather than 1.
    	if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
    		return 20;
    	}
    	if (device_isConnected() == false) {
    		return 1;
    	}
    	
    	isCommandRunning = true;
		
		waitForNotification();
   		ResDataStruct respData = new ResDataStruct();
   		TaskManager.TaskStartRet r = null;
   		int loopNum = 0;
   		int cmd = 0x00, rt = 0x09, len;
   		
		// Sends at least once and repeats up to maxLoopNum times (one by default) until byte 11 is
		// 0 and byte 10 echoes 0x17. A failed send, or a response of 12 bytes or fewer, leaves rt
		// at 0x09, which forces another try while attempts remain.
		do{
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x17, (byte)0x02, new byte[]{})), 0, respData);
			loopNum= loopNum+1;
			if (r == TaskManager.TaskStartRet.SUCCESS) {	
				// A null response returns 21 and a single zero byte returns 3, and neither case is
				// retried.
				if (respData.resData == null) {
					isCommandRunning = false;
		    		respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					isCommandRunning = false;
		    		respData.statusCode = 3;
					return 3;
				}
				rt = 0x09;
				len = respData.resData.length;
				if(len > 11){
					// byte 10 holds the command, byte 11 the status
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0) {
						// Any nonzero status is folded into 0x09, so only a zero status can end
						// the loop early.
						rt = 0x09;
					}
				}
			 }
		}while( (loopNum < maxLoopNum) && ( (rt != 0) || (cmd != 0x17) ) );
		
		
		// r and respData come from the last attempt only.
		returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		
		isCommandRunning = false;
		respData.statusCode = returnCode;
    	return returnCode;
	}
	
	// Activate a transaction on the connected reader by polling.
	private int activateTransaction() {
		
		if (device_isConnected() == false) {
			isCommandRunning = false;
			return 1;
		}
    	
		// msr_transaction runs with pings ignored, and _ignorePing is not reset here.
		_ignorePing = true;
		int returnCode = -1;

		returnCode = msr_transaction();
		
		activateTransaction = false;
		
		// 61024 reaches the listener through runnableSwipeError. Once connected, this method
		// returns 0 whatever msr_transaction returned.
		if (returnCode == 61024) {
			// Stored before posting because the runnable reads the field only when it runs.
			cardSwipeErrorCode = returnCode;
			handler.post(runnableSwipeError);
		}
		
    	return 0;	
	}
	
	// Activate on-demand processing on the connected reader.
	private int pollOnDemand() {
		
		if (device_isConnected() == false) {
			return 1;
		}
			
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;
		int loopNum = 0;
		int cmd = 0x00, rt = 0x09, len;
		
		// Only these two readers go through waitForVivo before the first send.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
		{
			waitForVivo();
		}
		
		byte[] onDemandArr = new byte[1];
		onDemandArr[0] = 0x01;
		
		do {
			
			// Checked before every send, so a cancel ends polling with 0 and sends nothing
			// further.
			if (cancelTransaction == true) {
				return 0;
			}
			
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x01, (byte)0x01, onDemandArr)), 0, respData);
			loopNum = loopNum + 1;
			
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				
				if (respData.resData == null) {
					return 21;		
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					return 3;
				}
				rt = 0x09;
				len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0) {
						rt = 0x09;
					}
				}
			 }
		}while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x01)));
		
		return returnACK(r, respData);
	}

	private int cardSwipeErrorCode = 0;
	
	// Reports a card swipe error to the listener through the handler.
	private Runnable runnableSwipeError = new Runnable() {
		@Override
		public void run() {
			// Cleared before calling the listener so that a command started from timeout() is not
			// rejected with 29696.
			readyForCardSwipe = true;
			m_recListener.timeout(cardSwipeErrorCode);
		}
	};
	
	// Turn off burst mode on the connected reader.
	private int burstModeOff() {
		
		if (device_isConnected() == false) {
			return 1;
		}
			
		ResDataStruct respData = new ResDataStruct();
		int cmd = 0x00, rt = 0x09, len;
		// The fourth byte is left at 0.
		byte[] data = new byte[4];
		
		data[0] = (byte)0xff;
		data[1] = (byte)0xf7;
		data[2] = (byte)0x01;

		int loopNum = 0;
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
		{
			waitForVivo();
		}
		
		TaskManager.TaskStartRet r = null;
		
		do {
			
			if (cancelTransaction == true) {
				return 0;
			}
			
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x04, (byte)0x00, data)), 0, respData);
			loopNum = loopNum + 1;

			if (r == TaskManager.TaskStartRet.SUCCESS) {

				if (respData.resData == null) {
					return 21;		
				}
				if (respData.resData.length == 1 && respData.resData[0] == 0) {
					return 3;
				}
				rt = 0x09;
				len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0) {
						rt = 0x09;
					}
				}
			}
		}
		while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x04)));
		
		int ackRet = returnACK(r, respData);
				
		return ackRet;
	}
	
	// Try to recover from a bad swipe by continuing to receive data
	// until either endTime is passed or a good swipe is read.
	private void msr_skipBadSwipe(ResDataStruct resData, long endTime) {
		
        // The do-while checks the current data once even if endTime has already passed. It returns
        // as soon as the data is not a bad swipe.
        do {
			
			// A missing response, a single zero byte or a 02 01 6B 4C header counts as a bad swipe
			boolean badSwipe = resData.resData == null
					|| (resData.resData.length == 1 && resData.resData[0] == 0)
					|| (resData.resData.length > 3 &&
						 resData.resData[0] == 0x02 && resData.resData[1] == 0x01 &&
						 resData.resData[2] == 0x6b && resData.resData[3] == 0x4c);
			if (!badSwipe) {
				return;
			}
			
			if (isAudioDeviceSelected() == true) {
				// An unplug ends the retries, and the flag is reset so it is seen only once.
				if (audioUnplugged) {
					audioUnplugged = false;
					return;
				}
				sendCommand_helper(null, 1, resData);
			}
			else if (isBluetoothDeviceSelected() == true) {
				long startTime = System.currentTimeMillis();
				// isTransactionRead is true only while the read is in progress.
				isTransactionRead = true;
				_bt.readMessage(1, startTime, resData);
				isTransactionRead = false;

				// A cancel is noticed only after the read returns.
				if (cancelTransaction == true) {
					return;
				}
			}
			else if (isBluetoothLEDeviceSelected() == true) {
				long startTime = System.currentTimeMillis();
				isTransactionRead = true;
				_btle.readMessage(1, startTime, resData, true);
				isTransactionRead = false;

				if (cancelTransaction == true) {
					return;
				}
			}
			else if (isRS232DeviceSelected() == true) {
				long startTime = System.currentTimeMillis();
				isTransactionRead = true;
				_com.readMessage(1, startTime, resData, true);
				isTransactionRead = false;

				if (cancelTransaction == true) {
					return;
				}
			}
			else {
				long startTime = System.currentTimeMillis();
				emvCancelTransaction = false;
				_usb.readMessage(1, startTime, resData, true);
				isTransactionRead = false;
				
				if (cancelTransaction == true) {
					return;
				}
			}
		} while (System.currentTimeMillis() <= endTime);
	}
}
