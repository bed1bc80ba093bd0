/*
 * Drives a card reader over a serial port. findRS232Device opens the port from shared-preference
 * settings; init, initWithThread or the retrying CheckDeviceThread call it. Outgoing commands pass
 * through write, which splits long commands into 64-byte frames behind a lead byte. The readers
 * rebuild replies by dropping each frame's first byte, and results go back through the _msg
 * callback. Shared state links these steps: waitingForResult allows one swipe or command at a
 * time, waitingForBulkTransfer marks a stream access in progress so close() can wait for it, and
 * toClose makes readers and writers return at their next check.
 */
package com.zallatia.device.rs232;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** Detects the RS232 reader and provides methods to send commands, 
 * read responses, and enable/disable card data polls.
 */

public final class RS232Controller {
	private static final String TAG = "SDK::RS232 Controller";
	/**
	 * Checked right after the port opens in findRS232Device; when it is false the new port is
	 * closed again and the open reports failure. It is static, so one setting covers every
	 * controller.
	 */
	public static boolean libRS232Avail = true;
	
	private Context ctx = null;
	private final String _name;
	/**
	 * Default baud rate as text, used only when the preferences hold no BAUDRATE entry; it is
	 * parsed with Integer.decode, so hex with a 0x prefix is also accepted.
	 */
	private final String _baudrate;
	private final int _flags;
	
	private PendingIntent pi;
	private IntentFilter mComFilter = null;
	/**
	 * Non-null only between a successful findRS232Device and close(); nearly every read and write
	 * method treats null as no reader and returns 0, false or null.
	 */
	private SerialPort mSerialPort = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;

	private IDTechRS232Msg _msg = null;
	private RS232ControllerMsg _comMsg = null;
	private CheckDeviceThread checkThread;
	
	/**
	 * Set while a swipe poll runs; every command sender refuses while it is true and then clears
	 * it on each of its return paths.
	 */
	private boolean waitingForResult = false;
	/**
	 * Raised around each available, read or write on the port streams and lowered afterward;
	 * close() sleeps in a loop until it is false before closing the port.
	 */
	private boolean waitingForBulkTransfer = false;
	/**
	 * Set by close() and cleared only by a successful open in findRS232Device; readers and writers
	 * test it before touching a stream and return 0 while it is set.
	 */
	private boolean toClose = false;
	/**
	 * Compared against swipeCount in SwipeDataReceiver, where each empty read adds one; a single
	 * count spans two 100 ms sleeps plus readMSR's wait of up to six 50 ms checks.
	 */
	private int swipeTimeoutSec;
	private int swipeCount = 0;
	private SwipeDataReceiver swipeThread;
	private byte[] swipeBuffer;
	/**
	 * Shared 4096-byte scratch buffer: read, read_org, read_KioskIII and readForRKI zero it,
	 * readBuffer and readMSR replace it, and fitsFrames reads header bytes 13 and 14 as the last
	 * read left them.
	 */
	private byte[] temp;

	private listenForDataOnThread listenThread = null;
	
    /**
     * For direct control
     */
    public void externalConnect(){		
    	// Acts only in bypass mode and only with a status callback present; it sets the static
    	// allowReceiverCallback flag before reporting the attach.
    	if(IDT_Device.getUSBBypass()&&(_comMsg != null)){
    		IDT_Device.allowReceiverCallback = true;
    		this._comMsg.onDeviceAttached();
    	}
    }
    
    /**
     * For direct control
     */
    public void externalDisconnect(){
    	if(IDT_Device.getUSBBypass()&&(_comMsg != null)){
    		this._comMsg.onDeviceDetached();
    	}
    }
    
    /**
     * For direct control
     */
    public void externalDeviceNotFound(){
    	if(IDT_Device.getUSBBypass()&&(_comMsg != null)){
    		this._comMsg.onDeviceNotFound();
    	}    	
    }
	
    /**
     * Constructor of RS232 Controller.
     * 
     * @param context  (The application context of the activity). 
     * @param msg callback of receiving card information from SDK.
     * @param RS232Controller callback of status changed between the device and the controller
     * @param name name of the shared preferences that may hold the device path ("DEVICE") and baud rate ("BAUDRATE")
     * @param baudrate baudrate of the device
     * @param flags flags of the device
     */
	public RS232Controller(Context context, IDTechRS232Msg msg, RS232ControllerMsg RS232Controller, 
			String name, String baudrate, int flags) {
		// The RS232Controller parameter is the status callback that receives attach, detach and
		// not-found events; msg receives responses and card data.
		ctx = context;		
		_name = name;
		_baudrate = baudrate;
		_flags = flags;		
		_msg = msg;
		_comMsg = RS232Controller;				
		
		// Both buffers hold 4096 bytes, the limit that the readers check their copies against.
		swipeBuffer = new byte[4096];
		temp = new byte[4096];
		swipeTimeoutSec = 200;
		// Posting through the main looper means the attach callback from initWithThread runs on
		// the UI thread, even when detection runs on CheckDeviceThread.
		mainHandler = new Handler(context.getMainLooper() );
	}

	/**
	 * Assigned in the constructor; Java runs field initializers before the constructor body, so
	 * this null initializer does not overwrite that assignment.
	 */
	private Handler mainHandler = null;
	
	Runnable deviceAttached = new Runnable(){
		public void run(){
			UMLog.i(TAG, "Sending attached for device_filter");
	    	_comMsg.onDeviceAttached();			    	
		}
	};
	 
     /*-----------------------------------------------------------*/
     /*  Device Detection Section			
      * This section will handle device detection. There 
      * are two possible scenarios used to manage this, 
      * each with its side effects.
      * 
      * 1. threaded initialization - caller will not block and will 
      * wait for a callback with device information
      * 
      * 2.single-threaded initialization - caller will block and a
      * result will be returned
      * 
      * */	
    /**
	  *  * Initial function (Work with initWithThread, another is init).
	  */
	
	public boolean init() {
		// Blocking detection: a failure sends the not-found callback on the caller's thread, and a
		// success sends no attached callback, unlike initWithThread.
		if (findRS232Device()) {
			UMLog.i(TAG,"RS232 device is found.");
			return true;
		} else {
			UMLog.i(TAG,"RS232 device is not found.");
			_comMsg.onDeviceNotFound();
			return false;
		}
	}
	
	/**
	 * Static guard shared by all controllers. While one initWithThread call is in progress, any
	 * other call returns false at once instead of trying to open the port.
	 */
	private static boolean _inThreadLoop = false;
	
	/**
	  *  * Initial function (work with init).
	  */
	
	public boolean initWithThread() {
		if  (_inThreadLoop) {
			return false;
		}
		
		_inThreadLoop = true;
		
		if (findRS232Device()) {
			UMLog.i(TAG, "RS232 device is found.");
			UMLog.i(TAG, "Sending attached for device_filter");
			// The attach is posted rather than called, so it arrives later on the main thread,
			// after this method has returned true.
			mainHandler.post(deviceAttached);

			// The guard is cleared on both paths so that the next retry from CheckDeviceThread can
			// run.
			_inThreadLoop = false;
			return true;
		} else {
			_inThreadLoop = false;
			return false;
		}
	}

	/**
	  *  * Start thread to check connection. 
	  * 
	  * */
	
	public void startCheckingConnection() {
		// In bypass mode, attach and detach arrive through externalConnect and externalDisconnect
		// instead, so no detection thread is started.
		if(IDT_Device.getUSBBypass()){
			return;
		}
		
		UMLog.i(TAG,"SDK starts monitoring if reader is connected.");
		// Each call starts a new thread; that thread stops once mSerialPort is set by any path.
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}

	private boolean registered = false;
	
	/**
	  *  * To check receiver is registered, only for internal use.
	  * @return false or true if receiver is registered.
	  * 
	  * */
	
