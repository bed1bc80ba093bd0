/*
 * Manages a Bluetooth LE GATT link to a card reader and turns its notifications into framed
 * responses. connectToDevice opens the GATT. gattCallback then discovers services, enables
 * notifications on the read characteristic, and calls connectionDone, which wakes initWithThread
 * through mutexNotifyConnection. Incoming chunks go through addReceivedData into responseResults
 * and are assembled into frames in responseFrame; read and read_autoPoll wait on
 * mutexNotifyDataReady and take frames flagged by dataAvailable. The sendCommand variants clear
 * that state, write the command in slices through writeRXCharacteristic, and then call read, while
 * background threads retry the connection or poll for card data. The device, the connection flag,
 * the protocol type and the listener are static, so all instances share them.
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
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// includes inner classes for threads
public class BluetoothLEController extends Activity {

    /**
     * Selects the protocol path. With 1, one characteristic (SPS_CHARAC) is used for both
     * directions, with 20-byte write slices and a 100 ms wait step in read. With 2, separate read
     * and write characteristics from one of two services are used, with 150-byte slices and a 20
     * ms step. Any other value runs none of the discovery or write branches.
     */
    public static int device_BLE_Type = 2;

    /**
     * In the type-1 path this characteristic is searched for in every discovered service and
     * receives both notifications and writes.
     */
    public static final UUID SPS_CHARAC = UUID
            .fromString("00002A80-0000-1000-8000-00805f9b34fb");

    /**
     * Descriptor on SPS_CHARAC that gets the standard enable-notification value in the type-1
     * path.
     */
    public static final UUID CCC = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * First service tried in the type-2 path; the read and write characteristics below are looked
     * up in it.
     */
    public static UUID SERVICE_ISSC_PROPRIETARY = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static UUID CHR_ISSC_READ = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static UUID CHR_ISSC_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    public static final int ENABLE_NOTIFICATION_VALUE = 22919;
    public static final int DISABLE_NOTIFICATION_VALUE = 22920;

    /**
     * Fallback service for the type-2 path, checked when the first service did not yield both
     * characteristics.
     */
    public static UUID SERVICE_ISSC_PROPRIETARY_LERD = UUID.fromString("01fffee7-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    public static UUID CHR_ISSC_READ_LERD = UUID.fromString("01fffec6-ba5e-f4ee-5ca1-eb1e5e4b1ce0");
    public static UUID CHR_ISSC_WRITE_LERD = UUID.fromString("01fffec8-ba5e-f4ee-5ca1-eb1e5e4b1ce0");


    private static final String TAG = "SDK::BTLE Controller";

    /**
     * Shared by all instances; it must be set through setBluetoothDevice before initWithThread can
     * connect, and close clears it only when a connection was up.
     */
    private static BluetoothDevice btleDevice = null;
    /**
     * Set true only by connectionDone; cleared on a new GATT connect, on disconnect, on the
     * receiver's ACL-disconnect branch, and in cancel and close.
     */
    private static boolean connection = false;

    private Context ctx = null;
    /**
     * Static, so the listener passed to the most recent constructor receives callbacks from every
     * instance.
     */
    private static IDTechBluetoothMsg _msg = null;
    private BluetoothControllerMsg _btMsg = null;
    private CheckDeviceThread checkThread;
    private BroadcastReceiver btleReceiver = null;
    private listenForDataOnThread listenThread;
    private static boolean btleEnabled = false;
    /**
     * Commands and enableSwipe are refused while this is true; every path shown here sets it back
     * to false.
     */
    private boolean waitingForResult = false;
    private int swipeTimeoutSec;
    private SwipeDataReceiver swipeThread;
    private byte[] swipeBuffer;

    // next are for BTLE connection
    private BluetoothGatt mGatt = null;

    /**
     * Guards responseResults, responseFrame, resData and dataAvailable between the GATT callback
     * thread, the frame-timeout threads and the reading threads.
     */
    private Object mutexNotifyDataReady = new Object();
    /**
     * Raw notification chunks of the frame being assembled; addReceivedData concatenates them on
     * each arrival.
     */
    private List<byte[]> responseResults = new ArrayList<>();
    /**
     * Complete frames waiting to be taken by read or read_autoPoll.
     */
    private List<byte[]> responseFrame = new ArrayList<>();

    /**
     * Type-1 characteristic; while it is null, writeRXCharacteristic drops type-1 commands.
     */
    private BluetoothGattCharacteristic characteristic = null;

    /**
     * Set under the mutex when a frame is published and reset by the reader that consumes it, so
     * one publication ends one wait.
     */
    private boolean dataAvailable = false;

    /**
     * initWithThread waits on this lock and connectionDone notifies it.
     */
    private Object mutexNotifyConnection = new Object();

    /**
     * Cached across reconnects: the discovery code looks a service or characteristic up only while
     * the field is still null.
     */
    private BluetoothGattService proprietary = null;
    private BluetoothGattCharacteristic mTransRead = null;
    private BluetoothGattCharacteristic mTransWrite = null;


    static public boolean isBTEnabled() {
        return btleEnabled;
    }

    public boolean isConnected() {
        return connection;
    }

    public void setConnected(boolean connected) {
        connection =connected;
    }

    /**
     * Only stores the context and both listeners and sets default buffers; no connection is
     * attempted until initWithThread or startCheckingConnection.
     */
    public BluetoothLEController(Context context, IDTechBluetoothMsg msg,
                                BluetoothControllerMsg msg_btMsg) {
        ctx = context;
        _msg = msg;
        _btMsg = msg_btMsg;
        swipeBuffer = new byte[1024];
        swipeTimeoutSec = 200;
    }

    /**
     * Must be called before initWithThread, which returns false while no device is set.
     */
    public static void setBluetoothDevice(BluetoothDevice btleDev) {
        btleDevice = btleDev;
    }

    /**
     * Blocks the caller for up to about 10 seconds, polling 100 times at 100 ms each, until
     * connectionDone marks the link up. It returns true at once when already connected, and false
     * when no device is set, on timeout or on interrupt. For example, if connectionDone runs
     * during the third wait, the loop breaks with i = 2 and the method returns true.
     * connectToDevice does nothing while a GATT is open, so repeated calls do not open a second
     * one.
     */
    public boolean initWithThread() {
        if (connection) {
            return true;
        }
        if (btleDevice == null)
            return false;
        connectToDevice(btleDevice);
        if (mutexNotifyConnection != null) {
            synchronized (mutexNotifyConnection) {
                try {
                    int i;
                    for (i = 0; i < 100; i++) {
                        // wait releases the lock so that connectionDone can enter and notify. The
                        // connection flag is checked again after each wake because the wait may
                        // also end on timeout.
                        mutexNotifyConnection.wait(100l);
                        if (connection) {
                            break;
                        }
                    }
                    if (i == 100 )
                        return false;
                } catch (InterruptedException ie) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs enableNotification and then connectionDone, the same pair that the type-2 discovery
     * path calls inline.
     */
    private Runnable enableNotifyHandler = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "@@ delayed to enableNotification");
            enableNotification();
            connectionDone();
        }
    };

    /**
     * Turns on local notification delivery for mTransRead, then writes the enable value to every
     * descriptor it has. The results are only logged. mGatt and mTransRead must be non-null; the
     * callers check mTransRead before calling.
     */
    private void enableNotification() {
        Log.i(TAG, "##enableNotification");

        boolean result = mGatt.setCharacteristicNotification(mTransRead, true);
        Log.i(TAG, "set mTransRead notification:" + result);
        for (BluetoothGattDescriptor dp : mTransRead.getDescriptors()) {
            dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            result = mGatt.writeDescriptor(dp);
            Log.i(TAG, "writing enable descriptor:" + result);
        }

    }

    /**
     * Opens a direct connection (autoConnect false) only when no GATT is held. The disconnect
     * handler and cancel null mGatt, so a later call opens a new connection, and its results
     * arrive in gattCallback.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (mGatt == null) {
            mGatt = device.connectGatt(ctx, false, gattCallback);
        }
    }

    /**
     * Set by every notification. addReceivedData clears it before starting a frame-timeout thread,
     * and a running timeout thread that sees it set quits without publishing.
     */
    boolean characteristicChanged = false;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                // The link is not reported as connected yet: connection stays false until
                // discovery enables notifications and calls connectionDone, and chunks left over
                // from a previous link are dropped.
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    connection = false;
                    isConnectionDone = false;
                    gatt.discoverServices();
                    responseResults.clear();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    connection = false;
                    // The listener hears about the disconnect always for type 2; for type 1 it
                    // hears only when neither first-connect flag is set.
                    if( (device_BLE_Type == 1 && (IDT_Device.btleFirstConnect == false && IDT_Device.btleFirstBypass == false)) || (device_BLE_Type == 2)) {
                        _msg.bt_onReceiveMsgDisconnected();
                    }

                    // Closing and nulling the GATT lets the next connectToDevice open a fresh
                    // connection.
                    if(mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }

                    // btleFirstBypass is set by type-2 discovery on the very first connection.
                    // Here it is consumed once and an immediate reconnect follows, so that first
                    // link is dropped and reopened a single time.
                    if( IDT_Device.btleFirstBypass ){
                        IDT_Device.btleFirstBypass = false;
                        connectToDevice(btleDevice);
                    }
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The services are scanned in order for SPS_CHARAC. The first one where local
            // notification can be enabled gets its CCC descriptor written, and the loop stops
            // there. done is true only if that descriptor write was accepted. If enabling fails,
            // the scan goes on, and later services overwrite characteristic.
            if (device_BLE_Type == 1) {
                List<BluetoothGattService> services = gatt.getServices();
                Log.i("onServicesDiscovered", services.toString());

                boolean done = false;
                for (BluetoothGattService svc : services) {
                    characteristic = svc.getCharacteristic(SPS_CHARAC);
                    if (characteristic == null)
                        continue;

                    Log.i(TAG, "##Got characteristic");
                    boolean result = mGatt.setCharacteristicNotification(
                            characteristic, true);
                    if (result) {
                        BluetoothGattDescriptor descriptor = characteristic
                                .getDescriptor(CCC);
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        result = mGatt.writeDescriptor(descriptor);

                        if (result)
                            done = true;
                        break;
                    } else {
                        Log.i(TAG, "##Could not set characteristic");
                    }
                }

                if (characteristic == null) {
                    Log.i(TAG, "##Could not get characteristic");
                }

                if (done) {
                    connectionDone();
                }

                // On the first connection the flag is only cleared and the listener is not called;
                // later connections mark a reconnect and notify it.
                if (IDT_Device.btleFirstConnect) {
                    IDT_Device.btleFirstConnect = false;
                } else {
                    IDT_Device.btleReConnect = true;
                    _msg.bt_onReceiveMsgConnected();
                }

            } else if (device_BLE_Type == 2) {
                // bFlag records whether the first service provided both characteristics; when it
                // stays false, the fallback service is tried.
                boolean bFlag = false;

                Log.i("@@@@onServicesDiscovered", "Status: " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (proprietary == null)
                        proprietary = mGatt
                                .getService(SERVICE_ISSC_PROPRIETARY);

                    // look up two characteristics used for device
                    // communication
                    if (proprietary != null) {
                        if (mTransWrite == null)
                            mTransWrite = proprietary
                                    .getCharacteristic(CHR_ISSC_WRITE);
                        if (mTransRead == null)
                            mTransRead = proprietary
                                    .getCharacteristic(CHR_ISSC_READ);

                        Log.i(TAG,
                                String.format("@@found BM71 Tx:%b, Rx:%b, ",
                                        (mTransRead != null),
                                        (mTransWrite != null)));
                        if (mTransRead != null && mTransWrite != null) {
                            // Sleeps 500 ms on the GATT callback thread before enabling
                            // notifications, which also delays any other callbacks queued behind
                            // this one.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            bFlag = true;
                            enableNotification();
                            connectionDone();

                            // On the first connection this arms btleFirstBypass, which makes the
                            // disconnect handler reconnect once. Later connections set
                            // btleReConnect and notify the listener.
                            if (IDT_Device.btleFirstConnect) {
                                IDT_Device.btleFirstBypass = true;
                                IDT_Device.btleFirstConnect = false;
                            } else {
                                IDT_Device.btleReConnect = true;
                                _msg.bt_onReceiveMsgConnected();
                            }
                        }
                    }

                    if (proprietary == null) {
                        Log.i(TAG, "##BM71, Could not get characteristic");
                        bFlag = false;
                    }

                    // The fallback replaces proprietary, but each characteristic is looked up only
                    // if still null, so one found in the first service is kept.
                    if (!bFlag) { // Lerda checking
                        proprietary = mGatt.getService(SERVICE_ISSC_PROPRIETARY_LERD);

                        if( proprietary != null ){
                            if (mTransWrite == null)
                                mTransWrite = proprietary.getCharacteristic(CHR_ISSC_WRITE_LERD);
                            if (mTransRead == null)
                                mTransRead = proprietary.getCharacteristic(CHR_ISSC_READ_LERD);

                            Log.i(TAG,
                                    String.format("@@found Lerda Tx:%b, Rx:%b, ",
                                            (mTransWrite != null),
                                            (mTransRead != null)));
                            if (mTransWrite != null && mTransRead != null) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }

                                enableNotification();

                                connectionDone();

                                _msg.bt_onReceiveMsgConnected();
                                if (IDT_Device.btleFirstConnect) {
                                    IDT_Device.btleFirstBypass = true;
                                    IDT_Device.btleFirstConnect = false;
                                } else {
                                    IDT_Device.btleReConnect = true;
                                    _msg.bt_onReceiveMsgConnected();
                                }
                            }
                        }
                        else if (proprietary == null) { // Lerda device
                            Log.i(TAG, "## Lerda , Could not get characteristic");
                        }

                    }
                }

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "##Write = " + Common.getHexStringFromBytes(characteristic.getValue()));

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "##Read = " + Common.getHexStringFromBytes(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // For type 2, a notification whose first three bytes are 0x56 0x69 0x56 adds a 200 ms
            // pause. Like the 50 ms pause below, it blocks the callback thread and so delays the
            // next notification.
            if(device_BLE_Type ==2){
                byte[] val = characteristic.getValue();
                if( val != null && val.length >= 3 && val[0] == 0x56 && val[1] == 0x69 && val[2] == 0x56 ){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Setting the flag before the 50 ms pause keeps it visible for longer than a timeout
            // thread's 30 ms poll. An older timeout thread therefore sees it and exits before
            // addReceivedData clears it.
            characteristicChanged = true;
            Log.i(TAG, "##Changed = " + Common.getHexStringFromBytes(characteristic.getValue()));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            addReceivedData(characteristic.getValue());
        }

    };

    boolean startFrame = false;
    /**
     * The latest concatenation of responseResults, rebuilt by addReceivedData; a timeout thread
     * publishes whatever it holds when its window runs out.
     */
    byte[] resData;

    // Publishes the buffered data as a frame if no further notification arrives within 300 ms
    private class listenForBLEDataOnThread extends Thread {

        /**
         * Checks every 30 ms. Once 300 ms have passed since start, it publishes resData as a
         * frame, clears the chunks and wakes the readers. Setting characteristicChanged ends the
         * thread without publishing, and the newer addReceivedData call then decides. Because the
         * time check comes first, a flag set after 300 ms is too late to stop publication.
         * Example: a 10-byte chunk with no header arrives and nothing follows; about 300 ms later
         * those 10 bytes become a frame.
         */
        public void run() {
            long startTime = System.currentTimeMillis();
            while (true) {
                if ((System.currentTimeMillis() - startTime) >= 300) {
                    if (mutexNotifyDataReady != null) {
                        synchronized (mutexNotifyDataReady) {
                            responseFrame.add(resData);
                            responseResults.clear();
                            Log.d(TAG, "## ---notifyAll-----##");
                            dataAvailable = true;
                            mutexNotifyDataReady.notifyAll();
                        }

                    }
                    break;
                } else {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                }

                if (characteristicChanged) {
                    characteristicChanged = false;
                    break;
                }
            }
        }
    }

    /**
     * Appends the chunk and rebuilds resData as the concatenation of every chunk so far. Data that
     * starts with 0x56 and has at least 14 bytes is parsed as a frame of 14 header bytes, a
     * big-endian data length in bytes 12-13, the data and 2 CRC bytes. Shorter data, or data with
     * another first byte, is published by a timeout thread instead. A null chunk is ignored, and
     * the method always returns true.
     */
    private boolean addReceivedData(byte[] response) {
        if (mutexNotifyDataReady != null) {
            if (response == null || responseResults == null)

                return true;
            synchronized (mutexNotifyDataReady) {
                responseResults.add(response);
                int count = 0;
                int size = responseResults.size();
                for (int i = 0; i < size; i++) {
                    count += responseResults.get(i).length;
                }

                resData = new byte[count];
                count = 0;
                for (int i = 0; i < size; i++) {
                    System.arraycopy(responseResults.get(i), 0, resData, count, responseResults
                            .get(i).length);
                    count += responseResults.get(i).length;
                }

                if ( count >= 14 && resData[0] == 0x56) {
                    // Example: bytes 12 and 13 are 0x00 and 0x05, so dataLen = 5 and frameLen =
                    // 21. With 25 bytes buffered, a 21-byte frame is published and a 4-byte
                    // remainder is kept.
                    int dataLen = ((resData[12] & 0xff) << 8)  | (resData[13] & 0xff);
                    int frameLen = 14 + dataLen + 2; // header + data + CRC

                    Log.d(TAG, "## totalCount = " + count + " , frameLen = " + frameLen);
                    // When fewer than frameLen bytes have arrived, nothing is published and no
                    // timeout thread starts, so the frame waits for further chunks.
                    if (count >= frameLen) {
                        if (count == frameLen) {
                            responseFrame.add(resData);
                            responseResults.clear();
                            Log.d(TAG, "## ---notifyAll-----##");
                            dataAvailable = true;
                            mutexNotifyDataReady.notifyAll();
                        } else {
                            byte[] tmp = new byte[frameLen];
                            System.arraycopy(resData, 0, tmp, 0, frameLen);
                            responseFrame.add(tmp);

                            // The remainder becomes the only chunk. It is not parsed now but when
                            // the next chunk arrives, so a second complete frame inside it waits
                            // for that arrival.
                            byte[] reminder = new byte[count - frameLen];
                            System.arraycopy(resData, frameLen, reminder, 0, (count - frameLen));
                            responseResults.clear();
                            responseResults.add(reminder);

                            Log.d(TAG, "## ---notifyAll-----##");
                            dataAvailable = true;
                            mutexNotifyDataReady.notifyAll();
                        }
                    }
                } else {
                    // Each chunk without a full header starts its own 300 ms window; clearing the
                    // flag keeps the new thread from quitting at once.
                    characteristicChanged = false;
                    listenForBLEDataOnThread listenBleDataThread = new listenForBLEDataOnThread();
                    listenBleDataThread.start();
                }
                return true;
            }
        } else {
            return true;
        }
    }

    boolean isConnectionDone = false;
    /**
     * Marks the link up and wakes every thread waiting in initWithThread. isConnectionDone also
     * releases the busy wait in the receiver's ACL-connected branch.
     */
    private void connectionDone() {
        if (mutexNotifyConnection != null) {
            synchronized (mutexNotifyConnection) {
                connection = true;
                isConnectionDone = true;
                mutexNotifyConnection.notifyAll();
            }
        }
    }

    /**
     * Retries the connection in the background; close stops the retries.
     */
    public void startCheckingConnection() {
        UMLog.i(TAG, "SDK starts monitoring if reader is connected.");
        checkThread = new CheckDeviceThread();
        checkThread.start();
    }

    /**
     * Waits 300 ms, then calls initWithThread every 2 seconds until one call returns true. Each
     * call can itself block for about 10 seconds. close sets res and interrupts the thread; an
     * interrupted sleep is only printed, and the loop test then sees res.
     */
    private class CheckDeviceThread extends Thread {
        boolean res = false;

        public void run() {
            try {
                sleep(300);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            while (!res) {
                // The OR keeps res true when close sets it while an attempt is still running.
                res = initWithThread() || res;

                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean registered = false;

    public boolean isRegistered() {
        return registered;
    }

    /**
     * The ACTION_FOUND branch does nothing. The ACL-connected branch polls every 50 ms, with no
     * time limit, until isConnectionDone is set, then notifies the listener. The ACL-disconnected
     * branch resets both connection flags and notifies the listener.
     */
    @SuppressLint("InlinedApi")
    public void registerReceiver() {
        UMLog.i(TAG, "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
        btleReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                } else if( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    while ( !isConnectionDone ) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }

                    _msg.bt_onReceiveMsgConnected();
                } else if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    connection = false;
                    isConnectionDone = false;
                    _msg.bt_onReceiveMsgDisconnected();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        ctx.registerReceiver(btleReceiver, filter);

        registered = true;
    }

    /**
     * Besides unregistering, this also tears down the connection through close.
     */
    public void unregisterReceiver() {
        UMLog.i(TAG, "A Broadcast receiver unregistered.");
        ctx.unregisterReceiver(btleReceiver);
        close();
        registered = false;
    }

    /**
     * Only reports whether a swipe could start, meaning connected and no command pending; it
     * starts nothing.
     */
    public boolean enableSwipe() {
        if (!connection || waitingForResult) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each successful call starts a new listening thread.
     */
    public boolean enableListen() {
        if (!connection) {
            return false;
        } else {
            UMLog.i(TAG, "SDK starts listening card data from reader.");
            listenThread = new listenForDataOnThread();
            listenThread.isRunning = true;
            listenThread.start();
            return true;
        }
    }

    /**
     * Only lowers the running flag: the thread stops at its next loop test and then clears
     * listenThread itself.
     */
    public boolean disableListen() {

        if (listenThread == null) {
            return false;
        }
        listenThread.isRunning = false;

        return true;
    }

    public boolean enableRead(int timeoutInSec, ResDataStruct resDataStc) {
        return true;
    }

    // Thread to keep reading and put out card data (MSR/SR)
    private class listenForDataOnThread extends Thread {
        public boolean isRunning = true;

        /**
         * Burst mode runs when auto poll is on and no command is running. It waits up to 400 ms
         * for a frame through read_autoPoll and passes each frame to Common.processCTLSData and
         * the listener. For DEVICE_NEO2_BT, frames longer than 12 bytes with bytes 10-11 equal to
         * 0x61 0x01 are skipped. Otherwise polling mode sleeps about 1 second per cycle and, for
         * the listed device types, reports card data.
         */
        public void run() {
            byte[] buffer = new byte[2048];
            int len = 0;
            while (isRunning == true) {
                // when burst mode is on
                if( IDT_Device.isBurstModeOn && (IDT_Device.isAutoPollOn && !IDT_Device.isCommandRunning) )
                {
                    // This flag is raised for the length of each burst-mode read pass and lowered
                    // after it.
                    IDT_Device.isCheckingNotification = true;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    len = read_autoPoll(buffer);

                    if( len > 0 ){
                        if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT && len > 12 &&
                                buffer[10] == (byte)0x61 && buffer[11] == 0x01){
                            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                            continue;
                        }

                        byte[] CTLSRespData = new byte[len];
                        System.arraycopy(buffer, 0, CTLSRespData, 0, len);

                        // If received data after card swiped.
                        IDTMSRData cardData = new IDTMSRData();
                        Common.processCTLSData(CTLSRespData,
                                cardData);

                        UMLog.i("listenForDataOnThread", "got: " + Common.base16Encode(CTLSRespData));
                        _msg.bt_onReceiveMsgCardData(cardData);
                    }

                    try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
                    IDT_Device.isCheckingNotification = false;

                }
                else { // polling mode
                    try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

			/* 3in1 reader */
                    if( !IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn &&
                            (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT ||
                                    Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT )) {
                        try { Thread.sleep(900); } catch (InterruptedException e) { e.printStackTrace(); }

                        // Polling only acts while no other command runs, because sendCommand
                        // clears the shared frame buffers. VP3300_BT with isMonitorCtlsData sends
                        // a fixed command with a 1-second timeout. Every other case reports an
                        // IDTMSRData with result 61092.
                        if ( IDT_Device.isCommandRunning == false ) {
                            if ( Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT ) {
                                if (IDT_Device.isMonitorCtlsData == true) {
                                    IDTMSRData cardData = new IDTMSRData();
                                    String startCTLSTransaction = "5669564F7465636832000340000096E2"; //3in1 reader
                                    byte[] cmd = Common.getByteArray(startCTLSTransaction);
                                    byte[] response = sendCommand(cmd, 1);
                                    int responseLength = 0;

                                    if (response != null && response.length > 13) {
                                        // Big-endian data length from bytes 12-13. For example,
                                        // 0x00 and 0x20 give 32, which is above 7, so the response
                                        // is parsed as card data; 7 or fewer reports result 61092.
                                        responseLength = (response[12] & 0xff) * 256 + (response[13] & 0xff);
                                    }
                                    if (responseLength > 7) {
                                        Common.parseCardData3in1(response, cardData);
                                        UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(response));
                                        _msg.bt_onReceiveMsgCardData(cardData);
                                    } else {
                                        cardData.result = 61092;
                                        _msg.bt_onReceiveMsgCardData(cardData);
                                    }
                                } else {
                                    IDTMSRData cardData = new IDTMSRData();
                                    cardData.result = 61092;
                                    _msg.bt_onReceiveMsgCardData(cardData);
                                }
                            } else{
                                IDTMSRData cardData = new IDTMSRData();
                                cardData.result = 61092;
                                _msg.bt_onReceiveMsgCardData(cardData);
                            }
                        }
                    }
                }

            }

            // The thread clears the shared reference itself when it leaves the loop.
            listenThread = null;
        }
    }

    public static final int WRITE_TYPE_DEFAULT = 2;

    // Wait until we get new data in response to sent command
    public int read_autoPoll(byte[] buff) {

        // Waits once for up to 400 ms or until a frame is published. It returns 0 when a command
        // is running in burst and auto-poll mode, no frame was flagged, or the queue is empty.
        // Otherwise it copies only the most recently queued frame, truncated to buff.length,
        // discards every queued frame and returns the bytes copied. dataAvailable is checked after
        // the wait, so a frame published before the wait began still counts.
        if (mutexNotifyDataReady != null) {
            synchronized (mutexNotifyDataReady) {
                try {
                    mutexNotifyDataReady.wait(400);
                    if( IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && IDT_Device.isCommandRunning){
                        return 0;
                    }

                    if (dataAvailable == false) {
                        return 0;
                    } else {
                        dataAvailable = false;
                    }
                    if (responseFrame.size() <= 0) {
                        Log.i(TAG, "## No Resp ");
                        return 0;
                    }

                    int count = 0;
                    int size = responseFrame.size();
                    for (int i = size - 1; i < size; i++) {
                        count += responseFrame.get(i).length;
                    }
                    count = 0;

                    for (int i = size - 1; i < size; i++) {
                        int n = Math.min(responseFrame.get(i).length, buff.length - count);
                        System.arraycopy(responseFrame.get(i), 0, buff, count, n);
                        count += n;
                    }
                    responseFrame.clear();
                    Log.i(TAG, "## Resp = " + Common.getHexStringFromBytes(buff));
                    return count;
                } catch (InterruptedException ie) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Waits for one response within timeoutInSec, counted from startTime rather than from this
     * call. Pending frames are cleared first, so unread older frames are lost. On success the
     * bytes go into resDataStc.resData and to the listener. It returns false when not connected,
     * when time runs out, or when the transaction is cancelled; resData then stays a 1-byte array.
     */
    public boolean readMessage(int timeoutInSec, long startTime,
                               ResDataStruct resDataStc, boolean ignoreLCDMsg) {
        if (!connection) {
            return false;
        }
        dataAvailable = false;
        resDataStc.resData = new byte[1];

        byte[] buff = new byte[4096];
        int res = 0;
        // Example: timeoutInSec 5 with 1200 ms already elapsed since startTime leaves 3800 ms.
        long timelimit = (timeoutInSec) * 1000
                - (System.currentTimeMillis() - startTime);

        responseFrame.clear();

        if( ignoreLCDMsg && Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT ){
            while(true) {
                timelimit = (timeoutInSec) * 1000
                        - (System.currentTimeMillis() - startTime);

                if( timelimit <= 0 )
                    return false;

                if (IDT_Device.isTransactionRead && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction)) {
                    return false;
                }
                res = read(buff, timelimit);
                if (res > 0) {
                    int idx = 0;
                    int len = 0;
                    // Skips leading frames whose bytes 10-11 are 0x61 0x01, each 16 + len bytes
                    // long (14-byte header plus 2 trailing bytes). Example: res 40 and the first
                    // frame's length bytes are 0x00 0x04, so idx becomes 20; if bytes 30-31 do not
                    // match, bytes 20-39 are returned.
                    while( (res-idx) > 13 && buff[10+idx] == (byte)0x61 && buff[11+idx] == 0x01 ) {
                        len = ((buff[12+idx] & 0xff) << 8)  | (buff[13+idx] & 0xff);
                        idx = idx + 16 + len;
                    }

                    // Everything read was skipped frames, so it pauses and reads again. read keeps
                    // queued frames, so the same frames come back with any new ones appended and
                    // are skipped again.
                    if( res <= idx ) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        res = 0;
                        continue;
                    }

                    resDataStc.resData = null;
                    resDataStc.resData = new byte[res-idx];
                    System.arraycopy(buff, idx, resDataStc.resData, 0, resDataStc.resData.length);

                    UMLog.i("**getResponse**",
                            Common.base16Encode(resDataStc.resData));
                    _msg.bt_onReceiveMsgGetResponse(resDataStc.resData);

                    return true;
                }
            }
        }
        else{
            // Other devices and calls without ignoreLCDMsg take the first successful read as the
            // response, with no frame filtering.
            res = read(buff, timelimit);
            if (res > 0) {
                resDataStc.resData = null;
                resDataStc.resData = new byte[res];
                System.arraycopy(buff, 0, resDataStc.resData, 0, res);

                UMLog.i("**getResponse**",
                        Common.base16Encode(resDataStc.resData));
                _msg.bt_onReceiveMsgGetResponse(resDataStc.resData);

                return true;
            }
        }

        return false;
    }

    // Wait until we get new data in response to sent command
    public int read(byte[] buff, long timeLimit) {

        // Waits in steps of 100 ms for type 1 or 20 ms otherwise. The step count is timeLimit
        // divided by the step and rounded up, and it is at least 1. Example: 3050 ms with type 2
        // gives 152 steps with 10 ms left over, so 153 steps. Cancellation is checked before each
        // step. After the loop, whether a frame arrived or time ran out, all queued frames are
        // copied back to back into buff, truncated at its length. Unlike read_autoPoll, the queue
        // is left intact. The method returns the bytes copied, or 0.
        if (mutexNotifyDataReady != null) {
            synchronized (mutexNotifyDataReady) {
                try {
                    long times = (timeLimit / ((device_BLE_Type == 1) ? 100 : 20));
                    if ( (timeLimit % ((device_BLE_Type == 1) ? 100 : 20)) != 0) {
                        times += 1;
                    }
                    // A zero or negative time limit still gives one wait step rather than none.
                    if( times < 1  ) {
                        times = 1;
                    }
                    for (long ix = 0; ix < times; ix++) {
                        if (IDT_Device.isTransactionRead
                                && (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction)) {
                            Log.i(TAG, "## Transaction Cancelled ");
                            return 0;
                        }

                        mutexNotifyDataReady.wait(((device_BLE_Type == 1) ? 100 : 20));
                        if (dataAvailable == true) {
                            dataAvailable = false;
                            break;
                        }
                    }

                    if (responseFrame.size() <= 0) {
                        Log.i(TAG, "## No Resp ");
                        return 0;
                    }

                    int count = 0;
                    int size = responseFrame.size();
                    for (int i = 0; i < size; i++) {
                        count += responseFrame.get(i).length;
                    }
                    count = 0;
                    for (int i = 0; i < size; i++) {
                        int n = Math.min(responseFrame.get(i).length, buff.length - count);
                        System.arraycopy(responseFrame.get(i), 0, buff, count, n);
                        count += n;
                    }
                    Log.i(TAG, "## Resp = " + Common.getHexStringFromBytes(buff));
                    return count;
                } catch (InterruptedException ie) {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Clears waitingForResult so that commands and enableSwipe are accepted again.
     */
    public void disableSwipe() {
        UMLog.i(TAG, "disableSwipe SDK stops polling card data from reader.");
        if (swipeThread != null)
            swipeThread.close();
        waitingForResult = false;

    }

    public boolean isSwipeEnabled() {
        return waitingForResult;
    }

    public void setTimeoutOfSwipeCard(int timeoutInSeconds) {
        UMLog.i(TAG, "Timeout for card swipe changed to " + timeoutInSeconds + " seconds.");
        swipeTimeoutSec = timeoutInSeconds;
    }

    private class SwipeDataReceiver extends Thread {

        public void run() {

        }

        public void close() {

        }
    }

    public int readMSR(byte[] buffer) {
        if (!connection) {
            return 0;
        }
        return 0;
    }

    /**
     * Refuses when not connected, and treats a zero timeout as 3 seconds. Pending chunks, frames
     * and the flag are cleared so the reply is not mixed with older data. The command is then
     * written, followed by a 300 ms sleep and a read whose budget is (timeout + 2) seconds less
     * the elapsed time. Example: timeout 1 leaves about 2700 ms. It returns the response, which
     * the listener also receives, or null.
     */
    public byte[] sendCommand(byte[] command, int timeoutInSeconds) {
        if (!connection || waitingForResult) {
            UMLog.i(TAG, "Failed to send a command: ");

            waitingForResult = false;
            return null;
        }

        long startTime = System.currentTimeMillis();
        if (timeoutInSeconds == 0)
            timeoutInSeconds = 3;

        byte[] responseData = null;

        byte[] buff = new byte[2048];
        int res = 0;

        dataAvailable = false;
        responseResults.clear();
        responseFrame.clear();
        writeRXCharacteristic(command);

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Devices other than DEVICE_NEO2_BT take the first successful read as the reply.
        if (Common.getDeviceType() != DEVICE_TYPE.DEVICE_NEO2_BT) {
            long timelimit = (timeoutInSeconds + 2) * 1000
                    - (System.currentTimeMillis() - startTime);
            res = read(buff, timelimit);
            if (res > 0) {
                responseData = null;
                responseData = new byte[res];
                System.arraycopy(buff, 0, responseData, 0, res);

                waitingForResult = false;
                UMLog.i("**getResponse**",
                        Common.base16Encode(responseData));
                _msg.bt_onReceiveMsgGetResponse(responseData);
                return responseData;
            }
        }
        else { // NEO II: skip LCD message frames that precede the command response
            while (true) {
                // The remaining budget is recomputed on each pass, so the skip-and-retry loop ends
                // once (timeout + 2) seconds have passed since the send started.
                long timelimit = (timeoutInSeconds + 2) * 1000 - (System.currentTimeMillis() - startTime);
                if( timelimit <= 0 )
                    break;
                res = read(buff, timelimit);
                if (res > 0) {
                    int idx = 0;
                    int len = 0;
                    // The same leading-frame skip as in readMessage: frames with 0x61 0x01 at
                    // bytes 10-11 are passed over, 16 + length bytes each.
                    while ((res - idx) > 13 && buff[10 + idx] == (byte) 0x61 && buff[11 + idx] == 0x01) {
                        len = ((buff[12 + idx] & 0xff) << 8) | (buff[13 + idx] & 0xff);
                        idx = idx + 16 + len;
                    }

                    if (res <= idx) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        res = 0;
                        continue;
                    }

                    responseData = null;
                    responseData = new byte[res - idx];
                    System.arraycopy(buff, idx, responseData, 0, responseData.length);

                    UMLog.i("**getResponse**", Common.base16Encode(responseData));
                    _msg.bt_onReceiveMsgGetResponse(responseData);

                    return responseData;
                }
            }
        }
        waitingForResult = false;
        return null;
    }

    // Send but does not listen for a response
    public byte[] sendCommandOnly(byte[] command, int timeoutInSeconds) {
        // Performs the same checks and clearing as sendCommand, then writes without waiting; the
        // return value is always null.
        if (!connection || waitingForResult) {
            UMLog.i(TAG, "Failed to send a command: ");
            waitingForResult = false;
            return null;
        }

        if (timeoutInSeconds == 0)
            timeoutInSeconds = 3;

        responseResults.clear();
        responseFrame.clear();
        writeRXCharacteristic(command);

        waitingForResult = false;
        return null;
    }

    /**
     * Like the non-NEO2 path of sendCommand, but a zero timeout means 5 seconds, the budget is
     * exactly the timeout with no 2-second margin, and no frames are skipped for any device type.
     * Example: timeout 0 becomes 5, leaving about 4700 ms after the 300 ms pause.
     */
    public byte[] sendCommandForRKI(byte[] command, int timeoutInSeconds) {
        if (!connection || waitingForResult) {
            UMLog.i(TAG, "Failed to send a command: ");

            waitingForResult = false;
            return null;
        }

        long startTime = System.currentTimeMillis();
        if (timeoutInSeconds == 0)
            timeoutInSeconds = 5;

        byte[] responseData = null;

        byte[] buff = new byte[2048];
        int res = 0;

        dataAvailable = false;
        responseResults.clear();
        responseFrame.clear();
        writeRXCharacteristic(command);

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        long timelimit = (timeoutInSeconds) * 1000
                - (System.currentTimeMillis() - startTime);
        res = read(buff, timelimit);
        if (res > 0) {
            responseData = null;
            responseData = new byte[res];
            System.arraycopy(buff, 0, responseData, 0, res);

            waitingForResult = false;
            UMLog.i("**getResponse**",
                    Common.base16Encode(responseData));
            _msg.bt_onReceiveMsgGetResponse(responseData);
            return responseData;
        }

        waitingForResult = false;
        return null;
    }

    public byte[] sendCommandFw(byte[] command) {
        return null;
    }


    // Sends a command to the reader, split into slices
    public void writeRXCharacteristic(byte[] value) {
        // Null is ignored, and an empty array gives a slice count of 0, so nothing is written.
        if(value == null)
            return;

        byte[] oneByte;

        if (device_BLE_Type == 1) {
            if (characteristic == null) {
                Log.i(TAG, "Characteristic not available!");
                return;
            }

            // The slice count is len / 20 rounded up. Example: 45 bytes give 2 full slices with 5
            // bytes left, so 3 slices of 20, 20 and 5.
            int LEN_SLICE = 20;
            int len = value.length;
            int count = len / LEN_SLICE;
            int mod = len % LEN_SLICE;
            if (mod > 0)
                count += 1;
            else if (mod == 0 && len == LEN_SLICE)
                count = 1;

            int length = 0;
            Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(value) );

            for (int i = 0; i < count; i++) {
                length = LEN_SLICE;
                if (i == count - 1 && mod > 0)
                    length = mod;
                oneByte = new byte[length];
                System.arraycopy(value, i * LEN_SLICE, oneByte, 0, length);
                Log.d(TAG, "Send " + i + " =" + Common.getHexStringFromBytes(oneByte));
                characteristic.setValue(oneByte);
                // Android's GATT client accepts one pending operation at a time; the 50 ms pause
                // spaces out the writes, and a false status is only logged.
                boolean status = mGatt.writeCharacteristic(characteristic);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "write TXchar - status=" + status);
            }
        } else if (device_BLE_Type == 2) {
            if (mTransWrite == null) {
                Log.i(TAG, "Characteristic not available!");
                return;
            }

            // Same slicing with 150-byte slices and a 100 ms pause. Example: 320 bytes go out as
            // 150, 150 and 20.
            int LEN_SLICE = 150;
            int len = value.length;
            int count = len / LEN_SLICE;
            int mod = len % LEN_SLICE;
            if (mod > 0)
                count += 1;
            else if (mod == 0 && len == LEN_SLICE)
                count = 1;

            int length = 0;
            Log.d(TAG, "CMD =" + Common.getHexStringFromBytes(value) );

            for (int i = 0; i < count; i++) {
                length = LEN_SLICE;
                if (i == count - 1 && mod > 0)
                    length = mod;

                oneByte = new byte[length];
                System.arraycopy(value, i * LEN_SLICE, oneByte, 0, length);

                Log.d(TAG, "Send " + i + " =" + Common.getHexStringFromBytes(oneByte));

                mTransWrite.setValue(oneByte);
                boolean status = mGatt.writeCharacteristic(mTransWrite);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "write TXchar - status=" + status);
            }
        }

    }

    // Converts a byte array to a String, one char per byte
    public static String asciiBytesToString(byte[] bytes) {
        // Each byte is sign-extended to a char, so 0x41 becomes 'A' but bytes 0x80-0xFF become
        // chars U+FF80-U+FFFF; null or empty input gives "".
        if (bytes == null || bytes.length == 0)
            return "";
        char[] result = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (char) bytes[i];
        }
        return new String(result);
    }

    /**
     * Stops the retry thread and closes the GATT through cancel. The stored device is forgotten
     * only if a connection was up at the time. Always returns true; System.gc is only a request to
     * the runtime.
     */
    public boolean close() {
        if (checkThread != null) {
            checkThread.res = true;
            checkThread.interrupt();
        }
        if (connection) {
            cancel();
            connection = false;
            btleDevice = null;
        } else {
            cancel();
        }

        System.gc();
        return true;
    }

    /**
     * Does nothing without an open GATT. For DEVICE_NEO2_BT, connectionDone first wakes any thread
     * blocked in initWithThread and sets isConnectionDone, which ends the receiver's busy wait;
     * connection is set false again at the end.
     */
    public void cancel() {
        if (mGatt == null)
            return;

        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT) {
            connectionDone();
            try { Thread.sleep(60); } catch (InterruptedException e) { e.printStackTrace(); }
        }

        // close unregisters the GATT client, so connection and mGatt are reset here directly
        // instead of by a disconnect callback.
        mGatt.close();
        mGatt = null;
        connection = false;
    }
}
