/*
 * Keeps a Bluetooth LE GATT link to a card reader: it opens the connection, finds the write and
 * notify characteristics, turns notifications on, sends commands in slices and rebuilds replies
 * from notification packets. Commands go out through writeRXCharacteristic_try3times. Replies
 * arrive in onCharacteristicChanged, which passes each packet to addReceivedData; complete frames
 * move from responseResults to responseFrame, then dataAvailable is set and mutexNotifyDataReady
 * is notified. read and read_autoPoll wait on that monitor and copy the frames out. connectionDone
 * sets the connection flag and wakes initWithThread through mutexNotifyConnection.
 * setBluetoothDevice must be called before initWithThread or startCheckingConnection, and the
 * static device, connection and listener fields are shared by every instance.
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
import android.os.Handler;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Extends Activity but is used as a plain object, built with a Context and two listener objects;
 * the shown code does not use any Activity lifecycle.
 */
public class BluetoothLEController extends Activity{

	/**
	 * Size of the scratch buffers in readMessage and sendCommand; read copies no more than the
	 * buffer length, so longer replies are cut off at this many bytes.
	 */
	public static int MAXBUFFERSIZE = 20000;
	
	// BLE device type: 1 uses the SPS characteristic, 2 the ISSC or Lerda service
	public static int device_BLE_Type = 2;
	
	/**
	 * When true, a type 1 disconnect does not reconnect by itself, and the listener thread skips
	 * its second VP3300 result-code check.
	 */
	public static boolean isVP8800 = false;

	/**
	 * Type 1 service and characteristic. The same characteristic carries both writes and
	 * notifications; CCC is the descriptor written to turn notifications on.
	 */
	public final static UUID SPS_SERVICE = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
	public final static UUID SPS_CHARAC  = UUID.fromString("00002A80-0000-1000-8000-00805f9b34fb");
	public final static UUID CCC         = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	
	/**
	 * Set under mutexNotifyDataReady whenever a frame is queued, and cleared by whichever reader
	 * takes it. Because it is a flag and not only a notify, a frame queued before a reader starts
	 * waiting is still seen once that wait ends.
	 */
	private boolean dataAvailable = false;

	/**
	 * Type 1 characteristic, found in onServicesDiscovered and used by both write methods.
	 */
	private BluetoothGattCharacteristic characteristic = null;
	
	/**
	 * Type 2 primary service with two write candidates. The VP3320 write characteristic is tried
	 * before the generic one.
	 */
	public static UUID SERVICE_ISSC_PROPRIETARY = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	public static UUID CHR_ISSC_READ            = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	public static UUID CHR_ISSC_WRITE           = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	public static UUID CHR_ISSC_WRITE_VP3320    = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
	
	public final static int ENABLE_NOTIFICATION_VALUE = 0x5987;
	public final static int DISABLE_NOTIFICATION_VALUE = 0x5988;
	
