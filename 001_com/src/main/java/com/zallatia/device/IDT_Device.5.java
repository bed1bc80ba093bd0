package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.BluetoothLEController;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;

/**
 * State is held in static fields shared by every instance.
 */
public class IDT_Device {    
	
	/**
	 * Each command is sent at most this many times. With 1, no command is retried.
	 */
	public static int maxLoopNum = 1;

	public static boolean readyForNextCommand=true;
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	
	public static boolean isCommandRunning=false;
	public static boolean readyForCardSwipe=true;

	public static double emv_amount = 1.00;
	private static double emvAmountCache = 0.00;
	public static int emv_type = 0x00;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	
	public static boolean cardSeated=false;

	private byte emvStage=0x00;
	private boolean neo2Transaction=false;
	private int emvRetryCount=0;
	
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	private final TaskManager taskManager;
	private final CommManagerAudio audioCommManager;
		
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;
	private OnReceiverListenerLCD lcdListener;
	
	// Section I: General Device Functions
	public int device_setBurstMode(byte mode) {
    	// Checks run in a fixed order: busy (29696), unsupported device (20), not connected (1),
    	// then bad arguments (27392).
    	if(readyForNextCommand==false || readyForCardSwipe==false){
    		return 29696;
    	}
    	
    	if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||  deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
			return 20;
		}

		if (device_isConnected() != true) {
			return 1;
		}

