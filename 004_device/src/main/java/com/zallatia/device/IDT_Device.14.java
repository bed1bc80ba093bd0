/*
 * Starts card swipes and reads or writes magnetic-stripe settings on a reader whose kind is held
 * in connectedDevice. Each public method first returns 29696 when readyForNextCommand is false and
 * 1 when no device is connected. Swipe starts branch on the device kind: some post
 * runnableStartMSRSwipe to the handler at once, some run a background transaction fed by emvTags
 * and report through cardSwipeErrorCode after a fixed sleep, and the rest send a start command and
 * post the runnable only after an ACK. The setting methods build a hex command, send it through
 * sendCommand_helper and turn the reply into a status with returnACK.
 */
package com.zallatia.device;

import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class IDT_Device {

	/**
	 * Used only by the timed swipe on the Augusta path, which sets the swipe timeout on it after
	 * the start command is sent.
	 */
	private IDTechUsbHid 		_usb 				= null;

	//EMV related
	private boolean activateTransaction 		= false;
	/**
	 * Rebuilt before each background transaction with fixed tag values, plus the current date
	 * (yyMMdd) in 9A and the time (HHmmss) in 9F21.
	 */
	private Map<String, String> emvTags;

	/**
	 * Volatile so that the caller thread, reading it after its sleep, sees a value written by
	 * another thread. Both swipe methods clear it before starting a transaction and again after
	 * reading it.
	 */
	private volatile int cardSwipeErrorCode 	= 0;

	/**
	 * Posted to the handler, so _msr_startSwipeCard runs on the handler's looper thread and not on
	 * the caller's thread.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable() {
	    @Override
	    public void run() {
	    	_msr_startSwipeCard();
	    }
	};
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs this
	 * object.
	 */
	private Handler handler 		= new Handler();

	/**
	 * Every public method returns 29696 while this is false; nothing here changes it.
	 */
	private boolean readyForNextCommand = true;

	/**
	 * Set to true only by the untimed swipe's transaction path; the timed variant leaves it
	 * untouched.
	 */
	public static boolean isCommandRunning = false;

	/**
	 * The untimed swipe resets this to 30; the timed swipe stores the caller's value. The Augusta
	 * adjustments in the timed swipe change only the parameter, not this field.
	 */
	private int timeout = 30;

	/**
	 * Selects the branch each swipe method takes and which setting methods are allowed (most
	 * accept only Augusta and UniPay).
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * When true, the timed Augusta swipe allows up to 7200 s instead of capping at 30 s.
	 */
	public static boolean _isThales = false;


	/**
	 * Returns 0 when a swipe was started or handed off, 29696 when busy, 1 when not connected, and
	 * otherwise a reader error code or a mapped send result.
	 */
	public int msr_startMSRSwipe(){
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		
		timeout = 30;
		// The result of the swipe itself is not known here; 0 only means the start was posted.
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			handler.post(runnableStartMSRSwipe);
			return 0;
		}
		else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
		){

			// Date and time come from two separate Calendar reads, so they can straddle a second
			// or midnight boundary.
			SimpleDateFormat sdf = new  SimpleDateFormat("yyMMdd");
			String date = sdf.format(Calendar.getInstance().getTime());
			
			SimpleDateFormat sdf2 = new  SimpleDateFormat("HHmmss");
			String time = sdf2.format(Calendar.getInstance().getTime());

			//emv transaction
			isCommandRunning = true;
			activateTransaction = true;
			emvTags = new HashMap<String, String>();
			emvTags.put("5F2A", "0840");
			emvTags.put("9F02", "000000000100");
			emvTags.put("9F1A", "0840");
			emvTags.put("9A", date);
			emvTags.put("9F21", time);
			emvTags.put("9C", "00");
			cardSwipeErrorCode = 0;
			// The transaction runs off the caller's thread; any error it reports reaches this
			// method only through cardSwipeErrorCode.
			Thread t = new Thread(new Runnable() { public void run() { activateTransaction(); } });
			t.start();
			
			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
					||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					){
				// The caller blocks here while the background transaction runs. The result below
				// is whatever cardSwipeErrorCode holds when the sleep ends, so a slower failure is
				// missed; the field is cleared before each transaction starts.
				try {
					Thread.sleep(1500);				
				} catch(InterruptedException ex) {
				}
			}
			else{
				try {
					Thread.sleep(800);				
				} catch(InterruptedException ex) {
				}
			}
			
			// Reading and then clearing leaves 0 for the next call, even if the background thread
			// writes again later.
			int ec = cardSwipeErrorCode;
			cardSwipeErrorCode =0;
			
			return ec;
		}
		else{
			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r;
			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK){
				// No timeout is passed on this path (0); the timed variant passes its timeout for
				// this device and for BTMAG.
				r = sendCommand_helper("00", 0, respData);
			}
			else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
				r = sendCommand_helper("02531A01310378", 0, respData);
			}
			else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				
				// Augusta needs two commands: the first is the same one msr_enableBufferMode sends
				// for enable without notify, and it must be ACKed before the start command is
				// sent.
				int returnCode;
				r =  sendCommand_helper("7353011A0132", 0, respData);
				if( r != TaskManager.TaskStartRet.SUCCESS) {
					return returnResult(r);
				}
				
				// A null reply gives 59136, and a single zero byte gives 3. If checkACK returns 0,
				// the error code is taken from the reply, and any other non-ACK value gives 9.
				if( respData.resData == null ) {
					return 59136;
				}
					
				if(respData.resData.length == 1 && respData.resData[0] == 0)
					return 3;

				returnCode = Common.Response.checkACK(respData.resData);
				if( 1 != returnCode ) {
					
					if(returnCode == 0)
						return Common.Response.ErrorCode(respData.resData);
					
					return 9;
				}
				
				// This result replaces r and is checked by the shared reply handling below.
				r =	sendCommand_helper("7346500130", 0, respData);
				
			}
			else{
				r = sendCommand_helper("73465130", 0, respData);
			}

			// UniJack and BTMAG replies are checked with checkUMACK, and all others with checkACK.
			// Only an ACK (1) posts the swipe runnable and returns 0.
			if(r == TaskManager.TaskStartRet.SUCCESS){

				if(respData.resData == null)
					return 59136;

				if(respData.resData.length == 1 && respData.resData[0] == 0)
					return 3;

				int returnCode;
				if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
					returnCode = Common.Response.checkUMACK(respData.resData);
				}else{
					returnCode = Common.Response.checkACK(respData.resData);
				}

				if( 1 == returnCode ) {
					handler.post(runnableStartMSRSwipe);
					return 0;
				}

				if(returnCode == 0)
					return Common.Response.ErrorCode(respData.resData);

				return 9;

			}

			// A send that did not succeed is turned into a status code by returnResult.
			return returnResult(r);
		}
	}

	/**
	 * Same flow as the untimed swipe, except that the timeout is kept, UniJack and BTMAG send it
	 * with their start command, and on Augusta it is adjusted and passed to _usb.
	 */
	public int msr_startMSRSwipe(int timeout){
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
        if(!device_isConnected()) {
            return 1;
        }
        
        this.timeout = timeout;
		if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			handler.post(runnableStartMSRSwipe);
			return 0;
		}
		else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III||
				connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
		){
		
			// The connection is checked a second time just before the transaction starts, and 1 is
			// returned if it has dropped.
			int ec = 1;
			    if(!device_isConnected()) {
                    return ec;      
			    }
			    
				SimpleDateFormat sdf = new  SimpleDateFormat("yyMMdd");
				String date = sdf.format(Calendar.getInstance().getTime());
				
				SimpleDateFormat sdf2 = new  SimpleDateFormat("HHmmss");
				String time = sdf2.format(Calendar.getInstance().getTime());

				//emv transaction
				activateTransaction = true;
				emvTags = new HashMap<String, String>();
				emvTags.put("5F2A", "0840");
				emvTags.put("9F02", "000000000100");
				emvTags.put("9F1A", "0840");
				emvTags.put("9A", date);
				emvTags.put("9F21", time);
				emvTags.put("9C", "00");
				cardSwipeErrorCode = 0;
				Thread t = new Thread(new Runnable() { public void run() { activateTransaction(); } });
				t.start();		
				if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
						||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						){
					try {
						Thread.sleep(1500);				
					} catch(InterruptedException ex) {
					}
				}
				else{
					try {
						Thread.sleep(800);				
					} catch(InterruptedException ex) {
					}
				}

				
		        ec = cardSwipeErrorCode;
		        cardSwipeErrorCode = 0;

				return ec;
		}
		else{
			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r;
	
			if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK){
				r = sendCommand_helper("00", timeout, respData);
			}
			else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
				r = sendCommand_helper("02531A01310378", timeout, respData);
			}
			else if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				int returnCode;
				// Unlike the UniJack and BTMAG paths, the Augusta commands are sent with timeout
				// 0. The timeout reaches the reader only through _usb below.
				r =  sendCommand_helper("7353011A0132", 0, respData);
				if( r != TaskManager.TaskStartRet.SUCCESS) {
					return returnResult(r);
				}
				
				if( respData.resData == null ) {
					return 59136;
				}
				
				if(respData.resData.length == 1 && respData.resData[0] == 0)
					return 3;

				returnCode = Common.Response.checkACK(respData.resData);
				if( 1 != returnCode ) {
					
					if(returnCode == 0)
						return Common.Response.ErrorCode(respData.resData);
					
					return 9;
				}
				
				r =	sendCommand_helper("7346500130", 0, respData);
				
				// swipe timeout for the USB reader: 5 s when unset, capped at 30 s (7200 s for Thales)
				if (timeout == 0) {
					timeout = 5;
					// The unset case becomes 5 + 5/4 = 6 s with integer division.
					timeout = timeout + (timeout / 4);
				} else if (timeout > 30) {
					if (_isThales) {
						if (timeout > 7200) {
							timeout = 7200;
						}
						// For Thales, 100 becomes 110 and 9000 is capped to 7200 and then becomes
						// 7210. Values of 30 or less take the last branch instead.
						timeout = timeout + 10;
					} else {
						timeout = 30;
						// A non-Thales value over 30, such as 45, is capped to 30 and becomes 30 +
						// 7 = 37.
						timeout = timeout + (timeout / 4);
					}
				} else {
					// For example, 20 becomes 25 and 10 becomes 12; a negative value, such as -8,
					// becomes -10.
					timeout = timeout + (timeout / 4);
				}
				// This runs after the start command has already been sent, and even if that send
				// failed.
				_usb.setTimeoutOfSwipeCard(timeout);
				
			}
			else{
				r = sendCommand_helper("73465130", 0, respData);
			}

			if(r == TaskManager.TaskStartRet.SUCCESS){
				
				if(respData.resData == null)
					return 59136;
	
				if(respData.resData.length == 1 && respData.resData[0] == 0)
					return 3;
	
				int returnCode;
				if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK||connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
					returnCode = Common.Response.checkUMACK(respData.resData);
				}
				else{
					returnCode = Common.Response.checkACK(respData.resData);
				}
	
				if( 1 == returnCode ) {
					
					handler.post(runnableStartMSRSwipe);
					
					return 0;
				}
	
				if(returnCode == 0)
					return Common.Response.ErrorCode(respData.resData);
	
				return 9;
			}
	
			return returnResult(r);
		}
	}
	
	/**
	 * Unlike the plain swipes, this path does not check the device kind. A null line is treated as
	 * empty, and the swipe runnable is posted only when returnACK gives 0.
	 */
	public int msr_startMSRSwipeWithDisplay(String UpperLine, String EncryptLine, String LowerLine) {

		if(!readyForNextCommand) {
			return 29696;
		}
		
        if(!device_isConnected()) {
            return 1;
        }

        if( UpperLine == null ) {
        	UpperLine = "";
        }
        if( EncryptLine == null ) {
        	EncryptLine = "";
        }
        if( LowerLine == null ) {
        	LowerLine = "";
        }
        
        // lines separated and terminated by the FS character
        String str = UpperLine + '\u001c' + EncryptLine + '\u001c' + LowerLine + '\u001c';
        
        // Three empty lines make a string of just the three separators (length 3), so at least one
        // line must have text.
        if(str.length() < 4 ) {
        	return 27392;
        }
        
        // The upper line is limited to 12 characters and the other two to 16; longer input returns
        // 27392 without sending anything.
        if( UpperLine.length() > 12) {
        	return 27392;
        }

        if( EncryptLine.length() > 16) {
        	return 27392;
        }
        
        if( LowerLine.length() > 16) {
        	return 27392;
        }
        
        ResDataStruct respData = new ResDataStruct();		
        
        // The length byte counts the separators. For example, "A" with two empty lines gives
        // length 4, so "04" is followed by the hex of "A" and three 1C bytes.
        TaskManager.TaskStartRet r = sendCommand_helper( "7346E130" + String.format("%02X", str.length()) + Common.asciiToHex(str), 0, respData );
		int ec = returnACK(r,respData);
		
		if(ec == 0) {		
			handler.post(runnableStartMSRSwipe);
		}
		
		return ec;
	}
	
	public int msr_setExpirationMask( boolean bIsSet ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		// Every setting method from here on, except the buffer-mode method, accepts only Augusta
		// and UniPay and returns 20 for any other reader.
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		// This is msr_setSetting with ID 0x50 and a one-byte value, 0x30 for set and 0x31 for
		// clear.
		String val = (bIsSet == true ? "30" : "31");
		
		ResDataStruct respData = new ResDataStruct();
		
		TaskManager.TaskStartRet r = sendCommand_helper( "7353015001" + val, 0, respData);
		return returnACK(r,respData);
	}
	
	public int msr_getExpirationMask( ResDataStruct respData ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		// This is the msr_getSetting command for ID 0x50.
		TaskManager.TaskStartRet r = sendCommand_helper("73520150", 0, respData);
		int ec = returnACK(r, respData);
		
		respData.statusCode = ec;
		// On success, the setting's value is taken from byte 4 of the reply after convertIDG;
		// statusCode carries the result either way.
		convertIDG(respData, 0);
		if(ec==0) {
			respData.settingValue = respData.resData[4];
		}
		
		return ec;
	}
	
	public int msr_setClearPANID( byte bPANIDStartPosition ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		ResDataStruct respData = new ResDataStruct();

		// This is msr_setSetting with ID 0x49. "%02X" on a byte gives two hex digits, including
		// for negative values.
		TaskManager.TaskStartRet r = sendCommand_helper("7353014901" + String.format("%02X", bPANIDStartPosition), 0, respData);
		return returnACK(r,respData);
	}
	
	public int msr_getSwipeForcedEncryptionOption( ResDataStruct respData ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		// This is the msr_getSetting command for ID 0x84. Its byte 4 is stored in encryptionOption
		// and not in settingValue.
		TaskManager.TaskStartRet r = sendCommand_helper("73520184", 0, respData);
		int ec = returnACK(r, respData);
		
		respData.statusCode = ec;
		convertIDG(respData, 0);
		if(ec==0) {
			respData.encryptionOption = respData.resData[4];
		}
		
		return ec;
	}
	
	public int msr_setSwipeForcedEncryptionOption( boolean bIsEncrypt0, boolean bIsEncrypt1, boolean bIsEncrypt2, boolean bIsEncrypt3 ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		ResDataStruct respData = new ResDataStruct();
		// Each flag sets one bit, from bit 0 to bit 3. For example, flags true, false, true, false
		// give 1 + 4 = 5, which is sent as "05".
		byte val = 0;
		val += bIsEncrypt0 == true ? 1 : 0;
		val += bIsEncrypt1 == true ? 2 : 0;
		val += bIsEncrypt2 == true ? 4 : 0;
		val += bIsEncrypt3 == true ? 8 : 0;
		
		TaskManager.TaskStartRet r = sendCommand_helper("7353018401" + String.format("%02X", val), 0, respData);
		return returnACK(r,respData);
	}
	
	public int msr_getSwipeMaskOption( ResDataStruct respData ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		// This is the msr_getSetting command for ID 0x86.
		TaskManager.TaskStartRet r = sendCommand_helper("73520186", 0, respData);
		int ec = returnACK(r, respData);
		
		respData.statusCode = ec;
		convertIDG(respData, 0);
		if(ec==0) {
			respData.settingValue = respData.resData[4];
		}
		
		return ec;
	}
	
	public int msr_setSwipeMaskOption( boolean bIsMask0, boolean bIsMask1, boolean bIsMask2 ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		ResDataStruct respData = new ResDataStruct();
		// Three flags fill bits 0 to 2. For example, all true gives 7, which is sent as "07".
		byte val = 0;
		val += bIsMask0 == true ? 1 : 0;
		val += bIsMask1 == true ? 2 : 0;
		val += bIsMask2 == true ? 4 : 0;
		
		TaskManager.TaskStartRet r = sendCommand_helper("7353018601" + String.format("%02X", val), 0, respData);
		return returnACK(r,respData);
	}
	
	public int msr_getClearPANID( ResDataStruct respData ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}		
				
		TaskManager.TaskStartRet r = sendCommand_helper("73520149", 0, respData);		
		int ec = returnACK(r, respData);
		
		respData.statusCode = ec;
		convertIDG(respData, 0);
		if(ec==0) {
			respData.settingValue = respData.resData[4];
		}
		
		return ec;
	}
	
	public int msr_getSetting( byte bSettingID, ResDataStruct respData ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		// A read command is "735201" followed by the setting ID in two hex digits. For example, ID
		// 0x4C gives "7352014C".
		TaskManager.TaskStartRet r = sendCommand_helper("735201" + String.format("%02X", bSettingID), 0, respData);
		int ec = returnACK(r, respData);
		
		respData.statusCode = ec;
		convertIDG(respData, 0);
		if(ec==0) {
			respData.settingValue = respData.resData[4];
		}
		
		return ec;
	}
	
	public int msr_setSetting( byte bSettingID, byte bVal ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		ResDataStruct respData = new ResDataStruct(); 
				
		// A one-byte write is "735301", the ID, a length of "01", and the value. For example, ID
		// 0x50 with value 0x30 gives "7353015001" followed by "30".
		TaskManager.TaskStartRet r = sendCommand_helper(
				"735301" + String.format("%02X", bSettingID) +
				"01" +
				String.format("%02X", bVal), 0, respData);
		
		return returnACK(r, respData);
	}
	
	public int msr_setSetting( byte bSettingID, byte [] val ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		// A null or empty array returns 27392 before anything is sent.
		if( val == null || val.length == 0 )
			return 27392;
		
		ResDataStruct respData = new ResDataStruct(); 
				
		// The length field counts the inner count byte plus the data. For example, {0x01, 0x02}
		// gives "03", then "02", then "0102".
		TaskManager.TaskStartRet r = sendCommand_helper(
				"735301" + String.format("%02X", bSettingID) +
				String.format("%02X", (val.length + 1)) + 
				String.format("%02X", val.length) +
				Common.getHexStringFromBytes(val), 0, respData);
		
		return returnACK(r, respData);
	}
	
	public int msr_setSwipeEncryption( byte bSwipeEncryptionID ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		ResDataStruct respData = new ResDataStruct(); 
		// The ID is offset by 0x30, so IDs 0 to 9 are sent as the ASCII digits '0' to '9'. For
		// example, 1 is sent as "31".
		byte bEcryptionID = (byte) (0x30 + bSwipeEncryptionID);
				
		TaskManager.TaskStartRet r = sendCommand_helper("7353014C01" + String.format("%02X", bEcryptionID), 0, respData);
		
		return returnACK(r, respData);
	}
	
	public int msr_getSwipeEncryption( ResDataStruct respData ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY ) {
			return 20;
		}
		
		// This is the msr_getSetting command for ID 0x4C.
		TaskManager.TaskStartRet r = sendCommand_helper("7352014C", 0, respData);		
		int ec = returnACK(r, respData);
		
		respData.statusCode = ec;
		convertIDG(respData, 0);
		if(ec==0) {
			respData.settingValue = respData.resData[4];
		}		
		return ec;
	}
	
	//this is special feature for Augusta's swipe card
	public int msr_enableBufferMode( boolean bIsEnable, boolean bIsNotify ) {
		
		if(!readyForNextCommand) {
			return 29696;
		}
		
		if(!device_isConnected()) {
			return 1;
		}
		// Only Augusta is accepted here; UniPay returns 20.
		if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ) {
			return 20;
		}
		
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        
        // The notify flag picks the final byte, 0x33 with notify and 0x32 without.
        if( bIsEnable ) {
            if( bIsNotify ) {
            	r = sendCommand_helper( "7353011A0133", 0, respData );
                return returnACK(r,respData);
            }
            else {
            	r = sendCommand_helper( "7353011A0132", 0, respData);
                return returnACK(r,respData);
            }
        }
        
        // Disabling sends nothing to the reader and returns 27136.
        return 27136;
	}
}
