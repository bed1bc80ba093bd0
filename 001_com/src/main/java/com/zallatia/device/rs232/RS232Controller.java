/*
 * Talks to a card reader over a serial port opened at 115200 baud. It opens the port or polls for
 * it, writes commands split into 64-byte chunks with a one-byte header each, and rebuilds replies
 * by dropping the first byte of every 64-byte block. Replies, card data and timeouts go to
 * msgCallback, while attach, detach and not-found events go to controllerMsg. The busy flag keeps
 * command sends and swipe polling apart. Every I/O step sets reading, so closePort, after raising
 * closing, can wait before it releases the streams. The port must be opened by init,
 * initWithThread or CheckConnectionThread first; until then every send returns null and every read
 * returns 0.
 */
package com.zallatia.device.rs232;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

public final class RS232Controller {
	
	/**
	 * Checked right after the SerialPort is constructed. When it is false, openSerialPort drops
	 * the new port and reports failure, so clearing it makes every later open fail.
	 */
	public static boolean libRS232Avail = true;
	
	
	/**
	 * The port and its two streams are set together by openSerialPort and cleared together by
	 * closePort. Every read and write returns 0 or null while they are null.
	 */
	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Receives responses, card data and swipe timeouts; controllerMsg receives the connection
	 * events.
	 */
	private IDTechRS232Msg msgCallback = null;
	private RS232ControllerMsg controllerMsg = null;
	private CheckConnectionThread checkThread;
	/**
	 * Set only by enableSwipe. It is cleared when the swipe thread ends, by disableSwipe and by
	 * the send methods. A send that finds it set refuses but also clears it, so the next send is
	 * no longer refused.
	 */
	private boolean busy = false;
	/**
	 * reading is true while a read or write step touches the streams. closing is raised by
	 * closePort, and each step checks it before starting and returns 0, so closePort waits only
	 * for the step already in progress.
	 */
	private boolean reading = false;
	private boolean closing = false;
	
	/**
	 * Despite the name, SwipeThread compares this to swipeAttempts, a count of polling passes.
	 * Each pass sleeps 100 ms twice plus up to about 300 ms waiting for data, so the default 200
	 * passes last at least 40 seconds.
	 */
	private int swipeTimeoutSeconds;
	private int swipeAttempts = 0;
	private SwipeThread swipeThread;
	private ListenThread listenThread = null;
	/**
	 * Receives one frame from readCtlsFrame; SwipeThread copies only the reported length out of
	 * it.
	 */
	private byte[] swipeBuffer;
	/**
	 * Shared scratch buffer for the read routines. readBuffer and readCtlsFrame replace it with a
	 * fresh zeroed array, and the others zero it before filling it.
	 */
	private byte[] responseBuffer;
	/**
	 * Bound to the main looper of the constructor's context, so deviceAttachedNotifier runs on
	 * that thread and not on the polling thread.
	 */
	private Handler handler = null;

    /**
     * Posted by initWithThread once the port opens. It calls controllerMsg.onDeviceAttached, so
     * controllerMsg must be non-null by then.
     */
    private Runnable deviceAttachedNotifier = new Runnable() {
        @Override
		public final void run() {
            UMLog.i("SDK::RS232 Controller", "Sending attached for device_filter");
            controllerMsg.onDeviceAttached();
        }
    };
	
	/**
	 * Static, so it guards initWithThread across all instances: a call made while another is
	 * opening the port returns false at once.
	 */
	private static boolean initializing = false;
	
