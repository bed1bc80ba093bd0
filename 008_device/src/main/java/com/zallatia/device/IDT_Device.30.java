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

/**
 * Each device command is accepted only while readyForNextCommand and readyForCardSwipe are both
 * true. Otherwise 29696 is returned. The static flags are shared by all instances.
 */
public class IDT_Device {

	private static IDTechUsbHid _usb = null;

	private byte transactionInterface = 4;
	private boolean activateTransaction = false;
	private Map<String, String> emvTags;

	private boolean readyForNextCommand = true; // flag for application to
												// indicate are we ready for
												// next command
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	private int timeout = 30;
	public static boolean readyForCardSwipe = true;

	public static boolean _isFastEMV = false;

	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public static boolean _isThales = false;

	private int cardSwipeErrorCode = 0;

    /**
     * new Handler() binds to the Looper of the thread that constructs this object. The posted
     * swipe start runs on that thread, not the caller's.
     */
    private Handler handler = new Handler();
    private Runnable runnableStartMSRSwipe = new Runnable() {
        public void run() {
            _msr_startSwipeCard();
        }
    };

    @SuppressLint("SimpleDateFormat")
    public int msr_startMSRSwipe(int timeout) {
    	/* return codes:
    	 * 	0 - command sent successfully
    	 * 	1 - device not connected
    	 * 	27137 - auto poll is on
    	 * 	29696 - function not allowed in current state
    	 */
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			} else if (isAutoPollOn){
				return 27137;
			} else {
				_isFastEMV = false;
				transactionInterface = 4;
				// The parameter shadows the field. Below, the Augusta path and the
				// sendCommand_helper calls use the parameter, not this field.
				this.timeout = timeout;
                cardSwipeErrorCode = 0;
				
	            isCommandRunning = true;
	            readyForCardSwipe = false;
		        waitForNotification();

				int ec = 0;
				// UniMag readers get no start command here. The swipe is started by the runnable
				// posted to the handler.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
                    handler.post(runnableStartMSRSwipe);
                    return 0;
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
					if (!device_isConnected()) {
				        ec = 1;
				        isCommandRunning = false;
				        readyForCardSwipe = true;
				        return ec;
					}

					// Locale.US keeps the digits ASCII. The date is 6 digits (yyMMdd) and the time
					// is 6 digits (HHmmss).
					SimpleDateFormat curFormater = new SimpleDateFormat(
							"yyMMdd", Locale.US);
					String d = curFormater
							.format(Calendar.getInstance().getTime());
					curFormater = new SimpleDateFormat("HHmmss", Locale.US);
					String d2 = curFormater.format(Calendar.getInstance()
							.getTime());

					// The transaction needs fixed tag values. The amount is 12 decimal digits, so
					// 000000000100 means 100 in the smallest unit.
					activateTransaction = true;
					emvTags = new HashMap<String, String>();
					emvTags.put("5F2A", "0840");// Transaction Currency Code
					emvTags.put("9F02", "000000000100");// Amount
					emvTags.put("9F1A", "0840");// Terminal Country Code
					emvTags.put("9C", "00");// Transaction Type
					
					// NEO2 readers get tag DFEF37 instead of the date and time tags.
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
    					emvTags.put("DFEF37", "01");
					} else {
						emvTags.put("9A", d); // Transaction Date
	                    emvTags.put("9F21", d2); // Transaction Time
					}

					// activateTransaction runs on its own thread so that this method can return.
					// Its result is seen here only through cardSwipeErrorCode.
					new Thread(new Runnable() {
						public void run() {
							activateTransaction();
						}
					}).start();

					// The sleep gives the activateTransaction thread time to report a startup
					// failure through cardSwipeErrorCode, which is read after it. A shorter wait
					// can return 0 before an error has been written.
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
					
					// error code set while the transaction was being started
					ec = cardSwipeErrorCode;
					// On a startup error only readyForCardSwipe is restored here, so another swipe
					// request can get past the state check.
					if (ec != 0) {
				        readyForCardSwipe = true;
					}
					