	public boolean isRegistered() {
		if(IDT_Device.getUSBBypass()){
			return true;
		} else {
			return registered;
		}
	}

	/**
	  *  * Marks the receiver as registered. 
	  * 
	  * */
	
	public void registerReceiver() {
		registered = true;
	}

	/**
	  *  * Marks the receiver as unregistered and closes the serial port. 
	  * 
	  * */
	
	public void unregisterReceiver() {
		// In bypass mode only the flag changes and the port is left open.
		if(IDT_Device.getUSBBypass()){
			registered = false;
			return;
		}
		
		UMLog.i(TAG,"A Broadcast receiver unregistered.");

		// close() blocks until any stream access in progress has finished.
		close();

		mComFilter = null;
		registered = false;
	}

	/**
	  *  * To start thread to poll card data from the reader.
	  * @return true for success, false for fail.
	  * 
	  * */
	
	public boolean enableSwipe() {	
		// Refuses when no port is open, or while an earlier swipe or command still holds
		// waitingForResult.
		if (null == mSerialPort || waitingForResult) {
			return false;
		}						
			
		UMLog.i(TAG,"SDK starts polling card data from reader.");
		
		if(swipeThread!=null){
			// The earlier receiver is only flagged to stop and is not waited for; it leaves the
			// loop at its next check.
			swipeThread.close();					
		}
		
		swipeThread = new SwipeDataReceiver();
		// Set before the thread starts, so command senders are refused from here until the thread
		// finishes and clears the flag.
		waitingForResult = true;
		swipeCount = 0;
		swipeThread.start();			
		
		return true;
	}

	
	/**
	 * Returns true without starting anything if a listener is already running, so repeated calls
	 * leave at most one running listener.
	 */
	public boolean enableListen()
	{
		if (null == mSerialPort) {
			return false;
		}
		
		UMLog.i(TAG,"SDK starts listening card data from reader.");
		
		// If the old thread is still winding down after disableListen, a new thread is started
		// in its place.
		listenForDataOnThread oldThread = listenThread;
		if (null == oldThread || !oldThread.isRunning)
		{
			listenThread = new listenForDataOnThread();
			// isRunning is set before start(), so a disableListen call made right after this one
			// finds a running thread to stop.
			listenThread.isRunning = true;
			listenThread.start();
			
		}
		return true;
	}

	
	/**
	 * Returns false only when no listener exists. Stopping is cooperative: the loop exits at its
	 * next isRunning check, after any sleep or command already in progress.
	 */
	public boolean disableListen(){
		UMLog.i(TAG,"SDK stops listening card data from reader.");
		if (null == listenThread)
       	{
    		return false;
    	}
		// listenThread is cleared by the thread itself once it has stopped.
		listenThread.isRunning = false;
		return true;
	}
	
	/**
	 * Always returns true and leaves resp_data untouched.
	 */
	public boolean enableRead(int transactionTimeout, ResDataStruct resp_data){
		return true;

	}
	
