/*
 * Runs EMV card transactions on several reader models by sending hex command strings through
 * sendCommand_helper and turning the replies into results for the listener.
 * emv_completeTransaction sends the host's decision and, on MiniSmart II, Augusta and readers that
 * reply 0x63, starts a thread that runs emv_secondResponse. That method polls for display messages
 * until the final reply arrives, then fills an IDTEMVData and hands it to m_recListener.
 * emv_retrieveTransactionResult reads chosen tags afterwards. The shared fields connectedDevice,
 * runEMVTransaction, runLEDControl and the static flags choose which byte layout is parsed and
 * when the methods go ahead.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

/**
* <p> This class takes care of all transactions with the card reader </p>
*/
public class IDT_Device {
	
	/**
	 * Receives every emvTransactionData result built in emv_secondResponse; it must be set before
	 * a second response is parsed, since it is called without a null check.
	 */
	private OnReceiverListener m_recListener;
	
	/**
	 * Static, so a cancel seen here affects all instances; it is checked in the UniPay III / I_V
	 * polling loop and before the complete command on the generic path.
	 */
	private static boolean emvCancelTransaction = false;
	private IDTMSRData cardData;
	/**
	 * Static timeout passed to sendCommand_helper by the complete and retrieve commands, and to
	 * the second-response thread.
	 */
	static int _timeout = 0;
	/**
	 * Cleared in emv_secondResponse for Augusta when a transaction ends, and set again by
	 * emv_completeTransaction for Augusta.
	 */
	private boolean runEMVTransaction = false;
	/**
	 * Polled by emv_completeTransaction on Augusta, which sleeps in 200 ms steps until it is
	 * false.
	 */
	private boolean runLEDControl = false;
	/**
	 * When false, emv_retrieveTransactionResult refuses to run and returns 29696.
	 */
	private boolean readyForNextCommand = true;
	private int timeout = 30;
	/**
	 * Chooses the reply layout in every method below; each reader family puts the result code,
	 * attribute byte and TLV data at different offsets.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * When true, a result of 16 in emv_secondResponse makes it call emv_authenticateTransaction
	 * before notifying the listener.
	 */
	private static boolean autoAuthentication = true;

	/**
	 * Used only on Augusta: when false, a result of 4 in mode 2 after a second response clears
	 * runEMVTransaction.
	 */
	private static boolean autoComplete = false;

