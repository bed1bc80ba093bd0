/*
 * Waits for and decodes the reader's second response to an EMV transaction, then reports it as an
 * IDTEMVData through m_recListener. emv_secondResponse polls emv_getDisplayMessage and handles LCD
 * and PIN messages while it waits. It then takes the result code, payload, encryption flags, TLV
 * tags and card data from the final frame, using byte offsets that depend on connectedDevice.
 * Shared static flags steer it and are cleared by it: emvCancelTransaction, isCommandRunning, the
 * TTK and fast-EMV switches, and autoAuthentication. emv_callbackResponseMSR frames externally
 * read magnetic-stripe bytes as a reader command and sends it.
 */
package com.zallatia.device;

import com.zallatia.device.Common.EMV_TRANSACTION_STAGE;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device {
	/**
	 * Receives each IDTEMVData this class delivers through emvTransactionData; it is dereferenced
	 * without a null check, so it must be set before a response is decoded.
	 */
	private OnReceiverListener m_recListener;
	/**
	 * Read only in the polling loop, and only for the device types named in its long condition:
	 * when true, the loop reports result 0x12 and returns.
	 */
	public static boolean emvCancelTransaction = false;
	/**
	 * Replaced with a fresh IDTMSRData each time a response is decoded, so it holds the card data
	 * of the latest response only.
	 */
	private IDTMSRData cardData;
	private boolean runEMVTransaction = false;
	/**
	 * Cleared by the exits of emv_secondResponse that end a command, including cancellation,
	 * terminal LCD or PIN messages and normal delivery.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * One-shot switch: with _isTTK set, the next decoded response has its three tag maps nulled,
	 * and the flag is reset.
	 */
	public static boolean isEMV_Terminate_TTK = false;
	/**
	 * Like autoAuthentication, forces authentication on result 0x10; for other results except 4
	 * and 16 it adds a 100 ms pause and a processFastEMV call before delivery.
	 */
	public static boolean _isFastEMV = false;
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	//! Set to true to auto authenticate EMV transactions
	/*!
       This will automatically call emv_authenticateTransaction when the reader asks for authentication.
	 */
	private static boolean autoAuthentication = true;

	//! Set to true to auto complete EMV transactions
	private static boolean autoComplete = false;

	/**
	 * Selects the alternate card-data framing used for results 0x07 and 0x11 and the temporary
	 * 0x80000007 result used for other codes.
	 */
	public static boolean _isTTK = false;

	public void emv_secondResponse(int timeout, int responseMode, final ResDataStruct respData) {
		byte[] allBytes = null;
		ResDataStruct resData = null;
		IDTEMVData cData = new IDTEMVData();
		boolean isSecondResponse = false;
		long startTime = -1;
		// Zero or negative timeouts become 32; the value then flows into emv_getDisplayMessage,
		// resData.timeout and the LED calls.
		if (timeout < 1) {
			timeout = 32;
		}
		UMLog.i("emv_secondResponse", "timeout: " + timeout);
		startTime = System.currentTimeMillis();
		// A supplied respData, or mode 4, is taken to already be the second response; in mode 4
		// the polling loop below is skipped entirely.
		if ((responseMode == 4)
				|| (respData != null)) {
			resData = respData;
			isSecondResponse = true;
		} else {
			resData = new ResDataStruct();
			resData.ret = 0;
		}

		// emv_getDisplayMessage fills resData on each pass and receives the start time, and the
		// loop ends once it returns false.
		while ((responseMode != 4)
				&& emv_getDisplayMessage(timeout, startTime, resData)) {

			// Device types outside this list answer in a raw form: a leading 0x06 marks the second
			// response, and frames starting 0x49 0x72 carry display messages.
			if ((connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP8800)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_COM)
							) {
				if ((resData.resData.length > 1)
						&& (resData.resData[0] == 0x06)) {
					isSecondResponse = true;
					resData.timeout = timeout;
					break;
				} else if ((resData.resData.length > 3)
						&& (resData.resData[0] == 0x49)
						&& (resData.resData[1] == 0x72)
						&& (resData.resData[2] == 0x01)) { // LCD message
					boolean exitLoop = false;

					// Display codes 0x01, 0x02 and 0x08 at byte 5 end the whole call after the
					// message is shown; other codes keep polling. For DEVICE_MINISMART_II
					// isCommandRunning stays set.
					if ((resData.resData.length > 5)
							&& ((resData.resData[5] == 0x01)
							|| (resData.resData[5] == 0x02) || (resData.resData[5] == 0x08))) {
						exitLoop = true;
					}

					resData.timeout = timeout;
					processLCDMessage(resData);

					if (exitLoop) {
						if (connectedDevice != DEVICE_TYPE.DEVICE_MINISMART_II) {
							isCommandRunning = false;
						}
						return;
					}
				} else if ((resData.resData.length > 3)
						&& (resData.resData[0] == 0x49)
						&& (resData.resData[1] == 0x72)
						&& (resData.resData[2] == 0x03)) {
					// Language sits in bytes 7-8 and the message length is little-endian in bytes
					// 9-10, so 0x05 0x00 gives 5; the text from byte 11 is copied only if that
					// many bytes follow.
					isSecondResponse = true;
					byte[] language = new byte[2];
					if (resData.resData.length > 10) {
						System.arraycopy(resData.resData, 7, language, 0, 2);
						int msgLen = resData.resData[9] & 0xFF
								| ((resData.resData[10] & 0xFF) << 8);
						byte[] msgData = null;
						if ((msgLen > 0) && (msgLen <= resData.resData.length - 11)) {
							msgData = new byte[msgLen];
							System.arraycopy(resData.resData, 11, msgData, 0,
									msgLen);
						}
					}
				}
			} else {
				// Cancellation is checked before each received frame is inspected, so it takes
				// effect on the next poll rather than mid-decode.
				if (emvCancelTransaction) {
					cData.result = 0x12;
					m_recListener.emvTransactionData(cData);

					isCommandRunning = false;
					return;
				}

				// A lone 0x00 byte means nothing arrived yet; continue skips the reallocation
				// below, so the same structure is refilled.
				if ((resData.resData.length == 1) && (resData.resData[0] == 0x00)) {
					UMLog.i("IDT_Device", "resData.resData[0] == 0x00");
					continue;
				} else if ((resData.resData.length > 12)
						&& ((resData.resData[10] == 0x60) || (resData.resData[10] == 0x02))
						&& (resData.resData[11] != 0x63)) {
					isSecondResponse = true;
					resData.timeout = timeout;
					UMLog.i("IDT_Device", "Got the second response");
					break;
				} else if ((resData.resData.length > 12)
						&& (resData.resData[10] == 0x61)
						&& (resData.resData[11] == 0x01)) { // LCD message

					resData.timeout = timeout;
					boolean exitLoop = false;
					// Byte 14 codes 0x01, 0x02 and 0x08 end the call after display; 0x13 at byte
					// 24 stretches the timeout to 260 for the remaining polls and later LED calls.
					if ((resData.resData.length > 14)) {
						if ((resData.resData[14] == 0x01)
								|| (resData.resData[14] == 0x02) || (resData.resData[14] == 0x08)) {
							exitLoop = true;
						}
						if ((resData.resData.length >  24)
								&& (resData.resData[24] == 0x13) ) {
							timeout = 260;
						}
					}

					processLCDMessage(resData);

					if (exitLoop) {
						isCommandRunning = false;
						return;

					}
				} else if ((resData.resData.length > 12)
						&& (resData.resData[10] == 0x61)
						&& (resData.resData[11] == 0x02)) { // PIN
					resData.timeout = timeout;
					processPINMessage(resData);
					isCommandRunning = false;
					return;
				} else if ((resData.resData.length > 12)
						&& ((resData.resData[0] != 0x56)
						&& (resData.resData[1] != 0x69) && (resData.resData[2] != 0x56))) {
					break;
				}
			}

			// Each poll gets a fresh structure, so no bytes from an earlier frame can leak into
			// the next check.
			resData = new ResDataStruct();
		}
		UMLog.i("emv_secondResponse",
				"resData.resData length: " + (resData.resData == null ? 0 : resData.resData.length));

		// build response
		if (!isSecondResponse) {
			resData.ret = 3;
		}

		// Frames of these device types may carry one leading byte, skipped unless it is zero; the
		// sequence 00 0D 00 then also forces ret 3. For the frame 00 0D 00 .., startIndex is 0 and
		// it matches.
		if (((connectedDevice == DEVICE_TYPE.DEVICE_BTPAY)
				|| (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB))
				&& (resData.resData != null) && (resData.resData.length > 0)) {
			int startIndex = 1;
			if (resData.resData[0] == 0) {
				startIndex = 0;
			}
			if ((resData.resData.length > startIndex + 2)
					&& (resData.resData[startIndex] == 0x00)
					&& (resData.resData[startIndex + 1] == 0x0D)
					&& (resData.resData[startIndex + 2] == 0)) {
				resData.ret = 3;
			}
		}

		byte[] response = null;
		int responseLength = 0;
		int startIndex = 4;
		boolean isEMVAsyncMSR = false;

		// Only modes 1 to 4 are decoded; any other mode just sets ret 9 and delivers nothing.
		if ((responseMode == 1)
				|| (responseMode == 2)
				|| (responseMode == 3)
				|| (responseMode == 4)) {
			if ((connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)) {
				// Without a second response, the raw bytes are parsed as magnetic-stripe data and
				// reported as result 8.
				if (resData.ret == 3) {
					cData.result = 8;
					cardData = new IDTMSRData();
					Common.parseCardData3in1(resData.resData, cardData);
					cData.msr_cardData = cardData;
					m_recListener.emvTransactionData(checkBypassCompletion(cData));
					if ((connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)
							&& (responseMode == 3)) {
						runEMVTransaction = false;
					}
					if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
						emv_controlLED_Transaction(
								EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION,
								timeout);
					}
					isCommandRunning = false;
					return;
				}

				// The length byte 2 means byte 1 holds the reversal flag in bit 1 and the advise
				// flag in bit 0.
				responseLength = resData.resData[0] & 0xFF;
				if (responseLength == 2) {
					if (resData.resData[1] == 0x02) {
						cData.result = 0;
					}
					cData.emv_hasReversal = (resData.resData[1] & 0x02) != 0;
					cData.emv_hasAdvise = (resData.resData[1] & 0x01) != 0;
				}

				// The result uses byte 1 without its two flag bits as high byte and byte 2 as low:
				// bytes 0x03 0x10 give 0x00 * 256 + 0x10 = 0x10.
				cData.result = (resData.resData[1] & 0xFC) * 256
						+ resData.resData[2];
				if (cData.result == 0x07) {
					isEMVAsyncMSR = true;
					startIndex = 4;
				} else if (cData.result == 0x11) {
					startIndex = 4;
					byte[] tmp = new byte[resData.resData.length - 2]; // drop the first 2 bytes
					System.arraycopy(resData.resData, 2, tmp, 0, tmp.length);
					resData.resData = tmp;
				} else {
					startIndex = 4;
				}
			} else if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
					) {
				if (resData.ret == 3) {
					cData.result = 8;
					cardData = new IDTMSRData();
					if (resData.resData != null) {
						Common.parseCardData3in1(resData.resData, cardData);
					}
					cData.msr_cardData = cardData;
					m_recListener.emvTransactionData(checkBypassCompletion(cData));
					isCommandRunning = false;
					return;
				} else {
					// The status follows tag DF EE 25 as a length byte and value. For DF EE 25 02
					// 03 10, both flags are true, the result is 0x10, and startIndex moves to the
					// byte after the value.
					startIndex = Common.indexOf(resData.resData, new byte[] {
							(byte) 0xDF, (byte) 0xEE, 0x25 });
					startIndex += 3;
					if ((startIndex >= 0) && (resData.resData.length > startIndex + 2)) {
						responseLength = resData.resData[startIndex] & 0xFF;

						if (responseLength == 2) {
							if (resData.resData[startIndex + 1] == 0x02) {
								cData.result = 0;
							}
							cData.emv_hasReversal = (resData.resData[startIndex + 1] & 0x02) != 0;
							cData.emv_hasAdvise = (resData.resData[startIndex + 1] & 0x01) != 0;
						}

						cData.result = (resData.resData[startIndex + 1] & 0xFC)
								* 256 + resData.resData[startIndex + 2];
						if ((responseLength == 2) && (cData.result == 0x07)) {
							isEMVAsyncMSR = true;
						}
						startIndex += 1 + responseLength;
					}
				}
			} else {
				if (resData.ret == 3) {
					cData.result = 8;
					m_recListener.emvTransactionData(checkBypassCompletion(cData));
					isCommandRunning = false;
					return;
				}

				// Other devices put the result big-endian in bytes 1 and 2, with the payload from
				// byte 4.
				cData.result = resData.resData[1] * 256
						+ resData.resData[2];
				startIndex = 4;
			}

			if ((connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_USB)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_NEO2_BT)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP8800)
					&& (connectedDevice != DEVICE_TYPE.DEVICE_VP3300_COM)
					) {
				// The payload is everything after startIndex, skipped for results 0x07 and 0x11
				// and for frames starting 0x15, which are decoded as card data instead.
				if ((cData.result != 0x07) && (cData.result != 0x11)
						&& (resData.resData[0] != (byte) 0x15)
						&& (resData.resData.length > startIndex)) {
					response = new byte[resData.resData.length - startIndex];
					System.arraycopy(resData.resData, startIndex, response, 0,
							resData.resData.length - startIndex);
				}
			} else {
				// These frames need a zero at byte 11; bytes 12-13 give a big-endian length that
				// counts one extra byte, so 0x00 0x05 copies 4 bytes from offset 15 if they fit.
				if ((resData.resData.length > 13) && (resData.resData[11] == 0x00)) {
					if (resData.resData.length > startIndex) {
						responseLength = (resData.resData[13] & 0xFF)
								+ (resData.resData[12] & 0xFF) * 256 - 1;
						if ((responseLength >= 0)
								&& (responseLength <= resData.resData.length - 15)) {
							response = new byte[responseLength];
							System.arraycopy(resData.resData, 15, response, 0,
									response.length);
						}
					}
				}
			}

			// Result 0x10 is answered at once by emv_authenticateTransaction, and its outcome is
			// delivered here, skipping the payload, tag and card-data steps below.
			if ((autoAuthentication || _isFastEMV)
					&& (cData.result == 0x10)) {
				resData.ret = emv_authenticateTransaction(null);
				allBytes = resData.resData;
				if ((resData.ret & 0xFF) == 0x63) {
					// Status 63 means MSR data
					cardData = new IDTMSRData();
					Common.parseCardData3in1(allBytes, cardData);
					cData.msr_cardData = cardData;
				} else if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
						) {
					cData.result = 0x5025;
				}
				m_recListener.emvTransactionData(checkBypassCompletion(cData));
				return;
			}

			int encrypted = 0;
			// The flags byte is at offset 14 for these device types and 3 otherwise; 0x03 sets
			// both cardType and encryptionMode to 1.
			if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
					|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
			) {
				if (resData.resData.length > 14) {
					encrypted = resData.resData[14];
				}
			} else {
				if (resData.resData.length > 3) {
					encrypted = resData.resData[3];
				}
			}

			cData.cardType = encrypted & 0x01;
			cData.encryptionMode = (encrypted >> 1) & 0x01;

			// A null payload, or a null map from processTLV, leaves all three tag maps unset on
			// cData.
			Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(response);
			if (TLVDict != null) {
				cData.unencryptedTags = TLVDict.get("tags");
				cData.encryptedTags = TLVDict.get("encrypted");
				cData.maskedTags = TLVDict.get("masked");
			}

			cardData = new IDTMSRData();
			cardData.result = cData.result;

			// Results other than 0x07 and 0x11 parse the whole frame as card data; the TTK branch
			// parses under the marker 0x80000007 and then resets the result to 0.
			if ((cData.result != 0x07) && (cData.result != 0x11)) {
				if (_isTTK) {
					if (isEMV_Terminate_TTK) {
						cData.encryptedTags = null;
						cData.maskedTags = null;
						cData.unencryptedTags = null;
						isEMV_Terminate_TTK = false;
					} else {
						if (cardData.result == 0x11) {
							Common.parseCardData3in1(resData.resData, cardData);
						} else {
							cardData.result = 0x80000007;
							Common.parseCardData3in1(resData.resData, cardData);
							cardData.result = 0;
						}
					}
				} else {
					Common.parseCardData3in1(resData.resData, cardData);
				}
			} else if (resData.resData.length > 3) {
				if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II
						|| connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
					if ( _isTTK )   {
						// Wraps the frame behind 0x02 and its little-endian length, so a 300-byte
						// frame gets the header 02 2C 01.
						allBytes = new byte[resData.resData.length + 3];
						int len = resData.resData.length;
						allBytes[0] = 0x02;
						allBytes[1] = (byte) (len & 0xFF);
						allBytes[2] = (byte) ((len >> 8) & 0xFF);
						System.arraycopy(resData.resData, 0, allBytes, 3,
								allBytes.length - 3);
						cardData.result = 0x07;
						Common.parseCardData3in1(allBytes, cardData);
					} else {
						// Rebuilds the frame as 0x02, the length without the first three bytes,
						// the body, then LRC, checksum and 0x03 computed over the hex after those
						// bytes; a failed hex conversion writes 0x00.
						allBytes = new byte[resData.resData.length + 3];
						int len = resData.resData.length - 3;
						allBytes[0] = 0x02;
						allBytes[1] = (byte) (len & 0xFF);
						allBytes[2] = (byte) ((len >> 8) & 0xFF);
						System.arraycopy(resData.resData, 3, allBytes, 3,
								allBytes.length - 6);
						String responseHex = Common.base16Encode(resData.resData);
						String strSum = Common.getSUM(responseHex.substring(6));
						String strLRC = Common.getLRC(responseHex.substring(6));

						byte[] bytesSum = null;
						byte[] bytesLRC = null;
						bytesLRC = Common.getBytesFromHexString(strLRC);
						allBytes[allBytes.length - 3] = bytesLRC == null ? 0x00
								: bytesLRC[0];
						bytesSum = Common.getBytesFromHexString(strSum);
						allBytes[allBytes.length - 2] = bytesSum == null ? 0x00
								: bytesSum[0];
						allBytes[allBytes.length - 1] = 0x03;
						Common.Response.parseCardDataAugusta(allBytes, cardData);

						// Raw track data is the rebuilt frame minus its three-byte header and
						// three-byte trailer.
						cardData.rawTrackData = new byte[allBytes.length - 6];
						System.arraycopy(allBytes, 3, cardData.rawTrackData, 0, allBytes.length - 6);
						cardData.result = 0;
					}
				} else if ((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP8800)
						|| (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM)
						) {
					// Both branches parse an unchanged copy under result 0x07 and then reset the
					// card result to 0.
					if (_isTTK) {
						allBytes = new byte[resData.resData.length];
						System.arraycopy(resData.resData, 0, allBytes, 0, allBytes.length);
						cardData.result = 0x07;
						Common.parseCardData3in1(allBytes, cardData);
						cardData.result = 0;
					} else {
						allBytes = new byte[resData.resData.length];
						System.arraycopy(resData.resData, 0, allBytes, 0, allBytes.length);
						cardData.result = 0x07;
						Common.parseCardData3in1(allBytes, cardData);
						cardData.result = 0;
					}
				} else {
					// The remaining device types get the same 0x02 plus little-endian length
					// header as the TTK path.
					allBytes = new byte[resData.resData.length + 3];
					int len = resData.resData.length;
					allBytes[0] = 0x02;
					allBytes[1] = (byte) (len & 0xFF);
					allBytes[2] = (byte) ((len >> 8) & 0xFF);
					System.arraycopy(resData.resData, 0, allBytes, 3,
							allBytes.length - 3);
					cardData.result = 0x07;
					Common.parseCardData3in1(allBytes, cardData);
				}
			}

			cData.msr_cardData = cardData;

			// Results 4 and 16 skip the fast-EMV step, so it only runs on the other outcomes,
			// after a 100 ms pause whose interruption is ignored.
			if ((_isFastEMV)
					&& ((cData.result != 4) && (cData.result != 16))) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
				processFastEMV(cData);
			}
			m_recListener.emvTransactionData(checkBypassCompletion(cData));
			isCommandRunning = false;
			// DEVICE_AUGUSTA moves its LEDs to the after stage for final results and to the middle
			// stage for 4 or 16. runEMVTransaction is cleared in mode 3 finals, or for result 4 in
			// mode 2 when neither autoComplete nor fast EMV is on.
			if (connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
				if ((cData.result != 4) && (cData.result != 16)) {
					if (responseMode == 3) {
						runEMVTransaction = false;
					}
					emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
				} else {
					if (!autoComplete && !_isFastEMV && (cData.result == 4)
							&& (responseMode == 2) && isSecondResponse) {
						runEMVTransaction = false;
					}
					emv_controlLED_Transaction(EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION, timeout);
				}
			}
		} else {
			resData.ret = 9;
		}
	}

	//! Send MSR data in a callback
	/*!
	  Sends data from an external MSR interface to the reader.
	  \param MSR the MSR data to send.
	  \return Status value as an integer.  Returns 1 if the device is not connected, otherwise the result of returnACK.
	  */
	public int emv_callbackResponseMSR(byte[] MSR)	{
		// MSR must be non-null. Its length goes out as two little-endian bytes, so 37 bytes give
		// 25 00, before the command prefix 72490306 and the data. It is sent with timeout 0, and
		// returnACK turns the send result into the status.
		TaskManager.TaskStartRet r = null;
		ResDataStruct resData = null;
		String data;
		resData = new ResDataStruct();


		// The disconnected check comes first, so nothing is built or sent when it returns 1.
		if (!device_isConnected()) {
			return 1;
		}

		byte[] MSRLen = new byte[2];
		MSRLen[0] = (byte)(MSR.length & 0xFF);
		MSRLen[1] = (byte)((MSR.length >> 8) & 0xFF);

		StringBuilder sb = new StringBuilder();
		sb.append(Common.bytesToHex(MSRLen));
		sb.append(Common.bytesToHex(MSR));
		data = sb.toString();

		sb = new StringBuilder();
		sb.append("72490306");
		sb.append(data);
		data = sb.toString();

		r = sendCommand_helper(data, 0, resData);

		return returnACK(r, resData);
	}
}
