/*
 * Drives a card reader through its ICC and EMV commands. Public entry points check the shared
 * readiness, device-selection and connection state, build hex command strings, send them through
 * sendCommand_helper and turn the reply into an integer code with returnACK. An EMV start encodes
 * amount, other amount and transaction type as tags, then picks one of three command formats by
 * the connected device type and continues in emv_secondResponse on a new thread. Augusta readers
 * instead run their whole start sequence on a background thread that first waits for a card in the
 * LED-control routine. Results that arrive later, including LCD prompts parsed by
 * processLCDMessage, go to the receiver listener. readyForNextCommand is cleared when the LED
 * routine's before stage begins and set again only by its after stage, so new commands are refused
 * in between.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * The IDTech Mobile Device Reader API
 */
public class IDT_Device {

	/**
	 * Receives the asynchronous results: EMV transaction data and LCD display prompts are
	 * delivered here.
	 */
	private OnReceiverListener m_recListener;
	/**
	 * Static, so shared by all instances; emv_startTransaction resets it to false at each start.
	 */
	private static boolean emvCancelTransaction = false;
	/**
	 * Read by the LED routine's middle stage: when true, its card-wait loop stops and the final
	 * LED command is skipped.
	 */
	private boolean runEMVTransaction = false;
	/**
	 * Set true while emv_controlLED_Transaction runs; it is false again whenever that method
	 * returns.
	 */
	private boolean runLEDControl = false;
	/**
	 * Gate checked first by the public commands, which return 29696 while it is false; the LED
	 * routine clears it in its before stage and sets it again in its after stage.
	 */
	private boolean readyForNextCommand = true;