	/**
	 * Type 2 fallback service, searched when the primary service is missing or lacks a needed
	 * characteristic.
	 */
	public static UUID SERVICE_ISSC_PROPRIETARY_LERD = UUID.fromString("01fffee7-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	public static UUID CHR_ISSC_READ_LERD            = UUID.fromString("01fffec6-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	public static UUID CHR_ISSC_WRITE_LERD           = UUID.fromString("01fffec8-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
	
	private static final String TAG = "BTLE_Controller";
	
	/**
	 * These fields are static, so every instance shares one device, one connection flag and one
	 * listener.
	 */
	private static BluetoothDevice btleDevice = null;
	private static boolean connection = false;
	private static boolean btleEnabled = false;
	private Context ctx = null;
	/**
	 * Static, so each new instance replaces the listener that all instances report to.
	 */
	private static IDTechBluetoothMsg _msg = null;
	private BluetoothControllerMsg _btMsg = null;

	private CheckDeviceThread checkThread;
	private BroadcastReceiver btleReceiver = null;
	private BluetoothGatt mGatt = null;
	/**
	 * Cached from discovery; later discoveries reuse it unless the reconnect path clears it.
	 */
	private BluetoothGattService proprietary = null;

	/**
	 * mutexNotifyDataReady guards responseResults, responseFrame, resData and dataAvailable;
	 * mutexNotifyConnection is how connectionDone wakes initWithThread.
	 */
	private Object mutexNotifyDataReady=new Object();
	private Object mutexNotifyConnection=new Object();

	
	/**
	 * Raw notification packets that belong to the frame being built.
	 */
	private List<byte[]> responseResults = new ArrayList<byte[]>(); 
	/**
	 * Finished frames waiting for a reader. read copies them but does not remove them, so
	 * sendCommand and readMessage clear this list before they start.
	 */
	private List<byte[]> responseFrame = new ArrayList<byte[]>();

	/**
	 * When true, sendCommand, sendCommandOnly, sendCommandForRKI and enableSwipe refuse to run.
	 */
	private boolean waitingForResult = false;

	/**
	 * Type 2 write and notify characteristics. Each is filled only while it is null, so the first
	 * value found sticks across reconnects until the reconnect path clears it.
	 */
	private BluetoothGattCharacteristic mTransWrite = null;
	private BluetoothGattCharacteristic mTransRead = null;

	private listenForDataOnThread listenThread;
	
	private SwipeDataReceiver swipeThread;
    private int swipeTimeoutSec;
    private byte[] swipeBuffer;
	
	/**
	 * Only stores its arguments; no connection is made until connectToDevice or initWithThread is
	 * called.
	 */
	public BluetoothLEController(Context contx, IDTechBluetoothMsg msg, BluetoothControllerMsg btMsg) {
		ctx = contx;
		_msg = msg;
		_btMsg = btMsg;
		swipeBuffer = new byte[1024];
		swipeTimeoutSec = 200;
	}

	public static boolean isBTEnabled(){
		return btleEnabled;
	}
	
	/**
	 * Reports the static flag that connectionDone sets and that disconnects, close and cancel
	 * clear.
	 */
	public boolean isConnected(){
		return connection;
	}
	
	public void setConnected(boolean connectionState){
		connection = connectionState;
	}
	
	/**
	 * A null device makes initWithThread return false at once.
	 */
	public static void setBluetoothDevice(BluetoothDevice btleDev) {
		btleDevice = btleDev;
	}

	/**
	 * This init method enables the thread to wait for a time period set 
	 * until the connection to the BTLE device name is established. 
	 * @return boolean Returns true if connection is successful.
	 */
	public boolean initWithThread(){
		
		// Returns at once if already connected, so repeated calls from CheckDeviceThread cost
		// nothing.
		if(connection) {
			return true;
		} else if (btleDevice == null) {
			return false;
		} else {
			// connectToDevice opens a GATT client only when none exists, so retries do not stack
			// connections.
			connectToDevice(btleDevice);
			
			int i = 0;
			
			if (mutexNotifyConnection != null){
				synchronized(mutexNotifyConnection){
					try{
						// Up to 100 waits of 100 ms, about 10 seconds in all. notifyAll in
						// connectionDone ends a wait early, and the flag is checked after each
						// wait because a wait can also end by timeout.
						while(i < 100){
							mutexNotifyConnection.wait(100);
							if(connection)
								break;
							i++;
						}
						// i reaches 100 only when every wait ended without a connection, which
						// counts as a timeout.
						if (i == 100){
							return false;
						}
					} catch(InterruptedException ie){
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Runs the same two steps as the type 2 discovery path: turn notifications on, then mark the
	 * link connected.
	 */
	private Runnable enableNotifyHandler = new Runnable() {
		public void run() {
			Log.i(TAG, "@@ delayed to enableNotification");
			enableNotification();
			connectionDone();
		}
	};

	/**
	 * Turns notifications on locally, then writes the enable value to every descriptor of
	 * mTransRead. Callers check that mTransRead is non-null first, because this method
	 * dereferences it.
	 */
	private void enableNotification(){
		Log.i(TAG, "##enableNotification");

		boolean set = false;
		if (mGatt != null){
			set = mGatt.setCharacteristicNotification(mTransRead, true);
			Log.i(TAG, "set mTransRead notification:" + set);
	        for (BluetoothGattDescriptor dp: mTransRead.getDescriptors()) {
	        	dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	        	boolean success = mGatt.writeDescriptor(dp);
	        	Log.i(TAG, "writing enable descriptor:" + success);
	        }
		} else {
			Log.i(TAG, "mGatt == null, set mTransRead notification:" + set);
		}
	}

	/**
	 * autoConnect is false. gattCallback receives every event, and since a disconnect or cancel
	 * sets mGatt to null, a later call here opens a fresh connection.
	 */
	public void connectToDevice(BluetoothDevice device) {
		if(mGatt == null) {
			mGatt = device.connectGatt(ctx, false, gattCallback);
		}
	}

	/**
	 * Set by each notification and polled by listenForBLEDataOnThread, which stops its 300 ms wait
	 * when it sees the flag.
	 */
	boolean characteristicChanged = false;
	/**
	 * The connection and discovery callbacks move their work onto new threads, so the sleeps
	 * inside them do not hold up the thread that delivers GATT callbacks.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			new Thread(new Runnable() {
				public void run() {

					Log.i("onConnectionStateChange", "Status: " + status);
					switch(newState){
					case BluetoothProfile.STATE_CONNECTED:
						Log.i("gattCallback", "STATE_CONNECTED");
						
						// set the connection state of the instance class
						connection = false;
						isConnectionDone = false;
						// The result comes back in onServicesDiscovered.
						gatt.discoverServices();
						responseResults.clear();
						break;
					case BluetoothProfile.STATE_DISCONNECTED:
						Log.e("gattCallback", "STATE_DISCONNECTED");
						// set the connection state of the instance class
						connection = false;
						UMLog.i("gattCallback", "device_BLE_Type: " + device_BLE_Type 
								+ " btleFirstConnect: " + IDT_Device.btleFirstConnect
								+ " btleFirstBypass: " + IDT_Device.btleFirstBypass);
						// Type 2 always reports the disconnect. Type 1 reports it only after both
						// the first-connect and the pairing-bypass phases are over.
						if((device_BLE_Type == 1 
							&& (!IDT_Device.btleFirstConnect)
							&& (!IDT_Device.btleFirstBypass)) ||
							device_BLE_Type == 2){
							// inform the main class via the message class
							_msg.bt_onReceiveMsgDisconnected();
						}
						
						// Releases the client and clears mGatt, which lets connectToDevice open a
						// new one.
						if (mGatt != null){
							mGatt.close();
							mGatt = null;
						}
						
						// After the first type 2 connection, the next disconnect lands here. It
						// reconnects once, and only if some bonded device has the same name as
						// btleDevice. The return skips the type 1 reconnect below.
						if(IDT_Device.btleFirstBypass){
							
							boolean bFindPairedDevice = false;
							
							BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

							String target = btleDevice.getName();
							
							for (BluetoothDevice bt : pairedDevices) {
								
								if(bt.getName().equals(target)){
									bFindPairedDevice = true;
								}
							}
							
							if(bFindPairedDevice){
								IDT_Device.btleFirstBypass = false;
								connectToDevice(btleDevice);
							}
							
							return;
						}
						// Type 1 links reconnect by themselves unless isVP8800 is set.
						if(device_BLE_Type == 1 && !isVP8800){
							connectToDevice(btleDevice);
						}
						break;
					default:
						Log.e("gattCallback", "STATE_OTHER");
					}
				}
			}).start();


		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			super.onServicesDiscovered(gatt, status);
			new Thread(new Runnable() {
				public void run() {
						
					// Type 1: checks each service for SPS_CHARAC. If a service's characteristic
					// cannot have notifications set, it moves to the next service; the first one
					// that works ends the search.
					if (device_BLE_Type == 1){
						List<BluetoothGattService> services = gatt.getServices();
						Log.i("onServicesDiscovered", services.toString());

						boolean done = false;

						for (BluetoothGattService service : services) {
							characteristic = service.getCharacteristic(SPS_CHARAC);
							if (characteristic != null){
								Log.i(TAG, "##Got characteristic");
								boolean ret = mGatt.setCharacteristicNotification(characteristic, true);
								if (!ret){
									Log.i(TAG, "##Could not set characteristic");
									continue;
								} else {
									// Assumes the characteristic has a CCC descriptor; a missing
									// one would make setValue throw.
									BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
									descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									ret = mGatt.writeDescriptor(descriptor);
									if (ret){
										done = true;
									}
									break;
								}
							}
						}
						if(characteristic == null){
							Log.i(TAG, "##Could not get characteristic");
						}

						// done is true only if the descriptor write was accepted. Otherwise
						// connectionDone is not called and initWithThread times out.
						if (done){
							connectionDone();
						}

						// The first connection only clears the flag. Each later one sets
						// btleReConnect and tells the listener it connected.
						if(IDT_Device.btleFirstConnect){
							IDT_Device.btleFirstConnect = false;
						}
						else{
							IDT_Device.btleReConnect = true;
							_msg.bt_onReceiveMsgConnected();
						}
						
					}
					else if(device_BLE_Type == 2){
						boolean bFlag = false;
						Log.i("@@@@onServicesDiscovered", "Status: " + status);

						// Type 2 does nothing unless discovery reports GATT_SUCCESS.
						if (status == BluetoothGatt.GATT_SUCCESS) {

							if(proprietary == null){
								proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY);
							}
				            if(proprietary != null){
								
								// Tries the VP3320 write characteristic first and falls back to
								// CHR_ISSC_WRITE if it is absent.
								if(mTransWrite == null){
									mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE_VP3320);
								}
								
								if(mTransWrite == null){
									mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE);
								}

								if(mTransRead == null){
									mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ);
								}
								
								Log.i(TAG, String.format("@@found BM71 Tx:%b, Rx:%b, ", (mTransRead != null), (mTransWrite != null)));
					            
					            // call enableNotification will result in onDescriptorWrite
								if((mTransRead != null) && (mTransWrite != null)){
									
									/****** this takes time for mGatt.writeDescriptor to complete, make a delay *************/
									try {
										// Waits 500 ms before the descriptor writes that
										// enableNotification makes.
										Thread.sleep(500);
									} catch (InterruptedException e) {
										
									}
									
									bFlag = true;
									
									enableNotification();
									
									connectionDone();
									
									// Sets btleFirstBypass so that the next disconnect takes the
									// bonded-device reconnect path.
									if(IDT_Device.btleFirstConnect){
										IDT_Device.btleFirstBypass = true;
										IDT_Device.btleFirstConnect = false;
									}	
									else{
										
										// A null mGatt here means the link was closed while this
										// thread slept. The cached service and characteristics are
										// cleared so the next discovery finds them again.
										if(mGatt == null){
											proprietary = null;
											mTransWrite = null;
											mTransRead = null;
											return;
										}
										
										IDT_Device.btleReConnect = true;
										_msg.bt_onReceiveMsgConnected();										
									}

								}
				            }
			            
				            // The primary service is missing, so the fallback is searched.
				            if(proprietary == null){
				            	Log.i(TAG, "##BM71, Could not get characteristic");
				            	bFlag = false;
				            }
				            
				            if(!bFlag){
				            	
				            	// Replaces proprietary with the fallback service. A characteristic
				            	// already found in the primary service is kept, because each one
				            	// is filled only while null.
				            	proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY_LERD);
					            if(proprietary != null){

									if(mTransWrite == null){
										mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE_LERD);
									}

									if(mTransRead == null){
										mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ_LERD);
									}
									Log.i(TAG, String.format("@@found Lerda Tx:%b, Rx:%b, ", (mTransWrite != null), (mTransRead != null)));

									// If either characteristic is missing, the method returns
									// without calling connectionDone, so initWithThread times out.
									if(mTransWrite != null){ 
									}else{return;}
									
									if(mTransRead != null){ 
									}else{return;}

									/****** this takes time for mGatt.writeDescriptor to complete, make a delay *************/
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										
									}
									enableNotification();									
									connectionDone();

									// The listener is told of the connection here on every
									// connect; a later connect also sets btleReConnect and tells
									// it once more in the else branch.
									_msg.bt_onReceiveMsgConnected();
									
									if(IDT_Device.btleFirstConnect){
										IDT_Device.btleFirstBypass = true;
										IDT_Device.btleFirstConnect = false;
									}	
									else{
										IDT_Device.btleReConnect = true;
										_msg.bt_onReceiveMsgConnected();										
									}
					            }
					            else{
					            	if(proprietary == null){
						            	Log.i(TAG, "## Lerda , Could not get characteristic");
						            	return;
						            }
					            }
				            	
				            }
				        }
					}
					
				}
			}).start();
			
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only logs. Writes are paced by sleeps in the write methods, not by this callback.
			Log.i(TAG, "##Write = " + Common.getHexStringFromBytes(characteristic.getValue()));
		}

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWrite " + status);
        }

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "##Read = " + Common.getHexStringFromBytes(characteristic.getValue()));
		}

		// Runs for each notification packet. Null or empty packets are dropped, and the rest go to
		// addReceivedData.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic c) {

			if(c.getValue() == null)
				Log.i(TAG, "##Data Received from BLE = NULL");
			else
				Log.i(TAG, "##Data Received from BLE = " + Common.getHexStringFromBytes(c.getValue()));

			// Locks the callback object, so packets are handled one at a time in the order they
			// arrive.
			synchronized(this){
			byte[] value = c.getValue();
			
			if (value == null){
				Log.i(TAG, "## DATA Null - Exiting routine");
				return;
			} else if (value.length == 0){
				Log.i(TAG, "## DATA Length = 0 - Exiting routine");
				return;
			}
			
			if(device_BLE_Type == 2){
				// For type 2, a packet longer than 3 bytes that starts with these three header
				// bytes adds a 200 ms pause before it is buffered.
				if((value.length > 3) && ((value[0] == 0x56) && (value[1] == 0x69) && (value[2] == 0x56))){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						
					}
				}
			}
			
			// Tells a running listenForBLEDataOnThread that another packet came, so it stops
			// waiting without publishing.
			characteristicChanged = true;
			try{
				Thread.sleep(50);
			}catch(InterruptedException e){}
			
			Log.i(TAG, "## Adding data to buffer = " + Common.getHexStringFromBytes(value));
			addReceivedData(value);
			return;
		}
		}
	};

	boolean startFrame = false;
    /**
     * All buffered packets joined together, rebuilt by addReceivedData on every packet;
     * listenForBLEDataOnThread publishes it as a frame when its wait runs out.
     */
    byte[] resData;  

	/**
	 * Fallback for data whose frame length cannot be read. If no new packet arrives within 300 ms,
	 * whatever resData holds is published as one frame. It checks every 30 ms, and a new packet
	 * ends it; that packet's addReceivedData call may start another.
	 */
	private class listenForBLEDataOnThread extends Thread
	{
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			
			do{
				
				if((System.currentTimeMillis() - startTime) >= 300){
				
					if(mutexNotifyDataReady!=null){
						synchronized(mutexNotifyDataReady) {
							// Publishes under the data lock and clears the packets, so the next
							// packet starts a new frame.
							responseFrame.add(resData);
							responseResults.clear();
							Log.d(TAG, "## ---notifyAll-----##");
							dataAvailable = true;
							mutexNotifyDataReady.notifyAll();//by pass the data, this is the key
						}
					}
					
					return;
				}
				
				// stop waiting once onCharacteristicChanged() reports more data
				try{
					Thread.sleep(30);
				}catch(InterruptedException e){}
				
				if (characteristicChanged){
					characteristicChanged = false;
					break;
				}
				
			}while (true);
		}
	}

	/**
	 * Appends the packet, joins all buffered packets into resData and tries to cut out one frame.
	 * The frame length is the big-endian value of bytes 12 and 13, plus 16. Example: bytes 0x00
	 * 0x05 give 21; with 25 bytes buffered, bytes 0 to 20 become a frame and the last 4 stay as
	 * the start of the next one. Only one frame is cut out per call.
	 */
	private boolean addReceivedData(byte[] value) {

		// Always returns true, even when nothing is buffered.
		if (!(mutexNotifyDataReady != null && responseResults != null)){
			return true;
		}

		synchronized(mutexNotifyDataReady) {
			 responseResults.add(value);
			 int dataCount=responseResults.size(), byteNum=0;
			 int totalCount = 0, frameLen;
			    
			 for(int i = 0; i < dataCount; i++){
				 byteNum += responseResults.get(i).length;
			 }
			 resData = new byte[byteNum];
			 
			 byteNum=0;
			 for(int i = 0; i < dataCount; i++){
			     System.arraycopy(responseResults.get(i), 0, resData, byteNum, responseResults.get(i).length);
			     byteNum=byteNum+responseResults.get(i).length;
			 }
			    
		    totalCount = byteNum;

		    // A frame length is read only when at least 14 bytes are buffered and the first byte
		    // is 0x56; with fewer bytes than the frame length, nothing happens until more arrive.
		    if((totalCount >= 14) && (resData[0] == 0x56)){
		    	frameLen = ((resData[12] & 0xFF) << 8) | (resData[13] & 0xFF);
				frameLen += 16;
				Log.d(TAG, "## totalCount = " + totalCount + " , frameLen = " + frameLen);
				
				if(totalCount >= frameLen){
					
					if(totalCount == frameLen){
						responseFrame.add(resData);
						responseResults.clear();
						Log.d(TAG, "## ---notifyAll-----##");
						dataAvailable = true;
						mutexNotifyDataReady.notifyAll();//by pass the data, this is the key
					}
					else{
						byte[] frameData = new byte[frameLen];				     
					    System.arraycopy(resData, 0, frameData, 0, frameLen);
						responseFrame.add(frameData);
						
						byte[] redundantData = new byte[totalCount-frameLen];
						System.arraycopy(resData, frameLen, redundantData, 0, redundantData.length);
						responseResults.clear();
						responseResults.add(redundantData);
						Log.d(TAG, "## ---notifyAll-----##");
						dataAvailable = true;
						mutexNotifyDataReady.notifyAll();//by pass the data, this is the key
					}
				}
			}
			else{
				
				// Data that is too short or has another first byte gets the timed fallback; the
				// flag is cleared first so the new thread does not stop on a stale packet.
				characteristicChanged = false;
				listenForBLEDataOnThread listenThread = new listenForBLEDataOnThread();
				listenThread.start();
			}
		}
		
		return true;
	}

	boolean isConnectionDone = false;

	/**
	 * Sets both flags and wakes every thread waiting on the connection monitor, all while holding
	 * it, so initWithThread sees the new state.
	 */
	private void connectionDone(){
		
		if(mutexNotifyConnection != null){
			synchronized(mutexNotifyConnection){
				connection = true;
				isConnectionDone = true;
				mutexNotifyConnection.notifyAll();//by pass the connection, this is the key
			}
		}
	}

	/**
	 * Starts a thread that calls initWithThread every 2 seconds, after a first pause of 300 ms,
	 * until one call succeeds.
	 */
	public void startCheckingConnection() {

		UMLog.i(TAG, "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}

	/**
	 * Set by either registerReceiver method and cleared by unregisterReceiver.
	 */
	private boolean registered = false;
	public boolean isRegistered(){
		return registered;
	}
	
	/**
	 * ACTION_FOUND broadcasts are ignored. ACL_CONNECTED waits for service setup before it reports
	 * a connection, and ACL_DISCONNECTED clears both connection flags and reports the disconnect.
	 */
	@SuppressLint("InlinedApi")
	public void registerReceiver() {
		
		UMLog.i(TAG, "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		
		btleReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if(!BluetoothDevice.ACTION_FOUND.equals(action)) {
					
					if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
						// Waits in 50 ms steps with no time limit until connectionDone sets
						// isConnectionDone, so the connected report cannot come before discovery
						// finishes.
						while(!isConnectionDone){
							try{
								Thread.sleep(50);
							}catch(InterruptedException e){}
						}
						
						_msg.bt_onReceiveMsgConnected();
					}
					else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
						// set the connection state of the instance class
						connection = false;
						isConnectionDone = false;
						// inform the main class via the message class
						_msg.bt_onReceiveMsgDisconnected();
					}
						
					return;
				}
			}
		};
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		ctx.registerReceiver(btleReceiver, filter);

		registered = true;
	}
	
	/**
	 * Same receiver, but onReceive runs on the Handler's thread instead of the main thread.
	 */
	@SuppressLint("InlinedApi")
	public void registerReceiver(Handler scheduler) {
		
		UMLog.i(TAG, "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		
		btleReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if(!BluetoothDevice.ACTION_FOUND.equals(action)) {
					
					if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
						while(!isConnectionDone){
							try{
								Thread.sleep(50);
							}catch(InterruptedException e){}
						}
						_msg.bt_onReceiveMsgConnected();
					}
					else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
						// set the connection state of the instance class
						connection = false;
						isConnectionDone = false;
						// inform the main class via the message class
						_msg.bt_onReceiveMsgDisconnected();
					}
						
					return;
				}
			}
		};
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		ctx.registerReceiver(btleReceiver, filter, null, scheduler);
		

		registered = true;
	}
	
	/**
	 * Needs an earlier registerReceiver, because Android throws IllegalArgumentException when a
	 * receiver that is not registered is unregistered. It then closes the GATT link.
	 */
	public void unregisterReceiver() {
		UMLog.i(TAG, "A Broadcast receiver unregistered.");

		ctx.unregisterReceiver(btleReceiver);
		close(); //disconnect first
		registered = false;
	}

	/**
	 * Only reports whether a swipe could start: the link must be up and no command waiting.
	 */
	public boolean enableSwipe(){

		if (!connection)
			return false;

		if(waitingForResult){
			return  false;
		}

		return true;
	}

	/**
	 * Starts a new listener thread each time; disableListen stops only the thread stored last.
	 */
	public boolean enableListen(){

		if (!connection)
			return false;

		UMLog.i(TAG, "SDK starts listening card data from reader.");
		listenThread = new listenForDataOnThread();
		listenThread.isRunning = true;
		listenThread.start();
		
		return true;
	}

	public boolean disableListen(){

		if (listenThread == null)
			return false;
		// The loop checks isRunning only at the top of each pass, so it can keep going for about a
		// second before it exits.
		listenThread.isRunning = false;

		return true;
	}
	
	 public boolean enableRead(int timeoutSeconds, ResDataStruct respData) {
			
			return true;

	 }

	/**
	 * Polls for card data in one of two modes. With burst mode, auto-poll and no running command,
	 * it takes notification frames through read_autoPoll and forwards them. With auto-poll but no
	 * burst mode, on some device types it sends or reports a result about once a second.
	 */
	private class listenForDataOnThread extends Thread {

		public boolean isRunning = true;
		
		public void run() {

			byte[] tmp = new byte[2048];
			int length = 0;
			
			while (isRunning){
			
				if(IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && !IDT_Device.isCommandRunning) {
					// These static IDT_Device flags mark the span in which this thread is reading.
					IDT_Device.isCheckingNotification = true;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    IDT_Device.isThreadReading = true;
                    length = read_autoPoll(tmp);
                    IDT_Device.isThreadReading = false;
					if (length > 0) {
						byte[] data;
						if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
								Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
							// The length check comes first so that bytes 10 and 11 exist; on these
							// device types, frames with 0x61 0x01 there are skipped.
							if (length > 12 && tmp[10] == 0x61 && tmp[11]==0x01) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                        }
						else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                            if (length > 12 && tmp[10] == (byte) 0x02 && tmp[11]==(byte)0xA0) {
                                // On VP3300, a frame with 0x02 0xA0 in bytes 10 and 11 is reported
                                // as an IDTMSRData that carries only a result code.
                                IDTMSRData msrData = new IDTMSRData();
                                msrData.result = 61088;
                                _msg.bt_onReceiveMsgCardData(msrData);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                            else if(!isVP8800)
                            {
                                if (length > 12 && tmp[10] == (byte) 0xEE && tmp[11] == (byte) 0xF0) {
                                    IDTMSRData msrData = new IDTMSRData();
                                    msrData.result = 61168;
                                    _msg.bt_onReceiveMsgCardData(msrData);
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                            }
                        }
						// Any other frame is copied to its exact length, parsed by
						// Common.processCTLSData and forwarded.
						data = new byte[length];
						System.arraycopy(tmp, 0, data, 0, data.length);
						IDTMSRData devData = new IDTMSRData();
						Common.processCTLSData(data, devData);
						UMLog.i("listenForDataOnThread", "got: " + Common.base16Encode(data));
                        _msg.bt_onReceiveMsgCardData(devData);
					}
	                try {
	                    Thread.sleep(100);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                IDT_Device.isCheckingNotification = false;

				} 
				else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
					// Applies only when auto-poll is on without burst mode, and only to the three
					// listed device types. The 100 ms and 900 ms sleeps give about one pass per
					// second.
					if(!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)) {
                        try {
                            Thread.sleep(900);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
						if (!IDT_Device.isCommandRunning) {
							IDTMSRData msrData;
                            // if the SDK is VP3300, send 5669564F7465636832000340000096E2 to reader
                            if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                                if (IDT_Device.isMonitorCtlsData) {
                                    msrData = new IDTMSRData();
                                    String command = "5669564F7465636832000340000096E2";
                                    byte[] sendCommand = Common.getByteArray(command);
                                    byte[] res = sendCommand(sendCommand, 1);
                                    int length2 = 0;
                                    if (res != null && res.length > 13) {
                                        // Big-endian length from bytes 12 and 13; for example 0x00
                                        // 0x0A gives 10. A value above 7 means card data is
                                        // present to parse.
                                        length2 = (res[12] & 0xff ) * 256 + (res[13] & 0xff);
                                    }
                                    if (length2 > 7) {
                                        Common.parseCardData3in1(res, msrData);
                                        UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(res));
                                        _msg.bt_onReceiveMsgCardData(msrData);
                                    } else {
                                        msrData.result = 61092;
                                        _msg.bt_onReceiveMsgCardData(msrData);
                                    }
                                } else {
                                    msrData = new IDTMSRData();
                                    msrData.result = 61092;
                                    _msg.bt_onReceiveMsgCardData(msrData);
                                }
                                continue;
                            } else {
                                msrData = new IDTMSRData();
                                msrData.result = 61092;
                                _msg.bt_onReceiveMsgCardData(msrData);
                            }
                        }
                    }
                }

			}
			// Clears the shared reference when the loop ends, so disableListen then returns false.
			listenThread = null;
		}
	}

	/**
	 * Read, a blocking method, to wait for input data until timeout. It is called by
	 * listenForDataOnThread, autopolling
	 */
	public int read_autoPoll(byte[] tmp){
		
		// Waits up to 400 ms. If a command is running in burst auto-poll mode, it returns 0 before
		// clearing dataAvailable, which leaves the frame for the command's read. Otherwise it
		// copies only the newest queued frame, cut to tmp.length, and empties the queue.
		int res = 0;
		
		if(mutexNotifyDataReady!=null){
			synchronized(mutexNotifyDataReady) {
				try{
					mutexNotifyDataReady.wait(400);
		
					if(IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && IDT_Device.isCommandRunning){
						return res;
					}
					
					if(!dataAvailable){
						return res;
					}
					
					dataAvailable = false;
					
					if(responseFrame.size()>0){
						 int byteNum=0;
						 
						 // The loop starts at size-1, so it runs once, for the last frame only.
						 for(int i = responseFrame.size()-1; i < responseFrame.size(); i++){
						     byteNum = byteNum+responseFrame.get(i).length;
						 }
						    
						 byteNum=0;
						 for(int i = responseFrame.size()-1; i < responseFrame.size(); i++){
						     int copyLen = Math.min(responseFrame.get(i).length, tmp.length - byteNum);
						     if (copyLen <= 0) {
						         break;
						     }
						     System.arraycopy(responseFrame.get(i), 0, tmp, byteNum, copyLen);
						     byteNum = byteNum+copyLen;
						 }
						 
						 res = byteNum;
						 responseFrame.clear();
						 
						 Log.i(TAG, "## Resp = " + Common.getHexStringFromBytes(tmp));
						 
						 return res;
					} else {
						Log.i(TAG, "## No Resp ");
						return res;
					}
				}catch(InterruptedException ie){}
			}
		}
		return res;
	}

	/**
	 * Read, a blocking method, to wait for input data until timeout
	 * @return true if a response was received
	 */
	public boolean readMessage(int timeoutSeconds, long timeStarted, ResDataStruct respData, boolean ignoreLCDMsg){
		
		// Returns false at once if the link is down. The one-byte array gives callers a non-null
		// resData even when nothing arrives.
		int res = 0;
		
		if (!connection)
			return false;
		
		dataAvailable = false;
		
		respData.resData = new byte[1];
		
		byte[] tmp = new byte[MAXBUFFERSIZE];// For the transaction command
		
		// The time left from the caller's start time; for example, a 5 s timeout started 1200 ms
		// ago leaves 3800 ms.
		long timelimit = timeoutSeconds * 1000 - (System.currentTimeMillis()-timeStarted);
		
		responseFrame.clear();

		// For NEO2 with ignoreLCDMsg set, display frames are sent to the listener and read again
		// until a reply frame arrives, time runs out or a cancel flag is set.
		if(ignoreLCDMsg && Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			while(true) {
				timelimit = timeoutSeconds * 1000 - (System.currentTimeMillis()-timeStarted);
				if (timelimit <= 0)
					return false;
				if (IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction)) {
					return false;
				}
				res = read(tmp, timelimit);
				if (res > 0) {
					// filter lcd data
					int idx = 0;
					// Removes display frames (0x61 0x01 in bytes 10 and 11) from the front, each
					// 16 + DataLen bytes long. A frame that is not complete yet ends the loop.
					while (res-idx>13 && tmp[10+idx] == (byte)0x61 && tmp[11+idx]==0x01) {
						int DataLen = ((tmp[12+idx] & 0xFF) << 8) | (tmp[13+idx] & 0xFF);
						if (16 + DataLen > res - idx) {
							break;
						}
						byte[] dataTmp = new byte[16 + DataLen];
						System.arraycopy(tmp, idx, dataTmp, 0, dataTmp.length);
						idx += dataTmp.length;
						_msg.bt_onReceiveMsgLCD(dataTmp);
					}
					if (res == idx) {
						synchronized(mutexNotifyDataReady) {
							// read does not remove frames, so the frames whose display data was
							// just handled are dropped here until their lengths cover idx bytes.
							for (int n = idx; n > 0 && responseFrame.size() > 0; ) {
								n -= responseFrame.remove(0).length;
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						res=0;
						continue;
					}
					// Returns only the bytes after the display frames that were removed.
					respData.resData = null;
					respData.resData = new byte[res-idx];
					System.arraycopy(tmp, idx, respData.resData, 0, respData.resData.length);
					UMLog.i("**getResponse**", Common.base16Encode(respData.resData));
					_msg.bt_onReceiveMsgGetResponse(respData.resData);
					return true;
				}
			}
		}else {
			res = read(tmp, timelimit);
			if (res > 0) {
				respData.resData = null;
				respData.resData = new byte[res];
				System.arraycopy(tmp, 0, respData.resData, 0, res);
				UMLog.i("**getResponse**", Common.base16Encode(respData.resData));
				_msg.bt_onReceiveMsgGetResponse(respData.resData);
				return true;
			}
		}
		return false;
	}

	/**
	 * Waits in slices of COM_TIME until a frame is flagged or time runs out, then copies every
	 * queued frame into tmp without removing them from the queue. It returns the number of bytes
	 * copied, or 0 if nothing was queued or a cancel flag was set.
	 */
	public int read(byte[] tmp, long timeLimit){  
		
		int res = 0;
		long COM_TIME;
		
		if(mutexNotifyDataReady != null){
			synchronized(mutexNotifyDataReady) {
				try{
				
					// Slices are 100 ms for type 1 and 20 ms for type 2.
					if(device_BLE_Type == 1){
						COM_TIME = 100;
					} else {
						COM_TIME = 20;
					}
					// Rounds up: 3800 ms with type 2 gives 190 slices and 3810 ms gives 191. A
					// timeout of zero or less still gets one slice.
					long times = (timeLimit) / COM_TIME;
					if ((timeLimit) % COM_TIME != 0){
						times++;
					}
					if (times < 1){
						times = 1;//wait at least once
					}
					
					for(long i=0; i<times; i++){
						
						// A pending cancelTransaction request is sent to the reader from inside
						// the wait, once per request.
						if(cancelFlag){
							cancelFlag = false;
							writeRXCharacteristic_try3times(Common.grsiP2Command((byte)0x05,(byte)0x01,new byte[0]));
						}
						
						// A transaction cancel ends the read with 0; on NEO2 the cancel flags are
						// also cleared here.
						if((IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction||IDT_Device.cancelTransaction))){
							if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
								IDT_Device.isTransactionRead = false;
								IDT_Device.emvCancelTransaction = false;
								IDT_Device.cancelTransaction = false;
							}
							Log.i(TAG, "## Transaction Cancelled ");
							return res;
						}
						
						// wait releases the lock, so addReceivedData can queue frames during each
						// slice.
						mutexNotifyDataReady.wait(COM_TIME);

						if(dataAvailable){
							dataAvailable = false;
							break;
						}
					}
					
					// Frames are copied even when dataAvailable was never seen, for example when
					// they were queued before this call.
					if(responseFrame.size()>0){
						int byteNum;
						 byteNum=0;
						 for(int i = 0; i < responseFrame.size(); i++){
						     byteNum = byteNum+responseFrame.get(i).length;
						 }
						    
						 byteNum=0;
						 for(int i = 0; i < responseFrame.size(); i++){
						     int copyLen = Math.min(responseFrame.get(i).length, tmp.length - byteNum);
						     if (copyLen <= 0) {
						         break;
						     }
						     System.arraycopy(responseFrame.get(i), 0, tmp, byteNum, copyLen);
						     byteNum = byteNum+copyLen;
						 }
						 
						 res = byteNum;
					} else {
						Log.i(TAG, "## No Resp ");
						return res;
					}
					Log.i(TAG, "## Resp = " + Common.getHexStringFromBytes(tmp));

				}catch(InterruptedException ie){}
			}
		}
		return res;
	}

	/**
	 * Disables swipe card method.
	 */
	public void disableSwipe() {
		UMLog.i(TAG, "disableSwipe SDK stops polling card data from reader.");
		if (swipeThread != null) swipeThread.close();		
		waitingForResult = false;
	}
	
	/**
	 * Returns the state of swipe card method  
	 * @return boolean true if swipe is enabled, false if swipe is not enabled.
	 */
	public boolean isSwipeEnabled() {		
		return waitingForResult;
	}
	
	
	/**
	 * Changes the timeout period of reader waiting for a user to swipe 
	 * @param timeoutInSec Time in seconds to wait for a card to be swiped.
	 */
	public void setTimeoutOfSwipeCard(int timeoutInSec) {
		UMLog.i(TAG, "Timeout for card swipe changed to " + timeoutInSec + " seconds.");
		swipeTimeoutSec = timeoutInSec;
	}
	
	/**
	 * Set by cancelTransaction; read and the NEO2 loop in sendCommand clear it after they send the
	 * cancel command.
	 */
	public boolean cancelFlag = false;
	
	/**
	 * Returns 10 and does nothing unless sendCommand is inside its read; otherwise it asks for a
	 * cancel and returns 0.
	 */
	public int cancelTransaction() {
		
		if(!inLoop)
			return 10;
		
		cancelFlag = true;
		return 0;
	}
	
	boolean inLoop = false;
	
    public static final int WRITE_TYPE_DEFAULT = 0x02;
    /**
     * Writes the command, waits 300 ms, then reads within (timeoutSeconds + 2) seconds of the
     * start. The default 3 s gives 5000 ms minus the time spent writing and waiting. It returns
     * the reply bytes, or null on any failure.
     */
    public byte[] sendCommand(byte[] data, int timeoutSeconds) {
    	
    	if (!connection || waitingForResult)
    		UMLog.i(TAG, "Failed to send a command: ");
		else {
    	
	    	long timeStarted = System.currentTimeMillis();
	    	
			if (timeoutSeconds == 0)
				timeoutSeconds = 3;

			byte[] res = null;

			byte[] tmp = new byte[MAXBUFFERSIZE];// For the transaction command
			int respLen=0;

			// Clears old packets and frames before writing so that they cannot be taken as this
			// command's reply.
			responseResults.clear();
			responseFrame.clear();

			boolean bSd = writeRXCharacteristic_try3times(data);

			if (!bSd) {
				UMLog.e(TAG, "Failed to write the command.");
			}else {
				
				dataAvailable = false;
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				inLoop = false;
				cancelFlag = false;
				if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
					while(true) {
						inLoop = true;
						if(cancelFlag){
							cancelFlag = false;
							writeRXCharacteristic_try3times(Common.grsiP2Command((byte)0x05,(byte)0x01,new byte[0]));
						}
						long timelimit = (timeoutSeconds+2) * 1000 - (System.currentTimeMillis()-timeStarted);
						if (timelimit <= 0) {
							inLoop = false;
							break;
						}
						respLen = read(tmp, timelimit);
						if (respLen > 0) {
							// skip frames that do not answer this command
							int idx = 0;
							// Skips frames whose byte 10 differs from the command's byte 10, so
							// the command must be longer than 10 bytes. Example: 40 bytes read,
							// the first frame does not match and has DataLen 8, so idx is 24 and
							// the last 16 bytes are returned.
							while (respLen-idx>13 && tmp[10+idx] != data[10]) {
								int DataLen = ((tmp[12+idx] & 0xFF) << 8) | (tmp[13+idx] & 0xFF);
								if (16 + DataLen > respLen - idx) {
									break;
								}
								idx += 16 + DataLen;
							}
							// Every frame was skipped. The skipped frames stay queued, because
							// read does not remove them, so the next read goes over them again
							// from the start of the buffer.
							if (respLen == idx) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								respLen=0;
								continue;
							}
							res = null;
							res = new byte[respLen-idx];
							System.arraycopy(tmp, idx, res, 0, res.length);
							UMLog.i("**getResponse**", Common.base16Encode(res));
							_msg.bt_onReceiveMsgGetResponse(res);
							inLoop = false;
							return res;
						}
						// A read that returns nothing ends the loop, and the method returns null.
						inLoop = false;
						break;
					}
				} else {
					long timelimit = (timeoutSeconds+2) * 1000 - (System.currentTimeMillis()-timeStarted);
					inLoop = true;
					cancelFlag = false;
					respLen = read(tmp, timelimit);
					inLoop = false;
					if (respLen > 0) {
						res = null;
						res = new byte[respLen];
						System.arraycopy(tmp, 0 ,res, 0, respLen);

						waitingForResult = false;
						UMLog.i("**getResponse**", Common.base16Encode(res));
						_msg.bt_onReceiveMsgGetResponse(res);
						return res;
					}
				}
			}
			waitingForResult = false;
		}
		return null;
	}
    
    /**
     * Clears the buffers and writes the command without reading; it returns null whether the write
     * worked or not.
     */
    public byte[] sendCommandOnly(byte[] data, int timeoutSeconds) {
    	
    	if (!connection || waitingForResult)
    		UMLog.i(TAG, "Failed to send a command: ");
		else {
						
			if (timeoutSeconds == 0)
				timeoutSeconds = 3;
			
			responseResults.clear();
			responseFrame.clear();
			boolean bSd = writeRXCharacteristic_try3times(data);

			if (!bSd) {
				UMLog.e(TAG, "Failed to write the command.");
			}else {

				waitingForResult = false;
				return null;
			}
		}
		waitingForResult = false;
		return null;
	}
    
    /**
     * Works like the non-NEO2 branch of sendCommand, but the default timeout is 5 s, there are no
     * 2 extra seconds, the buffer is 2048 bytes and inLoop is not set, so cancelTransaction does
     * not apply.
     */
    public byte[] sendCommandForRKI(byte[] data, int timeoutSeconds) {
    	
    	if (!connection || waitingForResult)
    		UMLog.i(TAG, "Failed to send a command: ");
		else {
    	
	    	long timeStarted = System.currentTimeMillis();
	    	
			if (timeoutSeconds == 0)
				timeoutSeconds = 5;

			byte[] res = null;
			byte[] tmp = new byte[2048];
			int respLen = 0;

			responseResults.clear();
			responseFrame.clear();
			boolean bSd = writeRXCharacteristic_try3times(data);

			if (!bSd) {
				UMLog.e(TAG, "Failed to write the command.");
			}else {
				
				dataAvailable = false;
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
					long timelimit = timeoutSeconds * 1000 - (System.currentTimeMillis()-timeStarted);
					respLen = read(tmp, timelimit);
						
					if (respLen > 0) {
						res = null;
						res = new byte[respLen];
						System.arraycopy(tmp, 0 ,res, 0, respLen);

						waitingForResult = false;
						UMLog.i("**getResponse**", Common.base16Encode(res));
						_msg.bt_onReceiveMsgGetResponse(res);
						return res;
					}
			}
			waitingForResult = false;
		}
		return null;
	}
    
    /**
	 * This method writes data to TX Characteristic. We use this method from sendcommand
	 * @param value byte array that we should send over to the device. Shorter array will be sent in that case
	 * @return none.
	 */

	public void writeRXCharacteristic(byte[] value) {

		// Splits the value into slices of 20 bytes for type 1 or 150 bytes for type 2 and writes
		// each slice once, pausing after each write. Example: 320 bytes on type 2 gives count 2
		// and mod 20, so three slices of 150, 150 and 20 bytes. An empty value sends nothing.
		if(value == null)
			return;

		int LEN_SLICE = 20;

		if(device_BLE_Type == 1){

			if (characteristic == null) {
				Log.i(TAG, "Characteristic not available!");
				return;
			}
		}else if(device_BLE_Type == 2){
			if (mTransWrite == null) {
				Log.i(TAG, "Characteristic not available!");
				return;
			}

			LEN_SLICE = 150;
		}else {
			return;
		}

		byte[] oneByte;
		int j=0;
		int len=value.length;
		int count = len/LEN_SLICE;
		int mod = len % LEN_SLICE;

		if (mod > 0) {
			count++;//count more one
		} else if(mod == 0 && len == LEN_SLICE) {
			count = 1;//only once
		}

		Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(value));

		for (int i=0; i< count; i++)
		{
			int dataLen = LEN_SLICE;
			if (i == count-1 && mod > 0){
				dataLen = mod;
			}

			oneByte = new byte[dataLen];
			System.arraycopy(value, i*LEN_SLICE, oneByte, 0, dataLen);

			Log.d(TAG, "Send " + j + " =" + Common.getHexStringFromBytes(oneByte));
			
			
			if(device_BLE_Type == 1){
				characteristic.setValue(oneByte);
				boolean status = false;
				status = mGatt.writeCharacteristic(characteristic);
				try {
					// Type 1 waits 50 ms after each slice, so the next slice is not written while
					// this one is still sending.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "write TXchar - status="+status);

			}else if(device_BLE_Type == 2){
				mTransWrite.setValue(oneByte);
				boolean status = false;
				status = mGatt.writeCharacteristic(mTransWrite);
				// Sleep is needed to prevent writing faster than sending.
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "write TXchar - status="+status);

			}
			j = j + 1;
		}

	}

	/**
	 * Uses the same slicing as writeRXCharacteristic, but each slice is tried up to three times,
	 * with a pause after each failure. If all three tries fail, it returns false, and the slices
	 * before it stay sent. Any exception also gives false.
	 */
	public boolean writeRXCharacteristic_try3times(byte[] value) {

		if(value == null)
			return false;
		
		// Checked first because every write goes through mGatt.
		if(mGatt == null){
			Log.e(TAG, "mGatt not available!");
			return false;
		}
			
		try{
			int LEN_SLICE = 20;

			if(device_BLE_Type == 1){

				if (characteristic == null) {
					Log.e(TAG, "Characteristic not available!");
					return false;
				}
			}else if(device_BLE_Type == 2){
				if (mTransWrite == null) {
					Log.e(TAG, "Characteristic not available!");
					return false;
				}

				LEN_SLICE = 150;
			}else {
				return false;
			}

			byte[] oneByte;
			int j=0;
			int len=value.length;
			int count = len/LEN_SLICE;
			int mod = len % LEN_SLICE;

			if (mod > 0) {
				count++;//count more one
			} else if(mod == 0 && len == LEN_SLICE) {
				count = 1;//only once
			}

			Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(value));

			for (int i=0; i< count; i++){
				
				int dataLen = LEN_SLICE;
				if (i == count-1 && mod > 0){
					dataLen = mod;
				}

				oneByte = new byte[dataLen];
				System.arraycopy(value, i*LEN_SLICE, oneByte, 0, dataLen);

				Log.d(TAG, "Send " + j + " =" + Common.getHexStringFromBytes(oneByte));
				
				if(device_BLE_Type == 1){
					characteristic.setValue(oneByte);
					boolean status = false;

					// writeCharacteristic returns false when Android refuses to start the write,
					// which can happen while an earlier write is still pending; the 50 ms pause
					// gives that write time to finish.
					for(int k = 0; k<3; k++){
						status = mGatt.writeCharacteristic(characteristic);
						if(status){
							break;
						}
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					if(!status){
						Log.e(TAG, "Send 3 times, all failed!");
						return false;
					}

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "write TXchar - status="+status);

				}else if(device_BLE_Type == 2){
					mTransWrite.setValue(oneByte);
					boolean status = false;

					for(int k = 0; k<3; k++){
						status = mGatt.writeCharacteristic(mTransWrite);
						if(status){
							break;
						}
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
					}
					
					if(!status){
						Log.e(TAG, "Send 3 times, all failed!");
						return false;
					}
					
					// Sleep is needed to prevent writing faster than sending.
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "write TXchar - status="+status);

				}
				j = j + 1;
			}
			
		}catch(Exception e){
			return false;
		}

		return true;
	}

    /**
     * Turns each byte into a char by a plain cast. Bytes up to 0x7F map to the same character, but
     * negative bytes widen with sign extension, so 0x80 becomes U+FF80. Null or empty input gives
     * an empty string.
     */
    public static String asciiBytesToString(byte[] data) {
    	String str = "";
    	if (data == null || data.length == 0)
    		return str;
    	
    	char[] temp = new char[data.length];
    	for (int i=0; i<data.length; i++) {
    		temp[i] = (char) data[i];
    	}
    	str = new String(temp);
    	return str;
    }
    
    public byte[] sendCommandFw(byte[] data) {
    	
    	return null;
    }
	
	
	/**
	 * res becomes true only when initWithThread succeeds. An interrupt is printed and the loop
	 * carries on, so the thread runs until a connection is made.
	 */
	private class CheckDeviceThread extends Thread {

		boolean res = false;
		
		public void run() {
			
			try {
				sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			while(!res){
				res = initWithThread();

				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

    
	private class SwipeDataReceiver extends Thread {

		public void run() {

			
		}
		
		public void close() {
		}
	}


	public int readMSR(byte[] data) {
		if (!connection)
			return 0;
		return 0;
	}
	
	/**
	 * Does anything only while connected. Clearing btleDevice means initWithThread returns false
	 * until setBluetoothDevice is called again. Always returns true.
	 */
	public boolean close() {
		
		if(connection){
			cancel();
			connection = false;
			btleDevice = null;
		}
		
		System.gc();
		
		return true;
	}
	
	/**
	 * Closes and forgets the GATT client; calling it with no client does nothing.
	 */
	public void cancel() {
		
		if(mGatt == null){
			return;
		}
		
		// On NEO2, connectionDone first wakes any initWithThread waiter and sets connection true
		// for a moment; the 60 ms pause comes before the close, and connection is cleared just
		// after it.
		if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			connectionDone();
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// close releases the client at once, without waiting for a disconnect callback.
		mGatt.close();
		mGatt = null;
		connection = false;
		
	}
	
}
