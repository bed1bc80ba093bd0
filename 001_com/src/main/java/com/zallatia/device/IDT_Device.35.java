package com.zallatia.device;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;
import java.util.Map;

/**
 * Represents an IDTech device. Allows developers to interface with the
 * card-reader through USB, Bluetooth or audio jack.
 *
 */
public class IDT_Device {

	public OnReceiverListener m_recListener;
	private OnReceiverListenerLCD lcdListener;
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	/**
	 * Sent as the transaction-type byte in the VP8800 command.
	 */
	private byte commType = 0x04;
	private static IDTechUsbHid usbHid = null;
	private IDTechBluetoothLE bluetoothLE = null;
	private boolean bluetoothLEActive = false;
	private BluetoothMessageHandler bluetoothMsgHandler = null;
	private boolean emvMode = false;
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	private IDTMSRData msrData;
	private Map<String, String> emvTags;
	private static boolean autoAuthenticateTransaction = false;
	public static boolean readyForNextCommand = true;
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	private int timeoutSeconds = 30;
	public static boolean readyForCardSwipe = true;
	private boolean emvRetryEnabled = false;
	public static double emv_amount = 1;
	private static double emvAmountCache = 0;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	private boolean neo2Transaction = false;
	public static boolean infiniteTimeout = false;
	public static boolean isTransactionRead = false;
	private static boolean fastEmvEnabled = false;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	private static boolean autoAuthenticate = true;
	public static boolean _isTTK = false;
	public static boolean _isSRED = false;
	private int errorCode = 0;

	// posts listener callbacks for completed swipes and timeouts
	private Handler handler = new Handler();
	/**
	 * The task reads msrData when it runs, not when it is posted, so a later assignment is what
	 * the listener receives.
	 */
	private Runnable swipeCompleteTask = new Runnable() {
		public void run() {
			// reset the ready for card swipe flag
			readyForCardSwipe = true;
			if (fastEmvEnabled) {
				emv_buildSwipeData(msrData);
			}
			m_recListener.swipeMSRData(msrData);
		}
	};

	private Runnable cardTimeoutRunnable = new Runnable() {
		public void run() {
			readyForCardSwipe = true;
			// Code 24 is reported for card timeouts.
			m_recListener.timeout(24);
		}
	};

	private Runnable timeout10Runnable = new Runnable() {
		public void run() {
			readyForCardSwipe = true;
			m_recListener.timeout(10);
		}

	};

	private Runnable timeoutRunnable = new Runnable() {
		public void run() {
			if (errorCode != 61088) {
				readyForCardSwipe = true;
			}
			m_recListener.timeout(errorCode);
		}

	};
	
