/*
 * Starts card reads on the connected reader: a contactless/EMV transaction or a magnetic-stripe
 * swipe. Both entry points first check the shared busy flags, then set readyForCardSwipe false and
 * isCommandRunning true, then call waitForNotification. The EMV path and most MSR paths fill
 * emvTags and run activateTransaction on a new thread. They then sleep and return whatever
 * cardSwipeErrorCode holds. The other MSR paths either post runnableStartMSRSwipe to the handler
 * or send a device-specific command and check its acknowledgement first.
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

public class IDT_Device 
{
	/**
	 * Tag-to-hex-string map, rebuilt on each start before the background thread runs
	 * activateTransaction.
	 */
	private Map<String , String> emvTags;
	/**
	 * Static, so one reader type is shared by every instance; most branches below key on it.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Reset to 0 before each start and read back after the sleep; any nonzero value becomes the
	 * method's result.
	 */
	private int cardSwipeErrorCode = 0;
	
	/**
	 * Chosen per call from fromOtherTransaction, the device type and isVP3310; in the non-device
	 * NEO2 case it is also copied into tag DFEF37.
	 */
	private byte transactionInterface = 4;
	private boolean activateTransaction = false;
	private boolean readyForNextCommand = true;
	private int timeout = 30;
	private boolean isDeviceTransaction = false;
	/**
	 * Read and cleared at the top of ctls_startTransaction, so a value affects only the next call.
	 */
	private byte fromOtherTransaction = 0;

	/**
	 * These static flags are shared across instances; readyForCardSwipe and isCommandRunning act
	 * as the busy guard for both start methods.
	 */
	public static boolean _isFastEMV = false;
	public static boolean isPassthroughModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
	private boolean isVP3310 = false;
	

	// Runnable to insert the MSR Card Swipe event async
	private Handler handler = new Handler();
	/**
	 * Posted through handler so _msr_startSwipeCard runs on the looper thread that built this
	 * object, not on the caller's stack.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable() {
		public void run() {
			_msr_startSwipeCard();
		}
	};

	/**
	 * Returns 0 or an error code. Codes that come from the checks below are returned before any
	 * state changes, except the oversized-tags case, which first undoes the busy flags.
	 */
	@SuppressLint("SimpleDateFormat")
	public int ctls_startTransaction( double amount, double amtOther, int type, int timeout, byte[] tags,boolean isFastEMV) 
	{
		// Consumed before any early return, so even a rejected call clears the pending value.
		byte fot =  fromOtherTransaction;
		fromOtherTransaction = 0;
		
		// Refuses to start while a previous command or swipe is still in progress.
		if (readyForNextCommand && readyForCardSwipe) {
		}
		else
		{
			return 29696;
		}
		
		if( false == device_isConnected() )
		{
			return 1;
		}
		
		if( isAutoPollOn  || isPassthroughModeOn)
		{
			return 27137;
		}
		
		// VP8800 accepts a timeout up to 12216; every other device is limited to one byte, 0 to
		// 255.
		if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
		{
			if(timeout < 0 || timeout > 12216) {
				return 27392;
			}
		}
		else if(timeout < 0 || timeout > 255) {
			return 27392;
		}
		
		if(type < 0 || type > 255) {
			return 27392;
		}
		
		// The upper bound is the largest value with twelve digits including cents, which is what
		// the six BCD bytes below can hold.
		if(amount > 9999999999.99 || amount < 0.0) {
			return 27392;
		}
		
		if(amtOther > 9999999999.99 || amtOther < 0.0) {
			return 27392;
		}
		
		cardSwipeErrorCode = 0;

		// Busy flags are set before waitForNotification and before the tag checks, which is why
		// the oversized-tags branch must restore them.
		isCommandRunning = true;
		readyForCardSwipe = false;
		
		waitForNotification();
		activateTransaction = true;
		this.timeout = timeout;		
		_isFastEMV = isFastEMV;
		
		// A null tag array is treated as an empty one; more than 2032 bytes is rejected.
		if (tags == null)
			tags = new byte[]{};
		else if (tags.length > 2032)
		{
			isCommandRunning = false;
			readyForCardSwipe = true;
			return 27392;
		}
		
		// fot 1 marks a device transaction on interface 6 (VP3310) or 7. fot 2 gives 4 on VP8800,
		// else 1. Any other value gives 1 on VP8800, else 2.
		if( fot == 1)
		{
			isDeviceTransaction = true;
			if( isVP3310)
			{
				transactionInterface = 6;
			}
			else
			{
				transactionInterface = 7;
			}
			
		}
		else if( fot == 2)
		{
			isDeviceTransaction = false;
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				transactionInterface = 4;
			}
			else
			{
				transactionInterface = 1;
			}
		}
		else
		{
			isDeviceTransaction = false;
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
			{
				transactionInterface = 1;
			}
			else
			{
				transactionInterface = 2;
			}
		}
		
		// Parses the caller's TLV bytes; only the "tags" sub-map is used from here on.
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
		Map<String, byte[]> unencryptedTags = null;
		
		if (TLVDict != null)
			unencryptedTags = TLVDict.get("tags");

		byte[] baAmount = null;
		byte[] baTransactionType = null;
		// Caller-supplied amount and type are kept only at their expected lengths (6 and 1 bytes);
		// otherwise they are rebuilt from the arguments.
		if(unencryptedTags != null) {
			baAmount = unencryptedTags.get("9F02");
			baTransactionType = unencryptedTags.get("9C");
			//check amount tag value
			if(baAmount != null && baAmount.length != 6) {
				baAmount = null;
			}
			//check type of transaction
			if (baTransactionType != null && baTransactionType.length != 1) {
				baTransactionType = null;
			}
		}
		
		if (baAmount == null) {
			baAmount = new byte[6];
			// Example: 12.5 formats as "12.50", giving 12 * 100 + 50 = 1250 cents.
			String strAmount = String.format(Locale.US, "%.2f", amount);
			
			String[] numbers = strAmount.split("\\.");
			Long lAmount = Long.valueOf(numbers[0]);
			lAmount *= 100;
			
			// With the %.2f format the fraction always has two digits, so the other branches only
			// guard unexpected input.
			if (numbers.length > 1 && numbers[1] != null) {
				if(numbers[1].length() == 1) {
					lAmount += Long.valueOf(numbers[1]) * 10;
				} else if (numbers[1].length() == 2) {
					lAmount += Long.valueOf(numbers[1]);
				} else {
					lAmount += Long.valueOf(numbers[1].substring(0, 2));
				}
			}
			
			// Packs two decimal digits per byte from the right: 1250 becomes 00 00 00 00 12 50.
			for (int i = 5; i >= 0; i--) {
				int temp = (int) (lAmount % 100);
				byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
				baAmount[i] = bcd;
				lAmount= lAmount / 100;
			}
			
			unencryptedTags.put("9F02", baAmount);
		}
		
		if (baTransactionType == null) {
			// The type argument was range-checked to 0..255, so the byte cast keeps its value.
			baTransactionType = new byte[] {(byte)type};
			unencryptedTags.put("9C", baTransactionType);
		}

		byte[] baOtherAmount = null;
		if(unencryptedTags != null) {
			baOtherAmount = unencryptedTags.get("9F03");
			//check amount tag value
			if(baOtherAmount != null && baOtherAmount.length != 6) {
				baOtherAmount = null;
			}
		}
		
		// Other amount is encoded the same way as the main amount, into tag 9F03.
		if (baOtherAmount == null) {
			baOtherAmount = new byte[6];
			String strOtherAmount = String.format(Locale.US, "%.2f", amtOther);
			
			String[] numbers = strOtherAmount.split("\\.");
			Long lOtherAmount = Long.valueOf(numbers[0]);
			lOtherAmount *= 100;
			
			if (numbers.length > 1 && numbers[1] != null) {
				if(numbers[1].length() == 1) {
					lOtherAmount += Long.valueOf(numbers[1]) * 10;
				} else if (numbers[1].length() == 2) {
					lOtherAmount += Long.valueOf(numbers[1]);
				} else {
					lOtherAmount += Long.valueOf(numbers[1].substring(0, 2));
				}
			}
			
			for (int i = 5; i >= 0; i--) {
				int temp = (int) (lOtherAmount % 100);
				byte bcd = (byte) (((temp / 10) << 4) | (temp % 10));
				baOtherAmount[i] = bcd;
				lOtherAmount= lOtherAmount / 100;
			}
			
			unencryptedTags.put("9F03", baOtherAmount);
		}
		
		
		// current date and time 
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
		String d = sdf.format(Calendar.getInstance().getTime());
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
		String d2 = sdf2.format(Calendar.getInstance().getTime());

		// NEO2 readers get no date or time tags here; they are driven by DFEF37 and DFEF3C
		// instead.
		if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
		{
			byte[] dfef37 = unencryptedTags.get("DFEF37");
			if( dfef37 != null && dfef37.length == 1 )
			{
				// If the caller's one-byte DFEF37 has bit 0x04 set, a missing or empty DFEF3C
				// defaults to 01 00 60.
				if( (dfef37[0] & 0x04) ==  0x04 )
				{
					byte[] dfef3c = unencryptedTags.get("DFEF3C");
					if( dfef3c == null || dfef3c.length == 0 )
					{
						dfef3c = new byte[3];
						dfef3c[0] = 0x01; 
						dfef3c[1] = 0x00;		
						dfef3c[2] = 0x60;
						unencryptedTags.put("DFEF3C", dfef3c);
					}
				}
			}
			else
			{
				// With no valid caller DFEF37, a device transaction sets it to 6 or 7 and defaults
				// DFEF3C as above. Otherwise it copies transactionInterface.
				if( isDeviceTransaction )
				{
					if( isVP3310 )
					{
						dfef37 = new byte[1];
						dfef37[0] = 0x06;
						unencryptedTags.put("DFEF37", dfef37);
					}
					else
					{
						dfef37 = new byte[1];
						dfef37[0] = 0x07;
						unencryptedTags.put("DFEF37", dfef37);
					}
					
					byte[] dfef3c = unencryptedTags.get("DFEF3C");
					if( dfef3c == null || dfef3c.length == 0 )
					{
						dfef3c = new byte[3];
						dfef3c[0] = 0x01;
						dfef3c[1] = 0x00;
						dfef3c[2] = 0x60;
						unencryptedTags.put("DFEF3C", dfef3c);
					}
				}
				else
				{
					dfef37 = new byte[1];
					dfef37[0] = (byte) transactionInterface;
					unencryptedTags.put("DFEF37", dfef37);
				}
				
			}
		}
		else
		{
			byte[] baDate = null;
			byte[] baTime = null;
			if(unencryptedTags != null) {
				baDate = unencryptedTags.get("9A");
				baTime = unencryptedTags.get("9F21");
				
				//check date tag value length
				if(baDate != null && baDate.length != 3) {
					baDate = null;
				}
	
				//check time tag value length
				if (baTime != null && baTime.length != 3) {
					baTime = null;
				}
			}
			
			if (baDate == null) {
				unencryptedTags.put("9A", Common.getBytesFromHexString(d));
			}
			
			if (baTime == null) {
				unencryptedTags.put("9F21", Common.getBytesFromHexString(d2));
			}
		}


		// Converts the byte tags to strings for activateTransaction, which runs on its own thread
		// so this call can return.
		emvTags = new HashMap<String,String>();
		Common.convertMapByteToMapString(unencryptedTags, emvTags);
		new Thread(new Runnable() 
		{
            public void run() 
            {
            	activateTransaction();
            }
        }).start();
		
		// Waits a fixed 1.5 s so an early failure from the thread can land in cardSwipeErrorCode;
		// interruption is ignored.
		try { Thread.sleep(1500);} catch (InterruptedException e) { }
		int ec = cardSwipeErrorCode;
		// On error only readyForCardSwipe is restored; isCommandRunning is left as it is.
		if( ec != 0)
			readyForCardSwipe = true;
		
		return ec;
	}

	@SuppressLint("SimpleDateFormat")
	public int msr_startMSRSwipe()
	{
		if (readyForNextCommand && readyForCardSwipe) {
		}
		else
			return 29696;
		
		if( false == device_isConnected() )
		{
			return 1;
		}
		
		// Unlike the EMV start, passthrough mode is not checked here.
		if( isAutoPollOn)
		{
			return 27137;
		}
		
		// A swipe always uses fixed settings: no fast EMV, a 30-unit timeout and interface 4.
		_isFastEMV = false;
		timeout =  30;
		transactionInterface = 4;
		
		cardSwipeErrorCode = 0;
		isCommandRunning = true;
		readyForCardSwipe = false;

		waitForNotification();
		
		// UniMag and UniMag Pro do NOT use the following command
		
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
		{
			// For UniMag readers no command is sent; the swipe starts asynchronously and 0 is
			// returned at once.
			handler.post(runnableStartMSRSwipe);
			return 0;
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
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
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
		{
			
			// current date and time 
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
			String d = sdf.format(Calendar.getInstance().getTime());
			
			SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
			String d2 = sdf2.format(Calendar.getInstance().getTime());

			activateTransaction = true;
			emvTags = new HashMap<String,String>();
			// These readers run the swipe as a transaction with fixed tags: amount 000000000100,
			// type 00, and either DFEF37 01 (NEO2) or the current date and time.
			emvTags.put("9F02", "000000000100");
			
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{				
				emvTags.put("DFEF37", "01");
			}
			else
			{
				emvTags.put("9A", d);
				emvTags.put("9F21", d2);
			}

			emvTags.put("9C", "00");

			new Thread(new Runnable() 
			{
	            public void run() 
	            {
	            	activateTransaction();
	            }
	        }).start();
			
			// VP3300_AJ and UNIPAY_I_V wait 1.5 s before reading the error code; the others wait
			// 800 ms.
			if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V )
			{
				try { Thread.sleep(1500);} catch (InterruptedException e) { }
			}
			else
			{
				try { Thread.sleep(800);} catch (InterruptedException e) { }
			}
			
			int ec = cardSwipeErrorCode;
			if( ec != 0)
				readyForCardSwipe = true;
			
			return ec;
		}
		else
		{
			// For all remaining readers a device-specific command is sent synchronously and its
			// response decides the result.
			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r;
			
			String cmd;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
				//start swiping no parameter passed
				cmd = "00";
				r = sendCommand_helper(cmd, 0, respData);
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				cmd = "02531A01310378";
				r = sendCommand_helper(cmd, 0, respData);
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
					
				// Augusta needs two commands: the second is sent only after the first is
				// acknowledged, and its response goes through the shared checks below.
				cmd = "7353011A0132";
				r = sendCommand_helper(cmd, 0, respData);
				
				// For each response, null returns 59136 and a single 00 byte returns 3. An ack
				// result of 1 continues, 0 returns the code parsed from the response, and anything
				// else returns 9. Every failure clears the busy flags first.
				if(r == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null){
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 59136;
					}
					
					if(respData.resData.length ==1 && respData.resData[0] == 0x00){
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 3;
					}
					
					int check = Common.Response.checkACK(respData.resData);
					
					if ( 1 == check) {
						cmd = "7346500130";
						r = sendCommand_helper(cmd, 0, respData);
					} else {
						if (check == 0) {
							isCommandRunning = false;
							readyForCardSwipe = true;
							return Common.Response.ErrorCode(respData.resData);
						} else {
							isCommandRunning = false;
							readyForCardSwipe = true;
							return 9;
						}
					}
				} else {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnResult(r);
				}
			} else {
				cmd = "73465130";
				
				r = sendCommand_helper(cmd, 0, respData);
				
			}
			
			if(r == TaskManager.TaskStartRet.SUCCESS) {
				
				if (respData.resData == null){
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 59136;
				}
				
				if(respData.resData.length ==1 && respData.resData[0] == 0x00){
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 3;
				}
				
				int check;
				// UniJack and BTMag responses use a different acknowledgement check from the other
				// readers.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG ) {
					check = Common.Response.checkUMACK(respData.resData);
				} else {
					check = Common.Response.checkACK(respData.resData);
				}
				
				if ( 1 == check) {
					//post the event to start the card swipe.
					handler.post(runnableStartMSRSwipe);
					return 0;
				} else {
					if (check == 0) {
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
			else
			{
				isCommandRunning = false;
				readyForCardSwipe = true;
				// A command that could not be started returns the code that returnResult maps from
				// the task status.
				return returnResult(r);
			}
		}
	}
}
