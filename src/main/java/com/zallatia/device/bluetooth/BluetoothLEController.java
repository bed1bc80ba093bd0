/*
 * Drives a Bluetooth LE card reader through Android's GATT API. It connects to a stored device,
 * finds a service with a write characteristic and a notify characteristic, splits outgoing
 * commands into chunks, and rebuilds incoming notifications into frames. Notification bytes go
 * from onCharacteristicChanged into onDataReceived, which gathers chunks under dataLock until a
 * length-prefixed frame is complete, or until a BufferFlushThread sees 300 ms pass with no new
 * chunk; finished frames go into receivedFrames and waiting readers are woken. readResponse and
 * waitAutoPollResponse take those frames for sendCommand, readMessage, emv_readMessage and
 * CardListenerThread, which pass results on through the static callback. initWithThread waits on
 * connectLock until markConnected runs after service discovery, and cancelTransaction only takes
 * effect while sendingCommand is true.
 */
package com.zallatia.device.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Extends Activity but is built through its own constructor; receivers and the GATT link use the
 * Context passed in, and all reader I/O goes through the single gatt field.
 */
public class BluetoothLEController extends Activity
{
	/**
	 * Type-one devices (device_BLE_Type 1) both write and receive through this one characteristic;
	 * onServicesDiscovered searches every service for it.
	 */
	static final UUID typeOneCharUuid = UUID.fromString("00002A80-0000-1000-8000-00805f9b34fb");
	/**
	 * Descriptor of the type-one characteristic that is written with ENABLE_NOTIFICATION_VALUE to
	 * turn notifications on.
	 */
	static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Type-two services are probed in order one to five in onServicesDiscovered, and the first one
	 * present decides which read and write characteristic pair is used.
	 */
	static UUID serviceOneUuid = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	static UUID serviceTwoUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
	static UUID serviceOneReadUuid = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");

	static UUID serviceTwoReadUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");

	/**
	 * Fallback write characteristic for service one, looked up only when serviceOneWriteUuid is
	 * not found in that service.
	 */
	static UUID serviceOneAltWriteUuid = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	static UUID serviceTwoWriteUuid = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"); 
	static UUID serviceOneWriteUuid = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");

