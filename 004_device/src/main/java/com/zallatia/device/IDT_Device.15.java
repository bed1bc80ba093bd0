/*
 * Wraps a card reader behind methods that return integer status codes: each command is built as a
 * hexadecimal string, sent through sendCommand_helper into a ResDataStruct, and turned into a code
 * by returnACK and returnResult. The four msr_ command methods check readyForNextCommand, then the
 * connection, then the connected device type, in that order, before sending anything.
 * msr_transaction, the polling helpers and msr_cancelMSRSwipe coordinate through the static
 * cancelTransaction and isCommandRunning flags and the instance flag activateTransaction. Swipe
 * results and timeouts reach the listener through Runnables posted to a Handler rather than
 * through direct calls.
 */
package com.zallatia.device;
import android.os.Handler;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device {

	/**
	 * Audio communication manager that is handed to the task manager before auto-config and whose
	 * IO manager is reset and notified.
	 */
	private final CommManagerAudio _umMan;
	private final TaskManager taskManager;
	/**
	 * Seconds-style wait passed only with the transaction start command; every other send here
	 * passes 0.
	 */
	private int timeout = 30;
	/**
	 * Starts as DEVICE_UNIMAG and selects which command variant and which acknowledgement check
	 * apply.
	 */
	private DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Consulted only with DEVICE_KIOSK_III: the burst parsing path in msr_transaction is taken
	 * only when this is false.
	 */
	public static boolean _isSRED = false;

	/**
	 * Set to true by activateTransaction just before a transaction starts.
	 */
	private static boolean _ignorePing = false;

	/**
	 * Sends one fixed command to Augusta readers only and returns 29696 when not ready, 1 when
	 * disconnected, 20 for other device types, and otherwise the returnACK code.
	 */
	public int msr_disable() {
		if (readyForNextCommand == false)
			return 29696;

		if (device_isConnected() == false) {
			return 1;
		}

		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		// A fresh struct per call, so returnACK never sees bytes left over from an earlier reply.
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper("7353011A0130", 0,
				respData);
		return returnACK(r, respData);

	}

	/**
	 * The command is a fixed prefix, a two-byte length with the low byte first, the payload as hex
	 * and a "0000" trailer; a null payload returns 27392 only after the ready, connection and
	 * device checks pass.
	 */
	public int msr_setWhiteList(byte[] val) {
		if (readyForNextCommand == false)
			return 29696;

		if (device_isConnected() == false) {
			return 1;
		}

		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		if (val == null) {
			return 27392;
		}

		ResDataStruct respData = new ResDataStruct();
		String cmd = null;
		int valLen = val.length;

		// Example: 300 bytes is 0x012C, so b12 prints "2C" and b34 prints "01"; lengths above
		// 65535 keep only these two bytes.
		byte b12 = (byte) (valLen & 0xff);
		byte b34 = (byte) (valLen >> 0x8);
		cmd = "78464D03";

		// %02X on a byte prints an unsigned two-digit value, so 0xFF becomes "FF" and not a
		// negative number.
		cmd += String.format("%02X", b12);
		cmd += String.format("%02X", b34);

		cmd += Common.getHexStringFromBytes(val);

		cmd += "0000";

		// send the command helper method
		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
		return returnACK(r, respData);
	}

	public int msr_RetrieveWhiteList(ResDataStruct respData) {
		if (readyForNextCommand == false)
			return 29696;

		if (device_isConnected() == false) {
			return 1;
		}

		// Unlike the other Augusta-only commands, UniPay readers may also read the list.
		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY) {
			return 20;
		}

		// send the command helper method
		TaskManager.TaskStartRet r = sendCommand_helper("78464D01", 0, respData);
		int returnCode = returnACK(r, respData);
		// The code is stored before convertIDG runs, so the struct carries the result even when
		// the caller ignores the return value.
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		return returnCode;
	}

	public int msr_getFunctionStatus(ResDataStruct respData) {
		if (readyForNextCommand == false)
			return 29696;

		if (device_isConnected() == false) {
			return 1;
		}

		if (connectedDevice != DEVICE_TYPE.DEVICE_AUGUSTA) {
			return 20;
		}

		// send the command helper method
		TaskManager.TaskStartRet r = sendCommand_helper("7352011A", 0, respData);
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		if (returnCode == 0) {
			// Byte 4 is read from resData as it stands after convertIDG, and only when the code is
			// 0.
			respData.functionStatus = respData.resData[4];
		}
		return returnCode;
	}

	/**
	 * True while msr_transaction is waiting for a card; msr_cancelMSRSwipe waits 500 ms when it is
	 * set and uses it to decide which flag to clear.
	 */
	private boolean activateTransaction = false;
	/**
	 * Static, so a cancel from any instance is seen by the polling loops and by msr_transaction,
	 * which clears it.
	 */
	private static boolean cancelTransaction = false;
	/**
	 * Receives card data and the timeout codes 24 and 10 only through the posted Runnables.
	 */
	private OnReceiverListener m_recListener;
	/**
	 * runnableStartMSRSwipe_3in1 reads this field when it runs, so a new transaction that replaces
	 * it before then changes what the listener gets.
	 */
	private IDTMSRData cardData;
	/**
	 * Encoded with Common.encodeTags into the transaction start payload for every device except
	 * Vendi.
	 */
	private Map<String, String> emvTags;
	private boolean readyForNextCommand = true;
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	/**
	 * msr_transaction clears it on each return after its connection check, and msr_cancelMSRSwipe
	 * holds it true while sending its stop loop.
	 */
	public static boolean isCommandRunning = false;
	private int cardSwipeErrorCode = 0;

	/**
	 * Runs msr_transaction on the calling thread, ignores its code and returns 0 when connected;
	 * when disconnected it clears isCommandRunning itself and returns 1.
	 */
	private int activateTransaction() {

		if (device_isConnected() == false) {
			isCommandRunning = false;
			return 1;
		}
		
		
		_ignorePing = true;
		msr_transaction();
		activateTransaction = false;
		return 0;
	}

	/**
	 * Sends the poll command at most three times; a repeat happens only when the reply is longer
	 * than 11 bytes, byte 11 is 0 and byte 10 is not 1. Example: a reply with byte 10 = 0x03 and
	 * byte 11 = 0x00 sends again, while byte 10 = 0x01 ends the loop after one send.
	 */
	private int pollOnDemand() {

		if (device_isConnected() == false) {
			return 1;
		}

		int returnCode = 9;
		ResDataStruct respData = new ResDataStruct();
		int cmd = 0x00;
		int loopNum = 0;

		// UniPay III and UniPay I V readers wait in waitForVivo before the first send.
		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}

		TaskManager.TaskStartRet r;
		do {
			if (cancelTransaction) {
				return 0;
			}

			String cmd_str = Common.getHexStringFromBytes(Common
					.grsiP2Command((byte) 0x01, (byte) 0x01, new byte[] { 0x01 }));
			r = sendCommand_helper(cmd_str, 0, respData);
			loopNum += 1;

			// Any result other than SUCCESS leaves returnCode at 9, which ends the loop and goes
			// to returnACK.
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					return 21;
				} else if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					return 3;
				} else {
					returnCode = 9;
					int len = respData.resData.length;
					if (len > 11) {
						returnCode = respData.resData[11];
						cmd = respData.resData[10];
						if (returnCode != 0x00) {
							returnCode = 9;
						}
					}
				}
			}
		} while (loopNum <= 2 && returnCode == 0 && cmd != 1);

		return returnACK(r, respData);
	}

	/**
	 * Same retry pattern as pollOnDemand, with the fixed four-byte payload, ending when the echoed
	 * command in byte 10 is 0x04.
	 */
	private int burstModeOff() {
		if (device_isConnected() == false) {
			return 1;
		}

		int returnCode = 9;
		ResDataStruct respData = new ResDataStruct();
		byte[] data = new byte[] { (byte) 0xff, (byte) 0xf7, 0x01, 0x00 };
		int cmd = 0x00;
		int loopNum = 0;

		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}

		TaskManager.TaskStartRet r;
		do {
			if (cancelTransaction) {
				return 0;
			}

			String cmd_str = Common.getHexStringFromBytes(Common
					.grsiP2Command((byte) 0x04, (byte) 0x00, data));
			r = sendCommand_helper(cmd_str, 0, respData);
			loopNum += 1;

			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					return 21;
				} else if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					return 3;
				} else {
					returnCode = 9;
					int len = respData.resData.length;
					if (len > 11) {
						returnCode = respData.resData[11];
						cmd = respData.resData[10];
						if (returnCode != 0x00) {
							returnCode = 9;
						}
					}
				}
			}

		} while (loopNum <= 2 && returnCode == 0 && cmd != 0x04);

		return returnACK(r, respData);
	}

	/**
	 * Sends one transaction start command and routes its reply to a listener callback; every path
	 * after the connection check clears isCommandRunning before it returns.
	 */
	private int msr_transaction() {

		// Cleared first so that a cancel left over from an earlier call cannot end this
		// transaction.
		cancelTransaction = false;
		if (device_isConnected() == false) {
			return 1;
		}

		TaskManager.TaskStartRet r;
		int returnCode = 9;
		ResDataStruct respData = new ResDataStruct();
		byte[] data = Common.encodeTags(emvTags, 30);

		if (connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {

			data = new byte[] { 0x3c };
		}

		int cmd = 0x00;
		int loopNum = 0;

		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			waitForVivo();
		}

		// Set before the send so that a concurrent msr_cancelMSRSwipe sees an active transaction
		// and waits before stopping the task.
		activateTransaction = true;

		String cmd_str;
		// Kiosk III and Vendi use sub-command 0x01, the other readers 0x40; both pass the
		// transaction timeout.
		if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {

			cmd_str = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x02, (byte) 0x01, data));
			r = sendCommand_helper(cmd_str, timeout, respData);
		} else {

			cmd_str = Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x02, (byte) 0x40, data));
			r = sendCommand_helper(cmd_str, timeout, respData);
		}
		loopNum += 1;

		// A cancel that arrived during the wait turns the result into SUCCESS, so the reply is
		// handled below instead of being mapped as a task error.
		if (cancelTransaction) {
			r = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
		}

		if (r == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) {
				if (cancelTransaction) {
					r = TaskManager.TaskStartRet.SUCCESS;
				} else {
					// release the lock
					isCommandRunning = false;
					return 21;
				}
			}
			// A single zero byte ends the transaction with listener code 24 and return 3; USB
			// UniPay, Kiosk III and Vendi readers are first sent the empty 0x05/0x01 command.
			if (respData.resData.length == 1
					&& respData.resData[0] == 0x00) {
				if (cancelTransaction) {
					r = TaskManager.TaskStartRet.SUCCESS;
				} else {

					if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB
							|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
							|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
							|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {
						sendCommand_helper(Common
								.getHexStringFromBytes(Common
										.grsiP2Command((byte) 0x05,
												(byte) 0x01,
												new byte[] {})), 0,
								respData);
					}

					activateTransaction = false;
					handler.post(runnableSwipeTimeOut);
					// release the lock
					isCommandRunning = false;
					return 3;
				}
			}
			// In burst and auto-poll mode, non-SRED Kiosk III and Vendi replies go to
			// Common.processCTLSData: true posts the card data and returns 0, and false with card
			// byte 11 equal to 0x08 is handled as a timeout.
			if (((connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III && !_isSRED) ||
					(connectedDevice == DEVICE_TYPE.DEVICE_VENDI)) && isBurstModeOn && isAutoPollOn) {

				if (respData.resData.length > 0) {
					cardData = new IDTMSRData();
					activateTransaction = false;
					if (Common.processCTLSData(respData.resData,
							cardData) == true) {
						handler.post(runnableStartMSRSwipe_3in1);
						// release the lock
						isCommandRunning = false;
						return 0;
					} else {
						if (cardData.cardData.length > 11
								&& cardData.cardData[11] == (byte) 0x08) {

							if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB
									|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
									|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
									|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {
								sendCommand_helper(
										Common.getHexStringFromBytes(Common
												.grsiP2Command(
														(byte) 0x05,
														(byte) 0x01,
														new byte[] {})),
										0, respData);
							}

							activateTransaction = false;
							handler.post(runnableSwipeTimeOut);
							// release the lock
							isCommandRunning = false;
							return 3;
						}
					}
				}
			} else {
				// Byte 10 is the echoed command and byte 11 its status. Example: 0x02 with 0x23
				// posts the card data and returns 0; 0x02 with 0x08 returns 3 with code 24; any
				// other command byte becomes 10, sends 0x05/0x01 to every device and returns 10.
				returnCode = 9;
				int len = respData.resData.length;

				if (len > 11) {
					returnCode = respData.resData[11];
					cmd = respData.resData[10];

					if ((returnCode == 00 || returnCode == 0x23)
							&& cmd == 0x02) {

						cardData = new IDTMSRData();
						activateTransaction = false;
						Common.parseCardData3in1(respData.resData,
								cardData);
						handler.post(runnableStartMSRSwipe_3in1);
						// release the lock
						isCommandRunning = false;
						return 0;
					} else if (cmd != 0x02) {
						returnCode = 10;
					}

					if (returnCode != 00 && returnCode != 0x23) {
						if (returnCode == 0x08) {

							if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB
									|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
									|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
									|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI) {
								sendCommand_helper(Common
										.getHexStringFromBytes(Common
												.grsiP2Command(
														(byte) 0x05,
														(byte) 0x01,
														new byte[] {})),
										0, respData);
							}

							activateTransaction = false;
							handler.post(runnableSwipeTimeOut);
							// release the lock
							isCommandRunning = false;
							return 3;
						} else if (returnCode == 10) {

							sendCommand_helper(Common
									.getHexStringFromBytes(Common
											.grsiP2Command((byte) 0x05,
													(byte) 0x01,
													new byte[] {})),
									0, respData);

							activateTransaction = false;
							handler.post(runnableSwipeFailed);
							// release the lock
							isCommandRunning = false;
							return 10;
						}
					}

				}
			}
		}

		// Replies that matched no case, including ones of 11 bytes or fewer, end here and are
		// mapped by returnACK; the result is also kept in cardSwipeErrorCode.
		activateTransaction = false;
		// clear the cancelTransaction signal, if cancelTransaction signal is
		// detected.
		if (cancelTransaction) {
			r = TaskManager.TaskStartRet.SUCCESS;
			cancelTransaction = false;
		}

		returnCode = returnACK(r, respData);
		cardSwipeErrorCode = returnCode;
		// release the lock
		isCommandRunning = false;
		return returnCode;
	}

	/**
	 * Created when the object is built, so the posted Runnables run on the Looper of the
	 * constructing thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Lets _msr_startSwipeCard be started through the Handler rather than on the caller's thread.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable() {
		@Override
		public void run() {
			_msr_startSwipeCard();
		}
	};

	private Runnable runnableStartMSRSwipe_3in1 = new Runnable() {
		@Override
		public void run() {
			m_recListener.swipeMSRData(cardData);
		}
	};

	/**
	 * Listener code 24 is used for the no-card outcomes of msr_transaction.
	 */
	private Runnable runnableSwipeTimeOut = new Runnable() {
		@Override
		public void run() {
			m_recListener.timeout(24);
		}
	};

	/**
	 * Listener code 10 follows a reply whose echoed command was not the transaction command.
	 */
	private Runnable runnableSwipeFailed = new Runnable() {
		@Override
		public void run() {
			m_recListener.timeout(10);
		}
	};

	/**
	 * Cancel the current contactless transaction; same as msr_cancelMSRSwipe.
	 *
	 * @return 0 on success, otherwise an error code
	 */
	public int ctls_cancelTransaction() {

		// Delegating keeps the device-specific stop commands identical for both cancel entry
		// points.
		return msr_cancelMSRSwipe();
	}

	/**
	 * Request the reader to abort the current card swipe. This function should
	 * be called after the reader has been connected and the card swipe has been
	 * started.
	 * 
	 * @return 0 on success, otherwise an error code
	 */
	public int msr_cancelMSRSwipe() {
		// Set before anything else so that the polling loops and a waiting msr_transaction see the
		// cancel as early as possible.
		cancelTransaction = true;
		if (activateTransaction) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Stops the running task only when it is one of the kinds listed in stopWaitingTask.
		stopWaitingTask();

		if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			// no stop command is sent to UniMag readers
			return 0;
		} else {
			ResDataStruct respData = new ResDataStruct();
			if (connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK) {

				// UniJack readers get a one-byte stop and 0 is returned whatever the send result
				// was.
				sendCommand_helper("05", 0, respData);
				return 0;
			} else {
				if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
						|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB
						|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
						|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
						|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI
						) {
					if (!device_isConnected()) {
						cancelTransaction = false;
						return 1;
					}

					isCommandRunning = true;
					String cmd_str;
					byte data[] = new byte[0];
					int cmd = 0x00;
					int rt = 9;
					int loopNum = 0;
					TaskManager.TaskStartRet r;
					// Sends the stop command at most three times, repeating after NO_RESPONSE,
					// following a 500 ms sleep, or when the reply is valid but byte 10 is not
					// 0x05. Example: NO_RESPONSE, then a reply with byte 10 = 0x05 and byte 11 = 0
					// ends after two sends and returnACK gives 0.
					do {

						cmd_str = Common.getHexStringFromBytes(Common
								.grsiP2Command((byte) 0x05, (byte) 0x01, data));
						r = sendCommand_helper(cmd_str, 0, respData);
						loopNum += 1;

						if (r == TaskManager.TaskStartRet.NO_RESPONSE) {
							rt = 21;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (r == TaskManager.TaskStartRet.SUCCESS) {
							if (respData.resData == null) {
								// release the lock
								cancelTransaction = false;
								isCommandRunning = false;
								return 21;
							} else if (respData.resData.length == 1
									&& respData.resData[0] == 0x00) {
								// A single zero byte is retried as a success without an echo, and
								// a third such reply returns 3.
								if (loopNum > 2) {
									// release the lock
									cancelTransaction = false;
									isCommandRunning = false;
									return 3;
								}
								rt = 0;
								cmd = 0;
							} else {
								rt = 9;
								int len = respData.resData.length;
								if (len > 11) {
									rt = respData.resData[11];
									cmd = respData.resData[10];
									if (rt != 0x00) {
										rt = 9;
									}
								}
							}

						}
					} while ((loopNum <= 2)
							&& ((rt == 0 && cmd != 0x05) || (rt == 21)));

					// While a transaction is active only activateTransaction is cleared, which
					// leaves cancelTransaction set for msr_transaction to see and clear.
					if (activateTransaction)
						activateTransaction = false;
					else
						cancelTransaction = false;

					isCommandRunning = false;

					return returnACK(r, respData);
				}

				// send the command
				TaskManager.TaskStartRet r;
				if (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY
						|| connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB) {
					r = sendCommand_helper("7346E131", 0, respData);
				} else if (connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
					r = sendCommand_helper("02531A01300379", 0, respData);
				} else if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
					// Augusta readers return 21 on an empty reply and resend the same command once
					// when the first reply byte is 0x15.
					r = sendCommand_helper("7353011A0130", 0, respData);
					if (r == TaskManager.TaskStartRet.SUCCESS
							&& (respData.resData == null || respData.resData.length == 0)) {
						return 21;
					}
					if (r == TaskManager.TaskStartRet.SUCCESS
							&& respData.resData[0] == 0x15) {
						r = sendCommand_helper("7353011A0130", 0, respData);
					}
				} else {
					r = sendCommand_helper("734619", 0, respData);
				}
				return returnACK(r, respData);
			}
		}
	}

	// / <summary>
	// / return the acknowledge code to the client, generally used with the
	// expected
	// / return data is only the acknowledgement
	// / </summary>
	// / <param name="ret">Task start result</param>
	// / <param name="respData">response data</param>
	// / <returns>ErrorCode</returns>
	private int returnACK(TaskManager.TaskStartRet ret, ResDataStruct respData) {

		int returnCode;
		if (ret == TaskManager.TaskStartRet.SUCCESS) {
			try {

				if (respData == null)
					return 21;

				if (respData.resData == null)
					return 21;

				// MiniSmart II and Augusta readers map the three-byte reply 0x15 0x81 0x00 to 3.
				if ((connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II ||
						connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) &&
						respData.resData.length == 3 && respData.resData[0] == 0x15 &&
						respData.resData[1] == (byte) 0x81 && respData.resData[2] == 0x00) {

					return 3;
				}

				if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
					return 3;
				} else {
					// For UniPay, Kiosk III and Vendi readers, a nonzero byte 11 is returned with
					// 0xEE00 set, so a status of 0x08 gives 0xEE08; any other reply leaves the try
					// block and returnResult(SUCCESS) gives 0.
					if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
							|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB
							|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
							|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
							|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
							|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI
							) {

						if (respData.resData.length > 11 && respData.resData[11] != 0) {
							return 0xee00
									| respData.resData[11];
						}
					} else {
						// UniMag, UniJack and BTMag readers are checked with checkUMACK, the
						// others with checkACK; 1 maps to 0, any other nonzero value to 9, and 0
						// defers to Common.Response.ErrorCode.
						if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG
								|| connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK
								|| connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
							returnCode = Common.Response.checkUMACK(respData.resData);
						} else {
							returnCode = Common.Response.checkACK(respData.resData);
						}
						if (1 == returnCode) {
							return 0;
						}
						if (returnCode != 0) {
							return 9;
						}
						return (Common.Response.ErrorCode(respData.resData));
					}
				}
			} catch (Exception ex) {
				// Any exception while reading the reply is reported as 9.
				return 9;
			}
		}

		return returnResult(ret);
	}

	// / <summary>
	// / map a task start result to an error code
	// / </summary>
	private int returnResult(TaskManager.TaskStartRet ret) {

		// A busy SDK reports the code of the task that is already running; the other results map
		// to fixed codes, and anything unlisted gives 9.
		if (ret == TaskManager.TaskStartRet.SDK_BUSY) {
			return taskManager.getRuningTaskCode();
		} else if (ret == TaskManager.TaskStartRet.NO_READER) {
			return 18;
		} else if (ret == TaskManager.TaskStartRet.NO_CONFIG) {
			return 17;
		} else if (ret == TaskManager.TaskStartRet.NOT_CONNECTED) {
			return 1;
		} else if (ret == TaskManager.TaskStartRet.NOT_SUPPORTED) {
			return 20;
		} else if (ret == TaskManager.TaskStartRet.NO_RESPONSE) {
			return 21;
		} else if (ret == TaskManager.TaskStartRet.SUCCESS) {
			return 0;
		} else {
			return 9;
		}
	}

	public int autoConfig_start(String strXMLFilename) {

		if (readyForNextCommand == false)
			return 29696;

		// The checks run in order, so a missing audio device reports 20 even when the volume is
		// also out of control.
		if (isAudioDeviceSelected() == false)
			return 20;

		if (isVolumeInControl() == false) {
			return 22;
		}

		// The audio manager is attached and its player reset before the task starts, so
		// auto-config runs on a freshly reset audio channel.
		taskManager.setReaderXommunication(_umMan);
		_umMan.getIntern_IOManager().resetPlayer();

		TaskManager.TaskStartRet r = taskManager
				.task_start_autoConfig(strXMLFilename);
		return returnResult(r);
	}

	public void autoConfig_stop() {
		// Stops whatever task is running, with no check of its kind.
		taskManager.task_stop();
	}

	public void stopWaitingTask() {

		TaskManager.RUNING_TASK runningTask = taskManager
				.getState_getRunningTask();
		// Only these six task kinds are stopped; the IO manager is notified before task_stop is
		// called.
		if (runningTask == TaskManager.RUNING_TASK.TASK_MSR
				|| runningTask == TaskManager.RUNING_TASK.TASK_EMVL2
				|| runningTask == TaskManager.RUNING_TASK.TASK_CONNECT
				|| runningTask == TaskManager.RUNING_TASK.TASK_COMMAND
				|| runningTask == TaskManager.RUNING_TASK.TASK_AUTO_CONFIG
				|| runningTask == TaskManager.RUNING_TASK.TASK_RKI) {
			_umMan.getIntern_IOManager().notifyIoManager();
			taskManager.task_stop();
		}
	}

	/**
	 * This method can be used to adjust the timeout for MSR transaction.
	 * 
	 * @param timeoutValue
	 */
	public boolean setWaitingMSRResponseTimeout(int timeoutValue) {
		// The MSR wait uses slot 0 of the task manager's response timeouts.
		return taskManager.setWaitingResponseTimeout(
				0, timeoutValue);
	}

	/**
	 * This method can be used to adjust the timeout for EMV transaction.
	 * 
	 * @param timeoutValue
	 */
	private boolean setWaitingEMVResponseTimeout(int timeoutValue) {
		// Also passes slot 0, the same slot as setWaitingMSRResponseTimeout.
		return taskManager.setWaitingResponseTimeout(
				0, timeoutValue);
	}

	/**
	 * This method can be used to adjust the timeout for EXCHANGE APDU transaction.
	 * 
	 * @param timeoutValue
	 */
	public boolean setWaitingExchangeAPDUResponseTimeout(int timeoutValue) {
		// Exchange APDU waits use slot 2.
		return taskManager.setWaitingResponseTimeout(
				2, timeoutValue);
	}
}
