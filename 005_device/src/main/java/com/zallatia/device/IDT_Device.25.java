/*
 * Starts an EMV card transaction on the connected reader and reports how the start went as an int
 * code. emv_startTransaction checks the ready flags, the selected device and the argument ranges.
 * It then builds a tag map holding the amount, other amount, transaction type and, for some
 * readers, date and time. The timeout and tags go out in one of several device-specific command
 * formats chosen from connectedDevice. The reply is either passed to the listener, turned into a
 * return code, or left to a background thread that calls emv_secondResponse. Static fields hold
 * the shared reader state, the stored auto-poll parameters and the TTK bypass flag, and received
 * LCD bytes are passed on to processLCDMessage.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Most fields are static, so the ready flags, command-running flag, device type and stored
 * transaction parameters are shared by every instance of this class.
 */
public class IDT_Device { 
	
	/**
	 * The VP8800 path replaces this with a new IDTMSRData that carries only the transaction
	 * result.
	 */
	private IDTMSRData cardData;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;
	/**
	 * Cleared on every start that passes the argument checks, before any data is sent.
	 */
	public static boolean emvCancelTransaction = false;
	/**
	 * Upper bound on send attempts in the VP8800 and default command loops; with the default of 1,
	 * each call sends exactly once.
	 */
	public static int maxLoopNum = 1;
	private OnReceiverListener m_recListener;

	/**
	 * Picks the leading fallback field of the command data, "01" when true and "00" when false;
	 * the GTI and VP8800 paths do not send it.
	 */
	static boolean _allowFallback = true;
	static boolean _forceOnline = false;
	static int _timeout = 0;
	/**
	 * The method proceeds only while this and readyForCardSwipe are both true; otherwise it
	 * returns 29696 without touching any state.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set to true just before the command goes out. Each early return after that point clears it
	 * again.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Refreshed at the start of each transaction when _isTTK is true; it is otherwise left
	 * unchanged.
	 */
	public static byte[] firmware_version_ttk = null;
	
	
	public static boolean _isTTK = false;
	
