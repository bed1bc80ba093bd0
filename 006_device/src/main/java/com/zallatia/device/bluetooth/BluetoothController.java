/*
 * Manages a Bluetooth serial link (an RFCOMM socket on the SPP UUID) to a card reader. It picks a
 * bonded device whose name starts with a prefix chosen by the configured reader type, opens a
 * socket, and keeps its input and output streams in fields that every read and write method
 * shares. Connection state is a static flag driven by the broadcast receiver's ACL connect and
 * disconnect events, and every send or read method returns early while it is false, so
 * registerReceiver must run before commands can succeed. CheckDeviceThread retries initWithThread
 * every two seconds until streams are open, and SwipeDataReceiver polls readMSR for card data,
 * reporting through the IDTechBluetoothMsg callbacks. The waitingForResult field acts as a busy
 * flag shared by swiping and the command methods.
 */
package com.zallatia.device.bluetooth;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * This class implements communication protocol by Bluetooth connection.
 */
public class BluetoothController extends Activity{
	private static final String TAG = "SDK::BT Controller";
	private BluetoothDevice btDevice = null;
	/**
	 * Static, so it is shared by all instances; it is set only by the receiver's ACL events and
	 * cleared by close, cancel and disconnect events, and btConnect never sets it.
	 */
	private static boolean connection = false;
	private Context ctx = null;
	/**
	 * Static and overwritten by each constructor call, so the most recently built controller's
	 * callback receives events from every instance.
	 */
	private static IDTechBluetoothMsg _msg = null;
	private BluetoothControllerMsg _btMsg = null;
	private IntentFilter mBTFilter = null;  // BT Filter 
	private CheckDeviceThread checkThread; // Monitor connection status
	private Set<BluetoothDevice> pairedDevices;
	private PendingIntent pi;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean result = false;
	private BroadcastReceiver btReceiver = null;
	/**
	 * Updated only by initWithThread, so it reads false until that method has run at least once.
	 */
	private static boolean btEnabled = false;

	/**
	 * Returns if Bluetooth interface is enabled or not on a device.
	 */
	public static boolean isBTEnabled(){
		return btEnabled;
	}
	
	  // Input steram for bluetooth connection
	  private InputStream is = null;

	  // Output stream for bluetooth connection
	  private OutputStream os = null;

	  // Socket using RFComm protocol
	  private BluetoothSocket mmSocket = null;

	  
	  /**
	   * Busy flag: set by enableSwipe, cleared when the swipe thread ends, by disableSwipe, and by
	   * every call to sendCommand or sendCommandFw.
	   */
	  private boolean waitingForResult = false;
	  /**
	   * Counts loop iterations of SwipeDataReceiver, not seconds; each iteration sleeps at least
	   * 200 ms, plus 300 ms inside readMSR while connected, so the default 200 gives roughly 100
	   * seconds.
	   */
	  private int swipeTimeoutSec;
	  /**
	   * Shared by the swipe thread and enableRead as the destination for readMSR, so the two must
	   * not run at the same time.
	   */
	  private byte[] swipeBuffer;
	  /**
	   * Shared counter read by the swipe thread on each pass; enableSwipe resets it before
	   * starting a thread.
	   */
	  private int swipeCount = 0;
	  private SwipeDataReceiver swipeThread;
	  private byte[] temp;

	 /**
	  * The controller is built directly rather than launched as an activity, so the passed Context
	  * is what registerReceiver and unregisterReceiver use.
	  */
	 public BluetoothController(Context ctx, IDTechBluetoothMsg msg, BluetoothControllerMsg btMsg) {
	     super();
		  this.ctx = ctx;
	 
		 _msg = msg;
		 _btMsg = btMsg;
		 swipeBuffer = new byte[1024];
		 swipeTimeoutSec = 200;
	 }
	 
	 /**
      * Initializes Bluetooth connection to a device.
      */
	 public boolean init() {	  	 
	       // Get a local Bluetooth adapter
	       mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	
	       // Make sure the device supports Bluetooth.
	       // If not supported, quit.
	       if (mBluetoothAdapter == null) {
	          // Uses the activity's own application context even though this object is created
	          // with a separate Context.
	          Toast.makeText(getApplicationContext(), "Your device does not support Bluetooth",
	                  Toast.LENGTH_LONG).show();
	           return false;
	       }
		   	 // init never looks up bonded devices itself, so it only connects after initWithThread
		   	 // has set btDevice.
		   	 if (btDevice == null) {
			 	return false;
			 }
	       // Returns true even when btConnect failed and left the streams null.
	       btConnect();
	       return true;
	 }
	 
