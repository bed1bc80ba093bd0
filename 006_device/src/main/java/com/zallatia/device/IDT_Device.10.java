/*
 * Sends reader commands through sendCommand_helper and turns each TaskStartRet and reply into an
 * integer result code: returnResult handles outcomes other than SUCCESS, and checkACK, checkUMACK
 * and ErrorCode parse replies. The transaction, poll and burst-off routines send a framed command
 * up to six times, reading a header at byte 10 and a status at byte 11 until the expected header
 * comes back. Cancelling is cooperative. msr_cancelMSRSwipe sets the static cancelTransaction flag
 * that those loops check, stops the running task and sends a cancel command chosen by device type.
 * Listener callbacks are posted as Runnables to a Handler. The other methods set TaskManager
 * timeouts, start auto-configuration, hold the UniPay tag maps and test whether the microphone can
 * record.
 */
package com.zallatia.device;
import android.media.AudioRecord;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.HashMap;
import java.util.Map;

// This file is an excerpt of the class IDT_Device. It covers MSR swipe start and cancel,
// transaction and polling commands, response handling, audio setup, the microphone check
// and the UniPay tag state.
// Members used here but declared in other parts of the class:
//   public boolean device_isConnected()
//   private boolean _msr_startSwipeCard()
//   public boolean msr_isSwipeCardRunning()
//   private TaskManager.TaskStartRet sendCommand_helper(String cmd, int timeout, ResDataStruct respData)
//   void waitForVivo()
//   private boolean isVolumeInControl()
//   private boolean isAudioDeviceSelected()
public class IDT_Device {

	/**
	 * Defaults to UNIMAG and picks, in every method here, which command string, ACK parser and
	 * cancel path is used.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	private final TaskManager taskManager;
	private final CommManagerAudio _umMan;
	private OnReceiverListener m_recListener;
	/**
	 * Set true by startUniPayEMV and completeUniPayEMV, and false by endUniPayEMV.
	 */
	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	/**
	 * Both tag maps stay null until startUniPayEMV runs, so the getters return null before then.
	 */
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;

	/**
	 * Static, so the value set by activateTransaction is shared by every IDT_Device instance.
	 */
	private static boolean _ignorePing = false;

	/**
	 * Returns 1 when not connected and 27392 when the text fails the length checks. Otherwise it
	 * maps the reply: 59136 for a null reply, 3 for a single zero byte, 0 when acknowledged, or
	 * the reply's error code.
	 */
	public int msr_startMSRSwipeWithDisplay(String displayMessage1, String displayMessage2, String displayMessage3) {
		int retVal = 0;
		
		if (!device_isConnected()) {
			return 1;
		}
		
		// Nulls become empty strings, so the builder and the length checks below never see null.
		if (displayMessage1 == null) { displayMessage1 = ""; }
		if (displayMessage2 == null) { displayMessage2 = ""; }
		if (displayMessage3 == null) { displayMessage3 = ""; }

		char displayMSGSeparator = 28;
		StringBuilder sb = new StringBuilder();
		sb.append(displayMessage1);
		sb.append(displayMSGSeparator);
		sb.append(displayMessage2);
		sb.append(displayMSGSeparator);
		sb.append(displayMessage3);
		sb.append(displayMSGSeparator);
		
		String displayMessage = sb.toString();
		// Three separators alone give length 3, so all-empty messages return 27392; at least one
		// message must contain text. The per-line limits are 12, 16 and 16 characters.
		if (displayMessage.length() < 0x04) {
			return 27392;
		} else if (displayMessage1.length() > 12) {
			return 27392;
		} else if (displayMessage2.length() > 16) {
			return 27392;
		} else if (displayMessage3.length() > 16) {
			return 27392;
		}
		
		ResDataStruct recvData = new ResDataStruct();
		// At most 12+16+16 characters plus 3 separators is 47, which format renders as "2f"; two
		// hex digits always suffice for the length field.
		TaskManager.TaskStartRet taskStartRet = sendCommand_helper(
				  "7346E130"
				+ String.format("%02x", displayMessage.length())
				+ Common.asciiToHex(displayMessage), 0, recvData);
		
		if (taskStartRet == TaskManager.TaskStartRet.SUCCESS) {
			if (recvData.resData == null) {
				return 59136;
			} else if ((recvData.resData.length == 1) && (recvData.resData[0] == 0)) {
				return 3;
			} else {
				// A parser result of 1 starts the swipe and returns 0, a result of 0 is turned
				// into the reply's error code, and anything else gives 9.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
					retVal = Common.Response.checkUMACK(recvData.resData);
				} else {
					retVal = Common.Response.checkACK(recvData.resData);
				}

				if (retVal == 1) {		
					// The swipe starts later on the Handler's thread, not inside this call.
					handler.post(runnableStartMSRSwipe);
					retVal = 0;
				} else if (retVal == 0) {
					retVal = Common.Response.ErrorCode(recvData.resData);
				} else {
					retVal = 9;
				}
			}
		} else {
			retVal = returnResult(taskStartRet);
		}
		