	/**
	 * Selects which command format and response handling emv_startTransaction uses; UNIPAY and
	 * UNIPAY_USB are rejected with code 20.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Checks run in a fixed order: ready flags (29696), ICC device selected and not UniPay (20),
	 * then type 0..0xFF, timeout 0..0xFFFF, and both amounts in 0..9999999999.99 (each 27392). A
	 * disconnected device gives 1 and tag data over 2032 bytes gives 27392. Replies can also yield
	 * 3 or 21, and other codes come from the reply bytes or from returnACK.
	 */
	@SuppressLint("SimpleDateFormat")
	public int emv_startTransaction(double amount, double amtOther, int type, int timeout,
							  byte[] tags, boolean forceOnline, boolean isFastEMV)
	{
		if (readyForNextCommand && readyForCardSwipe) {

			if (isICCDeviceSelected()) {
				boolean isUnipay1 = (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY);
				boolean isUnipayUSB = (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);
				if (!isUnipay1 && !isUnipayUSB) {
					if (type >= 0x00 && type <= 0xFF) {
						if (timeout >= 0 && timeout <= 0xFFFF) {
							if (!(amount > 9999999999.99) && !(amount < 0)) {
								if (!(amtOther > 9999999999.99) && !(amtOther < 0)) {

									emvCancelTransaction = false;

									ResDataStruct respData = new ResDataStruct();

									// These are stored before the connection check, so a call that
									// then returns 1 still leaves the new values in place.
									_forceOnline = forceOnline;
									_timeout = timeout;
									_isFastEMV = isFastEMV;

									if (!device_isConnected()) {
										return 1;
									}

									if (_isTTK)
										firmware_version_ttk = getFirmwareVersionForTTK();

									isEMV_Terminate_TTK = false;

									// isCommandRunning is set only after waitForOtherCommands
									// returns, and waitForNotification follows that.
									waitForOtherCommands();
									isCommandRunning = true;
									waitForNotification();

									// The timeout goes out as two big-endian bytes; for example,
									// 300 = 0x012C gives {0x01, 0x2C}.
									byte bTimeoutMSB = (byte) ((timeout >> 8) & 0xFF);
									byte bTimeoutLSB = (byte) (timeout & 0xFF);
									byte[] baTimeout = new byte[]{bTimeoutMSB, bTimeoutLSB};

									// Null tags become an empty array. A too-long array clears
									// isCommandRunning before returning, because the flag was
									// already set above.
									if (tags == null) {
										tags = new byte[0];
									} else if (tags.length > 2032) {
										isCommandRunning = false;
										return 27392;
									}

									// Only the "tags" map of the parsed result is used here. A
									// caller-supplied 9F02 or 9C is kept when it has the right
									// length (6 bytes or 1 byte); otherwise it is rebuilt from the
									// method arguments.
									Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
									Map<String, byte[]> unencryptedTags = null;
									if (TLVDict != null)
										unencryptedTags = TLVDict.get("tags");
									byte[] baAmount = null;
									byte[] baTransactionType = null;
									if (unencryptedTags != null) {
										baAmount = unencryptedTags.get("9F02");
										baTransactionType = unencryptedTags.get("9C");
										if (baAmount != null) {
											if (baAmount.length != 6) {
												baAmount = null;
											}
										}
										if (baTransactionType != null) {
											if (baTransactionType.length != 1) {
												baTransactionType = null;
											}
										}
									}

									if (baAmount == null) {
										baAmount = new byte[6];
										// %.2f gives two fraction digits, so the two-digit branch
										// below is the one normally taken. For example, 12.5
										// becomes "12.50", then 12 * 100 + 50 = 1250 cents.
										String strAmount = String.format(Locale.US, "%.2f", amount);
										String[] numbers = strAmount.split("\\.");
										long lAmount = Long.valueOf(numbers[0]);
										lAmount *= 100;
										if (numbers != null && numbers.length > 1) {
											if (numbers[1] != null) {
												if (numbers[1].length() == 1) {
													lAmount += Long.valueOf(numbers[1]) * 10;
												} else if (numbers[1].length() == 2) {
													lAmount += Long.valueOf(numbers[1]);
												} else {
													lAmount += Long.valueOf(numbers[1].substring(0, 2));
												}
											}
										}
										// amount in cents as 6 bytes of packed BCD
										for (int i = 5; i >= 0; i--) {
											// Each pass packs the two lowest decimal digits into
											// one byte, filling from the last byte backwards. 1250
											// yields 0x50, then 0x12, then zeros, giving 00 00 00
											// 00 12 50. Twelve digits fit the 9999999999.99 limit.
											int temp = (int) (lAmount % 100);
											byte bcd = (byte) (temp % 10 | (temp / 10) << 4);
											baAmount[i] = bcd;
											lAmount /= 100;
										}
										unencryptedTags.put("9F02", baAmount);
									}

									if (baTransactionType == null) {
										baTransactionType = new byte[1];
										// The type was range-checked to 0..0xFF above, so the cast
										// keeps its full value.
										baTransactionType[0] = (byte) (type);
										unencryptedTags.put("9C", baTransactionType);
									}

									byte[] data = null;
									String fallback = "";
									String strTagString = "";
									int cmdCode = 0x00;
									int resultCode = 9;
									byte[] resBytes;
									TaskManager.TaskStartRet sendRet;

									// Exactly one of the three branches below runs: GTI,
									// Augusta/MiniSmart II, VP8800, or the default for every other
									// device.
									boolean isGTI = (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
									boolean isAugusta = (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
									boolean isVP8800 = (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT);

									if (!isGTI) {

										if (!isAugusta) {

											if (isVP8800) {

												// The other amount is taken from tag 9F03 in the
												// same way as the main amount and encoded the same
												// way from amtOther.
												byte[] baOtherAmount = null;
												if (unencryptedTags != null) {
													baOtherAmount = unencryptedTags.get("9F03");
													if (baOtherAmount != null) {
														if (baOtherAmount.length != 6) {
															baOtherAmount = null;
														}
													}
												}

												if (baOtherAmount == null) {
													baOtherAmount = new byte[6];
													String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
													String[] numbers = strOtherAmount.split("\\.");
													long lOtherAmount = Long.valueOf(numbers[0]);
													lOtherAmount *= 100;
													if (numbers != null && numbers.length > 1) {
														if (numbers[1] != null) {
															if (numbers[1].length() == 1) {
																lOtherAmount += Long.valueOf(numbers[1]) * 10;
															} else if (numbers[1].length() == 2) {
																lOtherAmount += Long.valueOf(numbers[1]);
															} else {
																lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
															}
														}
													}

													for (int i = 5; i >= 0; i--) {
														int temp = (int) (lOtherAmount % 100);
														byte bcd = (byte) (temp % 10 | (temp / 10) << 4);
														baOtherAmount[i] = bcd;
														lOtherAmount /= 100;
													}
													unencryptedTags.put("9F03", baOtherAmount);
												}

												SimpleDateFormat mdyFormat = new SimpleDateFormat("yyMMdd", Locale.US);
												mdyFormat.format(Calendar.getInstance().getTime());
												SimpleDateFormat hmsFormat = new SimpleDateFormat("HHmmss", Locale.US);
												hmsFormat.format(Calendar.getInstance().getTime());

												strTagString = Common.getTagString(unencryptedTags);
												// VP8800 data layout: the two timeout bytes, the
												// fixed bytes 06000000, then the encoded tag string.
												data = Common.hexStringToByteArray(Common.bytesToHex(baTimeout) + "06000000" + strTagString);
												int loopNum = 0;
												// The loop repeats until maxLoopNum attempts are
												// used or the reply's command byte is 0x02. A failed
												// send leaves cmdCode and resultCode as they were.
												do {
													sendRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x02, (byte) 0x05, data)), timeout, respData);
													loopNum++;
													if (sendRet == TaskManager.TaskStartRet.SUCCESS) {
														if (respData.resData != null) {
															// A reply of one 0x00 byte ends the call with code
															// 3.
															if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
																isCommandRunning = false;
																return 3;
															} else {
																resultCode = 9;
																int len = respData.resData.length;
																// Replies longer than 11 bytes carry the command
																// byte at index 10 and the result at index 11.
																// Shorter replies keep resultCode at 9, which goes
																// to the else branch below.
																if (len > 11) {
																	resultCode = (respData.resData[11]);
																	cmdCode = (respData.resData[10]);
																}
															}
														} else {
															isCommandRunning = false;
															return 21;
														}
													}
												} while (loopNum < maxLoopNum && cmdCode != 0x02);

												// Result 0 maps to emvData.result 2 and 0x30 maps to
												// 4. 0x59 turns off auto-authentication and maps to
												// 16. Byte 11 of the reply is rewritten (0, 0x63 or
												// 0) before respData is handed to returnACK.
												if (resultCode == 0 || resultCode == 0x30 || resultCode == 0x59) {

													IDTEMVData emvData = new IDTEMVData();
													if (resultCode == 0) {
														emvData.result = 2;
														respData.resData[11] = 0;
													} else if (resultCode == 0x30) {
														emvData.result = 4;
														respData.resData[11] = 0x63;
													} else {
														emv_setAutoAuthenticateTransaction(false);
														emvData.result = 16;
														respData.resData[11] = 0;
													}

													if (respData.resData.length > 18) {
														// The TLV length is bytes 12 and 13 read big-endian,
														// minus one, then clamped to what actually follows
														// index 15. For example, 0x00 0x10 gives 15 bytes,
														// unless the reply is shorter.
														int len = (respData.resData[13] & 0xff) + (respData.resData[12] & 0xff) * 256 - 1;
														if (len < 0 || len > respData.resData.length - 15) {
															len = Math.max(0, respData.resData.length - 15);
														}
														byte attribute = respData.resData[14];
														byte[] tlvData = new byte[len];
														System.arraycopy(respData.resData, 15, tlvData, 0, tlvData.length);

														int bitValue = 0;
														// Bit 0 of the attribute byte becomes cardType and
														// bit 1 becomes encryptionMode.
														bitValue = attribute & 0x01;

														emvData.cardType = bitValue;
														bitValue = (attribute >> 1) & 0x01;

														emvData.encryptionMode = bitValue;
														Map<String, Map<String, byte[]>> TLVDict2 = Common.processTLV(tlvData);
														if (TLVDict2 != null) {
															emvData.unencryptedTags = TLVDict2.get("tags");
															emvData.encryptedTags = TLVDict2.get("encrypted");
															emvData.maskedTags = TLVDict2.get("masked");
														}

														cardData = new IDTMSRData();
														cardData.result = emvData.result;
													}

													isCommandRunning = false;
													// The listener is called before returnACK, with tag
													// data removed first when a TTK bypass is pending.
													m_recListener.emvTransactionData(checkBypassCompletion(emvData));
													return returnACK(sendRet, respData);
												} else {
													isCommandRunning = false;
													return returnACK(sendRet, respData);
												}

											} else {

												// Default path for readers other than GTI, Augusta
												// and VP8800.
												if (_allowFallback) {
													fallback = "01";
												} else {
													fallback = "00"; // default
												}

												byte[] baOtherAmount = null;
												if (unencryptedTags != null) {
													baOtherAmount = unencryptedTags.get("9F03");
													if (baOtherAmount != null) {
														if (baOtherAmount.length != 6) {
															baOtherAmount = null;
														}
													}
												}

												if (baOtherAmount == null) {
													baOtherAmount = new byte[6];
													String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
													String[] numbers = strOtherAmount.split("\\.");
													long lOtherAmount = Long.valueOf(numbers[0]);
													lOtherAmount *= 100;
													if (numbers != null && numbers.length > 1) {
														if (numbers[1] != null) {
															if (numbers[1].length() == 1) {
																lOtherAmount += Long.valueOf(numbers[1]) * 10;
															} else if (numbers[1].length() == 2) {
																lOtherAmount += Long.valueOf(numbers[1]);
															} else {
																lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
															}
														}
													}

													for (int i = 5; i >= 0; i--) {
														int temp = (int) (lOtherAmount % 100);
														byte bcd = (byte) (temp % 10 | (temp / 10) << 4);
														baOtherAmount[i] = bcd;
														lOtherAmount /= 100;
													}
													unencryptedTags.put("9F03", baOtherAmount);
												}

												SimpleDateFormat mdyFormat = new SimpleDateFormat("yyMMdd", Locale.US);
												String currentDateTimeString1 = mdyFormat.format(Calendar.getInstance().getTime());
												SimpleDateFormat hmsFormat = new SimpleDateFormat("HHmmss", Locale.US);
												String currentDateTimeString2 = hmsFormat.format(Calendar.getInstance().getTime());

												// Except on NEO2 USB and NEO2 BT, tags 9A and 9F21
												// are filled from the current yyMMdd date and HHmmss
												// time. This happens only when the caller did not
												// supply them with exactly 3 bytes.
												if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
													byte[] baDate = null;
													byte[] baTime = null;
													if (unencryptedTags != null) {
														baDate = unencryptedTags.get("9A");
														baTime = unencryptedTags.get("9F21");
														if (baDate != null) {
															if (baDate.length != 3) {
																baDate = null;
															}
														}
														if (baTime != null) {
															if (baTime.length != 3) {
																baTime = null;
															}
														}
													}
													if (baDate == null) {
														unencryptedTags.put("9A", Common.getBytesFromHexString(currentDateTimeString1));
													}
													if (baTime == null) {
														unencryptedTags.put("9F21", Common.getBytesFromHexString(currentDateTimeString2));
													}
												}

												strTagString = Common.getTagString(unencryptedTags);
												String strOptions;
												if (_isTTK) {
													// In TTK mode a fixed hex option string is appended
													// after the tags; otherwise nothing is appended.
													strOptions = "DFEE1A485F2857DF4ADF4C849F395F349F279F029F039F349F359F1E9F539F099F41DF4D9F269F10829F369F37959A9C9F339F15DF4FDF4F9F075F255F24DF4BDFEE23DFEE25DFEE265ADF34";
												} else {
													strOptions = "";
												}
												// Default data layout: fallback field, the timeout
												// bytes twice, the tag string, then the options.
												data = Common.hexStringToByteArray(fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + strTagString + strOptions);

												// Only VP3300_AJ and UNIPAY_I_V readers wait for
												// waitForVivo before the first send.
												if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
													waitForVivo();
												}

												int loopNum = 0;
												do {
													// The reply wait is two more than the transaction
													// timeout.
													sendRet = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x10, data)), timeout + 2, respData);
													loopNum++;
													if (sendRet == TaskManager.TaskStartRet.SUCCESS) {
														if (respData.resData != null) {
															if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
																isCommandRunning = false;
																return 3;
															} else {
																resultCode = 9;
																int len = respData.resData.length;
																if (len > 11) {
																	resultCode = (respData.resData[11]);
																	cmdCode = (respData.resData[10]);
																}
															}
														} else {
															isCommandRunning = false;
															return 21;
														}
													}
													// The loop keeps going until command 0x60 returns
													// result 0x63. Between attempts it sleeps 450 ms,
													// and an interrupt during the sleep is ignored.
													if (loopNum < maxLoopNum && (resultCode != 0x63 || cmdCode != 0x60)) {
														try {
															Thread.sleep(450);
														} catch (InterruptedException e) {
														}
													}
												} while (loopNum < maxLoopNum && (resultCode != 0x63 || cmdCode != 0x60));

												// Only result 0x63, or command 0x61 with result
												// 0x01, carries on to the second-response thread;
												// any other reply ends here through returnACK.
												if (resultCode != 0x63 && (cmdCode != 0x61 || resultCode != 0x01)) {
													isCommandRunning = false;
													return returnACK(sendRet, respData);
												}

											}

										} else {
											// Branch for Augusta and MiniSmart II readers.
											if (_allowFallback) {
												fallback = "01";
											} else {
												fallback = "00"; // default
											}

											byte[] baOtherAmount = null;
											if (unencryptedTags != null) {
												baOtherAmount = unencryptedTags.get("9F03");
												if (baOtherAmount != null) {
													if (baOtherAmount.length != 6) {
														baOtherAmount = null;
													}
												}
											}

											if (baOtherAmount == null) {
												baOtherAmount = new byte[6];
												String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
												String[] numbers = strOtherAmount.split("\\.");
												long lOtherAmount = Long.valueOf(numbers[0]);
												lOtherAmount *= 100;
												if (numbers != null && numbers.length > 1) {
													if (numbers[1] != null) {
														if (numbers[1].length() == 1) {
															lOtherAmount += Long.valueOf(numbers[1]) * 10;
														} else if (numbers[1].length() == 2) {
															lOtherAmount += Long.valueOf(numbers[1]);
														} else {
															lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
														}
													}
												}

												for (int i = 5; i >= 0; i--) {
													int temp = (int) (lOtherAmount % 100);
													byte bcd = (byte) (temp % 10 | (temp / 10) << 4);
													baOtherAmount[i] = bcd;
													lOtherAmount /= 100;
												}

												unencryptedTags.put("9F03", baOtherAmount);
											}

											strTagString = Common.getTagString(unencryptedTags);

											// An Augusta reader runs the rest in
											// emv_startTransaction_Augusta on a new thread and
											// this call returns 0 at once. The values are copied
											// into final locals so the anonymous Runnable can
											// capture them.
											if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
												final String _fallback = fallback;
												final byte[] _baTimeout = baTimeout;
												final String _tagsString = strTagString;
												final int _timeout = timeout;

												new Thread(new Runnable() {
													public void run() {
														emv_startTransaction_Augusta(_fallback, _baTimeout, _tagsString, _timeout);
													}
												}).start();

												return 0;
											}

											// MiniSmart II sends the command as a hex string:
											// prefix, fallback field, timeout twice and the tags.
											sendRet = sendCommand_helper("72460501" + fallback + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + strTagString, timeout, respData);
											// An empty or missing reply returns resultCode, which
											// is still 9 on this path.
											if (respData.resData == null || respData.resData.length == 0) {
												isCommandRunning = false;
												return resultCode;
											}

											resBytes = respData.resData;
											// Error replies are read as big-endian 16-bit codes. A
											// 9-byte reply with 0x15 at index 3 uses bytes 4-5. A
											// 3-byte reply starting 0x15 uses bytes 1-2, unless it
											// is 15 81 00. A 2-byte reply uses bytes 0-1.
											if (respData.resData.length == 9 && resBytes[3] == 0x15) {
												isCommandRunning = false;
												return (resBytes[5] & 0xFF) + ((resBytes[4] & 0xFF) * 256);
											}

											if (respData.resData.length == 3 && resBytes[0] == 0x15 && !(resBytes[1] == (byte) (0x81) && resBytes[2] == 0x00)) {
												isCommandRunning = false;
												return (resBytes[2] & 0xFF) + ((resBytes[1] & 0xFF) * 256);
											}

											if (respData.resData.length == 2) {
												isCommandRunning = false;
												return (resBytes[1] & 0xFF) + ((resBytes[0] & 0xFF) * 256);
											}

											// A failed send with a longer reply also takes its
											// code from bytes 1-2.
											if (sendRet != TaskManager.TaskStartRet.SUCCESS) {
												isCommandRunning = false;
												return (resBytes[2] & 0xFF) + ((resBytes[1] & 0xFF) * 256);
											}

											// The 3-byte reply 15 81 00, excluded above, ends the
											// call with code 3.
											if (respData.resData[0] == 0x15 && respData.resData[1] == (byte) (0x81) && respData.resData[2] == 0x00) {
												isCommandRunning = false;
												return 3;
											}

										}

									} else {

										// GTI readers send a shorter prefix with no fallback
										// field, and handle replies the same way as above.
										byte[] baOtherAmount = null;
										if (unencryptedTags != null) {
											baOtherAmount = unencryptedTags.get("9F03");
											if (baOtherAmount != null) {
												if (baOtherAmount.length != 6) {
													baOtherAmount = null;
												}
											}
										}

										if (baOtherAmount == null) {
											baOtherAmount = new byte[6];
											String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
											String[] numbers = strOtherAmount.split("\\.");
											long lOtherAmount = Long.valueOf(numbers[0]);
											lOtherAmount *= 100;
											if (numbers != null && numbers.length > 1) {
												if (numbers[1] != null) {
													if (numbers[1].length() == 1) {
														lOtherAmount += Long.valueOf(numbers[1]) * 10;
													} else if (numbers[1].length() == 2) {
														lOtherAmount += Long.valueOf(numbers[1]);
													} else {
														lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
													}
												}
											}

											for (int i = 5; i >= 0; i--) {
												int temp = (int) (lOtherAmount % 100);
												byte bcd = (byte) (temp % 10 | (temp / 10) << 4);
												baOtherAmount[i] = bcd;
												lOtherAmount /= 100;
											}
											unencryptedTags.put("9F03", baOtherAmount);
										}

										strTagString = Common.getTagString(unencryptedTags);
										sendRet = sendCommand_helper("724601" + Common.bytesToHex(baTimeout) + Common.bytesToHex(baTimeout) + strTagString, timeout, respData);
										if (respData.resData == null || respData.resData.length == 0) {
											isCommandRunning = false;
											return resultCode;
										}

										resBytes = respData.resData;
										if (respData.resData.length == 9 && resBytes[3] == 0x15) {
											isCommandRunning = false;
											return (resBytes[5] & 0xFF) + ((resBytes[4] & 0xFF) * 256);
										}

										if (respData.resData.length == 3 && resBytes[0] == 0x15) {
											isCommandRunning = false;
											return (resBytes[2] & 0xFF) + ((resBytes[1] & 0xFF) * 256);
										}

										if (respData.resData.length == 2) {
											isCommandRunning = false;
											return (resBytes[1] & 0xFF) + ((resBytes[0] & 0xFF) * 256);
										}

										if (sendRet != TaskManager.TaskStartRet.SUCCESS) {
											isCommandRunning = false;
											return (resBytes[2] & 0xFF) + ((resBytes[1] & 0xFF) * 256);
										}

										// A reply starting 00 0D ends the call with code 3.
										if (respData.resData[0] == 0x00 && respData.resData[1] == 0x0D) {
											isCommandRunning = false;
											return 3;
										}

									}

									// Paths that reach here leave isCommandRunning set. The second
									// response is awaited on a new thread with the timeout plus
									// two, so this call returns without waiting for it.
									new Thread(new Runnable() {
										public void run() {
											emv_secondResponse(timeout + 2, 1, null);
										}
									}).start();

									return returnACK(sendRet, respData);

								} else {
									// Every argument range failure returns the same code, 27392,
									// so the caller cannot tell which check failed.
									return 27392;
								}
							} else {
								return 27392;
							}
						} else {
							return 27392;
						}
					} else {
						return 27392;
					}
				} else {
					// UniPay devices and a missing ICC device selection both return 20.
					return 20;
				}
			} else {
				return 20;
			}
    	}
    	return 29696;
	}

	/**
	 * Stored transaction parameters: amount 1.00, other amount 0.00, type 0, timeout 30 and no
	 * tags until one of the two setters below runs.
	 */
	public static double emv_amount = 1.00;
	public static double emv_amtOther = 0.00;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean autoEMV = true;
	/**
	 * Stores the five transaction parameters and sets autoEMV. The tags array reference is kept,
	 * not copied, and no argument checks are done here.
	 */
	public void device_enableAutoPollEMV(boolean enabled, double amount, double amtOther, int type, int timeout, byte[] tags){
		emv_amount = amount;
		emv_amtOther = amtOther;
		emv_type = type;
		emv_timeout = timeout;
		emv_tags = tags;
		autoEMV = enabled;
	}
	/**
	 * Same as device_enableAutoPollEMV except that autoEMV is left unchanged.
	 */
	public void emv_setTransactionParameters(double amount, double amtOther, int type, int timeout, byte[] tags){
		emv_amount = amount;
		emv_amtOther = amtOther;
		emv_type = type;
		emv_timeout = timeout;
		emv_tags = tags;
	}
	
	/**
	 * Called only in the VP8800 path, just before emvTransactionData is sent to the listener.
	 */
	private IDTEMVData checkBypassCompletion(IDTEMVData emvData){
		// In TTK mode with a bypass requested, drop the tag data once and clear the request.
		if (_isTTK && _bypassCompletion) {
			emvData.encryptedTags = null;
			emvData.maskedTags = null;
			emvData.unencryptedTags = null;
			_bypassCompletion = false;
		}

		return emvData;
	}
	
	/**
	 * Set from isFastEMV on each start that passes the argument checks.
	 */
	public static boolean _isFastEMV = false;
	 /**
	  * Reset to false at each start once the device is found connected.
	  */
	 public static boolean isEMV_Terminate_TTK = false;
	 public static boolean _bypassCompletion = false;

	 /**
	  * Copies the received bytes into a new ResDataStruct so processLCDMessage works on its own
	  * array. resData must not be null, because its length is read first.
	  */
	 public void bt_onReceiveMsgLCD(byte[] resData) {
		 ResDataStruct resStruct = new ResDataStruct();
		 resStruct.resData = new byte[resData.length];
		 System.arraycopy(resData, 0, resStruct.resData, 0, resData.length);

		 processLCDMessage(resStruct);
	 }
}