     /**
      * Retrieve paired device object first, then connect to the BT SPP server
      *
      */
	 public boolean initWithThread() {		 
		  // Once the ACL receiver has reported a connection this returns true immediately, which
		  // is what ends CheckDeviceThread's loop.
		  if(connection)
			  return true;
		 
	      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	      if (mBluetoothAdapter==null)
	          return false;
	      
	      // A present but switched-off adapter is reported through btEnabled and stops the search.
	      if(!mBluetoothAdapter.isEnabled()){
	    	  btEnabled = false;
	    	  return false;
	      }
	     
	      btEnabled = true;
	      
          // Reset first so that a device found on an earlier pass is not reused when no bonded
          // name matches now.
          btDevice = null;
	      pairedDevices = mBluetoothAdapter.getBondedDevices();     
	      String deviceName = null;
	      // For reader types other than these two, deviceName stays null, nothing matches, and the
	      // method returns false.
	      if(Common.getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
	    	  deviceName = "BTPay";
	      } else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
	    	  deviceName = "BT MAG";
	      }
	      
	    	  // If there are paired devices
	    	  for (BluetoothDevice device : pairedDevices) {
		     	 // Take the first paired device whose name matches the reader type
	    		  if(deviceName != null && device.getName() != null && device.getName().startsWith(deviceName)){
			       	 btDevice = device;
			       	 break; //break loop 
	    		  }
	    	  }
	     if (btDevice == null)
	    	 return false;
	     btConnect();
	     // Success means both streams were opened; the connection flag itself is only set later by
	     // the ACL_CONNECTED broadcast.
	     return is != null && os != null;
	}

	 /**
	  * Starts a thread that keeps looking for a previously paired reader
	  * until it is connected.
	  */
			  public void startCheckingConnection(){
				  UMLog.i(TAG, "SDK starts monitoring if reader is connected.");
					 // Look for a previously paired device from time to time.
					 checkThread = new CheckDeviceThread();
					 checkThread.start();
			  }
		   
	  private boolean registered = false;
		   
	  /**
	   * Returns if a Broadcast receiver is registered
	  */
	  public boolean isRegistered(){
		  return registered;
				  }
	   
	 /**
      * Registers a broadcast receiver to trace BluetoothDevice.ACTION_FOUND so that it can find the reader
      */
		 public void registerReceiver() {
			 UMLog.i(TAG, "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
	        btReceiver = new BroadcastReceiver() {
	        
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            			     }
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// This flag gates every read and send method; the receiver does not compare the
				// intent's device, so any ACL event updates it.
				connection = true;
				_msg.bt_onReceiveMsgConnected();
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				connection = false;
				_msg.bt_onReceiveMsgDisconnected();
			}

		} // onReceive
	 }; // btReceiver



	 // Register the BroadcastReceiver to capture device status
	 IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	 // The same receiver object is registered once for each action, so each broadcast reaches
	 // onReceive exactly once.
	 ctx.registerReceiver(btReceiver, filter); // Don't forget to unregister during onDestroy

	 IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
	 IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

	 // The ACL events supply the connection state that enableSwipe, sendCommand and readMSR check
	 // before touching the streams.
	 ctx.registerReceiver(btReceiver, filter1);
	 ctx.registerReceiver(btReceiver, filter3);
				 registered = true;
	}
	   
	 /**
      * Unregisters a broadcast receiver
      */			 
	public void unregisterReceiver() {
		UMLog.i(TAG, "A Broadcast receiver unregistered.");
		// Unregistering the single receiver object removes all three registrations; close then
		// drops the socket if the flag says connected.
		ctx.unregisterReceiver(btReceiver);
		this.close();
	    mBTFilter = null;
	    registered = false;
	}

	 /**
      * Enables card swiping with the reader
      */			 
	public boolean enableSwipe() {
		// Swiping needs both a connected link and no other pending swipe or command.
		if (!connection) {
			return false;
		}
		if(waitingForResult){
			return false;
		}
		  UMLog.i(TAG, "SDK starts polling card data from reader.");		
		  // The old thread is only flagged to stop; it exits at its next loop check, after any
		  // sleep or readMSR call in progress.
		  if(swipeThread != null){
			  swipeThread.close();
		  }
		  swipeThread = new SwipeDataReceiver();
		  waitingForResult = true;
		  // Reset before start because the new thread counts toward swipeTimeoutSec from this
		  // shared field.
		  swipeCount = 0;
		  swipeThread.start();

		  return true;
	}

	/**
      * Polls data from the reader until it arrives or the timeout passes.
      * A timeout of 0 waits without limit.
      */
	public boolean enableRead(int timeout, ResDataStruct respData) {
		if (!connection) {
			return false;
		}
		long startTime = System.currentTimeMillis();
		UMLog.i(TAG, "SDK starts polling data from reader.");
		// Placeholder response left in respData when no data arrives.
		byte[] initData = new byte[3];
		initData[1] = 0x0D;
		respData.resData = initData;
		// The window is the timeout plus ten seconds; for example, timeout 5 loops for up to 15000
		// ms.
		while (System.currentTimeMillis() - startTime < (timeout + 10) * 1000) {
			int len = readMSR(swipeBuffer);
			if (len <= 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// With timeout 0 the start time keeps moving forward, so the loop only ends when
				// data arrives.
				if (timeout == 0) {
					startTime = System.currentTimeMillis();
				}
				continue;
			}
			// The reader must answer with ACK
			if (swipeBuffer[0] != 0x06) {
				return false;
			}
			// Drops the leading ACK byte; for example, len 8 yields 7 bytes. When the window
			// expires without data the method still returns true with the placeholder.
			respData.resData = new byte[len - 1];
			System.arraycopy(swipeBuffer, 1, respData.resData, 0, len - 1);
			UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
			break;
		}
		return true;
	}

	/**
      * Reads one response message from the input stream, waiting until
      * timeout seconds have passed since startTime.
      */
	public boolean readMessage(int timeout, long startTime, ResDataStruct respData) {
		if (!connection) {
			return false;
		}
		byte[] initData = new byte[3];
		initData[1] = 0x0D;
		respData.resData = initData;
		byte[] buff = new byte[1024];
		int n = 0;
		long endTime;
		// The caller supplies startTime, so time spent before this call counts against the window,
		// which includes the exact limit (elapsed up to timeout*1000 ms).
		for (endTime = System.currentTimeMillis(); endTime - startTime <= timeout * 1000; endTime = System.currentTimeMillis()) {
			try {
				// Checking available first keeps the following read from blocking on an empty
				// stream.
				n = is.available();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (n > 0) {
				try {
					n = is.read(buff);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (n > 0) {
				break;
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Bytes that arrived after the single read are discarded so they cannot leak into the next
		// response.
		clearReadBuffer(is);
		if (endTime - startTime > timeout * 1000) {
			return false;
		}
		if (n > 0) {
			UMLog.i("**getResponse**", Common.base16Encode(respData.resData));
			// Frames of six bytes or fewer give false; for example, n = 10 returns the 4 bytes
			// buff[3..6].
			if (n > 6) {
				// Strip the 3-byte header and 3-byte trailer
				respData.resData = null;
				respData.resData = new byte[n - 6];
				System.arraycopy(buff, 3, respData.resData, 0, n - 6);
				return true;
			}
		}
		return false;
	}
	
	/**
      * Disables card swiping.
      */		
	public void disableSwipe() {
		  UMLog.i(TAG, "SDK stops polling card data from reader.");		  
		  // The thread stops at its next flag check; the busy flag is cleared immediately.
		  if (swipeThread != null)
			  swipeThread.close();
		  waitingForResult = false;
	}
	
	/**
      * Returns if the reader is ready to readig cards' data since
      * it is polling the data from a reader
      */	
	public boolean isSwipeEnabled() {
		return waitingForResult;
	}
	
	/**
      * Sets timeout in seconds while waiting for card swipe
      */	
	 public void setTimeoutOfSwipeCard(int timeoutInSec) {
		 UMLog.i(TAG, "Timeout for card swipe changed to " + String.valueOf(timeoutInSec) + " seconds.");
		  // The running swipe thread reads this field on every iteration, so a change also affects
		  // a swipe already in progress.
		  swipeTimeoutSec = timeoutInSec;
	 }
	
	/**
      * Sends a command to the reader and returns its response
      */		
	public byte[] sendCommand(byte[] cmd, int timeOut){
		  byte[] res=null;
		  if (!connection) { 
				UMLog.i(TAG, "Failed to send a command: ");
				  waitingForResult = false;
				  return null;
		  }
			  // A pending swipe makes this call return null but also clears the busy flag, so a
			  // second call goes ahead while the swipe thread may still be reading.
			  if(waitingForResult){
					UMLog.i(TAG, "Failed to send a command: ");
					  waitingForResult = false;
					return null;
			  }
		  try {
				Thread.sleep(300);
				} catch (InterruptedException e) {
				e.printStackTrace();
				}
		  // The clock starts before the write and the 300 ms pause that follows, so both count
		  // toward the window.
		  long startTime = System.currentTimeMillis();
		  byte[] buff = new byte[1024];
		  int n=0;
		  // Stale bytes are flushed before writing so they are not taken as this command's
		  // response.
		  clearReadBuffer(is);
		  try {
			  os.write(cmd);
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		  //sleep 300ms to wait for response data
		  try {
			  Thread.sleep(300);
			  } catch (InterruptedException e) {
			  e.printStackTrace();
			  }

	  // The window is timeOut plus three seconds; for example, timeOut 2 polls for up to 5000 ms.
	  while(System.currentTimeMillis() - startTime < (timeOut+3)*1000) {
		  try {
		      n = is.available();
		  } catch (IOException e) {
		      e.printStackTrace();
		  }
		  if (n > 0) {
		      try {
			     n = is.read(buff);
				} catch (IOException e) {
			     e.printStackTrace();
				}
		  }
	      // For this reader type only a frame starting with STX and carrying ACK or NAK at index 3
	      // ends the wait; other types accept the first bytes that arrive.
	      if (Common.getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
              // Wait for an STX framed ACK (0x06) or NAK (0x15)
              if (n > 0 && buff[0] == 0x02 
                         && (buff[3] == 0x06 || buff[3] == 0x15)) {
                 break;
              }
			} else {
			     if (n > 0)
			          break;
		}  	  
	  	  try {
		      // Polls are 700 ms apart, so a response can be noticed up to that long after it
		      // arrives.
		      Thread.sleep(700);
		  } catch (InterruptedException e) {
			 e.printStackTrace();
		  }
		   // timeOut 0 keeps pushing the start forward, so the loop waits indefinitely.
		   if(timeOut==0) {
				// Without a timeout, keep waiting for the response.
			   startTime= System.currentTimeMillis();
		   }
		} //end loop
      clearReadBuffer(is);
		// The result is trimmed to the n bytes of the last read.
		if (n > 0) {
          res = null;		        
          res = new byte[n];
		  System.arraycopy(buff,0,res,0,n);
          waitingForResult = false;		        
          UMLog.i("**getResponse**",  Common.base16Encode(res));
          return res;
		} else {
          waitingForResult = false;
          return null;
		}
	}//end sendCommand
    
	/**
      * Discards data remained in an input stream.
      */	
	private void clearReadBuffer(InputStream in) {
			// Performs one read of at most 1024 bytes; anything beyond that stays in the stream.
			int n=0;
			byte[] buff = new byte[1024];
			try {
			        n = in.available();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			    if (n > 0) {
			        try {
			       n = in.read(buff);
			            } catch (IOException e) {
			       e.printStackTrace();
			            }
			    }	
	}
    
	  /**
      *Returns a string built from an array of ASCII bytes.
      */	
	public static String asciiBytesToString(byte[] data) {
	    // Null or empty input gives an empty string.
	    if (data == null || data.length == 0) return "";
	    char[] chars = new char[data.length];
	    for (int pos = 0; pos < data.length; pos++) {
	        // Each byte is sign-extended, so bytes 0x80 to 0xFF become chars U+FF80 to U+FFFF
	        // instead of Latin-1 characters.
	        chars[pos] = (char) data[pos];
	    }
	    return new String(chars);
	}
	  
	/**
	  * Call function sendCommandFw to send command what you want then the response data will return ,data is byte[]
	*/
	public byte[] sendCommandFw(byte[] cmd){
			byte[] res=null;
			if (!connection) { 
				UMLog.i(TAG, "Failed to send a command: ");
				waitingForResult = false;
				  return null;
		 	}
			if(waitingForResult){
				UMLog.i(TAG, "Failed to send a command: ");
				waitingForResult = false;
				return null;
			}
			try {
				// Waits a full second before the write, longer than sendCommand's 300 ms.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			byte[] buff = new byte[1024];
			int n=0;
			clearReadBuffer(is);
			try {
				os.write(cmd, 0, cmd.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int count=0;
			// Up to five polls 100 ms apart follow the 300 ms pause, so roughly 0.8 s passes
			// before giving up with null.
			while(count<5){
				try {
					count++;
					n = is.available();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (n > 0) {
					// The response length is taken from available()
					try {
						is.read(buff);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (n > 0) {
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}//end loop	  
			clearReadBuffer(is);
			if (n > 0) {
			      res = null;		        
			      res = new byte[n];
			      System.arraycopy(buff,0,res,0,n);
			      waitingForResult = false;		        
			      return res;
			} else {
			      waitingForResult = false;
			      return null;
			}
			}//end sendCommandFw
	
	  /**
      * Initializes Bluetooth connection
      */		
	private void btConnect() {
		// Well known SPP UUID
		UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
		// Tracks a failed socket creation or connect so cleanup happens outside the catch block.
		boolean hasException = false;

		try {
			// connect blocks until the link is up or an IOException is thrown.
			mmSocket = btDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			mmSocket.connect();
		} catch (IOException myException) {
			hasException = true;
		}

		// On failure the streams and socket are nulled, which makes initWithThread report failure
		// and CheckDeviceThread try again.
		if (hasException) {
			is = null;
			os = null;
			if (mmSocket != null) {
				try {
					mmSocket.close();
				} catch (IOException e) {
				}
			}
			mmSocket = null;
			return;
		}

		try {
			is = mmSocket.getInputStream();
			os = mmSocket.getOutputStream();			
		} catch (IOException e) {
			is = null;
			os = null;
		}
	}
	
	  /**
      * Closes bluetooth connection
      */	
	  public boolean close() {
		    // The socket is closed only when the connection flag is set.
		    if (connection) {
		      this.cancel();
		      connection = false;
		    }
		    System.gc();
		    return true;
		  }
	  
	  /**
      * Closes the socket and resets the streams and connection state
      */		
	 public void cancel() {
		    try {
		      if (mmSocket != null)
		        mmSocket.close();
		    } catch (IOException e) {
		    }
		    // Clearing the streams means any later read or write reaches null fields unless a new
		    // connect runs.
		    mmSocket = null;
		    is = null;
		    os = null;
		    connection = false;
		  }
	  
	  /**
      * Returns a length of data read from Bluetooth input stream
      * A return byte array is set to buff
      */		
	  public int readMSR(byte[] buff) {
		    // Not connected gives 0, the same as no data.
		    if (!connection) { //Return if a reader is not connected
		      return 0;
		    }
		    // A fresh buffer on every call; the field is not read anywhere else in this class.
		    temp = new byte[1024];
		    int datalen=0;
		    
		    int n=0;
		    try {
				// Waits so the reader can finish sending before available is checked.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    try {
		        n = is.available();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    // An empty stream returns 0 without blocking in read.
		    if (n == 0) {
		      return 0;
		    }
		    // Keeps reading until a chunk longer than five bytes starts with STX; shorter or
		    // unframed chunks are dropped, and the method returns 0 once nothing more is buffered.
		    do{
			    try {
			        n = is.read(temp);
			    } catch (IOException e) {
			        e.printStackTrace();
			        return 0;
			    }
			    try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			    if ((n <= 5) || (temp[0] != 0x02)) {
			        try {
			            if (is.available() == 0) {
			                return 0;
			            }
			        } catch (IOException e) {
			            e.printStackTrace();
			            return 0;
			        }
			    }
		    } while ((n <= 5) || (temp[0] != 0x02));
		      if (n > 0) {
		    	  if(Common.getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
		    		  // Drops the first byte and one trailing byte; for example, n = 20 copies 18
		    		  // bytes starting at temp[1].
		    		  datalen = n-2;
		    		  System.arraycopy(temp,1,buff,0,datalen);
		    	  } else {
		    		  // Little-endian length from bytes 1 and 2; for example, 0x10 and 0x01 give
		    		  // 16 + 256 = 272.
		    		  datalen = ((temp[1]&0xFF) + (temp[2]&0xFF)*256);
		    		  // Rejects lengths that would overrun either array, returning 0 as if no data
		    		  // came.
		    		  if (datalen > temp.length - 3 || datalen > buff.length) {
		    			  return 0;
		    		  }
		    		  System.arraycopy(temp,3,buff,0,datalen);
		    		  byte[] data = new byte[datalen];
		    		  System.arraycopy(temp,3,data,0,datalen);
		    		  try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

		    	  }
		        return datalen;
		      } else {
		        return 0;
		      }
	  }
	  
       /**
        * This class represents a thread to receive data by polling to the reader
	    */	  
	  private class SwipeDataReceiver extends Thread{
		private  boolean swipeCancelled = false;
		
		public void run(){
			// Runs until data arrives, the flag is set, or swipeCount reaches the timeout count.
			while(swipeCount < swipeTimeoutSec){
				if (swipeCancelled)
					break;
				 try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// Returns 0 while the link is down, so a disconnect only uses up the timeout.
				int iRet = readMSR(swipeBuffer);
				
				if(iRet>0){
					swipeCancelled = true;
					IDTMSRData cardData = new IDTMSRData();
					byte[] swipeBuff = new byte[iRet];
					System.arraycopy(swipeBuffer,0, swipeBuff, 0, iRet);
					/* PIN CARD */
					if ((swipeBuff.length > 3)&&(swipeBuff[0]==0x02)&&((swipeBuff[3] == (byte) 0x80) || (swipeBuff[3] == (byte) 0x81) ||
					    (swipeBuff[3] == (byte) 0x83) || (swipeBuff[3] == (byte) 0x84) || 
					    (swipeBuff[3] == (byte) 0x85) || (swipeBuff[3] == (byte) 0x86) || 
					    (swipeBuff[3] == (byte) 0xC0))) {
					  // Parsing starts at offset 3 for frames whose first byte is STX and whose
					  // fourth byte is one of the listed markers.
					  Common.Response.parseCardData(swipeBuff, cardData, 3);
					} else {		
					  // UniPay
					if ((swipeBuff.length > 4)&&(swipeBuff[1]==0x02)&&((swipeBuff[4] == (byte) 0x80) || (swipeBuff[4] == (byte) 0x81) ||
					    (swipeBuff[4] == (byte) 0x83) || (swipeBuff[4] == (byte) 0x84) || 
					    (swipeBuff[4] == (byte) 0x85) || (swipeBuff[4] == (byte) 0x86) || 
					    (swipeBuff[4] == (byte) 0xC0))){
					    Common.Response.parseCardDataUniPay(swipeBuff, cardData);
					} else {
						Common.Response.parseCardClearData(swipeBuff, cardData);
					}
					}
					UMLog.i(TAG, "got: " + iRet + " bytes");
						// The callback runs on this background thread, not the UI thread.
						_msg.bt_onReceiveMsgCardData(cardData);
					// Leaving here skips the increment, so a successful read never triggers the
					// timeout branch.
					break;
				}
				
				swipeCount ++;
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
			if(swipeCount >= swipeTimeoutSec){
				// Inside this inner class close() resolves to the thread's own close, which only
				// sets the cancel flag; the Bluetooth link stays open.
				close();
				_msg.bt_onReceiveMsgSwipeTimeout();	
			}
			// Cleared on every exit path, whether by data, cancel or timeout.
			waitingForResult = false;
		}	
		
		public void close(){
			swipeCancelled = true;
		}
	  }
	  
       /**
        * This class represents a thread to keep checking if already paired a device is detected.
	    */
	  private class CheckDeviceThread extends Thread{
		  boolean res = false;
		  public void run(){
			    try {
					// Short initial delay before the first connection attempt.
					sleep(300);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			        while(!res){
			        	// Retries every two seconds; the loop ends only when initWithThread
			        	// returns true, which needs streams opened or the connection flag already
			        	// set.
			        	res = initWithThread();
			            try {
							sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			        }
				}
	  }
}