	/**
	 * Chooses the command format and reply layout in every device-specific branch below; the
	 * default is UniMag.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Sets the terminal ID on the ICC reader. Not supported on UniPay III and
	 * UniPay I_V readers.
	 * 
	 * @param data
	 *            the bytes of the terminal ID.
	 * @param respData
	 *            receives the device response.
	 * @return 0 on success, otherwise an error code.
	 */
	public int icc_setTerminalId(byte[] data, ResDataStruct respData) {
		// The checks run in this order, so a busy reader reports 29696 even when no ICC device is
		// selected or the link is down.
		if (!readyForNextCommand)
			return 29696;

		if (!isICCDeviceSelected())
			return 20;
		if (!device_isConnected())
			return 1;
		
		// An empty terminal ID is rejected with 27392 before the device type is looked at.
		int dataLen = data.length;
		if (dataLen < 1)
			return 27392;
		
		// The UniPay III and UniPay I_V families, over either link, get 20 without any command
		// being sent.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			return 20;
		}else{
			// The command is the fixed prefix followed by the ID in hex, e.g. bytes {0x01, 0x02}
			// give 724687030102; timeout 0 is passed to the helper.
			TaskManager.TaskStartRet r = sendCommand_helper("72468703" + Common.bytesToHex(data), 0, respData);
			return returnACK(r, respData);
		}
	}

	/**
	 * Drives the reader LED around a transaction in three stages and returns false only when the
	 * before stage times out waiting for a card. Before: blocks new commands and polls the status
	 * every 100 ms until a card is seated or timeout seconds pass. After: polls until the card is
	 * removed, then sends the final LED command and unblocks. Middle: skips the first status read
	 * and waits for removal unless runEMVTransaction is set.
	 */
	private boolean emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE transactionStage, int timeout) {
		ResDataStruct respData = new ResDataStruct();
		IDTEMVData emvData = new IDTEMVData();
		ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
		runLEDControl = true;
		// Starts as true, so the before stage enters its wait loop only once a status read reports
		// no card, and the middle stage, which skips the first read, always reaches its loop.
		iccStatus.cardSeated = true;
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			
		}
		long time = System.currentTimeMillis();
		// Stays 9 in the middle stage, which does no status read before its loop.
		int ret = 9;
		if (transactionStage != Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION)
			ret = icc_getICCReaderStatus_LEDControl(iccStatus);
		
		if (transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION) {
			readyForNextCommand = false;
			// The LED command is sent only when the status read succeeded and showed no card.
			if (ret == 0) {
				if (!iccStatus.cardSeated)
					sendCommand_helper("72462002" + "01F4", 5, respData);
			}
			// wait for a card to be inserted until the timeout expires
			while (!iccStatus.cardSeated) {
				// timeout is in seconds, e.g. 30 gives a 30000 ms limit, measured from after the
				// first 100 ms pause.
				if ((System.currentTimeMillis() - time) >= timeout * 1000) {
					// On timeout the listener gets result 8 and the after stage runs with timeout
					// 0, which also sets readyForNextCommand back to true.
					emvData.result = 8;
					m_recListener.emvTransactionData(emvData);
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION,0);
					return false;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}
				ret = icc_getICCReaderStatus_LEDControl(iccStatus); 
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
			}
			// Sent once a card is seated, after a short pause.
			sendCommand_helper("72462001" + "01F4", 5, respData);
		} else if(transactionStage == Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION){
			// The LED command is sent only when the read succeeded and shows a card; the wait
			// below has no time limit and ends only when a status read reports the card gone.
			if (ret == 0) {
				if (iccStatus.cardSeated)
					sendCommand_helper("72462002" + "01F4", 5, respData);
			}
			// wait for the card to be removed
			while (iccStatus.cardSeated) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}
				icc_getICCReaderStatus_LEDControl(iccStatus); 
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
			}
			sendCommand_helper("72462000" + "01F4", 5, respData);
			// Only this stage releases the gate that the before stage closed.
			readyForNextCommand = true;
		}else{
			// Middle stage: waits for card removal but stops early once runEMVTransaction is set,
			// and then skips the LED command below.
			while (iccStatus.cardSeated) {
				if(runEMVTransaction)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}
				ret = icc_getICCReaderStatus_LEDControl(iccStatus); 
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
			}
			if(!runEMVTransaction)
				sendCommand_helper("72462000" + "01F4", 5, respData);
			
		}
		runLEDControl = false;
		return true;
	}

	static boolean _82Found = false;

	public static IDTEMVData checkCID82(IDTEMVData emvData) {
		Map<String, byte[]> unencryptedTags = emvData.unencryptedTags;
		return emvData;
	}

	/**
	 * Runs on the background thread started for Augusta readers. It waits for a card first; if
	 * that times out, the listener has already been told and nothing is sent. Each failure below
	 * reports through the listener and then runs the after stage, so the LED and
	 * readyForNextCommand are restored.
	 */
	private void emv_startTransaction_Augusta(String fallback, byte[] baTimeout, String tagsString, int timeout) {
		ResDataStruct respData = new ResDataStruct();
		IDTEMVData emvData = new IDTEMVData();
		if (!emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_BEFORE_TRANSACTION, timeout))
			return;
		TaskManager.TaskStartRet r = sendCommand_helper("72460501" + fallback
				+ Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout)
				+ tagsString, timeout, respData);

		if (respData.resData == null || respData.resData.length == 0) {
			emvData.result = 20517;
			m_recListener.emvTransactionData(emvData);
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			return;
		}
		byte[] tmp2 = respData.resData;
		// Reply shapes treated as errors: a 9-byte frame with 0x15 at index 3, a 3-byte frame
		// starting with 0x15, any 2-byte reply, or a failed send; all report 20517.
		if ((respData.resData.length == 9 && tmp2[3] == 0x15)
				|| (respData.resData.length == 3 && tmp2[0] == 0x15)
				|| respData.resData.length == 2
				|| r != TaskManager.TaskStartRet.SUCCESS) {
			emvData.result = 20517;
			m_recListener.emvTransactionData(emvData);
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			return;
		}
		// A 15 81 00 reply reports result 8, the same code used for a card-wait timeout; anything
		// else continues in emv_secondResponse.
		if (respData.resData[0] == 0x15
				&& respData.resData[1] == (byte) 0x81 && respData.resData[2] == 0) {
			emvData.result = 8;
			m_recListener.emvTransactionData(emvData);
			emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
			return;
		}
		emv_secondResponse(timeout, 1);
	}

	/**
	 * Static settings shared by all instances: the fallback flag is read when a start command is
	 * built, and the other two are stored by each emv_startTransaction call.
	 */
	static boolean _allowFallback = true;
	static boolean _forceOnline = false;
	static int _timeout = 0;

	/**
	 * Enables or disables fallback for subsequently started EMV transactions.
	 * 
	 * @param allow
	 *            true to allow fallback.
	 */
	public static void emv_allowFallback(boolean allow)
	{
		_allowFallback = allow;
	}

	/**
	 * Starts an EMV transaction. The result of the transaction is delivered
	 * through the receiver listener.
	 * 
	 * @return 0 on success, otherwise an error code.
	 */
	public int emv_startTransaction(double amount, double amtOther, int type,
			int timeout, byte[] tags, boolean forceOnline) {
		if (!readyForNextCommand)
			return 29696;
		if (!isICCDeviceSelected())
			return 20;
		// Plain UniPay readers, over either link, are refused with 20.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
			return 20;
		emvCancelTransaction = false;
		ResDataStruct respData = new ResDataStruct();
		// Stored in the statics before the connection check, so they change even when the call
		// then returns 1.
		IDT_Device._forceOnline = forceOnline;
		IDT_Device._timeout = timeout;
		if (!device_isConnected())
			return 1;
		

		// Timeout as two little-endian bytes, e.g. 300 (0x012C) gives 2C 01; it is sent twice in
		// each start command.
		byte[] baTimeout = new byte[] { (byte) (timeout & 0xff),
				(byte) ((timeout >> 8) & 0xff) };

		byte[] baAmount = null;
		byte[] baTransactionType = null;
		if (tags == null)
			tags = new byte[] {};
		// Caller tags under 9F02, 9C and 9F03 take precedence over the amount, type and
		// other-amount arguments.
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
		Map<String, byte[]> unencryptedTags = null;
		if (TLVDict != null)
			unencryptedTags = TLVDict.get("tags");
		if (unencryptedTags != null) {
			baAmount = unencryptedTags.get("9F02");
			baTransactionType = unencryptedTags.get("9C");
		}
		if (baAmount == null) {
			baAmount = new byte[6];
			// The amount is split at the decimal point of its text and scaled to cents, dropping
			// digits past the second: 12.5 gives 1200 + 50 = 1250, and 12.345 gives 1200 + 34 =
			// 1234.
			String strAmount = String.valueOf(amount);
			String splitter = "\\.";
			String[] numbers = strAmount.split(splitter);
			long lAmount = Long.valueOf(numbers[0]);
			lAmount *= 100;

			if (numbers.length > 1 && numbers[1] != null) {
				if (numbers[1].length() == 1) {
					lAmount += Long.valueOf(numbers[1]) * 10;
				} else if (numbers[1].length() == 2) {
					lAmount += Long.valueOf(numbers[1]);
				} else {
					lAmount += Long.valueOf(numbers[1].substring(0, 2));
				}
			}
			// encode the amount in cents as 6 bytes of BCD
			for (int i = 5; i >= 0; i--) {
				// Each pass packs the lowest two decimal digits into one byte, filling from the
				// end, so 1250 becomes 00 00 00 00 12 50; digits beyond the twelfth are dropped.
				int temp = (int) (lAmount % 100);
				byte bcd = (byte) (temp % 10 | (temp / 10 << 4));
				baAmount[i] = bcd;
				lAmount = lAmount / 100;
			}
			unencryptedTags.put("9F02", baAmount);
		}

		if (baTransactionType == null) {
			// The type argument is cut to its low byte.
			baTransactionType = new byte[] { (byte) type };
			unencryptedTags.put("9C", baTransactionType);
		}
		TaskManager.TaskStartRet r;
		String tagsString = "";
		int rt = 9;
		int cmd = 0;
		// BTPay readers use the shorter 7246 01 command, and only here the other amount is
		// rounded: 0.125 becomes 12.5 and then 13.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			byte[] baOtherAmount = null;
			if(unencryptedTags != null)
				baOtherAmount = unencryptedTags.get("9F03");
			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				// Scaled to cents and rounded to the nearest cent.
				amtOther = amtOther * 100;
				long lAmount = Math.round(amtOther);
				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lAmount % 100);
					byte bcd = (byte) (temp % 10 | (temp / 10 << 4));
					baOtherAmount[i] = bcd;
					lAmount = lAmount / 100;
				}
				unencryptedTags.put("9F03", baOtherAmount);
			}
			tagsString = Common.getTagString(unencryptedTags);
			r = sendCommand_helper("7246" + "01"
					+ Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout)
					+ tagsString, timeout, respData);
		
			// An empty reply returns 9. Error frames return their two status bytes as one number,
			// high byte first, e.g. a 9-byte frame with bytes 4 and 5 equal to 00 0D gives 13.
			if (respData.resData == null || respData.resData.length == 0)
				return rt;
			byte[] tmp2 = respData.resData;
			if (respData.resData.length == 9 && tmp2[3] == 0x15) {
				return tmp2[5] + tmp2[4] * 256;
			} else if (respData.resData.length == 3 && tmp2[0] == 0x15) {
				return tmp2[2] + tmp2[1] * 256;
			} else if (respData.resData.length == 2) {
				return tmp2[1] + tmp2[0] * 256;
			}
			if (r != TaskManager.TaskStartRet.SUCCESS) {
				return tmp2[2] + tmp2[1] * 256;
			} else {
				// A successful 00 0D reply returns 3 without starting the second-response thread;
				// other successful replies fall through to it.
				if (respData.resData[0] == 0x00
						&& respData.resData[1] == 0x0d)
					return 3;
			}
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			// The fallback flag becomes the first data byte: 01 when allowed, 00 otherwise.
			String fallback = "";
			if (_allowFallback)
				fallback = "01";
			else
				fallback = "00";

			byte[] baOtherAmount = null;
			if(unencryptedTags != null)
				baOtherAmount = unencryptedTags.get("9F03");
			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				amtOther = amtOther * 100;
				// Truncated rather than rounded here: 0.125 becomes 12.5 and then 12.
				long lAmount = (long) amtOther;
				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lAmount % 100);
					byte bcd = (byte) (temp % 10 | (temp / 10 << 4));
					baOtherAmount[i] = bcd;
					lAmount = lAmount / 100;
				}
				unencryptedTags.put("9F03", baOtherAmount);
			}
			tagsString = Common.getTagString(unencryptedTags);

			// Augusta runs the whole transaction on a background thread
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				// Copies are made final for the thread; the call returns 0 at once and all results
				// arrive through the listener.
				final String _fallback = fallback;
				final byte[] _baTimeout = baTimeout;
				final String _tagsString = tagsString;
				final int _timeout = timeout;
				new Thread(new Runnable() {
					public void run() {
						emv_startTransaction_Augusta(_fallback, _baTimeout, _tagsString, _timeout);
					}
				}).start();
				return 0;
			}

			r = sendCommand_helper("72460501" + fallback
					+ Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout)
					+ tagsString, timeout, respData);
			
			if (respData.resData == null || respData.resData.length == 0)
				return rt;
			byte[] tmp2 = respData.resData;
			if (respData.resData.length == 9 && tmp2[3] == 0x15) {
				return tmp2[5] + tmp2[4] * 256;
			} else if (respData.resData.length == 3 && tmp2[0] == 0x15) {
				return tmp2[2] + tmp2[1] * 256;
			} else if (respData.resData.length == 2) {
				return tmp2[1] + tmp2[0] * 256;
			}
			if (r != TaskManager.TaskStartRet.SUCCESS) {
				return tmp2[2] + tmp2[1] * 256;
			} else {
				// A successful 15 81 00 reply returns 3 without starting the second-response
				// thread.
				if (respData.resData[0] == 0x15
						&& respData.resData[1] == (byte) 0x81 && respData.resData[2] == 0)
					return 3;
			}
		} else {
			String fallback = "";
			if (_allowFallback)
				fallback = "01";
			else
				fallback = "00";

			byte[] baOtherAmount = null;
			if(unencryptedTags != null)
				baOtherAmount = unencryptedTags.get("9F03");
			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				amtOther = amtOther * 100;
				long lAmount = (long) amtOther;
				for (int i = 5; i >= 0; i--) {
					int temp = (int) (lAmount % 100);
					byte bcd = (byte) (temp % 10 | (temp / 10 << 4));
					baOtherAmount[i] = bcd;
					lAmount = lAmount / 100;
				}
				unencryptedTags.put("9F03", baOtherAmount);
			}
			// Date (9A, yyMMdd) and time (9F21, HHmmss) come from the local clock and are written
			// as BCD by reading the digits as hex, e.g. 143005 gives 14 30 05; these and 5F2A
			// replace any values the caller passed.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
			String d = sdf.format(Calendar.getInstance().getTime());
			sdf = new SimpleDateFormat("HHmmss");
			String d2 = sdf.format(Calendar.getInstance().getTime());
			unencryptedTags.put("5F2A", new byte[] { (byte) 8, (byte) 64 });
			unencryptedTags.put("9A", Common.getBytesFromHexString(d));
			unencryptedTags.put("9F21", Common.getBytesFromHexString(d2));
			tagsString = Common.getTagString(unencryptedTags);
			byte[] data = Common.hexStringToByteArray(fallback
				+ Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout)
				+ tagsString);
			int loopNum = 0;
			String hexString2 = "";
			// Only the non-USB UniPay III and UniPay I_V call waitForVivo before sending.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
			          || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();	
			// retry up to three times until the reader answers command 0x60 with status 0x63
			do {
				hexString2 = Common.getHexStringFromBytes(Common.grsiP2Command(
						(byte) 0x60, (byte) 0x10, data));
				r = sendCommand_helper(hexString2, timeout, respData);
				loopNum++;
				// rt is reset only after a successful send, so a failed send keeps the previous
				// value and the loop repeats. A null reply returns 21 and a single zero byte
				// returns 3 at once.
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null)
						return 21;
					if(respData.resData.length == 1 && respData.resData[0] == 0)
						return 3;
					rt = 9;
					int len = respData.resData.length;
					// Bytes 10 and 11 of replies longer than 11 bytes are compared with 0x60 and
					// 0x63; shorter replies leave rt at 9.
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
					}
				}
			} while ((loopNum <= 2) && ((rt != 0x63 || cmd != 0x60)));
			// If three attempts never produced 0x63, the ACK code of the last reply is returned
			// and no second-response thread starts.
			if (rt != 0x63)
				return returnACK(r, respData);
		}
		final int _timeout = timeout;
		// BTPay, MiniSmart II and the other readers reach this point; the thread continues the
		// transaction while the caller gets the ACK code.
		new Thread(new Runnable() {
			public void run() {
				emv_secondResponse(_timeout, 1);
				
			}
		}).start();
		return returnACK(r, respData);
	}

	/**
	 * Turns an LCD prompt frame into text lines and a timeout and passes them, with the display
	 * type byte, to the listener's lcdDisplay.
	 */
	private void processLCDMessage(ResDataStruct resData) {
		byte[] display = new byte[resData.resData.length];
		System.arraycopy(resData.resData, 0, display, 0, resData.resData.length);
		// The type byte sits at index 5, or at 14 for the UniPay III and UniPay I_V families;
		// frames too short to hold it are ignored.
		int modeIndex = 5;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
			modeIndex = 14;

		if (display.length <= modeIndex)
			return;
		byte type = display[modeIndex];
		// Default of 30; types 1 and 8 read a little-endian 16-bit value at type+3 and type+4,
		// e.g. 3C 00 gives 60.
		int timeout = 30;
		if ((type == 1 || type == 8) && display.length > modeIndex + 4) {
			timeout = (int) ((display[modeIndex + 3] & 0x00ff) | ((display[modeIndex + 4] & 0x00ff) << 8));
		}

		ResDataStruct toData = new ResDataStruct();
		String strApplication = Common.getDisplayMessage(display, toData);
		String[] theStrings = strApplication.split("\r\n");
		// language selection menu: each language entry is 4 bytes
		if (type == 8) {
			int langLen = 0;
			if (display.length > modeIndex + 10)
				langLen = (int) ((display[modeIndex + 9] & 0x00ff) | ((display[modeIndex + 10] & 0x00ff) << 8));
			// The count is capped by the bytes actually present after type+11, e.g. with the type
			// at 5, a length field of 8 and a 24-byte frame, both limits give 2 entries.
			int langCount = Math.min(langLen / 4, Math.max(0, (display.length - modeIndex - 11) / 4));
			theStrings = new String[langCount];
			int[] lineNum = new int[langCount];
			for (int i = 0; i < langCount; i++) {
				lineNum[i] = (int) (display[modeIndex + 11 + i * 4] & 0x00ff);
				// The third byte of each entry selects the label, numbered from 1; other codes
				// leave that entry null.
				if (display[modeIndex + 13 + i * 4] == 0x4E)
					theStrings[i] = (i + 1) + ". English";
				else if (display[modeIndex + 13 + i * 4] == 0x52)
					theStrings[i] = (i + 1) + ". French";
				else if (display[modeIndex + 13 + i * 4] == 0x53)
					theStrings[i] = (i + 1) + ". Spanish";
				else if (display[modeIndex + 13 + i * 4] == 0x48)
					theStrings[i] = (i + 1) + ". Chinese";
			}
		}
		UMLog.i("IDT_Device", "String = " + strApplication);
		UMLog.i("IDT_Device", "Number of Strings = " + theStrings.length);
		if(theStrings.length > 0){
			for(int x=0;x<theStrings.length;x++)
				UMLog.i("IDT_Device", "Strings #" + theStrings.length + " = " + theStrings[x]);
		}
		// The listener gets the parsed lines, or the language list for type 8, together with the
		// timeout.
		m_recListener.lcdDisplay(type, theStrings, timeout);
	}
}