	/**
	 * Runs one blocking card transaction and reports through m_recListener and the handler. It
	 * returns 1 when not connected, 0 on success or cancel, 3 on card timeout, 10, 21 on no
	 * response, 0xEExx on EMV failure, or a mapped task code. Every return after the connection
	 * check resets infiniteTimeout.
	 */
	private int executeTransaction() {
		cancelTransaction = false;

		if (!this.device_isConnected()) {
			return 1;
		}

		ResDataStruct resp = new ResDataStruct();

		int cntResp2 = 0;
		TaskManager.TaskStartRet tskRet;
		IDTEMVData emvData;
		byte eventStatus = 9;
		byte dukptStatus = 0;

		infiniteTimeout = false;
		// A zero timeout means "wait forever" only on NEO2 readers. The follow-up read below then
		// gets 0 instead of timeoutSeconds + 5.
		if ((timeoutSeconds == 0)
				&& ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)))) {
			infiniteTimeout = true;
		}

		// encode the tag data
		byte[] tagData = Common.encodeTags(emvTags, timeoutSeconds);

		emvMode = true;
		if (cancelTransaction) {
			tskRet = TaskManager.TaskStartRet.SUCCESS;
		}
		long transactionTime, initialTime;
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			// This deadline is the timeout plus 100 ms, so 30 s gives now + 30100 ms. skipBadSwipe
			// uses it.
			transactionTime = System.currentTimeMillis() + ((timeoutSeconds * 1000) + 100);
			
			if ((neo2Transaction) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
				isTransactionRead = true;
			}
			while (true) {
				// The same timeout goes both into the tag data and to sendCommand.
				tskRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x40, tagData)), timeoutSeconds, resp);
				cntResp2 += 1;
				if (tskRet == TaskManager.TaskStartRet.SUCCESS) {
					if ((resp.resData != null) && !((resp.resData.length == 1) && (resp.resData[0] == 0))) {
						eventStatus = 9;
						if (resp.resData.length > 11) {
							eventStatus = resp.resData[11];
							dukptStatus = resp.resData[10];
							// A DUKPT status of 0xEE together with event 0xF0 ends polling at
							// once.
							if ((dukptStatus == (byte) 0xEE) && (eventStatus == (byte) 0xF0)) {
								break;
							}
						}
					}
				}
				if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) && (tskRet == TaskManager.TaskStartRet.TRANS_FAIL)) {
					// retry once on a failed transfer
					tskRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x40, tagData)), timeoutSeconds, resp);
					cntResp2 += 1;
					if (tskRet == TaskManager.TaskStartRet.SUCCESS) {
						if ((resp.resData != null) && !((resp.resData.length == 1) && (resp.resData[0] == 0))) {
							eventStatus = 9;
							if (resp.resData.length > 11) {
								eventStatus = resp.resData[11];
								dukptStatus = resp.resData[10];
								if ((dukptStatus == (byte) 0xEE) && (eventStatus == (byte) 0xF0)) {
									break;
								}
							}
						}
					}
				}// DEVICE_VP3300_AJ && TRANS_FAIL

				if (cntResp2 > 0) {
					break;
				} else if (((eventStatus == 00) || (eventStatus == 0x63) || (eventStatus == 0x23) || (eventStatus == 0x08) || (eventStatus == 0x57)) && (dukptStatus == 0x02)) {
					break;
				} else {
					try {
						Thread.sleep(450);
					} catch (InterruptedException e) {
					}
				}
			}
			if ((neo2Transaction) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
				// If the flag set before polling is no longer true when the command returns, the
				// transaction ends with 0 and the response is not parsed.
				if (!isTransactionRead) {
					tskRet = TaskManager.TaskStartRet.SUCCESS;
					this.cancelTransaction = false;
					infiniteTimeout = false;
					UMLog.i("**msr_transaction**", "!isTransactionRead");
					return 0;
				} else {
					isTransactionRead = false;
				}
			}
		} else { // VP8800: prefix the tag data with timeout and transaction type
			byte[] btleCmdData = new byte[tagData.length + 5];
			// The timeout is written big-endian in two bytes, so 30 becomes 0x00 0x1E. Values
			// above 65535 lose their high bits.
			btleCmdData[0] = (byte) (timeoutSeconds >> 8);
			btleCmdData[1] = (byte) timeoutSeconds;
			btleCmdData[2] = commType; // transaction type
			btleCmdData[3] = 0;
			btleCmdData[4] = 0;
			btleCmdData[5] = 0;
			// The first byte of tagData is dropped and the rest lands at offset 6, which fills the
			// buffer exactly. For example, 10 tag bytes give a 15-byte buffer with tag bytes 1..9
			// at 6..14. tagData must hold at least one byte, or the copy length goes negative.
			System.arraycopy(tagData, 1, btleCmdData, 6, tagData.length - 1);
			// VP8800 allows two extra seconds, so 30 s gives now + 32000 ms.
			transactionTime = System.currentTimeMillis() + (((timeoutSeconds + 2) * 1000));
			tskRet = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x05, btleCmdData)), timeoutSeconds, resp);
			if ((resp.resData != null) && (resp.resData.length > 11)) {
				byte trxStatus = resp.resData[11];
				byte cardStatus = 0;
				if (resp.resData.length > 14) {
					cardStatus = resp.resData[14];
				}
				// Byte 14 masked with 0x19 is zero for the EMV result path. Any of bits 0, 3 or 4
				// set skips it.
				if ((cardStatus & 0x19) == 0) {
					if ((trxStatus == 00) || (trxStatus == 0x30) || (trxStatus == 0x59)) {
						emvData = new IDTEMVData();
						if (trxStatus == (byte) 0x00) {
							emvData.result = 2;
							resp.resData[11] = (byte) 0x00; // set the event
															// status
															// accordingly
															// since this is
															// checked
															// elsewhere
						} else if (trxStatus == (byte) 0x30) {
							emvData.result = 4;
							resp.resData[11] = 0x63; // set the event
														// status accordingly
														// since this is
														// checked elsewhere
						} else {
							this.emv_setAutoAuthenticateTransaction(false);
							emvData.result = 16;
							resp.resData[11] = (byte) 0x00; // set the event
															// status
															// accordingly
															// since this is
															// checked
															// elsewhere
						}
						if (resp.resData.length > 18) {
							byte encryptionMode = 0;
							// Bytes 12-13 hold a big-endian length that also counts status byte
							// 14, hence the minus one. For example, 0x01 0x05 gives 261 - 1 = 260
							// TLV bytes starting at offset 15.
							int maxLen = (resp.resData[13] & 0xFF) + ((resp.resData[12] & 0xFF) << 8) - 1;
							// The clamp keeps the copy below within the response and never
							// negative, so a short or inflated length cannot throw.
							maxLen = Math.max(0, Math.min(maxLen, resp.resData.length - 15));
							byte[] tlvBlock = new byte[maxLen];
							encryptionMode = resp.resData[14];
							// Bit 1 of byte 14 is the encryption mode, and bit 0 is the card type.
							encryptionMode = (byte) (encryptionMode >> 1);
							encryptionMode = (byte) (encryptionMode & 1);

							System.arraycopy(resp.resData, 15, tlvBlock, 0, tlvBlock.length);

							emvData.cardType = (byte) (cardStatus & 0x01);
							emvData.encryptionMode = encryptionMode;
							Map<String,Map> output = Common.processTLV(tlvBlock);
							if (output != null) {
								emvData.unencryptedTags = (Map<String, String>)output.get("tags");
								emvData.encryptedTags = (Map<String, Map>)output.get("encrypted");
								emvData.maskedTags = (Map<String, Map>)output.get("masked");
							}
							msrData = new IDTMSRData();
							msrData.result = emvData.result;
						}
						isCommandRunning = false;
						emvMode = false;
						readyForCardSwipe = true;

						m_recListener.emvTransactionData(clearSensitiveEmvTags(emvData));
						return mapResponseCode(tskRet, resp);
					}
				}
				// On event 0x23 the deadline is pushed out by timeout + 2 s and a 0x03/0x03
				// command is sent. Its reply goes to a separate buffer so resp stays intact.
				if (resp.resData[11] == 0x23) {
					transactionTime = System.currentTimeMillis() + (((timeoutSeconds + 2) * 1000));
					ResDataStruct tempResp = new ResDataStruct();
					sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x03, (byte) 0x03, new byte[] { (byte) 0x00 })), timeoutSeconds, tempResp);
				}
			}
		}

		if (((neo2Transaction) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB))
				&& (resp.resData != null) && (resp.resData.length > 11) && (resp.resData[10] == (byte) 0x02)
				&& (resp.resData[11] == (byte) 0x63)) {
			// waiting for a card insert
			boolean isMSR = true;

			if (isBluetoothLeDevice()) {
				initialTime = System.currentTimeMillis();

				this.emvCancelTransaction = false;
				this.isTransactionRead = true;

				bluetoothLE.emv_readMessage(this.infiniteTimeout ? 0 : timeoutSeconds + 5, initialTime, resp, !this.emvRetryEnabled);
				if (resp.resData != null) {
					if (resp.resData.length > 11) {
						String respStr = Common.base16Encode(resp.resData).toUpperCase();
						if (respStr.contains("5669564F74656368320002630000")) { // Neo2 may need a second read
							bluetoothLE.emv_readMessage(this.infiniteTimeout ? 0 : timeoutSeconds + 5, initialTime, resp, !this.emvRetryEnabled);
						}
					}
				}
				this.isTransactionRead = false;
				UMLog.i("**msr_transaction**", "respData length: " + (resp.resData == null ? 0 : resp.resData.length));
			} else {
				initialTime = System.currentTimeMillis();
				
				this.emvCancelTransaction = false;
				this.isTransactionRead = true;
				
				usbHid.readMessage(this.infiniteTimeout ? 0 : timeoutSeconds + 5, initialTime, resp, !this.emvRetryEnabled);
				this.isTransactionRead = false;
			}

			if (resp.resData.length > 14) {
				// With bit 0x08 set, the read counts as MSR unless the TLV data contains 9F390180.
				if ((resp.resData[14] & 0x08) == 0x08) {
					String respStr = Common.base16Encode(resp.resData).toUpperCase(Locale.US);
					if (respStr.contains("9F390180")){	// not necessarily MSR
						isMSR = false;	 
					} else {
						isMSR = true;
					}
				} else if (((resp.resData[14] & 0x19) != 0)&& (resp.resData[10] != (byte) 'a')) {
					isMSR = true;
				} else {
					isMSR = false;
				}
			}
			UMLog.i("**msr_transaction**", "isMSR: " + isMSR);
			if (!isMSR) {
				// Status 0x02 with event 0x08 ends as a timeout (3), but no timeout callback is
				// posted.
				if ((resp.resData[10] == (byte) 0x02) && (resp.resData[11] == (byte) 0x08)) {
					readyForNextCommand = true;
					readyForCardSwipe = true;
					infiniteTimeout = false;
					return 3;
				} else if (resp.resData[10] == (byte) 'a') {
					readyForNextCommand = true;
					readyForCardSwipe = true;

					this.emv_secondResponse(timeoutSeconds + 2, 0x01, resp);
					infiniteTimeout = false;
					return 0;
				}
				this.emv_secondResponse(timeoutSeconds + 2, 0x04, resp);
				readyForCardSwipe = true;
				infiniteTimeout = false;
				return 0;
			}
		}

		// Bad swipes are skipped only after a successful command that was not cancelled, until
		// transactionTime.
		if ((tskRet == TaskManager.TaskStartRet.SUCCESS) && !cancelTransaction) {
			skipBadSwipe(resp, transactionTime);
		}

		if (cancelTransaction) {
			tskRet = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
			infiniteTimeout = false;
			return 0;
		}

		if (tskRet == TaskManager.TaskStartRet.SUCCESS) {
			if (resp.resData == null) {
				if (!cancelTransaction) {
					isCommandRunning = false;
					infiniteTimeout = false;
					return 21;
				} else {
					tskRet = TaskManager.TaskStartRet.SUCCESS;
				}
			}
			if ((resp.resData.length == 1) && (resp.resData[0] == 0)) {
				if (!cancelTransaction) {
					if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
						// Before a timeout is reported, the listed readers get a 0x05/0x01 command
						// with a 5 s wait. The reply overwrites resp.
						sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[] {})), 5, resp);
					}
					emvMode = false;
					handler.post(cardTimeoutRunnable);
					isCommandRunning = false;
					infiniteTimeout = false;
					return 3; // timeout
				} else {
					tskRet = TaskManager.TaskStartRet.SUCCESS;
				}
			}
			// Kiosk III / Vendi in burst and auto-poll mode
			if (((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && !_isSRED) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) && isBurstModeOn
					&& isAutoPollOn) {
				if (resp.resData.length > 0) {
					msrData = new IDTMSRData();
					emvMode = false;
					if (Common.processCTLSData(resp.resData, msrData)) {
						msrData.result = 0;
						handler.post(swipeCompleteTask);
						isCommandRunning = false;
						infiniteTimeout = false;
						return 0;
					}
					if ((msrData.cardData.length > 11) && (msrData.cardData[11] == (byte) 0x08)) {
						if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
								|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
							// The same command is sent here with a zero wait.
							sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[] {})), 0, resp);
						}
						emvMode = false;
						handler.post(cardTimeoutRunnable);
						isCommandRunning = false;
						infiniteTimeout = false;
						return 3; // timeout
					}
				}
			} else {
				// The masked status must be exactly 0x01, so bit 0 is set and bits 3 and 4 are
				// clear, with event 0x00 or 0x23.
				if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
						&& ((resp.resData.length > 18) && ((resp.resData[14] & 0x19) == 0x01) && ((resp.resData[11] == (byte) 0x00) || (resp.resData[11] == (byte) 0x23)))) {
					emvData = new IDTEMVData();
					byte cardStatus = 0;
					int maxLen = (resp.resData[13] & 0xFF) + ((resp.resData[12] & 0xFF) << 8) - 1;
					// A six-byte payload of tag DFEE25 with value 0x08 is reported as result 8,
					// with no TLV parsing.
					if (maxLen == 6 && (resp.resData.length > 20) && (resp.resData[15] == (byte) 0xDF) && (resp.resData[16] == (byte) 0xEE) && (resp.resData[17] == (byte) 0x25) && (resp.resData[20] == (byte) 0x08)) {
						emvData.result = 8;
					}else{
						cardStatus = resp.resData[14];
						maxLen = Math.max(0, Math.min(maxLen, resp.resData.length - 15));
						byte[] tlvBlock = new byte[maxLen];
						System.arraycopy(resp.resData, 15, tlvBlock, 0, tlvBlock.length);
						emvData.result = 9;

						byte encryptionMode = 0;
						emvData.cardType = (byte) (cardStatus & 0x01);
						encryptionMode = (byte) (cardStatus >> 1);
						encryptionMode = (byte) (encryptionMode & 1);
						emvData.encryptionMode = encryptionMode;

						Map<String,Map> output = Common.processTLV(tlvBlock);
						if (output != null) {
							emvData.unencryptedTags = (Map<String, String>)output.get("tags");
							emvData.encryptedTags = (Map<String, Map>)output.get("encrypted");
							emvData.maskedTags = (Map<String, Map>)output.get("masked");
						}

						msrData = new IDTMSRData();
						Common.parseCardData3in1(resp.resData, msrData);
						emvData.msr_cardData = msrData;
					}
					isCommandRunning = false;
					m_recListener.emvTransactionData(emvData);

					emvMode = false;
					readyForNextCommand = true;
					readyForCardSwipe = true;
					infiniteTimeout = false;
					// This returns the event byte kept from the last poll, not the result set
					// above.
					return eventStatus;
				}
				if (resp.resData.length > 11) {
					// Widening the byte to int sign-extends it, so comparisons must use (byte)
					// casts for values of 0x80 and above, such as 0xA3.
					int resultCode = resp.resData[11];
					byte readerStatus = resp.resData[10];
					if (((resultCode == 0) || (resultCode == (byte) 0x23) || (resultCode == (byte) 0x0A) || (resultCode == (byte) 0x57))
							&& (readerStatus == (byte) 0x02)) {
						// MSR Card swipe
						msrData = new IDTMSRData();

						emvMode = false;

						int tlvLen = 0;
						if ((resp.resData.length) > 13) {
							// This is the big-endian TLV length at bytes 12-13, read only when
							// both bytes exist.
							tlvLen = (resp.resData[12] & 0xFF) << 8 | (resp.resData[13] & 0xFF);
						}

						// The response is cut to exactly tlvLen + 16 bytes, so any trailing bytes
						// are dropped. For example, tlvLen 40 keeps the first 56 bytes. If the
						// declared length does not fit, the result becomes 0x8300.
						if (tlvLen + 16 <= resp.resData.length) {
							if (_isTTK == true)
								msrData.result = 0x11;
							byte[] btleCmdData2 = new byte[tlvLen + 16];
							System.arraycopy(resp.resData, 0, btleCmdData2, 0, btleCmdData2.length);
							resp.resData = btleCmdData2;
							Common.parseCardData3in1(resp.resData, msrData);
							if (resultCode == (byte) 0x0A) {
								String respStr = Common.base16Encode(resp.resData).toUpperCase(Locale.US);
								if ((respStr.contains("9F0607A0000001523010")) && (respStr.contains("9F710200A7"))) {
									// TTK workaround for EMV
									resultCode = 0x83;
								}
							} else {
								resultCode = 0;
							}
						} else {
							resultCode = 0x8300;
						}
						msrData.result = resultCode;
						// When the swipe shows a chip and both retry and fast EMV are on, an EMV
						// transaction starts with the cached parameters, and no swipe callback is
						// posted.
						if (msrData.iccPresent && emvRetryEnabled && fastEmvEnabled) {
							// auto start emv
							isCommandRunning = false;
							readyForCardSwipe = true;

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}

							// set auto emv to true
							emv_setAutoAuthenticateTransaction(true);
							emv_setAutoCompleteTransaction(true);
							infiniteTimeout = false;
							return emv_startTransaction(emv_amount, emvAmountCache, emv_type, emv_timeout, emv_tags, false, true);
						}
						handler.post(swipeCompleteTask);
						isCommandRunning = false;
						infiniteTimeout = false;
						return resultCode;
					}
					if (resultCode == (byte) 0xA3) {
						if (this.emvRetryEnabled) {
							errorCode = 61091;
							emvMode = false;
							handler.post(timeoutRunnable);

							isCommandRunning = false;
							// reset the ready for card swipe flag
							readyForCardSwipe = true;
							infiniteTimeout = false;
							// restart EMV
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
							// For result 0xA3 with retry on, the timeout callback fires first and
							// EMV restarts after 100 ms.
							return emv_startTransaction(emv_amount, emvAmountCache, emv_type, emv_timeout, emv_tags, false, (fastEmvEnabled ? true : false));
						}
					} else if ((resultCode == (byte) 0x00) && (readerStatus == (byte) 0x00)) {
						if (this.emvRetryEnabled) {
							emvMode = false;
							readyForCardSwipe = true;
							int maxLen = 0;
							if ((resp.resData.length) > 13) {
								maxLen = (resp.resData[12] & 0xFF) << 8 | (resp.resData[13] & 0xFF);

							}
							// Unlike the swipe path, this one needs an exact length match, with no
							// trailing bytes.
							if (maxLen + 16 == resp.resData.length) {
								String str = Common.base16Encode(resp.resData).toUpperCase(Locale.US);
								if (str.contains("DFEE25020010")) {
									byte[] tlvBlock = new byte[maxLen];
									System.arraycopy(resp.resData, 15, tlvBlock, 0, tlvBlock.length);

									IDTEMVData _emv_tag_data = new IDTEMVData();
									_emv_tag_data.result = 16;

									byte cardStatus = 0;
									byte encryptionMode = 0;
									cardStatus = resp.resData[14];
									_emv_tag_data.cardType = (byte) (cardStatus & 0x01);
									encryptionMode = (byte) (cardStatus >> 1);
									encryptionMode = (byte) (encryptionMode & 1);
									_emv_tag_data.encryptionMode = encryptionMode;

									Map<String,Map> output = Common.processTLV(tlvBlock);
									if (output != null) {
										_emv_tag_data.unencryptedTags = (Map<String, String>)output.get("tags");
										_emv_tag_data.encryptedTags = (Map<String, Map>)output.get("encrypted");
										_emv_tag_data.maskedTags = (Map<String, Map>)output.get("masked");

										// Without auto-authenticate or fast EMV, the caller gets
										// the tags and authenticates. Otherwise authentication
										// runs here, and only a low byte of 99 attaches the card
										// data.
										if (!autoAuthenticate && !fastEmvEnabled) {
											isCommandRunning = false;
											m_recListener.emvTransactionData(clearSensitiveEmvTags(_emv_tag_data));
											long remainingTime = transactionTime - System.currentTimeMillis();
										} else {
											if ((emv_authenticateTransaction(null) & 0xFF) == 99) {
												msrData = new IDTMSRData();
												Common.parseCardData3in1(resp.resData, msrData);
												_emv_tag_data.msr_cardData = msrData;
											} else {
												_emv_tag_data.result = 20517;
											}
										}
										infiniteTimeout = false;
										return resultCode;
									}
								}

							}
						}
					}
					// Results 0x00 and 0x23 fall through to mapResponseCode.
					if ((resultCode != 0) && (resultCode != 0x23)) {
						if (resultCode == 0x08) {
							emvMode = false;
							handler.post(cardTimeoutRunnable);
							isCommandRunning = false;
							infiniteTimeout = false;
							return 3;
						} else if (resultCode == 0x0A) {
							// For 0x0A the reader gets 0x05/0x01 with a zero wait, and the
							// listener then sees timeout 10.
							sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01,  new byte[] {})), 0, resp);
							emvMode = false;
							handler.post(timeout10Runnable);
							isCommandRunning = false;
							infiniteTimeout = false;
							return 10;
						} else {
							// EMV Failure
							int res = (resultCode & 0x000000FF);
							res |= 0xEE00;
							errorCode = res;
							emvMode = false;
							handler.post(timeoutRunnable);
							isCommandRunning = false;
							infiniteTimeout = false;
							return res;
						}
					}
				}
			} // if SUCCESS
		} else if (tskRet == TaskManager.TaskStartRet.NO_RESPONSE) {
			if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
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
				sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[] {})), 5, resp);
			}
			emvMode = false;
			handler.post(cardTimeoutRunnable);
			isCommandRunning = false;
			infiniteTimeout = false;
			return 21;
		}
		emvMode = false;
		if (cancelTransaction) {
			tskRet = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
		}
		// Any path not handled above returns the mapped task result and keeps it in errorCode for
		// the timeout callback.
		errorCode = mapResponseCode(tskRet, resp);
		isCommandRunning = false;
		infiniteTimeout = false;
		return errorCode;
	}

}
