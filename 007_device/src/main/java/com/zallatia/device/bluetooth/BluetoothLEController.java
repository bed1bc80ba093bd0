/*
 * Drives a card reader over Bluetooth LE: it opens the GATT link, writes commands in chunks,
 * reassembles notification chunks into frames, and passes responses and events to the static
 * msgHandler. Chunks enter handleNotification through deliverNotification. Complete frames go into
 * responseChunks under dataLock, where readResponse, waitForAutoPoll and NotifyThread meet through
 * responseReady and notifyAll. Readiness uses a second handshake on connectLock: the discovery
 * task calls onServicesReady, which wakes initWithThread. Much of the state is static, including
 * connected, connectedDevice, device_BLE_Type and msgHandler, so every instance and the callback
 * classes share it.
 */
package com.zallatia.device.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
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
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothLEController extends Activity 
{
	/**
	 * Requested by setMtu when a type-2 device connects; writeCommand sets it to 20 whenever it
	 * sends to a type-1 device.
	 */
	int mtuSize = 517;
	/**
	 * Size of the buffers that sendCommand and readMessage read into; readResponse copies at most
	 * this many bytes and drops the rest.
	 */
	private static int responseBufferSize = 20000;
	public static int device_BLE_Type = 2; //1: single notify characteristic, 2: vendor service with separate TX/RX characteristics
	/**
	 * When true, a type-1 link is not reconnected automatically after a disconnect.
	 */
	public static boolean isVP8800 = false;

	// Standard battery service UUID
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");

	// Standard UUID for reading data from the device
	static final UUID notifyCharUuid = UUID.fromString("00002A80-0000-1000-8000-00805f9b34fb");
	// Standard UUID for notification
	static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static UUID serviceUuid1=UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"); 
	static UUID notifyCharUuid1=UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	static UUID writeCharUuid1=UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
	
	static UUID writeCharUuid1Alt=UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

	static UUID serviceUuid2=UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
	static UUID notifyCharUuid2=UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
	static UUID writeCharUuid2=UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
	
	static UUID serviceUuid3=UUID.fromString("01fffee7-ba5e-f4ee-5ca1-eb1e5e4b1ce0"); 
	static UUID notifyCharUuid3=UUID.fromString("01fffec6-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	static UUID writeCharUuid3=UUID.fromString("01fffec8-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
		
	static UUID serviceUuid4=UUID.fromString("0000A002-0000-1000-8000-00805F9B34FB");
	static UUID notifyCharUuid4=UUID.fromString("0000C306-0000-1000-8000-00805F9B34FB");
	static UUID writeCharUuid4=UUID.fromString("0000C304-0000-1000-8000-00805F9B34FB");
	
	static UUID serviceUuid5=UUID.fromString("B95C49D2-04A3-4071-A0B5-35853EB08307");       
	static UUID notifyCharUuid5=UUID.fromString("BA5C49D2-04A3-4071-A0B5-35853EB08307");
	static UUID writeCharUuid5=UUID.fromString("B85C49D2-04A3-4071-A0B5-35853EB08307");

	/**
	 * Static, so one device is shared by all instances; initWithThread connects to it, and the
	 * state-change task reconnects to it.
	 */
	static BluetoothDevice connectedDevice = null;
	/**
	 * Set true only by onServicesReady; isConnected gates every send and read on it.
	 */
	static boolean connected = false;

	private Context context = null;
	/**
	 * Static sink for every report; each constructor call replaces it.
	 */
	static IDTechBluetoothMsg msgHandler = null;

	private ListenThread listenThread;
	private ConnectionCheckThread connectionChecker;
	private BroadcastReceiver receiver = null;
	private boolean swipePolling = false;
	BluetoothGatt gatt = null;

	/**
	 * Guards pendingChunks, responseChunks, responseReady, assembledBuffer and pendingNotify;
	 * readers wait on it, and handleNotification and NotifyThread notify it.
	 */
	private Object dataLock = new Object();
	/**
	 * Notification chunks of the frame still being assembled; cleared on each connect and before
	 * each command.
	 */
	List<byte[]> pendingChunks = new ArrayList<byte[]>();
	/**
	 * Complete frames waiting for a reader; readResponse returns all of them joined,
	 * waitForAutoPoll only the last.
	 */
	private List<byte[]> responseChunks = new ArrayList<byte[]>();

	/**
	 * Set by onServicesReady and cleared on connect and on ACL disconnect; the broadcast receivers
	 * spin on it before reporting a connection.
	 */
	boolean servicesReady = false;

	/**
	 * Write and notify characteristic for type-1 devices, found during service discovery.
	 */
	BluetoothGattCharacteristic txCharacteristic = null;
	/**
	 * Set when a complete or timed-out frame is in responseChunks; each reader clears it as it
	 * takes the data.
	 */
	private boolean responseReady = false;
	/**
	 * Monitor for the connection handshake between onServicesReady and initWithThread.
	 */
	private Object connectLock=new Object();

	/**
	 * Type-2 service and characteristics, kept across rediscoveries until the link closes during
	 * setup.
	 */
	BluetoothGattService activeService = null;
	BluetoothGattCharacteristic rxCharacteristic = null;
	BluetoothGattCharacteristic writeChar = null;
	/**
	 * Lets a NotifyThread stop early; reset to false each time a new one is started.
	 */
	boolean pollCancelled = false;

	private final BluetoothGattCallback gattCallback;

	private boolean registered = false;

	public boolean isConnected() {
		return connected;
	}
	
    public void setConnected(boolean connected2){
    	connected = connected2;
    }
	
	public static void setBluetoothDevice(BluetoothDevice device){
		connectedDevice = device;
	}
	
    /**
     * Returns true at once when connected. Otherwise it starts a connection to connectedDevice and
     * waits on connectLock in 100 ms slices, up to 100 of them (about 10 s), for onServicesReady
     * to set connected. Returns false when there is no device, on timeout or on interrupt.
     */
    public boolean initWithThread() {
    	if (connected){
			return true;
		}
		else
		{
			if (connectedDevice != null) {
				connectDevice(connectedDevice);
			}else{
				return false;
			}
		}
		
	    if (connectLock !=null) {
	    	synchronized (connectLock) {
		    	try{
			        int i=0;
			        for (i=0;i<100; i++){
						connectLock.wait(100);
						if (connected==true) break;
					}
			        // i is 100 only when every slice ended without connected becoming true.
			        if (i==100) return (false);
				}
				catch (InterruptedException e){
					return (false);
				}  
		    }
	    }
	    return (true); 
    }
    
    /**
     * Opens a link only when no gatt exists, so a disconnect must close and null gatt first;
     * autoConnect is false, and all events go to gattCallback.
     */
    private void connectDevice(BluetoothDevice device) {
		try{
			if ((gatt == null) && (device != null)) {
				if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 23) {
					gatt = device.connectGatt(context, false, gattCallback);
				}
				else{
					gatt = device.connectGatt(context, false, gattCallback);
				}
			}
		}
		finally
		{

		}
	}

	/**
	 * Adds the chunk to pendingChunks, rebuilds assembledBuffer from all of them, and reads the
	 * frame length from the header. A frame is 14 header bytes, then the length given in bytes 12
	 * and 13 (big-endian), then 2 trailing bytes: bytes 12-13 of 0x00 0x05 call for 21 bytes.
	 * Always returns true.
	 */
	private boolean handleNotification(byte[] value) {
		if (dataLock!=null){
				if (value==null || pendingChunks == null) return true;
				synchronized (dataLock) {
					pendingChunks.add(value);
					int totalLen=pendingChunks.size();
					int totalCount=0;
					for(int i=0; i<totalLen; i++)
					{
						totalCount+=pendingChunks.get(i).length;
					}
					assembledBuffer = new byte[totalCount];
					int pos = 0;
					for(int i=0; i<totalLen; i++)
					{
						System.arraycopy(pendingChunks.get(i), 0, assembledBuffer, pos, pendingChunks.get(i).length);
						pos += pendingChunks.get(i).length;
					}
					// Too short for a header, or not starting with 0x56: no length can be read, so
					// a NotifyThread delivers whatever has arrived if nothing replaces it within
					// 300 ms.
					if (totalCount<14||assembledBuffer[0] != 0x56) {
						this.pollCancelled = false;
						NotifyThread mTask = new NotifyThread();
						// Replacing pendingNotify makes any older NotifyThread drop its delivery,
						// so only the latest one can fire.
						pendingNotify = mTask;
						mTask.start();
						return true;
					}
					int expectedCount=14+(assembledBuffer[12]&0xFF)*256+(assembledBuffer[13]&0xFF)+2;
					Log.d("BTLE_Controller", "## totalCount = " + totalCount + " , frameLen = " + expectedCount);
					if (totalCount>=expectedCount) {
						// A complete frame cancels any pending timeout delivery.
						pendingNotify = null;
						if (totalCount==expectedCount) {
							responseChunks.add(assembledBuffer);
							pendingChunks.clear();
							Log.d("BTLE_Controller", "## ---notifyAll-----##");
							responseReady = true;
							dataLock.notifyAll();


						} else if (totalCount >expectedCount) {
							// Bytes after the frame start the next one: 30 bytes with a 21-byte
							// frame queue 21 and keep 9 in pendingChunks, which are looked at
							// again only when the next chunk arrives.
							byte[] remaining=new byte[expectedCount];
							System.arraycopy(assembledBuffer,0,remaining,0,expectedCount);
							responseChunks.add(remaining);
							byte[] single= new byte[totalCount-expectedCount];
							System.arraycopy(assembledBuffer,expectedCount,single,0,totalCount-expectedCount);
							pendingChunks.clear();
							pendingChunks.add(single);
							Log.d("BTLE_Controller", "## ---notifyAll-----##");
							responseReady = true;
							dataLock.notifyAll();
						}
					}
				}
				
		}
		return true;
	}
	/**
	 * Joined copy of all pending chunks, rebuilt on every notification; a NotifyThread hands it
	 * over as it stands.
	 */
	byte[] assembledBuffer;
	/**
	 * The only NotifyThread allowed to deliver; null once a complete frame has arrived.
	 */
	private NotifyThread pendingNotify;

	// Hands an incomplete buffer over as a response once no more data arrives for 300 ms
	private class NotifyThread extends Thread {
		public void run(){
			long st = System.currentTimeMillis();
			long dt = System.currentTimeMillis();
			while((dt - st) < 300){
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
				}
				// Sleeps in 30 ms steps for at least 300 ms, and leaves early if pollCancelled is
				// set.
				if(pollCancelled){
					pollCancelled = false;
					return;
				}
				dt = System.currentTimeMillis();
			}
			if (dataLock!=null){
					synchronized (dataLock) {
						// A newer NotifyThread or a complete frame has taken over, so this one
						// delivers nothing.
						if (pendingNotify != this) return;
						pendingNotify = null;
						responseChunks.add(assembledBuffer);
						pendingChunks.clear();
						Log.d("BTLE_Controller", "## ---notifyAll-----##");
						responseReady = true;
						dataLock.notifyAll();
					}
					
			}
		}
	}

	/**
	 * Sets connected and servicesReady together under connectLock and wakes initWithThread;
	 * disconnectGatt also calls it for NEO2 devices to release waiters.
	 */
	final void onServicesReady() {
		if (connectLock != null) {
			synchronized (connectLock) {
				connected=true;
				servicesReady=true;
				connectLock.notifyAll();
			}
		}
	}

	public BluetoothLEController(Context context, IDTechBluetoothMsg idtechMsg, BluetoothControllerMsg controllerMsg){
		// Delayed notification task; created but never scheduled
		new Runnable() {
			@Override
			public void run() {
				Log.i("BTLE_Controller", "@@ delayed to enableNotification");
				enableNotification(BluetoothLEController.this);
				onServicesReady();
			}
		};
		gattCallback = new BluetoothLEController$2(this);
		this.context = context;
		// msgHandler is static, so the handler from the most recent constructor call receives
		// messages for all instances.
		msgHandler = (IDTechBluetoothMsg)idtechMsg;
	}

	/**
	 * Starts a background thread that keeps calling initWithThread until a link is up.
	 */
	public void startCheckingConnection() {
		UMLog.i("BTLE_Controller", "SDK starts monitoring if reader is connected.");
		connectionChecker = new ConnectionCheckThread();
		connectionChecker.start();
	}

	public boolean isRegistered() {
		return registered;
	}

	@SuppressLint("InlinedApi")
	public void registerReceiver() {
		UMLog.i("BTLE_Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
					if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
						while (!servicesReady) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
						}
						msgHandler.bt_onReceiveMsgConnected();
						return;
					}
					if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
						clearConnected(false);
						servicesReady = false;
						msgHandler.bt_onReceiveMsgDisconnected();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.registerReceiver(receiver, filter);
		registered = true;
	}

	/**
	 * Same as registerReceiver(), but onReceive runs on the given handler's thread, so the
	 * servicesReady wait blocks that thread instead of the main one.
	 */
	public void registerReceiver(Handler handler) {
		UMLog.i("BTLE_Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
					if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
						while (!servicesReady) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
						}
						msgHandler.bt_onReceiveMsgConnected();
						return;
					}
					if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
						clearConnected(false);
						servicesReady = false;
						msgHandler.bt_onReceiveMsgDisconnected();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.registerReceiver(receiver, filter, null, handler);
		registered = true;
	}

	/**
	 * The link is torn down and connectedDevice forgotten only if connected or
	 * IDT_Device.btleDisconnect is set; otherwise gatt stays open.
	 */
	public void unregisterReceiver() {
		UMLog.i("BTLE_Controller", "A Broadcast receiver unregistered.");
		context.unregisterReceiver(receiver);
		if (connected || IDT_Device.btleDisconnect) {
			disconnectGatt();
			connected = false;
			connectedDevice = null;
		}
		System.gc();
		registered = false;
	}


	/**
	 * After a 300 ms start delay, retries initWithThread every 2 s until it returns true; each try
	 * can itself block about 10 s. Its connected field is its own, separate from the class-wide
	 * one.
	 */
	private final class ConnectionCheckThread extends Thread {

		private boolean connected=false;

		public void run(){
			try
			{
				sleep(300L);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}

			while (!connected){
				connected=initWithThread();
				try
				{
					sleep(2000L);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}


	/**
	 * Card-data listener: each pass waits for an unsolicited frame through waitForAutoPoll and
	 * turns it into an LCD event or card data for msgHandler. It reads only while no command runs.
	 * Devices other than NEO2 also need burst mode and auto poll both on; otherwise the thread
	 * polls or reports on its own.
	 */
	private final class ListenThread extends Thread {

		public boolean listening=true;

		public void run(){
			byte [] readBuf=new byte[2048];
			while (listening){
				// NEO2 readers are only paused, 100 ms at a time, while a command or bootloader
				// mode is active.
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
					if(IDT_Device.isCommandRunning || Common.getBootLoaderMode())
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				else if (!IDT_Device.isBurstModeOn || !IDT_Device.isAutoPollOn || IDT_Device.isCommandRunning || Common.getBootLoaderMode()){
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// With auto poll on but burst mode off, VP3300 and VP8800 are polled about
					// every 930 ms instead of being listened to.
					if((IDT_Device.isBurstModeOn == false) && (IDT_Device.isAutoPollOn) && (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT || Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800_BT)){
						try {
							Thread.sleep(900);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(IDT_Device.isCommandRunning == false){
							if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT)
							{
								// Only a VP3300 with isMonitorCtlsData sends a poll command; every
								// other case reports result code 61092 without asking the reader.
								if(IDT_Device.isMonitorCtlsData){
									IDTMSRData msrData = new IDTMSRData();
									String command = "5669564F7465636832000340000096E2";

									byte [] commandBytes = Common.getByteArray(command);
									byte []  result= sendCommand(commandBytes, 1);
									int read = 0;
									if(result != null){
										if (result.length > 13){
											// Payload length from bytes 12 and 13: 0x00 0x0A gives
											// 10, which passes the more-than-7 check and is
											// parsed.
											read = ((result[12]&0xFF)*256)+(result[13]&0xFF);
										} 	
									}

									if(read > 7){
										Common.parseCardData3in1(result, msrData);
										UMLog.i("listenForDataOnThread", "got: "+Common.getByteArrDesc(result));
										msgHandler.bt_onReceiveMsgCardData(msrData);
									}else {
										msrData.result = 61092;
										msgHandler.bt_onReceiveMsgCardData(msrData);
									}
								}else {
									IDTMSRData msrData = new IDTMSRData();
									msrData.result = 61092;
									msgHandler.bt_onReceiveMsgCardData(msrData);
								}

							}
							else {
								IDTMSRData msrData = new IDTMSRData();
								msrData.result = 61092;
								msgHandler.bt_onReceiveMsgCardData(msrData);
							}
						}
					}
					continue;
				}

				// Stays true from here to the end of the pass, across the wait, the read and the
				// pauses.
				IDT_Device.isCheckingNotification = true;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				IDT_Device.isThreadReading = true;
				int read = waitForAutoPoll(readBuf);
				IDT_Device.isThreadReading = false;
				if (read>0){
					if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT)
					{
						UMLog.i("**listenForDataOnThread**", "read_autoPoll" + Common.base16Encode(readBuf)+"\n");
						// An LCD event with sub-type 0x01 is skipped here; one with 0xff is parsed
						// into IDTLCDData.
						if (read > 12 && readBuf[10] == PROT_ID_LCD_EVENT && readBuf[11] == 0x01){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						else if (read > 20 && readBuf[10] == PROT_ID_LCD_EVENT && readBuf[11] == (byte)0xff){
							int response_data_len=0;
							int index=12;
							// Layout: data length in bytes 12-13, screen ID in 14-15, object ID in
							// 16-17, then NUL-terminated screen and object names. With names of 3
							// and 2 bytes, the long-press byte sits at 20+3+2 = 25; it is read
							// only if the data length shows bytes beyond both terminators.
							response_data_len=((readBuf[index]&0xFF)<<8)|(readBuf[index+1]&0xFF);
							index=index+2;
							IDTLCDData lcdData=new IDTLCDData();
							lcdData.screenID=(readBuf[index]&0xFF)<<8|(readBuf[index+1]&0xFF);
							index=index+2;
							lcdData.objectID=(readBuf[index]&0xFF)<<8|(readBuf[index+1]&0xFF);
							index=index+2;
							//screenName
							int currentIndex=index;
							while (index<read && readBuf[index]!=0x00) index++;
							byte[] nameByte = new byte[index-currentIndex];
							System.arraycopy(readBuf, currentIndex, nameByte, 0, nameByte.length);
							lcdData.screenName = new String(nameByte);
							index++;
							//objectName
							currentIndex=index;
							while (index<read && readBuf[index]!=0x00) index++;
							byte[] objectName = new byte[Math.max(0, index-currentIndex)];
							System.arraycopy(readBuf, Math.min(currentIndex, read), objectName, 0, objectName.length);
							lcdData.objectName = new String(objectName);
							if(response_data_len>4+lcdData.screenName.length()+1+lcdData.objectName.length()+1
									&& 20+lcdData.screenName.length()+lcdData.objectName.length()<read){
								//longPressed
								lcdData.longPressed = readBuf[20+lcdData.screenName.length()+lcdData.objectName.length()];
							}
							msgHandler.bt_onReceiveMsgLcdData(lcdData);

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}
					else if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT)
					{
						// Two VP3300 frame signatures are reported as bare result codes instead of
						// card data.
						if (read > 12 && readBuf[10] == 0x02 && readBuf[11] == (byte)0xA0){
							IDTMSRData msrData = new IDTMSRData();
							msrData.result = 61088;
							msgHandler.bt_onReceiveMsgCardData(msrData);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						else if (read > 12 && readBuf[10] == (byte)0xEE && readBuf[11] == (byte)0xF0){
							IDTMSRData msrData = new IDTMSRData();
							msrData.result = 61168;
							msgHandler.bt_onReceiveMsgCardData(msrData);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}

					// Every other frame is copied at its exact length and parsed as contactless
					// card data.
					byte [] responseByte=new byte[read];
					System.arraycopy(readBuf, 0, responseByte, 0, read);
					IDTMSRData msrData = new IDTMSRData();
					Common.processCTLSData(responseByte, msrData);
					UMLog.i("listenForDataOnThread", "got: "+Common.getByteArrDesc(responseByte));
					msgHandler.bt_onReceiveMsgCardData(msrData);
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				IDT_Device.isCheckingNotification = false; 
			}
			// Cleared only if enableListen has not started a newer thread in the meantime.
			if (listenThread==this) listenThread=null;
		}


		/**
		 * Waits once, up to 400 ms, for a frame. Returns 0 if none is ready, or if burst mode,
		 * auto poll and a running command are all on; in that case it leaves responseReady and the
		 * frames untouched. Otherwise it copies only the newest frame, cut to the buffer size,
		 * discards the rest and returns the copied length.
		 */
		private int waitForAutoPoll(byte[] rstData) {
			if (dataLock!=null){
					synchronized (dataLock) {
						try {
							dataLock.wait(400);
							if (IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && IDT_Device.isCommandRunning){
								return 0;
							}
							if (!responseReady) return 0;
							responseReady = false;
							if (responseChunks.size()>0){
								int len=responseChunks.size();

								for (int i=len-1;i<len;i++){
									byte[] b=responseChunks.get(i);

								}

								// Only the most recent frame is returned
								int length=0;
								for (int i=len-1;i<len;i++){
									int n=Math.min(responseChunks.get(i).length, rstData.length-length);
									System.arraycopy(responseChunks.get(i),0,rstData,length,n);
									length+=n;
								}
				    			responseChunks.clear();
				    			Log.i("BTLE_Controller", "## Auto Poll Resp = " + Common.getHexStringFromBytes(rstData));
				    			return length;
			    			}
							else{
								Log.i("BTLE_Controller", "## Auto Poll No Resp ");
								return 0;
							}

						} catch (InterruptedException e) {
						}
					}
					
			}
			return 0;
		}

	}

	public boolean enableSwipe(){
		if (!isConnected()) {
			return (false);
		}
		return true;
	}

	/**
	 * Each call starts a new ListenThread; disableListen stops only the one that listenThread
	 * refers to.
	 */
	public boolean enableListen() {
		if (!isConnected()) return false;
		UMLog.i("BTLE_Controller", "SDK starts listening card data from reader.");
		listenThread=new ListenThread();
		listenThread.listening=true;
		listenThread.start();
		return true;
	}



	/**
	 * Only asks the thread to stop; it finishes its current pass, which can include a 400 ms wait,
	 * and then clears listenThread itself.
	 */
	public boolean disableListen() {
		if (listenThread==null) return false;
		listenThread.listening=false;
		return true;
	}

	public boolean enableRead(int timeout, ResDataStruct resData) {
		return true;
	}

	/**
	 * Waits for a response until timeout seconds after startTime, consuming leading LCD event
	 * frames on the way. Returns true with the response in resData and passed to msgHandler. It
	 * also returns true when cancelled, and false on timeout; in both of those cases resData stays
	 * the one-byte 0x00 array set here.
	 */
	public boolean readMessage(int timeout, long startTime, ResDataStruct resData, boolean lcdOn) {
		if (!isConnected()) {
			return false;
		}
		responseReady = false;
		resData.resData=new byte[]{0x00};

		byte [] result= new byte[responseBufferSize];
		System.currentTimeMillis();
		responseChunks.clear();
		long timeLeft;
		// timeout is in seconds and startTime in milliseconds: a timeout of 10 with 2500 ms
		// already gone leaves 7500 ms for readResponse.
		while((timeLeft = timeout*1000-(System.currentTimeMillis()-startTime)) > 0){
			if(IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction ||IDT_Device.cancelTransaction)){
				IDT_Device.isTransactionRead = false;
				IDT_Device.cancelTransaction = false;
				Log.i("BTLE_Controller", "## Transaction Cancelled ");
				return true;
			}
			int read = 0;
			read = readResponse(result, timeLeft);
			if (read==-1) {
				return true;
			}
			else if (read > 0){
							
				int pos=0;
				// Deliver leading LCD event frames before the actual response
				while(read-pos>13&&result[pos+10]==PROT_ID_LCD_EVENT && (result[pos+11]==0x01||result[pos+11]==(byte)0xff)){
					int response_data_len=(result[pos+12]&0xFF)*256+(result[pos+13]&0xFF);
					int index=pos+14;
					if (result[pos+11]==0x01) {
						// Raw 0x01 LCD frames go to msgHandler only when lcdOn is false, cut to
						// the bytes actually received.
						if (!lcdOn) {
							byte[] lcdMessage = new byte[Math.min(response_data_len+16, read-pos)];
							System.arraycopy(result, pos, lcdMessage, 0, lcdMessage.length);
							msgHandler.bt_onReceiveMsgLCD(lcdMessage);
						}
					}
					else if (read-pos>20&&result[pos+11]==(byte)0xff){
						IDTLCDData lcdData=new IDTLCDData();
						lcdData.screenID=(result[index]&0xFF)<<8|(result[index+1]&0xFF);
						index=index+2;
						lcdData.objectID=(result[index]&0xFF)<<8|(result[index+1]&0xFF);
						index=index+2;
						//screenName
						int currentIndex=index;
						while (index<read && result[index]!=0x00) index++;
						byte[] nameByte = new byte[index-currentIndex];
						System.arraycopy(result, currentIndex, nameByte, 0, nameByte.length);
						lcdData.screenName = new String(nameByte);
						index++;
						//objectName
						currentIndex=index;
						while (index<read && result[index]!=0x00) index++;
						byte[] objectName = new byte[Math.max(0, index-currentIndex)];
						System.arraycopy(result, Math.min(currentIndex, read), objectName, 0, objectName.length);
						lcdData.objectName = new String(objectName);
						if(response_data_len>4+lcdData.screenName.length()+1+lcdData.objectName.length()+1
								&& pos+20+lcdData.screenName.length()+lcdData.objectName.length()<read){
							//longPressed
							lcdData.longPressed = result[pos+20+lcdData.screenName.length()+lcdData.objectName.length()];
						}
						msgHandler.bt_onReceiveMsgLcdData(lcdData);
					}
					pos=pos+response_data_len+16;
				}
				// Only LCD frames arrived, so pause 100 ms and read again within the same
				// deadline.
				if (read<=pos) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				else{
					resData.resData = null;
					int len2=read-pos;
					resData.resData=new byte[len2];
					System.arraycopy(result, pos, resData.resData, 0, resData.resData.length);
					UMLog.i("**getResponse**", Common.base16Encode(resData.resData));
					msgHandler.bt_onReceiveMsgGetResponse(resData.resData);
					return true;	
				}
			}
		}
		return false;
	}

	/**
	 * Waits under dataLock in slices of 100 ms (type 1) or 20 ms (type 2), rounding up: 5030 ms on
	 * type 2 gives 252 slices. Each slice first sends any pending cancel command, and returns -1
	 * if a transaction is flagged cancelled. Afterwards it joins every queued frame into rstData,
	 * up to its size, even if responseReady was never set. It then strips leading 4-byte status
	 * markers and returns the remaining length, or 0.
	 */
	private int readResponse(byte[] rstData, long timeLeft) {
		if (dataLock!=null){
			synchronized (dataLock) {
				try {
					long loops = timeLeft / (device_BLE_Type == 1 ? 100 : 20);
					if (timeLeft % (device_BLE_Type == 1 ? 100 : 20) != 0) loops++;
					if (loops < 1) loops = 1;
					for (long n = 0; n < loops; n++) {
						if (cancelRequested) {
							cancelRequested = false;
							writeCommand(Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[]{}));
						}
						if (IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction)) {
							// Only NEO2 clears the flags here; for other devices they stay set
							// when -1 is returned.
							if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
								IDT_Device.isTransactionRead = false;
								IDT_Device.cancelTransaction = false;
							}
							Log.i("BTLE_Controller", "## Transaction Cancelled ");
							return -1;
						}
						// wait releases dataLock, so handleNotification and NotifyThread can queue
						// frames and set responseReady in the meantime.
						dataLock.wait(device_BLE_Type == 1 ? 100 : 20);
						if (responseReady) {
							responseReady = false;
							break;
						}
					}
					if (responseChunks.size() <= 0) {
						Log.i("BTLE_Controller", "## No Resp ");
						return 0;
					}
					int len = responseChunks.size();
					for (int i = 0; i < len; i++) {
						byte[] b = responseChunks.get(i);
					}
					int length = 0;
					for (int i = 0; i < len; i++) {
						int n = Math.min(responseChunks.get(i).length, rstData.length - length);
						System.arraycopy(responseChunks.get(i), 0, rstData, length, n);
						length += n;
					}
					responseChunks.clear();
					UMLog.i("BTLE_Controller", "## Resp = " + Common.getHexStringFromBytes(rstData));
					// Strip leading card status notifications and report them separately
					while (length > 3 && ((rstData[0] == 2 && rstData[1] == 2 && rstData[2] == 91 && rstData[3] == 47)
							|| (rstData[0] == 2 && rstData[1] == 3 && rstData[2] == 75 && rstData[3] == 14))) {
						// Each marker is reported as its own result code and removed: 10 bytes
						// with one marker leave 6 bytes shifted to the front, and a marker alone
						// yields 0.
						if (length > 3 && rstData[0] == 2 && rstData[1] == 2 && rstData[2] == 91 && rstData[3] == 47) {
							IDTMSRData msrData = new IDTMSRData();
							msrData.result = 61093;
							msgHandler.bt_onReceiveMsgCardData(msrData);
							length -= 4;
							if (length <= 0) {
								Arrays.fill(rstData, (byte)0x0);
								return 0;
							}
							byte[] remaining = new byte[length];
							System.arraycopy(rstData, 4, remaining, 0, length);
							Arrays.fill(rstData, (byte)0x0);
							System.arraycopy(remaining, 0, rstData, 0, length);
						} else if (length > 3 && rstData[0] == 2 && rstData[1] == 3 && rstData[2] == 75 && rstData[3] == 14) {
							IDTMSRData msrData = new IDTMSRData();
							msrData.result = 61094;
							msgHandler.bt_onReceiveMsgCardData(msrData);
							length -= 4;
							if (length <= 0) {
								Arrays.fill(rstData, (byte)0x0);
								return 0;
							}
							byte[] remaining = new byte[length];
							System.arraycopy(rstData, 4, remaining, 0, length);
							Arrays.fill(rstData, (byte)0x0);
							System.arraycopy(remaining, 0, rstData, 0, length);
						}
					}
					return length;
				} catch (InterruptedException e) {
					return 0;
				}
			}
		}
		return 0;
	}



	public void disableSwipe(){
		UMLog.i("BTLE_Controller", "disableSwipe SDK stops polling card data from reader.");
		swipePolling = false;
	}

	public void setTimeoutOfSwipeCard(int time_to_swipe_in_seconds){
		UMLog.i("BTLE_Controller", "Timeout for card swipe changed to " + time_to_swipe_in_seconds + " seconds.");
	}

	/**
	 * Set by cancelTransaction; the reading loops send the cancel command and clear it.
	 */
	private boolean cancelRequested=false;
	private boolean transactionActive=false;

	/**
	 * Returns 10 when no read is in progress. Otherwise it returns 0 and leaves the cancel to the
	 * reading loop, which writes the cancel command at its next pass.
	 */
	public int cancelTransaction(){
		if (!transactionActive) return (10);
		this.cancelRequested=true;
		return (0);
	}

	/**
	 * Writes command and waits for its reply, which is returned and also passed to msgHandler;
	 * returns null with no link, on a failed write or on timeout. A timeout of 0 becomes 20 s when
	 * bytes 10-11 are 0x03 0x07, and 5 s otherwise, so command then needs at least 12 bytes. Two
	 * seconds are added: 5 gives a 7000 ms budget, counted from the call and including the 300 ms
	 * pause after writing.
	 */
	public byte[] sendCommand(byte[] command, int timeout_in_second){
		if (!isConnected()) {
			UMLog.i("BTLE_Controller", "Failed to send a command: ");
			swipePolling=false;
			return null;
		}

		long tm=System.currentTimeMillis();
		if (timeout_in_second==0){
			if (command[10]==0x03&&command[11]==0x07)
				timeout_in_second=20;
			else
				timeout_in_second=5;
		}

		byte [] readBuf=new byte[responseBufferSize];
		int timeLeft=0;
		int read=0;
		// Stale partial and complete frames are discarded, so only data arriving after this write
		// is returned.
		this.pendingChunks.clear();
		this.responseChunks.clear();

		boolean write=writeCommand(command);
		if (!write) {
			UMLog.e("BTLE_Controller", "Failed to write the command.");
			return null;
		}
		else
		{
			responseReady = false;
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// transactionActive is true only while a read is waiting, and cancelTransaction
			// accepts a cancel only then.
			this.transactionActive=false;
			this.cancelRequested=false;
			if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT)
			{			
				// NEO2: keeps reading until a frame answering this command turns up or the budget
				// runs out, sending a cancel if one was requested.
				while(true){
					this.transactionActive=true;
					if(cancelRequested){
						cancelRequested=false;
						byte[] cmd=Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[]{});
						writeCommand(cmd);
					}
					timeLeft=(int)(timeout_in_second+2)*1000-(int)(System.currentTimeMillis()-tm);
					if (timeLeft<=0) {
						this.transactionActive=false;
						break;
					}
					read = readResponse(readBuf, timeLeft);
					if (read > 0){
						// Skip LCD event frames and frames of other commands
						int pos=0;
						int i=12,len=read;
						while(len-pos>13){
							int response_data_len=0;
							i=pos+12;
							response_data_len=(readBuf[i]&0xFF)*256+(readBuf[i+1]&0xFF);
							if (len-pos>20&&readBuf[pos+10]==PROT_ID_LCD_EVENT && readBuf[pos+11]==(byte)0xff){
								int index=pos+14;
								IDTLCDData lcdData=new IDTLCDData();
								lcdData.screenID=(readBuf[index]&0xFF)<<8|(readBuf[index+1]&0xFF);
								index=index+2;
								lcdData.objectID=(readBuf[index]&0xFF)<<8|(readBuf[index+1]&0xFF);
								index=index+2;
								//screenName
								int currentIndex=index;
								while (index<len && readBuf[index]!=0x00) index++;
								byte[] nameByte = new byte[index-currentIndex];
								System.arraycopy(readBuf, currentIndex, nameByte, 0, nameByte.length);
								lcdData.screenName = new String(nameByte);
								index++;
								//objectName
								currentIndex=index;
								while (index<len && readBuf[index]!=0x00) index++;
								byte[] objectName = new byte[Math.max(0, index-currentIndex)];
								System.arraycopy(readBuf, Math.min(currentIndex, len), objectName, 0, objectName.length);
								lcdData.objectName = new String(objectName);
								if(response_data_len>4+lcdData.screenName.length()+1+lcdData.objectName.length()+1
										&& pos+20+lcdData.screenName.length()+lcdData.objectName.length()<len){
									//longPressed
									lcdData.longPressed = readBuf[pos+20+lcdData.screenName.length()+lcdData.objectName.length()];
								}
								msgHandler.bt_onReceiveMsgLcdData(lcdData);
								pos=pos+response_data_len+16;
								continue;
							}
							// Frames are matched to the command by byte 10 only; the reply runs
							// from the matching frame to the end of what was read.
							if (readBuf[pos+10]==command[10]){
									break;
							}
							else{
								pos=pos+response_data_len+16;
								continue;
							}
						}
						// Only LCD or unrelated frames arrived, so pause 50 ms and read again.
						if (len<=pos) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						byte [] responseByte=new byte[len-pos];
						System.arraycopy(readBuf, pos, responseByte, 0, responseByte.length);
						UMLog.i("**getResponse**", Common.base16Encode(responseByte));
						msgHandler.bt_onReceiveMsgGetResponse(responseByte);
						transactionActive=false;
						return responseByte;
					}
				}
			}
			else
			{	
				timeLeft=(int)(timeout_in_second+2)*1000-(int)(System.currentTimeMillis()-tm);
				this.transactionActive=true;
				this.cancelRequested=false;
				read = readResponse(readBuf, timeLeft);
				this.transactionActive=false;
				
				String data="";
				final String bot="450055";
				if (read>8)	data=Common.base16Encode(readBuf);
				// Drop leading frames with this prefix while waiting for a card swipe
				while (data.startsWith(bot)&&IDT_Device.readyForCardSwipe){
					int len=readBuf[4]+7;
					boolean allZero = true;
					for(int i = len; i < readBuf.length; i++){
						if(readBuf[i] != 0){
							allZero = false;
							break;
						}
					}
					if(!allZero){
						byte [] byte_array_result= new byte[readBuf.length];
						System.arraycopy(readBuf, len, byte_array_result, 0, readBuf.length-len);
						Arrays.fill(readBuf, (byte)0x0);
						System.arraycopy(byte_array_result, 0, readBuf, 0, byte_array_result.length-len);
						byte_array_result = null;
						data=Common.base16Encode(readBuf);
						read-=len;
					}
					else{
						Arrays.fill(readBuf, (byte)0x0);
						timeLeft=(int)(timeout_in_second+2)*1000-(int)(System.currentTimeMillis()-tm);
						this.transactionActive=true;
						this.cancelRequested=false;
						read = readResponse(readBuf, timeLeft);
						this.transactionActive=false;
						if (read>0) 	data=Common.base16Encode(readBuf);
						else data="";
					}
				}
				if (read > 0){
					byte[] byte_array_result= new byte[read];
					System.arraycopy(readBuf, 0, byte_array_result, 0, read);
					swipePolling=false;
					UMLog.i("**getResponse**", Common.base16Encode(byte_array_result));
					msgHandler.bt_onReceiveMsgGetResponse(byte_array_result);
					return byte_array_result;
				}
			}
			swipePolling=false;
			return null;
		}
	}

	/**
	 * Writes without waiting for a reply, and returns null whether or not the write succeeded.
	 */
	public byte[] sendCommandOnly(byte[] command, int timeout_in_second){
		if (!isConnected()) {
			UMLog.i("BTLE_Controller", "Failed to send a command: ");
			swipePolling=false;
			return null;
		}
		this.pendingChunks.clear();
		this.responseChunks.clear();

		boolean write=writeCommand(command);
		if (!write) {
			UMLog.e("BTLE_Controller", "Failed to write the command.");
			return null;
		}
		swipePolling=false;
		return null;
	}




	/**
	 * Splits command into chunks of 20 bytes (type 1, through txCharacteristic) or 150 bytes (type
	 * 2, through writeChar) and writes them in order: a 45-byte command on type 1 goes out as 20,
	 * 20 and 5. Each chunk gets up to 3 write attempts, with 50 ms (type 1) or 150 ms (type 2)
	 * pauses between them, and the same pause follows each sent chunk. Returns false on a null
	 * command, no gatt or characteristic, a chunk failing all attempts, any exception, or another
	 * device type.
	 */
	private boolean writeCommand(byte[] command) {
		// Check if command is ok and that you have a gatt to work with

		if (command == null) return false;
		if (gatt == null) {
			Log.e("BTLE_Controller", "mGatt not available!");
			return false;
		}
		try{

			if(device_BLE_Type == 1)
			{
				if (txCharacteristic == null)
				{
					Log.e("BTLE_Controller", "Characteristic not available!");
					return false;
				}else
				{
					// Overwrites the shared mtuSize, which the connect handler also passes to
					// setMtu.
					mtuSize = 20;
					int nChunks, sentChunks=0, bChunk, iChunk, len2;
					int len = command.length;
					nChunks = len/mtuSize;
					bChunk = len%mtuSize;
					if (bChunk>0) nChunks++;
					else if ((bChunk==0)&&(len==mtuSize)) nChunks=1;

					Log.d("BTLE_Controller", "CMD =" + Common.getHexStringFromBytes(command));
					while(sentChunks<nChunks)
					{
						// A command of exactly one full chunk, such as 20 bytes, is sent whole; a
						// multiple such as 40 gives two full chunks.
						if (nChunks==1&&bChunk==0) iChunk=len;
						else iChunk = ((sentChunks<nChunks-1) || (bChunk==0))? mtuSize:bChunk;
						len2=iChunk;
						byte [] chunk=new byte[len2];
						System.arraycopy(command, sentChunks*mtuSize, chunk, 0, len2);
						Log.d("BTLE_Controller", "Send " + sentChunks + " =" + Common.getHexStringFromBytes(chunk));	
						this.txCharacteristic.setValue(chunk);
						// Up to 3 write attempts per chunk
						boolean status = false;
						int count = 0;
						while(!status && count < 3)
						{
							status = this.gatt.writeCharacteristic(this.txCharacteristic);
							if(status)
								break;
							else
							{
								count++;
								try {
									Thread.sleep(50);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

							}
						}
						if(!status)
						{
							Log.e("BTLE_Controller", "Send 3 times, all failed!");
							return false;
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d("BTLE_Controller", "write TXchar - status=" + status);
						sentChunks++;
						
					}

					return true;
				}	 
			}

			else if (device_BLE_Type == 2)
			{
				if (writeChar == null)
				{
					Log.e("BTLE_Controller", "Characteristic not available!");
					return false;
				}
				else
				{
					int nChunks, sentChunks=0, bChunk, iChunk, len2;
					int len = command.length;
					nChunks = len/150;
					bChunk = len%150;
					if (bChunk>0) nChunks++;
					else if ((bChunk==0)&&(len==150)) nChunks=1;

					Log.d("BTLE_Controller", "CMD =" + Common.getHexStringFromBytes(command));
					while(sentChunks<nChunks)
					{
						if (nChunks==1&&bChunk==0) iChunk=len;
						else iChunk = ((sentChunks<nChunks-1) || (bChunk==0))? 150: bChunk;
						len2=iChunk;
						byte [] chunk=new byte[len2];
						System.arraycopy(command, sentChunks*150, chunk, 0, len2);
						Log.d("BTLE_Controller", "Send " + sentChunks + " =" + Common.getHexStringFromBytes(chunk));	
						this.writeChar.setValue(chunk);
						// Up to 3 write attempts per chunk
						boolean status = false;
						int count = 0;
						while(!status && count < 3)
						{
							status = this.gatt.writeCharacteristic(this.writeChar);
							if(status)
								break;
							else
							{
								count++;
								try {
									Thread.sleep(150);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

							}
						}
						if(!status)
						{
							Log.e("BTLE_Controller", "Send 3 times, all failed!");
							return false;
						}
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.d("BTLE_Controller", "write TXchar - status=" + status);
						sentChunks++;
					}
					return true;
				}
			}
		}
		catch(Exception ex){
			return false;
		}

		return false; 
	}

	public byte[] sendCommandFw(byte[] command) {

		return null;
	}

	/**
	 * For NEO2, onServicesReady first wakes any initWithThread waiter, briefly setting connected,
	 * before the link is closed and connected cleared.
	 */
	private void disconnectGatt() {
		if (gatt == null) return;

		if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT)
		{
			onServicesReady();
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		gatt.close();
		gatt = null;
		connected=false;

	}

	// Entry points used by the GATT callback classes

	static void enableNotification(BluetoothLEController controller) {
		Log.i("BTLE_Controller", "##enableNotification");
		// Turns on notifications for rxCharacteristic and writes the enable value to every
		// descriptor it has; the discovery task checks that rxCharacteristic is set before
		// calling.
		if (controller.gatt != null)
		{
			boolean characteristicSuccess = controller.gatt.setCharacteristicNotification(controller.rxCharacteristic, true);
			Log.i("BTLE_Controller", "set mTransRead notification:" + characteristicSuccess);
			List<BluetoothGattDescriptor> descriptors = controller.rxCharacteristic.getDescriptors();
			for(BluetoothGattDescriptor dp : descriptors)
			{
				dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				boolean writeSuccess = controller.gatt.writeDescriptor(dp);
				Log.i("BTLE_Controller", "writing enable descriptor:" + writeSuccess);
			}
			return;
		}
		Log.i("BTLE_Controller", "mGatt == null, set mTransRead notification:" + false);
	}

	/**
	 * Requests mtu only on API 21 or later and only above 20, and returns requestMtu's result, or
	 * false when it skips the request; the negotiated size arrives through gattCallback, not here.
	 */
	static boolean setMtu(BluetoothLEController controller, int mtu) {
		Log.d("---BLE", "setMTU " + mtu);
		if (Build.VERSION.SDK_INT >= 21 && mtu > 20) {
			boolean ret = controller.gatt.requestMtu(mtu);
			Log.d("BLE", "requestMTU " + mtu + " ret=" + ret);
			return ret;
		}
		return false;
	}

	/**
	 * Always clears connected and returns false; the argument is ignored.
	 */
	static boolean clearConnected(boolean value) {
		connected = false;
		return false;
	}

	/**
	 * Goes through connectDevice, so it does nothing while gatt is still set.
	 */
	static void reconnect(BluetoothLEController controller, BluetoothDevice device) {
		controller.connectDevice(device);
	}

	static boolean deliverNotification(BluetoothLEController controller, byte[] value) {
		return controller.handleNotification(value);
	}

	/**
	 * Sets responseReady to true whatever ready is, without dataLock or notifyAll, so waiting
	 * readers see it only when their current wait slice ends.
	 */
	static boolean markResponseReady(BluetoothLEController controller, boolean ready) {
		controller.responseReady = true;
		return true;
	}

	/**
	 * Byte-10 value that marks LCD event frames in all the parsers above.
	 */
	private final int PROT_ID_LCD_EVENT = 97;
}