	/**
	 * Stores both callbacks, allocates the two 4096-byte buffers and sets the swipe limit to 200
	 * passes. The port itself is opened later by init, initWithThread or CheckConnectionThread.
	 */
	public RS232Controller(Context context, IDTechRS232Msg msg, RS232ControllerMsg controllerMsg, 
			String device, String usb_permission, int buffer_size) {
		
		new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				intent.getAction();
			}
		};
		
		msgCallback = msg;
		this.controllerMsg = controllerMsg;
		swipeBuffer = new byte[4096];
		responseBuffer = new byte[4096];
		swipeTimeoutSeconds = 200;
		handler = new Handler(context.getMainLooper());
	}
	
	/**
	 * Opens the port on the calling thread. Unlike initWithThread, it reports a missing port
	 * through controllerMsg.onDeviceNotFound, and it sends no attach event on success.
	 */
	public boolean init() {
		if (openSerialPort()) {
		    UMLog.i("SDK::RS232 Controller", "RS232 device is found.");
			return true;
		} else {
		    UMLog.i("SDK::RS232 Controller", "RS232 device is not found.");
			controllerMsg.onDeviceNotFound();
			return false;
		}
	}
	
	/**
	 * Returns false without trying when another call is already opening the port. On failure it
	 * reports nothing, so CheckConnectionThread can retry every two seconds without events. On
	 * success the attach event is posted to the main thread.
	 */
	public boolean initWithThread() {
		if (initializing) return false;
		else initializing = true;
		if (openSerialPort()) {
		    UMLog.i("SDK::RS232 Controller", "RS232 device is found.");
		    
		    UMLog.i("SDK::RS232 Controller", "Sending attached for device_filter");
		    handler.post(deviceAttachedNotifier);
		    
			initializing = false;
			return true;
		} else {
			initializing = false;
			return false;
		}
	}
	
	/**
	 * Acts only when the USB bypass is on, where connection events arrive from outside. It marks
	 * receiver callbacks as allowed, then forwards attach. It does nothing without the bypass or
	 * without controllerMsg.
	 */
	public void externalConnect() {
		if (IDT_Device.getUSBBypass() && controllerMsg != null) {
            IDT_Device.allowReceiverCallback = true;
			controllerMsg.onDeviceAttached();
		}
	}
	
	/**
	 * Like externalConnect, this forwards only under the USB bypass, but it leaves
	 * allowReceiverCallback unchanged.
	 */
	public void externalDisconnect() {
		if (IDT_Device.getUSBBypass() && controllerMsg != null) {
			controllerMsg.onDeviceDetached();
		}
	}
	
	public void externalDeviceNotFound() {
		if (IDT_Device.getUSBBypass() && controllerMsg != null) {
			controllerMsg.onDeviceNotFound();
		}
	}
	
	/**
	 * Under the USB bypass no polling thread starts. Otherwise every call starts a new
	 * CheckConnectionThread, and the field keeps only the latest one.
	 */
	public void startCheckingConnection() {
        if (IDT_Device.getUSBBypass())
            return;

        UMLog.i("SDK::RS232 Controller", "SDK starts monitoring if reader is connected.");
        checkThread = new CheckConnectionThread();
        checkThread.start();
    }
	
	private boolean registered = false;
	
	/**
	 * Under the USB bypass this always reports true, whatever registerReceiver or
	 * unregisterReceiver did.
	 */
	public boolean isRegistered() {
	    if (IDT_Device.getUSBBypass())
	        return true;

	    return registered;
	}
	
	/**
	 * Only records the flag; no receiver is registered with the system and the port is not opened
	 * here.
	 */
	public void registerReceiver() {
		registered = true;
	}
	
	/**
	 * Outside the bypass this closes the port first, which blocks until any read or write step in
	 * progress ends (see closePort).
	 */
	public void unregisterReceiver() {
        if (IDT_Device.getUSBBypass()) {
            registered = false;
            return;
        }

        UMLog.i("SDK::RS232 Controller", "A Broadcast receiver unregistered.");
		closePort();
		registered = false;
	}
	
	/**
	 * Swipe card with a specific time.
	 * Start a swipe thread.
	 */
	public boolean enableSwipe() {
        // Refuses while the port is closed or busy is set. A previous SwipeThread is flagged to
        // stop and is not waited for. The new one starts from zero attempts and holds busy until
        // it ends.
        if (serialPort == null || busy)
            return false;

        UMLog.i("SDK::RS232 Controller", "SDK starts polling card data from reader.");
        if (swipeThread != null)
            swipeThread.cancel();

        swipeThread = new SwipeThread();
        busy = true;
        swipeAttempts = 0;
        swipeThread.start();
        return true;
    }
	
	public boolean enableListen() {
        // Starts a ListenThread only when none is recorded. A call made while one exists returns
        // true without starting another; the thread clears the field itself when it exits.
        if (serialPort == null)
            return false;

        UMLog.i("SDK::RS232 Controller", "SDK starts listening card data from reader.");
        if (listenThread == null) {
            listenThread = new ListenThread();
            listenThread.listening = true;
            listenThread.start();
        }

        return true;
    }
	
	public boolean disableListen() {
        // Only clears the thread's listening flag. The thread finishes its current pass, which can
        // include a one-second wait and a command, before it exits. Returns false when no thread
        // is recorded.
        UMLog.i("SDK::RS232 Controller", "SDK stops listening card data from reader.");
        if (listenThread == null)
            return false;

        listenThread.listening = false;
        return true;
    }
	
	public boolean enableRead(int timeoutSeconds, ResDataStruct resDataStruct) {
        return true;
    }	
	
	public boolean readMessage(int timeoutSeconds, long startReadTime, ResDataStruct resDataStruct, boolean withCallback) {
		// Waits for one swipe frame until timeoutSeconds after startReadTime, which the caller
		// supplies, so time spent before the call counts. With a 5-second timeout and a start 2
		// seconds ago, about 3 seconds remain.
		if (serialPort == null)
		{
			return false;
		}
		// Default answer, left in place when the transaction is cancelled or the wait ends without
		// a frame.
		resDataStruct.resData = new byte[]{0x00};
		byte[] buffer = new byte[4096];
		int res = 0;
		long curReadTime = System.currentTimeMillis();
		while((curReadTime - startReadTime)<=timeoutSeconds*1000)
		{
			// A cancellation during a transaction read returns true with only the one-byte
			// default, so callers must check resData and not just the result.
			if (IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction)) {
				Log.i("SDK::RS232 Controller", "## Transaction Cancelled " );
				return true;
			}
			
			// Each pass waits up to about 300 ms inside readSwipeFrame and then 100 ms here.
			if((res = readSwipeFrame(buffer)) > 0) {
				break;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			curReadTime = System.currentTimeMillis();
		}
		
		// curReadTime is only refreshed after a failed read, so a frame found within the limit
		// always passes this check; only a wait that ran out lands here.
		if((curReadTime - startReadTime) > (timeoutSeconds*1000))
		{
			return false;
		}
		
		if(res > 0)
		{
			// Replaces the default with exactly res bytes, logs them in hex and also hands them to
			// msgCallback.
			resDataStruct.resData = null; 
			resDataStruct.resData = new byte[res];
			System.arraycopy(buffer, 0, resDataStruct.resData, 0, res);
			UMLog.i("**getResponse**", Common.base16Encode(resDataStruct.resData));
			msgCallback.com_onReceiveMsgGetResponse(resDataStruct.resData);
			return true;
		}
		return false;
	}
	
	/**
	 * Swipe card with a specific time.
	 * Stop a swipe thread.
	 */
	public void disableSwipe() {
        // Flags the thread to stop and clears busy at once. The thread sees the flag at the top of
        // its next pass, then clears busy and isCommandRunning itself.
        UMLog.i("SDK::RS232 Controller", "SDK stops polling card data from reader.");
        if (swipeThread != null)
            swipeThread.cancel();

        busy = false;
    }
	
	/**
	 * Set timeout of swipe function.
	 * @param seconds Time in seconds.
	 */
	public void setTimeoutOfSwipeCard(int seconds) {
        // SwipeThread reads this value on every pass, so changing it during a swipe moves the
        // limit of the running thread. It counts passes, not seconds.
        UMLog.i("SDK::RS232 Controller", "Timeout for card swipe changed to " + seconds + " seconds.");

        swipeTimeoutSeconds = seconds;
    }
	
	public void readBuffer(ResDataStruct resDataStruct) {
        int recvSize = 0;
        // resData stays null on every early return, so null is how a caller tells that no frame
        // was accepted.
        resDataStruct.resData = null;

        if (serialPort == null)
            return;

        if (inputStream == null)
            return;

        // A fresh zeroed buffer each call, so the search for the end byte below never sees bytes
        // from an earlier reply.
        responseBuffer = new byte[4096];

        if (closing)
            return;

        try {
            int count = 0;
            recvSize = 0;
            // Polls available() up to six times, 50 ms apart. Once the counter reaches six, the
            // method gives up without reading, so the wait costs at most about 300 ms.
            int total = 6;
            int availbytes = 0;
            for (; availbytes == 0 && count < total; count++) {
                availbytes = inputStream.available();

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

            if (count >= total)
                return;

            // One read only: a reply that arrives in several pieces is cut off at what this read
            // returns.
            recvSize = inputStream.read(responseBuffer);
        } catch (IOException e) {
            recvSize = 0;
        }
        
        reading = false;

        // Accepts only replies longer than 7 bytes whose bytes 1 and 4 are 2 and 6.
        if (recvSize <= 7)
            return;

        if ((responseBuffer[1] != 2) || (responseBuffer[4] != 6)) {
            return;
        }
        
        int sPos = 1;
        int ePos = -1;

        // Searches from the end of the whole 4096-byte buffer for the last byte equal to 3, and
        // keeps everything from index 0 through it.
        for (int i = responseBuffer.length-1; i >= 0; --i) {
            if (responseBuffer[i] == 3) {
                ePos = i;
                break;
            }
        }

        if (ePos <= 7)
            return;

        byte[] resData = new byte[ePos + 1];
        System.arraycopy(responseBuffer, sPos - 1, resData, 0, ePos + 1);

        // Strips the first byte of every 64-byte block. Example: an end byte at 99 gives 100
        // bytes, two blocks and 98 output bytes: 63 from offsets 1 to 63, then (100 - 1) % 64 = 35
        // from offset 65.
        int blocks = resData.length / 64;

        if (resData.length % 64 != 0)
            blocks++;

        byte tmpBytes[] = new byte[resData.length - blocks];
        int pos = 0;
        
        for (int i = 0; i < blocks; ++i) {
            int blockOffset = (i << 6) + 1;
            int size = 63; // 64 bytes max for chunk size, less one for preamble

            if (i == blocks - 1) {
                size = (resData.length - 1) % 64; // last block may not be 64, less one for postamble
            }

            System.arraycopy(resData, blockOffset, tmpBytes, pos, size);
            pos += size;
        }

        resDataStruct.resData = tmpBytes;
    }

	private boolean openSerialPort() {
		// When a port is already open, this returns true and keeps the existing port and streams.
		if (serialPort == null) {
			String RS232 = "/dev/ttyHSL3";
			
			if ( RS232.length() == 0 )
			{
				return false;
			}
			 
			try {
				// Opens at 115200 baud with flags 0. A SecurityException or IOException leaves the
				// port null and returns false.
				serialPort = new SerialPort(new File(RS232), 115200, 0);
		        
				if (!libRS232Avail) {
					serialPort = null;
					return false;
				}
				
			} catch (SecurityException e) {
				serialPort = null;
				return false;
			} catch (IOException e) {
				serialPort = null;
				return false;
			}
			
			// The streams are taken only after a successful open and last until closePort.
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		}
		
		return true;
	}
	
	/**
	 * Waits 300 ms, then calls initWithThread every 2 seconds until a call succeeds or the port is
	 * opened some other way, such as by init. It also sleeps the 2 seconds after the successful
	 * call before ending.
	 */
	private final class CheckConnectionThread extends Thread {
		private boolean started = false;
		private RS232Controller controller = RS232Controller.this;
		
		public void run() {
			try {
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			while (!started && controller.serialPort == null) {
				started = controller.initWithThread();
				try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
			}
		}
	}
	

    /**
     * Polls readCtlsFrame until a frame arrives, cancel is called or swipeAttempts reaches
     * swipeTimeoutSeconds. Whichever way it ends, it then clears busy and
     * IDT_Device.isCommandRunning.
     */
    private final class SwipeThread extends Thread {
		/**
		 * Set by cancel or after a frame, and read only at the top of each pass.
		 */
		private boolean stopped = false;
		private RS232Controller controller = RS232Controller.this;
		
		public void run() {
            while (controller.swipeAttempts < controller.swipeTimeoutSeconds) {
                if (stopped)
                    break;

                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A read that finds nothing costs up to about 300 ms inside readCtlsFrame, on top
                // of the two 100 ms sleeps.
                int length = controller.readCtlsFrame(controller.swipeBuffer);

                if (length > 0) {
                    stopped = true;
                    IDTMSRData msrData = new IDTMSRData();
                    byte[] buffer = new byte[length];
                    System.arraycopy(controller.swipeBuffer, 0, buffer, 0, length);

                    // Chooses a parser from the frame layout. A 0x02 at index 0 with one of the
                    // listed codes at index 3 goes to parseCardData. The same pattern one byte
                    // later goes to parseCardDataUniPay, and anything else goes to
                    // parseCardClearData.
                    if (buffer[0] == 0x02 && (buffer[3] == (byte)0x80 || buffer[3] == (byte)0x81 ||
                            buffer[3] == (byte)0x83 || buffer[3] == (byte)0x84 || buffer[3] == (byte)0x85
                            || buffer[3] == (byte)0x86 || buffer[3] == (byte)0xC0)) {
                        Common.Response.parseCardData(buffer, msrData, 0);
                    } else if (buffer[1] == 0x02 && (buffer[4] == (byte) 0x80
                            || buffer[4] == (byte) 0x81 || buffer[4] == (byte) 0x83
                            || buffer[4] == (byte) 0x84 || buffer[4] == (byte) 0x85
                            || buffer[4] == (byte) 0x86 || buffer[4] == (byte) 0xC0)) {
                        Common.Response.parseCardDataUniPay(buffer, msrData);
                    } else {
                        Common.Response.parseCardClearData(buffer, msrData);
                    }

                    UMLog.i("SDK::RS232 Controller", "got: " + Common.getByteArrDesc(controller.swipeBuffer));
                    // Leaving by break keeps swipeAttempts under the limit, so no timeout is
                    // reported after card data.
                    controller.msgCallback.com_onReceiveMsgCardData(msrData);
                    break;
                }

                controller.swipeAttempts++;

                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // Reported only when the attempt count ran out. A cancelled thread reports nothing
            // unless the limit was also reached.
            if (controller.swipeAttempts >= controller.swipeTimeoutSeconds) {
                stopped = true;
                controller.msgCallback.com_onReceiveMsgSwipeTimeout();
            }

            controller.busy = false;
            IDT_Device.isCommandRunning = false;
        }

        /**
         * Sets the flag only and does not interrupt the sleeps. The thread may still finish its
         * current pass, including delivering card data found in it.
         */
        public final void cancel() { stopped = true; }
    }
	
	public byte[] PAT_wakeup_sendCommand(byte[] pData, int withTimeOut) {
        // Writes pData with a 10 ms pause before and after, never waits for a reply and always
        // returns null. A refused call clears busy, like the other send methods.
        if (serialPort == null || busy) {
            UMLog.i("SDK::RS232 Controller", "Failed to send a command: ");
            busy = false;
            return null;
        }
        
        try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        // writeData overwrites pData[0] when pData is 64 bytes or shorter, so the caller's array
        // changes.
        if (pData != null)
            writeData(pData, pData.length);
        
        try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        return null;
       
	}
	
	public byte[] sendCommand(byte[] pData, int withTimeOut) {
		
		// Writes pData and polls readResponse until a reply is accepted, the cancel flag is seen
		// or withTimeOut seconds pass. A timeout returns a one-byte array holding 0x00 and leaves
		// busy as it was. An accepted reply clears busy, goes to msgCallback and is returned; no
		// reply returns null.
		if (serialPort == null || busy) {
            UMLog.i("SDK::RS232 Controller", "Failed to send a command: ");
            busy = false;
            return null;
        }
		
		
        try {
			Thread.sleep(0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        int res = 0;
        byte[] recvBuffer = new byte[4096];

        if (pData != null)
            writeData(pData, pData.length);
        
        UMLog.i("**send command**", Common.base16Encode(pData));

        // The timeout is measured from after the write, not from the call.
        long startTime = System.currentTimeMillis();
        long currentTime = startTime;

        try {
			Thread.sleep(0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        while ((currentTime - startTime) <= (withTimeOut * 1000)) {
        	
        	// A cancelled transaction returns null at once, before any further read.
        	if (IDT_Device.getCancelTransaction()) {
				busy = false;
				return null;
			}
        	
            res = readResponse(recvBuffer);

            if (res <= 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                currentTime = System.currentTimeMillis();
                continue;
            }

            // Frames whose hex starts with either fixed prefix, the same ones ListenThread strips,
            // are dropped while IDT_Device.readyForCardSwipe is set, and the wait goes on.
            // Otherwise such a frame itself becomes the result.
            if (res > 8) {
                String frameIndex = Common.base16Encode(recvBuffer);

                if (frameIndex.startsWith("450055") || frameIndex.startsWith("0750DFEF3604")) {
                    if (IDT_Device.readyForCardSwipe) {
                        currentTime = System.currentTimeMillis();
                        res = 0;
                        continue;
                    }
                    break;
                }
            }

            // A reply of 12 bytes or fewer is taken as is. A longer one must carry the command's
            // byte 11 at its own byte 10; the offsets differ by one because readResponse drops the
            // leading frame byte that pData still holds. A mismatch discards the reply and keeps
            // waiting.
            if (res <= 12 || recvBuffer[10] == pData[11]) {
                break;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            currentTime = System.currentTimeMillis();
            res = 0;
        }

        // Timeout is tested before res, but every break happens with the clock still inside the
        // limit, so a received reply is never reported as a timeout.
        if ((currentTime - startTime) > (withTimeOut * 1000)) {
            byte[] tmpBuffer = new byte[1];
            tmpBuffer[0] = 0x00;
            return tmpBuffer;
        } else if (res > 0) {
            byte[] tmpBuffer = new byte[res];
            System.arraycopy(recvBuffer, 0, tmpBuffer, 0, res);
            busy = false;
            UMLog.i("**getResponse**", Common.base16Encode(tmpBuffer));
            msgCallback.com_onReceiveMsgGetResponse(tmpBuffer);
            return tmpBuffer;
        } else {
            UMLog.i("**getResponse**", "NULL");
            busy = false;
            return null;
        }
    }
	
		public byte[] sendCommandOnly(byte[] pData, int withTimeOut) {
			
			// Write-only variant: sends pData, clears busy and returns null without reading, so
			// any reply stays on the port for the next read.
			if (serialPort == null || busy) {
	            UMLog.i("SDK::RS232 Controller", "Failed to send a command: ");
	            busy = false;
	            return null;
	        }
			
			
	        try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

	        if (pData != null)
	            writeData(pData, pData.length);
	        
	        busy = false;
	        
	        return null;
	        
		}
	
	//send command for RKI command
	public byte[] sendCommandForRKI(byte[] pData, int withTimeOut)
	{

	    // Pauses 300 ms before writing, then polls readRkiPacket every 100 ms until a packet
	    // arrives or withTimeOut seconds pass. There is no cancel check, and a timeout returns
	    // null instead of sendCommand's one-byte result.
	    if (serialPort == null || busy)
	    {

	        UMLog.i("SDK::RS232 Controller", "Failed to send a command: ");
	        busy = false;
	        return null;
	    }

	    try
	    {
	        Thread.sleep(300);
	    }
	    catch (InterruptedException e)
	    {
	        e.printStackTrace();
	    }

	    int res = 0;
	    // readRkiPacket rejects packets longer than this 1024-byte buffer, as well as any above 63
	    // bytes.
	    byte[] recvBuffer = new byte[1024];

	    if (pData != null)
	    {

	        writeData(pData, pData.length);
	    }

	    long startTime = System.currentTimeMillis();
	    long currentTime = startTime;

	    while ((currentTime - startTime) <= (withTimeOut * 1000))
	    {
	        res = readRkiPacket(recvBuffer);

	        if (res > 0)
	        {
	            break;
	        }

	        try
	        {
	            Thread.sleep(100);
	        }
	        catch (InterruptedException e)
	        {
	            e.printStackTrace();
	        }

	        currentTime = System.currentTimeMillis();
	    }

	    if (res > 0)
	    {
	        byte[] tmpBuffer = new byte[res];
	        System.arraycopy(recvBuffer, 0, tmpBuffer, 0, res);
	        busy = false;
	        UMLog.i("**getResponse**", Common.base16Encode(tmpBuffer));
	        msgCallback.com_onReceiveMsgGetResponse(tmpBuffer);
	        return tmpBuffer;
	    }
	    else
	    {
	        busy = false;
	        return null;
	    }
	}

	/**
	 * Send command to device.
	 * @param command Command to be sent.
	 */
	public byte[] sendCommandFw(byte[] command) {
        // Waits one second, then writes command, which must not be null since its length is read
        // directly. It makes up to five readResponse attempts 100 ms apart, and each attempt can
        // itself wait about 300 ms per chunk. The reply is returned without going to msgCallback.
        if (serialPort == null || busy) {
            UMLog.i("SDK::RS232 Controller", "Failed to send a command: ");
            busy = false;
            return null;
        }
        
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        int len = 0;
        byte[] buffer = new byte[4096];

        writeData(command, command.length);

        for (int i = 0; i < 5; ++i) {
            len = readResponse(buffer);

            if (len > 0) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (len > 0) {
            byte[] tmp = new byte[len];

            System.arraycopy(buffer, 0, tmp, 0, len);

            busy = false;

            return tmp;
        } else {
            busy = false;

            return null;
        }
    }
	
	/**
	 * Collects one reply into responseBuffer and unframes it into resData, returning its length or
	 * 0. The expected size comes from bytes 13 and 14 of the first chunk, high byte first, and
	 * reading stops once lengthOfData + 16 bytes are in. Bytes 0x00 0x20 mean 32 and a stop at 48
	 * bytes.
	 */
	private int readResponse(byte[] resData) {

        int resLen = 0;
        int totalLen = 0;

        if (serialPort == null)
            return 0;

        if (inputStream == null)
            return 0;

        Arrays.fill(responseBuffer, (byte) 0);

        int bytesAvailable = 0;
        int lengthOfData = 0;
        byte[] buffer = new byte[4096];
        int readBytes = 0;

        while (resLen != -1) {
            if (closing)
                return 0;

            reading = true;

            try {
                int count = 0;
                bytesAvailable = 0;
                int total = 6;

                for (; bytesAvailable == 0 && count < total; count++) {
                    bytesAvailable = inputStream.available();
                    UMLog.i("SDK::RS232 Controller", "availbytes: " + bytesAvailable);

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }

                // A gap of about 300 ms with no data returns 0 even when part of a reply was
                // already read, and that part is dropped.
                if (count >= total)
                    return 0;

                Arrays.fill(buffer, (byte) 0);
                resLen = inputStream.read(buffer);

                String recvData = Common.base16Encode(buffer);
                UMLog.i("SDK::RS232 Controller", "res: " + resLen + "\ndata: " + recvData);
            } catch (IOException e) {
                resLen = 0;
            }

            reading = false;

            if (resLen > 0) {
                // Stops appending once more than 4096 bytes were collected.
                if (readBytes > 4096) {
                    break;
                } else {
                    System.arraycopy(buffer, 0, responseBuffer, readBytes, resLen);

                    if (readBytes == 0) {
                        byte LLsize = (byte) (responseBuffer[13] & 0xff);
                        byte LLLsize = (byte) (responseBuffer[14] & 0xff);

                        lengthOfData = ((LLsize & 0xff) << 8) | (LLLsize & 0xff);
                    }

                    readBytes += resLen;

                    if ((1 + lengthOfData + 15) <= readBytes)
                        break;
                }
            }
        }

        // Counts only whole 64-byte blocks; a trailing partial block adds none.
        int blocks = readBytes / 64;

        // When Common.isP2() is true, totalLen is packageLen + 16 and each block gives the 63
        // bytes after its header byte. Example: packageLen 100 with 128 bytes read gives two
        // blocks: 63 bytes from offset 1, then 116 - 63 = 53 from offset 65.
        if (Common.isP2()) {
            byte LLSize = (byte) (responseBuffer[13] & 0xff);
            byte LLLSize = (byte) (responseBuffer[14] & 0xff);
            int packageLen = (((LLSize & 0xff) << 8) | (LLLSize & 0xff));

            if(blocks > 0)
                totalLen = packageLen + 14 + 2;

            if(blocks > 0) {
                for (int i = 0; i < blocks; i++) {
                    if (blocks == 1) {
                        // A single block of all zeros is treated as no reply.
                        boolean isAllZeroForBlank = true;

                        for (int j = 0; j < 64; j++) {
                            if(responseBuffer[j] != 0)
                                isAllZeroForBlank = false;
                        }

                        if(isAllZeroForBlank)
                            return 0;
                    }

                    if (i == blocks - 1) {
                        // Any last copy that would overrun resData, 4096 bytes or the source
                        // buffer returns 0 instead.
                        if (totalLen > 4096 || totalLen > resData.length
                                || totalLen - i * 63 > responseBuffer.length - (1 + i * 64)) {
                            return 0;
                        } else {
                            if (totalLen - i * 63 > 0)
                                System.arraycopy(responseBuffer, 1 + i * 64, resData, i * 63, totalLen - i * 63);
                            else
                                totalLen = 0;
                        }
                    } else {
                        System.arraycopy(responseBuffer, 1 + i * 64, resData, i * 63, 63);
                    }
                }
            }
        } else {
            // Otherwise a single block always yields 16 bytes from offset 1, whatever the length
            // field says.
            if (blocks == 1) {
                totalLen = 16;

                System.arraycopy(responseBuffer, 1, resData, 0, totalLen);
            } else if (blocks > 1) {
                // For longer replies it keeps the 14 bytes after block 0's header. Only when byte
                // 74 equals 0x44 does it copy packageLen + 2 more bytes: up to 53 from offsets 75
                // to 127, then 63 per later block. Example: packageLen 100 copies 102 bytes, 53
                // then 49 from offset 129, ending at 14 + 53 + 49 = 116.
                byte LLSize = (byte) (responseBuffer[13] & 0xff);
                byte LLLSize = (byte) (responseBuffer[14] & 0xff);

                int packageLen = ((LLSize & 0xff) << 8) | (LLLSize & 0xff);
                totalLen = 16 + packageLen;
                System.arraycopy(responseBuffer, 1, resData, 0, 14);
                packageLen += 2;
                int offset = 14;

                if (responseBuffer[74] == 0x44) {
                    if (packageLen <= 53) {
                        System.arraycopy(responseBuffer, 75, resData, 14, packageLen);
                    } else {
                        System.arraycopy(responseBuffer, 75, resData, 14, 53);
                        packageLen -= 53;
                        offset += 53;

                        for (int i = 2; i < blocks; i++) {
                            if (63 - packageLen >= 0) {
                                System.arraycopy(responseBuffer, 1 + i * 64, resData, offset, packageLen);
                                break;
                            }

                            System.arraycopy(responseBuffer, 1 + i * 64, resData, offset, 63);
                            packageLen -= 63;
                            offset += 63;
                        }
                    }
                }
            }
        }
        return totalLen;
    }

    /**
     * Reads 64-byte chunks until the port goes quiet. The first chunk may wait about 300 ms, but
     * once data has been read a single empty available() check ends the read. A full chunk gives
     * its 63 bytes after the header; a shorter one copies one byte past its data but advances only
     * resLen - 1, so that extra byte is not counted. Trailing zero bytes are then trimmed, so a
     * payload that really ends in 0x00 comes back shorter.
     */
    private int readMultiPacket(byte[] resData) {
        int resLen = 0;
        int readBytes = 0;

        if (serialPort == null)
            return 0;

        if (inputStream == null)
            return 0;

        Arrays.fill(responseBuffer, (byte) 0);
        int bytesAvailable = 0;
        byte[] buffer = new byte[64];
        boolean isDone = false;

        while (resLen != -1) {
            if (closing)
                return 0;

            reading = true;

            try {
                int count = 0;
                bytesAvailable = 0;
                int total = 6;

                for (; bytesAvailable == 0 && count < total; count++) {
                    bytesAvailable = inputStream.available();
                    if(bytesAvailable > 0)
                        UMLog.i("SDK::RS232 Controller", "availbytes > 0");

                    if(bytesAvailable == 0 && readBytes > 0){
                        isDone = true;
                        break;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }

                if(isDone){
                    break;
                }

                if (count >= total)
                    return 0;

                resLen = inputStream.read(buffer);

            } catch (IOException e) {
                resLen = 0;
            }

            reading = false;

            if (resLen == 64) {
                System.arraycopy(buffer, 1, resData, readBytes, 63);
                readBytes += 63;
            } else if (resLen == -1) {
                break;
            } else if (resLen != 0 && resLen > 0) {
                System.arraycopy(buffer, 1, resData, readBytes, resLen);
                readBytes += resLen - 1;
            }
        }

        // drop trailing zero padding
        int dataOffset = readBytes - 1;

        while (dataOffset >= 0) {
            if (resData[dataOffset] == 0)
                dataOffset--;
            else
                break;
        }

        return dataOffset + 1;
    }

	/**
	 * Reads 64-byte chunks, discarding each until one has 0x02 at index 1. It takes the length
	 * from bytes 2 and 3, low byte first, and adds 6. Example: 0x0A 0x00 gives 10 + 6 = 16 bytes
	 * copied from buffer[1] onward. A packet must fit in one chunk: anything over 63 bytes, or
	 * over resData, returns 0.
	 */
	private int readRkiPacket(byte[] resData)
	{

	    int resLen = 0;

	    if (serialPort == null)
	        return 0;

	    if (inputStream == null)
	        return 0;

	    Arrays.fill(responseBuffer, (byte) 0);
	    int bytesAvailable = 0;
	    byte[] buffer = new byte[64];

	    while (resLen != -1)
	    {
	        if (closing)
	            return 0;

	        reading = true;

	        try
	        {
	            int count = 0;
	            bytesAvailable = 0;
	            int total = 6;

	            for (; bytesAvailable == 0 && count < total; count++)
	            {
	                bytesAvailable = inputStream.available();

	                try
	                {
	                    Thread.sleep(50);
	                }
	                catch (InterruptedException e)
	                {
	                }
	            }

	            if (count >= total)
	                return 0;

	            resLen = inputStream.read(buffer);
	        }
	        catch (IOException e)
	        {
	            resLen = 0;
	        }

	        reading = false;

	        if (buffer[1] == 0x02)
	            break;
	    }

	    int packageLen = (buffer[2] & 0xff) + ((buffer[3] & 0xff) << 8);

	    int totalLen = 6 + packageLen;

	    if (totalLen > buffer.length - 1 || totalLen > resData.length)
	        return 0;

	    for (int i = 0; i < totalLen; ++i)
	        resData[i] = buffer[i + 1];

	    return totalLen;
	}

	private int readSwipeFrame(byte[] resData)
    {
        // Reads one frame whose size is bytes 13 and 14 of the first chunk, high byte first, plus
        // 16, dropping each chunk's header byte. Example: 0x00 0xC8 gives 216: 63 from the first
        // chunk, two more full chunks to 189, then 27 from the last. Returns 0 when no data
        // arrives, a later chunk is missing or the port is closing.
        int readBytes = 0;
        int packageLen = 0;

        if (serialPort == null)
            return 0;

        if (inputStream == null)
            return 0;

        int bytesAvailable = 0;
        byte[] buffer = new byte[64];

        if (closing)
            return 0;

        reading = true;

        int resLen = 0;

        try {
            int count = 0;
            bytesAvailable = 0;
            int total = 6;

            for (; bytesAvailable == 0 && count < total; count++) {
                bytesAvailable = inputStream.available();

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

            if (count >= total)
                return 0;

            resLen = inputStream.read(buffer);
        } catch (IOException e) {
            resLen = 0;
        }

        reading = false;

        // A frame of 63 bytes or fewer is taken from the first chunk alone.
        if (resLen > 0) {
            byte LLSize = (byte) (buffer[13] & 0xff);
            byte LLLSize = (byte) (buffer[14] & 0xff);

            packageLen = ((LLSize & 0xff) << 8) | (LLLSize & 0xff);
            packageLen += 16;

            if (packageLen > 63) {
                System.arraycopy(buffer, 1, resData, 0, 63);
                readBytes = 63;

                while ((packageLen - readBytes) > 63) {
                    if (closing)
                        return 0;

                    reading = true;
                    resLen = 0;

                    try {
                        int count = 0;
                        bytesAvailable = 0;
                        int total = 6;

                        for (; bytesAvailable == 0 && count < total; count++) {
                            bytesAvailable = inputStream.available();

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                        }

                        if (count >= total)
                            return 0;

                        resLen = inputStream.read(buffer);
                    } catch (IOException e) {
                        resLen = 0;
                    }

                    reading = false;

                    // Guards resData, which its caller allocates at 4096 bytes.
                    if (readBytes + 63 > 4096)
                        return 0;

                    System.arraycopy(buffer, 1, resData, readBytes, 63);
                    readBytes += 63;
                }

                if (closing)
                    return 0;

                reading = true;
                resLen = 0;

                try {
                    int count = 0;
                    bytesAvailable = 0;
                    int total = 6;

                    for (; bytesAvailable == 0 && count < total; count++) {
                        bytesAvailable = inputStream.available();

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (count >= total)
                        return 0;

                    resLen = inputStream.read(buffer);
                } catch (IOException e) {
                    resLen = 0;
                }

                reading = false;

                if (packageLen > 4096)
                    return 0;

                System.arraycopy(buffer, 1, resData, readBytes, packageLen - readBytes);
            } else {
                System.arraycopy(buffer, 1, resData, 0, packageLen);
            }
        }
        return packageLen;
    }

	/**
	 * Reads once into a fresh responseBuffer. A first byte below 64 is the payload length: that
	 * many bytes plus one are copied from index 1, and the length is returned. Frames with 0x02 at
	 * index 1 whose first byte equals 6 plus bytes 2 and 3 (low byte first) take the first path;
	 * for example 0x10 0x02 0x0A 0x00 gives 16 = 6 + 10 and copies 17 bytes. A first byte of 191
	 * starts the multi-block form, and anything else returns 0.
	 */
	private int readCtlsFrame(byte[] resData) {
        if (serialPort == null)
            return 0;

        if (inputStream == null)
            return 0;

        int resLen = 0;
        responseBuffer = new byte[4096];

        if (closing)
            return 0;

        reading = true;

        try {
            int count = 0;
            int availbytes = 0;
            int total = 6;

            for (; availbytes == 0 && count < total; count++) {
                availbytes = inputStream.available();

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

            if (count >= total)
                return 0;

            resLen = inputStream.read(responseBuffer);
        } catch (IOException e) {
            resLen = 0;
        }

        reading = false;

        if (resLen > 0) {
            if (responseBuffer[1] == 0x02) {
                int cmdLen = responseBuffer[0] & 0xff;
                int lLen = (responseBuffer[2] & 0xff) + ((responseBuffer[3] & 0xff) << 8);

                if (cmdLen == 6 + lLen && cmdLen < 64) {
                    for (int i = 0; i < cmdLen + 1; ++i)
                        resData[i] = responseBuffer[i + 1];

                    return cmdLen;
                }
            }

            int lLen;

            if ((lLen = responseBuffer[0] & 0xff) < 64) {
                for (int i = 0; i < lLen + 1; ++i)
                    resData[i] = responseBuffer[i + 1];

                return lLen;
            }

            // i indexes resData and pos counts the header bytes passed, so i + pos walks
            // responseBuffer. Example: headers 191 then 20 give 63 bytes from offsets 1 to 63,
            // then 20 bytes from 65 to 84, and 83 is returned. A header of 0 ends the read with
            // the full blocks counted so far.
            if (lLen == 191) {
                // each 64-byte block starts with a header byte: 191 for a full block, else the bytes left
                int totalLen = 0, pos = 0;

                for (int i = 0; i + pos < 4096; ++i) {
                    if ((i + pos) % 64 == 0) {
                        int toRead;

                        if ((toRead = responseBuffer[i + pos] & 0xff) == 191) {
                            totalLen += 63;
                        } else if (toRead < 64 && toRead > 0) {
                            pos++;

                            for (int j = 0; j < toRead; ++j)
                                resData[i + j] = responseBuffer[i + pos + j];

                            return totalLen + toRead;
                        } else if (toRead == 0) {
                            return totalLen;
                        }

                        pos++;
                    }

                    resData[i] = responseBuffer[i + pos];
                }

                return totalLen;
            }
        }

        return 0;
    }

    /**
     * Raises closing, then waits in 50 ms steps, at least once, until reading is false. A read or
     * write step already running finishes before the streams are closed and set to null, and new
     * steps see closing and return 0. Always returns true and clears closing when done.
     */
    private boolean closePort()
    {
        closing = true;

        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (reading);

        if (serialPort != null) {
        	serialPort.close();
        	serialPort = null;
        	inputStream = null;
        	outputStream = null;
        }
        
        System.gc();
        closing = false;
        return true;
    }

	/**
	 * Writes an empty array with reading set, so closePort waits for it. Returns 0 in every case,
	 * including a failed write.
	 */
	public int writeNothing()
	{
        if(serialPort == null || outputStream == null)
            return 0;

        int res = 0;

        if (closing)
            return 0;

        reading = true;

        try {
            outputStream.write(new byte[0]);
            res = 0;
        } catch (IOException e) {
        }

        reading = false;

        UMLog.i("**RS232 bulkTransfer**", "write res=" + res);
        return res;
    }

	/**
	 * Frames data for the port and returns the byte count of the last chunk written, not the
	 * total. Data of up to 64 bytes goes out in one write after cmdBytes[0] is replaced with 0x01,
	 * which changes the caller's array.
	 */
	private int writeData(byte[] cmdBytes, int dataSize) {
        if (dataSize <= 0)
            return 0;

        if (serialPort == null || outputStream == null)
            return 0;

        int res = 0;

        // Longer data drops cmdBytes[0] and sends the rest in 63-byte pieces. Each piece follows a
        // header of 0x02 for the first, 0x03 for middle ones and 0x04 for the last. Example: 100
        // bytes give 99 payload bytes, a 101-byte tempData and chunks of 64 and 37. When the
        // payload is a multiple of 63, the last chunk is the 0x04 header alone.
        if (dataSize > 64) {
            // every 63 payload bytes get a one-byte frame header
            byte[] tempData = new byte[(dataSize - 1) + ((dataSize - 1) / 63 + 1)];
            int number = tempData.length / 64;

            if (tempData.length % 64 != 0)
                number++;

            for (int k = 0; k < number; k++) {
                if (k == number - 1) {
                    tempData[k << 6] = 0x04;
                    System.arraycopy(cmdBytes, k * 63 + 1, tempData, k * 64 + 1, dataSize - 1 - k * 63);
                } else if (k == 0) {
                    tempData[k << 6] = 0x02;
                    System.arraycopy(cmdBytes, k * 63 + 1, tempData, k * 64 + 1, 63);
                } else {
                    tempData[k << 6] = 0x03;
                    System.arraycopy(cmdBytes, k * 63 + 1, tempData, k * 64 + 1, 63);
                }
            }

            for (int packageCount = 0; (packageCount << 6) < tempData.length; packageCount++) {
                byte[] chunkBytes = new byte[64];

                if (((packageCount + 1) << 6) > tempData.length) {
                    System.arraycopy(tempData, packageCount * 64, chunkBytes, 0, tempData.length - (packageCount << 6));
                } else {
                    System.arraycopy(tempData, packageCount * 64, chunkBytes, 0, 64);
                }
                
                // A close that starts mid-send stops the remaining chunks and returns 0.
                if (closing)
                    return 0;
                
                reading = true;

                try {
                	if (((packageCount + 1) << 6) > tempData.length) {
                        outputStream.write(chunkBytes, 0, tempData.length - (packageCount << 6));
                        res = tempData.length - (packageCount << 6);
                    }
                	else {
                        outputStream.write(chunkBytes, 0, 64);
                        res = 64;
                    }
                } catch (IOException e) {
                    res = 0;
                }

                reading = false;

                UMLog.i("**RS232 bulkTransfer 1**", "write res=" + res);
            }
            
        } else {
            if (closing)
                return 0;

            reading = true;

            try {
            	cmdBytes[0] = 0x01;
                outputStream.write(cmdBytes, 0, dataSize);
                res = dataSize;
            } catch (IOException e) {
                res = 0;
            }

            reading = false;

            UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
        }

        UMLog.i("**RS232 SEND**", "write res=" + res);
        return res;
    }

    /**
     * Background thread for reading MSR notification
     */
    private final class ListenThread extends Thread {
        /**
         * Cleared by disableListen and read once per pass; the thread nulls listenThread when it
         * leaves the loop.
         */
        public boolean listening = true;
        private RS232Controller controller = RS232Controller.this;
        
        public void run() {

            byte[] buffer = new byte[4096];

            while (listening) {
                // Burst branch: runs only when burst mode and auto-poll are on, no command is
                // running and the reader is not in bootloader mode. It raises
                // IDT_Device.isCheckingNotification for the pass and sets isThreadReading around
                // the read.
                if (IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && !IDT_Device.isCommandRunning && !Common.getBootLoaderMode()) {
                    IDT_Device.isCheckingNotification = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    IDT_Device.isThreadReading = true;

                    int res = controller.readMultiPacket(buffer);

                    IDT_Device.isThreadReading = false;
                    boolean onIdtech = false;

                    if (res > 0) {
                        // Strips leading frames that start with either fixed prefix, 11 bytes for
                        // the three-byte prefix and 12 for the seven-byte one, and moves the rest
                        // to the front. Example: 30 bytes led by one three-byte-prefix frame leave
                        // 19. If nothing remains, the pass ends without parsing.
                        if (res > 10) {
                            while (res > 0 && ((buffer[0] == 0x45 && buffer[1] == 0x00 && buffer[2] == 0x55)
                                    || (buffer[0] == 0x07 && buffer[1] == 0x50 && buffer[2] == (byte)0xdf && buffer[3] == (byte)0xef
                                    && buffer[4] == 0x36 && buffer[5] == 0x04 && buffer[6] == 0x03))

                            ) {
                                onIdtech = false;
                                if (buffer[0] == 0x45 && buffer[1] == 0x00 && buffer[2] == 0x55) {
                                    res -= 11;
                                    onIdtech = true;
                                } else {
                                    res -= 12;
                                }
                                if (res >= 0) {
                                    if (res > 0) {
                                        byte[] tmp = new byte[res];
                                        System.arraycopy(buffer, onIdtech ? 11 : 12, tmp, 0, res);
                                        Arrays.fill(buffer, (byte) 0);
                                        System.arraycopy(tmp, 0, buffer, 0, res);
                                    } else {
                                        Arrays.fill(buffer, (byte) 0);
                                    }
                                }
                            }

                            if (res <= 0) {
                                continue;
                            }
                        }

                        // Each of these two byte pairs at indexes 10 and 11 is reported as a bare
                        // IDTMSRData carrying a fixed result code, without parsing.
                        if (res > 12 && buffer[10] == 0x02 && buffer[11] == (byte) 0xA0) {
                            IDTMSRData msrData = new IDTMSRData();
                            msrData.result = 61088;
                            controller.msgCallback.com_onReceiveMsgCardData(msrData);

                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            continue;
                        }

                        if (res > 12 && buffer[10] == (byte) 0xee && buffer[11] == (byte) 0xf0) {
                            IDTMSRData msrData = new IDTMSRData();
                            msrData.result = 61168;
                            controller.msgCallback.com_onReceiveMsgCardData(msrData);

                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            continue;
                        }

                        // Any other data is copied at its exact length and handed to
                        // Common.processCTLSData before it goes to msgCallback.
                        byte[] recvBuffer = new byte[res];
                        System.arraycopy(buffer, 0, recvBuffer, 0, res);
                        IDTMSRData idtMSRData = new IDTMSRData();

                        Common.processCTLSData(recvBuffer, idtMSRData);

                        UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(recvBuffer));
                        controller.msgCallback.com_onReceiveMsgCardData(idtMSRData);
                    }

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    IDT_Device.isCheckingNotification = false;
                } else {
                    // Polling branch: after 30 ms it goes on only when burst mode is off and
                    // auto-poll is on. It then waits another 950 ms, so a pass takes about a
                    // second, and a running command skips the pass.
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (IDT_Device.isBurstModeOn || !IDT_Device.isAutoPollOn) {
                        continue;
                    }

                    try {
                        Thread.sleep(950);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (IDT_Device.isCommandRunning) {
                        continue;
                    }

                    // With isMonitorCtlsData set, it sends the fixed command through sendCommand
                    // with a 1-second timeout and reads a length from reply bytes 12 and 13, high
                    // byte first. Above 7 the reply is parsed; otherwise, including a timeout's
                    // one-byte result, the fixed result code is reported. Without monitoring, the
                    // same code is reported on every pass.
                    if (IDT_Device.isMonitorCtlsData) {
                        IDTMSRData idtMSRData = new IDTMSRData();
                        int res = 0;
                        byte[] recvBuffer = null;
                        byte[] cmdBytes = Common.getByteArray("5669564F7465636832000340000096E2");

                        recvBuffer = controller.sendCommand(cmdBytes, 1);

                        if (recvBuffer != null && recvBuffer.length > 13) {
                            res = ((recvBuffer[12] & 0xff) << 8) + (recvBuffer[13] & 0xff);
                        }

                        if (res > 7) {
                            Common.parseCardData3in1(recvBuffer, idtMSRData);

                            UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(recvBuffer));
                            controller.msgCallback.com_onReceiveMsgCardData(idtMSRData);
                        } else {
                            idtMSRData.result = 61092;
                            controller.msgCallback.com_onReceiveMsgCardData(idtMSRData);
                        }
                    } else {
                        IDTMSRData idtMSRData = new IDTMSRData();
                        idtMSRData.result = 61092;
                        controller.msgCallback.com_onReceiveMsgCardData(idtMSRData);
                    }
                }
            }

            // Cleared here so a later enableListen can start a new thread.
            controller.listenThread = null;
        }
    }
}
