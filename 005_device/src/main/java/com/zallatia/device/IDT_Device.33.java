/*
 * Starts magnetic-stripe swipe sessions and reads or writes swipe settings on a connected card
 * reader, picking the command path from the static connectedDevice type. Each public method first
 * checks the ready flags and the connection, and the swipe methods also check auto-poll. It then
 * sets isCommandRunning, calls waitForNotification, sends a hex command through sendCommand_helper
 * and maps the reply to an int status, where 0 means success. On EMV-capable readers a swipe
 * instead fills emvTags and runs activateTransaction on a background thread. On other readers a
 * successful start posts runnableStartMSRSwipe to the handler, which waits for the swipe later.
 * readyForCardSwipe and isCommandRunning are static and shared by all instances, so the swipe
 * failure paths set readyForCardSwipe back to true.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IDT_Device{

	/**
	 * Static, so every instance shares one USB link; in this code it is used only to set the
	 * Augusta swipe timeout.
	 */
	private static IDTechUsbHid _usb = null;

	/**
	 * Set to 4 at the start of each swipe; it is not read anywhere in this code.
	 */
	private byte transactionInterface = 4;

	private boolean activateTransaction = false;

	public static boolean emvCancelTransaction = false;

	/**
	 * Replaced with a new map on each EMV-style swipe, before the background activation thread
	 * starts, so that thread never sees tags left from an earlier call.
	 */
	private Map<String, String> emvTags;

	/**
	 * Checked at the start of every public method here; if it is false, each returns 29696 before
	 * touching any state.
	 */
	private boolean readyForNextCommand = true;

	public static boolean isAutoPollOn = false;

	public static boolean isCommandRunning = false;

	/**
	 * The no-argument swipe resets this to 30, and the timed swipe stores the caller's value.
	 */
	private int timeout = 30;

	/**
	 * Cleared when a swipe is accepted, which blocks the other swipe and setting calls (they
	 * return 29696) until it is set back to true.
	 */
	public static boolean readyForCardSwipe = true;

	private boolean isDeviceTransaction = false;

	public static boolean _isFastEMV = false;

	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG; // default
																								   // device

	public static boolean _isThales = false;

	@SuppressLint("SimpleDateFormat")
	public int msr_startMSRSwipe() {

		// These guards run before any state changes, so a rejected call leaves every flag as it
		// was.
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (!device_isConnected())
			return 1;

		if (isAutoPollOn)
			return 27137;

		_isFastEMV = false;
		timeout = 30;
		transactionInterface = 4;
		cardSwipeErrorCode = 0;
		// The flags are claimed before waitForNotification and before any command is sent, so any
		// concurrent caller is refused from this point on.
		isCommandRunning = true;
		readyForCardSwipe = false;
		isDeviceTransaction = false;
		emvCancelTransaction = false;
		waitForNotification();

		int retval = 0;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			// UniMag readers take no start command; the swipe wait is handed to the handler and 0
			// is returned before any card is read.
			handler.post(runnableStartMSRSwipe);
			return 0;
		} else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			String date, time;
			// Locale.US keeps the digits ASCII whatever the device locale is, which the tag values
			// need.
			SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyMMdd", Locale.US);
			date = dateFormat4.format(Calendar.getInstance().getTime());

			SimpleDateFormat dateFormat5 = new SimpleDateFormat("HHmmss", Locale.US);
			time = dateFormat5.format(Calendar.getInstance().getTime());

			activateTransaction = true;
			emvTags = new HashMap<String, String>();
			emvTags.put("9F02", "000000000100"); // Amount Authorized
			// NEO2 readers get the DFEF37 tag instead of the date and time tags; the other tags
			// are the same for every EMV-style reader.
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				emvTags.put("DFEF37", "01");
			else
			{
				emvTags.put("9A", date); // Transaction Date
				emvTags.put("9F21", time); // Transaction Time
			}
			emvTags.put("9C", "00"); // Transaction Type

			// Activate the transaction in the background
			new Thread(new Runnable() {

				@Override
				public void run() {
					activateTransaction();
				}
			}).start();

			// Give the activation time to report an error
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			else {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
				}
			}

			// Read once, after the sleep. A non-zero value gives the swipe back and is returned. A
			// zero is returned as success, and readyForCardSwipe stays false while the transaction
			// goes on in the background.
			int errorCode = cardSwipeErrorCode;
			if (errorCode != 0)
				readyForCardSwipe = true;
			return errorCode; // Error Code/Success
		}

		// The remaining readers send one start command and then share the reply handling below.
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet startRet;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			String hexStr = "00";
			startRet = sendCommand_helper(hexStr, 0, respData);
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			String hexStr = "02531A01310378";
			startRet = sendCommand_helper(hexStr, 0, respData);
		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			// Augusta needs two commands. The second is sent only if the first is acknowledged,
			// and its startRet and respData then go through the shared reply check below.
			String hexStr = "7353011A0132";

			startRet = sendCommand_helper(hexStr, 0, respData);

			if (startRet != TaskManager.TaskStartRet.SUCCESS) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnResult(startRet);
			}

			// A null reply maps to 59136, and a single zero byte maps to 3. In both cases the
			// swipe is given back before returning.
			if (respData.resData == null) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 59136;
			} else if (respData.resData.length == 1
					&& respData.resData[0] == 0) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 3;
			} else {
				// checkACK returns 1 to go on to the second command and 0 for an error code taken
				// from the reply; any other value is reported as 9.
				switch (Common.Response.checkACK(respData.resData)) {
					case 1:

						String hexStr2 = "7346500130";

						startRet = sendCommand_helper(hexStr2, 0, respData);

						break;
					case 0:
						isCommandRunning = false;
						readyForCardSwipe = true;
						return Common.Response.ErrorCode(respData.resData);
					default:
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 9;
				}
			}

		}
		else {
			String hexStr = "73465130";
			startRet = sendCommand_helper(hexStr, 0, respData);
		}

		if (startRet == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 59136;
			} else if (respData.resData.length == 1
					&& respData.resData[0] == 0) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 3;
			} else {
				int responseCheck;
				// UniJack and BTMag replies are checked with checkUMACK, and every other reader's
				// with checkACK; both use the same 1, 0 or other mapping.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
					responseCheck = Common.Response
							.checkUMACK(respData.resData);
				else
					responseCheck = Common.Response.checkACK(respData.resData);

				switch (responseCheck) {
				case 1:
					// Only an acknowledged start leaves readyForCardSwipe false and posts the
					// swipe wait; retval then stays 0.
					handler.post(runnableStartMSRSwipe);
					break;
				case 0:

					isCommandRunning = false;
					readyForCardSwipe = true;
					retval = Common.Response.ErrorCode(respData.resData);
					break;
				default:
					isCommandRunning = false;
					readyForCardSwipe = true;
					retval = 9;
					break;
				}
			}
		} else {
			isCommandRunning = false;
			readyForCardSwipe = true;
			retval = returnResult(startRet);
		}

		return retval;
	}


	@SuppressLint("SimpleDateFormat")
	public int msr_startMSRSwipe(int timeout) {

		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (!device_isConnected())
			return 1;

		if (isAutoPollOn)
			return 27137;

		_isFastEMV = false;
		transactionInterface = 4;
		this.timeout = timeout;
		cardSwipeErrorCode = 0;
		isCommandRunning = true;
		readyForCardSwipe = false;
		isDeviceTransaction = false;
		waitForNotification();

		int retval = 0;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			handler.post(runnableStartMSRSwipe);
			return 0;
		} else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {

			// Second connection check, made after the flags are claimed; on failure it gives them
			// back before returning 1.
			if (!device_isConnected()) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 1;
			}

			String date, time;
			SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyMMdd", Locale.US);
			date = dateFormat4.format(Calendar.getInstance().getTime());

			SimpleDateFormat dateFormat5 = new SimpleDateFormat("HHmmss", Locale.US);
			time = dateFormat5.format(Calendar.getInstance().getTime());

			activateTransaction = true;
			emvTags = new HashMap<String, String>();
			// Unlike the no-argument swipe, this path also sends currency and country code tags,
			// which the inline comments name.
			emvTags.put("5F2A", "0840"); // Transaction Currency Code
			emvTags.put("9F02", "000000000100"); // Amount Authorized
			emvTags.put("9F1A", "0840"); // Terminal Country Code

			emvTags.put("9C", "00"); // Transaction Type
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
				emvTags.put("DFEF37", "01");
			else
			{
				emvTags.put("9A", date); // Transaction Date
				emvTags.put("9F21", time); // Transaction Time
			}

			// Activate the transaction in the background
			new Thread(new Runnable() {

				@Override
				public void run() {
					activateTransaction();
				}
			}).start();

			// Give the activation time to report an error
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			else {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
				}
			}

			int errorCode = cardSwipeErrorCode;
			if (errorCode != 0)
				readyForCardSwipe = true;
			return errorCode; // Error/Success Code
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet startRet;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			String hexStr = "00";
			startRet = sendCommand_helper(hexStr, timeout, respData);
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			String hexStr = "02531A01310378";
			startRet = sendCommand_helper(hexStr, timeout, respData);
		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			String hexStr = "7353011A0132";

			// The first Augusta command is sent with 0 rather than the timeout; the timeout is
			// applied below through the USB link.
			startRet = sendCommand_helper(hexStr, 0, respData);

			if (startRet != TaskManager.TaskStartRet.SUCCESS) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnResult(startRet);
			}

			if (respData.resData == null) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 59136;
			} else if (respData.resData.length == 1
					&& respData.resData[0] == 0) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 3;
			} else {
				switch (Common.Response.checkACK(respData.resData)) {
				case 1:
					String hexStr2 = "7346500130";

					startRet = sendCommand_helper(hexStr2, 0, respData);

					// Swipe timeout for the USB link: 0 means 5s, above 30s is capped at 30s
					// (Thales: up to 2 hours, plus 10s)
					int adjustedTimeout;
					// The assignments below change only the parameter; this.timeout keeps the
					// value stored earlier. Examples: 0 becomes 5 and then 5 + 5/4 = 6; 20 gives
					// 20 + 5 = 25; 100 without Thales becomes 30 and then 30 + 7 = 37; 10000 with
					// Thales becomes 7200 and then 7210.
					if (timeout == 0) {
						timeout = 5;
						adjustedTimeout = timeout + timeout / 4;
					} else if (timeout > 30) {
						if (_isThales) {
							if (timeout > 7200)
								timeout = 7200;
							adjustedTimeout = timeout + 10;
						} else {
							timeout = 30;
							adjustedTimeout = timeout + timeout / 4;
						}
					} else {
						adjustedTimeout = timeout + timeout / 4;
					}
					// Assumes _usb has been set; in this code it is only read, never assigned.
					_usb.setTimeoutOfSwipeCard(adjustedTimeout);

					break;
				case 0:
					isCommandRunning = false;
					readyForCardSwipe = true;
					return Common.Response.ErrorCode(respData.resData);
				default:
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 9;
				}
			}

		}
		else {
			String hexStr = "73465130";
			startRet = sendCommand_helper(hexStr, 0, respData);
		}

		if (startRet == TaskManager.TaskStartRet.SUCCESS) {
			if (respData.resData == null) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 59136;
			} else if (respData.resData.length == 1
					&& respData.resData[0] == 0) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 3;
			} else {
				int responseCheck;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
					responseCheck = Common.Response
							.checkUMACK(respData.resData);
				else
					responseCheck = Common.Response.checkACK(respData.resData);

				switch (responseCheck) {
				case 1:
					handler.post(runnableStartMSRSwipe);
					break;
				case 0:

					isCommandRunning = false;
					readyForCardSwipe = true;
					retval = Common.Response.ErrorCode(respData.resData);
					break;
				default:
					isCommandRunning = false;
					readyForCardSwipe = true;
					retval = 9;
					break;
				}
			}
		} else {
			isCommandRunning = false;
			readyForCardSwipe = true;
			retval = returnResult(startRet);
		}

		return retval;
	}

	/**
	 * Cleared before each swipe, then read after the activation sleep; the background thread has
	 * only that sleep to set it.
	 */
	private int cardSwipeErrorCode = 0;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds this
	 * object, so posted swipe waits run on that thread and not on the caller's.
	 */
	private Handler handler = new Handler();
	/**
	 * Wraps _msr_startSwipeCard so both swipe methods and the display swipe can queue the wait
	 * after a start command has been acknowledged.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable() {

		@Override
		public void run() {

			_msr_startSwipeCard();

		}

	};

	/**
	 * Shows up to three text lines on the reader and then starts a swipe. Null lines are treated
	 * as empty, and lines longer than 12, 16 or 16 characters are rejected with 27392.
	 */
	public int msr_startMSRSwipeWithDisplay(String line1, String line2,
			String line3) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (!device_isConnected())
			return 1;

		if (isAutoPollOn)
			return 27137;

		_isFastEMV = false;

		if (line1 == null)
			line1 = "";
		if (line2 == null)
			line2 = "";
		if (line3 == null)
			line3 = "";

		// Character 28 separates the lines and also ends the last one, so the string always holds
		// at least three separators.
		String displayStr = line1 + (char) 28 + line2 + (char) 28 + line3
				+ (char) 28;

		// Rejects only the case where all three lines are empty: "" + three separators gives
		// length 3.
		if (displayStr.length() < 4)
			return 27392;

		if (line1.length() > 12)
			return 27392;

		if (line2.length() > 16)
			return 27392;

		if (line3.length() > 16)
			return 27392;

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet startRet;
		// The flags are claimed only after every length check has passed, so an input error never
		// needs to restore them.
		isCommandRunning = true;
		readyForCardSwipe = false;
		waitForNotification();

		// The display string is 4 to 47 characters (12 + 16 + 16 plus three separators).
		// %02X always gives two hex digits, e.g. 10 gives "0A" and 47 gives "2F".
		String hexStr = "7346E130" + String.format(Locale.US, "%02X", displayStr.length())
				+ Common.asciiToHex(displayStr);
		startRet = sendCommand_helper(hexStr, 0, respData);

		// returnACK turns both a send failure and a non-acknowledged reply into a non-zero code;
		// only 0 queues the swipe wait, and any other value gives the swipe back.
		int retval = returnACK(startRet, respData);
		if (retval == 0)
			handler.post(runnableStartMSRSwipe);
		else {
			isCommandRunning = false;
			readyForCardSwipe = true;
		}

		return retval;

	}
	
	/**
	 * Writes one Augusta or UniPay setting: true sends "30" to mask the expiration date, false
	 * sends "31". Only isCommandRunning is claimed; readyForCardSwipe is left as it is.
	 */
	public int msr_setExpirationMask(boolean encryptBool) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (!device_isConnected())
			return 1;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			return 20;

		String encrypt = "31";
		if (encryptBool)
			encrypt = "30"; // Mask Expiration Date

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet startRet;
		isCommandRunning = true;
		waitForNotification();

		String hexStr = "7353015001" + encrypt;
		startRet = sendCommand_helper(hexStr, 0, respData);

		isCommandRunning = false;
		return returnACK(startRet, respData);
	}

	/**
	 * Reads the expiration-mask setting into results.settingValue. A null results returns 27392
	 * and writes nothing; every later return also stores its code in results.statusCode.
	 */
	public int msr_getExpirationMask(ResDataStruct results) {
		if (results == null)
			return 27392;
		
		if (!readyForNextCommand || !readyForCardSwipe)
		{
			results.statusCode = 29696;
			return 29696;
		}
			

		if (!device_isConnected())
		{
			results.statusCode = 1;
			return 1;
		}
			

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			results.statusCode = 20;
			return 20;
		}
			
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet startRet;

		String hexStr = "73520150";

		// The caller's results object receives the raw reply, so it is filled in even when the
		// command fails.
		startRet = sendCommand_helper(hexStr, 0, results);

		int retval = returnACK(startRet, results);

		// Runs whatever retval is. The setting byte is then read at index 4 of the converted
		// reply, so success relies on at least five bytes being there.
		convertIDG(results, 0);

		if (retval == 0) {
			byte b = results.resData[4];
			results.settingValue = b;
		}

		isCommandRunning = false;
		results.statusCode = retval;
		return retval;
	}
	
	public int msr_setClearPANID(byte clearPANLength) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (!device_isConnected())
			return 1;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			return 20;

		// %02X on a byte always gives two digits, and a negative byte gives its unsigned form: 4
		// gives "04", and (byte)-1 gives "FF".
		String length = String.format(Locale.US, "%02X", clearPANLength);

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet startRet;
		isCommandRunning = true;
		waitForNotification();

		String hexStr = "7353014901" + length;
		startRet = sendCommand_helper(hexStr, 0, respData);

		isCommandRunning = false;
		return returnACK(startRet, respData);
	}
	
	/**
	 * Reads the forced-encryption setting into results.encryptionOption and follows the same
	 * status and null rules as msr_getExpirationMask.
	 */
	public int msr_getSwipeForcedEncryptionOption(ResDataStruct results) {
		if (results == null)
			return 27392;
		
		if (!readyForNextCommand || !readyForCardSwipe)
		{
			results.statusCode = 29696;
			return 29696;
		}
			

		if (!device_isConnected())
		{
			results.statusCode = 1;
			return 1;
		}
			

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			results.statusCode = 20;
			return 20;
		}
			
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet startRet;

		String hexStr = "73520184";

		startRet = sendCommand_helper(hexStr, 0, results);

		int retval = returnACK(startRet, results);

		convertIDG(results, 0);

		if (retval == 0) {
			byte b = results.resData[4];
			results.encryptionOption = b;
		}

		isCommandRunning = false;
		results.statusCode = retval;
		return retval;
	}
	
	public int msr_setSwipeForcedEncryptionOption(boolean track1Unencrypted, boolean track2Unencrypted, boolean track3Unencrypted, boolean track3Card0Unencrypted) {
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if (!device_isConnected())
			return 1;

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
			return 20;
		
		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet startRet;

		// Each flag adds a different bit, so the additions work like a bitwise OR and the total
		// stays within 0 to 15. For example, tracks 1 and 3 unencrypted give 0x05, which is sent
		// as "05".
		byte dataByte = track1Unencrypted ? (byte)0x01 : 0x00;
		dataByte += track2Unencrypted ? (byte)0x02 : 0x00;
		dataByte += track3Unencrypted ? (byte)0x04 : 0x00;
		dataByte += track3Card0Unencrypted ? (byte)0x08 : 0x00;

		String hexStr = "7353018401" + String.format(Locale.US, "%02X", dataByte);
		startRet = sendCommand_helper(hexStr, 0, respData);

		isCommandRunning = false;
		return returnACK(startRet, respData);
	}
	
	/**
	 * Reads the swipe mask setting into results.settingValue, using the same command shape and
	 * index-4 read as the other getters.
	 */
	public int msr_getSwipeMaskOption(ResDataStruct results) {
		if (results == null)
			return 27392;

		if (!readyForNextCommand || !readyForCardSwipe)
		{
			results.statusCode = 29696;
			return 29696;
		}


		if (!device_isConnected())
		{
			results.statusCode = 1;
			return 1;
		}


		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
		{
			results.statusCode = 20;
			return 20;
		}

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet startRet;

		String hexStr = "73520186";

		startRet = sendCommand_helper(hexStr, 0, results);

		int retval = returnACK(startRet, results);

		convertIDG(results, 0);

		if (retval == 0) {
			byte b = results.resData[4];
			results.settingValue = b;
		}

		isCommandRunning = false;
		results.statusCode = retval;
		return retval;
	}

}