	/**
	 * prevTime is supplied by the caller, so time spent before this call already counts against
	 * transactionTimeout, which is in seconds. Each cycle tries _readMessage, which can itself
	 * wait about 300 ms, and then sleeps 100 ms.
	 */
	public boolean readMessage(int transactionTimeout, long prevTime,
			ResDataStruct resp_data, boolean ignoreLCDMsg1){
		if (null == mSerialPort) {
			return false;
		}
		// A one-byte placeholder makes resData non-null even after a timeout or cancel.
		resp_data.resData = new byte[1];
		
		byte[] buff = new byte[4096];
		int res = 0;
		long currentTime = System.currentTimeMillis();						
		
		// With transactionTimeout 5, the loop continues while no more than 5000 ms have passed
		// since prevTime.
		while (((currentTime - prevTime) <= transactionTimeout*1000)) {
			// Cancellation returns true, the same value as success, and resData is still the
			// one-byte placeholder.
			if(IDT_Device.isTransactionRead&&(IDT_Device.emvCancelTransaction||IDT_Device.cancelTransaction)){
				Log.i(TAG, "## Transaction Cancelled ");
				return true;   
			}
						
			res = _readMessage(buff);

			if (res > 0) {
				break;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	     	
			currentTime = System.currentTimeMillis();
		}
		
		// A break on received data skips the last time update, so only a loop that ran out of time
		// fails here.
		if ((currentTime - prevTime) > transactionTimeout*1000) {
			return false;
		}
		
		if (res > 0) {			
			resp_data.resData = null;
			resp_data.resData = new byte[res];
			System.arraycopy(buff, 0, resp_data.resData, 0, res);			
			
			UMLog.i("**getResponse**", Common.base16Encode(resp_data.resData));
			_msg.com_onReceiveMsgGetResponse(resp_data.resData);					
			return true;
		}

		return false;
	}

	/**
	 * Clears waitingForResult at once, so commands can be sent while the swipe thread is still
	 * finishing its current read.
	 */
	public void disableSwipe() {
		UMLog.i(TAG,"SDK stops polling card data from reader.");
		if(swipeThread!=null){
			swipeThread.close();					
		}
		
		waitingForResult = false;
	}

	public boolean isSwipeEnabled() {
		return waitingForResult;
	}

	/**
	 * The value is compared with swipeCount, which counts empty poll cycles of the swipe thread.
	 */
	public void setTimeoutOfSwipeCard(int timeout) {
		UMLog.i(TAG,"Timeout for card swipe changed to "+timeout+" seconds.");
		swipeTimeoutSec = timeout;
	}
		
	/**
	 * Reads one chunk and, if it has the expected header, removes the first byte of every 64-byte
	 * frame into resp_data.resData; on any failure resData stays null.
	 */
	public void readBuffer(ResDataStruct resp_data) {
		resp_data.resData = null;
    	if (null == mSerialPort || null == mInputStream) {
            return;
        }
    	
		// A fresh zeroed buffer keeps the backward search for 0x03 from finding one left behind by
		// an earlier read.
		temp = new byte[4096];
        int res = 0;
        
        if (toClose) {
			return;
		}

        int availbytes = 0;
        int tries = 0;
        try{
        	// Calls available() up to six times, 50 ms apart, which is about 300 ms in all.
        	while ((availbytes == 0) && (tries < 6)) {
        			availbytes = mInputStream.available();
        			
        			tries++;
        			
        			try {
        				Thread.sleep(50);
        			} catch (InterruptedException e) {
        			}
        		}
        	
        	// Returns as soon as the sixth check has been made, so data has to show up within the
        	// first five checks.
        	if (tries >= 6) {
        		return;
        	}
        	
        	res = mInputStream.read(temp);
        }catch(IOException e){
        	res = 0;
        }
        
        waitingForBulkTransfer = false;
        
        // Parsing needs more than 7 bytes, with 2 at temp[1] and 6 at temp[4].
        if (res > 7) {
        	if (temp[1] != 2 || temp[4] != 6) {
				return;
			}        	
        } else {
        	return;
        }
        
        // The search runs backward over the whole buffer, but the bytes after res are still zero,
        // so it finds the last 0x03 that was actually read.
        int end = -1;
        for (int i = temp.length - 1; i >= 0; i--) {
			if (temp[i] == 0x03) {
				end = i;
				break;
			}
		}
        
        if (end > 7) {
			byte[] buffer = new byte[end + 1];
			System.arraycopy(temp, 0, buffer, 0, end + 1);
			
			// Worked example: end 99 gives a 100-byte buffer, which is 2 frames (64 + 36) and 98
			// data bytes. Frame 0 copies bytes 1..63 to 0..62; frame 1 copies 100 % 64 - 1 = 35
			// bytes from 65 to 63..97.
			int packetCount64 = buffer.length / 64;
			if (buffer.length % 64 != 0) {
				packetCount64++;
			}
			
			byte[] data = null;

			// Every 64-byte packet carries one leading byte that is dropped
			int cardDataStructLen = buffer.length-packetCount64;
			
			data = new byte[cardDataStructLen];
			
			for (int i = 0; i < packetCount64; i++) {
				int copyLen = 63;
				if (i == packetCount64 - 1 && buffer.length % 64 != 0) {
					copyLen = buffer.length % 64 - 1;
				}
				System.arraycopy(buffer, 0 + 64 * i + 1, data, 63 * i,
						copyLen);				
			}
			resp_data.resData = data;
        }
	}
	
	/**
	 * Opens the port at most once; while mSerialPort is set it returns true without reopening.
	 */
	public boolean findRS232Device() {
		if(mSerialPort == null) {							
			// The port and baud rate may be set in the shared preferences named by the constructor.
			SharedPreferences sp = ctx.getSharedPreferences(_name, Context.MODE_PRIVATE);
			String path = sp.getString("DEVICE", "/dev/ttyHSL3");
			// A non-numeric BAUDRATE makes Integer.decode throw NumberFormatException, and that
			// exception propagates to the caller.
			int baudrate  = Integer.decode(sp.getString("BAUDRATE", _baudrate));
			
	    	/* Check parameters */
			if ( (path.length() == 0) || (baudrate == -1)) {

				return false;
			}
	    	
			try {
				// A SecurityException or IOException leaves mSerialPort null and returns false, so
				// CheckDeviceThread will try again later.
				mSerialPort = new SerialPort(new File(path), baudrate, 0);
				
				if (!RS232Controller.libRS232Avail) {
					mSerialPort.close();
					mSerialPort = null;
					return false;
				}
			} catch (SecurityException e) {
				mSerialPort = null;
				return false;
			} catch (IOException e) {
				mSerialPort = null;
				return false;
			} 

			mInputStream = mSerialPort.getInputStream();
			mOutputStream = mSerialPort.getOutputStream();   		    
			// Re-enables reads and writes after an earlier close().
			toClose = false;
			return true;
		}
		return true;
	}
	
	/**
	 * Sleep lengths in milliseconds. sendCommand applies both, before and after its write;
	 * sendCommandOnly applies only preSendDelay. They are static and shared by all controllers.
	 */
	public static int preSendDelay = 0;
	public static int postSendDelay = 0;

	/**
	 * Writes the command between two 10 ms sleeps and reads nothing. It returns null in every
	 * case.
	 */
	public byte[] PAT_wakeup_sendCommand(byte[] commndToSend, int milliToWaitForAck){

		if (null == mSerialPort || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (commndToSend != null) {
			write(commndToSend, commndToSend.length);
		}
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		return null;

	}
	
	/**
	 * Writes a command, then polls read() every 50 ms for Common.commandTime seconds. It returns
	 * the reply, a one-byte {0} array on timeout, or null on refusal, on cancel, or when the loop
	 * ends without data.
	 */
	public byte[] sendCommand(byte[] commndToSend, int milliToWaitForAck){

		if (null == mSerialPort || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}				
		
		try {
			Thread.sleep(preSendDelay);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		byte[] returnData = null;
		byte[] buff = new byte[4096];
		int res = 0;

		if (commndToSend != null) {
			write(commndToSend, commndToSend.length);
		}
		
		UMLog.i("**send command**", Common.base16Encode(commndToSend));
		long prevTime = System.currentTimeMillis();
		long currentTime = prevTime;						
		
		try {
			Thread.sleep(postSendDelay);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// The window starts just after the write, so postSendDelay counts toward it; a commandTime
		// of 3 gives 3000 ms.
		while (((currentTime - prevTime) <= Common.commandTime * 1000.0)) {
			if(IDT_Device.getCancelTransaction()){
				returnData = null;
				waitingForResult = false;
				return returnData;
			}
						
			res = read(buff);
			
			if (res > 0) {
				// read() returns the reply without its first wire byte, so buff[10] lines up with
				// commndToSend[11]. Only replies longer than 12 bytes are checked this way.
				if(res>12){				

					// Skip responses that do not match the sent command
					if(buff[10] != commndToSend[11])
					{
						// A mismatched reply is dropped, and polling goes on within the same time
						// window.
						res = 0;
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						currentTime = System.currentTimeMillis();
						continue;
					}
				}				
				break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			currentTime = System.currentTimeMillis();
		}
		
		// A timeout returns a non-null one-byte {0}, whereas a cancel returns null.
		if ((currentTime - prevTime) > Common.commandTime * 1000.0) {
			returnData = null;
			returnData = new byte[1];
			returnData[0] = 0;
			
			return returnData;
		}
		
		if (res > 0) {
			returnData = null;
			returnData = new byte[res];
			System.arraycopy(buff, 0, returnData, 0, res);			
			
			waitingForResult = false;	
			
			UMLog.i("**getResponse**", Common.base16Encode(returnData));
			
			// The response callback fires on the calling thread before the reply is returned.
			_msg.com_onReceiveMsgGetResponse(returnData);			
		
			return returnData;
		}

		UMLog.i("**getResponse**", "NULL");
		waitingForResult = false;
		
		return null;
	}
	
	/**
	 * Writes after preSendDelay, reads nothing, clears waitingForResult and returns null in every
	 * case.
	 */
	public byte[] sendCommandOnly(byte[] commndToSend, int milliToWaitForAck){

		if (null == mSerialPort || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}				
		
		
		try {
			Thread.sleep(preSendDelay);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}				
		
		if (commndToSend != null) {
			write(commndToSend, commndToSend.length);
		}
		
		waitingForResult = false;
	
		return null;
	}
	
      /**
       * Sleeps 300 ms, writes, then polls readForRKI every 100 ms for Common.commandTime seconds.
       * Unlike sendCommand it neither checks for cancellation nor compares header bytes, and a
       * timeout returns null.
       */
      public byte[] sendCommandForRKI(byte[] commndToSend, int milliToWaitForAck){

		if (null == mSerialPort || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}		
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		byte[] returnData = null;
		// 1024 bytes; readForRKI returns 0 for any reply that would not fit.
		byte[] buff = new byte[1024];
		int res = 0;

		if (commndToSend != null) {
			write(commndToSend, commndToSend.length);
		}
		
		long prevTime = System.currentTimeMillis();
		long currentTime = prevTime;
		
		while (((currentTime - prevTime) <= Common.commandTime * 1000.0)) {											
			res = readForRKI(buff);
			
			if (res > 0) { 				 				 
				break;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			currentTime = System.currentTimeMillis();
		}
		
		if (res > 0) {
			returnData = null;
			returnData = new byte[res];
			System.arraycopy(buff, 0, returnData, 0, res);			
			
			waitingForResult = false;	
			
			UMLog.i("**getResponse**", Common.base16Encode(returnData));
			
			_msg.com_onReceiveMsgGetResponse(returnData);			
		
			return returnData;
		}

		waitingForResult = false;
		
		return null;
	}
      
      /**
       * Sleeps a full second before writing, then makes five read attempts 100 ms apart.
       * commndToSend must be non-null, because its length is read directly and no callback is
       * sent.
       */
      public byte[] sendCommandFw(byte[] commndToSend){

  		if (null == mSerialPort || waitingForResult) {
  			UMLog.i(TAG, "Failed to send a command: ");
  			waitingForResult = false;
  			return null;
  		}		
  		
  		try {
  			Thread.sleep(1000);
  		} catch (InterruptedException e1) {
  			e1.printStackTrace();
  		}
  		
  		byte[] returnData = null;
  		byte[] buff = new byte[4096];
  		int res = 0;

  		write(commndToSend, commndToSend.length);
  		
  		for (int i = 0; i < 5; i++){											
  			res = read(buff);
  			
  			if (res > 0) { 				 				 
  				break;
  			}

  			try {
  				Thread.sleep(100);
  			} catch (InterruptedException e) {
  				e.printStackTrace();
  			}

  		}
  		
  		if (res > 0) {
  			returnData = null;
  			returnData = new byte[res];
  			System.arraycopy(buff, 0, returnData, 0, res);			
  			
  			waitingForResult = false;	
  		
  			return returnData;
  		}

  		waitingForResult = false;
  		
  		return null;
  	}
	
	/*
	  * Reads a response made of full 64-byte frames.
	  */	
		
	private int read_org(byte[] returnBuff) {
		// Gathers only whole 64-byte chunks into temp until the declared length is covered; a
		// chunk of any other size is passed over and the loop reads again.
		if (null == mSerialPort || null == mInputStream) {
			 return 0;
        }
		
		int dataLen = 0;
        int totalLen = 0;
        int j = 0;
        int res = 0;
        Arrays.fill(temp, (byte)0);
        
        byte[] bytes = new byte[64];
		int index = 0;

		while (res != -1) {
			if (toClose) {
				return 0;
			}
	         
	         waitingForBulkTransfer = true;
	         int availbytes = 0;
	         int tries = 0;
	         
	         try{
	        	 while ((availbytes == 0) && (tries < 6)) {
	         			availbytes = mInputStream.available();
	         			
	         			tries++;
	         			
	         			try {
	         				Thread.sleep(50);
	         			} catch (InterruptedException e) {
	         			}
	         		}
	         	
	         	if (tries >= 6) {
	         		waitingForBulkTransfer = false;
	         		return 0;
	         	}
	         	
	         	res = mInputStream.read(bytes);	     	             	
	         }catch(IOException e){
	         	res = 0;
	         }
	         
	         waitingForBulkTransfer = false;	         
	         
			if (res == 64) {
				if (index > 4096) {
					break;
				}
				if (index + 64 > temp.length) {
					break;
				}
				System.arraycopy(bytes, 0 + 0, temp, index + 0, 64);
				
				if (0 == index) { 
					// Bytes 13 and 14 of the first frame give the payload length, high byte first.
					dataLen = (temp[13] & 0xff) << 8
								| (temp[14] & 0xff);
	    	            } 
				// Worked example: for dataLen 100 the stop test needs dataLen + 16 + j <= index.
				// After frame 1, 117 > 64; after frame 2, 118 <= 128, so reading stops.
				index += 64; 
				j++;
	            
				// Stop once the declared length plus one lead byte per frame has arrived
				if (dataLen + 16 + j <= index) {
					break;
				}
			}
		}
		
		// Rejects the reply when its declared size would not fit returnBuff, or, in P2 mode, not
		// fit the frames held in temp.
		if (j > 0 && !fitsFrames(returnBuff, j)) {
			return 0;
		}
		
		if (Common.isP2()) {
			dataLen = (temp[13] & 0xff) << 8 | (temp[14] & 0xff);

			if (j > 0) {
				// totalLen is the 14 header bytes, the payload and 2 trailing bytes, so dataLen
				// 100 gives 116.
				totalLen = 14 + dataLen + 2;
			}

			if (j >= 1) {
				for (int k = 0; k < j; k++) {
					// A single frame that is all zero counts as nothing received and returns 0.
					if (j == 1) {
						boolean zeroLeft = true;
						for (int l = 0; l < 64; l++) {
							if (temp[l] != 0x00) {
								zeroLeft = false;
							}
						}

						if (zeroLeft) {
							totalLen = 0;
							break;
						}
					}

					if (k == j - 1) {// Size overflow to check
						if (totalLen > 4096) {
							return 0;
						}
						// The last frame copies only what remains. With totalLen 116 and j = 2,
						// frame 1 supplies 116 - 63 = 53 bytes starting at temp[65].
						System.arraycopy(temp, 1 + 64 * k,
									returnBuff,
									k * 63, totalLen - k * 63);

					} else {
						System.arraycopy(temp, 1 + 64 * k, returnBuff,
									k * 63, 63);
					}
				}
			}
		} else {

			// Outside P2 mode, a single frame always gives a fixed 16-byte reply taken from
			// temp[1].
			if (j == 1) {
				totalLen = 16;
				System.arraycopy(temp, 1, returnBuff, 0, 16);
			} else if (j > 1) {
				dataLen = (temp[13] & 0xff) << 8 | (temp[14] & 0xff);
				totalLen = 16 + dataLen;
				int secondPack = 53;
				int secondStart = 75;
				int needLen = dataLen + 2;
				int dstStart = 14;
				// The header comes from frame 0 (temp[1..14]). The payload resumes at temp[75],
				// taking up to 53 bytes there, and each later frame adds up to 63 bytes after its
				// lead byte.
				System.arraycopy(temp, 1, returnBuff, 0, 14);

				byte c75 = temp[74]; // Pack First Detect
				// The payload is copied only when temp[74] holds 'D'.
				if (c75 == 'D') {
					if (needLen <= secondPack) {// One packet just enough or
												// not enough
						System.arraycopy(temp, secondStart, returnBuff, dstStart, needLen);
					} else {// More than one packet
						System.arraycopy(temp, secondStart, returnBuff, dstStart, secondPack);
						dstStart += secondPack;
						needLen -= secondPack;

						for (int k = 2; k < j; k++) {
							if (63 - needLen >= 0) {// Left just enough or not
								System.arraycopy(temp, k * 64 + 1, returnBuff, dstStart, needLen);
								break;
							} else {
								System.arraycopy(temp, k * 64 + 1, returnBuff, dstStart, 63);
								needLen -= 63;
								dstStart += 63;
							}
						}
					}
				}
			}
		}
		
		return totalLen;	
	}
	
	
	
	
	/*
	  * Reads a response of any chunk size and strips the frame lead bytes.
	  */	
		
	private int read(byte[] returnBuff) {
		// Like read_org, but it accepts chunks of any size. Each chunk is appended to temp until
		// dataLen + 16 bytes have arrived, and the data is then treated as index / 64 frames.
		if (null == mSerialPort || null == mInputStream) {
			 return 0;
        }
		
		int dataLen = 0;
        int totalLen = 0;
        int j = 0;
        int res = 0;
        Arrays.fill(temp, (byte)0);
        
        byte[] bytes = new byte[4096];
		int index = 0;
		

		while (res != -1) {
			if (toClose) {
				return 0;
			}
	         
	         waitingForBulkTransfer = true;
	         int availbytes = 0;
	         int tries = 0;
	         
	         try{
	        	 while ((availbytes == 0) && (tries < 6)) {
	         			availbytes = mInputStream.available();
	         			UMLog.i(TAG, "availbytes: " + availbytes);	         			
	         			tries++;
	         			
	         			try {
	         				Thread.sleep(50);
	         			} catch (InterruptedException e) {
	         			}
	         		}
	         	
	         	if (tries >= 6) {
	         		waitingForBulkTransfer = false;
	         		return 0;
	         	}
	         	
	         	Arrays.fill(bytes, (byte) 0);
	         	res = mInputStream.read(bytes);
	         	
	         	Common.base16Encode(bytes);
	         	
	         	UMLog.i(TAG, "res: " +res);
	         	UMLog.i(TAG, "res: " +res);
	         }catch(IOException e){
	         	res = 0;
	         }
	         
	         waitingForBulkTransfer = false;
	         
			if (res > 0) {				
				if (index > 4096) {
					break;
				}

				if (index + res > temp.length) {
					break;
				}
				System.arraycopy(bytes, 0 + 0, temp, index + 0, res);
				
				if (0 == index) { 
					dataLen = (temp[13] & 0xff) << 8
								| (temp[14] & 0xff);
	            } 

				index += res;					
				
				// For example, with dataLen 100, reading stops once 116 bytes have arrived.
				if (dataLen + 16 <= index) {
					break;
				}
			}
		}	
		
		// Integer division: 116 bytes give j = 1 and 130 bytes give j = 2, so whole frames are
		// counted.
		j = index / 64;
		if (j > 0 && !fitsFrames(returnBuff, j)) {
			return 0;
		}
		
		

		if (Common.isP2()) {
			dataLen = (temp[13] & 0xff) << 8 | (temp[14] & 0xff);

			if (j > 0) {
				totalLen = 14 + dataLen + 2;
			}

			if (j >= 1) {
				for (int k = 0; k < j; k++) {
					if (j == 1) {
						boolean zeroLeft = true;
						for (int l = 0; l < 64; l++) {
							if (temp[l] != 0x00) {
								zeroLeft = false;
							}
						}

						if (zeroLeft) {
							totalLen = 0;
							break;
						}
					}

					if (k == j - 1) {// Size overflow to check
						if (totalLen > 4096) {
							return 0;
						}
						System.arraycopy(temp, 1 + 64 * k,
									returnBuff,
									k * 63, totalLen - k * 63);

					} else {
						System.arraycopy(temp, 1 + 64 * k, returnBuff,
									k * 63, 63);
					}
				}
			}
		} else {

			if (j == 1) {
				totalLen = 16;
				System.arraycopy(temp, 1, returnBuff, 0, 16);
			} else if (j > 1) {
				dataLen = (temp[13] & 0xff) << 8 | (temp[14] & 0xff);
				totalLen = 16 + dataLen;
				int secondPack = 53;
				int secondStart = 75;
				int needLen = dataLen + 2;
				int dstStart = 14;
				System.arraycopy(temp, 1, returnBuff, 0, 14);

				byte c75 = temp[74]; // Pack First Detect
				if (c75 == 'D') {
					if (needLen <= secondPack) {// One packet just enough or
												// not enough
						System.arraycopy(temp, secondStart, returnBuff, dstStart, needLen);
					} else {// More than one packet
						System.arraycopy(temp, secondStart, returnBuff, dstStart, secondPack);
						dstStart += secondPack;
						needLen -= secondPack;

						for (int k = 2; k < j; k++) {
							if (63 - needLen >= 0) {// Left just enough or not
								System.arraycopy(temp, k * 64 + 1, returnBuff, dstStart, needLen);
								break;
							} else {
								System.arraycopy(temp, k * 64 + 1, returnBuff, dstStart, 63);
								needLen -= 63;
								dstStart += 63;
							}
						}
					}
				}
			}
		}
		
		return totalLen;	
	}
	
	
	

	private int read_KioskIII(byte[] returnBuff) {
		// Reads chunks until the port goes quiet after some data has arrived. Each chunk is copied
		// into returnBuff without its lead byte, and trailing zero padding is trimmed at the end.
		if (null == mSerialPort || null == mInputStream) {
			 return 0;
        }
		
        int res = 0;
        Arrays.fill(temp, (byte)0);
        
        byte[] bytes = new byte[64];
		int index = 0;
		boolean isDone = false;
				
		while (res != -1) {
			if (toClose) {
				return 0;
			}
	         
	         waitingForBulkTransfer = true;
	         int availbytes = 0;
	         int tries = 0;
	         
	         try{
	        	 while ((availbytes == 0) && (tries < 6)) {
	         			availbytes = mInputStream.available();
	         			
	         			if (availbytes > 0) {
	         				UMLog.i(TAG, "availbytes > 0");
	         			}
	         			
	         			if ((availbytes == 0) && (index > 0)) {
	         				// nothing more pending after data has arrived
	         				isDone = true;
		         			break;
	         			}
	         			
	         			tries++;
	         			
	         			try {
	         				Thread.sleep(50);
	         			} catch (InterruptedException e) {
	         			}
	         		}
	         	
	         	if (isDone) {
	         		break;
	         	}
	         	
	         	// If no data ever arrives, the six checks run out and 0 is returned.
	         	if (tries >= 6) {
	         		waitingForBulkTransfer = false;
	         		return 0;
	         	}
	         	
	         	res = mInputStream.read(bytes);	     	             	
	         }catch(IOException e){
	         	res = 0;
	         }
	         
	         waitingForBulkTransfer = false;
	         
			// This bounds check runs before any copy and returns 0 when the next chunk would pass
			// the end of returnBuff.
			if ((res > 0) && (index + Math.min(res, 63) > returnBuff.length)) {
				return 0;
			}
			// A full 64-byte chunk adds 63 bytes; a shorter chunk moves index on by res - 1.
			if (res == 64) {
				System.arraycopy(bytes, 0 + 1, returnBuff, index, 63);
				index += 63;
			} else if (res == -1) {
				break;
			} else if ((res == 0) || (res <= 0)) {
				
			} else {
				System.arraycopy(bytes, 0 + 1, returnBuff, index, res);				
				
				index += (res - 1);
			}
		}		
		
		// Drop trailing zero padding
		int countLen = index;
		
		// Worked example: 63 bytes that end in three zeros give a length of 60.
		while ((countLen - 1) >= 0) {
			if (returnBuff[countLen - 1] == 0x00) {
				countLen--;
			} else {
				break;
			}
		}
		
		return countLen;		
	}

	
	

	private int readForRKI(byte[] returnBuff) {
		// Reads 64-byte chunks until one has 0x02 at index 1, then copies dataLen + 6 bytes
		// starting just after the lead byte.
		if (null == mSerialPort || null == mInputStream) {
			 return 0;
        }
		
		int dataLen = 0;
        int totalLen = 0;
        int i = 0;
        int res = 0;
        Arrays.fill(temp, (byte)0);
        
        byte[] bytes = new byte[64];

		while (res != -1) {
			if (toClose) {
				return 0;
			}
	         
	         waitingForBulkTransfer = true;
	         int availbytes = 0;
	         int tries = 0;
	         
	         try{
	        	 while ((availbytes == 0) && (tries < 6)) {
	         			availbytes = mInputStream.available();
	         			
	         			tries++;
	         			
	         			try {
	         				Thread.sleep(50);
	         			} catch (InterruptedException e) {
	         			}
	         		}
	         	
	         	if (tries >= 6) {
	         		waitingForBulkTransfer = false;
	         		return 0;
	         	}
	         	
	         	res = mInputStream.read(bytes);	     	             	
	         }catch(IOException e){
	         	res = 0;
	         }
	         
	         waitingForBulkTransfer = false;
	         
			if ((null != bytes) && (bytes[1] == 0x02)) {
				break;
			}
		}	
		
		// The length is little-endian in bytes 2 and 3. For example, 0x0A then 0x00 gives dataLen
		// 10 and totalLen 16, copied from bytes[1..16].
		dataLen = (bytes[2] & 0xff) + (bytes[3] & 0xff) * 256;
		totalLen = dataLen + 6;
		
		// The reply must fit inside one 64-byte chunk after its lead byte, so totalLen is at most
		// 63, and it must also fit returnBuff.
		if ((totalLen + 1 > bytes.length) || (totalLen > returnBuff.length)) {
			return 0;
		}
		
		for (i = 0; i < totalLen; i++) {
			returnBuff[i] = bytes[i + 1];
		}
		
		return totalLen;	
	}
	
	
	
	

	private int _readMessage(byte[] returnBuff) {
		// Reads one reply of one or more 64-byte frames. The first chunk's bytes 13 and 14 give
		// the payload, the total is that plus 16, and each frame adds its bytes after the lead
		// byte. It returns 0 when nothing arrives.
		if (null == mSerialPort || null == mInputStream) {
			 return 0;
        }
		
		int dataLen = 0;
        int res = 1;

        byte[] bytes = new byte[64];
		int index = 0;
		
		if (toClose) {
			return 0;
		}
	         
        waitingForBulkTransfer = true;
        int availbytes = 0;
        int tries = 0;
	         
        try{
	        while ((availbytes == 0) && (tries < 6)) {
	         		availbytes = mInputStream.available();
		         	
		         	tries++;
		         			
		         	try {
		         		Thread.sleep(50);
		         	} catch (InterruptedException e) {
		         	}
		     }
		         	
		   	if (tries >= 6) {
		   		waitingForBulkTransfer = false;
		   		return 0;
		   	}
		         	
		   	res = mInputStream.read(bytes);	     	             	
		} catch (IOException e) {
			res = 0;
		}
	         
	    waitingForBulkTransfer = false;
	         
		if (res > 0) {
			dataLen = (bytes[13] & 0xff) << 8 | (bytes[14] & 0xff);
			dataLen = 16 + dataLen;
			
			
			// Worked example: payload 150 gives dataLen 166. The first frame gives 63; the loop
			// adds one more 63, reaching 126, and stops because 40 is at most 63; a final read
			// then supplies the last 40.
			if (dataLen > 63) {
				System.arraycopy(bytes, 0 + 1, returnBuff, index, 63);				
				
				index += 63;			
			
				while ((dataLen - index) > 63) {

					if (toClose) {
						return 0;
					}
			         
					waitingForBulkTransfer = true;
					int availbytes2 = 0;
					int tries2 = 0;
		                 
					try{
						while ((availbytes2 == 0) && (tries2 < 6)) {
				         			availbytes2 = mInputStream.available();
					         			
				         			tries2++;
				         			
				         			try {
				         				Thread.sleep(50);
				         			} catch (InterruptedException e) {
				         			}
				         		}
				         	
					    if (tries2 >= 6) {
				         	waitingForBulkTransfer = false;
				         	return 0;
				        }
				         	
				        res = mInputStream.read(bytes);	     	             	
				    } catch(IOException e){
				    	res = 0;
				    }
			         
				    waitingForBulkTransfer = false;
				    
				    if (index + 63 > returnBuff.length) {
				    	return 0;
				    }
				    
				    System.arraycopy(bytes, 0 + 1, returnBuff, index, 63);				
					
					index += 63;			
				}
		         
		         

				if (toClose) {
					return 0;
				}
		         
				waitingForBulkTransfer = true;
				int availbytes3 = 0;
				int tries3 = 0;
	                 
				try{
					while ((availbytes3 == 0) && (tries3 < 6)) {
			         			availbytes3 = mInputStream.available();
				         			
			         			tries3++;
			         			
			         			try {
			         				Thread.sleep(50);
			         			} catch (InterruptedException e) {
			         			}
			         		}
			         	
				    if (tries3 >= 6) {
			         	waitingForBulkTransfer = false;
			         	return 0;
			        }
			         	
			        res = mInputStream.read(bytes);	     	             	
			    } catch(IOException e){
			    	res = 0;
			    }
		         
			    waitingForBulkTransfer = false;
		         
		         
				if (dataLen > returnBuff.length) {
					return 0;
				}
				
				System.arraycopy(bytes, 0 + 1, returnBuff, index, dataLen - index);				
					
				index = dataLen;
				
			} else {					
				
				// A reply of at most 63 bytes fits in the first frame and is copied in one step
				// from bytes[1].
				System.arraycopy(bytes, 0 + 1, returnBuff, index, dataLen);				
				
				index += dataLen;
			}					
		}		
		
		// dataLen holds the total length
		return dataLen;	
	}
	
	/**
	 * Computes totalLen as bytes 13 and 14 of temp plus 16 and checks it against returnBuff. In P2
	 * mode the last frame copies totalLen - 63(j-1) bytes from 1 + 64(j-1), ending at j +
	 * totalLen; that copy must have a non-negative length and stay inside temp.
	 */
	private boolean fitsFrames(byte[] returnBuff, int j) {
		int totalLen = 16 + ((temp[13] & 0xff) << 8 | (temp[14] & 0xff));
		if (totalLen > returnBuff.length) {
			return false;
		}
		if (Common.isP2()) {
			return (totalLen >= 63 * (j - 1)) && (j + totalLen <= temp.length);
		}
		return true;
	}

	/**
	 * Returns null when no port is open.
	 */
	public SerialPort getConnection() {
		return mSerialPort;
			}


	/**
	 * Waits 300 ms, then calls initWithThread every 2 s until a port opens; it also stops if
	 * another path opens the port first.
	 */
	private class CheckDeviceThread extends Thread {
		boolean res;

		public CheckDeviceThread() {
			res = false;
		}

		public void run() {
			try {
				sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}		
			
			while (!res && mSerialPort == null) {
				res = initWithThread();

				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Polls readMSR for one card. It stops on the first data, on close(), or after swipeTimeoutSec
	 * empty reads, and on every exit it clears waitingForResult and isCommandRunning.
	 */
	private class SwipeDataReceiver extends Thread {
		private boolean swipeCancelled = false;
		public void run() {
		
			while (swipeCount < swipeTimeoutSec && !swipeCancelled) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				int length = readMSR(swipeBuffer);				
				
				if (length <= 0) {
					swipeCount += 1;

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					this.swipeCancelled = true;

					IDTMSRData card = new IDTMSRData();
					
					byte[] data = new byte[length];
		            System.arraycopy(swipeBuffer, 0, data, 0, length);
					
					// The reply is sorted by its first bytes. 0x02 at index 0 with a listed type
					// byte at index 3 goes to parseCardData. 0x02 at index 1 with the type at
					// index 4 goes to parseCardDataUniPay. Anything else goes to
					// parseCardClearData.
					if ((length > 3) && (data[0] == 0x02) && (data[3] == (byte)0x80 || data[3] == (byte)0x81 || 
							data[3] == (byte)0x83 || data[3] == (byte)0x84 || 
							data[3] == (byte)0x85 || data[3] == (byte)0x86 || 
							data[3] == (byte)0xc0)) {
						Common.Response.parseCardData(data, card, 0);
					} else if((length > 4) && (data[1] == 0x02) && (data[4] == (byte)0x80 || 
							data[4] == (byte)0x81 || data[4] == (byte)0x83 ||
							data[4] == (byte)0x84 || data[4] == (byte)0x85 ||
							data[4] == (byte)0x86 || data[4] == (byte)0xc0)) {
						Common.Response.parseCardDataUniPay(data, card);
					} else {
						Common.Response.parseCardClearData(data, card);
					}					
					
					UMLog.i(TAG, "got: "
							+ Common.getByteArrDesc(swipeBuffer));
					_msg.com_onReceiveMsgCardData(card);					
					break;
				}
			}

			if (swipeCount >= swipeTimeoutSec) {
				// A timeout closes the whole serial port, so findRS232Device has to succeed again
				// before any further command can be sent.
				close();
				_msg.com_onReceiveMsgSwipeTimeout();
			}
					
			waitingForResult = false;
			IDT_Device.isCommandRunning = false;
		}

		public void close() {
			this.swipeCancelled = true;
		}
	};	
	
	/**
	 * Loops until isRunning is cleared, choosing each cycle between reading burst notifications
	 * and, with auto-poll on but burst mode off, polling about once a second.
	 */
	private class listenForDataOnThread extends Thread {
		public boolean isRunning = true;
		public void run() {			
			IDTMSRData card;
			byte[] data;
			byte[] tempMSR = new byte[4096];
			
	        while (isRunning) {
		        // Reads notifications only while burst mode and auto-poll are on, no command is
		        // running and boot-loader mode is off; isCheckingNotification stays raised for
		        // that cycle.
		        if(IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && !IDT_Device.isCommandRunning && !Common.getBootLoaderMode()) {
		        	
		        	IDT_Device.isCheckingNotification = true;
		        	
		            try {			            	
		                Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		            
		            int len = read_KioskIII(tempMSR);
		            
		            if (len > 0) {	
		            	
		            	if (len > 12) {
		            		// A reply with 0x02 and 0xA0 at positions 10 and 11 is reported as a
		            		// card with result 0xEEA0 instead of being parsed.
		            		if ((tempMSR[10] == 0x02) && (tempMSR[11] == (byte)0xA0)) {
			            		card = new IDTMSRData();
								card.result = 0xEEA0;
								_msg.com_onReceiveMsgCardData(card);
								
								try {
									Thread.sleep(30);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								continue;
			            	}
		            	}
			            
			            data = new byte[len];
			            System.arraycopy(tempMSR, 0, data, 0, len);
			            
				        card = new IDTMSRData ();
				        
				        Common.processCTLSData(data, card);				        
			            UMLog.i("listenForDataOnThread", "got: "+Common.getByteArrDesc(data));
			            _msg.com_onReceiveMsgCardData(card);					          			            
		            } 
		            
		            
		            try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		            
		            IDT_Device.isCheckingNotification = false;
		            
		        } else {
		        	try {
		                Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		        	
		        	// Each poll cycle sleeps 30 ms plus 950 ms.
		        	if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn) {	
		        		try {
			                Thread.sleep(950);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			        	
		        		if(!IDT_Device.isCommandRunning) {		        				        			
            			
		        			if(IDT_Device.isMonitorCtlsData) {
		        				card = new IDTMSRData();
		            			
		        				byte[] cmd = Common.getByteArray("105669564F7465636832000340000096E2"); 
		            			// This goes through sendCommand, which refuses while
		            			// waitingForResult is held by a swipe.
		            			byte[] res = sendCommand(cmd, 1);
		            			
		            			int li = 0;
		            			
		            			if((null != res) && (res.length > 13)) {
		            				// li is the big-endian length in reply bytes 12 and 13; 0x00
		            				// then 0x10 gives 16, which is above 7, so that reply is
		            				// parsed as card data.
		            				li = (res[12] & 0xff) * 256 + (res[13] & 0xff);		            				
		            			}		            			
		            			
		            			if(li > 7) {
		            				Common.parseCardData3in1(res, card);
		            				UMLog.i("listenForDataOnThread", "got: "
		            						+ Common.getByteArrDesc(res));
		            				_msg.com_onReceiveMsgCardData(card);
		            				continue;
		            			}
		            			
		            			// Otherwise, including a null reply or the one-byte timeout reply,
		            			// a card with result 0xEEA4 is reported.
		            			card.result = 0xEEA4;
		            			_msg.com_onReceiveMsgCardData(card);
		            			continue;
		        			}
		        			
		        			// When card data is not being monitored, each cycle reports 0xEEA4
		        			// without sending anything.
		        			card = new IDTMSRData();
		        			card.result = 0xEEA4;
		        			_msg.com_onReceiveMsgCardData(card);
		        		}
		        	}
		        }
	        }
	        
	        // The shared reference is cleared only if no newer thread has replaced it, so a
	        // restart through enableListen is not undone.
	        if (listenThread == this) {
	        	listenThread = null;
	        }
		} 
	}; 

	


	public int readMSR(byte[] returnBuff) {
		// Reads one chunk into a fresh temp and pulls the reply out by one of three layouts. The
		// two short layouts need returnBuff to hold at least 64 bytes.
		if (null == mSerialPort || null == mInputStream) {
			 return 0;
        }
		
		int dataLen = 0;
        int j = 0;
        int i = 0;
        int res = 0;
		temp = new byte[4096];
		
        if (toClose) {
			return 0;
		}
          
        waitingForBulkTransfer = true;
        int availbytes = 0;
        int tries = 0;	         
        
        try{
	        while ((availbytes == 0) && (tries < 6)) {
	         		availbytes = mInputStream.available();
		         	
		         	tries++;		         			
		         	
		         	try {
		         		Thread.sleep(50);
		         	} catch (InterruptedException e) {
		         	}
		     }
		     	
		   	if (tries >= 6) {
		   		waitingForBulkTransfer = false;
		   		return 0;
		   	}
		         	
		   	res = mInputStream.read(temp);	     	             	
		} catch (IOException e) {
			res = 0;
		}
	         
	    waitingForBulkTransfer = false;
		
		if (res > 0) {
			int firstLen = 0;
			boolean matchLen = false;
			
			// First layout: temp[1] is 0x02 and temp[0] equals the little-endian length in bytes 2
			// and 3 plus 6, below 64. For example, length 10 needs temp[0] = 16; firstLen + 1
			// bytes are copied from temp[1].
			if (temp[1] == 0x02) {
				firstLen = temp[0] & 0xff;
				dataLen = (temp[2] & 0xff) + (temp[3] & 0xff) * 256;
				
				if ((firstLen == dataLen + 6) && (firstLen < 64)) {
					matchLen = true;				
				}
				
				if (matchLen) {
					for (i = 0; i < firstLen + 1; i++) {
						returnBuff[i] = temp[i + 1];
					}
					
					return firstLen;
				} 
			}
					
			int i2 = temp[0] & 0xff;
			dataLen = (temp[3] & 0xff) + (temp[4] & 0xff) * 256;
			
			// Second layout: any lead byte below 64 is taken as a length, and i2 + 1 bytes are
			// copied from temp[1].
			if (i2 < 64) {
				for (i = 0; i < i2 + 1; i++) {
					returnBuff[i] = temp[i + 1];
				}
				
				return i2;
			}
				
			// Multi-frame data: each 64-byte frame starts with a length byte
			if (i2 == 0xbf) {
				dataLen = 0;
				j = 0;
				// j counts the lead bytes passed so far, so temp[i + j] is payload byte i. Lead
				// 0xbf adds a full 63, a lead from 1 to 63 ends with that many bytes, and 0 ends.
				// Worked example: 0xbf then 20 returns 83.
				for (i = 0; i + j < 4096; i++) {
					if (((i + j) % 64) == 0) {
						i2 = temp[i + j] & 0xff;
						if (i2 == 0xbf) {
							dataLen += 63;
						} else if ((i2 < 64) && (i2 > 0)) {
							dataLen += i2;
							
							j++;
							
							if ((i + j + i2 > temp.length) || (i + i2 > returnBuff.length)) {
								return 0;
							}
							
							for (int k = 0; k < i2; k++) {
								returnBuff[i + k] = temp[i + j + k];
							}
							
							return dataLen;
						}  else if (i2 == 0) {
							return dataLen;
						}
						j++;
					}
					
					if (i >= returnBuff.length) {
						return 0;
					}
					
					returnBuff[i] = temp[i + j];
				}
				
				return dataLen;
			}
		}
		
		return 0;	
	}
	

	/**
	 * close COM port
	 */
	public boolean close() {
		// Sets the flag first so that readers and writers stop at their next check, then closes
		// the port and drops both streams once no access is in progress. It always returns true.
		toClose = true;

		// Wait for any pending transfer to finish first
		do {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (waitingForBulkTransfer == true);

		if (null != mSerialPort) {
			mSerialPort.close();
			mSerialPort = null;
			mInputStream = null;
			mOutputStream = null;
			} 
		
		System.gc();
		
		return true;
	}

	private BroadcastReceiver mComReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	};
	
	public int writeNothing() {
		// Writes an empty array. res is never changed from 0, so the loop runs once and returns 0.
		if (null == mSerialPort  || null == mOutputStream) {
			return 0;
		}
		
		int res = 0;
		int tries = 0;

		do {
			tries++;
			
			if (toClose) {
				return 0;
			}
			
			waitingForBulkTransfer = true; 
			try{
				mOutputStream.write(new byte[0]);
			} catch(IOException e){
				res = 0;
			}
			waitingForBulkTransfer = false;
			
			UMLog.i("**USB bulkTransfer**", "write res=" + res);
		} while ((res != 0) && (tries < 10));
		
		return res;
		
	}
	
	public int write_new(byte[] command,int cmdlen)
	{
		
		// Commands of 64 bytes or more get a lead byte per 64: 0xBF while more than 64 bytes
		// remain, 63 when exactly 64 remain, otherwise cmdlen % 63. Worked example: cmdlen 100
		// gives len 102, with leads 0xBF and 37, sent as two zero-padded 64-byte packets.
		if (cmdlen <= 0)
		{
			return 0;
		}
		
		int res=0;
		
		if (cmdlen >= 64) {
			int len = ((cmdlen -1)/63 + 1) + cmdlen;
			byte[] com1 = new byte[len];
			int k = 0;
			for (int i = 0 ;i < len ;i++) {

               if (i % 64 == 0) {
            	   k++;

            	   if (len - i > 64) {
                      com1[i] = (byte)0xBF;
            	   } else if (len - i < 64) {
            		  com1[i] = (byte)(cmdlen % 63);
            	   } else {
            		  com1[i] = 63;
            	   }
               } else {
                  com1[i] = command[i-k];
               }
			}

	       for (int packetNum = 0 ;packetNum * 64 < len;packetNum++) {
	    	   byte[] temp = new byte[64];

	    	   if ((packetNum + 1) * 64 > len) {
	    		  System.arraycopy(com1, 64 * packetNum, temp, 0, len - packetNum * 64);
	    	   } else {
	    	      System.arraycopy(com1, 64 * packetNum, temp, 0, 64);
	    	   }
				
	    	   if (toClose) {
	    		   return 0;
	    	   }	

	    	   waitingForBulkTransfer = true;

	    	   try{
	    		   mOutputStream.write(temp, 0, 64);
	    	   } catch(IOException e){
	    	   }

	    	   waitingForBulkTransfer = false;
	    	   UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
	       }
		} else {
			if (toClose) {
				return 0;
			}	

			waitingForBulkTransfer = true;

			try{
				// The caller's array is changed in place: its first byte becomes 1 before sending.
				command[0] = 1;
				mOutputStream.write(command, 0, cmdlen);
				res = cmdlen;
			} catch(IOException e){
				res = 0;
			}

			waitingForBulkTransfer = false;
			UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
		}
					
				UMLog.i("**USB SEND**", "write res=" + res);
				
				return res;
	}
	
	public int write(byte[] command, int cmdlen){	
		
		// Commands of up to 64 bytes go out whole, except that byte 0 is set to 1 in place. Longer
		// commands drop byte 0 and are split into 63-byte chunks behind lead 2 (first), 3 (middle)
		// or 4 (last).
		if (cmdlen <= 0)
		{
			return 0;
		}
		
		if (null == mSerialPort  || null == mOutputStream) {
			return 0;
		}
		
		int res=0;
		
		if (cmdlen > 64) {
			// One lead byte per 63-byte chunk; the command's first byte is replaced
			int len = ((cmdlen - 1)/63 + 1) + (cmdlen - 1);
			
			byte[] com1 = new byte[len];
			
			// Worked example: cmdlen 130 gives len = 3 + 129 = 132 and times = 3. Frames hold
			// command[1..63], [64..126] and [127..129], and are sent as packets of 64, 64 and 4
			// bytes.
			int times = len / 64 + 1;
			
			for (int i = 0;i < times; i++) {				
				if (i == times - 1) {
					com1[i * 64] = 4;					
					System.arraycopy(command, 63 * i + 1, com1, 64 * i + 1, cmdlen - 1 - i * 63);
				} else if (i == 0) {
					com1[0] = 2;					
					System.arraycopy(command, 1, com1, 1, 63);
				} else {
					com1[i * 64] = 3;		
					System.arraycopy(command, 63 * i + 1, com1, 64 * i + 1, 63);
				}					
			}
			
			for (int packetNum = 0 ;packetNum * 64 < len;packetNum++) {
				byte[] temp = new byte[64];

				// The final packet carries only its used bytes and is not padded to 64.
				if ((packetNum + 1) * 64 > len) {
					System.arraycopy(com1, 64 * packetNum, temp, 0, len - packetNum * 64);
				} else {
					System.arraycopy(com1, 64 * packetNum, temp, 0, 64);
				}
				
				if (toClose) {
					return 0;
				}				
				
				waitingForBulkTransfer = true;

				try{
					if ((packetNum + 1) * 64 > len) {
						mOutputStream.write(temp, 0, len - packetNum * 64);
						res = len - packetNum * 64;
					} else {
						mOutputStream.write(temp, 0, 64);
						res = 64;
					}
				} catch(IOException e){
					res = 0;
				}

				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 1**", "write res=" + res);			
			}			
		} else {
			
			if (toClose) {
				return 0;
			}	
		
			waitingForBulkTransfer = true;
	
			try{
				command[0] = 1;
				mOutputStream.write(command, 0, cmdlen);
				res = cmdlen;
			} catch(IOException e){
				res = 0;
			}
	
			waitingForBulkTransfer = false;
			UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
		}			
			
		UMLog.i("**USB SEND**", "write res=" + res);
			
		return res;
	}
	
	public int write_VP8800(byte[] command, int cmdlen){	
		
		// Always sends full 64-byte zero-padded packets and keeps command byte 0. Up to 63 bytes
		// go in one lead-1 packet; longer commands use ceil(cmdlen / 63) packets with leads 2, 3
		// and 4.
		if (null == mSerialPort  || null == mOutputStream) {
			return 0;
		}
		
		int res = 0;
		byte[] com1 = new byte[64];
		
		int index = 0;
		int count = 0;
				
			
		if (cmdlen > 63) {
			// Worked example: cmdlen 130 gives count 3, with packets holding command[0..62],
			// [63..125] and [126..129].
			count = cmdlen / 63;
			if (cmdlen % 63 != 0) {
				count += 1;
			}

			for (int i = 0; i < count; i++) {					
				
				for (int j = 1; j < 64; j++) {
					com1[j] = 0;							
				}
				
				
				if (i == 0) {
					com1[0] = 2;					
								
				} else if (i == count - 1) {
					com1[0] = 4;		
										
				} else {
					com1[0] = 3;		
								
				}

	    	   System.arraycopy(command, index, com1, 1,
                       (cmdlen - index) > 63 ? 63 : (cmdlen - index));

	    	   index = index + 63;
				
	    	   if (toClose) {
	    		   return 0;
	    	   }				
				
	    	   waitingForBulkTransfer = true;

	    	   try{
	    		   mOutputStream.write(com1);
	    	   } catch(IOException e){
	    		   res = 0;
	    	   }

	    	   waitingForBulkTransfer = false;
	    	   UMLog.i("**USB bulkTransfer 1**", "write res=" + res);			
			}		
		} else {
			com1[0] = 1;		
						
			System.arraycopy(command, 0,com1, 1, cmdlen);
			
			for (int j = cmdlen + 1; j < 64; j++) {
				com1[j] = 0;							
			}			
			
			// A single-packet send is retried, up to 10 tries in all, while the write throws.
			int tries = 0;
			
			do {
				tries++;
				
				if (toClose) {
					return 0;
				}	
			
				waitingForBulkTransfer = true;
		
				try{
					mOutputStream.write(com1);
					res = com1.length;
				} catch(IOException e){
					res = 0;
				}
		
				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
			} while ((res <= 0) && (tries < 10));
		}			
			
		UMLog.i("**USB SEND**", "write res=" + res);
			
		return res;
	}
}