	/**
	 * <p> Waits for the second response of an EMV transaction from the device and passes the result
	 * to the listener</p>
	 *
	 * @param timeout Timeout used while polling the device for display messages and the response
	 * @param mode Transaction mode, 1, 2 or 3; other values are rejected
	 */
	public void emv_secondResponse(int timeout, int mode) {
		// Runs on the thread started by emv_completeTransaction; the listener is only called once
		// the loop ends and the mode is 1, 2 or 3, so any other mode returns without a callback.
		UMLog.i("emv_secondResponse", "timeout: " + timeout);
		
		long startTime = System.currentTimeMillis();	
		byte []tlvData = null;
		IDTEMVData emvData = new IDTEMVData();
		boolean secondResponse = false;

		ResDataStruct resData = new ResDataStruct();
		resData.ret = 0;

		// emv_getDisplayMessage refills resData and returns false when polling should stop; the
		// loop also ends by break once the final reply is found.
		while (emv_getDisplayMessage(timeout, startTime, resData)) {
			
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
				// For the non-UniPay III / I_V readers, a reply longer than one byte that starts
				// with 0x06 is taken as the final response.
				if (resData.resData.length > 1 && resData.resData[0] == (byte)0x06) {
					secondResponse = true;
					resData.timeout = timeout;
					break;
				}

				// LCD message from the device
				if (resData.resData.length > 3 && resData.resData[0] == 0x49 && resData.resData[1] == 0x72
						&& resData.resData[2] == 0x01) {
					boolean isDone = false;
					// Byte 5 equal to 1, 2 or 8 marks a closing display message; it is still
					// passed to processLCDMessage, and then the method returns without notifying
					// the listener.
					if (resData.resData.length > 5
							&& (resData.resData[5] == 0x01 || resData.resData[5] == 0x02 || resData.resData[5] == 0x08)) {
						isDone = true;
					}

					resData.timeout = timeout;
					processLCDMessage(resData);

					if (isDone) {
						return;
					}
				}

				else if (resData.resData.length > 3 && resData.resData[0] == 0x49 && resData.resData[1] == 0x72
						&& resData.resData[2] == 0x03) {
					// This frame sets secondResponse but does not break, so polling goes on. Its
					// fields are little-endian: bytes 0x1E,0x00 at 3-4 give 30.
					secondResponse = true;
					if (resData.resData.length > 10) {
						int MSRTimeout = (resData.resData[3] & 0xFF) | ((resData.resData[4] & 0xFF) << 8);

						int languageLen = (resData.resData[5] & 0xFF) | ((resData.resData[6] & 0xFF) << 8);
						byte[] displayLanguage = new byte[2];
						System.arraycopy(resData.resData, 7, displayLanguage, 0, 2);

						int messageControlLen = (resData.resData[9] & 0xFF) | ((resData.resData[10] & 0xFF) << 8);
						// The bound keeps the copy inside the buffer: with 15 bytes, at most 4
						// control bytes may follow offset 11.
						if (messageControlLen > 0 && messageControlLen <= resData.resData.length - 11) {
							byte[] messageControlData = new byte[messageControlLen];
							System.arraycopy(resData.resData, 11, messageControlData, 0, messageControlLen);

						}
					}
				}

			} else {
				if (emvCancelTransaction) {
					return;
				}
				// A single zero byte means nothing has arrived yet, so polling continues.
				if (resData.resData.length == 1 && resData.resData[0] == (byte)0x00) {
					UMLog.i("IDT_Device", "resData.resData[0] == 0x00");
					continue;
				}

				// On UniPay III / I_V the command byte sits at index 10 and the status at 11;
				// status 0x63 is the interim reply that emv_completeTransaction waits for, so any
				// other status under 0x60 is the final reply.
				if (resData.resData.length > 12 && resData.resData[10] == (byte)0x60 && resData.resData[11] != (byte)0x63) {
					secondResponse = true;
					resData.timeout = timeout;
					UMLog.i("IDT_Device", "Got the second response");
					break;
				}

				// LCD message from the device
				if (resData.resData.length > 12 && resData.resData[10] == (byte)0x61 && resData.resData[11] == 0x01) {
					resData.timeout = timeout;

					boolean isDone = false;
					// Same closing-message rule as above, but the marker byte is at index 14 in
					// this framing.
					if (resData.resData.length > 14 && (resData.resData[14] == 1 || resData.resData[14] == 2 || resData.resData[14] == 8)) {
						isDone = true;
					}

					processLCDMessage(resData);
					if (isDone) {
						return;
					}
				}

			}

		}
		UMLog.i("emv_secondResponse", "resData.resData: " + Common.base16Encode(resData.resData));

