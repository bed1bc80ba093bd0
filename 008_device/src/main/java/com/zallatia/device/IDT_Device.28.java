/*
 * Sends configuration and transaction-start commands to a connected card reader and turns each
 * outcome into an int return code. Most public methods first check connection state and the static
 * connectedDevice type. They then set isCommandRunning, call waitForNotification, send a hex
 * command string through sendCommand_helper, and pass the TaskStartRet plus the ResDataStruct
 * response to returnACK or returnResult. ctls_startTransaction takes one of two paths. On an
 * acknowledged command it posts the swipe start to a Handler. For one group of device types it
 * instead starts activateTransaction on a worker thread and reads cardSwipeErrorCode after a fixed
 * sleep. Static flags such as readyForCardSwipe, isCommandRunning and isAutoPollOn are shared by
 * every instance and gate later calls.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IDT_Device
{
	
	/**
	 * Starts at 4 for a new instance and is set to 1 by the no-argument ctls_startTransaction.
	 */
	private byte transactionInterface = 4;
	private boolean activateTransaction = false;
	/**
	 * Rebuilt by ctls_startTransaction for its worker-thread device group just before
	 * activateTransaction is started on a separate thread.
	 */
	private Map<String, String> emvTags;
	/**
	 * While this or readyForCardSwipe is false, msr_getSingleSetting, msr_setSingleSetting and
	 * ctls_startTransaction return 29696 without sending anything.
	 */
	private boolean readyForNextCommand = true;
	
	/**
	 * Static, so it applies to every instance; when true, ctls_startTransaction returns 27137
	 * before changing any state.
	 */
	public static boolean isAutoPollOn = false;
	
	/**
	 * Static and shared; the settings methods set it before waitForNotification and clear it only
	 * after the response has been received.
	 */
	public static boolean isCommandRunning = false;

	/**
	 * Reset to 30 on every call of the no-argument ctls_startTransaction.
	 */
	private int timeout = 30;
	
	/**
	 * Static; ctls_startTransaction clears it before sending and restores it on each failure path,
	 * while its success paths leave it false.
	 */
	public static boolean readyForCardSwipe = true;
	
	 private byte fromOtherTransaction = 0; // 2 when started from msr_startTransaction
	
	public static boolean _isFastEMV = false;
	
	
	/**
	 * Static, so the device type is shared by all instances; it decides which command strings
	 * every method builds.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	
	/**
	 * Zeroed by ctls_startTransaction before the worker thread starts and read back after the
	 * sleep; a nonzero value is returned to the caller.
	 */
	private int cardSwipeErrorCode = 0;
	


	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread constructing this
	 * object, so posted runnables run on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Posted rather than called directly, so _msr_startSwipeCard runs on the handler's thread
	 * instead of the caller's.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable() {
		public void run() {
			_msr_startSwipeCard();
		}
	};
	
	/**
	 * Only for BTMAG: returns 1 when not connected and 20 for any other device. Tracks 1 to 3 pick
	 * different command bytes, and any other track number falls back to the track 1 command.
	 */
	public int msr_setTrackSuffix(int track, String suffix)
	{
		if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG )
		{
			if ( !device_isConnected()){
				return 1;
			}
			ResDataStruct respData= new ResDataStruct();
			
			// A null suffix is sent as empty, which gives length bytes 0 and 1.
			if( suffix == null )
			{
				suffix = "";
			}
			
			
			
			byte[] len = new byte[2];
			// The suffix is hex text with two characters per byte. For example, "0D0A" gives
			// len[0]=2 and len[1]=3; an odd length drops the last character from the count.
			len[0] = (byte)(suffix.length()/2);
			len[1] = (byte)(len[0] + 1);
			
			String lenHex = Common.bytesToHex(len);
			
			isCommandRunning = true;
			
			waitForNotification();
			
			TaskManager.TaskStartRet ret;
			switch( track )
			{
				case 1:
				{
					// The LRC is the first list element and is computed over the body only,
					// without the "02" and "03" that wrap it in the frame.
					List<String> list = Common.getSUM_And_LRC("5337" + lenHex + suffix);
					String lrc = list.get(0);
					String stringSend = "02" + "5337" + lenHex + suffix + "03" + lrc;
					
					ret = sendCommand_helper(stringSend,0, respData);
					
				} break;
				case 2:
				{
					List<String> list = Common.getSUM_And_LRC("5338" + lenHex + suffix);
					String lrc = list.get(0);
					String stringSend = "02" + "5338" + lenHex + suffix + "03" + lrc;
					
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
				case 3:
				{
					List<String> list = Common.getSUM_And_LRC("5339" + lenHex + suffix);
					String lrc = list.get(0);
					String stringSend = "02" + "5339" + lenHex + suffix + "03" + lrc;
					
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
				default:
				{
					List<String> list = Common.getSUM_And_LRC("5337" + lenHex + suffix);
					String lrc = list.get(0);
					String stringSend = "02" + "5337" + lenHex + suffix + "03" + lrc;
					
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
					
			}
			
			
			
			// Reached only after a send; the not-connected return happens before the flag was ever
			// set.
			isCommandRunning = false;
			return returnACK(ret, respData);
		}
		else
			return 20;
	}
	/**
	 * Only for BTMAG. Each track uses one fixed, precomposed frame, and an unknown track reuses
	 * the track 1 frame.
	 */
	public int msr_showTrackPrefixMessage(int track)
	{
		if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG )
		{
			if ( !device_isConnected()){
				return 1;
			}
			ResDataStruct respData= new ResDataStruct();
			
			isCommandRunning = true;
			
			waitForNotification();
			
			TaskManager.TaskStartRet ret;
			switch( track )
			{
				case 1:
				{
					String stringSend = "0252340367";
					ret = sendCommand_helper(stringSend,0, respData);
					
				} break;
				case 2:
				{
					String stringSend = "0252350366";
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
				case 3:
				{
					String stringSend = "0252360365";
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
				default:
				{
					String stringSend = "0252340367";
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
					
			}
			
			
			
			isCommandRunning = false;
			return returnACK(ret, respData);
		}
		else
			return 20;
	}
	/**
	 * Same shape as msr_showTrackPrefixMessage, with a different fixed frame per track and track 1
	 * as the fallback.
	 */
	public int msr_showTrackSuffixMessage(int track)
	{
		if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG )
		{
			if ( !device_isConnected()){
				return 1;
			}
			ResDataStruct respData= new ResDataStruct();
			
			isCommandRunning = true;
			
			waitForNotification();
			
			TaskManager.TaskStartRet ret;
			switch( track )
			{
				case 1:
				{
					String stringSend = "0252370364";
					ret = sendCommand_helper(stringSend,0, respData);
					
				} break;
				case 2:
				{
					String stringSend = "025238036B";
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
				case 3:
				{
					String stringSend = "025239036A";
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
				default:
				{
					String stringSend = "0252370364";
					ret = sendCommand_helper(stringSend,0, respData);
				} break;
					
			}
			
			
			
			isCommandRunning = false;
			return returnACK(ret, respData);
		}
		else
			return 20;
	}
	/**
	 * Plain alias, so it follows every rule of msr_defaultAllSetting.
	 */
	public int msr_changeToDefault()
	{
		return msr_defaultAllSetting();
	}
	/**
	 * Only for BTMAG. A null preamble becomes empty and is appended after the fixed header, and
	 * the LRC covers the header plus the preamble.
	 */
	public int msr_setPreamble(String preamble)
	{
		if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG )
		{
			if ( !device_isConnected()){
				return 1;
			}
			ResDataStruct respData= new ResDataStruct();
			
			
			isCommandRunning = true;
			
			waitForNotification();
			
			if( preamble == null )
			{
				preamble = "";
			}
			
			List<String> list = Common.getSUM_And_LRC("53D20201" + preamble);
			String lrc = list.get(0);
			String stringSend = "0253D20201" + preamble  + "03" + lrc;
			
			TaskManager.TaskStartRet ret = sendCommand_helper(stringSend,0, respData);
			
			
			isCommandRunning = false;
			return returnACK(ret, respData);
		}
		else
			return 20;
	}
	/**
	 * Mirrors msr_setPreamble with a different fixed header byte.
	 */
	public int msr_setPostamble(String postamble)
	{
		if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG )
		{
			if ( !device_isConnected()){
				return 1;
			}
			ResDataStruct respData= new ResDataStruct();
			
			
			isCommandRunning = true;
			
			waitForNotification();
			
			if( postamble == null )
			{
				postamble = "";
			}
			
			List<String> list = Common.getSUM_And_LRC("53D30201" + postamble);
			String lrc = list.get(0);
			String stringSend = "0253D30201" + postamble  + "03" + lrc;
			
			TaskManager.TaskStartRet ret = sendCommand_helper(stringSend,0, respData);
			
			
			isCommandRunning = false;
			return returnACK(ret, respData);
		}
		else
			return 20;
	}
	public int msr_defaultAllSetting()
	{
		// Unlike the setters, the connection is checked before the device type, so a disconnected
		// unsupported device returns 1, not 20.
		if ( !device_isConnected()){
			return 1;
		}
		if ( !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
				&& !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
				&& !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
				&& !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
				&& !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB))	{
			return 20;
		}
		
		isCommandRunning = true;
		
		waitForNotification();
		
		if( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG )
		{
			
			ResDataStruct respData= new ResDataStruct();
			TaskManager.TaskStartRet ret = sendCommand_helper("025318034A", 0, respData);
			// Each later command is sent only if the previous one returned SUCCESS. Because
			// respData is reused, returnACK judges the last command actually sent.
			if(ret == TaskManager.TaskStartRet.SUCCESS){
				ret = sendCommand_helper("0253D20201020381", 0, respData);
				if( ret == TaskManager.TaskStartRet.SUCCESS){
					ret = sendCommand_helper("0253D30201030381", 0, respData);
					if( ret == TaskManager.TaskStartRet.SUCCESS){
						ret = sendCommand_helper("0253190135037F", 0, respData);
						if( ret == TaskManager.TaskStartRet.SUCCESS){
							ret = sendCommand_helper("025385013103E7", 0, respData);
						}
					}
				}
			}
			isCommandRunning = false;
			return returnACK(ret, respData);
		}
		else if ( (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
				|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)) {
			ResDataStruct respData= new ResDataStruct();
			// The second argument is 6 here and 0 on every other call shown; it is passed through
			// unchanged.
			TaskManager.TaskStartRet ret = sendCommand_helper("025318034A", 6, respData);
			
			isCommandRunning = false;
			return returnACK(ret, respData);
		}
		else {
			ResDataStruct respData= new ResDataStruct();
			// Reached only by DEVICE_UNIPAY and DEVICE_UNIPAY_USB, the remaining types allowed by
			// the check above.
			TaskManager.TaskStartRet ret = sendCommand_helper("735300", 0, respData);
			
			isCommandRunning = false;
			return returnACK(ret, respData);
		}
	}
	public int msr_getSingleSetting(byte funcID, byte[] response)
	{
		// Returns 29696 while a previous command or a card swipe is still pending.
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			return 29696;
		}
		if ( !device_isConnected()){
			return 1;
		}
		if ( !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
				&& !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)){
			return 20;
		}
		
		// A null or empty response array returns 4 without contacting the device. The accepted IDs
		// -124 and -122 are the signed-byte forms of 0x84 and 0x86.
		if( response != null && response.length >= 1){
			// only these setting IDs are accepted
			if( funcID == 73 || funcID == 74
					|| funcID == 75 || funcID == 76
					|| funcID == 80 || funcID == 126
					|| funcID == -124 || funcID == -122 ){
				ResDataStruct respData= new ResDataStruct();
				byte[] _funcID = {funcID};
				isCommandRunning = true;
				
				waitForNotification();
				
				// The query is "735201" followed by the single ID byte in hex.
				TaskManager.TaskStartRet ret = sendCommand_helper("735201" + Common.getHexStringFromBytes(_funcID), 0, respData);
				int ec = returnACK(ret, respData);
				if(ec == 0){
					// The value is taken from byte 8 of the reply, and only when returnACK
					// returned 0; otherwise response is left untouched.
					byte[] buff = respData.resData;
					response[0] = buff[8];
				}
				
				isCommandRunning = false;
				return ec;
			}
			else{
				return 4;
			}
		}
		else{
			return 4;
		}
	}

	/**
	 * Uses the same device and ID filters as msr_getSingleSetting; an ID outside the list returns
	 * 4.
	 */
	public int msr_setSingleSetting(byte funcID, byte setData)
	{
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			return 29696;
		}
		
		if ( !device_isConnected()){
			return 1;
		}
		if ( !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
				&& !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)){
			return 20;
		}
		
		// only these setting IDs are accepted
		if( funcID == 73 || funcID == 74
				|| funcID == 75 || funcID == 76
				|| funcID == 80 || funcID == 126
				|| funcID == -124 || funcID == -122 ){
			ResDataStruct respData= new ResDataStruct();
			
			
			
			byte[] _funcID = {funcID};
			byte[] _setData = {setData};
			isCommandRunning = true;
			
			waitForNotification();
			
			// The frame is "735301", then the ID byte, then "01", then the value byte, each ID and
			// value as hex. For example, ID 73 is byte 0x49.
			TaskManager.TaskStartRet ret = sendCommand_helper("735301" + Common.getHexStringFromBytes(_funcID)+"01"+Common.getHexStringFromBytes(_setData) ,0, respData);
			
			isCommandRunning = false;
			
			return returnACK(ret, respData);
		}

		return 4;
	}
	public int ctls_startTransaction()
	{
		if (readyForNextCommand == false || readyForCardSwipe == false) {
			return 29696;
		}
		if ( !device_isConnected()){
			return 1;
		}
		
		// Checked before any state is changed, so a refused call leaves every flag as it was.
		if(isAutoPollOn)
		{
			return 27137;
		}
		
		   _isFastEMV = false;
			
			this.timeout = 30;

			
			transactionInterface = 1;
			
			cardSwipeErrorCode = 0;
			
			isCommandRunning = true;
			
			// Cleared before sending so that concurrent starts and setting calls are refused with
			// 29696 until a path restores it.
			readyForCardSwipe = false;
			
			waitForNotification();
			
			String stringSend = "";
			
		   // No command is sent for these types. The swipe start is posted and 0 returned, leaving
		   // isCommandRunning and readyForCardSwipe as set above.
		   if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
				handler.post(runnableStartMSRSwipe);
				return 0;
			}
			else if( (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ) 
					|| (  connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
					|| ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
			
				// Date and time come from two separate Calendar reads in yyMMdd and HHmmss form;
				// for example, 14:05:09 formats as "140509".
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
				String d= sdf.format(Calendar.getInstance().getTime()); 
				SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.US);
				String d2= sdf2.format(Calendar.getInstance().getTime()); 
				
				activateTransaction = true;
				emvTags = new HashMap<String, String>();
				emvTags.put("9F02", "000000000100");	
			    // NEO2 devices get the DFEF37 tag instead of the date and time tags.
			    if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
	    				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
	    			 emvTags.put("DFEF37", "02"); 
	  		     }
	    		else{
	    			 emvTags.put("9A", d); 
						
					emvTags.put("9F21", d2);
	     		}

				emvTags.put("9C","00");
	    
				// The worker thread is not joined; the only result read back here is
				// cardSwipeErrorCode after the sleep.
				new Thread(new Runnable() {
	                public void run() {
	                	activateTransaction();
	                }
	            }).start();

				// The wait is 1500 ms for VP3300_AJ and UNIPAY_I_V and 800 ms for the others. An
				// interruption is ignored, so the code goes on to read the error code early.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
					try {
						// give the ctls start transaction time to finish
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						
					}
				} else {
					try {
						// give the ctls start transaction time to finish
						Thread.sleep(800);
					} catch (InterruptedException e) {
						
					}
				}
				
			    // If the worker has not written the field by now, the 0 set above is returned as
			    // success.
			    int ec = cardSwipeErrorCode;
			    if(ec != 0){
			    	readyForCardSwipe = true;
			    }
				return ec;
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK){
				stringSend = "00";
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
				stringSend = "02531A01310378";
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				// Augusta takes two steps. The first command must be acknowledged before
				// stringSend is replaced and sent through the shared path below.
				ResDataStruct respData= new ResDataStruct();
				stringSend = "7353011A0132";
			 
				TaskManager.TaskStartRet ret = sendCommand_helper(stringSend, 0, respData);
				if (ret != TaskManager.TaskStartRet.SUCCESS) {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return returnResult(ret);
				} else {
					// A null reply returns 59136 and a one-byte zero reply returns 3, with both
					// flags restored.
					if (respData.resData == null) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 59136;
					} else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 3;
					}

					int check = Common.Response.checkACK(respData.resData);

					// Only check==1 continues. A result of 0 returns the device's error code, and
					// any other result returns 9.
					if (1 == check) {
						stringSend = "7346500130";
					} else if (0 == check) {
						isCommandRunning = false;
						readyForCardSwipe = true;
						int errorCode = Common.Response.ErrorCode(respData.resData);
						return errorCode;
					} else {
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 9;
					}
				}
			}
			else {
				// Every device type not matched above uses this command.
				stringSend = "73465130";
			}
			
			// This shared send path handles UNIJACK, BTMAG, the Augusta second step and the
			// fallback command, with the same null and single-zero-byte checks.
			ResDataStruct respData= new ResDataStruct();
			TaskManager.TaskStartRet ret = sendCommand_helper(stringSend, 0, respData);
			if( ret == TaskManager.TaskStartRet.SUCCESS){
				if (respData.resData == null) {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 59136;
				}
				else if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 3;
				}
				int check  = 0;
				// UNIJACK and BTMAG replies are parsed with checkUMACK; all others use checkACK.
				if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
					check = Common.Response.checkUMACK(respData.resData);
				}
				else{

					check = Common.Response.checkACK(respData.resData);
				}
				// On an acknowledgement the swipe start is posted and 0 returned, with
				// isCommandRunning still true and readyForCardSwipe still false.
				if(1 == check){
					handler.post(runnableStartMSRSwipe);
					return 0;
				} else if (0 == check) {
					isCommandRunning = false;
					readyForCardSwipe = true;
					int errorCode = Common.Response.ErrorCode(respData.resData);
					return errorCode;
				} else {
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 9;
				}
			}
			else{
				// A failed send restores both flags and maps the TaskStartRet through returnResult
				// instead of returnACK.
				isCommandRunning = false;
				readyForCardSwipe = true;
				return returnResult(ret);
			}
		
		
	}
	
	
	/******************************************************************************************************************
	 * <br>Description:   
	 *    	 Starts the magnetic stripe reader (MSR) transaction.
	 * <br> 
	 * @param amount: transaction amount
	 * @param amtOther: other amount
	 * @param type: transaction type
	 * @param timeout: timeout in sec.
	 * @param tags: additional tags
	 * @return a return code. 
	 * </br> 
	 ******************************************************************************************************************/
	public int msr_startTransaction(double amount, double amtOther,
			int type, int timeout, byte[] tags)
	{
		// Delegates with isFastEMV set to false.
		return msr_startTransaction(amount, amtOther, type, timeout, tags, false);
	}
	public int msr_startTransaction(double amount, double amtOther,
			int type, int timeout, byte[] tags, boolean isFastEMV)
	{
		// Marks the start as coming from this method before delegating; the field is not reset
		// here afterwards.
		fromOtherTransaction = 2;
		return ctls_startTransaction(amount, amtOther, type, timeout, tags, isFastEMV);
	}
	
	/**
	 * Delegates to the six-argument overload with isFastEMV set to false.
	 */
	@SuppressLint("SimpleDateFormat")
	public int ctls_startTransaction( double amount, double amtOther, 
			int type, int timeout, byte[] tags)
	{
		return ctls_startTransaction( amount,  amtOther,  type,  timeout,  tags, false);
	}
	
}
