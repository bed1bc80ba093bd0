/*
 * Starts card-reader transactions and tracks reader state in instance and static flags. The
 * no-argument ctls_startTransaction chooses a path by the static connectedDevice type. It either
 * posts a swipe runnable, builds a small fixed tag map and runs activateTransaction on a new
 * thread, or sends command strings through sendCommand_helper and maps the reply to a code. The
 * parameterized overloads check the amounts, type and timeout, choose transactionInterface from
 * the one-shot fromOtherTransaction marker, fill in missing tags, rebuild emvTags and start the
 * activation thread. They then wait a fixed time and return cardSwipeErrorCode.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IDT_Device {

	/**
	 * Set to true in both activation paths just before the activation thread is started.
	 */
	private boolean activateTransaction = false;
	/**
	 * Tag names mapped to string values, replaced by a new map on every start that activates a
	 * transaction rather than edited.
	 */
	private Map<String, String> emvTags;
	/**
	 * Only read in this class, where it gates both start methods together with readyForCardSwipe.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so it is shared by every instance; while it is true both start methods return 27137
	 * before touching any state.
	 */
	public static boolean isAutoPollOn = false;
	/**
	 * Only the parameterized overload rejects a start with 27137 when this is true; the
	 * no-argument overload ignores it.
	 */
	public static boolean isPassthroughModeOn = false;
	public static boolean isCommandRunning = false;
	/**
	 * Reset to 30 by the no-argument start; the parameterized start stores the caller's already
	 * range-checked value here.
	 */
	private int timeout = 30;
	/**
	 * Cleared when a start claims the reader; each failure return in this class sets it back to
	 * true so a later start can pass the readiness check.
	 */
	public static boolean readyForCardSwipe = true;
	/**
	 * Chosen fresh by each start; the parameterized path also copies it into tag DFEF37 for the
	 * device types handled in that branch.
	 */
	private byte transactionInterface = 4;
	public static boolean _isFastEMV = false;

	/**
	 * Selects which branch each start method takes; static, so all instances share one connected
	 * type.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;// default

	/**
	 * One-shot marker read and reset to 0 at the top of the parameterized start: 2 comes from
	 * msr_startTransaction, 1 selects the device-transaction interface values, and anything else
	 * selects the default values.
	 */
	private byte fromOtherTransaction = 0;

	/**
	 * Reset to 0 before the activation thread starts and read after the fixed wait, so only a
	 * nonzero value written during that wait is returned as an error.
	 */
	private int cardSwipeErrorCode = 0;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * object, so posted runnables run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * One reusable runnable; posting it makes _msr_startSwipeCard run later on the handler's
	 * thread while the start method has already returned 0.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable() {
		public void run() {
			_msr_startSwipeCard();
		}
	};

	private boolean isVP3310 = false;
	private boolean isDeviceTransaction = false;

	/**
	 * Returns 29696 when not ready, 1 when disconnected, 27137 during auto-poll, and otherwise the
	 * code produced by the branch for connectedDevice, where 0 means the swipe or activation was
	 * started.
	 */
	public int ctls_startTransaction() {
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			}
			if (isAutoPollOn) {
				return 27137;
			}
			// This overload fixes fast EMV off, a 30-second timeout and interface 1 instead of
			// deriving them from arguments.
			_isFastEMV = false;

			timeout = 30;
			transactionInterface = 1;

			// Claims the reader before any command goes out; each later failure path below undoes
			// isCommandRunning and readyForCardSwipe together.
			cardSwipeErrorCode = 0;
			isCommandRunning = true;
			readyForCardSwipe = false;

			waitForNotification();

			// Swipe-only types need no command first: the swipe is posted and 0 returns at once.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
				handler.post(runnableStartMSRSwipe);
				return 0;
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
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
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
					) {
				// Two six-digit strings, date as yyMMdd and time as HHmmss, taken from two
				// separate reads of the clock.
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
				String sdfToDate = sdf.format(Calendar.getInstance().getTime());
				SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
				String sdfToTime = sdf2.format(Calendar.getInstance().getTime());

				activateTransaction = true;

				emvTags = new HashMap<String, String>();
				// Twelve digits, the same form the parameterized path packs for an amount of 1.00
				// (100 cents).
				emvTags.put("9F02", "000000000100");

				// These two types get DFEF37 instead of the date and time tags; all others in this
				// group get 9A and 9F21 as digit strings.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
					emvTags.put("DFEF37", "02");
				} else {
					emvTags.put("9A", sdfToDate);
					emvTags.put("9F21", sdfToTime);
				}
				emvTags.put("9C", "00");

				// Activation runs on its own thread so this call returns after a bounded wait
				// instead of blocking on the reader.
				Thread threadActivateTransaction = new Thread(
						new Runnable() {
							@Override
							public void run() {
								activateTransaction();
							}
						});
				threadActivateTransaction.start();

				// Two types get a 1500 ms wait and the rest 800 ms; an interrupt is swallowed, so
				// the error code may be read earlier than planned.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
					}
				} else {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
					}
				}

				// Only readyForCardSwipe is reopened on error here; isCommandRunning keeps the
				// value it has at this point.
				int ec = cardSwipeErrorCode;
				if (ec != 0)
					readyForCardSwipe = true;

				return ec;

			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
				// Each command branch maps the reply the same way: a null reply gives 59136, a
				// single zero byte gives 3, an acknowledgement check of 1 posts the swipe, 0 gives
				// ErrorCode of the reply, any other value gives 9, and a failed send gives
				// returnResult(r).
				ResDataStruct respData = new ResDataStruct();
				TaskManager.TaskStartRet r = sendCommand_helper("00", 0, respData);
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 59136;
					} else {
						if (respData.resData.length == 1 && respData.resData[0] == 0)
						{
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 3;
						} else {
							int ret = Common.Response.checkUMACK(respData.resData);
							if (1 == ret) {
								handler.post(runnableStartMSRSwipe);
								return 0;
							} else if (ret == 0) {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return Common.Response.ErrorCode(respData.resData);
							} else {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 9;
							}
						}
					}
				} else {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnResult(r);
				}
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				ResDataStruct respData = new ResDataStruct();
				// Same reply handling as the branch above, using checkUMACK, with a different
				// command string.
				TaskManager.TaskStartRet r = sendCommand_helper("02531A01310378", 0, respData);
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 59136;
					} else {
						if (respData.resData.length == 1 && respData.resData[0] == 0)
						{
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 3;
						} else {
							int ret = Common.Response.checkUMACK(respData.resData);
							if (1 == ret) {
								handler.post(runnableStartMSRSwipe);
								return 0;
							} else if (ret == 0) {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return Common.Response.ErrorCode(respData.resData);
							} else {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 9;
							}
						}
					}
				} else {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnResult(r);
				}
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				ResDataStruct respData = new ResDataStruct();
				// This type needs two commands; the first reply is tested with checkACK, and a
				// result of 1 falls through to the second command instead of starting the swipe.
				TaskManager.TaskStartRet r = sendCommand_helper("7353011A0132", 0, respData);
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 59136;
					} else {
						if (respData.resData.length == 1 && respData.resData[0] == 0)
						{
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 3;
						} else {
							int ret = Common.Response.checkACK(respData.resData);
							// on ACK go on with the second command below
							if (1 == ret) {

							} else if (ret == 0) {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return Common.Response.ErrorCode(respData.resData);
							} else {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 9;
							}
						}
					}

				} else {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnResult(r);
				}

				// The same respData object is passed again for the second command, and only this
				// second reply decides whether the swipe is posted.
				r = sendCommand_helper("7346500130", 0, respData);

				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 59136;
					} else {
						if (respData.resData.length == 1 && respData.resData[0] == 0)
						{
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 3;
						} else {
							int ret;
							// The check is chosen by connectedDevice at this moment: checkUMACK
							// for the two types named, checkACK otherwise.
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
								ret = Common.Response.checkUMACK(respData.resData);
							else
								ret = Common.Response.checkACK(respData.resData);

							if (1 == ret) {
								handler.post(runnableStartMSRSwipe);
								return 0;
							} else if (ret == 0) {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return Common.Response.ErrorCode(respData.resData);
							} else {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 9;
							}
						}
					}
				} else {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnResult(r);
				}
			} else {

				ResDataStruct respData = new ResDataStruct();
				// Fallback for every type not matched above: one command, with the check chosen as
				// in the second step of the previous branch.
				TaskManager.TaskStartRet r = sendCommand_helper("73465130", 0, respData);
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 59136;
					} else {
						if (respData.resData.length == 1 && respData.resData[0] == 0)
						{
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 3;
						} else {
							int ret;
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
								ret = Common.Response.checkUMACK(respData.resData);
							else
								ret = Common.Response.checkACK(respData.resData);

							if (1 == ret) {
								handler.post(runnableStartMSRSwipe);
								return 0;
							} else if (ret == 0) {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return Common.Response.ErrorCode(respData.resData);
							} else {
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 9;
							}
						}
					}
				} else {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnResult(r);
				}
			}
		} else {
			// The reader is busy or a swipe is already pending; no state is changed.
			return 29696;
		}
	}

	/**
	 * API used to start a MSR transaction. Requires MSR transaction amount, other amount, transaction type, card swipe timeout and additional EMV
	 * tags as parameters. 
	 * 
	 * @param amount: Transaction amount (must not be negative)
	 * @param amtOther: Other amount (must not be negative)
	 * @param type: Transaction type value (must be between 0 and 255)
	 * @param timeout: Timeout value in seconds (max value is 255, for VP8800 it is 12216)
	 * @param tags: Additional EMV tags (optional)
	 * @return ErrorCode value returned by the command
	 */
	public int msr_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags) {
		// Same as the six-argument overload with fast EMV off.
		return msr_startTransaction(amount, amtOther, type, timeout, tags, false);
	}

	/**
	 * API used to start a MSR transaction. Requires MSR transaction amount, other amount, transaction type, card swipe timeout and additional EMV
	 * tags as parameters. 
	 * 
	 * @param amount: Transaction amount (must not be negative)
	 * @param amtOther: Other amount (must not be negative)
	 * @param type: Transaction type value (must be between 0 and 255)
	 * @param timeout: Timeout value in seconds (max value is 255, for VP8800 it is 12216)
	 * @param tags: Additional EMV tags (optional)
	 * @param isFastEMV: Used to disable/enable fast EMV. To enable fast EMV, set isFastEMV to true
	 * @return ErrorCode value returned by the command
	 */
	public int msr_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean isFastEMV) {
		// Marks the next parameterized start as a swipe start, giving interface 4 for the two
		// types tested there and 1 otherwise; that call clears the marker.
		fromOtherTransaction = 2;
		return ctls_startTransaction(amount, amtOther,type, timeout, tags, isFastEMV);

	}

	/**
	 * API used to start a ctls transaction. Requires contactless transaction amount, other amount, transaction type, card swipe timeout and additional EMV
	 * tags as parameters. 
	 * 
	 * @param amount: Transaction amount (must not be negative)
	 * @param amtOther: Other amount (must not be negative)
	 * @param type: Transaction type value (must be between 0 and 255)
	 * @param timeout: Timeout value in seconds (max value is 255, for VP8800 it is 12216)
	 * @param tags: Additional EMV tags (optional)
	 * @return ErrorCode value returned by the command
	 */
	@SuppressLint("SimpleDateFormat")
	public int ctls_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags) {

		return ctls_startTransaction(amount, amtOther, type, timeout, tags, false);

	}

	/**
	 * API used to start a ctls transaction. Requires contactless transaction amount, other amount, transaction type, card swipe timeout and additional EMV
	 * tags as parameters. 
	 * 
	 * @param amount: Transaction amount (must not be negative)
	 * @param amtOther: Other amount (must not be negative)
	 * @param type: Transaction type value (must be between 0 and 255)
	 * @param timeout: Timeout value in seconds (max value is 255, for VP8800 it is 12216)
	 * @param tags: Additional EMV tags (optional)
	 * @param isFastEMV: Used to disable/enable fast EMV. To enable fast EMV, set isFastEMV to true
	 * @return ErrorCode value returned by the command
	 */
	@SuppressLint("SimpleDateFormat")
	public int ctls_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean isFastEMV) {

		// The marker is copied and cleared before any check, so even an early return consumes it
		// and a later call falls back to the default interface values.
		byte fot = fromOtherTransaction;
		fromOtherTransaction = 0;

		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			}
			if (isAutoPollOn || isPassthroughModeOn) {
				return 27137;
			}

			// For two device types the timeout may be 0 to 12216, for all others 0 to 255; every
			// rejected argument returns 27392 without changing state.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				if (timeout < 0 || timeout > 12216) {
					return 27392;
				}
			} else {
				if (timeout < 0 || timeout > 255) {
					return 27392;
				}
			}

			if (type < 0 || type > 255) {
				return 27392;
			}

			// The upper bound is 999999999999 cents, which is exactly the twelve decimal digits
			// that six packed BCD bytes can hold.
			if (amount > 9999999999.99 || amount < 0) {
				return 27392;
			}

			if (amtOther > 9999999999.99 || amtOther < 0) {
				return 27392;
			}

			// From here the reader is claimed, so the tag-length rejection below must restore both
			// flags before returning.
			cardSwipeErrorCode = 0;
			isCommandRunning = true;
			readyForCardSwipe = false;

			waitForNotification();

			activateTransaction = true;
			this.timeout = timeout;
			IDT_Device._isFastEMV = isFastEMV;

			// A null tag array becomes empty; more than 2032 bytes is rejected after the flags are
			// restored.
			if (tags == null)
				tags = new byte[0];
			else if (tags.length > 2032) {
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 27392;
			}

			// Marker 1 sets device-transaction mode with interface 6 or 7 chosen by isVP3310;
			// marker 2 gives 4 or 1, and any other value gives 1 or 2, by device type.
			if (fot == 1) {

				isDeviceTransaction = true;

				if (isVP3310) {
					transactionInterface = 6;
				} else {
					transactionInterface = 7;
				}
			} else if (fot == 2) {
				isDeviceTransaction = false;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
					transactionInterface = 0x04;
				} else {
					transactionInterface = 0x01;
				}
			} else {
				isDeviceTransaction = false;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
					transactionInterface = 0x01;
				} else {
					transactionInterface = 0x02;
				}
			}

			// Parsed caller tags are read from the "tags" entry of the result; a null result
			// leaves unencryptedTags null.
			Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
			Map<String, byte[]> unencryptedTags = null;
			if (TLVDict != null) {
				unencryptedTags = TLVDict.get("tags");
			}

			byte[] baAmount = null;
			byte[] baTransactionType = null;
			// A caller's 9F02 must be exactly 6 bytes and 9C exactly 1 byte, or they are rebuilt
			// from the amount and type arguments.
			if (unencryptedTags != null) {
				baAmount = unencryptedTags.get("9F02");
				baTransactionType = unencryptedTags.get("9C");
				if (baAmount != null && baAmount.length != 6)
					baAmount = null;
				if (baTransactionType != null && baTransactionType.length != 1)
					baTransactionType = null;
			}

			if (baAmount == null) {
				baAmount = new byte[6];
				// Amount as cents through its two-decimal text: 12.5 formats as "12.50", splits
				// into "12" and "50", and becomes 1200 + 50 = 1250.
				String[] numbers = ((String) String.format(Locale.US, "%.2f", new Object[] { Double.valueOf(amount) })).split("\\.");
				long lAmount = Long.valueOf(numbers[0]).longValue();
				lAmount *= 100;
				if (numbers.length > 1 && numbers[1] != null) {
					if (numbers[1].length() == 1) {
						lAmount += Long.valueOf(numbers[1]) * 10;
					} else if (numbers[1].length() == 2) {
						lAmount += Long.valueOf(numbers[1]) * 1;
					} else {
						lAmount += Long.valueOf(numbers[1].substring(0, 2)) * 1;
					}
				}

				// amount in cents as 6 bytes of packed BCD, two digits per byte
				for (int i = 5; i >= 0; --i) {
					int temp = (int) (lAmount % 100);
					byte bcd = (byte) (temp % 10 | (temp / 10) << 4);
					baAmount[i] = bcd;
					lAmount /= 100;
				}
				unencryptedTags.put("9F02", baAmount);
			}
			if (baTransactionType == null) {
				baTransactionType = new byte[1];
				// The type was limited to 0 to 255 above, so the cast keeps the low 8 bits
				// exactly; 200 is stored as 0xC8.
				baTransactionType[0] = (byte) type;
				unencryptedTags.put("9C", baTransactionType);
			}

			byte[] baOtherAmount = null;
			if (unencryptedTags != null) {
				// Other amount 9F03 follows the same rule: a caller value is kept only if it is 6
				// bytes, otherwise amtOther is packed as BCD cents like 9F02.
				baOtherAmount = unencryptedTags.get("9F03");
				if (baOtherAmount != null && baOtherAmount.length != 6)
					baOtherAmount = null;
			}

			if (baOtherAmount == null) {
				baOtherAmount = new byte[6];
				String[] numbers = ((String) String.format(Locale.US, "%.2f", new Object[] { Double.valueOf(amtOther) })).split("\\.");
				long lOtherAmount = Long.valueOf(numbers[0]).longValue();
				lOtherAmount *= 100;
				if (numbers.length > 1 && numbers[1] != null) {
					if (numbers[1].length() == 1) {
						lOtherAmount += Long.valueOf(numbers[1]) * 10;
					} else if (numbers[1].length() == 2) {
						lOtherAmount += Long.valueOf(numbers[1]) * 1;
					} else {
						lOtherAmount += Long.valueOf(numbers[1].substring(0, 2)) * 1;
					}
				}

				for (int i = 5; i >= 0; --i) {
					int temp = (int) (lOtherAmount % 100);
					byte bcd = (byte) (temp % 10 | (temp / 10) << 4);
					baOtherAmount[i] = bcd;
					lOtherAmount /= 100;
				}
				unencryptedTags.put("9F03", baOtherAmount);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
			String sdfToDate = sdf.format(Calendar.getInstance().getTime());

			SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
			String sdfToTime = sdf2.format(Calendar.getInstance().getTime());

			// For these two types the reader gets DFEF37 and DFEF3C instead of the date and time
			// tags 9A and 9F21.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				byte[] dfef37 = unencryptedTags.get("DFEF37");
				if (dfef37 != null && dfef37.length == 1) {

					// A one-byte DFEF37 with bit value 4 set and no DFEF3C gets a default 3-byte
					// DFEF3C: 1, 0, then the timeout as BCD capped at 99, so 45 gives 0x45 and 120
					// gives 0x99.
					if ((dfef37[0] & 4) == 4)
					{
						byte[] dfef3c = unencryptedTags.get("DFEF3C");
						if (dfef3c == null || dfef3c.length == 0) {
							int theTO = timeout;
							if (theTO > 99)
								theTO = 99;
							byte bcd = (byte) (theTO % 10 | (theTO / 10) << 4);
							dfef3c = new byte[3];
							dfef3c[0] = 1;
							dfef3c[2] = bcd;
							unencryptedTags.put("DFEF3C", dfef3c);
						}
					}
				} else if (isDeviceTransaction) {
					if (isVP3310) {
						unencryptedTags.put("DFEF37", new byte[] { 0x06 });
					} else {
						unencryptedTags.put("DFEF37", new byte[] { 0x07 });
					}
					byte[] dfef3c = unencryptedTags.get("DFEF3C");
					if (dfef3c == null || dfef3c.length == 0) {
						int theTO = timeout;
						if (theTO > 99)
							theTO = 99;
						byte bcd = (byte) (theTO % 10 | (theTO / 10) << 4);
						dfef3c = new byte[3];
						dfef3c[0] = 1;
						dfef3c[2] = bcd;
						unencryptedTags.put("DFEF3C", dfef3c);
					}
				} else {
					// Otherwise, including when the caller's DFEF37 is not exactly one byte,
					// DFEF37 is replaced by the interface chosen above.
					unencryptedTags.put("DFEF37", new byte[] { transactionInterface });
				}

				byte[] _dfef37 = unencryptedTags.get("DFEF37");
				byte[] _dfef3c = unencryptedTags.get("DFEF3C");
				// When bit value 1 of DFEF37 is clear, a leading 1 in DFEF3C is changed to 0 in
				// place: interface 2 turns it off, while 7 keeps it.
				if ((_dfef37[0] & 1) != 1 && _dfef3c != null && _dfef3c.length > 0 && _dfef3c[0] == 1) {
					_dfef3c[0] = 0;
					unencryptedTags.put("DFEF3C", _dfef3c);
				}

			} else {
				byte[] baDate = null;
				byte[] baTime = null;
				if (unencryptedTags != null) {
					// Caller date and time are kept only if each is exactly 3 bytes long.
					baDate = unencryptedTags.get("9A");
					baTime = unencryptedTags.get("9F21");
					if (baDate != null && baDate.length != 3)
						baDate = null;
					if (baTime != null && baTime.length != 3)
						baTime = null;
				}
				if (baDate == null) {
					baDate = new byte[3];
					for (int i = 0; i < 3; i++)
						baDate[i] = (byte) Integer.parseInt(sdfToDate.substring(2 * i, 2 * i + 2), 16);
					unencryptedTags.put("9A", baDate);
				}
				if (baTime == null) {
					baTime = new byte[3];
					for (int i = 0; i < 3; i++)
						baTime[i] = (byte) Integer.parseInt(sdfToTime.substring(2 * i, 2 * i + 2), 16);
					unencryptedTags.put("9F21", baTime);
				}
			}

			// The byte-valued tags are copied into a fresh string map, which replaces the previous
			// emvTags before activation starts.
			emvTags = new HashMap<String, String>();
			Common.convertMapByteToMapString(unencryptedTags, emvTags);

			Thread threadActivateTransaction = new Thread(new Runnable() {
				@Override
				public void run() {
					activateTransaction();

				}
			});
			threadActivateTransaction.start();

			// A fixed 1500 ms wait for every device type, after which any error recorded so far is
			// returned; 0 means activation may still be running.
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {

			}

			int ec = cardSwipeErrorCode;
			if (ec != 0)
				readyForCardSwipe = true;

			return ec;

		} else {
			// The reader is busy or a swipe is pending, but the marker read above has already been
			// cleared.
			return 29696;
		}

	}

}