		if (!secondResponse) {

			// ret 3 means no final reply came; each device branch below turns it into result 8 and
			// reports raw card data instead.
			resData.ret = 3;
		}

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			// Skips one leading zero byte if present, so the 00 0D 00 pattern is found at index 0
			// or 1.
			int _i = resData.resData[0] == 0 ? 0 : 1;
			if (resData.resData[_i] == 0x00 && resData.resData[_i + 1] == 0x0D
					&& resData.resData[_i + 2] == 0x00) {
				resData.ret = 3;
			}
		}

		int offset = 4;
		boolean MsrFallback = false;
		if (mode != 1 && mode != 2 && mode != 3) {
			resData.ret = 9;
		} else {
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
				if (resData.ret == 3) {
					// Result 8 is passed with whatever card data parseCardData3in1 finds in the
					// raw buffer; the LED is then moved to its after-transaction stage.
					emvData.result = 8;
					cardData = new IDTMSRData();
					Common.parseCardData3in1(resData.resData, cardData);
					emvData.msr_cardData = cardData;
					m_recListener.emvTransactionData(emvData);
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && mode == 3) {
						runEMVTransaction = false;
					}
					emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_AFTER_TRANSACTION, timeout);
					return;
				}

				// Byte 0 is the length of the result field; when it is 2, bit 1 of byte 1 flags a
				// reversal and bit 0 an advice.
				int tagLen = resData.resData[0] & 0xFF;

				if (tagLen == 0x02) {
					if (resData.resData[1] == 0x02) {
						emvData.result = 0;
					}

					emvData.emv_hasReversal = (resData.resData[1] & (byte) 0x02) != 0;
					emvData.emv_hasAdvise = (resData.resData[1] & (byte) 0x01) != 0;
				}
				// The low two flag bits are masked off before combining: byte 1 = 0x06, byte 2 =
				// 0x04 gives 0x04 * 256 + 4 = 1028. This line overwrites the value set just above.
				emvData.result = (resData.resData[1] & 0xFC) * 256 + resData.resData[2];
				offset = 4;

				if (tagLen == 0x02 && resData.resData[2] == 0x07) {
					MsrFallback = true;
					// With a result byte of 7 the TLV data starts one byte earlier, at offset 3
					// instead of 4.
					offset = 3;
				}
			}
			else {
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
					if (resData.ret == 3) {
						emvData.result = 8;
						cardData = new IDTMSRData();
						if (resData.resData != null) {
							Common.parseCardData3in1(resData.resData, cardData);
						}

						emvData.msr_cardData = cardData;
						m_recListener.emvTransactionData(emvData);
						return;
					}

					// Result is carried in tag DFEE25
					int index = Common.indexOf(resData.resData, new byte[]{(byte) 0xDF, (byte) 0xEE, 0x25});
					index += 3;
					int tagLen = resData.resData[index] & 0xFF;

					if (tagLen == 0x02) {
						if (resData.resData[index + 1] == 0x02) {
							emvData.result = 0;
						}

						emvData.emv_hasReversal = (resData.resData[index + 1] & (byte) 0x02) != 0;
						emvData.emv_hasAdvise = (resData.resData[index + 1] & (byte) 0x01) != 0;
					}
					emvData.result = (resData.resData[index + 1] & 0xFC) * 256 + resData.resData[index + 2];

					if (tagLen == 0x02 && emvData.result == 0x07) {
						MsrFallback = true;
					}
					// Moves past the value: tag at 15 gives length at 18, value at 19-20 and
					// offset 21.
					offset = index + 1 + tagLen;
				} else {
					if (resData.ret == 3) {
						emvData.result = 8;
						m_recListener.emvTransactionData(emvData);
						return;
					}

					// Other readers put the result in bytes 1 and 2 without masking, high byte
					// first.
					emvData.result = resData.resData[1] * 256 + resData.resData[2];
					offset = 4;
				}
			}

			if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
					&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
				// A reply starting with 0x15 carries no TLV data; otherwise everything from offset
				// to the end is TLV.
				if (resData.resData[0] != 0x15 && resData.resData.length > offset) {
					tlvData = new byte[resData.resData.length - offset];
					System.arraycopy(resData.resData, offset, tlvData, 0, resData.resData.length - offset);
				}
			}
			else if (resData.resData.length > 14 && resData.resData[11] == 0 && resData.resData.length > offset) {
				// Bytes 12-13 hold a big-endian length that counts the attribute byte at 14, hence
				// the minus one: 0x00,0x20 gives 31 TLV bytes copied from index 15.
				int tlvDataLen = (resData.resData[13] & 0xff) + (resData.resData[12] & 0xff) * 256 - 1;
				if (tlvDataLen >= 0 && tlvDataLen <= resData.resData.length - 15) {
					tlvData = new byte[tlvDataLen];
					System.arraycopy(resData.resData, 15, tlvData, 0, tlvData.length);
				}
			}

			if (autoAuthentication && emvData.result == 16) {
				// The return code from authentication overwrites ret; card data is then parsed
				// from the buffer as it stands after that call.
				resData.ret = emv_authenticateTransaction(null);
				cardData = new IDTMSRData();
				Common.parseCardData3in1(resData.resData, cardData);
				emvData.msr_cardData = cardData;
				m_recListener.emvTransactionData(emvData);
			}
			else {
				byte attribute;
				if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
						|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)) {
					attribute = resData.resData[14];
				}
				else {
					attribute = resData.resData[3];
				}
				// Bit 0 of the attribute gives cardType and bit 1 gives encryptionMode: 0x03 gives
				// 1 and 1.
				emvData.cardType = attribute & 0x01;
				emvData.encryptionMode = (attribute >> 1) & 0x01;

				// processTLV sorts the tags into plain, encrypted and masked maps; a null result
				// leaves all three tag fields unset.
				Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlvData);
				if (TLVDict != null) {
					emvData.unencryptedTags = TLVDict.get("tags");
					emvData.encryptedTags = TLVDict.get("encrypted");
					emvData.maskedTags = TLVDict.get("masked");
				}

				cardData = new IDTMSRData();
				Common.parseCardData3in1(resData.resData, cardData);
				emvData.msr_cardData = cardData;
				m_recListener.emvTransactionData(emvData);

				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					// On Augusta any result other than 4 or 16 ends a mode 3 transaction; results
					// 4 and 16 move the LED to its middle stage instead.
					if (emvData.result != 4 && emvData.result != 16) {
						if (mode == 3) {
							runEMVTransaction = false;
						}
					} else {
						if (!autoComplete && emvData.result == 4 && mode == 2 && secondResponse) {
							runEMVTransaction = false;
						}
						emv_controlLED_Transaction(Common.EMV_TRANSACTION_STAGE.EMV_MIDDLE_TRANSACTION, timeout);
					}
				}
			}
		}
                
	}

	/**
	 * <p> Sends MSR data back to the device in response to an MSR request.</p>
	 *
	 * @param MSR The MSR data to send.
	 */
    public int emv_callbackResponseMSR(byte[] MSR) {
    	if (!device_isConnected()) {
			return 1;
		}

		// The two length bytes are little-endian: a 300-byte MSR gives 0x2C,0x01, so "2C01" comes
		// before the data.
		byte[] MSRLen = new byte[]{(byte) (MSR.length & 0xFF), (byte) ((MSR.length >> 8) & 0xFF)};

		String data = Common.bytesToHex(MSRLen) + Common.bytesToHex(MSR);
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = null;
		// Sent with timeout 0; returnACK turns the task result and reply into the return code.
		r = sendCommand_helper("72490306" + data, 0, respData);

		return returnACK(r, respData);
	}

	/**
	 * <p> This is called to complete the transaction</p>
	 *
	 * @param commError Communication error with the host; when set, no authorization data is sent
	 * @param authCode This is 8A - authorization code, 2 bytes. authCode needs to be in a byte array format
	 * @param iad This is 91 - Issuer Authentication Data. iad needs to be in a byte array format
	 * @param tlvScripts TLV issuer scripts, appended as given. tlvScripts needs to be in a byte array format
	 * @param tags Additional TLV tags, appended as given. tags needs to be in a byte array format
	 */
	public int emv_completeTransaction(boolean commError, byte[] authCode, byte[] iad, byte[] tlvScripts, byte[] tags) {
		// First byte is the communication-error flag; BTPay readers use the opposite values.
		String commandString = commError ? "00" : "01";
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			commandString = commError ? "01" : "00";
		}
		if (!isICCDeviceSelected()
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}
		
		if (!device_isConnected()) {
			return 1;
		}

		final ResDataStruct respData = new ResDataStruct();

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			runEMVTransaction = true;
		}
		if (!commError) {
			// A missing authorization code, or one not exactly 2 bytes, is rejected with 27392
			// before anything is sent.
			if (authCode == null) {
				return 27392;
			}

			if (authCode.length != 2) {
				return 27392;
			}

			if (iad == null) {
				iad = new byte[0];
			}

			if (tlvScripts == null) {
				tlvScripts = new byte[0];
			}

			if (tags == null) {
				tags = new byte[0];
			}

			// Builds tag 8A: two bytes {0x30,0x30} give "8A023030" after the flag byte, so with no
			// error the command starts "018A023030".
			byte[] t8A = new byte[]{(byte)0x8A, (byte) authCode.length};

			commandString += Common.getHexStringFromBytes(t8A);
			commandString += Common.getHexStringFromBytes(authCode);

			// Tag 91 is only added when issuer data is present; scripts and extra tags are added
			// as raw TLV bytes without new headers.
			if (iad.length > 0) {
				byte[] t91 = new byte[]{(byte)0x91, (byte) iad.length};
				commandString += Common.getHexStringFromBytes(t91);
				commandString += Common.getHexStringFromBytes(iad);
			}

			if (tlvScripts.length > 0) {
				commandString += Common.getHexStringFromBytes(tlvScripts);
			}

			if (tags.length > 0) {
				commandString += Common.getHexStringFromBytes(tags);
			}
		}
		int cmd = 0;
		int rt = 9;
		int len = 0;
		TaskManager.TaskStartRet r = null;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
			r = sendCommand_helper("7246" + "03" + commandString, _timeout, respData);

			if (respData.resData == null || respData.resData.length == 0) {
				return rt;
			}

			byte[] tmp2 = respData.resData;
			// Error replies come in 9-byte or 3-byte form with 0x15 and a two-byte code, high byte
			// first; a 2-byte reply is itself the code.
			if (respData.resData.length == 9) {
				if (tmp2[0 + 3] == 0x15) {
					int tmp = tmp2[0 + 5] + (256) * tmp2[0 + 4];
					return rt = tmp;
				}
			}
			if (respData.resData.length == 3) {
				if(tmp2[0] == 0x15) {
					int tmp = tmp2[0 + 2] + (256) * tmp2[0 + 1];
					return rt = tmp;
				}
			}
			if (respData.resData.length == 2) {
				int tmp = tmp2[0 + 1] + (256) * tmp2[0 + 0];

				return rt = tmp;
			}
			if (r != TaskManager.TaskStartRet.SUCCESS) {
				int tmp3 = tmp2[2] + (256) * tmp2[1];

				return rt = tmp3;
			}
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				// wait until the LED control has finished
				while (runLEDControl) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}

			r = sendCommand_helper("7246" + "0503" + commandString, _timeout, respData);

			if (respData.resData == null || respData.resData.length == 0) {
				return rt;
			}

			byte[] tmp2 = respData.resData;

			if (respData.resData.length == 9) {
				if (tmp2[0 + 3] == 0x15) {
					int tmp = tmp2[0 + 5] + (256) * tmp2[0 + 4];

					return rt = tmp;
				}
			}
			if (respData.resData.length == 3) {
				if(tmp2[0] == 0x15) {
					int tmp = tmp2[0 + 2] + (256) * tmp2[0 + 1];

					return rt = tmp;
				}
			}
			if (respData.resData.length == 2) {
				int tmp = tmp2[0 + 1] + (256) * tmp2[0 + 0];

				return rt = tmp;
			}
			if (r != TaskManager.TaskStartRet.SUCCESS) {
				int tmp3 = tmp2[2] + (256) * tmp2[1];

				return rt = tmp3;
			}

			// The timeout is copied into a final local so the anonymous thread can use it; the
			// method then returns without waiting for the second response.
			final int responseTimeout = _timeout;
			new Thread(new Runnable() {
				@Override
				public void run() {
					emv_secondResponse(responseTimeout, 3);
				}
			}).start();
		}
		else {
			if (emvCancelTransaction) {
				return 6144;
			}

			int loopNum = 0;
			// Tries up to three times, stopping early once the reply carries command 0x60 with
			// status 0x63.
			do {
				r = sendCommand_helper(
						Common.getHexStringFromBytes(
								Common.grsiP2Command((byte) 0x60, (byte) 0x12,
										Common.getBytesFromHexString(commandString))), _timeout, respData);
				++loopNum;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						return 21;
					}
					len = respData.resData.length;
					if (len == 1 && respData.resData[0] == 0) {
						return 3;
					}
					rt = 9;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
					}
				}
			} while (loopNum <= 2 && !(rt == (byte) 0x63 && cmd == (byte) 0x60));

			// Only the 0x63 status starts the second-response thread; any other ending returns the
			// ACK result at once.
			if (rt == (byte) 0x63) {
				final int responseTimeout = _timeout;
				new Thread(new Runnable() {
					@Override
					public void run() {
						emv_secondResponse(responseTimeout, 3);
					}
				}).start();
			} else {
				return returnACK(r, respData);
			}
		}

		return returnACK(r, respData);
	}
	

	/**
	 * <p> Retrieves the given tags of the current transaction</p>
	 *
	 * @param tags This is stored as a byte array, the tags that are needed to be retrieved
	 * @param retrievedTags This is an object passed in that will be filled with the tags
	 * returned from the card reader.
	 *
	 */
    public int emv_retrieveTransactionResult(byte[] tags, Map<String, Map<String, byte[]>> retrievedTags) {
    	ResDataStruct respData = null;
    	TaskManager.TaskStartRet r = null;
    	int rt = 9;
		int len = 0;
		int cmd = 0;
		int loopNum = 0;
		
		if (!readyForNextCommand) {
			return 29696;
		}
		
		// Only UniPay III / I_V and Augusta support this command; others get 20.
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
			return 20;
		}
		

		if (!device_isConnected()) {
			return 1;
		}
		
		if ((tags == null) || (tags.length == 0)) {
			return 27392;
		}
		

		respData = new ResDataStruct();
		

		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			// Up to three attempts, stopping when the reply has command 0x60 and status 0x00.
			do {
				r = sendCommand_helper(
						Common.getHexStringFromBytes(
								Common.grsiP2Command((byte) 0x60, (byte) 0x13, tags)), _timeout, respData);
				++loopNum;
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						return 21;
					}
					len = respData.resData.length;
					if (len == 1 && respData.resData[0] == 0) {
						return 3;
					}
					rt = 9;
					if (len > 11) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
					}
				}
			} while (loopNum <= 2 && !(rt == (byte) 0x00 && cmd == (byte) 0x60));

			if (rt != 0x00) {
				return returnACK(r, respData);
			}
			int dataLen = 0;
			// Big-endian length at 12-13 that includes the attribute byte at 14, so dataLen - 1
			// TLV bytes start at 15.
			if (respData.resData.length > 13) {
				dataLen = ((respData.resData[12] & 0xFF) << 8)
						| (0xff & respData.resData[13]);
			}
			
			byte attribute = 0;
			// The bound check keeps the copy within the reply; a short or empty length leaves
			// retrievedTags unchanged.
			if (dataLen > 1 && dataLen - 1 <= respData.resData.length - 15) {
				attribute = respData.resData[14];
				byte[] tlvData = new byte[dataLen - 1];
				System.arraycopy(respData.resData, 15, tlvData, 0, dataLen - 1);
				Map<String, Map<String, byte[]>> outputDataPart = Common.processTLV(tlvData);
				retrievedTags.putAll(outputDataPart);
			}
		} else {
			// Only the low 8 bits of the tag count are sent, as two hex digits: 200 tags bytes
			// give "C8".
			r = sendCommand_helper("7246" + "0701"
							+ String.format("%02X", (byte) tags.length) + "00"
							+ Common.getHexStringFromBytes(tags), 0,
					respData);
			if ((respData.resData != null)
					&& (respData.resData.length > 7)) {
				if (respData.resData[3] == 0x06) {
					// TLV starts at byte 4 and stops 3 bytes before the end: a 20-byte reply gives
					// 13 bytes, indices 4 to 16.
					int tvlLen = respData.resData.length - 7;
					byte[] tlvData = new byte[tvlLen];
					System.arraycopy(respData.resData, 4, tlvData, 0, tvlLen);

					Map<String, Map<String, byte[]>> outputDataPart = Common
							.processTLV(tlvData);
					retrievedTags.putAll(outputDataPart);
				}
			}
		}
		
		int returnCode = returnACK(r, respData);
		
		// The return code is stored in the reply before convertIDG is called on it.
		respData.statusCode = returnCode;
		
		convertIDG(respData, 0);
		return returnCode;
	}

	
}