		return retVal;
	}

	/**
	 * True while transaction() is sending. msr_cancelMSRSwipe reads it to decide whether to wait,
	 * and whether it or the transaction loop clears cancelTransaction.
	 */
	private boolean activateTransaction = false;
	private static boolean cancelTransaction = false;
	/**
	 * Filled by transaction() just before runnableStartMSRSwipe_3in1 passes it to the listener.
	 */
	private IDTMSRData cardData;
	private Map<String, String> emvTags;

	/**
	 * Runs transaction() on the calling thread and returns 0 once it finishes, whatever
	 * transaction() returned; it returns 1 only when not connected.
	 */
	private int activateTransaction() {
		int retVal = 1;
		if (!device_isConnected()) {
			return retVal;
		}
		_ignorePing = true;
		transaction();
		retVal = 0;
		activateTransaction = false;
		return retVal;
	}

	/**
	 * Repeats command (1,1,{1}) until a reply with status 0 carries header 1. A reply under 12
	 * bytes or a nonzero status sets 9 and ends the loop. A set cancel flag returns 0 at once.
	 */
	private int pollOnDemand() {
		if (!device_isConnected()) {
			return 1;
		}
		ResDataStruct recvData = new ResDataStruct();
		int currentHeader = 0;
		int retVal = 9;
		// UniPay III and I_V readers wait in waitForVivo before the first command.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		int loopNum = 0;
		do {
			if (cancelTransaction) {
				return 0;
			}
			TaskManager.TaskStartRet taskStartRet = sendCommand_helper(Common.getHexStringFromBytes(
					Common.grsiP2Command((byte) 1, (byte) 1, new byte[]{1})), 0, recvData);
			loopNum++;
			if (taskStartRet == TaskManager.TaskStartRet.SUCCESS) {
				if (recvData.resData == null) {
					return 21;
				} else if ((recvData.resData.length == 1) && (recvData.resData[0] == 0)) {
					return 3;
				}
				retVal = 9;
				int responseLength = recvData.resData.length;
				// The header and status bytes exist only in replies of at least 12 bytes; shorter
				// replies keep the result at 9.
				if (responseLength > 11) {
					retVal = recvData.resData[11];
					currentHeader = recvData.resData[10];
					if (retVal != 0) {
						retVal = 9;
					}
				}
			}
		} while (loopNum <= 5 && retVal == 0 && currentHeader != 1);
		return retVal;
	}

	/**
	 * Same polling pattern as pollOnDemand, but with command (4,0) and this fixed payload, waiting
	 * for header 4.
	 */
	private int burstModeOff() {
		if (!device_isConnected()) {
			return 1;
		}
		ResDataStruct recvData = new ResDataStruct();
		byte[] data = new byte[]{-1, -9, 1, 0};
		int currentHeader = 0;
		int retVal = 9;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		int loopNum = 0;
		do {
			if (cancelTransaction) {
				return 0;
			}
			TaskManager.TaskStartRet taskStartRet = sendCommand_helper(Common.getHexStringFromBytes(
					Common.grsiP2Command((byte) 4, (byte) 0, data)), 0, recvData);
			loopNum++;
			if (taskStartRet == TaskManager.TaskStartRet.SUCCESS) {
				if (recvData.resData == null) {
					return 21;
				} else if ((recvData.resData.length == 1) && (recvData.resData[0] == 0)) {
					return 3;
				}
				retVal = 9;
				int responseLength = recvData.resData.length;
				if (responseLength > 11) {
					retVal = recvData.resData[11];
					currentHeader = recvData.resData[10];
					if (retVal != 0) {
						retVal = 9;
					}
				}
			}
		} while (loopNum <= 5 && retVal == 0 && currentHeader != 4);
		return retVal;
	}

	/**
	 * Clears any earlier cancel and sends command (2,1) with the encoded emvTags and a 30 timeout.
	 * A reply with status 0 or 35 under header 2 is parsed into cardData and returns 0. A single
	 * zero byte posts a timeout and returns 3.
	 */
	private int transaction() {
		cancelTransaction = false;
		if (!device_isConnected()) {
			return 1;
		}
		ResDataStruct recvData = new ResDataStruct();
		byte[] data = Common.encodeTags(emvTags, 30);
		int currentHeader = 0;
		int retVal = 9;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}
		activateTransaction = true;
		int loopNum = 0;
		TaskManager.TaskStartRet taskStartRet;
		do {
			// Cancellation is checked before and after every send. Breaking out with SUCCESS makes
			// returnResult give 0.
			if (cancelTransaction) {
				taskStartRet = TaskManager.TaskStartRet.SUCCESS;
				break;
			}
			taskStartRet = sendCommand_helper(Common.getHexStringFromBytes(
					Common.grsiP2Command((byte) 2, (byte) 1, data)), 30, recvData);
			Common.getHexStringFromBytes(recvData.resData);
			loopNum++;
			// The send can block for its timeout, so a cancel that arrived meanwhile is honoured
			// here, and the flag is cleared for the next transaction.
			if (cancelTransaction) {
				taskStartRet = TaskManager.TaskStartRet.SUCCESS;
				cancelTransaction = false;
				break;
			}
			if (taskStartRet == TaskManager.TaskStartRet.SUCCESS) {
				if (recvData.resData == null) {
					if (cancelTransaction) {
						taskStartRet = TaskManager.TaskStartRet.SUCCESS;
						break;
					}
					return 21;
				} else if ((recvData.resData.length == 1) && (recvData.resData[0] == 0)) {
					if (cancelTransaction) {
						taskStartRet = TaskManager.TaskStartRet.SUCCESS;
						break;
					}
					// USB readers get an explicit cancel after a timeout
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
						sendCommand_helper(Common.getHexStringFromBytes(
								Common.grsiP2Command((byte) 5, (byte) 1, new byte[0])), 0, recvData);
					}
					activateTransaction = false;
					// The listener receives timeout(24) on the Handler's thread.
					handler.post(runnableSwipeTimeOut);
					return 3;
				}
				retVal = 9;
				int responseLength = recvData.resData.length;
				if (responseLength > 11) {
					retVal = recvData.resData[11];
					currentHeader = recvData.resData[10];
					// Status 35 is accepted like 0, but only together with header 2.
					if ((retVal == 0 || retVal == 35) && currentHeader == 2) {
						cardData = new IDTMSRData();
						activateTransaction = false;
						Common.parseCardData3in1(recvData.resData, cardData);
						handler.post(runnableStartMSRSwipe_3in1);
						return 0;
					}
					if (retVal != 0 && retVal != 35) {
						retVal = 9;
					}
				}
			}
		} while (loopNum <= 5 && ((retVal != 0 && retVal != 35) || currentHeader != 2));
		activateTransaction = false;
		if (cancelTransaction) {
			taskStartRet = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
		}
		return returnResult(taskStartRet);
	}

	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that built
	 * this object.
	 */
	private Handler handler = new Handler();
	private Runnable runnableStartMSRSwipe = new Runnable() {
		public void run() {
			_msr_startSwipeCard();
		}
	};
	private Runnable runnableStartMSRSwipe_3in1 = new Runnable() {
		public void run() {
			m_recListener.swipeMSRData(cardData);
		}
	};
	private Runnable runnableSwipeTimeOut = new Runnable() {
		public void run() {
			m_recListener.timeout(24);
		}
	};
	
	public int ctls_cancelTransaction() {
		return msr_cancelMSRSwipe();
	}
	
	/**
	 * With a transaction running, it sleeps 500 ms so the loop can see the flag before the task is
	 * stopped. UniMag and UniMag Pro return 0 without sending anything, and UniJack sends "05" and
	 * returns 0 whatever the reply.
	 */
	public int msr_cancelMSRSwipe() {
		cancelTransaction = true;

		if (activateTransaction) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		stopWaitingTask();

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			return 0;
		}

		TaskManager.TaskStartRet taskStartRet;
		ResDataStruct recvData = new ResDataStruct();
		
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			taskStartRet = sendCommand_helper("05", 0, recvData);
			return 0;
		}
		
		if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
		
			// The flag is cleared on every early return, so a later transaction does not start
			// already cancelled.
			if (!device_isConnected()) {
				cancelTransaction = false; 
				return 1;
			}
			
			int retVal = 9;
			int responseLength = 0;
			int MSR_HEADER_INDEX = 10;
			int MSR_ERRORCODE_INDEX = 11;
			int MSR_HEADER_FORMAT = 5;
			int currentHeader = 0;
			int loopNum = 0;
			do {
				taskStartRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 5, (byte) 1, new byte[0])), 0, recvData);
				loopNum++;
				// NO_RESPONSE sets 21 and waits 500 ms; the loop condition retries on 21.
				if (taskStartRet == TaskManager.TaskStartRet.NO_RESPONSE) {
					// no response: wait and try again
					retVal = 21;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (taskStartRet == TaskManager.TaskStartRet.SUCCESS) {
					if (recvData.resData == null) {
						cancelTransaction = false; 
						return 21;
					} else if ((recvData.resData.length == 1) && (recvData.resData[0] == 0)) {
						// A single zero byte counts as status 0 with header 0, which forces a
						// retry; on the sixth send loopNum is 6 and 3 is returned.
						if (loopNum > 5)
						{
							cancelTransaction = false; 
							return 3;
						}
						retVal = 0;
						currentHeader = 0;
					} else {
						retVal = 9;
						responseLength = recvData.resData.length;
						if (responseLength > MSR_ERRORCODE_INDEX) 
						{
							retVal = recvData.resData[MSR_ERRORCODE_INDEX];
							currentHeader = recvData.resData[MSR_HEADER_INDEX];
							if (retVal != 0) 
							{
								retVal = 9;
							}
						}
					}
				}
			} while ( (loopNum <= 5) && ((retVal == 0 && currentHeader != MSR_HEADER_FORMAT) || retVal == 21) ); 
			
			// When transaction() is still running, cancelTransaction stays set so that loop sees
			// it and clears it itself; otherwise it is cleared here.
			if (activateTransaction) {
				activateTransaction = false;
			} else {
				cancelTransaction = false; 
			}
			
			return returnResult(taskStartRet);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			// Other device types send one model-specific cancel command and check its
			// acknowledgement once.
			taskStartRet = sendCommand_helper("7346E131", 0, recvData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			taskStartRet = sendCommand_helper("02531A01300379", 0, recvData);
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			taskStartRet = sendCommand_helper("7353011A0130", 0, recvData);
		} else {
			taskStartRet = sendCommand_helper("734619", 0, recvData);
		}

		if (taskStartRet == TaskManager.TaskStartRet.SUCCESS) {
			if (recvData.resData == null) {
				return 9;
			} else if ((recvData.resData.length == 1) && (recvData.resData[0] == 0)) {
				return 3;
			} else {
				int retVal;
				// BTMag replies are parsed with checkUMACK, all others with checkACK.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
					retVal = Common.Response.checkUMACK(recvData.resData);
				} else {
					retVal = Common.Response.checkACK(recvData.resData);
				}
				
				if (1 == retVal) {
					return 0;
				} else if (retVal == 0) {
					return Common.Response.ErrorCode(recvData.resData);
				}
				return 9;
			}
		} else {
			return returnResult(taskStartRet);
		}
	}

	/**
	 * For the UniPay family, any reply other than null or a single zero byte returns 0 without
	 * being parsed. Other devices parse the ACK, and any exception from parsing gives 9.
	 */
	private int returnACK(TaskManager.TaskStartRet taskStartRet, ResDataStruct recvData) {
		if (taskStartRet == TaskManager.TaskStartRet.SUCCESS) {
			try	{
				if (recvData == null) {
					return 21;
				} else if (recvData.resData == null) {
					return 21;
				} else if ((recvData.resData.length == 1) && (recvData.resData[0] == 0)) {
					return 3;
				} else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
						   || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
						   || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						   || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
					return 0;
				} else {
					int retValue = Common.Response.checkACK(recvData.resData);
					if (1 == retValue) {
						return 0;
					} else {
						if (retValue == 0) {
							return Common.Response.ErrorCode(recvData.resData);
						} else {
							return 9;
						}
					}
				}
			} catch (Exception e) {
				return 9;
			}
		}

		return returnResult(taskStartRet);
	}
	
	
	/**
	 * SDK_BUSY returns the running task's own code from TaskManager; an outcome not listed gives
	 * 9.
	 */
	private int returnResult(TaskManager.TaskStartRet taskStartRet) {
		if (taskStartRet == TaskManager.TaskStartRet.SDK_BUSY) {
			return taskManager.getRuningTaskCode();
		}
		if (taskStartRet == TaskManager.TaskStartRet.NO_READER) {
			return 18;
		}
		if (taskStartRet == TaskManager.TaskStartRet.NO_CONFIG) {
			return 17;
		}
		if (taskStartRet == TaskManager.TaskStartRet.NOT_CONNECTED) {
			return 1;
		}
		if (taskStartRet == TaskManager.TaskStartRet.NOT_SUPPORTED) {
			return 20;
		}
		if (taskStartRet == TaskManager.TaskStartRet.NO_RESPONSE) {
			return 21;
		}
		if (taskStartRet == TaskManager.TaskStartRet.SUCCESS) {
			return 0;
		} 
		return 9;
	}
	
	/**
	 * Returns 20 without a selected audio device and 22 without volume control, before TaskManager
	 * is pointed at the audio manager and the player is reset.
	 */
	public int autoConfig_start(String strXMLFilename) {
		if (!isAudioDeviceSelected()) {
			return 20;
		}
		
		if (!isVolumeInControl()) {
			return 22;
		}
		
		taskManager.setReaderXommunication(_umMan);
		_umMan.getIntern_IOManager().resetPlayer();
		TaskManager.TaskStartRet taskStartRet = taskManager.task_start_autoConfig(strXMLFilename);
		return returnResult(taskStartRet);
	}
	
	public void autoConfig_stop() {
		taskManager.task_stop();
	}
	
	/**
	 * Only these task types are stopped, with the IO manager notified first; no running task or
	 * any other type leaves TaskManager untouched.
	 */
	public void stopWaitingTask() {
		TaskManager.TaskType it = taskManager.getState_getRunningTask();
		if (it == TaskManager.TaskType.Swipe || it == TaskManager.TaskType.EMVL2
			|| it == TaskManager.TaskType.Connect || it == TaskManager.TaskType.Command 
			|| it == TaskManager.TaskType.AutoConfig || it == TaskManager.TaskType.RemoteKeyInjection) {
			_umMan.getIntern_IOManager().notifyIoManager();
			taskManager.task_stop();
		}
	}

	/**
	 * The first argument selects a timeout slot: MSR and EMV share slot 0, PIN uses 1 and APDU
	 * uses 2, so setting one of MSR or EMV also changes the other.
	 */
	public boolean setWaitingMSRResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(0, timeoutValue);
	}

	private boolean setWaitingEMVResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(0, timeoutValue);
	}

	public boolean setWaitingExchangeAPDUResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(2, timeoutValue);
	}

	public boolean setWaitingPINResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(1, timeoutValue);
	}

	/**
	 * The callback is stored both in Common and in IOManager.
	 */
	public void setEMVListener(OnReceiverListener callback) {
		Common.setEMVListener(callback);
		IOManager.setEMVListener(callback);
	}
	
	public ReaderInfo.SupportStatus getSupportStatus(ReaderInfo.DEVICE_TYPE deviceType){
		return _umMan.getInfo_supportStatus(deviceType);
	}
	
	/**
	 * Returns the live map, not a copy; a later startUniPayEMV replaces it and leaves earlier
	 * callers holding the old map.
	 */
	public Map<String, byte[]> getUniPayEncryptedTags() {
		return encryptedTags;
	}
	
	public Map<String, byte[]> getUniPayMaskedTags() {
		return maskedTags;
	}
	
	/**
	 * Each call discards the previous tag maps and starts with empty ones.
	 */
	public void startUniPayEMV() {
		executingUniPayEMV = true;
		encryptedTags = new HashMap<String, byte[]>();
		maskedTags = new HashMap<String, byte[]>();
	}
	
	/**
	 * Leaves the flag true, like startUniPayEMV, but keeps the current tag maps.
	 */
	public void completeUniPayEMV() {
		executingUniPayEMV = true;
	}
	
	public void endUniPayEMV() {
		executingUniPayEMV = false;
	}
	
	public void setEncryptedUniPay(boolean isEncrypted) {
		encryptedUniPay = isEncrypted;
	}

	// Tries to open and start the microphone at the first sample rate the device supports.
	private boolean isMicrophoneReady() {
		// Returns true without probing while a swipe is running.
		if (msr_isSwipeCardRunning()) {
			return true;
		}
		int[] sampleRates = {48000, 44100, 32000, 24000, 22050, 16000};
		int sourceMic = 1;       // MIC
		int channelConfig = 16;  // mono input
		int audioFormat = 2;     // PCM 16 bit
		for (int sampleRate : sampleRates) {
			int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			// Only the first rate with a valid minimum buffer size is tried, because every path
			// below returns. If 48000 is valid but recording fails, false is returned and 44100 is
			// never tried.
			if (bufferSize != -2 && bufferSize != -1) {
				// The recorder gets four times the minimum buffer size.
				bufferSize *= 4;
				AudioRecord recorder;
				try {
					recorder = new AudioRecord(sourceMic, sampleRate, channelConfig, audioFormat, bufferSize);
				} catch (IllegalArgumentException e) {
					return false;
				}
				if (recorder == null) {
					return false;
				}
				// 1: initialized
				if (recorder.getState() != 1) {
					return false;
				}
				recorder.startRecording();
				int recordingState = recorder.getRecordingState();
				// 3: recording
				if (recordingState == 3) {
					recorder.stop();
				}
				// The recorder is released whether or not recording started, and true is returned
				// only if it reported the recording state.
				recorder.release();
				if (recordingState == 3) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
}
