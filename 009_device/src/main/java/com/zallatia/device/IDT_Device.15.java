/*
 * Drives magnetic-stripe and transaction commands for the reader type held in connectedDevice,
 * turning each call into hex command strings sent through sendCommand_helper and returning an
 * integer error code. Most methods follow one order: return 29696 when readyForNextCommand is
 * false (where checked), 20 for an unsupported device type and 1 when not connected; then set the
 * static isCommandRunning flag, call waitForNotification, send, clear the flag and map the reply
 * with returnACK or returnResult. Transaction starts and EMV-capable swipe starts instead fill
 * emvTags, run activateTransaction on a new thread, sleep a fixed time and return
 * cardSwipeErrorCode. Acknowledged swipe starts post runnableStartMSRSwipe to handler, so
 * _msr_startSwipeCard runs later on the handler's thread.
 */
package com.zallatia.device;
import android.os.Handler;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.usb.IDTechUsbHid;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDT_Device {

	/**
	 * USB link used here only by the Augusta branch of msr_startMSRSwipe(int), to pass it the
	 * padded swipe timeout.
	 */
	private IDTechUsbHid _usb = null;	

	/**
	 * Set to true just before a background thread is started to run activateTransaction.
	 */
	private boolean activateTransaction = false;
	/**
	 * Tag-to-hex-string map, replaced on every transaction or EMV swipe start before
	 * activateTransaction is launched.
	 */
	private Map<String, String> emvTags;
	/**
	 * When false, the guarded methods return 29696 before touching the device.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so one flag is shared by all instances; set before each command and cleared on paths
	 * that finish, but left set when a swipe is started asynchronously.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Swipe timeout in seconds; msr_startMSRSwipe() resets it to 30, while the overloads that take
	 * a timeout store the caller's value.
	 */
	private int timeout = 30;
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Static switch read only in the Augusta branch of msr_startMSRSwipe(int), where it raises the
	 * 30 second cap to 7200.
	 */
	public static boolean _isThales = false;
	
	/**
	 * Read and zeroed by the transaction starters after their fixed sleep, so each call reports
	 * only what was recorded since the previous read.
	 */
	private int cardSwipeErrorCode = 0;

	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that constructs
	 * this object; the swipe runnable runs there.
	 */
	private Handler handler = new Handler();
	/**
	 * Posted rather than called directly, so the start call returns before _msr_startSwipeCard
	 * runs.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable(){
		public void run(){
			_msr_startSwipeCard();
		}
	};

	/**
	 * 
	 * @Description Sends the track suffix message command for the given track (1, 2 or 3; any other value uses track 1)
	 * 
	 * @param int track
	 * @return error code, 0 on success
	 */
	public int msr_showTrackSuffixMessage(int track){
		// Device type is checked before the connection, so a disconnected non-BTMAG reader gets
		// 20, not 1.
		if(connectedDevice != DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		ResDataStruct respData = new ResDataStruct();
		TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();
		// Each case sends a fixed, prebuilt frame; track values outside 1 to 3 reuse the track 1
		// frame.
		switch(track){
		case 1:
			r = sendCommand_helper("0252370364",0, respData);
			break;
		case 2:
			r = sendCommand_helper("025238036B",0, respData);
			break;
		case 3:
			r = sendCommand_helper("025239036A",0, respData);
			break;
		default:
			r = sendCommand_helper("0252370364",0, respData);
			break;
		}
		isCommandRunning = false;

		return returnACK(r, respData);
	}

	/**
	 * 
	 * @Description Resets the settings for the swiper
	 * 
	 * @return error code, 0 on success
	 */
	public int msr_changeToDefault(){
		return msr_defaultAllSetting();
	}

	/**
	 * 
	 * @Description Sets the preamble. Preamble is used to identify the start of actual data
	 * 
	 * @param String data
	 * @return error code, 0 on success
	 */
	public int msr_setPreamble(String data){
		if(connectedDevice != DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		ResDataStruct respData = new ResDataStruct();
		TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();
		// The frame is 02, payload, 03, then the first element of getSUM_And_LRC computed over the
		// payload alone, so the checksum covers neither 02 nor 03; with data "0A" it is computed
		// over "53D202010A".
		List<String> list = Common.getSUM_And_LRC("53D20201" + data);
		String lrc = list.get(0);
		r = sendCommand_helper("0253D20201" + data + "03" + lrc,0, respData);
		isCommandRunning = false;

		return returnACK(r, respData);
	}

	/**
	 * 
	 * @Description Sets the postamble. Postamble is used to identify the end of the data string
	 * 
	 * @param String data
	 * @return error code, 0 on success
	 */
	public int msr_setPostamble(String data){
		if(connectedDevice != DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		ResDataStruct respData = new ResDataStruct();
		TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();
		// Same framing as msr_setPreamble with a different command prefix; data must already be
		// hex text, since it is spliced into the frame unchanged.
		List<String> list = Common.getSUM_And_LRC("53D30201" + data);
		String lrc = list.get(0);
		r = sendCommand_helper("0253D30201" + data + "03" + lrc,0, respData);
		isCommandRunning = false;

		return returnACK(r, respData);
	}

	/**
	 * 
	 * @Description Returns the MSR settings to the defaults.
	 * 
	 * @return error code, 0 on success
	 */
	public int msr_defaultAllSetting(){
		// Connection is checked before device type here, the reverse of the BTMAG-only setters.
		if(!device_isConnected()){
			return 1;
		}
		if(connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_BTMAG
				){
			return 20;
		}
		ResDataStruct respData = new ResDataStruct();
		TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();
		// BTMAG needs five commands in a row; each is sent only if the previous one returned
		// SUCCESS, and returnACK sees the result and response of the last one attempted.
		if(connectedDevice == DEVICE_TYPE.DEVICE_BTMAG){
			r = sendCommand_helper("025318034A",0, respData);
			if(r == TaskStartRet.SUCCESS){
				r = sendCommand_helper("0253D20201020381",0, respData);
				if(r == TaskStartRet.SUCCESS){
					r = sendCommand_helper("0253D30201030381",0, respData);
					if(r == TaskStartRet.SUCCESS){
						r = sendCommand_helper("0253190135037F",0, respData);
						if(r == TaskStartRet.SUCCESS){
							r = sendCommand_helper("025385013103E7",0, respData);
						}
					}
				}
			}
			isCommandRunning = false;
			return returnACK(r, respData);
		}
		else{
			// UniPay readers reset with a single command.
			r = sendCommand_helper("735300",0, respData);
		}
		isCommandRunning = false;
		return returnACK(r, respData);
	}

	/**
	 * 
	 * @Description Reads the setting of the desired function into response[0]
	 * 
	 * @param byte funcID
	 * @param byte[] response
	 * @return error code, 0 on success
	 */
	public int msr_getSingleSetting(byte funcID, byte[] response){
		int ec = 1;
		if(readyForNextCommand == false){
			return 29696;
		}
		if(!device_isConnected()){
			return 1;
		}
		if(connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB
				){
			return 20;
		}
		// Only these eight function IDs are accepted; anything else returns 4 without sending.
		// msr_setSingleSetting repeats the same list, so both must change together.
		if((funcID != (byte)0x49) && (funcID != (byte)0x4A) && (funcID != (byte)0x4B)
				&& (funcID != (byte)0x4C) && (funcID != (byte)0x50) && (funcID != (byte)0x7E) 
				&& (funcID != (byte)0x84) && (funcID != (byte)0x86)){
			return 4;
		}

		ResDataStruct respData = new ResDataStruct();
		byte[] _funcID = new byte[1];
		_funcID[0] = funcID;
		TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();
		// Command is 7352, length 01, then the ID as two hex digits; 0x4C gives "73520114C" minus
		// the extra digit, that is "7352014C".
		r = sendCommand_helper("7352" + "01" + Common.getHexStringFromBytes(_funcID),0, respData);

		ec = returnACK(r, respData);
		// On success the setting value is taken from byte index 8 of the reply; response needs at
		// least one element and is left untouched on failure.
		if(ec == 0){
			byte[] buff = respData.resData; 
			response[0] = buff[8];
		}
		isCommandRunning = false;
		return ec;
	}

	/**
	 * 
	 * @Description Sets the settings of the desired function to the given data
	 * 
	 * @param byte funcID, byte setData
	 * @return error code, 0 on success
	 */
	public int msr_setSingleSetting(byte funcID, byte setData){
		if(readyForNextCommand == false){
			return 29696;
		}
		if(!device_isConnected()){
			return 1;
		}
		if(connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB
				){
			return 20;
		}

		if((funcID != (byte)0x49) && (funcID != (byte)0x4A) && (funcID != (byte)0x4B)
				&& (funcID != (byte)0x4C) && (funcID != (byte)0x50) && (funcID != (byte)0x7E) 
				&& (funcID != (byte)0x84) && (funcID != (byte)0x86)){
			return 4;
		}

		ResDataStruct respData = new ResDataStruct();
		byte[] _funcID = new byte[1];
		_funcID[0] = funcID;
		byte[] _setData = new byte[1];
		_setData[0] = setData;
		TaskStartRet r;
		isCommandRunning = true;
		waitForNotification();
		// Length-prefixed ID and value: ID 0x4C with value 0x01 gives "7353014C0101".
		r = sendCommand_helper("7353" + "01" + Common.getHexStringFromBytes(_funcID) + "01" + Common.getHexStringFromBytes(_setData),0, respData);
		isCommandRunning = false;

		return returnACK(r, respData);
	}

	/**
	 * 
	 * @Description Requests a contactless transaction by starting an MSR swipe
	 * 
	 * @return error code, 0 on success
	 */
	public int ctls_startTransaction(){
		// Without amounts this overload just starts a swipe, sharing all of msr_startMSRSwipe's
		// device handling.
		return msr_startMSRSwipe();
	}

	/**
	 * 
	 * @Description Same as ctls_startTransaction
	 * 
	 * @return error code, 0 on success
	 */
	public int msr_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags){
		return ctls_startTransaction(amount, amtOther, type, timeout, tags);
	}

	/**
	 * 
	 * @Description Starts a transaction with the given amount, other amount, transaction type, timeout and TLV tags
	 * 
	 * @return error code, 0 on success
	 */
	public int ctls_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags){
		if(readyForNextCommand == false){
			return 29696;
		}
		if(!device_isConnected()){
			return 1;
		}
		isCommandRunning = true;
		waitForNotification();
		activateTransaction = true;
		// Stores the caller's timeout in the field; this method does not read it again.
		this.timeout = timeout;

		if(tags == null){
			tags = new byte[0];
		}
		// Values already present in the caller's TLV tags win; 9F02, 9C and 9F03 are filled from
		// the numeric arguments only when missing.
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tags);
		Map<String, byte[]> unencryptedTags = null;
		if(TLVDict != null){
			unencryptedTags = TLVDict.get("tags");
		}
		byte[] baAmount = null;
		if(unencryptedTags != null){
			baAmount = unencryptedTags.get("9F02");
		}

		byte[] baTransactionType = null;
		if(unencryptedTags != null){
			baTransactionType = unencryptedTags.get("9C");
		}
		
		// Converts the amount to cents through its decimal text, keeping at most two fraction
		// digits without rounding: 12.5 becomes "12.5", 1200 plus 5*10 gives 1250, and 1.239 gives
		// 100 plus 23, or 123.
		if(baAmount == null){
			baAmount = new byte[6];
			String strAmount = String.valueOf(amount);
			String[] numbers = strAmount.split("\\.");
			long lAmount = Long.valueOf(numbers[0]);
			lAmount *= 100;
			if(numbers.length > 1 && numbers[1] != null){
				if(numbers[1].length() == 1){
					lAmount += Long.valueOf(numbers[1]) * 10;
				}
				else if(numbers[1].length() == 2){
					lAmount += Long.valueOf(numbers[1]);
				}
				else{
					lAmount += Long.valueOf(numbers[1].substring(0, 2));
				}
			}
			// Packs cents into six BCD bytes, two decimal digits per byte from the right: 1250
			// gives 00 00 00 00 12 50. Digits beyond the twelfth are dropped.
			for(int i = 5; i >= 0; i--){
				int temp = (int)(lAmount % 100);
				byte bcd = (byte)((temp / 10 << 4) | (temp % 10));
				baAmount[i] = bcd;
				lAmount /= 100;
			}
			unencryptedTags.put("9F02", baAmount);
		}

		// Transaction type defaults to the low byte of type, so 0 gives 00.
		if(baTransactionType == null){
			baTransactionType = new byte[]{(byte)type};
			unencryptedTags.put("9C", baTransactionType);
		}

		byte[] baOtherAmount = null;
		if(unencryptedTags != null){
			baOtherAmount = unencryptedTags.get("9F03");
		}
		
		if(baOtherAmount == null){
			baOtherAmount = new byte[6];
			// The other amount is scaled directly in cents and rounded. 2.5 gives 250, which
			// becomes 00 00 00 00 02 50.
			long lAmount = Math.round(amtOther * 100);
			for(int i = 5; i >= 0; i--){
				int temp = (int)(lAmount % 100);
				byte bcd = (byte)((temp / 10 << 4) | (temp % 10));
				baOtherAmount[i] = bcd;
				lAmount /= 100;
			}
			unencryptedTags.put("9F03", baOtherAmount);
		}

		// Date and time are formatted as six-digit strings and then read as hex into three bytes
		// each, so 9A holds yyMMdd and 9F21 holds HHmmss as packed digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		String d = sdf.format(Calendar.getInstance().getTime());
		SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
		String d2 = sdf2.format(Calendar.getInstance().getTime());

		// 5F2A and 9F1A are overwritten with fixed two-byte values even when the caller supplied
		// them.
		byte[] newArray = new byte[2];
		newArray[0] = (byte)0x08;
		newArray[1] = (byte)0x40;
		unencryptedTags.put("5F2A", newArray);
		unencryptedTags.put("9A", Common.getBytesFromHexString(d));
		unencryptedTags.put("9F21", Common.getBytesFromHexString(d2));
		newArray = new byte[2];
		newArray[0] = (byte)0x15;
		newArray[1] = (byte)0x31;
		unencryptedTags.put("9F1A", newArray);

		// Replaced with a new map holding this call's tags as hex strings, rather than cleared and
		// refilled.
		emvTags = new HashMap<String, String>();
		Common.convertMapByteToMapString(unencryptedTags, emvTags);
		
		// activateTransaction runs on its own thread; this call waits a fixed 1500 ms and then
		// returns whatever cardSwipeErrorCode holds, so anything recorded after that wait is not
		// reported here.
		new Thread(new Runnable() {
			@Override
			public void run(){
				IDT_Device.this.activateTransaction();
			}
		}).start();
		try{
			Thread.sleep(1500);
		}
		catch(InterruptedException e){}
		int ec = cardSwipeErrorCode;
		cardSwipeErrorCode = 0;
		return ec;
	}

	/**
	 * 
	 * @Description Start detecting for card swipes using magstripe
	 * 
	 * @return error code, 0 on success
	 */
	public int msr_startMSRSwipe(){
		int ec = 0;
		if(readyForNextCommand == false){
			return 29696;
		}
		if(!device_isConnected()){
			return 1;
		}
		// This overload always uses a 30 second timeout.
		timeout = 30;
		isCommandRunning = true;
		waitForNotification();
		// UniMag readers need no start command: the swipe is posted to the handler and 0 is
		// returned at once.
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			handler.post(runnableStartMSRSwipe);
			return 0;
		}
		else if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III 
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI			
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP4880
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_BT
				){
			// EMV-capable readers start a swipe as a default transaction with fixed tags instead
			// of an MSR command; here the values go into emvTags directly as hex strings.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
			String d = sdf.format(Calendar.getInstance().getTime());
			SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
			String d2 = sdf2.format(Calendar.getInstance().getTime());

			activateTransaction = true;
			emvTags = new HashMap<String, String>();
			emvTags.put("5F2A", "0840");
			emvTags.put("9F02", "000000000100"); // $1.00
			emvTags.put("9F1A", "0840");
			emvTags.put("9A", d);
			emvTags.put("9F21", d2);
			emvTags.put("9C", "00");
			new Thread(new Runnable() {
				@Override
				public void run(){
					IDT_Device.this.activateTransaction();
				}
			}).start();
			// UNIPAY_III and UNIPAY_I_V get a 1500 ms wait, the other listed readers 800 ms,
			// before cardSwipeErrorCode is read and cleared.
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				try{
					Thread.sleep(1500);
				}
				catch(InterruptedException e){}
			}else{
				try{
					Thread.sleep(800);
				}
				catch(InterruptedException e){}
			}
			ec = cardSwipeErrorCode;
			cardSwipeErrorCode = 0;
			return ec;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskStartRet r;
		// Remaining readers get one start command, except Augusta, which first sends a setting
		// command that must be acknowledged before the swipe command goes out.
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK){
			r = sendCommand_helper("00",0, respData);
		}
		else if(connectedDevice == DEVICE_TYPE.DEVICE_BTMAG){
			r = sendCommand_helper("02531A01310378",0, respData);
		}else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			r = sendCommand_helper("7353011A0132",0, respData);
			if(r != TaskStartRet.SUCCESS){
				isCommandRunning = false;
				ec = returnResult(r);
				return ec;
			}
			// Reply checks run in order: no data gives 59136, a lone 0x00 byte gives 3, checkACK
			// returning 0 gives the device's error code, and any other non-1 result gives 9.
			if(respData.resData == null){
				isCommandRunning = false;
				ec = 59136;
				return ec;
			}
			if(respData.resData.length == 1){
				if(respData.resData[0] == (byte)0x00){
					isCommandRunning = false;
					ec = 3;
					return ec;
				}
			}
			// A result of 1 means acknowledged; execution falls through to the swipe command.
			int check = Common.Response.checkACK(respData.resData);
			if(1 == check){
			}
			else if(check == 0){
				isCommandRunning = false;
				ec = Common.Response.ErrorCode(respData.resData);
				return ec;
			}
			else{
				isCommandRunning = false;
				ec = 9;
				return ec;
			}
			r = sendCommand_helper("7346500130",0, respData);
		}
		else{
			r = sendCommand_helper("73465130",0, respData);
		}
		if(r == TaskStartRet.SUCCESS){
			if(respData.resData == null){
				isCommandRunning = false;
				ec = 59136;
				return ec;
			}
			if(respData.resData.length == 1){
				if(respData.resData[0] == (byte)0x00){
					isCommandRunning = false;
					ec = 3;
					return ec;
				}
			}
			int check = 0;
			// UniJack and BTMAG replies are checked with checkUMACK; the others use checkACK.
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK
					|| connectedDevice == DEVICE_TYPE.DEVICE_BTMAG){
				check = Common.Response.checkUMACK(respData.resData);
			}
			else{
				check = Common.Response.checkACK(respData.resData);
			}
			
			// On acknowledgment the swipe listener starts through the handler and isCommandRunning
			// stays set.
			if(1 == check){
				handler.post(runnableStartMSRSwipe);
				ec = 0;
			}
			else if(check == 0){
				isCommandRunning = false;
				ec = Common.Response.ErrorCode(respData.resData);	
			}
			else{
				isCommandRunning = false;
				ec = 9;
			}
		}
		else{
			// Send failures map through returnResult rather than returnACK.
			isCommandRunning = false;
			ec = returnResult(r);
		}
		return ec;
	}

	/**
	 * 
	 * @Description Start detecting for card swipes using magstripe
	 * 
	 * @param int timeout : seconds
	 * @return error code, 0 on success
	 */
	public int msr_startMSRSwipe(int timeout){
		int ec = 0;
		if(readyForNextCommand == false){
			return 29696;
		}
		if(!device_isConnected()){
			return 1;
		}
		// The field gets the caller's value; the Augusta branch below adjusts only the local copy
		// that it passes to the USB link.
		this.timeout = timeout;
		isCommandRunning = true;
		waitForNotification();
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			handler.post(runnableStartMSRSwipe);
			return 0;
		}
		else if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III 
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == DEVICE_TYPE.DEVICE_VENDI			
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP4880
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_BT
				){
			if( !device_isConnected() ){
				ec = 1;
				isCommandRunning = false;
				return ec;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
			String d = sdf.format(Calendar.getInstance().getTime());
			SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
			String d2 = sdf2.format(Calendar.getInstance().getTime());
			
			activateTransaction = true;
			emvTags = new HashMap<String, String>();
			emvTags.put("5F2A", "0840");
			emvTags.put("9F02", "000000000100"); // $1.00
			emvTags.put("9F1A", "0840");
			emvTags.put("9A", d);
			emvTags.put("9F21", d2);
			emvTags.put("9C", "00");
			new Thread(new Runnable() {
				@Override
				public void run(){
					IDT_Device.this.activateTransaction();
				}
			}).start();
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				try{
					Thread.sleep(1500);
				}
				catch(InterruptedException e){}
			}else{
				try{
					Thread.sleep(800); 
				}
				catch(InterruptedException e){}
			}
			ec = cardSwipeErrorCode;
			cardSwipeErrorCode = 0;
			return ec;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskStartRet r;
		// Only UniJack and BTMAG pass the timeout to the send itself; the other commands use 0.
		if(connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK){
			r = sendCommand_helper("00",timeout, respData);
		}
		else if(connectedDevice == DEVICE_TYPE.DEVICE_BTMAG){
			r = sendCommand_helper("02531A01310378",timeout, respData);
		}else if(connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA){
			r = sendCommand_helper("7353011A0132",0, respData);
			if(r != TaskStartRet.SUCCESS){
				isCommandRunning = false;
				ec = returnResult(r);
				return ec;
			}
			if(respData.resData == null){
				isCommandRunning = false;
				ec =  59136;
				return ec;
			}
			if(respData.resData.length == 1){
				if(respData.resData[0] == (byte)0x00){
					isCommandRunning = false;
					ec =  3;
					return ec;
				}
			}
			int check = Common.Response.checkACK(respData.resData);
			if(1 == check){
			}
			else if(check == 0){
				isCommandRunning = false;
				ec = Common.Response.ErrorCode(respData.resData); 
				return ec;
			}
			else{
				isCommandRunning = false;
				ec = 9;
				return ec;
			}
			r = sendCommand_helper("7346500130",0, respData);
			// Augusta swipe timeout is padded by a quarter: 0 becomes 5 plus 1, or 6; 20 becomes
			// 25; above 30 it is clamped to 30 plus 7, or 37, unless _isThales, where it is capped
			// at 7200 and given 10 more, so 10000 becomes 7210.
			if(timeout == 0){
				timeout = 5;
				timeout += timeout / 4;
			}else if(timeout > 30){
				if(_isThales){
					if(timeout > 7200){
						timeout = 7200; // can't support more than 2 hours timeout
					}
					timeout += 10;
				}else{
					timeout = 30;
					timeout += timeout / 4;
				}
			}else{
				timeout += timeout / 4;
			}
			// Called before r from the swipe command is examined below.
			_usb.setTimeoutOfSwipeCard(timeout);
		}
		else{
			r = sendCommand_helper("73465130",0, respData);	
		}
		if(r == TaskStartRet.SUCCESS){
			if(respData.resData == null){
				isCommandRunning = false;
				ec = 59136;
				return ec;
			}
			if(respData.resData.length == 1){
				if(respData.resData[0] == (byte)0x00){
					isCommandRunning = false;
					ec = 3;
					return ec;
				}
			}
			int check = 0;
			if(connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK
					|| connectedDevice == DEVICE_TYPE.DEVICE_BTMAG){
				check = Common.Response.checkUMACK(respData.resData);
			}
			else{
				check = Common.Response.checkACK(respData.resData);
			}
			
			// As in the no-argument overload, acknowledgment posts the swipe runnable and leaves
			// isCommandRunning set.
			if(1 == check){
				handler.post(runnableStartMSRSwipe);
				ec = 0;
			}
			else if(check == 0){
				isCommandRunning = false;
				ec = Common.Response.ErrorCode(respData.resData);
			}
			else{
				isCommandRunning = false;
				ec = 9;
			}
		}
		else{
			isCommandRunning = false;
			ec = returnResult(r);
		}
		return ec;
	}

}
