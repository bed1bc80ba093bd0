package com.zallatia.device;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;

/**
 * The static flags below are shared by every instance, so one object's command and swipe state
 * affects all of them.
 */
public class IDT_Device {

	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private static IDTechUsbHid usbHid = null;
	private IDTechRS232 rs232 = null;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;
	public OnReceiverListener m_recListener;
	private OnReceiverListenerPINRequest pinRequestListener;
	private OnReceiverListenerLCD lcdListener;
	private FirmwareUpdateTool firmwareUpdateTool;
	private boolean bluetoothLEActive = false;
	private boolean demoModeEnabled = false;
	private boolean emvMode = false;
	public static boolean cancelTransaction = false;
	public static int maxLoopNum = 1;
	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean audioUnplugged = false;
	public static boolean readyForCardSwipe = true;
	public static boolean isTransactionRead = false;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	private int errorCode = 0;
	/**
	 * Created during construction, so it posts to the looper of the constructing thread, and that
	 * thread needs one.
	 */
	private Handler handler = new Handler();
	private Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// 0xEEA0 (61088, posted for a start tag alone) leaves readyForCardSwipe as it was.
			// Every other code re-enables swiping.
			if (errorCode != 0xEEA0) {
				readyForCardSwipe = true;
			}
			m_recListener.timeout(errorCode);
		}
	};


	public int msr_enableBufferMode(boolean enable, boolean alternateStream) {

		// Checked before connectivity, so a pending command or swipe returns 29696 even when
		// disconnected.
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		isCommandRunning = true;
		waitForIdle();

		ResDataStruct rds = new ResDataStruct();

		// Passing false sends nothing and returns 27136. msr_disable is the call that sends the
		// disable command.
		if (enable) {
			TaskManager.TaskStartRet start;
			if (alternateStream)
				start = sendCommand("7353011A0133", 0, rds);
			else
				start = sendCommand("7353011A0132", 0, rds);
			isCommandRunning = false;
			return mapResponseCode(start, rds);
		} else {
			isCommandRunning = false;
			return 27136;
		}

	}

	public int msr_disable() {

		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		isCommandRunning = true;
		waitForIdle();

		ResDataStruct rds = new ResDataStruct();
		TaskManager.TaskStartRet start = sendCommand("7353011A0130", 0, rds);
		isCommandRunning = false;
		return mapResponseCode(start, rds);
	}

	public int msr_setWhiteList(byte[] whiteList) {

		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		if (!device_isConnected()) {
			return 1;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		} else if (whiteList == null || whiteList.length > 2032) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();

		ResDataStruct rds = new ResDataStruct();

		// The two-byte length is sent low byte first, so 2032 (0x07F0) goes out as F007. The list
		// is followed by two zero bytes.
		int commandLength = whiteList.length;

		byte b = (byte) commandLength;
		String cmdLen = String.format(Locale.US, "%02X", b);

		b = (byte) (commandLength >> 8);
		String cmdLen2 = String.format(Locale.US, "%02X", b);

		// length is sent low byte first
		String command = "78464D03" + String.format(Locale.US, "%02X", (byte) commandLength) + String.format(Locale.US, "%02X", (byte) (commandLength >> 8));
		command += Common.getHexStringFromBytes(whiteList);
		command += "0000";
		TaskManager.TaskStartRet start = sendCommand(command, 0, rds);

		isCommandRunning = false;
		return mapResponseCode(start, rds);
	}

	public int msr_RetrieveWhiteList(ResDataStruct rds) {
		// Without rds there is nowhere to store the status, so only the return value reports it.
		// Later failures also go into rds.statusCode.
		if (rds == null) {
			return 27392;
		} else if(!readyForNextCommand || !readyForCardSwipe){
			rds.statusCode = 29696;
			return 29696;
		} else if (!device_isConnected()) {
			rds.statusCode = 1;
			return 1;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
			rds.statusCode = 20;
			return 20;
		}

		isCommandRunning = true;
		waitForIdle();

		TaskManager.TaskStartRet start = sendCommand("78464D01", 0, rds);
		int ret = mapResponseCode(start, rds);
		parseResponseData(rds, 0);
		isCommandRunning = false;
		rds.statusCode = ret;
		return ret;
	}

	public int msr_getFunctionStatus(ResDataStruct rds) {

		if (rds == null) {
			return 27392;
		} else if(!readyForNextCommand || !readyForCardSwipe){
			rds.statusCode = 29696;
			return 29696;
		} else if (!device_isConnected()) {
			rds.statusCode = 1;
			return 1;
		} else if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			rds.statusCode = 20;
			return 20;
		}

		isCommandRunning = true;
		waitForIdle();

		TaskManager.TaskStartRet start = sendCommand("7352011A", 0, rds);
		int ret = mapResponseCode(start, rds);
		parseResponseData(rds, 0);
		// On success the function status is byte 4 of the parsed response.
		if (ret == 0)
			rds.functionStatus = rds.resData[4];
		isCommandRunning = false;
		rds.statusCode = ret;
		return ret;
	}

	public int msr_flushTrackData() {
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}

		// Device type is checked before connectivity here, the reverse of the other msr_ calls.
		if (!(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			return 20;
		} else if (!device_isConnected()) {
			return 1;
		}

		byte first = 0;
		byte second = 9;
		isCommandRunning = true;
		waitForIdle();

		ResDataStruct tempRds = new ResDataStruct();
		TaskManager.TaskStartRet tsr;
		int loopCount = 0;
		// Bytes 10 and 11 equal to EE F0 end retries at once. Otherwise byte 11 is forced to 9
		// when the response has 11 bytes or fewer or byte 11 is nonzero, so the loop repeats up to
		// maxLoopNum times.
		rfuError:
		do {
			byte p2 = 2;
			byte p1 = 0x17;
			tsr = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command(p1, p2, new byte[0])), 0, tempRds);
			loopCount++;
			if (tsr == TaskManager.TaskStartRet.SUCCESS) {
				// A null response returns 21 and a single zero byte returns 3, both skipping the
				// final mapping.
				if (tempRds.resData == null) {
					isCommandRunning = false;
					tempRds.statusCode = 21;
					return 21;
				} else if (tempRds.resData.length == 1 && tempRds.resData[0] == 0) {
					isCommandRunning = false;
					tempRds.statusCode = 3;
					return 3;
				}
				second = 9;
				if (tempRds.resData.length > 11) {
					second = tempRds.resData[11];
					first = tempRds.resData[10];
					if (first == (byte) 0xEE && second == (byte) 0xF0) {
						break rfuError;
					} else if (second != 0) { //failed
						second = 9;
					}
				}
			}
		} while (loopCount < maxLoopNum && (second != 0 || first != 0x17));

		int ret = mapResponseCode(tsr, tempRds);
		parseResponseData(tempRds, 0);
		isCommandRunning = false;
		tempRds.statusCode = ret;
		return ret;
	}

	/**
	 * Always returns 0 once connected. The result reaches the client only through timeoutRunnable.
	 */
	private int activateTransaction(){
		int ec = 0;
		if (!device_isConnected()) {
			isCommandRunning = false;
			return 1;
		}

		ec = executeTransaction();
		UMLog.i("activateTransaction","ec = "+ec);

		// Cleared after every transaction, whatever its outcome.
		emvMode = false;
		// Inside a WorldPay transaction any nonzero code is posted after a 50 ms pause unless
		// hasVAS is set. Outside one, only 61024 is posted.
		if (WorldPay.inTransaction) {
			if (ec != 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				UMLog.i("activateTransaction","WorldPay.hasVAS = "+WorldPay.hasVAS);
				if (!WorldPay.hasVAS) {
					errorCode = ec;
					handler.post(timeoutRunnable);
				}
			}
		} else {
			if (ec == 61024){
				errorCode = ec;
				handler.post(timeoutRunnable);
			}
		}

		return 0;

	}

	private void skipBadSwipe(ResDataStruct undlrds, long endTime) {
		/** 1. try to get proper response after a bad swipe**/
		/** 2. skip all bad swipe that means all the data sent from reader **/
		//check response field
		String TrackStartTag = "5669564F74656368320002A000003413";
		String TrackEndTag = "5669564F746563683200EEF00002";
		String ICCTag = "450055";
		String CTLSTag = "0750DFEF360403";
		String TrackNonICCTag = "5669564F7465636832006101";
		String comResp = "";
		int temp = 0;

		byte[] byteArray16 = new byte[16];
		byte[] byteArray18 = new byte[18];
		byte[] byteArray9 = new byte[9];

		UMLog.i("**msr_skipBadSwipe Data 1** ", (undlrds.resData != null ? Common.base16Encode(undlrds.resData) : "null"));

		// strip trailing zero bytes
		if(undlrds.resData != null && undlrds.resData.length > 0){
			// Scans back to the last nonzero byte, so 41 00 00 becomes 41. An all-zero buffer
			// leaves temp at -1 and becomes an empty array.
			for(temp = undlrds.resData.length-1; temp >= 0; temp--){
				if(undlrds.resData[temp] != 0){
					break;
				}
			}
			if(temp < undlrds.resData.length-1){
				byte[] tmpArray8 = new byte[temp+1];
				System.arraycopy(undlrds.resData, 0, tmpArray8, 0, temp+1);
				undlrds.resData = new byte[temp+1];
				System.arraycopy(tmpArray8, 0, undlrds.resData, 0, temp+1);
			}
		}
		UMLog.i("**msr_skipBadSwipe Data 2** ", (undlrds.resData != null ? Common.base16Encode(undlrds.resData) : "null"));

		// The 16-byte prefix is compared as 32 hex characters. Shorter responses use a 9-byte
		// prefix, and anything under 9 bytes compares as an empty string.
		if(undlrds.resData != null && undlrds.resData.length > 15){
			System.arraycopy(undlrds.resData,0, byteArray16,0,16);
			comResp = Common.base16Encode(byteArray16);
			//check to see if starts with CTLS
			if(comResp.startsWith(CTLSTag)){
				// Byte 7 flag 0x10 is reported as ctlsEvent(4,1,0) and 0x08 as (4,2,0). 0x10 wins
				// when both are set.
				if((undlrds.resData[7] & 0x10) != 0){
					//send contactless presented event to client
					m_recListener.ctlsEvent((byte)4, (byte)1, (byte)0);

				} else if((undlrds.resData[7] & 0x08) != 0){
					//send contactless_msr presented event to client
					m_recListener.ctlsEvent((byte)4, (byte)2, (byte)0);

				}
				//strip off 12 bytes
				byte[] tmpArray8 = new byte[undlrds.resData.length - 12];
				System.arraycopy(undlrds.resData, 12, tmpArray8, 0, tmpArray8.length);
				undlrds.resData = new byte[tmpArray8.length];
				System.arraycopy(tmpArray8, 0, undlrds.resData, 0, undlrds.resData.length);
				if(undlrds.resData != null && undlrds.resData.length > 15){
					byteArray16 = new byte[16];
					System.arraycopy(undlrds.resData,0, byteArray16,0,16);
					comResp = Common.base16Encode(byteArray16);

				} else if(undlrds.resData != null && undlrds.resData.length > 8){
					byteArray9 = new byte[9];
					System.arraycopy(undlrds.resData,0, byteArray9,0,9);
					comResp = Common.base16Encode(byteArray9);

				} else{
					comResp = "";

				}
			}
		} else if(undlrds.resData != null && undlrds.resData.length > 8){
			byteArray9 = new byte[9];
			System.arraycopy(undlrds.resData,0, byteArray9,0,9);

			comResp = Common.base16Encode(byteArray9);
		} else{
			comResp = "";

		}
		// Keeps reading while the response is missing, is a lone zero byte, or begins with one of
		// the known headers or tags. It stops on the end tag, on audio unplug, on cancel, or once
		// endTime has passed.
		while(undlrds.resData == null ||
				(undlrds.resData != null && undlrds.resData.length == 1 && undlrds.resData[0] == 0x00) ||
				(undlrds.resData != null && undlrds.resData.length > 3 && undlrds.resData[0] == 0x02 && undlrds.resData[1] == 0x01 && undlrds.resData[2] == 0x6B && undlrds.resData[3] == 0x4c) ||
				(undlrds.resData != null && undlrds.resData.length > 15 && comResp.equals(TrackStartTag)) ||  // force to read again if only has start tag - bad swipe
				(undlrds.resData != null && undlrds.resData.length > 15 && comResp.startsWith(TrackNonICCTag)) ||
				(undlrds.resData != null && undlrds.resData.length > 17 && comResp.startsWith(TrackEndTag)) ||
				(undlrds.resData != null && undlrds.resData.length > 8 && comResp.startsWith(ICCTag)) ||
				(undlrds.resData != null && undlrds.resData.length > 11 && comResp.startsWith(CTLSTag))){

			// A response longer than 19 bytes with this header has its first 4 bytes stripped. It
			// is then checked again without a new read, since a second response may follow in the
			// same buffer.
			if(undlrds.resData != null && undlrds.resData.length > 19 && undlrds.resData[0] == 0x02 && undlrds.resData[1] == 0x01 &&
					undlrds.resData[2] == 0x6B && undlrds.resData[3] == 0x4c){
				//check to see if we receive two responses
				byte[] tmpArray8 = new byte[undlrds.resData.length - 4]; //strip off response header
				System.arraycopy(undlrds.resData, 4, tmpArray8, 0, tmpArray8.length);
				undlrds.resData = new byte[tmpArray8.length];
				System.arraycopy(tmpArray8, 0, undlrds.resData, 0, tmpArray8.length);

				//Do not need to read data again.
				continue;
			} else if(undlrds.resData != null && undlrds.resData.length > 17 && comResp.startsWith(TrackEndTag)){

				// 61168 is 0xEEF0. The end tag is the only tag case that ends the loop.
				errorCode = 61168;
				handler.post(timeoutRunnable);

				return;
			}else if(undlrds.resData != null && undlrds.resData.length > 15 && comResp.equals(TrackStartTag)){
				//start tag only
				errorCode = 61088;
				// 61088 is 0xEEA0, which timeoutRunnable treats as leaving readyForCardSwipe
				// unchanged. Reading continues afterwards.
				handler.post(timeoutRunnable);
			} else if(undlrds.resData != null && undlrds.resData.length > 8 && (comResp.startsWith(ICCTag) || comResp.startsWith(CTLSTag))){
				byte flag = 0x00;

				if(comResp.startsWith(CTLSTag)){
					flag = 0x01;
				}

				if(flag == 0x01){
					//contactless
					//check for contactless presented
					if((undlrds.resData[7] & 0x10) != 0){
						//send contactless presented event to client
						m_recListener.ctlsEvent((byte)4, (byte)1, (byte)0);

					} else if((undlrds.resData[7] & 0x08) != 0){
						//send contactless_msr presented event to client
						m_recListener.ctlsEvent((byte)4, (byte)2, (byte)0);

					}
				} else{
					//get dip status code
					m_recListener.ctlsEvent(undlrds.resData[5], undlrds.resData[3], undlrds.resData[6]);

				}

				byte[] tempByteArray;
				//strip off data
				int numBytes = 7 + undlrds.resData[4];
				if(flag == 0x01){
					numBytes = 12;
				}
				if(undlrds.resData.length > numBytes){
					tempByteArray = new byte[undlrds.resData.length - numBytes];
					System.arraycopy(undlrds.resData, numBytes, tempByteArray, 0, tempByteArray.length);
					//check data to see if it is all zeros
					boolean dataNotZero = false;
					for(temp = 0; temp < tempByteArray.length; temp++){
						if(tempByteArray[temp] != 0){
							dataNotZero = true;
							break;
						}
					}
					// Leftover data becomes the new response and is checked again without reading.
					// An all-zero or empty remainder falls through to a fresh read.
					if(dataNotZero){
						//populate undlrds
						undlrds.resData = tempByteArray;

						//set comResp to proper values
						if(undlrds.resData != null && undlrds.resData.length > 17){
							byteArray18 = new byte[18];
							System.arraycopy(undlrds.resData,0, byteArray18,0,18);
							comResp = Common.base16Encode(byteArray18);

						} else if(undlrds.resData != null && undlrds.resData.length > 15){
							byteArray16 = new byte[16];
							System.arraycopy(undlrds.resData,0, byteArray16,0,16);
							comResp = Common.base16Encode(byteArray16);

						} else if(undlrds.resData != null && undlrds.resData.length > 8){
							byteArray9 = new byte[9];
							System.arraycopy(undlrds.resData,0, byteArray9,0,9);
							comResp = Common.base16Encode(byteArray9);
						} else{
							comResp = "";

						}
						continue;
					}
				}
			}


			// Audio reads do not check cancelTransaction. Only an unplug stops them, and the
			// unplug flag is cleared on the way out.
			if (isAudioJackDevice()) { //IDTechAudio
				//let thread exit now
				if (audioUnplugged) {
					audioUnplugged = false;
					return;
				} else {
					sendCommand(null, 1, undlrds);
				}
			} else if (isBtPayOrMagDevice()) { //IDTechBluetooth
				long bleStartTime = System.currentTimeMillis();
				// isTransactionRead is true only for the duration of the blocking read.
				isTransactionRead = true;
				bluetooth.readMessage(1, bleStartTime, undlrds);
				isTransactionRead = false;

				if(cancelTransaction){
					return;
				}
			} else if (isBluetoothLeDevice()){ //IDTechBluetoothLE
				long bleStartTime = System.currentTimeMillis();
				isTransactionRead = true;
				bluetoothLE.readMessage(1, bleStartTime, undlrds, true);
				isTransactionRead = false;
				UMLog.i("**msr_skipBadSwipe**", Common.base16Encode(undlrds.resData));

				if(cancelTransaction){
					return;
				}
			} else if (isRs232Device()){
				long bleStartTime = System.currentTimeMillis();
				isTransactionRead = true;
				rs232.readMessage(1, bleStartTime, undlrds, true);
				isTransactionRead = false;

				if(cancelTransaction){
					return;
				}
			} else {
				//USB
				long bleStartTime = System.currentTimeMillis();
				isTransactionRead = true;
				usbHid.readMessage(1, bleStartTime, undlrds, true);
				isTransactionRead = false;

				if(cancelTransaction){
					return;
				}
			}

			// Checked after the read, so at least one read happens even when endTime has already
			// passed.
			if(System.currentTimeMillis() > endTime){
				return;
			}

			//set comResp to proper values
			if(undlrds.resData != null && undlrds.resData.length > 17){
				byteArray18 = new byte[18];
				System.arraycopy(undlrds.resData,0, byteArray18,0,18);
				comResp = Common.base16Encode(byteArray18);

			} else if(undlrds.resData != null && undlrds.resData.length > 15){
				byteArray16 = new byte[16];
				System.arraycopy(undlrds.resData,0, byteArray16,0,16);
				comResp = Common.base16Encode(byteArray16);

			} else if(undlrds.resData != null && undlrds.resData.length > 8){
				byteArray9 = new byte[9];
				System.arraycopy(undlrds.resData,0, byteArray9,0,9);
				comResp = Common.base16Encode(byteArray9);

			} else{
				comResp = "";

			}
		}
	}
}
