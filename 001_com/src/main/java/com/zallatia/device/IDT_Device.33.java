package com.zallatia.device;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.usb.IDTechUsbHid;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Issues msr_ commands to several reader types, branching on the static deviceType. Every method
 * returns a status code and refuses to start while readyForNextCommand or readyForCardSwipe is
 * false.
 */
public class IDT_Device {
	
	private final CommManagerAudio commManagerAudio;
	private final TaskManager taskManager;
	private static IDTechUsbHid usbHid = null;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerPINRequest pinRequestListener;
	private OnReceiverListenerLCD lcdListener;
	private byte commType = 4;
	private IDTReaderAudioJackInput reader = null;
	private boolean emvMode = false;
	
	private Map<String, String> emvTags;

	/**
	 * These flags are static, so every IDT_Device instance in the process shares them.
	 */
	public static boolean readyForNextCommand = true;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;

	private int timeoutSeconds = 30;
	
	public static boolean readyForCardSwipe = true;
	private boolean emvRetryEnabled = false;
	private boolean swipeCompleted = false;
	
	private static boolean fastEmvEnabled = false;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	public static boolean _isThales = false;
	private int errorCode = 0;
	
	private Handler handler = new Handler();
	/**
	 * The runnable is posted to handler, so pollSwipeStatus runs on the Looper thread that created
	 * this object, not on the caller's thread.
	 */
	private Runnable autoPollRunnable = new Runnable() {
		@Override
		public final void run() {
			IDT_Device.this.pollSwipeStatus();
		}
	};


	@SuppressLint("SimpleDateFormat")
	public int msr_startMSRSwipe(int timeout)
	{
		// The checks run in this order: busy, then connection, then auto-poll. A busy reader gets
		// 29696 even when disconnected.
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		if(isAutoPollOn)
		{
			return 27137;
		}
	
		if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
		{
			// If the first ping fails, NEO2_BT is pinged once more, and the second result is not
			// checked.
			int ret = device_pingDevice();
			if(ret!=0)
			{
				device_pingDevice();
			}
		}
	
		// From here on, every failure return must restore readyForCardSwipe, because while it is
		// false every msr_ call here returns 29696.
		fastEmvEnabled = false;
		swipeCompleted = false;
		commType = 4;
		timeoutSeconds = timeout;
		errorCode = 0;
		isCommandRunning = true;
		readyForCardSwipe = false;
		emvRetryEnabled = false;
		waitForIdle();
	
		if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB 
			|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V 
			|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
			|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI  || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
	                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
			|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
		{
			// Connection is rechecked after waitForIdle, and the flags set above are undone before
			// returning.
			if(!this.device_isConnected())
			{
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 1;
			}
	
			SimpleDateFormat newFormatDate =  new SimpleDateFormat("yyMMdd", Locale.US);
			String date=newFormatDate.format(Calendar.getInstance().getTime());
			SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss", Locale.US); 
			String time = sdfTime.format(Calendar.getInstance().getTime());
			
	
			emvMode = true;
		
			// A fresh map is built on each call, so the amount, currency and type tags are the
			// same for every swipe started here.
			emvTags = new HashMap<>();
			emvTags.put("5F2A", "0840");//Transaction Currency Code
			emvTags.put("9F02", "000000000100");//Amount, Authorised (Numeric)
			emvTags.put("9F1A", "0840");//Terminal Country Code
			emvTags.put("9C", "00");//Transaction Type
	
			
			// NEO2 types get DFEF37 instead of the date (yyMMdd) and time (HHmmss) tags.
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				emvTags.put("DFEF37", "01");
			}else{
				emvTags.put("9A", date);//Transaction Date
				emvTags.put("9F21", time);//Transaction Time
			}	
	
			// activateTransaction runs off the calling thread, and its early outcome is read back
			// through errorCode after the sleep below.
			new Thread(new Runnable() {
	
		        @Override
		        public void run() {
		        	activateTransaction();
		        }
		    }).start();

			
			// The caller is blocked for a fixed wait: 1500 ms for these two types and 800 ms for
			// the rest.
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				try{
		            Thread.sleep(1500);
				} catch(InterruptedException ex) {}
			}
			else 			
			{
				 try{
		                Thread.sleep(800);
				 } catch(InterruptedException ex) {}
			}
			