		int isDebugLog = 0;
		int resp;
		isCommandRunning = true;
		waitForIdle();
		int loopNum=0,dataLength=0;
		TaskManager.TaskStartRet ret;
		ResDataStruct respData = new ResDataStruct();
		// sw1/sw2 start at values that never match the expected status, so the loop keeps going
		// until a real response matches.
		byte expSW1 = (byte) 0x04;
		byte expSW2 = (byte) 0x00;
		byte sw1 = (byte) 0x00;
		byte sw2 = (byte) 0x09;
		do {
			if (deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				ret = this.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x00, new byte[]{(byte)0xdf, (byte)0xee, 0x7e, 0x01, mode})), isDebugLog, respData);
			}else {
				ret = this.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x04, (byte) 0x00, new byte[]{(byte)0xff, (byte)0xf7, 0x01, mode})), isDebugLog, respData);
			}

			loopNum++;
			if (respData.resData == null) {
				dataLength = 0;
			} else {
				dataLength = respData.resData.length;
			}

			// bytes 10 and 11 of the response are the status; 0xEE 0xF0 stops the retries
			if (dataLength > 11) {
				sw1 = respData.resData[10];
				sw2 = respData.resData[11];
				if (sw1 == (byte) 0xee && (byte)sw2 == (byte) 0xf0) {
					break;
				}
			}
			// The 100 ms pause happens only between attempts, never after the last one.
			if (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1));

		// The result comes from mapResponseCode, not from the status bytes checked in the loop.
		resp = this.mapResponseCode(ret, respData);
		if (resp == 0) {
			// 0x00 turns burst mode off and any other value turns it on.
			if (mode == 0x00)
				isBurstModeOn = false;
			else
				isBurstModeOn = true;

			// cardSeated is kept only while auto poll is on and burst mode is off. Any other
			// combination clears it.
			if (isBurstModeOn || !isAutoPollOn) {
				cardSeated = false;
			}
		}
		// isCommandRunning is cleared on every path that set it.
		isCommandRunning = false;
		return resp;
    }


    public int device_setPollMode(byte mode){
    	if(readyForNextCommand==false || readyForCardSwipe==false){
    		return 29696;
    	}

		if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||  deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
			return 20;
		}

		if (device_isConnected() != true) {
			return 1;
		}

		int isDebugLog = 0;
		int resp;
		
		isCommandRunning = true;
		waitForIdle();
		int loopNum=0,dataLength=0;
		TaskManager.TaskStartRet ret;
		ResDataStruct respData = new ResDataStruct();		
		byte expSW1 = (byte) 0x01;
		byte expSW2 = (byte) 0x00;
		byte sw1 = (byte) 0x00;
		byte sw2 = (byte) 0x09;
		do {
			ret = this.sendCommand(Common.getHexStringFromBytes(
								   Common.grsiP2Command((byte) 0x01, (byte) 0x01,	new byte[] { mode })), isDebugLog, respData);
			loopNum++;

			if (respData.resData == null) {
				dataLength = 0;
			} else {
				dataLength = respData.resData.length;
			}

			if (dataLength > 11) {
				sw1 = respData.resData[10];
				sw2 = respData.resData[11];
				if (sw1 == (byte) 0xee && (byte)sw2 == (byte) 0xf0) {
					break;
				}
			}
			if (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1));
		
		resp=this.mapResponseCode(ret, respData);
		if(resp == 0x0000){
			// Mode 0x00 turns auto poll on and any other value turns it off, which is the reverse
			// of burst mode's meaning.
			if(mode==0x00) {
				isAutoPollOn = true;
			}else {
				isAutoPollOn = false;
			}

			if (isBurstModeOn || !isAutoPollOn) {
				cardSeated = false;
			}
		}
		isCommandRunning = false;
		return resp;
    }


    public int device_setBluetoothParameters(String btdeviceName, byte[] btmacaddr,byte[] encryptmacaddr){
    	if(readyForNextCommand==false || readyForCardSwipe==false){
    		return 29696;
    	}

		if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
			return 20;
		}

		if (device_isConnected() != true) {
			return 1;
		}

		// All three parameters must be given or all left null. When all are null, encodedData
		// stays empty and the command is sent with no data.
		if (((btdeviceName==null) && (btmacaddr!=null || encryptmacaddr!=null)) ||
				((btmacaddr==null) && (btdeviceName!=null || encryptmacaddr!=null)) ||
				((encryptmacaddr==null) && (btmacaddr!=null || btdeviceName!=null))) {
			return 27392;
		}

		// The name must be 1 to 25 characters and each address exactly 6 bytes.
		if ((btdeviceName!=null && (btdeviceName.length()==0 || btdeviceName.length()>25)) ||
				(btmacaddr!=null && btmacaddr.length!=6) || (encryptmacaddr!=null && encryptmacaddr.length!=6)) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		int loopNum=0,dataLength=0;
		TaskManager.TaskStartRet ret;
		ResDataStruct respData = new ResDataStruct();		
		byte expSW1 = (byte) 0x77;
		byte expSW2 = (byte) 0x00;
		byte sw1 = (byte) 0x00;
		byte sw2 = (byte) 0x09;
		byte[] encodedData = new byte[0];

		// name, a zero byte, then the two 6-byte addresses
		if (btdeviceName!=null) {
			// Name bytes, a zero byte, then both addresses, so the size is the name length plus
			// 13. For "ABC" that is 16 bytes, with the MAC at offset 4 and the second address at
			// offset 10.
			encodedData = new byte[btdeviceName.length()+13];

			char encodeDeviceName[] = btdeviceName.toCharArray();
			for (int i=0; i<encodeDeviceName.length; i++) {
				// Each char is cast to byte, so only its low 8 bits are sent.
				encodedData[i]=(byte) encodeDeviceName[i];
			}
			encodedData[encodeDeviceName.length] = 0x00;
			System.arraycopy(btmacaddr, 0, encodedData, encodeDeviceName.length+1 , 6);
			System.arraycopy(encryptmacaddr, 0, encodedData, encodeDeviceName.length+7 , 6);
		}

		do {
			ret = this.sendCommand(Common.getHexStringFromBytes(
								   Common.grsiP2Command((byte) 0x77, (byte) 0x81,	encodedData)), 0, respData);
			loopNum++;

			if (respData.resData == null) {
				dataLength = 0;
			} else {
				dataLength = respData.resData.length;
			}

			if (dataLength > 11) {
				sw1 = respData.resData[10];
				sw2 = respData.resData[11];
				if (sw1 == (byte) 0xee && (byte)sw2 == (byte) 0xf0) {
					break;
				}
			}

			if (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1));

		int resp = this.mapResponseCode(ret, respData);

		isCommandRunning = false;
		return resp;
	}


    public int device_setSource(byte[] value){
    	if(readyForNextCommand==false || readyForCardSwipe==false){
    		return 29696;
    	}

		if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
			return 20;
		}

		if (device_isConnected() != true) {
			return 1;
		}

		if (value==null || (value.length != 2)) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		int loopNum=0,dataLength=0;
		TaskManager.TaskStartRet ret;
		ResDataStruct respData = new ResDataStruct();		
		byte expSW1 = (byte) 0x01;
		byte expSW2 = (byte) 0x00;
		byte sw1 = (byte) 0x00;
		byte sw2 = (byte) 0x09;
		do {
			ret = this.sendCommand(Common.getHexStringFromBytes(
								   Common.grsiP2Command((byte) 0x01, (byte) 0x05,	value)), 0, respData);
			loopNum++;

			if (respData.resData == null) {
				dataLength = 0;
			} else {
				dataLength = respData.resData.length;
			}

			if (dataLength > 11) {
				sw1 = respData.resData[10];
				sw2 = respData.resData[11];
				if (sw1 == (byte) 0xee && (byte)sw2 == (byte) 0xf0) {
					break;
				}
			}

			if (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1));

		int resp = this.mapResponseCode(ret, respData);

		isCommandRunning = false;
		return resp;
	}


    public int device_getSource(byte[] source){
    	if(readyForNextCommand==false || readyForCardSwipe==false){
    		return 29696;
    	}

		if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
			return 20;
		}

		if (device_isConnected() != true) {
			return 1;
		}

		if (source==null || (source.length != 2)) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		int loopNum=0,dataLength=0;
		TaskManager.TaskStartRet ret;
		ResDataStruct respData = new ResDataStruct();		
		byte expSW1 = (byte) 0x01;
		byte expSW2 = (byte) 0x00;
		byte sw1 = (byte) 0x00;
		byte sw2 = (byte) 0x09;
		do {
			ret = this.sendCommand(Common.getHexStringFromBytes(
								   Common.grsiP2Command((byte) 0x01, (byte) 0x05,	new byte[0])), 0, respData);
			loopNum++;

			if (respData.resData == null) {
				dataLength = 0;
			} else {
				dataLength = respData.resData.length;
			}

			if (dataLength > 11) {
				sw1 = respData.resData[10];
				sw2 = respData.resData[11];
				if (sw1 == (byte) 0xee && (byte)sw2 == (byte) 0xf0) {
					break;
				}
			}

			if (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} while (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1));

		int resp = this.mapResponseCode(ret, respData);

		if(resp == 0x0000){
			
			// Bytes 14 and 15 are copied only when the response is long enough. Otherwise source
			// stays unchanged even though success is returned.
			if(respData.resData!= null && (respData.resData.length > 15) ){
				System.arraycopy(respData.resData, 14, source, 0, 2);
			}
			
		}
		
		isCommandRunning = false;
		return resp;
	}


    public int device_controlUserInterface(byte[] value){
    	if(readyForNextCommand==false || readyForCardSwipe==false){
    		return 29696;
    	}

		if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
             || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)) {
			return 20;
		}

		if (device_isConnected() != true) {
			return 1;
		}

		if(value==null || (value.length!=4 ) ){
    		return 27392;
    	}
		
		int isDebugLog = 0;
		int resp;

		isCommandRunning = true;
		waitForIdle();
		int loopNum=0;
		TaskManager.TaskStartRet ret;
		ResDataStruct respData = new ResDataStruct();
		byte expSW1 = (byte) 0x01;
		byte expSW2 = (byte) 0x00;
		byte sw1 = (byte) 0x00;
		byte sw2 = (byte) 0x09;
		do {
			ret = this.sendCommand(Common.getHexStringFromBytes(
								   Common.grsiP2Command((byte) 0x01, (byte) 0x02,	value)), isDebugLog, respData);
			loopNum++;

			// This loop has no pause between attempts. When the send does not succeed, the status
			// bytes keep their last values and the command is sent again until maxLoopNum is
			// reached.
			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					// A null response returns 21 and a single 0x00 byte returns 3. Both clear
					// isCommandRunning before returning.
					return 21;
				} else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
					isCommandRunning = false;
					return 3;
				} else {
					// Reset so that a response of 11 bytes or fewer counts as a mismatch.
					sw2 = (byte) 0x09;
					if(respData.resData.length > 11){
						sw2 = respData.resData[11];
						sw1 = respData.resData[10];
						if (sw1 == (byte) 0xee && (byte)sw2 == (byte) 0xf0) {
							break;
						}
					}
				}
			}
		} while (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1));

		resp=this.mapResponseCode(ret, respData);

		isCommandRunning = false;
		return resp;
	}


    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags){
    	return device_startTransaction(amount, amtOther, type, timeout, tags, false);
    }


    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean checkCard){
		StringBuilder fwVersion;
		int resp;
		ICCReaderStatusStruct iccReaderStatusStruct;
		
		neo2Transaction = false;
		// VP3300 variants whose firmware string contains "v1.10" take the contactless path and
		// skip the ICC card check below.
		if(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM ||
				deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {

			fwVersion=new StringBuilder();
			resp=device_getFirmwareVersion(fwVersion);

			if(resp==0 && fwVersion.toString().contains("v1.10")) {
				neo2Transaction = true;
				UMLog.i("device_startTransaction", "neo2Transaction 1: " + neo2Transaction);
			}
		}
		
		if(neo2Transaction == false && !(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
				deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III 
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)){

			iccReaderStatusStruct = new ICCReaderStatusStruct();
			resp = icc_getICCReaderStatus(iccReaderStatusStruct);
			// A failed status query is treated as no card seated.
			if(resp != 0){
				iccReaderStatusStruct.cardSeated=false;
			}
			// Augusta and MiniSmart II always start a contact EMV transaction, seated card or not.
			if(iccReaderStatusStruct.cardSeated ||
					deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II){
				emvRetryCount=2;
				
				return emv_startTransaction(amount, amtOther, type, timeout, tags, false, checkCard);
			}
		}
		
		// These parameters are kept in the static fields before the contactless start.
		IDT_Device.emv_amount=amount;
		emvAmountCache=amtOther;
		IDT_Device.emv_type=type;
		IDT_Device.emv_timeout=timeout;
		IDT_Device.emv_tags=tags;

		emvStage=0x01;

		// emvRetryCount picks the cancel path later: 0 cancels the MSR swipe, 2 cancels EMV, and
		// any other value cancels contactless.
		emvRetryCount=1;
		
		return ctls_startTransaction(amount, amtOther, type, timeout, tags, checkCard);
	}
	

	public int device_cancelTransaction(){
		// Augusta and MiniSmart II always cancel through EMV, whatever emvRetryCount holds.
		if (deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II){
			return emv_cancelTransaction(new ResDataStruct());
		} else if (emvRetryCount == 0) {
			return msr_cancelMSRSwipe();
		} else if (emvRetryCount==2){
			return emv_cancelTransaction(new ResDataStruct());
		} else {
			return ctls_cancelTransaction();
		}
	}


	public int device_cancelGen2Transaction(){
		BluetoothLEController bluetoothLEController;

		if (bluetoothLE != null && (bluetoothLEController= bluetoothLE.getBluetoothController()) != null){
			return bluetoothLEController.cancelTransaction();
		}

		// 10 is returned when there is no BLE link or controller.
		return 10;
	}


	public int device_resetTransaction() {
		// The device type is checked before the busy state here, and only readyForNextCommand is
		// tested.
		if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT )){
			return 20;
		}

		if (!readyForNextCommand){
			return 29696;
		}

		return cancelCurrentTask(true);
	}


	public int device_calibrateParameters(byte mode){
		int resp;
		
		if(readyForNextCommand==false || readyForCardSwipe==false){
    		return 29696;
    	}

		if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			return 20;
		}

		if (device_isConnected() != true) {
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		isCommandRunning=true;
		waitForIdle();
		int loopNum=0,dataLength=0;
		TaskManager.TaskStartRet ret;		
		byte expSW1 = (byte) 0x86;
		byte expSW2 = (byte) 0x00;
		byte sw1 = (byte) 0x00;
		byte sw2 = (byte) 0x09;
		// The payload is the single mode byte.
		byte[] data = new byte[1];
		int i=0;
		data[i] = mode;

		do {
			ret = this.sendCommand(Common.getHexStringFromBytes(
								   Common.grsiP2Command((byte) 0x86, (byte) 0x01,
								   data)), 0, respData);
			loopNum++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					return 21;
				} else if (respData.resData.length == 1 && respData.resData[0] == 0x00){
					isCommandRunning = false;
					return 3;
				} else {
					sw2 = (byte) 0x09;

					dataLength = respData.resData.length;

					if (dataLength > 11) {
						sw2 = respData.resData[11];
						sw1 = respData.resData[10];
						if (sw1 == (byte) 0xee && (byte)sw2 == (byte) 0xf0) {
							break;
						}
						// Any nonzero sw2 becomes 0x09. That still mismatches expSW2, so the loop
						// outcome does not change.
						if (sw2 != 0x00) {
							sw2 = (byte) 0x09;
						}
					}
				}
			}
		} while (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1));

		resp=mapResponseCode(ret, respData);			
		
		isCommandRunning=false;
		
		return resp;
	}


	public int device_getDriveFreeSpace(final StringBuilder freeSize, final StringBuilder totalSize){
		int loopNum=0,dataLength=0;
		TaskManager.TaskStartRet ret;
		ResDataStruct respData = new ResDataStruct();
		int resp;
		byte expSW1 = (byte) 0x83;
		byte expSW2 = (byte) 0x00;
		byte sw1 = (byte) 0x00;
		byte sw2 = (byte) 0x09;

		if(readyForNextCommand==false || readyForCardSwipe==false){
    		return 29696;
    	}

		if (device_isConnected() != true) {
			return 1;
		}

		if (!(deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
			return 20;
		}

		// Connection is checked again after the device-type check, with the same result code.
		if (device_isConnected() != true) {
			return 1;
		}

		if((freeSize==null) || (totalSize==null)){
    		return 27392;
    	}

		
		isCommandRunning=true;

		do {
			ret = this.sendCommand(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x23, new byte[] {})), 0,
					respData);
			loopNum++;

			if (ret == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					return 21;
				} else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
					isCommandRunning = false;
					return 3;
				} else {
					sw2 = (byte) 0x09;

					dataLength = respData.resData.length;

					// More than 13 bytes are needed to read the length byte at index 13.
					if (dataLength > 13) {
						sw2 = respData.resData[11];
						sw1 = respData.resData[10];

						if (sw2 == (byte) 0x00 && sw1 == (byte) 0x83) {
							// byte 13 is the payload length; payload is "free\0total"
							int len = Math.min(respData.resData[13] & 0xff, dataLength - 14);
							// len is capped by the bytes actually present. If byte 13 says 20 but
							// only 10 bytes follow, len is 10.
							byte[] data = new byte[len];

							System.arraycopy(respData.resData, 14, data, 0, len);

							int index;
							// index stops at the first zero byte or at len. For "512\01024" (len
							// 8), index is 3, data1 is "512", and data2 is the 4 bytes "1024".
							for (index = 0; index < len && data[index] != 0x00; index++) {
							}

							byte[] data1 = new byte[index];

							System.arraycopy(data, 0, data1, 0, data1.length);

							// Without a zero separator, index equals len and total is left empty.
							byte[] data2 = new byte[index < len ? len - (index + 1) : 0];

							if (data2.length > 0) {
								System.arraycopy(data, index + 1, data2, 0, data2.length);
							}

							// Text is appended to whatever the builders already hold.
							freeSize.append(Common.getAsciiFromByte(data1));
							totalSize.append(Common.getAsciiFromByte(data2));

							// A matching status ends the loop after the result is parsed.
							break;
						} else {
							if (sw1 == (byte) 0xee && (byte)sw2 == (byte) 0xf0) {
								break;
							}
						}
					}
				}
			}
		} while (loopNum < maxLoopNum && (sw2 != expSW2 || sw1 != expSW1));


		resp = mapResponseCode(ret, respData);

		isCommandRunning=false;
		
		return resp;
	}

}