	static UUID serviceThreeUuid = UUID.fromString("01fffee7-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	static UUID serviceThreeReadUuid = UUID.fromString("01fffec6-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	static UUID serviceThreeWriteUuid = UUID.fromString("01fffec8-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	
	static UUID serviceFourUuid = UUID.fromString("0000A002-0000-1000-8000-00805F9B34FB");
	static UUID serviceFourReadUuid = UUID.fromString("0000C306-0000-1000-8000-00805F9B34FB");
	static UUID serviceFourWriteUuid = UUID.fromString("0000C304-0000-1000-8000-00805F9B34FB");

	static UUID serviceFiveUuid = UUID.fromString("B95C49D2-04A3-4071-A0B5-35853EB08307");
	static UUID serviceFiveReadUuid = UUID.fromString("BA5C49D2-04A3-4071-A0B5-35853EB08307");
	static UUID serviceFiveWriteUuid = UUID.fromString("B85C49D2-04A3-4071-A0B5-35853EB08307");
	
	/**
	 * Selects the protocol branch: 1 uses the single type-one characteristic with 20-byte writes,
	 * 2 uses a discovered service with separate read and write characteristics, 150-byte writes
	 * and an MTU request; any other value makes writeCommandData return false.
	 */
	static public int  device_BLE_Type=2;
	/**
	 * When true, a dropped link is not followed by the automatic reconnect in
	 * onConnectionStateChange.
	 */
	public static boolean isVP8800 = false;
	private Context context = null;
	/**
	 * Static, so the device set through setBluetoothDevice is shared by every instance;
	 * initWithThread and the reconnect logic both connect to it.
	 */
	static BluetoothDevice connectedDevice = null;
	/**
	 * Static flag set true only by markConnected and cleared on disconnect, at the start of each
	 * new connection and in unregisterReceiver; most public calls refuse to work while it is
	 * false.
	 */
	static boolean connected = false;

	/**
	 * Static callback target; each constructor call replaces it for all instances.
	 */
	static IDTechBluetoothMsg callbackMsg = null;
	private CardListenerThread listenThread;
	private ConnectionWaitThread connectionWaitThread;

	private BroadcastReceiver receiver = null;

	/**
	 * Starts at 517 and is sent in requestMtu when a type-two link connects; onMtuChanged then
	 * caps it at 200, and type-one writes overwrite it with 20.
	 */
	int mtuSize = 0x205;
	BluetoothGatt gatt = null;
	/**
	 * Size of the receive buffers used by sendCommand, readMessage and emv_readMessage; frames
	 * that together exceed it are clipped when copied out.
	 */
	private static int bufferSize = 4096;
	/**
	 * Guards pendingChunks, receivedFrames, assembledBuffer and responseReady, and is the monitor
	 * that readers wait on and that the notification path signals.
	 */
	private Object dataLock = new Object();
	/**
	 * Set true when at least one frame is complete; readResponse and waitAutoPollResponse clear it
	 * when they take frames.
	 */
	private boolean responseReady = false;
	/**
	 * Monitor for the wait in initWithThread; markConnected notifies it.
	 */
	private Object connectLock = new Object();
	
	BluetoothGattService gattService = null;
	BluetoothGattCharacteristic readCharacteristic= null;
	BluetoothGattCharacteristic writeCharacteristic = null;
	/**
	 * Type-one characteristic used both to write and to receive notifications.
	 */
	BluetoothGattCharacteristic writeCharacteristicV1 = null;

	/**
	 * Notification chunks of the frame now being assembled; cleared whenever a frame is handed on
	 * and before each command is written.
	 */
	List<byte[]> pendingChunks = new ArrayList<byte[]>();
	/**
	 * Completed frames waiting for a reader, in arrival order.
	 */
	private List<byte[]> receivedFrames =  new ArrayList<byte[]>();
	/**
	 * Set by each notification and cleared by onDataReceived just before it starts a
	 * BufferFlushThread; a flush thread that finds it true gives up, because newer data has
	 * arrived.
	 */
	boolean dataArrived=false;
	/**
	 * Concatenation of all pendingChunks, rebuilt on every notification.
	 */
	byte[] assembledBuffer;
	
	/**
	 * True once services are set up; the ACL_CONNECTED branch of the receiver waits for it before
	 * reporting a connection.
	 */
	boolean transactionReady=false;
	private boolean receiverRegistered = false;
	/**
	 * Set by cancelTransaction; the next readResponse poll or sendCommand loop pass writes the
	 * cancel command and clears it.
	 */
	private boolean cancelRequested = false;
	/**
	 * True while sendCommand waits for a reply, which is the only time cancelTransaction accepts a
	 * cancel.
	 */
	private boolean sendingCommand = false;
	
	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		// Writes the static flag through this, so the change is seen by every instance.
		this.connected = connected;
	}

	public static void setBluetoothDevice(BluetoothDevice device)
	{
		connectedDevice = device;
	}
	
	/**
	 * The msg argument is not stored; only the context and the static callback are kept.
	 */
	public BluetoothLEController(Context context, IDTechBluetoothMsg callback, BluetoothControllerMsg msg)
	{
		this.context = context;
		callbackMsg = callback;
	}
	
	/**
	 * Returns true at once if already connected, and false if no device is set. Otherwise it
	 * starts a GATT connection and checks up to 100 times, 100 ms apart (about 10 seconds), for
	 * markConnected to set connected. An interrupt counts as failure.
	 */
	public boolean initWithThread() {
		if (connected) {
			return true;
		}
		
		if(connectedDevice == null){
			return false;
		}
		
		
		// Does nothing when a gatt already exists, so repeated calls while a connection is pending
		// reuse that connection.
		connectGatt(connectedDevice);
		
		if(connectLock != null)
		{
			synchronized (connectLock)
			{
				try
				{
					int i;
					for (i = 0; i < 100; i++)
					{
						// wait can return early when markConnected notifies, so connected is
						// checked after every wakeup.
						connectLock.wait(100);
						if (connected)
						{
							break;
						}
					}

					// i reaches 100 only when the loop ran out without ever seeing connected.
					if (i == 100)
					{
						return false;
					}
					else
					{
						return true;
					}
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}	
		}	
		return true;	
	}

	/**
	 * autoConnect is false, so Android makes one direct attempt; gattCallback receives every later
	 * event for this link.
	 */
	private void connectGatt(BluetoothDevice dev) {
		if(gatt==null)
		{
			if(dev==null)
			{
				return;
			}
			gatt = dev.connectGatt(context, false, gattCallback);
		}
	}
	
	
	 /**
	  * Appends one notification chunk and rebuilds assembledBuffer from all pending chunks. A
	  * buffer that starts with 0x56 and holds at least 14 bytes is complete at 14 header bytes
	  * plus the data length plus 2; for example, bytes 12 and 13 of 0x00 0x05 give dataLen 5 and
	  * frameLen 21. Any other buffer, including a 0x56 buffer under 14 bytes, is handed on by a
	  * BufferFlushThread once 300 ms pass without a new chunk. Always returns true.
	  */
	 private boolean onDataReceived(byte[] data)
     {
		 
		 if(dataLock == null){
			return true;
		 }
		 
	     if(data == null || pendingChunks == null) {
            return true;
         }
		
		 synchronized (dataLock) {
			
             pendingChunks.add(data);
             int totalCount = 0;
             int index;
             int count = pendingChunks.size();
             // Total length is summed first so the buffer can be sized in a single allocation.
             for (index = 0; index < count; index++) {
             		totalCount += pendingChunks.get(index).length;
             }
             assembledBuffer = new byte[totalCount];
             index = 0;
             totalCount = 0;
             for (index = 0; index < count; index++) {
                 System.arraycopy(pendingChunks.get(index), 0, assembledBuffer, totalCount, pendingChunks.get(index).length);
                 totalCount += pendingChunks.get(index).length;
             }

             // a frame starting with 0x56 carries its data length in bytes 12 and 13
             if(totalCount >= 14 && assembledBuffer[0] == 0x56)
             {
            	 int dataLen = (((assembledBuffer[12] & 0xFF) << 8) | (assembledBuffer[13] & 0xFF));
            	 int frameLen = 14 + dataLen + 2;

            	 Log.d("BTLE_Controller","## totalCount = " + totalCount + " , frameLen = " +frameLen+" dataLen = "+dataLen);
            	 
            	 // With fewer than frameLen bytes nothing is done; the chunks stay pending until
            	 // later notifications complete the frame.
            	 if(totalCount >= frameLen) 
            	 {
            		 if(totalCount == frameLen) 
            		 {
            			 // Exact length: the whole buffer becomes one frame and waiting readers
            			 // are woken.
            			 receivedFrames.add(assembledBuffer);
            			 pendingChunks.clear();
            			 Log.d("BTLE_Controller","## ---notifyAll=-----##");
            			 responseReady = true;
            			 dataLock.notifyAll();
            			 
            			 
            		 }
            		 else //combined 2 frames in one packet
            		 {
            			 //separate 2 packets
            			 byte[] p1 = new byte[frameLen];
            			 // Everything past frameLen becomes a second frame as it is, without its
            			 // own length check; for example, 30 bytes with frameLen 21 give frames of
            			 // 21 and 9 bytes.
            			 byte[] p2;
            			 
            			 System.arraycopy(assembledBuffer, 0, p1, 0, frameLen);
            			 receivedFrames.add(p1);
            			 
            			 p2 = new byte[totalCount - (frameLen)];
            			 System.arraycopy(assembledBuffer, frameLen, p2, 0, totalCount - frameLen);
            			 receivedFrames.add(p2);
            			 
            			 pendingChunks.clear();
            			 
            			 Log.d("BTLE_Controller","## ---notifyAll>-----##");
            			 responseReady = true;
            			 dataLock.notifyAll();
     
            		 }
            	 }
             }
             else
             {
            	 // Cleared before the flush thread starts, so only chunks arriving after this one
            	 // cancel it; every such chunk starts its own flush thread.
            	 dataArrived = false;
            	 new BufferFlushThread().start();
             }
         }

		 return true;
     }
	 
	 /**
	  * Sets both connection flags and wakes initWithThread under connectLock; it is called after
	  * notifications are enabled, and for DEVICE_NEO2_BT from disconnectGatt to release any
	  * waiter.
	  */
	 final void markConnected() {
		if (connectLock != null) {
			synchronized (connectLock) {
				connected = true;
				transactionReady = true;
				connectLock.notifyAll();
			}
		}
	}

	/**
	 * Retries initWithThread on a background thread every 2 seconds until it succeeds.
	 */
	public void startCheckingConnection() {
		UMLog.i("BTLE_Controller", "SDK starts monitoring if reader is connected.");
		connectionWaitThread = new ConnectionWaitThread();
		connectionWaitThread.start();
	}
	
	public boolean isRegistered(){
        return receiverRegistered;
    }

	@SuppressLint("InlinedApi")
	public void  registerReceiver(){
		   // Replaces any earlier receiver reference. Only ACTION_FOUND is in the filter; the ACL
		   // branches report connection broadcasts through the static callback.
		   UMLog.i("BTLE_Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		   
		   receiver = new BroadcastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent) 
				{
					String action = intent.getAction();
					if(BluetoothDevice.ACTION_FOUND.equals(action))
					{
						// discovery results are not handled here
					}
					else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
					{
						// Blocks this onReceive call in 50 ms steps until markConnected has run,
						// so the connected callback comes after service setup; there is no time
						// limit on this wait.
						while(!transactionReady){
	                        try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
	                    }
						
						callbackMsg.bt_onReceiveMsgConnected();
					}
					else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
					{
						// Clears both flags so that later commands and the next ACL_CONNECTED wait
						// start from scratch.
						connected = false;
						transactionReady = false;
						
						callbackMsg.bt_onReceiveMsgDisconnected();
					}

				}

				
				
			};
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
    }
	
	/**
	 * Same as the no-argument registerReceiver, but broadcasts are delivered on the given
	 * Handler's thread, and no permission is required of the sender.
	 */
	public void registerReceiver(Handler mHandler){
		   UMLog.i("BTLE_Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		   
		   receiver = new BroadcastReceiver() 
			{

				@Override
				public void onReceive(Context context, Intent intent) 
				{
					String action = intent.getAction();
					if(BluetoothDevice.ACTION_FOUND.equals(action))
					{
						// discovery results are not handled here
					}
					else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
					{
						while(!transactionReady){
	                        try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
	                    }
						
						callbackMsg.bt_onReceiveMsgConnected();
					}
					else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
					{
						connected = false;
						transactionReady = false;
						
						callbackMsg.bt_onReceiveMsgDisconnected();
					}

				}
			};
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(receiver, filter,null, mHandler);
            
            receiverRegistered = true;
    }
	
	/**
	 * Unregisters the receiver registered last. If the link is up or IDT_Device.btleDisconnect is
	 * set, it also closes the GATT link and forgets the stored device, so initWithThread returns
	 * false until setBluetoothDevice is called again.
	 */
	public void unregisterReceiver (){
		UMLog.i("BTLE_Controller", "A Broadcast receiver unregistered.");
		context.unregisterReceiver(receiver);
		
		
		if(connected || IDT_Device.btleDisconnect){
			disconnectGatt();
			connected = false;
			connectedDevice = null;
		}
		System.gc();
		receiverRegistered = false;
	}
	
	/**
	 * Only reports whether the link is up; no command is sent.
	 */
	public boolean enableSwipe (){
		if(!connected)return false;
		return true;
	}
	
	/**
	 * Starts a new CardListenerThread on each call; an earlier listener is not stopped here.
	 */
	public boolean enableListen (){
		if(!connected)return false;
		UMLog.i("BTLE_Controller", "SDK starts listening card data from reader.");
		listenThread = new CardListenerThread();
		listenThread.running = true;
		listenThread.start();
		return true;
	}
	
	/**
	 * Asks the listener to stop after its current loop pass; returns false when none was ever
	 * started.
	 */
	public boolean disableListen(){
		if(listenThread == null)return false;
		listenThread.running = false;
		return true;
	}
	
	public boolean enableRead (int timeout, ResDataStruct respData){

		return true;
	}

	
	/**
	 * Waits up to 400 ms for a notified frame and copies the first received frame into data;
	 * the frames after it stay for the next call.
	 */
	private int waitAutoPollResponse(byte[] data)
	{
		
		if(dataLock == null){
			return 0;
		}
		
		synchronized (dataLock)
		{
				try 
				{
					// Waits the full 400 ms unless a frame is notified sooner; a frame queued
					// before the call is taken only if responseReady is still set afterwards.
					dataLock.wait(400);

					// While a command runs in burst auto-poll mode, frames are left for the
					// command's own reader.
					if (IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && IDT_Device.isCommandRunning)
					{
					   return 0;
					}
					
					if(!responseReady ){
						return 0;
					}
					else{
						responseReady = false;

					}
					
				
					int count = receivedFrames.size();
					
					if (count > 0)
					{
						for (int i = (count - 1); i < count; i++)
						{
							byte[] curr = receivedFrames.get(i);
						}

						int cnt = 0;
						// Only the first frame is copied and removed, clipped to the length of
						// data; responseReady stays true while frames remain, so the next call
						// takes the next frame.
						byte[] frame = receivedFrames.remove(0);
						int n = Math.min(frame.length, data.length - cnt);
						System.arraycopy(frame, 0, data, cnt, n); // Repack it.
						cnt = cnt + n;
						responseReady = !receivedFrames.isEmpty();
						
						
						Log.i("BTLE_Controller","## Auto Poll Resp = "+Common.getHexStringFromBytes(data));
						return (cnt);
					}

					Log.i("BTLE_Controller","## Auto Poll No Resp " );
					
					return 0;
				} 
				catch (InterruptedException e) 
				{
					return 0;
				}
		}
	}
	
	/**
	 * Reads LCD messages and the response that follows them.
	 */
	public boolean readMessage(int timeout, long millis, ResDataStruct respData, boolean ignoreLCD)
	{
		// Polls through readResponse until timeout seconds after millis. Each LCD frame at the
		// front of a reply (byte 10 is 0x61, byte 11 is 1 or 0xFF) goes to the callback, and the
		// rest is passed on as the response. Returns true on a response or a cancel, and false on
		// timeout, when disconnected, or when frame lengths run past the bytes read.
		if (!connected)
		{
			return false;
		}
		
		// The stale ready flag and queued frames are dropped, so only data arriving after this
		// call counts.
		responseReady = false;

		int len =0;
		respData.resData = new byte[] {0};
		byte[] recvBuffer = new byte[bufferSize];
		int status =0;
		
		receivedFrames.clear();
		
		long remaining;
		// timeout is in seconds and millis is the caller's start time; for example, timeout 5 with
		// 1200 ms already elapsed leaves 3800 ms.
		while ((remaining = ((timeout *1000) - (System.currentTimeMillis() - millis))) > 0)
		{
				// A cancel during a transaction read ends the read as a success and clears
				// cancelTransaction; emvCancelTransaction is left as it is.
				if (IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction))
				{	
					IDT_Device.isTransactionRead = false;
					IDT_Device.cancelTransaction = false;
						
					Log.i("BTLE_Controller", "## Transaction Cancelled ");			
					return true;
				}

				status = readResponse(recvBuffer, remaining); 

			// -1 means readResponse saw the cancel flags.
			if (status == -1)
			{
				return true;
			}
			
			if (status > 0)
			{
				int pos = 0;
				// Each LCD frame spans its length field plus 16 bytes; for example, len 4 at pos 0
				// moves pos to 20. The walk stops at the first frame that is not LCD, or when 13
				// or fewer bytes remain.
				while (((status - pos) > 13) && (((recvBuffer[(pos + 10)] == (byte) 0x61) && ((recvBuffer[(pos + 11)] == (byte) 1) || (recvBuffer[(pos + 11)] == (byte) 255)))))
				{
					len = ((recvBuffer[(pos + 12)] & 0xFF) << 8) | (recvBuffer[(pos + 13)] & 0xFF);
					
					if (recvBuffer[(pos + 11)] == (byte)1)
					{	
						if (ignoreLCD)
						{	
							// Skipped frames advance here and continue, so the shared advance at
							// the end of the loop is not applied twice.
							pos = pos + len + 16;
							
							continue;
						}
						else
						{
							byte[] lcd = new byte[len + 16];
							System.arraycopy(recvBuffer, pos, lcd, 0, lcd.length);
						
							UMLog.i("**readMessage**","before bt_onReceiveMsgLCD 1");
							callbackMsg.bt_onReceiveMsgLCD(lcd);
						}
					}
					else if (((status - pos) > 20) && (recvBuffer[(pos + 11)] == (byte)255))
					{
						// Frame with byte 11 of 0xFF: screen and object IDs are big-endian at
						// bytes 14-15 and 16-17, followed by a NUL-terminated screen name from
						// byte 18 and then a NUL-terminated object name.
						IDTLCDData lcdData = new IDTLCDData();
						lcdData.screenID = (((recvBuffer[(pos + 14)] & 0xFF) << 8) | (recvBuffer[(pos + 15)] & 0xFF));
						lcdData.objectID = (((recvBuffer[(pos + 16)] & 0xFF) << 8) | (recvBuffer[(pos + 17)] & 0xFF));
						int i = pos + 18;
						for (i = pos + 18; recvBuffer[i] != 0; i++)
						{
						}
						byte[] screenName = new byte[i - (pos + 18)];
						System.arraycopy(recvBuffer, pos + 18, screenName, 0, screenName.length);
						lcdData.screenName = new String(screenName);
						int j = i + 1;
						for (i = j; recvBuffer[i] != 0; i++)
						{
						}
						byte[] objectName = new byte[i - j];
						System.arraycopy(recvBuffer, j, objectName, 0, objectName.length);
						lcdData.objectName = new String(objectName);
						// A byte after both names exists when len exceeds the 4 ID bytes plus both
						// names and their terminators; for screen "A" and object "B" that bound is
						// 8, and len 9 reads longPressed at pos+22.
						if (len > ((((4 + lcdData.screenName.length()) + 1) + lcdData.objectName.length()) + 1))
						{
							lcdData.longPressed = recvBuffer[((((pos + 20) + lcdData.screenName.length()) + lcdData.objectName.length()))];
						}
						

						UMLog.i("**readMessage**","before bt_onReceiveMsgLCD 2");
						callbackMsg.bt_onReceiveMsgLcdData(lcdData);
					}
					
					pos = pos + len + 16;
				}

				
				// The reply held only LCD frames, so the method waits 100 ms and reads again
				// within the remaining time.
				if (status == pos || (status - pos) == 0)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}
				// The bytes after the LCD frames are the response; they are stored in respData and
				// reported.
				respData.resData = null;
				if ((status - pos) > 0)
				{
							
					respData.resData = new byte[(status - pos)];
					System.arraycopy(recvBuffer, pos, respData.resData, 0, respData.resData.length);
					
					UMLog.i("**getResponse readMessage**",Common.base16Encode(respData.resData));
					callbackMsg.bt_onReceiveMsgGetResponse(respData.resData);
					return true;
				}
				// Reached when the frame lengths add up to more than the bytes read.
				return false;
			}
		}
		return false;
	}
	
	
	/**
	 * Reads LCD messages and the EMV response that follows them.
	 */
	public boolean emv_readMessage(int timeout, long millis, ResDataStruct respData, boolean ignoreLCD)
	{
		// Works like readMessage, but IDT_Device.infiniteTimeout keeps it polling past the
		// deadline, and unless ignoreLCD is set, a reply that starts with an LCD text frame is
		// returned whole.
		int len =0;

		if (!connected)
		{
			return false;
		}
		
		responseReady = false;
      
		respData.resData = new byte[] {0};
		byte[] respData2 = new byte[bufferSize];
		int status =0;
		
		receivedFrames.clear();
		
		
		long remaining;
		// With infiniteTimeout the remaining time can drop to zero or below; readResponse still
		// polls, because it also loops on that flag.
		while (((remaining = ((timeout *1000) - (System.currentTimeMillis() - millis))) > 0) || IDT_Device.infiniteTimeout)
		{
			
			if (IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction))
			{		
				IDT_Device.isTransactionRead = false;
				IDT_Device.cancelTransaction = false;
				
				Log.i("BTLE_Controller","## Transaction Cancelled ");				
				return true;
			}
			
			status = readResponse(respData2, remaining);

			UMLog.i("**new emv_readMessage**", "res: "+status);
			
			if (status > 0)
			{
				byte[] res2 = new byte[status];
				System.arraycopy(respData2, 0, res2, 0, status);
				
				UMLog.i("**new emv_readMessage**", "temp: "+Common.base16Encode(res2));
			}
			
			if (status == -1)
			{	
				return true;
			}
			
			if (status > 0)
			{
				int j = 0;
				// ret and statusCode are reset here and only set by the LCD text branch below.
				respData.ret = 0;
				respData.statusCode = 0;
				while (((status - j) > 13) && (((respData2[(j + 10)] == (byte) 0x61) && ((respData2[(j + 11)] == (byte) 1) || (respData2[(j + 11)] == (byte) 255)))))
				{
					len = ((respData2[(j + 12)] & 0xFF) << 8) | (respData2[(j + 13)] & 0xFF);
					
					if (respData2[(j + 11)] == (byte)1)
					{	
						// With ignoreLCD set, the text frame is only skipped, by the advance at
						// the end of the outer loop.
						if (!ignoreLCD)
						{	
							// Counts every leading LCD frame into ret, and statusCode 1 marks that
							// bytes follow them; respData then holds the whole reply, LCD frames
							// included, for the caller to split.
							while (((status - j) > 13) && (((respData2[(j + 10)] == (byte) 0x61) && ((respData2[(j + 11)] == (byte) 1) || (respData2[(j + 11)] == (byte) 255)))))
							{
								len = ((respData2[(j + 12)] & 0xFF) << 8) | (respData2[(j + 13)] & 0xFF);
								j = j + len + 16;
								respData.ret++;
							}
							if (status > j)
							{
								respData.statusCode = 1;
							}
							
							respData.resData = new byte[status];
							System.arraycopy(respData2, 0, respData.resData, 0, status);

							UMLog.i("**readMessage respData.ret**", "(LCD count) " + respData.ret);								
							UMLog.i("**readMessage LCD Messages**", Common.base16Encode(respData.resData));

							UMLog.i("**readMessage respData.statusCode**", "(Card Data Exist) " + respData.statusCode);

							return true;
						}
					}
					else if (((status - j) > 20) && (respData2[(j + 11)] == (byte)255))
					{
						IDTLCDData lcdData = new IDTLCDData();
						lcdData.screenID = (((respData2[(j + 14)] & 0xFF) << 8) | (respData2[(j +15)] & 0xFF));
						lcdData.objectID = (((respData2[(j + 16)] & 0xFF) << 8) | (respData2[(j + 17)] & 0xFF));
						int i = j + 18;
						for (i = j + 18; respData2[i] != 0; i++)
						{
						}
						byte[] screenName = new byte[i - (j + 18)];
						System.arraycopy(respData2, j + 18, screenName, 0, screenName.length);
						lcdData.screenName = new String(screenName);
						int k = i + 1;
						for (i = k; respData2[i] != 0; i++)
						{
						}
						byte[] objectName = new byte[i - k];
						System.arraycopy(respData2, k, objectName, 0, objectName.length);
						lcdData.objectName = new String(objectName);
						if (len > ((((4 + lcdData.screenName.length()) + 1) + lcdData.objectName.length()) + 1))
						{
							lcdData.longPressed = respData2[((((j + 20) + lcdData.screenName.length()) + lcdData.objectName.length()))];
						}
						
						UMLog.i("**emv_readMessage**", "before bt_onReceiveMsgLcdData");
					
						callbackMsg.bt_onReceiveMsgLcdData(lcdData);
					}
					
					j = j + len + 16;
				}
				// Only LCD frames arrived, so the method waits 20 ms and reads again.
				if (status == j)
				{
					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}
				
				// Anything after the LCD frames is the response; the method returns false when
				// frame lengths ran past the bytes read.
				respData.resData = null;
				if ((status - j) > 0)
				{
					respData.resData = new byte[(status - j)];
					System.arraycopy(respData2, j, respData.resData, 0, respData.resData.length);
					UMLog.i("**getResponse readMessage**",Common.base16Encode(respData.resData));

					
					callbackMsg.bt_onReceiveMsgGetResponse(respData.resData);
					return true;
				}
				return false;
			}	
		}
		return false;
	}

	
	/**
	 * Waits for frames in 20 ms steps for up to millis, then copies every queued frame into data
	 * back to back and empties the queue. Returns the byte count, 0 when nothing arrived or on
	 * interrupt, and -1 when a cancel is flagged during a transaction read. A pending cancel
	 * command is sent while waiting.
	 */
	private int readResponse(byte[] data, long millis)
	{
		if(dataLock == null){
			return 0;
		}

		synchronized (dataLock) {

				try
				{
					// Poll in 20 ms steps
					long count = millis / 20L;
					// Rounds up to whole 20 ms steps, so 45 ms gives 3 waits, and always waits at
					// least once; a zero or negative limit still polls for 20 ms.
					if ((millis % 20L) != 0)
					{
						count = count + 1L;
					}
					if (count < 1L)
		             {
		                 count = 1L;
		             }
		             
					// With IDT_Device.infiniteTimeout the loop ends only on a frame or a cancel.
					for (long i = 0; i < count || IDT_Device.infiniteTimeout ; i++)
				   	{
						// The cancel command is written from inside the wait loop, so it goes out
						// while the command's reply is still awaited.
						if (cancelRequested) {
							cancelRequested = false;
							byte[] cancelCmd = Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0]);
							writeCommandData(cancelCmd);
						}
				   		if (IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction))
		             	{	
							// Only DEVICE_NEO2_BT clears the flags here; for other device types
							// they stay set.
							if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
								IDT_Device.isTransactionRead = false;
								IDT_Device.cancelTransaction = false;
							}

		             		Log.i("BTLE_Controller","## Transaction Cancelled ");
		       				
		       				return -1;
		             	}
		             	
			 			// wait releases dataLock, which lets onDataReceived queue frames and
			 			// notify.
			 			dataLock.wait(20);
			    		
						// responseReady is cleared when consumed, so one notification ends one
						// wait.
						if (responseReady){
							responseReady = false;
	 						break;
	 					}
					}

					// Frames are taken even when the loop timed out without a notification, so
					// frames queued earlier are still returned.
					if (receivedFrames.size() > 0)
					{
						int count2 = receivedFrames.size();
						for (int i1 = 0; i1 < count2; i1++)
						{
							byte[] curr = receivedFrames.get(i1);
						}
						int cnt = 0;
						for (int i2 = 0; i2 < count2; i2++)
						{
							byte[] frame = receivedFrames.get(i2);
							// Copies are clipped to the length of data, and bytes past it are
							// dropped.
							int n = Math.min(frame.length, data.length - cnt);
							System.arraycopy(frame, 0, data, cnt, n); // Repack it.
							cnt += n;
						}

						// strip leading 4-byte status frames and report them as card data results
						while (true) {
							// Leading 4-byte status frames are each reported as card data with a
							// fixed result code and then removed. The loop repeats, so two such
							// frames in a row are both reported. If nothing remains after one,
							// data is zeroed and 0 is returned.
							if (cnt > 3 && ((data[0] == 0x02 && data[1] == 0x02 && data[2] == 0x5B && data[3] == 0x2F)
									|| (data[0] == 0x02 && data[1] == 0x03 && data[2] == 0x4B && data[3] == 0x0E))) {
								if (cnt > 3 && data[0] == 0x02 && data[1] == 0x02 && data[2] == 0x5B && data[3] == 0x2F) {
									IDTMSRData cardData = new IDTMSRData() ;
									cardData.result = 61093;
									callbackMsg.bt_onReceiveMsgCardData(cardData);
									cnt -= 4;
									if (cnt <= 0){
										Arrays.fill( data, (byte) 0 );
										return 0;
									}
									byte[] tmp_received = new byte[cnt];
									System.arraycopy(data, 4, tmp_received, 0, cnt);
									Arrays.fill( data, (byte) 0 );
									System.arraycopy(tmp_received, 0, data, 0, cnt);
								}
								else if ((cnt > 3) && (data[0] == 0x02 && data[1] == 0x03 && data[2] == 0x4B && data[3] == 0x0E)) {
									IDTMSRData cardData = new IDTMSRData() ;
									cardData.result = 61094;
									callbackMsg.bt_onReceiveMsgCardData(cardData);
									cnt -= 4;
									if (cnt <= 0){
										Arrays.fill( data, (byte) 0 );
										return 0;
									}
									byte[] tmp_received = new byte[cnt];
									System.arraycopy(data, 4, tmp_received, 0, cnt);
									Arrays.fill( data, (byte) 0 );
									System.arraycopy(tmp_received, 0, data, 0, cnt);
								}
							}
							else {
								break;
							}
						}

						// All frames are consumed, including any that were clipped.
						receivedFrames.clear();
						return (cnt);
					}
					else 
					{
						Log.i("BTLE_Controller","## No Resp ");
					}

					return 0;
				}
				catch (InterruptedException e)
				{
					return 0;
				}
		}
	}

	public void disableSwipe (){
		UMLog.i("BTLE_Controller", "disableSwipe SDK stops polling card data from reader.");
	}

	public void setTimeoutOfSwipeCard(int timeout){
		UMLog.i("BTLE_Controller", "Timeout for card swipe changed to "+timeout+" seconds.");
	}
	
	/**
	 * Returns 10 when no command is waiting for a reply; otherwise it flags the cancel and returns
	 * 0, and the waiting thread writes the cancel command.
	 */
	public int cancelTransaction(){
		if (!sendingCommand)
			return 10;
		else {
			cancelRequested = true;
			return 0;
		}
	}

	/**
	 * Writes command and waits for its reply, returning the reply bytes (also passed to the
	 * callback), or null on disconnect, write failure or timeout. The DEVICE_NEO2_BT branch loops
	 * over reads, reporting LCD frames and skipping swipe headers until a frame whose byte 10
	 * matches the command's. Other devices take a single read, with only swipe headers stripped.
	 */
	public byte[] sendCommand(byte[] command, int timeout)
	{
		if (!connected)
		{
			UMLog.i("BTLE_Controller", "Failed to send a command: ");
			return null;
		}

		long millis = System.currentTimeMillis();
		// A zero timeout picks a default: 20 seconds when bytes 10 and 11 are 0x03 followed by
		// 0x07 or 0x02, otherwise 5 seconds, and with infiniteTimeout other commands keep 0. The
		// command must be at least 12 bytes long here.
		if(timeout == 0)
		{
			if(command[10] == 0x03 &&
					(command[11] == 0x07 ||
							command[11] == 0x02)) {
				timeout = 20;
			}				
			else if (!IDT_Device.infiniteTimeout)
			{	
				timeout = 5;
			}
		}
		
		byte[] data = new byte[bufferSize];
		// Old chunks and frames are dropped, so a late reply to an earlier command is not taken as
		// this one's.
		pendingChunks.clear();
		receivedFrames.clear();
		// cleared before the write: a reply that comes within the pause below must still count
		responseReady = false;
		
		UMLog.i("**writeRXCharacteristic_try3times**","command: "+Common.base16Encode(command));
		
		 if(!writeCommandData(command))
		 {
			 UMLog.e("BTLE_Controller", "Failed to write the command.");
			 return null;
		 }

	
		try 
		{
			// Fixed 150 ms pause after writing; replies arriving during it stay queued.
			Thread.sleep(150);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// A cancel flagged before this point is dropped.
		sendingCommand = false;
		cancelRequested = false;
		
	
		
	if (Common.getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
	{	
		while(true)
		{	
			// sendingCommand is set on every pass, so cancelTransaction works for the whole wait.
			sendingCommand = true;
			if (cancelRequested)
			{
				cancelRequested = false;
				UMLog.i("**BT sendCommand**", "Cancel Transaction");
				
				byte[] cancelCmd = Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0]);
				writeCommandData(cancelCmd);
			}
			
			// The deadline counts from before the write and adds 100 ms; for example, timeout 5
			// with 700 ms elapsed leaves 4400 ms.
			long timelimit = (((long) (timeout * 1000)) + 100) - (System.currentTimeMillis() - millis);
			UMLog.i("**read**", "timelimit: "+timelimit);
			
			if (timelimit > 0 || IDT_Device.infiniteTimeout)
			{			
				// A result of 0 or -1 falls through to the next pass, which rechecks the deadline.
				int res = readResponse(data,timelimit);
				
				if(res > 0)
				{
					byte[] temp = new byte[res];
					UMLog.i("**read**", "res: "+res);
					
					System.arraycopy(data, 0, temp, 0, res);
					UMLog.i("**read buffer**",Common.base16Encode(temp));
				}
				
				// Prefixes are matched against the hex text of data, so "450055" means bytes 0x45
				// 0x00 0x55 at the start.
				final String swipePrefix = "450055";
				final String autoPollonPrefix = "0750DFEF3604";
				
				if (res > 8)
				{	
					String str = Common.base16Encode(data);
					
				   // Headers are stripped repeatedly while IDT_Device.readyForCardSwipe is set;
				   // when it is not set, the reply is returned as it is.
				   while(str.startsWith(swipePrefix) || str.startsWith(autoPollonPrefix))
				   {	
							UMLog.i("**BT sendCommand**","IDT_Device.readyForCardSwipe "+IDT_Device.readyForCardSwipe);
							
							if(IDT_Device.readyForCardSwipe)
							{		 
								boolean autoPollHeader = str.startsWith(autoPollonPrefix);
								// A swipe header spans data[4] plus 7 bytes, so data[4] of 4 gives
								// 11; the auto-poll header is a fixed 12 bytes.
								int dataIndex=data[4]+7;
								if (autoPollHeader){
									dataIndex=12;
								}
								
								boolean allzero=true;
								for (int i=dataIndex;i<data.length;i++)//check if rest are all zero
								{				
									if(data[i]!=0x00){
										allzero=false;
										break;
									}		
								}
								 
								// Shifts the rest of the buffer left by dataIndex, zero-fills the
								// tail and lowers res by the same amount.
								if(!allzero)//still not all zero, remove header only.
								{
									byte[] tmp=new byte[data.length];
									System.arraycopy(data, dataIndex, tmp, 0, data.length - dataIndex);
									Arrays.fill( data, (byte) 0 );
									System.arraycopy(tmp, 0, data, 0, tmp.length - dataIndex);
		
							         str=Common.base16Encode(data);
							         res=res-dataIndex;
							     }
								 else //only the header arrived, read again
								 {	
									// Only the header came, so the buffer is cleared and read
									// again against the same deadline.
									Arrays.fill( data, (byte) 0 );
									
									long timelimit2 = (((long) (timeout * 1000)) + 100) - (System.currentTimeMillis() - millis);
									sendingCommand = true;
									cancelRequested = false;
									
									res = readResponse(data,timelimit2);
									sendingCommand = false;
									
									if (res > 0)
									{
										str=Common.base16Encode(data);
									}
									else
									{
										str="";
									}
								 }
								 
							}
							else
							{
								byte[] temp2 = new byte[res];
								System.arraycopy(data, 0, temp2, 0, res);
								UMLog.i("**getResponse sendCommand 1**",Common.base16Encode(temp2));
								
								callbackMsg.bt_onReceiveMsgGetResponse(temp2);
								return temp2;
								
							}
						}
					}
					
				if (res > 0)
				{
					// Walks frames by their big-endian length at bytes 12-13 plus 16. LCD data
					// frames (0x61, 0xFF) are reported and skipped, a frame whose byte 10 matches
					// the command's byte 10 stops the walk, and any other frame is skipped.
					int i = 0;
					while ((res - i) > 13)
					{
						int len = ((data[(i + 12)] & 0xFF) << 8) | (data[(i + 13)] & 0xFF);
						if (((res - i) > 20) && (data[(i + 10)] == (byte) 0x61) && (data[(i + 11)] == (byte) 0xFF))
						{
							IDTLCDData lcdData = new IDTLCDData();
							lcdData.screenID = (((data[(i + 14)] & 0xFF) << 8) | (data[(i + 15)] & 0xFF));
							lcdData.objectID = (((data[(i + 16)] & 0xFF) << 8) | (data[(i + 17)] & 0xFF));
							int j = i + 18;
							for (j = i + 18; data[j] != 0; j++)
							{
							}
							byte[] screenName = new byte[(j - (i + 18))];
							System.arraycopy(data, i + 18, screenName, 0, screenName.length);
							lcdData.screenName = new String(screenName);
							int k = j + 1;
							for (j = k; data[j] != 0; j++)
							{
							}
							byte[] objectName = new byte[j - k];
							System.arraycopy(data, k, objectName, 0, objectName.length);
							lcdData.objectName = new String(objectName);
							if (len > ((((4 + lcdData.screenName.length()) + 1) + lcdData.objectName.length()) + 1))
							{
								lcdData.longPressed = data[((((i + 20) + lcdData.screenName.length()) + lcdData.objectName.length()))];
							}
							
							callbackMsg.bt_onReceiveMsgLcdData(lcdData);
							i += len + 16;
						}
						else if (data[(i + 10)] == command[10])
						{
							break;
						}
						else
						{
							i += len + 16;
						}
					}
					
					UMLog.i("**BT sendCommand**", "res "+res+" idx "+i);
					// The bytes from i onward are the reply; if the walk ran past res, res2 stays
					// null and null is returned.
					if (res != i){

						byte[] res2 = null;
						if ((res - i) > 0)
						{
							res2 = new byte[res -i];
							System.arraycopy(data, i, res2, 0, res2.length);
														
							UMLog.i("**getResponse sendCommand 2**",Common.base16Encode(res2));
							callbackMsg.bt_onReceiveMsgGetResponse(res2);
						}
						
						sendingCommand = false;
						return res2;
					}

					// Everything read was LCD frames, so the loop pauses 50 ms and reads again.
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}		
				}	
			}
			else
			{	
				// The deadline passed without a reply.
				sendingCommand = false;
				return null;
			}
		}
	}
	else
	{
		// A single read with the same deadline rule as the DEVICE_NEO2_BT branch.
		long timelimit = (((long) (timeout * 1000)) + 100) - (System.currentTimeMillis() - millis);

		sendingCommand = true;
		cancelRequested = false;
		int res = readResponse(data, timelimit);
		sendingCommand = false;
		if (res > 8) {
			
			final String swipePrefix = "450055";
			String str = Common.base16Encode(data);
			// Only swipe headers are stripped here, and only while IDT_Device.readyForCardSwipe is
			// set.
			while(str.startsWith(swipePrefix) && IDT_Device.readyForCardSwipe){
				
				int dataIndex = data[4] + 7;
				boolean allzero = true;
				for (int i=dataIndex;i<data.length;i++){				
					if(data[i]!=0x00){
						allzero=false;
						break;
					}
				}					
				
				if (!allzero) {
					
					byte[] tmp = new byte[data.length];
					System.arraycopy(data, dataIndex, tmp, 0, data.length - dataIndex);
					
					Arrays.fill( data, (byte) 0 );
					System.arraycopy(tmp, 0, data, 0, tmp.length - dataIndex);

					str = Common.base16Encode(data);
					res = res - dataIndex;
				}
				else {
					Arrays.fill( data, (byte) 0 );
					timelimit = (((long) (timeout * 1000)) + 100) - (System.currentTimeMillis() - millis);
					sendingCommand = true;
					cancelRequested = false;
					
					res = readResponse(data, timelimit);
					sendingCommand = false;
					
					if (res > 0)
						str = Common.base16Encode(data);
					else
						str = "";
				}
				
			}
		}
		
		// Returns the first res bytes, or null when the read produced nothing.
		if (res > 0)
		{
			byte[] res2 = new byte[res];
			System.arraycopy(data, 0, res2, 0, res);
			
			UMLog.i("**getResponse sendCommand 3**",Common.base16Encode(res2));
			callbackMsg.bt_onReceiveMsgGetResponse(res2);
			
			return res2;
		}
		return null;	
	}	
	}	
	
	/**
	 * Clears pending data, writes without waiting, and always returns null; any reply stays in
	 * receivedFrames for a later read.
	 */
	public byte[] sendCommandOnly(byte[] command, int timeout)
	{
		if (!connected)
		{
			UMLog.i("BTLE_Controller", "Failed to send a command: ");
			return null;
		}

		pendingChunks.clear();
		receivedFrames.clear();
		 if(!writeCommandData(command))
		 {
			 UMLog.e("BTLE_Controller", "Failed to write the command.");
			 return null;
		 }
		 
		return null;
	}
	
	/**
	 * Sends firmware bytes through writeFirmwareData after clearing pending data; returns true
	 * only when every chunk was written and no error reply was seen.
	 */
	public boolean write_raw_data(byte[] rawData,FirmwareUpdateToolMsg callbackMsg2)
	{
		if (!connected)
		{
			UMLog.i("BTLE_Controller", "Failed to write raw data not connected");
			return false;
		}

		pendingChunks.clear();
		receivedFrames.clear();
		
		 if(!writeFirmwareData(rawData,callbackMsg2))
		 {
			 UMLog.e("BTLE_Controller", "Failed to write raw data.");
			 return false;
		 }
		 return true;
	}

	public byte[] sendCommandFw(byte[] command)
	{
		return null;
	}

	/**
	 * GATT events arrive on a binder thread; connection and discovery handling move to new threads
	 * so their sleeps and GATT calls do not run on that thread.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Log.i("onConnectionStateChange", "Status: " + status);
					switch (newState) {
					case BluetoothProfile.STATE_CONNECTED:
						Log.i("gattCallback", "STATE_CONNECTED");

						// Only type-two links request the larger MTU; onMtuChanged records the
						// outcome.
						if(device_BLE_Type == 2)
							requestMtu(mtuSize);
						
						// The link is not usable yet: connected stays false until service
						// discovery enables notifications and calls markConnected.
						connected = false;
						transactionReady = false;
						gatt.discoverServices();
						
						pendingChunks.clear();
						break;
					case BluetoothProfile.STATE_DISCONNECTED:
						Log.e("gattCallback", "STATE_DISCONNECTED");
						connected = false;

						UMLog.i("gattCallback", 
								"device_BLE_Type: "+device_BLE_Type+
								" btleFirstConnect: "+IDT_Device.btleFirstConnect+
								" btleFirstBypass: "+IDT_Device.btleFirstBypass);
						// Type-one links report a drop only when neither first-connect flag is
						// set; type-two links always report it.
						if( (device_BLE_Type == 1 && !IDT_Device.btleFirstConnect && !IDT_Device.btleFirstBypass) || device_BLE_Type == 2 )
							callbackMsg.bt_onReceiveMsgDisconnected();
						
						// The outer gatt is closed and cleared so that connectGatt below opens a
						// new one.
						if(BluetoothLEController.this.gatt != null){
							BluetoothLEController.this.gatt.close();
							BluetoothLEController.this.gatt = null;
						}
						
						// During the first-connect bypass, a reconnect happens only if a bonded
						// device has the same name as the stored device, and the bypass flag is
						// cleared on that reconnect.
						if(IDT_Device.btleFirstBypass){
							
							BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
							
							boolean paired = false;
							String name = connectedDevice.getName();
							
							for(BluetoothDevice device : pairedDevices){
								if(device.getName().equals(name)){
									paired = true;
								}
							}
							
							if(paired){
								IDT_Device.btleFirstBypass = false;
								connectGatt(connectedDevice);
							}
							
							return;
						}
						else if(!isVP8800){
							// Every other device except when isVP8800 is set reconnects right
							// after each drop.
							connectGatt(connectedDevice);

							return;
						}
						

						break;
					default:
						Log.e("gattCallback", "STATE_OTHER");
					}
				}
			}).start();
		
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Type one uses the first service that has the type-one characteristic;
					// success needs both the notification setup and the descriptor write to be
					// accepted.
					if(device_BLE_Type == 1){
						List<BluetoothGattService> services = gatt.getServices();
						Log.i("onServicesDiscovered", services.toString());
						boolean success = false;
						for (BluetoothGattService gattService : services) {
							writeCharacteristicV1 = gattService.getCharacteristic(typeOneCharUuid);
							if (writeCharacteristicV1 == null) {
								continue;
							}
							Log.i("BTLE_Controller", "##Got characteristic");
							if (!BluetoothLEController.this.gatt.setCharacteristicNotification(writeCharacteristicV1, true)) {
								Log.i("BTLE_Controller","##Could not set characteristic");
								continue;
							}
							BluetoothGattDescriptor clientConfig;
							clientConfig = writeCharacteristicV1.getDescriptor(descriptorUuid);
							clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							if (BluetoothLEController.this.gatt.writeDescriptor(clientConfig)) {
								success = true;
							}
							break;
						}

						if (writeCharacteristicV1 == null) {
							Log.i("BTLE_Controller", "##Could not get characteristic");
						}

						if (success)
						{
							markConnected();
						} 
						
						// On the first connect no connected callback is sent; later connections
						// set btleReConnect and report one, even if setup failed.
						if(IDT_Device.btleFirstConnect){
							IDT_Device.btleFirstConnect = false;
							return;
						}
						
						IDT_Device.btleReConnect = true;
						callbackMsg.bt_onReceiveMsgConnected();
						
					} else if (device_BLE_Type == 2) {
						
						Log.i("@@@@onServicesDiscovered", "Status: " + status);
						// Services are tried in a fixed order and the first match sets type.
						// gattService and the characteristics are kept from earlier connections
						// and only looked up when null.
						if (status == BluetoothGatt.GATT_SUCCESS) {
							BluetoothGatt currentGatt = BluetoothLEController.this.gatt;
							int type =0;
							if(gattService == null){
								gattService = currentGatt.getService(serviceOneUuid);
								if(gattService != null){
									type = 1;
								}
							}
							
							if(gattService == null){
								gattService = currentGatt.getService(serviceTwoUuid);
								if(gattService != null){
									type = 2;
								}
							}
							
							if(gattService == null){
								gattService = currentGatt.getService(serviceThreeUuid);
								if(gattService != null){
									type = 3;
								}
							}
							
							if(gattService == null){
								gattService = currentGatt.getService(serviceFourUuid);
								if(gattService != null){
									type = 4;
								}
							}
							
							if(gattService == null){
								gattService = currentGatt.getService(serviceFiveUuid);
								if(gattService != null){
									type = 5;
								}
							}
							
							if (gattService != null) {
								
								if(type == 1){
									if(writeCharacteristic == null){
										writeCharacteristic = gattService.getCharacteristic(serviceOneWriteUuid);
									}
									
									if(writeCharacteristic == null){
										writeCharacteristic = gattService.getCharacteristic(serviceOneAltWriteUuid);
									}
									
									if(readCharacteristic == null){
										readCharacteristic = gattService.getCharacteristic(serviceOneReadUuid);
									}
									
								}else
								if(type == 2){
									if(writeCharacteristic == null){
										writeCharacteristic = gattService.getCharacteristic(serviceTwoWriteUuid);
									}
									
									if(readCharacteristic == null){
										readCharacteristic = gattService.getCharacteristic(serviceTwoReadUuid);
									}
								}else
								if(type == 3){
									if(writeCharacteristic == null){
										writeCharacteristic = gattService.getCharacteristic(serviceThreeWriteUuid);
									}
									
									if(readCharacteristic == null){
										readCharacteristic = gattService.getCharacteristic(serviceThreeReadUuid);
									}
								}else
								if(type == 4){
									if(writeCharacteristic == null){
										writeCharacteristic = gattService.getCharacteristic(serviceFourWriteUuid);
									}
									
									if(readCharacteristic == null){
										readCharacteristic = gattService.getCharacteristic(serviceFourReadUuid);
									}
								}else
								if(type == 5){
									if(writeCharacteristic == null){
										writeCharacteristic = gattService.getCharacteristic(serviceFiveWriteUuid);
									}
									
									if(readCharacteristic == null){
										readCharacteristic = gattService.getCharacteristic(serviceFiveReadUuid);
									}
								}
								
								Log.i("BTLE_Controller", 
										String.format("@@found Tx:%b, Rx:%b, ", 
												(writeCharacteristic == null) ? false : true, 
												(readCharacteristic == null) ? false : true));
								
								// Both characteristics are required; without them markConnected is
								// never called and initWithThread times out.
								if (readCharacteristic != null && writeCharacteristic != null) 
								{
									
									try
									{
										// Half-second pause before notifications are enabled.
										Thread.sleep(500);
									}
									catch (InterruptedException e)
									{
									}

									// enable notifications on the read characteristic
									Log.i("BTLE_Controller", "##enableNotification");
																				
									if (BluetoothLEController.this.gatt != null)
									{
												boolean bl = BluetoothLEController.this.gatt.setCharacteristicNotification(readCharacteristic, true);
												Log.i("BTLE_Controller", "set mTransRead notification: " + bl);
												List<BluetoothGattDescriptor> descriptors = readCharacteristic.getDescriptors();
												// Every descriptor of the read characteristic gets
												// the enable value, not only one chosen by UUID.
												for (BluetoothGattDescriptor descriptor : descriptors) {
													descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
													bl = BluetoothLEController.this.gatt.writeDescriptor(descriptor);
													Log.i("BTLE_Controller", "writing enable descriptor: " + bl);
												}
										}
										else
										{
											Log.i("BTLE_Controller", "mGatt == null, set mTransRead notification: " + false);
										}
										// Called whether or not the descriptor writes were
										// accepted.
										markConnected();


										// A first connect sets btleFirstBypass instead of
										// reporting, and the disconnect handler uses that flag to
										// decide whether to reconnect.
										if (IDT_Device.btleFirstConnect) {
											IDT_Device.btleFirstBypass = true;
											IDT_Device.btleFirstConnect = false;
											return;
										} else {
											// If the link was closed in the meantime, the cached
											// service and characteristics are dropped so the next
											// discovery looks them up again.
											if(BluetoothLEController.this.gatt == null){
												gattService = null;
												writeCharacteristic= null;
												readCharacteristic = null;

												return;
											}

											IDT_Device.btleReConnect = true;
											callbackMsg.bt_onReceiveMsgConnected();
										}
									
								}

							}else{
								Log.i("BTLE_Controller", "Could not get characteristic");
							}

						}
					}
				}
			}).start();
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i("BTLE_Controller", "##Write = "+Common.getHexStringFromBytes(characteristic.getValue()));
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			String result = "onDescriptorWrite";
			Log.i("BTLE_Controller", result+ " " + status);
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
				Log.i("BTLE_Controller", "##Read = "+Common.getHexStringFromBytes(characteristic.getValue()));
		}
				
		
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			Log.d("---BLE", "onMtuChanged mtu=" + mtu + ",status=" + status);
			if(status == BluetoothGatt.GATT_SUCCESS){
				Log.e("---tt", "set MTU OK");
				// Values over 200 are capped at 200, and a failed negotiation leaves mtuSize
				// unchanged; type-two command chunks stay at 150 bytes regardless.
				if(mtu > 200)
				{
					mtuSize = 200;
				}
				else
				{
					mtuSize = mtu;
				}
				
				Log.d("---BLE", "Will Use mtu=" + mtuSize);
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
		{
			if(characteristic.getValue() == null){
				Log.i("BTLE_Controller", "##Data Received from BLE = NULL");
			}else{
				Log.i("BTLE_Controller", "##Data Received from BLE = "+Common.getHexStringFromBytes(characteristic.getValue()));
			}
			byte[] data =null;
			// Synchronized on the callback object, so chunks reach onDataReceived one at a time
			// and in order.
			synchronized (this) {
					
					data =characteristic.getValue();
	
					if(data == null)
					{
						Log.i("BTLE_Controller", "## DATA Null - Exiting routine");
			           	return ;
					}
					if(data.length == 0)
					{
						Log.i("BTLE_Controller", "## DATA Length = 0 - Exiting routine");
			           	return;	
					}
					
					// A type-two chunk starting with 0x56 0x69 0x56 waits 200 ms before being
					// queued.
					if (device_BLE_Type == 2 && data.length > 3 && data[0] == 0x56 && (data[1] == 0x69 && data[2] == 0x56)) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {

						}
					}

					// Marks new data for any running BufferFlushThread, so it does not hand over a
					// partial buffer.
					dataArrived = true;			
		           	try 
					{
		           		Thread.sleep(15);
					} 
					catch (InterruptedException e)
					{
						
					}
		           		           	
		           	Log.i("BTLE_Controller", "## Adding data to buffer = "+Common.getHexStringFromBytes(data));
		        
		           	onDataReceived(data);
			}
		}
	};

	/**
	 * For DEVICE_NEO2_BT, markConnected runs first to wake any initWithThread waiter; then the
	 * GATT is closed and connected is cleared.
	 */
	private void disconnectGatt() {
		if (gatt == null) {
			return;
		}
		
		if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
	
				markConnected();
				
				try
				{
					Thread.sleep(60);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
		}

		gatt.close();
		gatt = null;
		connected = false;
	}
	
	@SuppressLint("NewApi")
	private boolean requestMtu(int mtu)
	{
		// Requests an MTU only on API 21 and later and only for values over 20; the result arrives
		// later in onMtuChanged, and the return value tells whether the request was started.
		Log.d("---BLE", "setMTU "+ mtu);
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
			if(mtu > 20){
				boolean ret = gatt.requestMtu(mtu);
				Log.d("BLE", "requestMTU " + mtu + " ret=" + ret);
				return ret;
			}
		}
		return false;
	}
	
	private boolean writeCommandData(byte[] command)
	{
		// Splits command into chunks and writes them in order, trying each up to 3 times. Returns
		// false on null input, no gatt, a missing characteristic, three failed attempts, an
		// exception or an unknown device type; an empty command writes nothing and returns true.
		if (command == null)
		{
			return false;
		}
		
		if (gatt == null) {
			Log.e("BTLE_Controller", "mGatt not available!");
            return false;
        }
		
		try {
			
			if(device_BLE_Type == 1){//Type one Device
				
				if(writeCharacteristicV1 == null){
					Log.e("BTLE_Controller", "Characteristic not available!");
		            return false;
				}
				
				// Type-one chunks are 20 bytes, and this overwrites mtuSize; for 45 bytes, count
				// is 2 and remainder 5, giving chunks of 20, 20 and 5.
				mtuSize = 20;
				int count = command.length/mtuSize;
				int remainder = command.length%mtuSize;
				
				if(remainder > 0){
					count = count +1;
				}else if(remainder == 0){
					if(command.length == mtuSize){
						count = 1;
					}
				}
			
				Log.d("BTLE_Controller", "CMD ="+Common.getHexStringFromBytes(command));
				
				for(int i=0;i<count;i++){
					byte [] sends= null;
					if(i == (count -1)){
						if(remainder>0){
							sends = new byte[remainder];
						}else{
							sends = new byte[mtuSize];
						}
					}else{
						sends = new byte[mtuSize];
					}
	
					System.arraycopy(command, i*mtuSize, sends, 0, sends.length);
				
					Log.d("BTLE_Controller", "Send "+i+" ="+Common.getHexStringFromBytes(sends));
				
					// The value is set once per chunk and reused on each retry of
					// writeCharacteristic.
					writeCharacteristicV1.setValue(sends);
					
					boolean status = false;
					for(int k=0;k<3;k++){
						status = gatt.writeCharacteristic(writeCharacteristicV1);
						
						if(status){
							break;
						}
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
				
					}
					
					if(!status){
						Log.e("BTLE_Controller", "Send 3 times, all failed!");
						return false;
					}
					
					try {
						// 50 ms pause after each accepted chunk before the next setValue.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
					Log.d("BTLE_Controller", "write TXchar - status="	+ status);
				}
				return true;
							
			}else if (device_BLE_Type == 2) {//Type Two Device
				
				if(writeCharacteristic == null){
					Log.e("BTLE_Controller", "Characteristic not available!");
		            return false;
				}
				
				// Type-two chunks are 150 bytes; for example, 320 bytes go out as 150, 150 and 20.
				int chunkSize = 150;
				
				
				int count = command.length/chunkSize;
				int remainder = command.length%chunkSize;
				
				if(remainder > 0){
					count = count +1;
				}else if(remainder == 0){
					if(command.length == chunkSize){
						count = 1;
					}
				}
			
				Log.d("BTLE_Controller", "CMD ="+Common.getHexStringFromBytes(command));
				
				for(int i=0;i<count;i++){
					byte [] sends= null;
					if(i == (count -1)){
						if(remainder>0){
							sends = new byte[remainder];
						}else{
							sends = new byte[chunkSize];
						}
					}else{
						sends = new byte[chunkSize];
					}
	
					System.arraycopy(command, i*chunkSize, sends, 0, sends.length);
				
					Log.d("BTLE_Controller", "Send "+i+" ="+Common.getHexStringFromBytes(sends));
				
					writeCharacteristic.setValue(sends);
					
					boolean status = false;
					for(int k=0;k<3;k++){
						status = gatt.writeCharacteristic(writeCharacteristic);
						
						if(status){
							break;
						}
						
						try {
							Thread.sleep(150);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
				
					}
					
					if(!status){
						Log.e("BTLE_Controller", "Send 3 times, all failed!");
						return false;
					}
					
					try {
						// 150 ms pause after each accepted chunk.
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
					Log.d("BTLE_Controller", "write TXchar - status="	+ status);
				}
				return true;				
			}
			
		} catch (Exception e) {
			return false;
		}

		return false;
	}
	
	private boolean writeFirmwareData(byte[] rawData,FirmwareUpdateToolMsg callbackMsg2)
	{
		// Sends firmware data in 244-byte chunks after requesting MTU 251, starting at chunk
		// IDT_Device.PackageDownloadStartIndex so a transfer can resume mid-image. Each chunk is
		// tried once, and the first failure stops the loop and returns false.
		if (rawData == null)
		{
			return false;
		}
		
		if (gatt == null) {
			Log.e("BTLE_Controller", "mGatt not available!");
            return false;
        }
		
		try {
			
			if (device_BLE_Type == 2) {//Type Two Device
				
				if(writeCharacteristic == null){
					Log.e("BTLE_Controller", "Characteristic not available!");
		            return false;
				}
				
				
				boolean returnstatus = false;
				
				UMLog.i("**writeRXCharacteristic_raw**", "setMTU: 251");
				requestMtu(251);
				
				int chunkSize = 244;
				
				
				int count = rawData.length/chunkSize;
				int remainder = rawData.length%chunkSize;
				
				if(remainder > 0){
					count = count +1;
				}else if(remainder == 0){
					if(rawData.length == chunkSize){
						count = 1;
					}
				}
			
				Log.d("BTLE_Controller", "DATA ="+Common.getHexStringFromBytes(rawData));
				
				int percentage;
				int c=1;

				UMLog.i("**writeRXCharacteristic_raw**","PackageDownloadStartIndex: "+IDT_Device.PackageDownloadStartIndex);		
				
				// i counts chunks, not bytes, and the start index is a chunk index too.
				for(int i=IDT_Device.PackageDownloadStartIndex;i<count;i++){
					byte [] sends= null;
					if(i == (count -1)){
						if(remainder>0){
							sends = new byte[remainder];
						}else{
							sends = new byte[chunkSize];
						}
					}else{
						sends = new byte[chunkSize];
					}
	
					System.arraycopy(rawData, i*chunkSize, sends, 0, sends.length);
				
					Log.d("BTLE_Controller", "Send "+i+" ="+Common.getHexStringFromBytes(sends));
				
					writeCharacteristic.setValue(sends);
					
					boolean status = gatt.writeCharacteristic(writeCharacteristic);
					returnstatus = status;

					if(!status)
					{
						break;
					}
					
					try {
						Thread.sleep(IDT_Device.device_getPackageDownloadDelay());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Log.d("BTLE_Controller", "write TXchar - status="	+ status);
					
					// The progress divisor c is (count+1)/100 but at least 1. For 500 chunks c is
					// 5, so chunk index 99 reports 20 percent; for 50 chunks c is 1, so the
					// percentage is i+1, capped at 100.
					if((count+1)/100 == 0)
						c=1;
					else
						c=(count+1)/100;
					
					percentage= (i+1)/c;
					
					if(percentage > 100)
						percentage = 100;
					
					UMLog.i("**writeRXCharacteristic_raw**","percentage: "+percentage+" index: "+i+" count: "+count);
					callbackMsg2.onReceiveMsgUpdateFirmwareProgress(percentage);	
				}
				
				if (!returnstatus){
					return returnstatus;
				}
				
				
				// After the last chunk, a 100 ms read checks for an error reply: 0x56 0x69 at the
				// start with byte 10 of 0xC7 and a nonzero byte 11 makes the result false.
				byte[] data = new byte[32];
										
				int status = readResponse(data,100);
				
				if (status > 0)
				{
					
					Log.d("BTLE_Controller", "Response ="+Common.getHexStringFromBytes(data));

					if (status > 12 && (data[0] == 0x56 && data[1] == 0x69)
							&& (data[10] == (byte) 0xC7 && data[11] != 0x00)) {	
						return false;
					}
				}
				
				try {
					// Fixed 5-second pause before success is reported.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Log.d("BTLE_Controller", "write TXchar - status="	+ returnstatus);

				return returnstatus;				
			}
			
		} catch (Exception e) {
			return false;
		}

		return false;
	}
	
	

	/**
	 * Background loop started by enableListen. It collects unsolicited reader data and reports it
	 * as card or LCD data until running is cleared.
	 */
	private final class CardListenerThread extends Thread
	{	
		public boolean running = true;

		private CardListenerThread()
		{
		}

		@Override
		public void run()
		{
			IDTMSRData cardData = null;
			
			// 2048 bytes, so waitAutoPollResponse clips any longer frame.
			byte[] data = new byte[2048];
			
			int index = 0;	
			int dataLen = 0;
			int sleep = 100;
			
			while (running)
			{		
				// DEVICE_NEO2_BT is read whenever no command runs and the reader is not in
				// boot-loader mode.
				if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT){
					
					if(IDT_Device.isCommandRunning || Common.getBootLoaderMode()){
						
						try 
						{
							Thread.sleep(sleep/2);
						} 
						catch (InterruptedException e1) 
						{
							e1.printStackTrace();
						}
						
						continue;
					}
						
						
				}else{
					
					// Other readers are read only in burst mode with auto-poll on and no command
					// running; otherwise the loop idles in 30 ms steps.
					if(!IDT_Device.isBurstModeOn || !(IDT_Device.isAutoPollOn) || IDT_Device.isCommandRunning || Common.getBootLoaderMode()){
					
						try 
						{
							Thread.sleep(sleep * 3/10);
						} 
						catch (InterruptedException e1) 
						{
							e1.printStackTrace();
						}
						
						// Auto-poll without burst mode on DEVICE_VP3300_BT or DEVICE_VP8800_BT
						// reports a result on every pass, after an extra 900 ms. DEVICE_VP3300_BT
						// with isMonitorCtlsData sends a fixed command and parses the reply when
						// its container length is over 7; every other case reports result 61092.
						if(!IDT_Device.isBurstModeOn && (IDT_Device.isAutoPollOn)){
							if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
								try 
								{
									Thread.sleep(900);
								} 
								catch (InterruptedException e1) 
								{
									e1.printStackTrace();
								}
								
								// A command that started during the pause takes priority, and this
								// pass is skipped.
								if(IDT_Device.isCommandRunning)
									continue;
								
								if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT){
									
									if (IDT_Device.isMonitorCtlsData)
									{
										cardData = new IDTMSRData() ;
										byte[] command = Common.getByteArray("5669564F7465636832000340000096E2");
										byte[] response = sendCommand(command ,1);

										int containerLen = 0;
										if (response != null && response.length > 13)
										{
											// The container length is big-endian in bytes 12 and
											// 13 of the reply.
											containerLen = ((response[12] & 0xFF) << 8) + (response[13] & 0xFF);
										}

										if (containerLen > 7)
										{
											Common.parseCardData3in1(response ,cardData);

											
									        UMLog.i("listenForDataOnThread", "got: "+Common.getByteArrDesc(response));
									        
											callbackMsg.bt_onReceiveMsgCardData(cardData);
										}
										else
										{
											cardData.result = 61092;
											callbackMsg.bt_onReceiveMsgCardData(cardData);
										}
									}	
									else
									{
										cardData = new IDTMSRData();
										cardData.result = 61092;
										callbackMsg.bt_onReceiveMsgCardData(cardData);
									}
								} else{
									cardData = new IDTMSRData();
									cardData.result = 61092;
									callbackMsg.bt_onReceiveMsgCardData(cardData);	
								}
							}
						}
						continue;
					}
				}
				
				// isCheckingNotification stays set from here until after the final sleep of the
				// pass.
				IDT_Device.isCheckingNotification = true;
				try 
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException e1) 
				{
					e1.printStackTrace();
				}
				
				IDT_Device.isThreadReading = true;
				// Takes at most one frame per pass.
				dataLen = waitAutoPollResponse(data);
				index = 0;
				IDT_Device.isThreadReading = false;
				

				if (dataLen > 0)
				{
					if (dataLen > 10)
					{
						// strip leading 45 00 55 (11 bytes) and 07 50 DF EF 36 04 03 (12 bytes) headers
						while (((data[(0 + index)] == (byte)0x45) &&(data[(1 + index)] == (byte)0x00) && (data[(2 + index)] == (byte)0x55)) || ((data[(0 + index)] == (byte)0x07) &&(data[(1 + index)] == (byte)0x50) && (data[(2 + index)] == (byte)0xDF) && (data[(3 + index)] == (byte)0xEF) && (data[(4 + index)] == (byte)0x36) && (data[(5 + index)] == (byte)0x04) && (data[(6 + index)] == (byte)0x03))) 
						{
							// flag1 records which header matched so the right length is removed; a
							// 30-byte read starting 45 00 55 keeps 19 bytes, moved to the front.
							boolean flag1 = false;
							if ((data[(0 + index)] == (byte)0x45) &&(data[(1 + index)] == (byte)0x00) && (data[(2 + index)] == (byte)0x55))
							{
								flag1 = true;
							
								dataLen = dataLen - 11;
							}
							else
							{
								dataLen = dataLen - 12;
							}

							if (dataLen <= 0) 
							{
								Arrays.fill(data, (byte) 0);
								break;
							}
							
							byte[] tmp_received = new byte[dataLen];
							System.arraycopy(data, (flag1 ? 0x0b : 12), tmp_received, 0, dataLen);
							Arrays.fill(data, (byte) 0);
							System.arraycopy(tmp_received, 0, data, 0, dataLen);
							tmp_received = null;
							index = 0;
						}
						
						// Only headers arrived, so the next pass starts at once.
						if (dataLen <= 0) 
						{
							continue;
						}
					}
			
					if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
					{
						UMLog.i("**listenForDataOnThread**", "read_autoPoll: "+ Common.base16Encode(data)+"\n");
						
						// On DEVICE_NEO2_BT, LCD text frames and frames with bytes 10-11 of 0xEE
						// 0xF0 are dropped after a 100 ms pause; LCD data frames (0x61, 0xFF) are
						// parsed and reported.
						if (dataLen > 12 && data[10] == 0x61 && data[11] == 0x01)
						{
							//lcd message
							try 
							{
								Thread.sleep(100);
							} 
							catch (InterruptedException e1) 
							{
								e1.printStackTrace();
							}
							continue;
						}
						else if (dataLen > 12 && data[10] == (byte) 0xEE && data[11] == (byte) 0xF0)
						{
							try 
							{
								Thread.sleep(100);
							} 
							catch (InterruptedException e1) 
							{
								e1.printStackTrace();
							}
							continue;
						}
						else if (((dataLen > 20) && (data[10] == 0x61)) && (data[11] == (byte) 0xFF))
						{
							int len = (((data[12] & 0xFF) << 8) | (data[13] & 0xFF));
							IDTLCDData lcdData = new IDTLCDData();
							lcdData.screenID = (((data[14] & 0xFF) << 8) | (data[15] & 0xFF));
							lcdData.objectID = (((data[16] & 0xFF) << 8) | (data[17] & 0xFF));
							int i = 18;
							for (i = 18; data[i] != 0; i++)
							{
							}
							byte[] screenName = new byte[(i - 18)];
							System.arraycopy(data, 18, screenName, 0, screenName.length);
							lcdData.screenName = new String(screenName);
							int j = i + 1;
							for (i = j; data[i] != 0; i++)
							{
							}
							byte[] objectName = new byte[i - j];
							System.arraycopy(data, j, objectName, 0, objectName.length);
							lcdData.objectName = new String(objectName);
							if (len > ((((4 + lcdData.screenName.length()) + 1) + lcdData.objectName.length()) + 1))
							{
								// Same layout as in readMessage, with the frame starting at offset
								// 0.
								lcdData.longPressed = data[((((20) + lcdData.screenName.length()) + lcdData.objectName.length()))];
							}
							
							callbackMsg.bt_onReceiveMsgLcdData(lcdData);
							
							try 
							{
								Thread.sleep(100);
							} 
							catch (InterruptedException e1) 
							{
								e1.printStackTrace();
							}
							continue;
						}	
					}
			
					else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) 
					{	
						// On DEVICE_VP3300_BT, frames with 0x02 0xA0 or 0xEE 0xF0 at bytes 10-11
						// are reported only as a result code.
						if (dataLen > 12 && data[10] == 0x02 && data[11] == (byte) 0xA0)
						{
							cardData = new IDTMSRData() ;
							cardData.result = 0xEEA0;

							callbackMsg.bt_onReceiveMsgCardData(cardData);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							continue;
						}
						else if (dataLen > 12 && data[10] == (byte) 0xEE && data[11] == (byte) 0xF0)
						{
							cardData = new IDTMSRData() ;
							cardData.result = 0xEEF0;
							callbackMsg.bt_onReceiveMsgCardData(cardData);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
								
							continue;
						}	
						
					}
				
					byte[] temp = new byte[dataLen];
					System.arraycopy(data, 0, temp, 0, dataLen);
		
					cardData = new IDTMSRData();
					// Everything else is passed to Common.processCTLSData, which fills cardData
					// from the frame.
					Common.processCTLSData(temp, cardData);
					
			        UMLog.i("listenForDataOnThread", "got: "+Common.getByteArrDesc(temp));

					// A two-byte result that begins with 0 is not reported.
					if(temp.length != 2 || temp[0] != 0)
					{
						 callbackMsg.bt_onReceiveMsgCardData(cardData);
					}
					
				}
				
				try 
				{
					Thread.sleep(sleep);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				IDT_Device.isCheckingNotification = false;
			}
			
			//after the thread is no longer running
			if (listenThread == this) listenThread = null;
		}
	}
	
	
	/**
	 * Runs startCheckingConnection: waits 300 ms, then calls initWithThread every 2 seconds until
	 * it returns true. Each call can itself wait about 10 seconds, so attempts can be about 12
	 * seconds apart.
	 */
	private final class ConnectionWaitThread extends Thread
	{
		private boolean finished = false;
		
		private ConnectionWaitThread()
		{}
		
		@Override
		public void run()
		{
			try {
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			while (!finished) {
				finished = initWithThread();		
				try {
					sleep(2000); //check every 2 seconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
		}
	}
	 
	
	 // Hands the partially assembled buffer over as a frame when no further data arrives within 300 ms.
	 private final class BufferFlushThread extends Thread{

	       private BufferFlushThread(){

	       }

	       @Override
	       public void run()
	           {   
	    	   // Checks dataArrived every 30 ms for 300 ms; if a newer chunk set it, the thread
	    	   // exits and leaves the buffer to that chunk's own handling.
	    	   long l = System.currentTimeMillis();
	    	  
	           while(System.currentTimeMillis()-l < 300){
	        	   
	        	   
	        	   try
	                {
	                    Thread.sleep(30);
	                }
	                catch (InterruptedException e)
	                {
	                }
	        	   
	        	   if(dataArrived){
	        		   dataArrived = false;
	        		   return;
	        	   }
	        	   
	           }
	           
	        	   
				   if(dataLock == null){
						return;
					 }
					 
				   synchronized (dataLock) {
		   					// Queues assembledBuffer as a frame even if it is not length-checked,
		   					// clears the chunks and wakes the readers.
		   					receivedFrames.add(assembledBuffer);
		   					pendingChunks.clear();
				            Log.d("BTLE_Controller","## ---data notifyAll-----##");
				            responseReady = true;
				            dataLock.notifyAll();

					 }
	     
	        
	           }
	     
	  }
}