			// errorCode may have been set by the transaction thread meanwhile
			int result = errorCode;
			// A nonzero result restores readyForCardSwipe only. This path never clears
			// isCommandRunning.
			if(result != 0)
			{
				readyForCardSwipe = true;
			}
			
			return result;
		}
		else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
		{
			// UniMag types send no start command. The swipe is followed through pollSwipeStatus,
			// and the busy flags stay set.
			handler.post(autoPollRunnable);
			return 0;
		}
		else
		{
			TaskManager.TaskStartRet tmRet;
			
			ResDataStruct resp = new ResDataStruct();
		    
		    if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
			{
		    	String sendData = "00";
		    	tmRet = sendCommand(sendData, timeout, resp);
			}
		    else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
		    {
		    	String sendData = "02531A01310378";
			    tmRet = sendCommand(sendData, timeout, resp);
		    }
		    else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		    {
		    	// Sent with timeout 0. The open-swipe command is sent only after this reply is
		    	// acknowledged.
		    	tmRet = sendCommand("7353011A0132",0,resp);
		    	
		    	if(tmRet == TaskManager.TaskStartRet.SUCCESS)
				{
		    		if(resp.resData==null)
		    		{
		    			isCommandRunning = false;
						readyForCardSwipe = true;
		    			return 59136;
		    		}
		    		
		    		if(resp.resData.length==1 && resp.resData[0] == 0)
		    		{
		    			isCommandRunning = false;
						readyForCardSwipe = true;
		    			return 3;//User cancel
		    		}
		    		
					int bACK = Common.Response.checkACK(resp.resData);
					
					if(1 == bACK)
					{
						int swipeTimeout = 0;
						String hexCommand = "7346500130";//7346500130: open card swipe
						tmRet = sendCommand(hexCommand, 0,resp);
						
						// Swipe timeout rule: 0 becomes 6, and 1 to 30 gets a quarter added, so 8
						// gives 10 and 30 gives 37. Above 30 the value is 37 unless _isThales is
						// set, in which case the request is capped at 7200 and 10 is added, so
						// 9000 gives 7210.
						if(timeout == 0) swipeTimeout = 6;
						else if(timeout > 30)
						{
							if(_isThales)
							{
								if(timeout > 7200)
									timeout = 7200;
								swipeTimeout = timeout+10;
							}
							else
								swipeTimeout = 37;
						}
						else swipeTimeout = timeout+timeout/4;
						
						usbHid.setTimeoutOfSwipeCard(swipeTimeout);
					}
					else if (bACK == 0)
					{
						isCommandRunning = false;
						readyForCardSwipe = true;
						return Common.Response.ErrorCode(resp.resData);
					}
					else
					{
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 9;
					}
				}
		    	else
		    	{
		    		isCommandRunning = false;
		    		readyForCardSwipe = true;
		   			return mapTaskStartRet(tmRet);
		    	}
		    }
		    else
		    {
		    	String hexCommand = "73465130";
		    	tmRet = sendCommand(hexCommand, 0,resp);
		    }
	    	
			// For Augusta, tmRet and resp here come from the open-swipe command, not from the
			// first setting command.
			if(tmRet == TaskManager.TaskStartRet.SUCCESS)
			{
				if(resp.resData==null)
	    		{
					isCommandRunning = false;
					readyForCardSwipe = true;
	    			return 59136;
	    		}
				if(resp.resData.length==1 && resp.resData[0] == 0)
	    		{
					isCommandRunning = false;
					readyForCardSwipe = true;
	    			return 3;//User cancel
	    		}

				int bACK;
				// UniJack and BTMAG replies are checked with checkUMACK and all others with
				// checkACK. 1 means acknowledged, 0 carries an error code, and anything else
				// returns 9.
				if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
				{	
					bACK = Common.Response.checkUMACK(resp.resData);
				}
				else
				{
					bACK = Common.Response.checkACK(resp.resData);
				}
				
				if(1 == bACK)
				{
					// On success, polling starts and this method leaves both busy flags set.
					handler.post(autoPollRunnable);
					return 0;
				}
				else if (bACK == 0)
				{
					isCommandRunning = false;
					readyForCardSwipe = true;
					return Common.Response.ErrorCode(resp.resData);
				}
				else
				{
					isCommandRunning = false;
					readyForCardSwipe = true;
					return 9;
				}
			}
			else
			{
				isCommandRunning = false;
				readyForCardSwipe = true;
				return mapTaskStartRet(tmRet);
			}
		
		}
		
	}

	/**
	 * Starts a swipe with three display lines. Null counts as empty, and the lines may hold at
	 * most 12, 16 and 16 characters.
	 */
	public int msr_startMSRSwipeWithDisplay(String pLine1, String pLine2, String pLine3)	{
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		if(isAutoPollOn)
		{
			return 27137;
		}

		fastEmvEnabled = false;
		
		String sendData = "";
		if(pLine1==null) pLine1 = "";
		if(pLine2==null) pLine2 = "";
		if(pLine3==null) pLine3 = "";
		// Each line, even an empty one, is followed by 0x1C, so sendData has at least 3 characters
		// and the check below rejects three empty lines. The longest case is 12+16+16+3 = 47.
		char separator = 0x1C;
		sendData = pLine1+separator+pLine2+separator+pLine3+separator;
		
		if(sendData.length()<4)
		{
			return 27392;
		}
		if(pLine1.length() > 12)
		{
			return 27392;
		}
		if(pLine2.length() > 16)
		{
			return 27392;
		}
		if(pLine3.length() > 16)
		{
			return 27392;
		}
		
		int statusCode;
		TaskManager.TaskStartRet tmRet;
		ResDataStruct resp = new ResDataStruct();
		// The flags are set only after validation, so rejected input leaves the state untouched.
		isCommandRunning = true;
		readyForCardSwipe = false;
		
		waitForIdle();
		
		String hexCommand = "7346E130";
		// The character count is appended as unpadded hex: 20 gives 14 and 47 gives 2f.
		hexCommand = hexCommand + Integer.toHexString(sendData.length());
		hexCommand = hexCommand + Common.asciiToHex(sendData);
		
		tmRet = sendCommand(hexCommand, 0,resp);
		statusCode = mapResponseCode(tmRet, resp);
		
		// Only success starts polling. Failure restores both flags.
		if(statusCode == 0)
		{
			handler.post(autoPollRunnable);
		}
		else
		{
			isCommandRunning = false;
			readyForCardSwipe = true;
		}
		
		return statusCode;

	}

	public int msr_setExpirationMask(boolean bOn)	{
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;
			ResDataStruct resp = new ResDataStruct();
			int byteValue = bOn?0x30:0x31;//0x30 for ON, 0x31 for OFF

			// The setters clear isCommandRunning before mapping the result and never touch
			// readyForCardSwipe.
			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "73530150";
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteValue);
			tmRet = sendCommand(hexCommand, 0,resp);
			isCommandRunning = false;
			statusCode = mapResponseCode(tmRet, resp);
			return statusCode;
		}
		else
		{
			return 20;
		}
	}


	public int msr_getExpirationMask(ResDataStruct response)	{
		
		// A null response returns 27392 without recording a status. Later failures also write the
		// code into response.statusCode.
		if(response==null)
		{
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			response.statusCode = 29696;
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			response.statusCode = 1;
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "73520150";
			tmRet = sendCommand(hexCommand, 0,response);
			statusCode = mapResponseCode(tmRet, response);
			// parseResponseData runs whatever the status.
			parseResponseData(response,0);
			if(statusCode==0)
			{
				// resData[4] is read only when statusCode is 0, so a successful reply must hold at
				// least five bytes.
				response.settingValue = response.resData[4];
			}
			isCommandRunning = false;
			response.statusCode = statusCode;
			return statusCode;
		}
		else
		{
			response.statusCode = 20;
			return 20;
		}
	}
	
	
	public int msr_setClearPANID(byte byteValue) {
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;
			ResDataStruct resp = new ResDataStruct();

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "73530149";//Clear PAN ID: 0x49
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteValue);
			tmRet = sendCommand(hexCommand, 0,resp);
			isCommandRunning = false;
			statusCode = mapResponseCode(tmRet, resp);
			return statusCode;
		}
		else
		{
			return 20;
		}
	}
	
	public int msr_getSwipeForcedEncryptionOption(ResDataStruct response)	{
		
		if(response==null)
		{
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			response.statusCode = 29696;
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			response.statusCode = 1;
			return 1;
		}
		
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "73520184";
			tmRet = sendCommand(hexCommand, 0,response);
			statusCode = mapResponseCode(tmRet, response);
			parseResponseData(response,0);
			if(statusCode==0)
			{
				response.encryptionOption = response.resData[4];
			}
			isCommandRunning = false;
			response.statusCode = statusCode;
			return statusCode;
		}
		else
		{
			response.statusCode = 20;
			return 20;
		}
	}

	public int msr_setSwipeForcedEncryptionOption(boolean allTracks, boolean track1, boolean track2, boolean track3) {
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;
			ResDataStruct resp = new ResDataStruct();
			// Bit flags: all tracks 0x01, track 1 0x02, track 2 0x04, track 3 0x08. Tracks 1 and 2
			// give 0x06, sent as 06.
			byte byteVal = 0;
			if(allTracks) byteVal += 0x01;
			if(track1) byteVal += 0x02;
			if(track2) byteVal += 0x04;
			if(track3) byteVal += 0x08;
			
			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "73530184";//0x84: swipe forced encryption option
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteVal);
			tmRet = sendCommand(hexCommand, 0,resp);
			isCommandRunning = false;
			statusCode = mapResponseCode(tmRet, resp);
			return statusCode;
		}
		else
		{
			return 20;
		}
	}
	
	public int msr_getSwipeMaskOption(ResDataStruct response)	{
		
		if(response==null)
		{
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			response.statusCode = 29696;
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			response.statusCode = 1;
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "73520186";//0x86: swipe mask option
			tmRet = sendCommand(hexCommand, 0,response);
			statusCode = mapResponseCode(tmRet, response);
			parseResponseData(response,0);
			if(statusCode==0)
			{
				response.settingValue = response.resData[4];
			}
			isCommandRunning = false;
			response.statusCode = statusCode;
			return statusCode;
		}
		else
		{
			response.statusCode = 20;
			return 20;
		}
	}
	
	public int msr_setSwipeMaskOption(boolean byTrack1, boolean byTrack2, boolean byTrack3) {
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;
			ResDataStruct resp = new ResDataStruct();
			// Bit flags: track 1 0x01, track 2 0x02, track 3 0x04. All three give 07.
			byte byteVal = 0;
			if(byTrack1) byteVal += 0x01;
			if(byTrack2) byteVal += 0x02;
			if(byTrack3) byteVal += 0x04;
			
			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "73530186";//0x86: swipe mask option
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteVal);
			tmRet = sendCommand(hexCommand, 0,resp);
			isCommandRunning = false;
			statusCode = mapResponseCode(tmRet, resp);
			return statusCode;
		}
		else
		{
			return 20;
		}
	}
	
	public int msr_getClearPANID(ResDataStruct response)	{
		
		if(response==null)
		{
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			response.statusCode = 29696;
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			response.statusCode = 1;
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "73520149";
			tmRet = sendCommand(hexCommand, 0,response);
			statusCode = mapResponseCode(tmRet, response);
			parseResponseData(response,0);
			if(statusCode==0)
			{
				response.settingValue = response.resData[4];
			}
			isCommandRunning = false;
			response.statusCode = statusCode;
			return statusCode;
		}
		else
		{
			response.statusCode = 20;
			return 20;
		}
	}
	
	/**
	 * Reads the setting numbered byteIndex into response.settingValue.
	 */
	public int msr_getSetting(byte byteIndex, ResDataStruct response)	{
		if(response==null)
		{
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			response.statusCode = 29696;
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			response.statusCode = 1;
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "7352";
			// %02X prints a byte unsigned, so index -128 goes out as 80.
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteIndex);
			tmRet = sendCommand(hexCommand, 0,response);
			statusCode = mapResponseCode(tmRet, response);
			parseResponseData(response,0);
			if(statusCode==0)
			{
				response.settingValue = response.resData[4];
			}
			isCommandRunning = false;
			response.statusCode = statusCode;
			return statusCode;
		}
		else
		{
			response.statusCode = 20;
			return 20;
		}
	}
	
	
	/**
	 * Writes one byte to the setting numbered byteIndex.
	 */
	public int msr_setSetting(byte byteIndex, byte byteValue) {
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;
			ResDataStruct resp = new ResDataStruct();

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "7353";
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteIndex);
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteValue);
			tmRet = sendCommand(hexCommand, 0,resp);
			isCommandRunning = false;
			statusCode = mapResponseCode(tmRet, resp);
			return statusCode;
		}
		else
		{
			return 20;
		}
	}
	
	
	public int msr_setSetting(byte byteIndex, byte[] byteValue) {
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;
			
			// A null or empty value is rejected only for the two listed types. Other types get 20
			// before this check.
			if(byteValue==null || byteValue.length==0)
			{
				return 27392;
			}
			
			ResDataStruct resp = new ResDataStruct();

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "7353";
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteIndex);
			// Two length bytes precede the data: the total including the inner length byte, then
			// the data length. {0x12, 0x34} gives 0302 followed by 1234. Both fit in two hex
			// digits only while byteValue has at most 254 bytes.
			hexCommand = hexCommand + String.format(Locale.US, "%02X", byteValue.length+1);
			hexCommand = hexCommand + String.format(Locale.US, "%02X", byteValue.length);
			hexCommand = hexCommand + Common.getHexStringFromBytes(byteValue);
			tmRet = sendCommand(hexCommand, 0,resp);
			isCommandRunning = false;
			statusCode = mapResponseCode(tmRet, resp);
			return statusCode;
		}
		else
		{
			return 20;
		}
	}

	public int msr_setSwipeEncryption(byte byteIndex){
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		// UNIPAY_USB is accepted here, but msr_getSwipeEncryption returns 20 for it.
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;
			ResDataStruct resp = new ResDataStruct();

			isCommandRunning = true;
			waitForIdle();
			String hexCommand;
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
			{
				hexCommand = "7353";
				hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", (byte)0x4C);//0x4C: swipe encryption
				// UniPay takes the index as an ASCII digit, so 2 is sent as 32. Augusta gets the
				// raw byte under a different command.
				hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", (byte)(byteIndex+0x30));
				tmRet = sendCommand(hexCommand, 0,resp);
			}
			else
			{
				hexCommand = "78530103";
				hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", byteIndex);
				tmRet = sendCommand(hexCommand, 0,resp);
			}
			
			isCommandRunning = false;
			statusCode = mapResponseCode(tmRet, resp);
			return statusCode;
		}
		else
		{
			return 20;
		}
		
	
	}

	public int msr_getSwipeEncryption(ResDataStruct response){
		if(response==null)
		{
			return 27392;
		}
		
		if(!readyForNextCommand || !readyForCardSwipe)
		{
			response.statusCode = 29696;
			return 29696;
		}
		
		if(!this.device_isConnected())
		{
			response.statusCode = 1;
			return 1;
		}
		
		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY))
		{
			int statusCode;
			TaskManager.TaskStartRet tmRet;

			isCommandRunning = true;
			waitForIdle();
			String hexCommand = "7352";
			hexCommand = hexCommand + "01" + String.format(Locale.US, "%02X", (byte)0x4C);//0x4C: swipe encryption
			tmRet = sendCommand(hexCommand, 0,response);
			statusCode = mapResponseCode(tmRet, response);
			parseResponseData(response,0);
			if(statusCode==0)
			{
				response.settingValue = response.resData[4];
			}
			isCommandRunning = false;
			response.statusCode = statusCode;
			return statusCode;
		}
		else
		{
			response.statusCode = 20;
			return 20;
		}
		
	
	}


}