					return ec;
				}

			    ResDataStruct respData = new ResDataStruct();
			    TaskManager.TaskStartRet r;
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
					// start swipe card command
					r = sendCommand_helper("00", timeout, respData);
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
					// start swipe card command
					r = sendCommand_helper("02531A01310378", timeout, respData);
				} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					// Augusta is a two-step sequence. This setting write has to be ACKed with
					// success before the swipe command is sent, and any other reply ends the
					// method here.
					r = sendCommand_helper("7353011A0132", 0, respData);
					if (r != TaskManager.TaskStartRet.SUCCESS) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return returnResult(r);
					} else {
						if (respData.resData == null) {
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 59136;
						}
						// A reply of a single 0x00 byte is treated as a NAK and returned as 3.
						if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
							// NAK message
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 3;
						}
						int check;
						// checkACK result: 1 means a successful ACK, 0 means an ACK carrying a
						// non-zero error code, and anything else is an unexpected message.
						check = Common.Response.checkACK(respData.resData);
						
						if (1 == check) {
							// start swipe card, only send if we had success in the response
							r = sendCommand_helper("7346500130", 0, respData);
						} else {
							if (check == 0) {
								// ACK received, but error code (non zero)
								isCommandRunning = false;
								readyForCardSwipe = true;
								return Common.Response.ErrorCode(respData.resData);
							} else {
								// some other type of message received; should not happen at this point
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 9;
							}
						}
						
						// For Augusta the swipe timeout goes to the USB layer, padded by a quarter
						// using integer division. A timeout of 0 becomes 5, so 5 + 5/4 = 6. A
						// timeout of 20 gives 20 + 20/4 = 25. Without Thales, anything above 30
						// stays at 30, so 30 + 7 = 37. With Thales the requested value is used,
						// capped at 7200, plus 10.
						int timeoutForCardSwipe = 30;
						if (timeout == 0) {
							timeoutForCardSwipe = 5;
							_usb.setTimeoutOfSwipeCard(timeoutForCardSwipe + timeoutForCardSwipe/4);
						} else if (timeout > timeoutForCardSwipe) {
							if (_isThales) {
								timeoutForCardSwipe = timeout;
								if (timeoutForCardSwipe > 7200) {
									timeoutForCardSwipe = 7200;
								}
								_usb.setTimeoutOfSwipeCard(timeoutForCardSwipe + 10);
							} else {
								_usb.setTimeoutOfSwipeCard(timeoutForCardSwipe + timeoutForCardSwipe/4);
							}
						} else {
							_usb.setTimeoutOfSwipeCard(timeout + timeout/4);
						}
					}
				} else {
					// start swipe card command
					r = sendCommand_helper("73465130", 0, respData);
				}
				
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					
					if (respData.resData == null) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 59136;
					} else {
						if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
							// NAK message
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 3;
						} else {
							int check;
							
							// UniJack and BTMag replies use a different ACK format, so they go
							// through checkUMACK.
							if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
									|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
								check = Common.Response.checkUMACK(respData.resData);
							} else {
								check = Common.Response.checkACK(respData.resData);
							}
							
							if (1 == check) {
								// ACK received
								handler.post(runnableStartMSRSwipe);
								return 0;
							}
							if (check == 0) {
								// ACK received, but error code (non zero)
								isCommandRunning = false;
								readyForCardSwipe = true;
								return Common.Response.ErrorCode(respData.resData);
							} else {
								// some other type of message received; should not happen at this point
								isCommandRunning = false;
								readyForCardSwipe = true;
								return 9;
							}
						}
					}
				}
				// Reached only when sendCommand_helper did not return SUCCESS.
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnResult(r);
			}
		}
		// Returned while a command or swipe is pending, because either flag blocks a new request.
		return 29696;
    }

    public int msr_startMSRSwipeWithDisplay(String line1, String line2,
			String line3) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			} else if (isAutoPollOn){
                return 27137;
			} else {
				_isFastEMV = false;

				if (line1 == null) {
					line1 = "";
				}
				if (line2 == null) {
					line2 = "";
				}
				if (line3 == null) {
					line3 = "";
				}

				// 0x1C follows each of the three lines. Three empty lines give a length of 3,
				// which fails the length check below. "A" plus three separators is 4 and passes.
				String c1 = ((Character) (char) (0x1C)).toString();

				String tmpCmd = line1 + c1 + line2 + c1 + line3 + c1;
				if (tmpCmd.length() < (char) (0x04)) {
					return 27392;
				}

				if (line1.length() > (char) (0x0C)) {
					return 27392;
				}
				if (line2.length() > (char) (0x10)) {
					return 27392;
				}

				if (line3.length() > (char) (0x10)) {
					return 27392;
				}

			    ResDataStruct respData = new ResDataStruct();
			    isCommandRunning = true;
			    readyForCardSwipe = false;
		        waitForNotification();
		        
				// The payload is the text length followed by the hex of the ASCII text, separators
				// included.
				TaskManager.TaskStartRet r = sendCommand_helper(
						"7346E130"
								+ String.format(Locale.US, "%02x", tmpCmd.length())
								+ Common.asciiToHex(tmpCmd), 0, respData);

				int ec = returnACK(r, respData);
				
		        // Only a zero result leaves the flags set and starts the swipe.
		        if (ec == 0) {
					handler.post(runnableStartMSRSwipe);
		        } else {
		        	isCommandRunning = false;
		        	readyForCardSwipe = true;
		        }
		        return ec;
			}
		}
		return 29696;
	}

    public int msr_setExpirationMask(boolean mask){    	
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			} else {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
					return 20;
				}
			} 
	        String val;
	        // true sends ASCII '0' (0x30) and false sends ASCII '1' (0x31).
	        if (mask == true) {
	        	val = "30";
	        } else {
	        	val = "31";
	        }

		    ResDataStruct respData = new ResDataStruct();
		    isCommandRunning = true;
	        waitForNotification();

            TaskManager.TaskStartRet r = sendCommand_helper("7353015001" + val, 0, respData);

			// The setters clear isCommandRunning but never touch readyForCardSwipe, which they
			// only read.
			isCommandRunning = false;

			return returnACK(r, respData);
		}
		return 29696;
    }
    
    public int msr_getExpirationMask(ResDataStruct respData){
		// A null respData is rejected before the state check, since there is nowhere to write
		// statusCode.
		if (respData==null){
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			}
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
				respData.statusCode = 20;
				return 20;
			}
		    isCommandRunning = true;
		    waitForNotification();

            TaskManager.TaskStartRet r = sendCommand_helper("73520150", 0, respData);

			int returnCode = returnACK(r, respData);
			// settingValue is byte index 4 of the response after convertIDG, and it is read only
			// when returnACK gave 0. statusCode mirrors the return code on every path except a
			// null respData.
			convertIDG(respData, 0);
			if (returnCode == 0) {
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		respData.statusCode = 29696;
		return 29696;
	}
    
    /**
     * Sets the clear PAN ID setting
     * @param value value of the setting
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_setClearPANID(byte value) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			}
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
				return 20;
			}
		    isCommandRunning = true;
	        waitForNotification();
		    ResDataStruct respData = new ResDataStruct();

            // %02X prints a byte as two uppercase hex digits, including negative bytes: (byte)0xFF
            // gives "FF".
            TaskManager.TaskStartRet r = sendCommand_helper("7353014901" + String.format(Locale.US, "%02X", value), 0, respData);

			isCommandRunning = false;
			return returnACK(r, respData);
		}
		return 29696;
    }

    /**
     * Gets the current setting of Swipe Forced Encryption Option
     * @param respData - Encryption option will be set at respData.encryptionOption
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 27392 = respData is null
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_getSwipeForcedEncryptionOption(ResDataStruct respData) {
		if (respData==null){
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			}
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
				respData.statusCode = 20;
				return 20;
			}
		    isCommandRunning = true;
		    waitForNotification();

            TaskManager.TaskStartRet r = sendCommand_helper("73520184", 0, respData);

			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			if (returnCode == 0) {
				respData.encryptionOption = respData.resData[4];
			}
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		respData.statusCode = 29696;
		return 29696;
	}
    
    /**
     * Sets Swipe Forced Encryption Option
     * @param track1 - if true, encrypt track 1 data
     * @param track2 - if true, encrypt track 2 data
     * @param track3 - if true, encrypt track 3 data
     * @param track3card0 - if true, set the track 3 card 0 option
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_setSwipeForcedEncryptionOption(boolean track1, boolean track2, boolean track3, boolean track3card0) {
        byte val = 0x00;
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			} else {
		        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
		        		&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
	                return 20;
		        }
			}
		    isCommandRunning = true;
	        waitForNotification();
	        ResDataStruct respData = new ResDataStruct();

	        // The bit values are track1 0x01, track2 0x02, track3 0x04 and track3card0 0x08. For
	        // example, track1 plus track3 gives 0x05, sent as "05".
	        val += track1 ? 0x01 : 0x00;
	        val += track2 ? 0x02 : 0x00;
	        val += track3 ? 0x04 : 0x00;
	        val += track3card0 ? 0x08 : 0x00;
	        
            TaskManager.TaskStartRet r = sendCommand_helper("7353018401" + String.format(Locale.US, "%02X", val), 0, respData);
			isCommandRunning = false;
			return returnACK(r, respData);
		}
		return 29696;
    }
    
    /**
     * Gets the current setting of Swipe Mask Option
     * @param respData - Swipe mask will be set at respData.settingValue
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 27392 = respData is null
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_getSwipeMaskOption(ResDataStruct respData) {
		if (respData==null){
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			}
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
				respData.statusCode = 20;
				return 20;
			}
		    isCommandRunning = true;
		    waitForNotification();

            TaskManager.TaskStartRet r = sendCommand_helper("73520186", 0, respData);

			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			if (returnCode == 0) {
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		respData.statusCode = 29696;
		return 29696;
    }
    
    /**
     * Sets Swipe Mask Option
     * @param track1 - if true, mask track 1 data
     * @param track2 - if true, mask track 2 data
     * @param track3 - if true, mask track 3 data
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_setSwipeMaskOption(boolean track1, boolean track2, boolean track3) {
        byte val = 0x00;
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			} else {
		        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
		        		&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
	                return 20;
		        }
			}
		    isCommandRunning = true;
	        waitForNotification();
	        ResDataStruct respData = new ResDataStruct();

	        // The bits are the same as for the encryption option, without 0x08. All three tracks
	        // give 0x07.
	        val += track1 ? 0x01 : 0x00;
	        val += track2 ? 0x02 : 0x00;
	        val += track3 ? 0x04 : 0x00;
	        
            TaskManager.TaskStartRet r = sendCommand_helper("7353018601" + String.format(Locale.US, "%02X", val), 0, respData);
			isCommandRunning = false;
			return returnACK(r, respData);
		}
		return 29696;
    }
    
    /**
     * Gets the clear PAN ID setting
     * @param respData - the value will be set at respData.settingValue
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 27392 = respData is null
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_getClearPANID(ResDataStruct respData) {
		if (respData==null){
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			}
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
				respData.statusCode = 20;
				return 20;
			}
		    isCommandRunning = true;
		    waitForNotification();

            TaskManager.TaskStartRet r = sendCommand_helper("73520149", 0, respData);

			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			if (returnCode == 0) {
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		respData.statusCode = 29696;
		return 29696;
    }
    
    /**
     * Gets the current value of desired setting
     * @param setting - setting number
     * @param respData - a user can read the value at respData.settingValue
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 27392 = respData is null
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_getSetting(byte setting, ResDataStruct respData) {
		if (respData==null){
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			}
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
				respData.statusCode = 20;
				return 20;
			}
		    isCommandRunning = true;
		    waitForNotification();

            // This is the generic form of the getters above. Setting 0x4C sends "7352014C", the
            // same command as msr_getSwipeEncryption.
            TaskManager.TaskStartRet r = sendCommand_helper("735201" + String.format(Locale.US, "%02X", setting), 0, respData);

			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			if (returnCode == 0) {
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		respData.statusCode = 29696;
		return 29696;
	}
    
    /**
     * Sets the desired setting to given value
     * @param setting - setting number
     * @param val - value to be set
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_setSetting(byte setting, byte val){
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			} else {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
					return 20;
				}
			} 

		    // Format: setting, a one-byte length 01, then the value. Setting 0x50 with value 0x30
		    // gives "735301500130", the same command msr_setExpirationMask(true) sends.
		    String cmd = "735301" + String.format(Locale.US, "%02X", setting) + "01" + String.format(Locale.US, "%02X", val);
		    ResDataStruct respData = new ResDataStruct();
		    isCommandRunning = true;	
	        waitForNotification();

            TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

			isCommandRunning = false;

			return returnACK(r, respData);
		}
		return 29696;
    }
    
    /**
     * Sets the desired setting to given value
     * @param setting - setting number
     * @param val - value bytes to be set
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 27392 = val is null or empty
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_setSetting(byte setting, byte[] val){
		int length;
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			} else {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
					return 20;
				}
			} 

			// A null or empty array returns 27392 before any flag is set.
			if (val != null && val.length != 0) {
				length = val.length;
			} else {
				return 27392;
			}

		    // Format: setting, length + 1, length, then the bytes. Setting 0x1A with {0x41, 0x42}
		    // gives "7353011A03024142". Arrays under 255 bytes keep each length field at two hex
		    // digits.
		    String cmd = "7353" + "01" + String.format(Locale.US, "%02X", setting) + String.format(Locale.US, "%02X", length + 1) + String.format(Locale.US, "%02X", length) + Common.getHexStringFromBytes(val);
		    ResDataStruct respData = new ResDataStruct();
		    isCommandRunning = true;
	        waitForNotification();

            TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

			isCommandRunning = false;

			return returnACK(r, respData);
		}
		return 29696;
    }    

    /**
     * Gets the current setting of the swipe encryption method.
     * @param respData - the value will be set at respData.settingValue
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 27392 = respData is null
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_getSwipeEncryption(ResDataStruct respData) {
		if (respData==null){
			return 27392;
		}
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				respData.statusCode = 1;
				return 1;
			}
			if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
					&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
				respData.statusCode = 20;
				return 20;
			}
		    isCommandRunning = true;
		    waitForNotification();

            TaskManager.TaskStartRet r = sendCommand_helper("7352014C", 0, respData);

			int returnCode = returnACK(r, respData);
			convertIDG(respData, 0);
			if (returnCode == 0) {
				respData.settingValue = respData.resData[4];
			}
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		respData.statusCode = 29696;
		return 29696;
    }

    /**
     * Sets the swipe encryption method.
     * @param encryption - encryption method number, sent to the device as an ASCII digit
     * @return return code
     *
     * 0 = OK
     * 1 = Device Not Connected
     * 20 = Function Not Supported By Connected Device
     * 29696 = Function Not Allowed In Current State
     */
    public int msr_setSwipeEncryption(byte encryption) {
		if (readyForNextCommand && readyForCardSwipe) {
			if (!device_isConnected()) {
				return 1;
			} else {
				if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
					return 20;
				}
			} 

		    ResDataStruct respData = new ResDataStruct();
		    isCommandRunning = true;	

	        // The method number is sent as an ASCII digit: 3 becomes 0x33, giving "7353014C0133".
	        // Only 0 to 9 map to digits.
	        byte val = (byte)(0x30 + encryption);
	        waitForNotification();
            TaskManager.TaskStartRet r = sendCommand_helper("7353014C01" + String.format(Locale.US, "%02X", val), 0, respData);
			isCommandRunning = false;

			return returnACK(r, respData);
		}
		return 29696;
    }

}
